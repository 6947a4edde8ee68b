/*
 * Builds a wizard page where the user either opens an existing SEG-Y file or names a new one, then
 * shows whether the dictionary in the shared settings accepts it. Button clicks reach
 * actionPerformed, which updates settings.dictionary and the read-only file field and then calls
 * validatePage to refresh the labels and the next button. Pressing next broadcasts a message
 * through the page's listener. Label texts come from a static string table that is filled once
 * when the class loads.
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
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file import GUI page within the refraction wizard.
 */
public class SegyImportPanel extends LinearLayoutWidget implements WizardPage, ActionListener
{

	/**
	 * Mirrors the dictionary's file name and is written only by the open and save handlers.
	 */
	protected JTextField fileField;
	protected GenericObjectListener listener;
	/**
	 * Shared settings whose dictionary this page resets, renames and checks.
	 */
	protected WizardSegySettings settings;
	protected JButton nextButton;
	protected JButton openButton;
	protected JButton saveButton;
	protected JLabel statusLabel;
	protected JLabel messageLabel;

	/**
	 * The constructor.
	 * This constructor throws no exceptions.
	 */
	public SegyImportPanel(WizardSegySettings settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		// These fields are created before the try block, so getListener and validatePage never
		// find them null, even if building the layout throws.
		this.listener = new GenericObjectListener();
		this.fileField = new JTextField("");
		this.statusLabel = new JLabel(" ");
		this.messageLabel = new JLabel(" ");

		try
		{
			this.settings = settings;

			JLabel mainLabel = new JLabel(strings[8]);
			Border b = BorderFactory.createRaisedBevelBorder();
			mainLabel.setBorder(b);
			addComponent(mainLabel, 0);
			createGapLabel(30);

			LinearLayoutWidget avp = createHorizontal(0, strings[7], 0);
			avp.addComponent(this.fileField, 10);
			// Read-only, so the name can change only through the buttons, which keeps it in step
			// with the dictionary.
			this.fileField.setEditable(false);

			avp = createHorizontal(0, null, 0);
			this.openButton = avp.createButton(strings[2], this, 0);
			this.saveButton = avp.createButton(strings[0], this, 0);
			avp.addStretch(10);

			addComponent(this.messageLabel, 0);
			createGapLabel(30);

			avp = createHorizontal(0, strings[6], 0);
			this.nextButton = avp.createButton(strings[9], this, 0);
			avp.addComponent(this.statusLabel, 10);

			addStretch(10);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//constructor

	/**
	 * This function is called when the page is shown.
	 */
	@Override
	public void onShow()
	{

	}//onShow()

	/**
	 * This returns the listener for notifications about this panel.
	 *
	 * @return The listener.
	 */
	@Override
	public GenericObjectListener getListener()
	{
		return this.listener;
	}//getListener()

	/**
	 * This can be called to re-validate live.
	 * NOTE: this function does not sync the file field with the dictionary.
	 */
	@Override
	public boolean validatePage()
	{
		// Read once here; it decides whether a valid file ends with the blue status or the red one
		// below.
		int counter = WizardSegySettings.getCounter();
		try
		{
			// Next is disabled first, so any check that fails or throws leaves it disabled.
			this.nextButton.setEnabled(false);
			this.statusLabel.setText("");
			if (this.settings.dictionary.isFileNameValid())
			{
				try
				{
					this.messageLabel.setText(" ");
					// When this check passes and the counter is zero, the method returns with next
					// enabled and the blue status. When it passes with a non-zero counter, next
					// stays enabled but the red text below replaces the status. When it fails,
					// next stays disabled and the red text shows. All three cases return true
					// because the file name itself was accepted.
					if (this.settings.dictionary.isValidPreStack())
					{
						this.nextButton.setEnabled(true);
						this.statusLabel.setForeground(Color.blue);
						this.statusLabel.setText(strings[4]);
						if (counter == 0)
						{
							return true;
						}
					}
					this.statusLabel.setForeground(Color.red);
					this.statusLabel.setText(strings[11]);
					return true;
				}
				catch (Exception ex)
				{
					// passThrough hands back the same exception, so the outer catch records it and
					// the method returns false.
					throw SegyImportPanel.passThrough(ex);
				}
			}
			else
			{
				// Apart from an exception, an invalid file name is the only case that returns
				// false.
				this.messageLabel.setForeground(Color.red);
				this.messageLabel.setText(strings[3]);
				return false;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}//validatePage()

	/**
	 * This function is called when we leave the page.
	 */
	@Override
	public void onLeave()
	{

	}//onLeave()

	/**
	 * Re-validates the page, reporting any exception.
	 */
	@Override
	public void validateQuietly()
	{
		try
		{
			// The result is dropped; this call is made only to refresh the labels and the next
			// button.
			validatePage();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//SegyImportPanel::validateQuietly()

	/**
	 * This is a high level button action handler.
	 *
	 * @param e The action event.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.nextButton)
			{
				this.listener.broadcast(this, strings[10]);
			}
			else if (e.getSource() == this.saveButton)
			{

				// start a fresh dictionary for the chosen file
				String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.extensions);
				// A null name leaves the dictionary and the file field unchanged.
				if (fileName == null) return;
				// The dictionary is cleared and given its default entries before the name is set,
				// so a new file starts from the defaults instead of the entries of a file opened
				// earlier.
				this.settings.dictionary.removeAll();
				this.settings.dictionary.addDefaultEntries();
				this.settings.dictionary.setFileName(fileName);
				this.fileField.setText(fileName);
				validatePage();
			}
			else if (e.getSource() == this.openButton)
			{

				// create filters
				FileNameExtensionFilter filter = new FileNameExtensionFilter(strings[5], Segy_Dictionary.extensions);
				String fileName = Tools_Chooser.getFileName(strings[1], filter);
				if (fileName == null) return;
				this.settings.dictionary.setOpenFileName(fileName);
				// The field reads the name back from the dictionary instead of using the chooser's
				// result, so it shows what setOpenFileName stored.
				this.fileField.setText(this.settings.dictionary.getFileName());
				validatePage();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//actionPerformed()

	private static Exception passThrough(Exception ex)
	{
		return ex;
	}//passThrough()

	/**
	 * Read by index for every label, button and message text; filled once by the static block
	 * below.
	 */
	private static final String[] strings;

	static
	{
		// decodes the string table
		String[] decoded = new String[12];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char partLength = '\u0017';
		int position = -1;
		outer:
		while (true)
		{
			int key = 19;
			position++;
			// Each part's length is the character just before it in the source, so the parts are
			// read in sequence, each one prefixed by its length.
			String part = source.substring(position, position + partLength);
			int stage = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true)
				{
					if (charCount <= charIndex)
					{
						String value = new String(chars).intern();
						// Stage -1 reads the first source with key 19. When that source runs out,
						// decoding moves to a second source with key 111 and stage 0. When the
						// second runs out, the array is published and the loop ends.
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < sourceLength)
								{
									partLength = source.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < sourceLength)
								{
									partLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								partLength = '\f';
								position = -1;
								break;
						}
						key = 111;
						position++;
						part = source.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (charIndex % 7)
					{
						case 0:
							mask = 4;
							break;
						case 1:
							mask = 26;
							break;
						case 2:
							mask = 113;
							break;
						case 3:
							mask = 108;
							break;
						case 4:
							mask = 42;
							break;
						case 5:
							mask = 12;
							break;
						default:
							mask = 16;
							break;
					}
					// Each character is XORed with key ^ mask, where the mask is picked by
					// charIndex % 7. The pattern repeats every seven characters, so index 8 uses
					// the same mask as index 1, which is 26.
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
}
