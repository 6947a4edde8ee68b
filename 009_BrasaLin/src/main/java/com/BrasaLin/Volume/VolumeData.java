package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.RefractionProject;

public class VolumeData {
  protected String name;
  protected String path;
  protected String subDirectory;
  protected ParameterTree parameters = new ParameterTree();
  protected GeometryWriter geometry = new GeometryWriter();
  protected String configPath;
  protected String dataFormat;
  public int sampleCount;
  protected Table_Abstract table;
  protected Segy segy = new Segy();
  protected DatabaseConnection database;
  protected String dataPath;
  protected String databasePath;

  private static String sharedPath;

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public String getSubDirectory() {
    return subDirectory;
  }

  public ParameterTree getParameters() {
    return parameters;
  }

  public GeometryWriter getGeometry() {
    return geometry;
  }

  public boolean hasSegyFormat() {
    return dataFormat.equalsIgnoreCase(strings[28]);
  }

  public int getSampleCount() {
    return sampleCount;
  }

  public Table_Abstract getTable() {
    return table;
  }

  public int getSamplesPerTrace() {
    return segy.samplesPerTrace();
  }

  public float getSampleInterval() {
    return segy.sampleInterval();
  }

  public DatabaseConnection getDatabase() {
    return database;
  }

  public VolumeData(String name) {
    try {
      this.name = name;
      path = VolumeManager.getInstance().getSubDirectory() + "" + this.name;
      
      String filePath = path + "" + strings[7];
      parameters.read(filePath);
  
      sampleCount = parameters.int_get(strings[19], 0);
  
      dataFormat = parameters.string_get(strings[24], strings[1]);
  
      configPath = path + "" + strings[16];
      geometry.read(configPath);
      configureSegy(true);
  
      subDirectory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[17]);
  
      dataPath = path + "" + strings[5];
  
      databasePath = dataPath + "" + strings[3];
      database = DatabaseTransfer.defaultConnector(false, databasePath);
      loadTable();
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  public void loadTable() {
    try {
      String path =  strings[2];
      table = database.queryTable(strings[25], path, Pecos.B);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  public int getNearestValue(double x, double y) throws Exception {
    try {
      if (this.hasSegyFormat())
        throw new Exception(strings[30]);
  
      int index = findNearestIndex(x, y);
      int column = table.column_indexOfColumn(strings[15]);
      return table.getInt(index, column);
      
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public int findNearestIndex(double x, double y) throws Exception {
    try {
      String shared = getSharedPath();
  
      double dsq;
      double mindsq = 1e60;
      int index = 0;
      int xcolumn = table.column_indexOfColumn(strings[29]);
      int ycolumn = table.column_indexOfColumn(strings[23]);
  
      for (int row = 0; row < table.row_count(); row++) {
        double xhat = x - table.getDouble(row, xcolumn);
        double yhat = y - table.getDouble(row, ycolumn);
        dsq = xhat * xhat + yhat * yhat;
        int comparison = dsq < mindsq ? -1 : dsq == mindsq ? 0 : 1;
        if (shared == null)
          return comparison;
        if (comparison < 0) {
          mindsq = dsq;
          index = row;
        }  
  
        if (shared == null)
          break;
      }
  
      return index;
      
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void configureSegy(boolean force) throws Exception {
    try {
      String fileName = parameters.string_get(strings[6], strings[9]);
      segy.setFileName(fileName);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  protected void populateEnsemble(Ensemble ensemble, Table_Abstract table, boolean includeSegy) {
    try {
      ensemble.clearTraces(false);
  
      table.fillEnsemble(ensemble);
      
      if (includeSegy)
        prepareEnsemble(ensemble);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  public Table_Abstract getTableFor(String word) {
    try {
      String tablename = strings[8] + word; 
      return database.queryTable(strings[25], tablename, Pecos.B);
    }
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  public void loadEnsembleByName(Ensemble ensemble, String word) {
    try {
      
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, true);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  public void loadEnsembleRange(Ensemble ensemble, int minimumLocation, int maximumLocation, boolean includeSegy) throws Exception {
    getSharedPath();
    try {
      if (!this.hasSegyFormat())
        throw new Exception(strings[27]);
    
      String word = String.format(strings[21], minimumLocation, maximumLocation);
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, includeSegy);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }

    if (RefractionProject.getFlags() != null)
      setSharedPath("");
  }

  public void loadEnsembleByIndex(Ensemble ensemble, int index, boolean includeSegy) throws Exception {
    try {
      if (!this.hasSegyFormat())
        throw new Exception(strings[12]);
    
      String word = strings[14] + Integer.toString(index); 
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, includeSegy);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void loadEnsembleByNumber(Ensemble ensemble, int number, boolean includeSegy) throws Exception {
    try {
      if (!this.hasSegyFormat())
        throw new Exception(strings[12]);
  
      String word = strings[18] + Integer.toString(number);
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, includeSegy);
    }  
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void loadEnsembleByPosition(Ensemble ensemble, int position, boolean includeSegy) throws Exception {
    try {
      if (this.hasSegyFormat())
        throw new Exception(strings[30]);
  
      String word = strings[10] + Integer.toString(position);
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, includeSegy);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void loadEnsembleAll(Ensemble ensemble, boolean includeSegy) throws Exception {
    try {
      if (this.hasSegyFormat())
        throw new Exception(strings[13]);
  
      String word = strings[20];
      Table_Abstract table = getTableFor(word);
      populateEnsemble(ensemble, table, includeSegy);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public void prepareEnsemble(Ensemble ensemble) {
    try {
      ensemble.sortLong(0, strings[4], strings[22], strings[25], strings[26]);
  
      ensemble.dictionary().addEntry(strings[25], strings[0], DataType.Int);  
      Tools_Ensemble.setHeaderValue(ensemble, strings[25], strings[11], 0, 1000, 0);
  
      segy.populateEnsembleWithData(ensemble, 1000);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }
  
  public static void setSharedPath(String path) {
    sharedPath = path;
  }

  public static String getSharedPath() {
    return sharedPath;
  }

  private static final String[] strings;
  
  // Decodes the two packed string blocks: each chunk is prefixed by its length
  // and XOR-masked with a per-block seed and a 7-entry key.
  static {
    String[] decoded = new String[31];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0006';
    int position = -1;
    int seed = 107;
    boolean secondBlock = false;
    setSharedPath("");

    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();

      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
          case 0: mask = 35; break;
          case 1: mask = 44; break;
          case 2: mask = 24; break;
          case 3: mask = 32; break;
          case 4: mask = 89; break;
          case 5: mask = 99; break;
          default: mask = 66; break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
      }

      decoded[count++] = new String(chars).intern();

      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }

      if (secondBlock)
        break;

      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0004';
      position = -1;
      seed = 113;
      secondBlock = true;
    }

    strings = decoded;
  }
  
}
