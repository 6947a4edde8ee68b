/*
 * Swing split pane for interactive refraction-velocity picking. The left side holds tabs for a
 * basemap canvas with controls, a processing sequence and trace display options. The right side
 * holds a trace gather display beside a velocity-model canvas. A click on the basemap loads a
 * gather, selects a model location in the RefractionContext singleton's interactive model set,
 * runs the sequence on a copy of the traces, applies an optional linear-moveout shift and redraws.
 * Picks made on the traces are moved into the selected model. Eikonal or VNS runs then commit
 * those picks and broadcast the model they produce.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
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
import com.BrasaLin.Math.BinIndexer;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelLayer;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelSet;
import com.BrasaLin.Tools.PanelKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleDisplay;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceHeaderType;
import com.BrasaLin.Windows.Java2D.Paintables.CmpOverlayPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.GridPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TracePickHandler;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsTask;
import com.BrasaLin.Windows.Shared.TabbedComponentPanel;
import com.BrasaLin.Windows.Shared.TablePane;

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
import javax.swing.SwingConstants;

public class TomographyPanel
	extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ApplicationFrameHooks
	{
	/**
	 * Raw gather loaded by handlePick; it is never processed in place, so it can be run through
	 * the sequence again when parameters change.
	 */
	protected Ensemble											traces									= new Ensemble();
	/**
	 * Scratch ensemble that receives a copy of traces before each sequence run.
	 */
	protected Ensemble											tracesCopy								= new Ensemble();
	/**
	 * Output of the sequence worker, shifted by applyShiftCorrection and shown in traceDisplay;
	 * null when traces is null.
	 */
	protected Ensemble											resultTraces							= new Ensemble();
	/**
	 * Index 0 is a first fixed entry and indexes 1 to 10 are square or linear gather sizes 3 to
	 * 21; the selected index itself is passed to the binning calls.
	 */
	protected JComboBox<String>									sizeChooser								= new JComboBox<>();
	protected EnsembleDisplay									traceDisplay;
	protected PaintableOptionsWidget							ensembleViewer;
	protected SequenceWidget									sequenceWidget;
	protected EnsembleWorker_Sequence							sequenceWorker;
	protected AxisRange											shiftControl;
	protected AxisRange											minControl;
	protected AxisRange											maxControl;
	protected JLabel											statusLabel								= new JLabel(" ", SwingConstants.CENTER);
	protected TracePickHandler									pickHandler								= new TracePickHandler();
	/**
	 * Location handed to model.selectLocation: either the raw click or a position snapped to a CMP
	 * or bin.
	 */
	protected double											pickX;
	protected double											pickY;
	protected double											pickedValue;
	protected JCheckBox											cmpCheckBox;
	protected CanvasHolder										canvas									= new CanvasHolder(false);
	protected JButton											resetButton;
	protected PaintableLayer									basemapLayer							= null;
	protected PaintableLayer									velocityLayer							= null;
	protected ClickHandler										dragHandler;
	protected DragHandler										rubberbandHandler;
	protected JTextField										velocityField							= new JTextField(TomographyPanel.strings[52]);
	protected JButton											eikonalButton;
	protected JButton											vnsButton;
	protected LinearLayoutWidget								controlLayout;
	protected TablePane											topPanel;
	protected TablePane											bottomPanel;
	protected CanvasHolder										modelCanvas								= new CanvasHolder(false);
	protected SliderWidget										offsetSlider;
	/**
	 * Read-only overlay mirroring the picks held by pickHandler; it is drawn on the model canvas
	 * and never becomes the selected model.
	 */
	protected InteractiveModelLayer								pickOverlay								= new InteractiveModelLayer();
	protected TomographyTask									task;
	protected VnsTask											vnsTask;
	/**
	 * Last selection seen by updateModelOverlay, kept so the model is only rebuilt when forced or
	 * when the selection changes.
	 */
	protected InteractiveModelLayer								selectedModel							= null;
	protected float[]											xBuffer									= new float[100];
	protected float[]											yBuffer									= new float[100];
	/**
	 * Table that every label, key, header name and message in the class is read from by fixed
	 * index, filled once by the static initializer.
	 */
	private static final String[]								strings;

	// Decodes the string table: length-prefixed chunks, XOR-masked with a per-part key
	static
		{
			String[] decoded = new String[53];
			int count = 0;
			String source = "";
			int sourceLength = source.length();
			int chunkLength = '\u0014';
			int sourcePos = -1;
			int key = 50;
			boolean lastPart = false;

			while (true)
				{
				sourcePos++;
				char[] chars = source.substring(sourcePos, sourcePos + chunkLength).toCharArray();

				for (int j = 0; j < chars.length; j++)
					{
					int mask;
					switch (j % 7)
						{
						case 0:
							mask = 110;
							break;
						case 1:
							mask = 33;
							break;
						case 2:
							mask = 53;
							break;
						case 3:
							mask = 91;
							break;
						case 4:
							mask = 120;
							break;
						case 5:
							mask = 59;
							break;
						default:
							mask = 88;
							break;
						}
					chars[j] = (char)(chars[j] ^ (key ^ mask));
					}
				decoded[count++] = new String(chars).intern();

				sourcePos += chunkLength;
				if (sourcePos < sourceLength)
					{
					chunkLength = source.charAt(sourcePos);
					continue;
					}

				if (lastPart)
					break;

				source = "";
				sourceLength = source.length();
				chunkLength = '\u0016';
				sourcePos = -1;
				key = 103;
				lastPart = true;
				}
			strings = decoded;
		}

	/**
	 * The title, help topic and icon name for the application frame come from fixed slots in the
	 * strings table.
	 */
	@Override
	public String getTitle()
		{
		return strings[10];
		}

	@Override
	public String getHelpTopic()
		{
		return strings[13];
		}

	@Override
	public String getIconName()
		{
		return strings[32];
		}

	@Override
	public boolean allowsClose()
		{
		return true;
		}

	public TomographyPanel()
		{
		// Build order matters: createSequencePanel creates ensembleViewer, the handlers and the
		// basemap canvas controls, which createContentPane and refreshCanvas then use. loadLayers
		// has to run before refreshCanvas so the layers exist when paintables are added.
		super(HORIZONTAL_SPLIT);

		try
			{
			pickOverlay.selectable = false;

			RefractionContext.getInstance();

			setLeftComponent(createSequencePanel());
			setRightComponent(createContentPane());

			loadLayers();
			refreshCanvas();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Hands the context's current model state to its model store; failures go to ExceptionMonitor
	 * rather than to the caller.
	 */
	public void saveModelState()
		{
		try
			{
			RefractionContext context = RefractionContext.getInstance();
			context.getModelStore().save(context.getModelState());
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Builds the basemap tab: the CMP toggle, the velocity field with the eikonal and VNS buttons,
	 * the gather-size chooser, the map canvas and the reset button, and it creates the click and
	 * drag handlers that refreshCanvas installs. Returns null if construction throws.
	 */
	protected JComponent createControlPanel()
		{
		try
			{
			LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			cmpCheckBox = new JCheckBox(strings[17]);

			// The CMP checkbox is placed in the layout and wired only for 3D data, and it is
			// enabled only when the CMP gather manager reports valid data; in 2D it stays off, so
			// handlePick never takes the CMP path there.
			if (RefractionContext.getInstance().is3D())
				{
				LinearLayoutWidget temp = linearLayoutWidget.createVertical(3, strings[29], 0);
				temp.addComponent(cmpCheckBox, 0);
				temp.createLabel(strings[22], 0, 0);

				SparseCmpGatherManager cmpGatherManager = RefractionContext.getInstance().getCmpGatherManager();

				cmpCheckBox.setSelected(cmpGatherManager.valid());
				cmpCheckBox.setEnabled(cmpGatherManager.valid());
				cmpCheckBox.addActionListener(this);
				}
			else
				{
				cmpCheckBox.setSelected(false);
				cmpCheckBox.setEnabled(false);
				}

			eikonalButton = new JButton(strings[47]);
			eikonalButton.addActionListener(this);

			vnsButton = new JButton(strings[0]);
			vnsButton.addActionListener(this);

			velocityField.addActionListener(this);

			GridLayoutWidget gridLayoutWidget = linearLayoutWidget.createGridLayoutWidget(0, strings[4], 0);
			gridLayoutWidget.addSimple(0, new JLabel(strings[6]), velocityField);
			gridLayoutWidget.addSimple(1, new JLabel(" "), eikonalButton);
			gridLayoutWidget.addSimple(2, new JLabel(" "), vnsButton);

			LinearLayoutWidget horizontal = linearLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[5], 0);

			sizeChooser.addItem(strings[25]);
			if (RefractionContext.getInstance().is3D())
				{
				// For i from 1 to 10, size = 2i+1, so the labels run 3, 5, ... 21; for example i=4
				// gives a 9 by 9 entry in 3D and a 9 entry in 2D.
				for (int i = 1; i < 11; i++)
					{
					int size = 2 * i + 1;
					String label = String.format(strings[20], size, size);
					sizeChooser.addItem(label);
					}
				}
			else
				{
				for (int i = 1; i < 11; i++)
					{
					int size = 2 * i + 1;
					String label = String.format(strings[49], size);
					sizeChooser.addItem(label);
					}
				}

			// Index 1 is the smallest gather size (3), which is the default.
			sizeChooser.setSelectedIndex(1);

			horizontal.addComponent(sizeChooser, 10);

			linearLayoutWidget.createLabel(strings[37], 2, 0);
			linearLayoutWidget.createLabel(strings[14], 2, 0);

			canvas.setToolbarOptions(false, false);
			canvas.setToolbarVisible(true);

			linearLayoutWidget.addComponent(canvas, 10);

			LinearLayoutWidget buttonRow = linearLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			resetButton = buttonRow.createButton(strings[2], this, 0);
			buttonRow.addStretch(10);

			// The click handler feeds handlePick; the drag handler supports rubber-band removal of
			// models with the R key.
			dragHandler = new ClickHandler(1);
			dragHandler.addListener(this);

			rubberbandHandler = new DragHandler();
			rubberbandHandler.addListener(this);

			return linearLayoutWidget;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return null;
		}

	/**
	 * Creates the sequence widget and its worker, which this panel listens to so a parameter
	 * change can rerun processing. It also builds the compact display-options widget that
	 * traceDisplay later uses, then assembles the three left-hand tabs.
	 */
	protected JComponent createSequencePanel()
		{
		try
			{
			sequenceWidget = new SequenceWidget(strings[35], EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceWidget.getWorker();
			sequenceWorker.addListener(this);

			LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			ensembleViewer = new PaintableOptionsWidget(null);
			ensembleViewer.setOptions(false, true);
			ensembleViewer.setCompact(true);
			ensembleViewer.build();
			linearLayoutWidget.addComponent(ensembleViewer, 0);
			linearLayoutWidget.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(linearLayoutWidget, -2, null, true);

			TabbedComponentPanel tabbedPanel = new TabbedComponentPanel();
			tabbedPanel.addTab(PanelKind.Basemap, createControlPanel(), strings[40]);
			tabbedPanel.addTab(PanelKind.Sequence, sequenceWidget, strings[7]);
			tabbedPanel.addTab(PanelKind.Wiggle, linearLayoutWidget, strings[51]);

			return tabbedPanel;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return null;
		}

	/**
	 * Builds the trace side: a time-axis range control, the reduction-velocity slider reporting to
	 * handleParameterWidgetChanged, a status label for pick feedback, and traceDisplay with
	 * pickHandler installed as its event handler.
	 */
	protected JComponent createOffsetPanel()
		{
		try
			{
			LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget horizontal = linearLayoutWidget.createHorizontal(0, null, 0);
			shiftControl = new AxisRange(strings[30], strings[23]);
			shiftControl.getNotifier().addListener(this);
			horizontal.addComponent(shiftControl, 2);

			offsetSlider = new SliderWidget(this, strings[41], strings[31], 0, 3000D, 1000D, 22000D);
			horizontal.addComponent(offsetSlider, 3);

			traceDisplay = new EnsembleDisplay(1);
			traceDisplay.setTraceRange(0, 0);
			traceDisplay.annotationMode = 0;
			traceDisplay.setAnnotationSource(TraceHeaderType.TraceHeader);
			traceDisplay.setAnnotationHeader(strings[19], strings[15]);
			traceDisplay.setOptionsWidget(ensembleViewer);

			linearLayoutWidget.addComponent(statusLabel, 0);
			linearLayoutWidget.addComponent(traceDisplay, 10);

			// initialize is called after the display is added to the layout and before the pick
			// handler is attached.
			traceDisplay.initialize();

			traceDisplay.setEventHandler(0, pickHandler);
			pickHandler.addListener(this);

			return linearLayoutWidget;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return null;
		}

	/**
	 * Builds the model side: two range controls that set the model canvas axes in
	 * handleGenericObjectListener, above the model canvas with its toolbar hidden.
	 */
	protected JComponent createVelocityPanel()
		{
		try
			{
			LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget horizontal = linearLayoutWidget.createHorizontal(0, null, 0);

			maxControl = new AxisRange(strings[27], strings[42]);
			maxControl.getNotifier().addListener(this);
			horizontal.addComponent(maxControl, 2);

			minControl = new AxisRange(strings[9], strings[42]);
			minControl.getNotifier().addListener(this);
			horizontal.addComponent(minControl, 2);

			modelCanvas.setToolbarVisible(false);

			linearLayoutWidget.addComponent(modelCanvas, 10);

			return linearLayoutWidget;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return null;
		}

	protected JComponent createContentPane()
		{
		try
			{
			JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			panel.setLeftComponent(createOffsetPanel());
			panel.setRightComponent(createVelocityPanel());

			return panel;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		return null;
		}

	/**
	 * When the slider changes, the same reduction on or off state and velocity go to pickHandler
	 * and to the selected model, so picks and the model overlay agree. The traces are then
	 * reprocessed and only redrawn.
	 */
	public void handleParameterWidgetChanged(Object source)
		{
		try
			{
			if (source == offsetSlider)
				{
				pickHandler.reductionEnabled = offsetSlider.isCheckSelected();
				pickHandler.reductionVelocity = offsetSlider.getDoubleValue();

				InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
				if (model.getSelected() != null)
					{
					model.getSelected().reductionEnabled = offsetSlider.isCheckSelected();
					model.getSelected().reductionVelocity = offsetSlider.getDoubleValue();
					}

				reloadTraces(false);
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Loads the two map background layers; either may stay null, and refreshCanvas then leaves it
	 * out.
	 */
	protected void loadLayers()
		{
		try
			{
			basemapLayer = ExecutionFlags.loadLayer(strings[12], strings[24]);
			velocityLayer = ExecutionFlags.loadLayer(strings[26], strings[1]);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Rebuilds the basemap from scratch: layers, optional CMP overlay and the interactive model
	 * set, all at the same priority. It then sets basemap axis orientation, fits the zoom and
	 * installs the click and drag handlers.
	 */
	protected void refreshCanvas()
		{
		try
			{
			CanvasWidget canvasWidget = canvas.getCanvas();
			canvasWidget.clearPaintables();
			canvasWidget.resetZoom();

			if (basemapLayer != null)
				canvasWidget.addPaintable(basemapLayer, -9999);

			if (velocityLayer != null)
				canvasWidget.addPaintable(velocityLayer, -9999);

			// The CMP overlay is drawn only when the toggle is on and the gather manager holds at
			// least one gather.
			if (cmpCheckBox != null && cmpCheckBox.isSelected())
				{
				SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getCmpGatherManager();
				if (gatherManager.size() > 0)
					{
					CmpOverlayPaintable paintable = new CmpOverlayPaintable(gatherManager);
					canvasWidget.addPaintable(paintable, -9999);
					}
				}

			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
			canvasWidget.addPaintable(model, -9999);
			canvasWidget.getAxisSettings().setDirection(AxisSettings.AxisDirection.Basemap);
			canvasWidget.refreshView();
			canvasWidget.resetZoom();
			canvasWidget.zoomToFit();
			canvasWidget.addEventHandler(dragHandler);
			canvasWidget.addEventHandler(rubberbandHandler);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Needs at least one interactive pick, otherwise it shows an error and stops. Picks are
	 * committed before the dialog, and the task is created once and reused on later runs. If the
	 * dialog is confirmed, the eikonal model panel is shown and the task's model is broadcast so
	 * listeners can load it.
	 */
	public void runEikonal()
		{
		try
			{
			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
			int count = model.getPickCount();
			if (count < 1)
				{
				JOptionPane.showMessageDialog(null, strings[3], "", JOptionPane.ERROR_MESSAGE);
				return;
				}

			model.commit();
			if (task == null)
				task = new TomographyTask(TomographyTask.Method.Eikonal3D, TomographyTask.PickSource.InteractivePicks);

			task.showDialog();
			if (task.confirmed == false)
				return;

			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			componentManager.showComponent(EikonalModelPanel.class.getName(), strings[50], strings[11], true);

			Messenger.broadcast(Messenger.Message.EikonalModelChanged, this, task.getModel());
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Same flow as runEikonal but with the VNS task, panel and broadcast message.
	 */
	public void runVns()
		{
		try
			{
			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
			int count = model.getPickCount();
			if (count < 1)
				{
				JOptionPane.showMessageDialog(null, strings[18], "", JOptionPane.ERROR_MESSAGE);
				return;
				}

			model.commit();
			if (vnsTask == null)
				vnsTask = new VnsTask(VnsTask.PickSource.InteractivePicks);

			vnsTask.showDialog();

			if (vnsTask.confirmed == false)
				return;

			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			componentManager.showComponent(VnsModelPanel.class.getName(), strings[28], strings[21], true);

			Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this, vnsTask.getModel());
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Enter in the velocity field reprocesses and fully refreshes the traces and returns at once.
	 * The buttons run their tasks or, for reset, clear all models and the raw gather before
	 * refreshing both views. Only the CMP toggle falls through to refreshCanvas at the end.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent)
		{
		try
			{
			if (actionEvent.getSource() == velocityField)
				{
				reloadTraces(true);
				return;
				}

			if (actionEvent.getSource() == vnsButton)
				{
				runVns();
				}

			if (actionEvent.getSource() == eikonalButton)
				{
				runEikonal();
				}

			if (actionEvent.getSource() == resetButton)
				{
				InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
				model.clear();

				// Clearing the raw gather means the following reload shows an empty display until
				// the next basemap click.
				traces.clearTraces(true);

				reloadTraces(true);
				refreshCanvas();
				}

			if (actionEvent.getSource() != cmpCheckBox)
				return;

			refreshCanvas();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Shows resultTraces with automatic scaling, using the velocity field's value for the
	 * display's time range. The selected model is updated and rebuilt before it is added as an
	 * overlay at priority 1000, so it matches the current picks.
	 */
	public void updateTraces()
		{
		try
			{
			double defaultVelocity = Tools_Widget.extractDouble(velocityField, 2000D, 100D, 22000D);
			traceDisplay.setTimeRange(true, 0.0, defaultVelocity);
			traceDisplay.setEnsemble(0, resultTraces);
			traceDisplay.setScaling(0, true, 0.0, 0.0, true, 0.0, 0.0);
			traceDisplay.rescale();

			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();

			if (model.getSelected() != null)
				{
				model.getSelected().update();
				model.getSelected().rebuild();
				traceDisplay.addOverlay(0, model.getSelected(), 1000);
				}

			traceDisplay.refreshDisplay();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Copies the raw gather into tracesCopy and runs the sequence on the copy, so raw traces
	 * survive for later reruns. The moveout shift is then applied. A true updateModel gives a full
	 * display refresh with the model overlay; false gives only a redraw.
	 */
	protected void reloadTraces(boolean updateModel)
		{
		try
			{
			if (traces == null)
				{
				resultTraces = null;
				}
			else
				{
				traces.copyToOtherEnsemble(tracesCopy);
				resultTraces = sequenceWorker.work(tracesCopy);
				}

			applyShiftCorrection();

			if (updateModel)
				updateTraces();
			else
				traceDisplay.redraw();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	// Applies a linear moveout reduction: shift = offset / reduction velocity (in ms)
	protected void applyShiftCorrection()
		{
		try
			{
			if (resultTraces == null) return;

			if (!resultTraces.dictionary().containsEntry(strings[46], strings[43])) return;

			int offsetIndex = resultTraces.dictionary().getEntryIndex(strings[46], strings[43]);
			int shotStationIndex = resultTraces.dictionary().getEntryIndex(strings[36], strings[38]);
			int shotEastIndex = resultTraces.dictionary().getEntryIndex(strings[36], strings[39]);
			int shotNorthIndex = resultTraces.dictionary().getEntryIndex(strings[36], strings[1]);
			int recStationIndex = resultTraces.dictionary().getEntryIndex(strings[34], strings[38]);
			int recEastIndex = resultTraces.dictionary().getEntryIndex(strings[34], strings[39]);
			int recNorthIndex = resultTraces.dictionary().getEntryIndex(strings[34], strings[1]);

			if (offsetSlider.isCheckSelected())
				{
				double offsetTarget = offsetSlider.getDoubleValue();

				for (int i = 0; i < resultTraces.traceCount(); i++)
					{
					FloatArrayWrapper data = resultTraces.trace(i).data();
					double offsetValue = resultTraces.trace(i).header().getDouble(offsetIndex);
					float timeShift = (float)(1000D * offsetValue / offsetTarget);

					data.addShiftToFirstSampleCoord(0.0F - timeShift);
					}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Rebuilds the model canvas on every call: the grid at 2000, the selected model at 2001 and,
	 * when updatePicks is set, the live pick overlay at 2000. The vertical axis is inverted.
	 */
	public void updateModelOverlay(boolean updatePicks, boolean updateModel)
		{
		try
			{
			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
			CanvasWidget canvasWidget = modelCanvas.getCanvas();
			modelCanvas.setHorizontalLabel(strings[8]);
			modelCanvas.setVerticalLabel(strings[48]);
			GridPaintable permanentOptions = new GridPaintable();

			permanentOptions.horizontalLines = true;
			permanentOptions.verticalLines = true;
			canvasWidget.clearPaintables();
			canvasWidget.addPaintable(permanentOptions, 2000);

			if (updateModel || selectedModel != model.getSelected())
				{
				selectedModel = model.getSelected();
				if (selectedModel != null)
					{
					selectedModel.update();
					// Only a model holding data is colored red and rebuilt; an empty model is
					// still added but left as updated.
					if (selectedModel.hasData() == true)
						{
						selectedModel.color = Color.RED;
						selectedModel.rebuild();
						}
					}
				}

			if (selectedModel != null)
				canvasWidget.addPaintable(selectedModel, 2001);

			if (updatePicks)
				{
				// The live picks are copied into the read-only overlay, which is drawn only if the
				// copy holds data.
				pickHandler.copyPicksTo(pickOverlay, true);
				pickOverlay.update();
				if (pickOverlay.hasData())
					canvasWidget.addPaintable(pickOverlay, 2000);
				}

			canvasWidget.getAxisSettings().setDirection(AxisSettings.AxisDirection.Inverted);
			canvasWidget.refreshView();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Dispatches on which component fired. For pick events it updates the status label and the
	 * overlays; in that case the later source checks do not match, so nothing else runs. Range
	 * controls set axis ranges, the sequence worker triggers reprocessing only when auto-update is
	 * on, the rubber band removes models, and a basemap click runs handlePick.
	 */
	public void handleGenericObjectListener(Object source, Object userobj)
		{
		try
			{
			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();
			if (source == pickHandler)
				{
				statusLabel.setText(" ");
				// A changed pick shows either the handler's error in red or the pick count in
				// blue, then redraws the live picks over the model.
				if (pickHandler.pickChanged)
					{
					if (!pickHandler.isValid())
						{
						statusLabel.setForeground(Color.red);
						statusLabel.setText(pickHandler.getErrorMessage());
						}
					else
						{
						statusLabel.setForeground(Color.blue);
						String lable = String.format(strings[44], (int)pickHandler.getPickCount());
						statusLabel.setText(lable);
						}

					updateModelOverlay(true, false);
					}

				// When a pick is finished, its picks move into the selected model and the handler
				// is emptied. The model overlay is then forced to rebuild and the traces are
				// redisplayed with the new overlay. With no selected model the picks stay in the
				// handler.
				if (pickHandler.pickFinished)
					{
					if (model.getSelected() != null)
						{
						pickHandler.copyPicksTo(model.getSelected(), false);
						pickHandler.clearPicks();
						model.refreshSelected();
						}

					updateModelOverlay(false, true);
					updateTraces();
					}
				}

			if (source == maxControl)
				{
				// The control named max drives the vertical axis and the one named min the
				// horizontal axis.
				modelCanvas.getCanvas().getAxisSettings().setVerticalRange(maxControl.getStart(), maxControl.getEnd(), maxControl.isAutomatic());
				modelCanvas.getCanvas().refreshView();
				}
			else if (source == minControl)
				{
				modelCanvas.getCanvas().getAxisSettings().setHorizontalRange(minControl.getStart(), minControl.getEnd(), minControl.isAutomatic());
				modelCanvas.getCanvas().refreshView();
				}
			else if (source == shiftControl)
				{
				traceDisplay.setAxisRange(shiftControl.getStart(), shiftControl.getEnd(), shiftControl.isAutomatic());
				}
			else
				{
				if (source == sequenceWorker)
					{
					if (sequenceWorker.parameters.autoUpdate) reloadTraces(false);
					return;
					}

				if (source == rubberbandHandler)
					{
					// 82 is the key code of 'R'
					if (rubberbandHandler.keyCode == 82)
						{
						// Removes every model inside the dragged rectangle, then clears the raw
						// gather and refreshes both the traces and the basemap.
						model.removeWithin(rubberbandHandler.startPoint, rubberbandHandler.endPoint);

						traces.clearTraces(true);

						reloadTraces(true);
						refreshCanvas();
						canvas.getCanvas().repaint();
						}
					return;
					}

				if (source == dragHandler)
					{
					handlePick();
					}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	/**
	 * Loads a gather for the clicked point in one of three ways. In CMP mode the pick snaps to the
	 * nearest CMP. In 3D the raw click is converted to grid P and Q. In 2D the pick snaps to the
	 * nearest bin's coordinates. A velocity interpolated at the resulting point seeds model
	 * selection, after which the traces are reprocessed and the map is repainted.
	 */
	public void handlePick()
		{
		try
			{
			pickX = dragHandler.worldX;
			pickY = dragHandler.worldY;
			if (cmpCheckBox.isSelected())
				{
				SparseCmpGatherManager gatherManager = RefractionContext.getInstance().getCmpGatherManager();
				// selectNearestCMP is given traces and updates selectedX and selectedY, which
				// replace the raw click. The gather is then loaded into traces and prepared.
				gatherManager.selectNearestCMP(dragHandler.worldX, dragHandler.worldY, traces);

				pickX = gatherManager.selectedX;
				pickY = gatherManager.selectedY;

				RefractionContext.getInstance().loadCmpGather(traces, true, true);
				RefractionContext.getInstance().prepareGather(traces);
				}
			else if (RefractionContext.getInstance().is3D())
				{
				Grid3D_Conversion grid3DConversion = RefractionContext.getInstance().getGrid3D();
				grid3DConversion.setWorldLocation(dragHandler.worldX, dragHandler.worldY);

				int idx = sizeChooser.getSelectedIndex();

				// The gather is cleared first so the binning call fills an empty ensemble; the
				// size chooser index sets how many neighbouring bins are gathered.
				traces.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin3D(traces, grid3DConversion.P, grid3DConversion.Q, idx, true);
				}
			else
				{
				BinIndexer binIndexer = RefractionContext.getInstance().getBinIndexer();

				int index = binIndexer.indexAt(dragHandler.worldX, dragHandler.worldY);

				int idx = sizeChooser.getSelectedIndex();

				pickX = binIndexer.getX(index);
				pickY = binIndexer.getY(index);

				traces.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin2D(traces, index, idx, true);
				}

			InteractiveModelSet model = RefractionContext.getInstance().getInteractiveModels();

			// The spacing passed to selectLocation is 50 whichever units are in use.
			double spacing = 50D;
			if (RefractionContext.getInstance().units_feet()) spacing = 50D;

			pickedValue = interpolateVelocity(pickX, pickY);
			model.selectLocation(pickX, pickY, pickedValue, spacing);

			if (model.getSelected() != null)
				{
				// A newly selected model takes the current reduction settings, so its overlay
				// lines up with the shifted traces.
				model.getSelected().reductionEnabled = offsetSlider.isCheckSelected();
				model.getSelected().reductionVelocity = offsetSlider.getDoubleValue();
				}

			reloadTraces(true);

			CanvasWidget canvasWidget = canvas.getCanvas();
			canvasWidget.invalidateView();
			canvasWidget.repaint();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}

	// Inverse-distance weighted average over receiver and shot tables, skipping flagged rows
	protected double interpolateVelocity(double x, double y)
		{
		try
			{
			double weightedSum = 0.0D;
			// Starting at 1e-50 keeps the final division finite, so with no usable rows the result
			// is 0 rather than NaN.
			double weightSum = 1E-50D;

			for (int j = 1; j <= 2; j++)
				{
				Table_Abstract locations = RefractionContext.getInstance().receiverTable();
				if (j == 2)
					locations = RefractionContext.getInstance().shotTable();

				int stationIndex = locations.column_indexOfColumn(strings[16]);
				int northingIndex = locations.column_indexOfColumn(strings[45]);
				int velocityIndex = locations.column_indexOfColumn(strings[1]);
				int useIndex = locations.column_indexOfColumn(strings[33]);

				for (int i = 0; i < locations.row_count(); i++)
					{
					boolean skip = locations.getBool(i, useIndex);
					if (skip)
						continue;

					double recX = locations.getDouble(i, stationIndex);
					double recY = locations.getDouble(i, northingIndex);
					double recZ = locations.getDouble(i, velocityIndex);

					double diffX = (x - recX);
					double diffY = (y - recY);
					double range2 = diffX * diffX + diffY * diffY;
					double velocity = recZ;

					double weight = 1D / (1D + range2 * range2);

					weightedSum = weightedSum + velocity * weight;
					weightSum = weightSum + weight;
					}
				}

			double velocity = weightedSum / weightSum;
			return velocity;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		// Reached only after an exception, which has been passed to ExceptionMonitor.
		return 0.0;
		}
	}
