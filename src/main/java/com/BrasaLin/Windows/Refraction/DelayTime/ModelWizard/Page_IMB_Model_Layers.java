/*
 * Builds a vertical wizard page whose visible content is one scrollable table of layers. The
 * constructor does all the setup: it gives the type column a combo-box editor and column 6 a
 * button renderer and editor. Every listener and page-lifecycle callback is empty, so no page step
 * reads or changes the model after construction.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

/**
 * Wizard page showing the model layers in an editable table. The InteractiveModel backs both the
 * list and the table model. This page always allows moving on.
 */
public class Page_IMB_Model_Layers extends LinearLayoutWidget  
implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener
{
	
	
	InteractiveModel _model;
	private JList<ModelLayer> _layerList;
	JTable _table;
	ModelTableModel _tableModel;
	ArrayList<LayerWidget> _layerWidgets = new ArrayList<LayerWidget>();



	public Page_IMB_Model_Layers(InteractiveModel model)
	{
		super(Direction.Vertical, 3, null);
		try
		{

			_model = model;
			_layerList = new JList<ModelLayer>(model);
			_tableModel  = new ModelTableModel(model);
			
			_table = new JTable(_tableModel);
			// Column 1 holds the layer type. Its editor offers every ModelLayerType constant in
			// declaration order.
			TableColumn typeColumn = _table.getColumnModel().getColumn(1);
			
			JComboBox comboBox = new JComboBox();
			ModelLayerType[] types = ModelLayerType.values();
			for(int i = 0; i < types.length; i++)
			{
				// Items are added in enum order, so the combo box lists the types exactly as
				// ModelLayerType declares them.
				comboBox.addItem(types[i]);
			}
			
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));			
			// The button column is found by its index (6) in the table model.
			_table.getColumnModel().getColumn(6).setCellRenderer(new ButtonRenderer());
			_table.getColumnModel().getColumn(6).setCellEditor(new ButtonEditor(new JCheckBox()));
			
			JScrollPane scroll = new JScrollPane(_table);			
			this.addComponent(scroll, 10);					
		}
		catch(Exception error)
		{
			// The error is logged rather than thrown, so the page is still created. Any field
			// assigned after the failing step stays null. For example, if column 1 is missing, the
			// scroll pane is never added.
			ExceptionMonitor.add(error);
		}	

	}

	


	@Override
	public GenericObjectListener listener()
	{
		return null;		
	}

	@Override
	public void dialogJustOpened() 
	{

	}

	/**
	 * The constructor never registers this page as a listener, so the document and action handlers
	 * below get no events from its own components.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{

	}
	@Override
	public void removeUpdate(DocumentEvent e) 
	{

	}
	@Override
	public void changedUpdate(DocumentEvent e) 
	{

	}

	@Override
	public void leavingPage()
	{
		
	}

	@Override
	public void activatePage() 
	{

	}

	@Override
	public boolean okayToGoToNextPage()
	{		
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{

	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{

	}
}
