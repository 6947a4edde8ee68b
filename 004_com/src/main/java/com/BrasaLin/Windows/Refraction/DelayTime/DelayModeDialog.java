/*
 * Shows a modal dialog for choosing one of the first three ShotPrep modes and stores the choice in
 * the shared RefractionContext. The constructor builds the selector panel and a confirm/cancel row
 * once. After that, showDialog can be called again and again: it resets confirmed, preselects the
 * model's current mode and blocks until the dialog goes away. actionPerformed writes the mode only
 * on confirm. Callers read the public confirmed flag after showDialog returns to learn whether the
 * model changed.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.ShotPrep;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

@SuppressWarnings("serial")
public class DelayModeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Mask for the label table; decodeLabels steps through these seven entries in turn.
	 */
	private static final int[] LABEL_KEY = { 86, 54, 62, 5, 68, 79, 63 };
	private static final String[] labels;

	static {
		// The second call starts at the index the first call returned, so both packed segments
		// fill one six-slot table without overwriting each other.
		String[] result = new String[6];
		int count = decodeLabels(result, 0, "", 24, 122);
		decodeLabels(result, count, "", 36, 18);
		labels = result;
	}

	protected RefractionContext model;
	protected ModeSelectorWidget selector;
	/**
	 * Field initializers run before the constructor body, so they rely on the static block having
	 * already filled labels.
	 */
	protected JButton confirmButton = new JButton(labels[5]);
	protected JButton cancelButton = new JButton(labels[2]);
	/**
	 * Set to true only after the model has been updated, so false after showDialog means cancel,
	 * window close or a failure.
	 */
	public boolean confirmed = false;

	public DelayModeDialog() {
		super();

		try
		{
			model = RefractionContext.getInstance();

			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget panel1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// The selector index is set from ShotPrep.indexOf when shown and passed to
			// ShotPrep.fromIndex on confirm, so its choice order must match those two methods.
			selector = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Vertical,
					labels[0],
					ShotPrep.Mode.values()[0].Description,
					ShotPrep.Mode.values()[1].Description,
					ShotPrep.Mode.values()[2].Description
			);
			panel1.addComponent(selector, 0);

			LinearLayoutWidget panel2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			panel2.addComponent(confirmButton, 0);
			panel2.addComponent(cancelButton, 0);
			panel2.addStretch(10);
			
			confirmButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(panel1, labels[3]);
			getContentPane().add(panel2, labels[1]);
			
			// Application modality makes setVisible in showDialog block until the dialog is hidden
			// or disposed.
			setModalityType(ModalityType.APPLICATION_MODAL);			
			// Closing from the title bar only hides the dialog, so the model is untouched and
			// confirmed stays false.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setTitle(labels[4]);
			setLocationRelativeTo(null);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Splits the packed data into length-prefixed chunks and unmasks each one into out.
	private static int decodeLabels(String[] out, int count, String data, int length, int base) {
		int pos = 0;
		while (true) {
			// Takes the next chunk of the current length, starting at pos.
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each char is XORed with base combined with key entry j mod 7, so within a chunk
				// the key repeats every seven chars and restarts at each new chunk.
				chars[j] = (char) (chars[j] ^ (base ^ LABEL_KEY[j % 7]));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			// Ends once pos reaches the end of data; otherwise the char at pos is the next chunk's
			// length, read as its char code.
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}
	
	public void showDialog() {
		try {
			// Cleared before showing so a confirm from an earlier showing does not carry over.
			confirmed = false;

			// If reading or mapping the current mode fails, the error is swallowed and the
			// selector keeps its previous selection.
			try {
				ShotPrep.Mode v = model.getShotPrepMode();
				int iv = ShotPrep.indexOf(v);
				selector.setSelectedIndex(iv);
			}
			catch (Exception ex) {
			}

			setVisible(true);
			requestFocus();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object argument)
	{
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try {
			// confirmed is set only after setShotPrepMode returns, so an exception there leaves
			// the flag false and the dialog open.
			if (event.getSource() == confirmButton) {
				int iv = selector.getSelectedIndex();
				ShotPrep.Mode v = ShotPrep.fromIndex(iv);
				model.setShotPrepMode(v);
				confirmed = true;
				dispose();
			}
			if (event.getSource() == cancelButton) {
				dispose();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
