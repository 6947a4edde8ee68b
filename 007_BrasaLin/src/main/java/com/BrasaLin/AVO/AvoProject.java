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
import com.BrasaLin.Action.Export.TextTableExport;
import com.BrasaLin.Action.Import.ImportCsvTable;
import com.BrasaLin.Geometry.GeometryModel;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Windows.Action.RefractionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Refraction.Database.FileLocatorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject {

  public static class ProjectEntry {
    public String fileName;
    public String directory;
    public String path;
    public int index;
    public ISeismicFile seismicFile;
  }

  public ParameterTree getSettings() {
    return settings;
  }

  public ArrayList<ProjectEntry> getEntries() {
    return entries;
  } 
  
  public String getEntryPath(int id) throws Exception {
    try {
      for (ProjectEntry entry : entries) {
        if (entry.index == id) {
          return entry.path;
        }
      }
      throw new Exception(strings[21] + id);
    } catch (Exception err) {
      ExceptionMonitor.add(err);
      throw err;
    }
  } 
  
  public int getMaxSamples() {
    try {
      int result = 0;
      for (ProjectEntry entry : entries) {
        if (entry.seismicFile != null) {
          result = Math.max(result, entry.seismicFile.samplesPerTrace());
        }
      }
      return result;
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
    return 0;
  }

  public GeometryModel getGeometry() {
    return geometry;
  } 
  
  public String getGeometryPath() {
    return geometryPath;
  }
  
  public PolygonPaintable getPolygons() {
    return polygons;
  }   
  
  public void savePolygons() {
    try {
      polygons.save(polygonPath);
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified,this,polygons);
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }    

  public ActionQueue getActions() {
    return actions;
  }  

  public void showRefractionWindow() {
    try {
      IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
      String name = RefractionWindow.class.getName();
      String title = strings[29];
      RefractionWindow w = (RefractionWindow)manager.showAndLockComponent(name,title,strings[22]);
      w.mode = RefractionWindow.RefractionMode.Refraction;
      w.refresh(null);
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }  

  public void runAction(ActionBase action) {
    try {
      actions.clear();
      actions.add(action);
      showRefractionWindow();
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }

  public String getProjectDir() {
    return projectDir;
  }   

  public String getDataDir() {
    return dataDir;
  }

  public Database getDatabase() {
    return database;
  }

  public TraceTable_Huge_Wrapper getTraceTable() {
    return traceTable;
  }

  public void closeTraceTable() {
    traceTable = null;
  }  

  public void openTraceTable() {
    try {
      String path = projectDir + "" + strings[34];
      traceTable = new TraceTable_Huge_Wrapper(path);
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  } 
  
  public void runStartupActions() {
    try {
      TextTableExport export = new TextTableExport();
      export.parameters.string_put(strings[39],strings[20]);
      
      ImportCsvTable importTable = new ImportCsvTable();
      importTable.parameters.string_put(strings[39],strings[26]);

      actions.clear();
      actions.add(export);
      actions.add(importTable);      
      
      showRefractionWindow();
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }    
  
  public Table_Abstract getOffsetTable() {
    return offsetTable;
  } 
  
  public HashMap_Integer getIdMap() {
    return idMap;
  } 
  
  protected void defineHeaders(Ensemble ensemble,Table_Abstract table) {
    try {
      if (headerIndices.length <= table.column_count()) {
        headerIndices = new int[20 + table.column_count()];
      }
      if (columnTypes.length <= table.column_count()) {
        columnTypes = new DataType[20 + table.column_count()];
      }      
      if (columnIsReal.length <= table.column_count()) {
        columnIsReal = new boolean[20 + table.column_count()];
      }
      String tag = table.name();
      for (int index=0; index<table.column_count(); ++index) {
        String name = table.column_name(index);
        columnTypes[index] = table.column_type(index);
        headerIndices[index] = ensemble.dictionary().addEntry(tag,name,columnTypes[index]);
        columnIsReal[index] = 
             columnTypes[index] == DataType.Double 
          || columnTypes[index] == DataType.Float;
      }      
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }
  
  public void populateTraceHeaders(Ensemble ensemble) {
    try {
      if (!ensemble.dictionary().containsEntry(strings[23],strings[17])) return;
      int index1 = ensemble.dictionary().getEntryIndex(strings[23],strings[17]);
      int index2 = ensemble.dictionary().addEntry(strings[32],strings[46],DataType.Int);      
      defineHeaders(ensemble,offsetTable);
      for (int index=0; index<ensemble.traceCount(); ++index) {
        Column_Abstract header = ensemble.trace(index).header();
        int id = header.getInt(index1);
        int row = idMap.get(id);
        header.putInt(index2,row);
        for (int col=0; col<offsetTable.column_count(); ++col) {
          int column = headerIndices[col];
          if (columnIsReal[col]) {
            header.putDouble(column,offsetTable.getDouble(row,col));
          } else {
            header.putInt(column,offsetTable.getInt(row,col));
          }
        }
      }
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }    
  
  public void prepareEnsemble(Ensemble ensemble,boolean populateHeaders,boolean normalizeMuteTimes) {
    try {
      for (int tr=0; tr<ensemble.traceCount(); ++tr) {
        ensemble.trace(tr).s = false;
        ensemble.trace(tr).k = false;              
      }
      populateTraceHeaders(ensemble);
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  } 
  
  protected void setTraceWindows(Ensemble ensemble) {
    try {
      ensemble.dictionary().getEntryIndex(strings[23],strings[36]);
      int index2 = ensemble.dictionary().getEntryIndex(strings[23],strings[35]);      
      int index3 = ensemble.dictionary().addEntry(strings[23],strings[7],DataType.Double);
      int index4 = ensemble.dictionary().addEntry(strings[23],strings[10],DataType.Double);
      int index50 = ensemble.dictionary().getEntryIndex(strings[23],strings[42]);
      double start = 0;
      double end = 0;
      for (int index=0; index<ensemble.traceCount(); ++index) {        
        EnsembleTrace trace = ensemble.trace(index);        
        int fbMute = trace.header().getInt(index50);
        if (fbMute > 0) {
          start = trace.data().getFirstSampleCoord_WithShifts() + fbMute * trace.data().getSampleInterval();
          end = start + 20;
        } else {          
          double offset = trace.header().getDouble(index2);
          int slot = (int)(offset / altSpacing);
          slot = Math.max(0,slot);
          slot = Math.min(slot,altYValues.length - 1);
          start = altYValues[slot]; 
          slot = (int)(offset / spacing);
          slot = Math.max(0,slot);
          slot = Math.min(slot,yValues.length - 1);
          end = yValues[slot]; 
        }
        trace.header().putDouble(index3,start);
        trace.header().putDouble(index4,end);        
      }
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  } 
  
  public void loadEnsemble(Ensemble ensemble,int row,boolean sort) {
    try {
      long tstart = System.currentTimeMillis();    
      ensemble.clearTraces(false);
      traceTable.populateEnsemble(ensemble,strings[50],row,row);
      prepareEnsemble(ensemble,true,true);      
      if (sort) populateEnsembleData(ensemble,false,true);
      setTraceWindows(ensemble);
      long tend = System.currentTimeMillis();
      System.out.println(strings[30] + Long.toString(tend - tstart));          
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }  
      
  public void populateEnsembleData(Ensemble ensemble,boolean normalizeMuteTimes,boolean useProjectFiles) {
    try {
      ensemble.sortLong(0,strings[45],strings[44],strings[23],strings[15]);    
      for (ProjectEntry entry : entries) {
        if (entry.seismicFile != null) {
          if (entry.seismicFile instanceof Segy) { 
            Segy segy = (Segy)entry.seismicFile;
            segy.k = true;
            segy.populateEnsembleWithData(ensemble,entry.index);
            segyBinaryHeader = segy.binaryHeader();
            segyFileName = segy.fileName();
            ebcdicHeader = segy.ebcdicBytes();            
          } else {
            entry.seismicFile.populateEnsembleWithData(ensemble,entry.index);
          }
        } 
      }      
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }  
  
  public void openProject(String name) throws Exception {
    String openName = projectName;
    try {
      if (projectName != null) throw new Exception(strings[18]);
      projectName = name;
      String path = SharedApplicationData.avoProjectPath();
      projectDir = path + "" + projectName;
      if (!Tools_FileSystem.exists_path(projectDir)) throw new Exception(strings[33]);      
      settingsPath = projectDir + "" + strings[5];
      
      settings = new ParameterTree();
      settings.read(settingsPath);
      revision = settings.int_get(strings[4],1);
      settings.int_put(strings[37],revision+1);
      
      String driver = settings.string_get(strings[12],strings[38]);
      SharedApplicationData.singleton().setDatabaseDriver(driver);
      
      dataDir = Tools_FileSystem.confirmSubDirectoryExists(projectDir,strings[3]);
      loadEntries(true);  
      
      polygonPath = projectDir + "" + strings[43];
      polygons.load(polygonPath);
      
      String odbcPath = projectDir + "" + strings[19];
      database = JdbcTools.createDefault(false,odbcPath);
  
      loadOffsetTable();
      
      String tracePath = projectDir + "" + strings[48];
      traceTable = new TraceTable_Huge_Wrapper(tracePath);    
      
      loadVelocityModel(strings[9],false);
      loadVelocityModel(strings[0],true);
      computeAverageVelocity();      
      
      geometryPath = projectDir + "" + strings[25];
      geometry.load(geometryPath);

    } catch (Exception err) {
      projectName = openName;
      ExceptionMonitor.add(err);      
      throw err;
    }
  }
  
  protected void loadVelocityModel(String name,boolean alt) {
    try {
      String path = projectDir + "" + name;
      BufferedReader reader = new BufferedReader(new FileReader(path)); 
      String line = reader.readLine();
      ArrayList<String> tokens = Tools_Strings.tokenizer_space(line,false);  
      int count = Integer.parseInt(tokens.get(0));
      double dval = Double.parseDouble(tokens.get(1));      
      double[] y = new double[count];
      double[] x = new double[count];
      int index = 0;
      int minDepth = -9999;
      int maxDepth = 0;
      line = reader.readLine();
      while (line != null) {
        tokens = Tools_Strings.tokenizer_space(line,false);  
        x[index] = Double.parseDouble(tokens.get(0));
        y[index] = Double.parseDouble(tokens.get(1));
        if (y[index] > 0.5) {
          if (minDepth < 0) {
            minDepth = index;
          }
          maxDepth = index;
        } 
        line = reader.readLine();        
        ++index;
      } 
      reader.close(); 
      for (index=maxDepth; index<count; ++index) {
        x[index] = x[maxDepth];
      }
      for (index=0; index<minDepth; ++index) {
        x[index] = x[minDepth];
      }
      // Interpolate linearly across unflagged samples between the flagged neighbours.
      for (index=minDepth+1; index<maxDepth; ++index) {
        if (y[index] < 0.5) {
          int i1 = index + 1;
          while (y[i1] < 0.5) ++i1;
          int i2 = index - 1;
          while (y[i2] < 0.5) --i2;
          double scale = (x[i1] - x[i2]) / (i1 - i2);
          double intercept = x[i1] - scale*i1;
          x[index] = scale*index + intercept;
        }
        System.out.println(String.format(strings[16],index,(int)y[index],(float)x[index]));
      }
      if (alt) {
        altSpacing = dval;
        altXValues = y;
        altYValues = x;
      } else {
        spacing = dval;
        xValues = y;
        yValues = x;
      }
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }
  
  public void loadEntries(boolean primary) throws Exception {
    try {
      entries.clear();
      String sbuffer = settings.string_get(strings[13]);
      sbuffer.equalsIgnoreCase(strings[49]);
      sbuffer.equalsIgnoreCase(strings[28]);
      infoTable = Table_Memory.readTable(projectDir,strings[6]);
      if (infoTable == null) return;
      int column1 = infoTable.column_indexOfColumn(strings[40]);
      int column2 = infoTable.column_indexOfColumn(strings[31]);
      int column3 = infoTable.column_indexOfColumn(strings[8]);
      boolean error = false;
      for (int i=0; i<infoTable.row_count(); ++i) {
        ProjectEntry entry = new ProjectEntry();  
        entry.index = infoTable.getInt(i,column1);
        entry.fileName = infoTable.getString(i,column2);
        entry.directory = infoTable.getString(i,column3);
        entry.path = entry.directory + "" + entry.fileName;
        boolean ok = Tools_FileSystem.exists_file(entry.path);         
        if (ok) {
          Segy segy = new Segy();
          segy.setFileName(entry.path);
          if (segy.isFileOK()) {
            entry.seismicFile = segy;
          }
        }
        entries.add(entry);
      }
      if (error) {
        JOptionPane.showMessageDialog(null,strings[27],"",JOptionPane.ERROR_MESSAGE);          
        if (primary) {
          new FileLocatorDialog();
          loadEntries(false);
        }
      }       
    } catch (Exception err) {
      ExceptionMonitor.add(err);      
      throw err;  
    }
  } 
  
  public void loadOffsetTable() {
    try {          
      offsetTable = database.readTable(strings[1],strings[41],0);
      idMap = offsetTable.createMapID();
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
  }  
  
  public boolean isAverageValid() {
    return averageValid;
  }
  
  public double getAverageVelocity() {
    return averageVelocity;
  }  
  
  public void computeAverageVelocity() {
    try {
      averageValid = false;
      if (!offsetTable.column_exists(strings[24])) return;
      offsetTable.column_indexOfColumn(strings[2]);
      offsetTable.column_indexOfColumn(strings[51]);
      int depth = offsetTable.column_indexOfColumn(strings[11]);
      int velocity = offsetTable.column_indexOfColumn(strings[47]);
      int weight = offsetTable.column_indexOfColumn(strings[14]);
      double sum1 = 0;
      double sum2 = 1e-20;
      for (int i=0; i<offsetTable.row_count(); ++i) {
        double vrms = offsetTable.getDouble(i,velocity);
        double scale = offsetTable.getDouble(i,weight);    
        double stm = offsetTable.getDouble(i,depth);
        if (!(stm > 0 && scale > 0 && vrms > 0)) continue;        
        scale *= vrms;        
        sum1 += stm * scale;
        sum2 += scale;
      }
      averageVelocity = sum1 / sum2;
      averageValid = true;
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }    
  }
    
  public static AvoProject getInstance() {
    try {
      if (instance == null) {
        instance = new AvoProject();
      }
      return instance;
    } catch (Exception err) {
      ExceptionMonitor.add(err);
    }
    return null;
  }    
  
  protected AvoProject() {
  }
    
  protected int revision = 0;
  protected ParameterTree settings;
  protected String settingsPath;
  protected int pendingCount = 0;
  protected int[] headerIndices = new int[50];
  protected DataType[] columnTypes = new DataType[50];
  protected boolean[] columnIsReal = new boolean[50];
  protected Table_Abstract infoTable;
  protected ArrayList<ProjectEntry> entries = new ArrayList<>();
  protected static AvoProject instance;
  protected GeometryModel geometry = new GeometryModel();
  protected String geometryPath;
  protected PolygonPaintable polygons = new PolygonPaintable();
  protected String polygonPath = "";
  protected ActionQueue actions = new ActionQueue();
  protected String projectName = null;
  protected String projectDir;
  protected String dataDir;
  protected Database database;
  protected TraceTable_Huge_Wrapper traceTable;
  protected Table_Abstract offsetTable;
  protected HashMap_Integer idMap;
  public String segyFileName;
  public Segy_FileHeader segyBinaryHeader;
  public byte[] ebcdicHeader;
  protected double spacing;
  protected double[] xValues;
  protected double[] yValues;
  protected double altSpacing;
  protected double[] altXValues;
  protected double[] altYValues;  
  protected boolean averageValid = false;
  protected double averageVelocity = 1;
  
  private static final String[] strings;

  static {
    // Decodes the string table from two blobs of length-prefixed, XOR-masked segments.
    String[] decoded = new String[52];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    char segmentLength = '\r';
    int pos = -1;
    int key = 27;
    boolean lastBlob = false;
    while (true) {
      pos++;
      char[] array = blob.substring(pos,pos + segmentLength).toCharArray();
      for (int index=0; index<array.length; ++index) {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 100;
            break;
          case 1:
            mask = 66;
            break;
          case 2:
            mask = 27;
            break;
          case 3:
            mask = 92;
            break;
          case 4:
            mask = 126;
            break;
          case 5:
            mask = 95;
            break;
          default:
            mask = 33;
            break;
        }
        array[index] = (char)(array[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(array).intern();
      pos += segmentLength;
      if (pos < blobLength) {
        segmentLength = blob.charAt(pos);
      } else if (!lastBlob) {
        blob = "";
        blobLength = "".length();
        segmentLength = '\u0005';
        pos = -1;
        key = 93;
        lastBlob = true;
      } else {
        break;
      }
    }
    strings = decoded;
    instance = null;
  }
  
}
