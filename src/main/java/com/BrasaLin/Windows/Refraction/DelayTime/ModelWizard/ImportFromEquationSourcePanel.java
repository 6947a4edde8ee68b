/*
 * Fills one layer's shot and receiver data arrays with a constant typed by the user, optionally
 * added to the same data type of the layer directly above. The constructor builds one horizontal
 * row: a value field, a checkbox, a Filled/Empty status label and an Import button. It then
 * restores the field and checkbox from the ModelDataSource stored on the layer. Pressing Import
 * fills the shot side, then the receiver side, and records the combined result on the layer's
 * ModelData. It then refreshes the label from that result and stores the current field and
 * checkbox as a new ModelDataSource.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImportFromEquationSourcePanel  extends JPanel implements  ItemListener, ActionListener {
	

	ModelLayer _layer;
	LayerDataType _layerDataType;
	LinearLayoutWidget _topWidget;
	/**
	 * Mirrors the status label and is copied into ModelDataSource.IsValid by getModelDatasource,
	 * so it must be updated before that call.
	 */
	Boolean _bIsValid=false;
	JButton _btnImport;
	JLabel _lblIsValid;
	
	
	JLabel _lblValue;
	JTextField _txtValue;	
	
	JCheckBox _cbAddUpperLayerValue;


	public ImportFromEquationSourcePanel(ModelLayer layer, LayerDataType layerDataType, Boolean bShowAllColumns) { 
		try {		
	        // Each widget below gets this as both its minimum and maximum size, which asks the
	        // layout for 20 wide by 60 high.
	        Dimension d=new Dimension(20,60);  
	        
			_layer=layer;
			_layerDataType=layerDataType;
	
			setLayout(new BorderLayout());
			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 4, null);
	
			_lblValue = _topWidget.createLabel("Value : ", 0, 0 );
	        _lblValue.setMinimumSize(d);
	        _lblValue.setMaximumSize(d);
			
	        _txtValue=_topWidget.createTextField("0", this, 1);
	        _txtValue.setText("0");
	        _txtValue.setMinimumSize(d);
	        _txtValue.setMaximumSize(d);
	        
	        
	        _cbAddUpperLayerValue = _topWidget.createCheckBox( "Add Upper Layer Value", 0, this);
	        _cbAddUpperLayerValue.setMinimumSize(d);
	        _cbAddUpperLayerValue.setMaximumSize(d);

	        
	        
	        _lblIsValid = _topWidget.createLabel("Empty", 0, 1 );
	        _lblIsValid.setMinimumSize(d);
	        _lblIsValid.setMaximumSize(d);
		
	        Font font = new Font("Courier", Font.BOLD,14);
	        _lblIsValid.setFont(font); 	 		        
	        // Only a placeholder: setModelDataSource at the end of the constructor replaces it
	        // with the flag stored on the layer's ModelData.
	        setDataValid(false);
	                

	        _btnImport =_topWidget.createButton("Import", this, 0);  
	        _btnImport.setMinimumSize(d);
	        _btnImport.setMaximumSize(d);

	        
	        this.add(_topWidget, BorderLayout.NORTH);
	        

			ModelData md = _layer.getModelData(_layerDataType);
			ModelDataSource mds=md.getModelDataSource();		
			setModelDataSource(mds); 			
			
			
	       
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}    

	/**
	 * Linear scan with String.equals, so matching is case-sensitive; a null entry in the list
	 * throws instead of being skipped.
	 */
	Boolean containsString(ArrayList<String> list, String sValue) {
		int nValues = list.size();
		for (int i = 0; i < nValues; i++) {
			String s = list.get(i);
			if (s.equals(sValue)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Checkbox changes do nothing immediately; they are read only on the next Import or
	 * getModelDatasource call.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)  {	
	}

	
	
	void setDataValid(Boolean bValid) {
		try {
			_bIsValid=bValid;
			if (bValid) {
				_lblIsValid.setText("Filled");
				_lblIsValid.setForeground(Color.BLUE);
				
			} else {
				_lblIsValid.setText("Empty");
				_lblIsValid.setForeground(Color.RED);
			}
			
		} catch (Exception error) {
		  ExceptionMonitor.add(error);
		}
	}	
	
	
	/**
	 * Snapshot of the UI: the constant is stored as raw text, unparsed, and no DataSourceType is
	 * set here.
	 */
	public ModelDataSource getModelDatasource() {
		ModelDataSource mds=null;
		try {
			
			mds=new ModelDataSource();
			mds.IsValid=_bIsValid;
			mds.ConstantValue=_txtValue.getText();
			mds.AddUpperLayerValue=_cbAddUpperLayerValue.isSelected();
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return mds;
	}

	/**
	 * Validity comes from the layer's ModelData, not from mds.IsValid. A null AddUpperLayerValue
	 * leaves the box unchecked. A null mds throws at the text field, is logged, and leaves the
	 * label unchanged.
	 */
	public void setModelDataSource(ModelDataSource mds) {
		try {
			
			ModelData data = _layer.getModelData(_layerDataType);			

			_txtValue.setText(mds.ConstantValue);
			_cbAddUpperLayerValue.setSelected(Boolean.TRUE.equals(mds.AddUpperLayerValue));
			setDataValid(data.getIsDataLoadDataValid());
						
		} catch (Exception error) {
		  ExceptionMonitor.add(error);
		}
		
	}
	
 
	/**
	 * Returns false on a non-numeric value, since parseDouble throws into the catch. It also
	 * returns false when the array is shorter than the table's row count, and when the upper layer
	 * is missing, unfilled or has no values.
	 */
	Boolean importData(Boolean bSrc, ModelData data) {		
		try {
			
			double dConstantValue= Double.parseDouble(_txtValue.getText());

			Table_Abstract table;
			double[] dataArray;
			if (bSrc) {
				table = RefractionStaticsProject.singleton().shotTable();	
				dataArray = data.getDataLoadSourceValues();	
				
			} else {
				table = RefractionStaticsProject.singleton().receiverTable();
				dataArray = data.getDataLoadReceiverValues();					
			}
			
			boolean bAddUpperLayerValue = _cbAddUpperLayerValue.isSelected();
			
			
			// The row count comes from the project's shot or receiver table, not from the array
			// length.
			int nRows = table.row_count();
			

			// Example: value 5 and an upper-layer value of 120 at a row give 125 for that row.
			if (bAddUpperLayerValue) {				
				
				// The constant is added on top of the values of the layer directly above
				ModelLayer layer = data.getLayer();
				int iLayerIndex = layer.getLayerIndex();
			
				InteractiveModel model = layer.getModel();
				// Index 0 is the top layer, which has no layer above it, so the import fails there
				// and the data is marked invalid.
				int iUpperLayer = iLayerIndex - 1;
				if (iUpperLayer < 0) {
					return false;
				}
				ModelLayer upperLayer = model.getLayer(iUpperLayer);
				if (upperLayer.getIsFilled() == false) {
					return false;					
				}
				

				// The same data type is read from the upper layer, so elevation stacks on
				// elevation and velocity on velocity.
				ModelData upperLayerModelData = upperLayer.getModelData(_layerDataType);

				
				double[] upperLayerValues=null;
				if (bSrc) {					
					upperLayerValues = upperLayerModelData.getDataLoadSourceValues();						
				} else {
					upperLayerValues = upperLayerModelData.getDataLoadReceiverValues();					
				}
				
				if (upperLayerValues == null) {
					return false;
				}


				for (int iRow = 0; iRow < nRows; iRow++) {					
					double dUpperValue = upperLayerValues[iRow];					
					dataArray[iRow] = dConstantValue + dUpperValue;					
				}

					
			} else {				
				for (int iRow = 0; iRow < nRows; iRow++) {					
					dataArray[iRow] = dConstantValue;					
				}					
			}			

					
			return true;
			
		} catch (Exception error) {
			  ExceptionMonitor.add(error);
			  return false;
		}
	}


	void importData() {		
		try {
			
			
			ModelData data = _layer.getModelData(_layerDataType);
			
			
			// Both sides always run before the test, so the receiver side is filled even when the
			// shot side failed.
			Boolean bSrcOk = importData(true, data);
			Boolean bRecOk = importData(false, data);
			if (bSrcOk && bRecOk) {
				data.setIsDataLoadDataValid(true);
			} else {
				data.setIsDataLoadDataValid(false);				
			}
			
		} catch (Exception error) {
			  ExceptionMonitor.add(error);
		}
		
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == _btnImport) {
				
				importData();					
				
				ModelData data = _layer.getModelData(_layerDataType);
				// The label is set first because getModelDatasource copies _bIsValid; reversing
				// these steps would store the previous validity.
				setDataValid(data.getIsDataLoadDataValid());	

				ModelDataSource mds=getModelDatasource();	
				_layer.getModelData(_layerDataType).setModelDataSource(mds);				
				
			} 		
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		
		}
	}	
	

	
}
