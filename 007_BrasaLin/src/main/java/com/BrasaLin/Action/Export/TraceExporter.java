/*
 * Writes a text file that, for each row of a loaded table, lists one trace-header value for every
 * trace number in a range read from the project parameters. execute first checks that two
 * trace-table columns exist and that the range is valid. It then calls writeHeader to open the
 * file, and for each row it refills one shared Ensemble, maps each trace's key header to its
 * position, and writes a value line or a blank line per trace number. Any failure sets failed and
 * errorMessage and goes to ExceptionMonitor. All names and formats come from the strings table,
 * which the static initializer fills before any instance is built.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;

/** Exports one trace header value per trace and ensemble to a text file. */
public class TraceExporter extends ActionBase {
    /** The data column to export as part of the file. */
    public String columnName = "";
    /** Path of the output file. */
    public String outputFile = "";

    /**
     * execute passes ensemble number then ensemble order to rowFormat, and passes the value as a
     * String to traceFormat.
     */
    protected String rowFormat;
    protected String traceFormat;
    protected String sectionFormat;
    /**
     * The empty format makes String.format return "", so each trace number without a value becomes
     * a blank line.
     */
    protected String emptyFormat;


    public TraceExporter() {
        rowFormat = strings[32];
        traceFormat = strings[5];
        sectionFormat = strings[4];
        emptyFormat = "";
        enabled = true;
        displayName = strings[15];
        hidden = false;
        flags = 512;
    }

