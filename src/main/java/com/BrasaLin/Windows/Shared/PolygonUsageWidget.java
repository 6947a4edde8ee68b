/*
 * Vertical group box of three check boxes stating whether the shot, the receiver or the trace
 * midpoint must lie inside the project polygon. updateChecks enables the boxes only when the
 * shared project's polygon is valid, and the three getters report whether each box is selected.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PolygonUsageWidget extends LinearLayoutWidget
{
	protected JLabel m_statusLabel = new JLabel("Polygon okay");
	protected JCheckBox m_shotCheck = new JCheckBox("Shot must be inside polygon");
	protected JCheckBox m_recCheck = new JCheckBox("Receiver must be inside polygon");
	protected JCheckBox m_midCheck = new JCheckBox("Trace midpoint must be inside polygon");
	
	public PolygonUsageWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, "Polygon restrictions");
		try
		{
			addComponent(m_shotCheck, 0);
			addComponent(m_recCheck, 0);
			addComponent(m_midCheck, 0);
			updateChecks();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean midpointInside()
	{
		return m_midCheck.isSelected();
	}
	
	public boolean receiverInside()
	{
		return m_recCheck.isSelected();
	}
	
	public boolean shotInside()
	{
		return m_shotCheck.isSelected();
	}
	
	/**
	 * Re-reads polygon validity from the project singleton on each call, so it must be called
	 * again after the polygon changes. Disabling a box does not clear it, so the getters can still
	 * return true while the polygon is invalid.
	 */
	public void updateChecks()
	{
		try
		{
			boolean ok = RefractionStaticsProject.singleton().polygon().valid();
			m_shotCheck.setEnabled(ok);
			m_recCheck.setEnabled(ok);
			m_midCheck.setEnabled(ok);
			
			if(ok)
			{
				m_statusLabel.setText("Project polygon okay");
			}
			else
			{
				m_statusLabel.setText("Project polygon not defined");
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
