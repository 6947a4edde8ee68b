/*
 * Paints table cells as a button labelled with the cell's text, reusing this one instance for
 * every cell. Selected rows take the table's selection colors. Other rows take the table
 * foreground and a UIManager background looked up under backgroundKey, which is built once in the
 * static block.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class ButtonRenderer extends JButton implements TableCellRenderer
{
	public ButtonRenderer()
	{
		super();
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			// Unlike the foreground, the background comes from the look and feel rather than from
			// the table.
			setBackground(UIManager.getColor(backgroundKey));
		}

		// A null value shows an empty button.
		setText((value == null) ? "" : value.toString());

		return this;
	}

	private static final String backgroundKey;

	static
	{
		// Each character is XOR-ed with a key that repeats every seven positions; the key is
		// combined once with a fixed constant.
		char[] chars = "".toCharArray();

		// XOR-decodes the UI key
		for (int j = 0; j < chars.length; j++)
		{
			int mask;
			switch (j % 7)
			{
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 61;
					break;
				case 3:
					mask = 104;
					break;
				case 4:
					mask = 110;
					break;
				case 5:
					mask = 121;
					break;
				default:
					mask = 62;
					break;
			}
			chars[j] = (char)(chars[j] ^ (126 ^ mask));
		}

		backgroundKey = new String(chars).intern();
	}
}
