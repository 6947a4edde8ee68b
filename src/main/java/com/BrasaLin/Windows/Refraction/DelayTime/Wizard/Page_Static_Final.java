/*
 * Shows the statics model's elevation and velocity tables and collects how the final datum is
 * defined, along with a replacement velocity. A combo filled from FinalDatumEnum descriptions
 * drives a CardLayout whose cards are registered under those same descriptions, so choosing an
 * entry shows the fixed-elevation, fixed-depth or database-column inputs. leavingPage writes the
 * datum kind, selected column, replacement velocity and fixed values into the model.
 * dialogJustOpened and activatePage rebuild the table models from the model's tables so they show
 * current contents. The database column list comes from the project singleton's current version
 * and can be refreshed with the Reload button.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Page_Static_Final extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage
{
	protected DelayTimeModel_StaticsInfo m_staticsInfo;
	protected JComboBox<String> m_combo;
	
	protected JPanel m_mainPanel=new JPanel();
	/**
	 * Card names are FinalDatumEnum descriptions, the same strings the combo shows, so the
	 * selected item can be passed straight to show().
	 */
	protected CardLayout m_cardLayout=new CardLayout();
	protected JTextField m_repVelText;
	
	protected GridLayoutWidget m_databaseGrid;
	protected JComboBox<String>m_databaseCombo=new JComboBox<String>();
	protected JButton m_databaseReloadButton=new JButton("Reload");
	
	protected LinearLayoutWidget m_fixedDepthWidget;
	protected JTextField m_fixedDepthText=new JTextField("200");
	protected JTextField m_fixedDepthSmoothRadiusText=new JTextField("0");
	
	protected LinearLayoutWidget m_fixedElevWidget;
	protected JTextField m_fixedElevText=new JTextField("1000");
	
	protected JTable m_tableElev=new JTable();
	protected JTable m_tableVel=new JTable();

	public Page_Static_Final(DelayTimeModel_StaticsInfo staticsInfo)
	{
		super(Direction.Vertical,0,null);
		try
		{
			m_staticsInfo=staticsInfo;

			addComponent(new JLabel("Surface and refractor elevations"),0);
			m_tableElev.setShowGrid(true);
			m_tableElev.setGridColor(Color.LIGHT_GRAY);
			// The table model wraps the model's ElevationTable as it stands now; it is rebuilt in
			// dialogJustOpened and activatePage so that later changes appear.
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			addComponent(new JScrollPane(m_tableElev),11);

			addComponent(new JLabel("Layer velocities"),0);
			m_tableVel.setShowGrid(true);
			m_tableVel.setGridColor(Color.LIGHT_GRAY);
			m_tableVel.setModel(new Table_SimpleModel(m_staticsInfo.VelocityTable));
			addComponent(new JScrollPane(m_tableVel),11);
			
			
			m_mainPanel.setLayout(m_cardLayout);
			
			m_databaseGrid=new GridLayoutWidget(0,null);
			{
				int row=0;
				m_databaseGrid.addSimple(row++,new JLabel("Select column"),m_databaseCombo);
				m_databaseReloadButton.addActionListener(this);
				m_databaseGrid.addComponent(m_databaseReloadButton,row++,1);

				m_databaseGrid.addComponent(new JLabel(""),row,0,5.0,5.0);

				RefractionStaticsProject p=RefractionStaticsProject.singleton();
				// Fills the column chooser once at construction; the Reload button repeats the
				// same query.
				ArrayList<String> cols=p.getVersionColumnNames(p.versionName(),true);
				for(String c:cols)
				{
					m_databaseCombo.addItem(c);
				}
			}
			
			m_fixedDepthWidget=new LinearLayoutWidget(Direction.Vertical,0,null);
			m_fixedElevWidget=new LinearLayoutWidget(Direction.Vertical,0,null);
			{
				// These assignments replace the fields' initial text fields with the ones the
				// sub-widgets actually create and display, so leavingPage reads the visible
				// fields.
				m_fixedDepthText=m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)","200",null);
				m_fixedDepthSmoothRadiusText=m_fixedDepthWidget.createSubTextField("Smooth radius ( Set < 1 for no smoothing)","0",null);
				m_fixedDepthWidget.addStretch(10);
				
				m_fixedElevText=m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)","0",null);
				m_fixedElevWidget.addStretch(10);
			}
			
			createGapLabel(14);
			m_combo=createSubComboBox("Datum specification:",this);
			// Items are added in values() order, so a combo index equals the enum ordinal, which
			// leavingPage relies on.
			for(DelayTimeModel_StaticsInfo.FinalDatumEnum ide:DelayTimeModel_StaticsInfo.FinalDatumEnum.values())
			{
				m_combo.addItem(ide.Description);
			}
			// The selection is made before any card is added to m_mainPanel, so no card can be
			// shown for it yet.
			m_combo.setSelectedIndex(0);
			m_mainPanel.add(m_fixedElevWidget,DelayTimeModel_StaticsInfo.FinalDatumEnum.FixedElevation.Description);
			m_mainPanel.add(m_fixedDepthWidget,DelayTimeModel_StaticsInfo.FinalDatumEnum.FixedDepth.Description);
			m_mainPanel.add(m_databaseGrid,DelayTimeModel_StaticsInfo.FinalDatumEnum.DatabaseColumn.Description);
			addComponent(m_mainPanel,10);
			
			m_repVelText=createSubTextField("Replacement velocity","1000",null);
			createGapLabel(14);

			// Now that all cards exist, the card for the current selection is shown. A description
			// with no registered card leaves the panel unchanged, because CardLayout.show ignores
			// unknown names.
			m_cardLayout.show(m_mainPanel,(String)m_combo.getSelectedItem());
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override public boolean okayToGoToNextPage() {return true;}
	@Override public GenericObjectListener listener() {return null;}
	@Override public void dialogJustOpened()
	{
		try
		{
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource()==m_databaseReloadButton)
			{
				// The list is cleared and refilled so columns added to the project since
				// construction appear. The first column added becomes the selected item.
				m_databaseCombo.removeAllItems();
				RefractionStaticsProject p=RefractionStaticsProject.singleton();
				ArrayList<String> cols=p.getVersionColumnNames(p.versionName(),true);
				for(String c:cols)
				{
					m_databaseCombo.addItem(c);
				}
				return;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	protected void computeVel()
	{
		try
		{
			// Runs leavingPage first so the model's fields reflect the page before the column
			// average is computed.
			leavingPage();
			Tools_RefractionStaticsProject.computeAverage(m_staticsInfo.ColumnName,-888.0,888.0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// Switches the visible card to match the combo; the card names equal the item texts.
			m_cardLayout.show(m_mainPanel,(String)m_combo.getSelectedItem());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override public void leavingPage()
	{
		try
		{
			int index=m_combo.getSelectedIndex();
			// Example: index 0 maps to FinalDatumEnum.values()[0], the first description added to
			// the combo.
			m_staticsInfo.FinalDatum=DelayTimeModel_StaticsInfo.FinalDatumEnum.values()[index];
			// With an empty column list the selected item is null and the previous column name
			// is kept.
			Object column=m_databaseCombo.getSelectedItem();
			if(column!=null) m_staticsInfo.Final_DatabaseColumn=column.toString();
			// Each text field is read through Tools_Widget.extractDouble with its own numeric
			// arguments. The replacement velocity and smooth radius use lower values of 10.0 and
			// 0.0, while depth and elevation are given -999999.0.
			m_staticsInfo.Final_ReplacementVelocity=Tools_Widget.extractDouble(m_repVelText,200.0,10.0,999999.0);
			m_staticsInfo.Final_FixedDepth=Tools_Widget.extractDouble(m_fixedDepthText,200.0,-999999.0,999999.0);
			m_staticsInfo.Final_FixedDepthSmoothRadius=Tools_Widget.extractDouble(m_fixedDepthSmoothRadiusText,0.0,0.0,999999.0);
			m_staticsInfo.Final_FixedElevation=Tools_Widget.extractDouble(m_fixedElevText,0.0,-999999.0,999999.0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	@Override public void activatePage()
	{
		try
		{
			// Both table models are rebuilt each time the page is shown, so edits to the model's
			// tables on earlier pages appear here.
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			m_tableVel.setModel(new Table_SimpleModel(m_staticsInfo.VelocityTable));
			ArrayList<String> intersection=Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");
			Collections.sort(intersection);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
