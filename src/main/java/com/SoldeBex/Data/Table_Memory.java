/*
 * Keeps a table in memory as a list of typed column objects plus one shared row count, and fills
 * it from a CSV file, a binary file or an XML file. Most typed put and get calls check the row
 * against m_rowCount and then delegate to the column at the given list index; puts also set
 * m_bModifiedSinceLastSave. A caller must add a row with row_increment before storing into it, and
 * row_countset is accepted only while no columns exist. The binary layout written by saveBinary is
 * magic, version, name, row count, column count, then an identifier and the column's own data for
 * each column, and readBinary reads the same order back. Columns can be parked in unused storage
 * and are revived by column_append when both name and type match.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;

public class Table_Memory extends Table_Abstract implements Serializable {
	/**
	 * Logical number of rows shared by every column; the row checks in the put and get methods
	 * compare against it rather than asking a column for its size.
	 */
	protected int m_rowCount = 0;
	protected String m_name = "";
	/**
	 * Active columns in order; the position in this list is the col index that callers pass to the
	 * put and get methods.
	 */
	protected ArrayList<Column_Abstract> m_columns = new ArrayList <Column_Abstract>();

	//allows columns to be temporarily removed 
	protected ArrayList <Column_Abstract> m_columns_Unused = new ArrayList <Column_Abstract>();

	//throws Exception
	public static Table_Abstract readCSV(String fileName) throws Exception {
		// The header line supplies the column names, and each one becomes a Double column. Each
		// later line adds a row first and then parses every comma-separated token as a double into
		// that row. For example, a header "a,b" followed by "1,2.5" gives row 0 with a = 1.0 and b
		// = 2.5. A token that Double.parseDouble cannot read throws NumberFormatException, which
		// is recorded and rethrown.
		try {
			Table_Abstract table = new Table_Memory();
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line = br.readLine();
			ArrayList <String> originalColumnNames = Tools_Strings.tokenizer_comma(line, true);
			for (String col : originalColumnNames) table.column_append(col, DataType.Double);
			line = br.readLine();
			while (line!=null) {
				ArrayList <String> tokens = Tools_Strings.tokenizer_improved(line, ',');
				// The row must exist before putDouble, because putDouble rejects any row at or
				// beyond m_rowCount; row_increment returns the index of the new row.
				int r = table.row_increment();
				for (int c = 0; c < tokens.size(); ++c) {
					double v = Double.parseDouble(tokens.get(c));
					table.putDouble(r, c, v);
				}
				line = br.readLine();
			}
			br.close();
			return table;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	public static Table_Abstract readBinaryTable(String fileName) throws Exception {
		// Creates an empty table and fills it through readBinary, so the binary format rules of
		// that method apply.
		try {
			Table_Abstract table = new Table_Memory();
			table.readBinary(fileName);
			return table;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	public static Table_Abstract readTable(String sPath, String sName) throws Exception {
		// Looks first for an XML file and imports it if present. Otherwise it looks for a binary
		// file with FileSuffix, and returns null when neither file exists. Any failure during
		// import or read is recorded and rethrown.
		try {
	
			Table_Abstract table = new Table_Memory();
			
			String sFileName = "";
            // For example, sPath "data" and sName "Wells" give "data/Wells.xml".
            sFileName = sPath + "/" + sName + ".xml";              
            if (Tools_FileSystem.exists_file(sFileName) == true) {
                table.importXML(sFileName);
                return table;
            }

            sFileName = sPath + "/" + sName + FileSuffix;
            if (Tools_FileSystem.exists_file(sFileName) == false) return null;
            table.readBinary(sFileName);

            // Only the binary branch reaches this call; the XML branch returns before it.
            table.saveToPath(sPath);

            return table;

		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public void saveBinary(String fileName) throws Exception {
		// The version is fixed at 1001, so the 1001 branch is the one that runs. The 1000 branch
		// differs only in writing each column's class name instead of its uniqueID. The field
		// order here must match readBinary exactly, or reading fails or misplaces data.
		try {
			RandomAccessFile writer = new RandomAccessFile(fileName, "rw");
			// readBinary rejects any file whose first int is not this magic value, and chooses its
			// parsing branch from the version written next.
			int magic = 1009455;
			int version = 1001;
			writer.writeInt(magic);
			writer.writeInt(version);

			if (version == 1000) {
                writer.writeUTF(m_name);
                writer.writeInt(m_rowCount);
                writer.writeInt(m_columns.size());
                for (Column_Abstract column : m_columns) {
                    String sClassName = column.getClass().getName();
                  writer.writeUTF(sClassName);
                    column.save(writer);
                }
                // The saved state now matches the file, so the modified flag is cleared after
                // every column has been written.
                m_bModifiedSinceLastSave = false;
                writer.close();
                return;

            } else if (version == 1001) {
                writer.writeUTF(m_name);
                writer.writeInt(m_rowCount);
                writer.writeInt(m_columns.size());
                // Each column is preceded by its identifier, so that readBinary can build the
                // right column type through getColumnFromID before that column reads its own
                // bytes.
                for (Column_Abstract column : m_columns) {
                    String sColumnID = column.uniqueID();
                    writer.writeUTF(sColumnID);
                    column.save(writer);
                }
                m_bModifiedSinceLastSave = false; 
                writer.close();
                return;
            }


			throw new Exception("unrecognized version");

		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}


	/**
	 * Resolves a class name through this class's loader; on failure the exception is recorded and
	 * null is returned instead of thrown.
	 */
	protected Class loadClass( String className ){
        try {
            return this.getClass().getClassLoader().loadClass( className );
        }catch ( Exception error ) {
            ExceptionMonitor.add( error );
        }
        return null;
    }

	//throws Exception
	@Override
	public void readBinary(String fileName) throws Exception {
		// Clears the current columns and the modified flag before reading, so the table reflects
		// only the file. The name, the row count and the columns replace the current state in the
		// same order saveBinary wrote them.
		try {
			m_bModifiedSinceLastSave = false;
            m_columns.clear();

            RandomAccessFile reader = new RandomAccessFile(fileName, "r");
            // The inner finally closes the file on every path, including the early returns and any
            // exception thrown while parsing.
            try {

            int magic = reader.readInt();
            // Stops at once on a file that does not begin with the value saveBinary writes.
            if (magic != 1009455) throw new Exception("magic != Magic");

            int version = reader.readInt();

            if (version == 1000) {
                
            	m_name = reader.readUTF();
                m_rowCount = reader.readInt();
                int columnCount = reader.readInt();
                for (int n = 0; n < columnCount; ++n) {
                    String className = reader.readUTF();
                    Column_Abstract column = null;
                    column = Column_Abstract.getColumnFromClassname(className);
                    // A class name that getColumnFromClassname does not resolve produces no
                    // column, and the loop moves to the next name.
                    if (column == null) continue;
                    column.read(reader);
                    m_columns.add(column);
                }
                m_bModifiedSinceLastSave = false;
                return;

            } else if (version == 1001) {
                m_name = reader.readUTF();
                m_rowCount = reader.readInt();
                int columnCount = reader.readInt();
                for (int n=0; n<columnCount; ++n) {
                    String uniqueID = reader.readUTF();
                    Column_Abstract column = null;
                    column = Column_Abstract.getColumnFromID( uniqueID );
                    // Only a column built from a recognized identifier reads its data and joins
                    // the table.
                    if (column != null) {
                        column.read(reader);
                        m_columns.add(column);
                    }
                }
                m_bModifiedSinceLastSave = false; 
                return;
            }
			throw new Exception("unrecognized version");
            } finally { reader.close(); }
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//creates a map that holds IDs, throws exception if IDs are not unique
	//throws Exception
	@Override
	public HashMap_Integer createMapID() throws Exception {
		try {
			// The ID column name is the table name plus "ID"; for example, a table named "Well"
			// needs a column "WellID" (matched without regard to case). The map goes from each ID
			// to its row index, and a repeated ID throws instead of overwriting.
			String colNameID = m_name+"ID";
			if (this.column_exists(colNameID)==false) throw new Exception("Must have ID column");
			int index = this.column_indexOfColumn(colNameID);
			HashMap_Integer map = new HashMap_Integer();
			for (int n=0; n<this.row_count(); ++n) {
				int id = this.getInt(n, index);
				if (map.containsKey(id)) throw new Exception("ID not unique");
				map.put( id, n );
			}
			return map;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public HashMap_Integer createMapTwoColumn(String columnKey, String columnValue) throws Exception {
		// Maps each key column value to the value column value in the same row, with both read as
		// ints. A repeated key throws. This method rethrows without adding the exception to
		// ExceptionMonitor.
		try {
			if (this.column_exists(columnKey)==false) throw new Exception("Key column does not exist: "+columnKey);
			if (this.column_exists(columnValue)==false) throw new Exception("Value column does not exists: "+columnValue);

			int indexKey = this.column_indexOfColumn(columnKey);
			int indexValue = this.column_indexOfColumn(columnValue);

			HashMap_Integer map = new HashMap_Integer();

			for (int n=0; n<this.row_count(); ++n) {
				int key = this.getInt(n, indexKey);
				int value = this.getInt(n, indexValue);

				if (map.containsKey(key)) throw new Exception("Key not unique");
				map.put( key, value );
			}

			return map;

		}	catch (Exception ex) { throw ex; }
	}

	//throws Exception
	@Override 
	public String name() throws Exception { return m_name; }

	@Override
	public void setName(String name) { m_name = name; m_bModifiedSinceLastSave = true; }

	//throws Exception
	@Override
	public int traceHeader_getIndex(int col) throws Exception {
		//throws Exception
		try {
			// The trace header index is stored on the column itself; an out-of-range col throws
			// from ArrayList.get.
			return m_columns.get(col).traceHeader_getIndex();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public void traceHeader_setIndex(int col, int headerIndex) throws Exception {
		//throws Exception
		try {
			m_columns.get(col).traceHeader_setIndex(headerIndex);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public synchronized void putBool(int row, int col, boolean value) throws Exception {
		//throws Exception
		try {
			// Only the row is checked here; an invalid col surfaces as IndexOutOfBoundsException
			// from m_columns.get.
			if (row < 0) throw new Exception("Bad row number");
			if (row >= m_rowCount) throw new Exception("Bad row number");
			// The flag is set before the column stores the value, so it stays set even if the
			// column's put throws.
			m_bModifiedSinceLastSave = true;
			m_columns.get(col).putBool(row, value);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public synchronized boolean getBool(int row, int col) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			// How a value is turned into a boolean is up to the column type at col.
			return m_columns.get(col).getBool(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public synchronized void putInt(int row, int col, int value) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
            m_bModifiedSinceLastSave = true;
            m_columns.get(col).putInt(row, value);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized int getInt(int row, int col) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			return m_columns.get(col).getInt(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized void putLong(int row, int col, long value) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			m_bModifiedSinceLastSave = true;
			m_columns.get(col).putLong(row, value);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized long getLong(int row, int col) throws Exception {
		try {
			// This getter does no row check of its own, so row limits are whatever the column's
			// getLong enforces.
			return m_columns.get(col).getLong(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized void putFloat(int row, int col, float value) throws Exception {
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			m_bModifiedSinceLastSave = true;
			m_columns.get(col).putFloat(row, value);

		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized float getFloat(int row, int col) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			return m_columns.get(col).getFloat(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override 
	public synchronized void putDouble(int row, int col, double value) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			m_bModifiedSinceLastSave = true;
			m_columns.get(col).putDouble(row, value);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized double getDouble(int row, int col) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			return m_columns.get(col).getDouble(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized void putString(int row, int col, String value) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			m_bModifiedSinceLastSave = true;
			m_columns.get(col).putString(row, value);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized String getString(int row, int col, int numDecimals) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			// numDecimals is handed to the column, which controls the formatting of numeric
			// values.
			return m_columns.get(col).getString(row, numDecimals);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized String getString(int row, int col) throws Exception {
		//throws Exception
		try {
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
			// The column decides how its value is turned into text.
			return m_columns.get(col).getString(row);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized void row_delete(int row) throws Exception {
		//throws Exception
		try {
			// A row outside 0..m_rowCount-1 is ignored without error. Each column removes its own
			// entry, and a failure in one column is printed while the loop goes on to the rest.
			// The row count drops by one after all columns have been visited.
			if (row < 0) return;
			if (row >= this.m_rowCount) return;
            for (Column_Abstract col : this.m_columns) {
                try {
                	col.remove(row);
                }	catch (Exception error) { error.printStackTrace(); }
            }
            --m_rowCount;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override 
	public synchronized void row_clearRowValues(int row) throws Exception {
		//throws Exception
		try {
			// Writes the int -9999 into every column of the row through putInt, so each column's
			// own int conversion applies and the modified flag is set.
			if (row < 0) throw new Exception("Bad row number");
            if (row >= m_rowCount) throw new Exception("Bad row number");
            for (int col=0; col<this.column_count(); ++col) {
                this.putInt(row, col, -9999);
            }
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	@Override
	public void moveColumnsToUnusedStorage() {
		// Replaces any previously parked columns with all the active ones and leaves the table
		// with no active columns. The row count is not changed, so column_append can later revive
		// a parked column by name and type with its data intact.
		try {
			this.m_columns_Unused.clear();
			for (Column_Abstract col : this.m_columns) {
				this.m_columns_Unused.add(col);
			}
			this.m_columns.clear();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }	
	}

	@Override 
	public void deleteColumnsInUnusedStorage() {
		try {
			// Parked columns are dropped here, so column_append can no longer revive them.
			this.m_columns_Unused.clear();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }	
	}

	//throws Exception
	@Override 
	public synchronized void column_setToValue(int index, double value) throws Exception {
		//throws Exception
		try {
			// Writes the value into every current row through putDouble; for example, with 3 rows,
			// rows 0, 1 and 2 all receive it.
			for (int n = 0; n < this.row_count(); ++n) {
                this.putDouble(n, index, value);
            }
            m_bModifiedSinceLastSave = true; 
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	@Override
	public void column_removeAll() throws Exception {
		try {
			// Active columns are discarded, not parked, and neither the row count nor the modified
			// flag changes.
			this.m_columns.clear();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); }	
	}

	//throws Exception
	@Override 
	public synchronized void column_range(String columnName, Range_Double range) throws Exception {
		//throws Exception
		try {
			// Widens the caller's range with each value and does not reset it first, so the
			// range's starting state carries into the result. When a "Killed" bool column exists,
			// rows where it is true are skipped. For example, with values 2 and 5, where the row
			// holding 5 is killed, only 2 is added.
			if (this.column_exists(columnName)==false) throw new Exception("Column does not exist");
			int index = this.column_indexOfColumn(columnName);
			if (this.column_exists("Killed")==true) {
				int indexKilled = this.column_indexOfColumn("Killed"); 
				for (int n = 0; n < this.row_count(); ++n) {
					boolean killed = this.getBool(n, indexKilled);
					if (killed==false) {
						double v = this.getDouble(n, index);
						range.expandRange(v);
					}
                }
			} else {
				for (int n=0; n<this.row_count(); ++n) {
                    double v = this.getDouble(n, index);
                    range.expandRange(v);
                }
			}
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override
	public synchronized void column_copy_double(String fromCol, String toCol) throws Exception {
		//throws Exception
		try {
			// If toCol already exists, column_append returns its index and its values are
			// overwritten. A fromCol that does not exist throws before any column is added.
			int indexFrom = this.column_indexOfColumn(fromCol);
			int indexTo = this.column_append(toCol, DataType.Double);
			for (int r = 0; r < this.row_count(); ++r) {
                double v = this.getDouble(r, indexFrom);
                this.putDouble(r, indexTo, v);
            }
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	@Override 
	public synchronized int column_count() {
		try {
			return m_columns.size();  
		}	catch (Exception ex) { ExceptionMonitor.add(ex); return 0; }
	}

	@Override 
	public synchronized boolean column_exists(String columnName) throws Exception {
		//throws Exception
		try {
			for (Column_Abstract column : m_columns) {
				// Names match without regard to case, so "Depth" and "depth" count as the same
				// column.
				if (column.name().equalsIgnoreCase(columnName)) return true;
			}  
			return false;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override
	public synchronized int column_append(String columnName, DataType type) throws Exception {
		//throws Exception
		try {
			// Resolution happens in three steps: an existing active column returns its index, then
			// a parked column with the same name and type is revived with its data, and only then
			// is a new empty column built. DataType.Short is stored as Column_Int. Reviving a
			// parked column does not set the modified flag.
			if (column_exists(columnName) == true) return column_indexOfColumn(columnName);

			for (Column_Abstract col:m_columns_Unused) {
				if (columnName.equalsIgnoreCase(col.name())==false) continue;
				if (col.type() != type) continue;
				m_columns.add(col);
				// The return right after remove ends the loop before the for-each iterator
				// advances again.
				m_columns_Unused.remove(col);
				return m_columns.size()-1;
			}

			Column_Abstract column = null;
			if (type==DataType.Short) column = new Column_Int(columnName);
			if (type==DataType.Int) column = new Column_Int(columnName);
			if (type==DataType.Float) column = new Column_Float(columnName);
			if (type==DataType.Double) column = new Column_Double(columnName);
			if (type==DataType.Bool) column = new Column_Bool(columnName);
			if (type==DataType.Long) column = new Column_Long(columnName);
			if (type==DataType.Text) column = new Column_Text(columnName);
			// Reached only for a DataType value that none of the checks above matches.
			if (column == null) throw new Exception("Unhandled type");
			m_columns.add(column);
			m_bModifiedSinceLastSave = true;
			return m_columns.size()-1;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	@Override 
	public synchronized ArrayList <String> column_listOfNames() throws Exception {
		//throws Exception
		try {
			ArrayList <String> list = new ArrayList <String>();
			for (Column_Abstract column : m_columns) {
				list.add(column.name());
			}

			// The names are sorted in String natural order, which is case-sensitive, so positions
			// in this list are not column indexes.
			java.util.Collections.sort(list);
			return list;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override 
	public synchronized String column_name(int index) throws Exception {
		//throws Exception
		try {
			return m_columns.get(index).name();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override 
	public synchronized DataType column_type(int index) throws Exception {
		//throws Exception
		try {
			return m_columns.get(index).type();
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }	
	}

	//throws Exception
	@Override 
	public synchronized int column_indexOfColumn(String columnName) throws Exception {

		//throws Exception
		try {
			for (int n = 0; n < m_columns.size(); ++n) {
				if (m_columns.get(n).name().equalsIgnoreCase(columnName)) return n;
			}

			String sTable = m_name;
			if (sTable == null) sTable = "";

			// The message names the table as well, using an empty string when m_name is null.
			throw new Exception("Column name not found : " + columnName + " for table " + sTable);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override 
	public synchronized void row_countset(int count) throws Exception {
		//throws Exception
		try {
			// The row count can be set directly only while no columns exist, because setting it
			// here does not touch any column's contents.
			if (column_count() > 0) throw new Exception("Column count must be zero");
			m_rowCount = count;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	@Override 
	public synchronized int row_count() {
		try {
			return m_rowCount;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); return 0; }
	}

	//throws Exception
	@Override 
	public synchronized int row_increment() throws Exception {
		try {            
			// For example, a count of 4 becomes 5, and 4 is returned as the index of the new row.
			++m_rowCount;
			m_bModifiedSinceLastSave = true;
			return (m_rowCount - 1);
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}

	//throws Exception
	@Override 
	public synchronized void row_clear(boolean bDeleteData) throws Exception {
		//throws Exception
		try {
			//Does not delete data
			m_rowCount = 0;
			// bDeleteData is not read, so true and false behave the same; only the row count and
			// the modified flag change.
			m_bModifiedSinceLastSave = true;
		}	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
}
