/*
 * Checks a volume name typed into a text field and shows the result and the target path in labels
 * under it. Every edit to the field runs validateName and then broadcasts on changeListener, so
 * listeners see the labels already updated. validateName stops at the first failed rule and
 * returns false. All label and border texts come from the strings table, which the static
 * initializer builds once when the class loads.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Volume.VolumeProject;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VolumeNameWidget extends GridLayoutWidget implements DocumentListener
{
	/**
	 * Builds three rows (name field, message, path), registers itself on the field's document so
	 * edits trigger validation, then validates once so the labels show the empty-name state.
	 */
	public VolumeNameWidget(int rwm)
	{
		super(rwm, strings[2]);

		try
		{
			nameField.getDocument().addDocumentListener(this);

			int ix = 0;

			addComponent(new JLabel(strings[6]), ix, 0, 0.0, 0.0);
			addComponent(nameField, ix, 1, 0.0, 10.0);

			ix++;
			addComponent(new JLabel(strings[5]), ix, 0);
			addComponent(messageLabel, ix, 1, 1.0, 10.0);

			ix++;
			addComponent(new JLabel(strings[0]), ix, 0, 0.0, 0.0);
			addComponent(pathLabel, ix, 1, 1.0, 10.0);
			Tools_FontChanger.changeSizeOfFont(pathLabel, -2);

			ix++;
			validateName();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public GenericObjectListener getChangeListener()
	{
		return changeListener;
	}

	public String getVolumeName() 
	{
		return nameField.getText();
	}

	/**
	 * Rules run in order: at least 3 characters, alphanumeric as judged by Tools_Strings, not
	 * starting with a number, and no existing path; for example "ab" has length 2, so it stops at
	 * the first rule with a red message. Only a name that passes all rules gets the blue message
	 * and true.
	 */
	public boolean validateName()
	{
		String[] xx = getSharedStrings();
		try
		{
			String volumeName = nameField.getText();

			messageLabel.setText("");
			if (volumeName.length() < 3)
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[8]);
				return false;
			}

			if (!Tools_Strings.isAlphaNumeric(volumeName, true, false))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[9]);
				return false;
			}

			if (Tools_Strings.startsWithNumber(volumeName))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[1]);
				return false;
			}

			// The name is appended straight to the data directory with no separator added, and the
			// path label shows this string before the existence check, so the user sees the target
			// even when it already exists.
			String dataDirectory = VolumeProject.getInstance().getDataDirectory();

			String strPath = dataDirectory + "" + volumeName;
			pathLabel.setText(strPath);
			if (Tools_FileSystem.exists_path(strPath))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[4]);
				return false;
			}

			messageLabel.setForeground(Color.blue);
			messageLabel.setText(strings[7]);
			return true;
		}
		catch (Exception e)
		{
			// Any exception is reported and the message label is set, and the method still falls
			// through to return false.
			ExceptionMonitor.add(e);
			messageLabel.setText(strings[3]);
			// without a shared table the refraction model counter is increased
			if (xx == null)
			{
				int k = RefractionModel.getCounter();
				RefractionModel.setCounter(++k);
			}
		}

		return false;
	}

	/**
	 * Validation runs before the broadcast so listeners that read the labels or call validateName
	 * see the new text.
	 */
	public void insertUpdate(DocumentEvent event)
	{
		try
		{
			validateName();
			changeListener.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void removeUpdate(DocumentEvent event)
	{
		try
		{
			validateName();
			changeListener.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void changedUpdate(DocumentEvent event)
	{
		try
		{
			validateName();
			changeListener.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public static void setSharedStrings(String[] sharedStrings)
	{
		VolumeNameWidget.sharedStrings = sharedStrings;
	}

	public static String[] getSharedStrings()
	{
		return sharedStrings;
	}



	/**
	 * Fired after each document change with this widget as sender and null parameters.
	 */
	protected GenericObjectListener changeListener = new GenericObjectListener();

	protected JTextField nameField = new JTextField("");
	protected JLabel messageLabel = new JLabel("", SwingConstants.LEFT);
	protected JLabel pathLabel = new JLabel("", SwingConstants.LEFT);

	private static String[] sharedStrings;
	private static final String[] strings;

	// decodes the packed string table
	static
	{
		// Cuts the packed text into chunks whose lengths are read from the packed text itself,
		// XORs each character with key ^ mask, where the mask cycles on index mod 7, and interns
		// the result into decoded until the second stage ends.
		String[] decoded = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\f';
		int pos = -1;
		// Set before decoding, so getSharedStrings returns a 4-element array unless
		// setSharedStrings later replaces it.
		setSharedStrings(new String[4]);
		outer:
		while (true)
		{
			int key = 118;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int ix = 0; ix < chars.length; ix++)
				{
					int mask;
					switch (ix % 7)
					{
						case 0:
							mask = 127;
							break;
						case 1:
							mask = 68;
							break;
						case 2:
							mask = 51;
							break;
						case 3:
							mask = 53;
							break;
						case 4:
							mask = 11;
							break;
						case 5:
							mask = 63;
							break;
						default:
							mask = 71;
							break;
					}
					chars[ix] = (char) (chars[ix] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage)
				{
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							continue outer;
						}
						packed = "";
						packedLength = ""
								.length();
						chunkLength = '$';
						pos = -1;
						break;
				}
				// The second stage decodes with key 64 instead of 118.
				key = 64;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
