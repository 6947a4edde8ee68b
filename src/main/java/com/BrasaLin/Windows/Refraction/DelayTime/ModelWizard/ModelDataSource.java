package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

//persistent values needed to load the data for an exising model
public class ModelDataSource
{
	/**
	 * By default this is an ASCII table source with empty names that is not yet valid.
	 */
	public  LayerDataSource  DataSourceType = LayerDataSource.AsciiTable;
	public  String		Table = "";
	public  String		ColumnX = "";
	public  String		ColumnY = "";
	public  String		ColumnValue = "";
	public  String		ConstantValue = "";
	public  boolean 	AddUpperLayerValue = false; //if true, the upper layer data is added to the current layer data source set in column value 
	public  String	 	UpholeSurveyName = ""; //used by uphole survey
	public  Boolean		IsValid = false;
}
