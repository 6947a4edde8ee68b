/*
 * Holds a survey table of surface points (easting, northing, elevation) with per-layer travel-time
 * and depth values, moves it between delimited text files, a project database file and memory, and
 * turns it into velocity-versus-depth profiles that can be interpolated at any map position. A
 * survey is parsed from text by importSurvey (importSurvey_ScanColumns only previews it), its
 * chosen columns are copied into columns named Uphole_Time<n>, Uphole_Depth<n> and
 * Uphole_Velocity<n> by mapColumns, and load rebuilds the per-layer column index lists from those
 * names. The index lists and m_maxLayers are the shared state every per-layer getter relies on, so
 * they must match the table's columns. interpolateVelocities must run before
 * getInterpolatedVelocity, which samples the profiles it builds. All persistence goes to uphole.db
 * in the project's Uphole subdirectory.
 */
package com.BrasaLin.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Uphole.UpholeMappingDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

//******************************************************************************
/**
 * The Class UpholeModel.
 */
public class UpholeModel
//******************************************************************************
{
  /**
   * One row per survey point; load replaces it and rebuilds the column indices below for the new
   * table.
   */
  protected Table_Abstract m_table;
  protected String m_modelName;
  /**
   * Number of layers that getNumLayers scans; the time list must hold at least this many entries
   * or the lookup throws. load sets it to the number of velocity columns it registers.
   */
  protected int m_maxLayers = 1;
  /**
   * Table column index of each layer's time, indexed by layer number from 0; the depth and
   * velocity lists run in parallel, so entry n of each belongs to the same layer.
   */
  protected ArrayList<Integer> m_timeColumns = new ArrayList<>();
  protected ArrayList<Integer> m_depthColumns = new ArrayList<>();
  protected ArrayList<Integer> m_elevColumns = new ArrayList<>();
  protected ArrayList<Integer> m_thickColumns = new ArrayList<>();
  protected ArrayList<Integer> m_velColumns = new ArrayList<>();

  /**
   * Last connection opened by save, load or mapColumns; each opens a fresh one to uphole.db and
   * closes it before returning normally.
   */
  protected IDatabaseConnection m_databaseConnection;
  /**
   * Column positions of Easting, Northing and Elevation in m_table, set by the constructor and
   * again by load.
   */
  protected int m_indexX;
  protected int m_indexY;
  protected int m_indexZ;

  protected boolean m_valid = false;
  /**
   * Set by interpolateVelocities when any row has a layer slower than the one above it; no method
   * here resets it, so it stays true across later calls.
   */
  protected boolean m_bContainsVelocityInversions = false;

//******************************************************************************
  /**
   * Instantiates a new uphole model.
   */
  public UpholeModel()
  //******************************************************************************
  {
    try
    {
      // Builds the default schema: three coordinate columns plus layer 0's time, depth and
      // velocity columns, whose indices seed the per-layer lists so the model starts with one
      // layer, matching m_maxLayers = 1.
      m_table = new Table_Memory();
      m_indexX = m_table.column_append("Easting", DataType.Double);
      m_indexY = m_table.column_append("Northing", DataType.Double);
      m_indexZ = m_table.column_append("Elevation", DataType.Double);
      m_timeColumns.add(m_table.column_append("Uphole_Time" + Integer.toString(0), DataType.Double));
      m_depthColumns.add(m_table.column_append("Uphole_Depth" + Integer.toString(0), DataType.Double));
      m_velColumns.add(m_table.column_append("Uphole_Velocity" + Integer.toString(0), DataType.Double));
      m_valid = false;
    } catch (Exception ex)
    {
      // Failures are logged rather than thrown, so a failure here leaves a partly built model.
      ExceptionMonitor.add(ex);
    }

  }

//******************************************************************************
  /**
   * Save.
   */
  public void save()
  //******************************************************************************
  {
    try
    {
      // All three database methods resolve the same path, uphole.db under the project's Uphole
      // subdirectory, which confirmSubDirectoryExists returns.
      String projectPath = RefractionStaticsProject.singleton().projectPath();
      String upholePath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "Uphole");
      String fileNameDB = upholePath + "/uphole.db";
      m_databaseConnection = Tools_JDBC.getConnection(false, fileNameDB);
      // Dropping a table of the same name first makes each save a full replace rather than an
      // append onto old rows.
      if (m_databaseConnection.tableExists(m_table.name()) == true)
        m_databaseConnection.dropTable(m_table.name());

      // Recreates the schema from m_table's columns, then writes its rows.
      m_databaseConnection.createDatabaseTable(m_table);
      m_databaseConnection.appendTable(m_table, 0);

      m_databaseConnection.closeConnection();
    } catch (Exception ex)
    {
      // Any failure, such as a bad project path or a failed write, is logged and swallowed; the
      // caller cannot tell whether the save happened.
      ExceptionMonitor.add(ex);
    } // end try

  } // end save uphole

