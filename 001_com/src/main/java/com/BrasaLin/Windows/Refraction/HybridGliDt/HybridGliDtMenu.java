/*
 * Adds a menu to the given menu bar and dispatches clicks on its items. The open item asks the
 * shared component manager to show HybridGliDtComponent. The create item prompts for an entry
 * name, checks it, and runs a HybridGliDtCreateAction through the RefractionModel2 singleton. The
 * about item shows an information box. Menu, prompt and message texts come from a static table
 * that decode fills once at class load. The constructor adds only the open item, so the create and
 * about branches fire only for items stored in createItem and aboutItem.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliDtCreateAction;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * HybridGliDt menu.
 */

public class HybridGliDtMenu implements ActionListener {

  /** Menu object */
  protected JMenu      menu;

  /** Menu item */
  protected JMenuItem  aboutItem;
  
  protected JMenuItem  createItem;
  
  protected JMenuItem  openItem;

  /** Decoded texts */
  private static final String[] LABELS;

  static {
    // Fifteen slots are filled by the two decode calls, the second continuing at the index the
    // first returns.
    String[] texts = new String[15];
    int next = decode("", (char) 4, 24, texts, 0);
    decode("", (char) 24, 91, texts, next);
    LABELS = texts;
  }

  /**
   * Creates a new instance.
   * 
   * @param menuBar menu bar
   */

  public HybridGliDtMenu(JMenuBar menuBar) {

    super();

    String[] labels = labels();

    menu   = new JMenu(labels[8]);
    
    // If adding to the menu bar fails, the error goes to ExceptionMonitor and the object is still
    // built, with openItem left null.
    try {
      menuBar.add(menu);
      
      openItem   = addItem(menu, labels[10]);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Adds menu item.
   * 
   * @param menu menu
   * @param text menu item text
   */

  protected JMenuItem addItem(JMenu menu, String text) {
    // Each item made here reports to this object's actionPerformed; on failure null is returned
    // instead.
    try {
      JMenuItem menuItem = new JMenuItem(text);

      menu.add(menuItem);

      menuItem.addActionListener(this);

      return menuItem;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      
      return null;
    }
  }

  public void actionPerformed(ActionEvent event) {
    String labels[];
    IComponentManager componentManager;
    try {
      componentManager = SharedApplicationData.singleton().getComponentManager();

          
      // Sources are matched by identity against the stored items, and each handled branch returns
      // at once.
      if (event.getSource() == openItem) {
        labels = labels();
        
        componentManager.showComponent(HybridGliDtComponent.class.getName(), 
                                       labels[9], 
                                       labels[11], 
                                       true);
        return;
      }
      
      if (event.getSource() == createItem) {
        createEntry();
        return;
      }
      if (event.getSource() == aboutItem) {
        showAbout();
        return;
      }
  
  
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  
  protected void createEntry() {
    
    String     labels[];
    
    try {
      labels = labels();
    
      // A cancelled prompt yields null, and an empty answer is ignored as well.
      String entryName = JOptionPane.showInputDialog(null,
                                                         labels[13],
                                                         labels[5],
                                                         JOptionPane.PLAIN_MESSAGE);
          
      if (entryName == null) {
        return;
      }
  
      if (entryName.length() < 1) {
        return;
      }
  
      entryName = Tools_Strings.removeSpace(entryName);
  
      // Checked again because removeSpace can shorten the name to nothing.
      if (entryName.length() < 1) {
        return;
      }
      
      RefractionModel2  refractionModel = RefractionModel2.singleton();

      // The target path is the model directory followed by the entry name; if it already exists an
      // error box is shown and no action runs.
      String name = refractionModel.getDirectory() + "" +
                     entryName;

  
      if (Tools_FileSystem.exists_path(name)) {
        JOptionPane.showMessageDialog(null,
                                      labels[7],
                                      labels[14],
                                      JOptionPane.ERROR_MESSAGE);
  
        return;
      }
  
  
      // Two boolean parameters are set to false and the cleaned entry name is stored before the
      // model runs the action.
      HybridGliDtCreateAction createAction = new HybridGliDtCreateAction();
      
      
      createAction.parameters.bool_put(labels[2], false);
      
      createAction.parameters.bool_put(labels[4], false);
      createAction.parameters.string_put(labels[0], entryName);
      
      refractionModel.runAction(createAction);
      
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Shows about dialog.
   */

  protected void showAbout() {
    try {
      String[] labels = labels();
      // The message is three labels joined in order, and labels[1] is the box title.
      String   text   = labels[3];
    
      text += labels[12];
      text += labels[6];
    
      JOptionPane pane = new JOptionPane();
      pane.setMessage(text);
      pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);

      // createDialog gives a modal dialog, so setVisible blocks until the user closes it.
      JDialog dialog = pane.createDialog(null, labels[1]);
      
      dialog.setVisible(true);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  private static String[] labels() {
    return LABELS;
  }

  /**
   * Decodes length-prefixed, XOR-masked texts into the target array.
   */

  private static int decode(String data, char firstLength, int key, String[] target, int index) {
    // Reads segments from data: the first is firstLength chars long, and each later one is
    // preceded by a char giving its length. Each char is XORed with key ^ mask(j), with j
    // restarting per segment. Each interned result goes to target[index++], and the next free
    // index is returned when position reaches the end.
    int  position      = 0;
    char segmentLength = firstLength;

    while (true) {
      char[] chars = data.substring(position, position + segmentLength).toCharArray();

      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
      }

      target[index++] = new String(chars).intern();

      position += segmentLength;

      if (position >= data.length()) {
        return index;
      }

      segmentLength = data.charAt(position);
      position++;
    }
  }

  private static int mask(int position) {
    // Seven mask values repeat by position mod 7, so position 9 uses case 2.
    switch (position % 7) {
      case 0:
        return 126;
      case 1:
        return 121;
      case 2:
        return 3;
      case 3:
        return 13;
      case 4:
        return 76;
      case 5:
        return 14;
      default:
        return 98;
    }
  }
}
