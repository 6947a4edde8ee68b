/*
 * Iteratively re-estimates refractor velocity per shot, receiver and branch from first-break picks
 * and the current delay times, then smooths the result through the shared grid. Each iteration
 * refreshes corrections and clears the summation arrays. It then scans every live trace with a
 * valid branch and pick, adding a damped velocity estimate to shot and receiver sums with a weight
 * that shrinks as the trace's misfit grows. After the scan, velocities are rebuilt from those sums
 * and, branch by branch, pushed into the grid, interpolated, despiked, smoothed, optionally
 * range-compressed and clipped, and read back. The weighting corner for the next iteration is
 * derived from this iteration's average misfit, and at the end modified flags are set and a
 * history entry is saved.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.Hashtable;

public class Action_DelayTime_PointVelocity extends Action_Base
{
	// ===============================================
	// Paramaters for user
	// ===============================================  
  public boolean ComputeSmoothRadius = true; // Use a fixed smoothing radius rather than the specified smoothing radius
  /**
   * Overwritten in work() from SmoothRadiusWorld, so a value set beforehand is not used.
   */
  public int SmoothRadiusBins = 1; // Smoothing radius for refractor velocity
  public double SmoothRadiusWorld = 1000; // Smoothing radius for refractor velocity
  public float MaxPercentVariation = 15; // Maximum percent variation tolerated by despike
  public boolean ApplyRangeCompression = false; // Range compression
  public double RangeCompression = 2.0; // Factor used for velocity range compression
  public boolean UseErrorCornerFromUser = false; // Use given error corner instead of computing it
  public double UserErrorCorner = 200; // The user corner error (not a percent) if UseErrorCornerFromUser is true
  /**
   * Per-branch clip settings keyed by branch number; the constructor fills branches 1 to 9 with
   * clipping off and bounds of 11 and 111111.
   */
  public Hashtable<Integer, Boolean> hash_vel_apply = new Hashtable<>();
  public Hashtable<Integer, Double> hash_vel_min = new Hashtable<>();
  public Hashtable<Integer, Double> hash_vel_max = new Hashtable<>();
 
// =================================================================================
// Constructor
// =================================================================================
  public Action_DelayTime_PointVelocity()
  {
    RequiresRefractionStaticsProject = true;
    Description = "Refractor velocity update";
    RequiresDelayTimeData = true;
    MemoryRequired = 512; // estimate
    RequiresCompleteTraceTable = false;
    // Marks that this action changes delay-time data.
    DelayTimeDataModified = true;

    for(int b =1; b<10; b++)
    {
      hash_vel_apply.put(b, false);
      hash_vel_min.put(b, 11.0);
      hash_vel_max.put(b, 111111.0);
    }
  }

