/*
 * Gathers the inputs for a new refraction statics project built from existing groups: a project
 * name, a container directory, a dimension, units and one or more GLI files. The dialog is
 * application-modal and calls setVisible(true) at the end of its constructor. Construction
 * therefore blocks, and returns only after a button or the window frame disposes the dialog.
 * dataOK checks the name and the file list.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

@SuppressWarnings("Duplicates")
public class CreateRefractionProjectUsingGroupsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener

{
    protected JButton m_btnOK = new JButton("Launch import");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected FileWidget m_parentPathWidget;
    protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected MultipleFileSelectionWidget m_filesWidget = new MultipleFileSelectionWidget("Select GLI file(s)");
    protected DimensionSelectionWidget m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget m_unitsWidget = new UnitsSelectionWidget(3);

    public CreateRefractionProjectUsingGroupsDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            middle.addComponent(m_nameWidget, 0);
            // The container directory defaults to a "RefractionProjects" subdirectory of the
            // application's home directory, and the field can still be edited.
            String parentPath = SharedApplicationData.singleton().homeSubDirectory("RefractionProjects");

            m_parentPathWidget = new FileWidget(true, 3, "Project container directory", this);
            m_parentPathWidget.setText(parentPath);
            middle.addComponent(m_parentPathWidget, 0);

            LinearLayoutWidget stuff = middle.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            stuff.addComponent(m_dimWidget, 10);
            stuff.addComponent(m_unitsWidget, 10);

            middle.addComponent(m_filesWidget, 10);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);

            bottom.addStretch(10);
            getContentPane().add(middle, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(650, 700);
            setTitle("Create a new refraction project using existing groups");
            setLocationRelativeTo(null);

            // This call blocks inside the constructor until the dialog is disposed, so the
            // widgets' contents have to be read after the constructor returns.
            setVisible(true);
            requestFocus();
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }

    /**
     * True only when the name widget's checkName accepts the name and at least one GLI file is
     * selected; a caught exception counts as false.
     */
    protected boolean dataOK()
    {
        try
        {
            if (!m_nameWidget.checkName())
                return false;

            if (m_filesWidget.fileList().size() < 1)
                return false;

            return true;
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
            return false;
        }
    }

    @Override
    public void handleGenericObjectListener(Object a_sender, Object a_data)
    {
    }

    @Override
    public void actionPerformed(ActionEvent a_e)
    {
        try
        {
            // Both buttons end in dispose and no field records which one was pressed; after the
            // launch button, the cancel test returns because its source is not the cancel button.
            if (a_e.getSource() == m_btnOK)
                dispose();

            if (a_e.getSource() != m_btnCancel) return;
            dispose();
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }
}
