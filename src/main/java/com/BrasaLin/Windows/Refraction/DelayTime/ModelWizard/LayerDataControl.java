/*
 * Stacks three check boxes labelled DT, E and V in a column that fills the panel; nothing reacts
 * to their states here, because the item-listener method has no body.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class LayerDataControl extends JPanel implements ItemListener
{
	LinearLayoutWidget _layoutWidget;
	JCheckBox _cbDelayTime;
	JCheckBox _cbElevation;
	JCheckBox _cbVelocity;

	/**
	 * A failure while building is logged, leaving whatever controls were already added.
	 */
	public LayerDataControl()
	{
		try
		{
			this.setLayout(new BorderLayout());

			_layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			this.add( _layoutWidget,BorderLayout.CENTER);
			_cbDelayTime = _layoutWidget.createCheckBox("DT",5,null);
			_cbElevation = _layoutWidget.createCheckBox("E",5,null);
			_cbVelocity = _layoutWidget.createCheckBox("V",5,null);


		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
}