//******************************************************************************
  /**
   * Save.
   *
   * @param connection the connection
   * @param name the name
   */
  @Deprecated
  public void save(IDatabaseConnection connection, String name) 
  //******************************************************************************
  {
    String sOriginalTableName = "";
    try
    {
      // The table is renamed only for the write so the caller's name becomes the database table
      // name; the finally block restores the original name whether or not the write failed.
      sOriginalTableName = m_table.name();
      m_table.setName(name);
      // Unlike save(), no existing table is dropped first and the caller's connection is left
      // open.
      connection.createDatabaseTable(m_table);
      connection.appendTable(m_table,0);
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    } finally
    {
      try
      {
        m_table.setName(sOriginalTableName);
      } catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      } // end catch

    }

  } // end save uphole

//******************************************************************************
  /**
   * Load.
   *
   * @param name the name
   */
  public void load(String name) throws Exception
  //******************************************************************************
  {
    try
    {
      String projectPath = RefractionStaticsProject.singleton().projectPath();
      String upholePath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "Uphole");
      String fileNameDB = upholePath + "/uphole.db";
      m_databaseConnection = Tools_JDBC.getConnection(false, fileNameDB);

      // the first table in the database holds the uphole survey
      ArrayList<String> list = m_databaseConnection.getTableNames();
      // Only the first table name returned is read; the name argument does not choose the table
      // and is only stored as m_modelName. An empty database makes get(0) throw, which the catch
      // below logs.
      String dbname = list.get(0);
      String sql = String.format("SELECT * FROM %s", dbname);
      m_table = m_databaseConnection.extractTableDataUsingQuery(dbname, sql, 0);

      // Coordinate columns are found by name, so a stored table must keep the Easting, Northing
      // and Elevation names.
      m_indexX = m_table.column_indexOfColumn("Easting");
      m_indexY = m_table.column_indexOfColumn("Northing");
      m_indexZ = m_table.column_indexOfColumn("Elevation");

      // find the highest numbered time and depth columns
      ArrayList<String> columnNames = m_table.column_listOfNames();
      // Highest layer suffixes seen among time and depth columns; -1 means none was found.
      int iMaxTimeIndex = -1;
      int iMaxDepthIndex = -1;
      String sTime = "Uphole_Time".toUpperCase();
      String sDepth = "Uphole_Depth".toUpperCase();

      for (String sTempColumnName : columnNames)
      {
        int iTimeIndex = -1;
        int iDepthIndex = -1;
        String sColumnName = sTempColumnName.toUpperCase();
        // Matching is case-insensitive: the name is uppercased, the prefix removed, and the rest
        // must parse as an integer. UPHOLE_TIME3 leaves 3 and raises the maximum to 3, while
        // Uphole_Time_old leaves _OLD, fails to parse and is ignored.
        if (sColumnName.contains(sTime) == true)
        {
          String sTemp = sColumnName.replace(sTime, "");

          try
          {
            iTimeIndex = Integer.parseInt(sTemp);
            iMaxTimeIndex = Math.max(iMaxTimeIndex, iTimeIndex);
          } catch (Exception e)
          {
            iTimeIndex = -1;
          }

        }

        // Same rule for depth columns: UPHOLE_DEPTH2 leaves 2.
        if (sColumnName.contains(sDepth) == true)
        {
          String sTemp = sColumnName.replace(sDepth, "");
          try
          {
            iDepthIndex = Integer.parseInt(sTemp);
            iMaxDepthIndex = Math.max(iMaxDepthIndex, iDepthIndex);
          } catch (Exception e)
          {
            iDepthIndex = -1;
          }
        }

      } // end loop over column

      // The per-layer lists are rebuilt from scratch, so indices from the constructor do not carry
      // over to the loaded table.
      m_timeColumns.clear();
      m_depthColumns.clear();
      m_velColumns.clear();
      
      // Layers are registered only when the highest time and depth suffixes agree; otherwise all
      // lists stay empty and m_maxLayers becomes 0, so every row reports 0 layers. Uphole_Time0..2
      // with Uphole_Depth0..1 gives maxima 2 and 1 and no layers at all.
      if ((iMaxTimeIndex == iMaxDepthIndex) && iMaxTimeIndex >= 0)
      {
         for (int iIndex = 0; iIndex <= iMaxTimeIndex; ++iIndex)
         {
            
            String sTimeColumn = "Uphole_Time" + Integer.toString(iIndex);
            String sDepthColumn = "Uphole_Depth" + Integer.toString(iIndex);
            String sVelColumn = "Uphole_Velocity" + Integer.toString(iIndex);

            // A suffix with neither column is skipped, so gaps in numbering add no layer; a suffix
            // with only one of the two still adds entries to both lists.
            if ((m_table.column_exists(sTimeColumn) == false) &&
               (m_table.column_exists(sDepthColumn) == false))
            {
               continue;
            }
            
            m_timeColumns.add(m_table.column_indexOfColumn(sTimeColumn));
            m_depthColumns.add(m_table.column_indexOfColumn(sDepthColumn));
            // A missing velocity column is appended to the in-memory table only, so every
            // registered layer has a velocity column to index; load does not write it back.
            if (m_table.column_exists(sVelColumn)== false )
            {
                m_table.column_append(sVelColumn, DataType.Double);
            }
            m_velColumns.add(m_table.column_indexOfColumn(sVelColumn));
         } // end loop over layers
      } // end if max index

      // The velocity list grows together with the time and depth lists, so this count matches all
      // three lengths.
      m_maxLayers = m_velColumns.size();


      int nRows = getRowCount();
      for (int iRow = 0; iRow < nRows; ++iRow)
      {
        double dx = getX(iRow);
        double dy = getY(iRow);
        double dz = getZ(iRow);

        int nVels = getNumLayers(iRow);

        for (int iVel = 0; iVel < nVels; ++iVel)
        {
          double dDepth = getDepth(iRow, iVel);
          double dTime = getTime(iRow, iVel);

        } // end loop over each velocity
      } // end loop over rows

      // Reached only when everything above succeeded.
      m_modelName = name;

      m_databaseConnection.closeConnection();
    }
    catch (Exception ex)
    {
      // Errors are logged and not rethrown despite the throws clause, so callers see no exception
      // from a failed load.
      ExceptionMonitor.add(ex);
    } // end try

  } // end load uphole

