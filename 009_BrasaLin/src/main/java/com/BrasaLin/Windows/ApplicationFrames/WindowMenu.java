/*
 * Builds a window-arrangement menu on a given menu bar and handles its clicks in one listener. The
 * constructor reads the window layout and the value p from SharedApplicationData, and the remember
 * flag from user preferences, then picks which items to create. createItem adds each item and
 * registers this object as its listener. actionPerformed matches the event source against the
 * stored item fields, writes layout and mode choices to user preferences, and passes close and
 * show commands to the component manager. Menu texts and preference keys are read from the table
 * s, which the static block fills.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Provides menu items to arrange windows in several ways.
 */

public class WindowMenu implements ActionListener {

  protected JMenu menu;
  /**
   * Item fields stay null when the current layout does not create them. actionPerformed compares
   * event sources by reference, so a null field never matches a real source.
   */
  protected JMenuItem layoutXItem, layoutZItem, closeAllItem, closeSelectedItem;
  protected JMenuItem showItem, closeLeftItem, closeAllLeftItem, closeRightItem, closeAllRightItem;
  protected JMenuItem autoItem, manualItem, compactItem;
  protected JCheckBoxMenuItem rememberItem;

  // Static strings
  private static final String s[];

  // Decodes the menu texts and preference keys
  static {
    // The array size matches the highest index used, s[26].
    String[] decoded = new String[27];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0018';
    int index = -1;
    // Each pass XORs every char of a chunk with seed ^ key. The key cycles through seven values by
    // position, so position 8 uses the key for 8 % 7 = 1, which is 103. Pass -1 uses seed 117 on
    // the first source. Pass 0 uses seed 25 on the second source and then publishes the array to
    // s.
    outer: while (true) {
      int seed = 117;
      index++;
      String chunk = encoded.substring(index, index + chunkLength);
      int pass = -1;
      while (true) {
        int currentPass = pass;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int currentSeed = seed;
        int position = 0;
        while (true) {
          if (charCount <= position) {
            String value = new String(chars).intern();
            switch (currentPass) {
              case 0:
                decoded[count++] = value;
                // index moves past the chunk onto the char that holds the next chunk's length. The
                // increment before the next substring then skips that length char.
                if ((index += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(index);
                  break;
                }
                s = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((index += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(index);
                  continue outer;
                }
                // Switches to the second source with a preset first-chunk length of 10, starting
                // again from index 0.
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\n';
                index = -1;
                break;
            }
            seed = 25;
            index++;
            chunk = encoded.substring(index, index + chunkLength);
            pass = 0;
            break;
          }
          int key;
          switch (position % 7) {
            case 0:
              key = 108;
              break;
            case 1:
              key = 103;
              break;
            case 2:
              key = 106;
              break;
            case 3:
              key = 112;
              break;
            case 4:
              key = 55;
              break;
            case 5:
              key = 22;
              break;
            default:
              key = 77;
              break;
          }
          chars[position] = (char) (chars[position] ^ (currentSeed ^ key));
          position++;
        }
      }
    }
  }

  public WindowMenu(JMenuBar menuBar) {
    String tracerInfo = Tracer.getTraceInfo();
    // The menu and check box are created outside the try block, so both fields are set even if the
    // later setup fails.
    menu = new JMenu(s[9]);

    rememberItem = new JCheckBoxMenuItem(s[26]);

    try {
      int layout = SharedApplicationData.singleton().windowLayout();

      menuBar.add(menu);

      // Only layout x gets the selected and all close items. Only layout z gets the four left and
      // right close items.
      if(layout == SharedApplicationData.x) {
        closeSelectedItem = createItem(menu, s[20]);
        closeAllItem = createItem(menu, s[7]);
        menu.addSeparator();
      }

      if(layout == SharedApplicationData.z) {
        closeLeftItem = createItem(menu, s[2]);
        closeRightItem = createItem(menu, s[22]);
        closeAllLeftItem = createItem(menu, s[8]);
        closeAllRightItem = createItem(menu, s[15]);
      }

      showItem = createItem(menu, s[11]);
      menu.addSeparator();

      // layoutZItem is created only for layouts x and y, and layoutXItem only for y and z. A
      // switch item therefore appears only when that layout is not already active.
      if(layout == SharedApplicationData.x) {
        layoutZItem = createItem(menu, s[10]);
      }

      if(layout == SharedApplicationData.y) {
        layoutXItem = createItem(menu, s[3]);
        layoutZItem = createItem(menu, s[5]);
      }

      if(layout == SharedApplicationData.z) {
        layoutXItem = createItem(menu, s[17]);
      }

      try {
        // getBoolean returns true when the key is absent. The inner try lets the mode items below
        // still be built if preference access fails.
        Preferences prefs = Preferences.userRoot();
        boolean rememberLayout = prefs.getBoolean(s[25], true);

        menu.addSeparator();
        rememberItem.addActionListener(this);
        menu.add(rememberItem);
        rememberItem.setState(rememberLayout);

      } catch (Exception ex) {
        ex.printStackTrace();
      }

      menu.addSeparator();

      autoItem = createItem(menu, s[19]);
      manualItem = createItem(menu, s[0]);
      compactItem = createItem(menu, s[6]);

      // p of 0, -1 or -2 gives the matching auto, manual or compact item its alternate text and
      // the selected state. For example, p == -1 relabels manualItem with s[18] and selects only
      // that item.
      if(SharedApplicationData.singleton().p == 0) {
        autoItem.setText(s[23]);
      }

      if(SharedApplicationData.singleton().p == -1) {
        manualItem.setText(s[18]);
      }

      if(SharedApplicationData.singleton().p == -2) {
        compactItem.setText(s[14]);
      }

      autoItem.setSelected(SharedApplicationData.singleton().p == 0);
      manualItem.setSelected(SharedApplicationData.singleton().p == -1);
      compactItem.setSelected(SharedApplicationData.singleton().p == -2);

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * On failure the exception is reported and null is returned, so the caller's field holds null.
   */
  protected JMenuItem createItem(JMenu menu, String name) {
    try {
      JMenuItem item = new JMenuItem(name);
      menu.add(item);
      item.addActionListener(this);
      return item;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    return null;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      // Writes the negation of the flag it read, syncs it, mirrors the new value on the check box,
      // and returns before any other handling.
      if(event.getSource() == rememberItem) {
        Preferences prefs = Preferences.userRoot();
        boolean rememberLayout = prefs.getBoolean(s[12], true);
        prefs.putBoolean(s[25], !rememberLayout);
        prefs.sync();
        rememberItem.setState(!rememberLayout);
        return;
      }

      IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

      Preferences prefs = Preferences.userRoot();

      // Layout and mode choices are only stored in preferences here. No menu or window is rebuilt
      // in this method.
      if(event.getSource() == layoutXItem) {
        prefs.putInt(s[24], SharedApplicationData.x);
      }

      if(event.getSource() == layoutZItem) {
        prefs.putInt(s[4], SharedApplicationData.z);
      }

      if(event.getSource() == autoItem) {
        prefs.putInt(s[16], 0);
      }

      if(event.getSource() == manualItem) {
        prefs.putInt(s[13], -1);
      }

      if(event.getSource() == compactItem) {
        prefs.putInt(s[13], -2);
      }

      // sync and flush run for every event except the remember toggle, including close and show
      // clicks.
      prefs.sync();
      prefs.flush();

      // Action Events

      if(event.getSource() == closeSelectedItem) {
        componentManager.closeSelectedComponent();
        return;
      }

      if(event.getSource() == closeAllItem) {
        componentManager.closeAllComponents();
        return;
      }

      // These branches do not return, but only one item field can equal the source, so the later
      // checks fail.
      if(event.getSource() == closeLeftItem) {
        componentManager.closeLeftSelectedComponent();
      }

      if(event.getSource() == closeRightItem) {
        componentManager.closeRightSelectedComponent();
      }

      if(event.getSource() == closeAllLeftItem) {
        componentManager.closeAllLeftComponents();
      }

      if(event.getSource() == closeAllRightItem) {
        componentManager.closeAllRightComponents();
      }

      if(event.getSource() == showItem) {
        componentManager.showComponent(HelpTabbedPane.class.getName(), s[21], s[1], false);
        return;
      }

    } catch (Exception ex) {
      // Exceptions are reported to ExceptionMonitor instead of reaching the Swing event thread.
      ExceptionMonitor.add(ex);
    }
  }

}
