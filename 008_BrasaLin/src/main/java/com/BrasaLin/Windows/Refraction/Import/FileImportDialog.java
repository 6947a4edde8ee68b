package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionHandler;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.BlankWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.LabeledField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileImportDialog  extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {

    public boolean accepted = false;

    private static final String[] STRINGS;

    // Decodes the dialog's text table from two packed blocks.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0011';
        int key = 15;
        boolean lastBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 16;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    protected JLabel statusLabel = new JLabel("", 0);
    protected JButton okButton;

    protected JButton cancelButton;


    protected JCheckBox cleanNamesCheckBox;


    protected FileChooserWidget browseField;

    protected JButton addButton;
    protected JButton clearButton;
    protected JButton removeButton;
    protected Table_Abstract table;
    protected TableModelAdapter tableModel;
    protected int pathColumn;
    protected int nameColumn;
    protected int statusColumn;
    protected int traceCountColumn;
    protected JTable fileTable;

    protected JCheckBox optionCheckBox;
    protected JTextField valueField;
    protected LabeledField firstField;
    protected BlankWidget secondField;
    protected ActionHandler action;
    protected ArrayList<String> selectedFiles;

    public boolean isOptionChecked(){
        return optionCheckBox.isSelected();
    }

    public int getValueFromField (){
        return Tools_Widget.extractInteger (valueField, 1000, 100, 10000);
    }

    public LabeledField getFirstField() {
        return  firstField;
    }

    public BlankWidget getSecondField() {
        return secondField;
    }

    public String getBrowsePath() { return browseField.getPath(); }

    public Table_Abstract getTable() { return table; }

    public FileImportDialog() {
        okButton = new JButton(STRINGS[12]);
        cancelButton = new JButton(STRINGS[19]);
        cleanNamesCheckBox = new JCheckBox(STRINGS[15]);
        table = new Table_Memory();
        fileTable = new JTable();
        optionCheckBox = new JCheckBox(STRINGS[13]);
        valueField = new JTextField(STRINGS[4]);
        firstField = new LabeledField(3, STRINGS[0]);
        secondField = new BlankWidget(3);
        action = null;
        selectedFiles = new ArrayList<String>();
        try {

            JScrollPane scrollPane = new JScrollPane(fileTable);

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget contentLayout = LinearLayoutWidget.vert (3,null);
            // add to table
            LinearLayoutWidget rowLayout = contentLayout.createHorizontal(3,null,0);
            addButton = rowLayout.createButton (STRINGS[20], this, 0);
            clearButton = rowLayout.createButton (STRINGS[18], this, 0);
            removeButton = rowLayout.createButton (STRINGS[8], this, 0);
            rowLayout.addStretch (10);
            rowLayout.addComponent(cleanNamesCheckBox, 0);
            cleanNamesCheckBox.addActionListener(this);
            // table columns.
            pathColumn = table.column_append(STRINGS[5], DataType.Text);
            nameColumn = table.column_append(STRINGS[22], DataType.Text);
            traceCountColumn = table.column_append(STRINGS[6], DataType.Int);
            statusColumn = table.column_append(STRINGS[9], DataType.Text);
            tableModel = new TableModelAdapter(table);
            fileTable.setModel(tableModel);
            contentLayout.addComponent(scrollPane, 10);
            browseField = new FileChooserWidget(false, false,
                    3, STRINGS[24], this);
            contentLayout.addComponent(browseField, 0);
            LinearLayoutWidget tempLayout = contentLayout.createHorizontal(3,null,0);
            tempLayout.addComponent(firstField,10);
            tempLayout.addComponent(secondField,10);

            contentLayout.addComponent(buildOptionsPanel(), 0);
            // Dialog buttons
            LinearLayoutWidget southLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            southLayout.addComponent(okButton, 0);
            southLayout.addComponent(cancelButton, 0);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            southLayout.addComponent(statusLabel, 100);
            getContentPane().add(contentLayout, STRINGS[7]);
            getContentPane().add(southLayout, STRINGS[10]);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            setSize (850, 600);
            setTitle(STRINGS[16]);
            updateStatus();
            setLocationRelativeTo(null);
            fillFileNames();
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    protected JComponent buildOptionsPanel(){
        try {
            LinearLayoutWidget optionPanel = LinearLayoutWidget.vert(3, STRINGS[17]);
            {
                optionPanel.addComponent(new JLabel(STRINGS[3]), 0);
                optionPanel.addComponent(optionCheckBox , 0);
                optionPanel.addHorzPair(new JLabel(STRINGS[14]),  0, valueField, 10);
                valueField.setEnabled(true);
                optionCheckBox.addActionListener(this);
            }
            return optionPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }
    protected void fillFileNames(){
        try {
            for (int row = 0; row < table.row_count(); ++row) {
                    String fullPath = table.getString(row, pathColumn);
                    File file = new File(fullPath);
                    String fileName = file.getName();
                    ArrayList<String> nameAndSuffix = Tools_Strings.tokenizer(fileName, "", false);
                    String fixedName = nameAndSuffix.get(0);
                    table.putString(row, nameColumn, fixedName);
            }
            updateStatus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        try {
            updateStatus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Rows whose name already exists in the project block the import.
    protected void updateStatus() {
        try {
            okButton.setEnabled(false);
            statusLabel.setText(" ");
            statusLabel.setForeground(Color.red);

            if (table.row_count() < 1) {
                statusLabel.setText(STRINGS[1]);
                return;
            }

            String projectPath = SharedApplicationData.staticsProjectPath();

            boolean isProblemRow = false;

            for (int row = 0; row < table.row_count(); ++row) {
                String fileName = table.getString(row, nameColumn);
                String fullPath = projectPath + "" + fileName;
                boolean isFileExist = Tools_FileSystem.exists_path(fullPath);

                if (isFileExist) {
                    isProblemRow = true;
                    statusLabel.setText(STRINGS[21]);
                    table.putString(row, statusColumn, STRINGS[11]);
                } else {
                    table.putString(row, statusColumn, " ");
                }
            }

            tableModel.fireTableStructureChanged();

            if (isProblemRow)return;
            String defaultPath = browseField.getPath();
            if (defaultPath.isEmpty()) {
                statusLabel.setText(STRINGS[2]);
                return;
            }
            okButton.setEnabled(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object requestData) {
        try {
            updateStatus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public ActionHandler getAction() {
        return  action;
    }
    public String getDescription(){
        return  "";
    }

    protected void addSelectedFiles(){
        try {
            ArrayList<String> fileNames = Tools_Chooser.getFileNames(null);

            for (String fileName : fileNames) {
                boolean isInTable = false;
                for (int row = 0; row < table.row_count(); ++row) {
                    String currentFileName = table.getString(row, pathColumn);
                    isInTable = isInTable || currentFileName.equals(fileName);
                }

                if (!isInTable){
                    selectedFiles.add(fileName);
                }

            }
            populateTable();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    protected void populateTable(){
        try {
            table.row_clear(true);

            for (String fullPath : selectedFiles) {
                Segy segy = new Segy();

                segy.setFileName(fullPath);
                if (!segy.isFileOK())continue;

                int row = table.row_increment();
                File file = new File(fullPath);
                String fileName = file.getName();
                fileName = Tools_Strings.removeFileSuffix(fileName);
                if (cleanNamesCheckBox.isSelected()){
                    fileName = Tools_Strings.removeCrap(fileName, false);
                }
                table.putString(row, nameColumn, fileName);
                table.putString(row, pathColumn, fullPath);
                table.putInt(row, traceCountColumn, (int)segy.traceCount());
            }
            tableModel.fireTableStructureChanged();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // React to button clicks.
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == cleanNamesCheckBox){
                populateTable();
                updateStatus();
            } else if (actionEvent.getSource() == addButton){
                addSelectedFiles();
                updateStatus();
            } else if (actionEvent.getSource() == clearButton){
                selectedFiles.clear();
                table.row_clear(true);
                populateTable();
                tableModel.fireTableStructureChanged();
                updateStatus();
            } else if (actionEvent.getSource() == removeButton){
                int[] selectedRows = fileTable.getSelectedRows();
                if (selectedRows == null)return;
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                    int selectedRow = selectedRows[i];
                    selectedFiles.remove(selectedRow);
                }
                populateTable();
                updateStatus();
            } else if (actionEvent.getSource() == okButton) {
                accepted = true;
                dispose();
            } else if (actionEvent.getSource() == cancelButton) {
                dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

}
