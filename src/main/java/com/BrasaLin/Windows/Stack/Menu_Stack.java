/*
 * Builds a "QC" menu on the given menu bar and turns clicks on its items into requests to open
 * widgets. The constructor creates the velocity-picker, profile and snapshot items through
 * addMenuItem, which registers this object as each item's listener. actionPerformed fetches the
 * shared component manager, compares the event source by identity against the stored item fields
 * in a fixed order, and opens the first match by class name with a title and label. exportXtGeo
 * writes up to 100 shot gathers from the refraction project's shot table to an XtGeo file.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.XtGeo.XtGeo_Exporter;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleSnapshotViewerWidget;
import com.BrasaLin.Windows.LWRS.LwrsWidget;
import com.BrasaLin.Windows.Synthetic.Synthetic2DWidget;
import com.BrasaLin.Windows.Volume.VolumeWellTopManagerWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Stack implements ActionListener
{
	protected JMenu m_menu = new JMenu("QC");
	protected JMenuItem m_menuItem_VelPicker;
	protected JMenuItem m_menuItem_Profile;
	protected JMenuItem m_menuItem_StackVolume;
	protected JMenuItem m_menuItem_Syn2D;
	protected JMenuItem m_menuItem_LWRS;
	protected JMenuItem m_menuItem_WellTop;
	protected JMenuItem m_menuItem_Snapshot;
	protected JMenuItem m_menuItem_ExportXtGeo;
	protected JMenuItem m_menuItem_V0KZ;

	public Menu_Stack(JMenuBar menuBar)
	{		
		try
		{
			// The menu is attached to the bar before its items are added.
			menuBar.add(m_menu);
			m_menuItem_VelPicker=addMenuItem(m_menu,"Stacking velocity picker");
			m_menuItem_Profile=addMenuItem(m_menu,"View stacks along profile");

			// The separator sets the snapshot viewer apart from the two stack tools above it.
			m_menu.addSeparator();
			m_menuItem_Snapshot=addMenuItem(m_menu,"Ensemble snapshot viewer");
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Registering this object as the listener sends every item's clicks to actionPerformed. On
	 * failure this returns null, so the field assigned from it stays null.
	 */
	protected JMenuItem addMenuItem(JMenu menu,String text)
	{
		try
		{
			JMenuItem mi=new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return(mi);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return(null);
		}
	}

	protected void testThrowException() throws Exception
	{
		try
		{
			throw new Exception("Sample exception");
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void exportXtGeo()
	{
		try
		{
			String fileName=Tools_Chooser.getFileName();
			Table_Abstract table=RefractionStaticsProject.singleton().shotTable();
			int indexShotID=table.column_indexOfColumn("ShotID");
			// The first row's shot is loaded only to read the sample count of its first trace.
			// That count sizes the exporter for every ensemble appended later.
			int shotID=table.getInt(0,indexShotID);
			Ensemble e=new Ensemble();
			RefractionStaticsProject.singleton().ensemble_Shot(e,shotID,true);
			EnsembleTrace trace=e.trace(0);
			int numSamp=trace.data().length();
			// Caps the export at 100 shots. A table of 250 rows exports 100, and one of 40 rows
			// exports 40.
			int maxShots=Math.min(100,table.row_count());
			XtGeo_Exporter exporter=new XtGeo_Exporter(fileName,numSamp);
			exporter.setSingleIndexArray("Shot","ShotID",maxShots);
			
			// The same Ensemble object is refilled for each shot, in table row order.
			for(int n=0;n<maxShots;++n)
			{
				shotID=table.getInt(n,indexShotID);
				RefractionStaticsProject.singleton().ensemble_Shot(e,shotID,true);
				exporter.appendEnsemble(e,shotID,-9999,-9999);
				System.out.println(String.format("%d of %d",Integer.valueOf(n),Integer.valueOf(table.row_count())));
			}
			
			// Called once, after all shots have been appended.
			exporter.finishedAppending();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void v0kz()
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The component manager is fetched once, before any source is tested.
			IComponentManager cm=SharedApplicationData.singleton().getComponentManager();
			
			// Each matching branch returns, so at most one action runs per event.
			if(m_menuItem_V0KZ==e.getSource())
			{
				v0kz();
				return;
			}

			if(m_menuItem_ExportXtGeo==e.getSource())
			{
				exportXtGeo();
				return;
			}

			if(e.getSource()==m_menuItem_WellTop)
			{
				cm.showComponent(VolumeWellTopManagerWidget.class.getName(),"Well tops","Well tops",true);
				return;
			}

			if(e.getSource()==m_menuItem_LWRS)
			{
				cm.showComponent(LwrsWidget.class.getName(),"ULWS","ULWS",true);
				return;
			}

			if(e.getSource()==m_menuItem_Snapshot)
			{
				cm.showComponent(Java2D_EnsembleSnapshotViewerWidget.class.getName(),"Snapshot scanner","Snapshot scanner",true);
				return;
			}
			
			if(e.getSource()==m_menuItem_Profile)
			{
				cm.showComponent(StackProfileCompositeWidget.class.getName(),"Profile stacks","Profile stacks",true);
				return;
			}
				
			if(e.getSource()==m_menuItem_VelPicker)
			{
				cm.showComponent(StackingVelocityPickerWidget.class.getName(),"Stack velocity","Stack velocity",true);
				return;
			}
			
			// The last case is inverted: any source that is not the 2D-synthetics item returns
			// here without opening anything.
			if(e.getSource()!=m_menuItem_Syn2D)
			{
				return;
			}
			
			cm.showComponent(Synthetic2DWidget.class.getName(),"2D synthetics","2D synthetics",true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
