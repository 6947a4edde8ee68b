/*
 * Swing panel that compares one column across two project versions: for shots and for receivers it
 * subtracts the second version's value from the first for every ID present in both, and plots each
 * difference as a colored point on a map next to a histogram. The left pane holds a version and
 * column picker for each side, show-sources/show-receivers checkboxes, a plot reload button and a
 * mouse-mode combo, and the right pane holds the plot. Version or column selections, the
 * checkboxes, the plot button, histogram events and certain Messenger notifications all lead to
 * reloadPlot, which re-reads both versions' tables from their databases and rebuilds the
 * difference tables and their painters. The column pickers have to be filled before reloadPlot
 * runs, because it reads their current selections. A left click on the plot picks the nearest shot
 * or receiver and broadcasts that selection through Messenger.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ColorHistogramWidget;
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ColumnComparisonWidget extends JSplitPane implements INumberedWidget, ActionListener, GenericObjectListener.Listener, Messenger.Listener, ItemListener, ISaveableFrame, Java2D_Widget.Listener
    {
    @Override
    public String TAB_NAME() {return "com.BrasaLin.Windows.JDBC.ColumnComparisonWidget";}

    @Override
    public String TAB_LABEL() {return "Diff plot";}

    @Override
    public String TAB_DESCRIPTION() {return "Diff plot";}

    @Override
    public boolean TAB_UNIQUE() {return false;}

    public ColumnComparisonWidget()
        {
        // The plot pane is set up before the control pane, and the click consumer is created
        // before any reload, because reloadPlot ends in reloadMouse, which registers
        // m_leftClickUEC with the plot widget. The reloads run in dependency order: versions fill
        // both version combos, the column reloads read those selections, and reloadPlot reads all
        // four. Any exception is passed to ExceptionMonitor, so the panel can still be built
        // partly filled.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
            {
            this.setRightComponent(this.centralWidget());
            this.setLeftComponent(this.createMainWidget());

            m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
            m_leftClickUEC.addListener(this);

            this.reloadVersions();
            this.reloadColumns1();
            this.reloadColumns2();
            this.reloadPlot();
            Messenger.singleton().addListener(this);

            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * Runs after each paint of any widget this panel listens to. Only paints of the plot's main
     * widget are acted on: its color array wrapper is handed to the color histogram so that the
     * legend matches the colors just drawn.
     */
    @Override
    public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted)
        {
        try
            {
            if (widget == m_plotWidget.mainWidget())
                {
                m_colorHistogram.setColorArrayWrapper(m_plotWidget.getColorArrayWrapper());
                }
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    protected int m_widgetNumber = 1;
    @Override public int getWidgetNumber() { return m_widgetNumber; }
    @Override public void setWidgetNumber(int number) { m_widgetNumber = number; }

    /**
     * Builds the right pane: a blue title label, which reloadPlot fills with the compared names,
     * above the plot widget. Adding this panel as a listener on the plot's main widget is what
     * routes its paint events to handleJava2DWidgetPaintEvent.
     */
    protected JComponent centralWidget()
        {
        try
            {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            Tools_FontChanger.changeSizeOfFont(m_plotLabel, 4);
            m_plotLabel.setForeground(Color.blue);
            main.addComponent(m_plotLabel, 0);
            main.addComponent(m_plotWidget, 10);

            m_plotWidget.setAllowRangeLocking(true);
            m_plotWidget.mainWidget().addListener(this);

            return main;
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
        }

    /**
     * Builds the left control pane and subscribes this panel to every control in it: the version
     * and column combos report through their listener() hooks to handleGenericObjectListener, and
     * the buttons and checkboxes report to actionPerformed.
     */
    protected JComponent createMainWidget()
        {
        try
            {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            m_reloadVersionsButton = main.createButton("Reload list of versions", this, 0);

            m_reloadColumnsButton1 = new JButton("Reload columns");
            m_reloadColumnsButton1.addActionListener(this);
            m_comboCol1.listener().addListener(this);
            m_comboVer1.listener().addListener(this);
            GridLayoutWidget grid = main.createGridLayoutWidget(0, "First column", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Version:"), m_comboVer1);
            grid.addSimple(row++, new JLabel("Name:"), m_comboCol1);
            grid.addSimple(row++, new JLabel(" "), m_reloadColumnsButton1);

            m_reloadColumnsButton2 = new JButton("Reload columns");
            m_reloadColumnsButton2.addActionListener(this);

            m_comboCol2.listener().addListener(this);
            m_comboVer2.listener().addListener(this);
            grid = main.createGridLayoutWidget(0, "Second column", 0);
            row = 0;
            grid.addSimple(row++, new JLabel("Version:"), m_comboVer2);
            grid.addSimple(row++, new JLabel("Name:"), m_comboCol2);
            grid.addSimple(row++, new JLabel(" "), m_reloadColumnsButton2);

            main.addComponent(m_chkSrc, 0);
            main.addComponent(m_chkRec, 0);
            // Both checkboxes start selected, so the first plot shows shots and receivers
            // together.
            m_chkSrc.setSelected(true);
            m_chkRec.setSelected(true);

            m_chkSrc.addActionListener(this);
            m_chkRec.addActionListener(this);

            m_reloadPlotButton = main.createButton("Reload plot", this, 0);

            LinearLayoutWidget mouse = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Mouse mode", 0);
            // Combo entries follow the enum's declaration order, so index 0 is the Shot entry,
            // matching the initial value of m_mouseMode.
            for (MouseMode m : MouseMode.values())
                {
                m_mouseCombo.addItem(m.Description);
                }
            m_mouseCombo.addItemListener(this);
            m_mouseCombo.setSelectedIndex(0);
            mouse.addComponent(m_mouseCombo, 0);

            main.addComponent(m_colorHistogram, 10);

            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
            return main;
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
        }
    
    /**
     * Only project polygon, version and shot or receiver geometry changes lead to a plot rebuild,
     * and each of those messages causes exactly one reloadPlot. Every other message falls through
     * with no effect.
     */
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
        {
        try
            {
            if (message == Messenger.Message.ColumnsModified) {}
            else if (message == Messenger.Message.ProjectVersionChanged) {}

            boolean needReloadPlot = message == Messenger.Message.ProjectPolygonModified ||
                                     message == Messenger.Message.ProjectVersionChanged ||
                                     message == Messenger.Message.ReceiverGeometryChanged ||
                                     message == Messenger.Message.ShotGeometryChanged;
            if (needReloadPlot)
                {
                reloadPlot();
                }

            if (message == Messenger.Message.ReceiverGeometryChanged) {}
            else if (message == Messenger.Message.ReceiverSelected) {}
            else if (message == Messenger.Message.ShotGeometryChanged) {}
            else if (message == Messenger.Message.ShotSelected) {}
            else if (message == Messenger.Message.Bin3DSelected) {}
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }    
        }
    
    /**
     * Both combos receive the same version list, so either side can pick any version, including
     * the same one for both sides.
     */
    protected void reloadVersions()
        {
        try
            {
            ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
            m_comboVer1.setStringArray(versionList);
            m_comboVer2.setStringArray(versionList);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * Clearing the consumer list first keeps each call from stacking the zoomer and the click
     * consumer on top of the ones added by earlier reloads. The zoomer is added before the
     * left-click consumer.
     */
    protected void reloadMouse()
        {
        try
            {
            Java2D_Widget w = m_plotWidget.mainWidget();
            w.clearEventConsumerList();
            w.addZoomer();
            w.addEventConsumer(m_leftClickUEC);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * Loads the Shot and Receiver tables for side 1, then for side 2, each from the database of
     * that side's selected version. It joins them by ID into new in-memory tables whose Difference
     * column is value1 minus value2, feeds every difference into the histogram, and replaces the
     * plot's paintables with those the checkboxes allow.
     */
    protected void reloadPlot()
        {
        try
            {
            String colName1 = m_comboCol1.getSelectedString();
            String versionName1 = m_comboVer1.getSelectedString();
            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName1);
            Table_Abstract shotTable1 = loadTable(database, "Shot", colName1);
            Table_Abstract recTable1 = loadTable(database, "Receiver", colName1);
            // The first version's connection reference is dropped and a collection requested
            // before the second version's database is opened.
            database = null;
            System.gc();

            String colName2 = m_comboCol2.getSelectedString();
            String versionName2 = m_comboVer2.getSelectedString();
            database = RefractionStaticsProject.singleton().getVersionDatabase(versionName2);
            Table_Abstract shotTable2 = loadTable(database, "Shot", colName2);
            Table_Abstract recTable2 = loadTable(database, "Receiver", colName2);
            database = null;
            System.gc();

            // For versions A and B with column Static on both sides, the title reads "A:Static -
            // B:Static".
            m_plotLabel.setText(String.format("%s:%s - %s:%s", versionName1, colName1, versionName2, colName2));
            // Shot and receiver differences both go into one histogram between prepare here and
            // finish after the receiver loop.
            m_histogramWidget.prepare();
            m_shotTable = new Table_Memory();
            m_shotTable.setName("Shot");
            int indexShotID         = m_shotTable.column_append("ShotID",  DataType.Int);
            int indexShotX          = m_shotTable.column_append("Easting", DataType.Double);
            int indexShotY          = m_shotTable.column_append("Northing", DataType.Double);
            int indexShotDiff       = m_shotTable.column_append("Difference", DataType.Double);
            // The lookup built from side 1 maps an ID to its row in shotTable1, as the get call
            // below relies on. Only shots present in both versions produce a row, so IDs found on
            // one side only are left out of the plot.
            HashMap_Integer shotHash1   = shotTable1.createMapID();
            int indexShotID2        = shotTable2.column_indexOfColumn("ShotID");
            int indexShotX2         = shotTable2.column_indexOfColumn("Easting");
            int indexShotY2         = shotTable2.column_indexOfColumn("Northing");
            int indexShotVal1       = shotTable1.column_indexOfColumn(colName1);
            int indexShotVal2       = shotTable2.column_indexOfColumn(colName2);

            // The position comes from the side-2 table. Example: shot 17 with value 2.5 in version
            // A and 1.0 in version B gives Difference 1.5, drawn at version B's Easting and
            // Northing.
            for (int row2 = 0; row2 < shotTable2.row_count(); row2++)
                {
                int id2 = shotTable2.getInt(row2, indexShotID2);
                if (shotHash1.containsKey(id2))
                    {
                    int row1 = shotHash1.get(id2);
                    double x = shotTable2.getDouble(row2, indexShotX2);
                    double y = shotTable2.getDouble(row2, indexShotY2);
                    double v1 = shotTable1.getDouble(row1, indexShotVal1);
                    double v2 = shotTable2.getDouble(row2, indexShotVal2);
                    int row = m_shotTable.row_increment();
                    m_shotTable.putInt(row, indexShotID, id2);
                    m_shotTable.putDouble(row, indexShotX, x);
                    m_shotTable.putDouble(row, indexShotY, y);
                    m_shotTable.putDouble(row, indexShotDiff, v1 - v2);
                    m_histogramWidget.add(v1 - v2);
                    }
                }
            m_shotPaintable = this.getPainter(m_shotTable);

            // Same join as for shots, keyed on ReceiverID, with value1 minus value2 stored and
            // added to the shared histogram.
            m_receiverTable = new Table_Memory();
            m_receiverTable.setName("Receiver");
            int indexRecID          = m_receiverTable.column_append("ReceiverID",  DataType.Int);
            int indexRecX           = m_receiverTable.column_append("Easting", DataType.Double);
            int indexRecY           = m_receiverTable.column_append("Northing", DataType.Double);
            int indexRecDiff        = m_receiverTable.column_append("Difference", DataType.Double);
            HashMap_Integer recHash1  = recTable1.createMapID();
            int indexRecID2         = recTable2.column_indexOfColumn("ReceiverID");
            int indexRecX2          = recTable2.column_indexOfColumn("Easting");
            int indexRecY2          = recTable2.column_indexOfColumn("Northing");
            int indexRecVal1        = recTable1.column_indexOfColumn(colName1);
            int indexRecVal2        = recTable2.column_indexOfColumn(colName2);

            for (int row2 = 0; row2 < recTable2.row_count(); row2++)
                {
                int id2 = recTable2.getInt(row2, indexRecID2);
                if (recHash1.containsKey(id2))
                    {
                    int row1 = recHash1.get(id2);
                    double x = recTable2.getDouble(row2, indexRecX2);
                    double y = recTable2.getDouble(row2, indexRecY2);
                    double v1 = recTable1.getDouble(row1, indexRecVal1);
                    double v2 = recTable2.getDouble(row2, indexRecVal2);
                    int row = m_receiverTable.row_increment();
                    m_receiverTable.putInt(row, indexRecID, id2);
                    m_receiverTable.putDouble(row, indexRecX, x);
                    m_receiverTable.putDouble(row, indexRecY, y);
                    m_receiverTable.putDouble(row, indexRecDiff, v1 - v2);
                    m_histogramWidget.add(v1 - v2);
                    }
                }
            m_histogramWidget.finish();
            m_receiverPaintable = this.getPainter(m_receiverTable);

            // Both painters were rebuilt above whatever the checkboxes say, but only the checked
            // ones are attached, so unchecking a box only hides that layer.
            Java2D_Widget w = m_plotWidget.mainWidget();
            w.clearPaintableList();
            if (m_chkSrc.isSelected())
                {
                w.addPaintable(m_shotPaintable, -9999);
                }
            if (m_chkRec.isSelected())
                {
                w.addPaintable(m_receiverPaintable, -9999);
                }
            w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
            w.mooz();

            // Called last so the mouse handlers are re-registered on the plot widget after its
            // paintables have been replaced.
            this.reloadMouse();
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * Builds a query for Easting, Northing, the requested column and the table's ID column, whose
     * name is the table name plus "ID" (ShotID for Shot, ReceiverID for Receiver). Rows with
     * KILLED true are excluded, and the row count is capped by Pecos.MaxQueryRowCount. On any
     * exception it returns null.
     */
    public Table_Abstract loadTable(IDatabaseConnection database, String tableName, String columnName)
        {
        try
            {
            String colID = tableName + "ID";
            String query = String.format("SELECT Easting, Northing, %s, %s FROM %s " +
                    "WHERE KILLED = FALSE",
                    columnName, colID, tableName);
            return database.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
        }

    /**
     * Points are placed by Easting and Northing and colored through a color scale from the
     * Difference column, drawn as filled squares of size 5.
     */
    protected Java2D_Paintable_Table getPainter(Table_Abstract table)
        {
        try
            {
            Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
            painter.FixedColor = Color.LIGHT_GRAY;
            painter.Size_Pixel = 5;
            painter.Symbol = Java2D_PointSymbol.FilledSquare;
            painter.setTable(table);
            painter.setAxisX("Easting");
            painter.setAxisY("Northing");
            painter.setAxisC("Difference");
            painter.UseColorScale = true;
            return painter;
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
        }

    protected void reloadTable(String tableName, ArrayList<String> columnList)
        {

        }

    /**
     * Fills the first column combo with the column names found in both the Receiver and the Shot
     * table of the first side's version, because reloadPlot reads the chosen column from both
     * tables. The combo is emptied first, so a failure part-way leaves it empty instead of stale.
     */
    protected void reloadColumns1()
        {
        try
            {
            m_comboCol1.removeAllItems();
            String versionName = m_comboVer1.getSelectedString();
            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);

            ArrayList<String> recColList = database.listOfColumnNames("Receiver");
            ArrayList<String> shotColList = database.listOfColumnNames("Shot");
            database = null;
            System.gc();

            // Names match case-insensitively but keep the Receiver table's spelling; the flag
            // means a receiver column is added once even if several Shot columns match it.
            // Example: Receiver [ID, Static, X] and Shot [static, X] give [Static, X].
            ArrayList<String> intersection = new ArrayList<String>();
            for (String rec : recColList)
                {
                boolean ok = false;
                for (String shot : shotColList)
                    {
                    if (rec.equalsIgnoreCase(shot))
                        {
                        ok = true;
                        }
                    }
                if (ok)
                    {
                    intersection.add(rec);
                    }
                }

            // The list is sorted with plain String ordering, which is case-sensitive.
            Collections.sort(intersection);
            m_comboCol1.setStringArray(intersection);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * Same steps as reloadColumns1, but for the second side's version and column combo.
     */
    protected void reloadColumns2()
        {
        try
            {
            m_comboCol2.removeAllItems();
            String versionName = m_comboVer2.getSelectedString();
            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);

            ArrayList<String> recColList = database.listOfColumnNames("Receiver");
            ArrayList<String> shotColList = database.listOfColumnNames("Shot");
            database = null;
            System.gc();

            ArrayList<String> intersection = new ArrayList<String>();
            for (String rec : recColList)
                {
                boolean ok = false;
                for (String shot : shotColList)
                    {
                    if (rec.equalsIgnoreCase(shot))
                        {
                        ok = true;
                        }
                    }
                if (ok)
                    {
                    intersection.add(rec);
                    }
                }

            Collections.sort(intersection);
            m_comboCol2.setStringArray(intersection);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    @Override
    public void itemStateChanged(ItemEvent e)
        {

        }

    /**
     * Both checkboxes and the plot button rebuild the plot, which reloads both versions from their
     * databases. The versions button reruns the full startup chain, while each column button only
     * refills its own combo and leaves the plot as it is.
     */
    @Override
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            RefractionStaticsProject.singleton();
            if (e.getSource() == m_reloadVersionsButton)
                {
                this.reloadVersions();
                this.reloadColumns1();
                this.reloadColumns2();
                this.reloadPlot();
                }
            else if (e.getSource() == m_reloadColumnsButton1)
                {
                this.reloadColumns1();
                }
            else if (e.getSource() == m_reloadColumnsButton2)
                {
                this.reloadColumns2();
                }
            else if (e.getSource() == m_chkSrc || e.getSource() == m_chkRec)
                {
                this.reloadPlot();
                }
            else if (e.getSource() == m_reloadPlotButton)
                {
                this.reloadPlot();
                }
            else if (e.getSource() == m_reloadPlotButton)
                {
                this.reloadPlot();
                }
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    /**
     * A version change first refills that side's column list, then replots, because the old column
     * selection may not exist in the new version. A column change, or an event from the histogram
     * widget, only replots.
     */
    public void handleGenericObjectListener(Object sender, Object data)
        {
        try
            {
            if (sender == m_comboVer2)
                {
                this.reloadColumns2();
                this.reloadPlot();
                }
            else if (sender == m_comboVer1)
                {
                this.reloadColumns1();
                this.reloadPlot();
                }
            else if (sender == m_histogramWidget)
                {
                this.reloadPlot();
                }
            else if (sender == m_comboCol1)
                {
                this.reloadPlot();
                }
            else if (sender == m_comboCol2)
                {
                this.reloadPlot();
                }
            else if (sender == m_leftClickUEC)
                {
                double x = m_leftClickUEC.WorldX;
                double y = m_leftClickUEC.WorldY;
                if (m_receiverTable != null && m_mouseMode == MouseMode.Receiver)
                    {
                    if (m_receiverTable.selectNearestSpatialPoint(x, y))
                        {
                        Messenger.broadcastReceiverSelected(this, m_receiverTable.SelectedID);
                        }
                    }
                if (m_shotTable != null && m_mouseMode == MouseMode.Shot)
                    {
                    if (m_shotTable.selectNearestSpatialPoint(x, y))
                        {
                        Messenger.broadcastShotSelected(this, m_shotTable.SelectedID);
                        }
                    }
                }
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

    // Data:
    protected Table_Abstract m_shotTable = null;
    /**
     * Painters for the two difference tables; both are rebuilt on every reloadPlot.
     */
    protected Java2D_Paintable_Table m_shotPaintable = null;
    /**
     * Joined receiver differences, replaced on each reloadPlot; shares the column layout of
     * m_shotTable apart from the ID column name.
     */
    protected Table_Abstract m_receiverTable = null;
    protected Java2D_Paintable_Table m_receiverPaintable = null;
    /**
     * Its events arrive in handleGenericObjectListener, where they trigger reloadPlot.
     */
    protected HistogramWidget m_histogramWidget = new HistogramWidget(this);
    protected Java2D_ColorHistogramWidget m_colorHistogram = new Java2D_ColorHistogramWidget(this);

    // Left GUI widget:
    protected JButton m_reloadVersionsButton;
    /**
     * Column and version pickers for side 1; the side-1 value is the minuend of each difference.
     */
    protected ComboStringListWrapper m_comboCol1 = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboVer1 = new ComboStringListWrapper();
    protected JButton m_reloadColumnsButton1;
    /**
     * Column and version pickers for side 2, whose table also supplies each plotted point's
     * position.
     */
    protected ComboStringListWrapper m_comboCol2 = new ComboStringListWrapper();
    protected ComboStringListWrapper m_comboVer2 = new ComboStringListWrapper();
    protected JButton m_reloadColumnsButton2;
    protected JButton m_reloadPlotButton;
    protected JCheckBox m_chkRec = new JCheckBox("Show receivers");
    protected JCheckBox m_chkSrc = new JCheckBox("Show sources");

    // Plot widget:
    protected Java2D_SimpleComposite m_plotWidget = new Java2D_SimpleComposite(true);
    /**
     * Title over the plot, set by reloadPlot to name both compared columns.
     */
    protected JLabel m_plotLabel = new JLabel(" ", JLabel.CENTER);
    protected JComboBox<String> m_mouseCombo = new JComboBox<String>();

    /**
     * Click selection modes; declaration order sets the order of the mouse-mode combo's entries,
     * and Description is the text shown there.
     */
    protected static enum MouseMode 
        {
        Shot("Select shot "),
        Receiver("Select receiver");

        public final String Description;

        private MouseMode(String desc) { Description = desc; }
        }
    /**
     * Read on each left click to decide whether a shot or a receiver is selected.
     */
    protected MouseMode m_mouseMode = MouseMode.Shot;
    /**
     * Created in the constructor with button 1, and re-added to the plot widget by every
     * reloadMouse call.
     */
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
    }
