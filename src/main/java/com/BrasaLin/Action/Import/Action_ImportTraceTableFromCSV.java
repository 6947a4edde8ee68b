/*
 * Rebuilds the refraction statics project's trace table from a CSV file in the project's
 * TraceTable_CSV directory. The header row gives the column names and types. The old TraceTable
 * directory is then deleted, and data rows go through an in-memory table into a new
 * TraceTable_Huge in batches of 1000. When appending is finished, the project's trace-table
 * wrapper is refreshed and TraceTableReloaded is broadcast so other listeners reload.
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
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class Action_ImportTraceTableFromCSV extends Action_Base
{
    public Action_ImportTraceTableFromCSV()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Import trace table from CSV file";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }
    
    @Override
    protected void justReadFromNode()
    {
    }
    
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            String name = Hasher.string_get("Name", "Trace");
            
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            String path = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "TraceTable_CSV");
            // Example: with no Name parameter the file is <project>/TraceTable_CSV/Trace.csv.
            String csv = path + "/"  + name + ".csv";
            if (Tools_FileSystem.exists_file(csv) == false)
            {
                // This early return sets FailureReason but leaves Failed unset.
                FailureReason = "CSV file does not exist";
                return false;
            }
            
            messageServer.setMessage_Level1("Import CSV file");
            
            BufferedReader br = new BufferedReader(new FileReader(csv));
            String line = br.readLine();
            // An empty file is rejected before anything is deleted, so the existing trace table
            // survives.
            if (line == null)
            {
                br.close();
                JOptionPane.showMessageDialog(null, "Failed to read first line in file", "Import failed", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String traceTablePath = project.projectPath() + "/TraceTable";
            // The wrapper is cleared before its directory is deleted. From this point on, a
            // failure leaves the project without its previous trace table.
            project.traceTableWrapper_Clear();
            Tools_FileSystem.deletePathIfExists(traceTablePath);
            
            traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), "TraceTable");
            
            Table_Abstract table = new Table_Memory();
            table.setName("Trace");
            ArrayList<String> originalColumnNames = Tools_Strings.tokenizer_comma(line, true);
            
            DataType colType[] = new DataType[originalColumnNames.size()];

            // Column type comes from the name suffix (_D, _F, _I, _L), default is Float
            int colIndex = 0;
            for (String colNameTemp : originalColumnNames)
            {
                DataType type  = DataType.Float;
                String colName = colNameTemp;
                
                // Example: "Offset_D" becomes a Double column named "Offset", "FFID_I" becomes an
                // Int column "FFID", and "Elev" stays a Float column "Elev".
                if (colNameTemp.endsWith("_D") == true)
                {
                    type = DataType.Double;
                    colName = colNameTemp.substring(0, colNameTemp.length() - 2);
                }
                
                if (colNameTemp.endsWith("_F") == true)
                {
                    type = DataType.Float;
                    colName = colNameTemp.substring(0, colNameTemp.length() - 2);
                }

                if (colNameTemp.endsWith("_I") == true)
                {
                    type = DataType.Int;
                    colName = colNameTemp.substring(0, colNameTemp.length() - 2);
                }

                if (colNameTemp.endsWith("_L") == true)
                {
                    type = DataType.Long;
                    colName = colNameTemp.substring(0, colNameTemp.length() - 2);
                }
                
                table.column_append(colName, type);
                colType[colIndex++] = type;
            }
            
            TraceTable_Huge traceTable = new TraceTable_Huge(traceTablePath, "Trace", table, 8);
            
            line = br.readLine();
            int numRead = 0;
            
            while (line != null)
            {
                ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
                // Each CSV line adds one row, and its tokens are stored as strings by column
                // position.
                int row = table.row_increment();
                
                for (int n = 0; n < tokens.size(); n++)
                {
                    String s = tokens.get(n);
                    
                    // Null and empty tokens are both stored as "-9999".
                    if (s == null)
                    {
                        table.putString(row, n, "-9999");
                        continue;
                    }
                    
                    if (s.isEmpty() == false)
                    {
                        table.putString(row, n, s);
                    }
                    else
                    {
                        table.putString(row, n, "-9999");
                    }
                }
                
                line = br.readLine();
                
                // Rows are flushed to the huge table once 1000 have built up, and the memory table
                // is then cleared for reuse.
                if (table.row_count() >= 1000)
                {
                    traceTable.appendTable(table);
                    table.row_clear(false);
                }
                
                numRead++;
                
                if (numRead % 10000 == 0)
                {
                    messageServer.setMessage_Level1("Trace count: " + Integer.toString(numRead));
                }
            }
            
            // Writes the leftover rows. Example: 2500 data rows go out as 1000, 1000 and then 500
            // here.
            if (table.row_count() >= 1)
            {
                traceTable.appendTable(table);
                table.row_clear(false);
            }
            
            // Appending has to be finished before the wrapper is refreshed and the reload message
            // is broadcast.
            traceTable.finishedAppending(null);
            br.close();
            
            project.traceTableWrapper_Refresh();
            Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
            
            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }



}
