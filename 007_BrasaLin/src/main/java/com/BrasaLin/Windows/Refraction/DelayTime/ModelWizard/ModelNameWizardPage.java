/*
 * Builds a wizard page with one text field for a model name and checks the name on every edit.
 * validateName is the only check. It needs at least three characters that pass
 * Tools_Strings.isAlphaNumeric, writes a red error or a blue confirmation into messageLabel, and
 * returns the result. The document listener calls it on each insert, removal or attribute change,
 * refreshPage calls it again, and isPageValid returns its result, so asking for validity also
 * refreshes the message. applySettings and discardSettings store nothing, so the name lives only
 * in the field.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelNameWizardPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener
{
	/**
	 * Replaced in the constructor by the field createSubTextField returns; only that field gets
	 * the document listener and is read by validateName.
	 */
	protected JTextField nameField = new JTextField(strings[4]);
	protected JLabel messageLabel = new JLabel("");
	protected Color messageColor = new Color(150,150,0);
	public ModelNameWizardPage()
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try
		{
			nameField = createSubTextField(strings[1],strings[3],null);
			nameField.getDocument().addDocumentListener(this);
			
			addStretch(10);
			// Runs once so the message matches the field's starting text before any edit.
			validateName();
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void refreshPage()
	{
		try
		{
			validateName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	@Override
	public GenericObjectListener getPageListener()
	{
		return null;
	}
	@Override
	public boolean isPageValid()
	{
		// Validity is recomputed from the current text on each call, with the message label
		// updated as a side effect.
		return validateName();
	}
	@Override
	public void applySettings()
	{
	}
	@Override
	public void discardSettings()
	{
	}
	public boolean validateName()
	{
		try
		{
			String txt = nameField.getText();
			messageLabel.setText("");
			// For example "ab" fails here while "abc" goes on to the character check; an empty
			// field also fails here.
			if ( txt.length() < 3 )
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[2]);
				return false;
			}
			if ( !Tools_Strings.isAlphaNumeric(txt, true, false) )
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(strings[5]);
				return false;
			}
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(String.format(strings[0]));
			return true;
		}
		catch (Exception ex )
		{
			ExceptionMonitor.add(ex);
		}
		// Reached only after an exception, which counts as an invalid name.
		return false;
	}
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			// Each typed insertion triggers a fresh check so the message follows the text.
			validateName();
		}
		catch (Exception ex )
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			// Deletions are rechecked too, so shortening a name below three characters shows the
			// error at once.
			validateName();
		}
		catch (Exception ex )
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			// Attribute changes fire here; the text is rechecked even though its characters did
			// not change.
			validateName();
		}
		catch (Exception ex )
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Texts for the field and the validation messages, read by index throughout the class.
	 */
	private static final String[] strings;
	// Decodes the encoded string table
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\r';
		int pos = -1;
		int key = 28;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
				case 0: mask = 89; break;
				case 1: mask = 66; break;
				case 2: mask = 30; break;
				case 3: mask = 95; break;
				case 4: mask = 23; break;
				case 5: mask = 121; break;
				default: mask = 95; break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if ( pos < encodedLength )
			{
				partLength = encoded.charAt(pos);
				continue;
			}
			if ( lastBlock )
				break;
			encoded = "";
			encodedLength = encoded.length();
			partLength = '\b';
			pos = -1;
			key = 73;
			lastBlock = true;
		}
		strings = decoded;
	}
}
