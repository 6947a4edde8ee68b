package com.BrasaLin.Windows.Java2D;

/**
 * Object that can be painted.
 */
public class Java2D_PaintableObjectData
{
    public Java2D_PaintableInterface Paintable = null;
    /**
     * Holds -9999 until a caller assigns a value.
     */
    public int Supplemental = -9999;
}
