package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.MarkerFactory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AddColumnDialog extends JDialog implements ActionListener, ItemListener {
    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected GridLayoutWidget formPanel = new GridLayoutWidget(3, null);
    protected JButton okButton = new JButton(strings[10]);
    protected JButton cancelButton = new JButton(strings[13]);
    protected JCheckBox addToPrimaryCheck = new JCheckBox(strings[5]);
    protected JCheckBox addToSecondaryCheck = new JCheckBox(strings[8]);
    protected JTextField nameField = new JTextField("");
    protected JComboBox<String> typeCombo = new JComboBox<>();
    protected DatabaseConnection database;
    protected String tableName;
    protected boolean dualTarget = false;
    protected Table_Abstract primaryTable = null;
    protected Table_Abstract secondaryTable = null;

    public AddColumnDialog(String tableName, Frame owner, String title, DatabaseConnection database, Table_Abstract primaryTable, Table_Abstract secondaryTable) {
        super(owner, title, true);

        try {
            this.primaryTable = primaryTable;
            this.secondaryTable = secondaryTable;
            this.database = database;
            this.tableName = tableName;
            this.dualTarget = tableName.equalsIgnoreCase(strings[6]) || tableName.equalsIgnoreCase(strings[3]);
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(this.formPanel, strings[11]);
            int row = 0;
            if (this.dualTarget) {
                this.formPanel.addComponent(this.addToPrimaryCheck, row, 1, 1.0, 5.0);
                this.addToPrimaryCheck.setSelected(true);
                ++row;
                this.formPanel.addComponent(this.addToSecondaryCheck, row, 1, 1.0, 5.0);
                this.addToSecondaryCheck.setSelected(true);
                ++row;
            }

            this.formPanel.addComponent(new JLabel(strings[2]), row, 0, 1.0, 1.0);
            this.formPanel.addComponent(this.nameField, row, 1, 1.0, 5.0);
            ++row;
            this.formPanel.addComponent(new JLabel(strings[0]), row, 0, 1.0, 1.0);
            this.formPanel.addComponent(this.typeCombo, row, 1, 1.0, 5.0);
            this.typeCombo.setEditable(false);
            this.typeCombo.addItem(strings[1]);
            this.typeCombo.addItem(strings[7]);
            this.typeCombo.setSelectedIndex(1);
            this.buttonPanel.addComponent(this.okButton, 0);
            this.buttonPanel.addComponent(this.cancelButton, 0);
            this.buttonPanel.addStretch(12);
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.getContentPane().add(this.buttonPanel, strings[9]);
            this.setDefaultCloseOperation(2);
            this.pack();
            this.setLocationRelativeTo(null);
            this.setVisible(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent event) {
    }

    protected boolean addColumn() {
        String[] sessionStrings = SessionStrings.getStrings();

        try {
            DataType type = DataType.Double;
            if (this.typeCombo.getSelectedIndex() == 0) {
                type = DataType.Int;
            }

            String columnName = this.nameField.getText();
            columnName = MarkerFactory.sanitize(columnName, true, false);
            if (columnName.length() < 1) {
                this.nameField.setText("");
                return false;
            } else {
                if (this.dualTarget) {
                    if (this.addToSecondaryCheck.isSelected()) {
                        if (this.secondaryTable != null) {
                            this.secondaryTable.column_append(columnName, type);
                        }

                        this.database.addColumn(strings[4], columnName, type);
                    }

                    if (this.addToPrimaryCheck.isSelected()) {
                        if (this.primaryTable != null) {
                            this.primaryTable.column_append(columnName, type);
                        }

                        this.database.addColumn(strings[12], columnName, type);
                        if (sessionStrings != null) {
                            this.database.addColumn(this.tableName, columnName, type);
                        }
                    }
                } else {
                    this.database.addColumn(this.tableName, columnName, type);
                }

                Messenger.broadcast(Messenger.Message.ColumnsModified, (Object)null, (Object)null);
                return true;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.okButton) {
                if (!this.addColumn()) {
                    return;
                }

                this.dispose();
            } else if (event.getSource() == this.cancelButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    private static final String[] strings;

    // Decodes the obfuscated string table from two length-prefixed blocks.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int position = -1;
        int key = 101;
        boolean secondBlock = false;

        while (true) {
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            key = 109;
            secondBlock = true;
        }

        strings = decoded;
    }
}
