/*
 * Lets the user pick a table from the project's import database and its X, Y and value columns,
 * then grids that table's points and samples the grid at each shot and receiver row to fill a
 * layer's data arrays. The constructor fills the table list, then restores the last choices saved
 * on the model and the layer's stored data source. Choosing a table refills the three column
 * lists. The Import button runs the import, updates the Filled/Empty label and saves the current
 * selections back to the layer's data.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportedAsciiDataSourcePanel extends JPanel implements ItemListener, ActionListener
{
	ArrayList<String>  _tableNames;
	LinearLayoutWidget _topWidget;
	JComboBox _cmbTable;
	JComboBox _cmbX;
	JComboBox _cmbY;
	JComboBox _cmbValue;
	JButton _btnImport;
	ModelLayer _layer;
	LayerDataType _layerDataType;
	JLabel _lblIsValid; // "Empty"

	/**
	 * Mirrors the label state and is copied into IsValid of each ModelDataSource built by
	 * getModelDatasource.
	 */
	Boolean _bIsValid = false;

	public ImportedAsciiDataSourcePanel(ModelLayer layer,LayerDataType layerDataType)
	{
		try
		{
			this.setLayout(new BorderLayout());

			_layer = layer;
			_layerDataType = layerDataType;

			Dimension minSize = new Dimension(20,80);

			IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
			_tableNames = database.getTableNames();
			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null);
			_cmbTable = _topWidget.createSubComboBox("Table",this);
			_cmbX = _topWidget.createSubComboBox("X",this);
			_cmbY = _topWidget.createSubComboBox("Y",this);
			_cmbValue = _topWidget.createSubComboBox(layerDataType.toString(),this);
			_lblIsValid = _topWidget.createLabel("Empty",0,1);
			Font font = new Font("Courier",Font.BOLD,14);
			_lblIsValid.setFont(font);
			setDataValid(false);
			_btnImport = _topWidget.createButton("Import",this,2);

			// In Swing's default model, adding the first table to an empty combo selects it, and
			// the item event it fires fills the column lists through itemStateChanged.
			for(int i=0;i<_tableNames.size();i++)
			{
				String sTable = _tableNames.get(i);
				_cmbTable.addItem(sTable);
			}

			if (_cmbTable.getItemCount()>0)
			{
				_cmbTable.setSelectedIndex(0);
			}

			this.add( _topWidget, BorderLayout.NORTH);

			ModelData md = _layer.getModelData(_layerDataType);

			ModelDataSource mds = md.getModelDataSource();
			String sLastX = _layer.getModel().getLastAsciiImportXColumn();
			String sLastY = _layer.getModel().getLastAsciiImportYColumn();
			String sLastTable = _layer.getModel().getLastAsciiImportTable();

			// The table is restored first because selecting it reloads the column lists, which X
			// and Y are then looked up in; a saved name that is not present leaves the current
			// selection.
			setComboBoxValue(_cmbTable,sLastTable);
			setComboBoxValue(_cmbX,sLastX);
			setComboBoxValue(_cmbY,sLastY);

			// When its table still exists, the layer's stored source overrides the choices above,
			// and it also sets the Filled/Empty label from the layer data.
			setModelDataSource(mds);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	void setDataValid(Boolean bValid)
	{
		try
		{

			_bIsValid = bValid;
			if (bValid)
			{
				_lblIsValid.setText("Filled");
				_lblIsValid.setForeground(Color.BLUE);
			}
			else
			{
				_lblIsValid.setText("Empty");
				_lblIsValid.setForeground(Color.RED);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Compares each item's toString with sValue; when several match the last one wins, and no
	 * match or a null sValue leaves the selection unchanged.
	 */
	void setComboBoxValue(JComboBox cb,String sValue)
	{
		try
		{
			int iSelectedIndex = -1;
			for(int i=0;i<cb.getItemCount();i++)
			{
				String sItem = cb.getItemAt(i).toString();
				if (sItem.equals(sValue))
				{
					iSelectedIndex = i;
				}
			}

			if(iSelectedIndex>=0)
			{
				cb.setSelectedIndex(iSelectedIndex);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Returns a new AsciiTable source built from the current selections; a combo with nothing
	 * selected leaves that field at its ModelDataSource default.
	 */
	public ModelDataSource getModelDatasource()
	{
		ModelDataSource mds = null;
		try
		{
			mds = new ModelDataSource();

			mds.IsValid = _bIsValid;
			mds.DataSourceType = LayerDataSource.AsciiTable;

			if (_cmbTable.getSelectedItem() != null)
			{
				mds.Table = _cmbTable.getSelectedItem().toString();
			}
			if (_cmbX.getSelectedItem() != null)
			{
				mds.ColumnX = _cmbX.getSelectedItem().toString();
			}
			if (_cmbY.getSelectedItem() != null)
			{
				mds.ColumnY = _cmbY.getSelectedItem().toString();
			}
			if (_cmbValue.getSelectedItem() != null)
			{
				mds.ColumnValue = _cmbValue.getSelectedItem().toString();
			}

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return mds;
	}

	/**
	 * md.Table must be non-null, since a null throws, is logged and skips the label update. An
	 * empty or missing table leaves the combos alone but still refreshes the label.
	 */
	public void setModelDataSource(ModelDataSource md)
	{
		try
		{
			IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
			if (md.Table.length()>0)
			{
				if  (database.tableExists(md.Table))
				{
					setComboBoxValue(_cmbTable,md.Table);
					setTable(md.Table);
					setComboBoxValue(_cmbX,md.ColumnX);
					setComboBoxValue(_cmbY,md.ColumnY);
					setComboBoxValue(_cmbValue,md.ColumnValue);
				}
			}
			ModelData data = _layer.getModelData(_layerDataType);
			setDataValid(data.getIsDataLoadDataValid());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * All three column combos are emptied first, so a table that no longer exists leaves them
	 * empty; otherwise every column is added to all three in the order the database lists them.
	 */
	void setTable(String sName)
	{
		try
		{
			_cmbX.removeAllItems();
			_cmbY.removeAllItems();
			_cmbValue.removeAllItems();
			IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();
			if (database.tableExists(sName))
			{
				ArrayList<String> columns = database.listOfColumnNames(sName);
				for(int i=0;i<columns.size();i++)
				{
					String sColumnName = columns.get(i);
					
					_cmbX.addItem(sColumnName);
					_cmbY.addItem(sColumnName);
					_cmbValue.addItem(sColumnName);

				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// Only a table change needs work here; the column choices are read only when Import
			// runs.
			if (e.getSource() == _cmbTable)
			{
				String sTable =  _cmbTable.getSelectedItem().toString();
				setTable(sTable);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Reads up to nMaxImportRows rows of the selected table, adds each (x, y, value) point with
	 * weight 1 to an empty project grid, then writes the nearest grid value for each shot row
	 * (bSrc true) or receiver row (bSrc false) into the matching array from data. That array must
	 * hold at least as many entries as the geometry table has rows. Any exception, such as a
	 * missing selection or column, is logged and returns false.
	 */
	Boolean importData(Boolean bSrc,ModelData data)
	{
		try
		{
			int nMaxImportRows = 50000000;
			Boolean bImportSource = bSrc;
			String sXColumn = _cmbX.getSelectedItem().toString();
			String sYColumn = _cmbY.getSelectedItem().toString();
			String sValueColumn = _cmbValue.getSelectedItem().toString();
			String sImportTableName = _cmbTable.getSelectedItem().toString();

			IDatabaseConnection database = RefractionStaticsProject.singleton().importDatabase();

			String sql = "select * from " + sImportTableName;
			Table_Abstract  importTable = database.extractTableDataUsingQuery(sImportTableName,sql,nMaxImportRows);
			int nImportRows = importTable.row_count();

			// setup import table
			int iImportColumnX  = importTable.column_indexOfColumn(sXColumn);
			int iImportColumnY  = importTable.column_indexOfColumn(sYColumn);
			int iImportColumnZ  = importTable.column_indexOfColumn(sValueColumn);


			Grid3D smoothGrid;
			// Feet-based projects pass larger first and second grid arguments than other projects;
			// the third is the same for both.
			if (RefractionStaticsProject.singleton().units_feet())
			{
				smoothGrid = RefractionStaticsProject.singleton().getEmptyGrid3D(300.0,600.0,600.0);
			}
			else
			{
				smoothGrid = RefractionStaticsProject.singleton().getEmptyGrid3D(100.0,200.0,600.0);
			}
			// Prep and zeroing must come before the first interp_Add, and interp_Finish after the
			// last one, because the grid is only read after that.
			smoothGrid.interp_Prep();
			smoothGrid.interp_ZeroArrays();

			for(int iRow=0;iRow<nImportRows;iRow++)
			{
				double x = importTable.getDouble(iRow,iImportColumnX);
				double y = importTable.getDouble(iRow,iImportColumnY);
				double z = importTable.getDouble(iRow,iImportColumnZ);
				smoothGrid.interp_Add(x,y,(float)z,1.0F);
			}

			smoothGrid.interp_Finish(3);

			// store data
			Table_Abstract geometryTable;
			double[] values;
			int nGeometryRows;
			if (bImportSource)
			{
				geometryTable = RefractionStaticsProject.singleton().shotTable();
				values = data.getDataLoadSourceValues();
				nGeometryRows = geometryTable.row_count();
			}
			else
			{
				geometryTable = RefractionStaticsProject.singleton().receiverTable();
				values = data.getDataLoadReceiverValues();
				nGeometryRows = geometryTable.row_count();
			}
			int iGeometryColumnX  = geometryTable.column_indexOfColumn("Easting");
			int iGeometryColumnY  = geometryTable.column_indexOfColumn("Northing");

			// Example: a receiver at Easting 1000, Northing 2000 gets the grid value nearest
			// (1000, 2000), stored at that receiver's row index.
			for(int iRow=0;iRow<nGeometryRows;iRow++)
			{
				double dGeometryX  = geometryTable.getDouble(iRow,iGeometryColumnX);
				double dGeometryY  = geometryTable.getDouble(iRow,iGeometryColumnY);
				double dValue = smoothGrid.getNearestValue(dGeometryX,dGeometryY);
				values[iRow] = dValue;
			}
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	/**
	 * Saves the table and X/Y choices on the model for the next panel to restore, then runs the
	 * gridding twice, once for sources and once for receivers, each reading the table again. The
	 * layer data is marked valid only when both passes succeed. If reading a selection throws,
	 * nothing is saved and validity stays as it was.
	 */
	void importData()
	{
		try
		{
			String sXColumn = _cmbX.getSelectedItem().toString();
			String sYColumn = _cmbY.getSelectedItem().toString();
			String sValueColumn = _cmbValue.getSelectedItem().toString();
			String sImportTableName = _cmbTable.getSelectedItem().toString();

			_layer.getModel().setLastAsciiImportXColumn(sXColumn);
			_layer.getModel().setLastAsciiImportYColumn(sYColumn);
			_layer.getModel().setLastAsciiImportTable(sImportTableName);

			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			IDatabaseConnection	geometryDatabase = project.geometryDatabase();
			ModelData data = _layer.getModelData(_layerDataType);
			Boolean bSrcOk = importData(true,data);
			Boolean bRecOk = importData(false,data);
			if (bSrcOk && bRecOk)
			{
				data.setIsDataLoadDataValid(true);
			}
			else
			{
				data.setIsDataLoadDataValid(false);
			}

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			if (e.getSource() == _btnImport)
			{
				// After the import the label follows the layer data's validity flag, and the
				// current selections are stored on the layer data, so a panel opened later
				// restores them through setModelDataSource.
				importData();

				ModelData data = _layer.getModelData(_layerDataType);
				Boolean bIsValid = data.getIsDataLoadDataValid();
				setDataValid(bIsValid);

				ModelDataSource mds = getModelDatasource();
				_layer.getModelData(_layerDataType).setModelDataSource(mds);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
