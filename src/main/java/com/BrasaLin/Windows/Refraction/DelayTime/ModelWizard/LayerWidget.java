/*
 * Shows one model layer as a horizontal row: a name label, a type combo holding every
 * ModelLayerType value, and a Load Data button. setLayer fills the row from a layer, and the name
 * can also be read or set directly. The listener methods take no action.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LayerWidget extends LinearLayoutWidget implements DocumentListener,ItemListener,ActionListener
{
	protected JLabel m_lblName = new JLabel("");
	protected JComboBox m_cmbType;
	protected JButton m_btnLoadData;
	public LayerWidget()
	{
		super(LinearLayoutWidget.Direction.Horizontal,3,null); // initialize base object
		try
		{
			m_lblName  = createLabel("Name",0,10);
			m_cmbType = createSubComboBox("Type",(ItemListener)this);
			m_btnLoadData  = createButton("Load Data",this,10);

			// Caps the label and combo at 300 by 25 pixels, so layouts that honour maximum size do
			// not widen them past that.
			Dimension d = new Dimension();
			d.height = 25;
			d.width = 300;

			m_lblName.setMaximumSize(d);
			m_cmbType.setMaximumSize(d);

			ModelLayerType[] types = ModelLayerType.values();
			for(int i=0;i<types.length;i++)
			{
				m_cmbType.addItem(types[i]);
			}
			addStretch(10);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	public void setLayer(ModelLayer layer)
	{
		int iLayerIndex = layer.getLayerIndex();
		// Layer indexes start at zero but are shown from one: index 0 becomes "Layer 1".
		int iLayerNumber = iLayerIndex + 1;
		String sLayerName = "Layer " + Integer.toString(iLayerNumber);
		m_lblName.setText(sLayerName);


		// Type Column ;
		int nCmbItems = m_cmbType.getItemCount();
		int iSelectedItem = -1;
		for(int i=0;i<nCmbItems;i++)
		{
			Object objItem = m_cmbType.getItemAt(i);
			// The items are the enum constants themselves, so an identity comparison finds the
			// layer's type.
			if (objItem == layer.getLayerType())
			{
				iSelectedItem  = i;
			}
		}

		if (iSelectedItem>0)
		{
			m_cmbType.setSelectedIndex(iSelectedItem);
		}

	}
	public String getLayerName()
	{
		return m_lblName.getText();
	}
	public void setLayerName(String sName)
	{
		m_lblName.setText(sName);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {

	}

	@Override
	public void removeUpdate(DocumentEvent e) {

	}

	@Override
	public void changedUpdate(DocumentEvent e) {

	}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
}
