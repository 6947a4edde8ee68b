/*
 * Builds an interactive refraction-tomography tool as a horizontal split pane. The left side is a
 * tabbed sidebar with map and pick controls, a processing sequence and display options; the right
 * side is a split between a trace display and a model plot. A click on the map gathers traces for
 * the nearest CMP or bin through the shared RefractionContext, runs them through the sequence
 * worker and optional linear-moveout shifts, and adds a velocity pick to the interactive model
 * manager. Listener callbacks from handlers, widgets and the worker are dispatched by source
 * identity and call refreshView, refreshDisplay and updateOverlays. The Eikonal and VNS actions
 * commit the picks, run the matching model, and broadcast the result.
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
import com.BrasaLin.Math.CoordinateLookup;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractiveModelManager;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.PickModel;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleDisplay;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSortKey;
import com.BrasaLin.Windows.Java2D.LabeledValueWidget;
import com.BrasaLin.Windows.Java2D.Paintables.PaintCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PaintOptions;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherPaintable;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseDragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TomoPickHandler;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceEnsembleWidget;
import com.BrasaLin.Windows.Shared.ChoiceWidget;
import com.BrasaLin.Windows.Shared.TabbedWidgetPanel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.ProcessingWindow;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModel;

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

/**
 * Tomography tool
 */
public class TomographyWindow extends JSplitPane implements ApplicationPanel, ActionListener, GenericObjectListener.Listener, IParameterWidgetListener {

    protected Ensemble sourceEnsemble = new Ensemble(); // Source ensemble
    /**
     * refreshView copies sourceEnsemble into this one on every refresh, so the sequence worker
     * always starts from the traces gathered by the last pick; only handlePick, the run button and
     * pick removal change sourceEnsemble.
     */
    protected Ensemble workEnsemble = new Ensemble(); // Source, copied here to be processed
    protected Ensemble resultEnsemble = new Ensemble(); // Processing result

    /**
     * Its selected index is passed as the offset mode when binning. Index 0 is the single fixed
     * entry, and indexes 1 to 10 are formatted entries for the odd sizes 3, 5, up to 21.
     */
    protected JComboBox<String> offsetChoice = new JComboBox<>();
    protected EnsembleDisplay traceDisplay;
    protected EnsembleOptionsWidget ensembleControls;

