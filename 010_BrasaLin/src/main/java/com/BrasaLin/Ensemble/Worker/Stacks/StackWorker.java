package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Stack.StackProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

    protected StackProcessor stackEngine = new StackProcessor();
    protected Ensemble currentEnsemble = null;
    protected float[] sampleBuffer = null;
    protected LinearLayoutWidget editorLayout;
    protected JTextField sizeField;
    protected JTextField spacingField;
    protected JTextField countField;

    public StackWorker() {
        try {
            categoryName = lookupStrings[12];
            title = lookupStrings[2];
            group = lookupStrings[6];
            visible = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public String uniqueID() { return lookupStrings[14]; }


    public void handleParameterWidgetChanged(Object sender) {
        try {
            applyWidgetValues();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }


    public void getParametersFromWidget() {
        try {
            if (editorLayout == null)
                return;
            applyWidgetValues();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }


    public boolean hasEditorWidget() {
        return true;
    }

    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {

                RefractionModel r = RefractionModel.getInstance();
                r.prepare();

                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                int nMix = parameters.int_get(lookupStrings[0], 2);
                double boxSizeMeters = parameters.double_get(lookupStrings[13], 48.0);
                double spacingMeters = parameters.double_get(lookupStrings[1], 16.0);

                sizeField = new JTextField(Double.toString(boxSizeMeters));
                spacingField = new JTextField(Double.toString(spacingMeters));
                countField = new JTextField(Integer.toString(nMix));

                sizeField.addActionListener(this);
                spacingField.addActionListener(this);
                countField.addActionListener(this);

                GridLayoutWidget g = editorLayout.createGridLayoutWidget(3,0);

                int row = 0;
                g.addSimple(row++, new JLabel(lookupStrings[9]), sizeField);
                g.addSimple(row++, new JLabel(lookupStrings[16]), spacingField);
                g.addSimple(row++, new JLabel(lookupStrings[7]), countField);

                editorLayout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
            }
            return editorLayout;
        } catch (Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    protected void applyWidgetValues() {
        try {
            int nMix = Tools_Widget.extractInteger(countField, 1, 1, 10);
            parameters.int_put(lookupStrings[4], nMix);

            double boxSizeMeters = Tools_Widget.extractDouble(sizeField, 100, 32, 500);
            parameters.double_put(lookupStrings[11], boxSizeMeters);
            double spacingMeters = Tools_Widget.extractDouble(spacingField, 8, 4, 64);
            parameters.double_put(lookupStrings[3], spacingMeters);

            broadcast(this, lookupStrings[15]);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }


    public String getColumnName() {
        try {
            String lastGather = parameters.string_get(lookupStrings[8], "");
            return lookupStrings[17] + lastGather;
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return "";
    }


    public void itemStateChanged(ItemEvent e) {
        try {
            applyWidgetValues();
        } catch (Exception Ex) { ExceptionMonitor.add(Ex); }
    }


    public void actionPerformed(ActionEvent actionEvent) {
        try {
            applyWidgetValues();
        } catch (Exception Ex) { ExceptionMonitor.add(Ex); }
    }

    protected void work(Ensemble e) throws Exception {
        try {
            currentEnsemble = e;

            int nMix = parameters.int_get(lookupStrings[0], 2);
            double boxSizeMeters = parameters.double_get(lookupStrings[13], 48.0);
            double spacingMeters = parameters.double_get(lookupStrings[1], 16.0);
            double mixingSize = parameters.double_get(lookupStrings[18], 0);
            spacingMeters = Math.min(spacingMeters, boxSizeMeters /2.);

            stackEngine.stack(e, nMix, (float)boxSizeMeters, (float)spacingMeters);
            stackEngine.setMixingSize(mixingSize);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); success = false; errorMessage = ex.getMessage();  }
    }

    
    public int outputCount() { return 1; }

    
    public boolean outputValid(int i) throws Exception {
        try {
            if (i !=0)
                return false;

            return currentEnsemble != null;
        }
        catch (Exception e) { throw passThrough(e); }
    }

    
    public String outputName(int i) throws Exception {
        try {
            if (i==0)
                return lookupStrings[10];
        } catch (Exception e) { throw passThrough(e); }
        return lookupStrings[5];
    }

    
    public Ensemble output(int i) throws Exception {
        try {
            if (i == 0)
                return currentEnsemble;
            return null;
        }
        catch (Exception e) { throw passThrough(e); }
    }

    public void reloadEditorWidgetFromParams() { }

    private final static String[] lookupStrings;

    // Decodes the packed string table: two packed sources, each a run of length-prefixed chunks.
    static
    {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        int key = 36;
        boolean secondPart = false;
        while (true) {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            decoded[count++] = decodeChunk(chunk, key);
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0004';
            pos = -1;
            key = 78;
            secondPart = true;
        }
        lookupStrings = decoded;
    }

    private static String decodeChunk(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0: mask = 74; break;
                case 1: mask = 87; break;
                case 2: mask = 93; break;
                case 3: mask = 67; break;
                case 4: mask = 123; break;
                case 5: mask = 52; break;
                default: mask = 57; break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    private static Exception passThrough(Exception e) { return e; }

}
