/*
 * Builds a wizard page that shows the surface and refractor elevation table and collects how the
 * intermediate datum is defined, then writes the choices into the DelayTimeModel_StaticsInfo
 * object given to the constructor. A combo box lists every IntermediateDatumEnum description. A
 * CardLayout panel holds one settings card per option, keyed by that same description, so
 * itemStateChanged can show the matching card straight from the selected string. dialogJustOpened
 * refills the refractor list from MaxBranch, and it and activatePage both rebuild the table model.
 * leavingPage reads every field, not only those on the visible card, and the smoothing check box
 * swaps two text fields between placeholder text and stored numbers.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Page that asks how to handle the intermediate datum.
 */
@SuppressWarnings("serial")
public class Page_Static_Intermediate extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage
{
  /**
   * Constructor.
   * 
   * @param staticsInfo the statics computation object
   */
  public Page_Static_Intermediate(DelayTimeModel_StaticsInfo staticsInfo)
  {
    super(Direction.Vertical, 3, null);
    try
    {
      // Every result of this page is written into this object, in leavingPage and in the smoothing
      // branch of actionPerformed.
      m_staticsInfo = staticsInfo;
      
      // Create the table
      addComponent(new JLabel("Surface and refractor elevations"), 0);
      m_table.setShowGrid(true);
      m_table.setGridColor(Color.LIGHT_GRAY);
      // The model is built from the ElevationTable as it is now; dialogJustOpened and activatePage
      // replace it, so the table follows later changes to that table.
      m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
      addComponent(new JScrollPane(m_table), 11);

      // Create everything
      m_mainPanel.setLayout(m_cardLayout);

      int row;
      // Surface
      m_surfaceGrid = new GridLayoutWidget(0, null);
      {
        // row is reset for each grid and incremented after each addSimple call, so each label and
        // field pair takes the next row index, starting at 0.
        row = 0;
        m_surfaceGrid.addSimple(row++, new JLabel("Smooth radius"), m_surfaceSmoothRadiusText);
        m_surfaceGrid.addSimple(row++, new JLabel("Downward shift"), m_surfaceMoveDistanceText);
        m_surfaceGrid.addComponent(new JLabel(""), row, 0, 5, 5);
      }

      // Refractor surface
      m_refractorGrid = new GridLayoutWidget(0, null);
      {
        // Fixed widgets
        m_fixedDepthWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
        m_fixedElevWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
        // These assignments replace the text fields created by the field initializers, so the
        // defaults shown are 200 and 0, not the initializer values.
        m_fixedDepthText = m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)", "200", null);
        m_fixedDepthWidget.addStretch(10);
        m_fixedElevText = m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)", "0", null);
        m_fixedElevWidget.addStretch(10);

        // Lay out the items
        row = 0;
        {
          // The refractor combo is still empty here; dialogJustOpened fills it with one entry per
          // branch.
          m_refractorGrid.addSimple(row++, new JLabel("Refractor"), m_refractorCombo);
          m_refractorGrid.addSimple(row++, new JLabel(" "), m_refractorSmoothCheck);
          m_refractorGrid.addSimple(row++, new JLabel("Smooth radius"), m_refractorSmoothRadiusText);
          m_refractorGrid.addSimple(row++, new JLabel("Downward shift"), m_refractorMoveDistanceText);
          m_refractorGrid.addComponent(new JLabel(""), row, 0, 5, 5);
        }
      }

      // Refractor smoothing
      m_refractorSmoothCheck.setSelected(false);
      // The box starts unchecked, so both refractor fields start disabled and show their
      // placeholder text until actionPerformed enables them.
      m_refractorSmoothCheck.addActionListener(this);
      m_refractorSmoothRadiusText.setEnabled(m_refractorSmoothCheck.isSelected());
      m_refractorMoveDistanceText.setEnabled(m_refractorSmoothCheck.isSelected());

      // Database lookup
      m_databaseGrid = new GridLayoutWidget(0, null);
      {
        row = 0;
        m_databaseGrid.addSimple(row++, new JLabel("Select column"), m_databaseCombo);
        m_databaseReloadButton.addActionListener(this);
        m_databaseGrid.addComponent(m_databaseReloadButton, row++, 1);
        m_databaseGrid.addComponent(new JLabel(""), row, 0, 5, 5);

        // Populate the combo
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        // These are the column names of the project's current version, fetched by the same call
        // that the Reload button repeats.
        ArrayList<String> cols = p.getVersionColumnNames(p.versionName(), true);
        for (String c : cols)
          m_databaseCombo.addItem(c);
      }

