/*
 * Shows a form that maps up to three key columns of a shot or receiver geometry table to Echos
 * event attributes, plus one value column, in an import layout or an export layout. The
 * constructor builds the controls and fills the key-column combos from the geometry table.
 * setEchosLine opens the Echos database for a survey and line and fills the event-attribute
 * combos. setSolution fills the export value-column combo. checkForErrors reads the selected key
 * attributes from Echos and counts how many Echos rows find a matching geometry row. getColumnMap
 * and setColumnMap convert between the controls and an XtEchosColumnMap; setEchosLine must run
 * before either works fully, since the attribute combos stay empty until then.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosInterface;
import com.BrasaLin.Echos.Result;
import com.BrasaLin.Echos.SWIGTYPE_p_float;
import com.BrasaLin.Echos.XtEchosColumnMap;
import com.BrasaLin.Echos.XtEchosColumnMapEntry;
import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfoList;
import com.BrasaLin.Echos.XtParadigmSeisDataDB;
import com.BrasaLin.Echos.XtParadigmSeisDataDbAtr;
import com.BrasaLin.Echos.XtParadigmSeisDataModelInfo;
import com.BrasaLin.Echos.XtParadigmTableTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Most methods catch every exception, pass it to ExceptionMonitor.add and carry on, so a failure
 * shows up as a fallback return value rather than a thrown error.
 */
public class XtEchosColumnMapWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener
{
	//-------------------------------------------------------------
	// Controls
	//-------------------------------------------------------------	
	JLabel _lblModelName;	
	JLabel _lblSurveyName;	
	JLabel _lblLineName;	
	JLabel _lblUseKeys;		
	JLabel _lblColumn;
	JLabel _lblEventAttribute;
	
	JCheckBox _cbUseKey1;
	JCheckBox _cbUseKey2;
	JCheckBox _cbUseKey3;
	
	JComboBox _cmbKey1Column;
	JComboBox _cmbKey1EventAttribute;
	JComboBox _cmbKey2Column;
	JComboBox _cmbKey2EventAttribute;
	JComboBox _cmbKey3Column;
	JComboBox _cmbKey3EventAttribute;
	
	/**
	 * Expected to be "SHOT" or "STATION"; these two values pick the shot or receiver tables and
	 * defaults throughout, and checkForErrors rejects any other value.
	 */
	String _sEchosModelName;
	/**
	 * Set by setEchosLine; checkForErrors and createAttributeInfoVmList read the line name to
	 * filter and fetch Echos attributes.
	 */
	String _sEchosSurveyName = "";
	String _sEchosLineName = "";
	String _sEchosHostName = "";
	/**
	 * Status line; checkForErrors clears it on entry and writes "ERROR : ..." when validation
	 * fails.
	 */
	JLabel _lblError;
	
	JLabel _lblOutputColumn;
	JComboBox _cmbOutputColumn;
	JLabel _lblOutputEchosEvent;
	JTextField _txtOutputEchosEvent;
	JLabel _lblOutputEchosAttribute;
	JTextField _txtOutputEchosAttribute;
	
	JLabel _lblInputColumn;
	JTextField _txtInputColumn;
	JLabel _lblInputEventAttribute;
	JComboBox _cmbEchosInputEventAttribute;
	
	/**
	 * When checked, checkForErrors accepts unmatched keys, and every entry built by getColumnMap
	 * is flagged to use the default value on error.
	 */
	JCheckBox _cbWriteDefaultValueIfKeysDontMatch;
	JLabel _lblDefaultValue;
	JTextField _txtDefaultValue;
	
	//-------------------------------------------------------------
	// Data From Notebook / MainWindow
	//-------------------------------------------------------------
	EchosDatabaseImportExportSharedData _data;	
		
	//-------------------------------------------------------------
	// Pecos data
	//-------------------------------------------------------------
	XtParadigmSeisDataAttributeInfoList _attributeInfoList;	
	/**
	 * Attribute view models for the current line and model, in the order built by
	 * createAttributeInfoVmList; all four event-attribute combos are filled from this list.
	 */
	List<SeisDataAttributeInfoViewModel> _attributeInfoVmList;
	IShotRecTableModelProvider _tableModelProvider;
	
	/**
	 * Chooses the layout: true builds the import controls (_txtInputColumn,
	 * _cmbEchosInputEventAttribute), false builds the export controls; the other set stays null.
	 */
	boolean _bImportWidget;	
	/**
	 * Only meaningful for export: the value section shows fixed geometry labels and the
	 * default-value box is disabled and not parsed.
	 */
	boolean _bGeometryExport = false;
	//---------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------	
	public XtEchosColumnMapWidget(boolean bImportWidget, 
			                               String sTitle, 
			                               String sEchosModelName,
			                               EchosDatabaseImportExportSharedData data,
			                               IShotRecTableModelProvider tableModelProvider,
			                               boolean bGeometryExport)
	
	{
		super(LinearLayoutWidget.Direction.Vertical, 4, null);
		
		try
		{			
			_bGeometryExport = bGeometryExport;
			
			_bImportWidget = bImportWidget;
			_tableModelProvider = tableModelProvider;
			
			_data = data;
			// Five sections: a header with model, survey and line names; the titled "Keys",
			// "Value" and "Error Handling" grids; and a bottom row for the status label.
			LinearLayoutWidget topWidget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "", 10);
			GridLayoutWidget keyGridWidget = createGridLayoutWidget(0, "Keys", 10);
			GridLayoutWidget outputGridWidget = createGridLayoutWidget(0, "Value", 10);
			GridLayoutWidget errorHandlingGridWidget = createGridLayoutWidget(0, "Error Handling", 10);
			LinearLayoutWidget bottomWidget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "", 10);
			
			
			_sEchosModelName = sEchosModelName;
			_lblModelName = new JLabel("Echos Model : " + _sEchosModelName);			
			_lblSurveyName = new JLabel("Survey : ");
			_lblLineName = new JLabel("Line : ");
			_lblUseKeys = new JLabel("Use Keys");
			
