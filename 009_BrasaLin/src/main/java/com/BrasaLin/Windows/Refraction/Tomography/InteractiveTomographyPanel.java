package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.LineSeriesReader;
import com.BrasaLin.Math.GridLocator;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModel;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoPickLayer;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSortKey;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleWiggleView;
import com.BrasaLin.Windows.Java2D.Paintables.BaseLayer;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.LineSeries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ShotPickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragEventHandler;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelRunner;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;
import com.BrasaLin.Windows.Shared.ModeTabs;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class InteractiveTomographyPanel extends JSplitPane
		implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, FrameContent {
	protected Ensemble rawTraces = new Ensemble();
	protected Ensemble workingTraces = new Ensemble();
	protected Ensemble resultTraces = new Ensemble();
	protected JComboBox<String> Tracer = new JComboBox<String>();
	protected EnsembleWiggleView wiggleView;
	protected EnsembleOptionsWidget ArrayUtil;
	protected IntArrayGuard sequencePanel;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected PlotView velocityField;
	protected PlotView sectionEndField;
	protected PlotView ColumnMap;
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected ShotPickHandler EchoPanel = new ShotPickHandler();
	protected double pickX;
	protected double DataPanel;
	protected double SettingsPanel;
	protected JCheckBox ModePanel;
	protected GraphPanel plotHolder = new GraphPanel(false);
	protected JButton resetButton;
	protected LineSeries basemapPaintable = null;
	protected LineSeries overlayPaintable = null;
	protected ClickEventHandler cursorTracker;
	protected DragEventHandler keyHandler;
	protected JTextField velocityTextField = new JTextField(strings[24]);
	protected JButton eikonalButton;
	protected JButton vnsButton;
	protected LinearLayoutWidget controlLayout;
	protected RefractionChartPanel topStatusPanel;
	protected RefractionChartPanel bottomStatusPanel;
	protected GraphPanel sectionPlot = new GraphPanel(false);
	protected SliderWidget shiftSlider;
	protected TomoPickLayer hoverLayer = new TomoPickLayer();
	protected EikonalModel eikonalModel;
	protected VnsModelRunner vnsModel;
	protected TomoPickLayer pickedLayer = null;
	protected float[] xSamples = new float[100];
	protected float[] ySamples = new float[100];

	@Override
	public String getTitle() {
		return strings[33];
	}

	@Override
	public String getDescription() {
		return strings[26];
	}

	@Override
	public String getHelpKey() {
		return strings[10];
	}

	@Override
	public boolean isSingleInstance() {
		return true;
	}

	public void saveProject() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			project.getSettingsWriter().save(project.getProjectFile());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public InteractiveTomographyPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			this.hoverLayer.enabled = false;
			RefractionProject.getInstance();
			this.setLeftComponent(this.createSequencePanel());
			this.setRightComponent(this.createCenterPane());
			this.loadBasemaps();
			this.refreshPlot();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createControlPanel() {

		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			this.ModePanel = new JCheckBox(strings[41]);
			if (RefractionProject.getInstance().is3D()) {
				LinearLayoutWidget row = panel.createVertical(3, strings[15], 0);
				row.addComponent(this.ModePanel, 0);
				row.createLabel(strings[44], 0, 0);
				SparseCmpGatherManager cmpManager = RefractionProject.getInstance().getCmpGatherManager();
				this.ModePanel.setSelected(cmpManager.valid());
				this.ModePanel.setEnabled(cmpManager.valid());
				this.ModePanel.addActionListener(this);
			} else {
				this.ModePanel.setSelected(false);
				this.ModePanel.setEnabled(false);
			}

			this.eikonalButton = new JButton(strings[7]);
			this.eikonalButton.addActionListener(this);
			this.vnsButton = new JButton(strings[4]);
			this.vnsButton.addActionListener(this);
			this.velocityTextField.addActionListener(this);
			GridLayoutWidget modelGrid = panel.createGridLayoutWidget(0, strings[2], 0);
			modelGrid.addSimple(0, new JLabel(strings[38]), this.velocityTextField);
			modelGrid.addSimple(1, new JLabel(" "), this.eikonalButton);
			modelGrid.addSimple(2, new JLabel(" "), this.vnsButton);
			LinearLayoutWidget stretchRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
					strings[48], 0);
			this.Tracer.addItem(strings[47]);
			if (RefractionProject.getInstance().is3D()) {
				for (int i = 1; i < 11; i++) {
					int cellCount = 2 * i + 1;
					String label = String.format(strings[9], cellCount, cellCount);
					this.Tracer.addItem(label);

				}
			} else {
				for (int i = 1; i < 11; i++) {
					int cellCount = 2 * i + 1;
					String label = String.format(strings[37], cellCount);
					this.Tracer.addItem(label);
				}
			}

			this.Tracer.setSelectedIndex(1);
			stretchRow.addComponent(this.Tracer, 10);
			panel.createLabel(strings[8], 2, 0);
			panel.createLabel(strings[46], 2, 0);
			this.plotHolder.setAxisVisibility(false, false);
			this.plotHolder.setAxesEnabled(true);
			panel.addComponent(this.plotHolder, 10);
			LinearLayoutWidget buttonRow = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
					null, 0);
			this.resetButton = buttonRow.createButton(strings[16], this, 0);
			buttonRow.addStretch(10);
			this.cursorTracker = new ClickEventHandler(1);
			this.cursorTracker.addListener(this);
			this.keyHandler = new DragEventHandler();
			this.keyHandler.addListener(this);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createSequencePanel() {

		try {
			this.sequencePanel = new IntArrayGuard(strings[40],
					EnsembleWorker_Sequence.SequenceType.Interactive);
			this.sequenceWorker = this.sequencePanel.getWorker();
			this.sequenceWorker.addListener(this);
			LinearLayoutWidget arrayLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			this.ArrayUtil = new EnsembleOptionsWidget(null);
			this.ArrayUtil.setSelectionStates(false, true);
			this.ArrayUtil.setRoundSelected(true);
			this.ArrayUtil.enableCustomRadio();
			arrayLayout.addComponent(this.ArrayUtil, 0);
			arrayLayout.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(arrayLayout, -2, null, true);

			ModeTabs modePanelHost = new ModeTabs();
			modePanelHost.addTab(ViewType.Basemap, this.createControlPanel(), strings[18]);
			modePanelHost.addTab(ViewType.Sequence, this.sequencePanel, strings[5]);
			modePanelHost.addTab(ViewType.Wiggle, arrayLayout, strings[30]);
			return modePanelHost;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createWigglePanel() {

		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget topRow = panel.createHorizontal(0, null, 0);
			this.velocityField = new PlotView(strings[52], strings[11]);
			this.velocityField.getModel().addListener(this);
			topRow.addComponent(this.velocityField, 2);
			this.shiftSlider = new SliderWidget(this, strings[22], strings[3], 0, 3000.0, 1000.0, 22000.0);
			topRow.addComponent(this.shiftSlider, 3);
			this.wiggleView = new EnsembleWiggleView(1);
			this.wiggleView.setOrigin(0, 0);
			this.wiggleView.firstTrace = 0;
			this.wiggleView.setSortKey(EnsembleSortKey.TraceHeader);
			this.wiggleView.setHeaderNames(strings[0], strings[36]);
			this.wiggleView.setOptions(this.ArrayUtil);
			panel.addComponent(this.statusLabel, 0);
			panel.addComponent(this.wiggleView, 10);
			this.wiggleView.build();
			this.wiggleView.attachPanel(0, this.EchoPanel);
			this.EchoPanel.addListener(this);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createSectionPanel() {

		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget topRow = panel.createHorizontal(0, null, 0);
			this.ColumnMap = new PlotView(strings[50], strings[45]);
			this.ColumnMap.getModel().addListener(this);
			topRow.addComponent(this.ColumnMap, 2);
			this.sectionEndField = new PlotView(strings[1], strings[45]);
			this.sectionEndField.getModel().addListener(this);
			topRow.addComponent(this.sectionEndField, 2);
			this.sectionPlot.setAxesEnabled(false);
			panel.addComponent(this.sectionPlot, 10);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createCenterPane() {

		try {
			JSplitPane pane = new JSplitPane(1);
			pane.setLeftComponent(this.createWigglePanel());
			pane.setRightComponent(this.createSectionPanel());
			return pane;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public void handleParameterWidgetChanged(Object source) {
		try {
			if (source == this.shiftSlider) {
				this.EchoPanel.shiftEnabled = this.shiftSlider.isCheckSelected();
				this.EchoPanel.shiftValue = this.shiftSlider.getDoubleValue();
				InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
				if (model.getPickLayer() != null) {
					model.getPickLayer().shiftEnabled = this.shiftSlider.isCheckSelected();
					model.getPickLayer().shiftValue = this.shiftSlider.getDoubleValue();
				}

				this.refreshTraces(false);
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void loadBasemaps() {

		try {
			this.basemapPaintable = LineSeriesReader.load(strings[17], strings[6]);
			this.overlayPaintable = LineSeriesReader.load(strings[23], strings[28]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void refreshPlot() {

		try {
			PlotCanvas canvas = this.plotHolder.getCanvas();
			canvas.clearLayers();
			canvas.resetView();
			if (this.basemapPaintable != null) {
				canvas.addLayer(this.basemapPaintable, -9999);
			}

			if (this.overlayPaintable != null) {
				canvas.addLayer(this.overlayPaintable, -9999);
			}

			if (this.ModePanel != null && this.ModePanel.isSelected()) {
				SparseCmpGatherManager cmpManager = RefractionProject.getInstance().getCmpGatherManager();
				if (cmpManager.size() > 0) {
					CmpGatherPaintable gathers = new CmpGatherPaintable(cmpManager);
					canvas.addLayer(gathers, -9999);
				}
			}

			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			canvas.addLayer(model, -9999);
			canvas.getAxes().setBasemapPaint(AxisDirection.PaintLayer.Basemap);
			canvas.updateView();
			canvas.resetView();
			canvas.fitView();
			canvas.addEventHandler(this.cursorTracker);
			canvas.addEventHandler(this.keyHandler);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void runEikonalModel() {
		try {
			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			int pickCount = model.getPickCount();
			if (pickCount < 1) {
				JOptionPane.showMessageDialog(null, strings[39], "", JOptionPane.ERROR_MESSAGE);
				return;
			} else {
				model.reset();
				if (this.eikonalModel == null) {
					this.eikonalModel = new EikonalModel(EikonalModel.EikonalType.Eikonal3D,
							EikonalModel.PickMode.InteractivePicks);
				}

				this.eikonalModel.run();
				if (!this.eikonalModel.completed) {
					return;
				} else {
					IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
					String title = TomographyUtil.class.getName();
					manager.showComponent(title, strings[43], strings[31], true);
					Messenger.broadcast(Messenger.Message.EikonalModelChanged, this,
							this.eikonalModel.getResult());
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void runVnsModel() {
		try {
			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			int pickCount = model.getPickCount();
			if (pickCount < 1) {
				JOptionPane.showMessageDialog(null, strings[34], "", JOptionPane.ERROR_MESSAGE);
				return;
			}

			model.reset();
			if (this.vnsModel == null) {
				this.vnsModel = new VnsModelRunner(VnsModelRunner.VnsMode.InteractivePicks);
			}

			this.vnsModel.run();
			if (!this.vnsModel.completed) {
				return;
			}

			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			String title = VnsModelPanel.class.getName();
			manager.showComponent(title, strings[51], strings[29], true);
			Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this,
					this.vnsModel.getResult());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		try {
			if (event.getSource() == this.velocityTextField) {
				this.refreshTraces(true);

			}

			if (event.getSource() == this.vnsButton) {
				this.runVnsModel();
			}

			if (event.getSource() == this.eikonalButton) {
				this.runEikonalModel();
			}

			if (event.getSource() == this.resetButton) {
				InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
				model.clearPicks();
				this.rawTraces.clearTraces(true);
				this.refreshTraces(true);
				this.refreshPlot();
			}

			if (event.getSource() == this.ModePanel) {
				this.refreshPlot();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void updateWiggle() {

		try {
			double velocity = Tools_Widget.extractDouble(this.velocityTextField, 2000.0, 100.0, 22000.0);
			this.wiggleView.setRange(true, 0.0, velocity);
			this.wiggleView.setEnsemble(0, this.resultTraces);
			this.wiggleView.setDisplayParams(0, true, 0.0, 0.0, true, 0.0, 0.0);
			this.wiggleView.update();
			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			if (model.getPickLayer() != null) {
				model.getPickLayer().recompute();
				model.getPickLayer().rebuildShapes();
				this.wiggleView.setLayer(0, model.getPickLayer(), 1000);
			}

			this.wiggleView.finishUpdate();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void refreshTraces(boolean redraw) {

		try {
			if (this.rawTraces == null) {
				this.resultTraces = null;
			} else {
				this.rawTraces.copyToOtherEnsemble(this.workingTraces);
				this.resultTraces = this.sequenceWorker.work(this.workingTraces);
			}

			this.applyStaticShift();
			if (redraw) {
				this.updateWiggle();
			} else {
				this.wiggleView.refreshView();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void applyStaticShift() {

		try {
			if (this.resultTraces == null) {
				return;
			}

			EnsembleHeaderDictionary dictionary = this.resultTraces.dictionary();
			if (dictionary.containsEntry(strings[27], strings[42])) {
				dictionary = this.resultTraces.dictionary();
				int offsetIndex = dictionary.getEntryIndex(strings[27], strings[42]);
				this.resultTraces.dictionary().getEntryIndex(strings[35], strings[19]);
				this.resultTraces.dictionary().getEntryIndex(strings[35], strings[13]);
				this.resultTraces.dictionary().getEntryIndex(strings[35], strings[28]);
				this.resultTraces.dictionary().getEntryIndex(strings[32], strings[14]);
				this.resultTraces.dictionary().getEntryIndex(strings[32], strings[49]);
				this.resultTraces.dictionary().getEntryIndex(strings[32], strings[28]);
				if (this.shiftSlider.isCheckSelected()) {
					double velocity = this.shiftSlider.getDoubleValue();
					for (int i = 0; i < this.resultTraces.traceCount(); i++) {
						FloatArrayWrapper samples = this.resultTraces.trace(i).data();
						double offset = this.resultTraces.trace(i).header().getDouble(offsetIndex);
						float shiftValue = (float) (1000.0 * offset / velocity);
						samples.addShiftToFirstSampleCoord(0.0F - shiftValue);
					}

				}

				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void updatePlot(boolean redraw, boolean force) {

		try {
			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			PlotCanvas canvas = this.sectionPlot.getCanvas();
			this.sectionPlot.setTopLabel(strings[25]);
			this.sectionPlot.setBottomLabel(strings[12]);
			BaseLayer display = new BaseLayer();
			display.showTraces = true;
			display.showLabels = true;
			canvas.clearLayers();
			canvas.addLayer(display, 2000);
			if (force || this.pickedLayer != model.getPickLayer()) {
				this.pickedLayer = model.getPickLayer();
				if (this.pickedLayer != null) {
					this.pickedLayer.recompute();
					if (this.pickedLayer.isVisible()) {
						this.pickedLayer.highlightColor = Color.RED;
						this.pickedLayer.rebuildShapes();
					}
				}
			}

			if (this.pickedLayer != null) {
				canvas.addLayer(this.pickedLayer, 2001);
			}

			if (redraw) {
				this.EchoPanel.applyTo(this.hoverLayer, true);
				this.hoverLayer.recompute();
				if (this.hoverLayer.isVisible()) {
					canvas.addLayer(this.hoverLayer, 2000);
				}
			}

			canvas.getAxes().setBasemapPaint(AxisDirection.PaintLayer.Inverted);
			canvas.updateView();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object source, Object arg) {

		try {
			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			if (source == this.EchoPanel) {
				this.statusLabel.setText(" ");
				if (this.EchoPanel.hasIssue) {
					if (!this.EchoPanel.hasError()) {
						this.statusLabel.setForeground(Color.red);
						this.statusLabel.setText(this.EchoPanel.getErrorMessage());
					} else {
						this.statusLabel.setForeground(Color.blue);
						String whyMessage = String.format(strings[21],
								Integer.valueOf((int) this.EchoPanel.getCount()));
						this.statusLabel.setText(whyMessage);
					}

					this.updatePlot(true, false);
				}

				if (this.EchoPanel.pickChanged) {
					if (model.getPickLayer() != null) {
						this.EchoPanel.applyTo(model.getPickLayer(), false);
						this.EchoPanel.reset();
						model.rebuild();
					}

					this.updatePlot(false, true);
					this.updateWiggle();
				}
			}

			if (source == this.ColumnMap) {
				this.sectionPlot.getCanvas().getAxes().setAxisRange(this.ColumnMap.getValue(),
						this.ColumnMap.getStart(), this.ColumnMap.getEnd());
				this.sectionPlot.getCanvas().updateView();
			} else if (source == this.sectionEndField) {
				this.sectionPlot.getCanvas().getAxes().setAxisLimits(this.sectionEndField.getValue(),
						this.sectionEndField.getStart(), this.sectionEndField.getEnd());
				this.sectionPlot.getCanvas().updateView();
			} else if (source == this.velocityField) {
				this.wiggleView.setVelocity(this.velocityField.getValue(), this.velocityField.getStart(),
						this.velocityField.getEnd());
			} else if (source == this.sequenceWorker) {
				if (this.sequenceWorker.settings.liveUpdate) {
					this.refreshTraces(false);
				}
			} else if (source == this.keyHandler) {
				// key code 82 is 'R'
				if (this.keyHandler.keyCode == 82) {
					model.setPick(this.keyHandler.pointX, this.keyHandler.pointY);
					this.rawTraces.clearTraces(true);
					this.refreshTraces(true);
					this.refreshPlot();
					this.plotHolder.getCanvas().repaint();
				}
			} else if (source == this.cursorTracker) {
				this.onCursorMoved();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void onCursorMoved() {
		try {
			this.pickX = this.cursorTracker.x;
			this.DataPanel = this.cursorTracker.y;
			if (this.ModePanel.isSelected()) {
				SparseCmpGatherManager cmpManager = RefractionProject.getInstance().getCmpGatherManager();
				cmpManager.selectNearestCMP(this.cursorTracker.x, this.cursorTracker.y, this.rawTraces);
				this.pickX = cmpManager.selectedX;
				this.DataPanel = cmpManager.selectedY;
				RefractionProject.getInstance().updateHeaders(this.rawTraces, true, true);
				RefractionProject.getInstance().updateEnsemble(this.rawTraces);
			} else if (RefractionProject.getInstance().is3D()) {
				Grid3D_Conversion grid = RefractionProject.getInstance().getGrid3D();
				grid.setWorldLocation(this.cursorTracker.x, this.cursorTracker.y);
				int binMode = this.Tracer.getSelectedIndex();
				this.rawTraces.clearTraces(false);
				RefractionProject.getInstance().ensemble_Bin3D(this.rawTraces, grid.gridIndexX, grid.gridIndexY,
						binMode, true);
			} else {
				GridLocator field = RefractionProject.getInstance().getGridLocator();
				int binIndex = field.nearestIndex(this.cursorTracker.x, this.cursorTracker.y);
				int binMode = this.Tracer.getSelectedIndex();
				this.pickX = field.getX(binIndex);
				this.DataPanel = field.getY(binIndex);
				this.rawTraces.clearTraces(false);
				RefractionProject.getInstance().ensemble_Bin2D(this.rawTraces, binIndex, binMode, true);
			}

			InteractiveModel model = RefractionProject.getInstance().getInteractiveModel();
			double TablePanel = 50.0;
			if (RefractionProject.getInstance().units_feet()) {
				TablePanel = 50.0;
			}

			this.SettingsPanel = this.weightedValueAt(this.pickX, this.DataPanel);
			model.setLocation(this.pickX, this.DataPanel, this.SettingsPanel, TablePanel);
			if (model.getPickLayer() != null) {
				model.getPickLayer().shiftEnabled = this.shiftSlider.isCheckSelected();
				model.getPickLayer().shiftValue = this.shiftSlider.getDoubleValue();
			}

			this.refreshTraces(true);
			PlotCanvas canvas = this.plotHolder.getCanvas();
			canvas.updateBounds();
			canvas.repaint();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Inverse-distance weighted value of the receiver and shot tables at the given
	 * position, skipping rows whose flag column is set.
	 */
	protected double weightedValueAt(double x, double y) {

		try {
			double valueSum = 0.0;
			double weightSum = 1.0E-50;
			for (int tableIter = 1; tableIter <= 2; tableIter++) {
				Table_Abstract table = RefractionProject.getInstance().receiverTable();
				if (tableIter == 2) {
					table = RefractionProject.getInstance().shotTable();
				}

				int xCoordIndex = table.column_indexOfColumn(strings[14]);
				int yCoordIndex = table.column_indexOfColumn(strings[49]);
				int valueIndex = table.column_indexOfColumn(strings[28]);
				int okIndex = table.column_indexOfColumn(strings[20]);

				for (int recIter = 0; recIter < table.row_count(); recIter++) {
					if (!table.getBool(recIter, okIndex)) {
						double dx = x - table.getDouble(recIter, xCoordIndex);
						double dy = y - table.getDouble(recIter, yCoordIndex);
						double distance2 = dx * dx + dy * dy;
						double value = table.getDouble(recIter, valueIndex);
						double weight = 1.0 / (1.0 + distance2 * distance2);
						valueSum += weight * value;
						weightSum += weight;
					}
				}
			}

			double result = valueSum / weightSum;
			return result;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0.0;
		}
	}

	private static final String[] strings;

	// Decodes the string table: the first block uses seed 93, the second seed 72.
	static {
		String[] decryptedStrings = new String[53];
		int count = 0;
		String encrypted = "";
		int length = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		int seed = 93;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = encrypted.substring(position, position + chunkLength).toCharArray();
			for (int p = 0; p < chars.length; p++) {
				int key;
				switch (p % 7) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 14;
					break;
				case 4:
					key = 52;
					break;
				case 5:
					key = 96;
					break;
				default:
					key = 34;
					break;
				}
				chars[p] = (char) (chars[p] ^ (seed ^ key));
			}
			decryptedStrings[count++] = new String(chars).intern();
			if ((position += chunkLength) < length) {
				chunkLength = encrypted.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			encrypted = "";
			length = "".length();
			chunkLength = '\u0007';
			position = -1;
			seed = 72;
			secondBlock = true;
		}
		strings = decryptedStrings;
	}
}
