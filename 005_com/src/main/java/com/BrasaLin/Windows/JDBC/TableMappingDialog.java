package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.ProjectType;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class TableMappingDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {
    protected ProjectType mode;
    protected String tableName;
    protected RefractionContext refraction;
    protected Table_Abstract table;
    protected JButton cancelButton = new JButton(textResources[8]), okButton = new JButton(textResources[21]);
    protected ComboStringListWrapper tableCombo = new ComboStringListWrapper(), valueCombo = new ComboStringListWrapper(), keyCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper valueColumnCombo = new ComboStringListWrapper(), keyColumnCombo = new ComboStringListWrapper();
    protected JCheckBox fillCheckBox = new JCheckBox(textResources[9]);
    protected JTextField fillValueField = new JTextField(textResources[20]);
    private static final String[] textResources;

    // Decodes the dialog's text resources.
    static {
        String[] strings = new String[23];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u001f';
        int position = -1;
        decode: while (true) {
            int seed = 45;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                textResources = strings;
                                break decode;
                            default:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        seed = 49;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 80;
                            break;
                        case 1:
                            key = 41;
                            break;
                        case 2:
                            key = 19;
                            break;
                        case 3:
                            key = 45;
                            break;
                        case 4:
                            key = 114;
                            break;
                        case 5:
                            key = 43;
                            break;
                        default:
                            key = 114;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    public TableMappingDialog(ProjectType mode, String tableName) {
        try {
            this.mode = mode;
            this.tableName = tableName;
            this.refraction = RefractionContext.getInstance();
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget sourceColumnList = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget sourceColumnGrid = sourceColumnList.createGridLayoutWidget(3, this.textResources[17], 0);
            int actualSourceColumnRow = 0;
            sourceColumnGrid.addSimple(actualSourceColumnRow++, new JLabel(this.textResources[13]), this.tableCombo);
            sourceColumnGrid.addSimple(actualSourceColumnRow++, new JLabel(this.textResources[16]), this.keyCombo);
            sourceColumnGrid.addSimple(actualSourceColumnRow++, new JLabel(this.textResources[18]), this.valueCombo);
            this.tableCombo.listener().addListener(this);
            if (this.mode == ProjectType.Geometry) {
                if (tableName.equalsIgnoreCase(this.textResources[7])) {
                    this.table = this.refraction.shotTable();
                }
                if (tableName.equalsIgnoreCase(this.textResources[22])) {
                    this.table = this.refraction.receiverTable();
                }
            }
            if (this.mode == ProjectType.Import) {
                this.table = this.refraction.getImportDatabase().query(tableName, this.textResources[4] + tableName, Pecos.B);
            }
            GridLayoutWidget destColumnGrid = sourceColumnList.createGridLayoutWidget(3, this.textResources[11], 0);
            int actualDestColumnRow = 0;
            destColumnGrid.addSimple(actualDestColumnRow++, new JLabel(this.textResources[12]), this.keyColumnCombo);
            destColumnGrid.addSimple(actualDestColumnRow++, new JLabel(this.textResources[1]), this.valueColumnCombo);
            destColumnGrid.addSimple(actualDestColumnRow++, new JLabel(" "), this.fillCheckBox);
            destColumnGrid.addSimple(actualDestColumnRow++, new JLabel(this.textResources[6]), this.fillValueField);
            this.fillCheckBox.setSelected(false);
            this.fillCheckBox.addActionListener(this);
            this.keyColumnCombo.setStringArray(this.table.column_listOfNames());
            this.valueColumnCombo.setStringArray(this.table.column_listOfNames());
            this.tableCombo.setStringArray(this.refraction.getImportDatabase().listTables());
            String mainTableName = this.tableCombo.getSelectedString();
            this.refraction.getImportDatabase().listColumns(mainTableName);
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addStretch(10);
            buttons.addComponent(this.okButton, 0);
            buttons.addComponent(this.cancelButton, 0);
            buttons.addStretch(10);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.getContentPane().add(sourceColumnList, this.textResources[2]);
            this.getContentPane().add(buttons, this.textResources[14]);
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(2);
            this.pack();
            this.refreshKeyCombos();
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setTitle(this.textResources[10]);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void refreshKeyCombos() {
        try {
            String tableName = this.tableCombo.getSelectedString();
            ArrayList<String> columns = this.refraction.getImportDatabase().listColumns(tableName);
            this.valueCombo.setStringArray(columns);
            this.keyCombo.setStringArray(columns);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected Database getSourceData() {
        try {
            return RefractionContext.getInstance().getDatabase();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    @Override
    public void handleGenericObjectListener(Object object, Object data) {
        try {
            if (object != this.tableCombo) {
                return;
            }
            this.refreshKeyCombos();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean applyMapping() {
        try {
            String destValueColumn = this.valueColumnCombo.getSelectedString();
            String destKeyColumn = this.keyColumnCombo.getSelectedString();
            if (destValueColumn.equalsIgnoreCase(this.textResources[3]) || destValueColumn.equalsIgnoreCase(this.textResources[19])) {
                JOptionPane.showMessageDialog(null, this.textResources[0], " ", 0);
                return false;
            }
            int destKeyColumnIndex = this.table.column_indexOfColumn(destKeyColumn);
            int destValueColumnIndex = this.table.column_indexOfColumn(destValueColumn);
            HashMap_Integer shotIdDictionary = new HashMap_Integer();
            for (int row = 0; row < this.table.row_count(); ++row) {
                int key = this.table.getInt(row, destKeyColumnIndex);
                if (shotIdDictionary.containsKey(key)) {
                    JOptionPane.showMessageDialog(null, this.textResources[15], " ", 0);
                    return false;
                }
                shotIdDictionary.put(key, row);
            }
            if (this.fillCheckBox.isSelected()) {
                double valueToFill = Tools_Widget.extractDouble(this.fillValueField, -9999.0, -1.0E20, 1.0E20);
                for (int row = 0; row < this.table.row_count(); ++row) {
                    this.table.putDouble(row, destValueColumnIndex, valueToFill);
                }
            }
            String sourceTableName = this.tableCombo.getSelectedString();
            String sourceLookupColumn = this.keyCombo.getSelectedString();
            String sourceValueColumn = this.valueCombo.getSelectedString();
            String sql = String.format(this.textResources[5], sourceLookupColumn, sourceValueColumn, sourceTableName);
            Table_Abstract sourceData = this.refraction.getImportDatabase().query(sourceTableName, sql, Pecos.B);
            int sourceLookupColumnIndex = sourceData.column_indexOfColumn(sourceLookupColumn);
            int sourceValueColumnIndex = sourceData.column_indexOfColumn(sourceValueColumn);
            for (int row = 0; row < sourceData.row_count(); ++row) {
                int sourceLookupValue = sourceData.getInt(row, sourceLookupColumnIndex);
                double sourceValue = sourceData.getDouble(row, sourceValueColumnIndex);
                if (!shotIdDictionary.containsKey(sourceLookupValue)) continue;
                int destRow = shotIdDictionary.get(sourceLookupValue);
                this.table.putDouble(destRow, destValueColumnIndex, sourceValue);
            }
            if (this.mode == ProjectType.Geometry) {
                this.refraction.getDatabase().writeColumn(this.table, destValueColumn);
            }
            if (this.mode == ProjectType.Import) {
                this.refraction.getImportDatabase().writeColumn(this.table, destValueColumn);
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.okButton) {
                if (this.applyMapping()) {
                    this.dispose();
                }
                return;
            }
            if (e.getSource() != this.cancelButton) {
                return;
            }
            this.dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
