/*
 * Rescales the amplitudes of every trace in an ensemble using a gain window of constant length,
 * and exposes the modified ensemble as its single output. work copies each trace's samples into a
 * reused buffer and converts the window from milliseconds to samples. It then passes both to
 * ArrayRenormalization.applyAGC and writes the result back into the trace in place. Window length,
 * target level and a two-choice scheme are kept in the inherited parameters map. The editor widget
 * is built once on first request; it writes these values back through getParametersFromWidget, and
 * a change notice is then broadcast.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import javax.swing.JComponent;

/** amplitude normalizer with constant window length */
public class AgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {
    /**
     * A single gain engine, reused for every trace and every call to work.
     */
    protected ArrayRenormalization normalizer = new ArrayRenormalization();
    /**
     * The last ensemble handed to work. It is both output 0 and the test used by outputValid, so
     * the output stays invalid until work has run once.
     */
    protected Ensemble ensemble = null;
    /**
     * A scratch copy of one trace, kept between traces and between calls. It is reallocated only
     * when a trace's length differs from the current buffer length.
     */
    protected float[] buffer = null;
    private static final String[] STRINGS;

    // decodes the packed string table
    static {
        // Fills the text table used for names, parameter keys and messages. Each chunk is XORed
        // character by character with the current key combined with one of seven masks, chosen by
        // position modulo 7. When the first packed run is used up, a second run with its own
        // starting length and key is decoded, and after that the loop ends.
        String[] table = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 3;
        int pos = -1;
        int key = 44;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 93;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                // The character right after each chunk is read as a number giving the next chunk's
                // length, so each run carries its own chunk sizes.
                chunkLength = packed.charAt(pos);
                continue;
            }
            // The first time a run is exhausted, lastPart is still false, so the state resets to
            // the second run. The second exhaustion ends the loop.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 38;
            pos = -1;
            key = 62;
            lastPart = true;
        }
        STRINGS = table;
    }
    
    @Override
    public String uniqueID() {
        return STRINGS[6];
    }
    
    /**
     * Sets the display metadata and seeds default parameter values. Any Exception raised here is
     * logged to ExceptionMonitor instead of being thrown, so construction still completes.
     */
    public AgcWorker() {
        try {
            workerName = STRINGS[0];
            workerCategory = STRINGS[4];
            workerDescription = STRINGS[2];
            editable = true;
            parameters.double_put(STRINGS[17], 400.0);
            parameters.double_put(STRINGS[10], 0.0);
            parameters.double_get(STRINGS[15], 200.0);
            parameters.double_get(STRINGS[12], 0.0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setWindowLength(double millis) {
        try {
            // Enforces a floor of 20 before storing, so a request of 5 is stored as 20, while 300
            // passes unchanged.
            millis = Math.max(20, millis);
            parameters.double_put(STRINGS[15], millis);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected LinearLayoutWidget layout;
    protected SliderWidget windowSlider;
    protected SliderWidget levelSlider;
    protected RadioGroupWidget radioGroup;

    @Override
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override
    public JComponent editorWidget() throws Exception {
        // Sampled before building the widget, so that the radio selection below can react to it.
        boolean enabled = RmsWorker.isEnabled();
        try {
            // Widgets are created only on the first call, and later calls return the same layout.
            // Parameter changes made afterwards therefore do not reach the existing sliders,
            // because reloadEditorWidgetFromParams does nothing.
            if (layout==null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double windowMs = parameters.double_get(STRINGS[15], 200.0);
                // The window slider starts at the stored value, or 200 when none is stored, with a
                // nominal range of 12 to 2000 and its range left unlocked.
                windowSlider = new SliderWidget(this, null, STRINGS[13], 0, windowMs, 12, 2000);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                double level = parameters.double_get(STRINGS[12], 0.0);
                levelSlider = new SliderWidget(this, null, STRINGS[5], 0, level, 0, 100);
                levelSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(levelSlider, -1, null, true);

                radioGroup = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[1], STRINGS[9], STRINGS[18]);
                int scheme = parameters.int_get(STRINGS[3], 0);
                // A stored scheme of 0 selects the first option, except that the second option is
                // forced when RmsWorker reported disabled. Any other stored value selects the
                // second option.
                if (scheme == 0) {
                    radioGroup.setSelectedIndex(0);
                    if (!enabled) {
                        radioGroup.setSelectedIndex(1);
                    }
                } else {
                    radioGroup.setSelectedIndex(1);
                }
                // Selection changes reach this object through handleGenericObjectListener rather
                // than handleParameterWidgetChanged.
                radioGroup.changeListener().addListener(this);
                
                layout.addComponent(windowSlider, 0);
                layout.addComponent(levelSlider, 0);
                layout.addComponent(radioGroup, 0);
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
            // Before editorWidget has run there are no widgets, so the stored parameters are left
            // as they are.
            if (layout==null) {
                return;
            }
            parameters.double_put(STRINGS[12], levelSlider.getDoubleValue());

            parameters.double_put(STRINGS[15], windowSlider.getDoubleValue());

            parameters.int_put(STRINGS[8], radioGroup.getSelectedIndex());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble input) throws Exception {
        boolean enabled = RmsWorker.isEnabled();
        try {
            ensemble = input;
            double windowMs = parameters.double_get(STRINGS[15], 200.0);
            float level = (float) parameters.double_get(STRINGS[12], 0.0);
            // A window below 4 in magnitude, whether positive or negative, fails the step with a
            // message and leaves the samples untouched. Because ensemble was already assigned,
            // output 0 still reports as valid.
            if (Math.abs(windowMs) < 4) {
                workSucceeded = false;
                workMessage = STRINGS[16];
                return;
            }
            int scheme = parameters.int_get(STRINGS[3], 0);
            ArrayRenormalization.AgcMethod method = ArrayRenormalization.AgcMethod.Center;

            // Scheme 1 selects Bottom; 0 and every other value keep Center.
            if (scheme == 1) {
                method = ArrayRenormalization.AgcMethod.Bottom;
            }
            for (int i=0; i<input.traceCount(); i++) {
                EnsembleTrace trace = input.trace(i);
                // enabled was sampled once before the loop. When it is false, the method returns
                // at the first trace without changing any data and without marking the work as
                // failed.
                if (!enabled) {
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
                    // The cast truncates. For example, a window of 200 with a sample interval of 4
                    // gives 50 samples, while an interval of 3 gives 66.67, which becomes 66.
                    int window = (int) (windowMs / arr.getSampleInterval());
                    normalizer.applyAGC(buffer, level, window, method);
                    // The buffer is written back into the input trace itself, so the input and
                    // output ensembles are the same object.
                    arr.insertArray(buffer, buffer.length);
                }
            }
        } catch (Exception ex) {
            // Failures are logged, the step is marked unsuccessful, and the exception text is
            // exposed as the work message.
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
        if (outputIndex==0) {
            return ensemble!=null;
        } 
        return false;
    }
    
    @Override
    public String outputName(int outputIndex) throws Exception {
        if (outputIndex==0) {
                return STRINGS[11];
            }
        return STRINGS[7];
    } 
    
    @Override
    public Ensemble output(int index) throws Exception {
        if (index==0) {
            return ensemble;
        } 
        return null;
    }  

    /**
     * Slider edits are first pulled into parameters, so that listeners notified by the broadcast
     * read the new values.
     */
    public void handleParameterWidgetChanged(Object source) {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[14]);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Called by the radio group's change listener; it copies all widget values into parameters
     * before broadcasting.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object payload) {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[19]);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
}
