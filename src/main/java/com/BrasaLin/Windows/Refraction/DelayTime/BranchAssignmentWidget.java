/*
 * Builds a Swing editor for refraction branch assignments. The user picks a location on a
 * shot/receiver basemap, and the widget loads a gather there: a CMP bin, a precomputed sparse
 * gather or the nearest shot. The gather is shown as first-break picks or as trace wiggles against
 * offset, and the user drags out an offset and time range per refractor, which is stored in the
 * shared BranchAssignment model. Every listener callback funnels into the same steps: shiftPicks
 * rebuilds the displayed values from the loaded ensemble with optional linear moveout and
 * delay-time shifts, reloadBranchPlot redraws the offset-time plot, reloadMapPlot redraws the
 * basemap, and loadMapPlot refreshes the attribute maps. handleStuffModified runs these in a fixed
 * order after any edit. Axis locks and LMO settings are read from an XML file in the project
 * folder and written back by saveParameters.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.Action_ComputeMoveoutTrends;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_BranchPickLocations;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_BranchPickCollections;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleHeaderCrossplot;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_RangeExpander;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Branch;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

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
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements several listener interfaces so that every control, every user-event consumer and the
 * scanner's progress callbacks report back to this one object. Each handler tells events apart by
 * comparing the source with the stored fields, so any new control must be kept in a field to be
 * recognised.
 */
