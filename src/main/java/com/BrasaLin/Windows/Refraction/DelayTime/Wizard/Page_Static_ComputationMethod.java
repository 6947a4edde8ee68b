/*
 * Explains the static formula Static = T_F - T_I and lets the user choose, with two radio buttons,
 * how T_I is computed. activatePage copies the model's ComputationMethod into the buttons, and
 * leavingPage writes the selected button back as the matching enum value. The buttons share one
 * ButtonGroup, so only one can be selected. Option 1 is selected until the model's value is
 * loaded.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Windows.Shared.HtmlBuilder;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class Page_Static_ComputationMethod extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage
{
	protected DelayTimeModel_StaticsInfo m_staticsInfo;
	/**
	 * Adding both buttons to this group makes selecting one clear the other.
	 */
	protected ButtonGroup m_group=new ButtonGroup();
	protected JRadioButton m_radDeepRefractor;
	protected JRadioButton m_radIntDatum;
	public Page_Static_ComputationMethod(DelayTimeModel_StaticsInfo staticsInfo)
	{
		super(Direction.Vertical,3,null);
		try
		{
			// Each explanatory label gets its text from an HtmlBuilder; finish() returns the
			// string passed to the JLabel, and a new builder is made for each block.
			HtmlBuilder html=new HtmlBuilder();
			html.add("Static = T_F - T_I where ");
			html.add("T_I = travel time from shot/receiver location to intermediate datum");
			html.add("T_F = travel time from intermediate datum to final datum");
			addComponent(new JLabel(html.finish()),0);
			
			createGapLabel(10);
			html=new HtmlBuilder();
			html.add("Qualavo includes two options for computing T_I.");
			addComponent(new JLabel(html.finish()),0);
			

			createGapLabel(20);
			m_radDeepRefractor=new JRadioButton("Option 1");
			m_radIntDatum=new JRadioButton("Option 2");
			m_group.add(m_radDeepRefractor);
			m_group.add(m_radIntDatum);
			// Starting selection used until activatePage applies the model's stored method.
			m_radDeepRefractor.setSelected(true);
			addComponent(m_radDeepRefractor,0);
			html=new HtmlBuilder();
			html.add("This method always uses the surface of the deepest refractor","blue");
			html.add("1) First compute the travel time down to the deepest refractor surface","black");
			html.add("2) Then compute the travel time from the refractor surface to the intermediate datum. If the intermediate datum is ABOVE the refractor surface then this time is subtracted from T_I, if below then this time is added to T_I.","black");
			addComponent(new JLabel(html.finish()),0);

			createGapLabel(20);
			addComponent(m_radIntDatum,0);
			html=new HtmlBuilder();
			html.add("This method does not always use the surface of the deepest refractor.","blue");
			html.add("This method simply computes the travel time from the shot/receiver down to the intermediate datum.","black");
			addComponent(new JLabel(html.finish()),0);

			addStretch(10);
			m_staticsInfo=staticsInfo;
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	/**
	 * No listener is registered on the buttons in the constructor; the choice is read only when
	 * leavingPage runs.
	 */
	@Override public void actionPerformed(ActionEvent e)
	{
	}
	@Override public void itemStateChanged(ItemEvent e)
	{
	}
	@Override public void dialogJustOpened() {}
	@Override public GenericObjectListener listener() {return null;}
	@Override public boolean okayToGoToNextPage(){return true;}
	@Override public void leavingPage(){try
	{
		// Each button maps to exactly one enum value. Because the group keeps one button selected
		// from the start, one of these two assignments always applies.
		if(m_radDeepRefractor.isSelected()) m_staticsInfo.ComputationMethod=DelayTimeModel_StaticsInfo.IntermediateDatumComputationMethod.AlwaysUseDeepestRefractor;
		if(m_radIntDatum.isSelected()) m_staticsInfo.ComputationMethod=DelayTimeModel_StaticsInfo.IntermediateDatumComputationMethod.JustUseIntermediateDatum;
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
	@Override public void activatePage(){try
	{
		// If the model holds neither value, the buttons keep their current selection.
		if(m_staticsInfo.ComputationMethod==DelayTimeModel_StaticsInfo.IntermediateDatumComputationMethod.AlwaysUseDeepestRefractor)
		{
			m_radDeepRefractor.setSelected(true);
		}
		if(m_staticsInfo.ComputationMethod==DelayTimeModel_StaticsInfo.IntermediateDatumComputationMethod.JustUseIntermediateDatum)
		{
			m_radIntDatum.setSelected(true);
		}
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
}
