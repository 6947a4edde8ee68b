/*
 * Builds the window menu on the given menu bar and handles every one of its items itself, as their
 * only ActionListener. The items created depend on the window layout value read once from
 * SharedApplicationData. Layout x gets close-selected and close-all plus one layout-switch item, y
 * gets two switch items, and z gets four left/right close items and one switch item. Choosing an
 * item either writes a value to the user-root Preferences or calls the IComponentManager held by
 * the same singleton. Fields left null for the current layout never equal an event source, so
 * their branches in actionPerformed never run.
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

public class WindowMenu implements ActionListener {
    protected JMenu windowMenu;
    protected JMenuItem splitLayoutItem;
    protected JMenuItem tabbedLayoutItem;
    protected JMenuItem closeAllItem;
    protected JMenuItem closeSelectedItem;
    protected JMenuItem showHelpItem;
    protected JMenuItem closeLeftItem;
    protected JMenuItem closeAllLeftItem;
    protected JMenuItem closeRightItem;
    protected JMenuItem closeAllRightItem;
    protected JMenuItem defaultLayoutItem;
    protected JMenuItem secondLayoutItem;
    protected JMenuItem thirdLayoutItem;

    protected JCheckBoxMenuItem autoSaveItem;

    public WindowMenu(final JMenuBar menuBar) {
        // buildInfo is used only in the condition guarding the left/right close items.
        final String buildInfo = BuildInfo.getBuildInfo();

        // autoSaveItem is built before the try, so it exists even if reading the layout fails.
        windowMenu = new JMenu(labels[24]);
        autoSaveItem = new JCheckBoxMenuItem(labels[3]);

        try {
            // The layout is read once; nothing in this class rebuilds the menu if it changes
            // later.
            final int windowLayout = SharedApplicationData.singleton().windowLayout();

            menuBar.add(windowMenu);

            if (windowLayout == SharedApplicationData.x) {
                closeSelectedItem = createMenuItem(windowMenu, labels[13]);
                closeAllItem = createMenuItem(windowMenu, labels[26]);

                windowMenu.addSeparator();
            }

            // The left/right close group is added only when the layout equals z and, in addition,
            // the layout differs from x or buildInfo is non-null.
            if (windowLayout != SharedApplicationData.x || buildInfo != null) {
                if (windowLayout == SharedApplicationData.z) {
                    this.closeLeftItem = createMenuItem(windowMenu, labels[18]);
                    this.closeRightItem = createMenuItem(windowMenu, labels[12]);
                    this.closeAllLeftItem = createMenuItem(windowMenu, labels[0]);
                    this.closeAllRightItem = createMenuItem(windowMenu, labels[22]);
                }
            }

            showHelpItem = createMenuItem(windowMenu, labels[11]);

            windowMenu.addSeparator();

            if (windowLayout == SharedApplicationData.x) {
                tabbedLayoutItem = createMenuItem(windowMenu, labels[10]);
            }
            if (windowLayout == SharedApplicationData.y) {
                splitLayoutItem = createMenuItem(windowMenu, labels[19]);
                tabbedLayoutItem = createMenuItem(windowMenu, labels[21]);
            }
            if (windowLayout == SharedApplicationData.z) {
                splitLayoutItem = createMenuItem(windowMenu, labels[5]);
            }

            try {
                final Preferences pref = Preferences.userRoot();

                // The auto-save check state defaults to true when nothing is stored.
                final boolean autoSaveValue = pref.getBoolean(labels[1], true);
                windowMenu.addSeparator();

                autoSaveItem.addActionListener(this);
                windowMenu.add(autoSaveItem);
                // setState does not fire an ActionEvent, so restoring the stored value does not
                // trigger the toggle in actionPerformed.
                autoSaveItem.setState(autoSaveValue);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            windowMenu.addSeparator();

            this.defaultLayoutItem = createMenuItem(this.windowMenu, labels[4]);
            this.secondLayoutItem = createMenuItem(this.windowMenu, labels[9]);
            this.thirdLayoutItem = createMenuItem(this.windowMenu, labels[16]);

            // The three layout items stand for SharedApplicationData p values 0, -1 and -2. The
            // item matching the current value gets its alternative label and is marked selected;
            // for example, p == -1 relabels and selects only secondLayoutItem.
            if (SharedApplicationData.singleton().p == 0) {
                this.defaultLayoutItem.setText(labels[25]);
            }

            if (SharedApplicationData.singleton().p == -1) {
                this.secondLayoutItem.setText(labels[2]);
            }

            if (SharedApplicationData.singleton().p == -2) {
                this.thirdLayoutItem.setText(labels[6]);
            }

            this.defaultLayoutItem.setSelected((SharedApplicationData.singleton().p == 0));
            this.secondLayoutItem.setSelected((SharedApplicationData.singleton().p == -1));
            this.thirdLayoutItem.setSelected((SharedApplicationData.singleton().p == -2));
        } catch (final Exception ex) {
            // Any failure while building is recorded with ExceptionMonitor, leaving the menu with
            // the items added up to that point.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Adds the item to the menu and registers this object as its listener, so each created item
     * routes to actionPerformed. On an exception it records it and returns null, leaving the
     * caller's field null.
     */
    protected JMenuItem createMenuItem(final JMenu menu, final String title) {
        try {
            final JMenuItem menuItem = new JMenuItem(title);

            menu.add(menuItem);
            menuItem.addActionListener(this);

            return menuItem;
        } catch (final Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // The toggle inverts the stored boolean (default true), not the check box state. For
            // example, stored true is written as false, synced, and the check mark is cleared. The
            // early return skips the component manager below.
            if (e.getSource() == autoSaveItem) {
                final Preferences pref = Preferences.userRoot();

                boolean preference = pref.getBoolean(labels[20], true);
                pref.putBoolean(labels[20], !preference);
                pref.sync();

                autoSaveItem.setState(!preference);

                return;
            }

            // Fetched once before the branches so the close and help branches share it.
            final IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

            final Preferences pref = Preferences.userRoot();

            // Layout items only store values; nothing here rearranges windows. The second and
            // third layout items write the same key, so the later click overwrites the earlier
            // value.
            if (e.getSource() == splitLayoutItem) {
                pref.putInt(labels[15], SharedApplicationData.x);
            }
            if (e.getSource() == tabbedLayoutItem) {
                pref.putInt(labels[7], SharedApplicationData.z);
            }

            if (e.getSource() == defaultLayoutItem) {
                pref.putInt(labels[14], 0);
            }
            if (e.getSource() == secondLayoutItem) {
                pref.putInt(labels[23], -1);
            }
            if (e.getSource() == thirdLayoutItem) {
                pref.putInt(labels[23], -2);
            }

            // sync and flush run for every non-auto-save event, including close and help commands
            // that stored nothing.
            pref.sync();
            pref.flush();

            // Close-selected and close-all return at once. The left/right close branches don't
            // return, but an event source equals at most one field, so the later tests fail.
            if (e.getSource() == closeSelectedItem) {
                componentManager.closeSelectedComponent();

                return;
            }

            if (e.getSource() == closeAllItem) {
                componentManager.closeAllComponents();

                return;
            }

            if (e.getSource() == closeLeftItem) {
                componentManager.closeLeftSelectedComponent();
            }
            if (e.getSource() == closeRightItem) {
                componentManager.closeRightSelectedComponent();
            }
            if (e.getSource() == closeAllLeftItem) {
                componentManager.closeAllLeftComponents();
            }
            if (e.getSource() == closeAllRightItem) {
                componentManager.closeAllRightComponents();
            }

            if (e.getSource() == showHelpItem ) {
                // The help pane is requested by HelpTabbedPane's class name, with two labels and
                // false passed through to the manager.
                componentManager.showComponent(HelpTabbedPane.class.getName(), labels[17], labels[8], false);

                return;
            }
        } catch (final Exception ex) {
            // Failures from preferences or the component manager are recorded rather than
            // propagated to Swing.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Twenty-seven strings read by fixed index in the constructor and actionPerformed, so the
     * table order must match those indices.
     */
    private static final String[] labels;
    // decodes the label table, stored as two encoded parts with different keys
    static {
        final String[] decoded = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = '\u0016';
        int position = -1;
        int key = 124;
        boolean lastPart = false;
        while (true) {
            position++;
            final char[] material = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < material.length; index++) {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 91;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 85;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                // For example, index 10 gives 10 % 7 = 3, so mask 6, and with key 124 each char is
                // XORed with 124 ^ 6 = 122.
                material[index] = (char) (material[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(material).intern();
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            encoded = "";
            encodedLength = encoded.length();
            // The second part starts again with a first segment length of 22 chars and switches
            // the key to 39.
            segmentLength = '\u0016';
            position = -1;
            key = 39;
        }
        labels = decoded;
    }
}
