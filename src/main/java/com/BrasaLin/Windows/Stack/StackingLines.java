/*
 * Finds the inline and crossline extent of all shot and receiver locations and paints a red grid
 * of stacking lines across that extent. reloadMaps resets the ranges and has expand widen them
 * from the Easting and Northing of each row of the Shot and Receiver tables. It then places
 * crossline lines every m_crosslineSkip and inline lines every m_inlineSkip, each spanning the
 * full range of the other index, and stores their world end points. Java2D_Paint only maps those
 * stored points to pixels, so reloadMaps must run again, as the constructor runs it once, before
 * changed locations show up.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class StackingLines implements Java2D_PaintableInterface
{
    public static class Entry
    {
        public int Inline;
        public int Crossline;
    }
    /**
     * One line at a fixed crossline, running from InlineMin to InlineMax. X1,Y1 is its world point
     * at InlineMin and X2,Y2 its point at InlineMax, both filled in by reloadMaps.
     */
    public static class StackLine_Crossline
    {
        public int InlineMin;
        public int InlineMax;
        public int Crossline;
        public double X1,Y1,X2,Y2;

        public ArrayList<Entry> EntryList = new ArrayList<Entry>();
    }
    /**
     * The inline counterpart: a fixed Inline, running from CrosslineMin (X1,Y1) to CrosslineMax
     * (X2,Y2).
     */
    public static class StackLine_Inline
    {
        public int Inline;
        public int CrosslineMin;
        public int CrosslineMax;
        public double X1,Y1,X2,Y2;

        public ArrayList<Entry> EntryList = new ArrayList<Entry>();
    }

    /**
     * Spacing between drawn lines in index units. The constructor raises anything below 1 to 1, so
     * the divisions and stepping loops in reloadMaps never divide by zero or stall.
     */
    protected int m_inlineSkip = 1;
    protected int m_crosslineSkip = 1;

    /**
     * Extent over all shot and receiver locations, reset by reloadMaps and widened by expand.
     */
    protected int m_inlineMin = 0;
    protected int m_inlineMax = 0;
    protected int m_crosslineMin = 0;
    protected int m_crosslineMax = 0;

    protected ArrayList<StackLine_Inline> InlineList = new ArrayList<StackLine_Inline>();
    protected ArrayList<StackLine_Crossline> CrosslineList = new ArrayList<StackLine_Crossline>();

    /**
     * The crossline skip comes first in the parameter order. Construction loads the lines at once,
     * so it queries the geometry database.
     */
    public StackingLines(int crosslineSkip,int inlineSkip)
    {
        try
        {
            m_inlineSkip = Math.max(1, inlineSkip );
            m_crosslineSkip = Math.max(1, crosslineSkip );

            reloadMaps();
        }
        catch(Exception error)
        {
          ExceptionMonitor.add(error);
        }
    }

    
    public void reloadMaps()
    {
        try
        {
            CrosslineList.clear();
            InlineList.clear();

            // Inverted sentinels make the first location read set both the minimum and the maximum
            // of each range.
            m_inlineMax = Integer.MIN_VALUE;
            m_inlineMin = Integer.MAX_VALUE;
            m_crosslineMax = Integer.MIN_VALUE;
            m_crosslineMin = Integer.MAX_VALUE;

            expand("Shot");
            expand("Receiver");

            // No locations read: the sentinels remain, so there are no lines to draw.
            if( m_crosslineMin > m_crosslineMax || m_inlineMin > m_inlineMax )
                return;

            {
                // Finds the first multiple of the skip at or above the minimum. With min 7 and
                // skip 5, temp is 1 and first starts at 5, then steps to 10. With min -7, integer
                // division truncates toward zero, giving -5, which is already above -7.
                int temp  = m_crosslineMin / m_crosslineSkip ;
                int first = temp * m_crosslineSkip ;

                while( first < m_crosslineMin )
                    first += m_crosslineSkip ;

                // When no multiple fits in the range, one line goes at the midpoint: min 11, max
                // 14, skip 5 gives 15, so first becomes 12. The loop below compares strictly, so a
                // line exactly on the maximum is never added. With min 0, max 10 and skip 5 the
                // lines are 0 and 5, and a range whose min equals its max yields none.
                if( first > m_crosslineMax )
                    first = (m_crosslineMax + m_crosslineMin)/2;

                while( first < m_crosslineMax )
                {
                    StackLine_Crossline line = new StackLine_Crossline();                

                    line.Crossline = first;
                    line.InlineMax = m_inlineMax;
                    line.InlineMin = m_inlineMin;

                    first += m_crosslineSkip ;
                    CrosslineList.add(line);
                }
            }
            {
                // Same placement as for crosslines, using the inline range and skip.
                int temp  = m_inlineMin / m_inlineSkip ;
                int first = temp * m_inlineSkip ;

                while( first < m_inlineMin )
                    first += m_inlineSkip ;

                if( first > m_inlineMax )
                    first = (m_inlineMax + m_inlineMin)/2;

                while( first < m_inlineMax )
                {
                    StackLine_Inline line = new StackLine_Inline();                

                    line.CrosslineMax = m_crosslineMax;
                    line.CrosslineMin = m_crosslineMin;
                    line.Inline = first;

                    first += m_inlineSkip ;
                    InlineList.add(line);
                }
            }

            // Convert to world
            Grid3D_Conversion grid = RefractionStaticsProject.singleton().getGrid3D_Conversion();
            // Each crossline line ends at the smallest and largest inline on its own crossline;
            // inline lines below do the same with the crossline bounds.
            for(StackLine_Crossline line : CrosslineList )
            {
                line.X1 = grid.getWorldX(line.InlineMin, line.Crossline);
                line.Y1 = grid.getWorldY(line.InlineMin, line.Crossline);
                line.X2 = grid.getWorldX(line.InlineMax, line.Crossline);
                line.Y2 = grid.getWorldY(line.InlineMax, line.Crossline);
            }
            for(StackLine_Inline line : InlineList )
            {
                line.X1 = grid.getWorldX(line.Inline, line.CrosslineMin);
                line.Y1 = grid.getWorldY(line.Inline, line.CrosslineMin);
                line.X2 = grid.getWorldX(line.Inline, line.CrosslineMax);
                line.Y2 = grid.getWorldY(line.Inline, line.CrosslineMax);
            }
        }
        catch(Exception error)
        {
          ExceptionMonitor.add(error);
        }
    }

    /**
     * Reads every row, up to Pecos.MaxQueryRowCount, of the given table. Each Easting/Northing
     * pair is turned into grid indices by setting the shared conversion's world location and
     * reading its Inline and Crossline fields, which then widen the four range fields. A failure
     * goes to ExceptionMonitor, and reloadMaps still moves on to the next table.
     */
    protected void expand(String tableName)
    {
        try
        {
            Grid3D_Conversion grid = RefractionStaticsProject.singleton().getGrid3D_Conversion();
            String query = "SELECT Easting, Northing FROM " + tableName;

            Table_Abstract table = database().extractTableDataUsingQuery(tableName,query,Pecos.MaxQueryRowCount);

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");

            for(int n=0; n<table.row_count(); n++)
            {
                double x = table.getDouble(n,indexX);
                double y = table.getDouble(n,indexY);

                grid.setWorldLocation(x, y);

                m_inlineMax = Math.max( m_inlineMax, grid.Inline );
                m_inlineMin = Math.min( m_inlineMin, grid.Inline );
                m_crosslineMax = Math.max( m_crosslineMax, grid.Crossline );
                m_crosslineMin = Math.min( m_crosslineMin, grid.Crossline );
            }
        }
        catch(Exception error)
        {
          ExceptionMonitor.add(error);
        }
    }

    protected IDatabaseConnection database()
    {
        try
        {
            return RefractionStaticsProject.singleton().geometryDatabase();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    @Override 
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    {
        return false;
    }
    @Override 
    public int Java2D_MaximumPaintLevel(int supplementalData)
    {
        return 1;
    }
    /**
     * The lines draw only at paint level 1, the single level this paintable reports, and the image
     * is never reported as dirty.
     */
    @Override 
    public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData)
    {
        try
        {
            if( paintParameter.PaintLevel != 1 )
                return;

            Java2D_Transform transform = paintParameter.Transform;
            Graphics2D g2d = paintParameter.G2D;

            // World to pixel is a per-axis scale plus shift, truncated to int: with scaleX 0.5,
            // shiftX 10 and X1 100, ix1 is 60.
            double scaleX = transform.scaleX();
            double shiftX = transform.shiftX();
            double scaleY = transform.scaleY();
            double shiftY = transform.shiftY();

            g2d.setColor(Color.red);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);

            for(StackLine_Crossline line : CrosslineList )
            {
                int ix1 = (int)(scaleX * line.X1 + shiftX);
                int iy1 = (int)(scaleY * line.Y1 + shiftY);
                int ix2 = (int)(scaleX * line.X2 + shiftX);
                int iy2 = (int)(scaleY * line.Y2 + shiftY);
                g2d.drawLine(ix1, iy1, ix2, iy2);
            }
            for(StackLine_Inline line : InlineList )
            {
                int ix1 = (int)(scaleX * line.X1 + shiftX);
                int iy1 = (int)(scaleY * line.Y1 + shiftY);
                int ix2 = (int)(scaleX * line.X2 + shiftX);
                int iy2 = (int)(scaleY * line.Y2 + shiftY);
                g2d.drawLine(ix1, iy1, ix2, iy2);
            }

        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }

    /**
     * Leaves the given ranges untouched, so the stacking lines contribute no world or color
     * extent.
     */
    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
    {
    }

    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
    {
    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {
    }
}
