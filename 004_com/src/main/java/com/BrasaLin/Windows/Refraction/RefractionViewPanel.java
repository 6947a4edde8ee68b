/*
 * Builds the refraction workspace as a horizontal split pane: on the left, statics and view
 * controls above a map canvas; on the right, tabbed trace-extraction controls with a trace canvas,
 * beside a model canvas with its own axis ranges. The panel registers itself as listener on its
 * buttons, radios, combos, axis ranges, the map's click and drag handlers and the trace canvas's
 * pointer, and sends each event to a redraw or a computation. A map click fills the shared
 * ensemble from the shot table, a 2D bin, a 3D bin or the statics layer, and redrawTraces plots it
 * together with the shared RefractionData. Trace extraction and statics computation run on the
 * calling thread and report progress through setPercentDone into whichever bar activeProgress
 * names.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Data.TraceTable.StaticsScanner;
import com.BrasaLin.Data.TraceTable.TraceExtractor;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinIndexer;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelLayer;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Paintables.BackgroundLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.ReferenceLinesLayer;
import com.BrasaLin.Windows.Java2D.Paintables.StaticsLayer;
import com.BrasaLin.Windows.Java2D.Paintables.TracePlotLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/***********************************************************************
 * The primary tools for setup, refraction model building, and static
 * correction.
 **********************************************************************/
