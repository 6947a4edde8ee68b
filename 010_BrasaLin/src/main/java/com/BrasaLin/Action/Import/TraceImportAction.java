/*
 * Imports text trace files into in-memory point, node and trace tables and a disk-backed segment
 * store. It then copies the point, node and trace tables into a new JDBC database and saves a
 * summary parameter file. execute reads and checks the run parameters in a fixed order, creates
 * the output folders and table layouts, then passes each input file to importFile. importFile
 * turns marker-tagged point lines and node lines into rows; each node line becomes a segment from
 * the most recent point to that node, placed in a grid cell by gridConverter. The counters and
 * last point position are fields, so their values carry from one file to the next within a run.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.MemoryMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses the inherited parameters, cancelled, errorMessage and hasError; each read step records a
 * failure in errorMessage and hasError and returns false rather than throwing.
 */
public class TraceImportAction extends ActionBase
  {

  ////////////////////////////////////////////////////////////
  //                                                        //
  //   Variables                                            //
  //   1  = construction and initialization                 //
  //   2  = tables                                          //
  //                                                        //
  ////////////////////////////////////////////////////////////

  // 1. construction and initialization
  protected String basePath = "";
  protected String projectName = "";
  protected String outputPath = "";
  protected String tablePath = "";
  /**
   * Stays null until readInputFiles succeeds; execute iterates it in list order.
   */
  protected ArrayList<String> inputFiles = null;
  protected String gridSizeSetting = "";
  protected String runMode = "";
  /**
   * Bin size is set by readGridSize before any import; the converter places segment midpoints in
   * cells and is saved next to the output at the end.
   */
  protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

  // 2. tables
  protected Table_Abstract pointTable = new Table_Memory();
  protected HashMap_Integer pointIndex = new HashMap_Integer();
  /**
   * Column indices returned by column_append in createTables; importFile writes through them, so
   * createTables must run first.
   */
  protected int pointSeqColumn;
  protected int pointIdColumn;
  protected int pointFileColumn;
  protected int pointFlagColumn;
  protected int pointXColumn;
  protected int pointYColumn;
  protected int pointZ1Column;
  protected int pointZ2Column;
  protected int pointZ3Column;

  protected Table_Abstract nodeTable = new Table_Memory();
  /**
   * Maps a node id to its row in nodeTable, so each id is stored once however many node lines
   * repeat it.
   */
  protected HashMap_Integer nodeIndex = new HashMap_Integer();
  protected int nodeIdColumn;
  protected int nodeRefColumn;
  protected int nodeCountColumn;
  protected int nodeFlagColumn;
  protected int nodeXColumn;
  protected int nodeYColumn;
  protected int nodeValueColumn;

  protected Table_Abstract traceTable = new Table_Memory();
  protected int traceSeqColumn;
  protected int traceNameColumn;
  protected int traceDirColumn;

  protected Table_Abstract segmentTable = new Table_Memory();
  protected int segmentKindColumn;
  protected int segmentSeqColumn;
  protected int segmentFileColumn;
  protected int segmentPointColumn;
  protected int segmentNodeColumn;
  protected int segmentCellXColumn;
  protected int segmentCellYColumn;
  protected int segmentValueColumn;
  /**
   * Total segments over all files; unlike segmentTable.row_count it is never reset when a batch is
   * flushed to hugeTable.
   */
  protected int segmentCount = 0;
  /**
   * Receives segment rows in batches from segmentTable; it is finished and released in execute
   * once all files are read.
   */
  protected TraceTable_Huge hugeTable;

  /**
   * Sequence and position of the most recent point line; node lines pair with these to form a
   * segment.
   */
  protected int lastPointSeq;
  protected double lastX;
  protected double lastY;


  /**
   * Each counter is incremented before use, so the first file, segment or point gets 1000.
   */
  protected int fileCounter = 999;
  protected int segmentCounter = 999;
  protected int pointCounter = 999;

  private static final String[] strings;

  // decodes the packed string table
  static
    {
    // Holds up to 100 entries, and every other lookup reads strings[k] by index, so the order in
    // which chunks are stored fixes what each index returns.
    String[] decoded = new String[100];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // A chunk's length is held as a single char; after a chunk is consumed pos moves onto the next
    // length char, and the next pass steps one past it to the chunk's first char.
    char chunkLength = '\n';
    int pos = -1;
    outer:
    while (true)
      {
      // The first pass XORs with key 41 while stage is -1; once its chunks run out, the block
      // switches to key 8 and stage 0 for a second pass, which ends at case 0 by publishing the
      // array.
      int key = 41;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true)
        {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true)
          {
          if (charCount <= index)
            {
            // Interning lets equal entries share a single String instance.
            String value = new String(chars).intern();
            switch (stage)
              {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(pos);
                  break;
                  }
                strings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(pos);
                  continue outer;
                  }
                packed = "";
                packedLength = "".length();
                chunkLength = '\n';
                pos = -1;
                break;
              }
            key = 8;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            stage = 0;
            break;
            }
          char current = chars[index];
          int mask;
          // The mask cycles with the char position modulo 7 and is combined with the key; for
          // example position 9 gives 9 % 7 = 2, mask 93, and with key 41 the char is XORed with 41
          // ^ 93 = 116.
          switch (index % 7)
            {
            case 0:
              mask = 98;
              break;
            case 1:
              mask = 22;
              break;
            case 2:
              mask = 93;
              break;
            case 3:
              mask = 96;
              break;
            case 4:
              mask = 74;
              break;
            case 5:
              mask = 37;
              break;
            default:
              mask = 63;
              break;
            }
          chars[index] = (char) (current ^ (key ^ mask));
          index++;
          }
        }
      }
    }

  public TraceImportAction()
    {
    actionName = strings[46];
    actionFlags = 1024;
    }

  /**
   * Left empty: all reading and setup happen in execute on each run.
   */
  @Override
  protected void init()
    {
    }

  /**
   * Must run after execute has set outputPath, because tablePath is created beneath it. The order
   * of the column_append calls defines each table's column layout. Any failure is logged and
   * recorded in errorMessage and hasError, and the method returns false.
   */
  protected boolean createTables()
    {
    try
      {
      traceTable.setName(strings[22]);
      traceSeqColumn = traceTable.column_append(strings[51], DataType.Int);
      traceNameColumn = traceTable.column_append(strings[64], DataType.Text);
      traceDirColumn = traceTable.column_append(strings[10], DataType.Text);

      segmentTable.setName(strings[1]);
      segmentKindColumn = segmentTable.column_append(strings[6], DataType.Int);
      segmentSeqColumn = segmentTable.column_append(strings[35], DataType.Int);
      segmentFileColumn = segmentTable.column_append(strings[78], DataType.Int);
      segmentPointColumn = segmentTable.column_append(strings[83], DataType.Int);
      segmentNodeColumn = segmentTable.column_append(strings[2], DataType.Int);
      segmentCellXColumn = segmentTable.column_append(strings[61], DataType.Int);
      segmentCellYColumn = segmentTable.column_append(strings[59], DataType.Int);
      segmentValueColumn = segmentTable.column_append(strings[39], DataType.Float);
      tablePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[80]);
      // segmentTable is the layout template; segment rows are buffered there and appended to this
      // store in batches.
      hugeTable = new TraceTable_Huge(tablePath, strings[52], segmentTable, 8);


      nodeTable.setName(strings[72]);
      nodeIdColumn = nodeTable.column_append(strings[28], DataType.Int);
      nodeRefColumn = nodeTable.column_append(strings[25], DataType.Int);
      nodeCountColumn = nodeTable.column_append(strings[11], DataType.Int);
      nodeFlagColumn = nodeTable.column_append(strings[76], DataType.Int);
      nodeXColumn = nodeTable.column_append(strings[62], DataType.Double);
      nodeYColumn = nodeTable.column_append(strings[15], DataType.Double);
      nodeValueColumn = nodeTable.column_append(strings[38], DataType.Double);

      pointTable.setName(strings[94]);
      pointSeqColumn = pointTable.column_append(strings[34], DataType.Int);
      pointIdColumn = pointTable.column_append(strings[54], DataType.Int);
      pointFileColumn = pointTable.column_append(strings[91], DataType.Int);
      pointFlagColumn = pointTable.column_append(strings[98], DataType.Int);
      pointXColumn = pointTable.column_append(strings[53], DataType.Double);
      pointYColumn = pointTable.column_append(strings[70], DataType.Double);
      pointZ1Column = pointTable.column_append(strings[65], DataType.Double);
      pointZ2Column = pointTable.column_append(strings[96], DataType.Double);
      pointZ3Column = pointTable.column_append(strings[14], DataType.Double);

      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  protected boolean readRunMode()
    {
    try
      {
      if (!parameters.string_exists(strings[93]))
        {
        errorMessage = strings[3];
        hasError = true;
        return false;
        }
      try
        {
        runMode = parameters.string_get(strings[31]);
        // Any value other than the one accepted (compared ignoring case) is replaced by a fixed
        // default, so runMode ends up as one of exactly two strings.
        if (!runMode.equalsIgnoreCase(strings[7]))
          {
          runMode = strings[89];
          }
        return true;
        }
      catch (Exception e)
        {
        // wrapException returns e unchanged, so this rethrow only routes the error to the outer
        // catch, which logs it and returns false.
        throw wrapException(e);
        }
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  protected boolean readGridSize()
    {
    try
      {
      if (!parameters.string_exists(strings[26]))
        {
        errorMessage = strings[77];
        hasError = true;
        return false;
        }
      try
        {
        gridSizeSetting = parameters.string_get(strings[95]);
        // As with runMode, only two settings can reach Pecos.gridSize: the accepted one or the
        // fixed default.
        if (!gridSizeSetting.equalsIgnoreCase(strings[79]))
          {
          gridSizeSetting = strings[36];
          }
        }
      catch (Exception e)
        {
        throw wrapException(e);
        }
      // The same size on both axes gives square cells for segment midpoints.
      double size = Pecos.gridSize(gridSizeSetting);
      gridConverter.setBinSize(size, size);
      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  protected boolean readInputFiles()
    {
    try
      {
      if (!parameters.stringList_exists(strings[37]))
        {
        errorMessage = strings[84];
        hasError = true;
        return false;
        }
      inputFiles = parameters.stringList_get(strings[37]);
      // An empty list is rejected with its own message. The names are not checked here; importFile
      // skips any that do not exist.
      if (inputFiles.size() < 1)
        {
        errorMessage = strings[44];
        hasError = true;
        return false;
        }
      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  /**
   * Needs projectName, so readProjectName must succeed first. Fails if either the bare project
   * folder or the output folder already exists, so a run never writes into an earlier import.
   */
  protected boolean validateOutputPath()
    {
    try
      {
      if (!parameters.string_exists(strings[97]))
        {
        errorMessage = strings[86];
        hasError = true;
        return false;
        }
      basePath = parameters.string_get(strings[30]);
      if (!Tools_FileSystem.exists_path(basePath))
        {
        errorMessage = strings[60];
        hasError = true;
        return false;
        }
      // basePath and projectName are joined with no separator added, so basePath is used exactly
      // as given.
      String instancePath = basePath + "" + projectName;
      outputPath = basePath + "" + projectName + strings[58];
      if (Tools_FileSystem.exists_path(outputPath))
        {
        errorMessage = strings[56];
        hasError = true;
        return false;
        }
      if (Tools_FileSystem.exists_path(instancePath))
        {
        errorMessage = strings[17];
        hasError = true;
        return false;
        }
      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  protected boolean readProjectName()
    {
    try
      {
      if (!parameters.string_exists(strings[57]))
        {
        errorMessage = strings[16];
        hasError = true;
        return false;
        }
      projectName = parameters.string_get(strings[99]);
      // Empty and one-character names fail: "A" is rejected and "AB" passes.
      if (projectName.length() <= 1)
        {
        errorMessage = strings[88];
        hasError = true;
        return false;
        }
      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  @Override
  public boolean execute(IProgressMonitor progressMonitor)
    {
    try
      {
    // set Action defaults
      String driver = strings[32];
      // The driver is set application-wide before any parameter is read, and the same value is
      // written to the summary file at the end.
      SharedApplicationData.singleton().setDatabaseDriver(driver);

    // read ALL parameters
      if (!readGridSize())
        {
        return false;
        }
      if (!readRunMode())
        {
        return false;
        }
      if (!readInputFiles())
        {
        return false;
        }
      if (!readProjectName())
        {
        return false;
        }
      if (!validateOutputPath())
        {
        return false;
        }


    // create table files
      outputPath = Tools_FileSystem.confirmSubDirectoryExists(basePath, projectName + strings[23]);
      if (!createTables())
        {
        return false;
        }

    // process each input file

      lastPointSeq = -999999;
      lastX = -999999;
      lastY = -999999;
      // fileNumber advances for every listed name, including those importFile skips as missing,
      // while fileCounter in importFile advances only for files that exist.
      int fileNumber = 1000;
      for (String fileName : inputFiles)
        {
        // After cancellation the loop still runs to the end of the list but imports nothing.
        if (!cancelled)
          {
          importFile(fileNumber, fileName, progressMonitor);
          fileNumber++;
          }
        }

    // database setup
      System.out.println(strings[48]);
      MemoryMonitor.singleton().print_runtime("");
      // Ends appending on the segment store and drops the reference; the wrapper then opens the
      // stored files at tablePath.
      hugeTable.finishedAppending(null);
      hugeTable = null;
      progressMonitor.setMessage_Level1(strings[81]);
      System.out.println(strings[13]);
      MemoryMonitor.singleton().print_runtime("");
      new TraceTable_Huge_Wrapper(tablePath);
      progressMonitor.setMessage_Level1(strings[9]);

      String jsPath = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[82]);
      String dbPath = Tools_FileSystem.confirmSubDirectoryExists(jsPath, strings[75]);

      // The trace table is saved as a file under outputPath as well as copied to the database
      // below.
      traceTable.saveToPath(outputPath);

      dbPath += strings[92];
      JdbcSession session = JdbcSupport.createDefault(false, dbPath);

      long t0 = System.currentTimeMillis();

      System.out.println(strings[4]);
      MemoryMonitor.singleton().print_runtime("");
      // Only the point, node and trace tables go into the database; segments stay in the files
      // under tablePath.
      session.createTable(pointTable);
      session.copyTable(pointTable, 0);

      System.out.println(strings[45]);
      MemoryMonitor.singleton().print_runtime("");
      session.createTable(nodeTable);
      session.copyTable(nodeTable, 0);

      session.createTable(traceTable);
      session.copyTable(traceTable, 0);

      long t1 = System.currentTimeMillis();
      // Prints the elapsed milliseconds for the three table copies.
      System.out.println(strings[41] + Long.toString(t1 - t0));


      // Each addColumn runs before the formatted statement that follows it, so the added column
      // exists when that statement runs; the format placeholders are filled with names from the
      // string table.
      session.addColumn(strings[43], strings[68], DataType.Bool);
      session.execute(String.format(strings[20], strings[68]));

      session.addColumn(strings[74], strings[68], DataType.Bool);
      session.execute(String.format(strings[19], strings[68]));

      session.addColumn(strings[43], strings[8], DataType.Double);
      session.execute(String.format(strings[33], strings[27], strings[65]));

      session.addColumn(strings[43], strings[18], DataType.Double);
      session.execute(String.format(strings[47], strings[21], strings[53]));

      session.addColumn(strings[43], strings[85], DataType.Double);
      session.execute(String.format(strings[47], strings[42], strings[70]));

      session.addColumn(strings[74], strings[27], DataType.Double);
      session.execute(String.format(strings[24], strings[27], strings[65]));

      session.addColumn(strings[74], strings[21], DataType.Double);
      session.execute(String.format(strings[12], strings[21], strings[53]));

      session.addColumn(strings[74], strings[42], DataType.Double);
      session.execute(String.format(strings[12], strings[42], strings[70]));

      
      
      String converterPath = outputPath + strings[63];
      // Saves the converter, with its bin size, next to the output so the same cell layout can be
      // reloaded.
      gridConverter.save(converterPath);


      ParameterTree output = new ParameterTree();
      Date now = new Date();
      String timestamp = now.toString();

      output.string_put(strings[69], driver);
      output.string_put(strings[95], gridSizeSetting);
      output.string_put(strings[31], runMode);

      output.bool_put(strings[0], false);
      output.bool_put(strings[49], true);
      output.bool_put(strings[90], true);

      // Point and node totals come from row_count, but the segment total comes from segmentCount,
      // because segmentTable is cleared after each flush and holds no rows here.
      output.int_put(strings[55], pointTable.row_count());
      output.int_put(strings[87], nodeTable.row_count());
      output.int_put(strings[71],  segmentCount);
      
      output.string_put(strings[50], strings[29]);
      // The timestamp is the default Date.toString form of the current time.
      output.string_put(strings[73], timestamp);

      final String name = outputPath + strings[66];
      output.save(name);
      
      // The database session is closed only on success; an exception earlier jumps straight to the
      // catch below.
      session.close();
      session = null;
      System.gc();
      return true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
    }

  /**
   * A missing file returns silently. Any exception is only logged, so hasError stays unset and
   * execute goes on to the next file. An exception, such as a bad number, stops reading the rest
   * of that file.
   */
  protected void importFile(int fileNumber, String rawFileName, IProgressMonitor progressMonitor)
    {
    try
      {
      if (!Tools_FileSystem.exists_file(rawFileName))
        {
        return;
        }
      String unixName = Tools_FileSystem.convertToUnixFileName(rawFileName);
      File file = new File(unixName);

      // Adds one trace row per existing file, keyed by fileCounter, which segment rows also carry.
      fileCounter++;
      int row = traceTable.row_increment();
      traceTable.putInt(row, traceSeqColumn, fileCounter);
      traceTable.putString(row, traceNameColumn, file.getName());
      traceTable.putString(row, traceDirColumn, file.getParent());



      final String PTS = strings[5];
      final String NDE = strings[40];


      BufferedReader in = new BufferedReader(new FileReader(rawFileName));
      String line = in.readLine();

      // Reading stops early, mid-file, once the action is cancelled.
      while ((line != null) && !cancelled)
        {
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        // A point line is the marker (any case) followed by at least six fields: id, x, y and
        // three more values. It also updates lastPointSeq, lastX and lastY, which later node lines
        // link to.
        if ((tokens.size() >= 7) && tokens.get(0).equalsIgnoreCase(PTS))
          {
          pointCounter++;
          lastPointSeq = pointCounter;
          int id = Integer.parseInt(tokens.get(1));
          lastX = Double.parseDouble(tokens.get(2));
          lastY = Double.parseDouble(tokens.get(3));
          double z1 = Double.parseDouble(tokens.get(4));
          double z2 = Double.parseDouble(tokens.get(5));
          double z3 = Double.parseDouble(tokens.get(6));
          row = pointTable.row_increment();
          pointTable.putInt(row, pointSeqColumn, pointCounter);
          pointTable.putInt(row, pointIdColumn, id);
          pointTable.putInt(row, pointFileColumn, fileNumber);
          pointTable.putInt(row, pointFlagColumn, 1);
          pointTable.putDouble(row, pointXColumn, lastX);
          pointTable.putDouble(row, pointYColumn, lastY);
          pointTable.putDouble(row, pointZ1Column, z1);
          pointTable.putDouble(row, pointZ2Column, z2);
          pointTable.putDouble(row, pointZ3Column, z3);

          // Reports running totals after each point line: segments so far, point rows and node
          // rows.
          String message = String.format(strings[67], segmentCount, pointTable.row_count(), nodeTable.row_count());
          progressMonitor.setMessage_Level1(message);
          }

        // This test is not an else branch, so every line is checked against both markers. A node
        // line needs the marker plus id, x, y, z and a value.
        if ((tokens.size() >= 6) && tokens.get(0).equalsIgnoreCase(NDE))
          {
          int nodeId = Integer.parseInt(tokens.get(1));
          double nodeX = Double.parseDouble(tokens.get(2));
          double nodeY = Double.parseDouble(tokens.get(3));
          double nodeZ = Double.parseDouble(tokens.get(4));
          double velocity = Double.parseDouble(tokens.get(5));

          // Only the first line seen for a node id adds a row, so its first coordinates are kept;
          // repeated ids still produce a segment below.
          if (!nodeIndex.containsKey(nodeId))
            {
            row = nodeTable.row_increment();
            nodeTable.putInt(row, nodeIdColumn, nodeId);
            nodeTable.putInt(row, nodeRefColumn, nodeId);
            nodeTable.putInt(row, nodeCountColumn, 1);
            nodeTable.putInt(row, nodeFlagColumn, 1);
            nodeTable.putDouble(row, nodeXColumn, nodeX);
            nodeTable.putDouble(row, nodeYColumn, nodeY);
            nodeTable.putDouble(row, nodeValueColumn, nodeZ);
            nodeIndex.put(nodeId, row);
            }

          // The segment's cell comes from the midpoint between the last point and this node; for
          // example, point (100, 20) and node (110, 30) give (105, 25), which is then binned.
          double seg_x = 0.5 * (nodeX + lastX);
          double seg_y = 0.5 * (nodeY + lastY);
          gridConverter.setWorldLocation(seg_x, seg_y);
          int cellX = gridConverter.binX;
          int cellY = gridConverter.binY;

          segmentCounter++;
          row = segmentTable.row_increment();
          
          segmentTable.putInt(row, segmentKindColumn, 0);
          
          segmentTable.putInt(row, segmentSeqColumn, segmentCounter);
          // Segments record fileCounter, while point rows record the fileNumber argument passed in
          // from execute.
          segmentTable.putInt(row, segmentFileColumn, fileCounter);
          segmentTable.putInt(row, segmentPointColumn, lastPointSeq);
          segmentTable.putInt(row, segmentNodeColumn, nodeId);
          segmentTable.putInt(row, segmentCellXColumn, cellX);
          segmentTable.putInt(row, segmentCellYColumn, cellY);
          segmentTable.putFloat(row, segmentValueColumn, (float) velocity);
  
          // The buffer is flushed once it passes 5000 rows, at 5001, and then cleared, so memory
          // stays bounded however long the file is.
          if (segmentTable.row_count() > 5000)
            {
            hugeTable.appendTable(segmentTable);
            segmentTable.row_clear(false);
            }
          
          segmentCount++;
          }
        line = in.readLine();
        }

      // Flushes the remaining rows, so every segment from this file reaches hugeTable before the
      // next file starts.
      if (segmentTable.row_count() > 0)
        {
        hugeTable.appendTable(segmentTable);
        segmentTable.row_clear(false);
        }

      in.close();
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }

  /**
   * Returns the given exception unchanged; callers throw the result.
   */
  private static Exception wrapException(Exception e)
    {
    return e;
    }
  }
