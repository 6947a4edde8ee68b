/*
 * Modal dialog that turns an energy attribute into weathering velocities. The user may pick any
 * trace-table column. Compute scans that column into a 3D grid through TraceTable_ComputeEnergyV0,
 * rescales each grid cell from energy to velocity using the entered mean and deviation, and then
 * calls copyToTables. As in the pick-based dialog, the modal setVisible in the constructor blocks
 * until the dialog is disposed, and OK then tells whether Compute was pressed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_ComputeEnergyV0;
import com.BrasaLin.Math.Grid3D;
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

public class EstimateWeatheringUsingEnergyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
  {
  protected RefractionStaticsProject m_project;
  protected ComboStringListWrapper m_combo = new ComboStringListWrapper();

  protected JProgressBar m_progress = new JProgressBar();
  
  protected JTextField m_maxOffsetText = new JTextField("160");
  protected JTextField m_gridSizeText = new JTextField("500");
  protected JTextField m_colNameText = new JTextField("EnergyV0");
  /**
   * Mean velocity and deviation used by compute to map energy onto velocity. The deviation also
   * sets the clipping range of two deviations on each side.
   */
  protected JTextField m_v0Text = new JTextField("3000");
  protected JTextField m_stdText = new JTextField("500");
   
  
  
  protected JButton m_btnOK = new JButton("Compute");
  protected JButton m_btnCancel = new JButton("Cancel");
  
  public boolean OK = false;
  
  public EstimateWeatheringUsingEnergyDialog()
    {
    super();
    try
      {
      m_project = RefractionStaticsProject.singleton();
      
      getContentPane().setLayout(new BorderLayout());
      
      GridLayoutWidget grid = new GridLayoutWidget(3, null);
      
      int row = 0;
      grid.addSimple(row++, new JLabel("Energy column name"), m_combo);
      grid.addSimple(row++, new JLabel("Maximum offset"), m_maxOffsetText);
      grid.addSimple(row++, new JLabel("Analysis grid size"), m_gridSizeText);
      grid.addSimple(row++, new JLabel("Output column name"), m_colNameText);
      grid.addSimple(row++, new JLabel("Mean weather velocity"), m_v0Text);
      grid.addSimple(row++, new JLabel("Velocity deviation"), m_stdText);
      
      // Every column is offered here, not a prefix-filtered subset.
      ArrayList<String> pickVersion = m_project.traceTableWrapper().traceTable().columns();
      m_combo.setStringArray(pickVersion);
      
      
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
      
      setTitle("Weathering velocity estimation using energy window");
      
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
   * Same clamping and tenfold scaling as the pick-based dialog; paintImmediately redraws during
   * the scan, which runs on the event thread.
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
  
  public void setMessage(String message)
    {
    }
  
  public void handleGenericObjectListener(Object sender, Object data)
    {
    }
  
  /**
   * Reads four limited values and scans with the extra true flag. It then standardises each energy
   * by the grid's average and its AverageDistance and rescales it into a velocity. With the
   * defaults 3000 and 500, the allowed velocities run from 2000 to 4000. For a grid average of 50
   * and an AverageDistance of 10, energy 65 gives 3000+500*1.5=3750, and energy 80 gives 4500,
   * which is clipped to 4000.
   */
  protected void compute()
    {
    try
      {
      double gridSize = Tools_Widget.extractDouble(m_gridSizeText, 500, 100, 2000);
      double maxOffset = Tools_Widget.extractDouble(m_maxOffsetText, 140, 1, 5000);
      double meanv0 = Tools_Widget.extractDouble(m_v0Text, 3000, 300, 19000);
      double stdv0 = Tools_Widget.extractDouble(m_stdText, 100, 1, 2000);
      
      
      String colName = m_colNameText.getText();
      String energyName = m_combo.getSelectedString();
      
      
      
      TraceTable_ComputeEnergyV0 computer = new  TraceTable_ComputeEnergyV0(m_project.traceTableWrapper().traceTable(), energyName, colName, maxOffset, gridSize, m_project.getEmptyGrid3D(gridSize, gridSize, gridSize));
      
      computer.scan(m_project.traceTableWrapper().traceTable(), this, true);
      
      Grid3D grid = computer.grid();
      
      double minv0 = meanv0 - 2*stdv0;
      double maxv0 = meanv0 + 2*stdv0;
      
      float mean = grid.average();
      // If this is zero, diff/std is infinite and is clipped to a bound. When diff is also zero
      // the result is NaN, which Math.min and Math.max pass through unchanged.
      float std = grid.AverageDistance;
      
      // Velocities overwrite the energies in this array and must be written before copyToTables
      // below.
      float [][] data = grid.data();
      
      // map each energy value onto a velocity around the mean, clipped to two deviations
      for(int i=0; i<grid.numInline(); i++)
        {
        for(int c=0; c<grid.numCrossline(); c++)
          {
          float energy = data[i][c];
          float diff = energy - mean;

          double v0 = meanv0 + stdv0*diff/std;

          
          v0 = Math.min(v0, maxv0);
          v0 = Math.max(v0, minv0);
          
          data[i][c] = (float)v0;
          }
        }
      
      computer.copyToTables();

      }
    catch(Exception error)
      {
      ExceptionMonitor.add(error);
      }
    }
  
  
  /**
   * compute handles its own exceptions, so OK is set after any Compute press. Only Cancel gets
   * past the source check to the second dispose.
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
