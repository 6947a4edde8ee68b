/*
 * Adds one menu to a supplied menu bar, holding a single item that constructs an ExportDialog when
 * chosen. The menu labels and the error message come from a string table built once in the static
 * initializer. The constructor and each method catch their exceptions and pass them to
 * ExceptionMonitor rather than letting them propagate.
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
    protected JMenu menu;
    protected JMenu subMenu;
    protected JMenuItem menuItem;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 58;
        boolean secondPart = false;
        while (true)
        {
            position++;
            // Each pass reads chunkLength characters after the current position; the character
            // that follows the chunk in data sets the length of the next chunk.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:  mask = 37;  break;
                    case 1:  mask = 27;  break;
                    case 2:  mask = 52;  break;
                    case 3:  mask = 69;  break;
                    case 4:  mask = 115; break;
                    case 5:  mask = 91;  break;
                    default: mask = 83;  break;
                }
                // Each character is XORed with the current key combined with one of seven masks
                // chosen by index modulo 7, so the mask pattern repeats every seven characters.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            // The second segment has its own key and starting chunk length, and the loop ends once
            // that segment is used up.
            if (secondPart) break;
            data = "";
            dataLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 50;
            secondPart = true;
        }
        STRINGS = decoded;
    }
    
    public SyntheticMenu(JMenuBar menuBar)
    {
        menu = new JMenu(STRINGS[2]);
        subMenu = new JMenu(STRINGS[1]);
        try
        {
            menuBar.add(menu);
            // The item is kept in a field so actionPerformed can match it as the event source; if
            // addItem fails and returns null, no event will match.
            menuItem = addItem(menu, STRINGS[3]);
        }
        catch (Exception exception) { ExceptionMonitor.add(exception); }
    }
    
    protected JMenuItem addItem(JMenu menu, String string)
    {
        try
        {
            JMenuItem menuItem = new JMenuItem(string);
            menu.add(menuItem);
            // Every item added through this method reports to this object's actionPerformed.
            menuItem.addActionListener(this);
            return menuItem;
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
        return null;
    }
    
    protected void reportError() throws Exception
    {
        // The exception is recorded with the monitor and caught here, so callers never receive it
        // despite the throws clause.
        try { throw new Exception(STRINGS[0]); }           
        catch (Exception exception) { ExceptionMonitor.add(exception); }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == menuItem)
            {
                // A new dialog is constructed on each click, and no reference to it is kept here.
                new ExportDialog();
            }
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }
}
