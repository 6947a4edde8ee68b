package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import com.BrasaLin.Refraction.RefractionNotifier;

public class DatabaseMenu implements ActionListener{
	
	protected JMenu menu;
	protected JMenuItem openItem;
	protected JMenuItem closeItem;
	
	private static final String[] STRINGS;
	
	static {
		String[] strings= new String[4];
		int count= decodeStrings(strings, 0, "", '\u001b', 38);
		decodeStrings(strings, count, "", '\u000f', 13);
		STRINGS= strings;
	}
	
	public DatabaseMenu(JMenuBar menubar) {
		menu= new JMenu(STRINGS[1]);
		try {
			menubar.add(menu);
			
			openItem= addMenuItem(menu, STRINGS[3]);
			closeItem= addMenuItem(menu, STRINGS[0]);
		} 
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected JMenuItem addMenuItem(JMenu menu, String text) {
		try {
			JMenuItem item= new JMenuItem(text);
			menu.add(item);
			item.addActionListener(this);
			
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		return null;
	}
	
	@Override 
	public void actionPerformed(ActionEvent event) {
		try {
			SharedApplicationData.singleton().getComponentManager();
			
			if(event.getSource() == openItem || event.getSource() == closeItem) {
				SharedApplicationData.singleton().getParameterTree().bool_put(STRINGS[2], true);
				SharedApplicationData.singleton().saveParameterTree();
				
				RefractionNotifier.getInstance();
				RefractionNotifier.enabled= true;
			}
			
			if(event.getSource() == closeItem) {
				RefractionNotifier.getInstance().refresh();
			}
		} 
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	// Each chunk of the encoded text is followed by a char holding the length of the next chunk.
	private static int decodeStrings(String[] out, int count, String encoded, int length, int key)
	{
		int pos= 0;
		while(true) {
			char[] chars= encoded.substring(pos, pos + length).toCharArray();
			for(int i= 0; i < chars.length; i++) {
				chars[i]^= key ^ mask(i % 7);
			}
			out[count++]= new String(chars).intern();
			
			pos+= length;
			if(pos >= encoded.length())
				return count;
			
			length= encoded.charAt(pos);
			pos++;
		}
	}
	
	private static int mask(int index)
	{
		switch(index) {
		case 0:
			return 82;
		case 1:
			return 32;
		case 2:
			return 127;
		case 3:
			return 40;
		case 4:
			return 116;
		case 5:
			return 76;
		default:
			return 77;
		}
	}
}
