/*
 * A vertical Swing wizard page lays out three titled panels: an enable check with numeric fields
 * and a grid of optional rows, a frequency group, and a second-value group. Every check box routes
 * its action events through actionPerformed into updateEnabledStates, which recomputes which
 * controls are usable from the current check states and settings.mode, then refills each row combo
 * from the names in settings.dataFile. applySettings copies the widgets into the shared
 * ImportSettings object when the wizard asks for it. The row arrays exist only after
 * createSettingsPanel has run, so the constructor must build that panel before any state update or
 * apply call reaches them.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings.Dimensions;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EchoImportPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {

    /**
     * Shared with the rest of the wizard: its mode and dataFile drive the enabled states and the
     * combo contents, and applySettings writes the results back into it.
     */
    protected ImportSettings settings;

    /**
     * Instance fields can read the static strings table here because static initialisation
     * finishes when the class loads, before any constructor runs.
     */
    protected JCheckBox enableCheck = new JCheckBox(strings[21]);

    protected JTextField velocityField = new JTextField(strings[29]);
    protected JTextField ratioField = new JTextField("");

    protected JCheckBox useOffsetCheck = new JCheckBox(strings[26]);
    protected JTextField offsetField = new JTextField("");
    protected JTextField maxOffsetField = new JTextField(strings[14]);

    protected JCheckBox useCountCheck = new JCheckBox(strings[3]);
    protected JTextField countField = new JTextField("");

    protected JCheckBox useFrequencyCheck = new JCheckBox(strings[7]);
    protected JTextField frequencyField = new JTextField(strings[15]);
    protected JTextField frequencyHalfField = new JTextField(strings[13]);
    protected JCheckBox useSecondCheck = new JCheckBox(strings[8]);
    protected JTextField secondField = new JTextField(strings[2]);
    protected JTextField secondScaleField = new JTextField(strings[30]);

    /**
     * Four parallel arrays of length rowCount: row i is made of rowChecks[i], rowCombos[i],
     * rowFields[i] and rowFields2[i], and every loop indexes all four together.
     */
    protected JCheckBox[] rowChecks;
    protected JComboBox[] rowCombos;
    protected JTextField rowFields[];
    protected JTextField rowFields2[];
    protected GridLayoutWidget rowGrid;

    /**
     * Sets the array sizes in createSettingsPanel; it must not change after construction, or the
     * loops up to rowCount would run past the arrays.
     */
    protected int rowCount = 3;

    public EchoImportPage(ImportSettings set) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            settings = set;
            // settings is assigned first because the panels and later state updates read it; the
            // three panels stack in this order, and the stretch keeps them at the top.
            addComponent(createSettingsPanel(), 0);
            addComponent(createPrimaryPanel(), 0);
            addComponent(createExtraPanel(), 0);
            addStretch(10);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object caller, Object data) {
        try {
            // Both arguments are ignored; any notification just reruns the full enable-state
            // calculation.
            updateEnabledStates();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void updateEnabledStates() {
        try {
            // pecos is true only when settings.mode matches strings[31], ignoring case; only in
            // that mode can the frequency option be selected.
            boolean pecos = settings.mode.equalsIgnoreCase(strings[31]);
            boolean enabled = enableCheck.isSelected();
            for (int i = 0; i < rowCount; i++) {
                rowChecks[i].setEnabled(enableCheck.isSelected());
                rowCombos[i].setEnabled(enableCheck.isSelected());
                rowFields[i].setEnabled(enableCheck.isSelected());
                rowFields2[i].setEnabled(enableCheck.isSelected());
            }
            velocityField.setEnabled(enableCheck.isSelected());
            ratioField.setEnabled(enableCheck.isSelected());
            // The count field follows only its own check box and stays usable even while
            // enableCheck is off.
            countField.setEnabled(useCountCheck.isSelected());
            offsetField.setEnabled(useOffsetCheck.isSelected() && enableCheck.isSelected());
            maxOffsetField.setEnabled(useOffsetCheck.isSelected() && enableCheck.isSelected());
            // The frequency check is cleared as well as disabled, so applySettings cannot record
            // useFrequency as true outside that mode or while the page is disabled.
            if (!pecos || !enabled) {
                useFrequencyCheck.setSelected(false);
                useFrequencyCheck.setEnabled(false);
            }
            else useFrequencyCheck.setEnabled(true);
            frequencyField.setEnabled(pecos && useFrequencyCheck.isSelected());
            frequencyHalfField.setEnabled(pecos && useFrequencyCheck.isSelected());
            useSecondCheck.setEnabled(enabled);
            // Clearing the second check when the page is disabled also disables the two fields
            // below, since they follow only that check.
            if (!enabled) useSecondCheck.setSelected(false);
            secondScaleField.setEnabled(useSecondCheck.isSelected());
            secondField.setEnabled(useSecondCheck.isSelected());

            ArrayList<float[]> temp = new ArrayList<float[]>();
            int selected = 0;
            for (float[] row : temp) {
                selected++;
            }

            // Each call refills every row combo from the data file, so the name lists track the
            // current file; populateCombo keeps each row's earlier choice when that name still
            // exists.
            for (int i = 0; i < rowCount; i++) {
                populateCombo(rowCombos[i]);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Every registered check box lands here; null arguments are fine because the handler
            // does not use them.
            handleGenericObjectListener(null, null);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createExtraPanel() {
        try {
            JLabel labelA = new JLabel(strings[32]);
            labelA.setForeground(Color.red);

            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, strings[11]);
            panel.addComponent(labelA, 0);
            panel.addComponent(useSecondCheck, 0);
            panel.addHorzPair(new JLabel(strings[6]), 0, secondField, 10);
            panel.addHorzPair(new JLabel(strings[24]), 0, secondScaleField, 10);

            // The group starts fully disabled; only updateEnabledStates turns the check on, once
            // enableCheck is selected.
            secondField.setEnabled(false);
            secondScaleField.setEnabled(false);
            useSecondCheck.addActionListener(this);
            useSecondCheck.setEnabled(false);
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createPrimaryPanel() {
        try {
            JLabel labelA = new JLabel(strings[10]);
            labelA.setForeground(Color.red);

            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, strings[17]);
            panel.addComponent(labelA, 0);
            panel.addComponent(new JLabel(strings[18]), 0);
            panel.addComponent(useFrequencyCheck, 0);
            panel.addHorzPair(new JLabel(strings[19]), 0, frequencyField, 10);
            panel.addHorzPair(new JLabel(strings[23]), 0, frequencyHalfField, 10);

            // These start disabled; updateEnabledStates enables the check only in the pecos mode
            // and only while enableCheck is selected.
            frequencyField.setEnabled(false);
            frequencyHalfField.setEnabled(false);
            useFrequencyCheck.addActionListener(this);
            useFrequencyCheck.setEnabled(false);
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    protected JComponent createSettingsPanel() {
        try {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, strings[5]);
            panel.addComponent(new JLabel(strings[28]), 0);
            panel.addComponent(enableCheck, 0);

            // GR numbers the grid rows in order, 0 through 6, as the trailing comments show;
            // inserting a row shifts every later index.
            GridLayoutWidget gridA = panel.createGridLayoutWidget(0, 0);
            int GR = 0;
            gridA.addSimple(GR++, new JLabel(strings[1]), velocityField); //0
            gridA.addSimple(GR++, new JLabel(strings[4]), ratioField);//1

            gridA.addSimple(GR++, new JLabel(" "), useOffsetCheck);//2
            gridA.addSimple(GR++, new JLabel(strings[27]), offsetField);//3
            gridA.addSimple(GR++, new JLabel(strings[20]), maxOffsetField);//4

            gridA.addSimple(GR++, new JLabel(" "), useCountCheck);//5
            gridA.addSimple(GR++, new JLabel(strings[33]), countField);//6

            // Unlike the other fields, the count field starts out matching its check box instead
            // of being forced off.
            countField.setEnabled(useCountCheck.isSelected());

            velocityField.setEnabled(false);
            ratioField.setEnabled(false);
            offsetField.setEnabled(false);
            maxOffsetField.setEnabled(false);

            useCountCheck.addActionListener(this);
            enableCheck.addActionListener(this);
            useOffsetCheck.addActionListener(this);

            // The arrays are allocated here, not at declaration, so rowCount's value at this point
            // fixes their size.
            rowChecks = new JCheckBox[rowCount];
            rowCombos = new JComboBox[rowCount];
            rowFields = new JTextField[rowCount];
            rowFields2 = new JTextField[rowCount];
            rowGrid = panel.createGridLayoutWidget(0, strings[16], 0);
            int ROW = 0;
            // The first grid row is a header of labels; the row loop below starts at ROW 1 beneath
            // it.
            rowGrid.addSimple(ROW++, new JLabel(""), new JLabel(strings[0]), new JLabel(strings[12]), new JLabel(strings[25]), 1, 2, 2, 2);

            for (int i = 0; i < rowCount; i++) {
                rowChecks[i] = new JCheckBox(strings[9]);
                rowCombos[i] = new JComboBox();
                rowFields[i] = new JTextField("");
                rowFields2[i] = new JTextField("");
                rowGrid.addSimple(ROW++, rowChecks[i], rowCombos[i], rowFields[i], rowFields2[i], 0, 2, 2, 2);
            }

            // Initial row state mirrors enableCheck, the same rule updateEnabledStates applies
            // later.
            for (int i = 0; i < rowCount; i++) {
                rowChecks[i].setEnabled(enableCheck.isSelected());
                rowCombos[i].setEnabled(enableCheck.isSelected());
                rowFields[i].setEnabled(enableCheck.isSelected());
                this.rowFields2[i].setEnabled(enableCheck.isSelected());
            }
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    void populateCombo(JComboBox combo) {
        try {
            // The current choice is saved before the list is cleared, so it can be matched again
            // after the refill.
            Object value = combo.getSelectedItem();
            combo.removeAllItems();
            if (settings.dataFile != null) {
                // The file is opened for reading here and closed at the end of the method.
                settings.dataFile.openPecosRAF();
                int GC = settings.dataFile.getReader().getCount();
                ArrayList<String> temp = new ArrayList<String>();
                for (int val = 0; val < GC; val++) {
                    String name = settings.dataFile.getReader().getName(val);
                    temp.add(name);
                }
                // Names are sorted before filtering, so the combo lists them in natural String
                // order.
                Collections.sort(temp);
                GC = temp.size();

                int index = -1;
                for (int i = 0; i < GC; i++) {
                    String name = temp.get(i);
                    // Any name equal to strings[22], ignoring case, is left out of the list.
                    if (!name.equalsIgnoreCase(strings[22])) {
                        combo.addItem(name);
                    }
                }

                int count;
                if (value != null) {
                    count = combo.getItemCount();
                    // Comparing each entry's text to the saved value finds the old choice; with
                    // duplicate names the last match wins. For example, with items a, b, b and
                    // saved value b, index becomes 2.
                    for (int j = 0; j < count; j++) {
                        String text = combo.getItemAt(j).toString();
                        if (text.equals(value)) {
                            index = j;
                        }
                    }
                }
                count = combo.getItemCount();
                // An empty combo gets no selection; otherwise the saved name is restored, or the
                // first item is chosen when it has gone.
                if (count > 0) {
                    if (index < 0) combo.setSelectedIndex(0);
                    else combo.setSelectedIndex(index);
                }
                settings.dataFile.closePecosRAF();
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onPageEntered() {
    }

    @Override
    public GenericObjectListener getListener() {
        // Returns no listener, so the wizard has nothing from this page to register.
        return null;
    }

    @Override
    public boolean canProceed() {
        // Always lets the wizard advance; values are limited later when applySettings reads them.
        return true;
    }

    @Override
    public void applySettings() {
        try {
            try {
                // The list is rebuilt on each apply, so earlier entries never build up; with
                // enableCheck off it stays empty.
                settings.dimensions.clear();
                if (enableCheck.isSelected()) {
                    for (int t = 0; t < rowCount; t++) {
                        // Only checked rows become Dimensions: with rows 0 and 2 checked, the list
                        // gets two entries in row order.
                        if (!rowChecks[t].isSelected()) continue;
                        Dimensions dimension = new Dimensions();
                        // A checked row whose combo has no selection yields a null item, and
                        // toString then throws; the inner catch stops the loop, leaving earlier
                        // rows in the list, and the other settings below are still applied.
                        dimension.note = rowCombos[t].getSelectedItem().toString();
                        dimension.height = Tools_Widget.extractInteger(rowFields[t], 1, -999999999, 999999999);
                        dimension.depth = Tools_Widget.extractInteger(rowFields2[t], 1, -999999999, 999999999);
                        settings.dimensions.add(dimension);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // These scalar settings are read even when their check boxes are off, so fields hold
            // values whether or not they are used.
            settings.useCount = useCountCheck.isSelected();
            settings.count = Tools_Widget.extractInteger(countField, 2, 2, 50);

            settings.enabled = enableCheck.isSelected();
            settings.velocity = (float) Tools_Widget.extractDouble(velocityField, 2000, 200, 10000);
            settings.ratio = (float) Tools_Widget.extractDouble(ratioField, 4, 2, 8);

            settings.useOffset = useOffsetCheck.isSelected();
            settings.offset = (float) Tools_Widget.extractDouble(offsetField, 0, 0, 50000);
            settings.maxOffset = (float) Tools_Widget.extractDouble(maxOffsetField, 20000, 0, 510000);

            settings.useFrequency = useFrequencyCheck.isSelected();
            // Half the extracted value is stored, so a field giving 200 stores 100 in
            // halfFrequency.
            settings.halfFrequency = 0.5f * (float) Tools_Widget.extractDouble(frequencyHalfField, 200, 40, 1000);
            settings.frequency = (float) Tools_Widget.extractDouble(frequencyField, 5000, 800, 10000);
            settings.useSecond = useSecondCheck.isSelected();
            settings.second = (float) Tools_Widget.extractDouble(secondField, 100, 40, 1000);
            settings.secondScale = (float) Tools_Widget.extractDouble(secondScaleField, 10, 1, 99);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void refreshState() {
        try {
            updateEnabledStates();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Filled once, when the class loads, and shared by all instances; the labels index into it,
     * from 0 to 33.
     */
    final private static String[] strings = getStrings();

    // Decodes the string table: two encoded blocks of length-prefixed segments, each XORed with its own key.
    private static String[] getStrings() {
        // Room for 34 entries, counting both blocks; each decoded segment takes the next slot
        // through AT.
        String[] lines = new String[34];
        int AT = 0;
        String completeLine = "";
        int size = completeLine.length();
        int offset = 11;
        int seg_num = -1;
        int key = 115;
        boolean secondBlock = false;
        while (true) {
            // Pre-incrementing seg_num skips the length character in front of each segment; the
            // first segment's length comes from the initial offset, 11.
            String ret_val = completeLine.substring(++seg_num, seg_num + offset);
            char[] charBytes = ret_val.toCharArray();
            int length = charBytes.length;
            for (int l = 0; l < length; l++) {
                // The mask for each character combines the block key with getChar of its position
                // within the segment, so the pattern restarts at every segment.
                charBytes[l] ^= ( key ^ getChar(l) );
            }
            ret_val = new String(charBytes);
            // Interning lets equal decoded strings share one instance.
            ret_val = ret_val.intern();
            lines[AT++] = ret_val;
            seg_num += offset;
            if (seg_num < size) {
                // The character after a segment gives the next segment's length; once the block is
                // used up, control moves to the second block.
                offset = completeLine.charAt(seg_num);
                continue;
            }
            // The second pass returns the filled array, so the loop runs over exactly two blocks.
            if (secondBlock) return lines;
            completeLine = "";
            size = completeLine.length();
            offset = 77;
            seg_num = -1;
            key = 49;
            secondBlock = true;
        }
    }

    private static int getChar( int index ) {
        // The result repeats every seven positions: index 9 gives 9 % 7 = 2, so it returns 14.
        switch (index % 7) {
            case 0  : { return 40; }
            case 1  : { return 13; }
            case 2  : { return 14; }
            case 3  : { return 95; }
            case 4  : { return 51; }
            case 5  : { return 63; }
            default : { return 93; }
        }
    }

}
