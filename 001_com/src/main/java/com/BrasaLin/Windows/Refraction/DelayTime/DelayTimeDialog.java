package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DelayTimeDialog
extends JDialog
implements GenericObjectListener.Listener,
ActionListener,
ItemListener {
    private static final String[] stringTable;
    protected JButton closeButton = new JButton(stringTable[14]);
    protected JButton applyButton = new JButton(stringTable[48]);
    protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper datasetCombo = new ComboStringListWrapper();
    protected ButtonGroup radioGroup = new ButtonGroup();
    protected JRadioButton cutoffRadio = new JRadioButton(stringTable[21]);
    protected JRadioButton uniformWeightRadio = new JRadioButton(stringTable[3]);
    protected JRadioButton softWeightRadio = new JRadioButton(stringTable[43]);
    protected JRadioButton sharpWeightRadio = new JRadioButton(stringTable[18]);
    protected JTextField radiusField = new JTextField(stringTable[29]);
    protected JLabel countLabel = new JLabel("", 0);
    protected JLabel progressLabel = new JLabel(stringTable[26], 0);
    protected boolean advancedMode = false;
    protected JCheckBox bothSidesCheckBox = new JCheckBox(stringTable[35]);
    protected JCheckBox advancedCheckBox = new JCheckBox(stringTable[15]);

    public DelayTimeDialog(boolean advanced) {
        try {
            this.advancedMode = advanced;
            if (this.advancedMode) {
                this.setTitle(stringTable[39]);
            } else {
                this.setTitle(stringTable[2]);
            }
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget sourceGrid = mainPanel.createGridLayoutWidget(0, stringTable[30], 0);
            int row = 0;
            sourceGrid.addSimple(row++, new JLabel(stringTable[20]), this.projectCombo);
            sourceGrid.addSimple(row++, new JLabel(stringTable[32]), this.datasetCombo);
            sourceGrid.addSimple(row++, new JLabel(stringTable[28]), this.countLabel);
            this.projectCombo.listener().addListener(this);
            this.datasetCombo.listener().addListener(this);
            LinearLayoutWidget methodPanel = mainPanel.createVertical(row, stringTable[4], 0);
            methodPanel.addComponent(this.cutoffRadio, 0);
            methodPanel.addComponent(this.uniformWeightRadio, 0);
            methodPanel.addComponent(this.softWeightRadio, 0);
            methodPanel.addComponent(this.sharpWeightRadio, 0);
            methodPanel.addHorzPair(new JLabel(stringTable[36]), 0, this.radiusField, 5);
            this.radioGroup.add(this.cutoffRadio);
            this.radioGroup.add(this.uniformWeightRadio);
            this.radioGroup.add(this.softWeightRadio);
            this.radioGroup.add(this.sharpWeightRadio);
            this.cutoffRadio.addActionListener(this);
            this.uniformWeightRadio.addActionListener(this);
            this.softWeightRadio.addActionListener(this);
            this.sharpWeightRadio.addActionListener(this);
            this.uniformWeightRadio.setSelected(true);
            this.radiusField.setEnabled(!this.uniformWeightRadio.isSelected());
            this.bothSidesCheckBox.setEnabled(this.cutoffRadio.isSelected());
            mainPanel.addComponent(this.bothSidesCheckBox, 0);
            mainPanel.addComponent(this.progressLabel, 0);
            if (this.advancedMode) {
                this.advancedCheckBox.setSelected(true);
                mainPanel.addComponent(this.advancedCheckBox, 0);
            }
            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            buttonPanel.addStretch(10);
            buttonPanel.addComponent(this.applyButton, 0);
            buttonPanel.addComponent(this.closeButton, 0);
            buttonPanel.addStretch(10);
            this.applyButton.addActionListener(this);
            this.closeButton.addActionListener(this);
            Container contentPane = this.getContentPane();
            contentPane.add(mainPanel, stringTable[31]);
            this.getContentPane().add(buttonPanel, stringTable[49]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(1);
            this.pack();
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setLocationRelativeTo(null);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected DatabaseConnection getDatabase() {
        DatabaseConnection database = null;
        try {
            RefractionModel2 model = RefractionModel2.getInstance();
            database = model.getDatabaseConnection();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        return database;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object value) {
        try {
            if (source == this.projectCombo) {
                this.refreshSubdirectories();
            } else if (source == this.datasetCombo) {
                this.refreshStatus();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
    }

    protected void refreshSubdirectories() {
        try {
            String basePath = SharedApplicationData.staticsProjectPath();
            String project = this.projectCombo.getSelectedString();
            String projectPath = basePath + "" + project;
            String datasetsPath = projectPath + stringTable[16];
            ArrayList<String> datasets = Tools_FileSystem.subdirectories(datasetsPath, false);
            this.datasetCombo.setStringArray(datasets);
            this.refreshStatus();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void loadProjectList() {
        try {
            RefractionModel2 model = RefractionModel2.getInstance();
            String currentProject = model.getProjectName();
            String basePath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> projects = new ArrayList<>();
            ArrayList<String> directories = Tools_FileSystem.subdirectories(basePath, false);
            for (String directory : directories) {
                boolean isCurrent = directory.equalsIgnoreCase(currentProject);
                String projectPath = basePath + "" + directory;
                String markerFile = projectPath + stringTable[13];
                if (!isCurrent && Tools_FileSystem.exists_file(markerFile)) {
                    projects.add(directory);
                }
            }
            this.projectCombo.setStringArray(projects);
            this.refreshSubdirectories();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    public void showDialog() {
        try {
            try {
                this.loadProjectList();
            }
            catch (Exception exception) {
                // the dialog is shown even if the project list could not be loaded
            }
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void refreshStatus() {
        try {
            boolean valid = false;
            DatabaseConnection database = this.openDatabase();
            if (database == null) {
                this.countLabel.setText(stringTable[9]);
            } else {
                String folder = this.getDataFolderPath();
                DelayTimeCalculator calculator = new DelayTimeCalculator();
                String file = folder + stringTable[37];
                calculator.load(file);
                if (calculator.getCount() < 1) {
                    this.countLabel.setText(stringTable[6]);
                } else {
                    this.countLabel.setText(Integer.toString(calculator.getCount()) + stringTable[25]);
                    valid = true;
                }
            }
            if (valid) {
                this.countLabel.setForeground(Color.blue);
            } else {
                this.countLabel.setForeground(Color.red);
            }
            this.applyButton.setEnabled(valid);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected String getDataFolderPath() {
        try {
            return this.getDatasetPath() + stringTable[24];
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return "";
        }
    }

    protected String getProjectPath() {
        try {
            String basePath = SharedApplicationData.staticsProjectPath();
            String project = this.projectCombo.getSelectedString();
            String projectPath = basePath + "" + project;
            return projectPath;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return "";
        }
    }

    protected String getDatasetPath() {
        try {
            String projectPath = this.getProjectPath();
            String datasetsPath = projectPath + stringTable[46];
            String dataset = this.datasetCombo.getSelectedString();
            String datasetPath = datasetsPath + "" + dataset;
            return datasetPath;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return "";
        }
    }

    protected DatabaseConnection openDatabase() {
        DatabaseConnection database = null;
        try {
            String datasetPath = this.getDatasetPath();
            String databasePath = datasetPath + stringTable[44];
            String parameter = JdbcExportHelper.readParameter(this.getProjectPath());
            database = JdbcExportHelper.createSource(parameter, false, databasePath);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        return database;
    }

    protected void interpolateColumn(Table_Abstract target, Table_Abstract source, String column) {
        try {
            this.progressLabel.setForeground(Color.blue);
            this.progressLabel.setText(target.name() + stringTable[7] + column);
            this.progressLabel.paintImmediately(0, 0, this.getSize().width, 33);
            if (!source.column_exists(column)) {
                return;
            }
            if (!target.column_exists(column)) {
                this.getDatabase().addColumn(target.name(), column, DataType.Double);
                target.column_append(column, DataType.Double);
            }
            int xColumn = target.column_indexOfColumn(stringTable[41]);
            int yColumn = target.column_indexOfColumn(stringTable[33]);
            int valueColumn = target.column_indexOfColumn(column);
            int sourceXColumn = source.column_indexOfColumn(stringTable[45]);
            int sourceYColumn = source.column_indexOfColumn(stringTable[0]);
            int sourceValueColumn = source.column_indexOfColumn(column);
            int excludedColumn = source.column_indexOfColumn(stringTable[47]);
            this.uniformWeightRadio.isSelected();
            boolean softWeighting = this.softWeightRadio.isSelected();
            boolean sharpWeighting = this.sharpWeightRadio.isSelected();
            double radius = Tools_Widget.extractDouble(this.radiusField, 1000.0, 10.0, 100000.0);
            double radiusSquared = radius * radius;
            double radiusFourth = radiusSquared * radiusSquared;
            for (int row = 0; row < target.row_count(); ++row) {
                double nearestDistance = Double.MAX_VALUE;
                double value = 0.0;
                double weightedSum = 0.0;
                double weightSum = 1.0E-60;
                double x = target.getDouble(row, xColumn);
                double y = target.getDouble(row, yColumn);
                for (int sourceRow = 0; sourceRow < source.row_count(); ++sourceRow) {
                    if (source.getBool(sourceRow, excludedColumn)) continue;
                    double dx = x - source.getDouble(sourceRow, sourceXColumn);
                    double dy = y - source.getDouble(sourceRow, sourceYColumn);
                    double distanceSquared = dx * dx + dy * dy;
                    double sourceValue = source.getDouble(sourceRow, sourceValueColumn);
                    // without distance weighting the nearest source value is used
                    if (distanceSquared < nearestDistance) {
                        nearestDistance = distanceSquared;
                        value = sourceValue;
                    }
                    double weight = 1.0;
                    if (softWeighting) {
                        weight = radiusSquared / (radiusSquared + distanceSquared);
                    }
                    if (sharpWeighting) {
                        weight = radiusFourth / (radiusFourth + distanceSquared * distanceSquared);
                    }
                    weightedSum += weight * sourceValue;
                    weightSum += weight;
                }
                if (softWeighting) {
                    value = weightedSum / weightSum;
                }
                if (sharpWeighting) {
                    value = weightedSum / weightSum;
                }
                target.putDouble(row, valueColumn, value);
            }
            this.getDatabase().saveTable(target, column);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void matchColumnByKey(Table_Abstract target, Table_Abstract source, String column) {
        try {
            this.progressLabel.setForeground(Color.blue);
            this.progressLabel.setText(target.name() + stringTable[23] + column);
            this.progressLabel.paintImmediately(0, 0, this.getSize().width, 33);
            if (!source.column_exists(column)) {
                return;
            }
            if (!target.column_exists(column)) {
                this.getDatabase().addColumn(target.name(), column, DataType.Double);
                target.column_append(column, DataType.Double);
            }
            int firstKeyColumn = target.column_indexOfColumn(stringTable[17]);
            int secondKeyColumn = target.column_indexOfColumn(stringTable[10]);
            int thirdKeyColumn = target.column_indexOfColumn(stringTable[38]);
            int valueColumn = target.column_indexOfColumn(column);
            int sourceFirstKeyColumn = source.column_indexOfColumn(stringTable[27]);
            int sourceSecondKeyColumn = source.column_indexOfColumn(stringTable[1]);
            int sourceThirdKeyColumn = source.column_indexOfColumn(stringTable[5]);
            int sourceValueColumn = source.column_indexOfColumn(column);
            HashMap_Integers<Double> valuesByKey = new HashMap_Integers<>();
            for (int row = 0; row < source.row_count(); ++row) {
                int firstKey = source.getInt(row, sourceFirstKeyColumn);
                int secondKey = source.getInt(row, sourceSecondKeyColumn);
                int thirdKey = source.getInt(row, sourceThirdKeyColumn);
                double value = source.getDouble(row, sourceValueColumn);
                valuesByKey.put(Double.valueOf(value), firstKey, secondKey, thirdKey);
            }
            int missing = 0;
            for (int row = 0; row < target.row_count(); ++row) {
                int firstKey = target.getInt(row, firstKeyColumn);
                int secondKey = target.getInt(row, secondKeyColumn);
                int thirdKey = target.getInt(row, thirdKeyColumn);
                // rows without a matching key keep this marker value
                target.putDouble(row, valueColumn, -999999.0);
                if (valuesByKey.containsKey(firstKey, secondKey, thirdKey)) {
                    double value = (Double)valuesByKey.get(firstKey, secondKey, thirdKey);
                    target.putDouble(row, valueColumn, value);
                } else {
                    ++missing;
                }
            }
            if (missing > 0) {
                System.out.println(stringTable[34] + missing);
            }
            this.getDatabase().saveTable(target, column);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void applyCorrections() {
        try {
            DatabaseConnection database = this.openDatabase();
            String folder = this.getDataFolderPath();
            DelayTimeCalculator calculator = new DelayTimeCalculator();
            String file = folder + stringTable[19];
            calculator.load(file);
            RefractionModel2 model = RefractionModel2.getInstance();
            model.getDelayTimes().apply(calculator);
            Table_Abstract shotTable = model.shotTable();
            Table_Abstract receiverTable = model.receiverTable();
            Table_Abstract sourceShotTable = database.openTable(stringTable[11], stringTable[42], 999999);
            Table_Abstract sourceReceiverTable = database.openTable(stringTable[8], stringTable[22], 999999);
            if (this.cutoffRadio.isSelected()) {
                if (this.bothSidesCheckBox.isSelected()) {
                    this.matchColumnByKey(shotTable, sourceShotTable, stringTable[45]);
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, stringTable[0]);
                }
                this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameVel(0));
                this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameVel(0));
                for (int layer = 1; layer <= calculator.getCount(); ++layer) {
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameVel(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameDT(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameElev(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameDtAnisAz(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameDtAnisMag(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameError(layer));
                    this.matchColumnByKey(receiverTable, sourceReceiverTable, Pecos.getColNameCount(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameVel(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameDT(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameElev(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameDtAnisAz(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameDtAnisMag(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameError(layer));
                    this.matchColumnByKey(shotTable, sourceShotTable, Pecos.getColNameCount(layer));
                }
            } else {
                this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameVel(0));
                this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameVel(0));
                for (int layer = 1; layer <= calculator.getCount(); ++layer) {
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameVel(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameDT(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameElev(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameDtAnisAz(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameDtAnisMag(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameError(layer));
                    this.interpolateColumn(receiverTable, sourceReceiverTable, Pecos.getColNameCount(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameVel(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameDT(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameElev(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameDtAnisAz(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameDtAnisMag(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameError(layer));
                    this.interpolateColumn(shotTable, sourceShotTable, Pecos.getColNameCount(layer));
                }
            }
            // columns of layers beyond the loaded count are removed
            int layer = calculator.getCount() + 1;
            while (layer < 6) {
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameVel(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameDT(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameElev(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameDtAnisAz(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameDtAnisMag(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameError(layer));
                model.getDatabaseConnection().removeColumn(stringTable[12], Pecos.getColNameCount(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameVel(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameDT(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameElev(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameDtAnisAz(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameDtAnisMag(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameError(layer));
                model.getDatabaseConnection().removeColumn(stringTable[40], Pecos.getColNameCount(layer));
                layer = layer + 1;
            }
            model.refreshTables();
            Messenger.broadcastReloadAllGathers(this);
            Messenger.broadcast(Messenger.Message.ColumnsModified, database, calculator);
            if (this.advancedMode && this.advancedCheckBox.isSelected()) {
            }
            this.dispose();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.refreshStatus();
            this.radiusField.setEnabled(!this.uniformWeightRadio.isSelected());
            this.bothSidesCheckBox.setEnabled(this.cutoffRadio.isSelected());
            if (event.getSource() == this.applyButton) {
                this.applyCorrections();
            } else if (event.getSource() == this.closeButton) {
                this.dispose();
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    private static Exception wrapException(Exception exception) {
        return exception;
    }

    static {
        String[] strings = new String[50];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\b';
        int position = -1;
        int key = 109;
        boolean secondPart = false;
        while (true) {
            String chunk = encoded.substring(++position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 34;
                        break;
                    }
                    case 1: {
                        mask = 40;
                        break;
                    }
                    case 2: {
                        mask = 64;
                        break;
                    }
                    case 3: {
                        mask = 99;
                        break;
                    }
                    case 4: {
                        mask = 56;
                        break;
                    }
                    case 5: {
                        mask = 17;
                        break;
                    }
                    default: {
                        mask = 50;
                    }
                }
                chars[i] = (char)(chars[i] ^ key ^ mask);
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            chunkLength = '\u0006';
            position = -1;
            key = 69;
            secondPart = true;
        }
        stringTable = strings;
    }
}
