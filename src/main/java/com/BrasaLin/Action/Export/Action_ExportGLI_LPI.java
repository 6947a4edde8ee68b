/*
 * Exports the project's shot and receiver points, then first-break picks, as a space-separated
 * text file. work writes the shot rows and then the receiver rows through writeTable, which also
 * records each written ID in a map. The trace loop then writes a pick only when both its shot and
 * its receiver ID are in those maps, so the optional polygon on easting and northing also filters
 * the traces. createSyntheticPicks fills FBP_User with the earliest arrival from a fixed
 * three-layer model.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMath;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.io.BufferedWriter;
import java.io.FileWriter;

/*
Writes shot and receiver coordinates followed by trace first-break picks to a text file:
shot <id> <line> <point> <index> <x> <y> <z> <uphole> <depth>
rec <id> <line> <point> <index> <x> <y> <z> <uphole> <depth>
trace <shotid> <receiverid> <pick>
*/

public class Action_ExportGLI_LPI extends Action_Base
{
	//Set up description fields
	public Action_ExportGLI_LPI()
	{
		RequiresRefractionStaticsProject = true;
		Description = "Create GLI file";
		RequiresDelayTimeData = false;
		MemoryRequired  = 512;
	}
	
	@Override
	protected void justReadFromNode()
	{

	}

