/*
 * Writes a text GLI file for the project singleton. For each shot that is not killed and passes
 * the optional polygon test, it writes a shot line with the shot's ID, coordinates, elevation,
 * uphole time and depth. After that line comes one trace line per receiver inside the polygon with
 * a positive FBP_User pick. Shot traces are loaded into one reused Ensemble. When
 * CreateSyntheticPicks is set, createSyntheticPicks overwrites each trace's FBP_User header with a
 * modelled first-arrival time before the lines are written.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMath;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_ExportGLI extends Action_Base
{
	public String FileName;

	public Action_ExportGLI()
	{
		RequiresRefractionStaticsProject = true;
		Description = "Create GLI file";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
	}

	@Override
	protected void justReadFromNode()
	{
	}

	/**
	 * Shots and receivers are filtered only when this is true and Polygon is non-null.
	 */
	public boolean ApplyPolygon = false;
	public Java2D_Polygon Polygon = null;
	public boolean CreateSyntheticPicks = false;
	/**
	 * Layer velocities used for synthetic picks. Z1 and Z2 act as the elevations of the first two
	 * layer bases, since thicknesses are computed as station elevation minus Z1 and Z1 minus Z2.
	 */
	public double V0 = 3000;
	public double V1 = 6000;
	public double V2 = 8000;
	public double Z1 = -100;
	public double Z2 = -800;

	protected DelayTimeMath m_shotMath = new DelayTimeMath();
	protected DelayTimeMath m_recMath = new DelayTimeMath();

	/**
	 * Sets each trace's pick to the smallest of three times: offset over V0, and offset over V1 or
	 * V2 plus the shot and receiver delay times for that refractor from DelayTimeMath. With the
	 * defaults Z1 = -100 and Z2 = -800, a station at elevation 50 gets thicknesses 150 and 700. An
	 * offset of 1500 gives a direct time of 1000 × 1500 / 3000 = 500 before the refracted times
	 * are compared. Errors are recorded but not rethrown, so work carries on with whatever picks
	 * the headers then hold.
	 */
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

			int indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
			int indexRecZ = ensemble.dictionary().getEntryIndex("Receiver", "Elevation");

			int indexShotKilled = ensemble.dictionary().getEntryIndex("Shot", "Killed");
			int indexShotZ = ensemble.dictionary().getEntryIndex("Shot", "Elevation");

			int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
			int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				Column_Abstract h = ensemble.trace(n).header();
				float offset = (float) h.getDouble(indexOff);

				m_shotMath.Thickness[0] = h.getDouble(indexShotZ) - Z1;
				m_shotMath.Thickness[1] = Z1 - Z2;
				float sdt1 = (float) m_shotMath.computeDelayTime(1);
				float sdt2 = (float) m_shotMath.computeDelayTime(2);

				m_recMath.Thickness[0] = h.getDouble(indexRecZ) - Z1;
				m_recMath.Thickness[1] = Z1 - Z2;
				float rdt1 = (float) m_recMath.computeDelayTime(1);
				float rdt2 = (float) m_recMath.computeDelayTime(2);

				// Times are 1000 × offset / velocity. The minimum replaces FBP_User in the header,
				// so the pick > 0 test in work sees the synthetic value.
				float min = 1000.0F * offset / (float) V0;
				float t1 = 1000.0F * offset / (float) V1 + sdt1 + rdt1;
				min = Math.min(min, t1);
				float t2 = 1000.0F * offset / (float) V2 + sdt2 + rdt2;
				min = Math.min(min, t2);
				h.putFloat(indexPick, min);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			Hasher.string_get("Name", "Trace");
			RefractionStaticsProject project = RefractionStaticsProject.singleton();

			Table_Abstract shotTable = project.shotTable();
			int columnShotID = shotTable.column_indexOfColumn("ShotID");
			int columnKilled = shotTable.column_indexOfColumn("Killed");
			int columnX = shotTable.column_indexOfColumn("Easting");
			int columnY = shotTable.column_indexOfColumn("Northing");
			int columnZ = shotTable.column_indexOfColumn("Elevation");
			// -9999 marks an absent optional column, which is written as a literal 0 in the shot
			// line.
			int columnUphole = -9999;
			int columnDepth = -9999;
			if (shotTable.column_exists("UpholeTime"))
				columnUphole = shotTable.column_indexOfColumn("UpholeTime");
			if (shotTable.column_exists("PointDepth"))
				columnDepth = shotTable.column_indexOfColumn("PointDepth");

			double uphole = 0;
			double depth = 0;

			Ensemble ensemble = new Ensemble();

			BufferedWriter writer = new BufferedWriter(new FileWriter(FileName));

			for (int n = 0; n < shotTable.row_count(); n++)
			{
				double sx = shotTable.getDouble(n, columnX);
				double sy = shotTable.getDouble(n, columnY);
				boolean polyShot = true;
				if (ApplyPolygon)
				{
					if (Polygon != null)
					{
						polyShot = Polygon.contains(sx, sy);
					}
				}
				if (polyShot)
					if (!shotTable.getBool(n, columnKilled))
					{
						int shotID = shotTable.getInt(n, columnShotID);
						// The same Ensemble is reused: it is cleared and then loaded with this
						// shot's traces.
						ensemble.clearTraces(false);
						project.ensemble_Shot(ensemble, shotID, false);

						if (CreateSyntheticPicks)
							createSyntheticPicks(ensemble);

						// Shot line layout is shot, ID, easting, northing, elevation, uphole time,
						// depth, each followed by a space and written in the table's string form.
						writer.write("shot ");
						writer.write(Integer.toString(shotID) + " ");
						writer.write(shotTable.getString(n, columnX) + " ");
						writer.write(shotTable.getString(n, columnY) + " ");

						writer.write(shotTable.getString(n, columnZ) + " ");

						if (columnUphole >= 0)
							writer.write(shotTable.getString(n, columnUphole) + " ");
						else
							writer.write("0 ");
						if (columnDepth >= 0)
							writer.write(shotTable.getString(n, columnDepth) + " ");
						else
							writer.write("0 ");

						writer.newLine();

						// Header indices come from the ensemble's dictionary, so they are looked
						// up after the ensemble is loaded for this shot.
						int indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver",
								"Killed");
						int indexRecID = ensemble.dictionary().getEntryIndex("Receiver",
								"ReceiverID");
						int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
						int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
						int indexRecZ = ensemble.dictionary()
								.getEntryIndex("Receiver", "Elevation");
						int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");

						for (int k = 0; k < ensemble.traceCount(); k++)
						{
							EnsembleTrace trace = ensemble.trace(k);

							float pick = trace.header().getFloat(indexPick);

							double rx = trace.header().getDouble(indexRecX);
							double ry = trace.header().getDouble(indexRecY);

							boolean poly = true;
							if (ApplyPolygon)
							{
								if (Polygon != null)
								{
									poly = Polygon.contains(rx, ry);
								}
							}

							// Receivers are tested against the same polygon as shots, and traces
							// with a pick of zero or less are left out.
							if (poly)
								if (pick > 0)
								{
									writer.write("trace ");

									int recID = trace.header().getInt(indexRecID);
									writer.write(Integer.toString(recID) + " ");
									writer.write(trace.header().getString(indexRecX) + " ");
									writer.write(trace.header().getString(indexRecY) + " ");
									writer.write(trace.header().getString(indexRecZ) + " ");
									writer.write(trace.header().getString(indexPick) + " ");
									writer.newLine();
								}
						}
					}

				// Progress updates for every shot row, skipped ones included, e.g. row 50 of 200
				// reports 25.0. Setting Halt pushes n past the row count to end the loop.
				messageServer.setPercentDone(100.0 * n / shotTable.row_count());
				if (Halt)
					n = 100000000;
			}

			writer.close();
			return true;
		}
		catch (Exception error)
		{
			// Besides recording the exception, a failure stores its message in FailureReason and
			// sets Failed.
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}
}
