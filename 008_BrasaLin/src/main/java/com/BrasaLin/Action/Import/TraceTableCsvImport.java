/*
 * Imports a comma-separated file into a freshly rebuilt project trace table. The file name comes
 * from the action parameters and resolves to a path inside a project subfolder. The header line
 * sets each column's name and data type. Data rows are then streamed into a small in-memory table
 * that is flushed into a TraceTable_Huge every 1000 rows. The old trace table is released and its
 * folder deleted before the rebuild. Once appending is finished, the project reopens the trace
 * table and a reload message is broadcast so other parts of the program pick up the new data.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Runs as a BaseAction; the constructor sets the flags the action framework reads, with
 * requiredResults taken from the decoded string table.
 */
public class TraceTableCsvImport
        extends BaseAction {

    // constructor
    public TraceTableCsvImport() {
        super();

        allowParallel = true;
        requiredResults = strings[2];
        requireSecondExecute = false;
        monitorType = 512;
    }

    // override methods
    @Override
    protected void reset() {
        // no variables to reset
    }

    /**
     * There are three failure paths. A missing file sets errorMessage, an empty file shows an
     * error dialog, and any exception is recorded with failed set to true.
     */
    @Override
    // returns whether successful
    public boolean execute(IProgressMonitor monitor) {
        try {
            // get input file name
            String fileName = parameters.string_get(strings[1], strings[9]);
            String filePath;

            RefractionProject project = RefractionProject.getInstance();
            String folder = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[5]);
            filePath = folder + "" + fileName + strings[16];

            // see if file exists
            if (!Tools_FileSystem.exists_file(filePath)) {
                errorMessage = strings[11];
                return false;
            }

            String tableTitle = strings[15];

            // load filePath and get first line
            monitor.setMessage_Level1(strings[10]);

            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();

            // This empty-file check runs before any deletion, so a file without a header leaves
            // the existing trace table untouched.
            if (line == null) {
                reader.close();
                JOptionPane.showMessageDialog(null, strings[14], strings[7], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // rebuild trace table
            String tableFolder = project.projectPath() + "" + strings[17];

            // delete all old files
            project.releaseTraceTable();
            // The project releases its current trace table before the folder holding it is
            // removed; reopenTraceTable at the end of a successful run restores it.
            Tools_FileSystem.deletePathIfExists(tableFolder);

            // create new empty files
            folder = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[4]);
            // This in-memory table fixes the column layout and doubles as a reusable buffer for
            // each slice of rows.
            Table_Abstract table = new Table_Memory();
            table.setName(tableTitle);

            ArrayList<String> columnList = Tools_Strings.tokenizer_comma(line, true);
            DataType[] dataTypes = new DataType[columnList.size()];

            // get column names and types
            int index = 0;
            // Each column defaults to Float under its full name. Every suffix test is a separate
            // if, so a later matching test overrides an earlier one. Each match cuts exactly the
            // last two characters off the name, whatever the suffix's length.
            for (String column : columnList) {
                DataType dataType = DataType.Float;

                String name = column;
                if (column.endsWith(strings[0])) {
                    dataType = DataType.Double;
                    name = column.substring(0, column.length() - 2);
                }
                if (column.endsWith(strings[12])) {
                    // Float
                    dataType = DataType.Float;
                    name = column.substring(0, column.length() - 2);
                }
                if (column.endsWith(strings[3])) {
                    // Integer
                    dataType = DataType.Int;
                    name = column.substring(0, column.length() - 2);
                }
                if (column.endsWith(strings[6])) {
                    // Long integer
                    dataType = DataType.Long;
                    name = column.substring(0, column.length() - 2);
                }

                table.column_append(name, dataType);
                dataTypes[index++] = dataType;
            }

            // create new table
            TraceTable_Huge traceTable = new TraceTable_Huge(folder, strings[15], table, 8);

            // read and save slice of data at a time for performance
            int count = 0;
            // This read moves past the header; from here on every line is treated as data.
            line = reader.readLine();

            while (line != null) {
                // tokenize
                ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
                // A null token and an empty token are stored as two different placeholder strings
                // from the string table, rather than being left unset.
                int row = table.row_increment();
                for (int col = 0; col < tokens.size(); col++) {
                    String value = tokens.get(col);
                    if (value == null) {
                        table.putString(row, col, strings[13]);
                    }
                    else if (value.isEmpty()) {
                        table.putString(row, col, strings[18]);
                    }
                    else {
                        table.putString(row, col, value);
                    }
                }
                // get next line
                line = reader.readLine();

                // save a slice
                if (table.row_count() >= 1000) {
                    traceTable.appendTable(table);
                    table.row_clear(false);
                }

                count++;
                // Progress is reported every 10000 rows read, whether or not a flush happened.
                if (count % 10000 == 0) {
                    monitor.setMessage_Level1(strings[8] + Integer.toString(count));
                }
            }

            // deal with half slice
            if (table.row_count() >= 1) {
                traceTable.appendTable(table);
                table.row_clear(false);
            }

            // finish
            traceTable.finishedAppending(null);

            reader.close();
            // The table is reopened before the broadcast, so listeners that reload on the message
            // find the new data already in place.
            project.reopenTraceTable();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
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
     * Holds 19 decoded entries, referenced by index throughout the class.
     */
    private static final String[] strings;

    // the string table is stored encoded and decoded once on class load
    static {
        // Decoding walks the encoded blocks in chunks. Each character is XORed with the block key
        // combined with a mask that cycles through seven values by position within the chunk. The
        // character right after a chunk gives the next chunk's length. When the first block is
        // used up, decoding switches to the second block, which has its own key and starting chunk
        // length.
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 2;
        int position = -1;
        int key = 95;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 69;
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
            chunkLength = 10;
            position = -1;
            key = 98;
            lastBlock = true;
        }
        strings = decoded;
    }
}
