package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PathEditorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    protected RefractionProject project;
    protected JButton loadButton, closeButton, browseAllButton, browseSelectedButton;
    protected JTable table = new JTable();
    protected Table_Abstract tableData;
    private static final String[] strings;

    static {
        String[] decoded = new String[22];
        int count = decodeStrings(decoded, 0, "", '\u0006', 100);
        decodeStrings(decoded, count, "", '\t', 8);
        strings = decoded;
    }

    // Each block holds length-prefixed entries; the first entry's length is passed in.
    private static int decodeStrings(String[] target, int count, String data, int firstLength, int key) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ maskFor(i)));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 92;
            case 1:
                return 65;
            case 2:
                return 48;
            case 3:
                return 66;
            case 4:
                return 53;
            case 5:
                return 29;
            default:
                return 57;
        }
    }

    public PathEditorDialog() {
        try {
            this.project = RefractionProject.getInstance();
            Table_Abstract fileList = Table_Memory.readTable(this.project.projectPath(), strings[2]);
            this.tableData = fileList;
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget buttonPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            this.browseAllButton = buttonPanel.createButton(strings[11], this, 0);
            this.browseSelectedButton = buttonPanel.createButton(strings[16], this, 0);
            buttonPanel.addStretch(10);
            panel.addComponent(new JScrollPane(this.table), 10);
            this.table.setGridColor(Color.LIGHT_GRAY);
            this.table.setShowGrid(true);
            buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonPanel.addStretch(10);
            this.loadButton = buttonPanel.createButton(strings[7], this, 0);
            this.closeButton = buttonPanel.createButton(strings[8], this, 0);
            buttonPanel.addStretch(10);
            getContentPane().add(panel, strings[6]);
            getContentPane().add(buttonPanel, strings[21]);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(2);
            if (this.tableData == null) {
                dispose();
            }
            refreshTable();
            setSize(750, 450);
            setTitle(strings[14]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void refreshTable() {
        try {
            this.tableData.column_indexOfColumn(strings[0]);
            int pathIndex = this.tableData.column_indexOfColumn(strings[5]);
            int projectRelativePathIndex = this.tableData.column_indexOfColumn(strings[20]);
            int testIndex = this.tableData.column_append(strings[18], DataType.Text);
            for (int r = 0; r < this.tableData.row_count(); r++) {
                String path = this.tableData.getString(r, pathIndex);
                String projectPath = this.tableData.getString(r, projectRelativePathIndex);
                String projectFile = "";
                if (path.endsWith(strings[17])) {
                    projectFile = path.substring(0, path.length() - strings[9].length());
                } else {
                    projectFile = path;
                }
                String checkPath = projectPath + "" + projectFile;
                if (Tools_FileSystem.exists_file(checkPath)) {
                    this.tableData.putString(r, testIndex, strings[4]);
                } else if (Tools_FileSystem.exists_file(checkPath + strings[12])) {
                    this.tableData.putString(r, testIndex, strings[19]);
                } else {
                    this.tableData.putString(r, testIndex, strings[1]);
                }
            }
            this.table.setModel(new TableModelAdapter(this.tableData));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.browseSelectedButton) {
                int[] selected = this.table.getSelectedRows();
                if (selected == null || selected.length < 1) {
                    return;
                }
                String folder = Tools_Chooser.getDirectory(strings[13]);
                if (folder == null) {
                    return;
                }
                int pathIndex = this.tableData.column_indexOfColumn(strings[10]);
                for (int r = 0; r < selected.length; r++) {
                    this.tableData.putString(selected[r], pathIndex, folder);
                }
                refreshTable();
            }
            if (event.getSource() == this.browseAllButton) {
                String folder = Tools_Chooser.getDirectory(strings[3]);
                if (folder == null) {
                    return;
                }
                int pathIndex = this.tableData.column_indexOfColumn(strings[20]);
                for (int r = 0; r < this.tableData.row_count(); r++) {
                    this.tableData.putString(r, pathIndex, folder);
                }
                refreshTable();
            }
            if (event.getSource() == this.loadButton) {
                Table_Abstract databaseTable = Table_Memory.readTable(this.project.projectPath(), strings[15]);
                int databaseColumn = databaseTable.column_indexOfColumn(strings[20]);
                int tableColumn = this.tableData.column_indexOfColumn(strings[20]);
                for (int r = 0; r < this.tableData.row_count(); r++) {
                    String tempPath = this.tableData.getString(r, tableColumn);
                    databaseTable.putString(r, databaseColumn, tempPath);
                }
                databaseTable.saveToPath(this.project.projectPath());
                this.project.setModified(false);
                dispose();
            }
            if (event.getSource() == this.closeButton) {
                dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object source, Object genericObject) {
    }
}
