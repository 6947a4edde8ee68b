/*
 * Swing wizard page that edits the refraction options of a shared WizardSegySettings object in
 * three stacked panels, a main panel with a fixed number of layer rows, a secondary panel and a
 * reverse panel. Every checkbox reports to actionPerformed, which goes through
 * handleGenericObjectListener to refreshEnabledState; that method derives each control's enabled
 * state from the checkboxes and from settings.units. onPageShown runs the same refresh, and
 * saveSettings copies the controls back into the settings object. The row arrays exist only after
 * createMainPanel has run in the constructor, so refreshEnabledState and saveSettings depend on
 * construction having finished.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Wizard page for refraction analysis import options. */
public class RefractionImportWidget extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
  /**
   * Shared model: refreshEnabledState reads its units and saveSettings overwrites its option
   * fields and its layers list.
   */
  protected WizardSegySettings settings;

  /**
   * Master switch; the row controls, velocityField, ratioField and reverseCheck follow it, and
   * secondaryCheck needs it together with metric units.
   */
  protected JCheckBox enabledCheck = new JCheckBox(stringTable[32]);
  protected JTextField velocityField = new JTextField(stringTable[5]);
  protected JTextField ratioField = new JTextField("");
  protected JCheckBox secondaryEnabledCheck = new JCheckBox(stringTable[0]);
  protected JTextField secondaryField = new JTextField("");
  protected JTextField maxOffsetField = new JTextField(stringTable[11]);
  protected JCheckBox countEnabledCheck = new JCheckBox(stringTable[10]);
  protected JTextField countField = new JTextField("");
  protected JCheckBox secondaryCheck = new JCheckBox(stringTable[35]);
  protected JTextField depthField = new JTextField(stringTable[21]);
  protected JTextField spacingField = new JTextField(stringTable[7]);
  protected JCheckBox reverseCheck = new JCheckBox(stringTable[12]);
  protected JTextField lengthField = new JTextField(stringTable[27]);
  protected JTextField percentField = new JTextField(stringTable[29]);
  /**
   * Parallel arrays indexed by row; entry l of each array belongs to the same grid row.
   */
  protected JCheckBox[] rowChecks;
  protected JComboBox[] typeCombos;
  protected JTextField[] channelFields;
  protected JTextField[] delayFields;
  protected JTextField[] offsetFields;
  protected GridLayoutWidget rowGrid;
  /**
   * Fixes the length of the row arrays when createMainPanel allocates them; the loops in
   * refreshEnabledState and saveSettings run up to this value, so it must not grow after
   * construction.
   */
  protected int rowCount = 3;

  /** Builds the refraction import page UI for a WizardSegySettings model. */
  public RefractionImportWidget(WizardSegySettings settings)
  {
    super(LinearLayoutWidget.Direction.Vertical,3,null);
    try
    {
      this.settings = settings;
      this.addComponent(createMainPanel(),0);
      this.addComponent(createSecondaryPanel(),0);
      this.addComponent(createReversePanel(),0);
      // Trailing stretch after the three panels, which were added in top-to-bottom order.
      this.addStretch(10);
    }
    catch (Exception ex)
    {
      // A failure is only recorded, so the page is still constructed, possibly with fewer panels.
      ExceptionMonitor.add(ex);
    }
  }

  protected JComponent createMainPanel()
  {
    try
    {
      LinearLayoutWidget result=LinearLayoutWidget.vert(3,stringTable[14]);
      result.addComponent(new JLabel(stringTable[2]),0);
      result.addComponent(enabledCheck,0);
      GridLayoutWidget grid=result.createGridLayoutWidget(0,0);
      int rowIndex=0;
      grid.addSimple(rowIndex++,new JLabel(stringTable[19]),velocityField);
      grid.addSimple(rowIndex++,new JLabel(stringTable[1]),ratioField);
      grid.addSimple(rowIndex++,new JLabel(" "),secondaryEnabledCheck);
      grid.addSimple(rowIndex++,new JLabel(stringTable[28]),secondaryField);
      grid.addSimple(rowIndex++,new JLabel(stringTable[34]),maxOffsetField);
      grid.addSimple(rowIndex++,new JLabel(" "),countEnabledCheck);
      grid.addSimple(rowIndex++,new JLabel(stringTable[25]),countField);
      // Initial states before any refresh: countField follows its own checkbox, and these four
      // fields stay disabled until refreshEnabledState runs.
      countField.setEnabled(countEnabledCheck.isSelected());
      velocityField.setEnabled(false);
      ratioField.setEnabled(false);
      secondaryField.setEnabled(false);
      maxOffsetField.setEnabled(false);
      // Each registration routes a click through actionPerformed to refreshEnabledState.
      countEnabledCheck.addActionListener(this);
      enabledCheck.addActionListener(this);
      secondaryEnabledCheck.addActionListener(this);
      rowChecks=new JCheckBox[rowCount];
      typeCombos=new JComboBox[rowCount];
      channelFields=new JTextField[rowCount];
      delayFields=new JTextField[rowCount];
      offsetFields=new JTextField[rowCount];
      rowGrid=result.createGridLayoutWidget(0,stringTable[30],0);
      rowIndex=0;
      // Header row takes index 0, so the data rows fill grid indexes 1 to rowCount.
      rowGrid.addSimple(rowIndex++,new JLabel(""),new JLabel(stringTable[9]),
          new JLabel(stringTable[17]),new JLabel(stringTable[18]),
          new JLabel(stringTable[26]),0,1,2,2,2);
      for (int l=0;l<rowCount;l++)
      {
        rowChecks[l]=new JCheckBox(stringTable[24]);
        // Two entries, so saveSettings stores a selected index of 0 or 1 in repeatCount.
        typeCombos[l]=new JComboBox<String>();
        typeCombos[l].addItem(stringTable[20]);
        typeCombos[l].addItem(stringTable[22]);
        channelFields[l]=new JTextField("");
        delayFields[l]=new JTextField("");
        offsetFields[l]=new JTextField("");
        rowGrid.addSimple(rowIndex++,rowChecks[l],channelFields[l],typeCombos[l],
            delayFields[l],offsetFields[l],0,1,2,2,2);
      }
      // Same row rule that refreshEnabledState applies, so the first display matches later
      // refreshes.
      for (int l=0;l<rowCount;l++)
      {
        rowChecks[l].setEnabled(enabledCheck.isSelected());
        typeCombos[l].setEnabled(enabledCheck.isSelected());
        channelFields[l].setEnabled(enabledCheck.isSelected());
        delayFields[l].setEnabled(enabledCheck.isSelected());
        offsetFields[l].setEnabled(enabledCheck.isSelected());
      }
      return result;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  protected JComponent createSecondaryPanel()
  {
    try
    {
      JLabel warningLabel=new JLabel(stringTable[33]);
      warningLabel.setForeground(Color.red);
      LinearLayoutWidget result=LinearLayoutWidget.vert(3,stringTable[6]);
      result.addComponent(warningLabel,0);
      result.addComponent(new JLabel(stringTable[3]),0);
      result.addComponent(secondaryCheck,0);
      result.addHorzPair(new JLabel(stringTable[8]),0,depthField,10);
      result.addHorzPair(new JLabel(stringTable[4]),0,spacingField,10);
      depthField.setEnabled(false);
      spacingField.setEnabled(false);
      secondaryCheck.addActionListener(this);
      // Starts disabled; only refreshEnabledState enables it, when metric units and the master
      // switch coincide.
      secondaryCheck.setEnabled(false);
      return result;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  protected JComponent createReversePanel()
  {
    try
    {
      JLabel warningLabel=new JLabel(stringTable[13]);
      warningLabel.setForeground(Color.red);
      LinearLayoutWidget result=LinearLayoutWidget.vert(3,stringTable[31]);
      result.addComponent(warningLabel,0);
      result.addComponent(reverseCheck,0);
      result.addHorzPair(new JLabel(stringTable[15]),0,lengthField,10);
      result.addHorzPair(new JLabel(stringTable[23]),0,percentField,10);
      lengthField.setEnabled(false);
      percentField.setEnabled(false);
      reverseCheck.addActionListener(this);
      // Starts disabled until refreshEnabledState sees enabledCheck selected.
      reverseCheck.setEnabled(false);
      return result;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  @Override
  public GenericObjectListener getListener()
  {
    // Returns null, so the page exposes no listener object of its own.
    return null;
  }

  @Override
  public void handleGenericObjectListener(Object sender,Object eventData)
  {
    try
    {
      // Sender and event data are ignored; every notification triggers a full refresh.
      refreshEnabledState();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public boolean isPageValid()
  {
    // Always true; no field is checked here. saveSettings passes three numbers with every field it
    // reads, for example 2000, 200 and 10000 for velocityField.
    return true;
  }

  protected void refreshEnabledState()
  {
    try
    {
      // Throws if settings.units is null; the exception is only recorded and no control below is
      // updated.
      boolean isMetric=settings.units.equalsIgnoreCase(stringTable[16]);
      boolean isEnabled=enabledCheck.isSelected();
      for (int l=0;l<rowCount;l++)
      {
        rowChecks[l].setEnabled(enabledCheck.isSelected());
        typeCombos[l].setEnabled(enabledCheck.isSelected());
        channelFields[l].setEnabled(enabledCheck.isSelected());
        delayFields[l].setEnabled(enabledCheck.isSelected());
        offsetFields[l].setEnabled(enabledCheck.isSelected());
      }
      velocityField.setEnabled(enabledCheck.isSelected());
      ratioField.setEnabled(enabledCheck.isSelected());
      countField.setEnabled(countEnabledCheck.isSelected());
      // These two fields need both checkboxes, while countField above depends on countEnabledCheck
      // alone.
      secondaryField.setEnabled(secondaryEnabledCheck.isSelected()&&enabledCheck.isSelected());
      maxOffsetField.setEnabled(secondaryEnabledCheck.isSelected()&&enabledCheck.isSelected());
      // Example: metric units with enabledCheck on enables secondaryCheck; switching enabledCheck
      // off clears and disables it.
      if (!(isMetric&&isEnabled))
      {
        secondaryCheck.setSelected(false);
        secondaryCheck.setEnabled(false);
      }
      else
      {
        secondaryCheck.setEnabled(true);
      }
      // Runs after secondaryCheck may have been cleared, so clearing it also disables depthField
      // and spacingField.
      depthField.setEnabled(isMetric&&secondaryCheck.isSelected());
      spacingField.setEnabled(isMetric&&secondaryCheck.isSelected());
      reverseCheck.setEnabled(isEnabled);
      // Clearing reverseCheck here, before the next two lines, also disables percentField and
      // lengthField.
      if (!isEnabled)
      {
        reverseCheck.setSelected(false);
      }
      percentField.setEnabled(reverseCheck.isSelected());
      lengthField.setEnabled(reverseCheck.isSelected());
      ArrayList<float[]> values=new ArrayList<float[]>();
      for (int l=0;l<values.size();l++)
      {
        float[] entry=values.get(l);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void onPageShown()
  {
    try
    {
      // Re-reads settings.units each time the page appears, so the metric-dependent controls match
      // the current value.
      refreshEnabledState();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Empty; values reach the settings object only through saveSettings.
   */
  @Override
  public void onPageLeft()
  {
  }

  @Override
  public void saveSettings()
  {
    try
    {
      try
      {
        // Clearing first makes repeated saves rebuild the list instead of appending duplicates;
        // with enabledCheck off the list stays empty.
        settings.layers.clear();
        if (enabledCheck.isSelected())
        {
          for (int l=0;l<rowCount;l++)
          {
            if (rowChecks[l].isSelected())
            {
              WizardSegySettings.Range range=new WizardSegySettings.Range();
              range.repeatCount=typeCombos[l].getSelectedIndex();
              // Channel uses the numbers 1, 1 and 237, while delay and offset use 1 with the range
              // minus to plus 999999999.
              range.startIndex=Tools_Widget.extractInteger(channelFields[l],1,1,237);
              range.endIndex=Tools_Widget.extractInteger(delayFields[l],1,-999999999,999999999);
              range.stepIndex=Tools_Widget.extractInteger(offsetFields[l],1,-999999999,999999999);
              settings.layers.add(range);
            }
          }
        }
      }
      catch (Exception ex)
      {
        // A failure while building layers is printed and does not stop the scalar settings below,
        // though layers may be left partly filled.
        ex.printStackTrace();
      }
      settings.fold=countEnabledCheck.isSelected();
      // Stored whatever state countEnabledCheck is in; fold records the checkbox separately.
      settings.passCount=Tools_Widget.extractInteger(countField,2,2,50);
      settings.autoDetect=enabledCheck.isSelected();
      // Field-to-setting pairs are fixed here, for example velocityField to startOffset and
      // ratioField to endOffset.
      settings.startOffset=(float)Tools_Widget.extractDouble(velocityField,2000,200,10000);
      settings.endOffset=(float)Tools_Widget.extractDouble(ratioField,4,2,8);
      settings.verbose=secondaryEnabledCheck.isSelected();
      settings.timeShift=(float)Tools_Widget.extractDouble(secondaryField,0,0,50000);
      settings.timeWindow=(float)Tools_Widget.extractDouble(maxOffsetField,20000,0,510000);
      settings.reverseOrder=secondaryCheck.isSelected();
      // Stores half the entered value, so an entry of 200 gives a stepSize of 100.
      settings.stepSize=0.5f*(float)Tools_Widget.extractDouble(spacingField,200,40,1000);
      settings.spacing=(float)Tools_Widget.extractDouble(depthField,5000,800,10000);
      settings.stackEnabled=reverseCheck.isSelected();
      settings.maxSpacing=(float)Tools_Widget.extractDouble(lengthField,100,40,1000);
      settings.mode=(float)Tools_Widget.extractDouble(percentField,10,1,99);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Null arguments are enough because handleGenericObjectListener ignores both.
      handleGenericObjectListener(null,null);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Filled once by the static block during class initialization, before any instance field
   * initializer reads entries 0 to 35.
   */
  private static final String[] stringTable;

  // Decodes the string table from two encoded blocks, each a sequence of length-prefixed parts.
  static
  {
    // Sized for the 36 entries that the fields and panels index.
    String[] table=new String[36];
    int index=0;
    String data="";
    int length=data.length();
    // The first block starts with a fixed part length; each later length is the character that
    // follows the previous part.
    char partLength=24;
    // Starts at -1 so the pos++ at the top of the loop lands on the first part; for later parts it
    // skips the length character.
    int pos=-1;
    int key=105;
    boolean secondBlock=false;
    while (true)
    {
      pos++;
      char[] chars=data.substring(pos,pos+partLength).toCharArray();
      for (int idx=0;idx<chars.length;idx++)
      {
        int mask;
        // Seven masks cycle with the character index; for example idx 8 uses the case 1 mask
        // because 8 % 7 is 1.
        switch (idx%7)
        {
          case 0:
            mask=15;
            break;
          case 1:
            mask=45;
            break;
          case 2:
            mask=18;
            break;
          case 3:
            mask=58;
            break;
          case 4:
            mask=75;
            break;
          case 5:
            mask=8;
            break;
          default:
            mask=28;
            break;
        }
        // Each character is XORed with key XOR mask; key stays fixed within a block.
        chars[idx]=(char)(chars[idx]^(key^mask));
      }
      // Interned, so equal entries share a single String instance.
      table[index++]=new String(chars).intern();
      pos+=partLength;
      // Characters remaining after this part mean a length prefix follows, so the loop reads it
      // and continues in the same block.
      if (pos<length)
      {
        partLength=data.charAt(pos);
        continue;
      }
      // The loop ends after the second block's last part.
      if (secondBlock)
      {
        break;
      }
      // Switches to the second block with its own starting length of 14 and a key of 1.
      data="";
      length=data.length();
      partLength=14;
      pos=-1;
      key=1;
      secondBlock=true;
    }
    stringTable=table;
  }
}