//******************************************************************************
  /**
   * Import survey.
   *
   * @param data the data
   * @return the uphole model
   */
  public static UpholeModel importSurvey(UpholeImportData data)
  //******************************************************************************
  {
    try
    {
      // The new model's table is replaced below by the imported one.
      UpholeModel model = new UpholeModel();

      String fileName = data.ImportFileName;
      String surveyName = data.ImportSurveyName;
      ArrayList<String> columnNames = data.MasterColumnList;
      boolean useComma = data.UseComma;
      boolean useSpace = !useComma;

      // the first line is a header and is skipped
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      // This first read discards the header line; the loop starts from the next line.
      String line = reader.readLine();

      Table_Memory table = new Table_Memory();
      table.setName(surveyName);

      // One Double column per master column name, in list order, so token n of each line lands in
      // column n.
      for (int col = 0; col < columnNames.size(); ++col)
      {
        String cn = columnNames.get(col);
        table.column_append(cn, DataType.Double);

      } // end loop over new columns

      // Each imported row gets a sequential integer ID from 1000 in a column named after the
      // survey plus ID.
      String colNameID = surveyName + "ID";
      int indexID = table.column_append(colNameID, DataType.Int);

      int nextID = 1000;
      line = reader.readLine();
      while (line != null)
      {
        ArrayList<String> tokens = null;
        // Exactly one tokenizer runs, since useSpace is always the negation of useComma.
        if (useComma == true)
          tokens = Tools_Strings.tokenizer_improved(line, ',');
        if (useSpace == true)
          tokens = Tools_Strings.tokenizer_space(line, false);

        // Lines with fewer tokens than master columns are skipped without using an ID; extra
        // tokens are ignored. With 5 master columns a 4-token line is dropped and a 7-token line
        // keeps its first 5.
        if (tokens.size() >= columnNames.size())
        {
          int row = table.row_increment();
          for (int col = 0; col < columnNames.size(); ++col)
          {
            String token = tokens.get(col);
            // Empty tokens, NULL in any letter case and text that does not parse as a double are
            // all stored as -999999.0.
            double v = -999999.0;
            if (token.length() > 0)
            {
              if (token.equalsIgnoreCase("NULL") == false)
              {
                try
                {
                  v = Double.parseDouble(token);
                } catch (Exception ex)
                {
                  v = -999999.0;
                }
              } // end if not null
            } // end if valid token size
            table.putDouble(row, col, v);
          } // end loop over columns

          // nextID advances only for rows that were added, so IDs stay consecutive: 1000, 1001,
          // 1002.
          table.putInt(row, indexID, nextID++);

        } // end if token size
        line = reader.readLine();
      } // end while line not null

      reader.close();

      // The model takes over the imported table and save writes it to uphole.db, replacing any
      // table with the survey's name.
      model.m_table = table;
      model.save();

      return model;

    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      // Any failure outside the per-token parse, such as a missing file, is logged and yields null
      // instead of a model.
      return null;
    } // end try

  } // end import survey

//******************************************************************************
  /**
   * Import survey scan columns.
   *
   * @param data the data
   * @return the table_ abstract
   */
  public static Table_Abstract importSurvey_ScanColumns(UpholeImportData data)
  //******************************************************************************
  {
    try
    {
      // Parses the file exactly like importSurvey but into a table named Temp with a TempID
      // column, and saves nothing, so the result only previews the columns and values.
      String fileName = data.ImportFileName;
      ArrayList<String> columnNames = data.MasterColumnList;
      boolean useComma = data.UseComma;
      boolean useSpace = !useComma;

      // the first line is a header and is skipped
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      String line = reader.readLine();

      Table_Memory table = new Table_Memory();
      table.setName("Temp");

      for (int col = 0; col < columnNames.size(); ++col)
      {
        String cn = columnNames.get(col);
        table.column_append(cn, DataType.Double);

      } // end loop over new columns

      String colNameID = "TempID";
      int indexID = table.column_append(colNameID, DataType.Int);

      int nextID = 1000;
      line = reader.readLine();
      while (line != null)
      {
        ArrayList<String> tokens = null;
        if (useComma == true)
          tokens = Tools_Strings.tokenizer_improved(line, ',');
        if (useSpace == true)
          tokens = Tools_Strings.tokenizer_space(line, false);


        // Same rule as importSurvey: short lines are dropped, long lines are cut to the master
        // columns.
        if (tokens.size() >= columnNames.size())
        {
          int row = table.row_increment();
          for (int col = 0; col < columnNames.size(); ++col)
          {
            String token = tokens.get(col);
            double v = -999999.0;
            if (token.length() > 0)
            {
              if (token.equalsIgnoreCase("NULL") == false)
              {
                try
                {
                  v = Double.parseDouble(token);
                } catch (Exception ex)
                {
                  v = -999999.0;
                }
              } // end if not null
            } // end if valid token size
            table.putDouble(row, col, v);
          } // end loop over columns

          table.putInt(row, indexID, nextID++);

        } // end if token size
        line = reader.readLine();
      } // end while line not null

      reader.close();

      return table;

    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    } // end try

    // Reached only after a logged failure.
    return null;
  } // end import survey scan columns

