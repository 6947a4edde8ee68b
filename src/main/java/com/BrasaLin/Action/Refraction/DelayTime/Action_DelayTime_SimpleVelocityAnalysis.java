/*
 * Estimates the velocity of one user-chosen refractor branch with a grid-based straight-line fit
 * of pick time against offset. A trace-table row is fitted only if it is unkilled, belongs to that
 * branch, has a plausible pick and offset, and gives an offset/pick velocity inside unit-dependent
 * bounds. Such rows are added to the grid bin at their midpoint. The fitted slope is turned into
 * velocity, smoothed, optionally compressed and clipped, and copied into the shot and receiver
 * tables. The tables are then forced to increase with depth and the velocity grids are rebuilt
 * from them. A history line records the run.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class Action_DelayTime_SimpleVelocityAnalysis extends Action_Base
{
    // action settings
    public boolean ComputeSmoothRadius = true;
    /**
     * Used only when ComputeSmoothRadius is false.
     */
    public int SmoothRadius = 1;
    public boolean ApplyRangeCompression = false;
    public double RangeCompression = 2.0;
    public boolean ApplyVelocityLimits = false;
    public double VelocityMin = 30.0;
    public double VelocityMax = 30000.0;


    public Action_DelayTime_SimpleVelocityAnalysis()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Simple refractor velocity analysis";
        RequiresDelayTimeData = true;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = false;
        DelayTimeDataModified = true;
    }

    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // get reasonable velocities
            double maxVel = 29000.0;
            double minVel = 400.0;
            // In metric projects the bounds become about 9355 and 129.
            if(!project.units_feet()) {maxVel /= 3.1; minVel /= 3.1;}

            TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
            Hasher.string_get("PickVersion", "FBP_User");
            int branch = Hasher.int_get("Branch", 1);
            // Branch numbers run from 1 to DelayTimeData.MaxBranch. Anything else fails before the
            // grid is touched.
            if(branch < 1 || branch > DelayTimeData.MaxBranch) {
                FailureReason = "Branch number not valid";
                Failed = true;
                return false;
            }
            Grid3D grid = DelayTimeData.Grid;
            grid.linearFit_Prep();

            int numBadVel = 0;
            for(long row=0; row<sharedTraceTable.rowCount(); row++) {
                int b = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);
                float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                float off = sharedTraceTable.getFloat(row, DelayTimeData.IndexOffset);
                int killed = sharedTraceTable.getInt(row, DelayTimeData.IndexKilled);

                // trace is valid
                if(!(killed == 0 && branch == b && pick >= 0.1f && pick < 6000.0f && off >= 10.0f)) {continue;}

                // For example, offset 3000 and pick 1500 ms give 2000 per second.
                double vel = 1000.0 * off / pick;
                if(vel < minVel || vel > maxVel) {numBadVel++; continue;}

                // row,col expected here, but i,c actually used, at least for grid based velocity
                int midX = sharedTraceTable.getInt(row, DelayTimeData.IndexMidX);
                int midY = sharedTraceTable.getInt(row, DelayTimeData.IndexMidY);

                // Every accepted row adds with weight 1 to the bin at its midpoint.
                grid.linearFit_Add(midX, midY, off, pick, 1);
            }

            System.out.println("numBadVel = " + numBadVel);

            int smoothRadius;
            // With the computed option the fit uses 7.0 and a fixed radius of 5, so the
            // SmoothRadius field is ignored.
            if(ComputeSmoothRadius) {
                grid.linearFit_Compute(7.0, true);
                smoothRadius = 5;
            } else {
                grid.linearFit_Compute(2.0, true);
                smoothRadius = SmoothRadius;
            }

            float [][]data = grid.data();
            float [][]alpha = grid.Alpha;
            int nx = grid.numInline();
            int ny = grid.numCrossline();

            // convert alpha to velocty
            for(int x=0; x<nx; x++) {
                for(int y=0; y<ny; y++) {
                    // Alpha is the fitted slope in milliseconds per unit offset, so 1000 / alpha
                    // is the velocity. For example, alpha 0.5 gives 2000. A zero slope gives float
                    // infinity.
                    data[x][y] = 1000.0f / alpha[x][y];
                }
            }
            // Smoothing runs before range compression and clipping, so the limits apply to the
            // smoothed values.
            grid.smooth(smoothRadius);

            // compute and set velocities on grid
            if(ApplyRangeCompression) {grid.rangeCompression(RangeCompression);}
            if(ApplyVelocityLimits) {grid.clip((float) VelocityMin, (float) VelocityMax, PolygonUsage.NotUsed, null);}
            DelayTimeData.Shot.getVelocityFromGrid(grid, branch);
            DelayTimeData.Receiver.getVelocityFromGrid(grid, branch);

            // make sure velocities increase with depth
            DelayTimeData.Shot.ensureVelocityIncrease();
            DelayTimeData.Receiver.ensureVelocityIncrease();

            // update tables after increasing V
            DelayTimeData.Shot.update_table_velocity();
            DelayTimeData.Receiver.update_table_velocity();

            // rebuild velocity grids from the tables
            project.getDelayTimeData().grid_create_all_velocity_grids_from_tables();

            // flag velocity changes
            DelayTimeData.Shot.Modified_Velocity = true;
            DelayTimeData.Receiver.Modified_Velocity = true;

            // write history
            History hist = project.getDelayTimeData().getHistory();
            hist.addWithTime("Simple, grid-based refractor velocity computation for branch " + Integer.toString(branch));
            hist.save();

            return true;

        } catch(Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
