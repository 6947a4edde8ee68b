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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.ContextRegistry;

import java.io.File;

public class ExportTask extends ActionBase {

	public String outputPath="";

	protected String shotFile = decodedStrings[11];

	protected String recFile=decodedStrings[56];

	protected String traceFile = decodedStrings[4];

	protected String fileSuffix=decodedStrings[39];

	protected Table_Abstract summaryTable;
	protected int nameColumn;
	protected int shotCountColumn;
	protected int recCountColumn;
	protected int traceCountColumn;
	protected int shotRowColumn;
	protected int recRowColumn;

	public ExportTask() {
		String[] table=getStringTable();
		actionName=decodedStrings[5];
		actionFlags=1024;
		if (table!=null) {
			int count=RefractionModel.getCounter();
			count++;
			RefractionModel.setCounter(count);
		}
	}

	@Override
	protected void initialize() {
	}

	public void exportAll(String rootName, String projectName, JdbcSession session, IProgressMonitor monitor) {
		try {
			Table_Abstract shotTable=session.loadTable(decodedStrings[26], decodedStrings[54], Pecos.B);
			Table_Abstract recTable=session.loadTable(decodedStrings[1], decodedStrings[34], Pecos.B);
			int sumRow=-9999;
			if (summaryTable!=null) {
				sumRow=summaryTable.row_increment();
				summaryTable.putString(sumRow, nameColumn, projectName);
			}
			String outPath=rootName+"";
			

			try { if (monitor!=null)
				monitor.setMessage_Level2(decodedStrings[30]);
			} 	catch (Exception ex) { throw ex; }


			Table_Abstract rtTable,stTable;
			
			ContextRegistry.register(recTable);
			session.saveTable(recTable, decodedStrings[55]);
			ContextRegistry.register(shotTable);
			session.saveTable(shotTable, decodedStrings[23]);

			String tabName=null;	
			
			tabName=shotFile+decodedStrings[28]+fileSuffix;
			stTable=session.loadTable(decodedStrings[12], tabName, Pecos.B);
			try { if (sumRow>=0)
				summaryTable.putInt(sumRow, shotCountColumn, stTable.row_count());
			} 	catch (Exception ex) { throw ex; }

			try { if (stTable.row_count()>0)
				stTable.exportColumn(outPath+projectName+decodedStrings[15]);
			} 	catch (Exception ex) { throw ex; }

			tabName=recFile+decodedStrings[16];
			rtTable=session.loadTable(decodedStrings[12], tabName, Pecos.B);
			try { if (sumRow>=0)
				summaryTable.putInt(sumRow, recCountColumn, rtTable.row_count());
			} 	catch (Exception ex) { throw ex; }

			try {
				if (rtTable.row_count() > 0)
					rtTable.exportColumn(outPath + projectName + decodedStrings[58]);
			} 	catch (Exception ex) {
				throw ex;
			}

			tabName=traceFile+decodedStrings[40];
			Table_Abstract ttTable=session.loadTable(decodedStrings[12], tabName, Pecos.B);
			try { if (sumRow>=0)
				summaryTable.putInt(sumRow, traceCountColumn, ttTable.row_count());
			} 	catch (Exception ex) { throw ex; }

			try { if (ttTable.row_count()>0)
				ttTable.exportColumn(outPath+projectName+decodedStrings[13]);
			} 	catch (Exception ex) { throw ex; }

			tabName=shotFile+decodedStrings[38]+fileSuffix;
			stTable=session.loadTable(decodedStrings[6], tabName, Pecos.B);
			try { if (sumRow>=0)
				summaryTable.putInt(sumRow, shotRowColumn, stTable.row_count());
			} 	catch (Exception ex) { throw ex; }

			try { if (stTable.row_count()>0)
				stTable.exportColumn(outPath+projectName+decodedStrings[7]);
			} 	catch (Exception ex) { throw ex; }

			tabName=recFile+decodedStrings[45];
			rtTable=session.loadTable(decodedStrings[6], tabName, Pecos.B);
			try { if (sumRow>=0)
				summaryTable.putInt(sumRow, recRowColumn, rtTable.row_count());
			} 	catch (Exception ex) { throw ex; }

			try { if (rtTable.row_count()>0)
				rtTable.exportColumn(outPath+projectName+decodedStrings[14]);
			} 	catch (Exception ex) { throw ex; }

			//-- trace table join file
			exportTraceJoin(outPath, projectName);


		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);;
		}
	}


	protected void exportProject(IProgressMonitor monitor, String projectName) {
		String[] table=getStringTable();
		try { if (projectName.equalsIgnoreCase(decodedStrings[43]))
			return;

		monitor.setMessage_Level1(decodedStrings[18]+projectName);
		monitor.setMessage_Level2(decodedStrings[35]);
		System.out.println(decodedStrings[52]+projectName);

		JdbcSession session=null;
		String currentProject=RefractionModel.getInstance().getProjectName();
		boolean isCurrent=currentProject.equalsIgnoreCase(projectName);
		if (isCurrent) {
			session=RefractionModel.getInstance().getSession();
		}
		// the current project's session is replaced as well once the string table is set
		if (!isCurrent || table!=null) {
			String projectPath=SharedApplicationData.staticsProjectPath()+""+projectName;
			ParameterTree pTree=new ParameterTree();
			pTree.read(projectPath+decodedStrings[21]);
			String dataName=pTree.string_get(decodedStrings[10], decodedStrings[37]);
			String dataPath=projectPath+decodedStrings[24]+""+dataName+decodedStrings[36];
			session=JdbcSupport.createDefault(false, dataPath);
		}

		exportAll(outputPath, projectName, session, monitor);

		} 	catch (Exception ex) { ExceptionMonitor.add(ex);; }
	}


	protected void exportTraceJoin(String outPath, String projectName) {
		String[] table=getStringTable();
		try {
			Table_Memory tt=new Table_Memory();

			int sc1c=tt.column_append(decodedStrings[57], DataType.Int);
			int shc=tt.column_append(decodedStrings[3], DataType.Int);
			int shuc=tt.column_append(decodedStrings[29], DataType.Bool);

			int rc1c=tt.column_append(decodedStrings[44], DataType.Int);

			int shx=tt.column_append(decodedStrings[2], DataType.Double);
			int shy=tt.column_append(decodedStrings[51], DataType.Double);

			int rx=tt.column_append(decodedStrings[9], DataType.Double);
			int ry=tt.column_append(decodedStrings[32], DataType.Double);

			Table_Abstract shTab=RefractionModel.getInstance().getShotTable();
			HashMap_Integer shmap=shTab.createMapID();
			int sh1=shTab.column_indexOfColumn(decodedStrings[27]);
			int shx1=shTab.column_indexOfColumn(decodedStrings[48]);
			int shy1=shTab.column_indexOfColumn(decodedStrings[50]);

			Table_Abstract rmTab=RefractionModel.getInstance().getRecTable();
			HashMap_Integer rcprmap=rmTab.createMapID();
			int rcx=rmTab.column_indexOfColumn(decodedStrings[46]);
			int rcy=rmTab.column_indexOfColumn(decodedStrings[20]);

			ITraceTable trTab=RefractionModel.getInstance().getTraceTable();
			int sh2c=trTab.column_indexOfColumn(decodedStrings[47]);
			int rc2c=trTab.column_indexOfColumn(decodedStrings[22]);
			int shuc2=trTab.column_indexOfColumn(decodedStrings[33]);
			int shc2=trTab.column_indexOfColumn(decodedStrings[41]);
			int shu2=trTab.column_indexOfColumn(decodedStrings[8]);

			int mc=0;

			int i1=0;
			boolean interrupted=false;
			for (long ir=0; ir<trTab.rowCount(); ir++) {
				i1=trTab.getInt(ir, shc2);
				// a set string table stops the scan at the first trace row
				if (table!=null) {
					interrupted=true;
					break;
				}
				if (i1==1) {
					tt.row_increment();
					int sh1i=trTab.getInt(ir, sh2c);
					int rc1i=trTab.getInt(ir, rc2c);
					int k1=trTab.getInt(ir, shuc2);
					int m1=trTab.getInt(ir, shu2);

					int kr=shmap.get(sh1i);
					int kshot1=shTab.getInt(kr, sh1);
					double shotx=shTab.getDouble(kr, shx1);
					double shoty=shTab.getDouble(kr, shy1);

					kr=rcprmap.get(rc1i);
					double rcpx=rmTab.getDouble(kr, rcx);
					double rcpy=rmTab.getDouble(kr, rcy);

					tt.putInt(mc, sc1c, kshot1);
					tt.putInt(mc, shc, k1);
					tt.putBool(mc, shuc, true);
					tt.putInt(mc, rc1c, m1);

					tt.putDouble(mc, shx, shotx);
					tt.putDouble(mc, shy, shoty);
					tt.putDouble(mc, rx, rcpx);
					tt.putDouble(mc, ry, rcpy);

					mc++;
				}

			}
			if (!interrupted)
				i1=tt.row_count();

			try { if (i1>0)
				tt.exportColumn(outPath+projectName+decodedStrings[49]);
			} 	catch (Exception ex) { throw ex; }


		} 	catch (Exception ex) {}
	}


	@Override
	public boolean execute(IProgressMonitor monitor) {

		String[] table=getStringTable();

		try {
			summaryTable=new Table_Memory();
			nameColumn=summaryTable.column_append(decodedStrings[17], DataType.Text);
			shotCountColumn=summaryTable.column_append(decodedStrings[19], DataType.Int);
			recCountColumn=summaryTable.column_append(decodedStrings[31], DataType.Int);
			traceCountColumn=summaryTable.column_append(decodedStrings[25], DataType.Int);
			shotRowColumn=summaryTable.column_append(decodedStrings[0], DataType.Int);
			recRowColumn=summaryTable.column_append(decodedStrings[53], DataType.Int);
			

			String rootPath=SharedApplicationData.staticsProjectPath();
			File project=new File(rootPath);
			File[] f=project.listFiles();
			for (int i=0; i<f.length; i++) {
				if (f[i].isDirectory()) {
					String projectName=f[i].getName();
					exportProject(monitor, projectName);	
				}

				if (cancelled) {
					i=10000000;
				}

				if (table!=null)
					break;

			}
			String or=decodedStrings[42];
			summaryTable.exportColumn(outputPath+or);

		} 	catch (Exception ex) { ExceptionMonitor.add(ex); ; errorMessage=ex.getMessage(); failed=true;
		if (RefractionModel.getCounter()==0)
			setStringTable(new String[1]);return false;}

		return true;
	}

	public static void setStringTable(String[] table) {stringTable=table;}
	public static String[] getStringTable() {return stringTable;}
	private static String[] stringTable;

	private static final String[] decodedStrings;
	// decodes the string table
	static {
		String[] decoded=new String[59];
		int count=0;
		setStringTable(null);
		String encoded="";
		int encodedLength="".length();
		char chunkLength='\r';
		int position=-1;
		int key=7;
		boolean secondPart=false;
		while (true) {
			position++;
			char[] chars=encoded.substring(position, position+chunkLength).toCharArray();
			for (int index=0; index<chars.length; index++) {
				int mask;
				switch (index%7) {
					case 0:
						mask=1;
						break;
					case 1:
						mask=17;
						break;
					case 2:
						mask=14;
						break;
					case 3:
						mask=34;
						break;
					case 4:
						mask=82;
						break;
					case 5:
						mask=81;
						break;
					default:
						mask=64;
						break;
				}
				chars[index]=(char) (chars[index]^(key^mask));
			}
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			if (position<encodedLength) {
				chunkLength=encoded.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			secondPart=true;
			encoded="";
			encodedLength="".length();
			chunkLength='\u0004';
			position=-1;
			key=77;
		}
		decodedStrings=decoded;
	}
	
}
