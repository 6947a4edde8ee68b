package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.ProjectGridAnalyzer;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * InteractiveModel tracks layers that can make up a layered refraction model.
 * When an Interactive Model is created it is linked to the Refraction Statics
 * tables Shot and Receiver. These tables contain all of the geometry data as
 * well as constant data values (like uphole data (optional)) and model data such
 * as velocities and thicknesses that have been calculated during the model
 * building process.
 */
public class InteractiveModel implements ListModel<ModelLayer>, IPropertyChangedListener {
	SelectedGeometryItem _selectedGeometryItem = new SelectedGeometryItem();
	
	ArrayList<ModelLayer> _layers = new ArrayList<ModelLayer>();
	ArrayList<ListDataListener> _dataListeners = new ArrayList<ListDataListener>();
	ArrayList<IPropertyChangedListener> _propertyChangedListeners = new ArrayList<IPropertyChangedListener>();
	
	IDatabaseConnection _geometryConn;
	Table_Abstract _srcTable;
	Table_Abstract _recTable;
	
	int _iColumnSrcElevation = -1;
	int _iColumnRecElevation = -1;
	int _iColumnGeometrySrcElevation = -1;
	int _iColumnGeometryRecElevation = -1;
	
	int _iColumnSrcEasting = -1;
	int _iColumnSrcNorthing = -1;
	int _iColumnRecEasting = -1;
	int _iColumnRecNorthing = -1;
	int _iColumnGeometrySrcEasting = -1;
	int _iColumnGeometryRecEasting = -1;
	int _iColumnGeometrySrcNorthing = -1;
	int _iColumnGeometryRecNorthing = -1;
	
	String _sModelName;
	
	/**
	 * Creates an empty model.
	 */
	public InteractiveModel() {
		_sModelName = "";
	}
	
	/**
	 * @param sModelName
	 * @throws Exception
	 * Creates a model using an existing geometry.db model database.
	 */
	public InteractiveModel(String sModelName) throws Exception {
		try {
			// Only an existing model subdirectory can be opened; the name must match exactly,
			// including case.
			if(doesModelExist(sModelName) == false) {
				throw new Exception("Model does not exist: " + sModelName);
			}
			
			_sModelName = sModelName;
			
			String dir = RefractionStaticsProject.singleton().getSubPath("InteractiveModels");
	
			String newVersionPath = Tools_FileSystem.confirmSubDirectoryExists(dir, sModelName);
			String fileNameDB = newVersionPath + "/geometry.db";
			_geometryConn = Tools_JDBC.getConnection(false, fileNameDB);
			
			UpholeModel upholeModel = RefractionStaticsProject.singleton().getUphole();
			
			_srcTable = _geometryConn.extractTableDataUsingQuery("Shot", "select * from Shot", Pecos.MaxQueryRowCount);
			_recTable = _geometryConn.extractTableDataUsingQuery("Receiver", "select * from Receiver", Pecos.MaxQueryRowCount);
	
			// These indices select the model's own tables in getSurfaceElevation and the
			// coordinate getters. They stay -1 for an in-memory model, which falls back to the
			// project tables.
			_iColumnSrcElevation = _srcTable.column_indexOfColumn("Elevation");
			_iColumnRecElevation = _recTable.column_indexOfColumn("Elevation");
			
			_iColumnSrcEasting = _srcTable.column_indexOfColumn("Easting");
			_iColumnSrcNorthing = _srcTable.column_indexOfColumn("Northing");
			_iColumnRecEasting = _recTable.column_indexOfColumn("Easting");
			_iColumnRecNorthing = _recTable.column_indexOfColumn("Northing");
			
			
			ArrayList<String> srcColumns = _srcTable.column_listOfNames();
			ArrayList<String> recColumns = _recTable.column_listOfNames();
			
			//each layer in the model has an associated elevation, velocity and delay time column
			//determine what types of layers the model consists of by looking for IMB_ columns:
			int nMaxLayers = 100;  //set some high value the number of layers should be less than this
			// Probe IMB_ columns for layer numbers 0 to 99. Gaps do not stop the scan, and each
			// layer keeps the number of its columns. Names are matched without regard to case.
			for(int iLayer=0; iLayer<nMaxLayers; iLayer++) {
				String sElevation = getColumnName(iLayer, LayerDataType.Elevation);
				String sVelocity = getColumnName(iLayer, LayerDataType.Velocity);
				String sDelayTime = getColumnName(iLayer, LayerDataType.DelayTime);
				
				Boolean bSrcElevationOk = containsString(srcColumns, sElevation);
				Boolean bRecElevationOk = containsString(recColumns, sElevation);
				Boolean bSrcVelOk = containsString(srcColumns, sVelocity);
				Boolean bRecVelOk = containsString(recColumns, sVelocity);
				Boolean bSrcDtOk = containsString(srcColumns, sDelayTime);
				Boolean bRecDtOk = containsString(recColumns, sDelayTime);
				// Elevation, velocity and delay time in both tables mark a Refracting layer.
				// Elevation and velocity only mark a Free layer, or an UpholeSurvey layer at
				// number 0 when the project has an uphole model. Velocity alone marks the Base
				// layer.
				if(bSrcElevationOk == true && bRecElevationOk == true && bSrcVelOk == true && bRecVelOk == true && bSrcDtOk == true && bRecDtOk == true) {
					//we found a layer - create a refracting layer object:
					_layers.add( new ModelLayer(ModelLayerType.Refracting, this, iLayer) );
				}
				else if(bSrcElevationOk == true && bRecElevationOk == true && bSrcVelOk == true && bRecVelOk == true ) {
					//free or uphole survey layer
					
					if(iLayer==0 && upholeModel != null) {
						//the upper layer is an uphole layer - there is
						//no corresponding delay time column for the shot and reciever
						ModelLayer tmpLayer = new ModelLayer( ModelLayerType.UpholeSurvey, this, iLayer);
						tmpLayer.setUpholeModel(upholeModel);
						_layers.add(tmpLayer);
					}
					else {
						_layers.add( new ModelLayer(ModelLayerType.Free, this, iLayer) );
					}
				}
				else if(bSrcVelOk == true && bRecVelOk == true) {
					//base layer
					_layers.add( new ModelLayer(ModelLayerType.Base, this, iLayer) );
				}
			}
		}
		catch(Exception error) {
			throw error;
		}
	}
	
	//define internal variables to keep track of the last import column names:
	String _sLastAsciiImportXColumn = "";
	String _sLastAsciiImportYColumn = "";
	String _sLastAsciiImportTable = "";
	
	/**
	 * @return
	 */
	public String getLastAsciiImportXColumn() {
		return _sLastAsciiImportXColumn;
	}
	
	/**
	 * @return
	 */
	public String getLastAsciiImportYColumn() {
		return _sLastAsciiImportYColumn;
	}
	
	/**
	 * @return
	 */
	public String getLastAsciiImportTable() {
		return _sLastAsciiImportTable;
	}
	
	/**
	 * @param sX
	 */
	public void setLastAsciiImportXColumn(String sX) {
		_sLastAsciiImportXColumn = sX;
	}
	
	/**
	 * @param sY
	 */
	public void setLastAsciiImportYColumn(String sY) {
		_sLastAsciiImportYColumn = sY;
	}
	
	/**
	 * @param sTable
	 */
	public void setLastAsciiImportTable(String sTable) {
		_sLastAsciiImportTable = sTable;
	}
	
