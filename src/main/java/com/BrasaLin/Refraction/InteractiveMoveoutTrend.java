/*
 * Builds a spatial model of first-break pick time against offset and uses it to predict that time
 * at any position and to remove it from traces. addPicks reads each trace's pick, offset and shot
 * and receiver coordinates from its headers. It files the pick under the grid Location nearest the
 * midpoint, and optionally under the Locations nearest each endpoint; each Location splits its
 * picks by offset bin into per-bin line fits. getTime blends every Location's fitted time at an
 * offset by distance and pick weight. applyShifts subtracts that time from each trace's start and
 * records it in an IMTREND header, while getVelocity differences getTime over a small offset
 * window. Picks must be added before times, shifts or velocities are asked for, and getTime
 * returns 0 while no Location has a fit.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Refraction.IMoveoutTrendData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Math.LineFit;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each grid Location is held both in m_map, for lookup by rounded grid index, and in m_list, for
 * iteration. location() adds to both together and clear() empties both, so they stay in step as
 * long as entries are added only through location().
 */
public class InteractiveMoveoutTrend extends GenericObjectListener implements IMoveoutTrendData
{
    /**
     * One offset bin of a Location: picks whose offset falls in the bin feed its LineFit of pick
     * time against offset, which getTimeAtOffset later evaluates.
     */
    public static class OffsetBin
    {
        /**
         * Middle of the bin's offset range, half a bin size past its lower edge, e.g. 500 for the
         * first bin when bins are 1000 wide.
         */
        public double CenterOffset;
        /**
         * Accumulates (offset, pick) pairs; getTimeAtOffset calls compute() whenever valid() is
         * false before it reads get_y().
         */
        public LineFit Linear = new LineFit();

        public OffsetBin(double center_offset)
        {
            CenterOffset = center_offset;
        }

        /** add a pick to the regression table */
        public void add_pick(double offset, double pick)
        {
            // regression table
            Linear.add(offset, pick);
        }

        public void subtract_pick(double pick)
        {
        }
    }

    /**
     * One grid node: its world position is the grid index times GridSize. Its offset bins cover 0
     * up to the maximum offset in steps of OffsetBinSize, with bin b holding offsets from b to b+1
     * bin sizes.
     */
    public static class Location
    {
        /** Geographic location in world coordinates */
        public double X, Y;

        /** size of offset bin */
        public double OffsetBinSize = 1000;

        /** pixel location in screen coordinates */
        public int PixelX, PixelY;

        /** Offset list */
        public ArrayList<OffsetBin> List = new ArrayList<OffsetBin>();

        /** constructor */
        public Location(double x, double y, double max_off, double off_bin_size)
        {
            // define location
            X = x;
            Y = y;

            // create offset bins
            OffsetBinSize = off_bin_size;
            // Centers start half a bin in and stop at the last center not beyond max_off. With
            // max_off 30000 and bins of 1000 this gives centers 500 to 29500, 30 bins, so offsets
            // of 30000 and above have no bin.
            for (double off = 0.5 * OffsetBinSize; off <= max_off; off += OffsetBinSize)
                List.add(new OffsetBin(off));
        }

        /** load from file */
        public Location(RandomAccessFile file) throws Exception
        {
            // Reads a magic number, version 1000, X, Y, the bin size, the bin count and each bin
            // center. Any other magic or version throws, and that exception is recorded and
            // rethrown.
            try
            {
                int magic = file.readInt();
                if (magic != 6647433) throw new Exception("magic != 6647433");

                int version = file.readInt();
                if (version != 1000) throw new Exception("bad version");

                X = file.readDouble();
                Y = file.readDouble();

                OffsetBinSize = file.readDouble();

                int len = file.readInt();
                for (int n = 0; n < len; n++)
                {
                    // Only bin centers are stored, so every bin's fit starts with no picks after
                    // loading.
                    double off = file.readDouble();
                    OffsetBin ob = new OffsetBin(off);
                    List.add(ob);
                }

                // Compute alpha and beta
                computeAlphaBeta();
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                throw ex;
            }

        }

