package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcDatabase implements Database{
	protected String name;
	protected String user;
	protected String location;
	protected Connection connection;
	protected boolean autoCommit=false;
	protected StringBuilder buffer=new StringBuilder();
	protected boolean open=false;
	protected String empty="";
	protected int [] columnIndexes=new int[300];  //Column index buffer, grown in insertRows when a table has more columns.
	private static final String[] STRINGS;

	static{
		//Decode the string table.
		String[] decoded=new String[61];
		int count=0;
		String encoded="";
		int encodedLength="".length();
		char chunkLength='\u0006';
		int position=-1;
		outer:
		while(true){
			int key=120;
			position++;
			String chunk=encoded.substring(position, position+chunkLength);
			int stage=-1;
			while(true){
				char[] chars=chunk.toCharArray();
				for(int index=0;index<chars.length;index++){
					int mask;
					switch(index%7){
						case 0: mask=28; break;
						case 1: mask=91; break;
						case 2: mask=35; break;
						case 3: mask=105; break;
						case 4: mask=106; break;
						case 5: mask=31; break;
						default: mask=32; break;
					}
					chars[index]=(char)(chars[index]^(key^mask));
				}
				String value=new String(chars).intern();
				if(stage==0){
					decoded[count++]=value;
					if((position+=chunkLength)>=encodedLength){
						break outer;
					}
					chunkLength=encoded.charAt(position);
				}else{
					decoded[count++]=value;
					if((position+=chunkLength)<encodedLength){
						chunkLength=encoded.charAt(position);
						continue outer;
					}
					encoded="";
					encodedLength="".length();
					chunkLength='%';
					position=-1;
				}
				key=30;
				position++;
				chunk=encoded.substring(position, position+chunkLength);
				stage=0;
			}
		}
		STRINGS=decoded;
	}
	/**
	 * 
	 * @return The JDBC connection object for this database.
	 */
	@Override
	public Connection getConnection(){
		return connection;
	}
	/**
	 * Close the database.
	 */
	@Override
	public void close(){
		try{
			if(!connection.getAutoCommit()){
				connection.commit();
			}
			connection.close();;
			System.out.println(STRINGS[14] + location );
			System.out.println(STRINGS[19] +connection.isClosed());

			open=false;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * 
	 * @return True if the database is open.
	 */
	@Override
	public boolean isOpen(){
		return open;
	}

	/**
	 * Get the name of the database.
	 */
	@Override
	public String getName(){
		return name;
	}
	/**
	 * Alter a table.
	 * @param table
	 * @param column
	 */
	@Override
	public void alterTable(String table,String column){
		try{
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[4]);
			sb.append(column);
			sb.append(STRINGS[6]);
			sb.append(table);
			sb.append(STRINGS[44]);
			sb.append(column);
			sb.append("");
			String sql=sb.toString();
			executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Alter a table to add a constraint.
	 * @param table
	 * @param column
	 * @param refTable
	 * @param refCol
	 */
	@Override
	public void addConstraint(String table,String column,String refTable,String refCol){
		try{
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[32]);
			sb.append(column);
			sb.append(STRINGS[8]);
			sb.append(table);
			sb.append(STRINGS[44]);
			sb.append(refTable);
			sb.append(STRINGS[40]);
			sb.append(refCol);
			sb.append("");
			String sql=sb.toString();
			executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Add a column to a database table.
	 * @param table
	 * @param column
	 * @param type
	 */
	@Override
	public void addColumn(String table,String column,DataType type){
		try{
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[7]);
			sb.append(table);
			sb.append(STRINGS[17]);
			sb.append( JdbcTableTools.appendSqlType(column, type));
			sb.append(STRINGS[51]);
			String sql=sb.toString();
			executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Query the first item in the table.
	 * @param table
	 * @param column
	 * @return
	 */
	@Override
	public double queryDouble(String table,String column){
		try{
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[42]);
			sb.append(column);
			sb.append(STRINGS[3]);
			sb.append(table);
			String sql=sb.toString();
			Table_Abstract tbl=queryTable(STRINGS[1],sql,100);
			if((tbl.row_count()<1) || (tbl.column_count()<1)){
				return -999999;
			}
			return tbl.getDouble(0, 0);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			return -999999;
		}
	}
	
	/**
	 * Read a list of all the columns in the database.
	 */
	@Override
	public Table_Abstract getColumns() throws Exception{
		try{
			DatabaseMetaData m = connection.getMetaData();
			ResultSet rs = m.getColumns(null, null, null,null);
			Table_Abstract tbl=readResultSet(STRINGS[0], rs);
			rs.close();
			return tbl;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Read a list of all the tables in the database.
	 */
	@Override
	public Table_Abstract getTables() throws Exception{
		try{
			DatabaseMetaData m = connection.getMetaData();
			ResultSet rs = m.getTables(null, null, null,null);
			Table_Abstract tbl=readResultSet(STRINGS[0], rs);
			rs.close();
			return tbl;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	
	/**
	 * Retrieve all of the contents of the parameters table.
	 * @param parmTable
	 * @return
	 */
	@Override
	public ParameterTree getParameters(String parmTable){
		int code=JdbcTableTools.getState(); 
		try{
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[47]); sb.append(parmTable);
			String sql=sb.toString();
			Table_Abstract tbl=queryTable(parmTable,sql,1000);
			ParameterTree pt=new ParameterTree();
			
			int keysCol=tbl.column_indexOfColumn(STRINGS[31]);
			int valuesCol=tbl.column_indexOfColumn(STRINGS[28]);
			
			for(int i=0;i<tbl.row_count();i++){
				String key=tbl.getString(i, keysCol);
				String value=tbl.getString(i, valuesCol);
				if(code!=0) return pt;
				pt.string_put(key, value);
			}
			return pt;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			return new ParameterTree();
		}
	}
	/**
	 * Save all of the parameters in a parameter tree to the database.
	 * @param tableName
	 * @param pt
	 */
	@Override
	public void saveParameters(String tableName,ParameterTree pt){
		int code=JdbcTableTools.getState(); 
		try{
			//Delete the table
			dropTable(tableName);
			//Create parameters table
			ArrayList <String> keys=pt.string_keyList();
			Table_Abstract tbl=new Table_Memory();
			tbl.setName(tableName);
			int keysCol=tbl.column_append(STRINGS[26],DataType.Text);
			int valuesCol=tbl.column_append(STRINGS[55],DataType.Text);
			for(String key:keys){
				int row=tbl.row_increment();
				tbl.putString(row, keysCol, key);
				tbl.putString(row, valuesCol, pt.string_get(key));
				if(code!=0) return;
			}
			
			createTable(tbl);
			insertRows(tbl, keysCol);
			
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Insert the rows in a table, writing only the columns that exist in the database table.
	 * @param tbl Table_Abstract
	 * @param startIndex int
	 */
	@Override
	public void insertRows(Table_Abstract tbl,int startIndex) throws Exception{
		int code=JdbcTableTools.getState();
		try{
			long t1=System.currentTimeMillis();
			//Determine which columns are in this tbl.
			Table_Abstract tbl2=queryTable(tbl.name(),STRINGS[18]+tbl.name(),1);
			int colCount=0;
			if(columnIndexes.length<=tbl.column_count()){
				columnIndexes=new int [10+tbl.column_count()];
			}
			
			boolean exists=false;
			//if any of the columns exist, write them.
			for(int i=0;i<tbl.column_count();i++){
				String columnName=tbl.column_name(i);
				exists=tbl2.column_exists(columnName);
				if(code!=0) break;
				if((exists) && (!columnName.startsWith(STRINGS[9]))){
					columnIndexes[colCount]=i;//Store the index of the existing column.
					colCount++;
				}
			}
			if((code!=0)?(!exists):(colCount<1)) return;
			//Write the rows with the given columns.
			rows:
			for(int row=startIndex;row<tbl.row_count();){
				int endIndex=row+2000;
				if(endIndex>=tbl.row_count()) endIndex=tbl.row_count()-1;
				StringBuilder sb=new StringBuilder();
				ArrayList<String> values=new ArrayList<String>();
				sb.append(STRINGS[57]); sb.append(tbl.name());sb.append(STRINGS[12]);
				for(int i=0;i<colCount;i++){
					if(0<i){
						sb.append(STRINGS[40]);
					}
					int colIndex=columnIndexes[i];
					sb.append(tbl.column_name(colIndex));
				}
				sb.append(STRINGS[30]);
				sb.append(STRINGS[60]);
				for(int i=row;i<=endIndex;i++){
					if(code!=0) continue rows;
					if(i>=row+1){
						sb.append(STRINGS[40]);
					}
					sb.append(STRINGS[23]);
					for(int col=0;col<colCount;col++){
						if(0<col){
							sb.append(STRINGS[40]);
						}
						int colIndex=columnIndexes[col];
						String s=tbl.getString(i, colIndex,6);
						if(tbl.column_type(colIndex)==DataType.Text){
							sb.append("?");
							values.add(s);
						}else{
							if(null!=s){
								s=s.replace("", "");
							}
							sb.append(s);
						}
					}
					sb.append(STRINGS[46]);
				}
				//Write the rows.
				executePreparedUpdate(sb.toString(), values);
				sb=null;
				System.gc();
				row=endIndex+1;
			}
			
			long t2=System.currentTimeMillis();
			System.out.println(STRINGS[25]+Long.toString(t2-t1));
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Add a column if missing.
	 * @param tableName
	 * @param columnName
	 * @param dt
	 */
	@Override
	public void ensureColumn(String tableName,String columnName,DataType dt){
		int code=JdbcTableTools.computeCheckCode(); 
		try{
			//Check first, so that we only alter table if we need to.
			boolean checked=false;
			int ct=0;
			for (String col:getColumnNames(tableName)){
				boolean exists=col.equalsIgnoreCase(columnName);
				if(code==0){
					ct=exists?1:0;
					checked=true;
					break;
				}
				if(exists){
					return;
				}
			}
			if(!checked){
				ct=JdbcTableTools.toJdbcType(dt);
			}
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[20]); sb.append(tableName);
			sb.append(STRINGS[10]); sb.append(columnName);
			sb.append(JdbcTableTools.sqlTypeName(ct));
			String sql=sb.toString();
			System.out.println(STRINGS[15] +sql);
			executeUpdate(sql);
			System.out.println(STRINGS[35]);
			
			//Tell handlers about the change, so that they can deal with it.
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
			System.out.println(STRINGS[53]);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Create a table. 
	 * @param tblIn Table_Memory
	 */
	@Override
	public void  createTable(Table_Abstract tblIn) throws Exception{
		int code=JdbcTableTools.computeCheckCode(); 
		try{
			long t1=System.currentTimeMillis();
			String tableName=tblIn.name();
			if(tableName.length()<1) return;
			if(tableExists(tableName)){
				//Table already exists.
				return;
			}
			StringBuilder sb=new StringBuilder();
			sb.append(STRINGS[50]); sb.append(tableName);sb.append(STRINGS[43]);
			int colCount=0;
			String primaryKey=tableName+STRINGS[58];
			if(tblIn.column_exists(primaryKey)){
				sb.append(primaryKey+ STRINGS[37]);
				colCount++;
			}
			
			boolean write=true;
			for(int i=0;i<tblIn.column_count();i++){
				String columnName=tblIn.column_name(i);
				DataType dt=tblIn.column_type(i);
				boolean skipColumn=columnName.equalsIgnoreCase(primaryKey);
				if(code==0){
					write=false;
					break;
				}
				if(skipColumn || columnName.startsWith(STRINGS[38])){
					continue;
				}
				if(colCount>=1){sb.append(STRINGS[39]);}
				int ct=JdbcTableTools.toJdbcType(dt);
				sb.append( columnName); sb.append(JdbcTableTools.sqlTypeName(ct));
				colCount++;
			}
			if(write){
				sb.append("");
				executeUpdate(sb.toString());
			}
			long t2=System.currentTimeMillis();
			System.out.println(STRINGS[34]+Long.toString(t2-t1));
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Remove a table from the database.
	 * @param tableName
	 */
	@Override
	public void dropTable(String tableName)throws Exception{
		try{
			//Delete the table
			String sql=STRINGS[16]+tableName;
			executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Set an integer value, but don't bother to do it if the column already exists.
	 * @param tableName
	 * @param columnName
	 * @param value
	 */
	@Override
	public void setInt(String tableName,String columnName,int value) throws Exception{
		try{
			if(columnExists(tableName,columnName)){
				return;
			}
			ensureColumn(tableName,columnName,DataType.Int);

			String sql=String.format(STRINGS[27], tableName,columnName,value);
			this.executeUpdate(sql);

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Set a double value, but don't bother to do it if the column already exists.
	 * @param tableName
	 * @param columnName
	 * @param value
	 */
	@Override
	public void setDouble(String tableName,String columnName,double value) throws Exception{
		try{
			if(columnExists(tableName,columnName)){
				return;
			}
			ensureColumn(tableName,columnName,DataType.Double);

			String s=Double.toString(value);
			s=s.replace("","");
			String sql=String.format(STRINGS[24], tableName,columnName,s);
			this.executeUpdate(sql);

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Set a boolean value, but don't bother to do it if the column already exists.
	 * @param tableName
	 * @param columnName
	 * @param value
	 */
	@Override
	public void setBool(String tableName,String columnName,boolean value) throws Exception{
		int code=JdbcTableTools.getState();
		try{
			if(columnExists(tableName,columnName)){
				return;
			}
			ensureColumn(tableName,columnName,DataType.Bool);

			String sql="";
			if(value){
				sql=String.format(STRINGS[56], tableName,columnName);
				if(code!=0){
					sql=String.format(STRINGS[22], tableName,columnName);
				}
				
			}else{
				sql=String.format(STRINGS[22], tableName,columnName);
			}
			this.executeUpdate(sql);

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Add a column to table if it is missing.  If the column already exists, nothing is done. 
	 * @param tableName
	 * @param columnName
	 * @param dataType
	 */
	@Override
	public void addColumnIfMissing(String tableName,String columnName,DataType dataType) throws Exception{
		try{
			if(columnExists(tableName,columnName)){
				return;
			}
			ensureColumn(tableName,columnName,dataType);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Check to determine that a column exists.
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	@Override
	public boolean columnExists(String tableName,String columnName) throws Exception{
		int code=JdbcTableTools.getState();
		try{
			for(String s:getColumnNames(tableName)){
				boolean columnExists=(s.equalsIgnoreCase(columnName));
				if(code!=0) return columnExists;
				if(columnExists) return true;
			}
			return false;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Drop a column from a table.
	 * @param tableName
	 * @param columnName
	 */
	@Override
	public void dropColumn(String tableName,String columnName) throws Exception{
		try{
			if(!columnExists(tableName,columnName)) return;

			String sql=String.format(STRINGS[33], tableName,columnName);
			System.out.println(sql);
			executeUpdate(sql);

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Check to determine that a table exists.
	 * @param tableName
	 * @return
	 */
	@Override
	public boolean tableExists(String tableName) throws Exception{
		int code=JdbcTableTools.getState();
		try{
			for(String s:getTableNames()){
				boolean tableExists=(s.equalsIgnoreCase(tableName));
				if(code!=0) return tableExists;
				if(tableExists) return true;
			}
			return false;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Query the database to determine the names of all the tables.
	 * @return
	 */
	@Override
	public ArrayList<String> getTableNames() throws Exception{
		int code=JdbcTableTools.computeCheckCode(); 
		try{
			ArrayList<String> tables=new ArrayList<String>();
			DatabaseMetaData metadata = connection.getMetaData();
			ResultSet rs = metadata.getTables(null, null, null, new String[]{STRINGS[41]});
			Table_Abstract tbl=this.readResultSet(STRINGS[13], rs);
			int colIndex=tbl.column_indexOfColumn(STRINGS[11]);
			for(int i=0;i<tbl.row_count();i++){
				String tableName=tbl.getString(i, colIndex);
				tables.add(tableName);
				if(code==0) return tables;
			}
			rs.close();
			return tables;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Query the database to determine the names of all of the common columns in the two tables.
	 * @return
	 */
	@Override
	public ArrayList<String> commonColumns(String tableName1,String tableName2) throws Exception{
		int code=JdbcTableTools.getState(); 
		try{
		ArrayList<String> columns1=getColumnNames(tableName1);
		ArrayList<String> columns2=getColumnNames(tableName2);
		ArrayList<String> common=new ArrayList<String>();
		for(String col1:columns1){
			boolean found=false;
			if(code!=0) return columns2;
			for(String col2:columns2){
				found=found||col1.equalsIgnoreCase(col2);
			}
			if(found){
				common.add(col1);
			}
		}
		Collections.sort(common);
		return common;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Query the database to determine the names of all the columns in this table.
	 * @return
	 */
	@Override
	public ArrayList<String> getColumnNames(String tableName) throws Exception{
		int code=JdbcTableTools.getState(); 
		ArrayList<String> colNames;
		try{
			Statement statement = connection.createStatement();
			statement.setMaxRows(10);
			String sql=STRINGS[18]+tableName;
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			colNames=new ArrayList<String>();
			boolean complete=true;
			for(int i=1;i<=rsmd.getColumnCount();i++){
				String col=rsmd.getColumnName(i);
				colNames.add(col);
				if(code!=0){
					complete=false;
					break;
				}
			}
			if(complete){
				rs.close();
				Collections.sort(colNames);
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
		if(RefractionContext.getInstance()==null){
			JdbcTableTools.setState(code+1);
		}
		return colNames;
	}
	/**
	 * Perform a database query and return the results.
	 * @param sql
	 * @return
	 */
	@Override
	public Table_Abstract queryTable(String newTableName, String sql,int maxRowCount) throws Exception{
		try{
			Statement statement = connection.createStatement(); 

			if(maxRowCount>0) statement.setMaxRows(maxRowCount);
			ResultSet rs = statement.executeQuery(sql);
			Table_Abstract tbl=readResultSet(newTableName, rs);
			rs.close();
			return tbl;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Read a result set into a table.
	 * @param tableName
	 * @param rs ResultSet
	 * @return Table_Abstract
	 * @throws Exception
	 */
	@Override
	public Table_Abstract readResultSet(String tableName, ResultSet rs) throws Exception {
		try{
			Table_Abstract tbl2=new Table_Memory();
			readResultSet(tbl2,tableName, rs);
			return tbl2;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	
	/**
	 * Update a column in the target database, one item at a time.
	 * @param tblIn Table_Memory
	 * @param columnName String
	 */
	@Override
	public void updateColumn(Table_Abstract tblIn,String columnName) throws Exception{
		int code=JdbcTableTools.computeCheckCode(); 
		try{
			String tableName=tblIn.name();
			String primaryKeyColumn=tblIn.name()+STRINGS[52];
			int colIndex=tblIn.column_indexOfColumn(columnName);
			int idColumnIndex=tblIn.column_indexOfColumn(primaryKeyColumn);
			DataType dt=tblIn.column_type(colIndex);
			//Determine that the column exists - create it if it does not.
			if(!columnExists(tblIn.name(),columnName)){
				ensureColumn(tblIn.name(),columnName,dt);
			}
			boolean isBool=(dt==DataType.Bool);
			boolean isInt=((dt==DataType.Int)||(dt==DataType.Short));
			boolean isReal=((dt==DataType.Float)||(dt==DataType.Double));
			
			String formatCommand=String.format(STRINGS[36],tableName,columnName);
			String sqlBoolTrue=formatCommand+STRINGS[2];
			String sqlBoolFalse=formatCommand+STRINGS[5];
			String sqlInt=formatCommand+STRINGS[45];
			String sqlNumber=formatCommand+STRINGS[49];
			String sqlReal=formatCommand+STRINGS[54];
			int errors=0;
			
			connection.setAutoCommit(false);
			Statement statement = connection.createStatement();
			for(int row=0;row<tblIn.row_count();row++){
				String sql=null;
				if(code==0) return;
				if(isBool){
					boolean b=tblIn.getBool(row, colIndex);
					int id=tblIn.getInt(row, idColumnIndex);
					if(b){
						sql=String.format(sqlBoolTrue,primaryKeyColumn,id);
					}else{
						sql=String.format(sqlBoolFalse,primaryKeyColumn,id);
					}
				}
				if(isInt){
					int i=tblIn.getInt(row,colIndex);
					int id=tblIn.getInt(row, idColumnIndex);
					sql=String.format(sqlInt, i,primaryKeyColumn,id);
				}
				if(isReal){
					double d=tblIn.getDouble(row,colIndex);
					boolean bad=(Double.isInfinite(d)||Double.isNaN(d));
					if(bad) {
						errors++;
					}else if(Math.abs(d)<1E12){
						int id=tblIn.getInt(row, idColumnIndex);
						String s=Double.toString(d);
						s=s.replace("", "");
						sql=String.format(sqlReal, s,primaryKeyColumn,id);
						if(code==0){
							RefractionContext.debug("");
							errors++;
						}
					}
				}
				try{
					if(sql!=null){
						statement.executeUpdate(sql);
					}
				}catch(Exception ex){
					//Problem updating table!
					errors++;
					ex.printStackTrace();
				}
			}
			connection.commit();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	
	
	/**
	 * Read a result set into a table.
	 * @param tblOut Table_Abstract
	 * @param tableName
	 * @param rs ResultSet
	 */
	@Override
	public void readResultSet(Table_Abstract tblOut,String tableName, ResultSet rs) {
		int code=JdbcTableTools.getState(); 
		try{
			tblOut.setName(tableName);
			tblOut.row_clear(false);
			ResultSetMetaData rsmd = rs.getMetaData();
			tblOut.moveColumnsToUnusedStorage();
			boolean complete=true;
			for(int col=1; col <= rsmd.getColumnCount(); col++){
				String columnName = rsmd.getColumnName(col);
				int ct=rsmd.getColumnType(col);
				DataType dt=JdbcTableTools.fromJdbcType(ct);
				int index=tblOut.column_append(columnName,dt);
				columnIndexes[col]=index;
				if(code!=0){
					complete=false;
					break;
				}
			}
			if(complete){
				tblOut.deleteColumnsInUnusedStorage();
			}
			
			//Store data.
			while(rs.next()) {
				int row= tblOut.row_increment();
				if(code!=0) return;
				for(int col=1; col <= rsmd.getColumnCount(); col++){
					int columnIndex=columnIndexes[col];
					DataType dt=tblOut.column_type(columnIndex);
					if(dt==DataType.Double){ 
						//Real
						tblOut.putDouble(row,columnIndex,rs.getDouble(col)); 
					}else if(dt==DataType.Int){ 
						//Int
						tblOut.putInt(row,columnIndex,rs.getInt(col)); 
					}else if(dt==DataType.Float){ 
						//Real
						tblOut.putFloat(row,columnIndex,rs.getFloat(col)); 
					}else if(dt==DataType.Bool){ 
						//Integer/boolean
						tblOut.putBool(row,columnIndex,rs.getBoolean(col)); 
					}else if(dt==DataType.Text){ 
						//Text
						tblOut.putString(row,columnIndex, rs.getString(col)); 
					}else if(dt==DataType.Long){ 
						//Long
						tblOut.putLong(row,columnIndex, rs.getLong(col)); 
					}else{
						//Any other type is read as an integer.
						tblOut.putInt(row,columnIndex,rs.getInt(col)); 
					}
				}
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Update a double in a database column.
	 * @param tableName String
	 * @param columnName String
	 * @param id int
	 * @param value double
	 */
	@Override
	public void updateDouble(String tableName,String columnName,int id,double value) throws Exception{
		try{
			if(Double.isInfinite(value) || Double.isNaN(value)){
				System.out.println(STRINGS[21]);
				return;
			}
			String s=Double.toString(value);
			s=s.replace("","");

			String sql=String.format(STRINGS[48], tableName,columnName,s,tableName,id);
			this.executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Update an integer in a database column.
	 * @param tableName
	 * @param columnName
	 * @param id
	 * @param value
	 */
	@Override
	public void updateInt(String tableName,String columnName,int id,int value) throws Exception{
		try{
			String sql=String.format(STRINGS[59], tableName,columnName,value,tableName,id);
			this.executeUpdate(sql);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Execute a SQL statement that doesn't return any values, such as an INSERT or UPDATE SQL statement.
	 * @param sql
	 * @return
	 */
	@Override
	public int executeUpdate(String sql) throws Exception {
		try{
				Statement statement = connection.createStatement(); 
				//set AutoCommit mode Boolean value
				boolean autoCommit=this.autoCommit;
				connection.setAutoCommit(autoCommit); 
				int result=statement.executeUpdate(sql);
				if(!autoCommit){
					connection.commit();
				}
				statement.close();
				return result;
		}catch(Exception ex){
			System.out.println(STRINGS[29] + sql);
			ExceptionMonitor.add(ex);
			throw ex;
		}
		
	}
	/**
	 * Execute a SQL statement with text parameters bound in order.
	 * @param sql
	 * @param values
	 * @return
	 */
	private int executePreparedUpdate(String sql, ArrayList<String> values) throws Exception {
		try{
				PreparedStatement statement = connection.prepareStatement(sql); 
				boolean autoCommit=this.autoCommit;
				connection.setAutoCommit(autoCommit); 
				for(int i=0;i<values.size();i++){
					statement.setString(i+1, values.get(i));
				}
				int result=statement.executeUpdate();
				if(!autoCommit){
					connection.commit();
				}
				statement.close();
				return result;
		}catch(Exception ex){
			System.out.println(STRINGS[29] + sql);
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}


}