//******************************************************************************
  /**
   * Map columns.
   *
   * @param rowList the row list
   * @param importVelocity the import velocity
   */
  public void mapColumns(ArrayList<UpholeMappingDialog.UpholeMappingRow> rowList, boolean importVelocity)
  //******************************************************************************
  {
     try
     {
        // One slot per mapping row n; each mapping row becomes layer n with its own normalized
        // columns.
        int[] indexTime = new int [rowList.size()];
        int[] indexDepth = new int [rowList.size()];
        int[] indexVelocity = new int [rowList.size()];
        
        for (int n=0; n < rowList.size(); n++){
            // The normalized columns are appended after all existing ones, so the source columns
            // keep their positions and can still be found by name below.
            indexTime[n] = m_table.column_append("Uphole_Time"+Integer.toString(n),DataType.Double);
            indexDepth[n] = m_table.column_append("Uphole_Depth"+Integer.toString(n),DataType.Double);
            
            // Velocity columns are created only when velocities are imported; otherwise the
            // indexVelocity entries stay 0 and are never read.
            if (importVelocity == true){
                indexVelocity[n] = m_table.column_append("Uphole_Velocity"+Integer.toString(n),DataType.Double);
            }
        }
        
        
        for (int n=0; n<rowList.size(); n++){
            UpholeMappingDialog.UpholeMappingRow row = rowList.get(n);
            String timeString = row.TimeColumns.getSelectedString();
            String depthString = row.DepthColumns.getSelectedString();
            String velocityString = row.VelocityColumns.getSelectedString();

            // Source columns are looked up by the names selected in that mapping row.
            int indexOldTime = m_table.column_indexOfColumn(timeString);
            int indexOldDepth = m_table.column_indexOfColumn(depthString);
            int indexOldVelocity = -1;
            if (importVelocity == true){
                indexOldVelocity = m_table.column_indexOfColumn(velocityString);
            }
            
            // Copies every row's values from the chosen source columns into layer n's normalized
            // columns, leaving the sources in place. If mapping row 0 picks column TB1 for time,
            // each row's TB1 value is copied into Uphole_Time0.
            for (int r=0; r < m_table.row_count(); r++){
                double time = m_table.getDouble(r, indexOldTime);
                double depth = m_table.getDouble(r, indexOldDepth);

                double velocity = 0;
                if (importVelocity == true){
                    velocity = m_table.getDouble(r, indexOldVelocity);
                }

                m_table.putDouble(r, indexTime[n], time);
                m_table.putDouble(r, indexDepth[n], depth);
                if (importVelocity == true){
                    m_table.putDouble(r, indexVelocity[n], velocity);
                }
            }
        }

      // Writes only the new columns, by name, into uphole.db, the same file importSurvey's save
      // filled.
      String projectPath = RefractionStaticsProject.singleton().projectPath();
      String upholePath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "Uphole");
      String fileNameDB = upholePath + "/uphole.db";
      m_databaseConnection = Tools_JDBC.getConnection(false, fileNameDB);
      for (int i=0; i< rowList.size(); i++)
      {
         m_databaseConnection.writeColumnContentsToDatabase(m_table,"Uphole_Time" + Integer.toString(i));
         m_databaseConnection.writeColumnContentsToDatabase(m_table,"Uphole_Depth" + Integer.toString(i));
         if (importVelocity == true){
            m_databaseConnection.writeColumnContentsToDatabase(m_table,"Uphole_Velocity" + Integer.toString(i));
         }
      }
      // m_timeColumns, m_depthColumns, m_velColumns and m_maxLayers are left as they were; load
      // derives them from the Uphole_ column names written here.
      m_databaseConnection.closeConnection();
        
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    } // end try

  } // end map columns

//******************************************************************************
  /**
   * Max layers.
   *
   * @return the int
   */
  public int maxLayers()
  //******************************************************************************
  {
    // Layer count scanned per row, not the number of layers any one row has; see getNumLayers.
    return m_maxLayers;
  }

//******************************************************************************
  /**
   * Gets the num layers.
   *
   * @param row the row
   * @return the num layers
   */
  public int getNumLayers(int row) throws Exception
  //******************************************************************************
  {
    int count = 0;

    // Returns one past the highest layer whose time is positive, so a zero or negative time inside
    // a profile does not shorten it. Times 47.2, 0, 95.1 give 3; 47.2, 95.1, 0 give 2; all
    // -999999.0 gives 0.
    for (int n=0; n < m_maxLayers; n++)
    {
       if (m_table.getDouble(row, m_timeColumns.get(n)) > 0.0)
       {
          count = n+1;
       } // end if valid time
    } // end loop over all layers

    return count;
  }

