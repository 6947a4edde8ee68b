/*
 * Modal dialog that lists the non-essential columns of a table and drops the chosen one with ALTER
 * TABLE ... DROP COLUMN. When the connection is the refraction project's geometry database, it
 * lists columns for Shot and Receiver and drops from whichever of those tables are ticked;
 * otherwise it works on the single named table. After each drop attempt the column list is
 * rebuilt, and because the constructor shows the modal dialog, a caller reads Dropped after the
 * constructor returns to learn whether any drop succeeded.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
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

public class DeleteColumnsDialog
	extends JDialog
	implements ActionListener, ItemListener {

	// members
	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	protected JButton m_dropButton;
	protected JCheckBox m_chkDropShot = new JCheckBox("Drop from Shot table");
	protected JCheckBox m_chkDropRec = new JCheckBox("Drop from Receiver table");
	protected JButton m_btnCancel;
	protected IDatabaseConnection m_database;
	protected String m_tableName;
	/**
	 * Set true by any successful drop and never reset, so it means at least one column was dropped
	 * while the dialog was open.
	 */
	public boolean Dropped = false;
	/**
	 * Chooses between the two-table mode (Shot and Receiver checkboxes) and the single-table mode
	 * for m_tableName.
	 */
	protected boolean m_isMainDatabase;

	// ctor
	public DeleteColumnsDialog(String tableName, Frame parent, String title, IDatabaseConnection database) {
		super(parent, title, true);

		try {
			m_tableName = tableName;
			m_database = database;

			// clarify whether this is the main db
			m_isMainDatabase = database == RefractionStaticsProject.singleton().geometryDatabase();

			// dialog layout
			LinearLayoutWidget temp = LinearLayoutWidget.vert(0, null);
			temp.addComponent(new JLabel("Select column to drop"), 0);
			temp.addComponent(m_combo, 0);
			if (m_isMainDatabase) temp.addComponent(m_chkDropShot, 0);
			if (m_isMainDatabase) temp.addComponent(m_chkDropRec, 0);
			if (m_isMainDatabase) m_dropButton = temp.createButton("Drop column from selected tables", this, 0);
			else m_dropButton = temp.createButton("Drop selected column from table", this, 0);
			m_btnCancel = temp.createButton("Close", this, 0);

			// setup dialog
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(temp, BorderLayout.CENTER);
			// Fills the combo before pack so its width allows for the column names.
			reloadColumns();

			// pack everything up and show to user
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// list available columns
	protected void reloadColumns() {
		try {
			// only list non-essential columns
			ArrayList<String> all = null;
			// In two-table mode the names come from the Shot and Receiver tables together, not
			// from m_tableName.
			if (m_isMainDatabase) all = m_database.listOfColumnNames("Shot", "Receiver");
			else {
				all = m_database.listOfColumnNames(m_tableName);
			}
			ArrayList<String> list = new ArrayList<>();
			for (String s : all) {
				// Exact names are matched ignoring case, for example "easting" is kept out of the
				// list.
				boolean required =
					s.equalsIgnoreCase("Easting") || s.equalsIgnoreCase("Northing") || s.equalsIgnoreCase("Elevation") ||
					s.equalsIgnoreCase("PointDepth") || s.equalsIgnoreCase("UpholeTime") ||
					s.equalsIgnoreCase("Killed") || s.equalsIgnoreCase("UpholeCorrection") ||
					s.equalsIgnoreCase("LineNumber") || s.equalsIgnoreCase("PointNumber") ||
					s.equalsIgnoreCase("PointIndex") || s.equalsIgnoreCase("Polarity");
				required = required || s.equalsIgnoreCase("ShotID");
				required = required || s.equalsIgnoreCase("ReceiverID");
				// Prefix checks are case-sensitive: "DTA_DELAYTIME_1" is kept out of the list, but
				// a column named "dta_x" would be offered.
				required = required || s.startsWith("DTA");
				required = required || s.startsWith("DATUM");
				required = required || s.startsWith("INITIAL");
				required = required || s.startsWith("GEOMERR");

				if (!required) list.add(s);
			}
			m_combo.setStringArray(list);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// combo listener
	public void itemStateChanged(ItemEvent e) {
	}

	// delete the column
	protected void dropColumn(String tableName) {
		try {
			// see if it exists
			String columnName = m_combo.getSelectedString();
			// A column absent from this table is skipped quietly, so in two-table mode a column
			// present in only one table is dropped there and the other call does nothing.
			if (!m_database.columnExists(tableName, columnName)) return;

			// create a sql statement
			String sql = String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName);
			m_database.executeUpdateStatement(sql);
			// Set only after executeUpdateStatement returns; a thrown error skips it.
			Dropped = true;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// just close, watch for buttons
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_dropButton) {
				if (m_isMainDatabase) {
					// Receiver is dropped before Shot; with neither box ticked nothing is dropped,
					// but the list is still reloaded below.
					if (m_chkDropRec.isSelected()) dropColumn("Receiver");
					if (m_chkDropShot.isSelected()) dropColumn("Shot");
				}
				else {
					dropColumn(m_tableName);
				}
				// Rebuilds the combo so a column dropped from the listed tables disappears from
				// the choices.
				reloadColumns();
				return;
			}

			// close up
			if (e.getSource() != m_btnCancel) return;
			dispose();
			return;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return;
		}
	}
}
