/*
 * Shows a modal dialog that replaces chosen values in one column of the project's receiver and/or
 * shot tables with interpolated values, then writes that column back to the geometry database.
 * Rows are picked either by value (strictly outside a minimum/maximum range) or by position
 * (inside the project polygon). Replacements come either from the project's smoother grid or from
 * an inverse-square weighted mean over every source row. The "use" check boxes choose which tables
 * feed the interpolation, and the "modify" boxes choose which tables are overwritten. Check box
 * changes and column choices lead to checkSelected, which decides whether the Interpolate button
 * is enabled, and exceptions in every method are passed to ExceptionMonitor instead of being
 * thrown.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Handles its own buttons, check boxes and radio buttons in actionPerformed, and the column combo
 * box in handleGenericObjectListener.
 */
public class InterpolateValuesDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	/**
	 * Project singleton captured at construction; it supplies the receiver and shot tables, the
	 * polygon, the smoother grid and the project path.
	 */
	protected RefractionStaticsProject m_project;
	
	protected JButton m_btnCancel = new JButton("Close");
	protected JButton m_btnInterpolate = new JButton("Interpolate");
	
	/**
	 * Tables whose selected column is overwritten in memory and then written to the database.
	 */
	protected JCheckBox m_shotCheck = new JCheckBox("Modify the shot table");
	protected JCheckBox m_recCheck = new JCheckBox("Modify the receiver table");
	/**
	 * Tables whose rows act as interpolation sources; these are independent of the modify boxes,
	 * so one table can be filled from the other.
	 */
	protected JCheckBox m_useShotCheck = new JCheckBox("Use the shot table to compute interpolated values");
	protected JCheckBox m_useRecCheck = new JCheckBox("Use the receiver table to compute interpolated values");
	/**
	 * Selects the inverse-square path, which loops over every row of each source table for every
	 * replaced row, instead of the grid path.
	 */
	protected JCheckBox m_isqCheck = new JCheckBox("Use inverse-square interpolation (slower!)");
	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	
	/**
	 * m_group keeps exactly one of these two selected; the polygon button takes priority in
	 * modify().
	 */
	protected JRadioButton m_radValues = new JRadioButton("Use values to determine which rows will be interpolated");
	protected JRadioButton m_radInsidePolygon = new JRadioButton("Interpolate data inside polygon");
	protected ButtonGroup m_group = new ButtonGroup();
	protected LinearLayoutWidget m_valuesLinearLayoutWidget;
	
	protected JLabel m_valueLabel = new JLabel(" ");
	/**
	 * Range bounds as text: rows whose value is strictly outside [min, max] are replaced, and rows
	 * inside it serve as sources; these are read only in value mode.
	 */
	protected JTextField m_minText = new JTextField("-1000000");
	protected JTextField m_maxText = new JTextField("1000000");
	/**
	 * Status line written by checkSelected and the modify methods; red marks a problem and blue
	 * the ready state.
	 */
	protected JLabel m_label = new JLabel("ll");
	
	public InterpolateValuesDialog()
	{
		try
		{
			m_project = RefractionStaticsProject.singleton();
			m_project.polygon();
			getContentPane().setLayout(new BorderLayout() );

			LinearLayoutWidget main = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, null );
			LinearLayoutWidget sub = main.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, "Use which tables", 0 );
			sub.addComponent(m_useShotCheck, 0 );
			sub.addComponent(m_useRecCheck, 0 );
			m_useShotCheck.addActionListener(this);
			m_useShotCheck.setSelected(true);
			m_useRecCheck.addActionListener(this);
			m_useRecCheck.setSelected(true);
			
			sub = main.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0 );
			sub.addComponent(m_combo, 0);
			sub.addComponent(m_label, 0);
			// Selection changes in the column list call handleGenericObjectListener, which re-runs
			// checkSelected.
			m_combo.listener().addListener(this);
			m_combo.setPreferredSelected("Elevation");
			
			sub = main.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, "Data selection method", 0 );
			sub.addComponent(m_radValues, 0);
			sub.addComponent(m_radInsidePolygon, 0);
			m_radInsidePolygon.addActionListener(this);
			m_radValues.addActionListener(this);
			m_group.add(m_radValues);
			m_group.add(m_radInsidePolygon);
			m_radValues.setSelected(true);
			// Polygon mode is offered only when the project polygon is valid, and nothing else
			// changes this button's enabled state afterwards.
			m_radInsidePolygon.setEnabled( m_project.polygon().valid() );
			
			m_valuesLinearLayoutWidget = main.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, "Valid values", 0 );
			String s = "<HTML>Values OUTSIDE of the following minimum and maximum will be interpolated</HTML>";
			m_valuesLinearLayoutWidget.addComponent( new JLabel(s), 0);
			m_valuesLinearLayoutWidget.addComponent( m_valueLabel, 0);

			GridLayoutWidget grid = m_valuesLinearLayoutWidget.createGridLayoutWidget(3, 0);
			grid.addSimple(0, new JLabel("Minimum"), m_minText);
			grid.addSimple(1, new JLabel("Maximum"), m_maxText);
			
			sub = main.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 3, "Modify which tables", 0 );
			sub.addComponent(m_shotCheck, 0 );
			sub.addComponent(m_recCheck, 0 );
			m_shotCheck.addActionListener(this);
			m_shotCheck.setSelected(true);
			m_recCheck.addActionListener(this);
			m_recCheck.setSelected(true);
			
			main.addComponent(m_isqCheck,0);
			LinearLayoutWidget bottom = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
			bottom.addStretch(10);
			bottom.addComponent( m_btnInterpolate, 0 );
			bottom.addComponent( m_btnCancel, 0 );
			bottom.addStretch(10);
			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);
			
			getContentPane().add(main, BorderLayout.CENTER );
			getContentPane().add(bottom, BorderLayout.SOUTH );
			this.setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();

			// Fills the column list and sets the button state; this has to happen before
			// setVisible, because setVisible(true) on a modal dialog does not return until the
			// dialog is closed.
			reloadColumns();
			setTitle("Interpolate bad values");
			setLocationRelativeTo(null);
			this.setVisible(true);
			requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Rebuilds the column list from the tables that are either used or modified: shot only,
	 * receiver only, or both. With no table checked, colList stays null, the combo box is
	 * disabled, and checkSelected then refuses to proceed.
	 */
	protected void reloadColumns()
	{
		try
		{
			boolean rec = this.m_useRecCheck.isSelected() || this.m_recCheck.isSelected();
			boolean shot = this.m_useShotCheck.isSelected() || this.m_shotCheck.isSelected();
			
			ArrayList<String> colList = null;
			if ( shot && !rec )
				colList = this.database().listOfColumnNames("Shot");
			if ( !shot && rec )
				colList = this.database().listOfColumnNames("Receiver");
			if ( shot && rec )
				colList = this.database().listOfColumnNames("Receiver","Shot");
			this.m_combo.setEnabled( colList != null );
			if ( colList != null )
				this.m_combo.setStringArray(colList);
			checkSelected();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Grid path for value mode: it validates the range, builds the grid from in-range sources,
	 * then replaces out-of-range rows in each table to be modified and saves the column.
	 */
	protected void modifyValuesUsingGrid()
	{
		try
		{
			if ( !checkSelected() )
				return;
			
			String col = this.m_combo.getSelectedString();
			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			// An empty or inverted range, such as min 500 and max 500, is rejected before the
			// cursor changes or anything is touched.
			if ( min >= max )
			{
				m_label.setText("Minimum >= Maximum???");
				m_label.setForeground(Color.red);
				return;
			}
			
			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			// The shared smoother grid is prepared and zeroed before any source is added, so
			// values from an earlier run do not carry into this one.
			Grid3D grid = m_project.getSmootherGrid();
			grid.interp_Prep();
			grid.interp_ZeroArrays();
			
			int num = 0;
			// Sources are the in-range, unkilled rows of each used table; num counts them across
			// both tables.
			if ( this.m_useRecCheck.isSelected() )
				num += addToGrid( m_project.receiverTable(), grid );
			if ( this.m_useShotCheck.isSelected() )
				num += addToGrid( m_project.shotTable(), grid );
			
			// With zero sources the run stops before any table is changed, and the cursor is reset
			// here because the early return skips the reset at the end.
			if ( num < 1 )
			{
				this.m_label.setText("No valid data inside range");
				this.m_label.setForeground(Color.red);
				setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
				return;
			}
			
			// Finishing happens after all sources are added and before any table is read back from
			// the grid.
			grid.interp_Finish(5);
			// The grid is complete at this point, so changing the receiver table first does not
			// alter what the shot table receives.
			if ( this.m_recCheck.isSelected() )
			{
				getFromGrid( m_project.receiverTable(), grid );
				this.database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
			}
			
			if ( this.m_shotCheck.isSelected() )
			{
				getFromGrid( m_project.shotTable(), grid );
				this.database().writeColumnContentsToDatabase(m_project.shotTable(), col);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		// A separate try restores the normal cursor even when the work above threw.
		try
		{
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Follows the same steps as modifyValuesUsingGrid but splits rows by position: unkilled rows
	 * outside the polygon are sources and rows inside it are replaced, with the min/max range
	 * ignored. The replaced values are also logged to an edits file for each table.
	 */
	protected void modifyInsidePolygonUsingGrid()
	{
		try
		{
			if ( !checkSelected() )
				return;
			
			String col = this.m_combo.getSelectedString();

			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			Grid3D grid = m_project.getSmootherGrid();
			grid.interp_Prep();
			grid.interp_ZeroArrays();
			
			int num = 0;
			if ( this.m_useRecCheck.isSelected() )
				num += addToGrid_Polygon( m_project.receiverTable(), grid );
			if ( this.m_useShotCheck.isSelected() )
				num += addToGrid_Polygon( m_project.shotTable(), grid );
			if ( num < 1 )
			{
				this.m_label.setText("No valid data outside polygon");
				this.m_label.setForeground(Color.red);
				setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
				return;
			}
			
			grid.interp_Finish(1);
			if ( this.m_recCheck.isSelected() )
			{
				getFromGrid_Polygon( m_project.receiverTable(), grid );
				this.database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
			}
			
			if ( this.m_shotCheck.isSelected() )
			{
				getFromGrid_Polygon( m_project.shotTable(), grid );
				this.database().writeColumnContentsToDatabase(m_project.shotTable(), col);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		try
		{
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Dispatches on the selection mode and the inverse-square box: polygon mode is checked first,
	 * then value mode, and with neither radio button selected nothing runs.
	 */
	protected void modify()
	{
		try
		{
			if ( !checkSelected() )
				return;
			if ( this.m_radInsidePolygon.isSelected() )
				{if ( !m_isqCheck.isSelected() ) modifyInsidePolygonUsingGrid(); else modifyInsidePolygonUsingISQ(); return;}
			if ( !m_radValues.isSelected() )
				return;
			if ( !m_isqCheck.isSelected() )
				modifyValuesUsingGrid();
			else
				modifyValuesUsingISQ();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Running numerator and denominator of the inverse-square weighted mean; each target row
	 * resets them and the updateInverseSquareSums methods add to them, so they are meaningful only
	 * between a reset and the division.
	 */
	protected double m_sumTop = 0.0;
	protected double m_sumBottom = 0.0;
	/**
	 * Two-phase wrapper that computes every replacement before writing any of them.
	 */
	protected void getFromValues_ISQ( Table_Abstract table )
	{
		putValues_ISQ( table, computeValues_ISQ( table ) );
	}
	/**
	 * Returns the inverse-square value for each row strictly outside [min, max], and NaN for
	 * rows that keep their value. No table is changed here.
	 */
	private double[] computeValues_ISQ( Table_Abstract table )
	{
		// If an exception occurs before the array is sized, the empty array is returned and
		// putValues_ISQ writes nothing.
		double[] values = new double[0];
		try
		{
			m_project.polygon();
			values = new double[table.row_count()];
			Arrays.fill(values, Double.NaN);

			String col = this.m_combo.getSelectedString();
			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int index = table.column_indexOfColumn( col );
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row,index);
				double x = table.getDouble(row,indexX);
				double y = table.getDouble(row,indexY);
				// A NaN value fails both tests and is kept; with the default range of ±1000000, a
				// value of 2000000 is replaced.
				if ( v < min || v > max )
				{
					m_sumTop = 0;
					// The tiny starting denominator keeps the division finite: with no source rows
					// the result is 0 / 1e-40 = 0.
					m_sumBottom = 1e-40;
					if ( this.m_useRecCheck.isSelected() )
						updateInverseSquareSums( m_project.receiverTable(), x, y );
					if ( this.m_useShotCheck.isSelected() )
						updateInverseSquareSums( m_project.shotTable(), x, y );
					// The value is stored and written only after every row is computed, so no
					// value replaced here feeds the sums of later rows.
					double v1 = m_sumTop / m_sumBottom;
					values[row] = v1;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return values;
	}
	/**
	 * Writes every value that is not NaN into the selected column of the table.
	 */
	private void putValues_ISQ( Table_Abstract table, double[] values )
	{
		try
		{
			// values is expected to have one entry per table row, as computeValues_ISQ builds it.
			int index = table.column_indexOfColumn( this.m_combo.getSelectedString() );
			for ( int row = 0; row < values.length; row++ )
				if ( !Double.isNaN(values[row]) )
					table.putDouble(row, index, values[row]);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Replaces every row inside the polygon with the weighted mean of the unkilled rows outside
	 * it. Writing in place during the loop does not disturb later rows, because the sums read only
	 * rows outside the polygon and only rows inside it are written.
	 */
	protected void getFromValues_ISQ_Polygon( Table_Abstract table )
	{
		try
		{
			Java2D_Polygon poly = m_project.polygon();

			String col = this.m_combo.getSelectedString();
			Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int index = table.column_indexOfColumn( col );
			for ( int row = 0; row < table.row_count(); row++ )
			{
				table.getDouble(row,index);
				double x = table.getDouble(row,indexX);
				double y = table.getDouble(row,indexY);
				if ( poly.contains(x,y) )
				{
					m_sumTop = 0;
					m_sumBottom = 1e-40;
					if ( this.m_useRecCheck.isSelected() )
						updateInverseSquareSums_Polygon( m_project.receiverTable(), x, y );
					if ( this.m_useShotCheck.isSelected() )
						updateInverseSquareSums_Polygon( m_project.shotTable(), x, y );
					double v1 = m_sumTop / m_sumBottom;
					table.putDouble(row, index, v1);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Inverse-square path for polygon mode: it needs no range check, and it completes the receiver
	 * table, including its database write, before starting the shot table.
	 */
	protected void modifyInsidePolygonUsingISQ()
	{
		try
		{
			if ( !checkSelected() )
				return;
			
			String col = this.m_combo.getSelectedString();

			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			if ( this.m_recCheck.isSelected() )
			{
				getFromValues_ISQ_Polygon( m_project.receiverTable() );
				this.database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
			}
			
			if ( this.m_shotCheck.isSelected() )
			{
				getFromValues_ISQ_Polygon( m_project.shotTable() );
				this.database().writeColumnContentsToDatabase(m_project.shotTable(), col);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		try
		{
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Inverse-square path for value mode: it validates the range, computes replacements for each
	 * table to be modified, then stores them and saves the column.
	 */
	protected void modifyValuesUsingISQ()
	{
		try
		{
			if ( !checkSelected() )
				return;
			
			String col = this.m_combo.getSelectedString();
			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			if ( min >= max )
			{
				m_label.setText("Minimum >= Maximum???");
				m_label.setForeground(Color.red);
				return;
			}
			
			setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
			
			// Both tables are computed before either is changed, so the shot pass sees the
			// original receiver values.
			double[] recValues = null;
			double[] shotValues = null;
			// An array stays null when its table is unchecked; the matching put steps below are
			// guarded by the same check box.
			if ( this.m_recCheck.isSelected() )
				recValues = computeValues_ISQ( m_project.receiverTable() );
			if ( this.m_shotCheck.isSelected() )
				shotValues = computeValues_ISQ( m_project.shotTable() );
			
			if ( this.m_recCheck.isSelected() )
			{
				putValues_ISQ( m_project.receiverTable(), recValues );
				this.database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
			}
			
			if ( this.m_shotCheck.isSelected() )
			{
				putValues_ISQ( m_project.shotTable(), shotValues );
				this.database().writeColumnContentsToDatabase(m_project.shotTable(), col);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		try
		{
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) );
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Adds every unkilled row outside the polygon to the running sums, weighted by 10 / (10 + d²),
	 * where d is its distance to the target point (px, py).
	 */
	protected void updateInverseSquareSums_Polygon( Table_Abstract table, double px, double py )
	{
		try
		{
			String col = this.m_combo.getSelectedString();
			Java2D_Polygon poly = m_project.polygon();
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int indexKilled = table.column_indexOfColumn("Killed");
			int index = table.column_indexOfColumn(col);
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row,index);
				double x = table.getDouble(row, indexX);
				double y = table.getDouble(row, indexY);
				if ( !poly.contains(x, y) && table.getBool(row, indexKilled) == false )
				{
					double dx = px - x;
					double dy = py - y;
					// At distance 0 the weight is 1, and at dx = 3, dy = 4 (d² = 25) it is 10 / 35
					// ≈ 0.286; the added 10 keeps the weight finite when a source lies on the
					// target.
					double w = 10.0 / ( 10 + dx*dx + dy*dy );
					m_sumTop += w * v;
					m_sumBottom += w;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Uses the same weighting as the polygon version, but the sources are unkilled rows whose
	 * value is inside [min, max] (bounds included). The range is re-read from the text fields on
	 * every call, which means once per source table for each replaced row.
	 */
	protected void updateInverseSquareSums( Table_Abstract table, double px, double py )
	{
		try
		{
			String col = this.m_combo.getSelectedString();

			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int indexKilled = table.column_indexOfColumn("Killed");
			int index = table.column_indexOfColumn(col);
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row,index);
				if ( v >= min && v <= max )
				{
					if ( table.getBool(row, indexKilled) == false )
					{
						double dx = px - table.getDouble(row, indexX);
						double dy = py - table.getDouble(row, indexY);
						double w = 10.0 / ( 10 + dx*dx + dy*dy );
						m_sumTop += w * v;
						m_sumBottom += w;
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Replaces each row whose value is outside [min, max] with the value of the grid node nearest
	 * to its Easting/Northing; rows inside the range are left untouched.
	 */
	protected void getFromGrid( Table_Abstract table, Grid3D grid )
	{
		try
		{
			String col = this.m_combo.getSelectedString();

			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int index = table.column_indexOfColumn( col );
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row,index);
				if ( v < min || v > max )
				{
					double x = table.getDouble(row,indexX);
					double y = table.getDouble(row,indexY);
					// The grid returns a float, so replaced values have float precision once they
					// are stored back as doubles.
					float v1 = grid.getNearestValue(x, y);
					table.putDouble(row, index, v1);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Replaces every row inside the polygon with the nearest grid value and records each change in
	 * an in-memory edit table, which is then exported to a text file.
	 */
	protected void getFromGrid_Polygon( Table_Abstract table, Grid3D grid )
	{
		try
		{
			Java2D_Polygon poly = m_project.polygon();
			String col = this.m_combo.getSelectedString();
			
			String tableName = table.name();
			Table_Abstract editTable = new Table_Memory();
			editTable.setName(tableName);
			
			// -9999 marks the FFID column as absent; the FFID copy below runs only when the source
			// table has an FFID column and the edit column was appended.
			int indexEditFFID = -9999;
			int indexEditLine = editTable.column_append("LineNumber", DataType.Int );
			int indexEditPoint = editTable.column_append("PointNumber", DataType.Int );
			int indexEditValueNew = editTable.column_append(col, DataType.Double);
			int indexEditValueOld = editTable.column_append(col+"_old", DataType.Double);
			int indexEditChange = editTable.column_append( "Change",  DataType.Double);
			int indexEditX = editTable.column_append("Easting", DataType.Double);
			int indexEditY = editTable.column_append("Northing", DataType.Double);
			int indexFFID = -9999;
			if ( table.column_exists("FFID") )
			{
				indexFFID = table.column_indexOfColumn("FFID");
				indexEditFFID = editTable.column_append("FFID", DataType.Int );
			}
			int indexLine = table.column_indexOfColumn("LineNumber");
			int indexPoint = table.column_indexOfColumn("PointNumber");
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int index = table.column_indexOfColumn( col );
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row,index);
				double x = table.getDouble(row,indexX);
				double y = table.getDouble(row,indexY);
				if ( poly.contains(x,y) )
				{
					// Replace the value and record the edit
					float v1 = grid.getNearestValue(x, y);
					table.putDouble(row, index, v1);
					int line = table.getInt(row, indexLine);
					int point = table.getInt(row, indexPoint);
					int r = editTable.row_increment();
					editTable.putInt(r,indexEditLine,line);
					editTable.putInt(r, indexEditPoint, point);
					editTable.putDouble(r, indexEditX, x);
					editTable.putDouble(r, indexEditY, y);
					editTable.putDouble(r, indexEditValueNew, v1);
					editTable.putDouble(r, indexEditValueOld, v);
					// Change is the new value minus the old one, so a value of 120.5 replaced by
					// 118.0 is logged as -2.5.
					editTable.putDouble(r, indexEditChange, v1-v);
					if ( indexEditFFID >= 0 )
						editTable.putInt(r, indexEditFFID, table.getInt(row, indexFFID));
				}
			}
			// The file is named after the table and placed under the project path, so each
			// modified table gets its own edits file.
			String fileName = m_project.projectPath()+"/"+tableName+"_edits.txt";
			editTable.exportColumn( fileName );
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Feeds the grid with every unkilled row outside the polygon and returns how many were added,
	 * or 0 after an exception, which the caller treats as having no data.
	 */
	protected int addToGrid_Polygon( Table_Abstract table, Grid3D grid )
	{
		try {
			int num = 0;
			Java2D_Polygon poly = m_project.polygon();
			String col = this.m_combo.getSelectedString();
			int indexKilled = table.column_indexOfColumn("Killed");
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int index = table.column_indexOfColumn(col);
		
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double x = table.getDouble(row, indexX);
				double y = table.getDouble(row, indexY);
				double v = table.getDouble(row, index);
				if ( !poly.contains(x,y) && table.getBool(row, indexKilled) == false )
				{
					// Every unkilled row outside the polygon is a source with weight 1; the value is
					// narrowed to float.
					grid.interp_Add(x, y, (float)v, 1.0f);
					num++;
				}
			}
			return num;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}
	}
	
	/**
	 * Feeds the grid with every unkilled row whose value is inside [min, max] (bounds included)
	 * and returns the count, or 0 after an exception.
	 */
	protected int addToGrid( Table_Abstract table, Grid3D grid )
	{
		try
		{
			int num = 0;
			Java2D_Polygon poly = m_project.polygon();
			boolean usePoly = this.m_radInsidePolygon.isSelected() && poly.valid();
			String col = this.m_combo.getSelectedString();
			double min = Tools_Widget.extractDouble(m_minText, 0, -1e30, +1e30);
			double max = Tools_Widget.extractDouble(m_maxText, 0, -1e30, +1e30);
			
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int indexKilled = table.column_indexOfColumn("Killed");
			int index = table.column_indexOfColumn(col);
		
			for ( int row = 0; row < table.row_count(); row++ )
			{
				double v = table.getDouble(row, index);
				if ( v >= min && v <= max )
				{
					if ( table.getBool(row, indexKilled) == false )
					{
						double x = table.getDouble(row, indexX);
						double y = table.getDouble(row, indexY);
						grid.interp_Add(x, y, (float)v, 1.0f);
						num++;
					}
				}
			}
			return num;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return 0;
		}
	}
	
	/**
	 * Validates the current choices in a fixed order and returns true only when every check
	 * passes. The Interpolate button is disabled first and re-enabled only on success, so any
	 * failed check leaves it off. Every modify path also calls it first.
	 */
	protected boolean checkSelected()
	{
		try
		{
			boolean useOkay = m_useRecCheck.isSelected() || m_useShotCheck.isSelected();
			boolean modOkay = m_recCheck.isSelected() || m_shotCheck.isSelected();
			
			m_btnInterpolate.setEnabled(false);
			if ( !modOkay )
			{
				m_label.setText("Must modify at least one table");
				m_label.setForeground(Color.red);
				return false;
			}
			if ( !useOkay )
			{
				m_label.setText("Must use at least one table");
				m_label.setForeground(Color.red);
				return false;
			}
			
			if ( !m_combo.isEnabled() )
			{
				m_label.setText("Cannot modify column - no table selected?");
				m_label.setForeground(Color.red);
				return false;
			}
			
			String col = this.m_combo.getSelectedString();
			// Key and position columns are refused using a case-insensitive comparison, so
			// "easting" is blocked too; Easting and Northing are also the columns the
			// interpolation reads for positions.
			boolean required =		col.equalsIgnoreCase("Easting") ||
									col.equalsIgnoreCase("Northing") ||
									col.equalsIgnoreCase("LineNumber") ||
									col.equalsIgnoreCase("PointNumber") ||
									col.equalsIgnoreCase("PointIndex") ||
									col.equalsIgnoreCase("ShotID") ||
									col.equalsIgnoreCase("ReceiverID"); 
			if ( required )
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
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		// Reached only after an exception, which also leaves the button disabled.
		return false;
	}
	
	/**
	 * Fetches the geometry database from the project singleton on every call; it returns null
	 * after an exception.
	 */
	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	/**
	 * Fired by the column combo box; a new column choice only needs to be revalidated.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			checkSelected();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Every event first syncs the range fields with the selection mode and then dispatches on the
	 * source; a click on the polygon radio button stops after that shared refresh.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			m_minText.setEnabled( m_radValues.isSelected() );
			m_maxText.setEnabled( m_radValues.isSelected() );
			if ( this.m_radValues.isSelected() )
				{ m_valueLabel.setText("  "); }
			else
			{
				m_valueLabel.setText("Range options not used for polygon edits");
				m_valueLabel.setForeground(Color.red);
			}
			if ( e.getSource() == this.m_radValues )
				{ m_valueLabel.setText("  "); return; }
			// A change to which tables are used or modified can change the available columns, so
			// the list is rebuilt, which also re-runs checkSelected.
			if ( e.getSource() == m_useRecCheck || e.getSource() == m_recCheck || e.getSource() == m_useShotCheck || e.getSource() == m_shotCheck )
				{ this.reloadColumns(); return; }
			if ( e.getSource() == this.m_btnInterpolate )
				{ this.modify(); return; }
			// Close disposes the dialog, which lets the modal setVisible call in the constructor
			// return.
			if ( e.getSource() == this.m_btnCancel )
				{ this.dispose(); return; }
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