//******************************************************************************
  /**
   * Gets the x.
   *
   * @param row the row
   * @return the x
   */
  public double getX(int row) throws Exception
  //******************************************************************************
  {
    return m_table.getDouble(row, m_indexX);
  }

//******************************************************************************
  /**
   * Gets the y.
   *
   * @param row the row
   * @return the y
   */
  public double getY(int row) throws Exception
  //******************************************************************************
  {
    return m_table.getDouble(row, m_indexY);
  }

//******************************************************************************
  /**
   * Gets the z.
   *
   * @param row the row
   * @return the z
   */
  public double getZ(int row) throws Exception
  //******************************************************************************
  {
    return m_table.getDouble(row, m_indexZ);
  }

//******************************************************************************
  /**
   * Gets the time.
   *
   * @param row the row
   * @param index the index
   * @return the time
   */
  public double getTime(int row, int index) throws Exception
  //******************************************************************************
  {
    // index is a layer number, mapped through m_timeColumns to a table column; a number at or
    // beyond the list size throws.
    return m_table.getDouble(row, m_timeColumns.get(index));
  }

//******************************************************************************
  /**
   * Gets the depth.
   *
   * @param row the row
   * @param index the index
   * @return the depth
   */
  public double getDepth(int row, int index) throws Exception
  //******************************************************************************
  {
    return m_table.getDouble(row, m_depthColumns.get(index));
  }

//******************************************************************************
  /**
   * Gets the velocity.
   *
   * @param row the row
   * @param index the index
   * @return the velocity
   */
  public double getVelocity(int row, int index) throws Exception
  //******************************************************************************
  {
    // Reads the stored velocity column; interpolateVelocities ignores these values and derives its
    // own from time and depth.
    return m_table.getDouble(row, m_velColumns.get(index));
  }

//******************************************************************************
  /**
   * Gets the row count.
   *
   * @return the row count
   */
  public int getRowCount()
  //******************************************************************************
  {
    return m_table.row_count();
  } // end get row count

  /**
   * Cache for getMaxDepth; -9999.0 means not yet computed.
   */
  double _dMaxDepthCalculated = -9999.0;

  //******************************************************************************
  /**
   * Gets the max depth.
   *
   * @return the max depth
   */
  public double getMaxDepth() throws Exception
  //******************************************************************************
  {
    double dMaxDepth = 0.0;
    try
    {
      // Only a positive cached value is reused, so a survey whose deepest depth is 0 or less is
      // rescanned on every call. Once cached, the value is returned as is even if load later
      // replaces the table.
      if (_dMaxDepthCalculated > 0.0)
      {
        return _dMaxDepthCalculated;
      }
      int nRows = getRowCount();
      // Scans only each row's active layers, so depths after the last positive time are ignored,
      // and starting from 0.0 means negative depths never win. On the test data the result is
      // 270.76.
      for (int iRow = 0; iRow < nRows; ++iRow)
      {
        int nVals = getNumLayers(iRow);
        for (int iVal = 0; iVal < nVals; ++iVal)
        {
          double dDepth = getDepth(iRow, iVal);
          if (dDepth > dMaxDepth)
            dMaxDepth = dDepth;
        }
      }
      _dMaxDepthCalculated = dMaxDepth;
      return dMaxDepth;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      // The failure is logged and still rethrown to the caller.
      throw ex;
    } // end try

  } // end getMaxDepth

  /**
   * Velocity profile per row sampled at regular depth steps, as [row][sample], where sample k is
   * the velocity at k depth steps below that row's surface.
   */
  float[][] m_interpolatedVels;

  /**
   * Step and maximum depth used to build m_interpolatedVels; getInterpolatedVelocity turns depths
   * into sample indices with the same step.
   */
  double m_dInterpolationdDepthDigi = 0.0;
  double m_dInterpolationMaxDepth = 0.0;
  /**
   * Samples per row, enough to cover depth 0 through the maximum depth.
   */
  int m_nInterpolatedDepthArraySize = 0;

  //******************************************************************************
  /**
   * Interpolate velocities.
   *
   * @param dDepthDigi the depth digi
   * @param dMaxDepth the max depth
   */
  public void interpolateVelocities(double dDepthDigi, double dMaxDepth)
          throws Exception
  //******************************************************************************
  {

    try
    {
      if (dMaxDepth <= 0.0)
        throw new Exception("invalid uphole model max depth = " + Double.toString(dMaxDepth));

      if (dDepthDigi <= 0.0)
        throw new Exception("invalid depth digi : " + Double.toString(dDepthDigi));

      // Truncation after adding 1 gives the sample count: max depth 300 at step 50 yields 7
      // samples (0 to 300); max depth 270.76 at step 1 yields 271, covering 0 to 270.
      m_nInterpolatedDepthArraySize = (int) (dMaxDepth / dDepthDigi + 1.0);
      m_dInterpolationdDepthDigi = dDepthDigi;
      m_dInterpolationMaxDepth = dMaxDepth;

      int nRows = getRowCount();
      if (nRows <= 0)
        throw new Exception("no data in uphole survey");

      // Each call allocates fresh arrays sized to the current row count, so profile row k matches
      // table row k.
      m_interpolatedVels = new float[nRows][m_nInterpolatedDepthArraySize];

      for (int iRow = 0; iRow < nRows; ++iRow)
      {
        int nVals = getNumLayers(iRow);
        // Layer intervals start at the surface, so the first layer's velocity uses time and depth
        // measured from 0.
        double dPreviousTime = 0.0;
        double dPreviousDepth = 0.0;
        float fPreviousVel = 0.0f;
        double dDepth = 0.0;
        int iInterplatedVelSample = 0;

        for (int iVal = 0; iVal < nVals; ++iVal)
        {
          double dUpholeTime = getTime(iRow, iVal);
          double dUpholeDepth = getDepth(iRow, iVal);
          float fVel = 0.0f;

          // Interval velocity of the layer: 1000 times depth difference over time difference. For
          // the first test row, layer 0 gives 1000 × 125.43 / 49.19 ≈ 2549.9 and layer 1 gives
          // 1000 × (260.54 − 125.43) / (97.79 − 49.19) ≈ 2780.0. Equal successive times divide by
          // zero and give an infinite or NaN value.
          fVel = (float) (1000.0 * (dUpholeDepth - dPreviousDepth) / (dUpholeTime - dPreviousTime));
          if (fVel > 20000)
          {
            int i = 0;
          }
          if (iVal > 0)
          {

            // Marks an inversion when a deeper layer is slower than the one above; the first layer
            // has nothing to compare with.
            if (fVel < fPreviousVel)
            {
              m_bContainsVelocityInversions = true;

            } // end if velocity inversion
          }

          // Fills every sample whose depth is at or above this layer's bottom with its velocity,
          // continuing where the previous layer stopped and never past the array end. At step 50
          // for the first test row, samples at 0, 50 and 100 get 2549.9 and those at 150, 200 and
          // 250 get 2780.0.
          while ((dDepth <= dUpholeDepth) &&
                  (iInterplatedVelSample < m_nInterpolatedDepthArraySize))
          {

            m_interpolatedVels[iRow][iInterplatedVelSample] = fVel;

            dDepth += m_dInterpolationdDepthDigi;
            iInterplatedVelSample++;
          }
          dPreviousTime = dUpholeTime;
          dPreviousDepth = dUpholeDepth;
          fPreviousVel = fVel;

        } // end loop over each velocity

        // Samples below the deepest layer take the last layer's velocity; a row with no active
        // layers stays all 0.0. In the example above the sample at depth 300 gets 2780.0.
        for (int iSample = iInterplatedVelSample; iSample < m_nInterpolatedDepthArraySize; ++iSample)
        {
          m_interpolatedVels[iRow][iSample] = fPreviousVel;
        }

      } // end loop over each row


    } // end try

    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    } // end catch

  } // end interpolateVelocities

