/*
 * Builds a modal dialog that rewrites one chosen column of the receiver and/or shot tables by
 * interpolating from other rows, then saves that column through the database connection.
 * Checkboxes pick the source tables and the output tables, a combo picks the column, two radio
 * buttons pick grid or point mode, and a replace checkbox switches from Geometry-based gridding to
 * a direct weighted average. Every button and checkbox event goes to actionPerformed, which either
 * refreshes the column list or calls apply, and apply dispatches to one of four paths. The two
 * weighted-average paths share the weightedSum and weightTotal fields: the caller resets them for
 * each target row, and the accumulate methods add into them. validateInput is run on every path
 * that apply reaches, and it enables the apply button only when the current choices pass.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Serves as its own listener for all buttons and checkboxes (ActionListener) and for the column
 * combo (GenericObjectListener), so every user change passes through actionPerformed or
 * handleGenericObjectListener.
 */
public class InterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {
    protected RefractionContext application;
    protected JButton cancelButton;
    protected JButton applyButton;
    protected JCheckBox shotOutputCheckBox;
    protected JCheckBox receiverOutputCheckBox;
    protected JCheckBox shotCheckBox;
    protected JCheckBox receiverCheckBox;
    protected JCheckBox replaceCheckBox;
    protected ComboStringListWrapper columnCombo;
    protected JRadioButton gridRadio;
    protected JRadioButton pointRadio;
    protected ButtonGroup radioGroup;
    protected LinearLayoutWidget optionsLayout;
    protected JLabel modeLabel;
    protected JTextField minField;
    protected JTextField maxField;
    protected JLabel statusLabel;
    /**
     * Running sum of weight times value for the target row being interpolated; it is reset to 0
     * before each target row and filled by accumulateWeights or accumulateFilteredWeights.
     */
    protected double weightedSum;
    /**
     * Running sum of weights matching weightedSum; it is reset to 1.0e-40 rather than 0 so that
     * the final division never divides by zero.
     */
    protected double weightTotal;
    /**
     * Every caption, status message and column name in the class is read from this table by fixed
     * index, so the indices used below must stay in step with the table's order.
     */
    private static final String[] labels = decodeLabels();

