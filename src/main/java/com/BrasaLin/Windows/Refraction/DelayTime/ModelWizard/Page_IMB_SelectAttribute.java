/*
 * Wizard page that lets the user choose which model attribute to modify: the weathering velocity,
 * or a refractor's velocity, elevation or delay time. The choice is written into the shared
 * DelayTimeModel_ModInfo. dialogJustOpened fills the combo and preselects the entry matching a
 * column remembered by tryToSelectVisibleColumn. leavingPage turns the selected index into the
 * Modify flags and the Refractor number. putMessage calls leavingPage first and then shows a
 * warning built from those flags, while m_ignoreCombo stops combo events from refreshing the
 * message during a rebuild of the list.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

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

public class Page_IMB_SelectAttribute extends LinearLayoutWidget implements ItemListener,ISimpleWizardPage
	{
	/**
	 * Shared with the rest of the wizard; leavingPage writes the selection here, and MaxBranch
	 * bounds how many refractor entries are offered.
	 */
	protected DelayTimeModel_ModInfo m_modelModInfo;
	protected JComboBox <String> m_combo=new JComboBox<String>();

	/**
	 * Starts true so item events fired while the constructor and dialogJustOpened fill the combo
	 * are ignored; dialogJustOpened clears it only once the list and selection are final.
	 */
	protected boolean m_ignoreCombo=true;

	public Page_IMB_SelectAttribute(DelayTimeModel_ModInfo modelModInfo)
		{
		super(LinearLayoutWidget.Direction.Vertical,3,null);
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
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
		    }
		}

	@Override
	public void dialogJustOpened()
		{
		try
			{
			// Suppress itemStateChanged while items are removed, added and selected, so putMessage
			// runs once at the end rather than once per change.
			m_ignoreCombo=true;
			m_combo.removeAllItems();
			m_combo.addItem("Weathering velocity");
			m_combo.setSelectedIndex(0);
			// Refractor entries are offered only when the weathering velocity column exists;
			// otherwise the combo holds the single weathering entry.
			boolean weatheringOk=Tools_RefractionStaticsProject.columnExists(Pecos.getColNameVel(0),true,true);
			if(weatheringOk)
				{
				// Three entries per refractor, always velocity, elevation, delay time, following
				// index 0; leavingPage decodes indices with this same layout, so the two must
				// change together.
				for(int b=1;b<=m_modelModInfo.MaxBranch;b++)
					{
					m_combo.addItem(String.format("Refractor %d velocity ",b));
					m_combo.addItem(String.format("Refractor %d elevation ",b));
					m_combo.addItem(String.format("Refractor %d delay time ",b));
				    }

				for(int b=1;b<=m_modelModInfo.MaxBranch;b++)
					{
					// Preselect the entry whose column name matches m_preferredCol, ignoring case;
					// for refractor b the indices are 1+3(b-1), 2+3(b-1) and 3+3(b-1), so b=2
					// gives 4, 5, 6. A later match overrides an earlier one.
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

	protected void putMessage()
		{
		try
			{
			// Refreshes the flags and Refractor from the current selection so the message matches
			// it; leavingPage leaves one Modify flag set, so one of the branches below picks the
			// text.
			leavingPage();
			String s="<HTML></HTML>";
			if(m_modelModInfo.ModifyElevation) s="<HTML>The software should be allowed to modify the weathering velocity after this step</HTML>";
			if(m_modelModInfo.ModifyDelayTime) s="<HTML>Modifying the delay times here is usually not a good idea - it will invalidate the delay time solution. The refractor velocity field should be recomputed after this step.</HTML>";
			if(m_modelModInfo.ModifyVelocity)
				{
				// Refractor 0 is the weathering velocity entry at index 0, which leavingPage also
				// marks as a velocity change.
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
		    }
		}

	protected String m_preferredCol="";
	public void tryToSelectVisibleColumn(String colName)
		{
		try
			{
			// Only remembered here; the combo selection follows it the next time dialogJustOpened
			// rebuilds the list.
			m_preferredCol=colName;
			// Null becomes an empty string so the equalsIgnoreCase calls in dialogJustOpened have
			// a receiver.
			if(m_preferredCol==null) m_preferredCol="";
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
		    }
		}

	@Override
    public void itemStateChanged(ItemEvent e)
		{
		try
			{
			if(m_ignoreCombo) return;
			putMessage();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
		    }
		}

	protected JLabel m_messageLabel=new JLabel();

	@Override
	public GenericObjectListener listener()
		{
		return null;
		}

	@Override
	public boolean okayToGoToNextPage()
		{
		return true;
		}

	@Override
	public void leavingPage()
		{
		try
			{
			m_modelModInfo.Description=(String)m_combo.getSelectedItem();

			m_modelModInfo.ModifyDelayTime=false;
			m_modelModInfo.ModifyVelocity=false;
			m_modelModInfo.ModifyElevation=false;
			// Decode the index against the layout built in dialogJustOpened: index 5 gives n=4,
			// n%3=1, so ModifyElevation with Refractor 1+4/3=2.
			int index=m_combo.getSelectedIndex();
			// After the first entry, items come in groups of three per refractor: velocity, elevation, delay time
			if(index>=1)
				{
				int n=index-1;
				m_modelModInfo.ModifyVelocity=(n%3==0);
				m_modelModInfo.ModifyElevation=(n%3==1);
				m_modelModInfo.ModifyDelayTime=(n%3==2);
				m_modelModInfo.Refractor=1+n/3;
				}
			else
				{
				// Index 0, the weathering velocity entry, or -1 with nothing selected, counts as a
				// velocity change on refractor 0.
				m_modelModInfo.ModifyVelocity=true;
				m_modelModInfo.Refractor=0;
				}
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public void activatePage()
		{
		}
	}
