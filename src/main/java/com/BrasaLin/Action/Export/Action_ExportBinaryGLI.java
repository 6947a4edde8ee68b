/*
 * Exports the refraction statics project as three little-endian binary files in a newly created
 * output directory. shot.dat and rec.dat hold one fixed-size record per station, and pick.dat
 * holds one record per usable trace pick. work clears and recreates the directory, then calls
 * outputTable for shots and receivers before it calls outputPicks. That order is required:
 * outputTable fills m_mapShot and m_mapRec with the station IDs it wrote, and outputPicks keeps
 * only picks whose shot and receiver IDs are in those maps. An optional polygon on
 * Easting/Northing limits which stations, and so which picks, are exported.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

//---------------------------------------------------------------------------------------------------------------------
public class Action_ExportBinaryGLI extends Action_Base
//---------------------------------------------------------------------------------------------------------------------
{
	/**
	 * Directory that receives the three files; work deletes and recreates it, and File.mkdir
	 * creates only the last level, so the parent must already exist.
	 */
	public String OutputPath;

	// ------------------------------------------------------------------------------------
	public Action_ExportBinaryGLI()
	// ------------------------------------------------------------------------------------
	{
		RequiresRefractionStaticsProject = true;
		Description = "Create GLI file";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
	}

	/**
	 * Polygon filtering happens only when this is true and Polygon is non-null; with ApplyPolygon
	 * true but Polygon null, every row is exported.
	 */
	public boolean ApplyPolygon = false;
	public Java2D_Polygon Polygon = null;
	/**
	 * When null, work falls back to the project singleton.
	 */
	public RefractionStaticsProject Project = null;

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			String sQualavoProject = "stratton";
			String sShotPath = OutputPath + "/shot.dat";
			String sRecPath = OutputPath + "/rec.dat";
			String sPickPath = OutputPath + "/pick.dat";

			// The known output files are removed first so the directory delete below can succeed,
			// because File.delete fails on a directory that still has contents.
			File pickFile = new File(sPickPath);
			if (pickFile.exists())
			{
				boolean bOk = pickFile.delete();
				if (!bOk)
					throw new Exception("unable to delete : " + sPickPath);
			}

			File shotFile = new File(sShotPath);
			if (shotFile.exists())
			{
				boolean bOk = shotFile.delete();
				if (!bOk)
					throw new Exception("unable to delete : " + sShotPath);
			}

			File recFile = new File(sRecPath);
			if (recFile.exists())
			{
				boolean bOk = recFile.delete();
				if (!bOk)
					throw new Exception("unable to delete : " + sRecPath);
			}

			// A leftover file with any other name keeps the directory non-empty, so the export
			// fails here instead of mixing old files into the new output.
			File outputDir = new File(OutputPath);
			if (outputDir.exists())
			{
				boolean bOk = outputDir.delete();
				if (!bOk)
					throw new Exception("unable to delete : " + OutputPath);
			}

			RefractionStaticsProject project;
			if (Project == null)
				project = RefractionStaticsProject.singleton();
			else
				project = Project;

			Table_Abstract shotTable = project.getShotTable();
			Table_Abstract recTable = project.getRecTable();

			int nShots = shotTable.row_count();
			int nRecs = recTable.row_count();
			System.out.println("nShots = " + Integer.toString(nShots));
			System.out.println("nRecs = " + Integer.toString(nRecs));

			if (!outputDir.mkdir())
				throw new Exception("unable to create directory : " + OutputPath);

			System.out.println("writing shots");
			// Shots and receivers must be written before picks, because outputPicks filters on the
			// IDs these two calls put into the maps.
			outputTable(shotTable, shotFile, m_mapShot);

			System.out.println("writing recs");
			outputTable(recTable, recFile, m_mapRec);

			System.out.println("writing picks");
			outputPicks(messageServer, project, pickFile);

			System.out.println("Success!");
			return true;
		}
		catch (Exception error)
		{
			// Any failure, including one thrown from the helpers, is recorded here and reported to
			// the caller as false instead of being propagated.
			ExceptionMonitor.add(error);
			return false;
		}
	}

	// -----------------------------------------------------------------------------
	private void outputTable(Table_Abstract table, File file, HashMap_Integer map) throws Exception
	// -----------------------------------------------------------------------------
	{
		try
		{
			FileOutputStream oStream = new FileOutputStream(file);
			if (!file.exists())
				if (!file.createNewFile())
					throw new Exception("unable to create file : " + file.getAbsolutePath());

			FileChannel wChannel = oStream.getChannel();

			int nMagic = 1341;
			int nRows = table.row_count();
			// each row: 6 ints and 6 doubles
			int RowSizeInBytes = 72;
			// 6 × 4 + 6 × 8 = 72 bytes per row. The buffer is sized for every row (e.g. 1,000 rows
			// gives 72,000 bytes) even though polygon filtering may write fewer rows.
			int fileSize = nRows * RowSizeInBytes;

			int i = 5;

			ByteBuffer bb = ByteBuffer.allocate(fileSize);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// The ID column name is built from the table name, e.g. a table named Shot is read
			// through column ShotID. That value becomes the map key and the ID written in each
			// record.
			String colNameID = table.name() + "ID";
			int colID = table.column_indexOfColumn(colNameID);
			int colKilled = table.column_indexOfColumn("Killed");
			int colLine = table.column_indexOfColumn("LineNumber");
			int colPoint = table.column_indexOfColumn("PointNumber");
			int colIndex = table.column_indexOfColumn("PointIndex");
			int colX = table.column_indexOfColumn("Easting");
			int colY = table.column_indexOfColumn("Northing");
			int colZ = table.column_indexOfColumn("Elevation");
			// -999 marks an absent optional column; each record then gets 0.0 in that slot, so
			// every record stays 72 bytes long.
			int colD = -999;
			if (table.column_exists("PointDepth"))
				colD = table.column_indexOfColumn("PointDepth");

			int colU = -999;
			if (table.column_exists("UpholeTime"))
				colU = table.column_indexOfColumn("UpholeTime");

			int colW = -999;
			if (table.column_exists("WaterDepth"))
				colW = table.column_indexOfColumn("WaterDepth");

			for (int iRow = 0; iRow < nRows; iRow++)
			{
				boolean poly = true;
				if (ApplyPolygon)
				{
					if (Polygon != null)
					{
						poly = Polygon.contains(
								table.getDouble(iRow, colX), table.getDouble(iRow, colY));
					}
				}
				if (poly)
				{
					// Records the exported ID against its row index; outputPicks only checks
					// whether the key is present.
					map.put(table.getInt(iRow, colID), iRow);
					// Each record starts with the constant 90909, then ID, line, point, index and
					// killed as ints, then easting, northing, elevation, depth, uphole time and
					// water depth as doubles.
					bb.putInt(90909);
					bb.putInt(table.getInt(iRow, colID));
					bb.putInt(table.getInt(iRow, colLine));
					bb.putInt(table.getInt(iRow, colPoint));
					bb.putInt(table.getInt(iRow, colIndex));
					bb.putInt(table.getInt(iRow, colKilled));
					bb.putDouble(table.getDouble(iRow, colX));
					bb.putDouble(table.getDouble(iRow, colY));
					bb.putDouble(table.getDouble(iRow, colZ));
					if (colD >= 0)
						bb.putDouble(table.getDouble(iRow, colD));
					else
						bb.putDouble(0);

					if (colU >= 0)
						bb.putDouble(table.getDouble(iRow, colU));
					else
						bb.putDouble(0);
					if (colW >= 0)
						bb.putDouble(table.getDouble(iRow, colW));
					else
						bb.putDouble(0);
				}
			}

			// flip sets the limit to the bytes actually written, so rows rejected by the polygon
			// leave no gap; e.g. 400 of 1,000 rows inside the polygon gives a 28,800-byte file.
			bb.flip();
			wChannel.write(bb);
			wChannel.close();
			oStream.flush();
			oStream.close();
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Map exported shot and receiver IDs to their table rows. outputTable fills them and
	 * outputPicks reads them within the same instance; nothing here clears them.
	 */
	HashMap_Integer m_mapShot = new HashMap_Integer();
	HashMap_Integer m_mapRec = new HashMap_Integer();

	// -----------------------------------------------------------------------------
	private void outputPicks(IProgressMonitor messageServer, RefractionStaticsProject project,
			File file) throws Exception
	// -----------------------------------------------------------------------------
	{
		// Writes 12-byte little-endian records (shot ID, receiver ID, pick as float) for every
		// trace that is not killed, with a positive FBP_User pick whose shot and receiver were
		// both exported.
		try
		{
			// All four required trace columns are checked before the output file is opened, so a
			// missing column fails without creating pick.dat.
			ITraceTable traceTable = project.traceTableWrapper().traceTable();

			if (!traceTable.column_exists("ShotID"))
				throw new Exception("trace table ShotID does not exist");
			if (!traceTable.column_exists("ReceiverID"))
				throw new Exception("trace table ReceiverID does not exist");
			if (!traceTable.column_exists("FBP_User"))
				throw new Exception("trace table FBP_User does not exist");
			if (!traceTable.column_exists("Killed"))
				throw new Exception("trace table Killed does not exist");

			int iColumnShotID = traceTable.column_indexOfColumn("ShotID");
			int iColumnRecID = traceTable.column_indexOfColumn("ReceiverID");
			int iColumnPickTime = traceTable.column_indexOfColumn("FBP_User");
			int iColumnKilled = traceTable.column_indexOfColumn("Killed");

			long nRows = traceTable.rowCount();

			FileOutputStream oStream = new FileOutputStream(file);
			if (!file.exists())
				if (!file.createNewFile())
					throw new Exception("unable to create file : " + file.getAbsolutePath());

			FileChannel wChannel = oStream.getChannel();

			int nRowSize = 12;
			// Records are collected in a 1,200,000-byte buffer (100,000 × 12) that is written out
			// each time it fills, which bounds memory whatever the trace count.
			int nRowsPerChunk = 100000;
			ByteBuffer bb_chunk = ByteBuffer.allocate(nRowsPerChunk * nRowSize);
			bb_chunk.order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer bb_single = ByteBuffer.allocate(nRowSize);
			bb_single.order(ByteOrder.LITTLE_ENDIAN);

			bb_single.clear();
			bb_chunk.clear();
			int num_in_this_chunk = 0;

			for (long iRow = 0; iRow < nRows; iRow++)
			{
				int iShotID = traceTable.getInt(iRow, iColumnShotID);
				int iRecID = traceTable.getInt(iRow, iColumnRecID);
				float fPick = traceTable.getFloat(iRow, iColumnPickTime);
				int iKilled = traceTable.getInt(iRow, iColumnKilled);

				// Progress is reported on every 100,000th row index starting at 0, e.g. row
				// 200,000 of 1,000,000 reports 20.0. With no rows the loop never runs, so there is
				// no division by zero.
				if (iRow % 100000 == 0)
				{
					messageServer.setPercentDone(100.0 * iRow / nRows);
					System.out.println("iRow = " + iRow);
				}

				// fPick > 0 also excludes NaN picks, since any comparison with NaN is false.
				if (fPick > 0 && iKilled == 0)
					if (m_mapShot.containsKey(iShotID) && m_mapRec.containsKey(iRecID))
					{
						bb_chunk.putInt(iShotID);
						bb_chunk.putInt(iRecID);
						bb_chunk.putFloat(fPick);

						num_in_this_chunk++;
						if (num_in_this_chunk >= nRowsPerChunk)
						{
							bb_chunk.flip();
							wChannel.write(bb_chunk);
							bb_chunk.clear();
							num_in_this_chunk = 0;
						}
					}
			}

			// The final partial chunk is copied with absolute get(n), which ignores the buffer
			// position, into a buffer of exact size. For example, 250,000 kept picks give two full
			// writes and then 50,000 × 12 = 600,000 bytes here.
			if (num_in_this_chunk > 0)
			{
				ByteBuffer bb_last = ByteBuffer.allocate(num_in_this_chunk * nRowSize);
				bb_last.order(ByteOrder.LITTLE_ENDIAN);

				for (int n = 0; n < num_in_this_chunk * nRowSize; n++)
					bb_last.put(bb_chunk.get(n));

				bb_last.flip();
				wChannel.write(bb_last);
				bb_last.clear();
			}

			wChannel.close();
			oStream.flush();
			oStream.close();
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
}
