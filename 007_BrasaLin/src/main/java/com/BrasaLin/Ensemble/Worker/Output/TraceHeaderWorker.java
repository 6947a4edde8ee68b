/*
 * Merges header values from a named file into each incoming ensemble through the project-wide
 * trace table, then exposes that ensemble as the single output. The work method stores the
 * ensemble and reads the file-name parameter. It merges only when the shared RefractionProject
 * instance reports that it is ready. Failures are logged and recorded in the base class's success
 * and error fields instead of being thrown.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class TraceHeaderWorker extends EnsembleWorker_Base {

    /**
     * Last ensemble passed to work; it stays null until a non-null ensemble arrives, and while
     * null it keeps outputValid false.
     */
    protected Ensemble ensemble;

    public TraceHeaderWorker() {

        ensemble = null;
        // Title, description and category come from the string table; errors are logged so that
        // construction still completes.
        try {
            title = strings[2];
            description = strings[3];
            category = strings[1];
            enabled = true;
            modified = false;	
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[4];
    }

    public void setMergeValue(String pathName) {
        // A failure to store the parameter is logged to ExceptionMonitor, not thrown.
        try {
            parameters.string_put(strings[6], pathName);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        return null;
    }

    protected void work(Ensemble e) throws Exception {
        try {
            // A null input returns before anything is stored, so any earlier ensemble remains the
            // output.
            if (e == null) {
                return;
            }
            // Stored before the readiness check, so output 0 is valid even when no merge takes
            // place.
            this.ensemble = e;

            // A missing parameter gives an empty name, which is still passed to the merge.
            String headerFileName = parameters.string_get(strings[5], "");

            RefractionProject rp = RefractionProject.instance();
            // If the project is not ready, the call ends quietly and success is left as it was.
            if (!rp.isReady()) {
                return;
            }

            ITraceTable traceTable = rp.getSession().traceTable();
            // The ensemble object itself goes to the session's trace table, and output returns
            // that same object.
            traceTable.mergeHeaderValue(this.ensemble, headerFileName);

        } catch (Exception e1) {
            // Errors from the merge or the session are logged and recorded instead of reaching the
            // caller.
            ExceptionMonitor.add(e1);
            success = false;
            errorMessage = e1.getMessage();
        }

    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        // Only index 0 exists, and it counts as valid once a non-null ensemble has been stored.
        if (i != 0) {
            return false;
        }
        return (this.ensemble != null);
    }

    public String outputName(int i) throws Exception {
        // Index 0 has its own label; any other index gets a second label.
        if (i == 0) {
            return strings[0];
        }
        return strings[7];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        if (i == 0) {
            return this.ensemble;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static final String[] strings;
    static {
        // decodes the worker's string table in two passes
        String[] decryptedStrings = new String[8];
        int numStrings = 0;
        String encoded = "";
        int currLen = "".length();
        int numChars = 7;
        int currPos = -1;
        outer:
        while (true) {
            int secondMagic = 80;
            currPos++;
            String currStr = encoded.substring(currPos, currPos + numChars);
            int stage = -1;
            while (true) {
                char[] chars = currStr.toCharArray();
                int actualLen = chars.length;
                // Each character is XORed with a key built from the base value and the character's
                // position modulo 7.
                for (int j = 0; j < actualLen; j++) {
                    switch (j % 7) {
                        case 0: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 80));
                            break;
                        }
                        case 1: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 70));
                            break;
                        }
                        case 2: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 49));
                            break;
                        }
                        case 3: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 3));
                            break;
                        }
                        case 4: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 65));
                            break;
                        }
                        case 5: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 38));
                            break;
                        }
                        default: {
                            chars[j] = (char) (chars[j] ^ (secondMagic ^ 29));
                            break;
                        }
                    }
                }
                currStr = new String(chars);
                currStr = currStr.intern();
                // Stage -1 marks the first pass and stage 0 the second; the character after each
                // chunk gives the next chunk's length.
                switch (stage) {
                    case 0: {
                        decryptedStrings[numStrings++] = currStr;

                        currPos += numChars;
                        if (currPos < currLen) {
                            numChars = encoded.charAt(currPos);
                            break;
                        }

                        strings = decryptedStrings;
                        break outer;
                    }
                    default: {
                        decryptedStrings[numStrings++] = currStr;

                        currPos += numChars;
                        if (currPos < currLen) {
                            numChars = encoded.charAt(currPos);
                            continue outer;
                        }

                        encoded = "";
                        currLen = "".length();
                        numChars = 10;
                        currPos = -1;
                        break;
                    }
                }
                // The second pass uses a different base value for the key.
                secondMagic = 68;
                currPos++;
                currStr = encoded.substring(currPos, currPos + numChars);
                stage = 0;
            }
        }
    }

}
