/*
 * Table cell editor for Color values, using a borderless button as the editor component. Clicking
 * the button opens a modal JColorChooser dialog seeded with the cell's colour.
 * getTableCellEditorComponent stores the cell value. actionPerformed both opens the dialog and
 * receives the dialog's OK action. getCellEditorValue returns whatever colour is stored when
 * editing stops.
 */
package com.BrasaLin.Windows.Shared;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	// Constructors
	public ColorEditor()
	{
		try
		{
			// Initialize the dialog
			colorButton = new JButton();
			// The command comes from the static string table, which class initialisation fills
			// before any instance is built.
			colorButton.setActionCommand(strings[0]);
			colorButton.addActionListener(this);
			colorButton.setBorderPainted(false);

			colorChooser = new JColorChooser();
			// Modal dialog with this editor as its OK listener and no cancel listener, so only OK
			// changes the stored colour.
			colorDialog = JColorChooser.createDialog(colorButton, strings[1], true, colorChooser, this, null);
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ex.printStackTrace();
		}
	}

	// Action listeners
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Commands equal to strings[2] open the chooser; any other command, such as the
			// dialog's OK action, takes the else branch.
			if (strings[2].equals(e.getActionCommand()))
			{
				// Show the chooser for the current color
				colorButton.setBackground(color);
				colorChooser.setColor(color);
				// setVisible blocks until the modal dialog closes, so editing stops only after the
				// choice is made. On cancel, color still holds the cell's original value, and the
				// table gets that back.
				colorDialog.setVisible(true);
				fireEditingStopped();
			}
			else
			{
				// The chooser dialog was confirmed
				color = colorChooser.getColor();
			}
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ex.printStackTrace();
		}
	}

	// Access methods
	@Override
	public Object getCellEditorValue()
	{
		// Return color information
		return color;
	}

	// Public methods
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// Return the displayable component
		color = (Color) value;
		// The value must be a Color or null, or the cast throws; the same button is returned for
		// every cell.
		return colorButton;
	}

	// Protected data
	protected static final String actionCommand;

	// Editor state
	Color color;
	JButton colorButton;
	JColorChooser colorChooser;
	JDialog colorDialog;

	// Private constant strings
	private static final String[] strings;

	// Decode the constant strings
	static
	{
		// The offset++ at the top of the loop steps over each length character before its part is
		// read, and the first part's length is set here beforehand. Each character is XORed with
		// 81 combined with a key chosen by its position modulo 7.
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 4;
		int offset = -1;
		while (packedLength > 0)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 7)
				{
					case 0:
						key = 21;
						break;
					case 1:
						key = 58;
						break;
					case 2:
						key = 101;
						break;
					case 3:
						key = 34;
						break;
					case 4:
						key = 65;
						break;
					case 5:
						key = 17;
						break;
					default:
						key = 88;
						break;
				}
				chars[i] = (char) (chars[i] ^ (81 ^ key));
			}
			decoded[count++] = new String(chars).intern();

			// Each following part is prefixed by its length
			if ((offset += partLength) < packedLength)
			{
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
		actionCommand = strings[2];
	}
}
