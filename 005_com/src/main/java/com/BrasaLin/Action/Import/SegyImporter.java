package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Math.LineFitter;
import debug.DebugFlags;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Reads SEG-Y files and writes their trace headers, ensemble headers and file list
 * into a project folder, together with a trace table and a SQL database built from
 * the header, ensemble and file tables.
 */
public class SegyImporter extends ActionBase
{

  /**
   * the base path where the user wants to put the project folder
   */
  protected String basePath = "";
  /**
   * the name of the subfolder for the project's contents
   */
  protected String subFolderName = "";
  /**
   * the output folder is where project information is stored.
   * This folder must exist before writing to it.
   */
  protected String outputFolder = "";

  /**
   * Path of the storage subfolder that holds the trace table
   */
  protected String storagePath = "";

  /**
   * the list of filenames to import
   */
  protected ArrayList<String> fileNames = null;

  /**
   * the list of files to import, dereferenced to SEG-Y class objects
   */
  protected ArrayList<Segy> segyFiles = new ArrayList<>();

  /**
   * Grid size name used for the bin size
   */
  protected String gridSizeName = "";

  /**
   * importer header tag
   */
  protected String headerTag = "";

  /**
   * sum of all trace counts in all of the files before actual load begins
   */
  protected long totalTraceCount = 0;

  /**
   * current total of traces imported
   */
  protected long importedTraceCount = 0;

  /**
   * the SEG-Y "environment" for the import session, holding information
   * which could differ between one SEG-Y file and another--this is the main
   * SEG-Y environment definition class and carries many parameters
   */
  protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

  /** Shared SEG-Y dictionary; when set it is used instead of a dictionary file */
  public Segy_Dictionary sharedSegyDictionary = null;

  /**
   * Grid parameters for binning the data and snapping traces to a grid
   */
  protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();

  //   Tables

  /**
   * the trace header table--one row for each trace
   */
  protected Table_Abstract headerTable = new Table_Memory();
  /**
   * tool that extracts info from headers and collects conflict counts
   */
  protected TableParser header_parser;

  /**
   * the ensemble header table--one row for each ensemble
   */
  protected Table_Abstract ensembleTable = new Table_Memory();
  /**
   * tool that extracts info from ensemble headers and collects conflict counts
   */
  protected TableParser ensembleParser;

  /**
   * the file table--one row for each file
   */
  protected Table_Abstract fileTable = new Table_Memory();

  /**
   * column holding the number of the file
   */
  protected int m_fileIndexCol;

  /**
   * column for the file name without path
   */
  protected int fileNameCol;

  /**
   * column for the file directory
   */
  protected int fileDirectoryCol;

  //   Trace table (the huge kind)

  /** the big new kind of trace table for storing all traces in one table */
  protected TraceTable_Huge traceTable;

  /**
   * running total of all traces appended with appendEnsemble()
   */
  protected long appendedTraceCount = 0;

  /**
   * current maximum header value seen for import job being processed;
   * initialized to Integer.MIN_VALUE for overwriting with larger values
   */
  protected int headerValueMax = Integer.MIN_VALUE;

  /**
   * current minimum header value seen for import job being processed;
   * initialized to Integer.MAX_VALUE for overwriting with smaller values
   */
  protected int headerValueMin = Integer.MAX_VALUE;

  /**
   * running number given to each imported file and written into its traces;
   * incremented once per file
   */
  protected int ensembleCounter = 999;

  //   Other
  /**
   * trace count limit, default of 999 traces
   */
  protected long tracesPerEnsemble = 999;

  /**
   * spacing used to snap points along the fitted line
   */
  double binSpacing = 20.0;

  /**
   * project creator
   */
  protected ProjectCreator projectCreator = null;

  /**
   * fits a line through the trace coordinates and projects points onto it
   */
  protected LineFitter lineFitter = new LineFitter();

  private static final String[] strings;

