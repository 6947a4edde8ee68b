/*
 * Modal Swing dialog that gathers the settings for a gridded delay time analysis: velocity
 * smoothing radius, maximum velocity variation, range compression, uphole correction method and
 * the interpolation method for low fold shots and receivers. The constructor builds the layout
 * once from the project singleton. showDialog loads the project's current uphole method into the
 * radio panel and blocks while the dialog is open. Pressing Okay writes only the uphole method
 * back to the project and sets OK. The caller then reads the other choices through the public
 * accessors.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GriddedDelayTimeOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener 
{
  protected RefractionStaticsProject m_project;
  protected DelayTimeData m_delayTimeData;
  protected BranchAssignment m_branchAssignment;

  protected JTextField m_txtVelocitySmoothRadius         = new JTextField("1000"); 
  protected JTextField m_txtVelocityMaxPercentVariation = new JTextField("30");

  protected JCheckBox m_chkGridAnis = new JCheckBox("Compute delay time anisotropy term");

  protected JTextField m_txtRangeCompression = new JTextField("1.1");
  protected JCheckBox  m_chkRangeCompression = new JCheckBox("Apply velocity range compression (RECOMMENDED)");

  /**
   * These accessors read the widgets on every call, so the caller queries them after showDialog
   * returns. The widgets keep their values after dispose.
   */
  public boolean applyRangeCompression  () { return m_chkRangeCompression.isSelected(); }
  public double rangeCompression() { return Tools_Widget.extractDouble(m_txtRangeCompression, 2.0, 1.0, 100.0); }
  public double velSmoothRadius()            { return Tools_Widget.extractDouble(m_txtVelocitySmoothRadius, 1000.0, 1, 20000); }
  public double velMaxPercentVariation() { return Tools_Widget.extractDouble(m_txtVelocityMaxPercentVariation, 30.0, 1, 100.0); }

  protected RadioPanel m_radioUphole;

  /**
   * Index 1 maps to JustUseUpholeTime and index 2 to None. Any other index, including 0, maps to
   * SoftwareDeterminesBest.
   */
  public UpholeCorrection.Method upholeMethod()
  {
    if(m_radioUphole.getSelectedIndex() == 1) return UpholeCorrection.Method.JustUseUpholeTime;
    else if(m_radioUphole.getSelectedIndex() == 2) return UpholeCorrection.Method.None;
    else return UpholeCorrection.Method.SoftwareDeterminesBest;
  }

  protected RadioPanel m_radioInterpolation;

  /**
   * Index 1 is the inverse square option. If reading the selection throws, the error is logged and
   * the sparse grid approach (false) is reported.
   */
  public boolean interpolateUsingInverseSquare()
  {
    try
    {
      return m_radioInterpolation.getSelectedIndex() == 1;
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
  }


  protected JButton m_btnOK     = new JButton("Okay");
  protected JButton m_btnCancel = new JButton("Cancel");

  /**
   * Stays false unless Okay was pressed during the latest showDialog, so closing or cancelling
   * reads as a rejection.
   */
  public boolean OK = false;

  public GriddedDelayTimeOptionsDialog()
  {
    try
    {
      // If the singleton or its delay time data is missing, the exception is logged and the dialog
      // is left partly built.
      m_project = RefractionStaticsProject.singleton(); 
      m_delayTimeData = m_project.getDelayTimeData();
      m_branchAssignment = m_delayTimeData.branchAssignment();     

      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget tab1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      JLabel lbl = new JLabel("NOTE: Gridded analysis is much slower than standard analysis");
      tab1.addComponent(lbl, 0); lbl.setForeground(Color.red);
      tab1.addComponent(new JLabel("   "), 0);
      GridLayoutWidget gv = tab1.createGridLayoutWidget(0, "Velocity constraints", 0);


      int row = 0;
      gv.addSimple(row++, new JLabel("Refractor velocity smoothing radius"), m_txtVelocitySmoothRadius);
      gv.addSimple(row++, new JLabel("Maximum velocity variation (percent)"), m_txtVelocityMaxPercentVariation);
      gv.addSimple(row++, new JLabel(""), m_chkRangeCompression);
      gv.addSimple(row++, new JLabel("Compression scalar ( >= 1)"), m_txtRangeCompression);
      // Range compression starts enabled, matching its recommended label.
      m_chkRangeCompression.setSelected(true);

      // The labels come from the first three enum constants in declaration order, so radio index i
      // shows values()[i]. Fewer than three constants would throw here, and the error is caught
      // and logged by the constructor.
      m_radioUphole = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Uphole correction method",  
          UpholeCorrection.Method.values()[0].Description, 
          UpholeCorrection.Method.values()[1].Description,
          UpholeCorrection.Method.values()[2].Description);
      tab1.addComponent(m_radioUphole, 0);
    
      m_radioInterpolation = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Interpolation method for low fold shots and receivers",  
          "Use a sparse grid based approach", "Use inverse square approach - may be very slow");
      tab1.addComponent(m_radioInterpolation, 0);      

      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      bottom.addStretch(10);
      m_btnOK    .addActionListener(this);
      m_btnCancel.addActionListener(this);  
     
      getContentPane().add(tab1, "Center");
      getContentPane().add(bottom, "South");

      // Application modality makes setVisible in showDialog block until the dialog is disposed or
      // hidden.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      // Closing the window only hides it and leaves OK false, which the caller treats the same as
      // Cancel.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      pack();
      setTitle("Delay time analysis options");
      setLocationRelativeTo(null);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void showDialog()
  {
    try
    {
      // Clears the result of any earlier showing before the dialog opens again.
      OK = false;
      UpholeCorrection.Method method = m_project.getUpholeCorrectionMethod();
      int upholeIndex = UpholeCorrection.getIndexFromMethod(method);
      // Starts the radio panel from the project's stored method rather than the last on-screen
      // choice.
      m_radioUphole.setSelectedIndex(upholeIndex);
      
      setVisible(true);
      requestFocus();     
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  } 

  
  /**
   * Required by GenericObjectListener.Listener and does nothing.
   */
  public void handleGenericObjectListener(Object sender, Object data) 
  {

  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if(e.getSource() == m_btnOK)
      {
        // Only the uphole method is saved to the project. The velocity and interpolation settings
        // reach the caller only through the accessors.
        int index = m_radioUphole.getSelectedIndex();
        UpholeCorrection.Method method = UpholeCorrection.getMethodFromIndex(index);
        m_project.setUpholeCorrectionMethod(method);
        OK = true;
        dispose();
      }

      // After the Okay branch the source is not Cancel, so this returns. Cancel disposes the
      // dialog without touching OK.
      if(e.getSource() != m_btnCancel) return;
      dispose();
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
}
