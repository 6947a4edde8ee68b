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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImportAction
	extends
		com.BrasaLin.Action.ActionBase
{

	///////////////////////////////////////////////////////////
	// Configuration

	protected String sourcePath = "";
	protected String runName = "";
	protected String workPath = "";
	protected String tracePath = "";

	protected String inputFile = null;

	protected String gridSize = "";
	protected String mode = "";

	protected Grid3D_Conversion grid = new Grid3D_Conversion();

	///////////////////////////////////////////////////////////
	// Network Tables

	protected Table_Abstract nodeTable = new Table_Memory();
	protected int nodeIdColumn;
	protected int nodeZoneColumn;
	protected int nodeTypeColumn;
	protected int nodeDistanceColumn;
	protected int nodeCapacityColumn;

	protected Table_Abstract linkTable = new Table_Memory();
	protected int linkIdColumn;
	protected int linkFromColumn;
	protected int linkToColumn;
	protected int linkLengthColumn;
	protected int linkLanesColumn;
	protected int linkNameColumn;

	protected Table_Abstract turnTable = new Table_Memory();
	protected int turnIdColumn;
	protected int turnFromColumn;
	protected int turnViaColumn;
	protected int turnToColumn;
	protected int turnDistanceColumn;

	protected Table_Abstract segmentTable = new Table_Memory();
	protected int segmentIdColumn;
	protected int segmentFromColumn;
	protected int segmentToColumn;
	protected int segmentLanesColumn;
	protected int segmentDistanceColumn;

	///////////////////////////////////////////////////////////
	// Zone Tables

	protected Table_Abstract originTable = new Table_Memory();
	protected HashMap_Integer originIndex = new HashMap_Integer();
	protected HashMap_Integers<Integer> originLookup = new HashMap_Integers<Integer>();
	protected int originIdColumn;
	protected int originKeyColumn;
	protected int originZoneColumn;
	protected int originTypeColumn;
	protected int originXColumn;
	protected int originYColumn;
	protected int originWeightColumn;

	protected Table_Abstract destinationTable = new Table_Memory();
	protected HashMap_Integer destinationIndex = new HashMap_Integer();
	protected HashMap_Integers<Integer> destinationLookup = new HashMap_Integers<Integer>();
	protected int destIdColumn;
	protected int destKeyColumn;
	protected int destZoneColumn;
	protected int destTypeColumn;
	protected int destXColumn;
	protected int destYColumn;
	protected int destWeightColumn;

	///////////////////////////////////////////////////////////
	// Trace Table

	protected Table_Abstract traceBuffer = new Table_Memory();

	protected int recordIdColumn;
	protected int originColumn;
	protected int destinationColumn;
	protected int gridPColumn;
	protected int gridQColumn;
	protected int valueColumn;

	protected int traceCount = 0;

	///////////////////////////////////////////////////////////
	// Support Variables

	protected int recordCounter = 999;
	protected TraceTable_Huge traceWriter;

	///////////////////////////////////////////////////////////
	// Constructor

	public TraceImportAction()
	{
		// Store the action name
		this.actionName = STRINGS[4];
		this.bufferSize = 1024;
	}

	///////////////////////////////////////////////////////////
	// Process

	@Override
	protected void initialize()
	{
	}

	protected boolean createTables()
	{
		try
		{
			// Link Table
			this.linkTable.setName(STRINGS[69]);
			this.linkIdColumn = this.linkTable.column_append(STRINGS[18], DataType.Int);
			this.linkFromColumn = this.linkTable.column_append(STRINGS[48], DataType.Int);
			this.linkToColumn = this.linkTable.column_append(STRINGS[45], DataType.Int);
			this.linkLengthColumn = this.linkTable.column_append(STRINGS[22], DataType.Float);
			this.linkLanesColumn = this.linkTable.column_append(STRINGS[64], DataType.Int);
			this.linkNameColumn = this.linkTable.column_append(STRINGS[12], DataType.Text);

			// Node Table
			this.nodeTable.setName(STRINGS[27]);
			this.nodeIdColumn = this.nodeTable.column_append(STRINGS[37], DataType.Int);
			this.nodeZoneColumn = this.nodeTable.column_append(STRINGS[38], DataType.Int);
			this.nodeTypeColumn = this.nodeTable.column_append(STRINGS[79], DataType.Int);
			this.nodeDistanceColumn = this.nodeTable.column_append(STRINGS[17], DataType.Float);
			this.nodeCapacityColumn = this.nodeTable.column_append(STRINGS[58], DataType.Int);

			// Turn Table
			this.turnTable.setName(STRINGS[75]);
			this.turnIdColumn = this.turnTable.column_append(STRINGS[75], DataType.Int);
			this.turnFromColumn = this.turnTable.column_append(STRINGS[37], DataType.Int);
			this.turnViaColumn = this.turnTable.column_append(STRINGS[38], DataType.Int);
			this.turnToColumn = this.turnTable.column_append(STRINGS[79], DataType.Int);
			this.turnDistanceColumn = this.turnTable.column_append(STRINGS[17], DataType.Float);

			// Segment Table
			this.segmentTable.setName(STRINGS[70]);
			this.segmentIdColumn = this.segmentTable.column_append(STRINGS[75], DataType.Int);
			this.segmentFromColumn = this.segmentTable.column_append(STRINGS[37], DataType.Int);
			this.segmentToColumn = this.segmentTable.column_append(STRINGS[38], DataType.Int);
			this.segmentLanesColumn = this.segmentTable.column_append(STRINGS[79], DataType.Int);
			this.segmentDistanceColumn = this.segmentTable.column_append(STRINGS[17], DataType.Float);

			// Traces
			this.traceBuffer.setName(STRINGS[67]);
			this.recordIdColumn = this.traceBuffer.column_append(STRINGS[25], DataType.Int);
			this.originColumn = this.traceBuffer.column_append(STRINGS[49], DataType.Int);
			this.destinationColumn = this.traceBuffer.column_append(STRINGS[57], DataType.Int);
			this.gridPColumn = this.traceBuffer.column_append(STRINGS[90], DataType.Int);
			this.gridQColumn = this.traceBuffer.column_append(STRINGS[92], DataType.Int);
			this.valueColumn = this.traceBuffer.column_append(STRINGS[5], DataType.Float);

			this.tracePath = Tools_FileSystem.confirmSubDirectoryExists(this.workPath, STRINGS[15]);
			this.traceWriter = new TraceTable_Huge(this.tracePath, STRINGS[51], traceBuffer, 8);

			// Destination Table
			this.destinationTable.setName(STRINGS[10]);
			this.destIdColumn = this.destinationTable.column_append(STRINGS[72], DataType.Int);
			this.destKeyColumn = this.destinationTable.column_append(STRINGS[13], DataType.Int);
			this.destZoneColumn = this.destinationTable.column_append(STRINGS[82], DataType.Int);
			this.destTypeColumn = this.destinationTable.column_append(STRINGS[52], DataType.Int);
			this.destXColumn = this.destinationTable.column_append(STRINGS[76], DataType.Double);
			this.destYColumn = this.destinationTable.column_append(STRINGS[29], DataType.Double);
			this.destWeightColumn = this.destinationTable.column_append(STRINGS[65], DataType.Double);

			// Origin Table
			this.originTable.setName(STRINGS[3]);
			this.originIdColumn = this.originTable.column_append(STRINGS[77], DataType.Int);
			this.originKeyColumn = this.originTable.column_append(STRINGS[73], DataType.Int);
			this.originZoneColumn = this.originTable.column_append(STRINGS[56], DataType.Int);
			this.originTypeColumn = this.originTable.column_append(STRINGS[60], DataType.Int);
			this.originXColumn = this.originTable.column_append(STRINGS[46], DataType.Double);
			this.originYColumn = this.originTable.column_append(STRINGS[80], DataType.Double);
			this.originWeightColumn = this.originTable.column_append(STRINGS[62], DataType.Double);

			return true;
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean resolveWorkPath()
	{
		try
		{
			// Check that a Source Path parameter was provided
			if (this.parameters.string_exists(STRINGS[39]) == false)
			{
				this.errorMessage = STRINGS[47];
				this.failed = true;
				return false;
			}

			// Make sure the Source Path is valid
			this.sourcePath = this.parameters.string_get(STRINGS[68]);

			if (Tools_FileSystem.exists_path(this.sourcePath) == false)
			{
				this.errorMessage = STRINGS[0];
				this.failed = true;
				return false;
			}

			// Assemble the Work Path
			this.workPath = sourcePath + "" + this.runName;

			// Make sure the Work Path doesn't exist yet
			if (Tools_FileSystem.exists_path(this.workPath) == true)
			{
				this.errorMessage = STRINGS[11];
				this.failed = true;
				return false;
			}

			// If so, return true
			return true;
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readMode()
	{
		try
		{
			// Check to ensure they've provided a Mode
			if (this.parameters.string_exists(STRINGS[7]) == false)
			{
				this.errorMessage = STRINGS[43];
				this.failed = true;
				return false;
			}

			// Make sure the mode is valid
			this.mode = this.parameters.string_get(STRINGS[91]);
			if (this.mode.equalsIgnoreCase(STRINGS[53]) == false) this.mode = STRINGS[81];

			return true;
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readGridSize()
	{
		try
		{
			// Check to ensure they've provided a Grid Size
			if (this.parameters.string_exists(STRINGS[42]) == false)
			{
				this.errorMessage = STRINGS[54];
				this.failed = true;
				return false;
			}

			// Make sure the Grid Size is valid
			this.gridSize = this.parameters.string_get(STRINGS[42]);
			if (this.gridSize.equalsIgnoreCase(STRINGS[84]) == false) this.gridSize = STRINGS[35];

			// Set the Grid's Bin Size
			double binSize = Pecos.gridSize(this.gridSize);
			this.grid.setBinSize(binSize, binSize);

			return true;
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readInputFile()
	{
		try
		{
			// Check to see if there is a specified input file
			if (this.parameters.string_exists(STRINGS[31]) == false)
			{
				this.errorMessage = STRINGS[24];
				this.failed = true;
				return false;
			}

			// Make sure the Input File is valid
			this.inputFile = this.parameters.string_get(STRINGS[21]);
			if (Tools_FileSystem.exists_file(this.inputFile) == false)
			{
				this.errorMessage = STRINGS[59];
				this.failed = true;
				return false;
			}

			return true;
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readRunName()
	{
		try
		{
			// Check to see if they've provided a Run Name
			if (this.parameters.string_exists(STRINGS[87]) == false)
			{
				this.errorMessage = STRINGS[23];
				this.failed = true;
				return false;
			}

			// Read the Run Name
			this.runName = this.parameters.string_get(STRINGS[34]);

			// Check to see if the Run Name is valid
			if (this.runName.length() <= 1)
			{
				this.errorMessage = STRINGS[78];
				this.failed = true;
				return false;
			}
			else
			{
				return true;
			}
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	@Override
	public boolean execute(IProgressMonitor progressMonitor)
	{
		try
		{

			// Check for the specified Grid Size
			if (this.readGridSize() == false) return false;

			// Check for the specified Mode
			if (this.readMode() == false) return false;

			// Check for the specified Input File
			if (this.readInputFile() == false) return false;

			// Check for the specified Run Name
			if (this.readRunName() == false) return false;

			// Now from the Source and Run Name, assemble the Work Path
			if (this.resolveWorkPath() == false) return false;

			// Build the tables
			if (this.createTables() == false) return false;

			// Load the Input Data
			this.loadInputData(progressMonitor);

			// Add sub-directories to the Work Path
			String zonePath = Tools_FileSystem.confirmSubDirectoryExists(this.workPath, STRINGS[1]);
			zonePath = Tools_FileSystem.confirmSubDirectoryExists(zonePath, STRINGS[74]);

			// Now that we have data in the Segment Table, write it out to the Work Path
			String path = this.workPath;
			this.segmentTable.saveToPath(path);
			path = this.workPath;
			this.turnTable.saveToPath(path);

			// Now that we have data in the Node Table, write it out to the Work Path
			path = this.workPath;
			this.nodeTable.saveToPath(path);

			// Now that we have data in the Link Table, write it out to the Work Path
			path = this.workPath;
			this.linkTable.saveToPath(path);

			// Now that we have data in the Origin Table, write it out to the Zones Path
			path = zonePath;
			this.originTable.saveToPath(path);

			// Now that we have data in the Destination Table, write it out to the Zones Path
			path = zonePath;
			this.destinationTable.saveToPath(path);

			String databasePath = this.workPath + STRINGS[44];
			DatabaseConnection database = JdbcExportHelper.createSource(STRINGS[2], false, databasePath);

			// Write out the Network and Turn tables to a Database
			database.createTable(this.segmentTable);
			database.writeTable(this.segmentTable, 0);
			database.createTable(this.turnTable);
			database.writeTable(this.turnTable, 0);
			database.createTable(this.nodeTable);
			database.writeTable(this.nodeTable, 0);
			database.createTable(this.linkTable);
			database.writeTable(this.linkTable, 0);

			databasePath = zonePath + STRINGS[66];
			database = JdbcExportHelper.createSource(STRINGS[26], false, databasePath);

			long startTime = System.currentTimeMillis();

			// Write out the Origin and Destination tables to a Database
			database.createTable(this.originTable);
			database.writeTable(this.originTable, 0);
			database.createTable(this.destinationTable);
			database.writeTable(this.destinationTable, 0);

			long endTime = System.currentTimeMillis();
			System.out.println(STRINGS[8] + Long.toString(endTime - startTime));

			// Build the traces
			this.buildTraces(progressMonitor);

			// Save the Grid
			String fullName = this.workPath + STRINGS[6];
			this.grid.save(fullName);

			// Write out a summary of the run
			ParameterTree summary = new ParameterTree();

			String summaryCreated = (new Date()).toString();

			// Write out the Grid Size, Mode and flags
			summary.string_put(STRINGS[61], this.gridSize);
			summary.string_put(STRINGS[91], this.mode);
			summary.bool_put(STRINGS[83], false);
			summary.bool_put(STRINGS[55], true);
			summary.bool_put(STRINGS[30], true);

			// Write out Traces Information
			summary.int_put(STRINGS[19], this.originTable.row_count());
			summary.int_put(STRINGS[14], this.destinationTable.row_count());
			summary.int_put(STRINGS[89], this.traceCount);

			// Write out a status value and the current date
			summary.string_put(STRINGS[36], STRINGS[16]);
			summary.string_put(STRINGS[86], summaryCreated);

			// Write the summary to the WorkPath
			String summaryFile = this.workPath + STRINGS[71];
			summary.save(summaryFile);

			return true;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
			this.errorMessage = exception.getMessage();
			this.failed = true;
			return false;
		}
	}

	///////////////////////////////////////////////////////////
	// Trace Builder Helper

	protected void recordTrace(int originP, int originQ, int destinationP, int destinationQ)
	{
		try
		{
			if (this.originLookup.containsKey(originP, originQ) == false) return;
			if (this.destinationLookup.containsKey(destinationP, destinationQ) == false) return;

			// Get the Origin Table Id
			int originRow = this.originLookup.get(originP, originQ);

			// Get the Destination Table Id
			int destinationRow = this.destinationLookup.get(destinationP, destinationQ);

			int originId = this.originTable.getInt(originRow, this.originIdColumn);
			int destinationId = this.destinationTable.getInt(destinationRow, this.destIdColumn);

			// Get the Origin Location
			double originX = this.originTable.getDouble(originRow, this.originXColumn);
			double originY = this.originTable.getDouble(originRow, this.originYColumn);

			// Get the Destination Location
			double destinationX = this.destinationTable.getDouble(destinationRow, this.destXColumn);
			double destinationY = this.destinationTable.getDouble(destinationRow, this.destYColumn);

			// Calculate the Midpoint between the Origin and Destination
			double traceX = 0.5 * (originX + destinationX);
			double traceY = 0.5 * (originY + destinationY);

			// Update the Grid and Get the P and Q Values
			this.grid.setWorldLocation(traceX, traceY);
			int p = this.grid.P;
			int q = this.grid.Q;

			this.recordCounter++;
			this.traceCount++;

			// Create a Trace Record and Save it
			int row = this.traceBuffer.row_increment();

			this.traceBuffer.putInt(row, this.recordIdColumn, this.recordCounter);
			this.traceBuffer.putInt(row, this.originColumn, originId);
			this.traceBuffer.putInt(row, this.destinationColumn, destinationId);
			this.traceBuffer.putInt(row, this.gridPColumn, p);
			this.traceBuffer.putInt(row, this.gridQColumn, q);
			this.traceBuffer.putFloat(row, this.valueColumn, -9999.0F);

			// Check for Table Full Condition
			if (this.traceBuffer.row_count() > 5000)
			{
				this.traceWriter.appendTable(this.traceBuffer);
				this.traceBuffer.row_clear(false);
			}
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	protected void buildTraces(IProgressMonitor progressMonitor)
	{
		try
		{
			progressMonitor.setMessage_Level1(STRINGS[28]);

			this.recordCounter = 999;
			this.traceCount = 0;

			int row;
			int zone;
			int key;

			String message;

			// Construct the Origin Lookup
			for (row = 0; row < this.originTable.row_count(); ++row)
			{
				zone = this.originTable.getInt(row, this.originZoneColumn);
				key = this.originTable.getInt(row, this.originKeyColumn);
				this.originLookup.put(new Integer(row), zone, key);
			}

			// Construct the Destination Lookup
			for (row = 0; row < this.destinationTable.row_count(); ++row)
			{
				zone = this.destinationTable.getInt(row, this.destZoneColumn);
				key = this.destinationTable.getInt(row, this.destKeyColumn);
				this.destinationLookup.put(new Integer(row), zone, key);
			}

			// Step 1: Process of the All the Segments
			int segmentId;
			int segmentFrom, segmentTo;
			int segmentLanes;
			float segmentDistance;
			int gridStep;

			// Turn Data
			int turnId;
			int turnFrom, turnVia, turnTo;
			float turnDistance;
			int turnStep;
			double percentComplete;

			// Process Each Segment
			for (int segmentRow = 0; segmentRow < this.segmentTable.row_count(); ++segmentRow)
			{
				// Update Percent Complete
				percentComplete = (100.0 * segmentRow) / this.segmentTable.row_count();
				progressMonitor.setPercentDone(percentComplete);

				// Extract Data
				segmentId = this.segmentTable.getInt(segmentRow, this.segmentIdColumn);
				segmentFrom = this.segmentTable.getInt(segmentRow, this.segmentFromColumn);
				segmentTo = this.segmentTable.getInt(segmentRow, this.segmentToColumn);
				segmentLanes = this.segmentTable.getInt(segmentRow, this.segmentLanesColumn);
				segmentDistance = this.segmentTable.getFloat(segmentRow, this.segmentDistanceColumn);

				gridStep = Math.round(segmentDistance);

				// Protect against grid steps less than one.
				gridStep = Math.max(gridStep, 1);

				// Find all the turns that apply to this segment
				for (int turnRow = 0; turnRow < turnTable.row_count(); ++turnRow)
				{
					turnId = turnTable.getInt(turnRow, this.turnIdColumn);
					if (turnId != segmentId) continue;

					turnFrom = this.turnTable.getInt(turnRow, this.turnFromColumn);
					turnVia = this.turnTable.getInt(turnRow, this.turnViaColumn);
					turnTo = this.turnTable.getInt(turnRow, this.turnToColumn);

					turnDistance = this.turnTable.getFloat(turnRow, this.turnDistanceColumn);

					turnStep = Math.round(turnDistance);

					// Protect against grid steps less than one.
					turnStep = Math.max(turnStep, 1);

					// Calculate all the Turn Traces for this Up-Stream Lane/Down-Stream Lane Pair
					for (int upStreamLane = segmentTo; upStreamLane <= segmentLanes; upStreamLane += gridStep)
					{
						for (int downStreamLane = turnVia; downStreamLane <= turnTo; downStreamLane += turnStep)
						{
							// Create Each Valid Individual Trace
							this.recordTrace(segmentFrom, upStreamLane, turnFrom, downStreamLane);
						}
					}
				}

				row = ((recordCounter + 1) - 1000);
				message = String.format(STRINGS[9], row);

				System.out.println(message);
				progressMonitor.setMessage_Level2(message);
			}

			// Write out any remaining traces.
			if (this.traceBuffer.row_count() > 0)
			{
				this.traceWriter.appendTable(this.traceBuffer);
				this.traceBuffer.row_clear(false);
			}
			// Finish appending to the trace table
			this.traceWriter.finishedAppending(null);
			this.traceWriter = null;
			// Open a wrapper on the finished trace table
			progressMonitor.setMessage_Level1(STRINGS[32]);
			new TraceTable_Huge_Wrapper(this.tracePath);
		}
		// Handle any Error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	///////////////////////////////////////////////////////////
	// Input File Manager

	protected void loadInputData(IProgressMonitor progressMonitor)
	{
		// Create a File Reader
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(this.inputFile));

			int row;
			int key;
			int zone;
			int type;

			double x, y, weight;
			double velocityX, velocityY;

			// Node Data
			int nodeId;
			int nodeZone;
			int nodeType;
			float nodeDistance;
			int nodeCapacity;

			// Link Data
			int linkId;
			int linkFrom;
			int linkTo;
			float linkLength;
			int linkLanes;
			String linkName;

			// Segment Data
			int segmentId = -9999;
			int segmentFrom;
			int segmentTo;
			int segmentLanes;
			float segmentDistance;

			// Turn Data
			int turnId = -9999;
			int turnFrom;
			int turnVia;
			int turnTo;
			float turnDistance;

			// Zones
			int startKey, endKey;
			float zoneDistance;
			double startX, startY;
			double endX, endY;
			int zoneStep;
			int stations;

			// Origin ID Number
			int originId = 999;

			// Destination ID Number
			int destId = 999;

			// Read the First Line in the File
			String input = reader.readLine();

			// Stop at the end of the file or on cancellation
			while (input != null && !this.cancelled)
			{
				// Extract the tokens from the input
				ArrayList<String> inputTokens = Tools_Strings.tokenizer(input);

				if ((inputTokens.size() >= 6) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[20]) == true))
				{
					nodeId = Integer.parseInt(inputTokens.get(1));
					nodeZone = Integer.parseInt(inputTokens.get(2));
					nodeType = Integer.parseInt(inputTokens.get(3));
					nodeDistance = Float.parseFloat(inputTokens.get(4));
					nodeCapacity = Integer.parseInt(inputTokens.get(5));

					// Save the node information
					row = this.nodeTable.row_increment();

					this.nodeTable.putInt(row, this.nodeIdColumn, nodeId);
					this.nodeTable.putInt(row, this.nodeZoneColumn, nodeZone);
					this.nodeTable.putInt(row, this.nodeTypeColumn, nodeType);
					this.nodeTable.putFloat(row, this.nodeDistanceColumn, nodeDistance);
					this.nodeTable.putInt(row, this.nodeCapacityColumn, nodeCapacity);
				}

				if ((inputTokens.size() >= 7) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[63]) == true))
				{
					// Extract the actual link data
					linkId = Integer.parseInt(inputTokens.get(1));
					linkFrom = Integer.parseInt(inputTokens.get(2));
					linkTo = Integer.parseInt(inputTokens.get(3));
					linkLength = Float.parseFloat(inputTokens.get(4));
					linkLanes = Integer.parseInt(inputTokens.get(5));
					linkName = inputTokens.get(6);

					// Save the link information
					row = this.linkTable.row_increment();

					this.linkTable.putInt(row, this.linkIdColumn, linkId);
					this.linkTable.putInt(row, this.linkFromColumn, linkFrom);
					this.linkTable.putInt(row, this.linkToColumn, linkTo);
					this.linkTable.putFloat(row, this.linkLengthColumn, linkLength);
					this.linkTable.putInt(row, this.linkLanesColumn, linkLanes);
					this.linkTable.putString(row, this.linkNameColumn, linkName);
				}

				if ((inputTokens.size() >= 2) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[40]) == true))
				{
					segmentId = Integer.parseInt(inputTokens.get(1));
				}

				if ((inputTokens.size() >= 5) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[50]) == true))
				{
					// Extract the segment data
					segmentFrom = Integer.parseInt(inputTokens.get(1));
					segmentTo = Integer.parseInt(inputTokens.get(2));
					segmentLanes = Integer.parseInt(inputTokens.get(3));
					segmentDistance = Float.parseFloat(inputTokens.get(4));

					// Save the Segment Data
					row = this.segmentTable.row_increment();

					this.segmentTable.putInt(row, this.segmentIdColumn, segmentId);
					this.segmentTable.putInt(row, this.segmentFromColumn, segmentFrom);
					this.segmentTable.putInt(row, this.segmentToColumn, segmentTo);
					this.segmentTable.putInt(row, this.segmentLanesColumn, segmentLanes);
					this.segmentTable.putFloat(row, this.segmentDistanceColumn, segmentDistance);
				}

				if ((inputTokens.size() >= 2) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[41]) == true))
				{
					turnId = Integer.parseInt(inputTokens.get(1));
				}

				if ((inputTokens.size() >= 5) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[88]) == true))
				{
					// Extract the turn data
					turnFrom = Integer.parseInt(inputTokens.get(1));
					turnVia = Integer.parseInt(inputTokens.get(2));
					turnTo = Integer.parseInt(inputTokens.get(3));
					turnDistance = Float.parseFloat(inputTokens.get(4));

					// Save the Turn Data
					row = this.turnTable.row_increment();

					this.turnTable.putInt(row, this.turnIdColumn, turnId);
					this.turnTable.putInt(row, this.turnFromColumn, turnFrom);
					this.turnTable.putInt(row, this.turnViaColumn, turnVia);
					this.turnTable.putInt(row, this.turnToColumn, turnTo);
					this.turnTable.putFloat(row, this.turnDistanceColumn, turnDistance);
				}

				if ((inputTokens.size() >= 10) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[85]) == true))
				{
					// Create Destinations
					zone = Integer.parseInt(inputTokens.get(1));
					startKey = Integer.parseInt(inputTokens.get(2));
					endKey = Integer.parseInt(inputTokens.get(3));
					zoneDistance = Float.parseFloat(inputTokens.get(4));

					zoneStep = Math.round(zoneDistance);

					// Protect against grid steps less than one.
					zoneStep = Math.max(zoneStep, 1);

					startX = Double.parseDouble(inputTokens.get(5));
					startY = Double.parseDouble(inputTokens.get(6));

					endX = Double.parseDouble(inputTokens.get(7));
					endY = Double.parseDouble(inputTokens.get(8));

					weight = Double.parseDouble(inputTokens.get(9));

					velocityX = 0;
					velocityY = 0;

					if (endKey > startKey)
					{
						velocityX = (endX - startX) / (endKey - startKey);
						velocityY = (endY - startY) / (endKey - startKey);
					}

					stations = 1 + ((endKey - startKey) / zoneStep);

					// Create each station along the zone
					for (int i = 0; i < stations; ++i)
					{
						++destId;

						key = startKey + (i * zoneStep);
						type = 1;

						x = startX + (velocityX * (key - startKey));
						y = startY + (velocityY * (key - startKey));

						// Add Destination to Table
						row = this.destinationTable.row_increment();

						this.destinationTable.putInt(row, this.destIdColumn, destId);
						this.destinationTable.putInt(row, this.destKeyColumn, key);
						this.destinationTable.putInt(row, this.destZoneColumn, zone);
						this.destinationTable.putInt(row, this.destTypeColumn, type);

						this.destinationTable.putDouble(row, this.destXColumn, x);
						this.destinationTable.putDouble(row, this.destYColumn, y);
						this.destinationTable.putDouble(row, this.destWeightColumn, weight);
					}
				}

				if ((inputTokens.size() >= 10) && (inputTokens.get(0).equalsIgnoreCase(STRINGS[33]) == true))
				{
					// Create Origins
					zone = Integer.parseInt(inputTokens.get(1));
					startKey = Integer.parseInt(inputTokens.get(2));
					endKey = Integer.parseInt(inputTokens.get(3));
					zoneDistance = Float.parseFloat(inputTokens.get(4));

					zoneStep = Math.round(zoneDistance);

					// Protect against grid steps less than one.
					zoneStep = Math.max(zoneStep, 1);

					startX = Double.parseDouble(inputTokens.get(5));
					startY = Double.parseDouble(inputTokens.get(6));

					endX = Double.parseDouble(inputTokens.get(7));
					endY = Double.parseDouble(inputTokens.get(8));

					weight = Double.parseDouble(inputTokens.get(9));

					velocityX = 0;
					velocityY = 0;

					if (endKey > startKey)
					{
						velocityX = (endX - startX) / (endKey - startKey);
						velocityY = (endY - startY) / (endKey - startKey);
					}

					stations = 1 + ((endKey - startKey) / zoneStep);

					// Create each station along the zone
					for (int i = 0; i < stations; ++i)
					{
						++originId;

						key = startKey + (i * zoneStep);
						type = 1;

						x = startX + (velocityX * (key - startKey));
						y = startY + (velocityY * (key - startKey));

						// Add Origin to Table
						row = this.originTable.row_increment();

						this.originTable.putInt(row, this.originIdColumn, originId);
						this.originTable.putInt(row, this.originKeyColumn, key);
						this.originTable.putInt(row, this.originZoneColumn, zone);
						this.originTable.putInt(row, this.originTypeColumn, type);

						this.originTable.putDouble(row, this.originXColumn, x);
						this.originTable.putDouble(row, this.originYColumn, y);
						this.originTable.putDouble(row, this.originWeightColumn, weight);
					}
				}

				// Grab another input line
				input = reader.readLine();
			}

			// Close the Input File
			reader.close();
		}
		// Handle any error
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}


	///////////////////////////////////////////////////////////
	// String Constants

	private static final String[] STRINGS;

	// Decode the string table from its encoded blocks
	static
	{
		String[] strings = new String[93];
		int stringCounter = 0;

		String encodedString = "";
		int stringLength = "".length();
		int blockLength = 21;
		int stringPosition = -1;
		int codeKey = 59;
		boolean secondPart = false;

		while (true)
		{
			// Extract Next SubString
			++stringPosition;
			char[] chars = encodedString.substring(stringPosition, stringPosition + blockLength).toCharArray();

			// Convert the SubString
			for (int charPos = 0; charPos < chars.length; ++charPos)
			{
				int charKey;

				switch (charPos % 7)
				{
					case 0:
						charKey = 123;
						break;
					case 1:
						charKey = 121;
						break;
					case 2:
						charKey = 92;
						break;
					case 3:
						charKey = 61;
						break;
					case 4:
						charKey = 44;
						break;
					case 5:
						charKey = 55;
						break;
					default:
						charKey = 117;
						break;
				}

				chars[charPos] = (char) (chars[charPos] ^ (codeKey ^ charKey));
			}

			strings[stringCounter++] = new String(chars).intern();

			// The next block length is stored just after each block
			stringPosition += blockLength;
			if (stringPosition < stringLength)
			{
				blockLength = encodedString.charAt(stringPosition);
				continue;
			}

			if (secondPart) break;

			// Switch to the second encoded string
			encodedString = "";
			stringLength = "".length();
			blockLength = 9;
			stringPosition = -1;
			codeKey = 102;
			secondPart = true;
		}

		STRINGS = strings;
	}

}