	/**
	 * Prime the thickness so it is available for each layer. It is not critical
	 * to calculate the thickness after setting each layer and layer data type
	 * as it can be calculated on demand by subtracting the elevation of
	 * adjacent layers.
	 */
	public void calculateThickness() {
		try {
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			int nLayers = getLayerCount();
			double dMinThickness = Double.MAX_VALUE;
			double dMaxThickness = Double.MIN_VALUE;
			
			for(int iLayer=0; iLayer<nLayers; iLayer++)
			{
				ModelLayer layer = getLayer(iLayer);
				
				ModelLayerType lt = layer.getLayerType();
				// Base layers have no bottom, so no thickness is stored for them. Thickness is the
				// upper surface (surface elevation for layer 0) minus the layer elevation.
				if(lt != ModelLayerType.Base) {
					for(int i=0; i<nSrc; i++) {
						double dElevation = layer.getElevation(i, true);
						
						double dUpperElev;
						if(iLayer == 0) {
							dUpperElev = getSurfaceElevation(i, true);
						}
						else {
							dUpperElev = getLayer(iLayer-1).getElevation(i, true);
						}
						

						double dThickness = dUpperElev - dElevation;
				
						if(dThickness < dMinThickness) {
							dMinThickness = dThickness;
						}
						if(dThickness > dMaxThickness) {
							dMaxThickness = dThickness;
						}
						layer.setThickness(i, true, dThickness);
					}
				
					for(int i=0; i<nRec; i++) {
						double dElevation = layer.getElevation(i, false);
						
						double dUpperElev;
						if(iLayer == 0) {
							dUpperElev = getSurfaceElevation(i, false);
						}
						else {
							dUpperElev = getLayer(iLayer-1).getElevation(i, false);
						}
						
						//NOTE: the upper elevation should always exist
						
						double dThickness = dUpperElev - dElevation;
				
						if(dThickness < dMinThickness) {
							dMinThickness = dThickness;
						}
						if(dThickness > dMaxThickness) {
							dMaxThickness = dThickness;
						}
						layer.setThickness(i, false, dThickness);
					}		
				}
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @return
	 */
	public SelectedGeometryItem getSelectedItem() {
		return _selectedGeometryItem;
	}
	
	/**
	 * @param index
	 * @param bShotIsClosest
	 */
	public void setSelectedItem(int index, Boolean bShotIsClosest) {
		try {
			_selectedGeometryItem.Index = index;
			_selectedGeometryItem.IsSrc = bShotIsClosest;
			
			// A listener that throws stops notification of the ones after it.
			int nListeners = _propertyChangedListeners.size();
			for(int i=0; i<nListeners; i++) {
				_propertyChangedListeners.get(i).handlePropertyChanged(this, "SelectedItem");
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * closes the database connections if they were created
	 */
	public void close() {
		try {
			if(_geometryConn != null) {
				_geometryConn.closeConnection();
			}
			// After closing, geometryDatabase returns null and loadGeomPO returns null.
			_geometryConn = null;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// A model with no name shows as empty model.
		if(_sModelName.length()<1) {
			return "empty model";
		}
		return _sModelName;
	}
	
	/**
	 * @return
	 */
	public String getModelName() {
		return _sModelName;
	}
	
	/**
	 * @return
	 */
	public int getLayerCount() {
		return _layers.size();
	}
	
	/**
	 * @param index
	 * @return
	 */
	public ModelLayer getLayer(int index) {
		return _layers.get(index);
	}
	
	/**
	 * @return
	 */
	public int getShotElevationColumn() {
		return _iColumnSrcElevation;
	}
	
	/**
	 * @return
	 */
	public int getRecElevationColumn() {
		return _iColumnRecElevation;
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public Range_Double getSurfaceElevationRange() throws Exception {
		Range_Double r = new Range_Double();
		
		if(_iColumnSrcElevation < 0) {
			return r;
		}
		
		int nSrc = getSourceCount();
		int nRec = getReceiverCount();
		for(int iSrc=0; iSrc<nSrc; iSrc++) {
			double dVal = getSurfaceElevation(iSrc, true);
			r.expandRange(dVal);
		}
		for(int iRec=0; iRec<nRec; iRec++) {
			double dVal = getSurfaceElevation(iRec, false);
			r.expandRange(dVal);
		}
		
		return r;
	}
	
	/**
	 * @param list
	 * @param sVal
	 * @return
	 */
	Boolean containsString(ArrayList<String> list, String sVal) {
		int size = list.size();
		
		String sUpperCaseVal = sVal.toUpperCase();
		
		for(int i=0; i<size; i++) {
			if(list.get(i).toUpperCase().equals(sUpperCaseVal)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param sModelName
	 * @return
	 */
	public static Boolean doesModelExist(String sModelName) {
		ArrayList<String> modelNames = getModelNames();
		for(int i=0; i<modelNames.size(); i++) {
			if(modelNames.get(i).equals(sModelName) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param iLayer
	 * @param dt
	 * @return
	 */
	public String getColumnName(int iLayer, LayerDataType dt) {
		// Data types without a column pattern give an empty name.
		String sColumn = "";
		if(dt == LayerDataType.Elevation)
		{
			sColumn = "IMB_Elevation_" + Integer.toString(iLayer);
		}
		else if(dt == LayerDataType.Velocity)
		{
			sColumn = "IMB_Velocity_" + Integer.toString(iLayer);
		}
		else if(dt == LayerDataType.DelayTime)
		{
			sColumn = "IMB_DelayTime_" + Integer.toString(iLayer);
		}
		else if(dt == LayerDataType.Thickness)
		{
			sColumn = "IMB_Thickness_" + Integer.toString(iLayer);
		}
		return sColumn;
	}
	
	/**
	 * @param sModelName
	 * 
	 * Writes the model to a geometry.db file in the model's sub directory.
	 */
	public void writeModelToDatabase(String sModelName, boolean bUpdateModel)  {
		try {
			// An existing model is overwritten only when bUpdateModel is true. Errors are logged,
			// not thrown.
			if(doesModelExist(sModelName) == true && bUpdateModel == false) {
				throw new Exception("Model already exists: " + sModelName);
			}
			String dir = RefractionStaticsProject.singleton().getSubPath("InteractiveModels");
	
			String newVersionPath = Tools_FileSystem.confirmSubDirectoryExists(dir, sModelName);
			String fileNameDB = newVersionPath + "/geometry.db";
			IDatabaseConnection geometryConn = Tools_JDBC.getConnection(false, fileNameDB);
	
			//write the data from the 'master' project geometry to the IMB interactive model file:
			Table_Abstract geometrySrcTable = RefractionStaticsProject.singleton().shotTable();
			Table_Abstract geometryRecTable = RefractionStaticsProject.singleton().receiverTable();
	
			ArrayList<String> oldTables = geometryConn.getTableNames();
	
			// Every table in the model database is dropped, so the model is rebuilt from the
			// current project geometry each time.
			for(String oldTable : oldTables) {
				geometryConn.dropTable(oldTable);
			}
	
			geometryConn.createDatabaseTable(geometrySrcTable);
			geometryConn.appendTable(geometrySrcTable, 0);
	
			geometryConn.createDatabaseTable(geometryRecTable);
			geometryConn.appendTable(geometryRecTable, 0);
			
			//write uphole survey to the model database file:
			int nLayers = _layers.size();
			if(nLayers>0) {
				ModelLayer firstLayer = _layers.get(0);
				if(firstLayer.getLayerType() == ModelLayerType.UpholeSurvey) {
					UpholeModel upholeModel = firstLayer.getUpholeModel();
					if(upholeModel == null) {
						throw new Exception("Null uphole model");
					}
					upholeModel.save(geometryConn, "Uphole");
				}
			}
	
			for(int iLayer=0; iLayer<nLayers; iLayer++)
			{
				ModelLayer layer = _layers.get(iLayer);
				LayerDataType[] validTypes = layer.getValidLayerDataTypes();
				for(int iType=0; iType<validTypes.length; iType++)
				{
					LayerDataType dt = validTypes[iType];
					layer.getModelData(dt);
					
					String sColumnName = getColumnName(iLayer, dt);
					
					// Each layer data column is added as a non-null Double to both tables if
					// missing.
					if(geometryConn.columnExists("Shot", sColumnName) == false) {
						geometryConn.addColumnNotNull("Shot", sColumnName, DataType.Double);
					}
					
					if(geometryConn.columnExists("Receiver", sColumnName) == false) {
						geometryConn.addColumnNotNull("Receiver", sColumnName, DataType.Double);
					}
				}
			}
	
			// Tables are re-read after the columns are added so the new column indices resolve.
			Table_Abstract srcTable = geometryConn.extractTableDataUsingQuery("Shot", "select * from Shot", Pecos.MaxQueryRowCount);
			Table_Abstract recTable = geometryConn.extractTableDataUsingQuery("Receiver", "select * from Receiver", Pecos.MaxQueryRowCount);
	
	
	
			for(int iLayer=0; iLayer<nLayers; iLayer++)
			{
				ModelLayer layer = _layers.get(iLayer);
				LayerDataType[] validTypes = layer.getValidLayerDataTypes();
				for(int iType=0; iType<validTypes.length; iType++)
				{
					LayerDataType dt = validTypes[iType];
					ModelData md = layer.getModelData(dt);
	
					String sColumnName = getColumnName(iLayer, dt);
	
					double[] srcData = md.getDataLoadSourceValues();
					double[] recData = md.getDataLoadReceiverValues();
	
					int iSrcColumn = srcTable.column_indexOfColumn(sColumnName);
					int iRecColumn = recTable.column_indexOfColumn(sColumnName);
	
					int nSrcTableRows = srcTable.row_count();
					int nRecTableRows = recTable.row_count();
					
					// Each layer's data array must have one value per table row, in row order. A
					// mismatch stops the write.
					if(nSrcTableRows != srcData.length) {
						throw new Exception("invalid Source Table Row count");
					}
					
					if(nRecTableRows != recData.length) {
						throw new Exception("invalid Receiver Table Row count");
					}
	
					for(int iRow=0; iRow<srcData.length; iRow++)
					{
						double dVal = srcData[iRow];
						srcTable.putDouble(iRow, iSrcColumn, dVal);
					}
					for(int iRow=0; iRow<recData.length; iRow++)
					{
						double dVal = recData[iRow];
						recTable.putDouble(iRow, iRecColumn, dVal);
					}
	
					geometryConn.writeColumnContentsToDatabase(srcTable, sColumnName);
					geometryConn.writeColumnContentsToDatabase(recTable, sColumnName);
				}
			}
	
			geometryConn.closeConnection();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @return
	 */
	public static ArrayList<String> getModelNames() {
		ArrayList<String> modelNames = new ArrayList<String>();

		try {
			String dir = RefractionStaticsProject.singleton().getSubPath("InteractiveModels");
		
			modelNames = Tools_FileSystem.subdirectories(dir, false);
		}
		catch(Exception error) {
			// On error an empty list is returned, so doesModelExist reports false.
			ExceptionMonitor.add(error);
		}

		return modelNames;
	}
	
	/**
	 * @return
	 */
	public static InteractiveModel createNewInMemoryModel() {
		InteractiveModel model = null;
		
		try {
			model = new InteractiveModel();
			
			return model;
		}
		catch(Exception error) {
			throw error;
		}
		
	}
	
	/**
	 * @return
	 */
	public int getSourceCount() {
		// An in-memory model has no tables of its own and counts the project's rows.
		if(_srcTable == null) {			
			return RefractionStaticsProject.singleton().shotTable().row_count();
		}
		
		return _srcTable.row_count();
	}
	
	/**
	 * @return
	 */
	public int getReceiverCount() {
		if(_recTable == null) {
			return RefractionStaticsProject.singleton().receiverTable().row_count();
		}
		return _recTable.row_count();
	}
	
	/**
	 * @return
	 */
	public Table_Abstract getSourceTable() {
		return _srcTable;
	}
	
	/**
	 * @return
	 */
	public Table_Abstract getReceiverTable() {
		return _recTable;
	}
	
	/**
	 * @param sProperty
	 */
	public void sendPropertyChangedEvent(String sProperty) {
		try {
			for(int i=0; i<_propertyChangedListeners.size(); i++)
			{
				_propertyChangedListeners.get(i).handlePropertyChanged(this, sProperty);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param l
	 */
	public void addPropertyChangedListener(IPropertyChangedListener l) {
		_propertyChangedListeners.add(l);
	}
	
	/**
	 * @param l
	 */
	public void removePropertyChangedListener(IPropertyChangedListener l) {
		_propertyChangedListeners.remove(l);
	}
	
	/**
	 * @param layer
	 * @return
	 */
	public int getLayerIndex(ModelLayer layer) {
		for(int i=0; i<_layers.size(); i++)
		{
			ModelLayer layerAtIndex = _layers.get(i);
			// Layers are matched by identity, not equality.
			if(layer == layerAtIndex)
				return i;
		}
		return -1;
	}
	
	/**
	 * @param layer
	 */
	public void addModelLayer(ModelLayer layer) {
		try {
			_layers.add(layer);
			int index = _layers.size()-1;
	
			ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index);
			for(int i=0; i<_dataListeners.size(); i++)
			{
				ListDataListener listener = _dataListeners.get(i);
				listener.contentsChanged(event);
			}
			sendPropertyChangedEvent("Layers");
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override
	/**
	 * @return
	 */
	public int getSize() {
		return _layers.size();
	}

	@Override
	/* (non-Javadoc)
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLayer getElementAt(int index) {
		ModelLayer layer = _layers.get(index);
		return layer;
	}

	@Override
	 /**
	 * @param l
	 */
	public void addListDataListener(ListDataListener l) {
		// Duplicate list data listeners are ignored; property listeners may be added more than
		// once.
		if(!_dataListeners.contains(l)) {
			_dataListeners.add(l);
		}
	}

	@Override
	/**
	 * @param l
	 */
	public void removeListDataListener(ListDataListener l) {
		if(_dataListeners.contains(l)) {
			_dataListeners.remove(l);
		}
	}
	
	@Override
	/* (non-Javadoc)
	 * @see com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.IPropertyChangedListener#handlePropertyChanged(java.lang.Object, java.lang.String)
	 */
	public void handlePropertyChanged(Object sender, String sProperty) {
		try
		{
			// Any layer type change restores the structure rules: at least one layer below a
			// non-Base first layer, nothing below the first Base layer, and a Base layer at the
			// end. Layers below a Base are removed before the last layer is checked, so a middle
			// layer switched to Base truncates the model there.
			if(sender instanceof ModelLayer) {
				if(sProperty.equals("LayerType")) {
					ModelLayer layer = (ModelLayer)sender;
					
					addMinimimLayers();
					removeLayersAfterBaseLayer();
					addBaseLayerAfterLastRefactingLayer();
					removeLayersAfterBaseLayer();
					
					sendPropertyChangedEvent("LayerData");
				}
			}
			if(sender instanceof ModelLayer) {
				if(sProperty.equals("LayerData")) {
					sendPropertyChangedEvent("LayerData");
				}
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * with only one layer, add a base layer so the user sees layers
	 */
	void addMinimimLayers() {
		try
		{
			int nLayers = _layers.size();
			// A lone Free, Refracting or UpholeSurvey layer gets a Base layer appended. Only
			// property listeners are told of it; list data listeners are not.
			if(nLayers == 1 && (_layers.get(0).getLayerType() == ModelLayerType.Free || _layers.get(0).getLayerType() == ModelLayerType.Refracting || _layers.get(0).getLayerType() == ModelLayerType.UpholeSurvey)) {
				_layers.add(1, new ModelLayer(ModelLayerType.Base, this));
				
				sendPropertyChangedEvent("Layers");
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * if the last layer is a free or refracting layer then end the model by adding
	 * a base layer.
	 */
	void addBaseLayerAfterLastRefactingLayer() {
		try
		{
			// An empty model starts with a single Base layer, added through addModelLayer so list
			// listeners are notified.
			if(_layers.isEmpty() == true) {
				//first time through
				addModelLayer(new ModelLayer(ModelLayerType.Base, this));
			}
			else {
				Boolean bLayersChanged = false;
				int nLayers = _layers.size();
				ModelLayerType layerType = _layers.get(nLayers-1).getLayerType();
				// The model must end in a Base layer; the Base layer is appended after any other
				// type.
				if(layerType == ModelLayerType.Free || layerType == ModelLayerType.Refracting || layerType == ModelLayerType.UpholeSurvey) {
					_layers.add(nLayers, new ModelLayer(ModelLayerType.Base, this));
					bLayersChanged = true;
				}
				if(bLayersChanged == true) {
					sendPropertyChangedEvent("Layers");
				}
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * remove layer from the interactive model
	 * @param layer
	 */
	public void removeLayer(ModelLayer layer) {
		try
		{
			// After removal the same structure rules as a layer type change are re-applied.
			_layers.remove(layer);
			
			removeLayersAfterBaseLayer();
			addBaseLayerAfterLastRefactingLayer();
			removeLayersAfterBaseLayer();
			
			sendPropertyChangedEvent("LayerData");
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * once a base later has been added, any lower layer(s) need to be removed
	 */
	void removeLayersAfterBaseLayer() {
		try
		{
			int nLayers = _layers.size();
			// Layers are collected first and removed afterwards, so the scan is not disturbed by
			// shifting indices.
			ArrayList<ModelLayer> layersToRemove = new ArrayList<ModelLayer>();
			
			boolean bFoundBase = false;
			
			for(int i=0; i<nLayers; i++) {

				if(bFoundBase == true) {
					layersToRemove.add(_layers.get(i));
				}
				
				if(_layers.get(i).getLayerType() == ModelLayerType.Base) {
					bFoundBase = true;						
				}
			}
			for(int i=0; i<layersToRemove.size(); i++) {
				_layers.remove(layersToRemove.get(i));
				
			}
			
			if(layersToRemove.size() > 0) {
				sendPropertyChangedEvent("Layers");
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * geometryDatabase - returns the database connection for the geometry database
	 * @return
	 */
	public IDatabaseConnection geometryDatabase() {
		return _geometryConn;
	}
	
/**
	 * @param layer
	 * @param iIndex
	 * @param bSrc
	 * @param dMinimumThickness
	 * @throws Exception
	 * 
	 * The layer may be a refracting layer or a constant thickness layer.
	 * If the layer is a Refracting layer calculate the Refracting layer
	 * elevation given the necessary velocities and elevations.
	 * 
	 * This calculation requires that the delay time data for the layer is first set:
	 * Elevations and velocities above this layer should already be set but elevations and velocities below
	 * this layer may need to be set.
	 */
	public void calculateElevation(ModelLayer layer, int iIndex, Boolean bSrc, double dMinimumThickness) throws Exception {
		try {
			
			int iLayerIndex = layer.getLayerIndex();
	
			ModelLayerType layerType = layer.getLayerType();
			
			// Values flagged valid (imported or already computed) are never recomputed. Callers
			// that want a fresh value must clear the flag first, as invalidateElevation does.
			if(layer.getLayerElevationValid(iIndex, bSrc) == true) {
				return;
			}
		
			if(layerType == ModelLayerType.Base) {
				//no need to determine elevation of base layer
				return;
			}
	
			// Free and uphole layers keep their provisional elevation and are only pushed down to
			// honour the minimum thickness below their upper surface.
			if(layerType == ModelLayerType.Free || layerType == ModelLayerType.UpholeSurvey) {
				//get the upper layer:
				double dUpperLayerElevation;
				//need the upper elevation:
	
				if(iLayerIndex > 0) {
					int iUpperLayer = iLayerIndex - 1;
					ModelLayer upperLayer = getLayer(iUpperLayer);
					// Recurse upward so the layer above is resolved first. Layer 0 uses the
					// surface elevation instead.
					if(upperLayer.getLayerElevationValid(iIndex, bSrc) == false) {
						calculateElevation(upperLayer, iIndex, bSrc, dMinimumThickness);
					}
					dUpperLayerElevation = upperLayer.getElevation(iIndex, bSrc);
				}
				else {
					dUpperLayerElevation = getSurfaceElevation(iIndex, bSrc);
				}
				
				//get the provisional elevation:
				double dElevation = layer.getProvisionalElevation(iIndex, bSrc);
				//compute the thickness and ensure the layer will be thicker than the allowed minimum
				//set the new value
				double dThickness = dUpperLayerElevation - dElevation;
				
				int iTest = 0;
				if(bSrc == false) {
					if(iIndex == 0) {
						iTest++;
					}
				}

				if(dThickness < dMinimumThickness) {
					//thickness is too small - reset the layer elevation so the thickness is meets the requirement:
					dElevation = dUpperLayerElevation - dMinimumThickness;
					layer.setElevation(iIndex, bSrc, dElevation);
				}
		
				// Only this branch marks the elevation valid; the Refracting branch below sets
				// elevations without touching the flag.
				layer.setLayerElevationValid(iIndex, bSrc, true);
		
				return;
			}
			
			if(layerType == ModelLayerType.Refracting) {
				

				int iIndexUpperLayer = iLayerIndex - 1;
				ModelLayer upperLayer = null;
				// A refracting layer always needs a layer below it for its refractor velocity.
				// getLayer throws if this is the last layer, which the Base-layer rules in
				// handlePropertyChanged keep from happening.
				ModelLayer lowerLayer = getLayer(iLayerIndex + 1);
				
				if(iIndexUpperLayer >= 0) {
					upperLayer = getLayer(iIndexUpperLayer);
				}
		
				// Upper elevations must be final before they are summed into the delay time below.
				if(upperLayer != null) {
					//ensure the upper layer elevation has been computed before attempting to compute the elevation for this layer
					calculateElevation(upperLayer, iIndex, bSrc, dMinimumThickness);
				}
		
				// The layer's own stored velocity is used as-is here. It is only changed when it
				// is not below the lower velocity or when the minimum thickness forces a new one.
				double dVelUpper = layer.getVelocity(iIndex, bSrc);
				double dVelLower = lowerLayer.getVelocity(iIndex, bSrc);
				
				double dDelayTime = layer.getDelayTime(iIndex, bSrc);
		
				double dDelayTimeFromUpperLayers = 0.0;
				for(int iTmpLayer=0; iTmpLayer<iLayerIndex; iTmpLayer++) {
					ModelLayer tmpLayer = getLayer(iTmpLayer);
		
					double dTmpVel = tmpLayer.getVelocity(iIndex, bSrc);
					double dElevation = tmpLayer.getElevation(iIndex, bSrc);
		
					double dUpperElevation;
					if(iTmpLayer == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iTmpLayer-1).getElevation(iIndex, bSrc);
					}
					
					double dPartialDelayTime = 0.0;
					if(tmpLayer.getLayerType() == ModelLayerType.UpholeSurvey) {
						//the Uphole Model interpolator can integrate the path to compute the partial delay time
						if(iTmpLayer != 0) {
							throw new Exception("Uphole survey layer must be the first layer");
						}
						
						dPartialDelayTime = tmpLayer.getPartialDelayTime(iIndex, bSrc, dVelLower);
						
						if(dPartialDelayTime < 0.0) {
							throw new Exception("velocity inversions were found in the interpolated uphole survey");
						}
					}
					else {
						
						double dThickness = dUpperElevation - dElevation;
		
						// A negative thickness (layer above its upper surface) adds no delay time
						// instead of subtracting some.
						if(dThickness < 0.0) {
							dThickness = 0.0;
						}
						
						// Vertical delay time contributed by one overlying layer, in ms:
						// (1000*h/v)*cos(asin(v/Vlower)). For example, h = 10, v = 1000 and Vlower
						// = 2000 give 10 ms * cos(30 deg) = 8.66 ms.
						dPartialDelayTime = (1000.0*dThickness/dTmpVel)*Math.cos(Math.asin(dTmpVel/dVelLower));
					}
					
					dDelayTimeFromUpperLayers += dPartialDelayTime;
				}
		
				// The part of this layer's delay time not used up by the layers above it. Zero or
				// less means the layers above already account for all of it.
				double dRemainingDelayTime = dDelayTime - dDelayTimeFromUpperLayers;
				if(dRemainingDelayTime <= 0.0) {
					//delay time from upper layers is longer than the total delay time
					//move the elevation of this layer up so it is consistent with the minimum thickness requirement
					double dUpperElevation;
					if(iLayerIndex == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iLayerIndex-1).getElevation(iIndex, bSrc);
					}
					// Place the layer exactly one minimum thickness below its upper surface.
					double dElevation = dUpperElevation-dMinimumThickness;
		
					layer.setElevation(iIndex, bSrc, dElevation);
				}
				else {
		
					double dUpperElevation;
					if(iLayerIndex == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iLayerIndex-1).getElevation(iIndex, bSrc);
					}
					
					//compute the Remaining Delay Time is needed:
					if(dVelLower <= dVelUpper) {
						dVelUpper = dVelLower*0.99;  //set the interval velocity to be within 1% of the next lower layer
						layer.setVelocity(iIndex, bSrc, dVelUpper);
					}
					
					// Thickness from the remaining delay time: h = 0.001*T*Vu*Vl/sqrt(Vl^2 -
					// Vu^2). For example, T = 10 ms, Vu = 1000 and Vl = 2000 give sqrt(3e6) =
					// 1732.05, then 1732.05/2e6 = 0.000866, and h = 0.01/0.000866 = 11.55.
					double dThickness = 0.001*dRemainingDelayTime/((Math.sqrt(dVelLower*dVelLower - dVelUpper*dVelUpper))/(dVelUpper*dVelLower));
					double dElevation;
					if(dThickness < dMinimumThickness) {
						//move up the layer
						dThickness = dMinimumThickness;
						
						//make the velocity consistent with the minimum thickness:
						
						double dVal = dVelLower*0.001*dRemainingDelayTime/dMinimumThickness;
						double dNewVelUsingMinThickness = dVelLower/Math.sqrt(dVal*dVal+1.0);
						layer.setVelocity(iIndex, bSrc, dNewVelUsingMinThickness);
						
						//test:
						double dThicknessTest = 0.001*dRemainingDelayTime/((Math.sqrt(dVelLower*dVelLower - dNewVelUsingMinThickness*dNewVelUsingMinThickness))/(dNewVelUsingMinThickness*dVelLower));
						
						double dDiff = dThicknessTest-dMinimumThickness;
						if(dDiff > 0.5)
						{
							throw new Exception("Invalid Velocity using Minimum Thickness");
						}						
					}
					
					dElevation = dUpperElevation - dThickness;
					layer.setElevation(iIndex, bSrc, dElevation);
				}
			}
		}
		catch(Exception error) {
			throw error;
		}
}
	
	/**
	 * @param layer
	 * @param iIndex
	 * @param bSrc
	 * 
	 * @throws Exception
	 * 
	 * The layer may be a refracting layer or a constant thickness layer.
	 * If the layer is a Refracting layer calculate the Refracting layer
	 * velocity given the necessary information to compute the velocity using elevations
	 * and delay times.
	 * 
	 * The velocity, delay time and elevation must have already been computed and set
	 * for the layers above the layer whose velocity is being calculated.
	 */
	public void calculateVelocity(ModelLayer layer, int iIndex, Boolean bSrc, double dMinimumThickness) throws Exception {
		try {
			
			//layer is the layer for which the velocity is to be calculated as well as the elevation and delay time
			//a layer thickness is needed - confirm that it exists or compute it:
			
			int iLayerIndex = layer.getLayerIndex();
			ModelLayerType layerType = layer.getLayerType();
			
			if(layer.getLayerVelocityValid(iIndex, bSrc) == true) {
				return;
			}
		
			if(layerType == ModelLayerType.Base) {
				//no need to determine velocity of base layer
				layer.setLayerVelocityValid(iIndex, bSrc, true);
				return;
			}
	
			if(layerType == ModelLayerType.Free || layerType == ModelLayerType.UpholeSurvey) {
				
				//velocities are constant not computed:
				layer.setLayerVelocityValid(iIndex, bSrc, true);
				return;
			}
			
			if(layerType == ModelLayerType.Refracting) {

				int iIndexUpperLayer = iLayerIndex - 1;
				ModelLayer upperLayer = null;
				ModelLayer lowerLayer = getLayer(iLayerIndex + 1);
				
				if(iIndexUpperLayer >= 0) {
					upperLayer = getLayer(iIndexUpperLayer);
				}

				if(upperLayer != null) {
					//ensure the upper layer elevation has been computed before attempting to compute the elevation for this layer
					calculateElevation(upperLayer, iIndex, bSrc, dMinimumThickness);
				}

				// The refractor velocity below must be resolved first. For a Base layer that call
				// only sets its flag.
				calculateVelocity(lowerLayer, iIndex, bSrc, dMinimumThickness);

				double dVelLower = lowerLayer.getVelocity(iIndex, bSrc);
				
				double dDelayTime = layer.getDelayTime(iIndex, bSrc);

				double dDelayTimeFromUpperLayers = 0.0;
				for(int iTmpLayer=0; iTmpLayer<iLayerIndex; iTmpLayer++) {
					ModelLayer tmpLayer = getLayer(iTmpLayer);

					double dTmpVel = tmpLayer.getVelocity(iIndex, bSrc);
					double dElevation = tmpLayer.getElevation(iIndex, bSrc);

					double dUpperElevation;
					if(iTmpLayer == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iTmpLayer-1).getElevation(iIndex, bSrc);
					}

					double dThickness = dUpperElevation - dElevation;

					// Unlike calculateElevation, an overlying layer thinner than the minimum is an
					// error here and not clamped.
					if(dThickness < dMinimumThickness) {
						throw new Exception("invalid thickness");
					}
					
					double dPartialDelayTime = 0.0;
					if(tmpLayer.getLayerType() == ModelLayerType.UpholeSurvey) {
						//the Uphole Model interpolator can integrate the path to compute the partial delay time
						if(iTmpLayer != 0) {
							throw new Exception("Uphole survey layer must be the first layer");
						}
						
						dPartialDelayTime = tmpLayer.getPartialDelayTime(iIndex, bSrc, dVelLower);
						
						if(dPartialDelayTime < 0.0) {
							throw new Exception("velocity inversions were found in the interpolated uphole survey");
						}
					}
					else {
						dPartialDelayTime = (1000.0*dThickness/dTmpVel)*Math.cos(Math.asin(dTmpVel/dVelLower));
					}
					
					dDelayTimeFromUpperLayers += dPartialDelayTime;
				}

				double dRemainingDelayTime = dDelayTime - dDelayTimeFromUpperLayers;
				// With no delay time left, the layer is put at the minimum thickness and given
				// 99.9% of the lower velocity.
				if(dRemainingDelayTime <= 0.0) {
					//delay time from upper layers is longer than the total delay time - this suggests an invalid model
					//move the elevation of this layer up so it is consistent with the minimum thickness requirement
					double dUpperElevation;
					if(iLayerIndex == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iLayerIndex-1).getElevation(iIndex, bSrc);
					}
					double dElevation = dUpperElevation-dMinimumThickness;

					layer.setElevation(iIndex, bSrc, dElevation);
					layer.setVelocity(iIndex, bSrc, dVelLower*0.999);
				}
				else {

					double dElevation = layer.getElevation(iIndex, bSrc);
					
					double dUpperElevation;
					if(iLayerIndex == 0) {
						dUpperElevation = getSurfaceElevation(iIndex, bSrc);
					}
					else {
						dUpperElevation = getLayer(iLayerIndex-1).getElevation(iIndex, bSrc);
					}
					
					double dThickness = dUpperElevation - dElevation;
					// The layer's own thickness is raised to the minimum before the velocity is
					// fitted to it.
					if(dThickness < dMinimumThickness) {
						//thickness is too small - reset the layer elevation so the thickness is meets the requirement:
						dElevation = dUpperElevation - dMinimumThickness;
						layer.setElevation(iIndex, bSrc, dElevation);
					}
							
					// The grid search fits the velocity to the (possibly adjusted) elevation just
					// stored.
					computeRefractingLayerVelocity(iLayerIndex, iIndex, bSrc, dMinimumThickness, dRemainingDelayTime);
				}
			}
		}
		catch(Exception error) { 
			throw error;
		}
	}

/**
	 * @param iLayer
	 * @param index
	 * @param bSrc
	 * @param dMinThickness
	 * @param dRemainingDelayTime
	 * @throws Exception
	 * 
	 * computeRefractingLayerVelocity - compute the velocity of a refracting layer using the thickness and delay time
	 * information.
	 * 
	 * The following requiremens apply:
	 * Acceptable values of Velocity (V1) are: 10 <= V1 <= 0.99 Vlower 
	 * D = 0.001*T*V1/SQRT(1-(V1/Vlower)^2)
	 * 
	 * T = delay time for the upper layer [milliseconds]
	 * D = thickness of the upper layer
	 * V1 = the refracting layer velocity
	 * Vlower = velocity of the lower layer
	 * 
	 * T, D, and Vlower are known, solve for V1 by an iterative grid search.
	 */
	public void computeRefractingLayerVelocity(int iLayer, int index, Boolean bSrc, double dMinThickness, double dRemainingDelayTime) throws Exception {
		try {
			int nLayers = getLayerCount();
			int iMaxLayerWithElev = nLayers-2;

			// Only layers 0 through count-2 qualify, because the last layer supplies Vlower and
			// has no elevation of its own.
			if(iLayer < 0) {
				throw new Exception("Invalid Layer");
			}
			if(iLayer > iMaxLayerWithElev) {
				throw new Exception("Invalid Layer");
			}

			ModelLayer layer = getLayer(iLayer);
	
			ModelLayer lowerLayer = getLayer(iLayer+1);

			double dVelLower = lowerLayer.getVelocity(index, bSrc);

			//this layer is a Refracting layer, need to compute the velocity
	
			double dElevationUpper;
			if(iLayer == 0) {
				dElevationUpper = getSurfaceElevation(index, bSrc);
			}
			else {
				dElevationUpper = getLayer(iLayer-1).getElevation(index, bSrc);
			}
					
			double desired = layer.getElevation(index, bSrc);
					
			//search velocities between a minimum of 10 and 99% of the lower layer velocity
			double minV0 = 10;
			double maxV0 = 0.99*dVelLower;
			double range = maxV0 - minV0;
			int num = 20;
			double delta = range/((double)num);
			double dVelocity = 1;
			// Iterative grid search for the velocity whose thickness puts the layer at its current
			// elevation. Each pass tries 21 velocities, then narrows the window to the best value
			// plus or minus two steps, clipped to [10, 0.99*Vlower]. With Vlower = 2000 the step
			// goes 98.5, 19.7, 3.94, 0.79, 0.16 over the five passes.
			for(int iter=0; iter<5; iter++) {
				double minError = 1e100;
				double bestV0 = 1.0;
				for(int n=0; n<=num; n++) {
					dVelocity = minV0 + ((double)n*delta);
					//elevation:
					double dThickness = 0.001*dRemainingDelayTime/((Math.sqrt(dVelLower*dVelLower - dVelocity*dVelocity))/(dVelocity*dVelLower));
					double dElevation = dElevationUpper-dThickness;
					double error = Math.abs(desired - dElevation);
					if(error < minError) {
						bestV0 = dVelocity;
						minError = error;
					}
				}
				dVelocity = bestV0;
				minV0 = bestV0 - (2.0*delta);
				minV0 = Math.max(10, minV0);
				maxV0 = bestV0 + (2.0*delta);
				maxV0 = Math.min(0.99*dVelLower, maxV0);
				range = maxV0 - minV0;
				delta = range/((double)num);
			}
			
			double dThickness = 0.001*dRemainingDelayTime/((Math.sqrt(dVelLower*dVelLower - dVelocity*dVelocity))/(dVelocity*dVelLower));
					
			// If the best fit is thinner than allowed, search again for the velocity that places
			// the layer at upper elevation minus the minimum thickness, then store that elevation.
			if(dThickness < dMinThickness) {
				//thickness is too small - reset the layer elevation so the thickness is meets the requirement:
				desired = dElevationUpper - dMinThickness;
				for(int iter=0; iter<5; iter++) {
					double minError = 1e100;
					double bestV0 = 1.0;
					for(int n=0; n<=num; n++) {
						dVelocity = minV0 + ((double)n*delta);
						//elevation:
						dThickness = 0.001*dRemainingDelayTime/((Math.sqrt(dVelLower*dVelLower - dVelocity*dVelocity))/(dVelocity*dVelLower));
						double dElevation = dElevationUpper-dThickness;
						double error = Math.abs(desired - dElevation);
						if(error < minError) {
							bestV0 = dVelocity;
							minError = error;
						}
					}
					dVelocity = bestV0;
					minV0 = bestV0 - (2.0*delta);
					minV0 = Math.max(10, minV0);
					maxV0 = bestV0 + (2.0*delta);
					maxV0 = Math.min(0.99*dVelLower, maxV0);
					range = maxV0 - minV0;
					delta = range/((double)num);
				}
				
				layer.setElevation(index, bSrc, desired);
			}
	
			layer.setVelocity(index, bSrc, dVelocity);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			// The error is both logged and rethrown, so callers see it too.
			throw ex;
		}
	}

	/**
	 * @param dMinimumThickness
	 * 
	 * Loop through each layer and value determining if the layer velocity and/or elevation is valid.
	 * If the vel/elev is invalid then calculate the value.
	 */
	public void buildModel(double dMinimumThickness) {
		try {
			int nLayers = _layers.size();
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();

			for(int iLayer=0; iLayer<nLayers; iLayer++) {
				ModelLayer layer = _layers.get(iLayer);
				ModelLayerType layerType = layer.getLayerType();

				//(1) Flag each Refracting layer as having invalid elevations and velocities
				//unless they were imported. Flag Base, Free and Uphole layers as having valid velocity 
				for(int iSrc=0; iSrc<nSrc; iSrc++) {
					if(layerType == ModelLayerType.Base) {
						layer.setLayerDelayTimeValid(iSrc, true, false);
						layer.setLayerElevationValid(iSrc, true, false);
						layer.setLayerVelocityValid(iSrc, true, true);
					}
					else if(layerType == ModelLayerType.Free) {
						layer.setLayerDelayTimeValid(iSrc, true, false);
						layer.setLayerElevationValid(iSrc, true, false);
						layer.setLayerVelocityValid(iSrc, true, true);
					}
					else if(layerType == ModelLayerType.UpholeSurvey) {
						layer.setLayerDelayTimeValid(iSrc, true, false);
						layer.setLayerElevationValid(iSrc, true, false);
						layer.setLayerVelocityValid(iSrc, true, true);
					}
					else if(layerType == ModelLayerType.Refracting) {
						layer.setLayerDelayTimeValid(iSrc, true, true);
						layer.setLayerElevationValid(iSrc, true, false);
						layer.setLayerVelocityValid(iSrc, true, false);
						
						if(layer.getImportElevationData() == true) {
							layer.setLayerElevationValid(iSrc, true, true);
						}
						if(layer.getImportVelocityData() == true) {
							layer.setLayerVelocityValid(iSrc, true, true);
						}
					}
				}
				for(int iRec=0; iRec<nRec; iRec++) {
					if(layerType == ModelLayerType.Base) {
						layer.setLayerDelayTimeValid(iRec, false, false);
						layer.setLayerElevationValid(iRec, false, false);
						layer.setLayerVelocityValid(iRec, false, true);
					}
					else if(layerType == ModelLayerType.Free) {
						layer.setLayerDelayTimeValid(iRec, false, false);
						layer.setLayerElevationValid(iRec, false, false);
						layer.setLayerVelocityValid(iRec, false, true);
					}
					else if(layerType == ModelLayerType.UpholeSurvey) {
						layer.setLayerDelayTimeValid(iRec, false, false);
						layer.setLayerElevationValid(iRec, false, false);
						layer.setLayerVelocityValid(iRec, false, true);
					}
					else if(layerType == ModelLayerType.Refracting) {
						layer.setLayerDelayTimeValid(iRec, false, true);
						layer.setLayerElevationValid(iRec, false, false);
						layer.setLayerVelocityValid(iRec, false, false);
						
						if(layer.getImportElevationData() == true) {
							layer.setLayerElevationValid(iRec, false, true);
						}
						if(layer.getImportVelocityData() == true) {
							layer.setLayerVelocityValid(iRec, false, true);
						}
					}
				}
			}
			// A single layer has no neighbour to derive anything from.
			if(nLayers == 1) {
				//nothing to do (either a base layer or a free layer
				return;
			}
			//
			// to determine velocity means determining elevation (for the layer above) first
			//
	
			//Loop through each shot and receiver and confirm that the elevations and velocities are calculated:
			//(2) Loop through each of the model layers.
			for(int iLayer=0; iLayer<nLayers; iLayer++) {
				ModelLayer layer = getLayer(iLayer);
	
				ModelLayerType mlt = layer.getLayerType();
	
				if(mlt == ModelLayerType.Free) {
					for (int iSrc=0; iSrc<nSrc; iSrc++) {
						calculateElevation(layer, iSrc, true, dMinimumThickness);
					}
					for (int iRec = 0; iRec < nRec; iRec++) {
						calculateElevation(layer, iRec, false, dMinimumThickness);
					}
				}
				if(mlt == ModelLayerType.UpholeSurvey) {
					for (int iSrc=0; iSrc<nSrc; iSrc++) {
						calculateElevation(layer, iSrc, true, dMinimumThickness);
					}
					for (int iRec = 0; iRec < nRec; iRec++) {
						calculateElevation(layer, iRec, false, dMinimumThickness);
					}
				}
				
				if(mlt == ModelLayerType.Refracting) {
					//have the elevations been provided?
					if(layer.getImportElevationData() == true)
					{
						//calculate the velocities from the elevations provided
						for (int iSrc=0; iSrc<nSrc; iSrc++) {
							calculateVelocity(layer, iSrc, true, dMinimumThickness);
						}
						for (int iRec = 0; iRec < nRec; iRec++) {
							calculateVelocity(layer, iRec, false, dMinimumThickness);
						}
					}		
					if(layer.getImportVelocityData() == true)
					{
						//calculate the elevations based on the velocities provided:
						for (int iSrc=0; iSrc<nSrc; iSrc++) {
							calculateElevation(layer, iSrc, true, dMinimumThickness);
						}
						for (int iRec = 0; iRec < nRec; iRec++) {
							calculateElevation(layer, iRec, false, dMinimumThickness);
						}
					}
				}
			}
			// Thickness depends on the final elevations, so it is refreshed last. Any exception
			// above is logged and ends the build without rethrowing.
			calculateThickness();
		
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param iIndex
	 * @param bSrc
	 * @return
	 * @throws Exception
	 */
	public double getSurfaceElevation(int iIndex, Boolean bSrc) throws Exception {
		double dSurfaceElevation = 0.0;
		// Both model elevation columns must exist to use the model tables. Otherwise the project
		// shot and receiver tables are read, and their column index is looked up once and cached.
		if(_iColumnSrcElevation >= 0 && _iColumnRecElevation >= 0) {
			if(bSrc == true) {
				int iSrcElevationColumn = getShotElevationColumn();
				dSurfaceElevation = _srcTable.getDouble(iIndex, iSrcElevationColumn);
			}
			else {
				int iRecElevationColumn = getRecElevationColumn();
				dSurfaceElevation = _recTable.getDouble(iIndex, iRecElevationColumn);
			}
		}
		else {
			if(_iColumnGeometrySrcElevation < 0) {
				_iColumnGeometrySrcElevation = RefractionStaticsProject.singleton().shotTable().column_indexOfColumn("Elevation");
			}
			if(_iColumnGeometryRecElevation < 0) {
				_iColumnGeometryRecElevation = RefractionStaticsProject.singleton().receiverTable().column_indexOfColumn("Elevation");
			}
			if(bSrc == true) {
				dSurfaceElevation = RefractionStaticsProject.singleton().shotTable().getDouble(iIndex, _iColumnGeometrySrcElevation);
			}
			else {
				dSurfaceElevation = RefractionStaticsProject.singleton().receiverTable().getDouble(iIndex, _iColumnGeometryRecElevation);
			}
		}
		
		return dSurfaceElevation;
	}
	
	/**
	 * @param iIndex
	 * @param bSrc
	 * @return
	 * @throws Exception
	 */
	public double getGeometryEasting(int iIndex, Boolean bSrc) throws Exception {
		double dEasting = 0.0;
		// Same fallback rule as getSurfaceElevation: model tables when both columns exist, project
		// tables otherwise.
		if(_iColumnSrcEasting >= 0 && _iColumnRecEasting >= 0) {
			if(bSrc == true) {
				int iSrcEastingColumn = _iColumnSrcEasting;
				dEasting = _srcTable.getDouble(iIndex, iSrcEastingColumn);
			}
			else {
				int iRecEastingColumn = _iColumnRecEasting;
				dEasting = _recTable.getDouble(iIndex, iRecEastingColumn);
			}
		}
		else {
			if(_iColumnGeometrySrcEasting < 0) {
				_iColumnGeometrySrcEasting = RefractionStaticsProject.singleton().shotTable().column_indexOfColumn("Easting");
			}
			if(_iColumnGeometryRecEasting < 0) {
				_iColumnGeometryRecEasting = RefractionStaticsProject.singleton().receiverTable().column_indexOfColumn("Easting");
			}
			if(bSrc == true) {
				dEasting = RefractionStaticsProject.singleton().shotTable().getDouble(iIndex, _iColumnGeometrySrcEasting);
			}
			else {
				dEasting = RefractionStaticsProject.singleton().receiverTable().getDouble(iIndex, _iColumnGeometryRecEasting);
			}
		}
		
		return dEasting;
	}
	
	/**
	 * @param iIndex
	 * @param bSrc
	 * @return
	 * @throws Exception
	 */
	public double getGeometryNorthing(int iIndex, Boolean bSrc) throws Exception {
		double dNorthing = 0.0;
		// Same fallback rule as getGeometryEasting, applied to Northing.
		if(_iColumnSrcNorthing >= 0 && _iColumnRecNorthing >= 0) {
			if(bSrc == true) {
				int iSrcEastingColumn = _iColumnSrcNorthing;
				dNorthing = _srcTable.getDouble(iIndex, iSrcEastingColumn);
			}
			else {
				int iRecEastingColumn = _iColumnRecNorthing;
				dNorthing = _recTable.getDouble(iIndex, iRecEastingColumn);
			}
		}
		else {
			if(_iColumnGeometrySrcNorthing < 0) {
				_iColumnGeometrySrcNorthing = RefractionStaticsProject.singleton().shotTable().column_indexOfColumn("Northing");
			}
			if(_iColumnGeometryRecNorthing < 0) {
				_iColumnGeometryRecNorthing = RefractionStaticsProject.singleton().receiverTable().column_indexOfColumn("Northing");
			}
			if(bSrc == true) {
				dNorthing = RefractionStaticsProject.singleton().shotTable().getDouble(iIndex, _iColumnGeometrySrcNorthing);
			}
			else {
				dNorthing = RefractionStaticsProject.singleton().receiverTable().getDouble(iIndex, _iColumnGeometryRecNorthing);
			}
		}
		
		return dNorthing;
	}
	
	/**
	 * @param colName
	 * @param value
	 */
	public void setColumnValue_Double(String colName, double value) {
		try {
			confirmColumn(colName, DataType.Double);
	
			int index;
	
			index = getSourceTable().column_indexOfColumn(colName);
			getSourceTable().column_setToValue(index, value);
	
			index = getReceiverTable().column_indexOfColumn(colName);
			getReceiverTable().column_setToValue(index, value);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param colName
	 * @param type
	 */
	public void confirmColumn(String colName, DataType type) {
		try
		{
			boolean needReload = false;
			// The in-memory tables are reloaded if the column was missing in the database or in
			// either table, so indices looked up after this call exist.
			if(geometryDatabase().columnExists("Shot", colName) == false) {
				needReload = true;
				geometryDatabase().addColumn("Shot", colName, type);
			}
			if(geometryDatabase().columnExists("Receiver", colName) == false) {
				needReload = true;
				geometryDatabase().addColumn("Receiver", colName, type);
			}
			
			if(getSourceTable().column_exists(colName) == false) {
				needReload = true;
			}
			if(getReceiverTable().column_exists(colName) == false) {
				needReload = true;
			}
			if(needReload == true) {
				reloadAllData();
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param columnName
	 * @param minValidValue
	 * @param smoothRadius
	 * @param polyUsage
	 * @throws Exception
	 */
	public void smoothColumn(String columnName, double minValidValue, double smoothRadius, PolygonUsage polyUsage) throws Exception {
		try {
			// The smoothing grid cell is a tenth of the radius; a radius of 500 gives 50.
			// Receivers are written before shots.
			double smoothGridSize = smoothRadius/10.0;
			
			ProjectGridAnalyzer gridAnalysis = new ProjectGridAnalyzer(smoothGridSize);
			gridAnalysis.prepareForInterpolation(columnName, (float)minValidValue, false, "", getSourceTable(), getReceiverTable());
			gridAnalysis.smooth(polyUsage, smoothRadius);
			
			gridAnalysis.fromGridToTable(columnName, getReceiverTable(), polyUsage);
			geometryDatabase().writeColumnContentsToDatabase(getReceiverTable(), columnName);
			
			gridAnalysis.fromGridToTable(columnName, getSourceTable(), polyUsage);
			geometryDatabase().writeColumnContentsToDatabase(getSourceTable(), columnName);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * @param columnName
	 * @param min
	 * @param max
	 * @return
	 * @throws Exception
	 */
	public double computeAverage(String columnName, double min, double max) throws Exception {
		double sum, count;
		try
		{
			sum = 0.0;
			// The count starts just above zero so an empty selection returns 0 instead of dividing
			// by zero. For example, values 1000 and 2000 give 3000/2.00001, about 1499.99.
			count = 0.00001;
	
			Table_Abstract table = getReceiverTable();
			int indexDead = -9999;
			// Killed rows are skipped only when a Killed column exists. Values are kept when min
			// <= v <= max, and receivers and shots are averaged together.
			if(table.column_exists("Killed")) {
				indexDead = table.column_indexOfColumn("Killed");
			}
			int indexV = table.column_indexOfColumn(columnName);
			for(int row=0; row<table.row_count(); row++) {
				boolean dead=false;
				if(indexDead >= 0) {
					dead = table.getBool(row, indexDead);
				}
				if(dead == false) {
					double v = table.getDouble(row, indexV);
					if(v>=min && v<=max) {
						sum += v;
						count += 1.0;
					}
				}
			}
	
			table = getSourceTable();
			indexDead = -9999;
			if(table.column_exists("Killed")) {
				indexDead = table.column_indexOfColumn("Killed");
			}
			indexV = table.column_indexOfColumn(columnName);
			for(int row=0; row<table.row_count(); row++) {
				boolean dead = false;
				if(indexDead >= 0) {
					dead = table.getBool(row, indexDead);
				}
				if(dead == false) {
					double v = table.getDouble(row, indexV);
					
					if(v>=min && v<=max) {
						sum += v;
						count += 1.0;
					}
				}
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return 0.0;
		}
	
		return sum / count;
	}
	
	/**
	 * using the position information for the InteractiveModel (as loaded), copy
	 * the data in sModelColumnName to the RefractionStatics Project database column
	 * sDatabaseColumnName. Create a new database column in the project database as
	 * necessary.
	 * Also request that a the application version of each database column matches
	 * the database version (reload).
	 * 
	 * @param sModelColumnName
	 * @param sDatabaseColumnName
	 */
	public void writeColumnToRefractionProject(String sModelColumnName, String sDatabaseColumnName) {
		try
		{
			Table_Abstract srcTable = getSourceTable();
			Table_Abstract recTable = getReceiverTable();
			
			// The project column is created with default 0.0 and the project reloaded before its
			// index is looked up.
			RefractionStaticsProject.singleton().geometryDatabase().confirmColumn_Double("Shot", sDatabaseColumnName, 0.0);
			RefractionStaticsProject.singleton().geometryDatabase().confirmColumn_Double("Receiver", sDatabaseColumnName, 0.0);
			
			//reload the RefractionStatics tables so the tables that were saved to the database will now be used in the application.
			RefractionStaticsProject.singleton().reloadAllData();
			
			Table_Abstract projectSrcTable = RefractionStaticsProject.singleton().shotTable();
			Table_Abstract projectRecTable = RefractionStaticsProject.singleton().receiverTable();

			int nSrc = srcTable.row_count();
			int nRec = recTable.row_count();
			
			if(srcTable.column_exists(sModelColumnName) == false) {
				throw new Exception("Columnn does not exist in model source table : " + sModelColumnName);
			}
			if(recTable.column_exists(sModelColumnName) == false) {
				throw new Exception("Columnn does not exist in model receiver table : " + sModelColumnName);
			}
			
			int iColumnSrc = srcTable.column_indexOfColumn(sModelColumnName);
			int iColumnRec = recTable.column_indexOfColumn(sModelColumnName);
			
			int iColumnProjectSrc = projectSrcTable.column_indexOfColumn(sDatabaseColumnName);
			int iColumnProjectRec = projectRecTable.column_indexOfColumn(sDatabaseColumnName);
			
			// Values are copied by row position, so model and project tables must have the same
			// row counts.
			if(projectSrcTable.row_count() != nSrc) {
				throw new Exception("source table row count mismatch");
			}
			if(projectRecTable.row_count() != nRec) {
				throw new Exception("reciever table row count mismatch");
			}
			
			//copy the values from the model to the Refraction Statics project:
			for(int iSrc=0; iSrc<nSrc; iSrc++) {
				double dVal = srcTable.getDouble(iSrc, iColumnSrc);
				projectSrcTable.putDouble(iSrc, iColumnProjectSrc, dVal);
			}
			for(int iRec=0; iRec<nRec; iRec++) {
				double dVal = recTable.getDouble(iRec, iColumnRec);
				projectRecTable.putDouble(iRec, iColumnProjectRec, dVal);
			}
			
			//Write the data to the project geometry database:
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(projectSrcTable, sDatabaseColumnName);
			RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(projectRecTable, sDatabaseColumnName);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Reload data into memory after changes to database
	 */
	public void reloadAllData() throws Exception {
		try {
			// Each loader logs its own errors, so a failed reload leaves the previous table in
			// place.
			loadReceiverTableFromMemoryDatabase();
			loadShotTableFromMemoryDatabase();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * loadReceiverTableFromMemoryDatabase: 
	 */
	public void loadReceiverTableFromMemoryDatabase() {
		try {
			// Reloading also makes sure the standard Killed, Polarity, TimeShift and Flag columns
			// exist; the shot table adds PatternShiftTotal.
			_geometryConn.confirmColumn_Bool("Receiver", "Killed", false);
			_geometryConn.confirmColumn_Double("Receiver", "Polarity", 1.0);
			_geometryConn.confirmColumn_Double("Receiver", "TimeShift", 0.0);
			_geometryConn.confirmColumn_Int("Receiver", "Flag", 0);
	
			_recTable = _geometryConn.extractTableDataUsingQuery("Receiver", "SELECT * FROM Receiver", 0);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * loadShotTableFromMemoryDatabase: 
	 */
	public void loadShotTableFromMemoryDatabase() {
		try {
			_geometryConn.confirmColumn_Bool("Shot", "Killed", false);
			_geometryConn.confirmColumn_Double("Shot", "Polarity", 1.0);
			_geometryConn.confirmColumn_Double("Shot", "TimeShift", 0.0);
			_geometryConn.confirmColumn_Int("Shot", "PatternShiftTotal", 0);
	
			_geometryConn.confirmColumn_Int("Shot", "Flag", 0);
	
			_srcTable = _geometryConn.extractTableDataUsingQuery("Shot", "SELECT * FROM Shot", 0);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * @return
	 */
	public ArrayList<String> getStaticsVersions(){ 
		ArrayList<String> versions = new ArrayList<String>();
		
		try {
			ArrayList<String> columns = getSourceTable().column_listOfNames();
			for(int i=0; i<columns.size(); i++) {
				String sColumn = columns.get(i);
				// A version is any column whose name contains STATICS_ (case-sensitive) and that
				// exists in both tables.
				if(sColumn.contains("STATICS_")) {
					if(getReceiverTable().column_exists(sColumn) == true) {
						versions.add(sColumn);
					}
				}
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return versions;
	}
	
	/**
	 * shiftColumnValue_Double: This method will shift each value in the specified column by
	 * the specified amount (positive or negative).
	 * 
	 * @param colName
	 * @param shift
	 */
	public void shiftColumnValue_Double(String colName, double shift) {
		try {
			Table_Abstract table;
			int index;
			int row;
	
			table = getReceiverTable();
			index = table.column_indexOfColumn(colName);
			// Only the in-memory tables are shifted here; nothing is written to the geometry
			// database.
			for(row=0; row<table.row_count(); row++) {
				double v = table.getDouble(row, index);
				table.putDouble(row, index, v + shift);
			}
	
			table = getSourceTable();
			index = table.column_indexOfColumn(colName);
			for(row=0; row<table.row_count(); row++) {
				double v = table.getDouble(row, index);
				table.putDouble(row, index, v + shift);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param table
	 * @param dElevation
	 * @param bSrc
	 */
	void fillVelocityAtElevation(Table_Abstract table, double dElevation, boolean bSrc) {
		try {
			if(table.column_exists("VelAtElevation") == false) {
				table.column_append("VelAtElevation", DataType.Double);
			}
			int iColumn = table.column_indexOfColumn("VelAtElevation");
			int iX = table.column_indexOfColumn("Easting");
			int iY = table.column_indexOfColumn("Northing");
			int iZ = table.column_indexOfColumn("Elevation");
	
			int nLayers = getLayerCount();
			float[] fDepths = new float[1];
			float[] fVelsAtDepth = new float[1];
	
			// The plotted table leaves out killed rows; walk the model table alongside it to
			// find the station index of each plotted row.
			Table_Abstract fullTable = bSrc ? getSourceTable() : getReceiverTable();
			int iKilled = fullTable.column_indexOfColumn("Killed");
			int iStation = -1;
	
			int nRows = table.row_count();
			for(int i=0; i<nRows; i++)
			{
				do {
					iStation++;
				} while(fullTable.getBool(iStation, iKilled));
				double x = table.getDouble(i, iX);
				double y = table.getDouble(i, iY);
				double dSurfaceElevation = table.getDouble(i, iZ);
				
				boolean bFoundVel = false;
				double dVel = 0.0;
				// Depth below the surface is clamped at zero for elevations above the surface.
				float fDepth = (float)(dSurfaceElevation-dElevation);
				if(fDepth < 0.0f) {
					fDepth = 0.0f;
				}
				fDepths[0] = fDepth;
				
				// Layers are searched from the top, skipping the last. The first layer whose
				// bottom lies at or below the target elevation supplies the velocity; if none
				// does, the last layer's velocity is used. The matching station index is the
				// layer data index.
				for(int iLayer=0; iLayer<nLayers-1; iLayer++) {
					ModelLayer layer = getLayer(iLayer);
					double dTmpElev = layer.getElevation(iStation, bSrc);
					if(dElevation >= dTmpElev) {
						//assign the velocity from this layer
						if(layer.getLayerType() == ModelLayerType.UpholeSurvey) {
							//retrieve velocity from the uphole survey interpolator:
							UpholeModel upholeModel = layer.getUpholeModel();
							// The uphole depth interpolator is built on first use, at a 0.5 depth
							// step down to the survey's maximum depth.
							if(upholeModel.getInterpolationMaxDepth() <= 0.0) {
								//need to create the depth interpolator
								upholeModel.interpolateVelocities(0.5, upholeModel.getMaxDepth());
							}
							upholeModel.getInterpolatedVelocity(x, y, dSurfaceElevation, fDepths, fVelsAtDepth);
							bFoundVel = true;
							dVel = fVelsAtDepth[0];
						}
						else {
							bFoundVel = true;
							dVel = layer.getVelocity(iStation, bSrc);
						}
					}
					
					if(bFoundVel == true) {
						break;
					}
				}
				
				if(bFoundVel == false) {
					//assign the velocity at the bottom layer:
					ModelLayer lastLayer = getLayer(nLayers-1);
					dVel = lastLayer.getVelocity(iStation, bSrc);
				}
				table.putDouble(i, iColumn, dVel);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * loadGeomPO: creates a paintable object for a column of the shot or receiver table,
	 * or for the velocity at the given elevation.
	 * 
	 * @param tableName
	 * @param colName
	 * @param dElevation 
	 * @param bUseElevation
	 * @return
	 */
	public Java2D_Paintable_Table loadGeomPO(String tableName, String colName, double dElevation, boolean bUseElevation) {
		try {
			if (_geometryConn == null) {
				return null;
			}
			// Selects Easting, Northing, the requested column and the table's ID column, leaving
			// out killed rows.
			String sql = String.format("SELECT Easting, Northing, %s, %sID FROM %s WHERE KILLED = FALSE", colName, tableName, tableName);
	
			// Create a paintable object, set default drawing parameters
			Table_Abstract table = geometryDatabase().extractTableDataUsingQuery(tableName, sql, Pecos.MaxQueryRowCount);
			
			boolean bSrc;
			// With bUseElevation the plotted column is replaced by the computed velocity at
			// dElevation.
			if(bUseElevation == true) {
				bSrc = tableName.equals("Shot");
				fillVelocityAtElevation(table, dElevation, bSrc);
				colName = "VelAtElevation";
			}
			
			Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
			painter.setTable(table); // Associate data table with this object
			painter.setAxisX("Easting");
			painter.setAxisY("Northing");
			painter.setAxisC(colName); //shot or receiver column to be plotted
			painter.UseColorScale = true;
			painter.FixedColor = Color.BLACK;
			painter.Size_Pixel = 3;
			painter.Symbol = Java2D_PointSymbol.FilledSquare;
			painter.Size_UsePixel = false;
			// Symbol size is in world units, 80 for feet and 25 otherwise.
			if(RefractionStaticsProject.singleton().units_feet()) {
				painter.Size_World = 80.0;
			}
			else {
				painter.Size_World = 25.0;
			}
			return painter;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * @param modInfo
	 * @param columnName
	 * @throws Exception
	 */
	protected void modifyColumn(DelayTimeModel_ModInfo modInfo, String columnName) throws Exception {
		try {
			Table_Abstract shotTable = getSourceTable();
			Table_Abstract recTable = getReceiverTable();
			IDatabaseConnection database = geometryDatabase(); 
	
			// Methods are compared without regard to case, and each check is independent, so only
			// the matching method is applied.
			if (modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_PolygonEdit)) {
				if (modInfo.CutInside) {
					Tools_RefractionStaticsProject.cutAndRepairUsingPolygon(columnName, PolygonUsage.Inside, shotTable, recTable, database);
				} else {
					Tools_RefractionStaticsProject.cutAndRepairUsingPolygon(columnName, PolygonUsage.Outside, shotTable, recTable, database);
				}
			}
	
			if (modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_GridSmooth)) {
				if (modInfo.SmoothUseWeight == false) {
					Tools_RefractionStaticsProject.smoothColumn(columnName, -999999.0, modInfo.SmoothRadius, modInfo.SmoothPolygon, shotTable, recTable, database);
				} else {
					Tools_RefractionStaticsProject.smoothColumn(columnName, -999999.0, modInfo.SmoothRadius, modInfo.SmoothPolygon, modInfo.SmoothColumn, shotTable, recTable, database);
				}
			}			
			
			if (modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_Clip)) {
				Tools_RefractionStaticsProject.clipColumn(columnName, modInfo.ClipMin, modInfo.ClipMax, modInfo.ClipPolygon, shotTable, recTable, database);
			}
			
			if (modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_Constant)) {
				Tools_RefractionStaticsProject.setColumnToConstant(columnName, modInfo.ConstantValue, modInfo.ConstantPolygon, shotTable, recTable, database);
			}
			
			if (modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_ImportColumn)) {
				Tools_RefractionStaticsProject.copyColumn(modInfo.ImportColumn, columnName, true, true, shotTable, recTable, database);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * @param layer
	 * @param index
	 * @param bSrc
	 * @param dMinThickness
	 * @throws Exception
	 */
	void enforceMinimumThickness(ModelLayer layer, int index, Boolean bSrc, double dMinThickness) throws Exception {
		try
		{
			int iLayerIndex = layer.getLayerIndex();
			
			double dElevation = layer.getElevation(index, bSrc);
			
			double dUpperElevation;
			if(iLayerIndex == 0) {
				//use the surface elevation
				dUpperElevation = getSurfaceElevation(index, bSrc);
			}
			else {
				dUpperElevation = getLayer(iLayerIndex-1).getElevation(index, bSrc);
			}

			double dThickness = dUpperElevation - dElevation;
			// Move the elevation down to exactly one minimum thickness below the upper surface.
			// For example, upper 100, elevation 98 and minimum 5 give 95.
			if(dThickness < dMinThickness) {
				dElevation = dUpperElevation - dMinThickness;
				layer.setElevation(index, bSrc, dElevation);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param layer
	 * @param dMinimumThickness
	 * @throws Exception
	 */
	void enforceMinimumThickness(ModelLayer layer, double dMinimumThickness) throws Exception {
		try
		{
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			for (int i = 0; i < nSrc; i++) {
				enforceMinimumThickness(layer, i, true, dMinimumThickness);
			}
			for (int i = 0; i < nRec; i++) {
				enforceMinimumThickness(layer, i, false, dMinimumThickness);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param layer
	 * @param dMinimumThickness
	 * @throws Exception
	 */
	void calculateVelocity(ModelLayer layer, double dMinimumThickness) throws Exception {
		try
		{

			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			for (int i = 0; i < nSrc; i++) {
				calculateVelocity(layer, i, true, dMinimumThickness);
			}
			for (int i = 0; i < nRec; i++) {
				calculateVelocity(layer, i, false, dMinimumThickness);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param layer
	 * @param dMinimumThickness
	 * @throws Exception
	 */
	void calculateElevation(ModelLayer layer, double dMinimumThickness) throws Exception {
		try
		{
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			for (int i = 0; i < nSrc; i++) {
				calculateElevation(layer, i, true, dMinimumThickness);
			}
			for (int i = 0; i < nRec; i++) {
				calculateElevation(layer, i, false, dMinimumThickness);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param layer
	 * @throws Exception
	 */
	void invalidateVelocity(ModelLayer layer) throws Exception {
		try
		{
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			for (int i = 0; i < nSrc; i++) {
				layer.setLayerVelocityValid(i, true, false);
			}
			for (int i = 0; i < nRec; i++) {
				layer.setLayerVelocityValid(i, false, false);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param layer
	 * @throws Exception
	 */
	void invalidateElevation(ModelLayer layer) throws Exception {
		try
		{
			int nSrc = getSourceCount();
			int nRec = getReceiverCount();
			
			for (int i = 0; i < nSrc; i++) {
				layer.setLayerElevationValid(i, true, false);
			}
			for (int i = 0; i < nRec; i++) {
				layer.setLayerElevationValid(i, false, false);
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * @param modInfo
	 * @param layer
	 * @param md
	 * @param dMinimumThickness
	 */
	public void performRequestedMods(DelayTimeModel_ModInfo modInfo, ModelLayer layer, ModelData md, double dMinimumThickness) {
		try
		{
				int iLayer = layer.getLayerIndex();
				LayerDataType dt = md.getLayerDataType();
				String sColumnName = getColumnName(iLayer, dt);
				
				int nLayers = getLayerCount();
				
				modifyColumn(modInfo, sColumnName);

				// After an elevation edit the layer is pushed to the minimum thickness. Velocities
				// are then refitted upward through contiguous Refracting layers, and elevations
				// recomputed downward until a non-refracting layer or the last layer.
				if(dt == LayerDataType.Elevation) {
					//validate the elevations - make the minimum thickness conform to the input specification:
					enforceMinimumThickness(layer, dMinimumThickness);
					
					//recalculate the velocity for this layer and one or more layers above until reaching a free or uphole layer:
					for(int iTmpLayer=iLayer; iTmpLayer>=0; iTmpLayer--) {
						ModelLayer tmpLayer = getLayer(iTmpLayer);
						ModelLayerType tmpLayerType = tmpLayer.getLayerType();
						if(tmpLayerType == ModelLayerType.Free || tmpLayerType == ModelLayerType.UpholeSurvey) {
							break;
						}
						if(tmpLayerType == ModelLayerType.Refracting) {
							// Flags are cleared first because the calculate methods return early
							// on values marked valid.
							invalidateVelocity(tmpLayer);
							calculateVelocity(tmpLayer, dMinimumThickness);
						}
					}
					
					//invalidate the elevation for one or more layers below the current layer:
					for(int iTmpLayer=iLayer+1; iTmpLayer<nLayers-1; iTmpLayer++) {
						ModelLayer tmpLayer = getLayer(iTmpLayer);
						ModelLayerType tmpLayerType = tmpLayer.getLayerType();
						if(tmpLayerType == ModelLayerType.Free || tmpLayerType == ModelLayerType.Base || tmpLayerType == ModelLayerType.UpholeSurvey) {
							break;
						}
						if(tmpLayerType == ModelLayerType.Refracting) {
							invalidateElevation(tmpLayer);
							calculateElevation(tmpLayer, dMinimumThickness);
						}
					}
				}
				
				// After a velocity edit this layer's elevation is recomputed, then velocities
				// above and elevations below, following the same stopping rules.
				if(dt == LayerDataType.Velocity) {
					//recalculate the elevation of this layer if it is a refracting layer:
					if(layer.getLayerType() == ModelLayerType.Refracting) {
						invalidateElevation(layer);
						calculateElevation(layer, dMinimumThickness);
					}
					
					//invalidate the velocity for one or more layers above the current layer:
					for(int iTmpLayer=iLayer-1; iTmpLayer>=0; iTmpLayer--) {
						ModelLayer tmpLayer = getLayer(iTmpLayer);
						ModelLayerType tmpLayerType = tmpLayer.getLayerType();
						if(tmpLayerType == ModelLayerType.Free || tmpLayerType == ModelLayerType.UpholeSurvey) {
							break;
						}
						if(tmpLayerType == ModelLayerType.Refracting) {
							invalidateVelocity(tmpLayer);
							calculateVelocity(tmpLayer, dMinimumThickness);
						}
					}
					
					//loop through one or more layers below the current layer
					for(int iTmpLayer=iLayer+1; iTmpLayer<nLayers-1; iTmpLayer++) {
						ModelLayer tmpLayer = getLayer(iTmpLayer);
						ModelLayerType tmpLayerType = tmpLayer.getLayerType();
						if(tmpLayerType == ModelLayerType.Free || tmpLayerType == ModelLayerType.Base || tmpLayerType == ModelLayerType.UpholeSurvey) {
							break;
						}
						if(tmpLayerType == ModelLayerType.Refracting) {
							invalidateElevation(tmpLayer);
							calculateElevation(tmpLayer, dMinimumThickness);
						}
					}
				}
				calculateThickness();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
}
