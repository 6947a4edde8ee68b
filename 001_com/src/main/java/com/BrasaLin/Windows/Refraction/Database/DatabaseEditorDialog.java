/*
 * Shows a project table in a modal dialog and lets the user set one directory column for some or
 * all rows, then writes that column back to the project. The constructor loads the table through
 * the shared RefractionModel2 instance, builds the buttons and grid, and calls refreshTable.
 * refreshTable fills a status column by checking which model file exists on disk, then rebinds the
 * grid to the table. actionPerformed writes the chosen directory into the rows and refreshes them,
 * or on save copies the column into a second table that it reads fresh and saves. Every UI label
 * and column name comes from the strings array that the static initializer builds.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DatabaseEditorDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected JTable table = new JTable();
	
	/**
	 * Loaded once in the constructor; the dialog's buttons read and edit this same table until
	 * save copies from it.
	 */
	protected Table_Abstract data = null;
	
	protected JButton saveButton = null;
	
	protected JButton cancelButton = null;
	
	protected JButton applyToSelectedButton = null;
	
	protected JButton applyToAllButton = null;
	
	/**
	 * Taken from the shared singleton; its projectPath() is the folder used both to read the
	 * tables and to save them.
	 */
	protected RefractionModel2 project = null;
	
	public DatabaseEditorDialog()
	{
		try
		{
			project = RefractionModel2.getInstance();
			data = Table_Memory.readTable(project.projectPath(), strings[19]);
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget container = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			LinearLayoutWidget buttonPanel = container.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			
			this.applyToAllButton = buttonPanel.createButton(strings[20], this, 0);
			
			this.applyToSelectedButton = buttonPanel.createButton(strings[6], this, 0);
						
			buttonPanel.addStretch(10);
			
			
			JScrollPane scrollPane = new JScrollPane(table);
			container.addComponent(scrollPane, 10);
			
			this.table.setGridColor(Color.LIGHT_GRAY);
			this.table.setShowGrid(true);
			
			LinearLayoutWidget saveContainer = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			{
				saveContainer.addStretch(10);
				
				this.saveButton = saveContainer.createButton(strings[0], this, 0);
				
				this.cancelButton = saveContainer.createButton(strings[11], this, 0);
				
				saveContainer.addStretch(10);
			}
			
			this.getContentPane().add(container, strings[16]);		
			this.getContentPane().add(saveContainer, strings[15]);
			
			// With application modality, setVisible(true) below blocks until the dialog is
			// disposed, so the constructor returns only after save, cancel or close.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			if (data == null)
			{
				this.dispose();
			}
			
			this.refreshTable();
			
			this.setSize(750, 450);
			
			this.setTitle(strings[2]);
			
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Recomputes every row's status from the file system and then replaces the grid's model so the
	 * new values show.
	 */
	protected void refreshTable()
	{
		try
		{
			this.data.column_indexOfColumn(strings[18]);
			int modelColumn = this.data.column_indexOfColumn(strings[12]);
			int priorDirectoryColumn = this.data.column_indexOfColumn(strings[5]);
			int status = this.data.column_append(strings[10], DataType.Text);
			for (int i = 0; i < this.data.row_count(); i++)
			{
				String baseName = this.data.getString(i, modelColumn);
				String priorDirectory = this.data.getString(i, priorDirectoryColumn);
				String model;
				// A name with the recognised suffix is shortened before the path is built; any
				// other name is used whole.
				if (baseName.endsWith(strings[9]))
				{
					model = baseName.substring(0, baseName.length() - strings[1].length());
				}
				else
				{
					model = baseName;
				}
				// Plain concatenation adds no separator, so "dir/" with "m" gives "dir/m" but
				// "dir" with "m" gives "dirm".
				String modelPath = priorDirectory + "" + model;
				String alternateModelPath = modelPath + strings[3];
				
				// The first matching case wins: a file at the plain path, then one at the path
				// with the extra suffix, and otherwise the third status.
				if (Tools_FileSystem.exists_file(modelPath))
				{
					this.data.putString(i, status, strings[17]);
				}
				else if (Tools_FileSystem.exists_file(alternateModelPath))
				{
					this.data.putString(i, status, strings[13]);
				}
				else
				{
					this.data.putString(i, status, strings[4]);
				}
			}
			// A new adapter is built after the values are written, so the grid reads the updated
			// table.
			TableModelAdapter adapter = new TableModelAdapter(this.data);
			this.table.setModel(adapter);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == this.applyToSelectedButton)
			{
				int[] selectedRows = this.table.getSelectedRows();
				if (selectedRows == null) return;
				// With no rows selected the chooser is never opened.
				if (selectedRows.length < 1) return;
				
				String modelPathToSaveTo = Tools_Chooser.getDirectory(strings[21]);
				// A null directory leaves every row unchanged.
				if (modelPathToSaveTo == null) return;
				
				int column = this.data.column_indexOfColumn(strings[14]);
				for (int i = 0; i < selectedRows.length; i++)
				{
					int row = selectedRows[i];
					this.data.putString(row, column, modelPathToSaveTo);
				}
				// Refreshing rechecks the files for all rows, not only the edited ones.
				this.refreshTable();
			}
			if (event.getSource() == this.applyToAllButton)
			{
				String modelPathToSaveTo = Tools_Chooser.getDirectory(strings[8]);
				if (modelPathToSaveTo == null) return;
				
				int column = this.data.column_indexOfColumn(strings[14]);
				for (int i = 0; i < this.data.row_count(); i++)
				{
					this.data.putString(i, column, modelPathToSaveTo);
				}
				this.refreshTable();
			}
			if (event.getSource() == this.saveButton)
			{
				// The target table is read again from disk here, so only the one column edited in
				// this dialog is carried over.
				Table_Abstract database = Table_Memory.readTable(project.projectPath(), strings[7]);
				
				int valuesIndexInDatabase = database.column_indexOfColumn(strings[14]);
				int valuesIndexInTable = this.data.column_indexOfColumn(strings[14]);
				// Rows are matched by index alone, so row i of the edited table overwrites row i
				// of the saved table; both must hold their rows in the same order.
				for (int i = 0; i < this.data.row_count(); i++)
				{
					String value = this.data.getString(i, valuesIndexInTable);
					database.putString(i, valuesIndexInDatabase, value);
				}
				
				database.saveToPath(project.projectPath());
				
				// The project is marked unmodified only after saveToPath returns without throwing.
				project.setModified(false);
				
				this.dispose();
			}
			if (event.getSource() == this.cancelButton)
			{
				this.dispose();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Only setProjects and getProjects touch this; the static initializer sets it to null.
	 */
	private static RefractionModel2[] projectHolder;
	
	private static final String[] strings;
	
	// decodes the string table
	static
	{
		// Holds 22 entries, one for each index from 0 to 21 that the code above reads.
		String[] decoded = new String[22];
		int stringCounter = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0016';
		int position = -1;
		
		setProjects(null);
		
		outer: while (true)
		{
			int key = 9;
			position++;
			// Each chunk starts one character after position and is chunkLength characters long.
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++)
				{
					int mask;
					switch (k % 7)
					{
						case 0:
							mask = 104;
							break;
						case 1:
							mask = 19;
							break;
						case 2:
							mask = 69;
							break;
						case 3:
							mask = 30;
							break;
						case 4:
							mask = 59;
							break;
						case 5:
							mask = 39;
							break;
						default:
							mask = 29;
							break;
					}
					// Each character is XORed with the current key combined with a mask that
					// cycles every seven positions.
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage)
				{
					case 0:
						decoded[stringCounter++] = value;
						// The character right after a chunk gives the next chunk's length; past
						// the end of the text, the finished array is published and the loop ends.
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[stringCounter++] = value;
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						// Once the first text is used up, decoding moves on to a second text with
						// key 102 and stage 0.
						encoded = "";
						encodedLength = ""
								.length();
						chunkLength = '\u0019';
						position = -1;
						break;
				}
				key = 102;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
	
	public static void setProjects(RefractionModel2[] projects)
	{
		projectHolder = projects;
	}
	
	public static RefractionModel2[] getProjects()
	{
		return projectHolder;
	}
	
	/**
	 * Does nothing when notified.
	 */
	public void handleGenericObjectListener(Object sourceObject, Object argObject)
	{
	}
	
}
