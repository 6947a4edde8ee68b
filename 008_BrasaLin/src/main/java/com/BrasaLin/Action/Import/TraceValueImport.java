/*
 * Writes per-trace values read from a text file into a new Float column of the project's trace
 * table. execute first fills that column with -9999 for every row, so traces the file never
 * mentions keep that value. It then reads the file line by line. A three-token header line resets
 * the trace counter and calls selectEnsemble, which finds the shot-table row matching the line and
 * channel and loads that shot ensemble. Each marker line with a value calls setTraceValue, which
 * adds the offset and writes the value to the trace whose header matches the counter. The two
 * helpers rely on fields that execute sets first: the shot table, the trace table and their column
 * indices.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Callers set columnName, filePath and offset before running the action.
 */
public class TraceValueImport
    extends BaseAction {
    // access members
    public String columnName = strings[10];
    public String filePath = "";
    /**
     * Added to every imported value before it is stored; for example, a value of 10 with an offset
     * of 1.5 is written as 11.5.
     */
    public double offset = 0.0;

    // working state
    protected Ensemble ensemble;
    protected int shotEntryIndex;
    protected int traceEntryIndex;

    protected Table_Abstract shotTable;
    protected int lineColumnIndex;
    protected int channelColumnIndex;
    protected int ensembleColumnIndex;

    protected ITraceTable traceTable;
    protected int valueColumnIndex;

    // constructor
    public TraceValueImport() {
        super();

        allowParallel = true;
        requiredResults = strings[0];
        requireSecondExecute = false;
        monitorType = 512;
    }

    // helper methods
    protected void selectEnsemble(int traceNumber, int line)
        throws Exception {
        try {
            ensemble = null;

            RefractionProject project = RefractionProject.getInstance();
            for (int row = 0; row < shotTable.row_count(); row++) {
                int lineValue = shotTable.getInt(row, lineColumnIndex);
                int channelValue = shotTable.getInt(row, channelColumnIndex);
                if (lineValue != line || channelValue != traceNumber) {
                    continue;
                }

                int ensembleValue = shotTable.getInt(row, ensembleColumnIndex);

                ensemble = new Ensemble();
                project.ensemble_Shot(ensemble, ensembleValue, false);
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();

                shotEntryIndex = dictionary.getEntryIndex(strings[8], strings[3]);
                traceEntryIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[6]);
                return;
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Looks for the first trace in the current ensemble whose header entry at shotEntryIndex
     * equals traceNumber. The header entry at traceEntryIndex gives the row in the trace table to
     * write to; if no trace matches, that row keeps -9999.
     */
    protected void setTraceValue(int traceNumber, float value)
        throws Exception {
        try {
            if (ensemble == null) {
                return;
            }

            value += (float)offset;

            for (int index = 0; index < ensemble.traceCount(); index++) {
                int headerValue = ensemble.trace(index).header().getInt(shotEntryIndex);
                if (headerValue == traceNumber) {
                    long traceIndex = ensemble.trace(index).header().getInt(traceEntryIndex);
                    traceTable.putFloat(traceIndex, valueColumnIndex, value);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    // override methods
    @Override
    protected void reset() {
        // no variables to reset
    }

    @Override
    // returns whether successful
    public boolean execute(IProgressMonitor monitor) {
        try {
            // A missing file returns false without setting errorMessage or failed.
            if (!Tools_FileSystem.exists_file(filePath)) {
                return false;
            }

            RefractionProject project = RefractionProject.getInstance();

            shotTable = project.shotTable();
            lineColumnIndex = shotTable.column_indexOfColumn(strings[9]);
            channelColumnIndex = shotTable.column_indexOfColumn(strings[1]);
            ensembleColumnIndex = shotTable.column_indexOfColumn(strings[5]);

            traceTable = project.traceDataset().traceTable();
            // The new column's index is kept in a field so setTraceValue can write to it.
            valueColumnIndex = traceTable.column_append(columnName, DataType.Float);

            // first initialize value column to -9999
            monitor.setMessage_Level1(strings[7]);

            // Every row is preset to -9999 before parsing, with the progress percentage updated
            // every 10000 rows.
            for (long row = 0; row < traceTable.rowCount(); row++) {
                traceTable.putFloat(row, valueColumnIndex, -9999);

                if ((row % 10000) == 0) {
                    monitor.setPercentDone(100.0 * row / traceTable.rowCount());
                }
            }

            monitor.setPercentDone(0);
            monitor.setMessage_Level1(strings[4]);

            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();

            // Trace numbering starts at 1 after each header line and advances on every marker
            // line, even one that carries no value.
            int traceNumber = 1;
            int lastLine = -9999;
            int lastChannel = -9999;

            while (line != null) {
                // check for abort
                if (abortRequested) {
                    break;
                }

                if (line.startsWith("")) {
                    line = reader.readLine();
                    continue;
                }

                ArrayList<String> tokens = Tools_Strings.tokenizer(line);
                // Lines with no tokens are skipped.
                if (tokens.size() < 1) {
                    line = reader.readLine();
                    continue;
                }

                if (tokens.get(0).equalsIgnoreCase("")) {
                    // A value is written only when the marker line has exactly two tokens; a
                    // non-numeric value throws, and the catch below reports the action as failed.
                    if (tokens.size() == 2) {
                        float value = Float.parseFloat(tokens.get(1));
                        setTraceValue(traceNumber, value);
                    }

                    // next trace
                    traceNumber++;
                }
                // This test runs independently of the one above. A three-token header line resets
                // numbering and selects the ensemble, passing the channel first and the line
                // number second.
                if (tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("")) {
                    // reset
                    traceNumber = 1;

                    // set line and channel
                    int channelNumber = Integer.parseInt(tokens.get(1));
                    int lineNumber = Integer.parseInt(tokens.get(2));
                    selectEnsemble(channelNumber, lineNumber);
                }

                line = reader.readLine();
            }

            reader.close();
            // Saves the trace table's current section so the values written above are kept.
            traceTable.saveCurrentSection();
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            failed = true;
            return false;
        }
    }

    /**
     * Holds 11 decoded entries, referenced by index throughout the class.
     */
    private static final String[] strings;

    // the string table is stored encoded and decoded once on class load
    static {
        // Uses the same chunked decoding as the other import action, with its own keys, mask cycle
        // and starting chunk lengths for the two blocks.
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 25;
        int position = -1;
        int key = 15;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 85;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }

            // continue with the second encoded block
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 51;
            lastBlock = true;
        }
        strings = decoded;
    }
}
