/*
 * Keeps a merge key in the worker parameters and, on each work call, passes the incoming ensemble
 * to the trace table of the dataset held by the RefractionContext singleton, which does the header
 * merge. The merge happens only when the context reports ready; otherwise the call returns
 * quietly. Failures are logged to ExceptionMonitor and recorded in success and errorMessage rather
 * than thrown. The single output is the last non-null ensemble that work received.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class TraceHeaderMergeWorker extends EnsembleWorker_Base {

    /**
     * Last non-null ensemble given to work; outputValid and output report it, so it stays null
     * until work gets past its null check.
     */
    protected Ensemble ensemble = null;

    /**
     * Identity fields come from the decoded string table; any exception is logged, so construction
     * itself never throws.
     */
    public TraceHeaderMergeWorker() {
        try {
            uniqueID_value = lookupStrings[4];
            displayName    = lookupStrings[5];
            description    = lookupStrings[2];
            enabled        = true;
            modified       = false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[7];
    }

    /**
     * Stores the given string in parameters under table entry 0; failures are logged, not thrown.
     */
    public void setMergeKey(String mergeKeyNumberStr) {
        try {
            parameters.string_put(lookupStrings[0], mergeKeyNumberStr);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void getParametersFromWidget() {
    }

    public boolean hasEditorWidget() {
        return false;
    }

    public JComponent editorWidget() throws Exception {
        return null;
    }

    protected void work(Ensemble ensemble) throws Exception {
        try {
            if (ensemble == null) {
                return;
            }
            // Stored before the readiness check, so the output counts as valid even when no merge
            // took place.
            this.ensemble = ensemble;
            // Reads the parameter under table entry 6, with an empty string when it is absent.
            String mergeKeyNumberStr = parameters.string_get(lookupStrings[6], "");
            RefractionContext rc = RefractionContext.getInstance();
            // When the context is not ready, the method returns without a merge and leaves success
            // unchanged.
            if (!rc.isReady()) {
                return;
            } else {
                ITraceTable traceTable = rc.getDataset().traceTable();
                traceTable.mergeHeaderValue(this.ensemble, mergeKeyNumberStr);
            }
        }
        catch (Exception e) {
            // Errors are not rethrown; the run is only marked failed, with the exception's
            // message.
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 can be valid, e.g. after work(e) with a non-null e, outputValid(0) is true and
     * outputValid(1) is false.
     */
    public boolean outputValid(int outputIndex) throws Exception {
        try {
            if (outputIndex != 0) {
                return false;
            } else {
                return this.ensemble != null;
            }
        }
        catch (Exception e) {
            throw pt(e);
        }
    }

    public String outputName(int outputIndex) throws Exception {
        try {
            // Index 0 is named by table entry 1; any other index falls through to entry 3.
            if (outputIndex == 0) {
                return lookupStrings[1];
            }
        }
        catch (Exception e) {
            throw pt(e);
        }

        return lookupStrings[3];
    }

    public Ensemble output(int outputIndex) throws Exception {
        // True only when outputIndex is 0, so every other index yields null.
        if (outputIndex == 0 ? outputIndex == 0 : false) {
            return this.ensemble;
        } else {
            return null;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    // Returns the given exception unchanged.
    private static Exception pt(Exception e) {
        return e;
    }

    private static final String[] lookupStrings;

    // Decodes the class's string table.
    static {
        // Fills an eight-entry table segment by segment: each char is XORed with key ^ mask, where
        // mask cycles through seven values by position mod 7. Each segment's length is the char
        // that follows the previous one. Segments of the first source use key 53; once it runs
        // out, a second source is read with key 37, and the table is published when that one ends.
        String[] decoded = new String[8];
        int count = 0;
        String lookupString = "";
        int length = "".length();
        char blockSize = '\n';
        int x = -1;

        outer:
        while (true) {
            int key = 53;
            ++x;
            String block = lookupString.substring(x, x + blockSize);
            int blockIndex = -1;

            while (true) {
                char[] chars = block.toCharArray();

                for (int pos = 0; pos < chars.length; ++pos) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 61;
                            break;
                        case 1:
                            mask = 54;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 90;
                            break;
                        case 4:
                            mask = 106;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }

                String value = new String(chars).intern();
                switch (blockIndex) {
                    case 0:
                        decoded[count++] = value;
                        if ((x += blockSize) < length) {
                            blockSize = lookupString.charAt(x);
                            break;
                        }
                        lookupStrings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((x += blockSize) < length) {
                            blockSize = lookupString.charAt(x);
                            continue outer;
                        }
                        lookupString = "";
                        length = "".length();
                        blockSize = '\n';
                        x = -1;
                        break;
                }

                key = 37;
                ++x;
                block = lookupString.substring(x, x + blockSize);
                blockIndex = 0;
            }
        }
    }
}
