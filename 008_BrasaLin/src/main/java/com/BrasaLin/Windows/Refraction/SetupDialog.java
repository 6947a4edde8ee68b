package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.BlankWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.LabeledField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

	// <editor-fold defaultstate="collapsed" desc=" Constructors ">
public class SetupDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{

	private static final String[] strings;

	static
	{

		// Unpack the string table from its two encoded segments //

		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length ();
		char chunkLength = '\u0005';
		int index = -1;
		int key = 101;
		boolean lastSegment = false;

		while (true)
		{

			index++;
			decoded[count++] = decode (packed.substring (index, index + chunkLength), key);

			if ((index += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt (index);
				continue;
			}

			if (lastSegment) break;

			packed = "";
			packedLength = packed.length ();
			chunkLength = '\u0011';
			index = -1;
			key = 33;
			lastSegment = true;

		}

		strings = decoded;

	}

	// Member Data //

	protected JButton                   closeButton = new JButton (strings[5]);
	protected JButton                   doneButton = new JButton (strings[3]);
	protected FileChooserWidget			pathChooser;
	protected ExecutionFlags            validator = new ExecutionFlags (3, ExecutionFlags.ProjectKind.Statics);
	protected FileListPanel				fileList = new FileListPanel (strings[8]);
	protected LabeledField				optionWidget = new LabeledField (3, strings[7]);
	protected BlankWidget				spacerWidget = new BlankWidget (3);

	// Constructor //

	public SetupDialog ()
	{

		try
		{

			// Set up the widget layout//

			getContentPane ().setLayout (new BorderLayout ());

			// Create a vertical layout widget, put all components in it
			LinearLayoutWidget layout = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 3, null);

			layout.addComponent (validator, 0);

			String homePath = SharedApplicationData.singleton ().homeSubDirectory (strings[4]);
			pathChooser = new FileChooserWidget (true, 3, strings[1], this);
			pathChooser.setPath (homePath);
			layout.addComponent (pathChooser, 0);

			LinearLayoutWidget hlayout = layout.createLinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			hlayout.addComponent (optionWidget, 10);
			hlayout.addComponent (spacerWidget, 10);

			layout.addComponent (fileList, 10);
			LinearLayoutWidget buttons = new LinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttons.addComponent (closeButton, 0);
			buttons.addComponent (doneButton, 0);
			closeButton.addActionListener (this);
			doneButton.addActionListener (this);
			buttons.addStretch (10);

			getContentPane ().add (layout, strings[2]);
			getContentPane ().add (buttons, strings[0]);
			setModalityType (Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
			setSize (650, 700);
			setTitle (strings[6]);
			setLocationRelativeTo (null);

			// Display the dialog //

			setVisible (true);
			requestFocus ();

		}

		catch (Exception ex)
		{
			ExceptionMonitor.add (ex);
		}

	}

	// </editor-fold>	

	// <editor-fold defaultstate="collapsed" desc=" Protected Methods ">
	/**
	 * Checks if the selections and inputs are valid.
	 *
	 * @return true if all criteria pass and false otherwise
	 */
	protected boolean hasValidSelection ()
	{

		try
		{

			// Check the validator widget //

			if (!validator.isSelectionValid ()) return (false);

			// Check that at least some files were selected //

			ArrayList<String> selectedFiles = fileList.getFiles ();

			if (selectedFiles.size () < 1) return (false);

			return (true);

		}

		catch (Exception ex)
		{
			ExceptionMonitor.add (ex);
		}

		return (false);

	}

	// </editor-fold>	

	// <editor-fold defaultstate="collapsed" desc=" GenericObjectListener.Listener Interface Implementation ">
	public void handleGenericObjectListener (Object source, Object target)
	{

	}

	// </editor-fold>	

	// <editor-fold defaultstate="collapsed" desc=" ActionListener Interface Implementation ">
	/**
	 * Invoked when an action occurs.
	 *
	 * @param e event
	 */
	@Override
	public void actionPerformed (ActionEvent e)
	{

		try
		{

			// Check whether the close button has posted //

			if (e.getSource () == closeButton)
			{

				dispose ();

			}

			// Check whether the done button has posted //

			else if (e.getSource () == doneButton)
			{

				dispose ();

			}

		}

		catch (Exception ex)
		{
			ExceptionMonitor.add (ex);
		}

	}

	// </editor-fold>	

	// Decodes one chunk of the packed string table //
	private static String decode (String chunk, int key)
	{

		char[] chars = chunk.toCharArray ();

		for (int i = 0; i < chars.length; ++i)
		{

			int mask;

			switch (i % 7)
			{
				case 0:
					mask = 4;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 20;
					break;
				case 3:
					mask = 65;
					break;
				case 4:
					mask = 44;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 106;
					break;
			}

			chars[i] = (char) (chars[i] ^ (key ^ mask));

		}

		return (new String (chars).intern ());

	}

}	// END OF MAIN CLASS
