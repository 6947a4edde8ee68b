/*
 * Lets the user pick which attribute to modify: weathering velocity, plus a velocity, elevation
 * and delay-time entry for each refractor when the weathering velocity column exists.
 * dialogJustOpened fills the combo and preselects the entry that matches the column given to
 * tryToSelectVisibleColumn, so that call has to come first to have any effect. leavingPage turns
 * the combo index into the model's Modify flags, Refractor and Description. putMessage calls
 * leavingPage on every selection change, so the model always matches the combo, and then shows an
 * advice message based on those flags.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class Page_SelectAttribute extends LinearLayoutWidget implements ItemListener, ISimpleWizardPage
{
	protected DelayTimeModel_ModInfo m_modelModInfo;
	protected JComboBox<String>m_combo=new JComboBox<String>();
	/**
	 * Starts true so that item events fired while the combo is being filled do not run putMessage;
	 * dialogJustOpened clears it once the list is built.
	 */
	protected boolean m_ignoreCombo=true;
	protected JLabel m_messageLabel=new JLabel();
	
	public Page_SelectAttribute(DelayTimeModel_ModInfo modelModInfo)
	{
		super(Direction.Vertical,3,null);
		try
		{
			m_modelModInfo=modelModInfo;
			createGapLabel(10);

			LinearLayoutWidget sub=createLinearLayoutWidget(Direction.Horizontal,3,null,0);
			sub.addComponent(new JLabel("Select attribute"),0);
			sub.addComponent(m_combo,10);
			m_combo.addItemListener(this);
			
			createGapLabel(10);
			addComponent(m_messageLabel,0);
			
			dialogJustOpened();

			m_combo.addItemListener(this);
			addStretch(10);
			putMessage();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override public void dialogJustOpened()
	{
		try
		{
			// removeAllItems and addItem fire item events, so the guard is raised before
			// repopulating and lowered only after the selection is final.
			m_ignoreCombo=true;
			m_combo.removeAllItems();
			m_combo.addItem("Weathering velocity");
			m_combo.setSelectedIndex(0);
			// When the weathering velocity column is missing, the combo holds only the single
			// weathering entry.
			boolean weatheringOk=Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(0),true,true);
			
			if(weatheringOk)
			{
				// Entries come in groups of three per refractor (velocity, elevation, delay time),
				// after index 0; e.g. MaxBranch=2 gives indices 0..6.
				for(int b=1;b<=m_modelModInfo.MaxBranch;b++)
				{
					m_combo.addItem(String.format("Refractor %d velocity ",b));
					m_combo.addItem(String.format("Refractor %d elevation ",b));
					m_combo.addItem(String.format("Refractor %d delay time ",b));
				}
				// The index formulas mirror the order of the loop above; e.g. the elevation of
				// refractor 2 is 2+3*(2-1)=5. If several names match, the last match wins; with no
				// match, index 0 stays selected.
				for(int b=1;b<=m_modelModInfo.MaxBranch;b++)
				{
					if(m_preferredCol.equalsIgnoreCase(Pecos.getColNameVel(b)))
					{
						int index=1+3*(b-1);
						m_combo.setSelectedIndex(index);
					}
					if(m_preferredCol.equalsIgnoreCase(Pecos.getColNameElev(b)))
					{
						int index=2+3*(b-1);
						m_combo.setSelectedIndex(index);
					}
					if(m_preferredCol.equalsIgnoreCase(Pecos.getColNameDT(b)))
					{
						int index=3+3*(b-1);
						m_combo.setSelectedIndex(index);
					}
				}
			}
			m_ignoreCombo=false;
			putMessage();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	protected void putMessage(){try
	{
		//store the current selection in the model before choosing the message
		leavingPage();
		// Later checks overwrite earlier ones. leavingPage sets at most one flag, and
		// ModifyVelocity with Refractor 0 means weathering velocity, which gets the
		// refractor-elevation advice.
		String s="<HTML></HTML>";
		if(m_modelModInfo.ModifyElevation)s="<HTML>The software should be allowed to modify the weathering velocity after this step</HTML>";
		if(m_modelModInfo.ModifyDelayTime)s="<HTML>Modifying the delay times here is usually not a good idea - it will invalidate the delay time solution. The refractor velocity field should be recomputed after this step.</HTML>";
		if(m_modelModInfo.ModifyVelocity)
		{
			if(m_modelModInfo.Refractor>=1)
			{
				s="<HTML>Modifying a refractor velocity field will invalidate the delay time solution. It is suggested that delay time analysis be redone after this step.</HTML>";
			}
			else
			{
				s="<HTML>The software should be allowed to modify the refractor elevations using the delay time equation(s) after this step</HTML>";
			}
		}
		m_messageLabel.setText(s);
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
	/**
	 * Kept non-null so the equalsIgnoreCase calls in dialogJustOpened always have a receiver.
	 */
	protected String m_preferredCol="";
	/**
	 * Only records the name; the combo is reselected the next time dialogJustOpened runs.
	 */
	public void tryToSelectVisibleColumn(String colName){try
	{
		m_preferredCol=colName;
		if(m_preferredCol==null)m_preferredCol="";
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
	@Override	public void itemStateChanged(ItemEvent e){try
	{
		if(m_ignoreCombo)return;
		putMessage();
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
	@Override public void activatePage() {}
	@Override public GenericObjectListener listener() {return null;}
	@Override public boolean okayToGoToNextPage(){return true;}
	/**
	 * Example: index 5 gives n=4, so 4%3=1 selects elevation and Refractor=1+4/3=2. Index 0 is
	 * weathering velocity and is stored as ModifyVelocity with Refractor 0.
	 */
	@Override public void leavingPage(){try
	{
		// The flags are cleared first, so a previous selection cannot leave a stale flag set.
		m_modelModInfo.Description=(String)m_combo.getSelectedItem();
		m_modelModInfo.ModifyDelayTime=false;
		m_modelModInfo.ModifyVelocity=false;
		m_modelModInfo.ModifyElevation=false;
		int index=m_combo.getSelectedIndex();
		if(index>=1)
		{
			int n=index-1;
			m_modelModInfo.ModifyVelocity=(n%3==0);//velocity
			m_modelModInfo.ModifyElevation=(n%3==1);//elevation
			m_modelModInfo.ModifyDelayTime=(n%3==2);//dt

			m_modelModInfo.Refractor=1+n/3;
		}
		else//weathering velocity
		{
			m_modelModInfo.ModifyVelocity=true;
			m_modelModInfo.Refractor=0;
		}
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}}
}
