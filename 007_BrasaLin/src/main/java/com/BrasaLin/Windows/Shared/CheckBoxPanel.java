/*
 * Vertical panel of three check boxes whose captions come from a string table unpacked once in the
 * static initializer; the boxes are enabled only while the RefractionProject singleton reports a
 * ready state. Callers read the choices through the three is...Selected accessors and must call
 * updateEnabledState again whenever the project's state changes, because the panel does not watch
 * that state itself.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import com.BrasaLin.Refraction.RefractionProject;

public class CheckBoxPanel
	extends LinearLayoutWidget
	{
	protected	JLabel							statusLabel;
	protected	JCheckBox						firstOption;
	protected	JCheckBox						secondOption;
	protected	JCheckBox						thirdOption;
	private static final String[] labels = new String[7];
	
	static
		{
		// The second call continues at the index the first one returns, so both batches land one
		// after the other in labels, each with its own first length and key.
		int index = decodeLabels(labels,0,"",20,107);
		decodeLabels(labels,index,"",31,56);
		}

// Unpacks length-prefixed, XOR-masked strings into target starting at index; returns the next free index
private static int decodeLabels
	(
	String[]	target,
	int				index,
	String		data,
	int				firstLength,
	int				key
	)
	{
	int length = firstLength;
	int position = -1;
	while (true)
		{
		// Starting at -1 makes the first increment land on 0; on later passes the increment steps
		// over the length character read at the end of the previous pass.
		position++;
		char[] chars = data.substring(position,position + length).toCharArray();
		for (int n=0; n<chars.length; n++) { chars[n] = (char) (chars[n] ^ (key ^ mask(n))); }
		target[index++] = new String(chars).intern();
		position += length;
		if (position >= data.length()) { return index; }
		length = data.charAt(position);
		}
	}

private static int mask
	(
	int	position
	)
	{
	switch (position % 7)
		{
		case 0:		return 86;
		case 1:		return 88;
		case 2:		return 58;
		case 3:		return 110;
		case 4:		return 92;
		case 5:		return 72;
		default:	return 105;
		}
	}
	
public boolean isThirdOptionSelected()
	{
	return thirdOption.isSelected();
	}
	
public boolean isSecondOptionSelected()
	{
	return secondOption.isSelected();
	}
	
public boolean isFirstOptionSelected()
	{
	return firstOption.isSelected();
	}
	
public CheckBoxPanel()
	{
	super(Direction.Vertical,0,labels[4]);
	statusLabel = new JLabel(labels[1]);
	firstOption = new JCheckBox(labels[2]);
	secondOption = new JCheckBox(labels[5]);
	thirdOption = new JCheckBox(labels[6]);
	
	try
		{
		addComponent(firstOption,0);
		addComponent(secondOption,0);
		addComponent(thirdOption,0);
		updateEnabledState();
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}

public void updateEnabledState()
	{
	try
		{
		// A failure here, including in the project lookup, goes to ExceptionMonitor and leaves the
		// boxes in their previous enabled state.
		boolean enabled = RefractionProject.getInstance().getState().isReady();
		firstOption.setEnabled(enabled);
		secondOption.setEnabled(enabled);
		thirdOption.setEnabled(enabled);
		if (enabled) { statusLabel.setText(labels[0]); }
		else { statusLabel.setText(labels[3]); }
		}
	catch (Exception e) { ExceptionMonitor.add(e); }
	}
}
