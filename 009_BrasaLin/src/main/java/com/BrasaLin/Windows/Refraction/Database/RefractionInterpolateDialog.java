/*
 * Provides a modal Swing dialog that rewrites one chosen column of the project's receiver and shot
 * tables and pushes the changed column to the project database. It can do this in two ways: by
 * gridding surrounding samples, or by inverse-distance weighting over other rows. Check boxes pick
 * which tables supply samples and which get updated, and each change to them re-lists the
 * selectable columns and re-runs validateInputs, the only place that enables OK. OK goes through
 * runSelected to one of four workflows, chosen by the mode radio buttons and the force check box.
 * The grid workflows share the project's BinGrid; the weighted workflows share the weightedTotal
 * and weightTotal fields, which are reset before each target row is accumulated.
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
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;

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
 * Acts as its own event handler, taking Swing action events from its buttons and check boxes and
 * generic listener calls from the column combo.
 */
public class RefractionInterpolateDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    /**
     * Project singleton that supplies the receiver and shot tables, polygon, bin grid, project
     * path and database used by the workflows below.
     */
    protected RefractionProject model;

    protected JButton cancelButton         = new JButton(strings[ 52 ]);
    protected JButton okButton             = new JButton(strings[ 22 ]);
    /**
     * Marks the shot table as an update target; refreshColumns also counts it when deciding which
     * column list to show.
     */
    protected JCheckBox shotUpdateCheck    = new JCheckBox(strings[ 1 ]);
    /**
     * Marks the receiver table as an update target; like shotUpdateCheck, it also affects the
     * column list.
     */
    protected JCheckBox receiverUpdateCheck= new JCheckBox(strings[ 6 ]);
    /**
     * Marks shot rows as samples for the grid or for the weighted sums.
     */
    protected JCheckBox shotCheck          = new JCheckBox(strings[ 29 ]);
    /**
     * Marks receiver rows as samples for the grid or for the weighted sums.
     */
    protected JCheckBox receiverCheck      = new JCheckBox(strings[ 8 ]);
    /**
     * When selected, runSelected takes a row-by-row weighted path instead of a grid path.
     */
    protected JCheckBox forceCheck         = new JCheckBox(strings[ 33 ]);
    /**
     * Holds the column that is read as sample values and overwritten in target rows; it is
     * disabled when the check boxes give no column list.
     */
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();

    /**
     * Range mode compares values against minField and maxField; filter mode compares positions
     * against the project polygon.
     */
    protected JRadioButton rangeRadio      = new JRadioButton(strings[ 9 ]);
    protected JRadioButton filterRadio     = new JRadioButton(strings[ 35 ]);
    protected ButtonGroup modeGroup        = new ButtonGroup();
    protected LinearLayoutWidget optionsPanel;
    protected JLabel hintLabel             = new JLabel(" ");
    /**
     * The min and max fields are enabled only while rangeRadio is selected; actionPerformed keeps
     * them in step.
     */
    protected JTextField minField          = new JTextField(strings[ 28 ]);
    protected JTextField maxField          = new JTextField(strings[ 42 ]);
    protected JLabel messageLabel          = new JLabel(strings[ 56 ]);

    /**
     * Running sums for the inverse-distance mean of one target row: the accumulate methods add
     * weight*value here and weight to weightTotal, and the caller divides the two.
     */
    protected double weightedTotal         = 0;
    protected double weightTotal           = 0;

    /**
     * Builds a vertical stack of titled groups (source tables, column, mode, options, update
     * targets) plus the force check, with OK and Cancel centred between two stretches below; an
     * exception during setup is reported to ExceptionMonitor and leaves the dialog partly built.
     */
    public RefractionInterpolateDialog()
    {
        try {
            model               = RefractionProject.getInstance();
            model.getPolygon();
            getContentPane().setLayout( new BorderLayout() );
            LinearLayoutWidget allList=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                              3,null);
            LinearLayoutWidget linearLayoutList=allList.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                                                 3,strings[ 50 ],0);
            linearLayoutList.addComponent(shotCheck,0);
            linearLayoutList.addComponent(receiverCheck,0);
            shotCheck.addActionListener( this );
            // All four table checks start selected, so by default both tables are sources and
            // targets and the combo lists the columns they share.
            shotCheck.setSelected( true );
            receiverCheck.addActionListener( this );
            receiverCheck.setSelected( true );
            linearLayoutList=allList.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                              3,strings[ 4 ],0);
            linearLayoutList.addComponent(columnCombo,0);
            linearLayoutList.addComponent(messageLabel,0);
            columnCombo.listener().addListener( this );
            columnCombo.setPreferredSelected( strings[ 11 ] );
            linearLayoutList=allList.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                              3,strings[ 38 ],0);
            linearLayoutList.addComponent(rangeRadio,0);
            linearLayoutList.addComponent(filterRadio,0);
            filterRadio.addActionListener( this );
            rangeRadio.addActionListener( this );
            modeGroup.add( rangeRadio );
            modeGroup.add( filterRadio );
            // Range mode is the default; filter mode is offered only with a valid polygon, because
            // its workflows test rows against that polygon.
            rangeRadio.setSelected( true );
            filterRadio.setEnabled( model.getPolygon().isValid() );
            optionsPanel=allList.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                          3,strings[ 39 ],0);
            optionsPanel.addComponent(new JLabel(strings[ 17 ]),0);
            optionsPanel.addComponent(hintLabel,0);
            // Grid rows 0 and 1 hold the min and max labels with their fields.
            GridLayoutWidget gridLayoutList=optionsPanel.createGridLayoutWidget(3,0);
            gridLayoutList.addSimple(0,new JLabel(strings[ 2 ]),minField);
            gridLayoutList.addSimple(1,new JLabel(strings[ 26 ]),maxField);
            linearLayoutList=allList.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                              3,strings[ 21 ],0);
            linearLayoutList.addComponent(shotUpdateCheck,0);
            linearLayoutList.addComponent(receiverUpdateCheck,0);
            shotUpdateCheck.addActionListener( this );
            shotUpdateCheck.setSelected( true );
            receiverUpdateCheck.addActionListener( this );
            receiverUpdateCheck.setSelected( true );
            allList.addComponent(forceCheck,0);

            LinearLayoutWidget linearLayoutList2=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,
                                                                       3,null);
            linearLayoutList2.addStretch( 10 );
            linearLayoutList2.addComponent(okButton,0);
            linearLayoutList2.addComponent(cancelButton,0);
            linearLayoutList2.addStretch( 10 );
            okButton.addActionListener( this );
            cancelButton.addActionListener( this );

            getContentPane().add( allList,strings[ 31 ] );
            getContentPane().add( linearLayoutList2,strings[ 34 ] );

            // Application modality makes setVisible(true) below block until the dialog is disposed
            // by Cancel or by closing the window.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();

            // Runs after pack so the combo gets its first column list and the OK button its first
            // enabled state from validateInputs.
            refreshColumns();
            setTitle( strings[ 51 ] );
            setLocationRelativeTo( null );
            setVisible( true );
            requestFocus();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * A table counts as needed when it is either a sample source or an update target. Shot only
     * lists one table's columns, receiver only lists the other's, and both asks the database for
     * the columns the two tables share.
     */
    protected void refreshColumns()
    {
        try {
            boolean needsReceiver         = receiverCheck.isSelected() || receiverUpdateCheck.isSelected();
            boolean needsShot             = shotCheck.isSelected() || shotUpdateCheck.isSelected();
            ArrayList<String> columnNames = null;
            if( needsShot && !needsReceiver ) {
                columnNames = getDataSource().columnNames( strings[ 0 ] );
            }
            if( !needsShot && needsReceiver ) {
                columnNames = getDataSource().columnNames( strings[ 32 ] );
            }
            // With both tables involved, only columns present in both are offered, so the chosen
            // column can be read and written in either.
            if( needsShot && needsReceiver ) {
                columnNames = getDataSource().commonColumnNames( strings[ 54 ], strings[ 36 ] );
            }
            // With neither table involved, columnNames stays null and the combo is disabled while
            // keeping its old entries; validateInputs then reports this.
            columnCombo.setEnabled( columnNames!=null );
            if( columnNames!=null ) {
                columnCombo.setStringArray( columnNames );
            }
            validateInputs();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Grid path for range mode. In-range, unflagged samples from the source tables are binned and
     * the grid is interpolated. Target rows whose value lies outside [min, max] then take the grid
     * value at their position, and the column is written to the database. Example with min 0 and
     * max 100: a sample of 40 feeds the grid, and a target row holding 250 is overwritten with the
     * grid value at its x and y.
     */
    protected void runFilter()
    {
        try {
            if (!validateInputs()) {
                return;
            }
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            // Equal bounds are rejected too, so min 5 with max 5 stops here with a message.
            if(min>=max)
            {
                messageLabel.setText(strings[ 57 ]);
                messageLabel.setForeground(Color.red);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The shared project grid is reset and cleared first, so bins from an earlier run do
            // not mix into this one.
            BinGrid binGrid=model.getBinGrid();
            binGrid.reset();
            binGrid.clear();
            int sampledRows=0;
            if(receiverCheck.isSelected())
            {
                sampledRows+=fillSampledCells(model.receiverTable(),binGrid);
            }
            if(shotCheck.isSelected())
            {
                sampledRows+=fillSampledCells(model.shotTable(),binGrid);
            }
            // With no in-range samples there is nothing to interpolate; the cursor is restored
            // here because this return skips the restore at the end of the method.
            if(sampledRows<1)
            {
                messageLabel.setText(strings[ 55 ]);
                messageLabel.setForeground(Color.red);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            binGrid.interpolate(5);
            // Sources and targets are chosen independently, so a table's rows can be rewritten
            // even when that table supplied no samples.
            if(receiverUpdateCheck.isSelected())
            {
                applyGridValues(model.receiverTable(),binGrid);
                getDataSource().updateColumn(model.receiverTable(),valueColumn);
            }
            if(shotUpdateCheck.isSelected())
            {
                applyGridValues(model.shotTable(),binGrid);
                getDataSource().updateColumn(model.shotTable(),valueColumn);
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
     * Grid path that fills the polygon interior. Each row of the source tables lying outside the
     * polygon is binned, whatever its value. The grid is then interpolated, and
     * exportDifferenceTable overwrites each target row inside the polygon and writes a file of old
     * and new values before the column is pushed to the database.
     */
    protected void runInterpolate()
    {
        try {
            if (!validateInputs()) {
                return;
            }
            String valueColumn=columnCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            BinGrid binGrid=model.getBinGrid();
            binGrid.reset();
            binGrid.clear();
            int remainingRows=0;
            if(receiverCheck.isSelected())
            {
                remainingRows+=fillUnsampledCells(model.receiverTable(),binGrid);
            }
            if(shotCheck.isSelected())
            {
                remainingRows+=fillUnsampledCells(model.shotTable(),binGrid);
            }
            // Zero rows outside the polygon would leave the grid empty, so the run stops with a
            // message.
            if(remainingRows<1)
            {
                messageLabel.setText(strings[ 5 ]);
                messageLabel.setForeground(Color.red);
                return;
            }
            binGrid.interpolate(1);
            if(receiverUpdateCheck.isSelected())
            {
                exportDifferenceTable(model.receiverTable(),binGrid);
                getDataSource().updateColumn(model.receiverTable(),valueColumn);
            }
            if(shotUpdateCheck.isSelected())
            {
                exportDifferenceTable(model.shotTable(),binGrid);
                getDataSource().updateColumn(model.shotTable(),valueColumn);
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
     * Dispatches OK by mode and force. Filter mode runs filterBothTables with force and
     * runInterpolate without it. Range mode runs interpolateBothTables with force and runFilter
     * without it. Each of the four targets also validates on its own, so this check only stops
     * early.
     */
    protected void runSelected()
    {
        try {
            if (!validateInputs()) {
                return;
            }
            if (filterRadio.isSelected()) {
                if (forceCheck.isSelected()) {
                    filterBothTables();
                } else {
                    runInterpolate();
                }
            } else if (rangeRadio.isSelected()) {
                if (forceCheck.isSelected()) {
                    interpolateBothTables();
                } else {
                    runFilter();
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Weighted replacement of one target table in range mode. For each row whose value is below
     * min or above max, it sums inverse-distance weights over in-range, unflagged samples of the
     * selected source tables and stores the weighted mean in place.
     */
    protected void interpolateTable(Table_Abstract table)
    {
        try {
            model.getPolygon();
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            int xColumnIndex=table.column_indexOfColumn(strings[ 18 ]);
            int yColumnIndex=table.column_indexOfColumn(strings[ 16 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double value=table.getDouble(rowIndex,valueColumnIndex);
                double xValue=table.getDouble(rowIndex,xColumnIndex);
                double yValue=table.getDouble(rowIndex,yColumnIndex);
                // With min 0 and max 100, a value of 120 or -3 goes on to be replaced, while 50 is
                // kept; a NaN value fails both comparisons and is kept as well.
                if(!(value<min||value>max))
                {
                    continue;
                }
                // Starting the weight sum at 1e-40 keeps the division defined: if no sample
                // qualifies, the row gets 0/1e-40, which is 0.
                weightedTotal=0.0;
                weightTotal=1e-40;
                if(receiverCheck.isSelected())
                {
                    accumulateInRange(model.receiverTable(),xValue,yValue);
                }
                if(shotCheck.isSelected())
                {
                    accumulateInRange(model.shotTable(),xValue,yValue);
                }
                double interpolatedValue=weightedTotal/weightTotal;
                // The new value is written at once, so it can be read as a sample by later rows of
                // this pass and by the shot pass that follows.
                table.putDouble(rowIndex,valueColumnIndex,interpolatedValue);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Weighted replacement of one target table in filter mode. Each row whose position lies inside
     * the polygon gets the inverse-distance mean of unflagged sample rows outside the polygon from
     * the selected source tables. Rows outside the polygon keep their value.
     */
    protected void filterTable(Table_Abstract table)
    {
        try {
            PolygonShape polygon=model.getPolygon();
            String valueColumn=columnCombo.getSelectedString();
            Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            int xColumnIndex=table.column_indexOfColumn(strings[ 18 ]);
            int yColumnIndex=table.column_indexOfColumn(strings[ 16 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                table.getDouble(rowIndex,valueColumnIndex);
                double xValue=table.getDouble(rowIndex,xColumnIndex);
                double yValue=table.getDouble(rowIndex,yColumnIndex);
                if(!polygon.contains(xValue,yValue))
                {
                    continue;
                }
                // Reset for each row, as in interpolateTable, so sums from the previous row are
                // dropped.
                weightedTotal=0.0;
                weightTotal=1e-40;
                if(receiverCheck.isSelected())
                {
                    accumulateNear(model.receiverTable(),xValue,yValue);
                }
                if(shotCheck.isSelected())
                {
                    accumulateNear(model.shotTable(),xValue,yValue);
                }
                double filteredValue=weightedTotal/weightTotal;
                table.putDouble(rowIndex,valueColumnIndex,filteredValue);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs filterTable on each selected target table and writes that table's column to the
     * database, handling the receiver table before the shot table.
     */
    protected void filterBothTables()
    {
        try {
            if (!validateInputs()) {
                return;
            }
            String valueColumn=columnCombo.getSelectedString();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if(receiverUpdateCheck.isSelected())
            {
                filterTable(model.receiverTable());
                getDataSource().updateColumn(model.receiverTable(),valueColumn);
            }
            if(shotUpdateCheck.isSelected())
            {
                filterTable(model.shotTable());
                getDataSource().updateColumn(model.shotTable(),valueColumn);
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
     * Range-mode weighted path: after checking that min is below max, it runs interpolateTable on
     * the receiver table and then on the shot table as selected, writing each column back once its
     * table is done.
     */
    protected void interpolateBothTables()
    {
        try {
            if (!validateInputs()) {
                return;
            }
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            if(min>=max)
            {
                messageLabel.setText(strings[ 19 ]);
                messageLabel.setForeground(Color.red);
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if(receiverUpdateCheck.isSelected())
            {
                interpolateTable(model.receiverTable());
                getDataSource().updateColumn(model.receiverTable(),valueColumn);
            }
            if(shotUpdateCheck.isSelected())
            {
                interpolateTable(model.shotTable());
                getDataSource().updateColumn(model.shotTable(),valueColumn);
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
     * Adds one source table's share to the running sums for a target point. Samples inside the
     * polygon, or with the exclude flag set, are skipped, so only values from outside the edited
     * area feed the mean.
     */
    protected void accumulateNear(Table_Abstract table,
                                  double xValue,
                                  double yValue)
    {
        try {
            String valueColumn=columnCombo.getSelectedString();
            PolygonShape polygon=model.getPolygon();
            int pickField2Index=table.column_indexOfColumn(strings[ 53 ]);
            int pickField3Index=table.column_indexOfColumn(strings[ 44 ]);
            int excludeFlagIndex=table.column_indexOfColumn(strings[ 27 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double sampleValue=table.getDouble(rowIndex,valueColumnIndex);
                double sampleX=table.getDouble(rowIndex,pickField2Index);
                double sampleY=table.getDouble(rowIndex,pickField3Index);
                if(polygon.contains(sampleX,sampleY)||table.getBool(rowIndex,excludeFlagIndex))
                {
                    continue;
                }
                // Inverse-distance weight of this sample
                final double SQUARED_INFLUENCE_DISTANCE=10;
                double deltaX=xValue-sampleX;
                double deltaY=yValue-sampleY;
                double squaredDistance=deltaX*deltaX+deltaY*deltaY;
                // Weight falls from 1 at zero distance to 0.5 at squared distance 10. For a sample
                // 3 units east and 1 north, the squared distance is 9+1=10 and the weight is
                // 10/20=0.5; at squared distance 90 it is 10/100=0.1.
                double weight=SQUARED_INFLUENCE_DISTANCE/(SQUARED_INFLUENCE_DISTANCE+squaredDistance);
                weightedTotal+=weight*sampleValue;
                weightTotal+=weight;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Same weighting as accumulateNear, but samples are filtered by value instead of position:
     * samples below min, above max, or flagged are skipped wherever they lie.
     */
    protected void accumulateInRange(Table_Abstract table,
                                     double xValue,
                                     double yValue)
    {
        try {
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            int pickField2Index=table.column_indexOfColumn(strings[ 18 ]);
            int pickField3Index=table.column_indexOfColumn(strings[ 16 ]);
            int excludeFlagIndex=table.column_indexOfColumn(strings[ 14 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double sampleValue=table.getDouble(rowIndex,valueColumnIndex);
                // Written with negations so a NaN sample fails both comparisons and is skipped.
                if(!(sampleValue>=min)||!(sampleValue<=max)||
                    table.getBool(rowIndex,excludeFlagIndex))
                {
                    continue;
                }
                double deltaX=xValue-table.getDouble(rowIndex,pickField2Index);
                double deltaY=yValue-table.getDouble(rowIndex,pickField3Index);
                // Inverse-distance weight of this sample
                final double SQUARED_INFLUENCE_DISTANCE=10;
                double squaredDistance=deltaX*deltaX+deltaY*deltaY;
                double weight=SQUARED_INFLUENCE_DISTANCE/(SQUARED_INFLUENCE_DISTANCE+squaredDistance);
                weightedTotal+=weight*sampleValue;
                weightTotal+=weight;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Overwrites each row whose value lies outside [min, max] with the grid value at its
     * coordinates; in-range and NaN rows are kept.
     */
    protected void applyGridValues(Table_Abstract table,BinGrid binGrid)
    {
        try {
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            int xColumnIndex=table.column_indexOfColumn(strings[ 18 ]);
            int yColumnIndex=table.column_indexOfColumn(strings[ 16 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double value=table.getDouble(rowIndex,valueColumnIndex);
                if(!(value<min)&&!(value>max))
                {
                    continue;
                }
                double xValue=table.getDouble(rowIndex,xColumnIndex);
                double yValue=table.getDouble(rowIndex,yColumnIndex);
                // The grid returns a float, so a replaced value carries float precision once
                // stored as a double.
                float  newValue=binGrid.valueAt(xValue,yValue);
                table.putDouble(rowIndex,valueColumnIndex,newValue);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * For each row inside the polygon, it overwrites the value column with the grid value and
     * appends a record to an in-memory table. The record holds the two integer columns copied from
     * the row, the new value, the original value, their difference, and the coordinates. That
     * table is then exported to a file under the project path.
     */
    protected void exportDifferenceTable(Table_Abstract table,BinGrid binGrid)
    {
        try {
            PolygonShape polygon=model.getPolygon();
            String valueColumn=columnCombo.getSelectedString();
            String tableName=table.name();
            // The in-memory table takes the source table's name, which also forms the output file
            // name.
            Table_Abstract differenceTable=new Table_Memory();
            differenceTable.setName(tableName);
            // -9999 marks the optional extra column as absent; the copy further down runs only
            // when that column was appended and so has a non-negative index.
            int valueColumnIndex=-9999;
            int field1Index=differenceTable.column_append(strings[ 40 ],DataType.Int);
            int field2Index=differenceTable.column_append(strings[ 24 ],DataType.Int);
            int field3Index=differenceTable.column_append(valueColumn,DataType.Double);
            int field4Index=differenceTable.column_append(valueColumn+strings[ 49 ],DataType.Double);
            int diffFieldIndex=differenceTable.column_append(strings[ 20 ],DataType.Double);
            int field5Index=differenceTable.column_append(strings[ 18 ],DataType.Double);
            int field6Index=differenceTable.column_append(strings[ 16 ],DataType.Double);
            int inputColumnIndex2=-9999;
            if(table.column_exists(strings[ 37 ]))
            {
                inputColumnIndex2=table.column_indexOfColumn(strings[ 47 ]);
                valueColumnIndex=differenceTable.column_append(strings[ 47 ],DataType.Int);
            }
            int inputFieldIndex1=table.column_indexOfColumn(strings[ 40 ]);
            int inputFieldIndex2=table.column_indexOfColumn(strings[ 24 ]);
            int inputFieldIndex3=table.column_indexOfColumn(strings[ 18 ]);
            int inputFieldIndex4=table.column_indexOfColumn(strings[ 16 ]);
            int inputValueIndex=table.column_indexOfColumn(valueColumn);
            int    rowIndex      =-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double originalValue=table.getDouble(rowIndex,inputValueIndex);
                double rowX=table.getDouble(rowIndex,inputFieldIndex3);
                double rowY=table.getDouble(rowIndex,inputFieldIndex4);
                if(!polygon.contains(rowX,rowY))
                {
                    continue;
                }
                // Rows inside the polygon get the grid value written into the source table itself
                // and are recorded in the in-memory table; rows outside are neither changed nor
                // listed.
                float  newValue=binGrid.valueAt(rowX,rowY);
                table.putDouble(rowIndex,inputValueIndex,newValue);
                int field1Value=table.getInt(rowIndex,inputFieldIndex1);
                int field2Value=table.getInt(rowIndex,inputFieldIndex2);
                int  differenceRowIndex=differenceTable.row_increment();
                differenceTable.putInt(differenceRowIndex,field1Index,field1Value);
                differenceTable.putInt(differenceRowIndex,field2Index,field2Value);
                differenceTable.putDouble(differenceRowIndex,field5Index,rowX);
                differenceTable.putDouble(differenceRowIndex,field6Index,rowY);
                differenceTable.putDouble(differenceRowIndex,field3Index,newValue);
                differenceTable.putDouble(differenceRowIndex,field4Index,originalValue);
                // Example: an original of 12.0 and a grid value of 10.5 give a difference of -1.5.
                differenceTable.putDouble(differenceRowIndex,diffFieldIndex,newValue-originalValue);
                if(valueColumnIndex>=0)
                {
                    differenceTable.putInt(differenceRowIndex,valueColumnIndex,
                                           table.getInt(rowIndex,inputColumnIndex2));
                }
            }
            // The path joins the project path, the table name and a suffix from the string table
            // with no separator added, so each target table gets its own file.
            String outputFilePath=model.projectPath()+""+tableName+strings[ 7 ];
            differenceTable.exportColumn(outputFilePath);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Bins each row outside the polygon with weight 1, ignoring the value range and the exclude
     * flag, and returns how many rows it added; an exception yields 0, which runInterpolate treats
     * the same as finding no rows.
     */
    protected int fillUnsampledCells(Table_Abstract table,BinGrid binGrid)
    {
        try {
            int  drawnRows=0;
            PolygonShape polygon=model.getPolygon();
            String valueColumn=columnCombo.getSelectedString();
            int xColumnIndex=table.column_indexOfColumn(strings[ 18 ]);
            int yColumnIndex=table.column_indexOfColumn(strings[ 16 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double xValue=table.getDouble(rowIndex,xColumnIndex);
                double yValue=table.getDouble(rowIndex,yColumnIndex);
                double value=table.getDouble(rowIndex,valueColumnIndex);
                boolean inside=polygon.contains(xValue,yValue);
                if(!inside)
                {
                    binGrid.addValue(xValue,yValue,(float)value,1);
                    drawnRows++;
                }
            }
            return drawnRows;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Bins rows whose value lies within [min, max] and whose exclude flag is clear, each with
     * weight 1, and returns the count; the row's position relative to the polygon is not checked
     * here.
     */
    protected int fillSampledCells(Table_Abstract table,BinGrid binGrid)
    {
        try {
            int  drawnRows=0;
            PolygonShape polygon=model.getPolygon();
            boolean filterMode=filterRadio.isSelected()&&polygon.isValid();
            String valueColumn=columnCombo.getSelectedString();
            double min=Tools_Widget.extractDouble(minField,0,-1e30,1e30);
            double max=Tools_Widget.extractDouble(maxField,0,-1e30,1e30);
            int xColumnIndex=table.column_indexOfColumn(strings[ 18 ]);
            int yColumnIndex=table.column_indexOfColumn(strings[ 16 ]);
            int excludeFlagIndex=table.column_indexOfColumn(strings[ 14 ]);
            int valueColumnIndex=table.column_indexOfColumn(valueColumn);
            int rowIndex=-1;
            while(true)
            {
                rowIndex++;
                if(rowIndex>=table.row_count())
                {
                    break;
                }
                double value=table.getDouble(rowIndex,valueColumnIndex);
                // Bounds are inclusive: with min 0 and max 100, both 0 and 100 are binned while
                // 100.5 is not.
                if(!(value>=min)||!(value<=max)||
                    table.getBool(rowIndex,excludeFlagIndex))
                {
                    continue;
                }
                double xValue=table.getDouble(rowIndex,xColumnIndex);
                double yValue=table.getDouble(rowIndex,yColumnIndex);
                binGrid.addValue(xValue,yValue,(float)value,1);
                drawnRows++;
            }
            return drawnRows;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    /**
     * Checks, in order, for at least one update target, at least one source table, an enabled
     * column list, and a column name outside a fixed reserved set; the first failure sets a red
     * message. OK is disabled first and re-enabled only when every check passes, so the button
     * state matches the returned value.
     */
    protected boolean validateInputs()
    {
        boolean result=false;
        try {
            boolean hasTable=receiverCheck.isSelected()||shotCheck.isSelected();
            boolean hasUpdate=receiverUpdateCheck.isSelected()||shotUpdateCheck.isSelected();
            okButton.setEnabled(false);
            if(!hasUpdate)
            {
                messageLabel.setText(strings[ 15 ]);
                messageLabel.setForeground(Color.red);
            } else if(!hasTable)
            {
                messageLabel.setText(strings[ 43 ]);
                messageLabel.setForeground(Color.red);
            } else if(!columnCombo.isEnabled())
            {
                messageLabel.setText(strings[ 13 ]);
                messageLabel.setForeground(Color.red);
            } else {
                String columnName=columnCombo.getSelectedString();
                // Seven names are compared case-insensitively, among them the two columns used
                // elsewhere as x and y, so the position columns cannot be chosen as the value to
                // overwrite.
                boolean reserved=
                                  columnName.equalsIgnoreCase(strings[ 18 ])||
                                  columnName.equalsIgnoreCase(strings[ 16 ])||
                                  columnName.equalsIgnoreCase(strings[ 46 ])||
                                  columnName.equalsIgnoreCase(strings[ 30 ])||
                                  columnName.equalsIgnoreCase(strings[ 12 ])||
                                  columnName.equalsIgnoreCase(strings[ 41 ])||
                                  columnName.equalsIgnoreCase(strings[ 45 ]);
                if(reserved)
                {
                    messageLabel.setText(strings[ 48 ]);
                    messageLabel.setForeground(Color.red);
                }
                else
                {
                    messageLabel.setText(strings[ 23 ]);
                    messageLabel.setForeground(Color.blue);
                    okButton.setEnabled(true);
                    result=true;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return result;
    }

    /**
     * Fetches the database from the project singleton on each call; if that lookup throws, the
     * exception is reported and null is returned.
     */
    protected DatabaseConnection getDataSource() {
        DatabaseConnection dataSource = null;
        try {
            RefractionProject m = RefractionProject.getInstance();
            dataSource = m.getDatabase();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return dataSource;
    }

    /**
     * Called when the column combo reports a change, so a new selection re-runs validation and
     * updates OK and the message.
     */
    public void handleGenericObjectListener(Object source, Object value) {
        try {
            validateInputs();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shared handler for every button and check box. Before dispatching on the source, it enables
     * the min and max fields only in range mode and sets the hint text for the current mode.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            minField.setEnabled(rangeRadio.isSelected());
            maxField.setEnabled(rangeRadio.isSelected());
            if(rangeRadio.isSelected())
            {
                hintLabel.setText(strings[ 3 ]);
            } else {
                hintLabel.setText(strings[ 25 ]);
                hintLabel.setForeground(Color.red);
            }
            // Selecting the range radio replaces the mode hint just set with another text; the
            // filter radio gets only the common part above.
            if(e.getSource()==rangeRadio)
            {
                hintLabel.setText(strings[ 10 ]);
            } else if (e.getSource() == receiverCheck ||
                       e.getSource() == receiverUpdateCheck ||
                       e.getSource() == shotCheck ||
                       e.getSource() == shotUpdateCheck) {
                // Any change to sources or targets can change which column list applies.
                refreshColumns();
            } else if(e.getSource()==okButton)
            {
                // OK does not close the dialog, so several runs can be made before Cancel.
                runSelected();
            } else if(e.getSource()==cancelButton)
            {
                // Disposing ends the modal wait in the constructor.
                dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shared by all instances and filled once when the class loads, before any instance field
     * initializer reads it.
     */
    private static final String[] strings;

    // Decodes the string table used for labels, messages and column names.
    static {
        // Holds 58 entries; the indices used elsewhere in the class run up to 57.
        String[] stringArray = new String[58];
        int encodedIndex = 0;
        String classData = "";
        int length = classData.length();
        // The first block has a fixed length of 4; after each block, the character that follows it
        // gives the length of the next block.
        char blockLength = 4;
        int offset = -1;
outer:
        while (true) {
            // Mask 48 applies to blocks read from the first data string; once reading moves to the
            // second data string, the mask becomes 117.
            int mask = 48;
            offset++;
            String substringKey = classData.substring(offset, offset + blockLength);
            int switchKey = -1;
            while (true) {
                char[] recievedKey = substringKey.toCharArray();
                for (int index = 0; recievedKey.length > index; index++) {
                    int maskedKey;
                    // Each character is XORed with the current mask and with one of seven key
                    // values chosen by its position in the block, cycling every seven characters.
                    switch (index % 7) {
                        case 0:
                            maskedKey = 110;
                            break;
                        case 1:
                            maskedKey = 113;
                            break;
                        case 2:
                            maskedKey = 77;
                            break;
                        case 3:
                            maskedKey = 100;
                            break;
                        case 4:
                            maskedKey = 114;
                            break;
                        case 5:
                            maskedKey = 53;
                            break;
                        default:
                            maskedKey = 45;
                            break;
                    }
                    recievedKey[index] ^= mask ^ maskedKey;
                }
                String value = new String(recievedKey).intern();
                // switchKey is -1 for a block read at the top of the outer loop and 0 for blocks
                // read in the inner loop after the switch to the second data string.
                switch (switchKey) {
                    case 0:
                        stringArray[encodedIndex++] = value;
                        if ((offset += blockLength) < length) {
                            blockLength = classData.charAt(offset);
                            break;
                        }
                        break outer;
                    default:
                        stringArray[encodedIndex++] = value;
                        if ((offset += blockLength) < length) {
                            blockLength = classData.charAt(offset);
                            continue outer;
                        }
                        // When the first data string is used up, reading restarts at the start of
                        // the second one with block length 2.
                        classData = "";
                        length = classData.length();
                        blockLength = 2;
                        offset = -1;
                        break;
                }
                // From here on, each block of the second data string is read inside the inner loop
                // with the second mask, until its end breaks out of both loops.
                mask = 117;
                offset++;
                substringKey = classData.substring(offset, offset + blockLength);
                switchKey = 0;
            }
        }
        // The finished array is assigned only after both data strings have been read, so strings
        // is never seen half-filled.
        strings = stringArray;
    }
}
