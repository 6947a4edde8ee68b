/*
 * Maps signed float values to discrete colors. Non-negative values index a positive ramp and
 * negative values index a negative ramp by magnitude, each clamped to the last entry. The default
 * ramps run from white to blue and from white to red in 52 steps; setGrayScale swaps in 127-step
 * gray ramps. Two shared instances, one default and one gray, are created lazily. m_scalar starts
 * at 0, so every value maps to index 0 until setScaleMax has been called.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Graphics2D;

// ********************************************************************************************************************

/**
 * Discrete colors for plotting
 */
public class Java2D_EnsembleColorArray
{
    /** Singleton object for shared ensemble color array */
    protected static Java2D_EnsembleColorArray m_singleton = null;
    /**
     * Shared instance with gray ramps; it is separate from m_singleton, so the two can be scaled
     * independently.
     */
    protected static Java2D_EnsembleColorArray m_singletonGrayScale = null;

    /**
     * Creates the shared instance on first call; later calls return the same object.
     */
    public static Java2D_EnsembleColorArray singleton()
    {
        try
        {
            if (m_singleton == null)
            {
                m_singleton = new Java2D_EnsembleColorArray();
            }
            return m_singleton;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static Java2D_EnsembleColorArray singletonGrayScale()
    {
        try
        {
            if (m_singletonGrayScale == null)
            {
                m_singletonGrayScale = new Java2D_EnsembleColorArray();
                // The gray ramps replace the ones the constructor built, but only in this shared
                // instance.
                m_singletonGrayScale.setGrayScale();
            }
            return m_singletonGrayScale;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Constructor
     */
    public Java2D_EnsembleColorArray()
    {
        try
        {
            // Create the color ranges for the positive and negative cases.
            int num = 52;
            m_arrayPos = new Color[num];
            m_arrayNeg = new Color[num];
            int a;
            for (int n = 0; n < num; n++)
            {
                // a steps from 255 down to 0 at n = 51. Positive entries go from white
                // (255,255,255) to pure blue (0,0,255), and negative entries from white to pure
                // red.
                a = 255 - 5 * n;
                m_arrayPos[n] = new Color(a, a, 255);
                m_arrayNeg[n] = new Color(255, a, a);
            }
            // The highest valid index, used by setColor to clamp large magnitudes.
            m_indexMax = m_arrayPos.length - 1;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    public void setGrayScale()
    {
        try
        {
            // Create the color ranges for the positive and negative cases.
            int num = 127;
            m_arrayPos = new Color[num];
            m_arrayNeg = new Color[num];
            int a;
            for (int n = 0; n < num; n++)
            {
                // a runs from 127 down to 1. Positive grays darken from 127 to 1, and negative
                // grays lighten from 128 to 254, so the two sides stay visually distinct.
                a = (127 - n);
                m_arrayPos[n] = new Color(a, a, a);
                m_arrayNeg[n] = new Color(255 - a, 255 - a, 255 - a);
            }
            m_indexMax = m_arrayPos.length - 1;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void setScaleMax(float max)
    {
        try
        {
            // Calculate the scalar.
            m_max = Math.max(max, 1E-20f);
            // The floor of 1E-20 keeps the division finite when max is zero or negative. m_scalar
            // is entries per unit value: with 52 entries and max 2.0 it is 26, so 1.0 maps to
            // index 26 and 2.0 maps to 52, which is clamped to 51.
            m_scalar = m_arrayNeg.length / m_max;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void setColor(Graphics2D g2d, float v)
    {
        try
        {
            // Zero counts as positive; for negative values the magnitude is used to index the
            // negative ramp.
            if (v >= 0)
            {
                int index = (int)(v * m_scalar);
                // Values at or beyond m_max pick the last, most saturated entry.
                index = Math.min(index, m_indexMax);
                index = Math.max(index, 0);
                g2d.setColor(m_arrayPos[index]);
            }
            else
            {
                v = -v;
                int index = (int)(v * m_scalar);
                index = Math.min(index, m_indexMax);
                index = Math.max(index, 0);
                g2d.setColor(m_arrayNeg[index]);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //
    // Member data.
    //

    protected Color[] m_arrayPos;

    protected Color[] m_arrayNeg;

    protected int m_indexMax;

    protected float m_max = 1.0f;

    /**
     * Entries per unit value; it stays 0 until setScaleMax runs.
     */
    protected float m_scalar;
}

// ********************************************************************************************************************
