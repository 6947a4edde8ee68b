/*
 * Imports one float per trace from a text file into a new Float column of the session's trace
 * table, shifting each value by a fixed offset. execute first resolves the shot table columns,
 * appends the value column and fills every row with -9999. It then reads the file line by line:
 * header lines of three tokens call loadEnsemble to pick an ensemble, and value lines call
 * setTraceValue with a running trace number. The shot and trace tables, their column indices, the
 * current ensemble and its header indices are fields set in execute and loadEnsemble before
 * setTraceValue reads them.
 */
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
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class FloatTraceImport extends ActionBase
{

	/**
	 * Name of the column appended to the trace table on each run; it defaults to an entry of the
	 * text table.
	 */
	public String columnName = strings[1];
	/**
	 * When no file exists at this path, execute returns false without touching any table and
	 * without setting failed or errorMessage.
	 */
	public String filePath = "";
	/**
	 * Added to every imported value before it is stored: 1.5 with an offset of 0.25 stores 1.75.
	 * The -9999 fill is not shifted.
	 */
	public double offset = 0.0;

	public FloatTraceImport()
	{
		this.enabled = true;
		this.title = strings[0];
		this.interactive = false;
		this.flags = 512;
	}

	/**
	 * Scans the shot table for the first row whose two key columns match the arguments, loads that
	 * row's ensemble through the session, and caches the header indices that setTraceValue uses.
	 */
	protected void loadEnsemble(int shot_no, int trace_no) throws Exception
	{
		try
		{
			// Cleared first so that a failed lookup leaves no ensemble from the previous header,
			// and later values are then dropped.
			this.ensemble = null;
			RefractionSession session = RefractionSession.getInstance();
			int size = this.shotTable.row_count();
			for (int i = 0; i < size; i++)
			{
				int currShotNo = this.shotTable.getInt(i, this.shotColumn);
				int currTraceNo = this.shotTable.getInt(i, this.traceColumn);
				if (currShotNo == trace_no && currTraceNo == shot_no)
				{
					int ensemble_no = this.shotTable.getInt(i, this.ensembleColumn);
					this.ensemble = new Ensemble();
					session.ensemble_Shot(this.ensemble, ensemble_no, false);

					EnsembleHeaderDictionary dictionary = this.ensemble.dictionary();
					// shotIndex selects the header field compared with the trace number in
					// setTraceValue; traceIndex selects the field holding the trace table row.
					this.shotIndex = dictionary.getEntryIndex(strings[2],
							strings[4]);
					this.traceIndex = this.ensemble.dictionary().getEntryIndex(
							strings[6],
							strings[9]);
					// Only the first matching row is used; later duplicates are ignored.
					return;
				}
			}
		}
		catch (Exception ex)
		{
			// Logged and rethrown so that execute's handler marks the whole import as failed.
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Finds the first trace in the current ensemble whose header field at shotIndex equals
	 * offset_no, and writes the shifted value into valueColumn at the row stored in that trace's
	 * traceIndex field. With no ensemble or no match, the value is dropped silently.
	 */
	protected void setTraceValue(int offset_no, float value) throws Exception
	{
		try
		{
			if (ensemble == null) return;

			// The double offset is cast to float before adding, so the sum has float precision.
			value += (float) this.offset;

			int size = this.ensemble.traceCount();
			for (int j = 0; j < size; j++)
			{
				int offset_fromEnsemble = this.ensemble.trace(j).header().getInt(this.shotIndex);
				if (offset_fromEnsemble == offset_no)
				{
					// exists!
					long k = this.ensemble.trace(j).header().getInt(this.traceIndex);
					this.traceTable.putFloat(k, this.valueColumn, value);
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

	/**
	 * Ensemble chosen by the latest header line; while it is null, values are discarded.
	 */
	protected Ensemble ensemble;
	protected int shotIndex;
	protected int traceIndex;
	/**
	 * The shot table and its column indices are resolved in execute before any file line is read.
	 */
	protected Table_Abstract shotTable;
	protected int shotColumn;
	protected int traceColumn;
	protected int ensembleColumn;
	protected ITraceTable traceTable;

	@Override
	protected void resetState()
	{
	}
	/**
	 * Index returned by column_append in execute; every putFloat writes to this column.
	 */
	protected int valueColumn;

	@Override
	public boolean execute(IProgressMonitor progressMonitor)
	{
		try
		{
			if (!Tools_FileSystem.exists_file(this.filePath))
			{
				return false;
			}

			RefractionSession session = RefractionSession.getInstance();
			this.shotTable = session.shotTable();
			this.shotColumn = this.shotTable.column_indexOfColumn(strings[8]);
			this.traceColumn = this.shotTable.column_indexOfColumn(strings[10]);
			this.ensembleColumn = this.shotTable.column_indexOfColumn(strings[7]);

			this.traceTable = session.traceData().traceTable();
			this.valueColumn = this.traceTable.column_append(this.columnName, DataType.Float);

			progressMonitor.setMessage_Level1(strings[5]);

			long rowCount = this.traceTable.rowCount();

			// -9999 marks traces without an imported value
			for (long i = 0; i < rowCount; i++)
			{
				this.traceTable.putFloat(i, this.valueColumn, -9999);

				// Progress is reported only every 10000 rows; row 50000 of 200000 reports 25%.
				if ((i % 10000) == 0)
				{
					progressMonitor.setPercentDone((100.0 * i) / this.traceTable.rowCount());
				}
			}

			// Progress is reset to zero for the file-reading phase.
			progressMonitor.setPercentDone(0);
			progressMonitor.setMessage_Level1(strings[3]);

			BufferedReader fs = new BufferedReader(new FileReader(this.filePath));

			String line = fs.readLine();
			// Numbers the value lines inside the current ensemble from 1. It is reset on each
			// three-token header, so the first value after a header goes to trace number 1.
			int autoIncrementTraceNumber = 1;
			int lastShotNo = -9999;
			int lastTraceNo = -9999;
			while (line != null)
			{
				// Cancelling stops reading but still closes the file, saves the section and
				// returns true.
				if (this.cancelRequested) break;

				int offset_no;
				int shot_no;
				double value;
				if (line.startsWith(""))
				{
					line = fs.readLine();
					continue;
				}

				ArrayList<String> row = Tools_Strings.tokenizer(line);
				if (row.size() < 1)
				{
					line = fs.readLine();
					continue;
				}

				if (row.get(0).equalsIgnoreCase(""))
				{
					if (row.size() == 2)
					{
						value = Float.parseFloat(row.get(1));
						setTraceValue(
								autoIncrementTraceNumber, (float) value);
					}
					// The counter advances for every line whose first token matches, even a line
					// without a second token, so such a line leaves a gap in the numbering.
					autoIncrementTraceNumber++;
				}

				// A three-token header carries a shot number and then a trace number for
				// loadEnsemble. A token that fails to parse throws and fails the whole import.
				if (row.size() == 3)
				{
					if (row.get(0).equalsIgnoreCase(""))
					{
						autoIncrementTraceNumber = 1;
						shot_no = Integer.parseInt(row.get(1));
						offset_no = Integer.parseInt(row.get(2));

						loadEnsemble(shot_no, offset_no);
					}
				}

				line = fs.readLine();
			}

			fs.close();
			// Persists the floats written into the current section of the trace table.
			this.traceTable.saveCurrentSection();

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			return false;
		}
	}

	/**
	 * Text table indexed by position for the title, column names and progress messages, filled
	 * once by the static initializer below.
	 */
	private static final String[] strings;
	// Decodes the obfuscated string table
	static
	{
		String[] decoded = new String[11];
		int stringsIndex = 0;
		String decode = "";
		int stackSize = decode.length();
		char i = '\u0019';
		int j = -1;
		outer:
		while (true)
		{
			int n = 37;
			String encodedString = decode.substring(++j, j + i);
			int magik = -1;
			while (true)
			{
				char[] decodeCharArray = encodedString.toCharArray();
				for (int xorConstantIndex = 0; xorConstantIndex < decodeCharArray.length; xorConstantIndex++)
				{
					int xorConstant;
					switch (xorConstantIndex % 7)
					{
					case 0:
						xorConstant = 77;
						break;
					case 1:
						xorConstant = 12;
						break;
					case 2:
						xorConstant = 25;
						break;
					case 3:
						xorConstant = 27;
						break;
					case 4:
						xorConstant = 61;
						break;
					case 5:
						xorConstant = 46;
						break;
					default:
						xorConstant = 85;
						break;
					}

					decodeCharArray[xorConstantIndex] = (char) (decodeCharArray[xorConstantIndex] ^ (n ^ xorConstant));
				}

				String deobfuscated = new String(decodeCharArray).intern();

				switch (magik)
				{
				case 0:
					decoded[stringsIndex++] = deobfuscated;
					j += i;
					if (j < stackSize)
					{
						i = decode.charAt(j);
						break;
					}
					break outer;
				default:
					decoded[stringsIndex++] = deobfuscated;
					j += i;
					if (j < stackSize)
					{
						i = decode.charAt(j);
						continue outer;
					}

					decode = "";
					stackSize = decode.length();
					i = '\n';
					j = -1;
					break;
				}

				n = 117;
				encodedString = decode.substring(++j, j + i);
				magik = 0;
			}
		}
		strings = decoded;
	}
}
