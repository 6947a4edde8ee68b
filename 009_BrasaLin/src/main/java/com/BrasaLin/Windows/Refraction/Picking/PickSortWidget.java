/*
 * Swing panel that chooses how traces of an ensemble are ordered: by a primary and a secondary
 * header, each set in an EnsembleSession selector, or in a manual mode that uses a third, grouping
 * selector. Radio clicks and any change in the three selectors are all relayed as one broadcast on
 * notifier; no sorting happens on these events. Listeners then call sortEnsemble, which reads the
 * current primary and secondary selections and sorts the given ensemble in place through its sort
 * calls. setHeaderDictionary and setPickPlane push the same dictionary or plane to all three
 * selectors, and WidgetSettings persists mode and selections.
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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleSession;
import com.BrasaLin.Windows.Shared.WidgetSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickSortWidget extends LinearLayoutWidget
  implements ActionListener, GenericObjectListener.Listener
{
  
  
  protected WidgetSettings settingsBinder = new WidgetSettings();
  protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
  protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
  protected GenericObjectListener notifier = new GenericObjectListener();
  
  // internal members
  protected JRadioButton sortByHeaderRadio;
  protected JRadioButton sortManualRadio;
  /**
   * Created at field initialisation, so it exists even if the constructor's try block fails
   * part-way.
   */
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected EnsembleSession primarySelector;
  protected EnsembleSession secondarySelector;
  protected EnsembleSession groupingSelector;
   
  
  public EnsembleGroupManager getGroupManager()
  {
    return groupManager;
  }
  
  public GenericObjectListener getNotifier()
  {
    return notifier;
  }
    
  public PickSortWidget()
  {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
       
    try
    {     
      // Unlike the grouping widget, the radios and selectors are created inside the try, so a
      // failure here can leave them null.
      sortByHeaderRadio = new JRadioButton(labels[12]);
      sortManualRadio = new JRadioButton(labels[20]);
      sortByHeaderRadio.addActionListener(this);
      sortManualRadio.addActionListener(this);
      
      radioGroup.add(sortByHeaderRadio);
      radioGroup.add(sortManualRadio);
      sortByHeaderRadio.setSelected(true);
      
      // The grouping selector gets no per-plane defaults; primary and secondary get Shot and
      // Receiver defaults only.
      groupingSelector = new EnsembleSession(3, labels[7]);
    
      
      // primary sorting
      
      primarySelector = new EnsembleSession(3, labels[1]);
      primarySelector.setPlaneDefaults(PickPlaneEnum.Shot, labels[5], labels[14]);
      primarySelector.setPlaneDefaults(PickPlaneEnum.Receiver, labels[10], labels[2]);
      
      // secondary sorting
      
      secondarySelector = new EnsembleSession(3, labels[11]);
      secondarySelector.setPlaneDefaults(PickPlaneEnum.Shot, labels[9], labels[18]);
      secondarySelector.setPlaneDefaults(PickPlaneEnum.Receiver, labels[19], labels[16]);
           
      
      
      primarySelector.getNotifier().addListener(this);
      secondarySelector.getNotifier().addListener(this);
      groupingSelector.getNotifier().addListener(this);
      
      
      
    
      addComponent(sortByHeaderRadio, 0);
      addComponent(primarySelector, 0);
      addComponent(secondarySelector, 0);
    
      createGapLabel(15);
      addComponent(sortManualRadio, 0);
      addComponent(groupingSelector, 0);
      createGapLabel(15);
      addStretch(12);
    
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
    
    
      
      settingsBinder.bindInteger(labels[15], 0);
      // Both radios share one settings key.
      settingsBinder.bindRadioButton(labels[13], sortByHeaderRadio);
      settingsBinder.bindRadioButton(labels[13], sortManualRadio);
      settingsBinder.bindHeaderSelector(labels[21], groupingSelector, labels[6], labels[17]);
      settingsBinder.bindHeaderSelector(labels[0], primarySelector, labels[9], labels[2]);
      settingsBinder.bindHeaderSelector(labels[3], secondarySelector, labels[9], labels[16]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    
  }
  
  public void setCustomGrouping(String header, String value)
  {
    try
    {
      groupingSelector.setSelection(header, value);
      // setSelected fires no ActionEvent, so switching to manual mode here does not itself
      // broadcast.
      sortManualRadio.setSelected(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    
  }
  
  public String getGroupingHeader()
  {
    return groupingSelector.getHeader();
  }
  
  public String getGroupingValue()
  {
    return groupingSelector.getValue();
  }
  
  public boolean isSortByHeaderSelected()
  {
    return sortByHeaderRadio.isSelected();
  }
  
  public void sortEnsemble(Ensemble ensemble)
  {
    // Fetched outside the try, so anything thrown while getting the projects reaches the caller
    // instead of ExceptionMonitor.
    RefractionProject[] projects = PickController.getProjects();
    try
    {
      if (ensemble == null)
        return;
      
      String type = primarySelector.getValue();
      boolean doInt = false;
    
      // The value type is compared case-insensitively against three entries; two of them,
      // labels[2] and labels[16], are also the Receiver defaults of the primary and secondary
      // selectors, so those defaults take the integer path.
      if ((type.equalsIgnoreCase(labels[2])) 
          || (type.equalsIgnoreCase(labels[16])) 
          || (type.equalsIgnoreCase(labels[4])))
      {
        doInt = true;
        
      }
    
      // Outcomes: integer type with no projects gives sortInt only; integer type with projects
      // gives sortInt followed by sortDouble on the primary header; any other type gives
      // sortDouble only.
      if (doInt)
      {
        // The integer sort takes both primary and secondary header and value, while the double
        // sort below uses the primary pair alone.
        ensemble
          .sortInt(0, primarySelector.getHeader(), primarySelector.getValue(), secondarySelector.getHeader(), secondarySelector.getValue());
        // with projects present the double sort is applied as well
        if (projects == null)
          return;
      }
      ensemble.sortDouble(0, primarySelector.getHeader(), primarySelector.getValue());
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void setHeaderDictionary(EnsembleHeaderDictionary headerDictionary)
  {
    try
    {
      primarySelector.setDictionary(headerDictionary);
      secondarySelector.setDictionary(headerDictionary);
      groupingSelector.setDictionary(headerDictionary);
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
      settingsBinder.load(parameters.ParameterTree_get(labels[8]));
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
      this.pickPlane = plane;
      primarySelector.setPickPlane(plane);
      secondarySelector.setPickPlane(plane);
      groupingSelector.setPickPlane(plane);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Every radio click is relayed unchanged; callers decide whether to re-sort.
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
      // Source is not checked, so edits in any of the three selectors produce a broadcast.
      this.notifier.broadcast(this, null);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Text for radio captions, selector defaults, integer type names and settings keys, filled once
   * by the static block below.
   */
  private static final String[] labels;
  
  static
  {
    // unpacks the length-prefixed, XOR-encoded string table
    String[] values = new String[22];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 5;
    int position = -1;
    int key = 123;
    boolean secondPart = false;
    while (true)
    {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        // Same scheme as the grouping widget but with its own seven-entry mask cycle and keys.
        switch (k % 7)
        {
          case 0:
            mask = 108;
            break;
          case 1:
            mask = 47;
            break;
          case 2:
            mask = 77;
            break;
          case 3:
            mask = 110;
            break;
          case 4:
            mask = 4;
            break;
          case 5:
            mask = 85;
            break;
          default:
            mask = 22;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      values[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength)
      {
        // The next chunk's length is read from the character after the current chunk.
        chunkLength = packed.charAt(position);
        continue;
      }
      // After the first packed string runs out, a second one is processed with its own chunk
      // length and key, then the loop ends.
      if (secondPart)
        break;
      secondPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 25;
      position = -1;
      key = 90;
    }
    labels = values;
  }
}
