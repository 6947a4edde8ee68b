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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class CsvTraceTableImport extends ActionBase {


    public CsvTraceTableImport() {
        enabled = true;
        name = strings[7];
        selected = false;
        flags = 512;
    }


    @Override
    protected void clearState() {

    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            String timekey = parameters.string_get(strings[9], strings[2]);
            RefractionModel model = RefractionModel.getInstance();
            String importPath = model.projectPath();
            importPath = Tools_FileSystem.confirmSubDirectoryExists(importPath, strings[15]);
            String inFilePath = importPath + "" + timekey + strings[16];

            if(!Tools_FileSystem.exists_file(inFilePath)) {
                errorMessage = strings[14];
                return false;
            }

            progressMonitor.setMessage_Level1(strings[5]);


            BufferedReader bufferedReader = new BufferedReader(new FileReader(inFilePath));
            String lineStr = bufferedReader.readLine();
            if(lineStr == null) {
                bufferedReader.close();
                JOptionPane.showMessageDialog(null, strings[1], strings[0], JOptionPane.ERROR_MESSAGE);
                return false;
            }


            final String longbackClass64 = model.projectPath() + strings[4];
            model.closeTraceTable();
            Tools_FileSystem.deletePathIfExists(longbackClass64);
            final String outPath = Tools_FileSystem.confirmSubDirectoryExists(model.projectPath(), strings[11]);


            Table_Abstract table = new Table_Memory();
            table.setName(strings[3]);
            ArrayList<String> headers = Tools_Strings.tokenizer_comma(lineStr, true);
            DataType[] types = new DataType[headers.size()];
            int index = 0;

            for (String header : headers) {
                DataType type = DataType.Float;
                String newheader = header;

                if(header.endsWith(strings[13])) {
                    type = DataType.Double;
                    newheader = header.substring(0, header.length() - 2);
                }
                if(header.endsWith(strings[6])) {
                    type = DataType.Float;
                    newheader = header.substring(0, header.length() - 2);
                }
                if(header.endsWith(strings[18])) {
                    type = DataType.Int;
                    newheader = header.substring(0, header.length() - 2);
                }
                if(header.endsWith(strings[17])) {
                    type = DataType.Long;
                    newheader = header.substring(0, header.length() - 2);
                }

                table.column_append(newheader, type);
                types[index++] = type;
            }


            TraceTable_Huge traceTable = new TraceTable_Huge(outPath, strings[3], table, 8);


            lineStr = bufferedReader.readLine();
            int traceCount = 0;
            while (lineStr != null) {

                ArrayList<String> items = Tools_Strings.tokenizer_improved(lineStr, ',');
                int row = table.row_increment();

                for (int i = 0; i < items.size(); i++) {

                    String item = items.get(i);

                    if(item == null) {
                        table.putString(row, i, strings[12]);
                    }
                    else if(item.isEmpty()) {
                        table.putString(row, i, strings[8]);
                    }
                    else {
                        table.putString(row, i, item);
                    }

                }

                lineStr = bufferedReader.readLine();

                if(table.row_count() >= 1000) {
                    traceTable.appendTable(table);
                    table.row_clear(false);
                }

                traceCount++;
                if(traceCount % 10000 == 0) {
                    String num = Integer.toString(traceCount);
                    progressMonitor.setMessage_Level1(strings[10] + num);

                }
            }
            if(table.row_count() >= 1) {
                traceTable.appendTable(table);
                table.row_clear(false);
            }
            traceTable.finishedAppending(null);

            bufferedReader.close();

            model.reloadTraceTable();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
            return true;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            this.errorMessage = exception.getMessage();
            this.failed = true;
            return false;
        }
    }





    
    private final static String[] strings;

    static
    {
        // Decodes the XOR-encoded string table in two passes
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\r';
        int position = -1;
        outer:
        while (true) {
            int key = 78;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 98;
                            break;
                        case 2:
                            mask = 47;
                            break;
                        case 3:
                            mask = 106;
                            break;
                        case 4:
                            mask = 49;
                            break;
                        case 5:
                            mask = 29;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0002';
                        position = -1;
                        break;
                }
                key = 22;
                position++;
                chunk = data.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

}
