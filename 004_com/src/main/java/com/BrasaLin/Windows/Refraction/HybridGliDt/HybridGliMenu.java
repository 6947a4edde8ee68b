package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliCreateAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridGliMenu implements ActionListener {
	protected	JMenu		menu;
	protected	JMenuItem	aboutItem;
	protected	JMenuItem	newItem;
	protected	JMenuItem	componentItem;
	
	
	//================================================================================
	public HybridGliMenu(JMenuBar menuBar) {
		menu	= new JMenu(strings[2]);
		
		try {
			menuBar.add(menu);
			
			componentItem	= addMenuItem(menu, strings[14]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	protected JMenuItem addMenuItem(JMenu menu, String name) {
		JMenuItem		item;
		
		try {
			item	= new JMenuItem(name);
			menu.add(item);
			item.addActionListener(this);
			
			return(item);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return(null);
	}
	//================================================================================
	@Override
	public void actionPerformed(ActionEvent e) {
		IComponentManager	componentManager;
		
		try {
			componentManager	= SharedApplicationData.singleton().getComponentManager();
			
			if (e.getSource() == componentItem) {
				componentManager.showComponent(HybridGliManagerPane.class.getName(), strings[12], strings[7], true);
			} else if (e.getSource() == newItem) {
				createNewItem();
			} else if (e.getSource() == aboutItem) {
				showAbout();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	protected void createNewItem() {
		String				name, path;
		HybridGliCreateAction	action;
		ParameterTree		param;
		RefractionContext	context;
		
		try {
			name	= JOptionPane.showInputDialog(null, strings[4], strings[11], JOptionPane.PLAIN_MESSAGE);
			
			if (name == null)
				return;
			
			if (name.length() < 1)
				return;
			
			name	= Tools_Strings.removeSpace(name);
			if (name.length() < 1)
				return;
			
			context	= RefractionContext.getInstance();
			
			path	= context.getBasePath() + "" + name;
			if (Tools_FileSystem.exists_path(path)) {
				JOptionPane.showMessageDialog(null, strings[9], strings[0], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			action	= new HybridGliCreateAction();
			param	= action.parameters;
			
			param.bool_put(strings[5], false);
			param.bool_put(strings[6], false);
			param.string_put(strings[10], name);
			
			context.executeAction(action);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	//================================================================================
	protected void showAbout() {
		JDialog			dlg;
		JOptionPane	 	pane;
		String			msg;
		
		try {
			msg		  = strings[8];
			msg		 += strings[1];
			msg		 += strings[13];
			
			pane	= new JOptionPane();
			pane.setMessage(msg);
			pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			dlg		= pane.createDialog(null, strings[3]);
			dlg.setVisible(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	
	//================================================================================
	
	
	private static final String[] strings = decodeStrings();

	private static String[] decodeStrings() {
		final String[]		t	= new String[15];
		int					j	= 0;

		j	= decodeSegment(t, j, "", '\u001b', 107);
		decodeSegment(t, j, "", '\u0007', 41);

		return t;
	}
	//================================================================================
	// Each chunk of the segment is followed by a char holding the next chunk's length.
	private static int decodeSegment(String[] t, int j, String s, char c, int d) {
		int		p	= -1, l = s.length();

		do {
			p++;
			t[j++]	= new String(decode(s.substring(p, p + c).toCharArray(), d)).intern();

			p	+= c;
			if (p < l)
				c	= s.charAt(p);
		} while (p < l);

		return j;
	}
	//================================================================================
	private static char[] decode(char[] b, int d) {
		int		q;

		for (int b0 = b.length, i = 0; b0 > i; i++)
			b[i]	^= d ^ ((q = i % 7) == 0 ? 'J' : q == 1 ? 'x' : q == 2 ? 
					'H' : q == 3 ? '\002' : q == 4 ? 'U' : q == 5 ? '\037' : '<');
		return b;
	}
	//================================================================================
	//================================================================================
	//================================================================================
}
