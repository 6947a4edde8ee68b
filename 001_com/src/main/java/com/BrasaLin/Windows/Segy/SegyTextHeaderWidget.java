/*
 * Displays a SEG-Y file's textual header in a list of 40 lines, each 80 bytes wide, and lets the
 * user pick the encoding used to turn those bytes into text. The widget registers itself as a
 * listener on the Segy file and rebuilds the list whenever that file notifies it or the encoding
 * choice changes. Choice 0 decodes with the platform's default charset, and choices 1 to 3 decode
 * with a charset name taken from labels. The labels array is filled once by the static initializer
 * when the class loads.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyTextHeaderWidget extends LinearLayoutWidget
    implements ItemListener, GenericObjectListener.Listener
{
  protected Segy segyFile;
  protected JComboBox<String> encodingChoice = new JComboBox();
  protected JList<String> textList = new JList();
  
  private static final String[] labels;
  
  public SegyTextHeaderWidget(Segy inputFile)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      segyFile = inputFile;
      // Registration lets the Segy file push change notifications to handleGenericObjectListener.
      segyFile.getListenerController().addListener(this);
      
      LinearLayoutWidget encodingLayout = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      encodingLayout.addComponent(new JLabel(labels[1]), 0);
      encodingLayout.addComponent(encodingChoice, 10);
      encodingChoice.addItem(labels[3]);
      encodingChoice.addItem(labels[6]);
      encodingChoice.addItem(labels[4]);
      encodingChoice.addItem(labels[8]);
      // The default selection is made before the item listener is attached, so it does not trigger
      // a refresh; the list stays empty until the Segy file sends its first notification.
      encodingChoice.setSelectedIndex(3);
      encodingChoice.addItemListener(this);
      
      textList.setFont(new Font(labels[0], 0, 12));
      addComponent(new JScrollPane(textList), 10);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected void refreshText()
  {
    int m = SegyHelper.getMode();
    try
    {
      DefaultListModel<String> textStrings = new DefaultListModel();
      // An unusable file shows an empty list rather than keeping stale lines from a previous file.
      if (!segyFile.isFileOK())
      {
        textList.setModel(textStrings);
        return;
      }
      byte[] bytes = segyFile.ebcdicBytes();
      
      String charset = "";
      if (encodingChoice.getSelectedIndex() == 0) {
        // The 40 lines of 80 bytes cover bytes 0 to 3199; if fewer bytes are returned, the String
        // constructor throws and the catch logs it, leaving the old model in place.
        for (int i = 0; i < 40; i++) {
          textStrings.addElement(new String(bytes, i * 80, 80));
        }
      } else {
        if (encodingChoice.getSelectedIndex() == 1) {
          charset = labels[7];
        }
        if (encodingChoice.getSelectedIndex() == 2) {
          charset = labels[2];
        }
        if (encodingChoice.getSelectedIndex() == 3) {
          charset = labels[5];
        }
        for (int i = 0; i < 40; i++) {
          // An unsupported charset name makes this constructor throw, and the exception is logged
          // by the catch below.
          textStrings.addElement(new String(bytes, i * 80, 80, charset));
        }
      }
      textList.setModel(textStrings);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void handleGenericObjectListener(Object source, Object event)
  {
    try
    {
      // Notifications from any other source are ignored, and the event object is never examined.
      if (source == segyFile) {
        refreshText();
      }
      return;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void itemStateChanged(ItemEvent event)
  {
    try
    {
      refreshText();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Fills 9 slots, and the second call continues at the count returned by the first.
   */
  static
  {
    String[] decoded = new String[9];
    int count = decodeStrings(decoded, 0, "", 10, 54);
    decodeStrings(decoded, count, "", 5, 7);
    labels = decoded;
  }
  
  // Decodes the length-prefixed segments of an encoded string into the target array, returning the new count
  private static int decodeStrings(String[] target, int count, String encoded, int firstLength, int key)
  {
    int length = encoded.length();
    int segmentLength = firstLength;
    int position = -1;
    while (true)
    {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int mask;
        switch (index % 7)
        {
        case 0: 
          mask = 121; break;
        case 1: 
          mask = 127; break;
        case 2: 
          mask = 81; break;
        case 3: 
          mask = 59; break;
        case 4: 
          mask = 122; break;
        case 5: 
          mask = 100; break;
        default: 
          mask = 99; break;
        }
        // Uses the same segment scheme as the filter dialog, but with its own seven masks, so the
        // two classes' encoded text and keys are not interchangeable.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
      }
      target[count++] = new String(chars).intern();
      position += segmentLength;
      if (position >= length) {
        return count;
      }
      segmentLength = encoded.charAt(position);
    }
  }
}
