/*
 * Builds a vertical panel for choosing how traces of an ensemble are grouped: no grouping,
 * grouping by a header key picked in an EnsembleHeaderSelector, or grouping by a count typed into
 * a text field. updateGroups turns the selected mode into a call on the shared
 * EnsembleGroupManager, using the ensemble last given to setEnsemble as parent. Radio clicks and
 * Enter in the count field go through actionPerformed, which updates which inputs are enabled,
 * rebuilds the groups and then notifies the broadcaster's listeners. Key selector changes are only
 * rebroadcast. A ComponentBinder maps the inputs to a ParameterTree subtree for loading and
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
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ComponentBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CountGroupingPanel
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
  protected String firstLabel;
  protected String secondLabel;
  protected EnsembleHeaderDictionary headerDictionary = new EnsembleHeaderDictionary();
  protected Ensemble currentEnsemble = null;
  protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
  protected boolean initialized = true;
  protected GenericObjectListener broadcaster = new GenericObjectListener();
  protected JRadioButton noGroupingRadio = new JRadioButton(STRINGS[12]);
  protected JRadioButton selectorRadio = new JRadioButton(STRINGS[10]);
  protected JRadioButton countRadio = new JRadioButton(STRINGS[6]);
  /**
   * Keeps at most one of the three mode radios selected; updateGroups and actionPerformed read
   * that choice.
   */
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected EnsembleHeaderSelector keySelector;
  protected JTextField countField = new JTextField(STRINGS[1]);
  protected boolean updating = false;
  private static final String[] STRINGS;
  
  /**
   * Fills the label and key table once per class load; the second decode call starts at the index
   * the first one returned, so both sets of chunks land in one array of 17.
   */
  static
  {
    String[] strings = new String[17];
    int count = decode("", 19, 106, strings, 0);
    decode("", 6, 65, strings, count);
    STRINGS = strings;
  }
  
  // Decodes length-prefixed, XOR-masked chunks of data into target, starting at index.
  private static int decode(String data, int firstLength, int key, String[] target, int index)
  {
    // The mask index restarts at 0 for every chunk, because n counts from 0 within each chunk.
    int[] mask = { 33, 116, 93, 106, 26, 52, 60 };
    int chunkLength = firstLength;
    int position = -1;
    while (true)
    {
      // position starts at -1 so the first increment lands on 0; on later passes the increment
      // steps over the length char read at the end of the previous pass.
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
      // The char after a chunk gives the next chunk's length; with firstLength 19, the first chunk
      // spans indices 0 to 18, index 19 holds the next length, and that chunk starts at 20.
      chunkLength = data.charAt(position);
    }
  }
  
  public CountGroupingPanel()
  {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
    try
    {
      String[] strings = STRINGS;
      this.noGroupingRadio.addActionListener(this);
      this.selectorRadio.addActionListener(this);
      this.countRadio.addActionListener(this);
      
      // Pressing Enter in the count field also reaches actionPerformed, which reads the count
      // again and rebuilds the groups.
      this.countField.addActionListener(this);
      
      this.keySelector = new EnsembleHeaderSelector(0, strings[0]);
      // Key selector changes reach handleGenericObjectListener, which only rebroadcasts; the
      // groups are not rebuilt until updateGroups is called again.
      this.keySelector.getListenerSource().addListener(this);
      
      // Registers one option each for the Shot, Receiver and Bin planes; setPickPlane later
      // forwards the current plane to the selector.
      this.keySelector.addOption(PickPlaneEnum.Shot, strings[2], strings[14]);
      this.keySelector.addOption(PickPlaneEnum.Receiver, strings[4], strings[5]);
      this.keySelector.addOption(PickPlaneEnum.Bin, strings[16], strings[5]);
      
      this.radioGroup.add(this.noGroupingRadio);
      this.radioGroup.add(this.selectorRadio);
      this.radioGroup.add(this.countRadio);
      
      addComponent(this.noGroupingRadio, 0);
      createGapLabel(12);
      addComponent(this.selectorRadio, 0);
      addComponent(this.keySelector, 0);
      createGapLabel(12);
      addComponent(this.countRadio, 0);
      
      GridLayoutWidget countLayout = createGridLayoutWidget(3, 0);
      
      countLayout.addSimple(0, new JLabel(strings[9]), this.countField);
      
      createGapLabel(12);
      addStretch(10);
      
      // The starting state matches selector mode, with only the key selector enabled; setSelected
      // fires no ActionEvent, so no groups are prepared here.
      this.selectorRadio.setSelected(true);
      this.keySelector.setEnabled(true);
      this.countField.setEnabled(false);
      
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      
      this.parameterBinder.bind(strings[11], this.countField, strings[3]);
      this.parameterBinder.bind(strings[15], 1);
      // All three radios are bound under one shared name.
      this.parameterBinder.bind(strings[7], this.noGroupingRadio);
      this.parameterBinder.bind(strings[7], this.selectorRadio);
      this.parameterBinder.bind(strings[7], this.countRadio);
      this.parameterBinder.bind(strings[8], this.keySelector, strings[16], strings[5]);
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void selectNoGrouping() {
    try {
      // setSelected fires no ActionEvent, so the enabled state of the inputs and the prepared
      // groups stay as they were until actionPerformed or updateGroups runs.
      this.noGroupingRadio.setSelected(true);
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public boolean isNoGroupingSelected() {
    return this.noGroupingRadio.isSelected();
  }
  
  public void setEnsemble(Ensemble ensemble)
  {
    try
    {
      // A null ensemble is ignored, and the previous one stays current.
      if (ensemble == null) {
        return;
      }
      this.currentEnsemble = ensemble;
      
      // The dictionary reaches the selector before updateGroups, so the key and value it returns
      // refer to the new ensemble's headers.
      this.keySelector.setDictionary(ensemble.dictionary());
      updateGroups();
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void applyParameters(ParameterTree state) {
    try {
      // Loads only this panel's subtree and does not rebuild the groups; callers need updateGroups
      // afterwards for the loaded mode to take effect.
      this.parameterBinder.load(state.ParameterTree_get(STRINGS[13]));
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void resetParameters() {
    try {
      this.parameterBinder.reset();
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void setPickPlane(PickPlaneEnum pickPlane) {
    try {
      this.pickPlane = pickPlane;
      
      this.keySelector.setPickPlane(pickPlane);
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
  }
  
  /**
   * The parent ensemble is set on every call and stays null until setEnsemble receives a non-null
   * ensemble; the mode checks follow the radio order none, count, selector.
   */
  public void updateGroups()
  {
    try
    {
      this.groupManager.setParentEnsemble(this.currentEnsemble);
      if (this.noGroupingRadio.isSelected())
      {
        this.groupManager.prepareNoGrouping();
      }
      else
      {
        if (this.countRadio.isSelected())
        {
          int groupCount = Tools_Widget.extractInteger(this.countField, 100, 10, 1000);
          this.groupManager.prepareGroupsBasedOnCount(groupCount);
          // Count mode ends here, so the header-key branch below runs only when the selector radio
          // is chosen.
          return;
        }
        
        String key = this.keySelector.getKey();
        String value = this.keySelector.getValue();
        this.groupManager.prepareGroupsBasedOnInteger(key, value);
      }
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void selectNoGroupingSilently()
  {
    try
    {
      // updating is true only while the radio changes; it is cleared on both paths and again after
      // the catch, so it does not stay true if setSelected throws.
      this.updating = true;
      
      this.noGroupingRadio.setSelected(true);
      
      this.updating = false;
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
    this.updating = false;
  }
  
  public void selectRangeSilently()
  {
    try
    {
      this.updating = true;
      
      this.selectorRadio.setSelected(true);
      
      this.updating = false;
    }
    catch (Exception localException)
    {
      ExceptionMonitor.add(localException);
    }
    this.updating = false;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // The enabled state follows the radios on every action, including Enter in the count field.
      this.keySelector.setEnabled(this.selectorRadio.isSelected());
      this.countField.setEnabled(this.countRadio.isSelected());
      
      updateGroups();
      
      // Listeners are notified after the groups are rebuilt, so getGroupManager already reflects
      // the new mode; no event arguments are sent.
      this.broadcaster.broadcast(this, null);
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
  
  public void handleGenericObjectListener(Object source, Object eventArgs) {
    try {
      // Events from any source other than the key selector are dropped.
      if (source != this.keySelector) {
        return;
      }
      this.broadcaster.broadcast(this, null);
    }
    catch (Exception localException) {
      ExceptionMonitor.add(localException);
    }
  }
}
