/*
 * Modal dialog that gathers survey geometry, three layer thicknesses, four velocities and an
 * output directory, and stores them in a ParameterTree for the caller. The constructor pairs each
 * text field with a tree key and a default, then lays out a path row, a grid of labels and fields,
 * and Okay/Cancel buttons. getAll parses every field within limits and writes the results back
 * under the same keys. A caller runs showDialog, which blocks while the modal dialog is open, then
 * checks OK and reads outputPath() and paramTree().
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportSyntheticBinaryGLIDialog extends JDialog
          implements ActionListener, GenericObjectListener.Listener
{
  // Buttons
  protected JButton         m_btnOK         = new JButton("Okay");
  protected JButton         m_btnCancel     = new JButton("Cancel");
  protected JButton         m_btnSelect     = new JButton("Select");


  protected JLabel    m_shotCountLabel      = new JLabel("Shot count");
  protected JLabel    m_receiverCountLabel  = new JLabel("Receiver count");
  protected JLabel    m_shotFoldLabel       = new JLabel("Shot fold");
  protected JLabel    m_shotSpacingLabel    = new JLabel("Shot spacing");
  protected JLabel    m_shotLineSpacingLabel= new JLabel("Shot line spacing");
  protected JLabel    m_receiverSpacingLabel = new JLabel("Receiver spacing");
  protected JLabel    m_receiverLineSpacingLabel = new JLabel("Receiver line spacing");
  protected JLabel    m_midpointXLabel      = new JLabel("Survey midpoint X");
  protected JLabel    m_midpointYLabel      = new JLabel("Survey midpoint Y");
  protected JLabel    m_h0Label             = new JLabel("Weathering thickness");
  protected JLabel    m_h1Label             = new JLabel("Layer 1 thickness");
  protected JLabel    m_h2Label             = new JLabel("Layer 2 thickness");
  protected JLabel    m_v0Label             = new JLabel("Weathering velocity");
  protected JLabel    m_v1Label             = new JLabel("Refractor 1 velocity");
  protected JLabel    m_v2Label             = new JLabel("Refractor 2 velocity");
  protected JLabel    m_v3Label             = new JLabel("Refractor 3 velocity");
  protected JLabel    m_labelSpace          = new JLabel(" ");



  /**
   * These initial texts equal the defaults passed to int_get/double_get and to the extract calls
   * in getAll, so a default has to be changed in all three places.
   */
  protected JTextField   m_shotCountField   = new JTextField(Integer.toString(1000)); // Number of shots in the survey
  protected JTextField   m_receiverCountField = new JTextField(Integer.toString(2000)); // Number of receivers in the survey
  protected JTextField   m_shotFoldField    = new JTextField(Integer.toString(500));  // Maximum number of receivers to a shot
  protected JTextField   m_shotSpacingField = new JTextField(Double.toString(100));   // Distance between shots along the shot line
  protected JTextField   m_shotLineSpacingField = new JTextField(Double.toString(800));   // Distance between shot lines
  protected JTextField   m_receiverSpacingField = new JTextField(Double.toString(100));   // Distance between receivers along the receiver line
  protected JTextField   m_receiverLineSpacingField = new JTextField(Double.toString(800));   // Distance between receiver lines
  protected JTextField   m_midpointXField          = new JTextField(Double.toString(100000));   // Survey midpoint location, Easting
  protected JTextField   m_midpointYField          = new JTextField(Double.toString(100000));   // Survey midpoint location, Northing
  protected JTextField   m_h0Field                 = new JTextField(Double.toString(300));   // Weathering layer thickness
  protected JTextField   m_h1Field                 = new JTextField(Double.toString(300));   // Layer 1 thickness
  protected JTextField   m_h2Field                 = new JTextField(Double.toString(300));   // Layer 2 thickness
  protected JTextField   m_v0Field                 = new JTextField(Double.toString(3000));  // Weathering velocity
  protected JTextField   m_v1Field                 = new JTextField(Double.toString(5000));
  protected JTextField   m_v2Field                 = new JTextField(Double.toString(7000));
  protected JTextField   m_v3Field                 = new JTextField(Double.toString(9000));
  /**
   * Read by getAll and stored under the key Time within 0 to 20000; the constructor makes no
   * double_get call for it, so it keeps this initial text.
   */
  protected JTextField   m_timeField               = new JTextField(Double.toString(2000));  // Maximum time to include in the synthetic

  /**
   * Shows the chosen output directory and starts with the empty text of m_outputPath.
   */
  protected JLabel       m_lblPath =           new JLabel("");

  /**
   * Starts empty, so pressing Okay before Select keeps the dialog open.
   */
  protected String             m_outputPath = "";

  // Member data
  protected ParameterTree      m_parameterTree = new ParameterTree();

  /**
   * Reset to false by showDialog. It becomes true only when Okay is pressed while m_outputPath is
   * non-null and non-empty.
   */
  public boolean    OK = false; // Set true when Okay is pressed with an output path







  //------------------------------------ Constructor ------------------------------------------//

  public ExportSyntheticBinaryGLIDialog()
  {
    try {
      // Layout
      getContentPane().setLayout(new BorderLayout());

      // Top panel: path selector
      LinearLayoutWidget path = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      path.addComponent(m_lblPath, 30);
      m_lblPath.setBorder(BorderFactory.createRaisedBevelBorder());
      m_lblPath.setText(m_outputPath);
      // createButton is given this as the listener, so Select clicks arrive in actionPerformed;
      // the button from the field initializer is replaced here.
      m_btnSelect = path.createButton("Select", this, 0);

      // Parameter tree is the persistant storage
      m_parameterTree.int_get(m_shotCountField, "ShotCount", 1000);
      // Keys and defaults here match the int_put/double_put calls in getAll, so renaming a key
      // means changing both places or a stored value will no longer be found.
      m_parameterTree.int_get(m_receiverCountField, "ReceiverCount", 2000);
      m_parameterTree.int_get(m_shotFoldField, "ShotFold", 500);
      m_parameterTree.double_get(m_shotSpacingField, "ShotSpacing", 100);
      m_parameterTree.double_get(m_shotLineSpacingField, "ShotLineSpacing", 800);
      m_parameterTree.double_get(m_receiverSpacingField, "ReceiverSpacing", 100);
      m_parameterTree.double_get(m_receiverLineSpacingField, "ReceiverLineSpacing", 800);
      m_parameterTree.double_get(m_midpointXField, "MidpointX", 100000);
      m_parameterTree.double_get(m_midpointYField, "MidpointY", 100000);
      m_parameterTree.double_get(m_h0Field, "H0", 300);
      m_parameterTree.double_get(m_h1Field, "H1", 300);
      m_parameterTree.double_get(m_h2Field, "H2", 300);
      m_parameterTree.double_get(m_v0Field, "V0", 3000);
      m_parameterTree.double_get(m_v1Field, "V1", 5000);
      m_parameterTree.double_get(m_v2Field, "V2", 7000);
      m_parameterTree.double_get(m_v3Field, "V3", 9000);


      // Grid of labels and input fields
      GridLayoutWidget geom = new GridLayoutWidget(3, null);

      // Rows are numbered with a post-increment from 0, giving 19 rows, 0 to 18; spacer rows fall
      // at 7, 10 and 14 and split the grid into spacing, midpoint, thickness and velocity groups.
      int row = 0;
      geom.addSimple(row++, m_shotCountLabel, m_shotCountField);
      geom.addSimple(row++, m_receiverCountLabel, m_receiverCountField);
      geom.addSimple(row++, m_shotFoldLabel, m_shotFoldField);
      geom.addSimple(row++, m_shotSpacingLabel, m_shotSpacingField);
      geom.addSimple(row++, m_shotLineSpacingLabel, m_shotLineSpacingField);
      geom.addSimple(row++, m_receiverSpacingLabel, m_receiverSpacingField);
      geom.addSimple(row++, m_receiverLineSpacingLabel, m_receiverLineSpacingField);
      // The same blank label fills both cells of each spacer row.
      geom.addSimple(row++, m_labelSpace, m_labelSpace);
      geom.addSimple(row++, m_midpointXLabel, m_midpointXField);
      geom.addSimple(row++, m_midpointYLabel, m_midpointYField);
      geom.addSimple(row++, m_labelSpace, m_labelSpace);
      geom.addSimple(row++, m_h0Label, m_h0Field);
      geom.addSimple(row++, m_h1Label, m_h1Field);
      geom.addSimple(row++, m_h2Label, m_h2Field);
      geom.addSimple(row++, m_labelSpace, m_labelSpace);
      geom.addSimple(row++, m_v0Label, m_v0Field);
      geom.addSimple(row++, m_v1Label, m_v1Field);
      geom.addSimple(row++, m_v2Label, m_v2Field);
      geom.addSimple(row++, m_v3Label, m_v3Field);


      // Bottom panel: okay and cancel
      LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      bottom.addComponent(m_btnOK, 0);
      bottom.addComponent(m_btnCancel, 0);
      bottom.addStretch(10);
      m_btnOK.addActionListener(this);
      m_btnCancel.addActionListener(this);

      // Layout the three panels on this dialog
      getContentPane().add(path, BorderLayout.NORTH);
      getContentPane().add(geom, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);
      
      // Dialog parameters
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      // Closing by the window button only hides the dialog and never sets OK, so the caller sees
      // the false value set by showDialog.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      // Called after pack, so this fixed 350 by 600 size replaces the packed size.
      setSize(new Dimension(350, 600));
      setTitle("Create binary GLI file using synthetic geometry and picks");
      setLocationRelativeTo(null);

    }
    catch (Exception ex)
    {
        // A failure part way leaves the dialog partly built; the error goes to ExceptionMonitor
        // and is not rethrown.
        ExceptionMonitor.add(ex);
    }

  }





  //-------------------------------------- show the dialog --------------------------------------//

  public void showDialog()
  {
    try {
      // Reset before showing so an accept from an earlier showing cannot carry over when the
      // dialog is reused.
      OK = false;
      setVisible(true);
      // Because the dialog is modal this runs only after it has been hidden.
      requestFocus();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }




  //-----------------------------------------------------------------------------------------------//
  //----------------------------------- Combine all inputs ----------------------------------------//

  public void getAll() {
    try {

      // Survey geometry and refractor definitions
      int shotCount = Tools_Widget.extractInteger(m_shotCountField, 1000, 1, 1000000);
      // The trailing two arguments act as lower and upper limits; receiver count, for example, is
      // kept within 1 to 3000000, and the second argument is the same default used in the
      // constructor.
      int receiverCount = Tools_Widget.extractInteger(m_receiverCountField, 2000, 1, 3000000);
      int shotFold = Tools_Widget.extractInteger(m_shotFoldField, 500, 1, 10000000);
      double shotSpacing = Tools_Widget.extractDouble(m_shotSpacingField, 100, 1, 1000);
      double shotLineSpacing = Tools_Widget.extractDouble(m_shotLineSpacingField, 800, 1, 10000);
      double receiverSpacing = Tools_Widget.extractDouble(m_receiverSpacingField, 100, 1, 1000);
      double receiverLineSpacing = Tools_Widget.extractDouble(m_receiverLineSpacingField, 800, 1, 10000);
      // Midpoints may be any non-negative coordinate up to Double.MAX_VALUE.
      double midpointX       = Tools_Widget.extractDouble(m_midpointXField, 100000, 0, Double.MAX_VALUE);
      double midpointY       = Tools_Widget.extractDouble(m_midpointYField, 100000, 0, Double.MAX_VALUE);
      double h0 = Tools_Widget.extractDouble(m_h0Field, 300, 1, 100000000);
      double h1 = Tools_Widget.extractDouble(m_h1Field, 300, 1, 100000000);
      double h2 = Tools_Widget.extractDouble(m_h2Field, 300, 1, 100000000);
      double v0 = Tools_Widget.extractDouble(m_v0Field, 3000, 50, 1000000);
      // Each lower limit is the previous velocity plus one, so velocities must strictly increase
      // down the layers: with v0 = 3000, v1 must be at least 3001, and with v1 = 5000, v2 must be
      // at least 5001.
      double v1 = Tools_Widget.extractDouble(m_v1Field, 5000, v0 + 1, 1000000);
      double v2 = Tools_Widget.extractDouble(m_v2Field, 7000, v1 + 1, 1000000);
      double v3 = Tools_Widget.extractDouble(m_v3Field, 9000, v2 + 1, 1000000);

      // All fields are parsed before any write, so the tree receives the extracted, limited values
      // rather than the raw text.
      m_parameterTree.int_put("ShotCount", shotCount);
      m_parameterTree.int_put("ReceiverCount", receiverCount);
      m_parameterTree.int_put("ShotFold", shotFold);
      m_parameterTree.double_put("ShotSpacing", shotSpacing);
      m_parameterTree.double_put("ShotLineSpacing", shotLineSpacing);
      m_parameterTree.double_put("ReceiverSpacing", receiverSpacing);
      m_parameterTree.double_put("ReceiverLineSpacing", receiverLineSpacing);
      m_parameterTree.double_put("MidpointX", midpointX);
      m_parameterTree.double_put("MidpointY", midpointY);
      m_parameterTree.double_put("H0", h0);
      m_parameterTree.double_put("H1", h1);
      m_parameterTree.double_put("H2", h2);
      m_parameterTree.double_put("V0", v0);
      m_parameterTree.double_put("V1", v1);
      m_parameterTree.double_put("V2", v2);
      m_parameterTree.double_put("V3", v3);

      // Synthetic parameters
      double maxTime = Tools_Widget.extractDouble(m_timeField, 2000, 0, 20000);
      // Time is written on every call even though no constructor call loads it.
      m_parameterTree.double_put("Time", maxTime);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  

  //----------------------------------- Widget event listeners ------------------------------------//

  @Override public void actionPerformed(ActionEvent e) {
    try {

      // getAll runs before the path check, so the tree is updated even when Okay is refused for a
      // missing path.
      if (e.getSource() == m_btnOK) {
        getAll();

        // No output path, keep the dialog open
        if (m_outputPath == null || m_outputPath.isEmpty()) {
          // No message is shown; the dialog simply stays open until a path is selected or it is
          // cancelled.
          OK = false;
          return;
        }

        OK = true;
        // Disposing ends the modal wait, so the caller of showDialog resumes and sees OK set to
        // true.
        dispose();
        return;
      }

      if (e.getSource() == m_btnCancel) {
        // Cancel leaves OK at false, the value set by showDialog.
        dispose();
        return;
      }
      // Any other source is ignored.
      if (e.getSource() != m_btnSelect) return;

      // Select start directory
      m_outputPath = Tools_Chooser.getDirectory("Select XtremeGeo home directory");
      // m_outputPath is assigned whatever the chooser returns before the existence check, so the
      // label only changes for an existing path while the stored path always changes; Okay tests
      // just for null or empty.
      if (Tools_FileSystem.exists_path(m_outputPath)) m_lblPath.setText(m_outputPath);

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }



  // @param sender is a jTextField, jCombo, or jRadio that was updated by a user
  @Override public void handleGenericObjectListener(Object sender, Object data)
  {

    try {
      // Re-parses every field on any update, so the tree reflects the latest edits, not only the
      // sender's value.
      getAll();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }




  //-----------------------------------------------------------------------------------------------//
  //----------------------------------- Accessors for results -------------------------------------//

  public String outputPath() { return m_outputPath;  }

  /**
   * Returns the dialog's own tree object, so the caller sees values written by any later getAll
   * call.
   */
  public ParameterTree paramTree() { return m_parameterTree; }




}
