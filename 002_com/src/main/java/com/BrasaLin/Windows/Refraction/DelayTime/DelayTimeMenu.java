/*
 * Builds a delay time menu on a given menu bar and handles its actions, with every item sending
 * its events back to this one listener. The constructor fills the menu with entries whose texts
 * come from a static table decoded when the class loads. The action handler compares the event
 * source with each stored item to choose what to do: open dialogs, show components through the
 * shared component manager, open trace windows, run the analyzer or toggle a shared option flag.
 * Exceptions in building and handling are passed to ExceptionMonitor rather than thrown to the
 * caller.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalyzer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Delay time menu added to the application's menu bar.
 */
public class DelayTimeMenu implements ActionListener {

    protected JMenu mainMenu; // entire menu

    /**
     * Item fields are compared by identity in actionPerformed, so each must hold the exact object
     * added to the menu; an item whose creation failed stays null and never matches.
     */
    protected JMenuItem modeItem;
    protected JMenuItem valueItem;
    protected JMenuItem picksItem;
    protected JMenuItem tracesItem;

    /**
     * Nested menu placed inside mainMenu, holding the analyze entry.
     */
    protected JMenu subMenu;
    protected JMenuItem analyzeItem;

    protected JMenuItem helpItem;
    protected JMenuItem dialogItem;
    protected JMenuItem settingsItem;

    protected JMenuItem reportItem;
    protected JMenuItem historyItem;
    protected JMenuItem aboutItem;
    protected JMenuItem configItem;

    /**
     * Check box item whose state mirrors SharedApplicationData.optionEnabled once it has been
     * clicked.
     */
    protected JCheckBoxMenuItem checkItem;

    /**
     * Kept only as a reference; it is given mainMenu at the point where its entries should appear,
     * between two separators.
     */
    protected SubMenuBuilder subMenuBuilder;

    /**
     * Created on first use and then reused, so later clicks show the same dialog instance.
     */
    protected DelayTimeDialog3 dialog=null;

