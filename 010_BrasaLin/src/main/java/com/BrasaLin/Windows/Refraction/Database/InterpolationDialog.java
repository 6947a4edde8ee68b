package com.BrasaLin.Windows.Refraction.Database;

public class InterpolationDialog extends javax.swing.JDialog implements com.SoldeBex.Shared.GenericObjectListener.Listener, java.awt.event.ActionListener
{
    protected com.BrasaLin.Refraction.RefractionModel m_refractionSession;

    public InterpolationDialog()
    {
        try
        {
            m_refractionSession = com.BrasaLin.Refraction.RefractionModel.instance();
            m_refractionSession.getCurve();

            getContentPane().setLayout(new java.awt.BorderLayout());

            com.SoldeBex.Windows.Shared.LinearLayoutWidget mainPanel = new com.SoldeBex.Windows.Shared.LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, null);
            com.SoldeBex.Windows.Shared.LinearLayoutWidget subPanel;

            subPanel = mainPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, strings[48], 0);
            subPanel.addComponent(shotSourceBox, 0);
            subPanel.addComponent(receiverSourceBox, 0);
            shotSourceBox.addActionListener(this);
            shotSourceBox.setSelected(true);
            receiverSourceBox.addActionListener(this);
            receiverSourceBox.setSelected(true);

