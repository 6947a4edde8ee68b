/*
 * Holds one layer's per-shot and per-receiver values for a model being built, backed either by
 * columns of the model's shot and receiver tables or by in-memory arrays sized to those tables.
 * The four-argument constructor resolves the layer's column name, caches the column positions and
 * copies existing column values into the arrays; the free-layer constructor only sizes the arrays
 * from the project's tables. Getters read the table column when its position was found and fall
 * back to the arrays otherwise, while setters write to both and mark the data modified. Each
 * instance also creates a ModelDataViewModel for display.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;

public class ModelData 
{
	LayerDataType			_dt;
	ModelDataSource			_dataSource = new ModelDataSource();
	ModelLayer				_layer;
	/**
	 * One entry per shot row, indexed by shot order; left null when either table is null at
	 * construction.
	 */
	double[]				_dataLoadSourceValues;
	double[]				_dataLoadReceiverValues;
	/**
	 * Changed only through setIsDataLoadDataValid, and kept apart from _bDataModified.
	 */
	Boolean					_bIsDataValid = false;
	int						_iLayerIndex = -1;
	Table_Abstract			_recTable;
	Table_Abstract			_shotTable;
	String					_sColumnName;
	/**
	 * Resolved once in the four-argument constructor; the free-layer constructor leaves all four
	 * at -1, so its reads and writes go only to the arrays.
	 */
	int						_iSrcColumnIndex = -1;
	int						_iRecColumnIndex = -1;
	int						_iSrcColumnShotIndex = -1;
	int						_iRecColumnRecIndex = -1;
	Boolean					_bDataModified = false; //editing the data
	InteractiveModel		_model;
	ModelDataViewModel		_defaultView;
	
	//construct for the free layer
	public ModelData(LayerDataType dt, InteractiveModel model, ModelLayer layer)
	{
		try
		{
			_dt = dt;
			_layer = layer;
			_model = model;
			
			// Tables come from the project singleton rather than the model, and no column is
			// looked up, so _sColumnName stays null.
			RefractionStaticsProject project = RefractionStaticsProject.singleton();

			Table_Abstract recTable = project.receiverTable();
			Table_Abstract shotTable = project.shotTable();
			
			//size the value buffers from the project's shot and receiver tables
			if (shotTable != null && recTable != null)
			{
				int nSrc = shotTable.row_count();
				_dataLoadSourceValues = new double[nSrc];
				int nRec = recTable.row_count();
				_dataLoadReceiverValues = new double[nRec];
			}
			
			// Created after _dt is set, because the view copies the data type in its constructor.
			_defaultView = new ModelDataViewModel(this, _model);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Uses the column the model names for this layer index and data type; a table lacking that
	 * column keeps its position at -1, and reads then come from the array.
	 */
	public ModelData(LayerDataType dt, InteractiveModel model, ModelLayer layer, int iLayerIndex)
	{
		try
		{
			_iLayerIndex = iLayerIndex;
			
			_dt = dt;
			_layer = layer;
			_model = model;

			_recTable = model.getReceiverTable();
			_shotTable = model.getSourceTable();
			
			_sColumnName = model.getColumnName(_iLayerIndex, _dt);

			//cached values of column indexes -1 means does not exist
			if (_shotTable.column_exists(_sColumnName))
			{
				_iSrcColumnIndex = _shotTable.column_indexOfColumn(_sColumnName);
			}
			if (_recTable.column_exists(_sColumnName))
			{
				_iRecColumnIndex = _recTable.column_indexOfColumn(_sColumnName);
			}
			if (_shotTable.column_exists("ShotID"))
				_iSrcColumnShotIndex = _shotTable.column_indexOfColumn("ShotID");
			if (_recTable.column_exists("ReceiverID"))
				_iRecColumnRecIndex = _recTable.column_indexOfColumn("ReceiverID");
			
			
			// Arrays are filled only when both tables hold the column, otherwise they keep Java's
			// default zeros: a column present only in the shot table leaves every receiver entry
			// 0.0, and getRecValue returns those zeros.
			if (_shotTable != null && _recTable != null)
			{
				int nSrc = _shotTable.row_count();
				_dataLoadSourceValues = new double[nSrc];
				int nRec = _recTable.row_count();
				_dataLoadReceiverValues = new double[nRec];

			
				String sColumnName = model.getColumnName(_iLayerIndex, _dt);
				if (_shotTable.column_exists(sColumnName) && _recTable.column_exists(sColumnName))
				{
					int iShotColumn = _shotTable.column_indexOfColumn(sColumnName);
					int iRecColumn = _recTable.column_indexOfColumn(sColumnName);

					for (int i = 0; i < nSrc; i++)
					{
						
						double dVal = _shotTable.getDouble(i, iShotColumn);
						_dataLoadSourceValues[i] = dVal;
					}
					for (int i = 0; i < nRec; i++)
					{
						
						double dVal = _recTable.getDouble(i, iRecColumn);
						_dataLoadReceiverValues[i] = dVal;
					}
				}
			}
	
			

			_defaultView = new ModelDataViewModel(this, _model);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public ModelDataViewModel getDefaultView()
	{
		return _defaultView;
	}
	
	public String getColumnName()
	{
		return _sColumnName;
	}
	/**
	 * Visits every source, then every receiver, as counted by the model, passing each value to
	 * expandRange; the counts must not exceed the array or table sizes, since values are read by
	 * index.
	 */
	public Range_Double getRange() throws Exception
	{
		Range_Double r = new Range_Double();
		
		int nSrc = _model.getSourceCount();
		int nRec = _model.getReceiverCount();

		for (int iSrc = 0; iSrc < nSrc; iSrc++)
		{
			double dVal = getShotValue(iSrc);
			r.expandRange(dVal);
		}

		for (int iRec = 0; iRec < nRec; iRec++)
		{
			double dVal = getRecValue(iRec);
			r.expandRange(dVal);
		}
		
		return r;
	}
	public int getShotID(int iShotIndex) throws Exception
	{
		int iVal;
		if (_iSrcColumnIndex < 0)
			iVal = iShotIndex;
		else
			iVal = _shotTable.getInt(iShotIndex, _iSrcColumnShotIndex);
		return iVal;

	}
	/**
	 * Example: with _iSrcColumnIndex at -1 and the array {1.5, 2.0}, getShotValue(1) returns 2.0
	 * from memory; once the column position is known, the table cell is read and the array is not
	 * used.
	 */
	public double getShotValue(int iShotIndex) throws Exception
	{
		double dVal = 0.0d;
		if (_iSrcColumnIndex < 0)
		{
			dVal = _dataLoadSourceValues[iShotIndex];
		}
		else
			dVal = _shotTable.getDouble(iShotIndex, _iSrcColumnIndex);
		return dVal;
	}
	
	public int getRecID(int iRecIndex) throws Exception
	{
		int iVal;
		if (_iRecColumnIndex < 0)
			iVal = iRecIndex;
		else
			iVal = _recTable.getInt(iRecIndex, _iRecColumnRecIndex);
		return iVal;

	}
	public double getRecValue(int iRecIndex) throws Exception
	{
		double dVal = 0.0d;
		if (_iRecColumnIndex < 0)
		{
			dVal = _dataLoadReceiverValues[iRecIndex];
		}
		else
			dVal = _recTable.getDouble(iRecIndex, _iRecColumnIndex);
		return dVal;
	}
	
	//sets the value based on the shot order as if the shot rec table was created using size of the shot index as the index
	public void setShotValue(int iShotIndex, double dVal) throws Exception
	{
		// Writes go to both stores so table-backed and array-backed reads agree; a missing column
		// or a null array just skips that store.
		if (_iSrcColumnIndex >= 0)
			_shotTable.putDouble(iShotIndex, _iSrcColumnIndex, dVal);
		if (_dataLoadSourceValues != null)
			_dataLoadSourceValues[iShotIndex] = dVal;
		// Marked modified even when neither store took the value.
		_bDataModified = true;
	}
	public void setRecValue(int iRecIndex, double dVal) throws Exception
	{
		if (_iRecColumnIndex >= 0)
			_recTable.putDouble(iRecIndex, _iRecColumnIndex, dVal);
		if (_dataLoadReceiverValues != null)
			_dataLoadReceiverValues[iRecIndex] = dVal;

		_bDataModified = true;
	}
	public Boolean getDataModified()
	{
		return _bDataModified;
	}
	public void setDataModified(Boolean bDataModified)
	{
		_bDataModified = bDataModified;
	}

	public ModelLayer getLayer()
	{
		return _layer;
	}
	/**
	 * Returns only the data type's text, so display components show the type name for this object.
	 */
	@Override
	public String toString()
	{
		return _dt.toString();
	}
	public Boolean getIsDataLoadDataValid()
	{
		return _bIsDataValid;
	}
	public void setIsDataLoadDataValid(Boolean bDataIsValid)
	{
		_bIsDataValid = bDataIsValid;
	}
	public double[] getDataLoadSourceValues()
	{
		return _dataLoadSourceValues;
	}
	public double[] getDataLoadReceiverValues()
	{
		return _dataLoadReceiverValues;
	}
	public ModelDataSource getModelDataSource()
	{
		return _dataSource;
	}
	public void setModelDataSource(ModelDataSource src)
	{
		_dataSource = src;
	}
	public LayerDataType getLayerDataType()
	{
		return _dt;
	}


}
