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
 * A {@link WindowLayoutMenu} builds a {@link JMenu} that is populated with
 * {@link JMenuItem}s specific to managing and customizing application window
 * layouts.
 *
 */
public class WindowLayoutMenu implements ActionListener {

    /** Window menu. */
    protected JMenu windowMenu;
    
    /** Single Window layout item. */
    protected JMenuItem singleWindowItem;

    /** Multi Window layout item. */
    protected JMenuItem multiWindowItem;

    /** Close All item. */
    protected JMenuItem closeAllItem;

    /** Close Selected item. */
    protected JMenuItem closeSelectedItem;

    /** Open Change Log item. */
    protected JMenuItem openComponentItem;

    /** Close Left item. */
    protected JMenuItem closeLeftItem;

    /** Close all Left item. */
    protected JMenuItem closeAllLeftItem;

    /** Close Right item. */
    protected JMenuItem closeRightItem;

    /** Close all Right item. */
    protected JMenuItem closeAllRightItem;

    /** Default layout item. */
    protected JMenuItem defaultLayoutItem;

    /** First alternate layout item. */
    protected JMenuItem layoutItemOne;

    /** Second alternate layout item. */
    protected JMenuItem layoutItemTwo;

    /** Persist Window layout item. */
    protected JCheckBoxMenuItem persistItem;

    /** Decoded string table. */
    private static final String[] labels;

