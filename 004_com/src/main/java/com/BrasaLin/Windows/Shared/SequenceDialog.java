/*
 * Shows a modal window holding a SequenceWidget with cancel and ok buttons, and turns the widget's
 * sequence into a SequenceAction. The constructor builds, sizes and shows the window. Because the
 * dialog is application modal, the constructor returns only after the window closes. Ok goes
 * through actionPerformed to submitSequence, which applies the action through the
 * RefractionContext singleton and disposes; cancel only disposes. buildAction makes a similar
 * action with other parameters and applies nothing. Labels, layout constraints and parameter keys
 * all come from the strings table that the static block fills.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Sequence.SequenceAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class SequenceDialog extends JDialog implements ActionListener
{
	// Constructors
	public SequenceDialog()
	{
		try
		{
			// Initialize this
			getContentPane().setLayout(new BorderLayout());

			// Create the panel
			sequenceWidget = new SequenceWidget(strings[13], EnsembleWorker_Sequence.SequenceType.Processing);
			// The string is the BorderLayout constraint that places the widget.
			getContentPane().add(sequenceWidget, strings[4]);

			// Create the ok/cancel buttons
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			// createButton replaces the buttons made by the field initializers, so the identity
			// checks in actionPerformed match these on-screen buttons; cancel is added before ok,
			// and the stretch goes after both.
			cancelButton = buttonLayout.createButton(strings[9], this, 0);
			okButton = buttonLayout.createButton(strings[10], this, 0);
			buttonLayout.addStretch(10);
			getContentPane().add(buttonLayout, strings[6]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			// Pads the packed size, e.g. a packed window of 400 by 300 becomes 550 by 800.
			setSize(getSize().width + 150, getSize().height + 500);
			setLocationRelativeTo(null);

			// Start the timer
			timer.start();
			// The dialog is modal, so this call blocks until the dialog is disposed, while the
			// timer started just before keeps firing.
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ExceptionMonitor.add(ex);
		}
	}

	// Public methods
	public SequenceAction buildAction() throws Exception
	{
		// Create the action
		SequenceAction action = new SequenceAction();
		action.parameters.string_put(strings[11], strings[5]);
		action.parameters.bool_put(strings[12], false);
		action.parameters.bool_put(strings[7], false);
		action.sequence = sequenceWidget.getSequence();

		// Return the action
		return action;
	}

	public void submitSequence()
	{
		try
		{
			// Create the action
			SequenceAction action = new SequenceAction();
			action.settings.sequenceType = EnsembleWorker_Sequence.SequenceType.Processing;
			// The sequence is read at submit time, so it reflects the widget's state when ok is
			// pressed.
			action.sequence = sequenceWidget.getSequence();
			action.parameters.string_put(strings[8], strings[3]);
			action.parameters.bool_put(strings[0], false);
			action.parameters.bool_put(strings[1], true);

			// Apply the action
			RefractionContext context = RefractionContext.getInstance();
			// If apply throws, the dispose below is skipped and the exception is reported, so the
			// dialog stays open.
			context.apply(action);

			// Close the window
			dispose();
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ExceptionMonitor.add(ex);
		}
	}

	// Action listeners
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Timer ticks also arrive here; their source matches neither button, so they change
		// nothing.
		try
		{
			// See which button was pressed
			if (e.getSource() == okButton)
			{
				// Submit the sequence
				submitSequence();
			}

			// Check the cancel button
			if (e.getSource() == cancelButton)
			{
				// Dispose of the dialog
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// Protected data
	protected SequenceWidget sequenceWidget;
	protected JButton okButton = new JButton(strings[14]);
	protected JButton cancelButton = new JButton(strings[2]);
	protected Timer timer = new Timer(2000, this);

	// Private constant strings
	private static final String[] strings;

	// Decode the constant strings
	static
	{
		// The array size must equal the number of parts in both blocks, because count indexes it
		// directly.
		String[] decoded = new String[15];
		int count = 0;
		String packed = "";
		int partLength = 21;
		int seed = 108;
		boolean secondPart = false;
		int offset = -1;
		while (true)
		{
			// offset starts at -1 so the first part begins at 0; for later parts this step skips
			// the length character, e.g. after a 21-char first part the length is read at 21 and
			// the part starts at 22.
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 7)
				{
					case 0:
						key = 22;
						break;
					case 1:
						key = 52;
						break;
					case 2:
						key = 14;
						break;
					case 3:
						key = 40;
						break;
					case 4:
						key = 61;
						break;
					case 5:
						key = 69;
						break;
					default:
						key = 71;
						break;
				}
				// Each char is XORed with seed XOR one of seven keys chosen by its position within
				// the part.
				chars[i] = (char) (chars[i] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();

			// Each following part is prefixed by its length
			if ((offset += partLength) < packed.length())
			{
				// The numeric value of this character gives the next part's length.
				partLength = packed.charAt(offset);
			}
			else if (!secondPart)
			{
				// Continue with the second packed block
				packed = "";
				// The second block starts over with its own first length and seed.
				partLength = 5;
				seed = 26;
				offset = -1;
				secondPart = true;
			}
			else
			{
				break;
			}
		}
		strings = decoded;
	}
}
