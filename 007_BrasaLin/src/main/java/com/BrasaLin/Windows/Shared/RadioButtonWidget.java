/*
 * Row or column of radio buttons sharing one ButtonGroup, so at most one is selected at a time;
 * any click broadcasts to the listeners with null data, and listeners then read the choice through
 * getSelectedIndex.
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

public class RadioButtonWidget
	extends LinearLayoutWidget
	implements ActionListener
	{
	protected				GenericObjectListener	listeners = new GenericObjectListener();
	public GenericObjectListener getListeners() { return listeners; }

	protected				ArrayList<JRadioButton>	radioButtons;
	protected				ButtonGroup							buttonGroup;
	
public RadioButtonWidget
	(
	Direction layoutDirection,
	String		labelText,
	String...	buttonLabels
	)
	{
	super(layoutDirection,0,labelText);
	radioButtons = new ArrayList<>();
	buttonGroup = new ButtonGroup();

	try
		{
		for (String label : buttonLabels)
			{
			JRadioButton radioButton = new JRadioButton(label);
			addComponent(radioButton,0);
			radioButton.addActionListener(this);
			buttonGroup.add(radioButton);
			radioButtons.add(radioButton);
			}
		// With no labels this get throws, the exception goes to ExceptionMonitor and nothing is
		// selected.
		radioButtons.get(0).setSelected(true);
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}

public void selectIndex
	(
	int	index
	)
	{
	// setSelected fires no ActionEvent, so selecting from code does not notify listeners; an
	// out-of-range index is only logged.
	try { radioButtons.get(index).setSelected(true); }
	catch (Exception e) { ExceptionMonitor.add(e); }
	}

public int getSelectedIndex()
	{
	try
		{
		for (int index=0; index<radioButtons.size(); index++)
			{
			boolean selected = radioButtons.get(index).isSelected();
			if (selected) { return index; }
			}
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	// Also returned when nothing is selected, which callers cannot tell apart from the first
	// button being selected.
	return 0;
	}
	
public void actionPerformed
	(
	ActionEvent	event
	)
	{
	// Clicking the button that is already selected also triggers this broadcast.
	try { listeners.broadcast(this,null); }
	catch (Exception e) { ExceptionMonitor.add(e); }
	}
}
