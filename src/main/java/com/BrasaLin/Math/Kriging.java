/*
 * Estimates a surface from scattered (x, y, z) samples by ordinary kriging with an exponential
 * covariance model, evaluates it on a regular grid, and paints it as colored squares with the
 * samples as circles. Calls must follow this order: setInputData, then setOrdinaryCovarianceModel,
 * which builds and inverts an (N+1)-square system from the current points, then createGrid or
 * interpolate, which reuse that inverse. Each interpolate call fills m_matrixD with the
 * covariances from the query point to every sample. It multiplies that vector by the stored
 * inverse and sums the z values times the first N weights.
 */
package com.BrasaLin.Math;

import Jama.Matrix;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Kriging implements Java2D_PaintableInterface
{
    protected double[] m_inputX;
    protected double[] m_inputY;
    protected double[] m_inputZ;

    /**
     * The kriging system and its inverse for the sample set that was current when
     * setOrdinaryCovarianceModel last ran; the inverse is computed once and reused by every
     * interpolate call.
     */
    protected Matrix m_covarianceMatrix;
    protected Matrix m_inverseCovarianceMatrix;
    /**
     * Covariance parameters: m_C0 is added only on the diagonal, m_C1 scales every covariance, and
     * m_a sets the distance scale.
     */
    protected double m_a;
    protected double m_C0;
    protected double m_C1;
    protected double m_gridMinX;
    protected double m_gridMinY;
    protected double m_gridSize;
    protected double[][] m_grid = null;

    protected Range_Double m_rangeGrid = new Range_Double();

    /**
     * Right-hand side of length N + 1, allocated by setOrdinaryCovarianceModel and overwritten in
     * place by each interpolate call.
     */
    protected Matrix m_matrixD;

    /**
     * Bounds are the sample extent widened by buffer on each side; with fewer than two samples the
     * overload below returns before using them.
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
            // The old grid and range are dropped first, so an early return leaves no stale grid.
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
            // The count is one more than the whole steps that fit: a span of 0 to 10 with gridSize
            // 3 gives nodes at 0, 3, 6 and 9.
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
                    // Each node needs one matrix-vector product of size N + 1, so the cost of
                    // building the grid grows with the node count times N².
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
     * Copies the arrays; y and z must hold at least x.length values. The covariance model is not
     * rebuilt here, so setOrdinaryCovarianceModel must run again before interpolating with the new
     * points.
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
     * Must run after setInputData because it sizes the system from m_inputX. If inverse() throws,
     * the exception is logged and the previous inverse and m_matrixD are kept, while
     * m_covarianceMatrix already holds the new system.
     */
    public void setOrdinaryCovarianceModel(double C0, double C1, double a)
    {
        try
        {
            m_C1 = C1;
            m_C0 = C0;
            m_a = a;
            int N = m_inputX.length;
            double[][] covariance = new double[N + 1][N + 1];
            for (int i = 0; i < N; i++)
            {
                for (int j = 0; j < N; j++)
                {
                    if (i == j)
                    {
                        // At zero distance the covariance is the nugget C0 plus the sill C1.
                        covariance[i][j] = C0 + C1;
                    }
                    else
                    {
                        // exponential covariance model with practical range a
                        double dx = m_inputX[i] - m_inputX[j];
                        double dy = m_inputY[i] - m_inputY[j];
                        double h = Math.sqrt(0.00000000000000000001 + dx * dx + dy * dy);
                        // At h = a the covariance is C1 * exp(−3) ≈ 0.05 * C1, and at h = a / 3 it
                        // is C1 * exp(−1) ≈ 0.37 * C1.
                        covariance[i][j] = C1 * Math.exp(-3 * h / a);
                    }
                }
            }

            // extra row and column enforce that the weights sum to one
            for (int i = 0; i < N; i++)
            {
                covariance[i][N] = 1.0;
                covariance[N][i] = 1.0;
            }
            // The zero corner closes the system; solving it gives N weights plus a Lagrange
            // multiplier in the last entry.
            covariance[N][N] = 0;

            m_covarianceMatrix = new Matrix(covariance);
            m_inverseCovarianceMatrix = m_covarianceMatrix.inverse();
            m_matrixD = new Matrix(N + 1, 1);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public double interpolate(double x, double y)
    {
        try
        {
            int N = m_inputX.length;
            // Writes straight into the backing array of m_matrixD, so the product below sees these
            // values without a copy.
            double[][] arrayD = m_matrixD.getArray();
            for (int i = 0; i < N; i++)
            {
                double dx = x - m_inputX[i];
                double dy = y - m_inputY[i];
                double h = Math.sqrt(0.00000000000000000001 + dx * dx + dy * dy);
                arrayD[i][0] = m_C1 * Math.exp(-3 * h / m_a);
            }
            // The last entry is 1 to match the sum-to-one row of the system.
            arrayD[N][0] = 1.0;

            Matrix weights = m_inverseCovarianceMatrix.times(m_matrixD);
            double[][] arrayWeights = weights.getArray();
            double sum = 0;
            // Only the first N weights are used, because entry N is the multiplier: weights 0.7
            // and 0.3 on z values 10 and 20 give 13.
            for (int i = 0; i < N; i++)
            {
                sum = sum + m_inputZ[i] * arrayWeights[i][0];
            }
            return sum;
        }
        catch (Exception ex)
        {
            // If no samples or no model were set, the exception is logged and 0 is returned.
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Set by data and grid changes and at the start of each paint, and cleared only when a paint
     * completes.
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
                // pixels; scaleX sets both width and height.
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
            // Samples are drawn last as 14-pixel black circles over the squares.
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
     * is one step past the last node.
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
     * Adds the node value range only once a grid exists.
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
