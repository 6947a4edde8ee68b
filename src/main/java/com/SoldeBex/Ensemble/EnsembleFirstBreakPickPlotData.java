package com.SoldeBex.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;
import java.util.ArrayList;

// Class to hold the first break pick plotting parameters
// Caution! No out of range index checking provided.
public class EnsembleFirstBreakPickPlotData
{
    // Plot parameters for one pick column
    public static class Entry
    {
        public String Column = "";
        public Color PickColor = Color.RED;
        public int SymbolSize = 9;
        public Java2D_PointSymbol Symbol = Java2D_PointSymbol.X;

        // Constructor
        public Entry()
        {
        }
    }

    // Class fields
    protected ArrayList<Entry> m_entryList = new ArrayList();
    protected ArrayList<String> m_requiredPicks = new ArrayList();


    // Determine if a particular pick is required to be on the screen
    public boolean isPickRequired(String pickName)
    {
        try
        {
            // Names match ignoring case, so "fbp_a" finds "FBP_A". A null name never matches and
            // returns false.
            for (String thisName : m_requiredPicks)
            {
                if (thisName.equalsIgnoreCase(pickName))
                    return true;
            }
            return false;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    // Remove a pick from the required list
    public void removeRequiredPick(String pickName)
    {
        try
        {
            // Only names with the exact-case "FBP_" prefix are ever stored, so any other name is
            // ignored. A null name throws here, is logged, and nothing is removed.
            if (!pickName.startsWith(("FBP_")))
                return;

            // Traverse in reverse order
            for (int m = m_requiredPicks.size() - 1; m >= 0; m--)
            {
                // Walking from the end means removing index m never shifts an entry that is still
                // to be visited. Every entry that matches ignoring case is removed.
                String str = m_requiredPicks.get(m);
                if (str.equalsIgnoreCase(pickName))
                    m_requiredPicks.remove(m);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    // Add a pick to the required list
    public void addRequiredPick(String pickName)
    {
        try
        {
            if (!pickName.startsWith(("FBP_")))
                return;
            // The check ignores case, so the spelling of the first name added is the one kept.
            for (String thisName : m_requiredPicks)
            {
                if (thisName.equalsIgnoreCase(pickName))
                    return;
            }
            m_requiredPicks.add(pickName);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    // Clear the required picks list
    public void clearRequiredList()
    {
        m_requiredPicks.clear();
    }


    // Get the entry in the list for the given column.
    // Returns the existing object if it already exists, otherwise creates a new one
    public Entry getEntry(String pickColumn)
    {
        try
        {
            // The lookup ignores case. A new entry keeps the caller's spelling and the default
            // red, size 9, X symbol until the caller changes them.
            for (Entry entry : m_entryList)
                if (entry.Column.equalsIgnoreCase(pickColumn))
                    return entry;

            // Create a new entry
            Entry entry = new Entry();
            m_entryList.add(entry);
            entry.Column = pickColumn;
            return entry;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }


    // Add an entry to the list and set the parameters
    public void add(String pickColumn, Color pickColor, int symbolSize, Java2D_PointSymbol pointSymbol)
    {
        try
        {
            // Only existing fields are overwritten, so calling this again for the same column (any
            // case) replaces its parameters instead of adding a second entry.
            Entry entry = getEntry(pickColumn);
            entry.Symbol = pointSymbol;
            entry.PickColor = pickColor;
            entry.SymbolSize = symbolSize;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    // Clear the entry list
    public void clear()
    {
        m_entryList.clear();
    }


    // Accessor for number of entries
    public int size()
    {
        return m_entryList.size();
    }


    // Accessor function
    public Entry getEntry(int index)
    {
        // No range check is made here; a bad index throws IndexOutOfBoundsException to the caller.
        return m_entryList.get(index);
    }

}
