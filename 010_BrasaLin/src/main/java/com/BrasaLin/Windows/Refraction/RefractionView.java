/*
 * Builds a horizontal split workspace for refraction work. The left side holds basemap selection
 * controls, the processing sequence editor and wiggle paint settings. The right side holds tabs
 * for the trace plot and for velocity and time model maps. Clicks on the basemap fill the full
 * ensemble with a bin, CMP or shot gather. refreshEnsemble then runs that gather through the
 * sequence worker into outputEnsemble, and applyMoveout shifts each trace by a constant-velocity
 * or model-derived time before display. The view listens to its own buttons, radios, slider, mode
 * selector, markers, pick handlers and sequence worker, and routes each event into readControls,
 * refreshEnsemble or rebuildPainter.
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
import com.BrasaLin.Math.SectionGeometry;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionRayModel;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceViewer;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.MarkerWidget;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Ensemble.AxisMode;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewer;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintSettingsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherLayer;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TracePickHandler;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;
import com.BrasaLin.Windows.Shared.LayerWidgetPanel;
import com.BrasaLin.Windows.Shared.TablePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

// Main view for refraction models. It combines data selection,
// basemap map interaction, trace display, moveout correction, and model
// views in one workspace.
@SuppressWarnings("serial")
public class RefractionView
	extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{

	// the flat full ensemble
	protected Ensemble ensemble = new Ensemble();
	// subset of currently working traces
	protected Ensemble workingEnsemble = new Ensemble();
	// gathered output, then moved out for plotting
	protected Ensemble outputEnsemble = new Ensemble();
	// a tabbed pane that contains traces, velocity and time views
	protected JTabbedPane tabs = new JTabbedPane();
	/**
	 * Gather size choice for bin selection. The first entry is added alone, followed by ten sized
	 * entries for N = 3, 5, ..., 21, and the selected index is passed directly to the bin gather
	 * builders.
	 */
	protected JComboBox<String> offsetChoices = new JComboBox<>();
	// trace plot
	protected EnsembleViewer traceView;
	// wiggles view to set for trace view
	protected PaintSettingsWidget wiggleView;
	// the sequence worker to create ensembles for the view
	protected SequenceViewer sequenceView;
	/**
	 * Worker owned by sequenceView; its work method turns the working ensemble into
	 * outputEnsemble, and its notifications trigger a repaint refresh.
	 */
	protected EnsembleWorker_Sequence sequenceWorker;

	/**
	 * Marker controls whose position, width and visibility are forwarded to the trace view as X
	 * and Y markers.
	 */
	protected MarkerWidget xSlider;
	protected MarkerWidget ySlider;
	/**
	 * Pick handler on the trace plot; the constructor gives it refractionModel, so picks act on
	 * the same model drawn on the basemap.
	 */
	protected TracePickHandler pickHandler = new TracePickHandler();

	/**
	 * Per-view ray model. Its settings come from and return to the shared RefractionModel
	 * settings, and it is drawn both as a map layer and as a branch layer over the traces.
	 */
	protected RefractionRayModel refractionModel = new RefractionRayModel();

	// coordinates of the pick
	protected double pickX;
	/**
	 * Updated by onPickPoint to the raw world click, then replaced by the model's selection point
	 * in bin and shot modes.
	 */
	protected double pickY;

	protected Canvas2D basemapPanel = new Canvas2D(false);
	protected JButton runButton;
	/**
	 * Optional reference layers from ContextRegistry; each stays null if loading fails, and
	 * rebuildPainter skips null layers.
	 */
	protected TableLayer basemapLayer = null;
	protected TableLayer secondaryLayer = null;

	/**
	 * Created in createBasemapPanel and attached to the basemap view in rebuildPainter, so that
	 * panel must be built first.
	 */
	protected PointPicker dragHandler;
	protected KeyHandler clickHandler;

	/**
	 * When true, the trace tab also gets the offset fields, the apply button and the overlay,
	 * velocity and time tables.
	 */
	protected boolean editable;

	protected LinearLayoutWidget mainLayout;

	protected TablePanel velocityTab;
	protected TablePanel timeTab;
	protected Canvas2D overlayPanel = new Canvas2D(false);
	protected JRadioButton ensembleRadio;
	protected JRadioButton binRadio;
	protected JRadioButton shotRadio;
	protected ButtonGroup radioGroup;
	protected JTextField maxOffsetField;
	protected JTextField stepField;
	protected JTextField minOffsetField;
	protected JButton applyButton;

	protected SliderWidget velocitySlider;

	protected ChoiceGroupWidget modeSelector;

	/**
	 * Display texts and header names used by the view, filled once by the static block below and
	 * read only by fixed index.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] decoded = new String[49];
		// The second segment's entries are stored right after the first, starting at the count
		// returned by the first call.
		int count = decodeStrings("", 7, 29, decoded, 0);
		decodeStrings("", 10, 104, decoded, count);
		STRINGS = decoded;
	}

	// decodes the length-prefixed entries of one segment of the string table
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int start)
	{
		int count = start;
		int length = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				// Each character is XORed with the segment key combined with a mask value that
				// repeats every seven characters.
				chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length())
				return count;
			// After each entry, the next character holds the length of the following entry; the
			// loop ends when the position reaches the end of the data.
			length = data.charAt(position);
			position++;
		}
	}

	private static int mask(int index)
	{
		switch (index)
		{
		case 0:
			return 96;
		case 1:
			return 58;
		case 2:
			return 2;
		case 3:
			return 7;
		case 4:
			return 102;
		case 5:
			return 93;
		default:
			return 26;
		}
	}

	/**
	 * Builds the whole view. Any exception is reported to ExceptionMonitor, leaving a partly built
	 * view rather than failing construction.
	 */
	public RefractionView(boolean editable)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		// The radios and offset fields are created before the try block because createBasemapPanel
		// and createInputPanel add them to layouts without creating them.
		ensembleRadio = new JRadioButton(STRINGS[27]);
		binRadio = new JRadioButton(STRINGS[45]);
		shotRadio = new JRadioButton(STRINGS[43]);
		radioGroup = new ButtonGroup();
		maxOffsetField = new JTextField(STRINGS[35]);
		stepField = new JTextField(STRINGS[48]);
		minOffsetField = new JTextField(STRINGS[17]);
		try
		{
			this.editable = editable;
			RefractionModel model = RefractionModel.getInstance();
			// Settings are loaded before any panel is built, so controls read from refractionModel
			// see the stored values.
			refractionModel.loadSettings(model.getSettings());
			pickHandler.model = refractionModel;
			// The main panel must come before the tabbed panel: createTracePanel hands wiggleView,
			// which createMainPanel creates, to the trace viewer.
			setLeftComponent(createMainPanel());
			setRightComponent(createTabbedPanel());
			// Reference layers are loaded before rebuildPainter so the first basemap draw already
			// includes them.
			loadReferenceLayers();
			rebuildPainter();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void loadData(String fileName)
	{
		try
		{
			refractionModel.loadData(fileName);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void loadGeometry(String fileName)
	{
		try
		{
			refractionModel.loadGeometry(fileName);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Copies this view's model parameters into the shared settings object, then persists that
	 * object through the settings store.
	 */
	public void refreshModel()
	{
		try
		{
			RefractionModel model = RefractionModel.getInstance();
			refractionModel.saveSettings(model.getSettings());
			model.getSettingsStore().save(model.getSettings());
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createBasemapPanel()
	{
		try
		{
			SparseCmpGatherManager celledGatherManager = RefractionModel.getInstance().getCmpGatherManager();
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			LinearLayoutWidget box;
			LinearLayoutWidget rowLayout;

			{
				box = layout.createVertical(3, STRINGS[26], 0);
				box.addComponent(ensembleRadio, 0);
				box.addComponent(binRadio, 0);
				box.addComponent(shotRadio, 0);

				// CMP gather selection is offered only when the gather manager is valid and the
				// survey is 3D; otherwise the shot radio starts selected.
				boolean validModel = celledGatherManager.valid() && RefractionModel.getInstance().is3D();

				ensembleRadio.setEnabled(validModel);
				if (validModel)
				{
					ensembleRadio.setSelected(true);
				} else
				{
					shotRadio.setSelected(true);
				}

				ensembleRadio.addActionListener(this);
				binRadio.addActionListener(this);
				shotRadio.addActionListener(this);

				radioGroup.add(ensembleRadio);
				radioGroup.add(binRadio);
				radioGroup.add(shotRadio);

			}

			{
				rowLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[11], 0);

				offsetChoices.addItem(STRINGS[13]);
				if (RefractionModel.getInstance().is3D())
				{
					// n runs from 1 to 10, so N = 2n+1 takes the odd values 3 to 21; the 3D format
					// receives N twice, the 2D format receives it once.
					for (int n = 1; n < 11; n += 1)
					{
						int N = 2 * n + 1;
						String text = String.format(STRINGS[40], N, N);
						offsetChoices.addItem(text);
					}
				} else
				{
					for (int n = 1; n < 11; n += 1)
					{
						int N = 2 * n + 1;
						String text = String.format(STRINGS[42], N);
						offsetChoices.addItem(text);
					}

				}
				;
				// Index 1 is the first sized entry, N = 3.
				offsetChoices.setSelectedIndex(1);
				rowLayout.addComponent(offsetChoices, 10);
			};

			{
				layout.createLabel(STRINGS[44], 2, 0);
				layout.createLabel(STRINGS[12], 2, 0);
				basemapPanel.setAxesVisible(false, false);
				basemapPanel.setLegendVisible(false);
				layout.addComponent(basemapPanel, 10);
			}

			{
				LinearLayoutWidget br = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

				runButton = br.createButton(STRINGS[20], this, 0);

				br.addStretch(10);
			}


			// Listens for primary-button drags or clicks on the basemap; each notification leads
			// to onPickPoint.
			dragHandler = new PointPicker(MouseEvent.BUTTON1);
			dragHandler.addListener(this);

			// Key presses over the basemap; only R is acted on, in handleGenericObjectListener.
			clickHandler = new KeyHandler();
			clickHandler.addListener(this);

			return layout;

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createMainPanel()
	{
		try
		{
			sequenceView = new SequenceViewer(STRINGS[4], EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceView.getWorker();
			sequenceWorker.addListener(this);

			wiggleView = new PaintSettingsWidget(null);
			wiggleView.setCheckBoxes(false, true);
			wiggleView.setFlagSelected(true);
			wiggleView.selectSecondRadio();

			LayerWidgetPanel panel = new LayerWidgetPanel();
			// Building the basemap section here also creates dragHandler and clickHandler, which
			// rebuildPainter needs.
			panel.addSection(ComponentKind.Basemap, createBasemapPanel(), STRINGS[0]);
			panel.addSection(ComponentKind.Sequence, sequenceView, STRINGS[34]);
			panel.addSection(ComponentKind.Wiggle, wiggleView, STRINGS[36]);

			return panel;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createTabbedPanel()
	{
		try
		{
			JSplitPane traceSidePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			if (editable)
			{
				// Both branches call createTracePanel exactly once, since createInputPanel places
				// the trace panel as its own left half.
				traceSidePanel.setLeftComponent(createInputPanel());
			} else
			{
				traceSidePanel.setLeftComponent(createTracePanel());
			}

			traceSidePanel.setRightComponent(createSidePanel());
			traceSidePanel.setOneTouchExpandable(true);
			// A weight of 1.0 gives all extra width to the trace side, keeping the marker side
			// panel at its preferred size.
			traceSidePanel.setResizeWeight(1.0);

			tabs.addTab(STRINGS[37], traceSidePanel);
			tabs.addTab(STRINGS[3], new ModelMapView(refractionModel, ModelMapView.Quantity.Velocity));
			tabs.addTab(STRINGS[7], new ModelMapView(refractionModel, ModelMapView.Quantity.Time));

			return tabs;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}



	protected JComponent createInputPanel()
	{
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTracePanel());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget horizontal;

			{
				horizontal = layout.createHorizontal(0, null, 0);
				GridLayoutWidget grid = horizontal.createGridLayoutWidget(0, 5);
				int iRow = 0;

				// Rows are numbered in order, so the labels and fields appear as minimum offset,
				// maximum offset, then step.
				grid.addSimple(iRow++, new JLabel(STRINGS[23]), minOffsetField);
				grid.addSimple(iRow++, new JLabel(STRINGS[2]), maxOffsetField);
				grid.addSimple(iRow++, new JLabel(STRINGS[21]), stepField);

				LinearLayoutWidget vertical = horizontal.createVertical(0, null, 5);

				applyButton = vertical.createButton(STRINGS[18], this, 0);
				vertical.addStretch(10);
			};

			{
				JTabbedPane tabbedPane = new JTabbedPane();

				velocityTab = new TablePanel();
				timeTab = new TablePanel();

				tabbedPane.addTab(STRINGS[38], overlayPanel);
				tabbedPane.addTab(STRINGS[5], velocityTab);
				tabbedPane.addTab(STRINGS[32], timeTab);

				layout.addComponent(tabbedPane, 10);
			}

			split.setRightComponent(layout);

			return split;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createTracePanel()
	{
		try
		{
			LinearLayoutWidget trace = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			trace.addComponent(createControlPanel(), 0);

			// The viewer is initialized only after being added to the layout, and the pick handler
			// is attached to plot 0 afterwards.
			traceView = new EnsembleViewer(1);
			traceView.setAxisMode(AxisMode.TraceHeader);
			traceView.setDisplayStyle(STRINGS[6], STRINGS[16]);
			traceView.setPaintSettings(wiggleView);

			trace.addComponent(traceView, 10);

			traceView.initialize();
			traceView.addEventHandler(0, pickHandler);
			pickHandler.enabled = true;
			pickHandler.addListener(this);

			return trace;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createControlPanel()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);

			modeSelector = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Vertical, STRINGS[46], STRINGS[14], STRINGS[22], STRINGS[30]);
			modeSelector.getNotifier().addListener(this);

			layout.addComponent(modeSelector, 2);

			// The slider reports changes to this view through handleParameterWidgetChanged.
			velocitySlider = new SliderWidget(this, null, STRINGS[25], 0, 3000.0, 1000.0, 22000.0);
			layout.addComponent(velocitySlider, 3);

			if (!editable)
			{
				layout.addStretch(4);
			}

			// Called last because it reads both modeSelector and velocitySlider, which must
			// already exist.
			readControls();

			return layout;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createSidePanel()
	{
		try
		{
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			xSlider = new MarkerWidget(STRINGS[19], STRINGS[47]);
			xSlider.getNotifier().addListener(this);

			ySlider = new MarkerWidget(STRINGS[24], STRINGS[28]);
			ySlider.getNotifier().addListener(this);

			layout.addComponent(xSlider, 0);
			layout.addComponent(ySlider, 0);
			layout.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(layout, -1, null, true);

			return layout;
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Maps the mode selector to model flags: index 1 is constant velocity, index 2 is ray tracing,
	 * and index 0 clears both. The same indices drive applyMoveout.
	 */
	protected void readControls()
	{
		try
		{
			refractionModel.useConstantVelocity = (modeSelector.getSelectedIndex() == 1);
			refractionModel.useRayTracing = (modeSelector.getSelectedIndex() == 2);
			refractionModel.velocity = velocitySlider.getDoubleValue();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// Only the velocity slider is handled. A false flag repaints the traces and keeps the
			// current zoom instead of resetting the plot.
			if (sender == velocitySlider)
			{
				readControls();
				refreshEnsemble(false);
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void loadReferenceLayers()
	{
		try
		{
			basemapLayer = ContextRegistry.loadLayer(STRINGS[8]);
			secondaryLayer = ContextRegistry.loadLayer(STRINGS[39]);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Rebuilds the basemap from scratch: clear layers, add the optional reference layers, add the
	 * model's map layer, and add the CMP gather cells when the ensemble radio is selected and the
	 * manager has any.
	 */
	protected void rebuildPainter()
	{
		try
		{
			GraphView view = basemapPanel.getGraphView();

			view.clearLayers();

			// The extent is updated once after clearing and again after all layers are added, so
			// zoomToExtent fits the new layer set.
			view.updateExtent();

			if (basemapLayer != null)
				view.addLayer(basemapLayer, -9999);

			if (secondaryLayer != null)
				view.addLayer(secondaryLayer, -9999);

			view.addLayer(refractionModel, RefractionRayModel.Layer.Map.ordinal());
			// The null check covers calls made before the radio exists.
			if (ensembleRadio != null && ensembleRadio.isSelected())
			{
				SparseCmpGatherManager celledGatherManager = RefractionModel.getInstance().getCmpGatherManager();
				if (celledGatherManager.size() > 0)
				{
					SparseGatherLayer gatherLayer = new SparseGatherLayer(celledGatherManager);
					view.addLayer(gatherLayer, -9999);
				}
			}

			view.getRenderer().setPlotLayerType(RenderMode.PlotLayerType.Basemap);

			view.enableDragScroll();
			view.updateExtent();

			view.zoomToExtent();

			view.addEventHandler(dragHandler);
			view.addEventHandler(clickHandler);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Apply hands control to the onPicked hook and nothing else.
			if (e.getSource() == applyButton)
			{
				onPicked();
				return;
			}

			if (e.getSource() == runButton)
			{
				// Runs the model, empties the current gather and resets the trace plot, then
				// redraws the basemap with the updated model.
				refractionModel.run();
				ensemble.clearTraces(true);
				refreshEnsemble(true);

				rebuildPainter();
			}

			if (e.getSource() == ensembleRadio)
			{
				rebuildPainter();
				return;
			}


			// Any change of selection mode only redraws the basemap; the loaded gather stays until
			// the next pick.
			if (e.getSource() == shotRadio || e.getSource() == binRadio)
			{
				rebuildPainter();
				return;
			}

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Shows outputEnsemble in plot 0 with freshly reset ranges and zoom, and adds the model's
	 * branch layer over the traces.
	 */
	public void updateTraceView()
	{
		try
		{
			traceView.setEnsemble(0, outputEnsemble);
			traceView.setRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);
			traceView.resetZoom();
			traceView.addLayer(0, refractionModel, RefractionRayModel.Layer.Branch.ordinal());
			traceView.refresh();
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Recomputes outputEnsemble from the full gather. The full ensemble is passed to
	 * copyToOtherEnsemble with workingEnsemble as target, the sequence runs on the working set,
	 * and the moveout is applied to the result. A true flag resets the whole trace view; false
	 * only repaints.
	 */
	protected void refreshEnsemble(boolean updateTraceView)
	{
		try
		{
			if (ensemble == null)
			{
				outputEnsemble = null;
			}
			else
			{
				ensemble.copyToOtherEnsemble(workingEnsemble);

				outputEnsemble = sequenceWorker.work(workingEnsemble);
			}

			// applyMoveout runs after every sequence run and returns early when outputEnsemble is
			// null.
			applyMoveout();

			if (updateTraceView)
			{
				updateTraceView();
			} else
			{
				traceView.repaintTraces();
			}
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void applyMoveout()
	{
		try
		{
			// Mode 0 shows the traces unshifted.
			if (modeSelector.getSelectedIndex() == 0)
			{
				return;
			}

			if (outputEnsemble == null)
				return;

			// Header entry indices are looked up once per call and then reused for every trace.
			int indexOffset = outputEnsemble.dictionary().getEntryIndex(STRINGS[1], STRINGS[15]);
			int indexSourceX = outputEnsemble.dictionary().getEntryIndex(STRINGS[41], STRINGS[9]);
			int indexSourceY = outputEnsemble.dictionary().getEntryIndex(STRINGS[8], STRINGS[29]);
			int indexReceiverX = outputEnsemble.dictionary().getEntryIndex(STRINGS[31], STRINGS[33]);
			int indexReceiverY = outputEnsemble.dictionary().getEntryIndex(STRINGS[39], STRINGS[10]);

			if (modeSelector.getSelectedIndex() == 1)
			{
				double v = velocitySlider.getDoubleValue();

				for (int iTrace = 0; iTrace < outputEnsemble.traceCount(); iTrace++)
				{
					EnsembleTrace trace = outputEnsemble.trace(iTrace);
					FloatArrayWrapper t0 = trace.data();
					double offset = outputEnsemble.trace(iTrace).header().getDouble(indexOffset);
					// Linear moveout scaled by 1000: for an offset of 1500 and a velocity of 3000,
					// correction = 1000*1500/3000 = 500, so the trace's first sample coordinate
					// moves by -500.
					float correction = (float) (1000.0 * offset / v);

					t0.addShiftToFirstSampleCoord(0.0f - correction);
				}
			} else
			if (modeSelector.getSelectedIndex() == 2)
			{

				for (int iTrace = 0; iTrace < outputEnsemble.traceCount(); iTrace++)
				{
					EnsembleTrace trace = outputEnsemble.trace(iTrace);
					FloatArrayWrapper t0 = trace.data();
					double offset = trace.header().getDouble(indexOffset);

					double Sx = trace.header().getDouble(indexSourceX);
					double Sy = trace.header().getDouble(indexSourceY);
					double Rx = trace.header().getDouble(indexReceiverX);
					double Ry = trace.header().getDouble(indexReceiverY);

					// The model time is evaluated at the source-receiver midpoint; for S = (0,0)
					// and R = (200,100), C = (100,50).
					double Cx = 0.5 * (Sx + Rx);
					double Cy = 0.5 * (Sy + Ry);

					float correction = refractionModel.getTime(Cx, Cy, (float) offset, true);
					t0.addShiftToFirstSampleCoord(0.0f - correction);
				}
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// override this
	public void onPicked()
	{

	}

	@Override
	public void handleGenericObjectListener(Object sender, Object args)
	{
		try
		{
			// Each branch matches one notifier. A mode change rereads the controls and resets the
			// trace view, since shifted times can move the data range.
			if (sender == modeSelector)
			{
				readControls();
				refreshEnsemble(true);
				return;
			}

			if (sender == pickHandler)
			{
				// A trace pick selects a point in the model, updates it, repaints the shifted
				// traces and then calls the onPicked hook.
				refractionModel.selectPoint(pickHandler.pickedX, pickHandler.pickedY, pickHandler.pickedSize);
				refractionModel.update();
				refreshEnsemble(false);
				onPicked();
			}

			if (sender == ySlider)
			{
				traceView.setYMarker(ySlider.getPosition(), ySlider.getWidth(), ySlider.isShown());
				return;
			}

			if (sender == xSlider)
			{
				traceView.setXMarker(xSlider.getPosition(), xSlider.getWidth(), xSlider.isShown());
				return;
			}

			if (sender == sequenceWorker)
			{
				// The worker's state is checked before refreshing; without the refresh, sequence
				// edits would not reach the plot.
				if (sequenceWorker.f.e)
				{
					refreshEnsemble(false);
				}
				return;
			}

			if (sender == clickHandler)
			{
				// R sets the model anchor at the key position and redraws the basemap. If the
				// model then has no selection, the current gather is cleared and the trace view
				// reset.
				if (clickHandler.keyCode == KeyEvent.VK_R)
				{

					refractionModel.setAnchor(clickHandler.x, clickHandler.y);
					rebuildPainter();
					basemapPanel.getGraphView().repaint();

					if (refractionModel.selection == null)
					{
						ensemble.clearTraces(false);
						refreshEnsemble(true);
					}
				}
				return;
			}

			if (sender == dragHandler)
			{
				onPickPoint();
			}

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * Fills the full ensemble from the basemap pick according to the selected radio, then
	 * refreshes the traces and the basemap layers. Bin and shot modes first snap the pick to the
	 * model's selection point.
	 */
	public void onPickPoint()
	{
		try
		{
			pickX = dragHandler.worldX;
			pickY = dragHandler.worldY;

			if (binRadio.isSelected())
			{
				refractionModel.locate(dragHandler.screenX, dragHandler.screenY, pickX, pickY);
				refractionModel.update();

				pickX = refractionModel.selection.x;
				pickY = refractionModel.selection.y;

				if (RefractionModel.getInstance().is3D())
				{
					Grid3D_Conversion conversionGrid = RefractionModel.getInstance().getGrid3D();
					conversionGrid.setWorldLocation(pickX, pickY);

					// The offset choice index becomes the gather size argument, so index 1 selects
					// the N = 3 choice.
					int selected = offsetChoices.getSelectedIndex();

					ensemble.clearTraces(false);
					// The grid was just positioned at the pick, so its grid coordinate fields
					// index the bin holding it.
					RefractionModel.getInstance().ensemble_Bin3D(ensemble, conversionGrid.P, conversionGrid.Q, selected, true);
				} else
				{
					SectionGeometry surfaceGeometry = RefractionModel.getInstance().getGeometry2D();
					int bin = surfaceGeometry.nearestBin(pickX, pickY);
					int selected = offsetChoices.getSelectedIndex();

					ensemble.clearTraces(false);
					RefractionModel.getInstance().ensemble_Bin2D(ensemble, bin, selected, true);
				}
			}

			if (ensembleRadio.isSelected())
			{
				SparseCmpGatherManager manager = RefractionModel.getInstance().getCmpGatherManager();
				manager.selectNearestCMP(dragHandler.worldX, dragHandler.worldY, ensemble);
				// A CMP gather is prepared and given geometry before use, and its cell point is
				// then selected in the model with a size of 100.0.
				RefractionModel.getInstance().prepareEnsemble(ensemble, true, true);
				RefractionModel.getInstance().applyGeometry(ensemble);
				refractionModel.selectPoint(manager.l, manager.m, 100.0);
			}

			if (shotRadio.isSelected())
			{
				refractionModel.locate(dragHandler.screenX, dragHandler.screenY, pickX, pickY);
				refractionModel.update();

				pickX = refractionModel.selection.x;
				pickY = refractionModel.selection.y;

				ensemble.clearTraces(true);

				RefractionModel.getInstance().shotTable().selectNearestSpatialPoint(pickX, pickY);
				// The shot ID is read from the shot table after selectNearestSpatialPoint has run,
				// so the order of these two calls matters.
				int shotID =  RefractionModel.getInstance().shotTable().e;

				RefractionModel.getInstance().ensemble_Shot(ensemble, shotID, true);
				RefractionModel.getInstance().applyGeometry(ensemble);
			}

			// Runs in every mode, even if no radio case filled the ensemble, so the plot always
			// matches the current gather.
			refreshEnsemble(true);

			GraphView view = basemapPanel.getGraphView();
			view.refreshLayers();

			view.repaint();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * When the model has points but its selection has no rays, sets the same points again and
	 * updates the model so rays are rebuilt. With no points it does nothing.
	 */
	protected void ensureModel()
	{
		try
		{
			if (!refractionModel.hasPoints)
				return;

			if (refractionModel.selection.rays == null)
			{
				refractionModel.setPoints(refractionModel.points.length, refractionModel.points, refractionModel.pointValues);
				refractionModel.update();
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

}