    // Decodes the label table from two length-prefixed encoded blocks.
    private static String[] decodeLabels() {
        String[] r = new String[58];
        int[] mask = {111, 36, 86, 104, 65, 6, 19};
        int i = 0;
        String s = "";
        int slen = s.length();
        int key = 45;
        int end = 6;
        int pos = -1;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] c = s.substring(pos, pos + end).toCharArray();
            for (int k = 0; k < c.length; k++) {
                c[k] ^= key ^ mask[k % 7];
            }
            r[i++] = new String(c).intern();
            pos += end;
            if (pos < slen) {
                end = s.charAt(pos);
            } else if (lastPart) {
                return r;
            } else {
                s = "";
                slen = s.length();
                end = 30;
                pos = -1;
                key = 111;
                lastPart = true;
            }
        }
    }

    /**
     * Creates all widgets, then lays them out, wires the listeners, sets initial selections and
     * shows the dialog, all inside a single try block.
     */
    public InterpolationDialog() {
        cancelButton = new JButton(labels[57]);
        applyButton = new JButton(labels[49]);
        shotOutputCheckBox = new JCheckBox(labels[4]);
        receiverOutputCheckBox = new JCheckBox(labels[3]);
        shotCheckBox = new JCheckBox(labels[50]);
        receiverCheckBox = new JCheckBox(labels[28]);
        replaceCheckBox = new JCheckBox(labels[5]);
        columnCombo = new ComboStringListWrapper();
        gridRadio = new JRadioButton(labels[48]);
        pointRadio = new JRadioButton(labels[32]);
        radioGroup = new ButtonGroup();
        modeLabel = new JLabel(" ");
        minField = new JTextField(labels[55]);
        maxField = new JTextField(labels[47]);
        statusLabel = new JLabel(labels[17]);
        weightedSum = 0.0;
        weightTotal = 0.0;

        // Any exception while building the layout is logged to ExceptionMonitor and the
        // constructor returns normally, so the dialog may never become visible.
        try {
            application = RefractionContext.getInstance();
            application.getBoundary();
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainVertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget verticalGroup = mainVertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[54], 0);
            verticalGroup.addComponent(shotCheckBox, 0);
            verticalGroup.addComponent(receiverCheckBox, 0);
            shotCheckBox.addActionListener(this);
            // All four source and output checkboxes start selected, so the first validation passes
            // the output and source checks and the list holds the columns common to both tables.
            shotCheckBox.setSelected(true);
            receiverCheckBox.addActionListener(this);
            receiverCheckBox.setSelected(true);
            verticalGroup = mainVertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[9], 0);
            verticalGroup.addComponent(columnCombo, 0);
            verticalGroup.addComponent(statusLabel, 0);
            // The combo notifies this dialog through handleGenericObjectListener on change, which
            // revalidates the chosen column name.
            columnCombo.listener().addListener(this);
            columnCombo.setPreferredSelected(labels[1]);
            verticalGroup = mainVertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[34], 0);
                verticalGroup.addComponent(gridRadio, 0);
                verticalGroup.addComponent(pointRadio, 0);
                pointRadio.addActionListener(this);
                gridRadio.addActionListener(this);
                radioGroup.add(gridRadio);
                radioGroup.add(pointRadio);
                // Grid mode is the default; ButtonGroup keeps exactly one of the two radios
                // selected from here on, so apply always finds one mode set.
                gridRadio.setSelected(true);
                // Point mode relies on boundary.contains in every method it reaches, so it can
                // only be chosen when the boundary curve is defined.
                pointRadio.setEnabled(application.getBoundary().isDefined());
            optionsLayout = mainVertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[53], 0);
                String s;
                optionsLayout.addComponent(new JLabel(s = labels[37]), 0);
                optionsLayout.addComponent(modeLabel, 0);
                GridLayoutWidget gridLayout = optionsLayout.createGridLayoutWidget(3, 0);
                    gridLayout.addSimple(0, new JLabel(labels[12]), minField);
                    gridLayout.addSimple(1, new JLabel(labels[23]), maxField);
            verticalGroup = mainVertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[2], 0);
                verticalGroup.addComponent(shotOutputCheckBox, 0);
                verticalGroup.addComponent(receiverOutputCheckBox, 0);
                shotOutputCheckBox.addActionListener(this);
                shotOutputCheckBox.setSelected(true);
                receiverOutputCheckBox.addActionListener(this);
                receiverOutputCheckBox.setSelected(true);
            mainVertical.addComponent(replaceCheckBox, 0);
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
                buttons.addStretch(10);
                buttons.addComponent(applyButton, 0);
                buttons.addComponent(cancelButton, 0);
                buttons.addStretch(10);
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            getContentPane().add(mainVertical, labels[38]);
            getContentPane().add(buttons, labels[10]);
            // Because the dialog is application-modal, setVisible(true) below blocks until the
            // dialog is disposed, so the constructor returns only after the user closes it.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Fills the column combo and runs validateInput once before the dialog is shown, so
            // the apply button and status label start in a consistent state.
            refreshColumnList();
            setTitle(labels[33]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Lists the columns the user may interpolate, based on which tables take part. A table counts
     * as included if either its source checkbox or its output checkbox is set.
     */
    protected void refreshColumnList() {
        boolean including_receivers;
        boolean including_shots;
        ArrayList<String> columns;

        try {
            including_receivers = receiverCheckBox.isSelected() || receiverOutputCheckBox.isSelected();
            including_shots = shotCheckBox.isSelected() || shotOutputCheckBox.isSelected();
            columns = null;
            // Only shots or only receivers give that table's own column names; both give the names
            // the two tables share. With neither, columns stays null.
            if (including_shots && !including_receivers) columns = getDatabase().getColumnNames(labels[13]);
            if (!including_shots && including_receivers) columns = getDatabase().getColumnNames(labels[43]);
            if (including_shots && including_receivers)
            columns = getDatabase().getCommonColumnNames(labels[30], labels[19]);
            // A null list disables the combo without replacing its entries, and validateInput then
            // reports the disabled combo as an error.
            columnCombo.setEnabled(columns != null);
            if (columns != null) columnCombo.setStringArray(columns);
            validateInput();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Grid mode without replace. It loads every in-range, unflagged row of the selected source
     * tables into the shared Geometry, builds a grid, and overwrites only the out-of-range values
     * in the output tables.
     */
    protected void applyGridInterpolation() {
        double minRange;
        double maxRange;
        Geometry geometry;
        int pointCount;
        String columnName;

        try {
            if (!validateInput()) return;
            columnName = columnCombo.getSelectedString();
            minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            // An empty or inverted range is rejected; for example, min 5 and max 5 fail here. This
            // return happens before the wait cursor is set, so no cursor reset is needed.
            if (minRange >= maxRange)
            {
                statusLabel.setText(labels[51]);
                statusLabel.setForeground(Color.red);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            geometry = application.getGeometry();
            // The Geometry object is shared through the application context, so it is reset and
            // emptied before points from this run are added.
            geometry.reset();
            geometry.clearPoints();
            pointCount = 0;
            // Receivers and shots feed the same Geometry, so when both are selected the grid
            // blends points from both tables.
            if (receiverCheckBox.isSelected()) pointCount += addPointsInRange(application.receiverTable(), geometry);
            if (shotCheckBox.isSelected()) pointCount += addPointsInRange(application.shotTable(), geometry);
            // This early return bypasses the final cursor reset at the end of the method, which is
            // why the cursor is restored here explicitly.
            if (pointCount < 1) {
                statusLabel.setText(labels[46]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            try {
                // The grid is computed once from all added points, and both output tables are then
                // sampled from that same grid.
                geometry.computeGrid(5);
                if (receiverOutputCheckBox.isSelected()) {
                    fillGridValues(application.receiverTable(), geometry);
                    getDatabase().saveColumn(application.receiverTable(), columnName);
                }
            } catch (Exception ex) {
                // wrapException returns the same exception, so a failure while writing receivers
                // jumps to the outer catch and the shot output is skipped.
                throw wrapException(ex);
            }
            try {
                if (shotOutputCheckBox.isSelected()) {
                    fillGridValues(application.shotTable(), geometry);
                    getDatabase().saveColumn(application.shotTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Runs after normal completion and after a logged exception, so the wait cursor is cleared
        // in both cases, but not after the early returns above.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Point mode without replace. Rows outside the boundary curve become Geometry points, a grid
     * is built with parameter 1, and exportGridTable rewrites the rows inside the boundary and
     * writes a comparison file.
     */
    protected void applyPointInterpolation() {
        int pointCount;
        Geometry geometry;
        String columnName;

        try {
            if (!validateInput()) return;
            columnName = columnCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            geometry = application.getGeometry();
            geometry.reset();
            geometry.clearPoints();
            pointCount = 0;
            // addPointsToGrid takes no value range, so every row outside the boundary contributes
            // whatever its value is.
            if (receiverCheckBox.isSelected()) pointCount += addPointsToGrid(application.receiverTable(), geometry);
            if (shotCheckBox.isSelected()) pointCount += addPointsToGrid(application.shotTable(), geometry);
            // As in grid mode, this early return clears the wait cursor itself because the final
            // reset at the end of the method is not reached.
            if (pointCount < 1) {
                statusLabel.setText(labels[18]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            try {
                geometry.computeGrid(1);
                if (receiverOutputCheckBox.isSelected()) {
                    exportGridTable(application.receiverTable(), geometry);
                    getDatabase().saveColumn(application.receiverTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                if (shotOutputCheckBox.isSelected()) {
                    exportGridTable(application.shotTable(), geometry);
                    getDatabase().saveColumn(application.shotTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Chooses the path from the two controls: point with replace gives exportTables, point alone
     * gives applyPointInterpolation, grid with replace gives exportRangeTables, and grid alone
     * gives applyGridInterpolation.
     */
    protected void apply() {
        try {
            if (!validateInput()) return;
            if (pointRadio.isSelected())
            {
                if (replaceCheckBox.isSelected()) exportTables();
                else applyPointInterpolation();
            }
            else {
                if (gridRadio.isSelected()) {
                    if (replaceCheckBox.isSelected()) exportRangeTables();
                    else applyGridInterpolation();
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * For each row whose value is outside [min, max], replaces the value with a weighted average
     * of the in-range, unflagged rows of the selected source tables. When the same table is also a
     * source, rows rewritten earlier in the loop can feed later rows if their new value falls in
     * range.
     */
    protected void interpolateColumn(Table_Abstract table) {
        try {
            application.getBoundary();
            String columnName = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(labels[14]);
            int yColumn = table.column_indexOfColumn(labels[35]);
            int cid = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                // In-range rows are left untouched, and the row being replaced cannot weigh on
                // itself because its own value fails the range test in accumulateFilteredWeights.
                if ((value < minRange) || (value > maxRange))
                {
                    weightedSum = 0.0;
                    weightTotal = 1.0e-040;
                    if (receiverCheckBox.isSelected()) accumulateFilteredWeights(application.receiverTable(), x, y);
                    if (shotCheckBox.isSelected()) accumulateFilteredWeights(application.shotTable(), x, y);
                    // Worked case: a source of value 10 at the target gives weight 1, and a source
                    // of 20 at squared distance 10 gives weight 0.5, so the result is (10 + 10) /
                    // 1.5 = 13.33. With no contributing rows the result is 0 / 1e-40 = 0.
                    value = weightedSum / weightTotal;
                    table.putDouble(row, cid, value);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * For each row lying inside the boundary curve, replaces the value with a weighted average of
     * source rows outside the boundary. The min and max fields are read here but play no part in
     * which rows change.
     */
    protected void interpolateColumnInRegion(Table_Abstract table) {
        try {
            CurvePaintable boundary = application.getBoundary();
            String cname = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xid = table.column_indexOfColumn(labels[14]);
            int yid = table.column_indexOfColumn(labels[35]);
            int cid = table.column_indexOfColumn(cname);
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                double x = table.getDouble(row, xid);
                double y = table.getDouble(row, yid);
                if (boundary.contains(x, y))
                {
                    weightedSum = 0.0;
                    weightTotal = 1.0e-040;
                    // accumulateWeights skips rows inside the boundary, so the rows being
                    // rewritten here never serve as their own sources.
                    if (receiverCheckBox.isSelected()) accumulateWeights(application.receiverTable(), x, y);
                    if (shotCheckBox.isSelected()) accumulateWeights(application.shotTable(), x, y);
                    value = weightedSum / weightTotal;
                    table.putDouble(row, cid, value);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Point mode with replace. It rewrites the inside-boundary values of each selected output
     * table and saves them. Unlike exportRangeTables it does not check min against max, because
     * the region, not a range, picks the rows.
     */
    protected void exportTables() {
        try {
            if (!validateInput()) return;
            String columnName = columnCombo.getSelectedString();
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if (receiverOutputCheckBox.isSelected()) {
                    interpolateColumnInRegion(application.receiverTable());
                    getDatabase().saveColumn(application.receiverTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                if (shotOutputCheckBox.isSelected()) {
                    interpolateColumnInRegion(application.shotTable());
                    getDatabase().saveColumn(application.shotTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Grid mode with replace. It checks that min is below max, then rewrites the out-of-range
     * values of each selected output table by weighted average and saves the column.
     */
    protected void exportRangeTables() {
        try {
            if (!validateInput()) return;
            String columnName = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            // Returns before the wait cursor is set, so leaving through this path needs no cursor
            // reset.
            if (minRange >= maxRange) {
                statusLabel.setText(labels[8]);
                statusLabel.setForeground(Color.red);
                return;
            }
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if (receiverOutputCheckBox.isSelected()) {
                    interpolateColumn(application.receiverTable());
                    getDatabase().saveColumn(application.receiverTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                if (shotOutputCheckBox.isSelected()) {
                    interpolateColumn(application.shotTable());
                    getDatabase().saveColumn(application.shotTable(), columnName);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // Inverse-distance weighting over source rows outside the boundary.
    protected void accumulateWeights(Table_Abstract table, double x, double y) {
        try {
            String columnName = columnCombo.getSelectedString();
            CurvePaintable boundary = application.getBoundary();
            // Source coordinates are read from the labels[31] and labels[36] columns, while the
            // callers read target coordinates from labels[14] and labels[35].
            int xColumn = table.column_indexOfColumn(labels[31]);
            int yColumn = table.column_indexOfColumn(labels[36]);
            int invalidColumn = table.column_indexOfColumn(labels[25]);
            int cid = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                double xSource = table.getDouble(row, xColumn);
                double ySource = table.getDouble(row, yColumn);
                // Only sources outside the boundary count, which keeps the region being rewritten
                // from feeding itself.
                if (!boundary.contains(xSource, ySource) && !table.getBool(row, invalidColumn)) {
                    double dist = x - xSource;
                    dist *= dist;
                    dist += (y - ySource) * (y - ySource);
                    double weight = 10.0 / (10.0 + dist);
                    weightedSum += weight * value;
                    weightTotal += weight;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // Inverse-distance weighting over source rows whose value lies within the range.
    protected void accumulateFilteredWeights(Table_Abstract table, double x, double y) {
        try {
            String columnName = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(labels[14]);
            int yColumn = table.column_indexOfColumn(labels[35]);
            int outlierColumn = table.column_indexOfColumn(labels[0]);
            int cid = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                if ((value >= minRange) && (value <= maxRange) && !table.getBool(row, outlierColumn))
                {
                    double dx = x - table.getDouble(row, xColumn);
                    double dy = y - table.getDouble(row, yColumn);
                    double weight = 10.0 / (10.0 + dx * dx + dy * dy);
                    weightedSum += weight * value;
                    weightTotal += weight;
                }
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Overwrites each out-of-range value with the grid value at the row's coordinates. In-range
     * rows keep their original values, so the grid only fills the gaps.
     */
    protected void fillGridValues(Table_Abstract table, Geometry geometry) {
        try {
            String columnName = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(labels[14]);
            int yColumn = table.column_indexOfColumn(labels[35]);
            int cid = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                if ((value < minRange) || (value > maxRange))
                {
                    double x = table.getDouble(row, xColumn);
                    double y = table.getDouble(row, yColumn);
                    // valueAt returns a float, so the stored double carries only float precision.
                    float fValue = geometry.valueAt(x, y);
                    table.putDouble(row, cid, fValue);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rewrites the chosen column in place for every row inside the boundary, using the grid. It
     * also collects those rows in an in-memory table of file id, row id, new value, old value,
     * difference, x and y, and exports that table to a file in the project path.
     */
    protected void exportGridTable(Table_Abstract table, Geometry geometry) {
        try {
            int diffColumn;
            CurvePaintable boundary = application.getBoundary();
            String cname = columnCombo.getSelectedString();
            String tname = table.name();
            Table_Abstract memory = new Table_Memory();
            memory.setName(tname);
            // -9999 marks the optional filter column as absent; the copy step below tests for a
            // non-negative index.
            int filterOutputColumn = -9999;
            int fileColumn = memory.column_append(labels[42], DataType.Int);
            int rowColumn = memory.column_append(labels[22], DataType.Int);
            int valueColumn = memory.column_append(cname, DataType.Double);
            // The column named cname stores the interpolated value, and the one named cname plus
            // labels[52] stores the value before interpolation.
            int outputColumn = memory.column_append(cname + labels[52], DataType.Double);
            diffColumn = memory.column_append(labels[6], DataType.Double);
            int xColumn = memory.column_append(labels[14], DataType.Double);
            int yColumn = memory.column_append(labels[35], DataType.Double);
            int filterId = -9999;
            // The presence of the labels[20] column decides whether the labels[27] column is read
            // from the source and added to the output.
            if (table.column_exists(labels[20])) {
                filterId = table.column_indexOfColumn(labels[27]);
                filterOutputColumn = memory.column_append(labels[27], DataType.Int);
            }

            int inFileColumn = table.column_indexOfColumn(labels[29]);
            int inRowColumn = table.column_indexOfColumn(labels[11]);
            int inXColumn = table.column_indexOfColumn(labels[14]);
            int inYColumn = table.column_indexOfColumn(labels[35]);
            int inValueColumn = table.column_indexOfColumn(cname);

            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, inValueColumn);
                double x = table.getDouble(row, inXColumn);
                double y = table.getDouble(row, inYColumn);
                if (boundary.contains(x, y))
                {
                    float fValue = geometry.valueAt(x, y);
                    // The source table itself is changed here; the caller then saves this column
                    // through the database.
                    table.putDouble(row, inValueColumn, fValue);
                    int fileId = table.getInt(row, inFileColumn);
                    int rowId = table.getInt(row, inRowColumn);
                    int outputId = memory.row_increment();
                    memory.putInt(outputId, fileColumn, fileId);
                    memory.putInt(outputId, rowColumn, rowId);
                    memory.putDouble(outputId, xColumn, x);
                    memory.putDouble(outputId, yColumn, y);
                    memory.putDouble(outputId, valueColumn, fValue);
                    memory.putDouble(outputId, outputColumn, value);
                    // The difference is new minus old; for example, old 12.0 and interpolated 12.5
                    // give 0.5.
                    memory.putDouble(outputId, diffColumn, fValue - value);
                    if (filterOutputColumn >= 0) {
                        memory.putInt(outputId, filterOutputColumn, table.getInt(row, filterId));
                    }
                }
            }
            // The file name is the project path, then the table name, then labels[21]; the empty
            // string literal adds nothing.
            String exportFile = application.projectPath() + "" + tname + labels[21];
            memory.exportColumn(exportFile);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Adds every row outside the boundary curve to the Geometry with weight 1 and its value
     * narrowed to float, and returns how many were added. If an exception occurs it returns 0,
     * even though points added before the failure stay in the Geometry.
     */
    protected int addPointsToGrid(Table_Abstract table, Geometry geometry) {
        try {
            int pointCount = 0;
            CurvePaintable boundary = application.getBoundary();
            String cname = columnCombo.getSelectedString();
            int xColumn = table.column_indexOfColumn(labels[14]);
            int yColumn = table.column_indexOfColumn(labels[35]);
            int cid = table.column_indexOfColumn(cname);
            double weight = 1.0;
            for (int row = 0; row < table.row_count(); row++) {
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                double value = table.getDouble(row, cid);
                if (!boundary.contains(x, y))
                {
                    geometry.addPoint(x, y, (float) value, (float) weight);
                    ++pointCount;
                }
            }
            return pointCount;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Adds each row whose value is within [min, max] inclusive and whose labels[0] flag is false,
     * with weight 1, and returns the count. The boundary does not limit which rows are used.
     */
    protected int addPointsInRange(Table_Abstract table, Geometry geometry) {
        try {
            int pointCount = 0;
            CurvePaintable boundary = application.getBoundary();
            boolean inside = pointRadio.isSelected() && boundary.isDefined();
            String cname = columnCombo.getSelectedString();
            double minRange = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double maxRange = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(labels[14]);
            int yColumn = table.column_indexOfColumn(labels[35]);
            int outlierColumn = table.column_indexOfColumn(labels[0]);
            int cid = table.column_indexOfColumn(cname);
            double weight = 1.0;

            for (int row = 0; row < table.row_count(); row++) {
                double value = table.getDouble(row, cid);
                if ((value >= minRange) && (value <= maxRange) && !table.getBool(row, outlierColumn))
                {
                    double x = table.getDouble(row, xColumn);
                    double y = table.getDouble(row, yColumn);
                    geometry.addPoint(x, y, (float) value, (float) weight);
                    ++pointCount;
                }
            }

            return pointCount;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Checks the choices in a fixed order: at least one output table, at least one source table,
     * an enabled column combo, then a column name that is not reserved. Only the first failure is
     * shown in red.
     */
    protected boolean validateInput() {
        try {
            boolean anyShots;
            anyShots = receiverCheckBox.isSelected() || shotCheckBox.isSelected();
            boolean anyOutputs = receiverOutputCheckBox.isSelected() || shotOutputCheckBox.isSelected();
            // The apply button is disabled first and re-enabled only at the end of a full pass, so
            // any failed check or exception leaves it disabled.
            applyButton.setEnabled(false);
            if (!anyOutputs)
            {
                statusLabel.setText(labels[56]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            if (!anyShots)
            {
                statusLabel.setText(labels[24]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            if (!columnCombo.isEnabled())
            {
                statusLabel.setText(labels[40]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            String cname = columnCombo.getSelectedString();
            // The compare ignores case, so any spelling of the seven reserved column names is
            // refused, including the coordinate and identifier columns the interpolation itself
            // reads.
            boolean illegalCname = cname.equalsIgnoreCase(labels[14])
                || cname.equalsIgnoreCase(labels[35])
                || cname.equalsIgnoreCase(labels[29])
                || cname.equalsIgnoreCase(labels[11])
                || cname.equalsIgnoreCase(labels[41])
                || cname.equalsIgnoreCase(labels[45])
                || cname.equalsIgnoreCase(labels[26]);
            if (illegalCname)
            {
                statusLabel.setText(labels[16]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            statusLabel.setText(labels[15]);
            statusLabel.setForeground(Color.blue);
            applyButton.setEnabled(true);
            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Fetches the connection from the shared RefractionContext on each call. If the lookup throws,
     * it logs the error and returns null.
     */
    protected DatabaseConnection getDatabase() {
        try {
            return RefractionContext.getInstance().getDatabaseConnection();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Called when the column combo changes, so the status label and apply button follow the chosen
     * column.
     */
    public void handleGenericObjectListener(Object source, Object arg) {
        try {
            validateInput();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Every event first enables min and max only in grid mode and updates the mode label. The
     * source then decides the rest: the grid radio sets its own label and stops, the four table
     * checkboxes refresh the column list, apply and cancel run or close, and any other source,
     * such as the point radio, stops after the label update.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            minField.setEnabled(gridRadio.isSelected());
            maxField.setEnabled(gridRadio.isSelected());
            if (gridRadio.isSelected()) modeLabel.setText(labels[7]);
            else {
                modeLabel.setText(labels[44]);
                modeLabel.setForeground(Color.red);
            }
            // Overrides the labels[7] text set just above, so selecting the grid radio shows
            // labels[39] instead.
            if (e.getSource() == gridRadio) {
                modeLabel.setText(labels[39]);
                return;
            }
            // Both nested tests must pass for the source to be neither a receiver nor a shot
            // checkbox; only then are apply and cancel checked, and every other source returns
            // without refreshing.
            if ((e.getSource() != receiverCheckBox) && (e.getSource() != receiverOutputCheckBox)) {
                if ((e.getSource() != shotCheckBox) && (e.getSource() != shotOutputCheckBox)) {
                    if (e.getSource() == applyButton) apply();
                    else if (e.getSource() == cancelButton) dispose();
                    return;
                }
            }
            refreshColumnList();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

   /**
    * Returns the exception unchanged, so `throw wrapException(ex)` rethrows the original exception
    * to the enclosing catch.
    */
   private static Exception wrapException(Exception e) {
       return e;
   }
}
