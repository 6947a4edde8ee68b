/*
 * Builds a menu on a Swing menu bar with three items and opens a window for the class that matches
 * the clicked item. The constructor creates the items through createItem, which registers this
 * object as the listener of each. actionPerformed finds the clicked item by comparing the event
 * source to the stored fields, then passes the component manager a class name and a pair of
 * labels. Errors are handed to ExceptionMonitor rather than thrown. Labels come from a static
 * array filled when the class loads, so they are ready before any constructor runs.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener {
    protected JMenu menu;

    protected JMenuItem secondaryItem;

    protected JMenuItem optionsItem;
    protected JMenuItem tertiaryItem;

    protected JMenuItem frameItem;
    protected JMenuItem staticsItem;

    /**
     * Adds items in order: options, statics, a separator, then frame. If a step throws, the items
     * after it are never created and their fields stay null.
     */
    public TomographyMenu(JMenuBar menuBar) {
        menu = new JMenu(labels[1]);
        try {
            menuBar.add(menu);
            optionsItem = createItem(menu, labels[9]);
            staticsItem = createItem(menu, labels[5]);
            menu.addSeparator();
            frameItem = createItem(menu, labels[0]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Returns null if creating or adding the item fails. A null field then never equals an event
     * source, so that branch in actionPerformed simply never runs.
     */
    protected JMenuItem createItem(JMenu menu, String label) {
        try {
            JMenuItem item = new JMenuItem(label);
            menu.add(item);
            item.addActionListener(this);
            return item;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            // Comparing by identity works because each item is a separate object kept in its own
            // field; a click on any other source does nothing.
            if (event.getSource() == frameItem) {
                String className = TomographyPanel.class.getName();
                // Passes the fully qualified class name with a window label pair taken from the
                // static array.
                componentManager.showComponent(className, labels[6], labels[8], true);
            }
            else if (event.getSource() == optionsItem) {
                String className = TomographyOptions.class.getName();
                componentManager.showComponent(className, labels[3], labels[4], true);
            }
            else if (event.getSource() == staticsItem) {
                String className = TomographyStaticsTask.class.getName();
                componentManager.showComponent(className, labels[2], labels[7], true);
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Holds ten entries; index 1 names the menu, and the other indexes give item texts and window
     * label pairs.
     */
    private static final String[] labels;

    // Decodes the menu labels when the class is loaded.
    static {
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Only the first chunk's length is set here; each later length is read from the encoded
        // text at the position just past the previous chunk.
        char chunkLength = '\u001a';
        int position = -1;
        decode1:
        while (true) {
            int mask = 16;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int xorValue;
                    switch (n % 7) {
                        case 0: xorValue = 91; break;
                        case 1: xorValue = 45; break;
                        case 2: xorValue = 30; break;
                        case 3: xorValue = 2; break;
                        case 4: xorValue = 89; break;
                        case 5: xorValue = 124; break;
                        default: xorValue = 1; break;
                    }
                    // Each character is XORed with the current mask combined with a key that
                    // repeats every seven positions.
                    chars[n] = (char) (chars[n] ^ (mask ^ xorValue));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        labels = decoded;
                        break decode1;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode1;
                        }
                        // When the first text runs out, decoding moves to a second text with mask
                        // 41 and mode 0, and mode 0 publishes the array once its text is used up.
                        encoded = "";
                        encodedLength = ""
                                .length();
                        chunkLength = '\b';
                        position = -1;
                        break;
                }
                mask = 41;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
