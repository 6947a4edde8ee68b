/*
 * Shows a modal window where the user names a new model and fills in a table of its layers, then
 * builds the model and stores it. The constructor creates an in-memory InteractiveModel with three
 * layers and wraps it in the table model, so table edits and the later build act on the same
 * object. On Ok the name and the layer data are checked, buildModel runs, and the model is written
 * under the typed name before the dialog closes; Cancel closes it with a false result. Callers
 * call showDialog, then read getDialogResult and getModelName.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

public class ModelBuilderDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	JTable 					_table;
	InteractiveModel 		_model;
	ModelTableModel			_tableModel;
	JButton   				_btnOk;
	JButton   				_btnCancel;
	JTextField  			_txtModelName;
	LinearLayoutWidget		_topWidget;
	LinearLayoutWidget  	_bottomWidget;
	/**
	 * Stays false unless Ok gets through the build and the write; closing with the window button
	 * also leaves it false, because that close only hides the dialog.
	 */
	Boolean					_bDialogResult = false;
	
    public ModelBuilderDialog() 
    {
    	try
    	{
		    getContentPane().setLayout( new BorderLayout() );
		    // Application modality makes setVisible(true) in showDialog block until the dialog is
		    // disposed or hidden, so the caller can read the result straight after.
		    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		    setDefaultCloseOperation(HIDE_ON_CLOSE);
		    this.setSize(850, 600);
		    setLocationRelativeTo(null);
		    this.setTitle("Model Builder");
		    
			_model = InteractiveModel.createNewInMemoryModel();

			//layers 0 and 2 are free and base
			_model.addModelLayer(new ModelLayer(ModelLayerType.Free, _model));

			// Adding in this order puts the Refracting layer at index 1, between the Free and Base
			// layers.
			_model.addModelLayer(new ModelLayer(ModelLayerType.Refracting, _model));
			
			_model.addModelLayer(new ModelLayer(ModelLayerType.Base, _model));
		    
		    _tableModel = new ModelTableModel(_model);
		    
		    _table = new JTable(_tableModel);
		   	     
		    // Column 1 gets a drop-down editor filled with every ModelLayerType constant, so a
		    // cell in it can only be set to one of those values.
		    TableColumn elevationColumn = _table.getColumnModel().getColumn(1);
		    JComboBox<ModelLayerType> comboBox = new JComboBox<ModelLayerType>();
		    
		    ModelLayerType[] types = ModelLayerType.values();
		    for (int i = 0; i < types.length;i++)
		    	comboBox.addItem(types[i]);
		    
		    elevationColumn.setCellEditor(new DefaultCellEditor(comboBox));
		   
		      
		    // Column 6 gets a button renderer and editor, and the widest preferred width below,
		    // 200 against 20 or 30 for the others.
		    _table.getColumnModel().getColumn(6).setCellRenderer(new ButtonRenderer());
		    _table.getColumnModel().getColumn(6).setCellEditor(new ButtonEditor(new JCheckBox()));
		    _table.getColumnModel().getColumn(0).setPreferredWidth(30);
		    _table.getColumnModel().getColumn(1).setPreferredWidth(20);
		    _table.getColumnModel().getColumn(2).setPreferredWidth(20);
		    _table.getColumnModel().getColumn(3).setPreferredWidth(20);
		    _table.getColumnModel().getColumn(4).setPreferredWidth(20);
		    _table.getColumnModel().getColumn(5).setPreferredWidth(20);
		    _table.getColumnModel().getColumn(6).setPreferredWidth(200);
		    JScrollPane scroll = new JScrollPane(_table);
		    
		    getContentPane().add(scroll, BorderLayout.CENTER);
		    // Ok and Cancel both report to actionPerformed, which tells them apart by event
		    // source.
		    _bottomWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		    _btnOk = _bottomWidget.createButton("Ok", this, 3);
		    _btnCancel = _bottomWidget.createButton("Cancel", this, 3);
		    
		    
		    _topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		    _topWidget.createLabel("Model Name", 0, 3);
		    // The field starts as "newModel", eight characters, so it passes the length check in
		    // checkModelName.
		    _txtModelName = _topWidget.createTextField("newModel", this, 3);
		    
		    getContentPane().add(_bottomWidget, BorderLayout.SOUTH);
		    getContentPane().add(_topWidget, BorderLayout.NORTH);
		    
    	}
		 catch (Exception error)
		 {
			// A failure here is only logged, so the dialog can still be shown with part of its
			// layout missing.
			ExceptionMonitor.add(error);
		 }
    }
    
    public double getMinThickness()
    {
		double dMinThickness = 0;
		return dMinThickness;

	}
    
	/**
	 * Blocks until the modal dialog closes; after it returns, getDialogResult tells whether a
	 * model was saved.
	 */
	public void showDialog()
	{
		try
		{
			setVisible(true);
			requestFocus();
		}
		 catch (Exception error)
		 {
			ExceptionMonitor.add(error);
		 }		
	}
	
	public Boolean getDialogResult()
	{
		return _bDialogResult;
	}
	
	/**
	 * Checks run in order and stop at the first failure, each showing its own error box: null,
	 * under three characters, not alphanumeric, leading digit, then a name that already exists.
	 * For example "ab" fails the length test and never reaches the later checks. Any exception is
	 * logged and counts as invalid.
	 */
	Boolean checkModelName()
	{
		try
		{
			String sModelName = _txtModelName.getText();
			if (sModelName == null)
			{
				JOptionPane.showMessageDialog(null, "Model name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (sModelName.length() < 3)
			{
				JOptionPane.showMessageDialog(null, "Model name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			//make sure the model name doesn't have strange characters
			if (! Tools_Strings.isAlphaNumeric(sModelName, true, false))
			{
				JOptionPane.showMessageDialog(null, "Spaces and special characters not allowed", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (Tools_Strings.startsWithNumber(sModelName))
			{
				JOptionPane.showMessageDialog(null, "Model Name cannot start with a number", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (InteractiveModel.doesModelExist(sModelName))
			{
				JOptionPane.showMessageDialog(null, "Model already exists", "", JOptionPane.ERROR_MESSAGE);
				return false;
			}

		}
		 catch (Exception error)
		 {
			ExceptionMonitor.add(error);
			return false;
		 }
		return true;
	}
	public String getModelName()
	{
		return _txtModelName.getText();
	}
	/**
	 * Scans every layer, and since the loop keeps overwriting iMissingLayer it reports the last
	 * unfilled one: with layers 0 and 2 unfilled, the message names layer 3, one-based.
	 */
	Boolean checkAllDataFilled()
	{
		try
		{
			int nLayers = _model.getLayerCount();
			Boolean bAllLayersFilled = true;
			int iMissingLayer = -1;
			for (int iLayer = 0; iLayer < nLayers; iLayer++)
			{
				if (! _model.getLayer(iLayer).getIsFilled())
				{
					bAllLayersFilled = false;
					iMissingLayer = iLayer; 
				}
			}
			
			if (bAllLayersFilled == false)
			{
				int iLayerNumber = iMissingLayer + 1;
				JOptionPane.showMessageDialog(null, "Layer data is missing, please load data for layer" + Integer.toString(iLayerNumber), "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
		
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	 {		 
	  	try
	  	  {
	  	  	 if ( e.getSource() == _btnOk)
	  	  	 {
	  	  		// The name is read before validation, and the same text is later passed to the
	  	  		// database write.
	  	  		String sModelName = _txtModelName.getText();
	  	  		if (! checkModelName() )
	  	  			return;
	  	  		
	  	  		if (! checkAllDataFilled())
	  	  			return;
	  	  		
	  	  			try
	  	  			{
	  	  				double dMinimumThickness = getMinThickness();
	  	  				// A build failure shows its message and returns, leaving the dialog open
	  	  				// with the result still false so the user can correct data and press Ok
	  	  				// again.
	  	  				_model.buildModel(dMinimumThickness);
	  	  			}
	  	  			catch (Exception ex)
	  	  			{
	  	  				JOptionPane.showMessageDialog(null, "error calculating model layers:" + ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
	  	  				return;
	  	  			}
	  	  		
	  	  		// The result becomes true only after the write returns; if the write throws, the
	  	  		// outer catch logs it and the dialog stays open.
	  	  		_model.writeModelToDatabase(sModelName, false);
	  	  		_bDialogResult = true;
	  	  		this.dispose();
	  	  	 }
	  	  	 // Cancel disposes without building or writing anything.
	  	  	 if ( e.getSource() == _btnCancel)
	  	  	 {
	  	  		 _bDialogResult = false;
	  	  		this.dispose();
	  	  	 }
	  	  }
	  	  catch (Exception error)
	  	  {
	  		  ExceptionMonitor.add(error);
	  	  }

	}

	@Override
	public void handleGenericObjectListener(Object caller, Object reason)
	{
	}
}
