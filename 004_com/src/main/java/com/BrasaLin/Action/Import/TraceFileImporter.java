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
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import flags.AccessFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceFileImporter extends AbstractAction {   
	protected String inputPath = "";
	protected String projectName = "";
	protected String outputPath = "";
	protected String traceDirectory = "";
	protected ArrayList<String> fileNames = null;
	protected String gridSizeText = "";
	protected String units = "";
	protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

	protected Table_Abstract pointTable = new Table_Memory(); 
	protected HashMap_Integer pointIndexMap = new HashMap_Integer();
	protected int pointSeqColumn;
	protected int pointNodeColumn;
	protected int pointFileColumn;
	protected int pointFlagColumn;
	protected int pointXColumn;
	protected int pointYColumn;
	protected int pointValueColumn1;
	protected int pointValueColumn2;
	protected int pointValueColumn3;

	protected Table_Abstract nodeTable = new Table_Memory(); 
	protected HashMap_Integer nodeIndexMap = new HashMap_Integer();
	protected int nodeIdColumn;
	protected int nodeNumberColumn;
	protected int nodeTypeColumn;
	protected int nodeFlagColumn;
	protected int nodeXColumn;
	protected int nodeYColumn;
	protected int nodeElevationColumn;

	protected Table_Abstract fileTable = new Table_Memory(); 
	protected int fileIndexColumn;			
	protected int fileNameColumn;
	protected int fileFolderColumn;

	protected Table_Abstract traceTable = new Table_Memory(); 
	protected int traceFlagColumn;
	protected int traceSeqColumn;	
	protected int traceFileColumn;	
	protected int traceOrdinalColumn;	
	protected int traceNodeColumn;			
	protected int traceGridXColumn;				
	protected int traceGridYColumn;		
	protected int traceValueColumn;	
	protected int traceCount = 0;

	protected TraceTable_Huge traceTableHuge;

	protected int currentPointSeq;
	protected double lastWorldX;
	protected double lastWorldY;
	protected int fileCounter = 999;
	protected int traceSeqCounter = 999;
	protected int pointCounter = 999;

	public TraceFileImporter() {		
		this.name = TraceFileImporter.strings6[84];
		this.limit = 1024;
	}

	@Override
	protected void onReadComplete() {}

	protected boolean createTables() {
		try {
			this.fileTable.setName(TraceFileImporter.strings6[70]);
			this.fileIndexColumn = this.fileTable.column_append(TraceFileImporter.strings6[41], DataType.Int);
			this.fileNameColumn = this.fileTable.column_append(TraceFileImporter.strings6[87], DataType.Text);
			this.fileFolderColumn = this.fileTable.column_append(TraceFileImporter.strings6[22], DataType.Text);

			this.traceTable.setName(TraceFileImporter.strings6[38]);
			this.traceFlagColumn = this.traceTable.column_append(TraceFileImporter.strings6[13], DataType.Int);
			this.traceSeqColumn = this.traceTable.column_append(TraceFileImporter.strings6[30], DataType.Int);
			this.traceFileColumn = this.traceTable.column_append(TraceFileImporter.strings6[42], DataType.Int);
			this.traceOrdinalColumn = this.traceTable.column_append(TraceFileImporter.strings6[36], DataType.Int);
			this.traceNodeColumn = this.traceTable.column_append(TraceFileImporter.strings6[64], DataType.Int); 
			this.traceGridXColumn = this.traceTable.column_append(TraceFileImporter.strings6[90], DataType.Int);			
			this.traceGridYColumn = this.traceTable.column_append(TraceFileImporter.strings6[9], DataType.Int);			
			this.traceValueColumn = this.traceTable.column_append(TraceFileImporter.strings6[83], DataType.Float);	
			this.traceDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputPath, TraceFileImporter.strings6[39]);
			this.traceTableHuge = new TraceTable_Huge(this.traceDirectory, TraceFileImporter.strings6[62], this.traceTable, 8);

			this.nodeTable.setName(TraceFileImporter.strings6[18]);
			this.nodeIdColumn = this.nodeTable.column_append(TraceFileImporter.strings6[20], DataType.Int);
			this.nodeNumberColumn = this.nodeTable.column_append(TraceFileImporter.strings6[46], DataType.Int);
			this.nodeTypeColumn = this.nodeTable.column_append(TraceFileImporter.strings6[4], DataType.Int);
			this.nodeFlagColumn = this.nodeTable.column_append(TraceFileImporter.strings6[74], DataType.Int);
			this.nodeXColumn = this.nodeTable.column_append(TraceFileImporter.strings6[93], DataType.Double);
			this.nodeYColumn = this.nodeTable.column_append(TraceFileImporter.strings6[32], DataType.Double);
			this.nodeElevationColumn = this.nodeTable.column_append(TraceFileImporter.strings6[79], DataType.Double);

			this.pointTable.setName(TraceFileImporter.strings6[28]);
			this.pointSeqColumn = this.pointTable.column_append(TraceFileImporter.strings6[16], DataType.Int);
			this.pointNodeColumn = this.pointTable.column_append(TraceFileImporter.strings6[25], DataType.Int);
			this.pointFileColumn = this.pointTable.column_append(TraceFileImporter.strings6[47], DataType.Int);
			this.pointFlagColumn = this.pointTable.column_append(TraceFileImporter.strings6[75], DataType.Int);
			this.pointXColumn = this.pointTable.column_append(TraceFileImporter.strings6[52], DataType.Double);
			this.pointYColumn = this.pointTable.column_append(TraceFileImporter.strings6[71], DataType.Double);
			this.pointValueColumn1 = this.pointTable.column_append(TraceFileImporter.strings6[48], DataType.Double);
			this.pointValueColumn2 = this.pointTable.column_append(TraceFileImporter.strings6[60], DataType.Double);
			this.pointValueColumn3 = this.pointTable.column_append(TraceFileImporter.strings6[89], DataType.Double);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected boolean readUnits() {
		try {
			if (!this.parameters.string_exists(TraceFileImporter.strings6[63])) {
				this.failureReason = TraceFileImporter.strings6[24];
				this.failed = true;
				return false;
			} else {
				try {
					this.units = this.parameters.string_get(TraceFileImporter.strings6[59]);
					if (!this.units.equalsIgnoreCase(TraceFileImporter.strings6[81])) {
						this.units = TraceFileImporter.strings6[27];
					}
				} catch (Exception e) {
					throw wrapException(e);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected boolean readGridSize() {
		try {
			if (!this.parameters.string_exists(TraceFileImporter.strings6[82])) {
				this.failureReason = TraceFileImporter.strings6[66];
				this.failed = true;
				return false;
			} else {
				try {
					this.gridSizeText = this.parameters.string_get(TraceFileImporter.strings6[56]);
					if (!this.gridSizeText.equalsIgnoreCase(TraceFileImporter.strings6[34])) {
						this.gridSizeText = TraceFileImporter.strings6[67];
					}
				} catch (Exception e) {
					throw wrapException(e);
				}
			}
			final double GridSize = Pecos.gridSize(this.gridSizeText);
			this.gridConverter.setBinSize(GridSize, GridSize);
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected boolean readFileList() {
		try {
			if (!this.parameters.stringList_exists(TraceFileImporter.strings6[15])) {
				this.failureReason = TraceFileImporter.strings6[6];
				this.failed = true;
				return false;
			}
			this.fileNames = this.parameters.stringList_get(TraceFileImporter.strings6[70]);
			if (this.fileNames.size() < 1) {
				this.failureReason = TraceFileImporter.strings6[92];
				this.failed = true;
				return false;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected boolean readPaths() {
		try {
			if (!this.parameters.string_exists(TraceFileImporter.strings6[69])) {
				this.failureReason = TraceFileImporter.strings6[29];
				this.failed = true;
				return false;
			}
			this.inputPath = this.parameters.string_get(TraceFileImporter.strings6[77]);
			if (!Tools_FileSystem.exists_path(this.inputPath)) {
				this.failureReason = TraceFileImporter.strings6[95];
				this.failed = true;
				return false;
			} else {
				final String projectPath = this.inputPath + "" + this.projectName;
				this.outputPath = this.inputPath + "" + this.projectName + TraceFileImporter.strings6[88];
				if (Tools_FileSystem.exists_path(this.outputPath)) {
					this.failureReason = TraceFileImporter.strings6[51];
					this.failed = true;
					return false;
				}
				if (Tools_FileSystem.exists_path(projectPath)) {
					this.failureReason = TraceFileImporter.strings6[55];
					this.failed = true;
					return false;
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected boolean readProjectName() {
		try {
			if (!this.parameters.string_exists(TraceFileImporter.strings6[86])) {
				this.failureReason = TraceFileImporter.strings6[76];
				this.failed = true;
				return false;
			}
			this.projectName = this.parameters.string_get(TraceFileImporter.strings6[72]);
			if (this.projectName.length() <= 1) {
				this.failureReason = TraceFileImporter.strings6[19];
				this.failed = true;
				return false;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}
	
	@Override
	public boolean runAction(IProgressMonitor progressMonitor_Level1) {	
		String databasePath;		
		final String haltFlag = AccessFlags.getFlag();		
		try {
			String databaseDriver = TraceFileImporter.strings6[68];
			SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);
			if (!this.readGridSize()) {
				return false;
			}
			if (!this.readUnits()) {
				return false;
			}
			if (!this.readFileList()) {
				return false;
			}
			if (!this.readProjectName()) {
				return false;
			}
			if (!this.readPaths()) {
				return false;
			}
			final String outputSubDirectory = this.projectName + TraceFileImporter.strings6[3];
			this.outputPath = Tools_FileSystem.confirmSubDirectoryExists(this.inputPath, outputSubDirectory);
			if (!this.createTables()) {
				return false;
			}		
			this.currentPointSeq = -999999;
			this.lastWorldX = -999999.0;		
			this.lastWorldY = -999999.0;
			int fileSequence = 1000;		
			try {
				for (String fileName : this.fileNames) {
					if (haltFlag != null) {
						break;
					}
					if (!this.paused) {
						this.importFile(fileSequence, fileName, progressMonitor_Level1);
						++fileSequence;
					}
				}
				// a set halt flag stops before the trace table is finished
				if (haltFlag == null) {
					this.traceTableHuge.finishedAppending(null);
				}
				this.traceTableHuge = null;
				progressMonitor_Level1.setMessage_Level1(TraceFileImporter.strings6[1]);
				new TraceTable_Huge_Wrapper(this.traceDirectory);
				progressMonitor_Level1.setMessage_Level1(TraceFileImporter.strings6[61]);
				final String dataPath = Tools_FileSystem.confirmSubDirectoryExists(this.outputPath, TraceFileImporter.strings6[5]);
				final String configPath = Tools_FileSystem.confirmSubDirectoryExists(dataPath, TraceFileImporter.strings6[2]);
				this.fileTable.saveToPath(this.outputPath);
				databasePath = configPath + "" + TraceFileImporter.strings6[44];
				DatabaseConnection databaseConnection = JdbcDataBridge.createConfiguredAccessor(false, databasePath);
				long startMillis = System.currentTimeMillis();
				databaseConnection.copyTable(this.pointTable);
				databaseConnection.copyTable(this.pointTable,0);
				databaseConnection.copyTable(this.nodeTable);
				databaseConnection.copyTable(this.nodeTable,0);
				databaseConnection.copyTable(this.fileTable);
				databaseConnection.copyTable(this.fileTable,0);
				long endMillis = System.currentTimeMillis();
				System.out.println(TraceFileImporter.strings6[33] + Long.toString(endMillis - startMillis));
				databaseConnection.addColumn(TraceFileImporter.strings6[40], TraceFileImporter.strings6[85], DataType.Bool);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[91], TraceFileImporter.strings6[85]));
				databaseConnection.addColumn(TraceFileImporter.strings6[12], TraceFileImporter.strings6[85], DataType.Bool);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[80], TraceFileImporter.strings6[85]));
				databaseConnection.addColumn(TraceFileImporter.strings6[40], TraceFileImporter.strings6[43], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[14], TraceFileImporter.strings6[57], TraceFileImporter.strings6[48]));
				databaseConnection.addColumn(TraceFileImporter.strings6[40], TraceFileImporter.strings6[0], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[37], TraceFileImporter.strings6[53], TraceFileImporter.strings6[52]));
				databaseConnection.addColumn(TraceFileImporter.strings6[40], TraceFileImporter.strings6[31], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[37], TraceFileImporter.strings6[10], TraceFileImporter.strings6[71]));
				databaseConnection.addColumn(TraceFileImporter.strings6[12], TraceFileImporter.strings6[57], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[23], TraceFileImporter.strings6[57], TraceFileImporter.strings6[48]));
				databaseConnection.addColumn(TraceFileImporter.strings6[12], TraceFileImporter.strings6[53], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[94], TraceFileImporter.strings6[53], TraceFileImporter.strings6[52]));
				databaseConnection.addColumn(TraceFileImporter.strings6[12], TraceFileImporter.strings6[10], DataType.Double);
				databaseConnection.execute(String.format(TraceFileImporter.strings6[94], TraceFileImporter.strings6[10], TraceFileImporter.strings6[71]));
				final String gridPath = this.outputPath + "" + TraceFileImporter.strings6[21];
				this.gridConverter.save(gridPath);
				final ParameterTree parameterTree = new ParameterTree();
				Date currentDate = new Date();
				final String creationString = currentDate.toString();
				parameterTree.string_put(TraceFileImporter.strings6[58], databaseDriver);
				parameterTree.string_put(TraceFileImporter.strings6[56],this.gridSizeText);
				parameterTree.string_put(TraceFileImporter.strings6[59], this.units);
				parameterTree.bool_put(TraceFileImporter.strings6[7], false);
				parameterTree.bool_put(TraceFileImporter.strings6[73], true);
				parameterTree.bool_put(TraceFileImporter.strings6[54], true);
				parameterTree.int_put(TraceFileImporter.strings6[11], this.pointTable.row_count());
				parameterTree.int_put(TraceFileImporter.strings6[50], this.nodeTable.row_count());
				parameterTree.int_put(TraceFileImporter.strings6[26], this.traceCount);
				parameterTree.string_put(TraceFileImporter.strings6[17], TraceFileImporter.strings6[49]);
				parameterTree.string_put(TraceFileImporter.strings6[78], creationString);
				parameterTree.save(outputPath + "" + TraceFileImporter.strings6[35]);
				databaseConnection.close();
				databaseConnection = null;
				System.gc();
			} catch (Exception e) {
				throw wrapException(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
			this.failureReason = e.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	protected void importFile(int fileIndex, String fileName, IProgressMonitor progressMonitor_Level1) {		
		final String haltFlag = AccessFlags.getFlag();		
		try {
			if (!Tools_FileSystem.exists_file(fileName)) {
				return;
			}
			String asciiFileName = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(asciiFileName);
			++this.fileCounter;
			int fileRow = this.fileTable.row_increment();
			this.fileTable.putInt(fileRow, this.fileIndexColumn, this.fileCounter);			
			this.fileTable.putString(fileRow, this.fileNameColumn, file.getName());
			this.fileTable.putString(fileRow,this.fileFolderColumn, file.getParent());			
			final String pointTag = TraceFileImporter.strings6[65];
			final String nodeTag = TraceFileImporter.strings6[45];			
			final BufferedReader reader = new BufferedReader(new FileReader(fileName));			
			String line;			
			// rows left to flush; a set halt flag uses the paused state instead
			int pendingRows = -1;
			for (line = reader.readLine(); line != null; line = reader.readLine()) {				
				if (haltFlag != null) {
					pendingRows = this.paused ? 1 : 0;
					break;
				}
				if (!this.paused) {				
					ArrayList<String> stringArrayList = Tools_Strings.tokenizer(line);
					if(stringArrayList.size()>=7 && stringArrayList.get(0).equalsIgnoreCase(pointTag)) {
						++this.pointCounter;		
						this.currentPointSeq = this.pointCounter;
						int pointNodeNumber = Integer.parseInt(stringArrayList.get(1));
						this.lastWorldX = Double.parseDouble(stringArrayList.get(2));						
						this.lastWorldY = Double.parseDouble(stringArrayList.get(3));																	
						double value1 = Double.parseDouble(stringArrayList.get(4));									
						double value2 = Double.parseDouble(stringArrayList.get(5));									
						double value3 = Double.parseDouble(stringArrayList.get(6));																		
						int pointRow = this.pointTable.row_increment();								
						this.pointTable.putInt(pointRow, this.pointSeqColumn,this.pointCounter);									
						this.pointTable.putInt(pointRow, this.pointNodeColumn,pointNodeNumber);
						this.pointTable.putInt(pointRow, this.pointFileColumn,fileIndex);
						this.pointTable.putInt(pointRow, this.pointFlagColumn,1);
						this.pointTable.putDouble(pointRow, this.pointXColumn,this.lastWorldX);
						this.pointTable.putDouble(pointRow, this.pointYColumn,this.lastWorldY);
						this.pointTable.putDouble(pointRow, this.pointValueColumn1,value1);
						this.pointTable.putDouble(pointRow, this.pointValueColumn2,value2);
						this.pointTable.putDouble(pointRow, this.pointValueColumn3,value3);																			
						String tableString = String.format(TraceFileImporter.strings6[8], this.traceCount,this.pointTable.row_count(),this.nodeTable.row_count());						
						progressMonitor_Level1.setMessage_Level1(tableString);						
					}						
					if(stringArrayList.size()>=6 && stringArrayList.get(0).equalsIgnoreCase(nodeTag)) {
						int nodeId = Integer.parseInt(stringArrayList.get(1));
						double nodeX = Double.parseDouble(stringArrayList.get(2));						
						double nodeY = Double.parseDouble(stringArrayList.get(3));						
						double nodeElevation = Double.parseDouble(stringArrayList.get(4));						
						double gw10 = Double.parseDouble(stringArrayList.get(5));						
						if (!this.nodeIndexMap.containsKey(nodeId)) {
							int nodeRow = this.nodeTable.row_increment();							
							this.nodeTable.putInt(nodeRow, this.nodeIdColumn,nodeId);							
							this.nodeTable.putInt(nodeRow, this.nodeNumberColumn,nodeId);														
							this.nodeTable.putInt(nodeRow, this.nodeTypeColumn,1);														
							this.nodeTable.putInt(nodeRow, this.nodeFlagColumn, 1);							
							this.nodeTable.putDouble(nodeRow, this.nodeXColumn, nodeX);														
							this.nodeTable.putDouble(nodeRow, this.nodeYColumn, nodeY);							
							this.nodeTable.putDouble(nodeRow, this.nodeElevationColumn, nodeElevation);							
							this.nodeIndexMap.put(nodeId, nodeRow);							
						}
						double betweenX = 0.5*(nodeX + this.lastWorldX);
						double betweenY = 0.5*(nodeY + this.lastWorldY);
						this.gridConverter.setWorldLocation(betweenX, betweenY);
						int traceGridX = this.gridConverter.P;
						int traceGridY = this.gridConverter.Q;												
						++this.traceSeqCounter;
						int traceRow = this.traceTable.row_increment();
						try {																			
							this.traceTable.putInt(traceRow, this.traceFlagColumn,0);										
							this.traceTable.putInt(traceRow, this.traceSeqColumn, this.traceSeqCounter);																												
							this.traceTable.putInt(traceRow, this.traceFileColumn, this.fileCounter);													
							this.traceTable.putInt(traceRow, this.traceOrdinalColumn, this.currentPointSeq);								 													 													
							this.traceTable.putInt(traceRow, this.traceNodeColumn, nodeId);													
							this.traceTable.putInt(traceRow, this.traceGridXColumn, traceGridX);													
							this.traceTable.putInt(traceRow, this.traceGridYColumn, traceGridY);													
							this.traceTable.putFloat(traceRow, this.traceValueColumn,(float)gw10);																								
							if (this.traceTable.row_count() > 5000) {														
								this.traceTableHuge.appendTable(this.traceTable);														
								this.traceTable.row_clear(false);														
							}														
						} catch (Exception e) {															
							throw wrapException(e);														
						}														
						++this.traceCount;																								
					}					
				} else {break;}								
			}	
			if (pendingRows < 0) {
				pendingRows = this.traceTable.row_count();
			}
			try {
				if (pendingRows > 0) {										
					this.traceTableHuge.appendTable(this.traceTable);										
					this.traceTable.row_clear(false);									
				}								
			} catch (Exception e) {												
				throw wrapException(e);
			}												
			reader.close();				
		} catch (Exception e) {
			ExceptionMonitor.add(e);			
		}
	}
	
	private static Exception wrapException(Exception ex) {
		return ex;
	}
		
	private static final String[] strings6;

	// decodes two length-prefixed blocks, each character xored with the block key and a position mask
	private static String[] __strings() {
		final String[] obfuscatedStrings = new String[96];
		int stringCount=0;
		String encodedString = "";
		int encodedLength="".length();
		int startPosition = -1;
		char terminator = '\u000e';
		int xorKeyByte = 112;
		while(true) {
			String encodedSegment = encodedString.substring(++startPosition,startPosition+terminator);
			char[] decodedChars = encodedSegment.toCharArray();
			for(int ii=0;decodedChars.length>ii;++ii) {
				int mask;
				switch(ii%7) {
				case 0:
					mask=64;
					break;
				case 1:
					mask=32;
					break;
				case 2:
					mask=16;
					break;
				case 3:
					mask=31;
					break;
				case 4:
					mask=73;
					break;
				case 5:
					mask=73;
					break;
				default:
					mask=65;
					break;
				}
				decodedChars[ii]=(char)(decodedChars[ii]^(xorKeyByte^mask));
			}
			String clientString=new String(decodedChars);
			obfuscatedStrings[stringCount++] = clientString.intern();
			startPosition=startPosition+terminator;
			if(startPosition<encodedLength) {
				terminator=encodedString.charAt(startPosition);
				continue;
			}
			if(xorKeyByte==80) {
				return obfuscatedStrings;
			}
			encodedString = "";
			encodedLength = "".length();
			terminator = '\u001b';
			startPosition = -1;
			xorKeyByte = 80;
		}
	}
		
	static {
		strings6 = TraceFileImporter.__strings();
	}
}
