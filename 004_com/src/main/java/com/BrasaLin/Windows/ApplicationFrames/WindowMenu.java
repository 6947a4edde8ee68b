/*
 * Builds the window menu on a given menu bar and handles every one of its items with this same
 * object as the listener. The constructor reads the window layout once from SharedApplicationData
 * and creates only the close and layout-switch items that fit that layout, so the other item
 * fields stay null. actionPerformed tells items apart by event source. The check item flips a
 * boolean user preference, the layout and mode items store int preferences, and the close and
 * change-log items go to the component manager. Events can only come from items the constructor
 * has already built and registered.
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

public class WindowMenu implements ActionListener
{
    /**
     * The top-level menu that the constructor adds to the bar and fills with every item below.
     */
    protected JMenu windowMenu;

    /**
     * Layout-switch item; built only in the y and z layouts, otherwise null.
     */
    protected JMenuItem firstLayoutItem;

    /**
     * Layout-switch item; built only in the x and y layouts, otherwise null.
     */
    protected JMenuItem secondLayoutItem;

    protected JMenuItem closeAllItem;
    protected JMenuItem closeSelectedItem;

    // Common across all types.
    protected JMenuItem changeLogItem;

    // ONLY in the third layout.
    protected JMenuItem closeLeftItem;
    /**
     * Built only when the layout equals SharedApplicationData.z, like the three fields around it.
     */
    protected JMenuItem closeAllLeftItem;

    protected JMenuItem closeRightItem;
    protected JMenuItem closeAllRightItem;

    /**
     * The three mode items match p values 0, -1 and -2; the item matching the current p gets
     * alternate text and is marked selected.
     */
    protected JMenuItem modeZeroItem;
    protected JMenuItem modeMinusOneItem;
    protected JMenuItem modeMinusTwoItem;

    /**
     * Mirrors a boolean user preference that defaults to true when it is missing.
     */
    protected JCheckBoxMenuItem optionCheck;

    /**
     * Every text and preference key used below is picked by its position in this array, so the
     * decoding order fixes what each index means.
     */
    private static final String[] LABELS;

    // Decodes the stored menu texts and preference keys.
    static
    {
        String[] decoded = new String[27];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u0011';
        int position = -1;
        int key = 56;
        boolean secondBlock = false;

        while (true)
        {
            position++;
            // Takes the next chunk; the first chunk's length is preset, and each later length is
            // the char stored just before that chunk.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 17;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                // The mask cycles with period 7 over the chunk. For example, index 8 uses mask 80,
                // and with key 56 each char is XORed with 56 ^ 80 = 104.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            // Steps past the chunk; if data remains, the char there is the next length, and the
            // position++ at the loop top skips it.
            if ((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }

            if (secondBlock)
                break;

            // The second block restarts with its own key and first length and appends after the
            // first block's entries.
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            position = -1;
            key = 119;
            secondBlock = true;
        }

        LABELS = decoded;
    }

    public WindowMenu(JMenuBar menuBar)
    {
        String[] labels = LABELS;

        windowMenu = new JMenu(labels[16]);

        optionCheck = new JCheckBoxMenuItem(labels[6]);

        try
        {
            // Read once, so the set of items reflects the layout at construction time only.
            int windowLayout = SharedApplicationData.singleton().windowLayout();
            menuBar.add(windowMenu);

            if (windowLayout == SharedApplicationData.x)
            {
                // Close selected is only created in the first layout.
                closeSelectedItem = createMenuItem(windowMenu, labels[17]);
                closeAllItem = createMenuItem(windowMenu, labels[0]);

                windowMenu.addSeparator();
            }

            if (windowLayout == SharedApplicationData.z)
            {
                closeLeftItem = createMenuItem(windowMenu, labels[20]);
                closeRightItem = createMenuItem(windowMenu, labels[22]);
                closeAllLeftItem = createMenuItem(windowMenu, labels[15]);
                closeAllRightItem = createMenuItem(windowMenu, labels[2]);
            }

            changeLogItem = createMenuItem(windowMenu, labels[18]);
            windowMenu.addSeparator();

            {
                // Each layout gets items for moving to the other layouts, never one for itself.
                if (windowLayout == SharedApplicationData.x)
                    secondLayoutItem = createMenuItem(windowMenu, labels[23]);

                if (windowLayout == SharedApplicationData.y)
                {
                    firstLayoutItem = createMenuItem(windowMenu, labels[26]);
                    secondLayoutItem = createMenuItem(windowMenu, labels[12]);
                }

                if (windowLayout == SharedApplicationData.z)
                    firstLayoutItem = createMenuItem(windowMenu, labels[21]);
            }

            // Nested so that a preference failure still lets the menu go on to the mode items.
            try
            {
                String optionKey = labels[25];

                Preferences preferences = Preferences.userRoot();
                boolean optionEnabled = preferences.getBoolean(optionKey, true);

                windowMenu.addSeparator();

                optionCheck.addActionListener(this);
                windowMenu.add(optionCheck);

                optionCheck.setState(optionEnabled);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            windowMenu.addSeparator();

            {
                modeZeroItem = createMenuItem(windowMenu, labels[24]);
                modeMinusOneItem = createMenuItem(windowMenu, labels[8]);
                modeMinusTwoItem = createMenuItem(windowMenu, labels[7]);

                // At most one of these matches, since p has a single value.
                if (SharedApplicationData.singleton().p == 0)
                    modeZeroItem.setText(labels[19]);

                if (SharedApplicationData.singleton().p == -1)
                    modeMinusOneItem.setText(labels[3]);

                if (SharedApplicationData.singleton().p == -2)
                    modeMinusTwoItem.setText(labels[5]);

                modeZeroItem.setSelected(SharedApplicationData.singleton().p == 0);
                modeMinusOneItem.setSelected(SharedApplicationData.singleton().p == -1);
                modeMinusTwoItem.setSelected(SharedApplicationData.singleton().p == -2);
            }
        }
        catch (Exception ex)
        {
            // A failure here stops the build, so the remaining item fields stay null.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Registers this object as listener so that actionPerformed can match the item by source;
     * returns null on failure, which leaves the caller's field null.
     */
    protected JMenuItem createMenuItem(JMenu menu, String text)
    {
        try
        {
            JMenuItem menuItem = new JMenuItem(text);
            menu.add(menuItem);

            menuItem.addActionListener(this);

            return menuItem;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);

            return null;
        }
    }

    /**
     * Compares the source against each stored item. Null fields for items that were never built
     * never match.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Handled first, and the return skips the flush and close handling below.
            if (e.getSource() == optionCheck)
            {
                // Reads the current value, writes its negation and sets the check to match.
                Preferences preferences = Preferences.userRoot();
                boolean enabled = preferences.getBoolean(LABELS[9], true);

                preferences.putBoolean(LABELS[25], !enabled);
                preferences.sync();

                optionCheck.setState(!enabled);
                return;
            }

            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

            Preferences preferences = Preferences.userRoot();

            // These items only store the choice, and nothing here rebuilds the menu.
            if (e.getSource() == firstLayoutItem)
                preferences.putInt(LABELS[10], SharedApplicationData.x);

            if (e.getSource() == secondLayoutItem)
                preferences.putInt(LABELS[14], SharedApplicationData.z);

            if (e.getSource() == modeZeroItem)
                preferences.putInt(LABELS[1], 0);

            if (e.getSource() == modeMinusOneItem)
                preferences.putInt(LABELS[4], -1);

            if (e.getSource() == modeMinusTwoItem)
                preferences.putInt(LABELS[4], -2);

            // Runs on every event except the check item, even for close items that changed no
            // preference.
            preferences.sync();
            preferences.flush();

            // Only these two are chained; the rest are separate checks, and a single source
            // matches at most one of them anyway.
            if (e.getSource() == closeSelectedItem)
                componentManager.closeSelectedComponent();
            else if (e.getSource() == closeAllItem)
                componentManager.closeAllComponents();

            if (e.getSource() == closeLeftItem)
                componentManager.closeLeftSelectedComponent();

            if (e.getSource() == closeRightItem)
                componentManager.closeRightSelectedComponent();

            if (e.getSource() == closeAllLeftItem)
                componentManager.closeAllLeftComponents();

            if (e.getSource() == closeAllRightItem)
                componentManager.closeAllRightComponents();

            // Opens the change-log tabs by the ChangeLogTabs class name along with two stored
            // labels.
            if (e.getSource() == changeLogItem)
                componentManager.showComponent(ChangeLogTabs.class.getName(), LABELS[11],
                        LABELS[13], false);
        }
        catch (Exception ex)
        {
            // Failures from preferences or the component manager are recorded here rather than
            // passed to Swing.
            ExceptionMonitor.add(ex);
        }
    }
}
