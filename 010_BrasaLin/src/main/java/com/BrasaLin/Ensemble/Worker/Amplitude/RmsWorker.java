/*
 * Replaces the samples of each data-carrying trace of an ensemble, in place, with the result of
 * ArrayRenormalization.rms, and exposes that ensemble as its single output. It has no parameters
 * and no editor. It also owns the static bypass flag that both workers here read: setBypass
 * changes it for every instance, and isActive, its negation, is checked once at the start of each
 * work() call.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class RmsWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    /**
     * Holds the ensemble last passed to work(). The outputs return it, and outputValid is false
     * until then.
     */
    protected Ensemble ensemble = null;
    /**
     * Reused across traces and calls, and reallocated only when a trace length differs from the
     * current buffer length.
     */
    protected float[] buffer = null;

    public RmsWorker(){
        try {
            workerName = keys[2];
            workerGroup = keys[5];
            workerDescription = keys[0];
            enabled = true;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public String uniqueID() { return keys[3]; }

    //no parameters for UI (no gui)

    public void handleParameterWidgetChanged(Object sender) { }

    @Override
    public void getParametersFromWidget() {
    }

    @Override
    public boolean hasEditorWidget() { return false; }

    @Override
    public JComponent editorWidget() throws Exception { return null; }

    protected void work(Ensemble ensemble) throws Exception {

        try {
            // Sampled once before the loop, so toggling bypass mid-run affects only the next call.
            boolean active = RmsWorker.isActive();
            this.ensemble = ensemble;

            for(int index = 0; index < ensemble.traceCount(); index++) {
                EnsembleTrace trace = ensemble.trace(index);
                // When bypassed, the loop exits at the first trace and the ensemble passes through
                // unchanged.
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
                    renormalizer.rms(buffer);
                    // Copies the result back, so the caller's ensemble is modified rather than a
                    // copy.
                    data.insertArray(buffer, buffer.length);
                }
            }
        } catch (Exception e) {
            // Failures are recorded and flagged through succeeded and errorMessage instead of
            // propagating; traces processed before the error keep their new values.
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
            // True only once work() has stored an ensemble.
            return ensemble != null;
        }
        catch (Exception ex) { try { throw passException(ex); } catch(Exception ex2) { throw passException(ex2); } }
    }

    public String outputName(int index) throws Exception {

        try {
            if (index == 0) {
                return keys[1];
            }
        }
        catch (Exception ex) { throw passException(ex);  }

        // Every index other than 0 falls through to this name.
        return keys[4];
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

    /**
     * Static, so one value is shared by all instances and by LogAmplitudeWorker; it starts false,
     * so processing runs until setBypass(true) is called.
     */
    private static boolean bypassFlag = false;

    private static Exception passException(Exception ex) { return ex; }

    public static void setBypass(boolean setBypassTo) { bypassFlag = setBypassTo; }

    public static boolean isBypass() { return bypassFlag; }

    /**
     * Workers treat true as permission to process traces.
     */
    public static boolean isActive() { return !isBypass(); }

    private static final String[] keys;

    // the strings are stored XOR-encoded, as chunks each preceded by its length
    static {
        // Six entries are filled by two calls, with the second starting at the index the first
        // returns.
        String[] decoded = new String[6];
        int count = decodeChunks("", 9, 26, decoded, 0);
        decodeChunks("", 5, 80, decoded, count);
        keys = decoded;
    }

    /**
     * Cuts blob into chunks: the first is firstLength chars long, and every later chunk is
     * prefixed by a char giving its length. Each char is XORed with salt ^ a mask that cycles with
     * position modulo 7. The interned string goes to target[count], and the returned count lets
     * the next call continue filling the array.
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
                        mask = 117;
                        break;
                    case 1:
                        mask = 123;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 107;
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
