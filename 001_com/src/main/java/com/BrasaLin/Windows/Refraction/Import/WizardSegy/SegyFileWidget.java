/*
 * Provides the wizard page where the user picks the SEG-Y dictionary file that the shared
 * ImportSettings holds. Open points settings.dictionary at an existing file, and Save clears it,
 * adds the default entries and gives it a new file name. Both then call validatePage, which
 * updates the two labels and turns the confirm button on only when the dictionary passes its
 * pre-stack check. Confirm broadcasts through listener to whatever the wizard has attached.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyFileWidget extends LinearLayoutWidget implements WizardPage, ActionListener {
	
	public SegyFileWidget (ImportSettings settings) {
		// Lays out a vertical column with a spacing of 3. The field initializers have already run
		// once super returns, so pathField and the labels exist when they are added below.
		super (LinearLayoutWidget.Direction.Vertical, 3, null);
		try {
			this.settings = settings;
			JLabel titleLabel = new JLabel (STRINGS[8]);
			titleLabel.setBorder (BorderFactory.createRaisedBevelBorder ());
			addComponent (titleLabel, 0);
			createGapLabel (30);
			
			LinearLayoutWidget cursor = createHorizontal (0, STRINGS[0], 0);
			cursor.addComponent (pathField, 10);
			// The path field is read-only, so its text changes only after the Open or Save
			// buttons.
			pathField.setEditable (false);
			cursor = createHorizontal (0, null, 0);
			openButton = cursor.createButton (STRINGS[1], this, 0);
			saveButton = cursor.createButton (STRINGS[2], this, 0);
			// The stretch pushes the two buttons to the left edge of their row.
			cursor.addStretch (10);
			addComponent (messageLabel, 0);
			createGapLabel (30);
			
			cursor = createHorizontal (0, STRINGS[6], 0);
			confirmButton = cursor.createButton (STRINGS[10], this, 0);
			cursor.addComponent (statusLabel, 10);
			addStretch (10);
		}
		catch (Exception e) {
			ExceptionMonitor.add (e);
		}
	}
	
	protected ImportSettings settings;
	/**
	 * The wizard gets this listener through getListener, and actionPerformed broadcasts on it when
	 * Confirm is pressed.
	 */
	protected GenericObjectListener listener = new GenericObjectListener ();
	protected JTextField pathField = new JTextField ("");
	protected JButton saveButton;
	protected JButton openButton;
	protected JButton confirmButton;
	protected JLabel statusLabel = new JLabel (" ");
	protected JLabel messageLabel = new JLabel (" ");
	private static final String [] STRINGS;
	// Decodes the string table used by this class
	static {
		String[] decoded = new String[12];
		int count = 0;
		String payload = "";
		int payloadLength = "".length ();
		char chunkLength = 27;
		int cursor = -1;
		mainLoop:
			while (true) {
				int key = 36;
				cursor++;
				String chunk = payload.substring (cursor, cursor + chunkLength);
				int mode = -1;
				while (true) {
					char [] ciphered = chunk.toCharArray ();
					int decipherIterator = ciphered.length;
					while (decipherIterator > 0) {
						decipherIterator--;
						ciphered [decipherIterator] ^= key ^ (decipherIterator % 7 == 0 ? 21 : decipherIterator % 7 == 1 ? 26 : decipherIterator % 7 == 2 ? 70 : decipherIterator % 7 == 3 ? 101 : decipherIterator % 7 == 4 ? 76 : decipherIterator % 7 == 5 ? 42 : 80);
					}
					String value = new String (ciphered).intern ();
					switch (mode) {
					case 0:
						decoded [count++] = value;
						cursor += chunkLength;
						if (cursor < payloadLength) {
							chunkLength = payload.charAt (cursor);
							break;
						}
						STRINGS = decoded;
						break mainLoop;
					default:
						decoded [count++] = value;
						cursor += chunkLength;
						if (cursor < payloadLength) {
							chunkLength = payload.charAt (cursor);
							continue mainLoop;
						}
						payload = "";
						payloadLength = "".length ();
						chunkLength = 16;
						cursor = -1;
						break;
					}
					key = 102;
					cursor++;
					chunk = payload.substring (cursor, cursor + chunkLength);
					mode = 0;
				}
			}
	}
	@Override
	public void reset () {
		// This widget does not need to reset anything.
	}

	@Override
	public GenericObjectListener getListener () {
		return listener;
	}

	@Override
	public boolean validatePage () {
		int counter = ImportSettings.getCounter();
		try {
			// Confirm is turned off and the status is cleared first, so any early return or
			// exception leaves confirm disabled.
			confirmButton.setEnabled (false);
			statusLabel.setText ("");
			
			// An invalid file name is the only check that makes the page report false, apart from
			// an exception.
			if (!settings.dictionary.isFileNameValid ()) {
				messageLabel.setForeground (Color.red);
				messageLabel.setText (STRINGS[5]);
				return false;
			}
			
			// Any required information has been entered.
			messageLabel.setText (" ");
			if (settings.dictionary.isValidPreStack ()) {
				confirmButton.setEnabled (true);
				statusLabel.setForeground (Color.blue);
				statusLabel.setText (STRINGS[11]);
				if (counter == 0) return true;
			}
			// When the dictionary fails the pre-stack check, the status turns red but the page
			// still reports true.
			statusLabel.setForeground (Color.red);
			statusLabel.setText (STRINGS[7]);
			return true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	@Override
	public void onShow () {
	}
	
	@Override
	public void refresh () {
		try {
			// The return value is ignored; refresh only updates the labels and the confirm button.
			validatePage();
		}
		catch (Exception e) {
			ExceptionMonitor.add (e);
		}
	}

	@Override
	public void actionPerformed (ActionEvent event) {
		try {
			if (event.getSource () == confirmButton)
				listener.broadcast (this, STRINGS[9]);
			
			else if (event.getSource () == saveButton) {
				// The save button starts a new dictionary file with the default entries.
				String fileName = Tools_Chooser.getSaveFileName (Segy_Dictionary.EXTENSION);
				// A null name ends the action with the dictionary and path field unchanged.
				if (fileName == null) return;
				// The old entries are removed before the defaults are added, so the new file
				// starts with only the default set.
				settings.dictionary.removeAll ();
				settings.dictionary.addDefaultEntries ();
				settings.dictionary.setFileName (fileName);
				pathField.setText (fileName);
				validatePage ();
			}
			
			else if (event.getSource () == openButton) {
				// The open button loads an existing dictionary file.
				FileNameExtensionFilter filter = new FileNameExtensionFilter (STRINGS[4], Segy_Dictionary.EXTENSION);
				String fileName = Tools_Chooser.getFileName (STRINGS[3], filter);
				// A null name ends the action with the dictionary and path field unchanged.
				if (fileName == null) return;
				settings.dictionary.setOpenFileName (fileName);
				// The field shows the name the dictionary reports after opening, not the raw
				// chooser result.
				pathField.setText (settings.dictionary.getFileName ());
				validatePage ();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add (e);
		}
	}
}
