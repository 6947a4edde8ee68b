/*
 * Maps fields of a 240-byte SEG-Y trace header (byte offset, binary type) to table/column values
 * and converts between the two, with the same entry list serving as a Swing table model and as an
 * XML file. Header bytes are decoded in fillTraceHeader, which applies the optional scalar or
 * factor step and stores each result into a Column_Abstract, or into per-entry QC strings when no
 * column is given. prepareSeismicHeaderDictionary must run first so each entry has its HeaderIndex
 * and the three scalar entries are picked out. Edits go through handleMod, which recomputes the QC
 * strings, refreshes the table, saves to disk and notifies listeners.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Segy_Dictionary extends AbstractTableModel {
  /**
   * Model column positions used by getColumnName, getValueAt and setValueAt; the two QC columns
   * hold the highest indices so getColumnCount can hide them by returning Count-2.
   */
  public  class ColumnIndex  {
    public static final int Table = 0;
    public static final int Column = 1;
    public static final int DataType = 2;
    public static final int Offset = 3;
    public static final int Modification = 4;
    public static final int Factor = 5;
    public static final int DatabaseType = 6;  //int or double
    public static final int Valid = 7;    //if invalid, then use the default value for populating the segy value
    public static final int DefaultValue = 8;
    public static final int TestHeaderValue = 9;
    public static final int TestDatabaseValue = 10;
    /**
     * Total number of model columns, eleven, one past the last index.
     */
    public static final int Count = 11;
  }//class ColumnIndex

  /**
   * The Description text is what the table shows and what modFromDescription parses back, while
   * the XML file stores the constant name, which getModFromString parses.
   */
  public enum Modification {
    None("None"),
    FactorDivide("Divide by factor"),
    FactorRemainder("Divide by factor, use remainder"),
    ElevationScalar("Apply the elevation scalar"),
    CoordScalar("Apply the coordinate scalar"),
    TimeScalar("Apply the time scalar");

    public final String Description;
    Modification(String desc) {Description = desc;}

    /**
     * Compares against each Description ignoring case, so "divide by factor" gives FactorDivide;
     * text matching no description falls back to None, and a null argument throws.
     */
    public static Modification modFromDescription(String s) {
      Modification[] arr = Modification.values();
      for(int n=0; n<arr.length; n++) {
        if(s.equalsIgnoreCase(arr[n].Description)) {return arr[n];}
      }
      return None;
    }//modFromDescription(String s)
  }//public enum Modification

  /**
   * One mapping from a header field to a table/column value; FirstByte is kept zero-based and
   * shown or stored one-based elsewhere.
   */
  public static class Entry {
    public int FirstByte = 0;  //zero-based byte offset in the trace header
    public DataType HeaderType = DataType.Int;
    public Modification ModMethod = Modification.None;
    /**
     * Clamped to at least 1 by prepareSeismicHeaderDictionary and fillTraceHeader, so a stored 0
     * becomes 1 once either runs.
     */
    public int Factor = 0;     //divisor for the factor modifications
    public String Table = "Error";
    public String Column = "Error";
    public DataType DatabaseType = DataType.Int;

    //used for post-constructor parsing
    public int HeaderIndex = 0;
    public DataType EnsembleType = DataType.Int;
    public boolean IsEnsembleFloatType = false;

    /**
     * When false, fillTraceHeader and getScalar ignore the header bytes and use DefaultValue
     * instead.
     */
    public boolean Valid = true;
    public double DefaultValue; //is the value to be used, if this entry is NOT valid

    //----------------------- test data -------------------------
    protected String TestHeader = "";
    protected String TestDatabase = "";
    //----------------------- end test data ---------------------

    public void populateByteArray(byte[] bytes, int offset) {
      try{
      //fill 40 bytes with empty spaces, start with table+column
      for(int b=0; b<40; b++) {bytes[offset+b] = ' ';}
      // Long table names are shortened to 3-letter codes so they fit the 4-byte slot; any other
      // table name is copied as written.
      String table = this.Table; if(this.Table.equalsIgnoreCase("Shot")) {table = "SHT";}
      if(this.Table.equalsIgnoreCase("Receiver")) {table = "REC";}
      if(this.Table.equalsIgnoreCase("Trace")) {table = "TRC";}
      if(this.Table.equalsIgnoreCase("None")) {table = "N/A";}
      byte[] temp = table.getBytes(); //write the table to the first 4 bytes
      for(int b=0; b<temp.length; b++) {bytes[offset+b] = temp[b];}
      offset += 4;
      // Forces the 4th byte to a space so the code is separated from the column name even after a
      // 4-character table name.
      bytes[offset-1] = ' ';

      temp = this.Column.getBytes();  //write the column to the next 22 bytes
      for(int b=0; b<temp.length; b++) {bytes[offset+b] = temp[b];}
      offset += 22;
      bytes[offset-1] = ' ';
      // Offset is written one-based, so FirstByte 72 prints as "73".
      String s = Integer.toString(1+this.FirstByte);  //write the first byte the next 5
      temp = s.getBytes();
      for(int b=0; b<temp.length; b++) {bytes[offset+b] = temp[b];}
      offset += 5;

      if(this.HeaderType==com.SoldeBex.Data.DataType.Byte) {s = "1I";}
      if(this.HeaderType==com.SoldeBex.Data.DataType.Int) {s = "4I";}
      if(this.HeaderType==com.SoldeBex.Data.DataType.Float) {s = "4F";}
      if(this.HeaderType==com.SoldeBex.Data.DataType.Short) {s = "2I";}
      if(this.HeaderType==com.SoldeBex.Data.DataType.FloatIBM) {s = "IBM";}
      temp = s.getBytes();
      for(int b=0; b<temp.length; b++) {bytes[offset+b] = temp[b];}
    }catch(Exception error){error.printStackTrace();}
    }//populateByteArray

    @Override
    public String toString() {
      try{
      // Pads table and column to 10 characters each, right-aligned, e.g. "      Shot   Easting".
      String s = String.format("%10s%10s", this.Table, this.Column);
      return s;
    }catch(Exception error){return "Error";}
    }//toString
  }//class Entry

  //===========SORTER CLASSES==========
  public static class Sorter_TableColumn implements Comparator<Entry> {
    /**
     * Orders by table name and then by column name, using case-sensitive comparison even though
     * lookups elsewhere ignore case.
     */
    public int compare(Entry e1, Entry e2) {
      try{
      if(e1.Table.equals(e2.Table)) {return e1.Column.compareTo(e2.Column);}
      return e1.Table.compareTo(e2.Table);
    }catch(Exception error){ExceptionMonitor.add(error); return 0;}
    }
  }//class Sorter_TableColumn

  public static class Sorter_Offset implements Comparator<Entry> {
    /**
     * Orders by ascending FirstByte; entries that share an offset compare equal, so the stable
     * sort keeps their current relative order.
     */
    public int compare(Entry e1, Entry e2) {
      try{
      if(e1.FirstByte==e2.FirstByte) {return 0;}
      if(e1.FirstByte>=e2.FirstByte) {return 1;}
      return -1;
    }catch(Exception error){ExceptionMonitor.add(error); return 0;}
    }
  }//class Sorter_Offset

  //===========DATA MEMBERS==========
  protected ArrayList<Entry> m_mapEntries = new ArrayList<Entry>();
  /**
   * Receives a broadcast from handleMod after every change, with this dictionary as the source.
   */
  protected GenericObjectListener m_listenerManager = new GenericObjectListener();
  public GenericObjectListener getListenerController() {return m_listenerManager;}

  /**
   * Entries named SegyScalar_Coord, SegyScalar_Elevation and SegyScalar_Time under table "None";
   * set by prepareSeismicHeaderDictionary and read by getScalar, and null means a scalar of 1.
   */
  protected Entry m_coordinateScalarEntry = null;
  protected Entry m_elevationScalarEntry = null;
  protected Entry m_timeScalarEntry = null;

  public String m_fileName = "";
  public boolean m_fileNameValid = false;
  public static String FileSuffix = "SegyDictXML";
  /**
   * Cleared while reading a file so each addEntry does not save and broadcast on its own.
   */
  protected boolean m_sendModMessage = true;
  /**
   * Holds a copy of one trace header for the QC columns; 240 bytes is the SEG-Y trace header size,
   * matching the length setTestData accepts.
   */
  protected ByteBuffer m_testBuffer = ByteBuffer.allocate(240); //this buffer is used for quality control

  /**
   * Any negative value means no test trace is loaded, and computeTestValues then leaves the QC
   * strings empty.
   */
  protected int m_firstTraceIndex = -999;
  protected String m_testHeaderLabel = "";
  protected String m_testDatabaseLabel = "";

  /**
   * Loads one trace header for QC and shows the decoded values in the test columns; bad input
   * clears the QC strings and still refreshes the table.
   */
  public void setTestData(byte[] data, int firstTraceIndex, ByteOrder order) {
    try {
      // Set negative first so a rejected call leaves no stale test trace behind for
      // computeTestValues.
      m_firstTraceIndex = -999999;
      for(Entry e : m_mapEntries) {  //clear the test data
        e.TestDatabase = "";
        e.TestHeader = "";
      }

      if(data==null) {this.fireTableDataChanged(); return;}
      if(data.length!=240) {this.fireTableDataChanged(); return;}     //check for 240 bytes in the trace header buffer
      if(firstTraceIndex<0) {this.fireTableDataChanged(); return;}      //check for 1st trace index
      m_firstTraceIndex = firstTraceIndex;
      // Labels are one-based for display, so firstTraceIndex 0 reads "QC: ... 1".
      m_testHeaderLabel = "QC: Header value, "+Integer.toString(m_firstTraceIndex+1);
      m_testDatabaseLabel = "QC: Database value, "+Integer.toString(m_firstTraceIndex+1);
      // Rewind then put fills positions 0 to 239; later reads use absolute indexes, so the
      // position left at the end does not matter.
      m_testBuffer.rewind();
      m_testBuffer.put(data);
      // Byte order is set after copying because it only affects how getShort, getInt and getFloat
      // read the bytes.
      m_testBuffer.order(order);
      this.computeTestValues();
      this.fireTableDataChanged();
    } catch(Exception error) { ExceptionMonitor.add(error);}
  }//setTestData

  //=============PUBLIC PROPERTY ACCESSOR ROUTINES=============

  public boolean isFileNameValid() {return m_fileNameValid;}
  public String getFileName() {return m_fileName;}

  //=============RELOAD FROM DISK===============
  public void setOpenFileName(String fileName) {
    try{
    //clear existing data
    m_mapEntries.clear();
    m_fileNameValid = false;
    m_fileName = "";
    if(!Tools_FileSystem.exists_file(fileName)) { this.fireTableDataChanged(); return;}
    if(!fileName.toLowerCase().endsWith(FileSuffix.toLowerCase())) {this.fireTableDataChanged(); return;}

    Document doc = Tools_XML.readDocument(fileName);
    // Takes the document's first child as the root element, the SegyDictionary element that save
    // writes.
    Element root = (Element) doc.getFirstChild();
    readContentsFromNode(root);
    m_fileNameValid = true;
    m_fileName = fileName;
    this.fireTableDataChanged();
    // Recomputes QC values and notifies listeners without saving, since the entries were just read
    // from this file.
    this.handleMod(true, false, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//setOpenFileName(String fileName)

  //================SAVE TO DISK==============
  public void setFileName(String fileName) {
    try {
      m_fileName = Tools_Strings.confirmSuffix(fileName, FileSuffix);
      m_fileNameValid = true; this.save(); this.fireTableDataChanged();
    } 
    catch(Exception error) { ExceptionMonitor.add(error);}
  }//setFileName(String)

  /**
   * Writes every entry as an Entry element under a SegyDictionary root; does nothing until a file
   * name has been set or opened.
   */
  public void save() {
    Document document;
    Element root;
    try{
    if(!m_fileNameValid) {return;}
    if(m_fileName.length()<2) {return;}

      document = Tools_XML.createDocument();
      root = document.createElement("SegyDictionary");
      document.appendChild(root);
      this.writeContentsToNode(root);
      Tools_XML.writeDocumentToFile(document, m_fileName);
    }
    catch(Exception error){ExceptionMonitor.add(error);
    // Any failure while writing marks the file name invalid, so the table then shows no rows. The
    // entries stay in memory.
    try {
      m_fileNameValid = false;
      m_fileName = "";
      this.fireTableDataChanged();
    } catch(Exception error2) { ExceptionMonitor.add(error2);}
  }
  }//save()
  //=============END FILE SAVE LOAD ROUTINES==================================

  public ArrayList<String> columns(String tableName) {
    try{
    ArrayList<String> list = new ArrayList<String>();
    for(Entry e : m_mapEntries) {if(e.Table.equalsIgnoreCase(tableName)) {list.add(e.Column);}}
    return list;
  }catch(Exception error){ExceptionMonitor.add(error); return null;}
  }//columns(String tableName)

  //==================ROUTINES FOR POPULATING THE BUFFERS WITH VALUES===========
  protected void computeTestValues() {
    try{
    for(Entry e : m_mapEntries) {e.TestHeader = ""; e.TestDatabase = "";} //erase old values
    if(m_firstTraceIndex<0) {return;}

    // Passing null keeps each HeaderIndex but reselects the scalar entries and clamps factors,
    // which fillTraceHeader relies on.
    prepareSeismicHeaderDictionary(null);  //do this to clear/reset old computations
    this.fillTraceHeader(m_testBuffer, (Column_Abstract) null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//computeTestValues()

  /**
   * Common path after any change: recompute QC and refresh the table, optionally save, then
   * broadcast modData to listeners.
   */
  protected void handleMod(boolean fireTableMod, boolean bSave, Object modData) {
    try{
    if(fireTableMod) {this.computeTestValues(); this.fireTableDataChanged();}
    if(bSave) {this.save();}
    m_listenerManager.broadcast(this, modData);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//handleMod(boolean fireTableMod, boolean bSave, Object modData)

  /**
   * Reads the scalar from a header that starts at buffer offset 0.
   */
  protected double getScalar(Entry entry, ByteBuffer traceHeaderByteBuffer) {return this.getScalar(entry, 0, traceHeaderByteBuffer);}

  //SEG-Y scalar: positive values multiply, negative values divide, zero means 1
  protected double getScalar(Entry entry, int buffOffset, ByteBuffer traceHeaderByteBuffer) {
    int scalar;
    try {
      if(entry==null) {return 1;}
      // An invalid scalar entry returns its DefaultValue directly as the multiplier, without the
      // sign rule.
      if(!entry.Valid) {return entry.DefaultValue;}
      scalar = 0;
      // Only Short or Int scalar fields are read; any other header type leaves scalar 0, which
      // gives 1.
      if(entry.HeaderType==DataType.Short) {scalar = (int) traceHeaderByteBuffer.getShort(buffOffset+entry.FirstByte);}
      if(entry.HeaderType==DataType.Int) {scalar = traceHeaderByteBuffer.getInt(buffOffset+entry.FirstByte);}

      if(scalar<1) {if(scalar==0) {return 1;} else {return -1.0/(double)scalar;}}
    }
    catch(Exception error) {ExceptionMonitor.add(error); 
    return 1; //just in case
    }
    return scalar;
  }//getScalar(Entry entry, int buffOffset, ByteBuffer traceHeaderByteBuffer)

  /**
   * Links each entry to an existing column of headerDict, unlike prepareSeismicHeaderDictionary
   * which adds columns; a null headerDict ends the loop at the first entry through the caught
   * exception.
   */
  public void prepareEnsembleHeaderDictionary(EnsembleHeaderDictionary headerDict) {
    try{
    // After this reset fillTraceHeader uses 1 for all three scalars until
    // prepareSeismicHeaderDictionary selects the scalar entries again.
    m_coordinateScalarEntry = null;  //clear the coord and elev scalar entries
    m_elevationScalarEntry = null;
    m_timeScalarEntry = null;

    for(Entry entry : m_mapEntries) {
      entry.HeaderIndex = -9999;
      if(!headerDict.containsEntry(entry.Table, entry.Column)) {continue;}
      entry.HeaderIndex = headerDict.getEntryIndex(entry.Table, entry.Column);
    }
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//prepareEnsembleHeaderDictionary

  /**
   * Builds a trace header from one header column: the whole backing array is zeroed, then each
   * linked entry's value is written at its absolute FirstByte, ignoring any buffer offset.
   */
  public void copyHeaderToBuffer(Column_Abstract header, ByteBuffer buff) {
    try{
    byte[] bytes = buff.array();
    // Zeroing first means fields with no mapped entry, and entries skipped below, come out as 0.
    for(int n=0; n<bytes.length; n++) {bytes[n] = (byte)0;}

    for(Entry entry : m_mapEntries) {
      // Entries without a linked column (negative HeaderIndex) are skipped.
      if(entry.HeaderIndex<0) {continue;}
      try {
        // Only Byte, Int, Short and Float header types are written; Byte and Short values are
        // narrowed from int by a cast, so 300 as a Byte becomes 44.
        if(entry.HeaderType==DataType.Byte) {buff.put(entry.FirstByte, (byte) header.getInt(entry.HeaderIndex));}
        if(entry.HeaderType==DataType.Int) {buff.putInt(entry.FirstByte, header.getInt(entry.HeaderIndex));}
        if(entry.HeaderType==DataType.Short) {buff.putShort(entry.FirstByte, (short) header.getInt(entry.HeaderIndex));}
        if(entry.HeaderType==DataType.Float) {buff.putFloat(entry.FirstByte, header.getFloat(entry.HeaderIndex));}
      } catch(Exception e) {continue;}
    }
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//copyHeaderToBuffer

  /**
   * Decodes a trace header that starts at buffer offset 0.
   */
  public void fillTraceHeader(ByteBuffer buff, Column_Abstract header) {this.fillTraceHeader(buff, 0, header);}
  protected int TotalDumps = 0;

  /**
   * Decodes each entry's field from the header starting at buffOffset, applies its modification
   * and stores the result at HeaderIndex in header; with a null header the raw and converted
   * values go into the QC strings instead.
   */
  public void fillTraceHeader(ByteBuffer buff,  int buffOffset,  Column_Abstract header) {
    try{
    // The three scalars are read once per trace from this same header, before any entry is
    // processed.
    double scalarCoordinate = getScalar(m_coordinateScalarEntry,  buffOffset,  buff);
    double scalarElevation =  getScalar(m_elevationScalarEntry,  buffOffset,  buff);
    double scalarTime =       getScalar(m_timeScalarEntry,  buffOffset,  buff);

    int tempInt = 0;
    double tempDouble = 0.0;
    byte[] array = null;
    for(Entry entry : m_mapEntries) {
      tempInt = 0; tempDouble = 0.0;
      // Clamping to at least 1 keeps the division and remainder below from dividing by zero.
      if(entry.Factor<1) {entry.Factor=1;}

      if(entry.Valid) {
        // Float fields support the three scalars and FactorDivide, in floating point.
        if(entry.HeaderType==DataType.Float) {
          tempDouble = buff.getFloat(buffOffset+entry.FirstByte);
          if(header==null) {entry.TestHeader = Double.toString(tempDouble);}
          if(entry.ModMethod==Modification.CoordScalar) {tempDouble *= scalarCoordinate;}
          if(entry.ModMethod==Modification.ElevationScalar) {tempDouble *= scalarElevation;}
          if(entry.ModMethod==Modification.TimeScalar) {tempDouble *= scalarTime;}
          if(entry.ModMethod==Modification.FactorDivide) {tempDouble /= entry.Factor;}
        }
        else if(entry.HeaderType==DataType.FloatIBM) {
          // The IBM decoder works on the raw byte array, so the buffer must be array-backed; the
          // array is fetched once per call.
          if(array==null) {array = buff.array();}
          tempDouble = Tools_ByteArray.extractFloatUsingIBM(array, buffOffset+entry.FirstByte);
          if(header==null) {entry.TestHeader = Double.toString(tempDouble);}
          if(entry.ModMethod==Modification.CoordScalar) {tempDouble *= scalarCoordinate;}
          if(entry.ModMethod==Modification.ElevationScalar) {tempDouble *= scalarElevation;}
          if(entry.ModMethod==Modification.TimeScalar) {tempDouble *= scalarTime;}
          if(entry.ModMethod==Modification.FactorDivide) {tempDouble /= entry.Factor;}
        }
        else {
          // Byte, Int and Short fields are widened to int, keeping their sign.
          if(entry.HeaderType==DataType.Byte) {tempInt = buff.get(buffOffset+entry.FirstByte);}
          if(entry.HeaderType==DataType.Int) {tempInt = buff.getInt(buffOffset+entry.FirstByte);}
          if(entry.HeaderType==DataType.Short) {tempInt = (int) buff.getShort(buffOffset+entry.FirstByte);}
          if(header==null) {entry.TestHeader = Integer.toString(tempInt);}

          tempDouble = tempInt;
          // With an Int database type the division truncates, e.g. 1234567 with factor 1000 gives
          // 1234; with Double or Float it gives 1234.567.
          if(entry.ModMethod==Modification.FactorDivide) {
            if((entry.DatabaseType==DataType.Double)||(entry.DatabaseType==DataType.Float)) {
              tempDouble /= (double) entry.Factor;  //floating-point division for floating-point database types
            }
            else {tempInt /= entry.Factor; tempDouble = tempInt;}
          }

          // Keeps the part below the factor, e.g. 1234567 with factor 1000 gives 567.
          if(entry.ModMethod==Modification.FactorRemainder) {
            tempInt = tempInt % entry.Factor;
            tempDouble = tempInt;
          }

          // Scalar modes start again from the raw integer, e.g. CdpX 12345678 with coordinate
          // scalar -100 gives 123456.78.
          if(entry.ModMethod==Modification.CoordScalar) {tempDouble = tempInt * scalarCoordinate;}
          if(entry.ModMethod==Modification.ElevationScalar) {tempDouble = tempInt * scalarElevation;}
          if(entry.ModMethod==Modification.TimeScalar) {tempDouble = tempInt * scalarTime;}
        }

        if( (TotalDumps<100) && (entry.Column.equalsIgnoreCase("CdpX")) ) {
          TotalDumps++;
        }

      }//end if(entry.Valid)
      else {
        // Invalid entries skip the header bytes and emit DefaultValue, which the QC header column
        // then shows.
        tempDouble = entry.DefaultValue;
        tempInt = (int) Math.round(tempDouble);
        if(header==null) {entry.TestHeader = Double.toString(tempDouble);}
      }

      if(entry.DatabaseType==DataType.Int) {
        // Rounds to the nearest whole number and clamps to the int range, so 2.5 stores 3 and
        // 3.0e9 stores 2147483647.
        long l = Math.round(tempDouble);
        l = Math.min(l,Integer.MAX_VALUE); l = Math.max(l,Integer.MIN_VALUE);
        if(header!=null) {header.putInt(entry.HeaderIndex, (int) l);}
        else {entry.TestDatabase = Long.toString(l);}
      }
      // Database types other than Int, Double and Float store nothing for this entry.
      if(entry.DatabaseType==DataType.Double) {
        if(header!=null) {header.putDouble(entry.HeaderIndex, tempDouble);}
        else {entry.TestDatabase = Double.toString(tempDouble);}
      }
      if(entry.DatabaseType==DataType.Float) {
        if(header!=null) {header.putFloat(entry.HeaderIndex, (float) tempDouble);}
        else {entry.TestDatabase = Double.toString(tempDouble);}
      }
    }//for

  }catch(Exception error) { ExceptionMonitor.add(error);}
  }//fillTraceHeader(ByteBuffer buff, int buffOffset, Column_Abstract header)

  /**
   * Registers each entry's table and column in headerDict, storing the returned index as
   * HeaderIndex, and records which entries hold the time, elevation and coordinate scalars.
   */
  public void prepareSeismicHeaderDictionary(EnsembleHeaderDictionary headerDict) {
    try {
      m_coordinateScalarEntry = null;  //clear the coord and elev scalar entries
      m_elevationScalarEntry = null;
      m_timeScalarEntry = null;

      for(Entry entry : m_mapEntries) {
        // A null headerDict leaves HeaderIndex unchanged; computeTestValues relies on this to
        // refresh only scalars and factors.
        if(headerDict!=null) {entry.HeaderIndex = headerDict.addEntry(entry.Table, entry.Column, entry.DatabaseType);}
        entry.Factor = Math.max(entry.Factor, 1);

        // Matching ignores case; if several entries match the same name, the last one in list
        // order wins.
        if(entry.Table.equalsIgnoreCase("None") && entry.Column.equalsIgnoreCase("SegyScalar_Time")) { this.m_timeScalarEntry = entry;}
        if(entry.Table.equalsIgnoreCase("None") && entry.Column.equalsIgnoreCase("SegyScalar_Elevation")) { this.m_elevationScalarEntry = entry;}
        if(entry.Table.equalsIgnoreCase("None") && entry.Column.equalsIgnoreCase("SegyScalar_Coord")) {this.m_coordinateScalarEntry = entry;}
    }//for
  }
  catch(Exception error) { ExceptionMonitor.add(error);}
  }//prepareSeismicHeaderDictionary

  //=============PUBLIC METHODS==============
  public void sortByTableColumn() {
    try {
      Collections.sort(m_mapEntries, new Sorter_TableColumn());
      this.handleMod(true, true, null);
    } catch(Exception error) { ExceptionMonitor.add(error);}
  }//sortByTableColumn()

  public void sortByOffset() {
    try{
    Collections.sort(m_mapEntries, new Sorter_Offset());
    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//sortByOffset()

  /**
   * Empties the dictionary and saves the empty list to the current file.
   */
  public void removeAll() {
    try{
    m_mapEntries.clear();
    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//removeAll()

  public int entryCount() {return m_mapEntries.size();}

  /**
   * Row indexes outside the list are ignored without notice.
   */
  public void removeEntry(int row) {
    try{
    if((row<0)||(row>=m_mapEntries.size())) {return;}
    m_mapEntries.remove(row);
    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//removeEntry(int row)

  /**
   * Parses the constant names written by writeContentsToNode, case-sensitively; unknown text, and
   * null through the caught exception, give None.
   */
  public static Modification getModFromString(String mod) {
    try{
    if(mod.equals("None")) {return Modification.None;}
    if(mod.equals("FactorDivide")) {return Modification.FactorDivide;}
    if(mod.equals("FactorRemainder")) {return Modification.FactorRemainder;}

    if(mod.equals("ElevationScalar")) {return Modification.ElevationScalar;}
    if(mod.equals("CoordScalar")) {return Modification.CoordScalar;}
    if(mod.equals("TimeScalar")) {return Modification.TimeScalar;}
    return Modification.None;
  }catch(Exception error){ExceptionMonitor.add(error); return Modification.None;}
  }//getModFromString

  /**
   * One Entry element per dictionary entry, in list order; Offset is written one-based, so
   * FirstByte 180 becomes "181", and ModMethod uses the enum constant name.
   */
  public void writeContentsToNode(Element node) throws Exception {
  try{
    for(Entry entry : m_mapEntries) {
      Element e = node.getOwnerDocument().createElement("Entry");
      e.setAttribute("Table", entry.Table);  // ex: Shot/Receiver/Trace
      e.setAttribute("Column", entry.Column); //ex: SourceLineNumber
      e.setAttribute("HeaderType", entry.HeaderType.Description); //ex: byte/short/int/float/ibm float
      e.setAttribute("DatabaseType", entry.DatabaseType.Description); //int/double; how it's stored in the database
      e.setAttribute("Offset", Integer.toString(1+entry.FirstByte));
      e.setAttribute("ModMethod", entry.ModMethod.toString());
      e.setAttribute("Factor", Integer.toString(entry.Factor));
      e.setAttribute("Valid", Boolean.toString(entry.Valid));
      e.setAttribute("DefaultValue", Double.toString(entry.DefaultValue));
      node.appendChild(e);
    }
  }catch(Exception error){ExceptionMonitor.add(error); throw error;}
  }//writeContentsToNode

  /**
   * Adds one entry per Entry child; attributes missing from older files default to Valid true and
   * DefaultValue 0, while a missing or non-numeric Offset or Factor throws.
   */
  public void readContentsFromNode(Element node) throws Exception {
    try{
    ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(node, "Entry");
    m_sendModMessage = false;  //shut off mod broadcast, turn off to prevent reverse-save loop

    for(Element e : nodes) {
      String table = e.getAttribute("Table");
      String column = e.getAttribute("Column");
      String HeaderType = e.getAttribute("HeaderType");
      String DatabaseType = e.getAttribute("DatabaseType");
      String off = e.getAttribute("Offset");
      String mod = e.getAttribute("ModMethod");
      String fac = e.getAttribute("Factor");
      column = Tools_Strings.removeCrap(column, true);

      boolean valid = true; if(e.hasAttribute("Valid")) {valid = Boolean.valueOf(e.getAttribute("Valid"));}
      double defvalue = 0; if(e.hasAttribute("DefaultValue")) {defvalue = Double.valueOf(e.getAttribute("DefaultValue"));}

      DataType ht = DataType.typeFromDescription(HeaderType);
      DataType dt = DataType.typeFromDescription(DatabaseType);
      // Stored one-based, so Offset "181" gives FirstByte 180.
      int offset = Integer.parseInt(off) - 1;   //stored one-based
      int factor = Integer.parseInt(fac);

      Modification m = Segy_Dictionary.this.getModFromString(mod);
      // A table/column pair already present is not added again; the existing entry is returned and
      // only its Valid and DefaultValue are replaced below.
      Entry entry = addEntry(table, column, ht, dt, offset, m, factor);
      entry.Valid = valid; entry.DefaultValue = defvalue;
    }
    m_sendModMessage = true; //turn back on, to prevent reverse-save loop
  }catch(Exception error){ExceptionMonitor.add(error); throw error;}
  }//readContentsFromNode(Element node)
  public String PreStackErrorMessage = "";  //for internal use, in the below routines

  /**
   * One table/column pair that a validity check requires to be present.
   */
  protected class RequiredPair {
    public String Table;
    public String Column;
    public RequiredPair(String tbl, String col) {
      Table = tbl; Column = col;
    }//constructor
  }//public class RequiredPair

  /**
   * Shared by the validity checks; each check clears it and fills it with its own pairs before
   * testing them.
   */
  protected ArrayList<RequiredPair> m_requiredList = new ArrayList<RequiredPair>();

  protected void addRequiredPair(String table, String column) {
    m_requiredList.add(new RequiredPair(table, column));
  }

  /**
   * Returns whether the pair exists, ignoring case; on a miss it records the message, which stays
   * set until the next miss, as success does not clear it.
   */
  public boolean checkPreStackEntry(String table, String column) {
    try{
    if(this.hasEntry(table, column)) {return true;}
    PreStackErrorMessage = "Required entry not present: " + table + " " + column;
    return false;
  }catch(Exception error){ExceptionMonitor.add(error); return false;}
  }//checkPreStackEntry

  public String ReasonNotValidPostStack = "";
  /**
   * Requires CdpX and CdpY, plus Inline and Crossline for 3D or CDP for 2D; the first missing pair
   * stops the check and is named in ReasonNotValidPostStack.
   */
  public boolean isValidPostStack(boolean is3D) {
    try {
      ReasonNotValidPostStack="";
      m_requiredList.clear();
      this.addRequiredPair("Trace", "CdpX");
      this.addRequiredPair("Trace", "CdpY");
      if(is3D) {
        this.addRequiredPair("Trace", "Inline");
        this.addRequiredPair("Trace", "Crossline");
      } else {
        this.addRequiredPair("Trace", "CDP");
      }
      for(RequiredPair pair : m_requiredList) {
        if(!this.checkPreStackEntry(pair.Table, pair.Column)) {
          ReasonNotValidPostStack = "Required header (" + pair.Table + ", " + pair.Column + ") not defined";
          return false;
        }
      }
      return true;
    }

    catch(Exception error){ExceptionMonitor.add(error); return false;}
  }//isValidPostStack

  //-----------------------------VELOCITY-----------------------------------
  public boolean isValidVelocity2D() {
    try {
      // The list is rebuilt here, so pairs left over from an earlier check are not tested.
      m_requiredList.clear();
      // Always true right after clear, so the required pairs are added on every call.
      if(this.m_requiredList.size()<1) {  //minimum for velocity
        this.addRequiredPair("Trace", "Bin2D");
        this.addRequiredPair("Trace", "CdpX");
        this.addRequiredPair("Trace", "CdpY");
        this.addRequiredPair("Trace", "Offset");
      }
      // Pairs are tested in the order added; the first missing one returns false with
      // PreStackErrorMessage naming it.
      for(RequiredPair pair : m_requiredList) {
        if(!this.checkPreStackEntry(pair.Table, pair.Column)) {
          return false;
        }
      }
      return true;
    } catch(Exception error) { ExceptionMonitor.add(error); }
    return false;
  }//isValidVelocity2D

  /**
   * Same check as the 2D version, with Inline and Crossline in place of Bin2D.
   */
  public boolean isValidVelocity3D() {
    try {
      m_requiredList.clear();
      if(this.m_requiredList.size()<1) {  //minimum for velocity
        this.addRequiredPair("Trace", "Inline");
        this.addRequiredPair("Trace", "Crossline");
        this.addRequiredPair("Trace", "CdpX");
        this.addRequiredPair("Trace", "CdpY");
        this.addRequiredPair("Trace", "Offset");
      }
      for(RequiredPair pair : m_requiredList) {
        if(!this.checkPreStackEntry(pair.Table, pair.Column)) {
          return false;
        }
      }
      return true;
    } catch(Exception error) { ExceptionMonitor.add(error); }
    return false;
  }//isValidVelocity3D
  //-------------End Velocity Checks----------------------

  public boolean isValidPreStack() {
    try {
      m_requiredList.clear();
      if(this.m_requiredList.size()<1) {  //minimum for pre-stack
        this.addRequiredPair("Shot", "Easting");
        this.addRequiredPair("Shot", "Northing");
        this.addRequiredPair("Shot", "Elevation");
        this.addRequiredPair("Shot", "PointNumber");
        this.addRequiredPair("Receiver", "Easting");
        this.addRequiredPair("Receiver", "Northing");
        this.addRequiredPair("Receiver", "Elevation");
        this.addRequiredPair("Receiver", "PointNumber");
      }
      for(RequiredPair pair : m_requiredList) {
        if(!this.checkPreStackEntry(pair.Table, pair.Column)) {
          return false;
        }
      }
      return true;
    } catch(Exception error) { ExceptionMonitor.add(error); }
    return false;
  }//isValidPreStack

  /**
   * Matches table and column without regard to case; a null argument throws, is logged and
   * rethrown.
   */
  public boolean hasEntry(String table, String column) throws Exception {
    try{
    for(Entry entry : m_mapEntries) {
      if(!table.equalsIgnoreCase(entry.Table)) {continue;}
      if(!column.equalsIgnoreCase(entry.Column)) {continue;}
      return true;
    }
    return false;
  }catch(Exception error){ExceptionMonitor.add(error); throw error;}
  }//hasEntry

  /**
   * Removes only the first match and returns at once, so the list is not changed while the loop
   * goes on; it does not save, refresh the table or broadcast.
   */
  public void removeEntry(String table, String column) throws Exception {
    try {
      for(Entry entry : m_mapEntries) {
        if(!table.equalsIgnoreCase(entry.Table)) {continue;}
        if(!column.equalsIgnoreCase(entry.Column)) {continue;}
        //entry found, so remove and return
        this.m_mapEntries.remove(entry);
        return;
      }//for entry
    } catch(Exception error) { ExceptionMonitor.add(error); throw error;}
  }//removeEntry(String table, String column)

  /**
   * An index outside the list throws, is logged and rethrown.
   */
  public Entry getEntry(int index) throws Exception {
    try{
    return m_mapEntries.get(index);
  }catch(Exception error){ExceptionMonitor.add(error); throw error;}
  }//getEntry

  /**
   * Case-insensitive lookup that throws when no entry matches, so callers can rely on a non-null
   * result.
   */
  public Entry getEntry(String table, String column) throws Exception {
  try{
    for(Entry entry : m_mapEntries) {
      if(!table.equalsIgnoreCase(entry.Table)) {continue;}
      if(!column.equalsIgnoreCase(entry.Column)) {continue;}
      return entry;
    }

    throw new Exception("Does not have entry");
  }catch(Exception error){ExceptionMonitor.add(error); throw error;}
  }//getEntry

  /**
   * Returns the existing entry, or adds one as an Int field at byte 0 marked invalid with default
   * 0, so until it is edited it outputs 0 instead of reading the header.
   */
  public Entry getEntry_Create(String table, String column) throws Exception {
    try {
      for(Entry entry : m_mapEntries) {
        if(!table.equalsIgnoreCase(entry.Table)) {continue;}
        if(!column.equalsIgnoreCase(entry.Column)) {continue;}
        return entry;
      }
      //does not contain, so create and return
      this.addEntry(table, column, DataType.Int, DataType.Int, 0, Modification.None, 1);
      Entry e = this.getEntry(table, column);
      e.Valid = false; e.DefaultValue = 0.0;
      return e;
    } catch(Exception error) { ExceptionMonitor.add(error); throw error;}
  }//getEntry_Create

  /**
   * Appends a new entry unless the table/column pair already exists, in which case the existing
   * entry is returned unchanged and the other arguments are ignored; returns null if an exception
   * is caught.
   */
  public Entry addEntry(String table, String column, DataType HeaderType, DataType DatabaseType,
      int offset, Modification mod, int factor) {
    try{
    if(this.hasEntry(table, column)) {return this.getEntry(table, column);}
    Entry entry = new Entry();
    entry.Table = table;
    entry.Column = column;
    entry.HeaderType = HeaderType;
    entry.DatabaseType = DatabaseType;
    entry.FirstByte = offset;
    entry.ModMethod = mod;
    entry.Factor = factor;

    m_mapEntries.add(entry);
    // During file loading this is off, so the loaded entries are not saved back one by one.
    if(m_sendModMessage) {this.handleMod(true, true, null);}
    return entry;
  }catch(Exception error) { ExceptionMonitor.add(error);}
    return null;
  }//addEntry

  /**
   * Adds post-stack fields at zero-based offsets, e.g. 180 is SEG-Y byte 181; pairs already
   * present keep their current settings.
   */
  public void addPostStackSegyRev1() {
    try{
    addEntry("None", "SegyScalar_Time", DataType.Short, DataType.Double, 214, Modification.None, 1);
    addEntry("None", "SegyScalar_Coord", DataType.Short, DataType.Double, 70, Modification.None, 1);
    addEntry("None", "SegyScalar_Elevation", DataType.Short, DataType.Double, 68, Modification.None, 1);

    addEntry("Trace", "TraceCode", DataType.Short, DataType.Int, 28, Modification.None, 1);
    addEntry("Trace", "SampleCount", DataType.Short, DataType.Int, 114, Modification.None, 1);
    addEntry("Trace", "SampleRate", DataType.Short, DataType.Int, 116, Modification.None, 1);
    addEntry("Trace", "CdpX", DataType.Int, DataType.Double, 180, Modification.CoordScalar, 1);
    addEntry("Trace", "CdpY", DataType.Int, DataType.Double, 184, Modification.CoordScalar, 1);
    // With modification None the factor of 1000 has no effect on the value.
    addEntry("Trace", "Inline", DataType.Int, DataType.Int, 188, Modification.None, 1000);
    addEntry("Trace", "Crossline", DataType.Int, DataType.Int, 192, Modification.None, 1000);

    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//addPostStackSegyRev1

  /**
   * Adds pre-stack defaults without removing existing entries; while mod messages are on, each
   * addEntry call also saves and broadcasts, then one final handleMod runs.
   */
  public void addDefaultEntries() {
    try{
    addEntry("None", "SegyScalar_Time", DataType.Short, DataType.Double, 214, Modification.None, 1);
    addEntry("None", "SegyScalar_Coord", DataType.Short, DataType.Double, 70, Modification.None, 1);
    addEntry("None", "SegyScalar_Elevation", DataType.Short, DataType.Double, 68, Modification.None, 1);

    addEntry("Trace", "Channel", DataType.Int, DataType.Int, 12, Modification.None, 1);
    addEntry("Trace", "TraceCode", DataType.Short, DataType.Int, 28, Modification.None, 1);

    //scalar: multiply if the header value is positive, divide if header value is negative
    addEntry("Receiver", "Easting", DataType.Int, DataType.Double, 80, Modification.CoordScalar, 1);
    addEntry("Receiver", "Northing", DataType.Int, DataType.Double, 84, Modification.CoordScalar, 1);
    addEntry("Receiver", "Elevation", DataType.Int, DataType.Double, 40, Modification.ElevationScalar, 1);
    addEntry("Receiver", "PointNumber", DataType.Int, DataType.Int, 184, Modification.None, 1000);
    addEntry("Receiver", "LineNumber", DataType.Int, DataType.Int, 184, Modification.FactorDivide, 1000);  

    addEntry("Shot", "Easting", DataType.Int, DataType.Double, 72, Modification.CoordScalar, 1);
    addEntry("Shot", "Northing", DataType.Int, DataType.Double, 76, Modification.CoordScalar, 1);
    addEntry("Shot", "Elevation", DataType.Int, DataType.Double, 44, Modification.ElevationScalar, 1);
    addEntry("Shot", "PointDepth", DataType.Int, DataType.Double, 48, Modification.ElevationScalar, 1);
    // A factor of 0 is raised to 1 by prepareSeismicHeaderDictionary and fillTraceHeader before
    // use.
    addEntry("Shot", "UpholeTime", DataType.Short, DataType.Int, 94, Modification.None, 0);
    addEntry("Shot", "PointNumber", DataType.Int, DataType.Int, 180, Modification.None, 1000);
    addEntry("Shot", "LineNumber", DataType.Int, DataType.Int, 180, Modification.FactorDivide, 1000);
    addEntry("Shot", "PointIndex", DataType.Int, DataType.Int, 8, Modification.None, 1);
    addEntry("Shot", "FFID", DataType.Int, DataType.Int, 8, Modification.None, 1);

    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//addDefaultEntries

  /**
   * Replaces the whole dictionary with this layout, because the list is cleared first and so no
   * earlier entry blocks an addEntry.
   */
  public void addDefaultEntries_SEI2D() {
    try {
      m_mapEntries.clear();
      addEntry("None", "SegyScalar_Time", DataType.Short, DataType.Double, 214, Modification.None, 1);
      addEntry("None", "SegyScalar_Coord", DataType.Short, DataType.Double, 70, Modification.None, 1);
      addEntry("None", "SegyScalar_Elevation", DataType.Short, DataType.Double, 68, Modification.None, 1);

      addEntry("Trace", "Channel",     DataType.Int, DataType.Int, 12, Modification.None, 1);
      addEntry("Trace", "TraceCode",       DataType.Short, DataType.Int, 28, Modification.None, 1);

      //scalar: multiply if the header value is positive, divide if header value is negative
      addEntry("Receiver", "Easting",    DataType.Int, DataType.Double, 80, Modification.CoordScalar, 1);
      addEntry("Receiver", "Northing",    DataType.Int, DataType.Double, 84, Modification.CoordScalar, 1);
      addEntry("Receiver", "Elevation",  DataType.Int, DataType.Double, 40, Modification.ElevationScalar, 1);
      addEntry("Receiver", "PointNumber",     DataType.Int, DataType.Int, 200,  Modification.None, 0);
      addEntry("Receiver", "PointIndex",   DataType.Int, DataType.Int, 26,  Modification.None, 1000);
      
      addEntry("Shot", "Easting",       DataType.Int, DataType.Double, 72, Modification.CoordScalar, 1);
      addEntry("Shot", "Northing",      DataType.Int, DataType.Double, 76, Modification.CoordScalar, 1);
      addEntry("Shot", "Elevation",     DataType.Int, DataType.Double, 44, Modification.ElevationScalar, 1);
      addEntry("Shot", "PointDepth",    DataType.Int, DataType.Double, 48, Modification.ElevationScalar, 1);
      addEntry("Shot", "UpholeTime",    DataType.Short, DataType.Int, 94, Modification.None, 0);
      addEntry("Shot", "PointNumber",   DataType.Int, DataType.Int, 196, Modification.None, 1000);
      addEntry("Shot", "LineNumber",    DataType.Int, DataType.Int, 180, Modification.None, 1000);
      addEntry("Shot", "PointIndex",    DataType.Int, DataType.Int, 184, Modification.None, 1);

      Entry shotLineEntry = this.getEntry("Shot", "LineNumber");
      shotLineEntry.DefaultValue = 1; shotLineEntry.Valid = false;
      addEntry("Shot", "SSPN", DataType.Int, DataType.Int, 8, Modification.None, 1);
      addEntry("Shot", "FSPN", DataType.Int, DataType.Int, 8, Modification.None, 1);

      this.handleMod(true, true, null);
    } catch(Exception error) { ExceptionMonitor.add(error);}
  }//addDefaultEntries_SEI2D

  //=====================TABLE MODEL METHODS AND ROUTINES======================================
  public String getColumnName(int column) {
    try{
    if(column==ColumnIndex.Table) {return "Table";}
    if(column==ColumnIndex.Column) {return "Column";}
    if(column==ColumnIndex.DatabaseType) {return "Database type";}
    if(column==ColumnIndex.Offset) {return "Offset";}
    if(column==ColumnIndex.DataType) {return "Header type";}
    if(column==ColumnIndex.Modification) {return "Modification";}
    if(column==ColumnIndex.Factor) {return "Factor";}
    if(column==ColumnIndex.Valid) {return "Value valid";}
    if(column==ColumnIndex.DefaultValue) {return "Default value";}
    if(column==ColumnIndex.TestHeaderValue) {return "Test: Header value";}
    if(column==ColumnIndex.TestDatabaseValue) {return "Test: Database value";}
    return "Error";
  }catch(Exception error){ExceptionMonitor.add(error); return "Error";}
  }//getColumnName

  /**
   * No rows are shown until the dictionary has a valid file name, even when entries are held in
   * memory.
   */
  public int getRowCount() {
    if(!m_fileNameValid) {return 0;}
    int rows = m_mapEntries.size();
    return rows;
  }//getRowCount()

  public boolean ShowTestColumnsInTable = true;
  public int getColumnCount() {
    if(ShowTestColumnsInTable) { return ColumnIndex.Count;}
    return ColumnIndex.Count-2;
  }//getColumnCount()
  
  /**
   * Returning Boolean for the Valid column lets a standard JTable show it as a checkbox; all other
   * columns are text.
   */
  public Class getColumnClass(int column) {
    if(column==ColumnIndex.Valid) {return Boolean.class;}
    return String.class;
  }//getColumnClass(int column)

  /**
   * Only the two QC columns are read-only, since they are computed from the test trace.
   */
  public boolean isCellEditable(int row, int column) {
    if(column==ColumnIndex.TestHeaderValue) {return false;}
    if(column==ColumnIndex.TestDatabaseValue) {return false;}
    else {return true;}
  }//isCellEditable(int row, int column)

  /**
   * Applies one edited cell and then recomputes, saves and broadcasts; edits are ignored while no
   * valid file name is set.
   */
  public void setValueAt(Object value, int row, int column) {
    try{
    if(!m_fileNameValid) {return;}
    if(value==null) {return;}

    Entry entry = m_mapEntries.get(row);
    // A Boolean is accepted only for the Valid column; in any other column it is dropped.
    if(value instanceof Boolean) {
      Boolean b = (Boolean) value;
      if(column==ColumnIndex.Valid) {entry.Valid = b; this.handleMod(true, true, null);}
      return;
    }
    if(!(value instanceof String)) {return;}

    String s = (String) value;
    // An empty string leaves the cell unchanged.
    if(s.length()<1) {return;}
    if(column==ColumnIndex.Table) {entry.Table = s;}
    // Spaces are stripped from column names, so "Cdp X" is stored as "CdpX".
    if(column==ColumnIndex.Column) {s = Tools_Strings.removeSpace(s); s = Tools_Strings.removeCrap(s, true); entry.Column = s;}
    if(column==ColumnIndex.DatabaseType) {entry.DatabaseType = DataType.typeFromDescription(s);}
    // Offsets are typed one-based, so entering "181" stores FirstByte 180; non-numeric text throws
    // and is only logged, leaving the entry as it was.
    if(column==ColumnIndex.Offset) {entry.FirstByte = Integer.parseInt(s)-1;}
    if(column==ColumnIndex.DataType) {entry.HeaderType = DataType.typeFromDescription(s);}
    if(column==ColumnIndex.Modification) {entry.ModMethod = Modification.modFromDescription(s);}
    if(column==ColumnIndex.Factor) {entry.Factor = Integer.parseInt(s);}
    if(column==ColumnIndex.DefaultValue) {entry.DefaultValue = Double.parseDouble(s);}
    this.handleMod(true, true, null);
  }catch(Exception error){ExceptionMonitor.add(error);}
  }//setValueAt(Object value, int row, int column)

  /**
   * Offsets are shown one-based, and an index with no matching column returns "Error".
   */
  public Object getValueAt(int row, int column) {
    try{
    if(!m_fileNameValid) {return "";}

    Entry e = m_mapEntries.get(row);
    if(column==ColumnIndex.Table) {return e.Table;}
    if(column==ColumnIndex.Column) {return e.Column;}
    if(column==ColumnIndex.DatabaseType) {return e.DatabaseType.Description;}
    if(column==ColumnIndex.Offset) {return Integer.toString(1 + e.FirstByte);}
    if(column==ColumnIndex.DataType) {return e.HeaderType.Description;}
    if(column==ColumnIndex.Modification) {return e.ModMethod.Description;}
    // The factor is shown only for the two factor modifications, because the other modes do not
    // use it.
    if(column==ColumnIndex.Factor) {
      if((e.ModMethod==Modification.FactorDivide)||(e.ModMethod==Modification.FactorRemainder)) {return Integer.toString(e.Factor);}
      else {return "";}
    }
    if(column==ColumnIndex.Valid) {return e.Valid;}
    if(column==ColumnIndex.DefaultValue) {return Double.toString(e.DefaultValue);}
    if(column==ColumnIndex.TestHeaderValue) {return e.TestHeader;}
    if(column==ColumnIndex.TestDatabaseValue) {return e.TestDatabase;}
  }catch(Exception error){ExceptionMonitor.add(error);}
    return "Error";
  }//getValueAt(int row, int column)
  //====================END TABLE MODEL METHODS AND ROUTINES====================================
}//class Segy_Dictionary
