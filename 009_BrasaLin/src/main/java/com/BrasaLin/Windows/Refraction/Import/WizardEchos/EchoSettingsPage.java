/*
 * Builds a wizard page of three stacked titled panels whose checkboxes and text fields set up a
 * shared EchoWizardState, with a grid of rows, each pairing a checkbox, a name combo and two bound
 * fields. Every checkbox action, generic-listener notification or refresh call goes to
 * updateEnabledState. That method enables or disables widgets from the master checkbox and the
 * state's format, and refills each row combo from the reader behind settings.echoProcessor. When
 * the wizard applies the page, applySettings reads the widgets back into the state, rebuilding its
 * header entry list and overwriting the scalar fields.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings.HeaderEntry;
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

/**
 * The page is its own ActionListener for every checkbox and also a GenericObjectListener.Listener,
 * so both kinds of event end in the same enablement pass.
 */
public class EchoSettingsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {

    /**
     * Read for format and echoProcessor when enabling widgets and filling combos, and written by
     * applySettings; it is shared with the rest of the wizard.
     */
    protected EchoWizardState settings;
    protected JCheckBox enableCheck = new JCheckBox(labels[22]);
    protected JTextField velocityField = new JTextField(labels[31]);
    protected JTextField factorField = new JTextField("");
    protected JCheckBox optionCheck = new JCheckBox(labels[6]);
    protected JTextField offsetField = new JTextField("");
    protected JTextField limitField = new JTextField(labels[28]);
    protected JCheckBox countCheck = new JCheckBox(labels[13]);
    protected JTextField countField = new JTextField("");
    protected JCheckBox dataCheck = new JCheckBox(labels[27]);
    protected JTextField dataStartField = new JTextField(labels[5]);
    protected JTextField dataEndField = new JTextField(labels[3]);
    protected JCheckBox offsetCheck = new JCheckBox(labels[23]);
    protected JTextField offsetStartField = new JTextField(labels[10]);
    protected JTextField offsetEndField = new JTextField(labels[14]);
    /**
     * rowChecks, rowCombos, rowStartFields and rowEndFields are parallel arrays indexed by row,
     * allocated only in createMainPanel, so updateEnabledState and applySettings rely on that
     * method having run first.
     */
    protected JCheckBox[] rowChecks;
    protected JComboBox[] rowCombos;
    protected JTextField[] rowStartFields;
    protected JTextField[] rowEndFields;
    protected GridLayoutWidget rowGrid;
    /**
     * Sets the array lengths in createMainPanel and bounds every later row loop; a value changed
     * after construction would make those loops disagree with the array sizes.
     */
    protected int rowCount = 3;
    /**
     * Instance field initializers above index into this array, which works because the static
     * block fills it before any instance is built.
     */
    private static final String[] labels;

