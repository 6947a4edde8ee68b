/*
 * Runs an iterative refraction delay-time solve over the shared trace table. Each iteration
 * recomputes water-bottom and uphole corrections, then makes one pass over every trace. The pass
 * splits each corrected pick into a shot part and a receiver part and adds them, weighted by
 * misfit, into per-station sums. After the pass, the stations turn those sums into new delay
 * times. Poorly sampled or dead stations are then filled from a gridded or inverse-square
 * interpolation, with optional smoothing, nearby-averaging, bias removal and monotonic-branch
 * steps. The grid in m_smoothGrid is created in work and shared by smooth and interpolate_grid, so
 * those helpers only run from inside work.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_DelayTime_DelayTimeUpdate extends Action_Base
{
/**
 * Sets the base-class flags for this action: it needs a statics project and delay-time data, it
 * does not need a complete trace table, and it marks the delay-time data as modified.
 */
public Action_DelayTime_DelayTimeUpdate()
  {
  RequiresRefractionStaticsProject = true;
  Description = "Delay time update";
  RequiresDelayTimeData = true;
  MemoryRequired = (512);
  RequiresCompleteTraceTable = false;
  DelayTimeDataModified = true;
  }

/**
 * Interpolation grid built at the start of work; smooth and interpolate_grid zero and refill it
 * for each branch, so its contents only hold for the branch last processed.
 */
protected Grid3D m_smoothGrid;

/**
 * Replaces each station's delay time for one branch with the gridded value nearest to it, pooling
 * shots and receivers into one surface; exceptions are recorded and swallowed, so a failure leaves
 * the remaining branches untouched.
 */
protected void smooth(int Branch)
  {
  try
    {
    // Clears the accumulators left by the previous branch; without this, values from two branches
    // would mix on the grid.
    m_smoothGrid.interp_ZeroArrays();
    double[] x;
    double[] y;
    float[][] w;

    x = DelayTimeData.Receiver.X;
    y = DelayTimeData.Receiver.Y;
    w = DelayTimeData.Receiver.Count;
    float dt;
    // Each receiver is added with its pick count for this branch as weight, so stations with more
    // picks pull the surface harder; dead stations are not filtered here, unlike in
    // interpolate_grid.
    for(int n=0; n<x.length; n++)
      { 
      dt = DelayTimeData.Receiver.getDelayTime(Branch, n);
      m_smoothGrid.interp_Add(x[n], y[n], dt, w[n][Branch]);
      }

    x = DelayTimeData.Shot.X;
    y = DelayTimeData.Shot.Y;
    w = DelayTimeData.Shot.Count;
    for(int n=0; n<x.length; n++)
      { 
      dt = DelayTimeData.Shot.getDelayTime(Branch, n);
      m_smoothGrid.interp_Add(x[n], y[n], dt, w[n][Branch]);
      }

    // Must follow every interp_Add call and precede any getNearestValue lookup.
    m_smoothGrid.interp_Finish(3);

    // Write-back happens only for the station types being updated, although both types always feed
    // the grid.
    if(UpdateRec)
      {
      x = DelayTimeData.Receiver.X;
      y = DelayTimeData.Receiver.Y;
      for(int n=0; n<x.length; n++)
        {
        dt =  m_smoothGrid.getNearestValue(x[n], y[n]);
        DelayTimeData.Receiver.setDelayTime(Branch, n, dt);
        }
      }

    if(UpdateShot)
      {
      x = DelayTimeData.Shot.X;
      y = DelayTimeData.Shot.Y;
      for(int n=0; n<x.length; n++)
        {
        dt =  m_smoothGrid.getNearestValue(x[n], y[n]);
        DelayTimeData.Shot.setDelayTime(Branch, n, dt);
        }
      }
    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    }
  }

/**
 * Applies smooth to every branch from 1 through MaxBranch; branch 0 is never touched.
 */
