/*
 * A modal progress dialog that runs a TraceTable_ScannerBase over the project's trace table and
 * reports its progress. The constructor starts a 100 ms Swing timer and then shows the dialog,
 * which blocks the caller. On the third timer tick the timer stops and the scan runs on the event
 * thread with this dialog as its monitor, after which the dialog disposes itself. Because the scan
 * holds the event thread, setPercentDone and setMessage repaint their components at once rather
 * than waiting for a normal repaint.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ScannerBase;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TraceTableScannerDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {

  protected JProgressBar m_progress = new JProgressBar();
  protected JTextField m_text = new JTextField("");
  protected TraceTable_ScannerBase m_scanner;
  /**
   * Set just before the scan begins, so the scan is started at most once.
   */
  protected boolean m_started = false;

  protected Timer m_timer = new Timer(100, this);

  public TraceTableScannerDialog(TraceTable_ScannerBase scanner, String title) { try {
    m_scanner = scanner;

    getContentPane().setLayout(new BorderLayout());

    LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

    middle.addComponent(m_text, 0);
    middle.addComponent(m_progress, 0);
    m_progress.setMinimum(0);
    // A range of 0 to 1000 shows progress in tenths of a percent.
    m_progress.setMaximum(1000);

    getContentPane().add(middle, BorderLayout.CENTER);

    // the scan is started from the timer once the modal dialog is showing
    m_timer.start();

    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    setSize(getSize().width + 300, getSize().height);
    setTitle(title);

    setLocationRelativeTo(null);
    // The dialog is modal, so the constructor does not return until the dialog is disposed after
    // the scan.
    setVisible(true);
    requestFocus();

  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }//try

  }//Constructor


  @Override
  public void setPercentDone(double percent) { try {

    percent = Math.max(percent, 0.0);
    // Clamping to 0..99.99 keeps the value at or below 999, so the bar never reads full; for
    // example 42.57 percent becomes 425.
    percent = Math.min(percent, 99.99);
    m_progress.setValue((int)(10*percent));
    m_progress.paintImmediately(0, 0, 500, 30);


  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }//try

  }//setPercentDone

  public void setMessage(String message) { try {

    m_text.setText(message);
    m_text.paintImmediately(0, 0, 500, 30);

  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }//try

  }//setMessage

  protected int m_timerCount = 0;

  @Override
  public void actionPerformed(ActionEvent e) { try {

    if (e.getSource() == m_timer) {
      System.out.println("e.getSource() == m_timer, m_timerCount = " + m_timerCount);

      m_timerCount++;
      // Three ticks, about 300 ms, pass before the scan starts; m_timer is then set to null, so
      // later events can no longer match it.
      if (m_timerCount >= 3) {
        m_timer.stop();
        m_timer = null;

        if (m_started == false) {
          m_started = true;
          m_scanner.scan(RefractionStaticsProject.singleton().traceTableWrapper().traceTable(), this);

          System.out.println("scanner completed?");

          dispose();
          return;
        } else {// m_started == true
          System.out.println("scanner done?");
          dispose();
          return;
        }//if/else (m_started == false)

      }//if (m_timerCount >= 3)

      return;
    }//if (e.getSource() == m_timer)


   } catch (Exception error) {
     ExceptionMonitor.add(error);
   }//try
  }//actionPerformed


}//class TraceTableScannerDialog
