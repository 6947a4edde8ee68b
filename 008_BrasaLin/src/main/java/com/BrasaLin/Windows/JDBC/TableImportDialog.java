package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings({"CanBeFinal"})
public class TableImportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ListSelectionListener, ItemListener, DocumentListener {
    protected LinearLayoutWidget buttonPanel;
    protected LinearLayoutWidget mainPanel;
    protected LinearLayoutWidget namePanel;
    protected JTextField nameField;
    protected JCheckBox importCheckBox;
    protected JCheckBox textTypeCheckBox;
    protected JComboBox<String> delimiterCombo;
    protected JLabel statusLabel;
    protected JButton okButton, cancelButton;
    protected DatabaseConnection dataSource;
    protected FileChooserWidget fileChooser;
    protected ArrayList<String> columnNames;
    protected Table_Abstract table;

    public TableImportDialog(Frame owner, String windowTitle, DatabaseConnection dataSource, boolean forceText) {
        super(owner, windowTitle, true);
        buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        namePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messageTexts[22]);
        nameField = new JTextField("");
        importCheckBox = new JCheckBox(messageTexts[24]);
        textTypeCheckBox = new JCheckBox(messageTexts[1]);
        delimiterCombo = new JComboBox<>();

        statusLabel = new JLabel(messageTexts[23], JLabel.CENTER);
        okButton = new JButton(messageTexts[17]);
        cancelButton = new JButton(messageTexts[6]);
        columnNames = new ArrayList<>();
        table = null;