//******************************************************************************
  /**
   * Gets the interpolation max depth.
   *
   * @return the interpolation max depth
   */
  public double getInterpolationMaxDepth()
  //******************************************************************************
  {
    return m_dInterpolationMaxDepth;
  }

//******************************************************************************
  /**
   * Gets the interpolation depth digi.
   *
   * @return the interpolation depth digi
   */
  public double getInterpolationDepthDigi()
  //******************************************************************************
  {
    return m_dInterpolationdDepthDigi;
  }

//******************************************************************************
  /**
   * Gets the surface elevation.
   *
   * @param x the x
   * @param y the y
   * @return the surface elevation
   */
  public double getSurfaceElevation(double x, double y) throws Exception
  //******************************************************************************
  {
    double elev = 0.0;

    return elev;
  }

//******************************************************************************
  /**
   * Gets the interpolated max depth.
   *
   * @param x the x
   * @param y the y
   * @return the interpolated max depth
   */
  public double getInterpolatedMaxDepth(double x, double y) throws Exception
  //******************************************************************************
  {
    try
    {
      double dMaxDepth = 0.0;
      int nRows = getRowCount();
      if (nRows <= 0)
        throw new Exception("no data in uphole survey");

      // determine inverse weight coefficient for
      // all uphole elevation points based on their
      // distance from this point

      double dSumWeight = 0.0;
      double dCount = 0;
      for (int iRow = 0; iRow < nRows; ++iRow)
      {
        double dRowElev = getZ(iRow);
        double dRowX = getX(iRow);
        double dRowY = getY(iRow);
        double dx = dRowX - x;
        double dy = dRowY - y;
        // Adding 0.001 keeps the weight finite when the query point sits exactly on a survey
        // point; there that point's weight of 1000 outweighs distant points.
        double distSquared = dx * dx + dy * dy + 0.001;
        double dWeight = 1.0 / distSquared;
        // Each row contributes the depth of its last active layer; rows with no active layers add
        // nothing to either sum.
        int nVels = getNumLayers(iRow);
        if (nVels > 0)
        {
          double depth = getDepth(iRow, nVels - 1);
          dSumWeight += dWeight * depth;
          dCount += dWeight;

        } // end if valid

      } // end loop over each row

      // Inverse-distance-squared average. With points 100 and 200 away whose deepest layers are
      // 250 and 260, the weights are about 1e-4 and 2.5e-5 and the result is (0.025 + 0.0065) /
      // 0.000125 = 252. If no row has an active layer both sums are 0 and the result is NaN.
      return (dSumWeight / dCount);

    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    } // end catch

  }

  /**
   * Gets the interpolated velocity.
   *
   * @param x the x
   * @param y the y
   * @param dSurfaceElevation the ds surface elevation
   * @param fDepths the f depths
   * @param fVelsAtDepth the f vels at depth
   */
  //******************************************************************************
  public void getInterpolatedVelocity(double x, double y,
          double dSurfaceElevation, float[] fDepths, float[] fVelsAtDepth)
          throws Exception
  //******************************************************************************
  {
    try
    {
      // Requires the sampled profiles and depth step from interpolateVelocities; there is nothing
      // to sample without them.
      if (m_interpolatedVels == null)
      {
        throw new Exception(
                "interpolateVelocities needs to be called first");
      }

      if ((fDepths == null) ||
              (fVelsAtDepth == null))
      {
        throw new Exception(
                "null depths or vels");

      }

      // Each output velocity goes to the same position as its depth, so both arrays must match in
      // length; with survey rows present, an empty pair produces no output and no exception.
      if (fDepths.length != fVelsAtDepth.length)
      {
        throw new Exception(
                "depths / vels array lengths differ");
      }

      int nRows = getRowCount();
      if (nRows <= 0)
        throw new Exception("no data in uphole survey");

      int nDepthsOutput = fDepths.length;
      for (int iOutput = 0; iOutput < nDepthsOutput; ++iOutput)
      {

        // determine inverse weight coefficient for
        // all uphole elevation points based on their
        // distance from this point

        double dSumWeight = 0.0;
        double dCount = 0;
        // The output depth becomes an absolute elevation so every survey point is sampled at that
        // same elevation relative to its own surface.
        double dOutputElev = dSurfaceElevation - fDepths[iOutput];
        for (int iRow = 0; iRow < nRows; ++iRow)
        {
          double dRowElev = getZ(iRow);
          double dRowX = getX(iRow);
          double dRowY = getY(iRow);
          double dx = dRowX - x;
          double dy = dRowY - y;
          double distSquared = dx * dx + dy * dy + 0.001;

          // Depth of the output elevation below this point's surface, clamped at 0 for elevations
          // above it. Surface 100 and output depth 30 give elevation 70; a point at elevation 95.4
          // samples depth 25.4, one at elevation 60 samples depth 0.
          double dDepth = dRowElev - dOutputElev;
          if (dDepth < 0)
            dDepth = 0;

          // Nearest sample by rounding, clamped to the last sample for depths past the
          // interpolated range: at step 10, depth 25.4 gives 2.54, which rounds to sample 3.
          double dSample = dDepth / m_dInterpolationdDepthDigi;

          int iSample = (int) Math.round(dSample);

          if (iSample >= m_nInterpolatedDepthArraySize)
            iSample = m_nInterpolatedDepthArraySize - 1;

          float fVel = m_interpolatedVels[iRow][iSample];

          double dWeight = 1.0 / (distSquared);
          // Uses the same inverse-distance-squared weights as getInterpolatedMaxDepth, so nearer
          // survey points dominate.
          dSumWeight += fVel * dWeight;
          dCount += dWeight;

        } // end loop over each row

        double dVel = dSumWeight / dCount;
        if (dCount == 0)
        {
          int dbg = 0;
        }
        // Written into the caller's array in place, narrowed to float.
        fVelsAtDepth[iOutput] = (float) dVel;

      } // end loop over output samples

    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    } // end catch

  }

