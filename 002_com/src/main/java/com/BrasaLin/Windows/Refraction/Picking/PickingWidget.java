/*
 * Builds a Swing panel for choosing how traces in an Ensemble are picked: by shot, by a header
 * pick index, by a hybrid pick index, or by a header value range. The four modes are radio buttons
 * in one ButtonGroup; each mode has its own controls, and the range controls are enabled only
 * while range mode is selected. countMatchingTraces reports how many traces the current mode
 * selects, and markTraces sets each trace's paint visibility and highlight flags to match. Every
 * user change, and every change from the key selector's header model, is passed on through one
 * broadcaster with this panel as sender. A ComponentBinder ties the controls to named parameters
 * so they can be loaded and reset, and the suppressEvents flag keeps item events quiet while
 * settings are changed from code.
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

import com.BrasaLin.Refraction.DelayTime.DelayModel;
import com.BrasaLin.Refraction.HybridGLI.GliProcessor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ComponentBinder;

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
 * The panel registers itself as listener on its radios, text fields, combos and the key selector's
 * header model, so all change handling is in this class; the MouseListener methods are left empty.
 */
public class PickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {
    /**
     * Mode radios; their labels come from the decoded string table, and the constructor selects
     * shotRadio, so one mode is always selected from the start.
     */
    protected JRadioButton shotRadio = new JRadioButton(strings[19]);
    protected JRadioButton rangeRadio = new JRadioButton(strings[10]);
    protected JRadioButton headerRadio = new JRadioButton(strings[14]);
    protected JRadioButton hybridRadio = new JRadioButton(strings[5]);
    protected ButtonGroup modeGroup = new ButtonGroup();
    /**
     * Starts as Shot and is passed to keyWidget only through setPickPlane.
     */
    protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
    protected LinearLayoutWidget headerRow;
    /**
     * Index 0 works as a wildcard that matches any header value of 1 or more; indices 1 to 9 match
     * that exact value.
     */
    protected JComboBox<String> headerCombo = new JComboBox<String>();
    protected LinearLayoutWidget hybridRow;
    protected JComboBox<String> hybridCombo = new JComboBox<String>();
    protected LinearLayoutWidget rangeRow;
    protected EnsembleHeaderSelector keyWidget;
    protected JTextField minField = new JTextField("");
    protected JTextField maxField = new JTextField(strings[24]);
    /**
     * Maps parameter names to controls; loadParameters and resetInputs work only through it.
     */
    protected ComponentBinder binder;
    /**
     * Outside listeners get this panel as sender and a null argument; getListener hands it out.
     */
    protected GenericObjectListener broadcaster;
    /**
     * True only while setRange, selectShot or selectHeader change controls from code, so
     * itemStateChanged does not broadcast for those changes; each method clears it in a finally
     * block.
     */
    protected boolean suppressEvents = false;
    private static final String[] strings;

