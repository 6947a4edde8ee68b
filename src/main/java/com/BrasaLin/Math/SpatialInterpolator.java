/*
 * Estimates a value at any (x,y) from scattered weighted samples, using three hash grids of square
 * bins at increasingly coarse scales. prep() sets the bin sizes and decay radii and must run
 * before add(), because every sample is binned into all three grids using those sizes.
 * interpolate(x,y) tries the finest grid first and falls back to coarser ones when too few samples
 * lie near the point. If every level fails, it uses a distance-weighted blend of all fine bins.
 * The table overloads read Easting and Northing columns to feed or fill a value column.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashKey_TwoInt;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public class SpatialInterpolator
{
    protected double m_decayRadius_Level1;   // exponential decay distance
    protected double m_decayScalar_Level1;
    protected double m_binSize_Level1;

    /**
     * One sample: position X,Y, value V and weight W.
     */
    protected class Entry
    {
        public double X, Y, V, W;
        
        public Entry(double x, double y, double v, double w)
        {
            X = x;
            Y = y;
            V = v;
            W = w;
        }
    }

    /**
     * Samples sharing one bin, with a running weighted sum so Average is always current. X and Y
     * are the first sample's position, used as the bin's location in the fallback blend. SumW
     * starts at 1e-50 so Average never divides by zero.
     */
    protected class EntryList
    {
        public ArrayList<Entry> List = new ArrayList<>();
        public double X, Y, Average = 0.0, SumV = 0.0, SumW = 1e-50;

        public EntryList(double x, double y)
        {
            X = x;
            Y = y;
        }

        void add(double x, double y, double v, double w)
        {
            List.add(new Entry(x, y, v, w));
            SumV += v * w;
            SumW += w;
            Average = SumV / SumW;
        }
    }

    protected HashKey_TwoInt m_key_Level1 = new HashKey_TwoInt(0, 0);
    protected HashMap<HashKey_TwoInt, EntryList> m_map_Level1 = new HashMap<>();

    protected double m_decayRadius_Level2;   // exponential decay distance
    protected double m_decayScalar_Level2;
    protected double m_binSize_Level2;

    protected HashKey_TwoInt m_key_Level2 = new HashKey_TwoInt(0, 0);
    protected HashMap<HashKey_TwoInt, EntryList> m_map_Level2 = new HashMap<>();

    protected double m_decayRadius_Level3;   // exponential decay distance
    protected double m_decayScalar_Level3;
    protected double m_binSize_Level3;

    protected HashKey_TwoInt m_key_Level3 = new HashKey_TwoInt(0, 0);
    protected HashMap<HashKey_TwoInt, EntryList> m_map_Level3 = new HashMap<>();

    public void prep(double exponentialDecayRadius, double binSize)
    {
        try
        {
            // The radius is floored at 0.00001 and the level-1 bin is at least three radii wide.
            // Example: radius 10 and binSize 20 give bin 30; level 2 then has radius 50 and bin
            // 150, and level 3 has radius 500 and bin 1500.
            m_decayRadius_Level1 = Math.max(0.00001, exponentialDecayRadius);
            m_decayScalar_Level1 = -1 / (m_decayRadius_Level1 * m_decayRadius_Level1);
            m_binSize_Level1 = binSize;
            m_binSize_Level1 = Math.max(m_binSize_Level1, 3 * m_decayRadius_Level1);

            m_decayRadius_Level2 = 5.0 * m_decayRadius_Level1;
            m_decayScalar_Level2 = -1 / (m_decayRadius_Level2 * m_decayRadius_Level2);
            m_binSize_Level2 = 5.0 * m_binSize_Level1;

            m_decayRadius_Level3 = 50.0 * m_decayRadius_Level1;
            m_decayScalar_Level3 = -1 / (m_decayRadius_Level3 * m_decayRadius_Level3);
            m_binSize_Level3 = 50.0 * m_binSize_Level1;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * interpolate(map,...) passes its result back through these two fields instead of returning
     * it. Closest holds the distance to the nearest sample seen in the last search, and is set
     * even when that search fails.
     */
    protected double m_interpolatedValue;
    protected double m_interpolatedCount;
    public double Closest = 0;
    
    protected boolean interpolate(
            HashMap<HashKey_TwoInt, EntryList> map, double binSize, double decayRadius,
            double x, double y)
    {
        try
        {
            // Uses the same rounding as add(), so the point lands on the key its own samples would
            // have used.
            int indexX = (int)(0.5 + x / binSize);
            int indexY = (int)(0.5 + y / binSize);

            double sum1 = 0.0;
            double sum2 = 1.e-90;
            int count = 0;

            // Searches a 17 x 17 block of bins centred on the point's bin.
            int rad = 8;
            Closest = 1.e100;

            decayRadius = Math.max(decayRadius, 1.0e-10);
            double decaysq = decayRadius * decayRadius;

            for(int ix = indexX - rad; ix <= indexX + rad; ix++)
                for(int iy = indexY - rad; iy <= indexY + rad; iy++)
                {
                HashKey_TwoInt key = new HashKey_TwoInt(ix, iy);
                if(!map.containsKey(key)) continue;

                EntryList list = map.get(key);
                count += list.List.size();

                for(Entry entry : list.List)
                {
                    double dx = x - entry.X;
                    double dy = y - entry.Y;

                    double rsq = dx * dx + dy * dy;
                    double ratio = rsq / decaysq;
                    // Weight falls off as 1/(1 + (r²/d²)²): at r = d it is 0.5, and at r = 2d it
                    // is 1/17. It is then scaled by the sample's own weight.
                    double w = 1.0 / (1.0 + ratio * ratio);
                    Closest = Math.min(Closest, rsq);
                    
                    w *= entry.W;

                    sum1 += w * entry.V;
                    sum2 += w;
                }
                }

            Closest = Math.sqrt(Closest);

            // Fewer than 10 samples anywhere in the block counts as failure, which lets the caller
            // move to a coarser level; count includes samples regardless of their distance.
            if(count < 10) return(false);

            m_interpolatedValue = sum1 / sum2;
            m_interpolatedCount = count;

            return(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return(false);
        }
    }

    public double interpolate(double x, double y)
    {
        try
        {
            if(interpolate(m_map_Level1, m_binSize_Level1, m_decayRadius_Level1, x, y))return(m_interpolatedValue);
            if(interpolate(m_map_Level2, m_binSize_Level2, m_decayRadius_Level2, x, y))return(m_interpolatedValue);
            if(interpolate(m_map_Level3, m_binSize_Level3, m_decayRadius_Level3, x, y))return(m_interpolatedValue);

            // This is the last resort when no level has 10 samples nearby. Every level-1 bin
            // contributes its Average, weighted by its total weight over 1 plus the squared
            // distance to its anchor point. With no samples at all the result is 0.
            double sum1 = 0.0;
            double sum2 = 1.e-40;
            for(EntryList list : m_map_Level1.values())
            {
                double dx = x - list.X;
                double dy = y - list.Y;
                double w = list.SumW / (1 + dx * dx + dy * dy);
                sum1 += w * list.Average;
                sum2 += w;
            }

            return(sum1 / sum2);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return(0.0);
        }
    }

    /**
     * Overwrites columnName in every row with the value interpolated at that row's Easting and
     * Northing.
     */
    public void interpolate(Table_Abstract table, String columnName)
    {
            try
            {
                int ix = table.column_indexOfColumn("Easting");
                int iy = table.column_indexOfColumn("Northing");
                int iv = table.column_indexOfColumn(columnName);

                for(int r = 0; r < table.row_count(); r++)
                {
                        double x = table.getDouble(r, ix);
                        double y = table.getDouble(r, iy);
                        double v = interpolate(x, y);
                        table.putDouble(r, iv, v);
                }
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
    }

    protected void add(
            HashMap<HashKey_TwoInt, EntryList> map, double binSize,
            double x, double y, double v, double w)
    {
        try
        {
            // A new bin is anchored at the first sample that falls into it.
            int ix = (int)(0.5 + x / binSize);
            int iy = (int)(0.5 + y / binSize);
            HashKey_TwoInt key = new HashKey_TwoInt(ix, iy);

            if(!map.containsKey(key))
            {
                map.put(key, new EntryList(x, y));
            }
            map.get(key).add(x, y, v, w);
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds each row with weight 1 to all three levels.
     */
    public void add(Table_Abstract table, String column)
    {
        try
        {
            int ix = table.column_indexOfColumn("Easting");
            int iy = table.column_indexOfColumn("Northing");
            int iv = table.column_indexOfColumn(column);

            for(int r = 0; r < table.row_count(); r++)
            {
                double x = table.getDouble(r, ix);
                double y = table.getDouble(r, iy);
                double v = table.getDouble(r, iv);
                add(x, y, v, 1);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Each sample is stored in all three grids, so every level sees every sample.
     */
    public void add(double x, double y, double v, double w)
    {
        try
        {
                add(m_map_Level1, m_binSize_Level1, x, y, v, w);
                add(m_map_Level2, m_binSize_Level2, x, y, v, w);
                add(m_map_Level3, m_binSize_Level3, x, y, v, w);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
