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
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.JDBC.ConnectionFactory;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.ExecutionFlags;

import java.io.File;

public class ShotRecordExporter extends AbstractAction
{
	private static final String[] STRINGS;

	// Decode the string table.
	static
	{
		String[] decoded=new String[59];
		int count=0;
		String packed="";
		int packedLength=""
				.length();
		char chunkLength='\u000b';
		int position=-1;
		decode: while (true)
		{
			int key=71;
			position++;
			String chunk=packed.substring(position,position+chunkLength);
			int stage=-1;
			while (true)
			{
				char[] chars=chunk.toCharArray();
				int charCount=chars.length;
				int index=0;
				while (true)
				{
					if (charCount<=index)
					{
						String value=new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++]=value;
								if ((position+=chunkLength)<packedLength)
								{
									chunkLength=packed.charAt(position);
									break;
								}
								STRINGS=decoded;
								break decode;
							default:
								decoded[count++]=value;
								if ((position+=chunkLength)<packedLength)
								{
									chunkLength=packed.charAt(position);
									continue decode;
								}
								packed="";
								packedLength=""
										.length();
								chunkLength='\u0016';
								position=-1;
								break;
						}
						key=113;
						position++;
						chunk=packed.substring(position,position+chunkLength);
						stage=0;
						break;
					}
					int mask;
					switch (index%7)
					{
						case 0:
							mask=18;
							break;
						case 1:
							mask=68;
							break;
						case 2:
							mask=54;
							break;
						case 3:
							mask=80;
							break;
						case 4:
							mask=84;
							break;
						case 5:
							mask=36;
							break;
						default:
							mask=106;
							break;
					}
					chars[index]=(char)(chars[index]^(key^mask));
					index++;
				}
			}
		}
	}

	// Target output directory
	public String outputDir="";

	// Data member variables used during the execution
	protected String basePrefix = STRINGS[25];
	protected String recordPrefix = STRINGS[42];
	protected String tracePrefix = STRINGS[16];
	protected String fileSuffix = STRINGS[32];
	protected Table_Abstract summaryTable;

	protected int nameColumn;
	protected int shotRowsColumn;
	protected int recRowsColumn;
	protected int traceRowsColumn;
	protected int shotSummaryColumn;
	protected int recSummaryColumn;

	/****************************************************************************************************
	 *  Initialize this action so that it is ready to execute.
	 ****************************************************************************************************/
	public ShotRecordExporter()
	{
		super();
		name=STRINGS[37];
		limit=1024;
	}

	/****************************************************************************************************
	 * onReadComplete - No action needed.
	 ****************************************************************************************************/
	@Override
	protected void onReadComplete(){}

	/****************************************************************************************************
	 * exportShots - Export the shots for this project.
	 ****************************************************************************************************/
	public void exportShots(String progPath, String projName, DatabaseConnection conn, IProgressMonitor progMonitor)
	{
		try
		{
			Table_Abstract shotTable=conn.query(STRINGS[9],
					STRINGS[57],
					Pecos.B);
			Table_Abstract recTable=conn.query(STRINGS[6],
					STRINGS[11],
					Pecos.B);

			int newRow=-9999;
			if (summaryTable!=null)
			{
				newRow=summaryTable.row_increment();

				// Store the project name.
				summaryTable.putString(newRow,nameColumn,projName);
			}

			Table_Abstract table;
			String filename;
			String dir=progPath+"";


			if (progMonitor!=null) progMonitor.setMessage_Level2(STRINGS[58]);
			ExecutionFlags.prepareTable(recTable);
			conn.saveTable(recTable,STRINGS[10]);

			ExecutionFlags.prepareTable(shotTable);
			conn.saveTable(shotTable,STRINGS[28]);

			filename=basePrefix+STRINGS[51]+fileSuffix;
			table=conn.query(STRINGS[5],filename,Pecos.B);

			// Record statistics in the summary table.
			if (newRow>=0) summaryTable.putInt(newRow,shotRowsColumn,table.row_count());

			if (table.row_count()>0)
			{
				table.exportColumn(dir+projName+STRINGS[46]);
			}

			filename=recordPrefix+STRINGS[15];
			table=conn.query(STRINGS[5],filename,Pecos.B);

			// Record statistics in the summary table.
			if (newRow>=0) summaryTable.putInt(newRow,recRowsColumn,table.row_count());

			if (table.row_count()>0)
			{
				table.exportColumn(dir+projName+STRINGS[24]);
			}

			filename=tracePrefix+STRINGS[7];
			table=conn.query(STRINGS[5],filename,Pecos.B);

			// Record statistics in the summary table.
			if (newRow>=0) summaryTable.putInt(newRow,traceRowsColumn,table.row_count());

			if (table.row_count()>0)
			{
				table.exportColumn(dir+projName+STRINGS[26]);
			}

			filename=basePrefix+STRINGS[8]+fileSuffix;
			table=conn.query(STRINGS[29],filename,Pecos.B);

			// Record statistics in the summary table.
			if (newRow>=0) summaryTable.putInt(newRow,shotSummaryColumn,table.row_count());

			if (table.row_count()>0)
			{
				table.exportColumn(dir+projName+STRINGS[17]);
			}

			filename=recordPrefix+STRINGS[3];
			table=conn.query(STRINGS[29],filename,Pecos.B);

			// Record statistics in the summary table.
			if (newRow>=0) summaryTable.putInt(newRow,recSummaryColumn,table.row_count());

			if (table.row_count()>0)
			{
				table.exportColumn(dir+projName+STRINGS[56]);
			}

			// Export the lookahead table.
			exportTables(dir,projName);

		}catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/****************************************************************************************************
	 * exportProject - Export the data tables for one project, either in memory or in database format.
	 ****************************************************************************************************/
	protected void exportProject(IProgressMonitor progMonitor, String projName)
	{
		try
		{
			if (projName.equalsIgnoreCase(STRINGS[38])) return;

			progMonitor.setMessage_Level1(STRINGS[50]+projName);
			progMonitor.setMessage_Level2(STRINGS[52]);

			System.out.println(STRINGS[40]+projName);

			// Use the project subdirectory.
			DatabaseConnection conn;
			String curProj=RefractionContext.getInstance().getProjectName();
			if (curProj.equalsIgnoreCase(projName))
			{
				conn=RefractionContext.getInstance().getConnection();
			}
			else
			{
				// Load the data.
				String dir=SharedApplicationData.staticsProjectPath();
				dir+="";
				String newFile=dir+projName;
				newFile+="";

				// Get the database name of the opened project
				String propFile=newFile+STRINGS[12];

				ParameterTree params=new ParameterTree();
				params.read(propFile);

				String dbName=params.string_get(STRINGS[23],STRINGS[30]);
				String file=dir+projName;
				file+="";
				file+=STRINGS[53];
				file+="";
				file+=dbName;
				file+=STRINGS[18];
				conn=ConnectionFactory.open(false,file);

			}
			exportShots(outputDir,projName,conn,progMonitor);

		}catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/****************************************************************************************************
	 * exportTables - Export a table of the used traces with their source and receiver coordinates.
	 ****************************************************************************************************/
	protected void exportTables(String desDir, String projName)
	{
		try
		{
			Table_Memory lookAhead=new Table_Memory();

			int shotIDCol=lookAhead.column_append(STRINGS[44],DataType.Int);
			int recIDCol=lookAhead.column_append(STRINGS[4],DataType.Int);
			int usedCol=lookAhead.column_append(STRINGS[55],DataType.Bool);
			int sampleCol=lookAhead.column_append(STRINGS[43],DataType.Int);
			int xSrcCol=lookAhead.column_append(STRINGS[48],DataType.Double);
			int ySrcCol=lookAhead.column_append(STRINGS[20],DataType.Double);
			int xRecCol=lookAhead.column_append(STRINGS[41],DataType.Double);
			int yRecCol=lookAhead.column_append(STRINGS[1],DataType.Double);

			// Get the shot table and needed columns.  Used to build the export table source rows.
			Table_Abstract shotTable=RefractionContext.getInstance().getShotTable();

			HashMap_Integer shotMap=shotTable.createMapID();

			int shotIndexCol=shotTable.column_indexOfColumn(STRINGS[49]);
			int xShotCol=shotTable.column_indexOfColumn(STRINGS[54]);
			int yShotCol=shotTable.column_indexOfColumn(STRINGS[45]);

			Table_Abstract recTable=RefractionContext.getInstance().getRecTable();

			HashMap_Integer recMap=recTable.createMapID();

			int xRecCol1=recTable.column_indexOfColumn(STRINGS[2]);
			int yRecCol1=recTable.column_indexOfColumn(STRINGS[33]);

			// Get the trace file and needed columns.
			ITraceTable traceTable=RefractionContext.getInstance().getTraceTable();
			int traceShotID=traceTable.column_indexOfColumn(STRINGS[39]);
			int traceRecID=traceTable.column_indexOfColumn(STRINGS[36]);
			int traceSampleCol=traceTable.column_indexOfColumn(STRINGS[19]);
			int traceUsage=traceTable.column_indexOfColumn(STRINGS[35]);
			int traceIndexCol=traceTable.column_indexOfColumn(STRINGS[31]);

			// Add the data for every trace whose usage flag is 1.
			int newRow=0;
			for (long curTrace=0;curTrace<traceTable.rowCount();curTrace++)
			{

				int usage=traceTable.getInt(curTrace,traceUsage);
				if (usage==1)
				{
					lookAhead.row_increment();

					// Get the values from trace file, src and rec tables.
					int shotID=traceTable.getInt(curTrace,traceShotID);
					int recID=traceTable.getInt(curTrace,traceRecID);
					int sample=traceTable.getInt(curTrace,traceSampleCol);
					int curIndex=traceTable.getInt(curTrace,traceIndexCol);
					// Retrieve values from the source and receiver tables.
					int shIndex=shotMap.get(shotID);
					int shotIndex=shotTable.getInt(shIndex,shotIndexCol);
					double xSrcVal=shotTable.getDouble(shIndex,xShotCol);
					double ySrcVal=shotTable.getDouble(shIndex,yShotCol);
					int rIndex=recMap.get(recID);
					double xRecVal=recTable.getDouble(rIndex,xRecCol1);
					double yRecVal=recTable.getDouble(rIndex,yRecCol1);

					// Add the values to the export table.
					lookAhead.putInt(newRow,shotIDCol,shotIndex);
					lookAhead.putInt(newRow,recIDCol,sample);
					lookAhead.putBool(newRow,usedCol,true);
					lookAhead.putInt(newRow,sampleCol,curIndex);
					lookAhead.putDouble(newRow,xSrcCol,xSrcVal);
					lookAhead.putDouble(newRow,ySrcCol,ySrcVal);
					lookAhead.putDouble(newRow,xRecCol,xRecVal);
					lookAhead.putDouble(newRow,yRecCol,yRecVal);
					newRow++;
				}
			}
			if (lookAhead.row_count()>0)
			{
				lookAhead.exportColumn(desDir+projName+STRINGS[13]);
			}

		}catch (Exception e)
		{
			// Ignored
		}
	}

	/****************************************************************************************************
	 * runAction - Perform this action.
	 ****************************************************************************************************/
	@Override
	public boolean runAction(IProgressMonitor progMonitor)
	{
		try
		{
			// Initialize everything
			summaryTable=new Table_Memory();
			nameColumn=summaryTable.column_append(STRINGS[47],DataType.Text);
			shotRowsColumn=summaryTable.column_append(STRINGS[27],DataType.Int);
			recRowsColumn=summaryTable.column_append(STRINGS[21],DataType.Int);
			traceRowsColumn=summaryTable.column_append(STRINGS[34],DataType.Int);
			shotSummaryColumn=summaryTable.column_append(STRINGS[14],DataType.Int);
			recSummaryColumn=summaryTable.column_append(STRINGS[22],DataType.Int);

			// Export each project to the selected directory.
			String dirName=SharedApplicationData.staticsProjectPath();

			File dir=new File(dirName);

			File[] fileList=dir.listFiles();
			for (int curdex=0;curdex < fileList.length;curdex++)
			{
				if (fileList[curdex].isDirectory())
				{
					String curProj=fileList[curdex].getName();
					exportProject(progMonitor,curProj);
				}
				if (paused) curdex=10000000;
			}

			// Write the summary table.
			String outName=outputDir+""+STRINGS[0];
			summaryTable.exportColumn(outName);


			return true;

		}catch (Exception e)
		{
			ExceptionMonitor.add(e);
			failed=true;
			failureReason=e.getMessage();

			return false;
		}
	}
}
