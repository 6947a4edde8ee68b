/*
 * Builds a panel that turns a seismic profile's picked velocities into named stack sections, shows
 * the selected stack, and lets the user edit picks on it. Loading a profile enables the create
 * button and fills the "Top:" combo with the profile's stack names. Choosing a name loads that
 * stack into the shared StackEnsemble and the display. createNewStack processes and stacks every
 * bin of the profile, saves the result under a user-chosen name, then reloads the combo. All event
 * sources (combo, picker mode, display mouse and key consumers) report back through
 * handleGenericObjectListener. Those reports are routed either to rebuilding the display's event
 * consumers or to pick editing on the shared stack ensemble.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.SemblanceProfileVelocityCollection;
import com.BrasaLin.Stack.SemblanceProfileVolume;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LwrsCreateStacksWidget extends LinearLayoutWidget implements ComponentListener, ActionListener, ItemListener, ChangeListener, GenericObjectListener.Listener,
        Messenger.Listener {
    /**
     * Holds the caller's shared state; reloadStacks replaces its StackEnsemble, and the pick
     * handlers read and edit it.
     */
    protected LwrsWidget.SharedData m_sharedData;
    protected JButton m_btnCreateNewStack;
    /**
     * Lists the current profile's stack names; its selected string picks the stack that
     * reloadStacks loads.
     */
    protected ComboStringListWrapper m_comboTop = new ComboStringListWrapper();
    protected JProgressBar m_progress = new JProgressBar();
    protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
    protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
    protected SeismicProfile m_profile;
    /**
     * Processing run on each bin's gathered traces before stacking; it is also passed to the
     * picker's key handling.
     */
    protected EnsembleWorker_Sequence m_sequence;
    /**
     * Only one of m_lineSegmentUEC and m_leftClickUEC is attached to the display at a time;
     * loadUEC chooses between them from the picker's left-click mode.
     */
    protected Java2D_UserEventConsumer_MultiLineSegments m_lineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();
    protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = new Java2D_UserEventConsumer_KeyPressed();
    protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
    protected Java2D_UserEventConsumer_MouseMove m_mouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
    protected Java2D_UserEventConsumer_ButtonPressed m_middleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON2);
    protected GenericObjectListener m_listener = new GenericObjectListener();

    public GenericObjectListener listener() {
        return m_listener;
    }

    protected StackGizmo m_stackGizmo = new StackGizmo();

    public StackGizmo getStackGizmo() {
        return m_stackGizmo;
    }

    public LwrsCreateStacksWidget(LwrsWidget.SharedData sharedData, GenericObjectListener.Listener listener, EnsembleWorker_Sequence sequence) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            m_sharedData = sharedData;
            m_sequence = sequence;
            m_listener.addListener(listener);
            Messenger.singleton().addListener(this);

            LinearLayoutWidget top = createHorizontal(3, null, 0);
            m_btnCreateNewStack = top.createButton("Create new stack", this, 0);
            // Stays disabled until setSeismicProfile or loadProfile sees a non-null profile.
            m_btnCreateNewStack.setEnabled(false);
            top.addComponent(m_progress, 10);
            top.addComponent(new JLabel("Top:"), 0);
            top.addComponent(m_comboTop, 2);
            m_comboTop.listener().addListener(this);

            // Picker mode changes arrive in handleGenericObjectListener with the picker as sender
            // and rebuild the display's consumers.
            PickerGizmo.singleton().listener().addListener(this);

            //+ the stack display
            m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
            // The display holds four ensemble slots but shows one; the stack always goes in slot
            // 0.
            m_widget = new Java2D_VertStackedEnsembleDisplayWidget(4);
            m_widget.setVisibleCount(1);
            m_widget.HeaderTextRowCount = 0;
            m_widget.setHeaderPlotVisibleCount(0, 0);
            m_widget.DrawColor = true;
            m_widget.DrawWiggles = false;
            m_widget.setPlotBorder(true, Color.BLACK, 2);
            m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            m_widget.setHeaderPlotVisibleCount(0, 0);
            m_widget.setHeaderPlotVisibleCount(1, 0);
            addComponent(m_widget, 10);
            // Every consumer reports to handleGenericObjectListener, which tells them apart by
            // sender.
            m_lineSegmentUEC.addListener(this);
            m_leftClickUEC.addListener(this);
            m_mouseMoveUEC.addListener(this);
            m_middleClickUEC.addListener(this);
            m_keyUEC.addListener(this);
            loadUEC();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Rebuilds the slot-0 consumer list from scratch, so it can be called again on each picker
     * mode change without consumers piling up.
     */
    protected void loadUEC() {
        try {
            m_widget.clearUserEventConsumerList();

            PickerGizmo pg = PickerGizmo.singleton();
            // The three control-point actions need a drawn line segment; any other left-click
            // action uses a plain click consumer.
            boolean needControlPoint = pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill || pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointSelect;
            if (needControlPoint)
                m_widget.addEventConsumer(0, m_lineSegmentUEC);
            else
                m_widget.addEventConsumer(0, m_leftClickUEC);
            m_widget.addEventConsumer(0, m_middleClickUEC);
            m_widget.addEventConsumer(0, m_mouseMoveUEC);
            m_widget.addEventConsumer(0, m_keyUEC);
            m_widget.addZoomer();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Loads the stack named in the combo into shared data and resets the display to show it from
     * an unzoomed view.
     */
    protected void reloadStacks() {
        try {
            // Cleared first so that, with no profile, a stale stack from an earlier profile is no
            // longer left in shared data.
            m_sharedData.StackEnsemble = null;
            if (m_profile == null)
                return;

            m_sharedData.StackEnsemble = m_profile.getStackULWS(m_comboTop.getSelectedString());
            if (m_sharedData.StackEnsemble != null) {
                EnsembleFirstBreakPickPlotData pickPlotData = m_sharedData.StackEnsemble.pickPlotData();
                // Adds a plot layer named FBP_User, the same trace-header name the pick handlers
                // make sure exists, drawn as green filled ovals of size 7.
                pickPlotData.add("FBP_User", Color.green, 7, Java2D_PointSymbol.FilledOval);
            }
            // Runs even when no stack was found, so the display is given the null ensemble.
            m_widget.setEnsemble(0, m_sharedData.StackEnsemble);
            m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            m_widget.setTimeLineColorAndSpacing(Color.DARK_GRAY, 50);
            m_widget.clearAndLoadWigglePaintables();
            m_widget.unzoom();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Called when a profile is set and whenever the semblance is recomputed; with a null profile
     * the combo and stack are left as they were.
     */
    protected void loadProfile() {
        try {
            m_btnCreateNewStack.setEnabled(false);
            if (m_profile == null)
                return;

            m_btnCreateNewStack.setEnabled(true);
            reloadCombo();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void setSeismicProfile(SeismicProfile profile) {
        try {
            m_profile = profile;
            if (m_profile != null)
                m_btnCreateNewStack.setEnabled(true);
            else
                m_btnCreateNewStack.setEnabled(false);
            loadProfile();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        try {
            // Other messages are ignored.
            if (message == Messenger.Message.ProfileSemblanceRecomputed) {
                loadProfile();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Refills the combo from the profile's stack names, then shows whichever name is selected.
     */
    protected void reloadCombo() {
        try {
            if (m_profile == null)
                return;
            ArrayList<String> stacks = m_profile.stackNamesULWS();
            m_comboTop.setStringArray(stacks);
            reloadStacks();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected int m_selectedBin = 0;

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            reloadStacks();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
    }

    /**
     * Stacks one output trace per profile bin and saves them as a new named stack. Preconditions,
     * each ending the call quietly or with a dialog: a profile, at least one bin with picked
     * velocities, a non-empty name that the profile accepts, and a valid semblance volume. The
     * output time axis (start, sample interval, sample count) is taken from the semblance volume.
     */
    public void createNewStack() {
        try {
            if (m_profile == null)
                return;
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            SemblanceProfileVelocityCollection vc = m_profile.semblanceProfileVelocityCollection();
            int numPicks = vc.getNumPickedBins();
            if (numPicks < 1) {
                JOptionPane.showMessageDialog(null, "Pick velocities first", "", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // A message type of -1 is JOptionPane.PLAIN_MESSAGE; pressing Cancel returns null.
            String name = JOptionPane.showInputDialog(null, "Name of the stack model", "Stack name ", -1);
            if (name == null)
                return;
            if (name.length() < 1)
                return;
            // The cleaned name, not the typed one, is what gets validated and saved.
            name = Tools_Strings.removeCrap(name, true);
            if (!m_profile.validStackNameULWS(name)) {
                JOptionPane.showMessageDialog(null, "Name too short? Stack already exists?", "Not a valid stack name",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            SemblanceProfileVolume spv = m_profile.semblanceProfileVolume();
            if (!spv.valid())
                return;
            double mute = spv.stretchMutePercent();
            double minOff = spv.minimumOffset();
            double maxOff = spv.maximumOffset();

            int samplesPerTrace = spv.numTimes();
            float t0 = (float) spv.minimumTime();
            float digi = (float) spv.digi();

            // Samples the picked velocities on the same time grid as the output traces, so
            // getVelocity(b) lines up sample for sample with the stack.
            vc.prepVelocity(t0, digi, samplesPerTrace);
            StackGizmo giz = new StackGizmo();

            //+ the final stack
            Ensemble stackEnsemble = new Ensemble();
            m_progress.setMaximum(m_profile.binCount());
            for (int b = 0; b < m_profile.binCount(); b++) {
                m_progress.setValue(b);
                // The loop runs inside the button's action handler, so the progress bar is painted
                // directly here.
                m_progress.paintImmediately(0, 0, 600, 30);

                Ensemble ensemble = new Ensemble();
                m_profile.populateSeismicProfileEnsemble(b, ensemble);
                float stack[] = null;
                if (ensemble.traceCount() >= 1) {
                    // Geometry headers and input processing must run first; the offset check below
                    // depends on the Offset header they produce.
                    p.prepGeometryHeaders(ensemble, false, false);
                    p.inputDataProcessor_Run(ensemble);
                    if (!ensemble.dictionary().containsEntry("Trace", "Offset")) {
                        JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack",
                                JOptionPane.ERROR_MESSAGE);
                        // Returns without saving anything, so the stacks done for earlier bins are
                        // discarded.
                        return;
                    }

                    // The sequence is given a clone of the gathered ensemble; the stack then uses
                    // this bin's velocity function with the shared mute and offset limits.
                    Ensemble ensembleProc = m_sequence.work(ensemble.clone());
                    float vel[] = vc.getVelocity(b);
                    stack = giz.stack(ensembleProc, vel, t0, digi, mute, minOff, maxOff);
                } else stack = new float[samplesPerTrace];

                EnsembleTrace stackTrace = stackEnsemble.addTrace();
                stackTrace.data().insertArray(stack, samplesPerTrace);
            }
            m_profile.saveStackULWS(name, stackEnsemble, t0, digi, samplesPerTrace);
            m_progress.setValue(0);
            // Refreshes the combo so the new name appears and the display is reloaded.
            reloadCombo();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (m_btnCreateNewStack != e.getSource())
                return;
            createNewStack();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Routes a report by sender, in this order: combo, picker mode, key, line segment. Reports
     * from the left-click, middle-click and mouse-move consumers reach the line-segment test and
     * are ignored.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            if (sender == m_comboTop) {
                reloadStacks();
                return;
            }

            if (sender == PickerGizmo.singleton()) {
                loadUEC();
                return;
            }

            PickerGizmo pg = PickerGizmo.singleton();
            if (sender == m_keyUEC) {
                handleKeyUEC();
                return;
            }
            if (sender != m_lineSegmentUEC)
                return;
            // Acts only once the segment is complete, not while it is still being dragged.
            if (m_lineSegmentUEC.Dragging)
                return;
            if (!m_lineSegmentUEC.Finished)
                return;

            // Makes sure the FBP_User float header exists before the picker edits control points;
            // the stack ensemble is passed as both ensemble arguments.
            m_sharedData.StackEnsemble.dictionary().addEntry("Trace", "FBP_User", DataType.Float);
            if (pg.handleControlPoint(m_lineSegmentUEC, m_sharedData.StackEnsemble, m_sharedData.StackEnsemble))
                m_widget.forcePaintAll();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Applies a key press to picks on the current stack and repaints only when the picker reports
     * a change.
     */
    protected void handleKeyUEC() {
        try {
            if (m_sharedData.StackEnsemble == null)
                return;
            m_sharedData.StackEnsemble.dictionary().addEntry("Trace", "FBP_User", DataType.Float);
            PickerGizmo pg = PickerGizmo.singleton();

            // digit keys are ignored here
            if (m_keyUEC.KeyCode >= KeyEvent.VK_0 && m_keyUEC.KeyCode <= KeyEvent.VK_9) {
                return;
            }

            if (m_keyUEC.EscapePressed)
                return;
            if (pg.keyOff(m_keyUEC))
                return;

            boolean lockedViewport = false;
            // The slot-0 transform is passed so the picker can relate the key action to the
            // current view.
            if (pg.handleKey(m_keyUEC, m_sharedData.StackEnsemble, m_sharedData.StackEnsemble, m_sequence, true, m_widget.transform(0), true))
                m_widget.forcePaintAll();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

}
