package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.Range_Double;

/**
 * Common interface for objects to be painted.
 */
public interface Java2D_PaintableInterface
{
    /*
     * Level of detail for drawing calls.
     * 0 = Inactive.
     * 1 = Normal
     * 2 = Edit mode.
     * 3 = Selected but not edit.
     */

    // Whether the paintable object's image data needs updating.
    public boolean Java2D_ImageContentsDirty(int paintLevel);

    /*
     * Calculate range limits from the world coordinates and/or color indices.
     */
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int paintLevel);
    /**
     * Color-index counterpart of Java2D_RangeWorld. It takes the same paintLevel values listed
     * above.
     */
    public void Java2D_RangeColor(Range_Double rangeColor, int paintLevel);
    
    /*
     * Perform drawing calls.
     */
    public void Java2D_Paint(Java2D_PaintParameter parameter, int paintLevel);
    
    /**
     * Single datum painter.
     * @param parameter aggregated parameters.
     */
    public void Java2D_PaintDatum(Java2D_PaintParameter parameter);
    
    /**
     * Takes and returns a level on the same 0 to 3 scale.
     */
    public int Java2D_MaximumPaintLevel(int paintLevel);
}
