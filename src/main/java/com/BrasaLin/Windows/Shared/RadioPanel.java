/*
 * Group box of mutually exclusive radio buttons, one per label, whose selection is read and set by
 * position. The ButtonGroup keeps at most one button selected. Any button action notifies
 * subscribers of listener() with this panel and a null payload, so subscribers call
 * getSelectedIndex themselves.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioPanel extends LinearLayoutWidget implements ActionListener
{
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener()
	{
		return m_listener;
	}
	
	protected ArrayList<JRadioButton> m_list = new ArrayList<JRadioButton>();
	protected ButtonGroup m_radioGroup = new ButtonGroup();
	
	public RadioPanel(LinearLayoutWidget.Direction dir, String boxLabel, String... labels)
	{
		super(dir, 0, boxLabel);
		try
		{
			for(String lbl : labels)
			{
				JRadioButton rad = new JRadioButton(lbl);
				addComponent(rad, 0);
				
				rad.addActionListener(this);
				
				m_radioGroup.add(rad);
				m_list.add(rad);
			}
			// The first button starts selected; with no labels this line throws, and the error is
			// only reported.
			m_list.get(0).setSelected(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void setSelectedIndex(int n)
	{
		try
		{
			m_list.get(n).setSelected(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Returns the position of the selected button, or 0 if none is selected or an error occurs.
	 */
	public int getSelectedIndex()
	{
		try
		{
			int sel = 0;
			
			for(int n = 0; n < m_list.size(); n++)
			{
				if(m_list.get(n).isSelected())
				{
					return n;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		return 0;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			m_listener.broadcast(this, null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
}
