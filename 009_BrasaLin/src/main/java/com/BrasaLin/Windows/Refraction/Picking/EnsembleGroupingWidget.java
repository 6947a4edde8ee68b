/*
 * Swing panel that picks how a gathered ensemble is split into groups for picking: no grouping,
 * grouping by a header chosen in an EnsembleSession selector, or grouping into a typed count. A
 * radio click or Enter in the count field enables only that mode's control, rebuilds the shared
 * EnsembleGroupManager through regroup and then broadcasts on notifier. Changes inside the header
 * selector are only forwarded to notifier and do not rebuild the groups. setEnsemble must be given
 * a non-null ensemble before regroup can build groups from it; WidgetSettings persists the mode,
 * count and selector under keys from the labels table.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleSession;
import com.BrasaLin.Windows.Shared.WidgetSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EnsembleGroupingWidget extends LinearLayoutWidget
  implements ActionListener, GenericObjectListener.Listener
{
  
  protected WidgetSettings settingsBinder = new WidgetSettings();
  protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
  protected String headerKey;
  protected String valueKey;
  protected EnsembleHeaderDictionary headerDictionary = new EnsembleHeaderDictionary();
  protected Ensemble ensemble = null;
  protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
  /**
   * Assigned here but not read anywhere in this class.
   */
  protected boolean ready = true;
  protected GenericObjectListener notifier = new GenericObjectListener();
  
  // internal members
  protected JRadioButton noGroupingRadio;
  protected JRadioButton groupBySelectorRadio;
  protected JRadioButton groupByCountRadio;
  protected ButtonGroup radioGroup;
  
  protected EnsembleSession groupingSelector;
  protected JTextField groupCountField;
  
  
  /**
   * Raised only around the programmatic radio selections in the two Silent methods;
   * actionPerformed does not consult it.
   */
  protected boolean suppressEvents;
  
  public EnsembleGroupManager getGroupManager()
  {
    return groupManager;
  }
  
  public GenericObjectListener getNotifier()
  {
    return notifier;
  }
    
  public EnsembleGroupingWidget()
  {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
    // Components are built before the try block, so these fields are non-null even if the wiring
    // below throws.
    noGroupingRadio = new JRadioButton(labels[9]);
    groupBySelectorRadio = new JRadioButton(labels[14]);
    groupByCountRadio = new JRadioButton(labels[7]);
    this.radioGroup = new ButtonGroup();
    this.groupCountField = new JTextField(labels[10]);
    this.suppressEvents = false;
    
    try
    {     
      noGroupingRadio.addActionListener(this);
      groupBySelectorRadio.addActionListener(this);
      groupByCountRadio.addActionListener(this);
      
      // A JTextField fires its action on Enter, so confirming a new count goes through
      // actionPerformed and regroups.
      groupCountField.addActionListener(this);
    
      groupingSelector = new EnsembleSession(0, labels[3]);
      // The widget listens to its own selector so that selector edits can be relayed through
      // handleGenericObjectListener.
      this.groupingSelector.getNotifier().addListener(this);
      
      
      groupingSelector.setPlaneDefaults(PickPlaneEnum.Shot, labels[16], labels[15]);
      groupingSelector.setPlaneDefaults(PickPlaneEnum.Receiver, labels[4], labels[6]);
      groupingSelector.setPlaneDefaults(PickPlaneEnum.Bin, labels[12], labels[6]);
      
      radioGroup.add(noGroupingRadio);
      radioGroup.add(groupBySelectorRadio);
      radioGroup.add(groupByCountRadio);
        
      
      addComponent(noGroupingRadio, 0);
      createGapLabel(12);
      addComponent(groupBySelectorRadio, 0);
      addComponent(groupingSelector, 0);
      createGapLabel(12);
      addComponent(groupByCountRadio, 0);
      
      
      GridLayoutWidget grid = createGridLayoutWidget(3, 0);
      grid.addSimple(0, new JLabel(labels[11]), groupCountField);
      
      
      createGapLabel(12);
      addStretch(10);
      
      // Initial state matches what actionPerformed would set for selector mode: selector enabled,
      // count field disabled.
      groupBySelectorRadio.setSelected(true);
      groupingSelector.setEnabled(true);
      groupCountField.setEnabled(false);
      
      
      // Done before binding settings, so it applies to every component added above.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      
      settingsBinder.bindTextField(labels[2], groupCountField, labels[5]);
      settingsBinder.bindInteger(labels[8], 1);
      // All three radios are bound under the same key.
      settingsBinder.bindRadioButton(labels[0], noGroupingRadio);
      settingsBinder.bindRadioButton(labels[0], groupBySelectorRadio);
      settingsBinder.bindRadioButton(labels[0], groupByCountRadio);
      
      settingsBinder.bindHeaderSelector(labels[13], groupingSelector, labels[12], labels[6]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    
  }
  
  public void selectNoGrouping()
  {
    try
    {
      // JRadioButton.setSelected fires no ActionEvent, so this neither regroups nor broadcasts,
      // and the selector and count field keep their current enabled state.
      noGroupingRadio.setSelected(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

  }
  
  public boolean isNoGroupingSelected()
  {
    return noGroupingRadio.isSelected();
  }
  
  
 
  public void setEnsemble(Ensemble ensemble)
  {
    try
    {
      // A null argument leaves the previously set ensemble and its groups untouched.
      if (ensemble == null)
        return;
      this.ensemble = ensemble;
      // The selector gets the new ensemble's dictionary before regroup reads its header and value.
      groupingSelector.setDictionary(ensemble.dictionary());
      regroup();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void loadSettings(ParameterTree parameters)
  {
    try
    {
      settingsBinder.load(parameters.ParameterTree_get(labels[1]));
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void resetSettings()
  {
    try
    {
      settingsBinder.reset();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void setPickPlane(PickPlaneEnum plane)
  {
    try
    {
      pickPlane = plane;
      groupingSelector.setPickPlane(plane);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }


  
  public void regroup()
  {
    try
    {
      // Called on every regroup, including when ensemble is still null because setEnsemble has not
      // yet received one.
      groupManager.setParentEnsemble(ensemble);
     
      // Precedence is no-grouping, then count, and the selector branch is the fallback for every
      // other state of the radio group.
      if (noGroupingRadio.isSelected())
      {
        groupManager.prepareNoGrouping();
      }
      else if (groupByCountRadio.isSelected())
      {
        // The count is read from the text field at regroup time.
        int groupCount = Tools_Widget.extractInteger(groupCountField, 100, 10, 1000);
        groupManager.prepareGroupsBasedOnCount(groupCount);
      }
      else
      {
        String header = groupingSelector.getHeader();
      
        String value = groupingSelector.getValue();
      
        groupManager.prepareGroupsBasedOnInteger(header, value);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void selectNoGroupingSilently()
  {
    try
    {
      // setSelected raises no ActionEvent, so the flag has no listener reacting to it in this
      // class; it is cleared in the catch as well so a failure cannot leave it set.
      this.suppressEvents = true;
      this.noGroupingRadio.setSelected(true);
      this.suppressEvents = false;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      this.suppressEvents = false;
    }
  }
  
  public void selectGroupBySelectorSilently()
  {
    try
    {
      this.suppressEvents = true;
      this.groupBySelectorRadio.setSelected(true);
      this.suppressEvents = false;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      this.suppressEvents = false;
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Enabling follows the radio state, so exactly the control of the chosen mode is editable.
      groupingSelector.setEnabled(groupBySelectorRadio.isSelected());
      groupCountField.setEnabled(groupByCountRadio.isSelected());
      // Groups are rebuilt before the broadcast so listeners that read getGroupManager see the new
      // grouping.
      regroup();
      notifier.broadcast(this, null);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  public void handleGenericObjectListener(Object source, Object context)
  {
    try
    {
      // Only the grouping selector is relayed; the groups are not rebuilt here, so listeners see
      // the old grouping until regroup runs.
      if (source != groupingSelector)
        return;
      notifier.broadcast(this, null);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Text used for the radio and label captions, selector defaults and settings keys, filled once
   * by the static block below.
   */
  private static final String[] labels;

  static
  {
    // unpacks the length-prefixed, XOR-encoded string table
    String[] values = new String[17];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 6;
    int position = -1;
    int key = 95;
    boolean secondPart = false;
    while (true)
    {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        // The mask repeats every seven characters of a chunk and is combined with the current key
        // before XOR.
        switch (k % 7)
        {
          case 0:
            mask = 5;
            break;
          case 1:
            mask = 21;
            break;
          case 2:
            mask = 65;
            break;
          case 3:
            mask = 64;
            break;
          case 4:
            mask = 21;
            break;
          case 5:
            mask = 106;
            break;
          default:
            mask = 117;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      values[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength)
      {
        // The character right after a chunk holds the length of the next chunk.
        chunkLength = packed.charAt(position);
        continue;
      }
      // Two packed strings are processed in turn, each with its own starting chunk length and key.
      if (secondPart)
        break;
      secondPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 10;
      position = -1;
      key = 111;
    }
    labels = values;
  }
}
