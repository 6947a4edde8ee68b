package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class Action_MergeProjects extends Action_Base {

  /**
   * Values added to one project's numbers during the merge; zero leaves them unchanged.
   * ProjectName is also the folder looked up under the statics project path.
   */
  public static class Entry {
    public String ProjectName = "";
    public int FFIDIncrement = 0;
    public int RecLineIncrement = 0;
    public int RecPointIncrement = 0;
    public int ShotLineIncrement = 0;
    public int ShotPointIncrement = 0;
  }

  // ************************************************************************
  // ************************************************************************
  // ***** Description of merge project list, exposed through gui ************
  // ************************************************************************
  // ************************************************************************

  public static class MergedProjectList extends AbstractTableModel {
    /**
     * Rows of the GUI table. Column 0 is the project name and columns 1 to 5 are the increments in
     * Entry field order. getColumnName, getValueAt and setValueAt must use the same numbering.
     */
    public ArrayList<Entry> ProjectList = new ArrayList<Entry>();

    /**
     * A null name throws, and the catch reports the column as locked.
     */
    public boolean columnLocked(String colName) {
      try {
        if (colName.equalsIgnoreCase("ProjectName")) {
          return true;
        }
        return false;
      } catch (Exception error) {
        ExceptionMonitor.add(error);
        return true;
      }
    }

    // *************************************************************
    @Override
    public void setValueAt(Object obj, int row, int col) {
      // Only String input is accepted; anything else is ignored. Column 0 never changes. Text that
      // is not an integer, or a row out of range, throws and is logged, leaving the Entry
      // unchanged.
      try {
        if (obj == null) {
          return;
        }
        String s;
        if (obj instanceof String) {
        } else {
          return;
        }
        s = (String) obj;

        Entry e = ProjectList.get(row);

        // ****** All others must be a number *****
        int v;
        if (col == 0) {
          return;
        } // ***** Project name ********
        v = Integer.parseInt(s);

        if (col == 1) {
          e.FFIDIncrement = v;
        }
        if (col == 2) {
          e.RecLineIncrement = v;
        }
        if (col == 3) {
          e.RecPointIncrement = v;
        }
        if (col == 4) {
          e.ShotLineIncrement = v;
        }
        if (col == 5) {
          e.ShotPointIncrement = v;
        }
      } catch (Exception error) {
        ExceptionMonitor.add(error);
      }
    }

    // **************** The following are the implmentations of the "AbstractTableModel" functions ********
    @Override
    public boolean isCellEditable(int row, int col) {
      if (col == 0) {
        return false;
      }
      return true;
    }

    // *****************************************************************
    @Override
    public String getColumnName(int column) {
      try {
        if (column == 0) {
          return "Project Name";
        }
        if (column == 1) {
          return "FFID increment";
        }
        if (column == 2) {
          return "Rec line increment";
        }
        if (column == 3) {
          return "Rec point increment";
        }
        if (column == 4) {
          return "Shot line increment";
        }
        if (column == 5) {
          return "Shot point increment";
        }
      } catch (Exception error) {
        ExceptionMonitor.add(error);
        return "Error";
      }

      return "ERROR";
    }

    // *****************************************************************
    @Override
    public int getRowCount() {
      return ProjectList.size();
    }

    // *****************************************************************
    @Override
    public int getColumnCount() {
      return 6;
    }

    // *****************************************************************
    @Override
    public Object getValueAt(int row, int column) {
      // Numbers are returned as strings, the same form setValueAt parses back. An out-of-range row
      // returns "Error".
      try {
        Entry e = ProjectList.get(row);
        if (column == 0) {
          return e.ProjectName;
        }

        // **** All others are numbers *****

        if (column == 1) {
          return Integer.toString(e.FFIDIncrement);
        }
        if (column == 2) {
          return Integer.toString(e.RecLineIncrement);
        }
        if (column == 3) {
          return Integer.toString(e.RecPointIncrement);
        }
        if (column == 4) {
          return Integer.toString(e.ShotLineIncrement);
        }
        if (column == 5) {
          return Integer.toString(e.ShotPointIncrement);
        }
      } catch (Exception error) {
        ExceptionMonitor.add(error);
        return "Error";
      }

      return "Error";
    }
  }

  public MergedProjectList ProjectList;


  // ************************************************************************
  // ************************************************************************
  // ***** Variables and objects only used during the actual merge ***********
  // ***** process are declared below *****************************************
  // ************************************************************************
  // ************************************************************************


  protected String m_parentPath = ""; // from Hasher
  protected String m_projectName = ""; // from Hasher
  protected String m_projectPath = ""; // from name and parent path
  protected String m_traceTablePath = "";
  protected String m_units = ""; // "Feet" or "Meters"
  protected String m_dimension = ""; //
  protected boolean m_hasSeismic = true;

  /**
   * Shot, receiver and file IDs each start at 1000 and only grow.
   */
  protected int m_nextMergeID = 1000; // starting ID value
  protected int m_nextShotID = 1000; // starting ID value
  protected int m_nextRecID = 1000; // starting ID value
  protected int m_nextFileID = 1000; // starting ID value

  protected boolean m_mergeTraceTable = false; // merge the trace table.
  //   this is false by default

  protected boolean m_hasData = true;

  // **** Grid definition saved with the merged project
  protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

  // ***** Merged shot table *****
  protected Table_Abstract m_shotTable = new Table_Memory(); // For shots
  /**
   * Shared by all projects, so a line, point and index seen in one project is merged with the same
   * key from any later project.
   */
  protected HashMap_Integers<Integer> m_shotMapLPI = new HashMap_Integers<Integer>(); // map based on line, point, index
  protected HashMap_Integer m_shotMapID = new HashMap_Integer(); // map based on shot id

  // ***** Merged receiver table *****
  protected Table_Abstract m_receiverTable = new Table_Memory(); // For receivers
  protected HashMap_Integers<Integer> m_receiverMapLPI = new HashMap_Integers<Integer>(); // map based on line, point, index
  protected HashMap_Integer m_receiverMapID = new HashMap_Integer(); // map based on receiver id

  // ***** Merged file table *****
  protected Table_Abstract m_fileTable = new Table_Memory();
  protected int m_fileIndex_FileID;
  protected int m_fileIndex_Name;
  protected int m_fileIndex_Path;

  // ***** Merged trace table ******
  protected Table_Abstract m_traceTable = new Table_Memory();
  protected long m_traceCount = 0;
  protected TraceTable_Huge m_diskTable;
  protected int m_indexTraceTableProjectID;

  // ***** Merged project table *****
  protected Table_Abstract m_projectTable = new Table_Memory();
  protected int m_indexProjectID;
  protected int m_indexProjectName;
  protected int m_indexProjectIncFFID;
  protected int m_indexProjectIncRecLine;
  protected int m_indexProjectIncRecPoint;
  protected int m_indexProjectIncShotLine;
  protected int m_indexProjectIncShotPoint;

  // *** The following variables are part of the add project process.  They
  // *** are set when add project is called, and can be used by the secondary
  // *** functions (such as tableConn) to do mapping geometry and trace
  // *** table id's back to the original project
  protected int m_currentProjectID = 999; // ProjectID column in merged tables
  /**
   * Next candidate project ID for projects that are not merges themselves.
   */
  protected int m_idIncrementTracker = 1000;
  protected ArrayList<Integer> m_projectIDList = new ArrayList<Integer>();
  protected int m_currentShotID;
  protected double m_currentShotX;
  protected double m_currentShotY;
  protected int m_fileID = 999;
  protected int m_traceID = 999;


  // ************************************************************************
  // ************************************************************************
  // ***** Functions Used During Merge Process ********************************
  // ************************************************************************
  // ************************************************************************


  public Action_MergeProjects() {
    Description = "Merge existing projects";
    MemoryRequired = 1024;
  }


  @Override
  protected void justReadFromNode() {

  }

  // ************************************************************************
  // ************************************************************************
  // ***** prepareTraceTable ************************************************
  // ************************************************************************
  // ************************************************************************

  protected boolean prepareTraceTable() {
    // Builds the merged trace table layout and opens the disk table under m_projectPath, so it
    // must run after the project folder exists. Fixed columns come first. Then every column found
    // in any listed project's trace table is added once, keeping the type of the first project
    // that has it.
    try {

      m_shotTable.setName("Shot");
      m_receiverTable.setName("Receiver");
      m_fileTable.setName("FileList");

      // ***** Create required columns *****
      m_indexTraceTableProjectID = m_traceTable.column_append("ProjectID", DataType.Int);
      m_traceTable.column_append("IndexInFile", DataType.Long);
      m_traceTable.column_append("Flags", DataType.Int);
      m_traceTable.column_append("FBP_Back1", DataType.Float);
      m_traceTable.column_append("FBP_Back2", DataType.Float);
      m_traceTable.column_append("FBP_Back3", DataType.Float);
      m_traceTable.column_append("FBP_TAP", DataType.Float);
      m_traceTable.column_append("FBP_AMP", DataType.Float);
      m_traceTable.column_append("FBP_PickT", DataType.Float);


      // **** Add the columns from the existing trace tables that
      // **** are missing from the new trace table
      for (Entry e : ProjectList.ProjectList) {
        String projectName = e.ProjectName;
        String projectPath = SharedApplicationData.staticsProjectPath() + "/" + projectName;
        // Only the bare name is tested. If it is missing, ".xtref" is appended without checking
        // again.
        if (!Tools_FileSystem.exists_path(projectPath)) {
          // ***** If the project path has no extension, try the extension of "xtref *****
          projectPath += ".xtref";
        }

        String path = projectPath + "/TraceTable";
        TraceTable_Huge table = new TraceTable_Huge(path, "Trace");

        for (int n = 0; n < table.column_count(); n++) {
          String colName = table.column_name(n);
          DataType dt = table.column_type(n);
          if (!m_traceTable.column_exists(colName)) {
            m_traceTable.column_append(colName, dt);
          }
        }
      }
      m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");
      m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", m_traceTable, 8);
      return true;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return false;
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** checkProjects ****************************************************
  // ************************************************************************
  // ************************************************************************

  protected boolean checkProjects() {
    try {
      // An empty project list fails before anything is created on disk.
      if (ProjectList.ProjectList.size() < 1) {
        FailureReason = "No projects specified";
        Failed = true;
        return false;
      }

      return true;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      FailureReason = error.getMessage();
      Failed = true;;
      return false;
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** check if hasher has a parent path member ************************
  // ***** if it does make sure that it is a valid path  ******************
  // ************************************************************************
  // ************************************************************************

  protected boolean checkParentPath() {
    // Reads m_projectName, so it must run after checkName. Fails if either the bare name or the
    // name with ".xtref" already exists, so work never creates the merge inside an existing
    // folder.
    try {

      if (!Hasher.string_exists("ParentPath")) {
        FailureReason = "Parent path not specified";
        Failed = true;
        return false;
      }

      m_parentPath = Hasher.string_get("ParentPath");
      if (!Tools_FileSystem.exists_path(m_parentPath)) {
        FailureReason = "Parent path not valid";
        Failed = true;;
        return false;
      }

      String projectPath = m_parentPath + "/" + m_projectName; // No ".xtref extension
      m_projectPath = m_parentPath + "/" + m_projectName + ".xtref"; // Insist on ".xtref" extension
      if (Tools_FileSystem.exists_path(projectPath)) {
        FailureReason = "Project path already exists";
        Failed = true;
        return false;
      }

      if (Tools_FileSystem.exists_path(m_projectPath)) {
        FailureReason = "Project path already exists";
        Failed = true;
        return false;
      }

      return true;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      FailureReason = error.getMessage();
      Failed = true;
      return false;
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** check if hasher has a project name member ***********************
  // ***** if it does make sure that it is a valid name  ******************
  // ************************************************************************
  // ************************************************************************

  protected boolean checkName() {
    try {

      if (!Hasher.string_exists("ProjectName")) {
        FailureReason = "ProjectName not specified";
        Failed = true;
        return false;
      }

      m_projectName = Hasher.string_get("ProjectName");
      // Names of zero or one character are rejected.
      if (m_projectName.length() <= 1) {
        FailureReason = "m_projectName name not valid";
        Failed = true;
        return false;
      }

      return true;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      FailureReason = error.getMessage();
      Failed = true;;
      return false;
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** tableConn ********************************************************
  // ************************************************************************
  // ************************************************************************

  protected int[] tableConn(Table_Abstract projectTable, // From each project
          Table_Abstract mergeTable, // Everybody puts their stuff together here
          HashMap_Integers<Integer> mergeMapLPI, // line, point, index list of merge table
          HashMap_Integer mergeMapID, // ID list of merge table
          int lineIncrement, int pointIncrement, int ffidIncrement)
  {
    // Appends one project's shot or receiver rows to the shared merge table. Returns, for each
    // project row, the merged element ID that row maps to. Rows are keyed by line and point after
    // the increments, plus the unchanged point index. A key already present, from this project or
    // an earlier one, reuses the existing merged row, so the first row seen for a key keeps its
    // attribute values. Returns null on any exception.
    try {

      String tableName = projectTable.name();

      int[] columnIndex = new int[projectTable.column_count()];
      DataType[] columnType = new DataType[projectTable.column_count()];

      // Column names starting with these prefixes, in any letter case, are neither created in the
      // merge table nor copied. The copy loop repeats the same test, and the two must stay in
      // step: skipped columns leave columnIndex at 0 and columnType null.
      for (int col = 0; col < projectTable.column_count(); col++) {
        boolean connectOK = true;
        String colName = projectTable.column_name(col);
        if (colName.toUpperCase().startsWith("STATICS_".toUpperCase())) {
          connectOK = false;
        }
        if (colName.toUpperCase().startsWith("DatumInt_".toUpperCase())) {
          connectOK = false;
        }
        if (colName.toUpperCase().startsWith("DatumFinal_".toUpperCase())) {
          connectOK = false;
        }

        if (connectOK) {
          columnType[col] = projectTable.column_type(col);
          columnIndex[col] = mergeTable.column_append(colName, columnType[col]);
        }
      }

      // **** ID connection list ******
      int[] connector = new int[projectTable.row_count()];

      // **** The following are indexes into the project table
      int indexProjectElementID = projectTable.column_indexOfColumn(tableName + "ID");
      int indexProjectLine = projectTable.column_indexOfColumn("LineNumber");
      int indexProjectPoint = projectTable.column_indexOfColumn("PointNumber");
      int indexProjectIndex = projectTable.column_indexOfColumn("PointIndex");
      int indexProjectFFID = -9999;
      // -9999 means no FFID handling. With a zero increment, an FFID column is still copied by the
      // general column loop, just not shifted. With a nonzero increment it is also rewritten as
      // FFID plus the increment.
      if (ffidIncrement != 0) {
        if (projectTable.column_exists("FFID")) {
          indexProjectFFID = projectTable.column_indexOfColumn("FFID");
        }
      }

      // **** The following are indexes into the merge project
      int indexMergeProjectID = mergeTable.column_append("ProjectID", DataType.Int);
      int indexMergeElementID = mergeTable.column_append(tableName + "ID", DataType.Int);
      int indexMergeLine = mergeTable.column_append("LineNumber", DataType.Int);
      int indexMergePoint = mergeTable.column_append("PointNumber", DataType.Int);
      int indexMergeIndex = mergeTable.column_append("PointIndex", DataType.Int);
      int indexMergeFFID = -9999;
      if (indexProjectFFID >= 0) {
        indexMergeFFID = mergeTable.column_append("FFID", DataType.Int);
      }

      // **** Now, step through each row of the project table *****
      // **** and append the new row, increment the line, point, index as required *****
      for (int projectRow = 0; projectRow < projectTable.row_count(); projectRow++) {
        int projectID = projectTable.getInt(projectRow, indexProjectElementID);
        // Increments apply to line and point only; the point index is copied unchanged. Line 100
        // with a line increment of 5000 becomes 5100, and that shifted value is what the duplicate
        // check below uses.
        int projectLine = projectTable.getInt(projectRow, indexProjectLine) + lineIncrement;
        int projectPoint = projectTable.getInt(projectRow, indexProjectPoint) + pointIncrement;
        int projectIndex = projectTable.getInt(projectRow, indexProjectIndex);
        int projectFFID = -9999;

        if (indexProjectFFID >= 0) {
          projectFFID = projectTable.getInt(projectRow, indexProjectFFID) + ffidIncrement;
        }

        if (!mergeMapLPI.containsKey(projectLine, projectPoint, projectIndex)) {

          // **** We get here if the line, point, index combination does NOT exist in the
          // **** merge table.  Add a new row and put all of the information in it
          int mergeRow = mergeTable.row_increment();

          // **** project ID is unique to this project *****
          mergeTable.putInt(mergeRow, indexMergeProjectID, m_currentProjectID);

          for (int col = 0; col < projectTable.column_count(); col++) {
            // ***** Columns that start with "STATICS_", "DatumInt_" or "DatumFinal_"
            // ***** are not copied
            boolean connectOK = true;
            String colName = projectTable.column_name(col);
            if (colName.toUpperCase().startsWith("STATICS_".toUpperCase())) {
              connectOK = false;
            }
            if (colName.toUpperCase().startsWith("DatumInt_".toUpperCase())) {
              connectOK = false;
            }
            if (colName.toUpperCase().startsWith("DatumFinal_".toUpperCase())) {
              connectOK = false;
            }

            if (connectOK) {
              // Any type other than these four, Int included, is copied through getInt and putInt.
              if (columnType[col] == DataType.Bool) {
                mergeTable.putBool(mergeRow, columnIndex[col], projectTable.getBool(projectRow, col));
              } else if (columnType[col] == DataType.Double) {
                mergeTable.putDouble(mergeRow, columnIndex[col], projectTable.getDouble(projectRow, col));
              } else if (columnType[col] == DataType.Float) {
                mergeTable.putFloat(mergeRow, columnIndex[col], projectTable.getFloat(projectRow, col));
              } else if (columnType[col] == DataType.Long) {
                mergeTable.putLong(mergeRow, columnIndex[col], projectTable.getLong(projectRow, col));
              } else {
                mergeTable.putInt(mergeRow, columnIndex[col], projectTable.getInt(projectRow, col));
              }
            }
          }

          // **** Now put in the line number, point number and point index increments ***
          mergeTable.putInt(mergeRow, indexMergeLine, projectLine);
          // These are written after the column copy, so where a copied column shares the same
          // index, the incremented line, point and FFID replace the raw values.
          mergeTable.putInt(mergeRow, indexMergePoint, projectPoint);

          if (indexMergeFFID >= 0) {
            mergeTable.putInt(mergeRow, indexMergeFFID, projectFFID);
          }

          // **** Set a new unique id in the set of merged bins *******
          mergeTable.putInt(mergeRow, indexMergeElementID, m_nextMergeID);

          // **** Put the line, point, index combination in map **** with its merge ID *****
          // **** Now we can quickly find the ID of a bin in merge table given a line, point, index combination
          mergeMapLPI.put(new Integer(m_nextMergeID), projectLine, projectPoint, projectIndex);

          // **** Put the ID value into the map associated with the row from the merged table   ****
          // **** Now we can quickly find a row given an element ID (ShotID, etc) ******
          mergeMapID.put(m_nextMergeID, mergeRow);

          // *** setup the connection list  ***
          connector[projectRow] = m_nextMergeID;

          // Advances only for new rows. For example, 40 project rows of which 5 hit existing keys
          // use up 35 IDs.
          m_nextMergeID++;
        } else {

          // **** We get here if the line, point, index combination ****
          // **** in the project table *****
          // **** ALREADY EXISTS in the merged table.  We have to
          // **** find the ID of the row in the merge table that
          // **** has the same line, point, index numbers as the
          // **** element from the project table *****

          int mergeID = mergeMapLPI.get(projectLine, projectPoint, projectIndex);
          // Duplicate key: no row is added and m_nextMergeID does not advance. The project row
          // just points at the merged ID already stored for that line, point and index.
          connector[projectRow] = mergeID; // *** yes, this statement is in the correct location ****
        }
      }

      return connector;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }

  protected BranchAssignment m_branchAssignment = null;

  // ************************************************************************
  // ************************************************************************
  // ***** addProject *******************************************************
  // ************************************************************************
  // ************************************************************************

  protected void addProject(Entry entry) {
    try {

      // ************************************************************************
      // ***** Record project in merged project table ********
      // ************************************************************************

      m_currentProjectID++;
      // m_currentProjectID starts at 999, so the first project gets 1000. This ID goes into the
      // project table and into the ProjectID of new shot and receiver rows. Trace ProjectIDs come
      // from m_idIncrementTracker or tempidmap instead, so the two can differ.
      int projectTableRow = m_projectTable.row_increment();
      m_projectTable.putInt(projectTableRow, m_indexProjectID, m_currentProjectID);
      m_projectTable.putString(projectTableRow, m_indexProjectName, entry.ProjectName);
      m_projectTable.putInt(projectTableRow, m_indexProjectIncFFID, entry.FFIDIncrement);
      m_projectTable.putInt(projectTableRow, m_indexProjectIncRecLine, entry.RecLineIncrement);
      m_projectTable.putInt(projectTableRow, m_indexProjectIncRecPoint, entry.RecPointIncrement);
      m_projectTable.putInt(projectTableRow, m_indexProjectIncShotLine, entry.ShotLineIncrement);
      m_projectTable.putInt(projectTableRow, m_indexProjectIncShotPoint, entry.ShotPointIncrement);

      RefractionStaticsProject project = new RefractionStaticsProject(entry.ProjectName);

      // ***** merge the branch assignment from the delay time *****
      if (m_branchAssignment == null) {
        // The first project's branch assignment becomes the base, and later projects' location
        // lists are merged into it.
        DelayTimeData dtd = project.getDelayTimeData();
        m_branchAssignment = dtd.branchAssignment();
      } else {
        DelayTimeData dtd = project.getDelayTimeData();
        m_branchAssignment.mergeOtherLocationList(dtd.branchAssignment().LocationList);
      }

      // ************************************************************************
      // ***** Update general project information as required *******
      // ***** Units, Dimensions, etc *******
      // ************************************************************************

      if (project.units_feet()) {
        // Each project overwrites this, so the saved units are the last project's.
        m_units = "Feet";
      } else {
        m_units = "Meters";
      }

      m_dimension = "3D";
      // The merge has seismic only if every project added so far has it.
      m_hasSeismic = m_hasSeismic && project.hasSeismic();

      // ************************************************************************
      // ***** Set up file table ********
      // ************************************************************************

      // ***** Get an instance of the trace table from the project *****
      ITraceTable projectTraceTable = project.traceTableWrapper().traceTable();

      // ***** Loop through and add rows to the file table ****

      // ***** false when the project has no file list; file IDs are then kept as they are
      m_hasData = true;

      HashMap_Integer fileMap = new HashMap_Integer();
      ArrayList<RefractionStaticsProject.FileInfo> projectFileList = project.getFileInfoList();
      // A null or empty file list turns off FileID remapping for this project's traces.
      if (projectFileList == null || projectFileList.size() < 1) {
        m_hasData = false;
      }

      if (projectFileList != null) {
        for (RefractionStaticsProject.FileInfo fileInfo : projectFileList) {
          int fileRow = m_fileTable.row_increment();
          m_fileTable.putString(fileRow, m_fileIndex_Name, fileInfo.Name);
          m_fileTable.putString(fileRow, m_fileIndex_Path, fileInfo.Path);

          // New file IDs run on across projects. Files 1 and 2 of the first project become 1000
          // and 1001, and file 1 of the next becomes 1002.
          m_fileTable.putInt(fileRow, m_fileIndex_FileID, m_nextFileID);

          fileMap.put(fileInfo.FileID, m_nextFileID);
          m_nextFileID++;
        }
      }
      HashMap_Integer tempidmap = new HashMap_Integer();
      // IDs from an earlier merge are moved up to the first free value. For example, if 1000 and
      // 1001 are taken, an incoming 1000 becomes 1002. tempidmap records old to new for the trace
      // loop.
      if (project.isOrigin("MERGE")) {
        //if any project about to be merged has MERGE as origin then need to get merge table, 
        //  figure out which one of the projectid's to use, and then adjust how the merge project table looks

        project.prepMergeProjectTable();
        Table_Abstract projTable = project.mergeProjectTable();

        int indexID = projTable.column_indexOfColumn("ProjectID");

        //find out if a projectid has already been encountered and increment it by one if so
        for (int n = 0; n < projTable.row_count(); n++) {
          int projID = projTable.getInt(n, indexID);
          int newID = projID;
          while (m_projectIDList.contains(newID)) {
            newID++;
          }
          m_projectIDList.add(newID);
          tempidmap.put(projID, newID);
        }
      } else {
        //for non-merges, figure out a replacement projectid for this proj and save it off
        while (m_projectIDList.contains(m_idIncrementTracker)) {
          // Not incremented after use. The next call skips the value because it is already in
          // m_projectIDList.
          m_idIncrementTracker++;
        }
        m_projectIDList.add(m_idIncrementTracker);
      }

      // ************************************************************************
      // ***** Add and map shot geometry to merge table *********
      // ************************************************************************

      Table_Abstract shotTable = project.shotTable();
      // Used in the trace loop to turn a trace's project ShotID into a row of shotTable, which is
      // the index into connShot.
      HashMap_Integer shotMap = project.shotMap();

      // m_nextMergeID is the counter tableConn advances. Loading it from the shot counter and
      // saving it back afterwards keeps shot and receiver IDs as separate sequences. If the first
      // project adds 50 new shots, they get 1000 to 1049, and the next project's new shots start
      // at 1050.
      m_nextMergeID = m_nextShotID;
      int[] connShot = tableConn(shotTable, m_shotTable, m_shotMapLPI, m_shotMapID, entry.ShotLineIncrement, entry.ShotPointIncrement, entry.FFIDIncrement);
      m_nextShotID = m_nextMergeID;

      // ************************************************************************
      // ***** Add and map receiver geometry to merge table *********
      // ************************************************************************

      Table_Abstract recTable = project.receiverTable();
      HashMap_Integer recMap = project.receiverMap();

      m_nextMergeID = m_nextRecID;
      int[] connRec = tableConn(recTable, m_receiverTable, m_receiverMapLPI, m_receiverMapID, entry.RecLineIncrement, entry.RecPointIncrement, -9999);
      m_nextRecID = m_nextMergeID;

      // ************************************************************************
      // ***** Now add and map all the trace values *********
      // ************************************************************************

      // ***** Connection info *******
      int[] connTableIndex = new int[200];
      DataType[] connTableType = new DataType[200];

      // The connection arrays hold 200 entries, so a project trace table with more than 200
      // columns throws here. The catch then skips the rest of this project, traces included. Every
      // column is expected in m_traceTable because prepareTraceTable added the columns of all
      // listed projects. The type stored there, not the project's, picks the getter and setter
      // below.
      for (int n = 0; n < projectTraceTable.column_count(); n++) {
        String colName = projectTraceTable.column_name(n);
        connTableIndex[n] = m_traceTable.column_indexOfColumn(colName);
        connTableType[n] = m_traceTable.column_type(connTableIndex[n]);

        if (colName.equalsIgnoreCase("Inline")) {
          if (connTableType[n] != DataType.Int) {
            System.out.println("ERROR connTableType[n] != DataType.Int");
          }
        }
      }

      int indexShotID = m_traceTable.column_indexOfColumn("ShotID");
      int indexRecID = m_traceTable.column_indexOfColumn("ReceiverID");
      int indexFileID = m_traceTable.column_indexOfColumn("FileID");

      int indexProjectID = m_traceTable.column_indexOfColumn("ProjectID");

      int indexFlags = m_traceTable.column_indexOfColumn("Flags");

      // Geometry, file rows and project ID bookkeeping are done even when traces are not merged.
      // In that case no rows reach the disk table and m_traceCount stays 0.
      if (!m_mergeTraceTable) {
        return;
      }

      long currentRow = 0;
      // Rows move through the in-memory m_traceTable in chunks of 5000. For 12000 rows the chunks
      // are 0-4999, 5000-9999 and 10000-11999, each appended to disk before the next. An empty
      // trace table appends nothing.
      int numPerChunks = 5000; // Import this many rows per chunk
      while (currentRow < projectTraceTable.rowCount()) {
        // Clearing before each chunk keeps rows already appended from being written and counted a
        // second time.
        m_traceTable.row_clear(false); // trace table will be recreated with each chunk
        long maxRowIndex = currentRow + numPerChunks - 1;
        maxRowIndex = Math.min(maxRowIndex, projectTraceTable.rowCount() - 1);

        while (currentRow <= maxRowIndex) {
          // get the next row
          int row = m_traceTable.row_increment();
          m_traceTable.row_clearRowValues(row);
          // Flags starts at 0 for every merged trace. A Flags column in the project trace table is
          // copied afterwards and replaces this value.
          m_traceTable.putInt(row, indexFlags, 0);

          for (int col = 0; col < projectTraceTable.column_count(); col++) {
            int colIndex = connTableIndex[col];

            if (connTableType[col] == DataType.Float) {
              float v = projectTraceTable.getFloat(currentRow, col);
              m_traceTable.putFloat(row, colIndex, v);
            } else if (connTableType[col] == DataType.Double) {
              double v = projectTraceTable.getDouble(currentRow, col);
              m_traceTable.putDouble(row, colIndex, v);
            } else if (connTableType[col] == DataType.Long) {
              long v = projectTraceTable.getLong(currentRow, col);
              m_traceTable.putLong(row, colIndex, v);
            } else {
              int v = projectTraceTable.getInt(currentRow, col);
              m_traceTable.putInt(row, colIndex, v);
            }
          }

          // ***** Set project ID **********
          int projid;
          // For a project that is itself a merge, the copied ProjectID is mapped through
          // tempidmap, and IDs not in the map are kept. For any other project, every trace gets
          // the ID reserved for it in m_projectIDList.
          if (project.isOrigin("MERGE")) {
            int oldprojid = m_traceTable.getInt(row, indexProjectID);
            if (tempidmap.containsKey(oldprojid)) {
              projid = tempidmap.get(oldprojid);
            } else {
              projid = oldprojid;
            }
          } else {
            projid = m_idIncrementTracker;
          }
          m_traceTable.putInt(row, indexProjectID, projid);

          // ***** Set connected file ID ****
          int projectFileID = m_traceTable.getInt(row, indexFileID);
          int mergeFileID;
          // FileIDs are remapped only when this project listed files. Otherwise the trace keeps
          // its project FileID.
          if (m_hasData) {
            mergeFileID = fileMap.get(projectFileID);
          } else {
            mergeFileID = projectFileID;
          }
          m_traceTable.putInt(row, indexFileID, mergeFileID);

          // ***** Set connected shot ID ****
          int projectShotID = m_traceTable.getInt(row, indexShotID);
          // Project ShotID to project shot row, then row to merged ShotID. This relies on
          // tableConn having filled connShot for every row of shotTable.
          int projectShotRow = shotMap.get(projectShotID);
          int mergeShotID = connShot[projectShotRow];
          m_traceTable.putInt(row, indexShotID, mergeShotID);

          // ***** Set connected receiver ID ****
          int projectRecID = m_traceTable.getInt(row, indexRecID);
          int projectRecRow = recMap.get(projectRecID);
          int mergeRecID = connRec[projectRecRow];
          m_traceTable.putInt(row, indexRecID, mergeRecID);

          currentRow++;
        }
        // append the table chunk to disk
        m_diskTable.appendTable(m_traceTable);
        // Counts rows written to disk across all chunks and projects; this becomes TraceCount in
        // the project description.
        m_traceCount += m_traceTable.row_count();
      }

    } catch (Exception error) {
      ExceptionMonitor.add(error);
      FailureReason = error.getMessage();
      Failed = true;
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** checkDuplicateTraces *********************************************
  // ************************************************************************
  // ************************************************************************

  protected void checkDuplicateTraces() {
    // Reports traces with the same FileID and IndexInFile. Needs m_diskTable after
    // finishedAppending and before it is set to null.
    try {
      String fileName = m_projectPath + "/TraceDuplixates.txt";
      BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

      int count = 0;
      int dup = 10;
      int indexFileID = m_diskTable.column_indexOfColumn("FileID");
      int indexIndexInFile = m_diskTable.column_indexOfColumn("IndexInFile");
      int indexShotID = m_diskTable.column_indexOfColumn("ShotID");
      int indexRecID = m_diskTable.column_indexOfColumn("ReceiverID");
      int indexProjID = m_diskTable.column_indexOfColumn("ProjectID");
      // Each row is compared only with the 10 rows before it, starting at row 10. Row 25, for
      // example, is checked against rows 15 to 24; duplicates further apart are not found.
      for (long row = dup; row < m_diskTable.rowCount(); row++) {
        int f1 = m_diskTable.getInt(row, indexFileID);
        long i1 = m_diskTable.getLong(row, indexIndexInFile);

        for (long r = row - dup; r < row; r++) {
          int f2 = m_diskTable.getInt(r, indexFileID);
          long i2 = m_diskTable.getLong(r, indexIndexInFile);

          if (f1 == f2 && i1 == i2) {
            count++;
            // Only the first 99 duplicates are written, but count includes all of them.
            if (count < 100) {
              int s1 = m_diskTable.getInt(row, indexShotID);
              int s2 = m_diskTable.getInt(r, indexShotID);
              int r1 = m_diskTable.getInt(row, indexRecID);
              int r2 = m_diskTable.getInt(r, indexRecID);
              int p1 = m_diskTable.getInt(row, indexProjID);
              int p2 = m_diskTable.getInt(r, indexProjID);

              String s = String.format("row = %d:  file = %d,%d  shot =  %d,%d  %d,%d  rec = %d,%d", row, f1, i1, s1, s2, r1, r2, p1, p2);
              System.err.println(s);

              writer.write(s);
              writer.newLine();
            }
          }
        }
      }

      System.out.println("Duplicate count = " + count);

      writer.close();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  // ************************************************************************
  // ************************************************************************
  // ***** work *************************************************************
  // ************************************************************************
  // ************************************************************************

  @Override
  public boolean work(IProgressMonitor messageServer) {
    // Order matters: validate the list, name and parent path, create the folder, build the trace,
    // project and file table layouts, add projects, finish the disk table, then save everything.
    try {

      String driverName = "HSQLDB";
      // Set before any database connection is opened. The same name is written to the project
      // description.
      SharedApplicationData.singleton().setDatabaseDriver(driverName);

      // ************************************************************************
      // ***** Check project list *********************************************
      // ************************************************************************

      if (!checkProjects()) {
        return false;
      }

      if (!checkName()) {
        return false;
      }

      if (!checkParentPath()) {
        return false;
      }

      // Defaults to true when the key is absent, replacing the field's initial false.
      m_mergeTraceTable = Hasher.bool_get("MergeTraceTable", true);

      // ************************************************************************
      // ***** Create project folder *********************************************
      // ************************************************************************

      String projectFolder = m_projectName + ".xtref";
      // checkParentPath has confirmed this folder did not exist before.
      m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, projectFolder);

      // ************************************************************************
      // ***** Prepare trace table..which is now kept on disk *****
      // ************************************************************************

      messageServer.setMessage_Level1("Creating new trace table...");
      prepareTraceTable();

      // ************************************************************************
      // ***** Create project table structure *********************************
      // ************************************************************************

      m_projectTable.setName("Project");
      // The column indexes set here and at the file table are used by addProject, so both layouts
      // must exist before the project loop.
      m_indexProjectID = m_projectTable.column_append("ProjectID", DataType.Int);
      m_indexProjectName = m_projectTable.column_append("ProjectName", DataType.Text);
      m_indexProjectIncFFID = m_projectTable.column_append("FFIDIncrement", DataType.Int);
      m_indexProjectIncRecLine = m_projectTable.column_append("RecLineIncrement", DataType.Int);
      m_indexProjectIncRecPoint = m_projectTable.column_append("RecPointIncrement", DataType.Int);
      m_indexProjectIncShotLine = m_projectTable.column_append("ShotLineIncrement", DataType.Int);
      m_indexProjectIncShotPoint = m_projectTable.column_append("ShotPointIncrement", DataType.Int);

      // ************************************************************************
      // ***** Create file table structure *********************************
      // ************************************************************************

      m_fileTable.setName("FileList");
      m_fileIndex_FileID = m_fileTable.column_append("FileID", DataType.Int);
      m_fileIndex_Name = m_fileTable.column_append("Name", DataType.Text);
      m_fileIndex_Path = m_fileTable.column_append("Directory", DataType.Text);

      // ************************************************************************
      // ***** Add projects one at a time ******
      // ************************************************************************

      for (Entry e : ProjectList.ProjectList) {
        messageServer.setMessage_Level1("Add project " + e.ProjectName);
        addProject(e);
        if (Failed) {
          return false;
        }
      }

      m_diskTable.finishedAppending(null);

      // ****** Report traces that share the same file and index in file
      checkDuplicateTraces();

      // The writer reference is dropped before the wrapper opens the same trace table path.
      m_diskTable = null;

      // now the trace table exists on disk, and can be reopened
      // ************************************************************************
      // ***** Create indexed trace table for table viewed *****
      // ************************************************************************
      messageServer.setMessage_Level1("Creating trace table indices");
      messageServer.setMessage_Level2("(This may take some time...)");
      TraceTable_Huge_Wrapper tracetableWrapper = new TraceTable_Huge_Wrapper(m_traceTablePath);

      // ************************************************************************
      // ***** Save tables ***************************************************
      // ************************************************************************

      messageServer.setMessage_Level1("Save tables");
      messageServer.setMessage_Level2(" ");

      // ***** Create common paths first *****
      // ***** Create "Versions" and "DelayTime" path *****
      String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
      String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");

      m_fileTable.saveToPath(m_projectPath);
      m_projectTable.saveToPath(m_projectPath);

      // ***** Save branch assignment *****
      String delayTimePath = Tools_FileSystem.confirmSubDirectoryExists(currentPath, "DelayTime");
      String branchFileName = delayTimePath + "/Branch.xml";
      // m_branchAssignment is null if no project got as far as setting it. The save then throws,
      // and work fails.
      m_branchAssignment.save(branchFileName);

      // ***** Geometry ID database *****
      String fileNameDB = currentPath + "/geometry.db";
      IDatabaseConnection db = Tools_JDBC.getConnection(driverName, false, fileNameDB);

      long start = System.currentTimeMillis();
      db.createDatabaseTable(m_shotTable);
      db.appendTable(m_shotTable, 0);

      db.createDatabaseTable(m_receiverTable);
      db.appendTable(m_receiverTable, 0);

      db.createDatabaseTable(m_fileTable);
      db.appendTable(m_fileTable, 0);

      long end = System.currentTimeMillis();
      System.out.println("stuff into disk database = " + Long.toString(end - start));

      // ***** Grid definition *********
      String gridFile = m_projectPath + "/GridDefinition3D.xml";
      m_grid3D.save(gridFile);

      // ***** Save the project description file *****
      ParameterTree p = new ParameterTree();
      Date date = new Date();
      String dateCreated = date.toString();

      p.string_put("DriverName", driverName);
      p.string_put("Units", m_units); // "Feet" or "Meters"
      p.string_put("Dimension", m_dimension);
      p.bool_put("HasSeismic", m_hasSeismic);
      p.bool_put("HasShots", true);
      p.bool_put("HasReceivers", true); // Assume that there are receivers
      p.int_put("ShotCount", m_shotTable.row_count());
      p.int_put("ReceiverCount", m_receiverTable.row_count());
      p.long_put("TraceCount", m_traceCount);
      // Matches the origin that addProject tests with isOrigin. Merging this output again then
      // remaps its ProjectIDs through its project table.
      p.string_put("Origin", "MERGE");
      p.string_put("DateCreated", dateCreated);

      String paramFileName = m_projectPath + "/ProjectDescription.xml"; // .XTREF path
      p.save(paramFileName);

      return true;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      FailureReason = error.getMessage();
      Failed = true;
      return false;
    }
  }

}
