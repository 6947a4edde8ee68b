/*
 * Builds a panel where the user picks a table from the project's import database, then X, Y and
 * colour columns, and turns these choices into a point paintable drawn with filled ovals. The
 * table combo drives the column combos: reloading the table list refreshes the columns, and a
 * table change rebuilds the three axis lists from that table's columns. Changes to either check
 * box or to an axis combo are re-announced through m_listener with null data, so an owner calls
 * getPaintable again, which queries the database afresh each time and reconfigures one shared
 * paintable.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_TextTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Tool for plotting the content of an imported table.
 */
public class ImportedTablePlotWidget extends LinearLayoutWidget implements ActionListener,
        GenericObjectListener.Listener
{
    /**
     * Create a widget.
     */
    public ImportedTablePlotWidget()
    {
        // Stacks the check boxes, the table group and the axis grid vertically in the order they
        // are added below.
        super(LinearLayoutWidget.Direction.Vertical, 0, null);
        try
        {
            addComponent(m_plotCheck, 0);
            addComponent(m_plotColorCheck, 0);
            // This widget handles its own check-box events in actionPerformed, which tells the two
            // boxes apart by event source.
            m_plotColorCheck.addActionListener(this);
            m_plotCheck.addActionListener(this);
            LinearLayoutWidget sub = createVertical(0, "Select table", 0);
            sub.addComponent(m_tableCombo, 0);
            // The button is kept in a field because actionPerformed identifies it by reference;
            // this widget is passed as its listener.
            m_reloadTableButton = sub.createButton("Reload list of tables", this, 0);

            GridLayoutWidget grid = createGridLayoutWidget(0, "Select axes", 0);
            grid.addSimple(0, new JLabel("X"), m_xCombo);
            grid.addSimple(1, new JLabel("Y"), m_yCombo);
            grid.addSimple(2, new JLabel("Color"), m_cCombo);
            // All four combos report to handleGenericObjectListener, which separates the table
            // combo from the axis combos by sender.
            m_xCombo.listener().addListener(this);
            m_yCombo.listener().addListener(this);
            m_cCombo.listener().addListener(this);
            m_tableCombo.listener().addListener(this);
            // Fills the table list, and through it the axis lists, once the combos and listeners
            // exist; a database failure here goes to ExceptionMonitor and leaves the panel built
            // but empty.
            reloadListOfTable();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Create a paintable from the selected information.  This returns NULL if
     * nothing is selected.
     *
     * @return paintable, or NULL if none.
     */
    public Java2D_Paintable_TextTable getPaintable()
    {
        try
        {
            // With the plot box cleared nothing touches the database; reloadListOfTable also
            // clears the box when there are no tables, so an empty database ends here.
            if (!plotSelected())
                return null;

            //
            //  Get selection
            //
            String tableName = m_tableCombo.getSelectedString();
            String xName = m_xCombo.getSelectedString();
            String yName = m_yCombo.getSelectedString();
            String cName = m_cCombo.getSelectedString();
            // Every column of the table is read; for a table named stations the text is SELECT *
            // FROM stations, with the name taken verbatim from the combo.
            String sql = String.format("SELECT * FROM %s", tableName);

            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            Table_Abstract table = database.extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);
            // m_paintable is one instance reused by every call, so each call swaps fresh rows,
            // axes and style into the object a caller may already hold.
            m_paintable.setTable(table);
            m_paintable.setAxisX(xName);
            m_paintable.setAxisY(yName);
            m_paintable.setAxisC(cName);
            m_paintable.UseColorScale = plotColor();
            m_paintable.Size_Pixel = 3;
            m_paintable.Symbol = Java2D_PointSymbol.FilledOval;
            return m_paintable;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // Also reached after any exception, so null means either no plot wanted or a failed query.
        return null;
    }

    /**
     * Does the user want to plot with a color scale?
     *
     * @return True if wants to.
     */
    public boolean plotColor()
    {
        try
        {
            return m_plotColorCheck.isSelected();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // A failure reads the same as an unchecked box.
        return false;
    }

    /**
     * Does the user want to plot this information?
     *
     * @return TRUE if user wants to plot.
     */
    public boolean plotSelected()
    {
        try
        {
            if (m_plotCheck.isSelected())
                return true;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Get the name of the selected column to use as
     * Color.
     *
     * @return See above.
     */
    public String getColorAxis()
    {
        try
        {
            return m_cCombo.getSelectedString();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // On failure callers get the literal "Error" rather than null.
        return "Error";
    }

    /**
     * Do we want to plot this data.
     */
    protected JCheckBox m_plotCheck = new JCheckBox("Plot table data");

    /**
     * Do we want to map color.
     */
    protected JCheckBox m_plotColorCheck = new JCheckBox("Use color scale");

    /**
     * Do we want to plot this data.
     */
    protected JCheckBox m_colorCheck = new JCheckBox("Plot table data");

    /**
     * List of tables.
     */
    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper();

    /**
     * Refresh.
     */
    protected JButton m_reloadTableButton;

    /**
     * X.
     */
    protected ComboStringListWrapper m_xCombo = new ComboStringListWrapper();

    /**
     * Y.
     */
    protected ComboStringListWrapper m_yCombo = new ComboStringListWrapper();

    /**
     * C.
     */
    protected ComboStringListWrapper m_cCombo = new ComboStringListWrapper();

    /**
     * Paintable.
     */
    protected Java2D_Paintable_TextTable m_paintable = new Java2D_Paintable_TextTable();

    /**
     * Reload list of tables.
     */
    protected void reloadListOfTable()
    {
        try
        {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();
            // Example: a database with 0 tables disables the box and unchecks it; with 3 tables
            // the box is enabled and its checked state is left as it was.
            m_plotCheck.setEnabled(tables.size() >= 1);
            if (tables.size() < 1)
                m_plotCheck.setSelected(false);
            m_tableCombo.setStringArray(tables);
            // Columns depend on the selected table, so they are refreshed right after the table
            // list changes.
            reloadListOfColumns();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reload the list of columns.
     */
    protected void reloadListOfColumns()
    {
        try
        {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            // Table names are fetched again only to detect an empty database, where all three axis
            // lists are emptied instead of asking for columns of a missing table.
            ArrayList<String> tables = database.getTableNames();
            if (tables.size() < 1)
            {
                m_xCombo.setStringArray(new ArrayList<>());
                m_yCombo.setStringArray(new ArrayList<>());
                m_cCombo.setStringArray(new ArrayList<>());
                return;
            }
            String tableName = m_tableCombo.getSelectedString();
            ArrayList<String> cols = database.listOfColumnNames(tableName);
            // The same column list feeds X, Y and colour, so any column may serve on any axis,
            // including the same column on two axes.
            m_xCombo.setStringArray(cols);
            m_yCombo.setStringArray(cols);
            m_cCombo.setStringArray(cols);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Action.
     *
     * @param e Event
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == m_reloadTableButton)
            {
                // Reloading the lists returns without broadcasting from here.
                reloadListOfTable();
                return;
            }

            if (e.getSource() == m_plotColorCheck)
            {
                // The colour box only changes how getPaintable styles the plot, so listeners are
                // told to redraw; the data passed is always null.
                m_listener.broadcast(this, null);
                return;
            }

            if (e.getSource() != m_plotCheck)
                return;

            // Reached only for the plot check box.
            m_listener.broadcast(this, null);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Listener.
     */
    protected GenericObjectListener m_listener = new GenericObjectListener();

    /**
     * Get listener.
     *
     * @return The listener.
     */
    public GenericObjectListener listener()
    {
        // Owners register here to hear of any change that alters what getPaintable returns.
        return m_listener;
    }


    //****************************************
    //* Listener
    //****************************************

    /**
     * Handle listener.
     *
     * @param sender Sender.
     * @param data   Data.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // A table change only rebuilds the column lists. A change of the X, Y or colour column
            // is passed on to m_listener.
            if (sender == m_tableCombo)
                reloadListOfColumns();

            else if (sender == m_cCombo || sender == m_xCombo || sender == m_yCombo)
                m_listener.broadcast(this, null);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
