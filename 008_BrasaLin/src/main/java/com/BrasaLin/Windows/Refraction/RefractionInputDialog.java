/*
 * Collects a correction name, two velocity values and a mean-subtraction choice in a modal dialog,
 * then writes a computed correction column into the project's receiver and shot tables. The
 * constructor loads saved settings, builds the form and runs validateInput, which the document
 * listener methods rerun on each name edit to decide whether OK is enabled. Pressing OK calls
 * saveResults, which stores settings, runs applyCorrection on both tables while accumulating
 * sumValues and countValues, optionally runs applyMeanOffset, saves the columns and logs history.
 * All text comes from the strings table built in the static block.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionInputDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener {
	protected RefractionProject project;
	protected javax.swing.JButton cancelButton, okButton;
	protected javax.swing.JTextField nameField;
	protected javax.swing.JLabel statusLabel;
	protected javax.swing.JTextField velocityField;
	protected javax.swing.JTextField depthField;
	protected javax.swing.JCheckBox subtractMeanCheckBox;
	protected String projectFilePath;
	protected ParameterTree settings;
	protected com.BrasaLin.Windows.Shared.RadioGroupWidget modeSelector;
	/**
	 * Running totals shared by both applyCorrection calls. countValues starts at 1e-40 rather than
	 * zero, so meanOffset is 0/1e-40 = 0 when no rows were processed, while 4 rows summing to 10
	 * give about 10/4 = 2.5.
	 */
	protected double sumValues, countValues, meanOffset;

	public RefractionInputDialog() {
		cancelButton = new javax.swing.JButton(strings[39]);
		okButton = new javax.swing.JButton(strings[29]);
		nameField = new javax.swing.JTextField(strings[13]);
		statusLabel = new javax.swing.JLabel(" ");
		velocityField = new javax.swing.JTextField(strings[11]);
		depthField = new javax.swing.JTextField(strings[31]);
		subtractMeanCheckBox = new javax.swing.JCheckBox(strings[10]);
		settings = new ParameterTree();
		sumValues = 0.0;
		countValues = 1e-40;
		meanOffset = 0.0;

		try {
			project = RefractionProject.getInstance();
			// The settings path is the project directory as text with a fixed suffix appended. It
			// is read before any field is filled so that the stored values can seed the form.
			projectFilePath = (project.getProjectDirectory() + "") + strings[9];
			settings.read(projectFilePath);

			getContentPane().setLayout(new java.awt.BorderLayout());

			com.SoldeBex.Windows.Shared.LinearLayoutWidget layout = new com.SoldeBex.Windows.Shared.LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 3, null);
			com.SoldeBex.Windows.Shared.GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
			int index = 0;

			grid.addSimple(index++, new javax.swing.JLabel(strings[25]), nameField);
			grid.addSimple(index++, new javax.swing.JLabel(strings[33]), statusLabel);
			grid.addSimple(index++, new javax.swing.JLabel(strings[5]), velocityField);
			grid.addSimple(index++, new javax.swing.JLabel(strings[23]), depthField);
			grid.addSimple(index++, new javax.swing.JLabel(" "), subtractMeanCheckBox);

			// The saved name and both velocities prefill the fields, and each number falls back to
			// 1000.0 when its setting is absent. The checkbox always starts cleared.
			nameField.setText(settings.string_get(strings[37], strings[28]));
			velocityField.setText(Double.toString(settings.double_get(strings[32], 1000.0)));
			depthField.setText(Double.toString(settings.double_get(strings[30], 1000.0)));
			subtractMeanCheckBox.setSelected(false);

			// Only the name field is watched, since it is the only input that validateInput
			// checks.
			nameField.getDocument().addDocumentListener(this);

			modeSelector = new com.BrasaLin.Windows.Shared.RadioGroupWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, strings[14], strings[15], strings[8], strings[16]);
			// Index 1 is preselected, which applyCorrection treats as the static mode; index 0
			// selects the surface-consistent mode.
			modeSelector.setSelectedIndex(1);
			layout.addComponent(modeSelector, 0);

			com.SoldeBex.Windows.Shared.LinearLayoutWidget buttons = new com.SoldeBex.Windows.Shared.LinearLayoutWidget(com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttons.addStretch(10);
			buttons.addComponent(okButton, 0);
			buttons.addComponent(cancelButton, 0);
			buttons.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(layout, strings[2]);
			getContentPane().add(buttons, strings[34]);

			setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
			pack();
			// Widens the dialog 200 pixels beyond its packed width and keeps the packed height.
			setSize(getSize().width + 200, getSize().height);
			setTitle(strings[19]);
			setLocationRelativeTo(null);

			// Validation runs once before showing so that the OK button state matches the
			// prefilled name. Because the dialog is application-modal, setVisible blocks until the
			// dialog is disposed.
			validateInput();
			setVisible(true);
			requestFocus();
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	/**
	 * Disables OK first and re-enables it only after the name passes each check in order: at least
	 * three characters, alphanumeric per Tools_Strings, and not starting with a number. Each
	 * failure shows its own red message and returns early; for example "ab" stops at the length
	 * check, while "1ab" passes the first two checks and fails the third. Success shows a blue
	 * message ending with the name.
	 */
	protected void validateInput() {
		try {
			okButton.setEnabled(false);

			String sample = nameField.getText();
			statusLabel.setText("");

			if (sample.length() < 3) {
				statusLabel.setForeground(java.awt.Color.red);
				statusLabel.setText(strings[17]);
				return;
			}
			if (!com.SoldeBex.Tools.Tools_Strings.isAlphaNumeric(sample, true, false)) {
				statusLabel.setForeground(java.awt.Color.red);
				statusLabel.setText(strings[12]);
				return;
			}
			if (com.SoldeBex.Tools.Tools_Strings.startsWithNumber(sample)) {
				statusLabel.setForeground(java.awt.Color.red);
				statusLabel.setText(strings[27]);
				return;
			}

			String messageString = (strings[36] + sample);

			okButton.setEnabled(true);
			statusLabel.setForeground(java.awt.Color.blue);
			statusLabel.setText(messageString);
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			validateInput();
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns null when fetching the connection throws. In saveResults that null makes the
	 * saveColumn call throw inside its try, so saveResults returns false.
	 */
	protected com.BrasaLin.JDBC.DatabaseConnection getDatabaseConnection() {
		try {
			return RefractionProject.getInstance().getDatabaseConnection();
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return null;
		}
	}

	public void handleGenericObjectListener(Object sender, final Object object) {
	}

	/**
	 * Appends a Double column called name and fills it row by row with 1000 × (refractorVelocity −
	 * timeStatic) / upholeVelocity. For refractorVelocity 5000, timeStatic 20 and upholeVelocity
	 * 3000, the result is 1000 × 4980 / 3000 = 1660. Each computed value is added to sumValues and
	 * countValues, which the caller must reset beforehand. Returns false if a table call throws,
	 * and rows already written stay in place.
	 */
	protected boolean applyCorrection(String name, double refractorVelocity, double upholeVelocity, com.SoldeBex.Data.Table_Abstract table) {
		try {
			// Each extra term applies only when the mode selector and the matching marker column
			// agree; otherwise the plain formula is used.
			boolean generateSurfaceConsistent = (modeSelector.getSelectedIndex() == 0 && table.column_exists(strings[7]));

			boolean generateStaticCorrection = (modeSelector.getSelectedIndex() == 1 && table.column_exists(strings[18]));

			int columnTimeStatic = table.column_indexOfColumn(strings[40]);
			int columnCorrection = table.column_append(name, com.SoldeBex.Data.DataType.Double);

			// -9999 marks a column that was not found. It is read only when the matching generate
			// flag is set.
			int columnSurfaceConsistent = -9999;
			if (table.column_exists(strings[4])) {
				columnSurfaceConsistent = table.column_indexOfColumn(strings[4]);
			}

			int columnStatic = -9999;
			if (table.column_exists(strings[20])) {
				columnStatic = table.column_indexOfColumn(strings[20]);
			}

			for (int index0 = 0; index0 < table.row_count(); index0++) {
				double correction, timeStatic = table.getDouble(index0, columnTimeStatic);

				if (generateStaticCorrection) {
					double staticValue = table.getDouble(index0, columnStatic);
					// Only positive static values reduce timeStatic; zero or negative values leave
					// it unchanged.
					if (staticValue > 0.0)
						timeStatic -= staticValue;
				}

				correction = (1000.0 * (refractorVelocity - timeStatic)) / upholeVelocity;

				if (generateSurfaceConsistent) {
					correction += table.getDouble(index0, columnSurfaceConsistent);
				}

				table.putDouble(index0, columnCorrection, correction);

				countValues += 1.0;
				sumValues += correction;

			}

			return true;
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * Subtracts meanOffset from every row of the column at the index that column_append returns
	 * for correctionName, so meanOffset must already be computed. With meanOffset 2.5, a stored
	 * 4.0 becomes 1.5.
	 */
	protected boolean applyMeanOffset(String correctionName, com.SoldeBex.Data.Table_Abstract table) {
		try {
			int index = table.column_append(correctionName, com.SoldeBex.Data.DataType.Double);

			for (int index0 = 0; index0 < table.row_count(); index0++) {
				double correction = table.getDouble(index0, index);
				correction -= meanOffset;
				table.putDouble(index0, index, correction);
			}

			return true;
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * Reads the velocities through extractDouble with defaults 5000 and 3000 and ranges −20000 to
	 * 20000 and 10 to 20000. It stores these with the name and checkbox state, then computes,
	 * optionally centres, saves and logs the correction. Returns false on any exception, so
	 * actionPerformed leaves the dialog open.
	 */
	protected boolean saveResults() {
		try {
			String correctionName = strings[0] + nameField.getText();
			double refractorVelocity = com.SoldeBex.Tools.Tools_Widget.extractDouble(velocityField, 5000.0, -20000.0, 20000.0);
			double upholeVelocity = com.SoldeBex.Tools.Tools_Widget.extractDouble(depthField, 3000.0, 10.0, 20000.0);

			settings.string_put(strings[24], nameField.getText());
			settings.double_put(strings[21], refractorVelocity);
			settings.double_put(strings[6], upholeVelocity);
			settings.bool_put(strings[3], subtractMeanCheckBox.isSelected());
			settings.save(projectFilePath);

			// The totals are reset once, before both tables, so the mean covers receivers and
			// shots together. For example, receivers summing to 6 over 2 rows and shots summing to
			// 4 over 2 rows give 10/4 = 2.5.
			sumValues = 0.0;
			countValues = 1e-40;

			applyCorrection(correctionName, refractorVelocity, upholeVelocity, project.receiverTable());
			applyCorrection(correctionName, refractorVelocity, upholeVelocity, project.shotTable());

			// The mean must be set after both applyCorrection calls and before applyMeanOffset
			// reads it.
			meanOffset = sumValues / countValues;

			if (subtractMeanCheckBox.isSelected()) {
				applyMeanOffset(correctionName, project.receiverTable());
				applyMeanOffset(correctionName, project.shotTable());
			}

			// The columns are saved only after any mean subtraction, so the database receives the
			// final values.
			getDatabaseConnection().saveColumn(project.receiverTable(), correctionName);
			getDatabaseConnection().saveColumn(project.shotTable(), correctionName);

			// History records a timestamped entry, the upper-cased column name, both velocities as
			// floats and, if chosen, the mean subtraction, then saves.
			History history = RefractionProject.getHistoryManager().getHistory();
			history.addWithTime(strings[1]);
			history.add(strings[35] + correctionName.toUpperCase());
			history.add(String.format(strings[22], (float) refractorVelocity));
			history.add(String.format(strings[38], (float) upholeVelocity));
			if (subtractMeanCheckBox.isSelected())
				history.add(strings[26]);
			history.save();

			return true;
		} catch (Exception e) {
			com.SoldeBex.Shared.ExceptionMonitor.add(e);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// OK closes the dialog only when saveResults succeeds; cancel closes it without
			// writing anything.
			if (e.getSource() == okButton) {
				if (!saveResults())
					return;
				dispose();
			} else if (e.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception ex) {
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;

	static {
		// Builds the 41-entry text table. It walks an encoded string in chunks whose length comes
		// from the character just before each chunk, and the initial setResultType gives the first
		// length. Every character is XORed with the block key combined with one of seven constants
		// chosen by position modulo 7, and the result is interned.
		String[] setResultArray = new String[41];
		int setResultIndex = 0;
		String setResultString = "";
		int setResultLength = setResultString.length();
		char setResultType = 8;
		int setResultInt = -1;
		int setResultCharIndex = 23;
		// -1 while reading the first block, 0 while reading the second one
		int setResultNoise = -1;
		while (true) {
			setResultInt++;
			String setResultEncodedStrings = setResultString.substring(setResultInt, setResultInt + setResultType);
			char[] setResultCharArray = setResultEncodedStrings.toCharArray();
			for (int setResultArrayIndex = 0; setResultArrayIndex < setResultCharArray.length; setResultArrayIndex++) {
				int setResultTempInt2;
				switch (setResultArrayIndex % 7) {
				case 0:
					setResultTempInt2 = 50;
					break;
				case 1:
					setResultTempInt2 = 13;
					break;
				case 2:
					setResultTempInt2 = 24;
					break;
				case 3:
					setResultTempInt2 = 21;
					break;
				case 4:
					setResultTempInt2 = 111;
					break;
				case 5:
					setResultTempInt2 = 19;
					break;
				default:
					setResultTempInt2 = 117;
				}
				setResultCharArray[setResultArrayIndex] = (char) (setResultCharArray[setResultArrayIndex] ^ (setResultCharIndex ^ setResultTempInt2));
			}
			setResultArray[setResultIndex++] = new String(setResultCharArray).intern();
			setResultInt += setResultType;
			if (setResultInt < setResultLength) {
				setResultType = setResultString.charAt(setResultInt);
				continue;
			}
			// Once the first block is used up, the loop reloads with a second block, a new first
			// length and a new key. setResultNoise 0 then ends the loop when that block is also
			// used up.
			if (setResultNoise == 0)
				break;
			setResultString = "";
			setResultLength = setResultString.length();
			setResultType = 5;
			setResultInt = -1;
			setResultCharIndex = 28;
			setResultNoise = 0;
		}
		strings = setResultArray;
	}
}
