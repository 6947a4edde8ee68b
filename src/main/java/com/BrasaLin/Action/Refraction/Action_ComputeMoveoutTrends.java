/*
 * Builds moveout trend curves (average first-break pick time against offset) for cells of a square
 * midpoint grid. preliminaryScan creates a cell for each grid node that has picks and records
 * counts and maxima. prepJunk then marks the cells with enough picks as valid and sizes their
 * offset-bin arrays. work then runs five updateScan passes, each down-weighting picks far from the
 * previous pass's averages, and finally saves the well-filled bins as the project's trend data.
 * The grid map and per-bin radius array are shared by all these steps, so they must run in that
 * order.
 */
package com.BrasaLin.Action.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

public class Action_ComputeMoveoutTrends extends Action_Base
{

    //----------------------------------------------
    // Location  (Inner class)
    //----------------------------------------------
    protected class Location
    {
        public double X;
        public double Y;

        public int Count = 0;             // Number of picked traces in location

        /**
         * Running maxima over every pick mapped to this cell; updateScan keeps adding to these and
         * to Count, but only prepJunk reads them.
         */
        public double MaxOffset=0;
        public double MaxTime=0;

        /**
         * Set by prepJunk; only valid cells accumulate offset bins in updateScan.
         */
        public boolean Valid=false;

        public double [] AverageTime;
        public double [] SumTime;
        public double [] SumWeight;
        public int [] BinCount;

        public void allocate(int numOffsetBins)
        {
            AverageTime = new double [numOffsetBins];
            SumTime = new double [numOffsetBins];
            SumWeight = new double[numOffsetBins];
            BinCount = new int [numOffsetBins];
        }

        /**
         * Only bins with more than 20 picks get a new average; the others keep their earlier
         * value, zero before the first pass. Averages are clamped to never fall with offset, so
         * bin averages 400 then 380 become 400, 400. lastValidTime carries across skipped bins.
         */
        public void finishIter()
        {
            double lastValidTime=0;

            for(int n=0; n<AverageTime.length; n++)
            {
                if(BinCount[n] > 20)
                {
                    AverageTime[n] = SumTime[n]/SumWeight[n];
                    AverageTime[n] = Math.max(AverageTime[n], lastValidTime);
                    lastValidTime = AverageTime[n];
                }
            }
        }

        /**
         * SumWeight starts at a tiny positive value, so the denominator is never zero.
         */
        public void prepIter()
        {
            for(int n=0; n<AverageTime.length; n++)
            {
               BinCount[n] = 0;
               SumTime[n] = 0;
               SumWeight[n] = 1.0e-40;
            }
        }
    }

    /**
     * Keyed by the rounded grid indices (bx, by), not by coordinates.
     */
    protected HashMap_Integers<Location> m_hash = new HashMap_Integers();
    protected String m_pickVersion="";
    protected double m_spacing = 5000;
    protected double m_offsetBinSize = 1000;
    /**
     * One tolerance per offset bin, set by work before each pass and used to weight picks.
     */
    protected double [] m_binRadius;

