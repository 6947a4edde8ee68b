/*
 * Builds a modal Swing dialog that rewrites one attribute column of the project's receiver and
 * shot tables and saves the result through the project database. In grid mode, in-range, unmasked
 * samples go into the project grid, which is solved, and out-of-range values are replaced from it.
 * In the polygon mode, samples outside the project polygon feed the estimate for rows inside it.
 * With preview checked, a distance-weighted average over the same kind of samples replaces the
 * grid solve. The checkboxes and the combo drive refreshAttributeList and validateInputs, which
 * gate the OK button, and OK leads to runAnalysis. The weighted-average passes share weightedSum
 * and weightTotal, which are reset before each target row is summed.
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
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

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
 * Acts as its own listener for every button and checkbox through actionPerformed, and for
 * attribute-combo changes through handleGenericObjectListener.
 */
public class TableInterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    /**
     * Project instance captured in the constructor; it supplies the receiver and shot tables, the
     * polygon, the grid and the project path used by every pass.
     */
    protected RefractionProject refraction;

    protected JButton cancelButton = new JButton(strings[15]);
    protected JButton okButton     = new JButton(strings[38]);

    /**
     * The save checks choose which tables are rewritten and saved; the two checks below them
     * choose which tables supply samples.
     */
    protected JCheckBox saveShotCheck     = new JCheckBox(strings[40]);
    protected JCheckBox saveReceiverCheck = new JCheckBox(strings[25]);
    protected JCheckBox shotCheck         = new JCheckBox(strings[31]);
    protected JCheckBox receiverCheck     = new JCheckBox(strings[54]);
    /**
     * When selected, runAnalysis skips the grid solve and runs only the weighted-average pass for
     * the chosen mode.
     */
    protected JCheckBox previewCheck      = new JCheckBox(strings[22]);

    protected ComboStringListWrapper attributeCombo = new ComboStringListWrapper();

    protected JRadioButton gridModeRadio   = new JRadioButton(strings[41]);
    protected JRadioButton smoothModeRadio = new JRadioButton(strings[16]);
    protected ButtonGroup  modeGroup       = new ButtonGroup();

    /**
     * Parameters group, holding the hint label and the min/max grid.
     */
    protected LinearLayoutWidget parametersLayout;

    protected JLabel     hintLabel = new JLabel(" ");
    /**
     * Bounds read with Tools_Widget.extractDouble, using a default of 0.0 and limits of plus or
     * minus 1.0E30; actionPerformed enables them only while grid mode is selected.
     */
    protected JTextField minValueField = new JTextField(strings[39]);
    protected JTextField maxValueField = new JTextField(strings[26]);
    protected JLabel     statusLabel = new JLabel(strings[44]);

    /**
     * Running sums for the weighted average: each target row resets weightedSum to 0 and
     * weightTotal to 1.0E-40, so the division never hits zero, and a row with no contributing
     * sample gets 0/1.0E-40 = 0.
     */
    protected double weightedSum   = 0.0;
    protected double weightTotal   = 0.0;

    /**
     * Table of every label, column name and status message used in the class, filled once by the
     * static initializer and read by index.
     */
    private static final String[] strings;
    // Decodes the obfuscated string table: two data blocks, each a run of length-prefixed chunks.
    static {
        // Walks the data as a run of chunks, each preceded by a one-character length, and XORs
        // every character with key ^ mask, where mask cycles through seven values by index % 7.
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 8;
        // Starting at -1 means the increment at the top of the loop lands on index 0 for the first
        // chunk; on later turns the same increment steps past the length character just read.
        int position = -1;
        int key = 55;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[index] ^= (char) (key ^ mask);
            }
            // Each decoded chunk fills the next slot in order, so the order of chunks fixes which
            // index each string gets.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // If data remains, the character right after the chunk gives the next chunk's length.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block runs out, the loop restarts on a second block with its own key
            // and first chunk length; lastBlock makes the end of that block stop the loop.
            data = "";
            dataLength = data.length();
            chunkLength = 2;
            position = -1;
            key = 7;
            lastBlock = true;
        }
        strings = decoded;
    }

    /**
     * Lays out the groups top to bottom (data source, attribute, mode, parameters, save targets,
     * preview) above a centred OK/Cancel row. It then packs the dialog, fills the combo and shows
     * it; because the dialog is application-modal, setVisible(true) blocks until it is closed.
     */
    public TableInterpolationDialog() {
        try {
            refraction = RefractionProject.getInstance();
            refraction.getPolygon();

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget linearLayout;
            linearLayout = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[4], 0);
            linearLayout.addComponent(shotCheck, 0);
            linearLayout.addComponent(receiverCheck, 0);
            shotCheck.addActionListener(this);
            // Both source and both save checks start selected, so the first attribute list is the
            // set of columns the two tables share.
            shotCheck.setSelected(true);
            receiverCheck.addActionListener(this);
            receiverCheck.setSelected(true);

            linearLayout = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[3], 0);
            linearLayout.addComponent(attributeCombo, 0);
            linearLayout.addComponent(statusLabel, 0);
            attributeCombo.listener().addListener(this);
            attributeCombo.setPreferredSelected(strings[13]);

            linearLayout = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[19], 0);
            linearLayout.addComponent(gridModeRadio, 0);
            linearLayout.addComponent(smoothModeRadio, 0);
            smoothModeRadio.addActionListener(this);
            gridModeRadio.addActionListener(this);
            modeGroup.add(gridModeRadio);
            modeGroup.add(smoothModeRadio);
            // Grid mode is the default; the smooth mode is usable only when the project polygon is
            // valid, because that mode tests every point against the polygon.
            gridModeRadio.setSelected(true);
            smoothModeRadio.setEnabled(refraction.getPolygon().isValid());

            parametersLayout = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[32], 0);
            parametersLayout.addComponent(new JLabel(strings[33]), 0);
            parametersLayout.addComponent(hintLabel, 0);
            GridLayoutWidget gridLayout = parametersLayout.createGridLayoutWidget(3, 0);
            gridLayout.addSimple(0, new JLabel(strings[47]), minValueField);
            gridLayout.addSimple(1, new JLabel(strings[7]), maxValueField);

            linearLayout = layoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[35], 0);
            linearLayout.addComponent(saveShotCheck, 0);
            linearLayout.addComponent(saveReceiverCheck, 0);
            saveShotCheck.addActionListener(this);
            saveShotCheck.setSelected(true);
            saveReceiverCheck.addActionListener(this);
            saveReceiverCheck.setSelected(true);
            layoutWidget.addComponent(previewCheck, 0);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            String contentConstraint = strings[34];
            getContentPane().add(layoutWidget, contentConstraint);
            String buttonConstraint = strings[1];
            getContentPane().add(buttonLayout, buttonConstraint);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();

            // Runs after pack and before the dialog is shown, so the combo and the status label
            // are filled before the first display.
            refreshAttributeList();

            setTitle(strings[14]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Lists columns from whichever tables are in use, as a source or as a save target. Shot only
     * gives the shot table's columns, receiver only gives the receiver table's, and both give the
     * columns the two share. With neither, columns stays null and the combo is disabled, which
     * validateInputs then reports.
     */
    protected void refreshAttributeList() {
        try {
            boolean receiverEnabled = receiverCheck.isSelected() || saveReceiverCheck.isSelected();
            boolean shotEnabled = shotCheck.isSelected() || saveShotCheck.isSelected();
            ArrayList<String> columns = null;
            if (shotEnabled && !receiverEnabled) {
				columns = getDatabase().getColumnNames(strings[42]);
			}
            if (!shotEnabled && receiverEnabled) {
				columns = getDatabase().getColumnNames(strings[53]);
			}
            if (shotEnabled && receiverEnabled) {
				columns = getDatabase().getSharedColumnNames((strings[20]), (strings[43]));
			}
            attributeCombo.setEnabled(columns != null);
            if (columns != null) {
				attributeCombo.setStringArray(columns);
			}
            // Revalidates after every list change, because the selected attribute may have changed
            // or disappeared.
            validateInputs();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Grid mode: in-range, unmasked samples from the source tables are added to the grid and
     * solved. Each selected save table then has its out-of-range values replaced from the grid and
     * the column saved.
     */
    protected void runGridding() {
        try {
            if (!validateInputs()) {
				return;
			}

            String backColumn = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            // The range must be strictly ordered: min 5 with max 5 is rejected before any table is
            // touched.
            if (minVal >= maxVal) {
                statusLabel.setText(strings[45]);
                statusLabel.setForeground(Color.red);
                return;
            }
            // Cursor type 3 is the AWT wait cursor and type 0 is the default cursor.
            setCursor(Cursor.getPredefinedCursor(3));
            GridGeometry grid = refraction.getGrid();
            // Reinitialising and clearing the shared project grid keeps samples from an earlier
            // run out of this solve.
            grid.initialize();
            grid.clear();
            int sampleCount = 0;
            if (receiverCheck.isSelected()) {
				sampleCount += addPointsInRange(refraction.receiverTable(), grid);
			}
            if (shotCheck.isSelected()) {
				sampleCount += addPointsInRange(refraction.shotTable(), grid);
			}
            // This return skips the trailing try block, so the default cursor has to be restored
            // here.
            if (sampleCount < 1) {
                statusLabel.setText(strings[50]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(0));
                return;
            }
            // The solve must follow every addPoint call; interpolateColumn then reads the solved
            // surface with valueAt.
            grid.solve(5);
            if (saveReceiverCheck.isSelected()) {
                interpolateColumn(refraction.receiverTable(), grid);
                getDatabase().saveColumn(refraction.receiverTable(), backColumn);
            }
            if (saveShotCheck.isSelected()) {
                interpolateColumn(refraction.shotTable(), grid);
                getDatabase().saveColumn(refraction.shotTable(), backColumn);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Restores the cursor after the work or after a caught exception; the earlier returns
        // happen before the wait cursor is set.
        try {
            setCursor(Cursor.getPredefinedCursor(0));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Polygon mode with a grid: samples outside the polygon are added to the grid and solved, then
     * each selected save table gets new values inside the polygon and a report file from
     * exportInterpolatedTable before its column is saved.
     */
    protected void runSmoothing() {
        try {
            if (!validateInputs()) {
				return;
			}

            String backColumn = attributeCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(3));
         
            GridGeometry grid = refraction.getGrid();
            grid.initialize();
            grid.clear();
             
            int sampleCount = 0;
            if (receiverCheck.isSelected()) {
				sampleCount += addUnmaskedPoints(refraction.receiverTable(), grid);
			}
            if (shotCheck.isSelected()) {
				sampleCount += addUnmaskedPoints(refraction.shotTable(), grid);
			}
            if (sampleCount < 1) {
                statusLabel.setText(strings[12]);
                statusLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(0));
                return;
            }
            // Uses a different solve argument than runGridding, which passes 5.
            grid.solve(1);
            if (saveReceiverCheck.isSelected()) {
                exportInterpolatedTable(refraction.receiverTable(), grid);
                getDatabase().saveColumn(refraction.receiverTable(), backColumn);
            }
            if (saveShotCheck.isSelected()) {
                exportInterpolatedTable(refraction.shotTable(), grid);
                getDatabase().saveColumn(refraction.shotTable(), backColumn);
            }
         
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(0));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Dispatches on the selected mode. In smooth mode, an unchecked preview runs the grid-based
     * runSmoothing; with preview checked, runAveragingPass runs instead. Grid mode does the same
     * with runGridding and runRangeFilterPass.
     */
    protected void runAnalysis() {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            if (!validateInputs()) {
                return;
            }
            if (smoothModeRadio.isSelected()) {
                if (!previewCheck.isSelected()) {
                    runSmoothing();
                    if (projects != null) {
                        return;
                    }
                }
                runAveragingPass();
                return;
            }
            if (!gridModeRadio.isSelected()) {
                return;
            }
            if (!previewCheck.isSelected()) {
                runGridding();
                if (projects != null) {
                    return;
                }
            }
            runRangeFilterPass();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * For each row whose value lies outside [min, max], replaces the value with the
     * distance-weighted average of in-range, unmasked samples from the selected source tables,
     * gathered by addWeightedSampleNearby.
     */
    protected void smoothInRange(Table_Abstract table) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            refraction.getPolygon();
            String column = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            int rx = table.column_indexOfColumn(strings[27]);
            int ry = table.column_indexOfColumn(strings[0]);
            int dataColumn = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataColumn);
                double ptX = table.getDouble(rowIndex, rx);
                double ptY = table.getDouble(rowIndex, ry);
                if (projects == null) {
                    return;
                }
                // Rows already inside the range are left as they are; only out-of-range rows are
                // recomputed.
                if ((value < minVal) || (value > maxVal)) {
                    weightedSum = 0.0;
                    weightTotal = 1.0E-40;
                    if (receiverCheck.isSelected()) {
                        addWeightedSampleNearby(refraction.receiverTable(), ptX, ptY);
                    }
                    if (shotCheck.isSelected()) {
						addWeightedSampleNearby(refraction.shotTable(), ptX, ptY);
					}
                    // Averages the sums built for this row; for example, two samples of 4 and 8
                    // with weights 1 and 0.5 give (4 + 4) / (1.5 + 1.0E-40) ≈ 5.33.
                    double avgValue = weightedSum / (weightTotal);
                    table.putDouble(rowIndex, dataColumn, avgValue);
                }
                if (projects == null) {
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * For each row inside the polygon, replaces the value with the distance-weighted average of
     * unmasked samples outside the polygon, gathered by addWeightedSampleInRange. Rows outside the
     * polygon keep their value.
     */
    protected void smoothInsideArea(Table_Abstract table) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            PolygonPaintable polygon = refraction.getPolygon();
            String column = attributeCombo.getSelectedString();
            Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            int xRX = table.column_indexOfColumn(strings[2]);
            int yRX = table.column_indexOfColumn(strings[5]);
            int dataColumn = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                table.getDouble(rowIndex, dataColumn);
                double ptX = table.getDouble(rowIndex, xRX);
                double ptY = table.getDouble(rowIndex, yRX);
                if (projects == null) {
                    return;
                }
                if (polygon.contains(ptX, ptY)) {
                    weightedSum = 0.0;
                    weightTotal = 1.0E-40;
                    if (receiverCheck.isSelected()) {
						addWeightedSampleInRange(refraction.receiverTable(), ptX, ptY);
					}
                    if (shotCheck.isSelected()) {
						addWeightedSampleInRange(refraction.shotTable(), ptX, ptY);
					}
                    double avgValue = weightedSum / (weightTotal);
                    table.putDouble(rowIndex, dataColumn, avgValue);
                }
                if (projects == null) {
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Preview pass for polygon mode: runs smoothInsideArea on each selected save table and saves
     * the column, with no grid involved.
     */
    protected void runAveragingPass() {
        try {
            if (!validateInputs()) {
				return;
			}

            String column = attributeCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(3));
            if (saveReceiverCheck.isSelected()) {
                smoothInsideArea(refraction.receiverTable());
                getDatabase().saveColumn(refraction.receiverTable(), column);
            }
            if (saveShotCheck.isSelected()) {
                smoothInsideArea(refraction.shotTable());
                getDatabase().saveColumn(refraction.shotTable(), column);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(0));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Preview pass for grid mode: checks the range as runGridding does, then runs smoothInRange on
     * each selected save table and saves the column.
     */
    protected void runRangeFilterPass() {
        try {
            if (!validateInputs()) {
				return;
			}

            String column = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            if (minVal >= maxVal) {
                statusLabel.setText(strings[55]);
                statusLabel.setForeground(Color.red);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(3));
            if (saveReceiverCheck.isSelected()) {
                smoothInRange(refraction.receiverTable());
                getDatabase().saveColumn(refraction.receiverTable(), column);
            }
            if (saveShotCheck.isSelected()) {
                smoothInRange(refraction.shotTable());
                getDatabase().saveColumn(refraction.shotTable(), column);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            setCursor(Cursor.getPredefinedCursor(0));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds to the shared sums every unmasked sample that lies outside the polygon, so values
     * inside the area are estimated only from the points around it.
     */
    protected void addWeightedSampleInRange(Table_Abstract table, double xPos, double yPos) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            String column = attributeCombo.getSelectedString();
            PolygonPaintable polygon = refraction.getPolygon();
            int xPosRX = table.column_indexOfColumn(strings[27]);
            int yPosRX = table.column_indexOfColumn(strings[0]);
            int maskCol = table.column_indexOfColumn(strings[17]);
            int dataCol = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataCol);
                double rxPtX = table.getDouble(rowIndex, xPosRX);
                double rxPtY = table.getDouble(rowIndex, yPosRX);
                if (projects == null) {
                    return;
                }
                // Only points outside the polygon and not masked contribute.
                if (!polygon.contains(rxPtX, rxPtY) && !table.getBool(rowIndex, maskCol)) {
                    double dx = xPos - rxPtX;
                    double dy = yPos - rxPtY;
                    final double WEIGHT_SCALE = 10.0;
                    // The weight falls off with squared distance: distance 0 gives 1, dx 3 and dy
                    // 1 (squared distance 10) give 0.5, and a squared distance of 90 gives 0.1.
                    double weight = WEIGHT_SCALE / (WEIGHT_SCALE + dx * dx + dy * dy);
                    weightedSum += weight * value;
                    weightTotal += weight;
                }
                if (projects == null) {
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds to the shared sums every unmasked sample whose value lies within [min, max], weighted
     * by distance from the target point as in addWeightedSampleInRange; it reads its mask flag
     * from a different column name than that method.
     */
    protected void addWeightedSampleNearby(Table_Abstract table, double xPos, double yPos) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            String column = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            int xPosRX = table.column_indexOfColumn(strings[27]);
            int yPosRX = table.column_indexOfColumn(strings[0]);
            int maskCol = table.column_indexOfColumn(strings[37]);
            int dataCol = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataCol);
                if (projects == null) {
                    return;
                }
                // Both bounds are inclusive here, matching addPointsInRange, so exactly the values
                // smoothInRange leaves alone serve as samples.
                if ((value >= minVal) && (value <= maxVal) && !table.getBool(rowIndex, maskCol)) {
                    double dx = xPos - table.getDouble(rowIndex, xPosRX);
                    double dy = yPos - table.getDouble(rowIndex, yPosRX);
                    final double WEIGHT_SCALE = 10.0;
                    double weight = WEIGHT_SCALE / (WEIGHT_SCALE + dx * dx + dy * dy);
                    weightedSum += weight * value;
                    weightTotal += weight;
                }
                if (projects == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Replaces each value outside [min, max] with the solved grid's value at the row's
     * coordinates; values inside the range are kept.
     */
    protected void interpolateColumn(Table_Abstract table, GridGeometry grid) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            String column = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            int rx = table.column_indexOfColumn(strings[27]);
            int ry = table.column_indexOfColumn(strings[0]);
            int dataColumn = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataColumn);
                if (projects == null) {
                    return;
                }
                if ((value < minVal) || (value > maxVal)) {
                    double pt_x = table.getDouble(rowIndex, rx);
                    double pt_y = table.getDouble(rowIndex, ry);
                    // valueAt returns a float, which is widened to double when written back, so
                    // replaced values carry only float precision.
                    float interpolated = grid.valueAt(pt_x, pt_y);
                    table.putDouble(rowIndex, dataColumn, interpolated);
                }
                if (projects == null) {
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Overwrites the value of every row inside the polygon with the grid value. Each changed row
     * is also appended to a new in-memory table holding receiver, shot, coordinates, the new
     * value, the original value and their difference, and that table is exported under the project
     * path.
     */
    protected void exportInterpolatedTable(Table_Abstract table, GridGeometry grid) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            PolygonPaintable polygon = refraction.getPolygon();
            String column = attributeCombo.getSelectedString();
            String tableName = table.name();
            Table_Abstract dstTable = new Table_Memory();
            dstTable.setName(tableName);
            // Both indexes stay -9999 when the source column is absent, so the dstSourceCol >= 0
            // test below skips copying it.
            int sourceCol = (-9999);
            int dstSourceCol = (-9999);
            int dstReceiverCol = dstTable.column_append((strings[46]), DataType.Int);
            int dstShotCol = dstTable.column_append((strings[51]), DataType.Int);
            int dstValCol_Interp = dstTable.column_append(column, DataType.Double);
            // The original value goes in a column named after the attribute plus a fixed suffix,
            // so it sits next to the new value.
            int dstOriginalCol = dstTable.column_append(column + (strings[9]), DataType.Double);
            int dstDiffCol = dstTable.column_append((strings[18]), DataType.Double);
            int xCol = dstTable.column_append((strings[27]), DataType.Double);
            int yCol = dstTable.column_append((strings[0]), DataType.Double);
            if (table.column_exists(strings[28])) {
                sourceCol = table.column_indexOfColumn(strings[29]);
                dstSourceCol = dstTable.column_append((strings[29]), DataType.Int);
            }
            int receiverCol = table.column_indexOfColumn(strings[10]);
            int shotCol = table.column_indexOfColumn(strings[36]);
            int ptXCol = table.column_indexOfColumn(strings[27]);
            int ptYCol = table.column_indexOfColumn(strings[0]);
            int dataCol = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataCol);
                double ptX = table.getDouble(rowIndex, ptXCol);
                double ptY = table.getDouble(rowIndex, ptYCol);
                if (projects == null) {
                    return;
                }
                if (polygon.contains(ptX, ptY)) {
                    float interpolated = grid.valueAt(ptX, ptY);
                    table.putDouble(rowIndex, dataCol, interpolated);
                    int receiver = table.getInt(rowIndex, receiverCol);
                    int shot = table.getInt(rowIndex, shotCol);
                    int dstRow = dstTable.row_increment();
                    dstTable.putInt(dstRow, dstReceiverCol, receiver);
                    dstTable.putInt(dstRow, dstShotCol, shot);
                    dstTable.putDouble(dstRow, xCol, ptX);
                    dstTable.putDouble(dstRow, yCol, ptY);
                    dstTable.putDouble(dstRow, dstValCol_Interp, interpolated);
                    dstTable.putDouble(dstRow, dstOriginalCol, value);
                    // The difference is the new value minus the original; for example, an original
                    // of 12.0 replaced by 10.5 gives -1.5.
                    dstTable.putDouble(dstRow, dstDiffCol, interpolated - value);
                    if (dstSourceCol >= 0) {
                        int sourceId = table.getInt(rowIndex, sourceCol);
                        dstTable.putInt(dstRow, dstSourceCol, sourceId);
                    }
                }
                if (projects == null) {
                    break;
                }
            }

            // The export path is the project path, then the table name, then a fixed suffix, so
            // the receiver and shot reports get separate files.
            String csvPath = refraction.projectPath();
            csvPath += "" + tableName;
            csvPath += strings[8];
            dstTable.exportColumn(csvPath);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds every row outside the polygon to the grid with weight 1 and returns how many rows were
     * added. Here the polygon alone acts as the mask; no mask column is read.
     */
    protected int addUnmaskedPoints(Table_Abstract table, GridGeometry grid) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            int sampleCount = 0;
            PolygonPaintable polygon = refraction.getPolygon();
            String column = attributeCombo.getSelectedString();
            int xRX = table.column_indexOfColumn(strings[27]);
            int yRX = table.column_indexOfColumn(strings[0]);
            int dataColumn = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double ptX = table.getDouble(rowIndex, xRX);
                double ptY = table.getDouble(rowIndex, yRX);
                double value = table.getDouble(rowIndex, dataColumn);
                boolean isMasked = polygon.contains(ptX, ptY);
                if (projects == null) {
                    return isMasked ? 1 : 0;
                }
                if (!isMasked) {
                    grid.addPoint(ptX, ptY, (float) value, 1.0f);
                    sampleCount++;
                }
                if (projects == null) {
                    break;
                }
            }
            return sampleCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Adds to the grid each unmasked row whose value lies within [min, max], with weight 1, and
     * returns the count; runGridding treats a total below 1 as having nothing to solve.
     */
    protected int addPointsInRange(Table_Abstract table, GridGeometry grid) {
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            int sampleCount = 0;
            PolygonPaintable polygon = refraction.getPolygon();
            boolean isAnalysisMode = smoothModeRadio.isSelected() && polygon.isValid();
            String column = attributeCombo.getSelectedString();
            double minVal = Tools_Widget.extractDouble(minValueField, 0.0, -1.0E30, 1.0E30);
            double maxVal = Tools_Widget.extractDouble(maxValueField, 0.0, -1.0E30, 1.0E30);
            int xRX = table.column_indexOfColumn(strings[27]);
            int yRX = table.column_indexOfColumn(strings[0]);
            int maskCol = table.column_indexOfColumn(strings[17]);
            int dataColumn = table.column_indexOfColumn(column);
            for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
                double value = table.getDouble(rowIndex, dataColumn);
                // Three-way comparison with min: 1 above, 0 equal, -1 below. NaN compares neither
                // greater nor equal, so it gets -1 and is never added.
                int comparison = value > minVal ? 1 : value == minVal ? 0 : -1;
                if (projects == null) {
                    return comparison;
                }
                // With min 0 and max 10, the values 0 and 10 are accepted and -0.1 is not; a row
                // whose mask cell is true is skipped whatever its value.
                if (comparison >= 0 && (value <= maxVal) && !table.getBool(rowIndex, maskCol)) {
                    double ptX = table.getDouble(rowIndex, xRX);
                    double ptY = table.getDouble(rowIndex, yRX);
                    grid.addPoint(ptX, ptY, (float) value, 1.0f);
                    sampleCount++;
                }
                if (projects == null) {
                    return sampleCount;
                }
            }
            return sampleCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Disables OK first and re-enables it only when every check passes. The checks run in order:
     * at least one save target, at least one data source, an enabled attribute list, and an
     * attribute that is not one of the reserved column names. The first failing check sets a red
     * status message.
     */
    protected boolean validateInputs() {
        try {
            boolean dataEnabled = receiverCheck.isSelected() || shotCheck.isSelected();
            boolean exportEnabled = saveReceiverCheck.isSelected() || saveShotCheck.isSelected();
            okButton.setEnabled(false);
            if (!exportEnabled) {
                statusLabel.setText(strings[48]);
                statusLabel.setForeground(Color.red);
                return false;
            } else if (!dataEnabled) {
                statusLabel.setText(strings[11]);
                statusLabel.setForeground(Color.red);
                return false;
            } else if (!attributeCombo.isEnabled()) {
                statusLabel.setText(strings[52]);
                statusLabel.setForeground(Color.red);
                return false;
            } else {
                String attribute = attributeCombo.getSelectedString();
                // The reserved names, compared case-insensitively, include the names the passes
                // use to look up the X and Y coordinates and the receiver and shot identifiers;
                // rewriting one of them would corrupt the data the passes rely on.
                boolean isAltColumn = (attribute.equalsIgnoreCase(strings[27]) || attribute.equalsIgnoreCase(strings[0]) || attribute
                        .equalsIgnoreCase(strings[10]) || attribute.equalsIgnoreCase(strings[36]) || attribute.equalsIgnoreCase(strings[23]) || attribute
                        .equalsIgnoreCase(strings[24]) || attribute.equalsIgnoreCase(strings[49]));
                if (isAltColumn) {
                    statusLabel.setText(strings[57]);
                    statusLabel.setForeground(Color.red);
                    return false;
                } else {
                    statusLabel.setText(strings[21]);
                    statusLabel.setForeground(Color.blue);
                    okButton.setEnabled(true);
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Fetches the database from the project singleton on each call; if that throws, the error is
     * logged and null is returned.
     */
    protected Database getDatabase() {
        try {
            RefractionProject refraction = RefractionProject.getInstance();
            return refraction.getDatabase();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Called when the attribute combo's selection changes; revalidating keeps the OK button and
     * the status label in step with the new attribute.
     */
    public void handleGenericObjectListener(Object sender, Object e) {
        try {
            validateInputs();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // On every action event, first syncs the min/max fields and the hint label with the
        // selected mode, then routes by source. The grid radio sets its own hint, any of the four
        // checkboxes rebuilds the attribute list, OK runs the analysis and Cancel disposes the
        // dialog.
        RefractionProject[] projects = ColumnMappingDialog.ColumnSpec.getDatabase();
        try {
            minValueField.setEnabled(gridModeRadio.isSelected());
            maxValueField.setEnabled(gridModeRadio.isSelected());
            if (gridModeRadio.isSelected()) {
                hintLabel.setText(strings[56]);
            }
            if (!gridModeRadio.isSelected() || projects == null) {
                hintLabel.setText(strings[30]);
                hintLabel.setForeground(Color.red);
            }
            if (event.getSource() == gridModeRadio) {
                // This overrides the hint set a few lines above when the grid radio itself fired
                // the event.
                hintLabel.setText(strings[6]);
            } else {
                if (event.getSource() == receiverCheck || event.getSource() == saveReceiverCheck || event
                        .getSource() == shotCheck || event.getSource() == saveShotCheck) {
                    // Changing a source or save checkbox changes which tables' columns are valid,
                    // so the list is rebuilt, and that also revalidates.
                    refreshAttributeList();
                }
                if (event.getSource() == okButton) {
                    runAnalysis();
                } else {
                    if (event.getSource() == cancelButton) {
                        this.dispose();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
