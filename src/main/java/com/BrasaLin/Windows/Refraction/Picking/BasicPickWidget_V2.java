/*
 * Runs an interactive first-break picking window for a refraction statics project: option cards on
 * the left, a stacked trace display in the middle and tool cards on the right. A layout method
 * read once from the shared launch string decides which widgets exist, so many fields stay null
 * outside the standard shot/receiver layout. A gather is loaded into m_inputEnsemble and split
 * into groups. The selected group is copied and run through the interactive processing sequence
 * into m_processedEnsemble for display. Key, mouse, basemap, messenger and child-widget events all
 * end in a reload, regroup, reprocess or repaint, and pick edits are broadcast to other windows.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Column_Bool;
import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Long;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyMoveoutTrend;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_MergeTraceHeader;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker_Snap;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyInWindow;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_NearestTimePicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ShiftUserPicks;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime_Geometry;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_Ensemble_RefractionProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_PenMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Wheel;
import com.BrasaLin.Windows.Refraction.Database.UniqueColumnCombo;
import com.BrasaLin.Windows.Refraction.DelayTime.GeometryCorrectionWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class BasicPickWidget_V2 extends JSplitPane
        implements INumberedWidget, ActionListener, GenericObjectListener.Listener,
        ItemListener, PickerBasemapWidget.Listener, Java2D_VertStackedEnsembleDisplayWidget.Listener, Messenger.Listener, PopupMenuButton.Listener,
        Action_Sequence.Listener
{
    /**
     * Fires every 5000 ms with this widget as listener. actionPerformed returns as soon as it sees
     * a timer event, so each tick stops at that check.
     */
    protected Timer m_timer = new Timer(5000, this);

    public enum LaunchEnum {
        Standard,
        DelayTimeAnalysisShot,
        DelayTimeAnalysisRec
    }

    /**
     * setWidgetNumber reads these when SharedApplicationData.LaunchData holds an instance, and
     * only in the standard layout. PrepForAutoPicks is checked first and returns, so setting both
     * flags prepares only the autopicker defaults.
     */
    public static class LaunchOptions {
        public boolean ShotPlane = true;

        public boolean PrepForAutoPicks = false;
        public boolean PrepForDelayTimeAnalysis = false;
    }

    /**
     * These set how many text header rows and header plots the trace display shows.
     * itemStateChanged turns each selected index into a count, and the parameter manager restores
     * and saves both selections.
     */
    protected JComboBox<String> m_comboNumHeaders, m_comboNumHeaderPlot;
    /**
     * Left-hand card stack. createLeft fills it with option panels, and which panels it adds
     * depends on the layout method.
     */
    protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
    protected EnsembleAxisSelectionWidget m_axisWidget;
    protected EnsembleVisibleTraceSelectionWidget m_visibleWidget;
    protected PreviousPicksWidget m_previousPicksWidget;

    protected EnsembleGroupControllerWidget m_groupControllerWidget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected PickDisplayWidget m_pickDisplayWidget;
    protected TraceBackgroundWidget m_traceBackgroundWidget;
    protected RadioPanel m_radioPlotType;

    /**
     * createRightPlot replaces this instance with a combo whose second argument depends on the
     * project's dimension. Anything that keeps a reference to the combo must therefore take it
     * after createRightPlot has run.
     */
    protected PickPlaneCombo m_pickPlaneCombo = new PickPlaneCombo(this, true);
    /**
     * Lists shots or receivers from the project table for the current pick plane. load reads its
     * selected ID, and setPickPlane swaps its table when the plane changes.
     */
    protected UniqueColumnCombo m_selectorCombo = new UniqueColumnCombo();
    protected JTabbedPane m_navTabs = new JTabbedPane();
    protected NavigationWidget m_shotNavigationWidget, m_recNavigationWidget;
    protected SnapshotWidget m_snapshotWidget;
    protected GeometryCorrectionWidget m_geomCorrWidget;

    /**
     * Shows how long the last keyboard pick edit took. handleKeyUEC writes it after PickerGizmo
     * reports a change.
     */
    protected JLabel m_timeLabel = new JLabel("", JLabel.CENTER);

    /**
     * Each of these strings is both the label of an Operations menu entry and the text that
     * handlePopupMenuButton compares, ignoring case, to dispatch it. Editing one string changes
     * the label and the match together.
     */
    protected String m_operationFlipPolarity = "Flip polarity";

    protected String m_unkillTraces = "Unkill traces for current shot or receiver";

    protected String m_operationKill = "Kill current shot or receiver";
    protected String m_operationUndoGeometryCorrection = "Undo geometry correction";
    protected String m_operationExportTraceHeaders = "Export trace headers to ASCII";

    protected PopupMenuButton m_operationButton;
    protected PopupMenuButton m_defaultsButton;
    /**
     * Labels of the Defaults menu entries. handlePopupMenuButton matches them, ignoring case, to
     * pick which preset method to run.
     */
    protected String m_defaultsAutoPicker = "Prepare options for autopicking";
    protected String m_defaultsDelayTime = "Prepare options for delay time analysis";
    protected String m_defaultsTomo3D = "Prepare options for 3D tomographic analysis";
    protected String m_defaultsTomoVNS = "Prepare options for TomoVNS analysis";
    protected JButton m_lockButton;
    protected ImageIcon m_lockedIcon = Tools_Bitmap.makeIcon("Lock.png");
    protected ImageIcon m_unlockedIcon = Tools_Bitmap.makeIcon("Open lock.png");
    /**
     * Mirrors the lock button. It is true after lockViewports and false after unlockViewports
     * followed by an unzoom.
     */
    protected boolean m_isRangeLocked = false;

    /**
     * These navigation widgets exist only in their matching offset layouts. Handlers test the
     * layout method first, or test for null where an event could come from any layout.
     */
    protected OffsetBinNavigationWidget m_offsetBinNav;
    protected JButton m_btnNextOffsetBin;
    protected JButton m_btnPrevOffsetBin;
    protected ProfileSelectorWidget m_profileSelectorWidget;
    protected OffsetBinProfileNavigationWidget m_offsetBinProfileNav;
    protected OffsetBinInlineCrosslineNavigationWidget m_offsetBinInlineCrosslineNav;

    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    public PickerBasemapWidget basemapWidget() { return m_basemapWidget; }
    protected PickerBasemapWidget m_basemapWidget;
    /**
     * Horizontal and time axis locks. Their locked state and range are pushed to m_widget whenever
     * they change, and are restored from the parameter tree in setWidgetNumber.
     */
    protected Java2D_AxisLocker m_axisLockerOffset, m_axisLockerTime;

    protected BitmapCardWidget m_rightBitmapCardWidget = new BitmapCardWidget();

    /**
     * Whole gather for the current shot, receiver, bin, sparse CMP or offset selection. Most load
     * paths refill this same object in place, while handleBasemap_SparseCMPSelected replaces it.
     * It is initialized here and that handler substitutes an empty gather for null, so it is never
     * null.
     */
    protected Ensemble m_inputEnsemble = new Ensemble();
    /**
     * Group currently selected from the group manager. It is never processed directly:
     * processGroupEnsemble copies it into m_groupEnsemble_Copy first, so every rerun of the
     * sequence starts from the group's own unprocessed traces.
     */
    protected Ensemble m_groupEnsemble;
    protected Ensemble m_groupEnsemble_Copy = new Ensemble();
    /**
     * Output of the interactive sequence for the current group. It is drawn by m_widget and used
     * for pixel-to-trace lookups, and it is null when no group is selected.
     */
    protected Ensemble m_processedEnsemble;
    /**
     * Shot and receiver IDs come from the navigation widgets. The inline, crossline and 2D bin
     * values are set by basemap clicks and stepped by relative amounts in binNavigation.
     */
    public int m_shotID, m_recID, m_selectedCrossline, m_selectedInline, m_selectedBin2D;
    protected EnsembleGroupSelectorWidget m_groupSelectorWidget;
    /**
     * Line-segment consumer for control-point picking. loadUEC installs it in place of
     * m_leftClickUEC when the picker's left-click action is one of the control-point actions.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_lineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();
    /**
     * Rubber-band consumer drawn as a green line of width 3. Each finished band is passed to
     * PickerGizmo.handleRubberBand.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_rubberBandUEC = new Java2D_UserEventConsumer_MultiLineSegments(true);
    /**
     * The trace plot and the basemap have separate key consumers, so handleKeyUEC can tell where a
     * key came from. Escape and the trace viewers act only on keys from the plot.
     */
    protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = new Java2D_UserEventConsumer_KeyPressed();
    protected Java2D_UserEventConsumer_KeyPressed m_keyBasemapUEC = new Java2D_UserEventConsumer_KeyPressed();
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
    protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
    protected Java2D_UserEventConsumer_ButtonPressed m_middleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON2);
    protected Java2D_UserEventConsumer_Wheel m_wheelUEC = new Java2D_UserEventConsumer_Wheel();
    protected Java2D_UserEventConsumer_PenMode m_penUEC = new Java2D_UserEventConsumer_PenMode();

    /**
     * Per-window options tree. It is read from and saved to m_paramFileName. Child widgets attach
     * their own subtrees to it in setWidgetNumber and write their state back in saveParameters.
     */
    protected ParameterTree m_parameters = new ParameterTree();
    protected String m_paramFileName;
    protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();

    /**
     * Prints a message and saves the options when the object is finalized. Any failure goes to
     * ExceptionMonitor instead of being thrown.
     */
    protected void finalize()
    {
        try {
            System.err.println("BasicPickWidget finalize");
            saveParameters();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Numbers this picker window among others of the same type. The number becomes part of the
     * options file name and the sequence file name.
     */
    protected int m_widgetNumber = 1;

    public int getWidgetNumber() { return m_widgetNumber; }

    /**
     * Must run after construction, because it wires stored options into widgets that the
     * constructor built. The file root is the project GUI options path, a prefix for the layout,
     * and the number. For example, number 2 in the OffsetBins layout reads
     * path/OffsetPicker2Options.xml and uses path/OffsetPicker2.SequenceXML for the sequence. The
     * method then restores the combo, axis and lock settings, loads the first gather in the
     * standard layout, and applies launch presets when the shared launch data asks for them.
     */
    public void setWidgetNumber(int number)
    {
        m_widgetNumber = number;
        try {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            String pickerType = "Picker";
            if(m_layoutMethod == LayoutMethod.OffsetBins)
                pickerType = "OffsetPicker";
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile)
                pickerType = "OffsetProfilePicker";
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline)
                pickerType = "OffsetInlineCrosslinePicker";
            String root = p.guiOptionsPath() + "/" + pickerType + Integer.toString(m_widgetNumber);
            m_paramFileName = root+"Options.xml";
            m_parameters.read(m_paramFileName);

            // Each connector binds a combo to a named entry of the MainWindowOptions subtree.
            // setTree then restores the saved selections, and saveParameters later stores the
            // current ones.
            m_paramManager.addComboBoxConnector("PickPlane", m_pickPlaneCombo, 0);
            m_paramManager.addComboBoxConnector("NumHeaders", m_comboNumHeaders, 2);
            m_paramManager.addComboBoxConnector("NumHeaderPlots", m_comboNumHeaderPlot, 1);
            m_paramManager.setTree(m_parameters.ParameterTree_get("MainWindowOptions"));

            // Every child widget keeps its own subtree under m_parameters. The subtrees must be
            // attached before the axis and display settings below are read back from those
            // widgets.
            m_groupControllerWidget.setParentParameterTree(m_parameters);
            m_axisWidget.setParentParameterTree(m_parameters);
            m_wiggleOptionsWidget.setParentParameterTree(m_parameters);
            m_visibleWidget.setParentParameterTree(m_parameters);
            m_traceBackgroundWidget.setParentParameterTree(m_parameters);

            m_axisLockerOffset.setParentParameterTree(m_parameters, "OffsetLocker");
            m_axisLockerTime.setParentParameterTree(m_parameters, "TimeLocker");

            // Offset-bin gathers are shown with grouping switched off, which overrides whatever
            // group setting was just restored from the tree.
            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                m_groupControllerWidget.setGroupingOff();
                m_visibleWidget.selectAllVisible(false);
            }

            String sfn = root+".SequenceXML";
            m_sequenceWorkerWidget.setFileName(sfn);


            // Pushes the restored lock ranges into the display. Without this, locks saved in an
            // earlier session would not apply until a locker widget changed.
            m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());

            m_widget.setParameterTree(m_parameters.ParameterTree_get("Display"));
            // With uniform spacing the traces sit evenly across the axis. Otherwise each trace's
            // horizontal position comes from the chosen trace-header column.
            if(m_axisWidget.isUniformSpacing())
                m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            else {
                m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), m_axisWidget.getAxisColumn());
                m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            }

            // Only the standard layout loads a gather here. The offset layouts wait for their
            // navigation widgets to report a selection.
            if(m_layoutMethod == LayoutMethod.Standard) {
                setPickPlane(false);

                if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver) {
                    m_selectorCombo.setTable(RefractionStaticsProject.singleton().receiverTable());
                    // Receiver plane: the selector is pointed at the receiver table, the receiver
                    // navigation widget's selection is set, and that receiver's gather is loaded.
                    m_recNavigationWidget.setSelected(1000);
                    loadRec();
                }

                if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot) {
                    m_selectorCombo.setTable(RefractionStaticsProject.singleton().shotTable());
                    m_shotNavigationWidget.setSelected(1000);
                    loadShot();
                }
            }

            // Launch presets are optional. If there is no launch data, if it is of another type,
            // or if the layout is not standard, the window keeps its restored options.
            Object launchData = SharedApplicationData.singleton().LaunchData;
            if(launchData == null)
                return;
            if(!(launchData instanceof LaunchOptions))
                return;
            LaunchOptions options = (LaunchOptions
                    ) launchData;
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            if(options.PrepForAutoPicks) {
                prepDefaults_AutoPicker();
                return;
            }
            if(!options.PrepForDelayTimeAnalysis)
                return;
            prepDefaults_DelayTime();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Each child first writes its state into the shared tree, then the whole tree is written to
     * disk. The file write is skipped until setWidgetNumber has set a file name, so saves made
     * before then only update memory.
     */
    public void saveParameters()
    {
        try {
            m_paramManager.saveParameters();
            m_groupControllerWidget.saveParameters();
            m_axisWidget.saveParameters();
            m_wiggleOptionsWidget.saveParameters();
            m_axisLockerOffset.saveParameters();
            m_axisLockerTime.saveParameters();
            m_visibleWidget.saveParameters();
            m_traceBackgroundWidget.saveParameters();

            if(m_paramFileName != null)
                m_parameters.save(m_paramFileName);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }

    }

    /**
     * Chosen once in the constructor and not changed afterwards. It decides which navigation
     * widgets, basemap settings and toolbar rows are created, and most handlers return early
     * unless it matches their layout.
     */
    public enum LayoutMethod {
        Standard,
        OffsetBins,
        OffsetBinUsingProfile,
        OffsetBinUsingInlineCrossline

    }

    protected LayoutMethod m_layoutMethod = LayoutMethod.Standard;

    public LayoutMethod layoutMethod() { return m_layoutMethod; }

    /**
     * Builds the left card stack before the right side, because createRightPlot hands the display
     * options widget made in createLeft to the trace display. It then registers this object with
     * every user-event consumer, the messenger and PickerGizmo. It also sets the Offset plane for
     * two offset layouts, connects the snapshot widget in the standard layout, and starts the
     * timer. Options and the first gather are loaded later, in setWidgetNumber.
     */
    public BasicPickWidget_V2()
    {
        super(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

        try {
            m_layoutMethod = LayoutMethod.Standard;

            // The shared string picks the layout case-insensitively: "Offset", "OffsetProfile" or
            // "OffsetInlineCrossline". A null string or any other text keeps the standard layout.
            String sharedString = SharedApplicationData.singleton().SharedString;
            if(sharedString != null) {
                if (sharedString.equalsIgnoreCase("Offset"))
                    m_layoutMethod = LayoutMethod.OffsetBins;
                if (sharedString.equalsIgnoreCase("OffsetProfile"))
                    m_layoutMethod = LayoutMethod.OffsetBinUsingProfile;
                if (sharedString.equalsIgnoreCase("OffsetInlineCrossline"))
                    m_layoutMethod = LayoutMethod.OffsetBinUsingInlineCrossline;
            }

            setLeftComponent(createLeft());
            setRightComponent(createRightParent());

            setOneTouchExpandable(true);

            m_rubberBandUEC.LineColor = Color.GREEN;
            m_rubberBandUEC.LineStroke = new BasicStroke(3.0f);
            m_rubberBandUEC.addListener(this);

            m_lineSegmentUEC.addListener(this);
            m_leftClickUEC.addListener(this);
            m_mouseMoveUEC.addListener(this);
            m_middleClickUEC.addListener(this);
            m_keyUEC.addListener(this);
            m_keyBasemapUEC.addListener(this);
            m_penUEC.addListener(this);
            m_wheelUEC.addListener(this);
            // Installs the consumers on the display according to PickerGizmo's current left-click
            // action. The same call runs again whenever PickerGizmo notifies this object.
            loadUEC();

            Messenger.singleton().addListener(this);

            PickerGizmo.singleton().listener().addListener(this);

            // OffsetBins and OffsetBinUsingProfile fix the pick plane to Offset here. setPickPlane
            // has no branch for the inline/crossline layout, whose basemap plane is set to Bin in
            // createLeft.
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile ||
                    m_layoutMethod == LayoutMethod.OffsetBins)
                setPickPlane(false);


            if(m_layoutMethod == LayoutMethod.Standard) {
                // The snapshot widget drives the same option widgets and sequence as this window.
                // It is given references to all of them before its listeners are set and its
                // status is refreshed.
                if(m_snapshotWidget != null) {
                    m_snapshotWidget.AxisLockerOffset = m_axisLockerOffset;
                    m_snapshotWidget.AxisLockerTime   = m_axisLockerTime;
                    m_snapshotWidget.Sequence = m_sequence;
                    m_snapshotWidget.BackgroundWidget = m_traceBackgroundWidget;
                    m_snapshotWidget.WiggleOptionsWidget = m_wiggleOptionsWidget;
                    m_snapshotWidget.PickDisplayWidget = m_pickDisplayWidget;
                    m_snapshotWidget.VisibleWidget = m_visibleWidget;
                    m_snapshotWidget.GroupControllerWidget = m_groupControllerWidget;
                    m_snapshotWidget.AxisWidget = m_axisWidget;
                    m_snapshotWidget.PlaneCombo = m_pickPlaneCombo;
                    m_snapshotWidget.setListeners();
                    m_snapshotWidget.setStatus();
                }
            }

            m_timer.start();

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Places the trace display and the right tool cards side by side. A resize weight of 1.0 gives
     * all extra width to the display, so the tool column keeps its size.
     */
    protected JComponent createRightParent()
    {
        try {
            JSplitPane splitter = new JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createRightPlot());
            splitter.setRightComponent(createRightRight());

            splitter.setOneTouchExpandable(true);

            splitter.setResizeWeight(1.0);

            return splitter;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Returns the display column. In the standard layout it carries a toolbar with the pick plane,
     * the selector, the timing label, the Defaults and Operations menus and the viewport lock.
     * OffsetBins gets a previous/next bin row instead. Every layout then gets the stacked ensemble
     * display.
     */
    protected JComponent createRightPlot()
    {
        try {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // The combo is rebuilt here with a flag tied to the project's dimension: false for 2D
            // projects and true otherwise. This replaces the instance made at field
            // initialization.
            if(RefractionStaticsProject.singleton().dim2D())
                m_pickPlaneCombo = new PickPlaneCombo(this, false);
            else
                m_pickPlaneCombo = new PickPlaneCombo(this, true);

            if(m_layoutMethod == LayoutMethod.Standard) {
                LinearLayoutWidget sub = main.createHorizontal(0, null, 0);
                sub.addComponent(new JLabel("Pick plane"), 0);
                sub.addComponent(m_pickPlaneCombo, 0);
                sub.addComponent(m_selectorCombo, 0);
                m_selectorCombo.setTable(RefractionStaticsProject.singleton().shotTable());
                m_selectorCombo.setPreferredSize(new Dimension(300, m_pickPlaneCombo.getSize().height));
                m_selectorCombo.listener().addListener(this);
                sub.addComponent(m_timeLabel, 10);
                sub.addStretch(10);

                m_defaultsButton = new PopupMenuButton(null, "Defaults", this);
                m_defaultsButton.addOption(m_defaultsAutoPicker);
                m_defaultsButton.addOption(m_defaultsDelayTime);
                m_defaultsButton.addOption(m_defaultsTomo3D);
                m_defaultsButton.addOption(m_defaultsTomoVNS);
                sub.addComponent(m_defaultsButton, 0);

                m_operationButton = new PopupMenuButton(null, "Operations", this);
                m_operationButton.addOption(m_operationFlipPolarity);
                m_operationButton.addOption(m_operationKill);
                m_operationButton.addOption(m_operationUndoGeometryCorrection);
                m_operationButton.addOption(m_unkillTraces);
                m_operationButton.addOption(m_operationExportTraceHeaders);
                sub.addComponent(m_operationButton, 0);

                m_lockButton = new JButton();
                m_lockButton.setIcon(m_unlockedIcon);
                m_lockButton.setVisible(true);
                sub.addComponent(m_lockButton, 0);
                m_lockButton.addActionListener(this);

                // Shrinks the toolbar fonts by 2 relative to their current size, applied to the
                // row and its children.
                Tools_FontChanger.changeSizeOfFont(sub, -2, null, true);
            }


            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                LinearLayoutWidget sub = main.createHorizontal(0, null, 0);
                m_btnPrevOffsetBin = sub.createButton("Previous offset bin", this, 0);
                m_btnNextOffsetBin = sub.createButton("Next offset bin", this, 0);
                sub.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(sub, -2, null, true);
            }



            // Creates one display panel, index 0, with one header plot visible at start. The
            // Number of plot headers combo later changes that count.
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
            m_widget.setHeaderPlotVisibleCount(0, 1);
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            main.addComponent(m_widget, 10);
            m_widget.addListener(this);

            return main;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Builds the right card stack: bin navigation for the inline/crossline layout, picker
     * controls, axis locks with the group list, trace-header and trace-sample viewers, and
     * snapshot creation in the standard layout. When the project has a merge table, a view of it
     * is added too. It also creates the axis lockers and group selector that setWidgetNumber and
     * the event handlers rely on.
     */
    protected JComponent createRightRight()
    {
        try {
            // Only this layout puts its navigation on the right. The other offset layouts add
            // their navigation to the left stack in createLeft.
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                if(m_offsetBinInlineCrosslineNav == null)
                    m_offsetBinInlineCrosslineNav = new OffsetBinInlineCrosslineNavigationWidget();
                m_offsetBinInlineCrosslineNav.listener().addListener(this);
                m_offsetBinInlineCrosslineNav.azimuthSelectorWidget().listener().addListener(this);
                m_rightBitmapCardWidget.addComponent(BitmapEnum.Navigation, m_offsetBinInlineCrosslineNav, "Offset bin selection");
            }

            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            m_axisLockerOffset.listener().addListener(this);
            m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            // Default time range, -400 to 500, used until a saved lock is restored in
            // setWidgetNumber or a preset sets another range.
            m_axisLockerTime.setRange(-400.0, 500.0);
            m_groupSelectorWidget = new EnsembleGroupSelectorWidget();
            m_groupSelectorWidget.listener().addListener(this);
            main.addComponent(m_axisLockerOffset, 0);
            main.addComponent(m_axisLockerTime, 0);
            main.addComponent(m_groupSelectorWidget, 10);
            Tools_FontChanger.changeSizeOfFont(main, -1, null, true);

            m_snapshotWidget = new SnapshotWidget();

            // Both tables stay empty until the ViewTraceHeaders or ViewTraceData hot key is
            // pressed over the plot. handleKeyUEC then fills them for the trace nearest the
            // cursor.
            String h = "<HTML>";
            h += "You can view trace header data in this window.  First select ";
            h += "a hot-key for the ViewTraceHeaders option";
            h += "</HTML>";
            m_traceHeaderTable.setGridColor(Color.LIGHT_GRAY);
            m_traceHeaderTable.setShowGrid(true);
            JScrollPane headerScroll = new JScrollPane(m_traceHeaderTable);
            LinearLayoutWidget headers = LinearLayoutWidget.vert(0, null);
            headers.addComponent(new JLabel(h), 0);
            headers.addComponent(headerScroll, 10);

            String s = "<HTML>";
            s += "You can view the trace sample values in this window. First select ";
            s += "a hot-key for the ViewTraceData option";
            s += "</HTML>";
            m_traceSampleTable.setGridColor(Color.LIGHT_GRAY);
            m_traceSampleTable.setShowGrid(true);
            JScrollPane scroller = new JScrollPane(m_traceSampleTable);
            LinearLayoutWidget samples = LinearLayoutWidget.vert(0, null);
            samples.addComponent(new JLabel(s), 0);
            samples.addComponent(scroller, 10);


            m_pickerGizmoWidget = new PickerGizmoWidget();
            m_rightBitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Picker controls");

            m_rightBitmapCardWidget.addComponent(BitmapEnum.TaskList, main, "Axis locks, group info");
            m_rightBitmapCardWidget.addComponent(BitmapEnum.ImportedTable, headers, "View trace headers");
            m_rightBitmapCardWidget.addComponent(BitmapEnum.TraceSamples, samples, "View trace samples");

            if(m_layoutMethod == LayoutMethod.Standard)
                m_rightBitmapCardWidget.addComponent(BitmapEnum.Snapshot, m_snapshotWidget, "Snapshot creation");

            Table_Abstract mergeTable = RefractionStaticsProject.singleton().mergeProjectTable();
            if(mergeTable != null) {
                JTable tbl = new JTable();
                tbl.setGridColor(Color.LIGHT_GRAY);
                tbl.setShowGrid(true);
                tbl.setModel(new Table_SimpleModel(mergeTable));
                JScrollPane scroller2 = new JScrollPane(tbl);
                m_rightBitmapCardWidget.addComponent(BitmapEnum.Bricks, scroller2, "View merged projects");
            }

            // Preferred and minimum size are both 240 wide, so the split pane cannot squeeze the
            // tool column below that width.
            m_rightBitmapCardWidget.setPreferredSize(new Dimension(240, 500));
            m_rightBitmapCardWidget.setMinimumSize(new Dimension(240, 500));

            return m_rightBitmapCardWidget;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Builds the left card stack and most option widgets, each registering this object as its
     * listener. In the standard layout the basemap sits under a geometry-correction panel in a
     * vertical split, and shot and receiver navigation tabs are added. The offset layouts add
     * their own navigation widgets instead. It also creates the interactive processing sequence;
     * its wrapper can later move to the right stack.
     */
    protected JComponent createLeft()
    {
        try {
            m_basemapWidget = new PickerBasemapWidget(this);
            m_basemapWidget.setKeyPressedUEC(m_keyBasemapUEC);

            JComponent basemapComponent = m_basemapWidget;

            if(m_layoutMethod == LayoutMethod.Standard) {
                m_geomCorrWidget = new GeometryCorrectionWidget();
                m_geomCorrWidget.listener().addListener(this);
                JSplitPane splitter = new JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
                splitter.setTopComponent(m_geomCorrWidget);
                splitter.setBottomComponent(m_basemapWidget);
                splitter.setOneTouchExpandable(true);
                basemapComponent = splitter;
            }

            // All three offset layouts turn BFD drawing off on the basemap. The profile and
            // inline/crossline layouts also force line drawing.
            if(m_layoutMethod == LayoutMethod.OffsetBins  ||
                    m_layoutMethod == LayoutMethod.OffsetBinUsingProfile ||
                    m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline)
                m_basemapWidget.drawBFD(false);

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile ||
                    m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline)
                m_basemapWidget.setForceDrawLines(true);

            m_groupControllerWidget = new EnsembleGroupControllerWidget();
            m_groupControllerWidget.listener().addListener(this);

            m_axisWidget = new EnsembleAxisSelectionWidget();
            m_axisWidget.listener().addListener(this);

            // The interactive sequence. processGroupEnsemble runs it on every reprocess of a
            // group, and tryToLaunchBatchPicker clones its workers for batch runs. Its
            // notifications reach handleGenericObjectListener with m_sequence as the sender.
            m_sequenceWorkerWidget = new Sequence_MainWidget("Picker", EnsembleWorker_Sequence.SequenceType.Interactive);
            m_sequence = m_sequenceWorkerWidget.sequence();
            m_sequence.addListener(this);
            m_sequence.setRefractionStaticsProject(RefractionStaticsProject.singleton());

            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            m_wiggleOptionsWidget.listener().addListener(this);
            m_pickDisplayWidget = new PickDisplayWidget();
            m_pickDisplayWidget.getListenerController().addListener(this);
            m_traceBackgroundWidget = new TraceBackgroundWidget("Trace color");
            m_traceBackgroundWidget.listener().addListener(this);

            // The items are "1" to "9", and index 1 ("2") is the default. itemStateChanged maps
            // index i to i+1 text rows.
            m_comboNumHeaders = new JComboBox<>();
            for(int n=1; n<10; n++)
                m_comboNumHeaders.addItem(Integer.toString(n));
            m_comboNumHeaders.setSelectedIndex(1);
            m_comboNumHeaders.addItemListener(this);

            // The items are "None" and then "1" to "4", so the selected index equals the number of
            // header plots. Index 1 shows one plot by default.
            m_comboNumHeaderPlot = new JComboBox<>();
            m_comboNumHeaderPlot.addItem("None");
            for(int n=1; n<=4; n++)
                m_comboNumHeaderPlot.addItem(String.format("%d", n));
            m_comboNumHeaderPlot.setSelectedIndex(1);
            m_comboNumHeaderPlot.addItemListener(this);

            GridLayoutWidget headerGrid = new GridLayoutWidget(0, "Text and plot headers");
            headerGrid.addSimple(0, new JLabel("Number of text headers"), m_comboNumHeaders);
            headerGrid.addSimple(1, new JLabel("Number of plot headers"), m_comboNumHeaderPlot);

            // Index 0 is Wiggles and index 1 is Gray scale. prepareWidget draws gray scale only
            // when the horizontal axis also uses uniform spacing, which the red note below tells
            // the user.
            m_radioPlotType = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Display type", "Wiggles", "Gray scale");
            m_radioPlotType.listener().addListener(this);

            LinearLayoutWidget dispWiggle = LinearLayoutWidget.vert(0, null);
            dispWiggle.addComponent(m_radioPlotType, 0);
            String s = "<html>Gray scale display only available if horizontal<br> axis is Sort, then space traces evenly</html>";
            JLabel lbl = dispWiggle.createLabel(s, 0, 0);
            lbl.setForeground(Color.red);
            dispWiggle.addComponent(m_wiggleOptionsWidget, 0);
            dispWiggle.addStretch(11);

            LinearLayoutWidget dispPlot = LinearLayoutWidget.vert(0, null);
            dispPlot.addComponent(m_traceBackgroundWidget, 0);
            dispPlot.addComponent(headerGrid, 0);
            dispPlot.addComponent(m_pickDisplayWidget, 10);

            // Decides which traces of a group are drawn. tryToSelectGroupIndex uses its visible
            // count to pass over groups with nothing visible, and digit keys are forwarded to it.
            m_visibleWidget = new EnsembleVisibleTraceSelectionWidget(null);
            m_visibleWidget.listener().addListener(this);

            if(m_layoutMethod == LayoutMethod.Standard) {
                m_shotNavigationWidget = new NavigationWidget("Shot");
                m_recNavigationWidget = new NavigationWidget("Receiver");
                m_navTabs.addTab("Shot", m_shotNavigationWidget);
                m_navTabs.addTab("Receiver", m_recNavigationWidget);
                m_navTabs.setSelectedIndex(0);
                m_shotNavigationWidget.listener().addListener(this);
                m_recNavigationWidget.listener().addListener(this);
            }

            // The load methods hand this widget the outgoing gather as the prior ensemble, and
            // handleNewInputEnsemble hands it the incoming one.
            m_previousPicksWidget = new PreviousPicksWidget();
            m_previousPicksWidget.setSequence(m_sequence);
            m_traceFrequencyWidget = new TraceFrequencyWidget();

            // The standard layout adds the basemap and then its navigation tabs. The offset
            // layouts add their navigation before the basemap, and the profile layout adds a
            // profile selector before both.
            if(m_layoutMethod == LayoutMethod.Standard) {
                m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, basemapComponent, "Basemap");
                m_bitmapCardWidget.addComponent(BitmapEnum.Navigation, m_navTabs, "Ensemble navigation");
            }

            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                m_offsetBinNav = new OffsetBinNavigationWidget(false, true);
                m_offsetBinNav.listener().addListener(this);
                m_bitmapCardWidget.addComponent(BitmapEnum.Navigation, m_offsetBinNav, "Offset bin selection");
                m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, basemapComponent, "Basemap");
            }

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile) {
                m_offsetBinProfileNav = new OffsetBinProfileNavigationWidget();
                m_offsetBinProfileNav.listener().addListener(this);
                m_offsetBinProfileNav.azimuthSelectorWidget().listener().addListener(this);
                m_profileSelectorWidget = new ProfileSelectorWidget(false, m_offsetBinProfileNav, 0);
                m_bitmapCardWidget.addComponent(BitmapEnum.Profile, m_profileSelectorWidget, "Profile selection");
                m_bitmapCardWidget.addComponent(BitmapEnum.Navigation, m_offsetBinProfileNav, "Offset bin selection");
                m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, basemapComponent, "Basemap");
            }

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                m_basemapWidget.setPickPlane(PickPlaneEnum.Bin);
                m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, basemapComponent, "Basemap");
            }

            // The wrapper holds the move button above the sequence widget, so moveSequenceWidget
            // can carry both to the other stack as one component.
            m_sequenceLocationButton = m_sequenceWrapperWidget.createButton("Move this processing sequence display to the right", this, 0);
            m_sequenceWrapperWidget.addComponent(m_sequenceWorkerWidget, 10);

            m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_sequenceWrapperWidget, "Ensemble processing sequence");

            m_bitmapCardWidget.addComponent(BitmapEnum.Groups, m_groupControllerWidget, "Ensemble grouping options");
            m_bitmapCardWidget.addComponent(BitmapEnum.Axis, m_axisWidget, "Horizontal axis selection");
            m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, dispWiggle, "Wiggle display options");
            m_bitmapCardWidget.addComponent(BitmapEnum.PickerPlotExtra, dispPlot, "Visible picks, header plots");
            m_bitmapCardWidget.addComponent(BitmapEnum.VisibleTraces, m_visibleWidget, "Select visible traces");
            m_bitmapCardWidget.addComponent(BitmapEnum.PreviousPicks, m_previousPicksWidget, "Prior pick usage");

            m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));
            return m_bitmapCardWidget;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Field initializers run before the constructor body, so this wrapper already exists when
     * createLeft adds to it, even though it is declared after createLeft.
     */
    protected JButton m_sequenceLocationButton;
    protected LinearLayoutWidget m_sequenceWrapperWidget = LinearLayoutWidget.vert(0, null);

    protected EnsembleWorker_Sequence m_sequence;
    protected Sequence_MainWidget m_sequenceWorkerWidget;


    /**
     * Reacts to project-wide broadcasts. Reload, polarity and pick messages act on whatever gather
     * is loaded. Geometry and project-version changes set reloadData, but only the standard layout
     * then reloads, for the plane shown in the combo. Selection messages from other windows move
     * this window to the same shot or receiver. A trace selection also moves it to the group
     * holding the matching receiver or shot.
     */
    public void handleMessenger(Messenger.Message message, Object sender , Object data)
    {
        try {
            // ReloadAllGathers reloads only the OffsetBins and standard layouts. The profile and
            // inline/crossline layouts keep their current gather.
            if(message == Messenger.Message.ReloadAllGathers) {
                if(m_layoutMethod == LayoutMethod.OffsetBins)
                    loadOffset();
                if(m_layoutMethod == LayoutMethod.Standard)
                    load(false);
                return;
            }

            // Applies each broadcast trace polarity to the loaded gather. change becomes true if
            // any trace was altered, and only then are the project polarities reapplied and the
            // current group reprocessed without unzooming.
            if(message == Messenger.Message.TracePolarityFlipped) {
                boolean change = false;
                int numSelected = Messenger.selectedTraceCount();
                Column_Long colSelected = Messenger.selectedTraces();
                Column_Bool colPol = Messenger.selectedTracePolarity();
                for (int n = 0; n < numSelected; n++) {
                    long traceIndex = colSelected.getLong(n);
                    boolean tracePol = colPol.getBool(n);
                    boolean mod = Tools_Ensemble.setTracePolarity(m_inputEnsemble, traceIndex, tracePol);
                    change = change || mod;
                }
                if(change) {
                    Tools_Ensemble_RefractionProject.setTracePolarity(m_inputEnsemble, true);
                    processGroupEnsemble(false);
                }
                return;
            }

            // A whole shot or receiver flip can touch any trace, so the project polarity is
            // reapplied to the gather without a per-trace check.
            boolean polarityFlipped = (message == Messenger.Message.ReceiverPolarityFlipped || message == Messenger.Message.ShotPolarityFlipped);
            if(polarityFlipped) {
                Tools_Ensemble_RefractionProject.setTracePolarity(m_inputEnsemble, true);
                processGroupEnsemble(false);
                return;
            }

            // Ignores its own broadcast, which handlePicksModified sends with this as the sender,
            // so windows don't pass pick updates back and forth. copyHeaderValue returns how many
            // traces received FBP_User picks. A result below 1 means the other gather shares no
            // traces with this one, and nothing is redrawn. handlePicksModified(false, false) then
            // refreshes without broadcasting again.
            if(message == Messenger.Message.PicksChanged) {
                if(sender == this) return;
                Ensemble ensemble = (Ensemble) data;
                if(Tools_Ensemble.copyHeaderValue(ensemble, m_inputEnsemble, "Trace", "FBP_User") < 1)
                    return;
                processGroupEnsemble(false);
                handlePicksModified(false, false);
                return;
            }

            boolean reloadData =false;
            boolean updateID = false;

            // A geometry change forces a reload only when the changed ID occurs in the loaded
            // gather. A project version change always forces one.
            if(message == Messenger.Message.ReceiverGeometryChanged) {
                int reloadID = (Integer) data;
                reloadData = reloadData || Tools_Ensemble.hasReceiverID(m_inputEnsemble, reloadID);
            }

            if(message == Messenger.Message.ShotGeometryChanged) {
                int reloadID = (Integer) data;
                reloadData = reloadData || Tools_Ensemble.hasShotID(m_inputEnsemble, reloadID);
            }

            if(message == Messenger.Message.ProjectVersionChanged)
                reloadData = true;

            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            // Shot plane. A reload reloads the current shot. A shot or trace selection made
            // elsewhere loads that shot only if it differs from m_shotID, so the same shot is not
            // reloaded. Trace and receiver selections then jump to the group containing the
            // selected receiver.
            if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot) {
                if(reloadData) {
                    loadShot();
                    return;

                }

                if(message == Messenger.Message.ShotSelected) {
                    if(m_shotID != Messenger.shotID()) {
                        m_shotNavigationWidget.setSelected(Messenger.shotID());
                        loadShot();
                    }
                    return;

                }

                if(message == Messenger.Message.TraceSelected) {
                    if(m_shotID != Messenger.shotID()) {
                        m_shotNavigationWidget.setSelected(Messenger.shotID());
                        loadShot();
                    }
                    m_groupSelectorWidget.selectGroupWithReceiver(Messenger.receiverID());
                    return;
                }

                if(message == Messenger.Message.ReceiverSelected) {
                    m_groupSelectorWidget.selectGroupWithReceiver(Messenger.receiverID());
                    return;
                }

            }


            // Receiver plane, the mirror of the shot case. A receiver or trace selection loads
            // only a different receiver, and trace and shot selections jump to the group
            // containing the selected shot.
            if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver) {
                if(reloadData) {
                    loadRec();
                    return;
                }

                if(message == Messenger.Message.ReceiverSelected) {
                    if(m_recID != Messenger.receiverID()) {
                        m_recNavigationWidget.setSelected(Messenger.receiverID());
                        loadRec();
                    }
                    return;
                }

                if(message == Messenger.Message.TraceSelected) {
                    if(m_recID != Messenger.receiverID()) {
                        m_recNavigationWidget.setSelected(Messenger.receiverID());
                        loadRec();
                    }
                    m_groupSelectorWidget.selectGroupWithShot(Messenger.shotID());
                    return;
                }

                if(message == Messenger.Message.ShotSelected) {
                    m_groupSelectorWidget.selectGroupWithShot(Messenger.shotID());
                    return;
                }

            }

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * After panel 0 paints a new image, the basemap is told which processed ensemble is on screen.
     * Repaints of other panels, or repaints without a new image, are ignored.
     */
    public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget widget, int widgetIndex, boolean imagePainted)
    {
        try {
            if(imagePainted && widgetIndex == 0)
                m_basemapWidget.associatedEnsembleWidgetJustPainted(m_processedEnsemble);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Rebuilds the display's event consumers from an empty list, so calling it again after a
     * PickerGizmo change leaves no duplicates. Left clicks go to the line-segment consumer for the
     * three control-point actions and to the plain button consumer otherwise, never to both. The
     * remaining consumers are always installed, and a zoomer is added last.
     */
    protected void loadUEC()
    {
        try {
            m_widget.clearUserEventConsumerList();
            PickerGizmo pg = PickerGizmo.singleton();
            boolean needControlPoint =
                    pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd ||
                            pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill ||
                            pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointSelect;
            if(needControlPoint)
                m_widget.addEventConsumer(0, m_lineSegmentUEC);
            else
                m_widget.addEventConsumer(0, m_leftClickUEC);
            m_widget.addEventConsumer(0, m_rubberBandUEC);
            m_widget.addEventConsumer(0, m_middleClickUEC);
            m_widget.addEventConsumer(0, m_wheelUEC);
            m_widget.addEventConsumer(0, m_mouseMoveUEC);
            m_widget.addEventConsumer(0, m_keyUEC);
            m_widget.addEventConsumer(0, m_penUEC);

            m_widget.addZoomer();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Returns the project's geometry database. If the project cannot supply it, the exception is
     * recorded and null is returned.
     */
    protected IDatabaseConnection database()
    {
        try {
            return RefractionStaticsProject.singleton().geometryDatabase();
        } catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }



    /**
     * Pushes the pick plane to the basemap, group controller, axis, visibility and geometry
     * widgets and to the sequence. The standard layout takes the plane from the combo and clears
     * the existing groups first. OffsetBins also clears groups, the profile layout does not, and
     * both of these force the Offset plane. The inline/crossline layout is left unchanged. With
     * selectGroup true in the standard layout, group 0 of the just-cleared manager is selected,
     * which blanks the display until a load fills it again.
     */
    protected void setPickPlane(boolean selectGroup)
    {
        try {

            if(m_layoutMethod == LayoutMethod.Standard) {
                m_groupControllerWidget.groupManager().GroupList.clear();
                m_groupControllerWidget.groupManager().Label = " ";
                
                m_basemapWidget.setPickPlane(m_pickPlaneCombo.getPickPlane());

                m_groupControllerWidget.setPickPlane(m_pickPlaneCombo.getPickPlane());
                m_axisWidget.setPickPlane(m_pickPlaneCombo.getPickPlane());
                m_visibleWidget.setPickPlane(m_pickPlaneCombo.getPickPlane());
                m_geomCorrWidget.setPickPlane(m_pickPlaneCombo.getPickPlane());

                m_sequence.setPickPlane(m_pickPlaneCombo.getPickPlane());

                // Any plane other than Shot or Receiver has no selector table, so the selector is
                // emptied.
                if(PickPlaneEnum.Shot == m_pickPlaneCombo.getPickPlane() ) {
                    m_selectorCombo.setTable(RefractionStaticsProject.singleton().shotTable());
                    m_navTabs.setSelectedIndex(0);
                }
                else if(PickPlaneEnum.Receiver == m_pickPlaneCombo.getPickPlane() ) {
                    m_selectorCombo.setTable(RefractionStaticsProject.singleton().receiverTable());
                    m_navTabs.setSelectedIndex(1);
                }
                else {
                    m_selectorCombo.setTable(null);
                }

                if(selectGroup)
                    tryToSelectGroupIndex(0);

            }

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile) {
                m_basemapWidget.setPickPlane(PickPlaneEnum.Offset);

                m_groupControllerWidget.setPickPlane(PickPlaneEnum.Offset);
                m_axisWidget.setPickPlane(PickPlaneEnum.Offset);
                m_visibleWidget.setPickPlane(PickPlaneEnum.Offset);
                m_sequence.setPickPlane(PickPlaneEnum.Offset);

            }

            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                m_groupControllerWidget.groupManager().GroupList.clear();
                m_groupControllerWidget.groupManager().Label = " ";

                m_basemapWidget.setPickPlane(PickPlaneEnum.Offset);

                m_groupControllerWidget.setPickPlane(PickPlaneEnum.Offset);
                m_axisWidget.setPickPlane(PickPlaneEnum.Offset);
                m_visibleWidget.setPickPlane(PickPlaneEnum.Offset);
                m_sequence.setPickPlane(PickPlaneEnum.Offset);
            }


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Hands m_processedEnsemble to every widget that draws or filters it. With unzoom it then
     * rebuilds the wiggle paintables and unzooms; otherwise it only repaints. Nothing happens
     * while a background job is running. The geometry-correction panel is refreshed from the
     * unprocessed input gather, not the processed one.
     */
    protected void prepareWidget(boolean unzoom)
    {
        try {
            if(SharedApplicationData.JobRunning)
                return;

            boolean hasBack3 = false;
            if(m_processedEnsemble != null) {
                if(m_processedEnsemble.dictionary().containsEntry("Trace", "FPB_Back3")) {
                    hasBack3 = true;
                }
            }

            if(m_processedEnsemble != null)
                m_pickDisplayWidget.prepEnsemble(m_processedEnsemble);


            // Null is passed through when there is no group, which clears the display panel.
            m_widget.setEnsemble(0, m_processedEnsemble);
            m_visibleWidget.setVisibleTraces(m_processedEnsemble);

            if(m_offsetBinProfileNav != null)
                m_offsetBinProfileNav.azimuthSelectorWidget().prepEnsemble(m_processedEnsemble, true);
            if(m_offsetBinInlineCrosslineNav != null)
                m_offsetBinInlineCrosslineNav.azimuthSelectorWidget().prepEnsemble(m_processedEnsemble, true);
            m_traceBackgroundWidget.setBackground(m_processedEnsemble);


            // With uniform spacing the traces are drawn in sorted order, so the axis widget sorts
            // the processed gather before painting.
            if(m_axisWidget.isUniformSpacing()) {
                m_axisWidget.sortEnsemble(m_processedEnsemble);
            }

            // The draw mode is recomputed only on unzoom. Gray scale needs both uniform spacing
            // and radio index 1; anything else draws wiggles. A plain repaint keeps the current
            // flags.
            if(unzoom) {
                m_widget.DrawWiggles = true;
                m_widget.DrawColor = false;

                if(m_axisWidget.isUniformSpacing() && m_radioPlotType.getSelectedIndex() == 1) {
                    m_widget.DrawColor = true;
                    m_widget.DrawWiggles = false;
                    m_widget.setUseGrayScale(true);

                }

                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();

            }
            else {
                m_widget.forcePaintAll();
            }



            if(m_geomCorrWidget != null)
                m_geomCorrWidget.setEnsemble(m_inputEnsemble);


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Reruns the interactive sequence on the current group. The kill flags of the group are reset,
     * then the group is copied and the sequence works on m_groupEnsemble_Copy, so the group itself
     * stays available for the next rerun after any option change. MAXAMP is computed on the
     * result, and the axis and visibility widgets receive the processed header dictionary. A null
     * group clears the display instead.
     */
    protected void processGroupEnsemble(boolean unzoom)
    {
        try {
            if(SharedApplicationData.JobRunning)
                return;

            if(m_groupEnsemble == null) {
                m_processedEnsemble = null;
            }
            else {

                m_groupEnsemble.resetAllKillFlags();

                long start = System.currentTimeMillis();
                m_groupEnsemble.copyToOtherEnsemble(m_groupEnsemble_Copy);
                long total = System.currentTimeMillis() - start;

                m_groupEnsemble_Copy.pickPlotData().clearRequiredList();

                start = System.currentTimeMillis();

                // If the project's units query throws, the units stay "unknown" and the sequence
                // still runs.
                String sUnits = "unknown";
                try {
                    if(RefractionStaticsProject.singleton().units_feet())
                        sUnits = "Feet";
                    else
                        sUnits = "Meters";
                } catch (Exception ex) { ExceptionMonitor.add(ex); }

                m_sequence.setDistanceUnits(sUnits);
                m_sequence.setInteractiveMode(true);
                m_sequence.setRefractionStaticsProject(RefractionStaticsProject.singleton());

                m_processedEnsemble = m_sequence.work(m_groupEnsemble_Copy);
                total = System.currentTimeMillis() - start;

                // Computes maximum amplitudes into the MAXAMP header of the processed gather
                // before it is drawn.
                Tools_Ensemble.computeMaximumAmplitude_Buffer(m_processedEnsemble, "MAXAMP", 40);

                m_axisWidget.setEnsembleHeaderDictionary(m_processedEnsemble.dictionary());
                m_visibleWidget.setEnsembleHeaderDictionary(m_processedEnsemble.dictionary());
            }

            long start = System.currentTimeMillis();
            prepareWidget(unzoom);
            long total = System.currentTimeMillis() - start;

            if(m_geomCorrWidget != null)
                m_geomCorrWidget.setEnsemble(m_inputEnsemble);


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }



    /**
     * Selects a group and processes it. An empty manager clears the display and unzooms. The index
     * is clamped into range: with 5 groups, 7 becomes 4 and -2 becomes 0. The forward search below
     * stops at the last group, which is processed even if none of its traces is visible. A step
     * back to a group with nothing visible can therefore land on a later group than the one asked
     * for.
     */
    protected void tryToSelectGroupIndex(int groupIndex)
    {
        try {

            EnsembleGroupManager egm = m_groupControllerWidget.groupManager();
            if(egm.GroupList.size() < 1) {
                System.out.println("(egm.GroupList.size() < 1)");
                m_processedEnsemble = null;
                m_widget.setEnsemble(0, null);
                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();

                return;
            }

            groupIndex = Math.max(0, groupIndex);
            groupIndex = Math.min(egm.GroupList.size()-1, groupIndex);
            m_groupSelectorWidget.setSelectedIndex(groupIndex);
            m_groupEnsemble = egm.GroupList.get(groupIndex).GroupEnsemble;

            // Skip forward past groups that have no visible traces.
            int numVisible = m_visibleWidget.visibleTraceCount(m_groupEnsemble);
            while(numVisible < 1 && groupIndex < egm.GroupList.size()-1) {
                groupIndex++;
                m_groupSelectorWidget.setSelectedIndex(groupIndex);
                m_groupEnsemble = egm.GroupList.get(groupIndex).GroupEnsemble;
                numVisible = m_visibleWidget.visibleTraceCount(m_groupEnsemble);
            }

            processGroupEnsemble(true);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }



    /**
     * Regroups a freshly loaded or changed gather through the non-drag path.
     */
    protected void handleNewInputEnsemble(boolean preserveCurrentGroup)
    {
        try {
            handleNewInputEnsemble(preserveCurrentGroup, false);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * True right after a new gather is loaded. handleNewInputEnsemble passes the gather to the
     * previous-picks widget once and then clears the flag, so regrouping after pick edits or drags
     * does not reset that widget.
     */
    protected boolean m_bJustLoadedNewEnsembleForPriorPickWidget = true;

    /**
     * Replaced on every new input gather and filled by Tools_Ensemble.prepKilledHash from that
     * gather.
     */
    protected HashMap_Long m_traceKilledHash = new HashMap_Long();

    /**
     * Created on first use in tryToLaunchBatchPicker and reused for later batch runs.
     */
    protected PickPolygonDialog m_PickPolygonDialog;

    /**
     * Prepares m_inputEnsemble for display. It records killed traces, copies the Killed header to
     * KilledTemp, recomputes the geometry correction from FBP_User picks, and groups the gather. A
     * new gather starts at group 0. When preserveCurrentGroup is true, or when the call comes from
     * a basemap drag, the selector's current index is kept instead. tryToSelectGroupIndex clamps
     * that index if the new grouping has fewer groups.
     */
    protected void handleNewInputEnsemble(boolean preserveCurrentGroup, boolean fromDragger)
    {
        try {
            m_traceKilledHash = new HashMap_Long();
            Tools_Ensemble.prepKilledHash(m_inputEnsemble, m_traceKilledHash);
            
            Tools_Ensemble.copyHeaderValue(m_inputEnsemble, "Trace", "Killed", "Trace", "KilledTemp");
            Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(true, m_inputEnsemble, "FBP_User");

            if(m_bJustLoadedNewEnsembleForPriorPickWidget)
                m_previousPicksWidget.setCurrentEnsemble(m_inputEnsemble);
            m_bJustLoadedNewEnsembleForPriorPickWidget = false;

            m_groupControllerWidget.prepareGroup(m_inputEnsemble);
            m_groupSelectorWidget.prep(m_groupControllerWidget.groupManager(), preserveCurrentGroup);

            if(!fromDragger) {
                if (!preserveCurrentGroup)
                    tryToSelectGroupIndex(0);
                else
                    tryToSelectGroupIndex(m_groupSelectorWidget.getSelectedIndex());
            }
            else
                tryToSelectGroupIndex(m_groupSelectorWidget.getSelectedIndex());

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Loads the shot chosen in the shot navigation widget; outside the standard layout it does
     * nothing. Before the gather is replaced, its picks are added to the project's interactive
     * moveout trend and it is handed to the previous-picks widget as the prior gather. After
     * loading, the shot ID is stored in the gather's parameter tree, the gather is regrouped, and
     * the selector and snapshot status are updated.
     */
    protected void loadShot()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            // m_inputEnsemble is never null here, so the outgoing picks always feed the moveout
            // trend before the gather is refilled.
            if(m_inputEnsemble != null)
                RefractionStaticsProject.singleton().getInteractiveMoveoutTrend().addPicks(m_inputEnsemble, true);
            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);

            m_shotID = m_shotNavigationWidget.selected();

            // The load time is printed to standard output in milliseconds.
            long start = System.currentTimeMillis();

            // If we are using the Omega shot correlation picker
            // then build an ensemble that mixes this shot
            // with the configured number of other shots.
            if (getIsUsingOmegaShotCorrelationPicker()) {
                int nNumberOfShotsToMix = getOmegaShotCorrelationPickerNumberOfShotsToMix();
                RefractionStaticsProject.singleton().ensemble_Shots(m_inputEnsemble, m_shotID, true, nNumberOfShotsToMix);
            } // else just build a single-shot ensemble for the current shot.
            else {
                RefractionStaticsProject.singleton().ensemble_Shot(m_inputEnsemble, m_shotID, true);
            }

            long end = System.currentTimeMillis();
            System.out.println("loadShot " + Long.toString(end-start));


            m_inputEnsemble.parameterTree().setString("ShotID", Integer.toString(m_shotID));
            handleNewInputEnsemble(false);
            m_selectorCombo.setSelectedID(m_shotID);
            m_snapshotWidget.setStatus();
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * True when the sequence holds a turned-on worker whose unique ID is
     * EnsembleWorker_shot_correl_fb_pick. It is false when there is no sequence, no such worker or
     * only a turned-off one, and also when the lookup throws.
     */
    protected boolean getIsUsingOmegaShotCorrelationPicker() {
        try {
            if (m_sequence != null) {
                int nWorkers = m_sequence.size();
                for (int iWorker=0; iWorker<nWorkers; iWorker++) {
                    EnsembleWorker_Base worker = m_sequence.worker(iWorker);
                    String sWorkerID = worker.uniqueID();
                    if (sWorkerID.equals("EnsembleWorker_shot_correl_fb_pick") &&
                            worker.WorkerTurnedOn) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

    /**
     * Reads NumberOfShotsToMix from the first turned-on shot-correlation worker that defines it.
     * It returns 0 when there is no sequence, no such worker, no such parameter, or when the
     * lookup throws. For example, a turned-on worker with NumberOfShotsToMix set to 4 makes
     * loadShot pass 4 to ensemble_Shots.
     */
    protected int getOmegaShotCorrelationPickerNumberOfShotsToMix() {
        try {
            if (m_sequence != null) {
                int nWorkers = m_sequence.size();
                for (int iWorker=0; iWorker<nWorkers; iWorker++) {
                    EnsembleWorker_Base worker = m_sequence.worker(iWorker);
                    String sWorkerID = worker.uniqueID();
                    if (sWorkerID.equals("EnsembleWorker_shot_correl_fb_pick") &&
                            worker.WorkerTurnedOn) {
                        ParameterTree parameterTree = worker.parameterTree();
                        if (parameterTree.int_exists("NumberOfShotsToMix")) {
                            int nShotsToMix = parameterTree.int_get("NumberOfShotsToMix");
                            return nShotsToMix;
                        }
                    }
                }
            }
            return 0;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return 0;
        }
    }

    /**
     * Receiver counterpart of loadShot. It feeds the outgoing gather to the moveout trend and the
     * previous-picks widget, loads the selected receiver's gather and regroups it. Receivers have
     * no mixing mode, and the receiver ID is not written into the gather's parameter tree.
     */
    protected void loadRec()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            
            if(m_inputEnsemble != null)
                RefractionStaticsProject.singleton().getInteractiveMoveoutTrend().addPicks(m_inputEnsemble, true);
            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);

            m_recID = m_recNavigationWidget.selected();
            RefractionStaticsProject.singleton().ensemble_Receiver(m_inputEnsemble, m_recID, true);
            handleNewInputEnsemble(false);
            m_selectorCombo.setSelectedID(m_recID);
            m_snapshotWidget.setStatus();
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Regroups the current gather for the profile and inline/crossline layouts after its contents
     * or azimuth selection changed. It marks the gather as newly loaded so the previous-picks
     * widget receives it. Other layouts are unaffected.
     */
    protected void handleAzimuthWidget()
    {
        try {
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile) {
                m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);
                m_bJustLoadedNewEnsembleForPriorPickWidget = true;
                handleNewInputEnsemble(false);
            }
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);
                m_bJustLoadedNewEnsembleForPriorPickWidget = true;
                handleNewInputEnsemble(false);
            }

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Fills the gather from the inline/crossline offset-bin navigator and regroups it through
     * handleAzimuthWidget.
     */
    protected void loadOffsetInlineCrossline()
    {
        try {
            if(m_layoutMethod != LayoutMethod.OffsetBinUsingInlineCrossline)
                return;

            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);

            m_offsetBinInlineCrosslineNav.populateEnsemble(m_inputEnsemble, false);
            handleAzimuthWidget();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Fills the gather from the profile offset-bin navigator and regroups it through
     * handleAzimuthWidget.
     */
    protected void loadOffsetProfile()
    {
        try {
            if(m_layoutMethod != LayoutMethod.OffsetBinUsingProfile)
                return;

            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);

            m_offsetBinProfileNav.populateEnsemble(m_inputEnsemble, false);
            handleAzimuthWidget();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Fills the gather from the offset-bin navigator and regroups it. The Next/Previous buttons,
     * key navigation and ReloadAllGathers all reach the OffsetBins layout through here.
     */
    protected void loadOffset()
    {
        try {
            if(m_layoutMethod != LayoutMethod.OffsetBins)
                return;

            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            m_previousPicksWidget.setPriorEnsemble(m_inputEnsemble);

            m_offsetBinNav.populateEnsemble(m_inputEnsemble, false);
            handleNewInputEnsemble(false);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Autopicking preset for the standard layout. It replaces the sequence with moveout-trend,
     * low-pass and threshold-picker workers, groups by header, calls selectAllVisible(true), sets
     * the locked time range to -500..500 and reloads the selected shot or receiver. Like every
     * preset, it clears the sequence the user had built.
     */
    protected void prepDefaults_AutoPicker()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            m_sequence.clear();
            m_sequence.add(new EnsembleWorker_ApplyMoveoutTrend(), false);
            m_sequence.add(new EnsembleWorker_ButterworthLowPass(), false);
            m_sequence.add(new EnsembleWorker_ThresholdPicker(), false);
            m_groupControllerWidget.selectHeaderGrouping();
            m_visibleWidget.selectAllVisible(true);

            m_axisLockerTime.setLockedRange(-500., 500.);
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());

            load(true);
            m_snapshotWidget.setStatus();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Delay-time preset for the standard layout. It uses delay-time shifts, low-pass and
     * nearest-time picker workers, turns grouping off, selects delay-time visibility, sets the
     * locked time range to -300..300 and reloads.
     */
    protected void prepDefaults_DelayTime()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            m_sequence.clear();
            m_sequence.add(new EnsembleWorker_DelayTimeShifts(), false);
            m_sequence.add(new EnsembleWorker_ButterworthLowPass(), false);
            m_sequence.add(new EnsembleWorker_NearestTimePicker(), false);
            m_groupControllerWidget.selectGroupingOff();
            m_visibleWidget.selectDelayTimeVisible(true);

            m_axisLockerTime.setLockedRange(-300., 300.);
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());

            load(true);
            m_snapshotWidget.setStatus();


        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * 3D tomography preset. It uses Eikonal3D and low-pass workers, sets Trace Offset as the
     * horizontal axis, turns grouping off, restricts visibility by the Trace Offset header to
     * 0..6000, sets the locked time range to -300..300 and reloads.
     */
    protected void prepDefaults_Tomo3D()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            m_sequence.clear();
            m_sequence.add(new EnsembleWorker_Eikonal3D(), false);
            m_sequence.add(new EnsembleWorker_ButterworthLowPass(), false);
            m_axisWidget.setAxis("Trace", "Offset");
            m_visibleWidget.selectAllVisible(false);
            m_groupControllerWidget.selectGroupingOff();
            m_visibleWidget.selectHeaderVisible("Trace", "Offset", 0., 6000., false);
            m_axisLockerTime.setLockedRange(-300., 300.);
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
            load(true);
            m_snapshotWidget.setStatus();

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Matches the 3D tomography preset except that the first worker is TomoVNS.
     */
    protected void prepDefaults_TomoVNS()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            m_sequence.clear();
            m_sequence.add(new EnsembleWorker_TomoVNS(), false);
            m_sequence.add(new EnsembleWorker_ButterworthLowPass(), false);
            m_axisWidget.setAxis("Trace", "Offset");
            m_visibleWidget.selectAllVisible(false);
            m_groupControllerWidget.selectGroupingOff();
            m_visibleWidget.selectHeaderVisible("Trace", "Offset", 0., 6000., false);
            m_axisLockerTime.setLockedRange(-300., 300.);
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
            load(true);
            m_snapshotWidget.setStatus();

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Dispatches Defaults and Operations menu choices by their text. The export branch writes the
     * input gather's headers to headers.csv in the project directory. It has no return of its own,
     * so it continues through the remaining comparisons, none of which match its text.
     */
    public void handlePopupMenuButton(PopupMenuButton button, String text)
    {
        try {
            if(text.equalsIgnoreCase(m_defaultsAutoPicker)) {
                prepDefaults_AutoPicker();
                return;
            }
            if(text.equalsIgnoreCase(m_defaultsDelayTime)) {
                prepDefaults_DelayTime();
                return;
            }
            if(text.equalsIgnoreCase(m_defaultsTomo3D)) {
                prepDefaults_Tomo3D();
                return;
            }
            if(text.equalsIgnoreCase(m_defaultsTomoVNS)) {
                prepDefaults_TomoVNS();
                return;
            }
            Ensemble e1;
            if(text.equalsIgnoreCase(m_operationExportTraceHeaders)) {
                String dir = RefractionStaticsProject.singleton().projectPath();
                String filename = dir + "/headers.csv";
                e1 = m_inputEnsemble;
                Tools_Ensemble.writeHeaderstoAscii(e1, filename);
            }
            if(text.equalsIgnoreCase(m_operationUndoGeometryCorrection)) {
                undoGeomCorrection();
                return;
            }
            if(text.equalsIgnoreCase(m_unkillTraces)) {
                unkillTraces();
                return;
            }
            if(text.equalsIgnoreCase(m_operationKill)) {
                killCurrent();
                return;
            }
            if(text.equalsIgnoreCase(m_operationFlipPolarity)) {
                flipCurrent();
                return;
            }

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Standard layout only. The sparse CMP gather picked on the basemap becomes the input gather,
     * or a new empty one when null is passed. The selected CMP coordinates go to the sequence and
     * the gather is regrouped. Sparse next and prior navigation also end here.
     */
    public void handleBasemap_SparseCMPSelected(Ensemble ensemble)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            m_inputEnsemble = ensemble;
            if(m_inputEnsemble == null)
                m_inputEnsemble = new Ensemble();

            double cmpX = RefractionStaticsProject.singleton().sparseCmpGathers().SelectedX;
            double cmpY = RefractionStaticsProject.singleton().sparseCmpGathers().SelectedY;
            m_sequence.setSparseCmpX(cmpX);
            m_sequence.setSparseCmpY(cmpY);


            handleNewInputEnsemble(false);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Loads the 2D bin picked on the basemap into the input gather and regroups it.
     */
    public void handleBasemap_Bin2DSelected(int bin)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

             m_selectedBin2D = bin;
             RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, m_selectedBin2D, 0, true);

             handleNewInputEnsemble(false);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Steps the bin selection from the keyboard. It acts only when the combo's plane is Bin and
     * the layout is standard. 3D projects move the inline and crossline by the given amounts. 2D
     * projects move the single bin number by inlineChange alone. For example, next-crossline calls
     * (0, 1), which in 2D keeps the same bin and reloads it.
     */
    protected void binNavigation(int inlineChange, int crosslineChange)
    {
        try {
            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Bin)
                return;

            if(m_layoutMethod == LayoutMethod.Standard) {
                if(RefractionStaticsProject.singleton().dim3D()) {
                    m_selectedInline += inlineChange;
                    m_selectedCrossline += crosslineChange;
                    RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble, m_selectedInline, m_selectedCrossline, 0, true);
                }
                else {
                    m_selectedBin2D += inlineChange;
                    RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, m_selectedBin2D, 0, true);
                }

                handleNewInputEnsemble(false);
            }

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * The inline/crossline layout forwards the clicked bin to its navigator. The standard layout
     * loads the 3D bin directly and regroups it.
     */
    public void handleBasemap_Bin3DSelected(int inline, int crossline)
    {
        try {
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                m_offsetBinInlineCrosslineNav.setInlineCrossline(inline, crossline, false);
                return;
            }

            if(m_layoutMethod == LayoutMethod.Standard) {
                m_selectedInline = inline;
                m_selectedCrossline = crossline;
                RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble, m_selectedInline, m_selectedCrossline, 0, true);

                handleNewInputEnsemble(false);
            }

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * This overload, which also takes a plot index, has an empty body.
     */
    public void handleBasemap_ShotSelected(int id, int plotIndex)
    {
    }


    /**
     * Selects the clicked shot in the navigation widget and loads it. The combo's plane is not
     * checked here.
     */
    public void handleBasemap_ShotSelected(int id)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            m_shotNavigationWidget.setSelected(id);
            loadShot();
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    /**
     * Live preview of a shot drag on the basemap. The shot is moved to (x, y) inside the in-memory
     * gather, then offsets, azimuths, CDP coordinates, kills, delay-time branches and refractor
     * travel times are recomputed. The gather is regrouped keeping the selected group. The project
     * is changed only in handleBasemap_ShotDragFinish.
     */
    public void handleBasemap_ShotDrag(double x, double y)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;


            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Shot)
                return;

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tools_Ensemble.setShotCoords(m_inputEnsemble, x, y);
            Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
            Tools_Ensemble_RefractionProject.computeCdpCoords(m_inputEnsemble);
            Tools_Ensemble.killTraces(m_inputEnsemble);
            p.getDelayTimeData().branchAssignment().assignBranch(m_inputEnsemble, "Branch_DelayTime");
            p.getDelayTimeData().computeRefractorTravelTimes(m_inputEnsemble);

            handleNewInputEnsemble(true, true);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Receiver counterpart of the shot drag preview. Only the in-memory gather changes until
     * handleBasemap_ReceiverDragFinish commits the position.
     */
    public void handleBasemap_ReceiverDrag(double x, double y)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Receiver)
                return;

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Tools_Ensemble.setReceiverCoords(m_inputEnsemble, x, y);
            Tools_Ensemble.computeAzimuthAndOffset(m_inputEnsemble);
            Tools_Ensemble_RefractionProject.computeCdpCoords(m_inputEnsemble);
            Tools_Ensemble.killTraces(m_inputEnsemble);
            p.getDelayTimeData().branchAssignment().assignBranch(m_inputEnsemble, "Branch_DelayTime");
            p.getDelayTimeData().computeRefractorTravelTimes(m_inputEnsemble);

            handleNewInputEnsemble(true, true);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    
    /**
     * Commits the dragged receiver position to the project for m_recID, in the standard layout
     * with the receiver plane only.
     */
    public void handleBasemap_ReceiverDragFinish(double x, double y)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Receiver)
                return;

            RefractionStaticsProject.singleton().moveReceiver(m_recID, x, y);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Commits the dragged shot position to the project for m_shotID, in the standard layout with
     * the shot plane only.
     */
    public void handleBasemap_ShotDragFinish(double x, double y)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Shot)
                return;

            RefractionStaticsProject.singleton().moveShot(m_shotID, x, y);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    
    /**
     * Selects the clicked receiver in the navigation widget and loads it. The combo's plane is not
     * checked here.
     */
    public void handleBasemap_ReceiverSelected(int id)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            m_recNavigationWidget.setSelected(id);
            loadRec();
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    
    /**
     * The text row count is the index plus one, so index 0 gives one row. The plot count is the
     * index itself, because index 0 is "None". Events from any other source are ignored.
     */
    public void itemStateChanged(ItemEvent e)
    {
        try {
            if(e.getSource() == m_comboNumHeaders) {
                m_widget.HeaderTextRowCount = 1 + m_comboNumHeaders.getSelectedIndex();
                m_widget.placeWidgets();

                return;
            }

            if(e.getSource() != m_comboNumHeaderPlot)
                return;

            int count = m_comboNumHeaderPlot.getSelectedIndex();
            m_widget.setHeaderPlotVisibleCount(0, count);

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    

    /**
     * In the project, unkills the traces of the current shot or receiver for the combo's plane,
     * then reloads the selected gather so the restored traces appear.
     */
    protected void unkillTraces()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot)
                p.unkillTraces_Shot(m_shotID);
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver)
                p.unkillTraces_Rec(m_recID);

            load(true);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Marks the current shot or receiver as killed in the project. The displayed gather is not
     * reloaded by this method.
     */
    protected void killCurrent()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot) {
                int id = m_shotID;
                p.setShotKilled(id, true);

            }

            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver) {
                int id = m_recID;
                p.setReceiverKilled(id, true);
            }
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Resets the project coordinates of the current shot or receiver, depending on the combo's
     * plane.
     */
    protected void undoGeomCorrection()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot)
                p.resetShotCoords(m_shotID);
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver)
                p.resetReceiverCoords(m_recID);

        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Flips the polarity of the current shot or receiver in the project, depending on the combo's
     * plane. The gather is not reloaded by this method.
     */
    protected void flipCurrent()
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot)
                p.flipShotPolarity(m_shotID);
            if (m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver)
                p.flipReceiverPolarity(m_recID);

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * True while the sequence wrapper is in the left stack. moveSequenceWidget toggles it after
     * each move.
     */
    protected boolean m_sequenceOnLeft = true;

    /**
     * Moves the sequence wrapper to the other stack, shows it there, and changes the button text
     * to offer the move back.
     */
    protected void moveSequenceWidget()
    {
        try {
            BitmapCardWidget left = m_bitmapCardWidget;
            BitmapCardWidget right = m_rightBitmapCardWidget;

            if(m_sequenceOnLeft) {
                m_sequenceLocationButton.setText("Move the processing sequence widget to the left");
                left.removeComponent(m_sequenceWrapperWidget);
                right.addComponent(BitmapEnum.Sequence, m_sequenceWrapperWidget, "Ensemble processing sequence");
                right.showComponent(m_sequenceWrapperWidget);
            }
            else {
                m_sequenceLocationButton.setText("Move the processing sequence widget to the right");
                right.removeComponent(m_sequenceWrapperWidget);
                left.addComponent(BitmapEnum.Sequence, m_sequenceWrapperWidget, "Ensemble processing sequence");
                left.showComponent(m_sequenceWrapperWidget);
            }

            m_sequenceOnLeft = !m_sequenceOnLeft;

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Dispatches by event source. Timer ticks return early. The lock button toggles: locking keeps
     * the current viewports, and unlocking frees them and unzooms.
     */
    public void actionPerformed(ActionEvent e)
    {
        try {
            if (e.getSource() == m_sequenceLocationButton) {
                moveSequenceWidget();
                return;
            }

            if(e.getSource() == m_btnNextOffsetBin) {
                m_offsetBinNav.goToNext(false);
                loadOffset();
                return;
            }

            if(e.getSource() == m_btnPrevOffsetBin) {
                m_offsetBinNav.goToPrev(false);
                loadOffset();
                return;
            }

            if(e.getSource() == m_timer)
                return;

            if(e.getSource() == m_lockButton) {
                if(m_isRangeLocked) {
                    m_isRangeLocked = false;
                    m_lockButton.setIcon(m_unlockedIcon);
                    m_widget.unlockViewports();
                    m_widget.unzoom();
                }
                else {
                    m_isRangeLocked = true;
                    m_lockButton.setIcon(m_lockedIcon);
                    m_widget.lockViewports();
                }

            }

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Reloads from the selector combo's ID in the standard layout. The receiver plane loads only
     * when loadIfReceiverPlane is true, while the shot plane loads either way. For example,
     * ReloadAllGathers calls load(false), which does nothing in the receiver plane. The selector,
     * the presets and pick-plane changes pass true.
     */
    protected void load(boolean loadIfReceiverPlane)
    {
        try {
            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            if(loadIfReceiverPlane && m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver) {
                int id = m_selectorCombo.getSelectedID();
                m_recNavigationWidget.setSelected(id);
                loadRec();
                return;
            }

            if(m_pickPlaneCombo.getPickPlane() != PickPlaneEnum.Shot)
                return;

            int id = m_selectorCombo.getSelectedID();
            m_shotNavigationWidget.setSelected(id);
            loadShot();

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Builds and starts a batch autopicking run when a worker in the sequence asks for one through
     * MessageData.ExtraData. Only an energy-in-window worker or one flagged FirstBreakAutoPicker
     * qualifies. The batch sequence is a project trace scanner, then clones of the turned-on
     * workers up to and including the picker, then a header merge writer for the pick column. When
     * the project has a polygon, a dialog decides whether shots, receivers or CDPs must lie inside
     * it.
     */
    protected void tryToLaunchBatchPicker(Object data)
    {
        try {
            System.out.println("BasicPickWidget_V2 tryToLaunchBatchPicker");
            Object md = m_sequence.MessageData.ExtraData;
            if (md == null) return;
            
            EnsembleWorker_Base sourceWorker;
            
            // ExtraData is expected to hold the requesting worker. If it holds anything else, the
            // cast throws and the outer catch records the exception.
            sourceWorker = (EnsembleWorker_Base) md;        
            if (sourceWorker == null) return;
            
            sourceWorker.getParametersFromWidget();
            
            boolean acceptable = false;
            
            if(md instanceof EnsembleWorker_ThresholdPicker) {
                EnsembleWorker_ThresholdPicker picker = (EnsembleWorker_ThresholdPicker) md;
            }
            
            boolean isEnergy = md instanceof EnsembleWorker_EnergyInWindow;
            acceptable = isEnergy || sourceWorker.FirstBreakAutoPicker;
                
            if(!acceptable)
                return;
            
            EnsembleWorker_Base picker = sourceWorker;
            ParameterTree masterTree = picker.parameterTree();

            PickPlaneEnum pp = m_pickPlaneCombo.getPickPlane();
            boolean threaded = false;

            // Each known picker class is set to overwrite existing picks and reports its output
            // column. A non-empty m_autoPickColumnName later makes this object the completion
            // listener.
            m_autoPickColumnName = "";

            boolean needShotEnsembles = false;
            boolean applyOffsetLimits = false;
            double minOffset = 0;
            double maxOffset = 1e10;

            // The AmpOnsetPicker needs shot-ordered data on the shot plane, and it is the only
            // picker whose offset limits reach the scanner. With limits off, the range stays 0 to
            // 1e10.
            if(md instanceof EnsembleWorker_AmpOnsetPicker) {
                needShotEnsembles = pp == PickPlaneEnum.Shot;
                EnsembleWorker_AmpOnsetPicker tp = (EnsembleWorker_AmpOnsetPicker) md;
                tp.setOverwritePicks();
                tp.getParametersFromWidget();
                applyOffsetLimits = applyOffsetLimits || tp.ApplyOffsetLimits;
                if(tp.ApplyOffsetLimits) {
                    minOffset = tp.BatchMinOffset;
                    maxOffset = tp.BatchMaxOffset;
                }
                m_autoPickColumnName = tp.getColumnName();
            }
            
            if(md instanceof EnsembleWorker_AmpOnsetPicker_Snap) {
                needShotEnsembles = pp == PickPlaneEnum.Shot;
                EnsembleWorker_AmpOnsetPicker_Snap tp = (EnsembleWorker_AmpOnsetPicker_Snap) md;
                tp.setOverwritePicks();
                tp.getParametersFromWidget();
                m_autoPickColumnName = tp.getColumnName();
            }
            else if(md instanceof EnsembleWorker_ThresholdPicker) {
                EnsembleWorker_ThresholdPicker tp = (EnsembleWorker_ThresholdPicker) md;
                tp.setOverwritePicks();
                m_autoPickColumnName = tp.getColumnName();
            }
            else if(md instanceof EnsembleWorker_NearestTimePicker) {
                EnsembleWorker_NearestTimePicker tp = (EnsembleWorker_NearestTimePicker) md;
                tp.setOverwritePicks();
                m_autoPickColumnName = tp.getColumnName();
            }
            else if (sourceWorker.FirstBreakAutoPicker) {
                m_autoPickColumnName = sourceWorker.getColumnName();
            }
            
            // Workers up to and including the picker decide whether shot ordered data is needed.
            for(int n=0; n<m_sequence.size(); n++) {
                EnsembleWorker_Base worker = m_sequence.worker(n);
                worker.getParametersFromWidget();
                needShotEnsembles = needShotEnsembles || worker.RequiresShotOrderedData;
                // Setting n beyond any sequence size stops the loop right after the picker, so
                // workers after it cannot make the scan shot-ordered.
                if(worker == picker)
                    n = 1000000;
            }

            EnsembleWorker_Sequence runSequence = new EnsembleWorker_Sequence(
                    EnsembleWorker_Sequence.SequenceType.Processing);

            // Traces are scanned in shot order when the picker or any earlier worker requires it,
            // and sequentially otherwise.
            EnsembleWorker_ScanProjectTraces scanner = new EnsembleWorker_ScanProjectTraces();
            if(needShotEnsembles)
                scanner.setScanPlane(EnsembleWorker_ScanProjectTraces.ScanPlaneEnum.Shot);
            else
                scanner.setScanPlane(EnsembleWorker_ScanProjectTraces.ScanPlaneEnum.Sequential);

            if(applyOffsetLimits) {
                scanner.setOffsetFilter(true, minOffset, maxOffset);
            }

            runSequence.add(scanner, false, false);

            // Each worker's parameters are pulled from its widget first. Turned-off workers are
            // skipped, and the others are added as cloneWithParameterTree results, up to and
            // including the picker.
            for(int n=0; n<m_sequence.size(); n++) {
                EnsembleWorker_Base worker = m_sequence.worker(n);
                worker.getParametersFromWidget();
                if(worker.WorkerTurnedOn)
                    runSequence.add(worker.cloneWithParameterTree(), false, false);
                if(worker == picker)
                    n = 1000000;
            }



            // The output column is worked out again by worker type. ShiftUserPicks writes back
            // into FBP_User. If the column stays empty, no writer is added and nothing is merged
            // into the trace table.
            String column = "";
            if(md instanceof EnsembleWorker_ThresholdPicker) {
                EnsembleWorker_ThresholdPicker p = (EnsembleWorker_ThresholdPicker) md;
                column = p.getColumnName();
            }

            else if(md instanceof EnsembleWorker_NearestTimePicker) {
                EnsembleWorker_NearestTimePicker p = (EnsembleWorker_NearestTimePicker) md;
                column = p.getColumnName();
            }
            else if(md instanceof EnsembleWorker_AmpOnsetPicker) {
                EnsembleWorker_AmpOnsetPicker p = (EnsembleWorker_AmpOnsetPicker) md;
                column = p.getColumnName();
            }
            else if(md instanceof EnsembleWorker_AmpOnsetPicker_Snap) {
                EnsembleWorker_AmpOnsetPicker_Snap p = (EnsembleWorker_AmpOnsetPicker_Snap) md;
                column = p.getColumnName();
            }
            else if(md instanceof EnsembleWorker_EnergyInWindow) {
                EnsembleWorker_EnergyInWindow p = (EnsembleWorker_EnergyInWindow) md;
                column = p.getColumnName();
            }
            else if(md instanceof EnsembleWorker_ShiftUserPicks) {
                column = "FBP_User";
            }
            else if(md instanceof EnsembleWorker_Base) {
                EnsembleWorker_Base p = (EnsembleWorker_Base) md;
                if(p.FirstBreakAutoPicker)
                    column = p.getColumnName();
            }

            if(!column.isEmpty()) {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                // If another float column would need more table memory, the trace table is saved
                // and reread on the main thread. The column is then appended so the merge writer
                // has somewhere to write.
                if(p.traceTableWrapper().traceTable().needToExpandTableMemory(DataType.Float))
                    p.traceTable_SaveandRead_MainThread();


                p.traceTableWrapper().traceTable().column_append(column, DataType.Float);
                EnsembleWorker_MergeTraceHeader writer = new EnsembleWorker_MergeTraceHeader();
                writer.setColumnName(column);
                runSequence.add(writer, false, false);
            }

            // The polygon goes to the scanner, and the dialog's three checkboxes set its
            // inside-polygon requirements. Any exception from the dialog is caught here, and the
            // run continues with the scanner as configured so far.
            if(RefractionStaticsProject.singleton().polygon() != null) {
                scanner.Polygon = RefractionStaticsProject.singleton().polygon();
                
                try { 
                    
                    if(m_PickPolygonDialog == null) 
                        m_PickPolygonDialog = new PickPolygonDialog(false);

                    m_PickPolygonDialog.showDialog();
                    scanner.RequireShotInsidePolygon = m_PickPolygonDialog.CheckRequireSource.isSelected();
                    scanner.RequireReceiverInsidePolygon = m_PickPolygonDialog.CheckRequireRec.isSelected();
                    scanner.RequireCdpInsidePolygon = m_PickPolygonDialog.CheckRequireCdp.isSelected();

                } catch (Exception e) {}                

            }
            
            // RequiresRefractionStaticsProject follows the picker's FirstBreakAutoPicker flag.
            // When a pick column was found, this object is passed as the listener, so
            // handleActionSequenceFinished can offer a suggestion for that column.
            Action_RunSequence action = new Action_RunSequence();
            action.Sequence = runSequence;
            action.Hasher.string_put("Description", "Batch auto picker");
            action.Hasher.bool_put("RequiresDelayTimeData", false);
            action.Hasher.bool_put("RequiresRefractionStaticsProject", sourceWorker.FirstBreakAutoPicker);
          
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            String sUnits = "Meters";
            if(project.units_feet())
                sUnits = "Feet";
            action.Sequence.setDistanceUnits(sUnits);
            action.Sequence.setRefractionStaticsProject(project);

            if(!m_autoPickColumnName.isEmpty())
                project.executeSingleAction(action, this);
            else
                project.executeSingleAction(action);

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Column written by the last batch autopick started here. It is reset to empty at the start of
     * each batch run.
     */
    protected String m_autoPickColumnName = "";

    /**
     * Called when a batch run that had this object as listener finishes. A null or empty column
     * name returns at once; otherwise RefractionProjectSuggestions is asked for a suggestion about
     * the autopicked column.
     */
    public void handleActionSequenceFinished(Action_Sequence sender)
    {
        try {

            if(m_autoPickColumnName == null)
                return;
            if(m_autoPickColumnName.isEmpty())
                return;
            
            RefractionProjectSuggestions.singleton().autopickSuggestion(m_autoPickColumnName);


        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

   
    /**
     * Moves to the next gather for the layout. The profile and inline/crossline navigators are
     * told to advance and nothing else happens here. The plain offset-bin navigator advances and
     * is reloaded. The standard layout steps the shot, receiver or sparse CMP according to the
     * plane. The Bin plane has no next step here; the inline and crossline keys handle bins.
     */
    protected void nextEnsemble()
    {
        try {
            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                m_offsetBinInlineCrosslineNav.goToNextOffsets();
                return;
            }

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile) {
                m_offsetBinProfileNav.goToNext();
                return;
            }
            
            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                m_offsetBinNav.goToNext(false);
                loadOffset();
                return;
            }

            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            PickPlaneEnum pp = m_pickPlaneCombo.getPickPlane();

            if(pp == PickPlaneEnum.Shot) {
                m_shotNavigationWidget.goToNext();
                loadShot();
                return;
            }
            if(pp == PickPlaneEnum.Receiver) {
                m_recNavigationWidget.goToNext();
                loadRec();
                return;
            }
            // A sparse CMP step refills the gather from the sparse manager, fills its headers from
            // the trace table, prepares geometry headers and runs the input data processor, then
            // regroups it like a basemap selection.
            if(pp == PickPlaneEnum.Sparse) {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
                sparse.next(m_inputEnsemble);
                p.traceTableWrapper().traceTable().fillEnsembleHeaders(m_inputEnsemble);
                RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble, true, true);
                RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);

                handleBasemap_SparseCMPSelected(m_inputEnsemble);
                return;
            }
            if(pp == PickPlaneEnum.Bin)
                return;


        } catch (Exception error) { ExceptionMonitor.add(error); }

    }

    /**
     * Mirror of nextEnsemble for the previous gather, with the same per-layout and per-plane
     * routes.
     */
    protected void priorEnsemble()
    {
        try {
            m_bJustLoadedNewEnsembleForPriorPickWidget = true;
            if(m_layoutMethod == LayoutMethod.OffsetBinUsingInlineCrossline) {
                m_offsetBinInlineCrosslineNav.goToPriorOffsets();
                return;
            }

            if(m_layoutMethod == LayoutMethod.OffsetBinUsingProfile) {
                m_offsetBinProfileNav.goToPrev();
                return;
            }

            if(m_layoutMethod == LayoutMethod.OffsetBins) {
                m_offsetBinNav.goToPrev(false);
                loadOffset();
                return;
            }

            if(m_layoutMethod != LayoutMethod.Standard)
                return;

            PickPlaneEnum pp = m_pickPlaneCombo.getPickPlane();
            if(pp == PickPlaneEnum.Shot) {
                m_shotNavigationWidget.goToPrevious();
                loadShot();
                return;
            }
            if(pp == PickPlaneEnum.Receiver) {
                m_recNavigationWidget.goToPrevious();
                loadRec();
                return;
            }
            if(pp == PickPlaneEnum.Sparse) {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
                sparse.prior(m_inputEnsemble);
                p.traceTableWrapper().traceTable().fillEnsembleHeaders(m_inputEnsemble);
                RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble, true, true);
                RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
                handleBasemap_SparseCMPSelected(m_inputEnsemble);
                return;
            }


        } catch (Exception error) { ExceptionMonitor.add(error); }

    }


    /**
     * Routes a key press from the plot or the basemap. Checks run in a fixed order and the first
     * match returns, so a key bound to two actions performs only the earlier one. The order is
     * digits, Escape, zoom and scroll, key off, trace viewers, pick killing, pattern shifts,
     * process toggles, bin, ensemble and group navigation, and finally PickerGizmo.handleKey for
     * pick edits.
     */
    protected void handleKeyUEC(Java2D_UserEventConsumer_KeyPressed keyUEC)
    {
        try {
            PickerGizmo pg = PickerGizmo.singleton();
            EnsembleGroupManager egm = m_groupControllerWidget.groupManager();
            int groupIndex = m_groupSelectorWidget.getSelectedIndex();

            boolean mapUEC = keyUEC == m_keyBasemapUEC;
            boolean plotUEC = keyUEC == m_keyUEC;

            // Digit keys 0 to 9 pass their own value, so VK_3 passes 3 to the visibility widget.
            if(keyUEC.KeyCode >= KeyEvent.VK_0 && keyUEC.KeyCode <= KeyEvent.VK_9) {
                int index = (keyUEC.KeyCode - KeyEvent.VK_0);
                m_visibleWidget.handleKeyboard(index);
                return;
            }

            if(keyUEC.EscapePressed) {
                // Escape acts only for the plot key consumer. From the basemap it returns without
                // doing anything.
                if(plotUEC)
                    PickerGizmo.broadcastControlClick(this, m_processedEnsemble, keyUEC.PixelX);
                return;
            }

            if (pg.zoomIn(keyUEC)) {
                // Key zoom uses 0.80 to zoom in and 1.20 to zoom out, centred on the key's world
                // X. The scroll keys shift by 0.20.
                m_widget.horz_zoom(keyUEC.WorldX, .80);
                return;
            }
            if (pg.zoomOut(keyUEC)) {
                m_widget.horz_zoom(keyUEC.WorldX, 1.20);
                return;
            }
            if (pg.scrollLeft(keyUEC)) {
                m_widget.horz_shift_left(.20);
                return;
            }
            if (pg.scrollRight(keyUEC)) {
                m_widget.horz_shift_right(.20);
                return;
            }

            if(pg.keyOff(keyUEC))
                return;
            

            // Shows a copy of the nearest trace's samples, or an empty model when no trace is
            // found. Keys from the basemap do nothing here.
            if(pg.keyViewTraceSamples(keyUEC)) {
                if (plotUEC) {
                    EnsembleTrace trace = m_processedEnsemble.getNearestTrace_Pixel(keyUEC.PixelX);
                    if (trace != null)
                        m_traceSampleTable.setModel(trace.data().createExactCopy());
                    else
                        m_traceSampleTable.setModel(new DefaultTableModel());
                }
                return;
            }

            if(pg.keyViewTraceHeaders(keyUEC)) {
                if(plotUEC) {
                    EnsembleTrace trace = m_processedEnsemble.getNearestTrace_Pixel(keyUEC.PixelX);
                    if(trace != null) 
                        m_traceHeaderTable.setModel(fillTraceHeaderTable(trace));
                               
                    else
                        m_traceHeaderTable.setModel(new DefaultTableModel());
                                                
                }
                return;
            }


            // Only the standard layout has a geometry-correction widget. In other layouts this key
            // is swallowed.
            if(pg.killPicksUsingDelayTimeSolution(keyUEC)) {
                if(m_geomCorrWidget != null)
                    m_geomCorrWidget.killPicks();
                return;
            }

            if(pg.isShiftPatternUp(keyUEC)) {
                shiftPatternUp();
                return;
            }

            if(pg.isShiftPatternDown(keyUEC)) {
                shiftPatternDown();
                return;
            }

            if(pg.keyPriorCrossline(keyUEC)) {
                binNavigation(0, -1);
                return;
            }

            if(pg.keyToggleUnlockedProcesses(keyUEC)) {
                m_sequenceWorkerWidget.toggle_unlocked_processes();
                return;
            }

            if(pg.keyToggleActiveProcess(keyUEC)) {
                toggle_active_process();
                return;
            }

            if(pg.keyNextCrossline(keyUEC)) {
                binNavigation(0, 1);
                return;
            }

            if(pg.keyPriorInline(keyUEC)) {
                binNavigation(-1, 0);
                return;
            }

            if(pg.keyNextInline(keyUEC)) {
                binNavigation(1, 0);
                return;
            }

            if(pg.keyPriorEnsemble(keyUEC)) {
                priorEnsemble();
                return;
            }

            if(pg.keyNextEnsemble(keyUEC)) {
                nextEnsemble();
                return;
            }

            if(pg.keyKillCurrentShotOrReceiver(keyUEC)) {
                killCurrent();
                return;
            }


            // At the last group, next-group moves to the next gather; at the first group,
            // prior-group moves to the previous gather. The group keys therefore walk on from
            // gather to gather.
            if(pg.keyNextGroup(keyUEC)) {
                if(groupIndex >= egm.GroupList.size()-1) {
                    nextEnsemble();
                    return;
                }
                tryToSelectGroupIndex(groupIndex+1);
                return;
            }

            if(pg.keyPriorGroup(keyUEC)) {
                if(groupIndex <= 0) {
                    priorEnsemble();
                    return;
                }
                tryToSelectGroupIndex(groupIndex-1);
                return;
            }


            // The geometry-correction key freezes the basemap viewport while PickerGizmo handles
            // the key. It is unlocked and repainted afterwards.
            boolean lockedViewport = false;
            if(pg.keyGeomCorrection(keyUEC)) {
                basemapWidget().lockCurrentViewport();
                lockedViewport = true;
            }

            // PickerGizmo reports a pick edit through its return value and a polarity flip through
            // PolarityFlipped, which is cleared before the call and again after reading it. A pick
            // edit puts its timing in the label. A flip with a receiver ID of at least 1 reloads
            // the shot, and one with a shot ID of at least 1 reloads the receiver.
            pg.PolarityFlipped = false;
            if (pg.handleKey(keyUEC, m_processedEnsemble, m_inputEnsemble, m_sequence,
                    plotUEC, m_widget.transform(0), false)) {
                long start = System.currentTimeMillis();
                handlePicksModified(true, false);
                long total = System.currentTimeMillis() - start;
                m_timeLabel.setText("Total time to make picks = " + total + " ms ");
            }
            else if(pg.PolarityFlipped) {
                pg.PolarityFlipped = false;
                if(pg.PolarityRecID >= 1) {
                    loadShot();

                }
                if(pg.PolarityShotID >= 1) {
                    loadRec();
                }
            }

            if(lockedViewport) {
                basemapWidget().unlockCurrentViewport();
                basemapWidget().widget().mainWidget().repaint();
            }

        } catch (Exception error) { ExceptionMonitor.add(error); }

    }

    /**
     * Forwards to the sequence widget, which toggles its active worker.
     */
    protected void toggle_active_process()
    {
        try {
            m_sequenceWorkerWidget.toggle_active_process();

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * Moves the 2D shot pattern up in the project and reloads the shot. Any other layout, a
     * non-shot plane or a 3D project gets an error dialog instead.
     */
    protected void shiftPatternUp()
    {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            boolean okay = m_layoutMethod == LayoutMethod.Standard;
            if(okay)
                okay = okay && m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot && project.dim2D();

            if(!okay) {
                JOptionPane.showMessageDialog(null, "Only works for 2D shot gathers", "Cannot shift pattern", JOptionPane.ERROR_MESSAGE);
                return;
            }
            project.shiftPatternUp2D(m_shotID);
            loadShot();
        } catch (Exception error) { ExceptionMonitor.add(error); }

    }

    /**
     * Same checks as shiftPatternUp, but moves the 2D shot pattern down.
     */
    protected void shiftPatternDown()
    {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            boolean okay = m_layoutMethod == LayoutMethod.Standard;
            if(okay)
                okay = okay && m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot && project.dim2D();

            if(!okay) {
                JOptionPane.showMessageDialog(null, "Only works for 2D shot gathers", "Cannot shift pattern", JOptionPane.ERROR_MESSAGE);
                return;
            }
            project.shiftPatternDown2D(m_shotID);
            loadShot();
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    

    /**
     * Follows up a pick edit. When branch picks changed, or forceBranchModified is set, the
     * geometry correction is recomputed and the delay time of the current shot or receiver is
     * updated. Any change is broadcast and the basemap's delay-time plot is reloaded. If delay
     * times changed while the sequence applied a delay-time model, the gather is regrouped under a
     * temporary display lock, keeping the group; otherwise the display only repaints. emitMessage
     * broadcasts PicksChanged to other windows.
     */
    protected void handlePicksModified(boolean emitMessage, boolean forceBranchModified)
    {
        try {
            PickerGizmo pg = PickerGizmo.singleton();

            boolean repaintBasemap = false;

            boolean delayTimesModified = false;

            if(pg.BranchPicksModified || forceBranchModified) {
                long start = System.currentTimeMillis();

                Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(true, m_inputEnsemble, "FBP_User");

                long total = System.currentTimeMillis() - start;

                if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Shot) {
                    delayTimesModified = Tools_DelayTime.singleton().updateDelayTime_Shot(m_inputEnsemble, true);
                    if(delayTimesModified) {
                        int id = Tools_Ensemble.isShotEnsemble(m_inputEnsemble);
                        // When assertions are enabled, this checks that the gather still belongs
                        // to the current shot.
                        assert id == m_shotID;
                        Messenger.broadcastShotDelayTimeChanged(this, id);
                    }
                }
                if(m_pickPlaneCombo.getPickPlane() == PickPlaneEnum.Receiver) {
                    delayTimesModified = Tools_DelayTime.singleton().updateDelayTime_Rec(m_inputEnsemble, true);
                    if(delayTimesModified) {
                        int id = Tools_Ensemble.isReceiverEnsemble(m_inputEnsemble);
                        assert id == m_recID;
                        Messenger.broadcastReceiverDelayTimeChanged(this, id);
                    }
                }

                // The flag is cleared only after the delay-time update. An exception above
                // therefore leaves it set for the next edit.
                pg.BranchPicksModified = false;
                repaintBasemap = true;
            }

            // Only the standard layout creates the geometry-correction widget, so other layouts
            // skip this refresh.
            if(m_layoutMethod == LayoutMethod.Standard)
                m_geomCorrWidget.setEnsemble(m_inputEnsemble);

            if(delayTimesModified && m_sequence.wasDelayTimeModelApplied()) {
                m_widget.ApplyTemporaryLock = true;
                long start = System.currentTimeMillis();
                handleNewInputEnsemble(true);
                long total = System.currentTimeMillis() - start;
            }
            else
                m_widget.forcePaintAll();

            if(repaintBasemap)
                m_basemapWidget.reloadDelayTimePlot();

            if(emitMessage)
                Messenger.broadcast(Messenger.Message.PicksChanged, this, m_inputEnsemble);

        } catch (Exception error) { ExceptionMonitor.add(error); }
    }


    
    /**
     * Central dispatcher for events from child widgets, user-event consumers, the sequence and
     * PickerGizmo, matched by sender identity. The first match handles the event and returns.
     * Every call first resets PickerGizmo's pick name to FBP_User. A sender that matches nothing
     * reaches the pick-plane combo test at the end.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try {
            PickerGizmo pg = PickerGizmo.singleton();
            pg.PickName = "FBP_User";
            PickPlaneEnum pp = m_pickPlaneCombo.getPickPlane();

            if(sender == m_radioPlotType) {
                prepareWidget(true);
                return;
            }

            if(sender == m_selectorCombo) {
                load(true);
                return;
            }

            if(sender == m_offsetBinProfileNav) {
                loadOffsetProfile();
                return;
            }

            if(sender == m_offsetBinInlineCrosslineNav) {
                loadOffsetInlineCrossline();
                return;
            }

            // These null checks are needed because each azimuth selector exists only in its own
            // offset layout.
            if(m_offsetBinProfileNav != null && sender == m_offsetBinProfileNav.azimuthSelectorWidget()) {
                handleAzimuthWidget();
                return;
            }

            if(m_offsetBinInlineCrosslineNav != null && sender == m_offsetBinInlineCrosslineNav.azimuthSelectorWidget()) {
                handleAzimuthWidget();
                return;
            }

            if(sender == m_offsetBinNav) {
                loadOffset();
                return;
            }

            if(sender == PickerGizmo.singleton()) {
                loadUEC();
                return;
            }

            if(sender == m_traceBackgroundWidget) {
                prepareWidget(true);
                return;
            }

            // A visibility change is saved and the display is rebuilt with an unzoom.
            if(sender == m_visibleWidget) {
                saveParameters();
                prepareWidget(true);
                return;
            }

            // Navigation events cause a load only when the combo shows the matching plane.
            if(m_recNavigationWidget == sender && pp == PickPlaneEnum.Receiver) {
                loadRec();
                return;
            }

            if(m_shotNavigationWidget == sender && pp == PickPlaneEnum.Shot) {
                loadShot();
                return;
            }

            if(sender == m_keyBasemapUEC) {
                handleKeyUEC(m_keyBasemapUEC);
                return;
            }

            if(sender == m_keyUEC) {
                handleKeyUEC(m_keyUEC);
                return;
            }

            // Control points and rubber bands act only when the gesture is finished and no longer
            // dragging. A pick edit is then followed up and broadcast.
            if(sender == m_lineSegmentUEC) {
                if (m_lineSegmentUEC.Dragging)
                    return;
                if (!m_lineSegmentUEC.Finished)
                    return;
                if (pg.handleControlPoint(m_lineSegmentUEC, m_processedEnsemble, m_inputEnsemble))
                    handlePicksModified(true, false);
                return;
            }

            if(sender == m_rubberBandUEC) {
                if (m_rubberBandUEC.Dragging)
                    return;
                if (!m_rubberBandUEC.Finished)
                    return;
                if (pg.handleRubberBand(m_rubberBandUEC, m_processedEnsemble, m_inputEnsemble))
                    handlePicksModified(true, false);
                return;
            }

            // Tells the basemap which shot and receiver are nearest the cursor. The frequency view
            // gets the trace under the cursor when it follows the mouse.
            if(sender == m_mouseMoveUEC) {
                if (m_processedEnsemble == null || m_mouseMoveUEC == null) return;
                EnsembleTrace trace = m_processedEnsemble.getNearestTrace_Pixel(m_mouseMoveUEC.PixelX);
                m_basemapWidget.setMouseID(m_processedEnsemble.NearestShotID, m_processedEnsemble.NearestReceiverID);

                if(m_traceFrequencyWidget.mouseMoves()) {
                    m_traceFrequencyWidget.setTrace(trace);
                }
                return;
            }

            // The picker controls decide what the wheel does. In scroll mode it shifts the view by
            // 0.10 in the direction of the rotation. In zoom mode a negative rotation zooms in
            // with 0.80 and a positive one zooms out with 1.20, centred on the mouse X.
            if(sender == m_wheelUEC && m_pickerGizmoWidget.wheel_scroll()) {

                if(m_wheelUEC.WheelRotation > 0)
                    m_widget.horz_shift_right(.10);

                if(m_wheelUEC.WheelRotation < 0)
                    m_widget.horz_shift_left(.10);

                return;
            }

            if(sender == m_wheelUEC && m_pickerGizmoWidget.wheel_zoom()) {
                if(m_wheelUEC.WheelRotation < 0)
                    m_widget.horz_zoom(m_wheelUEC.MouseX, .80);
                if(m_wheelUEC.WheelRotation > 0)
                    m_widget.horz_zoom(m_wheelUEC.MouseX, 1.20);
                return;
            }


            if(sender == m_middleClickUEC) {
                return;
            }

            // With Control held, a left click broadcasts a control click at that pixel. Otherwise
            // PickerGizmo may edit a pick, which is then followed up and broadcast.
            if(sender == m_leftClickUEC) {
                if(m_traceFrequencyWidget.mouseMoves()) {
                    EnsembleTrace trace = m_processedEnsemble.getNearestTrace_Pixel(m_mouseMoveUEC.PixelX);
                    m_traceFrequencyWidget.setTrace(trace);

                }
                if (m_leftClickUEC.ControlDown) {
                    PickerGizmo.broadcastControlClick(this, m_processedEnsemble, m_leftClickUEC.PixelX);
                }
                else if (pg.handleButtonPressed(m_leftClickUEC, m_processedEnsemble, m_inputEnsemble, false))
                    handlePicksModified(true, false);
                return;
            }

            // Geometry-correction edits force the branch path in handlePicksModified, so delay
            // times are recomputed even when no branch picks changed.
            if(sender == m_geomCorrWidget) {
                handlePicksModified(true, true);
                return;
            }

            // Pen mode edits only while dragging, and any edit forces the branch update.
            if(sender == m_penUEC) {
                if (!m_penUEC.Dragging) return;
                if (pg.handlePenMode(m_penUEC, m_processedEnsemble, m_inputEnsemble))
                    handlePicksModified(true, true);

                return;
            }

            if(sender == m_wiggleOptionsWidget) {
                saveParameters();
                return;
            }

            if(sender == m_pickDisplayWidget) {
                saveParameters();
                prepareWidget(false);
                return;
            }

            // Saves options, then sets the draw flags and the axis type. prepareWidget(true) below
            // resets both draw flags and picks gray scale from the radio choice, so the final draw
            // mode follows its rule.
            if(sender == m_axisWidget) {
                saveParameters();

                m_widget.DrawWiggles = true;
                m_widget.DrawColor = false;

                if(m_axisWidget.isUniformSpacing()) {
                    if(m_radioPlotType.getSelectedIndex() == 0) {
                        m_widget.DrawWiggles = false;
                        m_widget.DrawColor = true;
                    }

                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
                }
                else {
                    m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), m_axisWidget.getAxisColumn());
                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
                }


                prepareWidget(true);
                return;
            }

            // Each locker change is saved and pushed straight to the display without reprocessing.
            if(sender == m_axisLockerOffset) {
                saveParameters();

                m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
                return;
            }

            if(sender == m_axisLockerTime) {
                saveParameters();

                m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
                return;
            }

            // A sequence change reprocesses the current group. When ExtraData names the
            // shot-correlation picker, the shot is reloaded instead, because that worker decides
            // whether loadShot mixes shots and how many. A message from a worker may start a batch
            // run.
            if(sender == m_sequence) {
                if (m_sequence.MessageData.SequenceModified) {
                    // Is this modification being caused by the omega shot correlation picker?
                    boolean bShotCorrPickerTurnedOnOrOff = false;
                    if (m_sequence.MessageData.ExtraData != null &&
                        m_sequence.MessageData.ExtraData.equals("EnsembleWorker_shot_correl_fb_pick")) {
                        bShotCorrPickerTurnedOnOrOff = true;
                    }
                    if (bShotCorrPickerTurnedOnOrOff) {
                        loadShot();
                    } else {
                        processGroupEnsemble(false);
                    }
                }

                if(m_sequence.MessageData.MessageFromWorker)
                    tryToLaunchBatchPicker(data);

                return;
            }

            // After a grouping option changes, the selector is refilled from the group manager
            // without keeping the selection, and group 0 is shown.
            if(sender == m_groupControllerWidget) {
                saveParameters();
                m_groupSelectorWidget.prep(m_groupControllerWidget.groupManager(), false);
                tryToSelectGroupIndex(0);
                return;
            }

            if(sender == m_groupSelectorWidget) {
                saveParameters();
                tryToSelectGroupIndex(m_groupSelectorWidget.getSelectedIndex());
                return;
            }

            // The pick-plane combo is the last sender tested. A change retargets the widgets,
            // blanks the display, and reloads from the selector, receivers included.
            if(sender != m_pickPlaneCombo)
                return;

            setPickPlane(true);
            load(true);
        } catch (Exception error) { ExceptionMonitor.add(error); }

    }


    /**
     * Receives the trace under the cursor on mouse moves and left clicks whenever its mouseMoves()
     * is true.
     */
    protected TraceFrequencyWidget m_traceFrequencyWidget;

    /**
     * Right-hand viewers, filled by the ViewTraceHeaders and ViewTraceData hot keys for the trace
     * nearest the cursor.
     */
    protected JTable m_traceHeaderTable = new JTable();
    protected JTable m_traceSampleTable = new JTable();

    protected PickerGizmoWidget m_pickerGizmoWidget;

    /**
     * Builds a three-column table of dictionary table name, column name and value, with one row
     * per entry of the processed gather's header dictionary. Row n reads the trace's header value
     * at index n, so the header values must follow the dictionary order. Returns null if building
     * fails.
     */
    protected AbstractTableModel fillTraceHeaderTable(EnsembleTrace trace)
    {
        try {
            EnsembleHeaderDictionary dict = m_processedEnsemble.dictionary();

            Table_Memory table = new Table_Memory();
            table.setName("Header");
            int indexTableName = table.column_append("Table", DataType.Text);
            int indexTableColumn = table.column_append("Column", DataType.Text);
            int indexTableValue = table.column_append("Value", DataType.Double);

            for (int n = 0; n < dict.size(); n++) {
                String tableName = dict.getEntry(n).Table;
                String columnName = dict.getEntry(n).Column;
               
                table.row_increment();
                table.putString(n, indexTableName, tableName);
                table.putString(n, indexTableColumn, columnName);

                
                double value = trace.header().getDouble(n);
                table.putDouble(n, indexTableValue, value);
              
            }

            Table_SimpleModel model = new Table_SimpleModel(table);
            return model;

        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }


}
