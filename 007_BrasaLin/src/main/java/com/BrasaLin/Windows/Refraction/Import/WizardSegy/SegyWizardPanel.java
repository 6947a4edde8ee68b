/*
 * Builds a vertical wizard page of three titled sections of check boxes, text fields and a small
 * grid of header rows, and copies their values into a shared SegyImportSettings object. Each check
 * box that gates other controls routes its action through actionPerformed and
 * handleGenericObjectListener to refreshEnabledStates. That method recomputes which controls are
 * enabled from the check boxes and the settings' secondaryPath. onShow runs the same refresh, and
 * applySettings reads every control, rebuilds the header field list and writes scalar results
 * back. All visible text comes from the static labels table, filled before any instance exists.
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

public class SegyWizardPanel extends LinearLayoutWidget
        implements WizardPage, ActionListener, GenericObjectListener.Listener
{
    /**
     * Shared with the caller: refreshEnabledStates reads its secondaryPath and applySettings
     * overwrites its fields, so the page keeps no separate copy of the values.
     */
    protected SegyImportSettings settings;

    /**
     * These initializers index the static labels array, which the static block fills when the
     * class is initialized, before any constructor runs, so the textual order of the declarations
     * does not matter.
     */
    protected JCheckBox enabledCheck = new JCheckBox(labels[31]);
    protected JTextField velocityField = new JTextField(labels[32]);
    protected JTextField ratioField = new JTextField("");
    protected JCheckBox lowCutCheck = new JCheckBox(labels[4]);
    protected JTextField offsetField = new JTextField("");
    protected JTextField maxOffsetField = new JTextField(labels[13]);
    protected JCheckBox filterCheck = new JCheckBox(labels[21]);
    protected JTextField stackField = new JTextField("");

    protected JCheckBox secondCheck = new JCheckBox(labels[11]);
    protected JTextField timeField = new JTextField(labels[18]);
    protected JTextField scaleField = new JTextField(labels[26]);

    protected JCheckBox lastCheck = new JCheckBox(labels[19]);
    protected JTextField lengthField = new JTextField(labels[3]);
    protected JTextField rateField = new JTextField(labels[35]);

    /**
     * Parallel arrays with one slot per header row, allocated with length rowCount in
     * createMainSection; index i in each array belongs to the same grid row.
     */
    protected JCheckBox [] rowChecks;
    protected JComboBox [] rowCombos;
    protected JTextField [] rowIndexFields;
    protected JTextField [] rowMinFields;
    protected JTextField [] rowMaxFields;

    protected GridLayoutWidget gridLayout;

    /**
     * Sizes the row arrays at build time; the loops in refreshEnabledStates and applySettings rely
     * on it still matching those array lengths, so it must not change afterwards.
     */
    protected int rowCount = 3;

    /**
     * Sections are added top to bottom in a fixed order and a trailing stretch takes the leftover
     * space; each create method logs its own failure and returns null rather than throwing.
     */
    public SegyWizardPanel(SegyImportSettings targetSettings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            settings = targetSettings;

            addComponent(createMainSection(), 0);

            addComponent(createSecondSection(), 0);

            addComponent(createLastSection(), 0);

            addStretch(10);
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Any change notification, whatever its arguments, just re-derives the enabled states;
     * actionPerformed calls it with two nulls.
     */
    public void handleGenericObjectListener(Object userData, Object senderData)
    {
        try
        {
            refreshEnabledStates();
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Recomputes enablement in dependency order: row controls, velocityField and ratioField follow
     * enabledCheck; stackField follows filterCheck alone; the two offset fields need both
     * lowCutCheck and enabledCheck. secondCheck is settled before its dependants, so clearing it
     * here also disables timeField and scaleField in the same pass. Requires createMainSection to
     * have allocated the row arrays.
     */
    protected void refreshEnabledStates()
    {
        boolean shouldEnable;

        try
        {
            boolean hasSecondaryFile;
            boolean isChecked;

            hasSecondaryFile = settings.secondaryPath.equalsIgnoreCase(labels[23]);
            isChecked = enabledCheck.isSelected();

            for (int i = 0; i < rowCount; i++)
            {
                rowChecks[i].setEnabled(enabledCheck.isSelected());
                rowCombos[i].setEnabled(enabledCheck.isSelected());
                rowIndexFields[i].setEnabled(enabledCheck.isSelected());
                rowMinFields[i].setEnabled(enabledCheck.isSelected());
                rowMaxFields[i].setEnabled(enabledCheck.isSelected());
            }

            velocityField.setEnabled(enabledCheck.isSelected());
            ratioField.setEnabled(enabledCheck.isSelected());
            stackField.setEnabled(filterCheck.isSelected());

            shouldEnable = (lowCutCheck.isSelected() && enabledCheck.isSelected());

            offsetField.setEnabled(shouldEnable);
            maxOffsetField.setEnabled(shouldEnable);

            // secondCheck is usable only when the secondary path matches a fixed label and
            // enabledCheck is on; deselecting before disabling keeps a previously ticked box from
            // staying selected where the user cannot reach it.
            if (hasSecondaryFile == false || isChecked == false)
            {
                secondCheck.setSelected(false);
                secondCheck.setEnabled(false);
            } else
                secondCheck.setEnabled(true);

            shouldEnable = (settings.secondaryPath.equalsIgnoreCase(labels[23])
                    && secondCheck.isSelected());

            timeField.setEnabled(shouldEnable);

            shouldEnable = (settings.secondaryPath.equalsIgnoreCase(labels[23])
                    && secondCheck.isSelected());

            scaleField.setEnabled(shouldEnable);

            lastCheck.setEnabled(enabledCheck.isSelected());

            // Clearing lastCheck before the next two lines makes them read the cleared state, so
            // unticking enabledCheck disables lastCheck, rateField and lengthField together.
            if (enabledCheck.isSelected() == false)
                lastCheck.setSelected(false);
            rateField.setEnabled(lastCheck.isSelected());
            lengthField.setEnabled(lastCheck.isSelected());

            ArrayList<float []> rowData = new ArrayList<>();

            for (int i = 0; i < rowData.size(); i++)
            {
                float [] data;
                data = rowData.get(i);
            }

        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }




    /**
     * Shared handler for the five gating check boxes registered in the create methods; the row
     * check boxes are not registered, so ticking one changes no enablement.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            handleGenericObjectListener(null, null);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Every control here starts disabled and lastCheck cannot be ticked; only refreshEnabledStates
     * later enables them, and only while enabledCheck is selected.
     */
    protected JComponent createLastSection()
    {
        try
        {
            LinearLayoutWidget layoutWidget;
            JLabel label;

            label = new JLabel(labels[27]);
            label.setForeground(Color.red);

            layoutWidget = LinearLayoutWidget.vert(3, labels[14]);
            layoutWidget.addComponent(label, 0);

            layoutWidget.addComponent(lastCheck, 0);

            layoutWidget.addHorzPair(new JLabel(labels[17]), 0,
                    lengthField, 10);

            layoutWidget.addHorzPair(new JLabel(labels[22]), 0,
                    rateField, 10);

            lengthField.setEnabled(false);
            rateField.setEnabled(false);
            lastCheck.addActionListener(this);

            lastCheck.setEnabled(false);

            return(layoutWidget);

        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return(null);
    }

    /**
     * As in createLastSection everything starts disabled; only refreshEnabledStates can enable
     * secondCheck, and only when the secondary path condition and enabledCheck both hold.
     */
    protected JComponent createSecondSection()
    {
        try
        {
            LinearLayoutWidget layoutWidget;
            String infoText;
            JLabel label;

            label = new JLabel(labels[8]);
            label.setForeground(Color.red);

            layoutWidget = LinearLayoutWidget.vert(3, labels[5]);
            infoText = labels[10];

            layoutWidget.addComponent(label, 0);
            layoutWidget.addComponent(new JLabel(infoText), 0);

            layoutWidget.addComponent(secondCheck, 0);

            layoutWidget.addHorzPair(new JLabel(labels[30]), 0,
                    timeField, 10);

            layoutWidget.addHorzPair(new JLabel(labels[33]), 0,
                    scaleField, 10);

            timeField.setEnabled(false);
            scaleField.setEnabled(false);
            secondCheck.addActionListener(this);
            secondCheck.setEnabled(false);

            return(layoutWidget);

        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return(null);
    }

    private static final String [] labels;

    // Decodes the label table from two packed sources of length-prefixed chunks
    static
    {
        String encoded;
        String [] src;
        char [] chars;
        int len;
        int j;
        int pos;
        int shift;
        char chunk;

        src = new String [36];
        j = 0;

        // The first chunk of each part has a fixed length; every later chunk length is read from
        // the character right after the previous chunk.
        for (int part = 0; part < 2; part++)
        {
            if (part == 0)
            {
                encoded = "";
                chunk = 11;
                shift = 5;
            } else
            {
                encoded = "";
                chunk = 14;
                shift = 3;
            }

            len = encoded.length();
            pos = -1;

            while (true)
            {
                // pos starts at -1 so the first increment lands on 0; on later passes the
                // increment steps over the length character read at the end of the previous pass.
                pos++;
                chars = encoded.substring(pos, pos + chunk).toCharArray();

                for (int k = 0; k < chars.length; k++)
                {
                    int mask;

                    switch (k % 7)
                    {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 38;
                            break;
                        case 2:
                            mask = 25;
                            break;
                        case 3:
                            mask = 38;
                            break;
                        case 4:
                            mask = 118;
                            break;
                        case 5:
                            mask = 3;
                            break;
                        default:
                            mask = 78;
                            break;
                    }

                    // Each character is XORed with the part's shift combined with a mask that
                    // cycles every seven positions; XOR is its own inverse, so the same step
                    // applied again restores the input.
                    chars[k] = (char) (chars[k] ^ (shift ^ mask));
                }

                // j keeps counting across both parts, so the second part's entries follow the
                // first's in the 36-slot table.
                src[j++] = new String(chars).intern();

                pos += chunk;
                // The loop stops when the position after a chunk reaches the end of the string, so
                // no length character is read past it.
                if (pos >= len)
                    break;

                chunk = encoded.charAt(pos);
            }
        }

        labels = src;
    }

    /**
     * Builds the gating options grid and the header row grid, registers this section's three
     * gating check boxes, and allocates the row arrays before filling them; this is the only place
     * those arrays are allocated, so the other methods depend on it having run.
     */
    protected JComponent createMainSection()
    {
        JLabel label;

        try
        {
            LinearLayoutWidget layoutWidget;
            JLabel spacer;
            int col;

            layoutWidget = LinearLayoutWidget.vert(3, labels[28]);

            spacer = new JLabel(labels[7]);

            layoutWidget.addComponent(spacer, 0);

            layoutWidget.addComponent(enabledCheck, 0);

            col = 0;

            GridLayoutWidget layoutWidget1;

            layoutWidget1 = layoutWidget.createGridLayoutWidget(0, 0);

            layoutWidget1.addSimple(col++, new JLabel(labels[9]),
                    velocityField);

            label = new JLabel(labels[15]);
            layoutWidget1.addSimple(col++, label, ratioField);

            label = new JLabel(" ");

            layoutWidget1.addSimple(col++, label, lowCutCheck);

            label = new JLabel(labels[16]);

            layoutWidget1.addSimple(col++, label, offsetField);

            label = new JLabel(labels[34]);

            layoutWidget1.addSimple(col++, label, maxOffsetField);

            label = new JLabel(" ");

            layoutWidget1.addSimple(col++, label, filterCheck);

            label = new JLabel(labels[25]);

            layoutWidget1.addSimple(col++, label, stackField);

            // stackField takes the filter state now while the other fields start disabled,
            // matching what refreshEnabledStates would set with enabledCheck and lowCutCheck
            // clear.
            stackField.setEnabled(filterCheck.isSelected());

            velocityField.setEnabled(false);
            ratioField.setEnabled(false);

            offsetField.setEnabled(false);
            maxOffsetField.setEnabled(false);

            filterCheck.addActionListener(this);
            enabledCheck.addActionListener(this);
            lowCutCheck.addActionListener(this);

            rowChecks = new JCheckBox [rowCount];
            rowCombos = new JComboBox [rowCount];
            rowIndexFields = new JTextField [rowCount];
            rowMinFields = new JTextField [rowCount];
            rowMaxFields = new JTextField [rowCount];

            gridLayout = layoutWidget.createGridLayoutWidget(0, labels[2], 0);

            col = 0;

            // The header row uses the same trailing numbers as the data rows, so the five header
            // labels line up with the five controls of each row; the first counter value goes to
            // the header and each data row takes the next.
            gridLayout.addSimple(col++, new JLabel(""),
                    new JLabel(labels[29]),
                    new JLabel(labels[0]),
                    new JLabel(labels[6]),
                    new JLabel(labels[12]),
                    0, 1, 2, 2, 2);

            // Every row gets the same two combo choices, so a combo's selected index is 0 or 1,
            // and applySettings stores that index directly as valueSize.
            for (int i = 0; i < rowCount; i++)
            {
                rowChecks[i] = new JCheckBox(labels[1]);
                rowCombos[i] = new JComboBox();
                rowCombos[i].addItem(labels[24]);
                rowCombos[i].addItem(labels[20]);

                rowIndexFields[i] = new JTextField("");
                rowMinFields[i] = new JTextField("");
                rowMaxFields[i] = new JTextField("");

                gridLayout.addSimple(col++,
                        rowChecks[i], rowIndexFields[i], rowCombos[i],
                        rowMinFields[i], rowMaxFields[i],
                        0, 1, 2, 2, 2);
            }

            int i;

            i = 0;

            // Applies the same row rule as refreshEnabledStates once at build time, so rows start
            // disabled while enabledCheck is clear.
            while (true)
            {
                if (i >= rowCount)
                    break;

                rowChecks[i].setEnabled(enabledCheck.isSelected());
                rowCombos[i].setEnabled(enabledCheck.isSelected());
                rowIndexFields[i].setEnabled(enabledCheck.isSelected());
                rowMinFields[i].setEnabled(enabledCheck.isSelected());

                rowMaxFields[i].setEnabled(enabledCheck.isSelected());
                i++;
            }


            return(layoutWidget);

        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

        return(null);
    }

    @Override
    public void onHide()
    {

    }

    /**
     * No listener is offered to the wizard for this page.
     */
    @Override
    public GenericObjectListener getChangeListener()
    {
        return(null);
    }

    /**
     * Reports valid regardless of field contents; the text is parsed only in applySettings.
     */
    @Override
    public boolean isPageValid()
    {
        return(true);
    }

    /**
     * Writes every control into settings; header fields are rebuilt from scratch, so with
     * enabledCheck off or no row ticked the list ends up empty.
     */
    @Override
    public void applySettings()
    {
        try
        {
            SegyImportSettings.HeaderField hf;

            // This inner try covers only the header rows: a failure part way keeps the rows
            // already added, prints the trace, and the scalar settings below are still written.
            try
            {
                settings.headerFields.clear();

                if (enabledCheck.isSelected())
                    for (int i = 0; i < rowCount; i++)
                    {
                        if (rowChecks[i].isSelected() == false)
                            continue;

                        hf = new SegyImportSettings.HeaderField();

                        hf.valueSize = rowCombos[i].getSelectedIndex();
                        hf.headerStart = Tools_Widget.extractInteger(rowIndexFields[i], 1, 1, 237);
                        hf.headerLength = Tools_Widget.extractInteger(rowMinFields[i], 1, -999999999, 999999999);
                        hf.valueCount = Tools_Widget.extractInteger(rowMaxFields[i], 1, -999999999, 999999999);

                        settings.headerFields.add(hf);
                    }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // The settings names differ from the controls: filterCheck fills loaded, enabledCheck
            // fills autoScale, velocityField fills maxOffset and lowCutCheck fills reverse; keep
            // these pairings when changing either side.
            settings.loaded = filterCheck.isSelected();

            settings.fold = Tools_Widget.extractInteger(stackField, 2, 2, 50);

            settings.autoScale = enabledCheck.isSelected();
            settings.maxOffset = (float) Tools_Widget.extractDouble(velocityField, 2000, 200, 10000);
            settings.sampleRate = (float) Tools_Widget.extractDouble(ratioField, 4, 2, 8);

            settings.reverse = lowCutCheck.isSelected();

            settings.startTime = (float) Tools_Widget.extractDouble(offsetField, 0, 0, 50000);
            settings.endTime = (float) Tools_Widget.extractDouble(maxOffsetField, 20000, 0, 510000);

            settings.checkEnabled = secondCheck.isSelected();
            // Whatever scaleField yields is halved before storing, so 200 becomes a velocityMin of
            // 100, while timeField feeds velocityMax unchanged.
            settings.velocityMin = (float) Tools_Widget.extractDouble(scaleField, 200, 40, 1000) * 0.5f;
            settings.velocityMax = (float) Tools_Widget.extractDouble(timeField, 5000, 800, 10000);


            settings.flagP = lastCheck.isSelected();
            // lengthField feeds offsetStep and rateField feeds timeStep, crossing the order in
            // which the two fields appear in the last section.
            settings.offsetStep = (float) Tools_Widget.extractDouble(lengthField, 100, 40, 1000);
            settings.timeStep = (float) Tools_Widget.extractDouble(rateField, 10, 1, 99);

        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void onShow()
    {
        try
        {
            // Refreshing on show picks up the current secondaryPath of the shared settings, so the
            // second section reflects any change made to it before the page appears.
            refreshEnabledStates();
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

}
