/*
 * Shows a modal dialog that sets the grid for a new tomography model: a layered model, a 3D
 * eikonal model or a 3D FWI model. The grid comes from text fields or from a line dragged on a
 * basemap. showDialog resets OK, refreshes the version combos, checks the delay-time version and
 * calls reload. reload builds a trial model without allocating memory, which fills the node-count
 * and memory labels, and plots the model points with shots and receivers. Pressing Enter in a grid
 * field, or finishing a drag, calls reload again. For the two 3D types, Create validates the name,
 * builds the model with memory, sets its velocities, saves it and registers it with the project
 * singleton before setting OK and disposing.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D_Tools;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TomoLayerNewModelDialog extends JDialog
        implements ActionListener,
        GenericObjectListener.Listener,
        ItemListener
{

  /**
   * Picks how starting velocities are filled. Linear adds a combo choosing between a gradient from
   * two text fields and the delay-time model. InteractivePicks sends the radio-panel index to
   * computeVelocityUsingPicks, which createNew does only for Eikonal3D.
   */
  public enum InitialVelocitySource
  {
    Linear,           //linear model
    InteractivePicks,  //interactive
  }

  /**
   * Decides which controls the constructor adds, which builder reload and createNew call, and the
   * window title.
   */
  public enum ModelType
  {
    Layered,
    Eikonal3D,
    FWI3D
  }

  /**
   * Both are set once in the constructor, and every later branch tests them.
   */
  protected InitialVelocitySource m_initialVelocitySource;
  protected ModelType m_modelType;

  /**
   * Only createNew sets this to true, right after a save. showDialog resets it, so a caller checks
   * it once the modal dialog returns.
   */
  public boolean OK = false;
  protected Java2D_SimpleComposite m_widget;
  //left controls
  protected JTextField m_txtAngle = new JTextField("0");
  /**
   * Node spacing is shown only for Layered. Pressing Enter in it still triggers reload through
   * actionPerformed.
   */
  protected JTextField m_txtSize = new JTextField("300");
  protected JTextField m_txtName = new JTextField("aaa");
  protected JTextField m_txtDepth = new JTextField("400");

  /**
   * Vertical spacing sets the depth-node step and also scales the allowed model depth in both
   * builders.
   */
  protected JTextField m_txtSizeVert = new JTextField("40");
  protected JTextField m_txtSizeHorz = new JTextField("100");


  /**
   * Filled only for 3D types with a Linear source. Index 0 means a linear gradient and index 1
   * means the delay-time model. reloadVersions treats an empty list as the sign that these
   * controls are absent.
   */
  protected JComboBox m_comboInitialVel = new JComboBox();

  /**
   * Gets the project version list; it is enabled only while index 1 of the initial-velocity combo
   * is selected.
   */
  protected ComboStringListWrapper m_comboVersion = new ComboStringListWrapper();
  protected JTextField m_txtVelTop = new JTextField("3000");
  protected JTextField m_txtVelBottom = new JTextField("6000");

  /**
   * Read by both builders. If either the shot table or the receiver table lacks the required
   * columns, it is turned off for that build only.
   */
  protected JCheckBox m_chkMarine = new JCheckBox("Marine survey - keep water velocity fixed");
  protected JTextField m_txtWaterVelocity = new JTextField("1500");



  /**
   * Exists only for Eikonal3D with InteractivePicks and is null otherwise; createNew reads it only
   * in that same combination.
   */
  protected RadioPanel m_radioMethod;

  /**
   * Version selector used by Layered; its listener calls checkVersion on every change.
   */
  protected ComboStringListWrapper m_versionCombo = new ComboStringListWrapper();
  protected JLabel m_lblStatusVersion = new JLabel("okay");
  //buttons/status
  protected JLabel m_lblStatus = new JLabel("");
  /**
   * Filled by createTomo3D and createFwi3D, but only the 3D types add these labels to the layout.
   */
  protected JLabel m_lblNumInline = new JLabel("", SwingConstants.RIGHT);
  protected JLabel m_lblNumCrossline = new JLabel("", SwingConstants.RIGHT);
  protected JLabel m_lblNumZ = new JLabel("", SwingConstants.RIGHT);
  protected JLabel m_lblMemory = new JLabel("", SwingConstants.RIGHT);
  protected JButton m_btnCreate;
  protected JButton m_btnCancel;

  //for mouse interaction
  protected Java2D_UserEventConsumer_Line m_lineUEC = new Java2D_UserEventConsumer_Line();

  /**
   * A new object replaces these on every build, trial or real, so they hold the result of the last
   * build.
   */
  protected TomoEikonal3D m_tomo3D;
  protected FwiModel m_fwi3D;


  /**
   * Lays out controls on the left and the basemap on the right. The rows and option panels depend
   * on the model type and the velocity source. An exception is reported to ExceptionMonitor and
   * leaves the dialog partly built.
   */
  public TomoLayerNewModelDialog(ModelType modelType, InitialVelocitySource initialVelocitySource)
  {
    try
    {
      m_initialVelocitySource = initialVelocitySource;
      m_modelType = modelType;
      this.getContentPane().setLayout(new BorderLayout());

      //split horz 2 views
      JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

      //right is the display area
      LinearLayoutWidget right = LinearLayoutWidget.vert(0, null);
      m_widget = new Java2D_SimpleComposite(true);
      m_widget.setAxesVisible(true, true);
      m_widget.setScrollVisible(true, true);
      right.addComponent(new JLabel("Left click and drag to define grid angle"), 0);
      right.addComponent(m_widget, 10);
      splitter.setRightComponent(right);


      //setup the auxilliary event consumer for interacting with line tool
      m_lineUEC.addListener(this);

      //Controls
      LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
      // One row counter is shared across the conditional rows, so the grid stays contiguous. For
      // Eikonal3D with Linear, the rows are angle 0, horizontal 1, vertical 2, depth 3, initial
      // model 4, top velocity 5, bottom velocity 6 and name 7; Layered gives angle 0, spacing 1,
      // name 2.
      int row = 0;
      GridLayoutWidget grid = main.createGridLayoutWidget(0, "Model parameters", 0);
      grid.addSimple(row++, new JLabel("Grid angle (degrees)"), m_txtAngle);
      if (m_modelType == ModelType.Layered)
      {
        grid.addSimple(row++, new JLabel("Node spacing (ft/m)"), m_txtSize);
      } else
      {
        grid.addSimple(row++, new JLabel("Horizontal node spacing (ft/m)"), m_txtSizeHorz);
        grid.addSimple(row++, new JLabel("Vertical node spacing (ft/m)"), m_txtSizeVert);
        grid.addSimple(row++, new JLabel("Model depth (ft/m)"), m_txtDepth);

        // Only a Linear source shows the gradient fields and the initial-model combo.
        if(m_initialVelocitySource == InitialVelocitySource.Linear)
        {
          m_comboInitialVel.addItem("Use linear velocity gradient");
          m_comboInitialVel.addItem("Use current delay time model");
          m_comboInitialVel.setSelectedIndex(0);
          m_comboInitialVel.addItemListener(this);

          m_comboVersion.setStringArray(RefractionStaticsProject.singleton().versionList());
          grid.addSimple(row++, new JLabel("Initial velocity model"), m_comboInitialVel);
          grid.addSimple(row++, new JLabel("Velocity at surface"), m_txtVelTop);
          grid.addSimple(row++, new JLabel("Velocity at max depth"), m_txtVelBottom);

          // Sets the same enabled state that itemStateChanged keeps: velocity fields for index 0,
          // version combo for index 1.
          m_txtVelTop.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
          m_txtVelBottom.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
          m_comboVersion.setEnabled(m_comboInitialVel.getSelectedIndex() == 1);

        }
      }
      grid.addSimple(row++, new JLabel("Name"), m_txtName);

      // Marine options appear only for the 3D types, the only ones whose builders read the
      // checkbox and water velocity.
      if ((m_modelType == ModelType.Eikonal3D) || (m_modelType == ModelType.FWI3D))
      {
        JLabel lbl = new JLabel("<html><font color=\"red\">" +
                        "1) Both Shot and Receiver tables must have valid WaterDepth column<br>" +
                        "2) The surface elevation will be forced to zero<br> " +
                        "3) The shot/receiver depths should be in PointDepth columns" +
                                "</font><br> </html>");
        LinearLayoutWidget sub = main.createVertical(0, "Marine survey options", 0);
        sub.addComponent(lbl, 0);
        sub.addComponent(m_chkMarine, 0);

        sub.addHorzPair(new JLabel("Water velocity"), 0, m_txtWaterVelocity, 4);

      }


      if ((m_modelType == ModelType.Eikonal3D) && (m_initialVelocitySource == InitialVelocitySource.InteractivePicks))
      {
        //add radio button to select interpolation method
        m_radioMethod = new RadioPanel(LinearLayoutWidget.Direction.Horizontal,
                "Velocity interpolation method",
                "Use curve depth",
                "Use curve elevation"
        );
        main.addComponent(m_radioMethod, 0);
      }




      main.createGapLabel(12);

      // A second grid, with its own row counter reset to 0, shows the size that the last trial
      // build worked out.
      if ((m_modelType == ModelType.Eikonal3D) || (m_modelType == ModelType.FWI3D))
      {
        grid = main.createGridLayoutWidget(0, "Model size", 0);
        row = 0;
        grid.addSimple(row++, new JLabel("Inline node count"), m_lblNumInline);
        grid.addSimple(row++, new JLabel("Crossline node count"), m_lblNumCrossline);
        grid.addSimple(row++, new JLabel("Depth node count"), m_lblNumZ);
        grid.addSimple(row++, new JLabel("Total model memory (MB)"), m_lblMemory);
      }

      // Layered models take their refractors from a delay-time branch file, so this panel lets the
      // user pick the version that checkVersion validates.
      if (m_modelType == ModelType.Layered)
      {
        LinearLayoutWidget sub = main.createVertical(0, "Select delay time version", 0);
        JLabel lbl = new JLabel("<html>The initial model, including refractor velocities, <br>" +
                                "will be generated from the delay time branch assignment <br>" +
                                "of the following version:</html>");
        sub.addComponent(lbl, 0);
        sub.addHorzPair(new JLabel("Version:"), 0, m_versionCombo, 5);
        sub.addComponent(m_lblStatusVersion,0);
        m_versionCombo.listener().addListener(this);
      }


      main.addStretch(10);
      // Pressing Enter in any grid field rebuilds the trial model. The name field has no listener,
      // so editing the name never triggers a rebuild.
      m_txtAngle.addActionListener(this);
      m_txtSize.addActionListener(this);
      m_txtSizeHorz.addActionListener(this);
      m_txtSizeVert.addActionListener(this);
      m_txtDepth.addActionListener(this);
      splitter.setLeftComponent(main);



      this.getContentPane().add(splitter, BorderLayout.CENTER);

      //Buttons
      LinearLayoutWidget bottom = LinearLayoutWidget.horz(0, null);
      m_btnCreate = bottom.createButton("Create new model", this, 0);
      m_btnCancel = bottom.createButton("Cancel", this, 0);
      bottom.addComponent(m_lblStatus, 33);
      this.getContentPane().add(bottom, BorderLayout.SOUTH);

      // Being application-modal, setVisible(true) in showDialog blocks until the dialog is
      // disposed or hidden.
      this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      // Closing the window only hides it, so OK keeps the false value set in showDialog.
      this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      this.setSize(950, 750);
      if (m_modelType == ModelType.Layered)
        this.setTitle("Create new layer tomography model");
      else if (m_modelType == ModelType.Eikonal3D)
        this.setTitle("Create new 3D tomography model");
      else
        this.setTitle("Create new 3D FWI model");

      this.setLocationRelativeTo(null);

    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Each change of the initial-velocity combo recomputes the enabled state from the current index.
   * Because it does not depend on event kind, the deselect and select events give the same result.
   */
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      m_txtVelTop.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
      m_txtVelBottom.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
      m_comboVersion.setEnabled(m_comboInitialVel.getSelectedIndex() == 1);
    }catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  protected void reloadVersions()
  {
    try
    {
      // Both version combos are refilled, so versions created since the last showing become
      // available.
      ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
      m_comboVersion.setStringArray(RefractionStaticsProject.singleton().versionList());
      m_versionCombo.setStringArray(versionList);

      // Only the 3D types with a linear source fill the initial velocity combo.
      if(m_comboInitialVel.getItemCount() == 0)
        return;


      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      // With no branch numbered 1 or higher in the current delay-time data, the delay-time option
      // can't be used. The combo is therefore forced to the gradient and locked.
      int maxBranch = project.getDelayTimeData().branchAssignment().maxBranch();
      if(maxBranch < 1)
      {
          m_comboInitialVel.setSelectedIndex(0);
          m_comboInitialVel.setEnabled(false);
      }
      else
      {  
              m_comboInitialVel.setEnabled(true);
      }


      // The states are applied here directly because setSelectedIndex(0) fires no item event when
      // index 0 is already selected.
      m_txtVelTop.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
      m_txtVelBottom.setEnabled(m_comboInitialVel.getSelectedIndex() == 0);
      m_comboVersion.setEnabled(m_comboInitialVel.getSelectedIndex() == 1);
    }catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * reloadVersions runs before checkVersion so the version checked is one from the fresh list.
   * reload must come before setVisible, since the modal setVisible blocks.
   */
  public void showDialog()
  {
    try
    {
      OK = false;
      reloadVersions();
      checkVersion();
      reload();
      setVisible(true);
      this.requestFocus();
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  protected boolean m_versionOkay = false;

  /**
   * For non-layered types, returns an empty BranchAssignment and leaves the Create button alone.
   * For Layered, Create is disabled first, so each failure path returns null with it still
   * disabled. For version V2 the file read is <versionContainerPath>/V2/DelayTime/Branch.xml, and
   * it is accepted only if its maxBranch is at least 1.
   */
  protected BranchAssignment checkVersion()
  {
    try
    {
      if(m_modelType != ModelType.Layered)
        return new BranchAssignment();

      m_btnCreate.setEnabled(false);

      m_versionOkay = false;
      String version = m_versionCombo.getSelectedString();
      String path = RefractionStaticsProject.singleton().versionContainerPath() + "/" + version;
      if (Tools_FileSystem.exists_path(path) == false)
      {
        m_lblStatusVersion.setText("Version path error");
        m_lblStatusVersion.setForeground(Color.red);
        return null;
      }
      String file = path + "/DelayTime/Branch.xml";
      if (Tools_FileSystem.exists_file(file) == false)
      {
        m_lblStatusVersion.setText("Version branch file not found");
        m_lblStatusVersion.setForeground(Color.red);
        return null;
      }

      BranchAssignment ba = new BranchAssignment();
      ba.read(file);
      int maxBranch = ba.maxBranch();
      if (maxBranch < 1)
      {
        m_lblStatusVersion.setText("Version branch not assigned");
        m_lblStatusVersion.setForeground(Color.red);
        return null;
      }
      m_lblStatusVersion.setText( "Number of refractors: " + maxBranch);
      m_lblStatusVersion.setForeground(Color.blue);

      m_btnCreate.setEnabled(true);
      return ba;
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
      return null;
    }
  }


  protected Java2D_Paintable_Table createPT(String tableName, String colX, String colY)
  {
    try
    {
      Java2D_Paintable_Table painter = new Java2D_Paintable_Table();

      // The ID column name is the table name plus "ID". For Shot the query becomes SELECT Easting,
      // Northing, ShotID FROM Shot WHERE KILLED = FALSE, limited to Pecos.MaxQueryRowCount rows.
      String colID = tableName + "ID";
      String query = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", colX, colY, colID, tableName);

      Table_Abstract table = database().extractTableDataUsingQuery(tableName,query, Pecos.MaxQueryRowCount);
      painter.setTable(table);
      // Points are drawn as fixed black plus symbols, 3 pixels wide, with no color scale and no
      // move vectors.
      painter.UseColorScale = false;
      painter.FixedColor = Color.black;
      painter.Symbol = Java2D_PointSymbol.Plus;
      painter.DrawMoveVectors = false;
      painter.Size_UsePixel = true;
      painter.Size_Pixel = 3;
      painter.setAxisX(colX);
      painter.setAxisY(colY);

      return painter;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Built once, the first time reload runs, and then reused, so the geometry database is queried
   * only once for each dialog object.
   */
  protected Java2D_Paintable_Table m_shotPaintable = null;
  protected Java2D_Paintable_Table m_recPaintable = null;

  protected IDatabaseConnection database()
  {
    try
    {
      return RefractionStaticsProject.singleton().geometryDatabase();
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  //check name
  protected boolean nameOkay()
  {
    try
    {
      // Checks run in order: a null name, then the cleaned name's length, then an existing folder,
      // then the reserved name. Each failure shows an error box and returns false.
      String name = m_txtName.getText();
      if (name == null)
      {
        JOptionPane.showMessageDialog(null, "Please enter a name",
                "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return false;
      }

      name = Tools_Strings.removeCrap(name, true);
      // The cleaned name is written back into the field, so createNew and name() both read the
      // cleaned value.
      m_txtName.setText(name);

      if (name.length() < 2)
      {
        JOptionPane.showMessageDialog(null, "The name must have at least two characters",
                "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return false;
      }

      String path="";

      if (m_modelType == ModelType.Layered)
      {
      }
      // A model folder with this name under the projects path of the chosen 3D type already
      // exists, so the name is rejected.
      if (m_modelType == ModelType.Eikonal3D)
      {
        path = RefractionStaticsProject.singleton().eikonal3DProjectsPath() + "/" + name;
      }

      if (m_modelType == ModelType.FWI3D)
      {
        path = RefractionStaticsProject.singleton().fwi3DProjectsPath() + "/" + name;
      }

      if (Tools_FileSystem.exists_path(path))
      {
        JOptionPane.showMessageDialog(null, "Model with that name already exists",
                "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Matched without regard to case, so "shotrecstacks" is rejected as well.
      if (name.equalsIgnoreCase("ShotRecStacks"))
      {
        JOptionPane.showMessageDialog(null, "Invalid name",
                "Cannot create model", JOptionPane.ERROR_MESSAGE);
        return false;
      }

      return true;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
    }
  }

  protected void createNew()
  {
    try
    {

      if (nameOkay() == false)
        return;

      String name = m_txtName.getText();


      // The first build is a dry run without memory that only sizes the model. Above 500 MB the
      // user must confirm, and any answer but Yes returns with the dialog still open. The model is
      // then rebuilt with memory, because the dry-run object has none.
      if (m_modelType == ModelType.FWI3D)
      {
        int mb = createFwi3D(false);
        if (mb > 500)
        {
          int res = JOptionPane.showConfirmDialog(null,
                  "This model will require " + Integer.toString(mb) + " MB of memory. \n" +
                          "Do you still want to create the model?", "", JOptionPane.YES_NO_OPTION);
          if (res != JOptionPane.YES_OPTION)
            return;
        }
        mb = createFwi3D(true);

        if(m_initialVelocitySource == InitialVelocitySource.Linear)
        {

            // The bottom-velocity arguments scale with the top velocity: when v1 is 3000 they are
            // 6000, 3300 and 24000.
            double v1 = Tools_Widget.extractDouble(m_txtVelTop, 3000, 700, 6000);
            double v2 = Tools_Widget.extractDouble(m_txtVelBottom, 2 * v1, 1.1 * v1, 8 * v1);
            m_fwi3D.setVelocityGradient(v1, v2);
        }
        
        m_fwi3D.save(name);
        RefractionStaticsProject.singleton().setFwi3D(m_fwi3D);
        OK = true;
        this.dispose();
      }

      if (m_modelType == ModelType.Eikonal3D)
      {
        int mb = createTomo3D(false);
        if (mb > 500)
        {
          int res = JOptionPane.showConfirmDialog(null,
                  "This model will require " + Integer.toString(mb) + " MB of memory. \n" +
                          "Do you still want to create the model?", "", JOptionPane.YES_NO_OPTION);
          if (res != JOptionPane.YES_OPTION)
            return;
        }
        mb = createTomo3D(true);

        if(m_initialVelocitySource == InitialVelocitySource.Linear)
        {
          // Index 0 applies the gradient from the text fields; index 1 fills the model from the
          // delay-time data. Both are followed by prepWaterVelocity.
          if(m_comboInitialVel.getSelectedIndex() == 0)
          {

            //values come from text fields
            double v1 = Tools_Widget.extractDouble(m_txtVelTop, 3000, 700, 6000);
            double v2 = Tools_Widget.extractDouble(m_txtVelBottom, 2 * v1, 1.1 * v1, 8 * v1);

            //linear gradient model
            m_tomo3D.setVelocityGradient(v1, v2);
            m_tomo3D.prepWaterVelocity();


          } else if(m_comboInitialVel.getSelectedIndex() == 1)
          {

            //use delay time model
            TomoEikonal3D_Tools.initializeWithDelayTimeModel(m_tomo3D);
            m_tomo3D.prepWaterVelocity();
          }
        }
        if (m_initialVelocitySource == InitialVelocitySource.InteractivePicks)
        {
          // The radio panel exists here, because the constructor creates it for exactly this type
          // and source.
          int method = m_radioMethod.getSelectedIndex();
          m_tomo3D.computeVelocityUsingPicks(method);
          m_tomo3D.prepWaterVelocity();
        }
        // The model is saved under the cleaned name and registered with the project before OK is
        // set.
        m_tomo3D.save(name);
        RefractionStaticsProject.singleton().setEikonal3D(m_tomo3D);
        OK = true;
        this.dispose();
      }


    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * A table passes only if it has both WaterDepth and PointDepth. A null table or any other
   * exception counts as a failure.
   */
  protected boolean marineTableOkay(Table_Abstract tbl)
  {
      try
      {
          if(tbl.column_exists("WaterDepth") == false)
              return false;
          
          if(tbl.column_exists("PointDepth") == false)
              return false;

          return true;
      }catch(Exception ex)
      {
          ExceptionMonitor.add(ex);
          return false;
      }
  }

  /**
   * Marine mode needs both the shot and receiver tables to pass; the && skips the receiver check
   * once the shot table fails.
   */
  protected boolean checkMarineOkay()
  {
    try
    {
        RefractionStaticsProject project = RefractionStaticsProject.singleton();
        Table_Abstract shotTable = project.shotTable();
        Table_Abstract recTable = project.receiverTable();
        return marineTableOkay(shotTable) && marineTableOkay(recTable);
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
    }
  }

  //creates the model from the dialog fields
  //returns total size in MB
  protected int createTomo3D(boolean allocateMemory)
  {
    try
    {
      // The angle is turned from degrees to radians, so 30 becomes about 0.5236. The depth bounds
      // scale with the vertical spacing: with sizeZ 40 the arguments are 200, 120 and 20000.
      double angle = Math.PI * Tools_Widget.extractDouble(m_txtAngle, 0, -360, 360) / 180.0;
      double sizeX = Tools_Widget.extractDouble(m_txtSizeHorz, 50, 1, 1000);
      double sizeZ = Tools_Widget.extractDouble(m_txtSizeVert, 50, 1, 1000);
      double maxDepth = Tools_Widget.extractDouble(m_txtDepth, 5*sizeZ, 3*sizeZ, 500*sizeZ);
      boolean forceMarine = m_chkMarine.isSelected();

      double waterVelocity =  Tools_Widget.extractDouble(m_txtWaterVelocity, 1500.0, 1400, 6000);

      // Marine mode falls back to off for this build and shows an error, but the checkbox stays
      // checked.
      if(forceMarine && (checkMarineOkay() == false))
      {
          forceMarine = false;
          JOptionPane.showMessageDialog(null, "Cannot treat as marine survey, required columns not valid",
                "", JOptionPane.ERROR_MESSAGE);
       }

      m_tomo3D = new TomoEikonal3D(angle, maxDepth, sizeX, sizeZ, allocateMemory, forceMarine, waterVelocity);

      m_lblNumInline.setText(Integer.toString(m_tomo3D.numX()));
      m_lblNumCrossline.setText(Integer.toString(m_tomo3D.numY()));
      m_lblNumZ.setText(Integer.toString(m_tomo3D.numZ()));
      // Multiplying as doubles avoids int overflow in the node count. For 200 by 150 by 10 nodes
      // that is 300000 nodes, times 13.2 gives 3.96e6 bytes, or 3.96 MB, and mb = 1 + 3 = 4.
      double numNodes = (double) m_tomo3D.numX() * m_tomo3D.numY() * m_tomo3D.numZ();
      //approximate bytes per node
      double mem = 13.2 * numNodes;
      mem *= 1.0e-6;

      int mb = 1 + (int) mem;
      m_lblMemory.setText(Integer.toString(mb));
      // Above 500 MB the label turns red, the same threshold at which createNew asks for
      // confirmation.
      if (mb > 500)
        m_lblMemory.setForeground(Color.red);
      else
        m_lblMemory.setForeground(Color.black);

      return mb;
    } catch (Exception ex)
    {
      // A failed build returns 0, which stays under the 500 MB prompt threshold in createNew.
      ExceptionMonitor.add(ex);
      return 0;
    }
  }

  protected int createFwi3D(boolean allocateMemory)
  {
    try
    {
      double angle = Math.PI * Tools_Widget.extractDouble(m_txtAngle, 0, -360, 360) / 180.0;
      // Same steps as createTomo3D, but the horizontal spacing minimum is 5 and the depth cap is
      // 100 times the vertical spacing instead of 500.
      double sizeX = Tools_Widget.extractDouble(m_txtSizeHorz, 50, 5, 1000);
      double sizeZ = Tools_Widget.extractDouble(m_txtSizeVert, 50, 1, 1000);

      double maxDepth = Tools_Widget.extractDouble(m_txtDepth, 5*sizeZ, 3*sizeZ, 100*sizeZ);

      boolean forceMarine = m_chkMarine.isSelected();
      double waterVelocity =  Tools_Widget.extractDouble(m_txtWaterVelocity, 1500.0, 1400, 6000);

      if(forceMarine && (checkMarineOkay() == false))
         {
             forceMarine = false;
             JOptionPane.showMessageDialog(null, "Cannot treat as marine survey, required columns not valid",
                   "", JOptionPane.ERROR_MESSAGE);
         }


      m_fwi3D = new FwiModel(angle, maxDepth, sizeX, sizeZ, allocateMemory,
                   forceMarine, waterVelocity);

      m_lblNumInline.setText(Integer.toString(m_fwi3D.numX()));
      m_lblNumCrossline.setText(Integer.toString(m_fwi3D.numY()));
      m_lblNumZ.setText(Integer.toString(m_fwi3D.numZ()));
      double numNodes = (double) m_fwi3D.numX() * m_fwi3D.numY() * m_fwi3D.numZ();
      //approximate bytes per node
      double mem = 13.2 * numNodes;
      mem *= 1.0e-6;

      int mb = 1 + (int) mem;
      m_lblMemory.setText(Integer.toString(mb));
      if (mb > 500)
        m_lblMemory.setForeground(Color.red);
      else
        m_lblMemory.setForeground(Color.black);

      return mb;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return 0;
    }
  }

  protected void reload()
  {
    try
    {

      Java2D_Widget w = m_widget.mainWidget();
      // Paintables are cleared first so repeated reloads don't stack old grids on the map.
      w.clearPaintableList();

      if (m_shotPaintable == null)
      {
        m_shotPaintable = createPT("Shot", "Easting", "Northing");
        m_recPaintable = createPT("Receiver", "Easting", "Northing");

      }

      if (m_modelType == ModelType.Layered)
      {

      }
      if(m_modelType == ModelType.FWI3D)
      {
        // Each trial build also updates the size labels, and its point array shows the grid for
        // the current fields.
        createFwi3D(false);
        w.addPaintable(m_fwi3D.createPointArray(), -9999);
      }

      if ((m_modelType == ModelType.Eikonal3D))
      {

        createTomo3D(false);
        w.addPaintable(m_tomo3D.createPointArray(), -9999);
      }


      // The model grid is added before the shot and receiver layers. All layers get the same -9999
      // argument.
      w.addPaintable(m_shotPaintable, -9999);
      w.addPaintable(m_recPaintable, -9999);
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);

      w.mooz();
      // Consumers are cleared before the zoomer and line tool are added back, so repeated reloads
      // don't register them more than once.
      w.clearEventConsumerList();
      w.addZoomer();
      m_lineUEC.BroadcastWhenDragging = false;
      w.addEventConsumer(m_lineUEC);
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
    try
    {
      // Calls are told apart by which object sent them: the Layered version combo, or the basemap
      // line tool.
      if (sender == m_versionCombo)
      {
        checkVersion();
        return;

      }


      if (sender == m_lineUEC)
      {
        // Azimuth is in radians, so π/4 becomes 45.0 in the angle field. reload then reads the
        // angle back from that field, so the field stays the only source of the angle.
        double angle = 180.0 * m_lineUEC.Azimuth / Math.PI;
        m_txtAngle.setText(Double.toString(angle));
        reload();
        return;

      }
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Pressing Enter in any of the five grid fields rebuilds the trial model. Cancel disposes
      // without setting OK, and only the Create button goes on to createNew.
      if (e.getSource() == m_txtAngle)
      {
        reload();
        return;
      }
      if (e.getSource() == m_txtSize)
      {
        reload();
        return;
      }
      if (e.getSource() == m_txtDepth)
      {
        reload();
        return;
      }
      if (e.getSource() == m_txtSizeVert)
      {
        reload();
        return;
      }
      if (e.getSource() == m_txtSizeHorz)
      {
        reload();
        return;
      }
      

      if (e.getSource() == m_btnCancel)
      {
        this.dispose();
        return;
      }
      if (e.getSource() != m_btnCreate)
        return;

      createNew();
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Returns the field text as it is now; after a successful create this is the cleaned name used
   * for saving.
   */
  public String name()
  {
    try
    {
      String name = m_txtName.getText();
      return name;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

}
