/*
 * Adds an "Extras" menu whose single item removes the smooth, long-wavelength part of shot and
 * receiver elevations. When the item is chosen, a dialog supplies a smoothing radius, which sets
 * both the bin size and the margin of a grid rotated to the survey's best inline angle. Elevations
 * from both tables are fed into that grid between interp_Prep and interp_Finish and then smoothed.
 * Each row's elevation is then overwritten with its difference from the nearest grid value. The
 * tables are loaded through loadTable, and all errors are logged to ExceptionMonitor rather than
 * thrown.
 */
package com.BrasaLin.Windows.Extra;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Extra
    implements ActionListener
{
    
    //Attributes

    protected JMenu m_menu = new JMenu("Extras");
    protected JMenuItem m_menuItem_SurfaceStatic;
    protected MultiTextDialog m_dlg;
    
    public Menu_Extra(JMenuBar menuBar)
    {
        try
        {
            // Called only for its side effect, and the returned instance is discarded; if it
            // throws, the catch below skips adding the menu and creating the item.
            RefractionStaticsProject.singleton();
            menuBar.add(m_menu);

            m_menuItem_SurfaceStatic = addMenuItem(m_menu, "Compute high-frequency surface statics");
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Registers this object as the item's listener so that actionPerformed can match the event
     * source; it returns null on failure, and a null field can never equal an event source.
     */
    protected JMenuItem addMenuItem(
        JMenu menu,
        String text)
    {
        try
        {
            JMenuItem mi = new JMenuItem(text);
            menu.add(mi);
            mi.addActionListener(this);
            return mi;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    @Override
    public void actionPerformed(
        ActionEvent e)
    {
        try
        {
            // The result is unused, but an exception here is logged and stops the item from
            // running.
            SharedApplicationData.singleton().getComponentManager();

            if (e.getSource() == m_menuItem_SurfaceStatic)
            {
                computeHighFreq();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Keeps only rows that are not killed and whose value column exceeds minValid, capped at
     * Pecos.MaxQueryRowCount rows; returns null on any failure. Example: ("Shot", "Elevation",
     * -1000.0) gives SELECT Easting, Northing, Elevation, ShotID FROM Shot WHERE KILLED = FALSE
     * AND Elevation > -1000.0.
     */
    public Table_Abstract loadTable(
        IDatabaseConnection database,
        String tableName,
        String columnName,
        double minValid)
    {
        try
        {
            String colID = tableName + "ID";
            String query = String.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE AND %s > %s",
                columnName, colID, tableName, columnName, Double.toString(minValid));

            return database.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    protected void computeHighFreq()
    {
        try
        {
            // Built once and kept, so later choices of the menu item reuse the same dialog.
            if (m_dlg == null)
                m_dlg = new MultiTextDialog(null, "High-frequency surface statics", "Replacement velocity", "Smoothing radius", "Column name");

            m_dlg.showDialog();
            if (!m_dlg.OK)
                return;
            
            // Index 1 is the second field, labelled smoothing radius; this one value drives both
            // the bin size and the range margin below.
            double rad = m_dlg.getDouble(1, 500.0, 100.0, 10000.0);
            m_dlg.getDouble(0, 5000.0, 600.0, 10000.0);
            
            IDatabaseConnection database = RefractionStaticsProject.singleton().geometryDatabase();
            // A null table from loadTable is not checked here; addTableToGrid and subtractGrid
            // catch and log the resulting error, and that table then contributes nothing.
            Table_Abstract shotTable = loadTable(database, "Shot", "Elevation", -1000.0);
            Table_Abstract recTable = loadTable(database, "Receiver", "Elevation", -1000.0);

            Grid3D_Conversion grid = new Grid3D_Conversion();
            // Square bins, e.g. 500 by 500 for a radius of 500.
            grid.setBinSize(rad, rad);
            
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // The angle comes from the project's own shot and receiver tables, not from the two
            // tables just loaded.
            double bestAngle = Tools_RefractionStaticsProject.findMinimumSurveyAreaAngle(project.shotTable(), project.receiverTable());
            grid.setInlineAngle(bestAngle);

            // Runs after bin size and angle are set, with twice the radius as its extra argument,
            // e.g. 1000 for a radius of 500.
            Tools_RefractionStaticsProject.gridRange3D(grid, 2.0*rad);

            Grid3D smoothGrid = new Grid3D(grid);
            // Every point has to be added between interp_Prep and interp_Finish; shots and
            // receivers feed the same grid, so they are smoothed together.
            smoothGrid.interp_Prep(0);
            addTableToGrid(shotTable, smoothGrid, "Elevation");
            addTableToGrid(recTable, smoothGrid, "Elevation");
            smoothGrid.interp_Finish(1, false);
            smoothGrid.smooth(1);

            // Subtraction comes after smoothing so every row is compared with the final surface.
            // Example: an elevation of 312.4 whose nearest grid value is 305.0 becomes 7.4.
            subtractGrid(shotTable, smoothGrid, "Elevation");
            subtractGrid(recTable, smoothGrid, "Elevation");
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Overwrites the named column in place with value minus nearest grid value. Column indexes are
     * looked up once; an exception on one row stops the loop, leaving earlier rows changed and
     * later rows untouched.
     */
    protected void subtractGrid(
        Table_Abstract table,
        Grid3D grid,
        String colName)
    {
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colName);

            for (int r = 0; r < table.row_count(); r += 1)
            {
                double x = table.getDouble(r, indexX);
                double y = table.getDouble(r, indexY);
                double v = table.getDouble(r, indexV);

                double gridValue = grid.getNearestValue(x, y);
                double outlier = v - gridValue;
                table.putDouble(r, indexV, outlier);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void addTableToGrid(
        Table_Abstract table,
        Grid3D grid,
        String colName)
    {
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colName);

            for (int r = 0; r < table.row_count(); r += 1)
            {
                double x = table.getDouble(r, indexX);
                double y = table.getDouble(r, indexY);
                double v = table.getDouble(r, indexV);

                // The value is narrowed to float, and every row passes the same 1.0f as the last
                // argument.
                grid.interp_Add(x, y, (float)v, 1.0f);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
