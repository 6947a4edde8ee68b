/*
 * Wizard page where the user chooses how final statics are shifted: not at all, to a zero mean, or
 * to the mean of another statics column. Three radio buttons in one ButtonGroup set ShiftMethod on
 * the statics object when one is clicked, and leavingPage sets it again. A row with a column combo
 * is visible only while the tie option is selected. activatePage refills that combo each time the
 * page is shown, so it lists the statics columns that exist at that moment.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Page that lets the user specify how the final values should be shifted, if at all.
 */
@SuppressWarnings("serial")
public class Page_Static_Shift extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage,
    DocumentListener
{
  /**
   * Constructor.
   * 
   * @param staticsInfo the statics computation object
   */
  public Page_Static_Shift(DelayTimeModel_StaticsInfo staticsInfo)
  {
    super(Direction.Vertical, 3, null);
    try
    {
      m_staticsInfo = staticsInfo;

      // Add the option selectors
      addComponent(m_radNothing, 0);
      addComponent(m_radZeroMean, 0);
      addComponent(m_radTieToAnother, 0);
      m_group.add(m_radNothing);
      m_group.add(m_radZeroMean);
      m_group.add(m_radTieToAnother);
      // None is selected and stored at construction, so the statics object matches the initial
      // button state even if the user never clicks.
      m_radNothing.setSelected(true);
      m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;
      m_radNothing.addActionListener(this);
      m_radZeroMean.addActionListener(this);
      m_radTieToAnother.addActionListener(this);

      // Create the drop down list
      m_combo = new ComboStringListWrapper();
      // The tie row is hidden until actionPerformed sees the tie option selected.
      m_tieWidget = createHorizontal(3, null, 0);
      m_tieWidget.addComponent(new JLabel("Tie statics to this:"), 0);
      m_tieWidget.addComponent(m_combo, 10);
      m_tieWidget.setVisible(false);

      addStretch(10);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  protected void reloadCombo()
  {
    try
    {
      RefractionStaticsProject.singleton();
      // The list is sorted in natural String order, which is case-sensitive: "STATICS_B" comes
      // before "STATICS_a".
      ArrayList<String> intersection = Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");
      Collections.sort(intersection);
      m_combo.setStringArray(intersection);
    }
    catch (Exception error)
    {
      // On failure, the combo keeps its previous contents.
      ExceptionMonitor.add(error);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private data
  // //////////////////////////////////////////////////////////////////////////
  protected DelayTimeModel_StaticsInfo m_staticsInfo;

  protected JRadioButton m_radNothing = new JRadioButton("Do not shift final statics");
  protected JRadioButton m_radZeroMean = new JRadioButton("Force final statics to have zero mean");
  protected JRadioButton m_radTieToAnother = new JRadioButton(
      "Force final statics to have same mean as another statics field");
  /**
   * The group allows only one of the three buttons to be selected at a time.
   */
  protected ButtonGroup m_group = new ButtonGroup();
  protected LinearLayoutWidget m_tieWidget;
  protected ComboStringListWrapper m_combo;

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public void dialogJustOpened()
  {
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // The buttons are checked instead of the event source; because the group keeps one button
      // selected, only one of the three assignments runs.
      if (m_radNothing.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;

      if (m_radZeroMean.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean;

      if (m_radTieToAnother.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother;

      // Show or hide the static list
      m_tieWidget.setVisible(m_radTieToAnother.isSelected());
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
    return null;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  // //////////////////////////////////////////////////////////////////////////
  @Override
  public boolean okayToGoToNextPage()
  {
    // Always true: any choice is accepted here, including the tie option with an empty combo.
    return true;
  }

  @Override
  public void leavingPage()
  {
    try
    {
      // ShiftMethod is set again from the buttons, so on leaving it matches what is shown.
      if (m_radNothing.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;

      if (m_radZeroMean.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean;

      if (m_radTieToAnother.isSelected())
        m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother;
      
      // The combo's string is copied whatever shift method is selected.
      m_staticsInfo.TieStaticsColumn = m_combo.getSelectedString();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  @Override
  public void activatePage()
  {
    try
    {
      // Refilled on each activation, so statics columns created since the last visit appear in the
      // list.
      reloadCombo();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Event methods
  // /////////////////////////////////////////////////////////////////////////
  @Override
  public void itemStateChanged(ItemEvent e)
  {
  }

  /**
   * The DocumentListener methods are empty; no document is registered with this class.
   */
  @Override
  public void insertUpdate(DocumentEvent e)
  {
  }

  @Override
  public void removeUpdate(DocumentEvent e)
  {
  }

  @Override
  public void changedUpdate(DocumentEvent e)
  {
  }
}
