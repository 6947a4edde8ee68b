package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.ValueOptionCodes;
import com.BrasaLin.Refraction.DelayTime.ValueOptionCodes.ValueOption;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DelayValueDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	// ////////////////////////////////////////////////////////////////
	// Start of Class DelayValueDialog specifications
	// ////////////////////////////////////////////////////////////////
	protected RefractionModel session;
	protected ChoiceGroupWidget optionGroup;
	protected JTextField valueField;

	protected JButton okButton;
	protected JButton cancelButton;

	public boolean confirmed;

	// ////////////////////////////////////////////////////////////////
	// Start of Constructor
	// ////////////////////////////////////////////////////////////////
	public DelayValueDialog() {

		super();

		valueField = new JTextField(strings[6]);
		okButton = new JButton(strings[7]);
		cancelButton = new JButton(strings[5]);

		confirmed = false;

		try {

			// ////////////////////////////////////////////////////////
			// Get the refraction model
			// ////////////////////////////////////////////////////////
			this.session = RefractionModel.getInstance();

			// //////////////////////////////////////////////////////////////
			// Create the top level layout for the dialog window
			// //////////////////////////////////////////////////////////////
			getContentPane().setLayout(new BorderLayout());

			// //////////////////////////////////////////////////////////////
			// Create the layout for the activity panel
			// //////////////////////////////////////////////////////////////
			LinearLayoutWidget paneLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			optionGroup = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[3],
					ValueOption.values()[0].Description, ValueOption.values()[1].Description,
					ValueOption.values()[2].Description);
			paneLayout.addComponent(optionGroup, 0);
			paneLayout.addHorzPair(new JLabel(strings[4]), 0, valueField, 11);

			// //////////////////////////////////////////////////////////////
			// Create the layout for the activity buttons
			// //////////////////////////////////////////////////////////////
			LinearLayoutWidget buttonsLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3,
					null);
			buttonsLayout.addComponent(okButton, 0);
			buttonsLayout.addComponent(cancelButton, 0);
			buttonsLayout.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// //////////////////////////////////////////////////////////////
			// Add the layouts to the top level dialog window widget
			// //////////////////////////////////////////////////////////////
			getContentPane().add(paneLayout, strings[1]);
			getContentPane().add(buttonsLayout, strings[0]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			this.setTitle(strings[2]);
			this.setLocationRelativeTo(null);

		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	public void loadCurrentValues() {

		try {

			// //////////////////////////////////////////////////////////
			// Initialize the confirmation flag
			// //////////////////////////////////////////////////////////
			confirmed = false;

			try {
				double value = session.getDelayValue();
				this.valueField.setText(Double.toString(value));
			} catch (Exception ex) {
				// Leave the field unchanged
			}

			try {
				ValueOption option = session.getValueOption();
				int index = ValueOptionCodes.toIndex(option);
				this.optionGroup.setSelectedIndex(index);
			} catch (Exception ex1) {
				// Leave the selection unchanged
			}

			// //////////////////////////////////////////////////////////
			// Display the dialog window
			// //////////////////////////////////////////////////////////
			this.setVisible(true);
			requestFocus();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void handleGenericObjectListener(Object sender, Object value) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {

			// //////////////////////////////////////////////////////////////
			// Handle the ok button
			// //////////////////////////////////////////////////////////////
			if (e.getSource() == this.okButton) {
				int index = optionGroup.getSelectedIndex();
				ValueOption option = ValueOptionCodes.fromIndex(index);
				session.setValueOption(option);
				double value = Tools_Widget.extractDouble(valueField, 5000, 100, 12000);
				session.setDelayValue(value);
				confirmed = true;
				this.dispose();
			}

			// //////////////////////////////////////////////////////////////
			// Handle the cancel button
			// //////////////////////////////////////////////////////////////
			if (e.getSource() == this.cancelButton) {
				this.dispose();
				return;
			}

		} catch (Exception ex) {

			ExceptionMonitor.add(ex);

		}

	}

	// ////////////////////////////////////////////////////////////////
	// Encoded Text
	// ///////////////////////////////////////////////////////////
	private static final String[] strings;

	static {
		String[] decoded = new String[8];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 75;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 125;
					break;
				case 4:
					mask = 69;
					break;
				case 5:
					mask = 46;
					break;
				default:
					mask = 101;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// The second block is decoded with its own key
			data = "";
			dataLength = data.length();
			chunkLength = '\u0002';
			position = -1;
			key = 94;
			lastBlock = true;
		}
		strings = decoded;
	}
}
