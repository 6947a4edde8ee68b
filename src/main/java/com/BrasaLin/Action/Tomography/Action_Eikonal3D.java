/*
 * Runs a batch of iterative travel-time tomography passes over every first-break pick in the
 * project's trace table to update a 3D eikonal velocity model. Each pass looks up source and
 * receiver coordinates through the shot and receiver maps. It skips short, killed or dead-station
 * traces and those outside the offset and azimuth window. Near offsets trace a straight ray and
 * longer ones a profile path. Every pass but the last feeds weighted statistics to the model and
 * then calls finishUpdate. The last pass only measures misfits per shot and receiver ID, which
 * finishMap averages before they are stored on the model and written out.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

public class Action_Eikonal3D extends Action_Base
{
	public Action_Eikonal3D()
	{
		RequiresRefractionStaticsProject = true;
		Description = "3D Eikonal model update";
		RequiresDelayTimeData = false;
		MemoryRequired = 512;
		RequiresCompleteTraceTable = false;
		DelayTimeDataModified = false;
	}
	
	/**
	 * Number of model-update passes; work adds one more pass that only computes residuals.
	 */
	public int NumIter = 10;
	public double MaxOffset = 12000;
	public double MinOffset = 0;
	public double OffsetCorner = 1000;
	public boolean SaveAfterEachIter = true;
	public String PickVersion = "FBP_User";
	public TomoEikonal3D Model;
	public boolean ApplyAzimuthLimits = false;
	public double AzimuthCenter = 0;
	public double AzimuthRadius = (Math.PI/4);
	
	/**
	 * Creates the element the first time an ID is seen, then adds this trace's error to it.
	 * Exceptions are logged, so one failure does not stop the trace loop.
	 */
	protected void updateElement(HashMap_Integers<TomoEikonal3D.Element> map, int id, float error)
	{
		try
		{
			if(!map.containsKey(id)) map.put(new TomoEikonal3D.Element(id), id);
			TomoEikonal3D.Element element = map.get(id);
			element.addError(error);
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Turns the accumulated sums into means by dividing by Count, and copies the mean residual
	 * into ComputedResidual.
	 */
	protected void finishMap(HashMap_Integers<TomoEikonal3D.Element> map)
	{
		try
		{	
			for(TomoEikonal3D.Element e : map.getValues())
			{
				e.Residual /= e.Count;
				e.Error /= e.Count;
				e.ComputedResidual = e.Residual;
			}
		}
		catch(Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	
	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{	
			long startTime = System.currentTimeMillis();
			
			// Makes the last pass the residual-only one; the field keeps the incremented value.
			NumIter++;
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			ITraceTable traceTable = project.traceTableWrapper().traceTable();
			int indexShotID = traceTable.column_indexOfColumn("ShotID");
			int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
			int indexPick = traceTable.column_indexOfColumn(PickVersion);
			int indexKilled = traceTable.column_indexOfColumn("Killed");
			
			// Progress denominator covers every row on every pass, including the residual pass.
			double totalTraces = (double) NumIter * traceTable.rowCount();
			double traceCount = 0;
			
			Table_Abstract shotTable = project.shotTable();
			HashMap_Integer shotMap = project.shotMap();
			int indexShotX = shotTable.column_indexOfColumn("Easting");
			int indexShotY = shotTable.column_indexOfColumn("Northing");
			int indexShotZ = shotTable.column_indexOfColumn("Elevation");
			int indexShotDead = shotTable.column_indexOfColumn("Killed");
			// A negative index means there is no depth column, so sd stays 0 and the source sits
			// at its surface elevation.
			int indexShotDepth = -9999;
			if(shotTable.column_exists("PointDepth")) indexShotDepth =
				shotTable.column_indexOfColumn("PointDepth");
			
			Table_Abstract recTable = project.receiverTable();
			HashMap_Integer recMap = project.receiverMap();
			int indexRecX = recTable.column_indexOfColumn("Easting");
			int indexRecY = recTable.column_indexOfColumn("Northing");
			int indexRecZ = recTable.column_indexOfColumn("Elevation");
			int indexRecDead = recTable.column_indexOfColumn("Killed");
			
			HashMap_Integers<TomoEikonal3D.Element> srcHash = new HashMap_Integers<>();
			HashMap_Integers<TomoEikonal3D.Element> recHash = new HashMap_Integers<>();
			
			TomoEikonal3DProfile profile = Model.createNewProfile();
			// Offsets below this use a straight ray, e.g. a vertical bin of 10 gives 25.
			double straightLineTransition = 2.5 * Model.binSizeVert();
			
			if(Model.getHistory() != null)
			{
				Model.getHistory().addWithTime("Begin batch update");
				
				Model.getHistory().add("Minimum offset = " + Double.toString(MinOffset));
				Model.getHistory().add("Maximum offset = " + Double.toString(MaxOffset));
				Model.getHistory().add("Offset corner = " + Double.toString(OffsetCorner));
			}
			
			AzimuthSelector azimuthSelector = new AzimuthSelector();
			azimuthSelector.setLimits(AzimuthCenter, AzimuthRadius, true);
			
			// The water velocity is prepared before the first pass and again after each pass's
			// model changes.
			Model.prepWaterVelocity();
			
			for(int iter = 1; iter <= NumIter && !Halt; iter++)
			{
				messageServer.setMessage_Level1(String.format("Working on iteration %d of %d", iter, NumIter));
				
				if(iter == NumIter) messageServer.setMessage_Level1(
					String.format("Compute residuals: iteration %d of %d", iter, NumIter));
				
				if(iter < NumIter)
				{
					Model.prepUpdate();
					
					// The time weight falls by 10 per pass, e.g. 90 on pass 1 and 50 on pass 5. It
					// is clamped at 10 from pass 9 onward.
					Model.WeightTime = 100 - 10 * iter;
					Model.WeightTime = Math.max(Model.WeightTime, 10);
				}
				
				// From pass 4 the vertical spray is narrower and weaker.
				int zSpray = 3;
				if(iter >= 4) zSpray = 2;
				float scalarSprayZ = 0.5f;
				if(iter >= 4) scalarSprayZ = 0.3f;
				
				double sumError = 0;
				// Starting just above zero avoids division by zero when no trace is accepted; the
				// average then reads 0.
				double errCount = 1e-10;
				
				for(long row = 0; row < traceTable.rowCount() && !Halt; row++)
				{
					int shotID = traceTable.getInt(row, indexShotID);
					int shotRow = shotMap.get(shotID);
					int recID = traceTable.getInt(row, indexRecID);
					int recRow = recMap.get(recID);
					float pick = traceTable.getFloat(row, indexPick);
					int killed = traceTable.getInt(row, indexKilled);
					
					// Written as a negated comparison so a NaN pick is also skipped along with
					// picks under 20.
					if(!(pick >= 20)) { /* Nothing to do, exclude short traces */ }
					else if(killed != 0) { /* Trace is busted */ }
					else if(shotTable.getBool(shotRow, indexShotDead)) { /* Dead source */ }
					else if(recTable.getBool(recRow, indexRecDead)) { /* Dead rec */ }
					else
					{
						double sx = shotTable.getDouble(shotRow, indexShotX);
						double sy = shotTable.getDouble(shotRow, indexShotY);
						double sz = shotTable.getDouble(shotRow, indexShotZ);
						
						double sd = 0;
						if(indexShotDepth >= 0)
						{ sd = shotTable.getDouble(shotRow, indexShotDepth); }
						
						double rx = recTable.getDouble(recRow, indexRecX);
						double ry = recTable.getDouble(recRow, indexRecY);
						double rz = recTable.getDouble(recRow, indexRecZ);
						
						double dx = sx - rx;
						double dy = sy - ry;
						// The 0.01 keeps the offset positive even when source and receiver
						// coincide; it is then 0.1.
						double off = Math.sqrt(dx * dx + dy * dy + 0.01);
						
						boolean azimuthOkay = true;
						if(ApplyAzimuthLimits && off > 0)
						{
							double az = Math.atan2(dy, dx);
							azimuthOkay = azimuthSelector.accept(az);
						}
						
						if(azimuthOkay && off > MinOffset && off < MaxOffset)
						{
							// Weight is (10*C/(C+off))^2 with a floor of 0.01. With C = 1000,
							// offset 0 gives 100, 1000 gives 25 and 9000 gives 1.
							double offsetWeight = 10 * OffsetCorner / (OffsetCorner + off);
							offsetWeight *= offsetWeight;
							offsetWeight = Math.max(offsetWeight, 1e-2);
							
							if(off < straightLineTransition)
							{
								// Source elevation minus its hole depth places the shot at depth.
								Model.fireStraightLine(sx, sy, sz - sd, rx, ry, rz);
								if(iter < NumIter)
								{
									Model.updateStatisticsFromStraightLine(
										pick, (float)offsetWeight);
								}
							}
							else
							{
								Model.populateProfile(profile, sx, sy, rx, ry);
								profile.fireShot((float) (sz - sd));
								profile.setReceiver((float) rz, pick);
								
								if(iter < NumIter && profile.NumPathPoints > 0)
								{
									Model.updateStatisticsFromProfile(profile, pick,
										(float) offsetWeight, zSpray, scalarSprayZ);
								}
							}
							
							// Signed misfit, ReceiverTime minus pick. It is recorded per station
							// only on the residual pass; its absolute value feeds the running
							// average on every pass.
							double error = profile.ReceiverTime - pick;
							if(iter == NumIter)
							{
								updateElement(srcHash, shotID, (float) error);
								updateElement(recHash, recID, (float) error);
							}
							
							error = Math.abs(error);
							sumError += error;
							errCount++;
						}
					}
					
					traceCount++;
					// Progress and average error are refreshed every 10000 rows, starting at row
					// 0.
					if((row%10000) == 0)
					{
						double percent = 100 * traceCount / totalTraces;
						messageServer.setPercentDone(percent);
						
						String s = String.format("Average error = %f", sumError / errCount);
						messageServer.setMessage_Level2(s);
					}
				}
				
				String s = String.format("Average error = %f", sumError / errCount);
				System.out.println(s);
				
				if(Model.getHistory() != null)
				{
					s = String.format("Iter %d, error = %f", iter, (float)(sumError / errCount));
					Model.getHistory().addWithTimeNoSpace(s);
				}
				
				if(!Halt)
				{
					// Extrapolation factors move toward 1 and smoothing shrinks as passes advance.
					// On pass 1 they are 1.04, 0.96 and 10; from pass 2, 1.015, 0.985 and 8. From
					// pass 4 they are 1.005, 0.995 and 5, with vertical smoothing off.
					float extrapolateDown = 1.04f;
					float extrapolateUp = 0.96f;
					int smoothH = 10;
					int smoothZ = 1;
					float maxPercentChange = 10;
					
					if(iter >= 2)
					{
						extrapolateDown = 1.015f;
						extrapolateUp = 0.985f;
						smoothH = 8;
					}
					
					if(iter >= 4)
					{
						extrapolateDown = 1.005f;
						extrapolateUp = 0.995f;
						smoothH = 5;
						smoothZ = 0;
					}
					
					// The residual pass never changes the model; it only measures.
					if(iter < NumIter)
					{
						Model.finishUpdate(smoothH, smoothZ, extrapolateDown, extrapolateUp,
							0.5f, NumIter, iter, maxPercentChange);
					}
					
					if(SaveAfterEachIter) Model.save(Model.name());
				}
				
				// Increasing velocity is only imposed during the first five passes.
				if(iter <= 5) Model.forceIncreasingVelocity(1.01f);
				
				Model.prepWaterVelocity();
			}
			
			// Station residuals are stored and written only after an unhalted run, since a halt
			// leaves the per-station sums incomplete.
			if(!Halt)
			{
				finishMap(srcHash);
				finishMap(recHash);
				Model.SourceHash = srcHash;
				Model.ReceiverHash = recHash;
				Model.save(Model.name());
				Model.writeResidualsToDatabase();
			}
			
			if(Model.getHistory() != null)
			{
				if(!Halt)
				{
					Model.getHistory().add("End batch update");
					long totalTime = System.currentTimeMillis() - startTime;
					// The elapsed milliseconds are cast to int before dividing, giving whole
					// seconds.
					String timeMessage = Tools_Strings.runTimeMessage((int) totalTime/1000);
					Model.getHistory().add("Total time = " + timeMessage);
				}
				else { Model.getHistory().add("Batch update HALTED"); }
				Model.getHistory().save();
			}
			
			return true;
		}
		catch(Exception error) { ExceptionMonitor.add(error); return false; }
	}
}
