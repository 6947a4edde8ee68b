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
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class TraceTableImport extends AbstractAction {

    public TraceTableImport() {
        reportEnabled = true;
        name = strings8[7];
        dirty = false;
        limit = 512;
    }

    @Override
    protected void onReadComplete() {
    }

    @Override
    public boolean runAction(IProgressMonitor progressMonitor) {
        try {
            String basePath;
            String fileName;
            String projectPath;
            String filePath;
            BufferedReader reader;
            String line;
            ArrayList<String> tokens;
            ArrayList<String> headerNames;
            Table_Abstract traceHeaderTable;
            int rowIndex;
            int columnIndex;
            DataType columnType;
            DataType dataTypes[];
            int typeIndex;
            TraceTable_Huge traceTable;
            int rowCount;

            fileName = parameters.string_get(strings8[14], strings8[4]);
            RefractionContext rc = RefractionContext.getInstance();
            projectPath = Tools_FileSystem.confirmSubDirectoryExists(rc.projectPath(), strings8[12]);
            filePath = projectPath + "" + fileName + strings8[15];

            if (!Tools_FileSystem.exists_file(filePath)) {
                failureReason = strings8[13];
                return false;
            }

            progressMonitor.setMessage_Level1(strings8[6]);
            reader = new BufferedReader(new FileReader(filePath));
            line = reader.readLine();

            if (line == null) {
                reader.close();
                JOptionPane.showMessageDialog(null, strings8[18], strings8[2], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            basePath = rc.projectPath() + "" + strings8[8];
            rc.clearData();
            Tools_FileSystem.deletePathIfExists(basePath);
            basePath = Tools_FileSystem.confirmSubDirectoryExists(rc.projectPath(), strings8[9]);

            traceHeaderTable = new Table_Memory();
            traceHeaderTable.setName(strings8[1]);
            headerNames = Tools_Strings.tokenizer_comma(line, true);
            dataTypes = new DataType[headerNames.size()];
            typeIndex = 0;

            for (String name: headerNames) {
                columnType = DataType.Float;
                String columnName = name;

                if (name.endsWith(strings8[5])) {
                    columnType = DataType.Double;
                    columnName = name.substring(0, name.length() - 2);
                }

                if (name.endsWith(strings8[3])) {
                    columnType = DataType.Float;
                    columnName = name.substring(0, name.length() - 2);
                }

                if (name.endsWith(strings8[11])) {
                    columnType = DataType.Int;
                    columnName = name.substring(0, name.length() - 2);
                }

                if (name.endsWith(strings8[10])) {
                    columnType = DataType.Long;
                    columnName = name.substring(0, name.length() - 2);
                }

                traceHeaderTable.column_append(columnName, columnType);
                dataTypes[typeIndex++] = columnType;
            }

            traceTable = new TraceTable_Huge(basePath, strings8[1], traceHeaderTable, 8);
            line = reader.readLine();
            rowCount = 0;

            while (line != null) {
                tokens = Tools_Strings.tokenizer_improved(line, ',');
                rowIndex = traceHeaderTable.row_increment();

                for (columnIndex = 0; columnIndex < tokens.size(); ++columnIndex) {
                    String val = tokens.get(columnIndex);
                    if (val == null)
                        traceHeaderTable.putString(rowIndex, columnIndex, strings8[0]);
                    else if (val.isEmpty())
                        traceHeaderTable.putString(rowIndex, columnIndex, strings8[17]);
                    else
                        traceHeaderTable.putString(rowIndex, columnIndex, val);
                }

                line = reader.readLine();

                if (traceHeaderTable.row_count() >= 1000) {
                    traceTable.appendTable(traceHeaderTable);
                    traceHeaderTable.row_clear(false);
                }

                if (++rowCount % 10000 == 0)
                    progressMonitor.setMessage_Level1(strings8[16] + Integer.toString(rowCount));
            }

            if (traceHeaderTable.row_count() >= 1) {
                traceTable.appendTable(traceHeaderTable);
                traceHeaderTable.row_clear(false);
            }

            traceTable.finishedAppending(null);
            reader.close();
            rc.reloadData();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
    }

    private static final String strings8[];

    static {
        // Decodes the string table, stored as two runs of length-prefixed chunks
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 54;
        boolean lastRun = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 18;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastRun) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 3;
            lastRun = true;
        }
        strings8 = decoded;
    }

}
