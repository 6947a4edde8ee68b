package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Name entry page for creation wizard
 */
public class NameEntryPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener {
	/**
	 * Source settings to build
	 */
	protected DelayCalculator settings;

	protected JTextField nameField = new JTextField(strings[9]);
	protected JLabel statusLabel = new JLabel("");
	protected JCheckBox overwriteCheckBox = new JCheckBox(strings[1]);
	protected Color successColor = new Color(150, 150, 0);

	/**
	 * Creates the name entry page
	 */
	public NameEntryPanel(DelayCalculator delayTime) {
		super(Direction.Vertical, 3, null);

		try {
			// Store settings
			settings = delayTime;

			// Create name field
			nameField = createSubTextField(strings[7], strings[5], null);
			nameField.getDocument().addDocumentListener(this);

			// Add other widgets
			addComponent(statusLabel, 0);
			addComponent(overwriteCheckBox, 0);
			overwriteCheckBox.setSelected(false);
			overwriteCheckBox.addActionListener(this);
			addStretch(10);

			// Validate
			validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Revalidates the entered name
	 */
	@Override
	public void updateVisibility() {
		try {
			validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Revalidates the name when the overwrite checkbox changes
	 * 
	 * @param event Event arguments
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == overwriteCheckBox)
				validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Called when the combo has changed
	 * 
	 * @param event Event arguments
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
	}

	/**
	 * Returns null since no pages are added
	 * 
	 * @return Listener that notifies of sub button clicks, null in this case
	 */
	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	/**
	 * Checks whether the entered name can be used
	 * 
	 * @return true if the name is valid
	 */
	@Override
	public boolean isPageValid() {
		return validateName();
	}

	/**
	 * Applies final field values to settings
	 */
	@Override
	public void applyValues() {
		try {
			settings.setupStatus = DelayCalculator.Status.Normal;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Nothing to rebuild on this page
	 */
	@Override
	public void rebuildPages() {
	}

	/**
	 * Validates the string in the name field
	 * 
	 * @return true if the name can be used
	 */
	public boolean validateName() {
		try {
			// Clear existing name
			settings.generatedName = "";

			// Get name
			String name = nameField.getText();

			// Clear status field
			statusLabel.setText("");

			// Check length
			if (name.length() < 3) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[2]);
				return false;
			}

			// Check name
			if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[8]);
				return false;
			}

			// Generate name
			String fullName = strings[4] + name;

			// Check name existance
			boolean nameExists = CheckState.checkName(fullName, true, true);

			// Show overwrite checkbox if necessary
			overwriteCheckBox.setVisible(nameExists);

			// Check if overwrite is needed
			if (nameExists) {
				// Check overwrite state
				if (!overwriteCheckBox.isSelected()) {
					statusLabel.setForeground(Color.red);
					statusLabel.setText(String.format(strings[3], fullName));
					return false;
				}
				// Set name
				settings.generatedName = fullName;
				statusLabel.setForeground(successColor);
				statusLabel.setText(String.format(strings[0], fullName));
				return true;
			}

			// Set name
			settings.generatedName = fullName;
			statusLabel.setForeground(Color.blue);
			statusLabel.setText(String.format(strings[6], fullName));
			return true;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		try {
			validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		try {
			validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		try {
			validateName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/** String constants */
	private static final String[] strings;
	
	/** Loads string constants */
	static {
		String[] result = new String[10];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 40;
		int position = -1;
		int key = 124;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
			for (int offset = 0; offset < chunk.length; offset++) {
				int mix;
				switch (offset % 7) {
				case 0:
					mix = 114;
					break;
				case 1:
					mix = 28;
					break;
				case 2:
					mix = 101;
					break;
				case 3:
					mix = 58;
					break;
				case 4:
					mix = 42;
					break;
				case 5:
					mix = 127;
					break;
				default:
					mix = 119;
					break;
				}
				chunk[offset] = (char) (chunk[offset] ^ (key ^ mix));
			}
			result[index++] = new String(chunk).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// Continue with the second packed block
			packed = "";
			packedLength = packed.length();
			chunkLength = 41;
			position = -1;
			key = 3;
			lastPart = true;
		}
		strings = result;
	}

}