public class RefractionViewPanel extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener, ActionListener, ITraceTableScannerMonitor
	{
	
	/**********************************************************
	 * Constructor
	 **********************************************************/
	public RefractionViewPanel()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
			{
			// refractionData must be initialized before the layout is built, because
			// createControlPanel hands this same instance to both RefractionModelPanel tabs and
			// redrawMap adds it as a map layer.
			RefractionContext rc = RefractionContext.instance();
			this.refractionData.initialize(rc.parameters());
			
			//Ensemble attribute.
			this.selectedAttribute = strings[24];
			
			//Layout.
			this.setRightComponent(this.createMainComponent());
			// createPlotArea creates clickHandler and dragHandler, so it must run before redrawMap
			// below, which attaches both to the map canvas; the right side is built first and
			// creates the ranges and smoothing widgets that redrawTraces reads.
			this.setLeftComponent(this.createPlotArea());
			
			//Paintable.
			this.loadLayers();
			// loadLayers runs before the first redraw so any background and overlay layers appear
			// in the initial map.
			this.redrawMap();
			}
		catch (Exception ex)
			{ ExceptionMonitor.add(ex); }
		}
		
		
	/**********************************************************
	 * Component with velocity range.
	 **********************************************************/
	protected JComponent createMainComponent()
		{
		try
			{
			// The control tabs sit on the left and the range panel with the model canvas on the
			// right; one-touch expansion lets either side be collapsed.
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);		
			splitter.setLeftComponent(this.createControlPanel());
			splitter.setRightComponent(this.createRangePanel());
			splitter.setOneTouchExpandable(true);
			return splitter;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
		
	
	/**********************************************************
	 * Velocity range panel.
	 **********************************************************/
	protected JComponent createRangePanel()
		{
		try
			{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget hlw = panel.createHorizontal(0, null, 0);
					
			//X - Range.
			this.xRange = new AxisRange(strings[23], strings[8]);
			// Changes to either range reach handleGenericObjectListener, which applies xRange to
			// the model canvas's horizontal axis and yRange to its vertical axis and refreshes it.
			this.xRange.listener().addListener(this);
			hlw.addComponent(this.xRange, 2);
				
			//Y - Range.
			this.yRange = new AxisRange(strings[28], strings[6]);
			this.yRange.listener().addListener(this);
			hlw.addComponent(this.yRange, 2);
				
			//Canvas.
			this.modelHolder.setToolbarVisible(false);
			panel.addComponent(this.modelHolder, 10);				
			return panel;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
		
	/**********************************************************
	 * Left side panel.
	 **********************************************************/
	protected JComponent createControlPanel()
		{
		try
			{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget hlw = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			LinearLayoutWidget vlw;
			
			//Axis Ranges.
			this.shotRange = new AxisRange(strings[36], strings[12]);
			// redrawTraces uses shotRange for the trace canvas's vertical axis and receiverRange
			// for its horizontal axis; a change to either triggers a full trace redraw.
			this.shotRange.listener().addListener(this);
			this.receiverRange = new AxisRange(strings[1], strings[22]);
			this.receiverRange.listener().addListener(this);
			hlw.addComponent(this.shotRange, 0);
			hlw.addComponent(this.receiverRange, 0);
			
			//Smoothing
			vlw = hlw.createVertical(0, strings[47], 0);
			vlw.addComponent(this.smoothingCheckBox, 0);
			vlw.addHorzPair(new JLabel(strings[10]), 0, this.smoothingField, 10);
			vlw.addStretch(10);
			// Toggling the checkbox or pressing Enter in the field copies the smoothing settings
			// into refractionData and refreshes the trace canvas without rebuilding its layers.
			this.smoothingCheckBox.addActionListener(this);
			this.smoothingField.addActionListener(this);
			
			//Trace Extraction.
			vlw = hlw.createVertical(0, strings[34], 0);
			this.runButton = vlw.createButton(strings[29], this, 0);
			// This combo also reports to this panel, but handleGenericObjectListener does not
			// react to it; its selection is only read when runExtraction starts.
			this.traceTableCombo = this.createTraceCombo();		
			vlw.addHorzPair(new JLabel(strings[37]), 0, this.traceTableCombo, 10);
			vlw.addComponent(this.extractProgress, 0);
			// A 0 to 1000 range lets setPercentDone show tenths of a percent.
			this.extractProgress.setMaximum(1000);
			this.extractProgress.setMinimum(0);
			vlw.addStretch(10);
			
			//Finish.
			hlw.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(hlw, -2, null, true);
			
			this.traceHolder.setScrollBarsVisible(true, true);
			this.traceHolder.setToolbarVisible(false);
			// pointerState is the trace canvas's event handler; its notifications go to
			// handleGenericObjectListener either as model-drawing updates or as picks.
			this.pointerState.addListener(this);
			this.pointerState.active = true;
			panel.addComponent(this.traceHolder, 10);
					
			//Tabs.
			this.tabs.addTab(strings[42], panel);
			// Both model tabs operate on this panel's refractionData instance, the same one that
			// picks and extraction here modify.
			this.tabs.addTab(strings[48], new RefractionModelPanel(this.refractionData, RefractionModelPanel.PlotType.Velocity));
			this.tabs.addTab(strings[25], new RefractionModelPanel(this.refractionData, RefractionModelPanel.PlotType.Time));
			return this.tabs;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
		
		
	/**********************************************************
	 * Plot canvases.
	 **********************************************************/
	protected JComponent createPlotArea()
		{
		try
			{
			JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitter.setMinimumSize(new Dimension(300, 300));
			splitter.setPreferredSize(new Dimension(300, 300));
			splitter.setTopComponent(this.createUpperPanel());
			splitter.setBottomComponent(this.createLowerPanel());
			return splitter;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
		
	
	/**********************************************************
	 * Map display.
	 **********************************************************/
	protected JComponent createLowerPanel()
		{
		try
			{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget hlw;
			panel.createLabel(strings[50], 2, 0);
			panel.createLabel(strings[52], 2, 0);
			
			this.mapHolder.setScrollBarsVisible(false, false);
			this.mapHolder.setToolbarVisible(false);
			panel.addComponent(this.mapHolder, 10);
			
			hlw = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.refreshButton = hlw.createButton(strings[5], this, 0);
			hlw.addStretch(10);
			
			// The click handler's events lead to handleClick and the drag handler's events can
			// move model vertices; redrawMap attaches both to the map canvas, not this method.
			this.clickHandler = new ClickHandler(1);
			this.clickHandler.addListener(this);
			this.dragHandler = new DragHandler();
			this.dragHandler.addListener(this);
			
			return panel;
			}		
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	
	/**********************************************************
	 * Empty panel.
	 **********************************************************/
	protected JComponent createEmptyPanel()
		{
		try
			{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);		
			return panel;
			}		
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	
	/**********************************************************
	 * Compute Statics / display advanced
	 **********************************************************/
	protected JComponent createUpperPanel()
		{
		try
			{
			//Panel.
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget vlw = panel.createVertical(3, strings[0], 0);
				
			//Radio buttons.
			vlw.addComponent(this.staticsRadio, 0);
			vlw.addComponent(this.receiverRadio, 0);
			vlw.addComponent(this.shotRadio, 0);			
			
			// The statics layer is prepared before hasResults is queried for the initial radio
			// state.
			this.getStaticsLayer().prepare();
			boolean condition1 = RefractionContext.instance().is3D();
			// The statics radio is enabled and selected only for a 3D dataset whose statics layer
			// already holds results; otherwise the shot radio starts selected, so any 2D dataset
			// opens in shot mode.
			boolean condition2;
			if (condition1 == false) condition2 = false;
			else if (this.getStaticsLayer().hasResults()) condition2 = true;
			else condition2 = false;
			this.staticsRadio.setEnabled(condition2);
			this.staticsRadio.setSelected(condition2);
			this.shotRadio.setSelected(condition2 == false);
				
			//Advanced statics.
			if (RefractionContext.instance().is3D() == true)
				{
				// The advanced section with velocityField, depthField, two buttons and the statics
				// progress bar exists only for 3D datasets, so advancedPanel, staticsButton and
				// velocityButton stay null in 2D.
				this.advancedPanel = panel.createVertical(0, strings[9], 0);
				GridLayoutWidget grid = this.advancedPanel.createGridLayoutWidget(3, 0);
				grid.addSimple(0, new JLabel(strings[27]), this.velocityField);
				grid.addSimple(1, new JLabel(strings[26]), this.depthField);
				this.staticsButton = this.advancedPanel.createButton(strings[49], this, 0);
				this.velocityButton = this.advancedPanel.createButton(strings[4], this, 0);
								
				this.advancedPanel.addComponent(this.staticsProgress, 0);
				this.staticsProgress.setMaximum(1000);
				this.staticsProgress.setMinimum(0);
				}
		
			//Listeners and grouping.
			this.staticsRadio.addActionListener(this);
			this.receiverRadio.addActionListener(this);
			this.shotRadio.addActionListener(this);
			// Grouping makes the three radios mutually exclusive, so the view mode is statics,
			// receiver or shot.
			this.radioGroup.add(this.staticsRadio);
			this.radioGroup.add(this.receiverRadio);
			this.radioGroup.add(this.shotRadio);
			
			//Grid.
			if (RefractionContext.instance().is3D() == true)
				this.controlGrid = panel.createGridLayoutWidget(0, strings[44], 0);
			else
				this.controlGrid = panel.createGridLayoutWidget(0, 0);
				
			// Ensemble bin size combo box.
			this.binSizeCombo.addItem(strings[39]);
			
			if (RefractionContext.instance().is3D() == true)
				{
				// The items after the first describe odd window sizes 2i+1 for i = 1 to 10, so
				// combo index k (k at least 1) labels size 2k+1, while handleClick passes k itself
				// as the radius; for example index 2 reads size 5 and sends radius 2. The 3D
				// labels repeat the size for both grid directions.
				for (int i = 1; i < 11; i++)
					{
					int size = 2 * i + 1;
					String s = String.format(strings[46], size, size);
					this.binSizeCombo.addItem(s);
					}
				}
			else
				{
				for (int i = 1; i < 11; i++)
					{
					int size = 2 * i + 1;
					String s = String.format(strings[30], size);
					this.binSizeCombo.addItem(s);
					}				
				}
				
			// Index 2 makes the default window size 5, which is radius 2 in handleClick.
			this.binSizeCombo.setSelectedIndex(2);
			
			//Attribute combo.
			this.attributeCombo = this.createTraceCombo();						
			
			this.controlGrid.addSimple(0, new JLabel(strings[43]), this.binSizeCombo);
			this.controlGrid.addSimple(1, new JLabel(strings[51]), this.attributeCombo);
			
			//Initial toggle.
			Tools_Widget.setEnabled(this.controlGrid, this.staticsRadio.isSelected() == false, true);
		
			//Finish.
			panel.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}

	
	/**********************************************************
	 * Create a combo box to display trace table columns.
	 **********************************************************/
	protected ComboStringListWrapper createTraceCombo()
		{
		try
			{
			// Lists the trace table's columns as returned by columns(strings[19]); selection
			// changes are reported to handleGenericObjectListener.
			ComboStringListWrapper combo = new ComboStringListWrapper(strings[15]);
			ITraceTable tt = RefractionContext.instance().dataset().traceTable();
			ArrayList<String> list = tt.columns(strings[19]);
			combo.setStringArray(list);
			combo.listener().addListener(this);
			return combo;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}			
		
	
	/**********************************************************
	 * @return Statics paintable layer.
	 **********************************************************/
	protected StaticsLayer getStaticsLayer()
		{
		try
			{
			// The layer lives in the shared RefractionContext, so its results outlast individual
			// redraws; on failure the error is logged and null returned, which redrawMap checks
			// for.
			return RefractionContext.instance().staticsLayer();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
		
		
	/**********************************************************
	 * Reloads refractionData from the context parameters and
	 * rebuilds the statics table.
	 **********************************************************/
	public void reloadData()
		{
		try
			{
			RefractionContext rc = RefractionContext.instance();
			// refractionData and the statics table are both rebuilt from the same context
			// parameters.
			this.refractionData.load(rc.parameters());
			
			//Re-create static table.
			rc.staticsTable().rebuild(rc.parameters());
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	

	/**********************************************************
	 * @return Database connection for queries.
	 **********************************************************/
	protected DatabaseConnection getDatabase()
		{
		try
			{
			return RefractionContext.instance().database();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
		
		
	/**********************************************************
	 * Resets all static data.
	 **********************************************************/
	protected void resetStatics()
		{
		// Once the layer is cleared the statics view cannot be chosen, so the radio is disabled
		// and deselected, the bin controls re-enabled and shot mode selected before the map is
		// redrawn without the statics layer.
		try
			{
			// Reset statics layer.
			this.getStaticsLayer().reset();
			
			// Disable radio.
			this.staticsRadio.setEnabled(false);
			this.staticsRadio.setSelected(false);
			Tools_Widget.setEnabled(this.controlGrid, this.staticsRadio.isSelected() == false, true);
			
			// Shot points.
			this.shotRadio.setSelected(true);
			
			this.redrawMap();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	
	/**********************************************************
	 * Sets percent done in specified progress bar.
	 **********************************************************/
	@Override
	public void setPercentDone(double percent)
		{
		try
			{
			// activeProgress is null outside runExtraction and computeStatics, so progress reports
			// at other times are ignored.
			if (this.activeProgress != null)
				{
				System.out.println(strings[38] + Double.toString(percent));
				// Percent is scaled by 10 into the bar's 0 to 1000 range, e.g. 37.5 percent sets
				// 375.
				this.activeProgress.setValue((int)(10 * percent));
				// The work runs on the Swing event thread that delivered the button action, so the
				// bar is painted at once instead of waiting for a repaint that could only happen
				// after the work ends.
				this.activeProgress.paintImmediately(0, 0, 777, 33);
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
		
		
	/**********************************************************
	 * Sets status message. Not used.
	 **********************************************************/
	public void setMessage(String newMessage) { }
	
	
	/**********************************************************
	 * Runs extraction with the specified parameters.
	 **********************************************************/
	protected void runExtraction()
		{
		try
			{
			// Extraction needs at least one model point; with none the user sees an error and
			// nothing runs.
			if (this.refractionData.modelPointCount(true) < 1)
				{
				JOptionPane.showMessageDialog(null, strings[21], "", JOptionPane.ERROR_MESSAGE);
				return;
				}
			
			String attribute = this.traceTableCombo.getSelectedString();
			String status = strings[35] + attribute + strings[41];
			// Only an explicit Yes proceeds; No or closing the dialog returns without changes.
			int result = JOptionPane.showConfirmDialog(null, status, "", JOptionPane.YES_NO_OPTION);
				
			if (result != JOptionPane.YES_OPTION)
				return;
				
			//Extract.
			this.activeProgress = this.extractProgress;
			// The same arguments 40, 5 and 2000 are used wherever the smoothing field is read, in
			// actionPerformed and redrawTraces as well, so keep them in step.
			float stdDeviations = (float)Tools_Widget.extractDouble(this.smoothingField, 40, 5, 2000);
			TraceExtractor extractor = new TraceExtractor(attribute, stdDeviations, this.refractionData);
			ITraceTable tt = RefractionContext.instance().dataset().traceTable();
			extractor.extract(tt, this);
			this.activeProgress = null;
			this.extractProgress.setValue(0);
				
			//Done.
			JOptionPane.showMessageDialog(null, strings[14], "", JOptionPane.INFORMATION_MESSAGE);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
		
	
	/**********************************************************
	 * Computes the statics modifications and displays them.
	 **********************************************************/
	protected void computeStatics()
		{
		// Statics are reset first, so earlier results are hidden and the statics radio cannot be
		// selected while the scan runs.
		try
			{
			//Reset.
			this.resetStatics();
			this.getStaticsLayer().reset();
			this.staticsRadio.setEnabled(false);
			this.staticsRadio.setSelected(false);
			StaticsLayer statics = this.getStaticsLayer();
			
			//Constants.
			double replacementVelocity = Tools_Widget.extractDouble(this.velocityField, 5000, 1, 20000);
			double horizonDepth = Tools_Widget.extractDouble(this.depthField, 300, 1, 10000);
			statics.setParameters(replacementVelocity, horizonDepth);
			this.activeProgress = this.staticsProgress;
			
			//Fill in coefficients.
			StaticsScanner scanner = new StaticsScanner(statics);
			// Order matters: the scanner passes over the trace table to fill the layer, then
			// coefficients are computed, then corrections from them.
			ITraceTable tt = RefractionContext.instance().dataset().traceTable();
			scanner.scan(tt, this);
			
			//Compute results.
			statics.computeCoefficients();
			statics.computeCorrections();
			this.activeProgress = null;
			
			//Display.
			this.staticsRadio.setEnabled(statics.hasResults());
			// The statics view becomes available and selected only if the computation produced
			// results; the ensemble is then emptied, so the trace canvas stays blank until the
			// next map click.
			this.staticsRadio.setSelected(statics.hasResults());
			Tools_Widget.setEnabled(this.controlGrid, this.staticsRadio.isSelected() == false, true);
			this.redrawMap();
			this.staticsProgress.setValue(0);
			this.ensemble.clearTraces(false);
			this.redrawTraces();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	

	/**********************************************************
	 * Button/check events.
	 **********************************************************/
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			// Smoothing changes only refresh the trace canvas, whose layers already include
			// refractionData, instead of calling redrawTraces.
			if ((e.getSource() == this.smoothingCheckBox) || (e.getSource() == this.smoothingField))
				{
				this.refractionData.smoothingValue = Tools_Widget.extractDouble(this.smoothingField, 40, 5, 2000);
				this.refractionData.smoothingEnabled = this.smoothingCheckBox.isSelected();
				
				this.traceHolder.canvas().refresh();
				
				return;
				}
			else if (e.getSource() == this.runButton)
				{
				this.runExtraction();
				return;
				}
			else if (e.getSource() == this.staticsButton)
				{
				this.computeStatics();
				return;
				}
			else if (e.getSource() == this.staticsRadio)
				{
				// Selecting the statics view disables the bin controls and shows the layer on the
				// map; it also resets refractionData and empties the trace canvas, so a new click
				// is needed to load an ensemble.
				Tools_Widget.setEnabled(this.controlGrid, this.staticsRadio.isSelected() == false, true);
				this.redrawMap();

				if (this.staticsRadio.isSelected())
					{
					this.refractionData.reset();
					this.ensemble.clearTraces(false);
					this.redrawTraces();
					}
				}
			else if ((e.getSource() == this.shotRadio) || (e.getSource() == this.receiverRadio))
				{
				// Shot and receiver modes re-enable the bin controls; the map redraw drops the
				// statics layer because redrawMap adds it only while the statics radio is
				// selected.
				Tools_Widget.setEnabled(this.controlGrid, true, true);
				this.redrawMap();
				}
			else if (e.getSource() == this.refreshButton)
				{
				// Refresh resets refractionData and redraws both canvases without clearing the
				// ensemble, so the current traces stay plotted.
				this.refractionData.reset();
				this.redrawTraces();
				this.redrawMap();
				}
			
			return;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return;
			}
		}


	/**********************************************************
	 * Not used.
	 **********************************************************/
	public void handleParameterWidgetChanged(Object source) { return; }
	
	
	/**********************************************************
	 * Update model layer.
	 **********************************************************/
	protected void updateModelLayer()
		{
		// The model layer is rebuilt from scratch on each pointer update: all committed pointer
		// points, then the live pointer position as a trailing point, with the outline left open.
		try
			{
			//Layer.
			this.interactiveModel.clear();
			this.interactiveModel.closed = false;
			
			//Add the pointer's points.
			for (int i = 0; i < this.pointerState.pointCount; i++)
				this.interactiveModel.addPoint(this.pointerState.xPoints[i], this.pointerState.yPoints[i]);
			
			//Add the current pointer location.
			this.interactiveModel.addPoint(this.pointerState.currentX, this.pointerState.currentY);
			this.interactiveModel.finish();
			
			//Labels.
			CanvasWidget canvas = this.modelHolder.canvas();
			this.modelHolder.setVerticalLabel(strings[20]);
			this.modelHolder.setHorizontalLabel(strings[18]);
			
			//Background layer.
			BackgroundLayer background = new BackgroundLayer();
			background.fillEnabled = true;
			background.outlineEnabled = true;
			
			//Canvas display.
			canvas.removeLayers();
			canvas.addLayer(this.interactiveModel, 2000);
			canvas.addLayer(background, 2000);
			canvas.axisSettings().setDirection(AxisSettings.AxisDirection.Inverted);
			canvas.refresh();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	
	/**********************************************************
	 * Handles map click and state updates.
	 * Runs ensemble extraction.
	 **********************************************************/
	public void handleGenericObjectListener(Object source, Object extraData)
		{
		try
			{
			// A pointer event either extends the model being drawn and returns at once, or records
			// a pick at the pointer's pick location and redraws the traces; a pick then falls
			// through the remaining checks, none of which match the pointer.
			if ((source == this.pointerState) && (this.pointerState.drawingModel))
				{
				this.updateModelLayer();
				return;
				}
			else if (source == this.pointerState)
				{
				if (!this.pointerState.drawingModel)
					{
					this.refractionData.setPick(this.pointerState.pickX, this.pointerState.pickY, this.pointerState.pickValue);
					this.refractionData.update();
					this.redrawTraces();
					}
				}
			
			//ModelCanvas ranges.
			if (source == this.xRange)
				{
				this.modelHolder.canvas().axisSettings().setHorizontalRange(this.xRange.minimum(), this.xRange.maximum(), this.xRange.increment());
				this.modelHolder.canvas().refresh();
				return;
				}
			else if (source == this.yRange)
				{
				this.modelHolder.canvas().axisSettings().setVerticalRange(this.yRange.minimum(), this.yRange.maximum(), this.yRange.increment());
				this.modelHolder.canvas().refresh();
				return;
				}
			else if (source == this.attributeCombo)
				{
				// The chosen column becomes the value attribute used by redrawTraces.
				this.selectedAttribute = this.attributeCombo.getSelectedString();
				this.redrawTraces();
				}
	
			//Model events.
			if (source == this.dragHandler)
				{
				// Only drag events with action code 82 move a vertex from start to end; every drag
				// event returns here regardless.
				if (this.dragHandler.actionCode == 82)
					{
					this.refractionData.moveVertex(this.dragHandler.start, this.dragHandler.end);
					this.redrawMap();
					this.mapHolder.canvas().repaint();
					
					// If the move leaves no selection, the ensemble is cleared and the trace
					// canvas emptied.
					if (this.refractionData.selection == null)
						{
						this.ensemble.clearTraces(false);
						this.redrawTraces();
						}
					}
	
				return;
				}
			
			//Click (map).
			else if (source == this.clickHandler)
				this.handleClick();
							
			//Axis Range.
			else if ((source == this.shotRange) || (source == this.receiverRange))
				{
				// A change to either trace axis range rebuilds the trace canvas with the new
				// bounds.
				this.redrawTraces();
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	
	/**********************************************************
	 * Gets a new ensemble for some value at the supplied map location.
	 * Displays it on the trace canvas.
	 **********************************************************/
	public void handleClick()
		{
		try
			{
			// Each click starts from an empty ensemble; the branch taken depends on the selected
			// radio and on whether the dataset is 3D.
			this.ensemble.clearTraces(false);
			
			this.worldX = this.clickHandler.worldX;
			this.worldY = this.clickHandler.worldY;
			
			if (this.shotRadio.isSelected())
				{
				//Get nearest shot point.
				this.refractionData.selectNearest(this.clickHandler.pixelX, this.clickHandler.pixelY, this.worldX, this.worldY);
				this.refractionData.update();
				// In shot mode the click is snapped to the point refractionData selected, and
				// those coordinates, not the raw click, are used to find the nearest shot whose
				// index fills the ensemble.
				this.worldX = this.refractionData.selection.x;
				this.worldY = this.refractionData.selection.y;
				
				//Refresh ensemble.
				this.ensemble.clearTraces(true);	
				
				//Select nearest and grab.
				RefractionContext.instance().shotTable().selectNearestSpatialPoint(this.worldX, this.worldY);
				int shotIndex = RefractionContext.instance().shotTable().selectedIndex;
				RefractionContext.instance().ensemble_Shot(this.ensemble, shotIndex, false);
				}
			
			
			else if (RefractionContext.instance().is3D())
				{
				if (this.staticsRadio.isSelected())
					{
					// In the 3D statics view the statics layer fills the ensemble from the clicked
					// pixel; the bin size combo is not used on this path.
					this.getStaticsLayer().fillEnsemble(this.ensemble, this.clickHandler.pixelX, this.clickHandler.pixelY);
					
					//Store results back into refractionData in order to pick the nearest vertex.
					this.refractionData.selectNearest(this.getStaticsLayer().pixelX, this.getStaticsLayer().pixelY,
							this.getStaticsLayer().worldX, this.getStaticsLayer().worldY);
					this.refractionData.update();
					}
				else
					{
					this.refractionData.selectNearest(this.clickHandler.pixelX, this.clickHandler.pixelY, this.worldX, this.worldY);
				
					//Convert location to bin grid. Fill in the ensemble.
					this.refractionData.update();
					Grid3D_Conversion gc = RefractionContext.instance().gridConversion();
					// The raw click location, not a snapped one, is converted to grid indices P
					// and Q, and the combo index is passed on directly, e.g. index 2, whose label
					// shows 5 by 5.
					gc.setWorldLocation(this.clickHandler.worldX, this.clickHandler.worldY);
				
					int gridLocation = this.binSizeCombo.getSelectedIndex();
					RefractionContext.instance().ensemble_Bin3D(this.ensemble, gc.P, gc.Q, gridLocation, false);
					}
				}
			else
				{
				this.refractionData.selectNearest(this.clickHandler.pixelX, this.clickHandler.pixelY, this.worldX, this.worldY);
				this.refractionData.update();
				
				//Convert location to bin index. Fill in the ensemble.
				BinIndexer bi = RefractionContext.instance().binIndexer();
				// In 2D the click becomes a single bin index and the combo index the radius, e.g.
				// index 3 sends radius 3, labelled size 7.
				int index = bi.binIndex(this.clickHandler.worldX, this.clickHandler.worldY);
				int radius = this.binSizeCombo.getSelectedIndex();
				RefractionContext.instance().ensemble_Bin2D(this.ensemble, index, radius, false);
				}
			
			//Redraw traces.
			this.redrawTraces();
			CanvasWidget canvas = this.mapHolder.canvas();
			// After the new ensemble is plotted, the map view is reset and repainted to show the
			// new selection.
			canvas.resetView();
			canvas.repaint();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}


	/**********************************************************
	 * Loads foreground and background layers.
	 **********************************************************/
	protected void loadLayers()
		{
		try
			{
			// Either layer may stay null; redrawMap adds only the layers that are present.
			this.backgroundLayer = ExecutionFlags.loadLayer(strings[7]);
			this.overlayLayer = ExecutionFlags.loadLayer(strings[17]);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
		
		
	/**********************************************************
	 * Display traces.
	 **********************************************************/
	protected void redrawTraces()
		{
		try
			{
			CanvasWidget canvas = this.traceHolder.canvas();			
			canvas.removeLayers();
			canvas.clearOverlays();
			
			// With an empty ensemble the canvas is refreshed with no layers and no pointer
			// handler, so no picks can be made until traces exist.
			if (this.ensemble.traceCount() < 1)
				{
				canvas.refresh();
				return;
				}
				
			this.traceLayer.setEnsemble(this.ensemble);
			// The traces use strings[33] and strings[31] as axis attributes and strings[2] with
			// selectedAttribute as the value attribute, drawn as unconnected plus symbols.
			this.traceLayer.setAxisAttributes(strings[33], strings[31]);
			this.traceLayer.setValueAttribute(strings[2], this.selectedAttribute);		
			this.traceLayer.symbolSize = 5;
			this.traceLayer.symbolColor = Color.BLACK;
			this.traceLayer.symbol = Java2D_PointSymbol.Plus;
			this.traceLayer.connectPoints = false;
			this.traceLayer.offset = 0;
			canvas.addLayer(this.traceLayer, -9999);
			
			//Reference layer.
			this.referenceLayer.firstLineVisible = true;
			// Two reference lines are drawn with the traces, spanning -200 to 0 and -100 to 0.
			this.referenceLayer.firstLineStart = -200;
			this.referenceLayer.firstLineEnd = 0;
			this.referenceLayer.secondLineVisible = true;
			this.referenceLayer.secondLineStart = -100;
			this.referenceLayer.secondLineEnd = 0;
			canvas.addLayer(this.referenceLayer, -9999);
			
			// The smoothing settings are copied in again so the branch display uses the current
			// field text even if it was edited without pressing Enter.
			this.refractionData.smoothingValue = Tools_Widget.extractDouble(this.smoothingField, 40, 5, 2000);
			this.refractionData.smoothingEnabled = this.smoothingCheckBox.isSelected();
			// The same refractionData object is added here with the Branch mode ordinal and on the
			// map with the Map mode ordinal.
			canvas.addLayer(this.refractionData, RefractionData.ModelDisplayMode.Branch.ordinal());
			
			canvas.axisSettings().setVerticalRange(this.shotRange.minimum(), this.shotRange.maximum(), this.shotRange.increment());
			canvas.axisSettings().setHorizontalRange(this.receiverRange.minimum(), this.receiverRange.maximum(), this.receiverRange.increment());
			// The trace canvas takes its vertical axis from shotRange and its horizontal axis from
			// receiverRange, both inverted.
			canvas.axisSettings().setDirection(AxisSettings.AxisDirection.Inverted);
			canvas.refresh();
			
			canvas.clearOverlays();
			// Handlers are cleared before pointerState is added, so each redraw leaves only that
			// handler on this canvas.
			canvas.clearEventHandlers();		
			canvas.addEventHandler(this.pointerState);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	
	/**********************************************************
	 * Updates the left canvas.
	 **********************************************************/
	protected void redrawMap()
		{
		try
			{
			CanvasWidget canvas = this.mapHolder.canvas();			
			canvas.removeLayers();
			canvas.clearOverlays();				
			
			//Add background image.
			if (this.backgroundLayer != null) canvas.addLayer(this.backgroundLayer, -9999);
			// Background layers are added only if loadLayers produced them; the statics layer
			// follows only while the statics radio is selected and the layer has results.
			if (this.overlayLayer != null) canvas.addLayer(this.overlayLayer, -9999);
	
			//Canvas.
			if ((this.staticsRadio != null) && (this.getStaticsLayer() != null))
				if ((this.staticsRadio.isSelected() == true) && (this.getStaticsLayer().hasResults() == true))
					canvas.addLayer(this.getStaticsLayer(), -9999);
					
			canvas.addLayer(this.refractionData, RefractionData.ModelDisplayMode.Map.ordinal());
			// The map uses basemap axis direction, unlike the inverted axes of the trace and model
			// canvases.
			canvas.axisSettings().setDirection(AxisSettings.AxisDirection.Basemap);
			canvas.refresh();
		
			//Events and pointers.
			canvas.clearOverlays();
			canvas.clearEventHandlers();		
			// The click and drag handlers are added again after every redraw because the handler
			// set was just cleared.
			canvas.addEventHandler(this.clickHandler);
			canvas.addEventHandler(this.dragHandler);		
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	
	/**********************************************************
	 * If model has not been created/selected, copy the vertices
	 * from the fields.
	 **********************************************************/
	protected void ensureModel()
		{
		// The method returns when modelCreated is false; it copies vertexX and vertexY into the
		// selection only when a model exists and the selection has no vertices yet.
		try
			{
			//See if model has been created.
			if (this.refractionData.modelCreated == false)
				return;
				
			//If creation clicking has not started, copy.
			if (this.refractionData.selection.vertices == null)
				{
				this.refractionData.setVertices(this.refractionData.vertexX.length, this.refractionData.vertexX, this.refractionData.vertexY);
				this.refractionData.update();
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}


	/**********************************************************
	 * Fields.
	 **********************************************************/
	protected CanvasHolder mapHolder = new CanvasHolder(false);
	/**
	 * mapHolder, just above, shows the map; traceHolder shows the ensemble traces and picks;
	 * modelHolder shows the interactive model.
	 */
	protected CanvasHolder traceHolder = new CanvasHolder(false);
	protected CanvasHolder modelHolder = new CanvasHolder(false);
	protected AxisRange shotRange;
	protected AxisRange receiverRange;
	
	protected AxisRange xRange;
	
	protected AxisRange yRange;
	
	protected JButton refreshButton;	

	protected JTabbedPane tabs = new JTabbedPane();
	protected InteractiveModelLayer interactiveModel = new InteractiveModelLayer();
	
	protected LinearLayoutWidget advancedPanel;
	protected GridLayoutWidget controlGrid;
	/**
	 * These initializers read entries from strings, which the static block fills at class
	 * initialization, before any instance field initializer runs.
	 */
	protected JTextField velocityField = new JTextField(strings[45]);
	protected JTextField depthField = new JTextField(strings[16]);
	protected JButton staticsButton;
	protected JButton velocityButton;
	protected JProgressBar staticsProgress = new JProgressBar();
	
	protected JRadioButton staticsRadio = new JRadioButton(strings[11]);
	protected JRadioButton receiverRadio = new JRadioButton(strings[3]);
	protected JRadioButton shotRadio = new JRadioButton(strings[32]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	protected JCheckBox smoothingCheckBox = new JCheckBox(strings[40]);
	protected JTextField smoothingField = new JTextField(strings[13]);
	
	protected JButton runButton;
	protected ComboStringListWrapper traceTableCombo;
	
	protected JProgressBar extractProgress = new JProgressBar();
	/**
	 * Names the bar that setPercentDone updates; it is non-null only while an extraction or
	 * statics scan is running.
	 */
	protected JProgressBar activeProgress;
	
	protected JComboBox<String> binSizeCombo = new JComboBox<String>();
	protected ComboStringListWrapper attributeCombo;
	
	protected PaintableLayer backgroundLayer = null;
	protected PaintableLayer overlayLayer = null;
	
	protected ClickHandler clickHandler;
	protected DragHandler dragHandler;
	
	protected String selectedAttribute = "";
	
	/**
	 * handleClick fills this ensemble and redrawTraces plots it; several handlers clear it to
	 * empty the trace canvas.
	 */
	protected Ensemble ensemble = new Ensemble();
	
	protected TracePlotLayer traceLayer = new TracePlotLayer();
	
	protected ReferenceLinesLayer referenceLayer = new ReferenceLinesLayer();
	
	protected PointerState pointerState = new PointerState();
	
	/**
	 * Shared by the map, the trace canvas and both model tabs; picks, selection and model vertices
	 * are read and changed through it.
	 */
	protected RefractionData refractionData = new RefractionData();
	
	/**
	 * Location of the last map click in world coordinates; in shot mode it is replaced by the
	 * selected point's coordinates.
	 */
	protected double worldX;
	protected double worldY;
	
	// String constants.
	private static final String[] strings;
	
	// Decodes the string table.
	static
	{
		// The table has 53 entries, filled in order by the loops below.
		String[] decoded = new String[53];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		// The first chunk's length is the initial value here; after each chunk, the character that
		// follows it gives the next chunk's length.
		char chunkLength = '\u0015';
		int position = -1;
		outer:
		while (true)
			{
			// Chunks from the first source use key 87 with pass -1, so each decoded chunk takes
			// the default branch below.
			int key = 87;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
				{
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
					{
					if (charCount <= index)
						{
						// Interning makes equal table entries share a single instance.
						String value = new String(chars).intern();
						switch (currentPass)
							{
							// Pass 0 handles the second source; once it is exhausted the table is
							// assigned to strings and the outer loop ends.
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
									{
									chunkLength = encoded.charAt(position);
									break;
									}
								strings = decoded;
								break outer;
							// When the first source is exhausted, the loop switches to a second
							// source whose first chunk length is 26, using key 32 and pass 0.
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
									{
									chunkLength = encoded.charAt(position);
									continue outer;
									}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u001a';
								position = -1;
								break;
							}
						key = 32;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
						}
					int mask;
					// Each character is XORed with the key combined with one of seven masks chosen
					// by its index modulo 7, e.g. index 9 uses the case 2 mask, 51.
					switch (index % 7)
						{
						case 0:
							mask = 46;
							break;
						case 1:
							mask = 24;
							break;
						case 2:
							mask = 51;
							break;
						case 3:
							mask = 107;
							break;
						case 4:
							mask = 92;
							break;
						case 5:
							mask = 107;
							break;
						default:
							mask = 30;
							break;
						}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
					}
				}
			}
	} //strings static
	
	}
