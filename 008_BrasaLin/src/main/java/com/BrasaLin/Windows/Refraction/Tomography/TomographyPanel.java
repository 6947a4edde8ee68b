/*
 * Builds an interactive refraction tomography window: a left tab pane holds a basemap, a
 * processing sequence and an ensemble chooser, and a right split shows sorted traces beside a
 * model canvas. Picking a point on the basemap bins the nearest CMP traces into observedEnsemble
 * and adds a velocity pick to the project's shared InteractiveModel. refreshAll then copies those
 * traces into workEnsemble, runs the sequence worker to get resultEnsemble and applies the
 * reduction-velocity shift before redrawing. Mouse, keyboard, range-widget and sequence events all
 * arrive in handleGenericObjectListener, which dispatches on the source object. The same model
 * feeds the eikonal and VNS solvers.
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
import com.BrasaLin.Math.CoordinateTransform;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModel;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.ModelLayer;
import com.BrasaLin.Tools.TabKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.FeatureFlags;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleChooserWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsemblePlotWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceSortMode;
import com.BrasaLin.Windows.Java2D.Paintables.CanvasOptions;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableMarkers;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.TraceRangeWidget;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyboardHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.StaticsEditor;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsSolver;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Shared.ValidatingWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Tomography tool
 */
@SuppressWarnings("serial")
public class TomographyPanel extends JSplitPane implements
		ActionListener, GenericObjectListener.Listener,
		IParameterWidgetListener, ApplicationFrame
	{
	// Ensemble data
	protected Ensemble observedEnsemble = new Ensemble();
	/**
	 * observedEnsemble holds the binned input traces. refreshAll copies them into workEnsemble so
	 * the sequence worker runs on a copy, and it stores the worker's output in resultEnsemble,
	 * which is the ensemble that gets displayed.
	 */
	protected Ensemble workEnsemble = new Ensemble();
	protected Ensemble resultEnsemble = new Ensemble();
	/**
	 * The selected index is passed as the window argument to ensemble_Bin2D and ensemble_Bin3D.
	 * Index 0 is a fixed first entry, and later entries describe odd widths 3, 5, up to 21.
	 */
	protected JComboBox<String> windowSizeCombo = new JComboBox<>();

	// Widgets
	protected EnsemblePlotWidget traceView;
	protected EnsembleChooserWidget ensembleOverview;
	protected FeatureFlags sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected TraceRangeWidget spacingWidget;
	protected TraceRangeWidget shotRangeWidget;
	protected TraceRangeWidget receiverRangeWidget;
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected MouseHandler mouseHandler = new MouseHandler();
	/**
	 * The last picked location, snapped to a CMP or gather position when one is found, and the
	 * velocity interpolated there from the receiver and shot tables.
	 */
	protected double pickX, pickY, pickValue;
	protected JCheckBox gatherCheckBox;
	protected CanvasPanel canvasPanel = new CanvasPanel(false);
	protected JButton resetButton;
	/**
	 * Created by loadMarkers. refreshPaintables skips either one while it is still null.
	 */
	protected GatherPaintable receiverMarkers = null;
	protected GatherPaintable shotMarkers = null;
	protected PointPicker pointPicker;
	protected KeyboardHandler keyHandler;
	protected JTextField maxOffsetField = new JTextField(
			stringTable[14]);

	protected JButton eikonalButton;
	protected JButton vnsButton;
	protected LinearLayoutWidget controlLayout;
	protected TableWidget unusedSlotB;
	protected TableWidget unusedSlotC;
	protected CanvasPanel bottomPanel = new CanvasPanel(false);
	protected SliderWidget velocitySlider;

	/**
	 * A scratch layer that the mouse handler draws the in-progress pick into for the bottom
	 * canvas. It is hidden at construction.
	 */
	protected ModelLayer pickOverlay = new ModelLayer();
	/**
	 * Both solvers are built on first use and reused on later runs, so each keeps its state
	 * between dialogs.
	 */
	protected EikonalSolver eikonalSolver;
	protected VnsSolver vnsSolver;
	/**
	 * The layer last drawn by refreshView. An identity comparison with the model's current layer
	 * decides whether it must be rebuilt.
	 */
	protected ModelLayer currentModel = null;
	protected float scratchX[] = new float[100];
	protected float scratchY[] = new float[100];

	private static final String[] stringTable;

	/** Decode the string table */
	static
		{
		// Room for 53 entries. count advances once per chunk across both passes.
		String[] decoded = new String[53];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 20;
		// Starts at -1 because the loop increments before the first read.
		int position = -1;
		int key = 68;
		boolean lastPart = false;
		while(true)
			{
			++position;
			// Each chunk is transformed character by character with key ^ mask, where the mask
			// cycles through seven fixed values by character position modulo 7.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for(int charIndex = 0; charIndex < chars.length; ++charIndex)
				{
				int mask;
				switch(charIndex % 7)
					{
					case 0:
						mask = 124;
						break;
					case 1:
						mask = 106;
						break;
					case 2:
						mask = 60;
						break;
					case 3:
						mask = 60;
						break;
					case 4:
						mask = 28;
						break;
					case 5:
						mask = 92;
						break;
					default:
						mask = 3;
						break;
					}
				chars[charIndex] = (char)(chars[charIndex] ^ (key ^ mask));
				}
			// Interned so that equal table entries share one String instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if(position < encodedLength)
				{
				// The character just past each chunk holds the length of the next chunk, so the
				// chunk lengths are stored inline in the source.
				chunkLength = encoded.charAt(position);
				continue;
				}
			// When the first source runs out, the loop restarts once on a second source with its
			// own key and starting chunk length. lastPart ends the loop after that second pass.
			if(lastPart)
				break;
			lastPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = 47;
			position = -1;
			key = 123;
			}
		stringTable = decoded;
		}

	/**
	 * Title, subtitle and help topic all come from stringTable entries, so they depend on the
	 * static block having filled it.
	 */
	@Override
	public String getFrameTitle()
		{
		return stringTable[39];
		}

	@Override
	public String getFrameSubtitle()
		{
		return stringTable[13];
		}

	@Override
	public String getHelpTopic()
		{
		return stringTable[31];
		}

	@Override
	public boolean isPersistent()
		{
		return true;
		}

	/**
	 * Construct the tomo window
	 */
	public TomographyPanel()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
			{
			pickOverlay.visible = false;

			RefractionProject.instance();

			// The sequence panel must be built first. It creates ensembleOverview, which
			// createTracePanel hands to traceView, and through createControlPanel the canvasPanel,
			// pointPicker and keyHandler that refreshPaintables attaches.
			setLeftComponent(createSequencePanel());
			setRightComponent(createMainSplit());
			loadMarkers();
			refreshPaintables();
			}
		catch(Exception E)
			{
			// Any failure is reported to ExceptionMonitor, and the window is left with whatever
			// parts were built before it.
			ExceptionMonitor.add(E);
			}
		}

	/**
	 * Reopen the project file through the project's window manager
	 */
	public void refreshModel()
		{
		try
			{
			RefractionProject proj = RefractionProject.instance();

			// Hands the current project file back to the project's window manager to be opened
			// again.
			proj.windowManager().open(proj.getProjectFile());
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Create the control panel for the basemap display page */
	protected JComponent createControlPanel()
		{
		// In compact mode the layout is trimmed: the gather checkbox is forced off, only one
		// window size is listed, and the basemap canvas is not added.
		final boolean dumpLayout = TomographyOptions.isCompact();

		try
			{
			LinearLayoutWidget vert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			gatherCheckBox = new JCheckBox(stringTable[18]);
			// The do/while(false) lets break skip the disable step. The checkbox follows
			// gatherManager.valid() only when the project has gathers and compact mode is off. In
			// every other case it ends up unchecked and disabled.
			do
				{
				if(RefractionProject.instance().hasGathers())
					{
					LinearLayoutWidget gather = vert.createVertical(3, stringTable[38], 0);
					gather.addComponent(gatherCheckBox, 0);
					gather.createLabel(stringTable[51], 0, 0);

					SparseCmpGatherManager gatherManager = RefractionProject.instance().getGatherManager();
					gatherCheckBox.setSelected(gatherManager.valid());
					gatherCheckBox.setEnabled(gatherManager.valid());
					gatherCheckBox.addActionListener(this);
					if(!dumpLayout)
						break;
					}
				gatherCheckBox.setSelected(false);
				gatherCheckBox.setEnabled(false);
				} while(false);

			eikonalButton = new JButton(stringTable[45]);
			eikonalButton.addActionListener(this);
			vnsButton = new JButton(stringTable[43]);
			vnsButton.addActionListener(this);
			maxOffsetField.addActionListener(this);

			GridLayoutWidget panel;
			panel = vert.createGridLayoutWidget(0, stringTable[19], 0);
			panel.addSimple(0, new JLabel(stringTable[3]), maxOffsetField);
			panel.addSimple(1, new JLabel(" "), eikonalButton);
			panel.addSimple(2, new JLabel(" "), vnsButton);

			LinearLayoutWidget dataSel;
			dataSel = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, stringTable[11], 0);
			// The first item is always present, so index 0 is valid even when no sizes are added.
			windowSizeCombo.addItem(stringTable[33]);
			if(RefractionProject.instance().hasGathers())
				{
				for(int window = 1; window < 11; ++window)
					{
					// spaceCount is the full window width around the centre bin. For example,
					// window 1 gives 3 and window 10 gives 21.
					int spaceCount = 2 * window + 1;
					String name = String.format(stringTable[26],
						spaceCount, spaceCount);
					windowSizeCombo.addItem(name);
					if(dumpLayout)
						break;
					}
				}
			else
				{
				for(int window = 1; window < 11; ++window)
					{
					int spaceCount = 2 * window + 1;
					String name = String.format(stringTable[10],
						spaceCount);
					windowSizeCombo.addItem(name);
					if(dumpLayout)
						break;
					}
				}
			if(!dumpLayout)
				{
				// Selects the first sized entry, which is the 3-wide window.
				windowSizeCombo.setSelectedIndex(1);
				dataSel.addComponent(windowSizeCombo, 10);

				vert.createLabel(stringTable[37], 2, 0);
				vert.createLabel(stringTable[34], 2, 0);
				canvasPanel.configure(false, false);
				canvasPanel.setInteractive(true);
				vert.addComponent(canvasPanel, 10);
				}

			LinearLayoutWidget horiz;
			horiz = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			resetButton = horiz.createButton(stringTable[17], this, 0);
			horiz.addStretch(10);

			// The picker and key handler are only created here. They are attached to the basemap
			// canvas later, in refreshPaintables.
			pointPicker = new PointPicker(1);
			pointPicker.addListener(this);

			keyHandler = new KeyboardHandler();
			keyHandler.addListener(this);

			return vert;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return null;
		}

	/** Create the sequence panel */
	protected JComponent createSequencePanel()
		{
		try
			{
			// The sequence worker reports back through handleGenericObjectListener. Its output
			// becomes resultEnsemble in refreshAll.
			this.sequenceWidget = new FeatureFlags(stringTable[5], EnsembleWorker_Sequence.SequenceType.Interactive);
			this.sequenceWorker = this.sequenceWidget.createWorker();
			this.sequenceWorker.addListener(this);

			LinearLayoutWidget bagOfStuff;
			final int padding = 0;
			bagOfStuff = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, padding, null);
			ensembleOverview = new EnsembleChooserWidget(null);
			ensembleOverview.setDisplayOptions(false, true);
			ensembleOverview.setCompactMode(true);
			ensembleOverview.initialize();
			bagOfStuff.addComponent(ensembleOverview, 0);
			bagOfStuff.addStretch(10);
			// Shrinks every font inside the chooser column by two points.
			Tools_FontChanger.changeSizeOfFont(bagOfStuff,-2,null,true);

			ValidatingWidget tabs = new ValidatingWidget();
			// The control panel is built here, so its widgets exist as soon as this method
			// returns.
			tabs.addTab(TabKind.Basemap,
				createControlPanel(), stringTable[48]);
			tabs.addTab(TabKind.Sequence,
				sequenceWidget, stringTable[15]);
			tabs.addTab(TabKind.Wiggle,
				bagOfStuff, stringTable[40]);
			return tabs;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return null;
		}

	/** Create the left side panel */
	protected JComponent createTracePanel()
		{
		try
			{
			LinearLayoutWidget vert;

			final int padding = 0;
			vert = LinearLayoutWidget.vert(padding, null);

			LinearLayoutWidget hor;
			hor = vert.createHorizontal(0, null, 0);
			spacingWidget = new TraceRangeWidget(
				stringTable[52], stringTable[42]);
			spacingWidget.getNotifier().addListener(this);
			hor.addComponent(spacingWidget, 2);
			// Slider changes reach handleParameterWidgetChanged. Its checkbox and value set the
			// reduction on and the reduction velocity used by applyStaticShifts.
			velocitySlider = new SliderWidget(this,
				stringTable[0], stringTable[7], 0, 3000., 1000., 22000.);
			hor.addComponent(velocitySlider, 3);

			traceView = new EnsemblePlotWidget(1);
			traceView.setMargins(0, 0);
			traceView.padding = 0;
			// Traces are ordered by a trace-header sort, using the two header names from the
			// string table.
			traceView.setSortMode(TraceSortMode.TraceHeader);
			traceView.setSortHeader(stringTable[32], stringTable[9]);
			traceView.setChooser(this.ensembleOverview);
			vert.addComponent(statusLabel, 0);
			vert.addComponent(traceView, 10);
			this.traceView.installHandlers();
			// Mouse events on the trace view go to mouseHandler. Its listener callback is
			// handleGenericObjectListener, which applies picks to the model layer.
			this.traceView.setMouseHandler(0, this.mouseHandler);
			this.mouseHandler.addListener(this);

			return vert;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return null;
		}

	/** Create the right side panel */
	protected JComponent createBottomPanel()
		{
		try
			{
			LinearLayoutWidget vert;

			final int padding = 0;
			vert = LinearLayoutWidget.vert(padding, null);

			LinearLayoutWidget hor;
			hor = vert.createHorizontal(0, null, 0);
			receiverRangeWidget = new TraceRangeWidget(
				stringTable[4], stringTable[21]);
			// Range changes from both widgets are applied directly to the bottom canvas render
			// mode in handleGenericObjectListener, without recomputing any data.
			receiverRangeWidget.getNotifier().addListener(this);
			hor.addComponent(receiverRangeWidget, 2);
			shotRangeWidget = new TraceRangeWidget(
				stringTable[1], stringTable[21]);
			shotRangeWidget.getNotifier().addListener(this);
			hor.addComponent(shotRangeWidget, 2);

			// The bottom canvas only displays traces and the model. Picking happens on the basemap
			// and the trace view.
			bottomPanel.setInteractive(false);
			vert.addComponent(bottomPanel, 10);

			return vert;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return null;
		}

	/** Create the central arrangement of components */
	protected JComponent createMainSplit()
		{
		try
			{
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTracePanel());
			split.setRightComponent(createBottomPanel());
			return split;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return null;
		}

	/** Callback from GUI objects whenever application semantics change */
	@Override
	public void handleParameterWidgetChanged(final Object source)
		{
		try
			{
			if(source == this.velocitySlider)
				{
				// The mouse handler and the current model layer both receive the same reduction
				// flag and velocity, so picks and the drawn layer line up with the shifted traces.
				mouseHandler.checkSelected = velocitySlider.isCheckSelected();
				mouseHandler.doubleValue = velocitySlider.getDoubleValue();
				InteractiveModel model;
				model = RefractionProject.instance().getInteractiveModel();
				if(model.getLayer() != null)
					{
					model.getLayer().reduced = velocitySlider.isCheckSelected();
					model.getLayer().reductionVelocity = velocitySlider.getDoubleValue();
					}
				// Reprocesses the traces but does not rebuild the whole view. The new shift is
				// applied to resultEnsemble by applyStaticShifts.
				refreshAll(false);
				}
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Create the marker paintables */
	protected void loadMarkers()
		{
		try
			{
			// Both marker sets use the same second lookup key and differ only in their first key.
			receiverMarkers = MarkerFactory.create(stringTable[2],
				stringTable[41]);
			shotMarkers = MarkerFactory.create(stringTable[28],
				stringTable[41]);
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Update the paintable objects (marker locations) */
	protected void refreshPaintables()
		{
		try
			{
			PaintCanvas canvas = canvasPanel.getCanvas();
			// The basemap is rebuilt from scratch on each call: clear, then add the receiver
			// markers, shot markers, optional gather markers and finally the interactive model.
			canvas.clear();
			canvas.updateBounds();
			if(receiverMarkers != null)
				canvas.addLayer(receiverMarkers, -9999);
			if(shotMarkers != null)
				canvas.addLayer(shotMarkers, -9999);

			// Gather markers are only drawn while the gather checkbox is ticked and the gather
			// manager holds at least one gather.
			if(this.gatherCheckBox != null && gatherCheckBox.isSelected())
				{
				SparseCmpGatherManager gathers;
				gathers = RefractionProject.instance().getGatherManager();
				if(gathers.size() > 0)
					{
					PaintableMarkers gatherPaint = new PaintableMarkers(gathers);
					canvas.addLayer(gatherPaint, -9999);
					}
				}
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();
			canvas.addLayer(model, -9999);

			canvas.getRenderMode().setLayerType(RenderMode.LayerType.Basemap);

			canvas.refresh();
			canvas.updateBounds();
			// Bounds are updated again after refresh, so the zoom reset fits the layers just
			// added.
			canvas.resetZoom();
			// The picker and key handler are attached on every call, after the layers have been
			// set up.
			canvas.addPicker(pointPicker);
			canvas.addKeys(keyHandler);
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Run the eikonal solver on the interactive model */
	public void runEikonalSolver()
		{
		try
			{
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();
			int layerCount = model.layerCount();
			// With no layers there is nothing for the solver to use, so an error dialog is shown
			// and the method stops.
			if(layerCount < 1)
				{
				String message = stringTable[23];
				JOptionPane.showMessageDialog(null, message, "", JOptionPane.ERROR_MESSAGE);
				return;
				}

			// Layers are committed before the dialog opens, so the solver sees the current edits.
			model.commitLayers();
			if(this.eikonalSolver == null)
				{
				this.eikonalSolver = new EikonalSolver(EikonalSolver.EikonalMode.Eikonal3D, EikonalSolver.PickSource.InteractivePicks);
				}
			eikonalSolver.showDialog();
			// A cancelled dialog leaves everything unchanged. Only an accepted run opens the
			// options component and broadcasts the result.
			if(!eikonalSolver.accepted)
				return;

			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			componentManager.showComponent(
				TomographyOptions.class.getName(), stringTable[12],
				stringTable[16], true);

			// Other windows listening for EikonalModelChanged receive the solver result. This
			// panel does not apply it itself.
			Messenger.broadcast(Messenger.Message.EikonalModelChanged, this, eikonalSolver.getResult());
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Run the VNS solver on the interactive model */
	public void runVnsSolver()
		{
		try
			{
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();
			// Uses the same one-layer minimum and commit-before-dialog order as runEikonalSolver,
			// but with its own error message.
			int layerCount = model.layerCount();
			if(layerCount < 1)
				{
				String message = stringTable[22];
				JOptionPane.showMessageDialog(null, message, "", JOptionPane.ERROR_MESSAGE);
				return;
				}

			model.commitLayers();
			if(this.vnsSolver == null)
				{
				this.vnsSolver = new VnsSolver(VnsSolver.VnsMode.InteractivePicks);
				}
			vnsSolver.showDialog();
			if(!vnsSolver.accepted)
				return;

			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			// An accepted VNS run opens the statics editor and broadcasts TomoVNSModelChanged with
			// the result.
			componentManager.showComponent(
				StaticsEditor.class.getName(), stringTable[46], stringTable[35], true);

			Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this, vnsSolver.getResult());
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Respond to widget callbacks */
	@Override
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			do
				{
				// The do/while(false) lets the max-offset case stop early. The other sources are
				// checked in turn, and only the gather checkbox reaches the basemap refresh at the
				// end.
				if(event.getSource() == maxOffsetField)
					{
					refreshAll(true);
					break;
					}
				if(event.getSource() == vnsButton)
					runVnsSolver();
				if(event.getSource() == eikonalButton)
					runEikonalSolver();
				if(event.getSource() == resetButton)
					{
					InteractiveModel model;
					model = RefractionProject.instance().getInteractiveModel();
					// Reset clears all picks and the binned traces, then redraws both the trace
					// view and the basemap.
					model.clear();
					observedEnsemble.clearTraces(true);
					refreshAll(true);
					refreshPaintables();
					}
				if(event.getSource() != gatherCheckBox)
					break;
				refreshPaintables();
				} while(false);
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	public void updateTraceView()
		{
		try
			{
			double maxOffset;
			// The field is read as a double through Tools_Widget with 2000, 100 and 22000 passed
			// in. The result becomes the upper end of the time window starting at 0.
			maxOffset = Tools_Widget.extractDouble(maxOffsetField,
				2000., 100., 22000.);
			traceView.setTimeWindow(true, 0.0, maxOffset);
			traceView.setEnsemble(0, this.resultEnsemble);
			traceView.setScaling(0,
				true, 0.0, 0.0,
				true, 0.0, 0.0);
			traceView.rebuildView();
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();
			if(model.getLayer() != null)
				{
				// The model layer is rebuilt and reshaped before being overlaid, so the overlay
				// matches the reduction settings copied onto it.
				model.getLayer().rebuild();
				model.getLayer().updateShape();
				traceView.addOverlay(0, model.getLayer(), 1000);
				}
			traceView.repaintView();
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Update everything */
	protected void refreshAll(boolean updateTraces)
		{
		final boolean interactive = TomographyOptions.isInteractiveMode();
		try
			{
			do
				{
				// If there is no observed ensemble, the result is cleared. In interactive mode the
				// copy and processing are skipped.
				if(observedEnsemble == null)
					{
					this.resultEnsemble = null;
					if(interactive)
						break;
					}
				this.observedEnsemble.copyToOtherEnsemble(workEnsemble);
				// The sequence worker processes the copy, and its output replaces resultEnsemble.
				this.resultEnsemble = sequenceWorker.work(workEnsemble);
				} while(false);
			applyStaticShifts();
			// With updateTraces the whole view is rebuilt, and in interactive mode refreshTraces
			// is then skipped. Otherwise only the existing traces are refreshed.
			if(updateTraces)
				{
				updateTraceView();
				if(interactive)
					return;
				}
			traceView.refreshTraces();
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Apply the reduction-velocity time shift to each trace */
	protected void applyStaticShifts()
		{
		final boolean interactive = TomographyOptions.isInteractiveMode();
		try
			{
			if(this.resultEnsemble == null)
				return; // No ensemble passed in
			// Nothing is shifted unless the dictionary has the offset entry, whose index is read
			// next.
			if(!this.resultEnsemble.dictionary().containsEntry(stringTable[25], stringTable[30]))
				return;
			int offsetIndex = resultEnsemble.dictionary().getEntryIndex(stringTable[25], stringTable[30]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[49], stringTable[20]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[2], stringTable[24]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[2], stringTable[41]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[29], stringTable[20]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[28], stringTable[24]);
			resultEnsemble.dictionary().getEntryIndex(stringTable[28], stringTable[41]);
			// The shift only happens while the slider's checkbox is ticked.
			if(velocitySlider.isCheckSelected())
				{
				final double velocity = velocitySlider.getDoubleValue();
				for(int traceIndex = 0; traceIndex < resultEnsemble.traceCount(); ++traceIndex)
					{
					FloatArrayWrapper data = resultEnsemble.trace(traceIndex).data();
					double offset = resultEnsemble.trace(traceIndex).header().getDouble(offsetIndex);
					// The shift is 1000 × offset / velocity. For example, an offset of 3000 at
					// velocity 3000 gives 1000, and the first sample coordinate moves by -1000.
					float timeShift = (float)(1000.*offset/velocity);
					data.addShiftToFirstSampleCoord(0.0f - timeShift);
					// Outside interactive mode the loop returns after the first trace.
					if(!interactive)
						return;
					}
				}
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/** Update the selected-traces view */
	public void refreshView(boolean updateModel, boolean updateData)
		{
		try
			{
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();
			PaintCanvas canvas = bottomPanel.getCanvas();
			// The bottom canvas is cleared and refilled on every call. The trace and marker
			// options layer is added first, at 2000.
			bottomPanel.setPrimaryInfo(stringTable[36]);
			bottomPanel.setSecondaryInfo(stringTable[27]);

			CanvasOptions options = new CanvasOptions();
			options.drawTraces = true;
			options.drawMarkers = true;
			canvas.clear();
			canvas.addLayer(options, 2000);

			// The model layer is rebuilt only when new data was requested or the model's layer
			// object has changed since the last draw.
			final boolean recalc = updateData || (currentModel != model.getLayer());
			if(recalc)
				{
				currentModel = model.getLayer();
				if(currentModel != null)
					{
					currentModel.rebuild();
					// A layer is only coloured red and reshaped when it has nodes.
					if(currentModel.hasNodes())
						{
						currentModel.color = Color.RED;
						currentModel.updateShape();
						}
					}
				}
			if(currentModel != null)
				canvas.addLayer(currentModel, 2001);
			if(updateModel)
				{
				// updateModel redraws the pick in progress from the mouse handler into
				// pickOverlay. The overlay is only added if that leaves it with nodes.
				mouseHandler.apply(pickOverlay, true);
				pickOverlay.rebuild();
				if(pickOverlay.hasNodes())
					canvas.addLayer(pickOverlay, 2000);
				}
			// The bottom canvas uses the Inverted layer type, while the basemap uses Basemap.
			canvas.getRenderMode().setLayerType(RenderMode.LayerType.Inverted);
			canvas.refresh();
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	/**
	 * Callback from GUI objects
	 */
	public void handleGenericObjectListener(final Object source, final Object type)
		{
		final boolean interactive = TomographyOptions.isInteractiveMode();
		try
			{
			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();

			if(source == mouseHandler)
				{
				statusLabel.setText(" ");
				// On a mouse error, an invalid handler shows red error text (and in interactive
				// mode stops there). Otherwise the blue status shows the handler value truncated
				// to an int. Either way the bottom view is redrawn with the pick overlay.
				if(mouseHandler.hasError)
					{
					do
						{
						if(!mouseHandler.isValid())
							{
							statusLabel.setForeground(Color.red);
							statusLabel.setText(mouseHandler.getErrorText());
							if(interactive)
								break;
							}
						statusLabel.setForeground(Color.blue);
						String stat = String.format(stringTable[6],
							(int)mouseHandler.getValue());
						statusLabel.setText(stat);
						} while(false);
					refreshView(true, false);
					}
				// A pending pick is applied to the model layer and committed, and listeners are
				// notified. Then the bottom canvas and trace view are rebuilt with the new data.
				if(mouseHandler.pending)
					{
					if(model.getLayer() != null)
						{
						mouseHandler.apply(model.getLayer(), false);
						mouseHandler.commit();
						model.notifyChanged();
						}
					refreshView(false, true);
					updateTraceView();
					}
				}

			// The range widgets and spacing widget only change display settings, so each one
			// returns right after its update.
			if(source == receiverRangeWidget)
				{
				bottomPanel.getCanvas().getRenderMode().setReceiverRange(
					receiverRangeWidget.getRangeStart(),
					receiverRangeWidget.getRangeEnd(),
					receiverRangeWidget.getRangeMode());
				bottomPanel.getCanvas().refresh();
				return;
				}
			if(source == shotRangeWidget)
				{
				bottomPanel.getCanvas().getRenderMode().setShotRange(
					shotRangeWidget.getRangeStart(),
					shotRangeWidget.getRangeEnd(),
					shotRangeWidget.getRangeMode());
				bottomPanel.getCanvas().refresh();
				return;
				}
			if(source == spacingWidget)
				{
				traceView.setTraceSpacing(
					spacingWidget.getRangeStart(),
					spacingWidget.getRangeEnd(),
					spacingWidget.getRangeMode());
				return;
				}
			do
				{
				if(source != sequenceWorker)
					break;
				// Sequence edits only reprocess the traces when the worker's autoUpdate flag is
				// set.
				if(sequenceWorker.parameters.autoUpdate)
					refreshAll(false);
				return;
				} while(false);
			do
				{
				if(source != keyHandler)
					break;
				// The R key removes the pick nearest the pointer's world position, empties the
				// binned traces and redraws both views and the basemap.
				if(keyHandler.keyCode == KeyEvent.VK_R)
					{
					model.removePick(keyHandler.pointerX, keyHandler.pointerY);
					observedEnsemble.clearTraces(true);
					refreshAll(true);
					refreshPaintables();
					canvasPanel.getCanvas().repaint();
					}
				return;
				} while(false);
			// A basemap click starts the pick path in updatePickedCmp.
			if(source == pointPicker)
				updatePickedCmp();
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	public void updatePickedCmp()
		{
		final boolean interactive = TomographyOptions.isInteractiveMode();
		try
			{
			// The raw click position is stored first. The branches below replace it with the
			// position of the chosen CMP or gather.
			pickX = pointPicker.worldX;
			pickY = pointPicker.worldY;
			do
				{
				// With the gather checkbox off, a project with gathers bins by 3D grid cell, and
				// any other project bins by the nearest 2D CMP. With the checkbox on, the sparse
				// gather manager picks the nearest CMP. In interactive mode only the first path
				// that applies runs. Otherwise control falls through, and the later paths
				// overwrite the ensemble and position.
				if(!gatherCheckBox.isSelected())
					{
					if(RefractionProject.instance().hasGathers())
						{
						Grid3D_Conversion gridConversion;
						gridConversion = RefractionProject.instance().getGridConversion();
						gridConversion.setWorldLocation(
							pointPicker.worldX, pointPicker.worldY);
						int windowIndex = windowSizeCombo.getSelectedIndex();
						observedEnsemble.clearTraces(false);
						RefractionProject.instance().ensemble_Bin3D(observedEnsemble,
							gridConversion.gridI, gridConversion.gridJ, windowIndex, true);
						if(interactive)
							break;
						}
					CoordinateTransform coordinateTransform;
					coordinateTransform = RefractionProject.instance().getCoordinateTransform();
					int CMPIndex = coordinateTransform.findNearestIndex(
						pointPicker.worldX, pointPicker.worldY);
					int windowIndex = windowSizeCombo.getSelectedIndex();
					pickX = coordinateTransform.getX(CMPIndex);
					pickY = coordinateTransform.getY(CMPIndex);
					observedEnsemble.clearTraces(false);
					RefractionProject.instance().ensemble_Bin2D(observedEnsemble,
						CMPIndex, windowIndex, true);
					if(interactive)
						break;
					}

				SparseCmpGatherManager gathers;
				gathers = RefractionProject.instance().getGatherManager();
				gathers.selectNearestCMP(pointPicker.worldX, pointPicker.worldY, observedEnsemble);
				pickX = gathers.selectedX;
				pickY = gathers.selectedY;
				RefractionProject.instance().applyGather(observedEnsemble, true, true);
				RefractionProject.instance().display(observedEnsemble);
				} while(false);

			InteractiveModel model;
			model = RefractionProject.instance().getInteractiveModel();

			double pickZ = 50.0;
			if(RefractionProject.instance().units_feet())
				pickZ = 50.0;
			// The velocity stored with the pick is interpolated from the receiver and shot tables
			// at the snapped position.
			pickValue = interpolateVelocity(pickX, pickY);
			model.addPick(pickX, pickY, pickValue, pickZ);
			if(model.getLayer() != null)
				{
				// The reduction settings are copied onto the layer so its drawing matches the
				// shifted traces.
				model.getLayer().reduced = velocitySlider.isCheckSelected();
				model.getLayer().reductionVelocity = velocitySlider.getDoubleValue();
				}

			// Reprocesses the newly binned traces and rebuilds the trace view, then redraws the
			// basemap with the new pick.
			refreshAll(true);
			PaintCanvas canvas = canvasPanel.getCanvas();
			canvas.rebuild();
			canvas.repaint();
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		}

	protected double interpolateVelocity(double pickedX, double pickedY)
		{
		final boolean interactive = TomographyOptions.isInteractiveMode();
		try
			{
			int columnX, columnY, columnABV, columnTrust;
			double total, w;
			total = 0.;
			// The weight sum starts at 1e-50 rather than 0, so with no usable rows the division
			// gives 0 instead of failing.
			w = 1.e-50;
			// Pass 1 reads the receiver table and pass 2 the shot table, both through the same
			// four column names.
			for(int M = 1; M <= 2; ++M)
				{
				Table_Abstract table;
				table = RefractionProject.instance().receiverTable();
				if(M == 2)
					table = RefractionProject.instance().shotTable();
				columnX = table.column_indexOfColumn(stringTable[8]);
				columnY = table.column_indexOfColumn(stringTable[44]);
				columnABV = table.column_indexOfColumn(stringTable[50]);
				columnTrust = table.column_indexOfColumn(stringTable[47]);
				for(int rowIndex = 0; rowIndex < table.row_count(); ++rowIndex)
					{
					// A row is used only when its boolean column is false.
					boolean trust = !table.getBool(rowIndex, columnTrust);
					// Outside interactive mode, both loops stop before any row is used, so the
					// result is 0.
					if(!interactive)
						break;
					if(trust)
						{
						double x0x1 = pickedX - table.getDouble(rowIndex,columnX);
						double y0y1 = pickedY - table.getDouble(rowIndex,columnY);
						double temp = x0x1 * x0x1 + y0y1 * y0y1;
						double bias = table.getDouble(rowIndex, columnABV);
						// The weight is 1/(1+d⁴), where temp is the squared distance d². For
						// example, a row 2 units away has temp 4 and weight 1/17, while a row at
						// the pick itself has weight 1.
						double temp2 = 1. / (1. + temp * temp);
						total += temp2 * bias;
						w += temp2;
						}
					}
				if(!interactive)
					break;
				}
			// The result is the weighted mean of the column values over all used rows from both
			// tables.
			return total / w;
			}
		catch(Exception E)
			{
			ExceptionMonitor.add(E);
			}
		return 0.0;
		}
	}
