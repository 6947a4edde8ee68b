/*
 * Renders a Color cell by returning one opaque JLabel whose background is the colour, with an
 * optional per-row matte frame.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that shows a Color value as a solid swatch filling the cell. With a border,
 * the swatch is framed in the table's background colour, or its selection colour when the row is
 * selected, so the selection stays visible.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer
{
	/**
	 * Fixed at construction. When it is false the border is never touched, so the label keeps its
	 * default border.
	 */
	protected boolean m_isBordered;

	public ColorRenderer(boolean isBordered)
	{
		m_isBordered = isBordered;
		// The swatch is the label's own background, so it must be painted.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		try
		{
			// A null or non-colour value leaves the cell in the table's background colour.
			Color color = (value instanceof Color) ? (Color) value : table.getBackground();
			// The same label serves every cell, so the background and border are set on each call
			// rather than once.
			setBackground(color);
			if (m_isBordered)
			{
				Color frame = isSelected ? table.getSelectionBackground() : table.getBackground();
				// The frame is 2 pixels at the top and bottom and 5 at the sides, leaving the
				// swatch inside it.
				setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, frame));
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return this;
	}
}
