package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Project.ISeismicProject;
import com.SoldeBex.Refraction.BranchAssignmentEntry;
import com.SoldeBex.Refraction.BranchAssignmentLocation;
import com.SoldeBex.Refraction.IMoveoutTrendData;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.SeismicFileType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Export.Action_ExportTraceTableToCSV;
import com.BrasaLin.Action.Import.Action_ImportTraceTableFromCSV;
import com.BrasaLin.Data.Sort.SortManager;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtParadigmTraceFileTools;
import com.BrasaLin.Ensemble.Worker.Tools_EnsembleWorker;
import com.BrasaLin.Geometry.PromaxGrid;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Math.Grid2D_Conversion_Line;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime_Geometry;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;
import com.BrasaLin.Refraction.DelayTime.WeatherVelocityProfiler;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.GLI.GliInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeSimple;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;
import com.BrasaLin.Stack.ProfileManager;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Windows.Action.ActionSequence_InternalWidget;
import com.BrasaLin.Windows.Action.Dialog_ActionSequence;
import com.BrasaLin.Windows.Echos.IShotRecTableModelProvider;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Refraction.Database.DraggerDialog_V2;
import com.BrasaLin.Windows.Refraction.Database.SeismicFileManagerDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RefractionStaticsProject implements ISeismicProject,
        IShotRecTableModelProvider, IRefractionStaticsProject {

  /**
   * Simple uphole data for the project; setName fills it from the X_Y_Z_Depth_Time file, writes it
   * back in X_Y_Depth_Time form and then builds its interpolation arrays.
   */
  protected UpholeSimple m_uphole_simple = new UpholeSimple();

  public UpholeSimple uphole_simple_get() {
    return(m_uphole_simple);
  }

  /**
   * Both uphole file paths are built from projectPath, so they only point into the project after
   * setName has set it; before that the concatenation starts with the text "null".
   */
  public String uphole_simple_file_xyzdt() {
    String path = projectPath();
    return(path + "/uphole_X_Y_Z_Depth_Time.csv");
  }
  public String uphole_simple_file_xydt() {
    String path = projectPath();
    return(path + "/uphole_X_Y_Depth_Time.csv");
  }

  /**
   * Writes the current uphole points to the project's own X_Y_Z_Depth_Time file; errors are
   * reported and not passed to the caller.
   */
  public void uphole_save_xyzdt() {
    try {
      m_uphole_simple.save_xyzdt(uphole_simple_file_xyzdt());
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  /**
   * Reads any uphole file and then saves it to the project's own file, so an imported file ends up
   * copied into the project directory; if the read throws, the save is skipped.
   */
  public void uphole_read_xyzdt(String fileName) {
    try {
      m_uphole_simple.read_xyzdt(fileName);
      uphole_save_xyzdt();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Project type defaults to refraction and no method in this class changes it.
   */
  protected ProjectType m_projectType = ProjectType.Refraction;

  // File related data
  protected Table_Abstract m_fileTable;

  /**
   * A single model is exposed: the count is one, the name is fixed, and the index arguments of the
   * model getters are ignored, so every index gives the current shot or receiver table.
   */
  @Override
  public int getModelCount() {
    return(1);
  }

  @Override
  public String getModelName(int modelIndex) {
    return("Geometry");
  }

  @Override
  public Table_Abstract getShotModel(int modelIndex) {
    return(shotTable());
  }

  @Override
  public Table_Abstract getRecModel(int modelIndex) {
    return(receiverTable());
  }

  /**
   * Every model name maps to index 0, the only model.
   */
  @Override
  public int getModelIndex(String sModel) {
    return(0);
  }

  @Override
  public Table_Abstract getShotTable() {
    return(shotTable());
  }
  
  @Override
  public Table_Abstract getRecTable() {
    return(receiverTable());
  }
  /**
   * Goes through the current wrapper, so after traceTableWrapper_Clear and before
   * traceTableWrapper_Refresh this dereferences null and throws.
   */
  public ITraceTable getTraceTable() {
    return(m_traceTableWrapper.traceTable());
  }
  /**
   * A new iterator is built on each call and bound to this project instance.
   */
  public ResetableIterator<Ensemble> getShotEnsembleIterator(boolean bUseFlow, EnsembleWorker_Sequence sequence, String sMainWorker) {
    return(new ShotEnsembleIterator(this, bUseFlow, sequence, sMainWorker));
  }

  /**
   * Copies the delay-time branch assignment into interface-level objects: one location per branch
   * location with one entry per refractor, carrying the offset limits and the times at those
   * limits. If copying fails part way, the locations copied so far are returned.
   */
  public ArrayList<BranchAssignmentLocation> getBranchAssignment() {
    ArrayList<BranchAssignmentLocation> locations = new ArrayList<>();
    try {
      BranchAssignment branch = delayTimeData().branchAssignment();
      // The list and entry fields are read directly from the branch assignment of the current
      // version's delay-time data.
      for (BranchAssignment.Location location : branch.LocationList) {
        BranchAssignmentLocation loc = new BranchAssignmentLocation(location.X, location.Y);
        for (BranchAssignment.Entry entry : location.EntryList) {
          loc.addBranchAssignmentEntry(new BranchAssignmentEntry(entry.Refractor, entry.MinimumOffset,
                  entry.MaximumOffset, entry.TimeAtMinimumOffset, entry.TimeAtMaximumOffset));
        }
        locations.add(loc);
      }
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return(locations);
  }

  /**
   * Returns the path of the named project subdirectory, creating it if needed, or the empty string
   * when that fails.
   */
  public String getProjectSubDirectory(String sSubDirName) {
    String sPath = "";
    try {
      sPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath(), sSubDirName);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return(sPath);
  }

  /**
   *
   * @param sModelName model name
   * @return model index
   */
  @Override
  public int createModel(String sModelName) throws Exception {
    // Every model name maps to the single model at index 0; nothing is created.
    return(0);
  }

  /**
   * Accepts only the object that shotTable() or receiverTable() currently returns, compared by
   * reference, and writes each named column's contents to the matching table of the current
   * version's geometry database. A table that was replaced by a reload no longer matches.
   */
  @Override
  public void saveModelTable(Table_Abstract table, String sModelName, List<String> sColumnNames) throws Exception {
    try {
      // Reference comparison: a copy of the shot table with the same contents is not accepted.
      boolean bShot = table == shotTable();
      boolean bRec = table == receiverTable();
      
      String sTable = "";
      String sId = "";
      
      if (bShot) {
        sTable = "Shot";
        sId = "ShotID";
      } else if (bRec) {
        sTable = "Receiver";
        sId = "ReceiverID";
      } else {
        // This exception is caught a few lines below and only reported, so the caller returns
        // normally even for an unknown table.
        throw new Exception("Invalid table");
      }
      
      int nNewColumns = sColumnNames.size();
      int iTableIdColumnIndex = table.column_indexOfColumn(sId);
      int[] columnIndexes = new int[nNewColumns];
      int nRowsOld = table.row_count();
      for (int iCol=0; iCol<nNewColumns; iCol++) {
        String sColumn = sColumnNames.get(iCol);
        int iColumnIndex = table.column_indexOfColumn(sColumn);
        columnIndexes[iCol] = iColumnIndex;
        // Columns are written one at a time in list order; an exception on one column stops the
        // rest.
        m_geometryConn.writeColumnContentsToDatabase(table, sColumn);
      }

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * One entry per FileList row. SeismicFile stays null when no file could be found or opened, and
   * FullPath is left unset on the branch that builds the file through the trace-file tools.
   */
  public static class FileInfo {

    public String Name, Path, FullPath;
    public int FileID;
    public ISeismicFile SeismicFile;
  }
  /**
   * Rebuilt from the FileList table by reloadFileInfo, in table row order; populateData asks each
   * entry to fill its own traces.
   */
  protected ArrayList<FileInfo> m_fileList = new ArrayList<>();

  public ArrayList<FileInfo> getFileInfoList() {
    return(m_fileList);
  }

  public ProjectType projectType() {
    return(m_projectType);
  }

  /**
   * Linear search over the file list; when no entry has the ID, the exception is reported and also
   * thrown to the caller.
   */
  public String getSeismicFileName(int fileID) throws Exception {
    try {
      for (FileInfo info : m_fileList) {
        if (info.FileID == fileID) {
          return(info.FullPath);
        }
      }
      throw new Exception("File id not found: " + fileID);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Largest samples-per-trace over the files that were opened; returns 0 for an empty list or when
   * no file could be opened.
   */
  public int maxSamplesPerTrace() {
    try {
      int max = 0;
      for (FileInfo file : m_fileList) {
        if (file.SeismicFile != null) {
          max = Math.max(max, file.SeismicFile.samplesPerTrace());
        }
      }
      return(max);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(0);
    }
  }
  
  /**
   * When true, reloadFileInfo skips its missing-file dialogs.
   */
  protected boolean m_batchState = false;
  /**
   * Opens the named project right away; the batch flag is stored before setName so the
   * reloadFileInfo call inside it already sees it.
   */
  public RefractionStaticsProject(String name, boolean batchState) {
    try {
      m_batchState=batchState;
      // Black fill at alpha 128 out of 255, so the polygon overlays the map half-transparent.
      m_polygon.FillColor = new Color(0, 0, 0, 128);

      setName(name);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Same as the two-argument constructor with batch state left false, so missing-file dialogs can
   * appear while opening.
   */
  public RefractionStaticsProject(String name) {
    try {
      m_polygon.FillColor = new Color(0, 0, 0, 128);

      setName(name);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Singleton stuff

  protected static RefractionStaticsProject m_singleton = null;

  /**
   * Used by singleton(); leaves the project unopened, with a null name, until setName is called on
   * it.
   */
  protected RefractionStaticsProject() {
    try {
      m_polygon.FillColor = new Color(0, 0, 0, 128);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Creates the shared instance on the first call and returns that same instance afterwards.
   * Instances made with the public constructors are not stored here, so static helpers such as
   * delayTimeData() only see this shared instance.
   */
  public static RefractionStaticsProject singleton() {
    try {
      if (m_singleton == null) {
        m_singleton = new RefractionStaticsProject();
      }
      return(m_singleton);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }
  public boolean ColorScaleRangeValid = false;
  public double ColorScaleRangeMin = 0, ColorScaleRangeMax = 110;
  public boolean UpdateBranchDuringGeomCorr = false;
  /**
   * Path and DOM objects of Jobs.xml, the job history that appendActionSequence extends.
   */
  protected String m_jobXmlFileName;
  protected Document m_jobDocument;
  protected Element m_jobRootNode;

  /**
   * Opens Jobs.xml if it exists, otherwise creates a document with a JobHistory root and writes it
   * at once, so later appends always have a root element. It needs m_projectPath, which is why
   * setName calls it late.
   */
  protected void prepareJobXmlObjects() {
    try {
      m_jobXmlFileName = m_projectPath + "/Jobs.xml";
      if (Tools_FileSystem.exists_file(m_jobXmlFileName)) {
        m_jobDocument = Tools_XML.readDocument(m_jobXmlFileName);
        // The cast requires the document's first child to be the root element.
        m_jobRootNode = (Element) m_jobDocument.getFirstChild();
      } else {
        m_jobDocument = Tools_XML.createDocument();
        m_jobRootNode = m_jobDocument.createElement("JobHistory");
        m_jobDocument.appendChild(m_jobRootNode);
        // The new empty history is written right away so the file exists even if no job is ever
        // run.
        Tools_XML.writeDocumentToFile(m_jobDocument, m_jobXmlFileName);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Adds one Sequence element stamped with the current version name and date, with one Action
   * child per action in sequence order, each filled by the action itself. The whole document is
   * rewritten to Jobs.xml on every call.
   */
  public void appendActionSequence(Action_Sequence sequence) {
    try {
      Date date = new java.util.Date();

      Element sequenceNode = m_jobDocument.createElement("Sequence");
      sequenceNode.setAttribute("Version", m_currentVersionName);
      sequenceNode.setAttribute("Date", date.toString());
      m_jobRootNode.appendChild(sequenceNode);

      for (int n = 0; n < sequence.size(); n++) {
        Action_Base action = sequence.action(n);
        Element actionNode = m_jobDocument.createElement("Action");
        actionNode.setAttribute("Description", action.Description);
        action.writeContentsToNode(actionNode);
        sequenceNode.appendChild(actionNode);
      }
      // Writing after all actions are appended means a failure while serializing an action leaves
      // the file unchanged on disk, though the partial element stays in the in-memory document.
      Tools_XML.writeDocumentToFile(m_jobDocument, m_jobXmlFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Last shot and receiver IDs broadcast by the mouse-move selectors; the starting value differs
   * from any selected ID, so the first move always broadcasts.
   */
  protected int m_recentMouseMoveShotID = -9999, m_recentMouseMoveReceiverID = -9999;

  /**
   * Selects the shot nearest to the map point and broadcasts only when the selected ID changes, so
   * moving the mouse over the same shot sends a single message.
   */
  public void selectShotOnMouseMove(Object sender, double x, double y) {
    try {
      (shotTable()).selectNearestSpatialPoint(x, y);
      // Same ID as the last broadcast: nothing more to do.
      if (m_recentMouseMoveShotID == shotTable().SelectedID) {
        return;
      }
      m_recentMouseMoveShotID = shotTable().SelectedID;
      Messenger.broadcastShotSelected(sender, m_recentMouseMoveShotID);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Receiver counterpart of selectShotOnMouseMove, with its own last-ID field.
   */
  public void selectReceiverOnMouseMove(Object sender, double x, double y) {
    try {
      (receiverTable()).selectNearestSpatialPoint(x, y);
      if (m_recentMouseMoveReceiverID == receiverTable().SelectedID) {
        return;
      }
      m_recentMouseMoveReceiverID = receiverTable().SelectedID;
      Messenger.broadcastReceiverSelected(sender, m_recentMouseMoveReceiverID);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * One drag dialog, created on first use and shared by dragShot and dragReceiver.
   */
  protected DraggerDialog_V2 m_draggerDialog;

  public void dragShot(Ensemble ensemble, int shotID) {
    try {
      if (m_draggerDialog == null) {
        m_draggerDialog = new DraggerDialog_V2();
      }
      m_draggerDialog.dragShot(ensemble, shotID);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void dragReceiver(Ensemble ensemble, int recID) {
    try {
      if (m_draggerDialog == null) {
        m_draggerDialog = new DraggerDialog_V2();
      }
      m_draggerDialog.dragReceiver(ensemble, recID);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  // Spatial & Ensemble Data
  protected Java2D_Paintable_BranchPickCollections m_preselectedPickLocations;

  /**
   * Set in setName from PreselectedPicks.data; null on an unopened project.
   */
  public Java2D_Paintable_BranchPickCollections preselectedPickLocations() {
    return(m_preselectedPickLocations);
  }
  /**
   * Read in setName from PickHistogram.phd; until then the file name is empty, so
   * savePickHistogram has no project file to write.
   */
  protected PickHistogram m_pickHistogram = new PickHistogram();
  protected String m_pickHistogramFileName = "";
  /**
   * Shot and receiver conflict maps read in setName from ShotConflicts.xml and
   * ReceiverConflicts.xml.
   */
  protected HashMap_Integers<TableParserConflict> m_shotConflicts;
  protected HashMap_Integers<TableParserConflict> m_receiverConflicts;
  protected SparseCmpGatherManager m_sparseCmpGathers;
  /**
   * Each sort manager is null when its Sort_ directory is missing or invalid; null routes
   * ensemble_Receiver and ensemble_Bin3D to the trace table instead.
   */
  protected SortManager m_receiverSortManager, m_inlineCrosslineSortManager;
  protected WeatherVelocityProfiler m_weatherVelocityProfiler;

  public PickHistogram pickHistogram() {
    return(m_pickHistogram);
  }

  public void savePickHistogram() {
    m_pickHistogram.save(m_pickHistogramFileName);
  }

  public HashMap_Integers<TableParserConflict> shotConflicts() {
    return(m_shotConflicts);
  }

  public HashMap_Integers<TableParserConflict> receiverConflicts() {
    return(m_receiverConflicts);
  }

  /**
   * setName already builds this manager; the lazy branch only covers a null field and creates the
   * SparseCMP directory if needed. Returns null after reporting a failure.
   */
  public SparseCmpGatherManager sparseCmpGathers() {
    try {
      if (m_sparseCmpGathers == null) {
        String sparsePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "SparseCMP");
        m_sparseCmpGathers = new SparseCmpGatherManager(sparsePath);
      }
      return(m_sparseCmpGathers);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * kill receiver sort
   */
  public void killReceiverSort() {
    // Drops the receiver sort, deletes its Sort_ReceiverID directory and reloads both managers;
    // the receiver manager is kept only if SortManager still reports the deleted path valid,
    // otherwise receiver ensembles come from the trace table index.
    try {
      m_receiverSortManager = null;
      String prefix = m_projectPath + "/Sort_";
      String path = prefix + "ReceiverID";
      Tools_FileSystem.deletePathIfExists(path);
      reloadSortManagers();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * kill bin sort
   */
  public void killBinSort() {
    // Same as killReceiverSort for the Sort_Inline_Crossline directory, which feeds the sorted
    // route of ensemble_Bin3D.
    try {
      m_inlineCrosslineSortManager = null;
      String prefix = m_projectPath + "/Sort_";
      String path = prefix + "Inline_Crossline";
      Tools_FileSystem.deletePathIfExists(path);
      reloadSortManagers();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * reload sort managers
   */
  public void reloadSortManagers() {
    // Rebuilds both sort managers from their project directories and keeps each one only when it
    // reports itself valid; an exception leaves the managers created before it in place.
    try {
      String prefix = m_projectPath + "/Sort_";
      m_inlineCrosslineSortManager = new SortManager(prefix + "Inline_Crossline");
      if (!m_inlineCrosslineSortManager.valid()) {
        m_inlineCrosslineSortManager = null;
      }
      m_receiverSortManager = new SortManager(prefix + "ReceiverID");
      if (!m_receiverSortManager.valid()) {
        m_receiverSortManager = null;
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Created on first use with its file name inside the project; the file is not read here.
   */
  public WeatherVelocityProfiler getWeatherVelocityProfiler() {
    try {
      if (m_weatherVelocityProfiler == null) {
        m_weatherVelocityProfiler = new WeatherVelocityProfiler();
        String fileName = m_projectPath + "/WeatheringVelocityProfile.xml";
        m_weatherVelocityProfiler.setFileName(fileName);
      }
      return(m_weatherVelocityProfiler);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }
  protected PromaxGrid m_promaxGrid = new PromaxGrid();
  protected String m_promaxGridFileName;
  protected ProfileManager m_profileManager;
  protected String m_profilePath;
  protected VelocityManager m_velocityManager;

  public PromaxGrid getPromaxGrid() {
    return(m_promaxGrid);
  }

  public String getPromaxGridFileName() {
    return(m_promaxGridFileName);
  }

  /**
   * Lazily built on the Profiles path; setName sets the field back to null, so a newly opened
   * project gets a fresh manager on its own path.
   */
  public ProfileManager getProfileManager() {
    try {
      if (m_profileManager == null) {
        m_profileManager = new ProfileManager(m_profilePath);
      }
      return(m_profileManager);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Built in setName with this project; null before a project is opened.
   */
  public VelocityManager getVelocityManager() {
    return(m_velocityManager);
  }
  /**
   * Read in setName from polygon.pt, the same file savePolygon writes.
   */
  protected Java2D_Polygon m_polygon = new Java2D_Polygon(); // valid polygon defining valid edits to receiver and shot table
  protected String m_polygonFileName = "";
  protected Grid2D_Conversion_Line m_bestFitLine;

  public Java2D_Polygon polygon() {
    return(m_polygon);
  }

  /**
   * Saves first and broadcasts ProjectPolygonModified only after a successful save, so listeners
   * redraw from a polygon that is on disk.
   */
  public void savePolygon() {
    try {
      m_polygon.save(m_polygonFileName);
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, m_polygon);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * One sequence shared by executeSingleAction and traceTable_SaveandRead_UsingJob; both clear it
   * before adding actions, so earlier actions are discarded.
   */
  protected Action_Sequence m_actionSequence = new Action_Sequence();

  public Action_Sequence actionSequence() {
    return(m_actionSequence);
  }

  /**
   * Runs the shared sequence either in a dialog (wizard mode) or in a locked job widget that is
   * started against the refraction project. In both cases the sequence is appended to the job
   * history after the start call returns, with the actions it holds at that point.
   */
  public void executeActionSequence() {
    try {
      // Wizard mode hands the sequence to a dialog; the else branch finds or opens the job widget
      // through the component manager.
      if (SharedApplicationData.ProcessWizardMode) {
        new Dialog_ActionSequence(m_actionSequence);
      } else {
        IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
        String className = ActionSequence_InternalWidget.class.getName();
        ActionSequence_InternalWidget w = (ActionSequence_InternalWidget) cm.showAndLockComponent(className, "Job", "Job");
        w.WhichProject = ActionSequence_InternalWidget.UseWhichProject.Refraction;
        w.startJob(null);
      }

      // Runs for both routes, so every executed sequence gets a history entry.
      appendActionSequence(m_actionSequence);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void executeSingleAction(Action_Base action) {
    try {
      executeSingleAction(action, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Replaces the shared sequence's listeners and actions with the given ones and runs it. Clearing
   * listeners first means only the new listener hears this run.
   */
  public void executeSingleAction(Action_Base action, Action_Sequence.Listener listener) {
    try {
      // Listeners and actions are cleared before adding, so nothing from an earlier job is
      // notified or rerun.
      m_actionSequence.clearListeners();
      m_actionSequence.addListener(listener);
      m_actionSequence.clear();
      m_actionSequence.addAction(action);
      executeActionSequence();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Adds a Double column to the shot table with defValue in every row, then adds the same column
   * to the Shot database table and writes the values, keeping the memory and database column sets
   * in step. An existing column is left as it is.
   */
  public void confirmShotColumn_Double(String colName, double defValue) {
    try {
      if (!m_shotTable.column_exists(colName)) {
        int index = m_shotTable.column_append(colName, DataType.Double);
        for (int n = 0; n < m_shotTable.row_count(); n++) {
          m_shotTable.putDouble(n, index, defValue);
        }
        // The database column is added after the in-memory fill, and then the whole column is
        // written from the table.
        m_geometryConn.addColumn("Shot", colName, DataType.Double);
        m_geometryConn.writeColumnContentsToDatabase(m_shotTable, colName);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Receiver counterpart of confirmShotColumn_Double.
   */
  public void confirmReceiverColumn_Double(String colName, double defValue) {
    try {
      if (!m_receiverTable.column_exists(colName)) {
        int index = m_receiverTable.column_append(colName, DataType.Double);
        for (int n = 0; n < m_receiverTable.row_count(); n++) {
          m_receiverTable.putDouble(n, index, defValue);
        }
        m_geometryConn.addColumn("Receiver", colName, DataType.Double);
        m_geometryConn.writeColumnContentsToDatabase(m_receiverTable, colName);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //////////////////////////////////////////////////////////////////////////////
  //
  // Geometry editing.
  //
  // geometry editing functions should
  //
  //  1.  write modified data to geometry table (using both database table and plain old table)
  //  2.  recompute everything based on geometry in the trace (using the plain old table)
  //  3.  update geometry section of trace table
  //  4.  broadcast geometry change using listener

  public void shiftPatternUp2D(int id) {
    try {
      // +1 moves every trace of the shot to the receiver one point number higher.
      shiftPattern2D(id, 1);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void shiftPatternDown2D(int id) {
    try {
      // -1 moves every trace of the shot to the receiver one point number lower.
      shiftPattern2D(id, -1);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Moves a 2D shot's receiver spread along the line by pointShift point numbers. It loads the
   * shot's headers without samples, checks that every trace has a receiver at (line, point +
   * shift, index), and only then rewrites every trace's ReceiverID in both the ensemble and the
   * trace table; the shift is also added to the shot's PatternShiftTotal.
   */
  public void shiftPattern2D(int id, int pointShift) {
    try {
      Ensemble ensemble = new Ensemble();
      ensemble_Shot(ensemble, id, false);

      // Key order is line, point, index, matching the order createHashLPI stores; the value is the
      // receiver table row.
      HashMap_Integers hash = createReceiverHashLPI();

      // Header entries created by prepGeometryHeaders and the trace table; the TraceIndex entry
      // gives each trace's row in the trace table.
      int indexLine = ensemble.dictionary().getEntryIndex("Receiver", "LineNumber");
      int indexPoint = ensemble.dictionary().getEntryIndex("Receiver", "PointNumber");
      int indexIndex = ensemble.dictionary().getEntryIndex("Receiver", "PointIndex");

      int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
      int indexTraceTableRow = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");

      Table_Abstract recTable = receiverTable();
      int colID = recTable.column_indexOfColumn("ReceiverID");

      ITraceTable traceTable = m_traceTableWrapper.traceTable();
      int traceColRecID = traceTable.column_indexOfColumn("ReceiverID");

      // Validation pass: one trace without a target receiver aborts the whole shift, so a shot is
      // never left half shifted.
      for (int n = 0; n < ensemble.traceCount(); n++) {
        int line = ensemble.trace(n).header().getInt(indexLine);
        int point = ensemble.trace(n).header().getInt(indexPoint);
        int index = ensemble.trace(n).header().getInt(indexIndex);
        if (!hash.containsKey(line, point + pointShift, index)) {
          return;
        }
      }

      // Update pass: the new ReceiverID is taken from the target row and written to the header and
      // to the trace table row.
      for (int n = 0; n < ensemble.traceCount(); n++) {
        int line = ensemble.trace(n).header().getInt(indexLine);
        int point = ensemble.trace(n).header().getInt(indexPoint);
        int index = ensemble.trace(n).header().getInt(indexIndex);
        long traceTableRow = ensemble.trace(n).header().getLong(indexTraceTableRow);

        // Safe to unbox here because the validation pass already confirmed every key.
        Integer RecRowInt = (Integer) hash.get(line, point + pointShift, index);
        int newRow = RecRowInt;
        int newRecID = recTable.getInt(newRow, colID);

        ensemble.trace(n).header().putInt(indexRecID, newRecID);
        traceTable.putInt(traceTableRow, traceColRecID, newRecID);
      }
      // The section is saved before the receiver index is rebuilt, so the rebuilt index reads the
      // new receiver IDs.
      traceTable.saveCurrentSection();
      m_traceTableWrapper.recreateReceiverIndex();

      // PatternShiftTotal accumulates: a stored 2 followed by a shift of -1 gives 1, written to
      // the database and then the table.
      int shotRow = shotMap().get(id);
      int shotCol = shotTable().column_indexOfColumn("PatternShiftTotal");
      int shiftSum = pointShift + shotTable().getInt(shotRow, shotCol);

      m_geometryConn.updateSingleRow_Int("Shot", "PatternShiftTotal", id, shiftSum);
      shotTable().putInt(shotRow, shotCol, shiftSum);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Moves a shot to (x, y) and updates everything derived from it: table and database coordinates,
   * the distance and azimuth from the shot's initial position, per-branch shot delay times and the
   * geometry correction, then broadcasts the change.
   */
  public void moveShot(int id, double x, double y) {
    try {
      // All four moved columns are confirmed on both tables, so shot and receiver tables keep the
      // same column set after the first move of either.
      confirmShotColumn_Double("DistanceMoved", 0);
      confirmReceiverColumn_Double("DistanceMoved", 0);
      confirmShotColumn_Double("AzimuthMoved", 0);
      confirmReceiverColumn_Double("AzimuthMoved", 0);

      int row = m_shotMap.get(id);

      int indexX = m_shotTable.column_indexOfColumn("Easting");
      m_shotTable.putDouble(row, indexX, x);
      int indexY = m_shotTable.column_indexOfColumn("Northing");
      m_shotTable.putDouble(row, indexY, y);

      // Database rows are addressed by shot ID, while table rows are addressed by the row found in
      // the shot map.
      m_geometryConn.updateSingleRow_Double("Shot", "Easting", id, x);
      m_geometryConn.updateSingleRow_Double("Shot", "Northing", id, y);

      // InitialEasting and InitialNorthing are set when the geometry database is first built, so
      // the move is measured from the imported position, not from the previous move.
      int indexX0 = m_shotTable.column_indexOfColumn("InitialEasting");
      int indexY0 = m_shotTable.column_indexOfColumn("InitialNorthing");
      int indexDist = m_shotTable.column_indexOfColumn("DistanceMoved");
      int indexAz = m_shotTable.column_indexOfColumn("AzimuthMoved");

      double x0 = m_shotTable.getDouble(row, indexX0);
      double y0 = m_shotTable.getDouble(row, indexY0);
      double dx = x - x0;
      double dy = y - y0;
      // The tiny added term keeps the square root argument above zero for an unmoved shot, giving
      // about 1e-10. Example: initial (1000, 2000) and new (1030, 2040) give dx 30, dy 40 and
      // distance 50.
      double d = Math.sqrt(1.0e-20 + dx * dx + dy * dy);
      // Degrees between -180 and 180, measured from the easting axis toward northing; the example
      // above gives atan2(40, 30) of about 53.13 degrees.
      double az = 180.0 * Math.atan2(dy, dx) / 3.141592653589793;
      m_shotTable.putDouble(row, indexDist, d);
      m_shotTable.putDouble(row, indexAz, az);

      m_geometryConn.updateSingleRow_Double("Shot", "DistanceMoved", id, d);
      m_geometryConn.updateSingleRow_Double("Shot", "AzimuthMoved", id, az);

      // The ensemble is loaded after the table update so the shot headers copied into it already
      // hold the new coordinates when delay times are recomputed.
      Ensemble ensemble = new Ensemble();
      ensemble_Shot(ensemble, id, false);

      delayTimeData().recomputeShotDelayTimes(ensemble);
      // Shot delay times are read from the first trace only, so this needs a non-empty ensemble;
      // an empty shot throws here after the coordinates were already written.
      Column_Abstract firstHeader = ensemble.trace(0).header();
      // Branches are numbered from 1 to maxBranch inclusive, and HeaderIndex_ShotDT is indexed by
      // branch number.
      for (int branch = 1; branch <= delayTimeData().branchAssignment().maxBranch(); branch++) {
        int index = ensemble.HeaderIndex_ShotDT[branch];
        double dt = firstHeader.getDouble(index);
        m_geometryConn.updateSingleRow_Double("Shot", Pecos.getColNameDT(branch), id, dt);

        int colIndex = m_shotTable.column_indexOfColumn(Pecos.getColNameDT(branch));
        m_shotTable.putDouble(row, colIndex, dt);
      }

      // Geometry correction runs on the same ensemble with the FBP_User column before listeners
      // are told that the shot moved.
      Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(true, ensemble, "FBP_User");
      Messenger.broadcastShotGeometryChanged(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Moves a receiver like moveShot does for a shot, writing coordinates, distance and azimuth to
   * table and database, but without recomputing delay times or the geometry correction.
   */
  public void moveReceiver(int id, double x, double y) {
    try {
      confirmShotColumn_Double("DistanceMoved", 0);
      confirmReceiverColumn_Double("DistanceMoved", 0);
      confirmShotColumn_Double("AzimuthMoved", 0);
      confirmReceiverColumn_Double("AzimuthMoved", 0);

      int row = m_receiverMap.get(id);

      int indexX = m_receiverTable.column_indexOfColumn("Easting");
      m_receiverTable.putDouble(row, indexX, x);
      int indexY = m_receiverTable.column_indexOfColumn("Northing");
      m_receiverTable.putDouble(row, indexY, y);

      m_geometryConn.updateSingleRow_Double("Receiver", "Easting", id, x);
      m_geometryConn.updateSingleRow_Double("Receiver", "Northing", id, y);

      int indexX0 = m_receiverTable.column_indexOfColumn("InitialEasting");
      int indexY0 = m_receiverTable.column_indexOfColumn("InitialNorthing");
      int indexDist = m_receiverTable.column_indexOfColumn("DistanceMoved");
      int indexAz = m_receiverTable.column_indexOfColumn("AzimuthMoved");

      double x0 = m_receiverTable.getDouble(row, indexX0);
      double y0 = m_receiverTable.getDouble(row, indexY0);
      double dx = x - x0;
      double dy = y - y0;
      double d = Math.sqrt(1.0e-20 + dx * dx + dy * dy);
      double az = 180.0 * Math.atan2(dy, dx) / 3.141592653589793;
      m_receiverTable.putDouble(row, indexDist, d);
      m_receiverTable.putDouble(row, indexAz, az);

      m_geometryConn.updateSingleRow_Double("Receiver", "DistanceMoved", id, d);
      m_geometryConn.updateSingleRow_Double("Receiver", "AzimuthMoved", id, az);

      // Only the broadcast follows; listeners must recompute anything else that depends on the
      // receiver position.
      Messenger.broadcastReceiverGeometryChanged(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void fixGeometry(Ensemble ensemble) {

  }

  /**
   * Saves the open trace table section and then the parameter tree; a project that was never named
   * is skipped, and a failure in the first save skips the second.
   */
  public void shuttingDown() {
    try {
      if (m_name == null) {
        return;
      }
      m_traceTableWrapper.traceTable().saveCurrentSection();
      m_information.save(m_paramFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  // Interactive Tomography Picking
  protected String m_interactiveTomoPath = "";
  /**
   * Path and pick collection for interactive tomography picks, set in setName from the
   * InteractiveTomography subdirectory.
   */
  protected String m_interactiveTomoPickFileName = "";
  protected TomoInteractiveModel_PickCollection m_tomoInteractiveModel_PickCollection;

  public TomoInteractiveModel_PickCollection tomoInteractiveModel_PickCollection() {
    return(m_tomoInteractiveModel_PickCollection);
  }
  // Project Version Variables
  protected String m_name = null, m_projectPath, m_versionContainerPath, m_currentVersionPath, m_currentVersionName, m_guiOptionsPath;
  /**
   * Connection to geometry.db of the current version; versionSelect replaces it and every shot and
   * receiver edit writes through it.
   */
  protected IDatabaseConnection m_geometryConn;

  public String projectPath() {
    return(m_projectPath);
  }

  public String guiOptionsPath() {
    return(m_guiOptionsPath);
  }

  /**
   * Creates the named project subdirectory if needed; returns the empty string after reporting a
   * failure.
   */
  public String getSubPath(String subPathName) {
    try {
      return(Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, subPathName));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return("");
    }

  }
  // Interactive GLI Picking
  protected String m_interactiveGliPath = "";
  protected String m_interactiveGliPickFileName = "";
  protected GliInteractiveModel_PickCollection m_gliInteractiveModel_PickCollection;

  public GliInteractiveModel_PickCollection gliInteractiveModel_PickCollection() {
    return(m_gliInteractiveModel_PickCollection);
  }
  protected String m_fwi3DLayerProjectsPath;
  protected FwiModel m_fwi3D;

  /**
   * Cached after the first call; setName clears this cache together with the TomoVNS and Eikonal3D
   * ones. A failed lookup caches the empty string, which is not retried.
   */
  public String fwi3DProjectsPath() {
    if (m_fwi3DLayerProjectsPath == null) {
      m_fwi3DLayerProjectsPath = getSubPath("FWI3D");
    }
    return(m_fwi3DLayerProjectsPath);
  }

  public FwiModel getFwi3D() {
    return(m_fwi3D);
  }

  public void setFwi3D(FwiModel g) {
    m_fwi3D = g;
  }
  protected String m_tomoVNSProjectsPath;
  protected Tomo_VNS m_tomoVNS;

  /**
   * Cached like fwi3DProjectsPath and also cleared by setName.
   */
  public String tomoVNSProjectsPath() {
    if (m_tomoVNSProjectsPath == null) {
      m_tomoVNSProjectsPath = getSubPath("TomoVNS");
    }
    return(m_tomoVNSProjectsPath);
  }

  public Tomo_VNS getTomo_VNS() {
    return(m_tomoVNS);
  }

  public void setTomo_VNS(Tomo_VNS g) {
    m_tomoVNS = g;
  }
  protected String m_upholeProjectsPath;
  protected UpholeModel m_uphole;

  /**
   * Cached on first call; setName does not clear this one, so it keeps the path of the first
   * project used on this instance.
   */
  public String upholeProjectsPath() {
    if (m_upholeProjectsPath == null) {
      m_upholeProjectsPath = getSubPath("Uphole");
    }
    return(m_upholeProjectsPath);
  }

  public UpholeModel getUphole() {
    return(m_uphole);
  }

  public void setUphole(UpholeModel uphole) {
    m_uphole = uphole;
  }
  protected String m_eikonal3DLayerProjectsPath;
  protected TomoEikonal3D m_eikonal3D;

  /**
   * Cached on first call and cleared by setName.
   */
  public String eikonal3DProjectsPath() {
    if (m_eikonal3DLayerProjectsPath == null) {
      m_eikonal3DLayerProjectsPath = getSubPath("Eikonal3D");
    }
    return(m_eikonal3DLayerProjectsPath);
  }

  public TomoEikonal3D getEikonal3D() {
    return(m_eikonal3D);
  }

  public void setEikonal3D(TomoEikonal3D g) {
    m_eikonal3D = g;
  }
  protected String m_gliProjectsPath;
  protected int m_gliNewModelLayerCount;

  /**
   * Set in setName from the layer count of the interactive GLI pick collection.
   */
  public int gliNewModelLayerCount() {
    return(m_gliNewModelLayerCount);
  }

  public void setGliNewModelLayerCount(int layers) {
    m_gliNewModelLayerCount = layers;
  }
  protected GliModel m_gliModel; // the current model
  /**
   * Cached on first call; setName does not clear it.
   */
  public String gliProjectsPath() {
    if (m_gliProjectsPath == null) {
      m_gliProjectsPath = getSubPath("GLI");
    }
    return(m_gliProjectsPath);
  }

  public GliModel getGliModel() {
    return(m_gliModel);
  }

  public void setGliModel(GliModel gli) {
    m_gliModel = gli;
  }

  protected String m_hybridProjectsPath;

  /**
   * Set in setName from the HybridGLI subdirectory, created if missing.
   */
  public String hybridProjectsPath() {
    return(m_hybridProjectsPath);
  }
  // Import stuff
  protected String m_importPath, m_importFileName;
  /**
   * Import database path and connection; setName opens the connection on import.db.
   */
  protected IDatabaseConnection m_importConn;

  public IDatabaseConnection importDatabase() {
    return(m_importConn);
  }
  /**
   * Default trend built from the constructor arguments; prepInteractiveMoveoutTrend replaces the
   * whole object, so references obtained earlier keep the old one.
   */
  protected InteractiveMoveoutTrend m_interactiveTrendData = new InteractiveMoveoutTrend(6000.0, 30000.0, 1000.0);

  public InteractiveMoveoutTrend getInteractiveMoveoutTrend() {
    return(m_interactiveTrendData);
  }

  public void prepInteractiveMoveoutTrend(double grid, double max_off, double off_bin) {
    m_interactiveTrendData = new InteractiveMoveoutTrend(grid, max_off, off_bin);
  }
  /**
   * Read in setName from MoveoutTrend.data; both getters below return this same object, one as its
   * interface type.
   */
  protected MoveoutTrendData m_moveoutTrendData = new MoveoutTrendData();
  protected String m_moveoutTrendFileName;
  protected String m_grid2DFileName;

  public IMoveoutTrendData getMoveoutTrendData() {
    return(m_moveoutTrendData);
  }

  public MoveoutTrendData moveoutTrendData() {
    return(m_moveoutTrendData);
  }

  public String moveoutTrendFileName() {
    return(m_moveoutTrendFileName);
  }
  // 2D grid definition
  protected IGrid2D_Conversion m_grid2D = new Grid2D_Conversion_Line();

  public IGrid2D_Conversion getGrid2D_Conversion() {
    return(m_grid2D);
  }

  /**
   * A null grid is ignored; a non-null grid is stored and written at once to the file named in
   * setName.
   */
  public void setGrid2D_Conversion(IGrid2D_Conversion grid) {
    if (grid != null) {
      m_grid2D = grid;
      saveGrid2D_Conversion();
    }
  }

  public void saveGrid2D_Conversion() {
    m_grid2D.save(m_grid2DFileName);
  }
  /**
   * Outputs of grid2DPrepDefault; they are kept separate and are not applied to the 2D grid
   * conversion here.
   */
  public double TempGrid2DOriginX = 0, TempGrid2DOriginY = 0;
  public double TempGrid2DAngle = 0, TempGrid2DBinSize = 0;
  public int TempGrid2DCount = 0;
  protected String m_grid3DFileName;

  /**
   * Default bin size is 100 for feet projects and 25 otherwise.
   */
  public void grid2DPrepDefault() {
    try {
      if (units_feet()) {
        grid2DPrepDefault(100.0);
      } else {
        grid2DPrepDefault(25.0);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * prepare default 2D grid
   *
   * @param gridSize grid size
   */
  public void grid2DPrepDefault(double gridSize) {
    try {
      // Fits a 2D line along the survey: the angle comes from the survey range helper, the center
      // is the average shot and receiver position, and every live shot and receiver is projected
      // onto the line direction to find how far the survey reaches behind and ahead of the center.
      TempGrid2DBinSize = gridSize;
      // The angle goes straight into Math.cos and Math.sin, so it is taken in radians.
      TempGrid2DAngle = Tools_RefractionStaticsProject.findMaximumSurveyRangeAngle();

      // The center point is the tool class's average of Easting and Northing.
      double midX = Tools_RefractionStaticsProject.computeAverage("Easting", -1.0e30, 1.0e30);
      double midY = Tools_RefractionStaticsProject.computeAverage("Northing", -1.0e30, 1.0e30);

      double minr = 0;
      double maxr = 0;
      double cos = Math.cos(TempGrid2DAngle);
      double sin = Math.sin(TempGrid2DAngle);

      // First pass uses the receiver table, second the shot table.
      for (int iter = 0; iter <= 1; iter++) {
        Table_Abstract table = receiverTable();
        if (iter == 1) {
          table = shotTable();
        }

        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int indexKilled = table.column_indexOfColumn("Killed");

        for (int n = 0; n < table.row_count(); n++) {
          // Killed points are left out of the extent.
          if (!table.getBool(n, indexKilled)) {
            double x = table.getDouble(n, indexX) - midX;
            double y = table.getDouble(n, indexY) - midY;
            // r is the signed distance along the line from the center.
            double r = cos * x + sin * y;
            // Both extents start at zero, so the range always includes the center.
            if (r < 0) {
              minr = Math.max(minr, -r);
            } else {
              maxr = Math.max(maxr, r);
            }
          }
        }
      }

      // The origin lies one bin behind the furthest point behind the center. Example: bin 25, minr
      // 1000 and maxr 1500 put the origin 1025 back from the center along the line.
      TempGrid2DOriginX = midX - cos * (minr + TempGrid2DBinSize);
      TempGrid2DOriginY = midY - sin * (minr + TempGrid2DBinSize);
      // Span over bin size, truncated, plus three: the example gives 3 + 2500 / 25 = 103 bins.
      TempGrid2DCount = 3 + (int) ((maxr + minr) / TempGrid2DBinSize);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  // 3D grid definition
  protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

  /**
   * Built on first use by getSmootherGrid and dropped by freeSmoother.
   */
  protected Grid3D m_smootherGrid;

  public Grid3D_Conversion getGrid3D_Conversion() {
    return(m_grid3D);
  }

  public void saveGrid3D_Conversion() {
    m_grid3D.save(m_grid3DFileName);
  }

  /**
   * Builds the default 3D grid: bin size 100 for feet projects and 25 otherwise in both
   * directions, inline angle from the survey helper, extent from the shot and receiver tables with
   * a 100 buffer, and origin at the computed minimum corner. The result is saved at once.
   */
  public void createDefaultGrid3D() {
    try {
      if (units_feet()) {
        m_grid3D.setBinSize(100.0, 100.0);
      } else {
        m_grid3D.setBinSize(25.0, 25.0);
      }
      // The angle is set before gridRange3D runs, so the range is computed on the rotated grid.
      double angle = Tools_RefractionStaticsProject.findMinimumSurveyAreaAngle(m_shotTable, m_receiverTable);
      m_grid3D.setInlineAngle(angle);

      // gridRange3D fills WorldCoordAtMinCornerX and WorldCoordAtMinCornerY, which the next line
      // uses as the origin.
      Tools_RefractionStaticsProject.gridRange3D(m_grid3D, 100.0, m_shotTable, m_receiverTable);

      m_grid3D.setOrigin(m_grid3D.WorldCoordAtMinCornerX, m_grid3D.WorldCoordAtMinCornerY);
      saveGrid3D_Conversion();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Works on a clone, so the project grid keeps its own bin sizes; only the clone gets the new bin
   * sizes and the buffered range before it is wrapped in an empty Grid3D.
   */
  public Grid3D getEmptyGrid3D(double buffer, double gridSizeI, double gridSizeC) throws Exception {
    try {
      Grid3D_Conversion grid = m_grid3D.clone();
      grid.setBinSize(gridSizeI, gridSizeC);
      // This overload takes no tables, unlike the one in createDefaultGrid3D.
      Tools_RefractionStaticsProject.gridRange3D(grid, buffer);
      return(new Grid3D(grid));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Empty grid on the project's own bin sizes with no buffer.
   */
  public Grid3D getEmptyGrid3D() throws Exception {
    try {
      return(getEmptyGrid3D(0.0, m_grid3D.inlineBinSize(), m_grid3D.crosslineBinSize()));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  /**
   * Delay-time directory and data of the current version, replaced by versionSelect.
   */
  protected String m_delayTimePath;
  protected DelayTimeData m_delayTimeData;

  // Offset bin size
  public void selectOffsetBinSize() {
    try {
      // Shows the current bin size, and a cancelled dialog leaves the stored value unchanged.
      int bin = offsetBinSize();

      MultiTextDialog dlg = new MultiTextDialog(null, "Offset bin selection", "Offset bin size (ft/m)");
      dlg.setText(0, Integer.toString(bin));
      dlg.showDialog("OK");
      if (!dlg.OK) {
        return;
      }
      // getInt is passed the same 100 and 1 to 5000 values that offsetBinSize uses as its default
      // and valid range.
      bin = dlg.getInt(0, 100, 1, 5000);
      information().int_put("OffsetBinSize", bin);
      saveInformation();
      // Broadcast after saving so listeners that rebin by offset read the new value.
      Messenger.singleton().broadcastMessage(Messenger.Message.OffsetBinSizeChanged, null, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Reads the stored bin size with default 100; a value outside 1 to 5000 is replaced by 100 and
   * written back. Example: a stored 0 returns 100 and the file is corrected.
   */
  public int offsetBinSize() {
    try {
      int bin = information().int_get("OffsetBinSize", 100);
      if (bin < 1 || bin > 5000) {
        bin = 100;
        information().int_put("OffsetBinSize", bin);
        saveInformation();
      }
      return(bin);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(100);
    }
  }
  /**
   * Set in setName from the Dimension parameter; anything other than "3D" makes the project 2D.
   */
  protected boolean m_dim3D = true;

  public boolean dim3D() {
    try {
      return(m_dim3D);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(true);
    }
  }

  /**
   * On the exception path both dim3D and dim2D return true.
   */
  public boolean dim2D() {
    try {
      return(!m_dim3D);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(true);
    }
  }
  //////////////////////////////////////////////////////////////////////////////
  //
  // Minimum valid branch pick fold
  //
  public int getMinimumValidBranchPickFold() {
    try {
      // Default 4, clamped to 1 through 11 on every read; example: 0 reads as 1 and 15 as 11,
      // while the stored value is left as it is.
      int m = information().int_get("MinimumValidBranchPickFold", 4);
      m = Math.max(m, 1);
      m = Math.min(m, 11);
      return(m);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(4);
    }
  }

  /**
   * Clamped the same way before being stored and saved, so later reads get back the value written.
   */
  public void putMinimumValidBranchPickFold(int m) {
    try {
      m = Math.max(m, 1);
      m = Math.min(m, 11);
      information().int_put("MinimumValidBranchPickFold", m);
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Default method; setName replaces it with the method stored under UpholeMethod.
   */
  protected UpholeCorrection.Method m_upholeCorrectionMethod = UpholeCorrection.Method.SoftwareDeterminesBest;

  public UpholeCorrection.Method getUpholeCorrectionMethod() {
    return(m_upholeCorrectionMethod);
  }

  /**
   * Stores the method in the field and its index in the parameter tree, saved at once.
   */
  public void setUpholeCorrectionMethod(UpholeCorrection.Method method) {
    try {
      m_upholeCorrectionMethod = method;
      int index = UpholeCorrection.getIndexFromMethod(method);
      information().int_put("UpholeMethod", index);
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Default for an unopened project; setName reads the stored value with 1500 as default for
   * meters and 5000 otherwise.
   */
  protected double m_waterVelocity = 5000;

  public double getWaterVelocity() {
    return(m_waterVelocity);
  }

  /**
   * Velocities below 1400 are raised to 1400 before storing: 1200 becomes 1400.
   */
  public void setWaterVelocity(double waterVelocity) {
    try {
      m_waterVelocity = Math.max(waterVelocity, 1400);
      information().double_put("WaterVelocity", m_waterVelocity);
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Field default is None, but setName uses VerticalTime as the default when the project file has
   * no WaterBottomMethod.
   */
  protected WaterBottomCorrection.Method m_waterBottomCorrectionMethod = WaterBottomCorrection.Method.None;

  public WaterBottomCorrection.Method getWaterDepthCorrectionMethod() {
    return(m_waterBottomCorrectionMethod);
  }

  public void setWaterDepthCorrectionMethod(WaterBottomCorrection.Method method) {
    try {
      m_waterBottomCorrectionMethod = method;
      int index = WaterBottomCorrection.getIndexFromMethod(method);
      information().int_put("WaterBottomMethod", index);
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //////////////////////////////////////////////////////////////////////////////
  //
  // Units related.  Assume feet or meters.
  //
  public boolean units_feet() {
    try {
      // Only "Feet", in any letter case, counts as feet; any other value, or an exception while
      // reading, gives false.
      String units = m_information.string_get("Units");
      return(units.equalsIgnoreCase("Feet"));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  /**
   * Both unit setters save the parameter tree at once.
   */
  public void setUnitsFeet() {
    try {
      m_information.string_put("Units", "Feet");
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void setUnitsMeters() {
    try {
      m_information.string_put("Units", "Meters");
      saveInformation();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //////////////////////////////////////////////////////////////////////////////
  //
  // Trace table
  //
  protected TraceTable_Huge_Wrapper m_traceTableWrapper;
  /**
   * Shot table and its ShotID-to-row map; both are replaced together in
   * loadShotTableFromMemoryDatabase, and the map is only valid for the table it was built from.
   */
  protected Table_Abstract m_shotTable;
  /**
   * Rows found through these maps index directly into the in-memory tables, not into the plugin
   * tables that shotTable() and receiverTable() may return.
   */
  protected HashMap_Integer m_shotMap;
  protected Table_Abstract m_receiverTable;
  protected HashMap_Integer m_receiverMap;

  public ITraceTable_Wrapper traceTableWrapper() {
    return(m_traceTableWrapper);
  }

  /**
   * Leaves the wrapper null; until traceTableWrapper_Refresh runs, every method that uses it
   * throws and reports.
   */
  public void traceTableWrapper_Clear() {
    m_traceTableWrapper = null;
  }

  /**
   * Opens a new wrapper on the TraceTable directory, rereading whatever is on disk.
   */
  public void traceTableWrapper_Refresh() {
    try {
      String tracePath = m_projectPath + "/TraceTable";
      m_traceTableWrapper = new TraceTable_Huge_Wrapper(tracePath);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Round trip of the trace table as a job: an export action and an import action, both named
   * Backup, replace the shared sequence's contents and run in that order.
   */
  public void traceTable_SaveandRead_UsingJob() {
    try {
      Action_ExportTraceTableToCSV actionSave = new Action_ExportTraceTableToCSV();
      actionSave.Hasher.string_put("Name", "Backup");
      Action_ImportTraceTableFromCSV actionRead = new Action_ImportTraceTableFromCSV();
      actionRead.Hasher.string_put("Name", "Backup");
      m_actionSequence.clear();
      m_actionSequence.addAction(actionSave);
      m_actionSequence.addAction(actionRead);
      executeActionSequence();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Round trip of the trace table on the calling thread: every row is written to
   * TraceTable_CSV/temp.csv, the trace table directory is deleted, and a new table is built from
   * the CSV before the wrapper is refreshed and listeners are told. Between the delete and the
   * rebuild the CSV is the only copy of the trace data.
   */
  public void traceTable_SaveandRead_MainThread() {
    try {
      ITraceTable traceTable = traceTableWrapper().traceTable();

      String path = Tools_FileSystem.confirmSubDirectoryExists(projectPath(), "TraceTable_CSV");
      String csv = path + "/temp.csv";
      BufferedWriter writer = new BufferedWriter(new FileWriter(csv));

      // Header row: each column name gets a type suffix so the reader can restore the type.
      for (int n = 0; n < traceTable.column_count(); n++) {
        if (n >= 1) {
          writer.write(",");
        }
        String colName = traceTable.column_name(n);
        // _I for Int, _F for Float, _D for Double and _L for Long; example: a Float column named
        // Offset becomes Offset_F. Any other type gets no suffix.
        if (traceTable.column_type(n) == DataType.Int) {
          colName += "_I";
        }
        if (traceTable.column_type(n) == DataType.Float) {
          colName += "_F";
        }
        if (traceTable.column_type(n) == DataType.Double) {
          colName += "_D";
        }
        if (traceTable.column_type(n) == DataType.Long) {
          colName += "_L";
        }
        writer.write(colName);
      }
      writer.newLine();
      for (long row = 0; row < traceTable.rowCount(); row++) {
        for (int n = 0; n < traceTable.column_count(); n++) {
          if (n >= 1) {
            writer.write(",");
          }
          // Values are written as their string form without quoting, and the reader splits them
          // again on commas.
          writer.write(traceTable.getString(row, n));
        }
        writer.newLine();
      }
      writer.close();

      long rowCount = traceTable.rowCount();
      String traceTablePath = traceTable.path();
      // The wrapper is cleared before the directory is deleted, so nothing keeps using the old
      // table.
      traceTableWrapper_Clear();
      // The path was read before clearing because the wrapper is gone afterwards.
      Tools_FileSystem.deletePathIfExists(traceTablePath);

      // now parse the save CSV back into a TraceTable
      // create a TraceTableHuge and read it back in....
      traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(projectPath(), "TraceTable");

      // Reading starts with the header line written above.
      BufferedReader br = new BufferedReader(new FileReader(csv));
      String line = br.readLine();

      Table_Abstract table = new Table_Memory();
      table.setName("Trace");
      ArrayList<String> originalColumnNames;
      originalColumnNames = Tools_Strings.tokenizer_comma(line, true);

      DataType colType[];
      colType = new DataType[originalColumnNames.size()];
      int colIndex = 0;
      for (String colNameTemp : originalColumnNames) {
        // Names without a known suffix are read back as Float.
        DataType type = DataType.Float;
        String colName = colNameTemp;

        // Example: ShotID_I becomes column ShotID of type Int.
        if (colNameTemp.endsWith("_D")) {
          type = DataType.Double;
          colName = colNameTemp.substring(0, colNameTemp.length() - 2);
        }
        if (colNameTemp.endsWith("_F")) {
          type = DataType.Float;
          colName = colNameTemp.substring(0, colNameTemp.length() - 2);
        }
        if (colNameTemp.endsWith("_I")) {
          type = DataType.Int;
          colName = colNameTemp.substring(0, colNameTemp.length() - 2);
        }
        if (colNameTemp.endsWith("_L")) {
          type = DataType.Long;
          colName = colNameTemp.substring(0, colNameTemp.length() - 2);
        }
        table.column_append(colName, type);
        colType[colIndex++] = type;
      }

      // The huge table takes its column layout from the staging table built above.
      TraceTable_Huge huge = new TraceTable_Huge(traceTablePath, "Trace", table, 8);
      line = br.readLine();
      long numRead = 0;
      while (line != null) {
        ArrayList<String> tokens;
        tokens = Tools_Strings.tokenizer_improved(line, ',');

        // The memory table is a staging buffer: rows are added one per CSV line and moved into the
        // huge table in batches.
        int row = table.row_increment();
        for (int n = 0; n < tokens.size(); n++) {
          table.putString(row, n, tokens.get(n));
        }
        line = br.readLine();

        // Batches of 1000 rows are appended and the buffer is cleared; example: 2500 lines flush
        // at 1000 and 2000 rows, and the last 500 are flushed after the loop.
        if (table.row_count() >= 1000) {
          ((ITraceTable) huge).appendTable(table);
          table.row_clear(false);
        }
        numRead++;
      }
      // Final partial batch, then finishedAppending closes the new table.
      if (table.row_count() >= 1) {
        ((ITraceTable) huge).appendTable(table);
        table.row_clear(false);
      }
      ((ITraceTable) huge).finishedAppending(null);

      br.close();
      // The refreshed wrapper opens the rebuilt table; the broadcast tells views to reload.
      traceTableWrapper_Refresh();
      Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * When the current plugin overrides the data format, the plugin project's Shot table is
   * returned; if such a plugin has no project, the exception is reported and null is returned.
   * Otherwise the project's own shot table is returned. Methods that read m_shotTable directly do
   * not go through this override.
   */
  public Table_Abstract shotTable() {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null) {
        if (plugin.overrideDataFormat()) {
          if (plugin.getSeismicProject() != null) {
            return(plugin.getSeismicProject().getTable("Shot"));
          } else {
            throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
          }
        } else {
          return(m_shotTable);
        }
      } else {
        return(m_shotTable);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Map from ShotID to row of m_shotTable, rebuilt when the table is reloaded.
   */
  public HashMap_Integer shotMap() {
    return(m_shotMap);
  }

  /**
   * Built from m_shotTable, not from the table a plugin may supply.
   */
  public HashMap_Integers<Integer> createShotHashLPI() {
    return(createHashLPI(m_shotTable));
  }

  public Table_Abstract receiverTable() {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null) {
        if (plugin.overrideDataFormat()) {
          if (plugin.getSeismicProject() != null) {
            return(plugin.getSeismicProject().getTable("Receiver"));
          } else {
            throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
          }
        } else {
          return(m_receiverTable);
        }
      } else {
        return(m_receiverTable);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  public HashMap_Integer receiverMap() {
    return(m_receiverMap);
  }

  public HashMap_Integers<Integer> createReceiverHashLPI() {
    return(createHashLPI(m_receiverTable));
  }

  public HashMap_Integers<Integer> createHashLPI(Table_Abstract table) {
    try {
      HashMap_Integers<Integer> hash = new HashMap_Integers<>();

      int indexPoint = table.column_indexOfColumn("PointNumber");
      int indexLine = table.column_indexOfColumn("LineNumber");
      int indexIndex = table.column_indexOfColumn("PointIndex");

      // The row number is the value and line, point, index are the key in that order, although the
      // columns are read point first.
      for (int row = 0; row < table.row_count(); row++) {
        int point = table.getInt(row, indexPoint);
        int line = table.getInt(row, indexLine);
        int index = table.getInt(row, indexIndex);
        hash.put(new Integer(row), line, point, index);
      }

      return(hash);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }
  /**
   * Easting and Northing ranges over shots and receivers, rebuilt by recomputeRanges.
   */
  protected Range_Double m_rangeX = new Range_Double(), m_rangeY = new Range_Double();
  /**
   * Project parameters from ProjectDescription.xml, read in setName; many setters save this tree
   * right after changing it.
   */
  protected ParameterTree m_information;
  protected String m_paramFileName;

  public Range_Double rangeX() {
    return(m_rangeX);
  }

  public Range_Double rangeY() {
    return(m_rangeY);
  }

  public ParameterTree information() {
    return(m_information);
  }

  public void saveInformation() {
    try {
      m_information.save(m_paramFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //////////////////////////////////////////////////////////////////////////////
  //
  // Trace data
  //
  protected int TotalTraces = 0, m_headerIndex[] = new int[50];
  /**
   * Scratch arrays filled by prepIndexConnectors for the table being copied into headers; they
   * start with 50 slots and grow when a table has more columns. Their contents describe the table
   * most recently prepared, so each populate call fills and uses them in one pass.
   */
  protected DataType m_headerType[] = new DataType[50];
  protected boolean m_doubleType[] = new boolean[50];

  public IDatabaseConnection geometryDatabase() {
    return(m_geometryConn);
  }

  /**
   * Column names of the named table in the current version's database; null after a reported
   * failure.
   */
  public ArrayList<String> getListOfGeomDBColumnNames(String tableName) {
    try {
      return(m_geometryConn.listOfColumnNames(tableName));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }
  /**
   * Number of times the project has been opened, counting this one; setName reads it and stores
   * one more, and a value of 1 marks the first open.
   */
  protected int m_runCount = 0;
  protected HybridGliData m_hybridGliData;

  public int runCount() {
    return(m_runCount);
  }

  /**
   * Created on first use with the model name stored under HybridVersion, "Default" if missing, and
   * the fixed 2000.0 argument.
   */
  public HybridGliData hybridGliData() {
    try {
      if (m_hybridGliData == null) {
        m_hybridGliData = new HybridGliData();
        String hybridVersion = m_information.string_get("HybridVersion", "Default");
        m_hybridGliData.setModelName(hybridVersion, 2000.0);
      }
      return(m_hybridGliData);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Goes through singleton(), so it returns the shared instance's delay-time data even when called
   * for a project object made with a public constructor.
   */
  public static DelayTimeData delayTimeData() {
    return(singleton().getDelayTimeData());
  }

  public DelayTimeData getDelayTimeData() {
    return(m_delayTimeData);
  }

  /**
   * For every table column, registers a header entry named after the table and column with the
   * column's type, and records the header slot and whether the value is copied as a double.
   */
  protected void prepIndexConnectors(Ensemble ensemble, Table_Abstract table) {
    try {
      // The arrays grow when their length is at or below the column count, to the count plus 20;
      // example: 55 columns with 50 slots give 75 slots.
      if (m_headerIndex.length <= table.column_count()) {
        m_headerIndex = new int[20 + table.column_count()];
      }
      if (m_headerType.length <= table.column_count()) {
        m_headerType = new DataType[20 + table.column_count()];
      }
      if (m_doubleType.length <= table.column_count()) {
        m_doubleType = new boolean[20 + table.column_count()];
      }

      String tableName = table.name();

      for (int col = 0; col < table.column_count(); col++) {
        String name = table.column_name(col);
        m_headerType[col] = table.column_type(col);
        m_headerIndex[col] = ensemble.dictionary().addEntry(tableName, name, m_headerType[col]);

        // Only Double and Float are copied as doubles; every other type, Bool included, is copied
        // through getInt.
        m_doubleType[col] = m_headerType[col] == DataType.Double || m_headerType[col] == DataType.Float;
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Copies every receiver table column into each trace header, plus the table row under
   * ReceiverRow, looking up the row by the trace's ReceiverID. Without a Trace ReceiverID entry
   * nothing is done.
   */
  public void populateReceiverHeader(Ensemble ensemble) {
    try {
      // Ensembles without receiver IDs in their headers are left untouched.
      if (!ensemble.dictionary().containsEntry("Trace", "ReceiverID")) {
        return;
      }
      int indexID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
      int indexRow = ensemble.dictionary().addEntry("Receiver", "ReceiverRow", DataType.Int);

      // Must run before the loop so m_headerIndex and m_doubleType describe the receiver table's
      // columns.
      prepIndexConnectors(ensemble, m_receiverTable);
      for (int t = 0; t < ensemble.traceCount(); t++) {
        Column_Abstract header = ensemble.trace(t).header();
        int id = header.getInt(indexID);
        // Traces whose ID is not in the map keep whatever those header slots already held.
        if (m_receiverMap.containsKey(id)) {
          int row = m_receiverMap.get(id);
          header.putInt(indexRow, row);
          for (int col = 0; col < m_receiverTable.column_count(); col++) {
            int headerIndex = m_headerIndex[col];
            if (m_doubleType[col]) {
              header.putDouble(headerIndex, m_receiverTable.getDouble(row, col));
            } else {
              header.putInt(headerIndex, m_receiverTable.getInt(row, col));
            }
          }
        }
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Shot counterpart of populateReceiverHeader: copies every shot column plus ShotRow into each
   * trace header, found through the trace's ShotID.
   */
  public void populateShotHeader(Ensemble ensemble) {
    try {
      if (!ensemble.dictionary().containsEntry("Trace", "ShotID")) {
        return;
      }
      int indexID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
      int indexRow = ensemble.dictionary().addEntry("Shot", "ShotRow", DataType.Int);

      boolean crap=false;
      // Prepared for the shot table, replacing whatever the receiver pass left in the scratch
      // arrays.
      prepIndexConnectors(ensemble, m_shotTable);
      for (int t = 0; t < ensemble.traceCount(); t++) {
        Column_Abstract header = ensemble.trace(t).header();
        int id = header.getInt(indexID);
        if(!m_shotMap.containsKey(id)) {
          crap=true;
        }
        // Traces with an unknown ShotID get no shot values copied.
        if (m_shotMap.containsKey(id)) {
          int row = m_shotMap.get(id);
          header.putInt(indexRow, row);
          for (int col = 0; col < m_shotTable.column_count(); col++) {
            int headerIndex = m_headerIndex[col];
            if (m_doubleType[col]) {
              header.putDouble(headerIndex, m_shotTable.getDouble(row, col));
            } else {
              header.putInt(headerIndex, m_shotTable.getInt(row, col));
            }
          }
        }
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Same as prepGeometryHeaders.
   */
  public void prepareRefractionEnsemble(Ensemble re, boolean assignBranches, boolean computeTravelTimes) {
    try {
      prepGeometryHeaders(re, assignBranches, computeTravelTimes);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Fills an ensemble's headers from the geometry: clears per-trace flags, copies shot and then
   * receiver rows, computes azimuth, offset, CDP and midpoint coordinates, applies kills, and
   * optionally assigns branches and refractor travel times.
   */
  public void prepGeometryHeaders(Ensemble ensemble, boolean assignBranches, boolean computeTravelTimes) {
    try {
      // An empty ensemble is left as it is.
      if (ensemble.traceCount() < 1) {
        return;
      }

      // Flags are reset because ensembles are reused with their arrays kept, so a flag from an
      // earlier load would otherwise carry over.
      for (int n = 0; n < ensemble.traceCount(); n++) {
        ensemble.trace(n).Removed = false;
        ensemble.trace(n).PureDC = false;
        ensemble.trace(n).DC_Biased = false;
        ensemble.trace(n).TooNoisy = false;
        ensemble.trace(n).TraceKilled = false;
      }

      // Both header copies must come before the azimuth, offset and coordinate computations, which
      // read shot and receiver coordinates from the headers.
      populateShotHeader(ensemble);
      populateReceiverHeader(ensemble);

      // Kills are applied after the coordinates are in place.
      Tools_Ensemble.computeAzimuthAndOffset(ensemble);
      Tools_Ensemble_RefractionProject.computeCdpCoords(ensemble);
      Tools_Ensemble_RefractionProject.computeMidCoords(ensemble);
      Tools_Ensemble.killTraces(ensemble);

      // Branch assignment writes Branch_DelayTime, and refractor travel times follow; both run
      // after offsets and kill flags are in the headers.
      if (assignBranches) {
        m_delayTimeData.branchAssignment().assignBranch(ensemble, "Branch_DelayTime");
      }
      if (computeTravelTimes) {
        m_delayTimeData.computeRefractorTravelTimes(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Returns false when no name is set, because the null dereference is caught.
   */
  public boolean nameStartsWith(String prefix) {
    try {
      return(m_name.startsWith(prefix));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }
  ///////////////////////////////////////////////////////////////////////////
  //
  //  Start of ISeismicProject implementation
  //

  public boolean SubstituteSyntheticGather = false;

  /**
   * Passed straight to the trace table of the current wrapper.
   */
  public void setLoadKilledTraces(boolean loadKilledTraces) {
    try {
      m_traceTableWrapper.traceTable().setLoadKilledTraces(loadKilledTraces);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads count consecutive trace table rows starting at startIndex, prepares their headers with
   * branches and travel times, and optionally loads samples, applying polarity when handlePolarity
   * is true. A plugin that overrides the data format handles the whole request instead.
   */
  @Override
  public void ensemble_Sequence(Ensemble ensemble, long startIndex, int count, boolean getData, boolean handlePolarity) {
    try {
      // A plugin that overrides the format but has no project makes this throw, and the exception
      // is reported.
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Sequence(ensemble, startIndex, count, getData, handlePolarity);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      long start = System.currentTimeMillis();
      ensemble.clearTraces(false); // false = don't null arrays

      // Header values come from the trace table; samples come later from the seismic files.
      m_traceTableWrapper.traceTable().populateEnsemble(ensemble, startIndex, count);
      prepGeometryHeaders(ensemble, true, true);
      // With getData false the ensemble holds headers only.
      if (getData) {
        populateData(ensemble, true, false, handlePolarity);
      }
      long end = System.currentTimeMillis();
      // The synthetic replaces the data after every other step.
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Same load with polarity handling turned on.
   */
  public void ensemble_Sequence(Ensemble ensemble, long startIndex, int count, boolean getData) {
    try {
      ensemble_Sequence(ensemble, startIndex, count, getData, true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Load the traces at the given trace table indices into the ensemble.
   * 
   * @param ensemble output
   * @param indices trace table rows
   * @param count number of traces
   * @param getData true to also load trace samples
   */
  @Override
  public void ensemble_Indices(Ensemble ensemble, long indices[], int count, boolean getData) {
    // The ensemble is cleared before the index check, so null or empty indices return an empty
    // ensemble without header preparation.
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Indices(ensemble, indices, count, getData);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      long start = System.currentTimeMillis();
      // From here on the ensemble's earlier traces are gone, even when the checks below return
      // early.
      ensemble.clearTraces(false); // false = don't null arrays

      // A null index array and an empty one both give an empty ensemble.
      if (indices == null) {
        return;
      }
      if (indices.length < 1) {
        return;
      }
      m_traceTableWrapper.traceTable().populateEnsemble(ensemble, indices, count);
      prepGeometryHeaders(ensemble, true, true);
      if (getData) {
        populateData(ensemble, true, false);
      }
      long end = System.currentTimeMillis();
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads one receiver gather. With a receiver sort manager and getData true, traces and data come
   * from the sort, headers are filled from the trace table, geometry is prepared and polarity is
   * set; the input data sequence is not run on this route. Otherwise the trace table is queried by
   * the ReceiverID range [recID, recID] and samples are loaded through populateData.
   */
  @Override
  public void ensemble_Receiver(Ensemble ensemble, int recID, boolean getData) {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Receiver(ensemble, recID, getData);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      long start = System.currentTimeMillis();
      // The sorted route is only used when samples are wanted.
      if (m_receiverSortManager != null && getData) {
        ensemble.clearTraces(false); // false = don't null arrays
        m_receiverSortManager.populateEnsemble(ensemble, recID, 0);
        m_traceTableWrapper.traceTable().fillEnsembleHeaders(ensemble);
        prepGeometryHeaders(ensemble, true, true);
        // Called with false here, while populateData calls it with true.
        Tools_Ensemble_RefractionProject.setTracePolarity(ensemble, false);

        // Consistency check of the sorted gather; a mismatch is only printed and the ensemble is
        // still returned.
        int testRecID = Tools_Ensemble.isReceiverEnsemble(ensemble);
        if (testRecID != recID) {
          System.out.println("ERROR ERROR ERROR == testRecID != recID == ERROR ERROR  ERROR ERROR ERROR");
        }
      } else {
        // Fallback route through the trace table's ReceiverID index.
        ensemble.clearTraces(false); // false = don't null arrays
        m_traceTableWrapper.populateEnsemble(ensemble, "ReceiverID", recID, recID);
        prepGeometryHeaders(ensemble, true, true);
        if (getData) {
          populateData(ensemble, true, false);
        }
      }
      long end = System.currentTimeMillis();
      // Load time is printed on every call.
      System.out.println("receiverEnsemble load time = " + Long.toString(end - start));

      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads one shot gather through the trace table's ShotID index, with geometry headers prepared;
   * samples are loaded through populateData when getData is true.
   */
  @Override
  public void ensemble_Shot(Ensemble ensemble, int shotID, boolean getData) {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Shot(ensemble, shotID, getData);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      ensemble.clearTraces(false); // false = don't null arrays
      m_traceTableWrapper.populateEnsemble(ensemble, "ShotID", shotID, shotID);
      prepGeometryHeaders(ensemble, true, true);
      // Loads samples with the shot flag set.
      if (getData) {
        populateData(ensemble, false, true);
      }
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Shots sorted by ShotLabel's ordering, built on the first getNearbyShots call and kept
   * afterwards; reloading the shot table does not rebuild it.
   */
  List<ShotLabel> m_shotLabels = null;

  /**
   * Returns the shot and up to (nNearbyShots - 1) / 2 neighbours on each side in the sorted label
   * order. Example: 5 gives the two before, the shot and the two after; at the start of the list
   * the missing neighbours are skipped, and an even 4 gives a window of 1 and three shots. An
   * unknown shot ID gives an empty list.
   */
  public List<Integer> getNearbyShots(int shotID, int nNearbyShots) {
    List<Integer> shotList = new ArrayList<>();
    try {
      if (m_shotLabels == null) {
        createSortedShotLabels();
      }

      // -1 marks that the shot was not found.
      int iSelectedIndex = -1;
      int nLabels = m_shotLabels.size();
      for (int i = 0; i < nLabels; i++) {
        ShotLabel lbl = m_shotLabels.get(i);
        if (lbl.ID == shotID) {
          iSelectedIndex = i;
          break;
        }
      }

      if (iSelectedIndex < 0) {
      } else {
        // Integer division: nNearbyShots of 1 or 2 gives only the shot itself.
        int iWindow = (nNearbyShots - 1) / 2;
        for (int i = iWindow; i > 0; i--) {
          int index = iSelectedIndex - i;
          if (index >= 0 && index < m_shotLabels.size()) {
            ShotLabel lbl = m_shotLabels.get(index);
            shotList.add(lbl.ID);
          }
        }
        // The selected shot sits between its earlier and later neighbours in the returned list.
        ShotLabel lbl2 = m_shotLabels.get(iSelectedIndex);
        shotList.add(lbl2.ID);

        for (int i = 1; i <= iWindow; i++) {
          int index = iSelectedIndex + i;
          if (index >= 0 && index < m_shotLabels.size()) {
            ShotLabel lbl = m_shotLabels.get(index);
            shotList.add(lbl.ID);
          }
        }
      }

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
    return(shotList);
  }

  /**
   * create sorted shot labels
   */
  void createSortedShotLabels() {
    try {
      // One label per shot table row with ID, line, point, index and row, sorted afterwards.
      m_shotLabels = new ArrayList<>();

      int nRows = m_shotTable.row_count();
      int iColumnLineNumber = m_shotTable.column_indexOfColumn("LineNumber");
      int iColumnPointNumber = m_shotTable.column_indexOfColumn("PointNumber");
      int iColumnPointIndex = m_shotTable.column_indexOfColumn("PointIndex");
      int iColumnShotID = m_shotTable.column_indexOfColumn("ShotID");

      for (int iRow = 0; iRow < nRows; iRow++) {
        int iShotID = m_shotTable.getInt(iRow, iColumnShotID);
        int iLineNumber = m_shotTable.getInt(iRow, iColumnLineNumber);
        int iPointNumber = m_shotTable.getInt(iRow, iColumnPointNumber);
        int iPointIndex = m_shotTable.getInt(iRow, iColumnPointIndex);
        ShotLabel label = new ShotLabel(iShotID, iLineNumber, iPointNumber, iPointIndex, iRow);
        m_shotLabels.add(label);
      }
      // The order comes from ShotLabel's own comparison.
      Collections.sort(m_shotLabels);

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Loads the traces of a shot and its sorted neighbours into one ensemble, with geometry headers
   * and optional samples.
   */
  @Override
  public void ensemble_Shots(Ensemble ensemble, int shotID, boolean getData, int nNearbyShots) {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Shots(ensemble, shotID, getData, nNearbyShots);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }
      // Cleared before the neighbour lookup, so an unknown shot gives an ensemble with no traces.
      ensemble.clearTraces(false);
      List<Integer> shotList = getNearbyShots(shotID, nNearbyShots);
      // All listed ShotIDs are loaded in one query.
      m_traceTableWrapper.populateEnsemble(ensemble, "ShotID", shotList);
      prepGeometryHeaders(ensemble, true, true);
      if (getData) {
        populateData(ensemble, false, true);
      }
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads all traces whose Bin2D lies within radius of bin; example: bin 100 with radius 2 loads
   * bins 98 through 102. Unlike its siblings it rethrows exceptions.
   */
  @Override
  public void ensemble_Bin2D(Ensemble ensemble, int bin, int radius, boolean getData) throws Exception {
    try {
      // The dimension check comes before the plugin check, so even a plugin project must be 2D.
      if (!dim2D()) {
        throw new Exception("3D project: Cannot get 2D ensemble");
      }

      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Bin2D(ensemble, bin, radius, getData);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      long start = System.currentTimeMillis();
      ensemble.clearTraces(false); // false = don't null arrays
      // Both bounds of the Bin2D range are inclusive.
      m_traceTableWrapper.populateEnsemble(ensemble, "Bin2D", bin - radius, bin + radius);
      prepGeometryHeaders(ensemble, true, true);
      if (getData) {
        populateData(ensemble, false, false);
      }
      long end = System.currentTimeMillis();
      int time = (int) (end - start);
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      // The caller receives the exception after it is reported.
      throw ex;
    }
  }

  /**
   * Loads the traces of a square of bins around (inline, crossline). The sorted route visits every
   * bin in the square, (2 * radius + 1) squared of them, so radius 1 gives 9; the trace table
   * route queries inline and crossline ranges.
   */
  @Override
  public void ensemble_Bin3D(Ensemble ensemble, int inline, int crossline, int radius, boolean getData) {
    try {
      IPlugin plugin = PluginManager.singleton().currentPlugin();
      if (plugin != null && plugin.overrideDataFormat()) {
        if (plugin.getSeismicProject() != null) {
          plugin.getSeismicProject().ensemble_Bin3D(ensemble, inline, crossline, radius, getData);
          return;
        } else {
          throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
        }
      }

      long start = System.currentTimeMillis();

      // The sorted route is used only when samples are wanted.
      if (m_inlineCrosslineSortManager != null && getData) {
        ensemble.clearTraces(false); // false = don't null arrays

        // Both loop bounds are inclusive.
        for (int x = inline - radius; x <= inline + radius; x++) {
          for (int y = crossline - radius; y <= crossline + radius; y++) {
            m_inlineCrosslineSortManager.populateEnsemble(ensemble, x, y);
          }
        }
        m_traceTableWrapper.traceTable().fillEnsembleHeaders(ensemble);
        prepGeometryHeaders(ensemble, true, true);
        Tools_Ensemble_RefractionProject.setTracePolarity(ensemble, false);

        // The bin check only makes sense for a single bin, so it runs only at radius 0; a failure
        // is only printed.
        if (radius == 0) {
          boolean ok = Tools_Ensemble.isBin3DEnsemble(ensemble, inline, crossline);
          if (!ok) {
            System.out.println("ERROR ERROR ERROR == isBin3DEnsemble == ERROR ERROR  ERROR ERROR ERROR");
          }
        }
      } else {
        ensemble.clearTraces(false); // false = don't null arrays
        // Fallback through the trace table's Inline and Crossline indexes, both ranges inclusive.
        m_traceTableWrapper.populateEnsemble(ensemble, "Inline", inline - radius, inline + radius, "Crossline", crossline - radius, crossline + radius);
        prepGeometryHeaders(ensemble, true, true);
        if (getData) {
          populateData(ensemble, false, false);
        }
      }
      long end = System.currentTimeMillis();
      int time = (int) (end - start);
      if (SubstituteSyntheticGather) {
        Tools_Ensemble.createSynthetic(ensemble);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Opens every file's random access handle before a bulk scan; it must be paired with
   * finishedSeismicFileScanning. Every entry needs a SeismicFile here, since unlike populateData
   * there is no null check.
   */
  public void prepSeismicFilesForScanning() {
    try {
      for (FileInfo info : m_fileList) {
        info.SeismicFile.openPecosRAF();
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Closes the handles opened by prepSeismicFilesForScanning.
   */
  public void finishedSeismicFileScanning() {
    try {
      for (FileInfo info : m_fileList) {
        info.SeismicFile.closePecosRAF();
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads samples for every trace: the ensemble is sorted by FileID and then IndexInFile, every
   * file fills the traces that belong to it, the input data sequence runs, and polarity is applied
   * when asked. Callers see the traces in file order afterwards.
   */
  public void populateData(Ensemble ensemble, boolean rec, boolean shot, boolean handlePolarity) {
    try {
      // Sorting groups each file's traces and puts them in file order before the reads.
      ensemble.sortLong(0, "Trace", "FileID", "Trace", "IndexInFile");
      int traceCount = ensemble.traceCount();

      // each seismic file fills in the traces that belong to it
      for (FileInfo info : m_fileList) {
        if (info.SeismicFile != null) {
          info.SeismicFile.populateEnsembleWithData(ensemble, info.FileID);
        }
      }

      // Runs only when the input data sequence is switched on.
      inputDataProcessor_Run(ensemble);

      if (handlePolarity) {
        Tools_Ensemble_RefractionProject.setTracePolarity(ensemble, true);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void populateData(Ensemble ensemble, boolean rec, boolean shot) {
    try {

      populateData(ensemble, rec, shot, true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  //
  //  End of ISeismicProject implementation
  ///////////////////////////////////////////////////////////////////////////

  public void recomputeRanges() throws Exception {
    // Both ranges are cleared and then extended by shot and by receiver coordinates, so they cover
    // both tables.
    try {
      m_rangeX.clearRange();
      m_rangeY.clearRange();
      m_shotTable.column_range("Easting", m_rangeX);
      m_shotTable.column_range("Northing", m_rangeY);
      m_receiverTable.column_range("Easting", m_rangeX);
      m_receiverTable.column_range("Northing", m_rangeY);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Reloads receivers, then shots, from the current database, then recomputes the ranges.
   */
  public void reloadAllData() throws Exception {
    try {
      loadReceiverTableFromMemoryDatabase();
      loadShotTableFromMemoryDatabase();
      recomputeRanges();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * HasSeismic flag from the project parameters, false if absent.
   */
  public boolean hasSeismic() {
    try {
      return(m_information.bool_get("HasSeismic", false));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  /**
   * A project is valid once it has a non-empty name.
   */
  public boolean valid() {
    try {
      if (m_name == null) {
        return(false);
      }
      return(!m_name.isEmpty());
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  public String name() {
    return(m_name);
  }

  /**
   * Built on first use with 200 for feet projects and 50 otherwise, prepared for interpolation
   * once, and kept until freeSmoother.
   */
  public Grid3D getSmootherGrid() throws Exception {
    try {
      if (m_smootherGrid == null) {
        if (units_feet()) {
          m_smootherGrid = new Grid3D(Tools_RefractionStaticsProject.getGrid3D(200.0));
        } else {
          m_smootherGrid = new Grid3D(Tools_RefractionStaticsProject.getGrid3D(50.0));
        }
        // Interpolation is prepared once here, not on every call.
        m_smootherGrid.interp_Prep();
      }
      return(m_smootherGrid);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Drops the cached grid so the next getSmootherGrid rebuilds it; System.gc only asks the JVM to
   * collect.
   */
  public void freeSmoother() {
    try {
      m_smootherGrid = null;
      System.gc();
      System.gc();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Copies the GuiOptions subdirectory from the application home into the project when the
   * project's GuiOptions directory is still empty and a default GUI directory exists. The
   * destination is the shared singleton's project path, not this instance's.
   */
  public void copyGuiOptionsIfFirstTime() {
    try {
      ArrayList<String> files = Tools_FileSystem.files(m_guiOptionsPath, true);
      // Any file already present means the copy is skipped.
      if (files.size() >= 1) {
        return; // already copied from install directory?
      }
      if (!Tools_FileSystem.exists_path(SharedApplicationData.singleton().defaultGuiDirectory())) {
        return;
      }
      String fromPath = SharedApplicationData.singleton().homeDirectory();
      // A null path on either side skips the copy.
      String toPath = RefractionStaticsProject.singleton().projectPath();
      if (toPath == null || fromPath == null) {
        return;
      }
      Tools_FileSystem.copySubdirectory(fromPath, toPath, "GuiOptions");
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Merge project table and ID-to-name map, rebuilt by prepMergeProjectTable.
   */
  protected Table_Abstract m_mergeProjectTable = null;
  protected HashMap_Integers<String> m_mergeProjectHash; // uses project name and id for consistency

  public Table_Abstract mergeProjectTable() {
    return(m_mergeProjectTable);
  }

  public HashMap_Integers<String> mergeProjectHash() {
    return(m_mergeProjectHash);
  }

  /**
   * Returns sentinel strings instead of null: "NULLHASH" when no map was built, "INVALIDID" for an
   * unknown ID and "ERROR" on an exception.
   */
  public String getMergeProjectName(int id) {
    try {
      if (m_mergeProjectHash == null) {
        return("NULLHASH");
      }
      if (!m_mergeProjectHash.containsKey(id)) {
        return("INVALIDID");
      }
      return(m_mergeProjectHash.get(id));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return("ERROR");
    }
  }

  /**
   * Reads the Project table from the project directory and maps each ProjectID to its ProjectName.
   * Without that table both stay null; an exception also resets both to null.
   */
  public void prepMergeProjectTable() {
    try {
      // Cleared first so a missing table does not leave the previous project's names.
      m_mergeProjectHash = null;
    
      m_mergeProjectTable = Table_Memory.readTable(m_projectPath, "Project");
      if (m_mergeProjectTable == null) {
        return;
      }
      m_mergeProjectHash = new HashMap_Integers<>();

      int indexID = m_mergeProjectTable.column_indexOfColumn("ProjectID");
      int indexName = m_mergeProjectTable.column_indexOfColumn("ProjectName");

      for (int row = 0; row < m_mergeProjectTable.row_count(); row++) {
        int id = m_mergeProjectTable.getInt(row, indexID);
        String name = m_mergeProjectTable.getString(row, indexName);
        // The name is the value and the ID is the key.
        m_mergeProjectHash.put(name, id);
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      m_mergeProjectTable = null;
      m_mergeProjectHash = null;
    }
  }

  /**
   * First-run setup: creates Versions/Default, reads the imported Shot, Receiver and FileList
   * tables, builds geometry.db from them, and adds Killed plus InitialEasting and InitialNorthing
   * columns to the shot and receiver tables. A null logger is replaced by a named default logger.
   */
  protected void createInitialDatabaseFiles(Logger logger) throws Exception {
    try {
      if (logger == null) {
        logger = Logger.getLogger("test");
      }
      // The version container is created here, so on later opens setName finds it and skips this
      // setup.
      m_versionContainerPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
      String currentPath = Tools_FileSystem.confirmSubDirectoryExists(m_versionContainerPath, "Default");

      String driverName = m_information.string_get("DriverName", "HSQLDB");
      SharedApplicationData.singleton().setDatabaseDriver(driverName);

      Table_Abstract shotTable = null;
      Table_Abstract receiverTable = null;
      Table_Abstract fileTable = null;

      String importTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "ImportedTables");

      // Binary tables are used when Shot.bin exists, and then Receiver.bin and FileList.bin are
      // read from the same directory; otherwise all three are read as plain tables.
      if (Tools_FileSystem.exists_file(importTablePath + "/Shot.bin")) {
        System.out.println("createInitialDatabaseFiles:  reading binary geometry files");
        logger.info("Read binary geometry tables - start");

        shotTable = new Table_Memory();
        shotTable.setName("Shot");
        shotTable.readBinary(importTablePath + "/Shot.bin");

        receiverTable = new Table_Memory();
        receiverTable.setName("Receiver");
        receiverTable.readBinary(importTablePath + "/Receiver.bin");

        fileTable = new Table_Memory();
        fileTable.setName("FileList");
        fileTable.readBinary(importTablePath + "/FileList.bin");

        logger.info("Read binary geometry tables - done");
      }

      // Fallback when no binary shot table was found.
      if (shotTable == null) {
        shotTable = Table_Memory.readTable(importTablePath, "Shot");
        receiverTable = Table_Memory.readTable(importTablePath, "Receiver");
        fileTable = Table_Memory.readTable(importTablePath, "FileList");
      }

      System.out.println("createInitialDatabaseFiles:  create db");

      String fileNameDB = currentPath + "/geometry.db";
      IDatabaseConnection db = Tools_JDBC.getConnection(driverName, false, fileNameDB);
      logger.info("fileNameDB = " + fileNameDB);
      long start;
      long end;

      start = System.currentTimeMillis();
      logger.info("Create shot database table...");
      // Each table is created and then filled with all its rows; timings are printed.
      db.createDatabaseTable(shotTable);
      db.appendTable(shotTable, 0);
      end = System.currentTimeMillis();
      System.out.println("db.createDatabaseTable(shotTable); = " + Long.toString(end - start));

      start = System.currentTimeMillis();
      logger.info("Create receiver database table...");
      db.createDatabaseTable(receiverTable);
      db.appendTable(receiverTable, 0);
      end = System.currentTimeMillis();
      System.out.println("db.createDatabaseTable(receiverTable); = " + Long.toString(end - start));

      start = System.currentTimeMillis();
      logger.info("Create file database table...");
      db.createDatabaseTable(fileTable);
      db.appendTable(fileTable, 0);

      logger.info("Add default database tables");
      // Every added column is filled at once by an UPDATE, so no row is left without a value.
      db.addColumn("Shot", "Killed", DataType.Bool);
      db.executeUpdateStatement(String.format("UPDATE Shot Set %s = FALSE", "Killed"));

      db.addColumn("Receiver", "Killed", DataType.Bool);
      db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));

      // The initial coordinates copy the imported ones; moveShot and moveReceiver measure distance
      // and azimuth from them, and the reset methods restore them.
      db.addColumn("Shot", "InitialEasting", DataType.Double);
      db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));

      db.addColumn("Shot", "InitialNorthing", DataType.Double);
      db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));

      db.addColumn("Receiver", "InitialEasting", DataType.Double);
      db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));

      db.addColumn("Receiver", "InitialNorthing", DataType.Double);
      db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));

      // The setup connection is closed; versionSelect later opens its own connection on the same
      // file.
      db.closeConnection();
      logger.info("finished initialization");
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
//////////////////////////////////////////////////////
// Data input processing, i.e. offset culling and
// gap filling

  protected EnsembleWorker_Sequence m_inputDataSequence
          = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Interactive);
  /**
   * Set in inputDataProcessor_Read to InputData.SequenceXML in the project.
   */
  protected String m_inputDataSequenceFileName;

  public EnsembleWorker_Sequence inputDataSequence() {
    return(m_inputDataSequence);
  }
  /**
   * On/off switch for inputDataProcessor_Run, stored as InputDataSequenceOn.
   */
  protected boolean m_inputDataSequenceOn = false;

  public boolean inputDataSequenceOn() {
    return(m_inputDataSequenceOn);
  }

  public void inputDataSequenceOn_Set(boolean on) {
    m_inputDataSequenceOn = on;
  }

  /**
   * Pulls the widget parameters into the sequence and saves it; unlike inputDataProcessor_Save it
   * leaves listeners in place and does not store the on/off flag.
   */
  public void inputDataSequence_Save() {
    try {
      m_inputDataSequence.getParametersFromWidgets();
      Tools_EnsembleWorker.save(m_inputDataSequence, m_inputDataSequenceFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  /**
   * Offset limits, applied only while ApplyOffsetLimits is true.
   */
  protected double m_inputDataSequence_MinOffset = 0, m_inputDataSequence_MaxOffset = 0;

  public double inputDataSequence_MinOffset() {
    return(m_inputDataSequence_MinOffset);
  }

  public void setInputDataSequence_MinOffset(double inputDataSequence_MinOffset) {
    m_inputDataSequence_MinOffset = inputDataSequence_MinOffset;
  }

  public double inputDataSequence_MaxOffset() {
    return(m_inputDataSequence_MaxOffset);
  }

  public void setInputDataSequence_MaxOffset(double inputDataSequence_MaxOffset) {
    m_inputDataSequence_MaxOffset = inputDataSequence_MaxOffset;
  }
  protected boolean m_inputDataSequence_ApplyOffsetLimits = false;

  public boolean inputDataSequence_ApplyOffsetLimits() {
    return(m_inputDataSequence_ApplyOffsetLimits);
  }

  public void setInputDataSequence_ApplyOffsetLimits(boolean inputDataSequence_ApplyOffsetLimits) {
    m_inputDataSequence_ApplyOffsetLimits = inputDataSequence_ApplyOffsetLimits;
  }
  /**
   * Azimuth direction and angle passed to the azimuth selector, applied only while
   * ApplyAzimuthLimits is true.
   */
  protected double m_inputDataSequence_AzDir = 0, m_inputDataSequence_AzAngle = 0;

  public double inputDataSequence_AzDir() {
    return(m_inputDataSequence_AzDir);
  }

  public void setInputDataSequence_AzDir(double inputDataSequence_AzDir) {
    m_inputDataSequence_AzDir = inputDataSequence_AzDir;
  }

  public double inputDataSequence_AzAngle() {
    return(m_inputDataSequence_AzAngle);
  }

  public void setInputDataSequence_AzAngle(double inputDataSequence_AzAngle) {
    m_inputDataSequence_AzAngle = inputDataSequence_AzAngle;
  }
  protected boolean m_inputDataSequence_ApplyAzimuthLimits = false;

  public boolean inputDataSequence_ApplyAzimuthLimits() {
    return(m_inputDataSequence_ApplyAzimuthLimits);
  }

  public void setInputDataSequence_ApplyAzimuthLimits(boolean inputDataSequence_ApplyAzimuthLimits) {
    m_inputDataSequence_ApplyAzimuthLimits = inputDataSequence_ApplyAzimuthLimits;
  }
  /**
   * Interpolator and output buffer reused across calls; the buffer grows when a trace is longer.
   */
  protected CubicTraceInterpolator m_cti = new CubicTraceInterpolator();
  /**
   * Starts with 200 samples and is replaced by a longer array when needed.
   */
  protected float m_inputSequenceArray[] = new float[200];
  protected AzimuthSelector m_inputAzimuthSelector = new AzimuthSelector();

  /**
   * Processes freshly loaded data in place: azimuth culling, then offset culling, then the worker
   * sequence, and finally resampling of every trace whose first sample is shifted so that it
   * starts at time zero. It does nothing while the sequence is switched off.
   */
  public void inputDataProcessor_Run(Ensemble input) throws Exception {
    try {
      // Switched off: traces are returned exactly as read.
      if (!m_inputDataSequenceOn) {
        return;
      }

      // offset and azimuth culling
      if (m_inputDataSequence_ApplyAzimuthLimits) {
        // The selector is reset from the current fields on every call.
        m_inputAzimuthSelector.setLimits(m_inputDataSequence_AzDir, m_inputDataSequence_AzAngle, true);
        input.filterAzimuth(m_inputAzimuthSelector);
      }
      // Traces outside the Trace Offset limits are filtered out.
      if (m_inputDataSequence_ApplyOffsetLimits) {
        input.filter("Trace", "Offset",
                m_inputDataSequence_MinOffset,
                m_inputDataSequence_MaxOffset);
      }

      // input sequence using default EnsembleWorker parameters
      m_inputDataSequence.workInPlace(input);

      // resample traces whose first sample is shifted so they start at time zero
      for (int n = 0; n < input.traceCount(); n++) {
        EnsembleTrace trace = input.trace(n);
        if (trace.hasData()) {
          FloatArrayWrapper data = trace.data();

          // Absolute first-sample time with shifts applied; a shift of 0.1 or less is ignored.
          // Example: a first sample at -4.0 gives 4.0, so the trace is resampled.
          float dt = Math.abs(data.getFirstSampleCoord_WithShifts());
          float digi = data.getSampleInterval();
          int len = data.length();
          if (dt > 0.1F) { // if dt is equal to zero there won't be any change
            // Grown to the trace length plus 20 only when too short.
            if (m_inputSequenceArray.length < len) {
              m_inputSequenceArray = new float[len + 20];
            }
            // The trace is resampled from time 0 at its own sample interval into the buffer,
            // copied back over its length samples, and then marked as starting at 0.
            m_cti.prepareInput(trace);
            m_cti.interpolate(m_inputSequenceArray, 0, digi);
            data.insertArray(m_inputSequenceArray, len);
            // Set after the copy so the shift is not applied a second time.
            data.setFirstSampleCoord(0);
          }
        }
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Reads the input sequence from the project, marks it as the input sequence and restores the
   * on/off flag; setName calls it after the parameter tree is loaded because the flag lives there.
   */
  protected void inputDataProcessor_Read() {
    try {
      m_inputDataSequenceFileName = m_projectPath + "/InputData.SequenceXML";
      Tools_EnsembleWorker.read(m_inputDataSequence, m_inputDataSequenceFileName);
      // Marked as the input sequence after reading, so the flag holds whatever the file contained.
      m_inputDataSequence.setIsInputSequence(true);
      m_inputDataSequenceOn = m_information.bool_get("InputDataSequenceOn", false);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Saves the input sequence with current widget parameters, then the on/off flag, then the whole
   * parameter tree.
   */
  public void inputDataProcessor_Save() {
    try {
      // sequence object
      m_inputDataSequence.getParametersFromWidgets();
      // Listeners are removed before the sequence is saved.
      m_inputDataSequence.removeAllListeners();
      Tools_EnsembleWorker.save(m_inputDataSequence, m_inputDataSequenceFileName);

      // persistent variables
      m_information.bool_put("InputDataSequenceOn", m_inputDataSequenceOn);

      // project file
      m_information.save(m_paramFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Passes fromOpenProject false, so once a project has a name this call does nothing.
   */
  public void setName(String name) throws Exception {
    try {
      setName(name, false);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  /**
   * Directory that holds project directories, read from shared application data when the object is
   * built.
   */
  public String ParentProjectPath = SharedApplicationData.staticsProjectPath();

  /**
   * Opens a project by name and loads its whole state in a fixed order: directory, parameters,
   * file tables, optional settings, first-run database, paths, file info, grids, trace table,
   * versionSelect, trends, import database, sort managers, jobs, conflicts, result columns and
   * uphole data. Exceptions from the mandatory steps are reported and rethrown.
   */
  public void setName(String name, boolean fromOpenProject) throws Exception {
    try {
      // An already named project is only reopened when the caller passes fromOpenProject true.
      if (m_name != null && !fromOpenProject) {
        return;
      }

      m_name = name;
      System.out.println("setName,  " + m_name);
      // A null name leaves the object unopened, so valid() returns false.
      if (m_name == null) {
        return;
      }

      // remove .xtref from the project name
      if (m_name.endsWith(".xtref"))
      {
        // Strips the extension: "survey.xtref" becomes "survey"; other names instead go through
        // appendProjectFilenameExtension, which renames the directory to carry the extension.
        int endChar = m_name.length() - ".xtref".length();
        m_name = m_name.substring(0, endChar);
      }
      else
      {
        // this will append .xtref to project directories that do not have it
        appendProjectFilenameExtension();
      }

      // The project directory is looked up in the parent directory.
      String parentPath = ParentProjectPath;
      m_projectPath = parentPath + "/" + m_name;
      System.out.println("Checking m_projectPath = " + m_projectPath);
      // Tries the bare name first and then the name with .xtref; after the rename above only the
      // second exists. If neither exists, opening fails.
      if (!Tools_FileSystem.exists_path(m_projectPath))
      {
        System.out.println("Does not exist");
        m_projectPath = m_projectPath + ".xtref";
        System.out.println("Checking m_projectPath = " + m_projectPath);
        if (!Tools_FileSystem.exists_path(m_projectPath))
        {
          throw new Exception("Path does not exist");
        }
      }

      System.out.println("setName,  m_projectPath " + m_projectPath);
      // Cached paths and models of the previous project are cleared, so the getters rebuild them
      // for this one.
      m_fwi3DLayerProjectsPath = null;
      m_fwi3D = null;
      m_tomoVNSProjectsPath = null;
      m_tomoVNS = null;
      m_eikonal3DLayerProjectsPath = null;
      m_eikonal3D = null;
      m_paramFileName = m_projectPath + "/ProjectDescription.xml";
      // A fresh tree, so no value from the previous project remains.
      m_information = new ParameterTree();
      System.out.println("setName,  m_paramFileName " + m_paramFileName);
      m_information.read(m_paramFileName);
      System.out.println("RefractionStaticsProject setName, m_information:");
      m_information.print(0);

      // Example: a new project without RunCount reads 1 and stores 2, so the next open reads 2.
      m_runCount = m_information.int_get("RunCount", 1);
      m_information.int_put("RunCount", m_runCount + 1);
      // The date is stored in the tree and saved at the end of setName.
      try {
        Date date = new java.util.Date();
        String dateAccessed = date.toString();
        m_information.string_put("DateLastOpened", dateAccessed);
      } catch (Exception e) {
      }
      // FileList and SegyList tables from the project directory; either may be null when absent.
      Table_Abstract fileTable = Table_Memory.readTable(m_projectPath, "FileList");
      Table_Abstract segyTable = Table_Memory.readTable(m_projectPath, "SegyList");
      // Without an Origin value the project is treated as the default origin.
      String origin = "OMEGA";
      if (m_information.string_exists("Origin")) {
        origin = m_information.string_get("Origin");
      }

      // Only a SEG-Y origin triggers the SegyList conversion below.
      boolean isSegy = origin.equalsIgnoreCase("SEGY");
      System.out.println("RefractionStaticsProject setName - origin = " + origin);
      System.out.println("RefractionStaticsProject setName - isSegy = " + isSegy);

      // Runs once per project: when SegyList lacks a Directory column, it is added and filled, and
      // the table is saved, so the next open skips this.
      if (isSegy && segyTable != null && !segyTable.column_exists("Directory")) {
        // HasCompressed is read here as the text "True" in any case.
        boolean CompressedData = m_information.string_get("HasCompressed", "False").equalsIgnoreCase("True");
        if (CompressedData) {
          fileTable.column_indexOfColumn("Name");
          fileTable.column_indexOfColumn("Directory");

          int indexSegyName = segyTable.column_indexOfColumn("Name");
          int indexSegyPath = segyTable.column_append("Directory", DataType.Text);

          // Compressed projects split each stored full name at its last '/' into name and
          // directory; example: "/data/a/line1.sgy" becomes "line1.sgy" in "/data/a".
          for (int s = 0; s < segyTable.row_count(); s++) {
            String fullSegyName = segyTable.getString(s, indexSegyName);
            String tempSegyPath;
            // A name ending in '/' leaves an empty file part, handled next.
            String segyName = fullSegyName.substring(fullSegyName.lastIndexOf("/")+1, fullSegyName.length());

              // Example: "/data/a/line1/" drops its last character and becomes name "line1" in
              // "/data/a".
              if (segyName.length() < 1 ) {
                tempSegyPath = fullSegyName.substring(0, fullSegyName.length() - 1);
                segyName = tempSegyPath.substring(tempSegyPath.lastIndexOf("/") + 1, tempSegyPath.length());
                fullSegyName = tempSegyPath;
              }

              // Each SegyList name must contain a '/'; otherwise this substring throws and setName
              // fails through the outer catch.
              String filePath = fullSegyName.substring(0, fullSegyName.lastIndexOf("/"));

              segyTable.putString(s, indexSegyName, segyName);
              segyTable.putString(s, indexSegyPath, filePath);
          }
      } else{
        // Uncompressed projects copy the Directory of the FileList row whose Name matches the
        // SegyList name, ignoring letter case; unmatched rows keep an empty Directory.
        int indexFileName = fileTable.column_indexOfColumn("Name");
        int indexFilePath = fileTable.column_indexOfColumn("Directory");

        int indexSegyName = segyTable.column_indexOfColumn("Name");
        int indexSegyPath = segyTable.column_append("Directory", DataType.Text);

        for (int s = 0; s < segyTable.row_count(); s++) {
          String segyName = segyTable.getString(s, indexSegyName);

          for (int f = 0; f < fileTable.row_count(); f++) {
            String fileName = fileTable.getString(f, indexFileName);

            // Later matches overwrite earlier ones.
            if (fileName.equalsIgnoreCase(segyName)) {
              String filePath = fileTable.getString(f, indexFilePath);
              segyTable.putString(s, indexSegyName, segyName);
              segyTable.putString(s, indexSegyPath, filePath);
            }
          }
        }
         }
        // Saved so the new Directory column persists.
        segyTable.saveToPath(m_projectPath);
      }

      // Needs the parameter tree loaded above for the on/off flag.
      inputDataProcessor_Read();

      String units = m_information.string_get("Units");

      // Each optional setting is read in its own try, so a bad value keeps the field's default and
      // opening continues.
      try {
        int defIndex = UpholeCorrection.getIndexFromMethod(UpholeCorrection.Method.SoftwareDeterminesBest);
        int index = m_information.int_get("UpholeMethod", defIndex);
        m_upholeCorrectionMethod = UpholeCorrection.getMethodFromIndex(index);
      } catch (Exception e) {
      }

      // load pick collection
      try {
        // Pick collections are optional too: errors are printed and opening continues.
        m_interactiveTomoPath = getSubPath("InteractiveTomography");
        m_interactiveTomoPickFileName = m_interactiveTomoPath + "/Picks.data";
        m_tomoInteractiveModel_PickCollection = new TomoInteractiveModel_PickCollection(m_interactiveTomoPickFileName);

      } catch (Exception errorit) {
        errorit.printStackTrace();
      }

      // load pick collection
      try {
        m_interactiveGliPath = getSubPath("InteractiveGLI");
        m_interactiveGliPickFileName = m_interactiveGliPath + "/Picks.data";
        m_gliInteractiveModel_PickCollection = new GliInteractiveModel_PickCollection(m_interactiveGliPickFileName);
        m_gliNewModelLayerCount = m_gliInteractiveModel_PickCollection.getLayerCount();
      } catch (Exception errorit) {
        errorit.printStackTrace();
      }

      // Defaults to VerticalTime when the project file has no value.
      try {
        int defIndex = WaterBottomCorrection.getIndexFromMethod(WaterBottomCorrection.Method.VerticalTime);
        int index = m_information.int_get("WaterBottomMethod", defIndex);
        m_waterBottomCorrectionMethod = WaterBottomCorrection.getMethodFromIndex(index);
      } catch (Exception e) {
      }
      // Default 1500 for meter projects and 5000 otherwise, used only when no velocity is stored.
      try {
        double defVel = 5000.0;
        if (units.equalsIgnoreCase("Meters")) {
          defVel = 1500.0;
        }
        m_waterVelocity = m_information.double_get("WaterVelocity", defVel);
      } catch (Exception e) {
      }

      // Path only; the directory exists only once createInitialDatabaseFiles has run.
      m_versionContainerPath = m_projectPath + "/Versions";

      Logger logger = null;
      // A logger is created only for the first-run setup, in the parent of the project parent
      // directory; failure leaves it null and the setup uses a default.
      try {
        if (m_runCount == 1 && !Tools_FileSystem.exists_path(m_versionContainerPath)) {
          String parent_path = ParentProjectPath;
          String canon_home = Tools_FileSystem.parentPath(parent_path);     // parent of the project parent directory
          String prefix = "initial_open_project_" + name();
          logger = Pecos.create_logger(canon_home, prefix);
        }
      } catch (Exception logex) {
        logger = null;
        logex.printStackTrace();
      }

      // First open with no Versions directory: builds the initial geometry database before any
      // version is selected.
      if (m_runCount == 1 && !Tools_FileSystem.exists_path(m_versionContainerPath)) {
        createInitialDatabaseFiles(logger);
      }

      // Set again because on later opens the first-run setup, which also sets it, does not run.
      String driverName = m_information.string_get("DriverName", "HSQLDB");
      SharedApplicationData.singleton().setDatabaseDriver(driverName);

      // load merge project name table
      prepMergeProjectTable();

      // open / prepare sparse cmp gathers
      String sparsePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "SparseCMP");
      // Always rebuilt here, so the lazy path in sparseCmpGathers is not needed after opening.
      m_sparseCmpGathers = new SparseCmpGatherManager(sparsePath);

      String preselectedPickLocationsFileName =
              m_projectPath + "/" + "PreselectedPicks.data";
      // Preselected pick locations are read from PreselectedPicks.data.
      m_preselectedPickLocations = new Java2D_Paintable_BranchPickCollections(preselectedPickLocationsFileName);


      m_guiOptionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "GuiOptions");
      // The directory is created before the copy so copyGuiOptionsIfFirstTime can list it.
      copyGuiOptionsIfFirstTime();

      // Provisional path; versionSelect replaces it with the stored version.
      m_currentVersionPath = m_versionContainerPath + "/Default";

      m_hybridProjectsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "HybridGLI");

      String dim = m_information.string_get("Dimension", "3D");
      // Any value other than "3D", ignoring case, makes the project 2D.
      m_dim3D = dim.equalsIgnoreCase("3D");

      String pickEvent = m_information.string_get("PickEvent", PickEvent.Peak.name());
      // An unknown stored event name falls back to Peak.
      try {
        PickerGizmo.singleton().setPickEvent(PickEvent.valueOf(pickEvent));
      } catch (Exception errpe) {
        errpe.printStackTrace();
        PickerGizmo.singleton().setPickEvent(PickEvent.Peak);
      }
      
      // May show missing-file dialogs unless the project is in batch state.
      reloadFileInfo(true);
      m_grid2DFileName = m_projectPath + "/GridDefinition2D.xml";
      // Both grid definitions are read from fixed files in the project.
      m_grid2D.read(m_grid2DFileName);
      m_grid3DFileName = m_projectPath + "/GridDefinition3D.xml";
      m_grid3D.read(m_grid3DFileName);

      m_polygonFileName = m_projectPath + "/polygon.pt";
      m_polygon.read(m_polygonFileName);

      String tracePath = m_projectPath + "/TraceTable";
      // The trace table is opened before versionSelect and the later steps that can use it.
      m_traceTableWrapper = new TraceTable_Huge_Wrapper(tracePath);

      m_profilePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Profiles");
      m_profileManager = null;

      m_pickHistogramFileName = m_projectPath + "/PickHistogram.phd";
      // The histogram file name is set here, so savePickHistogram writes into this project.
      m_pickHistogram.read(m_pickHistogramFileName);

      String version = m_information.string_get("Version", "Default");
      // Must come before the column confirmations below, which need the geometry connection and
      // the shot and receiver tables that versionSelect loads.
      versionSelect(version);
      
      System.out.println("After versionSelect");

      m_moveoutTrendFileName = m_projectPath + "/MoveoutTrend.data";
      // The trend file name is kept so the trend can be saved back to the same file.
      m_moveoutTrendData.read(m_moveoutTrendFileName);

      m_velocityManager = new VelocityManager(this);

      m_importPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Import");
      m_importFileName = m_projectPath + "/import.db";
      System.out.println("before m_importConn");
      // Connection to the project's import database.
      m_importConn = Tools_JDBC.getConnection(false, m_importFileName);
      System.out.println("After m_importConn");

      // Sort managers are reloaded for the new project path.
      reloadSortManagers();

      m_promaxGridFileName = m_projectPath + "/promaxgrid.txt";
      // The four-corner grid is read from promaxgrid.txt.
      m_promaxGrid.readFourCorner(m_promaxGridFileName);

      prepareJobXmlObjects();

      String recConName = m_projectPath + "/ReceiverConflicts.xml";
      // Conflict maps are read from their XML files.
      m_receiverConflicts = TableParser.readConflicts(recConName);

      String shotConName = m_projectPath + "/ShotConflicts.xml";
      m_shotConflicts = TableParser.readConflicts(shotConName);

      // Tomography result columns are added to both tables and the database with zero defaults if
      // missing; errors are printed and opening continues.
      try {
        confirmShotColumn_Double("TomoVNS_StackPickTime", 0);
        confirmReceiverColumn_Double("TomoVNS_StackPickTime", 0);

        confirmShotColumn_Double("TomoVNS_ResidualError", 0);
        confirmReceiverColumn_Double("TomoVNS_ResidualError", 0);

        confirmShotColumn_Double("TomoVNS_TotalError", 0);
        confirmReceiverColumn_Double("TomoVNS_TotalError", 0);
      } catch (Exception extomo) {
        extomo.printStackTrace();
      }
      
      try {
        confirmShotColumn_Double("Tomo3D_StackPickTime", 0);
        confirmReceiverColumn_Double("Tomo3D_StackPickTime", 0);

        confirmShotColumn_Double("Tomo3D_ResidualError", 0);
        confirmReceiverColumn_Double("Tomo3D_ResidualError", 0);

        confirmShotColumn_Double("Tomo3D_TotalError", 0);
        confirmReceiverColumn_Double("Tomo3D_TotalError", 0);
      } catch (Exception extomo) {
        extomo.printStackTrace();
      }

      // Uphole points are read from the project file and saved in X_Y form; a missing file is
      // reported by uphole_read_xyzdt.
      uphole_read_xyzdt(uphole_simple_file_xyzdt());
      uphole_simple_get().save_xydt(uphole_simple_file_xydt());

      ParameterTree tree = information().ParameterTree_get("simple_uphole");
      // The scalar comes from the simple_uphole subtree with default 20.0 and is used with the
      // fixed 200 to build the interpolation arrays.
      double vert_scalar = tree.double_get("vert_scalar", 20.0);
      m_uphole_simple.compute_vint_interp_arrays(200, vert_scalar);

      try {
        // Final save persists RunCount, DateLastOpened and every value written while opening; an
        // error here is ignored.
        saveInformation();
      } catch (Exception e1) {
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * trace table create backup
   */
  public void trace_table_create_backup() {
    try {
      // Copies the whole TraceTable directory to TraceTable_BinaryBackup, as it is on disk.
      String tracePath = m_projectPath + "/TraceTable";
      String tracePathBack = m_projectPath + "/TraceTable_BinaryBackup";
      Tools_FileSystem.copyDirectoryRecursive(tracePath, tracePathBack);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * trace table restore backup
   * @return true=ok
   */
  public boolean trace_table_restore_backup() {
    // Copies the backup over TraceTable and reopens the wrapper; returns false when there is no
    // backup or the copy fails. No message is broadcast.
    try {
      String tracePath = m_projectPath + "/TraceTable";
      String tracePathBack = m_projectPath + "/TraceTable_BinaryBackup";

      // Without a backup directory nothing is touched.
      if (!Tools_FileSystem.exists_path(tracePathBack)) {
        return(false);
      }
      Tools_FileSystem.copyDirectoryRecursive(tracePathBack, tracePath);
      // A new wrapper so later reads see the restored files.
      m_traceTableWrapper = new TraceTable_Huge_Wrapper(tracePath);
      return(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  /**
   * Walks the trace table in row order; a row whose ShotID or ReceiverID is not in the geometry
   * maps takes the last valid ID seen in that column and is marked killed. A wait cursor shows
   * during the scan and the normal cursor is restored even after a failure.
   */
  public void repairBadID() {
    try {
      try {
        if (SharedApplicationData.singleton().appFrame() != null) {
          SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
      } catch (Exception error) {
        error.printStackTrace();
      }
      int numFixed = 0;
      ITraceTable table = m_traceTableWrapper.traceTable();
      int indexShotID = table.column_indexOfColumn("ShotID");
      int indexRecID = table.column_indexOfColumn("ReceiverID");
      int indexKilled = table.column_indexOfColumn("Killed");

      HashMap_Integer recMap = receiverMap();
      HashMap_Integer shotMap = shotMap();

      // Rows before the first valid ID get the fixed starting value 1000.
      int currentShotID = 1000;
      int currentRecID = 1000;

      for (int r = 0; r < table.rowCount(); r++) {
        boolean bad = false;
        int id = table.getInt(r, indexShotID);
        // Example: shot IDs 5, then an unknown ID, then 6 give the middle row ShotID 5 and a kill
        // flag.
        if (shotMap.containsKey(id)) {
          currentShotID = id;
        } else {
          table.putInt(r, indexShotID, currentShotID);
          numFixed++;
          bad = true;
        }
        id = table.getInt(r, indexRecID);
        if (recMap.containsKey(id)) {
          currentRecID = id;
        } else {
          table.putInt(r, indexRecID, currentRecID);
          numFixed++;
          bad = true;
        }
        // A row with either ID repaired is killed, so it drops out of processing.
        if (bad) {
          table.putInt(r, indexKilled, 1);
        }
      }
      // The section is saved once after all rows.
      table.saveCurrentSection();
      System.out.println("repairBadID numFixed =  " + numFixed);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    // Separate try, so the cursor is reset even when the repair threw.
    try {
      if (SharedApplicationData.singleton().appFrame() != null) {
        SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  protected void setBadValues() {
    // Writes the fixed value 888 into ShotID and ReceiverID of every 10000th trace row, starting
    // at row 0, and saves the section.
    try {
      ITraceTable table = m_traceTableWrapper.traceTable();
      int indexShotID = table.column_indexOfColumn("ShotID");
      int indexRecID = table.column_indexOfColumn("ReceiverID");

      for (int r = 0; r < table.rowCount(); r++) {
        // Rows 0, 10000, 20000 and so on.
        if (r % 10000 == 0) {
          table.putInt(r, indexShotID, 888);
          table.putInt(r, indexRecID, 888);
        }
      }
      table.saveCurrentSection();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Stores the current pick event name and saves the parameter file; nothing happens on an
   * unopened project.
   */
  public void savePickEvent() {
    try {
      PickEvent event = PickerGizmo.singleton().pickEvent();
      if (m_information != null) {
        m_information.string_put("PickEvent", event.name());
        m_information.save(m_paramFileName);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Compares Origin with the given type ignoring letter case; false when Origin is absent.
   */
  public boolean isOrigin(String type) {
    try {
      if (!m_information.string_exists("Origin")) {
        return(false);
      }
      String origin = m_information.string_get("Origin");
      return(origin.equalsIgnoreCase(type));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  /**
   * Linear search; null when no entry has the ID.
   */
  public FileInfo getFileInfo(int fileID) {
    try {
      for (FileInfo info : m_fileList) {
        if (fileID == info.FileID) {
          return(info);
        }
      }
      return(null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Rebuilds the file list from the FileList table. For each row it looks for the plain file, then
   * a compressed file with a _wcf suffix, then a compressed file in the project Data directory,
   * and for plugin-backed origins asks the plugin to open the file. Directory changes are saved
   * back to FileList, and missing files can bring up the file manager dialog.
   */
  public void reloadFileInfo(boolean openDialog) throws Exception {
    try {
      // Cleared first, so a project without a FileList, or without seismic, ends up with an empty
      // list.
      m_fileList.clear();

      String origin = m_information.string_get("Origin");
      boolean hasCompressed = m_information.bool_get("HasCompressed", false);

      // Origin must be present here; only the listed origins count as having seismic files.
      boolean isSegy = origin.equalsIgnoreCase("SEGY");
      boolean isSeisspace = origin.equalsIgnoreCase("SEISSPACE");
      boolean isGli = origin.equalsIgnoreCase("GLI");
      boolean isMerge = origin.equalsIgnoreCase("MERGE");
      boolean isEchos = origin.equalsIgnoreCase("ECHOS");
      boolean isOmega = origin.equalsIgnoreCase("OMEGA");
      boolean hasSeismic = (isSegy || isSeisspace || isMerge || isEchos || isOmega);

      // The FileList read here is also the table that cleanupSeismicFileName edits.
      m_fileTable = Table_Memory.readTable(m_projectPath, "FileList");
      if (hasSeismic && m_fileTable != null) {
        int indexID = m_fileTable.column_indexOfColumn("FileID");
        int indexName = m_fileTable.column_indexOfColumn("Name");
        int indexPath = m_fileTable.column_indexOfColumn("Directory");
        // -1 means the table has no FileType column and every row is treated as Unknown.
        int indexFileType = -1;
        if (m_fileTable.column_exists("FileType")) {
          indexFileType = m_fileTable.column_indexOfColumn("FileType");
        }

        boolean fileNotFound = false;
        boolean tableModified = false;

        for (int n = 0; n < m_fileTable.row_count(); n++) {
          FileInfo info = new FileInfo();
          info.FileID = m_fileTable.getInt(n, indexID);
          info.Name = m_fileTable.getString(n, indexName);
          info.Path = m_fileTable.getString(n, indexPath);
          SeismicFileType fileType = SeismicFileType.Unknown;
          int iFileType = -1;
          if (indexFileType >= 0) {
            iFileType = m_fileTable.getInt(n, indexFileType);
            fileType = SeismicFileType.fromInt(iFileType);
          }

          // For the one file type built through the trace-file tools the name is used as is; every
          // other name may be renamed by cleanupSeismicFileName.
          String baseName = "";
          if (fileType != SeismicFileType.Echos) {
            baseName = cleanupSeismicFileName(info.Name, info.Path, n);
          }

          // Single-file compressed projects: when the project Data directory holds the _wcf file,
          // the row is pointed there.
          try {
            if ((isSegy || isSeisspace || isEchos || isOmega)
                    && !isMerge
                    && hasCompressed
                    && m_fileTable.row_count() == 1) {
              String testPath = m_projectPath + "/Data";
              // Skipped when the row already points at Data. Example: a row in "/old/disk" with
              // "line1_data.sgy_wcf" present in the project's Data directory is moved to that
              // directory.
              if (Tools_FileSystem.exists_path(testPath)
                      && !testPath.equalsIgnoreCase(info.Path)) { // do not re-check
                String fullTestWCF = testPath + "/" + baseName + "_wcf";
                if (Tools_FileSystem.exists_file(fullTestWCF)) {
                  tableModified = true;
                  info.Path = testPath;
                  m_fileTable.putString(n, indexPath, testPath);
                }
              }
            }
          } catch (Exception errorCheckWCF) {
            errorCheckWCF.printStackTrace();
          }

          // This file type is built from the name alone, only after the setup check succeeds;
          // otherwise SeismicFile stays null.
          if (fileType == SeismicFileType.Echos) {
            // returns true if the Echos setup is usable, showing an error dialog otherwise
            boolean bEchosSetupOK = XtEchos.initializeAndShowErrorDialog();

            // The dictionary passed here is what the trace file is built with.
            if (bEchosSetupOK) {
              Echos_Dictionary echosDict = new Echos_Dictionary("Qualavo", true);

              info.SeismicFile =
                      XtParadigmTraceFileTools.createNewSeismicTraceFile(
                      info.Name, echosDict);
            }
          } else {
            // Candidate paths beside the recorded directory: the plain file and its _wcf
            // compressed form.
            String fullPath = info.Path + "/" + baseName;
            String fullPathwcf = fullPath + "_wcf";
            // A plain file is opened as SEG-Y only for SEG-Y and MERGE origins, and kept only if
            // it checks out; other origins go on to the branches below.
            if (Tools_FileSystem.exists_file(fullPath) ) {
              if (isSegy) {
                info.FullPath = fullPath;
                Segy segy = new Segy();
                segy.setFileName(info.FullPath);
                if (segy.isFileOK()) {
                  info.SeismicFile = segy;
                }
              }
              if (isMerge) {
                info.FullPath = fullPath;
                Segy segy = new Segy();
                segy.setFileName(info.FullPath);
                if (segy.isFileOK()) {
                  info.SeismicFile = segy;
                }
              }
            } else if (Tools_FileSystem.exists_file(fullPathwcf)) {
              // Compressed file beside the recorded path, used when no plain file exists.
              info.FullPath = fullPathwcf;
              CompressedSeismicFile seisfile = new CompressedSeismicFile();
              seisfile.setFileName(info.FullPath);
              if (seisfile.isFileOK()) {
                info.SeismicFile = seisfile;
              }
            }
            // Still nothing in a compressed project: try the Data directory and move the row there
            // if the file exists.
            if (hasCompressed && info.SeismicFile == null) {
              String path = m_projectPath + "/Data";
              fullPathwcf = path + "/" + baseName + "_wcf";
              if (Tools_FileSystem.exists_file(fullPathwcf)) {
                info.Path = path;
                info.FullPath = fullPathwcf;
                m_fileTable.putString(n, indexPath, path);
                tableModified = true;
                CompressedSeismicFile seisfile = new CompressedSeismicFile();
                seisfile.setFileName(info.FullPath);
                if (seisfile.isFileOK()) {
                  info.SeismicFile = seisfile;
                }
              }
            } else if (!hasCompressed && info.SeismicFile == null) {
              // Uncompressed project with no file yet: SEG-Y and the trace-file type were already
              // tried; other origins go through a plugin.
              info.FullPath = fullPath;
              if (isSegy || isEchos) {
                // already checked
              } else {
                // Writes the same directory back and marks the table for saving.
                m_fileTable.putString(n, indexPath, info.Path);
                tableModified = true;
                // Setting the current plugin also changes what shotTable(), receiverTable() and
                // the ensemble_ methods use when that plugin overrides the data format.
                boolean usePlugin = isOmega;
                if (usePlugin) {
                  PluginManager.singleton().setCurrentPlugin("Qualavo_Omega");
                  PluginManager.singleton().loadCurrentPlugin();
                  IPlugin plugin = PluginManager.singleton().currentPlugin();
                  ISeismicFile pluginSeisFile = plugin.getSeismicFile(fullPath);
                  if (pluginSeisFile != null && pluginSeisFile.isFileOK()) {
                    info.SeismicFile = pluginSeisFile;
                  }
                }
                // Seisspace
                usePlugin = isSeisspace;
                // Same plugin route for the other plugin-backed origin.
                if (usePlugin) {
                  PluginManager.singleton().setCurrentPlugin("Qualavo_Seisspace");
                  PluginManager.singleton().loadCurrentPlugin();
                  IPlugin plugin = PluginManager.singleton().currentPlugin();
                  ISeismicFile pluginSeisFile = plugin.getSeismicFile(fullPath);
                  if (pluginSeisFile != null && pluginSeisFile.isFileOK()) {
                    info.SeismicFile = pluginSeisFile;
                  }
                }

              }
            }
          }
          // One unresolved row is enough to raise the missing-file warning.
          fileNotFound = fileNotFound || (info.SeismicFile == null);
          m_fileList.add(info);
        } // end loop over file list
        // The dialog appears only when asked for and not in batch state.
        if (fileNotFound && openDialog && !m_batchState) {
          JOptionPane.showMessageDialog(null, "Seismic file(s) not found", "", JOptionPane.ERROR_MESSAGE);
          if (openDialog) {
            SeismicFileManagerDialog ignoredDialog = new SeismicFileManagerDialog();
            // The second pass runs with openDialog false, so it cannot show the dialog again.
            reloadFileInfo(false);
          }
        }
        // FileList is saved only when a directory was changed.
        if (tableModified) {
          m_fileTable.saveToPath(m_projectPath);
        }
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Sets one numeric value of a shot or receiver, addressed by table name (case-insensitive), ID
   * and column. Easting and Northing go through moveReceiver or moveShot with the other coordinate
   * kept; other columns are written to database and table, and Polarity changes are broadcast.
   * Returns false for an unknown ID or column, and true for an unknown table name without changing
   * anything.
   */
  public boolean setTableValue(String tableName, int id, String column, double val) {
    try {
      // Coordinates are detected ignoring letter case, so "easting" also moves the point.
      boolean coord = column.equalsIgnoreCase("Easting") || column.equalsIgnoreCase("Northing");

      // Receiver branch: a non-coordinate write falls through to the shot check, which does not
      // match, and returns true at the end.
      if (tableName.equalsIgnoreCase("Receiver")) {
        if (!m_receiverMap.containsKey(id)) {
          return(false);
        }
        if (!m_receiverTable.column_exists(column)) {
          return(false);
        }
        int index = m_receiverTable.column_indexOfColumn(column);
        int row = m_receiverMap.get(id);
        // Example: setting Easting to 5000 calls moveReceiver(id, 5000, current northing).
        if (coord) {
          int indexX = m_receiverTable.column_indexOfColumn("Easting");
          int indexY = m_receiverTable.column_indexOfColumn("Northing");

          double x = m_receiverTable.getDouble(row, indexX);
          double y = m_receiverTable.getDouble(row, indexY);
          if (column.equalsIgnoreCase("Easting")) {
            moveReceiver(id, val, y);
            return(true);
          }
          moveReceiver(id, x, val);
          return(true);
        }
        // Database first, then table.
        m_geometryConn.updateSingleRow_Double(tableName, column, id, val);
        m_receiverTable.putDouble(row, index, val);
        // Polarity changes are broadcast; other columns are not.
        if (column.equalsIgnoreCase("Polarity")) {
          Messenger.broadcastReceiverPolarityFlipped(this, id);
        }
      }

      // Shot branch, returning early both for plain columns and for coordinates.
      if (tableName.equalsIgnoreCase("Shot")) {
        if (!m_shotMap.containsKey(id)) {
          return(false);
        }
        if (!m_shotTable.column_exists(column)) {
          return(false);
        }
        int index = m_shotTable.column_indexOfColumn(column);
        int row = m_shotMap.get(id);
        // Plain column: database, table and optional polarity broadcast.
        if (!coord) {
          m_geometryConn.updateSingleRow_Double(tableName, column, id, val);
          m_shotTable.putDouble(row, index, val);
          if (column.equalsIgnoreCase("Polarity")) {
            Messenger.broadcastShotPolarityFlipped(this, id);
          }
          return(true);
        } 
        // Coordinate: keeps the other coordinate and moves the shot, which also recomputes delay
        // times.
        int indexX = m_shotTable.column_indexOfColumn("Easting");
        int indexY = m_shotTable.column_indexOfColumn("Northing");
        double x = m_shotTable.getDouble(row, indexX);
        double y = m_shotTable.getDouble(row, indexY);
        if (column.equalsIgnoreCase("Easting")) {
          moveShot(id, val, y);
        } else {
          moveShot(id, x, val);
        }
        return(true);
      }

      // Reached for receiver non-coordinate writes and for table names that are neither Shot nor
      // Receiver.
      return(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  /**
   * Integer version of setTableValue with the same routing; integer writes use putInt and
   * updateSingleRow_Int, and coordinates are passed to the move methods as doubles.
   */
  public boolean setTableValue_Int(String tableName, int id, String column, int val) {
    try {
      boolean coord = column.equalsIgnoreCase("Easting") || column.equalsIgnoreCase("Northing");

      if (tableName.equalsIgnoreCase("Receiver")) {
        if (!m_receiverMap.containsKey(id)) {
          return(false);
        }
        if (!m_receiverTable.column_exists(column)) {
          return(false);
        }
        int index = m_receiverTable.column_indexOfColumn(column);
        int row = m_receiverMap.get(id);
        if (coord) {
          int indexX = m_receiverTable.column_indexOfColumn("Easting");
          int indexY = m_receiverTable.column_indexOfColumn("Northing");

          double x = m_receiverTable.getDouble(row, indexX);
          double y = m_receiverTable.getDouble(row, indexY);
          if (column.equalsIgnoreCase("Easting")) {
            moveReceiver(id, val, y);
            return(true);
          }
          moveReceiver(id, x, val);
          return(true);
        }
        // Database first, then table, as in the double version.
        m_geometryConn.updateSingleRow_Int(tableName, column, id, val);
        m_receiverTable.putInt(row, index, val);
        if (column.equalsIgnoreCase("Polarity")) {
          Messenger.broadcastReceiverPolarityFlipped(this, id);
        }
      }

      if (tableName.equalsIgnoreCase("Shot")) {
        if (!m_shotMap.containsKey(id)) {
          return(false);
        }
        if (!m_shotTable.column_exists(column)) {
          return(false);
        }
        int index = m_shotTable.column_indexOfColumn(column);
        int row = m_shotMap.get(id);
        if (!coord) {
          m_geometryConn.updateSingleRow_Int(tableName, column, id, val);
          m_shotTable.putInt(row, index, val);
          if (column.equalsIgnoreCase("Polarity")) {
            Messenger.broadcastShotPolarityFlipped(this, id);
          }
          return(true);
        }
        int indexX = m_shotTable.column_indexOfColumn("Easting");
        int indexY = m_shotTable.column_indexOfColumn("Northing");
        double x = m_shotTable.getDouble(row, indexX);
        double y = m_shotTable.getDouble(row, indexY);
        if (column.equalsIgnoreCase("Easting")) {
          moveShot(id, val, y);
        } else {
          moveShot(id, x, val);
        }
        return(true);
      }

      return(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(false);
    }
  }

  public String versionPath() {
    return(m_currentVersionPath);
  }

  public String versionName() {
    return(m_currentVersionName);
  }

  public String versionContainerPath() {
    return(m_versionContainerPath);
  }

  /**
   * Names of the subdirectories of Versions; null after a reported failure.
   */
  public ArrayList<String> versionList() {
    try {
      return(Tools_FileSystem.subdirectories(versionContainerPath(), false));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Compares names ignoring case: the current version returns the shared connection, any other
   * opens a new connection on that version's geometry.db.
   */
  public IDatabaseConnection getVersionDatabase(String name) throws Exception {
    try {
      // The shared connection is returned for the current version, so callers must not close it.
      if (name.equalsIgnoreCase(m_currentVersionName)) {
        return(m_geometryConn);
      }
      String versionPath = m_versionContainerPath + "/" + name;
      String fileNameDB = versionPath + "/geometry.db";
      return(Tools_JDBC.getConnection(false, fileNameDB));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Receiver column names of the named version, sorted.
   */
  public ArrayList<String> getVersionColumnNames_Rec(String name) throws Exception {
    try {
      IDatabaseConnection database = singleton().getVersionDatabase(name);
      ArrayList<String> recColList = database.listOfColumnNames("Receiver");
      database = null;
      System.gc();
      Collections.sort(recColList);
      return(recColList);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public ArrayList<String> getVersionColumnNames_Shot(String name) throws Exception {
    try {
      IDatabaseConnection database = singleton().getVersionDatabase(name);
      ArrayList<String> shotColList = database.listOfColumnNames("Shot");
      database = null;
      System.gc();
      Collections.sort(shotColList);
      return(shotColList);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * With intersection true, returns receiver columns that also appear among the shot columns,
   * ignoring case; with false, returns receiver columns with case-insensitive duplicates removed.
   * Shot-only columns are included in neither case, and the list is sorted.
   */
  public ArrayList<String> getVersionColumnNames(String name, boolean intersection) throws Exception {
    try {
      IDatabaseConnection database = singleton().getVersionDatabase(name);
      ArrayList<String> recColList = database.listOfColumnNames("Receiver");
      ArrayList<String> shotColList = database.listOfColumnNames("Shot");
      database = null;
      System.gc();

      ArrayList<String> list = new ArrayList<>();
      // Example: receiver {A, B} and shot {b, C} give {B} for the intersection.
      if (intersection) {
        for (String rec : recColList) {
          boolean ok = false;
          for (String shot : shotColList) {
            if (rec.equalsIgnoreCase(shot)) {
              ok = true;
            }
          }
          if (ok) {
            list.add(rec);
          }
        }
      } else {
        // Example: receiver {A, a, B} gives {A, B}.
        for (String rec : recColList) {
          boolean ok = true;
          // check
          for (String s : list) {
            if (rec.equalsIgnoreCase(s)) {
              ok = false;
            }
          }
          if (ok) {
            list.add(rec);
          }
        }
      }
      Collections.sort(list);
      return(list);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Switches the project to a version: closes all internal widgets, stores the version name, opens
   * its geometry.db, reloads both tables and ranges, exports CSV copies, and builds that version's
   * delay-time data before broadcasting ProjectVersionChanged.
   */
  public void versionSelect(String versionName) throws Exception {
    try {
      IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
      // Widgets are closed first so none keep using the old tables or connection.
      if (cm != null) {
        cm.closeAllComponents(); // kill internal widgets
      }
      // The name is saved before the database is opened, so a failed open still leaves it stored.
      m_information.string_put("Version", versionName);
      m_information.save(m_paramFileName);

      m_currentVersionName = versionName;
      m_currentVersionPath = m_versionContainerPath + "/" + versionName;
      String fileNameDB = m_currentVersionPath + "/geometry.db";

      // New connection; every later geometry edit goes to this version.
      m_geometryConn = Tools_JDBC.getConnection(false, fileNameDB);

      // Both tables and their ID maps are replaced with new objects.
      loadReceiverTableFromMemoryDatabase();
      loadShotTableFromMemoryDatabase();
      recomputeRanges();

      // The CSV directory is created if needed and each table is exported only when its file is
      // missing.
      if (Tools_FileSystem.exists_path(m_currentVersionPath)) {
        String path_csv = Tools_FileSystem.confirmSubDirectoryExists(m_currentVersionPath, "CSV");
        // export receiver and shot tables if missing
        if (Tools_FileSystem.exists_path(path_csv)) {
          String file = path_csv + "/RECEIVER.csv";
          if (!Tools_FileSystem.exists_file(file)) {
            receiverTable().exportCSV(file);
          }
          file = path_csv + "/SHOT.csv";
          if (!Tools_FileSystem.exists_file(file)) {
            shotTable().exportCSV(file);
          }
        }
      }
      // Database copy to CSV without overwriting existing files.
      backup_version_csv(false);

      // DelayTimeData is built last, after the tables and maps it can reach through this project
      // are loaded.
      m_delayTimePath = Tools_FileSystem.confirmSubDirectoryExists(m_currentVersionPath, "DelayTime");
      m_delayTimeData = new DelayTimeData(m_delayTimePath, this);

      // Listeners are told once everything for the new version is in place.
      Messenger.broadcast(Messenger.Message.ProjectVersionChanged, this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Converts the current version's geometry.db into CSV files in its CSV directory; overwrite
   * decides whether existing files are replaced.
   */
  public void backup_version_csv(boolean overwrite) {
    try {
      String path_csv = Tools_FileSystem.confirmSubDirectoryExists(m_currentVersionPath, "CSV");
      String fileNameDB = m_currentVersionPath + "/geometry.db";
      Tools_JDBC.convert_hsqldb_to_csv(fileNameDB, path_csv, overwrite);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Sets the shot's Killed flag in the table and, through an UPDATE keyed on ShotID, in the
   * database, then broadcasts.
   */
  public void setShotKilled(int id, boolean killed) {
    try {
      int row = m_shotMap.get(id);
      int index = m_shotTable.column_indexOfColumn("Killed");
      m_shotTable.putBool(row, index, killed);

      String sql = "";
      // The SQL is built from the integer ID only.
      if (killed) {
        sql = "UPDATE Shot SET KILLED = TRUE WHERE ShotID = " + Integer.toString(id);
      } else {
        sql = "UPDATE Shot SET KILLED = FALSE WHERE ShotID = " + Integer.toString(id);
      }
      m_geometryConn.executeUpdateStatement(sql);
      Messenger.broadcastShotKilled(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Reads the current flag and sets the opposite through setShotKilled.
   */
  public void flipShotKilled(int id) {
    try {
      int row = m_shotMap.get(id);
      int index = m_shotTable.column_indexOfColumn("Killed");
      boolean killed = m_shotTable.getBool(row, index);
      setShotKilled(id, !killed);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Positive polarity becomes -1; zero or negative becomes 1. It goes through setTableValue, so
   * the database is updated and the flip is broadcast.
   */
  public void flipShotPolarity(int id) {
    try {
      int row = m_shotMap.get(id);
      int index = m_shotTable.column_indexOfColumn("Polarity");
      double polarity = m_shotTable.getDouble(row, index);
      // Zero counts as not positive and becomes 1.
      if (polarity > 0) {
        setTableValue("Shot", id, "Polarity", -1);
      } else {
        setTableValue("Shot", id, "Polarity", 1);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Writes the receiver's Flag to table and database; nothing is broadcast.
   */
  public void setReceiverFlag(int id, int flag) {
    try {
      int row = m_receiverMap.get(id);
      int index = m_receiverTable.column_indexOfColumn("Flag");
      m_receiverTable.putInt(row, index, flag);
      geometryDatabase().updateSingleRow_Int("Receiver", "Flag", id, flag);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Shot counterpart of setReceiverFlag, also without a broadcast.
   */
  public void setShotFlag(int id, int flag) {
    try {
      int row = m_shotMap.get(id);
      int index = m_shotTable.column_indexOfColumn("Flag");
      m_shotTable.putInt(row, index, flag);
      geometryDatabase().updateSingleRow_Int("Shot", "Flag", id, flag);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Clears Killed on every trace of one receiver: the ReceiverID range [recID, recID] is prepared
   * first and the write then applies to those rows.
   */
  public void unkillTraces_Rec(int recID) {
    try {
      // The prepared range is what setIntValueUsingPreparedIndices writes to, so the order of
      // these two calls matters.
      m_traceTableWrapper.prepareIndexColumn("ReceiverID", recID, recID);
      m_traceTableWrapper.setIntValueUsingPreparedIndices("Killed", 0);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Same as unkillTraces_Rec for one shot's traces.
   */
  public void unkillTraces_Shot(int shotID) {
    try {
      m_traceTableWrapper.prepareIndexColumn("ShotID", shotID, shotID);
      m_traceTableWrapper.setIntValueUsingPreparedIndices("Killed", 0);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * kill traces
   * 
   * @param indices trace table rows
   */
  public void killTraces(long[] indices) {
    // Sets Killed to 1 on each listed trace table row; without a Killed column nothing happens.
    // Nothing is saved or broadcast here.
    try {
      ITraceTable tt = m_traceTableWrapper.traceTable();

      if (!tt.column_exists("Killed")) {
        return;
      }
      int colIndex = tt.column_indexOfColumn("Killed");
      
      // Indices are trace table rows, used as given.
      for (int n = 0; n < indices.length; n++) {
        tt.putInt(indices[n], colIndex, 1);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Toggles the polarity flag on each listed trace row, records every row with its new state for
   * listeners, and broadcasts once at the end. Without a Flags column nothing is changed or
   * broadcast.
   */
  public void flipTracePolarity(long[] indices) {
    try {
      ITraceTable tt = m_traceTableWrapper.traceTable();

      if (!tt.column_exists("Flags")) {
        return;
      }
      int colIndex = tt.column_indexOfColumn("Flags");
      // The selection list is emptied before the new rows are added.
      Messenger.resetSelectedTraceCount();
      for (int n = 0; n < indices.length; n++) {
        long index = indices[n];
        // toggleFlag returns the new polarity state of the row.
        boolean polarity = tt.toggleFlag(index, colIndex, 1);
        Messenger.addSelectedTraceWithPolarity(index, polarity);
      }
      // One broadcast for the whole batch.
      Messenger.broadcastTracePolarityFlipped(this);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * reset receiver coords
   * 
   * @param id receiver id
   */
  public void resetReceiverCoords(int id) {
    // Restores a receiver's initial coordinates, zeroes its moved distance and azimuth when those
    // columns exist, writes the database, and broadcasts the change.
    try {
      int row = m_receiverMap.get(id);

      int indexInitX = m_receiverTable.column_indexOfColumn("InitialEasting");
      int indexInitY = m_receiverTable.column_indexOfColumn("InitialNorthing");
      int indexX = m_receiverTable.column_indexOfColumn("Easting");
      int indexY = m_receiverTable.column_indexOfColumn("Northing");

      // -9999 marks a column that does not exist, so it is skipped in both the table and the
      // database.
      int indexDistMoved = -9999;
      if (m_receiverTable.column_exists("DistanceMoved")) {
        indexDistMoved = m_receiverTable.column_indexOfColumn("DistanceMoved");
      }
      int indexAzMoved = -9999;
      if (m_receiverTable.column_exists("AzimuthMoved")) {
        indexAzMoved = m_receiverTable.column_indexOfColumn("AzimuthMoved");
      }

      // Initial coordinates come from the columns added when the database was first built.
      double x = m_receiverTable.getDouble(row, indexInitX);
      double y = m_receiverTable.getDouble(row, indexInitY);
      m_receiverTable.putDouble(row, indexX, x);
      m_receiverTable.putDouble(row, indexY, y);

      if (indexDistMoved >= 0) {
        m_receiverTable.putDouble(row, indexDistMoved, 0.0);
      }
      if (indexAzMoved >= 0) {
        m_receiverTable.putDouble(row, indexAzMoved, 0.0);
      }

      // Database rows are addressed by receiver ID.
      m_geometryConn.updateSingleRow_Double("Receiver", "Easting", id, x);
      m_geometryConn.updateSingleRow_Double("Receiver", "Northing", id, y);
      if (indexDistMoved >= 0) {
        m_geometryConn.updateSingleRow_Double("Receiver", "DistanceMoved", id, 0);
      }
      if (indexAzMoved >= 0) {
        m_geometryConn.updateSingleRow_Double("Receiver", "AzimuthMoved", id, 0);
      }
      Messenger.broadcastReceiverGeometryChanged(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * reset shot coordinates
   * 
   * @param id shot id
   */
  public void resetShotCoords(int id) {
    // Shot counterpart of resetReceiverCoords; unlike moveShot it does not recompute delay times
    // or the geometry correction.
    try {
      int row = m_shotMap.get(id);

      int indexInitX = m_shotTable.column_indexOfColumn("InitialEasting");
      int indexInitY = m_shotTable.column_indexOfColumn("InitialNorthing");
      int indexX = m_shotTable.column_indexOfColumn("Easting");
      int indexY = m_shotTable.column_indexOfColumn("Northing");

      int indexDistMoved = -9999;
      if (m_shotTable.column_exists("DistanceMoved")) {
        indexDistMoved = m_shotTable.column_indexOfColumn("DistanceMoved");
      }
      int indexAzMoved = -9999;
      if (m_shotTable.column_exists("AzimuthMoved")) {
        indexAzMoved = m_shotTable.column_indexOfColumn("AzimuthMoved");
      }

      // The shot goes back to the coordinates it had at import.
      double x = m_shotTable.getDouble(row, indexInitX);
      double y = m_shotTable.getDouble(row, indexInitY);
      m_shotTable.putDouble(row, indexX, x);
      m_shotTable.putDouble(row, indexY, y);

      if (indexDistMoved >= 0) {
        m_shotTable.putDouble(row, indexDistMoved, 0.0);
      }
      if (indexAzMoved >= 0) {
        m_shotTable.putDouble(row, indexAzMoved, 0.0);
      }
      
      m_geometryConn.updateSingleRow_Double("Shot", "Easting", id, x);
      m_geometryConn.updateSingleRow_Double("Shot", "Northing", id, y);
      if (indexDistMoved >= 0) {
        m_geometryConn.updateSingleRow_Double("Shot", "DistanceMoved", id, 0);
      }
      if (indexAzMoved >= 0) {
        m_geometryConn.updateSingleRow_Double("Shot", "AzimuthMoved", id, 0);
      }
      // Broadcast after both table and database were updated.
      Messenger.broadcastShotGeometryChanged(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * set receiver killed
   * 
   * @param id receiver id
   * @param killed true to kill, false to unkill
   */
  public void setReceiverKilled(int id, boolean killed) {
    // Sets the receiver's Killed flag in the table and, through an UPDATE keyed on ReceiverID, in
    // the database, then broadcasts.
    try {
      int row = m_receiverMap.get(id);
      int index = m_receiverTable.column_indexOfColumn("Killed");
      m_receiverTable.putBool(row, index, killed);

      String sql = "";
      if (killed) {
        sql = "UPDATE Receiver SET KILLED = TRUE WHERE ReceiverID = " + Integer.toString(id);
      } else {
        sql = "UPDATE Receiver SET KILLED = FALSE WHERE ReceiverID = " + Integer.toString(id);
      }
      // The database is updated after the table, before listeners are told.
      m_geometryConn.executeUpdateStatement(sql);
      Messenger.broadcastReceiverKilled(this, id);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Reads the current flag and sets the opposite.
   */
  public void flipReceiverKilled(int id) {
    try {
      int row = m_receiverMap.get(id);
      int index = m_receiverTable.column_indexOfColumn("Killed");
      boolean killed = m_receiverTable.getBool(row, index);
      setReceiverKilled(id, !killed);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Receiver counterpart of flipShotPolarity with the same rule: positive becomes -1, anything
   * else becomes 1.
   */
  public void flipReceiverPolarity(int id) {
    try {
      int row = m_receiverMap.get(id);
      int index = m_receiverTable.column_indexOfColumn("Polarity");
      double polarity = m_receiverTable.getDouble(row, index);
      if (polarity > 0) {
        setTableValue("Receiver", id, "Polarity", -1);
      } else {
        setTableValue("Receiver", id, "Polarity", 1);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Makes sure the receiver database table has the standard columns, then loads the whole table
   * into memory and builds its ReceiverID-to-row map.
   */
  public void loadReceiverTableFromMemoryDatabase() {
    try {
      // Missing columns are added with the given defaults, so later code can read Killed,
      // Polarity, TimeShift and Flag from every row.
      m_geometryConn.confirmColumn_Bool("Receiver", "Killed", false);
      m_geometryConn.confirmColumn_Double("Receiver", "Polarity", 1.0);
      m_geometryConn.confirmColumn_Double("Receiver", "TimeShift", 0.0);
      m_geometryConn.confirmColumn_Int("Receiver", "Flag", 0);

      // The table is replaced by a new object, so references from earlier receiverTable() calls,
      // and saveModelTable's identity check against them, no longer match.
      m_receiverTable = m_geometryConn.extractTableDataUsingQuery("Receiver", "SELECT * FROM Receiver", 0);
      // The map is rebuilt together with the table, keeping rows and IDs in step.
      m_receiverMap = m_receiverTable.createMapID();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Shot counterpart of loadReceiverTableFromMemoryDatabase, with an extra PatternShiftTotal
   * column.
   */
  public void loadShotTableFromMemoryDatabase() {
    try {
      m_geometryConn.confirmColumn_Bool("Shot", "Killed", false);
      m_geometryConn.confirmColumn_Double("Shot", "Polarity", 1.0);
      m_geometryConn.confirmColumn_Double("Shot", "TimeShift", 0.0);
      // PatternShiftTotal is read and accumulated by shiftPattern2D.
      m_geometryConn.confirmColumn_Int("Shot", "PatternShiftTotal", 0);
      m_geometryConn.confirmColumn_Int("Shot", "Flag", 0);

      m_shotTable = m_geometryConn.extractTableDataUsingQuery("Shot", "SELECT * FROM Shot", 0);
      m_shotMap = m_shotTable.createMapID();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * append project filename extension
   * Rename project path directory name to include a project filename
   * extension, .xtref
   */
  public void appendProjectFilenameExtension() {
    // Renames the project directory from name to name.xtref when it is a directory and the new
    // name is not taken; the rename result is not checked.
    try {
      String tempProjectPath = ParentProjectPath + "/" + m_name;
      String newProjectPath = ParentProjectPath + "/" + m_name + ".xtref";
      // Only an existing directory with the bare name is renamed.
      if (Tools_FileSystem.exists_path(tempProjectPath)) {
        File dir = new File(tempProjectPath);
        if (dir.isDirectory()) {
          // When both names exist, only a message is printed and both directories stay as they
          // are.
          if (Tools_FileSystem.exists_path(newProjectPath)) {
            System.out.println("Unable to append .xtref extension to project filename");
          } else {
            File newDir = new File(newProjectPath);
            // setName then finds the project under the .xtref name.
            boolean success = dir.renameTo(newDir);
          }
        }
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * cleanup seismic file name
   * 
   * @param fileName file name
   * @param filePath file path
   * @param row row
   * @return updated file name
   */
  public String cleanupSeismicFileName(String fileName, String filePath, int row) {
    // Removes a .xtref left inside a seismic file name: "survey.xtref_data.sgy" becomes
    // "survey_data.sgy", the matching _wcf file in the same directory is renamed, and the FileList
    // row is updated and saved to the project and ImportedTables directories. Any other name is
    // returned unchanged. It needs m_fileTable loaded, which reloadFileInfo does first.
    try {
      String suffix = "_data.sgy";
      // Names not ending in _data.sgy are left alone.
      if (!fileName.endsWith(suffix)) {
        return(fileName);
      }
      int endChar = fileName.length() - suffix.length();
      String baseName = fileName.substring(0, endChar);            // file name without the _data.sgy suffix
 
      // Names without .xtref before the suffix are left alone too.
      if (!baseName.endsWith(".xtref")) {
        return(fileName);
      }
      int endChar2 = baseName.length() - ".xtref".length();
      String newProjectName = baseName.substring(0, endChar2);    // base name without the .xtref extension
      
      // The suffix is put back after the stripped base name.
      String newFileName = newProjectName + suffix;
      
      // Update the wcf file
      String oldPath = filePath + "/" + fileName + "_wcf";
      String newPath = filePath + "/" + newFileName + "_wcf";
      File oldFile = new File(oldPath);
      
      // The compressed file is renamed only if it exists; the new name is returned either way.
      if (Tools_FileSystem.exists_file(oldPath) && oldFile.isFile()) {
        File newFile = new File(newPath);
        boolean success = oldFile.renameTo(newFile);
      }
            
      // Update the FileList table
      int fileNameIndex = m_fileTable.column_indexOfColumn("Name");
      // Row n of the table is updated in place.
      m_fileTable.putString(row, fileNameIndex, newFileName);
      m_fileTable.saveToPath(m_projectPath);
      String importTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "ImportedTables");
      // Saved to both places so the imported copy carries the same name.
      m_fileTable.saveToPath(importTablePath);
      
      return(newFileName);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(fileName);
    }
  }

  /**
   * Same value as name().
   */
  public String projectName() {
    return(m_name);
  }

  /**
   * Averages a column over both tables together; a table without the column adds nothing. Example:
   * shot values 10 and 20 with receiver value 30 give 20. With no values the division is 0/0 and
   * gives NaN.
   */
  public double findAverageValue_Double(String field) throws Exception {
    // average of the field over shots and receivers
    try {
      double value = 0;
      int count = 0;
      // -- Shot
      if (m_shotTable.column_exists(field)) {
        int index = m_shotTable.column_indexOfColumn(field);
        for (int s = 0; s < m_shotTable.row_count(); s++) {
          value += m_shotTable.getDouble(s, index);
          count++;
        }
      }

      // -- Receiver
      if (m_receiverTable.column_exists(field)) {
        int index = m_receiverTable.column_indexOfColumn(field);
        for (int r = 0; r < m_receiverTable.row_count(); r++) {
          value += m_receiverTable.getDouble(r, index);
          count++;
        }
      }
      // Divides by the combined count of shot and receiver rows.
      double average = value / count;
      return(average);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Float version of findAverageValue_Double; sums are kept in float.
   */
  public float findAverageValue_Float(String field) throws Exception {
    // average of the field over shots and receivers
    try {
      float value = 0;
      int count = 0;
      // -- Shot
      if (m_shotTable.column_exists(field)) {
        int index = m_shotTable.column_indexOfColumn(field);
        for (int s = 0; s < m_shotTable.row_count(); s++) {
          value += m_shotTable.getFloat(s, index);
          count++;
        }
      }

      // -- Receiver
      if (m_receiverTable.column_exists(field)) {
        int index = m_receiverTable.column_indexOfColumn(field);
        for (int r = 0; r < m_receiverTable.row_count(); r++) {
          value += m_receiverTable.getFloat(r, index);
          count++;
        }
      }
      // With no values this also gives NaN.
      float average = value / (float) count;
      return(average);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Integer values summed in a float, averaged and truncated toward zero: 1 and 2 give 1.5 and
   * return 1. With no values NaN casts to 0.
   */
  public int findAverageValue_Int(String field) throws Exception {
    // average of the field over shots and receivers
    try {
      // A float accumulator, so very large sums lose precision.
      float value = 0;
      int count = 0;
      // -- Shot
      if (m_shotTable.column_exists(field)) {
        int index = m_shotTable.column_indexOfColumn(field);
        for (int s = 0; s < m_shotTable.row_count(); s++) {
          value += m_shotTable.getInt(s, index);
          count++;
        }
      }

      // -- Receiver
      if (m_receiverTable.column_exists(field)) {
        int index = m_receiverTable.column_indexOfColumn(field);
        for (int r = 0; r < m_receiverTable.row_count(); r++) {
          value += m_receiverTable.getInt(r, index);
          count++;
        }
      }
      float average = value / (float) count;
      // The cast truncates, it does not round.
      return((int) average);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * get table
   * 
   * @param name table name
   * @return null or table
   */
  @Override
  public Table_Abstract getTable(String name) {
    // Name matched ignoring case; goes through the plugin-aware getters, and any other name gives
    // null.
    if (name.equalsIgnoreCase("Shot")) {
      return(shotTable());
    } else if(name.equalsIgnoreCase("Receiver")) {
      return(receiverTable());
    }
    return(null);
  }

  /**
   * Returns the table names of the uphole database in the project's Uphole directory, creating the
   * directory if needed; null after a reported failure.
   */
  public ArrayList<String> getListOfUpholeSurveys() {
    try {
      String projectPath = singleton().projectPath();
      String upholePath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, "Uphole");
      String fileNameDB = upholePath + "/uphole.db";
      IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);

      // Table names as reported by the connection.
      ArrayList<String> list = db.getTableNames();
      return(list);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return(null);
    }
  }

  /**
   * Loads a new model by name; unlike most methods, load exceptions go straight to the caller.
   */
  public UpholeModel getUpholeSurveyModel(String name) throws Exception {
    UpholeModel model = new UpholeModel();
    model.load(name);
    return(model);
  }

//  TO TEST CORRUPTED PICKS:
  public void scanPicks() {
    // Read-only check of the trace table: prints every row whose FBP_PickT and FBP_User integer
    // values differ, then the total count.
    try {
      int indexPickT	= m_traceTableWrapper.traceTable().column_indexOfColumn("FBP_PickT");
      int indexUser	= m_traceTableWrapper.traceTable().column_indexOfColumn("FBP_User");
      long tracker	= 0;

      // The row count is read from the wrapper on each pass of the loop.
      for (long n = 0; n < m_traceTableWrapper.traceTable().rowCount(); n++) {
        int pickT = m_traceTableWrapper.traceTable().getInt(n, indexPickT);
        int user = m_traceTableWrapper.traceTable().getInt(n, indexUser);
        // Values are compared as integers.
        if (pickT != user) {
          tracker += 1;
          System.out.println("PickT != User: Trace " + n);
        }
      }
      System.out.println("Number of mismatches: " + tracker);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  
}
