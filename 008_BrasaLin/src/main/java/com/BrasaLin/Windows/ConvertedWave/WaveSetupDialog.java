/*
 * Builds a modal form where the user enters a name and two numeric values, and reports afterwards
 * whether the form was confirmed. The constructor reads a parameter file from the project
 * directory, fills the fields from it, lays out the form and shows it. Because the dialog is
 * application-modal, the call to setVisible blocks until the dialog is disposed. Each edit of the
 * name field re-runs validateName, which turns the OK button on or off. After the constructor
 * returns, callers read confirmed and the getters.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WaveSetupDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener {

	protected RefractionProject session;
	protected JButton cancelButton = new JButton(s[13]);
	protected JButton okButton = new JButton(s[5]);
	protected JTextField nameField= new JTextField(s[16]);
	protected JLabel statusLabel= new JLabel(" ");
	protected JTextField firstValueField= new JTextField(s[9]);
	protected JTextField secondValueField= new JTextField(s[14]);
	protected String configPath;
	protected ParameterTree parameters = new ParameterTree();
	/**
	 * Only the OK button sets this to true. Cancel, closing the window or an exception in the
	 * constructor leave it false.
	 */
	public boolean confirmed = false;

	public double getFirstValue() {
		return Tools_Widget.extractDouble(firstValueField, -20000., -20000., 100000.);
	}
	public double getSecondValue() {
		return Tools_Widget.extractDouble(secondValueField, 1000., 100., 20000.);
	}
	/**
	 * Prepends a fixed table entry to the raw field text. No validation is applied here, so a
	 * caller should check confirmed first.
	 */
	public String getFullName() {
		try {
			return s[1]+nameField.getText();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}
	public void handleGenericObjectListener(Object arg1, Object arg2) {}

	public WaveSetupDialog() {
		try {
			session = RefractionProject.getInstance();
			// The config path is the project directory followed by a fixed table entry, so each
			// project reads its own parameter file.
			configPath = session.getDirectory()+""+s[18];
			parameters.read(configPath);

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget fieldSection = mainPanel.createGridLayoutWidget(3, 0);
			int y = 0;
			fieldSection.addSimple(y++, new JLabel(s[8]), nameField);
			fieldSection.addSimple(y++, new JLabel(s[6]), statusLabel);
			fieldSection.addSimple(y++, new JLabel(s[19]), firstValueField);
			fieldSection.addSimple(y++, new JLabel(s[20]), secondValueField);
			// Each field falls back to its given default when the parameter file lacks the key.
			// Both numeric fields default to 1000.
			nameField.setText(parameters.string_get(s[0],s[7]));
			firstValueField.setText(Double.toString(parameters.double_get(s[3], 1000.)));
			secondValueField.setText(Double.toString(parameters.double_get(s[17], 1000.)));

			// The listener is attached after the initial setText, so loading the saved name does
			// not fire validation. The explicit validateName call before setVisible covers that
			// case.
			nameField.getDocument().addDocumentListener(this);
			LinearLayoutWidget buttonSection = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonSection.addStretch(10);
			buttonSection.addComponent(okButton, 0);
			buttonSection.addComponent(cancelButton, 0);
			buttonSection.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(mainPanel, s[10]);
			getContentPane().add(buttonSection, s[15]);
			// With application modality, setVisible below does not return until dispose runs in
			// actionPerformed or the window is closed.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// pack() computes the minimum size, then the width is widened by 200 pixels so longer
			// names fit. The height stays as packed.
			setSize(getSize().width + 200, getSize().height);
			setTitle(s[2]);
			setLocationRelativeTo(null);
			// This must run before setVisible, because setVisible blocks. Running it there makes
			// the OK state and status text match the loaded name.
			validateName();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	protected void validateName() {
		try {
			// OK starts disabled, so any failed check or exception leaves it off. Only the final
			// branch turns it back on.
			okButton.setEnabled(false);
			String name = nameField.getText();
			statusLabel.setText("");
			// The checks run in order and only the first failure is shown. For example, "ab" stops
			// here at length 2 and never reaches the character checks.
			if (name.length() < 3) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(s[21]);
			} else if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(s[12]);
			} else if (Tools_Strings.startsWithNumber(name)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(s[4]);
			} else {
				// The status line is turned blue and shows a preview: a fixed table entry followed
				// by the accepted name.
				String name2 = s[11]+name;
				okButton.setEnabled(true);
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(name2);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public void insertUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}
	public void removeUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}
	public void changedUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
	}
	/**
	 * This fetches the connection from the shared project instance on each call. It returns null
	 * if that lookup throws, so callers must handle null.
	 */
	protected DatabaseConnection getDataSource() {
		try {
			return RefractionProject.getInstance().getDatabaseConnection();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	public void actionPerformed(ActionEvent e) {
        try {
        	// confirmed is set before dispose so it is already true when the blocked setVisible
        	// call in the constructor returns.
        	if (e.getSource() == okButton) {
                confirmed = true;
                dispose();
        	} else if (e.getSource() == cancelButton) {
                dispose();
        	}
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
		
	}
    private static final String[] s;
	// Decodes the string table: two encoded blocks of length-prefixed chunks, each XORed with a key and a 7-entry mask
	static {
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 4;
		int position = -1;
		int key = 59;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0: mask = 116; break;
				case 1: mask = 61; break;
				case 2: mask = 117; break;
				case 3: mask = 74; break;
				case 4: mask = 97; break;
				case 5: mask = 49; break;
				default: mask = 54; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				// The character right after each chunk gives the length of the next chunk. The
				// loop keeps going while such a character lies inside the block.
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			// After the first block runs out, the loop switches once to the second block. That
			// block has its own key and starting length, and decoded strings keep being appended
			// to the same array.
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = 20;
			position = -1;
			key = 111;
		}
		s = decoded;
	}
}
