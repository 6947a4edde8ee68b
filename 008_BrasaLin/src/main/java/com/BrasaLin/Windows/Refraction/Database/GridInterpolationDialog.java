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
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.awt.Color;
import java.util.ArrayList;

public class GridInterpolationDialog extends javax.swing.JDialog implements GenericObjectListener.Listener, java.awt.event.ActionListener
{
    protected RefractionProject project;
    
    protected javax.swing.JButton closeButton;
    protected javax.swing.JButton runButton;
    
    protected javax.swing.JCheckBox shotOutputCheck;
    protected javax.swing.JCheckBox receiverOutputCheck;
    protected javax.swing.JCheckBox shotInputCheck;
    protected javax.swing.JCheckBox receiverInputCheck;
    protected javax.swing.JCheckBox skipFlaggedCheck;

    protected ComboStringListWrapper attributeCombo;

    protected javax.swing.JRadioButton idwRadio;
    protected javax.swing.JRadioButton countRadio;
    protected javax.swing.ButtonGroup modeGroup;

    protected LinearLayoutWidget panel;
    protected javax.swing.JLabel statusLabel;

    protected javax.swing.JTextField minField;
    protected javax.swing.JTextField maxField;

    protected javax.swing.JLabel messageLabel;

    protected double weightedSum = 0.0;
    protected double weightTotal = 0.0;

    public GridInterpolationDialog()
    {
        closeButton = new javax.swing.JButton(labels[17]);
        runButton = new javax.swing.JButton(labels[10]);
        shotOutputCheck = new javax.swing.JCheckBox(labels[53]);
        receiverOutputCheck = new javax.swing.JCheckBox(labels[33]);
        shotInputCheck = new javax.swing.JCheckBox(labels[2]);
        receiverInputCheck = new javax.swing.JCheckBox(labels[22]);
        skipFlaggedCheck = new javax.swing.JCheckBox(labels[3]);
        attributeCombo = new ComboStringListWrapper();
        idwRadio = new javax.swing.JRadioButton(labels[18]);
        countRadio = new javax.swing.JRadioButton(labels[32]);
        modeGroup = new javax.swing.ButtonGroup();
        statusLabel = new javax.swing.JLabel(" ");
        minField = new javax.swing.JTextField(labels[54]);
        maxField = new javax.swing.JTextField(labels[6]);
        messageLabel = new javax.swing.JLabel(labels[43]);

        try
        {

            project = RefractionProject.getInstance();

            // Get the current polygon
            project.getPolygon();

            getContentPane().setLayout(new java.awt.BorderLayout());
            LinearLayoutWidget masterContainer = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget myHorizontal = masterContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[12], 0);
            myHorizontal.addComponent(shotInputCheck, 0);
            myHorizontal.addComponent(receiverInputCheck, 0);
            shotInputCheck.addActionListener(this);
            shotInputCheck.setSelected(true);
            receiverInputCheck.addActionListener(this);
            receiverInputCheck.setSelected(true);

            myHorizontal = masterContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[7], 0);
            myHorizontal.addComponent(attributeCombo, 0);
            myHorizontal.addComponent(messageLabel, 0);
            attributeCombo.listener().addListener(this);
            attributeCombo.setPreferredSelected(labels[24]);

