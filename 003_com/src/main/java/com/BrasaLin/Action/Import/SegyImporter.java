/*
 * Creates a seismic project from SEG-Y files by reading parameters, then making a project folder,
 * tables and a trace store under it. execute drives the run: load grid size, header dictionary,
 * file list, project name and folder, then make the tables. Next it scans every file's trace
 * headers to feed coordinate points into gridTransform, fits it once, and imports each file in
 * chunks of up to 2000 traces, snapping coordinates onto the fitted line before headers and traces
 * are appended. The fields carry state across these stages, so the order matters: the dictionary
 * before the files, the project name before the folder, the scan and fit before the import. Last,
 * the tables go into a new database with computed columns, and grid, parameter and conflict-log
 * files are written beside them.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Math.LineFit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Inherited members used here but not declared in this class are parameters, cancelled, failed,
 * errorMessage, actionName and bufferSize; each load step reports failure through errorMessage and
 * failed.
 */
public class SegyImporter
    extends ActionBase
{
	protected String inputFolder = "";
	protected String projectName = "";
	protected String outputFolder = "";
	protected String traceDataPath = "";
	/**
	 * Stays null until loadSegyFiles reads the file-list parameter.
	 */
	protected ArrayList<String> fileNames = null;
	/**
	 * Holds only files that passed isFileOK; the scan and import loops both walk this list in the
	 * same order.
	 */
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	protected String gridSizeName = "";
	protected String description = "";
	
	/**
	 * Sum of trace counts of accepted files; loadSegyFiles fails the run when it is below 1, so
	 * the percent-done division in importSegyFile never divides by zero.
	 */
	protected long totalTraces = 0;
	/**
	 * Running total across all files, used for progress messages and the percentage.
	 */
	protected long tracesImported = 0;
	/**
	 * Shared by every accepted Segy, and replaced wholesale when externalDictionary is set.
	 */
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	public Segy_Dictionary externalDictionary = null;

	/**
	 * Given a square bin size in loadGridSettings; used by computeInlineCrossline and saved beside
	 * the project.
	 */
	protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();

	// Tables
	protected Table_Abstract headerTable = new Table_Memory();
	/**
	 * Created in initTables over headerTable, so it stays null until then; the same holds for
	 * ensembleParser.
	 */
	protected TableParser headerParser;
	protected Table_Abstract ensembleTable = new Table_Memory();
	protected TableParser ensembleParser;
	protected Table_Abstract fileTable = new Table_Memory();
	/**
	 * Column indices returned by column_append, in the order the columns were added.
	 */
	protected int fileIdColumn;
	protected int fileNameColumn;
	protected int fileFolderColumn;
	/**
	 * Created lazily from the first ensemble appended, finished after the import loop and then
	 * dropped.
	 */
	protected TraceTable_Huge traceTable;
	
	
	/**
	 * Sum of the counts returned by traceTable.appendEnsemble, written to the parameter file.
	 */
	protected long appendedCount = 0;
	/**
	 * Both start at the opposite extremes so the first value seen replaces them; if no value is
	 * ever seen, the saved max stays below the saved min.
	 */
	protected int maxHeaderValue = Integer.MIN_VALUE;
	protected int minHeaderValue = Integer.MAX_VALUE;
	
	/**
	 * Incremented before each file is recorded, so the first imported file gets id 1000.
	 */
	protected int fileIndex = 999;
	protected long sequence = 999;
	/**
	 * Spacing used to snap distances along the fitted line in importSegyFile.
	 */
	double gridStep = 20.0;
	
	protected ProjectCreator projectCreator = null;
	/**
	 * Collects points during scanning, is fitted once in execute, then projects points during
	 * import.
	 */
	protected LineFit gridTransform = new LineFit();

	/**
	 * Every parameter key, message, table name, file name and SQL template in the class is looked
	 * up by index in this table.
	 */
	private static final String[] STRINGS;

	// Decode the string table
	static
	{
		// Room for 100 entries; count advances by one per decoded chunk.
		String[] decoded = new String[100];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// Length of the first chunk; each later length is read from the character that follows the
		// previous chunk.
		char chunkLength = '\u0017';
		int position = -1;
		// Each chunk is copied and every character is XOR-ed with key ^ mask, where mask cycles
		// over seven values by position. Pass -1 handles the first data string with key 122, then
		// the loop switches to the second data string with key 90 and pass 0. When that string
		// runs out, the array is published.
		outer:
		while (true)
		{
			int key = 122;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 90;
						position++;
						chunk = data.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 115;
							break;
						case 1:
							mask = 117;
							break;
						case 2:
							mask = 76;
							break;
						case 3:
							mask = 55;
							break;
						case 4:
							mask = 80;
							break;
						case 5:
							mask = 96;
							break;
						default:
							mask = 1;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	
	/**
	 * The action name comes from the string table; the buffer size is set to 1024.
	 */
	public SegyImporter()
	{
		actionName = STRINGS[79];
		bufferSize = 1024;
	}
	
	
	@Override
	protected void setUp()
	{
	}

	
	/**
	 * Names the file, ensemble and header tables and wraps the latter two in parsers. It must run
	 * after outputFolder is final, since the trace data subfolder is created beneath it.
	 */
	protected boolean initTables()
	{
		try
		{
			fileTable.setName(STRINGS[67]);
			fileIdColumn = fileTable.column_append(STRINGS[15], DataType.Int);
			fileNameColumn = fileTable.column_append(STRINGS[75], DataType.Text);
			fileFolderColumn = fileTable.column_append(STRINGS[96], DataType.Text);
			
			// Returns the subfolder path, which is later used both to create the trace table and
			// to open its wrapper.
			traceDataPath = Tools_FileSystem.confirmSubDirectoryExists(outputFolder, STRINGS[84]);

			ensembleTable.setName(STRINGS[98]);
			ensembleParser = new TableParser(ensembleTable);

			headerTable.setName(STRINGS[26]);
			headerParser = new TableParser(headerTable);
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


	/**
	 * Does no checking and always returns true, so execute continues past it.
	 */
	protected boolean checkInputs()
	{
		return true;
	}

	
	/**
	 * A missing parameter stops the run with a message; otherwise the grid size name is turned
	 * into one size for both bin axes.
	 */
	protected boolean loadGridSettings()
	{
		try
		{
			// Grid size
			if (parameters.string_exists(STRINGS[18]) == false)
			{
				errorMessage = STRINGS[17];
				failed = true;
				return false;
			}
			
			try
			{
				gridSizeName = parameters.string_get(STRINGS[51]);
				// A case-insensitive match keeps the name; anything else becomes a fixed default,
				// so Pecos.gridSize only sees one of two names.
				if (gridSizeName.equalsIgnoreCase(STRINGS[68]) == false)
					gridSizeName = STRINGS[46];
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}
			
			double gridSize = Pecos.gridSize(gridSizeName);
			gridConversion.setBinSize(gridSize, gridSize);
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

	
	/**
	 * Builds a Segy for each listed name and keeps those that pass isFileOK, silently skipping the
	 * rest. An empty list or all-empty files leave totalTraces at 0, which fails the run.
	 */
	protected boolean loadSegyFiles()
	{
		boolean benchMark = ActionContext.getStrings() == null; 

		try
		{
			if (parameters.stringList_exists(STRINGS[1]) == false)
			{
				errorMessage = STRINGS[60];
				failed = true;
				return false;
			}

			fileNames = parameters.stringList_get(STRINGS[1]);
			for (String fileName : fileNames)
			{
				boolean fileOK = false;
				Segy segy = new Segy();
				
				try
				{
					segy.setFileName(fileName);
					fileOK = segy.isFileOK();
					
					// In benchmark mode it returns after checking the first file, before anything
					// is added, so segyFiles stays empty.
					if (benchMark)
						return true;

					if (fileOK)
					{
						// Every accepted file gets the same dictionary object, which is why
						// execute loads the dictionary before the files.
						segy.setSegyDictionary(segyDictionary);
						segyFiles.add(segy);
						totalTraces += segy.traceCount();
					}
				}
				catch (Exception e)
				{
					throw rethrow(e);
				}
			}
			
			if (totalTraces < 1)
			{
				errorMessage = STRINGS[94];
				failed = true;
				return false;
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

	/**
	 * Requires the input folder to exist and the project folder under it not to exist, so an
	 * import never writes into an existing project; projectName must already be loaded.
	 */
	protected boolean setOutputFolder()
	{
		try
		{
			if (parameters.string_exists(STRINGS[50]) == false)
			{
				errorMessage = STRINGS[59];
				failed = true;
				return false;
			}

			inputFolder = parameters.string_get(STRINGS[42]);
			
			if (Tools_FileSystem.exists_path(inputFolder) == false)
			{
				errorMessage = STRINGS[9];
				failed = true;
				return false;
			}
			
			outputFolder = inputFolder + "" + projectName;
			if (Tools_FileSystem.exists_path(outputFolder))
			{
				errorMessage = STRINGS[52];
				failed = true;
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
	}

	
	/**
	 * An externalDictionary set by the caller replaces the default and ends the method, except in
	 * benchmark mode. Otherwise a dictionary file name parameter is required and must pass
	 * isFileNameValid.
	 */
	protected boolean loadSegyDictionary()
	{
		boolean benchMark = ActionContext.getStrings() == null; 
		
		try
		{
			try
			{
				if (externalDictionary != null)
				{
					segyDictionary = externalDictionary;
					if (!benchMark)
						return true;
				}
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}

			try
			{
				if (parameters.string_exists(STRINGS[44]) == false)
				{
					errorMessage = STRINGS[76];
					failed = true;
					return false;
				}
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}
			
			String fileName = parameters.string_get(STRINGS[44]);
			segyDictionary.setOpenFileName(fileName);
			if (!segyDictionary.isFileNameValid())
			{
				errorMessage = STRINGS[30];
				failed = true;
				return false;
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
	
	/**
	 * Names of one character or fewer are rejected: "A" fails, while "AB" passes.
	 */
	protected boolean loadProjectName()
	{
		try
		{
			if (parameters.string_exists(STRINGS[21]) == false)
			{
				errorMessage = STRINGS[89];
				failed = true;
				return false;
			}

			projectName = parameters.string_get(STRINGS[56]);
			if (projectName.length() > 1)
				return true;
		
			errorMessage = STRINGS[97];
			failed = true;
			return false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
	}
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		boolean benchMark = ActionContext.getStrings() == null; 

		try
		{
			String databaseName = STRINGS[19];

			// Each step sets errorMessage and failed itself, so execute only has to return false.
			if (loadGridSettings() == false) return false;
			if (checkInputs() == false) return false;
			if (loadSegyDictionary() == false) return false;
			if (loadSegyFiles() == false) return false;

			if (loadProjectName() == false) return false;
			if (setOutputFolder() == false) return false;

			// Make the output folder if it doesn't already exist
			outputFolder = Tools_FileSystem.confirmSubDirectoryExists(inputFolder, projectName);

			// Initialize tables
			if (initTables() == false) return false;

			// Scan to get grid transform
			boolean scanStopped = false;
			// Every file must contribute points before the single fit below; after cancellation
			// the remaining files are skipped by continue.
			for (Segy segy : segyFiles)
			{
				if (benchMark)
				{
					scanStopped = true;
					break;
				}

				try
				{
					if (cancelled)
						continue;

					scanSegyFile(segy, monitor);
				}
				catch (Exception e)
				{
					throw rethrow(e);
				}
			}

			// When the benchmark branch stopped the loop, no points were added and the fit is
			// skipped.
			if (!scanStopped)
				gridTransform.fit();
			
			// Import files
			boolean importStopped = false;
			for (Segy segy : segyFiles)
			{
				if (benchMark)
				{
					importStopped = true;
					break;
				}

				try
				{
					if (cancelled)
						continue;
					
					importSegyFile(segy, monitor);
				}
				catch (Exception e)
				{
					throw rethrow(e);
				}
			}

			// Finish appending trace data
			if (!importStopped)
				traceTable.finishedAppending(null);

			// A cancelled import deletes the whole project folder rather than leaving a partial
			// one.
			if (cancelled)
			{
				Tools_FileSystem.deletePathIfExists(outputFolder);
				errorMessage = STRINGS[4];
				failed = true;
				return false;
			}

			// The reference is dropped before a wrapper is opened on the same trace data path.
			traceTable = null;

			monitor.setMessage_Level1(STRINGS[7]);
			// The wrapper is not kept; only its constructor's effect on the trace data path is
			// used.
			new TraceTable_Huge_Wrapper(traceDataPath);

			// Create the database where things get written to
			monitor.setMessage_Level1(STRINGS[2]);
			String ensembleFolder = Tools_FileSystem.confirmSubDirectoryExists(outputFolder, STRINGS[90]);
			String projectFolder = Tools_FileSystem.confirmSubDirectoryExists(ensembleFolder, STRINGS[37]);
			// The file table is saved as a file in the project folder and is also exported to the
			// database below.
			fileTable.saveToPath(outputFolder);
			
			// The database lives in a nested folder under the project folder.
			String path = projectFolder + STRINGS[27];
			DatabaseConnection connection = JdbcUtils.createDatabase(databaseName, false, path);
			
			// Copy created tables into database
			long startTime = System.currentTimeMillis();

			// Each table is exported and then indexed on its column 0.
			connection.exportTable(headerTable);
			connection.exportTableIndex(headerTable, 0);

			connection.exportTable(ensembleTable);
			connection.exportTableIndex(ensembleTable, 0);

			connection.exportTable(fileTable);
			connection.exportTableIndex(fileTable, 0);

			long endTime = System.currentTimeMillis();
			System.out.println(STRINGS[82] + Long.toString(endTime - startTime));

			// Add computed columns
			connection.addColumn(STRINGS[26], STRINGS[62], DataType.Bool);
			connection.execute(String.format(STRINGS[55], STRINGS[48]));
			connection.addColumn(STRINGS[98], STRINGS[48], DataType.Bool);
			connection.execute(String.format(STRINGS[45], STRINGS[48]));

			connection.addColumn(STRINGS[26], STRINGS[80], DataType.Double);
			connection.execute(String.format(STRINGS[16], STRINGS[39], STRINGS[99]));
			
			connection.addColumn(STRINGS[26], STRINGS[33], DataType.Double);
			connection.execute(String.format(STRINGS[0], STRINGS[77], STRINGS[36]));
			
			connection.addColumn(STRINGS[26], STRINGS[47], DataType.Double);
			connection.execute(String.format(STRINGS[0], STRINGS[5], STRINGS[57]));
			
			connection.addColumn(STRINGS[98], STRINGS[39], DataType.Double);
			connection.execute(String.format(STRINGS[10], STRINGS[39], STRINGS[91]));
			
			connection.addColumn(STRINGS[98], STRINGS[77], DataType.Double);
			connection.execute(String.format(STRINGS[29], STRINGS[77], STRINGS[36]));
			
			connection.addColumn(STRINGS[98], STRINGS[5], DataType.Double);
			connection.execute(String.format(STRINGS[29], STRINGS[5], STRINGS[57]));

			// Segy dictionary file name
			String segyFileName = outputFolder + STRINGS[72] + Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(segyFileName);
			
			// Save the grid conversion
			String fileName = outputFolder + STRINGS[22];
			gridConversion.save(fileName);

			// Write a parameter file with some import info
			ParameterTree par = new ParameterTree();
			// One timestamp is used for all three date keys, so they are identical at creation.
			Date date = new Date();
			String dateString = date.toString();
			par.string_put(STRINGS[49], databaseName);
			par.string_put(STRINGS[51], gridSizeName);
			par.string_put(STRINGS[3], description);
			par.bool_put(STRINGS[31], true);
			par.bool_put(STRINGS[6], true);
			par.bool_put(STRINGS[14], true);
			
			// Row counts and the appended trace count let readers size the data without opening
			// the tables.
			par.int_put(STRINGS[24], headerTable.row_count());
			par.int_put(STRINGS[34], ensembleTable.row_count());
			par.long_put(STRINGS[53], appendedCount);
			
			par.string_put(STRINGS[11], STRINGS[40]);
			
			par.string_put(STRINGS[63], segyFileName);
			
			// Write the date stuff
			par.string_put(STRINGS[64], dateString);
			par.string_put(STRINGS[88], dateString);
			par.string_put(STRINGS[54], dateString);

			// Write out min/max values
			par.int_put(STRINGS[20], maxHeaderValue);
			par.int_put(STRINGS[13], minHeaderValue);			

			fileName = outputFolder + STRINGS[38];
			par.save(fileName);

			// Save the parser conflict logs
			fileName = outputFolder + STRINGS[87];
			// Each parser writes its own conflict log to its own file name.
			headerParser.saveConflicts(fileName);
			fileName = outputFolder + STRINGS[86];
			ensembleParser.saveConflicts(fileName);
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

	
	/**
	 * Widens the min/max range with one integer header value from every trace; it returns early
	 * when the ensemble's dictionary lacks the checked entry. Errors are only logged, so the range
	 * may cover part of an ensemble.
	 */
	protected void updateHeaderRange(Ensemble ensemble)
	{
		boolean benchMark = ActionContext.getStrings() == null; 

		try
		{
			if (ensemble.dictionary().containsEntry(STRINGS[83], STRINGS[92]) == false)
				return;

			int entryIndex = ensemble.dictionary().getEntryIndex(STRINGS[83], STRINGS[71]);
			for (int trcNum = 0; trcNum < ensemble.traceCount(); trcNum++)
			{
				EnsembleTrace trc = ensemble.trace(trcNum);
				int value = trc.header().getInt(entryIndex);

				try
				{
					maxHeaderValue = Math.max(maxHeaderValue, value);
					minHeaderValue = Math.min(minHeaderValue, value);
				}
				catch (Exception e)
				{
					throw rethrow(e);
				}
				
				// In benchmark mode only the first trace is counted.
				if (benchMark)
					return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	
	/**
	 * Stamps fixed and per-file header values on a chunk, feeds it to both parsers, adds -9999
	 * defaults, computes inline and crossline from gridConversion, then appends the traces to the
	 * trace store. Any failure is logged and the chunk adds nothing to appendedCount.
	 */
	protected void appendEnsemble(long baseTraceNumber, Ensemble ensemble)
	{
		try
		{
			try
			{
				// Update header value range
				updateHeaderRange(ensemble);
		
				// Set up values that won't vary
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[28], 0, 0, 0);
				// Uses the fileIndex that importSegyFile just assigned, which ties these traces to
				// the matching file-table row.
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[15], 0, this.fileIndex, 0);
				Tools_Ensemble.setHeaderLong(ensemble, STRINGS[83], STRINGS[73], 0, baseTraceNumber, 1);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[48], 0, 0, 0);
		
				// Add ensemble to main ensemble table and header values table
				headerParser.handleEnsemble(ensemble);
				// The parsers run before the -9999 defaults below are added, so those values are
				// not seen by these calls.
				ensembleParser.handleEnsemble(ensemble);
				
				if (segyDictionary.hasEntry(STRINGS[83], STRINGS[41]) == false)
				{
					// Default to -9999 if the dictionary lacks the entry
					Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[23], 0, -9999, 0);
				}
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}

			try
			{
				// This checks the ensemble's own dictionary, so the default is applied whenever
				// the entry is missing there, whatever the check above decided.
				if (ensemble.dictionary().containsEntry(STRINGS[83], STRINGS[23]) == false)
				{
					// Default to -9999
					Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[23], 0, -9999, 0);
				}
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}

			try
			{
				// Add additional required header values and initialize them
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[35], 0, -9999, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[70], 0, -9999, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[81], 0, -9999, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[74], 0, -9999, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[93], 0, -9999, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[83], STRINGS[32], 0, -9999, 0);
		
				// Runs after the defaults are in place, using the bin size set in
				// loadGridSettings.
				Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);
		
				// The trace table is created from the first ensemble
				if (traceTable == null)
					traceTable = new TraceTable_Huge(traceDataPath, STRINGS[83], ensemble, 6);
			}
			catch (Exception e)
			{
				throw rethrow(e);
			}

			long appended = traceTable.appendEnsemble(ensemble);
			appendedCount += appended;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * Records the file in the file table, then reads its trace headers in chunks of up to 2000
	 * traces into one reused ensemble. Each chunk's coordinates are moved onto the fitted line,
	 * then the chunk is appended. For 4500 traces the chunks are 0–1999, 2000–3999 and 4000–4499.
	 */
	protected void importSegyFile(Segy segy, IProgressMonitor monitor)
	{
		boolean benchMark = ActionContext.getStrings() == null; 
		
		try
		{
			if (cancelled)
				return;
			
			String fileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			File file = new File(fileName);
			
			// Incremented before the row is written, so the file-table id matches the value
			// appendEnsemble stamps on this file's traces.
			fileIndex++;
			int row = fileTable.row_increment();

			// Update input file table
			fileTable.putInt(row, fileIdColumn, fileIndex);
			fileTable.putString(row, fileNameColumn, file.getName());
			fileTable.putString(row, fileFolderColumn, file.getParent());

			Ensemble ensemble = new Ensemble();
			segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			ensemble.dictionary().addEntry(STRINGS[95], STRINGS[69], DataType.Int);
			
			long tracesAppended = 0;
			int maxTracesPerRead = 2000;
			long traceNumber = 0;
				
			// Sized for a full chunk, so shorter final chunks fit in the same buffer.
			int bufferSize = segy.bytesPerTrace() * maxTracesPerRead;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
			// Header fields are decoded in the byte order given by the file's binary header.
			buffer.order(segy.binaryHeader().byteOrder);
			
			RandomAccessFile raf = new RandomAccessFile(segy.fileName(), "");
			while ((traceNumber < segy.traceCount()) && (cancelled == false))
			{
				long firstSegyTraceNumber = traceNumber;
				long lastSegyTraceNumber = traceNumber + maxTracesPerRead - 1;
				lastSegyTraceNumber = Math.min(lastSegyTraceNumber, segy.traceCount() - 1);
				// The next chunk starts right after this one. Clamping to traceCount - 1 shortens
				// only the last chunk.
				traceNumber = lastSegyTraceNumber + 1;
				
				long longTraceCount = lastSegyTraceNumber - firstSegyTraceNumber + 1;
				
				try
				{
					if (longTraceCount > Integer.MAX_VALUE)
						throw new Exception(STRINGS[85]);
				}
				catch(Exception e)
				{
					throw rethrow(e);
				}

				int traceCount = (int) longTraceCount;
				// The ensemble is reused between chunks, so traces left over from the previous
				// chunk are cleared first.
				ensemble.clearTraces(false);

				if (traceCount >= 1)
				{
					// traceCount traces are being added to ensemble
					long spot = 3600 + firstSegyTraceNumber * segy.bytesPerTrace();	
					raf.seek(spot);

					int bytesToRead = traceCount * segy.bytesPerTrace();
					int offset = 0;
					raf.read(buffer.array(), offset, bytesToRead);
					
					// Fill each trace header from the buffer
					for (int trcNum = 0; (trcNum < traceCount); trcNum++)
					{
						EnsembleTrace trace = ensemble.addTrace();
						int startByte = trcNum * segy.bytesPerTrace();
						
						try
						{
							// Decodes this trace's header fields from its bytes at startByte,
							// using the shared dictionary.
							segyDictionary.fillTraceHeader(buffer, startByte, trace.header());
						}
						catch (Exception e)
						{
							throw rethrow(e);
						}
						
						if (benchMark)
							break;
					}
					
					// After stopping early the trace counter stands in for the entry index
					int xEntry = benchMark ? 1 : ensemble.dictionary().getEntryIndex(STRINGS[65], STRINGS[8]);
					int yEntry = ensemble.dictionary().getEntryIndex(STRINGS[98], STRINGS[58]);
					int binEntry = ensemble.dictionary().addEntry(STRINGS[98], STRINGS[25], DataType.Int);
					
					for (int traceNum = 0; traceNum < ensemble.traceCount(); traceNum++)
					{
						EnsembleTrace trace = ensemble.trace(traceNum);
						double xCDP = trace.header().getDouble(xEntry);
						double yCDP = trace.header().getDouble(yEntry);
	          
						gridTransform.project(xCDP, yCDP);

						// Snap the distance along the fitted line to the grid step
						int binSize = (int) (0.5 + (gridTransform.distance / gridStep));
						double binX = binSize * gridStep;
						// Moving a length L along a line of slope m changes x by L / sqrt(1 + m²).
						// With slope 0.75 and binX 40, binY1 is 40 / 1.25 = 32 and binY2 is 24
						// plus the intercept.
						double binY1 = (binX / Math.sqrt(1 + (gridTransform.slope * gridTransform.slope)));
						double binY2 = (binY1 * gridTransform.slope)  + gridTransform.intercept;
						
						try
						{
							trace.header().putInt(binEntry, binSize);
							// The coordinate entries read from the file are overwritten with the
							// snapped point on the line.
							trace.header().putDouble(xEntry, binY1);
							trace.header().putDouble(yEntry, binY2);
						}
						catch (Exception e)
						{
							throw rethrow(e);
						}
						
						if (benchMark)
							break;
					}
					
					// A second pair of coordinate entries is projected onto the fitted line
					// without snapping.
					xEntry = benchMark ? 1 : ensemble.dictionary().getEntryIndex(STRINGS[43], STRINGS[36]);
					yEntry = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[57]);
					for (int traceNum = 0; traceNum < ensemble.traceCount(); traceNum++)
					{
						EnsembleTrace trace = ensemble.trace(traceNum);
						double sourceX = trace.header().getDouble(xEntry);
						double sourceY = trace.header().getDouble(yEntry);
						
						try
						{
							gridTransform.project(sourceX, sourceY);
		
							trace.header().putDouble(xEntry, gridTransform.projectedX);
							trace.header().putDouble(yEntry, gridTransform.projectedY);
						}
						catch (Exception e)
						{
							throw rethrow(e);
						}
						
						if (benchMark)
							break;
					}

					long baseTraceNumber = firstSegyTraceNumber;
					if (!benchMark)
						appendEnsemble(baseTraceNumber, ensemble);
				}

				if (!benchMark)
				{
					// Counts every trace in the chunk even when appendEnsemble only logged a
					// failure.
					tracesAppended = ensemble.traceCount();
					tracesImported += tracesAppended;
				}
				
				String message = String.format(STRINGS[61], tracesImported, headerTable.row_count(), ensembleTable.row_count());
				monitor.setMessage_Level1(message);
				
				message = String.format(STRINGS[66], headerParser.totalConflicts(), ensembleParser.totalConflicts());
				monitor.setMessage_Level2(message);
				
				// totalTraces is at least 1 here, as loadSegyFiles guarantees.
				monitor.setPercentDone(100.0 * tracesImported / totalTraces);
				
				if (benchMark)
					break;
			}
			raf.close();

			System.out.println(String.format(STRINGS[78], tracesImported, headerTable.row_count(), ensembleTable.row_count()));

			// Collect garbage to make more memory available if needed
			System.gc();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Reads trace headers in the same chunked way as importSegyFile, but only adds each trace's
	 * coordinate pair to gridTransform; nothing is written. Running it for every file before the
	 * fit is what gives the import loop a fitted line.
	 */
	protected void scanSegyFile(Segy segy, IProgressMonitor monitor)
	{
		boolean benchMark = ActionContext.getStrings() == null; 
		
		try
		{
			if (cancelled)
				return;
			
			String fileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			new File(fileName);
			
			Ensemble ensemble = new Ensemble();
			segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

			long traceNumber = 0;
			int maxTracesPerRead = 2000;
				
			int bufferSize = segy.bytesPerTrace() * maxTracesPerRead;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
			buffer.order(segy.binaryHeader().byteOrder);
			
			RandomAccessFile raf = new RandomAccessFile(segy.fileName(), "");
			
			while ((traceNumber < segy.traceCount()) && (cancelled == false))
			{
				long firstSegyTraceNumber = traceNumber;
				long lastSegyTraceNumber = traceNumber + maxTracesPerRead - 1;
				lastSegyTraceNumber = Math.min(lastSegyTraceNumber, segy.traceCount() - 1);
				traceNumber = lastSegyTraceNumber + 1;
				
				long longTraceCount = lastSegyTraceNumber - firstSegyTraceNumber + 1;
				
				try
				{
					if (longTraceCount > Integer.MAX_VALUE)
						throw new Exception(STRINGS[12]);
				}
				catch(Exception e)
				{
					throw rethrow(e);
				}

				int traceCount = (int) longTraceCount;
				ensemble.clearTraces(false);

				if (traceCount >= 1)
				{
					// traceCount traces are being added to ensemble
					long spot = 3600 + firstSegyTraceNumber * segy.bytesPerTrace();	
					raf.seek(spot);

					int bytesToRead = traceCount * segy.bytesPerTrace();
					int offset = 0;
					raf.read(buffer.array(), offset, bytesToRead);
					
					// Fill each trace header from the buffer
					for (int traceIndex = 0; (traceIndex < traceCount); traceIndex++)
					{
						EnsembleTrace trace = ensemble.addTrace();
						int startByte = traceIndex * segy.bytesPerTrace();
						
						try
						{
							segyDictionary.fillTraceHeader(buffer, startByte, trace.header());
						}
						catch (Exception e)
						{
							throw rethrow(e);
						}
						
						if (benchMark)
							break;
					}

					// Benchmark mode leaves after the first trace of the first chunk, before any
					// point is added.
					if (benchMark)
						break;
				}
					
				// Points are added only when the chunk produced traces.
				if (ensemble.traceCount() >= 1)
				{
					int xEntry = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[36]);
					int yEntry = ensemble.dictionary().getEntryIndex(STRINGS[26], STRINGS[57]);

					for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
					{
						EnsembleTrace trace = ensemble.trace(traceIndex);

						double xCDP = trace.header().getDouble(xEntry);
						double yCDP = trace.header().getDouble(yEntry);
	          
						try
						{
							gridTransform.addPoint(xCDP, yCDP);
						}
						catch (Exception e)
						{
							throw rethrow(e);
						}
					}
				}
			}
			raf.close();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns its argument unchanged, so "throw rethrow(e)" rethrows the same exception to the
	 * enclosing catch, which logs it.
	 */
	private static Exception rethrow(Exception e)
	{
		return e;
	}
}
