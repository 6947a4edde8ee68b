package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Export.TraceTableExport;
import com.BrasaLin.Action.Import.CsvTraceTableImporter;
import com.BrasaLin.Geometry.GeometryModel;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Windows.Action.RefractionComponent;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Refraction.Database.TablePathDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Represents a refraction project, managing input files, parameters, geometry,
 * database and trace table. Provides methods to open and manage project
 * resources, as well as to run actions and export traces.
 */
public class RefractionProject
{
  /// Counter read from the parameter file.
  protected int          revision = 0;

  /// The parameter tree for the project configuration.
  protected ParameterTree parameters;

  /// Path to the project parameter file.
  protected String parameterFilePath;

  protected int          pendingCount = 0;

  /// Indices for header columns in ensemble.
  protected int[]        headerIndices = new int[50];

  /// Data types for header columns.
  protected DataType[]   columnTypes   = new DataType[50];

  /// Indicates if a header column is real (double/float).
  protected boolean[]    columnIsReal  = new boolean[50];

  /// Header table loaded from the project.
  protected Table_Abstract headerTable;

  /// List of all file entries in the project.
  protected ArrayList<ProjectFileEntry> fileEntries = new ArrayList<>();

  /// Singleton instance of the RefractionProject.
  protected static RefractionProject    instance;

  /// Geometry model for the project.
  protected GeometryModel geometry     = new GeometryModel();

  /// Path to the geometry file.
  protected String        geometryFilePath;

  /// Polygons defined in the project.
  protected CurvePaintable polygons     = new CurvePaintable();

  /// Path to the polygon file.
  protected String         polygonFilePath = "";

  /// Queue of actions for the project.
  protected ActionQueue    actions      = new ActionQueue();

  /// The name of the project.
  protected String         projectName  = null;

  /// The full path to the project directory.
  protected String         projectPath;

  /// The output directory for project results.
  protected String         outputPath;

  /// The database connection for the project.
  protected DatabaseConnection database;

  /// The trace table associated with the project.
  protected TraceTable_Huge_Wrapper traceTable;

  /// Table containing trace headers.
  protected Table_Abstract    traceHeaders;

  /// Map from header ID to row index in the trace header table.
  protected HashMap_Integer   headerIdMap;

  /// The name of the source file being processed.
  public String   sourceFileName;

  /// The binary header for the current file.
  public Segy_FileHeader binaryHeader;

  /// The EBCDIC header bytes for the current file.
  public byte[]   ebcdicHeader;

  /// Interval of the depth profile.
  protected double   depthInterval;

  /// Coordinates of the depth profile.
  protected double[] depths;

  /// Values of the depth profile.
  protected double[] depthValues;

  /// Interval of the distance profile.
  protected double   distanceInterval;

  /// Coordinates of the distance profile.
  protected double[] distances;

  /// Values of the distance profile.
  protected double[] distanceValues;

  /// Indicates if the weighted average is valid.
  protected boolean  weightedAverageValid = false;

  /// The weighted average value (default 1.0).
  protected double   weightedAverage = 1.0;

  /// Gets the parameter tree for the project.
  public ParameterTree getParameters()
  {
    return parameters;
  }

  /// Gets the list of file entries in the project.
  public ArrayList<ProjectFileEntry> getFileEntries()
  {
    return fileEntries;
  }

