/*
 * Imports line-based text files into in-memory point, node and file tables plus a disk-backed
 * trace store, then writes the tables to a new database, adds computed columns through SQL, and
 * saves the grid and a parameter tree beside it. execute reads and checks parameters in a fixed
 * order, creates the tables, then calls loadFile once per listed file. Each point line updates
 * lastSeq, lastX and lastY, and each later node line uses them to place a trace record at a grid
 * cell. The running counters and the last-point state live in fields, so they carry across files.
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
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TraceImport extends ActionBase {
	//====================================================================================
	//Properties
	protected String inputDir = ""; 
	/**
	 * Appended to inputDir to build both the database path and the output directory name.
	 */
	protected String dbSuffix = "";
	/**
	 * Set first by checkOutputPaths for its existence test, then reassigned by execute to the
	 * directory it actually creates.
	 */
	protected String outputDir = "";
	protected String traceDir = "";
	
	/**
	 * Input file paths, read by readFileList and walked in order by execute.
	 */
	protected ArrayList<String> fileList = null;
	
	/**
	 * Normalised by readGridSize to one of two fixed values, then turned into a square bin size
	 * for the grid.
	 */
	protected String gridSize = ""; 
	protected String sourceMode = "";
	
	/**
	 * Bin size is set in readGridSize; loadFile sets a world location on it for every node line.
	 */
	protected Grid3D_Conversion grid = new Grid3D_Conversion();
	
	protected Table_Abstract points = new Table_Memory();
	protected HashMap_Integer indexMap = new HashMap_Integer();
	
	/**
	 * Column indexes are only valid after createTables has run, so loadFile depends on that call
	 * having happened first.
	 */
	protected int seqNoCol;
	protected int nodeIdCol;
	protected int fileIndexCol;
	protected int kindCol;
	protected int xCoordCol;
	protected int yCoordCol;
	protected int depthCol;
	protected int value1Col;
	protected int value2Col;
	
	protected Table_Abstract nodes = new Table_Memory();
	/**
	 * Maps a node number to its row in nodes so each node is stored once, from its first
	 * occurrence.
	 */
	protected HashMap_Integer nodeIndex = new HashMap_Integer();
	
	protected int nodeNoCol;
	protected int nodeRefCol;
	protected int nodeCountCol;
	protected int nodeFlagCol;
	protected int nodeXCol;
	protected int nodeYCol;
	protected int nodeZCol;
	
	protected Table_Abstract fileTable = new Table_Memory();
	
	protected int fileSeqCol;
	protected int fileNameCol;
	protected int fileDirCol;
	
	/**
	 * Buffer of trace rows that loadFile flushes into traceWriter in batches and clears, so it
	 * never holds the whole trace.
	 */
	protected Table_Abstract traceTable = new Table_Memory();
	
	protected int traceZeroCol;
	protected int traceStepCol;
	protected int traceFileCol;
	protected int traceSeqCol;
	protected int traceNodeCol;
	protected int traceCellXCol;
	protected int traceCellYCol;
	protected int traceValueCol;
	
	/**
	 * Counts node lines across all files, which equals the number of trace records written; it is
	 * saved as a long in the control parameters.
	 */
	protected long recordCount = 0;
	
	protected TraceTable_Huge traceWriter;
	
	/**
	 * State of the most recent point line, shared by later node lines, including those in later
	 * files; execute seeds all three with -999999.
	 */
	protected int lastSeq;
	protected double lastX, lastY;
	
	/**
	 * Each counter is incremented before use, so the first file, trace and point all get 1000.
	 */
	protected int fileCounter = 999;
	protected int traceCounter = 999;
	protected int pointCounter = 999;
	
	/**
	 * Filled once by the static initialiser below and then read only by index.
	 */
	private static final String[] strings;
	
	//Decodes the packed string table: two packed parts, each made of length-prefixed chunks
	static {
		// Holds up to 101 entries; count tracks how many chunks have been decoded so far.
		String[] decoded = new String[101];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Length of the first chunk; every later chunk length is read from the character that
		// follows the previous chunk.
		char chunkLength = '\t';
		int offset = -1;
		int key = 3;
		boolean secondPart = false;
		while (true) {
			// Starting at -1, the increment puts the first chunk at 0; on later passes it steps
			// over the length character.
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask cycles through seven values by position within the chunk, and it is
				// combined with the part's key before the XOR.
				switch (index % 7) {
					case 0:
						mask = 16;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 35;
						break;
					case 3:
						mask = 107;
						break;
					case 4:
						mask = 9;
						break;
					case 5:
						mask = 34;
						break;
					default:
						mask = 94;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning lets equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			// Advances past the chunk; if characters remain, the next one gives the length of the
			// following chunk.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			// After the first part, switches to the second packed part with its own first-chunk
			// length and key; the second pass ends the loop.
			packed = "";
			packedLength = "".length();
			chunkLength = '\u001c';
			offset = -1;
			key = 22;
			secondPart = true;
		}
		strings = decoded;
	}
	
	
	//====================================================================================
	//Constructor
	public TraceImport() {
		super();
		
		actionName = strings[56];
		// Sets workUnits to 1024.
		workUnits = 1024;
	}
	@Override
	protected void onInit() {
	}
	
	//====================================================================================
	//Methods
	protected boolean createTables() {
		// Defines the columns of all four tables and records each column index. It must run after
		// outputDir is final, because the trace subdirectory is created under it. Points and nodes
		// reuse the same three coordinate column names.
		try {
			fileTable.setName(strings[74]);
			fileSeqCol = fileTable.column_append(strings[19], DataType.Int);
			fileNameCol = fileTable.column_append(strings[67], DataType.Text);
			fileDirCol = fileTable.column_append(strings[0], DataType.Text);
			
			traceTable.setName(strings[7]);
			traceZeroCol = traceTable.column_append(strings[86], DataType.Int);
			traceStepCol = traceTable.column_append(strings[16], DataType.Int);
			traceFileCol = traceTable.column_append(strings[13], DataType.Int);
			traceSeqCol = traceTable.column_append(strings[46], DataType.Int);
			traceNodeCol = traceTable.column_append(strings[15], DataType.Int);
			traceCellXCol = traceTable.column_append(strings[53], DataType.Int);
			traceCellYCol = traceTable.column_append(strings[24], DataType.Int);
			traceValueCol = traceTable.column_append(strings[34], DataType.Float);
			
			traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[79]);
			// The writer takes traceTable as its row layout; traceTable later holds only the batch
			// waiting to be appended.
			traceWriter = new TraceTable_Huge(traceDir, strings[25], traceTable, 8);
			
			nodes.setName(strings[58]);
			nodeNoCol = nodes.column_append(strings[62], DataType.Int);
			nodeRefCol = nodes.column_append(strings[8], DataType.Int);
			nodeCountCol = nodes.column_append(strings[21], DataType.Int);
			nodeFlagCol = nodes.column_append(strings[38], DataType.Int);
			nodeXCol = nodes.column_append(strings[33], DataType.Double);
			nodeYCol = nodes.column_append(strings[100], DataType.Double);
			nodeZCol = nodes.column_append(strings[75], DataType.Double);
			
			points.setName(strings[61]);
			seqNoCol = points.column_append(strings[1], DataType.Int);
			nodeIdCol = points.column_append(strings[10], DataType.Int);
			fileIndexCol = points.column_append(strings[60], DataType.Int);
			kindCol = points.column_append(strings[31], DataType.Int);
			xCoordCol = points.column_append(strings[33], DataType.Double);
			yCoordCol = points.column_append(strings[100], DataType.Double);
			depthCol = points.column_append(strings[75], DataType.Double);
			value1Col = points.column_append(strings[5], DataType.Double);
			value2Col = points.column_append(strings[72], DataType.Double);
			
			return true;
					
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
		}
	}
	/**
	 * Fails when the parameter is absent. Any value that does not match the first fixed string,
	 * ignoring case, is replaced by a second fixed string, so sourceMode always ends as one of two
	 * values.
	 */
	protected boolean readSourceMode() {
		try {
			if (! parameters.string_exists(strings[35])) {
				errorMessage = strings[22];
				hasError = true;
				return false;
			}
			try {
				sourceMode = parameters.string_get(strings[35]);
				if (!sourceMode.equalsIgnoreCase(strings[66])) {
					sourceMode = strings[59];
				}
			} catch (Exception ex) { throw ex; }
			
			return true;
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
	}
	/**
	 * Requires the parameter, normalises gridSize to one of two fixed values, and converts it with
	 * Pecos.gridSize into a bin size that is used for both axes.
	 */
	protected boolean readGridSize() {
		try {
			if (! parameters.string_exists(strings[81])) {
				errorMessage = strings[95];
				hasError = true;
				return false;
			}
			try {
				gridSize = parameters.string_get(strings[32]);
				if (!gridSize.equalsIgnoreCase(strings[4])) {
					gridSize = strings[71];
				}
			} catch (Exception ex) { throw ex; }
			
			double gridBinSize = Pecos.gridSize(gridSize);
			grid.setBinSize(gridBinSize, gridBinSize);
			
			return true;
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
	}
	/**
	 * Fails with a message both when the list parameter is missing and when it has no entries.
	 */
	protected boolean readFileList() {
		try {
			if (!parameters.stringList_exists(strings[6])) {
				errorMessage = strings[3];
				hasError = true;
				return false;
			} 
			else { 
				fileList = parameters.stringList_get(strings[74]);
				int fileCount = fileList.size();
				if (fileCount < 1) {
					errorMessage = strings[14];
					hasError = true;
					return false;
				}
			}
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
		
		return true;
	}
	/**
	 * Refuses to run unless the input directory exists, and refuses when the output directory or
	 * the database path already exists, so nothing earlier is overwritten. It uses dbSuffix, so
	 * readDbSuffix must succeed first.
	 */
	protected boolean checkOutputPaths() {
		try {
			String dbPath;

			if (! parameters.string_exists(strings[52])) {
				errorMessage = strings[57];
				hasError = true;
				return false;
			}
			
			inputDir = parameters.string_get(strings[44]);
			if (! Tools_FileSystem.exists_path(inputDir)) { 
				errorMessage = strings[43];
				hasError = true;
				return false;
			}
			
			dbPath = inputDir + "" + dbSuffix;
			
			outputDir = inputDir + "" + dbSuffix + strings[55];
			if (Tools_FileSystem.exists_path(outputDir)) {
				errorMessage = strings[84];
				hasError = true;
				return false;
			}
			
			if (Tools_FileSystem.exists_path(dbPath)) {
				errorMessage = strings[82];
				hasError = true;
				return false;
			}
			
			return true;
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
	}
	/**
	 * Rejects suffixes of length 0 or 1; for example "x" fails and "xy" passes.
	 */
	protected boolean readDbSuffix() {
		try {
			if (! parameters.string_exists(strings[87])) {
				errorMessage = strings[68];
				hasError = true;
				return false;
			}
			
			dbSuffix = parameters.string_get(strings[78]);
			if (dbSuffix.length() <= 1) {
				errorMessage = strings[39];
				hasError = true;
				return false;
			}
			
			return true;
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
	}
	@Override
	public boolean execute(IProgressMonitor monitor) { 
		try {
			DatabaseConnection db;
			Date date;
			
			String dbDriver = strings[93];
			// The driver is registered globally before any parameters are read or connections
			// opened.
			SharedApplicationData.singleton().setDatabaseDriver(dbDriver);
			
			//Read parameters
			if (!readGridSize()) return false;
			if (!readSourceMode()) return false;
			if (!readFileList()) return false;
			if (!readDbSuffix()) return false;
			// Runs after readDbSuffix, because both path checks are built from dbSuffix.
			if (!checkOutputPaths()) return false;
			
			//Confirm output directory exists
			outputDir = Tools_FileSystem.confirmSubDirectoryExists(inputDir, dbSuffix + strings[48]);
			
			//Create tables
			if (!createTables()) return false;
			
			// Sentinels for "no point seen yet"; node lines read before any point line average
			// against these values.
			lastSeq = -999999;
			lastX = -999999.0;
			lastY = -999999.0;
			
			String fileName;
			// Increments once per non-cancelled file even when loadFile skips a missing file, so
			// it can drift from fileCounter, which only counts files that exist.
			int fileIndex = 1000;
			for (final Iterator<String> iterator = fileList.iterator(); iterator.hasNext(); ) {
				fileName = iterator.next();
				
				// Cancellation skips the remaining files without leaving the loop, so final
				// processing still runs.
				if (this.cancelled) {
				}
				else {
					System.out.println(strings[50] + fileName);

					//Import the file

					loadFile(fileIndex, fileName, monitor);
					
					fileIndex += 1; //Move to next data file
				}
			} //for

			System.out.println(strings[2]);
			MemoryMonitor.singleton().print_runtime("");
			
			//Finish file list
			traceWriter.finishedAppending(null);
			// Released after the last append; later code reads the trace data back through
			// traceDir.
			traceWriter = null;
	
			//Final processing
			
			monitor.setMessage_Level1(strings[85]);

			System.out.println(strings[99]);
			MemoryMonitor.singleton().print_runtime("");
			
			new TraceTable_Huge_Wrapper(traceDir);
			
			monitor.setMessage_Level1(strings[88]);
			
			//Create the path for the data files if it does not yet exist
			String dataFileDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[64]);

			String dbFileDir = Tools_FileSystem.confirmSubDirectoryExists(dataFileDir, strings[94]);
			
			// The file table is saved to the output directory and is also written into the
			// database below.
			fileTable.saveToPath(outputDir);
			
			//Open database
			String path = dbFileDir + strings[89];
			
			db = DriverAdapterFactory.createConfiguredAdapter(false, path);

			// The timing covers writing the points, nodes and file tables.
			long start = System.currentTimeMillis();
			
			System.out.println(strings[11]);
			MemoryMonitor.singleton().print_runtime("");
			
			//Create points table
			db.createTable(points);
			db.writeTable(points, 0);

			System.out.println(strings[17]);
			MemoryMonitor.singleton().print_runtime("");
			
			//Create nodes table
			db.createTable(nodes);
			db.writeTable(nodes, 0);
			db.createTable(fileTable);
			db.writeTable(fileTable, 0);

			long finish = System.currentTimeMillis();
			System.out.println(strings[73] + Long.toString(finish - start));
			
			// Each block adds a column to a table and then runs an SQL statement built with
			// String.format from the string table, with column names as the arguments.
			String table = strings[23];
			String indexName  = strings[54];
			db.addColumn(table, indexName, DataType.Bool);
			String sql = String.format(strings[70],strings[86]);
			db.executeSql(sql);
			
			table = strings[76];
			indexName  = strings[86];
			db.addColumn(table, indexName, DataType.Bool);
			sql = String.format(strings[30],strings[86]);
			db.executeSql(sql);
			
			// Adds three Double columns to the points table, which is named with this same string
			// in createTables.
			table = strings[61];
			indexName  = strings[28];
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[29],strings[40],strings[96]);
			db.executeSql(sql);
			
			indexName  = strings[36];
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[9],strings[47],strings[18]);
			db.executeSql(sql);

			indexName  = strings[97];
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[9],strings[27],strings[20]);
			db.executeSql(sql);

			//Nodes table
			table = strings[58];
			// Adds three Double columns to the nodes table, each named by the text passed as the
			// first format argument.
			String text = strings[40];
			indexName = text;
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[92],text, strings[75]);
			db.executeSql(sql);
			
			text = strings[47];
			indexName = text;
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[49],text, strings[33]);
			db.executeSql(sql);
			
			text = strings[27];
			indexName = text;
			db.addColumn(table, indexName, DataType.Double);
			sql = String.format(strings[49],text, strings[100]);
			db.executeSql(sql);
			 
			//Save the grid
			String gridPath = outputDir + strings[65];
			// Saves the bin size used for every trace cell, beside the output files.
			grid.save(gridPath);
			
			//Create and save data control parameters
			ParameterTree dataControl = new ParameterTree();
			
			date = new Date();
			// The creation time is stored as Date.toString text, not as a number.
			String sourceCreated = date.toString();
			
			dataControl.string_put(strings[45], dbDriver);
			dataControl.string_put(strings[32], gridSize);
			dataControl.string_put(strings[37], sourceMode);
			dataControl.bool_put(strings[98], false);
			dataControl.bool_put(strings[91], true);
			dataControl.bool_put(strings[51], true);

			// Counts are taken after all files are loaded, so they cover the whole import.
			dataControl.int_put(strings[42], points.row_count());
			dataControl.int_put(strings[69], nodes.row_count());
			dataControl.long_put(strings[83], recordCount);
			
			dataControl.string_put(strings[26], strings[63]);
			dataControl.string_put(strings[12], sourceCreated);
			
			String controlPath = outputDir + strings[41];
			dataControl.save(controlPath);
			
			db.close();
			db = null;
			System.gc();
	
			return true;
		}
		catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false; 
		}
	}
	/**
	 * Imports one text file. A missing file returns without a record. Any exception, including a
	 * parse error, is only logged to ExceptionMonitor, so the rest of that file is skipped and
	 * execute continues with the next file. Unrecognised lines are ignored.
	 */
	protected void loadFile(int fileIndex, String fileName, IProgressMonitor monitor) {
		try {
			if (!Tools_FileSystem.exists_file(fileName)) {
				return;
			}
			
			//Add to file table
			String filename = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(filename);
			// Only files that exist consume a file number, and that number is stamped on every
			// trace row from this file.
			fileCounter += 1;
			
			int row = fileTable.row_increment(); 
			fileTable.putInt(row, fileSeqCol, fileCounter); 
			fileTable.putString(row, fileNameCol, file.getName()); 
			fileTable.putString(row, fileDirCol, file.getParent());
			
			String pointCode = strings[80];
			String nodeCode = strings[90];

			//Open the text file
			BufferedReader textReader = new BufferedReader(new FileReader(fileName));
			
			String textLine = textReader.readLine();
			double x, hold, elev;
			
			double value1, value2;
			String traceProgress;
			while (textLine != null) {
				if (this.cancelled) { break;}
				
				ArrayList<String> cells = Tools_Strings.tokenizer(textLine);
				
				// A point line needs at least 7 tokens: code, node ref, x, y, elevation and two
				// values. It also becomes the reference point for the node lines that follow.
				if ((cells.size()>=7) && (cells.get(0).equalsIgnoreCase(pointCode))) {
					pointCounter += 1;
					lastSeq = pointCounter;
					
					int nodeRef = Integer.parseInt(cells.get(1));
					lastX = Double.parseDouble(cells.get(2));
					lastY = Double.parseDouble(cells.get(3));
					elev = Double.parseDouble(cells.get(4));	
					value1 = Double.parseDouble(cells.get(5));
					value2 = Double.parseDouble(cells.get(6));
					
					row = points.row_increment(); 
					points.putInt(row, seqNoCol, pointCounter); 
					points.putInt(row, nodeIdCol, nodeRef);
					points.putInt(row, fileIndexCol, fileIndex);
					// Every point row is stored with kind 1.
					points.putInt(row, kindCol, 1);
					
					points.putDouble(row, xCoordCol, lastX);
					points.putDouble(row, yCoordCol, lastY);
					points.putDouble(row, depthCol, elev);
					points.putDouble(row, value1Col, value1);
					points.putDouble(row, value2Col, value2);
					
					traceProgress = String.format(strings[77], recordCount, 
							points.row_count(), nodes.row_count());
					monitor.setMessage_Level1(traceProgress);
				}
				// A node line needs at least 6 tokens: code, node number, x, y, elevation and a
				// value. Each one produces a trace record, even when the node is already known.
				if ((cells.size()>=6) && (cells.get(0).equalsIgnoreCase(nodeCode))) {
					int node = Integer.parseInt(cells.get(1));
					x = Double.parseDouble(cells.get(2));
					hold = Double.parseDouble(cells.get(3)); //Contains Y
					elev = Double.parseDouble(cells.get(4));	
					value2 = Double.parseDouble(cells.get(5));
					
					// Only the first sighting of a node stores coordinates; later lines for the
					// same node leave its row, count and flag unchanged.
					if (!nodeIndex.containsKey(node)) {
						row = nodes.row_increment(); 
						nodes.putInt(row, nodeNoCol, node);
						nodes.putInt(row, nodeRefCol, node);
						nodes.putInt(row, nodeCountCol, 1);
						nodes.putInt(row, nodeFlagCol, 1);
						nodes.putDouble(row, nodeXCol, x);
						nodes.putDouble(row, nodeYCol, hold);
						nodes.putDouble(row, nodeZCol, elev);
						
						nodeIndex.put(node, row);
					}
					
					//Locate the grid cell at the midpoint between this node and the last point
					x = (x + lastX) / 2;
					// Example: node (100, 40) with last point (110, 60) gives (105, 50); before
					// any point line this averages against the -999999 sentinels.
					hold = (hold + lastY) / 2;
					
					grid.setWorldLocation(x, hold);
					int xCell = grid.P;
					int yCell = grid.Q;
					
					traceCounter += 1;
					row = traceTable.row_increment();
					try {
						traceTable.putInt(row, traceZeroCol, 0);
						traceTable.putInt(row, traceStepCol, traceCounter);
						traceTable.putInt(row, traceFileCol, fileCounter);
						
						// Links the trace record to the most recent point, which may come from an
						// earlier file.
						traceTable.putInt(row, traceSeqCol, lastSeq);
						traceTable.putInt(row, traceNodeCol, node);
						
						traceTable.putInt(row, traceCellXCol, xCell);
						traceTable.putInt(row, traceCellYCol, yCell);
						// The value is narrowed from double to float for storage.
						traceTable.putFloat(row, traceValueCol, (float) value2);
						
						//Flush records to the trace writer every 5000
						if (traceTable.row_count() > 5000) {
							// The test is strictly greater, so a batch is flushed when it reaches
							// 5001 rows.
							traceWriter.appendTable(traceTable);
							traceTable.row_clear(false);
						}
					} catch (Exception ex) { throw ex; }

					// Counted per node line whether or not the batch was flushed.
					recordCount += 1;
				}
				
				textLine = textReader.readLine();
			} //while
			
			try {
				//Flush remaining records to the trace writer
				if (traceTable.row_count() > 0) {
					// Appends the final partial batch so no rows are left behind between files.
					traceWriter.appendTable(traceTable);
					traceTable.row_clear(false);
				}
			} catch (Exception ex) { throw ex; }
			
			textReader.close();
		} catch (Exception ex) { 
			// Errors are logged but hasError is not set, so execute still reports success for the
			// run.
			ExceptionMonitor.add(ex);
		}
	}
	
}
