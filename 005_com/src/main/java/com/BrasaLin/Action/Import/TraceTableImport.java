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
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.JOptionPane;

public class TraceTableImport extends ActionBase
{
    public TraceTableImport()
    {
        super();

        enabled = true;
        displayName = strings[0];
        needsSelection = false;
        category = 512;
    }


    @Override
    protected void reset() {

    }

    private static final String[] strings;

    // decode the packed string constants
    static
    {
        String[] constants = new String[19];
        int count = 0;
        String master = "";
        int masterLength = "".length();
        char pieceLength = ' ';
        int position = -1;
        decode:
        while (true)
        {
            int seed = 3;
            position++;
            String piece = master.substring(position, position + pieceLength);
            int stage = -1;
            while (true)
            {
                char[] chars = piece.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 64;
                            break;
                        case 2:
                            mask = 70;
                            break;
                        case 3:
                            mask = 66;
                            break;
                        case 4:
                            mask = 29;
                            break;
                        case 5:
                            mask = 23;
                            break;
                        default:
                            mask = 28;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                constants[count++] = new String(chars).intern();
                position += pieceLength;
                if (position < masterLength)
                {
                    pieceLength = master.charAt(position);
                    if (stage != 0)
                        continue decode;
                }
                else if (stage == 0)
                {
                    break decode;
                }
                else
                {
                    master = "";
                    masterLength = "".length();
                    pieceLength = '\u0002';
                    position = -1;
                }
                seed = 68;
                position++;
                piece = master.substring(position, position + pieceLength);
                stage = 0;
            }
        }
        strings = constants;
    }

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            // get the name of the CSV trace table to import
            var fileName = parameters.string_get(strings[10], strings[5]);

            // get the path to the trace table folder
            var context = RefractionProject.getInstance();
            var traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[16]);

            // find the path to the CSV file
            var filePath = traceTablePath + "" + fileName + strings[14];
            if (!Tools_FileSystem.exists_file(filePath))
            {
                errorMessage = strings[7];
                return false;
            }

            // open the CSV file
            monitor.setMessage_Level1(strings[13]);
            var reader = new BufferedReader(new FileReader(filePath));

            // the first line should contain the column names
            var line = reader.readLine();
            if (line == null)
            {
                // invalid CSV file - quit
                reader.close();
                JOptionPane.showMessageDialog(null, strings[15], strings[6], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // destroy the existing trace table
            var traceTableFilePath = "" + context.projectPath() + "" + strings[18] + "";
            context.closeTraceTable();
            Tools_FileSystem.deletePathIfExists(traceTableFilePath);
            traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[1]);
            Table_Abstract handler = new Table_Memory();
            handler.setName(strings[12]);

            // finish building the column names and header names
            var tokens = Tools_Strings.tokenizer_comma(line, true);
            var types = new DataType[tokens.size()];
            int counter = 0;
            for (var token : tokens)
            {
                // add to the table
                var type = DataType.Float;

                var labelName = token;
                if (token.endsWith(strings[11]))
                {
                    // add as a double value
                    type = DataType.Double;
                    labelName = token.substring(0, token.length() - 2);
                }
                if (token.endsWith(strings[9]))
                {
                    // add as a float value
                    type = DataType.Float;
                    labelName = token.substring(0, token.length() - 2);
                }
                if (token.endsWith(strings[17]))
                {
                    // add as an int value
                    type = DataType.Int;
                    labelName = token.substring(0, token.length() - 2);
                }
                if (token.endsWith(strings[2]))
                {
                    // add as a long value
                    type = DataType.Long;
                    labelName = token.substring(0, token.length() - 2);
                }
                handler.column_append(labelName, type);
                types[counter++] = type;
            }

            // open a file table for storing the values
            var fileTable = new TraceTable_Huge(traceTablePath, strings[12], handler, 8);

            // read the rest of the lines and process them
            line = reader.readLine();
            int lineNumber = 0;
            while (line != null)
            {
                // convert into a CSV list of somethings
                var parts = Tools_Strings.tokenizer_improved(line, ',');

                // store the data to the table, process by one column at a time

                int rowNumber = handler.row_increment();
                for (int col = 0; col < parts.size(); col++)
                {
                    var value = parts.get(col);
                    // these are placeholders for non-existent values
                    if (value == null)
                        handler.putString(rowNumber, col, strings[4]);
                    else if (value.isEmpty())
                        handler.putString(rowNumber, col, strings[3]);
                    else
                        handler.putString(rowNumber, col, value);
                }

                // read the next line
                line = reader.readLine();

                // see if the buffer is full
                if (handler.row_count() >= 1000)
                {
                    // fill the table and then clear it
                    fileTable.appendTable(handler);
                    handler.row_clear(false);
                }

                // update
                lineNumber++;
                if (lineNumber % 10000 == 0)
                    monitor.setMessage_Level1(strings[8] + Integer.toString(lineNumber));
            }

            // see if we have any remaining records, if so, fill them up
            if (handler.row_count() >= 1)
            {
                fileTable.appendTable(handler);
                handler.row_clear(false);
            }

            // close things
            fileTable.finishedAppending(null);
            reader.close();

            //  update the trace table, since it changed
            context.reloadTraceTable();

            // tell everyone to update
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
            return true;

        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
            errorMessage = err.getMessage();
            hasError = true;
            return false;
        }
    }
}
