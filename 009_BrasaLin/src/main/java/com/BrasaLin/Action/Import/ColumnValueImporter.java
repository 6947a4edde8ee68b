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
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class ColumnValueImporter extends ActionBase
{
	public String columnName;
	public String fileName;
	public double offset;

	// Working fields.
	protected Ensemble ensemble;
	protected int shotEntryIndex;
	protected int traceEntryIndex;
	protected Table_Abstract shotTable;
	protected int lineColumn;
	protected int channelColumn;
	protected int ensembleColumn;
	protected ITraceTable traceTable;
	protected int appendedColumn;

	//--------------------------------------------------------------------------------
	public ColumnValueImporter()
	{
		columnName = strings[3];
		fileName = "";
		offset = 0.0;
		pickX = true;
		rawTraces = strings[5];
		pickEnabled = false;
		sectionEndField = 512;
	}

	//--------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	protected void loadEnsemble(int channelIndex, int lineIndex) throws Exception
	{
		try
		{
			ensemble = null;
			RefractionProject project = RefractionProject.getInstance();
			for(int i = 0; i < shotTable.row_count(); i++)
			{
				int line = shotTable.getInt(i, lineColumn);
				int channel = shotTable.getInt(i, channelColumn);
				if (line == lineIndex && channel == channelIndex)
				{
					int ensembleNumber = shotTable.getInt(i, ensembleColumn);
					ensemble = new Ensemble();
					project.ensemble_Shot(ensemble, ensembleNumber, false);
					EnsembleHeaderDictionary dictionary = ensemble.dictionary();
					shotEntryIndex = dictionary.getEntryIndex(strings[10], strings[8]);
					traceEntryIndex = ensemble.dictionary().getEntryIndex(strings[4], strings[6]);
					return;
				}
			}
		}
		catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	//--------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	protected void putTraceValue(int channel, float value) throws Exception
	{
		try
		{
			if (ensemble == null) return;
			value += (float) offset;
			for(int i = 0; i < ensemble.traceCount(); i++)
			{
				int shotChannel = ensemble.trace(i).header().getInt(shotEntryIndex);
				if (shotChannel == channel)
				{
					long pos = ensemble.trace(i).header().getInt(traceEntryIndex);
					traceTable.putFloat(pos, appendedColumn, value);
					return;
				}
			}
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	//--------------------------------------------------------------------------------
	@Override protected void reset() {
	}

	//--------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	@Override public boolean execute(IProgressMonitor progressMonitor)
	{
		try
		{
			if (!Tools_FileSystem.exists_file(fileName)) return false;
			RefractionProject project = RefractionProject.getInstance();
			shotTable = project.shotTable();
			lineColumn = shotTable.column_indexOfColumn(strings[1]);
			channelColumn = shotTable.column_indexOfColumn(strings[0]);
			ensembleColumn = shotTable.column_indexOfColumn(strings[9]);
			traceTable = project.traceData().traceTable();
			appendedColumn = traceTable.column_append(columnName, DataType.Float);
			progressMonitor.setMessage_Level1(strings[2]);

			// Initialize trace table data with -9999.0.
			for(long pos = 0; pos < traceTable.rowCount(); pos++)
			{
				traceTable.putFloat(pos, appendedColumn, -9999.0f);
				if (pos % 10000 == 0) progressMonitor.setPercentDone(100.0*pos/traceTable.rowCount());
			}

			progressMonitor.setPercentDone(0.0);
			progressMonitor.setMessage_Level1(strings[7]);
			BufferedReader stream = new BufferedReader(new FileReader(fileName));
			String line = stream.readLine();
			int channel = 1;
			int line_number = -9999;
			int channels = -9999;

			while (line != null && ! stopRequested)
			{
				if (! line.startsWith(""))
				{
					ArrayList<String> t = Tools_Strings.tokenizer(line);
					if (t.size() >= 1 && t.get(0).equalsIgnoreCase(""))
					{
						if (t.size() == 2)
						{
							float value = Float.parseFloat(t.get(1));
							putTraceValue(channel, value);

						}
						channel++;
					}
					if (t.size() == 3 && t.get(0).equalsIgnoreCase(""))
					{
						channel = 1;
						int shotIndex = Integer.parseInt(t.get(1));
						line_number = Integer.parseInt(t.get(2));
						loadEnsemble(shotIndex, line_number);
					}
				}
				line = stream.readLine();
			}
			stream.close();
			traceTable.saveCurrentSection();
			return true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); errorMessage = e.getMessage(); hasError = true; }
		return false;
	}

	private static final String[] strings;
	static {
		// Decode the string table.
		final String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\n';
		int pos = -1;
		int key = 101;
		boolean secondPart = false;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 108; break;
					case 1: mask = 16; break;
					case 2: mask = 65; break;
					case 3: mask = 61; break;
					case 4: mask = 50; break;
					case 5: mask = 35; break;
					default: mask = 66; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < length)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) break;
			secondPart = true;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0006';
			pos = -1;
			key = 10;
		}
		strings = decoded;
	}

}
