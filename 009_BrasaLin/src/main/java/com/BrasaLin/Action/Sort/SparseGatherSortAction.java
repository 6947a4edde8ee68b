/*
 * Builds sparse CMP gathers from the project's trace table. It configures the project's
 * SparseCmpGatherManager with the offset settings, then loads the table in blocks of 1000 rows and
 * appends each block to the manager until all rows are read or the action is cancelled. After the
 * loop, finishAppending and finishRun are called, and the table's current section is saved only if
 * the run was not cancelled. On an exception, finishRun is still called and false is returned.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

public class SparseGatherSortAction extends ActionBase
{
    /**
     * minOffset and offsetStep go to gatherManager.prepare; startOffset and endOffset are copied
     * into the manager after that call.
     */
    public double minOffset;
    public double offsetStep;
    public double startOffset;
    public double endOffset;

    private static final String[] STRINGS;

    // Decodes the packed string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is preset; each later chunk is preceded by a char giving its
        // length.
        char chunkLength = '\u0019';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + chunkLength));
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // This table has one part, so the loop ends once the packed text is used up.
            break;
        }
        STRINGS = decoded;
    }

    public SparseGatherSortAction(){
        this.minOffset = 5000.0;
        this.offsetStep = 200.0;
        this.startOffset = 0.0;
        this.endOffset = 20000.0;
        this.actionName = STRINGS[0];
        this.pickX = true;
        this.pickY = false;
        this.sectionEndField = 512;
    }

    @Override
    protected void readSettings() {
    }

    @Override
    public boolean run(IProgressMonitor progressMonitor) {
        String[] mE = getActionFlags();
        try {
            // Keeps the range at least 1000 wide and updates the field itself; for example, start
            // 0 and end 500 become end 1000.
            this.endOffset = Math.max(this.endOffset, this.startOffset + 1000.0);
            // One Ensemble object is reused for every block.
            final Ensemble ensemble = new Ensemble();
            long count = 0L;
            final RefractionProject inst = RefractionProject.getInstance();
            final ITraceTable dataTable = inst.getDataSource().traceTable();
            final long tt = dataTable.rowCount();
            final SparseCmpGatherManager gatherManager = inst.getGatherManager();
            gatherManager.prepare(this.minOffset, this.offsetStep);
            gatherManager.startOffset = this.startOffset;
            gatherManager.endOffset = this.endOffset;
            // Called before the first block is loaded; finishRun is called on both the normal exit
            // and the error path.
            inst.prepareRun();
            int state;
            while (true) {
                if (!cancelled) {
                    state = Long.compare(count, tt);
                    if (mE != null) {
                        // A non-null result from getActionFlags leaves the loop at once, skipping
                        // finishAppending and finishRun; state then holds the row comparison.
                        break;
                    }
                    if (state < 0) {
                        // For example, count 3000 of tt 12000 gives 25.0; with tt 0, state is 0 on
                        // the first pass, so this division never runs.
                        this.percentDone = 100.0 * count / tt;
                        progressMonitor.setPercentDone(this.percentDone);
                        progressMonitor.setMessage_Level1(String.format(STRINGS[1], count, tt));
                        inst.loadEnsembles(ensemble, count, 1000, true);
                        gatherManager.append(ensemble);
                        // count can pass tt on the last block; for example, with tt 2500 it goes
                        // 0, 1000, 2000, 3000, and then the compare ends the loop.
                        count += 1000L;
                        continue;
                    }
                }
                gatherManager.finishAppending();
                inst.finishRun();
                // state is reused as a cancellation flag: 1 skips saving, and 0 saves the current
                // section.
                state = cancelled ? 1 : 0;
                break;
            }
            if (state != 0) {
                return true;
            }
            dataTable.saveCurrentSection();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            RefractionProject.getInstance().finishRun();
            return false;
        }
        return true;
    }

    /**
     * Same position-cycling XOR as the sequence action, but with a fixed seed instead of a key
     * argument; the result is interned.
     */
    private static String decode(String string) {
        final char[] chars = string.toCharArray();
        final int n = chars.length;
        int seed = 107;
        for (int pos0 = 0; pos0 < n; ++pos0) {
            int mask;
            switch (pos0 % 7) {
            case 0:
                mask = 110;
                break;
            case 1:
                mask = 36;
                break;
            case 2:
                mask = 46;
                break;
            case 3:
                mask = 22;
                break;
            case 4:
                mask = 89;
                break;
            case 5:
                mask = 58;
                break;
            default:
                mask = 110;
            }
            chars[pos0] = (char)(chars[pos0] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }
}
