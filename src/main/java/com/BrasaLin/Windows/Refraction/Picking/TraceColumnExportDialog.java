/*
 * A modal dialog that lets the user pick one column of the project's trace table and export it
 * through the trace table wrapper. showDialog refills the combo with the current column names and
 * blocks while the dialog is shown. Afterwards the OK flag tells the caller whether an export
 * finished. Closing the window hides the dialog and the buttons dispose it, so a caller can show
 * the same instance again.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class TraceColumnExportDialog extends JDialog implements ActionListener {

  protected JButton m_btnOK = new JButton("Export column");
  protected JButton m_btnCancel = new JButton("Cancel");
  protected ComboStringListWrapper m_combo = new ComboStringListWrapper();

  public TraceColumnExportDialog() {
    try {
      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      GridLayoutWidget grid = middle.createGridLayoutWidget(3, 0);
      grid.addSimple(0, new JLabel("Select column:"), m_combo);
      // The preferred choice is given before any items exist; showDialog fills the list later from
      // the trace table.
      m_combo.setPreferredSelected("FBP_User");

      middle.addStretch(10);

      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      m_btnOK.addActionListener(this);
      m_btnCancel.addActionListener(this);
      bottom.addStretch(10);

      getContentPane().add(middle, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      // Widened by 100 pixels beyond the packed size, with the packed height kept.
      setSize(getSize().width + 100, getSize().height);
      setTitle("Export trace table column");

      setLocationRelativeTo(null);

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }//try

  }//Constructor public and only

  public boolean OK = false;
  public void showDialog() { try {
    // OK is reset first, so a dialog closed without exporting reports false even after an earlier
    // success.
    OK = false;
    ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

    ArrayList<String> cols = table.columns();

    m_combo.setStringArray(cols);

    // The dialog is application-modal, so setVisible does not return until the dialog is hidden or
    // disposed.
    setVisible(true);
    requestFocus();

   } catch (Exception error) {
     ExceptionMonitor.add(error);
   }//try
  }//showDialog

  protected boolean dataOK() {
    return true;
  }// dataOK

  @Override
  public void actionPerformed(ActionEvent e) {
    try {

      if(e.getSource() == m_btnOK) {
        RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
        String c1 = m_combo.getSelectedString();
        // The wait cursor covers the export, which runs on the event thread; the catch block
        // restores the default cursor if the export throws.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        boolean forceInt = false;
        RefractionStaticsProject.singleton().traceTableWrapper().exportColumn(c1, forceInt);

        setCursor(Cursor.getDefaultCursor());
        // OK becomes true only after exportColumn returns normally.
        OK = true;
        dispose();
      }//if (e.getSource() == m_btnOK)

      // After an export the source is the OK button, so this returns; only Cancel reaches the
      // second dispose.
      if(e.getSource() != m_btnCancel) {
        return;
      }
      dispose();

  } catch (Exception error) {
    setCursor(Cursor.getDefaultCursor());
    ExceptionMonitor.add(error);
  }//try

  }//actionPerformed


}//class TraceColumnExportDialog
