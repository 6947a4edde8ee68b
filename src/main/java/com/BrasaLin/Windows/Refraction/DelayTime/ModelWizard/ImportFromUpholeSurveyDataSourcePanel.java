/*
 * Fills a layer's elevation and velocity arrays from an uphole survey chosen by name. The
 * constructor lists the project's surveys in a combo box, adds a status label and an Import
 * button, and shows the validity flag stored for this panel's data type. Import looks up the
 * survey's UpholeModel and runs a shot pass, then a receiver pass. At each station these passes
 * write the interpolated velocity at the survey's maximum depth and the surface elevation minus
 * that depth. Both Elevation and Velocity are then marked valid only if both passes succeeded,
 * whatever data type the panel was built for. Finally a ModelDataSource holding the survey name is
 * stored under that type.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeModel;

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

public class ImportFromUpholeSurveyDataSourcePanel  extends JPanel implements  ItemListener, ActionListener {
	
	/**
	 * Raw JComboBox holding survey names as plain strings; getSelectedItem().toString() is used as
	 * the lookup key.
	 */
	JComboBox _cmbUpholeSurvey;	
	ModelLayer _layer;
	LayerDataType _layerDataType;
	LinearLayoutWidget _topWidget;
	JButton _btnImport;
	Boolean _bIsValid=false;
	JLabel _lblIsValid;
	

	public ImportFromUpholeSurveyDataSourcePanel(ModelLayer layer, LayerDataType layerDataType) { 
		try {		
	
			_layer=layer;
			_layerDataType=layerDataType;
			setLayout(new BorderLayout());
			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			
			_cmbUpholeSurvey = _topWidget.createSubComboBox( "Uphole Survey", this);			
			_lblIsValid = _topWidget.createLabel("Empty", 0, 1 );
	        Font font = new Font("Courier", Font.BOLD,14);
	        _lblIsValid.setFont(font); 	  
	        setDataValid(false);

			_btnImport =_topWidget.createButton("Import", this, 2);  
	        
	        // Pins the combo to 300 by 30 by giving it equal minimum and maximum sizes.
	        Dimension minSize=new Dimension(300, 30);
	        _cmbUpholeSurvey.setMinimumSize(minSize);
	        _cmbUpholeSurvey.setMaximumSize(minSize);
	          
	        
	        this.add(_topWidget, BorderLayout.NORTH);
	        
	        
			// The combo is filled before the stored source is applied, but setModelDataSource does
			// not reselect any stored survey name.
			fillUpholeSurveys();
			
			ModelData md = _layer.getModelData(_layerDataType);
			ModelDataSource mds=md.getModelDataSource();		
			setModelDataSource(mds); 
		
	        
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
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
	 * Remembers the current selection, rebuilds the list from the project, and reselects the old
	 * name if it is still present; otherwise the selection is whatever the combo picked after
	 * refilling.
	 */
	void fillUpholeSurveys() {
		try {
			
			Object objOld =_cmbUpholeSurvey.getSelectedItem();

			
		
			ArrayList<String> listOfUpholeSurveys=RefractionStaticsProject.singleton().getListOfUpholeSurveys();


			_cmbUpholeSurvey.removeAllItems();
			
			for(String sVal : listOfUpholeSurveys) {
				_cmbUpholeSurvey.addItem(sVal);
			}		
			
			if (objOld != null)
			{
				setComboBoxValue(_cmbUpholeSurvey, objOld.toString());
			}
			
			
		} catch (Exception error) {
			 ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * The loop does not break, so when a name appears twice the last match is selected; with no
	 * match the selection is left as it is.
	 */
	void setComboBoxValue(JComboBox cb, String sValue) {
		try {
			int iSelectedIndex=-1;			
			for (int i = 0; i < cb.getItemCount(); i++) {
			  String sItem = cb.getItemAt(i).toString(); 
			  if (sItem.equals(sValue)) {
				  iSelectedIndex = i;
			  }
			}
			if (iSelectedIndex >= 0) {
				cb.setSelectedIndex(iSelectedIndex);
			}
		} catch (Exception error) {
			 ExceptionMonitor.add(error);
		}	
	}	
	
	
	/**
	 * The mds argument is not read; only the layer's validity flag for this panel's data type
	 * drives the label.
	 */
	public void setModelDataSource(ModelDataSource mds) {
		try {
						
			ModelData data = _layer.getModelData(_layerDataType);			
			setDataValid(data.getIsDataLoadDataValid());
						
		} catch (Exception error) {
		  ExceptionMonitor.add(error);
		}
		
	}	
	
	
	@Override
	public void itemStateChanged(ItemEvent e)  {	
	}

	
	/**
	 * An empty combo gives an empty survey name rather than null.
	 */
	public ModelDataSource getModelDatasource() {
		ModelDataSource mds=null;
		try {
			
			mds=new ModelDataSource();
			mds.IsValid=_bIsValid;
			mds.DataSourceType=LayerDataSource.UpholeSurvey;

			String sSelectedSurvey="";
        	if (_cmbUpholeSurvey.getSelectedItem() != null) {
        		sSelectedSurvey=_cmbUpholeSurvey.getSelectedItem().toString();
        	}		
			mds.UpholeSurveyName=sSelectedSurvey;	
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return mds;
	}
	

	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {			
			if (e.getSource() == _btnImport) {

				// With no survey selected, Import does nothing and the label keeps its previous
				// state.
				if (_cmbUpholeSurvey.getSelectedItem() != null) {
					
					String sSelectedSurvey=_cmbUpholeSurvey.getSelectedItem().toString();					
					importData(_layer, _layerDataType, sSelectedSurvey);			
					ModelData data = _layer.getModelData(_layerDataType);
					setDataValid(data.getIsDataLoadDataValid());	
					
					ModelDataSource mds=getModelDatasource();	
					_layer.getModelData(_layerDataType).setModelDataSource(mds);					

				}
			}
			
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}	
	
	/**
	 * The row count comes from the velocity array; a shorter elevation array throws, which is
	 * logged and returns false. A null upholeModel also ends in false.
	 */
	boolean importData(boolean bSrc, ModelLayer layer, UpholeModel upholeModel) {		
		try {
			
			
           ModelData elevationData=layer.getModelData(LayerDataType.Elevation);			
           ModelData velocityData=layer.getModelData(LayerDataType.Velocity);			
		
           
			
           double[] elevationArray = null;
           double[] velocityArray = null;
           double[] thicknessArray = null;
			
			if (bSrc) {
				elevationArray = elevationData.getDataLoadSourceValues();
				velocityArray = velocityData.getDataLoadSourceValues();
			} else {
				elevationArray = elevationData.getDataLoadReceiverValues();
				velocityArray = velocityData.getDataLoadReceiverValues();
			}			
			
			InteractiveModel model=layer.getModel();
			
			// Interpolate the survey velocities first if that has not been done yet
			if (upholeModel.getInterpolationMaxDepth() == 0) {
				double dDepthDigi = 0.5;
		        double dMaxUpholeSurveyDepth = upholeModel.getMaxDepth();
		        upholeModel.interpolateVelocities (dDepthDigi,dMaxUpholeSurveyDepth);
				
			}
			
			
			int nRows = velocityArray.length;		
			
			// Single-element arrays ask the model for the velocity at one depth only.
			float[]  fDepths = new float[1];     
			float[]  fVelsAtDepth = new float[1];     
						
			for (int iRow = 0; iRow < nRows; iRow++) {
				
				double x = model.getGeometryEasting(iRow, bSrc);
				double y = model.getGeometryNorthing(iRow, bSrc);
				double dSurfaceElevation = model.getSurfaceElevation(iRow, bSrc);
				
				double dMaxUpholeDepth = upholeModel.getInterpolatedMaxDepth(x, y);
				
				fDepths[0] = (float) dMaxUpholeDepth;				
				upholeModel.getInterpolatedVelocity(x, y, dSurfaceElevation, fDepths, fVelsAtDepth);
				
				double dVel = fVelsAtDepth[0];
				
				velocityArray[iRow]= dVel;
				// Example: surface 350 and an interpolated maximum depth of 12 give an elevation
				// of 338, with the velocity read at depth 12.
				elevationArray[iRow]= dSurfaceElevation - dMaxUpholeDepth;
			}
			
			layer.setUpholeModel(upholeModel);

			boolean bStatus=layer.getIsFilled();

					
			return true;
		} catch (Exception error) {
			  ExceptionMonitor.add(error);
			  return false;
		}
	}

	void importData(ModelLayer layer, LayerDataType dt, String sUpholeSurvey) {		
		try {
			
			UpholeModel upholeModel=RefractionStaticsProject.singleton().getUpholeSurveyModel(sUpholeSurvey);
			
			// Both passes run regardless of the first result, and Elevation and Velocity validity
			// are set together from the combined outcome.
			boolean bSrcOK = importData(true, layer, upholeModel);
			boolean bRecOk = importData(false, layer, upholeModel);
			if (bSrcOK && bRecOk) {
				
				layer.getModelData(LayerDataType.Elevation).setIsDataLoadDataValid(true);
				layer.getModelData(LayerDataType.Velocity).setIsDataLoadDataValid(true);
				
	
			} else {
				layer.getModelData(LayerDataType.Elevation).setIsDataLoadDataValid(false);
				layer.getModelData(LayerDataType.Velocity).setIsDataLoadDataValid(false);
			}
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}	
	
	
}
