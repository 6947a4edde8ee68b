/*
 * Builds a histogram of first-break pick misfits against the current delay-time model and can mark
 * bad picks as killed in the project trace table. work() first refreshes shot uphole and
 * shot/receiver water-bottom corrections. It then creates two histogram entries, one per value of
 * the anisotropy flag, for every FBP_ pick column and branch. Next it walks the shared delay-time
 * trace table, and for each live trace and each entry on the trace's branch it compares the
 * corrected user pick with shot delay plus receiver delay plus offset travel time. Rejected picks
 * get -9999 written into the entry's column; the rest are counted into the entry's bins, and both
 * the trace table section and the histogram are saved at the end.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.PickHistogram;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.util.ArrayList;

public class Action_DelayTime_PickHistogram extends Action_Base
{
	// ===============================================
	// Paramaters for user
	// ===============================================  
	public String KillVersionName = ""; // Pick name to be used for kill
	public boolean KillAnisotropy = false; // Refraction anisotropy used to determine error
	public int KillBranch = -9999; // Refraction branch used to determine error
	public float KillError = 10000.0f; // Total arrival error corresponding to pick kill
	public boolean RequireShotInsidePolygon = false;
	public boolean RequireReceiverInsidePolygon = false;
	public boolean RequireCdpInsidePolygon = false;
	public boolean KillInsidePolygon = true;
	public Java2D_Polygon Polygon;
	/**
	 * Both tables come from the project singleton when the action is constructed, so a project
	 * must already be loaded at that point.
	 */
	protected Table_Abstract m_shotTable = RefractionStaticsProject.singleton().getShotTable();
	protected Table_Abstract m_receiverTable = RefractionStaticsProject.singleton().getRecTable();
	protected HashMap_Integer m_shotHash;
	protected HashMap_Integer m_receiverHash;