    // Decodes the packed string table: a first block keyed with 30, a second block keyed with 120.
    static {
        // Both blocks write into this one array, and count keeps running across them, so the
        // second block's strings follow the first block's.
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk of each block has a fixed length (16 here, 13 for the second
        // block); after that, each chunk's length is read from the character just before it.
        int chunkLength = 16;
        int seed = 30;
        int pos = -1;
        while (true) {
            // pos starts at -1 so the pre-increment reads from 0: the first chunk spans 0 to 15,
            // character 16 gives the next length L, and the next chunk spans 17 to 16+L.
            char[] chars = packed.substring(++pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every 7 characters within a chunk, so character 0 and character
                // 7 use the same mask.
                switch (k % 7) {
                    case 0: {
                        mask = 89;
                        break;
                    }
                    case 1: {
                        mask = 10;
                        break;
                    }
                    case 2: {
                        mask = 22;
                        break;
                    }
                    case 3: {
                        mask = 126;
                        break;
                    }
                    case 4: {
                        mask = 54;
                        break;
                    }
                    case 5: {
                        mask = 75;
                        break;
                    }
                    default: {
                        mask = 40;
                        break;
                    }
                }
                // Each character is XORed with seed^mask; the same position therefore gets a
                // different key in the second block, because the seed there is 120 instead of 30.
                chars[k] = (char)(chars[k] ^ (seed ^ mask));
            }
            // Interned, so equal decoded strings share one instance.
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // When the first block runs out, the loop resets pos, switches to the second block and
            // seed 120, and runs again; when the second block runs out, decoding ends.
            if (seed == 120) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 13;
            pos = -1;
            seed = 120;
        }
        strings = decoded;
    }

    public PickingWidget(String name) {
        super(Direction.Vertical, 3, name);
        String[] stringArray = strings;
        // Created before the try block, so getListener and the binder calls have objects to work
        // on even if building the layout throws.
        this.binder = new ComponentBinder();
        this.broadcaster = new GenericObjectListener();
        try {
            this.keyWidget = new EnsembleHeaderSelector(3, stringArray[28]);
            // Choosing a key or value in the selector triggers handleGenericObjectListener, which
            // rebroadcasts the change.
            this.keyWidget.getHeaderModel().addListener(this);
            this.modeGroup.add(this.shotRadio);
            this.modeGroup.add(this.rangeRadio);
            this.modeGroup.add(this.headerRadio);
            this.modeGroup.add(this.hybridRadio);
            // Pressing Enter in either bound field fires actionPerformed, and that broadcasts.
            this.minField.addActionListener(this);
            this.maxField.addActionListener(this);
            this.shotRadio.addActionListener(this);
            this.rangeRadio.addActionListener(this);
            this.headerRadio.addActionListener(this);
            this.hybridRadio.addActionListener(this);
            this.addComponent(this.shotRadio, 0);
            this.shotRadio.setSelected(true);
            this.createGapLabel(20);
            this.addComponent(this.headerRadio, 0);
            this.headerRow = this.createHorizontal(0, null, 0);
            this.headerRow.addComponent(new JLabel(stringArray[15]), 0);
            this.headerRow.addComponent(this.headerCombo, 10);
            this.headerCombo.addItem(stringArray[20]);
            // Fills items 1 to 9 after the wildcard item 0, so the combo has 10 entries;
            // setPickIndex checks its bounds against this count.
            for (int i = 1; i < 10; ++i) {
                this.headerCombo.addItem(String.format(strings[13], i));
            }
            this.headerCombo.setSelectedIndex(0);
            // Added after setSelectedIndex(0), so the initial selection does not fire a broadcast.
            this.headerCombo.addItemListener(this);
            this.createGapLabel(20);
            this.addComponent(this.hybridRadio, 0);
            this.hybridRow = this.createHorizontal(0, null, 0);
            this.hybridRow.addComponent(new JLabel(stringArray[21]), 0);
            this.hybridRow.addComponent(this.hybridCombo, 10);
            this.hybridCombo.addItem(stringArray[16]);
            for (int i2 = 1; i2 < 10; ++i2) {
                this.hybridCombo.addItem(String.format(strings[7], i2));
            }
            this.hybridCombo.setSelectedIndex(0);
            this.hybridCombo.addItemListener(this);
            this.createGapLabel(20);
            this.addComponent(this.rangeRadio, 0);
            // Holds the key selector and the min/max fields; it starts disabled unless range mode
            // is selected, and actionPerformed keeps its enabled state in step with the range
            // radio.
            this.rangeRow = this.createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
            this.rangeRow.addComponent(this.keyWidget, 0);
            LinearLayoutWidget rangeLayout = this.rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            rangeLayout.addComponent(new JLabel(stringArray[4]), 0);
            rangeLayout.addComponent(this.minField, 10);
            rangeLayout.addComponent(new JLabel(stringArray[11]), 0);
            rangeLayout.addComponent(this.maxField, 10);
            this.rangeRow.setEnabled(this.rangeRadio.isSelected());
            this.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            this.binder.bind(stringArray[8], this.headerCombo, 0);
            this.binder.bind(stringArray[25], this.hybridCombo, 0);
            this.binder.bind(stringArray[18], 0);
            // All four radios are bound under the same name, so together they are saved and loaded
            // as one mode setting.
            this.binder.bind(stringArray[6], this.shotRadio);
            this.binder.bind(stringArray[6], this.headerRadio);
            this.binder.bind(stringArray[6], this.hybridRadio);
            this.binder.bind(stringArray[6], this.rangeRadio);
            this.binder.bind(stringArray[23], this.keyWidget, stringArray[12], stringArray[27]);
            this.binder.bind(stringArray[1], this.minField, "");
            this.binder.bind(stringArray[9], this.maxField, stringArray[29]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public boolean isHeaderMode() {
        return this.headerRadio.isSelected();
    }

    /**
     * Reads the subtree stored under one fixed name and pushes its values into the bound controls.
     */
    public void loadParameters(ParameterTree selection) {
        try {
            this.binder.load(selection.ParameterTree_get(strings[3]));
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void resetInputs() {
        try {
            this.binder.reset();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns how many traces the current mode selects. It returns 0 for a null ensemble, when a
     * needed delay config or header entry is missing, when no radio is selected, or when any
     * exception occurs (the exception is logged).
     */
    public int countMatchingTraces(Ensemble current) {
        Ensemble ensemble = current;
        try {
            if (ensemble == null) {
                return 0;
            }
            if (this.shotRadio.isSelected()) {
                return ensemble.traceCount();
            }
            if (this.hybridRadio.isSelected()) {
                // Hybrid mode needs at least one delay configuration; applying it writes the
                // header entry that is read below.
                GliProcessor gli = RefractionSession.current().getGliProcessor();
                if (gli.getDelayConfig().getCount() < 1) {
                    return 0;
                }
                gli.getDelayConfig().apply(ensemble, strings[22]);
                if (!ensemble.dictionary().containsEntry(strings[12], strings[22])) {
                    return 0;
                }
                int selected = this.hybridCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex(strings[12], strings[22]);
                int count = 0;
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int value = trace.header().getInt(index);
                    // Counting also clears the visible flag on every trace it scans, whether or
                    // not that trace matches.
                    trace.paint.visible = false;
                    // A value of 0 or less never matches. For example, with values [0,2,3,2],
                    // selected index 2 gives 2, and index 0 gives 3.
                    if (value >= 1 && (value == selected || selected == 0)) {
                        ++count;
                    }
                }
                return count;
            }
            if (this.headerRadio.isSelected()) {
                DelayModel delays = RefractionSession.getDelayModel();
                if (delays.getConfig().getCount() < 1) {
                    return 0;
                }
                if (!ensemble.dictionary().containsEntry(strings[12], strings[0])) {
                    return 0;
                }
                int selected = this.headerCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex(strings[12], strings[0]);
                int count = 0;
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int value = trace.header().getInt(index);
                    // Header mode also rewrites highlighted, so afterwards exactly the matching
                    // traces are highlighted.
                    trace.paint.visible = false;
                    trace.paint.highlighted = false;
                    if (value >= 1 && (value == selected || selected == 0)) {
                        ++count;
                        trace.paint.highlighted = true;
                    }
                }
                return count;
            }
            if (this.rangeRadio.isSelected()) {
                String keyName = this.keyWidget.getKeyName();
                String valueName = this.keyWidget.getValueName();
                if (!ensemble.dictionary().containsEntry(keyName, valueName)) {
                    return 0;
                }
                int index = ensemble.dictionary().getEntryIndex(keyName, valueName);
                // Both bounds are inclusive: with min 100 and max 200, values 100 and 200 count
                // but 250 does not, and if min is greater than max nothing counts.
                double minValue = Tools_Widget.extractDouble(this.minField, 0.0, -1.0E30, 1.0E30);
                double maxValue = Tools_Widget.extractDouble(this.maxField, 0.0, -1.0E30, 1.0E30);
                int count = 0;
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    double value = trace.header().getDouble(index);
                    if (value >= minValue && value <= maxValue) {
                        ++count;
                    }
                }
                return count;
            }
            return 0;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

    /**
     * Sets the paint flags for the current mode. Every trace is first made visible and
     * highlighted, so shot mode, and any mode that returns early because an entry is missing,
     * leaves all traces shown.
     */
    public void markTraces(Ensemble current) {
        Ensemble ensemble = current;
        try {
            if (ensemble == null) {
                return;
            }
            for (int n = 0; n < ensemble.traceCount(); ++n) {
                EnsembleTrace trace = ensemble.trace(n);
                trace.paint.visible = true;
                trace.paint.highlighted = true;
            }
            if (this.hybridRadio.isSelected()) {
                GliProcessor gli = RefractionSession.current().getGliProcessor();
                if (gli.getDelayConfig().getCount() < 1) {
                    // With no delay configuration, this switches the panel to shot mode for later
                    // calls and leaves all traces shown.
                    this.shotRadio.setSelected(true);
                    return;
                }
                gli.getDelayConfig().apply(ensemble, strings[17]);
                if (!ensemble.dictionary().containsEntry(strings[2], strings[22])) {
                    return;
                }
                int selected = this.hybridCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex(strings[12], strings[22]);
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int value = trace.header().getInt(index);
                    trace.paint.visible = false;
                    // Hybrid mode changes only visibility; highlighted stays true from the reset
                    // above.
                    if (value >= 1 && (value == selected || selected == 0)) {
                        trace.paint.visible = true;
                    }
                }
                return;
            }
            if (this.headerRadio.isSelected()) {
                DelayModel delays = RefractionSession.getDelayModel();
                if (delays.getConfig().getCount() < 1) {
                    this.shotRadio.setSelected(true);
                    return;
                }
                if (!ensemble.dictionary().containsEntry(strings[12], strings[26])) {
                    return;
                }
                int selected = this.headerCombo.getSelectedIndex();
                int index = ensemble.dictionary().getEntryIndex(strings[12], strings[0]);
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int value = trace.header().getInt(index);
                    trace.paint.visible = false;
                    trace.paint.highlighted = false;
                    // Header mode shows and highlights only matching traces; using the same rule
                    // as countMatchingTraces keeps the count and the display in agreement.
                    if (value >= 1 && (value == selected || selected == 0)) {
                        trace.paint.visible = true;
                        trace.paint.highlighted = true;
                    }
                }
                return;
            }
            if (this.rangeRadio.isSelected()) {
                String keyName = this.keyWidget.getKeyName();
                String valueName = this.keyWidget.getValueName();
                if (!ensemble.dictionary().containsEntry(keyName, valueName)) {
                    return;
                }
                int index = ensemble.dictionary().getEntryIndex(keyName, valueName);
                double minValue = Tools_Widget.extractDouble(this.minField, 0.0, -1.0E30, 1.0E30);
                double maxValue = Tools_Widget.extractDouble(this.maxField, 0.0, -1.0E30, 1.0E30);
                for (int n = 0; n < ensemble.traceCount(); ++n) {
                    EnsembleTrace trace = ensemble.trace(n);
                    double x = trace.header().getDouble(index);
                    EnsembleTrace.PaintInfo paintInfo = trace.paint;
                    // Range mode uses the same inclusive bounds as countMatchingTraces, and it
                    // leaves highlighted set from the reset.
                    paintInfo.visible = x >= minValue && x <= maxValue;
                }
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Mouse events are accepted but ignored.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Gives the key selector the header entries it can offer for range picking.
     */
    public void setDictionary(EnsembleHeaderDictionary hdrDict) {
        try {
            this.keyWidget.setDictionary(hdrDict);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public GenericObjectListener getListener() {
        return this.broadcaster;
    }

    /**
     * Applies one index to both combos so the header and hybrid modes stay in step. An index
     * outside 0 to 9 is ignored without error. This method does not set suppressEvents, so a real
     * change still broadcasts through itemStateChanged.
     */
    public void setPickIndex(int pickIndex) {
        try {
            if (pickIndex >= 0 && pickIndex < this.headerCombo.getItemCount()) {
                this.headerCombo.setSelectedIndex(pickIndex);
                this.hybridCombo.setSelectedIndex(pickIndex);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void setPickPlane(PickPlaneEnum plane) {
        try {
            this.pickPlane = plane;
            this.keyWidget.setPickPlane(this.pickPlane);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Switches to range mode with the given key and bounds. Numbers are written with
     * Double.toString, so 1500 appears as "1500.0". With notifyListeners set, listeners get a
     * single broadcast after all the fields are set.
     */
    public void setRange(String mainKey, String subKey, double min, double max, boolean notifyListeners) {
        try {
            this.suppressEvents = true;
            this.keyWidget.select(mainKey, subKey);
            this.minField.setText(Double.toString(min));
            this.maxField.setText(Double.toString(max));
            this.rangeRadio.setSelected(true);
            if (notifyListeners) {
                this.broadcaster.broadcast(this, null);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        finally {
            // Cleared in finally so an exception cannot leave item events muted for good.
            this.suppressEvents = false;
        }
    }

    /**
     * Selects shot mode from code, optionally broadcasting once.
     */
    public void selectShot(boolean notifyListeners) {
        try {
            this.suppressEvents = true;
            this.shotRadio.setSelected(true);
            if (notifyListeners) {
                this.broadcaster.broadcast(this, null);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        finally {
            this.suppressEvents = false;
        }
    }

    /**
     * Selects header mode with the wildcard index, so every trace with a value of 1 or more
     * matches; the combo change fires no broadcast of its own.
     */
    public void selectHeader(boolean notifyListeners) {
        try {
            this.suppressEvents = true;
            this.headerRadio.setSelected(true);
            this.headerCombo.setSelectedIndex(0);
            if (notifyListeners) {
                this.broadcaster.broadcast(this, null);
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        finally {
            this.suppressEvents = false;
        }
    }

    /**
     * Handles radio clicks and Enter in the fields. The range row's enabled state is updated
     * before broadcasting, so listeners see the panel already in its new state.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.rangeRow.setEnabled(this.rangeRadio.isSelected());
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * A combo selection change fires both a deselect and a select event, so one user change here
     * broadcasts twice.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (this.suppressEvents) {
                return;
            }
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Passes key selector changes on to this panel's own listeners, with this panel as sender.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object arg2) {
        try {
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
