/*
 * Shows a list of earlier queries in a modal table and records which one the user picked. The
 * table rows come from the supplied model, while the list is used only for its size, to turn a
 * table row into a list index stored in SelectedRow. Because the dialog is made application-modal
 * and shown inside the constructor, the constructor returns only after the dialog closes, so the
 * caller reads OK and SelectedRow straight after construction.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to select from a list of queries.
 */
public class OldQueryDialog extends JDialog implements ActionListener, ListSelectionListener
{
    /**
     * Constructor.
     *
     * @param model The model.
     * @param list  List of queries being modeled.
     */
    public OldQueryDialog(ElementTableBaseWidget.OldQueryModel model, ArrayList<ElementTableBaseWidget.OldQuery> list)
    {
        try
        {
            m_model = model;
            m_list = list;
            getContentPane().setLayout(new BorderLayout());
            m_table = new JTable();
            // Rows shown come from the model; m_list supplies only its size in valueChanged.
            m_table.setModel(m_model);
            getContentPane().add(new JScrollPane(m_table), BorderLayout.CENTER);
            // Single selection keeps SelectedRow tied to one row.
            m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_table.getSelectionModel().addListSelectionListener(this);

            m_buttonPanel.addComponent(m_btnOK, 0);
            m_buttonPanel.addComponent(m_btnCancel, 0);
            m_buttonPanel.addStretch(12);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);

            getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
            // Closing the window from its frame disposes it with OK still false.
            setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
            pack();
            // setSize after pack replaces the packed size with a fixed 1200 by 500.
            setSize(1200, 500);
            // Modality is set before setVisible, which then blocks until dispose.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setLocationRelativeTo(null);
            setVisible(true);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Button panel.
     */
    protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

    /**
     * Button.
     */
    protected JButton m_btnOK = new JButton("Execute selected query");
    protected JButton m_btnCancel = new JButton("Close");


    /**
     * Model.
     */
    protected ElementTableBaseWidget.OldQueryModel m_model;

    /**
     * The list.
     */
    protected ArrayList<ElementTableBaseWidget.OldQuery> m_list;

    /**
     * The control.
     */
    protected JTable m_table;

    /**
     * Row selected.
     */
    public int SelectedRow = -1;

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if (e.getSource() == m_table.getSelectionModel())
            {
                int row = m_table.getSelectedRow();
                // Example: with 5 queries, table row 0 gives list index 4. With no selection, row
                // -1 gives -1, the no-selection value.
                SelectedRow = row < 0 ? -1 : m_list.size() - 1 - row; //  Table rows are in reverse list order
            }
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void itemStateChanged(ItemEvent e)
    {

    }

    /**
     * Did the user say OK?
     */
    public boolean OK = false;
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // OK is set before dispose so it is already true when the constructor returns.
            if (e.getSource() == m_btnOK) {
                OK = true;
                dispose();
                return;
            }
            if (e.getSource() != m_btnCancel)
                return;
            // Close leaves OK false, while SelectedRow keeps whatever the last selection set.
            dispose();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