    static
    {
        // Unpacks the encoded label strings.
        String[] decoded = new String[34];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '!';
        int pos = -1;
        int key = 50;
        boolean lastBlock = false;
        while (true)
        {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength)
            {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock)
                break;
            lastBlock = true;
            packed = "";
            packedLength = "".length();
            partLength = '3';
            pos = -1;
            key = 62;
        }
        // The array is published only after the loop ends, so labels is never seen partly filled.
        labels = decoded;
    }

    /**
     * createMainPanel must be the first panel built, because it allocates the row arrays that the
     * later enablement logic walks; a failure is passed to ExceptionMonitor instead of propagating
     * out of the constructor.
     */
    public EchoSettingsPage(EchoWizardState settings)
    {
        super(Direction.Vertical, 3, null);

        try
        {
            this.settings = settings;

            this.addComponent(createMainPanel(), 0);
            this.addComponent(createDataPanel(), 0);
            this.addComponent(createOffsetPanel(), 0);
            this.addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Both arguments are ignored; any notification just recomputes the enabled state.
     */
    public void handleGenericObjectListener(Object o, Object o1)
    {
        try
        {
            updateEnabledState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * A null settings.format throws here and is routed to ExceptionMonitor, leaving the widgets in
     * their previous state.
     */
    protected void updateEnabledState()
    {
        try
        {
            boolean formatMatches = settings.format.equalsIgnoreCase(labels[1]);
            boolean en = enableCheck.isSelected();

            // Every row widget follows the master checkbox alone, whether or not its own row
            // checkbox is ticked.
            for (int i=0; i< rowCount; i++)
            {
                rowChecks[i].setEnabled(enableCheck.isSelected());
                rowCombos[i].setEnabled(enableCheck.isSelected());
                rowStartFields[i].setEnabled(enableCheck.isSelected());
                rowEndFields[i].setEnabled(enableCheck.isSelected());
            }

            velocityField.setEnabled(enableCheck.isSelected());
            factorField.setEnabled(enableCheck.isSelected());
            // countField depends only on countCheck, so it stays editable even when the master
            // checkbox is off.
            countField.setEnabled(countCheck.isSelected());
            // Offset and limit need both their option checkbox and the master checkbox, e.g.
            // option on but master off leaves both disabled.
            offsetField.setEnabled(optionCheck.isSelected() && enableCheck.isSelected());
            limitField.setEnabled(optionCheck.isSelected() && enableCheck.isSelected());

            // The data checkbox is usable only when the format matches and the master is on;
            // otherwise it is also cleared, so applySettings then records useData as false.
            if (formatMatches && en)
            {
                dataCheck.setEnabled(true);
            }
            else
            {
                dataCheck.setSelected(false);
                dataCheck.setEnabled(false);
            }
            // Because dataCheck was just cleared whenever the master is off, these fields end up
            // disabled in that case too, even though en is not tested directly.
            dataStartField.setEnabled(formatMatches && dataCheck.isSelected());
            dataEndField.setEnabled(formatMatches && dataCheck.isSelected());

            offsetCheck.setEnabled(en);

            // Clearing the box when the master is off makes applySettings store useOffset false.
            if (!en)
                offsetCheck.setSelected(false);
            offsetEndField.setEnabled(offsetCheck.isSelected());
            offsetStartField.setEnabled(offsetCheck.isSelected());

            ArrayList<float[]> nullsList = new ArrayList<float[]>();
            for (int j=0; j< nullsList.size(); j++)
            {
                float[] vals = nullsList.get(j);
            }

            // Each pass refills every row combo, so populateFileCombo opens and closes the reader
            // once per row each time.
            for (int i=0; i< rowCount; i++)
            {
                populateFileCombo(rowCombos[i]);
            }

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Registered on countCheck, enableCheck, optionCheck, dataCheck and offsetCheck; every toggle
     * re-runs the enablement pass.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            handleGenericObjectListener(null, null);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Its checkbox and fields start disabled, and only updateEnabledState can enable them once the
     * master checkbox is selected; returns null if construction fails.
     */
    protected JComponent createOffsetPanel()
    {
        try
        {
            int gap=3;

            JLabel topLabel = new JLabel(labels[29]);
            topLabel.setForeground(Color.red);

            LinearLayoutWidget panel = LinearLayoutWidget.vert(gap, labels[18]);

            panel.addComponent(topLabel, 0);

            panel.addComponent(offsetCheck, 0);

            panel.addHorzPair(new JLabel(labels[24]), 0, offsetStartField, 10);
            panel.addHorzPair(new JLabel(labels[15]), 0, offsetEndField, 10);

            offsetStartField.setEnabled(false);
            offsetEndField.setEnabled(false);

            offsetCheck.addActionListener(this);
            offsetCheck.setEnabled(false);
            return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Built the same way as the offset panel: everything starts disabled until the enablement pass
     * allows it, and the method returns null on failure.
     */
    protected JComponent createDataPanel()
    {
        try
        {
            int gap=3;

            JLabel topLabel = new JLabel(labels[32]);
            topLabel.setForeground(Color.red);

            LinearLayoutWidget panel = LinearLayoutWidget.vert(gap, labels[2]);

            panel.addComponent(topLabel, 0);

            panel.addComponent(new JLabel(labels[21]), 0);

            panel.addComponent(dataCheck, 0);

            panel.addHorzPair(new JLabel(labels[9]), 0, dataStartField, 10);
            panel.addHorzPair(new JLabel(labels[25]), 0, dataEndField, 10);

            dataStartField.setEnabled(false);
            dataEndField.setEnabled(false);

            dataCheck.addActionListener(this);
            dataCheck.setEnabled(false);
            return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    protected JComponent createMainPanel()
    {
        try
        {
            int gap=3;

            LinearLayoutWidget panel = LinearLayoutWidget.vert(gap, labels[7]);
            panel.addComponent(new JLabel(labels[11]), 0);

            panel.addComponent(enableCheck, 0);

            // Each addSimple call fills the next grid row, with x counting rows from zero.
            GridLayoutWidget grid = panel.createGridLayoutWidget(0, 0);
            int x=0;
            grid.addSimple(x++, new JLabel(labels[8]), velocityField);
            grid.addSimple(x++, new JLabel(labels[12]), factorField);
            grid.addSimple(x++, new JLabel(" "), optionCheck);
            grid.addSimple(x++, new JLabel(labels[20]), offsetField);
            grid.addSimple(x++, new JLabel(labels[33]), limitField);
            grid.addSimple(x++, new JLabel(" "), countCheck);
            grid.addSimple(x++, new JLabel(labels[19]), countField);
            // Unlike the fields below, which are forced off, countField starts with the same state
            // as countCheck, matching its later rule.
            countField.setEnabled(countCheck.isSelected());

            velocityField.setEnabled(false);
            factorField.setEnabled(false);
            offsetField.setEnabled(false);
            limitField.setEnabled(false);

            countCheck.addActionListener(this);
            enableCheck.addActionListener(this);
            optionCheck.addActionListener(this);


            rowChecks = new JCheckBox[rowCount];
            rowCombos = new JComboBox[rowCount];
            rowStartFields = new JTextField[rowCount];
            rowEndFields = new JTextField[rowCount];
            rowGrid = panel.createGridLayoutWidget(0, labels[0], 0);
            x=0;
            // The header row takes grid row 0, so the data rows land on rows 1 to rowCount.
            rowGrid.addSimple(x++, new JLabel(""), new JLabel(labels[30]), new JLabel(labels[17]), new JLabel(labels[4]), 1, 2, 2, 2);
            for (int i=0; i< rowCount; i++)
            {
                rowChecks[i] = new JCheckBox(labels[16]);
                rowCombos[i] = new JComboBox();
                rowStartFields[i] = new JTextField("");
                rowEndFields[i] = new JTextField("");
                rowGrid.addSimple(x++, rowChecks[i], rowCombos[i], rowStartFields[i], rowEndFields[i], 0, 2, 2, 2);
            }


            // A new JCheckBox is unselected, so the row widgets start disabled until the master
            // checkbox is ticked.
            for (int i=0; i< rowCount; i++)
            {
                rowChecks[i].setEnabled(enableCheck.isSelected());
                rowCombos[i].setEnabled(enableCheck.isSelected());
                rowStartFields[i].setEnabled(enableCheck.isSelected());
                rowEndFields[i].setEnabled(enableCheck.isSelected());
            }

            return panel;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Remembers the current selection, rebuilds the items as the reader's names in sorted order
     * minus one excluded name, then reselects the remembered name or falls back to the first item.
     */
    void populateFileCombo(JComboBox combo)
    {
        try
        {

            Object selObj = combo.getSelectedItem();
            // Clearing before the null check means every combo is left empty while no processor is
            // set.
            combo.removeAllItems();
            if (settings.echoProcessor == null)
                return;
            settings.echoProcessor.openPecosRAF();
            int n = settings.echoProcessor.getReader().size();
            ArrayList<String> list = new ArrayList<String>();
            for (int i=0; i<n; i++)
            {
                String name = settings.echoProcessor.getReader().getName(i);
                list.add(name);
            }
            // Natural String order is case-sensitive, so "B" sorts before "a".
            Collections.sort(list);
            n = list.size();
            for (int i=0; i<n; i++)
            {
                String name = list.get(i);
                if (!name.equalsIgnoreCase(labels[26]))
                    combo.addItem(name);
            }
            int selectedIndex = -1;
            if(selObj != null)
            {
                for(int i = 0, icount = combo.getItemCount(); i < icount; ++i)
                {
                    Object testObj;
                    // Items are compared by their text with the old selection; with duplicate
                    // names the last match wins, and a name no longer present falls back to index
                    // 0.
                    if((testObj = combo.getItemAt(i).toString()).equals(selObj))
                        selectedIndex = i;
                }
            }
            if(combo.getItemCount() > 0)
            {
                if(selectedIndex >= 0)
                    combo.setSelectedIndex(selectedIndex);
                else
                    combo.setSelectedIndex(0);
            }
            settings.echoProcessor.closePecosRAF();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void reset()
    {
    }

    @Override
    public GenericObjectListener getListener() {
        return null;
    }

    /**
     * The page never blocks the wizard, since no field is checked here.
     */
    @Override
    public boolean isPageValid()
    {
        return true;
    }

    /**
     * The entry list is rebuilt from scratch on each apply, and its failures are caught in an
     * inner try, so the scalar settings below are still written.
     */
    @Override
    public void applySettings()
    {
        try
        {
            try
            {
                settings.entries.clear();

                if (enableCheck.isSelected())
                {

                    for (int i = 0; i < rowCount; i++)
                    {
                        if (rowChecks[i].isSelected())
                        {
                            HeaderEntry entry = new HeaderEntry();
                            // An empty combo yields a null selected item, so this throws; the
                            // inner catch prints the trace and abandons the remaining rows.
                            entry.header = rowCombos[i].getSelectedItem().toString();
                            entry.start = Tools_Widget.extractInteger(rowStartFields[i], 1, -999999999, 999999999);
                            entry.end = Tools_Widget.extractInteger(rowEndFields[i], 1, -999999999, 999999999);
                            settings.entries.add(entry);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The scalar values are read even from disabled fields, so each one is parsed and
            // stored whatever its checkbox says.
            settings.useCount = countCheck.isSelected();
            settings.countValue = Tools_Widget.extractInteger(countField, 2, 2, 50);

            settings.enabled = enableCheck.isSelected();
            settings.velocity = (float) Tools_Widget.extractDouble(velocityField, 2000.0, 200.0, 10000.0);
            settings.factor = (float) Tools_Widget.extractDouble(factorField, 4.0, 2.0, 8.0);

            settings.useOption = optionCheck.isSelected();
            settings.offset = (float)Tools_Widget.extractDouble(offsetField, 0, 0, 50000);
            settings.limit = (float)Tools_Widget.extractDouble(limitField, 20000, 0, 510000);

            settings.useData = dataCheck.isSelected();
            // The stored value is half the parsed one, e.g. an entry of 200 is saved as 100.
            settings.dataEnd = (float)Tools_Widget.extractDouble(dataEndField, 200, 40.0, 1000.0) * 0.5f;
            settings.dataStart = (float)Tools_Widget.extractDouble(dataStartField, 5000, 800.0, 10000.0);

            settings.useOffset = offsetCheck.isSelected();
            settings.offsetStart = (float)Tools_Widget.extractDouble(offsetStartField, 100, 40.0, 1000.0);
            settings.offsetEnd = (float)Tools_Widget.extractDouble(offsetEndField, 10, 1.0, 99.0);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void refresh()
    {
        try
        {
            updateEnabledState();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
}
