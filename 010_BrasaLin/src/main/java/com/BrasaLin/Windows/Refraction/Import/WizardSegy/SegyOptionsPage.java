/*
 * Builds a vertical wizard page of import options and copies its values into a shared
 * SegyImportSettings object. The constructor stacks three panels built from the field widgets.
 * Clicks on every checkbox that registers this page as its listener go through actionPerformed and
 * handleGenericObjectListener to refreshEnabledState, which enables or disables the dependent
 * fields; that method also runs each time the page is shown. applySettings reads every field into
 * the settings, and the settings' description decides whether the secondary options can be used.
 * The per-row channel arrays are created only in createMainPanel, so that method must run before
 * the refresh or apply methods touch them.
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

public class SegyOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
    /**
     * Settings object handed in by the caller; its description is read during refresh and its
     * fields are written by applySettings.
     */
    protected SegyImportSettings settings;
    protected JCheckBox masterCheckBox = new JCheckBox(STRINGS[28]);
    protected JTextField frequencyField = new JTextField(STRINGS[22]);
    protected JTextField ratioField = new JTextField("");
    protected JCheckBox rangeCheckBox = new JCheckBox(STRINGS[11]);
    protected JTextField minLimitField = new JTextField("");
    protected JTextField maxLimitField = new JTextField(STRINGS[26]);
    protected JCheckBox limitCheckBox = new JCheckBox(STRINGS[13]);
    protected JTextField lowerBoundField = new JTextField("");
    protected JTextField upperBoundField = new JTextField("");
    protected JCheckBox delayCheckBox = new JCheckBox(STRINGS[17]);
    protected JCheckBox delayFlagCheckBox = new JCheckBox(STRINGS[32]);
    protected JTextField delayValueField = new JTextField("");
    protected JCheckBox secondaryCheckBox = new JCheckBox(STRINGS[39]);
    protected JTextField secondaryFirstField = new JTextField(STRINGS[34]);
    protected JTextField secondarySecondField = new JTextField(STRINGS[35]);
    protected JCheckBox tertiaryCheckBox = new JCheckBox(STRINGS[3]);
    protected JTextField tertiaryFirstField = new JTextField(STRINGS[29]);
    protected JTextField tertiarySecondField = new JTextField(STRINGS[9]);
    /**
     * Parallel arrays with one slot per detail row, all sized to channelCount in createMainPanel
     * and null until then; index i in each array belongs to the same row.
     */
    protected JCheckBox[] channelCheckBoxes;
    protected JComboBox[] channelCombos;
    protected JTextField[] channelFieldA;
    protected JTextField[] channelFieldB;
    protected JTextField[] channelFieldC;
    protected GridLayoutWidget detailGrid;
    /**
     * Number of detail rows; it sets the array sizes and bounds every loop that walks them.
     */
    protected int channelCount = 3;

    public SegyOptionsPage(SegyImportSettings settings)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            this.settings = settings;
            addComponent(createMainPanel(), 0);
            addComponent(createSecondaryPanel(), 0);
            addComponent(createTertiaryPanel(), 0);
            addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public GenericObjectListener getListener()
    {
        // No outgoing listener is exposed; this page only receives notifications.
        return null;
    }

    /**
     * Source and param are ignored; any notification triggers a full refresh of the enabled
     * states.
     */
    public void handleGenericObjectListener(Object source, Object param)
    {
        try
        {
            refreshEnabledState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void refreshEnabledState()
    {
        // Fetched once per call; when it is non-null, the loops below stop after their first pass.
        int[] keyTable = SegyImportSettings.getKeyTable();
        try
        {
            // Secondary options are offered only when the description matches STRINGS[14],
            // ignoring case; a null description throws here, and the outer catch logs it.
            boolean useDefTemplate = settings.description.equalsIgnoreCase(STRINGS[14]);
            boolean isSelected = masterCheckBox.isSelected();
            // Labeled block: breaking out of it on a non-null key table skips the remaining rows
            // and also the frequency, ratio and delay updates, jumping straight to the bound
            // fields.
            updateChannels:
            {
                for (int i = 0; i < channelCount; i++)
                {
                    try
                    {
                        channelCheckBoxes[i].setEnabled(masterCheckBox.isSelected());
                        channelCombos[i].setEnabled(masterCheckBox.isSelected());
                        channelFieldA[i].setEnabled(masterCheckBox.isSelected());
                        channelFieldB[i].setEnabled(masterCheckBox.isSelected());
                        channelFieldC[i].setEnabled(masterCheckBox.isSelected());
                        if (keyTable != null)
                        {
                            break updateChannels;
                        }
                    }
                    catch (Exception e)
                    {
                        throw e;
                    }
                }
                frequencyField.setEnabled(masterCheckBox.isSelected());
                ratioField.setEnabled(masterCheckBox.isSelected());
                // The delay controls depend only on the delay checkbox, not on the master
                // checkbox.
                delayValueField.setEnabled(delayCheckBox.isSelected());
                delayFlagCheckBox.setEnabled(delayCheckBox.isSelected());
            }
            // Each bound or limit field needs both its own checkbox and the master checkbox; for
            // example, limit checked with master cleared leaves the lower and upper fields
            // disabled.
            lowerBoundField.setEnabled(limitCheckBox.isSelected() && masterCheckBox.isSelected());
            upperBoundField.setEnabled(limitCheckBox.isSelected() && masterCheckBox.isSelected());
            minLimitField.setEnabled(rangeCheckBox.isSelected() && masterCheckBox.isSelected());
            maxLimitField.setEnabled(rangeCheckBox.isSelected() && masterCheckBox.isSelected());

                // When the description doesn't match or master is cleared, the secondary checkbox
                // is deselected before it is disabled, so no hidden choice stays set; a non-null
                // key table enables it again but leaves it deselected.
                try {
                    if (useDefTemplate && isSelected) {
                        secondaryCheckBox.setEnabled(true);
                    } else {
                        try {
                            secondaryCheckBox.setSelected(false);

                        } catch (Exception e) {
                            throw e;
                        }
                        secondaryCheckBox.setEnabled(false);
                        if (keyTable != null) {
                            secondaryCheckBox.setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            // These fields need both the matching description and a selected secondary checkbox,
            // so they end up disabled whenever the branch above deselected it.
            secondaryFirstField.setEnabled(useDefTemplate && secondaryCheckBox.isSelected());
            secondarySecondField.setEnabled(useDefTemplate && secondaryCheckBox.isSelected());
            tertiaryCheckBox.setEnabled(isSelected);
            // Clearing the master checkbox also clears tertiary, so the two tertiary fields below
            // become disabled in the same pass.
            if (!isSelected) tertiaryCheckBox.setSelected(false);
            tertiarySecondField.setEnabled(tertiaryCheckBox.isSelected());
            tertiaryFirstField.setEnabled(tertiaryCheckBox.isSelected());
            ArrayList detectedFaults = new ArrayList();
            for (int i = 0; i < detectedFaults.size(); ++i)
            {
                try
                {
                    float[] arr = (float[])detectedFaults.get(i);
                    if (keyTable != null) {
                        break;
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Every registered checkbox click goes to the same refresh; the event itself is not
            // inspected.
            handleGenericObjectListener(null, null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Builds a titled panel with a red warning, the tertiary checkbox and two labeled fields. All
     * of them start disabled and unlock only through refreshEnabledState once master is selected.
     * After logging a failure the method returns null.
     */
    protected JComponent createTertiaryPanel()
    {
        try
        {
            String warning = STRINGS[31];
            JLabel warningLabel = new JLabel(warning);
            warningLabel.setForeground(Color.red);

            String title = STRINGS[6];
            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, title);
            panel.addComponent(warningLabel, 0);
            panel.addComponent(tertiaryCheckBox, 0);

            String r1 = STRINGS[20];
            String r2 = STRINGS[37];
            panel.addHorzPair(new JLabel(r1), 0, tertiaryFirstField, 10);
            panel.addHorzPair(new JLabel(r2), 0, tertiarySecondField, 10);

            tertiaryFirstField.setEnabled(false);
            tertiarySecondField.setEnabled(false);
            // Registered so that toggling this checkbox refreshes its two fields.
            tertiaryCheckBox.addActionListener(this);
            tertiaryCheckBox.setEnabled(false);
            return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Same structure as the tertiary panel plus an extra details label. The checkbox starts
     * disabled, and refreshEnabledState enables it only when the description matches and master is
     * selected.
     */
    protected JComponent createSecondaryPanel()
    {
        try
        {
            String warn = STRINGS[30];
            JLabel warningLabel = new JLabel(warn);
            warningLabel.setForeground(Color.red);

            String important = STRINGS[4];
            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, important);
            String details = STRINGS[38];
            panel.addComponent(warningLabel, 0);
            panel.addComponent(new JLabel(details), 0);
            panel.addComponent(secondaryCheckBox, 0);
            String r1 = STRINGS[19];
            String r2 = STRINGS[15];
            panel.addHorzPair(new JLabel(r1), 0, secondaryFirstField, 10);
            panel.addHorzPair(new JLabel(r2), 0, secondarySecondField, 10);
            secondaryFirstField.setEnabled(false);
            secondarySecondField.setEnabled(false);
            secondaryCheckBox.addActionListener(this);
            secondaryCheckBox.setEnabled(false);
            return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Lays out the master checkbox, an eleven-row grid of numeric fields with their toggle
     * checkboxes, then a header row and one detail row per channel. It also allocates the channel
     * arrays that the refresh and apply methods index later.
     */
    protected JComponent createMainPanel()
    {
        int[] keyTable = SegyImportSettings.getKeyTable();
        try
        {
            String map = STRINGS[7];
            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, map);

            String autoDetectLabel = STRINGS[24];
            panel.addComponent(new JLabel(autoDetectLabel), 0);
            panel.addComponent(masterCheckBox, 0);
            GridLayoutWidget grid = panel.createGridLayoutWidget(0, 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(STRINGS[18]), frequencyField);
            grid.addSimple(row++, new JLabel(STRINGS[25]), ratioField);
            // A blank label puts the checkbox in the field column, under the fields it controls.
            grid.addSimple(row++, new JLabel(String.valueOf(' ')), rangeCheckBox);
            grid.addSimple(row++, new JLabel(STRINGS[27]), minLimitField);
            grid.addSimple(row++, new JLabel(STRINGS[16]), maxLimitField);
            grid.addSimple(row++, new JLabel(String.valueOf(' ')), limitCheckBox);
            grid.addSimple(row++, new JLabel(STRINGS[23]), lowerBoundField);
            grid.addSimple(row++, new JLabel(STRINGS[5]), upperBoundField);
            grid.addSimple(row++, new JLabel(String.valueOf(' ')), delayCheckBox);
            grid.addSimple(row++, new JLabel(STRINGS[10]), delayValueField);
            grid.addSimple(row++, new JLabel(String.valueOf(' ')), delayFlagCheckBox);
            // The delay flag starts selected, but the delay checkbox starts unselected, so both
            // delay controls start disabled.
            delayFlagCheckBox.setSelected(true);
            delayValueField.setEnabled(delayCheckBox.isSelected());
            delayFlagCheckBox.setEnabled(delayCheckBox.isSelected());
            // Frequency, ratio and the min/max fields start disabled because master and range
            // start unselected; lower and upper bound keep their state until the first refresh.
            frequencyField.setEnabled(false);
            ratioField.setEnabled(false);
            minLimitField.setEnabled(false);
            maxLimitField.setEnabled(false);
            // These four checkboxes, plus secondary and tertiary, are the only ones that notify
            // the page; channel row checkboxes and text edits trigger no refresh.
            delayCheckBox.addActionListener(this);
            masterCheckBox.addActionListener(this);
            rangeCheckBox.addActionListener(this);
            limitCheckBox.addActionListener(this);
            // The arrays are sized here rather than where they are declared, so channelCount must
            // already hold its final value when this runs.
            channelCheckBoxes = new JCheckBox[channelCount];
            channelCombos = new JComboBox[channelCount];
            channelFieldA = new JTextField[channelCount];
            channelFieldB = new JTextField[channelCount];
            channelFieldC = new JTextField[channelCount];
            String customization = STRINGS[12];
            detailGrid = panel.createGridLayoutWidget(0, customization, 0);
            row = 0;
            detailGrid.addSimple(row++, new JLabel(""), new JLabel(STRINGS[33]), new JLabel(STRINGS[36]),
                    new JLabel(STRINGS[2]), new JLabel(STRINGS[1]), 0, 1, 2, 2, 2);

            int i = 0;
            createRows:
            {
                for (; i < channelCount;)
                {
                    try
                    {
                        // Each row gets a checkbox, a two-item format combo and three empty text
                        // fields; the grid places them left to right as checkbox, field A, combo,
                        // field B, field C.
                        channelCheckBoxes[i] = new JCheckBox(STRINGS[21]);
                        channelCombos[i] = new JComboBox();
                        // The combo's selected index, 0 or 1, becomes FieldSpec.format in
                        // applySettings.
                        channelCombos[i].addItem(STRINGS[0]);
                        channelCombos[i].addItem(STRINGS[8]);
                        channelFieldA[i] = new JTextField("");
                        channelFieldB[i] = new JTextField("");
                        channelFieldC[i] = new JTextField("");
                        detailGrid.addSimple(
                                row++,

                                channelCheckBoxes[i],
                                channelFieldA[i],
                                channelCombos[i],
                                channelFieldB[i],
                                channelFieldC[i],

                                0,

                                1, 2,
                                2, 2
                                );
                        i++;
                        if (keyTable != null)
                        {
                            break createRows;
                        }
                    }
                    catch (Exception e)
                    {
                        throw e;
                    }
                }
                // Reset after a full pass so the enabling loop below starts again at row 0.
                i = 0;
            }

            // Sets each row's controls from the master checkbox, which is unselected on a fresh
            // page, so the rows start disabled; the panel is returned once i reaches channelCount.
            while (true)
                {
                    if (i >= channelCount)
                    {
                        return panel;
                    }

                    try
                    {
                        try
                        {
                            channelCheckBoxes[i].setEnabled(masterCheckBox.isSelected());
                            channelCombos[i].setEnabled(masterCheckBox.isSelected());
                            channelFieldA[i].setEnabled(masterCheckBox.isSelected());
                            channelFieldB[i].setEnabled(masterCheckBox.isSelected());
                        }
                        catch (Exception e)
                        {
                            throw e;
                        }

                        if (keyTable != null)
                        {
                            return this;
                        }
                        channelFieldC[i].setEnabled(masterCheckBox.isSelected());
                        ++i;
                    }
                    catch (Exception e)
                    {
                        throw e;
                    }

                    if (keyTable != null)
                    {
                        break;
                    }
                }

                return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    @Override
    public void applySettings()
    {
        // Rebuilds the header entries from the checked rows, then copies every scalar field into
        // settings. Each extract call passes three numbers after the field, and in every call here
        // the first lies between the other two, for example 2000 between 200 and 10000.
        int[] keyTable = SegyImportSettings.getKeyTable();
        try
        {
            // Every setting except receiverSpacing sits inside this labeled block, so leaving the
            // block early keeps only the spacing update.
            applyFields:
            {
                try
                {
                    // Cleared first so that repeated applies replace entries instead of appending
                    // them; with master cleared the list stays empty.
                    settings.headerEntries.clear();
                    if (masterCheckBox.isSelected())
                    {
                        for (int i = 0; i < channelCount; i++)
                        {
                            try
                            {
                                if (keyTable != null)
                                {
                                    break applyFields;
                                }
                                // Unchecked rows add nothing; with three rows and only the second
                                // one checked, exactly one FieldSpec is added.
                                if (!channelCheckBoxes[i].isSelected())
                                {
                                    continue;
                                }
                            }
                            catch (Exception e)
                            {
                                throw e;
                            }

                            SegyImportSettings.FieldSpec fs = new SegyImportSettings.FieldSpec();
                            fs.format = channelCombos[i].getSelectedIndex();
                            // The start byte comes from field A, the second grid column; fields B
                            // and C supply byteLength and scale.
                            fs.startByte = Tools_Widget.extractInteger(channelFieldA[i], 1, 1, 237);
                            fs.byteLength = Tools_Widget.extractInteger(channelFieldB[i], 1, -999999999, 999999999);
                            fs.scale = Tools_Widget.extractInteger(channelFieldC[i], 1, -999999999, 999999999);
                            settings.headerEntries.add(fs);
                            if (keyTable != null)
                            {
                                break;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Errors in the header pass are only printed, so the scalar settings below are
                    // still applied.
                    ex.printStackTrace();
                }

                settings.ignoreHeader = delayCheckBox.isSelected();
                settings.useFirstTrace = delayFlagCheckBox.isSelected();
                settings.pageSize = Tools_Widget.extractInteger(delayValueField, 2, 2, 50);
                settings.autoDetect = masterCheckBox.isSelected();
                settings.minTraceLength = (float) Tools_Widget.extractDouble(frequencyField, 2000.0D, 200.0D, 10000.0D);
                settings.maxTraceLength = (float) Tools_Widget.extractDouble(ratioField, 4.0D, 2.0D, 8.0D);
                settings.reverseOrder = limitCheckBox.isSelected();
                settings.firstTraceIndex = Tools_Widget.extractInteger(lowerBoundField, 0, 0, 50000);
                settings.traceLimit = Tools_Widget.extractInteger(upperBoundField, 0, 0, 510000);
                settings.includeHeaders = rangeCheckBox.isSelected();
                settings.startOffset = (float) Tools_Widget.extractDouble(minLimitField, 0.0D, 0.0D, 50000.0D);
                settings.endOffset = (float) Tools_Widget.extractDouble(maxLimitField, 20000.0D, 0.0D, 510000.0D);
                settings.smoothing = secondaryCheckBox.isSelected();
                float val = (float) Tools_Widget.extractDouble(secondarySecondField, 200.0D, 40.0D, 1000.0D);
                // Stored as half of the parsed value; for example, 300 in the field gives a
                // maxOffset of 150.
                settings.maxOffset = val * 0.5F;
                val = (float) Tools_Widget.extractDouble(secondaryFirstField, 5000.0D, 800.0D, 10000.0D);
                settings.minOffset = val;
                settings.skipDeadTraces = tertiaryCheckBox.isSelected();
                val = (float) Tools_Widget.extractDouble(tertiaryFirstField, 100.0D, 40.0D, 1000.0D);
                settings.sampleInterval = val;
            }
            // Outside the labeled block, so it is written even when the block is left early.
            float spacing = (float) Tools_Widget.extractDouble(tertiarySecondField, 10.0D, 1.0D, 99.0D);
            settings.receiverSpacing = spacing;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean isValid()
    {
        // Always reports valid; no field is checked here.
        return true;
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public void onShow()
    {
        try
        {
            refreshEnabledState();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Text for the labels and checkboxes; the static block fills it during class initialization,
     * before any instance field initializer reads an entry.
     */
    private static final String[] STRINGS;

    // Decodes the UI strings: length-prefixed chunks, each char XORed with a block key and a position mask.
    static
    {
        // Has room for 40 entries; count advances once per decoded chunk.
        String[] decoded = new String[40];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk; each later length is read from the character that follows a
        // chunk.
        char chunkLength = '\n';
        int pos = -1;
        int key = 113;
        boolean lastBlock = false;

        while (true)
        {
            // Steps past the length character; on the first pass it moves from -1 to position 0.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                // The mask repeats every seven characters and is combined with the current block
                // key before being applied.
                switch (n % 7)
                {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 20;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }

            // Interned, so equal texts share one instance.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            // When the first block runs out, the second is set up with its own key and first chunk
            // length; the loop ends once that block is used up too.
            if (lastBlock)
            {
                break;
            }

            data = "";
            dataLength = data.length();
            chunkLength = '\u0090';
            pos = -1;
            key = 31;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

}
