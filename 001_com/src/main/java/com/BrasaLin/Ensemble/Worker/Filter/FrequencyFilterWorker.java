package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FilterConfig;
import com.BrasaLin.Math.Filter.FilterStage;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FrequencyFilterWorker extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener {

    protected FilterStage primaryFilter = new FilterStage();
    protected FilterConfig secondaryFilter = new FilterConfig();
    protected Ensemble ensemble = null;
    protected float[] buffer = null;

    public FrequencyFilterWorker() {
        try {
            title = strings[1];
            description = strings[4];
            category = strings[2];
            primaryFilter.setConfig(secondaryFilter);
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public String uniqueID() {
        return strings[12];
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
            if (e.getSource() == countField) applyParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected void applyParameters(boolean broadcastSocket) {
        try {
            int pwr = Tools_Widget.extractInteger(countField, DefFilterCount, MinFilterCount, MaxFilterCount);

            params.int_put(strings[3], pwr);
            params.double_put(strings[6], cutoffSlider.getDoubleValue());
            params.double_put(strings[7], orderSlider.getDoubleValue());

            if (broadcastSocket) broadcast(this, strings[5]);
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
    protected SliderWidget cutoffSlider;
    protected SliderWidget orderSlider;
    protected JTextField countField;
    @Override
    public boolean hasEditorWidget() { return true; }
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double cutOff = params.double_get(strings[6], DefCutoff);

                cutoffSlider = new SliderWidget(this, null, strings[0],
                        0, cutOff, 1.0, 120.0);
                cutoffSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
                editorLayout.addComponent(cutoffSlider, 0);

                double dropOff = params.double_get(strings[7], DefDropOff);

                orderSlider = new SliderWidget(this, null, strings[11],
                        0, dropOff, MinDropOff, MaxDropOff);
                orderSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(orderSlider, -1, null, true);
                editorLayout.addComponent(orderSlider, 0);

                GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, 0);
                int pwr = params.int_get(strings[3], DefFilterCount);
                countField = new JTextField(Integer.toString(pwr));
                countField.addActionListener(this);
                g.addSimple(0, new JLabel(strings[15]), countField);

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
        boolean abort = CancelFlags.isCancelled();

        try {
            ensemble = paramEnsemble;

            int fc = params.int_get(strings[13], DefFilterCount);
            double cutoff = params.double_get(strings[8], DefCutoff);
            double dropoff = params.double_get(strings[10], DefDropOff);

            secondaryFilter.setCutoff((float)cutoff);
            secondaryFilter.setOrder((float)dropoff);

            primaryFilter.setFilterCount(fc);

            for (int i = 0; i < paramEnsemble.traceCount(); i++) {
                EnsembleTrace trace = paramEnsemble.trace(i);
                if (abort) break;
                if (!trace.hasData()) continue;
                FloatArrayWrapper data = trace.data();
                if (buffer == null) buffer = new float[data.length()];
                if (buffer.length != data.length()) buffer = new float[data.length()];
                data.copyToArray(buffer);

                primaryFilter.setSampleInterval(data.getSampleInterval());
                primaryFilter.process(buffer, buffer.length);

                data.insertArray(buffer, buffer.length);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
        }

        try{if (RefractionModel2.getInstance() == null) return;}catch(Exception ex){throw passThrough(ex);}

        CancelFlags.setCancelled(!abort);

        return;
    }
    public int outputCount() { return 1; }
    public boolean outputValid(int i) throws Exception {
        if (i != 0) return false;
        if (ensemble == null) return false;
        return true;
    }
    public String outputName(int i) throws Exception {
        if (i == 0) return strings[14];
        return strings[9];
    }
    @Override
    public Ensemble output(int i) throws Exception {
        if (i == 0) return ensemble;
        return null;
    }

    static final double DefCutoff = 60.0;
    static final int MaxFilterCount = 121;
    static final int MinFilterCount = 11;
    static final int DefFilterCount = 41;
    static final double DefDropOff = 2.0;
    static final double MaxDropOff = 20.0;
    static final double MinDropOff = 1.0;

    private static final String[] strings;
    // Decodes the string table.
    static {
        String[] table = new String[16];
        int index = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '\u0010';
        int pos = -1;
        outer: while (true) {
            int key = 74;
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
                                chunkLength = '\u0007';
                                pos = -1;
                                break;
                        }
                        key = 67;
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
                            mask = 78;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 45;
                            break;
                        case 3:
                            mask = 38;
                            break;
                        case 4:
                            mask = 60;
                            break;
                        case 5:
                            mask = 43;
                            break;
                        default:
                            mask = 51;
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
