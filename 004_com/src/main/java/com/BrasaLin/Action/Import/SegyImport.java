/*
 * Imports a set of SEG-Y files into a new project directory in two passes over each file's trace
 * headers. `runAction` first validates parameters in a fixed order: grid size, dictionary, file
 * list, subdirectory, then input path. It then creates the output directory and tables. The scan
 * pass feeds X/Y header values into `coordinateTransform`, whose fit is computed once before the
 * import pass. The import pass reads headers in 2000-trace batches, projects coordinates onto the
 * fitted line, assigns bin numbers, stamps header values and appends each batch to the shared
 * parsers and huge trace table. Finally the tables go into a JDBC database, and the grid, export
 * parameters and parser conflicts are saved beside them.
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
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Math.LineFit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport 
	extends AbstractAction
{

	protected String rootPath = "";
	protected String subDirectoryName = "";
	protected String outputDirectory = "";
	protected String traceTableDirectory = "";
	protected ArrayList<String> fileNames = null;
	/**
	 * Only files whose `isFileOK` check passed are kept here; both passes walk this list in the
	 * same order.
	 */
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	protected String gridSize = "";
	protected String label = "";
	/**
	 * Sum of `traceCount()` over the kept files; `loadFileList` fails when it is below 1, so the
	 * progress percentage never divides by zero.
	 */
	protected long totalTraceCount = 0L;

	/**
	 * Running total across every file of the import pass, so progress is reported for the whole
	 * job rather than per file.
	 */
	protected long processedTraceCount = 0L;

	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	/**
	 * When set before `runAction`, `loadDictionary` adopts this instance instead of reading a
	 * dictionary from the parameters.
	 */
	public Segy_Dictionary sharedSegyDictionary = null;

	protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();
	protected Table_Abstract traceTable = new Table_Memory();
	protected TableParser traceTableParser;
	protected Table_Abstract binTable = new Table_Memory();
	protected TableParser binTableParser;
	protected Table_Abstract fileTable = new Table_Memory();
	protected int fileIndexColumn;
	protected int fileNameColumn;
	protected int fileDirColumn;

	protected TraceTable_Huge hugeTraceTable;
	/**
	 * Sum of the counts returned by `hugeTraceTable.appendEnsemble`, saved into the export
	 * parameters.
	 */
	protected long appendedTraceCount = 0L;
	/**
	 * Start at the opposite extremes so the first value seen replaces both; if no value is ever
	 * seen they are saved unchanged.
	 */
	protected int maxHeaderValue = Integer.MIN_VALUE;
	protected int minHeaderValue = Integer.MAX_VALUE;

	/**
	 * Incremented before each imported file is recorded, so the first file gets 1000, the second
	 * 1001, and so on.
	 */
	protected int fileCounter = 999;

	protected long defaultLong = 999L;
	/**
	 * Width used for bin numbers along the fitted line during import; it is independent of the bin
	 * size set on `gridConversion`.
	 */
	double binSize = 20.0;

	protected ProjectCreator projectCreator = null;

	/**
	 * Collects points in the scan pass, is fitted between the passes, and then projects
	 * coordinates in the import pass.
	 */
	protected LineFit coordinateTransform = new LineFit();

	/**
	 * Filled once by the static block below; every parameter key, message, table name and SQL text
	 * in this class is looked up here by index.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[100];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\t';
		int position = -1;
		outer:
		while (true)
		{
			int key = 22;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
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
						switch (mode)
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
							chunkLength = '\n';
							position = -1;
							break;
						}
						key = 53;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
					case 0:
						mask = 113;
						break;
					case 1:
						mask = 24;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 106;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 127;
						break;
					default:
						mask = 126;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}


	public SegyImport()
	{
		name = STRINGS[20];
		limit = 1024;
	}

	@Override
	protected void onReadComplete()
	{

	}

	/**
	 * Must run after `outputDirectory` exists, because the trace table directory is created
	 * beneath it; the column indexes stored here are used later when `importSegyFile` adds file
	 * rows.
	 */
	protected boolean setupTables()
	{
		try
		{
			fileTable.setName(STRINGS[64]);
			fileIndexColumn = fileTable.column_append(STRINGS[25], DataType.Int);
			fileNameColumn = fileTable.column_append(STRINGS[74], DataType.Text);
			fileDirColumn = fileTable.column_append(STRINGS[23], DataType.Text);

			traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[9]);

			binTable.setName(STRINGS[61]);

			binTableParser = new TableParser(binTable);

			traceTable.setName(STRINGS[17]);
			traceTableParser = new TableParser(traceTable);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	protected boolean validateSetup()
	{

		return true;
	}

	/**
	 * Any value other than `STRINGS[5]` (ignoring case) is replaced by `STRINGS[91]`, so only two
	 * values ever reach `Pecos.gridSize`; the result is used as the bin size in both directions.
	 */
	protected boolean readGridSize()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[94]))
			{
				failureReason = STRINGS[37];
				failed = true;
				return false;
			}
			try
			{
				gridSize = parameters.string_get(STRINGS[94]);

				if (!gridSize.equalsIgnoreCase(STRINGS[5])) 
				{
					gridSize = STRINGS[91];
				}

			}
			catch (Exception ex)
			{
				throw wrapException(ex);
			}

			double gridValue = Pecos.gridSize(gridSize);

			gridConversion.setBinSize(gridValue, gridValue);


		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}

		return true;
	}

	/**
	 * Must run after `loadDictionary`, since each opened `Segy` is given the current
	 * `segyDictionary`; files that fail `isFileOK` are skipped without an error.
	 */
	protected boolean loadFileList()
	{
		try
		{

			if (!parameters.stringList_exists(STRINGS[99]))
			{
				failureReason = STRINGS[62];
				failed = true;
				return false;
			}

			fileNames = parameters.stringList_get(STRINGS[64]);

			for (String fileName : fileNames) {
				Segy segy = new Segy();
				try {
					segy.setFileName(fileName);

					boolean open = segy.isFileOK();
					try {
						if (open) {
							segy.setSegyDictionary(segyDictionary);
							segyFiles.add(segy);

							totalTraceCount += segy.traceCount();
						}
					} catch (Exception ex) {
						throw wrapException(ex);
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}
			if (totalTraceCount < 1L) {
				failureReason = STRINGS[60];
				failed = true;
				return false;
			}
		} 
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Depends on `subDirectoryName` already being read, and fails when the combined output path
	 * already exists, so an import never writes into an existing directory.
	 */
	protected boolean readInputPath()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[88]))
			{
				failureReason = STRINGS[77];
				failed = true;
				return false;
			}
			rootPath = parameters.string_get(STRINGS[56]);

			if (!Tools_FileSystem.exists_path(rootPath))
			{
				failureReason = STRINGS[39];
				failed = true;
				return false;
			}

			outputDirectory = rootPath + "" + subDirectoryName;
			if (Tools_FileSystem.exists_path(outputDirectory))
			{
				failureReason = STRINGS[71];
				failed = true;
				return false;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * A shared dictionary takes precedence and skips parameter checks entirely; otherwise the
	 * named file must pass `isFileNameValid`.
	 */
	protected boolean loadDictionary()
	{
		try
		{
			if (sharedSegyDictionary != null)
			{
				segyDictionary = sharedSegyDictionary;
				return true;
			}
			if (!parameters.string_exists(STRINGS[21]))
			{
				failureReason = STRINGS[50];
				failed = true;
				return false;
			}
			String dictionaryName = parameters.string_get(STRINGS[21]);
			segyDictionary.setOpenFileName(dictionaryName);
			if (!segyDictionary.isFileNameValid())
			{
				failureReason = STRINGS[85];
				failed = true;
				return false;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Names of length 0 or 1 are rejected.
	 */
	protected boolean readSubDirectoryName()
	{
		try
		{
			if (!parameters.string_exists(STRINGS[33]))
			{
				failureReason = STRINGS[29];
				failed = true;
				return false;
			}
			subDirectoryName = parameters.string_get(STRINGS[6]);

			if (subDirectoryName.length() <= 1)
			{
				failureReason = STRINGS[65];
				failed = true;
				return false;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Each step sets `failureReason` and `failed` itself, so this method just returns false at the
	 * first failing step.
	 */
	@Override
	public boolean runAction(IProgressMonitor progress)
	{
		try
		{
			String databaseDriver = STRINGS[16];
			SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);

			if (!readGridSize())
			{
				return false;
			}

			if (!validateSetup())
			{
				return false;
			}

			if (!loadDictionary())
			{
				return false;
			}

			if (!loadFileList())
			{
				return false;
			}

			if (!readSubDirectoryName())
			{
				return false;
			}

			if (!readInputPath())
			{
				return false;
			}

			// The directory is created only after `readInputPath` confirmed it did not exist.
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(rootPath, subDirectoryName);

			if (!setupTables())
			{
				return false;
			}

			// The scan must see every file before `computeFit`, so all coordinates contribute to
			// one line shared by the whole import.
			for (Segy segy : segyFiles) {
				if (!paused) {
					scanSegyFile(segy, progress);
				}
			}

			coordinateTransform.computeFit();

			for (Segy segy : segyFiles) {
				if (!paused) {
					importSegyFile(segy, progress);
				}
			}

			// Closes appending before any pause check, so a paused run still finishes the table
			// before its directory is deleted.
			hugeTraceTable.finishedAppending(null);

			// A pause during either pass removes the whole output directory and reports failure
			// rather than leaving a partial import.
			if (paused) {
				Tools_FileSystem.deletePathIfExists(outputDirectory);
				failureReason = STRINGS[13];
				failed = true;
				return false;
			}

			hugeTraceTable = null;

			progress.setMessage_Level1(STRINGS[54]);
			// The huge table reference is dropped before the wrapper reopens the same directory.
			new TraceTable_Huge_Wrapper(traceTableDirectory);

			progress.setMessage_Level1(STRINGS[93]);

			String dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[1]);
			String databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataDirectory, STRINGS[63]);

			fileTable.saveToPath(outputDirectory);
			String databasePath = databaseDirectory + "" + STRINGS[27];

			DatabaseConnection conn = JdbcDataBridge.createConfiguredAccessor(false, databasePath);
			// Only the create and write steps for the three tables are timed; the printed figure
			// is the elapsed milliseconds.
			long startTime = System.currentTimeMillis();
			conn.createTable(traceTable);
			int traceTableCommit = 0;
			conn.writeTable(traceTable, traceTableCommit);

			conn.createTable(binTable);
			int binTableCommit = 0;
			conn.writeTable(binTable, binTableCommit);

			conn.createTable(fileTable);
			int fileTableCommit = 0;
			conn.writeTable(fileTable, fileTableCommit);
			long endTime = System.currentTimeMillis();

			String outputLine = "";
			outputLine += STRINGS[7];
			outputLine += Long.toString(endTime - startTime);

			System.out.println(outputLine);

			// Each `addColumn` is followed by a formatted SQL statement that fills the new column
			// in the same table.
			conn.addColumn(STRINGS[84], STRINGS[97], DataType.Bool);
			conn.execute(String.format(STRINGS[78], STRINGS[3]));

			conn.addColumn(STRINGS[51], STRINGS[3], DataType.Bool);
			conn.execute(String.format(STRINGS[24], STRINGS[3]));

			conn.addColumn(STRINGS[17], STRINGS[44], DataType.Double);
			conn.execute(String.format(STRINGS[86], STRINGS[31], STRINGS[19]));

			conn.addColumn(STRINGS[17], STRINGS[32], DataType.Double);
			conn.execute(String.format(STRINGS[11], STRINGS[87], STRINGS[45]));

			conn.addColumn(STRINGS[17], STRINGS[41], DataType.Double);
			conn.execute(String.format(STRINGS[11], STRINGS[92], STRINGS[66]));

			conn.addColumn(STRINGS[61], STRINGS[31], DataType.Double);
			conn.execute(String.format(STRINGS[69], STRINGS[31], STRINGS[81]));

			conn.addColumn(STRINGS[61], STRINGS[87], DataType.Double);
			conn.execute(String.format(STRINGS[95], STRINGS[87], STRINGS[36]));

			conn.addColumn(STRINGS[61], STRINGS[92], DataType.Double);
			conn.execute(String.format(STRINGS[95], STRINGS[92], STRINGS[46]));

			String segyDictionaryName = outputDirectory + "" + STRINGS[26] + Segy_Dictionary.FILE_EXTENSION;

			segyDictionary.setFileName(segyDictionaryName);

			String gridFileName = outputDirectory + "" + STRINGS[10];
			gridConversion.save(gridFileName);

			ParameterTree exportParameters = new ParameterTree();

			Date now = new Date();
			String nowString = now.toString();


			exportParameters.string_put(STRINGS[48], databaseDriver);
			exportParameters.string_put(STRINGS[12], gridSize);
			exportParameters.string_put(STRINGS[49], label);
			exportParameters.bool_put(STRINGS[47], true);
			exportParameters.bool_put(STRINGS[22], true);
			exportParameters.bool_put(STRINGS[8], true);
			// Row counts and header ranges are read after all ensembles were parsed, so they
			// describe the finished import.
			exportParameters.int_put(STRINGS[83], traceTable.row_count());
			exportParameters.int_put(STRINGS[72], binTable.row_count());
			exportParameters.long_put(STRINGS[30], appendedTraceCount);
			exportParameters.string_put(STRINGS[79], STRINGS[59]);
			exportParameters.string_put(STRINGS[34], segyDictionaryName);
			exportParameters.string_put(STRINGS[43], nowString);
			exportParameters.string_put(STRINGS[82], nowString);
			exportParameters.string_put(STRINGS[4], nowString);
			exportParameters.int_put(STRINGS[98], maxHeaderValue);
			exportParameters.int_put(STRINGS[75], minHeaderValue);

			String exportParametersName = outputDirectory + "" + STRINGS[55];
			exportParameters.save(exportParametersName);

			String traceTableConflictsName = outputDirectory + "" + STRINGS[80];
			traceTableParser.saveConflicts(traceTableConflictsName);

			String binTableConflictsName = outputDirectory + "" + STRINGS[70];
			binTableParser.saveConflicts(binTableConflictsName);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Returns early when the ensemble's dictionary lacks the checked entry; otherwise it folds
	 * every trace's int value into the running min and max. Errors are only recorded, so one bad
	 * ensemble does not stop the import.
	 */
	protected void updateRanges(Ensemble ensemble) {
		try {
			if (!(ensemble.dictionary().containsEntry(STRINGS[35], STRINGS[73]))) {
				return;
			}
			int entryIndex = ensemble.dictionary().getEntryIndex(STRINGS[35], STRINGS[58]);
			for (int i = 0; i < ensemble.traceCount(); i++) {
				int value = ensemble.trace(i).header().getInt(entryIndex);
				try {
					maxHeaderValue = Math.max(maxHeaderValue, value);
					minHeaderValue = Math.min(minHeaderValue, value);
				} catch (Exception ex) {
					throw wrapException(ex);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Called once per import batch with the batch's first trace index. Headers are stamped before
	 * the parsers see the ensemble, and inline/crossline are computed before the append. Any
	 * failure is recorded and that batch is skipped rather than aborting the file.
	 */
	protected void processEnsemble(long input_file_trace_number, Ensemble ensemble)
	{
		try
		{
			try {
				updateRanges(ensemble);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[57], STRINGS[90], 0, 0, 0);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[68], 0, this.fileCounter, 0);
				Tools_Ensemble.setHeaderLong(ensemble, STRINGS[35], STRINGS[52], 0, input_file_trace_number, 1L);
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[3], 0, 0, 0);

				traceTableParser.handleEnsemble(ensemble);
				binTableParser.handleEnsemble(ensemble);

				// Fills `STRINGS[28]` with -9999 when the SEG-Y dictionary has no `STRINGS[53]`
				// entry; the next block also fills it when the ensemble itself lacks it.
				if (!(segyDictionary.hasEntry(STRINGS[35], STRINGS[53]))) {
					Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[28], 0, -9999, 0);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (!(ensemble.dictionary().containsEntry(STRINGS[35], STRINGS[28]))) {
					Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[28], 0, -9999, 0);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try
			{
				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[15], 0, -9999, 0);

				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[14], 0, -9999, 0);

				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[2], 0, -9999, 0);

				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[76], 0, -9999, 0);


				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[0], 0, -9999, 0);

				Tools_Ensemble.setHeaderValue(ensemble, STRINGS[35], STRINGS[42], 0, -9999, 0);

				Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

				// Created lazily from the first ensemble appended, so that ensemble's dictionary
				// fixes the table layout for every later batch and file.
				if (hugeTraceTable == null) {
					hugeTraceTable = new TraceTable_Huge(traceTableDirectory, STRINGS[35], ensemble, 6);
				}
			}
			catch (Exception ex)
			{
				throw wrapException(ex);
			}

			long appended = hugeTraceTable.appendEnsemble(ensemble);

			appendedTraceCount += appended;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads one file's trace headers in batches of 2000 and rewrites coordinates using the fit
	 * from the scan pass. It records the file in `fileTable` and passes each batch to
	 * `processEnsemble`. Progress messages report traces so far, parser row counts and conflict
	 * counts.
	 */
	protected void importSegyFile(Segy segy, IProgressMonitor progress)
	{
		try
		{
			if (paused) {
				return;
			}

			String fileName = segy.fileName();

			fileName = Tools_FileSystem.convertToUnixFileName(fileName);

			File segyFile = new File(fileName);

			this.fileCounter += 1;

			// One row per imported file: the counter value, the bare file name and its parent
			// directory.
			int rowIndex = fileTable.row_increment();
			fileTable.putInt(rowIndex, this.fileIndexColumn, this.fileCounter);
			fileTable.putString(rowIndex, this.fileNameColumn, segyFile.getName());
			fileTable.putString(rowIndex, this.fileDirColumn, segyFile.getParent());

			Ensemble ensemble = new Ensemble();

			segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
			// Adds the file-index entry to the ensemble dictionary before any trace exists, so
			// every trace header has room for the value `processEnsemble` stamps.
			ensemble.dictionary().addEntry(STRINGS[35], STRINGS[25], DataType.Int);

			long startTrace = 0L;
			int batchSize = 2000;
			int bytesPerTrace = segy.bytesPerTrace();
			int bufferBytes = bytesPerTrace * batchSize;
			ByteBuffer traceData = ByteBuffer_Shared.buffer(0, bufferBytes);
			traceData.order(segy.binaryHeader().byteOrder);
			RandomAccessFile raf = new RandomAccessFile(segy.fileName(), "");

			// With 4500 traces the batches start at 0, 2000 and 4000; the last has endTrace =
			// min(5999, 4499) = 4499, giving 500 traces.
			while (startTrace < segy.traceCount()) {
				if (paused) {
					break;
				}
				long endTrace = startTrace + batchSize - 1L;

				endTrace = Math.min(endTrace, segy.traceCount() - 1L);

				long traceCount64bit = endTrace - startTrace + 1L;
				int traceCount = 0;
				try {
					// A batch never exceeds 2000 traces, so this limit only guards the narrowing
					// cast.
					if (traceCount64bit <= 2147483647L)
					{
						traceCount = (int) traceCount64bit;
					}
					else {
						throw new Exception(STRINGS[38]);
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}

				// The ensemble is reused for each batch, so clearing it keeps traces from the
				// previous batch out of this one.
				ensemble.clearTraces(false);
				if (traceCount >= 1) {
					// trace records start after the 3600-byte file header
					long fileOffset = startTrace * bytesPerTrace + 3600L;
					// For trace 2000 with 4240-byte traces, the seek lands at 2000*4240+3600 =
					// 8,483,600.
					raf.seek(fileOffset);

					int readBytes = traceCount * segy.bytesPerTrace();
					// The shared buffer is sized for a full batch and reused, and header parsing
					// below only touches offsets under `readBytes`.
					raf.read(traceData.array(), 0, readBytes);
					for (int i = 0; i < traceCount; i++)
					{
						EnsembleTrace eTrace = ensemble.addTrace();

						int traceOffset = i * segy.bytesPerTrace();
						try
						{
							segyDictionary.fillTraceHeader(traceData, traceOffset, eTrace.header());
						}
						catch (Exception ex)
						{
							throw wrapException(ex);
						}
					}
					// These entries are looked up in the `STRINGS[61]` group, while the second
					// loop below uses the `STRINGS[17]` group.
					int midpointX = ensemble.dictionary().getEntryIndex(STRINGS[61], STRINGS[36]);
					int midpointY = ensemble.dictionary().getEntryIndex(STRINGS[61], STRINGS[46]);

					int binIndex = ensemble.dictionary().addEntry(STRINGS[61], STRINGS[18], DataType.Int);

					for (int i = 0; i < ensemble.traceCount(); i++) {
						EnsembleTrace trace = ensemble.trace(i);
						double traceX = trace.header().getDouble(midpointX);
						double traceY = trace.header().getDouble(midpointY);

						coordinateTransform.project(traceX, traceY);

						// With distanceAlongLine 47 and binSize 20, binNumber = (int)(0.5+2.35) =
						// 2 and partX = 40. With slope 0.75 the divisor is sqrt(1.5625) = 1.25, so
						// tempX = 32 and perpY = 24 + intercept; the X/Y entries are overwritten
						// with this bin-centred point.
						int binNumber = (int) (0.5D + coordinateTransform.distanceAlongLine / this.binSize);
						double partX = binNumber * this.binSize;
						double tempX = partX / Math.sqrt(1.0D + coordinateTransform.slope * coordinateTransform.slope);
						double perpY = tempX * coordinateTransform.slope + coordinateTransform.intercept;
						try {
							trace.header().putInt(binIndex, binNumber);

							trace.header().putDouble(midpointX, tempX);
							trace.header().putDouble(midpointY, perpY);
						} catch (Exception ex) {
							throw wrapException(ex);
						}
					}
					int offsetX = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[36]);
					int offsetY = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[46]);

					for (int i = 0; i < ensemble.traceCount(); i++) {
						EnsembleTrace trace = ensemble.trace(i);
						double traceX = trace.header().getDouble(offsetX);
						double traceY = trace.header().getDouble(offsetY);
						try {
							coordinateTransform.project(traceX, traceY);

							trace.header().putDouble(offsetX, coordinateTransform.projectedX);
							trace.header().putDouble(offsetY, coordinateTransform.projectedY);
						} catch (Exception ex) {
							throw wrapException(ex);
						}

					}

					// The batch's starting trace index is passed as `input_file_trace_number`.
					processEnsemble(startTrace, ensemble);
				}

				processedTraceCount += ensemble.traceCount();

				String parseReport = String.format(STRINGS[96], new Object[] { Long.valueOf(processedTraceCount), Integer.valueOf(traceTable.row_count()), Integer.valueOf(binTable.row_count()) });

				progress.setMessage_Level1(parseReport);

				parseReport = String.format(STRINGS[40], new Object[] { Integer.valueOf(traceTableParser.totalConflicts()), Integer.valueOf(binTableParser.totalConflicts()) });

				progress.setMessage_Level2(parseReport);

				// For example, 3000 processed traces out of 12000 report 25.0.
				progress.setPercentDone(100.0D * processedTraceCount / totalTraceCount);

				startTrace += batchSize;
			}

			raf.close();
			System.out.println(String.format(STRINGS[89], new Object[] { Long.valueOf(processedTraceCount), Integer.valueOf(traceTable.row_count()), Integer.valueOf(binTable.row_count()) }));

			System.gc();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Uses the same batching and file offsets as `importSegyFile`, but only adds each trace's X/Y
	 * values from the `STRINGS[17]` group to `coordinateTransform`. It does not record files or
	 * append to tables.
	 */
	protected void scanSegyFile(Segy segy, IProgressMonitor progress)
	{
		try
		{
			if (paused) {
				return;
			}

			String fileName = segy.fileName();

			fileName = Tools_FileSystem.convertToUnixFileName(fileName);

			new File(fileName);


			Ensemble ensemble = new Ensemble();

			segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

			long startTrace = 0L;
			int batchSize = 2000;
			int bytesPerTrace = segy.bytesPerTrace();
			int bufferBytes = bytesPerTrace * batchSize;
			ByteBuffer traceData = ByteBuffer_Shared.buffer(0, bufferBytes);
			traceData.order(segy.binaryHeader().byteOrder);
			RandomAccessFile raf = new RandomAccessFile(segy.fileName(), "");

			while (startTrace < segy.traceCount()) {
				if (paused) {
					break;
				}
				long endTrace = startTrace + batchSize - 1L;

				endTrace = Math.min(endTrace, segy.traceCount() - 1L);

				long traceCount64bit = endTrace - startTrace + 1L;
				int traceCount = 0;
				try {
					if (traceCount64bit <= 2147483647L)
					{
						traceCount = (int) traceCount64bit;
					}
					else {
						throw new Exception(STRINGS[67]);
					}
				} catch (Exception ex) {
					throw wrapException(ex);
				}

				ensemble.clearTraces(false);
				if (traceCount >= 1) {
					// trace records start after the 3600-byte file header
					long fileOffset = startTrace * bytesPerTrace + 3600L;
					raf.seek(fileOffset);

					int readBytes = traceCount * segy.bytesPerTrace();
					raf.read(traceData.array(), 0, readBytes);
					for (int i = 0; i < traceCount; i++)
					{
						EnsembleTrace eTrace = ensemble.addTrace();

						int traceOffset = i * segy.bytesPerTrace();
						try
						{
							segyDictionary.fillTraceHeader(traceData, traceOffset, eTrace.header());
						}
						catch (Exception ex)
						{
							throw wrapException(ex);
						}
					}
				}

				// Empty batches add no points, so a file with zero traces leaves the fit
				// unchanged.
				if (ensemble.traceCount() >= 1) {
					int midpointX = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[36]);
					int midpointY = ensemble.dictionary().getEntryIndex(STRINGS[17], STRINGS[46]);

					for (int i = 0; i < ensemble.traceCount(); i++) {
						EnsembleTrace trace = ensemble.trace(i);
						double traceX = trace.header().getDouble(midpointX);
						double traceY = trace.header().getDouble(midpointY);

						try {
							coordinateTransform.addPoint(traceX, traceY);
						} catch (Exception ex) {
							throw wrapException(ex);
						}
					}
				}

				startTrace += batchSize;
			}

			raf.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns its argument unchanged, so each rethrow reaches the nearest enclosing catch, which
	 * records it through `ExceptionMonitor`.
	 */
	private static Exception wrapException(Exception originalException) {
		return originalException;
	}
}
