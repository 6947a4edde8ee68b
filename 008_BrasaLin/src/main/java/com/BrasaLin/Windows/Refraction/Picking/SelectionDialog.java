/*
 * Shows a modal dialog of three checkboxes, optionally topped by a pair of mutually exclusive
 * radio buttons, with a single OK button. The widgets are public, so the caller reads their states
 * directly after showDialog returns and accepted is true. Only OK sets accepted, so closing the
 * window leaves it false.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class SelectionDialog extends JDialog implements ActionListener
{
	/**
	 * Replaced in the constructor by the button createButton returns, which is the one
	 * actionPerformed checks against.
	 */
	protected JButton okButton = new JButton(strings[4]);
	/**
	 * The constructor may replace these three with new instances, so callers must read the fields
	 * only after construction, not keep the initial objects.
	 */
	public JCheckBox firstCheck = new JCheckBox(strings[7]);
	public JCheckBox secondCheck = new JCheckBox(strings[10]);
	public JCheckBox thirdCheck = new JCheckBox(strings[9]);
	public JRadioButton firstRadio = new JRadioButton(strings[3]);
	public JRadioButton secondRadio = new JRadioButton(strings[12]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	public boolean accepted = false;
	static private final String[] strings;
	static
	{
		// Strings are stored as length-prefixed chunks, each masked with a per-part key and a 7-entry table.
		String[] decodedStrings = new String[14];
		int decodedStringIndex = 0;
		String[] parts = { "", "" };
		int[] firstLengths = { 8, 26 };
		int[] keys = { 86, 38 };
		int[] mask = { 12, 89, 127, 125, 115, 1, 72 };
		for(int part = 0; part < parts.length; part++)
		{
			String string = parts[part];
			int chunkLength = firstLengths[part];
			int stringIndex = 0;
			while(true)
			{
				char[] chars = string.substring(stringIndex, stringIndex + chunkLength).toCharArray();
				for(int charIndex = 0; charIndex < chars.length; charIndex++)
					chars[charIndex] = (char)(chars[charIndex] ^ (keys[part] ^ mask[charIndex % 7]));
				decodedStrings[decodedStringIndex++] = new String(chars).intern();
				stringIndex += chunkLength;
				if(stringIndex >= string.length())
					break;
				chunkLength = string.charAt(stringIndex);
				stringIndex++;
			}
		}
		strings = decodedStrings;
	}

	public SelectionDialog(boolean includeRadioButtons)
	{
	try
	{
		getContentPane().setLayout(new BorderLayout());
		if(includeRadioButtons)
		{
			LinearLayoutWidget radioWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			radioWidget.addComponent(firstRadio, 0);
			radioWidget.addComponent(secondRadio, 0);
			radioWidget.addComponent(new JLabel(" "), 0);
			// The group allows at most one selected radio button, and selecting the first here
			// means one is always selected from the start.
			radioGroup.add(firstRadio);
			radioGroup.add(secondRadio);
			firstRadio.setSelected(true);
			// The replacements are made before the checkbox panel is built below, so the new
			// labels are the ones shown.
			firstCheck = new JCheckBox(strings[8]);
			secondCheck = new JCheckBox(strings[6]);
			thirdCheck = new JCheckBox(strings[1]);
			getContentPane().add(radioWidget, strings[5]);
		}

		LinearLayoutWidget checkboxWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
		checkboxWidget.addComponent(firstCheck, 0);
		checkboxWidget.addComponent(secondCheck, 0);
		checkboxWidget.addComponent(thirdCheck, 0);

		LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		this.okButton = buttonWidget.createButton(SelectionDialog.strings[0], this, 0);
		buttonWidget.addStretch(10);
		getContentPane().add(checkboxWidget, strings[2]);
		getContentPane().add(buttonWidget, strings[13]);

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing hides the dialog without setting accepted, since only the OK branch below sets
		// it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.pack();
		this.setTitle(strings[11]);
		this.setLocationRelativeTo(null);
	}
	catch (Exception e)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(e);
	}

	}

	public void showDialog()
	{
	try
	{
		// Cleared so an earlier OK cannot carry over; the modal setVisible(true) returns only
		// after dispose or hide.
		accepted = false;

		setVisible(true);

		requestFocus();
	}
	catch (Exception e)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(e);
	}

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	try
	{
		// OK is the only source handled, as this dialog has no cancel button.
		if(e.getSource() == this.okButton)
		{
			accepted = true;
			dispose();
		}
	}
	catch (Exception x)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(x);
	}

	}
}
