package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayVelocityDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	/*
	 * The purpose of this class is to prompt the user for a velocity entry for
	 * each row.
	 */
	// ////////////////////////////////////////////////////////////////
	// Start of Class Widget specifications
	// ////////////////////////////////////////////////////////////////
	protected JButton closeButton = new JButton(strings[2]);

	protected ArrayList<JButton> rowButtons;
	protected ArrayList<JTextField> rowFields;

	// ////////////////////////////////////////////////////////////////
	// Start of Constructor
	// ////////////////////////////////////////////////////////////////
	public DelayVelocityDialog() {

		super();

		rowButtons = new ArrayList<JButton>();
		rowFields = new ArrayList<JTextField>();

		try {

			// //////////////////////////////////////////////////////////////
			// Create the top level layout for the dialog window
			// //////////////////////////////////////////////////////////////
			getContentPane().setLayout(new BorderLayout());

			// ////////////////////////////////////////////////////////////////
			// Create the layout for the review panel
			// ////////////////////////////////////////////////////////////////
			RefractionModel.getInstance();
			int numberRows = RefractionModel.getVelocityModel().getLayers().getCount();
			GridLayoutWidget gbw = new GridLayoutWidget(3);
			for (int row = 0, i = 1; i <= numberRows; i++, row++) {

				// //////////////////////////////////////////////////////////
				// Create a row in the display
				// //////////////////////////////////////////////////////////
				String label = String.format(strings[6], i);
				JTextField field = new JTextField(strings[5]);
				JButton button = new JButton(strings[1]);
				button.addActionListener(this);
				rowButtons.add(button);
				rowFields.add(field);

				// //////////////////////////////////////////////////////////
				// Add the row to the layout
				// //////////////////////////////////////////////////////////
				gbw.addComponent(new JLabel(label), row, 0, 1.0, 0);
				gbw.addComponent(field, row, 1, 1.0, 2.0);
				gbw.addComponent(button, row, 2, 1.0, 0);

			}

			// ////////////////////////////////////////////////////////////////
			// Create the layout for the activity buttons
			// ////////////////////////////////////////////////////////////////
			LinearLayoutWidget llwLayer = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			llwLayer.addStretch(10);
			llwLayer.addComponent(closeButton, 0);
			llwLayer.addStretch(10);
			closeButton.addActionListener(this);

			// ////////////////////////////////////////////////////////////////
			// Add the layouts to the top level dialog window widget
			// ////////////////////////////////////////////////////////////////
			getContentPane().add(gbw, strings[7]);
			getContentPane().add(llwLayer, strings[3]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			this.setSize(this.getSize().width + 100, this.getSize().height);
			this.setTitle(strings[10]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();

		} catch (Exception ex) {

			// //////////////////////////////////////////////////////////////
			// Error - write description to log
			// //////////////////////////////////////////////////////////////
			ExceptionMonitor.add(ex);

		}
	}

	// ////////////////////////////////////////////////////////////////
	// Start of the listener methods
	// ////////////////////////////////////////////////////////////////
	@Override
	public void handleGenericObjectListener(Object sender, Object value) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {

			// ////////////////////////////////////////////////////////////////
			// Activity button pressed on one of the rows
			// ////////////////////////////////////////////////////////////////
			RefractionModel session = RefractionModel.getInstance();
			for (int i = 0; i < rowButtons.size(); i++) {
				if (e.getSource() == rowButtons.get(i)) {

					// ////////////////////////////////////////////////////////
					// Get the entered value for this row
					// ////////////////////////////////////////////////////////
					double velocity = Tools_Widget.extractDouble(rowFields.get(i), 2000, 10, 50000);
					String velName = Pecos.getColNameVel(i + 1);

					// ////////////////////////////////////////////////////////
					// Send the first command for this velocity
					// ////////////////////////////////////////////////////////
					String removeCommand = String.format(strings[4], velName, velocity);
					session.getCommandProcessor().execute(removeCommand);

					// ////////////////////////////////////////////////////////
					// Send the second command for this velocity
					// ////////////////////////////////////////////////////////
					String addCommand = String.format(strings[8], velName, velocity);
					session.getCommandProcessor().execute(addCommand);

					// ////////////////////////////////////////////////////////
					// Update the displays with this new information
					// ////////////////////////////////////////////////////////
					session.refreshDisplays();

					// ////////////////////////////////////////////////////////
					// Record the action in the history
					// ////////////////////////////////////////////////////////
					History history = session.getProject().getHistory();
					history.addWithTime(strings[0]);
					String valueString = Double.toString(velocity);
					history.add(velName + strings[9] + valueString);

				}
			}

			// ////////////////////////////////////////////////////////////////
			// Handle the close button
			// ////////////////////////////////////////////////////////////////
			if (e.getSource() == closeButton) {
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
		String[] decoded = new String[11];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '"';
		int position = -1;
		int key = 126;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 2;
					break;
				case 4:
					mask = 116;
					break;
				case 5:
					mask = 25;
					break;
				default:
					mask = 22;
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
			chunkLength = '\u0003';
			position = -1;
			key = 14;
			lastBlock = true;
		}
		strings = decoded;
	}

}