      // Create combo box
      createGapLabel(10);
      // The page itself is passed as the listener, and itemStateChanged is the handler that swaps
      // cards.
      m_combo = createSubComboBox("Datum specification:", this);
      // Items are added in values() order, so a combo index equals the enum ordinal; leavingPage
      // relies on this to map the index back to an enum value.
      for (DelayTimeModel_StaticsInfo.IntermediateDatumEnum ide : DelayTimeModel_StaticsInfo.IntermediateDatumEnum.values())
        m_combo.addItem(ide.Description);
      m_combo.setSelectedIndex(0);

      // Cards are named by Description, the same strings as the combo items, so each option
      // reaches its own card only while the descriptions are distinct.
      m_mainPanel.add(m_fixedElevWidget, DelayTimeModel_StaticsInfo.IntermediateDatumEnum.FixedElevation.Description);
      m_mainPanel.add(m_fixedDepthWidget, DelayTimeModel_StaticsInfo.IntermediateDatumEnum.FixedDepth.Description);
      m_mainPanel.add(m_refractorGrid, DelayTimeModel_StaticsInfo.IntermediateDatumEnum.RefractorSurface.Description);
      m_mainPanel.add(m_surfaceGrid, DelayTimeModel_StaticsInfo.IntermediateDatumEnum.Surface.Description);
      m_mainPanel.add(m_databaseGrid, DelayTimeModel_StaticsInfo.IntermediateDatumEnum.DatabaseColumn.Description);
      addComponent(m_mainPanel, 10);

