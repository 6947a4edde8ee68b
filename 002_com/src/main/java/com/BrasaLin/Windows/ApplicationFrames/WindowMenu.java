/*
 * Builds a window-management menu, adds it to the given menu bar, and acts as the single
 * ActionListener for every item in it. The constructor picks which close and layout items to
 * create from the application's current window layout. The arrangement items and a checkbox backed
 * by user preferences are added whatever the layout. A click either toggles that preference,
 * writes a layout choice to the user preferences root, or passes a close or show request to the
 * shared component manager.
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

public class WindowMenu
implements ActionListener
{
    
    protected JMenu menu;
    /**
     * Item fields that the current layout does not create stay null. actionPerformed compares the
     * event source to them by identity, so a null field never matches a click.
     */
    protected JMenuItem firstLayoutItem;
    protected JMenuItem secondLayoutItem;
    protected JMenuItem closeAllItem;
    protected JMenuItem closeSelectedItem;
    protected JMenuItem newWindowItem;
    protected JMenuItem closeLeftItem;
    protected JMenuItem closeAllLeftItem;
    protected JMenuItem closeRightItem;
    protected JMenuItem closeAllRightItem;
    protected JMenuItem singleLayoutItem;
    protected JMenuItem cascadeLayoutItem;
    protected JMenuItem tileLayoutItem;
    protected JCheckBoxMenuItem preferenceCheckBox;
    
    /**
     * Decoded menu texts and preference keys. The constructor and actionPerformed pick entries by
     * fixed index, so the order the static block produces must not change.
     */
    private static final String[] labels;

    // Labels are stored encoded and decoded chunk by chunk when the class is loaded
    static
    {
        // One string is stored per decoded chunk across both passes, so the chunks must add up to
        // exactly 27 entries.
        String[] decoded = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0011';
        int position = -1;
        int key = 29;
        boolean secondPart = false;
        while ( true )
        {
            position++;
            // position starts at -1 and is incremented before each chunk, which steps over the
            // length character that comes before every chunk after the first.
            char[] chars = encoded.substring( position , position + chunkLength ).toCharArray();
            for ( int index = 0 ; index < chars.length ; index++ )
            {
                int mask;
                switch ( index % 7 )
                {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 59;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                // Each char is XORed with the pass key combined with a mask that repeats every 7
                // characters; for example, index 8 of the first pass uses mask 50, giving 29 ^ 50
                // = 47.
                chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
            }
            decoded[count++] = new String( chars ).intern();
            // If another length character lies inside the text, its value becomes the next chunk
            // length; otherwise this pass ends.
            if ( ( position += chunkLength ) < encodedLength )
            {
                chunkLength = encoded.charAt( position );
                continue;
            }
            // The second pass restarts at -1 with its own text, first chunk length and key, and
            // once it ends the loop stops.
            if ( secondPart ) break;
            secondPart = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u001e';
            position = -1;
            key = 61;
        }
        labels = decoded;
    }

    public WindowMenu( JMenuBar menuBar )
    {
        super();
        
        // These are created before the try, so both fields are set even if reading the layout
        // fails.
        menu = new JMenu( labels[22] );
        preferenceCheckBox = new JCheckBoxMenuItem( labels[24] );
        try
        {
            int layout = SharedApplicationData.singleton().windowLayout();
            menuBar.add( menu );
            // Only items for the matching layout constant are created. For layout x the menu gets
            // close-selected, close-all, a separator, new-window, a separator and the second
            // layout item, then the shared items below.
            if ( layout == SharedApplicationData.x )
            {
                closeSelectedItem = createMenuItem( menu, labels[5] );
                closeAllItem = createMenuItem( menu , labels[0] );
                menu.addSeparator();
            }
            if ( layout == SharedApplicationData.z )
            {
                closeLeftItem = createMenuItem( menu , labels[9] );
                closeRightItem = createMenuItem( menu , labels[26] );
                closeAllLeftItem = createMenuItem( menu , labels[1] );
                closeAllRightItem = createMenuItem( menu , labels[15] );
            }
            newWindowItem = createMenuItem( menu , labels[8] );
            menu.addSeparator();
            if ( layout == SharedApplicationData.x ) secondLayoutItem = createMenuItem( menu , labels[3] );
            if ( layout == SharedApplicationData.y )
            {
                firstLayoutItem = createMenuItem( menu , labels[20] );
                secondLayoutItem = createMenuItem( menu , labels[23] );
            }
            if ( layout == SharedApplicationData.z )
            {
                firstLayoutItem = createMenuItem( menu , labels[6] );
            }
            // The inner try keeps a preferences failure from skipping the arrangement items added
            // after it. A missing key reads as true.
            try
            {
                Preferences preferences = Preferences.userRoot();
                boolean showTree = preferences.getBoolean( labels[11] , true );
                menu.addSeparator();
                preferenceCheckBox.addActionListener( this );
                menu.add( preferenceCheckBox );
                // The state is set after the listener is attached; in Swing setState does not fire
                // an action event, so this does not trigger the toggle.
                preferenceCheckBox.setState( showTree );
            } catch ( Exception ex )
            {
                ex.printStackTrace();
            }
            menu.addSeparator();
            singleLayoutItem = createMenuItem( menu , labels[25] );
            cascadeLayoutItem = createMenuItem( menu , labels[17] );
            tileLayoutItem = createMenuItem( menu , labels[18] );
            // p decides which arrangement item is relabeled and marked selected: 0 for single, -1
            // for cascade, -2 for tile. Any other value leaves all three unselected with their
            // default texts.
            if ( SharedApplicationData.singleton().p          == 0 ) singleLayoutItem.setText( labels[13] );
            if ( SharedApplicationData.singleton().p          == -1 ) cascadeLayoutItem.setText( labels[7] );
            if ( SharedApplicationData.singleton().p          == -2 ) tileLayoutItem.setText( labels[16] );
            singleLayoutItem.setSelected( SharedApplicationData.singleton().p == 0 );
            cascadeLayoutItem.setSelected( SharedApplicationData.singleton().p == -1 );
            tileLayoutItem.setSelected( SharedApplicationData.singleton().p == -2 );
        } catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    
    
    /**
     * Adds a new item to the given menu with this object as its listener. On failure the exception
     * is recorded and null is returned.
     */
    protected JMenuItem createMenuItem( JMenu menu , String name )
    {
        try
        {
            JMenuItem item = new JMenuItem( name );
            menu.add( item );
            item.addActionListener( this );
            return item;
        } catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
        try
        {
            // The checkbox flips the stored boolean, writes it back and mirrors the new value in
            // the checkbox. It returns before any layout write or close action.
            if ( event.getSource() == preferenceCheckBox )
            {
                Preferences preferences = Preferences.userRoot();
                boolean treeShown = preferences.getBoolean( labels[10] , true );
                preferences.putBoolean( labels[10] , !treeShown );
                preferences.sync();
                preferenceCheckBox.setState( !treeShown );
                return;
            }
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
            Preferences preferences = Preferences.userRoot();
            // Layout choices are stored before the close actions are checked, and sync and flush
            // run for every non-checkbox click, including close and new-window. Cascade and tile
            // share one key, storing -1 or -2.
            if ( event.getSource() == firstLayoutItem ) preferences.putInt( labels[19] , SharedApplicationData.x );
            if ( event.getSource() == secondLayoutItem ) preferences.putInt( labels[21] , SharedApplicationData.z );
            if ( event.getSource() == singleLayoutItem ) preferences.putInt( labels[14] , 0 );
            if ( event.getSource() == cascadeLayoutItem ) preferences.putInt( labels[2] , -1 );
            if ( event.getSource() == tileLayoutItem ) preferences.putInt( labels[2] , -2 );
            preferences.sync();
            preferences.flush();
            if ( event.getSource() == closeSelectedItem )
            {
                manager.closeSelectedComponent();
                return;
            }
            if ( event.getSource() == closeAllItem )
            {
                manager.closeAllComponents();
                return;
            }
            // These four do not return, but no later branch can match their source.
            if ( event.getSource() == closeLeftItem ) manager.closeLeftSelectedComponent();
            if ( event.getSource() == closeRightItem ) manager.closeRightSelectedComponent();
            if ( event.getSource() == closeAllLeftItem ) manager.closeAllLeftComponents();
            if ( event.getSource() == closeAllRightItem ) manager.closeAllRightComponents();
            if ( event.getSource() == newWindowItem )
            {
                // Asks the manager to show a HelpTabbedPane, named by its class name, with two
                // decoded texts and false as the last argument.
                manager.showComponent( HelpTabbedPane.class.getName() , labels[12] , labels[4] , false );
                return;
            }
        } catch ( Exception ex )
        {
            // Failures are recorded in ExceptionMonitor instead of leaving the event handler.
            ExceptionMonitor.add( ex );
            return;
        }
    }
}
