/*
 * Edits the RefractionContext settings and the sequence worker in one modal window. The
 * constructor clears the worker's listeners and wraps the worker in a SequenceSettingsWidget. It
 * then copies the context's current flags and values into the check boxes and fields and shows the
 * dialog, blocking until it closes. Pressing ok reads the fields back, turns the angles from
 * degrees into radians, writes everything to the context and disposes. Closing the window any
 * other way writes nothing. Labels and layout constraints come from the strings table built by the
 * static block.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceSettingsWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class SequenceSettingsDialog extends JDialog implements ActionListener
{
	// Constructors
	public SequenceSettingsDialog()
	{
		try
		{
			RefractionContext context = RefractionContext.getInstance();
			LinearLayoutWidget layout = LinearLayoutWidget.vert(5, null);
			getContentPane().setLayout(new BorderLayout());

			// Get the sequence worker
			EnsembleWorker_Sequence worker = RefractionContext.getInstance().getSequenceWorker();
			// The listeners are cleared before the new widget is built over the worker, and index
			// 0 is selected only after the widget exists.
			worker.removeAllListeners();

			// Create the panel
			sequenceWidget = new SequenceSettingsWidget(worker);
			worker.setSelectedIndex(0);

			// Create the enabled box
			enableCheck.setSelected(context.isEnabled());
			layout.addComponent(enableCheck, 0);

			// Create the first settings group
			GridLayoutWidget gridWidget = layout.createGridLayoutWidget(0, strings[5], 0);
			gridWidget.addSimple(0, new JLabel(""), optionCheck);
			gridWidget.addSimple(1, new JLabel(strings[14]), firstField);
			gridWidget.addSimple(2, new JLabel(strings[0]), secondField);
			optionCheck.setSelected(context.isOptionSet());
			firstField.setText(Double.toString(context.getFirstValue()));
			secondField.setText(Double.toString(context.getSecondValue()));

			// Create the angle settings group (shown in degrees)
			gridWidget = layout.createGridLayoutWidget(0, strings[13], 0);
			gridWidget.addSimple(0, new JLabel(""), lockCheck);
			gridWidget.addSimple(1, new JLabel(strings[3]), angleField);
			gridWidget.addSimple(2, new JLabel(strings[2]), secondAngleField);
			lockCheck.setSelected(context.isLocked());
			// The context keeps angles in radians and the fields show degrees, e.g. Math.PI / 4 is
			// shown as 45.0.
			angleField.setText(Double.toString(180 * context.getAngle() / Math.PI));
			secondAngleField.setText(Double.toString(180 * context.getSecondAngle() / Math.PI));

			// Create the panel
			layout.addComponent(sequenceWidget, 10);
			sequenceWidget.setBorder(BorderFactory.createLineBorder(Color.black));
			getContentPane().add(layout, strings[1]);

			// Create the ok button
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addStretch(10);
			// okButton has no field initializer, so it stays null if the constructor fails before
			// this line, and no event can then match it.
			okButton = buttonLayout.createButton(strings[15], this, 0);
			buttonLayout.addStretch(10);
			getContentPane().add(buttonLayout, strings[7]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 190, getSize().height + 500);
			setTitle(strings[8]);
			setLocationRelativeTo(null);

			// Start the timer
			timer.start();
			// The dialog is application modal, so this call blocks until the dialog is disposed;
			// the timer is already running.
			setVisible(true);
			requestFocus();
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
		// The timer calls this once a second as well; only an event from okButton changes
		// anything.
		try
		{
			// Retrieve the context
			RefractionContext context = RefractionContext.getInstance();

			// See which button was pressed
			if (e.getSource() == okButton)
			{
				// Update the parameters
				context.setEnabled(enableCheck.isSelected());
				// commit runs right after the enabled flag is set and before the option, values
				// and angles below are written.
				context.commit();

				// Get the option
				context.setOption(optionCheck.isSelected());

				// Get the first value
				double first = Tools_Widget.extractDouble(firstField, 0.0, 0.0, 30000.0);

				// Get the second value
				double second = Tools_Widget.extractDouble(secondField, first + 100, first + 100, 30000.0);
				// second was read with both of its lower arguments at first + 100, e.g. a first of
				// 250 passes 350 and 350, with 30000 as the upper one.
				context.setFirst(first);
				context.setSecond(second);

				// Get the angles in radians
				double angle = Math.PI * Tools_Widget.extractDouble(angleField, 0.0, -360.0, 360.0) / 180.0;
				// The degree entries become radians, e.g. 90 gives Math.PI / 2, about 1.5708; the
				// second angle is read with 45, 2 and 90 as its further arguments.
				double secondAngle = Math.PI * Tools_Widget.extractDouble(secondAngleField, 45.0, 2.0, 90.0) / 180.0;

				// Initialize the parameters
				context.setLocked(lockCheck.isSelected());
				context.setAngle(angle);
				context.setSecondAngle(secondAngle);
				// The dialog is disposed only here; an exception from any read or setter above
				// skips it, is reported, and leaves the dialog open.
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// Protected data
	protected SequenceSettingsWidget sequenceWidget;
	protected JCheckBox optionCheck = new JCheckBox(strings[12]);
	protected JTextField firstField = new JTextField("");
	protected JTextField secondField = new JTextField(strings[4]);
	protected JCheckBox lockCheck = new JCheckBox(strings[10]);
	protected JTextField angleField = new JTextField(strings[9]);
	protected JTextField secondAngleField = new JTextField(strings[6]);
	protected JCheckBox enableCheck = new JCheckBox(strings[11]);
	protected JButton okButton;
	protected Timer timer = new Timer(1000, this);

	// Private constant strings
	private static final String[] strings;

	// Decode the constant strings
	static
	{
		// The size must equal the number of parts across both blocks, because count indexes the
		// array directly.
		String[] decoded = new String[16];
		int count = 0;
		String packed = "";
		int partLength = 14;
		int seed = 6;
		boolean secondPart = false;
		int offset = -1;
		while (true)
		{
			// Starting at -1 makes the first part begin at 0; for later parts this step skips the
			// length character read below.
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 7)
				{
					case 0:
						key = 94;
						break;
					case 1:
						key = 54;
						break;
					case 2:
						key = 86;
						break;
					case 3:
						key = 42;
						break;
					case 4:
						key = 32;
						break;
					case 5:
						key = 90;
						break;
					default:
						key = 17;
						break;
				}
				// Each char is XORed with seed XOR a key that cycles over seven values by position
				// within the part; the second block uses seed 83 instead of 6.
				chars[i] = (char) (chars[i] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();

			// Each following part is prefixed by its length
			if ((offset += partLength) < packed.length())
			{
				// The numeric value of this character is the next part's length.
				partLength = packed.charAt(offset);
			}
			else if (!secondPart)
			{
				// Continue with the second packed block
				packed = "";
				// The second block starts over from offset 0 with its own first length and seed.
				partLength = 14;
				seed = 83;
				offset = -1;
				secondPart = true;
			}
			else
			{
				// Both blocks are consumed, so the table is complete.
				break;
			}
		}
		strings = decoded;
	}
}
