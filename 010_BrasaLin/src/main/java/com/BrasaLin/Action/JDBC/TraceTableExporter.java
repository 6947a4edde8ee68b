/*
 * Writes the dataset's trace table as a delimited text file under the project path, one header
 * line of column names followed by one line per row. execute deletes one file and prepares an
 * export subdirectory, then hands off to writeCsv, which builds its own directory and file path
 * and streams every cell through a BufferedWriter. Both methods read the guard array shared
 * through TraceTableRefresher's static accessors; that class sets it to a non-null array when it
 * initializes. A null guard cuts the export short. Failures go to ExceptionMonitor and set
 * errorMessage and errorOccurred before returning false.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExporter
extends ActionBase
{
    
    /**
     * Built once when the class loads, so the constructor and both methods can index it directly;
     * decodeStrings fills exactly nine slots, indexes 0 to 8.
     */
    private static final String[] stringTable = TraceTableExporter.decodeStrings();
    
    
    // ------------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------------
    
    public TraceTableExporter()
    {
        int[] guard = TraceTableRefresher.getGuardState();
        this.enabled = true;
        this.title = TraceTableExporter.stringTable[8];
        this.interactive = false;
        this.flags = 512;
        // When RefractionModel reports status 0, the shared guard is replaced with a fresh
        // three-element array. This also affects TraceTableRefresher and any later export, because
        // both classes read the same static field.
        if ( RefractionModel.getStatus() == 0 ) {
            TraceTableRefresher.setGuardState(new int[3]);
        }
    }
    
    
    // ------------------------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------------------------
    
    @Override
    protected void prepare()
    {
        
    }
    
    
    // ------------------------------------------------------------------------------------------
    // Table export
    // ------------------------------------------------------------------------------------------
    
    protected boolean writeCsv(IProgressMonitor progressView)
    {
        // Read once per call, so a change to the shared guard during the export has no effect
        // until the next call.
        int[] guard = TraceTableRefresher.getGuardState();
        try
        {
            progressView.setMessage_Level1(TraceTableExporter.stringTable[2]);
            
            RefractionModel model = RefractionModel.getInstance();
            ITraceTable traceTable = model.getDataset().traceTable();
            
            // The returned directory string is concatenated directly with the file name taken from
            // the table.
            String exportDir = Tools_FileSystem.confirmSubDirectoryExists(model.projectPath(),
                                                                          TraceTableExporter.stringTable[4]);
            String csvPath = exportDir + TraceTableExporter.stringTable[7];
            
            // FileWriter truncates any existing file at csvPath and writes in the platform default
            // charset.
            BufferedWriter writer = new BufferedWriter(new FileWriter(csvPath));
            
            // Without a guard state the header line is left unfinished
            boolean headerComplete = true;
            for(int i=0; i<traceTable.column_count(); i++)
            {
                if ( guard == null ) {
                    headerComplete = false;
                    break;
                }
                
                try {
                    if ( i>=1 ) {
                        // Writes the separator only before the second and later names, so three
                        // columns give name, separator, name, separator, name with no trailing
                        // separator.
                        writer.write(TraceTableExporter.stringTable[5]);
                    }
                }
                catch(Exception ex2)
                {
                    ExceptionMonitor.add(ex2);
                    this.errorMessage = ex2.getMessage();
                    this.errorOccurred = true;
                    return false;
                }
                
                writer.write(traceTable.column_name(i));
            }
            
            // A null guard breaks out before any name is written, so the file then gets no line
            // break before the row loop returns false.
            if ( headerComplete ) {
                writer.newLine();
            }
            
            for(long row=0; row<traceTable.rowCount(); row++)
            {
                if ( guard == null ) {
                    return false;
                }
                
                for(int col=0; col<traceTable.column_count(); col++)
                {
                    try  {
                        if ( col>=1 ) {
                            // Data cells use table entry 1 as their separator, while the header
                            // uses entry 5.
                            writer.write(TraceTableExporter.stringTable[1]);
                        }
                    }
                    catch(Exception ex2)
                    {
                        ExceptionMonitor.add(ex2);
                        this.errorMessage = ex2.getMessage();
                        this.errorOccurred = true;
                        return false;
                    }
                    
                    // Row indexes are long, so tables with more than Integer.MAX_VALUE rows can
                    // still be walked.
                    String value = traceTable.getString(row, col);
                    writer.write(value);
                }
                
                writer.newLine();
                
                // row/1000 is long division, so rint changes nothing and the test holds only on
                // multiples of 1000. For example, 3000 passes but 2500 gives 2000 and does not.
                if ( 1000*((long)Math.rint(row/1000)) == row )
                {
                    // Dividing by rowCount+1 keeps the value below 100. Row 1000 of 4000 reports
                    // 100*1000/4001, about 24.99.
                    double percentDone = 100.0 * row / (traceTable.rowCount()+1);
                    progressView.setPercentDone(percentDone);
                }
            }
            
            writer.close();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.errorOccurred = true;
            return false;
        }
        
        return true;
    }
    
    
    // ------------------------------------------------------------------------------------------
    // Base class methods
    // ------------------------------------------------------------------------------------------
    
    @Override
    public boolean execute(IProgressMonitor progressView)
    {
        try
        {
            RefractionModel model = RefractionModel.getInstance();
            ITraceTable traceTable = model.getDataset().traceTable();
            
            // Clears a file from a previous run that sits directly under the project path, before
            // the export subdirectory is ensured.
            String filePath = model.projectPath() + TraceTableExporter.stringTable[3];
            Tools_FileSystem.deletePathIfExists(filePath);
            
            String exportDir = Tools_FileSystem.confirmSubDirectoryExists(model.projectPath(),
                                                                          TraceTableExporter.stringTable[0]);
            String csvPath = exportDir + TraceTableExporter.stringTable[6];
            
            writeCsv(progressView);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.errorOccurred = true;
            return false;
        }
        
        return true;
    }
    
    // Decodes the obfuscated string table
    private static String[] decodeStrings()
    {
        // Sized for the nine entries produced by the two passes below.
        String[] strings = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The first chunk length comes from this char's code, 13. Each later chunk's length is
        // read from the char just before it in the encoded text.
        char chunkLength = '\r';
        // Starts at -1 because the loop increments position before reading, so after each length
        // char is read, the next chunk begins one past it.
        int position = -1;
        int key = 25;
        boolean secondPart = false;
        while ( true )
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for(int index=0; index<chars.length; index++)
            {
                int salt;
                // The salt repeats every seven chars within a chunk and restarts at 0 for each
                // chunk.
                switch ( index % 7 )
                {
                    case 0:
                        salt = 13;
                        break;
                    case 1:
                        salt = 31;
                        break;
                    case 2:
                        salt = 23;
                        break;
                    case 3:
                        salt = 109;
                        break;
                    case 4:
                        salt = 49;
                        break;
                    case 5:
                        salt = 124;
                        break;
                    default:
                        salt = 70;
                        break;
                }
                // Each char is XORed with key^salt. In the first pass, index 0 uses 25^13 = 20; in
                // the second pass, it uses 101^13 = 104.
                chars[index] = (char) (chars[index] ^ (key ^ salt));
            }
            // Entries are stored in decode order, which is what the fixed indexes used elsewhere
            // in the class rely on.
            strings[count++] = new String(chars).intern();
            
            // Moves past the chunk just read. If text remains, the char now at position gives the
            // next chunk's length.
            if ( (position += chunkLength) < encodedLength )
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            
            // The method returns only after the second pass ends, so both passes together must
            // fill the array.
            if ( secondPart )
            {
                return strings;
            }
            
            // Resets for the second pass with its own text, a first chunk length of 10 and a key
            // of 101.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\n';
            position = -1;
            key = 101;
            secondPart = true;
        }
    }
    
}
