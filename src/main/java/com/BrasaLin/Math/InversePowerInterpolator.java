/*
 * Stores scattered weighted points in fixed-capacity arrays. It indexes them in square buckets of
 * side m_radius keyed by truncated x / m_radius and y / m_radius. Queries visit only the buckets
 * around the query point and return a weighted mean, with weights that fall off with distance as
 * (r / (r + d)) raised to the second or fourth power. Points are added from tables or singly, and
 * get writes interpolated values back into a table column.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;

import java.util.ArrayList;

public class InversePowerInterpolator{

    /**
     * Bucket side and distance scale, at least 20.
     */
    protected double m_radius;
    protected double m_x[];
    protected double m_y[];
    protected double m_v[];
    protected double m_w[];
    protected int m_numValid = 0;
    /**
     * Maps a bucket's two integer indices to the positions in the point arrays of the points it
     * holds.
     */
    protected HashMap_Integers<ArrayList<Integer>> m_hash;

    /**
     * Bucket index extents of every stored point.
     */
    public int MaxIndexX = Integer.MIN_VALUE;
    public int MinIndexX = Integer.MAX_VALUE;
    public int MaxIndexY = Integer.MIN_VALUE;
    public int MinIndexY = Integer.MAX_VALUE;

    /**
     * maxCount fixes the capacity. An add beyond it fails at the first array write and only prints
     * the error, so that point is not stored.
     */
    public InversePowerInterpolator(double radius, int maxCount){
        try{
            m_radius = Math.max(radius, 20);
            m_hash = new HashMap_Integers<>();
            m_x = new double[maxCount];
            m_y = new double[maxCount];
            m_v = new double[maxCount];
            m_w = new double[maxCount];
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * The weight column is optional, and rows default to weight 1.0 when it is absent. Rows marked
     * in "Killed" are skipped.
     */
    public void add(Table_Abstract table, String colValue, String colWeight){
        try{
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colValue);
            int indexKilled = table.column_indexOfColumn("Killed");

            int indexW = -99;
            if(table.column_exists(colWeight))indexW = table.column_indexOfColumn(colWeight);

            for(int n = 0; n < table.row_count(); n ++){
                if(table.getBool(n, indexKilled) == false){
                    double x = table.getDouble(n, indexX);
                    double y = table.getDouble(n, indexY);
                    double v = table.getDouble(n, indexV);
                    double w = 1.0;
                    if(indexW >= 0) w = table.getDouble(n, indexW);

                    add(x, y, v, w);
                }
            }
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * The point goes into the next free slot, and its slot number is appended to its bucket list.
     * The count is advanced only after both succeed.
     */
    public void add(double x, double y, double v, double w){
        try{
            m_x[m_numValid] = x;
            m_y[m_numValid] = y;
            m_v[m_numValid] = v;
            m_w[m_numValid] = w;

            // Truncation toward zero makes bucket 0 span from -m_radius to m_radius on each axis.
            int ix = (int) (x / m_radius);
            int iy = (int) (y / m_radius);
            if( ! m_hash.containsKey(ix, iy)){
                m_hash.put(new ArrayList<Integer>(), ix, iy);
            }
            ArrayList<Integer> list = m_hash.get(ix, iy);
            list.add(new Integer(m_numValid));
            m_numValid ++;

            MaxIndexX = Math.max(MaxIndexX, ix);
            MinIndexX = Math.min(MinIndexX, ix);
            MaxIndexY = Math.max(MaxIndexY, iy);
            MinIndexY = Math.min(MinIndexY, iy);

        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Overwrites colValue in every row, killed or not, with the value interpolated at that row's
     * location.
     */
    public void get(Table_Abstract table, String colValue, boolean inverseSquare){
        try{
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colValue);

            for(int n = 0; n < table.row_count(); n ++){
                double x = table.getDouble(n, indexX);
                double y = table.getDouble(n, indexY);
                if(inverseSquare){
                    table.putDouble(n, indexV, getInverseSquare(x, y));
                } else {
                    table.putDouble(n, indexV, getInverseFourth(x, y));
                }
            }
        } catch (Exception error){
            error.printStackTrace();
        }
    }

    /**
     * Visits the 9 by 9 block of buckets around the point, so points closer than about four radii
     * on each axis are reached and farther ones are ignored. A point at distance 0 weighs its own
     * weight w, and one at distance m_radius weighs w / 16.
     */
    public double getInverseFourth(double x, double y){
        try{
            int ix = (int) (x / m_radius);
            int iy = (int) (y / m_radius);

            double sum1 = 0.0;
            // The tiny starting total makes the result 0 when no point is found, instead of a
            // division by zero.
            double sum2 = 1.0e-30;
            {
                int rad = 4;
                for(int ix1 = ix - rad; ix1 <= ix + rad; ix1 ++){
                    for(int iy1 = iy - rad; iy1 <= iy + rad; iy1 ++){
                        if(m_hash.containsKey(ix1, iy1)){
                            ArrayList<Integer> list = m_hash.get(ix1, iy1);
                            for(int index : list){
                                double dx = x - m_x[index];
                                double dy = y - m_y[index];
                                double weight = m_radius / (m_radius + Math.sqrt(1.0e-20 + dx * dx + dy * dy));
                                weight = weight * weight * weight * weight * m_w[index];
                                sum1 += weight * m_v[index];
                                sum2 += weight;
                            }
                        }
                    }
                }
            }

            return sum1 / sum2;

        } catch (Exception error){
            error.printStackTrace();
        }
        // Reached only after an exception.
        return -9999.0;
    }

    /**
     * Same scheme with the square of the falloff over a 13 by 13 block of buckets. A point at
     * distance m_radius weighs w / 4, so distant points count more than in getInverseFourth.
     */
    public double getInverseSquare(double x, double y){
        try{
            int ix = (int) (x / m_radius);
            int iy = (int) (y / m_radius);

            double sum1 = 0.0;
            // Starting total just above zero gives 0 for an empty neighbourhood.
            double sum2 = 1.0e-30;
            {
                int rad = 6;
                for(int ix1 = ix - rad; ix1 <= ix + rad; ix1 ++){
                    for(int iy1 = iy - rad; iy1 <= iy + rad; iy1 ++){
                        if(m_hash.containsKey(ix1, iy1)){
                            ArrayList<Integer> list = m_hash.get(ix1, iy1);
                            for(int index : list){
                                double dx = x - m_x[index];
                                double dy = y - m_y[index];
                                double weight = m_radius / (m_radius + Math.sqrt(1.0e-20 + dx * dx + dy * dy));
                                weight = weight * weight * m_w[index];
                                sum1 += weight * m_v[index];
                                sum2 += weight;
                            }
                        }
                    }
                }
            }

            return sum1 / sum2;

        } catch (Exception error){
            error.printStackTrace();
        }
        // Returned only after an exception.
        return -9999.0;
    }

}
