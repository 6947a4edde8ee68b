/*
 * Builds a vertical panel for the current project's SEG-Y volume, holding a two-tab pane: one tab
 * shows a StackPanel over the volume, the other a database table view in stack-trace-table mode.
 * The constructor opens the volume by the project's label and builds both tabs from it and its
 * database. Tab titles and the table name come from a static string table filled when the class
 * loads.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionMode;
import com.BrasaLin.Volume.ProjectVolume;
import com.BrasaLin.Volume.SegyVolume;
import com.BrasaLin.Windows.JDBC.DatabaseTabbedPane;

import javax.swing.JTabbedPane;

public class StackTabWidget extends LinearLayoutWidget {
	
	protected SegyVolume volume;
	
	protected JTabbedPane tabs;
	protected DatabaseTabbedPane stackTable;
	protected StackPanel stackPanel;
	
//=================================================================	
	public StackTabWidget() {
		super(Direction.Vertical, 0, null);
		
		tabs = new JTabbedPane();
		
		try {
			String label = ProjectVolume.getInstance().label;
			volume = new SegyVolume(label);
			
			// The pane joins the layout before the volume-dependent tabs are built.
			addComponent(tabs,10);
			
			DatabaseAccess database = volume.getDatabase();
			stackTable = new DatabaseTabbedPane(database, strings[2], RefractionMode.StackTraceTable);
			
			stackPanel = new StackPanel(volume);
			
			tabs.addTab(strings[0], stackPanel);
			tabs.addTab(strings[1], stackTable);
		} catch (Exception e) {
			// Failures are only reported, so the widget still exists with null fields.
			ExceptionMonitor.add(e);
		}
	}
	
	//=============================================================
	private static final String [] strings;
	
	// decodes the packed string table
	static
		{
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\b';
		int position = -1;
		while (true)
			{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
				{
				int mask;
				switch (k % 7)
					{
					case 0: mask = 21; break;
					case 1: mask = 97; break;
					case 2: mask = 62; break;
					case 3: mask = 2; break;
					case 4: mask = 92; break;
					case 5: mask = 64; break;
					default: mask = 8; break;
					}
				// Each character is XORed with a fixed key combined with one of seven masks chosen
				// by position mod 7.
				chars[k] = (char) (chars[k] ^ (119 ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			// The character after each chunk gives the next chunk's length.
			if ((position += chunkLength) < packedLength)
				{
				chunkLength = packed.charAt(position);
				continue;
				}
			break;
			}
		strings = decoded;
		}

}
