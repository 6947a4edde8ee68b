/*
 * Builds a modal dialog in which the user picks a data source and a data type for one model layer,
 * and shows the matching import panel in its centre. The choices offered depend on the layer type,
 * and each change to either combo replaces the centre panel with a new one built for the current
 * pair. The _bInitialized flag stops item events raised while the lists are filled from building
 * panels before setup is done.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class LoadDataDialog extends JDialog implements ActionListener,GenericObjectListener.Listener,ItemListener
{
	ModelLayer _layer;
	LinearLayoutWidget _topWidget;
	LinearLayoutWidget _bottomWidget;
	JComboBox _cmbDataSource;
	JComboBox _cmbDataType;
	JPanel _importPanel = null;
	JButton _closeButton = null;
	Boolean _bInitialized = false;
	ImportedAsciiDataSourcePanel _lastAsciiImportPanel = null;

	public LoadDataDialog(ModelLayer layer)
	{
		try
		{
			_layer = layer;
			this.getContentPane().setLayout(new BorderLayout());

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);  
			// Closing from the window frame hides the dialog, while the Close button disposes it.
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); 

			this.setSize(800,300);
			this.setLocationRelativeTo(null);

			String sTitle = "Load Data for : " + _layer.getLayerName() + layer.getLayerType().toString();
			setTitle(sTitle);

			_topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null);
			_bottomWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null);

			_cmbDataSource = _topWidget.createSubComboBox("Data Source",this);
			_cmbDataType = _topWidget.createSubComboBox("Data Type",this);

			_closeButton = _bottomWidget.createButton("Close",this,0);


			Dimension minSize = new Dimension(100,30);

			_cmbDataSource.setMinimumSize(minSize);
			_cmbDataType.setMinimumSize(minSize);

			this.getContentPane().add( _topWidget, BorderLayout.NORTH);
			this.getContentPane().add( _bottomWidget,BorderLayout.SOUTH);

			LayerDataSource[] layerDataSources = LayerDataSource.values();

			// Uphole-survey layers may only load from an uphole survey; every other layer type is
			// offered all five sources.
			if  (layer.getLayerType() == ModelLayerType.UpholeSurvey)
			{
				_cmbDataSource.addItem(LayerDataSource.UpholeSurvey);
				_cmbDataSource.setSelectedIndex(0);
			}
			else
			{
				_cmbDataSource.addItem(LayerDataSource.AsciiTable);
				_cmbDataSource.addItem(LayerDataSource.DelayTimeModel);
				_cmbDataSource.addItem(LayerDataSource.Database);
				_cmbDataSource.addItem(LayerDataSource.Function);
				_cmbDataSource.addItem(LayerDataSource.UpholeSurvey);
			}

			// Base layers get Velocity. Refracting layers get Elevation and Velocity only when the
			// layer's import flags allow them, and always DelayTime. Free and UpholeSurvey layers
			// get Elevation and Velocity.
			if (layer.getLayerType() == ModelLayerType.Base)
			{
				_cmbDataType.addItem(LayerDataType.Velocity);
			}
			if (layer.getLayerType() == ModelLayerType.Refracting)
			{
				if (layer.getImportElevationData())
				{
					_cmbDataType.addItem(LayerDataType.Elevation);
				}
				if (layer.getImportVelocityData())
				{
					_cmbDataType.addItem(LayerDataType.Velocity);
				}
				_cmbDataType.addItem(LayerDataType.DelayTime);
			}
			if (layer.getLayerType() == ModelLayerType.Free)
			{
				_cmbDataType.addItem(LayerDataType.Elevation);
				_cmbDataType.addItem(LayerDataType.Velocity);
			}
			if (layer.getLayerType() == ModelLayerType.UpholeSurvey)
			{
				_cmbDataType.addItem(LayerDataType.Elevation);
				_cmbDataType.addItem(LayerDataType.Velocity);
			}

			// The flag is set only after both lists are full, so the first panel is built from the
			// final selections. setSelectedIndex(0) fires no event when item 0 is already
			// selected, so importChanged is called directly.
			_bInitialized = true;
			_cmbDataType.setSelectedIndex(0);

			importChanged();

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Because the dialog is application modal, setVisible(true) blocks until the dialog is hidden
	 * or disposed.
	 */
	public void showDialog()
	{
		try
		{
			this.setVisible(true);
			this.requestFocus();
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
			if (e.getSource() == _closeButton)
			{
				this.dispose();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void handleGenericObjectListener(Object sender, Object data) 
	{
	}
	/**
	 * DelayTimeModel and Database share one panel class and differ only in its boolean argument.
	 * Function uses the equation panel. The old centre panel is removed before the new one is
	 * added, so only one panel occupies the centre.
	 */
	void importChanged()
	{
		try
		{
			if (!_bInitialized)
			{
				return;
			}

			LayerDataSource dataSource = (LayerDataSource)_cmbDataSource.getSelectedItem();
			LayerDataType dataType = (LayerDataType)_cmbDataType.getSelectedItem();

			int iTest = 0;
			if (dataType == null)
			{
				int nItems = _cmbDataType.getItemCount();
				iTest = nItems;
			}

			JPanel newPanel = null;

			if (dataSource == LayerDataSource.AsciiTable)
			{
				ImportedAsciiDataSourcePanel asciiImport = new ImportedAsciiDataSourcePanel(_layer,dataType);

				String sLastX = _layer.getModel().getLastAsciiImportXColumn();
				String sLastY = _layer.getModel().getLastAsciiImportYColumn();

				newPanel = asciiImport;
			}
			if (dataSource == LayerDataSource.DelayTimeModel)
			{
				newPanel = new ImportFromDelayTimeModelDataSourcePanel(_layer,dataType,false);
			}
			if (dataSource == LayerDataSource.Database)
			{
				newPanel = new ImportFromDelayTimeModelDataSourcePanel(_layer,dataType,true);
			}
			if (dataSource == LayerDataSource.Function)
			{
				newPanel = new ImportFromEquationSourcePanel(_layer,dataType,true);
			}
			if (dataSource == LayerDataSource.UpholeSurvey)
			{
				newPanel = new ImportFromUpholeSurveyDataSourcePanel(_layer,dataType);
			}

			if (_importPanel != null)
			{
				this.getContentPane().remove(_importPanel);
			}

			this.getContentPane().add( newPanel,BorderLayout.CENTER);
			_importPanel = newPanel;

			// nudge the size to force a relayout
			Dimension d = this.getSize();
			d.height++;
			d.width++;
			this.setSize(d);
			d.height--;
			d.width--;
			this.setSize(d);

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			// A combo change delivers both a deselect and a select event, so the centre panel can
			// be rebuilt twice for one change; only the last one stays.
			if ((_cmbDataSource == e.getSource()) || (_cmbDataType == e.getSource()))
			{
				importChanged();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
