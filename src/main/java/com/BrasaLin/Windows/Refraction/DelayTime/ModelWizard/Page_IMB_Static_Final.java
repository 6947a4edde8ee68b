/*
 * Final wizard page for the statics. It shows the elevation and velocity tables held in the shared
 * InteractiveModel_StaticsInfo and lets the user choose a final datum type, its parameters and a
 * replacement velocity, all written back by leavingPage. The datum combo drives a CardLayout whose
 * cards are keyed by each datum enum's Description, so picking an entry shows its parameter panel.
 * activatePage and dialogJustOpened rebuild the table models from whatever tables the shared info
 * holds at that moment.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Page_IMB_Static_Final extends LinearLayoutWidget implements ItemListener, ActionListener,ISimpleWizardPage
	{
	/**
	 * Shared wizard state: the tables are read from it and leavingPage writes the datum settings
	 * into it.
	 */
	protected InteractiveModel_StaticsInfo m_staticsInfo;
	protected JComboBox <String> m_combo;
	protected JPanel m_mainPanel=new JPanel();
	protected CardLayout m_cardLayout=new CardLayout();

	protected JTextField m_repVelText;

	protected LinearLayoutWidget m_fixedDepthWidget;
	/**
	 * These initial text fields are replaced in the constructor by the ones createSubTextField
	 * builds inside the datum widgets; leavingPage reads the replacements.
	 */
	protected JTextField m_fixedDepthText=new JTextField("200");
	protected JTextField m_fixedDepthSmoothRadiusText=new JTextField("0");

	protected LinearLayoutWidget m_fixedElevWidget;
	protected JTextField m_fixedElevText=new JTextField("1000");

	protected JTable m_tableElev=new JTable();
	protected JTable m_tableVel=new JTable();

	public Page_IMB_Static_Final(InteractiveModel_StaticsInfo staticsInfo)
		{
		super(LinearLayoutWidget.Direction.Vertical,0,null);
		try
			{
			m_staticsInfo=staticsInfo;

			addComponent(new JLabel("Surface and refractor elevations"),0);
			m_tableElev.setShowGrid(true);
			m_tableElev.setGridColor(Color.LIGHT_GRAY);
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			addComponent(new JScrollPane(m_tableElev),11);

			addComponent(new JLabel("Layer velocities"),0);
			m_tableVel.setShowGrid(true);
			m_tableVel.setGridColor(Color.LIGHT_GRAY);
			m_tableVel.setModel(new Table_SimpleModel(m_staticsInfo.VelocityTable));
			addComponent(new JScrollPane(m_tableVel),11);


			// Each card's name is the Description text the combo shows, which itemStateChanged
			// passes straight to CardLayout.show.
			m_mainPanel.setLayout(m_cardLayout);
			m_fixedDepthWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			m_fixedElevWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

			m_fixedDepthText=m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)","200",null);
			m_fixedDepthSmoothRadiusText=m_fixedDepthWidget.createSubTextField("Smooth radius ( Set < 1 for no smoothing)","0",null);
			m_fixedDepthWidget.addStretch(10);

			m_fixedElevText=m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)","0",null);
			m_fixedElevWidget.addStretch(10);

			createGapLabel(14);
			m_combo=createSubComboBox("Datum specification:",this);
			// Items are added in enum order because leavingPage maps the selected index directly
			// to values()[index]; reordering either side breaks that mapping.
			for(InteractiveModel_StaticsInfo.IMB_FinalDatumEnum ide:InteractiveModel_StaticsInfo.IMB_FinalDatumEnum.values()) m_combo.addItem(ide.Description);
			m_combo.setSelectedIndex(0);

			// Only the fixed elevation and fixed depth datums get a card; choosing an entry with
			// no card leaves the current card showing, since CardLayout.show ignores unknown
			// names.
			m_mainPanel.add(m_fixedElevWidget,InteractiveModel_StaticsInfo.IMB_FinalDatumEnum.FixedElevation.Description);
			m_mainPanel.add(m_fixedDepthWidget,InteractiveModel_StaticsInfo.IMB_FinalDatumEnum.FixedDepth.Description);
			addComponent(m_mainPanel,10);

			m_repVelText=createSubTextField("Replacement velocity", "1000",null);

			createGapLabel(14);
			RefractionStaticsProject.singleton();
			// Show the card for the initial selection explicitly, because that selection was made
			// before the cards were added to the panel.
			m_cardLayout.show(m_mainPanel,(String)m_combo.getSelectedItem());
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
			// Only the elevation table is refreshed here; activatePage refreshes both.
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		}

	protected void computeVel()
		{
		try
			{
			// Stores the current widget values into m_staticsInfo before averaging the column
			// named by its ColumnName.
			leavingPage();
			Tools_RefractionStaticsProject.computeAverage(m_staticsInfo.ColumnName,-888.0,888.0);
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
			// The selected item's text doubles as the card name.
			m_cardLayout.show(m_mainPanel,(String)m_combo.getSelectedItem());
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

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
			// Every field is re-read on each call, so repeated calls just overwrite the shared
			// values with the widgets' current contents; an index of -1 throws here, is passed to
			// ExceptionMonitor, and leaves the later fields unchanged.
			int index=m_combo.getSelectedIndex();
			m_staticsInfo.FinalDatum=InteractiveModel_StaticsInfo.IMB_FinalDatumEnum.values()[index];
			m_staticsInfo.Final_ReplacementVelocity=Tools_Widget.extractDouble(m_repVelText,200,10,999999);
			m_staticsInfo.Final_FixedDepth=Tools_Widget.extractDouble(m_fixedDepthText,200,-999999,999999);
			m_staticsInfo.Final_FixedDepthSmoothRadius=Tools_Widget.extractDouble(m_fixedDepthSmoothRadiusText,0,0,999999);
			m_staticsInfo.Final_FixedElevation=Tools_Widget.extractDouble(m_fixedElevText,0,-999999,999999);
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public void activatePage()
		{
		try
			{
			// New models are built from the tables held now, so tables replaced in m_staticsInfo
			// since construction are the ones shown.
			m_tableElev.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			m_tableVel.setModel(new Table_SimpleModel(m_staticsInfo.VelocityTable));
			ArrayList <String>intersection=Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");

			Collections.sort(intersection);
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	}
