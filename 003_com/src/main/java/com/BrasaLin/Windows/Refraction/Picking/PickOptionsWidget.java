/*
 * Provides a Swing panel for choosing which traces of an ensemble to select, using four mutually
 * exclusive radio modes: all traces, a picking index read from the delay-time model, a picking
 * index produced by the current hybrid GLI session, or a header value within a numeric range.
 * countMatchingTraces reports how many traces the current mode would pick, and applySelection
 * writes the result into each trace's paint flags. User edits to radios, combos, the min/max
 * fields or the header selector are all re-broadcast through one change broadcaster. The setter
 * methods change controls programmatically and raise the updating flag so combo item events do not
 * broadcast while they work. A form builder ties the controls to named settings so they can be
 * loaded from a parameter tree or reset.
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
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.HybridGLI.HybridGliSession;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.FormBuilder;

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

public class PickOptionsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {
    /**
     * Display and settings-key texts for the panel, filled once by the static block below and
     * indexed by fixed positions throughout the class.
     */
    private static final String[] STRINGS;

    static {
        // The text table is packed in two parts, each decoded with its own key.
        String[] strings = new String[30];
        // count is the next free slot in strings; position walks the packed text, and chunkLength
        // holds the length of the chunk about to be read.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 3;
        int position = -1;
        int key = 107;
        boolean lastPart = false;
        while (true) {
            position++;
            // Reads one chunk starting just after the current position; the character found right
            // after a chunk gives the length of the next one.
            String chunk = packed.substring(position, position + chunkLength);
            strings[count++] = decode(chunk, key);
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // When a part is used up, the loop either stops, if the second part is done, or resets
            // the cursor, length and key and decodes the second part into the same array.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = 9;
            position = -1;
            key = 80;
            lastPart = true;
        }
        STRINGS = strings;
    }

    /**
     * The four mode radios share radioGroup, so selecting one deselects the others; the counting
     * and selection methods test them in a fixed order.
     */
    protected JRadioButton allTracesRadio = new JRadioButton(STRINGS[16]);
    protected JRadioButton rangeRadio = new JRadioButton(STRINGS[10]);
    protected JRadioButton headerIndexRadio = new JRadioButton(STRINGS[26]);
    protected JRadioButton pickingRadio = new JRadioButton(STRINGS[5]);

    protected ButtonGroup radioGroup = new ButtonGroup();
    /**
     * Stored here and forwarded to the header selector so that its header list follows the chosen
     * plane.
     */
    protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;

    protected LinearLayoutWidget firstComboRow;
    protected JComboBox<String> firstCombo = new JComboBox<>();

    protected LinearLayoutWidget secondComboRow;
    protected JComboBox<String> secondCombo = new JComboBox<>();

    protected LinearLayoutWidget rangeContainer;
    protected EnsembleHeaderSelector headerSelector;
    /**
     * Bounds for range mode, parsed on each count or apply call rather than cached.
     */
    protected JTextField minField = new JTextField("");
    protected JTextField maxField = new JTextField(STRINGS[21]);

    protected FormBuilder formBuilder = new FormBuilder();
    /**
     * Notifies outside listeners whenever any control changes, passing this panel as the sender
     * and null as the argument.
     */
    protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
    /**
     * Set by the programmatic setters so itemStateChanged stays quiet while combos are changed
     * from code.
     */
    protected boolean updating = false;

    public PickOptionsWidget(String title) {
        super(Direction.Vertical, 3, title);
        try {
            headerSelector = new EnsembleHeaderSelector(3, STRINGS[19]);
            // Changes in the header selector reach handleGenericObjectListener and are passed on
            // to this panel's listeners.
            headerSelector.getChangeBroadcaster().addListener(this);

            radioGroup.add(allTracesRadio);
            radioGroup.add(rangeRadio);
            radioGroup.add(headerIndexRadio);
            radioGroup.add(pickingRadio);

            // Pressing Enter in a bound field and clicking any radio both go to actionPerformed.
            minField.addActionListener(this);
            maxField.addActionListener(this);
            allTracesRadio.addActionListener(this);
            rangeRadio.addActionListener(this);
            headerIndexRadio.addActionListener(this);
            pickingRadio.addActionListener(this);

            addComponent(allTracesRadio, 0);
            // All-traces mode is the default, so one radio is selected before any settings are
            // loaded.
            allTracesRadio.setSelected(true);

            createGapLabel(20);
            addComponent(headerIndexRadio, 0);
            firstComboRow = createHorizontal(0, null, 0);
            firstComboRow.addComponent(new JLabel(STRINGS[17]), 0);
            firstComboRow.addComponent(firstCombo, 10);
            firstCombo.addItem(STRINGS[3]);
            // Builds ten entries: index 0 is the wildcard entry, and indices 1 to 9 are the
            // picking numbers that trace headers are compared with.
            for (int index = 1; index < 10; index++) {
                firstCombo.addItem(String.format(STRINGS[13], index));
            }
            firstCombo.setSelectedIndex(0);
            firstCombo.addItemListener(this);

            createGapLabel(20);
            addComponent(pickingRadio, 0);
            secondComboRow = createHorizontal(0, null, 0);
            secondComboRow.addComponent(new JLabel(STRINGS[29]), 0);
            secondComboRow.addComponent(secondCombo, 10);
            secondCombo.addItem(STRINGS[9]);
            for (int index = 1; index < 10; index++) {
                secondCombo.addItem(String.format(STRINGS[20], index));
            }
            secondCombo.setSelectedIndex(0);
            secondCombo.addItemListener(this);

            createGapLabel(20);
            addComponent(rangeRadio, 0);
            rangeContainer = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
            rangeContainer.addComponent(headerSelector, 0);

            LinearLayoutWidget rangeRow = rangeContainer.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            rangeRow.addComponent(new JLabel(STRINGS[22]), 0);
            rangeRow.addComponent(minField, 10);
            rangeRow.addComponent(new JLabel(STRINGS[0]), 0);
            rangeRow.addComponent(maxField, 10);
            // The range controls start disabled because all-traces mode is selected;
            // actionPerformed keeps this enabled state in step with the range radio.
            rangeContainer.setEnabled(rangeRadio.isSelected());

            addStretch(10);
            // Shrinks the fonts of this panel by two points, passing true so nested components are
            // included.
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // These bindings are what restoreSettings loads into and resetSettings restores; the
            // four radios all use one shared key.
            formBuilder.bind(STRINGS[12], firstCombo, 0);
            formBuilder.bind(STRINGS[18], secondCombo, 0);
            formBuilder.addValue(STRINGS[2], 0);
            formBuilder.bind(STRINGS[1], allTracesRadio);
            formBuilder.bind(STRINGS[1], headerIndexRadio);
            formBuilder.bind(STRINGS[1], pickingRadio);
            formBuilder.bind(STRINGS[1], rangeRadio);
            formBuilder.bind(STRINGS[23], headerSelector, STRINGS[8], STRINGS[6]);
            formBuilder.bind(STRINGS[7], minField, "");
            formBuilder.bind(STRINGS[28], maxField, STRINGS[11]);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Lets callers check for header-index mode without reaching into the radio buttons.
     */
    public boolean isHeaderIndexSelected() {
        return headerIndexRadio.isSelected();
    }

    /**
     * Loads the saved values for these controls from one child node of the given tree; errors go
     * to the exception monitor and leave the controls as they were.
     */
    public void restoreSettings(ParameterTree parameterTree) {
        try {
            formBuilder.load(parameterTree.ParameterTree_get(STRINGS[15]));
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    public void resetSettings() {
        try {
            formBuilder.reset();
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Returns how many traces of the ensemble match the current mode, or 0 for a null ensemble,
     * missing data or any exception. In picking and header-index modes it also clears the paint
     * flags of every trace, and header-index mode sets the highlighted flag on matches.
     */
    public int countMatchingTraces(Ensemble ensemble) {
        try {
            if (ensemble == null)
                return 0;

            // All-traces mode needs no header lookup; every trace counts.
            if (allTracesRadio.isSelected())
                return ensemble.traceCount();

            if (pickingRadio.isSelected()) {
                HybridGliSession hybridGliSession = RefractionContext.getCurrent().getHybridGliSession();
                // With no delay times in the session there is nothing to write into headers, so
                // nothing can match.
                if (hybridGliSession.getDelayTimes().getCount() < 1)
                    return 0;

                // Writes the session's delay-time picks into the ensemble's trace headers, so the
                // lookup below can find that header entry.
                hybridGliSession.getDelayTimes().writeToHeader(ensemble, STRINGS[4]);
                if (!ensemble.dictionary().containsEntry(STRINGS[14], STRINGS[4]))
                    return 0;

                // The combo index doubles as the wanted picking number: 0 means any, 1 to 9 means
                // that exact value.
                int pickingA_Index = secondCombo.getSelectedIndex();
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                int pickingAIndex = dictionary.getEntryIndex(STRINGS[14], STRINGS[4]);
                int matchCount = 0;
                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                    EnsembleTrace ensembleTrace = ensemble.trace(traceIndex);
                    int pickingA = ensembleTrace.header().getInt(pickingAIndex);
                    ensembleTrace.paintInfo.selected = false;
                    // Example: with combo index 0, a header value of 4 matches; with combo index
                    // 3, only a value of 3 matches; a value of 0 or below never matches.
                    if (pickingA >= 1 && (pickingA == pickingA_Index || pickingA_Index == 0))
                        matchCount++;

                }

                return matchCount;
            }

            // Uses the header entry already in the ensemble; unlike picking mode, nothing is
            // written to the headers first.
            if (headerIndexRadio.isSelected()) {
                DelayTimeModel delayTimeModel = RefractionContext.getDelayTimeModel();
                if (delayTimeModel.getDelayTimes().getCount() < 1)
                    return 0;

                EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                if (!dictionary.containsEntry(STRINGS[14], STRINGS[24]))
                    return 0;

                // Same scheme as picking mode, read from the first combo.
                int pickingIndex = firstCombo.getSelectedIndex();
                dictionary = ensemble.dictionary();
                int pickingAIndex = dictionary.getEntryIndex(STRINGS[14], STRINGS[24]);
                int matchCount = 0;
                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                    EnsembleTrace entry = ensemble.trace(traceIndex);
                    int pickingA = entry.header().getInt(pickingAIndex);
                    entry.paintInfo.selected = false;
                    entry.paintInfo.highlighted = false;
                    // Matches are also highlighted here, so header-index mode changes the display
                    // even when it is only counting.
                    if (pickingA >= 1 && (pickingA == pickingIndex || pickingIndex == 0)) {
                        matchCount++;
                        entry.paintInfo.highlighted = true;
                    }
                }

                return matchCount;
            }

            // Range mode reads the header group and name chosen in the header selector; if the
            // ensemble has no such entry, nothing matches.
            if (rangeRadio.isSelected()) {
                String dictionaryKey = headerSelector.getSelectedGroup();
                String dictionaryValue = headerSelector.getSelectedName();
                if (!ensemble.dictionary().containsEntry(dictionaryKey, dictionaryValue))
                    return 0;

                int rangeIndex = ensemble.dictionary().getEntryIndex(dictionaryKey, dictionaryValue);
                // Blank or unparsable text falls back to 0.0, and values are held between -1e30
                // and 1e30.
                double minValue = Tools_Widget.extractDouble(minField, 0.0, -1.0E30, 1.0E30);
                double maxValue = Tools_Widget.extractDouble(maxField, 0.0, -1.0E30, 1.0E30);
                int matchCount = 0;
                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                    EnsembleTrace traceEntry = ensemble.trace(traceIndex);
                    double value = traceEntry.header().getDouble(rangeIndex);
                    // Both bounds are inclusive: with min 10 and max 20, values 10, 15 and 20
                    // match, 20.5 does not. If min is above max, nothing matches.
                    if (value >= minValue && value <= maxValue)
                        matchCount++;
                }

                return matchCount;
            }
            // Reached only when no radio is selected.
            return 0;

        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
            return 0;
        }
    }

    /**
     * Marks every trace as selected and highlighted first, then narrows the selected flags by the
     * current mode. In all-traces mode, and whenever a mode's header entry is absent, every trace
     * stays selected.
     */
    public void applySelection(Ensemble ensemble) {
        try {
            if (ensemble == null)
                return;

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                EnsembleTrace traceRef = ensemble.trace(traceIndex);
                traceRef.paintInfo.selected = true;
                traceRef.paintInfo.highlighted = true;
            }

            if (pickingRadio.isSelected()) {
                HybridGliSession oSelection = RefractionContext.getCurrent().getHybridGliSession();
                // With no delay times, the panel falls back to all-traces mode, leaving the flags
                // set by the first loop.
                if (oSelection.getDelayTimes().getCount() < 1) {
                    allTracesRadio.setSelected(true);
                    return;
                }

                oSelection.getDelayTimes().writeToHeader(ensemble, STRINGS[27]);
                if (!ensemble.dictionary().containsEntry(STRINGS[14], STRINGS[4])) {
                    return;
                }

                int pickingA_Index = secondCombo.getSelectedIndex();
                EnsembleHeaderDictionary dictionaryObj = ensemble.dictionary();
                int pickingAIndex = dictionaryObj.getEntryIndex(STRINGS[14], STRINGS[4]);
                for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                    EnsembleTrace traceX = ensemble.trace(traceIndex);
                    int pickingA = traceX.header().getInt(pickingAIndex);
                    traceX.paintInfo.selected = false;
                    // Same match rule as countMatchingTraces, applied to the selected flag;
                    // highlighted stays true from the first loop.
                    if (pickingA >= 1 && (pickingA == pickingA_Index || pickingA_Index == 0)) {
                        traceX.paintInfo.selected = true;
                    }
                }

            } else if (headerIndexRadio.isSelected()) {
                DelayTimeModel delayTimeObj = RefractionContext.getDelayTimeModel();
                // As in picking mode, an empty delay-time model switches the panel to all-traces
                // mode and keeps every trace selected.
                if (delayTimeObj.getDelayTimes().getCount() < 1) {
                    allTracesRadio.setSelected(true);
                    return;
                }

                EnsembleHeaderDictionary dictionaryObj = ensemble.dictionary();
                if (!dictionaryObj.containsEntry(STRINGS[14], STRINGS[25])) {
                    return;
                }

                int pickingIdx = firstCombo.getSelectedIndex();
                dictionaryObj = ensemble.dictionary();
                int pickingAIdx = dictionaryObj.getEntryIndex(STRINGS[14], STRINGS[24]);
                for (int i = 0; i < ensemble.traceCount(); i++) {
                    EnsembleTrace pickingTrace = ensemble.trace(i);
                    int value = pickingTrace.header().getInt(pickingAIdx);
                    pickingTrace.paintInfo.selected = false;
                    pickingTrace.paintInfo.highlighted = false;
                    // In this mode both flags follow the match, so traces that do not match lose
                    // their highlight as well.
                    if (value >= 1 && (value == pickingIdx || pickingIdx == 0)) {
                        pickingTrace.paintInfo.selected = true;
                        pickingTrace.paintInfo.highlighted = true;
                    }
                }

            } else if (rangeRadio.isSelected()) {
                String rangeGroup = headerSelector.getSelectedGroup();
                String rangeName = headerSelector.getSelectedName();
                if (!ensemble.dictionary().containsEntry(rangeGroup, rangeName)) {
                    return;
                }

                int rangeIndex = ensemble.dictionary().getEntryIndex(rangeGroup, rangeName);
                double minBound = Tools_Widget.extractDouble(minField, 0.0D, -1.0E30D, 1.0E30D);
                double maxBound = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E30D, 1.0E30D);
                for (int i = 0; i < ensemble.traceCount(); i++) {
                    EnsembleTrace rangeTrace = ensemble.trace(i);
                    double value = rangeTrace.header().getDouble(rangeIndex);
                    // Only the selected flag follows the inclusive range test; every trace keeps
                    // the highlight set by the first loop.
                    rangeTrace.paintInfo.selected = value >= minBound && value <= maxBound;
                }
            }
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * The mouse handlers are empty, so mouse events have no effect on this panel.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Passes a new header dictionary to the header selector so range mode can offer its entries.
     */
    public void updateDictionary(EnsembleHeaderDictionary dictionary) {
        try {
            headerSelector.setDictionary(dictionary);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    public GenericObjectListener getChangeBroadcaster() {
        return changeBroadcaster;
    }

    /**
     * Sets both picking combos to the same index; an out-of-range index is ignored. It does not
     * raise the updating flag, so each combo change goes through itemStateChanged and broadcasts.
     */
    public void selectIndex(int index) {
        try {
            if (index < 0 || index >= firstCombo.getItemCount())
                return;

            firstCombo.setSelectedIndex(index);
            secondCombo.setSelectedIndex(index);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Keeps the plane stored here and in the header selector the same.
     */
    public void setPickPlane(PickPlaneEnum planeType) {
        try {
            pickPlane = planeType;
            headerSelector.setPickPlane(pickPlane);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Switches to range mode on the given header and bounds, for example from picks made
     * elsewhere, then broadcasts once if asked.
     */
    public void setHeaderAndRange(String headerGroup, String headerName, double minimum, double maximum, boolean broadcast) {
        try {
            // Raised before the controls change so combo item events do not broadcast in the
            // middle of the update.
            updating = true;
            headerSelector.setSelection(headerGroup, headerName);
            minField.setText(Double.toString(minimum));
            maxField.setText(Double.toString(maximum));
            // Setting the radio from code does not call actionPerformed, so the range controls'
            // enabled state is not updated here.
            rangeRadio.setSelected(true);

            if (broadcast)
                changeBroadcaster.broadcast(this, null);

        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        } finally {
            // Cleared in finally so an exception cannot leave item events muted.
            updating = false;
        }
    }

    /**
     * Returns the panel to all-traces mode, broadcasting only when asked.
     */
    public void selectAllTraces(boolean broadcast) {
        try {
            updating = true;
            allTracesRadio.setSelected(true);
            if (broadcast)
                changeBroadcaster.broadcast(this, null);

        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        } finally {
            updating = false;
        }
    }

    /**
     * Selects header-index mode with the any-picking entry, so every trace with a positive picking
     * value matches.
     */
    public void selectHeaderIndexMode(boolean broadcast) {
        try {
            updating = true;
            headerIndexRadio.setSelected(true);
            firstCombo.setSelectedIndex(0);
            if (broadcast)
                changeBroadcaster.broadcast(this, null);

        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        } finally {
            updating = false;
        }
    }

    /**
     * Handles radio clicks and Enter in the min/max fields: enables the range controls only in
     * range mode, then tells listeners.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            rangeContainer.setEnabled(rangeRadio.isSelected());
            changeBroadcaster.broadcast(this, null);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Fires for combo selection changes; while a setter is running, the event is dropped so the
     * setter decides whether to broadcast.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (updating)
                return;

            changeBroadcaster.broadcast(this, null);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Forwards header selector changes as a change of this panel, with this panel as the sender.
     */
    public void handleGenericObjectListener(Object sender, Object args) {
        try {
            changeBroadcaster.broadcast(this, null);
        } catch (Exception exc) {
            ExceptionMonitor.add(exc);
        }
    }

    // XORs each character with the part key and a repeating seven-value mask.
    private static String decode(String chunk, int key) {
        char[] dataChars = chunk.toCharArray();
        for (int i = 0; i < dataChars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 4;
                    break;
                case 4:
                    mask = 60;
                    break;
                case 5:
                    mask = 24;
                    break;
                default:
                    mask = 73;
                    break;
            }
            // The part key and the position mask are XORed together and then applied to the
            // character, so running decode on its own output gives back the input.
            dataChars[i] = (char) (dataChars[i] ^ (key ^ mask));
        }
        // Interning returns the canonical pooled instance, so equal decoded texts share one String
        // object.
        return new String(dataChars).intern();
    }
}
