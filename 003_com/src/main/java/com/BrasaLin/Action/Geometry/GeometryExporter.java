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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DebugFlags;

import java.io.File;

public class GeometryExporter extends ActionBase
{
    public String outputFolder="";
    protected String shotTablePrefix;
    protected String lineTablePrefix;
    protected String polygonTablePrefix;
    protected String tableSuffix;
    protected Table_Abstract resultTable;
    protected int nameColumn;
    protected int pointTableRows;
    protected int lineTableRows;
    protected int polygonTableRows;
    protected int pointPartRows;
    protected int linePartRows;

    private static int runState;
    private static final String []strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded=new String[61];
        int count=0;
        setRunState(115);
        String data="";
        int length="".length();
        char chunkLength='\u000e';
        int pos=-1;
        outer:
        while(true){
            int key=57;
            pos++;
            String chunk=data.substring(pos,pos+chunkLength);
            int stage=-1;
            while(true){
                char[] chars=chunk.toCharArray();
                for(int k=0;k<chars.length;k++){
                    int mask;
                    switch(k%7){
                        case 0: mask=88; break;
                        case 1: mask=57; break;
                        case 2: mask=91; break;
                        case 3: mask=25; break;
                        case 4: mask=53; break;
                        case 5: mask=65; break;
                        default: mask=90; break;
                    }
                    chars[k]=(char)(chars[k]^(key^mask));
                }
                String value=new String(chars).intern();
                if(stage==0){
                    decoded[count++]=value;
                    if((pos+=chunkLength)<length){
                        chunkLength=data.charAt(pos);
                    }else{
                        break outer;
                    }
                }else{
                    decoded[count++]=value;
                    if((pos+=chunkLength)<length){
                        chunkLength=data.charAt(pos);
                        continue outer;
                    }
                    data="";
                    length="".length();
                    chunkLength='\u000f';
                    pos=-1;
                }
                key=39;
                pos++;
                chunk=data.substring(pos,pos+chunkLength);
                stage=0;
            }
        }
        strings=decoded;
    }

    public GeometryExporter(){
        String[] s=strings;
        shotTablePrefix=s[44];
        lineTablePrefix=s[15];
        int mode=computeMode();
        polygonTablePrefix=s[20];
        tableSuffix=s[23];
        title=s[2];
        blockSize=1024;
        if(mode!=0){
            RefractionContext.setInstances(new RefractionContext[5]);
        }
    }

    @Override
    protected void prepare(){
    }

    public void exportFolder(String path, String name, DatabaseConnection connection, IProgressMonitor monitor){
        try{
            Table_Abstract pointT=connection.query(strings[47],strings[57],Pecos.C);
            Table_Abstract recT=connection.query(strings[5],strings[30],Pecos.C);
            int pn=-9999;
            if(resultTable!=null){
                pn=resultTable.row_increment();
                resultTable.putString(pn,nameColumn,name);
            }
            String folder=path+"";
            try {
                if(monitor!=null) monitor.setMessage_Level2(strings[40]);
            } catch (Exception e) { throw passThrough(e); }
            DebugFlags.normalizeTable(recT);
            connection.saveTable(recT,strings[16]);
            DebugFlags.normalizeTable(pointT);
            connection.saveTable(pointT,strings[11]);
            String tableName=shotTablePrefix+strings[43]+tableSuffix;
            Table_Abstract table=connection.query(strings[53],tableName,Pecos.C);
            try {
                if(pn>=0) resultTable.putInt(pn,pointTableRows,table.row_count());
            } catch (Exception e) { throw passThrough(e); }
            try {
                if(table.row_count()>0){
                    table.exportColumn(folder+name+strings[41]);
                }
            } catch (Exception e) { throw passThrough(e); }
            tableName=lineTablePrefix+strings[10];
            table=connection.query(strings[53],tableName,Pecos.C);
            if(pn>=0) resultTable.putInt(pn,lineTableRows,table.row_count());
            if(table.row_count()>0){
                table.exportColumn(folder+name+strings[0]);
            }
            tableName=polygonTablePrefix+strings[48];
            table=connection.query(strings[53],tableName,Pecos.C);
            if(pn>=0) resultTable.putInt(pn,polygonTableRows,table.row_count());
            if(table.row_count()>0){
                table.exportColumn(folder+name+strings[42]);
            }
            tableName=shotTablePrefix+strings[1]+tableSuffix;
            table=connection.query(strings[51],tableName,Pecos.C);
            if(pn>=0) resultTable.putInt(pn,pointPartRows,table.row_count());
            if(table.row_count()>0){
                table.exportColumn(folder+name+strings[59]);
            }
            tableName=lineTablePrefix+strings[39];
            table=connection.query(strings[51],tableName,Pecos.C);
            if(pn>=0) resultTable.putInt(pn,linePartRows,table.row_count());
            if(table.row_count()>0){
                table.exportColumn(folder+name+strings[22]);
            }
            exportTraceTable(folder,name);
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    protected void processFolder(IProgressMonitor monitor,String folderName){
        int mode=computeMode();
        try{
            if(folderName.equalsIgnoreCase(strings[14]))return;
            monitor.setMessage_Level1(strings[37]+folderName);
            monitor.setMessage_Level2(strings[35]);
            System.out.println(strings[8]+folderName);
            String currentFolder=RefractionContext.getInstance().getFolderName();
            DatabaseConnection connection;
            select:
            {
                if(currentFolder.equalsIgnoreCase(folderName)){
                    connection=RefractionContext.getInstance().getConnection();
                    if(mode==0){
                        break select;
                    }
                }
                String projectPath=SharedApplicationData.staticsProjectPath();
                String folderPath=projectPath+""+folderName;
                String linkTxt=folderPath+strings[18];
                ParameterTree setups=new ParameterTree();
                setups.read(linkTxt);
                String databaseName=setups.string_get(strings[26],strings[55]);
                String path2=folderPath+strings[6];
                String path1=path2+""+databaseName;
                String path=path1+strings[25];
                String dbType=setups.string_get(strings[32],strings[9]);
                connection=JdbcUtils.createDatabase(dbType,false,path);
            }
            exportFolder(outputFolder,folderName,connection,monitor);
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    protected void exportTraceTable(String path,String name){
        int mode=computeMode();
        try{
            Table_Memory table=new Table_Memory();
            final int t_ShotID=table.column_append(strings[12],DataType.Int);
            final int t_PartNo=table.column_append(strings[13],DataType.Int);
            final int t_isLive=table.column_append(strings[19],DataType.Bool);
            final int t_RecordNo=table.column_append(strings[58],DataType.Int);
            final int t_Easting=table.column_append(strings[21],DataType.Double);
            final int t_Northing=table.column_append(strings[33],DataType.Double);
            final int t_Elevation=table.column_append(strings[46],DataType.Double);
            final int t_Time=table.column_append(strings[52],DataType.Double);
            Table_Abstract shotT=RefractionContext.getInstance().getShotTable();
            final HashMap_Integer shotMap=shotT.createMapID();
            final int s_ColumnShotNo=shotT.column_indexOfColumn(strings[29]);
            final int s_ColumnShotEasting=shotT.column_indexOfColumn(strings[27]);
            final int s_ColumnShotNorthing=shotT.column_indexOfColumn(strings[56]);
            Table_Abstract recT=RefractionContext.getInstance().getRecTable();
            final HashMap_Integer recMap=recT.createMapID();
            final int r_ColumnRecNo=recT.column_indexOfColumn(strings[38]);
            final int r_ColumnRecTime=recT.column_indexOfColumn(strings[7]);
            ITraceTable traceT=RefractionContext.getInstance().getTraceTable();
            final int tc_ColumnShotID=traceT.column_indexOfColumn(strings[50]);
            final int tc_ColumnRecID=traceT.column_indexOfColumn(strings[17]);
            final int tc_ColumnPartID=traceT.column_indexOfColumn(strings[28]);
            final int tc_ColumnType=traceT.column_indexOfColumn(strings[36]);
            final int tc_ColumnRecordID=traceT.column_indexOfColumn(strings[49]);
            int channelCount=0;
            long i=0L;
            int exportCount;
            while(true){
                if(i<traceT.rowCount()){
                    int traceType=traceT.getInt(i,tc_ColumnType);
                    exportCount=traceType;
                    if(mode!=0){
                        break;
                    }
                    if(traceType==1){
                        table.row_increment();
                        final int shotID=traceT.getInt(i,tc_ColumnShotID);
                        final int recID=traceT.getInt(i,tc_ColumnRecID);
                        final int partNo=traceT.getInt(i,tc_ColumnPartID);
                        final int recordNo=traceT.getInt(i,tc_ColumnRecordID);
                        int r=shotMap.get(shotID);
                        final int shotNo=shotT.getInt(r,s_ColumnShotNo);
                        final double shotEasting=shotT.getDouble(r,s_ColumnShotEasting);
                        final double shotNorthing=shotT.getDouble(r,s_ColumnShotNorthing);
                        r=recMap.get(recID);
                        final double recElev=recT.getDouble(r,r_ColumnRecNo);
                        final double recTime=recT.getDouble(r,r_ColumnRecTime);
                        table.putInt(channelCount,t_ShotID,shotNo);
                        table.putInt(channelCount,t_PartNo,partNo);
                        table.putBool(channelCount,t_isLive,true);
                        table.putInt(channelCount,t_RecordNo,recordNo);
                        table.putDouble(channelCount,t_Easting,shotEasting);
                        table.putDouble(channelCount,t_Northing,shotNorthing);
                        table.putDouble(channelCount,t_Elevation,recElev);
                        table.putDouble(channelCount,t_Time,recTime);
                        channelCount++;
                    }
                    i+=1L;
                    if(mode==0){
                        continue;
                    }
                }
                exportCount=table.row_count();
                break;
            }
            try {
                if(exportCount>0) table.exportColumn(path+name+strings[34]);
            } catch (Exception e) { throw passThrough(e); }
        }catch(Exception ex){}
    }

    @Override
    public boolean execute(IProgressMonitor monitor){
        try {
            int state = getRunState();
            try {
                resultTable        = new Table_Memory();
                nameColumn         = resultTable.column_append(strings[4], DataType.Text);
                pointTableRows     = resultTable.column_append(strings[54], DataType.Int);
                lineTableRows      = resultTable.column_append(strings[60], DataType.Int);
                polygonTableRows   = resultTable.column_append(strings[45], DataType.Int);
                pointPartRows      = resultTable.column_append(strings[24], DataType.Int);
                linePartRows       = resultTable.column_append(strings[3], DataType.Int);
                String projectPath = SharedApplicationData.staticsProjectPath();
                File projectFile = new File(projectPath);
                File[] files = projectFile.listFiles();
                int index = 0;
                while (index < files.length) {
                    if (files[index].isDirectory()) {
                        String fileName = files[index].getName();
                        processFolder(monitor, fileName);
                    }
                    if (cancelled) {
                        index = 10000000;
                    }
                    index++;
                    if (state == 0) {
                        break;
                    }
                }
                String tableFileName = outputFolder + strings[31];
                resultTable.exportColumn(tableFileName);
                return true;
            } catch (Exception ex) {
                try {
                    ExceptionMonitor.add(ex);
                    this.errorMessage = ex.getMessage();
                    failed = true;
                    if (RefractionContext.getActive() != null) {
                        state++;
                        setRunState(state);
                    }
                    return false;
                } catch (Exception e) {
                    throw passThrough(e);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void setRunState(int newval) {
        runState = newval;
    }

    public static int getRunState() {
        return runState;
    }

    public static int computeMode() {
        if (getRunState() == 0) return 82;
        return 0;
    }

    private static Exception passThrough(Exception e){
        return e;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
