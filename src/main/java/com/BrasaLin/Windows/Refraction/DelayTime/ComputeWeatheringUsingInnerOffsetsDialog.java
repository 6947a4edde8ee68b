/*
 * Modal dialog that runs a weathering velocity computation from first-break picks within a limited
 * offset. The constructor collects the project singleton and its delay-time data, offers the
 * trace-table columns returned for the prefix FBP_ as pick versions, and then shows itself.
 * Because the dialog is application-modal, setVisible blocks, so the constructor returns only
 * after the dialog is disposed. Pressing Compute builds a TraceTable_ComputeV0 from the chosen
 * pick column, the output name, the offset limit and an empty 3D grid. It then scans the trace
 * table with this dialog as progress monitor, sets OK and closes.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ComputeV0;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ComputeWeatheringUsingInnerOffsetsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
  {
  protected RefractionStaticsProject m_project;
  protected DelayTimeData m_delayTimeData;
  protected BranchAssignment m_branchAssignment;
  
  protected JProgressBar m_progress = new JProgressBar();
  
  protected JTextField m_maxOffsetText = new JTextField("140");
  protected JTextField m_gridSizeText = new JTextField("500");
  protected JTextField m_colNameText = new JTextField("InnerOffsetV0");
  protected ComboStringListWrapper m_pickCombo = new ComboStringListWrapper();
   
  
  
  protected JButton m_btnOK = new JButton("Compute");
  protected JButton m_btnCancel = new JButton("Cancel");
  
  /**
   * Read by the caller once the constructor returns; it is true only when Compute was pressed.
   */
  public boolean OK = false;
  
  public ComputeWeatheringUsingInnerOffsetsDialog()
    {
    super();
    try
      {
      m_project = RefractionStaticsProject.singleton();
      m_delayTimeData = m_project.getDelayTimeData();
      m_branchAssignment = m_delayTimeData.branchAssignment();
      
      
      getContentPane().setLayout(new BorderLayout());
      
      GridLayoutWidget grid = new GridLayoutWidget(3, null);
      
      int row = 0;
      grid.addSimple(row++, new JLabel("Pick version"), m_pickCombo);
      grid.addSimple(row++, new JLabel("Maximum offset"), m_maxOffsetText);
      grid.addSimple(row++, new JLabel("Analysis grid size"), m_gridSizeText);
      grid.addSimple(row++, new JLabel("Output column name"), m_colNameText);
      
      ArrayList<String> pickVersion = m_project.traceTableWrapper().traceTable().columns("FBP_");
      m_pickCombo.setStringArray(pickVersion);
      
      
      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      bottom.addComponent(m_progress, 10);
      
      m_btnOK.addActionListener(this);
      m_btnCancel.addActionListener(this);
      
      
      getContentPane().add(grid, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);
      
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      
      setTitle("Weathering velocity computation");
      
      setLocationRelativeTo(null);
            
      setVisible(true);
      requestFocus();
      }
    catch(Exception error)
      {
      ExceptionMonitor.add(error);
      }

    }
  
  /**
   * Clamps percent to 0 through 99.99 and scales it by ten before truncating, so 42.37 becomes
   * 423. The scan runs on the event thread from actionPerformed, so paintImmediately is needed to
   * show the bar before the scan returns.
   */
  public void setPercentDone(double percent)
    {
    try
      {
      percent = Math.max(percent, 0.0);
      percent = Math.min(percent, 99.99);
        
      m_progress.setValue((int)(10*percent));
      m_progress.paintImmediately(0, 0, 500, 30);
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      }
    }
  
  /**
   * Messages and generic notifications are ignored by this dialog.
   */
  public void setMessage(String message)
    {
    }
  
  public void handleGenericObjectListener(Object sender, Object data)
    {
    }
  
  /**
   * Reads the two limits with fallbacks 500 and 140, and uses the grid size for all three
   * dimensions of the empty grid. The output column name is taken exactly as typed.
   */
  protected void compute()
    {
    try
      {
      double gridSize = Tools_Widget.extractDouble(m_gridSizeText, 500, 100, 2000);
      double maxOffset = Tools_Widget.extractDouble(m_maxOffsetText, 140, 1, 2000);
      
      
      String colName = m_colNameText.getText();
      String pickName = m_pickCombo.getSelectedString();
      
      
      
      TraceTable_ComputeV0 computer = new  TraceTable_ComputeV0(m_project.traceTableWrapper().traceTable(), pickName, colName, maxOffset, gridSize, m_project.getEmptyGrid3D(gridSize, gridSize, gridSize));
      
      computer.scan(m_project.traceTableWrapper().traceTable(), this);
      }
    catch(Exception error)
      {
      ExceptionMonitor.add(error);
      }
    }
  
  
  /**
   * compute catches its own exceptions, so OK becomes true once Compute is pressed, whatever the
   * outcome. After the Compute branch the source check fails and the method returns. Only Cancel
   * reaches the second dispose, which leaves OK false.
   */
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if(e.getSource() == m_btnOK)
        {
        compute();
        
        OK = true;
        dispose();
        }
      
      if(e.getSource() != m_btnCancel) return;
      dispose();
      }
    catch(Exception error)
      {
      ExceptionMonitor.add(error);
      }
    }
  }
