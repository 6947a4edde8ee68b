/*
 * Adds a menu with one item to a Swing menu bar. When that item is chosen, the application's
 * component manager is asked to show the component registered under GliCounter's class name, using
 * a title from the static strings table. The class also keeps a static RefractionSession array
 * that the static initializer sets to three empty slots while it builds that strings table.
 */
package com.BrasaLin.Windows.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.GLI.GliCounter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class GliMenu implements ActionListener {
	
	/**
	 * Initialized from the static strings table, which already exists at this point because static
	 * initialization finishes before any instance is built.
	 */
	protected JMenu menu = new JMenu(strings[1]);
	protected JMenuItem item;
	protected boolean enabled = true;

    public GliMenu(JMenuBar menuBar) {        
    	try {
	        // add this menu to the menubar, but disable
	        // it if necessary
            menuBar.add(menu);
	        // enabled is checked after the menu has been added, so a disabled menu still appears
	        // on the bar.
	        if(!enabled) menu.setEnabled(false);
	    	
	    	item = addItem(menu, strings[2]);
    	} catch (Exception e) {ExceptionMonitor.add(e);} 
    }
    
    /**
     * Returns null after reporting a failure; the constructor stores whatever comes back in item.
     */
    protected JMenuItem addItem(JMenu menu, String text) {
		try {
	        JMenuItem item = new JMenuItem(text);
	        menu.add(item);
	        item.addActionListener(this);
	        
	        return item;
		} catch (Exception e) {ExceptionMonitor.add(e);}
		
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			SharedApplicationData instance = SharedApplicationData.singleton();
			final IComponentManager manager = instance.getComponentManager();
			
			// Only the stored item reacts. The same string is passed twice and the creation flag
			// is always true.
			if(e.getSource() == item) {
				final boolean canCreate = true;
				
				manager.showComponent(GliCounter.class.getName(), strings[0],
					strings[0], canCreate);
			}
		} catch (Exception E) {ExceptionMonitor.add(E);}
	}
	
	/**
	 * Shared by every instance. The static block below sets it to an array of three slots, all
	 * null.
	 */
	static private RefractionSession[] components;
	
	static public void setComponents(RefractionSession[] a) {
		components = a;
	}
	
	static public RefractionSession[] getComponents() {
		return components;
	}
	
	// XORs each character with the key and a position-dependent mask
	private static char[] decodeChars(String source, int start, int count, int key) {
		char[] chars = source.substring(start, start + count).toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			// The mask repeats every seven characters and is XORed with the key before it is
			// applied.
			switch (n % 7) {
			case 0:
				mask = 49;
				break;
			case 1:
				mask = 76;
				break;
			case 2:
				mask = 2;
				break;
			case 3:
				mask = 66;
				break;
			case 4:
				mask = 14;
				break;
			case 5:
				mask = 118;
				break;
			default:
				mask = 73;
				break;
			}
			chars[n] = (char) (chars[n] ^ (key ^ mask));
		}
		return chars;
	}
	
	private static final String[] strings;
	
	static {
		{
			String[] values = new String[3];
			int j = 0;
			String k = "";
			char l = 3;
			int i = -1;
			setComponents(new RefractionSession[3]);
			// Decodes blocks whose lengths are read from the source until the read position
			// reaches its end, filling the three entries in order.
			do {
				values[j++] = new String(decodeChars(k, ++i, l, 114)).intern();
				if ((i += l) >= k.length())
					break;
				l = k.charAt(i);
			} while (true);
	
			strings = values;
		}
	};
}
