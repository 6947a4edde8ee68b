/*
 * Wizard page where the user picks how to modify a DelayTimeModel_ModInfo. Each entry in m_list is
 * also the name of a card in m_mainPanel, so selecting an entry records ModificationMethod and
 * flips the CardLayout to that method's settings panel. dialogJustOpened fetches the project
 * polygon and hides the polygon combos when it is not valid. activatePage rebuilds the list so
 * that uphole computation is offered only for the first refractor's velocity, and m_ignoreSel
 * mutes selection events while it does so. leavingPage copies every panel's values into the model.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_ModInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Page_ModMethod extends LinearLayoutWidget implements ISimpleWizardPage,
		ListSelectionListener, ActionListener
{	
	protected DelayTimeModel_ModInfo m_modelModInfo;
	
	/**
	 * Maps the selected index straight onto the PolygonUsage constants by position, so the item
	 * order must match the enum order.
	 */
	protected class PolygonCombo extends JComboBox<String>
	{
		public PolygonCombo()
		{
			addItem("Do not use polygon");
			addItem("Inside polygon");
			addItem("Outside polygon");
		}
		
		public PolygonUsage getPolygonUsage() { return PolygonUsage.values()[getSelectedIndex()]; }
	}
	
	protected JList<String> m_list = new JList<String>();
	protected JPanel m_mainPanel = new JPanel();
	protected CardLayout m_cardLayout = new CardLayout();
	
	protected LinearLayoutWidget m_constantWidget;
	/**
	 * These initial texts are what leavingPage parses if the user never edits the fields.
	 */
	protected JTextField m_constantText = new JTextField("1000");
	protected JComboBox<String> m_constantCombo = new JComboBox<String>();
	
	protected LinearLayoutWidget m_clipWidget;
	protected JTextField m_clipMinText = new JTextField("1000");
	protected JTextField m_clipMaxText = new JTextField("1000");
	protected JComboBox<String> m_clipCombo = new JComboBox<String>();
	
	protected LinearLayoutWidget m_upholeWidget;
	protected JTextField m_upholeMinText = new JTextField("1000");
	protected JTextField m_upholeMaxText = new JTextField("6000");
	
	protected LinearLayoutWidget m_smoothWidget;
	protected JTextField m_smoothText = new JTextField("1000");
	protected JComboBox<String> m_smoothCombo = new JComboBox<String>();
	protected ComboStringListWrapper m_smoothWeightCombo = new ComboStringListWrapper();
	protected JButton m_smoothReloadColumnsButton;
	
	protected ComboStringListWrapper m_importColumnCombo = new ComboStringListWrapper();
	protected LinearLayoutWidget m_importWidget;
	protected JButton m_reloadColumnsButton;
	
	protected LinearLayoutWidget m_polyWidget;
	protected JComboBox<String> m_polyCombo = new JComboBox<>();
	
	
	public Page_ModMethod(DelayTimeModel_ModInfo modelModInfo)
	{
		super(Direction.Horizontal, 3, null);
		
		try
		{
			m_modelModInfo =  modelModInfo;
			
			m_constantWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_clipWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_smoothWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_polyWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_importWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_upholeWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			
			m_importWidget.addComponent(new JLabel("Select database column"), 0);
			m_importWidget.addComponent(m_importColumnCombo, 0);
			// Passing this as the listener routes the button's clicks to actionPerformed.
			m_reloadColumnsButton = m_importWidget.createButton("Reload list of columns", this, 0);
			m_importWidget.addStretch(100);
			m_importColumnCombo.setStringArray(Tools_RefractionStaticsProject.getColumnList_Intersection());
			
			
			// Index 0 means delete inside; leavingPage turns index 0 into CutInside = true.
			m_polyCombo.addItem("Delete inside the polygon"); 
			m_polyCombo.addItem("Delete outside the polygon");
			m_polyCombo.setSelectedIndex(0);
			m_polyWidget.addComponent(new JLabel("Deleted region will be interpolated"), 0);
			m_polyWidget.addComponent(m_polyCombo, 0);
			m_polyWidget.addStretch(100);
		
			m_smoothWidget.addComponent(new JLabel("Smoothing radius (ft/m)"), 0);
			m_smoothWidget.addComponent(m_smoothText, 0);
			m_smoothWidget.createGapLabel(10);
			m_smoothWidget.addComponent(m_smoothCombo, 0);
			m_smoothWidget.createGapLabel(10);
			m_smoothWidget.addComponent(new JLabel("Weight the smoothing using a database column:"), 0);
			m_smoothWidget.addComponent(m_smoothWeightCombo, 0);
			m_smoothReloadColumnsButton = m_smoothWidget.createButton("Reload list of columns", this, 0);
			m_smoothWidget.addStretch(100);
			ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
			// The placeholder at index 0 means no weighting; leavingPage treats any index of 1 or
			// more as a weighting column.
			cols.add(0, "Do not use a column to weight smoothing");
			m_smoothWeightCombo.setStringArray(cols);
			// addPoly reads m_modelModInfo.Polygon, so it runs only after m_modelModInfo is
			// assigned above.
			addPoly(m_smoothCombo);
			
			m_upholeWidget.addComponent(new JLabel("Minimum allowed value:"), 0);
			m_upholeWidget.addComponent(m_upholeMinText, 0);
			m_upholeWidget.addComponent(new JLabel("Maximum allowed value:"), 0);
			m_upholeWidget.addComponent(m_upholeMaxText, 0);
			m_upholeWidget.addStretch(100);
			
			m_clipWidget.addComponent(new JLabel("Minimum allowed value:"), 0);
			m_clipWidget.addComponent(m_clipMinText, 0);
			m_clipWidget.addComponent(new JLabel("Maximum allowed value:"), 0);
			m_clipWidget.addComponent(m_clipMaxText, 0);
			m_clipWidget.createGapLabel(10);
			m_clipWidget.addComponent(m_clipCombo, 0);
			m_clipWidget.addStretch(100);
			addPoly(m_clipCombo);
			
			m_constantWidget.addComponent(new JLabel("Constant value:"), 0);
			m_constantWidget.addComponent(m_constantText, 0);
			m_constantWidget.createGapLabel(10);
			m_constantWidget.addComponent(m_constantCombo, 0);
			m_constantWidget.addStretch(100);
			addPoly(m_constantCombo);
			
			// Cards are registered under the same strings that fill the list, so valueChanged can
			// show a card by the selected value.
			m_mainPanel.setLayout(m_cardLayout);
			
			DefaultListModel<String> model = new DefaultListModel<String>();
			model.addElement(m_modelModInfo.Mod_Constant);
			model.addElement(m_modelModInfo.Mod_Clip);
			model.addElement(m_modelModInfo.Mod_GridSmooth);
			model.addElement(m_modelModInfo.Mod_PolygonEdit);
			model.addElement(m_modelModInfo.Mod_ImportColumn);
			model.addElement(m_modelModInfo.Mod_UpholeCompute);
			
			m_mainPanel.add(m_constantWidget, m_modelModInfo.Mod_Constant);
			m_mainPanel.add(m_clipWidget, m_modelModInfo.Mod_Clip);
			m_mainPanel.add(m_smoothWidget, m_modelModInfo.Mod_GridSmooth);
			m_mainPanel.add(m_polyWidget, m_modelModInfo.Mod_PolygonEdit);
			m_mainPanel.add(m_importWidget, m_modelModInfo.Mod_ImportColumn);
			m_mainPanel.add(m_upholeWidget, m_modelModInfo.Mod_UpholeCompute);
			
			// The listener is attached before the model is set, so setSelectedIndex(0) at the end
			// fires valueChanged, which stores the first method and shows its card. m_ignoreSel is
			// still false here.
			m_list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_list.getSelectionModel().addListSelectionListener(this);
			m_list.setModel(model);										
			
			LinearLayoutWidget left = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
			left.addComponent(new JLabel("Modification method:"), 0);
			left.addComponent(new JScrollPane(m_list), 10);
			
			createGapLabel(30);
			
			addComponent(m_mainPanel, 10);
			
			m_list.setSelectedIndex(0);
		}		
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionStaticsProject.singleton();
			
			// The smoothing reload reinserts the placeholder so index 0 keeps meaning no
			// weighting.
			if (e.getSource() == m_smoothReloadColumnsButton)
			{
				ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
				cols.add(0, "Do not use a column to weight smoothing");
				m_smoothWeightCombo.setStringArray(cols);
				return;
			}
			else if (e.getSource() != m_reloadColumnsButton)
				return;
			
			m_importColumnCombo.setStringArray(Tools_RefractionStaticsProject.getColumnList_Intersection());
			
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
			// The polygon is fetched again on every open, so combo visibility follows the
			// project's current polygon.
			m_modelModInfo.Polygon = RefractionStaticsProject.singleton().polygon();
			
			m_constantCombo.setVisible(m_modelModInfo.Polygon.valid());
			m_smoothCombo.setVisible(m_modelModInfo.Polygon.valid());
			m_clipCombo.setVisible(m_modelModInfo.Polygon.valid());
		
			// Hidden combos are reset to index 0 so a stale Inside or Outside choice cannot reach
			// leavingPage.
			if (!m_modelModInfo.Polygon.valid())
			{
				m_constantCombo.setSelectedIndex(0);
				m_smoothCombo.setSelectedIndex(0);
				m_clipCombo.setSelectedIndex(0);
			}	
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	@Override public GenericObjectListener listener() { return null; }
	
	/**
	 * Item order fixes the codes polyUsage decodes: 0 not used, 1 inside, 2 outside.
	 */
	protected void addPoly(JComboBox<String> combo)
	{
		try
		{
			combo.addItem("Do not use the polygon");
			combo.addItem("Modify INSIDE the polygon");
			combo.addItem("Modify OUTSIDE the polygon");
			combo.setSelectedIndex(0);
			combo.setVisible(m_modelModInfo.Polygon.valid());
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			// Events fired while activatePage swaps the list model are ignored; activatePage
			// applies the selection itself.
			if (m_ignoreSel)
				return;
			
			m_modelModInfo.ModificationMethod = m_list.getSelectedValue();
			m_cardLayout.show(m_mainPanel, m_modelModInfo.ModificationMethod);		
		}	
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	
	protected PolygonUsage polyUsage(JComboBox<String> combo)
	{
		try
		{
			// Any index other than 1 or 2, including -1 when nothing is selected, gives NotUsed.
			if (combo.getSelectedIndex() == 1)
				return PolygonUsage.Inside;
			else if (combo.getSelectedIndex() == 2)
				return PolygonUsage.Outside;
			else
				return PolygonUsage.NotUsed;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return PolygonUsage.NotUsed;
		}
	}
	
	
	@Override public boolean okayToGoToNextPage() { return true; }
	
	@Override
	public void leavingPage()
	{
		try
		{
			// Every panel's values are stored, whichever method is selected.
			m_modelModInfo.ImportColumn = m_importColumnCombo.getSelectedString();
			
			m_modelModInfo.CutInside = (m_polyCombo.getSelectedIndex() == 0);
			
			m_modelModInfo.SmoothRadius = Tools_Widget.extractDouble(m_smoothText, 1000, 1, 10000000);
			m_modelModInfo.SmoothPolygon = polyUsage(m_smoothCombo);
			// Index 0 is the placeholder entry, so only a real column turns weighting on.
			// SmoothColumn still receives the placeholder text when weighting is off.
			m_modelModInfo.SmoothUseWeight = (m_smoothWeightCombo.getSelectedIndex() >= 1);
			m_modelModInfo.SmoothColumn = m_smoothWeightCombo.getSelectedString();
			
			m_modelModInfo.ClipMin = Tools_Widget.extractDouble(m_clipMinText, 0.0, -1e20, 1e20);
			m_modelModInfo.ClipMax = Tools_Widget.extractDouble(m_clipMaxText, 0.0, -1e20, 1e20);
			m_modelModInfo.ClipPolygon = polyUsage(m_clipCombo);
				
			m_modelModInfo.ConstantValue = Tools_Widget.extractDouble(m_constantText, 0.0, -1e20, 1e20);
			m_modelModInfo.ConstantPolygon = polyUsage(m_constantCombo);
		
			m_modelModInfo.UpholeMin = Tools_Widget.extractDouble(m_upholeMinText, 1000.0, 100.0, 20000.0);
			m_modelModInfo.UpholeMax = Tools_Widget.extractDouble(m_upholeMaxText, 1000.0, 100.0, 20000.0);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	/**
	 * Set only by activatePage while it replaces the list model.
	 */
	protected boolean m_ignoreSel = false;
	
	@Override
	public void activatePage()
	{	
		try
		{
			// Uphole computation is only offered when modifying the velocity of refractor 0
			boolean isV0 = m_modelModInfo.ModifyVelocity && (m_modelModInfo.Refractor == 0);
		
			// JList.setModel clears the selection and fires a selection event, so events are muted
			// first to stop a null value from reaching ModificationMethod.
			m_ignoreSel = true;
			int curr = m_list.getSelectedIndex();
			DefaultListModel<String> model = new DefaultListModel<String>();
			model.addElement(m_modelModInfo.Mod_Constant);
			model.addElement(m_modelModInfo.Mod_Clip);
			model.addElement(m_modelModInfo.Mod_GridSmooth);
			model.addElement(m_modelModInfo.Mod_PolygonEdit);
			model.addElement(m_modelModInfo.Mod_ImportColumn);
			if (isV0)
				model.addElement(m_modelModInfo.Mod_UpholeCompute);
			else
				curr = Math.min(curr, 4);
			
			m_list.setModel(model);
			
			m_list.setSelectedIndex(curr);
			
			// Because events were muted, the chosen method and its card are applied here by hand.
			m_modelModInfo.ModificationMethod = m_list.getSelectedValue();
			m_cardLayout.show(m_mainPanel, m_modelModInfo.ModificationMethod);
			
			m_ignoreSel = false;
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
		
		// Cleared again outside the try so an exception above cannot leave selection events muted.
		m_ignoreSel = false;
	}
}
