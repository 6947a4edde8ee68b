/*
 * Refines shot and receiver refractor velocities for every branch by iterating on travel-time
 * error. Each pass recomputes uphole and water-bottom corrections, then walks every trace-table
 * row. It compares the corrected pick minus both delay times with offset divided by the mean of
 * the shot and receiver velocities, and adds weighted line-fit sums per shot and receiver row and
 * branch. The tables fit new velocities from those sums. For each branch, the shared grid gathers
 * both tables, is finished, optionally clipped, despiked and smoothed, and writes back to the
 * tables. The next pass's outlier weight comes from this pass's average error.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.Hashtable;

public class Action_DelayTime_VelocityGradient extends Action_Base
{
    public Action_DelayTime_VelocityGradient()
    {
        // important or helpful stuff
        RequiresRefractionStaticsProject = true;
        Description = "Refractor velocity gradient analysis ";
        RequiresDelayTimeData = true;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = false;
        DelayTimeDataModified = true;

        // initialize lists
        for(int b=1; b<10; b++) {
            hash_vel_apply.put(b, false);
            hash_vel_min.put(b, 11.0);
            hash_vel_max.put(b, 111111.0);
        }

    }

    // control parameters
    public boolean ComputeSmoothRadius = true;
    public int SmoothRadiusBins = 1;
    public double SmoothRadiusWorld = 1000.0;
    /**
     * Passed to grid.despike as a percentage.
     */
    public float MaxPercentVariation = 30.0f;
    public boolean UseErrorCornerFromUser = false;
    /**
     * When enabled, this value replaces the error-driven weight scalar at the start of every
     * iteration.
     */
    public double UserErrorCorner = 200.0;

    // per-branch velocity limits
    public Hashtable<Integer, Boolean> hash_vel_apply = new Hashtable<>();
    public Hashtable<Integer, Double> hash_vel_min = new Hashtable<>();
    public Hashtable<Integer, Double> hash_vel_max = new Hashtable<>();

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;

            // control parameters
            int iterCount = Hasher.int_get("IterationCount", 1);
            // The iteration count is clamped to 1 through 10.
            iterCount = Math.max(iterCount, 1);
            iterCount = Math.min(iterCount, 10);
            final boolean includeAnisotropy = Hasher.bool_get("IncludeAnisotropy", false);
            final boolean includeDip = Hasher.bool_get("IncludeDip", false);
            Hasher.bool_get("AllowFlipFlop", false);

            // convert the smooth radius from world units to bins
            SmoothRadiusBins = (int) (SmoothRadiusWorld / (0.1 + DelayTimeData.Grid.crosslineBinSize()));
            SmoothRadiusBins = Math.max(SmoothRadiusBins, 1);
            SmoothRadiusBins = Math.min(SmoothRadiusBins, 300);

            // starting error corner value
            float weightScalarMax = 20.0f;
            float weightScalarMin = 5.0f;
            float scale = (weightScalarMax - weightScalarMin) / (1 - iterCount);
            float shift = weightScalarMax - scale;

            // message counters
            double totalRows = 1.0 * iterCount * sharedTraceTable.rowCount();
            double totalRowsViewed = 0.0;
            // The first pass uses 100 unless the user value is enabled. Later passes use the value
            // derived from the previous pass's average error.
            float weightScalar = 100.0f;
            float averageError = 0.0f;

            // reset the summation arrays in both tables
            DelayTimeData.Receiver.clearSummationArrays(false);
            DelayTimeData.Shot.clearSummationArrays(false);

            // ITERATION LOOP
            for(int iteration=1; iteration<=iterCount; iteration++) {

                // uphole corrections
                UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
                DelayTimeData.Shot.computeUpholeCorrections(method);

                // update water bottom correction times based on GUI parameter
                DelayTimeData.Shot.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
                DelayTimeData.Receiver.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());

                // start the next velocity update iterations
                messageServer.setMessage_Level1(String.format("Iteration %d of %d", iteration, iterCount));
                double numValid = 1.0e-10;
                double sumError = 0.0;

                // reset arrays for this iteration (need following if there is more than one iteration)
                DelayTimeData.Receiver.clearSummationArrays(false);
                DelayTimeData.Shot.clearSummationArrays(false);
                if(UseErrorCornerFromUser) {weightScalar = (float) UserErrorCorner;}

                for(long row=0; row<sharedTraceTable.rowCount(); row++) {

                    totalRowsViewed += 1.0;

                    float offset = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
                    float azimuth = sharedTraceTable.getFloat(row, DelayTimeData.IndexAzimuth);
                    float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                    int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                    int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                    // only use valid branch number
                    if(killed == 0 && branch >= 1 && branch <= DelayTimeData.MaxBranch && pick < 6000.0f && pick >= 1.0f) {

                        int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                        int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                        // predicted travel times
                        float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
                        float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
                        float averageVel = 0.5f * (shotVel + recVel);
                        // For example, offset 2000 with shot and receiver velocities of 1800 and
                        // 2200 gives a mean of 2000 and a predicted time of 1000 ms.
                        float predictedTravelTime = 1000.0f * offset / averageVel;

                        // delay times from the tables
                        float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow, azimuth, includeAnisotropy, includeDip);
                        shotDT = Math.max(shotDT, 0.0f);  // use zero for missing rows and out-of-range
                        float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow, azimuth, includeAnisotropy, includeDip);
                        recDT = Math.max(recDT, 0.0f);  // use zero for missing rows and out-of-range

                        // get uphole correction and water-bottom correction times for this recording delay time
                        float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
                        float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
                        float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];

                        // now pick minus delay times minus corrections equals travel time
                        pick = pick + upholeCorrection + shotWbCorrection + recWbCorrection;

                        float error = Math.abs(pick - recDT - shotDT - predictedTravelTime);
                        // Weight falls as the error grows relative to weightScalar. With a scalar
                        // of 100, an error of 0 gives 1 and an error of 100 gives 0.5, which
                        // squares to 0.25.
                        float weight = weightScalar / (weightScalar + error);
                        weight *= weight;  // limits outliers a bit better
                        float pickedTravelTime = pick - shotDT - recDT;
                        // Rows whose remaining travel time is 20 ms or less add nothing to the fit
                        // sums, but their error still counts toward the average below.
                        if(pickedTravelTime > 20.0f) {

                            // Delta is positive when the model predicts a longer time than was
                            // picked. The sums that follow are those of a weighted straight-line
                            // fit of delta against offset.
                            float delta = 0.001f * (predictedTravelTime - pickedTravelTime);  // in seconds

                            // shot-based sums
                            DelayTimeData.Shot.SlopeSumV[shotRow][branch] += weight * delta;
                            DelayTimeData.Shot.SlopeSumXV[shotRow][branch] += weight * offset * delta;
                            DelayTimeData.Shot.SlopeSumXX[shotRow][branch] += weight * offset * offset;
                            DelayTimeData.Shot.SlopeSumX[shotRow][branch] += weight * offset;
                            DelayTimeData.Shot.SlopeSumW[shotRow][branch] += weight;
                            DelayTimeData.Shot.ErrorSum[shotRow][branch] += error;
                            DelayTimeData.Shot.Count[shotRow][branch] += 1;

                            // receiver-based sums
                            DelayTimeData.Receiver.SlopeSumV[recRow][branch] += weight * delta;
                            DelayTimeData.Receiver.SlopeSumXV[recRow][branch] += weight * offset * delta;
                            DelayTimeData.Receiver.SlopeSumXX[recRow][branch] += weight * offset * offset;
                            DelayTimeData.Receiver.SlopeSumX[recRow][branch] += weight * offset;
                            DelayTimeData.Receiver.SlopeSumW[recRow][branch] += weight;
                            DelayTimeData.Receiver.ErrorSum[recRow][branch] += error;
                            DelayTimeData.Receiver.Count[recRow][branch] += 1;
                        }

                        // numValid starts at 1e-10, so the averages never divide by zero even when
                        // no row is valid.
                        numValid += 1.0;
                        sumError += error;
                    }

                    // messages
                    if(row % 50000L == 0L) {
                        String s = String.format("Trace %d of %d, average error = %f", row,
                                sharedTraceTable.rowCount(), (float) (sumError / numValid));
                        messageServer.setMessage_Level2(s);
                        messageServer.setPercentDone(100.0 * totalRowsViewed / totalRows);
                    }

                }  // end trace loop

                // update both shot and receiver velocities using linear fit
                DelayTimeData.Shot.computeVelocityUsingLinearFit();
                DelayTimeData.Receiver.computeVelocityUsingLinearFit();

                // loop over branches to update grids from the two tables
                for(int branch=1; branch <= DelayTimeData.MaxBranch; branch++) {

                    // reset grid to prepare for update of shot and receiver source and receiver data
                    Grid3D grid = DelayTimeData.Grid;
                    grid.interp_Prep();
                    grid.interp_ZeroArrays();

                    // add in shot and receiver data, using slope-valid data preference
                    DelayTimeData.Shot.updateVelocityGrid_SlopeValid(grid, branch);
                    DelayTimeData.Receiver.updateVelocityGrid_SlopeValid(grid, branch);

                    // perform finish operations for grid, compute and apply smooth radius as needed
                    int radius = SmoothRadiusBins;
                    if(ComputeSmoothRadius) {
                        // The radius is two bins plus twice the branch's maximum offset in inline
                        // bins, clamped to 4 through 40. For example, offset 600 with 55-unit bins
                        // gives 2 + 2 × 10 = 22. This option also selects interp_Finish(2) instead
                        // of 1.
                        radius = 2 + 2 * (int) (DelayTimeData.BranchMaxOffset[branch] / grid.inlineBinSize());
                        radius = Math.max(4, radius);
                        radius = Math.min(40, radius);

                        grid.interp_Finish(2);
                    } else {
                        grid.interp_Finish(1);
                    }

                    // limit velocities on request
                    if(hash_vel_apply.get(branch)) {
                        double v1 = hash_vel_min.get(branch);
                        double v2 = hash_vel_max.get(branch);
                        grid.clip((float) v1, (float) v2, PolygonUsage.NotUsed, null);
                    }

                    // apply manual despiker to help eliminate spikes
                    grid.despike(MaxPercentVariation);

                    // apply then update the velocity cube
                    System.out.println("Action_DelayTime_VelocityGradient radius = " + Integer.toString(radius));
                    grid.smooth(radius);

                    // have grid update tables
                    DelayTimeData.Shot.getVelocityFromGrid(grid, branch);
                    DelayTimeData.Receiver.getVelocityFromGrid(grid, branch);
                }


                // update average error for this iteration
                averageError = (float) (sumError / numValid);
                // For example, an average error of 20 ms gives a scalar of 60. An average of 2
                // gives 6, which is raised to 10, and anything above 50 is capped at 150.
                weightScalar = 3.0f * averageError;
                weightScalar = Math.max(weightScalar, 10.0f);
                weightScalar = Math.min(weightScalar, 150.0f);

                // make sure velocities increase with depth
                DelayTimeData.Shot.ensureVelocityIncrease();
                DelayTimeData.Receiver.ensureVelocityIncrease();

            }  // end iteration loop

            // flag modifications
            DelayTimeData.Shot.Modified_Velocity = true;
            DelayTimeData.Receiver.Modified_Velocity = true;
            DelayTimeData.Shot.Modified_Count = true;
            DelayTimeData.Receiver.Modified_Count = true;
            DelayTimeData.Shot.Modified_Error = true;
            DelayTimeData.Receiver.Modified_Error = true;

            // write history
            History hist = project.getDelayTimeData().getHistory();
            hist.addWithTime("Refractor velocity update error gradient method");
            // Only the last iteration's average error is recorded.
            hist.add(String.format("Average pick error = %f", averageError));
            hist.save();

            // done
            return true;

        } catch(Exception error) {
            // Any failure is recorded, and its message becomes the action's failure reason.
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