  /// Returns the file path for a given file ID, or throws if not found.
  /**
   * @param fileId The file ID to search for.
   * @return The file path.
   * @throws Exception If the file ID is not found.
   */
  public String getFilePath(int fileId) throws Exception
  {
    try
    {
      for (ProjectFileEntry fileEntry : fileEntries)
      {
        if (fileEntry.id == fileId)
        {
          return fileEntry.fullPath;
        }
      }
      throw new Exception(stringTable[ 36] + fileId);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  /// Returns the maximum number of samples per trace for all data files in the project.
  /** @return The maximum samples per trace, or 0 if none. */
  public int getMaxSamplesPerTrace()
  {
    try
    {
      int result = 0;
      for (ProjectFileEntry pfe : fileEntries)
      {
        if (pfe.dataFile != null)
        {
          result = Math.max(result, pfe.dataFile.samplesPerTrace());
        }
      }
      return result;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return 0;
  }

  /// Protected constructor for singleton pattern.
  protected RefractionProject()
  {
  }

  /// Returns the singleton instance of RefractionProject, creating it if necessary.
  /**
   * @return The singleton RefractionProject instance.
   */
  public static RefractionProject getInstance()
  {
    try
    {
      if (instance == null)
      {
        instance = new RefractionProject();
      }
      return instance;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return null;
    }
  }

  /// Gets the geometry model for the project.
  /**
   * @return The geometry model.
   */
  public GeometryModel getGeometry()
  {
    return geometry;
  }

  /// Gets the file path for the geometry file.
  /**
   * @return The geometry file path.
   */
  public String getGeometryFilePath()
  {
    return geometryFilePath;
  }

  /// Gets the polygons defined in the project.
  /**
   * @return The polygons as a CurvePaintable.
   */
  public CurvePaintable getPolygons()
  {
    return polygons;
  }

  /// Saves the polygons to the polygon file and broadcasts a message.
  public void savePolygons()
  {
    try
    {
      polygons.save(polygonFilePath);
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Gets the action queue for the project.
  /**
   * @return The action queue.
   */
  public ActionQueue getActions()
  {
    return actions;
  }

  /// Opens the refraction window and locks it for refraction actions.
  public void openRefractionWindow()
  {
    try
    {
      IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
      RefractionComponent rc = (RefractionComponent)cm.showAndLockComponent(RefractionComponent.class.getName(), stringTable[ 9], stringTable[ 29]);
      rc.kind = RefractionComponent.Kind.Refraction;
      rc.show(null);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Runs the specified action in the project, clearing the queue and opening the refraction window.
  /**
   * @param action The action to run.
   */
  public void runAction(ActionBase action)
  {
    try
    {
      actions.clear();
      actions.add(action);
      openRefractionWindow();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Gets the project directory path.
  /**
   * @return The project directory.
   */
  public String getProjectPath()
  {
    return projectPath;
  }

  /// Gets the output directory path for the project.
  /**
   * @return The output directory path.
   */
  public String getOutputPath()
  {
    return outputPath;
  }

  /// Gets the database connection for the project.
  /**
   * @return The project database connection.
   */
  public DatabaseConnection getDatabase()
  {
    return database;
  }

  /// Gets the trace table associated with the project.
  /**
   * @return The trace table wrapper.
   */
  public TraceTable_Huge_Wrapper getTraceTable()
  {
    return traceTable;
  }

  /// Closes the trace table.
  public void closeTraceTable()
  {
     traceTable = null;
  }

  /// Opens or creates the trace table for the project at the project path.
  public void openTraceTable()
  {
    try
    {
      String path = projectPath + stringTable[ 22];
      traceTable = new TraceTable_Huge_Wrapper(path);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Runs the trace table export action and a subsequent CSV trace table importer action.
  public void runExportAction()
  {
    try
    {
      TraceTableExport fileAction = new TraceTableExport();
      fileAction.parameters.string_put(stringTable[ 30], stringTable[ 32]);
      CsvTraceTableImporter csvAction = new CsvTraceTableImporter();
      csvAction.parameters.string_put(stringTable[ 30], stringTable[ 26]);
      actions.clear();
      actions.add(fileAction);
      actions.add(csvAction);
      openRefractionWindow();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Gets the table containing trace headers.
  public Table_Abstract getTraceHeaders()
  {
    return traceHeaders;
  }

  /// Gets the map from header ID to row index in the trace header table.
  public HashMap_Integer getHeaderIdMap()
  {
    return headerIdMap;
  }

  /// Registers all columns from the header table into the ensemble dictionary.
  /**
   * @param e The ensemble to register columns into.
   * @param traceHeaders The trace header table.
   */
  protected void registerColumns(Ensemble e, Table_Abstract traceHeaders)
  {
    try
    {
      if (headerIndices.length <= traceHeaders.column_count())
      {
        headerIndices = new int[20 + traceHeaders.column_count()];
      }
      if (columnTypes.length <= traceHeaders.column_count())
      {
        columnTypes = new DataType[20 + traceHeaders.column_count()];
      }
      if (columnIsReal.length <= traceHeaders.column_count())
      {
        columnIsReal = new boolean[20 + traceHeaders.column_count()];
      }

      String traceHeadersName = traceHeaders.name();
      for (int ii = 0; ii < traceHeaders.column_count(); ii++)
      {
        String columnName = traceHeaders.column_name(ii);
        columnTypes[ii] = traceHeaders.column_type(ii);
        headerIndices[ii] = e.dictionary().addEntry(traceHeadersName, columnName, columnTypes[ii]);
        columnIsReal[ii] = columnTypes[ii] == DataType.Double || columnTypes[ii] == DataType.Float;
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /// Populates the ensemble's trace headers with values from the trace header table.
  /**
   * @param e The ensemble to populate.
   */
  public void populateHeaders(Ensemble e)
  {
    try
    {
      if (!e.dictionary().containsEntry(stringTable[ 17], stringTable[ 25]))
      {
        return;
      }
      int entryIndex = e.dictionary().getEntryIndex(stringTable[ 17], stringTable[ 25]);
      int rowIndex = e.dictionary().addEntry(stringTable[ 3], stringTable[ 37], DataType.Int);
      registerColumns(e, traceHeaders);
      for (int ii = 0; ii < e.traceCount(); ii++)
      {
        Column_Abstract columnAbstract = e.trace(ii).header();
        int row = columnAbstract.getInt(entryIndex);
        int trueRow = headerIdMap.get(row);
        columnAbstract.putInt(rowIndex, trueRow);
        for (int jj = 0; jj < traceHeaders.column_count(); jj++)
        {
          int index = headerIndices[jj];
          if (columnIsReal[jj])
          {
            columnAbstract.putDouble(index, traceHeaders.getDouble(trueRow, jj));
          }
          else
          {
            columnAbstract.putInt(index, traceHeaders.getInt(trueRow, jj));
          }
        }
      }
    }
    catch (Exception e1)
    {
      ExceptionMonitor.add(e1);
    }
  }

  /// Resets the trace flags of the ensemble and populates its headers.
  /**
   * @param e The ensemble to reset and populate.
   * @param other Unused.
   * @param validate Unused.
   */
  public void resetAndPopulate(Ensemble e, boolean other, boolean validate)
  {
    try
    {
      for (int ii = 0; ii < e.traceCount(); ii++)
      {
        e.trace(ii).t = false;
        e.trace(ii).l = false;
      }
      populateHeaders(e);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /// Computes and sets the depth start and end headers for each trace in the ensemble.
  /**
   * @param e The ensemble to process.
   */
  protected void computeDepthHeaders(Ensemble e)
  {
    try
    {
      e.dictionary().getEntryIndex(stringTable[ 8], stringTable[ 12]);
      int distIndex = e.dictionary().getEntryIndex(stringTable[ 17], stringTable[ 11]);
      int dsIndex = e.dictionary().addEntry(stringTable[ 17], stringTable[ 21], DataType.Double);
      int deIndex = e.dictionary().addEntry(stringTable[ 17], stringTable[ 4], DataType.Double);
      int sampleIndex = e.dictionary().getEntryIndex(stringTable[ 17], stringTable[ 40]);

      // Process each trace
      for (int ii = 0; ii < e.traceCount(); ii++)
      {
        EnsembleTrace et = e.trace(ii);
        double ds, de;
        int sampleNumber = et.header().getInt(sampleIndex);
        if (sampleNumber > 0)
        {
          ds = et.data().getFirstSampleCoord_WithShifts() + sampleNumber * et.data().getSampleInterval();
          de = ds + 20.0;
        }
        else
        {
          // Look up both values in the loaded profiles.
          double distance = et.header().getDouble(distIndex);
          int index = (int)(distance / distanceInterval);
          index = Math.max(0, index);
          index = Math.min(index, distanceValues.length - 1);
          ds = distanceValues[index];
          index = (int)(distance / depthInterval);
          index = Math.max(0, index);
          index = Math.min(index, depthValues.length - 1);
          de = depthValues[index];
        }
        et.header().putDouble(dsIndex, ds);
        et.header().putDouble(deIndex, de);
      }
    }
    catch (Exception e1)
    {
      ExceptionMonitor.add(e1);
    }
  }

  /// Loads a specific ensemble from the trace table and populates it with headers and data from files.
  /**
   * @param e The ensemble to load.
   * @param ensembleIndex The index of the ensemble to load.
   * @param loadData Whether to load data from files.
   */
  public void loadEnsemble(Ensemble e, int ensembleIndex, boolean loadData)
  {
    try
    {
      long t1 = System.currentTimeMillis();
      e.clearTraces(false);
      traceTable.populateEnsemble(e, stringTable[ 38], ensembleIndex, ensembleIndex);
      resetAndPopulate(e, true, true);
      if (loadData)
      {
        populateFromFiles(e, false, true);
      }
      computeDepthHeaders(e);
      long t2 = System.currentTimeMillis();
      System.out.println(stringTable[ 2] + Long.toString(t2 - t1));
    }
    catch (Exception e1)
    {
      ExceptionMonitor.add(e1);
    }
  }

  /// Populates the ensemble with data from all data files in the project.
  /**
   * @param e The ensemble to populate.
   * @param other Unused.
   * @param loadData Unused.
   */
  public void populateFromFiles(Ensemble e, boolean other, boolean loadData)
  {
    try
    {
      e.sortLong(0, stringTable[ 17], stringTable[ 5], stringTable[ 17], stringTable[ 0]);
      for (ProjectFileEntry pfe : fileEntries)
      {
        if (pfe.dataFile != null)
        {
          if (pfe.dataFile instanceof Segy)
          {
            Segy segy = (Segy)pfe.dataFile;
            segy.k = true;
            segy.populateEnsembleWithData(e, pfe.id);
            binaryHeader = segy.binaryHeader();
            sourceFileName = segy.fileName();
            ebcdicHeader = segy.ebcdicBytes();
          }
          else
          {
            pfe.dataFile.populateEnsembleWithData(e, pfe.id);
          }
        }
      }
    }
    catch (Exception e1)
    {
      ExceptionMonitor.add(e1);
    }
  }

  /// Opens a project by name, loads parameters, file entries, polygons, database, trace table, and velocity profiles.
  /**
   * @param projectName The name of the project to open.
   * @throws Exception If the project is already open or the path does not exist.
   */
  public void openProject(String projectName) throws Exception
  {
    String openName = this.projectName;
    try
    {
      if (this.projectName != null)
      {
        throw new Exception(stringTable[ 16]);
      }
      this.projectName = projectName;
      this.projectPath = SharedApplicationData.avoProjectPath() + "" + this.projectName;
      if (Tools_FileSystem.exists_path(projectPath))
      {
        parameterFilePath = projectPath + stringTable[ 13];
        parameters = new ParameterTree();
        parameters.read(parameterFilePath);
        revision = parameters.int_get(stringTable[ 10], 1);
        parameters.int_put(stringTable[ 51], revision + 1);
        String databaseType = parameters.string_get(stringTable[ 41], stringTable[ 48]);
        outputPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, stringTable[ 23]);
        loadFileEntries(true);
        polygonFilePath = projectPath + stringTable[ 34];
        polygons.load(polygonFilePath);
        String dbPath = projectPath + stringTable[ 31];
        database = JdbcUtils.createDatabase(databaseType, false, dbPath);
        loadHeaderTable();
        String traceTablePath = projectPath + stringTable[ 50];
        traceTable = new TraceTable_Huge_Wrapper(traceTablePath);
        loadVelocityProfile(stringTable[ 28], false);
        loadVelocityProfile(stringTable[ 14], true);
        computeWeightedAverage();
        geometryFilePath = projectPath + stringTable[ 35];
        geometry.load(geometryFilePath);
      }
      else
      {
        throw new Exception(stringTable[ 45]);
      }
    }
    catch (Exception e)
    {
      this.projectName = openName;
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  /// Loads a velocity profile from a text file and interpolates missing values.
  /**
   * @param velFileName The name of the velocity profile file.
   * @param isDistanceProfile True if this is a distance velocity profile, false for depth.
   */
  protected void loadVelocityProfile(String velFileName, boolean isDistanceProfile)
  {
    try
    {
      velFileName = projectPath + "" + velFileName;
      BufferedReader br = new BufferedReader(new FileReader(velFileName));
      String line = br.readLine();
      ArrayList<String> tokens = Tools_Strings.tokenizer_space(line, false);
      int rows = Integer.parseInt(tokens.get(0));
      double interval = Double.parseDouble(tokens.get(1));
      double[] coords = new double[rows];
      double[] vars = new double[rows];
      int ii = 0;
      int first = -9999;
      int last = 0;
      for (line = br.readLine(); line != null; line = br.readLine(), ++ii)
      {
        tokens = Tools_Strings.tokenizer_space(line, false);
        vars[ii] = Double.parseDouble(tokens.get(0));
        coords[ii] = Double.parseDouble(tokens.get(1));
        if (coords[ii] > 0.5)
        {
          if (first < 0)
          {
            first = ii;
          }
          last = ii;
        }
      }
      br.close();
      for (ii = last; ii < rows; ++ii)
      {
        vars[ii] = vars[last];
      }
      for (ii = 0; ii < first; ++ii)
      {
        vars[ii] = vars[first];
      }
      for (ii = first + 1; ii < last; ++ii)
      {
        if (coords[ii] < 0.5)
        {
          int i1;
          int i2;
          for (i1 = ii - 1; coords[i1] < 0.5; --i1)
          {
          }
          for (i2 = ii + 1; coords[i2] < 0.5; ++i2)
          {
          }
          double f2 = vars[i2];
          double f1 = vars[i1];
          double div = i2 - i1;
          double ymx = (f2 - f1) / div;
          double y0 = f2 - ymx * i2;
          vars[ii] = ymx * ii + y0;
        }
        System.out.println(String.format(stringTable[46], ii, (int)coords[ii], (float)vars[ii]));
      }
      if (isDistanceProfile)
      {
        distanceInterval = interval;
        distances = coords;
        distanceValues = vars;
      }
      else
      {
        depthInterval = interval;
        depths = coords;
        depthValues = vars;
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Loads the list of file entries from the header table and initializes data files if available.
  /**
   * @param errorDialog Whether to open the table path dialog and reload after the error message.
   * @throws Exception If an error occurs during loading.
   */
  public void loadFileEntries(boolean errorDialog) throws Exception
  {
    try
    {
      fileEntries.clear();
      String sourceType = parameters.string_get(stringTable[ 42]);
      sourceType.equalsIgnoreCase(stringTable[ 47]);
      sourceType.equalsIgnoreCase(stringTable[ 15]);
      headerTable = Table_Memory.readTable(projectPath, stringTable[ 19]);
      if (headerTable != null)
      {
        int id = headerTable.column_indexOfColumn(stringTable[ 49]);
        int fileName = headerTable.column_indexOfColumn(stringTable[ 6]);
        int directory = headerTable.column_indexOfColumn(stringTable[ 7]);
        boolean missing = false;
        for (int ii = 0; ii < headerTable.row_count(); ii++)
        {
          ProjectFileEntry pfe = new ProjectFileEntry();
          pfe.id = headerTable.getInt(ii, id);
          pfe.fileName = headerTable.getString(ii, fileName);
          pfe.directory = headerTable.getString(ii, directory);
          pfe.fullPath = pfe.directory + "" + pfe.fileName;
          if (Tools_FileSystem.exists_file(pfe.fullPath))
          {
            Segy segy = new Segy();
            segy.setFileName(pfe.fullPath);
            if (segy.isFileOK())
            {
              pfe.dataFile = segy;
            }
          }
          fileEntries.add(pfe);
        }
        if (missing)
        {
          JOptionPane.showMessageDialog(null, stringTable[ 44], "", JOptionPane.ERROR_MESSAGE);
          if (errorDialog)
          {
            new TablePathDialog();
            loadFileEntries(false);
          }
        }
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  /// Loads the trace header table from the database and creates the ID map.
  public void loadHeaderTable()
  {
    try
    {
      traceHeaders = database.openTable(stringTable[ 24], stringTable[ 43], 0);
      headerIdMap = traceHeaders.createMapID();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  /// Indicates whether the weighted average is valid.
  public boolean isWeightedAverageValid()
  {
    return weightedAverageValid;
  }

  /// Returns the weighted average.
  public double getWeightedAverage()
  {
    return weightedAverage;
  }

  /// Computes the weighted average of a trace header column.
  public void computeWeightedAverage()
  {
    try
    {
      weightedAverageValid = false;
      if (traceHeaders.column_exists(stringTable[ 1]))
      {
        double numTraces, tracesIn, value;
        traceHeaders.column_indexOfColumn(stringTable[ 18]);
        traceHeaders.column_indexOfColumn(stringTable[ 33]);
        int valueIndex = traceHeaders.column_indexOfColumn(stringTable[ 20]);
        int tracesIndex = traceHeaders.column_indexOfColumn(stringTable[ 39]);
        int tracesInIndex = traceHeaders.column_indexOfColumn(stringTable[ 27]);
        double sum = 0.0;
        double weight = 1e-20;
        for (int ii = 0; ii < traceHeaders.row_count(); ii++)
        {
          numTraces = traceHeaders.getDouble(ii, tracesIndex);
          tracesIn = traceHeaders.getDouble(ii, tracesInIndex);
          value = traceHeaders.getDouble(ii, valueIndex);
          if (value > 0.0 && tracesIn > 0.0 && numTraces > 0.0)
          {
            double rowWeight = tracesIn * numTraces;
            sum += rowWeight * value;
            weight += rowWeight;
          }
        }
        weightedAverage = sum / weight;
        weightedAverageValid = true;
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  // An entry in the RefractionProject table.
  public static class ProjectFileEntry
  {
    public String   fileName;
    public String   directory;
    public String   fullPath;
    public int      id;
    public ISeismicFile dataFile;

    private static boolean silent;

    static
    {
    if (!ProjectFileEntry.isSilent())
    {
    setSilent(true);
    }
    }

    public static void setSilent(boolean silent)
    {
    ProjectFileEntry.silent = silent;
    }

    public static boolean isSilent()
    {
    return ProjectFileEntry.silent;
    }

    public static boolean isLoud()
    {
    return !ProjectFileEntry.isSilent();
    }
    
  }

    /// Decoded string table.
    private static final String[] stringTable;
    
    static
    {
        String[] table = new String[52];
        int stringTableIndex = 0;
        String string = "";
        int stringLimit = string.length();
        char delim1 = 11;
        int key = 29;
        boolean lastBlock = false;
        int ii = -1;
        while (true)
        {
            ii++;
            String part = string.substring(ii, ii + delim1);
            char[] chars = part.toCharArray();
            for (int jj = 0; jj < chars.length; jj++)
            {
                int delim2 = 1;
                switch (jj % 7)
                {
                    case 0:
                        delim2 = 58;
                        break;
                    case 1:
                        delim2 = 23;
                        break;
                    case 2:
                        delim2 = 7;
                        break;
                    case 3:
                        delim2 = 25;
                        break;
                    case 4:
                        delim2 = 26;
                        break;
                    case 5:
                        delim2 = 87;
                        break;
                }
                chars[jj] = (char)(chars[jj] ^ (key ^ delim2));
            }
            table[stringTableIndex++] = (new String(chars)).intern();
            ii += delim1;
            if (ii < stringLimit)
            {
                delim1 = string.charAt(ii);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            // The second block is decoded with another key.
            lastBlock = true;
            string = "";
            stringLimit = string.length();
            delim1 = 11;
            ii = -1;
            key = 122;
        }
        stringTable = table;
        RefractionProject.instance = null; // Always done last.
    }
}