			_lblColumn = new JLabel("Column");
			_lblEventAttribute = new JLabel("Event Attribute");
			
			_cbUseKey1 = new JCheckBox("Use Key1");
			_cbUseKey2 = new JCheckBox("Use Key2");
			_cbUseKey3 = new JCheckBox("Use Key3");
			
			_cmbKey1Column = new JComboBox();
			_cmbKey1EventAttribute = new JComboBox();
			_cmbKey2Column = new JComboBox();
			_cmbKey2EventAttribute = new JComboBox();
			_cmbKey3Column = new JComboBox();
			_cmbKey3EventAttribute = new JComboBox();
			
			_lblError = new JLabel("STATUS:");
			_lblError.setForeground(Color.red);
			
			
			//---------------------------------------------------------------------
			if (_bImportWidget == false)
			{				
				_lblOutputColumn = new JLabel("Column");
				_cmbOutputColumn = new JComboBox();
				_lblOutputEchosEvent = new JLabel("Echos Event");
				_txtOutputEchosEvent = new JTextField("");
				_lblOutputEchosAttribute = new JLabel("Echos Attribute");
				_txtOutputEchosAttribute = new JTextField("");				
			}
			else
			{				
				_lblInputColumn = new JLabel("Column");
				// The import target column name starts as "Static" and is free text; setColumnMap
				// overwrites it from a stored map.
				_txtInputColumn = new JTextField("Static");
				_lblInputEventAttribute = new JLabel("Echos Event Attribute");
				_cmbEchosInputEventAttribute = new JComboBox();
			}
			
			_cbWriteDefaultValueIfKeysDontMatch = new JCheckBox("Write default value if keys don't match");
			_lblDefaultValue = new JLabel("Default Value:");
			
			// In geometry export the default box holds a non-numeric label, which is safe only
			// because getDefaultValue and setDefaultValue skip the text when _bGeometryExport is
			// true.
			if ((_bImportWidget == false) && (_bGeometryExport == true))			
				_txtDefaultValue = new JTextField("Echos Geometry");	
			else
				_txtDefaultValue = new JTextField("-9999");
			
			if ((_bImportWidget == false) && (_bGeometryExport == true))
				_txtDefaultValue.setEnabled(false);
			
			
			//---------------------------------------------------------------------
			
			topWidget.addComponent(_lblModelName, 10);
			topWidget.addComponent(_lblSurveyName, 10);
			topWidget.addComponent(_lblLineName, 10);			
			
			// Pack 'Keys' section
			keyGridWidget.addComponent(_lblUseKeys, 0, 0);
			keyGridWidget.addComponent(_lblColumn, 0, 1);
			keyGridWidget.addComponent(_lblEventAttribute, 0, 2);
			
			keyGridWidget.addComponent(_cbUseKey1, 1, 0);
			keyGridWidget.addComponent(_cmbKey1Column, 1, 1);
			keyGridWidget.addComponent(_cmbKey1EventAttribute, 1, 2);
			
			keyGridWidget.addComponent(_cbUseKey2, 2, 0);
			keyGridWidget.addComponent(_cmbKey2Column, 2, 1);
			keyGridWidget.addComponent(_cmbKey2EventAttribute, 2, 2);
			
			keyGridWidget.addComponent(_cbUseKey3, 3, 0);
			keyGridWidget.addComponent(_cmbKey3Column, 3, 1);
			keyGridWidget.addComponent(_cmbKey3EventAttribute, 3, 2);
			
			// Pack the value section
			if (_bImportWidget == false)
			{				
				if (_bGeometryExport == false)
				{
					outputGridWidget.addComponent(_lblOutputColumn, 0, 0);
					outputGridWidget.addComponent(_cmbOutputColumn, 0, 1);
					outputGridWidget.addComponent(_lblOutputEchosEvent, 0, 2);
					outputGridWidget.addComponent(_txtOutputEchosEvent, 0, 3);
					outputGridWidget.addComponent(_lblOutputEchosAttribute, 0, 4);
					outputGridWidget.addComponent(_txtOutputEchosAttribute, 0, 5);
				}
				else // geometry export
				{
					// Picks the event prefix for the labels: "STATION" becomes "REC", so the
					// labels read "REC XFL", "REC YFL" and "REC MOVEDFL"; any other model name
					// keeps "SHOT".
					String sEvent = "SHOT";
					if (_sEchosModelName.equals("SHOT") == true) sEvent = "SHOT";
					else if (_sEchosModelName.equals("STATION") == true) sEvent = "REC";
					
					JLabel lblGeometryExport1 = new JLabel("Qualavo Geometry will be exported to Echos Event Attributes:");
					JLabel lblGeometryExport2 = new JLabel(sEvent + " XFL");
					JLabel lblGeometryExport3 = new JLabel(sEvent + " YFL");
					JLabel lblGeometryExport4 = new JLabel(sEvent + " MOVEDFL");				
					
					outputGridWidget.addComponent(lblGeometryExport1, 0, 0);
					outputGridWidget.addComponent(lblGeometryExport2, 1, 0);
					outputGridWidget.addComponent(lblGeometryExport3, 2, 0);
					outputGridWidget.addComponent(lblGeometryExport4, 3, 0);
				}
			}
			else
			{
				outputGridWidget.addComponent(_lblInputColumn, 0, 0);
				outputGridWidget.addComponent(_txtInputColumn, 0, 1);
				outputGridWidget.addComponent(_lblInputEventAttribute, 0, 2);
				outputGridWidget.addComponent(_cmbEchosInputEventAttribute, 0, 3);
			}
			
			
			// Pack the error handling section
			errorHandlingGridWidget.addComponent(_cbWriteDefaultValueIfKeysDontMatch, 0, 0);
			errorHandlingGridWidget.addComponent(_lblDefaultValue, 1, 0);
			errorHandlingGridWidget.addComponent(_txtDefaultValue, 1, 1);
			
