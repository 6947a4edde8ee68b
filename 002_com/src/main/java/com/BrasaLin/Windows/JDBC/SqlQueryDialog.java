package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * File: SqlQueryDialog.java
 * Description: Dialog window that displays SQL queries.
 **/

public class SqlQueryDialog
	extends JDialog
	implements
		ActionListener,
		ListSelectionListener,
		ItemListener,
		DocumentListener,
		TableButton.SelectionListener
{
	// Components:

	/**
	 * Row of buttons along the bottom of the dialog:
	 */
	protected LinearLayoutWidget buttonRow =
		new LinearLayoutWidget(
			LinearLayoutWidget.Direction.Horizontal, 3, null);

	protected JButton addQueryButton;
	protected JButton closeButton;

	// Two lists for selecting precomposed SQL commands.
	protected JList tableList;
	protected ArrayList<String> tableNames;

	protected JList savedQueryList;
	protected ArrayList<String> savedQueries;

	// Widgets that display/enter SQL code:
	protected JTextField sqlText;
	protected JTextField primaryQuery;
	protected JTextField secondaryQuery;
	protected JTextField queryNameText;
	protected JButton runPrimaryButton;
	protected JButton runSecondaryButton;
	protected JCheckBox confirmCheckBox;
	protected JButton saveButton;
	protected JLabel statusLabel;

	// Other components:
	protected GridLayoutWidget gridPanel =
		new GridLayoutWidget(3, null);
	protected LinearLayoutWidget mainColumn =
		new LinearLayoutWidget(
			LinearLayoutWidget.Direction.Vertical, 3, null);

	// Other data:
	protected DatabaseAccess queryRunner;
	protected String mode;
	protected boolean advancedMode = false;

	// Which of the two extended mode strings was given.
	protected boolean
		isFirstKind = false, isSecondKind = false;

	/**
	 * This is set to true when we are handling a selection
	 * event.  It keeps the clearSelection calls on the other
	 * list from re-entering the handler.
	 */
	protected boolean selectionBusy = false;

	/**
	 * This flag is set to true if the user accepted the value
	 * in the SQL statement box.
	 */
	public boolean accepted = false;

	/**
	 * Contains the query selected by the user.
	 */
	public String enteredSql = "";

	// Construction:

	public SqlQueryDialog(
		String mode,
		Frame owner,
		String title,
		DatabaseAccess dba)
	{
		super(owner, title, true);
		boolean flag = DatabaseTabbedPane.getFlag();

		try
		{
			closeButton = new JButton(labels[10]);
			tableList = new JList();
			tableNames = new ArrayList<String>();
			savedQueryList = new JList();
			savedQueries = new ArrayList<String>();
			sqlText = new JTextField("");
			primaryQuery = new JTextField("");
			secondaryQuery = new JTextField("");
			queryNameText = new JTextField("");
			runPrimaryButton = new JButton(labels[13]);
			runSecondaryButton = new JButton(labels[0]);
			confirmCheckBox = new JCheckBox(labels[5]);
			saveButton = new JButton(labels[17]);
			statusLabel = new JLabel(" ", JLabel.CENTER);

			// Use refraction display when the local database
			// handle is that for refraction.
			if (AppType.isRefraction())
			{
				RefractionSession session =
					RefractionSession.getInstance();
				if (dba == session.getDatabase())
				{
					isFirstKind = mode.equalsIgnoreCase(labels[11]);

					isSecondKind = mode.equalsIgnoreCase(labels[30]);
					advancedMode = isFirstKind || isSecondKind;
				}
			}

			// Velocity depends on the mode only:
			if (AppType.isVelocity())
			{
				isFirstKind = mode.equalsIgnoreCase(labels[6]);
				isSecondKind = mode.equalsIgnoreCase(labels[1]);
				advancedMode = isFirstKind || isSecondKind;
			}

			queryRunner = dba;
			this.mode = mode;

			// Extended mode shows a grid with the final queries
			// and buttons to run them.  The basic set gives a
			// text box with the composed statement and a button
			// to run or accept it.
			//    Set up the arrangement of widgets.
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainColumn, labels[33]);

			// Cache table and query names:
			tableNames.add(labels[21]);
			tableNames.add(labels[37]);
			tableNames.add(labels[15]);
			tableNames.add(labels[12]);

			// Widget for selecting tables:
			mainColumn.createLabel(labels[38], 2, 0);
			mainColumn.addComponent(
				new JScrollPane(tableList),
				10);
			tableList.setListData(tableNames.toArray());
			tableList.addListSelectionListener(this);
			tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Saved queries from the shared application data:
			mainColumn.createLabel(labels[26], 2, 0);
			mainColumn.addComponent(
				new JScrollPane(savedQueryList),
				20);
			savedQueryList.setListData(savedQueries.toArray());
			savedQueryList.addListSelectionListener(this);
			savedQueryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Main text field:
			mainColumn.createLabel(labels[4], 2, 0);
			mainColumn.addComponent(sqlText, 0);
			sqlText.getDocument().addDocumentListener(this);

			// Extended dialog:
			mainColumn.addComponent(gridPanel, 0);
			if (advancedMode)
			{
				gridPanel.addComponent(primaryQuery, 0, 0, 1.0, 10.0);
				gridPanel.addComponent(runPrimaryButton, 0, 1, 1.0, 0.0);
				gridPanel.addComponent(secondaryQuery, 1, 0, 1.0, 10.0);
				gridPanel.addComponent(runSecondaryButton, 1, 1, 1.0, 0.0);
				gridPanel.addComponent(confirmCheckBox, 2, 1, 1.0, 0.0);
				confirmCheckBox.setSelected(true);
				gridPanel.addComponent(statusLabel, 2, 0, 1.0, 10.0);
				runPrimaryButton.addActionListener(this);
				runSecondaryButton.addActionListener(this);
				primaryQuery.setEditable(false);
				secondaryQuery.setEditable(false);
			}

			// Basic dialog:
			if (!advancedMode || !flag)
			{
				gridPanel.addComponent(queryNameText, 0, 0, 1.0, 10.0);
				gridPanel.addComponent(saveButton, 0, 1, 1.0, 0.0);
				gridPanel.addComponent(statusLabel, 1, 0, 1.0, 10.0);
				saveButton.addActionListener(this);
				queryNameText.setEditable(false);
			}

			// Bottom row of buttons:
			buttonRow.addComponent(closeButton, 0);
			buttonRow.addStretch(12);
			addQueryButton =
				buttonRow.createButton(
					labels[34],
					this,
					0);

			closeButton.addActionListener(this);

			reloadSavedQueries();

			getContentPane().add(
				buttonRow,
				labels[23]);

			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// Operation:

	/**
	 * Loads saved queries from the shared application data.
	 */
	public void reloadSavedQueries()
	{
		try
		{
			savedQueries =
				SharedApplicationData.singleton().getListSQL(labels[35]);
			savedQueryList.setListData(savedQueries.toArray());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Not used.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	/**
	 * This method is invoked by the two lists.  We respond.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if (selectionBusy)
				return;
			selectionBusy = true;

			// Response to changing list selections:
			if (e.getSource() == tableList)
			{
				int index = tableList.getSelectedIndex();
				if (index >= 0)
					sqlText.setText(tableNames.get(index));
				savedQueryList.clearSelection();
			}
			if (e.getSource() == savedQueryList)
			{
				int index = savedQueryList.getSelectedIndex();
				if (index >= 0)
					sqlText.setText(savedQueries.get(index));
				tableList.clearSelection();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		selectionBusy = false;
	}

	/**
	 * Executes the primary query.
	 */
	protected void runPrimaryQuery()
	{
		String text = "";
		try
		{
			// Verify if we need to confirm:
			if (confirmCheckBox.isSelected())
			{
				int confirmed =
					JOptionPane.showConfirmDialog(
						this,
						labels[9],
						labels[27],
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null);
				if (confirmed != JOptionPane.YES_OPTION)
					return;
			}

			String string = primaryQuery.getText();
			queryRunner.execute(string);

			// Refresh, if needed:
			if (AppType.isRefraction())
				RefractionSession.getInstance().refreshPrimary();
		}
		catch (Exception ex)
		{
			text = ex.getMessage();
			ExceptionMonitor.add(ex);
			try
			{
				JOptionPane.showMessageDialog(
					null,
					labels[14],
					labels[8],
					JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}

	/**
	 * Executes the secondary query.
	 */
	protected void runSecondaryQuery()
	{
		String text = "";
		try
		{
			// Verify if we need to confirm:
			if (confirmCheckBox.isSelected())
			{
				int confirmed =
					JOptionPane.showConfirmDialog(
						this,
						labels[24],
						labels[22],
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null);
				if (confirmed != JOptionPane.YES_OPTION)
					return;
			}

			String string = secondaryQuery.getText();
			queryRunner.execute(string);

			// Refresh, if needed:
			if (AppType.isRefraction())
				RefractionSession.getInstance().refreshSecondary();
		}
		catch (Exception ex)
		{
			text = ex.getMessage();
			ExceptionMonitor.add(ex);
			try
			{
				JOptionPane.showMessageDialog(
					null,
					labels[3],
					labels[18],
					JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}

	/**
	 * Runs the statement composed in the query name box.
	 */
	protected void runNamedQuery()
	{
		String text = "";
		try
		{
			String labelText = queryNameText.getText();
			queryRunner.execute(labelText);
		}
		catch (Exception ex)
		{
			text = ex.getMessage();
			ExceptionMonitor.add(ex);
			try
			{
				JOptionPane.showMessageDialog(
					null,
					labels[3],
					labels[16],
					JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}

	@Override
	public void onTableSelected(
		TableButton source,
		String text)
	{
		try
		{
			sqlText.setText(text);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This convenience method sets the 'accepted'
	 * flag to true and 'enteredSql' to match sqlText.  It
	 * then closes the window.
	 */
	public void acceptAndClose()
	{
		try
		{
			accepted = true;
			enteredSql = sqlText.getText();
			dispose();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Response to the buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		boolean flag = DatabaseTabbedPane.isFlagClear();
		try
		{
			if (e.getSource() == runPrimaryButton)
			{
				runPrimaryQuery();
				return;
			}
			if (e.getSource() == runSecondaryButton)
			{
				runSecondaryQuery();
				return;
			}
			if (e.getSource() == saveButton)
			{
				if (mode.equalsIgnoreCase(labels[29]))
				{
					acceptAndClose();
					if (!flag)
						return;
				}
				runNamedQuery();
				return;
			}
			if (e.getSource() == addQueryButton)
			{
				// Save text:
				String text = sqlText.getText();
				if (text == null)
					return;
				if (text.length() < 1)
					return;

				// Append this to a list of saved statements:
				SharedApplicationData.singleton().appendSQL(
					labels[25],
					text);

				// Re-load the saved queries:
				reloadSavedQueries();
			}
			if (e.getSource() == closeButton)
			{
				dispose();
				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Called after editing changes the sql string.  We set button
	 * states here.
	 */
	protected void updateButtonStates()
	{
		boolean flag = DatabaseTabbedPane.getFlag();
		try
		{
			String text = sqlText.getText();
			primaryQuery.setText(labels[19] + text);
			secondaryQuery.setText(labels[28] + text);

			boolean isRetrieval = false;
			if (Tools_Strings.startsWithIgnoreCase(text, labels[2]))
				isRetrieval = true;
			if (Tools_Strings.startsWithIgnoreCase(text, labels[36]))
				isRetrieval = true;
			runSecondaryButton.setEnabled(!isRetrieval);
			runPrimaryButton.setEnabled(!isRetrieval);
			if (isRetrieval)
			{
				statusLabel.setText(labels[31]);
				statusLabel.setForeground(Color.red);
				if (flag)
					return;
			}
			statusLabel.setText(labels[20]);
			statusLabel.setForeground(Color.blue);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Called after editing changes the sql string.  We update the
	 * save name here.
	 */
	protected void updateSaveName()
	{
		try
		{
			String queryText = sqlText.getText();
			queryNameText.setText(
				labels[32] +
				mode +
				labels[7] +
				queryText);
			saveButton.setEnabled(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Called when text is inserted.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		boolean flag = DatabaseTabbedPane.isFlagClear();
		try
		{
			if (advancedMode)
			{
				updateButtonStates();
				if (!flag)
					return;
			}
			updateSaveName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Called when text is removed.
	 */
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		boolean flag = DatabaseTabbedPane.getFlag();
		try
		{
			if (advancedMode)
			{
				updateButtonStates();
				if (flag)
					return;
			}
			updateSaveName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Called when text is changed.
	 */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		boolean flag = DatabaseTabbedPane.isFlagClear();
		try
		{
			if (advancedMode)
			{
				updateButtonStates();
				if (!flag)
					return;
			}
			updateSaveName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	////////////////////////////////////////////////////
	// Encoded labels:

	private static final String[] labels;

	static
	{
		String[] decoded = new String[39];
		int count = decodeLabels("", 15, 102, decoded, 0);
		decodeLabels("", 'N', 1, decoded, count);
		labels = decoded;
	}

	/**
	 * Decodes length-prefixed segments of the given data into the
	 * target array, starting at the given count.  Returns the new count.
	 */
	private static int decodeLabels(
		String data,
		int firstLength,
		int key,
		String[] target,
		int count)
	{
		int length = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 106;
						break;
					case 3:
						mask = 49;
						break;
					case 4:
						mask = 13;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 124;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length())
				return count;
			length = data.charAt(position);
			position++;
		}
	}
}
