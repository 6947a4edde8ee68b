/*
 * Reads trace data from a list of text files and turns it into point, node and file tables, a
 * chunked trace table and a database. execute reads and checks the parameters in a fixed order,
 * creates the output directories and defines the tables, then calls importFile once per file name.
 * importFile scans each line: point lines add a point row and become the current position, and
 * node lines add the node once plus one trace row placed in the grid cell at the midpoint between
 * that node and the current point. Trace rows are buffered in memory and appended to the huge
 * trace table in chunks. After the loop, execute finishes that table, writes the other tables and
 * their indexes to a new database, adds derived columns through formatted commands, and saves the
 * grid and a parameter tree of run totals.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.MemoryMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImporter extends ActionBase
{
	/**
	 * Filled once by the static initializer; every table name, column name, message and command
	 * text in the class is looked up here by index.
	 */
	private static final String[] strings;
	 
	// decode the packed string table (two blocks with different keys)
	static {
		// Room for 101 entries; count is the next free slot and grows by one per decoded segment.
		String[] decoded = new String[101];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Only the first segment's length is set here; each later length is read from the packed
		// character that follows the previous segment.
		int segmentLength = '\t';
		// Starts at -1 because the loop increments position before each substring, so the first
		// segment begins at index 0 and later ones begin just past their length character.
		int position = -1;
		int key = 97;
		boolean lastBlock = false;
		while (true)
		{
			// decode next segment
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				// The mask depends on the character's index within the segment and repeats every
				// seven characters; each character is XORed with key ^ mask, so the same stored
				// character gives different results at different positions.
				switch (index % 7)
				{
					case 0:
						mask = 15;
						break;
					case 1:
						mask = 39;
						break;
					case 2:
						mask = 51;
						break;
					case 3:
						mask = 33;
						break;
					case 4:
						mask = 14;
						break;
					case 5:
						mask = 69;
						break;
					default:
						mask = 1;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interned so equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();

			// advance to next segment
			position += segmentLength;
			// When text remains, position now points at the length character of the next segment.
			if (position < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}
			// Only the second block ends the loop; after the first block the state is reset below
			// for the second.
			if (lastBlock)
			{
				break;
			}

			// switch to second block
			packed = "";
			packedLength = "".length();
			// The second block has its own first segment length and key, and lastBlock makes it
			// the final pass.
			segmentLength = '\u001b';
			position = -1;
			key = 46;
			lastBlock = true;
		}
		strings = decoded;
	}

	// input parameters
	protected String inputPath = "";
	/**
	 * Appended to the input path to build the output locations, so readSuffix has to run before
	 * checkOutputPath.
	 */
	protected String suffix = "";
	protected String outputPath = "";
	protected String traceDirectory = "";
	/**
	 * Stays null until readFileNames succeeds.
	 */
	protected ArrayList<String> fileNames = null;
	/**
	 * A named size, turned into a bin size by Pecos.gridSize in readGridSize.
	 */
	protected String gridSize = "";
	protected String modeName = "";

	// grid
	protected Grid3D_Conversion grid = new Grid3D_Conversion();

	// output tables
	protected Table_Abstract pointTable = new Table_Memory();
	protected HashMap_Integer pointIdMap = new HashMap_Integer();
	/**
	 * Column indexes returned by column_append in defineTables; they are valid only after that
	 * method succeeds.
	 */
	protected int pointIdColumn;
	protected int pointNumberColumn;
	protected int pointFileColumn;
	protected int pointFlagColumn;
	protected int pointXColumn;
	protected int pointYColumn;
	protected int pointZColumn;
	protected int pointValueColumn;
	protected int pointWeightColumn;

	protected Table_Abstract nodeTable = new Table_Memory();
	/**
	 * Maps a node id to its row in nodeTable so each node id is stored only once.
	 */
	protected HashMap_Integer nodeIdMap = new HashMap_Integer();
	protected int nodeIdColumn;
	protected int nodeNumberColumn;
	protected int nodeFileColumn;
	protected int nodeFlagColumn;
	protected int nodeXColumn;
	protected int nodeYColumn;
	protected int nodeZColumn;

	protected Table_Abstract fileTable = new Table_Memory();
	protected int fileIdColumn;
	protected int fileNameColumn;
	protected int filePathColumn;

	/**
	 * In-memory buffer of trace rows, emptied into traceHugeTable whenever it passes 5000 rows and
	 * at the end of each file.
	 */
	protected Table_Abstract traceTable = new Table_Memory();
	protected int traceZeroColumn;
	protected int traceSeqColumn;
	protected int traceFileColumn;
	protected int traceTimeColumn;
	protected int traceNodeColumn;
	protected int traceGridXColumn;
	protected int traceGridYColumn;
	protected int traceValueColumn;

	/**
	 * Total trace rows across all files; written to the parameter tree and shown in progress
	 * messages.
	 */
	protected long rowCount = 0;
	protected TraceTable_Huge traceHugeTable;

	// internal
	protected int lastPointId;
	/**
	 * Position of the most recent point line. It is set to -999999 in execute and not reset
	 * between files, so a node read before any point uses that value in the midpoint.
	 */
	protected double lastX;
	protected double lastY;

	// counters
	protected int fileCounter = 999;
	/**
	 * Each counter is incremented before use, so the first id it hands out is 1000.
	 */
	protected int traceCounter = 999;
	protected int pointCounter = 999;

	// constructors -------------------------------------------------------------------------------------

	// constructor
	public TraceImporter()
	{
		// initialize parent
		super();

		// set action name
		actionName = strings[12];

		// process buffer
		bufferSize = 1024;
	}

	// process methods ----------------------------------------------------------------------------------

	// method that initializes execution
	@Override
	protected void initialize()
	{
		// no special initialization steps
	}

	// define tables
	protected boolean defineTables()
	{
		// define tables
		try
		{
			// allocate file table
			fileTable.setName(strings[48]);
			// column_append returns the new column's index, which is kept for the put calls in
			// importFile.
			fileIdColumn = fileTable.column_append(strings[41], DataType.Int);
			fileNameColumn = fileTable.column_append(strings[5], DataType.Text);
			filePathColumn = fileTable.column_append(strings[0], DataType.Text);

			// allocate trace table
			traceTable.setName(strings[13]);
			traceZeroColumn = traceTable.column_append(strings[1], DataType.Int);
			traceSeqColumn = traceTable.column_append(strings[83], DataType.Int);
			traceFileColumn = traceTable.column_append(strings[28], DataType.Int);
			traceTimeColumn = traceTable.column_append(strings[64], DataType.Int);
			traceNodeColumn = traceTable.column_append(strings[24], DataType.Int);
			traceGridXColumn = traceTable.column_append(strings[7], DataType.Int);
			traceGridYColumn = traceTable.column_append(strings[35], DataType.Int);
			// Values are stored as float in the trace table, though they are parsed as double.
			traceValueColumn = traceTable.column_append(strings[66], DataType.Float);

			// confirm trace directory
			traceDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[74]);

			// create output table
			traceHugeTable = new TraceTable_Huge(traceDirectory, strings[9], traceTable, 8);

			// allocate node table
			nodeTable.setName(strings[56]);
			nodeIdColumn = nodeTable.column_append(strings[29], DataType.Int);
			nodeNumberColumn = nodeTable.column_append(strings[59], DataType.Int);
			nodeFileColumn = nodeTable.column_append(strings[8], DataType.Int);
			nodeFlagColumn = nodeTable.column_append(strings[31], DataType.Int);
			nodeXColumn = nodeTable.column_append(strings[71], DataType.Double);
			nodeYColumn = nodeTable.column_append(strings[50], DataType.Double);
			nodeZColumn = nodeTable.column_append(strings[72], DataType.Double);

			// allocate point table
			pointTable.setName(strings[49]);
			pointIdColumn = pointTable.column_append(strings[3], DataType.Int);
			pointNumberColumn = pointTable.column_append(strings[95], DataType.Int);
			pointFileColumn = pointTable.column_append(strings[36], DataType.Int);
			pointFlagColumn = pointTable.column_append(strings[93], DataType.Int);
			// The point coordinate columns reuse the node coordinate names.
			pointXColumn = pointTable.column_append(strings[71], DataType.Double);
			pointYColumn = pointTable.column_append(strings[50], DataType.Double);
			pointZColumn = pointTable.column_append(strings[72], DataType.Double);
			pointValueColumn = pointTable.column_append(strings[27], DataType.Double);
			pointWeightColumn = pointTable.column_append(strings[32], DataType.Double);
			
			// return success
			return true;
		}
		catch (Exception e)
		{
			// Failure path shared by the read and check methods: record the exception, keep its
			// message, mark the action failed and return false so execute stops.
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
	}

	// read mode name
	protected boolean readModeName()
	{
		// validate mode parameter
		try
		{
			// A missing mode parameter is reported with its own message instead of an exception.
			if (parameters.string_exists(strings[42]) == false)
			{
				errorMessage = strings[98];
				failed = true;
				return false;
			}
			try
			{
				// store mode name
				modeName = parameters.string_get(strings[42]);
				// Any value other than one accepted name is replaced by a default, so modeName is
				// always one of two names; the accepted name is kept with the case the user gave.
				if (modeName.equalsIgnoreCase(strings[87]) == false)
				{
					modeName = strings[37];
				}
			}
			catch (Exception e)
			{
				// Rethrown so the outer catch records it and sets failed.
				throw e;
			}

			// return success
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

	// read grid size
	protected boolean readGridSize()
	{
		// validate grid size parameter
		try
		{
			if (parameters.string_exists(strings[62]) == false)
			{
				errorMessage = strings[33];
				failed = true;
				return false;
			}
			try
			{
				// store grid size
				gridSize = parameters.string_get(strings[62]);
				// Same rule as the mode: an unrecognised size falls back to a default size name.
				if (gridSize.equalsIgnoreCase(strings[52]) == false)
				{
					gridSize = strings[34];
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			// set grid bin size
			double binSize = Pecos.gridSize(gridSize);
			// One bin size for both axes, so the grid cells are square.
			grid.setBinSize(binSize, binSize);

			// return success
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

	// read file names
	protected boolean readFileNames()
	{
		// check parameter
		try
		{
			if (parameters.stringList_exists(strings[80]) == false)
			{
				errorMessage = strings[91];
				failed = true;
				return false;
			}
			fileNames = parameters.stringList_get(strings[48]);
			// An empty list is rejected, so the import loop always has at least one name.
			if (fileNames.size() < 1)
			{
				errorMessage = strings[67];
				failed = true;
				return false;
			}

			// return success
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

	// check output path
	protected boolean checkOutputPath()
	{
		// validate output path
		try
		{
			if (parameters.string_exists(strings[38]) == false)
			{
				errorMessage = strings[65];
				failed = true;
				return false;
			}
			try
			{
				// store input path
				inputPath = parameters.string_get(strings[46]);
				// The input path must already exist, because the output directories are created
				// under it.
				if (Tools_FileSystem.exists_path(inputPath) == false)
				{
					errorMessage = strings[75];
					failed = true;
					return false;
				}

				// store output path
				String tempPath = inputPath + "" + suffix;
				// Both the suffixed path and the suffixed path plus a further name must be absent,
				// so a run never writes into existing output; execute later replaces outputPath
				// with a subdirectory.
				outputPath = inputPath + "" + suffix + strings[16];
				if (Tools_FileSystem.exists_path(outputPath) == true)
				{
					errorMessage = strings[45];
					failed = true;
					return false;
				}
				if (Tools_FileSystem.exists_path(tempPath) == true)
				{
					errorMessage = strings[25];
					failed = true;
					return false;
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			// return success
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

	// read suffix
	protected boolean readSuffix()
	{
		// check parameter
		try
		{
			if (parameters.string_exists(strings[19]) == false)
			{
				errorMessage = strings[81];
				failed = true;
				return false;
			}
			suffix = parameters.string_get(strings[15]);
			// A suffix of zero or one character is rejected.
			if (suffix.length() <= 1)
			{
				errorMessage = strings[76];
				failed = true;
				return false;
			}

			// return success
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

	// execute
	@Override
	public boolean execute(IProgressMonitor progressMonitor)
	{
		// initialize
		String[] args = ActionContext.getArguments();

		// run import
		try
		{
			// variables
			String dbType = strings[79];

			// check grid size
			if (readGridSize() == false)
			{
				// Each read or check method sets errorMessage and failed itself, so execute only
				// returns.
				return false;
			}

			// check mode name
			if (readModeName() == false)
			{
				return false;
			}

			// read file names
			if (readFileNames() == false)
			{
				return false;
			}

			// read suffix
			if (readSuffix() == false)
			{
				return false;
			}

			// check output path
			if (checkOutputPath() == false)
			{
				// Runs after readSuffix because the paths it checks are built from the suffix.
				return false;
			}

			// confirm output path
			String type = suffix + strings[89];
			// outputPath becomes a subdirectory of the input path named from the suffix;
			// defineTables creates the trace directory under it, so this has to come first.
			outputPath = Tools_FileSystem.confirmSubDirectoryExists(inputPath, type);

			// define tables
			if (defineTables() == false)
			{
				return false;
			}

			// initialize
			lastPointId = -999999;
			lastX = -999999;
			lastY = -999999;

			// loop through file names
			int fileId = 1000;
			boolean aborted = false;
			for (String fileName : fileNames)
			{
				try
				{
					// check for abort
					if (args == null)
					{
						aborted = true;
						break;
					}

					// import file unless cancelled
					if (cancelled == false)
					{
						System.out.println(strings[88] + fileName);
						importFile(fileId, fileName, progressMonitor);
						fileId += 1;
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			// finishedAppending runs only when the loop was not aborted; the reference is dropped
			// either way.
			if (aborted == false)
			{
				// cleanup
				System.out.println(strings[85]);
				MemoryMonitor.singleton().print_runtime("");

				// complete tables
				traceHugeTable.finishedAppending(null);
			}
			traceHugeTable = null;

			// update progress
			String message = strings[18];
			progressMonitor.setMessage_Level1(message);
			System.out.println(strings[6]);

			// report memory
			MemoryMonitor.singleton().print_runtime("");

			// prepare huge table wrapper
			new TraceTable_Huge_Wrapper(traceDirectory);

			// update progress
			message = strings[4];
			progressMonitor.setMessage_Level1(message);

			// create output path
			String basePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[57]);
			String dataPath = Tools_FileSystem.confirmSubDirectoryExists(basePath, strings[55]);

			// save tables to database
			// note - don't manually save huge table (it saves itself)
			fileTable.saveToPath(outputPath);

			// create XTF database
			String databaseName = strings[11];
			String fullPath = dataPath + databaseName;
			// The database is created at the data subdirectory plus a fixed name, using the
			// database type read at the start.
			DatabaseConnection xftDatabase = JdbcUtils.createDatabase(dbType, false, fullPath);

			// start time
			long startTime = System.currentTimeMillis();

			// create point tables
			System.out.println(strings[63]);
			MemoryMonitor.singleton().print_runtime("");

			// write tables and indexes
			xftDatabase.writeTable(pointTable);
			xftDatabase.writeIndexes(pointTable, 0);

			// update progress
			System.out.println(strings[60]);
			MemoryMonitor.singleton().print_runtime("");

			// write tables and indexes
			xftDatabase.writeTable(nodeTable);
			xftDatabase.writeIndexes(nodeTable, 0);

			// write tables and indexes
			xftDatabase.writeTable(fileTable);
			xftDatabase.writeIndexes(fileTable, 0);

			// stop time
			long endTime = System.currentTimeMillis();

			// print report
			System.out.println(strings[17] + Long.toString(endTime - startTime));

			// add columns and execute commands
			xftDatabase.addColumn(strings[94], strings[97], DataType.Bool);
			String command = String.format(strings[90], strings[1]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[78], strings[1], DataType.Bool);
			command = String.format(strings[58], strings[1]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[49], strings[70], DataType.Double);
			command = String.format(strings[39], strings[69], strings[54]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[49], strings[53], DataType.Double);
			command = String.format(strings[23], strings[21], strings[96]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[49], strings[82], DataType.Double);
			command = String.format(strings[23], strings[86], strings[44]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[56], strings[69], DataType.Double);
			command = String.format(strings[20], strings[69], strings[72]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[56], strings[21], DataType.Double);
			command = String.format(strings[99], strings[21], strings[71]);
			xftDatabase.execute(command);

			xftDatabase.addColumn(strings[56], strings[86], DataType.Double);
			command = String.format(strings[99], strings[86], strings[50]);
			xftDatabase.execute(command);

			// save grid
			String fileName = outputPath + strings[84];
			// Saves the grid with the bin size set in readGridSize.
			grid.save(fileName);

			// save parameters
			ParameterTree parameters = new ParameterTree();
			Date dateTime = new Date();
			String date = dateTime.toString();
			parameters.string_put(strings[30], dbType);
			parameters.string_put(strings[68], gridSize);
			parameters.string_put(strings[92], modeName);
			parameters.bool_put(strings[40], false);
			parameters.bool_put(strings[14], true);
			parameters.bool_put(strings[51], true);
			// Row counts are taken after all files are imported, so they are the final totals.
			parameters.int_put(strings[10], pointTable.row_count());
			parameters.int_put(strings[73], nodeTable.row_count());
			parameters.long_put(strings[47], rowCount);
			parameters.string_put(strings[26], strings[61]);
			parameters.string_put(strings[77], date);
			String paramFileName = outputPath + strings[22];
			parameters.save(paramFileName);

			// close jdbc
			xftDatabase.close();
			// Closed before the garbage collection request so the connection is released.
			xftDatabase = null;

			// force garbage collection
			System.gc();

			// return success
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

	// import file
	protected void importFile(int fileId, String fileName, IProgressMonitor progressMonitor)
	{
		// initialize
		String[] args = ActionContext.getArguments();

		// import file
		try
		{
			// validate file
			if (Tools_FileSystem.exists_file(fileName) == false)
			{
				// skip missing file
				return;
			}

			// get file name and path
			String fileNameUnix = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(fileNameUnix);

			// write file record
			fileCounter += 1;
			int row = fileTable.row_increment();
			fileTable.putInt(row, fileIdColumn, fileCounter);
			fileTable.putString(row, fileNameColumn, file.getName());
			fileTable.putString(row, filePathColumn, file.getParent());

			// create strings to find
			String pointTag = strings[100];
			String nodeTag = strings[2];

			// open input stream
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();

			// read line
			while ((line != null) && (cancelled == false))
			{
				try
				{
					// check for abort
					if ((args == null) || (cancelled == true))
					{
						break;
					}

					// tokenize the string
					ArrayList<String> items = Tools_Strings.tokenizer(line);

					// parse line
					int pointNumber;
					double x;
					double y;
					double z;
					double value;
					double weight;
					// A point line needs at least seven tokens: tag, number, x, y, z, value and
					// weight.
					if (items.size() >= 7)
					{
						try
						{
							if (items.get(0).equalsIgnoreCase(pointTag) == true)
							{
								// parse point data
								try
								{
									pointCounter += 1;
									// The point id is set before parsing, so nodes that follow are
									// linked to this point.
									lastPointId = pointCounter;
									pointNumber = Integer.parseInt(items.get(1));
									x = Double.parseDouble(items.get(2));
									lastX = x;
									y = Double.parseDouble(items.get(3));
									lastY = y;
									z = Double.parseDouble(items.get(4));
									value = Double.parseDouble(items.get(5));
									weight = Double.parseDouble(items.get(6));
								}
								catch (Exception e)
								{
									throw e;
								}

								// write point table
								row = pointTable.row_increment();
								pointTable.putInt(row, pointIdColumn, pointCounter);
								pointTable.putInt(row, pointNumberColumn, pointNumber);
								pointTable.putInt(row, pointFileColumn, fileId);
								pointTable.putInt(row, pointFlagColumn, 1);
								pointTable.putDouble(row, pointXColumn, x);
								pointTable.putDouble(row, pointYColumn, y);
								pointTable.putDouble(row, pointZColumn, z);
								pointTable.putDouble(row, pointValueColumn, value);
								pointTable.putDouble(row, pointWeightColumn, weight);

								// update progress
								String message = String.format(strings[43], rowCount, pointTable.row_count(), nodeTable.row_count());
								progressMonitor.setMessage_Level1(message);
							}
						}
						catch (Exception e)
						{
							throw e;
						}
					}

					// check node
					int nodeId;
					double nodeX;
					double nodeY;
					double nodeZ;

					try
					{
						// A node line needs at least six tokens: tag, id, x, y, z and value; the
						// tags differ, so one line is never both kinds.
						if (items.size() >= 6)
						{
							if (items.get(0).equalsIgnoreCase(nodeTag) == true)
							{
								// parse node data
								nodeId = Integer.parseInt(items.get(1));
								nodeX = Double.parseDouble(items.get(2));
								nodeY = Double.parseDouble(items.get(3));
								nodeZ = Double.parseDouble(items.get(4));
								value = Double.parseDouble(items.get(5));

								// store node
								if (nodeIdMap.containsKey(nodeId) == false)
								{
									// update node table
									row = nodeTable.row_increment();
									nodeTable.putInt(row, nodeIdColumn, nodeId);
									nodeTable.putInt(row, nodeNumberColumn, nodeId);
									nodeTable.putInt(row, nodeFileColumn, 1);
									nodeTable.putInt(row, nodeFlagColumn, 1);
									nodeTable.putDouble(row, nodeXColumn, nodeX);
									nodeTable.putDouble(row, nodeYColumn, nodeY);
									nodeTable.putDouble(row, nodeZColumn, nodeZ);
									nodeIdMap.put(nodeId, row);
								}

								// calculate trace grid position
								double xMiddle = 0.5 * (nodeX + lastX);
								double yMiddle = 0.5 * (nodeY + lastY);
								grid.setWorldLocation(xMiddle, yMiddle);
								int p = grid.P;
								int q = grid.Q;

								// write trace record
								traceCounter += 1;
								row = traceTable.row_increment();
								try
								{
									traceTable.putInt(row, traceZeroColumn, 0);
									traceTable.putInt(row, traceSeqColumn, traceCounter);
									traceTable.putInt(row, traceFileColumn, fileCounter);
									// The time column holds the id of the preceding point line,
									// which links each trace to its point.
									traceTable.putInt(row, traceTimeColumn, lastPointId);
									traceTable.putInt(row, traceNodeColumn, nodeId);
									traceTable.putInt(row, traceGridXColumn, p);
									traceTable.putInt(row, traceGridYColumn, q);
									traceTable.putFloat(row, traceValueColumn, (float) value);

									// check for buffer dump
									if (traceTable.row_count() > 5000)
									{
										traceHugeTable.appendTable(traceTable);
										traceTable.row_clear(false);
									}
								}
								catch (Exception e)
								{
									throw e;
								}

								// update trace count
								rowCount += 1;
							}
						}
					}
					catch (Exception e)
					{
						throw e;
					}

					// read next
					line = reader.readLine();
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			// flush remaining trace rows
			try
			{
				// Writes the rest of this file's traces, so the next file starts with an empty
				// buffer.
				if (traceTable.row_count() > 0)
				{
					traceHugeTable.appendTable(traceTable);
					traceTable.row_clear(false);
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			// close stream
			reader.close();

			return;
		}
		catch (Exception e)
		{
			// The exception is recorded but failed is not set, so execute goes on to the next
			// file.
			ExceptionMonitor.add(e);
			return;
		}
	}
}