// =================================================================================
// Constructor
// =================================================================================
	public Action_DelayTime_PickHistogram()
	{
		RequiresRefractionStaticsProject = true;
		Description = "Pick error histogram computation";
		RequiresDelayTimeData = true; // needed to flag if it is needed or not
		MemoryRequired = 512; // estimate
		RequiresCompleteTraceTable = false;
  		try
		{
			// A failure here is only reported to ExceptionMonitor, so the constructor still
			// completes and the hash fields stay null.
			m_shotHash = m_shotTable.createMapID();
			m_receiverHash = m_receiverTable.createMapID();
		}
  		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

// ===============================================
//= work
// ===============================================  
	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
		  // ===============================================
		  //= Stage 1:  Get Needed Variables
		  // ===============================================  
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			ITraceTable projectTraceTable = project.traceTableWrapper().traceTable();
  
			TraceTable_Huge huge = DelayTimeData.SharedTraceTable; 

			UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
			DelayTimeData.Shot.computeUpholeCorrections(method);
			DelayTimeData.Shot.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
			DelayTimeData.Receiver.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
			
		  // ===============================================
		  //= Stage 2: Set up pick histogram entries
		  // ===============================================  
			PickHistogram pickHistogram = project.pickHistogram();
			// Entries from any earlier run are discarded, so the histogram reflects only this run.
			pickHistogram.List.clear();
			ArrayList<String> pickVersions = projectTraceTable.columns("FBP_");

			for (String pickName : pickVersions) 
			{
				// The column index stored in each entry is where killed picks are written as
				// -9999.
				int index = projectTraceTable.column_indexOfColumn(pickName);

				for (int b = 1; b <= DelayTimeData.MaxBranch; b++)
				{
					PickHistogram.Entry e;

					// KillBadPicks is true only when the pick name (ignoring case), the anisotropy
					// flag and the branch all equal the kill settings; with the default KillBranch
					// of -9999 no entry matches, because branches start at 1.
					e = pickHistogram.addEntry(pickName, index, b, true);
					e.KillBadPicks = (e).PickName.equalsIgnoreCase(KillVersionName)
								&& (e).UseAnisotropy == KillAnisotropy
								&& (e).Branch == KillBranch;
					e = pickHistogram.addEntry(pickName, index, b, false);
					e.KillBadPicks = (e).PickName.equalsIgnoreCase(KillVersionName)
								&& (e).UseAnisotropy == KillAnisotropy
								&& (e).Branch == KillBranch;
				}
			}

			// Floors the kill threshold at 10 ms before the scan, so a user value of 3 becomes 10;
			// the field itself is overwritten.
			KillError = Math.max(KillError, 10);
			
		  // ===============================================
		  //= Stage 3: Compute and Histogram
		  // ===============================================
			boolean checkPolygon = RequireShotInsidePolygon || RequireReceiverInsidePolygon || RequireCdpInsidePolygon;
			int indexShotX = m_shotTable.column_indexOfColumn("Easting");
			int indexShotY = m_shotTable.column_indexOfColumn("Northing");
			int indexReceiverX = m_receiverTable.column_indexOfColumn("Easting");
			int indexReceiverY = m_receiverTable.column_indexOfColumn("Northing");

			// Every row of the shared delay-time table is visited once; per-trace values are read
			// here, outside the entry loop, because they are the same for all entries.
			for (long row = 0; row < (( ITraceTable ) huge).rowCount(); ++row)
			{
				int branch = (( ITraceTable ) huge).getInt(row, DelayTimeData.IndexBranchUser);
				int killed = (( ITraceTable ) huge).getInt(row, DelayTimeData.IndexKilled);
				float offset = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexOffset);
				float azimuth = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexAzimuth);
				int shotRow = (( ITraceTable ) huge).getInt(row, DelayTimeData.IndexShotRow);
				int recRow = (( ITraceTable ) huge).getInt(row, DelayTimeData.IndexRecRow);
  
				for ( PickHistogram.Entry pickEntry : pickHistogram.List )
				{
					// Each live trace is scored only by the entries whose branch equals the
					// trace's user branch, once for the isotropic entry and once for the
					// anisotropic one.
					if ( branch == pickEntry.Branch && killed == 0)
					{
  
						float pick = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexUserPick);
						float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
						float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
						float averageVel = 0.5f * (shotVel + recVel);
						// Straight-ray travel time in ms from offset and the mean of shot and
						// receiver velocity, e.g. offset 1500 with velocities 2000 and 3000 gives
						// 1000*1500/2500 = 600 ms.
						float travelTime = 1000 * offset / averageVel;
  
						float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow);
						// Option to use anisotropy
						if (pickEntry.UseAnisotropy)
						{
							// The anisotropic entry replaces the plain delay with one evaluated at
							// this trace's azimuth.
							shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow, azimuth, true, false);
						}
						// Negative delay times are clamped to zero before they enter the misfit.
						shotDT = Math.max(shotDT, 0);
  
						float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow);
						if (pickEntry.UseAnisotropy)
						{
							recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow, azimuth, true, false);
						}
						recDT = Math.max(recDT, 0);
  
						float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
						float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
						float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];
						// Uphole and water-bottom corrections, stored per row and branch, are
						// added to the pick before it is compared with the model.
						pick = pick + upholeCorrection + shotWbCorrection + recWbCorrection;
  
						// Error in milliseconds
						float error = Math.abs(pick - recDT - shotDT - travelTime);
  
						// 'Kill' pick option
						boolean badError = pickEntry.KillBadPicks && (error > KillError);
  
						// With KillInsidePolygon, the pick is killed if any enabled location
						// (shot, receiver or CDP) lies inside the polygon; otherwise it is killed
						// if any enabled location lies outside.
						boolean polygonKill = false;
						if (checkPolygon)
						{
							if (KillInsidePolygon)
							{
								if (RequireShotInsidePolygon)
								{
									double shotX = m_shotTable.getDouble(shotRow, indexShotX);
									double shotY = m_shotTable.getDouble(shotRow, indexShotY);
									if (Polygon.contains(shotX, shotY)) polygonKill = true;
								}
								if (RequireReceiverInsidePolygon)
								{
									double receiverX = m_receiverTable.getDouble(recRow, indexReceiverX);
									double receiverY = m_receiverTable.getDouble(recRow, indexReceiverY);
									if (Polygon.contains(receiverX, receiverY)) polygonKill = true;
								}
								if (RequireCdpInsidePolygon)
								{
									// CDP coordinates come from the midpoint columns of the shared
									// table, not from the shot or receiver tables.
									double cdpX = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexMidX);
									double cdpY = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexMidY);
									if (Polygon.contains(cdpX, cdpY)) polygonKill = true;
								}
							}
							else // kill all traces outside of polygon
							{
								if (RequireShotInsidePolygon)
								{
									double shotX = m_shotTable.getDouble(shotRow, indexShotX);
									double shotY = m_shotTable.getDouble(shotRow, indexShotY);
									if ( ! Polygon.contains(shotX, shotY)) polygonKill = true;
								}
								if (RequireReceiverInsidePolygon)
								{
									double receiverX = m_receiverTable.getDouble(recRow, indexReceiverX);
									double receiverY = m_receiverTable.getDouble(recRow, indexReceiverY);
									if ( ! Polygon.contains(receiverX, receiverY)) polygonKill = true;
								}
								if (RequireCdpInsidePolygon)
								{
									double cdpX = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexMidX);
									double cdpY = (( ITraceTable ) huge).getFloat(row, DelayTimeData.IndexMidY);
									if ( ! Polygon.contains(cdpX, cdpY)) polygonKill = true;
								}
							}
						}
  
						// Kill pick if criteria are satisfied
						boolean killPick = pick < .01f || badError || polygonKill;
						// A killed pick is written back as -9999 into the entry's column at the
						// project row mapped from this trace; the continue keeps it out of the
						// histogram. A corrected pick below 0.01 ms and any polygon kill apply to
						// every entry, while the error kill applies only to entries flagged
						// KillBadPicks.
						if (killPick)
						{
							int projectTraceTableRow = (( ITraceTable ) huge).getInt(row, DelayTimeData.IndexTraceTableIndex);
							projectTraceTable.putFloat(projectTraceTableRow, pickEntry.TraceTableIndex, -9999);
							continue;
						}
  
						// Add to histogram
						int histIndex = ( int ) error;
						// The bin is the misfit truncated to whole ms, so 37.8 ms lands in bin 37;
						// any misfit at or beyond the last bin is counted in that last bin.
						histIndex = Math.min(histIndex, pickEntry.Count.length - 1);
						pickEntry.Count[histIndex] += 1;
  
					} // end of one pick name
				} /* end of pickEntry */ 
  
				// Progress is reported on row 0 and every 50000 rows after; the percent is
				// relative to the project trace table's row count.
				if (row % 50000 == 0)
				{
				    String s = String.format("Trace %d of %d", row, projectTraceTable.rowCount());
					messageServer.setMessage_Level2(s);
					messageServer.setPercentDone(100.0 * row / projectTraceTable.rowCount());
				}
			} /* end of row */

			// Persists the -9999 writes to the project trace table before the histogram is saved.
			projectTraceTable.saveCurrentSection();
			project.savePickHistogram();
  
		}
		catch (Exception error)
		{
			// Any exception ends the action, records its message as the failure reason and returns
			// false; earlier writes are not rolled back.
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
		return true;
	}

}