    /**
     * Constructor.
     * @param menuBar the menuBar object
     */
    public DelayTimeMenu(JMenuBar menuBar) {

        // Menu texts are indexes into the decoded strings table, which the static initializer has
        // filled before any instance is built.
        mainMenu = new JMenu(strings[16]);

        subMenu   = new JMenu(strings[7]);

        // A failure here stops the remaining items from being added, but the constructor still
        // returns normally and leaves the later fields null.
        try {

            menuBar.add(mainMenu); // add menu to the menu bar

            picksItem = addMenuItem(mainMenu, strings[12]);
            tracesItem = addMenuItem(mainMenu, strings[26]);
            mainMenu.addSeparator();
            dialogItem = addMenuItem(mainMenu, strings[8]);
            mainMenu.addSeparator();

            modeItem = addMenuItem(mainMenu, strings[6]);
            valueItem = addMenuItem(mainMenu, strings[13]);

            mainMenu.addSeparator();

            mainMenu.add(subMenu);
            analyzeItem = addMenuItem(subMenu, strings[0]);

            mainMenu.addSeparator();

            settingsItem = addMenuItem(mainMenu, strings[23]);
            helpItem     = addMenuItem(mainMenu, strings[22]);

            mainMenu.addSeparator();

            checkItem = addCheckBox(mainMenu, strings[20]);

            subMenuBuilder = new SubMenuBuilder(mainMenu);

            mainMenu.addSeparator();

            reportItem   = addMenuItem(mainMenu, strings[14]);
            configItem   = addMenuItem(mainMenu, strings[28]);
            historyItem  = addMenuItem(mainMenu, strings[27]);
            aboutItem    = addMenuItem(mainMenu, strings[17]);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds a check box item to the given menu and registers this object as its listener, returning
     * null if that fails.
     */
    protected JCheckBoxMenuItem addCheckBox(JMenu menu, String s) {

        try {

            JCheckBoxMenuItem mi = new JCheckBoxMenuItem(s);

            menu.add(mi);
            mi.addActionListener(this);

            return mi;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Same as addCheckBox but for a plain item; both register this object, so every click reaches
     * actionPerformed.
     */
    protected JMenuItem addMenuItem(JMenu menu, String s) {

        try {

            JMenuItem mi = new JMenuItem(s);

            menu.add(mi);
            mi.addActionListener(this);

            return mi;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        // Read before the try block, so an exception from getFlags is not caught here and reaches
        // the caller.
        String[] flags = ProcessingUtils.getFlags();

        try {

            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();

            String name;

            // Sources are tested in turn and at most one branch runs; events from unmatched
            // sources do nothing.
            if(event.getSource() == dialogItem) {

                if(dialog==null)
                	dialog = new DelayTimeDialog3(false);
                
                dialog.showDialog();

            }else if(event.getSource() == configItem) {
                name = ConfigurationComponent.class.getName();
                manager.showComponent(name, strings[5], strings[19], true);

            } else if(event.getSource() == valueItem) {
                // This local dialog shadows the field of the same name, and a new one is opened on
                // each click.
                DelayValueDialog dialog = new DelayValueDialog();
                dialog.open();

            } else if(event.getSource() == modeItem) {
                DelayModeDialog dialog = new DelayModeDialog();
                dialog.open();

            } else if(event.getSource() == checkItem) {

                // Flips the shared static flag, then copies the new value into the check mark so
                // the two agree.
                SharedApplicationData.optionEnabled = !SharedApplicationData.optionEnabled;

                checkItem.setState(SharedApplicationData.optionEnabled);

                // The label text depends on the new flag state and on whether flags was returned.
                if(SharedApplicationData.optionEnabled) {
                    checkItem.setText(strings[2]);
                    if(flags != null)
                        return;
                }
                checkItem.setText(strings[3]);

            } else if(event.getSource() == helpItem) {
                name = HelpComponent.class.getName();
                manager.showComponent(name, strings[11], strings[10], true);

            } else if(event.getSource() == analyzeItem) {

            	// Acts on the analyzer singleton, swapping the columns at indexes 2 and 1.
            	DelayTimeAnalyzer.getInstance().swapColumns(2, 1);
                
            } else if(event.getSource() == settingsItem) {
                name = SettingsComponent.class.getName();
                manager.showComponent(name, strings[24], strings[9], true);

            } else if(event.getSource() == tracesItem) {
                // A new trace window is created on each click, for traces here and for picks
                // below.
                new TraceWindow(TraceView.ViewKind.Traces, false);

            } else if(event.getSource() == picksItem) {
                new TraceWindow(TraceView.ViewKind.Picks, false);

            } else if(event.getSource() == historyItem) {
                name = HistoryComponent.class.getName();
                manager.showComponent(name, strings[25], strings[21], true);

            } else if(event.getSource() == reportItem) {
                name = ReportComponent.class.getName();
                manager.showComponent(name, strings[4], strings[1], true);

            } else if(event.getSource() == aboutItem) {
                name = AboutComponent.class.getName();
                manager.showComponent(name, strings[15], strings[18], true);

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Holds the 29 decoded texts that the menu and the showComponent calls index into.
     */
    private static final String[] strings;
    // decodes the menu texts from two length-prefixed sources
    static {
        // Sized for every index used above, which run from 0 to 28.
        String[] decoded = new String[29];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        // The first chunk's length is given here, because no prefix character comes before the
        // first chunk.
        int chunkLength = '*';
        int position = -1;
        // Each source uses its own key, which is combined with a mask that repeats every seven
        // characters.
        int key = 42;
        boolean secondSource = false;

        while (true) {
            // Steps past the length prefix: after a chunk that starts at p with length n, position
            // ends at p+n on the next prefix, and this increment moves to the first text
            // character.
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 107;
                    break;
                case 4:
                    mask = 90;
                    break;
                case 5:
                    mask = 117;
                    break;
                default:
                    mask = 122;
                    break;
                }
                // Combining with the same key and mask a second time would give back the input,
                // since the operation is an exclusive or.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            // Interned, so equal texts share a single String instance.
            decoded[count++] = new String(chars).intern();

            // If position is still inside the source, the character there is the next chunk's
            // length.
            position += chunkLength;
            if (position < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }

            // The loop ends after the second source is used up; the first source's end switches to
            // the second.
            if (secondSource)
                break;

            // Resets the state for the second source, with its own first chunk length and key, and
            // continues filling the same array.
            secondSource = true;
            source = "";
            sourceLength = "".length();
            chunkLength = '\u001c';
            position = -1;
            key = 67;
        }

        // Assigned only once the whole table is built, since the final field must be set exactly
        // once in this initializer.
        strings = decoded;
    }
}
