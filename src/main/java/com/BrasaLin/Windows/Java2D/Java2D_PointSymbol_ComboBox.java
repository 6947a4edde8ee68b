package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import javax.swing.JComboBox;

/**
 * Selector drop down for point symbols
 */
public class Java2D_PointSymbol_ComboBox extends JComboBox<String>
{
    /**
     * Constructor
     */
    public Java2D_PointSymbol_ComboBox()
    {
        try
        {
            // Populate the list box.
            Java2D_PointSymbol[] arr = Java2D_PointSymbol.values();
            for (Java2D_PointSymbol s: arr)
            {
                // Items are added in enum declaration order, so a list index equals the symbol's
                // ordinal. The two methods below rely on this.
                addItem(s.toString());
            }
            setSelectedIndex(0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Select a symbol
     * @param s symbol
     */
    public void setSelectedSymbol(Java2D_PointSymbol s)
    {
        try
        {
            // Select the symbol.
            Java2D_PointSymbol[] arr = Java2D_PointSymbol.values();
            // A null or unlisted symbol leaves the current selection unchanged.
            for (int n = 0; n < arr.length; n++)
            {
                if (arr[n] == s)
                {
                    setSelectedIndex(n);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the selected symbol.
     * If there is an issue (e.g. initialization not completed), then return "X".
     */
    public Java2D_PointSymbol selectedSymbol()
    {
        try
        {
            Java2D_PointSymbol[] arr = Java2D_PointSymbol.values();
            // With no selection the index is -1, the array access throws, and the catch returns X.
            return (arr[getSelectedIndex()]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return(Java2D_PointSymbol.X);
        }
    }
}
