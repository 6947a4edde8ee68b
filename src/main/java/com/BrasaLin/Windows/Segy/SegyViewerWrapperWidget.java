/*
 * Offers the same two SEG-Y tabs as the viewer dialog, file selection/dictionary editing and data
 * display, as a tab pane that can be placed in other windows. Both tabs share one Segy and one
 * Segy_Dictionary instance.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JTabbedPane;

/** SEGY file selection / dictionary editor and data viewer tabs. */
public class SegyViewerWrapperWidget extends JTabbedPane
{
	// members
	protected Segy m_segy =            new Segy();
	/**
	 * Handed to both tab widgets, so dictionary changes made in one tab are seen by the other.
	 */
	protected Segy_Dictionary m_dict = new Segy_Dictionary();

	protected Segy_MainWidget m_mainWidget;
	protected Segy_DataDisplayWidget m_dataDisplayWidget;
	
	/** Constructor */
	public SegyViewerWrapperWidget()
	{
		super();

		try
		{

			m_mainWidget =           new Segy_MainWidget(m_segy,m_dict);
			m_dataDisplayWidget =    new Segy_DataDisplayWidget(m_segy,m_dict);

			addTab("File selection / dictionary editor", m_mainWidget);
			addTab("View seismic data", m_dataDisplayWidget);

			
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

}
