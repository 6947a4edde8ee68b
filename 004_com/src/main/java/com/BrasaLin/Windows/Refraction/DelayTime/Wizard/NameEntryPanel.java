/*
 * Wizard page where the user types a name; the page builds an output file name from it and checks
 * that name. Edits to the text field, clicks on the checkbox, refresh and isComplete all run
 * updateStatus. updateStatus validates the name, sets settings.fileName only when the name is
 * acceptable, and writes a coloured status message. apply only sets settings.mode to Normal.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.ExecutionFlags;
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

public class NameEntryPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener {

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	@Override
	public boolean isComplete() {
		// Completion is recomputed on each call rather than cached, so every call also updates the
		// label and settings.fileName.
		return this.updateStatus();
	}

	@Override
	public void apply() {
		try {
			settings.mode = DelayTimeSettings.Mode.Normal;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void load() {

	}

	protected DelayTimeSettings settings;
	protected JTextField nameField;
	protected JLabel statusLabel;
	protected JCheckBox createCheck;
	protected Color validColor;

	public NameEntryPanel(DelayTimeSettings settings) {
		super(Direction.Vertical, 3, null);

		// Replaced in the constructor by the field that createSubTextField returns; only that
		// field is on screen and has the document listener.
		this.nameField = new JTextField(NameEntryPanel.strings[8]);
		this.statusLabel = new JLabel("");
		this.createCheck = new JCheckBox(NameEntryPanel.strings[3]);
		this.validColor = new Color(150, 150, 0);

		// --------------------------------------------------
		// Title Panel Section
		// --------------------------------------------------
		try {
			this.settings = settings;
			this.nameField = this.createSubTextField(NameEntryPanel.strings[4], NameEntryPanel.strings[2], null);

			// Listening to the document rather than to actions re-validates the name after every
			// keystroke, paste or deletion.
			this.nameField.getDocument().addDocumentListener(this);
			this.addComponent(this.statusLabel, 0);
			this.addComponent(this.createCheck, 0);
			this.createCheck.setSelected(false);
			this.createCheck.addActionListener(this);

			this.addStretch(10);

			// Runs once so the label and the checkbox visibility match the initial text before any
			// edit.
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void refresh() {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.createCheck) {
				this.updateStatus();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	public boolean updateStatus() {
		try {
			// Cleared first so that every rejecting path leaves fileName empty; only the two
			// accepting branches set it again.
			this.settings.fileName = "";

			String name = this.nameField.getText();

			this.statusLabel.setText("");

			// Names shorter than three characters, such as "ab" or an empty field, are rejected
			// before any file check.
			if (name.length() < 3) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(NameEntryPanel.strings[0]);

				return false;
			}

			if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(NameEntryPanel.strings[1]);

				return false;
			}

			// The file name is a fixed prefix from the text table followed by the typed name.
			String filename = NameEntryPanel.strings[9] + name;

			boolean exists = ExecutionFlags.exists(filename, true, true);

			// The checkbox is visible only when the file already exists. A tick left over from
			// earlier has no effect once the file is absent, because that branch never reads the
			// checkbox.
			this.createCheck.setVisible(exists);

			if (exists) {
				// An existing file is accepted only when the box is ticked, and the message is
				// shown in validColor. Otherwise the page is incomplete and the message is shown
				// in red.
				if (this.createCheck.isSelected()) {
					this.settings.fileName = filename;
					this.statusLabel.setForeground(this.validColor);
					this.statusLabel.setText(String.format(NameEntryPanel.strings[6], filename));

					return true;
				}

				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(String.format(NameEntryPanel.strings[7], filename));

				return false;
			}

			// A file that does not exist yet is accepted immediately, with a blue message.
			this.settings.fileName = filename;
			this.statusLabel.setForeground(Color.blue);
			this.statusLabel.setText(String.format(NameEntryPanel.strings[5], filename));

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

		// Any exception counts as incomplete; fileName keeps whatever value it was last given
		// before the failure.
		return false;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Indexed status messages, format patterns and the checkbox and field texts used by the
	 * constructor and updateStatus; the static initializer below fills the table once.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table from two chunked sources
	static {
		String[] decoded = new String[10];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '$';
		int pos = -1;
		int key = 6;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 41;
						break;
					case 2:
						mask = 109;
						break;
					case 3:
						mask = 97;
						break;
					case 4:
						mask = 12;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 116;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\b';
			pos = -1;
			key = 111;
			lastPart = true;
		}
		strings = decoded;
	}
}
