/*
 * Shows a modal dialog that adds one Integer or Double column, named by the user, to a database
 * table. The constructor builds the form and shows it, and clicking OK runs addColumn. For the
 * Shot and Receiver tables, two check boxes choose which of the pair gets the column. The chosen
 * in-memory tables are changed along with the database. After a successful add, a ColumnsModified
 * message is broadcast and the dialog closes; on failure it stays open.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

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
	protected LinearLayoutWidget m_buttonPanel;
	protected GridLayoutWidget m_mainWidget;

	protected JButton m_btnOK;
	protected JButton m_btnCancel;

	protected JCheckBox m_addShotCheck;
	protected JCheckBox m_addReceiverCheck;

	protected JTextField m_txtName;
	protected JComboBox<String> m_dataTypeCombo;

	protected IDatabaseConnection m_database;
	protected String m_tableName;
	protected boolean m_shotOrRecTable;

	protected Table_Abstract m_shotTable;
	protected Table_Abstract m_recTable;

	/**
	 * Because the dialog is modal and setVisible(true) is called at the end, this constructor
	 * returns only after the dialog is disposed.
	 */
	public AddColumnDialog(String tableName, Frame parent, String title, IDatabaseConnection database, Table_Abstract shotTable, Table_Abstract recTable)
	{
		super(parent, title, true);
		// The passed-in Shot and Receiver tables, when not null, get the new column
		// in addition to the database.
		m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		m_mainWidget = new GridLayoutWidget(3, null);
		m_btnOK = new JButton("Add column to selected table(s)");
		m_btnCancel = new JButton("Cancel");
		m_addShotCheck = new JCheckBox("Add column to Shot table");
		m_addReceiverCheck = new JCheckBox("Add column to Receiver table");
		m_txtName = new JTextField("");
		m_dataTypeCombo = new JComboBox<String>();

		m_shotOrRecTable = false;
		m_shotTable = null;
		m_recTable = null;

		try
		{
			m_shotTable = shotTable;
			m_recTable = recTable;
			m_database = database;
			m_tableName = tableName;
			// The match ignores case, so "shot" also turns on check-box mode; addColumn then
			// writes to the literal names "Shot" and "Receiver" rather than to m_tableName.
			m_shotOrRecTable = (tableName.equalsIgnoreCase("Shot") || tableName.equalsIgnoreCase("Receiver"));
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(m_mainWidget, BorderLayout.CENTER);
			int row = 0;
			// With check boxes, the name and type rows land at rows 2 and 3; otherwise they use
			// rows 0 and 1.
			if (m_shotOrRecTable)
			{
				m_mainWidget.addComponent(m_addShotCheck, row, 1, 1, 5);
				m_addShotCheck.setSelected(true);
				row++;

				m_mainWidget.addComponent(m_addReceiverCheck, row, 1, 1, 5);
				m_addReceiverCheck.setSelected(true);
				row++;
			}
			m_mainWidget.addComponent(new JLabel("Column name"), row, 0, 1, 1);
			m_mainWidget.addComponent(m_txtName, row, 1, 1, 5);
			row++;
			m_mainWidget.addComponent(new JLabel("Data type"), row, 0, 1, 1);
			m_mainWidget.addComponent(m_dataTypeCombo, row, 1, 1, 5);

			m_dataTypeCombo.setEditable(false);
			m_dataTypeCombo.addItem("Integer");
			m_dataTypeCombo.addItem("Float (double precision)");
			// addColumn maps index 0 to Int and any other index to Double, so the order of the two
			// addItem calls must match; Double is preselected.
			m_dataTypeCombo.setSelectedIndex(1);
			m_buttonPanel.addComponent(m_btnOK, 0);
			m_buttonPanel.addComponent(m_btnCancel, 0);
			m_buttonPanel.addStretch(12);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
			// Closing the window has the same effect as Cancel: nothing is added.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	/**
	 * Returns false to keep the dialog open, either when the cleaned name is empty or when any
	 * step throws.
	 */
	protected boolean addColumn()
	{
		try
		{
			DataType dt = DataType.Double;
			if (m_dataTypeCombo.getSelectedIndex() == 0)
				dt = DataType.Int;
			String colName = m_txtName.getText();
			// Only the cleaned name is used; if cleaning leaves nothing, the text field is cleared
			// so the user can enter a new name.
			colName = Tools_RefractionStaticsProject.getValidColumnName(colName, true, false);
			if (colName.length() < 1)
			{
				m_txtName.setText("");
				return false;
			}

			if (m_shotOrRecTable)
			{
				if (m_addReceiverCheck.isSelected())
				{
					// The in-memory table is changed before the database call, so if the database
					// call throws, the in-memory table already has the column.
					if (m_recTable != null)
						m_recTable.column_append(colName, dt);
					// The database gets the column even when no in-memory Receiver table was
					// supplied.
					m_database.addColumn("Receiver", colName, dt);
				}
				if (m_addShotCheck.isSelected())
				{
					if (m_shotTable != null)
						m_shotTable.column_append(colName, dt);
					m_database.addColumn("Shot", colName, dt);
				}
			}
			else
				m_database.addColumn(m_tableName, colName, dt);
			// Reached only after every selected addition has completed. If neither box is checked,
			// nothing is added but the message is still sent.
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnOK)
			{
				// A failed add returns without dispose, leaving the entered values in place for
				// another attempt.
				if (addColumn() == false)
					return;
				dispose();
				return;
			}
			if (e.getSource() == m_btnCancel)
			{
				dispose();
				return;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
