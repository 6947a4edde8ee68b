/*
 * Hosts a split pane for inspecting and using a 3D FWI model that the project singleton holds as
 * its current model. Picking a name in the model combo calls loadModel, which builds an FwiModel,
 * stores it with setFwi3D and calls handleNewModel. handleNewModel refreshes the description
 * labels and both MapWidgets, which read the model back through getFwi3D rather than keeping their
 * own reference. m_ignoreModelCombo blocks model loading while the code itself refills or
 * reselects the combo. Dragging a line on the small map fires m_profileLineUEC, which leads to
 * loadMapProfile. The statics and weathering-velocity buttons write their results through the
 * project and the model, and exceptions are passed to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_VerticalStackWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Refraction.Tomography.TomoLayerNewModelDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class Fwi3DWidget
	extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, PopupMenuButton.Listener, ISaveableFrame
	{
	/**
	 * Returns the fully qualified class name as a fixed string, so the value is the same for every
	 * instance.
	 */
	public String TAB_NAME()
		{
		return "com.BrasaLin.Windows.Refraction.FWI.Fwi3DWidget";
		}
	
	public String TAB_LABEL()
		{
		return "FWI3D";
		}
	
	public String TAB_DESCRIPTION()
		{
		return "FWI3D";
		}
	
	public boolean TAB_UNIQUE()
		{
		return true;
		}
	
	/**
	 * Plot panel with an attribute selector above a scrollable, axis-labelled composite plot. Two
	 * instances exist: one sits in the Model tab and one in the right-hand Map view tab. Each
	 * reload fetches the current model from the project, so the panel holds no model state beyond
	 * its combo contents.
	 */
	protected class MapWidget
		extends LinearLayoutWidget
		implements ActionListener, ItemListener
		{
		public Java2D_SimpleComposite CompositeWidget;
		
		public JComboBox<String> ComboAttribute = new JComboBox<String>();
		public JComboBox<String> ComboElevation = new JComboBox<String>();
		public JTextField m_txtDepth = new JTextField("0");
		public JCheckBox m_chkShowShots = new JCheckBox("Show shots");
		public JCheckBox m_chkShowReceivers = new JCheckBox("Show receivers");
		public JButton m_btnReload;
		
		/**
		 * When true, itemStateChanged returns before changing any enabled state or replotting.
		 */
		public boolean m_ignoreCombo = false;
		
		/**
		 * Listeners are attached only after the four attribute items are added and index 0 is
		 * selected. Otherwise those calls would fire itemStateChanged, and reloadPlot would run
		 * before CompositeWidget exists. The boolean argument is not read here.
		 */
		public MapWidget(boolean tinyWidth)
			{
			super(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			try
				{
				LinearLayoutWidget top = this.createHorizontal(0, null, 0);
				top.addComponent(this.ComboAttribute, 0);
				top.addComponent(new JLabel("Elevation:"), 0);
				top.addComponent(this.ComboElevation, 2);
				top.addComponent(new JLabel("Depth:"), 0);
				top.addComponent(this.m_txtDepth, 2);
				
				this.ComboAttribute.addItem("Surface elevation");
				this.ComboAttribute.addItem("Velocity at fixed elevation");
				this.ComboAttribute.addItem("Statistical weight at elevation");
				this.ComboAttribute.addItem("Velocity at fixed depth");
				this.ComboAttribute.setSelectedIndex(0);
				this.ComboAttribute.addItemListener(this);
				this.ComboElevation.addItemListener(this);
				this.m_txtDepth.addActionListener(this);
				// Same enabling rule as itemStateChanged: the depth field is enabled only for
				// attribute 3, the elevation combo only for attributes 1 and 2.
				this.m_txtDepth.setEnabled(this.ComboAttribute.getSelectedIndex() == 3);
				this.ComboElevation.setEnabled(
						(this.ComboAttribute.getSelectedIndex() == 1) || (this.ComboAttribute.getSelectedIndex() == 2));
				
				LinearLayoutWidget bottom = this.createHorizontal(0, null, 0);
				bottom.addComponent(this.m_chkShowReceivers, 0);
				this.m_chkShowReceivers.addActionListener(this);
				bottom.addComponent(this.m_chkShowShots, 0);
				this.m_chkShowShots.addActionListener(this);
				this.m_btnReload = bottom.createButton("Reload plot", this, 0);
				bottom.addStretch(10);
				
				// Shrinks the fonts of both control rows by 2 so they take less room above the
				// plot.
				Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
				Tools_FontChanger.changeSizeOfFont(bottom, -2, null, true);
				
				this.CompositeWidget = new Java2D_SimpleComposite(true);
				this.CompositeWidget.setAxesVisible(true, true);
				this.CompositeWidget.setScrollVisible(true, true);
				this.addComponent(this.CompositeWidget, 10);
				}
			catch (Exception ex)
				{
				ExceptionMonitor.add(ex);
				}
			}
		
		/**
		 * Rebuilds the elevation list with one entry per vertical node, computing originZ + z *
		 * binSizeVert. For example, originZ 100, binSizeVert 10 and numZ 3 give "100.0", "110.0"
		 * and "120.0". The combo index therefore equals the z index that reloadPlot passes to the
		 * grid getters. The list is cleared before the null check, so no stale elevations survive
		 * when there is no model. Removing and adding items can fire item events, which reach
		 * itemStateChanged and replot.
		 */
		public void handleNewModel()
			{
			try
				{
				FwiModel model = RefractionStaticsProject.singleton().getFwi3D();
				this.ComboElevation.removeAllItems();
				
				if (model == null)
					{
					return;
					}
				
				for (int z = 0; z < model.numZ(); z++)
					{
					double elev = model.originZ() + (z * model.binSizeVert());
					this.ComboElevation.addItem(Double.toString(elev));
					}
				
				this.ComboElevation.setSelectedIndex(0);
				}
			catch (Exception ex)
				{
				ExceptionMonitor.add(ex);
				}
			
			}
		
		/**
		 * Clears every paintable first, so each reload starts from an empty plot; with no model it
		 * only resets the view. Otherwise the attribute index picks a single grid: 0 is the
		 * surface, 1 is velocity at the selected elevation index, 2 is weight at that index and 3
		 * is velocity at the typed depth. Only one branch can match because the combo has a single
		 * selected index.
		 */
		public void reloadPlot()
			{
			try
				{
				FwiModel model = RefractionStaticsProject.singleton().getFwi3D();
				Java2D_Widget w = this.CompositeWidget.mainWidget();
				w.clearPaintableList();
				
				if (model == null)
					{
					w.mooz();
					return;
					}
				
				Grid3D grid = null;
				if (this.ComboAttribute.getSelectedIndex() == 0)
					{
					grid = model.getSurfaceGrid3D();
					}
				
				if (this.ComboAttribute.getSelectedIndex() == 1)
					{
					int index = this.ComboElevation.getSelectedIndex();
					grid = model.getVelocityAtElevationGrid3D(index);
					}
				
				if (this.ComboAttribute.getSelectedIndex() == 2)
					{
					int index = this.ComboElevation.getSelectedIndex();
					grid = model.getWeightAtElevationGrid3D(index);
					}
				
				if (this.ComboAttribute.getSelectedIndex() == 3)
					{
					// The depth text goes through Tools_Widget.extractDouble with 0, 0 and 100000,
					// then is narrowed to float for the model call.
					float depth = (float) Tools_Widget.extractDouble(this.m_txtDepth, 0, 0, 100000);
					grid = model.getVelocityAtDepthGrid3D(depth);
					}
				
				// A getter that returns null adds no grid, but any shot or receiver overlays are
				// still drawn.
				if (grid != null)
					{
					grid.ArrayDirty = true;
					w.addPaintable(grid, 0);
					}
				
				// Each overlay loads in its own try, so a failure to load shots only prints a
				// stack trace and does not stop the receiver layer or the final view reset.
				if (this.m_chkShowShots.isSelected())
					{
					try
						{
						w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot"), 0);
						}
					catch (Exception error)
						{
						error.printStackTrace();
						}
					}
				
				if (this.m_chkShowReceivers.isSelected())
					{
					try
						{
						w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), 0);
						}
					catch (Exception error)
						{
						error.printStackTrace();
						}
					}
				
				// The Basemap technique and mooz are applied after all layers are added, so the
				// view covers the complete set.
				w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
				w.mooz();
				}
			catch (Exception ex)
				{
				ExceptionMonitor.add(ex);
				}
			}
		
		/**
		 * Every item event recomputes which inputs are enabled, but only events from the two
		 * combos replot. A JComboBox selection change fires both a deselect and a select event, so
		 * reloadPlot can run twice for one change.
		 */
		public void itemStateChanged(ItemEvent e)
			{
			try
				{
				if (this.m_ignoreCombo)
					{
					return;
					}
				
				this.m_txtDepth.setEnabled(this.ComboAttribute.getSelectedIndex() == 3);
				this.ComboElevation.setEnabled(
						(this.ComboAttribute.getSelectedIndex() == 1) || (this.ComboAttribute.getSelectedIndex() == 2));
				
				if (e.getSource() == this.ComboAttribute)
					{
					this.reloadPlot();
					}
				
				if (e.getSource() == this.ComboElevation)
					{
					this.reloadPlot();
					}
				}
			catch (Exception error)
				{
				ExceptionMonitor.add(error);
				}
			}
		
		/**
		 * All action sources share this handler and each one replots: Enter in the depth field,
		 * either checkbox, and the reload button.
		 */
		public void actionPerformed(ActionEvent e)
			{
			try
				{
				this.reloadPlot();
				}
			catch (Exception ex)
				{
				ExceptionMonitor.add(ex);
				}
			}
		
		}
	
	/**
	 * The small map lives in the Model tab and also carries the zoomer and line-drawing consumer;
	 * the big map fills the Map view tab.
	 */
	protected MapWidget m_smallMapWidget = new MapWidget(true);
	protected MapWidget m_bigMapWidget = new MapWidget(false);
	protected Java2D_VerticalStackWidget m_profileDisplayWidget;
	/**
	 * Records the start and end of a drag in world coordinates, which loadMapProfile reads to
	 * define the profile line.
	 */
	protected Java2D_UserEventConsumer_Line m_profileLineUEC = new Java2D_UserEventConsumer_Line();
	
	protected JButton m_btnCreateNew;
	
	protected ComboStringListWrapper m_modelCombo = new ComboStringListWrapper();
	/**
	 * Starts true, and reloadModelCombo sets it back to false once the list is filled. The
	 * constructor then calls loadModel directly instead of relying on a combo event.
	 */
	protected boolean m_ignoreModelCombo = true;
	/**
	 * Alignment 4 is SwingConstants.RIGHT, so the description values are right-aligned.
	 */
	protected JLabel m_lblSizeX = new JLabel("", 4);
	protected JLabel m_lblSizeZ = new JLabel("", 4);
	protected JLabel m_lblNumInline = new JLabel("", 4);
	protected JLabel m_lblNumCrossline = new JLabel("", 4);
	protected JLabel m_lblNumZ = new JLabel("", 4);
	protected JLabel m_lblMemory = new JLabel("", 4);
	
	/**
	 * Default values for the batch update inputs on the Update tab.
	 */
	protected JTextField m_txtMinOffset = new JTextField("200");
	protected JTextField m_txtMaxOffset = new JTextField("6000");
	protected JTextField m_txtNumIter = new JTextField("10");
	protected JTextField m_txtOffsetCorner = new JTextField("75");
	protected JButton m_btnUpdate;
	protected JTextField m_txtNumThreads = new JTextField("2");
	protected JButton m_btnUpdateThreads;
	protected ComboStringListWrapper m_pickVersionCombo;
	
	protected JTextField m_txtAzimuthCenter = new JTextField("45");
	protected JTextField m_txtAzimuthRadius = new JTextField("45");
	protected JCheckBox m_chkApplyAzimuth = new JCheckBox("Apply azimuth restrictions");
	
	protected DefaultListModel<String> m_historyListModel = new DefaultListModel<String>();
	protected JList<String> m_historyList = new JList<String>();
	protected JButton m_btnReloadHistory;
	
	protected JTextField m_txtWeatheringVelocityDepth = new JTextField("100");
	protected JButton m_btnSetWeatheringVelocity;
	protected JCheckBox m_chkComputeRefractorElevation = new JCheckBox(
			"Use the new weathering velocity to update the first refractor elevation");
	
	protected JButton m_btnStatics;
	protected ButtonGroup m_intGroup = new ButtonGroup();
	protected JRadioButton m_radIntElev = new JRadioButton("Fixed elevation");
	protected JRadioButton m_radIntDepth = new JRadioButton("Fixed depth");
	protected JLabel m_lblStaticsResult = new JLabel(" ");
	protected JTextField m_txtStaticsName = new JTextField("Tomo3D");
	protected JTextField m_txtIntDatumDepth = new JTextField("400");
	protected JTextField m_txtIntDatumElev = new JTextField("-200");
	protected JTextField m_txtFinalDatumElev = new JTextField("2000");
	protected JTextField m_txtRepVel = new JTextField("10000");
	protected JCheckBox m_chkZeroMean = new JCheckBox("Force statics to be zero mean");
	protected JCheckBox m_chkApplyResidual = new JCheckBox("Apply residual correction");
	protected JTextField m_txtResidCorrMult = new JTextField("1");
	protected JCheckBox m_chkStackPick = new JCheckBox("Apply stack pick correction");
	protected JTextField m_txtStackPickMult = new JTextField("0.5");
	
	/**
	 * Created on first use in createNewModel and reused afterwards, so it keeps its settings
	 * between openings.
	 */
	protected TomoLayerNewModelDialog m_newDlg;
	/**
	 * Set by each pass of computeStatics(hash, ...) and read afterwards by the zero-mean
	 * conversion, so that conversion works on the column name from the last pass.
	 */
	protected String m_staticsColName;
	
	/**
	 * Both sides must be built before the combo is filled, because createLeft adds the small map
	 * and its line listener and createRight creates the profile widget that loadMapProfile uses.
	 * Model loading comes last so that handleNewModel finds every label and map widget in place.
	 */
	public Fwi3DWidget()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
			{
			this.setLeftComponent(this.createLeft());
			this.setRightComponent(this.createRight());
			
			Messenger.singleton().addListener(this);
			this.reloadModelCombo();
			this.loadModel();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Builds the combo from the list that traceTable.columns returns for the "FBP_" argument. It
	 * registers this widget as listener, but handleGenericObjectListener ignores this sender. On
	 * failure it returns null, which the Update tab then places in its grid.
	 */
	protected ComboStringListWrapper createPickCombo()
		{
		try
			{
			ComboStringListWrapper combo = new ComboStringListWrapper("FBP_User");
			ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			ArrayList<String> pickCols = traceTable.columns("FBP_");
			combo.setStringArray(pickCols);
			combo.listener().addListener(this);
			return combo;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * The profile widget is created with two stacked panels; loadMapProfile addresses them as
	 * indexes 0 and 1.
	 */
	protected JComponent createRight()
		{
		try
			{
			JTabbedPane topTabs = new JTabbedPane();
			topTabs.addTab("Map view", this.m_bigMapWidget);
			this.m_profileDisplayWidget = new Java2D_VerticalStackWidget(2);
			topTabs.addTab("Profile", this.m_profileDisplayWidget);
			
			return topTabs;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * Tab order here is the order the user sees. A builder that fails logs the error and returns
	 * null for its tab.
	 */
	protected JComponent createLeft()
		{
		try
			{
			JTabbedPane topTabs = new JTabbedPane();
			topTabs.addTab("Model", this.createModelTab());
			topTabs.addTab("Update", this.createUpdateTab());
			topTabs.addTab("Statics", this.createStaticsTab());
			topTabs.addTab("Extra", this.createExtraTab());
			topTabs.addTab("History", this.createHistoryTab());
			
			return topTabs;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	protected JComponent createHistoryTab()
		{
		try
			{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			this.m_btnReloadHistory = main.createButton("Reload history", this, 0);
			main.addComponent(new JScrollPane(this.m_historyList), 10);
			
			return main;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * Empties the history list model.
	 */
	protected void reloadHistory()
		{
		try
			{
			this.m_historyListModel.clear();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * The button group keeps exactly one of the two radio buttons selected, with Fixed elevation
	 * as the default. The matching text field is enabled and the other disabled, and
	 * actionPerformed applies the same rule when either radio button changes.
	 */
	protected JComponent createStaticsTab()
		{
		try
			{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			GridLayoutWidget grid;
			String s;
			
			this.m_intGroup.add(this.m_radIntElev);
			this.m_intGroup.add(this.m_radIntDepth);
			this.m_radIntElev.setSelected(true);
			this.m_radIntElev.addActionListener(this);
			this.m_radIntDepth.addActionListener(this);
			grid = main.createGridLayoutWidget(3, "Intermediate datum options", 0);
			int row = 0;
			grid.addSimple(row++, this.m_radIntElev, this.m_txtIntDatumElev);
			grid.addSimple(row++, this.m_radIntDepth, this.m_txtIntDatumDepth);
			this.m_txtIntDatumElev.setEnabled(this.m_radIntElev.isSelected());
			this.m_txtIntDatumDepth.setEnabled(this.m_radIntDepth.isSelected());
			
			grid = main.createGridLayoutWidget(0, "Final datum options", 0);
			row = 0;
			grid.addSimple(row++, new JLabel("Final datum"), this.m_txtFinalDatumElev);
			grid.addSimple(row++, new JLabel("Replacement velocity"), this.m_txtRepVel);
			
			// The HTML markup lets the hint render in blue inside a plain JLabel, and alignment 0
			// centres it.
			s = "<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";
			LinearLayoutWidget res = main.createVertical(0, "Residual correction options", 0);
			res.addComponent(new JLabel(s, 0), 0);
			res.addComponent(this.m_chkApplyResidual, 0);
			this.m_chkApplyResidual.setSelected(true);
			res.addHorzPair(new JLabel("Residual multiplier"), 0, this.m_txtResidCorrMult, 10);
			
			s = "<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";
			LinearLayoutWidget stackPickWidget = main.createVertical(0, "Residual correction options", 0);
			stackPickWidget.addComponent(new JLabel(s, 0), 0);
			stackPickWidget.addComponent(this.m_chkStackPick, 0);
			this.m_chkStackPick.setSelected(false);
			stackPickWidget.addHorzPair(new JLabel("Stack pick multiplier"), 0, this.m_txtStackPickMult, 10);
			
			main.addHorzPair(new JLabel("Statics name"), 0, this.m_txtStaticsName, 10);
			main.addComponent(this.m_chkZeroMean, 0);
			this.m_btnStatics = main.createButton("Compute statics", this, 0);
			main.addComponent(this.m_lblStaticsResult, 0);
			main.addStretch(10);
			
			return main;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * The pick combo is built here, before the grid that displays it. The multi-thread controls
	 * stay enabled only when Runtime reports more than two processors; with 2 they are disabled
	 * and a red note is added below.
	 */
	protected JComponent createUpdateTab()
		{
		try
			{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			this.m_btnUpdate = new JButton("Start batch update - single thread");
			this.m_btnUpdate.addActionListener(this);
			this.m_btnUpdateThreads = new JButton("Start batch update - multiple threads");
			this.m_btnUpdateThreads.addActionListener(this);
			this.m_pickVersionCombo = this.createPickCombo();
			
			GridLayoutWidget grid = main.createGridLayoutWidget(3, "Batch update options", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel(" "), this.m_chkApplyAzimuth);
			grid.addSimple(row++, new JLabel("Center azimuth"), this.m_txtAzimuthCenter);
			grid.addSimple(row++, new JLabel("Azimuth radius"), this.m_txtAzimuthRadius);
			
			grid = main.createGridLayoutWidget(3, "Batch update options", 0);
			row = 0;
			grid.addSimple(row++, new JLabel("Minimum offset"), this.m_txtMinOffset);
			grid.addSimple(row++, new JLabel("Maximum offset"), this.m_txtMaxOffset);
			grid.addSimple(row++, new JLabel("Number of iterations"), this.m_txtNumIter);
			grid.addSimple(row++, new JLabel("Offset weight corner"), this.m_txtOffsetCorner);
			grid.addSimple(row++, new JLabel("Pick version"), this.m_pickVersionCombo);
			grid.addSimple(row++, new JLabel(" "), this.m_btnUpdate);
			grid.addSimple(row++, new JLabel("Number of threads"), this.m_txtNumThreads);
			grid.addSimple(row++, new JLabel(" "), this.m_btnUpdateThreads);
			
			int np = Runtime.getRuntime().availableProcessors();
			if (np <= 2)
				{
				this.m_btnUpdateThreads.setEnabled(false);
				this.m_txtNumThreads.setEnabled(false);
				JLabel lbl = new JLabel("Must have more than two cores to run multithreaded");
				lbl.setForeground(Color.red);
				grid.addComponent(lbl, row++, 0, 1.0, 1.0, 1, 2);
				}
			
			main.addStretch(10);
			
			return main;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * Holds the weathering-velocity controls, whose button leads to computeV0. The whole tab's
	 * fonts are reduced by 2.
	 */
	protected JComponent createExtraTab()
		{
		try
			{
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
			LinearLayoutWidget sub = main.createVertical(0, "Weathering velocity for delay time model", 0);
			
			JLabel lbl = new JLabel("You must assign branches first!", 0);
			lbl.setForeground(Color.red);
			sub.addComponent(lbl, 0);
			sub.addHorzPair(new JLabel("Depth at which to compute weathering velocity"), 0,
					this.m_txtWeatheringVelocityDepth, 10);
			sub.addComponent(this.m_chkComputeRefractorElevation, 0);
			this.m_chkComputeRefractorElevation.setSelected(true);
			this.m_btnSetWeatheringVelocity = sub.createButton("Set weathering velocity", this, 0);
			
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			main.addStretch(10);
			
			return main;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * Only the small map gets the zoomer and the line consumer. This widget listens to the
	 * consumer, so a finished drag reaches handleGenericObjectListener and then loadMapProfile.
	 */
	protected JComponent createModelTab()
		{
		try
			{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget sub = main.createHorizontal(0, "Select model", 0);
			sub.addComponent(this.m_modelCombo, 10);
			this.m_modelCombo.listener().addListener(this);
			this.m_btnCreateNew = sub.createButton("New model", this, 0);
			
			GridLayoutWidget grid = main.createGridLayoutWidget(0, "Model description", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("Horizontal node spacing"), this.m_lblSizeX);
			grid.addSimple(row++, new JLabel("Vertical node spacing"), this.m_lblSizeZ);
			grid.addSimple(row++, new JLabel("Inline node count"), this.m_lblNumInline);
			grid.addSimple(row++, new JLabel("Crossline node count"), this.m_lblNumCrossline);
			grid.addSimple(row++, new JLabel("Vertical node count"), this.m_lblNumZ);
			grid.addSimple(row++, new JLabel("Total model memory (MB)"), this.m_lblMemory);
			
			JLabel lbl = new JLabel("Left-click and drag to display profiles", 0);
			lbl.setForeground(Color.blue);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			main.addComponent(lbl, 0);
			main.addComponent(this.m_smallMapWidget, 11);
			
			this.m_smallMapWidget.CompositeWidget.mainWidget().addZoomer();
			this.m_smallMapWidget.CompositeWidget.mainWidget().addEventConsumer(this.m_profileLineUEC);
			this.m_profileLineUEC.addListener(this);
			
			return main;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		
		}
	
	/**
	 * Every subdirectory of the FWI projects path becomes a model name, except one named
	 * ShotRecStacks in any letter case. The guard flag is true while setStringArray runs, so
	 * refilling the list does not trigger loadModel.
	 */
	protected void reloadModelCombo()
		{
		try
			{
			this.m_ignoreModelCombo = true;
			String fwiPath = RefractionStaticsProject.singleton().fwi3DProjectsPath();
			ArrayList<String> subdirs = Tools_FileSystem.subdirectories(fwiPath, false);
			ArrayList<String> models = new ArrayList<String>();
			
			for (String s : subdirs)
				{
				if (s.equalsIgnoreCase("ShotRecStacks"))
					{
					continue;
					}
				
				models.add(s);
				}
			
			this.m_modelCombo.setStringArray(models);
			this.m_ignoreModelCombo = false;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * The map widgets rebuild their elevation combos before the labels are set and before
	 * reloadPlot runs, so elevation indexes match the new model's numZ. With no model every label
	 * is blanked and the maps are left as their own handleNewModel left them.
	 */
	protected void handleNewModel()
		{
		try
			{
			FwiModel model = RefractionStaticsProject.singleton().getFwi3D();
			this.m_smallMapWidget.handleNewModel();
			this.m_bigMapWidget.handleNewModel();
			this.reloadHistory();
			
			if (model == null)
				{
				this.m_lblSizeX.setText("");
				this.m_lblSizeZ.setText("");
				this.m_lblNumInline.setText("");
				this.m_lblNumCrossline.setText("");
				this.m_lblNumZ.setText("");
				this.m_lblMemory.setText("");
				
				return;
				}
			
			this.m_lblSizeX.setText(Double.toString(model.binSizeHorz()));
			this.m_lblSizeZ.setText(Double.toString(model.binSizeVert()));
			this.m_lblNumInline.setText(Integer.toString(model.numX()));
			this.m_lblNumCrossline.setText(Integer.toString(model.numY()));
			this.m_lblNumZ.setText(Integer.toString(model.numZ()));
			
			// 8 bytes per node, shown in megabytes
			double numNodes = (double) model.numX() * model.numY() * model.numZ();
			double mem = 8.0 * numNodes;
			mem *= 1.0e-6;
			// Truncates and adds one, so any fraction rounds up and an empty grid still shows 1.
			// For example, 200 × 150 × 50 = 1,500,000 nodes gives 12,000,000 bytes, which is 12.0
			// and displays as 13.
			int mb = 1 + (int) mem;
			this.m_lblMemory.setText(Integer.toString(mb));
			
			this.m_smallMapWidget.reloadPlot();
			this.m_bigMapWidget.reloadPlot();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * A null or empty selection returns without touching the project's current model. Otherwise a
	 * new FwiModel is constructed from the name on every call, replaces the project's model, and
	 * the display is refreshed.
	 */
	protected void loadModel()
		{
		try
			{
			String name = this.m_modelCombo.getSelectedString();
			if (name == null)
				{
				return;
				}
			
			if (name.length() < 1)
				{
				return;
				}
			
			FwiModel model = new FwiModel(name);
			RefractionStaticsProject.singleton().setFwi3D(model);
			this.handleNewModel();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * After OK, the combo is reloaded so a newly created directory appears. Whatever model the
	 * project then holds is selected under the guard flag, so the selection does not reload it
	 * from disk through loadModel. Cancelling changes nothing.
	 */
	protected void createNewModel()
		{
		try
			{
			if (this.m_newDlg == null)
				{
				this.m_newDlg = new TomoLayerNewModelDialog(TomoLayerNewModelDialog.ModelType.FWI3D,
						TomoLayerNewModelDialog.InitialVelocitySource.Linear);
				}
			
			this.m_newDlg.showDialog();
			
			if (this.m_newDlg.OK)
				{
				this.reloadModelCombo();
				FwiModel model = RefractionStaticsProject.singleton().getFwi3D();
				if (model != null)
					{
					this.m_ignoreModelCombo = true;
					this.m_modelCombo.setPreferredSelected(model.name());
					this.m_ignoreModelCombo = false;
					}
				
				this.handleNewModel();
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Requires a current model and at least one assigned branch (maxBranch of 1 or more). If
	 * either is missing, an error dialog appears and nothing is computed. The depth and the
	 * refractor-elevation checkbox are read once and passed to the model.
	 */
	protected void computeV0()
		{
		try
			{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			FwiModel model = p.getFwi3D();
			if (model == null)
				{
				JOptionPane.showMessageDialog(null, "FWI model not valid", "Cannot compute V0", JOptionPane.ERROR_MESSAGE);
				return;
				}
			
			int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
			if (maxBranch < 1)
				{
				JOptionPane.showMessageDialog(null, "Must assign branches first", "Cannot compute V0",
						JOptionPane.ERROR_MESSAGE);
				return;
				}
			
			double depth = Tools_Widget.extractDouble(this.m_txtWeatheringVelocityDepth, 100.0, 1.0, 1000.0);
			boolean updateZ = this.m_chkComputeRefractorElevation.isSelected();
			model.computeWeatheringVelocity((float) depth, updateZ);
			
			this.reloadHistory();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Runs the shot pass and then the receiver pass. Only the receiver pass writes history, so one
	 * statics run adds one history entry. Zero-mean conversion runs after both passes, on the
	 * column name left by the last pass.
	 */
	protected void computeStatics()
		{
		try
			{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			FwiModel model = p.getFwi3D();
			if (model == null)
				{
				return;
				}
			
			this.computeStatics(model.SourceHash, p.shotTable(), "ShotID", false);
			this.computeStatics(model.ReceiverHash, p.receiverTable(), "ReceiverID", true);
			if (this.m_chkZeroMean.isSelected())
				{
				Tools_RefractionStaticsProject.convertToZeroMean(this.m_staticsColName);
				}
			
			this.reloadHistory();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Builds the column name by cleaning the text field and prefixing "STATICS_". A cleaned name
	 * shorter than 2 characters returns before any column is added. For each row the model
	 * computes a base static at the point's easting and northing. The elevation passed is
	 * Elevation minus PointDepth, or Elevation alone when there is no PointDepth column. The
	 * stack-pick and residual terms are then added to that base.
	 */
	protected void computeStatics(HashMap_Integers<FwiModel.Element> hash, Table_Abstract table, String idname,
			boolean updateHistory)
		{
		try
			{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			FwiModel model = p.getFwi3D();
			if (model == null)
				{
				return;
				}
			
			this.m_staticsColName = this.m_txtStaticsName.getText();
			this.m_staticsColName = Tools_Strings.removeCrap(this.m_staticsColName, true);
			if (this.m_staticsColName.length() < 2)
				{
				return;
				}
			
			this.m_staticsColName = "STATICS_" + this.m_staticsColName;
			
			boolean includeStackPick = this.m_chkStackPick.isSelected();
			double stackPickScalar = Tools_Widget.extractDouble(this.m_txtStackPickMult, 1.0, -10, 10);
			double residualScalar = Tools_Widget.extractDouble(this.m_txtResidCorrMult, 1.0, -10, 10);
			boolean includeResidual = this.m_chkApplyResidual.isSelected();
			boolean flatInt = this.m_radIntElev.isSelected();
			double fixedElev = Tools_Widget.extractDouble(this.m_txtIntDatumElev, 0.0, -30000, 30000);
			// This depth is used only in depth mode, where it is read from the field; in elevation
			// mode it merely shows in nothing.
			double depth = 100.0;
			
			if (!flatInt)
				{
				depth = Tools_Widget.extractDouble(this.m_txtIntDatumDepth, 100, 1.0, 30000);
				}
			
			double finalDatum = Tools_Widget.extractDouble(this.m_txtFinalDatumElev, 0.0, -30000, 30000);
			double repVel = Tools_Widget.extractDouble(this.m_txtRepVel, 1000.0, 100.0, 30000);
			
			int indexStatics = table.column_append(this.m_staticsColName, DataType.Double);
			int indexID = table.column_indexOfColumn(idname);
			int indexStackPick = table.column_indexOfColumn("Tomo3D_StackPickTime");
			int indexX = table.column_indexOfColumn("Easting");
			int indexY = table.column_indexOfColumn("Northing");
			int indexZ = table.column_indexOfColumn("Elevation");
			// A negative sentinel means the table has no PointDepth column, so d stays 0 in every
			// row.
			int indexD = -9999;
			
			if (table.column_exists("PointDepth"))
				{
				indexD = table.column_indexOfColumn("PointDepth");
				}
			
			for (int n = 0; n < table.row_count(); n++)
				{
				double x = table.getDouble(n, indexX);
				double y = table.getDouble(n, indexY);
				double z = table.getDouble(n, indexZ);
				double d = 0;
				if (indexD >= 0)
					{
					d = table.getDouble(n, indexD);
					}
				
				int id = table.getInt(n, indexID);
				
				// In elevation mode the intermediate datum is the same for every row. In depth
				// mode it follows the surface: Elevation 1500 with depth 400 gives 1100.
				double intDatum = fixedElev;
				if (!flatInt)
					{
					intDatum = z - depth;
					}
				
				// The result is read back from model.Statics after the call, so the read must
				// immediately follow computeStatics for the same row.
				model.computeStatics(x, y, z - d, intDatum, finalDatum, repVel);
				double statics = model.Statics;
				
				// The stored stack pick time is scaled before adding, so a time of 4.0 with
				// multiplier 0.5 adds 2.0.
				if (includeStackPick)
					{
					double shift = stackPickScalar * table.getDouble(n, indexStackPick);
					statics += shift;
					}
				
				// The residual is added only when the row's ID is a key of the given element map;
				// other rows keep the statics without it.
				if (includeResidual && hash.containsKey(id))
					{
					FwiModel.Element e;
					e = hash.get(id);
					statics += (residualScalar * e.Residual);
					}
				
				table.putDouble(n, indexStatics, statics);
				}
			
			// The whole column is written to the geometry database once, after every row has been
			// filled.
			p.geometryDatabase().writeColumnContentsToDatabase(table, this.m_staticsColName);
			
			// History writing has its own try, so a failure there only prints a stack trace while
			// the computed column stays written.
			if (updateHistory)
				{
				try
					{
					model.getHistory().addWithTime("Compute statics:");
					model.getHistory().add("Column name = " + this.m_staticsColName);
					
					if (includeResidual)
						{
						model.getHistory().add("Residual term included, scalar = " + Double.toString(residualScalar));
						}
					
					if (this.m_chkZeroMean.isSelected())
						{
						model.getHistory().add("Converted to zero mean");
						}
					
					if (flatInt)
						{
						model.getHistory().add("Flat intermediate datum, elevation = " + Double.toString(fixedElev));
						}
					else
						{
						model.getHistory().add("Intermediate datum at depth = " + Double.toString(depth));
						}
					
					model.getHistory().add("Final datum = " + Double.toString(finalDatum));
					model.getHistory().add("Replacment velocity = " + Double.toString(repVel));
					model.getHistory().save();
					}
				catch (Exception ex)
					{
					ex.printStackTrace();
					}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Sends each event to its handler by comparing the source and returns after the first match.
	 * Both radio buttons apply the same enabling rule, because a click on one changes the other's
	 * selection as well.
	 */
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			RefractionStaticsProject.singleton();
			
			if (e.getSource() == this.m_btnReloadHistory)
				{
				this.reloadHistory();
				return;
				}
			
			if (e.getSource() == this.m_btnSetWeatheringVelocity)
				{
				this.computeV0();
				return;
				}
			
			if (e.getSource() == this.m_btnStatics)
				{
				this.computeStatics();
				return;
				}
			
			if (e.getSource() == this.m_radIntDepth)
				{
				this.m_txtIntDatumElev.setEnabled(this.m_radIntElev.isSelected());
				this.m_txtIntDatumDepth.setEnabled(this.m_radIntDepth.isSelected());
				return;
				}
			
			if (e.getSource() == this.m_radIntElev)
				{
				this.m_txtIntDatumElev.setEnabled(this.m_radIntElev.isSelected());
				this.m_txtIntDatumDepth.setEnabled(this.m_radIntDepth.isSelected());
				return;
				}
			
			if (e.getSource() == this.m_btnCreateNew)
				{
				this.createNewModel();
				return;
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * Popup-menu events have no effect in this widget.
	 */
	public void handlePopupMenuButton(PopupMenuButton button, String text)
		{
		}
	
	/**
	 * Item events on the outer widget have no effect; combo changes arrive through
	 * handleGenericObjectListener instead.
	 */
	public void itemStateChanged(ItemEvent e)
		{
		}
	
	/**
	 * Messenger messages have no effect here, although the constructor registers for them.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
		{
		}
	
	/**
	 * Clears the profile display first, so an old profile disappears even when the project has no
	 * 3D eikonal model. The profile is taken from the project's TomoEikonal3D model, not from the
	 * FWI model. The shot is fired at the start point's interpolated elevation and the path is
	 * traced to the end point's elevation.
	 */
	protected void loadMapProfile()
		{
		try
			{
			this.m_profileDisplayWidget.clear();
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			TomoEikonal3D model = p.getEikonal3D();
			if (model == null)
				{
				return;
				}
			
			double x1 = this.m_profileLineUEC.StartWorldX;
			double y1 = this.m_profileLineUEC.StartWorldY;
			double x2 = this.m_profileLineUEC.EndWorldX;
			double y2 = this.m_profileLineUEC.EndWorldY;
			model.setWorldLocation(x1, y1, true, true);
			// The elevation is read right after each setWorldLocation, because the second call
			// overwrites InterpolatedElevation.
			double z1 = model.InterpolatedElevation;
			model.setWorldLocation(x2, y2, true, true);
			double z2 = model.InterpolatedElevation;
			
			TomoEikonal3DProfile profile = model.createNewProfile();
			model.populateProfile(profile, x1, y1, x2, y2);
			profile.fireShot((float) z1);
			profile.accuratePath_SetReceiver((float) z2, 1000.0f);
			// The same profile is drawn in both panels with the codes 1000 and 1002, and the two
			// panels are labelled Velocity and Node sampling.
			this.m_profileDisplayWidget.mainWidget(0).addPaintable(profile, 1000);
			this.m_profileDisplayWidget.mainWidget(1).addPaintable(profile, 1002);
			this.m_profileDisplayWidget.setColorLabel(0, "Velocity");
			this.m_profileDisplayWidget.setColorLabel(1, "Node sampling");
			this.m_profileDisplayWidget.setTransform(Java2D_Transform.Technique.Normal);
			this.m_profileDisplayWidget.unzoom();
			// The small map is repainted so the drawn line stays visible next to the new profile.
			this.m_smallMapWidget.CompositeWidget.mainWidget().repaint();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	/**
	 * A line event loads the profile and then returns at the next check, because the line consumer
	 * is not the model combo. A model-combo event loads the model unless the guard flag is set.
	 * Any other sender, such as the pick combo, is ignored.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try
			{
			if (sender == this.m_profileLineUEC)
				{
				this.loadMapProfile();
				}
			
			if (sender != this.m_modelCombo)
				{
				return;
				}
			
			if (!this.m_ignoreModelCombo)
				{
				this.loadModel();
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		
		}
	
	}
