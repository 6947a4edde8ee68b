/*
 * Shows a horizontal pair of radio buttons for feet or meters, grouped so only one stays selected,
 * with feet selected at start. units() reports the selected button's label, and setMeters and
 * setFeet select one from code.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class UnitsSelectionWidget extends LinearLayoutWidget
{
	
	protected JRadioButton m_radioFeet = new JRadioButton("Feet");
	protected JRadioButton m_radioMeters = new JRadioButton("Meters");
	protected ButtonGroup m_radioGroup = new ButtonGroup();
	
	public UnitsSelectionWidget(int inset)
	{
		super(Direction.Horizontal, 0, "Select units");
		try {
			addComponent(m_radioFeet, 0);
			addComponent(m_radioMeters, 0);			
			// The stretch after the buttons keeps them packed at the left.
			addStretch(10);
			
			m_radioGroup.add(m_radioFeet);
			m_radioGroup.add(m_radioMeters);
			
			m_radioFeet.setSelected(true);
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	
	public void setMeters() {
		try {
			m_radioMeters.setSelected(true);
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	public void setFeet() {
		try {
			m_radioFeet.setSelected(true);
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	public String units() {
		try {
			// The returned strings are the button labels, "Meters" or "Feet".
			if (m_radioMeters.isSelected()) { return m_radioMeters.getText(); }
			else return m_radioFeet.getText();
		} catch (Exception error) { ExceptionMonitor.add(error); return "Meters"; }
	}
}
