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
import com.BrasaLin.JDBC.JdbcExportHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceFileImporter extends ActionBase
{

	// input parameters
	protected String baseDir;
	protected String runName;
	protected String outputDir;
	protected String traceDir;
	protected ArrayList<String> inputFiles;
	protected String gridSizeName; 
	protected String modeName;
	protected Grid3D_Conversion gridConverter; 

	// point table
	protected Table_Abstract pointTable;
	protected HashMap_Integer pointIdMap;
	protected int pointSeqCol;
	protected int pointNodeIdCol;
	protected int pointFileIndexCol;
	protected int pointValidCol;
	protected int pointXCol;
	protected int pointYCol;
	protected int pointDxCol;
	protected int pointDyCol;
	protected int pointZCol;

	// receiver table
	protected Table_Abstract nodeTable;
	protected HashMap_Integer nodeIdMap;
	protected int nodeIdCol;
	protected int nodeRefCol; 
	protected int nodeFlagACol; 
	protected int nodeFlagBCol; 
	protected int nodeXCol;
	protected int nodeYCol;
	protected int nodeZCol;

	// file table
	protected Table_Abstract fileTable;
	protected int fileSeqCol;
	protected int fileNameCol;
	protected int fileDirCol;

	// segment table
	protected Table_Abstract segmentTable;
	protected int segmentZeroCol;
	protected int segmentSeqCol;
	protected int segmentFileCol;
	protected int segmentPointCol;
	protected int segmentNodeCol;
	protected int segmentGridXCol;
	protected int segmentGridYCol;
	protected int segmentValueCol;
	protected long appendedCount;

	protected TraceTable_Huge traceWriter; // writer

	// running state
	protected int currentPointIndex;
	protected double lastX;
	protected double lastY;
	protected int fileCounter;
	protected int segmentCounter;
	protected int pointCounter;

	public TraceFileImporter()
	{
		// input parameters
		baseDir = "";
		runName = "";
		outputDir = "";
		traceDir = "";
		inputFiles = null;
		gridSizeName = "";
		modeName = "";
		gridConverter = new Grid3D_Conversion(); 

		// point table
		pointTable = new Table_Memory();
		pointIdMap = new HashMap_Integer();

		// receiver table
		nodeTable = new Table_Memory();
		nodeIdMap = new HashMap_Integer();

		// file table
		fileTable = new Table_Memory(); 

		// segment input table
		segmentTable = new Table_Memory();
		appendedCount = 0;

		// running status
		fileCounter = 999;
		segmentCounter = 999;
		pointCounter = 999;

		// control
		defaultJdbcType = lookupStrings[62];
		bufferSize = 1024;
	}

	@Override
	protected void initialize()
	{
	}

	protected boolean createTables()
	{
		try {
			// file table
			fileTable.setName(lookupStrings[19]);
			fileSeqCol = fileTable.column_append(lookupStrings[95], DataType.Int); 
			fileNameCol = fileTable.column_append(lookupStrings[15], DataType.Text);
			fileDirCol = fileTable.column_append(lookupStrings[94], DataType.Text);

			// segment table
			segmentTable.setName(lookupStrings[32]);
			segmentZeroCol = segmentTable.column_append(lookupStrings[17], DataType.Int);
			segmentSeqCol = segmentTable.column_append(lookupStrings[91], DataType.Int);
			segmentFileCol = segmentTable.column_append(lookupStrings[74], DataType.Int);
			segmentPointCol = segmentTable.column_append(lookupStrings[83], DataType.Int);
			segmentNodeCol = segmentTable.column_append(lookupStrings[10], DataType.Int);
			segmentGridXCol = segmentTable.column_append(lookupStrings[60], DataType.Int);
			segmentGridYCol = segmentTable.column_append(lookupStrings[87], DataType.Int);
			segmentValueCol = segmentTable.column_append(lookupStrings[2], DataType.Float);

			// trace writer for the segment table
			traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, lookupStrings[54]);
			traceWriter = new TraceTable_Huge(traceDir, lookupStrings[97], segmentTable, 8); 

			// receiver table
			nodeTable.setName(lookupStrings[40]);
			nodeIdCol = nodeTable.column_append(lookupStrings[29], DataType.Int); 
			nodeRefCol = nodeTable.column_append(lookupStrings[98], DataType.Int);
			nodeFlagACol = nodeTable.column_append(lookupStrings[59], DataType.Int);
			nodeFlagBCol = nodeTable.column_append(lookupStrings[37], DataType.Int);
			nodeXCol = nodeTable.column_append(lookupStrings[82], DataType.Double);
			nodeYCol = nodeTable.column_append(lookupStrings[44], DataType.Double);
			nodeZCol = nodeTable.column_append(lookupStrings[76], DataType.Double);

			// shot point table
			pointTable.setName(lookupStrings[81]);
			pointSeqCol = pointTable.column_append(lookupStrings[52], DataType.Int);
			pointNodeIdCol = pointTable.column_append(lookupStrings[72], DataType.Int); 
			pointFileIndexCol = pointTable.column_append(lookupStrings[24], DataType.Int); 
			pointValidCol = pointTable.column_append(lookupStrings[0], DataType.Int); 
			pointXCol = pointTable.column_append(lookupStrings[82], DataType.Double);
			pointYCol = pointTable.column_append(lookupStrings[44], DataType.Double);
			pointDxCol = pointTable.column_append(lookupStrings[76], DataType.Double);
			pointDyCol = pointTable.column_append(lookupStrings[96], DataType.Double);
			pointZCol = pointTable.column_append(lookupStrings[1], DataType.Double);

			// success
			return true;
		}
		catch (Exception ex)
		{ 
			ExceptionMonitor.add(ex); errorMessage = ex.getMessage(); failed = true; return false; 
		}
	}

	protected boolean readMode()
	{		
		try
		{
			if (parameters.string_exists(lookupStrings[89]) == false)
			{
				errorMessage = lookupStrings[28]; failed = true; return false;
			}
			// read mode - use default if needed
			modeName = parameters.string_get(lookupStrings[89]);
			if (modeName.equalsIgnoreCase(lookupStrings[9]) == false)
			{
				modeName = lookupStrings[20];
			}
			// success
			return true;
		}
		catch (Exception exError) { ExceptionMonitor.add(exError); errorMessage = exError.getMessage(); failed = true; return false; }
	}


	protected boolean readGridSize()
	{
		try
		{
			if (parameters.string_exists(lookupStrings[100]) == false)
			{
				errorMessage = lookupStrings[93]; failed = true; return false;
			}
			// read grid size - use default if needed
			gridSizeName = parameters.string_get(lookupStrings[100]);
			if (gridSizeName.equalsIgnoreCase(lookupStrings[69]) == false)
			{
				gridSizeName = lookupStrings[16];
			}
			// look up the bin size for the grid size name
			double binSize = Pecos.gridSize(gridSizeName);
			// set active
			gridConverter.setBinSize(binSize, binSize); 
			// success
			return true;
		}
		catch (Exception exError) { ExceptionMonitor.add(exError); errorMessage = exError.getMessage(); failed = true; return false; }
	}

	protected boolean readInputFiles()
	{
		try
		{
			if (parameters.stringList_exists(lookupStrings[75]) == false)
			{
				errorMessage = lookupStrings[30]; failed = true;return false;
			}
			inputFiles = parameters.stringList_get(lookupStrings[75]);
			if (inputFiles.size() < 1)
			{
				errorMessage = lookupStrings[67]; failed = true; return false;
			}

			return true;
		}
		catch (Exception exError) { ExceptionMonitor.add(exError); errorMessage = exError.getMessage(); failed = true; return false; }
	}


	protected boolean checkPaths()
	{
		try
		{
			// load base directory
			if (parameters.string_exists(lookupStrings[4]) == false)
			{
				errorMessage = lookupStrings[45]; failed = true; return false;
			}
			else
			{
			baseDir = parameters.string_get(lookupStrings[88]);

				// check base directory
				if (Tools_FileSystem.exists_path(baseDir) == false)
				{
					errorMessage = lookupStrings[77]; failed = true; return false; 
				}

				// check if output directory already exists
				String databaseDir = baseDir + "" + runName; 
				outputDir = baseDir + "" + runName + lookupStrings[85]; 

				if (Tools_FileSystem.exists_path(outputDir) == true)
				{
					errorMessage = lookupStrings[25]; failed = true; return false;
				}

				if (Tools_FileSystem.exists_path(databaseDir) == true)
				{
					errorMessage = lookupStrings[22]; failed = true; return false;
				}

			}

			return true;
		}
		catch (Exception exError) { ExceptionMonitor.add(exError); errorMessage = exError.getMessage(); failed = true; return false; }
	}

	protected boolean readRunName()
	{
		try
		{
			// get run name
			if (parameters.string_exists(lookupStrings[58]) == false)
			{
				errorMessage = lookupStrings[23]; failed = true; return false;
			}
			else
			{
				runName = parameters.string_get(lookupStrings[50]);
				if (runName.length() <= 1)
				{
					errorMessage = lookupStrings[51]; failed = true; return false;
				}
			}
			// success
			return true;
		}
		catch (Exception exError) { ExceptionMonitor.add(exError); errorMessage = exError.getMessage(); failed = true; return false; }
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{ 
			// jdbc specification
			String jdbcType = lookupStrings[46];

			// get grid size
			if (readGridSize() == false) { return false; }

			// get mode
			if (readMode() == false) { return false; }

			// read input files
			if (readInputFiles() == false) { return false; }

			// get run name
			if (readRunName() == false) { return false; }

			// validate paths
			if (checkPaths() == false) { return false; }

			// generate subdirectory for post processing
			String subDirName = runName + lookupStrings[66]; 
			outputDir = Tools_FileSystem.confirmSubDirectoryExists(baseDir, subDirName);

			// initialize tables
			if (createTables() == false) { return false; }

			// reset current point
			currentPointIndex = -999999;
			lastX = -999999;
			lastY = -999999;

			int fileIndex = 1000;
			for (String imageFileName : inputFiles)
			{
				// check for user cancel
				if (cancelled == true) { break; }
				System.out.println(lookupStrings[79] + imageFileName);

				// process this file
				importFile(fileIndex, imageFileName, monitor);
				fileIndex++;
			}

			// add last segments to wrapper tables
			System.out.println(lookupStrings[14]);
			MemoryMonitor.singleton().print_runtime("");
			traceWriter.finishedAppending(null);
			traceWriter = null; 

			// open the wrapper for the trace directory
			monitor.setMessage_Level1(lookupStrings[55]); 
			System.out.println(lookupStrings[47]); 
			MemoryMonitor.singleton().print_runtime("");
			TraceTable_Huge_Wrapper wrapper = new TraceTable_Huge_Wrapper(traceDir);

			// save all tables to the post processing subdirectory
			monitor.setMessage_Level1(lookupStrings[21]); 
			String postDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, lookupStrings[49]);

			// jdbc database directory
			String jdbcDir = Tools_FileSystem.confirmSubDirectoryExists(postDir, lookupStrings[64]); 

			// save file table to the output directory
			fileTable.saveToPath(outputDir);

			// open jdbc database in its directory
			String jdbcPath = jdbcDir + lookupStrings[53];
			DatabaseConnection db = JdbcExportHelper.createSource(jdbcType, false, jdbcPath);

			// insert data
			long t1 = System.currentTimeMillis();
			System.out.println(lookupStrings[39]);
			MemoryMonitor.singleton().print_runtime(""); 
			// insert shot point table
			db.createTable(pointTable);
			db.insertTable(pointTable, 0);
			// insert node table 
			System.out.println(lookupStrings[70]); MemoryMonitor.singleton().print_runtime("");

			db.createTable(nodeTable);
			db.insertTable(nodeTable, 0);

			// insert file table
			db.createTable(fileTable);
			db.insertTable(fileTable, 0);
			long t2 = System.currentTimeMillis();
			System.out.println(lookupStrings[35] + Long.toString((t2-t1)));

			// add columns and fill them
			db.addColumn(lookupStrings[90], lookupStrings[99], DataType.Bool);
			db.execute(String.format(lookupStrings[36], lookupStrings[17])); 
			db.addColumn(lookupStrings[68], lookupStrings[17], DataType.Bool);
			db.execute(String.format(lookupStrings[42], lookupStrings[17]));

			db.addColumn(lookupStrings[81], lookupStrings[63], DataType.Double);
			db.execute(String.format(lookupStrings[43], lookupStrings[34], lookupStrings[73])); 
			db.addColumn(lookupStrings[81], lookupStrings[92], DataType.Double);
			db.execute(String.format(lookupStrings[7], lookupStrings[84], lookupStrings[41])); 
			db.addColumn(lookupStrings[81], lookupStrings[12], DataType.Double);
			db.execute(String.format(lookupStrings[7], lookupStrings[8], lookupStrings[86]));

			db.addColumn(lookupStrings[40], lookupStrings[34], DataType.Double);
			db.execute(String.format(lookupStrings[26], lookupStrings[34], lookupStrings[76])); 
			db.addColumn(lookupStrings[40], lookupStrings[84], DataType.Double);
			db.execute(String.format(lookupStrings[31], lookupStrings[84], lookupStrings[82]));
			db.addColumn(lookupStrings[40], lookupStrings[8], DataType.Double);
			db.execute(String.format(lookupStrings[31], lookupStrings[8], lookupStrings[44]));

			// save grid converter to tables directory
			String gridConverterPath = outputDir + lookupStrings[18];
			gridConverter.save(gridConverterPath);

			// create parameters
			ParameterTree importParameters = new ParameterTree();
			Date now = new Date();
			String dateString = now.toString();
			importParameters.string_put(lookupStrings[38], jdbcType); 
			importParameters.string_put(lookupStrings[71], gridSizeName);
			importParameters.string_put(lookupStrings[27], modeName);
			importParameters.bool_put(lookupStrings[5], false);
			importParameters.bool_put(lookupStrings[6], true);
			importParameters.bool_put(lookupStrings[56], true);
			importParameters.int_put(lookupStrings[11], pointTable.row_count());
			importParameters.int_put(lookupStrings[33], nodeTable.row_count());
			importParameters.long_put(lookupStrings[61], appendedCount);
			importParameters.string_put(lookupStrings[57], lookupStrings[65]);
			importParameters.string_put(lookupStrings[13], dateString);

			// save parameters
			String paramPath = outputDir + lookupStrings[78]; 
			importParameters.save(paramPath);

			// clear memory (keep database for next phase...)
			db.close(); db = null; System.gc();

			// success
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex); errorMessage = ex.getMessage(); failed = true; return false;
		}
	}

	protected void importFile(int fileIndex, String fileName, IProgressMonitor monitor)
	{
		try
		{
			// check if file exists
			if (Tools_FileSystem.exists_file(fileName) == false) { return; } 
			String unixFileName = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(unixFileName);

			// add a record to the file table
			fileCounter++;
			int row = fileTable.row_increment();
			fileTable.putInt(row, fileSeqCol, fileCounter); 
			fileTable.putString(row, fileNameCol, file.getName()); 
			fileTable.putString(row, fileDirCol, file.getParent());

			// prepare to read text file 
			String shotLabel = lookupStrings[48];
			String receiverLabel = lookupStrings[80];

			// read input file line by line
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();
			while (line != null)
			{
				if(cancelled == true){break;}

				// split into tokens
				ArrayList<String> tokens = Tools_Strings.tokenizer(line);  

				// check for shot point line
				if ((tokens.size() >= 7) && (tokens.get(0).equalsIgnoreCase(shotLabel)))
				{
					// decode line
					pointCounter++;  
					currentPointIndex = pointCounter;

					// decode shot point
					int pointId = Integer.parseInt(tokens.get(1)); 
					lastX = Double.parseDouble(tokens.get(2)); 
					lastY = Double.parseDouble(tokens.get(3)); 
					double dx = Double.parseDouble(tokens.get(4));
					double dy = Double.parseDouble(tokens.get(5));
					double z = Double.parseDouble(tokens.get(6));

					// make a record in the point table
					row = pointTable.row_increment();
					pointTable.putInt(row, pointSeqCol, pointCounter); 
					pointTable.putInt(row, pointNodeIdCol, pointId);
					pointTable.putInt(row, pointFileIndexCol, fileIndex); 
					pointTable.putInt(row, pointValidCol, 1);
					pointTable.putDouble(row, pointXCol, lastX);
					pointTable.putDouble(row, pointYCol, lastY);
					pointTable.putDouble(row, pointDxCol, dx);
					pointTable.putDouble(row, pointDyCol, dy);
					pointTable.putDouble(row, pointZCol, z);

					// update status
					String message = String.format(lookupStrings[3], appendedCount, pointTable.row_count(), nodeTable.row_count());
					monitor.setMessage_Level1(message);
				}

				// check for receiver points
				if ((tokens.size() >= 6) && (tokens.get(0).equalsIgnoreCase(receiverLabel)))
				{
					int nodeId = Integer.parseInt(tokens.get(1));
					double nodeX = Double.parseDouble(tokens.get(2)); 
					double nodeY = Double.parseDouble(tokens.get(3));
					double nodeZ = Double.parseDouble(tokens.get(4));
					double nodeChannel = Double.parseDouble(tokens.get(5));
					// check if this node is new
					if (nodeIdMap.containsKey(nodeId) == false)
					{
						// make a record in the receiver table
						row = nodeTable.row_increment();
						nodeTable.putInt(row, nodeIdCol, nodeId); 
						nodeTable.putInt(row, nodeRefCol, nodeId);
						nodeTable.putInt(row, nodeFlagACol, 1);
						nodeTable.putInt(row, nodeFlagBCol, 1);
						nodeTable.putDouble(row, nodeXCol, nodeX);
						nodeTable.putDouble(row, nodeYCol, nodeY);
						nodeTable.putDouble(row, nodeZCol, nodeZ);
						nodeIdMap.put(nodeId, row);
					}

					// midpoint between the node and the last shot point
					double segmentGridX = 0.5*(nodeX + lastX);
					double segmentGridY = 0.5*(nodeY + lastY);

					// convert to grid coordinates 
					gridConverter.setWorldLocation(segmentGridX, segmentGridY);
					segmentGridX = gridConverter.P;
					segmentGridY = gridConverter.Q;

					// write segment to segment table - write if full
					segmentCounter++;
					row = segmentTable.row_increment(); 
					segmentTable.putInt(row, segmentZeroCol, 0);
					segmentTable.putInt(row, segmentSeqCol, segmentCounter);
					segmentTable.putInt(row, segmentFileCol, fileCounter);
					segmentTable.putInt(row, segmentPointCol, currentPointIndex);
					segmentTable.putInt(row, segmentNodeCol, nodeId);
					segmentTable.putInt(row, segmentGridXCol, (int) segmentGridX);
					segmentTable.putInt(row, segmentGridYCol, (int) segmentGridY);
					segmentTable.putFloat(row, segmentValueCol, (float) nodeChannel);

					// write to wrapper files if it is time
					if (segmentTable.row_count() > 5000)
					{
						traceWriter.appendTable(segmentTable); 
						segmentTable.row_clear(false); 
					}
					appendedCount++;
				}
				line = reader.readLine();
			}
			// append remaining segments to the trace writer
			int segmentRows = segmentTable.row_count(); 
			if (segmentRows > 0)
			{
				traceWriter.appendTable(segmentTable);
				segmentTable.row_clear(false); 
			}
			reader.close(); 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	private static final String[] lookupStrings;
	static
	{
		String[] decoded = new String[101];
		int count = 0;
		// each encoded string is preceded by its length
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		int key = 107;
		boolean secondBlock = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 89;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 70;
						break;
					case 3:
						mask = 39;
						break;
					case 4:
						mask = 48;
						break;
					case 5:
						mask = 5;
						break;
					default:
						mask = 44;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}

			// switch to the second encoded block
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			key = 111;
			secondBlock = true;
		}

		lookupStrings = decoded;
	}

}