        try {
            getContentPane().setLayout(new BorderLayout());
            this.dataSource = dataSource;
            if (dataSource != null) {
                columnNames = dataSource.getTableNames();
            }

            getContentPane().add(mainPanel, messageTexts[25]);

            if (dataSource != null) {
                mainPanel.addComponent(namePanel, 0);
                namePanel.addComponent(nameField, 0);

                nameField.getDocument().addDocumentListener(this);
            }

            fileChooser = new FileChooserWidget(false, 3, messageTexts[19], this);
            mainPanel.addComponent(fileChooser, 0);
            importCheckBox.setSelected(true);
            importCheckBox.setEnabled(false);
            mainPanel.addComponent(importCheckBox, 0);
            mainPanel.addComponent(textTypeCheckBox, 0);
            if (forceText) {
                textTypeCheckBox.setSelected(true);
                textTypeCheckBox.setEnabled(false);
            }

            delimiterCombo.addItem(messageTexts[14]);
            delimiterCombo.addItem(messageTexts[30]);
            delimiterCombo.setSelectedIndex(0);
            LinearLayoutWidget delimiterPanel = mainPanel.createHorizontal(0, null, 0);
            delimiterPanel.addComponent(new JLabel(messageTexts[15]), 0);
            delimiterPanel.addComponent(delimiterCombo, 10);

            mainPanel.addComponent(statusLabel, 0);
            statusLabel.setForeground(Color.red);

            buttonPanel.addStretch(12);
            buttonPanel.addComponent(okButton, 0);
            buttonPanel.addComponent(cancelButton, 0);
            buttonPanel.addStretch(12);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            okButton.setEnabled(false);
            getContentPane().add(buttonPanel, messageTexts[18]);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            Dimension d = this.getSize();
            setSize(d.width + 300, d.height);
            setLocationRelativeTo(null);
            updateStatus();

            setVisible(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void updateStatus() {
        String[] flags = SessionStrings.getFlags();

        try {
            this.okButton.setEnabled(false);
            if (dataSource != null) {
                String name = nameField.getText();
                int sum = name.length();
                if (sum < 1) {
                    this.statusLabel.setText(messageTexts[12]);
                    this.statusLabel.setForeground(Color.red);
                    return;
                }
                if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
                    this.statusLabel.setText(messageTexts[7]);
                    this.statusLabel.setForeground(Color.red);
                    return;
                }
                if (Tools_Strings.startsWithNumber(name)) {
                    this.statusLabel.setText(messageTexts[28]);
                    this.statusLabel.setForeground(Color.red);
                    return;
                }

                boolean found = false;
                for (String existingName : columnNames) {
                    if (flags != null) {
                        break;
                    }
                    found = found || existingName.equalsIgnoreCase(name);
                }
                if (found) {
                    this.statusLabel.setText(messageTexts[3]);
                    this.statusLabel.setForeground(Color.red);
                    return;
                }
            }

            // All the names are good, get the file
            String fileName = fileChooser.getFileName();
            if (fileName.length() < 1) {
                statusLabel.setText(messageTexts[2]);
                statusLabel.setForeground(Color.red);
                return;
            }

            if (!Tools_FileSystem.exists_file(fileName)) {
                statusLabel.setText(messageTexts[10]);
                statusLabel.setForeground(Color.red);
                return;
            }

            statusLabel.setText(messageTexts[21]);
            statusLabel.setForeground(Color.blue);

            this.okButton.setEnabled(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        try {
            updateStatus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //
    // ItemListener
    //
    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    //
    // ListSelectionListener
    //
    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    //
    // Processing
    //
    public Table_Abstract getTable() {
        return table;
    }

    protected boolean importFile() {
        String[] flags = SessionStrings.getFlags();

        try {
            boolean readingCommas = this.delimiterCombo.getSelectedIndex() == 0;
            boolean readingSpaces = this.delimiterCombo.getSelectedIndex() == 1;
            String tableName = messageTexts[9];
            if (dataSource != null) {
                tableName = nameField.getText();
            }

            String fileName = fileChooser.getFileName();
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line = reader.readLine();
            if (line == null) {
                // Empty file
                JOptionPane.showMessageDialog(null, messageTexts[29], messageTexts[20], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (readingCommas && Tools_Strings.containsDoubleChar(line, ',')) {
                JOptionPane.showMessageDialog(null, messageTexts[4], messageTexts[16], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            ArrayList<String> tokens = null;
            if (readingCommas) {
                tokens = Tools_Strings.tokenizer_comma(line, true);
            }
            if (readingSpaces) {
                tokens = Tools_Strings.tokenizer_space(line, false);
            }
            System.out.println(messageTexts[11] + Integer.toString(tokens.size()));
            ArrayList<String> columnNames = new ArrayList<>();
            HashMap<String, String> names = new HashMap<>();
            boolean forceText = false;
            boolean headerRead = true;
            for (String token : tokens) {
                String cleanToken = Tools_Strings.removeCrap(token);
                boolean startsWithNumber = Tools_Strings.startsWithNumber(cleanToken);
                if (flags != null) {
                    forceText = startsWithNumber;
                    headerRead = false;
                    break;
                }
                if (startsWithNumber) {
                    cleanToken = messageTexts[13] + cleanToken;
                }
                System.out.println(String.format(messageTexts[26], token, cleanToken));
                columnNames.add(cleanToken);
                if (names.containsKey(cleanToken)) {
                    JOptionPane.showMessageDialog(null, messageTexts[5] + cleanToken, messageTexts[16], JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                names.put(cleanToken, cleanToken);
            }

            if (headerRead) {
                table = new Table_Memory();
                table.setName(tableName);
                forceText = textTypeCheckBox.isSelected();
            }
            DataType type = forceText ? DataType.Text : DataType.Double;
            for (String columnName : columnNames) {
                table.column_append(columnName, type);
                if (flags != null) {
                    break;
                }
            }

            String ID_COLUMN_NAME = tableName + messageTexts[27];
            boolean isID = false;
            if (!table.column_exists(ID_COLUMN_NAME)) {
                isID = true;
            }
            int idColumn = table.column_append(ID_COLUMN_NAME, DataType.Int);
            int nextID = 1000;

            int row = 0;
            line = reader.readLine();
            while (line != null) {
                if (flags != null) {
                    return readingCommas;
                }
                // Create and populate the row.
                tokens = null;
                if (readingCommas) {
                    tokens = Tools_Strings.tokenizer_improved(line, ',');
                }
                if (readingSpaces) {
                    tokens = Tools_Strings.tokenizer_space(line, false);
                }

                if (tokens.size() >= columnNames.size()) {
                    row = table.row_increment();
                    for (int index = 0; index < columnNames.size(); index++) {
                        String value = tokens.get(index);
                        double converted = -999999;
                        String valueText = "";
                        if (value.length() > 0 && !value.equalsIgnoreCase(messageTexts[0])) {
                            try {
                                if (!forceText) {
                                    converted = Double.parseDouble(value);
                                } else {
                                    valueText = Tools_Strings.removeMostSpecialChars(value);
                                }
                            } catch (Exception e1) {
                                converted = -999999;
                                System.out.println(String.format(messageTexts[8], row, index, value));
                            }
                        }

                        if (forceText) {
                            table.putString(row, index, valueText);
                        } else {
                            table.putDouble(row, index, converted);
                        }
                    }

                    if (isID) {
                        // Also put an ID value in the last column.
                        table.putInt(row, idColumn, nextID++);
                    }
                }
                line = reader.readLine();
                if (flags != null) {
                    break;
                }
            }
            reader.close();

            if (dataSource != null) {
                dataSource.registerTable(table);
                dataSource.writeTable(table, 0);
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    protected boolean importIfRequested() {
        try {
            if (!importCheckBox.isSelected()) {
                return true;
            }

            return importFile();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    //
    // ActionListener
    //
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == cancelButton) {
                dispose();
            } else if (e.getSource() == okButton) {
                if (!importIfRequested()) {
                    return;
                }
                dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //
    // DocumentListener
    //
    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            updateStatus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            updateStatus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            updateStatus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] messageTexts;

    static {
        // Decodes the packed texts; each chunk is preceded by its length character.
        String[] texts = new String[31];
        int textIndex = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0004';
        int position = -1;
        decode:
        while (true) {
            int key = 31;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String text = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                texts[textIndex++] = text;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                messageTexts = texts;
                                break decode;
                            default:
                                texts[textIndex++] = text;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '!';
                                position = -1;
                                break;
                        }
                        key = 35;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 77;
                            break;
                        case 1:
                            mask = 109;
                            break;
                        case 2:
                            mask = 68;
                            break;
                        case 3:
                            mask = 81;
                            break;
                        case 4:
                            mask = 118;
                            break;
                        case 5:
                            mask = 33;
                            break;
                        default:
                            mask = 115;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