    //----------------------------------------------
    // Constructor
    //----------------------------------------------
    public Action_ComputeMoveoutTrends()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Compute moveout trend lines";
        RequiresDelayTimeData = true;
        MemoryRequired = 512;
    }

    //----------------------------------------------
    // getLocation
    //----------------------------------------------
    protected Location getLocation(double x, double y)
    {
        try
        {
            int bx = (int)Math.round(x/m_spacing);
            int by = (int)Math.round(y/m_spacing);

            if(m_hash.containsKey(bx, by)) return m_hash.get(bx, by);

            Location loc = new Location();
            loc.X = m_spacing*bx;
            loc.Y = m_spacing*by;

            m_hash.put(loc, bx, by);

            return loc;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    //----------------------------------------------
    // preliminaryScan
    //----------------------------------------------
    protected boolean preliminaryScan(IProgressMonitor messageServer)
    {
        try
        {
            // Row numbers are shared between the project table, which holds the picks, and the
            // delay-time table, which holds midpoints and offsets. Only rows with a positive pick
            // are counted.
            messageServer.setMessage_Level1("Preliminary scan");

            ITraceTable projectTraceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            TraceTable_Huge huge = DelayTimeData.SharedTraceTable;

            int indexPick = projectTraceTable.column_indexOfColumn(m_pickVersion);

            for(long row=0; row<projectTraceTable.rowCount(); row++)
            {
                float pick = projectTraceTable.getFloat(row, indexPick);

                if(pick > 0)
                {
                    double x = huge.getInt(row, DelayTimeData.IndexMidX);
                    double y = huge.getInt(row, DelayTimeData.IndexMidY);
                    double off = huge.getFloat(row, DelayTimeData.IndexOffset);

                    Location loc = getLocation(x, y);

                    loc.Count++;
                    loc.MaxOffset = Math.max(loc.MaxOffset, off);
                    loc.MaxTime = Math.max(loc.MaxTime, pick);
                }

                // Progress is reported every 100000 rows.
                if(row%100000 == 0)
                    messageServer.setPercentDone(100.0*row/projectTraceTable.rowCount());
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

    //----------------------------------------------
    // updateScan
    //----------------------------------------------
    protected boolean updateScan(IProgressMonitor messageServer)
    {
        try
        {
            ITraceTable projectTraceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            TraceTable_Huge huge = DelayTimeData.SharedTraceTable;

            int indexPick = projectTraceTable.column_indexOfColumn(m_pickVersion);

            // The list is taken before scanning; rows with picks map to cells already made by
            // preliminaryScan, so each cell reached here has been prepped.
            ArrayList<Location> list = m_hash.getValues();

            for(Location loc : list)
            {
                loc.prepIter();
            }

            for(long row=0; row<projectTraceTable.rowCount(); row++)
            {
                float pick = projectTraceTable.getFloat(row, indexPick);

                if(pick > 0)
                {
                    double x = huge.getInt(row, DelayTimeData.IndexMidX);
                    double y = huge.getInt(row, DelayTimeData.IndexMidY);
                    double off = huge.getFloat(row, DelayTimeData.IndexOffset);

                    Location loc = getLocation(x, y);

                    if(loc.Valid)
                    {
                        // The offset bin is found by truncation, so an offset of 2500 with bins of
                        // 1000 falls in bin 2.
                        int offBin = (int)(off/m_offsetBinSize);

                        // On the first pass AverageTime is all zero, but the huge radius makes
                        // every weight about 1. Later, an error of 50 with radius 100 gives a
                        // ratio of 0.5 and a weight of 0.8.
                        double error = Math.abs(pick-loc.AverageTime[offBin]);
                        double ratio = error / m_binRadius[offBin];

                        // Picks far from the current trend get less weight
                        double weight = 1.0/(1.0+(ratio*ratio));

                        loc.BinCount[offBin]++;
                        loc.SumTime[offBin] += weight*pick;
                        loc.SumWeight[offBin] += weight;
                    }

                    loc.Count++;
                    loc.MaxOffset = Math.max(loc.MaxOffset, off);
                    loc.MaxTime = Math.max(loc.MaxTime, pick);
                }

                if(row%100000 == 0)
                    messageServer.setPercentDone(100.0*row/projectTraceTable.rowCount());
            }

            for(Location loc : list)
            {
                loc.finishIter();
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


    //----------------------------------------------
    // prepJunk
    //----------------------------------------------
    protected boolean prepJunk()
    {
        try
        {
            double maxOffset=0, maxTime=0;
            int maxCount=0;

            ArrayList<Location> list = m_hash.getValues();

            for(Location loc : list)
            {
                maxOffset = Math.max(maxOffset, loc.MaxOffset);
                maxTime = Math.max(maxTime, loc.MaxTime);
                maxCount = Math.max(maxCount, loc.Count);

                // Prints one summary line per cell to standard output.
                System.out.println(String.format("(%d %d) %d  %d  %d",
                        (int) loc.X, (int) loc.Y, loc.Count, (int) loc.MaxOffset, (int) loc.MaxTime));
            }

            // At least one cell must hold 3000 picks, or the action fails.
            if(maxCount < 3000)
            {
                FailureReason = "Not enough valid picks";
                Failed = true;
                return false;
            }

            // For example, a busiest cell with 12000 picks sets the threshold to 4000, but it
            // never drops below 3000.
            int minValidCount = Math.max(3000, maxCount/3);

            // The two extra bins leave room for the largest offset. With a maxOffset of 4500 and
            // bins of 1000 there are 6 bins, and the largest offset lands in bin 4.
            int numOffsetBins = 2+(int)(maxOffset / m_offsetBinSize);

            for(Location loc : list)
            {
                // Every cell is allocated, even invalid ones, because prepIter and finishIter run
                // over all cells.
                loc.Valid = loc.Count >= minValidCount;
                loc.allocate(numOffsetBins);
            }

            m_binRadius = new double[numOffsetBins];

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

    //----------------------------------------------
    // work
    //----------------------------------------------
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            // Parameters come from the action's settings, and the defaults apply when they are
            // absent.
            m_pickVersion = Hasher.string_get("PickVersion","FBP_User");
            m_spacing = Hasher.double_get("Spacing", 1000);

            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            // Spacing is clamped to a unit-dependent range, and the offset bin size follows the
            // units.
            if(project.units_feet())
            {
                m_spacing = Math.max(m_spacing, 1000);
                m_spacing = Math.min(m_spacing, 10000);
                m_offsetBinSize = 1000;
            }
            else
            {
                m_spacing = Math.max(m_spacing, 200);
                m_spacing = Math.min(m_spacing, 3000);
                m_offsetBinSize = 300;
            }

            if(!preliminaryScan(messageServer)) return false;

            if(!prepJunk()) return false;

            int numIter = 5;

            for(int iter = 1; iter<=numIter; iter++)
            {
                messageServer.setMessage_Level1(String.format("Iteration %d of %d", iter, numIter));

                if(iter == 1)
                {
                    // A radius this large makes the first pass an effectively unweighted mean.
                    for(int n=0; n<m_binRadius.length; n++) m_binRadius[n] = 10000000;
                }
                else
                {
                    // Radius grows with offset bin from about 30 to 30 + radAtMax and shrinks each
                    // pass. For iteration 2 with 6 bins, radAtMax is 250, so bin 0 gets about 71.7
                    // and bin 5 gets 280.
                    double radAtMax = 500.0/iter;

                    for(int n=0; n<m_binRadius.length; n++)
                        m_binRadius[n] = 30+(n+1)*radAtMax/m_binRadius.length;
                }

                if(!updateScan(messageServer)) return false;
            }

            MoveoutTrendData mtd = project.moveoutTrendData();

            // Earlier trend data is discarded before the new curves are added.
            mtd.clear();

            // These buffers are reused for each cell; only the first num entries are meaningful
            // for that cell.
            float [] offset = new float[m_binRadius.length];
            float [] time = new float[m_binRadius.length];

            ArrayList<Location> list = m_hash.getValues();

            for(Location loc : list)
            {
                if(loc.Valid)
                {
                    int num=0;
                    for(int n=0; n<m_binRadius.length; n++)
                    {
                        // Output needs more than 30 picks, which is stricter than the 20 used when
                        // averaging.
                        if(loc.BinCount[n] > 30)
                        {
                            // Offsets are written at bin centres, so bin 2 with a size of 1000
                            // becomes 2500.
                            offset[num] = (n+0.5f)*(float)m_offsetBinSize;
                            time[num] = (float)loc.AverageTime[n];
                            num++;
                        }
                    }

                    // Valid cells with no well-filled bin are left out of the trend data.
                    if(num > 0)
                    {
                        mtd.addLocation(loc.X, loc.Y);
                        mtd.setSelected(num, offset, time);
                    }
                }
            }

            mtd.save(project.moveoutTrendFileName());

            // Tells listeners the saved trend file has changed.
            Messenger.broadcast(Messenger.Message.MoveoutTrendModified, null, null);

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