    /**
     * Opens outputFile with FileWriter, which replaces any existing file, and writes the fixed
     * header lines. It returns the writer still open, and the caller must close it. On any
     * exception it reports to ExceptionMonitor and returns null.
     */
    protected java.io.BufferedWriter writeHeader() {
        try {
            java.util.Date now=new java.util.Date();
            // Date.toString gives the local time of the run, written after the label in
            // strings[16].
            String s_now=now.toString();
            String t=String.format(strings[26],columnName);
            java.io.BufferedWriter sw=new java.io.BufferedWriter(new java.io.FileWriter(outputFile));
            sw.write(strings[12]);
            sw.newLine();
            sw.write(strings[0]);
            sw.newLine();
            sw.write(strings[16]+s_now);
            sw.newLine();
            // Writing "" followed by newLine leaves a blank line in the header.
            sw.write("");
            sw.newLine();
            sw.write(strings[10]);
            sw.newLine();
            sw.write(strings[29]);
            sw.newLine();
            sw.write("");
            sw.newLine();
            sw.write("");
            sw.newLine();
            sw.write(strings[14]);
            sw.newLine();
            sw.write(strings[27]);
            sw.newLine();
            sw.write(strings[3]);
            sw.newLine();
            sw.write("");
            sw.newLine();
            sw.write(strings[19]);
            sw.newLine();
            sw.write(t);
            sw.newLine();
            sw.write("");
            sw.newLine();
            sw.write(strings[8]);
            sw.newLine();
            return sw;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            String tableName = strings[22];
            RefractionProject project = RefractionProject.current();
            // Both column checks run before writeHeader, so a failed check creates no output file.
            if (!project.traceTableWrapper().traceTable()
                    .column_exists(strings[23])) {
                failed = true;
                errorMessage = strings[31];
                return false;
            }
            if (!project.traceTableWrapper().traceTable()
                    .column_exists(columnName)) {
                failed = true;
                errorMessage = strings[1];
                return false;
            }
            int columnIndex = project.traceTableWrapper().traceTable()
                    .column_indexOfColumn(columnName);
            DataType columnType = project.traceTableWrapper().traceTable()
                    .column_type(columnIndex);
            boolean isColumnDataTypeInt = columnType == DataType.Int
                    || columnType == DataType.Short;
            ParameterTree settings = project.parameters();
            // Both bounds default to -99999 when missing. If both are absent, gfMin equals gfMax
            // and the check below rejects the run.
            int gfMin = settings.int_get(strings[11], -99999);
            int gfMax = project.parameters().int_get(strings[9],-99999);
            // The range needs gfMin strictly below gfMax. For example, 1 and 5 give five lines per
            // row, while 5 and 5 fail.
            if (gfMin >= gfMax) {
                failed = true;
                errorMessage = strings[25];
                return false;
            }
            Database db = project.database();
            Table_Abstract traceTable = db.loadTable(
                    strings[28], tableName, 2000000);
            int orderColumnIndex = traceTable.column_indexOfColumn(strings[20]);
            int ensembleNumberColumnIndex = traceTable.column_indexOfColumn(strings[2]);
            int offsetNumberColumnIndex = traceTable.column_indexOfColumn(strings[13]);
            int startIndexColumnIndex = traceTable.column_indexOfColumn(strings[17]);

            // One Ensemble is reused for every row. clearTraces empties it before each
            // populateEnsemble call, so traces from the previous row are not carried over.
            Ensemble en = new Ensemble();
            java.io.BufferedWriter sw = writeHeader();
            for (int i = 0; (i < traceTable.row_count()); i++) {
                int ensembleOrder = traceTable.getInt(i, orderColumnIndex);
                int ensembleNumber = traceTable.getInt(i, ensembleNumberColumnIndex);
                int offsetNumber = traceTable.getInt(i, offsetNumberColumnIndex);
                int startIndex = traceTable.getInt(i, startIndexColumnIndex);
                en.clearTraces(false);
                // The same startIndex is passed as both bounds, so each row fills the ensemble
                // from a single start index.
                project.traceTableWrapper().populateEnsemble(en,
                        strings[18], startIndex,
                        startIndex);

                // gfs maps each trace's key-header value to that trace's position j in the
                // ensemble. The range loop uses it to find traces by number.
                HashMap_Integer gfs = new HashMap_Integer();
                int keyHeaderIndex = en.dictionary().getEntryIndex(strings[30],strings[7]);
                // -9999 marks that there is no flag header, so flags are read only when the
                // dictionary has the entry checked on the next lines.
                int flagHeaderIndex = -9999;
                int gfHeaderIndex = en.dictionary().getEntryIndex(strings[21],columnName);
                boolean hasSlopeField = en.dictionary().containsEntry(strings[21],strings[24]);
                if (hasSlopeField) {
                    flagHeaderIndex = en.dictionary().getEntryIndex(strings[21],strings[6]);
                }
                // Each row starts with its own line before its trace lines.
                sw.write(String.format(this.rowFormat,ensembleNumber,ensembleOrder));
                sw.newLine();

                for (int j = 0; (j < en.traceCount()); j++) {
                    int tn = en.trace(j).header().getInt(keyHeaderIndex);
                    gfs.put(tn, j);
                }
                // The range is inclusive, so each row writes gfMax - gfMin + 1 lines, whether or
                // not a trace exists for each number.
                for (int trace = gfMin; trace <= gfMax; trace++) {
                    boolean hasValue = false;
                    if (gfs.containsKey(trace)) {
                        int h = gfs.get(trace);
                        EnsembleTrace v_trace=en.trace(h);
                        boolean flag=false;
                        if (flagHeaderIndex>=0)
                            flag=v_trace.header().getBool(flagHeaderIndex);
                        // A trace whose flag is true is written as a blank line, the same as a
                        // missing trace.
                        if (!flag) {
                            int value = en.trace(h).header().getInt(gfHeaderIndex);
                            // Values of -9998 or below are treated as no value. For example, -9999
                            // produces a blank line.
                            if (value > -9998) {
                                sw.write(String.format(traceFormat, Integer.toString(value)));
                                sw.newLine();
                                hasValue = true;
                            }
                        }
                    }
                    if (!hasValue) {
                        sw.write(String.format(emptyFormat));
                        sw.newLine();
                    }
                }
                // The percentage is computed in double before any rounding. For example, i = 50 of
                // 200 rows gives 25.0. The last row reports just under 100.
                progressMonitor.setPercentDone(100.0 * i / traceTable.row_count());
            }
            // close flushes the buffered lines to the file. When an exception jumps to the catch
            // block, close is skipped.
            sw.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
        return true;
    }

    @Override
    protected void reset() {

    }

    /**
     * Filled once by the static initializer. The 33 slots cover the indices 0 to 32 used above.
     */
    private static final String[] strings;

    // Decodes the packed string table: each chunk is prefixed by its length and XOR-masked.
    static {
        String[] decoded = new String[33];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001e';
        // position starts at -1 because every pass first increments it to step past the length
        // character in front of the chunk.
        int position = -1;
        // The first stage uses key 110. The second stage below switches to key 14 and a new packed
        // string, and the loop ends once that second stage is used up.
        int key = 110;
        int stage = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every seven characters, and each character is XORed with key ^
                // mask. Applying the same XOR again gives back the original character.
                switch (k % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After this step, position points at the next chunk's length character. That
            // character is read only while it is still inside packed.
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (stage == 0) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0012';
            position = -1;
            key = 14;
            stage = 0;
        }
        strings = decoded;
    }
}
