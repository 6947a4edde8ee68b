/*
 * Offers a test bench that reads three numeric columns from a table in the project's import
 * database and grids them with one of three interpolators, showing the result on a plot to the
 * right of the controls. Each compute button runs the same path: clearAll drops earlier results,
 * prepArrays queries the table and fills the shared m_x, m_y and m_z arrays from rows whose three
 * values all parse as numbers, then the chosen interpolator is fed those arrays, builds its grid
 * and reloadPlot paints it. A null m_x after prepArrays is the signal that there was nothing to
 * grid. Selecting a table rebuilds the column combos, as reloading the table list does.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.AxisGrid_Interpolator;
import com.BrasaLin.Math.InverseSquareGrid;
import com.BrasaLin.Math.Kriging;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Reported to its frame host through the ISaveableFrame methods below; TAB_NAME returns the fully
 * qualified class name as a string.
 */
public class KrigingTestWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener,
        Messenger.Listener, ItemListener, ISaveableFrame
{
    //****************************************
    //* ISaveable
    //****************************************
    @Override
    public String TAB_NAME()
    {
        return "com.BrasaLin.Windows.JDBC.KrigingTestWidget";
    }

    @Override
    public String TAB_LABEL()
    {
        return "Interpolation test";
    }

    @Override
    public String TAB_DESCRIPTION()
    {
        return "Interpolation test";
    }

    @Override
    public boolean TAB_UNIQUE()
    {
        return true;
    }


    /**
     * Constructor.
     */
    public KrigingTestWidget()
    {
        // A horizontal split places the left and right components side by side.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            setRightComponent(m_plotWidget);
            // createMainWidget returns null on failure, which leaves the left side empty while the
            // plot stays on the right.
            setLeftComponent(createMainWidget());


            // Registration is kept, but handleMessenger has an empty body, so messages change
            // nothing here.
            Messenger.singleton().addListener(this);
            // Populates tables and columns once the combos exist and are being listened to.
            reloadListOfTable();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Create main widget.
     *
     * @return See above
     */
    public JComponent createMainWidget()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            LinearLayoutWidget temp = main.createVertical(0, "Selected imported table", 0);
            temp.addComponent(m_tableCombo, 0);
            m_tableCombo.listener().addListener(this);
            // Stored so actionPerformed can match the event source by reference.
            m_reloadTableButton = temp.createButton("Reload list of tables", this, 0);
            //
            //  List of columns
            //
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "Selected axes", 0);
            // row advances after each addSimple, placing X, Y, Z and grid size in rows 0 to 3.
            int row = 0;
            grid.addSimple(row++, new JLabel("X axis"), m_xCombo);
            grid.addSimple(row++, new JLabel("Y axis"), m_yCombo);
            grid.addSimple(row++, new JLabel("Z axis"), m_cCombo);
            grid.addSimple(row++, new JLabel("GridSize"), m_txtGridSize);
            // Axis changes reach handleGenericObjectListener, which acts only on the table combo,
            // so new axes take effect at the next compute.
            m_xCombo.listener().addListener(this);
            m_yCombo.listener().addListener(this);
            m_cCombo.listener().addListener(this);
            // Preferred names are given to the X, Y and Z combos before any list is loaded.
            m_xCombo.setPreferredSelected("X");
            m_yCombo.setPreferredSelected("Y");
            m_cCombo.setPreferredSelected("Z1");


            JTabbedPane tabs = new JTabbedPane();
            m_krigeButton = new JButton("Krige");
            m_krigeButton.addActionListener(this);
            // A fresh untitled grid holds the Kriging inputs; it is added only to the tab, not to
            // main.
            grid = new GridLayoutWidget(0, null);
            row = 0;
            grid.addSimple(row++, new JLabel("C0"), m_txtC0);
            grid.addSimple(row++, new JLabel("C1"), m_txtC1);
            grid.addSimple(row++, new JLabel("Decay distance"), m_txtA);
            grid.addSimple(row++, new JLabel(" "), m_krigeButton);
            tabs.addTab("Kriging", grid);


            // temp is created inside main, but a Swing component has one parent, so addTab moves
            // it out of main into the tab; the same holds for the Grid tab below.
            temp = main.createVertical(0, null, 0);
            m_isqButton = temp.createButton("Compute inverse square", this, 0);
            temp.addStretch(10);
            tabs.addTab("ISQ", temp);

            temp = main.createVertical(0, null, 0);
            m_triButton = temp.createButton("Compute grid-based smoother", this, 0);
            temp.addStretch(10);
            tabs.addTab("Grid", temp);

            // The tabs sit below the axis grid, and the stretch pushes the controls to the top.
            main.addComponent(tabs, 0);
            main.addStretch(10);
            return main;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * List of tables.
     */
    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper();

    /**
     * Reload button.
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
     * Kriging parameters and grid size.
     */
    protected JTextField m_txtC0 = new JTextField("0");
    protected JTextField m_txtC1 = new JTextField("10");
    protected JTextField m_txtA = new JTextField("5000");
    protected JTextField m_txtGridSize = new JTextField("300");

    /**
     * Plot widget.
     */
    protected Java2D_SimpleComposite m_plotWidget = new Java2D_SimpleComposite(true);

    /**
     * Compute.
     */
    protected JButton m_krigeButton;
    protected JButton m_isqButton;
    protected JButton m_triButton;


    /**
     * Reload list of tables.
     */
    protected void reloadListOfTable()
    {
        try
        {
            IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
            ArrayList<String> tables = database.getTableNames();
            // The combo simply takes the new list; no control here is enabled or disabled by the
            // table count.
            m_tableCombo.setStringArray(tables);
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
            ArrayList<String> tables = database.getTableNames();
            // An empty database empties the three axis combos instead of asking for columns of a
            // missing table.
            if (tables.size() < 1)
            {
                m_xCombo.setStringArray(new ArrayList<>());
                m_yCombo.setStringArray(new ArrayList<>());
                m_cCombo.setStringArray(new ArrayList<>());
                return;
            }
            String tableName = m_tableCombo.getSelectedString();
            ArrayList<String> cols = database.listOfColumnNames(tableName);
            m_xCombo.setStringArray(cols);
            m_yCombo.setStringArray(cols);
            m_cCombo.setStringArray(cols);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reload plot.
     */
    protected void reloadPlot()
    {
        try
        {
            Java2D_Widget w = m_plotWidget.mainWidget();
            // The paintable list is cleared first so results from an earlier run do not stay
            // drawn.
            w.clearPaintableList();
            // After clearAll at most one of the three fields is set, so one paintable and its
            // matching colour title end up shown; -9999 is passed unchanged as the second
            // argument.
            if (m_kriger != null)
            {
                m_plotWidget.setColorTitle("Kriging");
                w.addPaintable(m_kriger, -9999);
            }

            if (m_isq != null)
            {
                m_plotWidget.setColorTitle("Inverse square");
                w.addPaintable(m_isq, -9999);
            }

            if (m_grid != null)
            {
                m_plotWidget.setColorTitle("Grid");
                w.addPaintable(m_grid, -9999);
            }

            // The Basemap technique is set before mooz is called on the widget.
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Ranges.
     */
    protected Range_Double m_rx = new Range_Double();
    protected Range_Double m_ry = new Range_Double();

    /**
     * Prep.
     */
    protected double[] m_x = null;
    protected double[] m_y = null;
    protected double[] m_z = null;

    /**
     * Prepare arrays.
     */
    protected void prepArrays()
    {
        try
        {
            // Resetting ranges and arrays first means any failure or empty result leaves m_x null,
            // which every compute method checks before gridding.
            m_rx.clearRange();
            m_ry.clearRange();
            m_x = null;
            m_y = null;
            m_z = null;
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            String tableName = m_tableCombo.getSelectedString();
            String xName = m_xCombo.getSelectedString();
            String yName = m_yCombo.getSelectedString();
            String cName = m_cCombo.getSelectedString();
            // The table name is placed straight into the statement, as in SELECT * FROM stations
            // for a table named stations.
            String sql = String.format("SELECT * FROM %s", tableName);

            IDatabaseConnection database = project.importDatabase();
            Table_Abstract table = database.extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);
            ArrayList<Integer> validList = new ArrayList<>();
            //
            //  Column indices
            //
            int indexX = table.column_indexOfColumn(xName);
            int indexY = table.column_indexOfColumn(yName);
            int indexZ = table.column_indexOfColumn(cName);
            for (int row = 0; row < table.row_count(); row++)
            {
                //  Don't include blanks
                String sx = table.getString(row, indexX);
                String sy = table.getString(row, indexY);
                String sz = table.getString(row, indexZ);
                // Example: values "12.5", "", "3" give okay false here, and the empty string also
                // fails Double.parseDouble below, so the row is dropped either way.
                boolean okay = sx.length() > 0 && sy.length() > 0 && sz.length() > 0;

                //  All should be numbers
                try
                {
                    // Parsing decides the outcome: okay becomes true only if all three strings
                    // parse, so a row such as "1", "2", "n/a" is skipped.
                    Double.parseDouble(sx);
                    Double.parseDouble(sy);
                    Double.parseDouble(sz);
                    okay = true;
                } catch (Exception ex)
                {
                    okay = false;
                }

                //  Valid?
                if (okay)
                    validList.add(new Integer(row));
            }
            // With no usable rows, m_x stays null and the ranges stay cleared.
            if (validList.size() < 1)
                return; //  Nothing to see here

            // The three arrays are parallel and sized to the valid row count, with count as their
            // shared index.
            m_x = new double[validList.size()];
            m_y = new double[validList.size()];
            m_z = new double[validList.size()];
            int count = 0;
            for (Integer i : validList)
            {
                int row = i.intValue();
                m_x[count] = table.getDouble(row, indexX);
                m_y[count] = table.getDouble(row, indexY);
                m_z[count] = table.getDouble(row, indexZ);
                // Only X and Y values feed the ranges; Z values do not.
                m_rx.expandRange(m_x[count]);
                m_ry.expandRange(m_y[count]);
                count++;
            }
            // Each range is then padded through addPercentBuffer with 10.0.
            m_rx.addPercentBuffer(10.0);
            m_ry.addPercentBuffer(10.0);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Interpolate delaunay.
     */
    protected void delaunay()
    {
        try
        {
            // clearAll runs before prepArrays, so a failed or empty preparation still discards any
            // earlier interpolator, though reloadPlot is then not called and the plot keeps what
            // it last drew.
            clearAll();
            prepArrays();
            if (m_x == null)
                return;
            m_grid = new AxisGrid_Interpolator();
            // ApplyPlane is set before the input data and the grid are created.
            m_grid.ApplyPlane = true;
            m_grid.setInputData(m_x, m_y, m_z);
            // The grid size is read from its text field with 100.0, 20.0 and 2000.0 as the further
            // arguments; isq and krige make the same call.
            double gridSize = Tools_Widget.extractDouble(m_txtGridSize, 100.0, 20.0, 2000.0);
            m_grid.createGrid(2000.0, gridSize, true);
            reloadPlot();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Interpolate ISQ.
     */
    protected void isq()
    {
        try
        {
            clearAll();
            prepArrays();
            if (m_x == null)
                return;
            // Same flow as delaunay, but with an InverseSquareGrid and no plane option.
            m_isq = new InverseSquareGrid();
            m_isq.setInputData(m_x, m_y, m_z);
            double gridSize = Tools_Widget.extractDouble(m_txtGridSize, 100.0, 20.0, 2000.0);
            m_isq.createGrid(2000.0, gridSize);
            reloadPlot();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Krige.
     */
    protected void krige()
    {
        try
        {
            clearAll();
            prepArrays();
            double gridSize = Tools_Widget.extractDouble(m_txtGridSize, 100.0, 20.0, 2000.0);
            if (m_x == null)
                return;

            m_kriger = new Kriging();
            m_kriger.setInputData(m_x, m_y, m_z);
            // C0, C1 and the decay distance A come from their fields, each with its own three
            // further arguments, and form the covariance model before createGrid runs.
            double C0 = Tools_Widget.extractDouble(m_txtC0, 0.0, 0.0, 100.0);
            double C1 = Tools_Widget.extractDouble(m_txtC1, 10.0, 1.0, 100.0);
            double A = Tools_Widget.extractDouble(m_txtA, 100.0, 1.0, 50000.0);
            m_kriger.setOrdinaryCovarianceModel(C0, C1, A);
            m_kriger.createGrid(2000.0, gridSize);
            reloadPlot();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clear.
     */
    protected void clearAll()
    {
        // Dropping all three results is what lets reloadPlot show the output of one method only.
        m_kriger = null;
        m_isq = null;
        m_grid = null;
    }

    /**
     * Interpolators.
     */
    protected Kriging m_kriger = null;
    protected InverseSquareGrid m_isq = null;
    protected AxisGrid_Interpolator m_grid = null;

    //****************************************
    //* ItemListener
    //****************************************
    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }

    //****************************************
    //* Messenger.Listener
    //****************************************
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {

    }

    //****************************************
    //* GenericObjectListener.Listener
    //****************************************
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // Only a table change is acted on, rebuilding the column combos; axis combo events are
            // ignored.
            if (sender == m_tableCombo)
                reloadListOfColumns();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Buttons are told apart by reference, and each branch returns, so one action runs per
            // event.
            if (e.getSource() == m_reloadTableButton)
            {
                reloadListOfTable();
                return;
            }

            if (e.getSource() == m_isqButton)
            {
                isq();
                return;
            }
            if (e.getSource() == m_triButton)
            {
                delaunay();
                return;
            }
            // Any other source is ignored, so only the Krige button reaches krige.
            if (e.getSource() != m_krigeButton)
                return;
            krige();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
