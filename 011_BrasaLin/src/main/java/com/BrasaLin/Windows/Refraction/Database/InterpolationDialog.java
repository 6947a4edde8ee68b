/*
 * Presents a modal dialog that fills in values of a chosen numeric column in the context's
 * receiver and shot tables by spatial interpolation, then saves the column through the database
 * connection. All checkbox, radio and button events reach actionPerformed, which rebuilds the
 * column choices, keeps the run button in step through validateInputs, or starts
 * runSelectedAction. In range mode, rows whose value falls outside the typed min/max are replaced;
 * in grid mode, rows whose position lies inside the context's curve are replaced. Each mode either
 * fits a shared GridData surface or, when optionCheckBox is ticked, computes a distance-weighted
 * average row by row, using weightedSum and weightSum as shared accumulators.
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
import com.BrasaLin.Math.GridData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
 * Listens both to its own Swing controls and to the column combo's generic listener, so any change
 * in inputs re-runs validation before the user can press run.
 */
public class InterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    protected RefractionContext refraction;
    protected JButton closeButton, runButton;
    protected JCheckBox shotOutputCheckBox, receiverOutputCheckBox, shotCheckBox, receiverCheckBox, optionCheckBox;
    protected ComboStringListWrapper columnCombo;
    protected JRadioButton rangeRadio, gridRadio;
    protected ButtonGroup modeGroup;
    protected LinearLayoutWidget optionsPanel;
    protected JLabel messageLabel, statusLabel;
    protected JTextField minValueField, maxValueField;
    /**
     * Running totals for one target row. The weighting helpers only add into them, and
     * interpolateValues and interpolateInsideArea reset them before each row and divide
     * afterwards. They must not be reset between the receiver and shot contributions for the same
     * row.
     */
    protected double weightedSum, weightSum;

    /**
     * Filled once by the static initializer. Every label, column name, table name and status
     * message is looked up here by index, so the indices must stay in step with the initializer's
     * output order.
     */
    private static final String[] strings;
    /**
     * Builds and shows the dialog in one call. Because the dialog is application-modal,
     * setVisible(true) blocks until it is hidden, so the constructor returns only after the user
     * is done. Any setup exception is logged, and if it comes before setVisible the dialog never
     * appears.
     */
    public InterpolationDialog() {
        super();

        closeButton = new JButton(strings[5]);
        runButton = new JButton(strings[42]);
        shotOutputCheckBox = new JCheckBox(strings[21]);
        receiverOutputCheckBox = new JCheckBox(strings[53]);
        shotCheckBox = new JCheckBox(strings[29]);
        receiverCheckBox = new JCheckBox(strings[55]);
        optionCheckBox = new JCheckBox(strings[17]);
        columnCombo = new ComboStringListWrapper();
        rangeRadio = new JRadioButton(strings[40]);
        gridRadio = new JRadioButton(strings[2]);
        modeGroup = new ButtonGroup();
        messageLabel = new JLabel(" ");
        minValueField = new JTextField(strings[45]);
        maxValueField = new JTextField(strings[15]);
        statusLabel = new JLabel(strings[51]);
        // Zeroed here, but the working reset happens per row inside the row-by-row interpolation
        // loops.
        weightedSum = 0;
        weightSum = 0;

        try {
            // --- Init ---
            refraction = RefractionContext.refraction();
            refraction.curve();
            getContentPane().setLayout(new BorderLayout());

            // --- Widgets ---
            LinearLayoutWidget linear = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget box;

            box = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[16], 0);
            box.addComponent(shotCheckBox, 0);
            box.addComponent(receiverCheckBox, 0);
            shotCheckBox.addActionListener(this);
            // All four source and output boxes start ticked, so refreshColumnChoices first offers
            // only the column names the two tables have in common.
            shotCheckBox.setSelected(true);
            receiverCheckBox.addActionListener(this);
            receiverCheckBox.setSelected(true);
            
            box = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[54], 0);
            box.addComponent(columnCombo, 0);
            box.addComponent(statusLabel, 0);
            // Choosing another column fires handleGenericObjectListener, which re-runs
            // validateInputs, so a reserved column disables the run button at once.
            columnCombo.listener().addListener(this);
            columnCombo.setPreferredSelected(strings[24]);

            box = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[30], 0);
            box.addComponent(rangeRadio, 0);
            box.addComponent(gridRadio, 0);
            gridRadio.addActionListener(this);
            rangeRadio.addActionListener(this);
            modeGroup.add(rangeRadio);
            modeGroup.add(gridRadio);
            // Range mode is the default. The grid radio is enabled only if the context's curve is
            // defined when the dialog opens, and nothing later in this class re-checks it.
            rangeRadio.setSelected(true);
            gridRadio.setEnabled(refraction.curve().isDefined());
            
            optionsPanel = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[56], 0);
            optionsPanel.addComponent(new JLabel(strings[41]), 0);
            optionsPanel.addComponent(messageLabel, 0);
            GridLayoutWidget grid = optionsPanel.createGridLayoutWidget(3, 0);
            // The min/max fields are enabled by actionPerformed only while range mode is on. Their
            // text is parsed again each time a method needs the bounds instead of being stored.
            grid.addSimple(0, new JLabel(strings[13]), minValueField);
            grid.addSimple(1, new JLabel(strings[3]), maxValueField);
            
            box = linear.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[31], 0);
            box.addComponent(shotOutputCheckBox, 0);
            box.addComponent(receiverOutputCheckBox, 0);
            shotOutputCheckBox.addActionListener(this);
            shotOutputCheckBox.setSelected(true);
            receiverOutputCheckBox.addActionListener(this);
            receiverOutputCheckBox.setSelected(true);

            linear.addComponent(optionCheckBox, 0);
            
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addStretch(10);
            buttons.addComponent(runButton, 0);
            buttons.addComponent(closeButton, 0);
            buttons.addStretch(10);
            runButton.addActionListener(this);
            closeButton.addActionListener(this);

            // --- Display ---
            getContentPane().add(linear, strings[34]);
            getContentPane().add(buttons, strings[6]);
            // Application modality together with DISPOSE_ON_CLOSE means the window is disposed
            // whether it is closed from the title bar or through closeButton.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            
            // --- Populate ---
            refreshColumnChoices();

            // --- Finalize ---
            setTitle(strings[57]);
            setLocationRelativeTo(null);
            // From here the call blocks until the modal dialog is hidden, so requestFocus runs
            // only afterwards.
            setVisible(true);
            requestFocus();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    // Methods
    protected void refreshColumnChoices() {
        // Chooses which table's columns the combo can offer. A side counts as on if either its
        // source box or its output box is ticked. With only the shot side on, one table's columns
        // are used; with only the receiver side on, another table's. With both on, only names
        // common to a pair of tables are used. With neither on, choices stays null, the combo is
        // disabled and keeps its old list, and validateInputs then reports the problem.
        try {
            boolean shotOn, receiverOn;
            ArrayList<String> choices = null;

            receiverOn = receiverCheckBox.isSelected() || receiverOutputCheckBox.isSelected();
            shotOn = shotCheckBox.isSelected() || shotOutputCheckBox.isSelected();
            
            if( shotOn && !receiverOn ) {
                choices = getDatabaseConnection().columnNames(strings[46]);
            }

            if( !shotOn && receiverOn ) {
                choices = getDatabaseConnection().columnNames(strings[9]);
            }

            if( shotOn && receiverOn ) {
                choices = getDatabaseConnection().commonColumnNames(strings[22], strings[8]);
            }
            
            columnCombo.setEnabled(choices != null);
            if( choices != null ) {
                columnCombo.setStringArray(choices);
            }
            
            validateInputs();
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Range mode with a fitted surface. Every non-flagged row of the ticked source tables whose
     * value lies within [min, max] becomes a grid sample, and the grid is interpolated. Rows
     * outside the bounds in the ticked output tables are then overwritten from the grid and saved.
     * Example with min 2 and max 8: a row holding 10 is resampled, while a row holding 5 is kept
     * and also seeds the grid.
     */
    protected void interpolateInRange() {
        int wait = Cursor.WAIT_CURSOR;
        GridData grid;
        int i;

        try {
            if( !validateInputs() ) {
                return;
            }

            String columnName = columnCombo.getSelectedString();
            double minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            double maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);
            
            // Equal bounds are rejected as well as reversed ones; for example, min 5 with max 5
            // stops here. Like the validation return, this happens before the wait cursor is set,
            // so no cursor reset is needed.
            if( minValue >= maxValue ) {
                statusLabel.setText(strings[28]);
                statusLabel.setForeground(Color.red);
                return;
            }
            
            setCursor(Cursor.getPredefinedCursor(wait));
            grid = refraction.gridData();
            // The shared grid is reinitialised and emptied first, so samples from an earlier run
            // do not leak into this fit.
            grid.initialize();
            grid.clear();
            
            // i adds up the samples both tables contributed and is used only to detect the empty
            // case.
            i = 0;
            if( receiverCheckBox.isSelected() ) {
                i += countPointsInRange(refraction.receiverTable(), grid);
            }
            if( shotCheckBox.isSelected() ) {
                i += countPointsInRange(refraction.shotTable(), grid);
            }
            // Zero samples means there is nothing to fit, for example when every value in the
            // ticked tables lies outside [min, max] or is flagged. The cursor is reset here
            // because returning from inside this try skips the trailing reset.
            if( i < 1 ) {
                statusLabel.setText(strings[14]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            
            // Interpolation runs only after both tables have seeded the grid. This path passes 5,
            // while the grid-mode path passes 1.
            grid.interpolate(5);
            // Each output table is rewritten in memory and its chosen column is saved straight
            // away. An exception in the receiver save skips the shot table entirely.
            if( receiverOutputCheckBox.isSelected() ) {
                writeFilteredValues(refraction.receiverTable(), grid);
                getDatabaseConnection().saveColumn(refraction.receiverTable(), columnName);
            }

            if( shotOutputCheckBox.isSelected() ) {
                writeFilteredValues(refraction.shotTable(), grid);
                getDatabaseConnection().saveColumn(refraction.shotTable(), columnName);
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }

        // This reset is kept in its own try so the default cursor comes back even when the main
        // block threw.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Grid mode with a fitted surface. Rows lying outside the context's curve seed the grid, with
     * no flag or min/max filtering. In the output tables, rows inside the curve are replaced by
     * grid values, saved, and listed in an exported side table by exportResultTable.
     */
    protected void interpolateAll() {
        int wait = Cursor.WAIT_CURSOR;
        GridData grid;
        int i;
        String columnName;

        try {
            if( !validateInputs() ) {
                return;
            }

            columnName = columnCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(wait));
            grid = refraction.gridData();
            grid.initialize();
            grid.clear();

            i = 0;
            if( receiverCheckBox.isSelected() ) {
                i += countPointsOutsideRange(refraction.receiverTable(), grid);
            }
            if( shotCheckBox.isSelected() ) {
                i += countPointsOutsideRange(refraction.shotTable(), grid);
            }
            // Reached when no row of the ticked source tables lies outside the curve, for example
            // when the curve encloses every point. The cursor is reset here because this return
            // skips the trailing reset.
            if( i < 1 ) {
                statusLabel.setText(strings[25]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            
            grid.interpolate(1);
            if( receiverOutputCheckBox.isSelected() ) {
                exportResultTable(refraction.receiverTable(), grid);
                getDatabaseConnection().saveColumn(refraction.receiverTable(), columnName);
            }

            if( shotOutputCheckBox.isSelected() ) {
                exportResultTable(refraction.shotTable(), grid);
                getDatabaseConnection().saveColumn(refraction.shotTable(), columnName);
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Dispatches the run button: the grid radio leads to curve-area work and the range radio to
     * value-band work. With optionCheckBox unticked, the fitted-grid method runs first; if
     * DatabaseWindow.contexts() returned null, it stops there, otherwise it goes on to the
     * row-by-row weighted pass. With optionCheckBox ticked, only the weighted pass runs.
     */
    protected void runSelectedAction() {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            if( !validateInputs() ) {
                return;
            }

            if( gridRadio.isSelected() ) {
                if( !optionCheckBox.isSelected() ) {
                    interpolateAll();
                    if( contexts == null ) {
                        return;
                    }
                }
                saveReceiverResults();
                return;
            }
            
            if( rangeRadio.isSelected() ) {
                if( !optionCheckBox.isSelected() ) {
                    interpolateInRange();
                    if( contexts == null ) {
                        return;
                    }
                }
                saveShotResults();
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Row-by-row range pass. Each row whose target value lies outside [min, max] gets a weighted
     * average of in-range, non-flagged values from the ticked source tables, weighted by distance
     * from this row's position. Rows inside the band are left untouched.
     */
    protected void interpolateValues(Table_Abstract table) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            double shotX;
            int row;
            int valueCol, linkCol, xCol;
            double minValue, maxValue, sumX, sumY;
            refraction.curve();
            
            String columnName = columnCombo.getSelectedString();
            minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);

            linkCol = table.column_indexOfColumn(strings[4]);
            xCol = table.column_indexOfColumn(strings[0]);
            valueCol = table.column_indexOfColumn(columnName);
            
            row = 0;
            
            while( row < table.row_count() ) {
                shotX = table.getDouble(row, valueCol);

                sumX = table.getDouble(row, linkCol);
                sumY = table.getDouble(row, xCol);

                if( contexts != null )  return;

                // Both accumulators are reset for each row. weightSum starts at 1e-40 rather than
                // 0, so the division below is defined even when no source row qualifies, and it
                // then yields 0.
                if( shotX < minValue || shotX > maxValue ) {
                    weightedSum = 0;
                    weightSum = 1e-40;

                    if( receiverCheckBox.isSelected() ) {
                        accumulateWeightsInRange(refraction.receiverTable(), sumX, sumY);
                    }
                    if( shotCheckBox.isSelected() ) {
                        accumulateWeightsInRange(refraction.shotTable(), sumX, sumY);
                    }

                    // Example: two qualifying sources with weights 1 and 0.5 and values 4 and 10
                    // give (4 + 5) / (1.5 + 1e-40), which is about 6.
                    shotX = weightedSum / weightSum;
                    table.putDouble(row, valueCol, shotX);
                }
                row++;
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Row-by-row grid pass. Each row whose position lies inside the curve gets a weighted average,
     * built by accumulateWeights from non-flagged rows outside the curve. Rows outside the curve
     * are left as they are.
     */
    protected void interpolateInsideArea(Table_Abstract table) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            double shotX;
            int row;
            int valueCol, linkCol, xCol;
            double sumX, sumY;
            CurvePaintable curve = refraction.curve();
            
            String columnName = columnCombo.getSelectedString();
            Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);

            linkCol = table.column_indexOfColumn(strings[43]);
            xCol = table.column_indexOfColumn(strings[7]);
            valueCol = table.column_indexOfColumn(columnName);
            
            row = 0;
            
            while( row < table.row_count() ) {
                table.getDouble(row, valueCol);

                sumX = table.getDouble(row, linkCol);
                sumY = table.getDouble(row, xCol);

                if( contexts != null )  return;

                // Only positions inside the curve are rewritten. The accumulators are reset first,
                // and weightSum is seeded with 1e-40 for the same reason as in interpolateValues.
                if( curve.contains(sumX, sumY) ) {
                    weightedSum = 0;
                    weightSum = 1e-40;

                    if( receiverCheckBox.isSelected() ) {
                        accumulateWeights(refraction.receiverTable(), sumX, sumY);
                    }
                    if( shotCheckBox.isSelected() ) {
                        accumulateWeights(refraction.shotTable(), sumX, sumY);
                    }

                    shotX = weightedSum / weightSum;
                    table.putDouble(row, valueCol, shotX);
                }
                row++;
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Weighted curve-area pass over the ticked output tables, saving each table's column right
     * after its rows are rewritten. It validates again itself because runSelectedAction can call
     * it directly when optionCheckBox is ticked.
     */
    protected void saveReceiverResults() {
        int wait = Cursor.WAIT_CURSOR;

        try {
            if( !validateInputs() ) {
                return;
            }

            String columnName = columnCombo.getSelectedString();

            setCursor(Cursor.getPredefinedCursor(wait));
            if( receiverOutputCheckBox.isSelected() ) {
                interpolateInsideArea(refraction.receiverTable());
                getDatabaseConnection().saveColumn(refraction.receiverTable(), columnName);
            }

            if( shotOutputCheckBox.isSelected() ) {
                interpolateInsideArea(refraction.shotTable());
                getDatabaseConnection().saveColumn(refraction.shotTable(), columnName);
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Weighted range pass. It rewrites out-of-band rows through interpolateValues, after rejecting
     * min >= max with a status message before the wait cursor is set.
     */
    protected void saveShotResults() {
        int wait = Cursor.WAIT_CURSOR;

        try {
            if( !validateInputs() ) {
                return;
            }

            String columnName = columnCombo.getSelectedString();
            double minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            double maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);
            if( minValue >= maxValue ) {
                statusLabel.setText(strings[11]);
                statusLabel.setForeground(Color.red);
                return;
            }

            setCursor(Cursor.getPredefinedCursor(wait));
            if( receiverOutputCheckBox.isSelected() ) {
                interpolateValues(refraction.receiverTable());
                getDatabaseConnection().saveColumn(refraction.receiverTable(), columnName);
            }

            if( shotOutputCheckBox.isSelected() ) {
                interpolateValues(refraction.shotTable());
                getDatabaseConnection().saveColumn(refraction.shotTable(), columnName);
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Adds one source table's contribution to the shared accumulators for the target position
     * (sumX, sumY). Only rows outside the curve whose flag column is false count. The caller must
     * reset weightedSum and weightSum first, because this method only adds to them.
     */
    protected void accumulateWeights(Table_Abstract table, double sumX, double sumY) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            int row, rowCount;
            int valueCol, linkCol, xCol, flagCol;
            double shotX, shotY, shotValue, distanceX, distanceY, weight;
            // The weight is 10 / (10 + d²). Distance 0 gives 1, d² = 10 (dx 3, dy 1) gives 0.5,
            // and d² = 90 gives 0.1, so nearby rows dominate but a source sitting exactly on the
            // target never gets an infinite weight.
            double scale2 = 10;

            String columnName = columnCombo.getSelectedString();
            CurvePaintable curve = refraction.curve();

            linkCol = table.column_indexOfColumn(strings[4]);
            xCol = table.column_indexOfColumn(strings[0]);
            flagCol = table.column_indexOfColumn(strings[33]);
            valueCol = table.column_indexOfColumn(columnName);

            row = 0;
            rowCount = table.row_count();
            
            while( row < rowCount ) {
                shotValue = table.getDouble(row, valueCol);

                shotX = table.getDouble(row, linkCol);
                shotY = table.getDouble(row, xCol);

                if( contexts != null )  return;

                if( !curve.contains(shotX, shotY) && !table.getBool(row, flagCol) ) {
                    distanceX = sumX - shotX;
                    distanceY = sumY - shotY;

                    weight = scale2 / (scale2 + distanceX * distanceX + distanceY * distanceY);
                    weightedSum += weight * shotValue;
                    weightSum += weight;
                }
                row++;
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Range counterpart of accumulateWeights. A source row counts when its value lies within [min,
     * max] inclusive and its flag is false, whatever its position. A NaN value fails both
     * comparisons and is skipped.
     */
    protected void accumulateWeightsInRange(Table_Abstract table, double sumX, double sumY) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            int row, rowCount;
            int valueCol, linkCol, xCol, flagCol;
            double shotValue, distanceX, distanceY, weight;
            double scale2 = 10;
            double minValue, maxValue;

            String columnName = columnCombo.getSelectedString();
            // The bounds are parsed from the text fields on every call, that is, once per target
            // row and per table.
            minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);

            linkCol = table.column_indexOfColumn(strings[4]);
            xCol = table.column_indexOfColumn(strings[0]);
            flagCol = table.column_indexOfColumn(strings[39]);
            valueCol = table.column_indexOfColumn(columnName);

            row = 0;
            rowCount = table.row_count();
            
            while( row < rowCount ) {
                shotValue = table.getDouble(row, valueCol);

                if( contexts != null )  return;

                if( shotValue >= minValue && shotValue <= maxValue && !table.getBool(row, flagCol) ) {
                    distanceX = sumX - table.getDouble(row, linkCol);
                    distanceY = sumY - table.getDouble(row, xCol);

                    weight = scale2 / (scale2 + distanceX * distanceX + distanceY * distanceY);
                    weightedSum += weight * shotValue;
                    weightSum += weight;
                }
                row++;

                if( contexts != null )  return;
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Range fitted-grid writer. Rows whose value lies outside [min, max] get the grid's value at
     * their position. The float from valueAt is widened back to double on write, so results carry
     * float precision. Rows inside the band keep their value.
     */
    protected void writeFilteredValues(Table_Abstract table, GridData grid) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            int valueCol, xCol, yCol, row;
            double minValue, maxValue, xValue, yValue, shotValue;
            float outputValue;

            String columnName = columnCombo.getSelectedString();
            minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);

            xCol = table.column_indexOfColumn(strings[4]);
            yCol = table.column_indexOfColumn(strings[0]);
            valueCol = table.column_indexOfColumn(columnName);

            row = 0;
            while( row < table.row_count() ) {
                shotValue = table.getDouble(row, valueCol);

                if( contexts != null )  return;

                // This is the complement of the selection in countPointsInRange, so the rows that
                // seeded the grid are never overwritten by it.
                if( shotValue < minValue || shotValue > maxValue ) {
                    xValue = table.getDouble(row, xCol);
                    yValue = table.getDouble(row, yCol);

                    outputValue = grid.valueAt(xValue, yValue);
                    table.putDouble(row, valueCol, outputValue);
                }
                row++;
            }
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Grid-mode writer. For every row inside the curve, it replaces the target value with the grid
     * value and appends a row to a new in-memory table of the same name. That row holds both ids,
     * the position, the new value, the original value and their difference, and the table is then
     * exported to a file. Example: original 4.0 and grid 3.5 give a difference of -0.5.
     */
    protected void exportResultTable(Table_Abstract table, GridData grid) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            CurvePaintable curve = refraction.curve();

            String columnName = columnCombo.getSelectedString();

            String tableName = table.name();
            Table_Abstract output = new Table_Memory();
            output.setName(tableName);

            // -9999 marks that there is no flag column. The output flag is written only when a
            // real index >= 0 was appended, which happens only when the source table has the
            // checked column.
            int outputFlagCol = -9999;
            int outFirstIdCol = output.column_append(strings[23], DataType.Int);
            int outSecondIdCol = output.column_append(strings[48], DataType.Int);
            int outValueCol = output.column_append(columnName, DataType.Double);
            int outOriginalCol = output.column_append(columnName + strings[1], DataType.Double);
            int outDiffCol = output.column_append(strings[20], DataType.Double);
            int outXCol = output.column_append(strings[4], DataType.Double);
            int outYCol = output.column_append(strings[0], DataType.Double);
            int flagCol = -9999;
            if( table.column_exists(strings[37]) ) {
                flagCol = table.column_indexOfColumn(strings[35]);
                outputFlagCol = output.column_append(strings[35], DataType.Int);
            }

            int firstIdCol = table.column_indexOfColumn(strings[18]);
            int secondIdCol = table.column_indexOfColumn(strings[52]);
            int xCol = table.column_indexOfColumn(strings[4]);
            int yCol = table.column_indexOfColumn(strings[0]);
            int valueCol = table.column_indexOfColumn(columnName);

            int row = 0;
            while( row < table.row_count() ) {
                double originalValue = table.getDouble(row, valueCol);

                double xValue = table.getDouble(row, xCol);
                double yValue = table.getDouble(row, yCol);

                if( contexts != null )  return;

                if( curve.contains(xValue, yValue) ) {
                    float outputValue = grid.valueAt(xValue, yValue);

                    table.putDouble(row, valueCol, outputValue);

                    int firstId = table.getInt(row, firstIdCol);
                    int secondId = table.getInt(row, secondIdCol);

                    int outRow = output.row_increment();
                    output.putInt(outRow, outFirstIdCol, firstId);
                    output.putInt(outRow, outSecondIdCol, secondId);
                    output.putDouble(outRow, outXCol, xValue);
                    output.putDouble(outRow, outYCol, yValue);
                    output.putDouble(outRow, outValueCol, outputValue);
                    output.putDouble(outRow, outOriginalCol, originalValue);
                    output.putDouble(outRow, outDiffCol, outputValue - originalValue);
                    if( outputFlagCol >= 0 ) {
                        output.putInt(outRow, outputFlagCol, table.getInt(row, flagCol));
                    }
                }
                row++;

                if( contexts != null )  break;
            }

            // No separator is inserted between the project path and the table name; the fixed
            // suffix is appended directly after the name.
            String outFile = refraction.projectPath() + "" + tableName + strings[27];
            output.exportColumn(outFile);
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Seeds the grid with every row of the table whose position lies outside the curve, each with
     * weight 1, and returns how many were added. Neither the flag column nor the min/max fields
     * are consulted. On any exception it logs and returns 0, which the caller treats like a table
     * with no samples.
     */
    protected int countPointsOutsideRange(Table_Abstract table, GridData grid) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            int xCol, yCol, row, output, valueCol;
            double xValue, yValue, value;
            boolean inside;

            output = 0;
            CurvePaintable curve = refraction.curve();

            String columnName = columnCombo.getSelectedString();
            xCol = table.column_indexOfColumn(strings[4]);
            yCol = table.column_indexOfColumn(strings[0]);
            valueCol = table.column_indexOfColumn(columnName);

            row = 0;
            
            while( row < table.row_count() ) {
                xValue = table.getDouble(row, xCol);
                yValue = table.getDouble(row, yCol);
                value = table.getDouble(row, valueCol);

                inside = curve.contains(xValue, yValue);
                if( contexts != null )  return inside ? 1 : 0;

                if( !inside ) {
                    grid.addPoint(xValue, yValue, (float)value, 1.0f);
                    output++;
                }
                row++;

                if( contexts != null )  break;
            }
            
            return output;
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }
    
    /**
     * Seeds the grid with non-flagged rows whose value lies within [min, max] inclusive, each with
     * weight 1, and returns the count. Exceptions are logged and count as 0.
     */
    protected int countPointsInRange(Table_Abstract table, GridData grid) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            int xCol, yCol, row, output, valueCol, flagCol, comparison;
            double xValue, yValue, value, minValue, maxValue;
            boolean inGrid;

            output = 0;
            CurvePaintable curve = refraction.curve();
            
            inGrid = gridRadio.isSelected() && curve.isDefined();
            String columnName = columnCombo.getSelectedString();
            minValue = Tools_Widget.extractDouble(minValueField, 0, -1e30, 1e30);
            maxValue = Tools_Widget.extractDouble(maxValueField, 0, -1e30, 1e30);

            xCol = table.column_indexOfColumn(strings[4]);
            yCol = table.column_indexOfColumn(strings[0]);
            flagCol = table.column_indexOfColumn(strings[33]);
            valueCol = table.column_indexOfColumn(columnName);

            row = 0;
            
            while( row < table.row_count() ) {
                value = table.getDouble(row, valueCol);

                // Three-way comparison against min: 1 above, 0 equal, -1 below, so comparison >= 0
                // means value >= min. Example with min 2: value 2 gives 0 and is kept, while 1.5
                // gives -1 and is dropped. A NaN value gives -1 and is never added.
                comparison = value > minValue ? 1 : value == minValue ? 0 : -1;
                if( contexts != null )  return comparison;

                if( comparison >= 0 && value <= maxValue && !table.getBool(row, flagCol) ) {
                    xValue = table.getDouble(row, xCol);
                    yValue = table.getDouble(row, yCol);
                    grid.addPoint(xValue, yValue, (float)value, 1.0f);
                    output++;
                }
                row++;

                if( contexts != null )  return output;
            }
            
            return output;
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }
    
    /**
     * Recomputes the run button's state and the status line. The button is disabled first and
     * enabled again only when every check passes: at least one output box, at least one source
     * box, an enabled column combo, and a column name matching none of seven reserved names,
     * ignoring case. The first failing check sets its red message, so messages appear in that
     * order of priority.
     */
    protected boolean validateInputs() {
        try {
            boolean receiverOn, outputOn, invalid;
            
            receiverOn = receiverCheckBox.isSelected() || shotCheckBox.isSelected();
            outputOn = receiverOutputCheckBox.isSelected() || shotOutputCheckBox.isSelected();
            runButton.setEnabled(false);
            
            if( !outputOn ) {
                statusLabel.setText(strings[12]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            if( !receiverOn ) {
                statusLabel.setText(strings[10]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            if( !columnCombo.isEnabled() ) {
                statusLabel.setText(strings[36]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            
            String columnName = columnCombo.getSelectedString();
            // The reserved names include the two coordinate columns and the two id columns that
            // the interpolation and export code read. Those columns can therefore never be chosen
            // as the target that gets overwritten.
            invalid = columnName.equalsIgnoreCase(strings[4]);
            invalid |= columnName.equalsIgnoreCase(strings[0]);
            invalid |= columnName.equalsIgnoreCase(strings[18]);
            invalid |= columnName.equalsIgnoreCase(strings[52]);
            invalid |= columnName.equalsIgnoreCase(strings[38]);
            invalid |= columnName.equalsIgnoreCase(strings[26]);
            invalid |= columnName.equalsIgnoreCase(strings[32]);
            
            if( invalid ) {
                statusLabel.setText(strings[47]);
                statusLabel.setForeground(Color.red);
                return false;
            }
            statusLabel.setText(strings[49]);
            statusLabel.setForeground(Color.blue);
            runButton.setEnabled(true);
            return true;
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    /**
     * Looks the connection up fresh from the global context on each call. On failure it logs and
     * returns null. Callers chain a call on the result, so a null shows up as a
     * NullPointerException that the caller's own handler catches and logs.
     */
    protected DatabaseConnection getDatabaseConnection() {
        try {
            return RefractionContext.refraction().databaseConnection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    // Listeners
	public void handleGenericObjectListener(Object source, Object event) {
        // Fired by the column combo's listener. It only validates again, so picking a column never
        // starts any work by itself.
        try {
            validateInputs();
        } catch( Exception e ) {
            ExceptionMonitor.add(e);
        }
	}

    /**
     * Single handler for every registered checkbox, radio and button. It first updates the range
     * fields' enabled state and the message label for every event, then dispatches on the source.
     * An event from gridRadio gets only that common update.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        RefractionContext[] contexts = DatabaseWindow.contexts();

        try {
            boolean showWarning = true;

            minValueField.setEnabled(rangeRadio.isSelected());
            maxValueField.setEnabled(rangeRadio.isSelected());
            if( rangeRadio.isSelected()) {
                messageLabel.setText(strings[50]);
                // In range mode, the warning text replaces the range message only when
                // DatabaseWindow.contexts() is non-null; in grid mode the warning is always shown.
                showWarning = contexts != null;
            }
            if( showWarning ) {
                messageLabel.setText(strings[19]);
                messageLabel.setForeground(Color.red);
            }

            // A click on the range radio replaces both texts above with its own message and stops
            // there.
            if( e.getSource() == rangeRadio ) {
                messageLabel.setText(strings[44]);
                return;
            }

            if( e.getSource() == receiverCheckBox || e.getSource() == receiverOutputCheckBox ||
                e.getSource() == shotCheckBox || e.getSource() == shotOutputCheckBox ) {
                // Any change to the source or output ticks can change which tables are involved,
                // so the column list is rebuilt, and that rebuild also validates again.
                refreshColumnChoices();
                return;
            }

            if( e.getSource() == runButton ) {
                runSelectedAction();
                return;
            }
            
            if( e.getSource() == closeButton ) {
                // dispose() hides the dialog, which releases the modal block in the constructor.
                dispose();
                return;
            }

        } catch( Exception x ) {
            ExceptionMonitor.add(x);
        }
    }

    static {
        // Two decode passes fill one 58-slot array. The second starts writing at the count
        // returned by the first, so its entries follow the first pass's entries in index order.
        String[] decoded = new String[58];
        int count = decode("", 8, 108, decoded, 0);
        decode("", 12, 111, decoded, count);
        strings = decoded;
    }

    // Unpacks length-prefixed chunks (the first chunk's length is given) and XOR-unmasks each character.
    private static int decode(String packed, int firstLength, int key, String[] out, int count) {
        // The first chunk's length comes from firstLength. Each later chunk is preceded by one
        // character whose code is that chunk's length, and that character is read and skipped. The
        // loop ends once position reaches the end, returning the next free index in out.
        int length = packed.length();
        int chunkLength = firstLength;
        int position = 0;

        while( true ) {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for( int n = 0; n < chars.length; n++ ) {
                int mask;
                // The mask cycles with period 7 over the characters of each chunk and restarts at
                // index 0 for every chunk. Each character is XORed with key ^ mask; for example,
                // the character at index 8 gives 8 % 7 = 1, which picks mask 11.
                switch( n % 7 ) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[n] = (char)(chars[n] ^ (key ^ mask));
            }
            // intern() returns the pooled canonical instance, so equal strings share one object.
            out[count++] = new String(chars).intern();

            position += chunkLength;
            if( position >= length ) {
                return count;
            }
            chunkLength = packed.charAt(position);
            position++;
        }
    }
}
