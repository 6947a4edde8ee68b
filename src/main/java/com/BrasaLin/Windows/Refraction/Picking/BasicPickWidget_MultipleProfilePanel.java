/*
 * Builds a picking panel that shows a fixed number of seismic ensemble slots (m_maxPlots, six)
 * stacked in one display. Cards beside the display hold the profile selector, basemap, processing
 * sequences, display options, axis locks and picker controls. Each slot is loaded from the profile
 * chosen for it in the profile selector and keeps three ensembles: its raw input, a scratch copy
 * that runs through the shared sequence and then the slot's own sequence, and the processed result
 * shown in the display. Control events reach handleGenericObjectListener, which uses the sender to
 * reload (handleProfileWidget), reprocess (processEnsemble) or only re-prepare (prepareAllWidgets)
 * the visible slots. Pick edits go through the PickerGizmo singleton and are broadcast with
 * Messenger, and handleMessenger copies the changed picks into the slots before reprocessing.
 * setWidgetNumber binds the panel to its option and sequence files and needs the widgets built by
 * the constructor.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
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
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Child widgets, plot event consumers and sequences all report to the one
 * handleGenericObjectListener method, which tells them apart by comparing the sender reference
 * with the fields below.
 */
public class BasicPickWidget_MultipleProfilePanel extends JSplitPane
        implements INumberedWidget, ActionListener, GenericObjectListener.Listener, ItemListener,
        PickerBasemapWidget.Listener, Java2D_VertStackedEnsembleDisplayWidget.Listener, Messenger.Listener,
        PopupMenuButton.Listener, Action_Sequence.Listener, ISaveableFrame, ListSelectionListener
{
    /**
     * Slot colors by index. The constructor fills entries 0 to 5 and copies them into 6 to 11 with
     * n % 6, so slot 8 gets entry 2, (128,128,255).
     */
    protected Color[] m_colors = new Color[12];
    /**
     * Same red, green and blue as m_colors but with alpha 128, built in the constructor with one
     * entry per color.
     */
    protected Color[] m_dotColor;
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    /**
     * Tells prepareWidget how to finish. DoNothing only loads data into the display, JustRepaint
     * forces a full repaint, and Unzoom reloads the wiggle paintables and resets the zoom.
     */
    protected enum PrepActionEnum {DoNothing, JustRepaint, Unzoom}

    /**
     * State for one slot. InputEnsemble holds the traces loaded for the slot, InputEnsemble_Copy
     * is the scratch ensemble the sequences run on, and ProcessedEnsemble is what the display
     * shows, so rerunning a sequence starts again from the loaded traces.
     */
    protected class PlotData
    {
        /**
         * Shot marked for this slot in the basemap underlay, -9999 until set.
         */
        public int ShotID = -9999;
        public Ensemble InputEnsemble = new Ensemble();
        public Ensemble InputEnsemble_Copy = new Ensemble();
        public Ensemble ProcessedEnsemble = new Ensemble();
        /**
         * Attached by loadUEC in place of LeftClickUEC when the picker's left click action is one
         * of the control point modes.
         */
        public Java2D_UserEventConsumer_MultiLineSegments LineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();
        public Java2D_UserEventConsumer_MultiLineSegments RubberBandUEC = new Java2D_UserEventConsumer_MultiLineSegments(
                true);
        public Java2D_UserEventConsumer_KeyPressed KeyUEC = new Java2D_UserEventConsumer_KeyPressed();
        public Java2D_UserEventConsumer_ButtonPressed LeftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(
                MouseEvent.BUTTON1);
        public Java2D_UserEventConsumer_MouseMove MouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
        public Java2D_UserEventConsumer_ButtonPressed MiddleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(
                MouseEvent.BUTTON2);
        /**
         * Per-slot sequence editor and its sequence, which processEnsemble runs after the shared
         * m_sequence.
         */
        public Sequence_MainWidget WorkerWidget;
        public EnsembleWorker_Sequence Sequence;
    }

    /**
     * Slot count. It sizes the plot data list, the stacked display, the profile selector, the
     * per-slot sequence tabs and the color loops.
     */
    protected int m_maxPlots = 6;
    /**
     * Number of leading slots shown and processed. Loops read slots 0 to m_numVisible-1 from
     * m_plotDataList, so the value has to stay between 1 and m_maxPlots. plotLayout sets it from
     * the plot count combo.
     */
    protected int m_numVisible = 3;
    protected ArrayList<PlotData> m_plotDataList = new ArrayList<>();
    /**
     * Key consumer attached to the basemap. Its events reach handleKeyUEC with plotIndex -9999,
     * which marks the key as not belonging to any slot.
     */
    protected Java2D_UserEventConsumer_KeyPressed m_keyBasemapUEC = new Java2D_UserEventConsumer_KeyPressed();
    /**
     * Combos owned by the profile selector. Any item change reruns plotLayout, and setWidgetNumber
     * binds them to saved options.
     */
    protected JComboBox<String> m_comboNumPlots, m_comboNumHeaders, m_comboNumHeaderPlot;
    protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
    protected PickerBasemapWidget m_basemapWidget;
    protected Sequence_MainWidget m_workerWidget;
    protected PickDisplayWidget m_pickDisplayWidget;
    protected EnsembleVisibleTraceSelectionWidget m_visibleWidget;
    protected EnsembleAxisSelectionWidget m_axisWidget;
    protected ProfileSelectorWidget m_profileWidget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected TraceBackgroundWidget m_traceBackgroundWidget;
    /**
     * Shared sequence. processEnsemble runs it on every slot before the slot's own sequence, and
     * handleKeyUEC passes it to the gizmo.
     */
    protected EnsembleWorker_Sequence m_sequence;
    protected Java2D_AxisLocker m_axisLockerOffset, m_axisLockerTime;
    protected PickerGizmoWidget m_pickerGizmoWidget;
    protected BitmapCardWidget m_rightBitmapCardWidget = new BitmapCardWidget();
    /**
     * Options read in setWidgetNumber. The child widgets use this tree as their parent tree, and
     * saveParameters writes through them.
     */
    protected ParameterTree m_parameters = new ParameterTree();
    protected String m_paramFileName;
    protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();


    /**
     * Fully qualified class name returned as the tab name.
     */
    @Override
    public String TAB_NAME()
    {
        return "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_MultipleProfilePanel";
    }

    @Override
    public String TAB_LABEL()
    {
        return "MultiProfilePicker";
    }

    @Override
    public String TAB_DESCRIPTION()
    {
        return "MultiProfilePicker";
    }

    public boolean TAB_UNIQUE()
    {
        return false;
    }

    /**
     * Calls actionPerformed every 5000 ms once the constructor starts it.
     */
    protected Timer m_timer = new Timer(5000, this);

    /**
     * Order matters here. The slots are created first because createLeft attaches a sequence
     * editor to each one. createLeft runs before createRightParent because createRightPlot hands
     * m_wiggleOptionsWidget to the display. plotLayout and loadUEC come last because they need
     * both the combos and m_widget.
     */
    public BasicPickWidget_MultipleProfilePanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            try
            {
                m_colors[0] = new Color(255, 128, 128);
                m_colors[1] = new Color(128, 255, 128);
                m_colors[2] = new Color(128, 128, 255);
                m_colors[3] = new Color(255, 255, 128);
                m_colors[4] = new Color(255, 128, 255);
                m_colors[5] = new Color(128, 255, 255);
                // Entries past the six base colors reuse them in order, so every one of the twelve
                // entries is non-null.
                for (int n = 6; n < m_colors.length; n++)
                {
                    m_colors[n] = m_colors[n % 6];
                }

                m_dotColor = new Color[m_colors.length];
                for (int n = 0; n < m_colors.length; n++)
                {
                    Color c = m_colors[n];
                    m_dotColor[n] = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
                }
            } catch (Exception ec)
            {
                ec.printStackTrace();
            }


            // Each slot subscribes to its own six consumers now, and loadUEC later attaches them
            // to the display.
            for (int n = 0; n < m_maxPlots; n++)
            {
                PlotData pd = new PlotData();
                pd.KeyUEC.addListener(this);
                pd.LeftClickUEC.addListener(this);
                pd.LineSegmentUEC.addListener(this);
                pd.MiddleClickUEC.addListener(this);
                pd.MouseMoveUEC.addListener(this);
                pd.RubberBandUEC.addListener(this);
                m_plotDataList.add(pd);
            }

            setLeftComponent(createLeft());
            setRightComponent(createRightParent());
            // The profile selector gets one color per slot, matching the time axis colors and
            // sequence tab labels.
            m_profileWidget.setNumberOfProfiles(m_maxPlots);

            for (int n = 0; n < m_maxPlots; n++)
            {
                m_profileWidget.setProfileColor(n, m_colors[n]);
            }

            m_profileWidget.reloadPlot();
            setOneTouchExpandable(true);
            Messenger.singleton().addListener(this);
            // Any PickerGizmo event reaches handleGenericObjectListener and reruns loadUEC.
            PickerGizmo.singleton().listener().addListener(this);
            plotLayout();
            loadUEC();
            // Azimuth selector changes reach handleGenericObjectListener, which re-prepares the
            // visible slots.
            m_profileWidget.azimuthSelectorWidget().listener().addListener(this);
            m_timer.start();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Wraps the plot and the right card widget in a second split pane. On failure it logs the
     * error and returns null.
     */
    protected JComponent createRightParent()
    {
        try
        {
            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(createRightPlot());
            splitter.setRightComponent(createRightRight());
            splitter.setOneTouchExpandable(true);
            // A resize weight of 1 gives all extra width to the plot side, so the control cards
            // keep their size.
            splitter.setResizeWeight(1);
            return splitter;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createRightPlot()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // One display holding m_maxPlots stacked slots. setVisibleCount shows only the first
            // m_numVisible of them.
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(m_maxPlots);
            m_widget.setVisibleCount(m_numVisible);
            // Slot 0 starts with one header plot, and plotLayout later sets the count for each
            // visible slot from the combo.
            m_widget.setHeaderPlotVisibleCount(0, 1);
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            main.addComponent(m_widget, 10);

            for (int n = 0; n < m_maxPlots; n++)
            {
                // For the six slots n % 10 equals n, so each time axis uses its own slot color.
                m_widget.setTimeAxisColor(n, m_colors[n % 10]);
            }

            // Paint events come back through handleEnsembleWidgetPaintEvent, which refreshes the
            // basemap underlay.
            m_widget.addListener(this);

            return main;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected JComponent createRightRight()
    {
        try
        {
            m_rightBitmapCardWidget.setPreferredSize(new Dimension(200, 500));
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // Both lockers report to handleGenericObjectListener, which passes their locked flag
            // and min and max to the display.
            m_axisLockerOffset = new Java2D_AxisLocker("Horizontal lock", "Lock axis ");
            m_axisLockerOffset.listener().addListener(this);
            m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
            m_axisLockerTime.listener().addListener(this);
            m_axisLockerTime.setRange(-400, 500);
            main.addComponent(m_axisLockerOffset, 0);
            main.addComponent(m_axisLockerTime, 0);
            main.addStretch(10);

            Tools_FontChanger.changeSizeOfFont(main, -1, null, true);

            m_pickerGizmoWidget = new PickerGizmoWidget();

            // The right cards switch between the axis lock panel and the picker gizmo controls.
            m_rightBitmapCardWidget.addComponent(BitmapEnum.TaskList, main, "Axis locks ");
            m_rightBitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Picker controls");

            return m_rightBitmapCardWidget;

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Guard read by valueChanged. Once it is true, later list selection events return at once.
     */
    protected boolean m_ignoreEvent = false;

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if (m_ignoreEvent)
            {
                return;
            }


            m_ignoreEvent = true;


        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Puts the basemap panel straight into the left card widget, and keys pressed there are routed
     * through m_keyBasemapUEC. On failure it logs and returns null.
     */
    protected JComponent createBasemap()
    {
        try
        {
            LinearLayoutWidget baseMap = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            m_basemapWidget = new PickerBasemapWidget(this);
            baseMap.addComponent(m_basemapWidget, 10);
            m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, baseMap, "Basemap");
            m_keyBasemapUEC.addListener(this);
            m_basemapWidget.setKeyPressedUEC(m_keyBasemapUEC);
            return baseMap;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Tab 0 holds the shared sequence, and tabs 1 to m_maxPlots hold the per-slot sequences.
     */
    protected JTabbedPane m_sequenceTabs = new JTabbedPane();

    /**
     * Builds the left card widget. It reads the slot list, so it must run after the slots exist.
     * It creates the profile selector combos, the sequences and the option widgets that
     * createRightPlot, plotLayout and prepareWidget use later.
     */
    protected JComponent createLeft()
    {
        try
        {
            m_profileWidget = new ProfileSelectorWidget(true, this, m_maxPlots);
            m_bitmapCardWidget.addComponent(BitmapEnum.Profile, m_profileWidget, "Profile selection");
            m_comboNumPlots = m_profileWidget.comboNumPlots();
            m_comboNumHeaders = m_profileWidget.comboNumHeaders();
            m_comboNumHeaderPlot = m_profileWidget.comboNumHeaderPlot();
            m_comboNumPlots.addItemListener(this);
            m_comboNumHeaders.addItemListener(this);
            m_comboNumHeaderPlot.addItemListener(this);
            createBasemap();

            m_workerWidget = new Sequence_MainWidget("MultiPicker",
                    EnsembleWorker_Sequence.SequenceType.Interactive);
            m_sequence = m_workerWidget.sequence();
            m_sequence.addListener(this);
            m_sequenceTabs.addTab("Shared", m_workerWidget);

            // Slot n gets the sequence name MultiPicker_<n+1> and a tab titled "# <n+1>". For
            // example slot 2 becomes tab index 3, "# 3", with its label drawn in m_colors[2].
            for (int n = 0; n < m_maxPlots; n++)
            {
                PlotData pd = m_plotDataList.get(n);
                pd.WorkerWidget = new Sequence_MainWidget("MultiPicker_" + Integer.toString(n + 1),
                        EnsembleWorker_Sequence.SequenceType.Interactive);
                String s = "# " + Integer.toString(n + 1);
                m_sequenceTabs.addTab(s, pd.WorkerWidget);
                pd.Sequence = pd.WorkerWidget.sequence();
                pd.Sequence.addListener(this);
                JLabel lbl = new JLabel(s);
                lbl.setForeground(m_colors[n]);
                // The tab index is offset by one because the shared sequence tab sits at index 0.
                m_sequenceTabs.setTabComponentAt(n + 1, lbl);
            }


            m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_sequenceTabs, "Ensemble processing sequence");

            m_axisWidget = new EnsembleAxisSelectionWidget();
            m_axisWidget.listener().addListener(this);
            // The axis selection widget starts on the shot pick plane.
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

            m_pickDisplayWidget = new PickDisplayWidget();
            m_pickDisplayWidget.getListenerController().addListener(this);

            disp.addComponent(m_wiggleOptionsWidget, 0);
            disp.addComponent(m_traceBackgroundWidget, 0);
            disp.addComponent(m_pickDisplayWidget, 10);

            m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, disp, "Wiggle display options");

            return m_bitmapCardWidget;

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Applies the combo choices to the display. Combo index 0 shows one plot, so index 2 shows
     * three. The header plot count is set for each visible slot and the text header row count for
     * the display, then placeWidgets lays them out again. No data is reloaded or reprocessed.
     */
    protected void plotLayout()
    {
        try
        {
            m_numVisible = 1 + m_comboNumPlots.getSelectedIndex();
            m_widget.setVisibleCount(m_numVisible);
            int numTextHeaders = m_comboNumHeaders.getSelectedIndex();
            int numPlotHeaders = m_comboNumHeaderPlot.getSelectedIndex();

            for (int n = 0; n < m_numVisible; n++)
            {
                m_widget.setHeaderPlotVisibleCount(n, numPlotHeaders);
                m_widget.HeaderTextRowCount = numTextHeaders;
            }

            m_widget.placeWidgets();
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Handles a key from slot plotIndex, or from the basemap when plotIndex is -9999. Checks run
     * in order and the first match returns: Escape, key off, prior or next ensemble, next or prior
     * group, then the gizmo's general handleKey.
     */
    protected void handleKeyUEC(Java2D_UserEventConsumer_KeyPressed keyUEC, int plotIndex)
    {
        try
        {
            PickerGizmo pg = PickerGizmo.singleton();
            boolean mapUEC = (keyUEC == m_keyBasemapUEC);
            boolean plotUEC = plotIndex >= 0;
            PlotData pd = null;

            if (plotIndex >= 0)
            {
                pd = m_plotDataList.get(plotIndex);
            }

            // Escape from a plot broadcasts a control click at the key's pixel x. Escape on the
            // basemap ends here with no action.
            if (keyUEC.EscapePressed)
            {
                if (plotUEC)
                {
                    PickerGizmo.broadcastControlClick(this, pd.ProcessedEnsemble, keyUEC.PixelX);
                }

                return;
            }

            if (pg.keyOff(keyUEC))
            {
                return;
            }

            // Ensemble and group stepping both move the profile selector's offset bin one step
            // back or forward.
            if (pg.keyPriorEnsemble(keyUEC))
            {
                m_profileWidget.priorOffsetBin();
                return;
            }

            if (pg.keyNextEnsemble(keyUEC))
            {
                m_profileWidget.nextOffsetBin();
                return;
            }

            if (pg.keyNextGroup(keyUEC))
            {
                m_profileWidget.nextOffsetBin();
                return;
            }

            if (pg.keyPriorGroup(keyUEC))
            {
                m_profileWidget.priorOffsetBin();
                return;
            }


            boolean lockedViewport = false;

            // The geometry correction key holds the basemap viewport fixed while the key is
            // handled, then releases it and repaints.
            if (pg.keyGeomCorrection(keyUEC))
            {
                m_basemapWidget.lockCurrentViewport();
                lockedViewport = true;
            }

            // pd is null for basemap keys (plotIndex -9999), so handleKey runs only for keys
            // pressed in a plot. The display transform is taken from the plot that had the key.
            if (pd != null)
            {
                // The gizmo gets the shared sequence, not the slot's own, and the slot's display
                // transform. A true result means the picks changed and triggers a broadcast.
                if (pg.handleKey(keyUEC, pd.ProcessedEnsemble, pd.InputEnsemble, m_sequence,
                        plotUEC, m_widget.transform(plotIndex), false))
                {
                    handlePicksModified(plotIndex, true, false);
                }
            }

            if (lockedViewport)
            {
                m_basemapWidget.unlockCurrentViewport();
                m_basemapWidget.widget().mainWidget().repaint();
            }

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * When emitMessage is set, broadcasts PicksChanged with the slot's input ensemble.
     * handleMessenger, registered in the constructor, handles that message by copying FBP_User
     * values into the slots.
     */
    protected void handlePicksModified(int plotIndex, boolean emitMessage, boolean forceBranchModified)
    {
        try
        {
            PickerGizmo pg = PickerGizmo.singleton();
            PlotData pd = m_plotDataList.get(plotIndex);
            boolean repaintBasemap = false;
            boolean delayTimesModified = false;

            if (repaintBasemap)
            {
                m_basemapWidget.reloadDelayTimePlot();
            }

            if (emitMessage)
            {
                Messenger.broadcast(Messenger.Message.PicksChanged, this, pd.InputEnsemble);
            }

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    /**
     * Re-prepares the visible slots without rerunning any sequence. Only the last slot does the
     * display-wide unzoom, after all earlier slots hold their ensembles. With one visible slot the
     * loop is skipped and slot 0 unzooms.
     */
    protected void prepareAllWidgets()
    {
        try
        {
            for (int n = 0; n < m_numVisible - 1; n++)
            {
                prepareWidget(n, PrepActionEnum.DoNothing);
            }

            prepareWidget(m_numVisible - 1, PrepActionEnum.Unzoom);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reloads every visible slot from the profile selected for it at the current offset bin, then
     * reprocesses it.
     */
    protected void handleProfileWidget()
    {
        try
        {
            int binIndex = m_profileWidget.getMultiPanelOffsetBinIndex();
            boolean twoBins = m_profileWidget.getMultiPanelLoadTwoOffsetBins();

            for (int n = 0; n < m_numVisible; n++)
            {
                PlotData pd = m_plotDataList.get(n);
                // The input is cleared first, so a slot with no profile stays empty and
                // processEnsemble gives it an empty processed ensemble.
                pd.InputEnsemble.clearTraces(false);


                SeismicProfile profile = m_profileWidget.getMultiPanelProfile(n);

                if (profile != null)
                {
                    profile.offsetGathers().populateEnsemble(binIndex, pd.InputEnsemble, false, false);

                    // With two bins the next bin is appended, so bin 4 loads bins 4 and 5 into one
                    // ensemble.
                    if (twoBins)
                    {
                        profile.offsetGathers().populateEnsemble(binIndex + 1, pd.InputEnsemble, false, false);
                    }

                    // Trace headers come from the project trace table, then geometry headers are
                    // prepared and the project's input processor runs, all on the input ensemble
                    // before any sequence.
                    RefractionStaticsProject.singleton().traceTableWrapper().traceTable().populateEnsembleUsingTraceIndex(pd.InputEnsemble);
                    RefractionStaticsProject.singleton().prepGeometryHeaders(pd.InputEnsemble, true, true);
                    RefractionStaticsProject.singleton().inputDataProcessor_Run(pd.InputEnsemble);
                }

                // Only the last visible slot unzooms, so the display resets once after all slots
                // are loaded.
                if (n == m_numVisible - 1)
                {
                    processEnsemble(n, PrepActionEnum.Unzoom);
                } else
                {
                    processEnsemble(n, PrepActionEnum.DoNothing);
                }

            }
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Single entry point for generic events, where the sender reference chooses the branch.
     * Per-slot consumers and sequences are matched first, then the gizmo, the basemap key
     * consumer, the shared sequence and the option widgets.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // An azimuth change only re-prepares the slots, since prepareWidget applies the
            // azimuth selector to each processed ensemble.
            if (sender == m_profileWidget.azimuthSelectorWidget())
            {
                prepareAllWidgets();
                return;
            }

            if (sender == m_profileWidget)
            {
                handleProfileWidget();
                return;
            }

            PickerGizmo pg = PickerGizmo.singleton();

            // Sets the gizmo pick name to FBP_User, the same header name that handleMessenger
            // copies between slots.
            pg.PickName = "FBP_User";

            // Only visible slots are matched here. Events from a hidden slot's consumers fall
            // through to the checks below.
            for (int n = 0; n < m_numVisible; n++)
            {
                PlotData pd = m_plotDataList.get(n);

                if (pd.KeyUEC == sender)
                {
                    handleKeyUEC(pd.KeyUEC, n);
                    return;
                } else if (sender == pd.LineSegmentUEC)
                {
                    // Line segment and rubber band edits are applied only once the gesture is
                    // finished and no drag is in progress.
                    if (pd.LineSegmentUEC.Dragging)
                    {
                        return;
                    }

                    if (!pd.LineSegmentUEC.Finished)
                    {
                        return;
                    }

                    if (pg.handleControlPoint(pd.LineSegmentUEC, pd.ProcessedEnsemble, pd.InputEnsemble))
                    {
                        handlePicksModified(n, true, false);
                    }

                    return;
                } else if (sender == pd.RubberBandUEC)
                {
                    if (pd.RubberBandUEC.Dragging)
                    {
                        return;
                    }

                    if (!pd.RubberBandUEC.Finished)
                    {
                        return;
                    }

                    if (pg.handleRubberBand(pd.RubberBandUEC, pd.ProcessedEnsemble, pd.InputEnsemble))
                    {
                        handlePicksModified(n, true, false);
                    }

                    return;
                } else if (sender == pd.Sequence)
                {
                    // A change in a slot's own sequence reprocesses only that slot, with a
                    // repaint.
                    if (pd.Sequence.MessageData.SequenceModified)
                    {
                        processEnsemble(n, PrepActionEnum.JustRepaint);
                    }
                }
            }

            if (sender == PickerGizmo.singleton())
            {
                loadUEC();
                return;
            }

            // A key pressed on the basemap is handled with the -9999 index, so no slot is used.
            if (sender == m_keyBasemapUEC)
            {
                handleKeyUEC(m_keyBasemapUEC, -9999);
                return;
            }

            for (int n = 0; n < m_maxPlots; n++)
            {
            }

            // The shared sequence feeds every slot, so all visible slots are reprocessed and the
            // last one repaints the display.
            if (sender == m_sequence)
            {
                if (m_sequence.MessageData.SequenceModified)
                {
                    for (int n = 0; n < m_numVisible - 1; n++)
                    {
                        processEnsemble(n, PrepActionEnum.DoNothing);
                    }

                    processEnsemble(m_numVisible - 1, PrepActionEnum.JustRepaint);
                }

                if (m_sequence.MessageData.MessageFromWorker)
                {
                    return;
                }

                return;
            } else if (sender == m_axisWidget)
            {
                // Uniform spacing plots against the Trace table's TempAxisValue column, which
                // prepareWidget fills after sorting. Otherwise the table and column chosen in the
                // axis widget are used.
                if (m_axisWidget.isUniformSpacing())
                {
                    m_widget.setAxisTableColumn("Trace", "TempAxisValue");
                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
                } else
                {
                    m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), m_axisWidget.getAxisColumn());
                    m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
                }

                prepareAllWidgets();
                return;

            } else if (sender == m_axisLockerOffset)
            {
                m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(),
                        m_axisLockerOffset.max());
                return;
            } else if (sender == m_axisLockerTime)
            {
                m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(),
                        m_axisLockerTime.max());
                return;
            } else if (sender == m_visibleWidget)
            {
                prepareAllWidgets();
                return;
            } else if (sender == m_traceBackgroundWidget)
            {
                prepareAllWidgets();
                return;
            } else if (sender == m_wiggleOptionsWidget)
            {
                // Display option changes are saved right away, before the slots are re-prepared.
                saveParameters();
                prepareAllWidgets();
                return;
            } else if (sender == m_pickDisplayWidget)
            {
                saveParameters();
                prepareAllWidgets();
                return;
            }

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Saves the options when the panel is garbage collected.
     */
    @Override
    protected void finalize()
    {
        try
        {
            saveParameters();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected int m_widgetNumber = 1;

    @Override
    public int getWidgetNumber()
    {
        return m_widgetNumber;
    }

    /**
     * Ties the panel to its files. For number 2 the options file is
     * <guiOptionsPath>/MultiOffsetPanelPicker2Options.xml, the shared sequence is
     * MultiOffsetPanelPicker2.SequenceXML and slot 1's sequence is
     * MultiOffsetPanelPicker2_1.SequenceXML, so each number has its own files. It wires the combos
     * and child widgets built in the constructor, so it must run after construction.
     */
    @Override
    public void setWidgetNumber(int number)
    {
        m_widgetNumber = number;

        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            String pickerType = "MultiOffsetPanelPicker";
            String root = p.guiOptionsPath() + "/" + pickerType + Integer.toString(m_widgetNumber);
            m_paramFileName = root + "Options.xml";
            m_parameters.read(m_paramFileName);
            // The combos are bound to entries of the MainWindowOptions subtree.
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

            String sfn = root + ".SequenceXML";
            m_workerWidget.setFileName(sfn);

            for (int n = 0; n < m_maxPlots; n++)
            {
                PlotData pd = m_plotDataList.get(n);
                String fn = root + "_" + Integer.toString(n + 1) + ".SequenceXML";
                pd.WorkerWidget.setFileName(fn);
            }

            // The saved locks and axis choice are pushed to the display the same way
            // handleGenericObjectListener does for live changes.
            m_widget.setAxisLocked_X(m_axisLockerOffset.locked(), m_axisLockerOffset.min(), m_axisLockerOffset.max());
            m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
            m_widget.setParameterTree(m_parameters.ParameterTree_get("Display"));

            if (m_axisWidget.isUniformSpacing())
            {
                m_widget.setAxisTableColumn("Trace", "TempAxisValue");
                m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);

            } else
            {
                m_widget.setAxisTableColumn(m_axisWidget.getAxisTable(), m_axisWidget.getAxisColumn());
                m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
            }


        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Asks the combo manager and each child widget bound in setWidgetNumber to save its values.
     * Each call sits inside one try, so a failure stops the widgets after it.
     */
    public void saveParameters()
    {
        try
        {
            m_paramManager.saveParameters();
            m_axisWidget.saveParameters();
            m_wiggleOptionsWidget.saveParameters();
            m_axisLockerOffset.saveParameters();
            m_axisLockerTime.saveParameters();
            m_visibleWidget.saveParameters();
            m_traceBackgroundWidget.saveParameters();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Column used for autopick suggestions, empty by default.
     */
    protected String m_autoPickColumnName = "";

    /**
     * Passes the column to autopickSuggestion only when it is non-null and non-empty. Null and
     * empty both return without a suggestion.
     */
    @Override
    public void handleActionSequenceFinished(Action_Sequence sender)
    {
        try
        {
            if (m_autoPickColumnName == null)
            {
                return;
            }

            if (m_autoPickColumnName.isEmpty())
            {
                return;
            }

            RefractionProjectSuggestions.singleton().autopickSuggestion(m_autoPickColumnName);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handlePopupMenuButton(PopupMenuButton button, String text)
    {

    }

    /**
     * Reacts only to PicksChanged, whose data is an Ensemble. FBP_User values are copied into
     * every slot, visible or not, using the Trace and FBP_User header names. If no slot takes a
     * value the method returns without reprocessing. Otherwise the visible slots are reprocessed
     * and the last one repaints.
     */
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            if (message == Messenger.Message.OffsetBinSizeChanged)
            {

            }

            if (message != Messenger.Message.PicksChanged)
            {
                return;
            }

            Ensemble ensemble = (Ensemble) data;
            boolean modified = false;

            for (int n = 0; n < m_maxPlots; n++)
            {
                PlotData pd = m_plotDataList.get(n);
                int numMod = Tools_Ensemble.copyHeaderValue(ensemble, pd.InputEnsemble, "Trace", "FBP_User");
                // numMod counts the values copied into this slot, and any positive count marks a
                // change.
                modified = (modified || numMod > 0);
            }

            if (!modified)
            {
                return;
            }

            for (int n = 0; n < m_numVisible; n++)
            {
                PlotData pd = m_plotDataList.get(n);

                if (n == m_numVisible - 1)
                {
                    processEnsemble(n, PrepActionEnum.JustRepaint);
                } else
                {
                    processEnsemble(n, PrepActionEnum.DoNothing);
                }
            }


        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reacts only to a painted image on slot 0, so the basemap underlay is rebuilt once per
     * repaint and not once per slot. Each visible slot's ShotID is marked in its slot color,
     * replacing the previous underlays.
     */
    @Override
    public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget widget,
                                               int widgetIndex, boolean imagePainted)
    {
        try
        {
            if (imagePainted && widgetIndex == 0)
            {
                Java2D_Paintable_SelectedEntries p = new Java2D_Paintable_SelectedEntries("Shot");

                for (int n = 0; n < m_numVisible; n++)
                {
                    PlotData pd = m_plotDataList.get(n);
                    p.add(pd.ShotID, m_colors[n]);
                }

                m_basemapWidget.clearUnderlayList();
                m_basemapWidget.addUnderlay(p, -9999);
                m_basemapWidget.reloadPlot(false);
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Loads a slot's processed ensemble into the display and the option widgets without running
     * any sequence. An out-of-range index or a running job returns with no change.
     */
    protected void prepareWidget(int index, PrepActionEnum action)
    {
        try
        {
            if (index < 0 || index >= m_numVisible)
            {
                return;
            }

            PlotData pd = m_plotDataList.get(index);

            if (SharedApplicationData.JobRunning)
            {
                return;
            }

            // Azimuth, pick display, visible trace and background settings are applied to the
            // processed ensemble before its axis values are built.
            m_profileWidget.azimuthSelectorWidget().prepEnsemble(pd.ProcessedEnsemble, true);

            if (pd.ProcessedEnsemble != null)
            {
                m_pickDisplayWidget.prepEnsemble(pd.ProcessedEnsemble);
            }

            m_widget.setEnsemble(index, pd.ProcessedEnsemble);
            m_visibleWidget.setVisibleTraces(pd.ProcessedEnsemble);
            m_traceBackgroundWidget.setBackground(pd.ProcessedEnsemble);

            // With uniform spacing the ensemble is sorted before prepTempAxisValue runs.
            if (m_axisWidget.isUniformSpacing())
            {
                m_axisWidget.sortEnsemble(pd.ProcessedEnsemble);
            }

            Tools_Ensemble.prepTempAxisValue(pd.ProcessedEnsemble);

            // Unzoom and JustRepaint act on the whole display, which is why callers pass them only
            // for the last visible slot.
            if (action == PrepActionEnum.Unzoom)
            {
                m_widget.clearAndLoadWigglePaintables();
                m_widget.unzoom();
            } else if (action == PrepActionEnum.JustRepaint)
            {
                m_widget.forcePaintAll();
            } else if (action == PrepActionEnum.DoNothing)
            {
            }

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reruns the shared and per-slot sequences for one slot, then hands the result to
     * prepareWidget. It uses the same index range and running-job checks as prepareWidget.
     */
    protected void processEnsemble(int index, PrepActionEnum action)
    {
        try
        {
            if (index < 0 || index >= m_numVisible)
            {
                return;
            }

            PlotData pd = m_plotDataList.get(index);

            if (SharedApplicationData.JobRunning)
            {
                return;
            }

            // Kill flags are reset on the input before it is copied, so each run starts from
            // unkilled traces. The copy's required list is cleared before the sequences see it.
            pd.InputEnsemble.resetAllKillFlags();
            pd.InputEnsemble.copyToOtherEnsemble(pd.InputEnsemble_Copy);
            pd.InputEnsemble_Copy.pickPlotData().clearRequiredList();

            // With no traces both sequences are skipped, and ProcessedEnsemble is replaced by an
            // empty ensemble.
            if (pd.InputEnsemble_Copy.traceCount() > 0)
            {
                // The shared sequence runs first, then the plot's own sequence
                pd.ProcessedEnsemble = m_sequence.work(pd.InputEnsemble_Copy);
                pd.ProcessedEnsemble = pd.Sequence.work(pd.ProcessedEnsemble);
            } else
            {
                pd.ProcessedEnsemble = new Ensemble();
            }

            // The header dictionary of slot 0's processed ensemble drives the header choices in
            // the axis and visible trace widgets.
            if (index == 0)
            {
                m_axisWidget.setEnsembleHeaderDictionary(pd.ProcessedEnsemble.dictionary());
                m_visibleWidget.setEnsembleHeaderDictionary(pd.ProcessedEnsemble.dictionary());
            }

            prepareWidget(index, action);

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only timer ticks pass the source check, and other action sources are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() != m_timer)
            {
                return;
            }



        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * JComboBox fires an item event for the deselected item and another for the selected one, so
     * plotLayout runs twice per change. It only reads the combos, so the second run repeats the
     * first.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {


            plotLayout();



        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * The basemap selection and drag callbacks have empty bodies, so picking or dragging on the
     * basemap leaves the loaded slots unchanged. The slots follow the profile selector.
     */
    @Override
    public void handleBasemap_ReceiverSelected(int id)
    {

    }

    @Override
    public void handleBasemap_ReceiverDrag(double x, double y)
    {

    }

    @Override
    public void handleBasemap_ReceiverDragFinish(double x, double y)
    {

    }

    @Override
    public void handleBasemap_ShotDrag(double x, double y)
    {

    }

    @Override
    public void handleBasemap_ShotDragFinish(double x, double y)
    {

    }

    @Override
    public void handleBasemap_ShotSelected(int id)
    {

    }

    @Override
    public void handleBasemap_ShotSelected(int id, int plotIndex)
    {

    }

    @Override
    public void handleBasemap_Bin3DSelected(int inline, int crossline)
    {

    }

    @Override
    public void handleBasemap_Bin2DSelected(int bin)
    {

    }

    @Override
    public void handleBasemap_SparseCMPSelected(Ensemble ensemble)
    {

    }

    /**
     * Rebuilds the display's event consumers for every slot, visible or not. A control point left
     * click mode attaches LineSegmentUEC and any other mode attaches LeftClickUEC. The rubber
     * band, middle click, mouse move and key consumers are attached in every mode. It runs at
     * construction and on each PickerGizmo event, so changing the click mode swaps the consumers.
     */
    protected void loadUEC()
    {
        try
        {
            m_widget.clearUserEventConsumerList();
            PickerGizmo pg = PickerGizmo.singleton();

            boolean needControlPoint = pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd
                    || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill
                    || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointSelect;

            for (int n = 0; n < m_plotDataList.size(); n++)
            {
                m_widget.clearUserEventConsumerList(n);
                PlotData pd = m_plotDataList.get(n);

                if (needControlPoint)
                {
                    m_widget.addEventConsumer(n, pd.LineSegmentUEC);
                } else
                {
                    m_widget.addEventConsumer(n, pd.LeftClickUEC);
                }

                m_widget.addEventConsumer(n, pd.RubberBandUEC);
                m_widget.addEventConsumer(n, pd.MiddleClickUEC);
                m_widget.addEventConsumer(n, pd.MouseMoveUEC);
                m_widget.addEventConsumer(n, pd.KeyUEC);
                m_widget.addZoomer();
            }

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
