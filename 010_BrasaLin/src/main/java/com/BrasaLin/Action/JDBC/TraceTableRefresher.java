package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;

import java.util.ArrayList;

public class TraceTableRefresher
extends ActionBase
{
    private static int guardState[];
    
    private static final String[] stringTable;
    
    static
    {
        TraceTableRefresher.setGuardState(new int[2]);
        stringTable = TraceTableRefresher.decodeStrings();
    }

    
    // ------------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------------
    
    public TraceTableRefresher()
    {
        int[] guard = TraceTableRefresher.getGuardState();
        
        this.enabled = true;
        this.title = TraceTableRefresher.stringTable[6];
        this.interactive = false;
        this.flags = 512;
        
        if ( guard == null )
        {
            int seconds = RefractionModel.getCounter();
            seconds++;
            RefractionModel.setCounter(seconds);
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
    // Base class method implementations
    // ------------------------------------------------------------------------------------------
    
    @Override
    public boolean execute(IProgressMonitor progressView)
    {
        int[] guard = TraceTableRefresher.getGuardState();
        try
        {
            String columnSpecification = SegyImportAction.string_get(TraceTableRefresher.stringTable[7], "");
            ArrayList<String> tokens = Tools_Strings.tokenizer_improved(columnSpecification, '=');
            if ( tokens.size()<2 ) return false;
            
            String columnName = Tools_Strings.removeSpace( tokens.get(0) );
            
            System.out.println(TraceTableRefresher.stringTable[10] + columnName);
            
            RefractionModel model = RefractionModel.getInstance();
            ITraceTable traceTable = model.getDataset().traceTable();
            if ( traceTable.column_exists(columnName)==false )
            {
                String message = TraceTableRefresher.stringTable[3] + columnName;
                System.out.println(message);
                return false;
            }
            
            progressView.setMessage_Level1(TraceTableRefresher.stringTable[8]);
            
            Table_Abstract memTable = new Table_Memory();
            memTable.setName(TraceTableRefresher.stringTable[1]);
            
            long row = 0;
            int blockSize = 5000;
            
            String query = TraceTableRefresher.stringTable[9] + columnSpecification;
            String sqlTableName = TraceTableRefresher.stringTable[5] + columnName + TraceTableRefresher.stringTable[4];
            
            while(row<traceTable.rowCount())
            {
                try {
                    boolean isCancelled = this.cancelled;
                    if ( guard == null )
                        return isCancelled;
                    if ( isCancelled )
                        return true;
                } catch(Exception ex2) {
                    throw ex2;
                }
                
                double percentDone = 100.0 * row / traceTable.rowCount();
                progressView.setPercentDone(percentDone);
                
                memTable.row_clear(false);
                
                traceTable.populateTable(memTable, row, blockSize);
                
                JdbcSession session = JdbcSupport.createDefault(true, TraceTableRefresher.stringTable[2]);
                session.createTable(memTable);
                session.insertRows(memTable, 0);
                session.execute(query);
                Table_Abstract resultTable = session.query(TraceTableRefresher.stringTable[0], sqlTableName, blockSize+1000);
                
                int tt_col = traceTable.column_indexOfColumn(columnName);
                DataType dataType = traceTable.column_type(tt_col);
                
                int qry_col = resultTable.column_indexOfColumn(columnName);
                int qry_rowCount = resultTable.row_count();
                
                for(int q=0; q<qry_rowCount; q++)
                {
                    try {
                        if ( dataType == DataType.Float )
                        {
                            float value = resultTable.getFloat(q, qry_col);
                            traceTable.putFloat(row+q, tt_col, value);
                            continue;
                        }
                    } catch(Exception ex2) {
                        throw ex2;
                    }
                    
                    int value = resultTable.getInt(q, qry_col);
                    traceTable.putInt(row+q, tt_col, value);
                }
                
                session.dropTable(TraceTableRefresher.stringTable[0]);
                
                session.close();
                session = null;
                
                System.gc();
                System.gc();
                System.gc();
                
                row += blockSize;
                
                if ( guard == null ) return true;
            }
            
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
    // Static accessing methods
    // ------------------------------------------------------------------------------------------
    
    public static void setGuardState(int guardState[]) {
        TraceTableRefresher.guardState = guardState;
    }
    
    public static int[] getGuardState() {
        return TraceTableRefresher.guardState;
    }
    
    // Decodes the obfuscated string table
    private static String[] decodeStrings()
    {
        String[] strings = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 59;
        boolean secondPart = false;
        while ( true )
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for(int index=0; index<chars.length; index++)
            {
                int salt;
                switch ( index % 7 )
                {
                    case 0:
                        salt = 43;
                        break;
                    case 1:
                        salt = 77;
                        break;
                    case 2:
                        salt = 59;
                        break;
                    case 3:
                        salt = 48;
                        break;
                    case 4:
                        salt = 18;
                        break;
                    case 5:
                        salt = 87;
                        break;
                    default:
                        salt = 74;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ salt));
            }
            strings[count++] = new String(chars).intern();
            
            if ( (position += chunkLength) < encodedLength )
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            
            if ( secondPart )
            {
                return strings;
            }
            
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0011';
            position = -1;
            key = 71;
            secondPart = true;
        }
    }

}