			// Pack the bottom section
			bottomWidget.addComponent(_lblError, 10);
			
			// Needs _tableModelProvider and _sEchosModelName already set, because it fills the
			// key-column combos from the provider's shot or receiver table.
			fillGeometryKeys();
		}
		catch (Exception error)
		{	
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Chooses the geometry table by model name: "SHOT" uses the shot table and "STATION" the
	 * receiver table; any other name leaves the key-column combos empty.
	 */
	public void fillGeometryKeys()
	{
		try
		{
			if (_sEchosModelName.equals("SHOT") == true)
			{
				Table_Abstract shotTable = _tableModelProvider.getShotTable();
				setXtGeoGeometryTable(shotTable);
			}
			else if (_sEchosModelName.equals("STATION") == true)
			{
				Table_Abstract recTable = _tableModelProvider.getRecTable();
				setXtGeoGeometryTable(recTable);
			}
		}
		catch (Exception error)
		{	
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Returns -9999 when the text does not parse (for example "abc" raises NumberFormatException,
	 * which is logged) and always in geometry export; "12.5" returns 12.5f.
	 */
	public float getDefaultValue()
	{
		float fVal = -9999.0f;
		try
		{
			if (_bGeometryExport == false)
			{
				String sVal = _txtDefaultValue.getText();
				fVal = Float.parseFloat(sVal);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return fVal;			
	}
	
	/**
	 * Float.toString writes the value with a decimal point, so -9999f shows as "-9999.0". Geometry
	 * export leaves its fixed label untouched.
	 */
	public void setDefaultValue(float fVal)
	{
		try
		{
			if (_bGeometryExport == false)
			{
				_txtDefaultValue.setText(Float.toString(fVal));
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean getUseDefaultValue()
	{
		boolean bUseDefaultValue = false;
		try
		{
			bUseDefaultValue = _cbWriteDefaultValueIfKeysDontMatch.isSelected();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return bUseDefaultValue;			
	}
	
	public void setUseDefaultValue(boolean bUseDefault)
	{
		try
		{
			_cbWriteDefaultValueIfKeysDontMatch.setSelected(bUseDefault);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}			
	}
	
	/**
	 * The same column list goes into all three key-column combos; each combo keeps its own
	 * previous selection if that column name still exists.
	 */
	public void setXtGeoGeometryTable(Table_Abstract table)
	{
		try
		{
			fillComboFromTable(_cmbKey1Column, table);
			fillComboFromTable(_cmbKey2Column, table);
			fillComboFromTable(_cmbKey3Column, table);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * For an import widget _cmbOutputColumn is null, and fillComboFromTable returns at once, so
	 * this call has no effect there.
	 */
	public void setXtGeoResultsTable(Table_Abstract table)
	{
		try
		{
			fillComboFromTable(_cmbOutputColumn, table);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Order matters: the labels and fields are updated first, the database is opened, and only
	 * then is the attribute list read for this model and line. A failure is also shown in the
	 * status label, not only logged.
	 */
	public void setEchosLine(String sSurvey, String sLine, String sHost)
	{
		try
		{
			_lblSurveyName.setText("Survey : " + sSurvey);
			_lblLineName.setText("Line : " + sLine);
			
			_sEchosSurveyName = sSurvey;
			_sEchosLineName = sLine;
			_sEchosHostName = sHost;
			
			XtParadigmTableTools.openEchosSurveySeisDataDB(sSurvey, sLine, sHost);
			
			_attributeInfoList = XtParadigmTableTools.getAttributeInfoList(_sEchosModelName, _sEchosLineName);
		
			_attributeInfoVmList = createAttributeInfoVmList();
			
			// Key combos get no default attribute; after a refill they only restore a previous
			// selection whose display text still matches.
			fillComboAttrInfo(_cmbKey1EventAttribute, _attributeInfoVmList, "");
			fillComboAttrInfo(_cmbKey2EventAttribute, _attributeInfoVmList, "");
			fillComboAttrInfo(_cmbKey3EventAttribute, _attributeInfoVmList, "");
			
			// The input combo defaults to "SHOT SSTAT" or "REC SSTAT", but only when nothing was
			// selected before the refill.
			String sDefaultEventAttr = "";
			if (_sEchosModelName.equals("SHOT") == true) sDefaultEventAttr = "SHOT SSTAT";
			else if (_sEchosModelName.equals("STATION") == true) sDefaultEventAttr = "REC SSTAT";
			
			// For an export widget this combo is null, and fillComboAttrInfo returns without doing
			// anything.
			fillComboAttrInfo(_cmbEchosInputEventAttribute, _attributeInfoVmList, sDefaultEventAttr);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			_lblError.setText("ERROR : " + error.getMessage());
		}
	}
	
	/**
	 * Keeps only attributes on the current line and model that hold one value per location, then
	 * orders them: the "Model"/"Model" entry first, then the station entry, then the rest in
	 * source order. If both "RECEIVER STATION" and "SHOT STATION" pass the filter, only the one
	 * found later is kept. For example, source order A, SHOT STATION, Model Model, B gives Model,
	 * SHOT STATION, A, B.
	 */
	List<SeisDataAttributeInfoViewModel> createAttributeInfoVmList()
	{
		List<SeisDataAttributeInfoViewModel> list = new ArrayList<SeisDataAttributeInfoViewModel>();
		
		try
		{			
			int nAttributes = _attributeInfoList.size();
			
			SeisDataAttributeInfoViewModel vmID = null;
			SeisDataAttributeInfoViewModel vmStation = null;
			
			ArrayList<SeisDataAttributeInfoViewModel> vmList = new ArrayList<SeisDataAttributeInfoViewModel>();
			
			for (int i=0; i<nAttributes; i++)
			{
				XtParadigmSeisDataAttributeInfo attrInfo = _attributeInfoList.get(i);
				String sAttribute = attrInfo.getAttribute();
				String sEvent = attrInfo.getEvent();
				String sLine = attrInfo.getLine();
				String sModel = attrInfo.getModel();
				int nRows = attrInfo.getNlocs();
				int nVals = attrInfo.getNvals();
				
				// nVals == 1 drops multi-valued attributes; checkForErrors reads each key as one
				// float per row.
				if ((sLine.equals(_sEchosLineName) == true) && (sModel.equals(_sEchosModelName) == true) && (nVals == 1))
				{
					SeisDataAttributeInfoViewModel vm = new SeisDataAttributeInfoViewModel(attrInfo);
					
					if ((sAttribute.equals("Model") == true) && (sEvent.equals("Model") == true))
					{
						vmID = vm;
					}
					else if ((sAttribute.equals("STATION") == true) && (sEvent.equals("RECEIVER") == true))
					{
						vmStation = vm;
					}
					else if ((sAttribute.equals("STATION") == true) && (sEvent.equals("SHOT") == true))
					{
						vmStation = vm;
					}
					else
					{
						vmList.add(vm);
					}
				}
			}
			
			// On an exception partway through, the list returned is still the new empty list,
			// because it is only filled after the loop ends.
			if (vmID != null) list.add(vmID);
			if (vmStation != null) list.add(vmStation);
			
			for (SeisDataAttributeInfoViewModel vm : vmList)
			{
				list.add(vm);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return list;
	}
	
	/**
	 * Keys are numbered 0, 1 and 2 for the three checkboxes; any other index returns false.
	 */
	public boolean getIsKeyValid(int iKey)
	{
		boolean bValid = false;
		
		try
		{
			if (iKey == 0) bValid = _cbUseKey1.isSelected();
			if (iKey == 1) bValid = _cbUseKey2.isSelected();
			if (iKey == 2) bValid = _cbUseKey3.isSelected();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);			
		}

		return bValid;
	}
	
	/**
	 * Returns null for an index outside 0 to 2, or when the combo's selection is not a String, for
	 * example when the combo is empty and its selection is null.
	 */
	public String getColumnForKey(int iKey)
	{
		String sColumn = null;
		
		if ((iKey <0) || (iKey > 2)) return null;
		
		try
		{
			if (iKey == 0)
			{
				Object objSelected = _cmbKey1Column.getSelectedItem();
				if (objSelected instanceof String)
				{
					sColumn = (String)objSelected;
					return sColumn;
				}
			}
			
			if (iKey == 1)
			{
				Object objSelected = _cmbKey2Column.getSelectedItem();
				if (objSelected instanceof String)
				{						
					sColumn = (String)objSelected;
					return sColumn;
				}
			}

			if (iKey == 2)
			{
				Object objSelected = _cmbKey3Column.getSelectedItem();
				if (objSelected instanceof String)
				{
					sColumn = (String)objSelected;						
					return sColumn;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return sColumn;
		
	}

	/**
	 * Same rules as getColumnForKey, but returns the selected SeisDataAttributeInfoViewModel, or
	 * null when the combo is empty.
	 */
	public SeisDataAttributeInfoViewModel getEventAttributeForKey(int iKey)
	{
		SeisDataAttributeInfoViewModel vm = null;
		
		if ((iKey <0) || (iKey > 2)) return null;
		
		try
		{
			if (iKey == 0)
			{
				Object objSelected = _cmbKey1EventAttribute.getSelectedItem();
				if (objSelected instanceof SeisDataAttributeInfoViewModel)
				{
					vm = (SeisDataAttributeInfoViewModel)objSelected;
					return vm;
				}
			}
			
			if (iKey == 1)
			{
				Object objSelected = _cmbKey2EventAttribute.getSelectedItem();
				if (objSelected instanceof SeisDataAttributeInfoViewModel)
				{						
					vm = (SeisDataAttributeInfoViewModel)objSelected;
					return vm;
				}
			}

			if (iKey == 2)
			{
				Object objSelected = _cmbKey3EventAttribute.getSelectedItem();
				if (objSelected instanceof SeisDataAttributeInfoViewModel)
				{
					vm = (SeisDataAttributeInfoViewModel)objSelected;						
					return vm;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return vm;
		
	}
	
	/**
	 * Rebuilds the combo from the table's column names and tries to keep the old selection by
	 * name. removeAllItems clears the selection and Swing's default model selects the first item
	 * added, so a column name that has disappeared falls back to the first column.
	 */
	void fillComboFromTable(JComboBox comboBox, Table_Abstract table)
	{
		try
		{
			if (comboBox == null) return;
			
			Object objSelected = comboBox.getSelectedItem();
			
			comboBox.removeAllItems();
			
			int nColumns = table.column_count();
			for (int iColumn=0; iColumn<nColumns; iColumn++)
			{
				String sColumnName = table.column_name(iColumn);
				comboBox.addItem(sColumnName);
			}
			
			if (objSelected instanceof String)
			{
				String sSelectedColumn = (String)objSelected;
				
				int nItemsInCombo = comboBox.getItemCount();
				int iSelectedItemIndex = -1;
				
				// The loop does not stop at the first match, so with duplicate column names the
				// last one is selected.
				for(int i=0; i<nItemsInCombo; i++)
				{
					String sItem = comboBox.getItemAt(i).toString();
					
					if (sItem.equals(sSelectedColumn) == true)
					{
						iSelectedItemIndex = i;
					}
				}
				
				if (iSelectedItemIndex >= 0)
				{
					comboBox.setSelectedIndex(iSelectedItemIndex);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Refills the combo with the given view models. Because the objects are new, the old selection
	 * is matched by its toString text; sDefaultValue is used only when nothing was selected
	 * before, such as on the first fill.
	 */
	void fillComboAttrInfo(JComboBox comboBox, List<SeisDataAttributeInfoViewModel> vmList, String sDefaultValue)
	{
		try
		{
			if (comboBox == null) return;
			
			Object objSelected = comboBox.getSelectedItem();		
			
			comboBox.removeAllItems();
			
			for (int i=0; i<vmList.size(); i++)
			{
				comboBox.addItem(vmList.get(i));
			}
			
			
			if (objSelected instanceof SeisDataAttributeInfoViewModel)
			{
				SeisDataAttributeInfoViewModel selectedVM = (SeisDataAttributeInfoViewModel)objSelected;
				XtParadigmSeisDataAttributeInfo ai = selectedVM.getAttributeInfo();
				
				String sSelectedName = selectedVM.toString();
				
				int nItemsInCombo = comboBox.getItemCount();
				int iSelectedItemIndex = -1;
				
				for(int i=0; i<nItemsInCombo; i++)
				{
					String sItem = comboBox.getItemAt(i).toString();
					
					if (sItem.equals(sSelectedName) == true)
					{
						iSelectedItemIndex = i;
					}
				}
				
				if (iSelectedItemIndex >= 0)
				{
					comboBox.setSelectedIndex(iSelectedItemIndex);
				}
			}
			else
			{
				// An empty default means the combo simply keeps the first item that Swing selected
				// when the list was added.
				if (sDefaultValue.length() > 0)
				{
					int nItemsInCombo = comboBox.getItemCount();
					int iSelectedItemIndex = -1;
					
					for(int i=0; i<nItemsInCombo; i++)
					{
						String sItem = comboBox.getItemAt(i).toString();
						
						if (sItem.equals(sDefaultValue) == true)
						{
							iSelectedItemIndex = i;
						}
					}
				
					if (iSelectedItemIndex >= 0)
					{
						comboBox.setSelectedIndex(iSelectedItemIndex);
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
	 * Returns true only if at least one key is checked, a solution is set, the model and tables
	 * exist, every checked key reads from Echos with one shared row count, and, unless default
	 * values are allowed, every Echos row finds its key in the geometry table and both row counts
	 * are equal. Otherwise it writes the message to the status label and returns false.
	 */
	public boolean checkForErrors()
	{
		// Holds the native float buffers allocated below; the finally block frees each of them on
		// every path.
		List<SWIGTYPE_p_float> keyArray = new ArrayList<SWIGTYPE_p_float>();
		try
		{
			_lblError.setText("");
			
			int nKeys = 0;
			for (int iKey=0; iKey<3; iKey++)
			{
				boolean bKeyOK = getIsKeyValid(iKey);
				if (bKeyOK == true) nKeys++;
			}
			if (nKeys == 0) throw new Exception("Please check at least one key");
			// _data.Solution must be non-empty for both widget types, though only the export path
			// looks up its model index.
			if (_data.Solution.length() <= 0) throw new Exception("Invalid solution ");
			
			int iXtGeoModelIndex = -1;
			if (_bImportWidget == false)
			{
				iXtGeoModelIndex = _tableModelProvider.getModelIndex(_data.Solution);
				if (iXtGeoModelIndex < 0) throw new Exception("Solution not found : " + _data.Solution);
			}
			
			Table_Abstract modelTable = null;
			Table_Abstract geometryTable = null;
			// Import needs only the geometry table; export also needs the solution's model table
			// to exist.
			if (_sEchosModelName.equals("SHOT") == true)
			{
				if (_bImportWidget == false)
				{
					modelTable = _tableModelProvider.getShotModel(iXtGeoModelIndex);
				}
				geometryTable = _tableModelProvider.getShotTable();				
			}
			else if (_sEchosModelName.equals("STATION") == true)
			{
				if (_bImportWidget == false)
				{
					modelTable = _tableModelProvider.getRecModel(iXtGeoModelIndex);
				}
				geometryTable = _tableModelProvider.getRecTable();
			}
			else
			{
				throw new Exception("Invalid echos model name " + _sEchosModelName);
			}
			
			if ((_bImportWidget == false) && (modelTable == null)) throw new Exception("null model table");			
			if (geometryTable == null) throw new Exception("null geometry table");
			
			List<SeisDataAttributeInfoViewModel> attrVmArray = new ArrayList<SeisDataAttributeInfoViewModel>();
			List<String> columnArray = new ArrayList<String>();
			
			XtParadigmSeisDataModelInfo modelInfo = XtParadigmSeisDataDB.echos_sdb_mdlget(_sEchosLineName, _sEchosModelName);
			
			if (modelInfo == null)
			{
				throw new Exception("Invalid model : " + _sEchosModelName + " Line: " + _sEchosLineName);
			}
			// A non-zero result code is turned into readable text through
			// XtParadigmSeisDataDB.getErrorMessage before it is thrown.
			if (modelInfo.getResult() != 0)
			{
				throw new Exception("sdb_mdlget error: " + XtParadigmSeisDataDB.getErrorMessage(modelInfo.getResult()) + 
						        " Model : " + _sEchosModelName + " Line " + _sEchosLineName);
			}
			
			// -999 marks "no key read yet"; the first checked key sets the Echos row count and
			// each later key must match it. For example, 500 and 500 pass, while 500 and 498 throw
			// "inconsistent row count".
			int nEchosRows = -999;
			
			for (int iKey=0; iKey<3; iKey++)
			{
				boolean bKeyOK = getIsKeyValid(iKey);
				
				if (bKeyOK == true)
				{
					SeisDataAttributeInfoViewModel attr = getEventAttributeForKey(iKey);
					String sColumn = getColumnForKey(iKey);
					
					XtParadigmSeisDataAttributeInfo attrInfo = attr.getAttributeInfo();
					int nRows = attrInfo.getNlocs();
					
					String sTmpAttribute = attrInfo.getAttribute();
					String sTmpEvent = attrInfo.getEvent();
					String sTmpLine = attrInfo.getLine();
					String sTmpModel = attrInfo.getModel();
					
					if (nEchosRows == -999)
					{
						nEchosRows = nRows;
					}
					else
					{
						if (nEchosRows != nRows)
						{
							// The extra atrget read here only feeds local values; whatever it
							// returns, the mismatch still throws below.
							int nModelRows = modelInfo.getNlocs();
							
							XtParadigmSeisDataDbAtr tmpAttr = XtParadigmSeisDataDB.echos_sdb_atrget(sTmpLine, sTmpModel, sTmpEvent, sTmpAttribute, "USE", nModelRows);							
							int nTmpRows = tmpAttr.getNlocs();
							int nTmpRows2 = attrInfo.getNlocs();
							
							if (nTmpRows != nTmpRows2)
							{
								int jjj = 0;
								jjj ++;
							}
							
							throw new Exception("inconsistent row count for model : " + _sEchosModelName + " : " + Integer.toString(nEchosRows) + " : " + Integer.toString(nRows));
						}
					}
					
					// The read is given a buffer of twice the location count, for example 1000
					// floats for 500 rows; only the first nRows entries are used later.
					int nBufferSize = nRows * 2;
					SWIGTYPE_p_float floatArray = EchosInterface.new_floatArray(nBufferSize);					
					// The buffer is registered before the read, so the finally block frees it even
					// when the read or the column check below throws.
					keyArray.add(floatArray);
					Result result = new Result();
					XtParadigmSeisDataDB.echos_sdb_atrget_float(attrInfo, floatArray, nBufferSize, result);
					if (result.getErrorCode() != 0)
					{
						throw new Exception("Error getting event attribute : " + attrInfo.getEvent() + " " + attrInfo.getAttribute() + " : " + result.getErrorMessage());
					}
					
					if (sColumn == null) throw new Exception("Invalid column for key " + Integer.toString(iKey));					
					
					// Positions in columnArray and keyArray count only checked keys, so if only
					// Key2 and Key3 are checked they sit at positions 0 and 1. columnIndexes and
					// the key-value slots below use the same compacted order, which keeps each
					// buffer paired with its column.
					columnArray.add(sColumn);
					attrVmArray.add(attr);
				}
			}
			
			// Make a map for the geometry key values
			int nGeometryRows = geometryTable.row_count();
			HashMap_Integers<Integer> map = new HashMap_Integers<Integer>();
			
			// Slots for unchecked keys stay -1, and their key value stays 0 in both loops, so with
			// one key every tuple has the form (k, 0, 0).
			int columnIndexes[] = new int[3];
			for (int i=0; i<3; i++) columnIndexes[i] = -1;
			
			for (int iKey=0; iKey<nKeys; iKey++)
			{
				String sColumn = columnArray.get(iKey);
				
				int iIndex = geometryTable.column_indexOfColumn(sColumn);
				columnIndexes[iKey] = iIndex;
			}
				
			// With a duplicate key tuple, only the first geometry row is stored; bUniqueMap
			// records the duplicate but does not affect the outcome.
			boolean bUniqueMap = true;
			for (int i=0; i<nGeometryRows; i++)
			{
				int iKeyVal1 = 0;
				int iKeyVal2 = 0;
				int iKeyVal3 = 0;
				
				if (columnIndexes[0] >= 0) iKeyVal1 = geometryTable.getInt(i, columnIndexes[0]);
				if (columnIndexes[1] >= 0) iKeyVal2 = geometryTable.getInt(i, columnIndexes[1]);
				if (columnIndexes[2] >= 0) iKeyVal3 = geometryTable.getInt(i, columnIndexes[2]);
				
				if (map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3) == false)
				{
					map.put(i, iKeyVal1, iKeyVal2, iKeyVal3);
				}
				else
				{
					bUniqueMap = false;
				}
			}
			
			int nMatches = 0;
			int nMissing = 0;
			// Each Echos float is truncated to int before lookup, so 101.7 becomes 101 and -3.5
			// becomes -3; geometry values must be whole numbers to match.
			for (int iEchosRow=0; iEchosRow<nEchosRows; iEchosRow++)
			{
				int iKeyVal1 = 0;
				int iKeyVal2 = 0;
				int iKeyVal3 = 0;
				
				if (columnIndexes[0] >= 0)
				{
					float fVal = EchosInterface.floatArray_getitem(keyArray.get(0), iEchosRow);
					iKeyVal1 = (int)fVal;
				}
				
				if (columnIndexes[1] >= 0)
				{
					float fVal = EchosInterface.floatArray_getitem(keyArray.get(1), iEchosRow);
					iKeyVal2 = (int)fVal;
				}
				
				if (columnIndexes[2] >= 0)
				{
					float fVal = EchosInterface.floatArray_getitem(keyArray.get(2), iEchosRow);
					iKeyVal3 = (int)fVal;
				}				
				
				if (map.containsKey(iKeyVal1, iKeyVal2, iKeyVal3) == true)
				{
					nMatches++;	
				}
				else
				{
					nMissing++;
				}
			}
			
			// Without default values the match has to be exact. For example, 100 Echos rows, 100
			// geometry rows and 98 matches throws "Missing Keys ... NumMissing = 2"; with the
			// checkbox set the same counts pass.
			boolean bUseDefaultValue = getUseDefaultValue();
			if (bUseDefaultValue == false)
			{
				boolean bOk = ((nMatches == nEchosRows) && (nGeometryRows == nEchosRows));
				if (bOk == false)
				{
					throw new Exception("Missing Keys: NumEchosRows = " + Integer.toString(nEchosRows) + " NumRows = " + 
										Integer.toString(nGeometryRows) + " NumMatches = " + Integer.toString(nMatches) + 
										" NumMissing = " + Integer.toString(nMissing));
				}				
			}
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			_lblError.setText("ERROR : " + error.getMessage());
		}
		finally
		{
			// Frees every buffer allocated above, whether validation passed, threw, or stopped
			// before any buffer was allocated.
			for (SWIGTYPE_p_float keyBuffer : keyArray) EchosInterface.delete_floatArray(keyBuffer);
		}
		
		return false;
	}
	
	/**
	 * Matches ignoring case, so "shot sstat" selects "SHOT SSTAT". With several matches the last
	 * one wins; with no match the selection is left as it was. A null sValue raises an exception,
	 * which is logged.
	 */
	public void setSelectedComboValue(JComboBox combo, String sValue)
	{
		try
		{
			int nItems = combo.getItemCount();
	
			int iSelectedIndex = -1;
			
			sValue = sValue.toUpperCase();
	
			for(int i=0; i<nItems; i++)
			{
				String sItem = combo.getItemAt(i).toString();
				sItem = sItem.toUpperCase();
				
				if (sItem.equals(sValue) == true)
				{
					iSelectedIndex = i;
				}
			}
			
			if (iSelectedIndex >= 0)
			{
				combo.setSelectedIndex(iSelectedIndex);	
			}
			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);			
		}
	}
	
	/**
	 * Builds a new map from the current controls: table name "Shot" or "Receiver", one key entry
	 * per checked key in Key1 to Key3 order, then one value entry. Every entry carries the same
	 * default value and use-default flag.
	 */
	public XtEchosColumnMap getColumnMap()
	{
		XtEchosColumnMap map = new XtEchosColumnMap();
		
		try
		{
			map.setModelName(_sEchosModelName);
			
			if (_sEchosModelName.equals("SHOT") == true)
			{
				map.setTableName("Shot");
			}
			else if (_sEchosModelName.equals("STATION") == true)
			{
				map.setTableName("Receiver");
			}
			
			float fDefaultValue = getDefaultValue();
			boolean bUseDefaultValue = getUseDefaultValue();
			
			// A checked key with an empty combo throws when toString is called on a null
			// selection; the exception is caught, and the map is returned with the entries added
			// so far.
			if (_cbUseKey1.isSelected() == true)
			{				
				String sColumn = _cmbKey1Column.getSelectedItem().toString();
				String sEventAttribute = _cmbKey1EventAttribute.getSelectedItem().toString();
				
				// The combo text is expected as event and attribute separated by one space, the
				// same form setColumnMap builds. For example "SHOT SSTAT" gives event SHOT and
				// attribute SSTAT; text with any other number of parts silently adds no entry.
				String[] parts = sEventAttribute.split(" ");
				
				if (parts.length == 2)
				{
					String sEvent = parts[0];
					String sAttribute = parts[1];
					
					XtEchosColumnMapEntry entry = new XtEchosColumnMapEntry(sColumn, sEvent, sAttribute);
					entry.setDefaultValue(fDefaultValue);
					entry.setUseDefaultValueOnError(bUseDefaultValue);
					map.keyEntries().add(entry);
				}
			}
			
			if (_cbUseKey2.isSelected() == true)
			{
				String sColumn = _cmbKey2Column.getSelectedItem().toString();
				String sEventAttribute = _cmbKey2EventAttribute.getSelectedItem().toString();
				
				String[] parts = sEventAttribute.split(" ");
				
				if (parts.length == 2)
				{
					String sEvent = parts[0];
					String sAttribute = parts[1];
					
					XtEchosColumnMapEntry entry = new XtEchosColumnMapEntry(sColumn, sEvent, sAttribute);
					entry.setDefaultValue(fDefaultValue);
					entry.setUseDefaultValueOnError(bUseDefaultValue);
					map.keyEntries().add(entry);
				}
			}
			
			if (_cbUseKey3.isSelected() == true)
			{
				String sColumn = _cmbKey3Column.getSelectedItem().toString();
				String sEventAttribute = _cmbKey3EventAttribute.getSelectedItem().toString();
				
				String[] parts = sEventAttribute.split(" ");
				
				if (parts.length == 2)
				{
					String sEvent = parts[0];
					String sAttribute = parts[1];
					
					XtEchosColumnMapEntry entry = new XtEchosColumnMapEntry(sColumn, sEvent, sAttribute);
					entry.setDefaultValue(fDefaultValue);
					entry.setUseDefaultValueOnError(bUseDefaultValue);
					map.keyEntries().add(entry);
				}
			}
			
			// Export takes the event and attribute from two free-text fields, with no splitting;
			// import parses them from the selected combo text.
			if (_bImportWidget == false)
			{				
				String sValueColumn = _cmbOutputColumn.getSelectedItem().toString();
				String sValueEvent = _txtOutputEchosEvent.getText();
				String sValueAttribute = _txtOutputEchosAttribute.getText();
				
				XtEchosColumnMapEntry valueEntry = new XtEchosColumnMapEntry(sValueColumn, sValueEvent, sValueAttribute);
				valueEntry.setDefaultValue(fDefaultValue);
				valueEntry.setUseDefaultValueOnError(bUseDefaultValue);
				map.valueEntries().add(valueEntry);
			}
			else
			{
				String sValueColumn = _txtInputColumn.getText();				
				String sEventAttribute = _cmbEchosInputEventAttribute.getSelectedItem().toString();
				
				String[] parts = sEventAttribute.split(" ");
				
				if (parts.length == 2)
				{
					String sEvent = parts[0];
					String sAttribute = parts[1];
					
					XtEchosColumnMapEntry valueEntry = new XtEchosColumnMapEntry(sValueColumn, sEvent, sAttribute);
					valueEntry.setDefaultValue(fDefaultValue);
					valueEntry.setUseDefaultValueOnError(bUseDefaultValue);
					map.valueEntries().add(valueEntry);
				}
			}			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return map;
	}
		
	/**
	 * Restores the controls from a stored map: all three checkboxes are cleared first, then the
	 * first three key entries fill Key1 to Key3 in order. The combos must already be filled by
	 * fillGeometryKeys and setEchosLine; otherwise the selection is not found, but the checkbox is
	 * still set. The entries' default value and use-default flag are not copied into the controls.
	 */
	public void setColumnMap(XtEchosColumnMap map)
	{
		try
		{
			List<XtEchosColumnMapEntry> keyEntries = map.keyEntries();
			List<XtEchosColumnMapEntry> valueEntries = map.valueEntries();
			
			_cbUseKey1.setSelected(false);
			_cbUseKey2.setSelected(false);
			_cbUseKey3.setSelected(false);
			
			if (keyEntries.size() >= 1)
			{
				XtEchosColumnMapEntry entry = keyEntries.get(0);
				String sEventAttr = entry.getEchosEvent() + " " + entry.getEchosAttribute();				
				setSelectedComboValue(_cmbKey1Column, entry.getColumnName());
				setSelectedComboValue(_cmbKey1EventAttribute, sEventAttr);
				_cbUseKey1.setSelected(true);
			}
			
			if (keyEntries.size() >= 2)
			{
				XtEchosColumnMapEntry entry = keyEntries.get(1);
				String sEventAttr = entry.getEchosEvent() + " " + entry.getEchosAttribute();				
				setSelectedComboValue(_cmbKey2Column, entry.getColumnName());
				setSelectedComboValue(_cmbKey2EventAttribute, sEventAttr);
				_cbUseKey2.setSelected(true);
			}
			
			if (keyEntries.size() >= 3)
			{
				XtEchosColumnMapEntry entry = keyEntries.get(2);
				String sEventAttr = entry.getEchosEvent() + " " + entry.getEchosAttribute();				
				setSelectedComboValue(_cmbKey3Column, entry.getColumnName());
				setSelectedComboValue(_cmbKey3EventAttribute, sEventAttr);
				_cbUseKey3.setSelected(true);
			}
			
			// Only the first value entry is used; any further value entries are ignored.
			if (valueEntries.size() > 0)
			{
				if (_bImportWidget == false)
				{				
					XtEchosColumnMapEntry valueEntry = valueEntries.get(0);
					
					setSelectedComboValue(_cmbOutputColumn, valueEntry.getColumnName());
					_txtOutputEchosEvent.setText(valueEntry.getEchosEvent());
					_txtOutputEchosAttribute.setText(valueEntry.getEchosAttribute());
				}
				else
				{
					XtEchosColumnMapEntry valueEntry = valueEntries.get(0);
					
					String sColumnName = valueEntry.getColumnName();
					String sEvent = valueEntry.getEchosEvent();
					String sAttribute = valueEntry.getEchosAttribute();
					String sEventAttribute = sEvent + " " + sAttribute;
					
					setSelectedComboValue(_cmbEchosInputEventAttribute, sEventAttribute);
					_txtInputColumn.setText(sColumnName);
				}
					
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
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return;
	}

	
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}		
		return;
	}
	
	/**
	 * Resolves the solution name to a model index, then refills the export value-column combo from
	 * that model's shot or receiver results table. For an import widget the target combo is null,
	 * so the call has no visible effect.
	 */
	public void setSolution(String sSelectedSolution)
	{
		try
		{
			if (_sEchosModelName.equals("SHOT") == true)
			{
				int iModelIndex = _tableModelProvider.getModelIndex(sSelectedSolution);
				Table_Abstract shotResults = _tableModelProvider.getShotModel(iModelIndex);
				
				setXtGeoResultsTable(shotResults);
			}
			else if (_sEchosModelName.equals("STATION") == true)
			{
				int iModelIndex = _tableModelProvider.getModelIndex(sSelectedSolution);
				Table_Abstract recResults = _tableModelProvider.getRecModel(iModelIndex);
				
				setXtGeoResultsTable(recResults);
			}			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return;			
	}
}
