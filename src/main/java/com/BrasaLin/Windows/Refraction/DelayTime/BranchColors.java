/*
 * Holds a lazily created, single shared table of branch colors, indexed by branch number. There
 * are two parallel lists: opaque colors, and the same RGB values with alpha 40 for faded drawing.
 * The static accessors return light gray for any index outside the table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import java.awt.Color;
import java.util.ArrayList;

public class BranchColors
    {
    protected ArrayList<Color> m_solidColor = new ArrayList<Color>();
    protected ArrayList<Color> m_fadeColor = new ArrayList<Color>();

    protected BranchColors()
        {
        try
            {
            // Five entries, indices 0 to 4, with gray for index 0. Higher branch numbers fall back
            // to LIGHT_GRAY.
            addColor(200, 200, 200);
            addColor(0, 0, 166);
            addColor(0, 166, 0);
            addColor(166, 0, 0);
            addColor(255, 0, 255);
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }

    protected void addColor(int r, int g, int b)
        {
        try
            {
            m_solidColor.add(new Color(r, g, b));
            // Alpha 40 out of 255 makes the faded color mostly transparent.
            m_fadeColor.add(new Color(r, g, b, 40));
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }

    protected static BranchColors m_singleton = null;

    public static BranchColors singleton()
        {
        try
            {
            if (m_singleton == null)
                m_singleton = new BranchColors();
            return m_singleton;
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        return null;
        }

    protected Color getFadeColor(int branch)
        {
        // For example, branch 5 or -1 gets LIGHT_GRAY rather than an index exception.
        if (branch < 0 || branch >= m_fadeColor.size())
            return Color.LIGHT_GRAY;

        return m_fadeColor.get(branch);
        }

    public static Color fadeColor(int branch)
        {
        return singleton().getFadeColor(branch);
        }

    protected Color getSolidColor(int branch)
        {
        if (branch < 0 || branch >= m_solidColor.size())
            return Color.LIGHT_GRAY;

        return m_solidColor.get(branch);
        }

    public static Color solidColor(int branch)
        {
        return singleton().getSolidColor(branch);
        }
    }
