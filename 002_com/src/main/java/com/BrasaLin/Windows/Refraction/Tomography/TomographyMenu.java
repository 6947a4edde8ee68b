/*
 * Builds a menu on the given menu bar with three items and, when one is chosen, opens the matching
 * window through the shared component manager. The constructor adds the menu to the bar first and
 * then creates the items through createItem, which registers this object as their listener.
 * actionPerformed tells the items apart by comparing the event source with the stored item fields.
 * Labels and window texts come from the static menuStrings table, which is filled when the class
 * is initialized, before any instance exists. Exceptions are passed to ExceptionMonitor instead of
 * being thrown.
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

public class TomographyMenu implements ActionListener
{
    protected JMenu menu; // The menu.
    protected JMenuItem shotItem; // A menu item.
    protected JMenuItem shotWindowItem; // A menu item.
    protected JMenuItem receiverItem; // A menu item.
    protected JMenuItem receiverWindowItem; // A menu item.
    protected JMenuItem traceUpdaterItem; // A menu item.

    public TomographyMenu(JMenuBar menuBar)
    {
        // The menu is created outside the try, so the field is set even if adding it to the bar
        // fails.
        menu = new JMenu(menuStrings[5]);
        try
        {
            // If a step throws, the item fields after it stay null, and those items never match in
            // actionPerformed.
            menuBar.add(menu);
            shotWindowItem = createItem(menu, menuStrings[1]);
            traceUpdaterItem = createItem(menu, menuStrings[8]);
            menu.addSeparator();
            receiverWindowItem = createItem(menu, menuStrings[0]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns the item already attached to parent and listening to this object, or null after
     * logging if any step throws.
     */
    protected JMenuItem createItem(JMenu parent, String text)
    {
        try
        {
            JMenuItem item;

            item = new JMenuItem(text);
            parent.add(item);
            // Without this registration, clicks on the item would never reach actionPerformed.
            item.addActionListener(this);
            return item;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();

            // Sources are matched by reference, so an event from any other component falls through
            // and does nothing.
            if(e.getSource() == receiverWindowItem)
            {
                // The component is keyed by the fully qualified class name of the class to show.
                manager.showComponent(InteractiveTomographyPanel.class.getName(), menuStrings[2], menuStrings[4], true);
            }
            else if(e.getSource() == shotWindowItem)
            {
                manager.showComponent(RefractionSessionRegistry.class.getName(), menuStrings[7], menuStrings[6], true);
            }
            else if(e.getSource() == traceUpdaterItem)
            {
                manager.showComponent(TomographyTraceUpdater.class.getName(), menuStrings[9], menuStrings[3], true);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Holds ten entries, assigned once when the class is initialized.
     */
    private static final String[] menuStrings;


    // Decodes the string table: two blocks of length-prefixed, XOR-masked strings.
    static
    {
        int[] mask = {1, 50, 18, 101, 111, 60, 98};
        String[] strings = new String[10];
        int count = 0;
        String data = "";
        int chunkLength = '\u001a';
        int key = 57;
        int position = 0;
        boolean lastBlock = false;

        while(true)
        {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            for(int j = 0; j < chars.length; j++)
                chars[j] = (char)(chars[j] ^ (key ^ mask[j % 7]));

            strings[count++] = new String(chars).intern();
            position += chunkLength;

            if(position < data.length())
            {
                chunkLength = data.charAt(position);
                position++;
            }
            else if(!lastBlock)
            {
                data = "";
                chunkLength = '=';
                key = 90;
                position = 0;
                lastBlock = true;
            }
            else
                break;
        }

        menuStrings = strings;
    }
}
