/*
 * Shows a modal project-list dialog and reports the user's choice through public fields, which
 * callers read after the blocking constructor returns. In normal mode, OK stores one selected name
 * both in resultText and in the shared application data map under a fixed key, and a checkbox lets
 * the user ask for the choice to be remembered. In edit mode the checkbox is left out, a red
 * prompt and a different OK caption appear, and OK collects all selected names into selectedItems.
 * Texts come from a static array that is decoded at class load.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SelectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * These initializers read dialogStrings, which is already filled by the static block, because
	 * class initialization finishes before any instance is created.
	 */
	protected JButton okButton = new JButton(dialogStrings[7]);
	protected JButton cancelButton = new JButton(dialogStrings[1]);
	protected Checkbox rememberCheckbox = new Checkbox(dialogStrings[3], false);
	protected ProjectListWidget selectionPanel;
	protected boolean editMode = false;

	/**
	 * Created even when showStatus is false, so callers can always read its mode; it starts at
	 * mode 0.
	 */
	public ModeSelectorWidget statusPanel;
	/**
	 * Stays false on Cancel or window close, in which case resultText and selectedItems also keep
	 * their empty initial values.
	 */
	public boolean confirmed = false;
	public boolean rememberChoice = false;
	public String resultText = "";
	public ArrayList<String> selectedItems = new ArrayList<String>();

	/**
	 * Like ScreenshotDialog, this constructor blocks on the modal setVisible until the dialog is
	 * disposed.
	 */
	public SelectionDialog(boolean showStatus, boolean editMode)
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());

			selectionPanel = new ProjectListWidget();
			this.editMode = editMode;

			LinearLayoutWidget lineBottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			lineBottom.addComponent(okButton, 0);
			lineBottom.addComponent(cancelButton, 0);
			if(!editMode)
				lineBottom.addComponent(rememberCheckbox, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			lineBottom.addStretch(10);

			statusPanel = new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal, null, dialogStrings[12], dialogStrings[6]);
			if(showStatus)
				lineBottom.addComponent(statusPanel, 0);
			statusPanel.setSelectedMode(0);

			if(editMode)
			{
				JLabel prompt = new JLabel(dialogStrings[0]);
				prompt.setForeground(Color.red);
				Font font = prompt.getFont();
				prompt.setFont(new Font(dialogStrings[4], Font.BOLD, font.getSize()+3));
				this.getContentPane().add(prompt, dialogStrings[9]);
				okButton.setText(dialogStrings[8]);
			}

			this.getContentPane().add(selectionPanel, dialogStrings[13]);
			this.getContentPane().add(lineBottom, dialogStrings[10]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// pack lays out the components first, and then setSize replaces the packed size with a
			// fixed 1200 by 500.
			this.pack();
			this.setSize(1200, 500);

			if(editMode)
				this.setTitle(dialogStrings[14]);
			else
				this.setTitle(dialogStrings[2]);

			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void handleGenericObjectListener(Object source, Object info)
	{

	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == okButton)
			{
				// Nothing is recorded unless a row is selected.
				if(selectionPanel.hasSelectedRow())
				{
					if(editMode)
						selectedItems = selectionPanel.getSelectedNames();
					else
					{
						// put overwrites any earlier value under the same key, and the entry stays
						// in the shared map after the dialog closes.
						HashMap<String, String> appData = SharedApplicationData.singleton().w;
						String selectedName = selectionPanel.getSelectedName();
						appData.put(dialogStrings[11], selectedName);
						resultText = selectedName;
					}
					confirmed = true;
					// In edit mode the checkbox was never added to the layout, so it keeps its
					// initial false.
					rememberChoice = rememberCheckbox.getState();
					this.dispose();
				}
				else
				{
					// The dialog stays open so the user can select a row and try again.
					JOptionPane.showMessageDialog(null, dialogStrings[5], "", JOptionPane.ERROR_MESSAGE);
				}
			}
			else if(event.getSource() == cancelButton)
				this.dispose();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Filled by the static block below with fifteen entries, using the same two-pass scheme as
	 * ScreenshotDialog but with its own keys and seeds.
	 */
	private final static String[] dialogStrings;
	static
	{
		// decodes the string table in two passes, each with its own seed
		String[] decodeArray = new String[15];
		int decodePtr = 0;
		String decodeString = "";
		int decodeEnd = decodeString.length();
		// The first pass starts with an entry length of 27 and seed 43; the second pass uses step
		// 6 and seed 53.
		int decodeStep = 27;
		int decodeStepper = -1;
		int cryptSeed = 43;
		boolean lastPass = false;

		while(true)
		{
			decodeStepper++;
			char[] decodeChars = decodeString.substring(decodeStepper, decodeStepper+decodeStep).toCharArray();
			for(int i=0; i < decodeChars.length; i++)
			{
				int cryptKey;
				switch(i%7)
				{
					case 0:	cryptKey = 105; break;
					case 1:	cryptKey = 83; break;
					case 2:	cryptKey = 67; break;
					case 3:	cryptKey = 17; break;
					case 4:	cryptKey = 77; break;
					case 5:	cryptKey = 27; break;
					default:	cryptKey = 4; break;
				}
				// For example, at i = 3 the key is 17 and the first-pass mask is 43 ^ 17 = 58.
				decodeChars[i] = (char)(decodeChars[i] ^ (cryptSeed ^ cryptKey));
			}
			decodeArray[decodePtr++] = new String(decodeChars).intern();
			decodeStepper = decodeStepper + decodeStep;

			// The character after each entry gives the next entry's length, and exhausting the
			// second pass's data ends the loop.
			if(decodeStepper < decodeEnd)
				decodeStep = decodeString.charAt(decodeStepper);
			else if(lastPass)
				break;
			else
			{
				lastPass = true;
				decodeString = "";
				decodeEnd = decodeString.length();
				decodeStep = 6;
				decodeStepper = -1;
				cryptSeed = 53;
			}
		}
		dialogStrings = decodeArray;
	}//end static

}
