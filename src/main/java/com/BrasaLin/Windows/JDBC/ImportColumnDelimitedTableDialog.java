/*
 * A modal dialog that reads a comma- or space-separated text file whose first line names the
 * columns. It builds an in-memory table from the file and, when given a database connection,
 * creates and fills a database table from it. The constructor, every edit of the name field and
 * every file-widget notification run checkStuff(), which enables Import only once the table name
 * (checked only with a database) and the file path pass. Import runs importData_NameOnFirstLine(),
 * which makes one column per header token plus an integer ID column and then pushes the table to
 * the database. The constructor blocks in setVisible until the dialog is disposed; after that,
 * table() returns the built table, or null if no import got as far as building it.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Windows.Shared.FileWidget;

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
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportColumnDelimitedTableDialog extends JDialog implements GenericObjectListener.Listener, ActionListener,
		ListSelectionListener, ItemListener, DocumentListener
{
	protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected LinearLayoutWidget m_mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	protected LinearLayoutWidget m_namePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Database table name");

	protected JTextField m_nameText = new JTextField("");

	protected JCheckBox m_colNameOnFirstLineCheck = new JCheckBox("First line contains column names");
	protected JCheckBox m_stringCheck = new JCheckBox("File contains text data");

	protected JComboBox<String> m_sepCombo = new JComboBox<>();

	protected JLabel m_statusLabel = new JLabel("Please select an ASCII file", SwingConstants.CENTER);

	protected JButton m_btnOK = new JButton("Import");
	protected JButton m_btnCancel = new JButton("Cancel");

	protected IDatabaseConnection m_database;

	protected FileWidget m_fileWidget;

	/**
	 * Stays empty without a database; otherwise it holds the existing names, which checkStuff
	 * compares with the entered name ignoring case.
	 */
	protected ArrayList<String> m_existingTables = new ArrayList<>();

	public ImportColumnDelimitedTableDialog(Frame parent, String title, IDatabaseConnection dataMaster,
			boolean assumeText)
	{
		super(parent, title, true);
		try
		{
			getContentPane().setLayout(new BorderLayout());
			m_database = dataMaster;

			if (m_database != null)
			{
				m_existingTables = dataMaster.getTableNames();
			}

			getContentPane().add(m_mainPanel, BorderLayout.CENTER);

			if (m_database != null)
			{
				m_mainPanel.addComponent(m_namePanel, 0);
				m_namePanel.addComponent(m_nameText, 0);
				m_nameText.getDocument().addDocumentListener(this);
			}

			// Passing this as the listener makes a file selection call
			// handleGenericObjectListener, which re-runs validation.
			m_fileWidget = new FileWidget(false, 3, "Select ASCII file", this);
			m_mainPanel.addComponent(m_fileWidget, 0);

			// Selected and disabled here, so importData() takes the header-line path.
			m_colNameOnFirstLineCheck.setSelected(true);
			m_colNameOnFirstLineCheck.setEnabled(false);

			m_mainPanel.addComponent(m_colNameOnFirstLineCheck, 0);

			m_mainPanel.addComponent(m_stringCheck, 0);

			// Forcing text mode stores every column as Text; otherwise every column is Double.
			if (assumeText)
			{
				m_stringCheck.setSelected(true);
				m_stringCheck.setEnabled(false);
			}

			m_sepCombo.addItem("Comma");
			m_sepCombo.addItem("Space");
			m_sepCombo.setSelectedIndex(0);

			LinearLayoutWidget sub = m_mainPanel.createHorizontal(0, null, 0);
			sub.addComponent(new JLabel("How are columns separated:"), 0);
			sub.addComponent(m_sepCombo, 10);

			m_mainPanel.addComponent(m_statusLabel, 0);
			m_statusLabel.setForeground(Color.red);

			m_buttonPanel.addStretch(12);
			m_buttonPanel.addComponent(m_btnOK, 0);
			m_buttonPanel.addComponent(m_btnCancel, 0);
			m_buttonPanel.addStretch(12);

			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);

			m_btnOK.setEnabled(false);

			getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();

			Dimension d = getSize();
			setSize(d.width + 300, d.height);
			setLocationRelativeTo(null);

			// Runs once before the dialog is shown, so the status label and the disabled Import
			// button already reflect the empty inputs.
			checkStuff();

			// Modal: this call returns only after dispose(), so the caller can read table() as
			// soon as construction returns.
			setVisible(true); // modal
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}

	/**
	 * Checks run in order and stop at the first failure, which is shown in red; Import stays
	 * disabled unless every check passes. Name checks apply only with a database, because without
	 * one the table is named Temporary.
	 */
	protected void checkStuff()
	{
		try
		{
			m_btnOK.setEnabled(false);

			if (m_database != null)
			{
				String name = m_nameText.getText();
				if (name.length() < 1)
				{
					m_statusLabel.setText("Please enter table name");
					m_statusLabel.setForeground(Color.red);
					return;
				}

				if (Tools_Strings.isAlphaNumeric(name, true, false) == false)
				{
					m_statusLabel.setText("Name cannot contain spaces or special characters");
					m_statusLabel.setForeground(Color.red);
					return;
				}

				if (Tools_Strings.startsWithNumber(name))
				{
					m_statusLabel.setText("Name cannot start with a number");
					m_statusLabel.setForeground(Color.red);
					return;
				}

				// Case-insensitive: if a table named Sales exists, the name sales is rejected.
				boolean exists = false;
				for (final String s : m_existingTables)
				{
					exists = exists || s.equalsIgnoreCase(name);
				}

				if (exists)
				{
					m_statusLabel.setText("A table with that name already exists");
					m_statusLabel.setForeground(Color.red);
					return;
				}
			}

			String fileName = m_fileWidget.getText();
			if (fileName.length() < 1)
			{
				m_statusLabel.setText("Please select the ASCII file");
				m_statusLabel.setForeground(Color.red);
				return;
			}

			if (Tools_FileSystem.exists_file(fileName) == false)
			{
				m_statusLabel.setText("The selected file does not exist");
				m_statusLabel.setForeground(Color.red);
				return;
			}

			m_statusLabel.setText("Parameters look okay....");
			m_statusLabel.setForeground(Color.blue);
			m_btnOK.setEnabled(true);
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			checkStuff();
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
	}

	protected Table_Abstract m_table = null;

	public Table_Abstract table()
	{
		return m_table;
	}

	/**
	 * Shows an error box and returns false when the file is empty, when the header has ',,' in
	 * comma mode, or when two cleaned column names collide. Exceptions are logged and also give
	 * false.
	 */
	protected boolean importData_NameOnFirstLine()
	{
		try
		{
			boolean useComma = m_sepCombo.getSelectedIndex() == 0;
			boolean useSpace = m_sepCombo.getSelectedIndex() == 1;

			String name = "Temporary";
			if (m_database != null)
				name = m_nameText.getText();

			String fileName = m_fileWidget.getText();

			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line = br.readLine();
			if (line == null)
			{
				br.close();
				JOptionPane.showMessageDialog(null, "Failed to read first line in file", "Import failed",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Two adjacent commas in the header would produce an empty column name, so such a
			// header is refused.
			if (useComma && Tools_Strings.containsDoubleChar(line, ','))
			{
				br.close();
				JOptionPane.showMessageDialog(null, "The first line cannot contain ',,'", "Import failed",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Get column names
			ArrayList<String> originalColumnNames = null;
			if (useComma)
				originalColumnNames = Tools_Strings.tokenizer_comma(line, true);
			if (useSpace)
				originalColumnNames = Tools_Strings.tokenizer_space(line, false);

			System.out.println("originalColumnNames count = " + Integer.toString(originalColumnNames.size()));

			// Make names database-friendly

			ArrayList<String> columnNames = new ArrayList<>();
			HashMap<String, String> hash = new HashMap<>();

			// Each name is cleaned, and a name that starts with a digit gets COL in front, so 3D
			// becomes COL3D. The duplicate check uses the cleaned names, so two headers that clean
			// to the same string fail the import.
			for (final String originalColName : originalColumnNames)
			{
				String colName = Tools_Strings.removeCrap(originalColName);
				if (Tools_Strings.startsWithNumber(colName))
					colName = "COL" + colName;

				System.out.println(String.format("%s   ===>    %s", originalColName, colName));

				columnNames.add(colName);

				if (hash.containsKey(colName))
				{
					br.close();
					JOptionPane.showMessageDialog(null, "Column names not unique: " + colName, "Import failed",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				hash.put(colName, colName);
			}

			m_table = new Table_Memory();
			m_table.setName(name);

			boolean isText = m_stringCheck.isSelected();
			// Every header column gets the same type, chosen by the text checkbox.
			DataType type = DataType.Double;
			if (isText)
				type = DataType.Text;

			for (int col = 0; col < columnNames.size(); ++col)
			{
				String colName = columnNames.get(col);
				m_table.column_append(colName, type);
			}

			// Generated IDs are written only if the file has no ID column of its own
			String colNameID = name + "ID";
			boolean overwriteID = false;
			if (m_table.column_exists(colNameID) == false)
				overwriteID = true;
			int indexID = m_table.column_append(colNameID, DataType.Int);
			int nextID = 1000;

			line = br.readLine();
			while (line != null)
			{
				ArrayList<String> tokens = null;
				// In comma mode, data lines use tokenizer_improved, while the header used
				// tokenizer_comma.
				if (useComma)
					tokens = Tools_Strings.tokenizer_improved(line, ',');
				if (useSpace)
					tokens = Tools_Strings.tokenizer_space(line, false);

				// A line with fewer tokens than there are header columns adds no row; tokens
				// beyond the header's count are ignored.
				if (tokens.size() >= columnNames.size())
				{
					int row = m_table.row_increment();

					for (int col = 0; col < columnNames.size(); ++col)
					{
						String token = tokens.get(col);

						// Empty or NULL tokens keep these defaults: -999999.0 for numbers and an
						// empty string for text. An unparsable number also falls back to -999999.0
						// and is printed with its row, column and token.
						double v = -999999.0;
						String str = "";

						if (token.length() > 0 && token.equalsIgnoreCase("NULL") == false)
						{
							try
							{
								if (isText == false)
									v = Double.parseDouble(token);
								else
									str = Tools_Strings.removeMostSpecialChars(token);
							}
							catch (final Exception exxx)
							{
								v = -999999.0;
								System.out.println(String.format("%d  %d  %s", row, col, token));
							}
						}

						if (isText)
							m_table.putString(row, col, str);
						else
							m_table.putDouble(row, col, v);
					}

					if (overwriteID)
					{
						m_table.putInt(row, indexID, nextID++);
					}
				}

				line = br.readLine();
			}

			br.close();

			// Without a database, the table stays only in memory for table() to return.
			if (m_database != null)
			{
				m_database.createDatabaseTable(m_table);
				m_database.appendTable(m_table, 0);
			}

			return true;
		}
		catch (final Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	protected boolean importData()
	{
		try
		{
			// When the box is unchecked, nothing is read, but true is returned and the dialog
			// closes.
			if (m_colNameOnFirstLineCheck.isSelected() == false)
			{
				return true;
			}

			return importData_NameOnFirstLine();
		}
		catch (final Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnCancel)
			{
				dispose();
				return;
			}

			if (e.getSource() != m_btnOK)
				return;

			// A failed import leaves the dialog open so the settings can be changed and Import
			// pressed again.
			if (importData() == false)
				return;

			dispose();
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }

	}

	/**
	 * All three document callbacks re-validate, so typing, deleting or attribute changes in the
	 * name field all refresh the status and the Import button.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			checkStuff();
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			checkStuff();
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			checkStuff();
		}
		catch (final Exception error) { ExceptionMonitor.add(error); }
	}
}
