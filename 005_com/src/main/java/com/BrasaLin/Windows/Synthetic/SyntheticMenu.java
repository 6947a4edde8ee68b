/*
 * Adds a menu to a given menu bar and opens an export dialog when its run item is chosen. The
 * constructor builds two menus, attaches only the main one to the bar and adds the run item
 * through addItem, which makes this object the item's listener. actionPerformed then filters
 * events by that item. Every caption and the error message come from a static string table built
 * when the class loads, before any constructor runs.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenu implements ActionListener
{
    //////////////////////////////////////////////
    // MENU
    //////////////////////////////////////////////
    protected JMenu mainMenu;
    protected JMenuItem runItem;
    protected JMenu secondaryMenu;

    //////////////////////////////////////////////
    // SYNTHETIC MENU - CONSTRUCTOR
    //////////////////////////////////////////////
    public SyntheticMenu(JMenuBar mb)
    {
        mainMenu=new JMenu(strings[3]);
        secondaryMenu = new JMenu(strings[2]);
        try {
            mb.add(mainMenu);
            // runItem must be set here because actionPerformed compares event sources against it;
            // if addItem fails it returns null and no event will match.
            runItem=addItem(mainMenu, strings[1]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC MENU - ADD ITEM
    //////////////////////////////////////////////
    protected JMenuItem addItem(JMenu menu, String description)
    {
        try {
            JMenuItem item = new JMenuItem(description);
            menu.add(item);
            // Registering this object routes the item's clicks to actionPerformed; every item made
            // here shares that one listener.
            item.addActionListener(this);
            return(item);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return(null);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC MENU - RAISE ERROR
    //////////////////////////////////////////////
    protected void raiseError() throws Exception
    {
        try {
            // The exception is caught at once and only recorded with ExceptionMonitor, so a call
            // returns normally.
            throw new Exception(strings[0]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // SYNTHETIC MENU - ACTION PERFORMED
    //////////////////////////////////////////////
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {

        // ---------- EXPORT DIALOG ---------- //
            if(event.getSource()!=runItem) return;
            new SyntheticExportDialog();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //////////////////////////////////////////////
    // STRINGS
    //////////////////////////////////////////////
    private static final String strings[];

    // Decodes the XOR-encoded string table, read in two parts of length-prefixed chunks
    static
    {
        // Four slots, one for each index 0 to 3 that the class reads.
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = 16;
        int position = -1;
        int key = 68;
        boolean lastPart = false;
        while (true) {
            // position ends each pass on the length character, so this step moves onto the chunk's
            // first character: with length 16, characters 0 to 15 are read, position becomes 16,
            // that character gives the next length and the next chunk starts at 17.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 59;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                // Each character is XORed with the key combined with one of seven masks chosen by
                // its index in the chunk, so the mask cycle restarts with every chunk.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // When the first part runs out the loop restarts on a second part with its own first
            // length and key; the flag makes the second exhaustion end the loop.
            if (lastPart) break;
            data = "";
            dataLength = "".length();
            chunkLength = 4;
            position = -1;
            key = 18;
            lastPart = true;
        }
        strings = decoded;
    }
}
