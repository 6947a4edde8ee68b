/*
 * Shows the SEG-Y binary file header in a table, refreshing it each time the Segy object it
 * listens to sends a notification.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Windows.Shared.ScrollTable;

import javax.swing.table.DefaultTableModel;

public class Segy_FileHeaderWidget extends ScrollTable implements GenericObjectListener.Listener
{
	protected Segy m_segy;

	public Segy_FileHeaderWidget(Segy segy)
	{
		try
		{
			m_segy = segy;
			m_segy.getListenerController().addListener(this);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_segy)
			{
				// The table is emptied before the file check, so an invalid file leaves no stale
				// header on show; the first column is widened only after the header model is set.
				m_table.setModel(new DefaultTableModel());					// clear
				if (m_segy.isFileOK())
				{
					m_table.setModel(m_segy.binaryHeader());
					m_table.getColumnModel().getColumn(0).setMinWidth(200);
				}
			}
		
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
