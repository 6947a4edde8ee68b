/*
 * Builds a vertical panel that chooses how an ensemble is sorted and exposes a custom header
 * choice. An auto radio sits with a primary and a secondary header selector, and a custom radio
 * sits with a third header selector. sortEnsemble takes its keys from the primary and secondary
 * selectors, picking an integer or double sort from the primary value. Radio clicks and selector
 * changes are only rebroadcast through the panel's broadcaster, with nothing recomputed. A
 * ComponentBinder ties the radios and selectors to a ParameterTree subtree for loading and
 * resetting.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ComponentBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickSortPanel
  extends LinearLayoutWidget
  implements ActionListener, GenericObjectListener.Listener
{
  public EnsembleGroupManager getGroupManager()
  {
    return this.groupManager;
  }
  
  public GenericObjectListener getBroadcaster()
  {
    return this.broadcaster;
  }
  
  protected ComponentBinder parameterBinder = new ComponentBinder();
  protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
  protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
  protected GenericObjectListener broadcaster = new GenericObjectListener();
  protected JRadioButton autoRadio;
  protected JRadioButton customRadio;
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected EnsembleHeaderSelector primarySelector;
  protected EnsembleHeaderSelector secondarySelector;
  protected EnsembleHeaderSelector headerSelector;
  private static final String[] STRINGS;
  
  static
  {
    // Both decode calls write into one array of 22; the second starts at the index returned by the
    // first.
    String[] strings = new String[22];
    int count = decode("", 6, 85, strings, 0);
    decode("", 8, 70, strings, count);
    STRINGS = strings;
  }
  
  // Decodes length-prefixed, XOR-masked chunks of data into target, starting at index.
  private static int decode(String data, int firstLength, int key, String[] target, int index)
  {
    // n restarts at 0 for each chunk, so every chunk is masked from mask[0] onward.
    int[] mask = { 48, 63, 72, 49, 36, 1, 97 };
    int chunkLength = firstLength;
    int position = -1;
    while (true)
    {
      // Starting at -1 makes the first chunk begin at 0; later increments skip the length char
      // read at the end of the previous pass.
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      for (int n = 0; n < chars.length; n++) {
        chars[n] = (char)(chars[n] ^ (key ^ mask[n % 7]));
      }
      target[index++] = new String(chars).intern();
      position += chunkLength;
      if (position >= data.length()) {
        return index;
      }
      // With firstLength 6, the first chunk covers indices 0 to 5, index 6 holds the next length,
      // and the next chunk starts at 7.
      chunkLength = data.charAt(position);
    }
  }
  
  public PickSortPanel()
  {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
    try
    {
      String[] strings = STRINGS;
      this.autoRadio = new JRadioButton(strings[12]);
      this.customRadio = new JRadioButton(strings[5]);
      
      this.autoRadio.addActionListener(this);
      this.customRadio.addActionListener(this);
      this.radioGroup.add(this.autoRadio);
      this.radioGroup.add(this.customRadio);
      // Auto mode is the starting choice; setSelected fires no ActionEvent, so nothing is
      // broadcast during construction.
      this.autoRadio.setSelected(true);
      
      // The header selector gets no per-plane options, whereas the two selectors below register
      // Shot and Receiver options only.
      this.headerSelector = new EnsembleHeaderSelector(3, strings[13]);
      
      this.primarySelector = new EnsembleHeaderSelector(3, strings[16]);
      this.primarySelector.addOption(PickPlaneEnum.Shot, strings[6], strings[10]);
      this.primarySelector.addOption(PickPlaneEnum.Receiver, strings[1], strings[3]);
      
      this.secondarySelector = new EnsembleHeaderSelector(3, strings[14]);
      this.secondarySelector.addOption(PickPlaneEnum.Shot, strings[20], strings[7]);
      this.secondarySelector.addOption(PickPlaneEnum.Receiver, strings[8], strings[21]);
      
      // All three selectors report to handleGenericObjectListener, which rebroadcasts without
      // telling them apart.
      this.primarySelector.getListenerSource().addListener(this);
      this.secondarySelector.getListenerSource().addListener(this);
      this.headerSelector.getListenerSource().addListener(this);
      
      addComponent(this.autoRadio, 0);
      addComponent(this.primarySelector, 0);
      addComponent(this.secondarySelector, 0);
      createGapLabel(15);
      addComponent(this.customRadio, 0);
      addComponent(this.headerSelector, 0);
      createGapLabel(15);
      addStretch(12);
      
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      
      this.parameterBinder.bind(strings[0], 0);
      // Both radios share one binding name.
      this.parameterBinder.bind(strings[4], this.autoRadio);
      this.parameterBinder.bind(strings[4], this.customRadio);
      this.parameterBinder.bind(strings[2], this.headerSelector, strings[18], strings[19]);
      this.parameterBinder.bind(strings[11], this.primarySelector, strings[20], strings[3]);
      this.parameterBinder.bind(strings[17], this.secondarySelector, strings[20], strings[21]);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void selectCustomHeader(String key, String value)
  {
    try
    {
      // The header selection is set before the radio switches; setSelected fires no ActionEvent,
      // so no broadcast follows.
      this.headerSelector.setSelection(key, value);
      this.customRadio.setSelected(true);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public String getHeaderKey()
  {
    return this.headerSelector.getKey();
  }
  
  public String getHeaderValue()
  {
    return this.headerSelector.getValue();
  }
  
  public boolean isAutoSelected()
  {
    return this.autoRadio.isSelected();
  }
  
  public void sortEnsemble(Ensemble targetEnsemble)
  {
    // The index table is read before the try, so an exception from getIndices is not caught here
    // and reaches the caller.
    int[] indices = PickIndexTable.getIndices();
    try
    {
      if (targetEnsemble == null) {
        return;
      }
      // Sorting uses only the primary and secondary selectors; neither the radio choice nor the
      // header selector is consulted here.
      String primaryValue = this.primarySelector.getValue();
      boolean useInt = false;
      // A case-insensitive match on any of three table entries selects the integer sort on both
      // keys; any other value goes straight to the double sort on the primary key alone.
      if (primaryValue.equalsIgnoreCase(STRINGS[3])) {
        useInt = true;
      } else if (primaryValue.equalsIgnoreCase(STRINGS[21])) {
        useInt = true;
      } else if (primaryValue.equalsIgnoreCase(STRINGS[9])) {
        useInt = true;
      }
      if (useInt) {
        targetEnsemble.sortInt(0, this.primarySelector
        
          .getKey(), this.primarySelector
          .getValue(), this.secondarySelector
          .getKey(), this.secondarySelector
          .getValue());
        // Without an index table the double sort runs as well.
        if (indices != null) {
          return;
        }
      }
      targetEnsemble.sortDouble(0, this.primarySelector
      
        .getKey(), this.primarySelector
        .getValue());
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void applyHeaderDictionary(EnsembleHeaderDictionary headerDictionary)
  {
    try
    {
      // One dictionary serves all three selectors, so they offer the same headers.
      this.primarySelector.setDictionary(headerDictionary);
      this.secondarySelector.setDictionary(headerDictionary);
      this.headerSelector.setDictionary(headerDictionary);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void applyParameters(ParameterTree state)
  {
    try
    {
      // Loads only this panel's subtree and broadcasts nothing, so listeners are not told of the
      // loaded settings.
      this.parameterBinder.load(state.ParameterTree_get(STRINGS[15]));
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void resetParameters()
  {
    try
    {
      this.parameterBinder.reset();
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void setPickPlane(PickPlaneEnum pickPlane)
  {
    try
    {
      this.pickPlane = pickPlane;
      
      // The plane goes to all three selectors; only the primary and secondary selectors have
      // options registered per plane.
      this.primarySelector.setPickPlane(pickPlane);
      this.secondarySelector.setPickPlane(pickPlane);
      this.headerSelector.setPickPlane(pickPlane);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Any radio click is forwarded to listeners with no event arguments; nothing is sorted or
      // recomputed here.
      this.broadcaster.broadcast(this, null);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void handleGenericObjectListener(Object source, Object eventArgs)
  {
    try
    {
      this.broadcaster.broadcast(this, null);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
}
