/*
 * Applies a log-amplitude renormalization to the data-carrying traces of an ensemble in place, and
 * exposes that same ensemble as its single output. The editor builds two sliders on its first
 * call. Moving either slider copies both slider values into the parameter store and broadcasts a
 * change. work() reads a window and a gain from the parameters, turns the window into a sample
 * count for each trace from that trace's sample interval, and runs
 * ArrayRenormalization.applyLogAmp on a reusable buffer. Nothing is processed while the static
 * bypass flag in RmsWorker is set.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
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

public class LogAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    /**
     * Holds the ensemble last passed to work(). The outputs return it, and outputValid stays false
     * until work() has run once.
     */
    protected Ensemble ensemble = null;
    /**
     * Reused across traces and calls, and reallocated only when a trace's length differs from its
     * own, so it keeps the samples of the last trace processed.
     */
    protected float[] buffer = null;

    public LogAmplitudeWorker(){
        try {
            workerName = keys[2];
            workerGroup = keys[4];
            workerDescription = keys[9];
            enabled = true;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public String uniqueID() { return keys[13]; }

    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget windowSlider;
    protected SliderWidget gainSlider;

    /**
     * Both sliders report here; the parameters are updated before the broadcast so listeners read
     * the new values.
     */
    public void handleParameterWidgetChanged(Object sender) {
        try {
            getParametersFromWidget();
            broadcast(this, keys[10]);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void getParametersFromWidget() {

        //sets parameters from widget


        try {
            // Until editorWidget() has built the sliders there is nothing to read, so the
            // parameters stay as they are.
            if (layoutWidget == null) { return; }

            parameters.double_put(keys[8], gainSlider.getDoubleValue());
            parameters.double_put(keys[12], windowSlider.getDoubleValue());
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }

    }


    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception {

        try {
            // The widgets are built once and cached, so slider defaults are taken from the
            // parameters only on the first call and later calls return the same component.
            if (layoutWidget == null) {

                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

                double defaultWindow = parameters.double_get(keys[7], 200.0);
                // Starts at the stored value, or 200 if none is stored, with a range of 12 to
                // 2000.
                windowSlider = new SliderWidget(this,null,keys[0],
                        0, defaultWindow, 12.0, 2000.0);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                double defaultGain = parameters.double_get(keys[3], 10.0);
                gainSlider = new SliderWidget(this,null,keys[1],
                        0, defaultGain, 0.0, 100.0);
                gainSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);

                layoutWidget.addComponent(windowSlider, 0);
                layoutWidget.addComponent(gainSlider, 0);
                layoutWidget.addStretch(10);
            }

            return layoutWidget;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
    }

    protected void work(Ensemble ensemble) throws Exception {

        // Bypass is sampled once before any trace is touched, so changing it during the loop takes
        // effect only on the next call.
        boolean active = RmsWorker.isActive();

        try {
            this.ensemble = ensemble;

            double window = parameters.double_get(keys[7], 200.0);
            float gain = (float)parameters.double_get(keys[3], 1.0);
            // The gain acts as a percentage: a gain of 10 gives a scaleFactor of 0.1, and with no
            // stored value the gain is 1 and the factor is 0.01.
            double scaleFactor = 0.01 * gain;

            // A window under 4 in magnitude fails the run before any trace is altered; ensemble is
            // already set, so it is still returned as output.
            if (Math.abs(window) < 4.0) {
                succeeded = false;
                errorMessage = keys[5];
                return;
            }

            for(int index = 0; index < ensemble.traceCount(); index++) {
                EnsembleTrace trace = ensemble.trace(index);
                // When bypassed, the loop stops at the first trace and leaves the ensemble
                // untouched.
                if (!active) { break; }

                if(trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    // Covers the first call; the length check below covers traces of differing
                    // lengths.
                    if (buffer == null) {
                        buffer = new float[data.length()];
                    }
                    if (buffer.length != data.length()) {
                        buffer = new float[data.length()];
                    }
                    data.copyToArray(buffer);

                    // The window must be in the same unit as the sample interval: a window of 200
                    // with an interval of 4 gives 50 samples, and any fraction is truncated.
                    int samples = (int) (window / data.getSampleInterval());
                    renormalizer.applyLogAmp(buffer, scaleFactor, samples);

                    // Writes the processed samples back into the trace, so the input ensemble
                    // itself is changed.
                    data.insertArray(buffer, buffer.length);
                }
            }
        }
        catch (Exception e){
            // Errors are recorded and reported through succeeded and errorMessage rather than
            // thrown; traces handled before the failure stay modified.
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputIndex) throws Exception {

        try {
            if (outputIndex != 0) {
                return false;
            }
            // Becomes true only after work() has stored an ensemble.
            return ensemble != null;
        } catch (Exception ex) { throw passException(ex); }
    }

    public String outputName(int index) throws Exception {

        try {
            if (index == 0) {
                return keys[6];
            }
        } catch (Exception ex) { throw passException(ex); }
        // Any index other than 0 gets the name keys[11].
        return keys[11];
    }

    @Override
    public Ensemble output(int index) throws Exception {

        try {
            if (index == 0) {
                return ensemble;
            }
            return null;
        }
        catch (Exception ex) { throw passException(ex); }
    }

    public void reloadEditorWidgetFromParams() { }

    private static Exception passException(Exception ex) { return ex; }

    private static final String[] keys;

    // the strings are stored XOR-encoded, as chunks each preceded by its length
    static {
        // Fourteen entries are filled by two calls, with the second writing from the index the
        // first returns.
        String[] decoded = new String[14];
        int count = decodeChunks("", 27, 66, decoded, 0);
        decodeChunks("", 6, 100, decoded, count);
        keys = decoded;
    }

    /**
     * Splits blob into chunks: the first is firstLength chars long, and each later chunk's length
     * is the char just before it. Each char is XORed with salt ^ a mask picked by its position
     * modulo 7. The result is interned and stored at target[count], and the method returns the
     * next free index so a later call can append.
     */
    private static int decodeChunks(String blob, int firstLength, int salt, String[] target, int count) {
        int length = blob.length();
        int chunkLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (salt ^ mask));
            }
            target[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = blob.charAt(position);
            position++;
        }
    }
}
