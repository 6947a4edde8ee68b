/*
 * Swing panel that shows the 3200-byte textual header of a Segy as 40 rows of 80 characters,
 * decoded with the encoding chosen in a combo box. The panel registers with the Segy's listener
 * controller and rebuilds the list when that Segy sends a notification. It also rebuilds the list
 * when the combo selection changes. Both paths share refreshHeaderList, which replaces the whole
 * list model each time.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyTextHeaderPanel extends LinearLayoutWidget implements ItemListener, GenericObjectListener.Listener
{
  protected Segy                  segy;
  protected JComboBox<String>     encodingCombo                 = new JComboBox<String>();
  protected JList<String>         headerList                    = new JList<String>();
  
//---------------
// GUI Widgets
  
  public SegyTextHeaderPanel(Segy segy)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      this.segy = segy;
      segy.getListenerController().addListener(this);
      
      LinearLayoutWidget encodingPanel = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      encodingPanel.addComponent(new JLabel(strings[5]), 0);
      encodingPanel.addComponent(encodingCombo, 10);
      encodingCombo.addItem(strings[2]);
      encodingCombo.addItem(strings[7]);
      encodingCombo.addItem(strings[4]);
      encodingCombo.addItem(strings[6]);
      // The listener is attached after the default selection is set, so this call does not trigger
      // a refresh; the list stays empty until the Segy notifies or the encoding changes.
      encodingCombo.setSelectedIndex(3);
      encodingCombo.addItemListener(this);
      
      headerList.setFont(new Font(strings[0], Font.PLAIN, 12));
      addComponent(new JScrollPane(headerList), 10);
    }
    
    catch (Exception e) {ExceptionMonitor.add(e);}
  }
  
  protected void refreshHeaderList()
  {RefractionContext[] contexts=RefractionRegistry.getContexts();
  
    try 
    {
      DefaultListModel<String> listModel  = new DefaultListModel<String>();
      // Without a readable file the list is given an empty model, which clears rows left from an
      // earlier file.
      if (!segy.isFileOK()) {headerList.setModel(listModel); return;}
      
      byte[] bytes = segy.ebcdicBytes();
      // Index 0 decodes with the platform default charset, because the String constructor is given
      // no charset.
      if (encodingCombo.getSelectedIndex() == 0)
      {
        for (int row = 0; row < 40; row ++)
        {
          // Row r covers bytes r*80 to r*80+79, so row 2 is bytes 160 to 239.
          listModel.addElement(new String(bytes, row*80, 80));
          if (contexts == null) return;
        }
        
        headerList.setModel(listModel);
        return;
      }
 
      // Indices 1 to 3 select charset names from the string table; an unknown name makes the
      // String constructor throw, and the catch below logs it.
      String charSetName                      = "";
      if (encodingCombo.getSelectedIndex() == 1) charSetName = strings[1];
      if (encodingCombo.getSelectedIndex() == 2) charSetName = strings[3];
      if (encodingCombo.getSelectedIndex() == 3) charSetName = strings[8];
   
      for (int row = 0; row < 40; row ++)
      {
        listModel.addElement(new String(bytes, row*80, 80, charSetName));
        if (contexts == null) return;
      }
        
      headerList.setModel(listModel);
    }
    
    catch (Exception e) {ExceptionMonitor.add(e);}
  }

  @Override
  public void handleGenericObjectListener(Object source, Object message) 
  {
  	  try 
  	  {
	    // Notifications from any other source are ignored.
	    if (source != segy) return;
	      
	    refreshHeaderList();
  	  }
      catch (Exception e) {ExceptionMonitor.add(e);}
  }
  
  @Override
  public void itemStateChanged(ItemEvent ie){
	  // Swing sends an item event for both the deselected and the newly selected entry, so each
	  // change of encoding rebuilds the list twice.
	  try {refreshHeaderList();}
	  catch(Exception e) {ExceptionMonitor.add(e);}
  }
  /**
   * Built at class load from two blobs; the second call starts at the index returned by the first.
   */
  private static final String[] strings;
  static {
    String[] tmpStrings = new String[9];
    int count = decodeBlob(tmpStrings, 0, "", '\n', 67);
    decodeBlob(tmpStrings, count, "", '\u001a', 19);
    strings = tmpStrings;
  }

  // Builds string table entries from an encoded blob of length-prefixed chunks
  private static int decodeBlob(String[] target, int count, String blob, char firstLength, int key)
  {
    int[] mask = {41, 126, 38, 91, 115, 66, 127};
    int chunkLength = firstLength;
    int position = 0;
    while (true)
    {
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++)
        chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
      target[count++] = new String(chars).intern();
      position += chunkLength;
      if (position >= blob.length())
        return count;
      chunkLength = blob.charAt(position);
      position++;
    }
  }

}
