/*
 * Splits refraction picks at a position into azimuth and offset bins and fits a straight line of
 * time against offset in each bin. Location.add spreads each pick over nearby bins, with weights
 * that fall with offset and azimuth distance, and each Entry accumulates weighted sums.
 * Entry.compute then solves the weighted least-squares line for an intercept Time and a Velocity
 * from the slope. add never calls compute, so Time and Velocity keep their defaults until it is
 * run. Entry and Location are inner classes and need an enclosing PickKinematics instance to be
 * created.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;

/** A breakdown of refraction pick information by azimuth and offset
 *
 *
 */
public class PickKinematics
{
    public class Entry
    {
        public double CenterOffset;
        public double CenterAzimuth;
        public double SumWeight = 0;
        public double SumWeightOffset = 0;
        public double SumWeightOffsetSquared = 0;
        public double SumWeightOffsetTime = 0;
        public double SumWeightTime = 0;
        /**
         * False until compute succeeds; a near-zero denominator or a failure leaves it false and
         * keeps the previous Velocity and Time.
         */
        public boolean Valid = false;

        /** velocity */
        public double Velocity = 1000.0;

        /** time */
        public double Time = 0.0;

        /** constructor */
        public Entry()
        {
            CenterAzimuth = CenterOffset = 0;
        }

        /** add a datum */
        public void add(double offset, double time, double weight)
        {
            // Weights are floored at 0.001, so even a pick whose azimuth weight is near zero still
            // counts a little.
            weight = Math.max(weight, 1e-3);

            SumWeight += weight;
            SumWeightOffset += weight * offset;
            SumWeightOffsetSquared += weight * offset * offset;
            SumWeightOffsetTime += weight * offset * time;
            SumWeightTime += weight * time;
        }

        /** compute */
        public void compute()
        {
            try
            {
                Valid = false;

                // Least-squares determinant with its sign flipped to match the numerators. It is
                // zero when every offset is the same, e.g. a single pick, and compute then stops
                // without a fit.
                double denominator = SumWeightOffset * SumWeightOffset - SumWeight * SumWeightOffsetSquared;
                if (Math.abs(denominator) < 1e-4) return;

                // Slope of time against offset. Velocity is 1000 over it, so a slope of 0.25 gives
                // 4000 and a zero slope gives an infinite Velocity.
                double slowness = (SumWeightTime * SumWeightOffset - SumWeight * SumWeightOffsetTime) / denominator;

                Velocity = 1000.0 / slowness;

                // Intercept, the fitted time at zero offset.
                Time = (SumWeightOffset * SumWeightOffsetTime - SumWeightTime * SumWeightOffsetSquared) / denominator;
                Valid = true;
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                Valid = false;
            }
        }
    }

    public class Location
    {
        /**
         world location
         */
        public double WorldX, WorldY;

        /**
         number of azimuth bins
         */
        public int AzimuthBinCount;

        /**
         azimuth bin size in radians
         */
        public double AzimuthIncrement;

        /**
         offset bin counts
         */
        public int OffsetBinCount;

        /**
         maximum offset
         */
        public double MaximumOffset;

        /**
         offset increment
         */
        public double OffsetIncrement;

        /**
         entry array
         */
        public Entry[][] EntryArray;

        /**
         constructor
         */
        public Location(double maxOffset, double offsetIncrement, int numAzimuth)
        {
            try
            {
                // get number of azimuth bins
                AzimuthBinCount = Math.max(numAzimuth, 10);
                // Azimuth bins span 0 to π only, so a direction and its opposite share bins.
                AzimuthIncrement = Math.PI / AzimuthBinCount;

                // get size of offset bin
                OffsetIncrement = Math.max(offsetIncrement, 10.0);
                MaximumOffset = Math.max(maxOffset, 10 * OffsetIncrement);
                // e.g. maxOffset 30000 with increment 500 gives 60 bins, which is capped below to
                // 50 bins of 600. maxOffset 2000 with increment 500 is first raised to 5000,
                // giving 10 bins.
                OffsetBinCount = (int) (MaximumOffset / OffsetIncrement);
                if (OffsetBinCount > 50)
                {
                    OffsetBinCount = 50;
                    OffsetIncrement = MaximumOffset / OffsetBinCount;
                }

                // allocate entry array
                EntryArray = new Entry[AzimuthBinCount][OffsetBinCount];
                for (int a = 0; a < AzimuthBinCount; a++)
                    for (int b = 0; b < OffsetBinCount; b++)
                    {
                        EntryArray[a][b] = new Entry();
                        // Each entry is centered in its bin: azimuth at (a + 0.5) increments,
                        // offset at (b + 0.5) increments.
                        EntryArray[a][b].CenterAzimuth = 0.5 * AzimuthIncrement + a * AzimuthIncrement;
                        EntryArray[a][b].CenterOffset = 0.5 * OffsetIncrement + b * OffsetIncrement;
                    }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         add a datum
         */
        public void add(double offset, double azimuth, double pick, double weight)
        {
            try
            {
                offset = Math.max(offset, 1e-3);
                int offsetBin = (int) (offset / OffsetIncrement);
                // Spreads over up to 5 offset bins, the pick's own and two on each side, clipped
                // to the grid. A bin index three or more past the last one updates nothing,
                // because the lower limit then exceeds the upper.
                int offsetBinMin = Math.max(0, offsetBin - 2);
                int offsetBinMax = Math.min(OffsetBinCount - 1, offsetBin + 2);

                while (azimuth < 0) azimuth += Math.PI;
                while (azimuth > Math.PI) azimuth -= Math.PI;

                // An azimuth of exactly π lands one past the last bin; the wraparound below maps
                // it and its neighbours back into range.
                int azimuthBin = (int) (azimuth / AzimuthIncrement);

                // Touches the pick's azimuth bin and one on each side, wrapping across 0 and π.
                for (int azBin = azimuthBin - 1; azBin <= azimuthBin + 1; azBin++)
                {
                    int ab = azBin;
                    if (ab < 0) ab += AzimuthBinCount;
                    if (ab >= AzimuthBinCount) ab -= AzimuthBinCount;

                    for (int offBin = offsetBinMin; offBin <= offsetBinMax; offBin++)
                    {
                        Entry e = EntryArray[ab][offBin];

                        // Offset weight is 1 at the bin center and 0.25 one increment away. The
                        // azimuth weight, cos² of the angle gap, repeats every π to match the
                        // wrapped bins, and both scale the caller's weight.
                        double offWeight = OffsetIncrement / (OffsetIncrement + Math.abs(offset - e.CenterOffset));
                        offWeight *= offWeight;

                        double azWeight = Math.cos(azimuth - e.CenterAzimuth);
                        azWeight *= azWeight;

                        e.add(offset, pick, weight * azWeight * offWeight);
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }
    }
}
