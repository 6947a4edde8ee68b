/*
 * Holds one layer of an interactive refraction model as four ModelData series (elevation,
 * velocity, delay time, thickness), each with per-shot and per-receiver values, plus per-station
 * validity flags for elevation, velocity and delay time. The layer type decides which data types
 * are valid, importable and displayed, and which validity flags start true. The guarded getters
 * throw when a station's flag is false, and the setters write through ModelData and then raise
 * that flag. The parent model is registered as a property-change listener and receives "LayerType"
 * events; upper and lower layer lookups go back through the parent by index. For uphole-survey
 * layers, getPartialDelayTime integrates delay time from a sampled uphole velocity profile.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeModel;

import java.util.ArrayList;

public class ModelLayer
{
	/**
	 * Sizes the station arrays from the project's shot and receiver tables and starts every flag
	 * false, so guarded getters throw until a setter runs. The layer index stays -1, which
	 * toString reports as load data. Any exception is recorded in ExceptionMonitor and swallowed,
	 * which can leave the object partly built.
	 */
	public ModelLayer(ModelLayerType layerType, InteractiveModel model)
	{	 
		try
		{
			_layerType = layerType;
			_parentModel = model;
			
			if ( _parentModel != null )
				addPropertyChangedListener(_parentModel);
	
			// The slot order 0 elevation, 1 velocity, 2 delay time, 3 thickness is relied on by
			// getModelData and every accessor below.
			_modelData[0] = new ModelData(LayerDataType.Elevation, _parentModel, this);
			_modelData[1] = new ModelData(LayerDataType.Velocity, _parentModel, this);
			_modelData[2] = new ModelData(LayerDataType.DelayTime, _parentModel, this);	
			_modelData[3] = new ModelData(LayerDataType.Thickness, _parentModel, this);
			// Must run after _layerType is assigned, because the valid type arrays are chosen from
			// it.
			initializeLayerTypes();
			int nSrc = RefractionStaticsProject.singleton().shotTable().row_count();
			int nRec = RefractionStaticsProject.singleton().receiverTable().row_count();
			_delayTimeSumShot = new double[nSrc];
			_delayTimeSumRec = new double[nRec];
			
			_thicknessShot = new double[nSrc];
			_thicknessRec = new double[nRec];

			_bLayerVelocityValidShot = new boolean[nSrc];
			_bLayerVelocityValidRec = new boolean[nRec];
			
			_bLayerElevationValidShot = new boolean[nSrc];
			_bLayerElevationValidRec = new boolean[nRec];
			
			_bLayerDelayTimeValidShot = new boolean[nSrc];
			_bLayerDelayTimeValidRec = new boolean[nRec];

			for ( int i=0; i<nSrc; i++)
			{
				_bLayerVelocityValidShot[i] = false;
				_bLayerElevationValidShot[i] = false;
				_bLayerDelayTimeValidShot[i] = false;
			}
			for ( int i=0; i<nRec; i++)
			{
				_bLayerVelocityValidRec[i] = false;
				_bLayerElevationValidRec[i] = false;
				_bLayerDelayTimeValidRec[i] = false;
			}
		}
		catch (Exception error) 
		{ 
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Stores the layer index and sizes the station arrays from the model's own counts. The model
	 * is dereferenced here, so a null model ends in an exception that is recorded and swallowed.
	 */
	public ModelLayer(ModelLayerType layerType, InteractiveModel model, int iLayerIndex)
	{
		try
		{
			_iLayerIndex = iLayerIndex;
			_layerType = layerType;
			_parentModel = model;
			
			if ( _parentModel != null )
				addPropertyChangedListener(_parentModel);

			_modelData[0] = new ModelData(LayerDataType.Elevation, _parentModel, this, iLayerIndex);
			_modelData[1] = new ModelData(LayerDataType.Velocity, _parentModel, this, iLayerIndex);
			_modelData[2] = new ModelData(LayerDataType.DelayTime, _parentModel, this, iLayerIndex);	
			_modelData[3] = new ModelData(LayerDataType.Thickness, _parentModel, this, iLayerIndex);
			initializeLayerTypes();
			int nSrc = model.getSourceCount();
			int nRec = model.getReceiverCount();
			_delayTimeSumShot = new double[nSrc];
			_delayTimeSumRec = new double[nRec];
			
			_thicknessShot = new double[nSrc];
			_thicknessRec = new double[nRec];

			_bLayerVelocityValidShot = new boolean[nSrc];
			_bLayerVelocityValidRec = new boolean[nRec];
			
			_bLayerElevationValidShot = new boolean[nSrc];
			_bLayerElevationValidRec = new boolean[nRec];
			
			_bLayerDelayTimeValidShot = new boolean[nSrc];
			_bLayerDelayTimeValidRec = new boolean[nRec];

			// Initial flags depend on type: velocity is valid everywhere, elevation everywhere
			// except Base, and delay time only for Refracting. For example, a Free layer starts
			// with elevation and velocity valid and delay time invalid.
			for ( int i=0; i<nSrc; i++)
			{
				_bLayerVelocityValidShot[i] = true;
				if ( _layerType == ModelLayerType.Base )
					_bLayerElevationValidShot[i] = false;
				else
					_bLayerElevationValidShot[i] = true;
					
				if ( _layerType == ModelLayerType.Refracting )
					_bLayerDelayTimeValidShot[i] = true;
				else
					_bLayerDelayTimeValidShot[i] = false;
			}
			for ( int i=0; i<nRec; i++)
			{
				_bLayerVelocityValidRec[i] = true;
				if ( _layerType == ModelLayerType.Base )
					_bLayerElevationValidRec[i] = false;
				else
					_bLayerElevationValidRec[i] = true;
				
				if ( _layerType == ModelLayerType.Refracting )
					_bLayerDelayTimeValidRec[i] = true;
				else
					_bLayerDelayTimeValidRec[i] = false;
			}
			
		}
		catch (Exception error) 
		{ 
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Returns before touching anything if either array is null, so both sums are zeroed or
	 * neither.
	 */
	public void clearDelayTimeSums() 
	{
		
		if ( _delayTimeSumShot == null )
			return;
		
		if ( _delayTimeSumRec == null )
			return;

		for ( int i=0; i<_delayTimeSumShot.length; i++)
			_delayTimeSumShot[i] = 0;
		
		for ( int i=0; i<_delayTimeSumRec.length; i++)
			_delayTimeSumRec[i] = 0;
	}

	/**
	 * No bounds check: iSrc must lie in 0 to shot count minus one, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public double getDelayTimeSumShot(int iSrc)
	{		
		return _delayTimeSumShot[iSrc];
	}
	
	public void setDelayTimeSumShot(int iSrc, double dVal)
	{		
		_delayTimeSumShot[iSrc] = dVal;
	}
	
	public double getDelayTimeSumRec(int iRec)
	{		
		return _delayTimeSumRec[iRec];
	}
	public void setDelayTimeSumRec(int iRec, double dVal)
	{		
		 _delayTimeSumRec[iRec] = dVal;
	}
	
	/**
	 * bSrc true selects the shot arrays and false the receiver arrays; a null bSrc throws on
	 * unboxing. The sibling elevation and velocity methods dispatch the same way.
	 */
	public Boolean getLayerDelayTimeValid(int iIndex, Boolean bSrc) throws Exception
	{
		if ( bSrc.booleanValue() )
			return getLayerDelayTimeValidShot(iIndex);
		return getLayerDelayTimeValidRec(iIndex);
	}
	
	public void setLayerDelayTimeValid(int iIndex, Boolean bSrc, Boolean bValid) throws Exception
	{
		if ( bSrc.booleanValue() ) 
			setLayerDelayTimeValidShot(iIndex, bValid);
		else 
			setLayerDelayTimeValidRec(iIndex,  bValid);
	}
	
	public Boolean getLayerElevationValid(int iIndex, Boolean bSrc) throws Exception
	{
		if ( bSrc.booleanValue() )
			return getLayerElevationValidShot(iIndex);
		return getLayerElevationValidRec(iIndex);
	}

	public void setLayerElevationValid(int iIndex, Boolean bSrc, Boolean bValid) throws Exception
	{
		if ( bSrc.booleanValue() ) 
			setLayerElevationValidShot(iIndex, bValid);
		else 
			setLayerElevationValidRec(iIndex,  bValid);
	}
	public Boolean getLayerVelocityValid(int iIndex, Boolean bSrc) throws Exception
	{
		if ( bSrc.booleanValue() )
			return getLayerVelocityValidShot(iIndex);
		return getLayerVelocityValidRec(iIndex);
 	}
	public void setLayerVelocityValid(int iIndex, Boolean bSrc, Boolean bValid) throws Exception
	{
		if ( bSrc.booleanValue() ) 
			setLayerVelocityValidShot(iIndex, bValid);
		else 
			setLayerVelocityValidRec(iIndex,  bValid);
	}
	
	public Boolean getLayerDelayTimeValidShot(int iSrc)
	{		
		return _bLayerDelayTimeValidShot[iSrc];
	}
	
	/**
	 * The Boolean is unboxed into a primitive array, so passing null throws a
	 * NullPointerException.
	 */
	public void setLayerDelayTimeValidShot(int iSrc, Boolean dVal)
	{		
		_bLayerDelayTimeValidShot[iSrc] = dVal;
	}
	
	public Boolean getLayerDelayTimeValidRec(int iRec)
	{		
		return _bLayerDelayTimeValidRec[iRec];
	}
	public void setLayerDelayTimeValidRec(int iRec, Boolean dVal)
	{		
		 _bLayerDelayTimeValidRec[iRec] = dVal;
	}
	

	public Boolean getLayerVelocityValidShot(int iSrc)
	{		
		return _bLayerVelocityValidShot[iSrc];
	}
	
	public void setLayerVelocityValidShot(int iSrc, Boolean dVal)
	{		
		_bLayerVelocityValidShot[iSrc] = dVal;
	}
	
	public Boolean getLayerVelocityValidRec(int iRec)
	{		
		return _bLayerVelocityValidRec[iRec];
	}
	public void setLayerVelocityValidRec(int iRec, Boolean dVal)
	{		
		 _bLayerVelocityValidRec[iRec] = dVal;
	}
	
	public Boolean getLayerElevationValidShot(int iSrc)
	{		
		return _bLayerElevationValidShot[iSrc];
	}
	
	public void setLayerElevationValidShot(int iSrc, Boolean dVal)
	{		
		_bLayerElevationValidShot[iSrc] = dVal;
	}
	
	public Boolean getLayerElevationValidRec(int iRec)
	{		
		return _bLayerElevationValidRec[iRec];
	}
	public void setLayerElevationValidRec(int iRec, Boolean dVal)
	{		
		 _bLayerElevationValidRec[iRec] = dVal;
	}	

	/**
	 * Uses the index given at construction, not getLayerIndex(). With three layers, index 1 reads
	 * layer 2's velocity at the station, and index 2 throws because no layer lies below. Base
	 * layers always throw.
	 */
	public double getLowerLayerVelocity(int iIndex, Boolean bSrc) throws Exception
	{
		int nLayers = _parentModel.getLayerCount();
		int iLowerLayerIndex = _iLayerIndex + 1;
		if ( _layerType == ModelLayerType.Base )		
			throw new Exception("invalid lower layer velocity, Base layer");
		if ( iLowerLayerIndex >= nLayers )
			throw new Exception("invalid lower layer velocity, invalid layer index");
		ModelLayer lowerLayer = _parentModel.getLayer(iLowerLayerIndex);
		double dVel = lowerLayer.getVelocity(iIndex, bSrc);
		return dVel;

	}
	
	/**
	 * Surface elevation minus this layer's elevation; for example, a surface at 120 over a layer
	 * at 95 gives 25. Throws if the layer elevation is not yet valid.
	 */
	public double getThicknessToSurface(int iIndex, Boolean bSrc) throws Exception
	{
		double dElevation = getElevation(iIndex, bSrc);
		double dSurfaceElevation = _parentModel.getSurfaceElevation(iIndex, bSrc);
		double dThicknessToSurface = dSurfaceElevation - dElevation;
		return dThicknessToSurface;
	} 

	
	/**
	 * The layer above is found through the parent's index lookup. For the top layer there is no
	 * layer above, so the surface elevation is used as the upper boundary.
	 */
	public double getUpperLayerElevation(int iIndex, Boolean bSrc) throws Exception
	{
		int index = this.getLayerIndex();
		int iUpperLayerIndex = index - 1;
		double dElevation;
		if ( iUpperLayerIndex < 0 )
			dElevation = _parentModel.getSurfaceElevation(iIndex, bSrc);
		else 
			dElevation = _parentModel.getLayer(iUpperLayerIndex).getElevation(iIndex, bSrc);
		return dElevation;
	} 
	
	public double getElevation(int iIndex, Boolean bSrc) throws Exception 
	{
			Boolean bElevOk = getLayerElevationValid(iIndex, bSrc); 
			if ( !bElevOk )
				throw new Exception("Invalid elevation for index : " + Integer.toString(iIndex) +" src = " +Boolean.toString(bSrc));
			if ( bSrc )
				return _modelData[0].getShotValue(iIndex);
			else
				return _modelData[0].getRecValue(iIndex);
	} 
	
	/**
	 * Unlike getElevation, skips the validity check, so it can return a value that has not been
	 * marked valid yet.
	 */
	public double getProvisionalElevation(int iIndex, Boolean bSrc) throws Exception 
	{
		if ( bSrc )
			return _modelData[0].getShotValue(iIndex);
		else
			return _modelData[0].getRecValue(iIndex);
	} 

	public void setElevation(int iIndex, Boolean bSrc, double dValue) throws Exception 
	{
		if ( bSrc )
			_modelData[0].setShotValue(iIndex, dValue);
		else
			_modelData[0].setRecValue(iIndex, dValue);
		// The flag is raised only after the value is stored, so a failing store leaves the station
		// still invalid.
		setLayerElevationValid(iIndex, bSrc, true);
	}
	public double getVelocity(int iIndex, Boolean bSrc) throws Exception 
	{
		Boolean bVelOk = getLayerVelocityValid(iIndex, bSrc); 
		if ( !bVelOk )
			throw new Exception("Invalid velocity for index : " + Integer.toString(iIndex) +" src = " +Boolean.toString(bSrc));
		if ( bSrc )
			return _modelData[1].getShotValue(iIndex);
		else
			return _modelData[1].getRecValue(iIndex);  
	}
	public void setVelocity(int iIndex, Boolean bSrc, double dValue) throws Exception
	{
		if ( bSrc )
			_modelData[1].setShotValue(iIndex, dValue);
		else
			_modelData[1].setRecValue(iIndex, dValue);
		setLayerVelocityValid(iIndex, bSrc, true);
	}
	public double getDelayTime(int iIndex, Boolean bSrc) throws Exception 
	{
		Boolean bDtOk = getLayerDelayTimeValid(iIndex, bSrc); 
		if ( !bDtOk )
			throw new Exception("Invalid delay Time for index : " + Integer.toString(iIndex) +" src = " +Boolean.toString(bSrc));
		if ( bSrc )
			return _modelData[2].getShotValue(iIndex);
		else
			return _modelData[2].getRecValue(iIndex);  
	}
	public void setDelayTime(int iIndex, Boolean bSrc, double dValue) throws Exception
	{
		if ( bSrc )
			_modelData[2].setShotValue(iIndex, dValue);
		else
			_modelData[2].setRecValue(iIndex, dValue);
		setLayerDelayTimeValid(iIndex, bSrc, true);
	}
	/**
	 * Thickness has no validity flag: the getter reads ModelData directly, and the setter marks
	 * nothing.
	 */
	public double getThickness(int iIndex, Boolean bSrc) throws Exception 
	{
		if ( bSrc )
			return _modelData[3].getShotValue(iIndex);
		else
			return _modelData[3].getRecValue(iIndex);  
 
	} 
	public void setThickness(int iIndex, Boolean bSrc, double dValue) throws Exception
	{
		if ( bSrc )
			_modelData[3].setShotValue(iIndex, dValue);
		else
			_modelData[3].setRecValue(iIndex, dValue);
	}
		
	public InteractiveModel getModel()
	{
		return _parentModel;
	}

	/**
	 * Base never imports elevation and Free or UpholeSurvey always do; only Refracting follows the
	 * stored choice.
	 */
	public Boolean getImportElevationData() 
	{
		if ( _layerType == ModelLayerType.Base ) 
			return false;
		else if (	_layerType == ModelLayerType.Free || 
					_layerType == ModelLayerType.UpholeSurvey )
			return true;
		else 
		return _bImportElevationData;
	}
	public Boolean getImportVelocityData() 
	{
		if ( _layerType == ModelLayerType.Base )
			return true;
		else if (	_layerType == ModelLayerType.Free || 
					_layerType == ModelLayerType.UpholeSurvey )
			return true;
		else
			return _bImportVelocityData;
	}
	/**
	 * Ignored for Base, Free and UpholeSurvey. For other types it keeps the two import flags
	 * complementary, so choosing elevation turns velocity off, and it notifies listeners with
	 * "LayerType".
	 */
	public void setImportElevationData(Boolean bImportElevationData) 
	{
		if ( _layerType == ModelLayerType.Base )
			return;
		if (	_layerType == ModelLayerType.Free || 
				_layerType == ModelLayerType.UpholeSurvey )
			return;
		_bImportElevationData = bImportElevationData;
		_bImportVelocityData = !_bImportElevationData;
		sendPropertyChangedEvent("LayerType");
	}
	public void setImportVelocityData(Boolean bImportVelocityData) 
	{
		if ( _layerType == ModelLayerType.Base )
			return;
		if (	_layerType == ModelLayerType.Free || 
				_layerType == ModelLayerType.UpholeSurvey )
			return;
		_bImportVelocityData = bImportVelocityData; 
		_bImportElevationData = !_bImportVelocityData;
		sendPropertyChangedEvent("LayerType");
	}
	
	/**
	 * Fills the valid, import and display type arrays for the current type. A type matched by no
	 * branch leaves the arrays as they were, which is null on the first call; getIsFilled would
	 * then throw on the import array's length.
	 */
	void initializeLayerTypes() 
	{
		try
		{
			if ( _layerType == ModelLayerType.Base )
			{
				_validLayerDataTypes = new LayerDataType[1]; 
				_validDisplayLayerDataTypes = new LayerDataType[1]; 

				_validLayerDataTypes[0] = LayerDataType.Velocity;
				_validDisplayLayerDataTypes[0] = LayerDataType.Velocity;
				
				_validImportLayerDataTypes = new LayerDataType[1];
				_validImportLayerDataTypes[0] = LayerDataType.Velocity;
			}
			if (	_layerType == ModelLayerType.Free ||
					_layerType == ModelLayerType.UpholeSurvey  )
			{
				_validLayerDataTypes = new LayerDataType[3]; 
				_validLayerDataTypes[0] = LayerDataType.Elevation;
				_validLayerDataTypes[1] = LayerDataType.Velocity;
				_validLayerDataTypes[2] = LayerDataType.Thickness;
				
				_validImportLayerDataTypes = new LayerDataType[2]; 
				_validImportLayerDataTypes[0] = LayerDataType.Elevation;
				_validImportLayerDataTypes[1] = LayerDataType.Velocity;
				
				_validDisplayLayerDataTypes = new LayerDataType[3]; 
				_validDisplayLayerDataTypes[0] = LayerDataType.Elevation;
				_validDisplayLayerDataTypes[1] = LayerDataType.Velocity;
				_validDisplayLayerDataTypes[2] = LayerDataType.Thickness;
			}
			if ( _layerType == ModelLayerType.Refracting )
			{
				_validLayerDataTypes = new LayerDataType[4]; 
				_validLayerDataTypes[0] = LayerDataType.Elevation;
				_validLayerDataTypes[1] = LayerDataType.Velocity;
				_validLayerDataTypes[2] = LayerDataType.DelayTime;
				_validLayerDataTypes[3] = LayerDataType.Thickness;
				
				_validImportLayerDataTypes = new LayerDataType[3]; 
				_validImportLayerDataTypes[0] = LayerDataType.Elevation;
				_validImportLayerDataTypes[1] = LayerDataType.Velocity;
				_validImportLayerDataTypes[2] = LayerDataType.DelayTime;
				
				_validDisplayLayerDataTypes = new LayerDataType[4]; 
				_validDisplayLayerDataTypes[0] = LayerDataType.Elevation;
				_validDisplayLayerDataTypes[1] = LayerDataType.Velocity;
				_validDisplayLayerDataTypes[2] = LayerDataType.DelayTime;
				_validDisplayLayerDataTypes[3] = LayerDataType.Thickness;
			}
		}
		catch (Exception error) 
		{ 
			ExceptionMonitor.add(error);
		}
	}
	
	public LayerDataType[] getValidLayerDataTypes() 
	{ 
		return _validLayerDataTypes; 
	}

	public LayerDataType[] getValidImportLayerDataTypes() 
	{ 
		return _validImportLayerDataTypes; 
	}
	/**
	 * Maps a data type to its fixed slot; a null or unmatched type falls through and returns null.
	 */
	public ModelData getModelData(LayerDataType dataType) 
	{
		ModelData md = null;
		try
		{
			if ( dataType == LayerDataType.Elevation )
				return _modelData[0];
			else if ( dataType == LayerDataType.Velocity )
				return _modelData[1];
			else if ( dataType == LayerDataType.DelayTime )
				return _modelData[2];
			else if ( dataType == LayerDataType.Thickness )
				return _modelData[3];
		}
		catch (Exception error) 
		{ 
			ExceptionMonitor.add(error);
		}
		return md; 
	}
	/**
	 * Calls listeners in registration order. An exception from one is recorded and stops the
	 * remaining listeners from being called.
	 */
	public void sendPropertyChangedEvent(String sProperty)
	{
		try
		{
			for (int i=0; i<_propertyChangedListeners.size(); i++)
				_propertyChangedListeners.get(i).handlePropertyChanged(this, sProperty);

		}
		catch (Exception error) 
		{ 
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Duplicates are not checked, so a listener added twice is called twice per event. Removal
	 * drops only the first match.
	 */
	public final void addPropertyChangedListener(IPropertyChangedListener l) 
    {
        _propertyChangedListeners.add(l);
    }
	public void removePropertyChangedListener(IPropertyChangedListener l) 
    {
        _propertyChangedListeners.remove(l);
    }

    /**
     * Free, UpholeSurvey and Base layers are filled only when every importable type has valid
     * loaded data. A Refracting layer needs any two of its three types; for example, delay time
     * and velocity loaded without elevation gives true, and a single loaded type gives false.
     */
    public Boolean getIsFilled() 
    {
    	int nValidImportLayers = this._validImportLayerDataTypes.length;
    	Boolean bValid = false;
    	if ( 	this._layerType == ModelLayerType.Free ||
    			this._layerType == ModelLayerType.UpholeSurvey || 
    			this._layerType == ModelLayerType.Base )
		{
			bValid = true;
			for ( int i=0; i<nValidImportLayers; i++)
			{
				LayerDataType dt = this._validImportLayerDataTypes[i];
				ModelData md = this.getModelData(dt);
				if ( !md.getIsDataLoadDataValid())
					bValid = false;
			}
		}
		if ( this._layerType == ModelLayerType.Refracting )
		{  
				ModelData delayTimeData = this.getModelData(LayerDataType.DelayTime);
				ModelData elevationData = this.getModelData(LayerDataType.Elevation);
				ModelData velocityData = this.getModelData(LayerDataType.Velocity);
				if ( delayTimeData.getIsDataLoadDataValid() )
				{
					if ( elevationData.getIsDataLoadDataValid() || velocityData.getIsDataLoadDataValid() )
						bValid = true;
				}
				else if ( velocityData.getIsDataLoadDataValid() )
				{
					if ( elevationData.getIsDataLoadDataValid() || delayTimeData.getIsDataLoadDataValid() )
						bValid = true;
				}
				else if ( elevationData.getIsDataLoadDataValid() )
				{
					if ( velocityData.getIsDataLoadDataValid() || delayTimeData.getIsDataLoadDataValid() )
						bValid = true;
				}		
		}
		// Overrides the earlier result for uphole layers: both elevation and velocity must be
		// loaded.
		if ( this._layerType == ModelLayerType.UpholeSurvey )
		{  
			ModelData elevationData = this.getModelData(LayerDataType.Elevation);
			ModelData velocityData = this.getModelData(LayerDataType.Velocity);
			
			bValid = elevationData.getIsDataLoadDataValid() && velocityData.getIsDataLoadDataValid();
		}
		
		return bValid;
    }
    
    /**
     * Asks the parent for the current position, which can differ from the index stored at
     * construction; returns -1 without a parent.
     */
    public int getLayerIndex()
    {
    	int iLayerIndex = -1;
    	if ( _parentModel != null ) 
    	{
    		iLayerIndex =_parentModel.getLayerIndex(this);
    	}
    	return iLayerIndex;
    }
    
    public String getLayerName()
    {
    	int iLayerIndex = -1;
    	if ( _parentModel != null ) 
    		iLayerIndex =_parentModel.getLayerIndex(this);
    	// Names are one-based: index 0 gives "Layer 1", and no parent gives "Layer 0".
    	int iLayer = iLayerIndex + 1;
    	String sName = "Layer " + Integer.toString( iLayer );
    	return sName;
    }

    public String toString()
    {
    	if ( _iLayerIndex == -1 )
    		return "load data : " + getLayerName();
    	return getLayerName() + " : " + _layerType.toString();
    }
    /**
     * Set only by the indexed constructor. The value -1 marks a load-data layer for toString, and
     * getLowerLayerVelocity adds one to it.
     */
    int _iLayerIndex = -1;
	public ModelLayerType getLayerType() 
	{
		return this._layerType;
	}
	/**
	 * Rebuilds the valid type arrays and notifies listeners, but leaves the per-station validity
	 * flags as they were.
	 */
	public void setLayerType(ModelLayerType layerType) 
	{
		this._layerType = layerType; 
		initializeLayerTypes();
		sendPropertyChangedEvent("LayerType");
	}
		
	ModelLayerType _layerType;	
	InteractiveModel _parentModel;
	 
	ArrayList<IPropertyChangedListener> _propertyChangedListeners = new ArrayList<IPropertyChangedListener>();

	/**
	 * Fixed four slots indexed as set up in the constructors.
	 */
	ModelData[] _modelData = new ModelData[4];
	
	LayerDataType[] _validDisplayLayerDataTypes;
	LayerDataType[] _validLayerDataTypes;
	LayerDataType[] _validImportLayerDataTypes;
	
	
	/**
	 * By default velocity is imported rather than elevation; the setters keep these two flags
	 * opposite.
	 */
	Boolean  _bImportElevationData = false;
	Boolean  _bImportVelocityData = true;
	 
	/**
	 * Per-station sums written and read by other code through the accessors and reset by
	 * clearDelayTimeSums.
	 */
	double[] _delayTimeSumShot;
	double[] _delayTimeSumRec;
	
	double[] _thicknessShot;
	double[] _thicknessRec;

	
 
	boolean[] _bLayerVelocityValidShot;
	boolean[] _bLayerVelocityValidRec;

	boolean[] _bLayerElevationValidShot;
	boolean[] _bLayerElevationValidRec;
	
	boolean[] _bLayerDelayTimeValidShot;
	boolean[] _bLayerDelayTimeValidRec;

	
	/**
	 * Scratch buffers kept between calls to getPartialDelayTime, so repeated calls avoid new
	 * allocations.
	 */
	float[] _tmpUpholeModelDepths = null;
	float[] _tmpUpholeModelVels = null;
    
    // Sums the delay-time contributions of the uphole velocity profile down to this layer's elevation
    double getPartialDelayTime(int iIndex, boolean bSrc, double dRefractorVel) throws Exception
    { 
    	double dPartialDelayTimeSum = 0;
    	boolean bContainsInversions = false;
	    
    	try
    	{
    		// Only uphole-survey layers with an uphole model attached can be integrated; otherwise
    		// the exception is recorded and rethrown.
    		if (_layerType != ModelLayerType.UpholeSurvey )
    			 throw new Exception("getPartialDelayTime only valid for uphole survey layers"); 
    				
    		if (_upholeModel == null )
   			 throw new Exception("UpholeModel not set"); 
 		
    		double dSurfaceElevation = _parentModel.getSurfaceElevation(iIndex, bSrc);
    		double x = _parentModel.getGeometryEasting(iIndex, bSrc);
    		double y = _parentModel.getGeometryNorthing(iIndex, bSrc);
    				
    		double dMaxUpholeModelDepth = _upholeModel.getMaxDepth();
    		
    		// Sampling step in depth units, used for both the velocity buffers and each
    		// integration slab.
    		double dDepthDigi = .5;
    		
    		// Interpolation is rerun only when the model's interpolation depth differs from its
    		// maximum depth, so later calls reuse the earlier interpolation.
    		if (	_upholeModel.getInterpolationMaxDepth() != dMaxUpholeModelDepth || 
    				_upholeModel.getInterpolationMaxDepth() < dMaxUpholeModelDepth ) 
    		{
    			_upholeModel.interpolateVelocities(dDepthDigi , dMaxUpholeModelDepth);
    		}	
    		
    		if (_upholeModel.getContainsVelocityInversions() )
    			throw new Exception("uphole survey contains velocity inversion");  
 	
    		double dMaxDepthAtXY = _upholeModel.getInterpolatedMaxDepth(x,y);
    		
    		double dLayerElevation = getElevation(iIndex, bSrc);
    		// For example, a maximum depth of 30 gives 60 + 10 = 70 samples, covering depths 0 to
    		// 34.5.
    		int nDepths = (int) (dMaxUpholeModelDepth / dDepthDigi) + 10;
    		// The sample buffers are built on the first call and rebuilt whenever the sample
    		// count changes; otherwise they are reused. Depths run 0, 0.5, 1.0, and so on.
    		if (_tmpUpholeModelDepths == null || _tmpUpholeModelVels == null ||
    				_tmpUpholeModelDepths.length != nDepths || _tmpUpholeModelVels.length != nDepths )
    		{
    			_tmpUpholeModelDepths = new float[nDepths];
    			_tmpUpholeModelVels = new float[nDepths];
    			float fDepth = 0;
    			for ( int i=0; i<nDepths; i++)
    			{
    				_tmpUpholeModelDepths[i] = fDepth;
    				fDepth += dDepthDigi;
    			}
    		}

    		// Fills the velocity buffer with the interpolated velocity at each sample depth below
    		// the surface at this station's easting and northing.
    		_upholeModel.getInterpolatedVelocity(x, y, dSurfaceElevation, _tmpUpholeModelDepths, _tmpUpholeModelVels);
    		
    		
    		double dDepth = 0;
    		float fVelUpper = 0;
    		float fVelLower = 0;

    		int iDepth;
    		// Each slab of thickness h at velocity v adds 1000 * h / v * cos(asin(v / Vr)). With h
    		// = 0.5, v = 500 and Vr = 2000, this is 1 * cos(0.2527), about 0.968.
    		for ( iDepth=0; iDepth<nDepths-1; iDepth++)
    		{
    			double dThickness = dDepthDigi;
    			
    			fVelLower = _tmpUpholeModelVels[iDepth];
    			// The first slab has no sample above it, so it uses its own velocity.
    			if ( iDepth > 0 )
    				fVelUpper = _tmpUpholeModelVels[iDepth - 1];
    			else
    				fVelUpper = fVelLower;
    			
    			// Once any slab velocity exceeds the refractor velocity, no further slabs are
    			// added and the method ends by returning -99999.
    			if ( fVelUpper > dRefractorVel )
    				bContainsInversions = true;
    			
    			dDepth += dDepthDigi;
    			double dTmpElevation = dSurfaceElevation - dDepth;
    			// Stops at the first sample below the layer. With the surface at 100 and the layer
    			// at 98.2, slabs ending at depths 0.5, 1.0 and 1.5 are summed, and the loop breaks
    			// with iDepth 3 and dDepth 2.0.
    			if (dTmpElevation >= dLayerElevation )
    			{
    				if ( !bContainsInversions )
    				{
    	    			double dPartialDelayTime = 1000. * dThickness / fVelUpper * Math.cos( Math.asin(fVelUpper / dRefractorVel ) )  ;	    			
    	    			dPartialDelayTimeSum += dPartialDelayTime;
    				}
    			}
    			else
    				break;
    		}
    		// Adds a last slab from dDepth down to the interpolated maximum depth at this station,
    		// using the velocity above; it is added only when positive and slower than the
    		// refractor. In the example above, a maximum depth of 2.4 adds a 0.4 slab.
    		if ( !bContainsInversions )
    		{
				if ( iDepth >= 1 )
				{
	    			double dThickness = dMaxDepthAtXY - dDepth;
	    			fVelUpper = _tmpUpholeModelVels[iDepth - 1];
	    			fVelLower = _tmpUpholeModelVels[iDepth];
	    			if ( dThickness > 0 && fVelUpper < dRefractorVel )
	    			{
		    			double dPartialDelayTime = 1000. * dThickness / fVelUpper * Math.cos( Math.asin(fVelUpper / dRefractorVel ) )  ;	    			
		    			dPartialDelayTimeSum += dPartialDelayTime;
	    			}
				}
    		}
    		else
    		{ 
    			// Uses the surface velocity over the whole maximum depth. The return below still
    			// yields -99999 whenever the inversion flag is set.
    			fVelUpper = _tmpUpholeModelVels[0];
    			fVelLower = _tmpUpholeModelVels[iDepth];
				double dThickness = dMaxDepthAtXY;
				if ( fVelUpper <= dRefractorVel )
				{
	    			double dPartialDelayTime = 1000. * dThickness / fVelUpper * Math.cos( Math.asin(fVelUpper / dRefractorVel ) )  ;	    			
	    			dPartialDelayTimeSum += dPartialDelayTime;
				}
    		}
    	}
		catch (Exception error) 
		{			
			// The exception is recorded and then rethrown, so callers see it as well.
			ExceptionMonitor.add(error);
			throw error;
		}
    	
    	// -99999 is returned whenever any slab velocity exceeded the refractor velocity.
    	if ( bContainsInversions )
    		return -99999;
    	
   		return dPartialDelayTimeSum;
    }

    UpholeModel _upholeModel;
    /**
     * Must be called before getPartialDelayTime, which throws while no uphole model is set.
     */
    public void setUpholeModel(UpholeModel upholeModel)
    {
    	_upholeModel = upholeModel;
    }
    
    public UpholeModel getUpholeModel() 
    {
    	return _upholeModel;
    }
    
}
