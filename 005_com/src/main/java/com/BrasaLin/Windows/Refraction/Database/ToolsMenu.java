package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import com.BrasaLin.Action.Sort.SparseCmpGatherSort;
import com.BrasaLin.Action.Sort.TraceSortAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.MultiFieldDialog;

public class ToolsMenu implements ActionListener {
	
	protected JMenu menu;
	
	protected JMenuItem loadItem;
	protected JMenuItem newItem;
	protected JMenuItem saveItem;
	protected JMenuItem sortItem;
	protected JMenuItem clearItem;
	
	private static final String[] STRINGS;
	
	static {
		String[] strings= new String[15];
		int count= decodeStrings(strings, 0, "", '\u0019', 97);
		decodeStrings(strings, count, "", '\u0006', 13);
		STRINGS= strings;
	}
	
	public ToolsMenu(JMenuBar menubar) {
		this.menu= new JMenu(STRINGS[4]);
		
		try {
			menubar.add(this.menu);
						
			if(RefractionContext.getContext().supportsExtendedTools()) {
				this.newItem= this.addMenuItem(menu, STRINGS[6]);
				this.saveItem= this.addMenuItem(menu, STRINGS[7]);
				
				this.menu.addSeparator();
				
				this.loadItem= this.addMenuItem(menu, STRINGS[14]);

				
				this.menu.addSeparator();
			}
			
			this.sortItem= this.addMenuItem(menu, STRINGS[10]);
			
			this.clearItem= this.addMenuItem(menu, STRINGS[11]);
			
			this.menu.addSeparator();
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
			
			if(event.getSource() == this.loadItem) {
				MultiFieldDialog dialog= new MultiFieldDialog(
						null, 
						STRINGS[0],
						STRINGS[12],
						STRINGS[8],
						STRINGS[9],
						STRINGS[5]
				);
				
				dialog.showMessage(STRINGS[1]);

				if(dialog.confirmed == false)
					return;
				
				SparseCmpGatherSort sgs= new SparseCmpGatherSort();
				
				sgs.inlineStep= dialog.getFieldDouble(0, 2000, 200, 12000);
				sgs.crosslineStep= dialog.getFieldDouble(1, 100, 25, 2000);
				sgs.minOffset= dialog.getFieldDouble(2, 0, 0, 50000);
				sgs.maxOffset= dialog.getFieldDouble(3, 20000, 0, 50000);
				
				RefractionContext.getContext().addJob(sgs);
			}
			
			if(event.getSource() == this.saveItem) {
				RefractionContext.getContext().saveRecords();
			}
			else if(event.getSource() == this.clearItem) {
				RefractionContext.getContext().clearRecords();
			}
			else if(event.getSource() == this.sortItem) {
				TraceSortAction tsa= new TraceSortAction(STRINGS[3], null);

				RefractionContext.getContext().addJob(tsa);

				RefractionContext.getContext().execute();
			}
			else if(event.getSource() == this.newItem) {
				TraceSortAction tsa= new TraceSortAction(STRINGS[13], STRINGS[2]);

				RefractionContext.getContext().addJob(tsa);

				RefractionContext.getContext().execute();
			}
		} catch (Exception e) {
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
			return 107;
		case 1:
			return 77;
		case 2:
			return 100;
		case 3:
			return 95;
		case 4:
			return 8;
		case 5:
			return 49;
		default:
			return 75;
		}
	}
}
