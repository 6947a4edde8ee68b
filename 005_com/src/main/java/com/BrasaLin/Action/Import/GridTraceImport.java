/*
 * Imports a tokenized text file into in-memory tables, saves them as table files and two
 * databases, and then builds a large trace table from them. run reads and checks the parameters in
 * a fixed order, defines the table columns and opens the trace writer, lets parseInputFile fill
 * the point, line, grid, section, edge and node tables, saves them, and then calls writeTraces.
 * writeTraces pairs node and edge rows through two lookup maps keyed by (section, row), and
 * addTracePoint places each pair in the grid and appends it to a buffer that goes to the trace
 * writer in batches. The column index fields set in createTables are used by every later step, so
 * createTables has to run before any table is filled or read.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase_Compiled;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * An action whose work all happens in run; the fields hold parameter values, the tables with the
 * column indices createTables assigns, and the counters that writeTraces resets.
 */
public class GridTraceImport extends ActionBase_Compiled {

	/**
	 * Folder given by the parameters; the run's output folder is this path followed by runName.
	 */
	protected String dataPath = "";
	protected String runName = "";
	/**
	 * Set by validatePaths; createTables and run create their subfolders beneath it.
	 */
	protected String outputPath = "";
	/**
	 * Subfolder of outputPath for the trace table; set in createTables and passed to the wrapper
	 * at the end of writeTraces.
	 */
	protected String traceFolder = "";

	protected String inputFile = null;
	protected String gridSizeName = "";
	protected String outputModeName = "";

	/**
	 * readGridSize sets its bin size; addTracePoint turns midpoints into the cell indices P and Q
	 * with it, and run saves it to the grid file.
	 */
	protected Grid3D_Conversion grid = new Grid3D_Conversion();

	protected Table_Abstract pointTable = new Table_Memory();
	protected int pointIdCol;
	protected int pointXCol;
	protected int pointYCol;
	protected int pointWeightCol;
	protected int pointFlagCol;

	protected Table_Abstract lineTable = new Table_Memory();
	protected int lineIdCol;
	protected int lineXCol;
	protected int lineYCol;
	protected int lineWeightCol;
	protected int lineFlagCol;
	protected int lineLabelCol;

	/**
	 * One row per section record, tagged with the most recent section header value; writeTraces
	 * reads it for edge sections and edge row ranges.
	 */
	protected Table_Abstract sectionTable = new Table_Memory();
	protected int sectionLineCol;
	protected int sectionStartCol;
	protected int sectionEndCol;
	protected int sectionDepthCol;
	protected int sectionSpacingCol;

	/**
	 * One row per grid record, tagged with the most recent grid header value; writeTraces walks it
	 * to drive the trace loops.
	 */
	protected Table_Abstract gridTable = new Table_Memory();
	protected int gridLineCol;
	protected int gridRowCol;
	protected int gridColCol;
	protected int gridSizeCol;
	protected int gridSpacingCol;

	protected Table_Abstract nodeTable = new Table_Memory();
	protected HashMap_Integer nodeIndexMap = new HashMap_Integer();
	/**
	 * Maps a (section, row) pair to a row index in nodeTable; writeTraces fills it and
	 * addTracePoint reads it.
	 */
	protected HashMap_Integers<Integer> nodeLookupMap = new HashMap_Integers<Integer>();
	protected int nodeIdCol;
	protected int nodeRowCol;
	protected int nodeSectionCol;
	protected int nodeFlagCol;
	protected int nodeXCol;
	protected int nodeYCol;
	protected int nodeWeightCol;

	protected Table_Abstract edgeTable = new Table_Memory();
	protected HashMap_Integer edgeIndexMap = new HashMap_Integer();
	/**
	 * Maps a (section, row) pair to a row index in edgeTable, filled and read the same way as
	 * nodeLookupMap.
	 */
	protected HashMap_Integers<Integer> edgeLookupMap = new HashMap_Integers<Integer>();
	protected int edgeIdCol;
	protected int edgeRowCol;
	protected int edgeSectionCol;
	protected int edgeFlagCol;
	protected int edgeXCol;
	protected int edgeYCol;
	protected int edgeWeightCol;