            myHorizontal = masterContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[30], 0);
            myHorizontal.addComponent(idwRadio, 0);
            myHorizontal.addComponent(countRadio, 0);
            countRadio.addActionListener(this);
            idwRadio.addActionListener(this);
            modeGroup.add(idwRadio);
            modeGroup.add(countRadio);
            idwRadio.setSelected(true);
            countRadio.setEnabled(project.getPolygon().isValid());

            panel = masterContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[38], 0);
            String infoText = labels[16];
            javax.swing.JLabel infoLabel = new javax.swing.JLabel(infoText);
            panel.addComponent(infoLabel, 0);
            panel.addComponent(statusLabel, 0);
            GridLayoutWidget gridLayout = panel.createGridLayoutWidget(3, 0);
            gridLayout.addSimple(0, new javax.swing.JLabel(labels[4]), minField);
            gridLayout.addSimple(1, new javax.swing.JLabel(labels[19]), maxField);

            myHorizontal = masterContainer.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, labels[41], 0);

            myHorizontal.addComponent(shotOutputCheck, 0);
            myHorizontal.addComponent(receiverOutputCheck, 0);
            shotOutputCheck.addActionListener(this);
            shotOutputCheck.setSelected(true);
            receiverOutputCheck.addActionListener(this);
            receiverOutputCheck.setSelected(true);

            masterContainer.addComponent(skipFlaggedCheck, 0);

            LinearLayoutWidget myHorizontal2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            myHorizontal2.addStretch(10);
            myHorizontal2.addComponent(runButton, 0);
            myHorizontal2.addComponent(closeButton, 0);
            myHorizontal2.addStretch(10);

            runButton.addActionListener(this);
            closeButton.addActionListener(this);

            getContentPane().add(masterContainer, labels[11]);
            getContentPane().add(myHorizontal2, labels[8]);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            pack();
            refreshAttributes();

            setTitle(labels[49]);

            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }
    
    protected void refreshAttributes()
    {
        try
        {

            boolean receiverOn = receiverInputCheck.isSelected() || receiverOutputCheck.isSelected();
            boolean shotOn = shotInputCheck.isSelected() || shotOutputCheck.isSelected();
            ArrayList<String> attributes = null;

            // If the shots are on but the receivers are off, show the shot attributes
            if ( (shotOn) && (!receiverOn) )
            {
                attributes = getDatabase().getColumnNames(labels[46]);
            }

            // If the shots are off but the receivers are on, show the receiver attributes
            if ( (!shotOn && receiverOn) )
            {
                attributes = getDatabase().getColumnNames(labels[39]);
            }

            // If both are on, return the common attributes
            if (shotOn && receiverOn)
            {
                attributes = getDatabase().getCommonColumnNames(labels[40], labels[37]);
            }

            attributeCombo.setEnabled(attributes != null);
            if (attributes != null)
            {
                attributeCombo.setStringArray(attributes);
            }

            validateInputs();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void runSmoothing()
    {
        try
        {
            // Make sure the user should be running this
            if (!validateInputs())
            {
                return;
            }

            // Figure out which attribute we're dealing with
            String attributeName = attributeCombo.getSelectedString();

            // Figure out what the min / max range is going to be
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);

            if (min >= max)
            {
                messageLabel.setText(labels[31]);
                messageLabel.setForeground(java.awt.Color.red);
                return;
            }

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            
            SurfaceGrid grid = project.getSurfaceGrid();
            grid.clearGrid();
            grid.clearAccumulators();

            // Accumulate the values
            int count = 0;

            if (receiverInputCheck.isSelected())
            {
                count += fillGridCellsInRange(project.receiverTable(), grid);
            }

            if (shotInputCheck.isSelected())
            {
                count += fillGridCellsInRange(project.shotTable(), grid);
            }

            if (count < 1)
            {
                messageLabel.setText(labels[57]);
                messageLabel.setForeground(java.awt.Color.red);
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                return;
            }

            // Run the averaging
            grid.fit(5);

            if (receiverOutputCheck.isSelected())
            {
                applyGridValues(project.receiverTable(), grid);
                getDatabase().saveColumn(project.receiverTable(), attributeName);
            }

            if (shotOutputCheck.isSelected())
            {
                applyGridValues(project.shotTable(), grid);
                getDatabase().saveColumn(project.shotTable(), attributeName);
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void runGridding()
    {
        try
        {
            // Make sure the user should be running this
            if (!validateInputs())
            {
                return;
            }

            // Figure out which attribute we're dealing with
            String attributeName = attributeCombo.getSelectedString();

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            
            SurfaceGrid grid = project.getSurfaceGrid();
            grid.clearGrid();
            grid.clearAccumulators();

            // Accumulate the values
            int count = 0;

            if (receiverInputCheck.isSelected())
            {
                count += fillGridCellsOutsidePolygon(project.receiverTable(), grid);
            }

            if (shotInputCheck.isSelected())
            {
                count += fillGridCellsOutsidePolygon(project.shotTable(), grid);
            }

            if (count < 1)
            {
                messageLabel.setText(labels[25]);
                messageLabel.setForeground(java.awt.Color.red);
                return;
            }

            // Run the averaging
            grid.fit(1);

            if (receiverOutputCheck.isSelected())
            {
                exportGridTable(project.receiverTable(), grid);
                getDatabase().saveColumn(project.receiverTable(), attributeName);
            }

            if (shotOutputCheck.isSelected())
            {
                exportGridTable(project.shotTable(), grid);
                getDatabase().saveColumn(project.shotTable(), attributeName);
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void runSelected()
    {
        try
        {
            // Make sure we have enough information to run
            if (!validateInputs())
            {
                return;
            }

            // See if Count radio button is selected
            if (countRadio.isSelected())
            {
                // If we're not skipping flagged values...
                if (!skipFlaggedCheck.isSelected())
                {
                    // Run the normal gridding and get out of here
                    runGridding();
                    return; 
                }
                else
                {
                    // Run the flagged gridding
                    applyTables();
                    return;
                }
            }
            else
            {
                // If the idw button is selected
                if (idwRadio.isSelected())
                {
                    // If we're not skipping flagged values...
                    if (!skipFlaggedCheck.isSelected())
                    {
                        // Run the normal smoothing
                        runSmoothing();
                        return;
                    }
                    else
                    {
                        // Run the average of the remaining values
                        interpolateTables();
                    }
                }
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void interpolateTable(Table_Abstract databaseTable)
    {
        try
        {
            // Figure out which columns will give us the values we'll be working with
            project.getPolygon();
            String attributeName = attributeCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double value = (double)databaseTable.getDouble(row, attributeCol);
                double xValue = (double)databaseTable.getDouble(row, xCol);
                double yValue = (double)databaseTable.getDouble(row, yCol);

                // If the value is outside the user's range...
                if ((value < min) || (value > max))
                {
                    weightedSum = 0.0;
                    weightTotal = 1e-40; // To avoid divide-by-zero exception, just in case point grid and target point are in exact same spot

                    // If user wants to check the receivers, accumulate the IDW'd values
                    if (receiverInputCheck.isSelected())
                    {
                        accumulateWeightsUnflagged(project.receiverTable(), xValue, yValue);
                    }
                    
                    if (shotInputCheck.isSelected())
                    {
                        accumulateWeightsUnflagged(project.shotTable(), xValue, yValue);
                    }

                    // Set the attribute to the average of the surrounding values
                    double avg = (weightedSum / weightTotal);
                    databaseTable.putDouble(row, attributeCol, avg);
                }
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void interpolateTableMasked(Table_Abstract databaseTable)
    {
        try
        {
            // Figure out which columns will give us the values we'll be working with
            PaintablePolygon polygon = project.getPolygon();
            String attributeName = attributeCombo.getSelectedString();
            Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
            Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                databaseTable.getDouble(row, attributeCol);
                double rowX = (double)databaseTable.getDouble(row, xCol);
                double rowY = (double)databaseTable.getDouble(row, yCol);

                // If the point is inside the polygon...
                if (polygon.contains(rowX, rowY))
                {
                    weightedSum = 0.0;
                    weightTotal = 1e-40; // To avoid divide-by-zero exception, just in case point grid and target point are in exact same spot

                    // If user wants to check the receivers, accumulate the IDW'd values
                    if (receiverInputCheck.isSelected())
                    {
                        accumulateWeights(project.receiverTable(), rowX, rowY);
                    }
                    
                    if (shotInputCheck.isSelected())
                    {
                        accumulateWeights(project.shotTable(), rowX, rowY);
                    }

                    // Set the attribute to the average of the surrounding values
                    double avg = (weightedSum / weightTotal);
                    databaseTable.putDouble(row, attributeCol, avg);
                }
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void applyTables()
    {
        try
        {
            // Make sure the user should be running this
            if (!validateInputs())
            {
                return;
            }

            // Figure out which attribute we're dealing with
            String attributeName = attributeCombo.getSelectedString();

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            if (receiverOutputCheck.isSelected())
            {
                interpolateTableMasked(project.receiverTable());
                getDatabase().saveColumn(project.receiverTable(), attributeName);
            }

            if (shotOutputCheck.isSelected())
            {
                interpolateTableMasked(project.shotTable());
                getDatabase().saveColumn(project.shotTable(), attributeName);
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void interpolateTables()
    {
        try
        {
            // Make sure the user should be running this
            if (!validateInputs())
            {
                return;
            }

            // Figure out which attribute we're dealing with
            String attributeName = attributeCombo.getSelectedString();

            // Figure out what the min / max range is going to be
            double min = Tools_Widget.extractDouble(minField, 0.0, -1e30, 1e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1e30, 1e30);

            if (min >= max)
            {
                messageLabel.setText(labels[44]);
                messageLabel.setForeground(java.awt.Color.red);
                return;
            }

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            if (receiverOutputCheck.isSelected())
            {
                interpolateTable(project.receiverTable());
                getDatabase().saveColumn(project.receiverTable(), attributeName);
            }

            if (shotOutputCheck.isSelected())
            {
                interpolateTable(project.shotTable());
                getDatabase().saveColumn(project.shotTable(), attributeName);
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void accumulateWeights(Table_Abstract databaseTable, double xValue, double yValue)
    {
        try
        {
            // Figure out which columns will give us the values we'll be working with
            String attributeName = attributeCombo.getSelectedString();
            PaintablePolygon polygon = project.getPolygon();

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int flagCol = databaseTable.column_indexOfColumn(labels[29]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table and accumulate the IDW'd timeshifted values
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double value = (double)databaseTable.getDouble(row, attributeCol);
                double rowX = (double)databaseTable.getDouble(row, xCol);
                double rowY = (double)databaseTable.getDouble(row, yCol);

                if ( (polygon.contains(rowX, rowY)) || (databaseTable.getBool(row, flagCol)) )
                {
                    continue;
                }

                // Calculate the distance to the points
                double deltaX = xValue - rowX;
                double deltaY = yValue - rowY;

                // Accumulate the IDW'd values
                double weight = (10.0 / (10.0 + (deltaX * deltaX) + (deltaY * deltaY)));
                weightedSum += (weight * value);
                weightTotal += weight;
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void accumulateWeightsUnflagged(Table_Abstract databaseTable, double xValue, double yValue)
    {
        try
        {
            // Figure out which columns will give us the values we'll be working with
            String attributeName = attributeCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int flagCol = databaseTable.column_indexOfColumn(labels[29]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table and accumulate the IDW'd timeshifted values
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double value = (double)databaseTable.getDouble(row, attributeCol);

                if ( !((value >= min) && (value <= max)) || (databaseTable.getBool(row, flagCol)) )
                {
                    continue;
                }

                // Get the current X and Y values
                double rowX = (double)databaseTable.getDouble(row, xCol);
                double rowY = (double)databaseTable.getDouble(row, yCol);

                // Calculate the distance to the points
                double deltaX = xValue - rowX;
                double deltaY = yValue - rowY;

                // Accumulate the IDW'd values
                double weight = (10.0 / (10.0 + (deltaX * deltaX) + (deltaY * deltaY)));
                weightedSum += (weight * value);
                weightTotal += weight;
            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void applyGridValues(Table_Abstract databaseTable, SurfaceGrid grid)
    {
        try
        {
            // Figure out which columns will give us the values we'll be working with
            String attributeName = attributeCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table and apply the grid values to any out-of-range values
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double value = (double)databaseTable.getDouble(row, attributeCol);

                // If the value is outside the user's range...
                if ((value < min) || (value > max))
                {
                    // Get the position of the point
                    double rowX = databaseTable.getDouble(row, xCol);
                    double rowY = databaseTable.getDouble(row, yCol);

                    // Get the gridded value at this point
                    float gridPoint = grid.valueAtWorld(rowX, rowY);
                    databaseTable.putDouble(row, attributeCol, gridPoint);


                }

            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void exportGridTable(Table_Abstract databaseTable, SurfaceGrid grid)
    {
        try
        {
            PaintablePolygon polygon = project.getPolygon();

            String attributeName = attributeCombo.getSelectedString();
            String tableName = databaseTable.name();

            Table_Abstract outputTable = new Table_Memory();
            outputTable.setName(tableName);

            // Append the columns for the exported table values
            int rowIndexColumn = -9999;

            int shotCol = outputTable.column_append(labels[5], DataType.Int);
            int recCol = outputTable.column_append(labels[1], DataType.Int);
            int attributeCol = outputTable.column_append(attributeName, DataType.Double);
            int diffColumn = outputTable.column_append(attributeName + labels[48], DataType.Double);
            int gridCol = outputTable.column_append(labels[55], DataType.Double);
            int xCol = outputTable.column_append(labels[42], DataType.Double);
            int yCol = outputTable.column_append(labels[51], DataType.Double);

            // If the original table has the optional index column, copy it as well
            int rowColumn = -9999;

            if (databaseTable.column_exists(labels[52]))
            {
                rowColumn = databaseTable.column_indexOfColumn(labels[35]);
                rowIndexColumn = outputTable.column_append(labels[35], DataType.Int);
            }

            // Figure out where our X and Y columns are
            int originalShot = databaseTable.column_indexOfColumn(labels[5]);
            int originalRec = databaseTable.column_indexOfColumn(labels[1]);
            int originalX = databaseTable.column_indexOfColumn(labels[42]);
            int originalY = databaseTable.column_indexOfColumn(labels[51]);
            int originalAttribute = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table and apply the grid values to the points inside the polygon
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double oldValue = (double)databaseTable.getDouble(row, originalAttribute);

                // Get the position of the point
                double rowX = databaseTable.getDouble(row, originalX);
                double rowY = databaseTable.getDouble(row, originalY);

                // If the value is within the scope of our smoothing surface...
                if (polygon.contains(rowX, rowY))
                {
                    // Get the gridded value at this point
                    float gridPoint = grid.valueAtWorld(rowX, rowY);
                    databaseTable.putDouble(row, originalAttribute, gridPoint);

                    // Create a new record in our export table and append the old and new values
                    int shot = databaseTable.getInt(row, originalShot);
                    int rec = databaseTable.getInt(row, originalRec);

                    int addRow = outputTable.row_increment();
                    outputTable.putInt(addRow, shotCol, shot);
                    outputTable.putInt(addRow, recCol, rec);
                    outputTable.putDouble(addRow, xCol, rowX);
                    outputTable.putDouble(addRow, yCol, rowY);
                    outputTable.putDouble(addRow, attributeCol, gridPoint);
                    outputTable.putDouble(addRow, diffColumn, oldValue);
                    outputTable.putDouble(addRow, gridCol, gridPoint - oldValue);

                    if (rowIndexColumn >= 0)
                    {
                        outputTable.putInt(addRow, rowIndexColumn, databaseTable.getInt(row, rowColumn));
                    }

                }

            }

            String fname = project.projectPath() + "" + tableName + labels[9];

            outputTable.exportColumn(fname);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    protected int fillGridCellsOutsidePolygon(Table_Abstract databaseTable, SurfaceGrid grid)
    {
        int changedValues = 0;

        try
        {
            // Figure out which columns will give us the values we'll be working with
            PaintablePolygon polygon = project.getPolygon();
            String attributeName = attributeCombo.getSelectedString();

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double rowX = (double)databaseTable.getDouble(row, xCol);
                double rowY = (double)databaseTable.getDouble(row, yCol);
                double value = (double)databaseTable.getDouble(row, attributeCol);

                // If the value is within the scope of our smoothing surface...
                if (polygon.contains(rowX, rowY))
                {
                    // Do nothing
                }
                else
                {

                    // Add this point to the grid
                    grid.accumulateAt(rowX, rowY, (float)value, 1.0f);

                    // increase the changed values count
                    changedValues++;
                }

            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return 0;
        }

        return changedValues;
    }

    protected int fillGridCellsInRange(Table_Abstract databaseTable, SurfaceGrid grid)
    {
        int changedValues = 0;

        try
        {
            // Figure out which columns will give us the values we'll be working with
            PaintablePolygon polygon = project.getPolygon();
            boolean usePolygon = (countRadio.isSelected() && polygon.isValid());
            String attributeName = attributeCombo.getSelectedString();
            double min = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
            double max = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);

            // Figure out where our X and Y columns are
            int xCol = databaseTable.column_indexOfColumn(labels[42]);
            int yCol = databaseTable.column_indexOfColumn(labels[51]);
            int flagCol = databaseTable.column_indexOfColumn(labels[14]);
            int attributeCol = databaseTable.column_indexOfColumn(attributeName);

            // Loop through the table and add every in-range, unflagged value to the grid
            for(int row = 0; row < databaseTable.row_count(); row++)
            {
                double value = (double)databaseTable.getDouble(row, attributeCol);

                // If the value is within range and not flagged...
                if ( (value >= min) && (value <= max) && (!databaseTable.getBool(row, flagCol)) )
                {
                    // Get the position of the point
                    double rowX = (double)databaseTable.getDouble(row, xCol);
                    double rowY = (double)databaseTable.getDouble(row, yCol);

                    // Add this point to the grid
                    grid.accumulateAt(rowX, rowY, (float)value, 1.0f);

                    // increase the changed values count
                    changedValues++;
                }

            }

        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return 0;
        }

        return changedValues;
    }

    protected boolean validateInputs()
    {

        try
        {
            boolean inputSelected = (receiverInputCheck.isSelected() || shotInputCheck.isSelected());
            boolean outputSelected = (receiverOutputCheck.isSelected() || shotOutputCheck.isSelected());

            // Disable run until the inputs are validated
            runButton.setEnabled(false);

            // Do we have any output selected?
            if (!outputSelected)
            {
                messageLabel.setText(labels[23]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            // Do we have any input selected?
            if (!inputSelected)
            {
                messageLabel.setText(labels[36]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            // Do we have a valid attribute selected?
            if (!attributeCombo.isEnabled())
            {
                messageLabel.setText(labels[0]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            String attributeString = attributeCombo.getSelectedString();
            boolean invalidFlag = (attributeString.equalsIgnoreCase(labels[27]));

            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[50]));
            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[13]));
            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[26]));
            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[34]));
            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[21]));
            invalidFlag = invalidFlag || (attributeString.equalsIgnoreCase(labels[47]));

            if (invalidFlag)
            {
                messageLabel.setText(labels[28]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            messageLabel.setText(labels[45]);
            messageLabel.setForeground(java.awt.Color.BLUE);
            runButton.setEnabled(true);

            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    protected DatabaseConnection getDatabase()
    {
        try
        {
            return RefractionProject.getInstance().getDatabaseConnection();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return null;
    }

    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            validateInputs();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        try
        {
            minField.setEnabled(idwRadio.isSelected());
            maxField.setEnabled(idwRadio.isSelected());

            if (idwRadio.isSelected())
            {
                statusLabel.setText(labels[15]);
            }
            else
            {
                statusLabel.setText(labels[20]);
                statusLabel.setForeground(Color.RED);
            }

            if (e.getSource() == idwRadio)
            {
                statusLabel.setText(labels[56]);
                return;
            }

            if ((e.getSource() == receiverInputCheck) || (e.getSource() == receiverOutputCheck) || (e.getSource() == shotInputCheck) || (e.getSource() == shotOutputCheck))
            {
                refreshAttributes();
                return;
            }

            if (e.getSource() == runButton)
            {
                runSelected();
                return;
            }

            if (e.getSource() == closeButton)
            {
                dispose();
                return;
            }

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    private static final java.lang.String[] labels;

    static
    {
        // Decode the label table: the first segment uses key 92, the second key 89
        String[] values = new String[58];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = ')';
        int position = -1;
        int key = 92;
        boolean lastSegment = false;

        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 126;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            values[count++] = new String(chars).intern();

            position += partLength;
            if (position < encodedLength)
            {
                partLength = encoded.charAt(position);
                continue;
            }

            if (lastSegment)
            {
                break;
            }

            encoded = "";
            encodedLength = encoded.length();
            partLength = '\u0002';
            position = -1;
            key = 89;
            lastSegment = true;
        }

        labels = values;
    }
}
