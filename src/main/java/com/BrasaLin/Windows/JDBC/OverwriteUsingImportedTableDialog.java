/*
 * Modal dialog that overwrites one column of the Shot or Receiver geometry table with values from
 * a table in the import database. For each geometry row it takes the value of the nearest imported
 * (easting, northing) point. The constructor builds the layout and fills the combos. Picking an
 * import table reaches handleGenericObjectListener, which calls reloadColumns to refill the three
 * import column combos. Import runs doStuff, which matches every export row against every import
 * row, writes the chosen column back to the geometry database, and closes the dialog only when it
 * returns true. Exceptions are handed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class OverwriteUsingImportedTableDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	/**
	 * Compared case-insensitively with "Shot" and "Receiver" in doStuff to pick the table object;
	 * the constructor also passes it to the geometry database to list the columns for the export
	 * combo.
	 */
	protected String m_tableName;
	protected RefractionStaticsProject m_project;
	protected JButton m_btnCancel = new JButton("Close");
	protected JButton m_btnInterpolate = new JButton("Import");
	
	/**
	 * Its listener drives reloadColumns, so the easting, northing and value combos always list the
	 * columns of the table selected here.
	 */
	protected ComboStringListWrapper m_importTableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnValCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnXCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnYCombo = new ComboStringListWrapper();
	/**
	 * Import rows whose value is below this number are skipped by the nearest-point search in
	 * doStuff.
	 */
	protected JTextField m_txtMinValid = new JTextField("-1000");
	
	/**
	 * Lists the geometry table's columns; the selected name is the column that gets overwritten.
	 */
	protected ComboStringListWrapper m_exportColumnCombo = new ComboStringListWrapper();
	
	//==========================================================================

	public OverwriteUsingImportedTableDialog(String tableName)
	{
		try
		{
			m_tableName = tableName;
			m_project = RefractionStaticsProject.singleton();

			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
				LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Select column to modify", 0);
	
					sub.addComponent(m_exportColumnCombo, 0);					
					// Filled once here from the geometry database; showDialog refreshes only the
					// import side.
					m_exportColumnCombo.setStringArray(m_project.geometryDatabase().listOfColumnNames(m_tableName));
				
				GridLayoutWidget grid = main.createGridLayoutWidget(3, "Select the table and columns", 0);

				int row = 0;
				grid.addSimple(row++, new JLabel("Select table"), m_importTableCombo);		
				grid.addSimple(row++, new JLabel("Easting column"), m_importColumnXCombo);			
				grid.addSimple(row++, new JLabel("Northing column"), m_importColumnYCombo);	
				grid.addSimple(row++, new JLabel("Value column"), m_importColumnValCombo);			
				grid.addSimple(row++, new JLabel("Min valid import value"), m_txtMinValid);			

				// The listener is attached before the table list is filled, and reloadColumns is
				// also called explicitly after pack so the column combos get filled either way.
				m_importTableCombo.listener().addListener(this);
				m_importTableCombo.setStringArray(m_project.importDatabase().getTableNames());
				
				String tempTableName = m_importTableCombo.getSelectedString();
				m_project.importDatabase().listOfColumnNames(tempTableName);
				
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

				bottom.addStretch(10);
				bottom.addComponent(m_btnInterpolate, 0);
				bottom.addComponent(m_btnCancel, 0);
				bottom.addStretch(10);


			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);
			getContentPane().add(main, BorderLayout.CENTER);	
			getContentPane().add(bottom, BorderLayout.SOUTH);	
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();

			reloadColumns();
			
			// Keeps the packed height but widens the dialog by 200 pixels.
			setSize(getSize().width + 200, getSize().height);
			setTitle("Overwrite using imported data");
			setLocationRelativeTo(null);

		}			
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	//==========================================================================

	public void showDialog()
	{
		try
		{	
			try
			{
				m_importTableCombo.setStringArray(m_project.importDatabase().getTableNames());
				reloadColumns();
			}
			catch (Exception e) {}
			// With APPLICATION_MODAL this call blocks until the dialog is hidden or disposed.
			setVisible(true);
			requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}

	//==========================================================================

	protected void reloadColumns() 
	{
		try
		{
			String tableName = m_importTableCombo.getSelectedString(); 
			ArrayList<String> list = m_project.importDatabase().listOfColumnNames(tableName);
			

			
			m_importColumnValCombo.setStringArray(list);
			m_importColumnXCombo.setStringArray(list);
			m_importColumnYCombo.setStringArray(list);

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}
	
	//========================================================================== 

	protected IDatabaseConnection database()
	{ 
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	//==========================================================================
	
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_importTableCombo)
			{
				reloadColumns();
				return;		
			}
			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//==========================================================================
	
	protected boolean doStuff()
	{
		try
		{
			String col = m_exportColumnCombo.getSelectedString();
			
			// These four names are refused case-insensitively; Easting and Northing are also the
			// coordinates read below for matching.
			boolean required = 
				col.equalsIgnoreCase("Easting") ||
				col.equalsIgnoreCase("Northing") ||
				col.equalsIgnoreCase("ShotID") ||
				col.equalsIgnoreCase("ReceiverID");
							
			if (required)
			{
				JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);
				return false;				
			}
			
			Table_Abstract exportTable = null;
			if (m_tableName.equalsIgnoreCase("Shot")) 
				exportTable = m_project.shotTable();
			if (m_tableName.equalsIgnoreCase("Receiver")) 
				exportTable = m_project.receiverTable();
			
			String importTableName = m_importTableCombo.getSelectedString();
			String importColX = m_importColumnXCombo.getSelectedString();
			String importColY = m_importColumnYCombo.getSelectedString();
			String importVal = m_importColumnValCombo.getSelectedString();
			double min = Tools_Widget.extractDouble(m_txtMinValid, -1000.0, -1.0E20, 1.0E20);	

			// Fetches only the three chosen columns, with the row count capped at
			// Pecos.MaxQueryRowCount.
			String sql = String.format("SELECT %s, %s, %s FROM %s", importColX, importColY, importVal, importTableName);
			Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(importTableName, sql, Pecos.MaxQueryRowCount);
			
			// Indices are looked up by name in the fetched table rather than assumed from the
			// SELECT order.
			int colImportX = importTable.column_indexOfColumn(importColX);				
			int colImportY = importTable.column_indexOfColumn(importColY);				
			int colImportV = importTable.column_indexOfColumn(importVal);				
		
			int colExportX = exportTable.column_indexOfColumn("Easting");				
			int colExportY = exportTable.column_indexOfColumn("Northing");				
			int colExportV = exportTable.column_indexOfColumn(col);
					
			// Each export row takes the value of the nearest valid import point
			for (int row=0; row < exportTable.row_count(); row++)
			{					
				// Starting at 1e80 lets the first import point that passes the minimum test win.
				// If no point passes, bestValue stays 0.0 and that is what gets written.
				double minDist = 1.0E80;			
				double bestValue = 0.0;
				
				double x = exportTable.getDouble(row, colExportX);
				double y = exportTable.getDouble(row, colExportY);
					
				for (int n=0; n<importTable.row_count(); n++)
				{				
					double dx = x - importTable.getDouble(n, colImportX);
					double dy = y - importTable.getDouble(n, colImportY);
					double v = importTable.getDouble(n, colImportV);
				
					// Squared distance is enough because only the order matters. Example: an
					// export row at (100,200) against A (103,204) gives 9+16=25, and B (110,200)
					// gives 100. A wins if its value is at least min; on an exact tie the strict <
					// keeps the earlier row.
					double dist = dx*dx + dy*dy;	
					if ((dist < minDist) && (v >= min))
					{
						minDist = dist;
						bestValue = v;
					}						
				}							
				// Every row is overwritten, whether or not a valid import point was found.
				exportTable.putDouble(row, colExportV,  bestValue);				
			}			

			// Only the selected column is written back, not the whole table.
			m_project.geometryDatabase().writeColumnContentsToDatabase(exportTable, col);

			return true;
			
		}			
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
		return false;
	}
	
	//==========================================================================

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{					
			if (e.getSource() == m_btnInterpolate)
			{
				if (!doStuff()) return;
				dispose();
				return;
			}	
			if
				(e.getSource() == m_btnCancel) 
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

	//==========================================================================	

}
