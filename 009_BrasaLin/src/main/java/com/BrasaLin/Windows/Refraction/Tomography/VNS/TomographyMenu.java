/*
 * Builds a three-item menu on the given menu bar and opens a window when an item is chosen. The
 * constructor creates the menu, adds it to the bar, and adds the items through addItem, which also
 * registers this object as each item's listener. actionPerformed tells the items apart by the
 * identity of the event source. It then asks the shared component manager to show the
 * VnsModelPanel, InteractiveTomographyPanel or ElevationUpdater window by class name. Captions and
 * window names come from a static string table filled at class load.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.InteractiveTomographyPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *
 * <b>Description:</b> Insert tomography into the menu
 *
 */
public class TomographyMenu implements ActionListener {

    /*
    =============================================================================
    member variables
     */
    protected JMenu menu;
    /**
     * Opens the VnsModelPanel window and is the first entry in the menu.
     */
    protected JMenuItem firstItem;
    /**
     * Opens the InteractiveTomographyPanel window; it is added last, below the separator.
     */
    protected JMenuItem secondItem;
    /**
     * Opens the ElevationUpdater window and sits second in the menu.
     */
    protected JMenuItem thirdItem;

    private static final String[] strings;

    // Decodes the packed string table
    static {
        // Nine entries, read by fixed index in the constructor and in actionPerformed. Together
        // they use every index from 0 to 8, so the order must stay as it is.
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first segment length is this char's code; after each segment, the next char gives
        // the following length.
        char segmentLength = '\u001a';
        int position = -1;
        int key = 115;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each char is XORed with key XOR a mask picked by its position modulo 7.
                switch (index % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // A second packed text, with its own key and first length, is read before the loop
            // stops.
            packed = "";
            packedLength = "".length();
            segmentLength = '\b';
            position = -1;
            key = 63;
            secondPart = true;
        }
        strings = decoded;
    }

    /*
    =============================================================================
    constructors
     */
    public TomographyMenu(JMenuBar menuBar) {
        String[] strings = TomographyMenu.strings;
        // The caption at index 8 is also passed to showComponent when the VnsModelPanel window
        // opens.
        menu = new JMenu(strings[8]);
        try {
            // The menu is put on the bar before any items are added, so a failure in item creation
            // still leaves the menu on the bar.
            menuBar.add(this.menu);
            this.firstItem = this.addItem(this.menu, strings[5]);
            // Items appear in the order they are added: first, third, separator, then second.
            this.thirdItem = this.addItem(this.menu, strings[1]);
            this.menu.addSeparator();
            this.secondItem = this.addItem(this.menu, strings[0]);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns null if creation fails. The matching field then stays null and never equals an event
     * source, so that item's branch in actionPerformed cannot run.
     */
    protected JMenuItem addItem(JMenu menu, String caption) {
        try {
            JMenuItem menuItem = new JMenuItem(caption);
            menu.add(menuItem);
            // All items share this one listener, so actionPerformed has to tell them apart by
            // source.
            menuItem.addActionListener(this);
            return menuItem;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        return null;
    }

    /*
    =============================================================================
    interfaces
     */
    @Override
    public void actionPerformed(ActionEvent inEvent) {
        try {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            // Compared by reference, so only the exact item instances stored in the fields match.
            if (inEvent.getSource() == firstItem) {
                String[] strings = TomographyMenu.strings;
                componentManager.showComponent(VnsModelPanel.class.getName(), strings[2], strings[8], true);
                return;
            }
            if (inEvent.getSource() == this.secondItem) {
                String[] strings = TomographyMenu.strings;
                componentManager.showComponent(InteractiveTomographyPanel.class.getName(), strings[7], strings[4], true);
                return;
            }
            // Events from any source other than the three items are ignored.
            if (inEvent.getSource() != this.thirdItem) {
                return;
            }
            String[] strings = TomographyMenu.strings;
            // All three branches pass true as the final argument.
            componentManager.showComponent(ElevationUpdater.class.getName(), strings[3], strings[6], true);
            return;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }
}
