/*
 * Modal dialog that lets a user write the SET clause of an SQL UPDATE for one table, picking from
 * sample statements, saved statements or typing, and run it on the given database connection. Each
 * edit of the clause field rebuilds a read-only preview of the full statement, and the run buttons
 * execute that preview text, not the edited field. Shot and Receiver tables get two previews with
 * a confirmation prompt and a block on clauses that start by assigning the ID column; any other
 * table gets one preview. Because the dialog is modal and the constructor shows it, the
 * constructor returns only after dispose, so a caller can then read RunTraceOkay and TraceSQL.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ColumnMathDialog
	extends JDialog
	implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, SqlStatementSelectorButton.Listener {

	// members
	protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton m_btnCancel = new JButton("Close");

	// list of samples
	protected JList m_sampleList = new JList<>();
	/**
	 * Sample clauses, kept in the same order as m_sampleList so a selected list index maps
	 * straight to its text.
	 */
	protected ArrayList<String> m_samples = new ArrayList<>();

	// list of user sql statements
	protected JList m_userList = new JList<>();
	/**
	 * Saved clauses, matched by index to m_userList; reloadUser replaces this list and the list
	 * data together so the indexes stay aligned.
	 */
	protected ArrayList<String> m_userSql = new ArrayList<>();

	// place for the user to type a sql statement
	protected JTextField m_txtUpdate = new JTextField("");

	// preview of what we are about to execute
	protected JTextField m_txtShotUpdate = new JTextField("");
	/**
	 * Read-only previews; each holds "UPDATE <table> SET " plus the clause, and that text is what
	 * gets executed.
	 */
	protected JTextField m_txtReceiverUpdate = new JTextField("");
	protected JTextField m_txtOtherUpdate = new JTextField("");
	protected JButton m_runShotButton = new JButton("Update Shot");
	protected JButton m_runReceiverButton = new JButton("Update Receiver");
	/**
	 * When ticked, runShot and runRec ask for confirmation before executing; it starts ticked in
	 * Shot/Receiver mode.
	 */
	protected JCheckBox m_checkShowWarning = new JCheckBox("Show warning");
	protected JButton m_runOtherButton = new JButton("Update");
	protected JLabel m_messageLabel = new JLabel(" ", JLabel.CENTER);

	protected GridLayoutWidget m_gridWidget = new GridLayoutWidget(3, null);
	protected LinearLayoutWidget m_mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

	protected IDatabaseConnection m_database;
	protected String m_tableName;
	/**
	 * Chooses the layout and the preview logic: true gives the Shot and Receiver rows, false gives
	 * the single row for m_tableName.
	 */
	protected boolean m_shotOrRecTable = false;
	protected JButton m_saveSqlButton;

	protected boolean m_bIsGeomShotTable = false;
	protected boolean m_bIsGeomRecTable = false;

	// ctor
	public ColumnMathDialog(String tableName, Frame parent, String title, IDatabaseConnection database) {
		// The last argument makes the dialog modal, so setVisible(true) at the end of this
		// constructor blocks until dispose.
		super(parent, title, true);

		try {
			//	is this the RTS app? If it is, do we have the shot or rec table?
			if (AppType.isRefraction()) {
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				// In the refraction app, Shot/Receiver mode applies only when this connection is
				// the project's geometry database.
				if (database == project.geometryDatabase()) {
					m_bIsGeomShotTable = tableName.equalsIgnoreCase("Shot");
					m_bIsGeomRecTable = tableName.equalsIgnoreCase("Receiver");
					m_shotOrRecTable = m_bIsGeomShotTable || m_bIsGeomRecTable;
				}
			}
			// In the velocity app, the table name alone decides, whatever the connection.
			if (AppType.isVelocity()) {
				m_bIsGeomShotTable = tableName.equalsIgnoreCase("Shot");
				m_bIsGeomRecTable = tableName.equalsIgnoreCase("Receiver");
				m_shotOrRecTable = m_bIsGeomShotTable || m_bIsGeomRecTable;
			}

			m_database = database;
			m_tableName = tableName;
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(m_mainPanel, BorderLayout.CENTER);

			// start with some samples
			m_samples.add("EASTING = EASTING + GEOMERR_DIST * Cos( GEOMERR_AZ ) WHERE GEOMERR_DIST > 50");
			m_samples.add("NORTHING = NORTHING + GEOMERR_DIST * Sin( GEOMERR_AZ ) WHERE GEOMERR_DIST > 50");
			m_samples.add("KILLED = TRUE WHERE NOISELEVEL > 20");
			m_samples.add("DTA_DELAYTIME_1 = -9999");
			m_mainPanel.createLabel("Example SQL statements - click to select and customize", 2, 0);
			m_mainPanel.addComponent(new JScrollPane(m_sampleList), 10);
			// The list shows the array copy; clicks are read back through m_samples by index.
			m_sampleList.setListData(m_samples.toArray());
			m_sampleList.addListSelectionListener(this);
			m_sampleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// then read user saved math
			m_mainPanel.createLabel("Saved SQL statements - click to select and customize", 2, 0);
			m_mainPanel.addComponent(new JScrollPane(m_userList), 20);
			// m_userSql is still empty here; reloadUser below fills both the list and its data.
			m_userList.setListData(m_userSql.toArray());
			m_userList.addListSelectionListener(this);
			m_userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_mainPanel.createLabel("Edit the update statement", 2, 0);
			m_mainPanel.addComponent(m_txtUpdate, 0);
			// Every insert, remove or change in the clause field calls one of the three
			// DocumentListener methods, which rebuild the preview.
			m_txtUpdate.getDocument().addDocumentListener(this);

			// finally, a reminder of the update
			m_mainPanel.addComponent(m_gridWidget, 0);
			// Both preview fields and buttons are wired only in this mode, so the other mode's
			// components are never added or listened to.
			if (m_shotOrRecTable) {
				m_gridWidget.addComponent(m_txtShotUpdate, 0, 0, 1.0, 10.0);
				m_gridWidget.addComponent(m_runShotButton, 0, 1, 1.0, 0.0);
				m_gridWidget.addComponent(m_txtReceiverUpdate, 1, 0, 1.0, 10.0);
				m_gridWidget.addComponent(m_runReceiverButton, 1, 1, 1.0, 0.0);
				m_gridWidget.addComponent(m_checkShowWarning, 2, 1, 1.0, 0.0);
				m_checkShowWarning.setSelected(true);
				m_gridWidget.addComponent(m_messageLabel, 2, 0, 1.0, 10.0);
				m_runShotButton.addActionListener(this);
				m_runReceiverButton.addActionListener(this);
				m_txtShotUpdate.setEditable(false);
				m_txtReceiverUpdate.setEditable(false);
			}
			else {
				m_gridWidget.addComponent(m_txtOtherUpdate, 0, 0, 1.0, 10.0);
				m_gridWidget.addComponent(m_runOtherButton, 0, 1, 1.0, 0.0);
				m_gridWidget.addComponent(m_messageLabel, 1, 0, 1.0, 10.0);
				m_runOtherButton.addActionListener(this);
				m_txtOtherUpdate.setEditable(false);
			}

			// finish up
			m_buttonPanel.addComponent(m_btnCancel, 0);
			m_buttonPanel.addStretch(12);
			m_saveSqlButton = m_buttonPanel.createButton("Save current statement", this, 0);
			m_btnCancel.addActionListener(this);
			// Runs after the buttons exist and before the dialog is shown, so the saved list is
			// filled before the user sees it.
			reloadUser();

			getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null);
			// Blocks here until the dialog is disposed, by Close, the window close box, or
			// runTrace.
			setVisible(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// read user statements
	public void reloadUser() {
		try {
			// Saved statements are stored under the key "Math", the same key actionPerformed
			// appends to.
			m_userSql = SharedApplicationData.singleton().getListSQL("Math");
			m_userList.setListData(m_userSql.toArray());
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// combo listener
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Re-entry guard: clearSelection on the other list fires valueChanged again, and this flag
	 * makes that nested call return at once.
	 */
	protected boolean m_ignoreEvent = false;

	// list change handler
	public void valueChanged(ListSelectionEvent e) {
		try {
			// Returns before the try sets the flag, so the reset at the end of this method still
			// runs after a nested call and clears the flag early.
			if (m_ignoreEvent) return;
			m_ignoreEvent = true;

			// sample list
			if (e.getSource() == m_sampleList) {
				int index = m_sampleList.getSelectedIndex();
				if (index >= 0) {
					m_txtUpdate.setText(m_samples.get(index));
				}
				// Clearing the other list keeps at most one selection visible across both lists,
				// so the user can tell where the text came from.
				m_userList.clearSelection();
			}

			// user list
			if (e.getSource() == m_userList) {
				int index = m_userList.getSelectedIndex();
				if (index >= 0) {
					m_txtUpdate.setText(m_userSql.get(index));
				}
				m_sampleList.clearSelection();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Outside the try so the guard resets even after a caught exception.
		m_ignoreEvent = false;
	}

	// update the shot table
	protected void runShot() {
		String error = "";
		try {
			// preliminaries
			if (m_checkShowWarning.isSelected()) {
				int res = JOptionPane.showConfirmDialog(this,
						"Okay to modify contents of the SHOT table?", "Confirm column modification",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (res != JOptionPane.OK_OPTION) return;
			}

			// update all shots
			String sql = m_txtShotUpdate.getText();
			// Executes the preview text, for example "UPDATE Shot SET KILLED = TRUE WHERE
			// NOISELEVEL > 20" when the clause field holds the third sample.
			m_database.executeUpdateStatement(sql);

			// update the actual table
			if (AppType.isRefraction()) {
				// Reloads the project's shot table from the memory database so the in-memory
				// project sees the new column values.
				RefractionStaticsProject.singleton().loadShotTableFromMemoryDatabase();
			}
			return;
		}
		catch (Exception ex) {
			error = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null,
						"See System/Exceptions window for details", "Shot update failed", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
			return;
		}
	}

	// update the receiver table
	protected void runRec() {
		String error = "";
		try {
			// preliminaries
			if (m_checkShowWarning.isSelected()) {
				int res = JOptionPane.showConfirmDialog(this,
						"Okay to modify contents of the RECEIVER table?", "Confirm column modification",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (res != JOptionPane.OK_OPTION) return;
			}

			// update all receivers
			String sql = m_txtReceiverUpdate.getText();
			m_database.executeUpdateStatement(sql);

			// update the actual table
			if (AppType.isRefraction()) {
				// Same reload as runShot, for the receiver table.
				RefractionStaticsProject.singleton().loadReceiverTableFromMemoryDatabase();
			}
			return;
		}
		catch (Exception ex) {
			error = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null,
						"See System/Exceptions window for details", "Receiver update failed", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
			return;
		}
	}

	// update any other tables
	protected void runOther() {
		String error = "";
		try {
			// No confirmation prompt here, unlike runShot and runRec.
			String sql = m_txtOtherUpdate.getText();
			m_database.executeUpdateStatement(sql);
			return;
		}
		catch (Exception ex) {
			error = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null,
						"See System/Exceptions window for details", "Table update failed", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
			return;
		}
	}

	// select sql
	public void handleSqlButton(SqlStatementSelectorButton button, String text) {
		try {
			m_txtUpdate.setText(text);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// trace stuff
	public boolean RunTraceOkay = false;
	public String TraceSQL = "";

	// remember the statement for the trace table and close
	public void runTrace() {
		try {
			// save settings
			RunTraceOkay = true;
			// Stores the raw clause, not the "UPDATE Trace SET" preview, for the caller to read
			// after the constructor returns.
			TraceSQL = m_txtUpdate.getText();

			// continue
			dispose();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// just close, watch for buttons
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_runShotButton) {
				runShot();
				return;
			}
			if (e.getSource() == m_runReceiverButton) {
				runRec();
				return;
			}
			if (e.getSource() == m_runOtherButton) {
				// A table named Trace (any letter case) is not updated here; the clause is handed
				// back to the caller and the dialog closes.
				if (m_tableName.equalsIgnoreCase("Trace")) runTrace();
				else {
					runOther();
				}
				return;
			}

			// save current statement
			if (e.getSource() == m_saveSqlButton) {
				String sql = m_txtUpdate.getText();
				// An empty clause is not saved, so blank entries never reach the stored "Math"
				// list.
				if (sql == null) return;
				if (sql.length() < 1) return;
				// Appends to the stored list and then rereads it so the Saved list shows the new
				// entry at once.
				SharedApplicationData.singleton().appendSQL("Math", sql);
				reloadUser();
			}

			// close up
			if (e.getSource() != m_btnCancel) return;
			// Reached only for Close; the save branch falls through to the check above and returns
			// there.
			dispose();
			return;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return;
		}
	}

	// update shot and rec preview
	protected void updateShotRec() {
		try {
			String update = m_txtUpdate.getText();
			m_txtShotUpdate.setText("UPDATE Shot SET " + update);
			m_txtReceiverUpdate.setText("UPDATE Receiver SET " + update);

			// error checking, make sure we are not changing ShotID or ReceiverID
			boolean bad = Tools_Strings.startsWithIgnoreCase(update, "ShotID") || Tools_Strings.startsWithIgnoreCase(
					update, "ReceiverID");
			m_runReceiverButton.setEnabled(!bad);
			m_runShotButton.setEnabled(!bad);
			if (bad) {
				m_messageLabel.setText("Cannot change required column");
				m_messageLabel.setForeground(Color.red);
			}
			else {
				// Blank text keeps the label's height so the layout does not shift when the
				// message clears.
				m_messageLabel.setText("   ");
				m_messageLabel.setForeground(Color.blue);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// update other tables preview
	protected void updateOther() {
		try {
			String update = m_txtUpdate.getText();
			// For table Line and clause "KILLED = TRUE" the preview becomes "UPDATE Line SET
			// KILLED = TRUE".
			m_txtOtherUpdate.setText("UPDATE " + m_tableName + " SET " + update);
			m_runOtherButton.setEnabled(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// text change handler
	public void insertUpdate(DocumentEvent e) {
		try {
			// Same dispatch in all three document callbacks, so any kind of edit gives the same
			// preview.
			if (m_shotOrRecTable) updateShotRec();
			else {
				updateOther();
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// text change handler
	public void removeUpdate(DocumentEvent e) {
		try {
			if (m_shotOrRecTable) updateShotRec();
			else {
				updateOther();
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// text change handler
	public void changedUpdate(DocumentEvent e) {
		try {
			if (m_shotOrRecTable) updateShotRec();
			else {
				updateOther();
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
