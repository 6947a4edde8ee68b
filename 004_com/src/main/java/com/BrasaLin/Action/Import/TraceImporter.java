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
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import control.AccessFlags;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImporter extends AbstractAction
	{
	protected String rootPath="";
	protected String projectName="";
	protected String outputPath="";

	protected String traceDirectory="";
	protected String sourceFile=null;
	protected String gridSizeName="";
	protected String runMode="";

	protected Grid3D_Conversion grid=new Grid3D_Conversion();

	protected Table_Abstract cellTable=new Table_Memory();
		protected int cellX;
		protected int cellY;
		protected int cellLevel;
		protected int cellWeight;
		protected int cellFlag;

	protected Table_Abstract nameTable=new Table_Memory();
		protected int nameFromId;
		protected int nameToId;
		protected int nameLevel;
		protected int nameLength;
		protected int nameCount;
		protected int nameText;

	protected Table_Abstract bandTable=new Table_Memory();
		protected int bandFrom;
		protected int bandRowA;
		protected int bandColA;
		protected int bandColB;
		protected int bandWidth;

	protected Table_Abstract segmentTable=new Table_Memory();
		protected int segmentFrom;
		protected int segmentRowA;
		protected int segmentColA;
		protected int segmentColB;
		protected int segmentWidth;

	protected Table_Abstract nodeTable=new Table_Memory();
		protected HashMap_Integer nodeIndexById=new HashMap_Integer();
		protected HashMap_Integers<Integer> nodeLookup=new HashMap_Integers<Integer>();
		
		protected int nodeId;
		protected int nodeRow;
		protected int nodeCol;
		protected int nodeLevel;
		protected int nodeX;
		protected int nodeY;
		protected int nodeValue;

	protected Table_Abstract pointTable=new Table_Memory();
		protected HashMap_Integer pointIndexById=new HashMap_Integer();
		protected HashMap_Integers<Integer> pointLookup=new HashMap_Integers<Integer>();
		protected int pointId;
		protected int pointRow;
		protected int pointCol;
		protected int pointFlag;
		protected int pointX;
		protected int pointY;
		protected int pointValue;

	protected Table_Abstract linkTable=new Table_Memory();
		protected int linkId;
		protected int linkStart;
		protected int linkEnd;
		protected int linkGridX;
		protected int linkGridY;
		protected int linkWeight;
		protected int linkCount=0;
		protected int linkSeq=999;

	protected TraceTable_Huge traceTable;

	private static final String[] lookupStrings;

	//decode the string table: two blocks of length-prefixed chunks, each xor-masked with its own key
	static
		{
		String[] strings=new String[91];
		int count=0;
		String[] blocks={"",""};
		int[] keys={77,19};

		for(int block=0;block<blocks.length;block++)
			{
			String data=blocks[block];
			int length=data.length();
			char chunkLength='\u0004';
			int pos=-1;

			while(true)
				{
				pos++;
				char[] chars=data.substring(pos,pos+chunkLength).toCharArray();
				for(int i=0;i<chars.length;i++)
					{
					int mask;
					switch(i%7)
						{
						case 0:
							mask=101;
							break;
						case 1:
							mask=39;
							break;
						case 2:
							mask=42;
							break;
						case 3:
							mask=98;
							break;
						case 4:
							mask=9;
							break;
						case 5:
							mask=109;
							break;
						default:
							mask=15;
							break;
						}
					chars[i]=(char)(chars[i]^(keys[block]^mask));
					}
				strings[count++]=new String(chars).intern();

				pos+=chunkLength;
				if(pos>=length) break;
				chunkLength=data.charAt(pos);
				}
			}

		lookupStrings=strings;
		}


	public TraceImporter()
		{
		name=lookupStrings[43];
		limit=1024;
		}

	@Override
	protected void onReadComplete()
		{
		}

	protected boolean createTables()
		{
		try
			{
			nameTable.setName(lookupStrings[55]);

			nameFromId=nameTable.column_append(lookupStrings[21],DataType.Int);
			nameToId=nameTable.column_append(lookupStrings[24],DataType.Int);
			nameLevel=nameTable.column_append(lookupStrings[18],DataType.Int);
			nameLength=nameTable.column_append(lookupStrings[35],DataType.Float);
			nameCount=nameTable.column_append(lookupStrings[39],DataType.Int);
			nameText=nameTable.column_append(lookupStrings[79],DataType.Text);

			cellTable.setName(lookupStrings[66]);
			cellX=cellTable.column_append(lookupStrings[26],DataType.Int);
			cellY=cellTable.column_append(lookupStrings[9],DataType.Int);
			cellLevel=cellTable.column_append(lookupStrings[42],DataType.Int);
			cellWeight=cellTable.column_append(lookupStrings[13],DataType.Float);
			cellFlag=cellTable.column_append(lookupStrings[0],DataType.Int);

			bandTable.setName(lookupStrings[80]);
			bandFrom=bandTable.column_append(lookupStrings[51],DataType.Int);
			bandRowA=bandTable.column_append(lookupStrings[26],DataType.Int);
			bandColA=bandTable.column_append(lookupStrings[9],DataType.Int);
			bandColB=bandTable.column_append(lookupStrings[42],DataType.Int);
			bandWidth=bandTable.column_append(lookupStrings[13],DataType.Float);

			segmentTable.setName(lookupStrings[25]);
			segmentFrom=segmentTable.column_append(lookupStrings[51],DataType.Int);
			segmentRowA=segmentTable.column_append(lookupStrings[26],DataType.Int);
			segmentColA=segmentTable.column_append(lookupStrings[9],DataType.Int);
			segmentColB=segmentTable.column_append(lookupStrings[42],DataType.Int);
			segmentWidth=segmentTable.column_append(lookupStrings[13],DataType.Float);

			linkTable.setName(lookupStrings[37]);
			linkId=linkTable.column_append(lookupStrings[70],DataType.Int);
			linkStart=linkTable.column_append(lookupStrings[50],DataType.Int);
			linkEnd=linkTable.column_append(lookupStrings[73],DataType.Int);
			linkGridX=linkTable.column_append(lookupStrings[84],DataType.Int);
			linkGridY=linkTable.column_append(lookupStrings[1],DataType.Int);
			linkWeight=linkTable.column_append(lookupStrings[22],DataType.Float);

			//set up trace table
			traceDirectory=Tools_FileSystem.confirmSubDirectoryExists(outputPath,lookupStrings[16]);
			traceTable=new TraceTable_Huge(traceDirectory,lookupStrings[64],linkTable,8);

			pointTable.setName(lookupStrings[63]);
			pointId=pointTable.column_append(lookupStrings[77],DataType.Int);
			pointRow=pointTable.column_append(lookupStrings[78],DataType.Int);
			pointCol=pointTable.column_append(lookupStrings[38],DataType.Int);
			pointFlag=pointTable.column_append(lookupStrings[29],DataType.Int);
			pointX=pointTable.column_append(lookupStrings[82],DataType.Double);
			pointY=pointTable.column_append(lookupStrings[67],DataType.Double);
			pointValue=pointTable.column_append(lookupStrings[69],DataType.Double);

			nodeTable.setName(lookupStrings[7]);
			nodeId=nodeTable.column_append(lookupStrings[88],DataType.Int);
			nodeRow=nodeTable.column_append(lookupStrings[85],DataType.Int);
			nodeCol=nodeTable.column_append(lookupStrings[74],DataType.Int);
			nodeLevel=nodeTable.column_append(lookupStrings[58],DataType.Int);
			nodeX=nodeTable.column_append(lookupStrings[15],DataType.Double);
			nodeY=nodeTable.column_append(lookupStrings[32],DataType.Double);
			nodeValue=nodeTable.column_append(lookupStrings[10],DataType.Double);

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected boolean validateInputPath()
		{
		try
			{
			if(parameters.string_exists(lookupStrings[31])==false)
				{
				failureReason=lookupStrings[56];
				failed=true;
				return false;
				}

			rootPath=parameters.string_get(lookupStrings[62]);
			if(Tools_FileSystem.exists_path(rootPath)==false)
				{
				failureReason=lookupStrings[4];
				failed=true;
				return false;
				}

			outputPath=rootPath+""+projectName;
			if(Tools_FileSystem.exists_path(outputPath))
				{
				failureReason=lookupStrings[36];
				failed=true;
				return false;
				}

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected boolean readMode()
		{
		try
			{
			if(parameters.string_exists(lookupStrings[86])==false)
				{
				failureReason=lookupStrings[75];
				failed=true;
				return false;
				}

			try
				{
				runMode=parameters.string_get(lookupStrings[86]);
				if(runMode.equalsIgnoreCase(lookupStrings[30])==false) runMode=lookupStrings[19];
				}
			catch(Exception ex)
				{
				throw passThrough5(ex);
				}

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected boolean readGridSize()
		{
		try
			{
			if(parameters.string_exists(lookupStrings[27])==false)
				{
				failureReason=lookupStrings[90];
				failed=true;
				return false;
				}

			try
				{
				gridSizeName=parameters.string_get(lookupStrings[27]);
				if(gridSizeName.equalsIgnoreCase(lookupStrings[89])==false) gridSizeName=lookupStrings[87];
				}
			catch(Exception ex)
				{
				throw passThrough5(ex);
				}

			double sx=Pecos.gridSize(gridSizeName);
			grid.setBinSize(sx,sx);

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected boolean readSourceFile()
		{
		try
			{
			if(parameters.string_exists(lookupStrings[71])==false)
				{
				failureReason=lookupStrings[49];
				failed=true;
				return false;
				}

			sourceFile=parameters.string_get(lookupStrings[5]);
			if(Tools_FileSystem.exists_file(sourceFile)==false)
				{
				failureReason=lookupStrings[57];
				failed=true;
				return false;
				}

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected boolean readProjectName()
		{
		try
			{
			if(parameters.string_exists(lookupStrings[59])==false)
				{
				failureReason=lookupStrings[20];
				failed=true;
				return false;
				}

			projectName=parameters.string_get(lookupStrings[2]);
			if(projectName.length()>1) return true;
			failureReason=lookupStrings[40];
			failed=true;
			return false;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	@Override
	public boolean runAction(IProgressMonitor iProgress)
		{
		try
			{
			if(readGridSize()==false) return false;
			if(readMode()==false) return false;
			if(readSourceFile()==false) return false;
			if(readProjectName()==false) return false;
			if(validateInputPath()==false) return false;
			if(createTables()==false) return false;

			//read the data into tables
			importRecords(iProgress);

			String assetsPath=Tools_FileSystem.confirmSubDirectoryExists(outputPath,lookupStrings[34]);
			String libraryPath=Tools_FileSystem.confirmSubDirectoryExists(assetsPath,lookupStrings[48]);

			segmentTable.saveToPath(outputPath);
			bandTable.saveToPath(outputPath);
			cellTable.saveToPath(outputPath);
			nameTable.saveToPath(outputPath);

			nodeTable.saveToPath(libraryPath);
			pointTable.saveToPath(libraryPath);

			String			acdbPath=outputPath+""+lookupStrings[65];
			DatabaseConnection	access=JdbcDataBridge.createConfiguredAccessor(false,acdbPath);
			access.createTable(segmentTable);
			access.insertRows(segmentTable,0);
			access.createTable(bandTable);
			access.insertRows(bandTable,0);
			access.createTable(cellTable);
			access.insertRows(cellTable,0);
			access.createTable(nameTable);
			access.insertRows(nameTable,0);

			acdbPath=libraryPath+""+lookupStrings[46];
			access=JdbcDataBridge.createConfiguredAccessor(false,acdbPath);
			long t1=System.currentTimeMillis();
			access.createTable(nodeTable);
			access.insertRows(nodeTable,0);
			access.createTable(pointTable);
			access.insertRows(pointTable,0);
			long t2=System.currentTimeMillis();
			System.out.println(lookupStrings[6]+Long.toString(t2-t1));

			buildTraceTable(iProgress);

			//save the grid object
			String path=outputPath+""+lookupStrings[3];
			grid.save(path);

			//write parameters
			ParameterTree p=new ParameterTree();

			Date date=new Date();
			path=date.toString();

			p.string_put(lookupStrings[61],gridSizeName);
			p.string_put(lookupStrings[52],runMode);
			p.bool_put(lookupStrings[12],false);
			p.bool_put(lookupStrings[81],true);
			p.bool_put(lookupStrings[53],true);

			p.int_put(lookupStrings[47],nodeTable.row_count());
			p.int_put(lookupStrings[54],pointTable.row_count());
			p.int_put(lookupStrings[68],linkCount);

			p.string_put(lookupStrings[23],lookupStrings[44]);
			p.string_put(lookupStrings[41],path);

			path=outputPath+""+lookupStrings[60];
			p.save(path);

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
			}
		}

	protected void addPairRow(int aRowA,int aColA,int aRowB,int aColB)
		{
		try
			{
			if(nodeLookup.containsKey(aRowA,aColA)==false) return;
			if(pointLookup.containsKey(aRowB,aColB)==false) return;

			int aIndexA=nodeLookup.get(aRowA,aColA);
			int aIndexB=pointLookup.get(aRowB,aColB);
		
			int aStartId=nodeTable.getInt(aIndexA,nodeId);
			int aEndId=pointTable.getInt(aIndexB,pointId);
		
			double aX1=nodeTable.getDouble(aIndexA,nodeX);
			double aY1=nodeTable.getDouble(aIndexA,nodeY);
	
			aX1+=pointTable.getDouble(aIndexB,pointX);
			aY1+=pointTable.getDouble(aIndexB,pointY);
	
			aX1*=0.5;
			aY1*=0.5;
		
			grid.setWorldLocation(aX1,aY1);
			int q=grid.P;
			int r=grid.Q;

			linkSeq++;
			++linkCount;
		
			int aRow=linkTable.row_increment();

			try
				{
				linkTable.putInt(aRow,linkId,linkSeq);
				linkTable.putInt(aRow,linkStart,aStartId);
				linkTable.putInt(aRow,linkEnd,aEndId);
				linkTable.putInt(aRow,linkGridX,q);
				linkTable.putInt(aRow,linkGridY,r);
				linkTable.putFloat(aRow,linkWeight,-9999.0F);
			
				//add to table and save
				if(linkTable.row_count()>5000)
					{
					traceTable.appendTable(linkTable);
					linkTable.row_clear(false);
					}
				}
			catch(Exception ex)
				{
				throw passThrough5(ex);
				}
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	protected void buildTraceTable(IProgressMonitor iProgress)
		{
		String aActive=AccessFlags.getFlag();

		try
			{
			iProgress.setMessage_Level1(lookupStrings[83]);
		
			int z;
			int aLayer;

			int aRow;
			int aColA,aColB,aColC,aStepB;

			int c;
			int aBandA,aBandB;
			double aProgress;

			linkSeq=999;
			linkCount=0;

			//build node index; the row counter is shared by the following loops
			int i=0;
			while(true)
				{
				if(i>=nodeTable.row_count())
					{
					i=0;
					break;
					}

				aColA=nodeTable.getInt(i,nodeCol);
				aColB=nodeTable.getInt(i,nodeRow);

				try
					{
					nodeLookup.put(i,aColA,aColB);
					i++;
					if(aActive!=null) break;
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}
				}

			//build point index
			while(true)
				{
				if(i>=pointTable.row_count())
					{
					i=0;
					break;
					}

				aColA=pointTable.getInt(i,pointCol);
				aColB=pointTable.getInt(i,pointRow);

				try
					{
					pointLookup.put(i,aColA,aColB);
					i++;
					if(aActive!=null) break;
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}
				}

			//link rows still to be appended after the segment loop
			int aPending=0;

			//read segments
			while(true)
				{
				if(i>=segmentTable.row_count())
					{
					aPending=linkTable.row_count();
					break;
					}

				aProgress=100.0*i/segmentTable.row_count();
				iProgress.setPercentDone(aProgress);

				aLayer=segmentTable.getInt(i,segmentFrom);
				aRow=segmentTable.getInt(i,segmentRowA);
				aColA=segmentTable.getInt(i,segmentColA);
				aColB=segmentTable.getInt(i,segmentColB);
				float aWidth=segmentTable.getFloat(i,segmentWidth);
				aColC=Math.round(aWidth);
				aColC=Math.max(aColC,1);

				if(aActive!=null) break;
			
				//test bands for results
				for(int b=0;b<bandTable.row_count();b++)
					{
					try
						{
						z=bandTable.getInt(b,bandFrom);
						if(aActive!=null) break;
						if(z!=aLayer) continue;
						}
					catch(Exception ex)
						{
						throw passThrough5(ex);
						}

					aBandA=bandTable.getInt(b,bandRowA);
					aBandB=bandTable.getInt(b,bandColA);
					c=bandTable.getInt(b,bandColB);

					//find step value for columns
					float aBandWidth=bandTable.getFloat(b,bandWidth);
					aStepB=Math.round(aBandWidth);
					aStepB=Math.max(aStepB,1);

					//pair each segment column with each band column
					for(int j=aColA;j<=aColB;j+=aColC)
						{
						if(aActive!=null) continue;

						for(int p=aBandB;p<=c;p+=aStepB)
							{
							addPairRow(aRow,j,aBandA,p);
							if(aActive!=null) break;
							}
						}
					}

				String aLine=String.format(lookupStrings[72],linkSeq+1-1000);
				System.out.println(aLine);
				iProgress.setMessage_Level2(aLine);
				i++;
				}

			//add remaining table records
			try
				{
				if(aPending>0)
					{
					traceTable.appendTable(linkTable);
					linkTable.row_clear(false);
					}
				}
			catch(Exception ex)
				{
				throw passThrough5(ex);
				}

			//tell the table we are done appending
			traceTable.finishedAppending(null);
			traceTable=null;

			iProgress.setMessage_Level1(lookupStrings[28]);
			new TraceTable_Huge_Wrapper(traceDirectory);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	protected void importRecords(IProgressMonitor iProgress)
		{
		String aActive=AccessFlags.getFlag();

		try
			{
			//read the file
			BufferedReader reader=new BufferedReader(new FileReader(sourceFile));
			String aLine=reader.readLine();

			//current layer and data counters
			int aBandFrom=-9999;
			int aSegmentFrom=-9999;

			int nodeCount=999;
			int pointCount=999;

			int aRow;
			ArrayList<String> tokens;
			double dx;
			double dy;

			readLoop:
			while(aLine!=null && paused==false)
				{
				tokens=Tools_Strings.tokenizer(aLine);

				//cell record
				try
					{
					if(tokens.size()>=6)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[76]))
							{
							int aCellX=Integer.parseInt(tokens.get(1));
							int aCellY=Integer.parseInt(tokens.get(2));

							int aLayer=Integer.parseInt(tokens.get(3));
							float aLength=Float.parseFloat(tokens.get(4));
							int aLevel=Integer.parseInt(tokens.get(5));

							aRow=cellTable.row_increment();
							cellTable.putInt(aRow,cellX,aCellX);
							cellTable.putInt(aRow,cellY,aCellY);
							cellTable.putInt(aRow,cellLevel,aLayer);

							cellTable.putFloat(aRow,cellWeight,aLength);
							cellTable.putInt(aRow,cellFlag,aLevel);
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				//name record
				try
					{
					if(tokens.size()>=7)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[17]))
							{
							int toY=Integer.parseInt(tokens.get(1));
							int toZ=Integer.parseInt(tokens.get(2));

							int level=Integer.parseInt(tokens.get(3));
							float aLength=Float.parseFloat(tokens.get(4));
							int places=Integer.parseInt(tokens.get(5));
							String name=tokens.get(6);

							aRow=nameTable.row_increment();
							nameTable.putInt(aRow,nameFromId,toY);
							nameTable.putInt(aRow,nameToId,toZ);
							nameTable.putInt(aRow,nameLevel,level);
							nameTable.putFloat(aRow,nameLength,aLength);
							nameTable.putInt(aRow,nameCount,places);

							nameTable.putString(aRow,nameText,name);
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				//search for new layer
				try
					{
					if(tokens.size()>=2)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[33]))
							{
							//save the current values
							aSegmentFrom=Integer.parseInt(tokens.get(1));
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				try
					{
					if(tokens.size()>=5)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[11]))
							{
							int toY=Integer.parseInt(tokens.get(1));
							int fromZ=Integer.parseInt(tokens.get(2));
							int toZ=Integer.parseInt(tokens.get(3));
							float aThickness=Float.parseFloat(tokens.get(4));

							//add entry record
							int row=segmentTable.row_increment();
							segmentTable.putInt(row,segmentFrom,aSegmentFrom);
							segmentTable.putInt(row,segmentRowA,toY);
							segmentTable.putInt(row,segmentColA,fromZ);
							segmentTable.putInt(row,segmentColB,toZ);
							segmentTable.putFloat(row,segmentWidth,aThickness);
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				//search for new layer
				try
					{
					if(tokens.size()>=2)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[51]))
							{
							aBandFrom=Integer.parseInt(tokens.get(1));
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				try
					{
					if(tokens.size()>=5)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[14]))
							{
							int fromY=Integer.parseInt(tokens.get(1));
							int toY=Integer.parseInt(tokens.get(2));
							int toZ=Integer.parseInt(tokens.get(3));
							float aThickness=Float.parseFloat(tokens.get(4));

							int row=bandTable.row_increment();
							bandTable.putInt(row,bandFrom,aBandFrom);
							bandTable.putInt(row,bandRowA,fromY);
							bandTable.putInt(row,bandColA,toY);
							bandTable.putInt(row,bandColB,toZ);
							bandTable.putFloat(row,bandWidth,aThickness);
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				//point record
				try
					{
					if(tokens.size()>=10)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[45]))
							{
							int lineID=Integer.parseInt(tokens.get(1));
							int aFromA=Integer.parseInt(tokens.get(2));
							int aToA=Integer.parseInt(tokens.get(3));
							float aStepValue=Float.parseFloat(tokens.get(4));
							int aStep=Math.round(aStepValue);
							aStep=Math.max(aStep,1);

							double aX1=Double.parseDouble(tokens.get(5));
							double aY1=Double.parseDouble(tokens.get(6));
							double aX2=Double.parseDouble(tokens.get(7));
							double aY2=Double.parseDouble(tokens.get(8));
							double aZ=Double.parseDouble(tokens.get(9));

							//add entry record
							dx=0.0f;
							dy=0.0f;
							if(aToA>aFromA)
								{
								dx=(aX2-aX1)/(aToA-aFromA);
								dy=(aY2-aY1)/(aToA-aFromA);
								}

							//assuming level=1
							int total=1+(aToA-aFromA)/aStep;

							for(int i=0;i<total;i++)
								{
								pointCount++;

								int colB=aFromA+i*aStep;
								double x=aX1+dx*(colB-aFromA);
								double y=aY1+dy*(colB-aFromA);

								aRow=pointTable.row_increment();
								try
									{
									pointTable.putInt(aRow,pointId,pointCount);
									pointTable.putInt(aRow,pointRow,colB);
									pointTable.putInt(aRow,pointCol,lineID);
									pointTable.putInt(aRow,pointFlag,1);

									pointTable.putDouble(aRow,pointX,x);
									pointTable.putDouble(aRow,pointY,y);
									pointTable.putDouble(aRow,pointValue,aZ);

									if(aActive!=null) break readLoop;
									}
								catch(Exception ex)
									{
									throw passThrough5(ex);
									}
								}
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				//node record
				try
					{
					if(tokens.size()>=10)
						{
						if(tokens.get(0).equalsIgnoreCase(lookupStrings[8]))
							{
							int lineID=Integer.parseInt(tokens.get(1));
							int aFromA=Integer.parseInt(tokens.get(2));
							int aToA=Integer.parseInt(tokens.get(3));
							float aStepValue=Float.parseFloat(tokens.get(4));
							int aStep=Math.round(aStepValue);
							aStep=Math.max(aStep,1);

							double aX1=Double.parseDouble(tokens.get(5));
							double aY1=Double.parseDouble(tokens.get(6));
							double aX2=Double.parseDouble(tokens.get(7));
							double aY2=Double.parseDouble(tokens.get(8));
							double aZ=Double.parseDouble(tokens.get(9));

							//add entry record
							dx=0.0f;
							dy=0.0f;
							if(aToA>aFromA)
								{
								dx=(aX2-aX1)/(aToA-aFromA);
								dy=(aY2-aY1)/(aToA-aFromA);
								}

							//assuming level=1
							int total=1+(aToA-aFromA)/aStep;

							for(int i=0;i<total;i++)
								{
								nodeCount++;

								int colB=aFromA+i*aStep;
								double x=aX1+dx*(colB-aFromA);
								double y=aY1+dy*(colB-aFromA);

								aRow=nodeTable.row_increment();
								try
									{
									nodeTable.putInt(aRow,nodeId,nodeCount);
									nodeTable.putInt(aRow,nodeRow,colB);
									nodeTable.putInt(aRow,nodeCol,lineID);
									nodeTable.putInt(aRow,nodeLevel,1);

									nodeTable.putDouble(aRow,this.nodeX,x);
									nodeTable.putDouble(aRow,nodeY,y);
									nodeTable.putDouble(aRow,nodeValue,aZ);

									if(aActive!=null) break readLoop;
									}
								catch(Exception ex)
									{
									throw passThrough5(ex);
									}
								}
							}
						}
					}
				catch(Exception ex)
					{
					throw passThrough5(ex);
					}

				aLine=reader.readLine();
				if(aActive!=null) break;
				}//end read file

			reader.close();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	private static Exception passThrough5(Exception ex)
		{
		return ex;
		}
	}
