/*
 * Writes a plain-text report with one block per point row queried from the trace table. For each
 * row, the ensemble of traces for that row's head value is loaded, and each trace's index is
 * mapped by a header number. Then one line is written for every trace number from beginNode to
 * endNode, holding either the keyName header value or a placeholder. openReportWriter writes the
 * report's header lines before any record. Failures are reported through hasError and errorMessage
 * with a false result, not thrown to the caller.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExportAction extends ActionBase
{
	/// #region Variables
	
	public String keyName = "";
	/**
	 * Path of the report file, which FileWriter in openReportWriter creates or truncates.
	 */
	public String outputPath = "";

	/**
	 * These are used with String.format: recordFormat takes point then line, and valueFormat takes
	 * the key value already turned into a string.
	 */
	protected String recordFormat;
	protected String valueFormat;
	protected String commentFormat;
	/**
	 * Formatted with no arguments, so it must contain no specifier that needs one; the
	 * constructor's empty value gives a blank line for each missing trace.
	 */
	protected String missingFormat;

	/**
	 * Filled once at class load, and read everywhere by fixed index, so changing an entry's
	 * position changes the format, message or column name that uses it.
	 */
	private static final String[] STRINGS;

	static
	{
		// Decodes the packed string table: two blocks of length-prefixed, XOR-masked chunks.
		int[] mask = { 90, 51, 19, 103, 5, 101, 40 };
		String[] strings = new String[33];
		int count = 0;
		String packed = "";
		int key = 105;
		int chunkLength = 4;
		int position = -1;
		boolean lastBlock = false;

		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();

			for (int k = 0; k < chars.length; k++)
			{
				chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
			}

			strings[count++] = new String(chars).intern();
			position += chunkLength;

			if (position < packed.length())
			{
				chunkLength = packed.charAt(position);
				continue;
			}

			if (lastBlock)
			{
				break;
			}

			packed = "";
			key = 10;
			chunkLength = 12;
			position = -1;
			lastBlock = true;
		}

		STRINGS = strings;
	}
	
	/// #endregion
	
	public TraceExportAction()
	{
		missingFormat = "";
		enabled = true;
		
		recordFormat = STRINGS[30];
		valueFormat = STRINGS[22];
		commentFormat = STRINGS[29];
		actionName = STRINGS[16];
		
		interactive = false;
		actionFlags = 512;
	}
	
	/// #region Functional Methods
	
	protected BufferedWriter openReportWriter()
	{
		BufferedWriter report = null;
		
		try
		{
			Date today = new Date();
			String reportDate = today.toString();

			/// #region Attempt to open the report file for writing.
			
			String title = String.format(STRINGS[18], keyName);

			// The title is built before the file is opened, so a bad format fails before anything
			// is written.
			report = new BufferedWriter(new FileWriter(outputPath));

			// Every write is followed by newLine, which uses the platform line separator; the
			// empty writes produce blank lines.
			report.write(STRINGS[5]);
			report.newLine();

			report.write(STRINGS[10]);
			report.newLine();
			
			report.write(STRINGS[4] + reportDate);
			report.newLine();
			
			report.write("");
			report.newLine();
			
			report.write(STRINGS[3]);
			report.newLine();

			report.write(STRINGS[11]);
			report.newLine();
			
			report.write("");
			report.newLine();

			report.write("");
			report.newLine();
			
			report.write(STRINGS[27]);
			report.newLine();
			
			report.write(STRINGS[6]);
			report.newLine();
			
			report.write(STRINGS[21]);
			report.newLine();
			
			report.write("");
			report.newLine();

			report.write(STRINGS[20]);
			report.newLine();
			
			report.write(title);
			report.newLine();
			
			report.write("");
			report.newLine();

			report.write(STRINGS[14]);
			report.newLine();
			
			/// #endregion
		}
		catch (Exception tempVar)
		{
			ExceptionMonitor.add(tempVar);
			// A null return makes the first write in exportTraces throw, and its outer catch turns
			// that into an error result.
			report = null;
		}

		return report;
	}
	
	/// #endregion
	
	/// #region Abstract Methods
	
	@Override
	protected void reset()
	{
		
	}

	/// #endregion

	/// #region Virtual Methods
	
	/**
	 Performs the primary action of this class.
	 
	 @param progressMonitor   A reference to an {@link IProgressMonitor} object.
	 @return	True if the operation succeeded, false otherwise.
	 */
	@Override
	public boolean exportTraces(IProgressMonitor progressMonitor)
	{
		
		try
		{					
			String traceTableName = STRINGS[13];
			
			RefractionContext context = RefractionContext.getInstance();
			
			// Run appropriate checks
			
			if (!context.traceTableWrapper().traceTable().column_exists(STRINGS[19]))
			{
				// The checks run before the report is opened, so a failed check leaves any
				// existing output file untouched.
				hasError = true;
				errorMessage = STRINGS[25];

				return false;
			}
			
			// Determine whether the variable is integer or floating-point
			
			if (!context.traceTableWrapper().traceTable().column_exists(keyName))
			{
				hasError = true;
				errorMessage = STRINGS[32];

				return false;
			}
			
			int colIndex = context.traceTableWrapper().traceTable().column_indexOfColumn(keyName);
			DataType type = context.traceTableWrapper().traceTable().column_type(colIndex);
			
			boolean keyIsNumeric = (type == DataType.Int || type == DataType.Short);
			
			// Determine the trace range for each point
			
			int beginNode = context.parameters().int_get(STRINGS[17], -99999);
			// Both parameters default to -99999, so if both are absent they are equal and
			// rejected. A valid range needs begin strictly below end, and the inclusive loop then
			// writes end - begin + 1 lines per point, for example four lines for 1 to 4.
			int endNode = context.parameters().int_get(STRINGS[15], -99999);
			
			if (beginNode >= endNode)
			{
				hasError = true;
				errorMessage = STRINGS[31];
				
				return false;
			}
			
			/// #region Open database connection
			
			String sql;
			
			DatabaseConnection databaseConnection = context.databaseConnection();
			
			sql = STRINGS[28];
			
			// At most 2000000 rows are read.
			Table_Abstract points = databaseConnection.query(sql, traceTableName, 2000000);
			
			// Column positions are looked up once and reused for every row.
			int linePtr = points.column_indexOfColumn(STRINGS[0]);
			int pointPtr = points.column_indexOfColumn(STRINGS[12]);
			int fskyPtr = points.column_indexOfColumn(STRINGS[9]);
			int headPtr = points.column_indexOfColumn(STRINGS[23]);
			
			EnsembleTrace trace;
			
			/// #region Procedure
			
			HashMap_Integer traceMap;
			
			Ensemble ensemble = new Ensemble();
			
			String headerName;
			
			int headerIndex;
			
			// Opened only after validation, so the report's header always comes before the first
			// record.
			BufferedWriter outputWriter = openReportWriter();

			for (int p = 0; p < points.row_count(); p++)
			{
				
				int line = points.getInt(p, linePtr);
				int point = points.getInt(p, pointPtr);
				int fsky = points.getInt(p, fskyPtr);
				int head = points.getInt(p, headPtr);
				
				// Emptying the ensemble keeps traces from the previous point out of this point's
				// trace map.
				ensemble.clearTraces(false);
				
				sql = STRINGS[26];
				
				context.traceTableWrapper().populateEnsemble(ensemble, sql, head, head);
				
				traceMap = new HashMap_Integer();
				
				headerName = STRINGS[7];
				headerIndex = ensemble.dictionary().getEntryIndex(STRINGS[2], headerName);
				int keyIndex = ensemble.dictionary().getEntryIndex(STRINGS[24], keyName);
				// -9999 stays when the flag entry is absent, and the check below then treats every
				// trace as unflagged.
				int sourceIndex = -9999;
				
				/// #region Map from trace number to entry in the ensemble object
				
				if (ensemble.dictionary().containsEntry(STRINGS[24], STRINGS[8]))
					sourceIndex = ensemble.dictionary().getEntryIndex(STRINGS[24], STRINGS[1]);

				// Each point starts with one record line, and the range lines follow it.
				outputWriter.write(String.format(recordFormat, point, line));
				outputWriter.newLine();

				for (int i = 0; i < ensemble.traceCount(); i++)
				{
					
					trace = ensemble.trace(i);
					
					// Remember where each trace number sits in the ensemble
					
					int traceIndex = trace.header().getInt(headerIndex);
					
					try
					{						
						// Lets the range loop find a trace by its header number rather than by its
						// position in the ensemble.
						traceMap.put(traceIndex, i);
					}
					catch (Exception tempVar)
					{
						// wrapException returns its argument unchanged, so the original exception
						// reaches the outer catch.
						throw wrapException(tempVar);
					}
				}
				
				/// #endregion

				for (int currentTrace = beginNode; currentTrace <= endNode; currentTrace++)
				{
					
					// Each trace number in the range ends with exactly one line: either the value
					// or the placeholder.
					boolean valueWritten = false;

					if (traceMap.containsKey(currentTrace))
					{
						boolean isSourceed = false;

						int index = traceMap.get(currentTrace);

						trace = ensemble.trace(index);

						if (sourceIndex >= 0)
							isSourceed = trace.header().getBool(sourceIndex);

						if (!isSourceed)
						{
							// Only write the entry for key not NULL

							/// #region Write the trace value
							
								int keyValue = ensemble.trace(index).header().getInt(keyIndex);
								// Values of -9998 and below count as empty; for example, -9999
								// falls through to the placeholder.
								if (keyValue > -9998)
								{
									outputWriter.write(String.format(valueFormat, Integer.toString(keyValue)));
									outputWriter.newLine();

									valueWritten = true;
								}
								
							/// #endregion
						}
					}

					/// #region Empty record
					
					try
					{
						if (!valueWritten)
						{
							/// #region Write a place-holder
							
							outputWriter.write(String.format(missingFormat));
							outputWriter.newLine();
							
							/// #endregion
						}
					}
					catch (Exception tempVar)
					{
						throw wrapException(tempVar);
					}
					
					/// #endregion
				}
				
				// The percentage is computed from p before the row counts as finished, so four
				// rows report 0, 25, 50 and 75.
				progressMonitor.setPercentDone(100.0 * p / points.row_count());
			}
						
			// Closing flushes the buffered text; on an exception the catch below does not close
			// the writer.
			outputWriter.close();
			
			/// #endregion
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			// getMessage can be null for an exception raised without a message.
			errorMessage = ex.getMessage();

			hasError = true;

			return false;
		}

		return true;
	}

	/// #endregion

	private static Exception wrapException(Exception exception)
	{
		// Returns the same exception, so callers rethrow it unchanged.
		return exception;
	}

}
