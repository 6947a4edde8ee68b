/*
 * Modal Swing dialog that fills in values of a chosen numeric column in the shot and receiver
 * tables held by the shared RefractionContext, then writes that column back through the database.
 * Check boxes pick which tables supply known points and which tables get rewritten, and
 * refreshColumnList and validateInputs keep the column choice and the Run button in line with
 * them. Run dispatches on the mode radio and the run-all box to one of four paths: a DataGrid
 * built from in-range points, a DataGrid built from points outside the basemap area, or one of two
 * direct inverse-distance averages that need no grid. The direct paths share the weightedSum and
 * weightTotal fields, which the caller resets before the accumulate methods add to them. All
 * visible text comes from the static strings table built at class load.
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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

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
 * Acts as its own ActionListener for every button, radio and check box and as the combo's
 * listener, so all UI events arrive in actionPerformed or handleGenericObjectListener.
 */
public class GridInterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    /**
     * Set once in the constructor; supplies the shot and receiver tables, the basemap area, the
     * grid factory and the project path to every run path.
     */
    protected RefractionContext refraction;
    protected JButton closeButton = new JButton(strings[19]);
    protected JButton runButton = new JButton(strings[13]);
    /**
     * Output selectors: a checked table has its column rewritten in memory and then written to the
     * database under the chosen column name.
     */
    protected JCheckBox shotsOutputCheckBox = new JCheckBox(strings[24]);
    protected JCheckBox receiversOutputCheckBox = new JCheckBox(strings[53]);
    /**
     * Input selectors: a checked table contributes known points to the grid or to the weighted
     * averages.
     */
    protected JCheckBox shotsCheckBox = new JCheckBox(strings[47]);
    protected JCheckBox receiversCheckBox = new JCheckBox(strings[2]);
    /**
     * When checked, Run takes the direct weighted-average path for the current mode instead of
     * building a DataGrid.
     */
    protected JCheckBox runAllCheckBox = new JCheckBox(strings[10]);
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    /**
     * Range mode treats values outside the min/max fields as the ones to replace; auto mode treats
     * points inside the basemap area as the ones to replace.
     */
    protected JRadioButton rangeRadio = new JRadioButton(strings[55]);
    protected JRadioButton autoRadio = new JRadioButton(strings[14]);
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected LinearLayoutWidget rangePanel;
    protected JLabel rangeHintLabel = new JLabel(" ");
    protected JTextField minField = new JTextField(strings[6]);
    protected JTextField maxField = new JTextField(strings[8]);
    protected JLabel statusLabel = new JLabel(strings[28]);
    /**
     * Running totals for one target point: the sum of weight times value and the sum of weights,
     * whose quotient is the interpolated value. interpolateInPlace and interpolateFiltered reset
     * them once per target row, and the accumulate methods only add to them, so calling an
     * accumulate method without that reset mixes in the previous target.
     */
    protected double weightedSum = 0.0;
    protected double weightTotal = 0.0;

    /**
     * Builds the layout, wires every control to this object and then shows the dialog. Because the
     * dialog is application-modal, setVisible(true) blocks, so the constructor returns only after
     * the dialog has been hidden or disposed.
     */
    public GridInterpolationDialog()
    {
        try
        {
            refraction = RefractionContext.getInstance();
            refraction.basemapData();

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget vBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget pointTypesGroup = vBox.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[12], 0);
            pointTypesGroup.addComponent(shotsCheckBox, 0);
            pointTypesGroup.addComponent(receiversCheckBox, 0);
            shotsCheckBox.addActionListener(this);
            // The listener is attached first, but a programmatic setSelected does not fire an
            // ActionEvent, so the column list is filled by the explicit refreshColumnList call
            // further down rather than by these calls.
            shotsCheckBox.setSelected(true);
            receiversCheckBox.addActionListener(this);
            receiversCheckBox.setSelected(true);

            LinearLayoutWidget columnGroup = vBox.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[49], 0);
            columnGroup.addComponent(columnCombo, 0);
            columnGroup.addComponent(statusLabel, 0);
            // Combo events reach handleGenericObjectListener, which only revalidates; the column
            // list itself is not rebuilt from them.
            columnCombo.listener().addListener(this);
            columnCombo.setPreferredSelected(strings[34]);

            LinearLayoutWidget modeGroup2 = vBox.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[5], 0);
            modeGroup2.addComponent(rangeRadio, 0);
            modeGroup2.addComponent(autoRadio, 0);
            autoRadio.addActionListener(this);
            rangeRadio.addActionListener(this);
            // The ButtonGroup makes the two radios mutually exclusive; range mode is the default.
            modeGroup.add(rangeRadio);
            modeGroup.add(autoRadio);
            rangeRadio.setSelected(true);
            // Auto mode needs a basemap area, so it can be picked only when the basemap reports it
            // is available.
            autoRadio.setEnabled(refraction.basemapData().isAvailable());

            rangePanel = vBox.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[40], 0);
            JLabel rangeLabel = new JLabel(strings[17]);
            rangePanel.addComponent(rangeLabel, 0);
            rangePanel.addComponent(rangeHintLabel, 0);

            // Two rows: the min field in row 0 and the max field in row 1, each with its label.
            GridLayoutWidget rangeGrid = rangePanel.createGridLayoutWidget(3, 0);
            rangeGrid.addSimple(0, new JLabel(strings[11]), minField);
            rangeGrid.addSimple(1, new JLabel(strings[26]), maxField);

            LinearLayoutWidget outputGroup = vBox.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[1], 0);
            outputGroup.addComponent(shotsOutputCheckBox, 0);
            outputGroup.addComponent(receiversOutputCheckBox, 0);
            shotsOutputCheckBox.addActionListener(this);
            shotsOutputCheckBox.setSelected(true);
            receiversOutputCheckBox.addActionListener(this);
            receiversOutputCheckBox.setSelected(true);

            vBox.addComponent(runAllCheckBox, 0);

            LinearLayoutWidget hBox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            hBox.addStretch(10);
            hBox.addComponent(runButton, 0);
            hBox.addComponent(closeButton, 0);
            hBox.addStretch(10);
            runButton.addActionListener(this);
            closeButton.addActionListener(this);

            // The options box and the button row go into two different BorderLayout regions, whose
            // constraint strings are taken from the string table.
            getContentPane().add(vBox, strings[25]);
            getContentPane().add(hBox, strings[46]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Populates the combo and runs the first validation only after every check box has its
            // initial state, because the column source depends on all four boxes.
            refreshColumnList();
            setTitle(strings[37]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Picks the column source from the union of input and output selections per table type: shots
     * alone list the columns of one named table, receivers alone another, and both together go
     * through lookupColumns with two names. With nothing checked, choices stays null, the combo is
     * disabled, and validateInputs then reports that and keeps Run disabled.
     */
    protected void refreshColumnList()
    {
        try
        {
            boolean useReceivers = receiversCheckBox.isSelected() || receiversOutputCheckBox.isSelected();
            boolean useShots = shotsCheckBox.isSelected() || shotsOutputCheckBox.isSelected();
            ArrayList<String> choices = null;

            if (useShots && !useReceivers)
                choices = getDatabase().listColumns(strings[18]);
            if (!useShots && useReceivers)
                choices = getDatabase().listColumns(strings[51]);
            if (useShots && useReceivers)
                choices = getDatabase().lookupColumns(strings[44], strings[7]);
            // The combo's enabled state doubles as the signal validateInputs reads to decide
            // whether a column can be chosen.
            columnCombo.setEnabled(choices != null);

            if (choices != null)
                columnCombo.setStringArray(choices);
            // Revalidates because the available columns, and with them the current selection, may
            // have changed.
            validateInputs();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Range mode without run-all: builds a DataGrid from the in-range, unflagged points of the
     * checked input tables, then overwrites only the out-of-range values of each checked output
     * table with grid values and writes the column back. Example with min 0 and max 100: a row
     * holding 250 is replaced by grid.valueAt at its x,y, while a row holding 40 is kept.
     */
    protected void runSmoothedGrid()
    {
        try
        {
            if (!validateInputs())
                return;

            String columnName = columnCombo.getSelectedString();

            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            // Equal bounds are rejected too, so min 5 with max 5 stops here. The return comes
            // before the wait cursor is set, so no cursor reset is needed.
            if (min >= max)
            {
                statusLabel.setText(strings[39]);
                statusLabel.setForeground(Color.red);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // A grid from the context is reset and initialised before any points go in; smoothing
            // is set only after all points are added.
            DataGrid grid = refraction.createGrid();
            grid.reset();
            grid.init();

            int pointCount = 0;
            if (receiversCheckBox.isSelected())
                pointCount += addPointsInRange(refraction.receiverTable(), grid);

            if (shotsCheckBox.isSelected())
                pointCount += addPointsInRange(refraction.shotTable(), grid);

            // With no usable input point there is nothing to sample. This return skips the cursor
            // block at the end of the method, so the cursor is restored here.
            if (pointCount < 1)
            {
                statusLabel.setText(strings[33]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            // Smoothing 5 here against 1 in runGrid is the only grid setting that differs between
            // the two grid paths.
            grid.setSmoothing(5);
            // Receivers are filled and written before shots, and each output table is written
            // right after its own values change.
            if (receiversOutputCheckBox.isSelected())
            {
                fillGridValues(refraction.receiverTable(), grid);
                getDatabase().writeTable(refraction.receiverTable(), columnName);
            }

            if (shotsOutputCheckBox.isSelected())
            {
                fillGridValues(refraction.shotTable(), grid);
                getDatabase().writeTable(refraction.shotTable(), columnName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        // A separate block, so the cursor is restored even when the work above threw. Early
        // returns inside the first block skip it, which is why those returns either restore the
        // cursor themselves or happen before the wait cursor is set.
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Auto mode without run-all: points outside the basemap area train the grid, and
     * exportGridColumn replaces the values of points inside the area and saves a side table of the
     * changes. Unlike runSmoothedGrid, this path never reads the min and max fields.
     */
    protected void runGrid()
    {
        try
        {
            if (!validateInputs())
                return;

            String columnName = columnCombo.getSelectedString();

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            DataGrid grid = refraction.createGrid();
            grid.reset();
            grid.init();
            int pointCount = 0;
            if (receiversCheckBox.isSelected())
                pointCount += addPointsToGrid(refraction.receiverTable(), grid);

            if (shotsCheckBox.isSelected())
                pointCount += addPointsToGrid(refraction.shotTable(), grid);

            // No point lies outside the basemap area in the checked inputs, so no grid can be
            // built; the cursor is restored here because this return skips the final block.
            if (pointCount < 1)
            {
                statusLabel.setText(strings[41]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            grid.setSmoothing(1);
            if (receiversOutputCheckBox.isSelected())
            {
                exportGridColumn(refraction.receiverTable(), grid);
                getDatabase().writeTable(refraction.receiverTable(), columnName);
            }

            if (shotsOutputCheckBox.isSelected())
            {
                exportGridColumn(refraction.shotTable(), grid);
                getDatabase().writeTable(refraction.shotTable(), columnName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Four paths from two controls: auto alone runs runGrid, auto with run-all runs
     * processTablesSimple, range alone runs runSmoothedGrid, and range with run-all runs
     * processTablesRanged. Each callee validates again on its own.
     */
    protected void runSelectedMethod()
    {
        try
        {
            if (!validateInputs())
                return;

            if (autoRadio.isSelected())
            {
                if (!runAllCheckBox.isSelected())
                {
                    runGrid();
                    return;
                }
                processTablesSimple();
                return;
            }

            // If neither radio is selected, nothing runs.
            if (!rangeRadio.isSelected())
                return;

            if (!runAllCheckBox.isSelected())
            {
                runSmoothedGrid();
                return;
            }
            processTablesRanged();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Replaces values outside [min, max] by a distance-weighted average of the in-range points
    protected void interpolateInPlace(Table_Abstract table)
    {
        try
        {
            refraction.basemapData();

            String columnName = columnCombo.getSelectedString();

            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int valueColumn = table.column_indexOfColumn(columnName);

            // The table is rewritten row by row while it is scanned.
            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                // A NaN value compares false on both sides, so it is left as it is. Each
                // out-of-range row gets a fresh accumulation, and weightTotal starts at 1e-40
                // rather than 0 so the division below cannot be by zero. With no in-range
                // neighbour the result is 0 / 1e-40 = 0.
                if (value < min || value > max)
                {
                    weightedSum = 0.0;
                    weightTotal = 1e-40;
                    if (receiversCheckBox.isSelected())
                        accumulateRangeWeights(refraction.receiverTable(), x, y);

                    if (shotsCheckBox.isSelected())
                        accumulateRangeWeights(refraction.shotTable(), x, y);

                    double interpolatedValue = weightedSum / weightTotal;
                    // The row's own value is out of range, so accumulateRangeWeights never counts
                    // it. If this table is the same object the accumulators scan, a value replaced
                    // here can count as an in-range neighbour for later rows of the same loop.
                    table.putDouble(row, valueColumn, interpolatedValue);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Replaces values of points inside the basemap area by a distance-weighted average of the points outside it
    protected void interpolateFiltered(Table_Abstract table)
    {
        try
        {
            BasemapData basemap = refraction.basemapData();

            String columnName = columnCombo.getSelectedString();

            Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int valueColumn = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                table.getDouble(row, valueColumn);
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                // Only rows whose coordinates fall inside the basemap area are rewritten. Their
                // neighbours come from accumulateWeightedSum, which skips every point inside the
                // area, so a rewritten row never feeds on another rewritten row.
                if (basemap.contains(x, y))
                {
                    weightedSum = 0.0;
                    weightTotal = 1e-40;
                    if (receiversCheckBox.isSelected())
                        accumulateWeightedSum(refraction.receiverTable(), x, y);

                    if (shotsCheckBox.isSelected())
                        accumulateWeightedSum(refraction.shotTable(), x, y);

                    // With no qualifying neighbour this is 0 / 1e-40 = 0.
                    double interpolatedValue = weightedSum / weightTotal;
                    table.putDouble(row, valueColumn, interpolatedValue);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Auto mode with run-all: no grid is built; each checked output table goes through
     * interpolateFiltered and is then written back. The min and max fields play no part in the
     * result on this path.
     */
    protected void processTablesSimple()
    {
        try
        {
            if (!validateInputs())
                return;
            String columnName = columnCombo.getSelectedString();

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (receiversOutputCheckBox.isSelected())
            {
                interpolateFiltered(refraction.receiverTable());
                getDatabase().writeTable(refraction.receiverTable(), columnName);
            }

            if (shotsOutputCheckBox.isSelected())
            {
                interpolateFiltered(refraction.shotTable());
                getDatabase().writeTable(refraction.shotTable(), columnName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Range mode with run-all: each checked output table goes through interpolateInPlace and is
     * then written back.
     */
    protected void processTablesRanged()
    {
        try
        {
            if (!validateInputs())
                return;
            String columnName = columnCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            // With min 10 and max 5, every value would count as out of range in interpolateInPlace
            // and none as in range in accumulateRangeWeights, so every row would become 0; this
            // check stops that before any table changes.
            if (min >= max)
            {
                statusLabel.setText(strings[54]);
                statusLabel.setForeground(Color.red);
                return;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (receiversOutputCheckBox.isSelected())
            {
                interpolateInPlace(refraction.receiverTable());
                getDatabase().writeTable(refraction.receiverTable(), columnName);
            }

            if (shotsOutputCheckBox.isSelected())
            {
                interpolateInPlace(refraction.shotTable());
                getDatabase().writeTable(refraction.shotTable(), columnName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Adds inverse-distance weights of the points outside the basemap area that are not flagged
    protected void accumulateWeightedSum(Table_Abstract table, double centerX, double centerY)
    {
        try
        {
            String columnName = columnCombo.getSelectedString();

            BasemapData basemap = refraction.basemapData();
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int flagColumn = table.column_indexOfColumn(strings[45]);
            int valueColumn = table.column_indexOfColumn(columnName);
            // Adds the contribution of every qualifying row in this one table; the caller calls it
            // once per checked input table for the same target.
            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                // Points inside the basemap area are the ones being replaced, so they are never
                // used as sources, and rows whose flag column is true are skipped as well.
                if (basemap.contains(x, y) || table.getBool(row, flagColumn))
                    continue;
                double dX = centerX - x;
                double dY = centerY - y;
                double sod = dX * dX + dY * dY;
                double bias = 10.0;
                // Weight is 10 / (10 + squared distance): 1 at distance 0, 0.5 at squared distance
                // 10 (distance about 3.16) and 0.1 at squared distance 90. It never divides by
                // zero and falls off roughly as the inverse square for far points, so the bias of
                // 10 sets the distance scale in the table's coordinate units.
                double weight = bias / (bias + sod);
                // Adds into the shared fields without resetting them, so contributions from both
                // tables build one average for the current target.
                weightedSum += weight * value;
                weightTotal += weight;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Adds inverse-distance weights of the in-range points that are not flagged
    protected void accumulateRangeWeights(Table_Abstract table, double centerX, double centerY)
    {
        try
        {
            String columnName = columnCombo.getSelectedString();

            // The bounds are read again from the text fields on every call, which means once per
            // table for each replaced row.
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);

            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int usedColumn = table.column_indexOfColumn(strings[45]);
            int valueColumn = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                // The negated comparisons also reject NaN values, because every comparison with
                // NaN is false; out-of-range and flagged rows never contribute.
                if (!(value >= min) || !(value <= max) || table.getBool(row, usedColumn))
                    continue;
                double dX = centerX - table.getDouble(row, xColumn);
                double dY = centerY - table.getDouble(row, yColumn);
                double sod = dX * dX + dY * dY;
                double bias = 10.0;
                // Same weight formula as accumulateWeightedSum; the two methods differ only in
                // which points qualify as sources.
                double weight = bias / (bias + sod);
                weightedSum += weight * value;
                weightTotal += weight;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Grid counterpart of interpolateInPlace: only out-of-range rows are replaced by the grid
     * value at their coordinates, and in-range rows keep their values.
     */
    protected void fillGridValues(Table_Abstract table, DataGrid grid)
    {
        try
        {
            String columnName = columnCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int valueColumn = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                // A NaN value is neither below min nor above max, so it is not replaced.
                if (value < min || value > max)
                {
                    double xv = table.getDouble(row, xColumn);
                    double yv = table.getDouble(row, yColumn);
                    // valueAt returns a float, so replaced values carry float precision after
                    // being widened back to double by putDouble.
                    float interpolated = grid.valueAt(xv, yv);
                    table.putDouble(row, valueColumn, interpolated);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Replaces values inside the basemap area by grid values and exports the original/new values and their difference
    protected void exportGridColumn(Table_Abstract table, DataGrid grid)
    {
        try
        {
            BasemapData basemap = refraction.basemapData();
            String columnName = columnCombo.getSelectedString();
            String tableName = table.name();
            String path;
            // The side table is built in memory under the source table's name, and that name also
            // forms part of the export path.
            Table_Abstract output = new Table_Memory();
            output.setName(tableName);
            // -9999 marks the optional extra column as absent; the copy step below acts only on a
            // non-negative index.
            int outputReservedCol = -9999;
            int outputIdRow = output.column_append(strings[15], DataType.Int);
            int outputSourceCol = output.column_append(strings[29], DataType.Int);
            // Side-table columns: the new value under the chosen column name, the original value
            // under that name plus a suffix, and their difference.
            int outputUsedCol = output.column_append(columnName, DataType.Double);
            int outputOriginalCol = output.column_append(columnName + strings[21], DataType.Double);
            int outputErrorCol = output.column_append(strings[4], DataType.Double);
            int outputXCol = output.column_append(strings[57], DataType.Double);
            int outputYCol = output.column_append(strings[30], DataType.Double);
            int inputReservedCol = -9999;
            if (table.column_exists(strings[48]))
            {
                inputReservedCol = table.column_indexOfColumn(strings[31]);
                outputReservedCol = output.column_append(strings[31], DataType.Int);
            }
            int idColumn = table.column_indexOfColumn(strings[15]);
            int sourceColumn = table.column_indexOfColumn(strings[29]);
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int valueColumn = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                // Only points inside the basemap area get a grid value and a side-table row;
                // points outside the area are the grid's own inputs and stay untouched.
                if (basemap.contains(x, y))
                {
                    float interpolated = grid.valueAt(x, y);
                    table.putDouble(row, valueColumn, interpolated);

                    int sourceId = table.getInt(row, idColumn);
                    int ns = table.getInt(row, sourceColumn);
                    int outputRow = output.row_increment();
                    output.putInt(outputRow, outputIdRow, sourceId);
                    output.putInt(outputRow, outputSourceCol, ns);
                    output.putDouble(outputRow, outputXCol, x);
                    output.putDouble(outputRow, outputYCol, y);
                    output.putDouble(outputRow, outputUsedCol, interpolated);
                    output.putDouble(outputRow, outputOriginalCol, value);
                    // The difference is new minus original: a grid value of 10.5 over an original
                    // 12.0 records -1.5.
                    output.putDouble(outputRow, outputErrorCol, interpolated - value);
                    if (outputReservedCol >= 0)
                        output.putInt(outputRow, outputReservedCol, table.getInt(row, inputReservedCol));
                }
            }
            // The path is the project path followed directly by the table name and a suffix from
            // the string table; the empty literal only forces string concatenation.
            path = refraction.projectPath() + "" + tableName + strings[43];
            output.exportColumn(path);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Adds the points outside the basemap area to the grid
    protected int addPointsToGrid(Table_Abstract table, DataGrid grid)
    {
        try
        {
            int count = 0;
            BasemapData basemap = refraction.basemapData();
            String columnName = columnCombo.getSelectedString();
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            int valueColumn = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, xColumn);
                double y = table.getDouble(row, yColumn);
                double value = table.getDouble(row, valueColumn);
                if (!basemap.contains(x, y))
                {
                    // Every point gets weight 1.0f, and its value is narrowed to float.
                    grid.addPoint(x, y, (float) value, 1.0f);
                    ++count;
                }
            }
            // The count lets the caller tell an empty grid from a usable one.
            return count;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            // On failure 0 is returned, so failures on both tables look like empty input and the
            // caller stops with its no-points message; points added before the failure stay in the
            // grid.
            return 0;
        }
    }

    // Adds the in-range, unflagged points to the grid
    protected int addPointsInRange(Table_Abstract table, DataGrid grid)
    {
        try
        {
            int count = 0;
            BasemapData basemap = refraction.basemapData();
            boolean usingAuto = autoRadio.isSelected() && basemap.isAvailable();
            String columnName = columnCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);
            int xColumn = table.column_indexOfColumn(strings[57]);
            int yColumn = table.column_indexOfColumn(strings[30]);
            // Rows whose flag column is true are left out of the grid.
            int flagColumn = table.column_indexOfColumn(strings[16]);
            int valueColumn = table.column_indexOfColumn(columnName);
            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueColumn);
                // The bounds are inclusive: with min 0 and max 100, values 0 and 100 are used but
                // 100.5 is not. NaN fails both comparisons and is never added.
                if (value >= min && value <= max && !table.getBool(row, flagColumn))
                {
                    double x = table.getDouble(row, xColumn);
                    double y = table.getDouble(row, yColumn);
                    grid.addPoint(x, y, (float) value, 1.0f);
                    ++count;
                }
            }
            return count;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Gatekeeper for every run path and for the Run button. The button is disabled first and
     * re-enabled only when all checks pass, so any early return leaves it off. Checks run in
     * order: at least one output table, at least one input table, an enabled column combo, and a
     * column name that is not reserved; the first failure puts a red message in the status label.
     */
    protected boolean validateInputs()
    {
        try
        {
            boolean useInputs = receiversCheckBox.isSelected() || shotsCheckBox.isSelected();
            boolean useOutputs = receiversOutputCheckBox.isSelected() || shotsOutputCheckBox.isSelected();
            runButton.setEnabled(false);
            if (!useOutputs)
            {
                statusLabel.setText(strings[56]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            if (!useInputs)
            {
                statusLabel.setText(strings[35]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            if (!columnCombo.isEnabled())
            {
                statusLabel.setText(strings[50]);
                statusLabel.setForeground(Color.red);
                return false;
            }

            String columnName = columnCombo.getSelectedString();
            // Case-insensitive comparison against seven reserved names from the string table, so a
            // differently cased spelling is still refused.
            boolean isReserved = columnName.equalsIgnoreCase(strings[3]) || columnName.equalsIgnoreCase(strings[9]) || columnName.equalsIgnoreCase(strings[38]) || columnName.equalsIgnoreCase(strings[36]) || columnName.equalsIgnoreCase(strings[32]) || columnName.equalsIgnoreCase(strings[22]) || columnName.equalsIgnoreCase(strings[42]);
            if (isReserved)
            {
                statusLabel.setText(strings[23]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            // Success is shown in blue, and only this branch turns Run back on.
            statusLabel.setText(strings[20]);
            statusLabel.setForeground(Color.blue);
            runButton.setEnabled(true);
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // An exception also counts as failure and leaves Run disabled.
        return false;
    }

    /**
     * Looks the context up again instead of using the refraction field. It returns null after
     * logging a failure, in which case the caller's next call on the result throws and lands in
     * that caller's own catch block.
     */
    protected Database getDatabase()
    {
        try
        {
            return RefractionContext.getInstance().database();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Combo changes only revalidate; the column list is rebuilt only from check box events.
     */
    @Override
    public void handleGenericObjectListener(Object context, Object theObject)
    {
        try
        {
            validateInputs();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Every action event first syncs the range controls to the radio state: the min and max fields
     * are editable only in range mode, and the hint label is set to match. The event source then
     * decides the rest: the range radio overrides the hint text, the table check boxes rebuild the
     * column list, Run dispatches and Close disposes. Events from the auto radio and the run-all
     * box stop after the common update.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            minField.setEnabled(rangeRadio.isSelected());
            maxField.setEnabled(rangeRadio.isSelected());
            if (rangeRadio.isSelected())
            {
                rangeHintLabel.setText(strings[52]);
            } else
            {
                rangeHintLabel.setText(strings[0]);
                rangeHintLabel.setForeground(Color.red);

            }
            if (e.getSource() == rangeRadio)
            {
                rangeHintLabel.setText(strings[27]);
                return;
            }
            if (e.getSource() == receiversCheckBox || e.getSource() == receiversOutputCheckBox || e.getSource() == shotsCheckBox || e.getSource() == shotsOutputCheckBox)
            {
                refreshColumnList();
                return;
            }
            if (e.getSource() == runButton)
            {
                runSelectedMethod();
                return;
            }
            if (e.getSource() == closeButton)
            {
                dispose();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * A text table indexed by position throughout the class. The static initialiser below fills it
     * once at class initialisation, which happens before any instance field initialiser above
     * reads from it.
     */
    private static final String[] strings;

    /**
     * Fills 58 entries in order, the first pool and then the second. The index keeps counting
     * across both pools, so every entry's position depends on how many segments each pool holds.
     */
    static
    {
        String[] result = new String[58];
        int index = 0;

        // Two length-prefixed pools, each XOR-decoded with its own key
        String src = "";
        int len = src.length();
        // The first segment's length comes from this constant; every later length is read from the
        // character right after the previous segment.
        int c = '(';
        int pos = -1;
        while (true)
        {
            // ++pos steps past the length character before c characters are taken, and after
            // decoding pos += c lands on the next length character.
            char[] arr = src.substring(++pos, pos + c).toCharArray();
            int k = 39;
            int i = 0;
            while (i < arr.length)
            {
                int mask;
                // The mask cycles through seven values by position within the segment, and both
                // pools use the same seven masks with different keys.
                switch (i % 7)
                {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 112;
                }
                arr[i] = (char) (arr[i] ^ (k ^ mask));
                i++;
            }

            // Interned so that equal entries share one String instance.
            result[index++] = new String(arr).intern();

            pos += c;
            // Stops once the position reaches the end of the pool, after the last segment has been
            // stored.
            if (pos >= len)
                break;
            c = src.charAt(pos);
        }

        String src1 = "";
        int len1 = src1.length();
        // The second pool starts with its own first segment length and reuses pos, reset to -1, so
        // its first segment starts at its index 0.
        int c1 = 30;
        pos = -1;
        while (true)
        {
            char[] arr1 = src1.substring(++pos, pos + c1).toCharArray();
            int k1 = 24;
            int i1 = 0;
            while (i1 < arr1.length)
            {
                int mask;
                switch (i1 % 7)
                {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 112;
                }
                arr1[i1] = (char) (arr1[i1] ^ (k1 ^ mask));
                i1++;
            }

            result[index++] = new String(arr1).intern();

            pos += c1;
            if (pos >= len1)
                break;
            c1 = src1.charAt(pos);
        }

        // Assigned only after both pools are decoded, so the static field is set only once every
        // entry is in place.
        strings = result;
    }
}
