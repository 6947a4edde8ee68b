/*
 * Builds a split-pane Swing window for refraction analysis around one shared RefractionModel. A
 * map pick loads a gather into sourceEnsemble by CMP, bin or shot, depending on the radio mode.
 * reloadTraces then copies it into workEnsemble, runs the interactive sequence worker to get
 * resultEnsemble, optionally shifts each trace in time, and shows it in traceView. Picks made on
 * the trace graph go back into the model, which is rebuilt, and the traces are reloaded. The
 * constructor must build the left side before the right, because the trace graph links to
 * wiggleView and the map refresh attaches clickEvent and dragEvent, all of which the left side
 * creates.
 */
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
import com.BrasaLin.Math.Grid;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.Ensemble.AxisMode;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.TextEffectsWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpLayer;
import com.BrasaLin.Windows.Java2D.SectionView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MapKeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TraceEditHandler;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;
import com.BrasaLin.Windows.Shared.EditableTable;
import com.BrasaLin.Windows.Shared.TabManager;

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

public class RefractionWindow extends JSplitPane implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener {
	
	/**
	 * Raw gather for the current pick; it is never processed directly, so every reload starts
	 * again from the same input traces.
	 */
	protected Ensemble sourceEnsemble = new Ensemble();
	/**
	 * Scratch copy that each reload refills from sourceEnsemble before handing it to the worker.
	 */
	protected Ensemble workEnsemble = new Ensemble();
	/**
	 * Worker output that applyShift changes in place and traceView displays; reloadTraces sets it
	 * to null when sourceEnsemble is null, and applyShift then does nothing.
	 */
	protected Ensemble resultEnsemble = new Ensemble();
	
	protected JTabbedPane tabs = new JTabbedPane();

	protected JComboBox<String> binSizeCombo = new JComboBox<String>();
	
	protected EnsembleGraph traceView;
	protected TextEffectsWidget wiggleView;
	protected SequenceWidget sequence;
	protected EnsembleWorker_Sequence worker;

	protected SectionView firstWidget;
	protected SectionView secondWidget;
	
	protected TraceEditHandler eventHandler = new TraceEditHandler();
	protected RefractionModel model = new RefractionModel();
	protected double cursorX, cursorY;
	
	protected MapPanel plot = new MapPanel(false);
	protected JButton resetButton;
	protected PointLayer firstLayer = null, secondLayer = null;
	
	protected PickHandler clickEvent;
	protected MapKeyHandler dragEvent;

	protected boolean expanded;
	
