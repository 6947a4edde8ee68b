/*
 * Shows a modal Swing dialog that rewrites one chosen numeric column in the session's receiver and
 * shot tables, then exports each rewritten table through the database access. With gridRadio
 * selected, values outside the min/max range are replaced, and with modelRadio selected, rows
 * whose two coordinates fall inside the session's DataSeries region are replaced. reuseCheck picks
 * the method of replacement: interpolation through a ComputedField filled with samples, or a
 * per-row weighted average built in the shared weightedSum/weightTotal fields. The constructor
 * builds and shows the window. actionPerformed sends checkbox clicks to refreshColumnList and the
 * run click to runSelectedOperation, and validateInputs decides whether the run button is enabled.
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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;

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

public class InterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    /**
     * Session singleton captured in the constructor. It supplies the receiver and shot tables, the
     * DataSeries region, new ComputedField instances and the project path used by every operation.
     */
    protected RefractionSession project;

    protected JButton cancelButton;
    protected JButton runButton;
    /**
     * The two Export checks decide which tables are rewritten and exported. The two Enable checks
     * decide which tables supply source values, so a table can be a source without being
     * rewritten.
     */
    protected JCheckBox shotExportCheck;
    protected JCheckBox receiverExportCheck;
    protected JCheckBox shotEnableCheck;
    protected JCheckBox receiverEnableCheck;
    /**
     * When ticked, each mode uses row-by-row weighted averaging (smoothAndSave or
     * interpolateAndSave) instead of ComputedField interpolation.
     */
    protected JCheckBox reuseCheck;
    protected ComboStringListWrapper columnCombo;
    protected JRadioButton gridRadio;
    protected JRadioButton modelRadio;
    protected ButtonGroup radioGroup;
    protected LinearLayoutWidget settingsLayout;
    protected JLabel statusLabel;
    /**
     * These two fields hold the inclusive accepted range of the selected column. Only the
     * gridRadio paths read them, and actionPerformed disables both fields whenever gridRadio is
     * not selected.
     */
    protected JTextField minValueField;
    protected JTextField maxValueField;
    protected JLabel messageLabel;

    /**
     * These are the running numerator and denominator of a weighted average. smoothColumnInRange
     * and smoothColumnInRegion reset them for each row, and the accumulate methods add to them, so
     * their values only mean something between those calls.
     */
    protected double weightedSum;
    protected double weightTotal;

    /**
     * Builds and shows the dialog in one step. The dialog is application-modal and setVisible is
     * called last, so the constructor does not return until the window is closed.
     */
    public InterpolationDialog() {
        super();
        cancelButton = new JButton(strings[4]);
        runButton = new JButton(strings[17]);
        shotExportCheck = new JCheckBox(strings[1]);
        receiverExportCheck = new JCheckBox(strings[45]);
        shotEnableCheck = new JCheckBox(strings[26]);
        receiverEnableCheck = new JCheckBox(strings[14]);
        reuseCheck = new JCheckBox(strings[0]);
        columnCombo = new ComboStringListWrapper();
        gridRadio = new JRadioButton(strings[25]);
        modelRadio = new JRadioButton(strings[13]);
        radioGroup = new ButtonGroup();
        statusLabel = new JLabel(" ");
        minValueField = new JTextField(strings[28]);
        maxValueField = new JTextField(strings[21]);
        messageLabel = new JLabel(strings[10]);
        weightedSum = 0.0;
        weightTotal = 0.0;

        try {
            project = RefractionSession.getInstance();
            project.getDataSeries();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget optionLayout = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[27], 0);

            optionLayout.addComponent(shotEnableCheck, 0);
            optionLayout.addComponent(receiverEnableCheck, 0);
            shotEnableCheck.addActionListener(this);
            // setSelected fires no ActionEvent, so these initial states trigger no refresh. The
            // column list is filled explicitly by refreshColumnList after pack.
            shotEnableCheck.setSelected(true);
            receiverEnableCheck.addActionListener(this);
            receiverEnableCheck.setSelected(true);

            optionLayout = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[29], 0);
            optionLayout.addComponent(columnCombo, 0);
            optionLayout.addComponent(messageLabel, 0);
            columnCombo.listener().addListener(this);
            // Selection changes in the combo arrive through handleGenericObjectListener, which
            // revalidates the inputs.
            columnCombo.setPreferredSelected(strings[56]);

            optionLayout = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[22], 0);
            optionLayout.addComponent(gridRadio, 0);
            optionLayout.addComponent(modelRadio, 0);
            modelRadio.addActionListener(this);
            gridRadio.addActionListener(this);
            radioGroup.add(gridRadio);
            radioGroup.add(modelRadio);
            // The ButtonGroup keeps the two radios exclusive. Preselecting gridRadio means one of
            // them is always selected when runSelectedOperation checks them.
            gridRadio.setSelected(true);
            // Model mode is offered only when the DataSeries has data, because both model paths
            // test each row against that region.
            modelRadio.setEnabled(project.getDataSeries().hasData());

            settingsLayout = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[16], 0);
            settingsLayout.addComponent(new JLabel(strings[2]), 0);
            settingsLayout.addComponent(statusLabel, 0);

            GridLayoutWidget gridLayout = settingsLayout.createGridLayoutWidget(3, 0);
            gridLayout.addSimple(0, new JLabel(strings[54]), minValueField);
            gridLayout.addSimple(1, new JLabel(strings[6]), maxValueField);

            optionLayout = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[23], 0);
            optionLayout.addComponent(shotExportCheck, 0);
            optionLayout.addComponent(receiverExportCheck, 0);
            shotExportCheck.addActionListener(this);
            shotExportCheck.setSelected(true);
            receiverExportCheck.addActionListener(this);
            receiverExportCheck.setSelected(true);

            mainPanel.addComponent(reuseCheck, 0);

            // Prep all the components, and build the window
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(runButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            runButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainPanel, strings[31]);
            getContentPane().add(buttonLayout, strings[3]);
            // With application modality and DISPOSE_ON_CLOSE, the window frees itself when closed,
            // and the setVisible call below blocks until then.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Fills the column combo and sets the run button state before the dialog becomes
            // visible.
            refreshColumnList();
            setTitle(strings[36]);
            this.setLocationRelativeTo(null);
            setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Chooses where the column names come from, based on which tables are involved at all. A table
     * counts as involved if either its Enable or its Export box is ticked. For example, only shot
     * boxes ticked gives a single-table query, both tables involved gives queryColumnValues with
     * two arguments, and nothing ticked gives null.
     */
    protected void refreshColumnList() {
        try {

            boolean receiverEnable = receiverEnableCheck.isSelected() || receiverExportCheck.isSelected();
            boolean shotEnable = shotEnableCheck.isSelected() || shotExportCheck.isSelected();
            ArrayList<String> arrayList = null;

            if (shotEnable && !receiverEnable) {
                arrayList = getDatabaseConnection().queryColumn(strings[57]);
            }

            if (!shotEnable && receiverEnable) {
                arrayList = getDatabaseConnection().queryColumn(strings[24]);
            }

            if (shotEnable && receiverEnable) {
                DatabaseAccess sql = getDatabaseConnection();
                arrayList = sql.queryColumnValues(strings[44], strings[7]);
            }

            // With neither table involved, the combo is disabled and keeps its previous items.
            // validateInputs then reports the disabled combo and disables the run button.
            columnCombo.setEnabled(arrayList != null);

            if (arrayList != null) {
                columnCombo.setStringArray(arrayList);
            }
            validateInputs();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handles gridRadio without reuse. It fills a fresh ComputedField with the in-range, unflagged
     * rows of the enabled tables, then replaces the out-of-range values of each export table from
     * that field and exports the table under the chosen column name.
     */
    protected void applySmoothingGrid() {
        try {
            if (!validateInputs()) {
                return;
            }
            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            // Rejects an empty or inverted range, for example min 5 and max 5. This happens before
            // the wait cursor is set, so no cursor reset is needed on this return.
            if (minVal >= maxVal) {
                messageLabel.setText(strings[9]);
                messageLabel.setForeground(Color.red);
                return;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ComputedField worker = project.createComputedField();
            worker.reset();
            worker.finish();
            int points = 0;

            if (receiverEnableCheck.isSelected()) {
                points += addSamplesInRange(project.receiverTable(), worker);
            }
            if (shotEnableCheck.isSelected()) {
                points += addSamplesInRange(project.shotTable(), worker);
            }
            // No enabled table had a usable in-range row. Returning here skips the cursor reset at
            // the end of the method, so the cursor is reset before the return.
            if (points < 1) {
                messageLabel.setText(strings[38]);
                messageLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            try {
                // Interpolate values
                worker.setIterations(5);

                // The receiver table is modified in place and then exported. The shot table
                // follows in the next block and reuses the same worker.
                if (receiverExportCheck.isSelected()) {
                    gridColumnOutsideRange(project.receiverTable(), worker);
                    Table_Abstract table = project.receiverTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }
            } catch (Exception e) {
                // The rethrow passes the failure to the outer catch, which logs it once. As a
                // result, the shot export is skipped after a receiver failure, while the final
                // block still restores the cursor.
                throw e;
            }

            try {
                if (shotExportCheck.isSelected()) {
                    gridColumnOutsideRange(project.shotTable(), worker);
                    Table_Abstract table = project.shotTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }

            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // This block sits outside the main try, so the default cursor comes back after logged
        // failures as well.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handles modelRadio without reuse. Samples come from rows lying outside the DataSeries
     * region, and rows inside the region are then replaced from the field. For each export table,
     * exportResidualTable writes a residual file before the table itself is exported.
     */
    protected void exportResidualGrid() {
        try {
            if (!validateInputs()) {
                return;
            }
            String token = columnCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ComputedField worker = project.createComputedField();
            worker.reset();
            worker.finish();
            int points = 0;

            if (receiverEnableCheck.isSelected()) {
                points += fillInsideRange(project.receiverTable(), worker);
            }
            if (shotEnableCheck.isSelected()) {
                points += fillInsideRange(project.shotTable(), worker);
            }
            // No enabled table had a row outside the region. Returning here would otherwise leave
            // the wait cursor set, so it is reset first.
            if (points < 1) {
                messageLabel.setText(strings[41]);
                messageLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            try {
                // Interpolate values
                worker.setIterations(1);

                if (receiverExportCheck.isSelected()) {
                    exportResidualTable(project.receiverTable(), worker);
                    Table_Abstract table = project.receiverTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                if (shotExportCheck.isSelected()) {
                    exportResidualTable(project.shotTable(), worker);
                    Table_Abstract table = project.shotTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }

            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Maps the two radios and reuseCheck to four operations. modelRadio runs exportResidualGrid or
     * smoothAndSave, and gridRadio runs applySmoothingGrid or interpolateAndSave. Each operation
     * calls validateInputs again itself.
     */
    protected void runSelectedOperation() {
        try {
            if (!validateInputs()) {
                return;
            }

            if (modelRadio.isSelected()) {
                if (!reuseCheck.isSelected()) {
                    exportResidualGrid();
                } else {
                    smoothAndSave();
                }
                return;
            }

            if (gridRadio.isSelected()) {
                if (!reuseCheck.isSelected()) {
                    applySmoothingGrid();
                } else {
                    interpolateAndSave();
                }
                return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Replaces, in place, every value outside the inclusive min/max range with a weighted average
     * of in-range rows from the enabled tables. For example, with range 0..100, a value of 150 is
     * replaced, while 100 is kept.
     */
    protected void smoothColumnInRange(Table_Abstract table) {
        try {
            project.getDataSeries();
            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);
                double weight = table.getDouble(x, wtCol);
                double offset = table.getDouble(x, oCol);

                if (depth < minVal || depth > maxVal) {
                    // The accumulators are reset for each row. Starting the denominator at 1e-40
                    // avoids 0/0, so a row with no contributing source gets 0.0 / 1e-40 = 0.
                    weightedSum = 0.0;
                    weightTotal = 1.0e-40;

                    if (receiverEnableCheck.isSelected()) {
                        accumulateWeightedSumNear(project.receiverTable(), weight, offset);
                    }
                    if (shotEnableCheck.isSelected()) {
                        accumulateWeightedSumNear(project.shotTable(), weight, offset);
                    }
                    depth = weightedSum / weightTotal;
                    // The value is written immediately. A replaced value that lands inside the
                    // range can therefore act as a source for rows processed later in either
                    // table.
                    table.putDouble(x, zCol, depth);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Replaces, in place, the values of rows whose (weight, offset) point lies inside the
     * DataSeries region with a weighted average of rows outside it. The two extractDouble results
     * are discarded, so the min/max fields have no effect here.
     */
    protected void smoothColumnInRegion(Table_Abstract table) {
        try {
            DataSeries dataSet = project.getDataSeries();
            String token = columnCombo.getSelectedString();
            Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);
                double weight = table.getDouble(x, wtCol);
                double offset = table.getDouble(x, oCol);

                if (dataSet.contains(weight, offset)) {
                    weightedSum = 0.0;
                    weightTotal = 1.0e-40;

                    if (receiverEnableCheck.isSelected()) {
                        accumulateWeightedSum(project.receiverTable(), weight, offset);
                    }
                    if (shotEnableCheck.isSelected()) {
                        accumulateWeightedSum(project.shotTable(), weight, offset);
                    }

                    depth = weightedSum / weightTotal;
                    // Rows inside the region are never used as sources, because
                    // accumulateWeightedSum skips them. Writing replaced values during the loop
                    // therefore does not change the results for later rows.
                    table.putDouble(x, zCol, depth);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handles modelRadio with reuse. It has no sample-count check: each export table goes through
     * smoothColumnInRegion and is then exported under the chosen column name.
     */
    protected void smoothAndSave() {
        try {
            if (!validateInputs()) {
                return;
            }
            String token = columnCombo.getSelectedString();

            try {
                // Interpolate values
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if (receiverExportCheck.isSelected()) {
                    smoothColumnInRegion(project.receiverTable());
                    Table_Abstract table = project.receiverTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                if (shotExportCheck.isSelected()) {
                    smoothColumnInRegion(project.shotTable());
                    Table_Abstract table = project.shotTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }

            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handles gridRadio with reuse. After the same range check as applySmoothingGrid, each export
     * table goes through smoothColumnInRange and is then exported.
     */
    protected void interpolateAndSave() {
        try {
            if (!validateInputs()) {
                return;
            }
            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            // Rejects an empty or inverted range before the wait cursor is set, for example min 10
            // and max 3.
            if (minVal >= maxVal) {
                messageLabel.setText(strings[42]);
                messageLabel.setForeground(Color.red);
                return;
            }

            try {
                // Interpolate values
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if (receiverExportCheck.isSelected()) {
                    smoothColumnInRange(project.receiverTable());
                    Table_Abstract table = project.receiverTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                if (shotExportCheck.isSelected()) {
                    smoothColumnInRange(project.shotTable());
                    Table_Abstract table = project.shotTable();
                    DatabaseAccess sql = getDatabaseConnection();
                    sql.exportTable(table, token);
                }

            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds to weightedSum and weightTotal every row of the table that lies outside the DataSeries
     * region and is not flagged in the boolean column at strings[53]. The distance is measured
     * from the target point (weight, offset) to the row's coordinates.
     */
    protected void accumulateWeightedSum(Table_Abstract table, double weight, double offset) {
        try {
            String token = columnCombo.getSelectedString();
            DataSeries dataSet = project.getDataSeries();

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int usedCol = table.column_indexOfColumn(strings[53]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);
                double wt = table.getDouble(x, wtCol);
                double ofs = table.getDouble(x, oCol);

                // Try to reject all values within the measurement range
                if (dataSet.contains(wt, ofs) || table.getBool(x, usedCol)) {
                    continue;
                }
                double dx = weight - wt;
                double dy = offset - ofs;
                // The factor is 10/(10 + d²), where d² is the squared distance. For example, dx =
                // 3 and dy = 4 give d² = 25 and a factor of 10/35 ≈ 0.286, a coincident row gives
                // 1, and the factor halves at d² = 10. It never reaches zero, so distant rows
                // still contribute a little.
                double factor = 10.0 / (10.0 + dx * dx + dy * dy);
                weightedSum += factor * depth;
                weightTotal += factor;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Uses the same 10/(10 + d²) weighting as accumulateWeightedSum, but the sources are rows
     * whose column value lies inside the inclusive min/max range and are not flagged in the
     * boolean column at strings[52]. The bounds are re-read from the text fields on every call.
     */
    protected void accumulateWeightedSumNear(Table_Abstract table, double weight, double offset) {
        try {
            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int usedCol = table.column_indexOfColumn(strings[52]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);

                if (depth >= minVal && depth <= maxVal && !table.getBool(x, usedCol)) {
                    double dx = weight - table.getDouble(x, wtCol);
                    double dy = offset - table.getDouble(x, oCol);
                    double factor = 10.0 / (10.0 + dx * dx + dy * dy);
                    weightedSum += factor * depth;
                    weightTotal += factor;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Keeps values inside the inclusive range and replaces all others with the worker's value at
     * the row's coordinates. The float result is widened to double when it is stored.
     */
    protected void gridColumnOutsideRange(Table_Abstract table, ComputedField worker) {
        try {
            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);

                if (depth < minVal || depth > maxVal) {
                    double weight = table.getDouble(x, wtCol);
                    double offset = table.getDouble(x, oCol);
                    float value = worker.valueAt(weight, offset);
                    table.putDouble(x, zCol, value);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Replaces the values of rows inside the DataSeries region from the worker, writing into the
     * source table in place. For each replaced row it also appends a row to a new in-memory table
     * of the same name, holding the line and count integers, the coordinates, the new value, the
     * old value and their difference. That table is then written to a file under the project path.
     */
    protected void exportResidualTable(Table_Abstract table, ComputedField worker) {
        try {
            DataSeries dataSet = project.getDataSeries();
            String token = columnCombo.getSelectedString();
            String title = table.name();
            Table_Abstract newTable = new Table_Memory();
            newTable.setName(title);

            // The value -9999 means no extra column was appended. The rowColumn >= 0 test below
            // copies the extra integer only when the column exists.
            int rowColumn = -9999;
            int shotCol = newTable.column_append(strings[39], DataType.Int);
            int countCol = newTable.column_append(strings[43], DataType.Int);
            int zCol = newTable.column_append(token, DataType.Double);
            int nColumn = newTable.column_append(token + strings[51], DataType.Double);
            int dColumn = newTable.column_append(strings[34], DataType.Double);
            int wtCol = newTable.column_append(strings[46], DataType.Double);
            int oCol = newTable.column_append(strings[50], DataType.Double);
            int eqRow = -9999;

            // When the source table has the column named by strings[5], an extra integer column is
            // appended and filled from the source column at strings[55] for each copied row.
            if (table.column_exists(strings[5])) {
                eqRow = table.column_indexOfColumn(strings[55]);
                rowColumn = newTable.column_append(strings[55], DataType.Int);
            }

            int otRow = table.column_indexOfColumn(strings[39]);
            int otCount = table.column_indexOfColumn(strings[43]);
            int otWt = table.column_indexOfColumn(strings[46]);
            int otOffset = table.column_indexOfColumn(strings[50]);
            int zColumn = table.column_indexOfColumn(token);

            for (int i = 0; i < table.row_count(); i++) {
                double depth = table.getDouble(i, zColumn);
                double weight = table.getDouble(i, otWt);
                double offset = table.getDouble(i, otOffset);

                // Rows outside the region are left unchanged and get no residual row.
                if (dataSet.contains(weight, offset)) {
                    double oldValue;
                    oldValue = depth;
                    depth = worker.valueAt(weight, offset);
                    table.putDouble(i, zColumn, depth);

                    int line = table.getInt(i, otRow);
                    int count = table.getInt(i, otCount);
                    int tRow = newTable.row_increment();
                    newTable.putInt(tRow, shotCol, line);
                    newTable.putInt(tRow, countCol, count);
                    newTable.putDouble(tRow, wtCol, weight);
                    newTable.putDouble(tRow, oCol, offset);
                    newTable.putDouble(tRow, zCol, depth);
                    newTable.putDouble(tRow, nColumn, oldValue);
                    // The residual is new minus old. For example, an old value of 12.0
                    // interpolated to 10.5 stores -1.5, and the old value goes in the column named
                    // after the chosen column plus a suffix.
                    newTable.putDouble(tRow, dColumn, depth - oldValue);
                    if (rowColumn >= 0) {
                        int eqCycle = table.getInt(i, eqRow);
                        newTable.putInt(tRow, rowColumn, eqCycle);
                    }
                }
            }

            // The file name is the project path, then the table name, then a fixed suffix, so each
            // table gets its own residual file.
            String path = project.projectPath() + "" + title + strings[37];
            newTable.exportColumn(path);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds every row lying outside the DataSeries region to the worker as a sample with weight 1
     * and returns how many were added. It looks up the coordinate columns under strings[40] and
     * strings[8], not the names used by the other methods. If an exception occurs, the count
     * returned is 0.
     */
    protected int fillInsideRange(Table_Abstract table, ComputedField worker) {
        int traces = 0;
        try {
            DataSeries dataSet = project.getDataSeries();
            String token = columnCombo.getSelectedString();

            int wtCol = table.column_indexOfColumn(strings[40]);
            int oCol = table.column_indexOfColumn(strings[8]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double weight = table.getDouble(x, wtCol);
                double offset = table.getDouble(x, oCol);
                double depth = table.getDouble(x, zCol);

                boolean inside = dataSet.contains(weight, offset);
                if (!inside) {
                    // Outside measurement region
                    float z = (float) depth;
                    // The sample value is narrowed from double to float before it is added.
                    worker.addSample(weight, offset, z, 1.0f);
                    traces += 1;
                }

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
        return traces;
    }

    /**
     * Adds to the worker every row whose column value lies inside the inclusive range and is not
     * flagged at strings[52], and returns the count. For example, with min 2 and max 8, a value of
     * 8 is added and 8.01 is not. It returns 0 if an exception occurs.
     */
    protected int addSamplesInRange(Table_Abstract table, ComputedField worker) {
        int traces = 0;
        try {
            DataSeries dataSet = project.getDataSeries();
            boolean useSet = modelRadio.isSelected() && dataSet.hasData();

            String token = columnCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1E30, 1E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1E30, 1E30);

            int wtCol = table.column_indexOfColumn(strings[46]);
            int oCol = table.column_indexOfColumn(strings[50]);
            int usedCol = table.column_indexOfColumn(strings[52]);
            int zCol = table.column_indexOfColumn(token);

            for (int x = 0; x < table.row_count(); x++) {
                double depth = table.getDouble(x, zCol);

                if (depth >= minVal && depth <= maxVal && !table.getBool(x, usedCol)) {

                    double weight = table.getDouble(x, wtCol);
                    double offset = table.getDouble(x, oCol);
                    float z = (float) depth;
                    worker.addSample(weight, offset, z, 1.0f);
                    traces += 1;
                }

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
        return traces;
    }

    /**
     * Checks in order that an export table is chosen, that a source table is enabled, that the
     * combo is enabled and that the chosen column is not reserved. It shows the first failure in
     * red, or a blue message on success, and the run button ends up enabled only on success.
     */
    protected boolean validateInputs() {
        try {

            boolean receiverColumns = receiverEnableCheck.isSelected() || shotEnableCheck.isSelected();
            boolean exportTables = receiverExportCheck.isSelected() || shotExportCheck.isSelected();
            // The button is disabled first, so every failing path leaves it disabled, including
            // the exception path that returns false.
            runButton.setEnabled(false);

            if (!exportTables) {
                messageLabel.setText(strings[48]);
                messageLabel.setForeground(Color.red);
                return false;
            }

            if (!receiverColumns) {
                messageLabel.setText(strings[35]);
                messageLabel.setForeground(Color.red);
                return false;
            }

            if (!columnCombo.isEnabled()) {
                messageLabel.setText(strings[19]);
                messageLabel.setForeground(Color.red);
                return false;
            }
            String token = columnCombo.getSelectedString();
            boolean columnConflict = false;

            // Seven names are rejected, compared case-insensitively. They include the two columns
            // used elsewhere as row coordinates, so the column being rewritten can never be an
            // input to the distance weighting.
            if (token.equalsIgnoreCase(strings[46])
                    || token.equalsIgnoreCase(strings[50])
                    || token.equalsIgnoreCase(strings[30])
                    || token.equalsIgnoreCase(strings[18])
                    || token.equalsIgnoreCase(strings[12])
                    || token.equalsIgnoreCase(strings[32])
                    || token.equalsIgnoreCase(strings[33])
                    ) {
                columnConflict = true;
            }

            if (columnConflict) {
                messageLabel.setText(strings[49]);
                messageLabel.setForeground(Color.red);
                return false;
            }

            messageLabel.setText(strings[11]);
            messageLabel.setForeground(Color.blue);
            runButton.setEnabled(true);
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    /**
     * Fetches the database access from the session on each call. On failure it logs and returns
     * null, so the caller's next call on the result throws inside the caller's own try and is
     * logged there.
     */
    protected DatabaseAccess getDatabaseConnection() {
        try {
            return RefractionSession.getInstance().getDatabaseAccess();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        try {
            validateInputs();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            // Handle clicks within the option panel
            minValueField.setEnabled(gridRadio.isSelected());
            maxValueField.setEnabled(gridRadio.isSelected());

            if (gridRadio.isSelected()) {
                statusLabel.setText(strings[15]);
            } else {
                statusLabel.setText(strings[20]);
                statusLabel.setForeground(Color.red);
            }

            // A click on gridRadio replaces the status text and returns early. A modelRadio click
            // falls through and matches none of the branches below.
            if (ae.getSource() == gridRadio) {
                statusLabel.setText(strings[47]);
                return;
            }

            if (ae.getSource() == receiverEnableCheck
                    || ae.getSource() == receiverExportCheck
                    || ae.getSource() == shotEnableCheck
                    || ae.getSource() == shotExportCheck) {
                // Changing which tables are involved can change the available columns, so the list
                // is re-queried and revalidated.
                refreshColumnList();
            } else if (ae.getSource() == runButton) {
                runSelectedOperation();
            } else if (ae.getSource() == cancelButton) {
                dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Every label, column name and message in this class is looked up by index in this array. It
     * is filled once, when the class is loaded.
     */
    private final static String strings[];

    static {
        // There are 58 slots, filled in order with one string for each chunk across both blocks.
        String decryptedStrings[] = new String[58];
        int decryptedIndex = 0;

        String encodedString = "";
        int encodedLength = "".length();
        char increment = '*';
        int index = -1;
        int mask = 26;
        boolean lastPart = false;

        while (true) {
            // The pre-increment skips the length character that precedes each chunk. The first
            // chunk starts at position 0, and its length comes from the initial increment.
            String substring = encodedString.substring(++index, index + increment);
            char substringCharacters[] = substring.toCharArray();

            for (int i = 0; i < substringCharacters.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 12;
                        break;
                    case 4:
                        key = 86;
                        break;
                    case 5:
                        key = 113;
                        break;
                    default:
                        key = 5;
                        break;
                }
                // Each character is XORed with mask ^ key, where key cycles through seven values
                // according to the character's position within its chunk.
                substringCharacters[i] = (char) (substringCharacters[i] ^ (mask ^ key));
            }

            // Interning the results lets equal strings share one instance.
            String decodedString = new String(substringCharacters).intern();
            decryptedStrings[decryptedIndex++] = decodedString;

            // Each chunk is followed by the length of the next one
            if ((index += increment) < encodedLength) {
                // The character right after a chunk gives the length of the next chunk.
                increment = encodedString.charAt(index);
                continue;
            }
            // When the first block is exhausted, the loop switches to the second block with a new
            // mask and initial length. When the second block is exhausted, the loop ends.
            if (lastPart) {
                break;
            }

            // The second encoded block uses its own key
            encodedString = "";
            encodedLength = "".length();
            increment = '\t';
            index = -1;
            mask = 89;
            lastPart = true;
        }

        // The array is assigned exactly once, after both blocks have been processed.
        strings = decryptedStrings;
    }
}
