/*
 * Shows up to six shot ensembles stacked vertically for interactive picking, with the basemap and
 * option cards on the left and the plot stack plus axis-lock and picker controls on the right. A
 * shot id chosen from the navigation widget, the basemap or a per-slot combo goes through
 * loadShot, which fills the slot's input ensemble from the project. processEnsemble then runs a
 * scratch copy of that ensemble through the shared sequence and the slot's own sequence.
 * prepareWidget hands the result to the display. Mouse and key events from each slot's event
 * consumers come back through handleGenericObjectListener to the PickerGizmo singleton. Changed
 * picks go through handlePicksModified, which can recompute delay times and reprocess the slot.
 * setWidgetNumber binds this instance to its options file and sequence files, and saveParameters
 * writes the options back to that same file.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime_Geometry;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_SelectedEntries;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Database.UniqueColumnCombo;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * Registers itself as the listener for every child widget and event consumer. Each callback tells
 * the source apart by object identity rather than by event type.
 */
public class BasicPickWidget_MultiplePanel
        extends JSplitPane
        implements INumberedWidget, ActionListener, 
        GenericObjectListener.Listener, ItemListener, 
        PickerBasemapWidget.Listener, 
        Java2D_VertStackedEnsembleDisplayWidget.Listener, Messenger.Listener, 
        PopupMenuButton.Listener, Action_Sequence.Listener, 
        ISaveableFrame 
    {
    /**
     * One color per plot slot, indexed like m_plotDataList. Only the first six are spelled out;
     * the constructor fills the rest by repeating them. The color marks the slot's shot combo,
     * sequence tab, time axis and basemap marker.
     */
    protected Color [] m_colors = new Color [12];
    /**
     * Same RGB values as m_colors with alpha 128, about half opacity. It is built in the
     * constructor from the finished m_colors array.
     */
    protected Color [] m_dotColor;
    public String TAB_NAME() {
        return "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_MultiplePanel";
    }
    public String TAB_LABEL() {
        return "MultiPicker";
    }
    public String TAB_DESCRIPTION() {
        return "MultiPicker";
    }
    public boolean TAB_UNIQUE() {
        return false;
    }
    
    /**
     * Stacked display with m_maxPlots slots. Slot n shows m_plotDataList.get(n).ProcessedEnsemble,
     * and only the first m_numVisible slots are laid out.
     */
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    /**
     * What prepareWidget does after handing over an ensemble. Batch operations pass DoNothing for
     * every slot but the last and give the last Unzoom or JustRepaint, so the display is rebuilt
     * once rather than once per slot.
     */
    protected enum PrepActionEnum {
        DoNothing,
        JustRepaint, 
        Unzoom
    }
    
    /**
     * Per-slot state; the constructor creates m_maxPlots of these up front and never replaces
     * them. ShotID stays -9999 until loadShot assigns a real id.
     */
    protected class PlotData {
        public int ShotID = -9999;
        public Ensemble InputEnsemble = new Ensemble(); // Before sequence.
        /**
         * Reused as scratch space: processEnsemble copies InputEnsemble into it before running the
         * sequences. That keeps InputEnsemble, which holds the user picks, out of the sequences'
         * reach.
         */
        public Ensemble InputEnsemble_Copy = new Ensemble(); // Before sequence.
        /**
         * Replaced by the sequence output only when the copied ensemble has traces. With zero
         * traces it keeps whatever it held before.
         */
        public Ensemble ProcessedEnsemble = new Ensemble();
        public Java2D_UserEventConsumer_MultiLineSegments LineSegmentUEC 
            = new Java2D_UserEventConsumer_MultiLineSegments();
        /**
         * A separate instance from LineSegmentUEC, so handleGenericObjectListener can route
         * rubber-band events and control-point events apart by identity.
         */
        public Java2D_UserEventConsumer_MultiLineSegments RubberBandUEC 
            = new Java2D_UserEventConsumer_MultiLineSegments(true);
        public Java2D_UserEventConsumer_KeyPressed KeyUEC 
            = new Java2D_UserEventConsumer_KeyPressed();
        public Java2D_UserEventConsumer_ButtonPressed LeftClickUEC
            = new Java2D_UserEventConsumer_ButtonPressed(1);
        public Java2D_UserEventConsumer_MouseMove MouseMoveUEC
            = new Java2D_UserEventConsumer_MouseMove();    
        public Java2D_UserEventConsumer_ButtonPressed MiddleClickUEC
            = new Java2D_UserEventConsumer_ButtonPressed(2);
        /**
         * Both are null until createLeft runs. Sequence runs after the shared m_sequence on this
         * slot's data only.
         */
        public Sequence_MainWidget WorkerWidget;
        public EnsembleWorker_Sequence Sequence;
    }
    
    /**
     * m_maxPlots fixes the sizes of the plot list, the shot combos, the sequence tabs and the
     * display slots. m_numVisible stays between 1 and m_maxPlots because plotLayout derives it as
     * combo index + 1.
     */
    protected int m_maxPlots = 6;
    protected int  m_numVisible = 3;
    protected ArrayList<PlotData> m_plotDataList = new ArrayList<PlotData>();
    /**
     * Key consumer attached to the basemap. Its events reach handleKeyUEC with plot index -9999,
     * so no slot's ensemble is touched.
     */
    protected Java2D_UserEventConsumer_KeyPressed m_keyBasemapUEC 
        = new Java2D_UserEventConsumer_KeyPressed();
    // Components of the basemap.
    protected JComboBox<String> m_comboNumPlots, m_comboNumHeaders, 
            m_comboNumHeaderPlot;
    protected UniqueColumnCombo [] m_uniqueColumnCombo;
    /**
     * Card container for the whole left side; createBasemap and createLeft add their panels to it.
     */
    protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
    protected PickerBasemapWidget m_basemapWidget;
    protected Sequence_MainWidget m_workerWidget;
    protected PickDisplayWidget m_pickDisplayWidget;
    protected EnsembleVisibleTraceSelectionWidget m_visibleWidget;
    protected EnsembleAxisSelectionWidget m_axisWidget;
    protected NavigationWidget m_shotNavigationWidget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected TraceBackgroundWidget m_traceBackgroundWidget;
    protected EnsembleWorker_Sequence m_sequence;
    protected Java2D_AxisLocker m_axisLockerOffset, m_axisLockerTime;
    protected PickerGizmoWidget m_pickerGizmoWidget;
    protected BitmapCardWidget m_rightBitmapCardWidget = new BitmapCardWidget();
    /**
     * Single options tree shared by all child widgets. setWidgetNumber loads it and saveParameters
     * writes it to m_paramFileName.
     */
    protected ParameterTree m_parameters = new ParameterTree();
    protected String m_paramFileName;
    protected ParameterTreeWidgetManager m_paramManager 
            = new ParameterTreeWidgetManager();
    /**
     * Fires actionPerformed every 5000 ms once the constructor starts it. The handler does nothing
     * beyond checking the source.
     */
    protected Timer m_timer = new Timer(5000, this);
    
    /**
     * The order of construction matters. The PlotData list must exist before createLeft assigns
     * each slot's sequence widget. createLeft must run before createRightParent, because
     * createRightPlot passes m_wiggleOptionsWidget to the display. plotLayout and loadUEC need
     * both the combos and m_widget.
     */
    public BasicPickWidget_MultiplePanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            try {
                // Basemap colors.
                m_colors[0] = new Color(255, 128, 128);// Light red
                m_colors[1] = new Color(128, 255, 128);// Light green
                m_colors[2] = new Color(128, 128, 255);// Light blue
                m_colors[3] = new Color(255, 255, 128);// Light yellow
                m_colors[4] = new Color(255, 128, 255); // Light Magenta
                m_colors[5] = new Color(128, 255, 255); // Light Cyan.
                // Indices 6 to 11 repeat the first six colors; for example index 8 gets m_colors[8
                // % 6] = m_colors[2].
                for (int n = 6; n< m_colors.length; ++n) {
                    m_colors[n] = m_colors[n % 6];
                }

                m_dotColor = new Color[m_colors.length];
                // Add alpha level
                for (int n = 0; n < m_colors.length; ++n) {
                    Color c = m_colors[n];
                    m_dotColor[n] = new Color(c.getRed(), c.getGreen(), 
                            c.getBlue(), 128);
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
            // Every slot's consumers report to this panel, including slots that are not currently
            // visible.
            for (int n = 0; n < m_maxPlots; ++n) {
                PlotData pd = new PlotData();
                pd.KeyUEC.addListener(this);
                pd.LeftClickUEC.addListener(this);
                pd.LineSegmentUEC.addListener(this);
                pd.MiddleClickUEC.addListener(this);
                pd.MouseMoveUEC.addListener(this);
                pd.RubberBandUEC.addListener(this);
                m_plotDataList.add(pd);
            }
            this.setLeftComponent(createLeft());
            this.setRightComponent(createRightParent());
            this.setOneTouchExpandable(true);

            // Registers for application-wide messages. handleMessenger has an empty body, so they
            // currently change nothing.
            Messenger.singleton().addListener((Messenger.Listener) this);
            // A change in the picker settings arrives with PickerGizmo.singleton() as sender and
            // makes loadUEC reinstall the event consumers.
            PickerGizmo.singleton().listener().addListener(this);
            plotLayout();
            loadUEC();
            m_timer.start();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }        
    }
    /**
     * Puts the plot stack on the left of a nested splitter and the lock and picker cards on the
     * right. A resize weight of 1.0 gives all extra width to the plot side.
     */
    protected JComponent createRightParent() {
        try {
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createRightPlot());
            splitter.setRightComponent(createRightRight());
            splitter.setOneTouchExpandable(true);
            splitter.setResizeWeight(1.0);
            return splitter;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected JComponent createRightPlot() {
        try {
            LinearLayoutWidget main = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 3, null);
            // The display is sized for m_maxPlots slots, not m_numVisible, so changing the plot
            // count only needs setVisibleCount.
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(
                    m_maxPlots);
            m_widget.setVisibleCount(m_numVisible);
            // Only an initial value; plotLayout, called later in the constructor, resets header
            // plot counts from the combos.
            m_widget.setHeaderPlotVisibleCount(0, 1);
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            main.addComponent(m_widget, 10);
            for (int n = 0; n < m_maxPlots; ++n) {
                // n % 10 leaves n unchanged here, since n stays below m_maxPlots = 6.
                m_widget.setTimeAxisColor(n, m_colors[n % 10]);
            }
            m_widget.addListener(this);
            return main;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    protected JComponent createRightRight() {
        try {
            m_rightBitmapCardWidget.setPreferredSize(new Dimension(200, 500));
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            m_axisLockerOffset.listener().addListener(this);
            m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            // Initial range for the time lock. setWidgetNumber later hands the locker the options
            // tree under "TimeLocker", which may change it.
            m_axisLockerTime.setRange(-400.0, 500.0);
            main.addComponent(m_axisLockerOffset, 0);
            main.addComponent(m_axisLockerTime, 0);
            
            main.addStretch(10);
            // Shrinks the fonts of the lock panel by one step, recursively; the basemap header
            // controls get -2 in createBasemap.
            Tools_FontChanger.changeSizeOfFont(main, -1, null, true);
            m_pickerGizmoWidget = new PickerGizmoWidget();
            m_rightBitmapCardWidget.addComponent(BitmapEnum.TaskList, main, "Axis locks ");
            m_rightBitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Picker controls");
            return m_rightBitmapCardWidget;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * Builds the basemap card: the plot-count and header combos, one shot combo per slot, and the
     * basemap view. The returned panel is also added to m_bitmapCardWidget, which is how it is
     * placed on the left.
     */
    protected JComponent createBasemap() {
        try {
            LinearLayoutWidget baseMap = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget top = baseMap.createHorizontal(3, null, 0);
            LinearLayoutWidget left = top.createVertical(0, null, 3);
            LinearLayoutWidget right = top.createVertical(0, "Shot selection", 10);
            m_comboNumPlots = new JComboBox<String>();
            for (int n = 1; n <= m_maxPlots; ++n) {
                m_comboNumPlots.addItem(Integer.toString(n));
            }
            // The items are "1".."6", so index m_numVisible - 1 = 2 selects "3", matching the
            // initial three visible plots.
            m_comboNumPlots.setSelectedIndex(m_numVisible - 1);
            // The listener is added after the initial selection, so setting that selection does
            // not call plotLayout before m_widget exists.
            m_comboNumPlots.addItemListener(this);
            m_comboNumHeaders = new JComboBox<String>();
            // Item 0 is "None", so a selected index equals the header count: index 0 means none
            // and index 1 means one.
            m_comboNumHeaders.addItem("None");
            for (int n = 1; n < 5; ++n) {
                m_comboNumHeaders.addItem(Integer.toString(n));
            }
            m_comboNumHeaders.setSelectedIndex(1);
            m_comboNumHeaders.addItemListener(this);
            
            m_comboNumHeaderPlot = new JComboBox<String>();
            m_comboNumHeaderPlot.addItem("None");
            for (int n = 1; n <= 4; ++n) {
                m_comboNumHeaderPlot.addItem(String.format("%d", n));
            }
            m_comboNumHeaderPlot.setSelectedIndex(1);
            m_comboNumHeaderPlot.addItemListener(this);
            
            GridLayoutWidget headerGrid = new GridLayoutWidget(0, "Plot count, plot headers");
            headerGrid.addSimple(0, new JLabel("Number of plots"), m_comboNumPlots);
            headerGrid.addSimple(1, new JLabel("# text headers"), m_comboNumHeaders);
            headerGrid.addSimple(2, new JLabel("# plot headers"), m_comboNumHeaderPlot);
            left.addComponent(headerGrid, 0);
            
            left.addStretch(10);
            
            // One combo per slot, lined up with m_plotDataList and tinted with that slot's color.
            // Picking an entry loads that shot into the same slot.
            m_uniqueColumnCombo = new UniqueColumnCombo[m_maxPlots];
            for (int n = 0; n < m_maxPlots; ++n) {
                m_uniqueColumnCombo[n] = new UniqueColumnCombo();
                m_uniqueColumnCombo[n].setTable(RefractionStaticsProject.singleton().shotTable());
                m_uniqueColumnCombo[n].listener().addListener(this);
                m_uniqueColumnCombo[n].setTextBackColor(m_colors[n]);
                right.addComponent(m_uniqueColumnCombo[n], 0);
            }
            Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
            
            // The basemap reports shot selections back through the handleBasemap_* callbacks
            // below.
            m_basemapWidget = new PickerBasemapWidget(this);
            baseMap.addComponent(m_basemapWidget, 10);
            m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, baseMap, "Basemap");
            m_keyBasemapUEC.addListener(this);
            m_basemapWidget.setKeyPressedUEC(m_keyBasemapUEC);
            return baseMap;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * Tab 0 is the shared sequence, and tab n + 1 belongs to plot slot n.
     */
    protected JTabbedPane m_sequenceTabs = new JTabbedPane();
    /**
     * Builds every left-hand card. The basemap card comes first, then navigation, sequences, axis
     * selection, visible traces and display options.
     */
    protected JComponent createLeft() {
        try {
            createBasemap();
            m_shotNavigationWidget = new NavigationWidget("Shot");
            m_bitmapCardWidget.addComponent(BitmapEnum.Navigation, m_shotNavigationWidget, "Ensemble navigation sequence");
            m_shotNavigationWidget.listener().addListener(this);
            
            // Shared sequence, then one sequence for each plot.
            m_workerWidget = new Sequence_MainWidget("MultiPicker", EnsembleWorker_Sequence.SequenceType.Interactive); 
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);
            // Add tab.
            m_sequenceTabs.addTab("Shared", m_workerWidget);
            for (int n = 0; n < m_maxPlots; ++n) {
                PlotData pd = m_plotDataList.get(n);
                // Each slot sequence gets its own name with a 1-based suffix. Its file name is
                // assigned only later, in setWidgetNumber.
                pd.WorkerWidget = new Sequence_MainWidget("MultiPicker_"+Integer.toString(n+1), EnsembleWorker_Sequence.SequenceType.Interactive); 
                String s = "# "+Integer.toString(n+1);
                m_sequenceTabs.addTab(s, pd.WorkerWidget);
                pd.Sequence = pd.WorkerWidget.sequence();
                pd.Sequence.addListener(this);
                // Tab color
                JLabel lbl = new JLabel(s);
                lbl.setForeground(m_colors[n]);
                // The offset is n + 1 because tab 0 is "Shared"; for example slot 0 colors tab 1,
                // labelled "# 1".
                m_sequenceTabs.setTabComponentAt(n + 1, lbl);
            }
            m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_sequenceTabs, "Ensemble processing sequence");
            
            m_axisWidget = new EnsembleAxisSelectionWidget();
            m_axisWidget.listener().addListener(this);
            m_axisWidget.setPickPlane(PickPlaneEnum.Shot);
            m_bitmapCardWidget.addComponent(BitmapEnum.Axis, m_axisWidget, "Horizontal axis selection");
            
            m_visibleWidget = new EnsembleVisibleTraceSelectionWidget(null);
            m_visibleWidget.listener().addListener(this);
            m_bitmapCardWidget.addComponent(BitmapEnum.VisibleTraces, m_visibleWidget, "Select visible traces");
            
            LinearLayoutWidget disp = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            m_traceBackgroundWidget = new TraceBackgroundWidget("Trace color");
            m_traceBackgroundWidget.listener().addListener(this);
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            m_wiggleOptionsWidget.listener().addListener(this);
            // Unlike the other option widgets, this one exposes its listeners through
            // getListenerController.
            m_pickDisplayWidget = new PickDisplayWidget();
            m_pickDisplayWidget.getListenerController().addListener(this);
            disp.addComponent(m_wiggleOptionsWidget, 0);
            disp.addComponent(m_traceBackgroundWidget, 0);
            disp.addComponent(m_pickDisplayWidget, 10);
            m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, disp, "Wiggle display options"); 
            return m_bitmapCardWidget;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }
   
    /**
     * Reads the three combos and applies them to the display. Because item 0 of both header combos
     * is "None", their selected index is used directly as the count.
     */
    protected void plotLayout() {
        try {
            // For example, a selected index of 4 ("5") makes five slots visible.
            m_numVisible = 1 + m_comboNumPlots.getSelectedIndex();
            m_widget.setVisibleCount(m_numVisible);
            int numTextHeaders = m_comboNumHeaders.getSelectedIndex();
            int numPlotHeaders = m_comboNumHeaderPlot.getSelectedIndex();
            // Only the visible slots get the header plot count; hidden slots keep whatever they
            // had. The text row count is a single value on the display, set to the same number on
            // each pass.
            for (int n = 0; n< m_numVisible; ++n) {
                m_widget.setHeaderPlotVisibleCount(n, numPlotHeaders);
                m_widget.HeaderTextRowCount = numTextHeaders;
            }
            // Re-lays out the slots after the counts change; without it the new counts would not
            // be shown.
            m_widget.placeWidgets();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }        
    }
    
    /**
     * Handles a key from slot plotIndex, or from the basemap when plotIndex is -9999. The checks
     * are ordered and the first match returns: Escape, off, prior or next ensemble, and group
     * keys. Only after those does the key reach the PickerGizmo pick handling.
     */
    protected void handleKeyUEC(Java2D_UserEventConsumer_KeyPressed keyUEC, int plotIndex) {
        try {
            PickerGizmo pg = PickerGizmo.singleton();
            boolean mapUEC = keyUEC == m_keyBasemapUEC;
            boolean plotUEC = plotIndex >= 0;
            PlotData pd = null;
            if (plotIndex >= 0) {
                pd = m_plotDataList.get(plotIndex);
            }
            if (keyUEC.EscapePressed) {
                if (plotUEC) {
                    // Escape is sent on with the processed ensemble and the mouse x position only
                    // when it came from a plot. A basemap Escape is simply swallowed.
                    PickerGizmo.broadcastControlClick(this, pd.ProcessedEnsemble, keyUEC.PixelX);
                }
                return;
            }
            if (pg.keyOff(keyUEC)) {
                return;
            }
            if (pg.keyPriorEnsemble(keyUEC)) {
                priorEnsemble();
                return;
            }
            if (pg.keyNextEnsemble(keyUEC)) {
                nextEnsemble();
                return;
            }
            // Group keys move exactly like ensemble keys, one page of m_numVisible shots forward
            // or back.
            if (pg.keyNextGroup(keyUEC)) {
                nextEnsemble();
                return;
            }
            if(pg.keyPriorGroup(keyUEC)) {
                priorEnsemble();
                return;
            }
            // For the geometry-correction key, the basemap viewport is locked before the key is
            // handled and unlocked afterwards. The basemap redraw that follows then keeps the
            // current view.
            boolean lockedViewport = false;
            if(pg.keyGeomCorrection(keyUEC)) {
                m_basemapWidget.lockCurrentViewport();
                lockedViewport = true;
            }
            // Basemap keys leave pd null and skip pick handling, but they still reach the viewport
            // unlock and repaint below.
            if (pd != null) {
                // A true result means picks changed. handlePicksModified then updates delay times
                // or repaints, and broadcasts PicksChanged.
                if (pg.handleKey(keyUEC, pd.ProcessedEnsemble, pd.InputEnsemble, m_sequence, plotUEC, m_widget.transform(plotIndex), false)) {
                    handlePicksModified(plotIndex, true, false);
                }
            }
            if (lockedViewport) {
                m_basemapWidget.unlockCurrentViewport();
                m_basemapWidget.widget().mainWidget().repaint();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Runs after picks in a slot change. If branch picks changed, or the caller forces it, the
     * geometry correction and the shot's delay times are recomputed from the input ensemble under
     * the pick name "FBP_User". The slot is fully reprocessed only when the delay times changed
     * and the shared sequence reports that a delay-time model was applied; otherwise the display
     * is just repainted.
     */
    protected void handlePicksModified(int plotIndex, boolean emitMessage, boolean forceBranchModified) {
        try {
            
            PickerGizmo pg = PickerGizmo.singleton();
            PlotData pd = m_plotDataList.get(plotIndex);
            boolean repaintBasemap = false;
            boolean delayTimesModified = false;
            
            if (pg.BranchPicksModified || forceBranchModified) {
                Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(
                        true, pd.InputEnsemble, "FBP_User");
                delayTimesModified = Tools_DelayTime.singleton().updateDelayTime_Shot(
                        pd.InputEnsemble, true);
                // Clears the shared flag so the next call recomputes only if branch picks change
                // again.
                pg.BranchPicksModified = false;
                repaintBasemap = true;
            }
            // Only the shared m_sequence is asked about the delay-time model; the slot's own
            // sequence is not checked here.
            if (delayTimesModified && m_sequence.wasDelayTimeModelApplied()) {
                // Reprocess ensemble:
                processEnsemble(plotIndex, PrepActionEnum.JustRepaint);
            } else {
                // Repaint paintables.
                m_widget.forcePaintAll();
            }
            if (repaintBasemap) {
                // Runs only after a recomputation, since that is when the basemap's delay-time
                // plot can differ.
                m_basemapWidget.reloadDelayTimePlot();
            }
            // Sends the unprocessed input ensemble, which holds the user picks, not the processed
            // display copy.
            if (emitMessage) {
                Messenger.broadcast(Messenger.Message.PicksChanged, 
                        this, pd.InputEnsemble);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Moves the navigation forward by a whole page of m_numVisible shots, then reloads every
     * visible slot from the new selection.
     */
    protected void nextEnsemble() {
        try {
            m_shotNavigationWidget.goToNext(m_numVisible);
            loadAllShots();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    protected void priorEnsemble() {
        try {
            m_shotNavigationWidget.goToPrevious(m_numVisible);
            loadAllShots();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Fills each visible slot with the navigation widget's nth selected shot. Only the last slot
     * gets Unzoom, so the display is cleared and unzoomed once after all slots hold their new
     * data. With three visible plots, slots 0 and 1 get DoNothing and slot 2 gets Unzoom.
     */
    protected void loadAllShots() {
        try {
            PrepActionEnum action = PrepActionEnum.DoNothing;
            for (int n = 0; n < m_numVisible; ++n) {
                int plotID = m_shotNavigationWidget.selected(n);
                if (n == m_numVisible - 1) {
                    action = PrepActionEnum.Unzoom;
                } 
                loadShot(plotID, n, action);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Re-prepares every visible slot without reprocessing, with the last one unzooming. With one
     * visible plot the loop is empty and slot 0 alone gets Unzoom.
     */
    protected void prepareAllWidgets() {
        try {
            for (int n = 0; n < m_numVisible - 1; ++n) {
                prepareWidget(n, PrepActionEnum.DoNothing);
            }
            prepareWidget(m_numVisible - 1, PrepActionEnum.Unzoom);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Central dispatcher for every child widget and consumer, matched by sender identity. Every
     * event first sets the PickerGizmo pick name to "FBP_User". The per-slot loop covers only
     * visible slots, so events from hidden slots' consumers fall through without effect.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            PickerGizmo pg = PickerGizmo.singleton();
            pg.PickName = "FBP_User";
            for (int n = 0; n < m_numVisible; ++n) {
                PlotData pd = m_plotDataList.get(n);
                if (pd.KeyUEC == sender) {
                    handleKeyUEC(pd.KeyUEC, n);
                    return;
                }
                if (sender == pd.LineSegmentUEC) {
                    // Control-point edits are applied only once the line segment is finished and
                    // no longer being dragged, not on every mouse move.
                    if (pd.LineSegmentUEC.Dragging) {
                        return;
                    }
                    if (!pd.LineSegmentUEC.Finished) {
                        return;
                    }
                    if (pg.handleControlPoint(pd.LineSegmentUEC, 
                            pd.ProcessedEnsemble, pd.InputEnsemble)) {
                        handlePicksModified(n, true, false);
                    }
                    return;
                }
                if (sender == pd.RubberBandUEC) {
                    if (pd.RubberBandUEC.Dragging) {
                        return;
                    }
                    if (!pd.RubberBandUEC.Finished) {
                        return;
                    }
                    if (pg.handleRubberBand(pd.RubberBandUEC, 
                            pd.ProcessedEnsemble, pd.InputEnsemble)) {
                        handlePicksModified(n, true, false);
                    }
                    return;
                }
                // A slot's own sequence change reprocesses just that slot. There is no return
                // here, so the loop and the checks below still run, but none of them match this
                // sender.
                if (sender == pd.Sequence) {
                    if (pd.Sequence.MessageData.SequenceModified) {
                        processEnsemble(n, PrepActionEnum.JustRepaint);
                    }
                }
            }
            if (m_shotNavigationWidget == sender) {
                loadAllShots();
                return;
            }
            if (sender == PickerGizmo.singleton()) {
                loadUEC();
                return;
            }
            // -9999 marks a basemap key with no plot slot behind it.
            if (sender == m_keyBasemapUEC) {
                handleKeyUEC(m_keyBasemapUEC, -9999);
                return;
            }
            // Scans all m_maxPlots combos, but loadShot ignores slots at or above m_numVisible, so
            // a hidden slot's combo loads nothing.
            for (int n = 0; n < m_maxPlots; ++n) {
                if (sender == m_uniqueColumnCombo[n]) {
                    loadShot(m_uniqueColumnCombo[n].getSelectedID(), 
                            n, PrepActionEnum.Unzoom);
                    return;
                }
            }
            // A shared sequence change reprocesses every visible slot. Only the last slot triggers
            // a repaint, to avoid one full repaint per slot.
            if (sender == m_sequence) {
                if (m_sequence.MessageData.SequenceModified) {
                    // Process each ensemble.
                    for (int n = 0; n < m_numVisible - 1; ++n) {
                        processEnsemble(n, PrepActionEnum.DoNothing);
                    }
                    processEnsemble(m_numVisible - 1, PrepActionEnum.JustRepaint);
                }
                if (m_sequence.MessageData.MessageFromWorker) {
                    // do nothing
                }
                return;
            }
            // Switches the horizontal axis between uniform trace spacing and a trace-header
            // column. prepareAllWidgets then redraws, and with uniform spacing it also re-sorts
            // each ensemble.
            if (sender == m_axisWidget) {
                if (m_axisWidget.isUniformSpacing()) {
                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
                } else {
                    m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), m_axisWidget.getAxisColumn());
                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
                }
                prepareAllWidgets();
                return;
            }
            if (sender == m_axisLockerOffset) {
                m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
                return;
            }
            if (sender == m_axisLockerTime) {
                m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }
            if (sender == m_visibleWidget) {
                prepareAllWidgets();
                return;
            }
            if (sender == m_traceBackgroundWidget) {
                prepareAllWidgets();
                return;
            }
            // The wiggle options and pick display changes are saved to the options file right
            // away. The visible-trace and background changes above are saved only by a later
            // saveParameters call.
            if (sender == m_wiggleOptionsWidget) {
                saveParameters();
                prepareAllWidgets();
                return;
            }
            if (sender == m_pickDisplayWidget) {
                saveParameters();
                prepareAllWidgets();
                return;
            }
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Writes the options file when the garbage collector finalizes this panel, if the JVM runs
     * finalization.
     */
    @Override
    protected void finalize() {
        try {
            saveParameters();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected int m_widgetNumber = 1;
    @Override
    public int getWidgetNumber() {
        return m_widgetNumber;
    }
    /**
     * Binds this instance to its own files under the project's GUI options path. For widget number
     * 2 that is "MultiPicker2Options.xml" for options, "MultiPicker2.SequenceXML" for the shared
     * sequence and "MultiPicker2_1.SequenceXML" up to "_6" for the slots.
     */
    @Override
    public void setWidgetNumber(int number) {
        m_widgetNumber = number;
        try {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // Make the unique name with the index.
            String pickerType = "MultiPicker";
            String root = p.guiOptionsPath() + "/" + pickerType + Integer.toString(m_widgetNumber);
            m_paramFileName = root + "Options.xml";
            // The tree is read before the combo connectors and child widgets receive it, so they
            // start from the stored values.
            m_parameters.read(m_paramFileName);
            m_paramManager.addComboBoxConnector("PlotCount", m_comboNumPlots, 3);
            m_paramManager.addComboBoxConnector("NumHeaders", m_comboNumHeaders, 2);
            m_paramManager.addComboBoxConnector("NumHeaderPlots", m_comboNumHeaderPlot, 1);
            m_paramManager.setTree(m_parameters.ParameterTree_get("MainWindowOptions"));
            
            m_axisWidget.setParentParameterTree(m_parameters);
            m_wiggleOptionsWidget.setParentParameterTree(m_parameters);
            m_visibleWidget.setParentParameterTree(m_parameters);
            m_traceBackgroundWidget.setParentParameterTree(m_parameters);
            m_axisLockerOffset.setParentParameterTree(m_parameters, "OffsetLocker");
            m_axisLockerTime.setParentParameterTree(m_parameters, "TimeLocker");
            // Sequence options for master and for each tab page.
            String sfn = root + ".SequenceXML";
            m_workerWidget.setFileName(sfn);
            for (int n = 0; n < m_maxPlots; ++n) {
                PlotData pd = m_plotDataList.get(n);
                String fn = root + "_"+Integer.toString(n + 1) + ".SequenceXML";
                pd.WorkerWidget.setFileName(fn);
            }
            
            // Final setting of widget.
            m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), 
                    m_axisLockerOffset.min(), m_axisLockerOffset.max());
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), 
                    m_axisLockerTime.min(), m_axisLockerTime.max());
            // After the children have picked up their stored state, the locks, display options and
            // axis type are pushed to the display again. Otherwise it would keep the constructor's
            // settings.
            m_widget.setParameterTree(m_parameters.ParameterTree_get("Display"));
            if (m_axisWidget.isUniformSpacing()) {
               m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing); 
            } else {
                m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), 
                        m_axisWidget.getAxisColumn());
                m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Each child writes its state into the shared tree first, and only then is the tree saved to
     * disk; reversing the order would save stale values. m_paramFileName is set by
     * setWidgetNumber. Sequence files are not written here.
     */
    public void saveParameters() {
        try {
            m_paramManager.saveParameters(); // Save the widget counts.
            m_axisWidget.saveParameters();
            m_wiggleOptionsWidget.saveParameters();
            m_axisLockerOffset.saveParameters();
            m_axisLockerTime.saveParameters();    
            m_visibleWidget.saveParameters();
            m_traceBackgroundWidget.saveParameters();
            m_parameters.save(m_paramFileName);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Starts empty, so handleActionSequenceFinished returns at once until a column name is set.
     */
    protected String m_autoPickColumnName = "";
    @Override
    public void handleActionSequenceFinished(Action_Sequence sender) {
        try {
            if (m_autoPickColumnName == null) {
                return;
            }
            if (m_autoPickColumnName.isEmpty()) {
                return;
            }
            RefractionProjectSuggestions.singleton().autopickSuggestion(
                    m_autoPickColumnName
            );
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    @Override
    public void handlePopupMenuButton(PopupMenuButton button, String text) {
        // Nothing used here.
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        // Nothing yet.
    }
    
    /**
     * Each time slot 0's image is painted, rebuilds the basemap underlay. It marks every visible
     * slot's ShotID in that slot's color, so the basemap shows which shots are on screen. The
     * other slots' paints are ignored, so the basemap is reloaded once per slot-0 paint rather
     * than once per slot.
     */
    @Override
    public void handleEnsembleWidgetPaintEvent(
            Java2D_VertStackedEnsembleDisplayWidget widget, 
            int widgetIndex, boolean imagePainted) {
        try {
            if (imagePainted) {
                if (widgetIndex == 0) {
                    Java2D_Paintable_SelectedEntries p = 
                            new Java2D_Paintable_SelectedEntries("Shot");
                    for (int n = 0; n < m_numVisible; ++n) {
                        PlotData pd = m_plotDataList.get(n);
                        // A slot that has never loaded a shot contributes its initial ShotID of
                        // -9999.
                        p.add(pd.ShotID, m_colors[n]);
                    }
                    m_basemapWidget.clearUnderlayList();
                    m_basemapWidget.addUnderlay(p, -9999);
                    m_basemapWidget.reloadPlot(false);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } 
    
    /**
     * Hands a slot's processed ensemble to the display and to the option widgets without rerunning
     * any sequence. Out-of-range slots are ignored, and so is every call while a shared job is
     * running.
     */
    protected void prepareWidget(int index, PrepActionEnum action) {
        try {
            if (index < 0 || index >= m_numVisible) {
                return;
            }
            PlotData pd = m_plotDataList.get(index);
            if (SharedApplicationData.JobRunning) {
                return;
            }
            if (pd.ProcessedEnsemble != null) {
                m_pickDisplayWidget.prepEnsemble(pd.ProcessedEnsemble);
            }
            
            m_widget.setEnsemble(index, pd.ProcessedEnsemble);
            
            m_visibleWidget.setVisibleTraces(pd.ProcessedEnsemble);
            m_traceBackgroundWidget.setBackground(pd.ProcessedEnsemble);
            // Sorting happens only for uniform spacing; with a header axis the traces keep their
            // order.
            if (m_axisWidget.isUniformSpacing()) {
                m_axisWidget.sortEnsemble(pd.ProcessedEnsemble);
            }
            // Unzoom reloads the wiggle paintables before unzooming, so the zoom is computed on
            // the new data.
            if (action == PrepActionEnum.Unzoom) {
                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();
            } else 
            if (action == PrepActionEnum.JustRepaint) {
                m_widget.forcePaintAll();
            } else 
            if (action == PrepActionEnum.DoNothing) {
            // Nothing
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    /**
     * Reruns the sequences on one visible slot. The input is reset and copied into the scratch
     * ensemble, so each run starts from the raw shot and not from the previous output. The shared
     * sequence runs first and the slot's own sequence runs on its result.
     */
    protected void processEnsemble(int index, PrepActionEnum action) {
        try {
            if (index < 0 || index >= m_numVisible) {
                return;
            }
            PlotData pd = m_plotDataList.get(index);
            if (SharedApplicationData.JobRunning) {
                return;
            }
            // Kill flags are cleared on the input before copying, so the copy carries none from an
            // earlier run.
            pd.InputEnsemble.resetAllKillFlags();
            pd.InputEnsemble.copyToOtherEnsemble(pd.InputEnsemble_Copy);
            pd.InputEnsemble_Copy.pickPlotData().clearRequiredList();
            if (pd.InputEnsemble_Copy.traceCount() > 0) {
                pd.ProcessedEnsemble = m_sequence.work(pd.InputEnsemble_Copy);
                pd.ProcessedEnsemble = pd.Sequence.work(pd.ProcessedEnsemble);
            }
            
            // Only slot 0's header dictionary feeds the axis and visible-trace widgets. Those
            // widgets assume every slot has the same headers.
            if (index == 0) {
                m_axisWidget.setEnsembleHeaderDictionary(pd.ProcessedEnsemble.dictionary());
                m_visibleWidget.setEnsembleHeaderDictionary(pd.ProcessedEnsemble.dictionary()); 
            }
            
            prepareWidget(index, action);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
        
    /**
     * Loads shot id into slot index. It reads the ensemble from the project, applies the geometry
     * correction for "FBP_User" picks, processes the slot, and then points the slot's combo at the
     * same id so the combo matches what is shown. Slots at or above m_numVisible are ignored.
     */
    protected void loadShot(int id, int index, PrepActionEnum action) {
        try {
            if (index < 0 || index >= m_numVisible) {
                return;
            }
            PlotData pd = m_plotDataList.get(index);
            pd.ShotID = id;
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            p.ensemble_Shot(pd.InputEnsemble, pd.ShotID, true);
            Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(true, pd.InputEnsemble, "FBP_User"); 
            processEnsemble(index, action);
            m_uniqueColumnCombo[index].setSelectedID(id);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Timer ticks arrive here every 5 seconds; any other source returns at once.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() != m_timer) {
                return;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Any of the three layout combos lands here, and each change re-runs the whole layout.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            plotLayout();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Receiver selection and shot or receiver drags on the basemap are ignored by this panel.
     */
    @Override
    public void handleBasemap_ReceiverSelected(int id) {}
    @Override
    public void handleBasemap_ReceiverDrag(double x, double y) {}
    @Override
    public void handleBasemap_ReceiverDragFinish(double x, double y) {}
    @Override
    public void handleBasemap_ShotDrag(double x, double y) {}
    @Override
    public void handleBasemap_ShotDragFinish(double x, double y) {}

    /**
     * A shot picked on the basemap without a slot moves the navigation to that id and reloads
     * every visible slot from the navigation's new selection.
     */
    @Override
    public void handleBasemap_ShotSelected(int id) {
        try {
            m_shotNavigationWidget.setSelected(id);
            loadAllShots();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * A shot picked for a specific slot replaces only that slot, and the display is unzoomed.
     */
    @Override
    public void handleBasemap_ShotSelected(int id, int plotIndex) {
        try {
            loadShot(id, plotIndex, PrepActionEnum.Unzoom);
        } catch(Exception ec) {
            ExceptionMonitor.add(ec);
        }
    }

    /**
     * Bin and sparse CMP selections are ignored by this panel.
     */
    @Override
    public void handleBasemap_Bin3DSelected(int inline, int crossline) {}
    @Override
    public void handleBasemap_Bin2DSelected(int bin) {}
    @Override
    public void handleBasemap_SparseCMPSelected(Ensemble ensemble) {}
    
    /**
     * Reinstalls the event consumers on every one of the m_maxPlots slots, visible or not, to
     * match the current left-click action. In any control-point mode the line-segment consumer
     * replaces the left-click consumer, so a left click is not seen twice. The other consumers are
     * always added.
     */
    protected void loadUEC() {
        try {
            // The list is cleared both globally and per slot before anything is added, so repeated
            // calls do not stack duplicate consumers.
            m_widget.clearUserEventConsumerList();
            PickerGizmo pg = PickerGizmo.singleton();
            boolean needControlPoint =
                    pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd ||
                    pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill ||
                    pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointSelect;
            for (int n = 0; n < m_plotDataList.size(); ++n){
                m_widget.clearUserEventConsumerList(n);
                PlotData pd = m_plotDataList.get(n);
                if (needControlPoint) {
                    // No left click.
                    m_widget.addEventConsumer(n, pd.LineSegmentUEC);
                } else {
                    m_widget.addEventConsumer(n, pd.LeftClickUEC);
                }
                m_widget.addEventConsumer(n, pd.RubberBandUEC);
                m_widget.addEventConsumer(n, pd.MiddleClickUEC);
                m_widget.addEventConsumer(n, pd.MouseMoveUEC);
                m_widget.addEventConsumer(n, pd.KeyUEC);
                m_widget.addZoomer();       
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