        /** compute the tau-p quantities */
        public void computeAlphaBeta()
        {
            // Refits every offset bin from the picks it has accumulated; a failure in one bin is
            // recorded and skips the bins after it.
            try
            {
                // first we compute the regression table
                for (OffsetBin b : List) b.Linear.compute();
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void save(RandomAccessFile file)
        {
        }

        /**
         * Side results of the latest getTimeAtOffset call: whether any bin supplied a time, and
         * the total weight behind it. getTime reads them right after each call, so they only
         * describe the most recent offset.
         */
        public boolean TimeValid = false;
        public double TimeWeight = 0;

        /**
         * Gives the pick time at an offset from the nearest bins with a valid fit. It searches
         * outward up to four bins on each side of the bin holding the offset and stops at the
         * first distance where a fit is found.
         */
        public double getTimeAtOffset(double offset) throws Exception
        {
            try
            {
                TimeValid = false;
                TimeWeight = 0;
                double sum = 0;

                // Bin index by truncation, the same rule add() uses: offset 2500 with bins of 1000
                // is bin 2.
                int bin = (int) (offset / OffsetBinSize);
                boolean keepgoing = true;
                // Each radius tries the bin above and the bin below. At radius 0 both are the same
                // bin, which is then counted twice with equal weight and so leaves the average
                // unchanged.
                for (int rad = 0; rad < 5 && keepgoing; rad++)
                {
                    int b = bin + rad;
                    if (0 <= b && b < List.size())
                    {
                        OffsetBin ob = List.get(b);
                        if (!ob.Linear.valid()) ob.Linear.compute();
                        if (ob.Linear.valid())
                        {
                            // Weight falls with bin distance and grows with the bin's pick count:
                            // the bin itself gets 5 times Count, a bin one away about 0.83 times
                            // Count. Each fit is evaluated at the requested offset, not at its own
                            // center.
                            double weight = 1.0 / (.2 + Math.abs(b - bin));
                            weight *= ob.Linear.Count;
                            double t = ob.Linear.get_y(offset);
                            TimeValid = true;
                            sum += t * weight;
                            TimeWeight += weight;
                            keepgoing = false;
                        }
                    }

                    b = bin - rad;
                    if (0 <= b && b < List.size())
                    {
                        OffsetBin ob = List.get(b);
                        if (!ob.Linear.valid()) ob.Linear.compute();
                        if (ob.Linear.valid())
                        {
                            double weight = 1.0 / (.2 + Math.abs(b - bin));
                            weight *= ob.Linear.Count;
                            double t = ob.Linear.get_y(offset);
                            TimeValid = true;
                            sum += t * weight;
                            TimeWeight += weight;
                            keepgoing = false;
                        }
                    }
                }

                // With no valid fit within reach, returns 0 and leaves TimeValid false so getTime
                // skips this Location.
                if (!TimeValid) return 0.0;
                return sum / TimeWeight;
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                throw ex;
            }
        }

        /** add a pick to the location */
        public void add(double off, double pick)
        {
            try
            {
                // Offsets past the last bin and picks that are not positive are dropped. No refit
                // happens here, so callers refit through computeAlphaBeta.
                int b = (int) (off / OffsetBinSize);
                if (b >= List.size()) return;
                if (pick > 0)
                    List.get(b).add_pick(off, pick);
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        public void subtract(double off, double pick)
        {
        }
    }

    /** maximum offset for computing taup */
    public double MaxOffset = 30000;

    /** size of offset bin */
    public double OffsetBinSize = 1000;

    /** size of grid to populate */
    public double GridSize = 5000;

    /** Location list */
    protected ArrayList<Location> m_list = new ArrayList<Location>();

    /** key */
    protected HashKey_Integers m_key = new HashKey_Integers(0);

    /** hash key of grid locations */
    public HashMap<HashKey_Integers, Location> m_map = new HashMap<HashKey_Integers, Location>();

    /** constructor */
    public InteractiveMoveoutTrend(double grid, double max_off, double off_bin)
    {
        // MaxOffset and OffsetBinSize are read only when a new Location is created, so changing
        // them later leaves existing Locations with their old bins.
        MaxOffset = max_off;
        OffsetBinSize = off_bin;
        GridSize = grid;
    }

    /** clear the grid locations */
    public void clear()
    {
        // Drops every Location and its picks; the grid settings stay as they are.
        m_map.clear();
        m_list.clear();
    }

    /** get/create location at X/Y */
    protected Location location(double x, double y)
    {
        try
        {
            // Grid Location Key
            int ix = (int) (0.5 + x / GridSize);
            // For non-negative coordinates this rounds to the nearest grid index. With GridSize
            // 5000, x 7400 gives 1.98 and index 1 (Location at 5000), and x 7600 gives 2.02 and
            // index 2. The cast truncates toward zero, so negative values round differently: x
            // -7400 gives -0.98 and index 0.
            int iy = (int) (0.5 + y / GridSize);

            // Key for Map
            m_key.setKey(ix, iy);

            // create the location entry
            if (!m_map.containsKey(m_key))
            {
                // The shared m_key is overwritten on every call, so a fresh key object goes into
                // the map. Storing m_key itself would let later lookups change a key already held
                // by the map.
                HashKey_Integers k = new HashKey_Integers(ix, iy);
                // The Location sits at the grid node, not at the point that caused its creation.
                Location loc = new Location(ix * GridSize, iy * GridSize, MaxOffset, OffsetBinSize);
                m_map.put(k, loc);
                m_list.add(loc);
            }

            // return location
            return m_map.get(m_key);
        }
        catch (Exception ex)
        {
            // On failure returns null; add() then fails on it and that failure is recorded too.
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Files one pick under the grid Location nearest (x, y), creating it if needed; with recompute
     * set, all of that Location's bins are refit after the pick.
     */
    public void add(double x, double y, double off, double pick, boolean recompute)
    {
        try
        {
            Location loc = location(x, y);

            loc.add(off, pick);
            if (recompute) loc.computeAlphaBeta();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** compute tau-p */
    public void computeAlphaBeta()
    {
        // Refits every Location; a failing Location is recorded and the ones after it are not
        // refit.
        try
        {
            // iter the list
            for (Location loc : m_list)
                loc.computeAlphaBeta();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * For every trace, predicts the pick time at its midpoint, averaged with the shot and receiver
     * predictions when useEndpoints is set. It moves the trace's first sample coordinate earlier
     * by that time and stores the time in the IMTREND header. Nothing changes when the grid is
     * empty or the ensemble has no traces.
     */
    public void applyShifts(Ensemble ensemble, boolean useEndpoints) throws Exception
    {
        try
        {
            if (m_map.size() < 1) return;
            if (ensemble.traceCount() < 1) return;

            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");

            // Adds a Float IMTREND entry to the header dictionary so each applied shift is kept
            // with its trace.
            int indexIMT = ensemble.dictionary().addEntry("Trace", "IMTREND", DataType.Float);

            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                double off = trace.header().getDouble(indexOff);
                double sx = trace.header().getDouble(indexShotX);
                double sy = trace.header().getDouble(indexShotY);
                double rx = trace.header().getDouble(indexRecX);
                double ry = trace.header().getDouble(indexRecY);
                // Midpoint of shot and receiver, the same point addPicks uses to file picks.
                double x = 0.5 * (sx + rx);
                double y = 0.5 * (sy + ry);

                float timeMid = getTime(x, y, (float) off, true);

                if (useEndpoints)
                {
                    float timeShot = getTime(sx, sy, (float) off, true);
                    float timeRec = getTime(rx, ry, (float) off, true);
                    // Plain mean of the three predictions, e.g. 400, 420 and 440 give 420.
                    float time = (timeMid + timeShot + timeRec) / 3;

                    // The negative shift subtracts the predicted time from the trace's time axis.
                    trace.data().addShiftToFirstSampleCoord(-time);

                    trace.header().putDouble(indexIMT, time);
                }
                else
                {
                    trace.data().addShiftToFirstSampleCoord(-timeMid);
                    trace.header().putDouble(indexIMT, timeMid);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /** add picks to the imt from the specified ensemble */
    public void addPicks(Ensemble ensemble, boolean useEndpoints) throws Exception
    {
        try
        {
            if (ensemble.traceCount() < 1) return;

            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            // Pick times come from the FBP_User header entry.
            int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");

            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                double pick = trace.header().getDouble(indexPick);

                // Only picks strictly between 4 and 20000 are used; every other value is skipped.
                if (4 < pick && pick < 20000)
                {
                    double off = trace.header().getDouble(indexOff);
                    double sx = trace.header().getDouble(indexShotX);
                    double sy = trace.header().getDouble(indexShotY);
                    double rx = trace.header().getDouble(indexRecX);
                    double ry = trace.header().getDouble(indexRecY);
                    double x = 0.5 * (sx + rx);
                    double y = 0.5 * (sy + ry);

                    // Each accepted pick goes to the midpoint's Location and, with useEndpoints,
                    // also to the receiver's and shot's, so one pick can feed up to three
                    // Locations. Because recompute is set, each add also refits that Location.
                    add(x, y, off, pick, true);

                    if (useEndpoints)
                    {
                        add(rx, ry, off, pick, true);
                        add(sx, sy, off, pick, true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /** get velocity at x/y/off */
    public float getVelocity(double x, double y, float offset) throws Exception
    {
        try
        {
            // Takes the slope of getTime over offsets 2% either side of the requested one, with
            // the lower end held at 0 or above.
            float minOff = 0.98f * offset;
            minOff = Math.max(minOff, 0.0f);
            float maxOff = 1.02f * offset;

            float t0 = getTime(x, y, minOff, true);
            float t1 = getTime(x, y, maxOff, true);

            // A time that does not increase over the window gives 30000.
            if (t1 <= t0) return 30000.0f;
            // e.g. offset 10000 gives 9800 and 10200; times 2000 and 2100 give 1000 × 400 / 100 =
            // 4000. The result is then clamped to 100..35000.
            float v = 1000 * (maxOff - minOff) / (t1 - t0);
            v = Math.min(v, (float) 35000.0);
            v = Math.max(v, (float) 100.0);

            return v;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /** get time at x/y/off */
    public float getTime(double x, double y, float offset, boolean includeSelected) throws Exception
    {
        // Blends the fitted time at this offset from every Location that has one, weighting each
        // by its distance from (x, y) and by its own TimeWeight.
        try
        {
            double sumTime = 0.0;
            // The tiny starting weight keeps the division finite and is far too small to bias the
            // result.
            double sumWeight = 1e-80;

            // search the grid
            int count = 0;
            // Every Location is visited however far away; distant ones only get small weights.
            for (Location loc : m_list)
            {
                // time=alpha + off * beta
                double time = loc.getTimeAtOffset(offset);
                // TimeValid and TimeWeight were just set by this Location's getTimeAtOffset call.
                if (loc.TimeValid)
                {
                    count++;

                    // weight by distance with 1/(1+r^4)
                    double dx = .001 * (x - loc.X);
                    // Distances are scaled by 0.001 before weighting. A Location 1000 away gives
                    // rsq 1 and weight 0.5, one 2000 away gives rsq 4 and weight 1/17, before
                    // multiplying by TimeWeight.
                    double dy = .001 * (y - loc.Y);
                    double rsq = dx * dx + dy * dy;
                    double w = 1.0 / (1.0 + rsq * rsq);
                    w *= loc.TimeWeight;

                    sumTime += w * time;
                    sumWeight += w;
                }
            }

            // With no Location able to give a time, returns 0, which applyShifts applies as a zero
            // shift.
            if (count < 1) return 0.0f;
            return (float) (sumTime / sumWeight);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
}
