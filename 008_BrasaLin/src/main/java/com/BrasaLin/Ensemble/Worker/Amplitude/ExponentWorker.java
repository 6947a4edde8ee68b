/*
 * Applies a signed power law to every sample of every trace in an ensemble, in place, and exposes
 * that ensemble as its single output. work copies each trace into a reused buffer, replaces each
 * value v with sign(v)·|v|^exponent, and writes the buffer back to the trace. The exponent is kept
 * in the inherited parameters map. A slider built once on first request writes it back through
 * getParametersFromWidget, after which a change notice is broadcast.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

/** raises the magnitude of every sample to a power, keeping its sign */
public class ExponentWorker extends EnsembleWorker_Base implements IParameterWidgetListener {
    /**
     * The last ensemble handed to work. It serves as output 0 and as the validity test in
     * outputValid.
     */
    protected Ensemble ensemble = null;
    /**
     * A scratch copy of one trace, reused across traces and calls, and reallocated only when the
     * trace length changes.
     */
    protected float[] buffer = null;
    private static final String[] STRINGS;

    // decodes the packed string table
    static {
        // Fills the text table the same way: chunks are XORed with the key combined with a mask
        // chosen by position modulo 7, and each chunk is followed by the length of the next. Two
        // runs are decoded before the loop stops.
        String[] table = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 5;
        int pos = -1;
        int key = 19;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 9;
            pos = -1;
            key = 114;
            lastPart = true;
        }
        STRINGS = table;
    }
    
    @Override
    public String uniqueID() {
        return STRINGS[8];
    }
    
    /**
     * No exponent is seeded here, so readers fall back to their default of 1.0 until a value is
     * stored.
     */
    public ExponentWorker() {
        try {
            workerName = STRINGS[4];
            workerCategory = STRINGS[1];
            workerDescription = STRINGS[7];
            editable = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setExponent(double exponent) {
        try {
            // Enforces a floor of 0.1, so 0 or -2 is stored as 0.1, while 2.5 passes unchanged.
            exponent = Math.max(0.1, exponent);
            parameters.double_put(STRINGS[6], exponent);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected LinearLayoutWidget layout;
    protected SliderWidget gainSlider;

    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Built once; later calls return the same layout, and reloadEditorWidgetFromParams
            // does not refresh it.
            if (layout==null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double exponent = parameters.double_get(STRINGS[6], 1.0);
                // Starts at the stored exponent, or 1.0 when none is stored, and spans 0.1 to 10
                // with its range locked.
                gainSlider = new SliderWidget(this, null, STRINGS[6], 0, exponent, 0.1, 10.0);
                gainSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);
                
                layout.addComponent(gainSlider, 0);
                layout.addStretch(10);
            }
            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layout==null) {
                return;
            }
            parameters.double_put(STRINGS[6], gainSlider.getDoubleValue());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble input) throws Exception {
        // Sampled once before the loop. When it is true, work returns at the first trace without
        // changing data and without marking failure.
        boolean suspended = RmsWorker.isSuspended();
        try {
            ensemble = input;
            // The default of 1.0 leaves samples unchanged apart from float rounding, because
            // exp(1·ln v) equals v.
            double exponent = parameters.double_get(STRINGS[5], 1.0);
            for (int i=0; i<input.traceCount(); i++) {
                EnsembleTrace trace = input.trace(i);
                if (suspended) {
                    return;
                }
                if (trace.hasData()) {
                    FloatArrayWrapper arr = trace.data();
                    if (buffer==null) {
                        buffer = new float[arr.length()];
                    }
                    if (buffer.length!=arr.length()) {
                        buffer = new float[arr.length()];
                    }
                    arr.copyToArray(buffer);
                    for (int sample=0; sample<buffer.length; sample++) {
                        float val = buffer[sample];
                        // exp(e·ln v) computes v^e for positive v. For example, v = 4 and e = 0.5
                        // give 2.
                        if (val>0) {
                            val = (float) Math.exp(exponent * Math.log(val));
                        }
                        // Negative values have their magnitude raised and their sign restored, so
                        // -8 with e = 0.5 becomes about -2.83. A positive input never reaches this
                        // branch because its result stays positive, and zero matches neither test
                        // and stays 0.
                        if (val<0) {
                            val = 0.0f - (float) Math.exp(exponent * Math.log(0.0f - val));
                        }
                        buffer[sample] = val;
                    }
                    
                    // Writes the processed buffer back into the trace itself, so the output
                    // ensemble is the input object.
                    arr.insertArray(buffer, buffer.length);
                }
            }
        } catch (Exception ex) {
            // Failures are logged, the step is marked unsuccessful, and the exception text becomes
            // the work message.
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workMessage = ex.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }
    
    @Override
    public boolean outputValid(int outputIndex) throws Exception {
        // Only index 0 exists; any other index reports invalid.
        if (outputIndex==0) {
            return ensemble!=null;
        } 
        return false;
    }
    
    @Override
    public String outputName(int outputIndex) throws Exception {
        if (outputIndex==0) {
                return STRINGS[3];
            }
        return STRINGS[0];
    } 
    
    @Override
    public Ensemble output(int index) throws Exception {
        if (index==0) {
            return ensemble;
        } 
        return null;
    }  

    @Override
    public void handleParameterWidgetChanged(Object source) {
        try {
            // The slider value is stored first, so that listeners reacting to the broadcast read
            // the new exponent.
            getParametersFromWidget();
            broadcast(this, STRINGS[2]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }
    
}
