/*
 * Paints job cells as a button showing the cell's text, reusing this one instance for every cell.
 * Selected rows take the table's selection colors. Other rows take the table foreground and a
 * background looked up in UIManager under colorKey, which the static block builds once by XOR-ing
 * each character with a key that repeats every seven positions.
 */
package com.BrasaLin.Job;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class KillButtonRenderer extends JButton implements TableCellRenderer
{
	public KillButtonRenderer()
	{
		super();
		setOpaque(true);
	}
	
	private static final String colorKey;
	
	// Decodes the packed UIManager color key
	static
	{
		char[] chars = "".toCharArray();
		for(int k = 0; k < chars.length; k++)
		{
			int mask;
			switch(k % 7)
			{
				case 0:
					mask = 120;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 39;
					break;
				case 4:
					mask = 93;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 30;
					break;
			}
			chars[k] = (char) (chars[k] ^ (122 ^ mask));
		}
		colorKey = new String(chars).intern();
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if(isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(UIManager.getColor(KillButtonRenderer.colorKey));
		}
		
		// A null value shows an empty button.
		setText((value == null) ? "" : value.toString());
		return this;
	}
}
