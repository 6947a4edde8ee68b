/*
 * Horizontal row of bevelled labels. The first label shows free heap memory, refreshed by a Swing
 * timer every 120000 ms (two minutes), and each tick requests a garbage collection before reading
 * the value.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

public class StatusPane extends LinearLayoutWidget implements ActionListener
{
	protected Timer m_timer = new Timer(120000, this);
	protected ArrayList<JLabel> m_list = new ArrayList<JLabel>();
	
	public StatusPane(int numPanels)
	{
		super(LinearLayoutWidget.Direction.Horizontal, 0, null);
		try
		{
			for(int n = 0; n < numPanels; n++)
			{
				JLabel lbl = new JLabel();
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				addComponent(lbl, 8);
				m_list.add(lbl);
			}
			
			m_timer.start();
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == m_timer)
			{
			    long gcStartTime=System.currentTimeMillis();
			    System.gc();
			    long gcEndTime=System.currentTimeMillis();
				// Bytes are divided by 1,000,000 and truncated: 48,500,000 free bytes shows "48
				// MB" and, being under 50, turns red. freeMemory counts only the unused part of
				// the heap currently allocated.
				long free = (Runtime.getRuntime().freeMemory() / 1000000);
				
				String s = String.format("Free memory: %d MB", free);
				// Needs at least one panel; with numPanels 0 this line throws, and the error is
				// reported.
				m_list.get(0).setText(s);
				
				if(free < 50)
				{
					m_list.get(0).setForeground(Color.red);
				}
				else
				{
					m_list.get(0).setForeground(Color.blue);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
}
