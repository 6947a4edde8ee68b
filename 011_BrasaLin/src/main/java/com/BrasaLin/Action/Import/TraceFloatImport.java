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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class TraceFloatImport extends ActionBase
{
	////////////////////////////////////////////
	// configuration properties
	public String filePath = "";
	public String columnName = strings[8];
	public double offset = 0;

	protected Table_Abstract shotTable;
	protected int shotColumn;
	protected int rangeColumn;
	protected int ensembleColumn;
	protected Ensemble ensemble;
	protected ITraceTable traceTable;
	protected int valueColumn;

	protected int shotIndex;
	protected int channelIndex;

	public TraceFloatImport()
	{
		super();
		showProgress = true;
		actionName = strings[9];
		undoable = false;
		actionFlags = 512;
	}

	@Override
	protected void reset()
	{
	}

	// loads the ensemble of the matching shot table row
	protected void setTraceValue(int shotNumber, int rangeNumber) throws Exception
	{
		try
		{
			ensemble = null;
			RefractionContext context = RefractionContext.instance();

			for (int i = 0; i < shotTable.row_count(); i++)
			{
				int s = shotTable.getInt(i, shotColumn);
				int r = shotTable.getInt(i, rangeColumn);

				if (s == rangeNumber && r == shotNumber)
				{
					int ensembleIndex = shotTable.getInt(i, ensembleColumn);
					ensemble = new Ensemble();
					context.ensemble_Shot(ensemble, ensembleIndex, false);
					EnsembleHeaderDictionary d = ensemble.dictionary();
					shotIndex = d.getEntryIndex(strings[0], strings[5]);
					channelIndex = ensemble.dictionary().getEntryIndex(strings[6], strings[3]);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void setTraceValue(int shotNumber, float value) throws Exception
	{
		try
		{
			if (ensemble == null)
				return;

			value += (float)offset;

			for (int j = 0; j < ensemble.traceCount(); j++)
			{
				int s = ensemble.trace(j).header().getInt(shotIndex);
				if (s == shotNumber)
				{
					long channel = ensemble.trace(j).header().getInt(channelIndex);
					traceTable.putFloat(channel, valueColumn, value);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	public boolean doImport(IProgressMonitor monitor)
	{
		try
		{
			if (Tools_FileSystem.exists_file(filePath) == false)
				return false;

			RefractionContext context = RefractionContext.instance();

			////////////////////////////////////////////////////
			// get table and its columns
			shotTable = context.shotTable();
			shotColumn = shotTable.column_indexOfColumn(strings[7]);
			rangeColumn = shotTable.column_indexOfColumn(strings[10]);
			ensembleColumn = shotTable.column_indexOfColumn(strings[4]);

			////////////////////////////////////////////////
			// append a new float column to trace table
			traceTable = context.traceData().traceTable();
			valueColumn = traceTable.column_append(columnName, DataType.Float);

			////////////////////////////////////////////////////
			// reset table values
			monitor.setMessage_Level1(strings[1]);
			for (long i = 0; i < traceTable.rowCount(); i++)
			{
				traceTable.putFloat(i, valueColumn, -9999);
				if (i % 10000 == 0)
					monitor.setPercentDone(100.0 * i / traceTable.rowCount());
			}

			monitor.setPercentDone(0);
			monitor.setMessage_Level1(strings[2]);
	        BufferedReader br = new BufferedReader(new FileReader(filePath));
	        String line = br.readLine();
	        int trace = 1;

	        int shot = -9999;
	        int range = -9999;

	        while (line != null && cancelled == false)
	        {
        		if (line.startsWith("") == false)
        		{
            		ArrayList<String> tokens = Tools_Strings.tokenizer(line);
            		if (tokens.size() < 1)
            		{
            			line = br.readLine();
            			continue;
            		}

            		if (tokens.get(0).equalsIgnoreCase(""))
            		{
            			if (tokens.size() == 2)
            			{
                			float value = Float.parseFloat(tokens.get(1));
                			setTraceValue(trace, value);
            			}

            			trace++;
            		}

            		if (tokens.size() == 3)
            		{
            			if (tokens.get(0).equalsIgnoreCase(""))
            			{
                			trace = 1;
            				shot = Integer.parseInt(tokens.get(1));
            				range = Integer.parseInt(tokens.get(2));
            				setTraceValue(shot, range);
            			}
            		}
        		}

        		line = br.readLine();
	        }
			br.close();

			traceTable.saveCurrentSection();
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
	}

	// decoded string table
	private static final String[] strings;
	static {
		String[] decoded = new String[11];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		outer:
		while (true) {
			int mask = 32;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0019';
								pos = -1;
								break;
						}
						mask = 80;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 115;
							break;
						case 1:
							key = 123;
							break;
						case 2:
							key = 117;
							break;
						case 3:
							key = 92;
							break;
						case 4:
							key = 70;
							break;
						case 5:
							key = 6;
							break;
						default:
							key = 117;
							break;
					}
					chars[index] = (char) (chars[index] ^ (mask ^ key));
					index++;
				}
			}
		}
		strings = decoded;
	}
}
