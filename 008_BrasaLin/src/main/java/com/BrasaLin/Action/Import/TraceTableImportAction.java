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
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TraceTableImportAction extends BaseAction
{
	@Override
	protected void reset() { }

	public TraceTableImportAction()
	{
		this.name = TraceTableImportAction.stringTable[8];
		this.bufferSize = 1024;
	}

	protected boolean setupTables()
	{
		try
		{
			this.fileTable.setName(TraceTableImportAction.stringTable[77]);
			this.fileId = this.fileTable.column_append(TraceTableImportAction.stringTable[18], DataType.Int);
			this.fileName = this.fileTable.column_append(TraceTableImportAction.stringTable[94], DataType.Text);
			this.parentPath = this.fileTable.column_append(TraceTableImportAction.stringTable[92], DataType.Text);
			this.traceTable.setName(TraceTableImportAction.stringTable[58]);
			this.reserved = this.traceTable.column_append(TraceTableImportAction.stringTable[49], DataType.Int);
			this.serial = this.traceTable.column_append(TraceTableImportAction.stringTable[82], DataType.Int);
			this.fileRef = this.traceTable.column_append(TraceTableImportAction.stringTable[23], DataType.Int);
			this.segmentRef = this.traceTable.column_append(TraceTableImportAction.stringTable[19], DataType.Int);
			this.nodeRef = this.traceTable.column_append(TraceTableImportAction.stringTable[68], DataType.Int);
			this.gridXColumn = this.traceTable.column_append(TraceTableImportAction.stringTable[11], DataType.Int);
			this.gridYColumn = this.traceTable.column_append(TraceTableImportAction.stringTable[75], DataType.Int);
			this.valueColumn = this.traceTable.column_append(TraceTableImportAction.stringTable[2], DataType.Float);
			this.traceTableDir = Tools_FileSystem.confirmSubDirectoryExists(this.outputDir, TraceTableImportAction.stringTable[26]);
			this.hugeTraceTable = new TraceTable_Huge(this.traceTableDir, TraceTableImportAction.stringTable[4], this.traceTable, 8);
			this.nodeTable.setName(TraceTableImportAction.stringTable[84]);
			this.nodeKey = this.nodeTable.column_append(TraceTableImportAction.stringTable[71], DataType.Int);
			this.nodeIdColumn = this.nodeTable.column_append(TraceTableImportAction.stringTable[36], DataType.Int);
			this.levelStart = this.nodeTable.column_append(TraceTableImportAction.stringTable[17], DataType.Int);
			this.levelEnd = this.nodeTable.column_append(TraceTableImportAction.stringTable[52], DataType.Int);
			this.easting = this.nodeTable.column_append(TraceTableImportAction.stringTable[60], DataType.Double);
			this.northing = this.nodeTable.column_append(TraceTableImportAction.stringTable[30], DataType.Double);
			this.elevation = this.nodeTable.column_append(TraceTableImportAction.stringTable[73], DataType.Double);
			this.segmentTable.setName(TraceTableImportAction.stringTable[53]);
			this.segmentId = this.segmentTable.column_append(TraceTableImportAction.stringTable[27], DataType.Int);
			this.segmentType = this.segmentTable.column_append(TraceTableImportAction.stringTable[62], DataType.Int);
			this.fileIndex = this.segmentTable.column_append(TraceTableImportAction.stringTable[40], DataType.Int);
			this.unitFlag = this.segmentTable.column_append(TraceTableImportAction.stringTable[28], DataType.Int);
			this.startX = this.segmentTable.column_append(TraceTableImportAction.stringTable[60], DataType.Double);
			this.startY = this.segmentTable.column_append(TraceTableImportAction.stringTable[30], DataType.Double);
			this.endX = this.segmentTable.column_append(TraceTableImportAction.stringTable[73], DataType.Double);
			this.endY = this.segmentTable.column_append(TraceTableImportAction.stringTable[78], DataType.Double);
			this.lengthValue = this.segmentTable.column_append(TraceTableImportAction.stringTable[65], DataType.Double);
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readMode()
	{
		try
		{
			if(!this.settings.string_exists(TraceTableImportAction.stringTable[42]))
			{
				this.errorMessage = TraceTableImportAction.stringTable[59];
				this.failed = true;
				return false;
			}
			this.dataMode = this.settings.string_get(TraceTableImportAction.stringTable[20]);
			if(!this.dataMode.equalsIgnoreCase(TraceTableImportAction.stringTable[50]))
			{
				this.dataMode = TraceTableImportAction.stringTable[29];
			}
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readGridSize()
	{
		try
		{
			if(!this.settings.string_exists(TraceTableImportAction.stringTable[7]))
			{
				this.errorMessage = TraceTableImportAction.stringTable[83];
				this.failed = true;
				return false;
			}
			this.gridSizeText = this.settings.string_get(TraceTableImportAction.stringTable[9]);
			if(!this.gridSizeText.equalsIgnoreCase(TraceTableImportAction.stringTable[63]))
			{
				this.gridSizeText = TraceTableImportAction.stringTable[14];
			}
			double cellWidth = Pecos.gridSize(this.gridSizeText);
			double cellHeight = cellWidth;
			this.gridConverter.setBinSize(cellWidth, cellHeight);
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readInputFiles()
	{
		try
		{
			if(!this.settings.stringList_exists(TraceTableImportAction.stringTable[0]))
			{
				this.errorMessage = TraceTableImportAction.stringTable[15];
				this.failed = true;
				return false;
			}
			this.inputFiles = this.settings.stringList_get(TraceTableImportAction.stringTable[77]);
			if(this.inputFiles.size() < 1)
			{
				this.errorMessage = TraceTableImportAction.stringTable[10];
				this.failed = true;
				return false;
			}
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean checkOutputDirectory()
	{
		try
		{
			if(!this.settings.string_exists(TraceTableImportAction.stringTable[90]))
			{
				this.errorMessage = TraceTableImportAction.stringTable[72];
				this.failed = true;
				return false;
			}
			this.baseDir = this.settings.string_get(TraceTableImportAction.stringTable[38]);
			if(!Tools_FileSystem.exists_path(this.baseDir))
			{
				this.errorMessage = TraceTableImportAction.stringTable[69];
				this.failed = true;
				return false;
			}
			String fullPathPrefix = this.baseDir + "" + this.fileNamePrefix;
			this.outputDir = this.baseDir + "" + this.fileNamePrefix + TraceTableImportAction.stringTable[44];
			if(Tools_FileSystem.exists_path(this.outputDir))
			{
				this.errorMessage = TraceTableImportAction.stringTable[54];
				this.failed = true;
				return false;
			}
			if(Tools_FileSystem.exists_path(fullPathPrefix))
			{
				this.errorMessage = TraceTableImportAction.stringTable[13];
				this.failed = true;
				return false;
			}
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected boolean readFilePrefix()
	{
		try
		{
			if(!this.settings.string_exists(TraceTableImportAction.stringTable[46]))
			{
				this.errorMessage = TraceTableImportAction.stringTable[24];
				this.failed = true;
				return false;
			}
			this.fileNamePrefix = this.settings.string_get(TraceTableImportAction.stringTable[61]);
			if(this.fileNamePrefix.length() <= 1)
			{
				this.errorMessage = TraceTableImportAction.stringTable[88];
				this.failed = true;
				return false;
			}
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor_)
	{
		int[] methodExecState_ = launch.ExecutionState.snapshot();
		try
		{
			String driver = TraceTableImportAction.stringTable[5];
			SharedApplicationData.singleton().setDatabaseDriver(driver);
			if(!this.readGridSize())
			{
				return false;
			}
			if(!this.readMode())
			{
				return false;
			}
			if(!this.readInputFiles())
			{
				return false;
			}
			if(!this.readFilePrefix())
			{
				return false;
			}
			if(!this.checkOutputDirectory())
			{
				return false;
			}
			String subDirectoryName = this.fileNamePrefix + TraceTableImportAction.stringTable[93];
			this.outputDir = Tools_FileSystem.confirmSubDirectoryExists(this.baseDir, subDirectoryName);
			if(!this.setupTables())
			{
				return false;
			}
			this.lastSegmentId = -999999;
			this.lastX = -999999.0;
			this.lastY = -999999.0;
			int fileIndex = 1000;
			Iterator iterator_ = this.inputFiles.iterator();
			while(true)
			{
				if(!iterator_.hasNext())
				{
					this.hugeTraceTable.finishedAppending(null);
					break;
				}
				String item_ = (String)iterator_.next();
				// with an execution state present the loop stops without finishing the trace table
				if(methodExecState_ != null)
				{
					break;
				}
				if(!this.cancelled)
				{
					this.importFile(fileIndex, item_, monitor_);
					++fileIndex;
				}
			}
			this.hugeTraceTable = null;
			monitor_.setMessage_Level1(TraceTableImportAction.stringTable[70]);
			new TraceTable_Huge_Wrapper(this.traceTableDir);
			monitor_.setMessage_Level1(TraceTableImportAction.stringTable[48]);
			String statsDir = Tools_FileSystem.confirmSubDirectoryExists(this.outputDir, TraceTableImportAction.stringTable[64]);
			String tablesDir = Tools_FileSystem.confirmSubDirectoryExists(statsDir, TraceTableImportAction.stringTable[67]);
			this.fileTable.saveToPath(this.outputDir);
			String databasePath = tablesDir + "" + TraceTableImportAction.stringTable[37];
			DatabaseConnection connection = JdbcAdapterFactory.createAdapterFromSettings(false, databasePath);
			long startTime = System.currentTimeMillis();
			connection.addTable(this.segmentTable);
			connection.appendRows(this.segmentTable, 0);
			connection.addTable(this.nodeTable);
			connection.appendRows(this.nodeTable, 0);
			connection.addTable(this.fileTable);
			connection.appendRows(this.fileTable, 0);
			long endTime = System.currentTimeMillis();
			System.out.println(TraceTableImportAction.stringTable[33] + Long.toString(endTime - startTime));
			connection.addColumn(TraceTableImportAction.stringTable[25], TraceTableImportAction.stringTable[91], DataType.Bool);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[22], TraceTableImportAction.stringTable[49]));
			connection.addColumn(TraceTableImportAction.stringTable[43], TraceTableImportAction.stringTable[49], DataType.Bool);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[35], TraceTableImportAction.stringTable[49]));
			connection.addColumn(TraceTableImportAction.stringTable[53], TraceTableImportAction.stringTable[34], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[56], TraceTableImportAction.stringTable[85], TraceTableImportAction.stringTable[39]));
			connection.addColumn(TraceTableImportAction.stringTable[53], TraceTableImportAction.stringTable[32], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[21], TraceTableImportAction.stringTable[87], TraceTableImportAction.stringTable[16]));
			connection.addColumn(TraceTableImportAction.stringTable[53], TraceTableImportAction.stringTable[3], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[21], TraceTableImportAction.stringTable[95], TraceTableImportAction.stringTable[86]));
			connection.addColumn(TraceTableImportAction.stringTable[84], TraceTableImportAction.stringTable[85], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[80], TraceTableImportAction.stringTable[85], TraceTableImportAction.stringTable[73]));
			connection.addColumn(TraceTableImportAction.stringTable[84], TraceTableImportAction.stringTable[87], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[74], TraceTableImportAction.stringTable[87], TraceTableImportAction.stringTable[60]));
			connection.addColumn(TraceTableImportAction.stringTable[84], TraceTableImportAction.stringTable[95], DataType.Double);
			connection.executeSql(String.format(TraceTableImportAction.stringTable[74], TraceTableImportAction.stringTable[95], TraceTableImportAction.stringTable[30]));
			String gridFileName = this.outputDir + "" + TraceTableImportAction.stringTable[31];
			this.gridConverter.save(gridFileName);
			ParameterTree def = new ParameterTree();
			Date date = new Date();
			String dateText = date.toString();
			def.string_put(TraceTableImportAction.stringTable[89], driver);
			def.string_put(TraceTableImportAction.stringTable[9], this.gridSizeText);
			def.string_put(TraceTableImportAction.stringTable[20], this.dataMode);
			def.bool_put(TraceTableImportAction.stringTable[51], false);
			def.bool_put(TraceTableImportAction.stringTable[47], true);
			def.bool_put(TraceTableImportAction.stringTable[79], true);
			def.int_put(TraceTableImportAction.stringTable[6], this.segmentTable.row_count());
			def.int_put(TraceTableImportAction.stringTable[12], this.nodeTable.row_count());
			def.int_put(TraceTableImportAction.stringTable[76], this.recordCount);
			def.string_put(TraceTableImportAction.stringTable[81], TraceTableImportAction.stringTable[41]);
			def.string_put(TraceTableImportAction.stringTable[45], dateText);
			String paramPath = this.outputDir + "" + TraceTableImportAction.stringTable[57];
			def.save(paramPath);
			connection.close();
			connection = null;
			System.gc();
			return true;
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
			this.errorMessage = exception_.getMessage();
			this.failed = true;
			return false;
		}
	}

	protected void importFile(int fileIndex_, String inputPath_, IProgressMonitor monitor_)
	{
		int[] methodExecState_ = launch.ExecutionState.snapshot();
		try
		{
			if(Tools_FileSystem.exists_file(inputPath_) == false)
			{
				return;
			}
			String inputFileName = Tools_FileSystem.convertToUnixFileName(inputPath_);
			File inputFile = new File(inputFileName);
			++this.fileCounter;
			int fileRecord = this.fileTable.row_increment();
			this.fileTable.putInt(fileRecord, this.fileId, this.fileCounter);
			this.fileTable.putString(fileRecord, this.fileName, inputFile.getName());
			this.fileTable.putString(fileRecord, this.parentPath, inputFile.getParent());
			String keyword1 = TraceTableImportAction.stringTable[1];
			String keyword2 = TraceTableImportAction.stringTable[55];
			BufferedReader buffer = new BufferedReader(new FileReader(inputPath_));
			String line = buffer.readLine();
			int pendingRows;
			while(true)
			{
				if(line != null)
				{
					// with an execution state present the cancel flag decides the final flush
					if(methodExecState_ != null)
					{
						pendingRows = this.cancelled ? 1 : 0;
						break;
					}
					if(!this.cancelled)
					{
						ArrayList<String> tokens = Tools_Strings.tokenizer(line);
						if(tokens.size() >= 7 && tokens.get(0).equalsIgnoreCase(keyword1))
						{
							++this.segmentCounter;
							this.lastSegmentId = this.segmentCounter;
							int segmentType = Integer.parseInt(tokens.get(1));
							this.lastX = Double.parseDouble(tokens.get(2));
							this.lastY = Double.parseDouble(tokens.get(3));
							double lastEndX = Double.parseDouble(tokens.get(4));
							double lastEndY = Double.parseDouble(tokens.get(5));
							double segmentLength = Double.parseDouble(tokens.get(6));
							int segmentRecord = this.segmentTable.row_increment();
							this.segmentTable.putInt(segmentRecord, this.segmentId, this.segmentCounter);
							this.segmentTable.putInt(segmentRecord, this.segmentType, segmentType);
							this.segmentTable.putInt(segmentRecord, this.fileIndex, fileIndex_);
							this.segmentTable.putInt(segmentRecord, this.unitFlag, 1);
							this.segmentTable.putDouble(segmentRecord, this.startX, this.lastX);
							this.segmentTable.putDouble(segmentRecord, this.startY, this.lastY);
							this.segmentTable.putDouble(segmentRecord, this.endX, lastEndX);
							this.segmentTable.putDouble(segmentRecord, this.endY, lastEndY);
							this.segmentTable.putDouble(segmentRecord, this.lengthValue, segmentLength);
							String msg = String.format(TraceTableImportAction.stringTable[66], this.recordCount, this.segmentTable.row_count(), this.nodeTable.row_count());
							monitor_.setMessage_Level1(msg);
						}
						if(tokens.size() >= 6 && tokens.get(0).equalsIgnoreCase(keyword2))
						{
							int nodeIndex = Integer.parseInt(tokens.get(1));
							double easting = Double.parseDouble(tokens.get(2));
							double northing = Double.parseDouble(tokens.get(3));
							double elevation = Double.parseDouble(tokens.get(4));
							double value = Double.parseDouble(tokens.get(5));
							if(!this.nodeIndex.containsKey(nodeIndex))
							{
								int nodeRecord = this.nodeTable.row_increment();
								this.nodeTable.putInt(nodeRecord, this.nodeKey, nodeIndex);
								this.nodeTable.putInt(nodeRecord, this.nodeIdColumn, nodeIndex);
								this.nodeTable.putInt(nodeRecord, this.levelStart, 1);
								this.nodeTable.putInt(nodeRecord, this.levelEnd, 1);
								this.nodeTable.putDouble(nodeRecord, this.easting, easting);
								this.nodeTable.putDouble(nodeRecord, this.northing, northing);
								this.nodeTable.putDouble(nodeRecord, this.elevation, elevation);
								this.nodeIndex.put(nodeIndex, nodeRecord);
							}
							double midX = 0.5 * (easting + this.lastX);
							double midY = 0.5 * (northing + this.lastY);
							this.gridConverter.setWorldLocation(midX, midY);
							int gridX = this.gridConverter.binX;
							int gridY = this.gridConverter.binY;
							++this.pointCounter;
							int traceRecord = this.traceTable.row_increment();
							this.traceTable.putInt(traceRecord, this.reserved, 0);
							this.traceTable.putInt(traceRecord, this.serial, this.pointCounter);
							this.traceTable.putInt(traceRecord, this.fileRef, this.fileCounter);
							this.traceTable.putInt(traceRecord, this.segmentRef, this.lastSegmentId);
							this.traceTable.putInt(traceRecord, this.nodeRef, nodeIndex);
							this.traceTable.putInt(traceRecord, this.gridXColumn, gridX);
							this.traceTable.putInt(traceRecord, this.gridYColumn, gridY);
							this.traceTable.putFloat(traceRecord, this.valueColumn, (float)value);
							if(this.traceTable.row_count() > 5000)
							{
								this.hugeTraceTable.appendTable(this.traceTable);
								this.traceTable.row_clear(false);
							}
							++this.recordCount;
						}
						line = buffer.readLine();
						continue;
					}
				}
				pendingRows = this.traceTable.row_count();
				break;
			}
			if(pendingRows > 0)
			{
				this.hugeTraceTable.appendTable(this.traceTable);
				this.traceTable.row_clear(false);
			}
			buffer.close();
		}
		catch(Exception exception_)
		{
			ExceptionMonitor.add(exception_);
		}
	}

	protected String baseDir = "";
	protected String fileNamePrefix = "";
	protected String outputDir = "";
	protected String traceTableDir = "";
	protected ArrayList<String> inputFiles = null;
	protected String gridSizeText = "";
	protected String dataMode = "";
	protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();
	protected Table_Abstract segmentTable = new Table_Memory();
	protected HashMap_Integer segmentIndex = new HashMap_Integer();
	protected int segmentId;
	protected int segmentType;
	protected int fileIndex;
	protected int unitFlag;
	protected int startX;
	protected int startY;
	protected int endX;
	protected int endY;
	protected int lengthValue;
	protected Table_Abstract nodeTable = new Table_Memory();
	protected HashMap_Integer nodeIndex = new HashMap_Integer();
	protected int nodeKey;
	protected int nodeIdColumn;
	protected int levelStart;
	protected int levelEnd;
	protected int easting;
	protected int northing;
	protected int elevation;
	protected Table_Abstract fileTable = new Table_Memory();
	protected int fileId;
	protected int fileName;
	protected int parentPath;
	protected Table_Abstract traceTable = new Table_Memory();
	protected int reserved;
	protected int serial;
	protected int fileRef;
	protected int segmentRef;
	protected int nodeRef;
	protected int gridXColumn;
	protected int gridYColumn;
	protected int valueColumn;
	protected int recordCount = 0;
	protected TraceTable_Huge hugeTraceTable;
	protected int lastSegmentId;
	protected double lastX;
	protected double lastY;
	protected int fileCounter = 999;
	protected int pointCounter = 999;
	protected int segmentCounter = 999;
	private static final String[] stringTable;

	// Decodes the string table from two length-prefixed encoded blocks
	static
	{
		String[] decoded = new String[96];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int segmentLength = '\b';
		int position = -1;
		int seed = 98;
		boolean secondBlock = false;
		while(true)
		{
			++position;
			String segment = data.substring(position, position + segmentLength);
			char[] chars = segment.toCharArray();
			for(int index = 0; index < chars.length; ++index)
			{
				int mask;
				switch(index % 7)
				{
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 102;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 87;
						break;
					case 4:
						mask = 97;
						break;
					case 5:
						mask = 1;
						break;
					default:
						mask = 24;
						break;
				}
				chars[index] = (char)(chars[index] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if(position < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if(secondBlock)
			{
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '\u0004';
			position = -1;
			seed = 65;
			secondBlock = true;
		}
		stringTable = decoded;
	}
}
