/*
 * A modal Swing dialog that copies the numeric values of one column into another column for the
 * Shot and/or Receiver table, reading from one version's database and writing to another's
 * (possibly the same version). Both version combos are filled from the project singleton's version
 * list, and picking a version or toggling a table checkbox rebuilds the column lists. The checkbox
 * state decides which column names are offered. showDialog fills the column combos before the
 * dialog is shown. On Copy, work runs once per ticked table: it matches source rows to target rows
 * by their ID column, overwrites the target values and writes that column back.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class VersionImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Enabled by reloadColumns1 only while at least one table checkbox is ticked.
	 */
	protected JButton m_btnCopy = new JButton("Copy");
	/**
	 * Labelled Close; actionPerformed disposes the dialog when it is pressed.
	 */
	protected JButton m_btnCancel = new JButton("Close");

	/**
	 * Source side: the column list depends on the selected FROM version and on both checkboxes.
	 */
	protected ComboStringListWrapper m_comboColFrom = new ComboStringListWrapper();
	protected ComboStringListWrapper m_comboVerFrom = new ComboStringListWrapper();
	protected JButton m_reloadColumnsButton1;

	protected ComboStringListWrapper m_comboColTo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_comboVerTo = new ComboStringListWrapper();
	protected JButton m_reloadColumnsButton2;

	/**
	 * Both start ticked. They choose which tables work is run on and which column-name list the
	 * combos show.
	 */
	protected JCheckBox m_chkShot = new JCheckBox("Apply to shot table");
	protected JCheckBox m_chkRec = new JCheckBox("Apply to receiver table");

	/**
	 * currentVersion is handed to both version combos as the preferred selection, so both sides
	 * start on the same version. The column combos are left empty here until showDialog fills
	 * them.
	 */
	public VersionImportDialog(String currentVersion)
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget grid;

			grid = middle.createGridLayoutWidget(3, "Copy data FROM this Version", 0);
			grid.addSimple(0, new JLabel("Version"), m_comboVerFrom);
			grid.addSimple(1, new JLabel("Column"), m_comboColFrom);


			grid = middle.createGridLayoutWidget(3, "Copy data TO this Version", 0);
			grid.addSimple(0, new JLabel("Version"), m_comboVerTo);
			grid.addSimple(1, new JLabel("Column"), m_comboColTo);
			m_comboVerFrom.listener().addListener(this);
			m_comboVerTo.listener().addListener(this);
			m_comboVerFrom.setPreferredSelected(currentVersion);
			m_comboVerTo.setPreferredSelected(currentVersion);

			ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();

			m_comboVerFrom.setStringArray(versionList);
			m_comboVerTo.setStringArray(versionList);

			LinearLayoutWidget sub = middle.createHorizontal(3, "Apply to shots/receivers", 0);
			sub.addComponent(m_chkShot, 0);
			sub.addComponent(m_chkRec, 0);

			m_chkShot.setSelected(true);
			m_chkRec.setSelected(true);
			m_chkShot.addActionListener(this);
			m_chkRec.addActionListener(this);




			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnCopy, 0);
			bottom.addComponent(m_btnCancel, 0);
			m_btnCopy.addActionListener(this);
			m_btnCancel.addActionListener(this);
			bottom.addStretch(10);

			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// Application-modal, so the setVisible call in showDialog blocks until the dialog
			// closes.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// The window's close button only hides the dialog, while the Close button disposes it.
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			this.pack();
			// Widens the packed size by 100 pixels and keeps the packed height.
			this.setSize(this.getSize().width+100,this.getSize().height);
			this.setTitle("Copy source and receiver data between versions");
			this.setLocationRelativeTo(null);
        }
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Sends a version change to the matching column reload: a TO change goes to reloadColumns2 and
	 * a FROM change to reloadColumns1. Any other sender is ignored.
	 */
	@Override public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_comboVerTo)
			{
				reloadColumns2();
				return;
			}

			if (sender != m_comboVerFrom)
				return;

			reloadColumns1();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Refills both version combos from the project's current version list.
	 */
	protected void reloadVersions()
	{
		try
		{
			ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
			m_comboVerFrom.setStringArray(versionList);
			m_comboVerTo.setStringArray(versionList);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Clears the FROM column combo and refills it for the selected FROM version. Both boxes ticked
	 * gives getVersionColumnNames(version, true), Shot only gives the shot names, and Receiver
	 * only gives the receiver names. With neither ticked, list stays null and the combo stays
	 * empty.
	 */
	protected void reloadColumns1()
	{
		try
		{
			m_comboColFrom.removeAllItems();

			String versionName = m_comboVerFrom.getSelectedString();

			ArrayList<String> list = null;

			if (m_chkShot.isSelected() && m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames(versionName, true);

			if (m_chkShot.isSelected() && !m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames_Shot(versionName);

			if (!m_chkShot.isSelected() && m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames_Rec(versionName);

			if (list != null)
				m_comboColFrom.setStringArray(list);

			// Copy is disabled when neither table is ticked, since work would then not run at all.
			m_btnCopy.setEnabled(m_chkShot.isSelected() || m_chkRec.isSelected());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Same selection rules as reloadColumns1, applied to the TO combo. It does not change the Copy
	 * button.
	 */
	protected void reloadColumns2()
	{
		try
		{
			m_comboColTo.removeAllItems();

			String versionName = m_comboVerTo.getSelectedString();

			ArrayList<String> list = null;

			if (m_chkShot.isSelected() && m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames(versionName, true);

			if (m_chkShot.isSelected() && !m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames_Shot(versionName);

			if (!m_chkShot.isSelected() && m_chkRec.isSelected())
				list = RefractionStaticsProject.singleton().getVersionColumnNames_Rec(versionName);

			if (list != null)
				m_comboColTo.setStringArray(list);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Called first by showDialog. It has no body here, and being protected it can be overridden.
	 */
	protected void checkName()
	{
	}

	/**
	 * Fills both column combos for the current selections before showing, because the constructor
	 * leaves them empty.
	 */
	public void showDialog()
	{
		try
		{
			checkName();
			reloadColumns1();
			reloadColumns2();
			setVisible(true);
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * tableName is "Shot" or "Receiver". The ID column is tableName+"ID", so the target query for
	 * column Elev reads "SELECT ShotID,Elev FROM Shot".
	 */
	protected void work(String tableName)
	{
        try
        {
			String toCol = m_comboColTo.getSelectedString();
			String fromCol = m_comboColFrom.getSelectedString();
			String toVer = m_comboVerTo.getSelectedString();
			String fromVer = m_comboVerFrom.getSelectedString();

			IDatabaseConnection dbTo = RefractionStaticsProject.singleton().getVersionDatabase(toVer);
			IDatabaseConnection dbFrom = RefractionStaticsProject.singleton().getVersionDatabase(fromVer);


			String sqlTo = String.format("SELECT %sID,%s FROM %s",tableName,toCol,tableName);
			Table_Abstract toTable = dbTo.extractTableDataUsingQuery(tableName,sqlTo,10000000);

			int colIndexID = toTable.column_indexOfColumn(tableName+"ID");
			int colIndexTo = toTable.column_indexOfColumn(toCol);

			// Map each ID of the target table to its row index
			HashMap_Integer toHash = new HashMap_Integer();
			for (int row = 0; row < toTable.row_count(); row++)
			{
				int id = toTable.getInt(row,colIndexID);
				toHash.put(id,row);
			}


			String sqlFrom = String.format("SELECT %sID,%s FROM %s",tableName,fromCol,tableName);
			Table_Abstract fromTable = dbFrom.extractTableDataUsingQuery(tableName,sqlFrom,10000000);

			colIndexID = fromTable.column_indexOfColumn(tableName+"ID");
			int colIndexFrom = fromTable.column_indexOfColumn(fromCol);

			// Rows are matched by ID, not by position. For example, if source ID 17 sits at row 3
			// and target ID 17 at row 40, the source value from row 3 is written into row 40.
			// Values move as doubles.
			for (int row = 0; row < fromTable.row_count(); row++)
			{
				int id = fromTable.getInt(row,colIndexID);
				int toRow = toHash.get(id);

				double v = fromTable.getDouble(row,colIndexFrom);

				toTable.putDouble(toRow,colIndexTo,v);
			}

			// Only toCol of the modified target table is written back, through the TO version's
			// connection.
			dbTo.writeColumnContentsToDatabase(toTable,toCol);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
	}



	@Override public void actionPerformed(ActionEvent e)
    {
		try
		{
			// A table checkbox changes which column names apply, so both column lists are rebuilt.
			if ((e.getSource() == m_chkShot) || (e.getSource() == m_chkRec))
			{
				reloadColumns1();
				reloadColumns2();
				return;
			}

			if (e.getSource() == m_btnCopy)
			{
				String toCol = m_comboColTo.getSelectedString();
				// The ID columns are refused as targets because work matches rows by them.
				if (toCol.equalsIgnoreCase("ShotID") || toCol.equalsIgnoreCase("ReceiverID"))
				{
					JOptionPane.showMessageDialog(null,"Cannot overwrite required column","Table update failed",JOptionPane.ERROR_MESSAGE);
					return;
				}

				int res = JOptionPane.showConfirmDialog(null, "Do you want to modify column "+toCol, "", JOptionPane.YES_NO_OPTION);
				if (res != JOptionPane.YES_OPTION)
					return;

				// With both boxes ticked, Shot is processed before Receiver, and both use the same
				// selected column names.
				if (m_chkShot.isSelected())
					work("Shot");

				if (m_chkRec.isSelected())
					work("Receiver");

				// work logs its own exceptions to ExceptionMonitor, so this message appears even
				// when a table's copy threw.
				JOptionPane.showMessageDialog(null,"Finished","Finished",JOptionPane.INFORMATION_MESSAGE);
			}



			// After a copy the event source is not Close, so the method returns here and only
			// Close disposes.
			if (e.getSource() != m_btnCancel)
				return;

			dispose();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
