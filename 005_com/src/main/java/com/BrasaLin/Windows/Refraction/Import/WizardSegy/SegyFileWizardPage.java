/*
 * Lets the user choose an existing Segy_Dictionary file or create a new one, then reports whether
 * it is usable. Button clicks arrive in actionPerformed, which updates the dictionary held by the
 * shared SegyImportSettings and the read-only file name field, then calls validatePage.
 * validatePage sets the warning and status labels and enables the next button, and a click on that
 * button is broadcast through the page listener. The static block fills the string table before
 * the constructor reads labels from it.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyFileWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener
{
	/**
	 * Import settings passed in by the caller; every open, save and check reads or changes its
	 * dictionary field.
	 */
	protected SegyImportSettings		settings;
	
	/**
	 * Receives a broadcast with this page as its source when the next button is clicked.
	 */
	protected GenericObjectListener	listener	= new GenericObjectListener();
	
	/**
	 * Not editable, so its text changes only after a successful open or save and stays in step
	 * with the dictionary.
	 */
	protected JTextField					fileNameField	= new JTextField("");
	
	protected JButton						saveButton;
	protected JButton						openButton;
	protected JButton						nextButton;

	/**
	 * Shows the result of the dictionary check, in blue or red.
	 */
	protected JLabel						statusLabel		= new JLabel(" ");				
	/**
	 * Shows the red warning for an invalid file name, otherwise a single space so the row keeps
	 * its height.
	 */
	protected JLabel						messageLabel	= new JLabel(" ");				

	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static
	{
		String[] decoded = new String[12];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Each chunk's length is read from the character just before it, starting from this value.
		char chunkLength = '\u001f';
		int position = -1;
		outer:
		while (true)
		{
			int key = 37;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true)
				{
					if (chars.length <= index)
					{
						String value = new String(chars).intern();
						// Mode -1 is the first source with key 37; when it runs out, a second
						// source is read with key 40 and mode 0, and the table is assigned once
						// that source is used up.
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						key = 40;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int salt;
					switch (index % 7)
					{
						case 0:
							salt = 55;
							break;
						case 1:
							salt = 117;
							break;
						case 2:
							salt = 116;
							break;
						case 3:
							salt = 104;
							break;
						case 4:
							salt = 103;
							break;
						case 5:
							salt = 93;
							break;
						default:
							salt = 37;
							break;
					}
					// Each character is XORed with key ^ salt, where the salt repeats over a cycle
					// of seven by index.
					chars[index] = (char) (chars[index] ^ (key ^ salt));
					index++;
				}
			}
		}
	}

	/**
	 * 
	 * @param set
	 */
	public SegyFileWizardPage(SegyImportSettings set)
	{
		super(Direction.Vertical, 3, null);
		
		try
		{
			settings = set;

			//Header
			String text = STRINGS[6];
			JLabel headerLabel = new JLabel(text);
			headerLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(headerLabel, 0);
			
			LinearLayoutWidget widget;
			
			//File name label and text box
			createGapLabel(30);		
			widget = createHorizontal(0, STRINGS[8], 0);
			widget.addComponent(fileNameField, 10);
			// Users cannot type a path, so the field only shows names set through the buttons.
			fileNameField.setEditable(false);

			//Open and Save buttons
			widget = createHorizontal(0, null, 0);
			openButton = widget.createButton(STRINGS[4], this, 0);
			saveButton = widget.createButton(STRINGS[9], this, 0);
			widget.addStretch(10);

			//Warning message
			addComponent(messageLabel, 0);

			//Next button
			createGapLabel(30);		
			widget = createHorizontal(0, STRINGS[0], 0);
			nextButton = widget.createButton(STRINGS[1], this, 0);
			widget.addComponent(statusLabel, 10);
			
			addStretch(10);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//SegyFileWizardPage

	@Override
	public void onPageEntered()
	{
	}//onPageEntered
	
	@Override
	public GenericObjectListener getListener()
	{
		return listener;
	}//getListener

	/**
	 * Checks the selected dictionary file and updates the labels and the next button.
	 * @return false if the file name is invalid or an error occurred
	 */
	@Override
	public boolean validatePage()
	{
		RefractionContext[] refractionTables = SegyImportSettings.getRefractionTables();
		
		try
		{
			// Each check begins with next disabled and the status cleared; only a valid pre-stack
			// dictionary enables it again.
			nextButton.setEnabled(false);
			statusLabel.setText("");
			
			if (!settings.dictionary.isFileNameValid())
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(STRINGS[5]);
				return false;
			}//if
			
			messageLabel.setText(" ");

			if (settings.dictionary.isValidPreStack())
			{
				nextButton.setEnabled(true);
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(STRINGS[7]);
				// Example: a valid pre-stack dictionary with shared tables returns at once with
				// the blue status. With null tables it falls through, so the status is replaced in
				// red while next stays enabled.
				if (refractionTables != null)
				{
					return true;
				}//if
			}//if

			statusLabel.setForeground(Color.red);
			statusLabel.setText(STRINGS[3]);
			// Returns true whenever the file name is valid. Only an invalid name or an exception
			// returns false.
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}
	
	@Override
	public void onPageLeft()
	{
	}//onPageLeft
	
	@Override
	public void onPageNext()
	{
		try
		{
			// Runs the check again to refresh the labels; its result is discarded.
			validatePage();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//onPageNext
	
	/**
	 * @param event
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// The loop runs once: its breaks act as early exits, and the final break also ends it
		// after an exception.
		while(true)
		{
			try
			{
				if (event.getSource() == nextButton)
				{
					listener.broadcast(this, STRINGS[10]);
					break;
				}//if
				
				//Save button
				if (event.getSource() == saveButton)
				{
					String fileName;
					
					fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.extensions);
					// Null means the chooser was cancelled, and the settings stay unchanged.
					if (fileName == null)
					{
						break;
					}//if
					
					// Clears and refills the entries with defaults before naming the file, so
					// entries from an earlier dictionary do not carry over.
					settings.dictionary.removeAll();
					settings.dictionary.addDefaultEntries();
					settings.dictionary.setFileName(fileName);
					
					fileNameField.setText(fileName);
					validatePage();
					break;
				}//if
				
				//Open button
				if (event.getSource() != openButton)
				{
					break;
				}//if

				FileNameExtensionFilter filter = new FileNameExtensionFilter(STRINGS[11], Segy_Dictionary.extensions);
				
				String filePath = Tools_Chooser.getFileName(STRINGS[2], filter);
				if (filePath == null)
				{
					break;
				}//if
				
				settings.dictionary.setOpenFileName(filePath);
				
				// Shows the name the dictionary reports, not the chosen path, so the field matches
				// what the dictionary holds.
				fileNameField.setText(settings.dictionary.getFileName());
				validatePage();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
			
			break;
		}//event
	}//actionPerformed

}//class