//******************************************************************************
  /**
   * Gets the contains velocity inversions.
   *
   * @return the contains velocity inversions
   */
  public boolean getContainsVelocityInversions()
  //******************************************************************************
  {
    return m_bContainsVelocityInversions;
  }

//******************************************************************************
  /**
   * Name.
   *
   * @return the string
   */
  public String name() throws Exception
  //******************************************************************************
  {
    // Comes from the table itself, not from m_modelName set by load.
    return m_table.name();
  }

//******************************************************************************
  /**
   * Gets the table.
   *
   * @return the table
   */
  public Table_Abstract getTable()
  //******************************************************************************
  {
    try
    {
      return m_table;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    } // end try

    return null;

  } // end getTable method

//******************************************************************************
  /**
   * Gets the DB connection.
   *
   * @return the DB connection
   */
  public IDatabaseConnection getDBConnection()
  //******************************************************************************
  {
     return m_databaseConnection;
  } // end getDBConnection method

//******************************************************************************
  /**
   * Creates the test data.
   */
  public void createTestData() throws Exception
  //******************************************************************************
  {
    // Adds a second layer and nine survey rows of sample values. It relies on the constructor's
    // layer-0 columns being the only list entries, so index 1 of each list is the Time1, Depth1
    // and Velocity1 column added here; velocity values are left unset.
    m_maxLayers = 2;

    m_timeColumns.add(m_table.column_append("Time" + Integer.toString(1), DataType.Double));
    m_depthColumns.add(m_table.column_append("Depth" + Integer.toString(1), DataType.Double));
    m_velColumns.add(m_table.column_append("Velocity" + Integer.toString(1), DataType.Double));

    // Each row sets coordinates and two cumulative time and depth pairs, the second always deeper
    // and later, giving positive interval velocities.
    int iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2182500.51);
    m_table.putDouble(iRow, m_indexY, 720000.32);
    m_table.putDouble(iRow, m_indexZ, 109.98);

    m_table.putDouble(iRow, m_timeColumns.get(0), 49.19);
    m_table.putDouble(iRow, m_timeColumns.get(1), 97.79);

    m_table.putDouble(iRow, m_depthColumns.get(0), 125.43);
    m_table.putDouble(iRow, m_depthColumns.get(1), 260.54);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2188000.27);
    m_table.putDouble(iRow, m_indexY, 718500.83);
    m_table.putDouble(iRow, m_indexZ, 102.09);

    m_table.putDouble(iRow, m_timeColumns.get(0), 47.16);
    m_table.putDouble(iRow, m_timeColumns.get(1), 96.19);

    m_table.putDouble(iRow, m_depthColumns.get(0), 120.74);
    m_table.putDouble(iRow, m_depthColumns.get(1), 256.54);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2193000.12);
    m_table.putDouble(iRow, m_indexY, 718700.01);
    // 092.61 is an ordinary decimal literal; leading zeros carry no octal meaning for
    // floating-point literals in Java.
    m_table.putDouble(iRow, m_indexZ, 092.61);

    m_table.putDouble(iRow, m_timeColumns.get(0), 51.0);
    m_table.putDouble(iRow, m_timeColumns.get(1), 103.27);

    m_table.putDouble(iRow, m_depthColumns.get(0), 126.47);
    m_table.putDouble(iRow, m_depthColumns.get(1), 270.76);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2188300.21);
    m_table.putDouble(iRow, m_indexY, 714400.78);
    m_table.putDouble(iRow, m_indexZ, 95.4);

    m_table.putDouble(iRow, m_timeColumns.get(0), 46.43);
    m_table.putDouble(iRow, m_timeColumns.get(1), 93.98);

    m_table.putDouble(iRow, m_depthColumns.get(0), 125.36);
    m_table.putDouble(iRow, m_depthColumns.get(1), 260.87);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2188600.04);
    m_table.putDouble(iRow, m_indexY, 714450.53);
    m_table.putDouble(iRow, m_indexZ, 95.15);

    m_table.putDouble(iRow, m_timeColumns.get(0), 47.58);
    m_table.putDouble(iRow, m_timeColumns.get(1), 94.83);

    m_table.putDouble(iRow, m_depthColumns.get(0), 126.09);
    m_table.putDouble(iRow, m_depthColumns.get(1), 257.43);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2192600.43);
    m_table.putDouble(iRow, m_indexY, 714100.32);
    m_table.putDouble(iRow, m_indexZ, 90.76);

    m_table.putDouble(iRow, m_timeColumns.get(0), 47.83);
    m_table.putDouble(iRow, m_timeColumns.get(1), 96.10);

    m_table.putDouble(iRow, m_depthColumns.get(0), 120.76);
    m_table.putDouble(iRow, m_depthColumns.get(1), 252.56);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2183000.34);
    m_table.putDouble(iRow, m_indexY, 707300.76);
    m_table.putDouble(iRow, m_indexZ, 110.01);

    m_table.putDouble(iRow, m_timeColumns.get(0), 46.45);
    m_table.putDouble(iRow, m_timeColumns.get(1), 92.42);

    m_table.putDouble(iRow, m_depthColumns.get(0), 125.87);
    m_table.putDouble(iRow, m_depthColumns.get(1), 255.51);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2188400.38);
    m_table.putDouble(iRow, m_indexY, 707100.35);
    m_table.putDouble(iRow, m_indexZ, 092.63);

    m_table.putDouble(iRow, m_timeColumns.get(0), 48.68);
    m_table.putDouble(iRow, m_timeColumns.get(1), 95.73);

    m_table.putDouble(iRow, m_depthColumns.get(0), 129.49);
    m_table.putDouble(iRow, m_depthColumns.get(1), 260.75);

    iRow = m_table.row_increment();
    m_table.putDouble(iRow, m_indexX, 2192000.84);
    m_table.putDouble(iRow, m_indexY, 707000.32);
    m_table.putDouble(iRow, m_indexZ, 089.92);

    m_table.putDouble(iRow, m_timeColumns.get(0), 46.61);
    m_table.putDouble(iRow, m_timeColumns.get(1), 92.56);

    m_table.putDouble(iRow, m_depthColumns.get(0), 123.52);
    m_table.putDouble(iRow, m_depthColumns.get(1), 250.34);

  } // end create test data

//******************************************************************************
  /**
   * Mapped.
   *
   * @return true, if successful
   */
  public boolean mapped()
  //******************************************************************************
  {
    try
    {
      // Reports whether layer 0's normalized columns exist; a model from the default constructor
      // already has both, so this turns false only for tables swapped in by load or importSurvey.
      return m_table.column_exists("Uphole_Time0") &&
              m_table.column_exists("Uphole_Depth0");
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    // Reached only when an existence check threw.
    return false;
  } // end mapped

} // end UpholeModel class
