/*
 * Estimates how far each shot and receiver has moved from its stored position by repeatedly
 * shifting positions until picked first-break times better agree with delay-time predictions. It
 * then writes distance, azimuth, bad-pick counts and per-branch mean absolute errors into the shot
 * and receiver tables and saves three of those columns to the geometry database. work calls
 * prepArrays to build one Element per shot row and one per receiver row. It then makes five
 * passes: each resets the accumulators, scans the traces to accumulate misfits into both endpoint
 * Elements, and calls updateCurrent to move positions. m_shotList and m_recList are indexed
 * directly by the shot and receiver row numbers stored in the trace table, so prepArrays must run
 * before the trace loop.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_TableDataV2;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

public class Action_DelayTime_GeometryError extends Action_Base
{
    public Action_DelayTime_GeometryError()
    {
        super();
        RequiresRefractionStaticsProject = true;
        Description = "Geometry error prediction";

        RequiresDelayTimeData = true;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = false;
    }

    /**
     * One shot or receiver station, holding its stored and current positions and the accumulators
     * one trace pass fills.
     */
    protected class Element
    {
        public Element() {}
        public int Row;
        public double X, Y; // original locations from the geometry DB
        public double CurrentX, CurrentY; // current computed locations;
        public boolean BadUpdate, BadErrorUpdate = false;

        /**
         * Count starts at 1e-10 rather than zero so the averages in updateCurrent stay finite;
         * after n contributing traces it is about n.
         */
        public double SumX = 0.0, SumY = 0.0, Count = 1e-10;

        /**
         * Both arrays are indexed by branch number 1..MaxBranch; the trace loop never touches slot
         * 0.
         */
        public double[] SumError, BranchCount; //[MaxBranch+1]
        public int BadPickCount = 0;

        /**
         * Writes this element's results into row Row of the given table: zero defaults and raw
         * branch counts first, then real values if the displacement is finite. It returns 1 for a
         * non-finite displacement or an exception and 0 otherwise, and work adds these into
         * numBad. A branch whose mean error falls outside [0, 10000) sets BadErrorUpdate but still
         * returns 0.
         */
        public int computeErrors(Action_TableDataV2 table)
        {
            try
            {
                BadErrorUpdate = false;

                int indexDist = table.Table.column_append("GeomErr_Dist", DataType.Float);
                int indexAz = table.Table.column_append("GeomErr_Az", DataType.Float);
                int indexBadPickCount = table.Table.column_append("DTA_BadPickCount", DataType.Int);

                double dx = CurrentX - X;
                double dy = CurrentY - Y;
                // The 1e-20 keeps the square-root argument positive even when the element has not
                // moved.
                double dist = Math.sqrt(dx*dx + dy*dy + 1e-20);
                double az = 0.0;
                // The azimuth is only taken for shifts over one unit, so sub-unit jitter reports
                // azimuth 0.
                if(dist > 1.0)
                    az = Math.atan2(dy, dx);

                table.Table.putInt(Row, indexBadPickCount, BadPickCount);

                table.Table.putDouble(Row, indexDist, 0.0);
                table.Table.putDouble(Row, indexAz, 0.0);
                for(int b=1; b<=DelayTimeData.MaxBranch; b++)
                {
                    table.Table.putDouble(Row, table.IndexError[b], 0.0);
                    // The (int) cast drops the 1e-10 seed, so a count of 3 + 1e-10 is stored as 3.
                    table.Table.putDouble(Row, table.IndexCount[b], (int)BranchCount[b]);
                }

                // bad stuff...
                boolean bad = Double.isInfinite(dist) || Double.isNaN(dist) ||
                    Double.isInfinite(dx) || Double.isNaN(dx) ||
                    Double.isInfinite(dy) || Double.isNaN(dy);
                if(!bad)
                {
                    table.Table.putDouble(Row, indexDist, dist);
                    table.Table.putDouble(Row, indexAz, az);
                    for(int b=1; b<=DelayTimeData.MaxBranch; b++)
                    {
                        // Each branch is zeroed again before the check, so a branch that fails the
                        // test ends with error 0 and count 0 rather than the earlier raw count.
                        table.Table.putDouble(Row, table.IndexError[b], 0.0);
                        table.Table.putDouble(Row, table.IndexCount[b], 0.0);
                        bad = Double.isInfinite(SumError[b]) || Double.isNaN(SumError[b]) ||
                            Double.isInfinite(BranchCount[b]) || Double.isNaN(BranchCount[b]);
                        if(!bad)
                        {
                            // Mean absolute residual for the branch. For example, SumError 30 over
                            // BranchCount 3 + 1e-10 gives about 10 ms. A branch with no traces
                            // gives 0 / 1e-10 = 0.
                            double error = (SumError[b])/BranchCount[b];
                            if(error >= 0.0 && error < 10000.0)
                            {
                                table.Table.putDouble(Row, table.IndexError[b], error);
                                table.Table.putDouble(Row, table.IndexCount[b], (int)BranchCount[b]);
                            }
                            else{
                                BadErrorUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    BadErrorUpdate = true;
                    return 1;
                }
                return 0;
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
                return 1;
            }
        }
        /**
         * Must run before each pass, because the trace loop only adds to these sums. Seeding
         * branch counts at 1e-10 keeps the later division in computeErrors from dividing by zero.
         */
        public void resetCount()
        {
            try
            {
                BadPickCount = 0;
                SumX = 0.0;
                SumY = 0.0;
                Count = 1e-10;
                for(int b=0; b<SumError.length; b++)
                {
                    SumError[b] = 0.0;
                    BranchCount[b] = 1e-10;
                }
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Moves the current position by half of the mean suggested shift. It does so only when
         * Count exceeds 4.5, which means at least five traces contributed in this pass. Example:
         * SumX = -40 over Count 5 gives dx = -8, so CurrentX moves by -4.
         */
        public void updateCurrent()
        {
            try
            {
                if(Count > 4.5)
                {
                    double dx = SumX/Count;
                    double dy = SumY/Count;

                    BadUpdate = Double.isInfinite(dy) || Double.isNaN(dy) || Double.isInfinite(dx) || Double.isNaN(dx);

                    if(!BadUpdate)
                   {
                        // Each axis step is clamped to ±1000 before halving, so one pass moves an
                        // element at most 500 units per axis.
                        dx = Math.max(dx, -1000.0);
                        dx = Math.min(dx, 1000.0);
                        dy = Math.max(dy, -1000.0);
                        dy = Math.min(dy, 1000.0);

                        CurrentX += 0.5*dx;
                        CurrentY += 0.5*dy;
                    }
                    else{
                        // A non-finite mean throws away all earlier movement and returns the
                        // element to its stored position.
                        CurrentX = X;
                        CurrentY = Y;
                    }
                }
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }

    protected ArrayList<Element> m_shotList = new ArrayList<Element>();
    protected ArrayList<Element> m_recList = new ArrayList<Element>();

    /**
     * Allocates the branch arrays for every element, which resetCount then seeds. It returns false
     * and marks the action failed if any table access throws.
     */
    protected boolean prepArrays()
    {
        try
        {
            for(int row=0; row<DelayTimeData.Shot.Table.row_count(); row++)
            {
                Element e = new Element();
                e.Row = row;
                e.SumError = new double[DelayTimeData.MaxBranch+1];
                e.BranchCount = new double[DelayTimeData.MaxBranch+1];
                e.X = DelayTimeData.Shot.X[row];
                e.Y = DelayTimeData.Shot.Y[row];
                e.CurrentX = e.X;
                e.CurrentY = e.Y;
                m_shotList.add(e);
            }
            for(int row=0; row<DelayTimeData.Receiver.Table.row_count(); row++)
            {
                Element e = new Element();
                e.Row = row;
                e.SumError = new double[DelayTimeData.MaxBranch+1];
                e.BranchCount = new double[DelayTimeData.MaxBranch+1];
                e.X = DelayTimeData.Receiver.X[row];
                e.Y = DelayTimeData.Receiver.Y[row];
                e.CurrentX = e.X;
                e.CurrentY = e.Y;
                m_recList.add(e);
            }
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

    @Override
    public boolean work(IProgressMonitor messageServer) {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            TraceTable_Huge sharedTraceTable = DelayTimeData.SharedTraceTable;
            DelayTimeData dtd = project.getDelayTimeData();

            // Both flags are passed through to getDelayTime for every trace.
            boolean includeAnisotropy = Hasher.bool_get("IncludeAnisotropy", false);
            boolean includeDip = Hasher.bool_get("IncludeDip", false);

            this.prepArrays();

            // loop over traces, updating positions
            int numIter = 5;
            // Total trace visits over all passes; the progress percentage is measured against
            // this.
            double totalRows = numIter*sharedTraceTable.rowCount();
            long numScanned = 0;
            for(int iter=0; iter<numIter; iter++)
            {
                // reset count...
                for(Element e : m_recList)
                    e.resetCount();
                for(Element e : m_shotList)
                    e.resetCount();

                int numBigErrors = 0;

                for(long row=0; row<sharedTraceTable.rowCount(); row++)
                {
                    float pick = sharedTraceTable.getFloat(row, DelayTimeData.IndexUserPick);
                    int branch = sharedTraceTable.getInt(row, DelayTimeData.IndexBranchUser);

                    // Only traces with a user branch in 1..MaxBranch and a pick in [5.1, 6000) ms
                    // take part.
                    if(branch >= 1 && branch <= DelayTimeData.MaxBranch && pick >= 5.1f && pick < 6000.0f)
                    {
                        int shotRow = sharedTraceTable.getInt(row, DelayTimeData.IndexShotRow);
                        int recRow = sharedTraceTable.getInt(row, DelayTimeData.IndexRecRow);

                        Element shotElem = m_shotList.get(shotRow);
                        Element recElem = m_recList.get(recRow);

                        double sx = shotElem.CurrentX, sy = shotElem.CurrentY;
                        double rx = recElem.CurrentX, ry = recElem.CurrentY;
                        double dx = rx - sx, dy = ry - sy;
                        // The 1e-10 keeps the offset non-zero when shot and receiver currently
                        // coincide.
                        double offset = Math.sqrt(1e-10 + dx*dx + dy*dy);
                        double azimuth = Math.atan2(dy, dx);
                        // times are in millisec
                        float shotVel = DelayTimeData.Shot.getVelocity(branch, shotRow);
                        float recVel = DelayTimeData.Receiver.getVelocity(branch, recRow);
                        float averageVel = 0.5f*(shotVel + recVel);
                        // Converts offset over mean velocity from seconds to ms. For example, 2000
                        // units at 2000 units/s gives 1000 ms. With UseGriddedVelocity set, this
                        // value is replaced by the grid travel time between the current positions.
                        float travelTime = 1000.0f*(float)offset/averageVel;
                        if(UseGriddedVelocity)
                            travelTime = dtd.grid_time_noanisotropy(branch, sx, sy, rx, ry);

                        float shotDT = DelayTimeData.Shot.getDelayTime(branch, shotRow, azimuth, includeAnisotropy, includeDip);
                        // Negative delay times are clamped to zero so they cannot raise the
                        // predicted time.
                        shotDT = Math.max(shotDT, 0.0f);
                        float recDT = DelayTimeData.Receiver.getDelayTime(branch, recRow, azimuth, includeAnisotropy, includeDip);
                        recDT = Math.max(recDT, 0.0f);

                        float upholeCorrection = DelayTimeData.Shot.UpholeCorrectionTime[shotRow][branch];
                        pick += upholeCorrection;
                        // The residual is positive when the uphole-corrected pick arrives later
                        // than delay times plus travel time predict.
                        float error = pick - recDT - shotDT - travelTime;
                        // A residual over 20 ms counts as one bad pick against both the shot and
                        // the receiver.
                        if(error > 20.0f)
                        {
                            shotElem.BadPickCount++;
                            recElem.BadPickCount++;
                        }

                        // Residuals of 3000 ms or more are left out of every sum and only counted
                        // in numBigErrors.
                        if(Math.abs(error) < 3000.0f)
                        {
                            shotElem.SumError[branch] += Math.abs(error);
                            shotElem.BranchCount[branch] += 1;
                            recElem.SumError[branch] += Math.abs(error);
                            recElem.BranchCount[branch] += 1;

                            // estimate offsets along branch for the error
                            double shotDist = 0.001*error*shotVel; // times are in millisec
                            // The azimuth points from shot to receiver. Subtracting here and
                            // adding for the receiver pushes both stations apart on a late pick
                            // and pulls them together on an early one.
                            shotElem.SumX -= (shotDist*Math.cos(azimuth));
                            shotElem.SumY -= (shotDist*Math.sin(azimuth));
                            shotElem.Count++;

                            double recDist = 0.001*error*recVel;
                            recElem.SumX += (recDist*Math.cos(azimuth));
                            recElem.SumY += (recDist*Math.sin(azimuth));
                            recElem.Count++;
                        }
                        else{
                            numBigErrors++;
                        }
                    }
                    numScanned++;
                    if(numScanned%50000 == 0)
                    {
                        // Progress is reported every 50000 traces scanned.
                        messageServer.setPercentDone(100.0*numScanned/totalRows);
                    }
                }

                // update positions
                for(Element e : m_shotList)
                    e.updateCurrent();
                for(Element e : m_recList)
                    e.updateCurrent();

                System.out.println("numBigErrors = " + numBigErrors);


            } // numIter;
            messageServer.setPercentDone(0.0);

            // compute errors
            int numBad = 0;

            // All per-element results are computed into the table before the columns are copied to
            // the geometry database.
            for(Element e : m_shotList)
                numBad += e.computeErrors(DelayTimeData.Shot);
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Shot.Table, "GeomErr_Dist");
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Shot.Table, "GeomErr_Az");
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Shot.Table, "DTA_BadPickCount");

            for(Element e : m_recList)
                numBad += e.computeErrors(DelayTimeData.Receiver);
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Receiver.Table, "GeomErr_Dist");
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Receiver.Table, "GeomErr_Az");
            project.geometryDatabase().writeColumnContentsToDatabase(DelayTimeData.Receiver.Table, "DTA_BadPickCount");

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
