/*
 * Replaces every trace's samples in an ensemble, in place, with the result of
 * ArrayRenormalization.rms, and passes the ensemble on as its one output; it has no editor and
 * reads no parameters. The class also keeps a static state that both this worker and
 * LogAmplitudeWorker read at the start of work. setState and getState store and return it, and
 * stateCode turns it into the code that decides whether this worker processes anything. Its names
 * and labels come from a static table built in the same way as LogAmplitudeWorker's, but with its
 * own masks and keys.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class RmsWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Name, category and description are read from the static table; a failure is only recorded.
     */
    public RmsWorker() {
        try {
            workerName = strings[3];
            workerCategory = strings[1];
            workerDescription = strings[5];
            enabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[0];
    }

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();

    public void handleParameterWidgetChanged(Object changedObject) {
    }

    @Override
    public void getParametersFromWidget() {
        
    }

    public void reloadEditorWidgetFromParams() {

    }

    @Override
    public boolean hasEditorWidget() {
        // Returns false, consistent with editorWidget returning null.
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        return null;
    }
    
    /**
     * The state is static, so one value is shared by all instances of both workers; each run reads
     * it once, so a change affects only runs that start afterward.
     */
    public static void setState(int v) {
    	state = v;
    }
    public static int getState() {
    	return state;
    }
    /**
     * State 0 gives code 31 and any other state gives 0; work treats a code of 0 as "process
     * nothing".
     */
    public static int stateCode() {
    	return (getState() == 0 ? 31 : 0);
    }

    protected Ensemble ensemble = null;

    protected float[] samples = null;

    protected void work(Ensemble ensemble) throws Exception {
        // The code is captured once, so a state change during the run does not stop the loop.
        int code = stateCode();
        try {
            this.ensemble = ensemble;

            int i = 0;
            do {
                // This is where the loop ends normally: once every trace has been handled the
                // method returns here.
                if (i >= ensemble.traceCount()) return;
                EnsembleTrace trace = ensemble.trace(i);
                // With a zero code the method returns at the first trace, leaving every trace
                // unchanged and succeeded untouched.
                if (code == 0) return;

                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();

                    if (samples == null) {
                        samples = new float[data.length()];
                    }

                    // Together with the null check, this keeps one buffer sized to the current
                    // trace, reallocating only when the length changes.
                    if (samples.length != data.length()) {
                        samples = new float[data.length()];
                    }

                    data.copyToArray(samples);

                    // rms rewrites the buffer's values, which are then written back over the whole
                    // trace.
                    renormalizer.rms(samples);

                    data.insertArray(samples, samples.length);
                }
                ++i;
            } while (code != 0);
            {
            	int v = RefractionSession.getCounter();
            	v++;
            	RefractionSession.setCounter(v);
            }
        } catch (Exception e) {
            // Any failure marks the run failed with the exception's message; traces already
            // processed keep their new values.
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        switch (index) {
            case 0:
                return this.ensemble != null;
            default:
                return false;
        }
    }

    public String outputName(int index) throws Exception {
        switch (index) {
            case 0:
                return strings[4];
            default:
                // Index 0 is named by strings[4]; every other index gets strings[2].
                return strings[2];
        }
    }

    @Override
    public Ensemble output(int index) throws Exception {
        switch (index) {
            case 0:
                return ensemble;
            default:
                return null;
        }
    }

    /**
     * Initialized to 0 by the static initializer before the string table is filled.
     */
    private static int state;

    private static final String[] strings;

    static {
        String[] decoded = new String[6];
        setState(0);
        // The second call continues at the index the first one returned, so both packed inputs
        // fill one table.
        int count = unpack(decoded, 0, "", 18, 94);
        unpack(decoded, count, "", 7, 122);
        strings = decoded;
    }

    // Splits a packed string into length-prefixed segments and decodes each into target.
    private static int unpack(String[] target, int index, String packed, int firstLength, int key) {
        // Segments after the first are preceded by one char giving their length; the return value
        // is the next free index.
        int pos = 0;
        int length = firstLength;
        while (true) {
            target[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * Each char is XORed with key XOR a mask picked by its position modulo 7; the result is
     * interned.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 59;
                    break;
                case 5:
                    mask = 66;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
