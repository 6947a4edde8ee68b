/*
 * Modal dialog that asks for a first break pick name, checks it as it is typed, and on
 * confirmation appends a Float column named "FBP_" plus the name to the project's trace table.
 * showDialog resets OK, runs a first check and then shows the dialog, which under application
 * modality blocks the caller until the dialog is hidden or disposed. Every text edit reruns
 * checkName, which enables the create button only after all checks pass. When the dialog closes,
 * the caller reads OK: it is true only after a column was appended.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddPickVersionDialog extends JDialog implements ActionListener, DocumentListener {
    protected JButton m_btnOK = new JButton("Create pick column");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JTextField m_text = new JTextField("");
    protected JLabel m_lbl = new JLabel("");

    /**
     * Reset in showDialog and set true only after the column has been appended.
     */
    public boolean OK = false;

    public AddPickVersionDialog() {
        super();
        try {
            this.getContentPane().setLayout(new java.awt.BorderLayout());

            LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget grid = middle.createGridLayoutWidget(3, 0);
            grid.addSimple(0, new JLabel("Pick name"), m_text);
            grid.addSimple(1, new JLabel(" "), m_lbl);
            m_text.getDocument().addDocumentListener(this);
            middle.addStretch(10);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            bottom.addStretch(10);

            this.getContentPane().add(middle, BorderLayout.CENTER);
            this.getContentPane().add(bottom, BorderLayout.SOUTH);
            // Application modality is what makes setVisible(true) in showDialog block until the
            // dialog closes.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            // Adds 100 pixels to the packed width, giving the name field more room than its empty
            // text would get.
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle("Add a first break pick column");
            this.setLocationRelativeTo(null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Runs the checks in order and stops at the first failure, showing its message in red. For
     * example, "ab" fails the length check, "1abc" fails the leading digit check, and "abc"
     * becomes "FBP_abc" if the table has no such column.
     */
    protected void checkName() {
        try {
            // The button is disabled first, so it stays disabled on any failure, including an
            // exception.
            m_btnOK.setEnabled(false);

            String name = m_text.getText();
            m_lbl.setText("");
            if (name.length() < 3) {
                m_lbl.setForeground(Color.red);
                m_lbl.setText("Name must have at least 3 characters");
                return;
            }
            if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
                m_lbl.setForeground(Color.red);
                m_lbl.setText("Spaces and special characters not allowed");
                return;
            }
            if (Tools_Strings.startsWithNumber(name)) {
                m_lbl.setForeground(Color.red);
                m_lbl.setText("Name cannot start with a number");
                return;
            }
            // The prefix is added the same way in actionPerformed, so the column checked here is
            // the one created there.
            String colName = "FBP_" + name;
            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            if (table.column_exists(colName)) {
                m_lbl.setForeground(Color.red);
                m_lbl.setText("Column already exists");
                return;
            }
            // This is the only line that enables the button, and it runs only after every check
            // has passed.
            m_btnOK.setEnabled(true);
            m_lbl.setForeground(Color.blue);
            m_lbl.setText("New column name: " + colName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Every insert or removal in the name field reruns checkName, so the button and label follow
     * the current text.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            checkName();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            checkName();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            checkName();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void showDialog() {
        try {
            // Cleared so that an OK from an earlier showing does not carry over.
            OK = false;
            checkName();
            // Blocks here until actionPerformed disposes the dialog or the user closes it; closing
            // hides the dialog and leaves OK false.
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    protected boolean dataOK() {
        boolean ok = true;
        return ok;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            // The name is not checked again here; this relies on the button being enabled only
            // after checkName has passed.
            if (e.getSource() == m_btnOK) {
                String name = m_text.getText();
                String colName = "FBP_" + name;

                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                if (p.traceTableWrapper().traceTable().needToExpandTableMemory(DataType.Float)) {
                    int res = JOptionPane.showConfirmDialog(null,
                            "This will require resizing the trace table, which may be slow. \n" +
                            "Do you still want to add the new column?",
                            "", JOptionPane.YES_NO_OPTION);
                    // Declining returns before anything changes, so the dialog stays open and OK
                    // stays false.
                    if (res != JOptionPane.YES_OPTION)
                        return;

                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try {
                        // Exceptions from the save and reload are swallowed, so the cursor reset
                        // below always runs and the append is still attempted.
                        p.traceTable_SaveandRead_MainThread();
                    } catch (Exception ex) {
                    }
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                // The table is looked up again here, after any reload above, instead of reusing an
                // earlier reference.
                ITraceTable table = p.traceTableWrapper().traceTable();
                int index = table.column_append(colName, DataType.Float);
                table.setColumnValue(index, -9999.0F);
                // Set before dispose, so the blocked showDialog caller sees true once setVisible
                // returns.
                OK = true;
                this.dispose();
            }
            // Not reached for the OK button; that branch falls through, but the source cannot
            // match here.
            if (e.getSource() == m_btnCancel) {
                this.dispose();
                return;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
