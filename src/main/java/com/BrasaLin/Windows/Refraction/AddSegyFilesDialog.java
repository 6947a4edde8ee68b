/*
 * Collects a SEG-Y dictionary file and a set of SEG-Y files meant for the current refraction
 * project, and can turn them into an add-files action. The dialog is application-modal. showDialog
 * clears the OK flag and blocks until Okay or Cancel disposes the window. After that, the caller
 * reads OK, getFileList and getDictFileName. launchMerge runs the add-files action after filtering
 * the chosen files.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.Action_AddSegyFilesToProject;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AddSegyFilesDialog extends JDialog implements ActionListener, GenericObjectListener.Listener

{
    protected RefractionStaticsProject m_project;
    protected FileWidget m_dictWidget;
    protected MultipleFileSelectionWidget m_segyWidget;
    protected JButton m_btnOK = new JButton("Okay");
    protected JButton m_btnCancel = new JButton("Cancel");
    /**
     * Public result flag, reset to false by showDialog and set true only by the Okay button;
     * closing through the window frame leaves it false.
     */
    public boolean OK = false;

    public AddSegyFilesDialog()
    {
        try
        {
            m_project = RefractionStaticsProject.singleton();
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            m_dictWidget = new FileWidget(false, false, 3, "Select SEG-Y dictionary", this);
            main.addComponent(m_dictWidget, 0);
            m_segyWidget = new MultipleFileSelectionWidget("Select SEGY files");
            main.addComponent(m_segyWidget, 10);

            // ---------------------------------- the bottom stuff --------------------------------------------------

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addStretch(10);

            // ---------------------------------- layout ----------------------------------------------------------

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            getContentPane().add(main, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);
            // Application modality makes setVisible(true) in showDialog block until the window is
            // disposed or hidden, so callers can read the selections as soon as showDialog
            // returns.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setTitle("Add SEG-Y files to an existing project");
            setLocationRelativeTo(null);
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }

    public ArrayList<String> getFileList() {return m_segyWidget.fileList();}

    public String getDictFileName() {return m_dictWidget.getText();}

    public void showDialog()
    {
        try
        {
            OK = false;
            setVisible(true);
            requestFocus();
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }

    @Override
    public void handleGenericObjectListener(Object a_sender, Object a_data)
    {
    }

    /**
     * Puts the dictionary path and the filtered file list into the action's Hasher and runs it on
     * the project; returns false when no file passes the filter or when any exception is caught.
     */
    protected boolean launchMerge()
    {
        try
        {
            Action_AddSegyFilesToProject action = new Action_AddSegyFilesToProject();
            String dictFileName = m_dictWidget.getText();
            ArrayList<String> files = getFileList();
            action.Hasher.string_put("DictionaryFile", dictFileName);
            ArrayList<String> list = new ArrayList<>();

            for (String fileName : files)
            {
                // skip files already listed in the project's file table
                boolean exists = false;
                // The project's FileList table is read from the project path for each candidate,
                // and a Directory plus "/" plus Name entry matching the candidate ignoring case
                // marks it as already present, e.g. Directory "/data" and Name "a.sgy" match
                // "/DATA/A.SGY".
                String fileListPath = RefractionStaticsProject.singleton().projectPath() + "/";
                Table_Abstract fileTable = Table_Memory.readTable(fileListPath, "FileList");
                int indexName = fileTable.column_indexOfColumn("Name");
                int indexPath = fileTable.column_indexOfColumn("Directory");

                for (int r = 0; r < fileTable.row_count(); r++)
                {
                    String fullPath = fileTable.getString(r, indexPath) + "/" + fileTable.getString(r, indexName);

                    if(fullPath.equalsIgnoreCase(fileName))
                        exists = true;
                }

                Segy segy = new Segy();
                segy.setFileName(fileName,true);

                // A file is kept only when it is not already listed and Segy reports it as OK once
                // its name is set.
                if ((segy.isFileOK()) && (!exists))
                    list.add(fileName);
            }

            // If every file was filtered out, the user sees an error and no action is run.
            if (list.size() < 1)
            {
                JOptionPane.showMessageDialog(null, "No valid SEGY files selected", "No valid SEGY files selected", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            action.Hasher.stringList_put("FileList", list);
            m_project.executeSingleAction(action);
            return true;
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent a_e)
    {
        try
        {
            // Okay sets OK before disposing; the cancel test below then returns, because the
            // source is not the cancel button.
            if (a_e.getSource() == m_btnOK)
            {
                OK = true;
                dispose();
            }

            if (a_e.getSource() != m_btnCancel) return;
            dispose();
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }
}
