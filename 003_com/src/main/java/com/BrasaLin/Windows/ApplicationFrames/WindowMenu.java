/*
 * Adds a menu to the given menu bar and handles every click on it, since it is the single
 * ActionListener for all of its items. The layout type read from shared application data decides
 * which close and layout items exist. Mode items reflect the current value of p (0, -1 or -2), and
 * a checkbox mirrors a boolean user preference. Layout and mode clicks only store int preferences
 * and flush them. Close and show clicks are passed to the shared component manager.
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

public class WindowMenu implements ActionListener{

	protected JMenu menu;

	/**
	 * Items that the current layout does not create stay null. actionPerformed compares event
	 * sources by identity, so a null item never matches a click.
	 */
	protected JMenuItem splitLayoutItem;
	protected JMenuItem tabbedLayoutItem;
	protected JMenuItem closeAllItem;
	protected JMenuItem closeSelectedItem;
	protected JMenuItem showItem;
	
	protected JMenuItem closeLeftItem;
	protected JMenuItem closeAllLeftItem;
	
	protected JMenuItem closeRightItem;
	protected JMenuItem closeAllRightItem;
	
	protected JMenuItem defaultModeItem;
	protected JMenuItem modeOneItem;
	protected JMenuItem modeTwoItem;
	
	protected JCheckBoxMenuItem rememberCheckBox;

	private static final String[] labels;

	// The labels are stored packed and XOR-masked; they are unpacked once when the class loads.
	static{
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 6;
		int index = -1;
		int key = 8;
		boolean secondPart = false;
		while(true){
			index++;
			char[] chars = packed.substring(index, index + segmentLength).toCharArray();
			for(int pos = 0; pos < chars.length; pos++){
				int mask;
				switch(pos % 7){
					case 0:
						mask = 87;
						break;
					case 1:
						mask = 80;
						break;
					case 2:
						mask = 45;
						break;
					case 3:
						mask = 44;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 125;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			index += segmentLength;
			if(index < packedLength){
				segmentLength = packed.charAt(index);
				continue;
			}
			if(secondPart){
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = 27;
			index = -1;
			key = 66;
			secondPart = true;
		}
		labels = decoded;
	}
	
	public WindowMenu(JMenuBar menuBar){
		// The checkbox is created outside the try, so actionPerformed can compare against it even
		// if the rest of construction fails.
		menu = new JMenu(labels[0]);
		rememberCheckBox = new JCheckBoxMenuItem(labels[26]);
		try{
			int type = SharedApplicationData.singleton().windowLayout();
			
			menuBar.add(menu);
			
			// Layout x gets close-selected and close-all, and layout z gets the four directional
			// close items. Layout y gets no close items, so the menu starts with the show item.
			if(type == SharedApplicationData.x){
				closeSelectedItem = createMenuItem(menu, labels[4]);
				closeAllItem = createMenuItem(menu, labels[20]);
				menu.addSeparator();
			}
			
			if(type == SharedApplicationData.z){
				closeLeftItem = createMenuItem(menu, labels[5]);
				closeRightItem = createMenuItem(menu, labels[12]);
				closeAllLeftItem = createMenuItem(menu, labels[9]);
				closeAllRightItem = createMenuItem(menu, labels[23]);
			}

			showItem = createMenuItem(menu, labels[7]);
			menu.addSeparator();

			// Each layout offers the others. For example, in layout x only tabbedLayoutItem
			// exists, and clicking it stores z; in layout z, splitLayoutItem stores x; layout y
			// offers both.
			if(type == SharedApplicationData.x){
				tabbedLayoutItem = createMenuItem(menu, labels[16]);
			}
			
			if(type == SharedApplicationData.y){
				splitLayoutItem = createMenuItem(menu, labels[10]);
				tabbedLayoutItem = createMenuItem(menu, labels[11]);
			}
			
			if(type == SharedApplicationData.z){
				splitLayoutItem = createMenuItem(menu, labels[25]);
			}
			
			// The preference read has its own try, so a failure here drops only the separator and
			// checkbox while the mode items are still built.
			try{
				Preferences pref = Preferences.userRoot();
				boolean b = pref.getBoolean(labels[3], true);
				menu.addSeparator();
				rememberCheckBox.addActionListener(this);
				menu.add(rememberCheckBox);
				rememberCheckBox.setState(b);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			menu.addSeparator();
			defaultModeItem = createMenuItem(menu, labels[17]);
			modeOneItem = createMenuItem(menu, labels[21]);
			modeTwoItem = createMenuItem(menu, labels[13]);
			
			// The item for the active mode gets alternate text and is marked selected. If p holds
			// any other value, every mode item keeps its normal text and none is selected.
			if(SharedApplicationData.singleton().p == 0){
				defaultModeItem.setText(labels[8]);
			}
			
			if(SharedApplicationData.singleton().p == -1){
				modeOneItem.setText(labels[14]);
			}
			
			if(SharedApplicationData.singleton().p == -2){
				modeTwoItem.setText(labels[22]);
			}
			
			defaultModeItem.setSelected(SharedApplicationData.singleton().p == 0);
			modeOneItem.setSelected(SharedApplicationData.singleton().p == -1);
			modeTwoItem.setSelected(SharedApplicationData.singleton().p == -2);
			
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}

	}
	
	/**
	 * Registers this object as the listener and returns the item. On failure it reports the
	 * exception and returns null. A null mode item would make the text and selection calls above
	 * throw into the constructor's handler.
	 */
	protected JMenuItem createMenuItem(JMenu menu, String label){
		try{
			JMenuItem item = new JMenuItem(label);
			menu.add(item);
			item.addActionListener(this);

			return item;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent event){
		try{
			// Flips the stored boolean and mirrors it in the checkbox. The early return skips the
			// preference flush and the manager lookup below.
			if(event.getSource() == rememberCheckBox){
				Preferences pref = Preferences.userRoot();
				boolean b = pref.getBoolean(labels[19], true);
				pref.putBoolean(labels[3], !b);
				pref.sync();
				rememberCheckBox.setState(!b);
				return;
			}
			
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			Preferences p = Preferences.userRoot();
			
			 // Each layout or mode item writes a single int preference. modeOneItem and
			 // modeTwoItem share one key, so the last choice wins; choosing mode two stores -2.
			 // The sync and flush below run on every non-checkbox click, including close clicks.
			 if(event.getSource() == splitLayoutItem){
				 p.putInt(labels[6], SharedApplicationData.x);
			}
			 if(event.getSource() == tabbedLayoutItem){
				 p.putInt(labels[1], SharedApplicationData.z);
			}
			 if(event.getSource() == defaultModeItem){
				 p.putInt(labels[15], 0);
			}
			 if(event.getSource() == modeOneItem){
				 p.putInt(labels[2], -1);
			}
			 if(event.getSource() == modeTwoItem){
				 p.putInt(labels[2], -2);
			}
			 
			p.sync();
			p.flush();

			// This else-if chain makes at most one manager call per click. showItem identifies the
			// pane to show by the class name of InfoTabbedPane.
			if(event.getSource() == closeSelectedItem){
				manager.closeSelectedComponent();
			}
			else if(event.getSource() == closeAllItem){
				manager.closeAllComponents();
			}
			else if(event.getSource() == closeLeftItem){
				manager.closeLeftSelectedComponent();
			}
			else if(event.getSource() == closeRightItem){
				manager.closeRightSelectedComponent();
			}
			else if(event.getSource() == closeAllLeftItem){
				manager.closeAllLeftComponents();
			}
			else if(event.getSource() == closeAllRightItem){
				manager.closeAllRightComponents();
			}
			else if(event.getSource() == showItem){
			    String className = InfoTabbedPane.class.getName();
				manager.showComponent(className, labels[24], labels[18], false);
			}
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}

	}

}
