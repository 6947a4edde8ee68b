/*
 * Runs the wizard page where the user picks one way to modify a delay time model and fills in that
 * method's settings, all kept in the shared DelayTimeModel_ModInfo. The constructor builds one
 * settings widget per method and stacks them in a CardLayout, keyed by the method name strings
 * that m_modelModInfo supplies. Selecting a name in the list records it as ModificationMethod and
 * shows the matching card. dialogJustOpened reloads the project polygon and shows the polygon
 * combos only when it is valid. activatePage rebuilds the list with the listener muted, and
 * leavingPage copies every field back into m_modelModInfo.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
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

public class Page_IMB_ModMethod extends LinearLayoutWidget 
	implements ISimpleWizardPage, ListSelectionListener, ActionListener
{
	/**
	 * Combo whose selected index is read as a PolygonUsage by position, so its three items must
	 * stay in the same order as the enum's constants.
	 */
	protected class PolygonCombo extends JComboBox<String>
	{
		public PolygonCombo()
		{
			this.addItem("Do not use polygon");
			this.addItem("Inside polygon");
			this.addItem("Outside polygon");	
		}
		
		public PolygonUsage getPolygonUsage()
		{
			// With nothing selected the index is -1 and the array access throws.
			return PolygonUsage.values()[this.getSelectedIndex()];			
		}
	};
		
	/**
	 * Shared settings object: leavingPage writes the user's choices into it, and its Mod_* strings
	 * serve as both list entries and card keys.
	 */
	protected DelayTimeModel_ModInfo m_modelModInfo;
	protected JList<String> m_list = new JList<String>();
	protected JPanel m_mainPanel  = new JPanel();
	
	/**
	 * Shows one settings widget at a time inside m_mainPanel, chosen by the method name string.
	 */
	protected CardLayout m_cardLayout = new CardLayout();
	
	
	
	protected LinearLayoutWidget m_constantWidget;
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
	
	protected ComboStringListWrapper  m_importColumnCombo = new ComboStringListWrapper();
	protected LinearLayoutWidget m_importWidget;
	protected JButton m_reloadColumnsButton;
	
	protected LinearLayoutWidget m_polyWidget;
	protected JComboBox<String> m_polyCombo = new JComboBox<String>(); 
	/**
	 * Supplies the source and receiver tables, read again each time a reload button is pressed.
	 */
	InteractiveModel _model;

	/**
	 * Constructor
	 * @param modelModInfo Modification settings filled in by this page
	 * @param interactiveModel Model providing the source and receiver tables
	 */
	public Page_IMB_ModMethod(DelayTimeModel_ModInfo modelModInfo, InteractiveModel interactiveModel)
	{
		// Horizontal layout: the method list sits on the left and the card panel on the right.
		super(LinearLayoutWidget.Direction.Horizontal, 3, null);
		try
		{			
			_model = interactiveModel;
			Table_Abstract shotTable = _model.getSourceTable();
			Table_Abstract recTable = _model.getReceiverTable();
			
			m_modelModInfo = modelModInfo;
			m_constantWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_clipWidget     = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_smoothWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_polyWidget   = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_importWidget   = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_upholeWidget   = new LinearLayoutWidget(Direction.Vertical, 0, null);
			
			m_importWidget.addComponent(new JLabel("Select database column"), 0);
			m_importWidget.addComponent(m_importColumnCombo, 0);
			
			m_reloadColumnsButton = m_importWidget.createButton("Reload list of columns", this, 0);
			m_importWidget.addStretch(100);
			
			// The import combo lists the column names that getColumnList_Intersection returns for
			// the source and receiver tables.
			m_importColumnCombo.setStringArray(Tools_RefractionStaticsProject.getColumnList_Intersection(shotTable, recTable));			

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
			
			

			m_smoothReloadColumnsButton =  m_smoothWidget.createButton("Reload list of columns", this, 0);
			m_smoothWidget.addStretch(100);	
			
			ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection();
			// Index 0 is a placeholder meaning no weighting; leavingPage treats any index of 1 or
			// more as weighting on.
			cols.add(0, "Do not use a column to weight smoothing");
			m_smoothWeightCombo.setStringArray(cols);			
		
			
			// addPoly reads m_modelModInfo.Polygon, so m_modelModInfo must be assigned first, as
			// it is at the top of this block.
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
			
			m_mainPanel.setLayout(m_cardLayout);
			
			DefaultListModel<String> model = new DefaultListModel<String>();
			// The list entries are the same strings used as card keys below, so valueChanged can
			// pass the selected string straight to CardLayout.show.
			model.addElement(m_modelModInfo.Mod_Constant);
			model.addElement(m_modelModInfo.Mod_Clip);						
			model.addElement(m_modelModInfo.Mod_GridSmooth);
			model.addElement(m_modelModInfo.Mod_PolygonEdit);
			model.addElement(m_modelModInfo.Mod_ImportColumn);
			
			m_mainPanel.add(m_constantWidget, m_modelModInfo.Mod_Constant);
			m_mainPanel.add(m_clipWidget,     m_modelModInfo.Mod_Clip);
			m_mainPanel.add(m_smoothWidget,    m_modelModInfo.Mod_GridSmooth);
			m_mainPanel.add(m_polyWidget,      m_modelModInfo.Mod_PolygonEdit);
			m_mainPanel.add(m_importWidget,    m_modelModInfo.Mod_ImportColumn);
			m_mainPanel.add(m_upholeWidget,    m_modelModInfo.Mod_UpholeCompute);
			
			// Single selection keeps getSelectedValue down to one method name.
			m_list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_list.getSelectionModel().addListSelectionListener(this);
			m_list.setModel(model);
			
			LinearLayoutWidget left = this.createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
			left.addComponent(new JLabel("Modification method:"),0);
			left.addComponent(new JScrollPane(m_list),10);		
			this.createGapLabel(30);
			this.addComponent(m_mainPanel, 10);	
			
			// Selecting index 0 fires valueChanged, because m_ignoreSel is still false here, which
			// records Mod_Constant and shows its card.
			m_list.setSelectedIndex(0);			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Table_Abstract shotTable = _model.getSourceTable();
			Table_Abstract recTable = _model.getReceiverTable();
			
			// The placeholder is added again at index 0 so the weighting test in leavingPage keeps
			// its meaning after a reload.
			if (e.getSource() == this.m_smoothReloadColumnsButton)
			{
				ArrayList<String> cols = Tools_RefractionStaticsProject.getColumnList_Intersection(shotTable, recTable);
				cols.add(0, "Do not use a column to weight smoothing");
				m_smoothWeightCombo.setStringArray(cols);
				return;
			}
			
			// Events from any other source are ignored.
			if (e.getSource() != this.m_reloadColumnsButton) return;
			
			m_importColumnCombo.setStringArray(Tools_RefractionStaticsProject.getColumnList_Intersection(shotTable, recTable));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}

	@Override
	public void dialogJustOpened() 
	{
		try
		{
			// The polygon is fetched again each time the dialog opens, so the combos follow
			// whatever polygon the project holds now.
			m_modelModInfo.Polygon = RefractionStaticsProject.singleton().polygon(); 
			
			m_constantCombo.setVisible(m_modelModInfo.Polygon.valid());
			m_smoothCombo.setVisible(   m_modelModInfo.Polygon.valid());
			m_clipCombo.setVisible(    m_modelModInfo.Polygon.valid());
			
			// Hidden combos are reset to index 0 so that polyUsage yields NotUsed for them in
			// leavingPage.
			if (!m_modelModInfo.Polygon.valid())
			{
				m_constantCombo.setSelectedIndex(0);
				m_smoothCombo.setSelectedIndex(0);
			    m_clipCombo.setSelectedIndex(0);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	@Override
	public GenericObjectListener listener() { return null; }

	
	/**
	 * Adds the three polygon choices in the order polyUsage expects: 0 means unused, 1 inside, 2
	 * outside. The combo starts hidden unless the current polygon is valid.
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
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			// Set by activatePage while it swaps the list model, so selection events from the
			// rebuild are skipped.
			if (m_ignoreSel) return;
			m_modelModInfo.ModificationMethod = m_list.getSelectedValue();
			m_cardLayout.show(m_mainPanel, m_modelModInfo.ModificationMethod);
	
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Maps a combo built by addPoly to a PolygonUsage. Index 0, -1 (no selection) and any
	 * exception all give NotUsed.
	 */
	protected PolygonUsage polyUsage(JComboBox<String> combo)
	{
		try
		{
			if (combo.getSelectedIndex() == 1) return PolygonUsage.Inside;
			if (combo.getSelectedIndex() == 2) return PolygonUsage.Outside;
			return PolygonUsage.NotUsed;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return PolygonUsage.NotUsed;
		}				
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
			m_modelModInfo.ImportColumn = m_importColumnCombo.getSelectedString();
			// Index 0 of m_polyCombo is "Delete inside the polygon", so CutInside is false only
			// for the outside choice.
			m_modelModInfo.CutInside     = m_polyCombo.getSelectedIndex() == 0;
			
			
			m_modelModInfo.SmoothRadius  = Tools_Widget.extractDouble(m_smoothText, 1000, 1, 100000);
			m_modelModInfo.SmoothPolygon = polyUsage(m_smoothCombo);
			// The column string is stored even when the placeholder is selected; SmoothUseWeight
			// is what tells the two cases apart.
			m_modelModInfo.SmoothUseWeight      = (m_smoothWeightCombo.getSelectedIndex() >= 1);
			m_modelModInfo.SmoothColumn = m_smoothWeightCombo.getSelectedString();
			
			
			m_modelModInfo.ClipMin     = Tools_Widget.extractDouble(m_clipMinText, 0, -1.0E20, 1.0E20);
			m_modelModInfo.ClipMax     = Tools_Widget.extractDouble(m_clipMaxText, 0, -1.0E20, 1.0E20);
			m_modelModInfo.ClipPolygon = polyUsage(m_clipCombo);

			m_modelModInfo.ConstantValue   = Tools_Widget.extractDouble(m_constantText, 0, -1.0E20, 1.0E20);
			m_modelModInfo.ConstantPolygon = polyUsage(m_constantCombo);
			
			m_modelModInfo.UpholeMin = Tools_Widget.extractDouble(this.m_upholeMinText, 1000, 100, 20000);
			m_modelModInfo.UpholeMax = Tools_Widget.extractDouble(this.m_upholeMaxText, 1000, 100, 20000);
			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	/**
	 * Mutes valueChanged while activatePage replaces the list model.
	 */
	protected boolean m_ignoreSel = false;
	@Override
	public void activatePage()
	{
		try
		{
			m_ignoreSel = true;
			// The previous index is kept so the same method stays selected after the list is
			// rebuilt.
			int curr = m_list.getSelectedIndex();
			
			DefaultListModel<String> model = new DefaultListModel<String>();
			model.addElement(m_modelModInfo.Mod_Constant);
			model.addElement(m_modelModInfo.Mod_Clip);						
			model.addElement(m_modelModInfo.Mod_GridSmooth);
			model.addElement(m_modelModInfo.Mod_PolygonEdit);
			model.addElement(m_modelModInfo.Mod_ImportColumn);
			
			// Clamps the index to the new list, e.g. 7 with 5 entries gives 4. An index of -1
			// stays -1.
			curr = Math.min(curr,model.getSize()-1);
			// Setting a new model clears the JList selection and fires a selection event, which
			// valueChanged skips because m_ignoreSel is true.
			m_list.setModel(model);
				
			m_list.setSelectedIndex(curr);
			// The listener is muted, so the method and card are set directly here.
			m_modelModInfo.ModificationMethod = m_list.getSelectedValue();
			m_cardLayout.show(m_mainPanel, m_modelModInfo.ModificationMethod);
			m_ignoreSel = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		// Cleared again after the catch so an exception cannot leave selection events muted.
		m_ignoreSel = false;
	}
	
}
