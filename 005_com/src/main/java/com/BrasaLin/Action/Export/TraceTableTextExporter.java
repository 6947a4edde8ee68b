package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableTextExporter extends BaseAction
{
	private static final String[] strings;

	static
	{
		String[] decoded = new String[10];
		int count = decodeSegment("", '\u000f', 41, decoded, 0);
		decodeSegment("", '\u0004', 50, decoded, count);
		strings = decoded;
	}

	public TraceTableTextExporter()
	{
		this.requiresProject = true;
		this.description = TraceTableTextExporter.strings[5];
		this.showsDialog = false;
		this.category = 512;
	}

	@Override
	protected void initialize()
	{
		
	}

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
    	RefractionProject[] shots = ShotFileExport.getShots();
    	try
    	{
    		String fileName = this.actionParameters.string_get(TraceTableTextExporter.strings[8], TraceTableTextExporter.strings[7]);
    		
    		
    		RefractionProject refractionItem = RefractionProject.current();
    		ITraceTable traceTable = refractionItem.dataSet().traceTable();
    		
    		String outputPath = Tools_FileSystem.confirmSubDirectoryExists(refractionItem.projectPath(), TraceTableTextExporter.strings[6]);
    		
    		String filePath = (outputPath + "" + fileName + TraceTableTextExporter.strings[2]);
    		
    		monitor.setMessage_Level1(TraceTableTextExporter.strings[0]);
    		
    		BufferedWriter csvWriter = new BufferedWriter(new FileWriter(filePath));
    		
    		boolean headerComplete = true;
    		for (int colIndex = 0; colIndex < traceTable.column_count(); ++colIndex)
	        {
	        	try
            	{
    				// Without shots the header stops here and gets no line break
    				if (shots == null)
    				{
    					headerComplete = false;
    					break;
    				}
    				if (colIndex >= 1)
    				{
    					csvWriter.write("");
    				}
            	}
            	catch (Exception localException1)
            	{
            		throw sameException(localException1);
            	}
	            String data = "";
	            String disp = traceTable.column_name(colIndex);
	            if (traceTable.column_type(colIndex) == DataType.Int) {
	              disp = disp + TraceTableTextExporter.strings[1];
	            }
	            if (traceTable.column_type(colIndex) == DataType.Float) {
	              disp = disp + TraceTableTextExporter.strings[4];
	            }
	            if (traceTable.column_type(colIndex) == DataType.Double) {
	              disp = disp + TraceTableTextExporter.strings[3];
	            }
	            if (traceTable.column_type(colIndex) == DataType.Long) {
	              disp = disp + TraceTableTextExporter.strings[9];
	            }
                data = disp;
	            csvWriter.write(data);
	        }
    		if (headerComplete)
    		{
    			csvWriter.newLine();
    		}
        	
        	long row = 0;
        	while (row < traceTable.rowCount())
            {
              if (shots == null)
              {
            	  return false;
              }
              for (int colIndex = 0;  colIndex < traceTable.column_count(); ++colIndex)
              {
            	  try
            	  {
            		  if (colIndex >= 1)
            		  {
            			  csvWriter.write("");
            		  }
            	  }
            	  catch (Exception localException3)
            	  {
            		  throw sameException(localException3);
            	  }
            	  String data = "";
            	  String disp = traceTable.getString(row, colIndex);
            	  data = disp;
            	  csvWriter.write(data);
            	}
            	csvWriter.newLine();	
            	if (row % 1000L == 0L)
            	{
            		double percentageDone = 100.0D * row / (traceTable.rowCount() + 1L);
            		monitor.setPercentDone(percentageDone);
            	}
            	row++;
            }
    		csvWriter.close();
    		return true;
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		this.errorMessage = ex.getMessage();
    		this.hasError = true;
    		return false; 
    	}
    }
    	
    private static Exception sameException(Exception e)
    {
    	return e;
    }

    // Splits a packed segment into length-prefixed parts and decodes each one
    private static int decodeSegment(String packed, char firstLength, int key, String[] out, int count)
    {
    	int length = packed.length();
    	int partLength = firstLength;
    	int pos = 0;
    	while (true)
    	{
    		out[count++] = decodePart(packed.substring(pos, pos + partLength), key);
    		pos += partLength;
    		if (pos >= length)
    		{
    			return count;
    		}
    		partLength = packed.charAt(pos);
    		pos++;
    	}
    }

    private static String decodePart(String part, int key)
    {
    	char[] chars = part.toCharArray();
    	for (int index = 0; index < chars.length; index++)
    	{
    		int mask;
    		switch (index % 7)
    		{
    			case 0:
    				mask = 114;
    				break;
    			case 1:
    				mask = 3;
    				break;
    			case 2:
    				mask = 46;
    				break;
    			case 3:
    				mask = 84;
    				break;
    			case 4:
    				mask = 23;
    				break;
    			case 5:
    				mask = 2;
    				break;
    			default:
    				mask = 126;
    				break;
    		}
    		chars[index] = (char) (chars[index] ^ (key ^ mask));
    	}
    	return new String(chars).intern();
    }

}
