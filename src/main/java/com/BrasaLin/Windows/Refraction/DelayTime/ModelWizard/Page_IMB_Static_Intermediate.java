/*
 * Wizard page for the intermediate datum. It shows the shared elevation table and lets the user
 * choose a datum type: fixed elevation, fixed depth, a layer surface or the surface, each with its
 * own parameter card in a CardLayout keyed by the enum Description. For a layer surface the user
 * picks a layer and may enable smoothing. The checkbox handler swaps the smoothing fields between
 * placeholder text and stored numbers, with m_hasNumbers recording which is showing.
 * dialogJustOpened fills the layer list from the model, and leavingPage copies every widget value
 * into the shared InteractiveModel_StaticsInfo.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Page_IMB_Static_Intermediate extends LinearLayoutWidget implements ItemListener, ActionListener,ISimpleWizardPage
	{
	protected InteractiveModel_StaticsInfo m_staticsInfo;
	protected JComboBox <String> m_combo;
	protected JPanel m_mainPanel=new JPanel();
	protected CardLayout m_cardLayout=new CardLayout();

	protected GridLayoutWidget m_surfaceGrid;
	protected JTextField m_surfaceSmoothRadiusText=new JTextField("1000");
	protected JTextField m_surfaceMoveDistanceText=new JTextField("500");

	protected GridLayoutWidget m_refractorGrid;
	/**
	 * Filled by dialogJustOpened, where entry i is model layer i; leavingPage stores the selected
	 * index plus one as the refractor number.
	 */
	protected JComboBox <String> m_layerCombo=new JComboBox<String>();
	protected JCheckBox m_refractorSmoothCheck=new JCheckBox("Smooth layer surface");
	protected JTextField m_refractorSmoothRadiusText=new JTextField("Only used if smoothing");
	protected JTextField m_refractorMoveDistanceText=new JTextField("Only used if smoothing");
	/**
	 * True while the two refractor smoothing fields hold numbers rather than placeholder text;
	 * actionPerformed saves their values back only in that state.
	 */
	protected boolean m_hasNumbers=false;

	protected LinearLayoutWidget m_fixedDepthWidget;
	protected JTextField m_fixedDepthText=new JTextField("200");

	protected LinearLayoutWidget m_fixedElevWidget;
	protected JTextField m_fixedElevText=new JTextField("1000");

	protected JTable m_table=new JTable();

	public Page_IMB_Static_Intermediate(InteractiveModel_StaticsInfo staticsInfo)
		{
		super(LinearLayoutWidget.Direction.Vertical,3,null);
		try
			{
			m_staticsInfo=staticsInfo;

			addComponent(new JLabel("Surface and layer elevations"),0);
			m_table.setShowGrid(true);
			m_table.setGridColor(Color.LIGHT_GRAY);
			m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			addComponent(new JScrollPane(m_table),11);

			m_mainPanel.setLayout(m_cardLayout);

			m_surfaceGrid=new GridLayoutWidget(0,null);
			int row=0;
			m_surfaceGrid.addSimple(row++,new JLabel("Smooth radius"),m_surfaceSmoothRadiusText);
			m_surfaceGrid.addSimple(row++,new JLabel("Downward shift"),m_surfaceMoveDistanceText);
			m_surfaceGrid.addComponent(new JLabel(""),row,0,5,5);

			m_refractorGrid=new GridLayoutWidget(0,null);
			m_fixedDepthWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			m_fixedElevWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

			m_fixedDepthText=m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)","200",null);
			m_fixedDepthWidget.addStretch(10);

			m_fixedElevText=m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)","0",null);
			m_fixedElevWidget.addStretch(10);

			row=0;
			m_refractorGrid.addSimple(row++,new JLabel("Select Layer"),m_layerCombo);
			m_refractorGrid.addSimple(row++,new JLabel(" "),m_refractorSmoothCheck);
			m_refractorGrid.addSimple(row++,new JLabel("Smooth radius"),m_refractorSmoothRadiusText);
			m_refractorGrid.addSimple(row++,new JLabel("Downward shift"),m_refractorMoveDistanceText);
			m_refractorGrid.addComponent(new JLabel(""),row,0,5,5);

			// Start unticked, with both smoothing fields disabled and showing placeholder text,
			// which matches m_hasNumbers starting false.
			m_refractorSmoothCheck.setSelected(false);
			m_refractorSmoothCheck.addActionListener(this);
			m_refractorSmoothRadiusText.setEnabled(m_refractorSmoothCheck.isSelected());
			m_refractorMoveDistanceText.setEnabled(m_refractorSmoothCheck.isSelected());

			createGapLabel(10);

			m_combo=createSubComboBox("Datum specification:",this);
			// Items follow enum order because leavingPage maps the selected index straight to
			// values()[index].
			for(InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum ide:InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.values()) m_combo.addItem(ide.Description);
			m_combo.setSelectedIndex(0);

			// All four datums get a card, each named by the Description the combo shows, so
			// itemStateChanged can switch to it by item text.
			m_mainPanel.add(m_fixedElevWidget,InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.FixedElevation.Description);
			m_mainPanel.add(m_fixedDepthWidget,InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.FixedDepth.Description);

			m_mainPanel.add(m_refractorGrid,InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.LayerSurface.Description);
			m_mainPanel.add(m_surfaceGrid,InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.Surface.Description);
			addComponent(m_mainPanel,10);

			// Show the initial card now that every card has been added; the selection at
			// construction came before the cards existed.
			m_cardLayout.show(m_mainPanel,(String)m_combo.getSelectedItem());
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			if(e.getSource()==m_refractorSmoothCheck)
				{
				// Save the fields into m_staticsInfo before their text is replaced, but only when
				// they held numbers: unticking with a radius of 250 stores 250, and ticking again
				// shows 250.0.
				if(m_hasNumbers)
					{
					m_staticsInfo.Intermediate_SmoothRadius=Tools_Widget.extractDouble(m_refractorSmoothRadiusText,100,1,999999);
					m_staticsInfo.Intermediate_DownwardDistance=Tools_Widget.extractDouble(m_refractorMoveDistanceText,0,-9999,999999);
					}
				// Unticked shows the placeholders; ticked restores the last stored values, so
				// toggling the box keeps the user's numbers.
				if(!m_refractorSmoothCheck.isSelected())
					{
					m_refractorSmoothRadiusText.setText("Only used if smoothing");
					m_refractorMoveDistanceText.setText("Only used if smoothing");
					m_hasNumbers=false;
					}
				else
					{
					m_refractorSmoothRadiusText.setText(Double.toString(m_staticsInfo.Intermediate_SmoothRadius));
					m_refractorMoveDistanceText.setText(Double.toString(m_staticsInfo.Intermediate_DownwardDistance));
					m_hasNumbers=true;
					}
				// The smoothing fields are editable only while the checkbox is ticked.
				m_refractorSmoothRadiusText.setEnabled(m_refractorSmoothCheck.isSelected());
				m_refractorMoveDistanceText.setEnabled(m_refractorSmoothCheck.isSelected());
				}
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
			m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			// Cleared first so reopening the dialog rebuilds the list from the current model
			// instead of appending to it.
			m_layerCombo.removeAllItems();
			InteractiveModel model=m_staticsInfo.getModel();
			int nLayers=model.getLayerCount();
			// Stops one short of the layer count, so the last layer is never listed; with 3 layers
			// the combo holds layers 0 and 1.
			for(int iLayer=0;iLayer<nLayers-1;iLayer++)
				{
				ModelLayer layer=model.getLayer(iLayer);
				String sLayerName=layer.getLayerName();
				m_layerCombo.addItem(sLayerName);
				}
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
			int index=m_combo.getSelectedIndex();
			// An index of -1 throws here and goes to ExceptionMonitor, leaving all later fields
			// with their previous values.
			m_staticsInfo.IntermediateDatum=InteractiveModel_StaticsInfo.IMB_IntermediateDatumEnum.values()[index];
			m_staticsInfo.Intermediate_FixedDepth=Tools_Widget.extractDouble(m_fixedDepthText,200,-999999,999999);
			m_staticsInfo.Intermediate_FixedElevation=Tools_Widget.extractDouble(m_fixedElevText,0,-999999,999999);
			// Combo index 0 becomes refractor 1; with an empty layer list getSelectedIndex returns
			// -1, giving 0.
			m_staticsInfo.Intermediate_RefractorNumber=1+m_layerCombo.getSelectedIndex();
			m_staticsInfo.Intermediate_SmoothRefractor=m_refractorSmoothCheck.isSelected();
			// The smoothing values are read even when the checkbox is unticked, when the fields
			// hold the placeholder text.
			m_staticsInfo.Intermediate_SmoothRadius=Tools_Widget.extractDouble(m_refractorSmoothRadiusText,100,1,999999);
			m_staticsInfo.Intermediate_DownwardDistance=Tools_Widget.extractDouble(m_refractorMoveDistanceText,0,0,999999);
			m_staticsInfo.Intermediate_SurfaceSmoothRadius=Tools_Widget.extractDouble(m_surfaceSmoothRadiusText,100,1,999999);
			m_staticsInfo.Intermediate_SurfaceDownwardDistance=Tools_Widget.extractDouble(m_surfaceMoveDistanceText,0,0,999999);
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
			// Rebuilds the model from the current ElevationTable so changes made since
			// construction show; the layer list is refreshed only by dialogJustOpened.
			m_table.setModel(new Table_SimpleModel(m_staticsInfo.ElevationTable));
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	}
