package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class EntryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected JButton 						okButton;
	protected JButton 						cancelButton;
	protected Checkbox 						rememberCheckbox;
	protected ProjectListWidget 			inputPanel;
	public RadioGroupWidget 	extraPanel;

	public boolean 							accepted;
	public boolean 							remember;
	public String 							result;

	public EntryDialog(boolean showExtra) {
		super();

		okButton 		= new JButton(labels[1]);
		cancelButton 	= new JButton(labels[5]);
		rememberCheckbox 	= new Checkbox(labels[8], false);
		accepted 		= false;
		remember 		= false;
		result 			= "";

		try {
			// Create layout
			getContentPane().setLayout(new BorderLayout());
			inputPanel = new ProjectListWidget();
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addComponent(rememberCheckbox, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonPanel.addStretch(10);

			// Add extra panel
			extraPanel = new RadioGroupWidget(LinearLayoutWidget.Direction.Horizontal, null, labels[4], labels[3]);
			if(showExtra)
				buttonPanel.addComponent(extraPanel, 0);

			// Set default value
			extraPanel.setSelectedIndex(0);

			getContentPane().add(inputPanel, labels[0]);
			getContentPane().add(buttonPanel, labels[2]);

			// Show dialog
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			pack();
			setSize(1200, 500);

			setTitle(labels[9]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override public void handleGenericObjectListener(Object caller, Object message) {
		// Do nothing . . .
	}

	@Override public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == okButton) {
				if(!inputPanel.hasSelection()) {
					JOptionPane.showMessageDialog(null, labels[7], "", JOptionPane.ERROR_MESSAGE);
					return;
				}

				HashMap<String, String> data = SharedApplicationData.singleton().settings;
				String resultStr = inputPanel.getSelectedName();

				data.put(labels[6], resultStr);

				result 		= resultStr;
				accepted 	= true;
				remember 	= rememberCheckbox.getState();

				dispose();
				return;
			}

			if(e.getSource() == cancelButton) {
				dispose();
				return;
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] labels;

	// Decodes the string table used by this dialog
	static {
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int offset = -1;
		int key = 86;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 5;
						break;
					case 1:
						mask = 102;
						break;
					case 2:
						mask = 47;
						break;
					case 3:
						mask = 111;
						break;
					case 4:
						mask = 57;
						break;
					case 5:
						mask = 66;
						break;
					default:
						mask = 84;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u000f';
			offset = -1;
			key = 24;
			secondPart = true;
		}
		labels = decoded;
	}
}
