package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Graphics2D;

/**
 * Parameter object for painting on Java2D widgets
 */
public class Java2D_PaintParameter
{
    // Overall color array range.
    public Java2D_ColorArrayWrapper ColorArrayWrapper = null;
    
    // Coordinate transform class.
    public Java2D_Transform Transform = null;
    
    // Graphics2D object.
    public Graphics2D G2D = null;
    
    // Text.
    public Java2D_TextRects TextRects = new Java2D_TextRects();
    
    // Level of paint detail.
    public int PaintLevel = 1;

    /**
     * Draw a line given in world coordinates
     * @param x1 x
     * @param y1 y
     * @param x2 x
     * @param y2 y
     */
    public void drawLine(double x1, double y1, double x2, double y2)
    {
        try
        {
            // Per axis, pixel = world * scale + shift, truncated toward zero by the int cast.
            // Transform and G2D must already be set; otherwise the exception is logged and nothing
            // is drawn.
            int ix1 = (int)(x1 * Transform.scaleX() + Transform.shiftX());
            int iy1 = (int)(y1 * Transform.scaleY() + Transform.shiftY());
            int ix2 = (int)(x2 * Transform.scaleX() + Transform.shiftX());
            int iy2 = (int)(y2 * Transform.scaleY() + Transform.shiftY());
            G2D.drawLine(ix1, iy1, ix2, iy2);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