      // The selection at index 0 was made before any card existed, so the first option's card is
      // shown explicitly once all five are added.
      m_cardLayout.show(m_mainPanel, (String) m_combo.getSelectedItem());
    }
    catch (Exception error)
    {
      // A failure while building is handed to ExceptionMonitor and the constructor returns
      // normally, leaving a partly built page.
      ExceptionMonitor.add(error);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private data
  // //////////////////////////////////////////////////////////////////////////
  protected DelayTimeModel_StaticsInfo m_staticsInfo;
  /**
   * Holds IntermediateDatumEnum descriptions in ordinal order.
   */
  protected JComboBox<String> m_combo;
  protected JPanel m_mainPanel = new JPanel();
  protected CardLayout m_cardLayout = new CardLayout();

  // Database widgets
  protected GridLayoutWidget m_databaseGrid;
  protected JComboBox<String> m_databaseCombo = new JComboBox<String>();
  protected JButton m_databaseReloadButton = new JButton("Reload");

  // Surface widgets
  protected GridLayoutWidget m_surfaceGrid;
  protected JTextField m_surfaceSmoothRadiusText = new JTextField("1000");
  protected JTextField m_surfaceMoveDistanceText = new JTextField("500");

  // Refractor widgets
  protected GridLayoutWidget m_refractorGrid;
  protected JComboBox<String> m_refractorCombo = new JComboBox<String>();
  protected JCheckBox m_refractorSmoothCheck = new JCheckBox("Smooth refractor surface");
  /**
   * Placeholder text shown while smoothing is off.
   */
  protected JTextField m_refractorSmoothRadiusText = new JTextField("Only used if smoothing");
  protected JTextField m_refractorMoveDistanceText = new JTextField("Only used if smoothing");
  /**
   * True only while the two refractor fields hold numbers copied from the statics object, which
   * happens after the box is checked; it tells actionPerformed whether the fields can be saved
   * before they are overwritten.
   */
  protected boolean m_hasNumbers = false;

  // Fixed depth
  protected LinearLayoutWidget m_fixedDepthWidget;
  protected JTextField m_fixedDepthText = new JTextField("200");

  // Fixed elevation
  protected LinearLayoutWidget m_fixedElevWidget;
  /**
   * Replaced in the constructor by the field from createSubTextField.
   */
  protected JTextField m_fixedElevText = new JTextField("1000");

  protected JTable m_table = new JTable();

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  /**
   * Called when the reload button or the smoothing check box is pressed
   * 
   * @param e the GUI action that was performed
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Reload columns
      if (e.getSource() == m_databaseReloadButton)
      {
        // The list is cleared first, so a reload does not append duplicates of columns that are
        // already listed.
        m_databaseCombo.removeAllItems();
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        ArrayList<String> cols = p.getVersionColumnNames(p.versionName(), true);
        for (String c : cols)
          m_databaseCombo.addItem(c);

        // Returns so the smoothing branch below is not evaluated for a Reload click.
        return;
      }

      // Get smoother radii
      if (e.getSource() == m_refractorSmoothCheck)
      {
        // Save old data
        if (m_hasNumbers)
        {
          // Runs only while the fields hold numbers, so placeholder text is never read back. For
          // example, the user checks the box, types 250 and unchecks it: 250 is stored, and
          // checking the box again shows "250.0".
          final double radius = 100;
          m_staticsInfo.Intermediate_SmoothRadius = Tools_Widget.extractDouble(m_refractorSmoothRadiusText, radius,
              1, 999999.0);
          m_staticsInfo.Intermediate_DownwardDistance = Tools_Widget.extractDouble(m_refractorMoveDistanceText, 0.0,
              -9999.0, 999999.0);
        }

        // Update widgets
        if (!m_refractorSmoothCheck.isSelected())
        {
          // Nothing set, disable
          m_refractorSmoothRadiusText.setText("Only used if smoothing");
          // Both fields go back to the placeholder, and the flag is cleared so the next toggle
          // skips the save step.
          m_refractorMoveDistanceText.setText("Only used if smoothing");
          m_hasNumbers = false;
        }
        else
        {
          // The stored values are shown through Double.toString, so a radius of 250 appears as
          // "250.0".
          m_refractorSmoothRadiusText.setText(Double.toString(m_staticsInfo.Intermediate_SmoothRadius));
          m_refractorMoveDistanceText.setText(Double.toString(m_staticsInfo.Intermediate_DownwardDistance));
          m_hasNumbers = true;
        }

        // Enable or disable the controls
        m_refractorSmoothRadiusText.setEnabled(m_refractorSmoothCheck.isSelected());
        // Whether the fields are enabled always follows the box, whichever branch ran above.
        m_refractorMoveDistanceText.setEnabled(m_refractorSmoothCheck.isSelected());
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Accessor methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public GenericObjectListener listener()
  {
    // The page supplies no listener to the wizard.
    return null;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public boolean okayToGoToNextPage()
  {
    // The page never blocks moving on, because nothing on it is validated here.
    return true;
  }

  @Override
  public void leavingPage()
  {
    try
    {
      // The combo was filled from values(), so this index selects the enum value at the same
      // position.
      int index = m_combo.getSelectedIndex();

      // The database combo may be empty, for example when the version has no columns; the column
      // name stored earlier is then kept.
      if (m_databaseCombo.getSelectedItem() != null)
        m_staticsInfo.Intermediate_DatabaseColumn = m_databaseCombo.getSelectedItem().toString();
      m_staticsInfo.IntermediateDatum = DelayTimeModel_StaticsInfo.IntermediateDatumEnum.values()[index];
      // Values for every option are stored, whichever datum is selected.
      m_staticsInfo.Intermediate_FixedDepth = Tools_Widget.extractDouble(m_fixedDepthText, 200, -999999.0, 999999.0);
      m_staticsInfo.Intermediate_FixedElevation = Tools_Widget
          .extractDouble(m_fixedElevText, 0, -999999.0, 999999.0);
      // Refractor numbers are 1-based: index 0 ("Refractor 1") gives 1, and an empty combo (index
      // -1) gives 0.
      m_staticsInfo.Intermediate_RefractorNumber = 1 + m_refractorCombo.getSelectedIndex();
      m_staticsInfo.Intermediate_SmoothRefractor = m_refractorSmoothCheck.isSelected();
      // Read whether or not smoothing is selected; while it is off, these fields hold the
      // placeholder text.
      m_staticsInfo.Intermediate_SmoothRadius = Tools_Widget.extractDouble(m_refractorSmoothRadiusText, 100, 1,
          999999.0);
      m_staticsInfo.Intermediate_DownwardDistance = Tools_Widget.extractDouble(m_refractorMoveDistanceText, 0.0, 0.0,
          999999.0);

      m_staticsInfo.Intermediate_SurfaceSmoothRadius = Tools_Widget.extractDouble(m_surfaceSmoothRadiusText, 100, 1,
          999999.0);
      m_staticsInfo.Intermediate_SurfaceDownwardDistance = Tools_Widget.extractDouble(m_surfaceMoveDistanceText, 0.0,
          0.0, 999999.0);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void dialogJustOpened()
  {
    try
    {
      // Runs each time the dialog opens, rebuilding the table model and the refractor list. For
      // example, a MaxBranch of 3 gives "Refractor 1" to "Refractor 3", and a MaxBranch of 0 gives
      // an empty list.
      m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));

      // Set up refractor combo
      m_refractorCombo.removeAllItems();
      for (int b = 1; b <= m_staticsInfo.MaxBranch; ++b)
        m_refractorCombo.addItem(String.format("Refractor %d", b));
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  // /////////////////////////////////////////////////////////////////////////
  // Event methods
  // /////////////////////////////////////////////////////////////////////////
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      // Card names equal the combo strings, so this shows the card for the current selection;
      // running it for both the deselect and the select event of one change shows the same card
      // twice.
      m_cardLayout.show(m_mainPanel, (String) m_combo.getSelectedItem());
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void activatePage()
  {
    try
    {
      // Refreshes the table each time the wizard activates this page.
      m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
}
