/*
 * Shows a modal dialog that asks for a column name and a numeric type, then adds that column
 * through the Database session. The constructor builds the form and shows the dialog. The OK
 * button runs commitColumn, and the dialog closes only when that returns true. In dual mode the
 * column can go to two labeled tables, and to their in-memory Table_Abstract copies when these are
 * given. Every successful commit broadcasts ColumnsModified so other views can refresh.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AddColumnDialog extends JDialog implements ActionListener, ItemListener
{
	protected LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected GridLayoutWidget formPanel = new GridLayoutWidget(3, null);

	protected JButton okButton = new JButton(labels[11]);
	protected JButton cancelButton = new JButton(labels[6]);

	protected JCheckBox addToFirstTable = new JCheckBox(labels[7]);
	protected JCheckBox addToSecondTable = new JCheckBox(labels[1]);

	protected JTextField columnNameField = new JTextField("");

	protected JComboBox<String> dataTypeBox = new JComboBox<String>();

	protected Database session;
	protected String targetName;
	/**
	 * Set once in the constructor. It decides both which checkboxes appear and which branch
	 * commitColumn takes.
	 */
	protected boolean dualMode = false;

	protected Table_Abstract firstTable = null;
	protected Table_Abstract secondTable = null;

	public AddColumnDialog(String targetNameParam, Frame frameParam, String title, Database sessionParam, Table_Abstract firstParam, Table_Abstract secondParam)
	{
		super(frameParam, title, true);

		try
		{
			firstTable = firstParam;
			secondTable = secondParam;

			session = sessionParam;
			targetName = targetNameParam;

			// Dual mode is on when the target name matches either of two labels, ignoring case.
			// This throws if targetNameParam is null, and the catch below then only records the
			// exception.
			dualMode = targetNameParam.equalsIgnoreCase(labels[5]) || targetNameParam.equalsIgnoreCase(labels[0]);

			getContentPane().setLayout(new BorderLayout());

			getContentPane().add(formPanel, labels[2]);

			// Row counter shared by the optional checkbox rows, so the name and type rows move
			// down by two in dual mode.
			int row = 0;

			if(dualMode)
			{
				formPanel.addComponent(addToFirstTable, row++, 1, 1.0, 5.0);
				addToFirstTable.setSelected(true);

				formPanel.addComponent(addToSecondTable, row++, 1, 1.0, 5.0);
				addToSecondTable.setSelected(true);
			}

			formPanel.addComponent(new JLabel(labels[10]), row, 0, 1.0, 1.0);
			formPanel.addComponent(columnNameField, row++, 1, 1.0, 5.0);

			formPanel.addComponent(new JLabel(labels[9]), row, 0, 1.0, 1.0);
			formPanel.addComponent(dataTypeBox, row++, 1, 1.0, 5.0);
			dataTypeBox.setEditable(false);
			dataTypeBox.addItem(labels[13]);
			dataTypeBox.addItem(labels[3]);
			// Index 0 maps to Int in commitColumn and any other index to Double, so this default
			// selects Double.
			dataTypeBox.setSelectedIndex(1);

			buttonBar.addComponent(okButton, 0);
			buttonBar.addComponent(cancelButton, 0);
			buttonBar.addStretch(12);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(buttonBar, labels[8]);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
			// Because the dialog is modal, this call blocks until dispose() is called from
			// actionPerformed or the window is closed.
			setVisible(true);
		} catch (Exception except) {
			ExceptionMonitor.add(except);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent event){}
	/**
	 * Returns true only after every requested addColumn call finishes without an exception. On an
	 * empty name or any exception it returns false, which keeps the dialog open.
	 */
	protected boolean commitColumn()
	{
		RefractionProject[] refractionArray = RefractionRegistry.getProjects();

		try
		{
			DataType columnType = DataType.Double;

			if(dataTypeBox.getSelectedIndex() == 0)
			{
				columnType = DataType.Int;
			}

			String columnName = columnNameField.getText();
			columnName = ColumnNames.sanitize(columnName, true, false);

			// A name that is empty after sanitizing clears the field and adds nothing.
			if(columnName.length() < 1)
			{
				columnNameField.setText("");
				return false;
			}
			if(dualMode)
			{
				// The second table is handled before the first. Each checkbox adds to the session
				// table with its label, and adds to the in-memory table only when one was passed
				// in.
				if(addToSecondTable.isSelected())
				{
					if(secondTable != null)
					{
						secondTable.column_append(columnName, columnType);
					}
					session.addColumn(labels[12], columnName, columnType);
				}
				if(addToFirstTable.isSelected())
				{
					if(firstTable != null)
					{
						firstTable.column_append(columnName, columnType);
					}
					session.addColumn(labels[4], columnName, columnType);
					// the target itself is only extended while refraction projects exist
					if(refractionArray != null)
					{
						session.addColumn(targetName, columnName, columnType);
					}
				}
			}
			else
			{
				session.addColumn(targetName, columnName, columnType);
			}

			// Reached in every branch once the additions succeed, even in dual mode with both
			// boxes unchecked.
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
			return true;

		} catch (Exception except) {
			ExceptionMonitor.add(except);
		}
		return false;
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == okButton)
			{
				// On failure the dialog stays open so the user can correct the input.
				if(!commitColumn())
				{
					return;
				}
				dispose();
				return;
			}
			else if(event.getSource() == cancelButton)
			{
				dispose();
				return;
			}
		} catch (Exception except) {
			ExceptionMonitor.add(except);
		}
	}

	private static final String[] labels;
	// labels are stored encoded in two passes and decoded once at class load
	static
	{
		String[] result = new String[14];
		int lIndex = 0;
		String encoded = "";
		int encodedLength = "".length();
		// The first segment is always eight characters long. The length of each later segment is
		// read from the character right after the previous segment.
		char segmentLength = '\b';
		int position = -1;
		int salt = 40;
		boolean secondPass = false;
		while(true)
		{
			// Starting at -1, this skips the length character, so the first segment begins at
			// index 0.
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			char[] segmentCharacters = segment.toCharArray();
			for(int b = 0; b < segmentCharacters.length; b++)
			{
				int key;
				switch(b % 7)
				{
					case 0:
					{
						key = 42;
						break;
					}
					case 1:
					{
						key = 110;
						break;
					}
					case 2:
					{
						key = 110;
						break;
					}
					case 3:
					{
						key = 115;
						break;
					}
					case 4:
					{
						key = 50;
						break;
					}
					case 5:
					{
						key = 119;
						break;
					}
					default:
					{
						key = 119;
						break;
					}
				}
				// Each character is XORed with salt XOR a key chosen by its index mod 7. For
				// example, index 9 takes case 2, so it uses 40 ^ 110 = 70 in the first pass and 11
				// ^ 110 = 101 in the second.
				segmentCharacters[b] = (char)(segmentCharacters[b] ^ (salt ^ key));
			}
			result[lIndex++] = new String(segmentCharacters).intern();
			position += segmentLength;
			if(position < encodedLength)
			{
				segmentLength = encoded.charAt(position);
				continue;
			}
			if(secondPass)
			{
				break;
			}
			// The second pass restarts the scan with a new salt. Its results continue filling the
			// same result array after the first pass's entries.
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\b';
			position = -1;
			salt = 11;
			secondPass = true;
		}
		labels = result;
	}
}
