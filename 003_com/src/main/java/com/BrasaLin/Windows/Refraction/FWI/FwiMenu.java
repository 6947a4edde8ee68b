package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyDelayTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** Menu to deal with the FWI window menu items.
 * 
 */
public class FwiMenu 
    implements ActionListener
{
    /** Menu with our items */
    protected JMenu menu;
    
    /** First menu item */
    protected JMenuItem firstItem;
    /** Second menu item */
    protected JMenuItem secondItem;
    
    /** Labels for the menus. */
    private static final String[] labels;
    
    public FwiMenu( JMenuBar menuBar )
    {
        menu = new JMenu( labels[5] );
        
        try
        {
            menuBar.add( menu );
            
            firstItem = createItem( menu, labels[0] );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }        
    }
    
    /** Create an item, add it to a menu and listen to its actions.
     * 
     * @param menu Menu to add the item to.
     * @param name Name of the item.
     * @return The menu item.
     */
    protected JMenuItem createItem( JMenu menu, String name )
    {
        try
        {
            JMenuItem item = new JMenuItem( name );
            menu.add( item );
            item.addActionListener( this );
            
            return item;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
        
        return null;
    }
    
    /** Handle the menu actions
     * 
     * @param ev Event from the menu.
     */
    @Override
    public void actionPerformed( ActionEvent ev )
    {
        try
        {
            // Grab the singleton component manager.
            IComponentManager cManager = SharedApplicationData.singleton().getComponentManager();
            
            if( ev.getSource() == firstItem )
                cManager.showComponent( FwiRefractionPanel.class.getName(), labels[2], labels[4], true );
            else if( ev.getSource() == secondItem )
                cManager.showComponent( TomographyDelayTool.class.getName(), labels[1], labels[3], true );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }    

    /** Undo the XOR scrambling of one string of the table. */
    private static String unscramble( String chunk, int seed )
    {
        char[] chars = chunk.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch( i % 7 )
            {
                case 0: key = 43; break;
                case 1: key = 6; break;
                case 2: key = 6; break;
                case 3: key = 89; break;
                case 4: key = 34; break;
                case 5: key = 123; break;
                default: key = 62; break;
            }
            chars[i] = (char)( chars[i] ^ ( seed ^ key ) );
        }
        return new String( chars ).intern();
    }

    // Decode the string table: two length-prefixed blocks, each with its own seed.
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u001a';
        int pos = -1;
        int seed = 97;
        boolean secondBlock = false;
        while( true )
        {
            pos++;
            String chunk = data.substring( pos, pos + chunkLength );
            decoded[count++] = unscramble( chunk, seed );
            if( ( pos += chunkLength ) < dataLength )
            {
                chunkLength = data.charAt( pos );
                continue;
            }
            if( secondBlock )
                break;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            pos = -1;
            seed = 39;
            secondBlock = true;
        }
        labels = decoded;
    }
}
