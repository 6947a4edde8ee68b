/*
 * Collects a three-layer refractor model (a weathering velocity and two refractors, each with an
 * elevation and a velocity) plus an output file name, then passes them to an export action that
 * creates synthetic picks and writes a GLI file through the project singleton. The constructor
 * builds and shows the modal dialog, reading the project's surface elevation range once into
 * m_rangeElev. actionPerformed reuses that range at OK time to bound the first refractor
 * elevation. Each layer's bounds depend on the value read just before it, so V0 must be read
 * before V1, V1 before V2, and Z1 before Z2.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.Action_ExportGLI;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

//---------------------------------------------------------------------------------------------
public class Syn3DDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
  {
  //=============================================================================================
  protected JButton m_btnOK;
  protected JButton m_btnCancel;
  protected JTextField m_txtV0;
  protected JTextField m_txtV1;
  protected JTextField m_txtV2;
  protected JTextField m_txtZ1;
  protected JTextField m_txtZ2;
  protected JTextField m_txtFile;
  protected FileWidget m_fileWidget;
  /**
   * Created by the file row at construction and matched by identity in actionPerformed to tell the
   * Select click apart.
   */
  protected JButton m_btnOpen;
  /**
   * Surface elevation range read once in the constructor; its minimum sets the default refractor
   * elevations and the Z1 bounds used when OK is pressed.
   */
  protected Range_Double m_rangeElev;

  //=============================================================================================
  public Syn3DDialog()
    {
    //-------------------------------------------------------------------------------------
    m_btnOK = new JButton("Create file");
    m_btnCancel = new JButton("Cancel");
    m_txtV0 = new JTextField("3000");
    m_txtV1 = new JTextField("6000");
    m_txtV2 = new JTextField("8000");
    // Placeholder text, replaced by values derived from the elevation range once that range has
    // been read.
    m_txtZ1 = new JTextField("4500");
    m_txtZ2 = new JTextField("3800");
    m_txtFile = new JTextField("");

    //-------------------------------------------------------------------------------------
    try
      {
      //-------------------------------------------------------------------------------------
      getContentPane().setLayout(new BorderLayout());

      //-------------------------------------------------------------------------------------
      m_rangeElev = Tools_RefractionStaticsProject.getRange("Elevation", true, true); 
      // The lowest surface point; both refractors are placed below it.
      double minZ = m_rangeElev.rangeMin();
      // Display-only label; the int casts drop any fraction, so 123.9 shows as 123.
      String s = Integer.toString((int)m_rangeElev.rangeMin()) + " - " + Integer.toString((int)m_rangeElev.rangeMax());
      
      //-------------------------------------------------------------------------------------
      LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      JLabel lbl = middle.createLabel("This does not modify the existing picks", 0, 0);
      lbl.setForeground(Color.blue);
      GridLayoutWidget grid = middle.createGridLayoutWidget(3, "Refractor model", 0);
      int row = 0;
      grid.addSimple(row++, new JLabel("Weathering velocity"), m_txtV0);
      grid.addSimple(row++, new JLabel("Surface elevation range"), new JLabel(s));
      grid.addSimple(row++, new JLabel("First refractor elevation"), m_txtZ1);
      grid.addSimple(row++, new JLabel("First refractor velocity"), m_txtV1);
      grid.addSimple(row++, new JLabel("Second refractor elevation"), m_txtZ2);
      grid.addSimple(row++, new JLabel("Second refractor velocity"), m_txtV2);
      
      // With minZ = 1000, Z1 shows 800.0 and Z2 shows 200.0. Both lie below the surface, with Z2
      // 600 below Z1, inside the ranges enforced at OK: Z1 in [minZ-2000, minZ-100] and Z2 in
      // [Z1-2000, Z1-100].
      m_txtZ1.setText(Double.toString(minZ - 200.0));
      m_txtZ2.setText(Double.toString(minZ - 800.0));
      
      //-------------------------------------------------------------------------------------
      LinearLayoutWidget file = middle.createHorizontal(3, "Output file name", 0);
      file.addComponent(m_txtFile, 10);
      // Disabled so the name can only be set through the Select button.
      m_txtFile.setEnabled(false);
      // The dialog is the listener, so Select is routed to actionPerformed like OK and Cancel.
      m_btnOpen = file.createButton("Select", this, 0);

      //-------------------------------------------------------------------------------------
      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      m_btnOK.addActionListener(this);
      m_btnCancel.addActionListener(this);
      bottom.addStretch(10);

      //-------------------------------------------------------------------------------------
      getContentPane().add(middle, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);

      //-------------------------------------------------------------------------------------
      Tools_FontChanger.changeSizeOfFont(bottom, -2, null, true);
      Tools_FontChanger.changeSizeOfFont(middle, -2, null, true);

      //-------------------------------------------------------------------------------------
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      pack();
      // Keeps the packed height and fixes only the width.
      setSize(400, getSize().height);
      setTitle("Synthetic 3D GLI file");
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
      }
    catch (Exception error) { ExceptionMonitor.add(error); }
    
    //-------------------------------------------------------------------------------------
    }
  //=============================================================================================
  protected boolean dataOK()
    {
    //-------------------------------------------------------------------------------------
    return true;
    }
  //============================================================================================= 
  public void handleGenericObjectListener(Object sender, Object data)
    {
    }
  //=============================================================================================
  @Override
  public void actionPerformed(ActionEvent e) 
    {
    //-------------------------------------------------------------------------------------
    try
      {
      //-------------------------------------------------------------------------------------
      if (e.getSource() == m_btnOpen)
        {
        //-------------------------------------------------------------------------------------
        String fileName = Tools_Chooser.getSaveFileName("gli");
        // A null name returns without touching the text field, so any earlier choice is kept.
        if (fileName == null) return;

        //-------------------------------------------------------------------------------------
        m_txtFile.setText(fileName);

        //-------------------------------------------------------------------------------------
        return;
        }
      
       //-------------------------------------------------------------------------------------
      if (e.getSource() == m_btnOK)
        {
        //-------------------------------------------------------------------------------------
        RefractionStaticsProject project = RefractionStaticsProject.singleton();
        // Uses the range captured when the dialog opened, not a fresh read from the project.
        double minZ = m_rangeElev.rangeMin();
        
        //-------------------------------------------------------------------------------------
        Action_ExportGLI action = new Action_ExportGLI();
        action.CreateSyntheticPicks = true;
        // The second argument is the fallback value and the last two are the allowed range. Each
        // velocity must exceed the one above it by 300 to 10000. For example, V0 = 3000 gives V1 a
        // range of [3300, 13000], and V1 = 6000 gives V2 a range of [6300, 16000].
        action.V0 = Tools_Widget.extractDouble(m_txtV0, 3000.0, 300.0, 10000.0);
        action.V1 = Tools_Widget.extractDouble(m_txtV1, 6000.0, action.V0 + 300.0, action.V0 + 10000.0);
        action.V2 = Tools_Widget.extractDouble(m_txtV2, 8000.0, action.V1 + 300.0, action.V1 + 10000.0);
        // Elevations step downward. With minZ = 1000, Z1 must be in [-1000, 900], and Z1 = 800
        // then limits Z2 to [-1200, 700].
        action.Z1 = Tools_Widget.extractDouble(m_txtZ1, -2000.0, minZ - 2000.0, minZ - 100.0);
        action.Z2 = Tools_Widget.extractDouble(m_txtZ2, -4000.0, action.Z1 - 2000.0, action.Z1 - 100.0);
        
        //-------------------------------------------------------------------------------------
        action.FileName = m_txtFile.getText();
        // With no file chosen, the built action is discarded and the dialog stays open without any
        // message.
        if (action.FileName.isEmpty()) return;
        
        //-------------------------------------------------------------------------------------
        project.executeSingleAction(action);
        
        //-------------------------------------------------------------------------------------
        dispose();
        }
      
      //-------------------------------------------------------------------------------------
      if (e.getSource() != m_btnCancel) return;
      
      //-------------------------------------------------------------------------------------
      dispose();
      // Reached only for Cancel. A successful OK has already disposed the dialog and then returns
      // at the Cancel source test, because its source is not the Cancel button.
      return;
      }
    //-------------------------------------------------------------------------------------
    catch (Exception error) { ExceptionMonitor.add(error); return; }
    //-------------------------------------------------------------------------------------
    }
  //=============================================================================================
  }
