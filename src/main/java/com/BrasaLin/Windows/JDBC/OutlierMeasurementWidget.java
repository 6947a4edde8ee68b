/*
 * Finds outliers in a per-station value by comparing each shot and receiver value with a smoothed
 * map of its neighbours. The left panel picks a project version, a column that both the Shot and
 * Receiver tables have, a smoothing radius, a minimum valid value and which stations feed the map.
 * The right panel plots the results as coloured squares. Pressing "Perform analysis" runs
 * reloadPlot: it loads the filtered rows, builds a smoothed grid from their Easting/Northing
 * values, replaces each value by its difference from that grid, can write the differences back to
 * the database, and then plots them. The loaded tables stay in fields so that later left clicks on
 * the plot can select the nearest shot or receiver and broadcast its ID.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;

public class OutlierMeasurementWidget extends javax.swing.JSplitPane 
        implements INumberedWidget, ActionListener, GenericObjectListener.Listener, Messenger.Listener, 
        ItemListener , ISaveableFrame
{
    /**
     * Identifies the tab by this class's fully qualified name.
     */
    public String TAB_NAME()
    {
        return "com.BrasaLin.Windows.JDBC.OutlierMeasurementWidget";
    }
    
    
    @Override
    public String TAB_LABEL()
    {
        return "Outliers";
    }
    
    
    @Override
    public String TAB_DESCRIPTION()
    {
        return "Outliers";
    }

    
    @Override
    public boolean TAB_UNIQUE()
    {
        return false;
    }
    
    
    protected javax.swing.JButton m_reloadVersionsButton;
    
    protected ComboStringListWrapper m_comboCol1 = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboVer1 = new ComboStringListWrapper();
    protected javax.swing.JButton m_reloadColumnsButton1;
    
    /**
     * Read as text in reloadPlot through Tools_Widget.extractDouble, with 500, 20 and 10000 as its
     * extra arguments; the result sets the grid bin size.
     */
    protected javax.swing.JTextField m_textRadius = new javax.swing.JTextField("500");
    
    protected javax.swing.JCheckBox m_chkUseShots = new javax.swing.JCheckBox("Use shots to compute smoothed grid");
    protected javax.swing.JCheckBox m_chkUseRecs = new javax.swing.JCheckBox("Use receivers to compute smoothed grid");
    /**
     * Passed to loadTable, whose WHERE clause keeps only rows whose value is strictly greater than
     * this number, so the default 0 excludes zero and negative values.
     */
    protected javax.swing.JTextField m_textMinValid = new javax.swing.JTextField("0");
        
    protected javax.swing.JButton m_reloadPlotButton;
    protected javax.swing.JCheckBox m_chkShowSrc = new javax.swing.JCheckBox("Display source outliers");
    protected javax.swing.JCheckBox m_chkShowRec = new javax.swing.JCheckBox("Display receiver outliers");
    
    /**
     * Checked only when an analysis runs; the name field next to it is enabled or disabled from
     * actionPerformed.
     */
    protected javax.swing.JCheckBox m_chkExport = new javax.swing.JCheckBox("Save outliers in database");
    protected javax.swing.JTextField m_textExportName = new javax.swing.JTextField("");
    
    protected Java2D_SimpleComposite m_plotWidget = new Java2D_SimpleComposite(true);
    protected javax.swing.JLabel m_plotLabel = new javax.swing.JLabel(" ", javax.swing.JLabel.CENTER);
    
    
    protected javax.swing.JComboBox<String> m_mouseCombo = new javax.swing.JComboBox<>();
    
    
    /**
     * The combo lists these descriptions in declaration order, and itemStateChanged maps index 0
     * to Shot and any other index to Receiver, so the order of the constants must match that
     * mapping.
     */
    protected enum MouseMode
    {
        Shot("Select shot "),
        Receiver("Select receiver");
                
        
        public final String Description;
        
        
        private MouseMode(String desc)
        {
            Description = desc;
        }
    }
    
    
    /**
     * Starts as Shot to match the combo's initial selection of index 0.
     */
    protected MouseMode m_mouseMode = MouseMode.Shot;
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
    
    
    /**
     * Both panels are built before the click consumer and the combos are filled, so any failure is
     * logged to ExceptionMonitor and leaves a partly built pane instead of throwing out of the
     * constructor.
     */
    public OutlierMeasurementWidget()
    {
        super(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
        
        try 
        {
            setRightComponent( centralWidget() );
            setLeftComponent( createMainWidget() );
                        
            
            // Receives left-button presses in world coordinates and reports them to
            // handleGenericObjectListener; it only reaches the plot when reloadMouse attaches it
            // after an analysis.
            m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
            m_leftClickUEC.addListener(this);


            // Set before reloadVersions fills the combo, and reloadColumns1 then lists columns for
            // whatever version ends up selected.
            m_comboVer1.setPreferredSelected( RefractionStaticsProject.singleton().versionName() );
            
            reloadVersions();
            reloadColumns1();
            
            // Registered with the messenger, but handleMessenger ignores every message.
            Messenger.singleton().addListener(this);
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
        
    protected int m_widgetNumber = 1;

    
    public int getWidgetNumber() {
        return m_widgetNumber;
    }

    public void setWidgetNumber(int number) {
        m_widgetNumber = number;
    }
    
    
    /**
     * The title label sits above the plot, which gets layout weight 10 against the label's 0;
     * returns null if building fails.
     */
    protected javax.swing.JComponent centralWidget()
    {
        try {
            LinearLayoutWidget main 
                = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);            
            
                        
            Tools_FontChanger.changeSizeOfFont(m_plotLabel, 4);
            m_plotLabel.setForeground(Color.blue);
            main.addComponent(m_plotLabel, 0);
                        
            main.addComponent(m_plotWidget, 10);
            // Red, near-white and blue are passed to the composite in that order, as the low,
            // middle and high colours of its three-colour scale.
            m_plotWidget.setThreeColors(Color.red, new Color(250, 250,250), Color.blue);

            return main;
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
            return null;
        }
    }

    
    /**
     * Builds the control panel and registers this object as the listener for every button, both
     * combos, the export checkbox and the mouse-mode combo; returns null on failure.
     */
    protected javax.swing.JComponent createMainWidget()
    {
        try
        {
            LinearLayoutWidget main 
                = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            
            m_reloadVersionsButton = main.createButton("Reload list of versions", this, 0);
            
        
            main.createGapLabel(20);
            m_reloadColumnsButton1 = new javax.swing.JButton("Reload list of columns");
            m_reloadColumnsButton1.addActionListener(this);
            // Selection changes from these wrappers reach handleGenericObjectListener, which acts
            // only on the click consumer, so choosing a version does not by itself reload the
            // columns.
            m_comboCol1.listener().addListener(this);
            m_comboVer1.listener().addListener(this);
                        
            GridLayoutWidget grid = 
                main.createGridLayoutWidget(3, null, 0);
                        
            int row = 0;
            grid.addSimple(row++, new JLabel("Version:"), m_comboVer1);
                        
            grid.addSimple(row++, new JLabel("Name:"), m_comboCol1);
            grid.addSimple(row++, new JLabel(" "), m_reloadColumnsButton1);            
            grid.addSimple(row++, new JLabel("Smooth radius"), m_textRadius);
            grid.addSimple(row++, new JLabel("Minimum valid value"), m_textMinValid);
            grid.addComponent(m_chkUseShots, row++, 0, 0.0, 1.0, 1, 2);
            grid.addComponent(m_chkUseRecs, row++, 0, 0.0, 1.0, 1, 2);
            
            // Both stations feed the smoothed grid by default; reloadPlot draws nothing if both
            // are cleared.
            m_chkUseShots.setSelected(true);
            m_chkUseRecs.setSelected(true);           
            

            main.createGapLabel(20);
            LinearLayoutWidget sub = main.createVertical(3, "Analysis", 0);
            
            m_reloadPlotButton = sub.createButton("Perform analysis", this, 0);            
            sub.addComponent(m_chkExport, 0);
            sub.addComponent(new JLabel("Name of database column:"), 0);
            sub.addComponent(m_textExportName, 0);
            m_chkExport.setSelected(false);
            // The name field stays disabled until the export box is ticked.
            m_textExportName.setEnabled(false);
            m_chkExport.addActionListener(this);
            

            main.createGapLabel(20);
            // These display choices are read only inside reloadPlot, so toggling them has no
            // effect until the next analysis.
            m_chkShowSrc.setSelected(true);
            m_chkShowRec.setSelected(true);
            main.addComponent(m_chkShowSrc, 0);
            main.addComponent(m_chkShowRec, 0);

            
            LinearLayoutWidget mouse 
                = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Mouse mode", 0);
            
            for(MouseMode m : MouseMode.values())
                m_mouseCombo.addItem(m.Description);
            
            // Any change of selection resets m_mouseMode through itemStateChanged.
            m_mouseCombo.addItemListener(this);
            m_mouseCombo.setSelectedIndex(0);
            mouse.addComponent(m_mouseCombo, 0);

                        
            main.addStretch(10);
            
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            
            return main;
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
            return null;
        }        
    }
  
    
    /**
     * Messages are accepted and ignored.
     */
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
    }

        
    /**
     * Fills the version combo from the project's version list, leaving the current entries
     * unchanged if reading fails.
     */
    protected void reloadVersions()
    {
        try {
            ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
            m_comboVer1.setStringArray(versionList);
        } catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }
    }
   
    
    /**
     * Rebuilds the plot's input handling after each analysis: it clears the consumers, then adds a
     * zoomer and the left-click consumer, so repeated runs do not pile up extra consumers.
     */
    protected void reloadMouse()
    {
        try {
            Java2D_Widget w = m_plotWidget.mainWidget();
            
            w.clearEventConsumerList();
            w.addZoomer();
            w.addEventConsumer(m_leftClickUEC);
                    
            
        } catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }      
    }
    
    
    /**
     * Feeds every row of the table into the grid as a sample at (Easting, Northing) with weight
     * 1.0. It must be called between interp_Prep and interp_Finish, as reloadPlot does. An
     * exception stops at that row, so later rows are skipped and only logged.
     */
    protected void addTableToGrid(Table_Abstract table, Grid3D grid, String colName1)
    {
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colName1);
            
            for(int r = 0 ; r < table.row_count() ; r++)
            {
                double x = table.getDouble(r, indexX);
                double y = table.getDouble(r, indexY);
                
                double v = table.getDouble(r, indexV);
                // The value is narrowed to float for the grid; the weight is the same for every
                // row, so shots and receivers count equally.
                grid.interp_Add(x, y, (float)v, 1.0f);                
            }            
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }
        
    }

    
    // Replaces each value by its deviation from the smoothed grid
    protected void subtractGrid(Table_Abstract table, Grid3D grid, String colName1)
    {
        // Columns are found by name, so the table must contain Easting, Northing and the chosen
        // column, as loadTable's query guarantees.
        try
        {
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(colName1);
            
            for(int r = 0 ; r < table.row_count() ; r++)
            {
                double x = table.getDouble(r, indexX);
                double y = table.getDouble(r, indexY);
                
                double v = table.getDouble(r, indexV);
                // Uses the value of the grid node nearest to the station, not an interpolated
                // value; for example v = 12.0 with a nearest node value of 10.5 stores 1.5.
                double gridValue = grid.getNearestValue(x, y);
                
                
                double outlier = v - gridValue;
                // The value is overwritten in place, so after this call the table holds residuals,
                // and both the export and the plot use those residuals.
                table.putDouble(r, indexV, outlier);
                
            }            
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }
    }
   
    
    /**
     * Runs the whole analysis: it clears the plot, loads both tables, builds and smooths the grid,
     * subtracts it, can export the result, then paints and reattaches mouse handling. The steps
     * must stay in this order because each one reads what the step before it left in the tables.
     */
    protected void reloadPlot()
    {
        try {
            Java2D_Widget w = m_plotWidget.mainWidget();
            w.clearPaintableList();
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();
            
            // With neither source selected, the plot is left empty and the stored tables keep
            // whatever an earlier run left in them.
            boolean okay = m_chkUseShots.isSelected() || m_chkUseRecs.isSelected();
            if(!okay)
            {
                w.mooz();
                return;
            }
            
            
            boolean export = m_chkExport.isSelected();
            String exportName = m_textExportName.getText();
            // Export goes ahead only if getValidColumnName returns a non-empty name; that cleaned
            // name is written back into the field so the user sees what will be used.
            if(export)
            {
                export = false;
                exportName 
                        = Tools_RefractionStaticsProject.getValidColumnName(exportName, true, true);
                if(exportName.length() >= 1)
                {
                    m_textExportName.setText(exportName);
                    export = true;
                }                
            }


            double minValid 
                    = Tools_Widget.extractDouble(m_textMinValid, 0, -99999999, 100000000);

            // Both selections are read as strings; the version chooses which database supplies the
            // rows.
            String colName1 = m_comboCol1.getSelectedString();
            String versionName1 = m_comboVer1.getSelectedString();
            
            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName1);
            m_shotTable = loadTable(database, "Shot", colName1, minValid);
            m_receiverTable = loadTable(database, "Receiver", colName1, minValid);
                        
            
            double smoothRadius 
                    = Tools_Widget.extractDouble(m_textRadius, 500, 20, 10000);
            // The bin size is one fifth of the radius, with a floor of 25 when the project uses
            // feet and 5 otherwise; for example, radius 500 gives 100, and radius 20 gives 4,
            // which is raised to 25 or 5.
            double smoothGridSize = smoothRadius/5.0;
            if(RefractionStaticsProject.singleton().units_feet())
                smoothGridSize = Math.max(25, smoothGridSize);
            else
                 smoothGridSize = Math.max(5, smoothGridSize);
            
            Grid3D_Conversion grid 
                    = new Grid3D_Conversion();
            grid.setBinSize(smoothGridSize, smoothGridSize);
                    
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // The inline angle comes from the project's full shot and receiver tables, not the
            // filtered rows, so the grid orientation does not depend on the chosen column or
            // minimum value.
            double bestAngle
                    = Tools_RefractionStaticsProject.findMinimumSurveyAreaAngle(project.shotTable(), project.receiverTable());
            grid.setInlineAngle(bestAngle);            
            
            
            // Twice the bin size is passed as the extra range, for example 200 when the bins are
            // 100 wide.
            Tools_RefractionStaticsProject.gridRange3D(grid, 2.0 * smoothGridSize);
            
            Grid3D smoothGrid = new Grid3D(grid);
            
            // Prep, adding samples, Finish and then smooth(3) must run in this sequence; samples
            // added outside the Prep/Finish pair are not part of the interpolation.
            smoothGrid.interp_Prep(0);
            if(m_chkUseShots.isSelected())
                addTableToGrid(m_shotTable, smoothGrid, colName1);
            if(m_chkUseRecs.isSelected())
                addTableToGrid(m_receiverTable, smoothGrid, colName1);
            smoothGrid.interp_Finish(1, false);
            smoothGrid.smooth(3);
            
            // Both tables are always subtracted, even if only one fed the grid, so an unused
            // source still gets residuals measured against the other source's trend.
            subtractGrid(m_shotTable, smoothGrid, colName1);
            subtractGrid(m_receiverTable, smoothGrid, colName1);
            
            // Runs after subtraction, so the exported column holds residuals rather than raw
            // values.
            if(export)
                exportColumn(database, colName1, exportName);

            
            m_shotPaintable = getPainter(m_shotTable, colName1);
            m_receiverPaintable = getPainter(m_receiverTable, colName1);
            
            // Each layer is added only if its display box is ticked, but both paintables are kept
            // in the fields either way.
            if(m_chkShowSrc.isSelected())
                w.addPaintable(m_shotPaintable, -9999);
            if(m_chkShowRec.isSelected())
                w.addPaintable(m_receiverPaintable, -9999);
            
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();
            
            reloadMouse();
            database = null;
            System.gc();            
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }        
    }

    
    /**
     * Adds a Double column named exportName to the project's in-memory tables, to the loaded
     * tables and to both database tables. It fills every database row with -9999999, then writes
     * the residuals, so rows excluded by loadTable (killed or not above the minimum) keep that
     * value. Finally it tells other listeners that the columns changed and reloads the project
     * data.
     */
    protected void exportColumn(IDatabaseConnection database, String inputColumn, String exportName)
    {
        try
        {
            RefractionStaticsProject.singleton().shotTable().column_append(exportName, DataType.Double);
            m_shotTable.column_append(exportName, DataType.Double);
            database.addColumn("Shot", exportName, DataType.Double);

            RefractionStaticsProject.singleton().receiverTable().column_append(exportName, DataType.Double);
            m_receiverTable.column_append(exportName, DataType.Double);
            database.addColumn("Receiver", exportName, DataType.Double);

            // The fill must come before writeColumnContentsToDatabase so that the loaded rows
            // overwrite it and only the excluded rows keep -9999999.
            String sql = String.format("UPDATE SHOT SET %s = -9999999", exportName);
            database.executeUpdateStatement(sql);

            sql = String.format("UPDATE RECEIVER SET %s = -9999999", exportName);
            database.executeUpdateStatement(sql);

            // Copies the residuals, which subtractGrid left in the input column, into the new
            // column of each loaded table before writing.
            m_receiverTable.column_copy_double(inputColumn, exportName);
            m_shotTable.column_copy_double(inputColumn, exportName);

            database.writeColumnContentsToDatabase(m_shotTable, exportName);
            database.writeColumnContentsToDatabase(m_receiverTable, exportName);
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);                    
            RefractionStaticsProject.singleton().reloadAllData();
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }
    }
    
    
    /**
     * Builds a query for coordinates, the chosen column and the table's ID column; for example,
     * tableName "Shot", column "Delay" and minValid 0 give "SELECT Easting, Northing, Delay,
     * ShotID FROM Shot WHERE KILLED = FALSE AND Delay > 0.0". The number of rows is capped at
     * Pecos.MaxQueryRowCount, and the method returns null if the query fails.
     */
    public Table_Abstract loadTable(IDatabaseConnection database, String tableName, String columnName, double minValid)
    {
        try
        {
            String colID = tableName + "ID";
            
            String query 
                = String.format("SELECT Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE AND %s > %s", 
                columnName, colID, tableName, columnName, Double.toString(minValid));
            
            return database.extractTableDataUsingQuery(tableName, query, com.SoldeBex.Shared.Pecos.MaxQueryRowCount);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
            return null;
        }        
    }
    
    
    /**
     * Sets up a plot layer that draws each row as a filled 5-pixel square at (Easting, Northing),
     * coloured from the chosen column through the colour scale, with ForceSymmetricalRange
     * switched on; returns null on failure.
     */
    protected Java2D_Paintable_Table getPainter(Table_Abstract table, String colName)
    {
        try 
        {
            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();        
            painter.ForceSymmetricalRange = true;
            painter.FixedColor = Color.LIGHT_GRAY;
                    
            painter.Size_Pixel = 5;
            painter.Symbol = Java2D_PointSymbol.FilledSquare;
                    
            painter.setTable(table);
            
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");
            painter.setAxisC(colName);
            painter.UseColorScale = true;
                   
            return painter;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
            return null;
        }
    }
    
    
    /**
     * Lists only the columns present in both the Receiver and Shot tables of the selected version,
     * because loadTable queries both tables with the same column name. Names are matched without
     * regard to case, keep the Receiver spelling and are sorted; for example, "Elev" in Receiver
     * and "ELEV" in Shot yields "Elev". The combo is cleared first, so a failure leaves it empty.
     */
    protected void reloadColumns1()
    {
        try
        {
            m_comboCol1.removeAllItems();
            
            String versionName = m_comboVer1.getSelectedString();
            IDatabaseConnection database 
                    = RefractionStaticsProject.singleton().getVersionDatabase(versionName);
            
            ArrayList<String> recColList = database.listOfColumnNames("Receiver");
            ArrayList<String> shotColList = database.listOfColumnNames("Shot");
            database = null;
            System.gc();

            
            ArrayList<String> intersection = new ArrayList<>();
            for(String rec : recColList)
            {
                boolean ok = false;
                for(String shot : shotColList)
                {
                    if(rec.equalsIgnoreCase(shot))
                        ok = true;
                }
                
                if(ok)
                    intersection.add(rec);
            }            
            
            Collections.sort(intersection);
            
            m_comboCol1.setStringArray(intersection);
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }        
    }

    
    /**
     * Recomputes the mode from the combo index on every item event, whether it is a select or a
     * deselect event, so the result always follows the current selection.
     */
    public void itemStateChanged(ItemEvent e) 
    {
        try 
        {
            if(m_mouseCombo.getSelectedIndex() == 0)
                m_mouseMode = MouseMode.Shot;
            else
                m_mouseMode = MouseMode.Receiver;
        } 
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Set by reloadPlot and holding residuals after an analysis; they stay null until the first
     * analysis, and handleGenericObjectListener searches them.
     */
    protected Table_Abstract m_shotTable = null;
    protected Java2D_Paintable_Table m_shotPaintable = null;
    
    protected Table_Abstract m_receiverTable = null;
    protected Java2D_Paintable_Table m_receiverPaintable = null;
    
    protected Grid3D m_grid3D;
    
            
    public void actionPerformed(ActionEvent e) 
    {
        try 
        {
            // The singleton is fetched before any action is handled; its return value is
            // discarded.
            RefractionStaticsProject.singleton();
            
            // The export checkbox only toggles the name field and returns early, without running
            // an analysis.
            if(e.getSource() == m_chkExport)
            {
                m_textExportName.setEnabled( m_chkExport.isSelected());
                return;
            }
            else if(e.getSource() == m_reloadVersionsButton)  
            {   
                // Reloading versions cascades into reloading the columns and then a full analysis,
                // so the plot always matches the refreshed selections.
                reloadVersions();
                reloadColumns1();
                reloadPlot();
            }
            else if(e.getSource() == m_reloadColumnsButton1)  
            {   
                reloadColumns1();
            }
            else if(e.getSource() == m_reloadPlotButton)  
            {   
                reloadPlot();
            }
        } 
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }    
    }

    
    /**
     * Handles only left clicks from m_leftClickUEC. It selects the row nearest the clicked world
     * point in the table that matches the mouse mode and broadcasts its SelectedID. The two modes
     * exclude each other, so one click produces at most one broadcast, and nothing happens while
     * the matching table is still null.
     */
    public void handleGenericObjectListener(Object sender, Object data) 
    {
        try
        {
            if(sender == m_leftClickUEC)
            {
                double x = m_leftClickUEC.WorldX;
                double y = m_leftClickUEC.WorldY;
                
                if(m_receiverTable != null && m_mouseMode == MouseMode.Receiver)
                {
                    if(m_receiverTable.selectNearestSpatialPoint(x, y))
                        Messenger.broadcastReceiverSelected(this, m_receiverTable.SelectedID);
                }

                if(m_shotTable != null && m_mouseMode == MouseMode.Shot)
                {
                    if(m_shotTable.selectNearestSpatialPoint(x, y))
                        Messenger.broadcastShotSelected(this, m_shotTable.SelectedID);
                }
            }
        }    
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex); 
        }
    }
}
