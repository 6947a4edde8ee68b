/*
 * Builds a new project folder from three little-endian binary files in one directory: shot.dat,
 * rec.dat and pick.dat. The work method validates parameters in a fixed order and reads the shot
 * and receiver files into in-memory tables through importTable. It then streams pick rows into a
 * disk-backed trace table, keeping only picks whose shot and receiver IDs were imported. Finally
 * it writes the shot and receiver tables to an HSQLDB geometry database and saves a grid
 * definition and a project description beside them.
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
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class Action_ImportBinaryPickFiles extends Action_Base
{
	protected String m_parentPath = "";
	protected String m_projectName = "";
	protected String m_projectPath = "";
	protected String m_traceTablePath = "";
	/**
	 * Clamped to 1..20 in work; 1 keeps every pick row, N keeps every Nth row within each read
	 * chunk.
	 */
	protected int m_decimation = 1;

	protected String m_directory = "";
	protected String m_shotFileName = "";
	protected String m_recFileName = "";
	protected String m_traceFileName = "";
	protected String m_units = "";
	protected String m_dimension = "";
	/**
	 * Its bin size is set in checkUnits and it is saved as GridDefinition3D.xml at the end of
	 * work.
	 */
	protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

	protected Table_Abstract m_shotTable = new Table_Memory();
	protected HashMap_Integer m_shotHash = new HashMap_Integer();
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

	/**
	 * Small in-memory staging table; rows are flushed to m_diskTable in batches and the table is
	 * cleared, so it never holds the full trace set.
	 */
	protected Table_Abstract m_traceTable = new Table_Memory();
	protected int m_traceIndex_Killed;
	protected int m_traceIndex_TraceID;
	protected int m_traceIndex_FileID;
	protected int m_traceIndex_IndexInFile;
	protected int m_traceIndex_ShotID;
	protected int m_traceIndex_RecID;
	protected int m_traceIndex_Inline;
	protected int m_traceIndex_Crossline;
	protected int m_traceIndex_Pick;
	protected long m_traceCount = 0;
	protected TraceTable_Huge m_diskTable;


	protected int m_currentShotID;
	protected double m_currentShotX;
	protected double m_currentShotY;

	protected int m_fileID = 999;
	/**
	 * Incremented before each use, so the first stored trace gets ID 1000.
	 */
	protected int m_traceID = 999;


	public Action_ImportBinaryPickFiles()
	{
		Description = "Import Binary Pick Files files";
		MemoryRequired = 1024;
	}

	@Override
	protected void justReadFromNode()
	{
	}

	/**
	 * Appends eleven columns to table and reads fileName as fixed 72-byte rows: six ints (magic,
	 * ID, point number, line number, point index, killed) followed by six doubles. Each row's ID
	 * is mapped to its table row index in map, which work later uses to accept or drop picks.
	 * Errors are logged but not rethrown, so work carries on with whatever rows were read.
	 */
	protected void importTable(Table_Abstract table, String fileName, HashMap_Integer map ) throws Exception
	{
		try
		{
			// With the names set in prepareTables this yields "ShotID" or "ReceiverID".
			String nameID = table.name() + "ID";
			int index_ID = table.column_append(nameID, DataType.Int);
			int index_PointNumber = table.column_append("PointNumber", DataType.Int);
			int index_LineNumber = table.column_append("LineNumber", DataType.Int);
			int index_PointIndex = table.column_append("PointIndex", DataType.Int);
			int index_Killed = table.column_append("Killed", DataType.Bool);
			int index_X = table.column_append("Easting", DataType.Double);
			int index_Y = table.column_append("Northing", DataType.Double);
			int index_Z = table.column_append("Elevation", DataType.Double);
			int index_Uphole = table.column_append("UpholeTime", DataType.Double);
			int index_Depth = table.column_append("PointDepth", DataType.Double);
			int index_Water= table.column_append("WaterDepth", DataType.Double);
			
			RandomAccessFile reader = new RandomAccessFile(fileName,"r");
			long numBytes = reader.length();
			// 6 ints of 4 bytes plus 6 doubles of 8 bytes is 72, which 18*4 expresses; trailing
			// bytes short of a whole row are ignored by the division below.
			long RowSizeInBytes = 18*4;
			long numRows = numBytes / RowSizeInBytes;


			// The whole file is read in one allocation, so its size must fit in an int.
			ByteBuffer buffer = ByteBuffer.allocate((int)numBytes);
			reader.read(buffer.array());
			// The order must be set before the first getInt; a new ByteBuffer is big-endian.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			boolean crap = false;

			for (int n=0;n<(int)numRows; n++)
			{
				if (n > (numRows-3))
					crap = true;
				
				int magic = buffer.getInt();		// each row must start with magic number 90909, otherwise stop reading
				// Rows already stored stay in the table when the scan stops here.
				if (magic != 90909)
					return;
				int id = buffer.getInt();
				int r = table.row_increment();
				map.put(id, r);

				table.putInt(r, index_ID, id); 
				table.putInt(r, index_PointNumber, buffer.getInt());
				table.putInt(r, index_LineNumber, buffer.getInt());
				table.putInt(r, index_PointIndex, buffer.getInt());
				table.putInt(r, index_Killed, buffer.getInt());
				table.putDouble(r, index_X, buffer.getDouble());
				table.putDouble(r, index_Y, buffer.getDouble());
				table.putDouble(r, index_Z, buffer.getDouble());
				// Depth comes before uphole time in the file, which is the reverse of the column
				// order appended above.
				table.putDouble(r, index_Depth, buffer.getDouble());
				table.putDouble(r, index_Uphole, buffer.getDouble());
				table.putDouble(r, index_Water, buffer.getDouble());
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
	}

	/**
	 * Defines the trace columns and opens the disk-backed trace table under the project's
	 * TraceTable folder, so m_projectPath must already be set by work. The shot and receiver names
	 * set here decide the ID column names importTable builds.
	 */
	protected boolean prepareTables()
	{
		try
		{
			m_traceTable.setName("Trace");
			m_traceIndex_Killed = m_traceTable.column_append("Killed", DataType.Int);			// always write 0
			m_traceIndex_TraceID = m_traceTable.column_append("TraceID", DataType.Int);
			m_traceIndex_FileID = m_traceTable.column_append("FileID", DataType.Int);
			m_traceIndex_IndexInFile = m_traceTable.column_append("IndexInFile", DataType.Long);
			m_traceIndex_ShotID = m_traceTable.column_append("ShotID", DataType.Int);
			m_traceIndex_RecID = m_traceTable.column_append("ReceiverID", DataType.Int);
			m_traceIndex_Inline = m_traceTable.column_append("Inline", DataType.Int);
			m_traceIndex_Crossline = m_traceTable.column_append("Crossline", DataType.Int);
			m_traceIndex_Pick = m_traceTable.column_append("FBP_User", DataType.Float);
			
			m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");
			m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", m_traceTable, 8);

			m_receiverTable.setName("Receiver");
			m_receiverIndex_ID = m_receiverTable.column_append("ReceiverID", DataType.Int);

			m_shotTable.setName("Shot");
			m_shotIndex_ID = m_shotTable.column_append("ShotID", DataType.Int);

			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Any value other than "3D" in any letter case is stored as "2D"; a "3D" value keeps its
	 * original casing.
	 */
	protected boolean checkDimension()
	{
		try
		{
			if (! Hasher.string_exists("Dimension"))
			{
				FailureReason = "Dimension not specified";
				Failed = true;
				return false;
			}
		
			m_dimension = Hasher.string_get("Dimension");
		
			if (m_dimension.equalsIgnoreCase("3D"))
				;
			else
				m_dimension = "2D";
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Any unit other than "Feet" in any letter case becomes "Meters", and the grid bin size for
	 * that unit is applied to both axes.
	 */
	protected boolean checkUnits()
	{
		try
		{
			if (! Hasher.string_exists("Units"))
			{
				FailureReason = "Units not specified";
				Failed = true;
				return false;
			}
		
			m_units = Hasher.string_get("Units");
		
			if (m_units.equalsIgnoreCase("Feet"))
				;
			else
				m_units = "Meters";
			
			double gridSize = Pecos.gridSize(m_units);
			m_grid3D.setBinSize(gridSize , gridSize);
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Succeeds only when all three fixed file names exist in the given directory.
	 */
	protected boolean checkFiles()
	{
		try
		{
			if (! Hasher.string_exists("Directory"))
			{
				FailureReason = "Path not specified";
				Failed = true;
				return false;
			}
		
			m_directory = Hasher.string_get("Directory");
			
			m_shotFileName = m_directory + "/shot.dat";	// shot
			m_recFileName = m_directory + "/rec.dat";	// receivers
			m_traceFileName = m_directory + "/pick.dat";	// traces (identified by shot # and receiver #)
			
			boolean ok = (Tools_FileSystem.exists_file(m_recFileName) &&
					Tools_FileSystem.exists_file(m_shotFileName) && 
					Tools_FileSystem.exists_file(m_traceFileName));
			
			if (ok)
				return true;

			FailureReason = "Files not present";
			Failed = true;
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Must run after checkName because both candidate paths are built from m_projectName. It
	 * rejects the run if either parent/name.xtref or parent/name already exists, so an existing
	 * project is never overwritten.
	 */
	protected boolean checkParentPath()
	{
		try
		{
			if (! Hasher.string_exists("ParentPath"))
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
		catch(Exception error)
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
			if (! Hasher.string_exists("ProjectName"))
			{
				FailureReason = "ProjectName not specified";
				Failed = true;
				return false;
			}
		
			m_projectName = Hasher.string_get("ProjectName");
		
			// Empty and single-character names fail this test.
			if (m_projectName.length() > 1)
				return true;
			
			FailureReason = "m_projectName name not valid";
			Failed = true;
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Runs the whole import and returns false with FailureReason set on the first failed check or
	 * on any exception.
	 */
	@Override
	public boolean work(IProgressMonitor messageServer) 
	{
		try 
		{
			String driverName = "HSQLDB";
			SharedApplicationData.singleton().setDatabaseDriver(driverName);

			// Order matters: checkParentPath reads m_projectName, which checkName sets.
			if (!checkUnits())
				return false;
			if (!checkDimension())
				return false;
			if (!checkFiles())
				return false;
			if (!checkName())
				return false;
			if (!checkParentPath())
				return false;

			m_decimation = Hasher.int_get("Decimation", 1);
			m_decimation = Math.max(m_decimation, 1);
			m_decimation = Math.min(m_decimation, 20);

			String projectFolder = m_projectName + ".xtref";
			// Must precede prepareTables, which creates the TraceTable subfolder inside this path.
			m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, projectFolder);
			if (!prepareTables())
				return false;
			
			HashMap_Integer mapRec = new HashMap_Integer();
			HashMap_Integer mapShot = new HashMap_Integer();
			importTable(m_receiverTable, m_recFileName, mapRec);
			importTable(m_shotTable,  m_shotFileName, mapShot);
			
			// each pick row: shot id, receiver id, pick time; read in chunks
			RandomAccessFile reader = new RandomAccessFile(m_traceFileName,"r");
			long numBytes = reader.length();
			// Each pick row is 12 bytes: int shot ID, int receiver ID, float pick time.
			long RowSizeInBytes = 3*4;
			long numTraces = numBytes / RowSizeInBytes;
			long tracesPerChunk = 1000000;
			// Holds one chunk of 1,000,000 rows, 12,000,000 bytes, and is reused until the final
			// partial chunk.
			ByteBuffer buffer = ByteBuffer.allocate((int)(RowSizeInBytes*tracesPerChunk));
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			for (long counter = 0; counter < numTraces; counter += tracesPerChunk)
			{
				long numLeft = numTraces - counter;
				long numToRead = tracesPerChunk;
				if (numToRead > numLeft)
					numToRead = numLeft;
				
				// Only the last chunk can be smaller; for 2,500,000 traces the chunks are
				// 1,000,000, 1,000,000 and 500,000, and only the third needs a new 6,000,000-byte
				// buffer.
				if (buffer.array().length != (RowSizeInBytes * numToRead))
					buffer = ByteBuffer.allocate ((int)(RowSizeInBytes * numToRead));
				
				// Repeated because a freshly allocated buffer starts big-endian.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				byte[] arr = buffer.array();
				reader.read(arr);
				// Resets the position that the previous chunk's reads advanced to the end.
				buffer.rewind();
				
				for (int n = 0; n < (int)numToRead; n++)
				{
					int sid = buffer.getInt();
					int rid = buffer.getInt();
					float pick = buffer.getFloat();
	
					// n restarts at zero in every chunk, so with decimation 3 the kept rows are 0,
					// 3, 6 and so on within each chunk, and the pattern restarts at each chunk
					// boundary.
					if ((n % m_decimation) == 0)
					{
						// Picks whose receiver or shot ID was not imported are skipped and not
						// counted in m_traceCount.
						if (mapRec.containsKey(rid))
						{
							if (mapShot.containsKey(sid))
							{
								int binX = 1000;
								int binY = 1000;

								m_traceID ++;
					
								int r = m_traceTable.row_increment();
								m_traceTable.putInt(r, m_traceIndex_Killed, 0);
								m_traceTable.putInt(r, m_traceIndex_TraceID, m_traceID);
								m_traceTable.putInt(r, m_traceIndex_FileID, 1000);
								// IndexInFile mirrors the trace ID, and FileID, Inline and
								// Crossline hold the fixed value 1000 for every row.
								m_traceTable.putLong(r, m_traceIndex_IndexInFile, m_traceID);
								m_traceTable.putInt(r, m_traceIndex_ShotID, sid);
								m_traceTable.putInt(r, m_traceIndex_RecID, rid);
								m_traceTable.putInt(r, m_traceIndex_Inline, binX);
								m_traceTable.putInt(r, m_traceIndex_Crossline, binY);
								m_traceTable.putFloat(r, m_traceIndex_Pick, pick);

								// Flushes once the batch reaches 5001 rows; row_clear empties the
								// staging table so memory stays bounded.
								if (m_traceTable.row_count() > 5000)
								{
									m_diskTable.appendTable(m_traceTable);
									m_traceTable.row_clear(false);
								}
								
								m_traceCount += 1;
							}
						}
					}
					
				}
				System.out.println("counter = " + counter);
			}	
			
			// The last batch (5000 rows or fewer) is still in memory and goes to disk first.
			if (m_traceTable.row_count() > 0) m_diskTable.appendTable(m_traceTable);
			// Must follow the final append; the reference is then dropped before the wrapper below
			// reopens the same folder.
			m_diskTable.finishedAppending(null);
			m_diskTable = null;
			
			messageServer.setMessage_Level1 ("Creating trace table indices");
			// Constructed only for its side effects on the trace table folder, as the progress
			// message above indicates; the object itself is not kept.
			new TraceTable_Huge_Wrapper (m_traceTablePath);
			
			messageServer.setMessage_Level1 ("Save tables");
			String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
			String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");
			String fileNameDB = currentPath + "/geometry.db";
			IDatabaseConnection db = Tools_JDBC.getConnection (false, fileNameDB);
			
			long start = System.currentTimeMillis();
		
			// Each table's schema is created before its rows are appended starting at row 0.
			db.createDatabaseTable (m_shotTable);
			db.appendTable (m_shotTable, 0);
		
			db.createDatabaseTable (m_receiverTable);
			db.appendTable (m_receiverTable, 0);
			
			long end = System.currentTimeMillis();
			
			System.out.println("stuff into disk database = " + Long.toString(end-start));
			

			// Each Initial column is added and filled with a copy of the current coordinate, so
			// the imported positions are kept while the working columns can later change.
			db.addColumn("Shot", "InitialElevation", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialElevation",
					"Elevation"));
			db.addColumn("Shot", "InitialEasting", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting",
					"Easting"));
			db.addColumn("Shot", "InitialNorthing", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing",
					"Northing"));
			db.addColumn("Receiver", "InitialElevation", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialElevation",
					"Elevation"));
			db.addColumn("Receiver", "InitialEasting", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting",
					"Easting"));
			db.addColumn("Receiver", "InitialNorthing", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing",
					"Northing"));


			String gridFile = m_projectPath + "/GridDefinition3D.xml";
			m_grid3D.save(gridFile);
		
			ParameterTree p = new ParameterTree();
			Date date = new Date();
			String dateCreated = date.toString();
			
			p.string_put("DriverName", driverName);
			p.string_put("Units", m_units);
			p.string_put("Dimension",  m_dimension);
			p.bool_put("HasSeismic",  false);
			p.bool_put("HasShots",  true);
			p.bool_put("HasReceivers",  true);
			// Counts come from the in-memory tables, so they reflect rows read before any
			// magic-number stop; TraceCount counts only accepted, decimated picks.
			p.int_put("ShotCount",  m_shotTable.row_count());
			p.int_put("ReceiverCount", m_receiverTable.row_count());
			p.long_put("TraceCount", m_traceCount);
			p.string_put("Origin", "GLI");
			p.string_put("DateCreated", dateCreated);
			
			String paramFileName = m_projectPath + "/ProjectDescription.xml";
			p.save(paramFileName);

			// Closed last, after the grid and description files are written.
			db.closeConnection();
			db = null;
			System.gc();

			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
}