	/**
	 * Staging table for traces; the trace writer is given it as its layout, and it is emptied
	 * after each batch is appended.
	 */
	protected Table_Abstract traceBuffer = new Table_Memory();
	protected int traceIdCol; 
	protected int traceNodeCol;
	protected int traceEdgeCol;
	protected int traceGridXCol;
	protected int traceGridYCol;
	protected int traceValueCol;

	/**
	 * Counts traces added by addTracePoint; reset in writeTraces and written to the info file by
	 * run.
	 */
	protected int pointCount = 0; 
	/**
	 * Last trace ID handed out; since it is incremented before use, IDs start at 1000, and the
	 * third trace gets 1002.
	 */
	protected int lastTraceId = 999;

	/**
	 * Opened in createTables, appended to in batches, then finished and set to null at the end of
	 * writeTraces.
	 */
	protected TraceTable_Huge traceWriter;

	private static final String[] _strings;

	// Packed, masked string table; decoded once when the class is loaded.
	static {
		// Two packed runs fill one 91-entry array; the second call starts at the index where the
		// first one stopped.
		String[] strings = new String[91];
		int count = decodeStrings("", 20, 21, strings, 0);
		decodeStrings("", 7, 27, strings, count);
		_strings = strings;
	}

	/**
	 * Splits packed into consecutive parts: the first part has firstLength chars, and the char
	 * right after each part gives the length of the next one. Example: with firstLength 3, chars 0
	 * to 2 form part one, char 3 holds the next length n, and chars 4 to 3+n form part two. Each
	 * part is unmasked with seed and stored at target[index]; the return value is the next free
	 * index.
	 */
	private static int decodeStrings(String packed, int firstLength, int seed, String[] target, int index) {
		int length = packed.length();
		int partLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			target[index++] = decodeString(packed.substring(position, position + partLength), seed);
			position += partLength;
			if (position >= length) {
				return index;
			}
			partLength = packed.charAt(position);
		}
	}

	/**
	 * XORs each char with seed combined with a mask that cycles through seven fixed values by
	 * position, so index 7 uses the same mask as index 0; the result is interned.
	 */
	private static String decodeString(String part, int seed) {
		char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 84;
					break;
				case 4:
					mask = 26;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}

	public GridTraceImport() {
		super();
		actionName = _strings[74];
		actionType = 1024;
	}

	@Override
	protected void initialize() {
	}

	/**
	 * Must run after validatePaths, because the trace folder is created under outputPath. Any
	 * exception is logged and copied into the error fields, and the false result stops run.
	 */
	protected boolean createTables() {
		try {
			lineTable.setName(_strings[71]);
			lineIdCol = lineTable.column_append(_strings[76], DataType.Int);
			lineXCol = lineTable.column_append(_strings[84], DataType.Int);
			lineYCol = lineTable.column_append(_strings[79], DataType.Int);
			lineWeightCol = lineTable.column_append(_strings[44], DataType.Float);
			lineFlagCol = lineTable.column_append(_strings[10], DataType.Int);
			lineLabelCol = lineTable.column_append(_strings[49], DataType.Text);
			
			pointTable.setName(_strings[24]);
			pointIdCol = pointTable.column_append(_strings[67], DataType.Int);
			pointXCol = pointTable.column_append(_strings[23], DataType.Int);
			pointYCol = pointTable.column_append(_strings[54], DataType.Int);
			pointWeightCol = pointTable.column_append(_strings[12], DataType.Float);
			pointFlagCol = pointTable.column_append(_strings[18], DataType.Int);

			sectionTable.setName(_strings[6]);
			sectionLineCol = sectionTable.column_append(_strings[6], DataType.Int);
			sectionStartCol = sectionTable.column_append(_strings[67], DataType.Int);
			sectionEndCol = sectionTable.column_append(_strings[23], DataType.Int);
			sectionDepthCol = sectionTable.column_append(_strings[54], DataType.Int);
			sectionSpacingCol = sectionTable.column_append(_strings[12], DataType.Float);

			gridTable.setName(_strings[63]);
			gridLineCol = gridTable.column_append(_strings[6], DataType.Int);
			gridRowCol = gridTable.column_append(_strings[67], DataType.Int);
			gridColCol = gridTable.column_append(_strings[23], DataType.Int);
			gridSizeCol = gridTable.column_append(_strings[54], DataType.Int);
			gridSpacingCol = gridTable.column_append(_strings[12], DataType.Float);

			// traceBuffer's columns have to exist before the writer below is built, since the
			// writer gets traceBuffer as its layout.
			traceBuffer.setName(_strings[77]);
			traceIdCol = traceBuffer.column_append(_strings[53], DataType.Int);
			traceNodeCol = traceBuffer.column_append(_strings[32], DataType.Int);
			traceEdgeCol = traceBuffer.column_append(_strings[25], DataType.Int);
			traceGridXCol = traceBuffer.column_append(_strings[1], DataType.Int);
			traceGridYCol = traceBuffer.column_append(_strings[68], DataType.Int);
			traceValueCol = traceBuffer.column_append(_strings[60], DataType.Float);

			// Open Trace Object for writing
			traceFolder = Tools_FileSystem.confirmSubDirectoryExists(outputPath, _strings[21]);
			traceWriter = new TraceTable_Huge(traceFolder, _strings[78], traceBuffer, 0x8);

			edgeTable.setName(_strings[62]);
			edgeIdCol = edgeTable.column_append(_strings[52], DataType.Int);
			edgeRowCol = edgeTable.column_append(_strings[70], DataType.Int);
			edgeSectionCol = edgeTable.column_append(_strings[57], DataType.Int);
			edgeFlagCol = edgeTable.column_append(_strings[16], DataType.Int);
			edgeXCol = edgeTable.column_append(_strings[89], DataType.Double);
			edgeYCol = edgeTable.column_append(_strings[22], DataType.Double);
			edgeWeightCol = edgeTable.column_append(_strings[81], DataType.Double);

			nodeTable.setName(_strings[90]);
			nodeIdCol = nodeTable.column_append(_strings[11], DataType.Int);
			nodeRowCol = nodeTable.column_append(_strings[26], DataType.Int);
			nodeSectionCol = nodeTable.column_append(_strings[27], DataType.Int);
			nodeFlagCol = nodeTable.column_append(_strings[4], DataType.Int);
			nodeXCol = nodeTable.column_append(_strings[8], DataType.Double);
			nodeYCol = nodeTable.column_append(_strings[82], DataType.Double);
			nodeWeightCol = nodeTable.column_append(_strings[19], DataType.Double);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Needs runName, so readRunName must come first. Fails if the data folder is missing and also
	 * if the output folder already exists, so a run never writes into a folder that is already
	 * there.
	 */
	protected boolean validatePaths() {
		try {
			if (!parameters.string_exists(_strings[72])) {
				errorMessage = _strings[40];
				errorOccurred = true;
				return false;
			}
			dataPath = parameters.string_get(_strings[35]);
			if (!Tools_FileSystem.exists_path(dataPath)) {
				errorMessage = _strings[37];
				errorOccurred = true;
				return false;
			}
			outputPath = dataPath + "" + runName;
			if (Tools_FileSystem.exists_path(outputPath)) {
				errorMessage = _strings[47];
				errorOccurred = true;
				return false;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Any value that does not match the accepted name, ignoring case, is replaced with the
	 * default, so the info file always gets one of two names.
	 */
	protected boolean readOutputMode() {
		try {
			if (!parameters.string_exists(_strings[2])) {
				errorMessage = _strings[33];
				errorOccurred = true;
				return false;
			}
			outputModeName = parameters.string_get(_strings[2]);
			if (!outputModeName.equalsIgnoreCase(_strings[9]))
				outputModeName = _strings[39];
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * As with the output mode, only the accepted name or the default reaches Pecos.gridSize; the
	 * one size is used for both axes, giving square bins.
	 */
	protected boolean readGridSize() {
		try {
			if (!parameters.string_exists(_strings[80])) {
				errorMessage = _strings[88];
				errorOccurred = true;
				return false;
			}
			gridSizeName = parameters.string_get(_strings[80]);
			if (!gridSizeName.equalsIgnoreCase(_strings[55]))
				gridSizeName = _strings[7];

			double binSize = Pecos.gridSize(gridSizeName);
			grid.setBinSize(binSize, binSize);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Fails unless the input path names an existing file; parseInputFile opens it later.
	 */
	protected boolean checkInputFile() {
		try {
			if (!parameters.string_exists(_strings[75])) {
				errorMessage = _strings[56];
				errorOccurred = true;
				return false;
			}
			inputFile = parameters.string_get(_strings[31]);
			if (!Tools_FileSystem.exists_file(inputFile)) {
				errorMessage = _strings[38];
				errorOccurred = true;
				return false;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Rejects a run name of length 0 or 1; the name becomes the last part of outputPath.
	 */
	protected boolean readRunName() {
		try {
			if (!parameters.string_exists(_strings[66])) {
				errorMessage = _strings[69];
				errorOccurred = true;
				return false;
			}
			runName = parameters.string_get(_strings[28]);
			if (runName.length() <= 1) {
				errorMessage = _strings[73];
				errorOccurred = true;
				return false;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Steps run in dependency order: grid size, output mode, input file, run name, then paths
	 * (which need the run name), then tables (which need the output path). The first failing step
	 * returns false with its error fields set.
	 */
	@Override
	public boolean run(IProgressMonitor p) {
		try {
			if (!readGridSize()) return false;
			if (!readOutputMode()) return false;
			if (!checkInputFile()) return false;
			if (!readRunName()) return false;
			if (!validatePaths()) return false;
			if (!createTables()) return false;

			// parseInputFile catches its own exceptions, so a bad line ends parsing early but run
			// still saves whatever rows were read.
			parseInputFile(p);

			// Node and edge tables go two levels down, into a subfolder of a subfolder of the
			// output folder.
			String outputPath2D = Tools_FileSystem.confirmSubDirectoryExists(outputPath, _strings[41]);
			String outputPath3D = Tools_FileSystem.confirmSubDirectoryExists(outputPath2D, _strings[36]);

			// Save tables
			gridTable.saveToPath(outputPath);
			sectionTable.saveToPath(outputPath);
			pointTable.saveToPath(outputPath);
			lineTable.saveToPath(outputPath);
			
			nodeTable.saveToPath(outputPath3D);
			edgeTable.saveToPath(outputPath3D);

			//Save Database
			String databasePath = outputPath + "" + _strings[45];
			// The first database holds the grid, section, point and line tables; each is created,
			// then written starting at row 0.
			Database database = JdbcTableTools.createDefaultSession(false, databasePath);
			database.createTable(gridTable);
			database.writeTable(gridTable, 0);

			database.createTable(sectionTable);
			database.writeTable(sectionTable, 0);

			database.createTable(pointTable);
			database.writeTable(pointTable, 0);

			database.createTable(lineTable);
			database.writeTable(lineTable, 0);
			
			// A second database in the nested folder holds the node and edge tables; only their
			// writes are timed, and the elapsed milliseconds are printed.
			databasePath = outputPath3D + "" + _strings[3];
			database = JdbcTableTools.createDefaultSession(false, databasePath);
			long startTime = System.currentTimeMillis();
			database.createTable(nodeTable);
			database.writeTable(nodeTable, 0);

			database.createTable(edgeTable);
			database.writeTable(edgeTable, 0);
			long endTime = System.currentTimeMillis();
			System.out.println(_strings[43] + Long.toString(endTime - startTime));

			// Runs after the tables are saved; like parseInputFile it logs exceptions itself, so
			// run can still return true after a trace pass that stopped early.
			writeTraces(p);

			// Save Grid file
			String gridFile = outputPath + "" + _strings[0];
			grid.save(gridFile);

			// Save info file
			ParameterTree info = new ParameterTree();
			Date today = new Date();
			String infoText = today.toString();
			info.string_put(_strings[46], gridSizeName);
			info.string_put(_strings[34], outputModeName);
			info.bool_put(_strings[87], false);
			info.bool_put(_strings[30], true);
			info.bool_put(_strings[20], true);
			info.int_put(_strings[42], nodeTable.row_count());
			info.int_put(_strings[61], edgeTable.row_count());
			info.int_put(_strings[50], pointCount);
			info.string_put(_strings[51], _strings[15]);
			info.string_put(_strings[86], infoText);

			String infoFile = outputPath + "" + _strings[17];
			info.save(infoFile);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
		return true;
	}

	/**
	 * Adds one trace for a node and an edge found by (section, row); if either pair is missing
	 * from its lookup map, nothing is added. The trace sits at the midpoint of the two positions:
	 * node (0,0) and edge (10,4) give (5,2), and its cell is read from grid.P and grid.Q after
	 * setWorldLocation.
	 */
	protected void addTracePoint(int nodeSection, int nodeLine, int edgeSection, int edgeLine) {
		try {
			if (!nodeLookupMap.containsKey(nodeSection, nodeLine)) return;
			if (!edgeLookupMap.containsKey(edgeSection, edgeLine)) return;

			int nodeRow = nodeLookupMap.get(nodeSection, nodeLine);
			int edgeRow = edgeLookupMap.get(edgeSection, edgeLine);
			int nodeID = nodeTable.getInt(nodeRow, nodeIdCol);
			int edgeID = edgeTable.getInt(edgeRow, edgeIdCol);

			double nodeX = nodeTable.getDouble(nodeRow, nodeXCol);
			double nodeY = nodeTable.getDouble(nodeRow, nodeYCol);
			double edgeX = edgeTable.getDouble(edgeRow, edgeXCol);
			double edgeY = edgeTable.getDouble(edgeRow, edgeYCol);

			double worldX = 0.5 * (nodeX + edgeX);
			double worldY = 0.5 * (nodeY + edgeY);

			grid.setWorldLocation(worldX, worldY);

			int p = grid.P;
			int q = grid.Q;

			// The ID and the trace count advance together, one step per added trace.
			lastTraceId++;
			pointCount++;

			int row = traceBuffer.row_increment();
			traceBuffer.putInt(row, traceIdCol, lastTraceId);
			traceBuffer.putInt(row, traceNodeCol, nodeID);
			traceBuffer.putInt(row, traceEdgeCol, edgeID);
			traceBuffer.putInt(row, traceGridXCol, p);
			traceBuffer.putInt(row, traceGridYCol, q);
			// Every trace row gets -9999 in its value column.
			traceBuffer.putFloat(row, traceValueCol, -9999.0F);

			// The buffer is flushed once it passes 5000 rows, so each full batch holds 5001 rows;
			// row_clear empties it for reuse, and writeTraces flushes the last partial batch.
			if (traceBuffer.row_count() > 5000) {
				traceWriter.appendTable(traceBuffer);
				traceBuffer.row_clear(false);
			}
				
		}
		catch (Exception e) {
			// Errors are only logged, and the loops in writeTraces go on with the next pair.
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Builds the lookup maps, crosses every grid row with the section rows of the same line, and
	 * hands each node and edge pair to addTracePoint. It then flushes the buffer and finishes the
	 * writer; progress goes to the monitor, and exceptions are only logged.
	 */
	protected void writeTraces(IProgressMonitor p) {
		try {
			p.setMessage_Level1(_strings[48]);

			// Reset so trace IDs restart at 1000 and the count starts at 0.
			lastTraceId = 999;
			pointCount = 0;

			// Both maps key each table row index by its (section, row) values, which addTracePoint
			// later uses to find node and edge rows.
			for (int i = 0; i < nodeTable.row_count(); i++) {
				int section = nodeTable.getInt(i, nodeSectionCol);
				int line = nodeTable.getInt(i, nodeRowCol);
				nodeLookupMap.put(new Integer(i), section, line);
			}

			for (int i = 0; i < edgeTable.row_count(); i++) {
				int section = edgeTable.getInt(i, edgeSectionCol);
				int line = edgeTable.getInt(i, edgeRowCol);
				edgeLookupMap.put(new Integer(i), section, line);
			}

			for (int gridIndex = 0; gridIndex < gridTable.row_count(); gridIndex++) {

				// Percent done is based on grid rows only: row 5 of 20 reports 25.
				double percent = 100.0 * gridIndex / gridTable.row_count();
				p.setPercentDone(percent);

				// For each grid row, the node section is the grid record's first field, and node
				// rows run from its second to its third field. Each section row with the same line
				// value gives an edge section (its first field) and edge rows (second to third
				// field), and every node row is paired with every edge row.
				int gridLine = gridTable.getInt(gridIndex, gridLineCol);
				int gridRow = gridTable.getInt(gridIndex, gridRowCol);
				int gridStart = gridTable.getInt(gridIndex, gridColCol);
				int gridEnd = gridTable.getInt(gridIndex, gridSizeCol);
				float gridSpacing = gridTable.getFloat(gridIndex, gridSpacingCol);

				// Spacing below 0.5 rounds to 0, so it is raised to 1 to keep the loop advancing;
				// 0.4 steps by 1 and 2.6 by 3.
				int gridStep = Math.round(gridSpacing);
				gridStep = Math.max(gridStep, 1);

				for (int i = 0; i < sectionTable.row_count(); i++) {
					int line = sectionTable.getInt(i, sectionLineCol);
					// A grid row with no section row of the same line produces no traces.
					if (line == gridLine) {
						int sectionRow = sectionTable.getInt(i, sectionStartCol);
						int sectionStart = sectionTable.getInt(i, sectionEndCol);
						int sectionEnd = sectionTable.getInt(i, sectionDepthCol);
						float sectionSpacing = sectionTable.getFloat(i, sectionSpacingCol);

						int sectionStep = Math.round(sectionSpacing);
						sectionStep = Math.max(sectionStep, 1);

						for (int nodeLine = gridStart; nodeLine <= gridEnd; nodeLine += gridStep) {
							for (int edgeLine = sectionStart; edgeLine <= sectionEnd; edgeLine += sectionStep)
								addTracePoint(gridRow, nodeLine, sectionRow, edgeLine);
						}
					}
				}

				// Shows the running total: lastTraceId + 1 - 1000 is the number of IDs handed out,
				// so 1002 after three traces shows 3.
				String message = String.format(_strings[59], Integer.valueOf(lastTraceId + 1 - 1000));
				System.out.println(message);
				p.setMessage_Level2(message);
			}
			// Writes the rows still below the batch limit.
			if (traceBuffer.row_count() > 0) {
				traceWriter.appendTable(traceBuffer);
				traceBuffer.row_clear(false);
			}

			// The writer is finished before the wrapper below is built on the same folder.
			traceWriter.finishedAppending(null);
			traceWriter = null;

			p.setMessage_Level1(_strings[58]);
			new TraceTable_Huge_Wrapper(traceFolder);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	/**
	 * Reads the file line by line until its end or until cancelled is set, checking each line's
	 * first token against each record name, ignoring case; a line with too few tokens for its type
	 * is skipped. Header lines set gridLine and sectionLine, which later grid and section records
	 * copy, so a record before any header gets -9999. A parse error stops reading and is only
	 * logged.
	 */
	protected void parseInputFile(IProgressMonitor p) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(inputFile));
			String sz = r.readLine();
			
			int gridLine = -9999;
			int sectionLine = -9999;

			// Node and edge IDs start at 1000, because each counter is incremented before use.
			int startNodeID = 999;
			int startEdgeID = 999;

			while (sz != null && !cancelled) {
				ArrayList<String> words = Tools_Strings.tokenizer(sz);

				if (words.size() >= 6 && words.get(0).equalsIgnoreCase(_strings[5])) {
					int id = Integer.parseInt(words.get(1));
					int x = Integer.parseInt(words.get(2));
					int y = Integer.parseInt(words.get(3));
					float weight = Float.parseFloat(words.get(4));
					int flag = Integer.parseInt(words.get(5));

					int row = pointTable.row_increment();
					pointTable.putInt(row, pointIdCol, id);
					pointTable.putInt(row, pointXCol, x);
					pointTable.putInt(row, pointYCol, y);
					pointTable.putFloat(row, pointWeightCol, weight);
					pointTable.putInt(row, pointFlagCol, flag);
				}
				if (words.size() >= 7 && words.get(0).equalsIgnoreCase(_strings[64])){
					int id = Integer.parseInt(words.get(1));
					int x = Integer.parseInt(words.get(2));
					int y = Integer.parseInt(words.get(3));
					float weight = Float.parseFloat(words.get(4));
					int flag = Integer.parseInt(words.get(5));
					String label = words.get(6);

					int row = lineTable.row_increment();
					lineTable.putInt(row, lineIdCol, id);
					lineTable.putInt(row, lineXCol, x);
					lineTable.putInt(row, lineYCol, y);
					lineTable.putFloat(row, lineWeightCol, weight);
					lineTable.putInt(row, lineFlagCol, flag);
					lineTable.putString(row, lineLabelCol, label);
				}
				if (words.size() >= 2 && words.get(0).equalsIgnoreCase(_strings[65]))
					gridLine = Integer.parseInt(words.get(1));
				if (words.size() >= 5 && words.get(0).equalsIgnoreCase(_strings[13])) {
					int row = Integer.parseInt(words.get(1));
					int start = Integer.parseInt(words.get(2));
					int end = Integer.parseInt(words.get(3));
					float spacing = Float.parseFloat(words.get(4));

					int tableRow = gridTable.row_increment();
					gridTable.putInt(tableRow, gridLineCol, gridLine);
					gridTable.putInt(tableRow, gridRowCol, row);
					gridTable.putInt(tableRow, gridColCol, start);
					gridTable.putInt(tableRow, gridSizeCol, end);
					gridTable.putFloat(tableRow, gridSpacingCol, spacing);
				}
				if (words.size() >= 2 && words.get(0).equalsIgnoreCase(_strings[14]))
					sectionLine = Integer.parseInt(words.get(1));
				if (words.size() >= 5 && words.get(0).equalsIgnoreCase(_strings[29])) {
					int start = Integer.parseInt(words.get(1));
					int end = Integer.parseInt(words.get(2));
					int depth = Integer.parseInt(words.get(3));
					float spacing = Float.parseFloat(words.get(4));
					
					int tableRow = sectionTable.row_increment();
					sectionTable.putInt(tableRow, sectionLineCol, sectionLine);
					sectionTable.putInt(tableRow, sectionStartCol, start);
					sectionTable.putInt(tableRow, sectionEndCol, end);
					sectionTable.putInt(tableRow, sectionDepthCol, depth);
					sectionTable.putFloat(tableRow, sectionSpacingCol, spacing);
				}
				// Expands one range record into evenly spaced edge rows, with positions
				// interpolated between the start and end points. Example: rows 10 to 20 with
				// spacing 5 give step 5 and 1 + 10 / 5 = 3 rows at 10, 15 and 20; with start x 0
				// and end x 100, dwdx is 10 and x is 0, 50 and 100.
				if (words.size() >= 10 && words.get(0).equalsIgnoreCase(_strings[83])) {
					int section = Integer.parseInt(words.get(1));
					int nodeStart = Integer.parseInt(words.get(2));
					int nodeEnd = Integer.parseInt(words.get(3));
					float nodeSpacing = Float.parseFloat(words.get(4));
					int nodeStep = Math.round(nodeSpacing);
					nodeStep = Math.max(nodeStep, 1);
					double startX = Double.parseDouble(words.get(5));
					double startY = Double.parseDouble(words.get(6));
					double endX = Double.parseDouble(words.get(7));
					double endY = Double.parseDouble(words.get(8));
					double nodeWeight = Double.parseDouble(words.get(9));
					double dwdx = 0;
					double dwdy = 0;
					// A single-row or reversed range keeps zero slopes, which avoids dividing by
					// zero; if end is below start by at least one step, nodeCount is 0 or less and
					// no rows are added.
					if (nodeEnd > nodeStart) {
						dwdx = (endX - startX) / (nodeEnd - nodeStart);
						dwdy = (endY - startY) / (nodeEnd - nodeStart);
					}
					// Integer division drops the remainder: rows 10 to 21 with step 5 still give 3
					// rows, ending at 20.
					int nodeCount = 1 + (nodeEnd - nodeStart) / nodeStep;
					for (int i = 0; i < nodeCount; i++) {
						startEdgeID++;
						int nodeRow = nodeStart + i * nodeStep;
						double nodeX = startX + dwdx * (nodeRow - nodeStart);
						double nodeY = startY + dwdy * (nodeRow - nodeStart);

						int row = edgeTable.row_increment();
						edgeTable.putInt(row, edgeIdCol, startEdgeID);
						edgeTable.putInt(row, edgeRowCol, nodeRow);
						edgeTable.putInt(row, edgeSectionCol, section);
						edgeTable.putInt(row, edgeFlagCol, 1);
						edgeTable.putDouble(row, edgeXCol, nodeX);
						edgeTable.putDouble(row, edgeYCol, nodeY);
						edgeTable.putDouble(row, edgeWeightCol, nodeWeight);
					}
				}
				// Same expansion as the record above, but the rows go to nodeTable with IDs taken
				// from startNodeID.
				if (words.size() >= 10 && words.get(0).equalsIgnoreCase(_strings[85])) {
					int section = Integer.parseInt(words.get(1));
					int nodeStart = Integer.parseInt(words.get(2));
					int nodeEnd = Integer.parseInt(words.get(3));
					float nodeSpacing = Float.parseFloat(words.get(4));
					int nodeStep = Math.round(nodeSpacing);
					nodeStep = Math.max(nodeStep, 1);
					double startX = Double.parseDouble(words.get(5));
					double startY = Double.parseDouble(words.get(6));
					double endX = Double.parseDouble(words.get(7));
					double endY = Double.parseDouble(words.get(8));
					double nodeWeight = Double.parseDouble(words.get(9));
					double dwdx = 0;
					double dwdy = 0;
					if (nodeEnd > nodeStart) {
						dwdx = (endX - startX) / (nodeEnd - nodeStart);
						dwdy = (endY - startY) / (nodeEnd - nodeStart);
					}
					int nodeCount = 1 + (nodeEnd - nodeStart) / nodeStep;
					for (int i = 0; i < nodeCount; i++) {
						startNodeID++;
						int nodeRow = nodeStart + i * nodeStep;
						double nodeX = startX + dwdx * (nodeRow - nodeStart);
						double nodeY = startY + dwdy * (nodeRow - nodeStart);

						int row = nodeTable.row_increment();
						nodeTable.putInt(row, nodeIdCol, startNodeID);
						nodeTable.putInt(row, nodeRowCol, nodeRow);
						nodeTable.putInt(row, nodeSectionCol, section);
						nodeTable.putInt(row, nodeFlagCol, 1);
						nodeTable.putDouble(row, nodeXCol, nodeX);
						nodeTable.putDouble(row, nodeYCol, nodeY);
						nodeTable.putDouble(row, nodeWeightCol, nodeWeight);
					}
				}
				sz = r.readLine();
			}
			r.close();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
