package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.EnsembleStacker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    protected EnsembleStacker stack = new EnsembleStacker();
    protected Ensemble ensemble = null;
    protected float[] weights = null;

    protected LinearLayoutWidget editorLayout;
    protected JTextField sizeField, overlapField, lagField;

    public StackWorker()
    {
        try {
            workerName = strings[11];
            workerCategory = strings[7];
            launch = strings[15];
            enabled = true;
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID()
    {
        return strings[10];
    }

    @Override
    public void handleParameterWidgetChanged(Object source)
    {
        try { applyParameters(); }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (editorLayout == null)
                return;

            applyParameters();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (editorLayout == null)
            {

                RefractionProject project = RefractionProject.getInstance();
                project.refresh();
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                int lag = parameters.int_get(strings[9], 2);
                double size = parameters.double_get(strings[6], 48.0);
                double overlap = parameters.double_get(strings[13], 16.0);

                sizeField = new JTextField(Double.toString(size));
                overlapField = new JTextField(Double.toString(overlap));
                lagField = new JTextField(Integer.toString(lag));

                sizeField.addActionListener(this);
                overlapField.addActionListener(this);
                lagField.addActionListener(this);

                GridLayoutWidget split = editorLayout.createGridLayoutWidget(3, 0);
                int col = 0;
                split.addSimple(col++, new JLabel(strings[5]), sizeField);
                split.addSimple(col++, new JLabel(strings[2]), overlapField);
                split.addSimple(col++, new JLabel(strings[14]), lagField);

                editorLayout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
            }

            return editorLayout;

        } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    protected void applyParameters()
    {

        try
        {

            int lag = Tools_Widget.extractInteger(lagField, 1, 1, 10);
            parameters.int_put(strings[16], lag);

            double sizeMeters = Tools_Widget.extractDouble(sizeField, 100.0, 32.0, 500.0);
            parameters.double_put(strings[1], sizeMeters);
            double overlapMeters = Tools_Widget.extractDouble(overlapField, 8.0, 4.0, 64.0);
            parameters.double_put(strings[4], overlapMeters);

            broadcast(this, strings[17]);

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String getColumnName()
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[0]).append(parameters.string_get(strings[18], ""));
            return sb.toString();

        } catch (Exception e) { ExceptionMonitor.add(e); return ""; }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent)
    {
        try
        {
            applyParameters();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            applyParameters();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected void work(Ensemble ensemble_in) throws Exception
    {
        try
        {
            ensemble = ensemble_in;

            int lag = parameters.int_get(strings[16], 2);
            double sizeMeters = parameters.double_get(strings[1], 48.);
            double overlapMeters = parameters.double_get(strings[4], 16.);
            double signalToNoise = parameters.double_get(strings[3], 0.);
            overlapMeters = Math.min(overlapMeters, sizeMeters / 2);

            stack.stackEnsemble(ensemble, lag, (float) sizeMeters, (float) overlapMeters);
            stack.setSignalToNoise(signalToNoise);
        }
        catch (Exception e) { ExceptionMonitor.add(e); workSuccess = false; workError = e.getMessage(); }
    }

    public int outputCount()
    {

        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            switch(index)
            {
                case 0: return ensemble != null;
                default: return false;
            }
        }
        catch (Exception e) { throw passThrough(e); }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            switch(index)
            {
                case 0: return strings[12];
                default: return strings[8];
            }
        }
        catch (Exception e) { throw passThrough(e); }
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            switch(index)
            {
                case 0: return ensemble;
                default: return null;
            }
        }
        catch (Exception e) { throw passThrough(e); }
    }

    public void reloadEditorWidgetFromParams() {}

    private static java.lang.Exception passThrough(java.lang.Exception e) { return e; }
    private static final String[] strings;
    // decodes the obfuscated string table
    static {
        String[] decoded = new String[19];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0004';
        int pos = -1;
        int seed = 121;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0: mask = 16; break;
                    case 1: mask = 30; break;
                    case 2: mask = 85; break;
                    case 3: mask = 114; break;
                    case 4: mask = 1; break;
                    case 5: mask = 124; break;
                    default: mask = 63; break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\b';
            pos = -1;
            seed = 83;
            secondPart = true;
        }
        strings = decoded;
    }
}
