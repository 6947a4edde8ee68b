/*
 * Builds the refraction analysis view as nested split panes: a side column with view-mode radios,
 * inversion controls, bin-window and column selectors above a map plot, and on the right a tabbed
 * trace plot beside a profile plot with two pickers. The panel registers itself on every button,
 * radio, selector, picker and handler, and actionPerformed and handleGenericObjectListener pick
 * the branch by comparing the event origin with the stored fields. Map clicks fill the shared
 * Ensemble and move the shared RefractionModel2 point, and each redraw method rebuilds its canvas
 * layers from that state. Ray tracing and trace modeling run inside the action handler with this
 * panel as the progress monitor, and setPercentDone sends progress to whichever bar
 * activeProgressBar holds at the time.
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
import com.BrasaLin.Data.TraceTable.RayTracingTask;
import com.BrasaLin.Data.TraceTable.TraceModelingTask;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.BinLocator;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelBuilder;
import com.BrasaLin.Windows.Java2D.PlotBlend;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.BinGrid;
import com.BrasaLin.Windows.Java2D.Paintables.ClearLayer;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.Paintables.ReferenceLinePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.TraceLayerPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointSelectionHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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

/**
 * Split panel with the refraction map, the trace and profile plots and the
 * inversion and ray tracing controls.
 */
public class RefractionPanel2 extends JSplitPane implements GenericObjectListener.Listener, IParameterWidgetListener, ActionListener, ITraceTableScannerMonitor {

	/** Display texts, stored encoded. */
	private static final String[] STRINGS;

	static {
		// Two blocks fill this array one after another: the first call returns how many entries it
		// wrote, and that count is where the second call starts.
		String[] decoded = new String[53];
		int count = 0;
		count = decodeStrings("", 8, 79, decoded, count);
		decodeStrings("", 31, 86, decoded, count);
		STRINGS = decoded;
	}

