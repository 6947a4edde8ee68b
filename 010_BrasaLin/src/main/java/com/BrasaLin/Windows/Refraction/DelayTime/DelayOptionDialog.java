package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayOptionCodes;
import com.BrasaLin.Refraction.DelayTime.DelayOptionCodes.DelayOption;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

@SuppressWarnings("serial")
public class DelayOptionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	// ////////////////////////////////////////////////////////////////
	// Start of Class DelayOptionDialog specifications
	// ////////////////////////////////////////////////////////////////
	protected RefractionModel session;
	protected ChoiceGroupWidget optionGroup;

	protected JButton okButton;
	protected JButton cancelButton;

	public boolean confirmed;

	// ////////////////////////////////////////////////////////////////
	// Start of Constructor
	// ////////////////////////////////////////////////////////////////
	public DelayOptionDialog() {

		super();

		okButton = new JButton(strings[5]);
		cancelButton = new JButton(strings[3]);

		// //////////////////////////////////////////////////////////
		// Initialize the confirmation flag
		// //////////////////////////////////////////////////////////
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

			optionGroup = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[2],
					DelayOptionCodes.DelayOption.values()[0].Description,
					DelayOptionCodes.DelayOption.values()[1].Description,
					DelayOptionCodes.DelayOption.values()[2].Description);
			paneLayout.addComponent(optionGroup, 0);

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
			getContentPane().add(paneLayout, strings[4]);
			getContentPane().add(buttonsLayout, strings[1]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			this.setTitle(strings[0]);
			this.setLocationRelativeTo(null);

		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	public void loadCurrentValue() {

		try {

			// //////////////////////////////////////////////////////////
			// Initialize the confirmation flag
			// //////////////////////////////////////////////////////////
			confirmed = false;

			try {
				DelayOption option = session.getDelayOption();
				int index = DelayOptionCodes.toIndex(option);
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
				DelayOption option = DelayOptionCodes.fromIndex(index);
				session.setDelayOption(option);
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
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '$';
		int position = -1;
		int key = 74;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 48;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 35;
					break;
				case 4:
					mask = 124;
					break;
				case 5:
					mask = 126;
					break;
				default:
					mask = 5;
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
			chunkLength = '\u0006';
			position = -1;
			key = 105;
			lastBlock = true;
		}
		strings = decoded;
	}

}
