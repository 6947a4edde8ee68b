/*
 * Builds a modal Swing dialog in which the user maps uphole table columns to the Time, Depth and
 * optional Velocity of up to 20 layers, then reports the choice through public fields. Each combo
 * is filled from the project's uphole table, leaving out the ID, Easting, Northing and Elevation
 * columns and putting a blank entry first. The caller opens it with showDialog, which blocks, and
 * then reads Finish, ImportVelocity and RowList. Adding or deleting a row moves the Finish and
 * Cancel buttons so they stay below the last layer, and actionPerformed matches events against
 * whichever button instances the fields hold at that moment.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Acts as its own ActionListener for the checkbox and buttons, and registers itself on each row's
 * combo listeners.
 */
public class UpholeMappingDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    
    /**
     * Grid holding the header labels in row 0 and layer N in grid row N, followed by a blank
     * spacer row and then the Finish and Cancel row.
     */
    protected GridLayoutWidget m_grid;
    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper();
    protected JCheckBox m_chkImportVel = new JCheckBox("Import velocity from file");
    protected JButton m_btnAdd = new JButton("Add layer");
    /**
     * Only the last row shows a delete button, and the first row never gets one, so at least one
     * layer always remains.
     */
    protected JButton m_btnDelete = new JButton("X");
    protected JLabel m_lblBlank = new JLabel(" ");
    protected JButton m_btnFinish = new JButton("Finish");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JLabel m_lblStatus = new JLabel(" ");
    
    /**
     * Set true only when Finish passes validation; cancelling or closing the window with the
     * title-bar button leaves it false.
     */
    public boolean Finish = false;
    public boolean ImportVelocity = false;
    /**
     * Rows in layer order, so element i holds layer i + 1; this is also how deleteLastRow finds
     * the last row.
     */
    public ArrayList<UpholeMappingRow> RowList = new ArrayList<UpholeMappingRow>();
    
    public UpholeMappingDialog()
    {
        try {
            setTitle("Uphole column mapping");
            getContentPane().setLayout(new BorderLayout());            
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
            getContentPane().add(main, BorderLayout.CENTER);
            
            main.createHorizontal(3, "Import options", 0);
            GridLayoutWidget table = main.createGridLayoutWidget(3, 0);
            table.addSimple(0, new JLabel("Select the ASCII table to import: "), m_tableCombo);
            
            GridLayoutWidget header = main.createGridLayoutWidget(3, 0);
            m_chkImportVel.setSelected(false);
            m_chkImportVel.addActionListener(this);
            m_btnAdd.addActionListener(this);
            header.addSimple(0, m_lblStatus, m_chkImportVel, new JLabel(" "), new JLabel(" "), m_btnAdd);
            
            //  Get a list of the mappable columns
            ArrayList<String> columnList = new ArrayList<String>();
            // Column names are compared without regard to case, so for a table named Uphole a
            // column called upholeid is skipped too.
            String idColumn = RefractionStaticsProject.singleton().getUphole().getTable().name() + "ID";
            for (String column : RefractionStaticsProject.singleton().getUphole().getTable().column_listOfNames())
            {
                if ((!column.equalsIgnoreCase(idColumn)) && (!column.equalsIgnoreCase("Easting")) && (!column.equalsIgnoreCase("Northing")) && (!column.equalsIgnoreCase("Elevation")))
                {
                    columnList.add(column);
                }
            }
            // Sorting comes before the blank is inserted, so the blank always sits at index 0, and
            // actionPerformed reads index 0 as not mapped.
            Collections.sort(columnList);
            columnList.add(0," ");
            
            m_grid = main.createGridLayoutWidget(0, 10);
            JLabel indexLabel = new JLabel("Layer           ");
            JLabel indexTime = new JLabel("Time");
            JLabel indexDepth = new JLabel("Depth");
            JLabel indexVelocity = new JLabel("Velocity");
            m_grid.addComponent(indexLabel, 0, 0, 1.0, 10.0);
            m_grid.addComponent(indexTime, 0, 1, 1.0, 6.0);
            m_grid.addComponent(indexDepth, 0, 2, 1.0, 6.0);
            m_grid.addComponent(indexVelocity, 0, 3, 1.0, 6.0);

            // The first layer is built inline at grid row 1 and, unlike rows from addRow, gets no
            // delete button.
            UpholeMappingRow row = new UpholeMappingRow();
            row.IndexLabel.setText("1");
            row.TimeColumns.setStringArray(columnList);
            row.DepthColumns.setStringArray(columnList);
            row.VelocityColumns.setStringArray(columnList);
            m_grid.addComponent(row.IndexLabel, 1, 0, 0.0, 10.0);
            m_grid.addComponent(row.TimeColumns, 1, 1, 0.0, 6.0);
            m_grid.addComponent(row.DepthColumns, 1, 2, 0.0, 6.0);
            m_grid.addComponent(row.VelocityColumns, 1, 3, 0.0, 6.0);
            RowList.add(row);
            row.TimeColumns.listener().addListener(this);
            row.DepthColumns.listener().addListener(this);
            row.VelocityColumns.listener().addListener(this);
            // Velocity combos follow the checkbox, which starts unselected, so they start
            // disabled.
            row.VelocityColumns.setEnabled(m_chkImportVel.isSelected());

            m_lblBlank = new JLabel(" ");
            m_btnFinish = new JButton("Finish");
            m_btnCancel = new JButton("Cancel");
            m_btnFinish.addActionListener(this);
            m_btnCancel.addActionListener(this);
            // With one layer the spacer sits at row 2 and the buttons at row 3; addRow and
            // deleteLastRow keep the same spacing of one and two rows below the last layer.
            m_grid.addComponent(new JLabel(" "), 2, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnFinish, 3, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnCancel, 3, 3, 0.0, 6.0);
    
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Application modality makes setVisible(true) block until the dialog is disposed or hidden, so
     * the caller can read the result fields as soon as this returns.
     */
    public void showDialog(){
        try {
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void reloadColumns(){
        try {
            ArrayList<String> columnList = new ArrayList<String>();
            columnList.add(" ");
            String idColumn = RefractionStaticsProject.singleton().getUphole().getTable().name() + "ID";
            for (String column : RefractionStaticsProject.singleton().getUphole().getTable().column_listOfNames())
            {
                if ((!column.equalsIgnoreCase(idColumn)) && (!column.equalsIgnoreCase("Easting")) && (!column.equalsIgnoreCase("Northing")) && (!column.equalsIgnoreCase("Elevation")))
                {
                    columnList.add(column);
                }
            }
        }
        catch(Exception error){
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * The index must be the new layer's number, RowList.size() + 1, because it is used both as the
     * label text and as the grid row.
     */
    public void addRow(int index)
    {
        try {
            ArrayList<String> columnList = new ArrayList<String>();
            String idColumn = RefractionStaticsProject.singleton().getUphole().getTable().name() + "ID";
            for (String column : RefractionStaticsProject.singleton().getUphole().getTable().column_listOfNames())
            {
                if ((!column.equalsIgnoreCase(idColumn)) && (!column.equalsIgnoreCase("Easting")) && (!column.equalsIgnoreCase("Northing")) && (!column.equalsIgnoreCase("Elevation")))
                {
                    columnList.add(column);
                }
            }
            Collections.sort(columnList);
            columnList.add(0," ");

            UpholeMappingRow row = new UpholeMappingRow();
            row.IndexLabel.setText(Integer.toString(index));
            row.TimeColumns.setStringArray(columnList);
            row.DepthColumns.setStringArray(columnList);
            row.VelocityColumns.setStringArray(columnList);
            // The trailing controls are removed before the new row is placed so they can be added
            // again below it, and the previous row's delete button is dropped because only the
            // last row keeps one.
            m_grid.remove(m_btnFinish);
            m_grid.remove(m_btnCancel);
            m_grid.remove(m_lblBlank);
            m_grid.remove(m_btnDelete);
            m_btnDelete = new JButton("X");
            m_btnDelete.addActionListener(this);
            m_grid.addComponent(row.IndexLabel, index, 0, 0.0, 10.0);
            m_grid.addComponent(row.TimeColumns, index, 1, 0.0, 6.0);
            m_grid.addComponent(row.DepthColumns, index, 2, 0.0, 6.0);
            m_grid.addComponent(row.VelocityColumns, index, 3, 0.0, 6.0);
            // Column 4, to the right of the Velocity combo, holds the delete button for this row.
            m_grid.addComponent(m_btnDelete, index, 4, 0.0, 6.0);
            RowList.add(row);
            row.TimeColumns.listener().addListener(this);
            row.DepthColumns.listener().addListener(this);
            row.VelocityColumns.listener().addListener(this);
            // A new row copies the checkbox state so that it matches rows that already exist.
            row.VelocityColumns.setEnabled(m_chkImportVel.isSelected());

            m_lblBlank = new JLabel(" ");
            m_btnFinish = new JButton("Finish");
            m_btnCancel = new JButton("Cancel");
            m_btnFinish.addActionListener(this);
            m_btnCancel.addActionListener(this);
            // For index 3 the spacer goes to grid row 4 and the buttons to row 5.
            m_grid.addComponent(m_lblBlank, index + 1, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnFinish, index + 2, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnCancel, index + 2, 3, 0.0, 6.0);
            pack();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Assumes at least two rows exist, which holds because only the last row of two or more
     * carries the delete button.
     */
    protected void deleteLastRow()
    {
        try {
            m_grid.remove(m_btnFinish);
            m_grid.remove(m_btnCancel);
            m_grid.remove(m_lblBlank);
            m_grid.remove(m_btnDelete);
            m_btnDelete = new JButton("X");
            m_btnDelete.addActionListener(this);

            // Before removal lastIndex equals the grid row of the last layer; for three rows it is
            // 3, so row 3 is removed and the delete button moves to row 2.
            int lastIndex = RowList.size();
            UpholeMappingRow row = RowList.get(lastIndex - 1);
            m_grid.remove(row.IndexLabel);
            m_grid.remove(row.TimeColumns);
            m_grid.remove(row.DepthColumns);
            m_grid.remove(row.VelocityColumns);
            RowList.remove(lastIndex - 1);

            // When only one row is left no delete button is added back, so the first layer cannot
            // be removed.
            if (RowList.size() > 1)
                m_grid.addComponent(m_btnDelete, lastIndex - 1, 4, 0.0, 6.0);
            
            m_lblBlank = new JLabel(" ");
            m_btnFinish = new JButton("Finish");
            m_btnCancel = new JButton("Cancel");
            m_btnFinish.addActionListener(this);
            m_btnCancel.addActionListener(this);
            // After removal lastIndex is one past the new last layer, so the spacer and buttons
            // shift up by one row.
            m_grid.addComponent(m_lblBlank, lastIndex, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnFinish, lastIndex + 1, 1, 0.0, 6.0);
            m_grid.addComponent(m_btnCancel, lastIndex + 1, 3, 0.0, 6.0);
            pack();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //  Interface Actionlistener
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            // The checkbox toggles the Velocity combos of every current row; rows added later take
            // the state in addRow.
            if (e.getSource() == m_chkImportVel) {
                for (UpholeMappingRow row : RowList) {
                    row.VelocityColumns.setEnabled(m_chkImportVel.isSelected());
                }
            } else if (e.getSource() == m_btnAdd) {
                // Caps the table at 20 layers; further clicks on Add are ignored.
                if (RowList.size() >= 20) {
                    return;
                }
                
                int nextRow = RowList.size() + 1;
                addRow(nextRow);
            } else if (e.getSource() == m_btnDelete) {

                deleteLastRow();
                    
            } else if (e.getSource() == m_btnFinish) {
                // Stops at the first row with an unmapped column, checking Time, then Depth, then
                // Velocity, the last only when velocity import is on, and shows one error without
                // closing the dialog.
                for (UpholeMappingRow row : RowList) {
                    if (row.TimeColumns.getSelectedIndex() == 0) {
                        mappingError();
                        return;
                    } else if (row.DepthColumns.getSelectedIndex() == 0) {
                        mappingError();
                        return;
                    } else if (m_chkImportVel.isSelected()) {
                        if (row.VelocityColumns.getSelectedIndex() == 0) {
                            mappingError();
                            return;
                        }
                    }
                }

                // ImportVelocity is captured only on a successful Finish, so it keeps its default
                // of false if the user cancels.
                ImportVelocity = m_chkImportVel.isSelected();
                Finish = true;
                dispose();
            } else if (e.getSource() == m_btnCancel) {
                // Dispose ends the modal wait in showDialog, and Finish false tells the caller to
                // ignore RowList.
                Finish = false;
                dispose();
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Has no parent component, so the message box is centred independently of this dialog.
     */
    protected void mappingError()
    {
        JOptionPane.showMessageDialog(null, "One or more columns are not mapped. \nPlease select valid columns or \ndelete any unused rows.", "Not mapped", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) 
    {
    }
    
    /**
     * Groups the widgets of one layer; the Time, Depth and Velocity combos all hold the same
     * column list, with the blank at index 0.
     */
    public class UpholeMappingRow
    {
        public javax.swing.JLabel IndexLabel = new JLabel();
        public ComboStringListWrapper TimeColumns = new ComboStringListWrapper();
        public ComboStringListWrapper DepthColumns = new ComboStringListWrapper();
        public ComboStringListWrapper VelocityColumns = new ComboStringListWrapper();
        public boolean Valid = false;
        
        public UpholeMappingRow()
        {}
    }
}
