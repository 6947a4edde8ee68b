/*
 * Wizard page that shows the attribute and modification being applied in red, then offers
 * radio-button follow-up choices whose meaning depends on which modification the shared
 * DelayTimeModel_ModInfo describes. activatePage reads the ModifyElevation, ModifyVelocity,
 * Refractor and ModifyDelayTime fields to set the labels and the button texts. leavingPage tests
 * the same fields again to turn the selected button into the model's Follow value. The two methods
 * must keep the same case tests, or a button's text will not match the option it stores.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo.FollowupOptions;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class Page_Followup extends LinearLayoutWidget implements ISimpleWizardPage
{
	protected DelayTimeModel_ModInfo m_modelModInfo;
	
	protected JLabel m_attLabel, m_modLabel;
	protected JRadioButton m_rad1, m_rad2, m_rad3;
	
	public Page_Followup(DelayTimeModel_ModInfo modelModInfo)
	{
		super(Direction.Vertical, 3, null);
		
		// The widgets are built before the try, so later methods find them non-null even if the
		// layout code below throws.
		m_attLabel = new JLabel("");
		m_modLabel = new JLabel("");
		m_rad1 = new JRadioButton("");
		m_rad2 = new JRadioButton("");
		m_rad3 = new JRadioButton("");
		
		try
		{
			m_modelModInfo =  modelModInfo;
			
			m_attLabel.setForeground(Color.red);
			m_modLabel.setForeground(Color.red);
			
			GridLayoutWidget grid = createGridLayoutWidget(3, 0);
			grid.addSimple(0, new JLabel("Attribute:  "), m_attLabel);
			grid.addSimple(1, new JLabel("Modification:  "), m_modLabel);
			
			createGapLabel(12);
			
			// Grouping makes the radio buttons mutually exclusive, so selecting m_rad1 in
			// activatePage clears whichever button was picked before.
			ButtonGroup group = new ButtonGroup();
			LinearLayoutWidget sub = createLinearLayoutWidget(Direction.Vertical, 3, null, 10);
			sub.addComponent(m_rad1, 0);
			group.add(m_rad1);
			sub.addComponent(m_rad2, 0);
			group.add(m_rad2);
			sub.addComponent(m_rad3, 0);
			group.add(m_rad3);
			sub.addStretch(10);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	@Override public void dialogJustOpened() { }
	
	@Override public GenericObjectListener listener() { return null; }
	
	@Override public boolean okayToGoToNextPage() { return true; }
	
	@Override
	public void leavingPage()
	{
		try
		{
			// Follow starts as Nothing and each matching test below overwrites it. For example,
			// ModifyVelocity with Refractor 0 and m_rad1 gives ModifyElevations, but with
			// Refractor 2 and m_rad1 it stays Nothing, because for deeper refractors m_rad1 is the
			// do-nothing choice.
			m_modelModInfo.Follow = FollowupOptions.Nothing;
			
			if (m_modelModInfo.ModifyElevation && m_rad1.isSelected())
				m_modelModInfo.Follow = FollowupOptions.ModifyWeathering;
			
			if (m_modelModInfo.ModifyVelocity && (m_modelModInfo.Refractor <= 0) && m_rad1.isSelected())
				m_modelModInfo.Follow = FollowupOptions.ModifyElevations;
			
			if (m_modelModInfo.ModifyVelocity && (m_modelModInfo.Refractor >= 1) && m_rad2.isSelected())
				m_modelModInfo.Follow = FollowupOptions.ModifyElevations;
			
			if (m_modelModInfo.ModifyDelayTime && m_rad2.isSelected())
				m_modelModInfo.Follow = FollowupOptions.ModifyElevations;
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	@Override
	public void activatePage()
	{	
		try
		{
			m_attLabel.setText(m_modelModInfo.Description);
			m_modLabel.setText(m_modelModInfo.getModDesc());
			
			// Every button is hidden and m_rad1 reselected on each activation, so the
			// recommendation is the default choice. If no modification flag is set, no button is
			// shown and leavingPage leaves Follow as Nothing.
			m_rad1.setVisible(false);
			m_rad2.setVisible(false);
			m_rad3.setVisible(false);
			m_rad1.setSelected(true);
			
			if (m_modelModInfo.ModifyElevation)
			{
				m_rad1.setText("<HTML>Recommendation - let the software modify the weathering velocity "
						+" using the delay time equations</HTML>");
				m_rad2.setText("<HTML>Do nothing</HTML>");
				m_rad1.setVisible(true);
				m_rad2.setVisible(true);
			}
			
			if (m_modelModInfo.ModifyVelocity && (m_modelModInfo.Refractor <= 0))
			{
				m_rad1.setText("<HTML>Recommendation - let the software modify the refractor elevations "
						+"using the delay time equations</HTML>");
				m_rad2.setText("<HTML>Do nothing</HTML>");
				m_rad1.setVisible(true);
				m_rad2.setVisible(true);
			}
			
			if (m_modelModInfo.ModifyVelocity && (m_modelModInfo.Refractor >= 1))
			{
				// For Refractor 1 or above, the recommendation swaps places: m_rad1 does nothing
				// and m_rad2 modifies elevations, matching the m_rad2 test in leavingPage.
				m_rad1.setText("<HTML>Recommendation - The software should do nothing. It might be a good idea"
						+" to re-do delay time analysis now.</HTML>");
				m_rad2.setText("<HTML>The software should modify the refractor elevations using the "
						+"delay time equations</HTML>");
				m_rad1.setVisible(true);
				m_rad2.setVisible(true);
			}
			
			if (m_modelModInfo.ModifyDelayTime)
			{
				m_rad1.setText("<HTML>Recommendation - The software should do nothing. It might be a good idea"
						+" to re-do refractor velocity analysis now.</HTML>");
				m_rad2.setText("<HTML>The software should modify the refractor elevations using the"
						+" delay time equations</HTML>");
				m_rad1.setVisible(true);
				m_rad2.setVisible(true);
			}
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}	
}
