/*
 * Builds an application-modal options dialog with three check boxes and an OK button; when built
 * with hasTracelist it also shows a pair of radio buttons in a group, gives the check boxes other
 * labels, and starts with the first radio selected. The caller calls showDialog, which blocks
 * until OK disposes the dialog or the window is closed. It then reads the public confirmed flag
 * and the states of the public check boxes and radio buttons. All labels come from a static table
 * that decode fills when the class loads.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Application-modal dialog offering three check boxes and, optionally,
 * a pair of radio buttons above them.
 */
public class SelectionOptionsDialog extends JDialog implements ActionListener
{
	protected JButton okButton;
	
	/**
	 * These fields are public so that the caller can read their selected state after showDialog
	 * returns.
	 */
	public JCheckBox firstCheckBox;
	public JCheckBox secondCheckBox;
	public JCheckBox thirdCheckBox;
	public JRadioButton firstRadio;
	public JRadioButton secondRadio;
	
	protected ButtonGroup radioGroup;
		
	/**
	 * True only when OK was pressed during the latest showing; closing the window leaves it false.
	 */
	public boolean confirmed;

	public SelectionOptionsDialog(boolean hasTracelist)
	{
		okButton     = new JButton(strings[7]);
		
		firstCheckBox = new JCheckBox(strings[9]);
		secondCheckBox = new JCheckBox(strings[12]);
		thirdCheckBox = new JCheckBox(strings[13]);
	
		firstRadio  = new JRadioButton(strings[2]);
		secondRadio = new JRadioButton(strings[0]);
		
		radioGroup = new ButtonGroup();
				
		confirmed = false;
		
		// Create and arrange the window components.
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			// Without a trace list the radio buttons are still created but are never added to the
			// window or to the group.
			if (hasTracelist)
			{
				LinearLayoutWidget radioLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
				radioLayoutWidget.addComponent(firstRadio, 0);
				radioLayoutWidget.addComponent(secondRadio, 0);
				radioLayoutWidget.addComponent(new JLabel(" "), 0);
			
				radioGroup.add(firstRadio);
				radioGroup.add(secondRadio);
			
				// Preselecting the first radio means that one of the pair is always selected when
				// the caller reads them.
				firstRadio.setSelected(true);
			
				// The check boxes are replaced before the layout below adds them, so only these
				// labelled boxes reach the window and the public fields.
				firstCheckBox = new JCheckBox(strings[5]);
				secondCheckBox = new JCheckBox(strings[10]);
				thirdCheckBox = new JCheckBox(strings[4]);
				
				getContentPane().add(radioLayoutWidget, strings[3]);
			}		
	
			LinearLayoutWidget layoutWidget3 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			layoutWidget3.addComponent(firstCheckBox, 0);
			layoutWidget3.addComponent(secondCheckBox, 0);
			layoutWidget3.addComponent(thirdCheckBox, 0);
						
			LinearLayoutWidget layoutWidget2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			// This button replaces the one built at the top of the constructor, and
			// actionPerformed compares the event source against it.
			okButton = layoutWidget2.createButton(strings[6], this, 0);
			layoutWidget2.addStretch(10);
			
			getContentPane().add(layoutWidget3, strings[8]);
			getContentPane().add(layoutWidget2, strings[1]);
						
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			
			setTitle(strings[11]);
	
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Resets the confirmation flag and shows the dialog.
	 */
	public void showDialog()
	{
		try
		{
			// Reset on each showing because the dialog is only hidden on close and may be shown
			// more than once.
			confirmed = false;
			setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
    
	@Override
	public void actionPerformed(ActionEvent ae)
	{		
		try
		{
			if (ae.getSource() == okButton)
			{
			  confirmed = true;
			  this.dispose();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/* ==================================================================================================== */
	/* Decodes the dialog's strings when the class is loaded. */
	private static final String[] strings;
	static {
		String[] table = new String[14];
		// The second call continues from the index returned by the first, so the two runs of
		// chunks fill the 14 slots in order.
		int tableIndex = decode("", (char) 26, 50, table, 0);
		decode("", '%', 111, table, tableIndex);
		strings = table;
	}

	/**
	 * Decodes length-prefixed chunks of the given data into the table,
	 * starting at the given index, and returns the next free index.
	 */
	private static int decode(String data, char firstLength, int key, String[] table, int tableIndex)
	{
		int pos = 0;
		int chunkLength = firstLength;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 108;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 48;
						break;
					case 4:
						mask = 7;
						break;
					case 5:
						mask = 104;
						break;
					default:
						mask = 14;
						break;
				}
				// Each char is XORed with key ^ mask, with the mask chosen by the position modulo
				// 7; for key 50 at k = 0 this gives 50 ^ 83 = 97.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[tableIndex++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= data.length())
			{
				return tableIndex;
			}
			// The length of the next chunk is the char that follows the current chunk, and it is
			// skipped before the next chunk is read.
			chunkLength = data.charAt(pos);
			pos++;
		}
	}
}