	/**
	 * The polygon filter takes effect only when this is true and Polygon is non-null; otherwise
	 * every row is written.
	 */
	public boolean ApplyPolygon = false;
	public Java2D_Polygon Polygon = null;
	public String FileName;
	public boolean CreateSyntheticPicks = false;
	/**
	 * Layer velocities for the synthetic model, with Z1 and Z2 the elevations of the two
	 * interfaces; with the defaults the middle layer is 0 - (-600) = 600 thick.
	 */
	public double V0 = 3000.0;
	public double V1 = 6000.0;
	public double V2 = 8000.0;
	public double Z1 = 0.0;
	public double Z2 = -600.0;
	protected DelayTimeMath m_shotMath = new DelayTimeMath();
	protected DelayTimeMath m_recMath = new DelayTimeMath();
	protected void createSyntheticPicks(Ensemble ensemble)
	{
		try
		{
			m_shotMath.MaxBranch = 2;
			m_shotMath.Velocity[0] = V0;
			m_shotMath.Velocity[1] = V1;
			m_shotMath.Velocity[2] = V2;
			m_recMath.MaxBranch = 2;
			m_recMath.Velocity[0] = V0;
			m_recMath.Velocity[1] = V1;
			m_recMath.Velocity[2] = V2;

			ensemble.dictionary().getEntryIndex("Receiver", "Killed");
			int indexRecZ = ensemble.dictionary().getEntryIndex("Receiver", "Elevation");
			ensemble.dictionary().getEntryIndex("Shot", "Killed");
			int indexShotZ = ensemble.dictionary().getEntryIndex("Shot", "Elevation");
			int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
			int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
			for (int n = 0; n < ensemble.traceCount(); ++n)
			{
				Column_Abstract header = ensemble.trace(n).header();
				float offset = (float)header.getDouble(indexOff);
				// The top layer runs from the shot's elevation down to Z1, so a shot at elevation
				// 100 gives a thickness of 100.
				m_shotMath.Thickness[0] = (header.getDouble(indexShotZ) - Z1);
				m_shotMath.Thickness[1] = (Z1 - Z2);
				float sdt1 = (float)m_shotMath.computeDelayTime(1);
				float sdt2 = (float)m_shotMath.computeDelayTime(2);

				m_recMath.Thickness[0] = (header.getDouble(indexRecZ) - Z1);
				m_recMath.Thickness[1] = (Z1 - Z2);
				float rdt1 = (float)m_recMath.computeDelayTime(1);
				float rdt2 = (float)m_recMath.computeDelayTime(2);

				// earliest arrival of the direct wave and the two refracted branches
				float min = 1000.0f * offset / (float)V0;
				float t1 = 1000.0f * offset / (float)V1 + sdt1 + rdt1;
				min = Math.min(min, t1);
				float t2 = 1000.0f * offset / (float)V2 + sdt2 + rdt2;
				min = Math.min(min, t2);

				// Overwrites any existing FBP_User value on every trace in the ensemble.
				header.putFloat(indexPick, min);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void writeTable(BufferedWriter writer, Table_Abstract table, String prefix, String colnameid, HashMap_Integer map)
	{
		try
		{
			int columnID = table.column_indexOfColumn(colnameid);
			table.column_indexOfColumn("Killed");
			int columnX = table.column_indexOfColumn("Easting");
			int columnY = table.column_indexOfColumn("Northing");
			int columnZ = table.column_indexOfColumn("Elevation");
			int colLine = table.column_indexOfColumn("LineNumber");
			int colPoint = table.column_indexOfColumn("PointNumber");
			int colIndex = table.column_indexOfColumn("PointIndex");
			
			// A negative index marks a missing optional column, and the row then gets "0 " in that
			// field so every line keeps the same number of fields.
			int columnUphole = -9999;
			int columnDepth = -9999;
			if (table.column_exists("UpholeTime"))
				columnUphole = table.column_indexOfColumn("UpholeTime");
			if (table.column_exists("PointDepth"))
				columnDepth = table.column_indexOfColumn("PointDepth");

			double uphole = 0.0;
			double depth = 0.0;
		
			for (int n = 0; n < table.row_count(); ++n)
			{
				int shotID = table.getInt(n, columnID);
				int shotLine = table.getInt(n, colLine);
				int shotPoint = table.getInt(n, colPoint);
				int shotIndex = table.getInt(n, colIndex);

				double x = table.getDouble(n, columnX);
				double y = table.getDouble(n, columnY);
				boolean poly = true;
				// Containment is tested on the numeric coordinates, but the written coordinates
				// come from getString, so the output keeps the table's own text form.
				if (Polygon != null && ApplyPolygon)
					poly = Polygon.contains(x, y);
				if (poly)
				{
					// Records the ID against its row so that the trace loop in work can keep only
					// traces whose shot and receiver passed the filter; a duplicate ID keeps the
					// last row.
					map.put(shotID, n);
					writer.write(prefix); writer.write(Integer.toString(shotID) + " ");
					writer.write(Integer.toString(shotLine) + " ");
					writer.write(Integer.toString(shotPoint) + " ");
					writer.write(Integer.toString(shotIndex) + " ");
					writer.write(table.getString(n, columnX) + " ");
					writer.write(table.getString(n, columnY) + " ");
					writer.write(table.getString(n, columnZ) + " ");
					if (columnUphole >= 0)
						writer.write(table.getString(n, columnUphole) + " ");
					else
						writer.write("0 ");

					if (columnDepth >= 0)
						writer.write(table.getString(n, columnDepth) + " ");
					else
						writer.write("0 ");
					writer.newLine();
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * These maps are fields and are not cleared, so IDs written by an earlier call to work stay in
	 * them.
	 */
	HashMap_Integer m_mapShot = new HashMap_Integer();
	HashMap_Integer m_mapRec = new HashMap_Integer();

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			BufferedWriter writer = new BufferedWriter(new FileWriter(FileName));
			// Shots and receivers must be written before the trace loop, because that loop depends
			// on the maps filled here.
			writeTable(writer, project.shotTable(), "shot ", "ShotID", m_mapShot);
			writeTable(writer, project.receiverTable(), "rec ", "ReceiverID", m_mapRec);

			// write traces
			ITraceTable trace = project.traceTableWrapper().traceTable();
			int cols = trace.column_indexOfColumn("ShotID");
			int colr = trace.column_indexOfColumn("ReceiverID");
			int colp = trace.column_indexOfColumn("FBP_User");

			for (long r = 0; r < trace.rowCount(); ++r)
			{
				int sid = trace.getInt(r, cols);
				int rid = trace.getInt(r, colr);
				float pick = trace.getFloat(r, colp);
				// Picks of zero or below are skipped, as are traces whose shot or receiver was
				// left out by the polygon.
				if (pick > 0 && m_mapShot.containsKey(sid) && m_mapRec.containsKey(rid))
				{
					writer.write("trace "); writer.write(Integer.toString(sid) + " ");
					writer.write(Integer.toString(rid) + " ");
					writer.write(Float.toString(pick));
					writer.newLine();
				}
				// Progress is reported every 20000 rows, starting at 0 percent on the first row.
				if (r % 20000 == 0)
					messageServer.setPercentDone(100.0 * r / trace.rowCount());
			}

			writer.close();
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// The failure is recorded on the action as well as in the monitor, so the caller can
			// report why it stopped.
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}

	}
}
