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
import com.BrasaLin.Math.GridLocator;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.ProjectModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Tools.ViewType;
import com.BrasaLin.Windows.Ensemble.Sequence.IntArrayGuard;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSortKey;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleWiggleView;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.LineSeries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragEventHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseEventHandler;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;
import com.BrasaLin.Windows.Shared.ModeTabs;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RefractionPanel2 extends JSplitPane implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener {

	// input and output traces
	protected Ensemble rawTraces = new Ensemble();
	protected Ensemble workingTraces = new Ensemble();
	protected Ensemble outputEnsemble = new Ensemble();
	
	// components
	protected JTabbedPane tabbedPane = new JTabbedPane();
	protected JComboBox<String> foldComboBox = new JComboBox<>();
	protected EnsembleWiggleView traceHeaderView;
	protected EnsembleOptionsWidget wiggleView;
	protected IntArrayGuard sequenceView;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected PlotView topPlot;
	protected PlotView bottomPlot;
	protected MouseEventHandler mouseHandler = new MouseEventHandler();
	protected ProjectModel refractionModel = new ProjectModel();
	protected double pickX;
	protected double pickY;
	protected GraphPanel mapView = new GraphPanel(false);
	protected JButton runButton;
	protected LineSeries basemapPaintable = null;
	protected LineSeries sequencePaintable = null;
	protected ClickEventHandler clickHandler;
	protected DragEventHandler dragHandler;
	protected boolean interactive;
	
	protected LinearLayoutWidget layoutWidget;
	protected RefractionChartPanel outputPanel;
	protected RefractionChartPanel inputPanel;
	protected GraphPanel mapPane = new GraphPanel(false);
	protected JRadioButton basemapRadio = new JRadioButton(STRINGS[29]);
	protected JRadioButton sequenceRadio = new JRadioButton(STRINGS[13]);
	protected JRadioButton shotRadio = new JRadioButton(STRINGS[22]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField shotField = new JTextField(STRINGS[23]);
	protected JTextField receiverField = new JTextField(STRINGS[18]);
	protected JTextField sourceField = new JTextField(STRINGS[5]);
	protected JButton saveButton;
	protected SliderWidget velocitySlider;
	protected ModeSelectorWidget modeSelector;
	private static final String[] STRINGS;

	static {
		// decode the string table
		String[] decoded = new String[49];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0014';
		int position = -1;
		outer: while (true) {
			int key = 118;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 111;
						break;
					case 1:
						mask = 54;
						break;
					case 2:
						mask = 107;
						break;
					case 3:
						mask = 97;
						break;
					case 4:
						mask = 111;
						break;
					case 5:
						mask = 27;
						break;
					default:
						mask = 54;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						break;
					}
					break outer;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u0007';
					position = -1;
					break;
				}
				key = 26;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
	}

	
	public RefractionPanel2(boolean interactive) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			this.interactive = interactive;

			// get the project
			RefractionProject project = RefractionProject.getInstance();
			
			// model setup
			refractionModel.readState(project.getModelState());
			mouseHandler.model = refractionModel;
			
			// build the user interface
			setLeftComponent(buildLeftPanel());
			setRightComponent(buildRightPanel());
			
			// load layers
			loadPaintables();
			
			// graphics
			redraw();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}
	
	public void loadData(String filename) {
		try {
			this.refractionModel.load(filename);	
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void saveData(String filename) {
		try {		
			this.refractionModel.save(filename);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void refresh() {
		try {
			RefractionProject project = RefractionProject.getInstance();
			this.refractionModel.writeState(project.getModelState());
			project.getModelStore().save(project.getModelState());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent buildControlPanel() {
		try {
			// cmp data
			SparseCmpGatherManager cmpData = RefractionProject.getInstance().getCmpGatherManager();
			
			// add radio buttons
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget radioWidget = widget.createVertical(3, STRINGS[21], 0);
			
			// now add the radio buttons to it
			radioWidget.addComponent(basemapRadio, 0);
			radioWidget.addComponent(sequenceRadio, 0);
			radioWidget.addComponent(shotRadio, 0);
			
			// set basemap off if not valid
			boolean basemapOn = cmpData.valid() && RefractionProject.getInstance().is3D();
			basemapRadio.setEnabled(basemapOn);
			if (basemapOn) {
				basemapRadio.setSelected(true);
			}
			else {
				shotRadio.setSelected(true);
			}
			

			
			basemapRadio.addActionListener(this);
			sequenceRadio.addActionListener(this);
			shotRadio.addActionListener(this);
			
			radioGroup.add(basemapRadio);
			radioGroup.add(sequenceRadio);
			radioGroup.add(shotRadio);
			
			LinearLayoutWidget foldWidget = widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[24], 0);
			foldComboBox.addItem(STRINGS[15]);
			if (RefractionProject.getInstance().is3D()) {
				for (int i=1; i<11; i++) {
					foldComboBox.addItem(String.format(STRINGS[31], 2*i + 1, 2*i + 1));
				}
			} else {
				for (int i=1; i<11; i++) {
					foldComboBox.addItem(String.format(STRINGS[46], 2*i + 1));
				}
			}
			this.foldComboBox.setSelectedIndex(1);
			foldWidget.addComponent(foldComboBox, 10);
			
			widget.createLabel(STRINGS[16], 2, 0);
			widget.createLabel(STRINGS[43], 2, 0);
			
			// configure the map view
			this.mapView.showAxes(false, false);
			this.mapView.showToolbar(false);			
			widget.addComponent(mapView, 10);
			
			LinearLayoutWidget cmdLayout = widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.runButton = cmdLayout.createButton(STRINGS[42], this, 0);
			cmdLayout.addStretch(10);
			
			
			this.clickHandler = new ClickEventHandler(1);
			this.clickHandler.addListener(this);
			this.dragHandler = new DragEventHandler();
			this.dragHandler.addListener(this);
			
			// return
			return widget;
			
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent buildLeftPanel() {
		try {
			// Create the sequence view
			sequenceView = new IntArrayGuard(STRINGS[27], EnsembleWorker_Sequence.SequenceType.Interactive);
			// get the ensemble worker
			sequenceWorker = sequenceView.getWorker();
			// add listeners
			sequenceWorker.addListener(this);
			
			// create the wiggle view
			wiggleView = new EnsembleOptionsWidget(null);
			wiggleView.setDisplayFlags(false, true);
			wiggleView.setCompact(true);
			wiggleView.initialize();

			
			// add the mode changer
			ModeTabs tabbedView = new ModeTabs();
			tabbedView.addMode(ViewType.Basemap, buildControlPanel(), STRINGS[33]);
			tabbedView.addMode(ViewType.Sequence, this.sequenceView, STRINGS[39]);
			tabbedView.addMode(ViewType.Wiggle, this.wiggleView, STRINGS[35]);
			
			// return the tabbed view
			return tabbedView;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent buildRightPanel() {
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			if (this.interactive) {
				splitter.setLeftComponent(buildParameterPanel());
			}
			else {
				splitter.setLeftComponent(buildTracePanel());
			}
			splitter.setRightComponent(buildPlotPanel());
			splitter.setOneTouchExpandable(true);
			splitter.setResizeWeight(1.0);
			
			// add this to the tabbed view and return
			this.tabbedPane.addTab(STRINGS[30], splitter);
			
			// add the data tabs
			this.tabbedPane.addTab(STRINGS[9], new DataPanel(refractionModel, DataPanel.Mode.Velocity));
			this.tabbedPane.addTab(STRINGS[11], new DataPanel(refractionModel, DataPanel.Mode.Time));
			
			return this.tabbedPane;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected JComponent buildParameterPanel() {
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			splitter.setLeftComponent(buildTracePanel());
			
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget layout2 = layout.createHorizontal(0, null, 0);

			// left side
			GridLayoutWidget grid = layout2.createGridLayoutWidget(0, 5);
			grid.addSimple(0, new JLabel(STRINGS[7]), this.sourceField);
			grid.addSimple(1, new JLabel(STRINGS[48]), this.shotField);
			grid.addSimple(2, new JLabel(STRINGS[2]), this.receiverField);
			
			// right side
			LinearLayoutWidget layout3 = layout2.createVertical(0, null, 5);
			this.saveButton = layout3.createButton(STRINGS[10], this, 0);
			layout3.addStretch(10);
			
			JTabbedPane tabbedPane = new JTabbedPane();
			this.outputPanel = new RefractionChartPanel();
			this.inputPanel = new RefractionChartPanel();
			tabbedPane.addTab(STRINGS[36], mapPane);
			tabbedPane.addTab(STRINGS[4], this.outputPanel);
			tabbedPane.addTab(STRINGS[26], this.inputPanel);
			layout.addComponent(tabbedPane, 10);


			
			// return
			splitter.setRightComponent(layout);
			return splitter;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	
	protected JComponent buildTracePanel() {
		try {
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			widget.addComponent(buildSliderPanel(), 0);
			
			// add wiggle view
			this.traceHeaderView = new EnsembleWiggleView(1);
			this.traceHeaderView.setSortKey(EnsembleSortKey.TraceHeader);
			this.traceHeaderView.setHeaderKeys(STRINGS[8], STRINGS[6]);
			this.traceHeaderView.setOptions(this.wiggleView);
			widget.addComponent(this.traceHeaderView, 10);
			
			this.traceHeaderView.initialize();
			this.traceHeaderView.addEventHandler(0, mouseHandler);
			mouseHandler.enabled = true;
			mouseHandler.addListener(this);
			
			return widget;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent buildSliderPanel() {
		try {
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);

			// mode selector
			this.modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[32], STRINGS[25], STRINGS[44], STRINGS[0]);
			this.modeSelector.getNotifier().addListener(this);
			widget.addComponent(modeSelector, 2);

			// velocity slider
			this.velocitySlider = new SliderWidget(this, null, STRINGS[20], 0, 3000.0, 1000.0, 22000.0);
			widget.addComponent(velocitySlider, 3);
			

			// add a stretch at its end if not in interactive mode
			if (!this.interactive) {
				widget.addStretch(4);
			}
			
			// read
			readParameters();
			
			// return
			return widget;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}


	
	protected JComponent buildPlotPanel() {
		try {
			LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			// create the top widget
			this.topPlot = new PlotView(STRINGS[3], STRINGS[1]);
			this.topPlot.getNotifier().addListener(this);
			
			// create the bottom widget
			this.bottomPlot = new PlotView(STRINGS[37], STRINGS[19]);
			this.bottomPlot.getNotifier().addListener(this);

			widget.addComponent(this.topPlot, 0);
			widget.addComponent(this.bottomPlot, 0);
			widget.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(widget, -1, null, true);
			
			// return
			return widget;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	
	protected void readParameters() {
		try {
			this.refractionModel.linearShift = this.modeSelector.getSelectedMode() == 1;
			this.refractionModel.modelShift = this.modeSelector.getSelectedMode() == 2;
			this.refractionModel.shiftVelocity = this.velocitySlider.getDoubleValue();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleParameterWidgetChanged(Object source) {
		try {
			if (source == this.velocitySlider) {
				readParameters();
				updateTraces(false);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void loadPaintables() {
		try {
			this.basemapPaintable = DataRangeLoader.loadPaintable(STRINGS[41]);
			this.sequencePaintable = DataRangeLoader.loadPaintable(STRINGS[17]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void redraw() {
		try {
			// get the canvas
			PlotCanvas canvas = mapView.getCanvas();
			
			// clear it
			canvas.clear();
			canvas.resetView();
			
			// add the basemap and sequence layers if they were loaded
			if (this.basemapPaintable != null) {
				canvas.addPaintable(basemapPaintable, -9999);
			}
			if (this.sequencePaintable != null) {
				canvas.addPaintable(sequencePaintable, -9999);
			}
			
			// draw the refraction model
			canvas.addPaintable(this.refractionModel, ProjectModel.Layer.Map.ordinal());
			
			// finish other painting
			
			if (basemapRadio != null && basemapRadio.isSelected() == true) {
				// get the cmp gathers
				SparseCmpGatherManager gatherList = RefractionProject.getInstance().getCmpGatherManager();
				if (gatherList.size() > 0) {
					CmpGatherPaintable cmpPaintable = new CmpGatherPaintable(gatherList);
					canvas.addPaintable(cmpPaintable, -9999);
				}
			}


			// set the paint layer of the axis
			canvas.getAxis().setPaintLayer(AxisDirection.PaintLayer.Basemap);
			
			// repaint
			canvas.fitToData();
			canvas.resetView();
			canvas.updateAxes();

			canvas.addEventHandler(clickHandler);
			canvas.addEventHandler(dragHandler);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			if (evt.getSource() == this.saveButton) {
				onReset();
				return;
			}

			
			// if run button was pressed
			if (evt.getSource() == this.runButton) {
				
				// rebuild the model
				this.refractionModel.rebuild();
				
				// clear the traces
				this.rawTraces.clearTraces(true);
				updateTraces(true);
				redraw();
			}
			
			// if a display mode was selected
			if (evt.getSource() == this.basemapRadio || evt.getSource() == this.shotRadio || evt.getSource() == sequenceRadio) {
				redraw();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void drawTraces() {
		try {
			traceHeaderView.setEnsemble(0, outputEnsemble);
			traceHeaderView.setScaling(0, true, 0., 0., true, 0., 0.);
			traceHeaderView.autoScale();
			traceHeaderView.addPaintable(0, this.refractionModel, ProjectModel.Layer.Branch.ordinal());
			traceHeaderView.redraw();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void updateTraces(boolean redraw) {
		try {
			// do the workflow
			if (rawTraces == null) {
				outputEnsemble = null;
			}
			else {
				// copy raw traces into working traces
				rawTraces.copyToOtherEnsemble(workingTraces);
				
				// do the worker
				outputEnsemble = sequenceWorker.work(workingTraces);
			}
			
			// apply shift
			applyShift();
						
			// redraw
			if (redraw) {
				drawTraces();
			}
			else {
				this.traceHeaderView.refreshTraces();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void applyShift() {
		try {
			if (this.modeSelector.getSelectedMode() == 0) {
				return;
			}
			if (outputEnsemble == null) {
				return;
			}
			
			// what is the header index for the shift
			int shiftIndex = outputEnsemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[12]);
			int sxIndex = outputEnsemble.dictionary().getEntryIndex(STRINGS[45], STRINGS[34]);
			int syIndex = outputEnsemble.dictionary().getEntryIndex(STRINGS[45], STRINGS[40]);
			int rxIndex = outputEnsemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[47]);
			int ryIndex = outputEnsemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[38]);
			
			
			// loop and shift
			if (this.modeSelector.getSelectedMode() == 1) {
				double velocity = velocitySlider.getDoubleValue();
				for (int i=0; i<outputEnsemble.traceCount(); i++) {
					FloatArrayWrapper data = outputEnsemble.trace(i).data();
					
					// get the shift parameter
					double offset = outputEnsemble.trace(i).header().getDouble(shiftIndex);
					
					// calculate shift
					float shift = (float) (1000.0 * offset / velocity);
					data.addShiftToFirstSampleCoord((float)0.0 - shift);
				}
			}
			else if (this.modeSelector.getSelectedMode() == 2) {
				for (int i=0; i<outputEnsemble.traceCount(); i++) {
					EnsembleTrace trace = outputEnsemble.trace(i);
					FloatArrayWrapper data = trace.data();
					
					// get the shift parameter
					double offset = trace.header().getDouble(shiftIndex);
					double sx = trace.header().getDouble(sxIndex);
					double sy = trace.header().getDouble(syIndex);
					double rx = trace.header().getDouble(rxIndex);
					double ry = trace.header().getDouble(ryIndex);
					
					// get the middle point
					double mx = ((double)0.5)*(sx+rx);
					double my = ((double)0.5)*(sy+ry);
					
					// get the time
					float ft = this.refractionModel.getTime(mx, my, (float) offset, true);
					
					// add the shift
					data.addShiftToFirstSampleCoord((float)0.0 - ft);
				}
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void onReset() {

	}
	
	public void handleGenericObjectListener(Object source, Object arg) {
		try {
			if (source == this.modeSelector) {
				this.readParameters();
				updateTraces(true);
				return;
			}
			
			// if a branch point was moved
			if (source == this.mouseHandler) {
				// update model
				this.refractionModel.moveBranchPoint(mouseHandler.pointIndex, mouseHandler.pointX, mouseHandler.pointY);
				this.refractionModel.recalculate();
				
				// recalculate
				updateTraces(false);
				
				// reset
				onReset();
			}
			
			// update the trace view when a plot changes
			if (source == this.bottomPlot) {
				traceHeaderView.setLowerHeader(bottomPlot.getKey(), bottomPlot.getMinimum(), bottomPlot.getMaximum());
				return;
			}
			if (source == this.topPlot) {
				traceHeaderView.setUpperHeader(topPlot.getKey(), topPlot.getMinimum(), topPlot.getMaximum());
				return;
			}
			
			// check if the worker has changed
			if (source == this.sequenceWorker) {
				if (this.sequenceWorker.parameters.changed) {
					updateTraces(false);
				}
				return;
			}
			
			// if the point was dragged
			if (source == this.dragHandler) {
				if (this.dragHandler.action == 82) {
					this.refractionModel.moveTo(this.dragHandler.worldX, this.dragHandler.worldY);
					
					// redraw the screen
					redraw();
					mapView.getCanvas().repaint();
					if (this.refractionModel.currentPoint == null) {
						this.rawTraces.clearTraces(false);
						this.updateTraces(true);
					}
					return;
				}
				return;
			}
			
			// if the click handler was selected
			if (source == this.clickHandler) {
				onPick();
				return;
			}
			

		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void onPick() {
		try {
			this.pickX = this.clickHandler.worldX;
			this.pickY = this.clickHandler.worldY;
			
			// only if the sequence mode is selected
			if (this.sequenceRadio.isSelected()) {
				// add the point to the model
				this.refractionModel.addPoint(this.clickHandler.screenX, this.clickHandler.screenY, this.pickX, this.pickY);
				this.refractionModel.recalculate();
				
				// determine the x/y location of the point that was clicked
				this.pickX = this.refractionModel.currentPoint.x;
				this.pickY = this.refractionModel.currentPoint.y;

			
				// get the cell index where the click occurred
				if (RefractionProject.getInstance().is3D()) {
					// 3D
					// grid conversion
					Grid3D_Conversion gridConversion = RefractionProject.getInstance().getGridConversion();
					gridConversion.setWorldLocation(this.pickX, this.pickY);

					// get the fold
					int fold  = this.foldComboBox.getSelectedIndex();

					// get the data
					rawTraces.clearTraces(false);
					RefractionProject.getInstance().ensemble_Bin3D(this.rawTraces, gridConversion.P, gridConversion.Q, fold, true);
				} else {
					// 2D
					// baseline 2D
					GridLocator baseline = RefractionProject.getInstance().getBaseline();

					// get the cell index
					int bin = baseline.getBin(this.pickX, this.pickY);

					// get the fold
					int fold  = this.foldComboBox.getSelectedIndex();

					// get the data
					rawTraces.clearTraces(false);
					RefractionProject.getInstance().ensemble_Bin2D(rawTraces, bin, fold, true);
				}
			}
			
			// if the basemap is visible, then this is where we make the cdp gather
			if (this.basemapRadio.isSelected()) {
				// get the sparse cmp manager
				SparseCmpGatherManager sparse = RefractionProject.getInstance().getCmpGatherManager();
				// get the cmp ensemble
				sparse.selectNearestCMP(this.clickHandler.worldX, this.clickHandler.worldY, this.rawTraces);		
				// apply statics
				RefractionProject.getInstance().applyStatics(this.rawTraces, true, true);
				// filter 
				RefractionProject.getInstance().filter(this.rawTraces);
				// center the model on the selected cmp
				this.refractionModel.centerOn(sparse.cmpX, sparse.cmpY, 100.0);
			}
			
			// if the shot gather is visible
			if (this.shotRadio.isSelected()) {
				
				// add the point to the model
				this.refractionModel.addPoint(this.clickHandler.screenX, this.clickHandler.screenY, this.pickX, this.pickY);
				this.refractionModel.recalculate();
				
				// determine the x/y location of the point that was clicked
				this.pickX = this.refractionModel.currentPoint.x;
				this.pickY = this.refractionModel.currentPoint.y;
				
				// clear the data
				this.rawTraces.clearTraces(true);
				
				// shot table
				RefractionProject.getInstance().shotTable().selectNearestSpatialPoint(this.pickX, this.pickY);
				
				// get the ensemble
				int shot = RefractionProject.getInstance().shotTable().selectedShot;
				RefractionProject.getInstance().ensemble_Shot(this.rawTraces, shot, true);
				
				// filter the ensemble
				RefractionProject.getInstance().filter(this.rawTraces);
			}
			
			// update the traces
			this.updateTraces(true);
			
			// redraw the screen only on success
			PlotCanvas canvas = mapView.getCanvas();
			canvas.markDirty();
			canvas.repaint();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshModelIfNeeded() {
		try {
			// check if the model is needed, if not, don't refresh it here
			if (this.refractionModel.active == false) {
				return;
			}
			
			// if the model has not been calculated yet
			if (this.refractionModel.currentPoint.solution == null) {
				// calculate it
				this.refractionModel.solve(this.refractionModel.nodes.length, this.refractionModel.nodes, this.refractionModel.nodeValues);
				this.refractionModel.recalculate();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	
}
