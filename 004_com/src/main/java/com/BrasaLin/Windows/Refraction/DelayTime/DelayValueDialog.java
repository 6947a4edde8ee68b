/*
 * Shows a modal dialog for choosing a ReceiverPrep mode and entering a numeric value, and writes
 * both into the shared RefractionContext. It follows the same pattern as the mode dialog: the
 * layout is built once, showDialog loads the model's current value and mode and then blocks while
 * the dialog is visible, and confirm stores the mode before the value. The public confirmed flag
 * reports whether a confirm finished without error.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.ReceiverPrep;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

@SuppressWarnings("serial")
public class DelayValueDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Mask for the eight-entry label table, applied by decodeLabels with a cycle of seven.
	 */
	private static final int[] LABEL_KEY = { 116, 28, 49, 3, 2, 46, 42 };
	private static final String[] labels;

	static {
		String[] result = new String[8];
		int count = decodeLabels(result, 0, "", 6, 127);
		decodeLabels(result, count, "", 4, 87);
		labels = result;
	}

	protected RefractionContext model;
	protected ModeSelectorWidget selector;
	/**
	 * labels[7] is only the initial text; showDialog replaces it with the model's current value.
	 */
	protected JTextField valueField = new JTextField(labels[7]);
	protected JButton confirmButton = new JButton(labels[6]);
	protected JButton cancelButton = new JButton(labels[3]);
	public boolean confirmed = false;

	public DelayValueDialog() {
		super();

		try
		{
			model = RefractionContext.getInstance();

			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget panel1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			selector = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Vertical,
					labels[4],
					ReceiverPrep.Mode.values()[0].Description,
					ReceiverPrep.Mode.values()[1].Description,
					ReceiverPrep.Mode.values()[2].Description
			);
			panel1.addComponent(selector, 0);
			
			// Places the value's label and text field side by side below the mode selector in the
			// same vertical panel.
			panel1.addHorzPair(new JLabel(labels[2]), 0, valueField, 11);

			LinearLayoutWidget panel2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			panel2.addComponent(confirmButton, 0);
			panel2.addComponent(cancelButton, 0);
			panel2.addStretch(10);
			
			confirmButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(panel1, labels[0]);
			getContentPane().add(panel2, labels[1]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);			
			// Closing from the title bar hides the dialog without writing to the model.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setTitle(labels[5]);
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
			// Reads one chunk of the current length; the next length comes from the char that
			// follows the chunk.
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Chunk char j is XORed with base ^ LABEL_KEY[j % 7]; e.g. char 7 reuses key entry
				// 0.
				chars[j] = (char) (chars[j] ^ (base ^ LABEL_KEY[j % 7]));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}
	
	public void showDialog() {
		try {
			confirmed = false;

			// The value and the mode are loaded in separate try blocks, so if one read fails the
			// other field is still filled in.
			try {
				double v = model.getReceiverPrepValue();
				// Double.toString gives forms like "5000.0", which the confirm handler parses
				// back.
				valueField.setText(Double.toString(v));
			}
			catch (Exception ex) {
			}

			try {
				ReceiverPrep.Mode v = model.getReceiverPrepMode();
				int iv = ReceiverPrep.indexOf(v);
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
			if (event.getSource() == confirmButton) {
				// The mode is stored before the value is parsed. If extractDouble throws, the new
				// mode is already in the model but the value is not, confirmed stays false and the
				// dialog stays open.
				int iv = selector.getSelectedIndex();
				ReceiverPrep.Mode v = ReceiverPrep.fromIndex(iv);
				model.setReceiverPrepMode(v);
				// Passes 5000, 100 and 12000 after the field. VelocityInputDialog passes its
				// variable named defaultVel in the same position as 5000.
				double val = Tools_Widget.extractDouble(valueField, 5000, 100, 12000);
				model.setReceiverPrepValue(val);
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
