package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    protected com.BrasaLin.Math.Filter.TraceFilter filter = new com.BrasaLin.Math.Filter.TraceFilter();
    protected com.BrasaLin.Math.Filter.FilterDesigner filterDesign = new com.BrasaLin.Math.Filter.FilterDesigner();
    protected Ensemble currentEnsemble = null;
    protected float[] sampleBuffer = null;
    protected LinearLayoutWidget editorLayout;
    protected JTextField lowCutField;
    protected JTextField lowPassStartField;
    protected JTextField highPassStartField;
    protected JTextField highCutField;
    protected JTextField operatorLengthField;

    public TraceFilterWorker() {
        super();
        try {
            displayName = lookupStrings[21];
            category = lookupStrings[18];
            description = lookupStrings[19];
            filter.setDesigner(filterDesign);
            sequenceSafe = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[7];
    }

    public void handleParameterWidgetChanged(Object o) {
        try {
            applyParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            applyParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void applyParameters(boolean broadcastChange) {
        try {
            if (editorLayout == null) {
                return;
            }
            float lowCut = (float) Tools_Widget.extractDouble(lowCutField, 5.0, 0.0, 100.0);
            float lowPassStart = (float) Tools_Widget.extractDouble(lowPassStartField, 10.0, lowCut, 120.0);
            float highPassStart = (float) Tools_Widget.extractDouble(highPassStartField, 35.0, lowPassStart, 140.0);
            float highCut = (float) Tools_Widget.extractDouble(highCutField, 45.0, highPassStart, 200.0);
            parameters.double_put(lookupStrings[15], lowCut);
            parameters.double_put(lookupStrings[6], lowPassStart);
            parameters.double_put(lookupStrings[3], highPassStart);
            parameters.double_put(lookupStrings[0], highCut);
            int operatorLength = Tools_Widget.extractInteger(operatorLengthField, 21, 11, 121);
            try {
                parameters.int_put(lookupStrings[11], operatorLength);
                if (broadcastChange) {
                    broadcast(this, lookupStrings[2]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) {
                return;
            }
            applyParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, 0);
                int operatorLength = parameters.int_get(lookupStrings[4], 21);
                float lowCut = (float) parameters.double_get(lookupStrings[5], 5.0);
                float lowPassStart = (float) parameters.double_get(lookupStrings[1], 10.0);
                float highPassStart = (float) parameters.double_get(lookupStrings[10], 35.0);
                float highCut = (float) parameters.double_get(lookupStrings[16], 45.0);
                operatorLengthField = new JTextField(Integer.toString(operatorLength));
                lowCutField = new JTextField(Float.toString(lowCut));
                lowPassStartField = new JTextField(Float.toString(lowPassStart));
                highPassStartField = new JTextField(Float.toString(highPassStart));
                highCutField = new JTextField(Float.toString(highCut));
                operatorLengthField.addActionListener(this);
                lowCutField.addActionListener(this);
                lowPassStartField.addActionListener(this);
                highPassStartField.addActionListener(this);
                highCutField.addActionListener(this);
                int row = 0;
                gridLayout.addSimple(row++, new JLabel(lookupStrings[17]), operatorLengthField);
                gridLayout.addSimple(row++, new JLabel(lookupStrings[20]), lowCutField);
                gridLayout.addSimple(row++, new JLabel(lookupStrings[14]), lowPassStartField);
                gridLayout.addSimple(row++, new JLabel(lookupStrings[9]), highPassStartField);
                gridLayout.addSimple(row++, new JLabel(lookupStrings[8]), highCutField);
                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void work(Ensemble ens) throws Exception {
        int[] guard = FlowGuard.enter();
        try {
            currentEnsemble = ens;
            int operatorLength = parameters.int_get(lookupStrings[11], 21);
            float lowCut = (float) parameters.double_get(lookupStrings[15], 5.0);
            float lowPassStart = (float) parameters.double_get(lookupStrings[6], 10.0);
            float highPassStart = (float) parameters.double_get(lookupStrings[3], 35.0);
            float highCut = (float) parameters.double_get(lookupStrings[0], 45.0);
            filterDesign.setCorners(lowCut, lowPassStart, highPassStart, highCut);
            filter.setOperatorLength(operatorLength);
            for (int traceIndex = 0; traceIndex < ens.traceCount(); traceIndex++) {
                EnsembleTrace trace = ens.trace(traceIndex);
                try {
                    if (guard == null) {
                        break;
                    }
                    if (!trace.hasData()) {
                        continue;
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
                FloatArrayWrapper data = trace.data();
                try {
                    if (sampleBuffer == null) {
                        sampleBuffer = new float[data.length()];
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
                try {
                    if (sampleBuffer.length != data.length()) {
                        sampleBuffer = new float[data.length()];
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
                data.copyToArray(sampleBuffer);
                filter.setSampleInterval(data.getSampleInterval());
                filter.apply(sampleBuffer, sampleBuffer.length);
                data.insertArray(sampleBuffer, sampleBuffer.length);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputPort) throws Exception {
        try {
            if (outputPort != 0) {
                return false;
            }
            return currentEnsemble != null;
        } catch (Exception e) {
            try {
                throw wrapException(e);
            } catch (Exception ne) {
                throw wrapException(ne);
            }
        }
    }

    public String outputName(int outputPort) throws Exception {
        try {
            if (outputPort == 0) {
                return lookupStrings[13];
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return lookupStrings[12];
    }

    @Override
    public Ensemble output(int outputPort) throws Exception {
        try {
            if (outputPort == 0) {
                return currentEnsemble;
            }
            return null;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    private static final String[] lookupStrings;

    // Decodes the packed string table.
    static {
        String[] strings = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0007';
        int position = -1;
        outer:
        while (true) {
            int salt = 13;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 74;
                            break;
                        case 1:
                            key = 60;
                            break;
                        case 2:
                            key = 109;
                            break;
                        case 3:
                            key = 115;
                            break;
                        case 4:
                            key = 2;
                            break;
                        case 5:
                            key = 50;
                            break;
                        default:
                            key = 83;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (salt ^ key));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        lookupStrings = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = packed.length();
                        chunkLength = '\u0013';
                        position = -1;
                        break;
                }
                salt = 6;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }
}
