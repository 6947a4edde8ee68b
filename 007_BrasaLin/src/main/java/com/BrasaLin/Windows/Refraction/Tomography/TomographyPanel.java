/*
 * Lets a user place refraction velocity picks on a basemap and then run Eikonal or VNS tomography
 * from those picks. A click on the basemap loads a gather or a binned ensemble near the point into
 * inputEnsemble, estimates a value there from the receiver and shot tables, and records the pick
 * in the project's TomographyModel. refreshEnsemble then copies the input through the interactive
 * sequence worker into outputEnsemble and applies optional velocity shifts before the trace view
 * is redrawn. Pick edits in the trace view arrive through pickState, are committed to the model's
 * current layer, and that layer is drawn again on the inversion canvas. Each handler and builder
 * catches its own exceptions and reports them to ExceptionMonitor, so a failing step leaves the
 * panel partly updated instead of propagating.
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
import com.BrasaLin.Math.CmpGeometry;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.PickOverlay;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomographyModel;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleMode;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.DisplayOptions;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CustomHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickState;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelRunner;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsPanel;
import com.BrasaLin.Windows.Shared.CardPanel;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TomographyPanel extends JSplitPane implements
		ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, TabDescriptor
{
	// ++ Ensemble data.
	protected Ensemble
		inputEnsemble = new Ensemble(),
		workingEnsemble = new Ensemble(),
		outputEnsemble = new Ensemble();

	// ++ Ensemble options and sequencing.
	protected JComboBox<String> offsetChoice = new JComboBox<>();
	/**
	 * Shows outputEnsemble; its pick handler 0 is pickState, and the model's current layer is
	 * added to it as an overlay in updateTraceDisplay.
	 */
	protected EnsembleGraph ensembleView;
	protected PaintableOptionsWidget ensembleWidget;
	/**
	 * The widget supplies sequenceWorker, whose work method turns the working copy into
	 * outputEnsemble and whose finished status triggers a refresh.
	 */
	protected SequenceWidget sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;

	// ++ Ensemble display ranges.
	protected RangeControl
		traceValueWidget, receiverValueWidget, shotValueWidget;

	// ++ Status.
	protected JLabel statusLabel = new JLabel(" ",SwingConstants.CENTER);
	/**
	 * Shared with the trace view's pick handler. Its shiftEnabled and shiftValue mirror the
	 * velocity slider, and its needsApply flag tells handleGenericObjectListener to commit picks
	 * to the model.
	 */
	protected PickState pickState = new PickState();
	/**
	 * pickX and pickY hold the last pick location after handleMouseSelection snaps it to a CMP or
	 * 2-D bin; estimatedVelocity is the value interpolated at that location.
	 */
	protected double pickX, pickY, estimatedVelocity;
	/**
	 * Usable only in 3-D projects with a valid gather manager; when checked, clicks load the
	 * nearest CMP gather and the basemap draws the gathers.
	 */
	protected JCheckBox gatherCheckBox;

	// ++ Map view.
	protected CanvasHolder canvasHolder = new CanvasHolder(false);
	/**
	 * actionPerformed treats a press as clearing every pick and the loaded traces, then rebuilding
	 * the basemap.
	 */
	protected JButton runButton;
	/**
	 * A layer stays null if loading fails, and updateCanvasLayers then leaves it out.
	 */
	protected PaintableLayer basemapLayer = null;
	protected PaintableLayer overlayLayer = null;

	// ++ Mouse and key handlers.
	protected MouseTracker mouseTracker;
	/**
	 * Installed on the basemap canvas; pressing R removes the picks at its source position.
	 */
	protected CustomHandler rubberBandHandler;
	/**
	 * The number typed here becomes the upper display limit of the trace view in
	 * updateTraceDisplay; pressing Enter triggers a full refresh.
	 */
	protected JTextField offsetField = new JTextField(strings[50]);
	protected JButton
		eikonalButton,
		vnsButton;

	// ++ Layout.
	protected LinearLayoutWidget controlPanel;
	protected TableWidget
		leftButtonBar,
		rightButtonBar;

	// ++ Processing result.
	protected CanvasHolder inversionCanvas = new CanvasHolder(false);
	/**
	 * Its check box turns trace shifting on, and its value is the velocity used for the shift and
	 * copied to pickState and the model's current layer.
	 */
	protected SliderWidget velocitySlider;

	// ++ Overlays and data.
	protected PickOverlay pickOverlay = new PickOverlay();
	/**
	 * Both runners are created on their first run and reused for later runs.
	 */
	protected EikonalModelRunner eikonalModelRunner;
	protected VnsModelRunner vnsModelRunner;
	/**
	 * The layer last placed on the inversion canvas; it is compared by identity with the model's
	 * current layer to decide whether it must be updated again.
	 */
	protected PickOverlay currentModelLayer = null;
	protected float[] xPicks = new float[100], yPicks = new float[100];

	/**
	 * Title, subtitle and tooltip for the hosting tab all come from the strings table.
	 */
	@Override
	public String getTitle()
	{
		return strings[36];
	}

	@Override
	public String getSubtitle()
	{
		return strings[28];
	}

	@Override
	public String getTooltip()
	{
		return strings[10];
	}

	// ++ Supports closing.
	@Override
	public boolean isCloseable()
	{
		return true;
	}

	public TomographyPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			pickOverlay.visible = false;
			RefractionProject.getInstance();

			// The left panel must be built before updateCanvasLayers, because createControlPanel
			// creates the gather check box and the mouse and key handlers that updateCanvasLayers
			// installs on the basemap.
			setLeftComponent(createLeftPanel());
			// The right panel creates ensembleView and velocitySlider, which refreshEnsemble and
			// the handlers rely on.
			setRightComponent(createRightPanel());

			loadBasemapLayers();
			updateCanvasLayers();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Asks the project's workspace to update under the project name; nothing in this panel is
	 * redrawn here.
	 */
	public void refreshView()
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			project.getWorkspace().update(project.getName());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected JComponent createControlPanel()
	{
		// + Create layout.
		//
		try
		{
			// + Layout composition.
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			// + Select the gather if present.
			gatherCheckBox = new JCheckBox(strings[44]);

			// In 2-D the box stays unchecked and disabled, so handleMouseSelection always takes
			// one of the binning branches.
			if (RefractionProject.getInstance().isThreeD() == true)
			{
				// + Gather selector.
				LinearLayoutWidget row = layout.createVertical(3,strings[2],0);
				row.addComponent(gatherCheckBox,0);
				row.createLabel(strings[0],0,0);
			
				// + Block access to gather if it is unavailable.
				SparseCmpGatherManager gathers = RefractionProject.getInstance().getGatherManager();
				// Checked and enabled only when the gather manager is valid; toggling it makes
				// actionPerformed rebuild the basemap layers.
				gatherCheckBox.setSelected(gathers.valid());
				gatherCheckBox.setEnabled(gathers.valid());
				gatherCheckBox.addActionListener(this);
			}
			else
			{
				gatherCheckBox.setSelected(false);
				gatherCheckBox.setEnabled(false);
			}

			// + Ensemble options.
			eikonalButton = new JButton(strings[11]);
			eikonalButton.addActionListener(this);
			vnsButton = new JButton(strings[4]);
			vnsButton.addActionListener(this);
			
			offsetField.addActionListener(this);			
			GridLayoutWidget grid = layout.createGridLayoutWidget(0,strings[47],0);
			grid.addSimple(0, new JLabel(strings[49]),offsetField);
			grid.addSimple(1, new JLabel(" "),eikonalButton);			
			grid.addSimple(2, new JLabel(" "),vnsButton);
			
			{
				// + Bin size choices.
				LinearLayoutWidget row = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,strings[19],0);
				// Index 0 is a separate first entry; indices 1 to 10 hold the odd widths 3, 5,
				// ..., 21 from width = 2 * index + 1, formatted with the width once in 2-D or
				// twice in 3-D. handleMouseSelection passes the selected index, not the width, to
				// the binning call.
				offsetChoice.addItem(strings[39]);
	
				if (RefractionProject.getInstance().isThreeD() == true)
				{
					for (int index = 1; index < 11; index++)
					{
						int width = (2 * index) + 1;
						String entry = String.format(strings[1],width,width);
						offsetChoice.addItem(entry);
					}
				}
				else
				{
					for (int index = 1; index < 11; index++)
					{
						int width = (2 * index) + 1;
						String entry = String.format(strings[17],width);
						offsetChoice.addItem(entry);
					}
				}
	
				// Starts on index 1, the width 3 entry.
				offsetChoice.setSelectedIndex(1);
				row.addComponent(offsetChoice,10);
	
				// + Basemap canvas.
				layout.createLabel(strings[30],2,0);
				layout.createLabel(strings[3],2,0);
	
				canvasHolder.configure(false,false);
				canvasHolder.setControlsVisible(true);
				layout.addComponent(canvasHolder,10);
			}

			{
				// + Clear button.
				LinearLayoutWidget row = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				runButton = row.createButton(strings[34],this,0);
				row.addStretch(10);

				// + Mouse selection.
				mouseTracker = new MouseTracker(MouseEvent.BUTTON1);
				mouseTracker.addListener(this);

				// + Key-driven pick removal.
				rubberBandHandler = new CustomHandler();
				rubberBandHandler.addListener(this);
			}

			return layout;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	protected JComponent createLeftPanel()
	{
		try
		{
			// + Sequencing widget.
			//
			sequenceWidget = new SequenceWidget(strings[15],EnsembleWorker_Sequence.SequenceType.Interactive);
			// The worker comes from the widget, so sequence changes made there apply to the
			// ensembles processed here.
			sequenceWorker = sequenceWidget.getListener();
			sequenceWorker.addListener(this);

			// + Paintable option choices.
			//
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			// Shared with ensembleView through setOptions in createTracePanel, so it must exist
			// before the right panel is built, as the constructor's order ensures.
			ensembleWidget = new PaintableOptionsWidget(null);
			ensembleWidget.setColorChecks(false,true);
			ensembleWidget.setAutoScaleChecked(true);
			ensembleWidget.selectSquareShape();
			layout.addComponent(ensembleWidget,0);
			layout.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);

			// + Create card panel.
			//
			CardPanel cards = new CardPanel();
			// Cards in order: control panel with basemap, processing sequence, then display
			// options.
			cards.addCard(ButtonIcon.Basemap, createControlPanel(), strings[18]);
			cards.addCard(ButtonIcon.Sequence,sequenceWidget, strings[27]);
			cards.addCard(ButtonIcon.Wiggle, layout, strings[29]);
			return cards;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	protected JComponent createTracePanel()
	{
		// + Create panel for showing traces and velocity
		//   slider.
		//
		try
		{
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
			{
				// + Range widgets.
				LinearLayoutWidget row = layout.createHorizontal(0,null,0);
				traceValueWidget = new RangeControl(strings[26], strings[43]);
				// Range changes reach handleGenericObjectListener, which sets the trace view's
				// display range.
				traceValueWidget.getSlider().addListener(this);
				row.addComponent(traceValueWidget,2);

				velocitySlider = new SliderWidget(this, strings[37],strings[32],0,3000.0,1000.0,22000.0);
				row.addComponent(velocitySlider,3);
			}

			// + Trace display.
			ensembleView = new EnsembleGraph(MouseEvent.BUTTON1);
			ensembleView.setRange(0, 0);
			ensembleView.displayMode = 0;
			ensembleView.setMode(EnsembleMode.TraceHeader);
			ensembleView.setHeaderKey(strings[40],strings[13]);
			ensembleView.setOptions(ensembleWidget);

			layout.addComponent(statusLabel, 0);
			layout.addComponent(ensembleView, 10);

			// + Force display.
			ensembleView.refresh();
			// From here on, pick edits in the trace view notify this panel through pickState.
			ensembleView.setPickHandler(0,pickState);
			pickState.addListener(this);

			return layout;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	protected JComponent createInversionPanel()
	{
		// + Create the panel showing the inversion result.
		//
		try
		{
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
			{
				// + Range widget.
				LinearLayoutWidget row = layout.createHorizontal(0,null,0);
				shotValueWidget = new RangeControl(strings[20], strings[45]);
				// handleGenericObjectListener maps this range to the inversion canvas's vertical
				// axis and the receiver range to its horizontal axis.
				shotValueWidget.getSlider().addListener(this);
				row.addComponent(shotValueWidget,2);

				receiverValueWidget = new RangeControl(strings[41], strings[43]);
				receiverValueWidget.getSlider().addListener(this);
				row.addComponent(receiverValueWidget,2);

				// + Display canvas.
				inversionCanvas.setControlsVisible(false);
				layout.addComponent(inversionCanvas, 10);
			}
			return layout;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	protected JComponent createRightPanel()
	{
		try
		{
			// + Traces beside the inversion result.
			//
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTracePanel());
			split.setRightComponent(createInversionPanel());
			//
			return split;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			if (source == velocitySlider)
			{
				// The same shift setting goes to pickState and to the model's current layer, so
				// picks drawn over the traces follow the shifted traces; refreshEnsemble(false)
				// reapplies the shift without a full display reset.
				pickState.shiftEnabled = velocitySlider.isCheckSelected();
				pickState.shiftValue = velocitySlider.getDoubleValue();
				TomographyModel model = RefractionProject.getInstance().getTomographyModel();

				if (model.getCurrentLayer() != null)
				{
					model.getCurrentLayer().shiftEnabled = velocitySlider.isCheckSelected();
					model.getCurrentLayer().shiftValue = velocitySlider.getDoubleValue();
				}

				refreshEnsemble(false);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void loadBasemapLayers()
	{
		try
		{
			basemapLayer = ColumnNames.loadLayer(strings[5], strings[42]);
			overlayLayer = ColumnNames.loadLayer(strings[21], strings[8]);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void updateCanvasLayers()
	{
		try
		{
			// Rebuilds the basemap canvas from scratch: clears it, adds basemap, overlay, optional
			// gathers and the tomography model, then installs the mouse and key handlers. Called
			// at construction and after any change to picks or to the gather check box.
			PlotCanvas canvas = canvasHolder.getCanvas();

			canvas.clear();
			canvas.updateLayout();

			if (basemapLayer != null)
				canvas.addLayer(basemapLayer, -9999);

			if (overlayLayer != null)
				canvas.addLayer(overlayLayer, -9999);

			// gatherCheckBox is null only if createControlPanel failed before creating it.
			if ((gatherCheckBox != null) && (gatherCheckBox.isSelected() == true))
			{
				SparseCmpGatherManager gathers = RefractionProject.getInstance().getGatherManager();

				// An empty gather manager adds no gather layer.
				if (gathers.size() > 0)
				{
					SparseCmpPaintable gatherLayer = new SparseCmpPaintable(gathers);
					canvas.addLayer(gatherLayer, -9999);
				}
			}

			// + Display pick locations in this canvas.
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();
			// The model is itself a layer, so its picks appear on the basemap.
			canvas.addLayer(model, -9999);

			canvas.getOrientation().setDirection(AxisOrientation.AxisDirection.Basemap);
			canvas.redraw();
			canvas.updateLayout();
			canvas.resetView();
			canvas.addHandler(mouseTracker);
			canvas.addHandler(rubberBandHandler);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void runEikonalModel()
	{
		// + Run the Eikonal model runner and
		//   make it visible.
		//
		try
		{
			// + Test to see if we have data to process.
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();
			// At least one pick is required; with none an error dialog appears and nothing runs.
			int pickCount = model.getPickCount();
			if (pickCount < 1)
			{
				JOptionPane.showMessageDialog(null,strings[38], "", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The model is prepared before every run, including reruns with an existing runner.
			model.prepareRun();

			// + Create the runner if needed.
			if (eikonalModelRunner == null)
				eikonalModelRunner = new EikonalModelRunner(EikonalModelRunner.EikonalMode.Eikonal3D,EikonalModelRunner.PickSource.InteractivePicks);

			// + Run the model.
			eikonalModelRunner.run();
			// On failure no window is shown, no message is broadcast, and no dialog is given here.
			if (eikonalModelRunner.succeeded == false)
				return;

			// + Show the completed Eikonal window.
			//
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			manager.showComponent(EchosValueType.class.getName(), strings[22], strings[48], true);
			// After the window is shown, listeners receive the runner's model through the
			// broadcast.
			Messenger.broadcast(Messenger.Message.EikonalModelChanged, this, eikonalModelRunner.getModel());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void runVnsModel()
	{
		// + Run the VNS model runner and
		//   make it visible.
		//
		try
		{
			// + Test to see if we have data to process.
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();
			// Same checks and order as runEikonalModel, with the VNS runner, window and message.
			int pickCount = model.getPickCount();
			if (pickCount < 1)
			{
				JOptionPane.showMessageDialog(null, strings[23], "", JOptionPane.ERROR_MESSAGE);
				return;
			}

			model.prepareRun();

			// + Create the runner if needed.
			if (vnsModelRunner == null)
				vnsModelRunner = new VnsModelRunner(VnsModelRunner.Mode.InteractivePicks);

			// + Run the model.
			vnsModelRunner.run();
			if (vnsModelRunner.succeeded == false)
				return;

			// + Show the completed VNS window.
			//
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			manager.showComponent(VnsPanel.class.getName(), strings[14], strings[35], true);
			Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this, vnsModelRunner.getModel());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// offsetField returns right after a full refresh; the remaining sources are tested in
			// turn, and each event matches at most one of them.
			if (event.getSource() == offsetField)
			{
				refreshEnsemble(true);
				return;
			}

			if (event.getSource() == vnsButton)
			{
				runVnsModel();
			}

			if (event.getSource() == eikonalButton)
			{
				runEikonalModel();
			}

			// + Clear picks.
			if (event.getSource() == runButton)
			{
				TomographyModel model = RefractionProject.getInstance().getTomographyModel();

				// Clearing picks also empties inputEnsemble, so the refresh shows no traces and
				// the rebuilt basemap shows no pick marks.
				model.clearPicks();
				inputEnsemble.clearTraces(true);
				refreshEnsemble(true);
				updateCanvasLayers();
			}

			// + Redraw.
			if (event.getSource() == gatherCheckBox)
			{
				updateCanvasLayers();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void updateTraceDisplay()
	{
		// + Update the frame that holds the
		//   ensemble display.
		//
		try
		{
			// The field's number becomes the upper limit of the trace view's range, which starts
			// at 0.0.
			double scale = Tools_Widget.extractDouble(offsetField,2000.0,100.0,22000.0);
			ensembleView.setLimits(true,0.0,scale);

			ensembleView.setEnsemble(0,outputEnsemble);
			ensembleView.setScaling(0,true,0.0,0.0,true,0.0,0.0);
			ensembleView.redraw();

			TomographyModel model = RefractionProject.getInstance().getTomographyModel();
			// The current layer is updated and redrawn before it joins the traces as overlay
			// priority 1000, and finish runs only after the overlay is in place.
			if (model.getCurrentLayer() != null)
			{
				model.getCurrentLayer().update();
				model.getCurrentLayer().redraw();
				ensembleView.addOverlay(0,model.getCurrentLayer(),1000);
			}

			ensembleView.finish();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void refreshEnsemble(boolean recompute)
	{
		// + Recompute and refresh the ensemble
		//   viewed and the processed result.
		//
		try
		{
			// With no input the output is null, and applyTraceShifts then returns at once.
			if (inputEnsemble == null)
			{
				outputEnsemble = null;
			}
			else
			{
				// The sequence receives a fresh copy of the input on each refresh rather than
				// inputEnsemble itself, so the shifts below land on newly processed traces each
				// time.
				inputEnsemble.copyToOtherEnsemble(workingEnsemble);
				outputEnsemble = sequenceWorker.work(workingEnsemble);
			}

			// + Apply trace shifts.
			applyTraceShifts();

			// true performs the full display update including overlays; false only asks the view
			// to update.
			if (recompute == true)
			{
				updateTraceDisplay();
			}
			else
			{
				ensembleView.update();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void applyTraceShifts()
	{
		// + Apply velocity-based trace shifts to
		//   the output ensemble.
		//
		try
		{
			// + Require the expected header entry.
			if (outputEnsemble == null)
				return;

			// Outputs without this header entry are left unshifted.
			if (outputEnsemble.dictionary().containsEntry(strings[6], strings[7]) == false)
				return;

			// + Header entry holding the shift distance.
			int offsetIndex = outputEnsemble.dictionary().getEntryIndex(strings[40],strings[13]);
			outputEnsemble.dictionary().getEntryIndex(strings[16],strings[9]);
			outputEnsemble.dictionary().getEntryIndex(strings[16],strings[25]);
			outputEnsemble.dictionary().getEntryIndex(strings[16],strings[8]);
			outputEnsemble.dictionary().getEntryIndex(strings[31],strings[24]);
			outputEnsemble.dictionary().getEntryIndex(strings[31],strings[52]);
			outputEnsemble.dictionary().getEntryIndex(strings[31],strings[8]);

			// + Apply trace shifts.
			if (velocitySlider.isCheckSelected() == true)
			{
				double velocity = velocitySlider.getDoubleValue();
				for (int index = 0; index < outputEnsemble.traceCount(); index++)
				{
					FloatArrayWrapper data = outputEnsemble.trace(index).data();
					double offset = outputEnsemble.trace(index).header().getDouble(offsetIndex);
					// The shift is 1000 * offset / velocity: offset 1500 at velocity 3000 gives
					// 500, so that trace's first sample coordinate drops by 500, and traces at
					// larger offsets move further.
					float shift = (float)(1000.0 * offset / velocity);

					data.addShiftToFirstSampleCoord(0.0f - shift);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void updateModelOverlay(boolean showOverlay, boolean forceUpdate)
	{
		// + Create or update an overlay for the
		//   pick canvas.
		//
		try
		{
			// + Get current model.
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();

			// + Get the inversion canvas.
			PlotCanvas canvas = inversionCanvas.getCanvas();
			// Each call clears the inversion canvas and rebuilds it: display options with axes and
			// grid, the model's current layer at priority 2001, and the pick overlay if asked for.
			inversionCanvas.setTitle(strings[46]);
			inversionCanvas.setLabel(strings[33]);

			DisplayOptions options = new DisplayOptions();

			options.showAxes = true;
			options.showGrid = true;

			canvas.clear();
			canvas.addLayer(options, 2000);

			// + Only refresh the model layer if it has changed.
			if ((forceUpdate == true) || (currentModelLayer != model.getCurrentLayer()))
			{
				currentModelLayer = model.getCurrentLayer();

				if (currentModelLayer != null)
				{
					currentModelLayer.update();
					if (currentModelLayer.isActive() == true)
					{
						currentModelLayer.highlightColor = Color.RED;
						currentModelLayer.redraw();
					}
				}
			}

			if (currentModelLayer != null)
				canvas.addLayer(currentModelLayer, 2001);

			// + Update pick overlay.
			if (showOverlay == true)
			{
				// pickState is applied to the pick overlay with true here, while committed picks
				// are applied to the model layer with false.
				pickState.apply(pickOverlay, true);

				pickOverlay.update();
				if (pickOverlay.isActive() == true)
					canvas.addLayer(pickOverlay, 2000);
			}

			// + Inverted axis orientation for the model view.
			canvas.getOrientation().setDirection(AxisOrientation.AxisDirection.Inverted);
			canvas.redraw();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleGenericObjectListener(Object source, Object sourceArg)
	{
		// + Respond to changed pick state.
		//
		try
		{
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();

			if (source == pickState)
			{
				// + Display the information.
				statusLabel.setText(" ");
				// The status text is cleared first, then shows the state's message in red when
				// invalid, or its value as an integer in blue, and the overlay is refreshed with
				// picks shown.
				if (pickState.showStatus == true)
				{
					if (pickState.isValid() == false)
					{
						statusLabel.setForeground(Color.red);
						statusLabel.setText(pickState.getMessage());
					}
					else
					{
						statusLabel.setForeground(Color.blue);
						String message = String.format(strings[12], (int)pickState.getValue());
						statusLabel.setText(message);
					}

					// + Set action states.
					updateModelOverlay(true, false);
				}

				// + Apply any committed picks.
				if (pickState.needsApply == true)
				{
					// Picks are committed only when the model has a current layer: apply, reset,
					// then commitPicks. The forced overlay update and trace redisplay run in
					// either case.
					if (model.getCurrentLayer() != null)
					{
						pickState.apply(model.getCurrentLayer(), false);
						pickState.reset();
						model.commitPicks();
					}

					updateModelOverlay(false, true);
					updateTraceDisplay();
				}
			}

			// + Respond to range slider changes.
			if (source == shotValueWidget)
			{
				// Each range widget returns after its redraw, so one event drives one axis.
				inversionCanvas.getCanvas().getOrientation().setVerticalRange(shotValueWidget.getMinimum(), shotValueWidget.getMaximum(), shotValueWidget.getStep());
				inversionCanvas.getCanvas().redraw();

				return;
			}

			if (source == receiverValueWidget)
			{
				inversionCanvas.getCanvas().getOrientation().setHorizontalRange(receiverValueWidget.getMinimum(), receiverValueWidget.getMaximum(), receiverValueWidget.getStep());
				inversionCanvas.getCanvas().redraw();

				return;
			}

			if (source == traceValueWidget)
			{
				ensembleView.setDisplayRange(traceValueWidget.getMinimum(), traceValueWidget.getMaximum(), traceValueWidget.getStep());
				return;
			}

			if (source == sequenceWorker)
			{
				// Only a finished sequence run refreshes, and without resetting the display.
				if (sequenceWorker.status.finished == true)
					refreshEnsemble(false);
				return;
			}

			if (source == rubberBandHandler)
			{
				// Only the R key acts; removal also empties the input traces, refreshes and
				// rebuilds the basemap.
				if (rubberBandHandler.keyCode == KeyEvent.VK_R)
				{
					// + Remove.
					model.removePicksInRange(rubberBandHandler.sourceX,rubberBandHandler.sourceY);
					inputEnsemble.clearTraces(true);
					refreshEnsemble(true);
					updateCanvasLayers();
					canvasHolder.getCanvas().repaint();
				}
				return;
			}

			if (source == mouseTracker)
			{
				handleMouseSelection();
				return;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleMouseSelection()
	{
		// + A place has been selected in the
		//   view, select the value of the
		//   ensemble.
		//
		try
		{
			// + Force fetch of ensemble data.
			pickX = mouseTracker.worldX;
			pickY = mouseTracker.worldY;

			if (gatherCheckBox.isSelected() == true)
			{
				// + Fetch ensemble directly.
				SparseCmpGatherManager gathers = RefractionProject.getInstance().getGatherManager();
				// The nearest CMP gather goes straight into inputEnsemble, and the project then
				// updates its headers and shows it.
				gathers.selectNearestCMP(mouseTracker.worldX, mouseTracker.worldY, inputEnsemble);

				pickX = gathers.cmpX;
				pickY = gathers.cmpY;

				// + Update the header values.
				RefractionProject.getInstance().updateEnsemble(inputEnsemble, true, true);
				RefractionProject.getInstance().showEnsemble(inputEnsemble);
			}
			else if (RefractionProject.getInstance().isThreeD() == true)
			{
				Grid3D_Conversion grid = RefractionProject.getInstance().getGrid3D();
				// In 3-D the grid is set to the click, the ensemble is binned with the selected
				// offsetChoice index, and the pick stays at the click.
				grid.setWorldLocation(mouseTracker.worldX, mouseTracker.worldY);
				int selected = offsetChoice.getSelectedIndex();
				inputEnsemble.clearTraces(false);

				RefractionProject.getInstance().ensemble_Bin3D(inputEnsemble, grid.inlineCount, grid.crosslineCount, selected, true);
			}
			else
			{
				CmpGeometry geometry = RefractionProject.getInstance().getCmpGeometry();
				// In 2-D the pick snaps to the coordinates of the bin containing the click.
				int binIndex = geometry.findIndex(mouseTracker.worldX, mouseTracker.worldY);
				int selectedOffset = offsetChoice.getSelectedIndex();
				pickX = geometry.getX(binIndex);
				pickY = geometry.getY(binIndex);
				inputEnsemble.clearTraces(false);

				RefractionProject.getInstance().ensemble_Bin2D(inputEnsemble, binIndex, selectedOffset, true);
			}

			// + Interpolate.
			//
			TomographyModel model = RefractionProject.getInstance().getTomographyModel();
			double depth = 50;
			if (RefractionProject.getInstance().units_feet() == true)
				depth = 50;

			// The value is interpolated at the possibly snapped pick location, and the pick is
			// stored with it.
			estimatedVelocity = interpolateVelocity(pickX, pickY);
			model.setPick(pickX, pickY, estimatedVelocity, depth);
			// The new current layer takes the slider's shift setting, as in
			// handleParameterWidgetChanged.
			if (model.getCurrentLayer() != null)
			{
				model.getCurrentLayer().shiftEnabled = velocitySlider.isCheckSelected();
				model.getCurrentLayer().shiftValue = velocitySlider.getDoubleValue();
			}

			// + Refresh.
			refreshEnsemble(true);
			PlotCanvas canvas = canvasHolder.getCanvas();
			canvas.refreshLayers();
			canvas.repaint();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Weights each row by 1 / (1 + d^4), with d the distance to (x, y). Example: a row at distance
	 * 0 with value 2000 weighs 1, a row at distance 2 with value 3000 weighs 1/17, giving (2000 +
	 * 3000/17) / (18/17) = about 2055.6.
	 */
	protected double interpolateVelocity(double x, double y)
	{
		// + Distance-weighted average over the receiver
		//   and shot tables.
		//
		try
		{
			double accumulate = 0.0;
			// norm starts at 1e-50, so with no usable rows the result is 0 / 1e-50 = 0 instead of
			// a division by zero.
			double norm = 1e-50;

			// Pass 1 reads the receiver table and pass 2 the shot table; both feed one pooled
			// average.
			for (int part = 1; part <= 2; part++)
			{
				Table_Abstract table = RefractionProject.getInstance().receiverTable();
				if (part == 2)
					table = RefractionProject.getInstance().shotTable();

				int xIndex = table.column_indexOfColumn(strings[24]);
				int yIndex = table.column_indexOfColumn(strings[52]);
				int valIndex = table.column_indexOfColumn(strings[8]);
				int pickIndex = table.column_indexOfColumn(strings[51]);

				for (int row = 0; row < table.row_count(); row++)
				{
					// + Rows with the flag set are skipped.
					if (table.getBool(row, pickIndex) == true)
						continue;

					double dX = x - table.getDouble(row, xIndex);
					double dY = y - table.getDouble(row, yIndex);
					double dR2 = (dX * dX) + (dY * dY);

					double value = table.getDouble(row, valIndex);
					double atten = 1.0 / (1.0 + (dR2 * dR2));

					accumulate = accumulate + (atten * value);
					norm = norm + atten;
				}
			}

			return accumulate / norm;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

		// Reached only after an exception, returning 0.0.
		return 0.0;
	}
	
	/**
	 * Text table indexed throughout the class for labels, dialog texts, format strings and header
	 * or column names; filled once by the static initializer below.
	 */
	private static final String[] strings;
	
	/**
	 * Fills the table at class load. The data is walked in chunks whose length is read from the
	 * character before each chunk; every character is combined with a key and a mask that repeats
	 * every seven positions, and each result is interned into the next slot.
	 */
	static
	{
		String[] decoded = new String[53];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '/';
		int position = -1;
		outer:
		while (true)
		{
			int key = 83;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int mask;
					switch (index % 7)
					{
					case 0:
						mask = 73;
						break;
					case 1:
						mask = 40;
						break;
					case 2:
						mask = 95;
						break;
					case 3:
						mask = 104;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 3;
						break;
					default:
						mask = 16;
						break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
				}

				String str = new String(chars).intern();
				decoded[count++] = str;
				position += chunkLength;

				// mode is -1 while the first block is read and 0 for the second block, which uses
				// another key and a fixed first chunk length; the table is published only when the
				// second block runs out.
				if (mode == 0)
				{
					if (position < dataLength)
					{
						chunkLength = data.charAt(position);
					}
					else
					{
						strings = decoded;
						break outer;
					}
				}
				else
				{
					if (position < dataLength)
					{
						chunkLength = data.charAt(position);
						continue outer;
					}
					// + Switch to the second data block.
					data = "";
					dataLength = data.length();
					chunkLength = 6;
					position = -1;
				}

				key = 15;
				position++;
				chunk = data.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}
}
