/*
 * Estimates a surface from scattered (x, y, z) samples as a weighted mean whose weights fall off
 * with squared distance. It evaluates that estimate at the nodes of a regular grid and paints the
 * grid as colored squares, with the samples drawn as circles. Callers pass samples to
 * setInputData, then build the grid with a createGrid overload. The buffer overload derives bounds
 * from the samples and delegates to the explicit-bounds overload, which fills each node through
 * interpolate and records the value range for the color scale.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class InverseSquareGrid implements Java2D_PaintableInterface
{
    /**
     * Parallel arrays of equal length, copied in by setInputData and null until then.
     */
    protected double[] m_inputX;
    protected double[] m_inputY;
    protected double[] m_inputZ;
    protected double m_gridMinX;
    protected double m_gridMinY;
    protected double m_gridSize;
    /**
     * Node (i, j) holds the estimate at (m_gridMinX + i * m_gridSize, m_gridMinY + j *
     * m_gridSize); null until createGrid succeeds.
     */
    protected double[][] m_grid = null;

    protected Range_Double m_rangeGrid = new Range_Double();

    /**
     * Bounds are the sample extent widened by buffer on each side, so x samples 2 and 8 with
     * buffer 1 give minX 1 and maxX 9.
     */
    public void createGrid(double buffer, double gridSize)
    {
        try
        {
            m_grid = null;
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int n = 0; n < m_inputX.length; n++)
            {
                minX = Math.min(minX, m_inputX[n] - buffer);
                maxX = Math.max(maxX, m_inputX[n] + buffer);
                minY = Math.min(minY, m_inputY[n] - buffer);
                maxY = Math.max(maxY, m_inputY[n] + buffer);
            }
            createGrid(minX, minY, maxX, maxY, gridSize);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void createGrid(double minX, double minY, double maxX, double maxY, double gridSize)
    {
        try
        {
            // The old grid and value range are cleared before the early returns, so missing or too
            // few samples leave no stale grid to paint.
            ImageDirty = true;
            m_rangeGrid.clearRange();
            m_grid = null;
            m_gridSize = gridSize;
            if (m_inputX == null)
            {
                return;
            }
            if (m_inputX.length < 2)
            {
                return;
            }
            // The count is one node more than the whole steps that fit, so the last node can fall
            // short of max: a span of 0 to 10 with gridSize 3 gives nodes at 0, 3, 6 and 9.
            int nx = 1 + (int) ((maxX - minX) / gridSize);
            int ny = 1 + (int) ((maxY - minY) / gridSize);
            m_gridMinX = minX;
            m_gridMinY = minY;
            m_grid = new double[nx][ny];
            for (int i = 0; i < nx; i++)
            {
                for (int j = 0; j < ny; j++)
                {
                    double x = m_gridMinX + i * m_gridSize;
                    double y = m_gridMinY + j * m_gridSize;
                    m_grid[i][j] = interpolate(x, y);
                    m_rangeGrid.expandRange(m_grid[i][j]);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copies the arrays so later changes by the caller do not reach this object; y and z must hold
     * at least x.length values. A null x clears all three arrays. The grid is not rebuilt here, so
     * createGrid must be called again.
     */
    public void setInputData(double[] x, double[] y, double[] z)
    {
        try
        {
            ImageDirty = true;
            if (x == null)
            {
                m_inputX = null;
                m_inputY = null;
                m_inputZ = null;
                return;
            }
            m_inputX = new double[x.length];
            m_inputY = new double[x.length];
            m_inputZ = new double[x.length];
            System.arraycopy(x, 0, m_inputX, 0, x.length);
            System.arraycopy(y, 0, m_inputY, 0, x.length);
            System.arraycopy(z, 0, m_inputZ, 0, x.length);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Every sample contributes with weight 1/(1 + d²): z 10 at the query point (weight 1) and z 20
     * at distance 1 (weight 0.5) give (10 + 10) / 1.5 ≈ 13.33. Because of the added 1, how fast
     * the weight falls off depends on the coordinate units. Returns 0 and logs the exception if no
     * samples were set.
     */
    public double interpolate(double x, double y)
    {
        double sum1;
        double sum2;
        try
        {
            int N = m_inputX.length;
            sum1 = 0;
            // tiny start value keeps the division defined when there are no inputs
            sum2 = 1e-60;
            for (int i = 0; i < N; i++)
            {
                double dx = x - m_inputX[i];
                double dy = y - m_inputY[i];
                // inverse-square weight, offset by 1 so it stays finite at a data point
                double w = 1 / (1 + dx * dx + dy * dy);

                sum1 = sum1 + w * m_inputZ[i];
                sum2 = sum2 + w;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0;
        }
        return sum1 / sum2;
    }

    /**
     * Set by data and grid changes and at the start of each paint, and cleared only when a paint
     * completes, so a paint that throws stays marked for redraw.
     */
    protected boolean ImageDirty = true;

    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    {
        return ImageDirty;
    }

    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData)
    {
        return 0;
    }

    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
    {
        try
        {
            ImageDirty = true;
            if (m_inputX == null)
            {
                return;
            }
            if (paintParameter.PaintLevel != 0)
            {
                return;
            }

            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;

            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();
            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            if (m_grid != null)
            {
                // Squares are centered on the nodes and are one pixel wider than the grid step in
                // pixels: gridSize 2 with scaleX 5 gives 11-pixel squares drawn from ix − 5.
                // scaleX sets both width and height.
                int pixPerGrid = 1 + (int) (m_gridSize * scaleX);
                int half = pixPerGrid / 2;
                for (int i = 0; i < m_grid.length; i++)
                {
                    for (int j = 0; j < m_grid[0].length; j++)
                    {
                        double x = m_gridMinX + i * m_gridSize;
                        double y = m_gridMinY + j * m_gridSize;
                        int ix = (int) (scaleX * x + shiftX);
                        int iy = (int) (scaleY * y + shiftY);
                        g2d.setColor(colorWrapper.colorUsingValue(m_grid[i][j]));
                        g2d.fillRect(ix - half, iy - half, pixPerGrid, pixPerGrid);
                    }
                }
            }
            // Sample circles, 14 pixels wide, are drawn after the squares so they stay on top.
            g2d.setColor(Color.black);
            for (int n = 0; n < m_inputX.length; n++)
            {
                int ix = (int) (scaleX * m_inputX[n] + shiftX);
                int iy = (int) (scaleY * m_inputY[n] + shiftY);
                g2d.drawOval(ix - 7, iy - 7, 14, 14);
            }
            ImageDirty = false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reports the sample bounding box until a grid exists, then the grid extent, whose upper edge
     * is one step past the last node: 4 columns of size 3 starting at 0 end at 12.
     */
    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
    {
        try
        {
            if (m_inputX == null)
            {
                return;
            }
            if (m_grid == null)
            {
                for (int n = 0; n < m_inputX.length; n++)
                {
                    rangeX.expandRange(m_inputX[n]);
                    rangeY.expandRange(m_inputY[n]);
                }
            }
            else
            {
                rangeX.expandRange(m_gridMinX);
                rangeX.expandRange(m_gridMinX + m_grid.length * m_gridSize);
                rangeY.expandRange(m_gridMinY);
                rangeY.expandRange(m_gridMinY + m_grid[0].length * m_gridSize);

            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Adds the node value range only when a grid exists.
     */
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
    {
        try
        {
            if (m_grid != null)
            {
                rangeC.expandRange(m_rangeGrid);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {

    }

}
