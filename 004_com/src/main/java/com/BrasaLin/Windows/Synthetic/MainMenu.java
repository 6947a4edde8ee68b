/*
 * Builds one menu on a given menu bar with a single item, and opens a SyntheticExportDialog when
 * that item is chosen. The constructor creates the menus from a static table of four strings, adds
 * the first menu to the bar, and registers this object as the item's listener through addItem.
 * actionPerformed then compares each event's source with the stored item. Exceptions are handed to
 * ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MainMenu implements ActionListener
{
    protected JMenu menu;
    protected JMenu secondMenu;
    protected JMenuItem menuItem;
    /**
     * Filled once by the static initializer; the constructor uses indexes 1 to 3 for menu and item
     * text, and triggerError uses index 0.
     */
    private static final String[] strings;
    
    // Decodes the obfuscated string table
    static {
        String[] decoded = new String[4];
        int index = 0;
        String data = "";
        int length = data.length();
        char segmentLength = '\u0010';
        int position = -1;
        int key = 118;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 119;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 76;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                // The mask is chosen by i % 7 and combined with the current key; XOR with a fixed
                // value means applying the same step twice restores the input.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            // After a segment, the char at the next position gives the following segment's length,
            // and the position++ at the top of the loop steps past that length char.
            if ((position += segmentLength) < length) {
                segmentLength = data.charAt(position);
                continue;
            }
            // A second data string is then processed with its own starting length and key before
            // the loop ends.
            if (secondPass) {
                break;
            }
            data = "";
            length = data.length();
            segmentLength = '\u0015';
            position = -1;
            key = 86;
            secondPass = true;
        }
        strings = decoded;
    }
    
    public MainMenu(final JMenuBar menuBar) {
        final String[] strings = MainMenu.strings;
        this.menu = new JMenu(strings[1]);
        this.secondMenu = new JMenu(strings[3]);
        try {
            menuBar.add(this.menu);
            // The item is kept so actionPerformed can recognise its events; if addItem fails it
            // stays null and no event matches it.
            this.menuItem = this.addItem(this.menu, strings[2]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Adds a labelled item to the given menu with this object as its listener; returns null after
     * reporting any exception.
     */
    protected JMenuItem addItem(final JMenu menu, final String text) {
        try {
            final JMenuItem menuItem = new JMenuItem(text);
            menu.add(menuItem);
            menuItem.addActionListener(this);
            return menuItem;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * The exception built from strings[0] is caught at once and passed to ExceptionMonitor, so
     * callers receive nothing despite the throws clause.
     */
    protected void triggerError() throws Exception {
        try {
            throw new Exception(MainMenu.strings[0]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            // Only the stored item opens a new export dialog, and the dialog instance is not kept
            // here.
            if (actionEvent.getSource() == this.menuItem) {
                new SyntheticExportDialog();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
