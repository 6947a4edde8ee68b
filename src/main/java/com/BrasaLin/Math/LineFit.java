/*
 * Fits a line y = A·x + B by least squares from running sums: add accumulates points, compute
 * derives A and B and sets the valid flag, and get_y and findNearestPoint use the coefficients.
 * Each add clears the flag until compute runs again.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

public class LineFit
{
    public double SumX = 0;
    public double SumY = 0;
    public double SumXX = 0;
    public double SumXY = 0;
    public int Count = 0;
    public boolean m_computed = false;
    
    // Y = A * X + B
    public double A = 0;
    public double B = 0;
    
    protected boolean m_valid = false;
    
    public boolean valid()
    {
        return m_valid;
    }
    
    /**
     * Resets the sums and the flag but leaves A and B at their last values.
     */
    public void clear()
    {
        m_valid = false;
        SumX = 0;
        SumY = 0;
        SumXX = 0;
        SumXY = 0;
        Count = 0;
    }
    
    public double get_y(double x)
    {
        return A*x + B;
    }
    
    public double NearestY;
    public double NearestX;
    public double DistanceFromX0;
    
    // projects (x, y) onto the fitted line
    public void findNearestPoint(double x, double y)
    {
        try
        {
            double error = y - (A * x + B);
            double t2 = A*y;
            double t3 = A*B;
            double t1 = x + t2 - t3;
            // Foot of the perpendicular from (x, y): with A 1, B 0 and the point (0, 2), NearestX
            // is 1 and NearestY is 1.
            NearestX = (x + A*y - A*B) / (1 + A*A);
            NearestY = A * NearestX + B;
            // Signed distance along the line from (0, B); in that example it is √2.
            DistanceFromX0 = NearestX * Math.sqrt(1+A*A);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    public void add(double x, double y)
    {
        m_valid = false;
        m_computed = false;
        SumX = SumX + x;
        SumY = SumY + y;
        SumXX = SumXX + x * x;
        SumXY = SumXY + x * y;
        Count = Count + 1;
    }
    
    // least-squares fit of A and B from the accumulated sums
    public boolean compute()
    {
        try
        {
            m_valid = false;
            m_computed = false;
            if (Count < 2)
            {
                return false;
            }
            double sumTop = Count * SumXY - SumX * SumY;
            double sumBottom = Count * SumXX - SumX * SumX;
            // Rejects a denominator near zero, as when all x values are equal, comparing it
            // against rounding noise scaled by Count.
            if (Math.abs(sumBottom) <= Count * Math.ulp(Count * SumXX))
            {
                return false;
            }
            // Points (0, 1), (1, 3) and (2, 5) give a numerator of 12 and a denominator of 6, so A
            // is 2 and B is (9 − 6) / 3 = 1.
            A = sumTop / sumBottom;
            B = (SumY - A * SumX) / (double) Count;
            m_valid = true;
            m_computed = true;
            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
}
