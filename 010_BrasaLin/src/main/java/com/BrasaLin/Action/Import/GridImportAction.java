/*
 * Reads a tagged text file into in-memory tables of nodes, links, sections and vertices, and
 * expands two kinds of line records into evenly spaced cells. It then saves the tables as files
 * and as two database files, and builds a trace archive that pairs primary and secondary cells.
 * execute drives the run: it reads parameters, validates the output path, defines table schemas,
 * parses the file, saves, generates traces, and writes conversion settings plus a summary
 * parameter tree. The read and validate steps set errorMessage and hasError and return false to
 * stop the run, while parseInputFile and generateTraces only log exceptions to ExceptionMonitor.
 * Column-index fields are filled by setupTables, so it must run before any parse or trace step
 * uses them.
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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class GridImportAction extends ActionBase
{
  /**
   * Path and name settings filled by validatePaths, readRunName and setupTables; execute and
   * generateTraces read them later.
   */
  protected String baseDirectory = "";
  protected String runName = "";
  protected String outputDirectory = "";
  protected String traceDirectory = "";

  /**
   * Stays null until readInputFile finds the parameter, and parseInputFile opens it directly.
   */
  protected String inputFilePath = null;
  protected String gridSizeName = "";
  protected String outputMode = "";
  
  /**
   * Its bin size is set by readGridSize, recordTracePoint feeds it world positions, and execute
   * saves its settings at the end.
   */
  protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();
  
  // input node data
  protected Table_Abstract nodeTable = new Table_Memory();
  /**
   * These ints are column positions returned by column_append in setupTables, not data values;
   * every getInt and putInt on nodeTable uses them.
   */
  protected int nodeId, nodeType, nodeSequence, nodeLength, nodeFlag;
    
  // input link data
  protected Table_Abstract linkTable = new Table_Memory();
  protected int linkId, fromNodeId, toNodeId, linkLength, linkLanes, linkLabel;

  // input section data
  protected Table_Abstract sectionTable = new Table_Memory();
  protected int sectionLinkId, sectionFrom, sectionTo, sectionCount, sectionWidth;

  // input vertex data
  protected Table_Abstract vertexTable = new Table_Memory();
  protected int vertexGroupId, vertexIndex, vertexRow, vertexColumn, vertexSize;
    
  // PrimaryCell data
  protected Table_Abstract primaryCells = new Table_Memory();
  /**
   * primaryIndex maps a (group, column) pair to a row number in primaryCells; generateTraces fills
   * it before any trace lookup.
   */
  protected HashMap_Integer primaryLookup = new HashMap_Integer();
  protected HashMap_Integers<Integer> primaryIndex = new HashMap_Integers<Integer>();
  protected int primaryCellId, primaryColumn, primaryGroup, primaryFlag, primaryX, primaryY, primaryValue;
  
  // SecondaryCell data
  protected Table_Abstract secondaryCells = new Table_Memory();
  /**
   * secondaryIndex maps a (group, column) pair to a row number in secondaryCells and is built
   * together with primaryIndex.
   */
  protected HashMap_Integer secondaryLookup = new HashMap_Integer();
  protected HashMap_Integers<Integer> secondaryIndex = new HashMap_Integers<Integer>();
  protected int secondaryCellId, secondaryColumn, secondaryGroup, secondaryFlag, secondaryX, secondaryY, secondaryValue;

  // working trace data
  protected Table_Abstract traceTable = new Table_Memory();
  protected int traceRecordId;
  protected int traceFromId;
  protected int traceToId;
  protected int traceP;
  protected int traceQ;
  protected int traceValue;
  /**
   * traceCount counts trace rows written in the current generateTraces call and is saved in the
   * summary options.
   */
  protected int traceCount = 0;
  /**
   * traceSequence is incremented before each write, so starting at 999 makes the first trace
   * record id 1000.
   */
  protected int traceSequence = 999;
  
  // generated trace archive
  protected TraceTable_Huge traceWriter;
  
  public GridImportAction()
  {
    // actionName comes from the decoded string table, so the static initializer has already run
    // when this executes.
    this.actionName = stringTable[53];
    this.actionFlags = 1024;
  }
  
  /**
   * Does nothing, so tables, indexes and counters from an earlier run are not cleared by this
   * method.
   */
  @Override
  protected void reset()
  {
  }


  // setup table schemas
  protected boolean setupTables()
  {
    // catch any table errors
    try
    {
      // input components
      linkTable.setName(stringTable[63]);
      // Each column_append returns the new column's position, which is stored for the typed get
      // and put calls used later.
      linkId = linkTable.column_append(stringTable[79], DataType.Int);
      fromNodeId = linkTable.column_append(stringTable[1], DataType.Int);
      toNodeId = linkTable.column_append(stringTable[35], DataType.Int);
      linkLength = linkTable.column_append(stringTable[44], DataType.Float);
      linkLanes = linkTable.column_append(stringTable[48], DataType.Int);
      linkLabel = linkTable.column_append(stringTable[40], DataType.Text);

      nodeTable.setName(stringTable[22]);
      nodeId = nodeTable.column_append(stringTable[66], DataType.Int);
      nodeType = nodeTable.column_append(stringTable[31], DataType.Int);
      nodeSequence = nodeTable.column_append(stringTable[85], DataType.Int);
      nodeLength = nodeTable.column_append(stringTable[73], DataType.Float);
      nodeFlag = nodeTable.column_append(stringTable[71], DataType.Int);
      
      sectionTable.setName(stringTable[84]);
      // The section and vertex tables reuse the same string-table entries for column names as
      // several node columns (84, 66, 31, 85, 73), each in its own table.
      sectionLinkId = sectionTable.column_append(stringTable[84], DataType.Int);
      sectionFrom = sectionTable.column_append(stringTable[66], DataType.Int);
      sectionTo = sectionTable.column_append(stringTable[31], DataType.Int);
      sectionCount = sectionTable.column_append(stringTable[85], DataType.Int);
      sectionWidth = sectionTable.column_append(stringTable[73], DataType.Float);

      vertexTable.setName(stringTable[80]);
      vertexGroupId = vertexTable.column_append(stringTable[84], DataType.Int);
      vertexIndex = vertexTable.column_append(stringTable[66], DataType.Int);
      vertexRow = vertexTable.column_append(stringTable[31], DataType.Int);
      vertexColumn = vertexTable.column_append(stringTable[85], DataType.Int);
      vertexSize = vertexTable.column_append(stringTable[73], DataType.Float);

      traceTable.setName(stringTable[20]);
      traceRecordId = traceTable.column_append(stringTable[74], DataType.Int);
      traceFromId = traceTable.column_append(stringTable[0], DataType.Int);
      traceToId = traceTable.column_append(stringTable[81], DataType.Int);
      traceP = traceTable.column_append(stringTable[45], DataType.Int);
      traceQ = traceTable.column_append(stringTable[36], DataType.Int);
      traceValue = traceTable.column_append(stringTable[50], DataType.Float);
        
      // output components
      traceDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, stringTable[4]);
      // The writer takes traceTable's schema, which is why all trace columns are appended just
      // above.
      traceWriter = new TraceTable_Huge(traceDirectory, stringTable[41], traceTable, 8);
      
      secondaryCells.setName(stringTable[14]);
      secondaryCellId = secondaryCells.column_append(stringTable[12], DataType.Int);
      secondaryColumn = secondaryCells.column_append(stringTable[2], DataType.Int);
      secondaryGroup = secondaryCells.column_append(stringTable[3], DataType.Int);
      secondaryFlag = secondaryCells.column_append(stringTable[13], DataType.Int);
      secondaryX = secondaryCells.column_append(stringTable[34], DataType.Double);
      secondaryY = secondaryCells.column_append(stringTable[54], DataType.Double);
      secondaryValue = secondaryCells.column_append(stringTable[32], DataType.Double);
      
      // import components
      primaryCells.setName(stringTable[61]);
      primaryCellId = primaryCells.column_append(stringTable[62], DataType.Int);
      primaryColumn = primaryCells.column_append(stringTable[90], DataType.Int);
      primaryGroup = primaryCells.column_append(stringTable[39], DataType.Int);
      primaryFlag = primaryCells.column_append(stringTable[59], DataType.Int);
      primaryX = primaryCells.column_append(stringTable[43], DataType.Double);
      primaryY = primaryCells.column_append(stringTable[75], DataType.Double);
      primaryValue = primaryCells.column_append(stringTable[72], DataType.Double);
      
      return true;
    }
    catch (Exception ex1)
    {
      // Any schema or directory failure is logged, recorded in errorMessage and hasError, and
      // returned as false so execute stops.
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }
  
 
  protected boolean validatePaths()
  {
    // catch any file errors
    try
    {
      // determine output directory
      if (!parameters.string_exists(stringTable[89]))
      {  
        errorMessage = stringTable[51];
        hasError = true;
        return false;
      }        
      baseDirectory = parameters.string_get(stringTable[28]);
      // The base directory must already exist; unlike the output directory, it is never created
      // here.
      if (!Tools_FileSystem.exists_path(baseDirectory))
      {
        errorMessage = stringTable[65];
        hasError = true;
        return false;
      }
      
      // The empty string adds nothing, so the names are joined directly; for example a base of
      // "/data/" and a run name of "r1" give "/data/r1".
      outputDirectory = baseDirectory + "" + runName;
      // An existing output directory is rejected, so a run cannot write over an earlier run of the
      // same name.
      if (Tools_FileSystem.exists_path(outputDirectory))
      {
        errorMessage = stringTable[11];
        hasError = true;
        return false;
      }
      return true;
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }  
  
  
  protected boolean readMode()
  {
    // catch any errors
    try
    {
      // initialize the output mode from the options
      if (!parameters.string_exists(stringTable[9]))
      {  
        errorMessage = stringTable[5];
        hasError = true;
        return false;
      }        
      
      // determine the output mode based on input parameters
      try
      {
        outputMode = parameters.string_get(stringTable[9]);
        // Any value other than stringTable[18] (compared ignoring case) is replaced by
        // stringTable[7], so only two modes reach the rest of the run; a matching value keeps the
        // user's own casing.
        if (!outputMode.equalsIgnoreCase(stringTable[18]))
          outputMode = stringTable[7];
      }
      catch (Exception ex1)
      {
        // The rethrow only hands the exception to the outer catch, which records it as the error.
        throw ex1;
      }
      return true;
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }
  
  
  protected boolean readGridSize()
  {
    // catch any file errors
    try
    {
      // initialize the grid size from the options
      if (!parameters.string_exists(stringTable[57]))
      {  
        errorMessage = stringTable[8];
        hasError = true;
        return false;
      }        
      
      // determine the grid size based on input parameters
      try
      {
        gridSizeName = parameters.string_get(stringTable[57]);
        // Like readMode, any name other than stringTable[70] falls back to stringTable[16], so
        // Pecos.gridSize sees one of two names.
        if (!gridSizeName.equalsIgnoreCase(stringTable[70]))
          gridSizeName = stringTable[16];
      }
      catch (Exception ex1)
      {
        throw ex1;
      }
      double binSize = Pecos.gridSize(gridSizeName);
      // The same size is used on both axes, so grid bins are square.
      gridConverter.setBinSize(binSize, binSize);
      return true;
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }
  
  
  protected boolean readInputFile()
  {
    // catch any file errors
    try
    {
      // initialize the input file path
      if (!parameters.string_exists(stringTable[38]))
      {  
        errorMessage = stringTable[86];
        hasError = true;
        return false;
      }        
      inputFilePath = parameters.string_get(stringTable[37]);
      // The path must name an existing file, not a directory, before parsing is allowed.
      if (!Tools_FileSystem.exists_file(inputFilePath))
      {
        errorMessage = stringTable[29];
        hasError = true;
        return false;
      }
      return true;
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }  
  
 
  protected boolean readRunName()
  {
    // catch any file errors
    try
    {
      // initialize the run name
      if (!parameters.string_exists(stringTable[6]))
      {  
        errorMessage = stringTable[77];
        hasError = true;
        return false;
      }        
      runName = parameters.string_get(stringTable[33]);
      // Names shorter than two characters are rejected; for example "A" fails and "A1" passes.
      if (runName.length() > 1)
        return true;
      else
      {
        errorMessage = stringTable[46];
        hasError = true;
        return false;
      }
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }  
  
  @Override
  public boolean execute(IProgressMonitor monitor)
  {
    // catch any file errors
    try
    {
      // verify the grid cell size
      if (!readGridSize())
        return false;
      
      // verify the calculation mode
      if (!readMode())
        return false;
      
      // verify the input file
      if (!readInputFile())
        return false;

      // verify the run name
      if (!readRunName())
        return false;
      
      // verify the base directory
      if (!validatePaths())
        return false;
      
      // setup the tables
      if (!setupTables())
        return false;
         
      // parse the input file
      parseInputFile(monitor);
      
      // open the output directory
      String importDir = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, GridImportAction.stringTable[83]);
      String matrixDir = Tools_FileSystem.confirmSubDirectoryExists(importDir, GridImportAction.stringTable[69]);
      
      // save the input tables
      vertexTable.saveToPath(outputDirectory);
      sectionTable.saveToPath(outputDirectory);
      nodeTable.saveToPath(outputDirectory);
      linkTable.saveToPath(outputDirectory);
      
      // save the cell tables
      primaryCells.saveToPath(matrixDir);
      secondaryCells.saveToPath(matrixDir);
      
      // save the input tables to a database file
      String fileName = outputDirectory + GridImportAction.stringTable[24];
      // Each table is created in the database first and then exported, so the table must exist
      // before exportTable runs.
      JdbcSession drv1 = JdbcSupport.createDefault(false,fileName);
      drv1.createTable(vertexTable);
      drv1.exportTable(vertexTable, 0);
      drv1.createTable(sectionTable);
      drv1.exportTable(sectionTable, 0);
      drv1.createTable(nodeTable);
      drv1.exportTable(nodeTable, 0);
      drv1.createTable(linkTable);
      drv1.exportTable(linkTable, 0);
      
      // save the cell data
      fileName = matrixDir + stringTable[47];
      // A second database in the matrix directory holds only the two cell tables; the elapsed time
      // of that export is printed.
      drv1 = JdbcSupport.createDefault(false,fileName);
      long msEnds, msBegins = System.currentTimeMillis();    
      drv1.createTable(primaryCells);
      drv1.exportTable(primaryCells, 0);
      drv1.createTable(secondaryCells);
      drv1.exportTable(secondaryCells, 0);
      msEnds = System.currentTimeMillis();
      System.out.println(stringTable[52] + Long.toString(msEnds - msBegins));

      // generate the trace table
      generateTraces(monitor);
      
      // save the grid conversion parameters
      fileName = outputDirectory + stringTable[60];
      gridConverter.save(fileName);

      // Summary options record grid size, mode, three flags, the cell and trace counts of this
      // run, and the current time in Date.toString format.
      ParameterTree options = new ParameterTree();
      Date curDate = new Date();
      String curDateStr = curDate.toString();
      options.string_put(stringTable[23], gridSizeName);
      options.string_put(stringTable[87], outputMode);
      options.bool_put(stringTable[64], false);
      options.bool_put(stringTable[56], true);
      options.bool_put(stringTable[17], true);
      options.int_put(stringTable[30], primaryCells.row_count());
      options.int_put(stringTable[42], secondaryCells.row_count());
      options.int_put(stringTable[67], traceCount);
      options.string_put(stringTable[58], stringTable[15]);
      options.string_put(stringTable[55], curDateStr);
      fileName = outputDirectory + stringTable[19];
      options.save(fileName);

      return true;
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
      errorMessage = ex1.getMessage();
      hasError = true;
      return false;
    }
  }
  
  
  protected void recordTracePoint(int fromGroup, int fromCol, int toGroup, int toCol)
  {
    // catch any table errors
    try
    {
      // verify that trace value exists
      if (!primaryIndex.containsKey(fromGroup, fromCol)) return;
      if (!secondaryIndex.containsKey(toGroup, toCol)) return;
      
      // get the trace components
      int r1 = primaryIndex.get(fromGroup, fromCol);
      int r2 = secondaryIndex.get(toGroup, toCol);
      int cell1 = primaryCells.getInt(r1, this.primaryCellId);
      int cell2 = secondaryCells.getInt(r2, this.secondaryCellId);
      // The trace point sits midway between the two cells; for example x values of 10 and 20 give
      // 15, and y is handled the same way.
      double x = (primaryCells.getDouble(r1, primaryX) + secondaryCells.getDouble(r2, secondaryX)) * 0.5;
      double y = (primaryCells.getDouble(r1, primaryY) + secondaryCells.getDouble(r2, secondaryY)) * 0.5;
      // After setWorldLocation, the converter's P and Q fields are read and stored as the trace's
      // traceP and traceQ values.
      gridConverter.setWorldLocation(x,y);
      int cellP = gridConverter.P;
      int cellQ = gridConverter.Q;
      
      // write the trace point to the table
      traceSequence++;
      traceCount++;
      int r3 = traceTable.row_increment();
      try
      {
        traceTable.putInt(r3, traceRecordId, traceSequence);
        traceTable.putInt(r3, traceFromId, cell1);
        traceTable.putInt(r3, traceToId, cell2);
        traceTable.putInt(r3, traceP, cellP);
        traceTable.putInt(r3, traceQ, cellQ);
        // Every trace gets the same value of -9999 here; no measured value is written.
        traceTable.putFloat(r3, traceValue, -9999.0f);
        // Once the buffer holds more than 5000 rows (that is, at 5001) it is appended to the
        // archive and emptied, which keeps memory use bounded.
        if (traceTable.row_count() > 5000)
        {
          traceWriter.appendTable(traceTable);
          traceTable.row_clear(false);
        }
      }
      catch (Exception ex1)
      {
        throw ex1;
      }
    }
    catch (Exception ex1)
    {
      // Failures are logged and that one point is dropped; the calling loop in generateTraces
      // keeps going.
      ExceptionMonitor.add(ex1);
    }
  }
  


  protected void generateTraces(IProgressMonitor monitor)
  {
    // catch any file errors
    try
    {
      // progress message
      monitor.setMessage_Level1(stringTable[27]);

      // reset the trace sequence
      traceSequence = 999;
      traceCount = 0;
      
      // index the table
      for (int r1 = 0; r1 < primaryCells.row_count(); ++r1)
      {
        int gIndex = this.primaryCells.getInt(r1, primaryGroup);
        int gColumn = this.primaryCells.getInt(r1, primaryColumn);
        try
        {
          // The row number is the stored value and the group and column are the two keys.
          primaryIndex.put(new Integer(r1), gIndex, gColumn);
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
      }

      // index the table
      for (int r1 = 0; r1 < secondaryCells.row_count(); ++r1)
      {
        int gIndex = this.secondaryCells.getInt(r1, secondaryGroup);
        int gColumn = this.secondaryCells.getInt(r1, secondaryColumn);
        try
        {
          secondaryIndex.put(new Integer(r1), gIndex, gColumn);
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
      }
     
      // write the trace points for each vertex
      for (int r = 0; r < vertexTable.row_count(); ++r)
      {
        // Progress is based on vertex rows; for example row 5 of 20 reports 25 percent.
        double percentDone = 100.0 * r / vertexTable.row_count();
        monitor.setPercentDone(percentDone);

        int vGroup = vertexTable.getInt(r, vertexGroupId);
        int vId = vertexTable.getInt(r, vertexIndex);
        int vRow = vertexTable.getInt(r, vertexRow);
        int vFrom= vertexTable.getInt(r, vertexColumn);
        float vSize = vertexTable.getFloat(r, vertexSize);
        // Rounding can give 0 (a size of 0.4, for example), which would make the inner loop step
        // by zero and never end, so the step is raised to at least 1.
        int dVSize = Math.round(vSize);
        dVSize = Math.max(dVSize, 1);
        
        // determine the nearby transects
        for (int rLink = 0; rLink < sectionTable.row_count(); ++rLink)
        {
          // match the link
          int vLink = sectionTable.getInt(rLink, sectionLinkId);
          try
          {
            if (vLink != vGroup) continue;
          }
          catch (Exception ex1)
          {
            throw ex1;
          }

          // compare the from side
          int vLinkFrom = sectionTable.getInt(rLink, sectionFrom);
          int vLinkTo = sectionTable.getInt(rLink, sectionTo);
          int vLinkCount = sectionTable.getInt(rLink, sectionCount);
          float vLinkSize = sectionTable.getFloat(rLink, sectionWidth);
          int dLinkSize = Math.round(vLinkSize);
          dLinkSize = Math.max(dLinkSize, 1);
          
          // write the trace point falling along the straight line
          for (int c = vRow; c <= vFrom; c += dVSize)
          {
            for (int i = vLinkTo; i <= vLinkCount; i += dLinkSize)
            {
              // The vertex index and c form the primary (group, column) key, and the section's
              // from value and i form the secondary key.
              recordTracePoint(vId, c, vLinkFrom, i);
            }
          }
        }
        
        // Equals the running trace count for this call, so the message shows a cumulative total,
        // not a count per vertex.
        int sequence = traceSequence - 999;
        String message = String.format(GridImportAction.stringTable[26], sequence);
        System.out.println(message);
        monitor.setMessage_Level2(message);
      }
      
      // flush any final trace records
      if (traceTable.row_count() > 0)    
      {
        traceWriter.appendTable(traceTable);
        traceTable.row_clear(false);
      }
      traceWriter.finishedAppending(null);
      traceWriter = null;

      // progress message
      monitor.setMessage_Level1(GridImportAction.stringTable[82]);

      // Opens a wrapper over the finished trace directory; the result is not kept.
      new TraceTable_Huge_Wrapper(traceDirectory);
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
    }
  }
  
  
  protected void parseInputFile(IProgressMonitor monitor)
  {
    // catch any file errors
    try
    {
      // Reads the file one line at a time; each line is tokenized and tested against every record
      // kind in turn.
      BufferedReader reader = new BufferedReader(new FileReader(inputFilePath));
      String line = reader.readLine();

      // Group counters start at -9999, so vertex or section rows that appear before any group
      // header are stored with group -9999.
      int linkGroupCount = -9999;
      int vertexGroupCount = -9999;
      // Cell id counters start at 999 and are pre-incremented, so the first cell of each kind gets
      // id 1000 and ids keep rising across all lines of the file.
      int razorGroupCount = 999;
      int aerialGroupCount = 999;
      // Parsing ends at end of file or as soon as the inherited cancelled flag is set between
      // lines.
      while (line != null && !cancelled)
      {
        // parse the current line
        ArrayList<String> tokens = Tools_Strings.tokenizer(line);
        
        // identify the node data
        try
        {
          // A record is recognized by its first token, compared ignoring case, and a minimum token
          // count; extra tokens are ignored and shorter lines are skipped.
          if ((tokens.size() >= 6) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[76])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int v5 = Integer.parseInt(tokens.get(5));
            int r = this.nodeTable.row_increment();
            nodeTable.putInt(r, this.nodeId, v1);
            nodeTable.putInt(r, this.nodeType, v2);
            nodeTable.putInt(r, this.nodeSequence, v3);
            nodeTable.putFloat(r, this.nodeLength, v4);
            nodeTable.putInt(r, this.nodeFlag, v5);
          }
        }
        catch (Exception ex1)
        {
          // A malformed number escapes to the outer catch, which logs it and ends parsing; rows
          // already added stay in the tables.
          throw ex1;
        }
        
        // identify the link data
        try
        {
          if ((tokens.size() >= 7) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[21])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int v5 = Integer.parseInt(tokens.get(5));
            String v6 = tokens.get(6);
            int r = this.linkTable.row_increment();
            linkTable.putInt(r, this.linkId, v1);
            linkTable.putInt(r, this.fromNodeId, v2);
            linkTable.putInt(r, this.toNodeId, v3);
            linkTable.putFloat(r, this.linkLength, v4);
            linkTable.putInt(r, this.linkLanes, v5);
            linkTable.putString(r, this.linkLabel, v6);
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
        
        // identify the vertex group
        try
        {
          if ((tokens.size() >= 2) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[10])))
          {
            // Group header lines only set the group used by the vertex lines that follow; they
            // create no row.
            vertexGroupCount = Integer.parseInt(tokens.get(1));
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
        
        // identify the vertex data
        try
        {
          if ((tokens.size() >= 5) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[88])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int r = this.vertexTable.row_increment();
            // The group id comes from the latest header, not from the vertex line itself.
            vertexTable.putInt(r, this.vertexGroupId, vertexGroupCount);
            vertexTable.putInt(r, this.vertexIndex, v1);
            vertexTable.putInt(r, this.vertexRow, v2);
            vertexTable.putInt(r, this.vertexColumn, v3);
            vertexTable.putFloat(r, this.vertexSize, v4);
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
        
        // identify the section group
        try
        {
          if ((tokens.size() >= 2) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[49])))
          {
            // Section header lines set the link id stamped onto the transect rows that follow.
            linkGroupCount = Integer.parseInt(tokens.get(1));
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
        
        // identify the transect data
        try
        {
          if ((tokens.size() >= 5) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[25])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int r = this.sectionTable.row_increment();
            sectionTable.putInt(r, this.sectionLinkId, linkGroupCount);
            sectionTable.putInt(r, this.sectionFrom, v1);
            sectionTable.putInt(r, this.sectionTo, v2);
            sectionTable.putInt(r, this.sectionCount, v3);
            sectionTable.putFloat(r, this.sectionWidth, v4);
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }
        
        // identify the razor structures
        try
        {
          // A structure line gives a group, a column range from v2 to v3, a step v4, start and end
          // points, and a value. These lines fill secondaryCells, while the aerial lines below
          // fill primaryCells.
          if ((tokens.size() >= 10) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[68])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int dv4 = Math.round(v4);
            dv4 = Math.max(dv4, 1);
            double x1 = Double.parseDouble(tokens.get(5));
            double y1 = Double.parseDouble(tokens.get(6));
            double x2 = Double.parseDouble(tokens.get(7));
            double y2 = Double.parseDouble(tokens.get(8));
            double v9 = Double.parseDouble(tokens.get(9));
            double dx = 0.0;
            double dy = 0.0;
            // The slope is computed only when the range spans more than one column, which avoids
            // dividing by zero; a single column keeps the start point.
            if (v3 > v2)
            {
              dx = (x2 - x1) / (v3 - v2);
              dy = (y2 - y1) / (v3 - v2);
            }
            // For v2=10, v3=20 and a step of 4 this gives 1 + 10/4 = 3 cells at columns 10, 14 and
            // 18, and column 18 lies 80 percent of the way to the end point. Integer division
            // truncates toward zero, so v2=10, v3=5 gives -4 (no cells) with step 1 but one cell
            // with step 10.
            int iCount = 1 + (v3 - v2) / dv4;
            for (int i = 0; i < iCount; ++i)
            {
              ++razorGroupCount;
              int column = v2 + i * dv4;
              double x = x1 + dx * (column - v2);
              double y = y1 + dy * (column - v2);
              int r = this.secondaryCells.row_increment();
              try
              {
                // Each cell gets a new id, the line's group, a flag of 1 and the interpolated
                // position and value.
                secondaryCells.putInt(r, this.secondaryCellId, razorGroupCount);
                secondaryCells.putInt(r, this.secondaryColumn, column);
                secondaryCells.putInt(r, this.secondaryGroup, v1);
                secondaryCells.putInt(r, this.secondaryFlag, 1);
                secondaryCells.putDouble(r, secondaryX, x);
                secondaryCells.putDouble(r, secondaryY, y);
                secondaryCells.putDouble(r, secondaryValue, v9);
              }
              catch (Exception ex1)
              {
                throw ex1;
              }
            }
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }

        // identify the aerial structures
        try
        {
          // Aerial lines follow the same layout and spacing rules as the structures above, but
          // their cells go into primaryCells with ids from aerialGroupCount.
          if ((tokens.size() >= 10) && (tokens.get(0).equalsIgnoreCase(GridImportAction.stringTable[78])))
          {
            int v1 = Integer.parseInt(tokens.get(1));
            int v2 = Integer.parseInt(tokens.get(2));
            int v3 = Integer.parseInt(tokens.get(3));
            float v4 = Float.parseFloat(tokens.get(4));
            int dv4 = Math.round(v4);
            dv4 = Math.max(dv4, 1);
            double x1 = Double.parseDouble(tokens.get(5));
            double y1 = Double.parseDouble(tokens.get(6));
            double x2 = Double.parseDouble(tokens.get(7));
            double y2 = Double.parseDouble(tokens.get(8));
            double v9 = Double.parseDouble(tokens.get(9));
            double dx = 0.0;
            double dy = 0.0;
            if (v3 > v2)
            {
              dx = (x2 - x1) / (v3 - v2);
              dy = (y2 - y1) / (v3 - v2);
            }
            int iCount = 1 + (v3 - v2) / dv4;
            for (int i = 0; i < iCount; ++i)
            {
              ++aerialGroupCount;
              int column = v2 + i * dv4;
              double x = x1 + dx * (column - v2);
              double y = y1 + dy * (column - v2);
              int r = this.primaryCells.row_increment();
              try
              {
                primaryCells.putInt(r, this.primaryCellId, aerialGroupCount);
                primaryCells.putInt(r, this.primaryColumn, column);
                primaryCells.putInt(r, this.primaryGroup, v1);
                primaryCells.putInt(r, this.primaryFlag, 1);
                primaryCells.putDouble(r, primaryX, x);
                primaryCells.putDouble(r, primaryY, y);
                primaryCells.putDouble(r, primaryValue, v9);
              }
              catch (Exception ex1)
              {
                throw ex1;
              }
            }
          }
        }
        catch (Exception ex1)
        {
          throw ex1;
        }

        // read the next line
        line = reader.readLine();
      }
      // Closed only after a normal end of the loop.
      reader.close();
    }
    catch (Exception ex1)
    {
      ExceptionMonitor.add(ex1);
    }
  }
  
    
  /**
   * Built once when the class loads; names, messages and keys used throughout the class are looked
   * up here by index.
   */
  private static final String[] stringTable;
  // decode the string table from its two encoded blocks
  static 
  {
    // Holds 91 entries, filled in order as each chunk is decoded.
    String[] table = new String[91];
    int count = 0;
    String data = "";
    int length = "".length();
    // The first chunk length and seed are set here; after that, each chunk's length is read from
    // the character stored just before it.
    char chunk = 6;
    int pos = -1;
    int seed = 58;
    boolean lastBlock = false;
    while (true)
    {
      ++pos;
      char[] chars = data.substring(pos, pos + chunk).toCharArray();
      for (int i = 0; i < chars.length; ++i)
      {
        int key;
        // The key cycles through seven values by character position within the chunk, and each
        // character is XORed with seed XOR key.
        switch (i % 7)
        {
          case 0:
            key = 59;
            break;
          case 1:
            key = 61;
            break;
          case 2:
            key = 25;
            break;
          case 3:
            key = 1;
            break;
          case 4:
            key = 122;
            break;
          case 5:
            key = 125;
            break;
          default:
            key = 7;
            break;
        }
        chars[i] = (char)(chars[i] ^ (seed ^ key));
      }
      // Interning makes equal decoded strings share one instance.
      table[count++] = (new String(chars)).intern();
      // When the block has more data, the next character gives the next chunk length and pos is
      // moved past it by the pre-increment.
      if ((pos += chunk) < length)
      {
        chunk = data.charAt(pos);
        continue;
      }
      // The loop ends after the second block, and a different chunk length and seed are set up
      // before it starts.
      if (lastBlock)
        break;
      data = "";
      length = "".length();
      chunk = 10;
      pos = -1;
      seed = 52;
      lastBlock = true;
    }
    stringTable = table;
  }
}
