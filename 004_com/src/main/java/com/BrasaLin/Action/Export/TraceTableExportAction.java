/*
 * Exports the dataset's trace table to a text file in a subdirectory of the project path: one
 * header line of column names, each given a suffix for Int, Float, Double or Long columns, then
 * one line per row built from getString for every cell. The file name joins the subdirectory path,
 * a base id taken from the action parameters and a fixed suffix. Progress is reported every 1000
 * rows; failures are recorded in ExceptionMonitor, failureReason and failed, and make runAction
 * return false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExportAction extends AbstractAction {

    /**
     * Unlike the synthetic export, this action has reporting enabled.
     */
    public TraceTableExportAction() {
        reportEnabled = true;
        name = lookupStrings[1];
        dirty = false;
        limit = 512;
    }

    /**
     * Nothing is prepared here; runAction reads the base id from parameters itself each time it
     * runs.
     */
    @Override
    protected void onReadComplete() {
    }

    @Override
    public boolean runAction(IProgressMonitor progress) {
        RefractionContext[] shots = ShotTableExporter.getShots();

        try {
            String baseid = parameters.string_get(lookupStrings[2], lookupStrings[7]);

            RefractionContext rc = RefractionContext.getInstance();
            ITraceTable traceTable = rc.getDataset().traceTable();
            // The returned path of the subdirectory is what the output file name is built on.
            String legacytempdir = Tools_FileSystem.confirmSubDirectoryExists(rc.projectPath(), lookupStrings[5]);
            String filename = legacytempdir + "" + baseid + lookupStrings[9];

            progress.setMessage_Level1(lookupStrings[6]);

            // FileWriter replaces any existing file with the same name.
            BufferedWriter writer = new BufferedWriter(new FileWriter(filename));

            header:
            {
                for (int i = 0; i < traceTable.column_count(); i++) {
                    if (shots == null) {
                        break header;
                    }
                    if (i >= 1) {
                        writer.write("");
                    }

                    String colname = traceTable.column_name(i);
                    // The four type checks are independent; a column of any other type keeps its
                    // bare name in the header.
                    if (traceTable.column_type(i) == DataType.Int) {
                        colname = colname + lookupStrings[4];
                    }
                    if (traceTable.column_type(i) == DataType.Float) {
                        colname = colname + lookupStrings[0];
                    }
                    if (traceTable.column_type(i) == DataType.Double) {
                        colname = colname + lookupStrings[3];
                    }

                    if (traceTable.column_type(i) == DataType.Long) {
                        colname = colname + lookupStrings[8];
                    }

                    writer.write(colname);
                }

                writer.newLine();
            }

            for (long r = 0; r < traceTable.rowCount(); r++) {
                if (shots == null) {
                    return false;
                }
                for (int c = 0; c < traceTable.column_count(); c++) {
                    if (c >= 1) {
                        writer.write("");
                    }
                    String ss = traceTable.getString(r, c);

                    writer.write(ss);
                }
                writer.newLine();

                // Percent is 100 * r / (rowCount + 1) in double arithmetic, so it stays below 100;
                // for r = 1000 and 3999 rows it gives 100000 / 4000 = 25.0. Row 0 also triggers an
                // update, at 0.0.
                if (r % 1000 == 0) {
                    double per = (double) (100.0 * r / (traceTable.rowCount() + 1L));

                    progress.setPercentDone(per);
                }
            }
            writer.close();

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.failureReason = ex.getMessage();
            this.failed = true;
            return false;
        }
    }
    /**
     * Messages, file suffixes and type-suffix strings used by this action, read by fixed index and
     * filled by the static initializer below.
     */
    private static final String[] lookupStrings;

    // Decodes the string table used by this action.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 2;
        int position = -1;
        int key = 126;
        boolean secondPart = false;
        // Each pass reads a chunk whose length is given by the character just before it, XORs each
        // character with the key combined with one of seven cycling masks, and stores it; after
        // the first source the loop switches once to a second source and key, then stops.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 2;
            position = -1;
            key = 33;
            secondPart = true;
        }
        lookupStrings = decoded;
    }
}