            subPanel = mainPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, strings[38], 0);
            subPanel.addComponent(columnCombo, 0);
            subPanel.addComponent(messageLabel, 0);
            columnCombo.listener().addListener(this);
            columnCombo.setPreferredSelected(strings[10]);

            subPanel = mainPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, strings[6], 0);
            subPanel.addComponent(weightedModeRadio, 0);
            subPanel.addComponent(nearestModeRadio, 0);
            nearestModeRadio.addActionListener(this);
            weightedModeRadio.addActionListener(this);
            modeGroup.add(weightedModeRadio);
            modeGroup.add(nearestModeRadio);
            weightedModeRadio.setSelected(true);
            nearestModeRadio.setEnabled(m_refractionSession.getCurve().isLoaded());

            optionsPanel = mainPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, strings[19], 0);
            optionsPanel.addComponent(new javax.swing.JLabel(strings[39]), 0);
            optionsPanel.addComponent(statusLabel, 0);
            com.SoldeBex.Windows.Shared.GridLayoutWidget rangePanel = optionsPanel.createGridLayoutWidget(3, 0);
            rangePanel.addSimple(0, new javax.swing.JLabel(strings[40]), minValueField);
            rangePanel.addSimple(1, new javax.swing.JLabel(strings[5]), maxValueField);

            subPanel = mainPanel.createLinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, strings[32], 0);
            subPanel.addComponent(shotOutputBox, 0);
            subPanel.addComponent(receiverOutputBox, 0);
            shotOutputBox.addActionListener(this);
            shotOutputBox.setSelected(true);
            receiverOutputBox.addActionListener(this);
            receiverOutputBox.setSelected(true);

            mainPanel.addComponent(overwriteBox, 0);

            com.SoldeBex.Windows.Shared.LinearLayoutWidget buttonPanel = new com.SoldeBex.Windows.Shared.LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addStretch(10);
            buttonPanel.addComponent(runButton, 0);
            buttonPanel.addComponent(runButtonCancel, 0);
            buttonPanel.addStretch(10);
            runButton.addActionListener(this);
            runButtonCancel.addActionListener(this);

            getContentPane().add(mainPanel, strings[0]);
            getContentPane().add(buttonPanel, strings[20]);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            pack();
            refreshColumnChoices();
            setTitle(strings[12]);
            setLocationRelativeTo(null);
            setVisible(true);
            this.requestFocus();
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void refreshColumnChoices()
    {
        try
        {
            boolean receiverSelected = receiverSourceBox.isSelected() || receiverOutputBox.isSelected();
            boolean shotSelected = shotSourceBox.isSelected() || shotOutputBox.isSelected();
            java.util.ArrayList<String> values = null;

            if (shotSelected && !receiverSelected)
            {
                values = openDatabase().listValues(strings[29]);
            }

            if (!shotSelected && receiverSelected)
            {
                values = openDatabase().listValues(strings[30]);
            }

            if (shotSelected && receiverSelected)
            {
                values = openDatabase().listCommonValues(strings[53], strings[3]);
            }

            columnCombo.setEnabled(values != null);

            if (values != null)
            {
                columnCombo.setStringArray(values);
            }

            validateInputs();
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void interpolateWeighted()
    {
        try
        {
            if (!validateInputs())
            {
                return;
            }

            String outputColumn = columnCombo.getSelectedString();
            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            if (minValue >= maxValue)
            {
                messageLabel.setText(strings[44]);
                messageLabel.setForeground(java.awt.Color.red);
                return;
            }

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            com.BrasaLin.Math.InterpolationGrid interpolationGrid = m_refractionSession.getInterpolationGrid();

            interpolationGrid.reset();
            interpolationGrid.prepare();

            int included = 0;

            if (receiverSourceBox.isSelected())
            {
                included += addInRangePoints(m_refractionSession.receiverTable(), interpolationGrid);
            }

            if (shotSourceBox.isSelected())
            {
                included += addInRangePoints(m_refractionSession.shotTable(), interpolationGrid);
            }

            if (included < 1)
            {
                messageLabel.setText(strings[11]);
                messageLabel.setForeground(java.awt.Color.red);
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                return;
            }

            interpolationGrid.setMethod(5);

            if (receiverOutputBox.isSelected())
            {
                fillGridValues(m_refractionSession.receiverTable(), interpolationGrid);
                openDatabase().saveTable(m_refractionSession.receiverTable(), outputColumn);
            }

            if (shotOutputBox.isSelected())
            {
                fillGridValues(m_refractionSession.shotTable(), interpolationGrid);
                openDatabase().saveTable(m_refractionSession.shotTable(), outputColumn);
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void interpolateNearest()
    {
        try
        {
            if (!validateInputs())
            {
                return;
            }

            String outputColumn = columnCombo.getSelectedString();
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            com.BrasaLin.Math.InterpolationGrid interpolationGrid = m_refractionSession.getInterpolationGrid();
            interpolationGrid.reset();
            interpolationGrid.prepare();

            int included = 0;

            if (receiverSourceBox.isSelected())
            {
                included += addOutOfRegionPoints(m_refractionSession.receiverTable(), interpolationGrid);
            }

            if (shotSourceBox.isSelected())
            {
                included += addOutOfRegionPoints(m_refractionSession.shotTable(), interpolationGrid);
            }

            if (included < 1)
            {
                messageLabel.setText(strings[45]);
                messageLabel.setForeground(java.awt.Color.red);
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                return;
            }

            interpolationGrid.setMethod(1);

            if (receiverOutputBox.isSelected())
            {
                exportGridTable(m_refractionSession.receiverTable(), interpolationGrid);
                openDatabase().saveTable(m_refractionSession.receiverTable(), outputColumn);
            }

            if (shotOutputBox.isSelected())
            {
                exportGridTable(m_refractionSession.shotTable(), interpolationGrid);
                openDatabase().saveTable(m_refractionSession.shotTable(), outputColumn);
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void runSelected()
    {
        boolean trackCancel = PathEditorDialog.isBusy();

        try
        {
            if (!validateInputs())
            {
                return;
            }

            if (nearestModeRadio.isSelected())
            {
                if (!overwriteBox.isSelected())
                {
                    interpolateNearest();

                    if (!trackCancel)
                    {
                        return;
                    }
                }

                applyWeightedToTables();
                return;
            }

            if (!weightedModeRadio.isSelected())
            {
                return;
            }

            if (!overwriteBox.isSelected())
            {
                interpolateWeighted();

                if (!trackCancel)
                {
                    return;
                }
            }

            applyNearestToTables();
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void fillIdwColumn(com.SoldeBex.Data.Table_Abstract table)
    {
        boolean trackCancel = PathEditorDialog.isBusy();

        try
        {
            m_refractionSession.getCurve();
            String columnName = columnCombo.getSelectedString();
            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int valueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueField);
                double x = table.getDouble(row, srcXField);
                double y = table.getDouble(row, srcYField);

                if (trackCancel)
                {
                    return;
                }

                // only values outside the accepted range are replaced
                if (value < minValue || value > maxValue)
                {
                    weightedSum = 0.0;
                    weightSum = 1.0e-40;

                    if (receiverSourceBox.isSelected())
                    {
                        accumulateInRange(m_refractionSession.receiverTable(), x, y);
                    }

                    if (shotSourceBox.isSelected())
                    {
                        accumulateInRange(m_refractionSession.shotTable(), x, y);
                    }

                    value = weightedSum / weightSum;
                    table.putDouble(row, valueField, value);
                }
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void fillNearestColumn(com.SoldeBex.Data.Table_Abstract table)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable interpolationCurve = m_refractionSession.getCurve();
            String columnName = columnCombo.getSelectedString();
            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int valueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueField);
                double x = table.getDouble(row, srcXField);
                double y = table.getDouble(row, srcYField);

                if (!trackCancel)
                {
                    return;
                }

                if (interpolationCurve.contains(x, y))
                {
                    weightedSum = 0.0;
                    weightSum = 1.0e-40;

                    if (receiverSourceBox.isSelected())
                    {
                        accumulateIdw(m_refractionSession.receiverTable(), x, y);
                    }

                    if (shotSourceBox.isSelected())
                    {
                        accumulateIdw(m_refractionSession.shotTable(), x, y);
                    }

                    value = weightedSum / weightSum;
                    table.putDouble(row, valueField, value);
                }
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void applyWeightedToTables()
    {
        try
        {
            if (!validateInputs())
            {
                return;
            }

            String outputColumn = columnCombo.getSelectedString();

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            if (receiverOutputBox.isSelected())
            {
                fillNearestColumn(m_refractionSession.receiverTable());
                openDatabase().saveTable(m_refractionSession.receiverTable(), outputColumn);
            }

            if (shotOutputBox.isSelected())
            {
                fillNearestColumn(m_refractionSession.shotTable());
                openDatabase().saveTable(m_refractionSession.shotTable(), outputColumn);
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void applyNearestToTables()
    {
        try
        {
            if (!validateInputs())
            {
                return;
            }

            String outputColumn = columnCombo.getSelectedString();
            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            if (minValue >= maxValue)
            {
                messageLabel.setText(strings[15]);
                messageLabel.setForeground(java.awt.Color.red);
                return;
            }

            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

            if (receiverOutputBox.isSelected())
            {
                fillIdwColumn(m_refractionSession.receiverTable());
                openDatabase().saveTable(m_refractionSession.receiverTable(), outputColumn);
            }

            if (shotOutputBox.isSelected())
            {
                fillIdwColumn(m_refractionSession.shotTable());
                openDatabase().saveTable(m_refractionSession.shotTable(), outputColumn);
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        try
        {
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void accumulateIdw(com.SoldeBex.Data.Table_Abstract table, double x, double y)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            String columnName = columnCombo.getSelectedString();
            com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable interpolationCurve = m_refractionSession.getCurve();
            double considerMeters = 10.0;
            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int srcMaskField = table.column_indexOfColumn(strings[28]);
            int valueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueField);
                double srcX = table.getDouble(row, srcXField);
                double srcY = table.getDouble(row, srcYField);

                if (!trackCancel)
                {
                    return;
                }

                // only unmasked points outside the curve contribute
                if (!interpolationCurve.contains(srcX, srcY) && !table.getBool(row, srcMaskField))
                {
                    double dx = x - srcX;
                    double dy = y - srcY;
                    // dist2 is the distance squared
                    double dist2 = (dx * dx + dy * dy);
                    double weight = considerMeters / (considerMeters + dist2);
                    weightedSum += weight * value;
                    weightSum += weight;
                }
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void accumulateInRange(com.SoldeBex.Data.Table_Abstract table, double x, double y)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            String columnName = columnCombo.getSelectedString();
            double considerMeters = 10.0;

            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int maskField = table.column_indexOfColumn(strings[28]);
            int valueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueField);

                if (!trackCancel)
                {
                    return;
                }

                if (value >= minValue
                        && value <= maxValue
                        && !table.getBool(row, maskField))
                {
                    double dx = x - table.getDouble(row, srcXField);
                    double dy = y - table.getDouble(row, srcYField);
                    double d2 = (dx * dx + dy * dy);
                    double weight = considerMeters / (considerMeters + d2);
                    weightedSum += weight * value;
                    weightSum += weight;
                }
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void fillGridValues(com.SoldeBex.Data.Table_Abstract table, com.BrasaLin.Math.InterpolationGrid grid)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            String columnName = columnCombo.getSelectedString();
            double minValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxValue = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);

            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int valueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, valueField);

                if (!trackCancel)
                {
                    return;
                }

                if (value < minValue || value > maxValue)
                {
                    double x = table.getDouble(row, srcXField);
                    double y = table.getDouble(row, srcYField);
                    value = grid.valueAt(x, y);
                    table.putDouble(row, valueField, value);
                }
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected void exportGridTable(com.SoldeBex.Data.Table_Abstract srcShotTable, com.BrasaLin.Math.InterpolationGrid newGrid)
    {
        boolean trackCancel = PathEditorDialog.isBusy();

        try
        {
            com.BrasaLin.Refraction.RefractionModel refractionSession = m_refractionSession;
            com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable interpolationCurve = refractionSession.getCurve();
            String columnName = columnCombo.getSelectedString();
            String dstName = srcShotTable.name();
            com.SoldeBex.Data.Table_Abstract dstTable = new com.SoldeBex.Data.Table_Memory();
            dstTable.setName(dstName);
            final int none = -9999;
            int dstSouLineField = dstTable.column_append(strings[37], com.SoldeBex.Data.DataType.Int);
            int dstSouPointField = dstTable.column_append(strings[4], com.SoldeBex.Data.DataType.Int);
            int dstGridField = dstTable.column_append(columnName, com.SoldeBex.Data.DataType.Double);
            int dstDiffField = dstTable.column_append(columnName + strings[36], com.SoldeBex.Data.DataType.Double);
            int dstResidualField = dstTable.column_append(strings[2], com.SoldeBex.Data.DataType.Double);
            int dstSouXField = dstTable.column_append(strings[51], com.SoldeBex.Data.DataType.Double);
            int dstSouYField = dstTable.column_append(strings[47], com.SoldeBex.Data.DataType.Double);
            int dstReportField = none;
            int srcReportField = none;

            if (srcShotTable.column_exists(strings[16]))
            {
                srcReportField = srcShotTable.column_indexOfColumn(strings[56]);
                dstReportField = dstTable.column_append(strings[56], com.SoldeBex.Data.DataType.Int);
            }

            int srcSouLineField = srcShotTable.column_indexOfColumn(strings[37]);
            int srcSouPointField = srcShotTable.column_indexOfColumn(strings[4]);
            int srcSouXField = srcShotTable.column_indexOfColumn(strings[51]);
            int srcSouYField = srcShotTable.column_indexOfColumn(strings[47]);
            int srcGridField = srcShotTable.column_indexOfColumn(columnName);

            for (int row = 0; row < srcShotTable.row_count(); row++)
            {
                double value = srcShotTable.getDouble(row, srcGridField);
                double sourceX = srcShotTable.getDouble(row, srcSouXField);
                double sourceY = srcShotTable.getDouble(row, srcSouYField);

                if (trackCancel)
                {
                    return;
                }

                if (interpolationCurve.contains(sourceX, sourceY))
                {
                    float gridValue = newGrid.valueAt(sourceX, sourceY);
                    srcShotTable.putDouble(row, srcGridField, gridValue);
                    int souLine = srcShotTable.getInt(row, srcSouLineField);
                    int souPoint = srcShotTable.getInt(row, srcSouPointField);
                    int dstRow = dstTable.row_increment();
                    dstTable.putInt(dstRow, dstSouLineField, souLine);
                    dstTable.putInt(dstRow, dstSouPointField, souPoint);
                    dstTable.putDouble(dstRow, dstSouXField, sourceX);
                    dstTable.putDouble(dstRow, dstSouYField, sourceY);
                    dstTable.putDouble(dstRow, dstGridField, gridValue);
                    dstTable.putDouble(dstRow, dstDiffField, value);
                    dstTable.putDouble(dstRow, dstResidualField, gridValue - value);

                    if (dstReportField >= 0)
                    {
                        dstTable.putInt(dstRow, dstReportField, srcShotTable.getInt(row, srcReportField));
                    }
                }
            }

            String fullPathName = refractionSession.projectPath() + "" + dstName + strings[57];
            dstTable.exportColumn(fullPathName);
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected int addOutOfRegionPoints(com.SoldeBex.Data.Table_Abstract table, com.BrasaLin.Math.InterpolationGrid grid)
    {
        boolean trackCancel = PathEditorDialog.isBusy();

        try
        {
            int count = 0;
            com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable interpolationCurve = m_refractionSession.getCurve();
            String columnName = columnCombo.getSelectedString();
            int srcXField = table.column_indexOfColumn(strings[51]);
            int srcYField = table.column_indexOfColumn(strings[47]);
            int srcValueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double xp = table.getDouble(row, srcXField);
                double yp = table.getDouble(row, srcYField);
                double value = table.getDouble(row, srcValueField);
                boolean contained = interpolationCurve.contains(xp, yp);

                if (trackCancel)
                {
                    return contained ? 1 : 0;
                }

                if (!contained)
                {
                    grid.addPoint(xp, yp, (float) value, 1.0f);
                    count++;
                }
            }

            return count;
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        return 0;
    }

    protected int addInRangePoints(com.SoldeBex.Data.Table_Abstract table, com.BrasaLin.Math.InterpolationGrid grid)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            int count = 0;
            com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable interpolationCurve = m_refractionSession.getCurve();
            boolean clipOutside = false;
            if (nearestModeRadio.isSelected())
            {
                clipOutside = interpolationCurve.isLoaded();
            }

            String columnName = columnCombo.getSelectedString();
            double minV = com.SoldeBex.Tools.Tools_Widget.extractDouble(minValueField, 0.0, -1.0e30, 1.0e30);
            double maxV = com.SoldeBex.Tools.Tools_Widget.extractDouble(maxValueField, 0.0, -1.0e30, 1.0e30);
            int srcXField = table.column_indexOfColumn(strings[17]);
            int srcYField = table.column_indexOfColumn(strings[34]);
            int srcMaskField = table.column_indexOfColumn(strings[49]);
            int srcValueField = table.column_indexOfColumn(columnName);

            for (int row = 0; row < table.row_count(); row++)
            {
                double value = table.getDouble(row, srcValueField);

                if (!trackCancel)
                {
                    return value > minV ? 1 : value == minV ? 0 : -1;
                }

                if (value >= minV && value <= maxV && !table.getBool(row, srcMaskField))
                {
                    double x = table.getDouble(row, srcXField);
                    double y = table.getDouble(row, srcYField);

                    grid.addPoint(x, y, (float) value, 1.0f);
                    count++;
                }
            }

            return count;
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        return 0;
    }

    protected boolean validateInputs()
    {
        try
        {
            boolean recvTablePassed = receiverSourceBox.isSelected() || shotSourceBox.isSelected();
            boolean outFilePassed = receiverOutputBox.isSelected() || shotOutputBox.isSelected();

            runButton.setEnabled(false);

            if (!outFilePassed)
            {
                messageLabel.setText(strings[8]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            if (!recvTablePassed)
            {
                messageLabel.setText(strings[42]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            if (!columnCombo.isEnabled())
            {
                messageLabel.setText(strings[7]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            String columnName = columnCombo.getSelectedString();
            boolean isAxis = columnName.equalsIgnoreCase(strings[51]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[47]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[18]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[24]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[31]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[33]);
            isAxis = isAxis || columnName.equalsIgnoreCase(strings[22]);

            if (isAxis)
            {
                messageLabel.setText(strings[43]);
                messageLabel.setForeground(java.awt.Color.red);
                return false;
            }

            messageLabel.setText(strings[1]);
            messageLabel.setForeground(java.awt.Color.blue);
            runButton.setEnabled(true);
            return true;
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        return false;
    }

    protected com.BrasaLin.JDBC.JdbcSession openDatabase()
    {
        try
        {
            return com.BrasaLin.Refraction.RefractionModel.instance().jdbcSession();
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }

        return null;
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object parameter)
    {
        try
        {
            validateInputs();
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        boolean trackCancel = PathEditorDialog.isIdle();

        try
        {
            minValueField.setEnabled(weightedModeRadio.isSelected());
            maxValueField.setEnabled(weightedModeRadio.isSelected());

            if (weightedModeRadio.isSelected())
            {
                statusLabel.setText(strings[50]);

                if (!trackCancel)
                {
                    statusLabel.setText(strings[25]);
                    statusLabel.setForeground(java.awt.Color.red);
                }
            }
            else
            {
                statusLabel.setText(strings[25]);
                statusLabel.setForeground(java.awt.Color.red);
            }

            if (evt.getSource() == weightedModeRadio)
            {
                statusLabel.setText(strings[54]);
                return;
            }

            if (evt.getSource() == receiverSourceBox || evt.getSource() == receiverOutputBox
                    || evt.getSource() == shotSourceBox || evt.getSource() == shotOutputBox)
            {
                refreshColumnChoices();
                return;
            }

            if (evt.getSource() == runButton)
            {
                runSelected();
                return;
            }

            if (evt.getSource() == runButtonCancel)
            {
                dispose();
                return;
            }
        }
        catch (Exception e)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(e);
        }
    }

    protected javax.swing.JButton runButtonCancel = new javax.swing.JButton(strings[55]);
    protected javax.swing.JButton runButton = new javax.swing.JButton(strings[9]);
    protected javax.swing.JCheckBox shotOutputBox = new javax.swing.JCheckBox(strings[52]);
    protected javax.swing.JCheckBox receiverOutputBox = new javax.swing.JCheckBox(strings[13]);
    protected javax.swing.JCheckBox shotSourceBox = new javax.swing.JCheckBox(strings[27]);
    protected javax.swing.JCheckBox receiverSourceBox = new javax.swing.JCheckBox(strings[14]);
    protected javax.swing.JCheckBox overwriteBox = new javax.swing.JCheckBox(strings[41]);
    protected com.SoldeBex.Windows.Shared.ComboStringListWrapper columnCombo = new com.SoldeBex.Windows.Shared.ComboStringListWrapper();
    protected javax.swing.JRadioButton weightedModeRadio = new javax.swing.JRadioButton(strings[23]);
    protected javax.swing.JRadioButton nearestModeRadio = new javax.swing.JRadioButton(strings[35]);
    protected javax.swing.ButtonGroup modeGroup = new javax.swing.ButtonGroup();
    protected com.SoldeBex.Windows.Shared.LinearLayoutWidget optionsPanel;
    protected javax.swing.JLabel statusLabel = new javax.swing.JLabel(" ");
    protected javax.swing.JTextField minValueField = new javax.swing.JTextField(strings[26]);
    protected javax.swing.JTextField maxValueField = new javax.swing.JTextField(strings[46]);
    protected javax.swing.JLabel messageLabel = new javax.swing.JLabel(strings[21]);
    protected double weightedSum = 0.0;
    protected double weightSum = 0.0;

    private static final String[] strings;

    static
    {
        // decodes the packed string table
        String[] decoded = new String[58];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        outer:
        while (true)
        {
            int key = 79;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();

                for (int index = 0; index < chars.length; index++)
                {
                    int mask;

                    switch (index % 7)
                    {
                        case 0:
                            mask = 21;
                            break;
                        case 1:
                            mask = 31;
                            break;
                        case 2:
                            mask = 95;
                            break;
                        case 3:
                            mask = 29;
                            break;
                        case 4:
                            mask = 113;
                            break;
                        case 5:
                            mask = 97;
                            break;
                        default:
                            mask = 67;
                            break;
                    }

                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }

                String value = new String(chars).intern();

                switch (pass)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }

                key = 6;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }
}
