/*
 * Modal dialog that overwrites one column of the Shot or Receiver table with values from an
 * imported table, matching rows by key values rather than by position. The constructor picks
 * m_geomTable and checks whether its LineNumber and PointIndex columns each hold a single value.
 * It shows a selector only for keys that vary. Import calls doStuff, which refuses key and ID
 * columns and dispatches to justPoint, justPointIndex or justPointLine. Each of these fetches the
 * chosen import columns and gives every geometry row the value of its closest import row within a
 * total key difference under 0.5. It then writes that column back to the geometry database, and
 * unmatched rows keep their old value. Exceptions go to ExceptionMonitor.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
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

@SuppressWarnings("serial")
public class OverwriteUsingImportedTableLPIDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected String m_tableName;
	protected RefractionStaticsProject m_project;
	/**
	 * Shot or receiver table chosen from m_tableName in the constructor. It is read and modified
	 * in memory by all three matching methods before the selected column is saved.
	 */
	protected Table_Abstract m_geomTable;
	/**
	 * Set from columnHasSingleValue("LineNumber"). When true, the LineNumber selector is not added
	 * and doStuff dispatches to justPoint or justPointIndex only.
	 */
	protected boolean m_bLineUnique;
	protected int m_lineValue;
	/**
	 * Set from columnHasSingleValue("PointIndex"). When true, the PointIndex selector and checkbox
	 * are not added and doStuff treats the index as ignored.
	 */
	protected boolean m_bIndexUnique;
	protected int m_indexValue;
	
	protected JButton m_btnCancel = new JButton("Close");
	protected JButton m_btnInterpolate = new JButton("Import");
	
	protected ComboStringListWrapper m_importTableCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnValCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnPointCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnLineCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_importColumnIndexCombo = new ComboStringListWrapper();
	/**
	 * Ticking it drops PointIndex from matching in doStuff and disables the index combo through
	 * actionPerformed.
	 */
	protected JCheckBox m_chkIgnoreIndex = new JCheckBox("Ignore PointIndex field");
	
	protected ComboStringListWrapper m_exportColumnCombo = new ComboStringListWrapper();
	
	//==========================================================================

	public OverwriteUsingImportedTableLPIDialog(String tableName)
	{
		try
		{
			m_tableName = tableName;
			m_project = RefractionStaticsProject.singleton();

			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			if (m_tableName.equalsIgnoreCase("Shot")) 
				m_geomTable = m_project.shotTable();
			if (m_tableName.equalsIgnoreCase("Receiver")) 
				m_geomTable = m_project.receiverTable();

			
			LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Select column to modify", 0);
	
				sub.addComponent(m_exportColumnCombo, 0);					
				// Filled from the in-memory table's own column names.
				m_exportColumnCombo.setStringArray(m_geomTable.column_listOfNames());
				
				m_bIndexUnique = m_geomTable.columnHasSingleValue("PointIndex");
				m_bLineUnique = m_geomTable.columnHasSingleValue("LineNumber");
				
				GridLayoutWidget grid = main.createGridLayoutWidget(3, "Select the table and columns", 0);

				// row advances only when a row is added, so skipped selectors leave no empty grid
				// rows.
				int row = 0;
				grid.addSimple(row++, new JLabel("Select table"), m_importTableCombo);	
				
				grid.addSimple(row++, new JLabel("PointNumber column"), m_importColumnPointCombo);
				
				// Line and index selectors are only needed when those columns vary
				if (!m_bLineUnique)
					grid.addSimple(row++, new JLabel("LineNumber column"), m_importColumnLineCombo);
				if (!m_bIndexUnique) {
					grid.addSimple(row++, new JLabel("PointIndex column"), m_importColumnIndexCombo);
					grid.addSimple(row++, new JLabel(" "), m_chkIgnoreIndex);
					// Only registered when the checkbox is actually shown.
					m_chkIgnoreIndex.addActionListener(this);
				}
				
				grid.addSimple(row++, new JLabel("Value column"), m_importColumnValCombo);		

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
			// Closing from the title bar disposes the dialog, as the Close button does.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();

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
			catch (Exception e) {ExceptionMonitor.add(e);}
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
			m_importColumnLineCombo.setStringArray(list);
			m_importColumnPointCombo.setStringArray(list);
			m_importColumnIndexCombo.setStringArray(list);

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
		
	protected boolean justPoint()
	{
		try
		{
			
			String col = m_exportColumnCombo.getSelectedString();
			String importTableName = m_importTableCombo.getSelectedString();
			String importColPoint = m_importColumnPointCombo.getSelectedString();
			String importVal = m_importColumnValCombo.getSelectedString();
			
			// Fetches only the point and value columns; row count capped at
			// Pecos.MaxQueryRowCount.
			String sql = String.format("SELECT %s, %s FROM %s", importColPoint, importVal, importTableName);
			Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(importTableName, sql, Pecos.MaxQueryRowCount);

			int colImportPoint = importTable.column_indexOfColumn(importColPoint);
			int colImportVal = importTable.column_indexOfColumn(importVal);

			int colExportPoint = m_geomTable.column_indexOfColumn("PointNumber");
			int colExportVal = m_geomTable.column_indexOfColumn(col);
			
			for (int row=0; row < m_geomTable.row_count(); row++)
			{			
				// The closest import point within 0.5 wins. Example: for point 101, an import row
				// at 100.7 (0.3) and one at 101.2 (0.2) give the 101.2 row's value. A difference
				// of exactly 0.5 does not match because of the strict <, and ties keep the earlier
				// row.
				double minDist = 0.5;
				double v = 0.0;
				boolean found = false;
				
				double point = m_geomTable.getDouble(row, colExportPoint);

			for (int n=0; n<importTable.row_count(); n++)
			{	
				double dp = point - importTable.getDouble(n, colImportPoint);
				double dist = Math.abs(dp);					
				if (dist < minDist)
				{
					found = true;
					minDist = dist;
					v = importTable.getDouble(n, colImportVal);
				}
			}							
			
			// Without a match, the geometry row keeps its current value.
			if (found)
				m_geomTable.putDouble(row, colExportVal, v);				
			}
			
			// Only the selected column is written back to the geometry database.
			m_project.geometryDatabase().writeColumnContentsToDatabase(m_geomTable, col);
			return true;
			
		}			
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
		return false;
	}
	
	//==========================================================================
	
	protected boolean justPointIndex()
	{
		try
		{
			
			String col = m_exportColumnCombo.getSelectedString();
			String importTableName = m_importTableCombo.getSelectedString();
			String importColPoint = m_importColumnPointCombo.getSelectedString();
			String importColIndex = m_importColumnIndexCombo.getSelectedString();
			String importVal = m_importColumnValCombo.getSelectedString();
			
			String sql = String.format("SELECT %s, %s, %s FROM %s", importColPoint, importColIndex, importVal, importTableName);
			Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(importTableName, sql, Pecos.MaxQueryRowCount);

			int colImportPoint = importTable.column_indexOfColumn(importColPoint);
			int colImportIndex = importTable.column_indexOfColumn(importColIndex);
			int colImportVal = importTable.column_indexOfColumn(importVal); 		
		
			int colExportPoint = m_geomTable.column_indexOfColumn("PointNumber");
			// The geometry table's key columns are looked up by fixed name; the import side uses
			// whatever names were picked.
			int colExportIndex = m_geomTable.column_indexOfColumn("PointIndex");
			int colExportVal = m_geomTable.column_indexOfColumn(col); 
					
			for (int row=0; row < m_geomTable.row_count(); row++)
			{	
				double minDist = 0.5;
				double v = 0.0;
				boolean found = false;
				
				double point = m_geomTable.getDouble(row, colExportPoint);	
				double index = m_geomTable.getDouble(row, colExportIndex);	

			for (int n=0; n<importTable.row_count(); n++)
			{				
				double dp = point - importTable.getDouble(n, colImportPoint);
				double di = index - importTable.getDouble(n, colImportIndex);
					
				// Both differences share one 0.5 budget. Example: a row with point 101 and index 2
				// matches an import row with 101 and 2 (sum 0). It does not match 101 and 3 (sum
				// 1), so integer keys must agree exactly.
				double dist = Math.abs(di) + Math.abs(dp);
								
				if (dist < minDist)
				{
					found = true;
					minDist = dist;
					v = importTable.getDouble(n, colImportVal);
				}	
			}							
				
			// Rows without a match are left as they were.
			if (found)
				m_geomTable.putDouble(row, colExportVal, v);				
			}
			
			m_project.geometryDatabase().writeColumnContentsToDatabase(m_geomTable, col);
			return true;
			
		}			
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
		return false;
	}

	
	//==========================================================================
	
	protected boolean justPointLine()
	{
		try
		{
			
			String col = m_exportColumnCombo.getSelectedString();		
			String importTableName = m_importTableCombo.getSelectedString();
			String importColPoint = m_importColumnPointCombo.getSelectedString();
			String importColLine = m_importColumnLineCombo.getSelectedString();
			String importVal = m_importColumnValCombo.getSelectedString();

			String sql = String.format("SELECT %s, %s, %s FROM %s", importColPoint, importColLine, importVal, importTableName);
			
			Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(importTableName, sql, Pecos.MaxQueryRowCount);

			int colImportPoint = importTable.column_indexOfColumn(importColPoint);
			int colImportLine = importTable.column_indexOfColumn(importColLine);
			int colImportVal = importTable.column_indexOfColumn(importVal);

			int colExportPoint = m_geomTable.column_indexOfColumn("PointNumber");
			int colExportLine = m_geomTable.column_indexOfColumn("LineNumber");
			int colExportVal = m_geomTable.column_indexOfColumn(col);
			
			for (int row=0; row < m_geomTable.row_count(); row++)
			{				
				double minDist = 0.5;
				double v = 0.0;
				boolean found = false;
								
				double point = m_geomTable.getDouble(row, colExportPoint);
				double line = m_geomTable.getDouble(row, colExportLine);
					
			for (int n=0; n<importTable.row_count(); n++)
			{				
				double dp = point - importTable.getDouble(n, colImportPoint);
				double dl = line - importTable.getDouble(n, colImportLine);
					
				double dist = Math.abs(dp) + Math.abs(dl);
				
				if (dist < minDist)
				{
					found = true;
					minDist = dist;
					v = importTable.getDouble(n, colImportVal);
				}						
			}							
				
			// Unmatched rows keep their existing value.
			if (found)
				m_geomTable.putDouble(row, colExportVal, v);				
			}
			
			// Writes only the selected column back to the geometry database.
			m_project.geometryDatabase().writeColumnContentsToDatabase(m_geomTable, col);
			return true;
			
		}			
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
		return false;
	}
	
	//==========================================================================
	
	protected boolean doStuff()
	{
		try
		{
			String col = m_exportColumnCombo.getSelectedString();
			
			// Key and ID columns are refused, case-insensitively, because the matchers read them
			// and must not overwrite them.
			boolean required = 
				col.equalsIgnoreCase("LineNumber") ||
				col.equalsIgnoreCase("PointNumber") ||
				col.equalsIgnoreCase("PointIndex") ||
				col.equalsIgnoreCase("ShotID") ||
				col.equalsIgnoreCase("ReceiverID");
							
			if (required)
			{
				JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);
				return false;				
			}
			
			// The index is ignored if the box is ticked or the table has a single PointIndex
			// value. The cases are: ignored with uniform line gives justPoint; used with uniform
			// line gives justPointIndex; used with varying line is refused; ignored with varying
			// line gives justPointLine.
			boolean ignoreIndex = m_chkIgnoreIndex.isSelected() || m_bIndexUnique;
			
			if (ignoreIndex && m_bLineUnique)
				return justPoint();						
			else if(!ignoreIndex && m_bLineUnique)
				return justPointIndex();
			else if (!ignoreIndex)
			{
				JOptionPane.showMessageDialog(null, "Matching on both LineNumber and PointIndex is not supported. Tick \"Ignore PointIndex field\" to match on LineNumber and PointNumber.", " ", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else
				return justPointLine();
			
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
			
			// The checkbox only enables or disables the index combo here; its state is read again
			// in doStuff.
			if (e.getSource() == m_chkIgnoreIndex) 
			{
				m_importColumnIndexCombo.setEnabled(!m_chkIgnoreIndex.isSelected());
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

	//==========================================================================	

}
