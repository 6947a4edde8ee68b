/*
 * Labels one layer's data with its value at the model's selected shot or receiver, for display
 * through toString.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

public class ModelDataViewModel
{
	ModelData			_md;
	LayerDataType 		_dt;
	InteractiveModel	_model;
	
	public ModelDataViewModel(ModelData md, InteractiveModel model)
	{
		_model = model;
		_md = md;
		_dt = md.getLayerDataType();
	}
	public ModelData getModelData()
	{
		return _md;
	}
	/**
	 * Example: a selected source at index 4 with value 3.14159 and ID 7 gives the type name
	 * followed by ": 3.14 S: 7". An index outside the count gives just the type name, and any
	 * exception is logged and yields "error". Formatting follows the default locale, so the
	 * decimal mark may vary.
	 */
	@Override
	public String toString()
	{
		try
		{
			SelectedGeometryItem item = _model.getSelectedItem();
			if (item.IsSrc)
			{
				int nSrc = _model.getSourceCount();
				if (item.Index >= 0 && item.Index < nSrc)
				{
					double dVal = _md.getShotValue(item.Index);
					int iShotID = _md.getShotID(item.Index);
					return _dt.toString() + ": " + String.format("%.2f", dVal)  + " S: " + Integer.toString(iShotID);
				}
			}
			else
			{
				int nRec = _model.getReceiverCount();
				if (item.Index >= 0 && item.Index < nRec)
				{
					double dVal = _md.getRecValue(item.Index);
					int iRecID = _md.getRecID(item.Index);
					return _dt.toString() + ": " + String.format("%.2f", dVal) + " R: " + Integer.toString(iRecID);
				}
			}
			
			return _dt.toString();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return "error";
		}
	}
}