public class BranchAssignmentWidget extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener,
		ActionListener, ListSelectionListener, ItemListener, ITraceTableScannerMonitor
{

	// BASEMAP ************************************
	protected Java2D_SimpleComposite	m_basemapWidget		= new Java2D_SimpleComposite(false);
	/**
	 * Colour attribute for the basemap. reloadColumns puts "Gray" at index 0, which reloadMapPlot
	 * treats as fixed light-gray symbols; any other entry names a column looked up separately in
	 * the shot and receiver tables.
	 */
	protected ComboStringListWrapper	m_cCombo			= new ComboStringListWrapper();
	/**
	 * Separation value passed to selectLocation_Coords on every map click; each click handler
	 * parses it with fallback 2000 and limits 25 to 20000.
	 */
	protected JTextField				m_txtMinSeparation	= new JTextField("2000");

	// BRANCH PICKER WIDGET ***********************
	protected Java2D_SimpleComposite	m_branchWidget	= new Java2D_SimpleComposite(false);
	/**
	 * Optional fixed offset (x) and time (y) ranges for the branch plot, restored from and saved
	 * under "OffsetAxis" and "TimeAxis" in the parameter tree.
	 */
	protected Java2D_AxisLocker			m_axisLockerOffset;
	protected Java2D_AxisLocker			m_axisLockerTime;
	/**
	 * Removes every branch location through m_branchAssignment.removeAll and then redraws.
	 */
	protected JButton					m_clearButton;
	/**
	 * Raised while a key press moves the branch list selection, so valueChanged returns early
	 * instead of running handleStuffModified a second time.
	 */
	protected boolean					m_bIgnoreList	= false;

	/**
	 * Holds five entries; valueChanged maps selected index i to refractor i + 1.
	 */
	protected JList<String>				m_branchList	= new JList<String>();
	protected DefaultListModel<String>	m_branchModel	= new DefaultListModel<String>();
	/**
	 * When checked, shiftPicks keeps a separate LMO velocity for each refractor in m_lmoVel, and
	 * resetLMOVel puts that velocity back on the slider when the refractor changes by key press.
	 */
	protected JCheckBox					m_chkTrackLMO	= new JCheckBox("Set LMO velocity using branch number");
	/**
	 * Index 0 applies no delay-time shift, index 1 shifts each trace by the branch assigned to it,
	 * and indices 2 to 6 shift all traces by branch index - 1. For example, index 4 uses branch 3.
	 */
	protected JComboBox<String>			m_comboDelayTimeShifts	= new JComboBox<String>();
	/**
	 * LMO velocity remembered per refractor, indexed by refractor number.
	 * createAdditionalOptionsWidget fills it with -9999, and shiftPicks overwrites any entry below
	 * 10 with the slider value.
	 */
	protected double[]					m_lmoVel		= new double[20];
	/**
	 * Two choices whose index maps to InverseSquare (0) or InverseFourth (1) in
	 * handleGenericObjectListener.
	 */
	protected RadioPanel				m_radioInterpMethod;

	protected JButton					m_btnSetAllOffset;
	protected JButton					m_btnCopyFirstToSecond;
	protected JButton					m_btnImportFirstFromAnotherVersion;

	/**
	 * These four are created only in createTraceLeftWidget, so in Picks mode they stay null;
	 * shiftPicks checks m_sequence before using it.
	 */
	protected BitmapCardWidget			m_bitmapCardWidget;
	protected Sequence_MainWidget		m_workerWidget;
	protected Java2D_EnsembleDisplayOptionsWidget	m_wiggleOptionsWidget;
	protected EnsembleWorker_Sequence	m_sequence;

	public enum PlotType
	{
		Picks, Traces
	}

	/**
	 * Set once in the constructor. It chooses between the pick crossplot and the wiggle display,
	 * which map-click handler runs, and whether gathers land in m_ensemble or m_inputEnsemble.
	 */
	protected PlotType					m_plotType		= PlotType.Picks;

	/**
	 * Velocity for linear moveout. Its check box turns the correction on, and its value is the
	 * velocity in the shift 1000 * offset / velocity.
	 */
	protected SliderWidget				m_lmoSlider;
	
	/**
	 * The selected index is passed as the bin radius. Index 0 is one bin and index n is labelled
	 * (2n+1) bins, so index 2 reads "5 x 5 bins" in 3D.
	 */
	protected JComboBox<String>			m_radiusCombo	= new JComboBox<String>();
	/**
	 * Lists the pick header columns; the selected name becomes m_pickName.
	 */
	protected ComboStringListWrapper	m_pickVersionCombo;
	protected LinearLayoutWidget		m_pickVersionWidget;

	protected JComboBox<String>			m_fromBranchCombo	= new JComboBox<String>();
	protected JComboBox<String>			m_toBranchCombo		= new JComboBox<String>();

	protected JButton					m_btnReassign;

	protected JButton					m_launchMoveoutButton;
	/**
	 * Spacing text handed unparsed to the moveout action as its "Spacing" value.
	 */
	protected JTextField				m_moveSizeText		= new JTextField("1000");

	/**
	 * Pick acceptance radius. getKillRadius parses it with fallback 20 and limits 5 to 1000 and
	 * copies it to both the drag consumer and the model.
	 */
	protected JTextField				m_killRadiusText	= new JTextField("140");
	protected JCheckBox					m_showKillRadiusCheck	= new JCheckBox("Display");


	// map!
	protected BranchAssignment				m_branchAssignment;
	
	/**
	 * Both are rebuilt by reloadMapPlot. Each stays null when a colour column is chosen that its
	 * table lacks, and then that table is not drawn.
	 */
	protected Java2D_Paintable_Table	m_shotPaintable			= null;
	protected Java2D_Paintable_Table	m_receiverPaintable		= null;
	/**
	 * Map event consumers are created in createMapWidget and attached in reloadMapPlot; left click
	 * adds or selects a location and the key consumer handles removal.
	 */
	protected Java2D_UserEventConsumer_ButtonPressed	m_leftClickUEC;
	protected Java2D_UserEventConsumer_KeyPressed		m_mapKeyUEC;
	protected Java2D_UserEventConsumer_MouseMove		m_mapMouseMoveUEC;

	/**
	 * Header column that holds the raw pick times. The constructor sets it to "FBP_User" and the
	 * pick version combo changes it.
	 */
	protected String					m_pickName		= "";
	/**
	 * Float header column that shiftPicks writes and that the pick crossplot uses as its y axis.
	 */
	protected String					m_shiftName		= "ShiftedPick";
	/**
	 * The gather that is displayed. In Traces mode shiftPicks rebuilds it from m_inputEnsemble,
	 * and a processing sequence may replace the object.
	 */
	protected Ensemble					m_ensemble		= new Ensemble();
	/**
	 * Raw gather loaded by Traces-mode clicks and sparse stepping. It is kept unshifted so that
	 * each shiftPicks can apply shifts again from scratch.
	 */
	protected Ensemble					m_inputEnsemble	= new Ensemble();

	protected Java2D_Paintable_Ensemble_Wiggles		m_paintableTraces	= new Java2D_Paintable_Ensemble_Wiggles();
	protected Java2D_Paintable_EnsembleHeaderCrossplot	m_paintablePicks	= new Java2D_Paintable_EnsembleHeaderCrossplot();
	protected Java2D_Paintable_RangeExpander			m_pickExpander		= new Java2D_Paintable_RangeExpander();
	/**
	 * Drag tool on the branch plot. Its Refractor, MinOff/MaxOff and MinTime/MaxTime feed
	 * setBranch once a drag completes.
	 */
	protected Java2D_UserEventConsumer_Branch			m_branchUEC			= new Java2D_UserEventConsumer_Branch();
	/**
	 * Key consumer on the branch plot: keys for refractors 1 to 5, space, and left and right
	 * arrows.
	 */
	protected Java2D_UserEventConsumer_KeyPressed		m_branchKeyUEC		= new Java2D_UserEventConsumer_KeyPressed();


	/**
	 * Settings persisted between sessions; m_parameterFileName is fixed in the constructor and
	 * reused by saveParameters.
	 */
	protected ParameterTree m_parameterTree = new ParameterTree();
	protected String m_parameterFileName;
	/**
	 * Order matters here. The parameter tree is read first because createRightWidget seeds the
	 * slider and axis lockers from it. m_branchAssignment must be set before createLeftWidget,
	 * which uses it in createAdditionalOptionsWidget. The right pane is built first so that
	 * m_listButtonReload exists for the final map loop.
	 */
	public BranchAssignmentWidget(BranchAssignment ba, PlotType plotType)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// Settings file sits in the project folder, so each project keeps its own display
			// options.
			m_parameterFileName = RefractionStaticsProject.singleton().projectPath() + "/" + "BranchAssignmentOptions.xml";
			m_parameterTree.read(m_parameterFileName);

			m_plotType = plotType;
			m_branchAssignment = ba;
			// Default pick column until the user picks another version in the combo.
			m_pickName = "FBP_User";

			// Wiggles are positioned along x by the "Offset" trace header, matching the offset
			// axis of the pick crossplot.
			m_paintableTraces.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
			m_paintableTraces.setAxisTableColumn("Trace", "Offset");
			m_paintableTraces.WiggleOverlap = 3.0f;
			m_paintableTraces.ApplyClipping = true;
			m_paintableTraces.PositiveColor = Color.LIGHT_GRAY;
	
			setRightComponent(createRightWidget());
			// Picks mode gets the plain pick and map panel, while Traces mode wraps the same panel
			// in cards alongside the processing sequence and wiggle options.
			if (plotType == PlotType.Picks)
				setLeftComponent(createLeftWidget());
			else
			{
				setLeftComponent(createTraceLeftWidget());
			}
			
			// The colour combo is filled before the first basemap draw because reloadMapPlot reads
			// its selected index.
			reloadColumns();
			reloadMapPlot(false);
			// Draws each attribute map once, after the basemap has been set up.
			for (int n = 0; n < m_listButtonReload.size(); n++)
				loadMapPlot(n);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Fills the colour combo with the union of receiver and shot column names. Names are compared
	 * ignoring case, so a shot column that differs from a receiver column only in case is not
	 * added twice. For example, receiver [X, Elev] and shot [elev, Depth] give [X, Elev, Depth],
	 * which sorts to [Depth, Elev, X] before "Gray" goes in front.
	 */
	protected void reloadColumns()
	{
		try
		{
			m_cCombo.removeAllItems();

			ArrayList<String> unionColList = new ArrayList<String>();
			ArrayList<String> recColList = database().listOfColumnNames("Receiver");
			ArrayList<String> shotColList = database().listOfColumnNames("Shot");

			for (String s : recColList)
			{
				unionColList.add(s);
			}
			for (String s : shotColList)
			{
				boolean ok = false;
				// The OR accumulates over the whole list, so ok ends true if any existing name
				// matches, whatever its position.
				for (String s2 : unionColList)
					ok = (ok || s2.equalsIgnoreCase(s));

				if (!ok)
					unionColList.add(s);
			}
			// Sorting happens before "Gray" is inserted so that it always stays at index 0, which
			// reloadMapPlot reads as no colour attribute.
			Collections.sort(unionColList);

			unionColList.add(0,"Gray");
			m_cCombo.setStringArray(unionColList);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Each list holds five entries, one per refractor in order, so index n belongs to refractor n
	 * + 1. actionPerformed and populateTextFields rely on this.
	 */
	protected ArrayList<JTextField> m_arrayMinOffsetText = new ArrayList<JTextField>();
	protected ArrayList<JTextField> m_arrayMaxOffsetText = new ArrayList<JTextField>();
	protected ArrayList<JButton> m_arrayClearButton = new ArrayList<JButton>();
	protected MultiTextDialog m_offsetDialog;
	/**
	 * Builds the right pane. The top rows hold the LMO slider, the axis lockers, the branch
	 * selector and a five-column grid of min/max offset fields with Clear buttons. Below them is
	 * the branch plot, and a splitter puts the attribute maps to its right. Returns null after
	 * logging if construction fails.
	 */
	protected JComponent createRightWidget()
	{
		try
		{
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget top1 = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			{
				m_axisLockerOffset = new Java2D_AxisLocker("Lock offset axis", "Lock offset axis");
				m_axisLockerOffset.listener().addListener(this);
				m_axisLockerOffset.setParentParameterTree(m_parameterTree, "OffsetAxis");
				
				m_axisLockerTime = new Java2D_AxisLocker("Lock time axis", "Lock time axis");
				m_axisLockerTime.listener().addListener(this);
				m_axisLockerTime.setParentParameterTree(m_parameterTree, "TimeAxis");

				m_lmoSlider = new SliderWidget(this, "Apply linear moveout - HIGHLY RECOMMENDED",
												"Linear moveout correction", 0, 1000.0 * 3.0, 1000.0, 1000.0 * 22.0);
				// Stored values win over the slider's constructor values; LMO is off and the
				// velocity is 3000 when the file has no entry.
				m_lmoSlider.setCheckSelected(m_parameterTree.bool_get("LmoOn", false));
				m_lmoSlider.setDoubleValue(m_parameterTree.double_get("LmoVel", 3000.0));


				top1.addComponent(m_lmoSlider, 6);
				top1.addComponent(m_axisLockerOffset, 0);
				top1.addComponent(m_axisLockerTime, 0);
			}
			
			LinearLayoutWidget top2 = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			{
				
				// Five entries, matching the five grid columns and the five refractor keys handled
				// in handleGenericObjectListener.
				for (int n = 1; n <= 5; n++)
					m_branchModel.addElement("Define branch " + Integer.toString(n));

				m_branchList.setModel(m_branchModel);
				LinearLayoutWidget sub = top2.createVertical(0, "Select branch", 10);
				sub.addComponent(m_branchList, 10);
				// The first branch is selected before the listener is attached, so this initial
				// selection does not trigger valueChanged.
				m_branchList.setSelectedIndex(0);
				m_branchList.addListSelectionListener(this);

				GridLayoutWidget grid = top2.createGridLayoutWidget(0, "Offset ranges of current branch location", 20);
				{
					int row = 0;
					int num = 5;
					for (int n = 1; n <= num; n++)
					{
						grid.addComponent(new JLabel("Refractor " + Integer.toString(n)), row, n-1, 1.0, 10.0);
					}

					row++;
					for (int n = 1; n <= num; n++)
					{
						JTextField txt = new JTextField("");
						grid.addComponent(txt, row, n-1, 1.0, 10.0);
						m_arrayMinOffsetText.add(txt);
						// Pressing Enter in a field fires actionPerformed, which calls
						// updateOffsets for that column's refractor.
						txt.addActionListener(this);
					}
					
					row++;
					for (int n = 1; n <= num; n++)
					{
						JTextField txt = new JTextField("");
						grid.addComponent(txt, row, n - 1, 1.0, 10.0);
						m_arrayMaxOffsetText.add(txt);
						txt.addActionListener(this);
					}
					
					row++;
					for (int n = 1; n <= num; n++)
					{
						JButton btn = new JButton("Clear");
						grid.addComponent(btn, row, n - 1, 1.0, 10.0);
						m_arrayClearButton.add(btn);
						// Each Clear button removes its refractor's entries at the current
						// location through clearBranchEntry.
						btn.addActionListener(this);
					}
				}
			}

			Tools_FontChanger.changeSizeOfFont(top1, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(top2, -2, null, true);
			
			m_branchWidget.setAxesVisible(true, true);
			m_branchWidget.setColorScaleVisible(false);
			// The branch plot's consumers report here; reloadBranchPlot attaches them to the
			// widget only once a gather is loaded.
			m_branchUEC.addListener(this);
			m_branchKeyUEC.addListener(this);

			main.addComponent(m_branchWidget, 10);
			
			splitter.setLeftComponent(main);
			splitter.setRightComponent(createMapWidgets());

			splitter.setOneTouchExpandable(true);
			// A resize weight of 1.0 gives all extra width to the left side, the branch plot,
			// while the maps keep their size.
			splitter.setResizeWeight(1.0);
	
			return splitter;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Blanks and disables all ten offset fields, then refills and enables only the refractors that
	 * have an entry at the current location. Offsets are cast to int, so a minimum of 1200.7 shows
	 * as "1200". Entries with Refractor below 1 are skipped.
	 */
	protected void populateTextFields()
	{
		try
		{
			BranchAssignment.Location loc = m_branchAssignment.currentLocation();
			for (JTextField txt : m_arrayMinOffsetText)
			{
				txt.setText("");
				txt.setEnabled(false);
			}

			for (JTextField txt : m_arrayMaxOffsetText)
			{
				txt.setText("");
				txt.setEnabled(false);
			}

			// With no current location every field stays blank and disabled, so no offset edit can
			// be typed in.
			if (loc == null)
				return;

			for (BranchAssignment.Entry entry : loc.EntryList)
			{
				if (entry.Refractor >= 1)
				{
					JTextField txt = m_arrayMinOffsetText.get(entry.Refractor - 1);
					txt.setText(Integer.toString((int) entry.MinimumOffset));
					txt.setEnabled(true);
					txt = m_arrayMaxOffsetText.get(entry.Refractor - 1);
					txt.setText(Integer.toString((int) entry.MaximumOffset));
					txt.setEnabled(true);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The full refresh after an edit runs in this order: branch plot, basemap, offset fields,
	 * attribute maps. lockMapAxes keeps the current basemap viewport instead of refitting it.
	 */
	public void handleStuffModified(boolean lockMapAxes)
	{
		try
		{
			reloadBranchPlot();
			reloadMapPlot(lockMapAxes);
			populateTextFields();
			for (int n = 0; n < m_listButtonReload.size(); n++) loadMapPlot(n);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The dialog is created once and reused, so it shows the last values entered; on first use it
	 * starts at branch 1 with range 1000 to 3000. Cancelling leaves the model untouched.
	 */
	protected void updateAllOffset()
	{
		try
		{
			if (m_offsetDialog == null)
			{
				m_offsetDialog = new MultiTextDialog(null, "", "Branch number", "Minimum offset", "Maximum offset");
				m_offsetDialog.setText(0, "1");
				m_offsetDialog.setText(1, "1000");
				m_offsetDialog.setText(2, "3000");
			}
			
			m_offsetDialog.showDialog("Reset offsets");
			if (!m_offsetDialog.OK)
				return;
			
			int b = m_offsetDialog.getInt(0, 1, 1, 10);
			double min = m_offsetDialog.getDouble(1, 1000.0, 0.0, 100000.0);
			// The bounds passed for the maximum start at min + 10, tying them to the minimum just
			// read.
			double max = m_offsetDialog.getDouble(2, 1000.0, min + 10.0, 100000.0);
			m_branchAssignment.setBranchOffset(b, min, max);
			handleStuffModified(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads both offset fields of one refractor and resets every matching entry at the current
	 * location. The current offsets are passed as fallbacks, and the bounds for the maximum start
	 * at min + 1. Both the min and the max field call this, so pressing Enter in either one
	 * applies both values.
	 */
	protected void updateOffsets(int branch)
	{
		try
		{
			BranchAssignment.Location loc = m_branchAssignment.currentLocation();
			if (loc == null)
				return;

			for (int n = loc.EntryList.size() - 1; n >= 0; n--)
			{
				BranchAssignment.Entry entry = loc.EntryList.get(n);
				if (entry.Refractor == branch)
				{
					double currMin = entry.MinimumOffset;
					double currMax = entry.MaximumOffset;
					JTextField txtMin = m_arrayMinOffsetText.get(branch - 1);
					JTextField txtMax = m_arrayMaxOffsetText.get(branch - 1);
					double min = Tools_Widget.extractDouble(txtMin, currMin, 1.0, 100000.0);
					double max = Tools_Widget.extractDouble(txtMax, currMax, min + 1.0, 100000.0);
					entry.resetOffsets(min, max);
				}
			}

			handleStuffModified(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Variant that updates only the maximum offset of matching entries from that refractor's max
	 * field, then does the full refresh.
	 */
	protected void updateMaxOffset(int branch)
	{
		try
		{
			BranchAssignment.Location loc = m_branchAssignment.currentLocation();
			if (loc == null)
				return;

			for (int n = loc.EntryList.size() - 1; n >= 0; n--)
			{
				BranchAssignment.Entry entry = loc.EntryList.get(n);
				if (entry.Refractor == branch)
				{
					double curr = entry.MaximumOffset;
					JTextField txt = m_arrayMaxOffsetText.get(branch - 1);
					double v = Tools_Widget.extractDouble(txt, curr, 1.0, 100000.0);
					entry.resetMaximumOffset(v);
				}
			}

			handleStuffModified(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Variant that updates only the minimum offset of matching entries from that refractor's min
	 * field, then does the full refresh.
	 */
	protected void updateMinOffset(int branch)
	{
		try
		{
			BranchAssignment.Location loc = m_branchAssignment.currentLocation();
			if (loc == null)
				return;

			for (int n = loc.EntryList.size() - 1; n >= 0; n--)
			{
				BranchAssignment.Entry entry = loc.EntryList.get(n);
				if (entry.Refractor == branch)
				{
					double curr = entry.MinimumOffset;
					JTextField txt = m_arrayMinOffsetText.get(branch - 1);
					double v = Tools_Widget.extractDouble(txt, curr, 1.0, 100000.0);
					entry.resetMinimumOffset(v);
				}
			}

			handleStuffModified(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Removes every entry for the refractor at the current location. The loop walks backward so
	 * that each removal does not shift entries not yet visited.
	 */
	protected void clearBranchEntry(int branch)
	{
		try
		{
			BranchAssignment.Location loc = m_branchAssignment.currentLocation();
			if (loc == null)
				return;

			for (int n = loc.EntryList.size() - 1; n >= 0; n--)
			{
				BranchAssignment.Entry entry = loc.EntryList.get(n);
				if (entry.Refractor == branch)
				{
					loc.EntryList.remove(n);
				}
			}
			// true keeps the basemap viewport, so clearing a branch does not rezoom the map.
			handleStuffModified(true);


		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// map plots
	protected JButton m_btnReloadAllMapPlots = new JButton("Reload all plots");
	/**
	 * Parallel lists with one element per attribute map; index n in every list belongs to the same
	 * map panel.
	 */
	protected ArrayList<JComboBox<String>> m_listComboBranch = new ArrayList<JComboBox<String>>();
	protected ArrayList<JComboBox<String>> m_listComboDisplay = new ArrayList<JComboBox<String>>();
	protected ArrayList<JButton> m_listButtonReload = new ArrayList<JButton>();
	protected ArrayList<Java2D_SimpleComposite> m_listMapDisplay = new ArrayList<Java2D_SimpleComposite>();
	
	/**
	 * Builds a reload-all button and two attribute map panels, each with a branch combo (Branch 1
	 * to 10), a display combo and a Reload button. The default display is n % 5, so map 0 starts
	 * on minimum offset and map 1 on maximum offset.
	 */
	protected JComponent createMapWidgets()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			{
				main.addComponent(m_btnReloadAllMapPlots, 0);
				m_btnReloadAllMapPlots.addActionListener(this);

				for (int n = 0; n < 2; n++)
				{
					if (n >= 1)
						main.createGapLabel(10);

					LinearLayoutWidget sub = main.createVertical(0, null, 10);
					LinearLayoutWidget top = sub.createHorizontal(0, null, 0);
					{
						JButton btn = new JButton("Reload");
						btn.addActionListener(this);
						m_listButtonReload.add(btn);
	
						JComboBox<String> c1 = new JComboBox<String>();
						JComboBox<String> c2 = new JComboBox<String>();

						// Combo index b - 1 stands for branch b; loadMapPlot adds 1 back.
						for (int b = 1; b <= 10; b++)
							c1.addItem(String.format("Branch %d", b));

						c1.setSelectedIndex(0);

						c2.addItem("Minumum offset");
						c2.addItem("Maximum offset");
						c2.addItem("Offset range");
						c2.addItem("Velocity");
						c2.addItem("Delay time");
						c2.addItem("Interpolated V0");
						
						// Selecting before the item listeners are attached avoids a map load while
						// the maps do not exist yet.
						c2.setSelectedIndex(n % 5);

						m_listComboBranch.add(c1);
						m_listComboDisplay.add(c2);
						top.addComponent(c1, 10);
						top.addComponent(c2, 10);
						top.addComponent(btn, 0);
						c1.addItemListener(this);
						c2.addItemListener(this);
						Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
					}
	
					Java2D_SimpleComposite map = new Java2D_SimpleComposite(true);
					m_listMapDisplay.add(map);
					map.setAxesVisible(false,false);
					map.setScrollVisible(false, false);					
					sub.addComponent(map, 10);
				}
			}
			return main;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Maps the display combo index to a MapPlotType: 0 to 4 give min offset, max offset, offset
	 * range, velocity and delay time, and 5 gives interpolated V0 with the branch forced to 1. The
	 * map is always cleared first. When createPointArray returns null the panel stays empty but is
	 * still refitted.
	 */
	protected void loadMapPlot(int index)
	{
		try
		{
			Java2D_SimpleComposite map = m_listMapDisplay.get(index);
			map.mainWidget().clearPaintableList();

			// DelayTime is the default type for any index the checks below do not match.
			BranchAssignment.MapPlotType pt = BranchAssignment.MapPlotType.DelayTime;

			JComboBox<String> cmb = m_listComboDisplay.get(index);
			map.setColorTitle((String) cmb.getSelectedItem());

			int branch = 1 + m_listComboBranch.get(index).getSelectedIndex();

			if (cmb.getSelectedIndex() == 0)
				pt = BranchAssignment.MapPlotType.MinOffset;
			if (cmb.getSelectedIndex() == 1)
				pt = BranchAssignment.MapPlotType.MaxOffset;
			if (cmb.getSelectedIndex() == 2)
				pt = BranchAssignment.MapPlotType.OffsetRange;
			if (cmb.getSelectedIndex() == 3)
				pt = BranchAssignment.MapPlotType.Velocity;
			if (cmb.getSelectedIndex() == 4)
				pt = BranchAssignment.MapPlotType.DelayTime;;
			if (cmb.getSelectedIndex() == 5)
			{
				pt = BranchAssignment.MapPlotType.InterpolatedV0;
				branch = 1;
			}
			
			Java2D_PaintablePointArray ppa = m_branchAssignment.createPointArray(pt, branch);
			if (ppa != null)
			{
				map.mainWidget().addPaintable(ppa, 0);
				// The locations overlay is added only together with point data, so an empty map
				// shows no locations.
				map.mainWidget().addPaintable(m_branchAssignment, BranchAssignment.PlotType.Map.ordinal());
			}

			map.mainWidget().setRequireDisplay();
			// The basemap transform is set before mooz so the fit uses map-style scaling.
			map.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
			map.mainWidget().mooz();		
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Used in Traces mode. It puts the normal pick and map panel on one card and adds a
	 * processing-sequence card and a wiggle display card. Registering as a sequence listener makes
	 * sequence edits reshift and redraw the traces.
	 */
	protected JComponent createTraceLeftWidget()
	{
		try
		{
			m_bitmapCardWidget = new BitmapCardWidget();
			m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, createLeftWidget(), "Basemap");
			m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Display options");
			m_wiggleOptionsWidget.listener().addListener(this);
			m_wiggleOptionsWidget.setFill(false, true);
			m_wiggleOptionsWidget.setNoOverlap();
			LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
			{
				w.addComponent(m_wiggleOptionsWidget, 0);
				w.addStretch(10);
			}
			
			m_workerWidget = new Sequence_MainWidget("Branch_Trace", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_sequence = m_workerWidget.sequence();
			m_sequence.addListener(this);
			
			m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
			m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, w, "Display options");
			m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));
			Tools_FontChanger.changeSizeOfFont(m_workerWidget, 2);
			return m_bitmapCardWidget;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	/**
	 * Parsed by precompute with fallbacks 5000 and 300.
	 */
	protected JTextField	m_textPrecomputeSpacing	= new JTextField("5000");
	protected JTextField	m_textPrecomputeRadius	= new JTextField("300");
	protected JButton		m_btnPrecompute;
	protected JButton		m_btnPrecomputeClear;
	protected JProgressBar	m_progressPrecompute	= new JProgressBar();

	/**
	 * Placed in one ButtonGroup, so exactly one gather source is active. The sparse choice refers
	 * to precomputed pick gathers in Picks mode and to the project's sparse CMP gathers in Traces
	 * mode.
	 */
	protected JRadioButton m_rad_sparse = new JRadioButton("Use precomputed sparse CMP gathers");
	protected JRadioButton m_rad_cmp    = new JRadioButton("Use standard CMP gathers");
	protected JRadioButton m_rad_shot   = new JRadioButton("Use shot gathers");
	protected ButtonGroup  m_group      = new ButtonGroup();
	protected JTabbedPane  m_leftTabs = new JTabbedPane();

	/**
	 * Traces mode only: when checked, shiftPicks applies the interactive delay-time model for
	 * branch (combo index + 1) instead of LMO and delay-time shifts.
	 */
	protected JCheckBox m_chk_apply_current_model;
	protected JComboBox m_combo_current_model_branch;
	

	/**
	 * Builds the "Additional" tab: copy and set-offset buttons, the delay-time shift choice, LMO
	 * tracking and the pick acceptance radius. It also seeds m_lmoVel with -9999, so the first
	 * shiftPicks fills every entry from the slider because -9999 is below 10.
	 */
	protected JComponent createAdditionalOptionsWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			m_btnCopyFirstToSecond = main.createButton("Copy first branch to second branch", this, 0);
			m_btnSetAllOffset = main.createButton("Set offset range for a given branch", this, 0);

			LinearLayoutWidget temp = main.createVertical(0, "Additional options", 0);
			{
				m_comboDelayTimeShifts.addItem("Do not apply delay time shifts");
				m_comboDelayTimeShifts.addItem("Shift using appropriate branch");
				m_comboDelayTimeShifts.addItem("Shift all using branch 1 delay times");
				m_comboDelayTimeShifts.addItem("Shift all using branch 2 delay times");
				m_comboDelayTimeShifts.addItem("Shift all using branch 3 delay times");
				m_comboDelayTimeShifts.addItem("Shift all using branch 4 delay times");
				m_comboDelayTimeShifts.addItem("Shift all using branch 5 delay times");
				m_comboDelayTimeShifts.addItemListener(this);
				temp.addComponent(m_comboDelayTimeShifts, 0);
				temp.addComponent(m_chkTrackLMO, 0);
				m_chkTrackLMO.addActionListener(this);

				for (int n = 0; n < m_lmoVel.length; n++)
					m_lmoVel[n] = -9999.0;
			
				temp = main.createVertical(1, "Pick acceptance radius, milliseconds", 0);

				String s = "<HTML>The \"acceptance zone\" may be used to kill bad picks</HTML>";
				temp.addComponent(new JLabel(s), 0);
				temp.addHorzPair(m_killRadiusText, 8, m_showKillRadiusCheck, 1);
				m_killRadiusText.addActionListener(this);
				m_showKillRadiusCheck.addActionListener(this);
				m_showKillRadiusCheck.setSelected(true);
				// The model's radius is set to 140 to match the field's default text, then the
				// check box takes its state from the model's flag, overriding the
				// setSelected(true) above.
				m_branchAssignment.setKillRadius(140.0);
				m_showKillRadiusCheck.setSelected(m_branchAssignment.getShowKillRadius());

				main.addStretch(10);
			}

			return main;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * The top of the splitter holds the gather and pick options and the bottom holds the basemap.
	 * The "Map" tab is index 0, which precompute and precomputeClear switch back to.
	 */
	protected JComponent createLeftWidget()
	{
		try
		{

			JSplitPane leftSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			leftSplitter.setMinimumSize(new Dimension(300, 300));
			leftSplitter.setPreferredSize(new Dimension(300, 300));
			leftSplitter.setTopComponent(createPickWidget());
			leftSplitter.setBottomComponent(createMapWidget());
			m_leftTabs = new JTabbedPane();
			{
				m_leftTabs.addTab("Map", null, leftSplitter, "Basemap");
				m_leftTabs.addTab("Additional", null, createAdditionalOptionsWidget(), "Additional options");
			}
			return m_leftTabs;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Builds the colour combo, the separation field, the basemap, the usage hints and the
	 * remove-all button. The three map event consumers are created here, and reloadMapPlot
	 * attaches them, so this must run before the first reloadMapPlot.
	 */
	protected JComponent createMapWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			{
				main.addHorzPair(new JLabel("Shot/receiver color"), 0, m_cCombo, 9);
				m_cCombo.listener().addListener(this);

				JLabel lbl = new JLabel("Minimum location separation (ft/m)");
				lbl.setForeground(Color.red);
				main.addHorzPair(lbl, 0, m_txtMinSeparation, 9);
				
				m_basemapWidget.setAxesVisible(false, false);
				m_basemapWidget.setColorScaleVisible(false);
				m_basemapWidget.setScrollVisible(true, true);
				
				main.addComponent(m_basemapWidget, 10);
				main.createLabel("Left-click to add/select branch location", 2, 0);
				main.createLabel("Press \"r\" to remove nearest branch location", 2, 0);

				LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
				{
					m_clearButton = sub.createButton("Remove all branch locations", this, 0);
					sub.addStretch(10);
				}
			
				m_mapMouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
				m_mapMouseMoveUEC.addListener(this);
				m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
				m_leftClickUEC.addListener(this);
				m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
				m_mapKeyUEC.addListener(this);
			}

			return main;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createInterpWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			return main;
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * Builds the panel for the moveout trend action. Spacing defaults to 5280 in feet projects and
	 * 1000 otherwise, and the button asks for confirmation in actionPerformed before anything is
	 * overwritten.
	 */
	protected JComponent createMoveoutWidget()
	{
		try
		{

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			{

				String s = "<HTML>";
				s += "The selected pick version may be used to compute moveout trend lines. ";
				s += "The operation will overwrite user-defined trend lines</HTML>";
				JLabel lbl = new JLabel(s);
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				lbl.setBackground(Color.white);
				main.addComponent(lbl, 0);
				main.createGapLabel(20);

				main.addComponent(new JLabel("Moveout location spacing (ft/m)"), 0);
				main.addComponent(m_moveSizeText, 0);
				main.createGapLabel(20);
				m_launchMoveoutButton = main.createButton("Begin trend line computation", this, 0);
				main.addStretch(10);

				if (RefractionStaticsProject.singleton().units_feet())
					m_moveSizeText.setText("5280");
				else
					m_moveSizeText.setText("1000");
			}

			return main;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Writes the axis locks, the LMO check state (only when the slider has a check box) and the
	 * LMO velocity to the same file the constructor read.
	 */
	public void saveParameters()
	{
		try
		{

			m_axisLockerOffset.saveParameters();
			m_axisLockerTime.saveParameters();
	
			if (m_lmoSlider.hasCheck())
				m_parameterTree.bool_put("LmoOn", m_lmoSlider.isCheckSelected());

			m_parameterTree.double_put("LmoVel", m_lmoSlider.getDoubleValue());

			m_parameterTree.save(m_parameterFileName);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Builds the gather-source radios, the precompute controls (Picks mode only), the bin count
	 * combo, the pick version combo, the interpolation choice and the current-model options. In
	 * Picks mode the sparse radio is tied to the precomputed pick collection read from disk here;
	 * otherwise it is tied to the project's sparse CMP gathers.
	 */
	protected JComponent createPickWidget()
	{
		try
		{
		
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();

			{
				LinearLayoutWidget gt = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 2, "Select type of gather type", 0);
				gt.addComponent(m_rad_sparse, 0);
				gt.addComponent(m_rad_cmp, 0);
				gt.addComponent(m_rad_shot, 0);

				boolean sparse_ok = (sparse.valid() && RefractionStaticsProject.singleton().dim3D());
				pickCollection().valid();
				
				m_group.add(m_rad_sparse);
				m_group.add(m_rad_cmp);
				m_group.add(m_rad_shot);
				if (m_plotType == PlotType.Picks)
				{
					m_rad_sparse.setText("Use precomputed pick gathers");
					GridLayoutWidget grid = main.createGridLayoutWidget(3, 0);
					{
						grid.addSimple(0, new JLabel("Spacing (ft/m)"), m_textPrecomputeSpacing);
						grid.addSimple(1, new JLabel("Radius (ft/m"), m_textPrecomputeRadius);
					}
	
					m_btnPrecompute = main.createButton("Create precomputed pick gathers", this, 0);
					m_btnPrecomputeClear = main.createButton("Remove all precomputed pick gathers", this, 0);
					main.addComponent(m_progressPrecompute, 0);
					m_progressPrecompute.setMinimum(0);
					m_progressPrecompute.setMaximum(1000);
					// The collection is read before its validity decides whether the sparse radio
					// can be chosen.
					pickCollection().read();
					m_rad_sparse.setSelected(pickCollection().valid());
					m_rad_sparse.setEnabled(pickCollection().valid());
				}
				else
				{
					m_rad_sparse.setSelected(sparse.valid());
					m_rad_sparse.setEnabled(sparse.valid());
				}

				// Shot gathers are selected whenever sparse is not, so the CMP radio never starts
				// selected.
				m_rad_shot.setSelected(!m_rad_sparse.isSelected());

				m_rad_sparse.addActionListener(this);
				m_rad_cmp.addActionListener(this);
				m_rad_shot.addActionListener(this);
			}
			
			LinearLayoutWidget first = main.createHorizontal(0, null, 0);
			{
				boolean dim3D = RefractionStaticsProject.singleton().dim3D();
				LinearLayoutWidget temp = first.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
						"Number of bins - used if standard CMP bins", 10);
				{
					m_radiusCombo.addItem("1 bin");
					if (dim3D)
					{
						for (int n = 1; n < 11; n++)
						{
							// For n = 3 this gives 7, so the label is "7 x 7 bins" in 3D or "7
							// bins" in 2D.
							int num = 2 * n + 1;
							String s = String.format("%d x %d bins", num, num);
							m_radiusCombo.addItem(s);
						}
					}
					else
					{
						for (int n = 1; n < 11; n++)
						{
							int num = 2 * n + 1;
							String s = String.format("%d bins", num);
							m_radiusCombo.addItem(s);
						}
					}

					// Picks mode defaults to index 2 (five bins each way) and Traces mode to a
					// single bin.
					if (m_plotType == PlotType.Picks)
						m_radiusCombo.setSelectedIndex(2);
					else
						m_radiusCombo.setSelectedIndex(0);

					temp.addComponent(m_radiusCombo, 10);
				}

				m_pickVersionWidget = first.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Pick version", 10);
				{
					m_pickVersionCombo = new ComboStringListWrapper("FBP_User");
					ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
					// The combo lists the trace table columns returned for "FBP_".
					ArrayList<String> pickCols = traceTable.columns("FBP_");
					m_pickVersionCombo.setStringArray(pickCols);
					m_pickVersionCombo.listener().addListener(this);

					m_pickVersionWidget.addComponent(m_pickVersionCombo, 10);
				}
			}
			// Only Picks mode reads pick values, so the version selector is hidden in Traces mode.
			m_pickVersionWidget.setVisible(m_plotType == PlotType.Picks);
			
			m_radioInterpMethod = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Interpolation method", "Inverse-square", "Inverse-fourth");
			{
				BranchAssignment.InterpolationMethod im = m_branchAssignment.interpolationMethod();
				// Defaults to inverse-square and switches to index 1 only when the model already
				// uses InverseFourth.
				m_radioInterpMethod.setSelectedIndex(0);
				
				if (im == BranchAssignment.InterpolationMethod.InverseFourth)
					m_radioInterpMethod.setSelectedIndex(1);

				m_radioInterpMethod.listener().addListener(this);

				main.addComponent(m_radioInterpMethod, 0);
			}
			
			LinearLayoutWidget shifts = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, "Current model options");
			{
				m_chk_apply_current_model = shifts.createCheckBox("Apply interactive delay time model", 0, this);
				m_combo_current_model_branch = shifts.createComboBox(this);
				// Combo index i is turned into branch i + 1 in shiftPicks.
				m_combo_current_model_branch.addItem("Branch 1");
				m_combo_current_model_branch.addItem("Branch 2");
				m_combo_current_model_branch.addItem("Branch 3");
				m_combo_current_model_branch.addItem("Branch 4");				
				
				main.addComponent(shifts, 0);
			}

			main.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			return main;

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * Logs and returns null on failure; reloadColumns then fails inside its own try block and logs
	 * again.
	 */
	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * List index 0 selects refractor 1. The drag tool and the model's DefiningBranch are both
	 * updated before the refresh so that new drags and the drawing agree. Nothing happens while
	 * m_bIgnoreList is raised.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			if (m_bIgnoreList)
				return;

			int branch = 1 + m_branchList.getSelectedIndex();
			m_branchUEC.Refractor = branch;
			m_branchAssignment.DefiningBranch = m_branchUEC.Refractor;
			handleStuffModified(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Copies the show flag and the parsed radius (fallback 20, limits 5 to 1000) to both the drag
	 * consumer and the model so they use the same value.
	 */
	public void getKillRadius()
	{
		try
		{
			m_branchUEC.ShowKillRadius = m_showKillRadiusCheck.isSelected();
			m_branchUEC.KillRadius = Tools_Widget.extractDouble(m_killRadiusText, 20.0, 5.0, 1000.0);
			m_branchAssignment.setShowKillRadius(m_showKillRadiusCheck.isSelected());
			m_branchAssignment.setKillRadius(m_branchUEC.KillRadius);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * A change of delay-time option rebuilds the geometry headers on the displayed gather before
	 * reshifting and redrawing. A change in one map's branch or display combo reloads only that
	 * map.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (e.getSource() == m_comboDelayTimeShifts)
			{
				RefractionStaticsProject.singleton().prepGeometryHeaders(m_ensemble, true, true);
				shiftPicks();
				reloadBranchPlot();
				return;
			}

			for (int n = 0; n < m_listButtonReload.size(); n++)
			{
				if (e.getSource() == m_listComboBranch.get(n))
				{
					loadMapPlot(n);
					return;
				}
				if (e.getSource() == m_listComboDisplay.get(n))
				{
					loadMapPlot(n);
					return;
				}
			}

			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
		
	/**
	 * Deletes the precomputed locations, disables the sparse choice, falls back to shot gathers
	 * and returns to the Map tab before the full refresh.
	 */
	protected void precomputeClear()
	{
		try
		{
			pickCollection().deleteCurrentLocations();
			m_rad_sparse.setEnabled(false);
			m_rad_shot.setSelected(true);
			m_leftTabs.setSelectedIndex(0);
			handleStuffModified(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Scanner progress callback that maps a percentage onto the 0 to 1000 bar, so 37.5 becomes
	 * 375. The bar is painted at once rather than waiting for a queued repaint.
	 */
	public void setPercentDone(double percent)
	{
		try
		{
			int v = (int) (10.0 * percent);
			System.out.println("setPercentDone = " + v);
			m_progressPrecompute.setMinimum(0);
			m_progressPrecompute.setMaximum(1000);
			m_progressPrecompute.setValue(v);
			m_progressPrecompute.paintImmediately(0, 0, 600, 24);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	public void setMessage(String message)
	{
	}

	/**
	 * Returns the project's pick collection, or null after logging a failure.
	 */
	protected Java2D_Paintable_BranchPickCollections pickCollection()
	{
		try
		{
			return RefractionStaticsProject.singleton().preselectedPickLocations();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	/**
	 * Clears any previous collection, then reads spacing (fallback 5000, limits 1 to 20000) and
	 * radius (fallback 300, limits 1 to 10000), prepares the collection and scans the whole trace
	 * table with this widget as monitor. The result is saved, and the sparse radio is enabled and
	 * selected only when the collection is valid; otherwise shot gathers are selected.
	 */
	protected void precompute()
	{
		try
		{
			precomputeClear();
			pickCollection().deleteCurrentLocations();
			Java2D_Paintable_BranchPickCollections coll = pickCollection();
			double spacing = Tools_Widget.extractDouble(m_textPrecomputeSpacing, 5000.0, 1.0, 20000.0);
			double radius  = Tools_Widget.extractDouble(m_textPrecomputeRadius, 300.0, 1.0, 10000.0);
			coll.prep(spacing, radius);

			TraceTable_Scanner_BranchPickLocations scanner = new TraceTable_Scanner_BranchPickLocations(coll);
			ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			scanner.scan(table, this);
			coll.finishedScanning();
			coll.save();

			m_rad_sparse.setEnabled(coll.valid());
			if (coll.valid())
				m_rad_sparse.setSelected(true);
			else
				m_rad_shot.setSelected(true);
			
			m_progressPrecompute.setValue(0);
			m_leftTabs.setSelectedIndex(0);
			handleStuffModified(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Dispatches on the event source, and the first match returns. The lists are searched by
	 * position, so the third max-offset field calls updateOffsets(3).
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnSetAllOffset)
			{
				updateAllOffset();
				return;
			}

			if (e.getSource() == m_chk_apply_current_model)
			{
				shiftPicks();
				reloadBranchPlot();
				return;
			}

			if (e.getSource() == m_combo_current_model_branch)
			{
				shiftPicks();
				reloadBranchPlot();
				return;
			}
			
			if (e.getSource() == m_btnCopyFirstToSecond)
			{
				BranchAssignment ba = m_branchAssignment;
				// Copies branch 1 to branch 2, then reloadAllPlots clears both gathers and the
				// current location before redrawing.
				ba.copy(1, 2);
				reloadAllPlots();
				return;
			}
			
			for (int n = 0; n < m_arrayMaxOffsetText.size(); n++)
			{
				if (e.getSource() == m_arrayMaxOffsetText.get(n))
				{
					updateOffsets(n + 1);
					return;
				}
			}
			
			for (int n = 0; n < m_arrayMinOffsetText.size(); n++)
			{
				if (e.getSource() == m_arrayMinOffsetText.get(n))
				{
					updateOffsets(n + 1);
					return;
				}
			}

			for (int n = 0; n < m_arrayClearButton.size(); n++)
			{
				if (e.getSource() == m_arrayClearButton.get(n))
				{
					clearBranchEntry(n + 1);
					return;
				}
			}

			if (e.getSource() == m_btnPrecomputeClear)
			{
				precomputeClear();
				return;
			}

			// Only the basemap depends on the gather source, because its sparse overlay is drawn
			// only when sparse is selected.
			if (e.getSource() == m_rad_sparse || e.getSource() == m_rad_shot || e.getSource() == m_rad_cmp)
			{
				reloadMapPlot(false);
				return;
			}
			
			if (e.getSource() == m_btnPrecompute)
			{
				precompute();
				return;
			}
			
			if (e.getSource() == m_btnReloadAllMapPlots)
			{
				for (int n = 0; n < m_listButtonReload.size(); n++)
					loadMapPlot(n);
				return;
			}

			for (int n = 0; n < m_listButtonReload.size(); n++)
			{
				if (e.getSource() == m_listButtonReload.get(n))
				{
					loadMapPlot(n);
					return;
				}
			}

			if (e.getSource() == m_showKillRadiusCheck || e.getSource() == m_killRadiusText)
			{
				getKillRadius();
				reloadBranchPlot();
				return;
			}

			if (e.getSource() == m_launchMoveoutButton)
			{
				int res = JOptionPane.showConfirmDialog(this, "Okay to overwrite user-defined trend lines?",
							"Confirm overwrite trend lines", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,  null);
				if (res != JOptionPane.OK_OPTION)
					return;

				Action_ComputeMoveoutTrends action = new Action_ComputeMoveoutTrends();
				// The action takes the pick column currently in use and the spacing text as
				// entered.
				action.Hasher.string_put("PickVersion", m_pickName);
				action.Hasher.string_put("Spacing", m_moveSizeText.getText());
				RefractionStaticsProject.singleton().executeSingleAction(action);

				return;
			}

			if (e.getSource() == m_clearButton)
			{
				m_branchAssignment.removeAll();
				handleStuffModified(false);
				return;
			}
		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Only the LMO slider is handled: any change to its value or check box reshifts and redraws
	 * the gather.
	 */
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			if (sender == m_lmoSlider)
			{
				shiftPicks();
				reloadBranchPlot();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void handleMouseMove()
	{
	}
	
	/**
	 * Handles callbacks from the colour combo, the map and branch-plot consumers, the
	 * interpolation radios, the wiggle options, the processing sequence, the pick version combo
	 * and the axis lockers. Some branches return and others fall through to the following checks.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_cCombo)
			{
				reloadMapPlot(true);
				return;
			}

			if (sender == m_mapMouseMoveUEC)
			{
				handleMouseMove();
				return;
			}
			
			if (sender == m_radioInterpMethod)
			{
				// Changing interpolation affects only the derived attribute maps, so only those
				// are reloaded.
				BranchAssignment ba = m_branchAssignment;
				if (m_radioInterpMethod.getSelectedIndex() == 0)
					ba.setInterpolationMethod(BranchAssignment.InterpolationMethod.InverseSquare);
				else if (m_radioInterpMethod.getSelectedIndex() == 1)
					ba.setInterpolationMethod(BranchAssignment.InterpolationMethod.InverseFourth);

				for (int n = 0; n < m_listButtonReload.size(); n++)
					loadMapPlot(n);
				return;
			}
			
			if (sender == m_wiggleOptionsWidget)
			{
				reloadBranchPlot();
				return;
			}
			
			if (sender == m_sequence)
			{
				if (data instanceof EnsembleWorker_Sequence.MessageDataStruct)
				{
					EnsembleWorker_Sequence.MessageDataStruct md = (EnsembleWorker_Sequence.MessageDataStruct) data;
					if (md.Type == EnsembleWorker_Sequence.MessageType.SequenceModified)
					{
						shiftPicks();
						reloadBranchPlot();
					}
				}
			}

			if (sender == m_branchAssignment)
			{
				return;
			}
			
			if (sender == m_pickVersionCombo)
			{
				m_pickName = m_pickVersionCombo.getSelectedString();
				shiftPicks();
				reloadBranchPlot();

			}
	
			if (sender == m_branchUEC)
			{
				// During a drag only the plot is repainted; the model is updated when the drag
				// ends.
				if (m_branchUEC.Dragging)
				{
					m_branchWidget.mainWidget().repaint();
					return;
				}

				if (m_branchUEC.StuffOK)
				{
					// When the interactive model is applied, the drag times are stored relative to
					// the shifted first-sample time of the traces nearest the drag's start and end
					// pixels. For example, a MinTime of 420 over a trace whose first sample is at
					// 300 stores 120.
					if (m_model_applied)
					{
						EnsembleTrace mint = m_ensemble.getNearestTrace_Pixel(m_branchUEC.StartPixelX);
						EnsembleTrace maxt = m_ensemble.getNearestTrace_Pixel(m_branchUEC.EndPixelX);
						float t1 = mint.data().getFirstSampleCoord_WithShifts();
						float t2 = maxt.data().getFirstSampleCoord_WithShifts();
						
						double mintime = m_branchUEC.MinTime - t1;
						double maxtime = m_branchUEC.MaxTime - t2;
						m_branchAssignment.setBranch(m_branchUEC.Refractor, m_branchUEC.MinOff, m_branchUEC.MaxOff, mintime, maxtime);
					}
					else
						m_branchAssignment.setBranch(m_branchUEC.Refractor, m_branchUEC.MinOff, m_branchUEC.MaxOff, m_branchUEC.MinTime, m_branchUEC.MaxTime);
				}

				shiftPicks();
				handleStuffModified(true);
				m_basemapWidget.mainWidget().repaint();

				for (int n = 0; n < m_listButtonReload.size(); n++)
					loadMapPlot(n);
			}

			if (sender == m_branchKeyUEC)
			{
				int code = m_branchKeyUEC.KeyCode;
				// Key codes 49 to 53 select refractors 1 to 5; for example, 51 gives (51 - 49) + 1
				// = 3. The list selection is updated inside the m_bIgnoreList guard so
				// valueChanged does not refresh again.
				if (code >= 49 && code <= 53)
				{
					m_branchUEC.Refractor = (code - 49) + 1;
					resetLMOVel();

					m_branchAssignment.DefiningBranch = m_branchUEC.Refractor;
					reloadBranchPlot();
					m_bIgnoreList = true;
					m_branchList.setSelectedIndex(m_branchUEC.Refractor - 1);
					m_bIgnoreList = false;
				}

				if (code == 32) // space
				{
					goToNextSparse();
				}
				
				if (code == 39) // right arrow
				{
					goToNextSparse();
				}

				if (code == 37) // left arrow
				{
					goToPriorSparse();
				}
				// Runs for every key on the branch plot, so the offset fields follow the newly
				// selected location after sparse stepping.
				populateTextFields();
			}

			if (sender == m_mapKeyUEC)
			{
				// Key code 82 removes the location nearest the key's pixel position, as the map
				// hint for "r" describes, and empties the displayed gather.
				if (m_mapKeyUEC.KeyCode == 82)
				{
					m_branchAssignment.removeClosest(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);
					m_basemapWidget.mainWidget().repaint();
					m_ensemble.clearTraces(false);
					reloadBranchPlot();
				}
				return;
			}

			if (sender == m_leftClickUEC)
			{
				handleMapClick();
				return;
			}


			if (sender == m_axisLockerOffset || sender == m_axisLockerTime)
			{
				reloadBranchPlot();
				return;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Selects or adds the branch location at the click, then loads a gather at that location's
	 * coordinates. The CMP and sparse choices both load a 2D bin with the combo radius; otherwise
	 * the nearest shot is loaded.
	 */
	public void handleMapClick_Picks2D()
	{
		try
		{
			double minSep = Tools_Widget.extractDouble(m_txtMinSeparation, 2000.0, 25.0, 20000.0);
			m_branchAssignment.selectLocation_Coords(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, minSep);
			double currX = m_branchAssignment.currentLocation().X;
			double currY = m_branchAssignment.currentLocation().Y;
			
			if (m_rad_cmp.isSelected() || m_rad_sparse.isSelected())
			{
				IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
				int bin = grid2D.getBin(currX, currY);
				int radius = m_radiusCombo.getSelectedIndex();
				RefractionStaticsProject.singleton().ensemble_Bin2D(m_ensemble, bin, radius, false);
			}			
			else
			{
				m_ensemble.clearTraces(true);
				RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(currX, currY);
				int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
				RefractionStaticsProject.singleton().ensemble_Shot(m_ensemble, sid, false);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Same flow as the 2D pick handler but fills m_inputEnsemble, which shiftPicks later copies
	 * and processes.
	 */
	public void handleMapClick_Traces2D()
	{
		try
		{
			double minSep = Tools_Widget.extractDouble(m_txtMinSeparation, 2000.0, 25.0, 20000.0);
			m_branchAssignment.selectLocation_Coords(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, minSep);
			double currX = m_branchAssignment.currentLocation().X;
			double currY = m_branchAssignment.currentLocation().Y;
			
			if (m_rad_cmp.isSelected() || m_rad_sparse.isSelected())
			{
				// we already have the branch location loaded, so just a bin number...
				IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
				int bin = grid2D.getBin(currX, currY);
				int radius = m_radiusCombo.getSelectedIndex();

				RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, bin, radius, true);
			}			
			else
			{
				m_inputEnsemble.clearTraces(true);
				RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(currX, currY);
				int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
				RefractionStaticsProject.singleton().ensemble_Shot(m_inputEnsemble, sid, true);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * The sparse choice takes the precomputed gather nearest the click's pixel and moves the
	 * location to that gather's coordinates. The CMP choice loads the inline/crossline bin at the
	 * location. If neither succeeded, including a sparse choice with an invalid collection, the
	 * nearest shot gather is loaded.
	 */
	public void handleMapClick_Picks3D()
	{
		try
		{
			double minSep = Tools_Widget.extractDouble(m_txtMinSeparation, 2000.0, 25.0, 20000.0);
			boolean okay = false;

			if (m_rad_sparse.isSelected() && pickCollection().valid())
			{
				okay = pickCollection().nearest(m_ensemble, m_leftClickUEC.PixelX, m_leftClickUEC.PixelY);
				m_branchAssignment.selectLocation_Coords(pickCollection().SelectedX, pickCollection().SelectedY, minSep);
			}

			if (m_rad_cmp.isSelected())
			{
				okay = true;
				m_branchAssignment.selectLocation_Coords(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, minSep);
				double currX = m_branchAssignment.currentLocation().X;
				double currY = m_branchAssignment.currentLocation().Y;


				Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
				grid3D.setWorldLocation(currX, currY);
				int radius = m_radiusCombo.getSelectedIndex();
				RefractionStaticsProject.singleton().ensemble_Bin3D(m_ensemble, grid3D.Inline, grid3D.Crossline, radius, false);

			}

			if (!okay)
			{
				m_branchAssignment.selectLocation_Coords(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, minSep);
				double currX = m_branchAssignment.currentLocation().X;
				double currY = m_branchAssignment.currentLocation().Y;

				m_ensemble.clearTraces(true);
				RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(currX, currY);
				int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
				RefractionStaticsProject.singleton().ensemble_Shot(m_ensemble, sid, false);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Runs after the sparse manager has filled m_inputEnsemble. It adds geometry headers, runs the
	 * project's input processor and selects the branch location at the sparse gather's coordinates
	 * with separation 100.
	 */
	protected void handleNewSparseEnsemble()
	{
		try
		{
			SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();

			RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble, true, true);
			RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
			m_basemapWidget.mainWidget().transform().getPixelFromWorld_X(sparse.SelectedX);
			m_basemapWidget.mainWidget().transform().getPixelFromWorld_Y(sparse.SelectedY);
			m_branchAssignment.selectLocation_Coords(sparse.SelectedX, sparse.SelectedY, 100.0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Steps to the next sparse gather only when the sparse choice is active, then reshifts and
	 * redraws the plot and the basemap.
	 */
	protected void goToNextSparse()
	{
		try
		{
			if (!m_rad_sparse.isSelected())
				return;

			SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
			sparse.next(m_inputEnsemble);
			handleNewSparseEnsemble();

			shiftPicks();
			reloadBranchPlot();

			{
				Java2D_Widget w = m_basemapWidget.mainWidget();
				w.repaint();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Backward counterpart of goToNextSparse, bound to the left arrow key.
	 */
	protected void goToPriorSparse()
	{
		try
		{
			if (!m_rad_sparse.isSelected())
				return;
			
			SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
			sparse.prior(m_inputEnsemble);
			handleNewSparseEnsemble();

			shiftPicks();
			reloadBranchPlot();

			{
				Java2D_Widget w = m_basemapWidget.mainWidget();
				w.repaint();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * The sparse choice loads the nearest CMP and returns at once. Otherwise the location is
	 * selected first, and then the nearest shot or the inline/crossline bin at that location is
	 * loaded into m_inputEnsemble.
	 */
	public void handleMapClick_Traces3D()
	{
		try
		{
			double minSep = Tools_Widget.extractDouble(m_txtMinSeparation, 2000.0, 25.0, 20000.0);

			if (m_rad_sparse.isSelected())
			{
				SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
				sparse.selectNearestCMP(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, m_inputEnsemble);
				handleNewSparseEnsemble();
				return;

			}

			{
				m_branchAssignment.selectLocation_Coords(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, minSep);
				double currX = m_branchAssignment.currentLocation().X;
				double currY = m_branchAssignment.currentLocation().Y;

				if (m_rad_shot.isSelected())
				{
					m_inputEnsemble.clearTraces(true);

					RefractionStaticsProject.singleton().shotTable().selectNearestSpatialPoint(currX, currY);
					int sid = RefractionStaticsProject.singleton().shotTable().SelectedID;
					RefractionStaticsProject.singleton().ensemble_Shot(m_inputEnsemble, sid, true);
					return;
				}
				
				// standard CMP gather at the selected branch location
				Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
				grid3D.setWorldLocation(currX, currY);
				int radius = m_radiusCombo.getSelectedIndex();
				RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble, grid3D.Inline, grid3D.Crossline, radius, true);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Empties both gathers so a click that loads nothing leaves an empty plot. It dispatches on 3D
	 * versus 2D and on the plot type, then refreshes the offset fields, reshifts and redraws.
	 */
	public void handleMapClick()
	{
		try
		{
			boolean okay = false;

			m_ensemble.clearTraces(false);
			m_inputEnsemble.clearTraces(false);
			if (RefractionStaticsProject.singleton().dim3D())
			{
				if (m_plotType == PlotType.Picks)
					handleMapClick_Picks3D();
				else
					handleMapClick_Traces3D();
			}
			else
			{
				if (m_plotType == PlotType.Picks)
					handleMapClick_Picks2D();
				else
					handleMapClick_Traces2D();
			}

			populateTextFields();
			shiftPicks();
			reloadBranchPlot();

			{
				Java2D_Widget w = m_basemapWidget.mainWidget();
				w.repaint();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Restores the remembered velocity only when tracking is on and the stored value exceeds 100,
	 * so the -9999 seed never reaches the slider.
	 */
	protected void resetLMOVel()
	{
		try
		{
			if (m_chkTrackLMO.isSelected() && m_lmoVel[m_branchUEC.Refractor] > 100.0)
				m_lmoSlider.setDoubleValue(m_lmoVel[m_branchUEC.Refractor]);

			shiftPicks();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * True only in Traces mode after apply_interactive_model reports success; the branch drag
	 * handler uses it to store times relative to trace start.
	 */
	protected boolean m_model_applied = false;
	
	/**
	 * Recomputes the displayed values. In Picks mode the shifted column is pick minus 1000 *
	 * offset / velocity: a pick of 800 at offset 1500 with velocity 3000 becomes 300. Delay-time
	 * shifts follow if chosen. In Traces mode the raw gather is copied and processed, then either
	 * the interactive model or LMO plus delay-time shifts move each trace's first-sample
	 * coordinate.
	 */
	protected void shiftPicks()
	{
		try
		{
			m_model_applied = false;

			if (m_plotType == PlotType.Traces)
			{
				// Copying from m_inputEnsemble keeps earlier shifts from piling up on repeated
				// calls.
				m_inputEnsemble.copyToOtherEnsemble(m_ensemble);

				if (m_sequence != null)
					m_ensemble = m_sequence.work(m_ensemble);
			}

			// An empty gather leaves the flags as they were set above and returns without touching
			// headers.
			if (m_ensemble.traceCount() < 1)
				return;

			int indexShift = m_ensemble.dictionary().addEntry("Trace", m_shiftName, DataType.Float);
			int indexOffset = m_ensemble.dictionary().getEntryIndex("Trace", "Offset");

			// keep track of the LMO vel for each branch
			double lmoVel = m_lmoSlider.getDoubleValue();
			// With tracking off every entry follows the slider. With tracking on, only unset
			// entries (below 10) take the slider value, and the current refractor is always
			// updated on the next line.
			for (int n = 0; n < m_lmoVel.length; n++)
				if (m_lmoVel[n] < 10.0 || !m_chkTrackLMO.isSelected())
					m_lmoVel[n] = lmoVel;
			
			m_lmoVel[m_branchUEC.Refractor] = lmoVel;
			
			boolean applyLMO = m_lmoSlider.isCheckSelected();
			// Flags are reset before the mode-specific branch sets them, so no state from an
			// earlier call survives.
			m_branchUEC.ApplyLMO = false;
			m_branchUEC.VelLMO = lmoVel;
			m_branchAssignment.ApplyLMO = false;
			m_branchAssignment.ModelApplied = false;
			m_branchAssignment.VelLMO = lmoVel;
			
			int dtMethod = m_comboDelayTimeShifts.getSelectedIndex();
			if (m_plotType == PlotType.Picks)
			{
				m_branchUEC.ApplyLMO = applyLMO;
				m_branchAssignment.ApplyLMO = applyLMO;
				
				int indexPick = m_ensemble.dictionary().getEntryIndex("Trace", m_pickName);
				for (int t = 0; t < m_ensemble.traceCount(); t++)
				{
					Column_Abstract header = m_ensemble.trace(t).header();
					double offset = header.getDouble(indexOffset);
					float pick = header.getFloat(indexPick);
					if (applyLMO)
					{
						double shift = 1000.0 * offset / lmoVel;
						pick -= (float) shift;
					}
					header.putFloat(indexShift, pick);
				}

				// Per-branch shifting needs at least one defined branch. Each trace's branch is
				// written to the "Branch" header first because the shift reads it.
				if (dtMethod == 1 && m_branchAssignment.maxBranch() >= 1)
				{
					m_branchAssignment.assignBranch(m_ensemble, "Branch");
					m_branchAssignment.shiftPicksUsingDelayTime_ZeroMean(m_ensemble, m_shiftName, "Branch");
				}
				if (dtMethod >= 2)
				{
					// Combo index 2 maps to branch 1, and index 6 maps to branch 5.
					int branch = dtMethod - 1;
					m_branchAssignment.shiftAllPicksUsingDelayTime_ZeroMean(m_ensemble, m_shiftName, branch);
				}
			}
			else
			{
				boolean apply_model = m_chk_apply_current_model.isSelected();
				if (apply_model)
				{
					int b = 1 + m_combo_current_model_branch.getSelectedIndex();;
					m_model_applied = m_branchAssignment.apply_interactive_model(m_ensemble, b);

					m_branchAssignment.ModelApplied = m_model_applied;
				}

				// When the model is applied LMO is not shifted into the traces, so the overlay and
				// drag tool are told not to assume it.
				m_branchUEC.ApplyLMO = applyLMO && !m_model_applied;
				m_branchAssignment.ApplyLMO = applyLMO && !m_model_applied;


				for (int t = 0; t < m_ensemble.traceCount(); t++)
				{
					FloatArrayWrapper wrapper = m_ensemble.trace(t).data();
					if (applyLMO && !apply_model)
					{
						double offset = m_ensemble.trace(t).header().getDouble(indexOffset);
						float shift = (float) (1000.0 * offset / lmoVel);
						wrapper.addShiftToFirstSampleCoord(0.0f - shift);
					}
				}

				if (!apply_model)
				{
					if (dtMethod == 1 && m_branchAssignment.maxBranch() >= 1)
					{
						m_branchAssignment.assignBranch(m_ensemble, "Branch");
						m_branchAssignment.shiftTracesUsingDelayTime_ZeroMean(m_ensemble, "Branch");
					}
					if (dtMethod >= 2)
					{
						int branch = dtMethod - 1;
						m_branchAssignment.shiftAllTracesUsingDelayTime_ZeroMean(m_ensemble, branch);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Drops both gathers and the current location, then redraws the branch plot (now empty) and
	 * refits the basemap.
	 */
	public void reloadAllPlots()
	{
		try
		{
			m_ensemble.clearTraces(false);
			m_inputEnsemble.clearTraces(false);
			m_branchAssignment.clearLocation();
			reloadBranchPlot();
			reloadMapPlot(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Rebuilds the branch plot from scratch. With no traces it only refits and attaches no
	 * consumers, so dragging is possible only once a gather is loaded. Axis locks are applied
	 * before mooz so a locked range overrides the fit. The zoomer is attached before the drag and
	 * key consumers.
	 */
	protected void reloadBranchPlot()
	{
		try
		{
			Java2D_Widget w = m_branchWidget.mainWidget();
			w.clearPaintableList();
			w.clearEventConsumerList();

			if (m_ensemble.traceCount() < 1)
			{
				w.mooz();
				return;
			}

			if (m_plotType == PlotType.Picks)
			{
				// Offsets go on x and the shifted pick on y. MinimumValidY is set to -1000 so that
				// LMO-reduced picks, which can be negative, are still plotted.
				m_paintablePicks.MinimumValidY = -1000.0;
				m_paintablePicks.setEnsemble(m_ensemble);
				m_paintablePicks.setAxisX("Trace", "Offset");
				m_paintablePicks.setAxisY("Trace", m_shiftName);
				m_paintablePicks.Size = 5;
				m_paintablePicks.FixedColor = Color.BLACK;
				m_paintablePicks.Symbol = Java2D_PointSymbol.Plus;
				m_paintablePicks.UseColorScale = false;
				w.addPaintable(m_paintablePicks, -9999);
			}
			else
			{
				m_paintableTraces.setEnsemble(m_ensemble);
				// The wiggle options panel configures the painter before it is added.
				m_wiggleOptionsWidget.prepPainter(m_paintableTraces);
				w.addPaintable(m_paintableTraces, -9999);
			}
		

			m_pickExpander.ApplyX = true;
			m_pickExpander.MinX = -200.0;
			m_pickExpander.MaxX = 0.0;
			m_pickExpander.ApplyY = true;
			m_pickExpander.MinY = -100.0;
			m_pickExpander.MaxY = 0.0;
			w.addPaintable(m_pickExpander, -9999);

			w.addPaintable(m_branchAssignment, BranchAssignment.PlotType.Branch.ordinal());

			w.transform().setAxisLockedX(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
			w.transform().setAxisLockedY(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
			w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
			w.mooz();
			w.clearEventConsumerList();
			w.addZoomer();
			w.addEventConsumer(m_branchUEC);
			w.addEventConsumer(m_branchKeyUEC);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	

	/**
	 * Rebuilds the basemap. When lockAxes is true the viewport is locked before rebuilding and
	 * only repainted; otherwise the view is refitted. The viewport is unlocked at the end in both
	 * cases. Colour index 0 draws shots and receivers in light gray; any other index colours only
	 * the tables that have that column.
	 */
	protected void reloadMapPlot(boolean lockAxes)
	{
		try
		{
			Java2D_Widget w = m_basemapWidget.mainWidget();
			w.clearPaintableList();
			w.clearEventConsumerList();

			if (lockAxes)
				w.transform().lockCurrentViewport();

			// shot and receiver paintables
			boolean showShot = true;
			boolean showRec = true;
			m_shotPaintable = null;
			m_receiverPaintable = null;
	
			if (m_cCombo.getSelectedIndex() < 1)
			{
				m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
				m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
				m_shotPaintable.FixedColor = Color.LIGHT_GRAY;
				m_receiverPaintable.FixedColor = Color.LIGHT_GRAY;
			}
			else
			{
				String axisC = m_cCombo.getSelectedString();
				if (RefractionStaticsProject.singleton().shotTable().column_exists(axisC))
					m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot", axisC);

				if (RefractionStaticsProject.singleton().receiverTable().column_exists(axisC))
					m_receiverPaintable =  Tools_RefractionStaticsProject.loadGeomPO("Receiver", axisC);
			}

			if (m_shotPaintable != null && showShot)
			{
				w.addPaintable(m_shotPaintable, -9999);
			}
			
			if (m_receiverPaintable != null && showRec)
			{
				w.addPaintable(m_receiverPaintable, -9999);
			}


			// Picks mode overlays the precomputed pick collection when it is selected and valid.
			// Traces mode overlays the sparse CMP points when any exist.
			if (m_plotType == PlotType.Picks)
			{
				if (pickCollection() != null && m_rad_sparse.isSelected() && pickCollection().valid())
				{
					w.addPaintable(pickCollection(), -9999);
				}
			}
			else
			{
				if (m_rad_sparse.isSelected())
				{
					SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
					if (sparse.size() > 0)
					{
						Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray(sparse);
						w.addPaintable(pa, -9999);
					}
				}
			}

			
			w.addPaintable(m_branchAssignment, BranchAssignment.PlotType.Map.ordinal());

			if (lockAxes)
			{
				w.repaint();
			}
			else
			{
				w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
				w.mooz();
			}

			w.transform().unlockCurrentViewport();
			// Consumers are attached after the paintables, with the zoomer first, then click, key
			// and mouse-move handling.
			w.clearEventConsumerList();
			w.addZoomer();
			w.addEventConsumer(m_leftClickUEC);
			w.addEventConsumer(m_mapKeyUEC);
			w.addEventConsumer(m_mapMouseMoveUEC);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

}