	/** Decodes a block of length-prefixed chunks into the target array and returns the new count. */
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int count) {
		// Each character is XORed with the block key combined with one of these seven entries,
		// chosen by the character's index within its chunk, so the eighth character reuses the
		// first entry.
		int[] mask = { 15, 40, 60, 96, 77, 100, 113 };
		int length = data.length();
		int chunkLength = firstLength;
		int position = 0;
		while (true) {
			// The first chunk's length comes from the caller; every later length is read from the
			// data itself.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
			}
			// Interning lets equal texts share one String instance.
			target[count++] = new String(chars).intern();
			position += chunkLength;
			// Decoding stops after the chunk that reaches or passes the end of the data, so the
			// data must end exactly on a chunk boundary.
			if (position >= length) {
				return count;
			}
			// The character right after a chunk holds the next chunk's length as its numeric value
			// and is skipped before that chunk is read.
			chunkLength = data.charAt(position);
			position++;
		}
	}

	/** The map view with the basemap layers, the bin grid and the model. */
	protected PlotPanel mapPlot = new PlotPanel(false);
	/** The plot of the selected ensemble traces. */
	protected PlotPanel tracePlot = new PlotPanel(false);
	/**
	 * Source and receiver pickers; their X, Y and Z go into the trace plot as markers, and a
	 * selection on either one redraws that plot.
	 */
	protected PlotLayer sourceMarker;
	protected PlotLayer receiverMarker;
	/**
	 * Resets the model and redraws both the trace and map plots.
	 */
	protected JButton clearTracesButton;

	/** Tabs for the ray tracing, velocity and time plots. */
	protected JTabbedPane tabs = new JTabbedPane();

	/**
	 * Rebuilt from the receiverData points whenever that picker is locked, and drawn as the only
	 * model layer of the profile plot.
	 */
	protected InteractiveModelBuilder interactiveModel = new InteractiveModelBuilder();

	// parameter widgets

	protected LinearLayoutWidget inversionLayout;
	/**
	 * Holds the window size and column selectors; it is disabled while the model radio is selected
	 * and enabled for the ray and shot radios.
	 */
	protected GridLayoutWidget traceGridLayout;

	/** Initial velocity for the model run */
	protected JTextField velocityField = new JTextField(STRINGS[45]);
	/** Layer thickness for the model run */
	protected JTextField thicknessField = new JTextField(STRINGS[44]);
	/** The button runs the refraction model */
	protected JButton runModelButton;
	/**
	 * Created only in 3D, together with runModelButton; in 2D both stay null, so they never match
	 * an event source.
	 */
	protected JButton resetButton;
	/** Progress of the model run */
	protected JProgressBar modelProgressBar = new JProgressBar();

	/**
	 * These three choose how a map click gathers traces in handleMouseSelection; radioGroup lets
	 * only one be selected at a time.
	 */
	protected JRadioButton modelRadio = new JRadioButton(STRINGS[30]);
	protected JRadioButton shotRadio = new JRadioButton(STRINGS[46]);
	protected JRadioButton rayRadio = new JRadioButton(STRINGS[20]);
	protected ButtonGroup radioGroup = new ButtonGroup();

	/**
	 * Its state is copied to model.modelingEnabled whenever it is toggled or the trace plot is
	 * redrawn.
	 */
	protected JCheckBox optionCheckBox = new JCheckBox(STRINGS[49]);
	/** Step size for the modeled traces */
	protected JTextField stepSizeField = new JTextField(STRINGS[40]);

	/**
	 * Starts generateTraces; traceSelector names the column that receives the modeled traces.
	 */
	protected JButton traceButton;
	protected ComboStringListWrapper traceSelector;
	/**
	 * Range 0 to 1000, matching setPercentDone, which multiplies a percent by 10.
	 */
	protected JProgressBar traceProgressBar = new JProgressBar();

	/** A progress bar tracks the active task */
	protected JProgressBar activeProgressBar;
	/** The bin window used when gathering traces around a location */
	protected JComboBox<String> windowSizeCombo = new JComboBox<String>();

	/**
	 * Its selection becomes selectedColumn, which names the values shown in the trace plot.
	 */
	protected ComboStringListWrapper columnSelector;

	/**
	 * Both are looked up by loadLayers; a null layer is left out of the map.
	 */
	protected Paintable basemapLayer = null;
	protected Paintable overlayLayer = null;

	/**
	 * Only the R key is handled: it selects the model point at the key handler's position.
	 */
	protected EventHandler keyHandler;
	protected String selectedColumn = "";

	/**
	 * Filled by handleMouseSelection and cleared before each new gather; an empty ensemble leaves
	 * the trace plot blank.
	 */
	protected Ensemble ensemble = new Ensemble();
	/**
	 * The trace and reference layers are reused and reconfigured on every trace plot redraw.
	 */
	protected TraceLayerPaintable traceLayer = new TraceLayerPaintable();
	protected ReferenceLinePaintable referenceLayer = new ReferenceLinePaintable();
	/**
	 * Picker on the trace plot: while locked its points feed the profile plot, and otherwise each
	 * pick moves the model point.
	 */
	protected PointSelectionHandler receiverData = new PointSelectionHandler();
	/** The refraction model drawn on the map and trace plots */
	protected RefractionModel2 model = new RefractionModel2();
	protected PlotPanel profilePlot = new PlotPanel(false);

	/** Allocate the refraction panel. */
	public RefractionPanel2() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			// The model takes the context's current project before any panel is built, because the
			// curve tabs are created around this same model.
			RefractionContext context = RefractionContext.getInstance();
			model.loadProject(context.getProject());
			// Set before the panels exist, because redrawTracePlot passes it to the trace layer as
			// a name.
			selectedColumn = STRINGS[27];
			// The right side is built first because it creates the source and receiver markers and
			// the pickers that later redraws read.
			setRightComponent(buildRightPanel());
			// The side panel creates mouseHandler and keyHandler, which redrawMapPlot attaches to
			// the map canvas, so it must come before the first map redraw.
			setLeftComponent(createSidePanel());
			// Layers are looked up before the first map redraw so the basemap and overlay appear
			// in it.
			loadLayers();
			redrawMapPlot();
		} catch (Exception e) {
			// A failure at any step is only reported, so the panel can be left with some
			// components missing.
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent buildRightPanel() {
		try {
			// Tabs go on the left and the picker panel on the right; one-touch expansion lets
			// either side be collapsed.
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTabbedPanel());
			split.setRightComponent(createPickerPanel());
			split.setOneTouchExpandable(true);
			return split;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createPickerPanel() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget horiz = layout.createHorizontal(0, null, 0);
			// Selecting the end or start picker adds a marker to the profile plot through
			// mapPlotMarker.
			endPicker = new PlotLayer(STRINGS[15], STRINGS[33]);
			endPicker.getSelector().addListener(this);
			horiz.addComponent(endPicker, 2);
			startPicker = new PlotLayer(STRINGS[48], STRINGS[31]);
			startPicker.getSelector().addListener(this);
			horiz.addComponent(startPicker, 2);
			profilePlot.setShowAxes(false);
			// The weight of 10 against 2 for the picker row gives the profile plot most of the
			// height.
			layout.addComponent(profilePlot, 10);
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createTabbedPanel() {
		try {
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			sourceMarker = new PlotLayer(STRINGS[32], STRINGS[10]);
			sourceMarker.getSelector().addListener(this);
			receiverMarker = new PlotLayer(STRINGS[47], STRINGS[36]);
			receiverMarker.getSelector().addListener(this);
			horiz.addComponent(sourceMarker, 0);
			horiz.addComponent(receiverMarker, 0);
			{
				LinearLayoutWidget vert = horiz.createVertical(0, STRINGS[23], 0);
				vert.addComponent(optionCheckBox, 0);
				vert.addHorzPair(new JLabel(STRINGS[22]), 0, stepSizeField, 10);
				vert.addStretch(10);
			}
			optionCheckBox.addActionListener(this);
			stepSizeField.addActionListener(this);
			{
				LinearLayoutWidget vert = horiz.createVertical(0, STRINGS[6], 0);
				traceButton = vert.createButton(STRINGS[7], this, 0);
				traceSelector = createColumnSelector();
				vert.addHorzPair(new JLabel(STRINGS[43]), 0, traceSelector, 10);
				vert.addComponent(traceProgressBar, 0);
				traceProgressBar.setMaximum(1000);
				traceProgressBar.setMinimum(0);
				vert.addStretch(10);
			}
			horiz.addStretch(10);
			// Shrinks every font in the control row by two points, as createControlPanel does for
			// the side controls.
			Tools_FontChanger.changeSizeOfFont(horiz, -2, null, true);

			tracePlot.setShowAxes(true, true);
			tracePlot.setShowAxes(false);
			receiverData.addListener(this);
			// Becomes active now but is added to the trace canvas only when redrawTracePlot runs.
			receiverData.active = true;
			layout.addComponent(tracePlot, 10);
			tabs.addTab(STRINGS[24], layout);
			// Both curve tabs are built on the same model instance as the trace and map plots, so
			// they show its current state.
			tabs.addTab(STRINGS[17], new CurvePlotPanel(model, CurvePlotPanel.Mode.Velocity));
			tabs.addTab(STRINGS[25], new CurvePlotPanel(model, CurvePlotPanel.Mode.Time));
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createSidePanel() {
		try {
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			// Minimum and preferred size are both 300 by 300, which keeps the left column from
			// being squeezed below that.
			split.setMinimumSize(new Dimension(300, 300));
			split.setPreferredSize(new Dimension(300, 300));
			split.setTopComponent(createControlPanel());
			split.setBottomComponent(createMapPanel());
			return split;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createMapPanel() {
		try {
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			layout.createLabel(STRINGS[29], 2, 0);
			layout.createLabel(STRINGS[34], 2, 0);
			mapPlot.setShowAxes(false, false);
			mapPlot.setShowAxes(false);
			layout.addComponent(mapPlot, 10);
			LinearLayoutWidget horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			clearTracesButton = horiz.createButton(STRINGS[4], this, 0);
			horiz.addStretch(10);
			// Both handlers are only created here; redrawMapPlot attaches them to the map canvas
			// on each redraw.
			mouseHandler = new BinSelectionHandler(1);
			mouseHandler.addListener(this);
			keyHandler = new EventHandler();
			keyHandler.addListener(this);
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createEmptyPanel() {
		try {
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent createControlPanel() {
		try {
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			{
				LinearLayoutWidget vert = layout.createVertical(3, STRINGS[16], 0);
				vert.addComponent(modelRadio, 0);
				vert.addComponent(shotRadio, 0);
				vert.addComponent(rayRadio, 0);
				// The bin grid must be loaded before hasBins is asked, or a saved grid would not
				// count.
				getTomographyPaintable().load();
				// The model radio is enabled and preselected only in 3D with a non-empty bin grid;
				// otherwise the ray radio is selected, and the shot radio never starts selected.
				boolean state = RefractionContext.getInstance().is3D() && getTomographyPaintable().hasBins();
				modelRadio.setEnabled(state);
				modelRadio.setSelected(state);
				rayRadio.setSelected(!state);
			}
			if (RefractionContext.getInstance().is3D()) {
				// Inversion controls exist only in 3D, so in 2D runModelButton, resetButton and
				// inversionLayout stay null.
				inversionLayout = layout.createVertical(0, STRINGS[51], 0);
				GridLayoutWidget grid = inversionLayout.createGridLayoutWidget(3, 0);
				grid.addSimple(0, new JLabel(STRINGS[41]), velocityField);
				grid.addSimple(1, new JLabel(STRINGS[35]), thicknessField);
				runModelButton = inversionLayout.createButton(STRINGS[1], this, 0);
				resetButton = inversionLayout.createButton(STRINGS[13], this, 0);
				inversionLayout.addComponent(modelProgressBar, 0);
				modelProgressBar.setMaximum(1000);
				modelProgressBar.setMinimum(0);
			}
			modelRadio.addActionListener(this);
			shotRadio.addActionListener(this);
			rayRadio.addActionListener(this);
			radioGroup.add(modelRadio);
			radioGroup.add(shotRadio);
			radioGroup.add(rayRadio);
			// In 3D the selector grid gets a title; in 2D it is untitled.
			traceGridLayout = RefractionContext.getInstance().is3D() ? layout.createGridLayoutWidget(0, STRINGS[14], 0) : layout.createGridLayoutWidget(0, 0);
			// Item 0 is a fixed entry; the loops add ten more whose sizes run 3, 5, ... 21, where
			// item k has size 2k+1. The selected index itself is passed on when gathering, so
			// index 2 means a window of 5, or 5 by 5 in 3D.
			windowSizeCombo.addItem(STRINGS[42]);
			if (RefractionContext.getInstance().is3D()) {
				for (int radius = 1; radius < 11; radius++) {
					int size = 2 * radius + 1;
					windowSizeCombo.addItem(String.format(STRINGS[3], size, size));
				}
			} else {
				for (int size = 1; size < 11; size++) {
					int k = size * 2 + 1;
					windowSizeCombo.addItem(String.format(STRINGS[2], k));
				}
			}
			// Default is index 2, a window of 5.
			windowSizeCombo.setSelectedIndex(2);
			columnSelector = createColumnSelector();
			traceGridLayout.addSimple(0, new JLabel(STRINGS[8]), windowSizeCombo);
			traceGridLayout.addSimple(1, new JLabel(STRINGS[26]), columnSelector);
			// The selectors only affect bin gathering, so they are disabled while the model radio
			// picks traces from the tomography grid.
			Tools_Widget.setEnabled(traceGridLayout, !modelRadio.isSelected(), true);
			layout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected ComboStringListWrapper createColumnSelector() {
		try {
			// Called twice, for traceSelector and columnSelector; each call makes a separate
			// instance, so handleGenericObjectListener can tell them apart by identity.
			ComboStringListWrapper layout = new ComboStringListWrapper(STRINGS[39]);
			ITraceTable traceTable = RefractionContext.getInstance().getTables().traceTable();
			ArrayList<String> columns = traceTable.columns(STRINGS[19]);
			layout.setStringArray(columns);
			layout.listener().addListener(this);
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected BinGrid getTomographyPaintable() {
		try {
			// Fetched from the context on every call, so every caller works on the same shared bin
			// grid.
			return RefractionContext.getInstance().getBinGrid();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	public void applyTraceName(String name) {
		try {
			model.setTraceName(name);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void applyShotName(String name) {
		try {
			model.setShotName(name);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void refreshModel() {
		try {
			RefractionContext context = RefractionContext.getInstance();
			// The model takes the current project first, then the file manager stores that
			// project.
			model.setProject(context.getProject());
			context.getFileManager().updateProject(context.getProject());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected Database getDatabase() {
		try {
			return RefractionContext.getInstance().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void resetModelState() {
		try {
			// Clears the bin grid and returns the controls to ray mode: model radio off and
			// disabled, selectors enabled, map redrawn without the grid layer.
			getTomographyPaintable().reset();
			modelRadio.setEnabled(false);
			modelRadio.setSelected(false);
			// With modelRadio just deselected, the expression is true and the selectors are
			// re-enabled.
			Tools_Widget.setEnabled(traceGridLayout, !modelRadio.isSelected(), true);
			rayRadio.setSelected(true);
			redrawMapPlot();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Does nothing when no task is running. A percent is scaled by 10 to fit the 0 to 1000 bars,
	 * so 37.5 becomes 375; paintImmediately is used because the task runs inside the action
	 * handler, where a queued repaint would only show once the task ends.
	 */
	@Override
	public void setPercentDone(double percent) {
		try {
			if (activeProgressBar != null) {
				System.out.println(STRINGS[28] + percent);
				int val = (int) (10. * percent);
				activeProgressBar.setValue(val);
				activeProgressBar.paintImmediately(0, 0, 777, 33);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void setMessage(String message) {
		// not used
	}

	protected void generateTraces() {
		try {
			// Aborts with an error dialog when the model has no traces to model.
			int count = model.countTraces(true);
			if (count < 1) {
				JOptionPane.showMessageDialog(null, STRINGS[9], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String name = traceSelector.getSelectedString();
			String message = STRINGS[21] + name + STRINGS[37];
			int selection = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION);
			// Only the Yes answer, value 0, goes on; No or closing the dialog cancels.
			if (selection != 0) {
				return;
			}
			activeProgressBar = traceProgressBar;
			// Reads the step with the same numbers used in actionPerformed and redrawTracePlot, so
			// all three read the field the same way.
			float stride = (float) Tools_Widget.extractDouble(stepSizeField, 40, 5, 2000);
			TraceModelingTask task = new TraceModelingTask(name, stride, model);
			ITraceTable table = RefractionContext.getInstance().getTables().traceTable();
			task.run(table, this);
			// The bar is detached only after run returns, so progress for this task always lands
			// on the trace bar.
			activeProgressBar = null;

			traceProgressBar.setValue(0);
			JOptionPane.showMessageDialog(null, STRINGS[11], "", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void runModel() {
		try {
			// Starts from an empty grid in ray mode, then builds a new grid from the velocity and
			// thickness fields before ray tracing through the trace table.
			resetModelState();
			BinGrid grid = getTomographyPaintable();
			grid.reset();
			modelRadio.setEnabled(false);
			modelRadio.setSelected(false);
			grid = getTomographyPaintable();
			double start = Tools_Widget.extractDouble(velocityField, 5000, 1, 20000);
			double thickness = Tools_Widget.extractDouble(thicknessField, 300, 1, 10000);
			grid.buildGrid(start, thickness);
			activeProgressBar = modelProgressBar;
			RayTracingTask task = new RayTracingTask(grid);
			ITraceTable table = RefractionContext.getInstance().getTables().traceTable();
			task.run(table, this);
			// The grid is compacted before saving, and the model radio is enabled again only if
			// tracing left bins in the grid.
			grid.compact();
			grid.save();
			activeProgressBar = null;
			modelRadio.setEnabled(grid.hasBins());
			modelRadio.setSelected(grid.hasBins());
			Tools_Widget.setEnabled(traceGridLayout, !modelRadio.isSelected(), true);
			redrawMapPlot();
			modelProgressBar.setValue(0);
			// Traces gathered from the old grid are dropped and the trace plot is emptied.
			ensemble.clearTraces(false);
			redrawTracePlot();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Dispatches by source; a source with no branch, such as resetButton, is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == optionCheckBox || e.getSource() == stepSizeField) {
				model.stepSize = Tools_Widget.extractDouble(stepSizeField, 40, 5, 2000);
				model.modelingEnabled = optionCheckBox.isSelected();
				// Only repaints the current layers with the new step and option; the layers are
				// not rebuilt.
				tracePlot.getCanvas().endDraw();
			} else if (e.getSource() == traceButton) {
				generateTraces();
			} else if (e.getSource() == runModelButton) {
				runModel();
			} else if (e.getSource() == modelRadio) {
				Tools_Widget.setEnabled(traceGridLayout, !modelRadio.isSelected(), true);
				redrawMapPlot();
				// Entering model mode discards the model point and the gathered traces, since
				// clicks now gather from the tomography grid.
				if (modelRadio.isSelected()) {
					model.reset();
					ensemble.clearTraces(false);
					redrawTracePlot();
				}
			} else if (e.getSource() == rayRadio || e.getSource() == shotRadio) {
				Tools_Widget.setEnabled(traceGridLayout, true, true);
				redrawMapPlot();
			} else if (e.getSource() == clearTracesButton) {
				model.reset();
				redrawTracePlot();
				redrawMapPlot();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return;
	}

	public void handleParameterWidgetChanged(Object origin) {
	}

	protected void updateProfilePlot() {
		try {
			interactiveModel.clear();
			interactiveModel.enabled = false;
			for (int k = 0; k < receiverData.pointCount; k++) {
				interactiveModel.add(receiverData.xValues[k], receiverData.yValues[k]);
			}
			// The last pick is appended after the stored points, so the profile always ends at the
			// most recent position.
			interactiveModel.add(receiverData.lastX, receiverData.lastY);
			interactiveModel.build();
			PlotCanvas canvas = profilePlot.getCanvas();
			profilePlot.setTitle(STRINGS[52]);
			profilePlot.setSubtitle(STRINGS[12]);
			ClearLayer clear = new ClearLayer();
			clear.clearTraces = true;
			clear.clearBins = true;
			// Previous layers are removed first, so each update shows only the rebuilt profile and
			// the clear layer.
			canvas.clearLayers();
			canvas.addLayer(interactiveModel, 2000);
			canvas.addLayer(clear, 2000);
			// The vertical axis is inverted, as on the trace plot.
			canvas.getBlend().setDirection(PlotBlend.AxisDirection.Inverted);
			canvas.endDraw();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Dispatch events from the handlers, pickers and selectors. */
	public void handleGenericObjectListener(Object origin, Object message) {
		// Checks run in order: a locked receiverData updates the profile and stops; an unlocked
		// one moves the model point and redraws traces; the end and start pickers add profile
		// markers; then the column selector, the R key, map clicks and the source and receiver
		// markers are handled.
		try {
			if (origin == receiverData) {
				// update the plot according to the receiver locations
				if (receiverData.locked) {
					updateProfilePlot();
					return;
				}
			}
			if (origin == receiverData) {
				if (!receiverData.locked) {
					model.setPoint(receiverData.pickX, receiverData.pickY, receiverData.pickValue);
				model.compute();
				redrawTracePlot();
				}
			} else if (origin == endPicker) {
				mapPlotMarker(true);
				return;
			} else if (origin == startPicker) {
				mapPlotMarker(false);
				return;
			}
			if (origin == columnSelector) {
				selectedColumn = columnSelector.getSelectedString();
				redrawTracePlot();
			}
			if (origin == keyHandler) {
				// R selects the model point under the key position; if nothing is selected there,
				// the gathered traces are cleared too.
				if (keyHandler.keyCode == KeyEvent.VK_R) {
					model.setSelection(keyHandler.x, keyHandler.y);
					redrawMapPlot();
					mapPlot.getCanvas().repaint();
					if (model.selectedPoint == null) {
						ensemble.clearTraces(false);
						redrawTracePlot();
					}
					return;
				}
			}
			if (origin == mouseHandler) {
				handleMouseSelection();
				return;
			}
			if (origin == sourceMarker || origin == receiverMarker) {
				redrawTracePlot();
				return;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Applies the end or start picker to the profile plot. */
	private void mapPlotMarker(boolean end) {
		// The end picker uses addMarkerAt and the start picker addMarker, the same pairing the
		// trace plot uses for receiver and source.
		if (end) {
			profilePlot.getCanvas().getBlend().addMarkerAt(endPicker.getX(), endPicker.getY(), endPicker.getZ());
		} else {
			profilePlot.getCanvas().getBlend().addMarker(startPicker.getX(), startPicker.getY(), startPicker.getZ());
		}
		profilePlot.getCanvas().endDraw();
	}

	protected BinSelectionHandler mouseHandler;
	/**
	 * Location of the last map click; in ray mode it is replaced by the model's selected point.
	 */
	protected double worldX;
	protected double worldY;

	protected PlotLayer endPicker;
	protected PlotLayer startPicker;

	public void handleMouseSelection() {
		try {
			// Each click starts from an empty ensemble, so traces never pile up across clicks.
			ensemble.clearTraces(false);
			worldX = mouseHandler.worldX;
			worldY = mouseHandler.worldY;
			// gather the ensemble for the clicked location according to the view mode
			if (rayRadio.isSelected()) {
				// Ray mode snaps to the model's selected point, then gathers the shot nearest to
				// that point.
				model.setPoint(mouseHandler.pixelX, mouseHandler.pixelY, worldX, worldY);
				model.compute();
				worldX = model.selectedPoint.x;
				worldY = model.selectedPoint.y;
				ensemble.clearTraces(true);
				RefractionContext.getInstance().shotTable().selectNearestSpatialPoint(worldX, worldY);
				int index = RefractionContext.getInstance().shotTable().selectedIndex;
				RefractionContext.getInstance().ensemble_Shot(ensemble, index, false);
			} else if (RefractionContext.getInstance().is3D()) {
				if (modelRadio.isSelected()) {
					// Model mode takes the traces nearest the clicked bin, then places the model
					// point on that bin's index and centre.
					getTomographyPaintable().addNearestTraces(ensemble, mouseHandler.pixelX, mouseHandler.pixelY);
					model.setPoint(getTomographyPaintable().selectedIndexX, 
							getTomographyPaintable().selectedIndexY, getTomographyPaintable().selectedCenterX,
							getTomographyPaintable().selectedCenterY);
					model.compute();
				} else {
					model.setPoint(mouseHandler.pixelX, mouseHandler.pixelY, worldX, worldY);
					model.compute();
					// 3D bin mode converts the click to the grid's P and Q and gathers with the
					// window index from the combo box.
					Grid3D_Conversion grid = RefractionContext.getInstance().getGrid3D();
					grid.setWorldLocation(mouseHandler.worldX, mouseHandler.worldY);
					int index = windowSizeCombo.getSelectedIndex();
					RefractionContext.getInstance().ensemble_Bin3D(ensemble, grid.P, grid.Q, index, false);
				}
			} else {
				model.setPoint(mouseHandler.pixelX, mouseHandler.pixelY, worldX, worldY);
				model.compute();
				// 2D mode locates the clicked bin number and gathers with the window index from
				// the combo box.
				BinLocator locator = RefractionContext.getInstance().getBinLocator();
				int bin = locator.locate(mouseHandler.worldX, mouseHandler.worldY);
				int windowSize = windowSizeCombo.getSelectedIndex();
				RefractionContext.getInstance().ensemble_Bin2D(ensemble, bin, windowSize, false);
			}
			redrawTracePlot();
			PlotCanvas canvas = mapPlot.getCanvas();
			// The map canvas is reset and repainted so the new selection shows without rebuilding
			// its layers.
			canvas.reset();
			canvas.repaint();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadLayers() {
		try {
			// Either lookup can come back null, which redrawMapPlot skips; if the lookup throws,
			// the fields keep their previous values.
			basemapLayer = CheckState.find(STRINGS[18]);
			overlayLayer = CheckState.find(STRINGS[0]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	protected void redrawTracePlot() {
		try {
			PlotCanvas canvas = tracePlot.getCanvas();
			canvas.clearLayers();
			canvas.beginDraw();
			// With no traces the canvas is left cleared and drawn empty.
			if (ensemble.traceCount() < 1) {
				canvas.endDraw();
				return;
			}
			traceLayer.setEnsemble(ensemble);
			traceLayer.setLabels(STRINGS[50], STRINGS[38]);
			traceLayer.setNames(STRINGS[5], selectedColumn);
			traceLayer.lineWidth = 5;
			traceLayer.color = Color.BLACK;
			traceLayer.symbol = Java2D_PointSymbol.Plus;
			traceLayer.fill = false;
			traceLayer.offset = 0;
			canvas.addLayer(traceLayer, -9999);
			referenceLayer.enabled = true;
			// A vertical reference line from x -200 to -100 at y 0, drawn on every trace redraw.
			referenceLayer.x1 = -200;
			referenceLayer.y1 = 0;
			referenceLayer.vertical = true;
			referenceLayer.x2 = -100;
			referenceLayer.y2 = 0;
			canvas.addLayer(referenceLayer, -9999);
			// The step and option are read again here, so the plot uses the current field text
			// even when Enter was not pressed.
			model.stepSize = Tools_Widget.extractDouble(stepSizeField, 40, 5, 2000);
			model.modelingEnabled = optionCheckBox.isSelected();
			// The same model instance is added with a view mode ordinal as the second argument:
			// Branch here and Map on the map plot.
			canvas.addLayer(model, RefractionModel2.ViewMode.Branch.ordinal());
			canvas.getBlend().addMarker(sourceMarker.getX(), sourceMarker.getY(), sourceMarker.getZ());
			canvas.getBlend().addMarkerAt(receiverMarker.getX(), receiverMarker.getY(), receiverMarker.getZ());
			canvas.getBlend().setDirection(PlotBlend.AxisDirection.Inverted);
			canvas.endDraw();
			canvas.beginDraw();
			canvas.refresh();
			// The picker is added after the final refresh on every redraw.
			canvas.addPicker(receiverData);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void redrawMapPlot() {
		try {
			PlotCanvas canvas = mapPlot.getCanvas();
			canvas.clearLayers();
			canvas.beginDraw();
			if (basemapLayer != null) {
				canvas.addLayer(basemapLayer, -9999);
			}
			if (overlayLayer != null) {
				canvas.addLayer(overlayLayer, -9999);
			}
			// The bin grid is drawn only in model mode and only when it has bins.
			if (modelRadio != null && getTomographyPaintable() != null && modelRadio.isSelected()) {
				if (getTomographyPaintable().hasBins()) {
					canvas.addLayer(getTomographyPaintable(), -9999);
				}
			}
			canvas.addLayer(model, RefractionModel2.ViewMode.Map.ordinal());
			// Basemap axis direction here, unlike the inverted axis of the trace and profile
			// plots.
			canvas.getBlend().setDirection(PlotBlend.AxisDirection.Basemap);
			canvas.endDraw();
			canvas.beginDraw();
			canvas.refresh();
			// Attaches the click and key handlers created in createMapPanel.
			canvas.addPicker(mouseHandler);
			canvas.addHandler(keyHandler);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void ensureModelComputed() {

		try {
			// Recomputes only when the model is dirty and its selected point has no trace table,
			// feeding the model its own coordinate arrays.
			if (!(model.dirty)) {
				return;
			}
			if (model.selectedPoint.traceTable == null) {
				model.setCoordinates(model.xCoordinates.length, model.xCoordinates, model.yCoordinates);
				model.compute();
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

}
