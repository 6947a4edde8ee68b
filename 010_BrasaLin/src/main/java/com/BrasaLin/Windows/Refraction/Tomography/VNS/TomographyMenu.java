/*
 * Adds one menu with three items to the given menu bar, with a separator before the third, and
 * opens a window when an item is chosen. Each item is registered with this object as its listener.
 * actionPerformed compares the event source with the stored item fields to pick StaticsSettings,
 * StaticsCorrection or TomographyFrame, and asks the shared component manager to show that class
 * by name. Labels come from a strings table built once in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
{

	protected JMenu menu;
	protected JMenuItem firstItem;
	protected JMenuItem thirdItem;
	protected JMenuItem secondItem;
	
	public TomographyMenu( JMenuBar menuBar ) 
	{
		String[] asString = strings;
		
		menu = new JMenu( asString[ 4 ] );
		
		try
		{
			// If adding fails, the exception is reported and no items are created, leaving all
			// three item fields null.
			menuBar.add( menu );
			
			firstItem = createItem( menu, asString[ 1 ] );
			
			secondItem = createItem( menu, asString[ 6 ] );
			
			menu.addSeparator();
			
			thirdItem = createItem( menu, asString[ 7 ] );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}

	/**
	 * Returns null when creating or adding the item throws, after reporting the exception.
	 */
	protected JMenuItem createItem( JMenu menu, String menuItemName )
	{
		try
		{
			JMenuItem mi = new JMenuItem( menuItemName );
			menu.add( mi );
			// Registering this object routes the item's clicks to actionPerformed.
			mi.addActionListener( this );
			
			return mi;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
		
		return null;
	}
	
	@Override
	public void actionPerformed( ActionEvent e )
	{
		try
		{
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			
			// Items are matched by identity, so branch order does not matter, and an event from
			// any other source shows nothing.
			if ( e.getSource() == firstItem )
			{
				String[] asString = strings;
				
				// The class name selects the component. The two texts and the flag are passed to
				// the manager as they are.
				manager.showComponent( StaticsSettings.class.getName(), asString[ 2 ], asString[ 4 ], true );
			}
			else if ( e.getSource() == thirdItem )
			{
				String[] asString = strings;
				
				manager.showComponent( TomographyFrame.class.getName(), asString[ 5 ], asString[ 3 ], true );
			}
			else if ( e.getSource() == secondItem )
			{
				String[] asString = strings;
				
				manager.showComponent( StaticsCorrection.class.getName(), asString[ 0 ], asString[ 8 ], true );
			}
		}
		catch ( Exception x )
		{
			ExceptionMonitor.add( x );
		}
	}
	
	private static final String[] strings;
	
	// Decodes the menu texts from two encoded blocks
	static
	{
		// Uses the same scheme as the StaticsCorrection initializer, with its own bases, first
		// lengths and seven keys, and fills nine entries.
		String[] as = new String[ 9 ];
		int count = 0;
		String data = "";
		boolean firstPart = true;
		int base = 39;
		int length = 19;
		int pos = -1;
		
		for ( ;; )
		{
			pos++;
			char[] cs = data.substring( pos, pos + length ).toCharArray();
			
			for ( int l = 0; l < cs.length; l++ )
			{
				int key;
				switch ( l % 7 )
				{
				case 0:
					key = 64;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 29;
					break;
				case 4:
					key = 40;
					break;
				case 5:
					key = 86;
					break;
				default:
					key = 79;
					break;
				}
				cs[ l ] = ( char ) ( cs[ l ] ^ ( base ^ key ) );
			}
			
			as[ count++ ] = new String( cs ).intern();
			
			pos += length;
			if ( pos < data.length() )
			{
				// The separator character gives the next segment's length.
				length = data.charAt( pos );
			}
			else if ( firstPart )
			{
				firstPart = false;
				data = "";
				base = 85;
				length = 26;
				pos = -1;
			}
			else
			{
				break;
			}
		}
		
		strings = as;
	}
}
