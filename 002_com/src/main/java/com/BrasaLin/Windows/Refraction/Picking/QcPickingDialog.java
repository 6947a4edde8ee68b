/*
 * Builds a modal Swing dialog for QC picking settings: a primary value, an optional secondary
 * value and an optional flag limit, with each optional field enabled only while its checkbox is
 * ticked. A static block fills the label texts once, and the constructor builds the widgets and
 * layout from them by index. showDialog clears confirmed and blocks until OK or Cancel disposes
 * the dialog. submit reads the three fields through Tools_Widget.extractDouble, packs them with
 * the checkbox states into a QcAction and passes it to the current RefractionSession.
 * actionPerformed keeps the field enabling and the OK button text in step with the checkboxes.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcAction;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class QcPickingDialog extends JDialog implements ActionListener
{
	protected JButton okButton;
	protected JButton cancelButton;
	protected JTextField primaryField;
	protected JTextField secondaryField;
	protected JCheckBox secondaryBox;
	protected JCheckBox flagBox;
	protected JTextField flagField;
	/**
	 * Holds 22 entries, filled by the static block in read order: first-source chunks first, then
	 * second-source chunks.
	 */
	private static final String[] labels;
	
	static
	{
		String[] temp = new String [22];
		int index = 0;
		// Two encoded sources; each holds chunks led by their length, except the first chunk whose length is given here
		String[] keys = { "", "" };
		int[] firstLengths = { 18, 6 };
		int[] seeds = { 23, 93 };
		final int[] mask = { 55, 96, 44, 88, 97, 65, 65 };
		// Same chunk scheme as the import dialog: the first chunk's length comes from
		// firstLengths, and each later chunk is preceded by a char holding its length.
		for (int part = 0; part < keys.length; part++)
		{
			String key = keys[part];
			int length = key.length();
			int lengthChunk = firstLengths[part];
			int pos = 0;
			while (true)
			{
				char[] m = key.substring(pos, pos + lengthChunk).toCharArray();
				for (int i = 0; i < m.length; i++)
					m[i] = (char) (m[i] ^ (seeds[part] ^ mask[i % 7]));
				temp[index++] = new String(m).intern();
				pos += lengthChunk;
				if (pos >= length)
					break;
				lengthChunk = key.charAt(pos);
				pos++;
			}
		}
		labels = temp;
	}
	
	/**
	 * Was the submission canceled or not?
	 */
	public boolean confirmed;
	
	public QcPickingDialog()
	{
		// Initialize the widgets
		super();
		// Both buttons are replaced in the try block by the ones bottomLayout.createButton
		// returns, and actionPerformed compares its event source with those later instances.
		okButton = new JButton(labels[0]);
		cancelButton = new JButton(labels[12]);
		primaryField = new JTextField(labels[6]);
		secondaryField = new JTextField("");
		secondaryBox = new JCheckBox(labels[9]);
		flagBox = new JCheckBox(labels[15]);
		flagField = new JTextField(labels[4]);
		confirmed = false;
		
		try
		{
			// Set the dialog layout
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget centerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			{
				centerLayout.createLabel(labels[8], 0, 0);
				GridLayoutWidget grid = centerLayout.createGridLayoutWidget(3, labels[2], 0);
				grid.addSimple(0, new JLabel(labels[5]), primaryField);
				grid.addSimple(1, new JLabel(""), secondaryBox);
				grid.addSimple(2, new JLabel(labels[21]), secondaryField);
				
				// secondaryBox starts unticked, so secondaryField starts disabled; actionPerformed
				// repeats the same isSelected check on every event.
				secondaryBox.setSelected(false);
				secondaryBox.addActionListener(this);
				secondaryField.setEnabled(secondaryBox.isSelected());
				
				grid = centerLayout.createGridLayoutWidget(3, labels[7], 0);
				grid.addSimple(0, new JLabel(""), flagBox);
				grid.addSimple(1, new JLabel(labels[18]), flagField);
				flagBox.addActionListener(this);
				// A new JCheckBox is unticked, so flagField also starts disabled.
				flagField.setEnabled(flagBox.isSelected());
				
				centerLayout.addStretch(10);
			}
			
			// Horizontal layout holding the buttons
			LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			// Passing this makes the dialog the handler for both buttons, which the source checks
			// in actionPerformed depend on.
			cancelButton = bottomLayout.createButton(labels[16], this, 0);
			okButton = bottomLayout.createButton(labels[17], this, 0);
			bottomLayout.addStretch(10);
			
			// Add the layouts to the center and bottom
			getContentPane().add(centerLayout, labels[13]);
			getContentPane().add(bottomLayout, labels[1]);
			
			// Set dialog's properties
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing from the window frame only hides the dialog and leaves confirmed false.
            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[3]);
			setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Shows the dialog modally
	 */
	public void showDialog()
	{
		try
		{
			// Cleared before the modal setVisible, which blocks until the dialog closes, so a
			// reused dialog reports only the latest choice.
			confirmed = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected boolean isInputValid()
	{
		return true;
	}
	
	/**
	 * Runs the QC action with the values entered in the dialog
	 */
	public void submit()
	{
		try
		{
			// Extract the data from the text fields and clean them up
			double primaryValue = Tools_Widget.extractDouble(primaryField, 100.0, 20.0, 1000.0);
			double secondaryValue = Tools_Widget.extractDouble(secondaryField, 5.0, 1.0, 50.0);
			
			// Create the QC action
			QcAction qc = new QcAction();
			// flagged and limit go into QcAction fields directly, while the two values and the
			// secondaryBox state go into its parameters map under label keys.
			qc.flagged = flagBox.isSelected();
			qc.limit = Tools_Widget.extractDouble(flagField, 150.0, 50.0, 2000.0);
			
			qc.parameters.double_put(labels[20], primaryValue);
			qc.parameters.double_put(labels[10], secondaryValue);
			qc.parameters.bool_put(labels[14], secondaryBox.isSelected());
			
			RefractionSession.getSession().runQc(qc);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// The selection is fetched on every event, before the try block, although only the
		// secondaryBox branch reads it.
		int[] indicies = PickControl.getSelection();
		try
		{
			// Both enable states are refreshed on any action, including button clicks, so the
			// fields always match their checkboxes.
			secondaryField.setEnabled(secondaryBox.isSelected());
			flagField.setEnabled(flagBox.isSelected());
			
			if(ae.getSource() == secondaryBox)
			{
				// Ticking with a selection present sets labels[19] and returns. Ticking with no
				// selection falls through, so labels[11] overwrites the text, and unticking also
				// ends with labels[11].
				if(secondaryBox.isSelected())
				{
					okButton.setText(labels[19]);
					if(indicies != null)
						return;
				}
				
				okButton.setText(labels[11]);
			}
			
			if(ae.getSource() == okButton)
			{
				// confirmed is set before dispose so the blocked showDialog caller sees true once
				// the dialog closes.
				confirmed = true;
				dispose();
			}
			if(ae.getSource() == cancelButton)
				dispose();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