    static {
        final String[] decoded = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        int chunkLength = '\u0006';
        int position = -1;
        int key = 73;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 47;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // Each following chunk is prefixed by its length.
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                // The remaining strings are stored in a second block with another key.
                encoded = "";
                encodedLength = "".length();
                chunkLength = '&';
                position = -1;
                key = 104;
                secondPart = true;
            } else {
                break;
            }
        }
        labels = decoded;
    }

    /**
     * Creates a new {@link WindowLayoutMenu} and adds it to a
     * {@link JMenuBar}.
     *
     * @param menuBar The menu bar
     */
    public WindowLayoutMenu(final JMenuBar menuBar) {
        super();

        this.windowMenu = new JMenu(
                WindowLayoutMenu.labels[23]);
        this.persistItem = new JCheckBoxMenuItem(
                WindowLayoutMenu.labels[11]);

        try {
            final int windowLayout = SharedApplicationData.singleton().windowLayout();

            menuBar.add(this.windowMenu);
            if (windowLayout == SharedApplicationData.x) {
                this.closeSelectedItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[20]);
                this.closeAllItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[16]);
                this.windowMenu.addSeparator();
            }
            if (windowLayout == SharedApplicationData.z) {
                this.closeLeftItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[19]);
                this.closeRightItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[3]);
                this.closeAllLeftItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[24]);
                this.closeAllRightItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[4]);
            }
            this.openComponentItem = this.createMenuItem(
                    this.windowMenu,
                    WindowLayoutMenu.labels[25]);
            this.windowMenu.addSeparator();

            if (windowLayout == SharedApplicationData.x) {
                this.multiWindowItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[22]);
            }
            if (windowLayout == SharedApplicationData.y) {
                this.singleWindowItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[2]);
                this.multiWindowItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[9]);
            }
            if (windowLayout == SharedApplicationData.z) {
                this.singleWindowItem = this.createMenuItem(
                        this.windowMenu,
                        WindowLayoutMenu.labels[1]);
            }
            // Is there a preference? If not, allow window persistence.
            try {
                final Preferences preferences = Preferences.userRoot();
                final boolean persistWindow = preferences.getBoolean(
                        WindowLayoutMenu.labels[13],
                        true);
                this.windowMenu.addSeparator();
                this.persistItem.addActionListener(this);
                this.windowMenu.add(this.persistItem);
                this.persistItem.setState(persistWindow);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }
            this.windowMenu.addSeparator();
            this.defaultLayoutItem = this.createMenuItem(
                    this.windowMenu, WindowLayoutMenu.labels[14]);
            this.layoutItemOne = this.createMenuItem(
                    this.windowMenu, WindowLayoutMenu.labels[6]);
            this.layoutItemTwo = this.createMenuItem(
                    this.windowMenu, WindowLayoutMenu.labels[7]);

            if (SharedApplicationData.singleton().p == 0) {
                this.defaultLayoutItem.setText(
                        WindowLayoutMenu.labels[10]);
            }
            if (SharedApplicationData.singleton().p == -1) {
                this.layoutItemOne.setText(
                        WindowLayoutMenu.labels[17]);
            }
            if (SharedApplicationData.singleton().p == -2) {
                this.layoutItemTwo.setText(
                        WindowLayoutMenu.labels[21]);
            }
            this.defaultLayoutItem.setSelected(
                    SharedApplicationData.singleton().p == 0
                    );
            this.layoutItemOne.setSelected(
                    SharedApplicationData.singleton().p == -1
                    );
            this.layoutItemTwo.setSelected(
                    SharedApplicationData.singleton().p == -2
                    );
        } catch (final Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Creates {@link JMenuItem} and adds it to the supplied {@link JMenu}.
     *
     * @param menu  The {@link JMenu} for which the {@link JMenuItem} should
     *              be added
     * @param label The label of the {@link JMenuItem} to be added
     * @return The newly added {@link JMenuItem}
     */
    protected JMenuItem createMenuItem(final JMenu menu, final String label) {
        try {
            final JMenuItem menuItem = new JMenuItem(label);

            menu.add(menuItem);
            menuItem.addActionListener(this);

            return(menuItem);
        } catch (final Exception exception) {
            ExceptionMonitor.add(exception);
        }

        return(null);
    }

    /**
     * Stores the chosen layout preferences, or forwards the selected close
     * or show action to the component manager.
     *
     * @param actionEvent The triggered {@link ActionEvent}
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == this.persistItem) {
                final Preferences preferences = Preferences.userRoot();
                final boolean persistWindow = preferences.getBoolean(
                        WindowLayoutMenu.labels[26],
                        true);

                preferences.putBoolean(
                        WindowLayoutMenu.labels[26],
                        !persistWindow);
                preferences.sync();
                this.persistItem.setState(!persistWindow);
                return;
            }
            final IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            final Preferences preferences = Preferences.userRoot();
            if (actionEvent.getSource() == this.singleWindowItem) {
                preferences.putInt(
                        WindowLayoutMenu.labels[15],
                        SharedApplicationData.x);
            }
            if (actionEvent.getSource() == this.multiWindowItem) {
                preferences.putInt(
                        WindowLayoutMenu.labels[18],
                        SharedApplicationData.z);
            }
            if (actionEvent.getSource() == this.defaultLayoutItem) {
                preferences.putInt(
                        WindowLayoutMenu.labels[12],
                        0);
            }
            if (actionEvent.getSource() == this.layoutItemOne) {
                preferences.putInt(
                        WindowLayoutMenu.labels[5],
                        -1);
            }
            if (actionEvent.getSource() == this.layoutItemTwo) {
                preferences.putInt(
                        WindowLayoutMenu.labels[5],
                        -2);
            }
            preferences.sync();
            preferences.flush();
            if (actionEvent.getSource() == this.closeSelectedItem) {
                componentManager.closeSelectedComponent();
                return;
            }
            if (actionEvent.getSource() == this.closeAllItem) {
                componentManager.closeAllComponents();
                return;
            }
            if (actionEvent.getSource() == this.closeLeftItem) {
                componentManager.closeLeftSelectedComponent();
            }
            if (actionEvent.getSource() == this.closeRightItem) {
                componentManager.closeRightSelectedComponent();
            }
            if (actionEvent.getSource() == this.closeAllLeftItem) {
                componentManager.closeAllLeftComponents();
            }
            if (actionEvent.getSource() == this.closeAllRightItem) {
                componentManager.closeAllRightComponents();
            }
            if (actionEvent.getSource() == this.openComponentItem) {
                componentManager.showComponent(
                        ChangeLogTabs.class.getName(),
                        WindowLayoutMenu.labels[0],
                        WindowLayoutMenu.labels[8],
                        false);
            }
        } catch (final Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

}