// ===============================================
//= work
// ===============================================  
  @Override
  public boolean work(IProgressMonitor messageServer)
  {
      try  {
  
      // ===============================================
      //= Stage 1:  Get Needed Variables
      // ===============================================  
        RefractionStaticsProject project = RefractionStaticsProject.singleton();
        TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
        DelayTimeData dtd = project.getDelayTimeData();
        // Velocities are kept per shot and receiver here rather than as a gridded field.
        dtd.set_is_gridded_velocity(false);

        // Anisotropy and dip options are read from the Hasher by key, defaulting to off; they
        // change how delay times are evaluated in the scan.
        boolean includeAnisotropy = Hasher.bool_get("IncludeAnisotropy", false);
        boolean includeDip = Hasher.bool_get("IncludeDip", false);
        
          // The iteration count is clamped to 3..10, so 2 becomes 3 and 12 becomes 10.
          int iterCount = Hasher.int_get("IterationCount", 6);
          iterCount = Math.max(iterCount, 3);
          iterCount = Math.min(iterCount, 10);
  
        long row; // row index into shared traceTable
        int branch; // refraction branch based on slope
        int killed; // killed status of trace. 0 means not killed
        float offset; // trace offset
        float azimuth;
        float pick; // first break time in ms
        int shotRow;
        int recRow;
        float averageError = 0;
        // Initial error corner in ms for the first iteration's weights; later iterations derive it
        // from the average misfit.
        float weightScalar = 100;
        float shotVel;
        float recVel;
        float averageVel;
        float travelTime;
        float shotDT;
        float recDT;
        float weight;
        float error;
        double numValid;
        double sumError;
        // Total rows over all iterations, so the progress percent runs once from 0 to 100 across
        // the whole run.
        double totalRows = 1.0 * iterCount * sharedTraceTable.rowCount();
        double totalRowsViewed = 0;
  
        // Converts the world radius to crossline bins, clamped to 1..300; the 0.1 keeps a zero bin
        // size from dividing by zero. E.g. 1000 with a 25 bin size gives (int)(1000/25.1) = 39.
        SmoothRadiusBins = (int) (SmoothRadiusWorld / (0.1 + DelayTimeData.Grid.crosslineBinSize()));
        SmoothRadiusBins = Math.max(SmoothRadiusBins, 1);
        SmoothRadiusBins = Math.min(SmoothRadiusBins, 300);
  
      // ===============================================
      //= Stage 2:  Perform iterations
      // ===============================================  
       DelayTimeData.Receiver.clearSummationArrays(false);
       // Summation arrays are cleared before the loop and again at the start of each iteration, so
       // sums never carry over between iterations.
       DelayTimeData.Shot.clearSummationArrays(false);
  
        for(int iteration = 1; iteration <= iterCount; iteration++) { // start of iteration
  
          // Corrections are recomputed at the start of each iteration, before the scan reads them.
          UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
          DelayTimeData.Shot.computeUpholeCorrections(method);
          DelayTimeData.Shot.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
          DelayTimeData.Receiver.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
  
          messageServer.setMessage_Level1(String.format("Iteration %d of %d", iteration,iterCount));
          // The tiny start value lets the average error divide safely when no trace qualifies,
          // giving 0.
          numValid = 1.e-10;
          sumError = 0;

          DelayTimeData.Receiver.clearSummationArrays(false);
          DelayTimeData.Shot.clearSummationArrays(false);
  
          // A user corner replaces the derived one at every iteration, not just the first.
          if (UseErrorCornerFromUser) weightScalar = ( float ) UserErrorCorner;
  
        // ===============================================
        //= Stage 3: Scan trace table and compute shot/receiver velocity
        // ===============================================  
         for(row = 0; row < sharedTraceTable.rowCount(); ++row) { // start of table
            totalRowsViewed++;
            offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
            azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
            pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
            branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
            killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);
  
           // Only live traces on branches 1..MaxBranch whose raw pick lies in [0.1, 4000) ms take
           // part.
           if ((killed == 0) && branch>=1 && branch <= DelayTimeData.MaxBranch && pick < 4000 && pick >= 0.1f) {
              shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
              recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);
              shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
              recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
              averageVel = 0.5f * (shotVel + recVel);
              // Straight-ray travel time in ms from offset and the mean of shot and receiver
              // velocity.
              travelTime = 1000 * offset / averageVel;

              // Delay times are negative-clamped to zero, as in the misfit calculation of the pick
              // histogram.
              shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow, azimuth, includeAnisotropy, includeDip);
              shotDT = Math.max(shotDT, 0);
  
              recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow, azimuth, includeAnisotropy, includeDip);
              recDT = Math.max(recDT, 0);
  
              float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
              float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
              float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];
              // Uphole and water-bottom corrections are added to the pick before the misfit is
              // formed.
              pick = pick + upholeCorrection + shotWbCorrection + recWbCorrection;
  
  
                 error = Math.abs( pick - recDT - shotDT - travelTime);
  
                 // Weight is (c/(c+e))^2 for corner c and misfit e: with c = 100, e = 0 gives 1
                 // and e = 100 gives 0.25.
                 weight = weightScalar / (weightScalar + error);
                 weight = weight * weight;
  
                 // Pick minus both delays is the part of the time spent along the refractor.
                 float tempTravelTime = pick-shotDT-recDT;
  
                 // Traces with 20 ms or less of refractor time add nothing to the sums but still
                 // count toward the average error.
                 if (tempTravelTime > 20) { // minimum value to start calculating
                      // Since offset / time is the mean velocity, this is shot plus receiver
                      // velocity, e.g. offset 1500 over 600 ms gives 5000.
                      float velocitySum = 2000.0f*offset / tempTravelTime; // 2 * as it is shot + receiver
                       // ==============
                       // Continue with weighted sums
                       // ==============
  
                      // shot
                       float newShotVel = velocitySum - recVel;
                       // Each side moves only 20% toward its implied value: with shot 2000 and
                       // receiver 2800, the implied shot velocity is 2200 and the damped one 2040.
                       float change = newShotVel - shotVel;
                       newShotVel = shotVel + (0.20f) * change; // only change slowly
                       // Weighted velocity, weight, misfit and count sums are indexed by row and
                       // branch and are later turned into velocities by
                       // computeVelocityUsingArrays.
                       DelayTimeData.Shot.UpdateSum[shotRow][branch] += weight*newShotVel;
                       DelayTimeData.Shot.WeightSum[shotRow][branch] += weight;
                       DelayTimeData.Shot.ErrorSum[shotRow][branch] += error;
                       DelayTimeData.Shot.Count[shotRow][branch] += 1;
  
                       // Receiver
                       float newRecVel = velocitySum - shotVel;
                         change = newRecVel - recVel;
                         newRecVel = recVel + (0.20f) * change; // only change slowly
                         DelayTimeData.Receiver.UpdateSum[recRow][branch] += weight*newRecVel;
                         DelayTimeData.Receiver.WeightSum[recRow][branch] += weight;
                         DelayTimeData.Receiver.ErrorSum[recRow][branch] += error;
                         DelayTimeData.Receiver.Count[recRow][branch] += 1;
                 } // if dt
  
                // Every qualifying trace enters the average error, including those skipped by the
                // 20 ms test.
                numValid += 1; // for stats
                sumError += error;
          } // killed
  
            // Progress text shows the running average error of the current iteration.
            if (row % 50000 == 0) {
          	  String s = String.format("Trace %d of %d, average error = %f", row, sharedTraceTable.rowCount(), (float) (sumError/numValid));
              messageServer.setMessage_Level2(s);
              messageServer.setPercentDone(100.0 * totalRowsViewed / totalRows);
            }
  
          } /* end of row */
  
        // ===============================================
        //= Stage 4: Update shot velocity
        // ===============================================      
          DelayTimeData.Shot.computeVelocityUsingArrays(iteration);
  
        // ===============================================
        //= Stage 5: Update receiver velocity
        // ===============================================      
          DelayTimeData.Receiver.computeVelocityUsingArrays(iteration);
    
        // ===============================================
        //= Stage 6: Smooth velocity through gridded data
        // ===============================================      
          for (int b = 1; b <= DelayTimeData.MaxBranch; b++) {
              // The grid is prepared and zeroed for each branch, then fed both shot and receiver
              // velocities before it is finished and filtered.
              Grid3D g = DelayTimeData.Grid;
              g.interp_Prep();
              g.interp_ZeroArrays();
              DelayTimeData.Shot.updateVelocityGrid(g, b);
              DelayTimeData.Receiver.updateVelocityGrid(g, b);

            // The interp_Finish argument differs between the two modes; only the smoothing radius
            // is user-controlled, through SmoothRadiusBins.
            if (ComputeSmoothRadius) { 
            	g.interp_Finish(5);
            	g.despike(MaxPercentVariation);
              g.smooth(4);
              }
            else { 
            	g.interp_Finish(1);
            	g.despike(MaxPercentVariation);
            	g.smooth(SmoothRadiusBins);
            	}
  
            if (ApplyRangeCompression)
               g.rangeCompression(RangeCompression);
              	
           // Clipping applies only to branches whose apply flag is true, using that branch's min
           // and max with no polygon.
           if (hash_vel_apply.get(b))
           {
        	  double v1 = hash_vel_min.get(b);
        	  double v2 = hash_vel_max.get(b);
        	  g.clip(( float ) v1, ( float ) v2, PolygonUsage.NotUsed, null);
           }
              // Shot and receiver velocities for this branch are replaced by values read back from
              // the filtered grid.
              DelayTimeData.Shot.getVelocityFromGrid(g, b);
              DelayTimeData.Receiver.getVelocityFromGrid(g, b);
          }
  
          // Runs after all branches have been read back from the grid, so it sees the full set of
          // updated branch velocities.
          DelayTimeData.Shot.ensureVelocityIncrease();
          DelayTimeData.Receiver.ensureVelocityIncrease();
  
          // The next corner is three times the average misfit, clamped to 10..150 ms: 20 ms gives
          // 60, and 80 ms gives 240, which is clamped to 150.
          averageError = (float) (sumError / numValid);
          weightScalar = 3 * averageError; // Set corner weight to 3X average error
          weightScalar = Math.max(weightScalar, 10);
          weightScalar = Math.min(weightScalar, 150);
        }
  
      // ===============================================
      //= Stage 7: Finish
      // ===============================================
        DelayTimeData.Shot.Modified_Velocity = true;
        // Velocity, count and error flags are raised on both shots and receivers so each changed
        // array is marked.
        DelayTimeData.Receiver.Modified_Velocity = true;
        DelayTimeData.Shot.Modified_Count = true;
        DelayTimeData.Receiver.Modified_Count = true;

        DelayTimeData.Shot.Modified_Error = true;
        DelayTimeData.Receiver.Modified_Error = true;
    
          // History records the world smoothing radius and the last iteration's average pick
          // error.
          final History hist = project.getDelayTimeData().getHistory();
          hist.addWithTime("Refractor velocity update using current delay times");
          hist.add("Smoothing radius = " + Double.toString(SmoothRadiusWorld));
          hist.add(String.format("Average pick error = %f", averageError));
          hist.save();
  
      }
      catch (Exception error) {
          // Any exception ends the action, records its message as the failure reason and returns
          // false; velocities already updated stay changed.
          ExceptionMonitor.add(error);
          FailureReason = error.getMessage();
          Failed = true;
          return false;
      }
      return true;
  }
}
