/*
 * Holds a copy of a 2D float grid and paints it through the Java2D paintable interface as one
 * filled rectangle per cell, colored by the paint parameter's color wrapper. The constructor
 * copies the values and caches their min and max, which Java2D_RangeColor reports as the color
 * range. Java2D_RangeWorld reports the world extent implied by origin, cell size and cell counts.
 * Painting and ranging read origin and size on every call, so setOrigin and setSize take effect on
 * the next one. Only paint level 0 draws anything.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Graphics2D;

public class RectangularGrid implements Java2D_PaintableInterface
{
    /**
     * Indexed [x][y]; every inner array has length m_numY, taken from the first input row.
     */
    protected float [] [] m_data;
    protected float m_dataMax = -Float.MAX_VALUE;
    protected float m_dataMin = Float.MAX_VALUE;
    /**
     * When true, Java2D_RangeColor rescans m_data for min and max; the constructor leaves it false
     * after its own scan.
     */
    protected boolean m_dataRangeDirty = true;
    protected int m_numX;
    protected int m_numY;
    /**
     * Origin is the world position of the centre of cell (0,0), and size is the world width and
     * height of one cell.
     */
    protected double m_originX = 0;
    protected double m_originY = 0;
    protected double m_sizeX = 1;
    protected double m_sizeY = 1;

    /**
     * Copies data cell by cell, so later edits to the caller's array do not reach the grid. An
     * empty outer array fails at data[0], and a null or short row fails during the copy; either
     * exception is recorded with ExceptionMonitor and rethrown.
     */
    public RectangularGrid(float [] [] data) throws Exception
    {
        try
        {
            m_numX = data.length;
            m_numY = data[0].length;
            
            m_data = new float[m_numX] [m_numY];
            for(int x = 0; x < m_numX; x++)
                for(int y = 0; y < m_numY; y++)
                {
                    m_data[x] [y] = data[x] [y];
                    m_dataMax = Math.max(m_dataMax, m_data[x] [y]);
                    m_dataMin = Math.min(m_dataMin, m_data[x] [y]);
                }
            m_dataRangeDirty = false;
            
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    
    public void setSize(double x, double y)
    {
        m_sizeX = x;
        m_sizeY = y;
    }
    
    public void setOrigin(double x, double y)
    {
        m_originX = x;
        m_originY = y;
    }
    

    
    /**********************************************************************
    *
    *                   Java2D_PaintableInterface
    *
    **********************************************************************/
        public boolean ImageDirty = true;
        
        /**
         * Reports the public ImageDirty flag, which starts true and is not changed anywhere in
         * this class.
         */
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
                if(paintParameter.PaintLevel != 0) return;
                if(m_data == null) return;
                
                Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
                Java2D_Transform transform = paintParameter.Transform;
                Graphics2D g2d = paintParameter.G2D;

                double scaleX = transform.scaleX();
                double shiftX = transform.shiftX();
                double scaleY = transform.scaleY();
                double shiftY = transform.shiftY();

                // One pixel is added to the rounded cell width, and two to the height, so
                // neighbouring rectangles overlap instead of leaving gaps after truncation.
                // Example: m_sizeY 1 and scaleY -10 give abs(0.5 - 10) = 9.5, truncated to 9, plus
                // 2 = 11 pixels; the abs keeps the height positive when the y scale is negative.
                int sizeX = 1 + (int)(0.5 + m_sizeX * scaleX);
                int sizeY = 2 + (int)Math.abs(0.5 + m_sizeY * scaleY);

                for(int ix = 0; ix < m_numX; ix++)
                        for(int iy = 0; iy < m_numY; iy++)
                        {
                            // Corner of the cell: half a cell left of its centre in x and half a
                            // cell above its centre in y. With origin 0 and size 1, cell (2,0)
                            // starts at x 1.5, y 0.5.
                            double x = m_originX - 0.5 * m_sizeX + ix * m_sizeX;
                            double y = m_originY + 0.5 * m_sizeY + iy * m_sizeY;

                            int px = (int)(shiftX + scaleX * x);
                            int py = (int)(shiftY + scaleY * y);

                            // Values the color wrapper rejects are skipped, leaving that cell
                            // unpainted.
                            if(colorWrapper.valueOK(m_data[ix] [iy]))
                            {
                                g2d.setColor(colorWrapper.colorUsingValue(m_data[ix] [iy]));
                                g2d.fillRect(px, py, sizeX, sizeY);
                            }
                        }
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
        {
            try
            {
                // Reuses the cached min and max unless m_dataRangeDirty has been set since the
                // last scan; both bounds are then widened into rangeC.
                if(m_dataRangeDirty)
                {
                    m_dataMax = -Float.MAX_VALUE;
                    m_dataMin = Float.MAX_VALUE;
                    for(int x = 0; x < m_numX; x++)
                        for(int y = 0; y < m_numY; y++)
                        {
                            m_dataMax = Math.max(m_dataMax, m_data[x] [y]);
                            m_dataMin = Math.min(m_dataMin, m_data[x] [y]);
                        }
                    m_dataRangeDirty = false;
                }
                rangeC.expandRange(m_dataMax);
                rangeC.expandRange(m_dataMin);
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
        {
            try
            {
                if(m_data == null) return;
                // The extent runs from half a cell before the first centre to half a cell past the
                // last: with origin 0, size 2 and 4 columns, x spans -1 to 7.
                rangeX.expandRange(m_originX - 0.5 * m_sizeX);
                rangeX.expandRange(m_originX + 0.5 * m_sizeX + (m_numX - 1) * m_sizeX);
                rangeY.expandRange(m_originY - 0.5 * m_sizeY);
                rangeY.expandRange(m_originY + 0.5 * m_sizeY + (m_numY - 1) * m_sizeY);
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
        {

        }

    /**********************************************************************
    *
    *                   Java2D_PaintableInterface
    *
    **********************************************************************/
}
