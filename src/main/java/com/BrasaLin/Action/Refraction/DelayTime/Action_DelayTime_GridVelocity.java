/*
 * Builds a gridded refractor-velocity model for each branch by repeatedly fitting corrected picked
 * travel times. It first switches the delay-time data into gridded-velocity mode. Then, for each
 * of one to five iterations, it prepares every branch grid, recomputes uphole and water-bottom
 * corrections, and feeds each usable trace's travel time into grid_velocity_update. After each
 * iteration it finishes each branch grid, optionally range-compresses its velocity grid, and
 * pushes grid velocities back into the tables. A history entry is saved once, after all
 * iterations.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_DelayTime_GridVelocity extends Action_Base
{


    public boolean ComputeSmoothRadius = true;
    public int SmoothRadius = 1;

    public boolean ApplyRangeCompression = false;
    public double RangeCompression = 2.0;

    public boolean ApplyVelocityLimits = false;
    public double VelocityMin = 30.0;
    public double VelocityMax = 30000.0;



    public Action_DelayTime_GridVelocity()
    {
        super();
        RequiresRefractionStaticsProject = true;
        Description = "Gridded refractor velocity analysis";

        RequiresDelayTimeData = true;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = false;

        // Marks this action as one that changes the delay-time data.
        DelayTimeDataModified = true;
    }




    @Override
    public boolean work(IProgressMonitor messageServer) {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
            DelayTimeData dtd = project.getDelayTimeData();

            dtd.set_is_gridded_velocity(true);

            // how many iterations of the velocity grid
            int iterCount = Hasher.int_get("IterationCount", 2);
            // The iteration count is held to 1..5; for example, 0 becomes 1 and 9 becomes 5.
            iterCount = Math.max(iterCount, 1);
            iterCount = Math.min(iterCount, 5);

            // loop over traces, updating velocity grid
            double totalRows = 1.0*iterCount*sharedTraceTable.rowCount();
            double totalRowsViewed = 0.0;


            for(int iteration=1; iteration<=iterCount; iteration++)
            {
                // loop over branches
                for(int b=1; b<=DelayTimeData.MaxBranch; b++)
                    dtd.grid_prep_velocity_update(b);

                // loop over traces
                double numValid = 1e-10;
                double sumError = 0.0f;

                // Uphole and water-bottom corrections are recomputed at the start of every
                // iteration, before the trace loop reads them.
                UpholeCorrection.Method method = project.getUpholeCorrectionMethod();
                DelayTimeData.Shot.computeUpholeCorrections(method);

                DelayTimeData.Shot.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());
                DelayTimeData.Receiver.computeWaterBottomCorrections(project.getWaterDepthCorrectionMethod());

                for(long row=0; row<sharedTraceTable.rowCount(); row++)
                {
                    totalRowsViewed += 1.0;

                    float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                    int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                    int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                    // Only unkilled traces with a branch in 1..MaxBranch and a pick in [0.1, 4000)
                    // ms are fed to the grid.
                    if(killed==0 && branch >= 1 && branch <= DelayTimeData.MaxBranch && pick < 4000.0f && pick >= 0.1f)
                    {
                        int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                        int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                        double sx = DelayTimeData.Shot.X[shotRow], sy = DelayTimeData.Shot.Y[shotRow];
                        double rx = DelayTimeData.Receiver.X[recRow], ry = DelayTimeData.Receiver.Y[recRow];

                        // Delay times are taken at azimuth 0 with anisotropy and dip turned off,
                        // then clamped to be non-negative.
                        float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow, 0.0, false, false);
                        shotDT = Math.max(shotDT, 0.0f);
                        float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow, 0.0, false, false);
                        recDT = Math.max(recDT, 0.0f);
                        float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];

                        float shotWbCorrection = DelayTimeData.Shot.WaterBottomCorrectionTime[shotRow][branch];
                        float recWbCorrection = DelayTimeData.Receiver.WaterBottomCorrectionTime[recRow][branch];

                        pick = pick + upholeCorrection + shotWbCorrection + recWbCorrection;
                        // The corrected pick minus both delay times leaves the refractor travel
                        // time that the grid is fitted to.
                        float picked_travel_time = pick - shotDT - recDT;



                        // The returned error is only used to build the running average that the
                        // progress message shows.
                        float error = dtd.grid_velocity_update(branch, sx, sy, rx, ry, picked_travel_time, 50.0f);

                        numValid++;
                        sumError += error;

                    }
                    // messages
                    if(row%50000 == 0)
                    {
                        String s = String.format("Trace %d of %d, average error = %f", row, sharedTraceTable.rowCount(), (float)(sumError/numValid));
                        messageServer.setMessage_Level2(s);
                        messageServer.setPercentDone(100.0*totalRowsViewed/totalRows);
                    }
                }

                for(int b=1; b<=DelayTimeData.MaxBranch; b++)
                {
                    dtd.grid_velocity_update_finish(b, 40.0f, 20.0f);

                    // range compression
                    if(this.ApplyRangeCompression)
                    {
                        // Range compression is applied only to the "Velocity" grid of the current
                        // branch, after grid_velocity_update_finish.
                        dtd.grid(b, "Velocity").range_compression(this.RangeCompression);
                    }

                    dtd.grid_update_velocity_in_tables();
                 }
            }
            /// eventlog
                History hist = project.getDelayTimeData().getHistory();
                hist.addWithTime("Grid-based refractor velocity computation  ");
                hist.save();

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
