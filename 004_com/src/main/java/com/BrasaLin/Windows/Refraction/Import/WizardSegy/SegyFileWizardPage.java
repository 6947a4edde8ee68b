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
 * Wizard page for choosing the SEG-Y dictionary file.
 */
public class SegyFileWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener {
	/**
	 * listener that receives the broadcasts of this page
	 */
	protected GenericObjectListener listener = new GenericObjectListener();

	/**
	 * read-only field showing the dictionary file path
	 */
	protected JTextField pathField = new JTextField("");

	/**
	 * button that starts a new dictionary under a chosen file name
	 */
	protected JButton saveAsButton;

	/**
	 * button that opens an existing dictionary file
	 */
	protected JButton openButton;

	/**
	 * button that broadcasts the run event, enabled when the dictionary is valid for pre-stack data
	 */
	protected JButton runButton;

	/**
	 * label showing the result of the pre-stack check
	 */
	protected JLabel resultLabel = new JLabel(" ");

	/**
	 * label showing file name errors
	 */
	protected JLabel messageLabel = new JLabel(" ");

	/**
	 * Called when the wizard page is shown; does nothing.
	 */
	@Override
	public void onShow() {

	}

	/**
	 * Returns the listener that receives the broadcasts of this page.
	 *
	 * @return the listener
	 */
	@Override
	public GenericObjectListener getListener() {
		return listener;
	}

	/**
	 * Called when the wizard page is hidden; does nothing.
	 */
	@Override
	public void onHide() {

	}

	/**
	 * Checks the dictionary file and updates the labels and the run button.
	 *
	 * @return false if the dictionary file name is invalid, otherwise true
	 */
	@Override
	public boolean checkInputs() {
		String basePath = SegyWizardSettings.getBasePath();

		try {

			runButton.setEnabled(false);
			resultLabel.setText("");

			if (!settings.dictionary.isFileNameValid()) {

				messageLabel.setForeground(Color.red);
				messageLabel.setText(STRINGS[10]);
				return false;
			}

			// clear the message
			messageLabel.setText(" ");

			if (settings.dictionary.isValidPreStack()) {

				runButton.setEnabled(true);
				resultLabel.setForeground(Color.blue);
				resultLabel.setText(STRINGS[7]);

				if (basePath == null) {
					return true;
				}

			}

			resultLabel.setForeground(Color.red);
			resultLabel.setText(STRINGS[1]);

			return true;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/**
	 * the wizard settings edited by this page
	 */
	protected SegyWizardSettings settings;

	/**
	 * Constructor for the <code>SegyFileWizardPage</code> class.
	 *
	 * @param settings The settings object edited by the page.
	 */
	public SegyFileWizardPage(SegyWizardSettings settings) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try {

			this.settings = settings;

			// header
			JLabel header = new JLabel(STRINGS[9]);
			header.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(header, 0);

			// put in a gap before the first text field
			createGapLabel(30);

			// panel of text fields
			LinearLayoutWidget panel1 = createHorizontal(0, STRINGS[0], 0);

			// path field
			panel1.addComponent(pathField, 10);
			pathField.setEditable(false);

			// panel of load buttons
			panel1 = createHorizontal(0, null, 0);

			// add the open button
			openButton = panel1.createButton(STRINGS[5], this, 0);

			// add the save as button
			saveAsButton = panel1.createButton(STRINGS[8], this, 0);
			panel1.addStretch(10);

			addComponent(messageLabel, 0);

			// put in a gap before the execute button
			createGapLabel(30);

			// panel of the run button
			panel1 = createHorizontal(0, STRINGS[3], 0);

			// add the run button
			runButton = panel1.createButton(STRINGS[4], this, 0);
			panel1.addComponent(resultLabel, 10);

			addStretch(10);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This method is an implementation of the <code>ActionListener</code> interface and is called when a specified action performed event occurs.
	 *
	 * @param e The event that occurred.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		try {

			if (e.getSource() == runButton) {

				// broadcast the run event
				listener.broadcast(this, STRINGS[6]);
				return;
			}

			if (e.getSource() == saveAsButton) {

				// get file name
				String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.EXTENSION);
				if (fileName == null) {
					return;
				}

				// reset dictionary
				settings.dictionary.removeAll();
				settings.dictionary.addDefaultEntries();
				settings.dictionary.setFileName(fileName);
				pathField.setText(fileName);

				checkInputs();
				return;
			}

			if (e.getSource() == openButton) {

				// get file name filter
				FileNameExtensionFilter filter = new FileNameExtensionFilter(STRINGS[2], Segy_Dictionary.EXTENSION);

				// get file name
				String fileName = Tools_Chooser.getFileName(STRINGS[11], filter);
				if (fileName == null) {
					return;
				}

				settings.dictionary.setOpenFileName(fileName);
				pathField.setText(settings.dictionary.getFileName());

				checkInputs();

			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Refreshes the page state by checking the inputs again.
	 */
	@Override
	public void refreshStatus() {

		try {

			checkInputs();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// *******************************************************************************
	// ENCODED STRINGS
	// *******************************************************************************

	// string table, decoded in the static initializer below

	private static final String[] STRINGS;

	static {

		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 27;
		int position = -1;
		outer: while (true) {
			int key = 53;
			position++;
			String part = data.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 105;
							break;
						case 1:
							mask = 78;
							break;
						case 2:
							mask = 35;
							break;
						case 3:
							mask = 12;
							break;
						case 4:
							mask = 56;
							break;
						case 5:
							mask = 92;
							break;
						default:
							mask = 84;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							continue outer;
						}
						// switch to the second encoded block
						data = "";
						dataLength = data.length();
						partLength = 40;
						position = -1;
						break;
				}
				key = 87;
				position++;
				part = data.substring(position, position + partLength);
				stage = 0;
			}
		}
		STRINGS = decoded;

	}

}