	// Input Mode
	protected LinearLayoutWidget layout;
	protected EditableTable infoPanel;
	protected EditableTable detailPanel;
	protected MapPanel auxPlot = new MapPanel(false);
	protected JRadioButton cmpRadio = new JRadioButton(strings[24]);
	protected JRadioButton binRadio = new JRadioButton(strings[48]);
	protected JRadioButton shotRadio = new JRadioButton(strings[0]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField velocityField = new JTextField(strings[39]);
	protected JTextField timeField = new JTextField(strings[27]);
	protected JTextField offsetField = new JTextField(strings[31]);
	protected JButton applyButton;
	
	// Shift Control
	protected SliderWidget velocitySlider;
	protected ChoiceWidget2 modeSelector;

	/**
	 * Reads the model from the session store first, so the widgets built next (mode selector,
	 * slider, map layer) start from the stored state; any failure goes to ExceptionMonitor and can
	 * leave the window partly built.
	 */
	public RefractionWindow(final boolean create) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			expanded = create;
			RefractionSession s = RefractionSession.getInstance();
			model.readFrom(s.dataStore());
			
			// Shares this window's model with the trace edit handler, so its picks and the branch
			// overlay drawn in traceView refer to the same object.
			eventHandler.model = model;
			
			setLeftComponent(createLeftComponent());
			setRightComponent(createRightComponent());
			
			loadLayers();
			refreshDisplay();
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadModel(final String refrFilePath) {
		try {
			model.load(refrFilePath);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void saveModel(final String refrFilePath) {
		try {
			model.save(refrFilePath);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Writes the current model into the session data store and then saves that store through
	 * session storage; nothing is read back into the model.
	 */
	public void reloadModel() {
		try {
			RefractionSession s = RefractionSession.getInstance();
			model.writeTo(s.dataStore());
			s.storage().save(s.dataStore());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/// JComponent creation
	
	protected JComponent createControlPanel() {
		try {
			SparseCmpGatherManager sparseCMPs = RefractionSession.getInstance().sparseCmpGathers();
			
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget cmpLine = layout.createVertical(3, strings[44], 0);  {
				cmpLine.addComponent(cmpRadio, 0);
				cmpLine.addComponent(binRadio, 0);
				cmpLine.addComponent(shotRadio, 0);

				// CMP mode is offered only when the sparse CMP gathers are valid and the session
				// is 3D; otherwise shot mode becomes the default.
				boolean cmpSupported = sparseCMPs.valid() && RefractionSession.getInstance().is3D();
				cmpRadio.setEnabled(cmpSupported);

				// Default Mode
				if (cmpSupported) {
					cmpRadio.setSelected(true);
				} else {
					shotRadio.setSelected(true);
				}

				cmpRadio.addActionListener(this);
				binRadio.addActionListener(this);
				shotRadio.addActionListener(this);

				radioGroup.add(cmpRadio);
				radioGroup.add(binRadio);
				radioGroup.add(shotRadio);
			}

			// Item 0 is a separate entry, and items 1 to 10 give odd sizes 2i+1 (3 to 21), shown
			// as square in 3D and one-dimensional in 2D; handlePick passes the selected index
			// itself, so index 3 requests the bin labelled 7 (7x7 in 3D).
			LinearLayoutWidget binLine = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[16], 0); {
				binSizeCombo.addItem(strings[14]);
				if (RefractionSession.getInstance().is3D()) {
					for (int i = 1; i < 11; i++) {
						binSizeCombo.addItem(String.format(strings[28], 2 * i + 1, 2 * i + 1));
					}
				} else {
					for (int i = 1; i < 11; i++) {
						binSizeCombo.addItem(String.format(strings[30], 2 * i + 1));
					}
				}
				// Index 1 makes the smallest odd size, 3, the default.
				binSizeCombo.setSelectedIndex(1);

				binLine.addComponent(binSizeCombo, 10);
			}
			layout.createLabel(strings[37], 2, 0);
			layout.createLabel(strings[15], 2, 0);
			plot.setScrollBarsVisible(false, false);
			plot.setToolBarVisible(false);
			layout.addComponent(plot, 10);
			
			LinearLayoutWidget resetRow = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0); {
				resetButton = resetRow.createButton(strings[19], this, 0);
				resetRow.addStretch(10); 
			}
			
			// The pick and key handlers are only created here; refreshDisplay attaches them to the
			// chart, and handleGenericObjectListener tells them apart by sender.
			clickEvent = new PickHandler(1);
			clickEvent.addListener(this);
			dragEvent = new MapKeyHandler();
			dragEvent.addListener(this);
			
			return layout;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Must run before createRightComponent: it creates wiggleView, which createTracePanel links to
	 * traceView, and through createControlPanel it creates the map handlers.
	 */
	protected JComponent createLeftComponent() {
		try {
			sequence = new SequenceWidget(strings[2], EnsembleWorker_Sequence.SequenceType.Interactive);
			worker = sequence.getWorker();
			worker.addListener(this);
			
			wiggleView = new TextEffectsWidget(null);
			wiggleView.setDisplayOptions(false, true);
			wiggleView.setShowControls(true);
			wiggleView.initialize();
			
			TabManager mgr = new TabManager();
			mgr.addTab(IconType.Basemap, createControlPanel(), strings[10]);
			mgr.addTab(IconType.Sequence, sequence, strings[41]);
			mgr.addTab(IconType.Wiggle, wiggleView, strings[29]);
			return mgr;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent createRightComponent() {
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// In expanded mode the input panel wraps the trace panel, so createTracePanel runs
			// exactly once on either path and traceView always exists afterwards.
			if (expanded) {
				splitter.setLeftComponent(createInputPanel());
			} else {
				splitter.setLeftComponent(createTracePanel());
			}
			splitter.setRightComponent(createWidgetPanel());
			splitter.setOneTouchExpandable(true);
			// A weight of 1.0 gives all extra width to the trace side and keeps the section
			// widgets at their preferred width.
			splitter.setResizeWeight(1.0);
			
			tabs.addTab(strings[25], splitter);
			tabs.addTab(strings[36], new ModelMapPanel(model, ModelMapPanel.Quantity.Velocity));
			tabs.addTab(strings[45], new ModelMapPanel(model, ModelMapPanel.Quantity.Time));
			return tabs;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Left side holds the trace panel; right side holds the offset, velocity and time fields with
	 * an Apply button, above a tabbed area with an auxiliary map and two editable tables.
	 */
	protected JComponent createInputPanel() {
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitter.setLeftComponent(createTracePanel());
			
			LinearLayoutWidget rightPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget topRow = rightPanel.createHorizontal(0, null, 0); {
				GridLayoutWidget grid = topRow.createGridLayoutWidget(0, 5); {
					int row = 0; grid.addSimple(row++, new JLabel(strings[32]), offsetField);
					grid.addSimple(row++, new JLabel(strings[23]), velocityField);
					grid.addSimple(row++, new JLabel(strings[34]), timeField);
				}

				LinearLayoutWidget buttonPanel = topRow.createVertical(0, null, 5);
				applyButton = buttonPanel.createButton(strings[38], this, 0);
				buttonPanel.addStretch(10);
			}
			
			JTabbedPane tabs = new JTabbedPane();
			infoPanel = new EditableTable();
			detailPanel = new EditableTable();
			
			tabs.addTab(strings[9], auxPlot);
			tabs.addTab(strings[21], infoPanel);
			tabs.addTab(strings[11], detailPanel);
			rightPanel.addComponent(tabs, 10);
			splitter.setRightComponent(rightPanel);
			return splitter;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent createTracePanel() {
		try {
			LinearLayoutWidget tracePane = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			tracePane.addComponent(createSliderPanel(), 0);
			traceView = new EnsembleGraph(1);
			traceView.setAxisMode(AxisMode.TraceHeader);
			traceView.setAxisHeaders(strings[40], strings[26]);
			traceView.setWiggleWidget(wiggleView);
			tracePane.addComponent(traceView, 10);
			
			traceView.initialize();
			// The edit handler is installed on graph 0 and activated; each pick it reports comes
			// back through handleGenericObjectListener, which adds it to the model.
			traceView.setEventHandler(0, eventHandler);
			eventHandler.active = true;
			eventHandler.addListener(this);
			return tracePane;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent createSliderPanel() {
		try {
			LinearLayoutWidget sliderPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null); {
				// Choice indices drive applyShift and syncModelParameters: 0 applies no shift, 1
				// shifts by offset over the slider velocity, 2 shifts by model time, and any other
				// index sets both model flags false.
				modeSelector = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical, strings[18], strings[8], strings[47], strings[20]);
				modeSelector.changeNotifier().addListener(this);
				sliderPanel.addComponent(modeSelector, 2);
				velocitySlider = new SliderWidget(this, null, strings[43], 0, 3000.0, 1000.0, 22000.0);
				sliderPanel.addComponent(velocitySlider, 3);
				if (!expanded) {
					sliderPanel.addStretch(4);
				}
			}
			// Runs only after modeSelector and velocitySlider both exist, so the model flags match
			// the controls from the start.
			syncModelParameters();
			return sliderPanel;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JComponent createWidgetPanel() {
		try {
			LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// Each SectionView reports changes to this window, which forwards its start, end and
			// active state to the matching section of traceView.
			firstWidget = new SectionView(strings[6], strings[42]);
			firstWidget.changeNotifier().addListener(this);

			secondWidget = new SectionView(strings[3], strings[22]);
			secondWidget.changeNotifier().addListener(this);

			layoutWidget.addComponent(firstWidget, 0);
			layoutWidget.addComponent(secondWidget, 0);
			layoutWidget.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(layoutWidget, -1, null, true);
			
			return layoutWidget;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Translates the selector index into the two exclusive model flags; for example, index 2 gives
	 * constantVelocityShift false and modelShift true. shiftVelocity is always copied from the
	 * slider, whatever the mode.
	 */
	protected void syncModelParameters() {
		try {
			model.constantVelocityShift = (modeSelector.getSelectedIndex() == 1);
			model.modelShift = (modeSelector.getSelectedIndex() == 2);
			model.shiftVelocity = velocitySlider.getDoubleValue();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// Events from GUI Controls
	
	public void handleParameterWidgetChanged(Object sender) {
		try {
			// Only the velocity slider is handled; the reload keeps the current zoom (readjust
			// false), so dragging the slider redraws in place.
			if (sender == velocitySlider) {
				syncModelParameters();
				reloadTraces(false);
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void loadLayers() {
		try {
			firstLayer = LoopControl.loadLayer(strings[13]);
			secondLayer = LoopControl.loadLayer(strings[17]);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Rebuilds the map from nothing on each call, in this order: the optional loop layers, the
	 * model's map layer, and then, in CMP mode only, the sparse CMP positions when at least one
	 * gather exists.
	 */
	protected void refreshDisplay() {
		try {
			Chart chart = plot.getChart();
			
			chart.clearPaintables();
			chart.updateBounds();
			if (firstLayer != null) chart.addPaintable(firstLayer, -9999);
			if (secondLayer != null) chart.addPaintable(secondLayer, -9999);
			chart.addPaintable(model, RefractionModel.Layer.Map.ordinal());
			
			// The null check matters because the constructor reaches refreshDisplay through
			// loadLayers, and any failure while building the controls is logged instead of
			// stopping construction.
			if (cmpRadio != null && cmpRadio.isSelected()) {
				SparseCmpGatherManager sparseCMPs = RefractionSession.getInstance().sparseCmpGathers();
				if (sparseCMPs.size() > 0) {
					SparseCmpLayer layer = new SparseCmpLayer(sparseCMPs);
					chart.addPaintable(layer, -9999);
				}
			}

			chart.layout().setRenderMode(ChartLayout.RenderMode.Basemap);
			// The chart is fitted to the new paintables and its view reset, so the map re-frames
			// after every refresh, including mode changes and selections.
			chart.fitToContents();
			chart.updateBounds(); 
			chart.resetView();
			
			// Handlers are added again after each rebuild so picks and keys keep reaching this
			// window once the chart has been cleared.
			chart.addEventHandler(clickEvent);
			chart.addEventHandler(dragEvent);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/// Events from GUI controls
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Apply returns at once; the other sources are tested in turn, and reset does not
			// match any radio button, so it never also reaches the radio branch.
			if (e.getSource() == applyButton) {
				applyChanges();
				return ;
			}

			if (e.getSource() == resetButton) {
				// Reset clears the model and the loaded gather, then reloads with readjust so the
				// trace view reframes to the empty result before the map is redrawn.
				model.reset();
				sourceEnsemble.clearTraces(true);
				reloadTraces(true);
				refreshDisplay();
			}

			// Global Elements
			if (e.getSource() == cmpRadio || e.getSource() == shotRadio || e.getSource() == binRadio) {
				refreshDisplay();
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Sets the result as graph 0's ensemble, resets zoom, and adds the model's branch layer on top
	 * so picked branches are drawn over the traces.
	 */
	public void updateTraceView() {
		try {
			traceView.setEnsemble(0, resultEnsemble);
			traceView.setDisplayRange(0, true, 0.0, 0.0, true, 0.0, 0.0);
			traceView.resetZoom();
			traceView.addPaintable(0, model, RefractionModel.Layer.Branch.ordinal());
			traceView.updateView();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Shifts cannot build up, because each call rebuilds resultEnsemble from an untouched copy of
	 * sourceEnsemble before applyShift changes it. With readjust the view is reset to the new
	 * data; without it the traces are only redrawn.
	 */
	protected void reloadTraces(final boolean readjust) {
		try {
			if (sourceEnsemble == null) {
				resultEnsemble = null;
			} else {
				sourceEnsemble.copyToOtherEnsemble(workEnsemble);
				resultEnsemble = worker.work(workEnsemble);
			}
			applyShift();

			// Show the traces in the view pane
			if (readjust) {
				updateTraceView();
			} else {
				traceView.refreshTraces();
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void applyShift() {
		try {
			if (modeSelector.getSelectedIndex() == 0) return;
			if (resultEnsemble == null) return ;

			// Header columns are looked up once per call and then reused for every trace.
			int offsetCol = resultEnsemble.dictionary().getEntryIndex(strings[1], strings[7]);
			int srcXCol = resultEnsemble.dictionary().getEntryIndex(strings[4], strings[5]);
			int srcYCol = resultEnsemble.dictionary().getEntryIndex(strings[4], strings[12]);
			int recXCol = resultEnsemble.dictionary().getEntryIndex(strings[35], strings[46]);
			int recYCol = resultEnsemble.dictionary().getEntryIndex(strings[35], strings[33]);
			// Constant-velocity mode moves each trace's first sample by minus 1000 times offset
			// over velocity; for example, offset 1500 at velocity 3000 gives time 500, so the
			// trace starts 500 earlier and a straight arrival at that velocity becomes flat.
			if (modeSelector.getSelectedIndex() == 1) {
				double overrideVelocity = velocitySlider.getDoubleValue();
				for (int i = 0; i < resultEnsemble.traceCount(); i++) {
					FloatArrayWrapper data = resultEnsemble.trace(i).data();
					double offset = resultEnsemble.trace(i).header().getDouble(offsetCol);
					float time = (float)(1000.0 * offset / overrideVelocity);
					
					data.addShiftToFirstSampleCoord(0.0f - time);
				}
				
			} else if (modeSelector.getSelectedIndex() == 2) {
				for (int i = 0; i < resultEnsemble.traceCount(); i++) {
					EnsembleTrace trace = resultEnsemble.trace(i);
					FloatArrayWrapper data = trace.data();
					
					double offset = trace.header().getDouble(offsetCol);
					double srcX = trace.header().getDouble(srcXCol);
					double srcY = trace.header().getDouble(srcYCol);
					double recX = trace.header().getDouble(recXCol);
					double recY = trace.header().getDouble(recYCol);
					
					double cmpX = (srcX + recX) * 0.5;
					double cmpY = (srcY + recY) * 0.5;
					float time = model.getTime(cmpX, cmpY, (float)offset, true);
					
					data.addShiftToFirstSampleCoord(0.0f - time);
					
				}
				
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// Intentionally does nothing
	
	public void applyChanges() {
		
	}
	/// Generic Object listener follows
	
	public void handleGenericObjectListener(final Object sender, final Object data) {
		try {
			// Mode changes reload with readjust because the shifted time range can change a lot;
			// the other senders below mostly keep the current view.
			if (sender == modeSelector) {
				syncModelParameters();
				reloadTraces(true);
			} else if (sender == eventHandler) {
				// The model has changed!
				model.addPick(eventHandler.pickOffset, eventHandler.pickTime, eventHandler.pickBranch);
				model.rebuild();
				reloadTraces(false);
				applyChanges();
			} else if (sender == secondWidget) {
				traceView.setSecondSection(secondWidget.getStart(), secondWidget.getEnd(), secondWidget.isActive());
			} else if (sender == firstWidget) {
				traceView.setFirstSection(firstWidget.getStart(), firstWidget.getEnd(), firstWidget.isActive());
			} else if (sender == worker) {
				// Take the traces
				if (worker.state.changed) {
					reloadTraces(false);
				}
			} else if (sender == dragEvent) {
				// Only this one key code reacts. It selects the model element under the cursor and
				// redraws the map; when nothing ends up selected, the gather is cleared and the
				// empty view is reset.
				if (dragEvent.keyCode == 82) {
					model.selectAt(dragEvent.x, dragEvent.y);
					refreshDisplay();
					plot.getChart().repaint();
					if (model.selection == null) {
						sourceEnsemble.clearTraces(false);
						reloadTraces(true);
					}
				}				
			} else if (sender == clickEvent) {
					handlePick();
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// Load the ensemble for the picked map location
	public void handlePick() {
		try {
			cursorX = clickEvent.endX;
			cursorY = clickEvent.endY;
			
			if (binRadio.isSelected()) {
				// Adjust the line
				model.setLine(clickEvent.startX, clickEvent.startY, cursorX, cursorY);
				model.rebuild();
				cursorX = model.selection.x;
				cursorY = model.selection.y;

				if (RefractionSession.getInstance().is3D()) {
					Grid3D_Conversion mapper = RefractionSession.getInstance().grid3D();
					// The world point is converted to grid indices P and Q, and the bin gather is
					// collected around that cell with the half-width index from the combo box.
					mapper.setWorldLocation(cursorX, cursorY);
					int binSize = binSizeCombo.getSelectedIndex();
					sourceEnsemble.clearTraces(false); {
						RefractionSession.getInstance().ensemble_Bin3D(sourceEnsemble, mapper.P, mapper.Q, binSize, true);
					}

				} else {
					Grid mapper = RefractionSession.getInstance().grid2D();
					int cdp = mapper.nearestCdp(cursorX, cursorY);
					int binSize = binSizeCombo.getSelectedIndex();
					sourceEnsemble.clearTraces(false); {
						RefractionSession.getInstance().ensemble_Bin2D(sourceEnsemble, cdp, binSize, true);
					}

				}
			}
			
			// CMP mode uses the raw end of the click rather than a snapped point: it takes the
			// nearest sparse gather, loads its traces and headers, and centres the model on that
			// gather's position with a radius of 100.
			if (cmpRadio.isSelected()) {
				SparseCmpGatherManager sparseCMPs = RefractionSession.getInstance().sparseCmpGathers();
				sparseCMPs.selectNearestCMP(clickEvent.endX, clickEvent.endY, sourceEnsemble);
				RefractionSession.getInstance().loadTraces(sourceEnsemble, true, true);
				RefractionSession.getInstance().applyHeaders(sourceEnsemble);
				model.setCenter(sparseCMPs.selectedX, sparseCMPs.selectedY, 100.0);
				
			} if (shotRadio.isSelected()) {
				// Find the nearest shot
				model.setLine(clickEvent.startX, clickEvent.startY, cursorX, cursorY);
				model.rebuild();
				cursorX = model.selection.x;
				cursorY = model.selection.y;

				sourceEnsemble.clearTraces(true); {
					RefractionSession.getInstance().shotTable().selectNearestSpatialPoint(cursorX, cursorY);
					int shot = RefractionSession.getInstance().shotTable().selectedIndex;
					RefractionSession.getInstance().ensemble_Shot(sourceEnsemble, shot, true);
					RefractionSession.getInstance().applyHeaders(sourceEnsemble);
				}
			}
			
			reloadTraces(true);
			
			// Update the display
			Chart chart = plot.getChart();
			chart.refreshContents();
			chart.repaint();
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Works only when a path is defined; when the current selection has no slice, the path is set
	 * again from its own coordinates and the model rebuilt, which should create one.
	 */
	protected void updateSlice() {
		try {
			if (!model.pathDefined) return;
			if (model.selection.slice == null) {
				model.setPath(model.pathX.length, model.pathX, model.pathY);
				model.rebuild();
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// Strings
	
	private static final String[] strings;
	static {
		// Fixed table of 49 entries that gives the window its labels and header keys by index; the
		// loop below fills it in order.
		final String[] table = new String[49];
		
		int tableIndex = 0;

		String buf = "";
		
		int last = buf.length(), pos = -1;
		char len = 0x10;
		boolean secondPart = false;
		// Reads length-prefixed pieces: the first piece has length 0x10, and each later length is
		// the character that follows the previous piece. When the first buffer runs out, the
		// second buffer is read in the same way, starting with length 0x14, and the loop ends
		// after it.
		while (true) {
			pos++;
			char[] chars = buf.substring(pos, pos + len).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 74;
					break;
				case 4:
					mask = 100;
					break;
				case 5:
					mask = 6;
					break;
				default:
					mask = 81;
					break;
				}
				// Each character is combined by XOR with 91 and a mask that repeats every seven
				// positions; the position counts from the start of each piece.
				chars[i] = (char) (chars[i] ^ (91 ^ mask));
			}
			table[tableIndex++] = new String(chars).intern();
			if ((pos += len) < last) {
				len = buf.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			buf = "";
			last = buf.length();
			len = 0x14;
			pos = -1;
			secondPart = true;
		}
		strings = table;
	}
}