  static
  {
    // decode the string table
    String[] table = new String[100];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 14;
    int key = 14;
    int position = -1;
    boolean lastPart = false;
    while (true)
    {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int mask;
        switch (index % 7)
        {
          case 0:
            mask = 79;
            break;
          case 1:
            mask = 106;
            break;
          case 2:
            mask = 80;
            break;
          case 3:
            mask = 7;
            break;
          case 4:
            mask = 27;
            break;
          case 5:
            mask = 5;
            break;
          default:
            mask = 75;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      table[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < dataLength)
      {
        chunkLength = data.charAt(position);
        continue;
      }
      if (lastPart)
      {
        break;
      }
      data = "";
      dataLength = data.length();
      chunkLength = 6;
      key = 61;
      position = -1;
      lastPart = true;
    }
    strings = table;
  }

  public SegyImporter()
  {
    actionName = strings[51];
    memorySize = 1024;
  }

  @Override
  protected void clearState()
  {
  }

  /**
   * Names the file, ensemble and header tables, adds the file table columns,
   * creates the storage folder and the two parsers.
   *
   * @return true if successful
   */
  protected boolean prepareOutputTables()
  {
    try
    {
      //   File Table

      // open the file table
      fileTable.setName(strings[68]);

      // Create the concise file table that will be needed to complete ensemble and trace table details.
      m_fileIndexCol = fileTable.column_append(strings[12], DataType.Int);
      fileNameCol = fileTable.column_append(strings[46], DataType.Text);
      fileDirectoryCol = fileTable.column_append(strings[7], DataType.Text);

      storagePath = Tools_FileSystem.confirmSubDirectoryExists(outputFolder, strings[99]);

      // open the ensemble table
      ensembleTable.setName(strings[85]);
      // open the ensemble parser
      ensembleParser = new TableParser(ensembleTable);


      headerTable.setName(strings[34]);
      // open the header parser
      header_parser = new TableParser(headerTable);

      return true;
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

  }

  protected boolean checkInputsReady()
  {
    return true;
  }

  /**
   * Gets the bin size from the user and converts it to a grid
   *
   * @return true if successful
   */
  protected boolean configureBinSize()
  {
    // Verify the size
    try
    {
      if (parameters.string_exists(strings[91]) == false)
      {
        errorMessage = strings[64];
        hasError = true;

        return false;
      }
      else
      {
        try
        {
          gridSizeName = parameters.string_get(strings[91]);

          if (gridSizeName.equalsIgnoreCase(strings[61]) == false)
          {
            gridSizeName = strings[9];
          }
        }
        catch (Exception error)
        {
          throw error;
        }
      }

      double grid_size = Pecos.gridSize(gridSizeName);
      gridConversion.setBinSize(grid_size, grid_size);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

    return true;
  }

  /**
   * Collects information about the SEG-Y files
   *
   * @return true if at least one file is valid and information is retrieved
   */
  protected boolean loadSegyFiles()
  {
    boolean bDebug = DebugFlags.isDebug();
    try
    {
      //   access list of input files
      if (parameters.stringList_exists(strings[89]) == false)
      {
        errorMessage = strings[83];
        hasError = true;

        return false;
      }
      fileNames = parameters.stringList_get(strings[89]);

      // process each input file
      for (Iterator iterator = fileNames.iterator(); iterator.hasNext(); )
      {
        String file_name = (String) iterator.next();

        try
        {
          // process the file
          Segy segy_file = new Segy();
          segy_file.setFileName(file_name);
          boolean valid_file = segy_file.isFileOK();

          if (bDebug == true)
          {
            return true;
          }

          if (valid_file == true)
          {
            // set the file's environment to a common environment
            segy_file.setSegyDictionary(segyDictionary);
            segyFiles.add(segy_file);

            // accumulate the number of traces as the files are read and validated
            totalTraceCount += segy_file.traceCount();
          }
        } catch (Exception error)
        {
          throw error;
        }
      }

      // Explain the problem if no traces were available to import
      if (totalTraceCount < 1)
      {
        errorMessage = strings[88];
        hasError = true;

        return false;
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

    return true;
  }

  /**
   * Makes sure the path entered to contain the output folder exists
   * and that the output folder itself does not exist yet
   *
   * @return true if successful
   */

  protected boolean checkOutputDirectory()
  {
    try
    {
      // get the output directory path
      if (parameters.string_exists(strings[22]) == false)
      {
        errorMessage = strings[66];
        hasError = true;

        return false;
      }
      basePath = parameters.string_get(strings[74]);

      if (Tools_FileSystem.exists_path(basePath) == false)
      {
        errorMessage = strings[78];
        hasError = true;

        return false;
      }

      // be sure the target output directory doesn't exist

      outputFolder = basePath + "" + subFolderName;

      if (Tools_FileSystem.exists_path(outputFolder) == true)
      {
        errorMessage = strings[20];
        hasError = true;

        return false;
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

    return true;
  }

  /**
   * Gets the Segy_Dictionary, either the shared one or the one named in the parameters.
   *
   * @return true if successful
   */
  protected boolean loadSegyDictionary()
  {
    boolean bDebug = DebugFlags.isDebug();
    try
    {
      String path = "";

      if (sharedSegyDictionary != null)
      {
        // use the dictionary that was provided directly
        segyDictionary = sharedSegyDictionary;

        if (bDebug == false)
        {
          return true;
        }
      }

      // get the dictionary file's name
      if (parameters.string_exists(strings[87]) == false)
      {
        errorMessage = strings[71];
        hasError = true;

        return false;
      }
      path = parameters.string_get(strings[87]);
      segyDictionary.setOpenFileName(path);

      if (segyDictionary.isFileNameValid() == false)
      {
        errorMessage = strings[55];
        hasError = true;

        return false;
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

    return true;
  }


  /**
   * Reads the name of the output subfolder.  This is necessary in order to set
   * the project folder.
   *
   * @return true if successful
   */
  protected boolean readSubFolderName()
  {
    try
    {
      if (parameters.string_exists(strings[97]) == false)
      {
        errorMessage = strings[5];
        hasError = true;

        return false;
      }
      subFolderName = parameters.string_get(strings[2]);

      if (subFolderName.length() > 1)
      {
        return true;
      }
      else
      {
        errorMessage = strings[25];
        hasError = true;

        return false;
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }
  }

  /**
   * Executes the SegyImporter
   *
   * @param monitor the progress monitor which displays the progress
   * @return true if successful
   */
  @Override
  public boolean execute(IProgressMonitor monitor)
  {
    boolean bDebug = DebugFlags.isDebug();
    try
    {
      String type = strings[72];
      SharedApplicationData.singleton().setDatabaseDriver(type);


      // Initial check on input parameters
      if (configureBinSize() == false)
      {
        return false;
      }
      if (checkInputsReady() == false)
      {
        return false;
      }

      //   Read SEG-Y environment information which applies to the group of SEG-Y files
      if (loadSegyDictionary() == false)
      {
        return false;
      }

      //   SEG-Y files are used heavily in this action and information from scanning them is required first
      if (loadSegyFiles() == false)
      {
        return false;
      }

      // Get the subfolder name
      if (readSubFolderName() == false)
      {
        return false;
      }

      // check the output directory
      if (checkOutputDirectory() == false)
      {
        return false;
      }

      outputFolder = Tools_FileSystem.confirmSubDirectoryExists(basePath, subFolderName);

      if (prepareOutputTables() == false)
      {
        return false;
      }

      // Scan all files first so the line fit is known before importing.

      // process each file by scanning
      boolean completed = true;
      for (Iterator iterator = segyFiles.iterator(); iterator.hasNext(); )
      {
        Segy segy_file = (Segy) iterator.next();
        if (bDebug == true)
        {
          completed = false;
          break;
        }
        if (cancelled == false)
        {
          scanSegyFile(segy_file, monitor);
        }
      }

      if (completed)
      {
        lineFitter.fit();
      }

      // process each file by importing
      completed = true;
      for (Iterator iterator = segyFiles.iterator(); iterator.hasNext(); )
      {
        Segy segy_file = (Segy) iterator.next();
        if (bDebug == true)
        {
          completed = false;
          break;
        }
        if (cancelled == false)
        {
          importSegyFile(segy_file, monitor);
        }
      }

      // finish writing/close the trace table
      if (completed)
      {
        traceTable.finishedAppending(null);
      }

      // quit if the user canceled during file processing
      if (cancelled == true)
      {
        Tools_FileSystem.deletePathIfExists(outputFolder);

        errorMessage = strings[65];
        hasError = true;

        return false;
      }

      traceTable = null;

      monitor.setMessage_Level1(strings[53]);
      //   Open the trace table once appending has finished
      new TraceTable_Huge_Wrapper(storagePath);

      monitor.setMessage_Level1(strings[45]);

      //   Nest the database two subfolders below the output folder
      String sql_path = Tools_FileSystem.confirmSubDirectoryExists(outputFolder, strings[32]);
      sql_path = Tools_FileSystem.confirmSubDirectoryExists(sql_path, strings[40]);

      fileTable.saveToPath(outputFolder);
      String db_fq_path = sql_path + "" + strings[48];
      Database db_session = JdbcTableTools.createDefaultSession(false, db_fq_path);

      { // scope
        long start_time = System.currentTimeMillis();

        db_session.createTable(headerTable);
        db_session.insertRows(headerTable, 0);
        db_session.createTable(ensembleTable);
        db_session.insertRows(ensembleTable, 0);
        db_session.createTable(fileTable);
        db_session.insertRows(fileTable, 0);

        long elapsed_time = System.currentTimeMillis();
        System.out.println(strings[95] + Long.toString(elapsed_time - start_time));

        //   Add indexed columns after all tables are in place

        db_session.addColumn(strings[90], strings[43], DataType.Bool);
        db_session.execute(String.format(strings[14], strings[6]));

        db_session.addColumn(strings[96], strings[6], DataType.Bool);
        db_session.execute(String.format(strings[39], strings[6]));

        db_session.addColumn(strings[34], strings[58], DataType.Double);
        db_session.execute(String.format(strings[75], strings[84], strings[73]));

        db_session.addColumn(strings[34], strings[52], DataType.Double);
        db_session.execute(String.format(strings[1], strings[82], strings[33]));

        db_session.addColumn(strings[34], strings[93], DataType.Double);
        db_session.execute(String.format(strings[1], strings[49], strings[80]));

        db_session.addColumn(strings[85], strings[84], DataType.Double);
        db_session.execute(String.format(strings[23], strings[84], strings[15]));

        db_session.addColumn(strings[85], strings[82], DataType.Double);
        db_session.execute(String.format(strings[11], strings[82], strings[19]));

        db_session.addColumn(strings[85], strings[49], DataType.Double);
        db_session.execute(String.format(strings[11], strings[49], strings[92]));
      } // scope

      // record the dictionary file name and save the grid information
      String dictionary_file_name = outputFolder + "" + strings[76] + Segy_Dictionary.FILE_EXTENSION;

      segyDictionary.setFileName(dictionary_file_name);

      String grid_file_name = outputFolder + "" + strings[69];
      gridConversion.save(grid_file_name);

      // save the import results as parameters for future reference
      ParameterTree p = new ParameterTree();

      Date now = new Date();
      String now_string = now.toString();

      p.string_put(strings[13], type);
      p.string_put(strings[29], gridSizeName);
      p.string_put(strings[3], headerTag);

      p.bool_put(strings[60], true);
      p.bool_put(strings[67], true);
      p.bool_put(strings[79], true);
      p.int_put(strings[26], headerTable.row_count());
      p.int_put(strings[94], ensembleTable.row_count());
      p.long_put(strings[28], appendedTraceCount);

      p.string_put(strings[17], strings[62]);
      p.string_put(strings[0], dictionary_file_name);
      p.string_put(strings[59], now_string);
      p.string_put(strings[57], now_string);
      p.string_put(strings[77], now_string);

      p.int_put(strings[37], headerValueMax);
      p.int_put(strings[44], headerValueMin);
      String file_name = outputFolder + "" + strings[4];
      p.save(file_name);

      // save conflict information
      file_name = outputFolder + "" + strings[47];
      header_parser.saveConflicts(file_name);
      file_name = outputFolder + "" + strings[8];
      ensembleParser.saveConflicts(file_name);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      errorMessage = error.getMessage();
      hasError = true;

      return false;
    }

    return true;
  }


  /**
   * Updates the minimum and maximum of a trace header value when the
   * ensemble dictionary contains the range entry.
   *
   * @param e_ensemble the ensemble whose traces are checked
   */
  protected void updateHeaderRange(Ensemble e_ensemble)
  {
    boolean bDebug = DebugFlags.isDebug();
    try
    {
      EnsembleHeaderDictionary ensemble_dict = e_ensemble.dictionary();

      if (ensemble_dict.containsEntry(strings[36], strings[38]) == false)
      {
        return;
      }

      EnsembleHeaderDictionary header_dict = e_ensemble.dictionary();
      int column_index = header_dict.getEntryIndex(strings[36], strings[70]);
      for (int xx = 0; xx < e_ensemble.traceCount(); xx++)
      {
        int value = e_ensemble.trace(xx).header().getInt(column_index);

        try
        {
          headerValueMax = Math.max(headerValueMax, value);
          headerValueMin = Math.min(headerValueMin, value);
        } catch (Exception error)
        {
          throw error;
        }
        if (bDebug == true)
        {
          break;
        }
      }
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Appends the supplied ensemble to the trace table.
   *
   * @param p_trace_start index of the first trace of the ensemble in its file
   * @param e_ensemble    the ensemble to append
   */
  protected void appendEnsemble(long p_trace_start, Ensemble e_ensemble)
  {
    try
    {
      try
      {
        updateHeaderRange(e_ensemble);

        //   Set the ensemble and trace header values

        Tools_Ensemble.setHeaderValue(e_ensemble, strings[27], strings[24], 0, 0, 0);

        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[98], 0, ensembleCounter, 0);

        //   number the traces starting from the first trace of the chunk
        Tools_Ensemble.setHeaderLong(e_ensemble, strings[36], strings[21], 0, p_trace_start, 1L);

        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[6], 0, 0, 0);

        header_parser.handleEnsemble(e_ensemble);
        ensembleParser.handleEnsemble(e_ensemble);

        // Fill in the value when the SEG-Y dictionary has no such entry.
        if (segyDictionary.hasEntry(strings[36], strings[18]) == false)
        {
          Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[41], 0, (int) -9999, 0);
        }
      } catch (Exception error)
      {
        throw error;
      }

      try
      {
        EnsembleHeaderDictionary ensemble_dict = e_ensemble.dictionary();

        // Test to see if the ensemble already contains the needed entries before adding them.
        if (ensemble_dict.containsEntry(strings[36], strings[41]) == false)
        {
          Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[41], 0, (int) -9999, 0);
        }
      } catch (Exception error)
      {
        throw error;
      }

      try
      {
        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[54], 0, -9999, 0);
        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[31], 0, -9999, 0);
        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[30], 0, -9999, 0);

        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[50], 0, -9999, 0);
        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[63], 0, -9999, 0);

        Tools_Ensemble.setHeaderValue(e_ensemble, strings[36], strings[10], 0, -9999, 0);

        Tools_Ensemble.computeInlineCrossline(e_ensemble, gridConversion);

        // Create the huge Trace Table from the first ensemble.
        if (traceTable == null)
        {
          traceTable = new TraceTable_Huge(storagePath, strings[36], e_ensemble, 6);
        }
      } catch (Exception error)
      {
        throw error;
      }

      long appended = traceTable.appendEnsemble(e_ensemble);

      // statistical purposes only here
      appendedTraceCount += appended;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Imports a file
   *
   * @param e_segyFile -- the file to import
   * @param monitor    -- the progress monitor
   */
  protected void importSegyFile(Segy e_segyFile, IProgressMonitor monitor)
  {
    boolean bDebug = DebugFlags.isDebug();

    try
    {
      if (cancelled == true)
      {
        return;
      }

      // here are all of the file characteristics
      String file_name = Tools_FileSystem.convertToUnixFileName(e_segyFile.fileName());
      File file = new File(file_name);

      // add a row to the file table for this file
      ensembleCounter++;

      int row = fileTable.row_increment();

      // store the running file number for the table index
      fileTable.putInt(row, m_fileIndexCol, ensembleCounter);
      // store the short file name without the path
      fileTable.putString(row, fileNameCol, file.getName());
      // store only the directory path without the file name
      fileTable.putString(row, fileDirectoryCol, file.getParent());

      // base the new ensemble on the common template
      Ensemble new_ensemble = new Ensemble();
      segyDictionary.prepareSeismicHeaderDictionary(new_ensemble.dictionary());

      // add an integer trace entry
      {
        EnsembleHeaderDictionary ensemble_dict = new_ensemble.dictionary();
        ensemble_dict.addEntry(strings[36], strings[12], DataType.Int);
      }

      // pre allocate the trace header data buffer for this file
      long trace_index = 0;

      int traces_per_chunk = 2000; // traces read per chunk
      int trace_size = e_segyFile.bytesPerTrace();
      int buffer_size = trace_size * traces_per_chunk;
      ByteBuffer buffer = ByteBuffer_Shared.buffer(0, buffer_size);

      buffer.order(e_segyFile.binaryHeader().byteOrder);

      // open the segy file for optional random access
      RandomAccessFile file_segy = new RandomAccessFile(e_segyFile.fileName(), "");

      while (true)
      {
        // see if we are done
        if (trace_index >= e_segyFile.traceCount())
        {
          break;
        }
        // see if the user wants to break out of the outer import loop
        if (cancelled == true)
        {
          break;
        }

        // determine the first trace and trace count to process
        long start_trace = trace_index;
        long end_trace = start_trace + traces_per_chunk - 1;
        end_trace = java.lang.Math.min(end_trace, e_segyFile.traceCount() - 1);

        long actual_traces = end_trace - start_trace + 1;

        if (actual_traces > Integer.MAX_VALUE)
        {
          try
          {
            throw new Exception(strings[35]);
          } catch (Exception error)
          {
            throw error;
          }
        }

        // remove the existing ensemble traces for re-use if needed, but no need to release memory
        new_ensemble.clearTraces(false);

        chunk:
        {
          if (actual_traces >= 1)
          {
            // seek to the first trace of the chunk, after the 3600 byte file headers
            long seek_position = 3600L + start_trace * trace_size;

            file_segy.seek(seek_position);

            //   read trace headers and data into memory
            int bytes_to_read = (int) (actual_traces * e_segyFile.bytesPerTrace());
            file_segy.read(buffer.array(), 0, bytes_to_read);

            for (int row_index = 0; row_index < actual_traces; row_index++)
            {
              EnsembleTrace new_trace = new_ensemble.addTrace();

              // For each trace add an offset to advance through all data in the chunk
              int position = row_index * e_segyFile.bytesPerTrace();
              try
              {
                segyDictionary.fillTraceHeader(buffer, position, new_trace.header());
              } catch (Exception error)
              {
                throw error;
              }
              if (bDebug == true)
              {
                break;
              }
            }

            // find the two critical trace headers
            int line_column_index;
            int point_column_index;

            EnsembleHeaderDictionary ensemble_dict;
            {
              ensemble_dict = new_ensemble.dictionary();
              line_column_index = ensemble_dict.getEntryIndex(strings[85], strings[19]);
            }

            ensemble_dict = new_ensemble.dictionary();
            point_column_index = ensemble_dict.getEntryIndex(strings[85], strings[92]);

            // add a column in which to store the binned point
            int bin_column_index = new_ensemble.dictionary().addEntry(strings[85], strings[86], DataType.Int);

            for (int row_index = 0; row_index < new_ensemble.traceCount(); row_index++)
            {
              EnsembleTrace trace = new_ensemble.trace(row_index);

              double shot_x_loc = trace.header().getDouble(line_column_index);
              double shot_y_loc = trace.header().getDouble(point_column_index);

              lineFitter.project(shot_x_loc, shot_y_loc);
              int bin_point_value = (int) (0.5 + lineFitter.distanceAlongLine / binSpacing);
              double idealized_shot_x_loc = bin_point_value * binSpacing;

              // compute the snapped point on the fitted line
              double bin_x_loc = idealized_shot_x_loc / java.lang.Math.sqrt(1.0 + (lineFitter.slope * lineFitter.slope));
              double bin_y_loc = bin_x_loc * lineFitter.slope + lineFitter.intercept;

              try
              {
                trace.header().putInt(bin_column_index, bin_point_value);

                // store the snapped coordinates
                trace.header().putDouble(line_column_index, bin_x_loc);
                trace.header().putDouble(point_column_index, bin_y_loc);
              } catch (Exception error)
              {
                throw error;
              }
              if (bDebug == true)
              {
                break;
              }

            }

            // find the two critical trace headers
            {
              ensemble_dict = new_ensemble.dictionary();
              line_column_index = ensemble_dict.getEntryIndex(strings[34], strings[19]);
            }
            point_column_index = ensemble_dict.getEntryIndex(strings[34], strings[92]);

            for (int row_index = 0; row_index < new_ensemble.traceCount(); row_index++)
            {
              EnsembleTrace trace = new_ensemble.trace(row_index);

              double shot_x_loc = trace.header().getDouble(line_column_index);
              double shot_y_loc = trace.header().getDouble(point_column_index);

              try
              {
                lineFitter.project(shot_x_loc, shot_y_loc);
                // store the projected coordinates
                trace.header().putDouble(line_column_index, lineFitter.projectedX);
                trace.header().putDouble(point_column_index, lineFitter.projectedY);
              } catch (Exception error)
              {
                throw error;
              }
              if (bDebug == true)
              {
                break chunk;
              }
            }

            // now that the ensemble is filled append its contents to the parts of the trace table
            appendEnsemble(start_trace, new_ensemble);
          }

          // add to the global trace count
          importedTraceCount += new_ensemble.traceCount();
        }

        String message = String.format(strings[42], importedTraceCount, headerTable.row_count(), ensembleTable.row_count());
        monitor.setMessage_Level1(message);
        message = String.format(strings[56], header_parser.totalConflicts(), ensembleParser.totalConflicts());
        monitor.setMessage_Level2(message);

        monitor.setPercentDone(100.0 * importedTraceCount / totalTraceCount);

        trace_index += traces_per_chunk;
        if (bDebug == true)
        {
          break;
        }
      }

      // done with this file

      file_segy.close();

      System.out.println(String.format(strings[16], importedTraceCount, headerTable.row_count(), ensembleTable.row_count()));

      // ensure that the modified ensemble is garbage collected
      System.gc();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Scans a file to determine where the bins go.
   * This will be used to prepare for importing the file.
   *
   * @param e_segyFile -- the file to scan
   * @param monitor    -- the progress monitor
   */
  protected void scanSegyFile(Segy e_segyFile, IProgressMonitor monitor)
  {
    boolean bDebug = DebugFlags.isScanEnabled();
    try
    {
      if (cancelled == true)
      {
        return;
      }

      // here are all of the file characteristics
      String file_name = Tools_FileSystem.convertToUnixFileName(e_segyFile.fileName());
      new File(file_name);

      // base the new ensemble on the common template
      Ensemble new_ensemble = new Ensemble();
      segyDictionary.prepareSeismicHeaderDictionary(new_ensemble.dictionary());

      // pre allocate the trace header data buffer for this file
      long trace_index = 0;
      int traces_per_chunk = 2000; // traces read per chunk

      int trace_size = e_segyFile.bytesPerTrace();
      int buffer_size = trace_size * traces_per_chunk;
      ByteBuffer buffer = ByteBuffer_Shared.buffer(0, buffer_size);

      buffer.order(e_segyFile.binaryHeader().byteOrder);

      // open the segy file for optional random access
      RandomAccessFile file_segy = new RandomAccessFile(e_segyFile.fileName(), "");

      while (true)
      {
        // see if we are done
        if (trace_index >= e_segyFile.traceCount())
        {
          break;
        }
        // see if the user wants to break out of the outer import loop
        if (cancelled == true)
        {
          break;
        }

        // determine the first trace and trace count to process
        long start_trace = trace_index;
        long end_trace = start_trace + traces_per_chunk - 1;
        end_trace = java.lang.Math.min(end_trace, e_segyFile.traceCount() - 1);

        long actual_traces = end_trace - start_trace + 1;

        if (actual_traces > Integer.MAX_VALUE)
        {
          try
          {
            throw new Exception(strings[81]);
          } catch (Exception error)
          {
            throw error;
          }
        }

        // remove the existing ensemble traces for re-use if needed, but no need to release memory
        new_ensemble.clearTraces(false);

        chunk:
        {
          if (actual_traces >= 1)
          {
            // seek to the first trace of the chunk, after the 3600 byte file headers
            long seek_position = 3600L + start_trace * trace_size;

            file_segy.seek(seek_position);

            //   read trace headers and data into memory
            int bytes_to_read = (int) (actual_traces * e_segyFile.bytesPerTrace());
            file_segy.read(buffer.array(), 0, bytes_to_read);

            for (int row_index = 0; row_index < actual_traces; row_index++)
            {
              EnsembleTrace new_trace = new_ensemble.addTrace();

              // For each trace add an offset to advance through all data in the chunk
              int position = row_index * e_segyFile.bytesPerTrace();
              try
              {
                segyDictionary.fillTraceHeader(buffer, position, new_trace.header());
              } catch (Exception error)
              {
                throw error;
              }
              if (bDebug == false)
              {
                break chunk;
              }
            }
          }

          if (new_ensemble.traceCount() >= 1)
          {

            // find the two critical trace headers
            int line_column_index;
            int point_column_index;
            {
              line_column_index = new_ensemble.dictionary().getEntryIndex(strings[34], strings[19]);
            }
            point_column_index = new_ensemble.dictionary().getEntryIndex(strings[34], strings[92]);

            // collect the coordinates of every trace for the line fit
            for (int row_index = 0; row_index < new_ensemble.traceCount(); row_index++)
            {
              EnsembleTrace trace = new_ensemble.trace(row_index);


              double shot_x_loc = trace.header().getDouble(line_column_index);
              double shot_y_loc = trace.header().getDouble(point_column_index);

              try
              {
                lineFitter.addPoint(shot_x_loc, shot_y_loc);
              } catch (Exception error)
              {
                throw error;
              }
              if (bDebug == false)
              {
                break chunk;
              }
            }
          }


          trace_index += traces_per_chunk;
        }


        if (bDebug == false)
        {
          break;
        }
      }

      // done with this file

      file_segy.close();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }


}
