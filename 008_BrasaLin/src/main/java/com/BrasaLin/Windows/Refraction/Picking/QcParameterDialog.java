/*
 * Shows a modal dialog that gathers three numeric settings and two on/off choices, then runs a QC
 * action on the refraction project. The constructor lays out the fields and wires this class as
 * the listener, so actionPerformed is the single place where field enabling, the OK label and
 * closing are handled. A caller calls showDialog, which returns once OK or Cancel disposes the
 * dialog, checks accepted, and only then calls applyParameters, which reads the widgets and
 * executes the action.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class QcParameterDialog extends JDialog implements ActionListener
{
	protected JButton okButton = new JButton(strings[12]);
	protected JButton cancelButton = new JButton(strings[1]);
	protected JTextField primaryField = new JTextField(strings[0]);
	protected JTextField secondaryField = new JTextField("");
	protected JCheckBox secondaryCheck = new JCheckBox(strings[10]);
	protected JCheckBox tertiaryCheck = new JCheckBox(strings[6]);
	protected JTextField tertiaryField = new JTextField(strings[2]);
	public boolean accepted = false;
	/**
	 * Filled by the static block below before any instance is built, which matters because the
	 * field initializers above already index into it; all labels, layout constraints and parameter
	 * keys here come from it.
	 */
	static private final String[] strings;
	static
	{
		// Strings are stored as length-prefixed chunks, each masked with a per-part key and a 7-entry table.
		String[] decodedStrings = new String[22];
		int decodedStringIndex = 0;
		String[] parts = { "", "" };
		int[] firstLengths = { 3, 22 };
		int[] keys = { 37, 73 };
		int[] mask = { 66, 28, 92, 5, 72, 82, 69 };
		// Each part has its own key, and the mask position restarts at zero for every chunk
		// because charIndex is local to the chunk loop.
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
				// Only the first chunk of a part takes its length from firstLengths; every later
				// chunk's length is the char value stored just before it.
				chunkLength = string.charAt(stringIndex);
				stringIndex++;
			}
		}
		strings = decodedStrings;
	}

	public QcParameterDialog()
	{
	try
	{
		getContentPane().setLayout(new BorderLayout());

		LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
		widget.createLabel(strings[9], 0, 0);
		GridLayoutWidget grid = widget.createGridLayoutWidget(3, strings[15], 0);
		grid.addSimple(0, new JLabel(strings[13]), primaryField);
		grid.addSimple(1, new JLabel(""), secondaryCheck);
		grid.addSimple(2, new JLabel(strings[14]), secondaryField);
		secondaryCheck.setSelected(false);
		secondaryCheck.addActionListener(this);
		// The box was just cleared, so the field starts disabled; actionPerformed keeps the two in
		// step after that.
		secondaryField.setEnabled(secondaryCheck.isSelected());

		grid = widget.createGridLayoutWidget(3, strings[18], 0);

		grid.addSimple(0, new JLabel(""), tertiaryCheck);
		grid.addSimple(1, new JLabel(strings[20]), tertiaryField);
		tertiaryCheck.addActionListener(this);
		tertiaryField.setEnabled(tertiaryCheck.isSelected());

		widget.addStretch(10);
		LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		// These replace the buttons from the field initializers, and actionPerformed compares
		// event sources against these fields, so they must hold what createButton returns.
		cancelButton = buttonWidget.createButton(strings[17], this, 0);
		okButton = buttonWidget.createButton(strings[16], this, 0);
		buttonWidget.addStretch(10);
		getContentPane().add(widget, strings[8]);
		getContentPane().add(buttonWidget, strings[11]);

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window hides it without setting accepted, so it counts the same as Cancel.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.pack();
		// Adds 100 pixels to the packed width and leaves the height unchanged.
		this.setSize(this.getSize().width + 100, this.getSize().height);
		this.setTitle(strings[3]);
		this.setLocationRelativeTo(null);

	}
	catch (Exception e)
	{
		// Errors are reported rather than thrown, so the caller still gets a dialog that may be
		// only partly built.
		com.SoldeBex.Shared.ExceptionMonitor.add(e);
	}

	}

	public void showDialog()
	{
	try
	{
		// Cleared first so an OK from an earlier showing cannot carry over; on a modal dialog
		// setVisible(true) returns only after it is hidden or disposed.
		accepted = false;

		setVisible(true);

		requestFocus();
	}
	catch (Exception e)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(e);
	}

	}

	protected boolean isConfirmable()
	{
	boolean ok = true;

	return ok;
	}

	/**
	 * Reads the widgets' current values whether or not the dialog was accepted. The tertiary flag
	 * and value go straight onto action fields, while the other two numbers and the secondary flag
	 * go into the action's parameter map.
	 */
	public void applyParameters()
	{
	try
	{
		double primary_window_size = Tools_Widget.extractDouble(primaryField, 100.0, 20.0, 1000.0);
		double secondary_window_size = Tools_Widget.extractDouble(secondaryField, 5.0, 1.0, 50.0);

		com.BrasaLin.Action.QC.QcAction action = new com.BrasaLin.Action.QC.QcAction();

		action.tertiaryEnabled = tertiaryCheck.isSelected();

		action.validationCloseDistance = Tools_Widget.extractDouble(tertiaryField, 150.0, 50.0, 2000.0);

		action.parameters.double_put(strings[7],
			primary_window_size);
		action.parameters.double_put(strings[19],
			secondary_window_size);
		action.parameters.bool_put(strings[21],
			secondaryCheck.isSelected());

		com.BrasaLin.Refraction.RefractionProject.getInstance().execute(action);
	}
	catch (Exception e)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(e);
	}

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		RefractionProject[] projectArray = RefractionListeners.getProjects();
	try
	{
		// Both fields are synced on every event, whichever component fired it.
		secondaryField.setEnabled(secondaryCheck.isSelected());
		tertiaryField.setEnabled(tertiaryCheck.isSelected());

		if(e.getSource() == secondaryCheck)
		{
			// Checking the box sets strings[5], unless getProjects returned null, in which case it
			// falls back to strings[4]; unchecking always gives strings[4].
			if(secondaryCheck.isSelected())
			{
				okButton.setText(strings[5]);
				if(projectArray == null)
					okButton.setText(strings[4]);
			}
			else
			{
				okButton.setText(strings[4]);
			}
		}

		if(e.getSource() == okButton)
		{
			// Set before dispose so the caller sees it as soon as showDialog returns.
			accepted = true;
			dispose();
		}
		if(e.getSource() == cancelButton)
			dispose();
	}
	catch (Exception x)
	{
		com.SoldeBex.Shared.ExceptionMonitor.add(x);
	}

	}
}
