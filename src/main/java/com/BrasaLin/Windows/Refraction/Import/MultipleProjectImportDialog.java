/*
 * Collects a set of SEGY files and import options in a modal dialog that shows itself from its
 * constructor, with one refraction project per file. Added file paths are kept in m_fileList. The
 * table is rebuilt from that list after each change and holds only files the Segy reader accepts,
 * with a project name, trace count and status for each row. After every change dataOK checks the
 * table and the dictionary file again, and it enables Launch import only when all checks pass.
 * Once the dialog closes, callers read OK, table(), dictFileName() and the option accessors.
 */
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
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MultipleProjectImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
    /**
     * Set to true only by the Launch import button; Cancel and closing the window both leave it
     * false.
     */
    public boolean OK = false;
    protected JLabel m_lbl = new JLabel("", SwingConstants.CENTER);
    protected JButton m_btnOK = new JButton("Launch import");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JCheckBox m_chkRemoveSpecial = new JCheckBox("Remove special characters from project names");
    protected FileWidget m_dictFileWidget;
    protected JButton m_btnAddSegyFiles;
    protected JButton m_btnClearAllSegyFiles;
    protected JButton m_btnClearSelectedSegyFiles;
    /**
     * Rows are rebuilt from m_fileList by reloadSegyFileTable, so this table is a derived view of
     * the list; table() hands it to callers after the dialog closes.
     */
    protected Table_Abstract m_table = new Table_Memory();
    protected Table_SimpleModel m_model;
    /**
     * These hold the column positions returned by column_append in the constructor; all reads and
     * writes use them instead of fixed positions.
     */
    protected int m_colIndexFile;
    protected int m_colIndexName;
    protected int m_colIndexOkay;
    protected int m_colIndexCount;
    protected JTable m_tbl = new JTable();
    protected JCheckBox m_chkCreateCompressedData = new JCheckBox("Create compressed seismic file");
    protected JTextField m_txtMaxTime = new JTextField("2000");
    protected DimensionSelectionWidget m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget m_unitsWidget = new UnitsSelectionWidget(3);

    public boolean compressed()
    {
        return m_chkCreateCompressedData.isSelected();
    }

    /**
     * Read from the Maximum output time field whether or not the compression checkbox is selected.
     */
    public int compressionLength()
    {
        return Tools_Widget.extractInteger(m_txtMaxTime, 1000, 100, 10000);
    }

    public DimensionSelectionWidget dimWidget()
    {
        return m_dimWidget;
    }

    public UnitsSelectionWidget unitsWidget()
    {
        return m_unitsWidget;
    }

    public String dictFileName()
    {
        return m_dictFileWidget.getText();
    }

    public Table_Abstract table()
    {
        return m_table;
    }

    /**
     * The dialog is application modal, so setVisible(true) near the end blocks until the dialog is
     * disposed or hidden, and construction returns only after the user has finished. An exception
     * while building goes to ExceptionMonitor, and the dialog is then left unshown if the
     * exception came before setVisible.
     */
    public MultipleProjectImportDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget middle = LinearLayoutWidget.vert(3, null);
            LinearLayoutWidget buttWidget = middle.createHorizontal(3, null, 0);
            m_btnAddSegyFiles = buttWidget.createButton("Add SEGY files", this, 0);
            m_btnClearAllSegyFiles = buttWidget.createButton("Remove all files", this, 0);
            m_btnClearSelectedSegyFiles = buttWidget.createButton("Remove selected", this, 0);
            buttWidget.addStretch(10);
            buttWidget.addComponent(m_chkRemoveSpecial, 0);
            m_chkRemoveSpecial.addActionListener(this);
            // The order of these appends sets the display order: file, project name, trace count,
            // status.
            m_colIndexFile = m_table.column_append("File name", DataType.Text);
            m_colIndexName = m_table.column_append("Project name", DataType.Text);
            m_colIndexCount = m_table.column_append("Trace count", DataType.Int);
            m_colIndexOkay = m_table.column_append("Status", DataType.Text);
            m_model = new Table_SimpleModel(m_table);
            m_tbl.setModel(m_model);
            middle.addComponent(new JScrollPane(m_tbl), 10);

            // The dictionary widget is given this dialog as its listener, so
            // handleGenericObjectListener reruns dataOK when the widget reports a change.
            m_dictFileWidget = new FileWidget(false, false, 3, "SEGY dictionary", this);
            middle.addComponent(m_dictFileWidget, 0);
            LinearLayoutWidget opt = middle.createHorizontal(3, null, 0);
            opt.addComponent(m_dimWidget, 10);
            opt.addComponent(m_unitsWidget, 10);
            middle.addComponent(createCompressed(), 0);
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            bottom.addComponent(m_lbl, 100);
            getContentPane().add(middle, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            setSize(850, 600);
            setTitle("Create multiple refraction projects");
            // Validation runs before the first show so the button and label start in a consistent
            // state; with an empty table this disables Launch import and asks for a SEGY file.
            dataOK();
            setLocationRelativeTo(null);
            // The table is still empty here, so the loop in reloadProjects does nothing and only
            // dataOK runs again.
            reloadProjects();
            setVisible(true);
            requestFocus();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Builds the compression panel. Its checkbox is wired to actionPerformed, which has no branch
     * for it, so toggling it only changes what compressed() reports.
     */
    protected JComponent createCompressed()
    {
        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Compressed option");
            main.addComponent(new JLabel("Note - compression ratio is approximately a factor of 3"), 0);
            main.addComponent(m_chkCreateCompressedData, 0);
            main.addHorzPair(new JLabel("Maximum output time"), 0, m_txtMaxTime, 10);
            m_txtMaxTime.setEnabled(true);
            m_chkCreateCompressedData.addActionListener(this);
            return main;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Resets each row's project name to the first token from splitting the file's base name on
     * '.', so LineA.v2.sgy gives LineA. Unlike reloadSegyFileTable, it does not apply the
     * special-character option.
     */
    protected void reloadProjects()
    {
        try
        {
            for(int n = 0; n < m_table.row_count(); n++)
            {
                String fileName = m_table.getString(n, m_colIndexFile);
                File f = new File(fileName);
                String name = f.getName();
                ArrayList<String> tokens = Tools_Strings.tokenizer(name, ".", false);
                m_table.putString(n, m_colIndexName, tokens.get(0));
            }
            dataOK();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Revalidates on a table selection change through the same dataOK path.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            dataOK();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Disabling the button first means every early return leaves Launch import off. The label then
     * shows the first failing check, in this order: no rows, an existing project, no dictionary
     * file.
     */
    protected void dataOK()
    {
        try
        {
            m_btnOK.setEnabled(false);
            m_lbl.setText(" ");
            m_lbl.setForeground(Color.red);
            if(m_table.row_count() < 1)
            {
                m_lbl.setText("Must select at least one SEGY file");
                return;
            }
            String projectPath = SharedApplicationData.staticsProjectPath();
            boolean exists = false;
            // Every row is checked even after a match, so each clashing row gets its own status
            // and old statuses on the other rows are cleared to a blank.
            for(int n = 0; n < m_table.row_count(); n++)
            {
                String name = m_table.getString(n, m_colIndexName);
                // A project counts as existing if its <name>.xtref folder is present under the
                // statics project path.
                String path = projectPath + "/" + name + ".xtref";
                // Example: with statics project path /work and a row named LineA, the checked path
                // is /work/LineA.xtref; if it is present, that row's Status reads Project already
                // exists.
                if(Tools_FileSystem.exists_path(path))
                {
                    exists = true;
                    m_lbl.setText("Project already exists");
                    m_table.putString(n, m_colIndexOkay, "Project already exists");
                }
                else m_table.putString(n, m_colIndexOkay, " ");
            }
            // Refreshes the JTable so the rewritten Status cells show.
            m_model.fireTableStructureChanged();
            // An existing project blocks the launch before the dictionary file is checked.
            if(exists) return;
            String dict = m_dictFileWidget.getText();
            if(dict.isEmpty())
            {
                m_lbl.setText("Must select a SEGY dictionay file");
                return;
            }
            m_btnOK.setEnabled(true);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            dataOK();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected Action_Sequence m_sequence = null;

    public Action_Sequence sequence()
    {
        return m_sequence;
    }

    public String projectName()
    {
        return "";
    }

    protected ArrayList<String> m_fileList = new ArrayList<String>();

    /**
     * Duplicates are checked against the table's file column, not against m_fileList, and then the
     * table is rebuilt from the list.
     */
    protected void addFiles()
    {
        try
        {
            ArrayList<String> newFiles = Tools_Chooser.getFileNames(null);
            for(String fileName : newFiles)
            {
                boolean exists = false;
                for(int n = 0; n < m_table.row_count(); n++)
                {
                    String currFileName = m_table.getString(n, m_colIndexFile);
                    // The flag builds up over all rows, so one match anywhere keeps the file out.
                    exists = exists || currFileName.equals(fileName);
                }
                if(!(exists)) m_fileList.add(fileName);
            }
            reloadSegyFileTable();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Drops all rows and adds one back for each listed file the Segy reader accepts; rejected
     * files stay in m_fileList but get no row. The project name is the file name passed through
     * removeFileSuffix, and also through removeCrap when the checkbox is ticked, so toggling the
     * checkbox renames every row.
     */
    protected void reloadSegyFileTable()
    {
        try
        {
            m_table.row_clear(true);
            for(String fileName : m_fileList)
            {
                Segy segy = new Segy();
                segy.setFileName(fileName);
                if(segy.isFileOK())
                {
                    int row = m_table.row_increment();
                    File f = new File(fileName);
                    String name = f.getName();
                    name = Tools_Strings.removeFileSuffix(name);
                    if(m_chkRemoveSpecial.isSelected()) name = Tools_Strings.removeCrap(name, false);
                    m_table.putString(row, m_colIndexName, name);
                    m_table.putString(row, m_colIndexFile, fileName);
                    // The trace count is cast to int to fit the Int column.
                    m_table.putInt(row, m_colIndexCount, (int)(segy.traceCount()));
                }
            }
            m_model.fireTableStructureChanged();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Dispatches on the event source. Each branch that changes the file list rebuilds the table
     * and then reruns dataOK so the button state follows the change.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == m_chkRemoveSpecial)
            {
                reloadSegyFileTable();
                dataOK();
                return;
            }
            if(e.getSource() == m_btnAddSegyFiles)
            {
                addFiles();
                dataOK();
                return;
            }
            if(e.getSource() == m_btnClearAllSegyFiles)
            {
                // Clearing the list is what actually empties the table, because the rebuild below
                // works from m_fileList.
                m_fileList.clear();
                m_table.row_clear(true);
                reloadSegyFileTable();
                m_model.fireTableStructureChanged();
                dataOK();
                return;
            }
            if(e.getSource() == m_btnClearSelectedSegyFiles)
            {
                int[] sel = m_tbl.getSelectedRows();
                if(sel == null) return;
                // JTable returns selected rows in ascending order. Each selected row's file name
                // is read from the table and removed from the list by name.
                for(int n = sel.length - 1; n >= 0; n--) m_fileList.remove(m_table.getString(sel[n], m_colIndexFile));
                // The rebuild then drops the rows of the removed files; ArrayList.remove(Object)
                // takes out the first matching entry for each selected row.
                reloadSegyFileTable();
                dataOK();
                return;
            }
            if(e.getSource() == m_btnOK)
            {
                // OK is set before dispose, and dispose ends the blocking setVisible call in the
                // constructor, so callers see the value once construction returns.
                OK = true;
                this.dispose();
                return;
            }
            // Any other source, including the compression checkbox, is ignored; only Cancel
            // reaches the dispose below.
            if(e.getSource() != m_btnCancel) return;
            this.dispose();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
