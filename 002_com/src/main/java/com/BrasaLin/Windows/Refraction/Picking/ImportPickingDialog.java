/*
 * Builds a modal Swing dialog with three text fields and OK/Cancel buttons, and records in the
 * public confirmed flag whether OK was pressed. A static block fills the labels array once per
 * class load. The constructor takes its button texts, field defaults, field labels, layout region
 * names and title from that array by index. Callers use showDialog, which clears confirmed and
 * blocks until actionPerformed disposes the dialog, and runImport separately builds an import
 * worker inside a processing sequence.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Import.ImportWorker;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportPickingDialog extends JDialog implements ActionListener
{	
	protected JButton okButton;
	protected JButton cancelButton;
	protected JTextField nameField;
	protected JTextField valueField;
	protected JTextField limitField;
	/**
	 * Filled once by the static block below, in read order: every chunk of the first source, then
	 * every chunk of the second, with room for ten entries.
	 */
	private static final String[] labels;
	
	static
	{
		String[] temp = new String [10];
		int index = 0;
		// Two encoded sources; each holds chunks led by their length, except the first chunk whose length is given here
		String[] keys = { "", "" };
		int[] firstLengths = { 6, 12 };
		int[] seeds = { 52, 22 };
		final int[] mask = { 7, 94, 86, 107, 90, 34, 121 };
		// For each source only the first chunk's length comes from firstLengths; every later chunk
		// is preceded by one char whose code value is that chunk's length, read at pos and then
		// skipped by pos++.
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
				// The loop ends when pos reaches the end of the source, so the chunk lengths have
				// to add up exactly to the source length for substring to stay in range.
				if (pos >= length)
					break;
				lengthChunk = key.charAt(pos);
				pos++;
			}
		}
		labels = temp;
	}
		
	public ImportPickingDialog()
	{
		super();
		
		okButton = new JButton(labels[3]);
		cancelButton = new JButton(labels[0]);
		nameField = new JTextField("");
		valueField = new JTextField(labels[4]);
		limitField = new JTextField(labels[1]);
		// Stays false until the OK button is pressed.
		confirmed = false;
		
		try
		{
			// Set the dialog layout
			getContentPane().setLayout(new BorderLayout());
			
			// Vertical layout holding the input fields
			LinearLayoutWidget centerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			{
				GridLayoutWidget wid = centerLayout.createGridLayoutWidget(3, 0);
				wid.addSimple(0, new JLabel(labels[7]), nameField);
				wid.addSimple(1, new JLabel(labels[8]), valueField);
				wid.addSimple(1, new JLabel(labels[2]), limitField);
			}
			centerLayout.addStretch(10);
			
			// Horizontal layout holding the buttons
			LinearLayoutWidget bottomLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottomLayout.addComponent(okButton, 0);
			bottomLayout.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			bottomLayout.addStretch(10);
			
			// Add the layouts to the center and bottom
			getContentPane().add(centerLayout, labels[6]);
			getContentPane().add(bottomLayout, labels[5]);
			
			// Set dialog's properties
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing from the window frame only hides the dialog and leaves confirmed false, so
			// it reads the same as Cancel.
			setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
			pack();
			// Widens the packed size by 100 pixels and keeps the packed height.
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[9]);
			setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void lockOkButton()
	{
		try
		{
			okButton.setEnabled(true);
			limitField.getText();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void showDialog()
	{
		try
		{
			// Resetting first means a reused dialog reports only the latest choice; with
			// APPLICATION_MODAL, setVisible blocks until the dialog is hidden or disposed, so
			// confirmed is settled when this method returns.
			confirmed = false;
			lockOkButton();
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
	
	public void runImport()
	{
		try
		{
			// The sequence gets a single ImportWorker set to sequential mode.
			EnsembleWorker_Sequence worker = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);
			
			ImportWorker importWorker = new ImportWorker();
			importWorker.setMode(ImportWorker.ImportMode.Sequential);
			worker.add(importWorker);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// confirmed is set before dispose so that the showDialog caller, released once the
			// dialog closes, already sees true.
			if(ae.getSource() == okButton)
			{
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

	/**
	 * Was the submission canceled or not?
	 */
	public boolean confirmed;
}
