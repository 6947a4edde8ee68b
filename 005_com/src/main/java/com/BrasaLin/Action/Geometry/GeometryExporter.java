package com.BrasaLin.Action.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.File;

public class GeometryExporter extends ActionBase {
 /** Output path prefix for exported files */
 public String outputPath="";
	protected String shotPrefix;
	protected String recPrefix;
	protected String tracePrefix;
	protected String fileSuffix;
	protected Table_Abstract outputTable;
	//1 String Project
	//2 int ShotCount
	//3 int RecCount
	//4 trace count
	protected int nameColumn;
	protected int shotCountColumn;
	protected int recCountColumn;
	protected int traceCountColumn;
	protected int shotRecCountColumn;
	protected int recTraceCountColumn;
	private static String[] stringTable;
	private static final String[] constants;

	// Decodes the packed string constants
	static {
		String[] decoded=new String[59];
		int count=0;
		setStringTable(new String[5]);
		String packed="";
		int packedLength="".length();
		char segmentLength='\u0005';
		int pos=-1;
		int seed=41;
		boolean lastBlock=false;
		while (true) {
			pos++;
			char[] chars=packed.substring(pos,pos+segmentLength).toCharArray();
			for (int iChar=0;iChar<chars.length;iChar++) {
				int key;
				switch (iChar%7) {
					case 0:
						key=82;
						break;
					case 1:
						key=82;
						break;
					case 2:
						key=76;
						break;
					case 3:
						key=20;
						break;
					case 4:
						key=32;
						break;
					case 5:
						key=4;
						break;
					default:
						key=37;
						break;
				}
				chars[iChar]=(char)(chars[iChar]^(seed^key));
			}
			decoded[count++]=new String(chars).intern();
			if ((pos+=segmentLength)<packedLength) {
				segmentLength=packed.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;
			packed="";
			packedLength="".length();
			segmentLength='\r';
			pos=-1;
			seed=83;
			lastBlock=true;
		}
		constants=decoded;
	}

	/**
	 *	Construct base
	 */
	public GeometryExporter() {
	 String[] t=getStringTable();
		shotPrefix=constants[21];
		recPrefix=constants[12];
		tracePrefix=constants[38];
		fileSuffix=constants[52];
		outputPrefix=constants[16];
		bufferSize=1024;
		if (t==null) {
			RefractionContext.logMessage("");
		}
	}

	@Override
	protected void initialize() {
	}

	public void exportResults(String aProjectPrefix,String aProject,Database a_Db,IProgressMonitor aProgress) {
		try {
			Table_Abstract rec_holderX=a_Db.openTable(constants[25],constants[35],Pecos.B);
			Table_Abstract shot_holderX=a_Db.openTable(constants[51],constants[20],Pecos.B);
			int iRow=-9999;
			if (outputTable != null) {
				iRow=outputTable.row_increment();
				outputTable.putString(iRow,nameColumn,aProject);
			}
			String aProjectPath0=aProjectPrefix+"";
			try {
				if (aProgress !=null)
					aProgress.setMessage_Level2(constants[6]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			// export shot and receiver tables
			CheckState.verifyTable(shot_holderX);
			a_Db.exportTable(shot_holderX,constants[2]);
			CheckState.verifyTable(rec_holderX);
			a_Db.exportTable(rec_holderX,constants[49]);
			// Output ShotCount
			// 2 int ShotCount
			String aSQL=shotPrefix+constants[41]+fileSuffix; // get the shotpoint, which is the number of shots
			Table_Abstract shotPoint_holderX=a_Db.openTable(constants[7],aSQL,Pecos.B);
			try {
				if (iRow>=0)
					outputTable.putInt(iRow,shotCountColumn,shotPoint_holderX.row_count());
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (shotPoint_holderX.row_count()>0)
					shotPoint_holderX.exportColumn(aProjectPath0+aProject+constants[5]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			// 3 int RecCount
			 aSQL=recPrefix+constants[3]; // receiver point, or receiver count
			shotPoint_holderX=a_Db.openTable(constants[7],aSQL,Pecos.B);
			try {
				if (iRow>=0)
					outputTable.putInt(iRow,recCountColumn,shotPoint_holderX.row_count());
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (shotPoint_holderX.row_count()>0)
					shotPoint_holderX.exportColumn(aProjectPath0+aProject+constants[17]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			// 4 trace count
			aSQL=tracePrefix+constants[22];
			shotPoint_holderX=a_Db.openTable(constants[7],aSQL,Pecos.B);
			try {
				if (iRow>=0)
					outputTable.putInt(iRow,traceCountColumn,shotPoint_holderX.row_count());
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (shotPoint_holderX.row_count()>0)
					shotPoint_holderX.exportColumn(aProjectPath0+aProject+constants[14]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			aSQL=shotPrefix+constants[32]+fileSuffix;
			shotPoint_holderX=a_Db.openTable(constants[8],aSQL,Pecos.B);
			try {
				if (iRow>=0)
					outputTable.putInt(iRow,shotRecCountColumn,shotPoint_holderX.row_count());
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (shotPoint_holderX.row_count()>0)
					shotPoint_holderX.exportColumn(aProjectPath0+aProject+constants[15]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			aSQL=recPrefix+constants[50];
			shotPoint_holderX=a_Db.openTable(constants[8],aSQL,Pecos.B);
			try {
				if (iRow>=0)
					outputTable.putInt(iRow,recTraceCountColumn,shotPoint_holderX.row_count());
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (shotPoint_holderX.row_count()>0)
					shotPoint_holderX.exportColumn(aProjectPath0+aProject+constants[37]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			exportTraces(aProjectPath0,aProject);
		} catch (Exception ex) {
         ExceptionMonitor.add(ex);
		}
	}

	protected void processProject(
        IProgressMonitor aParent,
        String aProject
        ) {
		String[] t=getStringTable();
		try {
			if (aProject.equalsIgnoreCase(constants[56]))
				return;
			aParent.setMessage_Level1(constants[10]+aProject);
			aParent.setMessage_Level2(constants[47]);
			System.out.println(constants[55]+aProject);
			String currentProject=RefractionContext.getContext().getProjectName();
			Database localDb;
			openDb: {
				if (currentProject.equalsIgnoreCase(aProject)) {
					localDb=RefractionContext.getContext().getDatabase();
					if (t!=null)
						break openDb;
				}
				String aPath=SharedApplicationData.staticsProjectPath();
				aPath+=""+aProject; // construct path
				String sKey=constants[1];
				String iniPath=aPath+""+sKey;
				ParameterTree iniTree=new ParameterTree();
					iniTree.read(iniPath);
				String DataBaseName=iniTree.string_get(constants[13],constants[43]);
				String dbPath=aPath+""+constants[28];
				dbPath+=""+DataBaseName;
				dbPath+=""+constants[46];
				localDb=JdbcTableTools.createDefaultSession(false,dbPath);
			}
			exportResults(outputPath,aProject,localDb,aParent);
		} catch (Exception ex) {
         ExceptionMonitor.add(ex);
		}
	}

 /** <div>
  *  Outputs a project's trace table rows reduced
  *  </div>
  */
 protected void exportTraces(
         String aPath, // Output path
         String aProject // Output project
       ) {
 	String[] t=getStringTable();
  try {
   Table_Memory memoryTable=new Table_Memory();
   // BUILD TABLE SCHEMA
			int outputShotColumn=memoryTable.column_append(constants[26],DataType.Int);
			int outputRecColumn=memoryTable.column_append(constants[44],DataType.Int);
			int outputStatusColumn=memoryTable.column_append(constants[33],DataType.Bool);
			int outputStationColumn=memoryTable.column_append(constants[9],DataType.Int);
			int outputSrcX=memoryTable.column_append(constants[0],DataType.Double);
		int outputSrcY=memoryTable.column_append(constants[53],DataType.Double);
			int outputRecX=memoryTable.column_append(constants[30],DataType.Double);
			int outputRecY=memoryTable.column_append(constants[27],DataType.Double);
			// GET SHOT TABLE MAP
			Table_Abstract shotTableX=RefractionContext.getContext().getShotTable();
			HashMap_Integer shotMap=shotTableX.createMapID();
			// RECALL SHOT MAP VALUES
			int aShotPoint=shotTableX.column_indexOfColumn(constants[31]);
			int aStation=shotTableX.column_indexOfColumn(constants[58]);
			int aLineColumn=shotTableX.column_indexOfColumn(constants[4]);
		// GET REC TABLE MAP
		Table_Abstract recTableX=RefractionContext.getContext().getRecTable();
			HashMap_Integer recMap=recTableX.createMapID();
			// RECALL REC MAP VALUES
			int aRecPoint=recTableX.column_indexOfColumn(constants[45]);
			int aRecNumber=recTableX.column_indexOfColumn(constants[24]);
			// GET TRACE TABLE MAP
			ITraceTable traceTableX=RefractionContext.getContext().getTraceTable();
			// RECALL TRACE MAP VALUES
			int aColumn_ShotID=traceTableX.column_indexOfColumn(constants[54]);
	int aColumn_RecID=traceTableX.column_indexOfColumn(constants[40]);
	int aColumn_TraceID=traceTableX.column_indexOfColumn(constants[29]);
	int aColumn_Flags=traceTableX.column_indexOfColumn(constants[34]);
			int aColumn_Offset=traceTableX.column_indexOfColumn(constants[48]);
			// ALL COLUMNS MAPPED ...
			// FILTER INPUT TRACETABLE
			int outRow=0;
			int exportCount=0;
			for (long iRow=0;iRow<traceTableX.rowCount();iRow++) {
				int aFlags=traceTableX.getInt(iRow,aColumn_Flags);
				if (t==null) {
					exportCount=aFlags;
					break;
				}
				if (aFlags!=1) {
					continue; // SKIP THIS TRACE
				}
				memoryTable.row_increment();
				// GET TRACETABLE VALUES
				int aShotID=traceTableX.getInt(iRow,aColumn_ShotID);
				int aRecID=traceTableX.getInt(iRow,aColumn_RecID);
				int aTraceID=traceTableX.getInt(iRow,aColumn_TraceID);
				int aStationOffset=traceTableX.getInt(iRow,aColumn_Offset);
				// GET SHOTMAP AND REC MAP POSITION
				int aShotRow=shotMap.get(aShotID);
				int aSourceID=shotTableX.getInt(aShotRow,aShotPoint);
				double aSourceX=shotTableX.getDouble(aShotRow,aStation);
				double aSourceY=shotTableX.getDouble(aShotRow,aLineColumn);
				int aRecRow=recMap.get(aRecID);
				double aRecX2=recTableX.getDouble(aRecRow,aRecPoint);
				double aRecY2=recTableX.getDouble(aRecRow,aRecNumber);
				// UPDATE OUTPUT WITH MAPPED VALUES, as needed
				memoryTable.putInt(outRow,outputShotColumn,aSourceID);
				memoryTable.putInt(outRow,outputRecColumn,aTraceID);
				memoryTable.putBool(outRow,outputStatusColumn,true);
				memoryTable.putInt(outRow,outputStationColumn,aStationOffset);
				memoryTable.putDouble(outRow,outputSrcX,aSourceX);
				memoryTable.putDouble(outRow,outputSrcY,aSourceY);
				memoryTable.putDouble(outRow,outputRecX,aRecX2);
				memoryTable.putDouble(outRow,outputRecY,aRecY2);
				outRow++;
			}
			if (t!=null)
				exportCount=memoryTable.row_count();
			try {
				if (exportCount>0)
				 memoryTable.exportColumn(aPath+aProject+constants[19]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean execute(IProgressMonitor aProgress) {
   String[] t=getStringTable();
				try {
					outputTable=new Table_Memory();
					nameColumn=outputTable.column_append(constants[39],DataType.Text);
					shotCountColumn=outputTable.column_append(constants[23],DataType.Int);
					recCountColumn=outputTable.column_append(constants[18],DataType.Int);
					traceCountColumn=outputTable.column_append(constants[11],DataType.Int);
					shotRecCountColumn=outputTable.column_append(constants[57],DataType.Int);
					recTraceCountColumn=outputTable.column_append(constants[36],DataType.Int);
					String aSearchPath=SharedApplicationData.staticsProjectPath();
					File aFilePath=new File(aSearchPath);
					File[] aProjectFolderListing=aFilePath.listFiles();
					for (int iFolder=0;iFolder<aProjectFolderListing.length;iFolder++) {
						if (aProjectFolderListing[iFolder].isDirectory()) {
						  String aProject=aProjectFolderListing[iFolder].getName();
							processProject(aProgress,aProject);
						}
						if (aborted) {
							iFolder=10000000;
						}
						if (t==null)
						 break;
					}
					String outFile=outputPath+""+constants[42];
					outputTable.exportColumn(outFile);
					return(true);
				} catch (Exception ex) {
					ExceptionMonitor.add(ex);
					errorMessage=ex.getMessage();
					hasError=true;
					if (RefractionContext.getStateStore()==null) {
						setStringTable(new String[2]);
					}
					return(false);
				}
		}

	public static void setStringTable(String[] t) {
		stringTable=t;
	}

	public static String[] getStringTable() {
		return stringTable;
	}

	private static Exception wrapException(Exception ex) {
		return ex;
	}
}
