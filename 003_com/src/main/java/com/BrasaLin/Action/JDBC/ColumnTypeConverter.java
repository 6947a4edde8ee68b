package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

public class ColumnTypeConverter extends ActionBase
{
	private static RefractionContext[] actionContext;
    private static final String[] STRINGS;

    static
    {
        setActionContext((RefractionContext[]) null);
        String[] strings = new String[12];
        int count = decode(strings, 0, "", '\u0005', 90);
        decode(strings, count, "", '\u001d', 17);
        STRINGS = strings;
    }
	
    public ColumnTypeConverter()
    {
        RefractionContext[] context = getActionContext();
        enabled = true;
        name = STRINGS[4];
        visible = false;
        bufferSize = 512;
        
        // propagate the shared context marker
        if(context != null)
        {
        	RefractionContext.setCurrent(new RefractionContext[5]);
        }
    }
    
    @Override
    protected void onReset()
    {
        
    }
    
    @Override
    public boolean execute(IProgressMonitor progress)
    {
        RefractionContext[] actionContext = getActionContext();
        try
        {
        	String oldSettings = settings.string_get(STRINGS[5], "");
        	ArrayList<String> tokenized = Tools_Strings.tokenizer_improved(oldSettings, '=');
        	
        	if(tokenized.size() < 2)
        	{
        		return false;
        	}
        	
        	String minor = Tools_Strings.removeSpace(tokenized.get(0));
        	
        	System.out.println(STRINGS[9] + minor);
        	RefractionContext context = RefractionContext.current();
        	ITraceTable traceTable = context.dataStore().traceTable();
        	
        	if (!traceTable.column_exists(minor))
        	{
        		System.out.println(STRINGS[10] + minor);
        		return false;
        	}
        	else
        	{
        		progress.setMessage_Level1(STRINGS[11]);
        		
        		Table_Abstract table = new Table_Memory();
            	table.setName(STRINGS[0]);	
        		long row = 0;
        		int n = 5000;
        		oldSettings = STRINGS[7] + oldSettings;
        		String query = STRINGS[6] + minor + STRINGS[3];
        		
        		while(row < traceTable.rowCount())
        		{
        			// a set context marker ends the conversion with the cancel state
        			if (actionContext != null)
        			{
        				return cancelled;
        			}
        			if(cancelled)
        			{
        				return true;
        			}
        			
        			progress.setPercentDone((100.00 * row) / traceTable.rowCount());
        						
        			table.row_clear(false);
        			traceTable.populateTable(table, row, n);
        			DatabaseConnection db = JdbcUtils.createDatabase(STRINGS[8], true, STRINGS[2]);
        			db.addTable(table);	
        			db.insertTable(table, 0);
        			db.open(oldSettings);
        			
        			Table_Abstract temp = db.query(STRINGS[1], query, n+1000);
        			
        			int column = traceTable.column_indexOfColumn(minor);
        			DataType type = traceTable.column_type(column);
        			int column2 = temp.column_indexOfColumn(minor);
        			int rowCount = temp.row_count();
        			
        			for(int j = 0;j < rowCount;j++)
        			{
        				if(type == DataType.Float || type == DataType.Float)
        				{
        					float value = temp.getFloat(j, column2);
        					traceTable.putFloat(row+j, column, value);
        				}
        				else
        				{
        					int value = temp.getInt(j, column2);
        					traceTable.putInt(row+j, column, value);
        				}		
        			}
        			
        			db.execute(STRINGS[1]);
        			db.close();
        			db = null;	
        			
        			System.gc(); 
        			System.gc();
        			System.gc();
        			
        			row += n;
        		}
        	}

        } 
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
        
        return true;
    }

	public static void setActionContext(RefractionContext[] actionContext) {
		ColumnTypeConverter.actionContext = actionContext;
	}

	public static RefractionContext[] getActionContext() {
		return actionContext;
	}

    // Unpacks length-prefixed, XOR-masked strings from the packed text into target, starting at offset.
    private static int decode(String[] target, int offset, String packed, char firstLength, int key)
    {
        int length = firstLength;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
            }
            target[offset++] = new String(chars).intern();
            position += length;
            if (position >= packed.length())
            {
                return offset;
            }
            length = packed.charAt(position);
        }
    }

    private static int mask(int index)
    {
        switch (index % 7)
        {
            case 0:
                return 104;
            case 1:
                return 4;
            case 2:
                return 21;
            case 3:
                return 86;
            case 4:
                return 59;
            case 5:
                return 119;
            default:
                return 74;
        }
    }
}