    protected SequenceEnsembleWidget sequenceWidget; // Ensemble processing object
    protected EnsembleWorker_Sequence sequenceWorker;
    protected LabeledValueWidget traceCountField;
    protected LabeledValueWidget secondaryField;
    protected LabeledValueWidget primaryField;
    protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);

    protected SelectionHandler selectionHandler = new SelectionHandler(); // Handles trace selection on the trace display
    /**
     * Map position of the last pick, snapped to the chosen CMP or 2D bin. In 3D bin mode the raw
     * clicked world position is kept instead.
     */
    protected double selectedX;
    protected double selectedY;
    /**
     * Value averaged from the receiver and shot tables at the selected position; it becomes the
     * value of the new pick.
     */
    protected double selectedValue;

    protected JCheckBox pickCheckBox;
    protected PlotPanel plotPanel = new PlotPanel(false);
    protected JButton runButton;
    /**
     * Optional map layers from loadModelFiles. refreshDisplay adds them only when they are
     * non-null.
     */
    protected PaintCanvas basemapFile = null;
    protected PaintCanvas sequenceFile = null;

    protected MouseDragHandler dragHandler; // For handling of click and drag events on the plot (map) canvas
    protected TomoPickHandler pickHandler;

    protected JTextField velocityField = new JTextField(s(30));
    protected JButton eikonalButton;
    protected JButton vnsButton;

    protected LinearLayoutWidget controlLayout;

    protected ChoiceWidget basemapSelector;
    protected ChoiceWidget sequenceSelector;

    protected PlotPanel modelPanel = new PlotPanel(false);
    protected SliderWidget velocitySlider; // Linear moveout velocity
    /**
     * Display-only model. updateOverlays fills it from the current trace selection and draws it in
     * the model plot; the constructor makes it non-editable.
     */
    protected PickModel pickModel = new PickModel();
    protected EikonalModel eikonalModel;
    protected VnsModel vnsModel;
    /**
     * Active model as last seen by updateOverlays. Because it is compared by identity, the model
     * is only re-prepared when the active model changes or a reload is asked for.
     */
    protected PickModel currentModel = null;

    protected float[] xBuffer = new float[100];
    protected float[] yBuffer = new float[100];

    /**
     * Table of all UI texts, filled once by the static initializer before any instance field uses
     * it. It is read through s(n) or s().
     */
    private static final String[] strings;

    public TomographyWindow() {

        // The build order matters here. createSequencePanel builds the control panel, which
        // creates pickCheckBox, dragHandler and pickHandler, and the ensemble options widget that
        // createTracePanel later hands to traceDisplay.
        super(JSplitPane.HORIZONTAL_SPLIT);

        try {

            pickModel.editable = false;

            RefractionContext.getInstance();

            setLeftComponent(createSequencePanel()); // Side bar
            setRightComponent(createMainPanel()); // Main panel

            // Optional layers must be loaded before refreshDisplay so that the first map build
            // includes them.
            loadModelFiles();
            refreshDisplay();
        }
        catch (Exception ex) {
            // Any failure is reported rather than thrown, so the window still opens with whatever
            // panels were built before the error.
            ExceptionMonitor.add(ex);
        }

    } // Constructor

    @Override
    public String getTitle() {
        return s(37);
    }

    @Override
    public String getSubtitle() {
        return s(23);
    }

    @Override
    public String getHelpTopic() {return s(50);}

    @Override
    public boolean isCloseable() {return true;}

    /**
     * Passes the context's current model state to its model updater. Errors go to ExceptionMonitor
     * instead of reaching the caller.
     */
    public void refreshModel() {
        try {

            RefractionContext context = RefractionContext.getInstance();
            context.modelUpdater().update(context.modelState());

        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    protected JComponent createControlPanel() {        // Creates and returns the control panel.

        try {

            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            LinearLayoutWidget vertical;

            String[] strings = s();
            pickCheckBox = new JCheckBox(strings[17]);

            // In 3D, the pick check box is shown and is both enabled and selected only when the
            // sparse CMP manager reports valid data. In 2D it stays off and has no listener, so
            // handlePick never takes the sparse-gather path there.
            if (RefractionContext.getInstance().is3D()) {
                vertical = layout.createVertical(3, s(34), 0);
                vertical.addComponent(pickCheckBox, 0);
                vertical.createLabel(strings[5], 0, 0);
                SparseCmpGatherManager sparseCmpGatherManager = RefractionContext.getInstance().sparseCmpGatherManager();
                pickCheckBox.setSelected(sparseCmpGatherManager.valid());
                pickCheckBox.setEnabled(sparseCmpGatherManager.valid());
                pickCheckBox.addActionListener(this);
            } else {
                pickCheckBox.setSelected(false);
                pickCheckBox.setEnabled(false);
            }

            eikonalButton = new JButton(strings[11]);
            eikonalButton.addActionListener(this);

            vnsButton = new JButton(strings[47]);
            vnsButton.addActionListener(this);

            velocityField.addActionListener(this);

            GridLayoutWidget grid = layout.createGridLayoutWidget(0, strings[14], 0);
            grid.addSimple(0, new JLabel(strings[10]), velocityField);
            grid.addSimple(1, new JLabel(" "), eikonalButton);
            grid.addSimple(2, new JLabel(" "), vnsButton);

            // Offset options and plot panel
            LinearLayoutWidget horizontal = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[26], 0);
            // Example of the entries: i = 1 gives 2*1+1 = 3 and i = 10 gives 21. The 3D format
            // receives the size twice, and the 2D format receives it once.
            offsetChoice.addItem( strings[13] );
            if (RefractionContext.getInstance().is3D()) {
                for (int i = 1; i < 11; i++) {
                    String text = String.format( strings[15], 2 * i + 1, 2 * i + 1);
                    offsetChoice.addItem(text);
                }
            } else {
                for(int i=1; i<11; i++) {
                    String text = String.format(strings[45], 2 * i + 1);
                    offsetChoice.addItem(text);
                }
            }

            // Index 1 is the first formatted entry (size 3), which makes it the default offset
            // mode for new picks.
            offsetChoice.setSelectedIndex(1);
            horizontal.addComponent(offsetChoice, 10);
            layout.createLabel(strings[25], 2, 0);
            layout.createLabel(strings[6], 2, 0);
            // Autoscale is turned off because refreshDisplay sets the view itself with resetView
            // and zoomToFit after each rebuild.
            plotPanel.setAutoscale(false, false);

            plotPanel.setSquareAspect(true);

            layout.addComponent(plotPanel, 10);

            horizontal = layout.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            // This button clears all picks and the gathered traces; actionPerformed handles it.
            runButton = horizontal.createButton(s(36), this, 0);
            horizontal.addStretch(10);

            // Both handlers report to handleGenericObjectListener. They are attached to the map
            // canvas by refreshDisplay, not here.
            dragHandler = new MouseDragHandler(1);
            dragHandler.addListener(this);

            pickHandler = new TomoPickHandler();
            pickHandler.addListener( this );

            return layout;
        }
        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}

    }  // Create control panel

    protected JComponent createSequencePanel() {
        try {

            String[] strings = s();

            sequenceWidget = new SequenceEnsembleWidget( strings[38], EnsembleWorker_Sequence.SequenceType.Interactive );
            sequenceWorker = sequenceWidget.getWorker(); // Get access to the worker object, for listening below
            // Worker notifications arrive in handleGenericObjectListener, which re-runs
            // refreshView(false) only when the worker state reports a change.
            sequenceWorker.addListener(this);

            LinearLayoutWidget left = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            // This options widget is later attached to traceDisplay in createTracePanel, so it
            // must exist before createMainPanel runs.
            ensembleControls = new EnsembleOptionsWidget(null);
            ensembleControls.setOptions(false, true);
            ensembleControls.setCompact(true);
            ensembleControls.updateControls();
            left.addComponent(ensembleControls, 0);

            left.addStretch(10);

            // Shrinks the fonts of the display-options tab only. The control panel and the
            // sequence tab keep their size.
            Tools_FontChanger.changeSizeOfFont(left, -2, null, true);

            TabbedWidgetPanel tabbedWidget = new TabbedWidgetPanel( );
            // The control panel is created here, inside the sidebar, instead of directly in the
            // constructor.
            tabbedWidget.addTab( IconType.Basemap, createControlPanel(), strings[16] );
            tabbedWidget.addTab( IconType.Sequence, sequenceWidget, strings[52] );
            tabbedWidget.addTab( IconType.Wiggle, left, strings[12] );

            return tabbedWidget;
        }

        catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
    }  // Returns the left side sequence panel

    protected JComponent createTracePanel() {
        try {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget tracePanel = layout.createHorizontal(0, null, 0);
            String[] strings = s();
            // Changes to this field are forwarded to traceDisplay.setDisplayValues with the
            // field's low, high and current values.
            traceCountField = new LabeledValueWidget(strings[4], strings[18]);
            traceCountField.getNotifier().addListener(this);
            tracePanel.addComponent(traceCountField, 2); // Add trace count to toolbar
            // Changes call handleParameterWidgetChanged. The slider's check state and value drive
            // linear moveout in the selection handler, in the active model and in applyTimeShifts.
            velocitySlider = new SliderWidget( this, strings[2], strings[43], 0, 3000.0, 1000.0, 22000.0 );
            tracePanel.addComponent(velocitySlider, 3);

            traceDisplay = new EnsembleDisplay(1);
            traceDisplay.setAnnotation(0, 0);
            traceDisplay.labelMode = 0;
            traceDisplay.setSortKey(EnsembleSortKey.TraceHeader);
            traceDisplay.setSortHeader(strings[39], strings[24]);
            traceDisplay.setOptionsWidget(ensembleControls);
            layout.addComponent(statusLabel, 0);
            layout.addComponent(traceDisplay, 10);
            traceDisplay.installDefaults();
            // The selection handler sits on layer 0 of the trace display. Its notifications update
            // the status label and the overlays in handleGenericObjectListener.
            traceDisplay.setEventHandler(0, selectionHandler);
            selectionHandler.addListener(this);
            return layout;
        } catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
    }  // Trace display panel

    protected JComponent createPickPanel() {
        try {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget sliderPanel = layout.createHorizontal(0, null, 0);
            String[] strings = s();
            // The two fields set the master and overlay display levels of the model plot canvas
            // when they change.
            primaryField = new LabeledValueWidget(strings[40], strings[41]);
            primaryField.getNotifier().addListener(this);
            sliderPanel.addComponent(primaryField, 2);
            secondaryField = new LabeledValueWidget(strings[21], strings[41]);
            secondaryField.getNotifier().addListener(this);
            sliderPanel.addComponent(secondaryField, 2);
            modelPanel.setSquareAspect(false);
            layout.addComponent(modelPanel, 10);
            return layout;
        } catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
    }  // Pick panel

    protected JComponent createMainPanel() {
        try {
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setLeftComponent(createTracePanel());
            splitPane.setRightComponent(createPickPanel());
            return splitPane;
        } catch (Exception ex) {ExceptionMonitor.add(ex); return null;}
    } // Main panel, on the right hand side of the tomographyWindow.

    @Override
    public void handleParameterWidgetChanged( Object sender ) {

        try {

            // Only the velocity slider is handled. The new LMO settings are copied to the
            // selection handler and to the active model, if one exists, so that the picks and
            // overlays use the same reduction as the traces.
            if (sender == velocitySlider) {

                selectionHandler.lmoEnabled = velocitySlider.isCheckSelected();
                selectionHandler.lmoVelocity = velocitySlider.getDoubleValue();

                InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();
                try {
                    if (modelManager.getActiveModel() != null) {
                        modelManager.getActiveModel().lmoEnabled = velocitySlider.isCheckSelected();
                        modelManager.getActiveModel().lmoVelocity = velocitySlider.getDoubleValue();
                    }
                } catch (Exception ex) {throw wrapException(ex);}

                // Passing false re-runs the sequence and the time shifts, then only refreshes the
                // traces, without rebuilding the trace display axes.
                refreshView(false);

            }

        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    protected void loadModelFiles() {
        try {
            String[] strings = s();
            // Both layers use the same second argument. A failed or absent load leaves the field
            // null, and refreshDisplay then skips that layer.
            basemapFile = DebugFlags.loadPaintable( strings[42], strings[1] );
            sequenceFile = DebugFlags.loadPaintable( strings[48], strings[1] );
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }  // Load optional paintables

    /**
     * Rebuilds the map canvas from nothing: clear, add the optional file layers, add the sparse
     * gather points when the check box is on, then the model manager. Every layer is added at
     * -9999, after which the view is reset and zoomed to fit.
     */
    protected void refreshDisplay() {
        try {

            ChartCanvas chartCanvas = plotPanel.getCanvas();

            try {
                chartCanvas.clearPaintables();
                chartCanvas.resetView();
                if (basemapFile != null) chartCanvas.addPaintable(basemapFile, -9999);
            } catch (Exception ex) {throw wrapException(ex);}

            try {
                if (sequenceFile != null) chartCanvas.addPaintable(sequenceFile, -9999);
            } catch (Exception ex) {throw wrapException(ex);}

            try {
                if (pickCheckBox != null && pickCheckBox.isSelected()) {
                    SparseCmpGatherManager sparseCmpGatherManager = RefractionContext.getInstance().sparseCmpGatherManager(); // Contains data to plot
                    // Sparse gather points are drawn only when the check box is selected and the
                    // manager holds at least one gather.
                    if (sparseCmpGatherManager.size() > 0) {
                        SparseGatherPaintable paintable = new SparseGatherPaintable(sparseCmpGatherManager);
                        chartCanvas.addPaintable(paintable, -9999);
                    }
                }
            } catch (Exception ex) {throw wrapException(ex);}

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();
            // The model manager is added last so that its picks appear with the other map layers.
            // It is re-added on every refresh because the canvas was cleared above.
            chartCanvas.addPaintable(modelManager, -9999);
            chartCanvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Basemap);
            chartCanvas.rebuild();
            chartCanvas.resetView();
            chartCanvas.zoomToFit();
            chartCanvas.addEventHandler(dragHandler);
            chartCanvas.addEventHandler(pickHandler);

        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}

    } // Refresh basemap display

    /**
     * Requires at least one pick; otherwise an error dialog is shown and nothing runs.
     */
    public void runEikonal() {

        try {

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();

            int count = modelManager.pickCount();  // Pick count

            if (count < 1) {
                JOptionPane.showMessageDialog(null, s(20), "",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try {

                // Picks are committed before the model runs. The model is created once and reused
                // by later runs.
                modelManager.commitPicks();

                if (eikonalModel == null) {
                    eikonalModel = new EikonalModel(EikonalModel.TomographyMethod.Eikonal3D, EikonalModel.TomographyInterpolation.InteractivePicks);
                }

            } catch (Exception ex) {throw wrapException(ex);}

            eikonalModel.run();

            // A failed run stops here, so no window is shown and no broadcast goes out.
            if (!eikonalModel.succeeded) return;

            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            // On success the result window is shown and the new model is broadcast to other
            // listeners.
            componentManager.showComponent(Workspace.class.getName(), s(7), s(8), true);

            Messenger.broadcast( Messenger.Message.EikonalModelChanged, this, eikonalModel.getModel() );

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }  // Eikonal interpolation

    /**
     * Same flow as runEikonal, using the VNS model and processing window: at least one pick,
     * commit, lazily create the model, run, then show and broadcast only on success.
     */
    public void runVns() {

        try {

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();

            int count = modelManager.pickCount(); // Pick count

            if (count < 1) {
                JOptionPane.showMessageDialog(null, s(27), "",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try {

                modelManager.commitPicks();

                if (vnsModel == null) {
                    vnsModel = new VnsModel( VnsModel.InputType.InteractivePicks );
                }

            } catch (Exception ex) {throw wrapException(ex);}

            vnsModel.run();

            if (!vnsModel.succeeded) return;

            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            componentManager.showComponent(ProcessingWindow.class.getName(), s(46), s(33), true);

            Messenger.broadcast( Messenger.Message.TomoVNSModelChanged, this, vnsModel.getModel() );

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    } // VNS interpolation

    public void actionPerformed(ActionEvent ae) {

        try {

            // Pressing Enter in the velocity field rebuilds the trace display through
            // refreshView(true), which reads the field again in updateVelocity.
            if (ae.getSource() == velocityField) {
                refreshView(true);
                return;
            }

            try {
                if (ae.getSource() == vnsButton) {
                    runVns();
                }
            } catch (Exception ex) {throw wrapException(ex);}

            try {
                if (ae.getSource() == eikonalButton) {
                    runEikonal();
                }
            } catch (Exception ex) {throw wrapException(ex);}

            // Clears every pick and the gathered traces, then refreshes the trace display and the
            // map so that both show the empty state.
            if (ae.getSource() == runButton) {
                InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();
                modelManager.clear();
                sourceEnsemble.clearTraces(true);
                refreshView(true);
                refreshDisplay();
                return;
            }

            // Past this point only the pick check box is left. Toggling it rebuilds the map to
            // show or hide the sparse gather points.
            if (ae.getSource() != pickCheckBox) return;

            refreshDisplay();

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }  // Action performed

    public void updateVelocity() {

        try {

            // Reads the reduction velocity from the text field through Tools_Widget.extractDouble,
            // using the values shown.
            double velocity = Tools_Widget.extractDouble(velocityField, 2000.0, 100.0, 22000.0);
            traceDisplay.setReductionVelocity(true, 0.0, velocity);
            // The display is pointed at resultEnsemble again on every call, because refreshView
            // replaces that reference on each run.
            traceDisplay.setEnsemble(0, resultEnsemble);
            traceDisplay.setAxisLimits(0, true, 0.0, 0.0, true, 0.0, 0.0);
            traceDisplay.rebuild();

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();
            try {
                if (modelManager.getActiveModel() != null) {
                    // The active model is prepared and its geometry updated before it is overlaid
                    // at layer 1000, so the overlay matches the current picks and LMO settings.
                    modelManager.getActiveModel().prepare();
                    modelManager.getActiveModel().updateGeometry();
                    traceDisplay.addOverlay(0, modelManager.getActiveModel(), 1000);
                }
            } catch (Exception ex) {throw wrapException(ex);}

            traceDisplay.updateDisplay();

        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    } // Velocity update

    /**
     * Runs the sequence worker on a fresh copy of the source traces. A null source gives a null
     * result, which applyTimeShifts skips. Passing true rebuilds the whole trace display through
     * updateVelocity; passing false only refreshes the traces.
     */
    protected void refreshView(boolean refreshBasemap) {      // Replot plot

        try {

            try {
                if (sourceEnsemble == null) {
                    resultEnsemble = null;
                } else {
                    sourceEnsemble.copyToOtherEnsemble(workEnsemble);
                    resultEnsemble = sequenceWorker.work(workEnsemble);
                }
            } catch (Exception ex) {throw wrapException(ex);}

            try {
                // The shifts must be applied after the worker produces resultEnsemble and before
                // the display reads it.
                applyTimeShifts();
                if (refreshBasemap) updateVelocity();
                else {traceDisplay.refreshTraces();}
            } catch (Exception ex) {throw wrapException(ex);}

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }  // Refresh the ensemble view

    /**
     * Subtracts a linear-moveout delay from each result trace's first-sample coordinate when the
     * slider's check box is on. For example, an offset of 1500 with a velocity of 3000 gives
     * 1500*1000/3000 = 500, so the trace starts 500 earlier.
     */
    protected void applyTimeShifts() {
        try {

            // Returns with no change when there is no result or when the dictionary lacks the
            // required entry.
            if (resultEnsemble == null) return;

            // Add time shifts to sample coordinates

            if (! resultEnsemble.dictionary().containsEntry(strings[51], strings[0])) return;

            // Column index of the offset header, read for each trace in the loop below.
            int offsetColumn = resultEnsemble.dictionary().getEntryIndex( strings[39], strings[24]);
            resultEnsemble.dictionary().getEntryIndex(strings[3], strings[9]);
            resultEnsemble.dictionary().getEntryIndex(strings[42], strings[29]);
            resultEnsemble.dictionary().getEntryIndex(strings[42], strings[31]);
            resultEnsemble.dictionary().getEntryIndex(strings[22], strings[28]);
            resultEnsemble.dictionary().getEntryIndex(strings[48], strings[44]);
            resultEnsemble.dictionary().getEntryIndex(strings[48], strings[1]);

            if (velocitySlider.isCheckSelected()) {
                double velocity = velocitySlider.getDoubleValue();
                for (int i=0; i<resultEnsemble.traceCount(); i++) {
                    FloatArrayWrapper data = resultEnsemble.trace(i).data();
                    double offset = resultEnsemble.trace(i).header().getDouble( offsetColumn );
                    float timeShift = (float) (offset * 1000 / velocity);
                    try {
                        data.addShiftToFirstSampleCoord( 0 - timeShift );
                    } catch (Exception ex) { throw wrapException(ex); }
                }
            }

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    } // Apply time shifts

    /**
     * Rebuilds the model plot. A grid and labels layer goes at 2000, the active model at 2001, and
     * the selection pick model at 2000 when refreshSelectedTrace is true. The canvas is then drawn
     * in Inverted mode.
     */
    public void updateOverlays(boolean refreshSelectedTrace, boolean reload) {

        try {

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();

            ChartCanvas chartCanvas = modelPanel.getCanvas();

            modelPanel.setYAxisLabel( s(32) );
            modelPanel.setXAxisLabel( s(49) );

            PaintOptions options = new PaintOptions();

            try {

                options.drawGrid = true;
                options.drawLabels = true;

                chartCanvas.clearPaintables();
                chartCanvas.addPaintable(options, 2000);

                // Model
                try {
                    // The model is prepared again only on an explicit reload or when the active
                    // model object changed, which avoids repeated preparation on every selection
                    // move.
                    if (reload || (currentModel != modelManager.getActiveModel())) {
                        currentModel = modelManager.getActiveModel();
                        if (currentModel != null) {
                            currentModel.prepare();
                            // Only a model that has data is recoloured red and has its geometry
                            // updated, although the model is still added to the canvas below
                            // either way.
                            if (currentModel.hasData()) {
                                currentModel.color = Color.RED;
                                currentModel.updateGeometry();
                            }
                        }
                    }
                } catch (Exception ex) {throw wrapException(ex);}

                if (currentModel != null) chartCanvas.addPaintable(currentModel, 2001);

                if (refreshSelectedTrace) {
                    // The current trace selection is copied into the display-only pick model. It
                    // is drawn only when that copy holds data.
                    selectionHandler.applyTo( pickModel, true );
                    pickModel.prepare();
                    if (pickModel.hasData()) chartCanvas.addPaintable(pickModel, 2000);
                }

                chartCanvas.getDisplayMode().setDrawMode( DisplayMode.DrawMode.Inverted );
                chartCanvas.rebuild();

            } catch (Exception ex) {throw wrapException(ex);}

        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}

    } // Update model overlays

    /**
     * Dispatches by comparing the source object against each known handler or widget. Every branch
     * except the selection one returns once handled.
     */
    public void handleGenericObjectListener(Object source, Object object) {

        try {

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();

            if (source == selectionHandler) {

                try {

                    statusLabel.setText(" ");

                    // While selecting, the status label shows either the handler's error in red,
                    // or the selection value formatted as an integer in blue. The model plot then
                    // redraws with the selection overlay.
                    if (selectionHandler.selectionChanged) {
                        try {
                            if (!selectionHandler.isValid()) {
                                statusLabel.setForeground(Color.red);
                                statusLabel.setText(selectionHandler.getErrorMessage());
                            } else {
                                statusLabel.setForeground(Color.blue);
                                String format = s(19);
                                String message = String.format(format, (int) selectionHandler.getSelectionValue());
                                statusLabel.setText(message);
                            }
                            updateOverlays(true, false);
                        } catch (Exception ex) {throw wrapException(ex);}
                    }

                    // After an edit ends, the selection is applied to the active model, the
                    // handler is reset and the manager is updated. The model plot is then reloaded
                    // and the trace overlay rebuilt.
                    if (!selectionHandler.editFinished) return;

                    try {
                        if (modelManager.getActiveModel() != null) {
                            selectionHandler.applyTo(modelManager.getActiveModel(), false);
                            selectionHandler.reset();
                            modelManager.update();
                        }
                    } catch (Exception ex) {throw wrapException(ex);}

                    updateOverlays(false, true);
                    updateVelocity();

                } catch (Exception ex) {throw wrapException(ex);}

            }

            if (source == primaryField) {
                modelPanel.getCanvas().getDisplayMode()
                        .setMasterLevels(primaryField.getLow(), primaryField.getHigh(), primaryField.getValue());
                modelPanel.getCanvas().rebuild();
                return;
            }

            if (source == secondaryField) {
                modelPanel.getCanvas().getDisplayMode()
                        .setOverlayLevels(secondaryField.getLow(), secondaryField.getHigh(), secondaryField.getValue());
                modelPanel.getCanvas().rebuild();
                return;
            }

            if (source == traceCountField) {
                traceDisplay.setDisplayValues(traceCountField.getLow(), traceCountField.getHigh(), traceCountField.getValue());
                return;
            }

            try {

                if (source == sequenceWorker) {

                    try {
                        if (sequenceWorker.state.changed) {
                            refreshView(false);
                        }
                    } catch (Exception ex) {throw wrapException(ex);}

                    return;

                }

            } catch (Exception ex) {throw wrapException(ex);}

            try {

                if (source == pickHandler) {
                    try {
                        // Only the R key is acted on: it removes the pick at the handler's
                        // position, clears the traces, and refreshes the trace display and the
                        // map. Any other key is ignored.
                        if (pickHandler.keyCode == 'R') {
                            modelManager.removePick(pickHandler.pickX, pickHandler.pickY);
                            sourceEnsemble.clearTraces(true);
                            refreshView(true);
                            refreshDisplay();
                            plotPanel.getCanvas().repaint();
                        }
                    } catch (Exception ex) {throw wrapException(ex);}
                    return;
                }

            } catch (Exception ex) {throw wrapException(ex);}

            // A click or drag on the map counts as a new pick location.
            if (source == dragHandler) { // New location picked on the map
                handlePick();
                return;
            }

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }  // Handle generic object listeners

    /**
     * Gathers traces for the clicked map position in one of three ways. A sparse CMP gather is
     * used when the check box is on, a 3D inline/crossline bin in other 3D cases, and the nearest
     * 2D bin otherwise. It then adds a velocity pick there and refreshes both the trace display
     * and the map.
     */
    public void handlePick() {    //  Trigger for dragHandler

        try {

            selectedX = dragHandler.worldX;
            selectedY = dragHandler.worldY;

            if (pickCheckBox.isSelected()) {

                SparseCmpGatherManager sparseCmpGatherManager = RefractionContext.getInstance().sparseCmpGatherManager();
                // The nearest CMP fills sourceEnsemble, and the pick moves to that CMP's
                // coordinates; the context then updates and finalizes the ensemble.
                sparseCmpGatherManager.selectNearestCMP( dragHandler.worldX, dragHandler.worldY, sourceEnsemble);
                selectedX = sparseCmpGatherManager.cmpX;
                selectedY = sparseCmpGatherManager.cmpY;

                RefractionContext.getInstance().updateEnsemble(sourceEnsemble, true, true);
                RefractionContext.getInstance().finalizeEnsemble(sourceEnsemble);

            } else if (RefractionContext.getInstance().is3D()) {
                Grid3D_Conversion gridConversion = RefractionContext.getInstance().grid3DConversion();
                // Converts the clicked world position to inline and crossline indexes. These and
                // the offset mode choose the 3D bin that fills sourceEnsemble.
                gridConversion.setWorldLocation( dragHandler.worldX, dragHandler.worldY);
                int offsetMode = offsetChoice.getSelectedIndex();
                sourceEnsemble.clearTraces(false);
                RefractionContext.getInstance().ensemble_Bin3D(sourceEnsemble, gridConversion.inline, gridConversion.crossline, offsetMode, true);
            } else {

                try {

                    CoordinateLookup coordinateLookup = RefractionContext.getInstance().coordinateLookup(); // 2D coordinate lookup
                    // The pick snaps to the nearest 2D bin's coordinates before that bin's traces
                    // are gathered.
                    int bin = coordinateLookup.nearestBin( dragHandler.worldX, dragHandler.worldY);
                    int offsetMode = offsetChoice.getSelectedIndex();
                    selectedX = coordinateLookup.binX(bin);
                    selectedY = coordinateLookup.binY(bin);
                    sourceEnsemble.clearTraces(false);
                    RefractionContext.getInstance().ensemble_Bin2D(sourceEnsemble, bin, offsetMode, true);
                } catch (Exception ex) {throw wrapException(ex);}
            }

            InteractiveModelManager modelManager = RefractionContext.getInstance().interactiveModelManager();

            // New velocity pick
            double depth = 50.0;
            if (RefractionContext.getInstance().units_feet()) depth = 50.0;

            try {
                // The pick value comes from the weighted table average at the snapped position.
                // The LMO settings are then copied to the active model so that its overlay matches
                // the trace display.
                selectedValue = averageNearbyValue(selectedX, selectedY);
                modelManager.addPick(selectedX, selectedY, selectedValue, depth);
                if (modelManager.getActiveModel() != null) {
                    modelManager.getActiveModel().lmoEnabled = velocitySlider.isCheckSelected();
                    modelManager.getActiveModel().lmoVelocity = velocitySlider.getDoubleValue();
                }
            } catch (Exception ex) {throw wrapException(ex);}

            // Passing true rebuilds the trace display so that the new traces and the pick overlay
            // appear together; the map image is then redrawn.
            refreshView(true);

            ChartCanvas chartCanvas = plotPanel.getCanvas();
            chartCanvas.refreshImage();
            chartCanvas.repaint();

        } catch (Exception ex) {ExceptionMonitor.add(ex);}

    }  // Mouse click in map panel

    /**
     * Pools every non-excluded row of the receiver table and then the shot table. Each value is
     * weighted by 1/(1+r^4), where r is its distance to the point. For example, r = 0 gives weight
     * 1, r = 2 gives 1/17 and r = 10 gives 1/10001, so nearby rows dominate.
     */
    protected double averageNearbyValue(double x, double y) {      // Inverse-distance weighted average of the receiver and shot table values around x, y.

        try {

            double sum = 0;
            // The tiny starting weight keeps the division defined: when every row is excluded or
            // both tables are empty, the result is 0 instead of NaN.
            double weight = 1e-50;

            for (int iType = 1; iType <= 2; iType++) {
                Table_Abstract table = RefractionContext.getInstance().receiverTable();
                if (iType == 2) table = RefractionContext.getInstance().shotTable();

                String[] strings = s();

                int xColumnID = table.column_indexOfColumn(strings[28]);
                int yColumnID = table.column_indexOfColumn(strings[44]);
                int valueColumnID = table.column_indexOfColumn(strings[1]);
                int excludeColumnID = table.column_indexOfColumn(strings[35]);

                for (int i = 0; i < table.row_count(); i++) {

                    boolean exclude = table.getBool(i, excludeColumnID);
                    if (exclude) continue;

                    double dx = x - table.getDouble(i, xColumnID);
                    double dy = y - table.getDouble(i, yColumnID);
                    double r2 = dx * dx + dy * dy;
                    double v = table.getDouble(i, valueColumnID);
                    double vWeight = 1 / (1 + r2 * r2);
                    sum += vWeight * v;
                    weight += vWeight;
                }
            }

            // Any exception during the table reads is reported and 0.0 is returned.
            return sum / weight;

        } catch (Exception ex) {ExceptionMonitor.add(ex);
            return 0.0;
        }
    } // Weighted average

    /**
     * Returns the same exception, so each inner rethrow lands in the enclosing catch, which
     * reports it to ExceptionMonitor.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }

    static {

        // <editor-fold defaultstate="collapsed" desc="Strings">
        String[] decoded = new String[53];
        // Fills the 53-entry text table from two character segments. Each chunk's characters are
        // XORed with the segment key combined with mask(position). The character after a chunk
        // gives the next chunk's length, and the loop moves to the second segment with a new key
        // and starting length once the first segment ends.
        int count = 0;
        String encoded = "";
        int size = encoded.length();
        int chunkLength = 6;
        int index = -1;
        int segmentKey = 48;
        while (true) {
            // ++index skips the length character first, so the chunk runs from just after it for
            // chunkLength characters; starting at -1 makes the first chunk begin at 0.
            char[] chars = encoded.substring(++index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (segmentKey ^ mask(i)));
            }
            decoded[count++] = new String(chars).intern();
            // Advances index onto the character that holds the next chunk's length.
            if ((index += chunkLength) < size) {
                chunkLength = encoded.charAt(index);
            } else if (segmentKey == 48) {
                // Switch to the second encoded segment
                encoded = "";
                size = encoded.length();
                chunkLength = 5;
                index = -1;
                segmentKey = 77;
            } else {
                break;
            }
        }
        strings = decoded;
        // </editor-fold>
    }

    /**
     * Returns a mask from a fixed cycle of seven values chosen by position modulo 7, so chunk
     * positions 0 and 7 use the same mask.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0: return 14;
            case 1: return 118;
            case 2: return 57;
            case 3: return 31;
            case 4: return 21;
            case 5: return 85;
            default: return 8;
        }
    }

    protected static String s(int num) {return strings[num];}

    /**
     * Returns the shared table itself, so callers read from it but must not write into it.
     */
    protected static String[] s(){return strings;}
}