protected void smooth()
  {
  try
    {
    for(int Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
      { smooth(Branch); }
    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    }
  }

// ==========================================================

public boolean UseErrorCornerFromUser = false;
/**
 * Fixed misfit scale for the trace weights; it is used only when UseErrorCornerFromUser is set,
 * and then it replaces the adaptive scale at the start of every iteration.
 */
public double UserErrorCorner = 200.0;
/**
 * Select which station type gets new delay times; when one is off, its delay times stay as they
 * were but still feed the other side's updates and the interpolation grid.
 */
public boolean UpdateShot = true, UpdateRec = true;

/**
 * Returns true once all iterations finish and the history is saved; any exception is recorded in
 * ExceptionMonitor, stored in FailureReason and Failed, and returns false.
 */
@Override public boolean work(IProgressMonitor messageServer)
  {
  try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    UpholeCorrection.Method upholeMethod = project.getUpholeCorrectionMethod();
    WaterBottomCorrection.Method waterBottomMethod = project.getWaterDepthCorrectionMethod();
    System.out.println("DT work: upholeMethod = " + upholeMethod.Description);
    // Traces are read from the static shared table, while dtd is the project's instance and is
    // used only for gridded travel times.
    TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
    DelayTimeData dtd = project.getDelayTimeData();
    
    // The feet grid parameters are three times the metric ones, so the grid covers roughly the
    // same ground in either unit system.
    if(project.units_feet())
      { m_smoothGrid = project.getEmptyGrid3D(300.0, 600.0, 600.0); }
    else
      { m_smoothGrid = project.getEmptyGrid3D(100.0, 200.0, 200.0); }
    // Prepares the grid once; each smooth or interpolate call afterwards only zeroes and refills
    // it.
    m_smoothGrid.interp_Prep();

    double totalRows, totalRowsViewed;

    int iteration, iterCount;
    float weightScalar, avgError;
    long row;

    // Options come from the action's key/value settings; when ResetDelayTimes is true, the initial
    // clear below also discards the existing delay times instead of refining them.
    boolean resetDelayTimes = Hasher.bool_get("ResetDelayTimes",true);
     
    boolean useAnisotropy = Hasher.bool_get("UseAnisotropy",false); 

    boolean EnsureNoDCBias = Hasher.bool_get("EnsureNoDCBias", true);
    // DC bias removal is allowed only when both shots and receivers are updated, because shifting
    // one side alone would break the pick fit.
    EnsureNoDCBias = EnsureNoDCBias && UpdateShot && UpdateRec;

    // The iteration count is clamped to 6..25, so a setting of 3 runs 6 times and 40 runs 25
    // times.
    iterCount = Hasher.int_get("IterationCount", 12);
    iterCount = Math.max(iterCount, 6);
    iterCount = Math.min(iterCount, 25);

    // Total rows used for the progress bar, covering all iterations; the shear-wave override to
    // one iteration below comes later, so in that mode the percentage tops out at 1/iterCount.
    totalRows = 1.0 * iterCount * sharedTraceTable.rowCount(); 

    totalRowsViewed=0;
    weightScalar = 200;

    // Runs once before the loop with the reset flag; each iteration clears again with false, so
    // the sums restart while the current delay times carry over.
    DelayTimeData.Receiver.clearSummationArrays(resetDelayTimes);
    DelayTimeData.Shot.clearSummationArrays(resetDelayTimes);
    
    avgError = 0;

    int Branch;
    // Shear-wave mode runs a single pass, which bypasses the 6-iteration minimum set above.
    if(ComputingShearWaveDelayTimes) iterCount = 1;
    
    // Iterations are 1-based; the iteration < 4 tests and the iteration <= 3 and <= 5 tests below
    // depend on this.
    for(iteration=1; iteration <= iterCount; iteration++)
      {
      DelayTimeData.Shot.clearWaterBottomCorrections();
      DelayTimeData.Receiver.clearWaterBottomCorrections();
      // Water-bottom corrections are cleared and rebuilt every iteration; RaypathCorrection uses
      // the simpler vertical-time correction for iterations 1-3 and switches to the raypath form
      // from iteration 4, once the delay times have settled somewhat.
      if(waterBottomMethod == WaterBottomCorrection.Method.VerticalTime)
        {
        DelayTimeData.Shot.computeWaterBottomCorrections(WaterBottomCorrection.Method.VerticalTime);            
        DelayTimeData.Receiver.computeWaterBottomCorrections(WaterBottomCorrection.Method.VerticalTime);
        }      
      if(waterBottomMethod == WaterBottomCorrection.Method.RaypathCorrection)
        {       
        if(iteration <4)
          {
          DelayTimeData.Shot.computeWaterBottomCorrections(WaterBottomCorrection.Method.VerticalTime);            
          DelayTimeData.Receiver.computeWaterBottomCorrections(WaterBottomCorrection.Method.VerticalTime);
          }
        else
          {
          DelayTimeData.Shot.computeWaterBottomCorrections(WaterBottomCorrection.Method.RaypathCorrection);
          DelayTimeData.Receiver.computeWaterBottomCorrections(WaterBottomCorrection.Method.RaypathCorrection);
          }
        }
      
      // Uphole corrections follow the same pattern: SoftwareDeterminesBest starts from the plain
      // uphole time for the first three iterations, and any other method leaves the corrections
      // cleared.
      DelayTimeData.Shot.clearUpholeCorrections();
      if(upholeMethod == UpholeCorrection.Method.JustUseUpholeTime)
        {
        DelayTimeData.Shot.computeUpholeCorrections(UpholeCorrection.Method.JustUseUpholeTime);
        }
      
      if(upholeMethod == UpholeCorrection.Method.SoftwareDeterminesBest)
        {
        if(iteration <4)
          { DelayTimeData.Shot.computeUpholeCorrections(UpholeCorrection.Method.JustUseUpholeTime); }
        else
          { DelayTimeData.Shot.computeUpholeCorrections(UpholeCorrection.Method.SoftwareDeterminesBest); }      
        }

      messageServer.setMessage_Level1(String.format("Iteration %d of %d", iteration, iterCount));

      double numValid, sumError;
      // Starting at 1e-10 keeps the average-error progress message finite before any trace has
      // been accepted.
      numValid = 1e-10;
      sumError = 0;

      // Per-iteration reset of the update, error, weight and count sums; the Count arrays filled
      // here are what interpolate and forceNearbyToBeTheSame later use as fold.
      DelayTimeData.Receiver.clearSummationArrays(false);
      DelayTimeData.Shot.clearSummationArrays(false);

      // With a user corner, the adaptive value computed at the end of the previous iteration is
      // ignored.
      if(UseErrorCornerFromUser)
        weightScalar = (float)UserErrorCorner; 

      float offset, azimuth, pickValue, shotVel, recVel, averageVel;
      float shotDelayTime, recDelayTime, timeDiff, error, weight, weightedDelayTime;
      float upholeCorrection, shotWaterBottomCorrection, recWaterBottomCorrection;
      int shotRow, recRow;
      int branch, killed;
      
      Table_Abstract shotTable = RefractionStaticsProject.singleton().getShotTable();
      Table_Abstract recTable = RefractionStaticsProject.singleton().getRecTable();
      // Column indices are looked up once per iteration rather than once per trace.
      int indexShotKilled = shotTable.column_indexOfColumn("Killed");
      int indexRecKilled = recTable.column_indexOfColumn("Killed");
      
      boolean shotKilled, recKilled;
      // Single pass over every trace; each accepted trace adds to exactly one shot row and one
      // receiver row for its branch.
      for(row=0; row<sharedTraceTable.rowCount(); row++)
        {
        totalRowsViewed += 1.0;

        offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
        azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
        pickValue = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
        branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
        killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);
        shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
        recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);
        
        // A trace counts as killed if it, its shot or its receiver is flagged killed.
        shotKilled = shotTable.getBool(shotRow, indexShotKilled);
        if(shotKilled) killed = 1;
        recKilled = recTable.getBool(recRow, indexRecKilled);
        if(recKilled) killed = 1;
        
        // Rejected traces: killed, a branch outside 1..MaxBranch, or a pick outside [1, 6000);
        // they still count toward the progress total.
        if(killed!=0 || branch < 1 || branch > DelayTimeData.MaxBranch || pickValue >= 6000 || pickValue < 1)
          { }
        else         
          {
          shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
          recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
          // The refractor velocity is the mean of the shot and receiver velocities on this branch.
          averageVel = 0.5f*(shotVel + recVel);
          
          
          // Offset over velocity times 1000 gives the refractor travel time in the pick units,
          // e.g. 1500 / 2500 * 1000 = 600.
          timeDiff = 1000*offset/averageVel;
          
          // With gridded velocity, the straight offset/velocity time is replaced by a time
          // computed through the velocity grid between the shot and receiver coordinates.
          if(UseGriddedVelocity)
            {
            double sx,sy,rx,ry;
            sx = DelayTimeData.Shot.X[shotRow];
            sy = DelayTimeData.Shot.Y[shotRow];
            rx = DelayTimeData.Receiver.X[recRow];
            ry = DelayTimeData.Receiver.Y[recRow];
            
            timeDiff = dtd.grid_time_noanisotropy(branch, sx, sy, rx, ry);
            }

          
          // The isotropic delay time is read first and replaced by the azimuth-dependent value
          // when anisotropy is on; either way negatives are clamped to zero before use.
          shotDelayTime = DelayTimeData.Shot.getDelayTime(branch, shotRow);
          if(useAnisotropy) shotDelayTime = DelayTimeData.Shot.getDelayTime(branch, shotRow, azimuth, true, false);
          shotDelayTime = Math.max(shotDelayTime, 0);
          recDelayTime = DelayTimeData.Receiver.getDelayTime(branch, recRow);
          if(useAnisotropy) recDelayTime = DelayTimeData.Receiver.getDelayTime(branch, recRow, azimuth, true, false);
          recDelayTime = Math.max(recDelayTime, 0);

          upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
          shotWaterBottomCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
          recWaterBottomCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];
          
          // Uphole and water-bottom corrections are added to the pick, so the model is compared
          // against a corrected pick.
          pickValue = pickValue + upholeCorrection + shotWaterBottomCorrection + recWaterBottomCorrection;

          // weight falls off as the misfit grows relative to weightScalar
          error = Math.abs(pickValue - recDelayTime - shotDelayTime - timeDiff);
          // Squared falloff: with weightScalar 200 an error of 50 gives (200/250)^2 = 0.64, and an
          // error of 200 gives 0.25.
          weight = weightScalar/(weightScalar+error);
          weight = weight*weight;
          
          // Shot estimate is the corrected pick minus travel time minus the current receiver
          // delay, floored at zero; e.g. 700 - 600 - 40 = 60.
          weightedDelayTime = pickValue - timeDiff - recDelayTime;
          weightedDelayTime = Math.max(weightedDelayTime, 0);
          
          // The weighted estimate and the weight are summed separately, so the station routine can
          // form a weighted mean; the error and count sums travel alongside.
          DelayTimeData.Shot.UpdateSum[shotRow][branch] += weight*weightedDelayTime; 
          DelayTimeData.Shot.ErrorSum[shotRow][branch] += error; 
          DelayTimeData.Shot.WeightSum[shotRow][branch] += weight;
          DelayTimeData.Shot.Count[shotRow][branch] += 1f;
          
          // The receiver estimate mirrors the shot estimate and uses the shot delay read before
          // this trace's update, so both sides see the same state.
          weightedDelayTime = pickValue - timeDiff - shotDelayTime;
          weightedDelayTime = Math.max(weightedDelayTime, 0);
          
          DelayTimeData.Receiver.UpdateSum[recRow][branch] += weight*weightedDelayTime; 
          DelayTimeData.Receiver.ErrorSum[recRow][branch] += error; 
          DelayTimeData.Receiver.WeightSum[recRow][branch] += weight;
          DelayTimeData.Receiver.Count[recRow][branch] += 1f;

          // numValid and sumError cover only accepted traces and feed the progress message and the
          // adaptive weight scale.
          numValid += 1.0;
          sumError += error;
          }
        
        // Progress is reported on row 0 and every 50,000 rows after that.
        if(row%50000==0)
          {
          String s = String.format("Trace %d of %d, average error = %f", row, sharedTraceTable.rowCount(), (float)(sumError/numValid));
          messageServer.setMessage_Level2(s);          
          messageServer.setPercentDone(100.0*totalRowsViewed/totalRows);
          }
        }

      // The mean absolute misfit of this iteration becomes both the next weight scale and the
      // value written to the history.
      avgError = (float)(sumError/(1+numValid));

      // Turns the sums into new delay times; the iteration number is passed through to the station
      // routine.
      if(UpdateShot)
        DelayTimeData.Shot.computeDelayTimeUsingArrays(iteration); 
      
      if(UpdateRec)
        DelayTimeData.Receiver.computeDelayTimeUsingArrays(iteration);
      
      // Next weight scale is the average error clamped to 20..100, and at least 40 through
      // iteration 5; e.g. an average of 12 becomes 20, or 40 in iteration 3, and 150 becomes 100.
      weightScalar = avgError;
      weightScalar = Math.max(weightScalar, 20);
      weightScalar = Math.min(weightScalar, 100);
      if(iteration <=  5) weightScalar = Math.max(weightScalar, 40);

      messageServer.setMessage_Level2("Interpolate... ");
      
      // Full-surface smoothing runs only in iterations 1-3 and never for shear waves; later
      // iterations keep station detail.
      if(iteration <= 3)
        if(!ComputingShearWaveDelayTimes)
          smooth();
          
      // Fills stations with low fold or dead stations on every branch, every iteration; exceptions
      // from here propagate to the outer catch and fail the action.
      for(Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
        interpolate(Branch);
     
      // Optional averaging within NearbyDistance cells comes after interpolation, so filled
      // stations take part in it; it is skipped for shear waves.
      if(ForceNearbyToBeTheSame)
        if(!ComputingShearWaveDelayTimes)
          forceNearbyToBeTheSame();


      // Bias removal runs only when both sides are updated; EnsureNoDCBias was already reduced to
      // that condition, so the repeated test here is redundant but harmless.
      if(	(EnsureNoDCBias && UpdateShot && UpdateRec))		
			DelayTimeData.ensureNoBias(EnsureNoDCBias);

      if(UpdateShot)		
      DelayTimeData.Shot.ensureDelayTimesIncrease();

      if(UpdateRec)	
      DelayTimeData.Receiver.ensureDelayTimesIncrease();
      }

    
    // The modified flags follow the update switches, so only the station types actually solved are
    // marked for saving.
    DelayTimeData.Shot.Modified_DelayTime = UpdateShot;
    DelayTimeData.Receiver.Modified_DelayTime = UpdateRec;
    
    DelayTimeData.Shot.Modified_Count = UpdateShot;
    DelayTimeData.Receiver.Modified_Count = UpdateRec;
    
    DelayTimeData.Shot.Modified_Error = UpdateShot;
    DelayTimeData.Receiver.Modified_Error = UpdateRec;
    
    // Records completion, the anisotropy mode, any side left unchanged, the nearby setting and the
    // final average error, then persists the history.
    History hist = project.getDelayTimeData().getHistory();
    hist.addWithTime("Delay time analysis completed");

    if(useAnisotropy)
      hist.add("Anisotropy used");
    else
      hist.add("Anisotropy not used");
    
    if(!UpdateShot)
      hist.add("Shot delay times were NOT updated!");
    if(!UpdateRec)
      hist.add("Receiver delay times were NOT updated!");
 
    if(ForceNearbyToBeTheSame)
      hist.add("Nearby shots/receivers forced to have same result, distance: "+Double.toString(NearbyDistance)); 
  
    hist.add("Average error (milliseconds) = "+Float.toString(avgError));

    hist.save();
    
    return true;
    }
  catch (Exception error)
    {
    // Failure path: the error is recorded and its message kept for the caller before returning
    // false.
    ExceptionMonitor.add(error);
    this.FailureReason = error.getMessage();
    this.Failed = true;
    return false;
    }
  }

