package com.BrasaLin.Action.QC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

/**
 * Sets the data in a column of the current section's trace table to zero.
 */
public class ClearColumnAction extends BaseAction {
    // ------------------------------------ Fields --------------------------------
    private static final String[] names;

    // ------------------------------------- Methods --------------------------------
    public ClearColumnAction() {
        this.usesProgress = true;
        // Set some default names
        this.name = names[0];
        hasOutput = false;
        bufferSize = 512;
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        int[] state = SemblanceAction.getSharedState();
        //---------------------------- Clear the column ------------------------------------
        try {
            // The Refraction Project
            RefractionProject project = RefractionProject.getInstance();

            // Traces
            ITraceTable table = project.getCurrentSection().traceTable();

            // Row count and the column to clear
            long rowCount = table.rowCount();
            int zeroColumn = table.column_indexOfColumn(names[1]);

            //-----------------------  loop over the rows ------------------
            for (long row = 0; row < rowCount; row++) {
                try {
                    // Set the data to zero
                    table.putInt(row, zeroColumn, 0);

                    if (state != null) {
                        return row % 100000 != 0;
                    }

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
            errorMessage = fatal.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\r';
        int offset = -1;
        while (true) {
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
