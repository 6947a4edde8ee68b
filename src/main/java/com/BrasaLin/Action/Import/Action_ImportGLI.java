/*
 * Builds a new project from a list of GLI text files, turning their shot and trace lines into
 * shot, receiver, file and trace tables. work reads and checks its parameters from Hasher in a
 * fixed order, creates the project folder and defines the table columns. It then passes each file
 * to importFile, which shares the running shot, file and trace counters and the current shot
 * position across files. Trace rows are buffered in memory and flushed to an on-disk trace table,
 * which is finished and indexed once all files are read. Shot, receiver and file tables go into an
 * SQLite geometry database, with the grid definition and a project description written beside
 * them.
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
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class Action_ImportGLI extends Action_Base
{
	protected String m_parentPath = "";
	protected String m_projectName = "";
	protected String m_projectPath = "";
	protected String m_traceTablePath = ""; 	
	
	/**
	 * Paths of the GLI files, read from the FileList parameter; checkFiles guarantees at least one
	 * entry.
	 */
	protected ArrayList<String> m_gliFileList = null;              
	protected String m_units = "";
	protected String m_dimension = "";
	
	/**
	 * Converts a world midpoint to Inline and Crossline bins; checkUnits sets its bin size, so
	 * checkUnits must run before importFile.
	 */
	protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();
	
	protected Table_Abstract m_shotTable = new Table_Memory();
	/**
	 * Maps receiver ID to its row in m_receiverTable, so each receiver ID is stored once across
	 * all files and the first trace seen for an ID fixes its coordinates.
	 */
	protected HashMap_Integer m_shotHash = new HashMap_Integer();
	/**
	 * These column indices are filled by prepareTables and are only valid after it runs.
	 */
	protected int m_shotIndex_ID;  
	protected int m_shotIndex_PointNumber;
	protected int m_shotIndex_LineNumber;
	protected int m_shotIndex_PointIndex;
	protected int m_shotIndex_X;
	protected int m_shotIndex_Y;
	protected int m_shotIndex_Z;
	protected int m_shotIndex_Uphole;
	protected int m_shotIndex_Depth;
	
	protected Table_Abstract m_receiverTable = new Table_Memory();
	protected HashMap_Integer m_receiverHash = new HashMap_Integer();
	protected int m_receiverIndex_ID;
	protected int m_receiverIndex_PointNumber;
	protected int m_receiverIndex_LineNumber;
	protected int m_receiverIndex_PointIndex;
	protected int m_receiverIndex_X;
	protected int m_receiverIndex_Y;
	protected int m_receiverIndex_Z;
	
	protected Table_Abstract m_fileTable = new Table_Memory();
	protected int m_fileIndex_FileID;				
	protected int m_fileIndex_Name;
	protected int m_fileIndex_Path;
	
	/**
	 * In-memory buffer of trace rows, flushed to m_diskTable once it holds more than 5000 rows and
	 * again at the end of each file, so it never holds the full trace set.
	 */
	protected Table_Abstract m_traceTable = new Table_Memory();
	protected int m_traceIndex_Killed;   
	protected int m_traceIndex_TraceID;  
	protected int m_traceIndex_FileID;   
	protected int m_traceIndex_ShotID;   
	protected int m_traceIndex_RecID;    
	protected int m_traceIndex_Inline;   
	protected int m_traceIndex_Crossline;
	protected int m_traceIndex_Pick;
	
	/**
	 * Total trace lines read across all files, saved as TraceCount in the project description.
	 */
	protected long m_traceCount = 0;
	/**
	 * Built in prepareTables; work calls finishedAppending on it and then drops the reference
	 * before building indices.
	 */
	protected TraceTable_Huge m_diskTable;
	
	/**
	 * Shot that later trace lines are attached to. Each shot line sets it, and it carries across
	 * files, so a trace before any shot line in a later file belongs to the last shot of the
	 * previous file.
	 */
	protected int m_currentShotID;
	protected double m_currentShotX;
	protected double m_currentShotY;
	
	/**
	 * File and trace IDs are incremented before use, so the first file and the first trace both
	 * get ID 1000.
	 */
	protected int m_fileID = 999;
	protected int m_traceID = 999;
	
	public Action_ImportGLI()
	{
		Description = "Import GLI files";
		MemoryRequired = 1024;
	}
	
	@Override
	protected void justReadFromNode() {}

	protected boolean prepareTables()
	{
		try
		{
			m_fileTable.setName("FileList");
			m_fileIndex_FileID = m_fileTable.column_append("FileID", DataType.Int);
			m_fileIndex_Name = m_fileTable.column_append("Name", DataType.Text);
			m_fileIndex_Path = m_fileTable.column_append("Directory", DataType.Text);
			
			m_traceTable.setName("Trace");
			m_traceIndex_Killed = m_traceTable.column_append("Killed", DataType.Int);
			m_traceIndex_TraceID = m_traceTable.column_append("TraceID", DataType.Int);
			m_traceIndex_FileID = m_traceTable.column_append("FileID", DataType.Int);
			m_traceIndex_ShotID = m_traceTable.column_append("ShotID", DataType.Int);
			m_traceIndex_RecID = m_traceTable.column_append("ReceiverID", DataType.Int);
			m_traceIndex_Inline = m_traceTable.column_append("Inline", DataType.Int);
			m_traceIndex_Crossline = m_traceTable.column_append("Crossline", DataType.Int);
			m_traceIndex_Pick = m_traceTable.column_append("FBP_User", DataType.Float);
			
			// The disk table lives in the TraceTable subfolder of the project, so m_projectPath
			// must already hold the created project folder. It receives m_traceTable after that
			// table's columns are defined.
			m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");
			m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", m_traceTable, 8);
			
			m_receiverTable.setName("Receiver");
			m_receiverIndex_ID = m_receiverTable.column_append("ReceiverID", DataType.Int);			
			m_receiverIndex_PointNumber = m_receiverTable.column_append("PointNumber", DataType.Int);
			m_receiverIndex_LineNumber = m_receiverTable.column_append("LineNumber", DataType.Int);
			m_receiverIndex_PointIndex = m_receiverTable.column_append("PointIndex", DataType.Int);
			m_receiverIndex_X = m_receiverTable.column_append("Easting", DataType.Double);
			m_receiverIndex_Y = m_receiverTable.column_append("Northing", DataType.Double);
			m_receiverIndex_Z = m_receiverTable.column_append("Elevation", DataType.Double);
			
			m_shotTable.setName("Shot");
			m_shotIndex_ID = m_shotTable.column_append("ShotID", DataType.Int);				
			m_shotIndex_PointNumber = m_shotTable.column_append("PointNumber", DataType.Int);
			m_shotIndex_LineNumber = m_shotTable.column_append("LineNumber", DataType.Int);
			m_shotIndex_PointIndex = m_shotTable.column_append("PointIndex", DataType.Int);
			m_shotIndex_X = m_shotTable.column_append("Easting", DataType.Double);
			m_shotIndex_Y = m_shotTable.column_append("Northing", DataType.Double);
			m_shotIndex_Z = m_shotTable.column_append("Elevation", DataType.Double);
			m_shotIndex_Uphole = m_shotTable.column_append("UpholeTime", DataType.Double);
			m_shotIndex_Depth = m_shotTable.column_append("PointDepth", DataType.Double);
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}	
	
	protected boolean checkDimension()
	{
		try
		{
			if (!Hasher.string_exists("Dimension"))
			{
				FailureReason = "Dimension not specified";
				Failed = true;
				return false;
			}
			
			m_dimension = Hasher.string_get("Dimension");
			// Any value other than 3D, case ignored, is stored as 2D; for example 2d, 3-D or Line
			// all become 2D.
			if (!m_dimension.equalsIgnoreCase("3D")) m_dimension = "2D";
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;			
		}
	}
	
	protected boolean checkUnits()
	{
		try
		{
			if (!Hasher.string_exists("Units"))
			{
				FailureReason = "Units not specified";
				Failed = true;
				return false;
			}
			
			m_units = Hasher.string_get("Units");
			// Any value other than Feet, case ignored, becomes Meters; the grid uses square bins
			// of the size Pecos.gridSize returns for those units.
			if (!m_units.equalsIgnoreCase("Feet")) m_units = "Meters";
			
			double gridSize = Pecos.gridSize(m_units);
			m_grid3D.setBinSize(gridSize, gridSize);
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
	
	protected boolean checkFiles()
	{
		try
		{
			if (!Hasher.stringList_exists("FileList"))
			{
				FailureReason = "GLI file list not specified";
				Failed = true;
				return false;
			}
			
			m_gliFileList = Hasher.stringList_get("FileList");
			
			// An empty list fails here; files that are listed but do not exist are skipped later
			// by importFile without failing.
			if (m_gliFileList.size() < 1)
			{
				FailureReason = "No GLI files specified";
				Failed = true;
				return false;
			}
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
	
	protected boolean checkParentPath()
	{
		try
		{
			if (!Hasher.string_exists("ParentPath"))
			{
				FailureReason = "Parent path not specified";
				Failed = true;
				return false;
			}
			
			m_parentPath = Hasher.string_get("ParentPath");
			if (!Tools_FileSystem.exists_path(m_parentPath))
			{
				FailureReason = "Parent path not valid";
				Failed = true;
				return false;
			}
			
			// Both parent/name and parent/name.xtref must be free, so the project cannot reuse a
			// folder under either name. m_projectName must already be set by checkName.
			String projectPath = m_parentPath + "/" + m_projectName;
			m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
			
			if (Tools_FileSystem.exists_path(m_projectPath))
			{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;
			}
			
			if (Tools_FileSystem.exists_path(projectPath))
			{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;				
			}
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;	
		}						
	}

	protected boolean checkName()
	{
		try
		{
			if (!Hasher.string_exists("ProjectName"))
			{
				FailureReason = "ProjectName not specified";
				Failed = true;
				return false;
			}
			
			m_projectName = Hasher.string_get("ProjectName");
			// Empty or one-character names are rejected; two or more characters pass.
			if (m_projectName.length() > 1) return true;
			
			FailureReason = "m_projectName name not valid";
			Failed = true;
			return false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}						
	}

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			// The driver is set globally before any table work and is also recorded as DriverName
			// in the project description.
			String driverName = "SQLITE";
			SharedApplicationData.singleton().setDatabaseDriver(driverName);

			// Order matters: checkUnits sets the grid bin size used during import, and checkName
			// must come before checkParentPath because the project paths are built from the name.
			// Each check sets FailureReason and Failed before returning false.
			if (!checkUnits()) return false;		
			if (!checkDimension()) return false;		
			if (!checkFiles()) return false;		
			if (!checkName()) return false;		
			if (!checkParentPath()) return false;
					
			// Create project path
	        String projectFolder = m_projectName + ".xtref";
	        // Replaces the path set in checkParentPath with the folder actually created;
	        // prepareTables and every later save use this value.
	        m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, projectFolder);
			
	        if (!prepareTables()) return false;
			
			// Sentinel shot values are used for any trace that appears before the first shot line.
			m_currentShotID = -999999;
			m_currentShotX = -999999.0;
			m_currentShotY = -999999.0;
			
			// Each file gets its own shot line number, starting at 1000. A listed file that does
			// not exist still uses up a number, because importFile returns without signalling it.
			int shot_line = 1000;
			for (String fileName : m_gliFileList)
			{
				// Once Halt is set the remaining files are skipped, but work still goes on to
				// finish and save whatever was imported.
				if (!Halt)
				{
					System.out.println("Start reading file " + fileName);
					importFile(shot_line, fileName, messageServer);
					if (Failed) return false;
					shot_line++;
				}
			}
			
			System.out.println("Finished file import, call finishedAppending");
		    MemoryMonitor.singleton().print_runtime("A");
			// Must follow the last importFile call, so that every trace row has been appended
			// before the disk table is finished; the wrapper below then builds the indices from
			// m_traceTablePath.
			m_diskTable.finishedAppending(null);
			m_diskTable = null;            
			
			messageServer.setMessage_Level1("Creating trace table indices");
			System.out.println("Call TraceTable_Huge_Wrapper");
		    MemoryMonitor.singleton().print_runtime("B");
			new TraceTable_Huge_Wrapper(m_traceTablePath);		
			
			messageServer.setMessage_Level1("Save tables");		
				
			// The geometry database goes in Versions/Default under the project.
			String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
			String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");
										
			m_fileTable.saveToPath(m_projectPath);
			String fileNameDB = currentPath + "/geometry.db";
			
			IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
			
			long start = System.currentTimeMillis();			
			System.out.println("Save m_shotTable");					
		    MemoryMonitor.singleton().print_runtime("C");
			db.createDatabaseTable(m_shotTable);
			// Start row 0 writes every row of the in-memory table.
			db.appendTable(m_shotTable, 0);

			System.out.println("Save m_receiverTable");
		    MemoryMonitor.singleton().print_runtime("D");
			db.createDatabaseTable(m_receiverTable);
			db.appendTable(m_receiverTable, 0);
			
			db.createDatabaseTable(m_fileTable);
			db.appendTable(m_fileTable, 0);
			
			long end = System.currentTimeMillis();			
			System.out.println("stuff into disk database = " + Long.toString(end-start));			
			
	        // Extra columns are added after the data is inserted and filled by whole-table UPDATE
	        // statements. Killed starts FALSE for every shot and receiver, and the Initial columns
	        // copy the imported coordinates; for example, a shot imported at Elevation 152.3 gets
	        // InitialElevation 152.3.
	        db.addColumn("Shot", "Killed", DataType.Bool);		
	        db.executeUpdateStatement(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
	        
	        db.addColumn("Receiver", "Killed", DataType.Bool);	
	        db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
	          
	        db.addColumn("Shot", "InitialElevation", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
	
	        db.addColumn("Shot", "InitialEasting", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
	
	        db.addColumn("Shot", "InitialNorthing", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
	
	        db.addColumn("Receiver", "InitialElevation", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
	
	        db.addColumn("Receiver", "InitialEasting", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
	
	        db.addColumn("Receiver", "InitialNorthing", DataType.Double);
	        db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));				
			
			// The grid definition is saved with the bin size set in checkUnits.
			String gridFile = m_projectPath + "/GridDefinition3D.xml";
			m_grid3D.save(gridFile);
			
			// Create parameter tree
			ParameterTree p = new ParameterTree();
			Date date = new Date();
			String dateCreated = date.toString();
			
			p.string_put("DriverName", driverName);
			p.string_put("Units", m_units);
			p.string_put("Dimension", m_dimension);
			p.bool_put("HasSeismic", false);
			p.bool_put("HasShots", true);
			p.bool_put("HasReceivers", true);
			p.int_put("ShotCount", m_shotTable.row_count());
			p.int_put("ReceiverCount", m_receiverTable.row_count());
			p.long_put("TraceCount", m_traceCount);
			p.string_put("Origin", "GLI");
			p.string_put("DateCreated", dateCreated);
			
			String paramFileName = m_projectPath + "/ProjectDescription.xml";
			p.save(paramFileName);			

			db.closeConnection();
			db = null;			
			
			System.gc();
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}				
	}
	
	/**
	 * Last shot ID issued; it is incremented before use, so the first shot gets 1000, and IDs keep
	 * counting across files.
	 */
	protected int m_shot_id = 999;
	
	/**
	 * Reads one GLI file line by line. It adds one FileList row per existing file, one Shot row
	 * per shot line, a Receiver row per new receiver ID and one Trace row per trace line. Errors,
	 * including number parse failures, set Failed and FailureReason, which makes work stop.
	 */
	protected void importFile(int shot_line, String fileName, IProgressMonitor messageServer)
	{
		try
		{
			// A missing file is skipped silently and adds no FileList row, ID or traces.
			if (!Tools_FileSystem.exists_file(fileName)) return;
			
			// The Unix-style name only supplies the Name and Directory stored in the file table;
			// the reader below opens the name as given.
			String tempFileName = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(tempFileName);
			
			m_fileID++;
			int fileRow = m_fileTable.row_increment();
			m_fileTable.putInt(fileRow, m_fileIndex_FileID, m_fileID);
			m_fileTable.putString(fileRow, m_fileIndex_Name, file.getName());
			m_fileTable.putString(fileRow, m_fileIndex_Path, file.getParent());				
			
			String shotToken = "shot";
			String traceToken = "trace";

			BufferedReader br = new BufferedReader (new FileReader(fileName));

			String line = br.readLine();
			while (line != null && !Halt)
			{
				ArrayList<String> tokens = Tools_Strings.tokenizer(line);
									
				// A shot line needs at least seven tokens: the keyword, then point number,
				// easting, northing, elevation, uphole time and depth. Lines with fewer tokens or
				// another keyword are ignored, and the keyword is matched case-insensitively. For
				// example, shot 101 5000 7000 150 12.5 9 stores point 101 at (5000, 7000).
				if (tokens.size() >= 7 && tokens.get(0).equalsIgnoreCase(shotToken))
				{
					m_shot_id++;
					m_currentShotID = m_shot_id;
										 						
					int shot_point = Integer.parseInt(tokens.get(1));						
					m_currentShotX = Double.parseDouble(tokens.get(2));
					m_currentShotY = Double.parseDouble(tokens.get(3));
					double z = Double.parseDouble(tokens.get(4));
					double u = Double.parseDouble(tokens.get(5));
					double t = Double.parseDouble(tokens.get(6));

					int row = m_shotTable.row_increment();
					m_shotTable.putInt(row, m_shotIndex_ID, m_shot_id);					
					m_shotTable.putInt(row, m_shotIndex_PointNumber, shot_point);
					m_shotTable.putInt(row, m_shotIndex_LineNumber, shot_line);
					// Point index is always 1 for shots, and the line number comes from the file's
					// position in the list.
					m_shotTable.putInt(row, m_shotIndex_PointIndex, 1);
					m_shotTable.putDouble(row, m_shotIndex_X, m_currentShotX);
					m_shotTable.putDouble(row, m_shotIndex_Y, m_currentShotY);
					m_shotTable.putDouble(row, m_shotIndex_Z, z);
					m_shotTable.putDouble(row, m_shotIndex_Uphole, u);
					m_shotTable.putDouble(row, m_shotIndex_Depth, t);
					
					// The progress message is refreshed at each shot, so counts only update when a
					// new shot starts.
					String s = String.format("%d traces, %d shots, %d receivers", m_traceCount, m_shotTable.row_count(), m_receiverTable.row_count());
					messageServer.setMessage_Level1(s);
				}
					
				// A trace line needs at least six tokens: the keyword, then receiver ID, easting,
				// northing, elevation and pick time.
				if (tokens.size() >= 6 && tokens.get(0).equalsIgnoreCase(traceToken))
				{
					int recID = Integer.parseInt(tokens.get(1));
					double x = Double.parseDouble(tokens.get(2));
					double y = Double.parseDouble(tokens.get(3));
					double z = Double.parseDouble(tokens.get(4));
					double pick = Double.parseDouble(tokens.get(5));
					
					// Append receiver, if it doesn't exist
					if (!m_receiverHash.containsKey(recID))
					{
						int row = m_receiverTable.row_increment();
						m_receiverTable.putInt(row, m_receiverIndex_ID, recID);						
						m_receiverTable.putInt(row, m_receiverIndex_PointNumber, recID);
						m_receiverTable.putInt(row, m_receiverIndex_LineNumber, 1);
						m_receiverTable.putInt(row, m_receiverIndex_PointIndex, 1);
						m_receiverTable.putDouble(row, m_receiverIndex_X, x);
						m_receiverTable.putDouble(row, m_receiverIndex_Y, y);
						m_receiverTable.putDouble(row, m_receiverIndex_Z, z);
						
						m_receiverHash.put(recID, row);
					}
					
					// Append trace
			        double midx = 0.5*(x+m_currentShotX);
			        double midy = 0.5*(y+m_currentShotY);
			        m_grid3D.setWorldLocation(midx, midy);
			        int binX = m_grid3D.Inline;
			        int binY = m_grid3D.Crossline;
					
					m_traceID++;

					int r = m_traceTable.row_increment();
					m_traceTable.putInt(r, m_traceIndex_Killed, 0);
					m_traceTable.putInt(r, m_traceIndex_TraceID, m_traceID);
					m_traceTable.putInt(r, m_traceIndex_FileID, m_fileID);
					m_traceTable.putInt(r, m_traceIndex_ShotID, m_currentShotID);
					m_traceTable.putInt(r, m_traceIndex_RecID, recID);
					m_traceTable.putInt(r, m_traceIndex_Inline, binX);
					m_traceTable.putInt(r, m_traceIndex_Crossline, binY);
					// Pick is narrowed from double to float to fit the Float column.
					m_traceTable.putFloat(r, m_traceIndex_Pick, (float)pick);
					
					// Flushing on more than 5000 rows writes batches of 5001 rows, then empties
					// the buffer for the next batch.
					if (m_traceTable.row_count() > 5000)
					{
						m_diskTable.appendTable(m_traceTable);						
						m_traceTable.row_clear(false);
					}

					m_traceCount++;
				}

				line = br.readLine();
			}
			
			// Flushes the remainder at file end, so no trace stays buffered between files or after
			// Halt stops the loop.
			if (m_traceTable.row_count() > 0)
			{
				m_diskTable.appendTable(m_traceTable);						
				m_traceTable.row_clear(false);
			}


			br.close();
		}	
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
		}			
	}	
}
