/*
 * Manages well-top tables in the volume project's well-top database and spreads their values onto
 * the shot and receiver geometry. The left column imports a delimited file as a new table, picks
 * the active table, and picks the X, Y and value columns. The right side shows the active table's
 * rows. Changing the table combo refreshes the grid and refills all three column combos. Export
 * collects the numeric rows into scratch arrays, interpolates the value at every shot and receiver
 * point, appends it as a column named after the value column, writes both tables to the geometry
 * database, and reloads the project data.
 */
package com.BrasaLin.Windows.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.JDBC.ImportColumnDelimitedTableDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class VolumeWellTopManagerWidget extends LinearLayoutWidget implements ListSelectionListener, ActionListener, GenericObjectListener.Listener, ISaveableFrame
{
	protected JButton m_importCSVButton;

	protected JTable m_selectedTable = new JTable();
	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	protected ComboStringListWrapper m_comboX = new ComboStringListWrapper();
	protected ComboStringListWrapper m_comboY = new ComboStringListWrapper();
	protected ComboStringListWrapper m_comboZ = new ComboStringListWrapper();
	protected JButton m_exportButton = new JButton("Export");


	//region IMPLEMENT: ISaveableFrame
	@Override
	public String TAB_NAME() { return "com.BrasaLin.Windows.Volume.VolumeWellTopManagerWidget"; }
	@Override
	public String TAB_LABEL() { return "Well tops"; }
	@Override
	public String TAB_DESCRIPTION() { return "Well tops"; }
	@Override
	public boolean TAB_UNIQUE() { return true; }
	//endregion

	public VolumeWellTopManagerWidget()
	{
		// Horizontal layout: the vertical control column first, then the table grid with stretch
		// weight 10.
		super(LinearLayoutWidget.Direction.Horizontal, 3, null);
		try
		{
			LinearLayoutWidget left = createVertical(3, null, 0);

			LinearLayoutWidget sub = left.createVertical(0, "Create new well top table", 0);
			m_importCSVButton = sub.createButton("Import CSV file", this, 10);

			sub = left.createVertical(0, "Select active well top table", 0);
			sub.addComponent(m_combo, 2);
			// A change in the table combo reaches handleGenericObjectListener, which calls
			// reloadSelected.
			m_combo.listener().addListener(this);

			GridLayoutWidget grid = left.createGridLayoutWidget(0, "Export to shot/receiver", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("X Axis"), m_comboX);
			grid.addSimple(row++, new JLabel("Y Axis"), m_comboY);
			grid.addSimple(row++, new JLabel("Value"), m_comboZ);
			grid.addSimple(row++, new JLabel(" "), m_exportButton);
			m_exportButton.addActionListener(this);

			left.addStretch(10);

			m_selectedTable.setGridColor(Color.LIGHT_GRAY);
			m_selectedTable.setShowGrid(true);
			addComponent(new JScrollPane(m_selectedTable), 10);
			m_selectedTable.getSelectionModel().addListSelectionListener(this);
			m_selectedTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Fills the table combo and shows whichever table it selects first.
			reloadTableCombo();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected IDatabaseConnection getWellTopDatabase()
	{
		return VolumeProject.singleton().getWellTopDatabase();
	}
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			reloadSelected();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected void reloadSelected()
	{
		try
		{
			// The grid is cleared first, so an empty or missing selection leaves it blank instead
			// of showing the previous table.
			m_selectedTable.setModel(new DefaultTableModel());
			String name = m_combo.getSelectedString();
			if(name == null)
				return;
			if(name.length() < 1)
				return;
			String sql = "SELECT * FROM " + name;
			// At most Pecos.MaxQueryRowCount rows are fetched for display.
			Table_Abstract table = getWellTopDatabase().extractTableDataUsingQuery(name, sql, Pecos.MaxQueryRowCount);
			m_selectedTable.setModel(new Table_SimpleModel(table));

			// All three combos get the same column list, so any column can serve as X, Y or value.
			ArrayList<String> cols = getWellTopDatabase().listOfColumnNames(name);
			m_comboX.setStringArray(cols);
			m_comboY.setStringArray(cols);
			m_comboZ.setStringArray(cols);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected void reloadTableCombo()
	{
		try
		{
			ArrayList<String> table = getWellTopDatabase().getTableNames();
			m_combo.setStringArray(table);
			reloadSelected();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	//region LIST SELECTION LISTENER
	public void valueChanged(ListSelectionEvent e)
	{

	}
	//endregion

	protected double[] m_tempX;
	/**
	 * Scratch arrays filled by export() and read by export(Table_Abstract). Only the first
	 * m_tempCount entries hold data, and the arrays are set to null once both geometry tables are
	 * done.
	 */
	protected double[] m_tempY;
	protected double[] m_tempZ;
	protected int m_tempCount;
	protected void export()
	{
		try
		{
			String name = m_combo.getSelectedString();
			if(name == null)
				return;
			if(name.length() < 1)
				return;
			String sql = "SELECT * FROM " + name;
			Table_Abstract wellTable = getWellTopDatabase().extractTableDataUsingQuery(name, sql, Pecos.MaxQueryRowCount);
			// An empty well table returns before any geometry table is touched.
			if(wellTable.row_count() < 1)
				return;

			String sx, sy, sz;
			m_tempCount = 0;
			// The arrays are sized to the full row count, but a row is kept only if all three
			// cells convert to double. For example, 10 rows with 2 non-numeric Y cells give
			// m_tempCount 8.
			m_tempX = new double[wellTable.row_count() ];
			m_tempY = new double[wellTable.row_count() ];
			m_tempZ = new double[wellTable.row_count() ];
			int indexX = wellTable.column_indexOfColumn(m_comboX.getSelectedString());
			int indexY = wellTable.column_indexOfColumn(m_comboY.getSelectedString());
			int indexZ = wellTable.column_indexOfColumn(m_comboZ.getSelectedString());
			for(int r = 0; r < wellTable.row_count(); r++)
			{
				sx = wellTable.getString(r, indexX);
				sy = wellTable.getString(r, indexY);
				sz = wellTable.getString(r, indexZ);
				if(Tools_Strings.canConvertToDouble(sx) && Tools_Strings.canConvertToDouble(sy) && Tools_Strings.canConvertToDouble(sz))
				{
					m_tempX[m_tempCount] = Double.parseDouble(sx);
					m_tempY[m_tempCount] = Double.parseDouble(sy);
					m_tempZ[m_tempCount] = Double.parseDouble(sz);
					++m_tempCount;
				}
			}
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			// Both shot and receiver tables get the interpolated column in memory before either is
			// written to the geometry database.
			export(project.shotTable());
			export(project.receiverTable());
			project.geometryDatabase().writeColumnContentsToDatabase(project.shotTable(), m_comboZ.getSelectedString());
			project.geometryDatabase().writeColumnContentsToDatabase(project.receiverTable(), m_comboZ.getSelectedString());
			project.reloadAllData();
			m_tempX = null;
			m_tempY = null;
			m_tempZ = null;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Requires Easting and Northing columns in the geometry table. Every well top contributes to
	 * each point with weight w = (1000 / (1000 + d²))², so w is 1 at d² = 0, 0.25 at d² = 1000 and
	 * 0.01 at d² = 9000. Tops within a few tens of units therefore dominate.
	 */
	protected void export(Table_Abstract geomTable)
	{
		try
		{
			int colX = geomTable.column_indexOfColumn("Easting");
			int colY = geomTable.column_indexOfColumn("Northing");
			// The appended column is named after the chosen value column, and its index receives
			// the results.
			int colZ = geomTable.column_append(m_comboZ.getSelectedString(), DataType.Double);
			// Distance-weighted interpolation of the well top values onto each geometry point
			for (int row = 0; row < geomTable.row_count(); row++)
			{
				double sum1 = 0;
				// The tiny start value keeps the division finite: with no usable tops, sum1/sum2
				// is 0 rather than NaN.
				double sum2 = 1e-60;
				double x = geomTable.getDouble(row, colX);
				double y = geomTable.getDouble(row, colY);
				for(int r = 0; r < m_tempCount; r++)
				{
					double dx = x - m_tempX[r];
					double dy = y - m_tempY[r];
					double w = 1000.0 / (1000.0 + dx*dx + dy*dy);
					w = w * w;
					sum1 += w * m_tempZ[r];
					sum2 += w;
				}
				// Weighted mean of the tops. For example, a top with z = 10 at d² = 0 (w = 1) and
				// one with z = 20 at d² = 1000 (w = 0.25) give (10 + 5) / 1.25 = 12.
				geomTable.putDouble(row, colZ, sum1/sum2);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//region ACTION LISTENER
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == m_exportButton)
			{
				export();
				return;
			}
			if(e.getSource() != m_importCSVButton)
				return;
			// The import dialog targets the well-top database, and the combo is refreshed
			// afterwards so a newly imported table can be selected.
			new ImportColumnDelimitedTableDialog(null, "Import column-delimited table", getWellTopDatabase(), true);
			reloadTableCombo();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//endregion
}