//===================================================================

public boolean ForceNearbyToBeTheSame = false;
/**
 * Cell size, in coordinate units, for grouping shots and receivers that should share one delay
 * time.
 */
public double NearbyDistance = 30.0;
/**
 * Per-cell accumulators indexed by branch; with six slots, branch numbers up to 5 fit.
 */
protected class NearbyEntry
  {
  public double[] DT = new double[6];
  public double[] Sum1 = new double[6];
  public double[] Sum2 = new double[6];
  }

/**
 * Keyed by integer cell coordinates; entries persist across calls and are only re-zeroed, so the
 * map grows with every cell ever visited.
 */
protected HashMap_Integers<NearbyEntry> m_nearHash = new HashMap_Integers<NearbyEntry>();
/**
 * Gives every alive shot and receiver the mean delay time of all alive, picked stations in its
 * grid cell, pooling both station types per branch; dead stations keep their values.
 */
protected void forceNearbyToBeTheSame()
  {
  try
    {
    int n;
    
    // null out sums
    for(NearbyEntry ne : m_nearHash.getValues())
      for(n=0; n<ne.Sum1.length; n++)
        {
        // Reused entries get a tiny divisor so an empty cell averages to 0; newly created entries
        // start at 0/0, which becomes NaN and is also written back as 0 below.
        ne.Sum1[n] = 0.0;
        ne.DT[n] = 0.0;
        ne.Sum2[n] = 1e-20;
        }
    
    double[] x, y;
    int ix, iy, Branch;
    boolean[] alive;
    float[][] count;
    NearbyEntry ne;

    // Receivers and shots add into the same cells, so a shot and a receiver in one cell end up
    // with one shared value.
    x = DelayTimeData.Receiver.X;
    y = DelayTimeData.Receiver.Y;
    alive = DelayTimeData.Receiver.Alive;
    count = DelayTimeData.Receiver.Count;
    
    for(n=0; n<x.length; n++)
      {
      if(alive[n])
        {
        // Adding 0.5 before truncation rounds non-negative coordinates to the nearest cell; with a
        // distance of 30, x = 44 maps to 1 and x = 46 maps to 2.
        ix = (int)(0.5 + (x[n]/NearbyDistance)); 
        iy = (int)(0.5 + (y[n]/NearbyDistance)); 
        if(m_nearHash.containsKey(ix, iy)==false)
          m_nearHash.put(new NearbyEntry(), ix, iy);
        ne = m_nearHash.get(ix, iy);
        for(Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
          {
          // Only stations with at least one pick on the branch (count 1 or more) contribute,
          // although every alive station in the cell receives the result.
          if(count[n][Branch]>0.5f)
            {
            ne.Sum1[Branch] += DelayTimeData.Receiver.getDelayTime(Branch,n);
            ne.Sum2[Branch] += 1.0;
            }
          }
        }
      }

    // Shots follow the same binning, and their sums add to the receiver sums already in the cells.
    x = DelayTimeData.Shot.X;
    y = DelayTimeData.Shot.Y;
    alive = DelayTimeData.Shot.Alive;
    count = DelayTimeData.Shot.Count;
    for(n=0; n<x.length; n++)
      {
      if(alive[n])
        {
        ix = (int)(0.5 + (x[n]/NearbyDistance)); 
        iy = (int)(0.5 + (y[n]/NearbyDistance)); 
        if(m_nearHash.containsKey(ix, iy)==false)
          m_nearHash.put(new NearbyEntry(), ix, iy);
        ne = m_nearHash.get(ix, iy);
        for(Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
          {
          if(count[n][Branch]>0.5f)
            {
            ne.Sum1[Branch] += DelayTimeData.Shot.getDelayTime(Branch,n);
            ne.Sum2[Branch] += 1.0;
            }
          }
        }
      }

    // calculate average
    for(NearbyEntry entry : m_nearHash.getValues())
      for(n=0; n<entry.Sum1.length; n++)
        entry.DT[n] = entry.Sum1[n]/entry.Sum2[n];

    // Write-back respects the update switches, but both station types always contributed to the
    // averages.
    if(UpdateRec)
      {
      x = DelayTimeData.Receiver.X;
      y = DelayTimeData.Receiver.Y;
      alive = DelayTimeData.Receiver.Alive;
      for(n=0; n<x.length; n++)
        {
        if(alive[n])
          {
          ix = (int)(0.5 + (x[n]/NearbyDistance)); 
          iy = (int)(0.5 + (y[n]/NearbyDistance)); 
          // No presence check is needed: every alive station inserted its cell in the accumulation
          // pass.
          ne = m_nearHash.get(ix, iy);
          for(Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
            {
            // Cells whose average is NaN or infinite, i.e. cells where no station had picks, set
            // the delay time to 0.
            if(Double.isInfinite(ne.DT[Branch]) || Double.isNaN(ne.DT[Branch])) 
              DelayTimeData.Receiver.setDelayTime(Branch, n, 0);
            else
              DelayTimeData.Receiver.setDelayTime(Branch, n, (float)ne.DT[Branch]);
            }
          }
        }
      }

    if(UpdateShot)
      {
      x = DelayTimeData.Shot.X;
      y = DelayTimeData.Shot.Y;
      alive = DelayTimeData.Shot.Alive;
      for(n=0; n<x.length; n++)
        {
        if(alive[n])
          {
          ix = (int)(0.5 + (x[n]/NearbyDistance)); 
          iy = (int)(0.5 + (y[n]/NearbyDistance)); 
          ne = m_nearHash.get(ix, iy);
          for(Branch=1; Branch <= DelayTimeData.MaxBranch; Branch++)
            {
            if(Double.isInfinite(ne.DT[Branch]) || Double.isNaN(ne.DT[Branch])) 
              DelayTimeData.Shot.setDelayTime(Branch, n, 0);
            else
              DelayTimeData.Shot.setDelayTime(Branch, n, (float)ne.DT[Branch]);
            }
          }
        }
      }

    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    }
  } 

// ==========================================================
public boolean InterpolateUsingInverseSquare = false;

/**
 * Dispatches to the inverse-square or the grid fill; errors are recorded and then rethrown, unlike
 * in smooth, so the caller's catch ends the whole action.
 */
protected	void interpolate(int Branch) throws Exception
  {
  try
    {
    if(InterpolateUsingInverseSquare)
      {
      interpolate_inversesquare(Branch);
      return;
      }
    
    
    interpolate_grid(Branch);

    return;
    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    throw error;
    }
  }

// ===============================

  protected	void interpolate_grid(int Branch) throws Exception
    {
  // Fills low-fold and dead stations from a grid built only from well-sampled alive stations,
  // using the project's minimum branch fold as the threshold.
  try
    {
    DelayTimeData.Shot.Table.row_count();
    DelayTimeData.Receiver.Table.row_count();

    float minAllowedCount;
    minAllowedCount = RefractionStaticsProject.singleton().getMinimumValidBranchPickFold(); 

    // findCountRange sets MaximumCount and MinimumCount on each station set, and they are read
    // right after.
    DelayTimeData.Shot.findCountRange(Branch);
    DelayTimeData.Receiver.findCountRange(Branch);
    float maxCount, minCount, dt, minDT;
    maxCount = Math.max(DelayTimeData.Shot.MaximumCount, DelayTimeData.Receiver.MaximumCount); 
    minCount = Math.min(DelayTimeData.Shot.MinimumCount, DelayTimeData.Receiver.MinimumCount); 
    
    // Nothing is done when every station on the branch has at least 5 picks (nothing needs
    // filling), or when no station exceeds the minimum fold (nothing can serve as control).
    if(minCount>=5) return;    
    if(maxCount <= minAllowedCount) return;
    
    // ======================================

    double[] x;
    double[] y;
    boolean[] alive;
    float[][] w;

    // minDT tracks the smallest delay time seen, capped at 5; it is only printed and reset again
    // before the fill pass.
    minDT = 5;
    m_smoothGrid.interp_ZeroArrays();
    
    x = DelayTimeData.Receiver.X;
    y = DelayTimeData.Receiver.Y;
    alive = DelayTimeData.Receiver.Alive;
    w = DelayTimeData.Receiver.Count;
    
    for(int n=0; n<x.length; n++)
      { 
      // Control points need to be alive with a fold strictly above the minimum; a station whose
      // fold equals the minimum is neither control nor filled.
      if(alive[n] && w[n][Branch] > minAllowedCount)
        {
        dt = DelayTimeData.Receiver.getDelayTime(Branch, n);
        m_smoothGrid.interp_Add(x[n], y[n], dt, w[n][Branch]);
        if(dt < minDT) minDT = dt;
        }
      }

    // ===============

    if(!ComputingShearWaveDelayTimes)
      {
      // Shots are left out of the control set for shear waves, so only receivers shape the surface
      // then.
      x = DelayTimeData.Shot.X;
      y = DelayTimeData.Shot.Y;
      alive = DelayTimeData.Shot.Alive;
      w = DelayTimeData.Shot.Count;
      for(int n=0; n<x.length; n++)
        { 
        if(alive[n] && w[n][Branch] > minAllowedCount)
          {
          dt = DelayTimeData.Shot.getDelayTime(Branch, n);
          m_smoothGrid.interp_Add(x[n], y[n], dt, w[n][Branch]);        
          if(dt < minDT) minDT = dt;
          }
        }
      }
    // The grid is finished before the fill loops read from it.
    m_smoothGrid.interp_Finish(3);

    // =========================================================

    minDT = 5;
    // Stations that are dead or below the minimum fold take the nearest grid value; well-sampled
    // stations keep their solved delay times.
    if(UpdateRec)
      {
      x = DelayTimeData.Receiver.X;
      y = DelayTimeData.Receiver.Y;
      alive = DelayTimeData.Receiver.Alive;
      w = DelayTimeData.Receiver.Count;
      
      for(int n=0; n<x.length; n++)
        {
        if(alive[n]==false || w[n][Branch] < minAllowedCount) 
          {
          dt =  m_smoothGrid.getNearestValue(x[n], y[n]);
          DelayTimeData.Receiver.setDelayTime(Branch, n, dt);       
          if(dt < minDT) minDT = dt;
          }
        }
      }

    if(UpdateShot)
      {
      x = DelayTimeData.Shot.X;
      y = DelayTimeData.Shot.Y;
      alive = DelayTimeData.Shot.Alive;
      w = DelayTimeData.Shot.Count;

      for(int n=0; n<x.length; n++)
        {
        if(alive[n]==false || w[n][Branch] < minAllowedCount) 
          {
          dt =  m_smoothGrid.getNearestValue(x[n], y[n]);
          DelayTimeData.Shot.setDelayTime(Branch, n, dt);
          if(dt < minDT) minDT = dt;
          }
        }
      }

    // Diagnostic output: the smallest filled delay time, or 5 when none was smaller.
    System.err.println("minDt = " + minDT);

    return;
    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    throw error;
    }
  }

  // ===============================

  protected	void interpolate_inversesquare(int Branch) throws Exception
    {
  // Fills low-fold and dead stations from weighted sums over nearby stations, with a fixed minimum
  // fold of 4 instead of the project setting.
  try
    {
    int shotCount, recCount;
    shotCount = DelayTimeData.Shot.Table.row_count();
    recCount = DelayTimeData.Receiver.Table.row_count();

    float minAllowedCount;
    minAllowedCount = 4; 

    DelayTimeData.Shot.findCountRange(Branch);
    DelayTimeData.Receiver.findCountRange(Branch);
    float maxCount, minCount;
    maxCount = Math.max(DelayTimeData.Shot.MaximumCount, DelayTimeData.Receiver.MaximumCount); 
    minCount = Math.min(DelayTimeData.Shot.MinimumCount, DelayTimeData.Receiver.MinimumCount); 
    
    // Same early exits as the grid fill: everything has at least 5 picks, or no station exceeds
    // the fold of 4.
    if(minCount>=5) return;    
    if(maxCount <= minAllowedCount) return;
    
    // ======================================

    float count;
    int row;
    if(this.UpdateRec)
      {
      // Each receiver that is dead or has fewer than 4 picks gets a new value; the others keep
      // theirs.
      for(row=0; row<recCount; row++)
        {
        count = DelayTimeData.Receiver.Count[row][Branch];
        if(count < minAllowedCount || DelayTimeData.Receiver.Alive[row] == false)
          {
          float dt;
          double sum1, sum2;
          double x, y;
          
          x = DelayTimeData.Receiver.X[row];
          y = DelayTimeData.Receiver.Y[row];
          sum1 = 0;
          // The tiny starting divisor makes dt 0 instead of NaN when no station contributes.
          sum2 = 1e-60;
          
          // In shear-wave mode only receivers contribute to a receiver's value.
          if(!ComputingShearWaveDelayTimes)
            {
            // computeInterpolatedDelayTime leaves its numerator and denominator in SumTop and
            // SumBottom, so they must be read before the next call overwrites them.
            DelayTimeData.Shot.computeInterpolatedDelayTime(x,y,minAllowedCount,Branch);
            sum1 += DelayTimeData.Shot.SumTop;
            sum2 += DelayTimeData.Shot.SumBottom;
            }

          DelayTimeData.Receiver.computeInterpolatedDelayTime(x,y,minAllowedCount,Branch);
          sum1 += DelayTimeData.Receiver.SumTop;
          sum2 += DelayTimeData.Receiver.SumBottom;

          dt = (float)(sum1/sum2);
          DelayTimeData.Receiver.setDelayTime(Branch, row, dt);
          }
        }
      }

    // Shot fill always combines shot and receiver sums, even in shear-wave mode.
    if(UpdateShot)
      {
      for(row=0; row<shotCount; row++)
        {
        count = DelayTimeData.Shot.Count[row][Branch];
        if(count < minAllowedCount || DelayTimeData.Shot.Alive[row] == false)
          {
          float dt;
          double sum1, sum2;
          double x, y;
          
          x = DelayTimeData.Shot.X[row];
          y = DelayTimeData.Shot.Y[row];
          sum1 = 0;
          sum2 = 1e-60;
          
          DelayTimeData.Shot.computeInterpolatedDelayTime(x,y,minAllowedCount,Branch);
          sum1 += DelayTimeData.Shot.SumTop;
          sum2 += DelayTimeData.Shot.SumBottom;

          DelayTimeData.Receiver.computeInterpolatedDelayTime(x,y,minAllowedCount,Branch);
          sum1 += DelayTimeData.Receiver.SumTop;
          sum2 += DelayTimeData.Receiver.SumBottom;

          // The ratio of the pooled numerator to the pooled denominator is the weighted mean of
          // the shot and receiver contributions.
          dt = (float)(sum1/sum2);
          DelayTimeData.Shot.setDelayTime(Branch, row, dt);
          }
        }
      }

    return;
    }
  catch (Exception error)
    {
    ExceptionMonitor.add(error);
    throw error;
    }
  
  }

  }
