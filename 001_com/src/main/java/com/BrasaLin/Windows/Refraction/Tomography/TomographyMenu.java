/*
 * Adds a menu with three items to the given menu bar. This class listens to every item. A click is
 * matched against the stored item references, and the shared component manager is asked to show
 * the matching component: TomographyComponent, DelayTimeTomography or InteractiveTomographyPanel.
 * Menu text and component arguments come from the string table built in the static initializer.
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
    protected JMenuItem firstItem;
    protected JMenuItem secondItem;
    protected JMenuItem thirdItem;
    protected JMenuItem extraItem;
    protected JMenuItem spareItem;

    public TomographyMenu(JMenuBar jMenuBar) {
        super();
        // The menu is created before the try block. A failure while adding items is recorded, but
        // the menu stays assigned and may already sit on the bar with only some of its items.
        this.menu = new JMenu(STRINGS[0]);
        try {
            jMenuBar.add(this.menu);
            this.firstItem = createItem(this.menu, STRINGS[2]);
            this.secondItem = createItem(this.menu, STRINGS[4]);
            // The separator puts the third item in its own group below the first two.
            this.menu.addSeparator();
            this.thirdItem = createItem(this.menu, STRINGS[9]);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Adds a labelled item to the menu and registers this object as its listener, so
     * actionPerformed receives its clicks. On failure it records the exception and returns null.
     */
    protected JMenuItem createItem(JMenu jMenu, String string) {
        try {
            JMenuItem jMenuItem;
            jMenu.add(jMenuItem = new JMenuItem(string));
            jMenuItem.addActionListener(this);
            return jMenuItem;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            IComponentManager iComponentManager
                    = SharedApplicationData.singleton().getComponentManager();
            // Sources are compared by reference against the stored items. An item left null by a
            // failed createItem can never match, and a source that matches no item does nothing.
            if (actionEvent.getSource() == this.thirdItem) {
                // Each branch passes the component's class name plus two entries from the string
                // table to the shared component manager.
                iComponentManager.showComponent(InteractiveTomographyPanel.class.getName(), STRINGS[7], STRINGS[1], true);
            } else if (actionEvent.getSource() == this.firstItem) {
                iComponentManager.showComponent(TomographyComponent.class.getName(), STRINGS[3], STRINGS[8], true);
            } else if (actionEvent.getSource() == this.secondItem) {
                iComponentManager.showComponent(DelayTimeTomography.class.getName(), STRINGS[6], STRINGS[5], true);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    static {
        // Decodes the string table from two packed sources, each read in length-prefixed chunks.
        String[] strings
                = new String[10];
        int strings_Count
                = 0;
        String INPUT_STRING
                = "";
        int INPUT_STRING_LEN
                = INPUT_STRING.length();
        // The first chunk of the first source has a fixed length of 10. Later lengths are read
        // from the character just after each chunk.
        int CURRENT_OFFSET_AMOUNT
                = 10;
        int CURRENT_OFFSET_POINTER
                = -1;
        int STRINGMANIP_DECODE_KEY
                = 106;
        int DECODE_STATE_TRACKER
                = -1;
        while (true) {
            CURRENT_OFFSET_POINTER++;
            String CURRENT_SUBSTRING
                    = INPUT_STRING.substring(CURRENT_OFFSET_POINTER, CURRENT_OFFSET_POINTER + CURRENT_OFFSET_AMOUNT);
            char[] dataInput = CURRENT_SUBSTRING.toCharArray();
            int dataInputLen = dataInput.length;
            for (int loopIndex = 0; loopIndex < dataInputLen; loopIndex++) {
                // The key is combined with a mask that repeats every 7 positions, and each
                // character is XORed with the result.
                dataInput[loopIndex] = (char) (dataInput[loopIndex] ^ (STRINGMANIP_DECODE_KEY ^ switch (loopIndex % 7) {
                    case 0 ->
                        111;
                    case 1 ->
                        106;
                    case 2 ->
                        22;
                    case 3 ->
                        114;
                    case 4 ->
                        43;
                    case 5 ->
                        70;
                    default ->
                        112;
                }));
            }
            // The counter advances once per chunk, so the table is filled in the order the chunks
            // are read.
            strings[strings_Count++] = new String(dataInput).intern();
            CURRENT_OFFSET_POINTER += CURRENT_OFFSET_AMOUNT;
            if (CURRENT_OFFSET_POINTER < INPUT_STRING_LEN) {
                CURRENT_OFFSET_AMOUNT = INPUT_STRING.charAt(CURRENT_OFFSET_POINTER);
                continue;
            }
            // After the second source is used up, the tracker is 0 and the loop ends.
            if (DECODE_STATE_TRACKER == 0) {
                break;
            }
            // Switch over to the second source with its own key.
            INPUT_STRING = "";
            INPUT_STRING_LEN = INPUT_STRING.length();
            // The second source starts with a fixed first chunk length of 6 and uses its own key,
            // set on the next line.
            CURRENT_OFFSET_AMOUNT = 6;
            CURRENT_OFFSET_POINTER = -1;
            STRINGMANIP_DECODE_KEY = 110;
            DECODE_STATE_TRACKER = 0;
        }
        STRINGS = strings;
    }
    private static final String[] STRINGS;
}
