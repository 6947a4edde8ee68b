package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableImportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ListSelectionListener, ItemListener, DocumentListener
{
	protected LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	protected LinearLayoutWidget namePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, messages[5]);
	protected JTextField tableNameField = new JTextField("");
	protected JCheckBox headerCheckBox = new JCheckBox(messages[20]);
	protected JCheckBox textColumnsCheckBox = new JCheckBox(messages[0]);
	protected JComboBox<String> delimiterCombo = new JComboBox<>();

	protected JLabel statusLabel = new JLabel(messages[24], JLabel.CENTER);
	protected JButton okButton = new JButton(messages[13]);
	protected JButton cancelButton = new JButton(messages[29]);
	protected JdbcSession database;
	protected FileChooserWidget filePicker;
	protected ArrayList<String> existingNames = new ArrayList<>();
	protected Table_Abstract table = null;

	public TableImportDialog(Frame owner, String title, JdbcSession jdbcSession, boolean isMemoryTextDatabase)
	{
		super(owner, title, true);
		try
		{
			getContentPane().setLayout(new BorderLayout());
			database = jdbcSession;
			if (database != null)
				existingNames = database.getTableNames();

			// the main panel
			{
				getContentPane().add(mainPanel, messages[25]);

				// if using a real database, have a field to type the new table name
				if (database != null)
				{
					mainPanel.addComponent(namePanel, 0);
					namePanel.addComponent(tableNameField, 0);
					tableNameField.getDocument().addDocumentListener(this);
				}
			}
			// the controls
			{
				filePicker = new FileChooserWidget(false, 3, messages[2], this);
				mainPanel.addComponent(filePicker, 0);

				headerCheckBox.setSelected(true);
				headerCheckBox.setEnabled(false);
				mainPanel.addComponent(headerCheckBox, 0);

				mainPanel.addComponent(textColumnsCheckBox, 0);
				if (isMemoryTextDatabase)
				{
					textColumnsCheckBox.setSelected(true);
					textColumnsCheckBox.setEnabled(false);
				}
			}
			// the delimiter chooser
			{
				delimiterCombo.addItem(messages[27]);
				delimiterCombo.addItem(messages[26]);
				delimiterCombo.setSelectedIndex(0);

				LinearLayoutWidget row = mainPanel.createHorizontal(0, null, 0);
				row.addComponent(new JLabel(messages[23]), 0);
				row.addComponent(delimiterCombo, 10);
			}

			mainPanel.addComponent(statusLabel, 0);
			statusLabel.setForeground(Color.red);

			// the buttons
			buttonRow.addStretch(12);
			buttonRow.addComponent(okButton, 0);
			buttonRow.addComponent(cancelButton, 0);
			buttonRow.addStretch(12);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			okButton.setEnabled(false);
			getContentPane().add(buttonRow, messages[9]);

			// final stuff
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			Dimension size = getSize();
			setSize(size.width + 300, size.height);
			setLocationRelativeTo(null);

			validateInput();
			setVisible(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void validateInput()
	{
		try
		{
			okButton.setEnabled(false);

			if (database != null)
			{
				String value = tableNameField.getText();
				if (value.length() < 1)
				{
					statusLabel.setText(messages[8]);
					statusLabel.setForeground(Color.red);
					return;
				}
				if (!Tools_Strings.isAlphaNumeric(value, true, false))
				{
					statusLabel.setText(messages[6]);
					statusLabel.setForeground(Color.red);
					return;
				}
				if (Tools_Strings.startsWithNumber(value))
				{
					statusLabel.setText(messages[12]);
					statusLabel.setForeground(Color.red);
					return;
				}

				// check for name collisions
				{
					boolean nameExists = false;
					for (String aName : existingNames)
					{
						nameExists = nameExists || aName.equalsIgnoreCase(value);
						if (nameExists)
							break;
					}
					if (nameExists)
					{
						statusLabel.setText(messages[28]);
						statusLabel.setForeground(Color.red);
						return;
					}
				}
			}

			String value = filePicker.getFilePath();
			if (value.length() < 1)
			{
				statusLabel.setText(messages[18]);
				statusLabel.setForeground(Color.red);
				return;
			}

			if (!Tools_FileSystem.exists_file(value))
			{
				statusLabel.setText(messages[30]);
				statusLabel.setForeground(Color.red);
				return;
			}

			// if we made it here, then all components are good.
			statusLabel.setText(messages[14]);
			statusLabel.setForeground(Color.blue);
			okButton.setEnabled(true);
			return;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	@Override
	public void handleGenericObjectListener(Object owner, Object data)
	{
		try
		{
			validateInput();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	@Override public void itemStateChanged(ItemEvent event) {};
	@Override public void valueChanged(ListSelectionEvent event) {};

	public Table_Abstract getTable()
	{
		return table;
	}

	protected boolean importFile()
	{
		try
		{
			boolean useComma = (delimiterCombo.getSelectedIndex() == 0);
			boolean useSpace = (delimiterCombo.getSelectedIndex() == 1);
			String tableName = messages[7];
			if (database != null)
				tableName = tableNameField.getText();
			String aString = filePicker.getFilePath();

			// read the first line for column names
			BufferedReader reader = new BufferedReader(new FileReader(aString));
			String line = reader.readLine();
			if (line == null)
			{
				JOptionPane.showMessageDialog(null, messages[17], messages[1], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// need to make sure comma delimited string is not using two commas in a row
			if (useComma)
				if (Tools_Strings.containsDoubleChar(line, ','))
				{
					JOptionPane.showMessageDialog(null, messages[21], messages[19], JOptionPane.ERROR_MESSAGE);
					return false;
				}

			ArrayList<String> columns = null;
			if (useComma)
				columns = Tools_Strings.tokenizer_comma(line, true);
			if (useSpace)
				columns = Tools_Strings.tokenizer_space(line, false);
			System.out.println(messages[10] + Integer.toString(columns.size()));

			ArrayList<String> headers = new ArrayList<>();
			HashMap<String, String> headerMap = new HashMap<>();
			for (String column : columns)
			{
				String name = Tools_Strings.removeCrap(column);
				if (Tools_Strings.startsWithNumber(name))
					name = messages[11] + name;
				System.out.println(String.format(messages[4], column, name));
				headers.add(name);

				if (!headerMap.containsKey(name))
				{
					headerMap.put(name, name);
				}
				else
				{
					// there's a naming collision
					JOptionPane.showMessageDialog(null, messages[22] + name, messages[19], JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

			// create the table definition
			{
				table = new Table_Memory();
				table.setName(tableName);

				boolean allText = textColumnsCheckBox.isSelected();
				DataType columnType = DataType.Double;
				if (allText)
					columnType = DataType.Text;
				for (String columnName : headers)
				{
					table.column_append(columnName, columnType);
				}

				// add the id column
				String columnName = tableName + messages[16];
				boolean needId = false;
				if (!table.column_exists(columnName))
					needId = true;
				int id_col_index = table.column_append(columnName, DataType.Int);
				int id = 1000;

				// populate the rows
				line = reader.readLine();
				while (line != null)
				{
					columns = null;
					if (useComma)
						columns = Tools_Strings.tokenizer_improved(line, ',');
					if (useSpace)
						columns = Tools_Strings.tokenizer_space(line, false);

					if (columns.size() >= headers.size())
					{
						int currentRow = table.row_increment();
						for (int index = 0; index < headers.size(); ++index)
						{
							String text = columns.get(index);
							double aDouble = -999999.0;
							String textValue = "";
							if (text.length() > 0)
								if (!text.equalsIgnoreCase(messages[3]))
								{
									try
									{
										if (!allText)
										{
											aDouble = Double.parseDouble(text);
										}
										else
											textValue = Tools_Strings.removeMostSpecialChars(text); // clear out crap
									}
									catch (Exception ex)
									{
										aDouble = -999999.0;
										System.out.println(String.format(messages[15], currentRow, index, text));
									}
								}
							if (allText)
								table.putString(currentRow, index, textValue);
							else
								table.putDouble(currentRow, index, aDouble);
						}
						// add the row id
						if (needId)
							table.putInt(currentRow, id_col_index, id++);
					}
					line = reader.readLine();
				}
				reader.close();

				// hand the table to the database
				if (database != null)
				{
					database.createTable(table);
					database.insertRows(table, 0);
				}

			}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	};

	protected boolean tryImport()
	{
		try
		{
			if (headerCheckBox.isSelected())
				return importFile();
			else
				return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	};

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == cancelButton)
			{
				dispose();
				return;
			}
			if (event.getSource() != okButton)
				return;

			if (!tryImport())
				return;

			dispose();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	@Override
	public void insertUpdate(DocumentEvent event)
	{
		try
		{
			validateInput();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	@Override
	public void removeUpdate(DocumentEvent event)
	{
		try
		{
			validateInput();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	@Override
	public void changedUpdate(DocumentEvent event)
	{
		try
		{
			validateInput();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	};

	private static final String[] messages;

	static
	{
		// decode the packed message table, chunk by chunk
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0017';
		int position = -1;
		int seed = 28;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 85;
						break;
					case 1:
						key = 57;
						break;
					case 2:
						key = 102;
						break;
					case 3:
						key = 119;
						break;
					case 4:
						key = 47;
						break;
					case 5:
						key = 123;
						break;
					default:
						key = 108;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0006';
			position = -1;
			seed = 31;
			lastBlock = true;
		}
		messages = decoded;
	}
}
