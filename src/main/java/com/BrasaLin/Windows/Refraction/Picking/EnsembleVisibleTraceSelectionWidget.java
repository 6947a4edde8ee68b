/*
 * Swing panel that decides which traces of an ensemble are visible: all of them, those whose
 * chosen header value lies in an inclusive min/max range, or those in one branch of the delay-time
 * or hybrid GLI branch assignment. Changes to the radios, branch combos, text fields or embedded
 * header selector are rebroadcast through m_listener with this widget as sender. setVisibleTraces
 * applies the selected mode by writing ShowTrace and IsInBranch on each trace's PlotData, and
 * visibleTraceCount counts the traces that the same rules match. Settings are kept by
 * m_paramManager under a "VisibleTraces" subtree. The select methods switch modes from code, and
 * m_ignoreEvents mutes the combo item events they cause.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Mouse callbacks are empty. Action events come from the radios and text fields, item events from
 * the two branch combos, and generic object events from the header selector. All three paths end
 * in a broadcast on m_listener.
 */
public class EnsembleVisibleTraceSelectionWidget extends LinearLayoutWidget
        implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {

    // -- GUI components -- //
    protected JRadioButton m_allRad = new JRadioButton("Display all traces");
    protected JRadioButton m_headerRad = new JRadioButton("Limit traces by header value");
    protected JRadioButton m_branchDelayTimeRad = new JRadioButton("Limit traces by branch - delay time analysis");
    protected JRadioButton m_branchHybridGLIRad = new JRadioButton("Limit traces by branch - hybrid GLI analysis");
    protected ButtonGroup m_group = new ButtonGroup();
    /**
     * Stays Shot until setPickPlane stores a new plane, which is also passed on to the header
     * selector.
     */
    protected PickPlaneEnum m_pickPlane = PickPlaneEnum.Shot;
    // Branch selection rows, filled in the constructor
    protected LinearLayoutWidget m_branchDelayTimeWidget;
    /**
     * Combo index 0 means every branch, and index n means branch n. The visibility code compares
     * the selected index directly with the header's branch number.
     */
    protected JComboBox<String> m_branchDelayTimeCombo = new JComboBox<String>();
    protected LinearLayoutWidget m_branchHybridGLIWidget;
    protected JComboBox<String> m_branchHybridGLICombo = new JComboBox<String>();
    /**
     * Holds the header selector and the Min/Max fields. It is enabled only while header mode is
     * selected.
     */
    protected LinearLayoutWidget m_subWidget;
    protected EnsembleHeaderSelectorWidget m_headerWidget;
    protected JTextField m_minText = new JTextField("0");
    protected JTextField m_maxText = new JTextField("10000");
    protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();

    // ---------------------------------------------------------------------- //
    // constructor
    // ---------------------------------------------------------------------- //
    public EnsembleVisibleTraceSelectionWidget(String label) {
        super(Direction.Vertical, 3, label);
        try {
            // -- create and layout GUI components -- //
            m_headerWidget = new EnsembleHeaderSelectorWidget(3, "Select header");
            // Header selector events arrive in handleGenericObjectListener, which rebroadcasts
            // them as this widget's own change.
            m_headerWidget.listener().addListener(this);
            // The button group makes the four modes mutually exclusive. Because m_allRad is
            // selected below, exactly one mode is active from the start.
            m_group.add(m_allRad);
            m_group.add(m_headerRad);
            m_group.add(m_branchDelayTimeRad);
            m_group.add(m_branchHybridGLIRad);
            // A JTextField fires its action event when Enter is pressed, so a typed min or max
            // takes effect on Enter.
            m_minText.addActionListener(this);
            m_maxText.addActionListener(this);
            m_allRad.addActionListener(this);
            m_headerRad.addActionListener(this);
            m_branchDelayTimeRad.addActionListener(this);
            m_branchHybridGLIRad.addActionListener(this);
            addComponent(m_allRad, 0);
            m_allRad.setSelected(true);
            createGapLabel(20);
            addComponent(m_branchDelayTimeRad, 0);
            m_branchDelayTimeWidget = createHorizontal(0, null, 0);
            m_branchDelayTimeWidget.addComponent(new JLabel("Select visible branch"), 0);
            m_branchDelayTimeWidget.addComponent(m_branchDelayTimeCombo, 10);
            m_branchDelayTimeCombo.addItem("Show all branches");
            // Adds "Branch 1" to "Branch 9" after the "all" entry, giving ten items. This keeps
            // each item's index equal to its branch number.
            for (int n = 1; n < 10; n++)
                m_branchDelayTimeCombo.addItem(String.format("Branch %d", n));
            m_branchDelayTimeCombo.setSelectedIndex(0);
            // The listener is attached after index 0 is set, so that initial selection does not
            // broadcast.
            m_branchDelayTimeCombo.addItemListener(this);
            createGapLabel(20);
            addComponent(m_branchHybridGLIRad, 0);
            m_branchHybridGLIWidget = createHorizontal(0, null, 0);
            m_branchHybridGLIWidget.addComponent(new JLabel("Select visible branch"), 0);
            m_branchHybridGLIWidget.addComponent(m_branchHybridGLICombo, 10);
            m_branchHybridGLICombo.addItem("Show all branches");
            for (int n = 1; n < 10; n++)
                m_branchHybridGLICombo.addItem(String.format("Branch %d", n));
            m_branchHybridGLICombo.setSelectedIndex(0);
            m_branchHybridGLICombo.addItemListener(this);
            createGapLabel(20);
            addComponent(m_headerRad, 0);
            m_subWidget = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
            m_subWidget.addComponent(m_headerWidget, 0);
            LinearLayoutWidget sub = m_subWidget.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            sub.addComponent(new JLabel("Min"), 0);
            sub.addComponent(m_minText, 10);
            sub.addComponent(new JLabel("Max"), 0);
            sub.addComponent(m_maxText, 10);
            // Starts disabled because "Display all traces" is selected at this point.
            m_subWidget.setEnabled(m_headerRad.isSelected());
            addStretch(10);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            // Parameter tree connectors and header/min/max persistence
            m_paramManager.addComboBoxConnector("VisibleDelayTimeBranches", m_branchDelayTimeCombo, 0);
            m_paramManager.addComboBoxConnector("VisibleHybridGLIBranches", m_branchHybridGLICombo, 0);
            // All four radios are registered under one "Method" key, so one stored value records
            // the active mode.
            m_paramManager.addRadioArray("Method", 0);
            m_paramManager.addRadioButtonToArray("Method", m_allRad);
            m_paramManager.addRadioButtonToArray("Method", m_branchDelayTimeRad);
            m_paramManager.addRadioButtonToArray("Method", m_branchHybridGLIRad);
            m_paramManager.addRadioButtonToArray("Method", m_headerRad);
            // When nothing is stored, the header selector defaults to the Trace table's Offset
            // column.
            m_paramManager.addHeaderWidget("Header", m_headerWidget, "Trace", "Offset");
            m_paramManager.addTextFieldConnector("HeaderMin", m_minText, "0");
            m_paramManager.addTextFieldConnector("HeaderMax", m_maxText, "2000");
        } catch (Exception error) {
            // Any failure while building is reported and swallowed, so the widget can be left
            // partly laid out.
            ExceptionMonitor.add(error);
        }
    }

    // ---------------------------------------------------------------------- //
    // is branch radio selected
    // ---------------------------------------------------------------------- //
    public boolean isBranchRadSelected() {
        // Only the delay-time radio is checked here. Hybrid GLI mode returns false.
        return m_branchDelayTimeRad.isSelected();
    }

    // ---------------------------------------------------------------------- //
    // set parent parameter tree
    // ---------------------------------------------------------------------- //
    // Parameters are kept in the "VisibleTraces" subtree of the parent tree
    public void setParentParameterTree(ParameterTree parentTree) {
        try {
            m_paramManager.setTree(parentTree.ParameterTree_get("VisibleTraces"));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ------------------------------------------------------------------------------- //
    // save parameters
    // ------------------------------------------------------------------------------- //
    public void saveParameters() {
        try {
            // Writes through whatever tree was last given to setParentParameterTree.
            m_paramManager.saveParameters();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---------------------------------------------------------------------- //
    // VisibleTraceCount
    // ---------------------------------------------------------------------- //
    // Returns the visible trace count for the provided ensemble
    public int visibleTraceCount(Ensemble ensemble) {
        try {
            // A null ensemble counts as zero visible traces.
            if (ensemble == null)
                return 0;
            if (m_allRad.isSelected())
                return ensemble.traceCount();
            if (m_branchHybridGLIRad.isSelected()) {
                HybridGliData hybrid = RefractionStaticsProject.singleton().hybridGliData();
                // A maximum branch below 1 means no branches are available, so nothing is counted.
                if (hybrid.branchAssignment().maxBranch() < 1)
                    return 0;
                // The branch assignment is asked to label the ensemble under the same header name
                // that is checked next. If that entry is still absent, the count is 0.
                hybrid.branchAssignment().assignBranch(ensemble, "Branch_HybridGLI");
                if (ensemble.dictionary().containsEntry("Trace", "Branch_HybridGLI") == false)
                    return 0;
                int whichBranch = m_branchHybridGLICombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex("Trace", "Branch_HybridGLI");
                int count = 0;
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int branch = trace.header().getInt(index);
                    trace.PlotData.ShowTrace = false;
                    // A branch value below 1 never counts, even when "Show all branches" is
                    // selected.
                    if (branch < 1)
                        continue;
                    // Example: with combo index 2, a trace whose branch is 2 counts and one whose
                    // branch is 3 does not. With index 0, traces in branches 1 to 9 all count.
                    if (branch == whichBranch || whichBranch == 0)
                        count++;
                }
                return count;
            }
            if (m_branchDelayTimeRad.isSelected()) {
                DelayTimeData dtd = RefractionStaticsProject.delayTimeData();
                if (dtd.branchAssignment().maxBranch() < 1)
                    return 0;
                // Unlike the hybrid path, no assignment is made here. The "Branch_DelayTime" entry
                // must already be in the ensemble's dictionary.
                if (ensemble.dictionary().containsEntry("Trace", "Branch_DelayTime") == false)
                    return 0;
                int whichBranch = m_branchDelayTimeCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
                int count = 0;
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int branch = trace.header().getInt(index);
                    trace.PlotData.ShowTrace = false;
                    trace.PlotData.IsInBranch = false;
                    if (branch < 1)
                        continue;
                    if (branch == whichBranch || whichBranch == 0) {
                        count++;
                        trace.PlotData.IsInBranch = true;
                    }
                }
                return count;
            }
            // If no radio is selected, the count falls through to 0.
            if (!m_headerRad.isSelected())
                return 0;
            String table = m_headerWidget.getTable();
            String column = m_headerWidget.getColumn();
            if (ensemble.dictionary().containsEntry(table, column) == false)
                return 0;
            int index = ensemble.dictionary().getEntryIndex(table, column);
            // Min and max are read from the text fields each call, so edits count without pressing
            // Enter.
            double min = Tools_Widget.extractDouble(m_minText, 0.0, -1.0E30, 1.0E30);
            double max = Tools_Widget.extractDouble(m_maxText, 0.0, -1.0E30, 1.0E30);
            int count = 0;
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                double v = trace.header().getDouble(index);
                // The range is inclusive at both ends. If min is greater than max, no trace
                // matches.
                if (v >= min && v <= max)
                    count++;
            }
            return count;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // Errors are reported and the caller sees zero visible traces.
            return 0;
        }
    }

    // ---------------------------------------------------------------------- //
    // set visible traces
    // ---------------------------------------------------------------------- //
    // Sets the visible traces based on the provided ensemble
    public void setVisibleTraces(Ensemble ensemble) {
        try {
            // A null ensemble is ignored and no trace flags change.
            if (ensemble == null)
                return;
            // Every trace starts shown and in-branch. "All" mode, and every early return below,
            // therefore leaves all traces visible.
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                trace.PlotData.ShowTrace = true;
                trace.PlotData.IsInBranch = true;
            }
            if (m_branchHybridGLIRad.isSelected()) {
                HybridGliData hybrid = RefractionStaticsProject.singleton().hybridGliData();
                // With no branches available, the widget falls back to "Display all traces" and
                // the reset above stands. A programmatic setSelected fires no action event, so no
                // broadcast happens from here.
                if (hybrid.branchAssignment().maxBranch() < 1) {
                    m_allRad.setSelected(true);
                    return;
                }
                // Same assignment step as in visibleTraceCount, so both methods read the same
                // "Branch_HybridGLI" values.
                hybrid.branchAssignment().assignBranch(ensemble, "Branch_HybridGLI");
                if (ensemble.dictionary().containsEntry("Trace", "Branch_HybridGLI") == false)
                    return;
                int whichBranch = m_branchHybridGLICombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex("Trace", "Branch_HybridGLI");
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int branch = trace.header().getInt(index);
                    trace.PlotData.ShowTrace = false;
                    // Traces with a branch value below 1 stay hidden in every branch choice.
                    if (branch < 1)
                        continue;
                    if (branch == whichBranch || whichBranch == 0)
                        trace.PlotData.ShowTrace = true;
                }
                return;
            }
            if (m_branchDelayTimeRad.isSelected()) {
                DelayTimeData dtd = RefractionStaticsProject.delayTimeData();
                if (dtd.branchAssignment().maxBranch() < 1) {
                    m_allRad.setSelected(true);
                    return;
                }
                // Relies on an existing "Branch_DelayTime" entry. Without it, all traces stay
                // visible from the reset.
                if (ensemble.dictionary().containsEntry("Trace", "Branch_DelayTime") == false)
                    return;
                int whichBranch = m_branchDelayTimeCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int branch = trace.header().getInt(index);
                    trace.PlotData.ShowTrace = false;
                    trace.PlotData.IsInBranch = false;
                    if (branch < 1)
                        continue;
                    // Example: with combo index 0, a trace with branch 4 is shown and flagged
                    // in-branch, while one with branch 0 is hidden and flagged out of branch.
                    if (branch == whichBranch || whichBranch == 0) {
                        trace.PlotData.ShowTrace = true;
                        trace.PlotData.IsInBranch = true;
                    }
                }
                return;
            }
            // With no radio selected, the reset leaves every trace shown.
            if (!m_headerRad.isSelected())
                return;
            String table = m_headerWidget.getTable();
            String column = m_headerWidget.getColumn();
            // If the chosen table and column are not in this ensemble's dictionary, all traces
            // remain visible.
            if (ensemble.dictionary().containsEntry(table, column) == false)
                return;
            int index = ensemble.dictionary().getEntryIndex(table, column);
            double min = Tools_Widget.extractDouble(m_minText, 0.0, -1.0E30, 1.0E30);
            double max = Tools_Widget.extractDouble(m_maxText, 0.0, -1.0E30, 1.0E30);
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                double v = trace.header().getDouble(index);
                // Example: with min 0 and max 2000, a trace whose header value is 2000 is shown
                // and one at 2000.5 is hidden.
                trace.PlotData.ShowTrace = (v >= min && v <= max);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // ---------------------------------------------------------------------- //
    // mouse/listener callbacks
    // ---------------------------------------------------------------------- //
    // Minimal helpers to satisfy listeners
    @Override
    public void mouseClicked(MouseEvent event) {}

    /**
     * This callback and the other mouse callbacks have empty bodies, so mouse events change
     * nothing here.
     */
    @Override
    public void mouseEntered(MouseEvent event) {}

    @Override
    public void mouseExited(MouseEvent event) {}

    @Override
    public void mousePressed(MouseEvent event) {}

    @Override
    public void mouseReleased(MouseEvent event) {}

    // ---------------------------------------------------------------------- //
    // set ensemble header dictionary
    // ---------------------------------------------------------------------- //
    // Forwards the dictionary to the header selection widget
    public void setEnsembleHeaderDictionary(EnsembleHeaderDictionary dict) {
        try {
            // The dictionary supplies the tables and columns the header selector can offer.
            m_headerWidget.setEnsembleHeaderDictionary(dict);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---------------------------------------------------------------------- //
    // listener
    // ---------------------------------------------------------------------- //
    protected GenericObjectListener m_listener = new GenericObjectListener();

    /**
     * Observers register here to hear about every mode, branch, range or header change. The sender
     * is always this widget and the data is null.
     */
    public GenericObjectListener listener() {
        return m_listener;
    }

    // ---------------------------------------------------------------------- //
    // handle keyboard
    // ---------------------------------------------------------------------- //
    // Selects the given branch index in both branch combos
    public void handleKeyboard(int key) {
        try {
            // Keys 0 to 9 map onto the ten combo items, so 0 selects every branch and 3 selects
            // "Branch 3". Other values are ignored. Both combos have the same item count, so the
            // check against one is valid for both.
            if (key < 0 || key >= m_branchDelayTimeCombo.getItemCount())
                return;
            m_branchDelayTimeCombo.setSelectedIndex(key);
            // m_ignoreEvents is not set here, so each combo change reaches itemStateChanged and
            // broadcasts.
            m_branchHybridGLICombo.setSelectedIndex(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---------------------------------------------------------------------- //
    // set pick plane
    // ---------------------------------------------------------------------- //
    // Forwards pick plane context to the embedded header selector
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            // Kept in m_pickPlane and forwarded so the header selector can follow the current
            // plane.
            m_pickPlane = pickPlane;
            m_headerWidget.setPickPlane(pickPlane);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // ---------------------------------------------------------------------- //
    // select header visible
    // ---------------------------------------------------------------------- //
    // Switch into header mode targeting a preferred table/column and min/max
    // values
    public void selectHeaderVisible(
            String preferredTable, String preferredColumn, double minValue, double maxValue, boolean broadcast) {
        try {
            // Mutes item events while the fields and radio are changed, so the single optional
            // broadcast below is the only notification.
            m_ignoreEvents = true;
            m_headerWidget.setPreferredTableAndColumn(preferredTable, preferredColumn);
            // Double.toString writes values such as 2000.0, which the visibility methods parse
            // back when they run.
            m_minText.setText(Double.toString(minValue));
            m_maxText.setText(Double.toString(maxValue));
            m_headerRad.setSelected(true);
            if (broadcast)
                m_listener.broadcast(this, null);
            m_ignoreEvents = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // The flag is cleared on failure as well, so later combo changes are not silently
            // dropped.
            m_ignoreEvents = false;
        }
    }

    /**
     * Only itemStateChanged reads this flag. Action events from radios and text fields are not
     * affected by it.
     */
    protected boolean m_ignoreEvents = false;

    // ---------------------------------------------------------------------- //
    // select all visible
    // ---------------------------------------------------------------------- //
    public void selectAllVisible(boolean broadcast) {
        try {
            m_ignoreEvents = true;
            m_allRad.setSelected(true);
            if (broadcast)
                m_listener.broadcast(this, null);
            m_ignoreEvents = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Clears the flag again after the try, so it is reset even when an exception skipped the
        // line inside.
        m_ignoreEvents = false;
    }

    // ---------------------------------------------------------------------- //
    // select delay time visible
    // ---------------------------------------------------------------------- //
    // Forces delay-time branch visibility mode to 'All'
    public void selectDelayTimeVisible(boolean broadcast) {
        try {
            m_ignoreEvents = true;
            m_branchDelayTimeRad.setSelected(true);
            // Resets the delay-time combo to "Show all branches" while item events are muted, so
            // this change does not broadcast on its own.
            m_branchDelayTimeCombo.setSelectedIndex(0);
            if (broadcast)
                m_listener.broadcast(this, null);
            m_ignoreEvents = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        m_ignoreEvents = false;
    }

    // ---------------------------------------------------------------------- //
    // ActionListener interface
    // ---------------------------------------------------------------------- //
    public void actionPerformed(ActionEvent e) {
        try {
            // Any radio click or Enter in a min/max field lands here. The header controls are
            // enabled only while header mode is selected.
            m_subWidget.setEnabled(m_headerRad.isSelected());
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // ---------------------------------------------------------------------- //
    // ItemListener interface
    // ---------------------------------------------------------------------- //
    public void itemStateChanged(ItemEvent e) {
        try {
            // Drops combo changes made by the select methods, which issue their own broadcast when
            // asked to.
            if (m_ignoreEvents)
                return;
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // ---------------------------------------------------------------------- //
    // GenericListener interface
    // ---------------------------------------------------------------------- //
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            // A change in the header selector is passed on as a change of this widget, with null
            // data.
            m_listener.broadcast(this, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
