/*
 * Reads a line-based text file of tagged records into in-memory tables, then derives trace rows
 * that pair path nodes with path points and writes everything into a new run directory. runImport
 * drives the work in a fixed order: parameter checks (grid size, coordinate mode, input file, run
 * name, root path), table schema creation, parsing, saving the tables to files and two JDBC
 * databases, building the traces, and finally saving the grid converter and a parameter summary.
 * The tables, their column indices, the serial counters and the two lookups are instance state
 * shared between these steps, so each step relies on the earlier ones having run. Failures are
 * recorded through errorMessage and hasError, or through ExceptionMonitor, instead of being thrown
 * to the caller.
 */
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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceTableImport extends ActionBase
  {
  /**
   * Read from parameters in checkRootPath; outputPath is formed by appending runName with nothing
   * in between, so any separator must already be part of this value.
   */
  protected String rootPath = "";
  protected String runName = "";
  protected String outputPath = "";

  /**
   * Subdirectory under outputPath where traceWriter stores the trace chunks; buildTraces opens it
   * again with a wrapper once writing is finished.
   */
  protected String traceTablePath = "";

  protected String inputFile = null;
  protected String gridSizeName = "";
  protected String coordinateMode = "";

  /**
   * Bin size is set in readGridSize, addTracePoint uses it to turn a world x,y into grid P and Q,
   * and runImport saves it at the end.
   */
  protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

  protected Table_Abstract binTable = new Table_Memory();
  /**
   * Column indices returned by column_append in createTables; every put and get on the matching
   * table goes through these fields.
   */
  protected int binIdColumn;
  protected int binRowColumn;
  protected int binColumnColumn;
  protected int binValueColumn;
  protected int binFlagColumn;

  protected Table_Abstract labelTable = new Table_Memory();
  protected int labelIdColumn;
  protected int labelRowColumn;
  protected int labelColumnColumn;
  protected int labelValueColumn;
  protected int labelFlagColumn;
  protected int labelTextColumn;

  protected Table_Abstract linkTable = new Table_Memory();
  protected int linkIdColumn;
  protected int linkRowColumn;
  protected int linkColumnColumn;
  protected int linkFlagColumn;
  protected int linkValueColumn;

  protected Table_Abstract nodeTable = new Table_Memory();
  protected int nodeIdColumn;
  protected int nodeRowColumn;
  protected int nodeColumnColumn;
  protected int nodeFlagColumn;
  protected int nodeValueColumn;

  /**
   * Filled by path-node records in loadInputFile; each row holds one interpolated position along a
   * path.
   */
  protected Table_Abstract pathNodeTable = new Table_Memory();
  protected HashMap_Integer spareNodeMap = new HashMap_Integer();
  /**
   * Maps the pair of integers put in buildTraces to a pathNodeTable row index, which addTracePoint
   * then reads back.
   */
  protected HashMap_Integers<Integer> nodeLookup = new HashMap_Integers<Integer>();
  protected int pathNodeIdColumn;
  protected int pathNodeRowColumn;
  protected int pathNodeColumnColumn;
  protected int pathNodeFlagColumn;
  protected int pathNodeXColumn;
  protected int pathNodeYColumn;
  protected int pathNodeValueColumn;

  /**
   * Filled by path-point records in loadInputFile, with the same column layout as pathNodeTable.
   */
  protected Table_Abstract pathPointTable = new Table_Memory();
  protected HashMap_Integer sparePointMap = new HashMap_Integer();
  /**
   * Same kind of lookup as nodeLookup, but giving row indices into pathPointTable.
   */
  protected HashMap_Integers<Integer> pointLookup = new HashMap_Integers<Integer>();
  protected int pathPointIdColumn;
  protected int pathPointRowColumn;
  protected int pathPointColumnColumn;
  protected int pathPointFlagColumn;
  protected int pathPointXColumn;
  protected int pathPointYColumn;
  protected int pathPointValueColumn;

  /**
   * Used only as a buffer: trace rows collect here and are handed to traceWriter in chunks, then
   * cleared.
   */
  protected Table_Abstract traceTable = new Table_Memory();
  protected int traceIdColumn;
  protected int traceNodeColumn;
  protected int tracePointColumn;
  protected int traceRowColumn;
  protected int traceColumnColumn;
  protected int traceValueColumn;
  /**
   * Number of traces added in the current buildTraces run; written to the summary parameters.
   */
  protected int pointCount = 0;
  /**
   * Last trace id handed out; starting at 999 makes the first trace id 1000, and buildTraces
   * resets it to that start.
   */
  protected int traceSerial = 999;

  protected TraceTable_Huge traceWriter;

  /**
   * Table of 91 texts built once when the class loads and used everywhere for table names, column
   * names, parameter keys and messages.
   */
  private static final String[] strings;

  static
    {
    String[] decoded = new String[91];
    // The second call starts at the index returned by the first, so the two data blocks fill the
    // array one after the other with no gap.
    int count = decode(decoded, 0, "", '\u0017', 118);
    decode(decoded, count, "", '\t', 34);
    strings = decoded;
    }

// unscrambles the length-prefixed chunks of data into target, returns the next free index
private static int decode(String[] target, int index, String data, char firstLength, int key)
  {
  // Each character is XORed with key combined with one of these seven values, chosen by the
  // character's position within its chunk, so the pattern starts again at every chunk.
  int[] mask = {37, 77, 44, 4, 75, 74, 20};
  int chunkLength = firstLength;
  int pos = 0;
  while (true)
    {
    char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
    for (int i = 0; i < chars.length; i++)
      chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    target[index++] = new String(chars).intern();
    pos += chunkLength;
    if (pos >= data.length())
      return index;
    // After the first chunk, each chunk's length is the code value of the single character just
    // before it, which the next step skips.
    chunkLength = data.charAt(pos);
    pos++;
    }
  }

/**
 * The action name comes from the shared string table.
 */
public TraceTableImport()
  {
  actionName = strings[53];
  memoryLimit = 1024;
  }

@Override
protected void reset()
  {
  }

/**
 * Column indices are captured from column_append in append order, so this must run before
 * loadInputFile or any later read of the tables; any exception is recorded and false is returned.
 */
protected boolean createTables()
  {
  try
    {
    labelTable.setName(strings[57]);
    labelIdColumn = labelTable.column_append(strings[64], DataType.Int);
    labelRowColumn = labelTable.column_append(strings[50], DataType.Int);
    labelColumnColumn = labelTable.column_append(strings[68], DataType.Int);
    labelValueColumn = labelTable.column_append(strings[71], DataType.Float);
    labelFlagColumn = labelTable.column_append(strings[42], DataType.Int);
    labelTextColumn = labelTable.column_append(strings[2], DataType.Text);

    binTable.setName(strings[61]);
    binIdColumn = binTable.column_append(strings[16], DataType.Int);
    binRowColumn = binTable.column_append(strings[35], DataType.Int);
    binColumnColumn = binTable.column_append(strings[29], DataType.Int);
    binValueColumn = binTable.column_append(strings[62], DataType.Float);
    binFlagColumn = binTable.column_append(strings[77], DataType.Int);

    linkTable.setName(strings[17]);
    linkIdColumn = linkTable.column_append(strings[23], DataType.Int);
    linkRowColumn = linkTable.column_append(strings[16], DataType.Int);
    linkColumnColumn = linkTable.column_append(strings[35], DataType.Int);
    linkFlagColumn = linkTable.column_append(strings[29], DataType.Int);
    linkValueColumn = linkTable.column_append(strings[62], DataType.Float);

    nodeTable.setName(strings[40]);
    nodeIdColumn = nodeTable.column_append(strings[23], DataType.Int);
    nodeRowColumn = nodeTable.column_append(strings[16], DataType.Int);
    nodeColumnColumn = nodeTable.column_append(strings[35], DataType.Int);
    nodeFlagColumn = nodeTable.column_append(strings[29], DataType.Int);
    nodeValueColumn = nodeTable.column_append(strings[62], DataType.Float);

    traceTable.setName(strings[84]);
    traceIdColumn = traceTable.column_append(strings[21], DataType.Int);
    traceNodeColumn = traceTable.column_append(strings[55], DataType.Int);
    tracePointColumn = traceTable.column_append(strings[34], DataType.Int);
    traceRowColumn = traceTable.column_append(strings[36], DataType.Int);
    traceColumnColumn = traceTable.column_append(strings[72], DataType.Int);
    traceValueColumn = traceTable.column_append(strings[59], DataType.Float);

    // The trace subdirectory is created inside outputPath, and traceTable is passed to the writer
    // so that each appended chunk follows its columns.
    traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[80]);
    traceWriter = new TraceTable_Huge(traceTablePath, strings[51], traceTable, 8);

    pathPointTable.setName(strings[37]);
    pathPointIdColumn = pathPointTable.column_append(strings[56], DataType.Int);
    pathPointRowColumn = pathPointTable.column_append(strings[73], DataType.Int);
    pathPointColumnColumn = pathPointTable.column_append(strings[32], DataType.Int);
    pathPointFlagColumn = pathPointTable.column_append(strings[41], DataType.Int);
    pathPointXColumn = pathPointTable.column_append(strings[18], DataType.Double);
    pathPointYColumn = pathPointTable.column_append(strings[3], DataType.Double);
    pathPointValueColumn = pathPointTable.column_append(strings[43], DataType.Double);

    pathNodeTable.setName(strings[6]);
    pathNodeIdColumn = pathNodeTable.column_append(strings[7], DataType.Int);
    pathNodeRowColumn = pathNodeTable.column_append(strings[69], DataType.Int);
    pathNodeColumnColumn = pathNodeTable.column_append(strings[28], DataType.Int);
    pathNodeFlagColumn = pathNodeTable.column_append(strings[88], DataType.Int);
    pathNodeXColumn = pathNodeTable.column_append(strings[83], DataType.Double);
    pathNodeYColumn = pathNodeTable.column_append(strings[30], DataType.Double);
    pathNodeValueColumn = pathNodeTable.column_append(strings[89], DataType.Double);

    return true;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * Needs runName already read, because outputPath is built from it here; an outputPath that already
 * exists is rejected, so each run writes into a new directory.
 */
protected boolean checkRootPath()
  {
  try
    {
    if (!parameters.string_exists(strings[31]))
      {
      errorMessage = strings[14];
      hasError = true;
      return false;
      }
    rootPath = parameters.string_get(strings[39]);
    if (!Tools_FileSystem.exists_path(rootPath))
      {
      errorMessage = strings[60];
      hasError = true;
      return false;
      }
    outputPath = rootPath + "" + runName;
    if (Tools_FileSystem.exists_path(outputPath))
      {
      errorMessage = strings[65];
      hasError = true;
      return false;
      }
    return true;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * Any value other than strings[1], ignoring case, is replaced by strings[45], so only one of those
 * two values ever reaches the summary; a missing key is an error.
 */
protected boolean readCoordinateMode()
  {
  try
    {
    if (!parameters.string_exists(strings[78]))
      {
      errorMessage = strings[10];
      hasError = true;
      return false;
      }
    // The inner catch passes the same exception on to the outer handler, which records it and
    // returns false.
    try
      {
      coordinateMode = parameters.string_get(strings[20]);
      if (!coordinateMode.equalsIgnoreCase(strings[1]))
        coordinateMode = strings[45];
      return true;
      }
    catch (Exception e)
      {
      throw wrapException(e);
      }
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * The grid size name is normalised to one of two values in the same way as the coordinate mode,
 * then turned into a bin size.
 */
protected boolean readGridSize()
  {
  try
    {
    if (!parameters.string_exists(strings[9]))
      {
      errorMessage = strings[15];
      hasError = true;
      return false;
      }
    try
      {
      gridSizeName = parameters.string_get(strings[52]);
      if (!gridSizeName.equalsIgnoreCase(strings[66]))
        gridSizeName = strings[26];
      }
    catch (Exception e)
      {
      throw wrapException(e);
      }
    // The same size is used on both axes, so grid bins are square.
    double binSize = Pecos.gridSize(gridSizeName);
    gridConverter.setBinSize(binSize, binSize);
    return true;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * The value must name an existing file, not just any path, before loading is attempted.
 */
protected boolean checkInputFile()
  {
  try
    {
    if (!parameters.string_exists(strings[81]))
      {
      errorMessage = strings[0];
      hasError = true;
      return false;
      }
    inputFile = parameters.string_get(strings[63]);
    if (!Tools_FileSystem.exists_file(inputFile))
      {
      errorMessage = strings[79];
      hasError = true;
      return false;
      }
    return true;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * A run name must be at least two characters long; an empty or one-character name is rejected.
 */
protected boolean readRunName()
  {
  try
    {
    if (!parameters.string_exists(strings[70]))
      {
      errorMessage = strings[47];
      hasError = true;
      return false;
      }
    runName = parameters.string_get(strings[33]);
    if (runName.length() > 1)
      return true;
    errorMessage = strings[86];
    hasError = true;
    return false;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * Runs each check in turn and stops at the first that returns false, leaving that step's
 * errorMessage in place; only the later file and database work can fail through the outer catch.
 */
@Override
public boolean runImport(IProgressMonitor m)
  {
  try
    {
    boolean result = true;
    result = readGridSize();
    if (!result)
      return false;
    result = readCoordinateMode();
    if (!result)
      return false;
    result = checkInputFile();
    if (!result)
      return false;
    // readRunName has to come before checkRootPath, which builds outputPath from runName.
    result = readRunName();
    if (!result)
      return false;
    result = checkRootPath();
    if (!result)
      return false;
    result = createTables();
    if (!result)
      return false;
    // loadInputFile reports nothing back, so the run goes on with whatever rows were parsed before
    // a parse error or a cancel.
    loadInputFile(m);
    // The path tables go into a nested subdirectory with their own database, apart from the other
    // four tables.
    String nodePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[75]);
    String nodeServer = Tools_FileSystem.confirmSubDirectoryExists(nodePath, strings[46]);
    nodeTable.saveToPath(outputPath);
    linkTable.saveToPath(outputPath);
    binTable.saveToPath(outputPath);
    labelTable.saveToPath(outputPath);
    pathNodeTable.saveToPath(nodeServer);
    pathPointTable.saveToPath(nodeServer);
    // Each table gets createTable followed by writeRows from row 0, so the whole table is written.
    String dbPath = outputPath + "" + strings[5];
    Database db = JdbcTools.createDefault(false, dbPath);
    db.createTable(nodeTable);
    db.writeRows(nodeTable, 0);
    db.createTable(linkTable);
    db.writeRows(linkTable, 0);
    db.createTable(binTable);
    db.writeRows(binTable, 0);
    db.createTable(labelTable);
    db.writeRows(labelTable, 0);
    dbPath = nodeServer + "" + strings[27];
    db = JdbcTools.createDefault(false, dbPath);
    // Only the path-table database writes are timed, and the elapsed milliseconds are printed.
    long t0 = System.currentTimeMillis();
    db.createTable(pathNodeTable);
    db.writeRows(pathNodeTable, 0);
    db.createTable(pathPointTable);
    db.writeRows(pathPointTable, 0);
    long t9 = System.currentTimeMillis();
    System.out.println(strings[22] + Long.toString(t9 - t0));
    // Must follow loadInputFile, because its lookups index the path tables filled there.
    buildTraces(m);
    String gridFile = outputPath + "" + strings[48];
    gridConverter.save(gridFile);
    // The summary records the normalised grid size and coordinate mode, fixed flags, both
    // path-table row counts, the trace count and the current time.
    ParameterTree pk = new ParameterTree();
    Date now = new Date();
    String nowString = now.toString();
    pk.string_put(strings[52], gridSizeName);
    pk.string_put(strings[20], coordinateMode);
    pk.bool_put(strings[44], false);
    pk.bool_put(strings[4], true);
    pk.bool_put(strings[13], true);
    pk.int_put(strings[24], pathNodeTable.row_count());
    pk.int_put(strings[38], pathPointTable.row_count());
    pk.int_put(strings[54], pointCount);
    pk.string_put(strings[58], strings[76]);
    pk.string_put(strings[82], nowString);
    String pkPath = outputPath + "" + strings[8];
    pk.save(pkPath);
    return true;
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    errorMessage = e.getMessage();
    hasError = true;
    return false;
    }
  }

/**
 * Adds one trace row linking the path node and path point found at the given coordinates, placed
 * in the grid cell of their midpoint; if either is not found it returns quietly. Exceptions are
 * only logged, so one failed trace does not stop buildTraces.
 */
protected void addTracePoint(int node_row, int node_column, int point_row, int point_column)
  {
  try
    {
    if (!nodeLookup.containsKey(node_row, node_column))
      return;
    if (!pointLookup.containsKey(point_row, point_column))
      return;
    int nodeRef = nodeLookup.get(node_row, node_column);
    int pointRef = pointLookup.get(point_row, point_column);
    int nodeId = pathNodeTable.getInt(nodeRef, pathNodeIdColumn);
    int pointId = pathPointTable.getInt(pointRef, pathPointIdColumn);
    double nodeX = pathNodeTable.getDouble(nodeRef, pathNodeXColumn);
    double nodeY = pathNodeTable.getDouble(nodeRef, pathNodeYColumn);
    double pointX = pathPointTable.getDouble(pointRef, pathPointXColumn);
    double pointY = pathPointTable.getDouble(pointRef, pathPointYColumn);
    // Midpoint of the node and point positions; for example node (10, 20) and point (30, 40) give
    // (20, 30), which gridConverter maps to P and Q.
    double x = 0.5 * (nodeX + pointX);
    double y = 0.5 * (nodeY + pointY);
    gridConverter.setWorldLocation(x, y);
    int gridP = gridConverter.P;
    int gridQ = gridConverter.Q;
    // Both counters rise only after the two lookups succeed, so skipped pairs use no id.
    traceSerial = traceSerial + 1;
    pointCount = pointCount + 1;
    int tr = traceTable.row_increment();
    try
      {
      traceTable.putInt(tr, traceIdColumn, traceSerial);
      traceTable.putInt(tr, traceNodeColumn, nodeId);
      traceTable.putInt(tr, tracePointColumn, pointId);
      traceTable.putInt(tr, traceRowColumn, gridP);
      traceTable.putInt(tr, traceColumnColumn, gridQ);
      // Every trace gets -9999 in the value column.
      traceTable.putFloat(tr, traceValueColumn, -9999);
      // Keeps the buffer at about 5000 rows: the 5001st row triggers an append of all rows to
      // traceWriter and the buffer is cleared.
      if (traceTable.row_count() > 5000)
        {
        traceWriter.appendTable(traceTable);
        traceTable.row_clear(false);
        }
      }
    catch (Exception e)
      {
      throw wrapException(e);
      }
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    }
  }

/**
 * Works in three passes: it indexes every pathNodeTable row, then every pathPointTable row, by
 * their column and row values; then, for each nodeTable row, it scans the link rows with a
 * matching id and calls addTracePoint over a grid of column and row steps. Rows still in the
 * buffer are flushed and the writer is closed at the end. Exceptions are logged and not rethrown.
 */
protected void buildTraces(IProgressMonitor m)
  {
  RefractionProject[] projects = RuntimeState.current.projects();
  try
    {
    m.setMessage_Level1(strings[67]);
    traceSerial = 999;
    pointCount = 0;
    int index = 0;
    while (true)
      {
      if (index >= pathNodeTable.row_count())
        {
        // index is set back to 0 so the next pass starts at the first row.
        index = 0;
        break;
        }
      int C = pathNodeTable.getInt(index, pathNodeColumnColumn);
      int row = pathNodeTable.getInt(index, pathNodeRowColumn);
      try
        {
        // The key is the pair (column value, row value) of this row, in that order.
        nodeLookup.put(new Integer(index), C, row);
        index = index + 1;
        if (projects == null)
          break;
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      }
    while (true)
      {
      if (index >= pathPointTable.row_count())
        {
        index = 0;
        break;
        }
      int C = pathPointTable.getInt(index, pathPointColumnColumn);
      int row = pathPointTable.getInt(index, pathPointRowColumn);
      try
        {
        pointLookup.put(new Integer(index), C, row);
        index = index + 1;
        if (projects == null)
          break;
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      }
    int pending;
    while (true)
      {
      if (index >= nodeTable.row_count())
        {
        pending = traceTable.row_count();
        break;
        }
      // Progress is the share of node rows already handled, for example row 25 of 100 gives 25.0.
      double percent = 100.0 * index / nodeTable.row_count();
      m.setPercentDone(percent);
      int node_id = nodeTable.getInt(index, nodeIdColumn);
      int row_1 = nodeTable.getInt(index, nodeRowColumn);
      int orig_col = nodeTable.getInt(index, nodeColumnColumn);
      int new_col = nodeTable.getInt(index, nodeFlagColumn);
      float c_inc = nodeTable.getFloat(index, nodeValueColumn);
      // The column step is rounded and held to at least 1 so the column loop always moves forward;
      // for example 0.4 rounds to 0 and becomes 1.
      int col_inc = Math.round(c_inc);
      col_inc = Math.max(col_inc, 1);
      if (projects == null)
        {
        pending = 0;
        break;
        }
      int linkRow = 0;
      // Every node row scans the whole linkTable, so the cost grows with node rows times link
      // rows.
      while (linkRow < linkTable.row_count())
        {
        int link_node = linkTable.getInt(linkRow, linkIdColumn);
        if (link_node == node_id)
          {
          int link_row = linkTable.getInt(linkRow, linkRowColumn);
          int start_col = linkTable.getInt(linkRow, linkColumnColumn);
          int end_col = linkTable.getInt(linkRow, linkFlagColumn);
          float r_inc = linkTable.getFloat(linkRow, linkValueColumn);
          int row_inc = Math.round(r_inc);
          row_inc = Math.max(row_inc, 1);
          int C = orig_col;
          // Columns run from orig_col to new_col inclusive by col_inc, and rows from start_col to
          // end_col by row_inc; for example columns 1 to 5 by 2 and rows 10 to 14 by 4 give C = 1,
          // 3, 5 and R = 10, 14, so six calls.
          while (C <= new_col)
            {
            int R = start_col;
            while (R <= end_col)
              {
              addTracePoint(row_1, C, link_row, R);
              R = R + row_inc;
              }
            C = C + col_inc;
            }
          }
        linkRow = linkRow + 1;
        }
      // This is the running total of traces since the pass began, not the count for this node row
      // alone.
      int count = traceSerial - 999;
      String mess1 = String.format(strings[25], count);
      System.out.println(mess1);
      m.setMessage_Level2(mess1);
      index = index + 1;
      }
    try
      {
      // Writes out the rows left over after the last chunk flush; nothing is written when the
      // buffer is empty.
      if (pending > 0)
        {
        traceWriter.appendTable(traceTable);
        traceTable.row_clear(false);
        }
      }
    catch (Exception e)
      {
      throw wrapException(e);
      }
    // The writer is closed and released before a wrapper is opened over the finished trace
    // directory.
    traceWriter.finishedAppending(null);
    traceWriter = null;
    m.setMessage_Level1(strings[87]);
    new TraceTable_Huge_Wrapper(traceTablePath);
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    }
  }

/**
 * Reads the input file one line at a time, splits each line into tokens and routes it by its first
 * token, compared ignoring case against fixed tags, into the bin, label, node, link or path
 * tables. It stops early when cancelled is set. A parse error in any record stops reading and is
 * logged, keeping the rows already added.
 */
protected void loadInputFile(IProgressMonitor m)
  {
  RefractionProject[] projects = RuntimeState.current.projects();
  try
    {
    BufferedReader br = new BufferedReader(new FileReader(inputFile));
    String line = br.readLine();
    // Header records set these ids, and every later node or link row takes the current value; rows
    // that come before any header get -9999.
    int link_id = -9999;
    int node_id = -9999;
    // Path-point and path-node ids are counted separately, each starting at 1000.
    int nodeSerial = 999;
    int pointSerial = 999;
    while (line != null && !cancelled)
      {
      ArrayList<String> items = Tools_Strings.tokenizer(line);
      try
        {
        // The size check makes sure every field exists before it is indexed; lines with too few
        // tokens are skipped without error.
        if (items.size() >= 6 && items.get(0).equalsIgnoreCase(strings[49]))
          {
          int node_id1 = Integer.parseInt(items.get(1));
          int row = Integer.parseInt(items.get(2));
          int column = Integer.parseInt(items.get(3));
          float value = Float.parseFloat(items.get(4));
          int flag = Integer.parseInt(items.get(5));
          int r_bin = binTable.row_increment();
          binTable.putInt(r_bin, binIdColumn, node_id1);
          binTable.putInt(r_bin, binRowColumn, row);
          binTable.putInt(r_bin, binColumnColumn, column);
          binTable.putFloat(r_bin, binValueColumn, value);
          binTable.putInt(r_bin, binFlagColumn, flag);
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      try
        {
        if (items.size() >= 7 && items.get(0).equalsIgnoreCase(strings[19]))
          {
          int node_id1 = Integer.parseInt(items.get(1));
          int row = Integer.parseInt(items.get(2));
          int column = Integer.parseInt(items.get(3));
          float value = Float.parseFloat(items.get(4));
          int flag = Integer.parseInt(items.get(5));
          String text = items.get(6);
          int r_label = labelTable.row_increment();
          labelTable.putInt(r_label, labelIdColumn, node_id1);
          labelTable.putInt(r_label, labelRowColumn, row);
          labelTable.putInt(r_label, labelColumnColumn, column);
          labelTable.putFloat(r_label, labelValueColumn, value);
          labelTable.putInt(r_label, labelFlagColumn, flag);
          labelTable.putString(r_label, labelTextColumn, text);
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      try
        {
        // Changes only node_id; no row is added for this record.
        if (items.size() >= 2 && items.get(0).equalsIgnoreCase(strings[74]))
          {
          node_id = Integer.parseInt(items.get(1));
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      try
        {
        if (items.size() >= 5 && items.get(0).equalsIgnoreCase(strings[12]))
          {
          int row = Integer.parseInt(items.get(1));
          int column = Integer.parseInt(items.get(2));
          int flag = Integer.parseInt(items.get(3));
          float value = Float.parseFloat(items.get(4));
          int r_node = nodeTable.row_increment();
          nodeTable.putInt(r_node, nodeIdColumn, node_id);
          nodeTable.putInt(r_node, nodeRowColumn, row);
          nodeTable.putInt(r_node, nodeColumnColumn, column);
          nodeTable.putInt(r_node, nodeFlagColumn, flag);
          nodeTable.putFloat(r_node, nodeValueColumn, value);
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      try
        {
        // Changes only link_id; no row is added for this record.
        if (items.size() >= 2 && items.get(0).equalsIgnoreCase(strings[23]))
          {
          link_id = Integer.parseInt(items.get(1));
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      try
        {
        if (items.size() >= 5 && items.get(0).equalsIgnoreCase(strings[85]))
          {
          int row = Integer.parseInt(items.get(1));
          int column = Integer.parseInt(items.get(2));
          int flag = Integer.parseInt(items.get(3));
          float value = Float.parseFloat(items.get(4));
          int r_link = linkTable.row_increment();
          linkTable.putInt(r_link, linkIdColumn, link_id);
          linkTable.putInt(r_link, linkRowColumn, row);
          linkTable.putInt(r_link, linkColumnColumn, column);
          linkTable.putInt(r_link, linkFlagColumn, flag);
          linkTable.putFloat(r_link, linkValueColumn, value);
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      lineDone:
        {
        try
          {
          // A path-point record gives a column, a row range, a row step, start and end coordinates
          // and a value, and expands into evenly stepped points along the straight line between
          // the two ends.
          if (items.size() >= 10 && items.get(0).equalsIgnoreCase(strings[90]))
            {
            int column = Integer.parseInt(items.get(1));
            int start_row = Integer.parseInt(items.get(2));
            int end_row = Integer.parseInt(items.get(3));
            float r_inc = Float.parseFloat(items.get(4));
            int row_inc = Math.round(r_inc);
            row_inc = Math.max(row_inc, 1);
            double x0 = Double.parseDouble(items.get(5));
            double y0 = Double.parseDouble(items.get(6));
            double x1 = Double.parseDouble(items.get(7));
            double y1 = Double.parseDouble(items.get(8));
            double value = Double.parseDouble(items.get(9));
            double dx = 0.0;
            double dy = 0.0;
            // The coordinate change per row; when end_row is not above start_row both stay 0, so
            // every point sits at x0, y0.
            if (end_row > start_row)
              {
              dx = (x1 - x0) / (end_row - start_row);
              dy = (y1 - y0) / (end_row - start_row);
              }
            // Integer division can cut off the end; for example rows 100 to 108 with step 5 give 1
            // + 8 / 5 = 2 points, at 100 and 105. If end_row is below start_row the count is 0 or
            // less and no point is made.
            int rowCount = 1 + (end_row - start_row) / row_inc;
            int R = 0;
            while (R < rowCount)
              {
              pointSerial = pointSerial + 1;
              int cur_row = start_row + R * row_inc;
              // The position is found from the row offset rather than from R, so rows 100, 105 and
              // 110 from (0, 0) to (10, 0) land at x = 0, 5 and 10.
              double x = x0 + dx * (cur_row - start_row);
              double y = y0 + dy * (cur_row - start_row);
              int r_point = pathPointTable.row_increment();
              pathPointTable.putInt(r_point, pathPointIdColumn, pointSerial);
              pathPointTable.putInt(r_point, pathPointRowColumn, cur_row);
              pathPointTable.putInt(r_point, pathPointColumnColumn, column);
              // Every generated path point gets flag 1.
              pathPointTable.putInt(r_point, pathPointFlagColumn, 1);
              pathPointTable.putDouble(r_point, pathPointXColumn, x);
              pathPointTable.putDouble(r_point, pathPointYColumn, y);
              pathPointTable.putDouble(r_point, pathPointValueColumn, value);
              R = R + 1;
              if (projects == null)
                break lineDone;
              }
            }
          }
        catch (Exception e)
          {
          throw wrapException(e);
          }
        try
          {
          // Path-node records use the same layout and interpolation as path-point records, but
          // write to pathNodeTable with their own serial.
          if (items.size() >= 10 && items.get(0).equalsIgnoreCase(strings[11]))
            {
            int column = Integer.parseInt(items.get(1));
            int start_row = Integer.parseInt(items.get(2));
            int end_row = Integer.parseInt(items.get(3));
            float r_inc = Float.parseFloat(items.get(4));
            int row_inc = Math.round(r_inc);
            row_inc = Math.max(row_inc, 1);
            double x0 = Double.parseDouble(items.get(5));
            double y0 = Double.parseDouble(items.get(6));
            double x1 = Double.parseDouble(items.get(7));
            double y1 = Double.parseDouble(items.get(8));
            double value = Double.parseDouble(items.get(9));
            double dx = 0.0;
            double dy = 0.0;
            if (end_row > start_row)
              {
              dx = (x1 - x0) / (end_row - start_row);
              dy = (y1 - y0) / (end_row - start_row);
              }
            int rowCount = 1 + (end_row - start_row) / row_inc;
            int R = 0;
            while (R < rowCount)
              {
              nodeSerial = nodeSerial + 1;
              int cur_row = start_row + R * row_inc;
              double x = x0 + dx * (cur_row - start_row);
              double y = y0 + dy * (cur_row - start_row);
              int r_pt = pathNodeTable.row_increment();
              pathNodeTable.putInt(r_pt, pathNodeIdColumn, nodeSerial);
              pathNodeTable.putInt(r_pt, pathNodeRowColumn, cur_row);
              pathNodeTable.putInt(r_pt, pathNodeColumnColumn, column);
              pathNodeTable.putInt(r_pt, pathNodeFlagColumn, 1);
              pathNodeTable.putDouble(r_pt, pathNodeXColumn, x);
              pathNodeTable.putDouble(r_pt, pathNodeYColumn, y);
              pathNodeTable.putDouble(r_pt, pathNodeValueColumn, value);
              R = R + 1;
              if (projects == null)
                break lineDone;
              }
            }
          }
        catch (Exception e)
          {
          throw wrapException(e);
          }
        line = br.readLine();
        }
      if (projects == null)
        break;
      }
    // Reached only when the loop ends normally; after an exception, control goes straight to the
    // catch.
    br.close();
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    }
  }

/**
 * Returns the same exception object unchanged, so the rethrow in each inner catch reaches the
 * outer handler with the original type and message.
 */
private static Exception wrapException(Exception e)
  {
  return e;
  }
}
