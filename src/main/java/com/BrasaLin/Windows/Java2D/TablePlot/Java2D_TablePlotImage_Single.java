/*
 * Renders one line plot of chosen numeric table columns into an off-screen ARGB image and keeps
 * that image until something marks it dirty. image() is the entry point. It resizes the buffer,
 * paints the background and sets the row-to-pixel mapping, then calls plotEntry, which resolves
 * column names to indices, picks colours and sets the vertical value range. plotAxis then draws
 * the grid, labels, lock icon and legend from that state. The left and top passed by the caller
 * are kept so insideImage and checkIfLockClick can test points given in the parent's coordinates,
 * and setters and the lock toggle only set m_dirty, leaving the redraw to the next image() call.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class Java2D_TablePlotImage_Single
{
    /**
     * Cached drawing; resizeImage replaces it whenever the requested size changes, otherwise it is
     * redrawn in place.
     */
    protected BufferedImage m_image = null;
    /**
     * Origin of the image inside the parent component, recorded by each image() call and used by
     * the hit tests.
     */
    protected int m_pixelX = 0;
    protected int m_pixelY = 0;
    /**
     * Set by every change that affects the picture; while this is false and the size is unchanged,
     * image() returns the cached buffer untouched.
     */
    protected boolean m_dirty = true;
    protected Table_Abstract m_table;
    protected boolean m_columnsUserSelectable = true;
    /**
     * One requested column: the name as given, whether the table has it, its resolved column index
     * (-9999 when absent, which the drawing loops skip with Index >= 0) and its line colour.
     */
    protected class NameIndexPair
    {
        public Color PlotColor = Color.BLACK;
        public String ColumnName;
        public boolean Valid;
        public int Index;
    }
    protected ArrayList<NameIndexPair> m_columnList = new ArrayList<>();

    /**
     * When true, plotEntry keeps the previous m_min and m_max instead of rescanning the data, so
     * the vertical scale stays fixed while values change.
     */
    protected boolean m_locked = false;
    /**
     * True only when at least one requested column exists in the table; plotEntry sets it and
     * plotAxis checks it before drawing anything.
     */
    protected boolean m_valid = false;
    protected double m_min;
    protected double m_max;
    /**
     * Vertical mapping is pixelY = value * m_scale + m_shift, with m_scale negative so larger
     * values sit higher.
     */
    protected double m_scale;
    protected double m_shift;

    /**
     * Horizontal mapping is pixelX = row * m_scaleX + m_shiftX, set in image().
     */
    protected double m_scaleX = 1;
    protected double m_shiftX = 0;

    protected int m_horizontalAxisHeight = 0;
    protected int m_verticalAxisWidth = 80;
    protected int m_plotWidth = 100;

    protected Color m_backgroundColor = new Color(233, 233, 233); // hex: E9E9E9
    /**
     * Line colours are handed out in turn to valid columns, so the fifth valid column reuses the
     * first colour.
     */
    protected Color[] m_colorList = new Color[4];

    protected ImageIcon m_iconLock;
    protected ImageIcon m_iconUnlock;
    protected Image m_imageLock;
    protected Image m_imageUnlock;


    /** Class constructor */
    public Java2D_TablePlotImage_Single()
    {
        try
        {
            m_colorList[0] = Color.BLUE;
            m_colorList[1] = Color.RED;
            m_colorList[2] = Color.GREEN;
            m_colorList[3] = Color.CYAN;

            // plotAxis draws these icons in the image's top-left corner, and checkIfLockClick uses
            // the lock image's size as the clickable area.
            m_iconLock = Tools_Bitmap.makeIcon(BitmapEnum.Lock.Bitmap);
            m_iconUnlock = Tools_Bitmap.makeIcon(BitmapEnum.Unlock.Bitmap);
            m_imageLock = m_iconLock.getImage();
            m_imageUnlock = m_iconUnlock.getImage();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Set the background color for the drawing area
     * @param c The color to set the background to*/
    public void setBackgroundColor(Color c)
    {
        // A null colour is ignored and the current background kept. m_dirty is not set, so the new
        // colour shows only after another change or a resize forces a redraw.
        try {if (c != null) m_backgroundColor = c;}
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Set the table to use for the plot
     * @param table Pointer to the table to use */
    public void setTable(Table_Abstract table) { m_table = table; m_dirty = true; }


    /** Check if columns can be selected by the user */
    public boolean getColumnsUserSelectable() { return m_columnsUserSelectable; }


    /** Set if columns can be selected by the user */
    public void setColumnsUserSelectable(boolean columnsUserSelectable) { m_columnsUserSelectable = columnsUserSelectable; }


    /** Clear the list of columns to show on the plot */
    public void clearColumnNames()
    {
        try
        {
            m_dirty = true;
            m_columnList.clear();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }


    /** Add a a name of a column to show on the plot
     * @param colName Name of the column to show */
    public void addColumnName(String colName)
    {
        try
        {
            m_dirty = true;
            NameIndexPair nip = new NameIndexPair();
            // Index is resolved later, in plotEntry, so a name may be added before the table has
            // that column.
            nip.Valid = false;
            nip.ColumnName = colName;
            m_columnList.add(nip);
            m_valid = false;
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    public boolean insideImage(int x, int y)
    {
        try
        {
            // Strict comparisons exclude the image's edge pixels; with no image yet the call
            // throws inside the try and the method returns false.
            boolean inx = x > m_pixelX && x < m_pixelX + m_image.getWidth();
            boolean iny = y > m_pixelY && y < m_pixelY + m_image.getHeight();
            return inx && iny;
        }
        catch (Exception error) { ExceptionMonitor.add(error); return false; }
    }

    public boolean checkIfLockClick(int x, int y)
    {
        try
        {
            // The hit area is the lock icon's size at the image's top-left corner, where plotAxis
            // draws it.
            int w = m_imageLock.getWidth(null);
            int h = m_imageLock.getHeight(null);
            boolean inx = x > m_pixelX && x < m_pixelX + w;
            boolean iny = y > m_pixelY && y < m_pixelY + h;
            if (!inx || !iny) return false;
            // A hit flips the lock and marks the image dirty, so the next image() call redraws
            // with the new icon and, when unlocking, a rescanned range.
            m_locked = !m_locked;
            m_dirty = true;
            return true;
        }
        catch (Exception error) { ExceptionMonitor.add(error); return false; }
    }



    public BufferedImage image(int left, int top, int width, int height)
    {
        try
        {
            m_pixelX = left;
            m_pixelY = top;
            // resizeImage must run first so that a changed size forces a redraw even when nothing
            // else changed.
            boolean resized = resizeImage(width, height);
            if (!m_dirty && !resized) return m_image;

            int w = m_image.getWidth();
            int h = m_image.getHeight();
            m_valid = false;
            Graphics2D g2d = m_image.createGraphics();
            g2d.setColor(m_backgroundColor);
            g2d.fillRect(0, 0, w, h);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);

            // On these early returns m_dirty stays true, so each later call repaints the blank
            // background until a table with rows is present.
            if (m_table == null) return m_image;
            if (m_table.row_count() < 1) return m_image;

            m_verticalAxisWidth = 80;
            m_horizontalAxisHeight = 0;
            m_plotWidth = w - m_verticalAxisWidth;


            // If fewer than 10 pixels remain for the plot after the 80-pixel axis area, only the
            // background is drawn.
            if (m_plotWidth < 10) return m_image;

            // Row -1 maps to the axis line and row_count to the right edge, leaving one step of
            // margin on each side. Example: w = 500 and 9 rows give m_scaleX = 419 / 10 = 41.9 and
            // m_shiftX = 121.9, so row 0 lands at x = 121 and row 8 at x = 457.
            double minRow = -1;
            double maxRow = m_table.row_count();
            m_scaleX = (w - 1 - m_verticalAxisWidth) / (maxRow - minRow);
            m_shiftX = m_verticalAxisWidth - m_scaleX * minRow;

            // plotEntry must run before plotAxis because it sets m_valid, the vertical range and
            // scale, and each column's Index and colour, all of which plotAxis reads; the axis,
            // labels and legend are then painted over the data lines.
            plotEntry(g2d);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
            plotAxis(g2d);
            g2d.setColor(Color.black);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
            g2d.drawLine(m_verticalAxisWidth, 0, m_verticalAxisWidth, h);

            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
            g2d.drawRect(0, 0, w, h);

            m_dirty = false;
            return m_image;
        }
        catch (Exception error) { ExceptionMonitor.add(error); return null; }
    }

    /**
     * Draws horizontal grid lines at round value steps with labels left of the vertical axis, then
     * the lock or unlock icon, then a legend box of the valid column names in their line colours.
     */
    protected void plotAxis(Graphics2D g2d)
    {
        try
        {
            if (!m_valid) return;
            int w = m_image.getWidth();
            double range = m_max - m_min;
            // Asks for a step giving about 10 intervals across the range. The start is a multiple
            // of the step, with the quotient truncated toward zero; for example, m_min = 1.5 and
            // tick = 2 give a start of 0.
            double tick = Tools_Plot.tickMarkInterval(range, 10);
            long temp = (long)(m_min / tick);
            double v = temp * tick;
            g2d.setFont(Tools_FontLibrary.AxisFont);
            int stringHeight = g2d.getFontMetrics().getHeight();
            int stickLeft = m_verticalAxisWidth - 0;
            g2d.setColor(Color.BLACK);
            int priorY = -99999;
            int iy;
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
            while (v < m_max)
            {
                String s = Tools_Strings.doubleToString(v, range, true);
                iy = (int)(v * m_scale + m_shift);
                g2d.setColor(Color.LIGHT_GRAY);
                g2d.drawLine(stickLeft, iy, 2000, iy);
                int stringWidth = g2d.getFontMetrics().stringWidth(s);
                int strLeft = stickLeft - stringWidth;
                // Keeps a label wider than the axis area from starting left of the image.
                strLeft = Math.max(strLeft, 0);
                // A label closer than 20 pixels to the last drawn label is skipped while its grid
                // line is still drawn; priorY starting at -99999 ensures the first label is drawn.
                if (Math.abs(iy - priorY) > 20)
                {
                    priorY = iy;
                    g2d.setColor(Color.BLACK);
                    g2d.drawString(s, strLeft, iy + 4);
                }
                v += tick;
            }

            if (m_locked)
                g2d.drawImage(m_imageLock, 0, 0, null);
            else
                g2d.drawImage(m_imageUnlock, 0, 0, null);

            // The first pass only measures. The box height is 4 plus one text line per valid
            // column, and its width is the widest name plus 5 pixels.
            int top = 4;
            int maxWidth = 0;
            int numValid = 0;
            for (NameIndexPair nip : m_columnList)
            {
                if (nip.Index >= 0)
                {
                    String s = nip.ColumnName;
                    int width = g2d.getFontMetrics().stringWidth(s);
                    maxWidth = Math.max(width + 5, maxWidth);
                    top += stringHeight;
                }
            }

            // The box is filled with the background colour to hide grid lines and data under the
            // legend.
            g2d.setColor(m_backgroundColor);
            g2d.fillRect(m_verticalAxisWidth, 0, maxWidth, top);
            g2d.setColor(Color.BLACK);
            g2d.drawRect(m_verticalAxisWidth, 0, maxWidth, top);

            // The second pass writes each name in its line colour; drawString positions text by
            // its baseline, so writing starts one text line down.
            top = stringHeight + 1;
            for (NameIndexPair nip : m_columnList)
            {
                if (nip.Index >= 0)
                {
                    g2d.setColor(nip.PlotColor);
                    String s = nip.ColumnName;
                    int width2 = g2d.getFontMetrics().stringWidth(s);
                    g2d.drawString(s, m_verticalAxisWidth + 2, top);
                    top += stringHeight;
                }
            }
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Resolves the columns, fixes the vertical range and scale, then draws each valid column as
     * connected segments between consecutive rows.
     */
    protected void plotEntry(Graphics2D g2d)
    {
        try
        {
            int n, n1, n2, x1, y1, x2, y2;
            double v1, v2;

            m_valid = false;
            int num = 0;
            for (NameIndexPair nip : m_columnList)
            {
                // Every pair is reset on each draw, so columns that have left the table since the
                // last draw are skipped.
                nip.Index = -9999;
                nip.Valid = m_table.column_exists(nip.ColumnName);
                m_valid = m_valid || nip.Valid;
                if (nip.Valid)
                {
                    // Colours are assigned in list order among valid columns only, so an invalid
                    // name does not use up a colour.
                    nip.PlotColor = m_colorList[num % 4];
                    num++;
                    nip.Index = m_table.column_indexOfColumn(nip.ColumnName);
                }
            }
            if (!m_valid) return;

            if (!m_locked)
            {
                // Starting from the opposite extremes makes the first sample set both bounds.
                m_min = Double.MAX_VALUE;
                m_max = -Double.MAX_VALUE;
                double v;
                for (int row = 0; row < m_table.row_count(); row++)
                    for (NameIndexPair nip : m_columnList)
                        if (nip.Index >= 0)
                        {
                            v = m_table.getDouble(row, nip.Index);
                            m_min = Math.min(m_min, v);
                            m_max = Math.max(m_max, v);
                        }

                // A 5% margin is added above and below, and the 0.1 floor keeps a flat column from
                // giving a zero range. Example: data 2..12 becomes 1.5..12.5; all values equal to
                // 5 give 4.995..5.005.
                double range = Math.max(0.1, m_max - m_min);
                double buff = range * 0.05;
                m_max += buff;
                m_min -= buff;
            }
            // Maps m_max to pixel 0 and m_min to the image height. Example: range 0..10 and height
            // 200 give m_scale = -20 and m_shift = 200, so value 10 lands at y = 0 and value 0 at
            // y = 200.
            m_scale = -(double)m_image.getHeight() / (m_max - m_min);
            m_shift = 0 - m_scale * m_max;

            g2d.setColor(Color.blue);
            for (NameIndexPair nip : m_columnList)
            {
                if (nip.Index >= 0)
                {
                    g2d.setColor(nip.PlotColor);
                    // Starts at 1 so each step joins row n-1 to row n; a table with one row draws
                    // no line.
                    for (n = 1; n < m_table.row_count(); n++)
                    {
                        n1 = n - 1;
                        n2 = n;
                        x1 = (int)(m_scaleX * n1 + m_shiftX);
                        x2 = (int)(m_scaleX * n2 + m_shiftX);
                        v1 = m_table.getDouble(n1, nip.Index);
                        v2 = m_table.getDouble(n2, nip.Index);
                        y1 = (int)(m_scale * v1 + m_shift);
                        y2 = (int)(m_scale * v2 + m_shift);
                        g2d.drawLine(x1, y1, x2, y2);
                    }
                }
            }
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Returns true when a new buffer was made, meaning the old drawing is gone and must be
     * redrawn; a failure also returns true. A width or height below 1 makes the BufferedImage
     * constructor throw, leaving the old buffer in place.
     */
    protected boolean resizeImage(int width, int height)
    {
        try
        {
            if (m_image == null)
            {
                m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                return true;
            }
            else if (m_image.getWidth() == width && m_image.getHeight() == height)
                return false;
            else
            {
                m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                return true;
            }
        }
        catch (Exception error) { ExceptionMonitor.add(error); return true; }
    }
}
