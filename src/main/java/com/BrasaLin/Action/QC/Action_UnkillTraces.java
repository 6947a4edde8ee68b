/*
 * Writes 0 into one column for every row of the current section's trace table, then saves the
 * section. The column name and the Description come from names, which the static block builds. The
 * shared state of Action_ComputeProfileSemblance is read once at the start and changes how the row
 * loop ends.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

/**
 * Sets the data in a column of the current section's trace table to zero.
 */
public class Action_UnkillTraces extends Action_Base {
    // ------------------------------------ Fields --------------------------------
    private static final String[] names;

    // ------------------------------------- Methods --------------------------------
    public Action_UnkillTraces() {
        this.RequiresRefractionStaticsProject = true;
        // Set some default names
        this.Description = names[0];
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    @Override
    protected void justReadFromNode() {
    }

    @Override
    public boolean work(IProgressMonitor monitor) {
        // This array is set through Action_ComputeProfileSemblance.setSharedState.
        int[] state = Action_ComputeProfileSemblance.getSharedState();
        //---------------------------- Clear the column ------------------------------------
        try {
            // The Refraction Project
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // Traces
            ITraceTable table = project.traceTableWrapper().traceTable();

            // Row count and the column to clear
            long rowCount = table.rowCount();
            // The column index is looked up once, and every row writes to it.
            int zeroColumn = table.column_indexOfColumn(names[1]);

            //-----------------------  loop over the rows ------------------
            for (long row = 0; row < rowCount; row++) {
                try {
                    // Set the data to zero
                    table.putInt(row, zeroColumn, 0);

                    if (state != null) {
                        // Row 0 is always the first row, and 0 % 100000 == 0, so a non-null state
                        // returns false after zeroing only row 0. In that case nothing is saved
                        // and Failed is not set.
                        return row % 100000 != 0;
                    }

                    // Progress is reported every 100000 rows: row 200000 of 1000000 gives 20%, and
                    // row 250000 is not reported.
                    if (row % 100000 == 0) {
                        double percent = 100.0 * row / rowCount;
                        monitor.setPercentDone(percent);
                    }
                } catch (Exception fatal) {
                    throw (fatal);
                }
                if (state != null) {
                    break;
                }
            }

            // Save the section
            table.saveCurrentSection();
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            FailureReason = fatal.getMessage();
            Failed = true;
            return false;
        }

        return true;
    }

    static {
        // There are two slots: names[0] is the Description and names[1] is the name of the column
        // to clear.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\r';
        int offset = -1;
        // Each part is XORed char by char with 3 ^ a key chosen by index % 7. The first part is
        // '\r', that is 13, chars long. Each later part's length is read from the char after the
        // previous part, and the loop ends when no chars remain.
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 17;
                        break;
                    case 4:
                        key = 113;
                        break;
                    case 5:
                        key = 112;
                        break;
                    default:
                        key = 2;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (3 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // Each further part is preceded by its length
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        names = decoded;
    }
}
