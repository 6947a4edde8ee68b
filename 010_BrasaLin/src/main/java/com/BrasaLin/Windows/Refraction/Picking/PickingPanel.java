/*
 * Builds a vertical Swing panel where the user chooses which traces of an ensemble are picked: all
 * traces, traces whose delay-time header or hybrid header matches a numbered combo entry, or
 * traces whose chosen header value lies between a minimum and a maximum. countSelectedTraces
 * reports how many traces the current choice covers, and applySelection writes the choice into the
 * flags of each trace's paint info. User actions, combo changes and ensemble-list changes are all
 * rebroadcast through one GenericObjectListener with this panel as the source, so observers
 * re-query the panel after each broadcast. The programmatic setters raise the updating flag so
 * that the combo changes they cause are not rebroadcast, and they broadcast once themselves only
 * when asked. Widget state is saved and restored through ParameterBindings.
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
import com.BrasaLin.Refraction.DelayTime.DelayTimeSession;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Shared.ParameterBindings;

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

public class PickingPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {
    protected JRadioButton allRadio;
    protected JRadioButton rangeRadio;
    protected JRadioButton headerRadio;
    protected JRadioButton hybridRadio;
    /**
     * Makes the four mode radios mutually exclusive. allRadio is selected at construction, so the
     * mode checks in countSelectedTraces and applySelection normally find exactly one selected
     * radio.
     */
    protected ButtonGroup radioGroup;
    /**
     * Starts as Shot and is kept in step with the ensemble selector by setPickPlane.
     */
    protected PickPlaneEnum pickPlane;
    protected LinearLayoutWidget headerRow;
    protected JComboBox<String> headerCombo;
    protected LinearLayoutWidget hybridRow;
    protected JComboBox<String> hybridCombo;
    protected LinearLayoutWidget rangeRow;
    protected EnsembleSelector ensembleSelector;
    protected JTextField minField;
    protected JTextField maxField;
    /**
     * Maps the combos, radios, selector and bound fields to named settings, for loadSettings and
     * clearSettings.
     */
    protected ParameterBindings settings;
    /**
     * Observers registered here get broadcast(this, null) after every relevant change and must
     * read the new state back from the panel.
     */
    protected GenericObjectListener listener;
    /**
     * While true, itemStateChanged drops combo events, so the programmatic setters can change
     * widgets without each change broadcasting.
     */
    protected boolean updating;
    /**
     * Label, format and settings-key texts are taken from this table by fixed index, in the order
     * the static block fills it.
     */
    private static final String[] strings;

    static {
        // decodes the two XOR-masked string tables, the first with key 26, the second with key 116
        String[] decoded = new String[30];
        int outIndex = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkSize = '\u0011';
        int position = -1;
        int xorKey = 26;
        int modeValue = -1;
        // Each pass cuts a chunk whose length is given by the character just before it, XORs every
        // character with the current key combined with a mask that repeats every seven positions,
        // and stores the result. When one source runs out, the second source is loaded with its
        // own key, and the loop ends after that one.
        while (true) {
            position += 1;
            String chunk = source.substring(position, position + chunkSize);
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;

            for (int i = 0; charCount > i; ++i) {
                char mask;
                switch (i % 7) {
                    case 0 -> mask = 94;
                    case 1 -> mask = 68;
                    case 2 -> mask = 90;
                    case 3 -> mask = 89;
                    case 4 -> mask = 60;
                    case 5 -> mask = 45;
                    default -> mask = 29;
                }

                char currentChar = chars[i];
                chars[i] = (char) (currentChar ^ (xorKey ^ mask));
            }

            String decodedLine = (new String(chars)).intern();
            decoded[outIndex++] = decodedLine;
            position += chunkSize;
            if (position < sourceLength) {
                chunkSize = source.charAt(position);
                continue;
            }

            if (modeValue == 0) {
                break;
            }

            source = "";
            sourceLength = "".length();
            chunkSize = '\t';
            position = -1;
            xorKey = 116;
            modeValue = 0;
        }

        strings = decoded;
    }

    /**
     * Lays the widgets out top to bottom: the all radio, then the header radio with its combo row,
     * the hybrid radio with its combo row, and the range radio with the selector and the min/max
     * row. Gap labels separate the groups and a stretch comes last.
     */
    public PickingPanel(String title) {
        super(Direction.Vertical, 3, title);
        this.allRadio = new JRadioButton(strings[19]);
        this.rangeRadio = new JRadioButton(strings[14]);
        this.headerRadio = new JRadioButton(strings[2]);
        this.hybridRadio = new JRadioButton(strings[6]);
        this.radioGroup = new ButtonGroup();
        this.pickPlane = PickPlaneEnum.Shot;
        // The same flag drives both combo loops below, so the two combos always end up with the
        // same number of items. selectIndex relies on this when it checks only headerCombo's
        // count.
        int flag = LoopFlags.initialFlag();
        this.headerCombo = new JComboBox<>();
        this.hybridCombo = new JComboBox<>();
        this.minField = new JTextField("");
        this.maxField = new JTextField(strings[9]);
        this.settings = new ParameterBindings();
        this.listener = new GenericObjectListener();
        this.updating = false;

        // Any failure while building is recorded by ExceptionMonitor and leaves the panel partly
        // built instead of propagating out of the constructor.
        try {
            this.ensembleSelector = new EnsembleSelector(3, strings[25]);
            this.ensembleSelector.getEnsembleList().addListener(this);
            this.radioGroup.add(this.allRadio);
            this.radioGroup.add(this.rangeRadio);
            this.radioGroup.add(this.headerRadio);
            this.radioGroup.add(this.hybridRadio);
            this.minField.addActionListener(this);
            this.maxField.addActionListener(this);
            this.allRadio.addActionListener(this);
            this.rangeRadio.addActionListener(this);
            this.headerRadio.addActionListener(this);
            this.hybridRadio.addActionListener(this);
            this.addComponent(this.allRadio, 0);
            this.allRadio.setSelected(true);
            this.createGapLabel(20);
            this.addComponent(this.headerRadio, 0);
            this.headerRow = this.createHorizontal(0, null, 0);
            this.headerRow.addComponent(new JLabel(strings[24]), 0);
            this.headerRow.addComponent(this.headerCombo, 10);
            // This item takes index 0 before the numbered items are added, so index n (n ≥ 1) is
            // the item formatted with n. The trace filters treat index 0 as matching every
            // positive header value.
            this.headerCombo.addItem(strings[27]);

            // with a zero flag only one numbered item is added and the rest of this block is skipped
            int headerItem = 1;
            while (true) {
                if (headerItem < 10) {
                    this.headerCombo.addItem(String.format(strings[10], headerItem));
                    ++headerItem;
                    if (flag == 0) {
                        break;
                    }
                    continue;
                }

                this.headerCombo.setSelectedIndex(0);
                // The item listener is attached only after the combo is filled, so the automatic
                // selection made by the first addItem and the setSelectedIndex(0) call broadcast
                // nothing.
                this.headerCombo.addItemListener(this);
                this.createGapLabel(20);
                this.addComponent(this.hybridRadio, 0);
                this.hybridRow = this.createHorizontal(0, null, 0);
                this.hybridRow.addComponent(new JLabel(strings[18]), 0);
                this.hybridRow.addComponent(this.hybridCombo, 10);
                this.hybridCombo.addItem(strings[0]);
                break;
            }

            int hybridItem = 1;
            while (true) {
                if (hybridItem < 10) {
                    this.hybridCombo.addItem(String.format(strings[23], hybridItem));
                    ++hybridItem;
                    if (flag == 0) {
                        break;
                    }
                    continue;
                }

                this.hybridCombo.setSelectedIndex(0);
                this.hybridCombo.addItemListener(this);
                this.createGapLabel(20);
                this.addComponent(this.rangeRadio, 0);
                // rangeRow holds the ensemble selector and the bounds row. It is enabled only
                // while rangeRadio is selected, and actionPerformed re-evaluates this after each
                // radio click.
                this.rangeRow = this.createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
                this.rangeRow.addComponent(this.ensembleSelector, 0);
                break;
            }

            LinearLayoutWidget boundsRow = this.rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            boundsRow.addComponent(new JLabel(strings[7]), 0);
            boundsRow.addComponent(this.minField, 10);
            boundsRow.addComponent(new JLabel(strings[8]), 0);
            boundsRow.addComponent(this.maxField, 10);
            this.rangeRow.setEnabled(this.rangeRadio.isSelected());
            this.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            this.settings.addBinding(strings[15], this.headerCombo, 0);
            this.settings.addBinding(strings[11], this.hybridCombo, 0);
            this.settings.addBinding(strings[17], 0);
            // All four radios are bound under one key, so the chosen mode is stored as a single
            // entry.
            this.settings.addBinding(strings[12], this.allRadio);
            this.settings.addBinding(strings[12], this.headerRadio);
            this.settings.addBinding(strings[12], this.hybridRadio);
            this.settings.addBinding(strings[12], this.rangeRadio);
            this.settings.addBinding(strings[29], this.ensembleSelector, strings[20], strings[1]);
            // The min field is bound with an empty default and the max field with its own default
            // text.
            this.settings.addBinding(strings[28], this.minField, "");
            this.settings.addBinding(strings[16], this.maxField, strings[5]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public boolean isHeaderSelected() {
        return this.headerRadio.isSelected();
    }

    /**
     * Hands the panel's own named subtree of the given tree to the bindings. Failures are
     * recorded, not thrown.
     */
    public void loadSettings(ParameterTree tree) {
        try {
            this.settings.load(tree.ParameterTree_get(strings[22]));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void clearSettings() {
        try {
            this.settings.clear();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Returns how many traces of the ensemble the current mode selects. Paint flags are modified
     * along the way: both filter modes clear flag i on each trace, and the header mode also
     * rewrites flag h.
     */
    public int countSelectedTraces(Ensemble ensemble) {
        int flag = LoopFlags.currentFlag();

        try {
            // A null ensemble yields 0 before any mode is examined.
            if (ensemble == null) {
                return 0;
            } else if (this.allRadio.isSelected()) {
                return ensemble.traceCount();
            } else if (this.hybridRadio.isSelected()) {
                HybridGliModel hybridModel = RefractionModel.getRefractionData().getHybridGliModel();
                // With no hybrid delay times loaded, the result is 0 and no trace is touched.
                if (hybridModel.getDelayTime().getCount() < 1) {
                    return 0;
                } else {
                    // Delay times are loaded into the ensemble headers first, so the header entry
                    // can be looked up right after.
                    hybridModel.getDelayTime().load(ensemble, strings[13]);
                    if (!ensemble.dictionary().containsEntry(strings[4], strings[26])) {
                        return 0;
                    } else {
                        int selectedIndex = this.hybridCombo.getSelectedIndex();
                        int entryIndex = ensemble.dictionary().getEntryIndex(strings[4], strings[26]);
                        int count = 0;
                        int traceIndex = 0;

                        while (traceIndex < ensemble.traceCount()) {
                            EnsembleTrace trace = ensemble.trace(traceIndex);
                            int value = trace.header().getInt(entryIndex);
                            trace.h.i = false;
                            if (flag != 0) {
                                return value;
                            }

                            // Only positive header values count. With selectedIndex 0, traces with
                            // values [0, 3, 2, 3] give 3; with selectedIndex 3 they give 2.
                            if (value >= 1 && (value == selectedIndex || selectedIndex == 0)) {
                                ++count;
                            }

                            ++traceIndex;
                            if (flag != 0) {
                                break;
                            }
                        }

                        return count;
                    }
                }
            } else if (this.headerRadio.isSelected()) {
                DelayTimeSession session = RefractionModel.getDelayTimeSession();
                if (session.getData().getCount() < 1) {
                    return 0;
                } else if (!ensemble.dictionary().containsEntry(strings[4], strings[21])) {
                    return 0;
                } else {
                    int selectedIndex = this.headerCombo.getSelectedIndex();
                    int entryIndex = ensemble.dictionary().getEntryIndex(strings[4], strings[3]);
                    int count = 0;
                    int traceIndex = 0;

                    while (traceIndex < ensemble.traceCount()) {
                        EnsembleTrace trace = ensemble.trace(traceIndex);
                        int value = trace.header().getInt(entryIndex);
                        // Both flags are cleared and then h is set again on each counted trace, so
                        // counting in header mode also marks the matching traces.
                        trace.h.i = false;
                        trace.h.h = false;
                        if (flag != 0) {
                            return value;
                        }

                        if (value >= 1 && (value == selectedIndex || selectedIndex == 0)) {
                            ++count;
                            trace.h.h = true;
                        }

                        ++traceIndex;
                        if (flag != 0) {
                            break;
                        }
                    }

                    return count;
                }
            } else if (this.rangeRadio.isSelected()) {
                String key = this.ensembleSelector.getSelectedKey();
                String entry = this.ensembleSelector.getSelectedValue();
                if (!ensemble.dictionary().containsEntry(key, entry)) {
                    return 0;
                } else {
                    int entryIndex = ensemble.dictionary().getEntryIndex(key, entry);
                    // Both bounds are read with 0.0 as the default and ±1e30 as the limits passed
                    // to extractDouble.
                    double minimum = Tools_Widget.extractDouble(this.minField, 0.0D, -1.0E30D, 1.0E30D);
                    double maximum = Tools_Widget.extractDouble(this.maxField, 0.0D, -1.0E30D, 1.0E30D);
                    int count = 0;
                    int traceIndex = 0;

                    while (traceIndex < ensemble.traceCount()) {
                        EnsembleTrace trace = ensemble.trace(traceIndex);
                        double value = trace.header().getDouble(entryIndex);
                        // The three-way result is ≥ 0 exactly when value ≥ minimum. Combined with
                        // value ≤ maximum, both ends are inclusive: with bounds 10 and 20, values
                        // 10 and 20 count and 20.5 does not. A NaN value compares as -1 and is
                        // never counted.
                        int comparison = value > minimum ? 1 : value == minimum ? 0 : -1;
                        if (flag != 0) {
                            return comparison;
                        }

                        if (comparison >= 0 && value <= maximum) {
                            ++count;
                        }

                        ++traceIndex;
                        if (flag != 0) {
                            break;
                        }
                    }

                    return count;
                }
            } else {
                // Reached when no mode radio is selected.
                return 0;
            }
        } catch (Exception e) {
            // Any failure is logged and reported as zero selected traces.
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Marks every trace with both flags set, then lets the selected mode narrow the marks. In all
     * mode nothing is narrowed, so every trace stays marked.
     */
    public void applySelection(Ensemble ensemble) {
        int flag = LoopFlags.currentFlag();

        try {
            if (ensemble == null) {
                return;
            }

            int traceIndex = 0;
            while (true) {
                if (traceIndex < ensemble.traceCount()) {
                    EnsembleTrace trace = ensemble.trace(traceIndex);
                    trace.h.i = true;
                    trace.h.h = true;
                    ++traceIndex;
                    if (flag != 0) {
                        break;
                    }

                    continue;
                }

                // Hybrid mode narrows only flag i and leaves flag h set on every trace.
                if (this.hybridRadio.isSelected()) {
                    HybridGliModel hybridModel = RefractionModel.getRefractionData().getHybridGliModel();
                    if (hybridModel.getDelayTime().getCount() < 1) {
                        // Without hybrid delay times the panel falls back to all mode. setSelected
                        // fires no ActionEvent, so nothing is broadcast, and every trace stays
                        // marked.
                        this.allRadio.setSelected(true);
                        return;
                    }

                    hybridModel.getDelayTime().load(ensemble, strings[26]);
                    // If the header entry is absent after loading, the traces keep the marks set
                    // by the first loop.
                    if (!ensemble.dictionary().containsEntry(strings[4], strings[26])) {
                        return;
                    }

                    int selectedIndex = this.hybridCombo.getSelectedIndex();
                    int entryIndex = ensemble.dictionary().getEntryIndex(strings[4], strings[26]);
                    int hybridIndex = 0;

                    while (true) {
                        if (hybridIndex >= ensemble.traceCount()) {
                            return;
                        }

                        EnsembleTrace trace = ensemble.trace(hybridIndex);
                        int value = trace.header().getInt(entryIndex);
                        trace.h.i = false;
                        // Uses the same match rule as countSelectedTraces: a positive value equal
                        // to the combo index, or any positive value when index 0 is selected.
                        if (value >= 1 && (value == selectedIndex || selectedIndex == 0)) {
                            trace.h.i = true;
                        }

                        ++hybridIndex;
                        if (flag != 0) {
                            return;
                        }
                    }
                }
                // Reached only when hybrid mode is not selected, because every path through the
                // hybrid branch returns.
                break;
            }

            // Header mode narrows both flags, so unmatched traces lose both marks.
            if (this.headerRadio.isSelected()) {
                DelayTimeSession session = RefractionModel.getDelayTimeSession();
                if (session.getData().getCount() < 1) {
                    this.allRadio.setSelected(true);
                    return;
                }

                if (!ensemble.dictionary().containsEntry(strings[4], strings[3])) {
                    return;
                }

                int selectedIndex = this.headerCombo.getSelectedIndex();
                int entryIndex = ensemble.dictionary().getEntryIndex(strings[4], strings[3]);
                int headerIndex = 0;

                while (true) {
                    if (headerIndex >= ensemble.traceCount()) {
                        return;
                    }

                    EnsembleTrace trace = ensemble.trace(headerIndex);
                    int value = trace.header().getInt(entryIndex);
                    trace.h.i = false;
                    trace.h.h = false;
                    if (value >= 1 && (value == selectedIndex || selectedIndex == 0)) {
                        trace.h.i = true;
                        trace.h.h = true;
                    }

                    ++headerIndex;
                    if (flag != 0) {
                        return;
                    }
                }
            }

            if (!this.rangeRadio.isSelected()) {
                return;
            }

            String key = this.ensembleSelector.getSelectedKey();
            String entry = this.ensembleSelector.getSelectedValue();
            if (!ensemble.dictionary().containsEntry(key, entry)) {
                return;
            }

            int entryIndex = ensemble.dictionary().getEntryIndex(key, entry);
            double minimum = Tools_Widget.extractDouble(this.minField, 0.0D, -1.0E30D, 1.0E30D);
            double maximum = Tools_Widget.extractDouble(this.maxField, 0.0D, -1.0E30D, 1.0E30D);
            int rangeIndex = 0;

            while (true) {
                if (rangeIndex >= ensemble.traceCount()) {
                    return;
                }

                EnsembleTrace trace = ensemble.trace(rangeIndex);
                double value = trace.header().getDouble(entryIndex);
                EnsembleTrace.PaintInfo paintInfo = trace.h;
                // Uses the same inclusive range test as countSelectedTraces, and only flag i is
                // narrowed. A NaN header value gives false.
                boolean inRange = value >= minimum && value <= maximum;
                paintInfo.i = inRange;
                ++rangeIndex;
                if (flag != 0) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    public void setHeaderDictionary(EnsembleHeaderDictionary dictionary) {
        try {
            // Lets the selector offer the header keys of the given dictionary for range picking.
            this.ensembleSelector.setHeaderDictionary(dictionary);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public GenericObjectListener getListener() {
        return this.listener;
    }

    /**
     * Out-of-range indices are ignored. The check uses headerCombo only, which is enough because
     * both combos are built with the same item count. These changes are not guarded by updating,
     * so each one that changes a selection broadcasts, up to twice per call.
     */
    public void selectIndex(int index) {
        try {
            if (index < 0 || index >= this.headerCombo.getItemCount()) {
                return;
            }

            this.headerCombo.setSelectedIndex(index);
            this.hybridCombo.setSelectedIndex(index);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void setPickPlane(PickPlaneEnum plane) {
        try {
            this.pickPlane = plane;
            // Also forwarded to the selector so its offered entries follow the plane.
            this.ensembleSelector.setPickPlane(plane);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Updating is raised before the selector and fields change, so combo item events are not
     * rebroadcast. It is cleared on both the normal path and the failing path. Setting the radio
     * programmatically fires no ActionEvent, so the panel's own broadcast happens only when notify
     * is true.
     */
    public void setRangeSelection(String key, String entry, double minimum, double maximum, boolean notify) {
        try {
            try {
                this.updating = true;
                this.ensembleSelector.setSelection(key, entry);
                this.minField.setText(Double.toString(minimum));
                this.maxField.setText(Double.toString(maximum));
                this.rangeRadio.setSelected(true);
                if (notify) {
                    this.listener.broadcast(this, null);
                }
            } catch (Exception e) {
                throw e;
            }

            this.updating = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.updating = false;
        }

    }

    public void setAllSelected(boolean notify) {
        try {
            try {
                this.updating = true;
                this.allRadio.setSelected(true);
                if (notify) {
                    this.listener.broadcast(this, null);
                }
            } catch (Exception e) {
                throw e;
            }

            this.updating = false;
        } catch (Exception e) {
            // Failures are recorded; updating is cleared below either way.
            ExceptionMonitor.add(e);
        }

        this.updating = false;
    }

    public void setHeaderSelected(boolean notify) {
        try {
            try {
                this.updating = true;
                this.headerRadio.setSelected(true);
                // Resets the header filter to index 0, which matches every positive value. The
                // resulting item event is swallowed because updating is raised.
                this.headerCombo.setSelectedIndex(0);
                if (notify) {
                    this.listener.broadcast(this, null);
                }
            } catch (Exception e) {
                throw e;
            }

            this.updating = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        this.updating = false;
    }

    /**
     * Runs for radio clicks and for Enter in the min and max fields. The range row's enabled state
     * is refreshed before the broadcast, so observers see the panel in its current state.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.rangeRow.setEnabled(this.rangeRadio.isSelected());
            this.listener.broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            // Combo changes made by the programmatic setters are dropped here; they broadcast on
            // their own if notify is true.
            if (this.updating) {
                return;
            }

            this.listener.broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Receives changes from the selector's ensemble list and rebroadcasts them with this panel as
     * the source. The arguments are ignored, and this path is not guarded by updating.
     */
    public void handleGenericObjectListener(Object source, Object value) {
        try {
            this.listener.broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }
}
