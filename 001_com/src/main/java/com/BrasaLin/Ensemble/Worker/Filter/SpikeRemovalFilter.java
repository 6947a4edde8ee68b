package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SpikeRemovalFilter extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener {

    protected Ensemble ensemble = null;
    protected float[] buffer = null;
    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(32);

    public SpikeRemovalFilter() {
        try {
            title = strings[7];
            description = strings[9];
            category = strings[3];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public String uniqueID() {
        return strings[1];
    }
    public void handleParameterWidgetChanged(Object source) {
        try {
            applyParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            applyParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected void applyParameters(boolean broadcastSocket) {
        try {
            if (editorLayout == null) return;
            float threshold = (float)Tools_Widget.extractDouble(valueField,
                    DefThreshold,
                    MinThreshold,
                    MaxThreshold);

            params.double_put(strings[8], threshold);

            if (broadcastSocket) broadcast(this, strings[6]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) return;
            applyParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected LinearLayoutWidget editorLayout;
    protected JTextField valueField;
    @Override
    public boolean hasEditorWidget() { return true; }
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                float thresh = (float)params.double_get(strings[5], DefThreshold);
                valueField = new JTextField(Float.toString(thresh));
                valueField.addActionListener(this);
                editorLayout.addComponent(new JLabel(strings[2]), 0);
                editorLayout.addComponent(valueField, 0);
                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    public void reloadEditorWidgetFromParams() { }

    protected void work(Ensemble paramEnsemble) throws Exception {
        boolean abort = CancelFlags.isAborted();
        try {
            ensemble = paramEnsemble;

            float thresh = (float)params.double_get(strings[8], DefThreshold);

            for (int i = 0; i < paramEnsemble.traceCount(); i++) {
                EnsembleTrace trace = paramEnsemble.trace(i);
                if (abort) return;
                if (!trace.hasData()) continue;
                FloatArrayWrapper data = trace.data();
                if (buffer == null) buffer = new float[data.length()];
                if (buffer.length != data.length()) buffer = new float[data.length()];
                data.copyToArray(buffer);

                fft.removeFrequencySpikes(buffer, thresh);

                data.insertArray(buffer, buffer.length);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
        }
    }
    public int outputCount() { return 1; }
    public boolean outputValid(int i) throws Exception {
        if (i != 0) return false;
        if (ensemble == null) return false;
        return true;
    }
    public String outputName(int i) throws Exception {
        if (i == 0) return strings[4];
        return strings[0];
    }
    @Override
    public Ensemble output(int i) throws Exception {
        if (i == 0) return ensemble;
        return null;
    }

    static final double MinThreshold = 10.0;
    static final double DefThreshold = 20.0;
    static final double MaxThreshold = 200.0;

    private static final String[] strings;
    // Decodes the string table.
    static {
        String[] table = new String[10];
        int index = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '\u0005';
        int pos = -1;
        outer: while (true) {
            int key = 100;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int modeCopy = mode;
                char[] chars = chunk.toCharArray();
                int remaining = chars.length;
                char[] letters = chars;
                int currentKey = key;
                int k = 0;
                while (true) {
                    int remainingCopy = remaining;
                    char[] lettersCopy = letters;
                    int keyCopy = currentKey;
                    remaining = remainingCopy;
                    if (remainingCopy <= k) {
                        String decoded = new String(letters).intern();
                        int remainingAtEnd = remaining;
                        switch (currentMode) {
                            case 0:
                                table[index++] = decoded;
                                if ((pos += chunkLength) < length) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                strings = table;
                                break outer;
                            default:
                                table[index++] = decoded;
                                if ((pos += chunkLength) < length) {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                length = ""
                                        .length();
                                chunkLength = '\t';
                                pos = -1;
                                break;
                        }
                        key = 36;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] target = letters;
                    int xorKey = currentKey;
                    int at = k;
                    char original = target[at];
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 79;
                            break;
                        case 1:
                            mask = 66;
                            break;
                        case 2:
                            mask = 75;
                            break;
                        case 3:
                            mask = 103;
                            break;
                        case 4:
                            mask = 33;
                            break;
                        case 5:
                            mask = 118;
                            break;
                        default:
                            mask = 83;
                            break;
                    }
                    target[at] = (char) (original ^ (xorKey ^ mask));
                    k++;
                }
            }
        }
    }

    private static Exception passThrough(Exception ex) {
        return ex;
    }
}
