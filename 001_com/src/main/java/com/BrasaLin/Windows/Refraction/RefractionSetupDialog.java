package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Shared.OffsetSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// Computes correction columns and places them in the receiver and shot tables
public class RefractionSetupDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener {
	private static final String[] strings;

	// decodes the table of labels and keys used by the dialog
	static {
		String[] decoded = new String[41];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\t';
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 27;
						break;
					case 1:
						key = 38;
						break;
					case 2:
						key = 49;
						break;
					case 3:
						key = 84;
						break;
					case 4:
						key = 68;
						break;
					case 5:
						key = 80;
						break;
					default:
						key = 74;
						break;
				}
				chars[k] = (char) (chars[k] ^ (37 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			partLength = '\u0005';
			pos = -1;
			secondPart = true;
		}
		strings = decoded;
	}

	protected RefractionModel2 session;
	protected JButton cancelButton = new JButton(strings[28]);
	protected JButton okButton = new JButton(strings[12]);
	protected JTextField nameField = new JTextField(strings[27]);
	protected JLabel statusLabel = new JLabel(" ");
	protected JTextField velocityField = new JTextField(strings[35]);
	protected JTextField depthField = new JTextField(strings[30]);
	protected JCheckBox optionCheckBox = new JCheckBox(strings[2]);
	protected String configPath;
	protected ParameterTree settings = new ParameterTree();
	protected OffsetSelector modeSelector;

	protected double sumOfTimes = 0.0;
	protected double count = 1e-40;
	protected double meanCorrection = 0.0;

	public RefractionSetupDialog() {

		try {
			session = RefractionModel2.getInstance();
			configPath = session.getDirectory() + strings[10];
			settings.read(configPath);

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget linearLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget gridLayout = linearLayout.createGridLayoutWidget(3, 0);
			int row = 0;
			gridLayout.addSimple(row++, new JLabel(strings[25]), nameField);
			gridLayout.addSimple(row++, new JLabel(strings[23]), statusLabel);
			gridLayout.addSimple(row++, new JLabel(strings[13]), velocityField);
			gridLayout.addSimple(row++, new JLabel(strings[14]), depthField);
			gridLayout.addSimple(row++, new JLabel(" "), optionCheckBox);

			nameField.setText(settings.string_get(strings[36], strings[31]));
			velocityField.setText(Double.toString(settings.double_get(strings[16], 1000.0)));
			depthField.setText(Double.toString(settings.double_get(strings[34], 1000.0)));
			optionCheckBox.setSelected(false);


			nameField.getDocument().addDocumentListener(this);

			modeSelector = new OffsetSelector(LinearLayoutWidget.Direction.Horizontal, strings[37], strings[22], strings[7], strings[11]);
			modeSelector.setSelectedIndex(1);
			linearLayout.addComponent(modeSelector,0);

			// Add the control panel
			LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			controls.addStretch(10);
			controls.addComponent(okButton, 0);
			controls.addComponent(cancelButton, 0);
			controls.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// now that everything is setup, add the central component and the controls
			getContentPane().add(linearLayout, strings[6]);
			getContentPane().add(controls, strings[39]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width + 200, getSize().height);
			setTitle(strings[33]);
			setLocationRelativeTo(null);
			validateName();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	protected void validateName() {
		try {
			okButton.setEnabled(false);
			String name = nameField.getText();
			statusLabel.setText("");
			if (name.length() < 3) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[21]);
				return;
			}
			if (! Tools_Strings.isAlphaNumeric(name, true, false)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[1]);
				return;
			}

			if (Tools_Strings.startsWithNumber(name)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[40]);
				return;
			}

			String message = strings[18] + name;

			okButton.setEnabled(true);
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(message);
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	public void insertUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	public void removeUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	public void changedUpdate(DocumentEvent e) {
		try {
			validateName();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	protected DatabaseConnection getConnection() {
		try {
			return RefractionModel2.getInstance().getDatabaseConnection();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			return null;
		}
	}

	public void handleGenericObjectListener(Object sender, Object info) {
	}

	protected boolean appendCorrectedTimes(String columnName, double survayDepth, double replacementVelocity, Table_Abstract table) {
		try {
			boolean useMean = modeSelector.getSelectedIndex() == 0 ? table.column_exists(strings[19]) : false;
			boolean useOffset = modeSelector.getSelectedIndex() == 1 ? table.column_exists(strings[38]) : false;

			int timeColumn = table.column_indexOfColumn(strings[0]);
			int corectedColumn = table.column_append(columnName, DataType.Double);

			int meanColumn = -9999;
			if (table.column_exists(strings[24])) { meanColumn = table.column_indexOfColumn(strings[24]); }

			int offsetColumn = -9999;
			if (table.column_exists(strings[4])) { offsetColumn = table.column_indexOfColumn(strings[4]); }

			for (int row = 0; row < table.row_count(); row++) {
				double time = table.getDouble(row, timeColumn);
				if (useOffset) {
					double offset = table.getDouble(row, offsetColumn);
					if (offset > 0) { time -= offset; }
				}
				// 1000 to change to ms
				double correction = (1000.0 * (survayDepth - time)) / replacementVelocity;
				if (useMean) { correction += table.getDouble(row, meanColumn); }
				table.putDouble(row, corectedColumn, correction);
				count++;
				sumOfTimes += correction;
			}
			return true;
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected boolean applyMeanShift(String columnName, Table_Abstract table) {
		try {
			int corectedColumn = table.column_append(columnName, DataType.Double);
			for (int row = 0; row < table.row_count(); row++) {
				double correction = table.getDouble(row, corectedColumn);
				table.putDouble(row, corectedColumn, (correction - meanCorrection));
			}
			return true;
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected boolean applyAndSave() {
		try {
			String name = nameField.getText();
			String columnName = strings[15] + name;
			double velocity = Tools_Widget.extractDouble(velocityField, 5000.0, -20000.0, 20000.0);
			double depth = Tools_Widget.extractDouble(depthField, 3000.0, 10.0, 20000.0);

			settings.string_put(strings[29], nameField.getText());
			settings.double_put(strings[20], velocity);
			settings.double_put(strings[9], depth);
			settings.bool_put(strings[32], optionCheckBox.isSelected());
			settings.save(configPath);

			sumOfTimes = 0.0;
			count = 1e-40;

			appendCorrectedTimes(columnName, velocity, depth, session.receiverTable());
			appendCorrectedTimes(columnName, velocity, depth, session.shotTable());

			meanCorrection = sumOfTimes/count;

			if (optionCheckBox.isSelected()) {
				applyMeanShift(columnName, session.receiverTable());
				applyMeanShift(columnName, session.shotTable());
			}

			getConnection().saveColumn(session.receiverTable(), columnName);
			getConnection().saveColumn(session.shotTable(), columnName);

			History history = RefractionModel2.getProject().getHistory();

			history.addWithTime(strings[8]);
			history.add(strings[5] + columnName.toUpperCase());
			history.add(String.format(strings[3], (float) velocity));
			history.add(String.format(strings[26], (float) depth));
			if (optionCheckBox.isSelected()) { history.add(strings[17]); }
			history.save();

			return true;
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			return false;
		}
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == okButton) {
				boolean result = applyAndSave();
				if (! result) { return; }
				dispose();
				return;
			} else if (ev.getSource() == cancelButton) {
				dispose();
				return;
			}
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
			return;
		}
	}
}
