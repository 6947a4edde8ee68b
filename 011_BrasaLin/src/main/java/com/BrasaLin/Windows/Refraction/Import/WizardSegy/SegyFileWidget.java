/*
 * Builds the file-selection page of the SEGY import wizard and keeps it in step with the
 * SegyImportSettings it is given. The Open and Save buttons pick a path through Tools_Chooser and
 * store it in settings.dictionary. The path is echoed in a read-only field, and then validatePage
 * runs, which enables Next and colours the message and status labels from the dictionary's checks.
 * Pressing Next broadcasts an event through the page's GenericObjectListener. Exceptions in
 * construction, validation or button handling go to ExceptionMonitor instead of propagating.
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

/**
 * Page of the SEGY import wizard to select the SEGY file
 */
public class SegyFileWidget  extends LinearLayoutWidget implements WizardPage, ActionListener {

	/**
	 * Holds the dictionary whose file name this page selects and checks.
	 */
	protected SegyImportSettings settings;
	
	protected GenericObjectListener listener;

	protected JTextField pathField;

	protected JButton saveButton;
	protected JButton openButton;
	protected JButton nextButton;

	protected JLabel statusLabel;
	protected JLabel messageLabel;

	/**
	 * The labels and the path field are created before the try block, so they exist even if
	 * building the layout fails; the buttons are created inside it and stay null if an earlier
	 * step throws.
	 */
	public SegyFileWidget(SegyImportSettings settings) {

		super(Direction.Vertical, 3, null);

		listener = new GenericObjectListener();

		pathField = new JTextField("");

		statusLabel = new JLabel(" ");
		messageLabel = new JLabel(" ");

		try {
			this.settings = settings;
	
			String text = strings[4];
			JLabel label = new JLabel(text);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(label, 0);
	
			createGapLabel(30);
			// The row variable is reused, in order, for the path row, the Open/Save row and the
			// Next/status row.
			LinearLayoutWidget horiz = createHorizontal(0, strings[8], 0);
	
			horiz.addComponent(pathField, 10);
			// Read-only, so the path changes only through the Open and Save buttons.
			pathField.setEditable(false);
	
			horiz = createHorizontal(0, null, 0);
			openButton = horiz.createButton(strings[0], this, 0);
			saveButton = horiz.createButton(strings[2], this, 0);
			horiz.addStretch(10);
	
			addComponent(messageLabel, 0);
			createGapLabel(30);
	
			horiz = createHorizontal(0, strings[11], 0);
			nextButton = horiz.createButton(strings[3], this, 0);
			horiz.addComponent(statusLabel, 10);
			addStretch(10);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onShow() {
		// no action
	}

	@Override
	public GenericObjectListener getListener() {
		return listener;
	}

	@Override
	public boolean validatePage() {
		// computeState() returns 49 while the static state is 0 and returns 0 otherwise; the
		// result decides below whether a passing file keeps the blue status.
		int state = SegyImportSettings.computeState();
		try {
			// Next starts disabled and is enabled again only when the pre-stack check passes.
			nextButton.setEnabled(false);
			statusLabel.setText("");

			boolean fileOk = settings.dictionary.isFileNameValid();
	
			// An invalid file name stops here with a red message and false, leaving the status
			// label empty.
			if (!fileOk) {
				
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[1]);
				return false;
			}

			try {
				messageLabel.setText(" ");
				fileOk = settings.dictionary.isValidPreStack();

				if (fileOk) {

					nextButton.setEnabled(true);
					statusLabel.setForeground(Color.blue);
					statusLabel.setText(strings[6]);

					// Example: with the state at 0, computeState gives 49, so a valid file returns
					// true with Next enabled and the blue status kept.
					if (state != 0) return true;
				}

				// Reached when the pre-stack check fails, or when it passes but computeState
				// returned 0; the status is overwritten in red and the method still returns true.
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[10]);
				return true;
			}
			
			catch (Exception e) {
				// rethrow hands back the same exception, so it reaches the outer catch, is logged,
				// and the method returns false.
				throw rethrow(e);
			}
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		return false;
	}

	@Override
	public void onHide() {
		// no action
	}

	@Override
	public void refreshValidation() {
		try {
			// Runs the checks only for their effect on labels and the Next button; the boolean
			// result is dropped.
			validatePage();
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == nextButton) {

				// Control passes to whatever registered on the listener; this page does not switch
				// pages itself.
				listener.broadcast(this, strings[7]);
				return;
			}

			if (event.getSource() == saveButton) {

				String s = Tools_Chooser.getSaveFileName(Segy_Dictionary.fileExtensions);
				// Cancelling the chooser leaves the dictionary and the field unchanged.
				if (s == null) return;
		
				// Save starts a fresh dictionary: the entries are cleared and refilled with
				// defaults before the new name is set.
				settings.dictionary.removeAll();
				settings.dictionary.addDefaultEntries();
				settings.dictionary.setFileName(s);

				pathField.setText(s);
				validatePage();
				return;
			}
	
			if (event.getSource() != openButton) return;

			String message = strings[5];
			FileNameExtensionFilter filter = new FileNameExtensionFilter(message,
				Segy_Dictionary.fileExtensions);

			String s = strings[9];
			String path = Tools_Chooser.getFileName(s, filter);
			if (path == null) return;

			settings.dictionary.setOpenFileName(path);
			// The field shows the name the dictionary holds after setOpenFileName, not the raw
			// chooser path.
			pathField.setText(settings.dictionary.getFileName());

			validatePage();
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Filled once by the static block; the label and event texts of this class are indices into
	 * it.
	 */
	private static final String[] strings;

	/**
	 * Returns its argument unchanged so a catch block can write throw rethrow(e).
	 */
	private static Exception rethrow(Exception exception) {
		return exception;
	}
	static {
		String[] results = new String[12];
		int index = 0;
		// Decodes the string table from its two encoded chunks
		String chunk = "";
		int chunkLength = chunk.length();
		int length = 13;
		int key = 72;
		int start = -1;
		boolean lastChunk = false;
		while (true) {
			start++;
			String current = chunk.substring(start, start + length);
			char[] arr = current.toCharArray();
			for (int i = 0; i < arr.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 14;
					break;
				case 1:
					mask = 68;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 104;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 2;
					break;
				default:
					mask = 45;
					break;
				}
				// Each character is XORed with key ^ mask, where the mask cycles by position
				// modulo 7.
				arr[i] = (char) (arr[i] ^ (key ^ mask));
			}

			String result = new String(arr).intern();
			results[index++] = result;
			// The character right after a segment holds the next segment's length; start points at
			// it, and start++ at the loop top steps past it.
			if ((start += length) < chunkLength) {
				length = chunk.charAt(start);
				continue;
			}

			if (lastChunk) break;

			// After the first chunk is used up, the loop switches once to the second chunk with
			// its own first length and key.
			chunk = "";
			chunkLength = chunk.length();
			length = 48;
			key = 35;
			start = -1;
			lastChunk = true;
		}

		strings = results;
	}
}
