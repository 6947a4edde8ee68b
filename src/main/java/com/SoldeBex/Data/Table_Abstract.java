package com.SoldeBex.Data;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.MemoryMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Table_Abstract handles table storage of data. Column data can be get/put as 
 * bool, double, float, int, Long, or Text. 
 */
abstract public class Table_Abstract {
    /**
     * Inner class holding an ensemble index.
     */
    protected class EnsembleConnector {
        /**
         * Holds an ensemble index.
         */
        public int EnsembleIndex;
    }
    
    
    /**
     * Copies selected table values into an ensemble.
     * @param ensemble 
     */
    public synchronized void fillEnsemble(Ensemble ensemble) { 
        try {
            //create traces
            for (int row = 0; row < row_count(); row++) {
                ensemble.addTrace();
            }
            //add headers
            for (int col = 0; col < column_count(); col++) {
                String colName = column_name(col);
                DataType type = column_type(col);
                // Entries are keyed by table name and column name, and each column gets its own
                // header index.
                int headerIndex = ensemble.dictionary().addEntry(name(), colName, type);
                for (int row = 0; row < row_count(); row++) {
                    Column_Abstract header = ensemble.trace(row).header();
                    if (type == DataType.Double)
                        header.putDouble(headerIndex, getDouble(row, col));
                    if (type == DataType.Float)
                        header.putFloat(headerIndex, getFloat(row, col));
                    if (type == DataType.Int)
                        header.putInt(headerIndex, getInt(row, col));
                    // Short columns go through the int accessors. Text columns match no branch and
                    // are not copied.
                    if (type == DataType.Short)
                        header.putInt(headerIndex, getInt(row, col));
                    if (type == DataType.Bool)
                        header.putBool(headerIndex, getBool(row, col));
                    if (type == DataType.Long)
                        header.putLong(headerIndex, getLong(row, col));
                }
            }            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Fills the table rows from the trace headers of an ensemble.
     * @param ensemble
     */
    public synchronized void populateFromEnsemble(Ensemble ensemble) {
        try {
            //clear rows, keep columns
            row_clear(false);
            //create rows
            for (int t = 0; t < ensemble.traceCount(); t++) {
                row_increment();
            }
            String tableName = name();
            //add columns
            for (int col = 0; col < column_count(); col++) {
                String colName = column_name(col);
                if(ensemble.dictionary().containsEntry(tableName, colName)) {
                    
                }
                // The type comes from the dictionary, not from the table column. Every type other
                // than Int, Short and Bool is read as double, so Long values survive exactly only
                // up to 2^53.
                DataType type = ensemble.dictionary().getPreferredType(tableName, colName);
                int headerIndex = ensemble.dictionary().getEntryIndex(tableName, colName);
                //fill with data
                for (int row = 0; row < ensemble.traceCount(); row++) {
                    if (type == DataType.Int || type == DataType.Short) {
                        int v = ensemble.trace(row).header().getInt(headerIndex);
                        putInt(row, col, v);
                    }
                    else if (type == DataType.Bool) {
                        boolean v = ensemble.trace(row).header().getBool(headerIndex);
                        putBool(row, col, v);
                    }
                    else {
                        double v = ensemble.trace(row).header().getDouble(headerIndex);
                        putDouble(row, col, v);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Row nearest to the mouse. Used in combination with selectNearestSpatialPoint_MouseMove().
     */
    public int MouseMoveRow = -9999;
    
    
    /**
     * Row ID of selected point. Used in combination with selectNearestSpatialPoint_MouseMove().
     */
    public int MouseMoveID = -9999;
    
    
    /**
     * Set on every successful call of selectNearestSpatialPoint_MouseMove. It is true only when
     * the nearest row differs from the previous call's.
     */
    public boolean MouseMoveChanged = false;
    
    
    /**
     * "Easting" and "Northing" must exist. Used only for updating mouse position.
     * @param x
     * @param y
     * @throws Exception 
     */
    public synchronized boolean selectNearestSpatialPoint_MouseMove(double x, double y) throws Exception {
        try {
            // The ID column is the table name plus "ID", so a table named "Well" needs a column
            // "WellID".
            String colID = name() + "ID";
            //check for exception conditions
            if(!column_exists("Easting")) throw new Exception("column_exists(Pecos.Easting) == false");
            if(!column_exists("Northing")) throw new Exception("column_exists(Pecos.Northing) == false");
            if(!column_exists(colID)) throw new Exception("column_exists(colID) == false");
            // An empty table returns false and leaves MouseMoveRow, MouseMoveID and
            // MouseMoveChanged unchanged.
            if(row_count() < 1) return false;
            //initialize
            double nearestDistance = 1e40;
            double dx, dy, distance, nx=0, ny=0;
            int indexX = column_indexOfColumn("Easting");
            int indexY = column_indexOfColumn("Northing");
            int indexID = column_indexOfColumn(colID);
            int nearestRow = -9999;
            for (int row = 0; row < row_count(); row++) {
                dx = x - getDouble(row, indexX);
                dy = y - getDouble(row, indexY);
                // This is the sum of absolute differences, not a squared distance, so this method
                // can pick a different row than selectNearestSpatialPoint. From (0,0), a point at
                // (3,0) scores 3 and one at (2,2) scores 4 here, but the squared distances are 9
                // and 8.
                distance = Math.abs(dx) + Math.abs(dy);
                // Strict less-than keeps the earliest row when two rows tie on distance.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestRow = row;
                    nx = getDouble(row, indexX);
                    ny = getDouble(row, indexY);
                }
            }
            // Compare against the previous row before overwriting it. Reversing these two lines
            // would make MouseMoveChanged always false.
            MouseMoveChanged = (nearestRow != MouseMoveRow);
            MouseMoveRow = nearestRow;
            MouseMoveID = getInt(MouseMoveRow, indexID);
            if(MouseMoveChanged) {
            }
            return true;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    
    /**
     * Creates an in-memory table with an ID column, eight double columns and the given number of rows.
     * @param name
     * @param rows
     * @return null on failure.
     */
    public static Table_Abstract make_dummy(String name, int rows) {
        try {
            Table_Abstract t = new Table_Memory();
            t.setName(name);
            // column_append returns the new column's index, which the puts below use.
            int colid = t.column_append(name + "ID", DataType.Int);
            int col1 = t.column_append("col1", DataType.Double);
            int col2 = t.column_append("col2", DataType.Double);
            int col3 = t.column_append("col3", DataType.Double);
            int col4 = t.column_append("col4", DataType.Double);
            int col5 = t.column_append("col5", DataType.Double);
            t.column_append("col6", DataType.Double);
            t.column_append("col7", DataType.Double);
            t.column_append("col8", DataType.Double);
            for (int n = 0; n < rows; n++) {
                int r = t.row_increment();
                t.putInt(r, colid, n);
                // Each of col1..col5 gets r*n. col6..col8 are appended but never written.
                t.putDouble(r, col1, r * n);
                t.putDouble(r, col2, r * n);
                t.putDouble(r, col3, r * n);
                t.putDouble(r, col4, r * n);
                t.putDouble(r, col5, r * n);
            }
            return t;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Failures are logged and reported to the caller as null.
            return null;
        }
    }
    
    
    /**
     * Selected row. Used in combination with selectNearestSpatialPoint().
     */
    public int SelectedRow = -9999;
    
    
    /**
     * Row ID of selected point. Used in combination with selectNearestSpatialPoint().
     */
    public int SelectedID = -9999;
    
    
    /**
     * Select a point on the table map. "Easting" and "Northing" must exist. 
     * @param x Easting
     * @param y Northing
     * @throws Exception 
     */
    public synchronized boolean selectNearestSpatialPoint(double x, double y) throws Exception {
        try {
            // Reset first, so an empty table or a thrown exception leaves both fields at -9999
            // rather than at the last selection.
            SelectedRow = -9999;
            SelectedID = -9999;
            String colID = name() + "ID";
            //check for exception conditions
            if(!column_exists("Easting")) throw new Exception("column_exists(Pecos.Easting) == false");
            if(!column_exists("Northing")) throw new Exception("column_exists(Pecos.Northing) == false");
            if(!column_exists(colID)) throw new Exception("column_exists(colID) == false");
            // Missing Easting, Northing or ID columns throw, but an empty table only returns
            // false.
            if(row_count() < 1) return false;
            //initialize
            double nearestSquared = 1e40;
            double dx, dy, squared;
            int indexX = column_indexOfColumn("Easting");
            int indexY = column_indexOfColumn("Northing");
            int indexID = column_indexOfColumn(colID);
            //look for closest row to x,y
            for (int row = 0; row < row_count(); row++) {
                dx = x - getDouble(row, indexX);
                dy = y - getDouble(row, indexY);
                // Squared distance is enough to rank rows, so no square root is taken. The 1e40
                // start value is above any squared distance this search expects.
                squared = dx * dx + dy * dy;
                if (squared < nearestSquared) {
                    nearestSquared = squared;
                    SelectedRow = row;
                }
            }           
            SelectedID = getInt(SelectedRow, indexID);
            return true;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    
    /**
     * Export table to CSV file. Only rows whose filterColumn value is between minValid and maxValid are written.
     * @param fileName
     * @param filterColumn
     * @param minValid
     * @param maxValid 
     */
    public synchronized void exportCSV(String fileName, String filterColumn, double minValid, double maxValid) {
        BufferedWriter writer = null;
        try {
            int index = column_indexOfColumn(filterColumn);
            double v;
            writer = new BufferedWriter (new FileWriter (fileName));
            //column headers
            for (int n = 0; n < column_count(); n++) {
                // Fields are separated by a comma and a space, and values are written unquoted. A
                // value containing a comma shifts the columns after it.
                if(n >= 1) writer.write(", ");
                writer.write(column_name(n));
            }
            writer.newLine();
            //table values
            for (int row = 0; row < row_count(); row++) {
                v = getDouble(row, index);
                // Both bounds are inclusive. A NaN value fails both comparisons, so its row is
                // written.
                if(v < minValid ) continue;
                if(v > maxValid ) continue;
                for (int n = 0; n < column_count(); n++) {
                    if(n >= 1) writer.write(", ");
                    writer.write(this.getString(row,n));
                }
                writer.newLine();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Flush and close sit in their own try, so the file is closed even when writing fails part
        // way. That leaves a partial file on disk.
        try {
            if(writer != null) {
                writer.flush();
                writer.close();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Replaces the table contents with those read from an XML file.
     * @param fileName
     */
    public synchronized void importXML(String fileName) {
        try {
            
            // The table is emptied before the file check, so a missing file leaves an empty table,
            // not the old contents.
            column_removeAll();
            row_clear(true);
            
            if(!Tools_FileSystem.exists_file(fileName)) return;
            
            Document doc = Tools_XML.readDocument(fileName);
            Element root = (Element)doc.getFirstChild();
        
            String name = root.getAttribute("Name");

            //create table name
            setName(name);
            
            //create table rows
            
                String rowCount = root.getAttribute("RowCount");
                // A missing or non-numeric RowCount throws here and is only logged. The table then
                // has its name but no rows or columns.
                int rowCountNumber = Integer.parseInt(rowCount);
                // Rows are sized before any column is read, so each Row Index from the file must
                // be below RowCount. Cells come from "Index" attributes, so Row elements may
                // appear in any order.
                row_countset(rowCountNumber);
                
                
                ArrayList<Element> columnNodeList = Tools_XML.getChildListWithTagName(root, "Column");
                for(Element columnNode : columnNodeList) {
                    
                    String colName = columnNode.getAttribute("Name");
                    String colTypeDesc = columnNode.getAttribute("Type");
                    DataType type = DataType.typeFromDescription(colTypeDesc);
                    int colIndex = this.column_append(colName, type);

                    ArrayList<Element> rowNodeList = Tools_XML.getChildListWithTagName(columnNode, "Row");
                    for(Element rowNode : rowNodeList) {
                        int rowIndex = Integer.parseInt(rowNode.getAttribute("Index"));
                        String v = rowNode.getAttribute("Value");
                        // Values are stored as text and converted by the column's own putString.
                        // This reverses getString in exportXML.
                        this.putString(rowIndex, colIndex, v);
                    }
                    
                }
                
            

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Writes the table to an XML file and prints the memory used.
     * @param fileName
     */
    public synchronized void exportXML(String fileName) {
        try {
            
            boolean print = true;
            
            long used_bean = MemoryMonitor.singleton().used_bean();
            long used_run  = MemoryMonitor.singleton().used_runtime();
            
            Document document = Tools_XML.createDocument();
            
            Element root = document.createElement("Table");
            document.appendChild(root);
            
            root.setAttribute("Name", name());
            root.setAttribute("RowCount", Integer.toString(row_count()));
            
            // The layout is column-major: each Column element holds one Row element per table row.
            // The Type uses Description, which importXML reads back with typeFromDescription.
            for(int n = 0; n < column_count(); n++) {
                
                Element columnNode = root.getOwnerDocument().createElement("Column");
                root.appendChild(columnNode);
                columnNode.setAttribute("Name", this.column_name(n));
                columnNode.setAttribute("Type", this.column_type(n).Description);
                
                for(int r = 0; r < row_count(); r++) {
                    Element rowNode = root.getOwnerDocument().createElement("Row");
                    columnNode.appendChild(rowNode);
                    rowNode.setAttribute("Index", Integer.toString(r));
                    rowNode.setAttribute("Value", this.getString(r, n));
                }
            }
            
            Tools_XML.writeDocumentToFile(document, fileName);
            
            if(print) {
                long used_bean2 = MemoryMonitor.singleton().used_bean();
                long used_run2  = MemoryMonitor.singleton().used_runtime();
                // The difference is in units of 1,000,000 bytes with integer division, so a growth
                // of 1,999,999 bytes prints 1.
                long bd = (used_bean2-used_bean)/1000000;
                long rd = (used_run2-used_run)/1000000;
                System.out.println("===========================> exportXML: " 
                        + name()
                        + " beandiff " + bd
                        + " rundiff " + rd);
            }
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Export to CSV file.
     * @param fileName
     */
    public synchronized void exportCSV(String fileName) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter (new FileWriter (fileName));
            //column headers
            for (int n = 0; n < column_count(); n++) {
                if(n >= 1) writer.write(", ");
                writer.write(column_name(n));
            }
            writer.newLine();
            //table values
            for (int row = 0; row < row_count(); row++) {
                for (int n = 0; n < column_count(); n++) {
                    if(n >= 1) writer.write(", ");
                    writer.write(this.getString(row,n));
                }
                writer.newLine();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        try {
            if(writer != null) {
                writer.flush();
                writer.close();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /** 
     * Used for saving to text file with size coded to column width.
     * @param fileName
     */
    public synchronized void exportColumn(String fileName) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter (new FileWriter (fileName));
            // Width is the longest header name, with a floor of 11, plus 2 spaces of padding.
            // Short names give 13 characters per column.
            int maxWidth = 11;
            //find maximum column header width (plus 2 spaces for formatting)
            for (int n = 0; n < column_count(); n++) {
                int len = column_name(n).length();
                maxWidth = Math.max(maxWidth, len);
            }
            maxWidth = maxWidth + 2;
            //write column headers fixed width
            StringBuilder sb = new StringBuilder();
            for (int n = 0; n < column_count(); n++) {
                // Padding is measured against the whole line, so column n ends at (n+1)*maxWidth,
                // for example 13, 26, 39. A value longer than the width gets no padding and pushes
                // the following columns right.
                int length = (n+1)*maxWidth;
                sb.append(column_name(n));
                while(sb.length() < length) {
                    sb.append(" ");
                }
            }
            writer.write(sb.toString());
            writer.newLine();
            //table values
            for (int row = 0; row < row_count(); row++) {
                sb = new StringBuilder();
                for(int n=0; n<column_count(); n++){
                    int length = (n+1)*maxWidth;
                    sb.append(this.getString(row,n));
                    while(sb.length() < length) {
                        sb.append(" ");
                    }
                }
                writer.write(sb.toString());
                writer.newLine();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        try {
            if(writer != null) {
                writer.flush();
                writer.close();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Append each row from one table to this table. Return starting row index on "this" table.
     * @param table
     */
    public synchronized int append(Table_Abstract table) {
        try {
            
            // The row count before appending is the index of the first copied row. With 5 rows
            // here and 3 in table, this returns 5 and the new rows are 5..7.
            int rowCount = row_count();
            
            int [] index = new int[table.column_count()];
            //append column headers to this table
            for(int col = 0; col < table.column_count(); col++) {
                String name = table.column_name(col);
                DataType type = table.column_type(col);
                // column_append returns the existing column when one of that name is already
                // there. index[] maps each source column to its position in this table.
                index[col] = column_append(name,type);
            }
            //append rows and values
            for(int row = 0; row < table.row_count(); row++) {
                int newRow = row_increment();
                for(int col = 0; col < table.column_count(); col++) {
                    DataType type = table.column_type(col);
                    if(type == DataType.Bool) putBool(newRow,index[col],table.getBool(row,col));
                    if(type == DataType.Double) putDouble(newRow,index[col],table.getDouble(row,col));
                    if(type == DataType.Float) putFloat(newRow, index[col], table.getFloat(row, col));
                    if(type == DataType.Int) putInt(newRow,index[col],table.getInt(row,col));
                    // Short values are copied through the int accessors. Only Text uses putString,
                    // and any other type is skipped.
                    if(type == DataType.Short) putInt(newRow, index[col], table.getInt(row, col));
                    if(type == DataType.Long) putLong(newRow, index[col], table.getLong(row, col));
                    if(type == DataType.Text) putString(newRow,index[col],table.getString(row,col));
                }
            }
            return rowCount;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Reached only after a failure. The current row count is returned, which may include rows
        // added before the exception.
        return row_count();
    }
    
    
    /**
     * File suffix used whenever table is saved in text format.
     */
    public static String FileSuffix = ".tbl";
    
    
    /**
     * Read by modifiedSinceLastSave.
     */
    protected boolean m_bModifiedSinceLastSave = false;
    
    
    /**
     * Returns true if the table has been modified in memory and not yet saved to disk. 
     */
    public boolean modifiedSinceLastSave() {
        return m_bModifiedSinceLastSave;
    }

    
    /** 
     * Save to binary file.
     */
    abstract public void saveBinary(String fileName) throws Exception;
    
    
    /** 
     * Read from binary file.
     */
    abstract public void readBinary(String fileName) throws Exception;
    
    
    /**
     * Saves XML with filename set by name(). Uncompressed. 
     */
    public synchronized void saveToPath(String path) throws Exception {
        try {
            // The path and name are joined with "/". The result is "<path>/<name>.xml".
            String fileName = path + "/" + name() + ".xml";
            // exportXML catches and logs its own exceptions, so this catch only sees failures from
            // name().
            exportXML(fileName);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    
    /**
     * Returns a map that associates a table's ID value to a row.
     * @throws Exception 
     */
    abstract public HashMap_Integer createMapID() throws Exception;
    
    
    /**
     * Returns a map built from two columns.
     * @param col1Name Name of the first column.
     * @param col2Name Name of the second column.
     * @throws Exception 
     */
    abstract public HashMap_Integer createMapTwoColumn(String col1Name, String col2Name) throws Exception;

    
    abstract public String name() throws Exception;
    
    
    abstract public void setName(String name);
    
    
    abstract public void moveColumnsToUnusedStorage();
    
    
    abstract public void deleteColumnsInUnusedStorage();
               
    
    /**
     * Gets header index of corresponding trace.
     * @param traceIndex
     * @return
     * @throws Exception 
     */
    abstract public int traceHeader_getIndex(int traceIndex) throws Exception;
    
    
    /**
     * Sets header index of corresponding trace.
     * @param traceIndex
     * @param headerIndex
     * @throws Exception 
     */
    abstract public void traceHeader_setIndex(int traceIndex, int headerIndex) throws Exception;
    
    
    /**
     * Returns false for failure.
     * @param row
     * @param column
     * @return
     */
    public synchronized boolean canConvertToDouble(int row, int column) {
        try {
            // A negative column returns false without reading the cell, and an empty string is
            // also false.
            if(column < 0) return false;
            String s = getString(row, column);
            if(s.length() < 1) return false;
            try {
                // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3",
                // "NaN" and "Infinity". All of these count as convertible.
                double d = Double.parseDouble(s);
                return true;
            } catch(Exception error) {
                return false;
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }
    
    
    /**
     * Check if each value in the column is the same.
     * If any value is different return false.
     * This is a test to see if a column has a single value.
     * @param colName
     * @return
     * @throws Exception 
     */
    public synchronized boolean columnHasSingleValue(String colName) throws Exception {
        try {
            // An empty table, like a one-row table, counts as having a single value.
            if(row_count() < 1) return true;
            int index = column_indexOfColumn(colName);
            // Cells are compared through getDouble for Double and Float columns and through
            // getInt otherwise, using row 0 as the reference value.
            DataType type = column_type(index);
            boolean real = type == DataType.Double || type == DataType.Float;
            int val = getInt(0,index);
            double dval = real ? getDouble(0,index) : 0;
            for(int row = 1; row < row_count(); row++) {
                //test for difference
                if(real ? Double.compare(dval, getDouble(row,index)) != 0 : val != getInt(row,index)) return false;
            }
            return true;
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    
    /**
     * Cell Value Set
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putBool(int row, int column, boolean value) throws Exception;
    
    
    /**
     * Cell Value Get
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public boolean getBool(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Set.
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putInt(int row, int column, int value) throws Exception;
    
    
    /**
     * Cell Value Get
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public int getInt(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Set
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putLong(int row, int column, long value) throws Exception;
    
    
    /**
     * Cell Value Get
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public long getLong(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Set
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putFloat(int row, int column, float value) throws Exception;
    
    
    /**
     * Cell Value Get
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public float getFloat(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Set
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putDouble(int row, int column, double value) throws Exception;
    
    
    /**
     * Cell Value Get
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public double getDouble(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Set from a string.
     * @param row
     * @param column
     * @param value
     * @throws Exception 
     */
    abstract public void putString(int row, int column, String value) throws Exception;
    
    
    /**
     * Cell Value Get as a string.
     * @param row
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public String getString(int row, int column) throws Exception;
    
    
    /**
     * Cell Value Get as a string with the given number of decimals.
     * @param row
     * @param column
     * @param decimals
     * @return
     * @throws Exception 
     */
    abstract public String getString(int row, int column, int decimals) throws Exception;
    

    /**
     * Copies source column values to the destination column as doubles.
     * @param sourceName
     * @param destName
     * @throws Exception 
     */
    abstract public void column_copy_double(String sourceName, String destName) throws Exception;
    
    
    /**
     * Returns the number of columns in the table.
     * @return
     */
    abstract public int column_count();
    
    
    abstract public boolean column_exists(String colName) throws Exception;
    
    
    /**
     * Adds a column of given name and type.
     * @param name
     * @param type 
     */
    abstract public int column_append(String name, DataType type) throws Exception;
    
    
    /**
     * List of column names in order.
     * @return
     * @throws Exception 
     */
    abstract public ArrayList<String> column_listOfNames() throws Exception;
    
    
    /**
     * Returns the column name, defined by index. 
     * @param column
     * @return
     * @throws Exception 
     */
    abstract public String column_name(int column) throws Exception;
       
    
    /**
     * Returns the column type.
     * @param column Column number.
     * @return
     * @throws Exception 
     */
    abstract public DataType column_type(int column) throws Exception;
    
    
    /**
     * Returns index of column based on name. Indexing starts at 0.
     * @param colName Column name.
     * @return The column index.
     */
    abstract public int column_indexOfColumn(String colName) throws Exception;
    
    
    abstract public void column_setToValue(int column, double value) throws Exception;
    
    
    /**
     * Remove all columns.
     * @throws Exception 
     */
    abstract public void column_removeAll() throws Exception;
    
    
    /**
     * Get the range of values in the column.
     * @param colName
     * @param range
     * @throws Exception 
     */
    abstract public void column_range(String colName, Range_Double range) throws Exception;
       
    
    /**
     * Set row count. Increase or decrease row count. Add or remove rows.
     * @param rowCount
     * @throws Exception 
     */
    abstract public void row_countset(int rowCount) throws Exception;
    
    
    /**
     * Returns the number of rows.
     * @return
     */
    abstract public int row_count();
    
    
    /**
     * Remove a row from the table (also removes associated column values). 
     * @param row Index of the row to be removed.
     */
    abstract public void row_delete(int row) throws Exception;
    
    
    /**
     * Clears the row values in each column.
     * @param row
     * @throws Exception 
     */
    abstract public void row_clearRowValues(int row) throws Exception;
    
    
    /**
     * Add one row to the table.
     * @throws Exception 
     */
    abstract public int row_increment() throws Exception;
    
    
    /**
     * Remove all rows.
     * @throws Exception 
     */
    abstract public void row_clear(boolean keepHeader) throws Exception;

    
}
