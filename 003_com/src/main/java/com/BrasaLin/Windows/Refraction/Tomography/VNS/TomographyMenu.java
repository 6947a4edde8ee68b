/*
 * Adds a menu with three items to a given menu bar and, when an item is chosen, asks the shared
 * component manager to show the window class tied to that item. The constructor builds the items
 * through createItem, which registers this object as each item's listener, and actionPerformed
 * matches the event source against the stored item fields to pick the class name and texts for
 * showComponent. Any failure is passed to ExceptionMonitor instead of being thrown, so the menu
 * can end up partly built.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
{
	protected JMenu menu;
	
	
	/**
	 * Kept so actionPerformed can tell items apart by identity; a field stays null if its item was
	 * never created.
	 */
	protected JMenuItem processingItem;
	protected JMenuItem tomographyItem;
	protected JMenuItem elevationItem;
	
	
	public TomographyMenu(JMenuBar rMenuBar) {
		super();
		
		
		menu = new JMenu(strings[8]);
		
		
		try {
			// If adding the menu throws, no items are created and all three item fields stay null.
			rMenuBar.add(menu);
			
			
			processingItem = createItem(menu, strings[4]);
			elevationItem = createItem(menu, strings[0]);
			
			menu.addSeparator();
			tomographyItem = createItem(menu, strings[1]);
			
			
		}
		
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	
	
	/**
	 * Returns null after reporting a failure; callers store that null, which then never matches an
	 * event source.
	 */
	protected JMenuItem createItem(JMenu rMenu, String rText) {
		try {
			JMenuItem item = new JMenuItem(rText);
			rMenu.add(item);
			item.addActionListener(this);
			
			
			return item;
		}
		
		
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return null;
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent rEvent) {
		try {
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			
			
			// Sources are compared by reference; an event from any other source does nothing.
			if (rEvent.getSource() == processingItem) {
				String c = ProcessingWindow.class.getName();
				
				
				// The same table entry is passed for both text arguments here, unlike the other
				// two branches.
				manager.showComponent(c, strings[2], strings[2], true);
			}
			
			else if (rEvent.getSource() == tomographyItem) {
				String c = TomographyWindow.class.getName();
				
				manager.showComponent(c, strings[5], strings[3], true);
			}
			
			else if (rEvent.getSource() == elevationItem) {
				String c = ElevationUpdater.class.getName();
				
				manager.showComponent(c, strings[6], strings[7], true);
			}
		}
		
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	
	
	
	
	private static final String[] strings;
	
	// Decodes the string table used for the menu texts and component titles.
	static {
		String[] _strings = new String[9];
		int _is = 0;
		String _string = "";
		int _il = "".length();
		char _im = '/';
		int _ij = -1;
		L1:
		while (true) {
			int _ik = 123;
			_ij++;
			String _s = _string.substring(_ij, _ij + _im);
			int _toState = -1;
			while (true) {
				char[] _outChars = _s.toCharArray();
				int _len = _outChars.length;
				for (int _c = 0; _len > _c; _c ++) {
					int _byte;
					switch (_c % 7) {
						case 0:
							_byte = 119;
							break;
						case 1:
							_byte = 112;
							break;
						case 2:
							_byte = 126;
							break;
						case 3:
							_byte = 46;
							break;
						case 4:
							_byte = 84;
							break;
						case 5:
							_byte = 105;
							break;
						default:
							_byte = 108;
					}
					_outChars[_c] = (char)(_outChars[_c] ^ (_ik ^ _byte));
				}
				String  _result = (new String(_outChars)).intern();
				switch (_toState) {
					case 0:
						_strings[_is++] = _result;
						_ij += _im;
						if (_ij < _il) {
							_im = _string.charAt(_ij);
							break;
						}
						// The array is published only once the loop has filled it, so every use of
						// strings depends on this initializer finishing.
						strings = _strings;
						break L1;
					default:
						_strings[_is ++] = _result;
						_ij += _im;
						if (_ij < _il) {
							_im = _string.charAt(_ij);
							continue L1;
						}
						_string = "";
						_il = "".length();
						_im = '\u0014';
						_ij = -1;
						break;
				}
				_ik = 65;
				_ij ++;
				_s = _string.substring(_ij, _ij + _im);
				_toState = 0;
			}
		}
	}
}
