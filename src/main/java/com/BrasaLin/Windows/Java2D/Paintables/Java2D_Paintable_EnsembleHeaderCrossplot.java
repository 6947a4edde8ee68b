/*
 * Plots one point per ensemble trace, taking X and Y from two trace header columns and optionally
 * a color from a third. Each column is named by a table and a column in the ensemble dictionary.
 * The setters store the names and call checkStatus, which resolves them to header indices and sets
 * the validity flags that Java2D_Paint, Java2D_RangeWorld and Java2D_RangeColor read. The range
 * methods widen the caller's ranges from the same header values. Paint maps each point to pixels
 * with the transform's scale and shift and draws the chosen symbol. Exceptions are caught and
 * passed to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Helps with paint jobs
 */
public class Java2D_Paintable_EnsembleHeaderCrossplot implements Java2D_PaintableInterface
    {
  
    // ---------------------------------------------------------------------------------------------
    // members
    protected Ensemble m_ensemble = null;  
    
    /**
     * Only the setters change a name pair, and each one calls checkStatus, so the matching index
     * never goes stale after a name change.
     */
    protected String m_tableX = "";
    protected String m_columnX = "";

    protected String m_tableY = "";
    protected String m_columnY = "";

    protected String m_tableC = "";
    protected String m_columnC = "";

    /**
     * -999999 marks a column that has not been resolved; checkStatus treats any negative index as
     * missing.
     */
    protected int m_indexX = -999999;
    protected int m_indexY = -999999;
    protected int m_indexC = -999999;

    /**
     * m_valid needs both the X and Y columns, while m_validColor needs only the color column, so
     * color can be missing without blocking the plot.
     */
    protected boolean m_valid = false;
    protected boolean m_validColor = false;
    /**
     * Each setter raises this flag and Java2D_Paint clears it.
     */
    protected boolean m_bContentsChangedSinceLastPaint = true;
  
    /**
     * These public options are read again on every paint. Size is clamped into the range 3 to 21
     * while painting, and the clamped value is written back to the field.
     */
    public Java2D_PointSymbol Symbol = Java2D_PointSymbol.Plus;
    public int Size = 7;
    public boolean UseColorScale = false;
    /**
     * Translucent gray with alpha 128 of 255. It is drawn when the color scale is off, and it is
     * the starting color before any scaled color is applied.
     */
    public Color FixedColor = new Color(192, 192, 192, 128);
    /**
     * Turning this off suppresses only drawing; the range methods still report extents.
     */
    public boolean PaintOK = true;
    
    /**
     * Traces whose Y is at or below this value are left out of the world range only; Java2D_Paint
     * still draws them.
     */
    public double MinimumValidY = -1.0e40;
    
    // ---------------------------------------------------------------------------------------------
    // public methods
    
    /**
     * Given a table, and a column name, return the index.
     * @param table
     * @param column
     * @return the column index
     */
    protected int getColumnIndex(final String table, final String column)
        {
        // Every failure path returns the same -999999, whether there is no ensemble, no dictionary
        // entry, or an exception, so callers only need to test the sign.
        try
            {
            if (m_ensemble == null)
                return -999999;
            if (!m_ensemble.dictionary().containsEntry(table, column))
                return -999999;
            return m_ensemble.dictionary().getEntryIndex(table, column);
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            return -999999;
            }
        }

    /**
     * Check to see if everything is valid
     */
    public void checkStatus()
        {
        try
            {
            // Clearing the flags first means an exception partway through leaves the paintable
            // marked invalid instead of keeping old flags.
            m_valid = false;
            m_validColor = false;
            
            m_indexX = getColumnIndex(m_tableX, m_columnX);
            m_indexY = getColumnIndex(m_tableY, m_columnY);
            m_indexC = getColumnIndex(m_tableC, m_columnC);
            
            m_valid = (m_indexX >= 0) && (m_indexY >= 0);
            m_validColor = (m_indexC >= 0);
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Set an ensemble for the paintable.
     * @param ensemble 
     */
    public void setEnsemble(final Ensemble ensemble)
        {
        try
            {
            // The indices belong to the ensemble's dictionary, so they must be resolved again for
            // the new ensemble.
            m_ensemble = ensemble;
            checkStatus();
            m_bContentsChangedSinceLastPaint = true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Set the X axis
     * @param table
     * @param column
     */
    public void setAxisX(final String table, final String column)
        {
        try
            {
            // Stores the names and re-resolves them at once, so m_valid reflects the new axis
            // before the next paint.
            m_tableX = table;
            m_columnX = column;
            checkStatus();
            m_bContentsChangedSinceLastPaint = true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Set the Y axis
     * @param table
     * @param column
     */
    public void setAxisY(final String table, final String column)
        {
        try
            {
            m_tableY = table;
            m_columnY = column;
            checkStatus();
            m_bContentsChangedSinceLastPaint = true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Set the color
     * @param table
     * @param column
     */
    public void setAxisC(final String table, final String column)
        {
        try
            {
            // Resolving the color column affects only m_validColor; an unknown name turns scaled
            // coloring off and leaves X and Y plotting alone.
            m_tableC = table;
            m_columnC = column;
            checkStatus();
            m_bContentsChangedSinceLastPaint = true;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    // -----------------------------------------------------------------------------------
    // Java2D_Paintable implementation
    
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData)
        {
        // Always reports the image as clean, whatever the dirty flag holds.
        return false;
        }
    
    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData)
        {
        // Level 1 is the only level that Java2D_Paint acts on.
        return 1; // paint the paintable in its entirety
        }
    
    @Override
    public void Java2D_Paint(final Java2D_PaintParameter paintParameter, final int supplementalData)
        {
        try
            {
            // clear the dirty flag
            m_bContentsChangedSinceLastPaint = false;
            
            // Paint draws only when all three gates pass: PaintOK, both axes resolved, and paint
            // level 1.
            if (!PaintOK)
                return;
            
            // check status (this should be true)
            if (!m_valid)
                return;
            
            // only paint when supplied by level 1
            if (paintParameter.PaintLevel != 1)
                return;
            
            Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;
            
            // World to pixel is scale times value plus shift, truncated toward zero by the int
            // cast. For example, scaleX 2, shiftX 10 and x 3.7 give 17.4, which becomes pixel 17.
            final double scaleX = transform.scaleX();
            final double shiftX = transform.shiftX();

            final double scaleY = transform.scaleY();
            final double shiftY = transform.shiftY();
            
            // predraw stuff
            g2d.setColor(FixedColor);
            
            // force some limits
            Size = Math.max(Size, 3);
            Size = Math.min(Size, 21);
            // Integer halving centers the odd sizes. With Size 7, h is 3 and a square covers ix-3
            // to ix+3. With Size 8, h is 4 and the square spans ix-4 to ix+3, one pixel off
            // center.
            int h = Size / 2;
    
            // use this first
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
            
            for (int n = 0; n < m_ensemble.traceCount(); n++)
                {
                Column_Abstract header = m_ensemble.trace(n).header();
                // extract data
                double x = header.getDouble(m_indexX);
                double y = header.getDouble(m_indexY);
                
                // map to pixels
                int ix = (int) (scaleX * x + shiftX);
                int iy = (int) (scaleY * y + shiftY);
                
                // try the color axis
                boolean ok = true;
                // With scaled color on, a trace whose value valueOK rejects is skipped entirely.
                // The Graphics2D color changes only on an accepted value, so it carries over from
                // the previous accepted trace, or stays FixedColor for the first one.
                if (m_validColor && UseColorScale)
                    {
                    ok = false;
                    double c = header.getDouble(m_indexC);
                    if (colorWrapper.valueOK(c))
                        {
                        // use the scaled color
                        ok = true;
                        g2d.setColor(colorWrapper.colorUsingValue(c));
                        }
                    }
                
                // draw
                if (ok)
                    {
                    // A Symbol value outside these six draws nothing.
                    if (Symbol == Java2D_PointSymbol.FilledSquare)
                        {
                        g2d.fillRect(ix - h, iy - h, Size, Size);
                        }
                    else if (Symbol == Java2D_PointSymbol.HollowSquare)
                        {
                        g2d.drawRect(ix - h, iy - h, Size, Size);
                        }
                    else if (Symbol == Java2D_PointSymbol.HollowOval)
                        {
                        g2d.drawOval(ix - h, iy - h, Size, Size);
                        }
                    else if (Symbol == Java2D_PointSymbol.FilledOval)
                        {
                        g2d.fillOval(ix - h, iy - h, Size, Size);
                        }
                    else if (Symbol == Java2D_PointSymbol.Plus)
                        {
                        // The Plus and X arms run from -h to +h, so with Size 7 each arm is 6
                        // pixels long.
                        g2d.drawLine(ix - h, iy, ix + h, iy);
                        g2d.drawLine(ix, iy - h, ix, iy + h);
                        }
                    else if (Symbol == Java2D_PointSymbol.X)
                        {
                        g2d.drawLine(ix - h, iy - h, ix + h, iy + h);
                        g2d.drawLine(ix + h, iy - h, ix - h, iy + h);
                        }
                    }
                }
            
            m_bContentsChangedSinceLastPaint = false;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    @Override
    public void Java2D_RangeWorld(final Range_Double rangeX, final Range_Double rangeY, final int supplementalData)
        {
        try
            {
            // Both axes must resolve. The color column plays no part in the world range.
            if (!m_valid)
                return;
            
    // Do the X and Y axis
            for (int n = 0; n < m_ensemble.traceCount(); n++)
                {
                Column_Abstract header = m_ensemble.trace(n).header();
                // extract data
                double x = header.getDouble(m_indexX);
                double y = header.getDouble(m_indexY);
                
                // The test is strict, and it drops the whole point, so that trace's X is excluded
                // too.
                if (y > MinimumValidY)
                    {
                    rangeX.expandRange(x);
                    rangeY.expandRange(y);
                    }
                }
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    @Override
    public void Java2D_RangeColor(final Range_Double rangeC, final int supplementalData)
        {
        try
            {
            // require color
            if (!UseColorScale || !m_validColor)
                return;
    
            // Do the color axis
            for (int n = 0; n < m_ensemble.traceCount(); n++)
                {
                Column_Abstract header = m_ensemble.trace(n).header();
                // extract data
                double c = header.getDouble(m_indexC);
                
                // Every trace is included here; neither valueOK nor MinimumValidY filters the
                // color range.
                rangeC.expandRange(c);
                }
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex);
            }
        }
    
    /**
     * Nothing is drawn per datum; all drawing happens in Java2D_Paint.
     */
    @Override
    public void Java2D_PaintDatum(final Java2D_PaintParameter paintParameter)
        {
        }

    }
