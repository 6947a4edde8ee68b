/*
 * Runs a modal dialog that overwrites one column with a single typed value for each receiver
 * and/or shot row whose Easting/Northing point lies inside the project's polygon. Toggling a table
 * checkbox rebuilds the column list from the geometry database. Every list or checkbox change goes
 * through checkSelected, the only place that enables the apply button. Applying edits the
 * in-memory tables, writes only that column back to the database, then reloads all project data.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SetValueUsingPolygon extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected RefractionStaticsProject m_project;

	protected JButton m_btnCancel = new JButton("Close");  

	protected JButton m_btnInterpolate = new JButton("Set value inside polygon");

	protected JCheckBox m_shotCheck = new JCheckBox("Modify the shot table");

	protected JCheckBox m_recCheck = new JCheckBox("Modify the receiver table");

	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();


	protected JTextField m_valueText = new JTextField("-9999");

	/**
	 * Status line that checkSelected rewrites: red when applying is blocked and blue when it is
	 * allowed. Its initial text is replaced as soon as reloadColumns runs.
	 */
	protected JLabel m_label = new JLabel("ll");

	public SetValueUsingPolygon()
	{
		try
		{
			m_project = RefractionStaticsProject.singleton();

			getContentPane().setLayout(new BorderLayout()); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);  

			LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0);  

			sub.addComponent(m_combo, 0); 

			sub.addComponent(m_label, 0);

			// Registered before the list is filled, so any later selection change re-runs
			// checkSelected.
			m_combo.listener().addListener(this);
			
			// Only asks the combo to prefer Elevation; the actual entries come later from
			// reloadColumns.
			m_combo.setPreferredSelected("Elevation"); 

			LinearLayoutWidget linearLayoutWidget = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Valid values", 0);  

			GridLayoutWidget grid = linearLayoutWidget.createGridLayoutWidget(3, 0);  

			grid.addSimple(0, new JLabel("Value"), m_valueText); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which tables", 0);  

			sub.addComponent(m_shotCheck, 0); 

			sub.addComponent(m_recCheck, 0); 

			m_shotCheck.addActionListener(this);  
			// Setting the boxes in code does not fire an ActionEvent, so these listeners do not
			// load the column list; the explicit reloadColumns call further down does.
			m_shotCheck.setSelected(true);  

			m_recCheck.addActionListener(this);  
			m_recCheck.setSelected(true);  

			////////////////////////////////////////////////////////////////////////////////////////////////

			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);  

			bottom.addStretch(10); 

			bottom.addComponent(m_btnInterpolate, 0); 

			bottom.addComponent(m_btnCancel, 0); 

			bottom.addStretch(10); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);

			////////////////////////////////////////////////////////////////////////////////////////////////

			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// Application-modal, so the setVisible call below blocks and the constructor returns
			// only after the dialog is closed.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);  
			pack();

			////////////////////////////////////////////////////////////////////////////////////////////////

			reloadColumns(); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			setTitle("Set value inside polygon");  
			setLocationRelativeTo(null);
			setVisible(true);  
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Rebuilds the combo from the checked tables: shot only lists Shot columns, receiver only
	 * lists Receiver columns, and both pass both table names. With neither box checked colList
	 * stays null, so the combo is disabled and keeps its old entries, which checkSelected then
	 * reports.
	 */
	protected void reloadColumns()
	{
		try
		{
			boolean rec = m_recCheck.isSelected();
			boolean shot = m_shotCheck.isSelected();

			ArrayList<String> colList = null;

			if((shot) && !(rec))
				colList = database().listOfColumnNames("Shot");
			if(!(shot) && (rec))
				colList = database().listOfColumnNames("Receiver");
			if((shot) && (rec))
				colList = database().listOfColumnNames("Receiver", "Shot");

			m_combo.setEnabled(colList != null);

			if(colList != null)
				m_combo.setStringArray(colList);

			checkSelected(); 
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Applies the value to each checked table, receiver first and then shot. After each in-memory
	 * change it writes only the selected column to the database, and it finally reloads all
	 * project data.
	 */
	protected void modifyInsidePolygon()
	{
		try
		{
			// Repeats the validation so nothing is written unless the current selection passes.
			if(!checkSelected())
				return;
			
			String col = m_combo.getSelectedString();

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if(m_recCheck.isSelected())
			{
				getFromPolygon(m_project.receiverTable()); 
				database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
			}

			if(m_shotCheck.isSelected())
			{
				getFromPolygon(m_project.shotTable()); 
				database().writeColumnContentsToDatabase(m_project.shotTable(), col);
			}

			m_project.reloadAllData();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		// Kept in a separate try so the wait cursor is restored even when the write above failed
		// and was logged.
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Puts the typed value into the selected column of each row whose Easting and Northing lie
	 * inside the project polygon; rows outside keep their values. For example, with value -9999, a
	 * row at (500, 200) inside the polygon gets -9999 in that column. Nothing is written to the
	 * database here.
	 */
	protected void getFromPolygon(Table_Abstract table)
	{
		try
		{
			Java2D_Polygon poly = m_project.polygon(); 
			String col = m_combo.getSelectedString();
			String name = table.name();
			// Read from the text field through Tools_Widget.extractDouble with 0.0 and the bounds
			// -1e30 and 1e30.
			double value = Tools_Widget.extractDouble(m_valueText, 0.0, -1e30, 1e30);

			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");

			int index = table.column_indexOfColumn(col);

			for(int row = 0; row < table.row_count(); row++)
			{
				double d = table.getDouble(row, index);

				double x = table.getDouble(row, indexX);
				double y = table.getDouble(row, indexY);

				if(poly.contains(x, y))
				{
					table.putDouble(row, index, value);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Returns true only when at least one table is checked, the combo is enabled and the column is
	 * not a coordinate or identifier column. Every outcome also updates the status label.
	 */
	protected boolean checkSelected()
	{
		try
		{
			boolean modOkay = (m_recCheck.isSelected() || m_shotCheck.isSelected());

			// Disabled first so that each early return leaves the apply button off; only the final
			// success path turns it back on.
			m_btnInterpolate.setEnabled(false);

			if(!(modOkay))
			{
				m_label.setText("Must modify at least one table");
				m_label.setForeground(Color.red);
				return false;
			}

			if(!(m_combo.isEnabled()))
			{
				m_label.setText("Cannot modify column - no table selected?");
				m_label.setForeground(Color.red);
				return false;
			}

			String col = m_combo.getSelectedString();
			
			// Compared case-insensitively, so for example 'easting' or 'SHOTID' is refused just
			// like the exact names.
			boolean required = (col.equalsIgnoreCase("Easting") || col.equalsIgnoreCase("Northing") || 
				col.equalsIgnoreCase("LineNumber") || col.equalsIgnoreCase("PointNumber") ||
				col.equalsIgnoreCase("PointIndex") || col.equalsIgnoreCase("ShotID") ||
				col.equalsIgnoreCase("ReceiverID"));

			if(required)
			{
				m_label.setText("Cannot modify required column");
				m_label.setForeground(Color.red);
				return false;			
			}
			
			m_label.setText("Okay to modify this columns");
			m_label.setForeground(Color.blue);

			m_btnInterpolate.setEnabled(true);

			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			checkSelected(); 
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Toggling a table changes which columns exist, so the list is rebuilt, which also
			// re-validates.
			if((e.getSource() == m_recCheck) || (e.getSource() == m_shotCheck))
			{ 
				reloadColumns(); 
				return; 
			}

			if(e.getSource() == m_btnInterpolate)
			{
				// The dialog stays open after applying; only Close disposes it.
				modifyInsidePolygon();
				return;
			}

			if(e.getSource() != m_btnCancel) { return; }

			this.dispose();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
