package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseQualityWorker extends EnsembleWorker_Base implements
        IParameterWidgetListener,
        ActionListener
{

    protected float[] noiseBuffer = null; // reused for each trace

    protected ArrayRenormalization renormalizer = new ArrayRenormalization(); // used for the noise level computation
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget slider;
    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();
    protected JCheckBox enableBox;
    protected JTextField noiseField;
    protected JCheckBox dcBiasBox;
    protected JTextField dcBiasField;

    // decodes the string table
    static {
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u001a';
        setGuard(21);
        int pos = -1;
        outer:
        while (true) {
            int key = 118;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 13;
                            break;
                        case 1:
                            mask = 68;
                            break;
                        case 2:
                            mask = 43;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 125;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 63;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        lookupStrings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0006';
                        pos = -1;
                        break;
                }
                key = 68;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    public NoiseQualityWorker() {
        super();
        try {
            String[] ss = lookupStrings;
            title = ss[15];
            description = ss[22];
            launch = ss[8];
            configurable = true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[13];
    }

    protected void storeParameters(boolean broadcastChanges) {
        try {
            parameters.double_put(lookupStrings[26], slider.getDoubleValue());
            double noiseLevel = Tools_Widget.extractDouble(noiseField, 10.0, 0.01, 100.0);
            parameters.double_put(lookupStrings[10], noiseLevel);
            parameters.bool_put(lookupStrings[20], enableBox.isSelected());
            parameters.bool_put(lookupStrings[28], dcBiasBox.isSelected());
            double dcBias = Tools_Widget.extractDouble(dcBiasField, 100.0, 10.0, 3000.0);
            try {
                parameters.double_put(lookupStrings[2], dcBias);
                if (broadcastChanges) {
                    broadcast(this, lookupStrings[25]);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            storeParameters(true);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void handleParameterWidgetChanged(Object widget) {
        try {
            storeParameters(true);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) return;
            storeParameters(false);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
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
                double sliderValue = parameters.double_get(lookupStrings[1], 100.0);
                slider = new SliderWidget(this, null, lookupStrings[9], 0, sliderValue, 12.0, 2000.0);
                slider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                editorLayout.addComponent(slider, 0);

                LinearLayoutWidget meta = editorLayout.createVertical(0, lookupStrings[7], 0);
                boolean enableFlag = parameters.bool_get(lookupStrings[6], true);
                enableBox = new JCheckBox(lookupStrings[21]);
                enableBox.setSelected(enableFlag);
                enableBox.addActionListener(this);
                meta.addComponent(enableBox, 0);
                double noiseDefault = parameters.double_get(lookupStrings[16], 20.0);
                noiseField = meta.createSubTextField(lookupStrings[18], Double.toString(noiseDefault), this);

                LinearLayoutWidget app = editorLayout.createVertical(0, lookupStrings[0], 0);
                boolean dcFlag = parameters.bool_get(lookupStrings[12], true);
                dcBiasBox = new JCheckBox(lookupStrings[24]);
                dcBiasBox.setSelected(dcFlag);
                dcBiasBox.addActionListener(this);
                app.addComponent(dcBiasBox, 0);
                double dcDefault = parameters.double_get(lookupStrings[4], 150.0);
                dcBiasField = app.createSubTextField(lookupStrings[19], Double.toString(dcDefault), this);
                dcBiasField.addActionListener(this);
                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }

    public void setSliderValue(double windowSizeMs) {
        try {
            parameters.double_put(lookupStrings[26], windowSizeMs);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public void setNoiseThreshold(double thresholdPercent) {
        try {
            parameters.double_put(lookupStrings[10], thresholdPercent);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public void setEnableFlag(boolean b) {
        try {
            parameters.bool_put(lookupStrings[20], b);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public void setDcBiasEnabled(boolean b) {
        try {
            parameters.bool_put(lookupStrings[28], b);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {}

    protected void work(Ensemble ensemble) throws Exception {
        int guardValue = checkGuard();
        try {
            this.ensemble = ensemble;
            // compute the noise level for each trace and flag noisy traces
            double windowSizeMs = parameters.double_get(lookupStrings[26], 100.0);
            double noiseLevel = parameters.double_get(lookupStrings[10], 10.0);
            boolean enable = parameters.bool_get(lookupStrings[20], true);
            if (Math.abs(windowSizeMs) < 4.0) {
                success = false;
                message = lookupStrings[5];
                return;
            }
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            int index_noiseLevel = dict.addEntry(lookupStrings[23], lookupStrings[29], DataType.Double);
            for (int i = 0; i < ensemble.traceCount(); i = i + 1) {
                EnsembleTrace trace = ensemble.trace(i);
                try {
                    if (guardValue != 0) return;
                    if (!trace.hasData()) continue;
                } catch (Exception e) {
                    throw unwrap(e);
                }
                FloatArrayWrapper wrapper = trace.data();
                try {
                    if (noiseBuffer == null) {
                        noiseBuffer = new float[wrapper.length()];
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }
                try {
                    if (noiseBuffer.length != wrapper.length()) {
                        noiseBuffer = new float[wrapper.length()];
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }
                wrapper.copyToArray(noiseBuffer);
                int chopLength = (int) (windowSizeMs / wrapper.getSampleInterval());
                float noise = 100.0f * renormalizer.computeNoiseLevel(noiseBuffer, chopLength);
                try {
                    trace.header().putDouble(index_noiseLevel, noise);
                    trace.noiseFlag = false;
                    if (enable) if (noise > noiseLevel) trace.noiseFlag = true;
                } catch (Exception e) {
                    throw unwrap(e);
                }
            }
            double threshold = parameters.double_get(lookupStrings[2], 150.0);
            boolean onFly = parameters.bool_get(lookupStrings[28], true);
            ensembleTools.computeDCBias(ensemble, onFly, threshold);

            // merge the noise and DC-bias flags into the header flag
            if (ensemble.dictionary().containsEntry(lookupStrings[3], lookupStrings[11])) {
                int indexDCEntry = ensemble.dictionary().getEntryIndex(lookupStrings[3], lookupStrings[27]);
                for (int i = 0; i < ensemble.traceCount(); i = i + 1) {
                    EnsembleTrace trace = ensemble.trace(i);
                    boolean updateFlag = trace.header().getBool(indexDCEntry);
                    try {
                        if (guardValue != 0) return;
                        if (enable) {
                            updateFlag = updateFlag || trace.noiseFlag;
                        }
                        if (onFly) {
                            updateFlag = updateFlag || trace.dcBiasFlag;
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                    trace.header().putBool(indexDCEntry, updateFlag);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false;
            message = ex.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int outputIndex) throws Exception {
        try {
            if (outputIndex != 0) return false;
            return ensemble != null;
        } catch (Exception e) {
            throw unwrap(e);
        }
    }

    @Override
    public String outputName(int outputIndex) throws Exception {
        if (outputIndex == 0) return lookupStrings[17];
        return lookupStrings[14];
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception {
        if (outputIndex == 0) return ensemble;
        return null;
    }
    
    private static int guard;

    public static void setGuard(int a) {
        guard = a;
    }

    public static int getGuard() {
        return guard;
    }

    // non-zero only while the guard value is unset
    public static int checkGuard() {
        return getGuard() == 0 ? 91 : 0;
    }
    
    private static Exception unwrap(Exception e) {
        return e;
    }
    
    private static final String[] lookupStrings;
}
