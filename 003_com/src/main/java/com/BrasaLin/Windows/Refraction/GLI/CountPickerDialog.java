/*
 * Presents a modal dialog whose combo box offers the counts 1 to 10, preselected from the shared
 * RefractionContext count. The texts for the buttons, the title and the layout constraints come
 * from a label table that the static initializer builds once. The OK button writes the chosen
 * count back to the context, first saving the context's project when the count changed, and sets
 * the confirmed flag. The cancel button only disposes the dialog. showDialog clears the flag
 * before showing the dialog.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
Dialog to select a count from 1 to 10.
*/
public class CountPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
	// variables
	protected boolean confirmed;
	protected JButton okButton, cancelButton;
	protected JComboBox countCombo;

	private static final String []labels;

	static
	{
		// Each character of a chunk is xor-ed with key ^ mask[ci % 7], so the mask pattern
		// restarts every seven characters within a chunk.
		int[] mask = {54, 99, 8, 50, 13, 36, 28};
		String[] decoded = new String[6];
		String data = "";
		int count = 0, key = 93, mode = -1, pos = 0, chunkLength = '8';
		char[] chars;

		// labels are stored as xor-encoded chunks, each following chunk prefixed by its length
		while (true)
		{
			chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int ci = 0; ci < chars.length; ci++)
				chars[ci] = (char)(chars[ci] ^ (key ^ mask[ci % 7]));
			// decoded has six slots, and count grows by one per chunk, so a seventh chunk would
			// throw and fail class initialization.
			decoded[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos < data.length())
			{
				chunkLength = data.charAt(pos);
				pos++;
				continue;
			}
			// When the data runs out the first time, the loop switches to a second block with its
			// own key and first-chunk length. mode 0 marks that block, so the next time the data
			// runs out the loop ends.
			if (mode == 0) break;

			// switch to second block
			data = "";
			chunkLength = 6;
			pos = 0;
			key = 49;
			mode = 0;
		}
		labels = decoded;
	}

	/**
	Default constructor.
	*/
	public CountPickerDialog()
	{
		int gi;
		String item;

		// initialize
		this.confirmed = false;

		// dialog
		this.okButton = new JButton(labels[5]);
		this.cancelButton = new JButton(labels[3]);

		// combos
		this.countCombo = new JComboBox();

		try
		{
			this.getContentPane().setLayout(new BorderLayout());

			// initialize controls
			for (gi = 1; gi <= 10; gi++)
			{
				item = Integer.toString(gi);
				this.countCombo.addItem(item);
			}

			// select current count
			this.countCombo.setSelectedIndex(RefractionContext.getInstance().getCount() - 1);

			// create input layout
			LinearLayoutWidget inputLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget curLayout = inputLayout.createVertical(3, labels[0], 0);

			// add count combo to layout
			curLayout.add(this.countCombo);

			// create button layout
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addComponent(this.okButton, 0);
			buttonLayout.addComponent(this.cancelButton, 0);

			// listeners
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			// stretch
			buttonLayout.addStretch(10);

			// dialog
			this.getContentPane().add(inputLayout, labels[4]);
			this.getContentPane().add(buttonLayout, labels[1]);

			// Because the dialog is application-modal, setVisible(true) in showDialog blocks until
			// the dialog is disposed or hidden.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.setSize(350, 150);

			// dialog
			this.setTitle(labels[2]);
			this.setLocationRelativeTo(null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	Shows dialog.
	*/
	public void showDialog()
	{
		try
		{
			// display
			this.confirmed = false;
			// confirmed is cleared before the blocking call, so once it returns, the flag shows
			// whether OK was pressed this time.
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void actionPerformed(ActionEvent event) {
		try {
			// buttons
			if (event.getSource() == this.okButton) {
				int previous, current;

				// initialize
				current = this.countCombo.getSelectedIndex() + 1;
				previous = RefractionContext.getInstance().getCount();

				// The save runs only on a change, and before setCount, so it happens while the
				// context still holds the previous count.
				if (previous != current) {
					RefractionContext.getInstance().getProject().save();
				}

				RefractionContext.getInstance().setCount(current);

				this.confirmed = true;
				this.dispose();
			}

			if (event.getSource() == this.cancelButton) {
				this.dispose();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void itemStateChanged(ItemEvent e) {
	}

	/**
	Handles parameter widget changed.
	
	@param sender Parent parameter widget.	
	*/
	public void handleParameterWidgetChanged(Object sender) {
	}	

	/**
	Handle generic object listener events.
	*/
	public void handleGenericObjectListener(Object sender, Object data) {
		if (sender == this.countCombo) {
		}
	}		
}
