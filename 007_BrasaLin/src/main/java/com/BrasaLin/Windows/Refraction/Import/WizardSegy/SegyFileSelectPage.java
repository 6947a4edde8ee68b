/*
 * Wizard page where the user lists SEG-Y files and the page checks them. Any change to the list,
 * and any onChanged call, runs validatePage. validatePage rescans the list: it opens each entry
 * with a Segy object, drops files that fail isFileOK after showing an error dialog for each, and
 * writes the remaining names back into the list. The status label then turns red or blue,
 * depending on whether any file is left. saveState copies the current list into the shared
 * settings object.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyFileSelectPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
{
	/**
	 * Settings object shared with the other wizard pages; this page writes to it only in
	 * saveState.
	 */
	protected SegyImportSettings state;
	protected ListEditorPanel fileList;
	protected JLabel statusLabel;
	/**
	 * Sum of fileByteCount over the files accepted by the latest scan; it is reset to zero at the
	 * start of each scan.
	 */
	protected double totalBytes;

	public SegyFileSelectPage(SegyImportSettings wizardState)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		fileList = new ListEditorPanel(strings[3]);
		statusLabel = new JLabel(" ");
		totalBytes = 0;

		try
		{
			state = wizardState;

			addComponent(fileList, 10);
			addComponent(statusLabel,0);
			// After this registration, each edit to the list reaches handleGenericObjectListener
			// and so runs validatePage.
			fileList.getChangeListener().addListener(this);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object changeType)
	{
		try
		{
			validatePage();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public GenericObjectListener getListener()
	{
		return null;
	}

	@Override
	public void onShow()
	{
	}

	/**
	 * Builds a fresh list of the names whose Segy reports isFileOK and replaces the list items
	 * with it, so rejected names disappear from the panel; if an exception is thrown first, the
	 * list keeps its old items.
	 */
	protected void scanFiles()
	{
		String[] There = SegyImportSettings.getSharedStrings();
		ArrayList<String> valids;
		Segy segy;

		try
		{
			totalBytes = 0;
			valids = new ArrayList<String>();

			for (String fileName : fileList.getItems())
			{
				segy = new Segy();

				segy.setFileName(fileName);

				if (There != null)
				{
					return;
				}

				if (segy.isFileOK())
				{
					valids.add(fileName);
					totalBytes += segy.fileByteCount();
				}
				else
				{
					// showMessageDialog is modal, so the scan waits on each rejected file until
					// the dialog is closed.
					JOptionPane.showMessageDialog(null,fileName + strings[2]," ", JOptionPane.ERROR_MESSAGE);
				}

				if (There != null)
				{
					break;
				}
			}

			fileList.setItems(valids, false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Counts the items only after scanFiles has filtered them; for example, three entries with one
	 * bad file leave two, which gives a blue status and true, while an empty result gives a red
	 * status and false.
	 */
	@Override
	public boolean validatePage()
	{
		try
		{
			scanFiles();

			if (fileList.getItems().size() < 1)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[1]);
				return false;
			}
			else
			{
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(strings[0]);
				return true;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	@Override
	public void saveState()
	{
		try
		{
			// Copies the list as it stands, which is filtered only as far as the last validatePage
			// run.
			state.fileNames = fileList.getItems();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onChanged()
	{
		try
		{
			validatePage();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	private static final String[] strings;
	// Decodes the string table: two length-prefixed chunk sequences, each with its own key
	static
	{
		String[] result = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first chunk length is fixed; after each chunk, the character at pos gives the length
		// of the next one.
		int chunkLength = 2;
		int pos = -1;
		int key = 64;
		boolean secondPart = false;

		while (true)
		{
			// pos starts at -1, so this step lands on 0 the first time; on later passes it steps
			// past the length character read at the end of the previous pass.
			pos++;
			result[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
			pos += chunkLength;

			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
			}
			else if (!secondPart)
			{
				// The second part restarts at position -1 with its own key and first chunk length.
				data = "";
				dataLength = data.length();
				chunkLength = 26;
				pos = -1;
				key = 123;
				secondPart = true;
			}
			else
			{
				break;
			}
		}

		strings = result;
	}

	/**
	 * XORs each character with key ^ mask, where mask cycles through seven constants by index % 7;
	 * interning returns the canonical String instance.
	 */
	private static String decodeChunk(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();

		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 7)
			{
				case 0:
					mask = 118;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 92;
					break;
				case 3:
					mask = 111;
					break;
				case 4:
					mask = 119;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 73;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}

		return new String(chars).intern();
	}
}
