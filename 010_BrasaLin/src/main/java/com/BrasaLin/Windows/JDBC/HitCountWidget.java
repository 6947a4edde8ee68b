package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class HitCountWidget extends LinearLayoutWidget
    implements
        ActionListener,
        GenericObjectListener.Listener,
        ITraceTableScannerMonitor
{
    public GenericObjectListener getListener()
    {
        return listener;
    }

    public HitCountWidget()
    {
        super(Direction.Vertical, 0, null);

        enableCheckBox = new JCheckBox(uiLabels[5]);
        minOffsetField = new JTextField("");
        maxOffsetField = new JTextField(uiLabels[0]);
        fullFoldOnlyCheckBox = new JCheckBox(uiLabels[2]);

        progressBar = new JProgressBar();

        try
        {
            addComponent(enableCheckBox, 0);
            enableCheckBox.addActionListener(this);

            GridLayoutWidget layout = createGridLayoutWidget(0, 0);
            layout.addSimple(0, new JLabel(uiLabels[4]), minOffsetField);
            layout.addSimple(1, new JLabel(uiLabels[1]), maxOffsetField);
            layout.addSimple(2, new JLabel(" "), fullFoldOnlyCheckBox);

            runButton = this.createButton(uiLabels[3], this, 0);
            addComponent(progressBar, 0);
            progressBar.setMaximum(1000);
            progressBar.setMinimum(0);
            addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override public void setPercentDone(double _percent)
    {
        try
        {
            if (progressBar != null)
            {
                progressBar.setValue((int) (_percent * 10));
                progressBar.paintImmediately(0, 0, 777, 33);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setMessage(String _message)
    {
    }

    public InterpolationGrid getGrid()
    {
        try
        {
            if (!enableCheckBox.isSelected()) return null;
            return surveyGrid;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected void runScan()
    {
        try
        {
            surveyGrid = RefractionModel.getInstance().createGrid();

            enableCheckBox.setSelected(true);

            double minOffset = Tools_Widget.extractDouble(minOffsetField, 0,
                0, 100000);
            double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 30000,
                minOffset + 1, minOffset + 100000);

            HitCountScanner scanner = new HitCountScanner(minOffset, maxOffset,
                this.fullFoldOnlyCheckBox.isSelected(), surveyGrid);
            ITraceTable traceTable =
                RefractionModel.getInstance().getSurvey().traceTable();
            scanner.scan(traceTable, this);

            progressBar.setValue(0);
            listener.broadcast(this, null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override public void actionPerformed(ActionEvent arg0)
    {
        try
        {
            if (arg0.getSource() == runButton) this.runScan();
            else if (arg0.getSource() == enableCheckBox) listener.broadcast(this, null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object arg0, Object arg1)
    {
    }

    protected JCheckBox enableCheckBox;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;
    protected JCheckBox fullFoldOnlyCheckBox;
    protected JProgressBar progressBar;
    protected JButton runButton;
    protected InterpolationGrid surveyGrid;
    protected GenericObjectListener listener = new GenericObjectListener();

    protected class HitCountScanner extends TraceTableScanner
    {
        public HitCountScanner(
            double _minOffset,
            double _maxOffset,
            boolean _fullFoldOnly,
            InterpolationGrid _interpolationGrid)
        {
            try
            {
                minOffset = _minOffset;
                maxOffset = _maxOffset;
                grid = _interpolationGrid;
                fullFoldOnly = _fullFoldOnly;
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        @Override public void processRow() throws Exception
        {
            try
            {
                if (offset < minOffset || offset >= maxOffset) return;

                if (fullFoldOnly && sample < 1) return;

                grid.setWorldLocation(midpointX, midpointY);
                float[][] values = grid.getValues();
                int inline = grid.inlineIndex;
                int crossline = grid.crosslineIndex;

                if (inline < 0) return;
                if (inline >= grid.numInline()) return;
                if (crossline < 0) return;
                if (crossline >= grid.numCrossline()) return;

                values[inline][crossline] = values[inline][crossline] + 1;
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        @Override public void finish() throws Exception
        {
        }

        protected double minOffset;
        protected double maxOffset;
        protected InterpolationGrid grid;
        protected boolean fullFoldOnly;
    }

    private static final String[] uiLabels;

    // decodes the label table
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0005';
        int position = -1;
        outer: while (true)
        {
            int seed = 42;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                int currentPass = pass;
                int unusedPass = pass;
                char[] source = chunk.toCharArray();
                int charCount = source.length;
                char[] chars = source;
                int key = seed;
                int index = 0;
                while (true)
                {
                    int remaining = charCount;
                    char[] unusedChars = chars;
                    int unusedKey = key;
                    charCount = remaining;
                    if (remaining <= index)
                    {
                        String text = new String(chars).intern();
                        int unusedCount = charCount;
                        switch (currentPass)
                        {
                            case 0:
                                decoded[count++] = text;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                uiLabels = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        seed = 76;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char[] target = chars;
                    int activeKey = key;
                    int slot = index;
                    char current = target[slot];
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 17;
                            break;
                        case 1:
                            mask = 49;
                            break;
                        case 2:
                            mask = 123;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        case 4:
                            mask = 79;
                            break;
                        case 5:
                            mask = 106;
                            break;
                        default:
                            mask = 63;
                            break;
                    }
                    target[slot] = (char) (current ^ (activeKey ^ mask));
                    index++;
                }
            }
        }
    }

}
