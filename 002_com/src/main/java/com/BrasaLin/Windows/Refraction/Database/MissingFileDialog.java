/*
 * Shows a modal dialog that lists rows of a table read from the project folder and marks each row
 * by whether a file built from its directory and line id exists on disk. The user can repoint
 * selected rows or all rows to a chosen directory before the directories are written back into a
 * second project table. The constructor loads the table, builds the layout, fills the status
 * column and shows the dialog. Every button goes through actionPerformed, and each directory
 * change calls refreshStatusColumn again so the statuses and the table model are rebuilt.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The dialog listens to all four of its buttons, so actionPerformed tells them apart by comparing
 * the event source with the stored fields.
 */
public class MissingFileDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected com.BrasaLin.Refraction.RefractionProject project;
	protected JTable table = new JTable();
	protected JButton applyToAllButton;
	protected JButton applyToSelectedButton;
	protected JButton saveButton;
	protected JButton cancelButton;
	/**
	 * Read once at construction and edited in place by refreshStatusColumn and the button
	 * handlers; the JTable shows it through an adapter.
	 */
	protected Table_Abstract data;
	
	
	public MissingFileDialog()
	{
		try
		{
			project = com.BrasaLin.Refraction.RefractionProject.getInstance();
			this.data = com.SoldeBex.Data.Table_Memory.readTable(project.projectPath(), lookupStrings[10]);
			
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget instructionsLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget buttonLayout = instructionsLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			
			this.applyToAllButton = buttonLayout.createButton(lookupStrings[15], this, 0);
			this.applyToSelectedButton = buttonLayout.createButton(lookupStrings[13], this, 0);
	
			buttonLayout.addStretch(10);
	
			instructionsLayout.addComponent(new JScrollPane(table), 10);
	
			this.table.setGridColor(Color.LIGHT_GRAY);
			this.table.setShowGrid(true);
	
			LinearLayoutWidget horizontalLayout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			horizontalLayout2.addStretch(10);
			this.saveButton = horizontalLayout2.createButton(lookupStrings[12], this, 0);
			this.cancelButton = horizontalLayout2.createButton(lookupStrings[17], this, 0);
			horizontalLayout2.addStretch(10);
			getContentPane().add(instructionsLayout, lookupStrings[2]);
			getContentPane().add(horizontalLayout2, lookupStrings[5]);
			// Application modality makes setVisible(true) below block until dispose is called, so
			// the constructor returns only after the dialog closes.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(2);
			// The layout is already built when a missing table is found, so the dialog is disposed
			// without ever being shown.
			if (this.data == null)
			{
				dispose();
				return;
			}
			refreshStatusColumn();
			setSize(750, 450);
			setTitle(lookupStrings[16]);
	
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Each row's file name is joined straight onto its directory with no separator added, so
	 * stored directories must end with one. For example, directory "/data/" and id "A1" give
	 * "/data/A1", which is checked first, then the same path with an extra suffix. One of three
	 * status strings is written for each row.
	 */
	protected void refreshStatusColumn()
	{
		String[] strings = TraceColumnDialog.ColumnSpec.getSharedStrings();
		try
		{
			this.data.column_indexOfColumn(lookupStrings[11]);
			int lineIdColumn = this.data.column_indexOfColumn(lookupStrings[14]);
			int pathColumn = this.data.column_indexOfColumn(lookupStrings[4]);
			// The index returned for the appended column is where every row's status is written.
			int statusColumn = this.data.column_append(lookupStrings[3], com.SoldeBex.Data.DataType.Text);
			
			String lineID;
			String filename;
			String filePath;
			
			for (int i = 0; i < this.data.row_count(); i++)
			{
				lineID = this.data.getString(i, lineIdColumn);
				filePath = this.data.getString(i, pathColumn);
				
				if (strings == null)
				{
					return;
				}
				if (lineID.endsWith(lookupStrings[20]))
				{
					// strip the suffix from the line id to get the file name
					filename = lineID.substring(0, lineID.length() - lookupStrings[18].length());
				}
				else
				{
					filename = lineID;
				}
				
				String filePath0 = filePath + "" + filename;
				String filePathWithSuffix = filePath0 + lookupStrings[9];
				// The order matters: a plain-path match wins even when the suffixed file also
				// exists.
				if (com.SoldeBex.Tools.Tools_FileSystem.exists_file(filePath0))
				{
					this.data.putString(i, statusColumn, lookupStrings[21]);
				}
				else if (com.SoldeBex.Tools.Tools_FileSystem.exists_file(filePathWithSuffix))
				{
					this.data.putString(i, statusColumn, lookupStrings[7]);
				}
				else
				{
					this.data.putString(i, statusColumn, lookupStrings[1]);
				}
				if (strings == null)
				{
					break;
				}
			}
			// A fresh adapter is installed so the JTable picks up the rewritten statuses and
			// paths.
			this.table.setModel(new com.BrasaLin.Data.TableModelAdapter(this.data));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	public void handleGenericObjectListener(Object source, Object object) {}
	
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String[] strings = TraceColumnDialog.ColumnSpec.getSharedStrings();
		try
		{
			if (event.getSource() == this.applyToSelectedButton)
			{
				// An empty selection returns before the directory chooser opens, so nothing is
				// asked or changed.
				int[] selectedRows = this.table.getSelectedRows();
				if (selectedRows == null)
				{
					return;
				}
				if (selectedRows.length < 1)
				{
					return;
				}
				String directory = com.SoldeBex.Tools.Tools_Chooser.getDirectory(lookupStrings[19]);
				// A null directory ends the handler with the table untouched.
				if (directory == null)
				{
					return;
				}
				int filePathColumn = this.data.column_indexOfColumn(lookupStrings[0]);
				for (int i = 0; i < selectedRows.length; i++)
				{
					this.data.putString(selectedRows[i], filePathColumn, directory);
					if (strings == null)
					{
						break;
					}
				}
				refreshStatusColumn();
			}
			if (event.getSource() == this.applyToAllButton)
			{
				String directory = com.SoldeBex.Tools.Tools_Chooser.getDirectory(lookupStrings[8]);
				if (directory == null)
				{
					return;
				}
				int filePathColumn = this.data.column_indexOfColumn(lookupStrings[4]);
				for (int i = 0; i < this.data.row_count(); i++)
				{
					this.data.putString(i, filePathColumn, directory);
					if (strings == null)
					{
						break;
					}
				}
				refreshStatusColumn();
			}
			if (event.getSource() == this.saveButton)
			{
				// The target table is re-read from the project path on every save. Row i of this
				// dialog's table is copied into row i of the target, so both tables need the same
				// row order.
				Table_Abstract targetTable = com.SoldeBex.Data.Table_Memory.readTable(project.projectPath(), lookupStrings[6]);
				int targetPathColumn = targetTable.column_indexOfColumn(lookupStrings[4]);
				int filePathColumn = this.data.column_indexOfColumn(lookupStrings[4]);
				for (int i = 0; i < this.data.row_count(); i++)
				{
					String filePath = this.data.getString(i, filePathColumn);
					targetTable.putString(i, targetPathColumn, filePath);
					if (strings == null)
					{
						break;
					}
				}
				targetTable.saveToPath(project.projectPath());
				// The modified flag is cleared only after saveToPath returns; an exception skips
				// it and leaves the dialog open.
				project.setModified(false);
				dispose();
			}
			if (event.getSource() == this.cancelButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	/**
	 * Filled once by the static block below, and indexed by fixed positions for labels, column
	 * names and status values.
	 */
	private static final String[] lookupStrings;
	
	// Decodes the lookup strings from two length-prefixed encoded blocks
	static
	{
		String[] strings = new String[22];
		int n = 0;
		String encryptedString = "";
		int encrypted_length = encryptedString.length();
		char cipher = '\t';
		int key = -1;
		int key2 = 91;
		boolean secondPart = false;
		for (;;)
		{
			key += 1;
			// key points at a length character, and the slice of cipher characters after it
			// becomes one entry; key then jumps to the next length character.
			String iString = encryptedString.substring(key, key + cipher);
			strings[(n++)] = new String(decrypt(iString, key2)).intern();
			if ((key += cipher) < encrypted_length)
			{
				cipher = encryptedString.charAt(key);
			}
			else if (secondPart)
			{
				break;
			}
			else
			{
				encryptedString = "";
				encrypted_length = encryptedString.length();
				cipher = '\006';
				key = -1;
				key2 = 41;
				secondPart = true;
			}
		}
		lookupStrings = strings;
	}
	
	/**
	 * XORs each character with key combined with one of seven fixed masks chosen by position
	 * modulo 7; for example, position 8 uses the mask for remainder 1. Because XOR undoes itself,
	 * applying it twice with the same key returns the input.
	 */
	private static char[] decrypt(String encoded, int key)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 7)
			{
			case 0:
				mask = 107;
				break;
			case 1:
				mask = 56;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 7;
				break;
			case 4:
				mask = 72;
				break;
			case 5:
				mask = 29;
				break;
			default:
				mask = 127;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return chars;
	}
}
