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
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.SqlDatabase;
import com.BrasaLin.JDBC.SqlDatabaseFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImporter extends ActionBase
{
  public TraceImporter()
  {
    rawTraces = strings[33];
    sectionEndField = 1024;
  }
  // Parameters

  /// This parameter is required:  The full path of the source files.
  protected String sourcePath = "";
  
  /// This parameter is required:  The project name to use.
   /// This name will serve as the root of the output directory.
  protected String baseName = "";
  
  /// Where the project is stored, built from the source path and the base name.
  protected String outputPath = "";
  
  /// The path of the trace table, inside the output path.
  protected String traceTablePath = "";
  
  /// This parameter is required:  The file names containing the traces.
  protected ArrayList<String> fileNames = null;
  
  /// This parameter is required:  Controls how big the data grid cells
   /// will be.
  protected String gridSize = "";
  
  /// This parameter is required:  The source type stored for the project.
  protected String sourceType = "";
  
  // Object data
  protected Grid3D_Conversion grid = new Grid3D_Conversion();
  
  // Bins and nodes
  protected Table_Abstract binTable = new Table_Memory();
  protected HashMap_Integer binIndex = new HashMap_Integer();
  protected int binSeqColumn;
  protected int binNodeColumn;
  protected int binSourceColumn;
  protected int binFlagColumn;
  protected int binXColumn;
  protected int binYColumn;
  protected int binValue1Column;
  protected int binValue2Column;
  protected int binValue3Column;
  protected Table_Abstract nodeTable = new Table_Memory();
  protected HashMap_Integer nodeIndex = new HashMap_Integer();
  protected int nodeIdColumn;
  protected int nodeRefColumn;
  protected int nodeFlagColumn;
  protected int nodeKindColumn;
  protected int nodeXColumn;
  protected int nodeYColumn;
  protected int nodeZColumn;

  // These are for all of the traces
  protected Table_Abstract fileTable = new Table_Memory();
  protected int fileIdColumn;
  protected int fileNameColumn;
  protected int filePathColumn;
  protected Table_Abstract traceTable = new Table_Memory();
  protected int traceFlagColumn;
  protected int traceSeqColumn;
  protected int traceFileColumn;
  protected int traceTimeColumn;
  protected int traceNodeColumn;
  protected int traceGridXColumn;
  protected int traceGridYColumn;
  protected int traceValueColumn;
  
  // Number of trace records loaded
  protected int recordCount = 0;
    
  // Writes the trace records in chunks
  protected TraceTable_Huge traceWriter;
  
  // Tracking when loading bin records
  protected int currentIndex; 
  protected double lastX;
  protected double lastY;
  protected int fileCount = 999;
  protected int traceRow = 999;
  protected int binCount = 999;
  
  // Methods
  protected boolean createTables()
  {
    try
    {
      // Files table
      fileTable.setName(strings[91]);
      fileIdColumn = fileTable.column_append(strings[44],DataType.Int);
      fileNameColumn = fileTable.column_append(strings[72],DataType.Text);
      filePathColumn = fileTable.column_append(strings[1],DataType.Text);
      
      // Trace table
      traceTable.setName(strings[53]);
      traceFlagColumn = traceTable.column_append(strings[83],DataType.Int);
      traceSeqColumn = traceTable.column_append(strings[35],DataType.Int);
      traceFileColumn = traceTable.column_append(strings[16],DataType.Int);
      traceTimeColumn = traceTable.column_append(strings[39],DataType.Int);
      traceNodeColumn = traceTable.column_append(strings[62],DataType.Int);
      traceGridXColumn = traceTable.column_append(strings[67],DataType.Int);
      traceGridYColumn = traceTable.column_append(strings[73],DataType.Int);
      traceValueColumn = traceTable.column_append(strings[87],DataType.Float);

      traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(outputPath,strings[13]);
      traceWriter = new TraceTable_Huge(traceTablePath,strings[20],traceTable,8);
      
      // Nodes table
      nodeTable.setName(strings[80]);
      nodeIdColumn = nodeTable.column_append(strings[41],DataType.Int);
      nodeRefColumn = nodeTable.column_append(strings[26],DataType.Int);
      nodeFlagColumn = nodeTable.column_append(strings[71],DataType.Int);
      nodeKindColumn = nodeTable.column_append(strings[63],DataType.Int);
      nodeXColumn = nodeTable.column_append(strings[57],DataType.Double);
      nodeYColumn = nodeTable.column_append(strings[28],DataType.Double);
      nodeZColumn = nodeTable.column_append(strings[8],DataType.Double);
      
      // Bins table
      binTable.setName(strings[49]);
      binSeqColumn = binTable.column_append(strings[58],DataType.Int);
      binNodeColumn = binTable.column_append(strings[9],DataType.Int);
      binSourceColumn = binTable.column_append(strings[25],DataType.Int);
      binFlagColumn = binTable.column_append(strings[17],DataType.Int);
      binXColumn = binTable.column_append(strings[57],DataType.Double);
      binYColumn = binTable.column_append(strings[28],DataType.Double);
      binValue1Column = binTable.column_append(strings[8],DataType.Double);
      binValue2Column = binTable.column_append(strings[36],DataType.Double);
      binValue3Column = binTable.column_append(strings[23],DataType.Double);
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;
    }
  }
  protected boolean readSourceType()
  {
    try
    {
      if (!parameters.string_exists(strings[32]))
      {
        errorMessage = strings[89];
        failed = true;
        return false;
      }
      sourceType = parameters.string_get(strings[32]);
      if (!sourceType.equalsIgnoreCase(strings[64]))
        sourceType = strings[52];
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;
    }
  }
  protected boolean readGridSize()
  {
    try
    {
      if (!parameters.string_exists(strings[61]))
      {
        errorMessage = strings[59];
        failed = true;
        return false;
      }
      gridSize = parameters.string_get(strings[61]);

      // Default if needed 
      if (!gridSize.equalsIgnoreCase(strings[0]))
        gridSize = strings[12];

      // Set value from human readable string  
      double binSize = Pecos.gridSize(gridSize);
      grid.setBinSize(binSize,binSize);
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;
    }
  }
  protected boolean readFileNames()
  {
  	try
  	{
	    if (!parameters.stringList_exists(strings[90]))
	    {
	      errorMessage = strings[6];
	      failed = true;
	      return false;
	    }
	    
	    fileNames = parameters.stringList_get(strings[91]);
	    if (fileNames.size() < 1)
	    {
	      errorMessage = strings[74];
	      failed = true;
	      return false;    
	    }
	    
	    return true;
  	}
  	catch (Exception e)
  	{
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;
  	}
  }
  
  protected boolean validateOutputPath()
  {
    // This output path is where project is to live.
    try
    {
      // Source path is required
      if (!parameters.string_exists(strings[77]))
      {
        errorMessage = strings[2];   
        failed = true;
        return false;
      }
      sourcePath = parameters.string_get(strings[11]);
      if (!Tools_FileSystem.exists_path(sourcePath))
      {
        errorMessage = strings[76];
        failed = true;
        return false;
      }
      
      // Check for conflict with existing path or output path
      String binPath = sourcePath + "" + baseName;
      outputPath = sourcePath + "" + baseName + strings[88];
      if (Tools_FileSystem.exists_path(outputPath))
      {
        errorMessage = strings[45];
        failed = true;
        return false;
      }
      if (Tools_FileSystem.exists_path(binPath))
      {
        errorMessage = strings[68];
        failed = true;
        return false;
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;      
    }
    return true;
  }
  protected boolean readBaseName()
  {
    try
    {
      if (!parameters.string_exists(strings[70]))
      {
        errorMessage = strings[4];
        failed = true;
        return false;        
      }
      baseName = parameters.string_get(strings[29]);
      if (baseName.length()<=1)
      {
        errorMessage = strings[18];
        failed = true;
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;      
    }
  }
  @Override
  public boolean execute(IProgressMonitor monitor)
  {
    try
    {
      // Set the database driver
      String dbDriver = strings[78];
      SharedApplicationData.singleton().setDatabaseDriver(dbDriver);

      if (!readGridSize())
        return false;
      
      if (!readSourceType())
        return false;
     
      if (!readFileNames())
        return false;
      
      if (!readBaseName())
        return false;
      
      if (!validateOutputPath())
        return false;
      
      // Create output path
      outputPath = Tools_FileSystem.confirmSubDirectoryExists(sourcePath,baseName + strings[79]);
  
      // Create tables
      if (!createTables())
        return false;
      
      // Parse files and append to our tables
      currentIndex = -999999;
      lastX = -999999.0;
      lastY = -999999.0;
      int fileIndex = 1000;
      for (String fileName : fileNames)
      {
        if (!cancelled)
      	{
          loadFile(fileIndex++,fileName,monitor);
      	}
      }
      traceWriter.finishedAppending(null);
      traceWriter = null;

      monitor.setMessage_Level1(strings[85]);
      new TraceTable_Huge_Wrapper(traceTablePath);
      
      monitor.setMessage_Level1(strings[40]);
            
      // Write database
      String parentPath = Tools_FileSystem.confirmSubDirectoryExists(outputPath,strings[46]);
      String dataPath = Tools_FileSystem.confirmSubDirectoryExists(parentPath,strings[93]);
      
      // Write files table
      fileTable.saveToPath(outputPath);
     
      // Write the database for the rest of the tables.
      String dbPath = dataPath + "" + strings[92];
      SqlDatabase sqDb = SqlDatabaseFactory.open(false,dbPath);

      long startTime = System.currentTimeMillis();
      sqDb.createTable(binTable);
      sqDb.insertRows(binTable,0);

      sqDb.createTable(nodeTable);
      sqDb.insertRows(nodeTable,0);
      
      sqDb.createTable(fileTable);
      sqDb.insertRows(fileTable,0);
      
      long endTime = System.currentTimeMillis();
      String msg = strings[48] + Long.toString(endTime - startTime);
      System.out.println(msg);
 
      sqDb.addColumn(strings[7],strings[30],DataType.Bool);
      sqDb.execute(String.format(strings[50],strings[83]));
      sqDb.addColumn(strings[3],strings[83],DataType.Bool);
      sqDb.execute(String.format(strings[21],strings[83]));

      sqDb.addColumn(strings[49],strings[94],DataType.Double);  
      sqDb.execute(String.format(strings[65],strings[14],strings[84]));

      sqDb.addColumn(strings[49],strings[22],DataType.Double);  
      sqDb.execute(String.format(strings[69],strings[37],strings[19]));

      sqDb.addColumn(strings[49],strings[60],DataType.Double);  
      sqDb.execute(String.format(strings[69],strings[15],strings[54]));

      sqDb.addColumn(strings[80],strings[14],DataType.Double);  
      sqDb.execute(String.format(strings[43],strings[14],strings[8]));

      sqDb.addColumn(strings[80],strings[37],DataType.Double);  
      sqDb.execute(String.format(strings[66],strings[37],strings[57]));

      sqDb.addColumn(strings[80],strings[15],DataType.Double);  
      sqDb.execute(String.format(strings[66],strings[15],strings[28]));

      // Save the grid to disk for this project
      String gridPath = outputPath + "" + strings[10];
      grid.save(gridPath);

      // Project settings
      ParameterTree paraTree = new ParameterTree();
      Date dateStamp = new Date();
      String dateString = dateStamp.toString();
      paraTree.string_put(strings[5],dbDriver);
      paraTree.string_put(strings[55],gridSize);
      paraTree.string_put(strings[24],sourceType);
      paraTree.bool_put(strings[95],false);
      paraTree.bool_put(strings[47],true);
      paraTree.bool_put(strings[51],true);
      paraTree.int_put(strings[86],binTable.row_count());
      paraTree.int_put(strings[27],nodeTable.row_count());
      paraTree.int_put(strings[56],recordCount);
      paraTree.string_put(strings[81],strings[75]);
      paraTree.string_put(strings[82],dateString);

      // Write the project settings
      String tocPath = outputPath + "" + strings[38];
      paraTree.save(tocPath);
            
      // Close database file
      sqDb.close();
      sqDb = null;
      
      // Release memory !
      System.gc();
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      errorMessage = e.getMessage();
      failed = true;
      return false;
    }
  }
  
  protected void loadFile(int index, String path, IProgressMonitor monitor)
  {
    try
    {
      // Skip files that do not exist
      if (!Tools_FileSystem.exists_file(path))
      	return;
    	
      // Add file to files table
      String pathUnix = Tools_FileSystem.convertToUnixFileName(path);
      File testFile = new File(pathUnix);
    	fileCount++;
    	int row = fileTable.row_increment();
      fileTable.putInt(row,fileIdColumn,fileCount);
      fileTable.putString(row,fileNameColumn,testFile.getName());
      fileTable.putString(row,filePathColumn,testFile.getParent());

      String binRecord = strings[31];
      String nodeRecord = strings[34];
      // Open the file
      try
      {
        double x;
        double y;
        double z;
        double elevation;
        double staticCorrection;
        BufferedReader in = new BufferedReader(new FileReader(path));
        String line = in.readLine();
        while (line != null)
        {
          if (cancelled)
            break;

          ArrayList<String> tokens = Tools_Strings.tokenizer(line);

          // Bin record
          if ((tokens.size()>= 7) && (tokens.get(0).equalsIgnoreCase(binRecord)))
          {
            currentIndex = ++binCount;
            int nodeId = Integer.parseInt(tokens.get(1));
            lastX = Double.parseDouble(tokens.get(2));
            lastY = Double.parseDouble(tokens.get(3));
            z = Double.parseDouble(tokens.get(4));
            elevation = Double.parseDouble(tokens.get(5));
            staticCorrection = Double.parseDouble(tokens.get(6));

            row = binTable.row_increment();
            binTable.putInt(row,binSeqColumn,currentIndex);
            binTable.putInt(row,binNodeColumn,nodeId);
            binTable.putInt(row,binSourceColumn,index);
            binTable.putInt(row,binFlagColumn,1);
            binTable.putDouble(row,binXColumn,lastX);
            binTable.putDouble(row,binYColumn,lastY);
            binTable.putDouble(row,binValue1Column,z);
            binTable.putDouble(row,binValue2Column,elevation);
            binTable.putDouble(row,binValue3Column,staticCorrection);
            
            String msg = String.format(strings[42],recordCount,binTable.row_count(),nodeTable.row_count());
            monitor.setMessage_Level1(msg);
          }
           
          // Node record, written as a trace at the midpoint to the last bin
          if ((tokens.size()>= 6) && (tokens.get(0).equalsIgnoreCase(nodeRecord)))
          {
            int nodeID = Integer.parseInt(tokens.get(1));
            x = Double.parseDouble(tokens.get(2));
            y = Double.parseDouble(tokens.get(3));
            z = Double.parseDouble(tokens.get(4));
            elevation = Double.parseDouble(tokens.get(5));
            
            // Write to nodes table
            if (!nodeIndex.containsKey(nodeID))
            {
              row = nodeTable.row_increment();
              nodeTable.putInt(row,nodeIdColumn,nodeID);
              nodeTable.putInt(row,nodeRefColumn,nodeID);
              nodeTable.putInt(row,nodeFlagColumn,1);
              nodeTable.putInt(row,nodeKindColumn,1);
              nodeTable.putDouble(row,nodeXColumn,x);
              nodeTable.putDouble(row,nodeYColumn,y);
              nodeTable.putDouble(row,nodeZColumn,z);
              nodeIndex.put(nodeID,row);
            } 
            
            // Write to trace table
            double midX = 0.50 * (x + lastX);
            double midY = 0.50 * (y + lastY);
            grid.setWorldLocation(midX,midY);
            int P = grid.P;
            int Q = grid.Q;
            
            traceRow++;
            row = traceTable.row_increment();
            try
            {
              traceTable.putInt(row,traceFlagColumn,0);
              traceTable.putInt(row,traceSeqColumn,traceRow);
              traceTable.putInt(row,traceFileColumn,fileCount);
              traceTable.putInt(row,traceTimeColumn,currentIndex);
              traceTable.putInt(row,traceNodeColumn,nodeID);
              traceTable.putInt(row,traceGridXColumn,P);
              traceTable.putInt(row,traceGridYColumn,Q);
              traceTable.putFloat(row,traceValueColumn,(float)elevation);
              if (traceTable.row_count()>5000)
              {
                traceWriter.appendTable(traceTable);
                traceTable.row_clear(false);
              }
            }
            catch (Exception e)
            {
              throw e;
            }
            recordCount++;
          }
          line = in.readLine();
        }
        
        // Write leftover traces
        if (traceTable.row_count()>0)
        {
          traceWriter.appendTable(traceTable);
          traceTable.row_clear(false);
        }
        
        in.close();
        return;
      }
      catch (Exception e)
      {
        throw e;
      }            
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  @Override
  protected void initialize() {}
  // <editor-fold defaultstate="collapsed" desc="Project Constants">
  static private final String[] strings;
	static
	{
		// The strings are stored encoded in two packed blocks and decoded once at class load.
		String[] decoded = new String[96];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0004';
		int key = 63;
		boolean lastBlock = false;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 94;
						break;
					case 1:
						mask = 81;
						break;
					case 2:
						mask = 49;
						break;
					case 3:
						mask = 5;
						break;
					case 4:
						mask = 100;
						break;
					case 5:
						mask = 44;
						break;
					default:
						mask = 66;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0010';
			key = 96;
			lastBlock = true;
			pos = -1;
		}
		
		strings=decoded;
	}

  // </editor-fold>
}
