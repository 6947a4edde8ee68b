package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.BinLocator;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceResources;
import com.BrasaLin.Windows.Java2D.CanvasAxes;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Ensemble.AxisSource;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayWidget;
import com.BrasaLin.Windows.Java2D.Paintables.GatherOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointSelectionHandler;
import com.BrasaLin.Windows.Shared.LabeledPanelStack;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RefractionViewer extends JSplitPane implements ActionListener,
		GenericObjectListener.Listener, IParameterWidgetListener {
	private static final String[] STRINGS;

	// decodes the packed label strings
	static {
		String[] decoded = new String[49];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\n';
		int position = -1;
		int key = 34;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 15;
					break;
				case 1:
					mask = 21;
					break;
				case 2:
					mask = 121;
					break;
				case 3:
					mask = 121;
					break;
				case 4:
					mask = 99;
					break;
				case 5:
					mask = 127;
					break;
				default:
					mask = 20;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			packed = "";
			packedLength = "".length();
			partLength = '\u0005';
			position = -1;
			key = 64;
			lastBlock = true;
		}
		STRINGS = decoded;
	}

	protected Ensemble sourceEnsemble = new Ensemble();
	protected Ensemble workEnsemble = new Ensemble();
	protected Ensemble resultEnsemble = new Ensemble();
	protected JTabbedPane tabbedPane = new JTabbedPane();
	protected JComboBox<String> offsetChoice = new JComboBox<String>();
	protected TraceDisplayWidget traceDisplay;
	protected EnsembleOptionsWidget wiggleView;
	protected SequenceResources sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected PlotLayer offsetRange;
	protected PlotLayer timeRange;
	protected PointSelectionHandler pointSelector = new PointSelectionHandler();
	protected RefractionModel2 model = new RefractionModel2();
	protected double selectedX, selectedY;
	protected PlotPanel plotPanel = new PlotPanel(false);
	protected JButton refreshButton;
	protected Paintable baseLayer = null;
	protected Paintable secondLayer = null;
	protected BinSelectionHandler pointerSource;
	protected EventHandler keyHandler;
	protected boolean standalone;
	protected LinearLayoutWidget leftSplitter;
	protected TableWidget paramPanelX, paramPanelY;
	protected PlotPanel paramPanelZ = new PlotPanel(false);
	protected JRadioButton basemapRadio = new JRadioButton(STRINGS[3]);
	protected JRadioButton sequenceRadio = new JRadioButton(STRINGS[2]);
	protected JRadioButton shotRadio = new JRadioButton(STRINGS[13]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField field1 = new JTextField(STRINGS[11]);
	protected JTextField field2 = new JTextField(STRINGS[37]);
	protected JTextField field3 = new JTextField(STRINGS[48]);
	protected JButton applyButton;
	protected SliderWidget velocitySlider;
	protected RadioButtonGroupWidget velocityMode;

	public RefractionViewer(boolean standalone) {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			this.standalone = standalone;
			RefractionContext ctx = RefractionContext.getInstance();

			// load model as necessary
			model.loadFromProject(ctx.getProject());

			// set point-selector's dataset
			pointSelector.model = model;

			// create our layout
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());

			// load background layers and 2D model into display
			loadLayers();
			refreshPlot();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadModel(String modelPath) {
		try {
			model.load(modelPath);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void saveModel(String modelPath) {
		try {
			model.save(modelPath);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void applyModel() {
		try {
			RefractionContext ctx = RefractionContext.getInstance();
			model.saveToProject(ctx.getProject());
			ctx.getModelStore().write(ctx.getProject());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent createControlPanel() {
		try {
			SparseCmpGatherManager gathers = RefractionContext.getInstance()
					.getGatherManager();
			LinearLayoutWidget controlPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget loadGroup = controlPanel.createVertical(3,
					STRINGS[46], 0);

			loadGroup.addComponent(basemapRadio, 0);
			loadGroup.addComponent(sequenceRadio, 0);
			loadGroup.addComponent(shotRadio, 0);

			boolean basemapReady = gathers.valid()
					&& RefractionContext.getInstance().is3D();
			basemapRadio.setEnabled(basemapReady);
			if (basemapReady)
				basemapRadio.setSelected(true);
			else
				shotRadio.setSelected(true);

			basemapRadio.addActionListener(this);
			sequenceRadio.addActionListener(this);
			shotRadio.addActionListener(this);

			radioGroup.add(basemapRadio);
			radioGroup.add(sequenceRadio);
			radioGroup.add(shotRadio);

			LinearLayoutWidget groupSequence = controlPanel
					.createLinearLayoutWidget(
							LinearLayoutWidget.Direction.Horizontal, 0,
							STRINGS[5], 0);
			offsetChoice.addItem(STRINGS[47]);
			if (RefractionContext.getInstance().is3D())
				for (int trace = 1; trace < 11; ++trace) {
					String caption = String.format(STRINGS[45], trace * 2 + 1,
							trace * 2 + 1);
					offsetChoice.addItem(caption);
				}
			else
				for (int trace = 1; trace < 11; ++trace) {
					String caption = String.format(STRINGS[26], trace * 2 + 1);
					offsetChoice.addItem(caption);
				}
			offsetChoice.setSelectedIndex(1);
			groupSequence.addComponent(offsetChoice, 10);

			controlPanel.createLabel(STRINGS[10], 2, 0);
			controlPanel.createLabel(STRINGS[40], 2, 0);

			plotPanel.setAxesVisible(false, false);
			plotPanel.setToolbarVisible(false);
			controlPanel.addComponent(plotPanel, 10);

			// Add refresh button
			LinearLayoutWidget buttonGroup = controlPanel.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			refreshButton = buttonGroup.createButton(STRINGS[0], this, 0);
			buttonGroup.addStretch(10);

			pointerSource = new BinSelectionHandler(1);
			pointerSource.addListener(this);
			keyHandler = new EventHandler();
			keyHandler.addListener(this);

			return controlPanel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createLeftPanel() {
		try {
			// left side: basemap controls, sequence and wiggle options
			sequenceWidget = new SequenceResources(STRINGS[23],
					EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceWidget.getWorker();
			sequenceWorker.addListener(this);
			wiggleView = new EnsembleOptionsWidget(null);
			wiggleView.setDisplayOptions(false, true);
			wiggleView.setInteractive(true);
			wiggleView.applyDefaults();

			LabeledPanelStack layout = new LabeledPanelStack();
			layout.addPanel(ButtonIcon.Basemap, createControlPanel(),
					STRINGS[9]);
			layout.addPanel(ButtonIcon.Sequence, sequenceWidget,
					STRINGS[33]);
			layout.addPanel(ButtonIcon.Wiggle, wiggleView,
					STRINGS[1]);

			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createRightPanel() {
		try {
			JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			if (standalone)
				mainPanel.setLeftComponent(createEditorPanel());
			else
				mainPanel.setLeftComponent(createTracePanel());
			mainPanel.setRightComponent(createRangePanel());
			mainPanel.setOneTouchExpandable(true);

			// make the wiggle view occupy most of the screen by default
			mainPanel.setResizeWeight(1.0);

			tabbedPane.addTab(STRINGS[31], mainPanel);

			ModelPlotPanel velocityPanel = new ModelPlotPanel(model, ModelPlotPanel.Mode.Velocity);
			tabbedPane.addTab(STRINGS[12], velocityPanel);

			ModelPlotPanel timePanel = new ModelPlotPanel(model, ModelPlotPanel.Mode.Time);
			tabbedPane.addTab(STRINGS[6], timePanel);

			return tabbedPane;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createEditorPanel() {
		try {
			JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			panel.setLeftComponent(createTracePanel());

			LinearLayoutWidget dynamicControls = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget upperControls = dynamicControls.createHorizontal(0,
					null, 0);
			GridLayoutWidget labels = upperControls.createGridLayoutWidget(0, 5);
			int index = 0;
			labels.addSimple(index++, new JLabel(STRINGS[44]), field3);
			labels.addSimple(index++, new JLabel(STRINGS[25]), field1);
			labels.addSimple(index++, new JLabel(STRINGS[29]), field2);

			LinearLayoutWidget applyGroup = upperControls.createVertical(0, null, 5);
			applyButton = applyGroup.createButton(STRINGS[27], this, 0);
			applyGroup.addStretch(10);

			JTabbedPane paramTab = new JTabbedPane();

			paramPanelX = new TableWidget();
			paramPanelY = new TableWidget();

			paramTab.addTab(STRINGS[32], paramPanelZ);
			paramTab.addTab(STRINGS[42], paramPanelX);
			paramTab.addTab(STRINGS[28], paramPanelY);

			dynamicControls.addComponent(paramTab, 10);

			panel.setRightComponent(dynamicControls);

			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createTracePanel() {
		try {
			LinearLayoutWidget plotPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);
			plotPanel.addComponent(createShiftControls(), 0);

			// vertical panel contains parameter controls and plot view
			traceDisplay = new TraceDisplayWidget(1);
			traceDisplay.setAxisSource(AxisSource.TraceHeader);
			traceDisplay.setAxisLabels(STRINGS[8], STRINGS[24]);
			traceDisplay.setOptions(wiggleView);

			plotPanel.addComponent(traceDisplay, 10);

			traceDisplay.initialize();
			traceDisplay.addHandler(0, pointSelector);
			pointSelector.active = true;
			pointSelector.addListener(this);

			return plotPanel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createShiftControls() {
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, null);
			velocityMode = new RadioButtonGroupWidget(
					LinearLayoutWidget.Direction.Vertical, STRINGS[18],
					STRINGS[39], STRINGS[22], STRINGS[36]);
			velocityMode.getNotifier().addListener(this);
			panel.addComponent(velocityMode, 2);

			velocitySlider = new SliderWidget(this, null, STRINGS[4], 0,
					3000.0, 1000.0, 22000.0);
			panel.addComponent(velocitySlider, 3);

			if (!standalone)
				panel.addStretch(4);

			updateParameters();

			return panel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createRangePanel() {
		try {
			LinearLayoutWidget topPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 3, null);
			offsetRange = new PlotLayer(STRINGS[19], STRINGS[21]);
			offsetRange.getNotifier().addListener(this);
			timeRange = new PlotLayer(STRINGS[41], STRINGS[20]);
			timeRange.getNotifier().addListener(this);
			topPanel.addComponent(offsetRange, 0);
			topPanel.addComponent(timeRange, 0);
			topPanel.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(topPanel, -1, null, true);
			return topPanel;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected void updateParameters() {
		try {
			model.useConstantVelocity = velocityMode.getSelectedIndex() == 1;
			model.useModelShift = velocityMode.getSelectedIndex() == 2;
			model.shiftVelocity = velocitySlider.getDoubleValue();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleParameterWidgetChanged(Object widget) {
		try {
			if (widget == velocitySlider) {
				updateParameters();
				updateEnsemble(false);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadLayers() {
		try {
			baseLayer = CheckState.loadLayer(STRINGS[14]);
			secondLayer = CheckState.loadLayer(STRINGS[15]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void refreshPlot() {
		try {
			PlotCanvas canvas = plotPanel.getCanvas();

			canvas.clearPaintables();
			canvas.resetView();
			if (baseLayer != null)
				canvas.addPaintable(baseLayer, -9999);
			if (secondLayer != null)
				canvas.addPaintable(secondLayer, -9999);

			// Add model
			canvas.addPaintable(model, RefractionModel2.ViewMode.Map.ordinal());

			// Add gather map
			boolean mode1 = (basemapRadio != null) && basemapRadio.isSelected();
			if (mode1)
				for (;;) {
					SparseCmpGatherManager unwrapped = RefractionContext
							.getInstance().getGatherManager();
					if (unwrapped.size() <= 0)
						break;

					GatherOverlay decorations = new GatherOverlay(unwrapped);
					canvas.addPaintable(decorations, -9999);
					break;
				}

			canvas.getAxes().setDirection(CanvasAxes.AxisDirection.Basemap);
			canvas.zoomToExtent();
			canvas.resetView();
			canvas.refresh();

			canvas.addEventHandler(pointerSource);
			canvas.addEventHandler(keyHandler);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == applyButton)
				resetDisplay();
			else if (event.getSource() == refreshButton) {
				model.reset();
				sourceEnsemble.clearTraces(true);
				updateEnsemble(true);

				refreshPlot();
			} else if (event.getSource() == basemapRadio
					|| event.getSource() == shotRadio
					|| event.getSource() == sequenceRadio)
				refreshPlot();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void refreshTraceView() {
		try {
			traceDisplay.setEnsemble(0, resultEnsemble);
			traceDisplay.setRanges(0, true, 0, 0, true, 0,
					0);
			traceDisplay.clearOverlays();
			traceDisplay.addOverlay(0, model,
					RefractionModel2.ViewMode.Branch.ordinal());
			traceDisplay.updateView();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void updateEnsemble(boolean updateView) {
		try {
			// apply the processing sequence
			if (sourceEnsemble == null)
				resultEnsemble = null;
			else {
				sourceEnsemble.copyToOtherEnsemble(workEnsemble);
				resultEnsemble = sequenceWorker.work(workEnsemble);
			}

			// Apply T-shift to all traces
			applyShifts();

			if (updateView)
				refreshTraceView();
			else
				traceDisplay.redraw();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void applyShifts() {
		try {
			if (velocityMode.getSelectedIndex() == 0)
				return;
			if (resultEnsemble == null)
				return;

			int offsetHdr = resultEnsemble.dictionary().getEntryIndex(
					STRINGS[16], STRINGS[34]);
			int sourceXHdr = resultEnsemble.dictionary().getEntryIndex(
					STRINGS[30], STRINGS[38]);
			int sourceYHdr = resultEnsemble.dictionary().getEntryIndex(
					STRINGS[30], STRINGS[7]);
			int recXHdr = resultEnsemble.dictionary().getEntryIndex(
					STRINGS[43], STRINGS[17]);
			int recYHdr = resultEnsemble.dictionary().getEntryIndex(
					STRINGS[43], STRINGS[35]);
			if (velocityMode.getSelectedIndex() == 1) {
				// add constant shift based on offset
				double v = velocitySlider.getDoubleValue();
				for (int index = 0; index < resultEnsemble.traceCount(); ++index) {
					FloatArrayWrapper data = resultEnsemble.trace(index).data();
					double offset = resultEnsemble.trace(index).header()
							.getDouble(offsetHdr);
					float shift = (float) (1000 * offset / v);
					data.addShiftToFirstSampleCoord(0 - shift);
				}
				return;
			} else if (velocityMode.getSelectedIndex() == 2)
				// shift by the model traveltime
				for (int index = 0; index < resultEnsemble.traceCount(); ++index) {
					EnsembleTrace trace = resultEnsemble.trace(index);
					FloatArrayWrapper data = trace.data();
					double offset = trace.header().getDouble(offsetHdr);
					double sx = trace.header().getDouble(sourceXHdr);
					double sy = trace.header().getDouble(sourceYHdr);
					double rx = trace.header().getDouble(recXHdr);
					double ry = trace.header().getDouble(recYHdr);
					// compute CMP location
					double cx = 0.5 * (sx + rx);
					double cy = 0.5 * (sy + ry);
					float shift = model.getTime(cx, cy, (float) offset, true);
					data.addShiftToFirstSampleCoord(0 - shift);
				}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void resetDisplay() {
	}

	@Override
	public void handleGenericObjectListener(Object source, Object parameter) {
		try {
			if (source == velocityMode) {
				updateParameters();
				updateEnsemble(true);
			} else if (source == pointSelector) {
				model.setNodes(pointSelector.count, pointSelector.xs,
						pointSelector.ys);
				model.recompute();
				// Recompute T shift
				updateEnsemble(false);

				resetDisplay();
			} else if (source == timeRange)
				traceDisplay.setTimeRange(timeRange.getLower(),
						timeRange.getUpper(), timeRange.isActive());
			else if (source == offsetRange)
				traceDisplay.setOffsetRange(offsetRange.getLower(),
						offsetRange.getUpper(), offsetRange.isActive());
			else if (source == sequenceWorker) {
				if (sequenceWorker.f.e) {
					// regenerate resultEnsemble with the changed sequence
					updateEnsemble(false);
				}
			} else if (source == keyHandler) {
				if (keyHandler.keyCode == KeyEvent.VK_R) {
					// Add selected nodes
					model.addNode(keyHandler.pointX, keyHandler.pointY);

					// Redisplay
					refreshPlot();
					plotPanel.getCanvas().repaint();

					// Regenerate previous trace
					if (model.currentNode == null) {
						sourceEnsemble.clearTraces(false);
						updateEnsemble(true);
					}
				}
			} else if (source == pointerSource)
				handlePointerSelection();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handlePointerSelection() {
		try {
			// start with the selected position
			selectedX = pointerSource.worldX;
			selectedY = pointerSource.worldY;

			if (sequenceRadio.isSelected()) {
				// compute nearest node
				model.selectNearestNode(pointerSource.screenX,
						pointerSource.screenY, selectedX, selectedY);
				model.recompute();

				selectedX = model.currentNode.x;
				selectedY = model.currentNode.y;

				if (RefractionContext.getInstance().is3D()) {
					// Get area
					Grid3D_Conversion area = RefractionContext.getInstance()
							.getGrid3D();
					area.setWorldLocation(selectedX, selectedY);

					// Get offset
					int nxn = offsetChoice.getSelectedIndex();
					// Generate ensemble
					sourceEnsemble.clearTraces(false);
					RefractionContext.getInstance().ensemble_Bin3D(sourceEnsemble,
							area.P, area.Q, nxn, true);
				} else {
					// compute bin center nearest current position
					BinLocator map = RefractionContext.getInstance()
							.getBinGrid2D();
					int bin = map.nearestBin(selectedX, selectedY);
					int traces = offsetChoice.getSelectedIndex();

					// create ensemble
					sourceEnsemble.clearTraces(false);
					RefractionContext.getInstance().ensemble_Bin2D(sourceEnsemble,
							bin, traces, true);

				}
			}
			if (basemapRadio.isSelected()) {
				SparseCmpGatherManager Gather = RefractionContext
						.getInstance().getGatherManager();
				Gather.selectNearestCMP(pointerSource.worldX,
						pointerSource.worldY, sourceEnsemble);
				RefractionContext.getInstance().loadGather(sourceEnsemble, true, true);

				RefractionContext.getInstance().prepareEnsemble(sourceEnsemble);

				model.setCenter(Gather.l,
						Gather.m, 100);
			}

			if (shotRadio.isSelected()) {
				// compute nearest node
				model.selectNearestNode(pointerSource.screenX,
						pointerSource.screenY, selectedX, selectedY);
				model.recompute();

				selectedX = model.currentNode.x;
				selectedY = model.currentNode.y;

				// Generate response
				sourceEnsemble.clearTraces(true);
				RefractionContext.getInstance().shotTable()
						.selectNearestSpatialPoint(selectedX, selectedY);
				int shotId = RefractionContext.getInstance().shotTable().e;
				RefractionContext.getInstance().ensemble_Shot(sourceEnsemble,
						shotId, true);

				RefractionContext.getInstance().prepareEnsemble(sourceEnsemble);
			}
			updateEnsemble(true);

			PlotCanvas canvas = plotPanel.getCanvas();
			canvas.markDirty();
			canvas.repaint();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void ensureModelReady() {
		try {
			if (model.hasNodes) {
				if (model.currentNode.solution == null) {
					model.setNodes(model.nodeX.length, model.nodeX,
							model.nodeY);
					model.recompute();
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
