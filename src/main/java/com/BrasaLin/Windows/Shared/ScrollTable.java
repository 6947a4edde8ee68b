/*
 * Scroll pane around a JTable with light gray grid lines, both scroll bars always shown and column
 * auto-resizing off. Columns therefore keep their widths, and wide tables scroll sideways.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ScrollTable extends JScrollPane
{
	protected JTable m_table = new JTable();
	public JTable table()
	{
		return m_table;
	}
	
	public ScrollTable()
	{
		try
		{
			m_table.setGridColor(Color.LIGHT_GRAY);
			m_table.setShowGrid(true);
			m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			
			setViewportView(m_table);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Sets both the preferred and the minimum width, so the column opens at that width and cannot
	 * be dragged narrower. Out-of-range indexes are ignored, and the index follows the column
	 * model's current order.
	 */
	public void setMininimumColumnWidth(int column, int minimumWidth)
	{
		try
		{
			TableColumnModel colModel = m_table.getColumnModel();
			
			if(column < 0 || column >= colModel.getColumnCount()) return;
			
			TableColumn tableColumn = colModel.getColumn(column);
			tableColumn.setPreferredWidth(minimumWidth);
			tableColumn.setMinWidth(minimumWidth);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
