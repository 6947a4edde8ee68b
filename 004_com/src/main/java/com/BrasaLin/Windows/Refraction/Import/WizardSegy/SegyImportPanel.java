/*
 * Builds a wizard page of Swing controls in three titled vertical groups: a general group holding
 * a grid of channel rows, a group around agcBox and a group around taperBox. It keeps their
 * enabled states consistent with the checkboxes and copies the values into a shared
 * SegyWizardSettings when applySettings is called. Every registered checkbox routes through
 * actionPerformed to handleGenericObjectListener and then refreshEnabledState, which onEnter also
 * calls so the page reflects settings.extension each time it is entered. Display texts come from
 * the static labels table, which is filled during class initialisation, before any instance field
 * initialiser reads it.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyImportPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {

    /**
     * Shared with the rest of the wizard: refreshEnabledState reads its extension, and
     * applySettings overwrites items and the scalar fields.
     */
    protected SegyWizardSettings settings;
    /**
     * Master switch that gates the sample fields, the cut-frequency pair, every channel row,
     * agcBox and taperBox, but not muteDistanceField.
     */
    protected JCheckBox enableBox = new JCheckBox(labels[16]);
    protected JTextField sampleRateField = new JTextField(labels[4]);
    protected JTextField sampleIntervalField = new JTextField("");
    protected JCheckBox lowCutBox = new JCheckBox(labels[12]);
    protected JTextField lowCutFrequencyField = new JTextField("");
    protected JTextField highCutFrequencyField = new JTextField(labels[18]);
    protected JCheckBox muteBox = new JCheckBox(labels[3]);
    protected JTextField muteDistanceField = new JTextField("");
    protected JCheckBox agcBox = new JCheckBox(labels[11]);
    protected JTextField agcWindowField = new JTextField(labels[31]);
    protected JTextField agcLengthField = new JTextField(labels[35]);
    protected JCheckBox taperBox = new JCheckBox(labels[23]);
    protected JTextField taperStartField = new JTextField(labels[32]);
    protected JTextField taperEndField = new JTextField(labels[2]);
    /**
     * channelBoxes through highFields are parallel arrays indexed by row, allocated with length
     * rowCount in createGeneralPanel, so they stay null if that method fails before allocating
     * them.
     */
    protected JCheckBox[] channelBoxes;
    protected JComboBox[] modeCombos;
    protected JTextField[] channelFields;
    protected JTextField[] lowFields;
    protected JTextField[] highFields;
    protected GridLayoutWidget channelGrid;
    /**
     * Sizes the row arrays and bounds every row loop, so it must not change after
     * createGeneralPanel has run.
     */
    protected int rowCount = 3;

    /**
     * Adds the groups top to bottom; a create method that throws reports to ExceptionMonitor and
     * returns null, and that null is passed on to addComponent.
     */
    public SegyImportPanel(SegyWizardSettings settings) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.settings = settings;
            this.addComponent(createGeneralPanel(), 0);
            this.addComponent(createMutePanel(), 0);
            this.addComponent(createOptionalPanel(), 0);
            this.addStretch(10);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Ignores sender and args and only recomputes enabled states, so every notification has the
     * same effect.
     */
    public void handleGenericObjectListener(Object sender, Object args) {
        try {
            refreshEnabledState();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The event source is not inspected, so a click on any registered checkbox recomputes the
     * whole page.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            handleGenericObjectListener(null, null);
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    @Override
    public GenericObjectListener getChangeListener() {
        return null;
    }

    /**
     * Derives each control's enabled state from the checkboxes and the file extension, clearing
     * agcBox and taperBox where they become unavailable. For example, if the extension matches
     * labels[5] but enableBox is unchecked, agcBox is deselected and disabled, and both AGC fields
     * are disabled.
     */
    protected void refreshEnabledState() {
        try {
            // The comparison ignores case; a null extension throws here, and the exception is
            // reported by the catch below.
            boolean isSegy = settings.extension.equalsIgnoreCase(labels[5]);
            boolean isEnabled = enableBox.isSelected();

            for (int i = 0; i < rowCount; i++) {
                channelBoxes[i].setEnabled(enableBox.isSelected());
                modeCombos[i].setEnabled(enableBox.isSelected());
                channelFields[i].setEnabled(enableBox.isSelected());
                lowFields[i].setEnabled(enableBox.isSelected());
                highFields[i].setEnabled(enableBox.isSelected());
            }

            sampleRateField.setEnabled(enableBox.isSelected());
            sampleIntervalField.setEnabled(enableBox.isSelected());
            // Mute distance depends on muteBox alone, so it stays editable even when enableBox is
            // off.
            muteDistanceField.setEnabled(muteBox.isSelected());
            lowCutFrequencyField.setEnabled(lowCutBox.isSelected() && enableBox.isSelected());
            highCutFrequencyField.setEnabled(lowCutBox.isSelected() && enableBox.isSelected());

            // Deselecting before disabling matters, because the two field lines below read
            // agcBox.isSelected(); otherwise a stale tick would leave the AGC fields enabled with
            // the box greyed out.
            if (isSegy && isEnabled) {
                agcBox.setEnabled(true);
            } else {
                agcBox.setSelected(false);
                agcBox.setEnabled(false);
            }
            agcWindowField.setEnabled(isSegy && agcBox.isSelected());
            agcLengthField.setEnabled(isSegy && agcBox.isSelected());

            taperBox.setEnabled(isEnabled);
            // Clearing taperBox when the master is off keeps taperStartField and taperEndField
            // disabled by the next two lines.
            if (!isEnabled) { taperBox.setSelected(false); }
            taperEndField.setEnabled(taperBox.isSelected());
            taperStartField.setEnabled(taperBox.isSelected());

            ArrayList<float[]> rows = new ArrayList<>();
            for (int idx = 0; idx < rows.size(); idx++) {
                float[] row = rows.get(idx);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * taperBox and both taper fields start disabled; only refreshEnabledState can enable them,
     * either when the page is entered or after a click.
     */
    protected JComponent createOptionalPanel() {
        try {
            JLabel warning = new JLabel(labels[15]);
            warning.setForeground(Color.red);
            LinearLayoutWidget p = LinearLayoutWidget.vert(3, labels[1]);
            p.addComponent(warning, 0);
            p.addComponent(taperBox, 0);
            p.addHorzPair(new JLabel(labels[0]), 0, taperStartField, 10);
            p.addHorzPair(new JLabel(labels[28]), 0, taperEndField, 10);
            taperStartField.setEnabled(false);
            taperEndField.setEnabled(false);
            taperBox.addActionListener(this);
            taperBox.setEnabled(false);
            return p;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Same pattern as the taper group: agcBox and its two fields start disabled until
     * refreshEnabledState runs with a matching extension and enableBox ticked.
     */
    protected JComponent createMutePanel() {
        try {
            JLabel warning = new JLabel(labels[17]);
            warning.setForeground(Color.red);
            LinearLayoutWidget p = LinearLayoutWidget.vert(3, labels[30]);
            String message = labels[27];
            p.addComponent(warning, 0);
            p.addComponent(new JLabel(message), 0);
            p.addComponent(agcBox, 0);
            p.addHorzPair(new JLabel(labels[13]), 0, agcWindowField, 10);
            p.addHorzPair(new JLabel(labels[29]), 0, agcLengthField, 10);
            agcWindowField.setEnabled(false);
            agcLengthField.setEnabled(false);
            agcBox.addActionListener(this);
            agcBox.setEnabled(false);
            return p;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Builds the general group, allocates the row arrays and fills channelGrid. Because a new
     * JCheckBox starts unselected, the closing loop leaves every channel control disabled.
     */
    protected JComponent createGeneralPanel() {
        try {
            LinearLayoutWidget g = LinearLayoutWidget.vert(3, labels[10]);
            g.addComponent(new JLabel(labels[21]), 0);
            g.addComponent(enableBox, 0);
            GridLayoutWidget gl = g.createGridLayoutWidget(0, 0);
            int row = 0;
            gl.addSimple(row++, new JLabel(labels[34]), sampleRateField);
            gl.addSimple(row++, new JLabel(labels[14]), sampleIntervalField);
            // A single-space label fills the label column for checkbox-only rows so the grid
            // columns stay aligned.
            gl.addSimple(row++, new JLabel(" "), lowCutBox);
            gl.addSimple(row++, new JLabel(labels[24]), lowCutFrequencyField);
            gl.addSimple(row++, new JLabel(labels[19]), highCutFrequencyField);
            gl.addSimple(row++, new JLabel(" "), muteBox);
            gl.addSimple(row++, new JLabel(labels[33]), muteDistanceField);
            muteDistanceField.setEnabled(muteBox.isSelected());
            sampleRateField.setEnabled(false);
            sampleIntervalField.setEnabled(false);
            lowCutFrequencyField.setEnabled(false);
            highCutFrequencyField.setEnabled(false);
            muteBox.addActionListener(this);
            enableBox.addActionListener(this);
            lowCutBox.addActionListener(this);
            channelBoxes = new JCheckBox[rowCount];
            modeCombos = new JComboBox[rowCount];
            channelFields = new JTextField[rowCount];
            lowFields = new JTextField[rowCount];
            highFields = new JTextField[rowCount];
            channelGrid = g.createGridLayoutWidget(0, labels[26], 0);
            // Counts grid rows despite its name: the header row is 0, and row i goes to i + 1.
            int col = 0;
            channelGrid.addSimple(col++, new JLabel(""), new JLabel(labels[25]), new JLabel(labels[9]), new JLabel(labels[7]), new JLabel(labels[8]), 0, 1, 2, 2, 2);
            for (int i = 0; i < rowCount; i++) {
                channelBoxes[i] = new JCheckBox(labels[22]);
                modeCombos[i] = new JComboBox();
                // Two items are added, so the selected index later stored as step is 0 or 1.
                modeCombos[i].addItem(labels[20]);
                modeCombos[i].addItem(labels[6]);
                channelFields[i] = new JTextField("");
                lowFields[i] = new JTextField("");
                highFields[i] = new JTextField("");
                channelGrid.addSimple(col++, channelBoxes[i], channelFields[i], modeCombos[i], lowFields[i], highFields[i], 0, 1, 2, 2, 2);
            }
            for (int i = 0; i < rowCount; i++) {
                channelBoxes[i].setEnabled(enableBox.isSelected());
                modeCombos[i].setEnabled(enableBox.isSelected());
                channelFields[i].setEnabled(enableBox.isSelected());
                lowFields[i].setEnabled(enableBox.isSelected());
                highFields[i].setEnabled(enableBox.isSelected());
            }
            return g;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Reports the page as complete regardless of what the fields contain.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    /**
     * Rebuilds settings.items from the ticked channel rows, then writes every scalar setting from
     * its control. Each extractInteger or extractDouble call passes three numbers that differ per
     * setting.
     */
    @Override
    public void applySettings() {
        try {
            try {
                // Clearing first means repeated calls replace the list rather than append to it;
                // with enableBox off the list ends empty.
                settings.items.clear();
                if (enableBox.isSelected()) {
                    for (int i = 0; i < rowCount; i++) {
                        if (channelBoxes[i].isSelected()) {
                            SegyWizardSettings.Dimensions sett = new SegyWizardSettings.Dimensions();
                            sett.step = modeCombos[i].getSelectedIndex();
                            sett.width = Tools_Widget.extractInteger(channelFields[i], 1, 1, 237);
                            sett.height = Tools_Widget.extractInteger(lowFields[i], 1, -999999999, 999999999);
                            sett.depth = Tools_Widget.extractInteger(highFields[i], 1, -999999999, 999999999);
                            settings.items.add(sett);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while reading rows leaves items holding the rows added so far; the
                // scalar settings below are still written.
                e.printStackTrace();
            }
            // These scalar settings are written whether or not their controls are enabled, so
            // values in disabled fields are still read.
            settings.hasDefault = muteBox.isSelected();
            settings.gridSize = Tools_Widget.extractInteger(muteDistanceField, 2, 2, 50);
            settings.applyFilter = enableBox.isSelected();
            settings.maxOffset = (float) Tools_Widget.extractDouble(sampleRateField, 2000.0, 200.0, 10000.0);
            settings.interval = (float) Tools_Widget.extractDouble(sampleIntervalField, 4.0, 2.0, 8.0);
            settings.skipHeaders = lowCutBox.isSelected();
            settings.startTime = (float) Tools_Widget.extractDouble(lowCutFrequencyField, 0.0, 0.0, 50000.0);
            settings.timeLimit = (float) Tools_Widget.extractDouble(highCutFrequencyField, 20000.0, 0.0, 510000.0);
            settings.enabled = agcBox.isSelected();
            // Only half the value read is stored, so a field yielding 200.0 gives offsetStep
            // 100.0.
            settings.offsetStep = 0.5F * (float) Tools_Widget.extractDouble(agcLengthField, 200.0, 40.0, 1000.0);
            settings.recordLength = (float) Tools_Widget.extractDouble(agcWindowField, 5000.0, 800.0, 10000.0);
            settings.invertOrder = taperBox.isSelected();
            settings.windowSize = (float) Tools_Widget.extractDouble(taperStartField, 100.0, 40.0, 1000.0);
            settings.stepSize = (float) Tools_Widget.extractDouble(taperEndField, 10.0, 1.0, 99.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Recomputing on entry lets the AGC availability follow an extension that an earlier page may
     * have changed.
     */
    @Override
    public void onEnter() {
        try {
            refreshEnabledState();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * 36 entries; the panel reads indexes 0 through 35.
     */
    private static final String[] labels;
    static {
        // Reads length-prefixed tokens from two character pools in turn, transforms each character
        // and stores the results in order in strs.
        String[] strs = new String[36];
        int count = 0;
        String src = "";
        int length = src.length();
        int deOffset = -1;
        char delim = '$';
        int keyBase = 35;
        // -1 while the first pool is read and 0 for the second; the loop stops only when the
        // second pool is exhausted.
        int caseSelector = -1;
        /* Read one length-prefixed token from src. */
        deOffset++;
        String raw = src.substring(deOffset, deOffset + delim);
        while (true) {
            char[] chars = raw.toCharArray();
            int len = chars.length;

            for (int i = 0; len > i; i++) {
                int xorKey;
                // The key cycles with period 7 over the character position within the token and is
                // combined with the current pool's keyBase.
                switch (i % 7) {
                    case 0:
                        xorKey = 92;
                        break;
                    case 1:
                        xorKey = 111;
                        break;
                    case 2:
                        xorKey = 67;
                        break;
                    case 3:
                        xorKey = 54;
                        break;
                    case 4:
                        xorKey = 66;
                        break;
                    case 5:
                        xorKey = 108;
                        break;
                    default:
                        xorKey = 23;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (keyBase ^ xorKey));
            }

            // Interning makes equal texts share one String instance.
            String decoded = new String(chars).intern();
            strs[count++] = decoded;
            // Skips past the current token, so the char at deOffset is the next token's length
            // prefix.
            deOffset += delim;
            if (deOffset < length) {
                // The prefix char's numeric value is used directly as the next token's length.
                delim = src.charAt(deOffset);
                deOffset++;
                raw = src.substring(deOffset, deOffset + delim);
                continue;
            }
            if (caseSelector == 0) {
                break;
            }
            // first pool done; continue with the second pool and its key
            src = "";
            length = src.length();
            deOffset = -1;
            delim = '\u0013';
            keyBase = 54;
            caseSelector = 0;
            deOffset++;
            raw = src.substring(deOffset, deOffset + delim);
        }

        // Published only after both pools have been read, so every later use sees the complete
        // table.
        labels = strs;
    }
}
