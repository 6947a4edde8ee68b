/*
 * Builds a wizard page where the user picks an elevation mode and enters datum values, and copies
 * those values into a shared DelayTimeOptions object. The page shows two tables bound to the
 * options' data and secondData lists, a combo box of elevation modes, and a card panel whose
 * visible card follows the combo selection. The constructor lays out the widgets, itemStateChanged
 * switches cards, applyToSettings writes the chosen mode and four parsed numbers back, and
 * loadFromSettings and refresh rebind the table models to the current lists. The constructor and
 * the methods that touch widgets report exceptions to ExceptionMonitor rather than throwing, so a
 * failure can leave the page partly built or the settings partly updated.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeOptions;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DatumSettingsPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{

    /**
     * Shared options object: the tables read its lists, and applyToSettings writes the user's
     * choices into it.
     */
    protected DelayTimeOptions settings;
    protected JComboBox<String> unitCombo;
    /**
     * Cards are keyed by ElevationMode Description strings, so a card is found only when the combo
     * item text equals a card name.
     */
    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();

    /**
     * Assigned only on the constructor path that adds every mode, so it can remain null.
     */
    protected JTextField gapField;

    protected LinearLayoutWidget elevationPanel;
    protected JTextField elevationField;
    protected JTextField offsetField;

    protected LinearLayoutWidget depthPanel;
    protected JTextField depthField;

    protected JTable dataTable;
    protected JTable secondDataTable;

    public DatumSettingsPage(DelayTimeOptions settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        // Decides whether the constructor adds the whole mode list and builds the card panel and
        // gap field.
        int flag = WizardFlags.isSet() ? 1 : 0;

        // These instances are replaced by the panel-created fields further down; creating them
        // first keeps the fields non-null if the try block fails before those assignments.
        elevationField = new JTextField(labels[2]);
        offsetField = new JTextField("");
        depthField = new JTextField(labels[8]);
        dataTable = new JTable();

        secondDataTable = new JTable();

        try
        {
            this.settings = settings;

            this.addComponent(new JLabel(labels[1]), 0);
            this.dataTable.setShowGrid(true);
            this.dataTable.setGridColor(Color.LIGHT_GRAY);
            // A null settings object throws here, and the catch at the end of the constructor
            // skips all the remaining layout.
            this.dataTable.setModel(new TableModelAdapter(this.settings.data));
            this.addComponent(new JScrollPane(this.dataTable), 11);

            this.addComponent(new JLabel(labels[9]), 0);
            this.secondDataTable.setShowGrid(true);
            this.secondDataTable.setGridColor(Color.LIGHT_GRAY);
            this.secondDataTable.setModel(new TableModelAdapter(this.settings.secondData));
            this.addComponent(new JScrollPane(this.secondDataTable), 11);

            this.cardPanel.setLayout(this.cardLayout);

            this.elevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.depthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            this.elevationField = this.elevationPanel.createSubTextField(labels[0], labels[5], null);
            this.offsetField = this.elevationPanel.createSubTextField(labels[11], "", null);
            this.elevationPanel.addStretch(10);
            this.depthField = this.depthPanel.createSubTextField(labels[4], "", null);
            this.depthPanel.addStretch(10);

            this.createGapLabel(14);

            // Registering this page as the listener routes selection changes to itemStateChanged,
            // which switches the visible card.
            this.unitCombo = this.createSubComboBox(labels[10], this);
            // Items are added in enum order from index 0, so combo index i means
            // ElevationMode.values()[i]; applyToSettings depends on this mapping to turn the
            // selected index back into a mode.
            DelayTimeOptions.ElevationMode[] modes = DelayTimeOptions.ElevationMode.values();
            int index = 0;
            // When the flag is clear, only the first mode is added and the remaining layout is skipped.
            while (true)
            {
                if (index < modes.length)
                {
                    DelayTimeOptions.ElevationMode t = modes[index];
                    try
                    {
                        this.unitCombo.addItem(t.Description);
                        index++;
                        if (flag == 0)
                        {
                            break;
                        }
                        if (flag != 0)
                        {
                            continue;
                        }
                    }
                    catch (Exception je)
                    {
                        Exception localException = wrapException(je);
                        throw localException;
                    }
                }
                // Selecting an item can fire itemStateChanged before any card is added;
                // CardLayout.show ignores a name it does not know, which is why the card is shown
                // again after the loop.
                this.unitCombo.setSelectedIndex(0);
                this.cardPanel.add(this.depthPanel, DelayTimeOptions.ElevationMode.FixedElevation.Description);
                this.cardPanel.add(this.elevationPanel, DelayTimeOptions.ElevationMode.FixedDepth.Description);

                this.addComponent(this.cardPanel, 10);
                this.gapField = this.createSubTextField(labels[6], labels[3], null);
                this.createGapLabel(14);
                break;
            }

            // Runs after the loop on both paths, whether or not the card panel was built.
            RefractionProject.initialize();

            // Now that the cards exist, this shows the card named by the current selection.
            this.cardLayout.show(this.cardPanel, (String)this.unitCombo.getSelectedItem());
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }// constructor

    @Override
    public void refresh()
    {
        try
        {
            // Only the primary table is rebound here; secondDataTable keeps its existing model
            // until loadFromSettings runs.
            this.dataTable.setModel(new TableModelAdapter(this.settings.data));
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
    }

    /**
     * Copies the widget values into settings and then passes settings.values to
     * MarkerFactory.checkRange with the bounds -888.0 and 888.0; an exception from either step is
     * reported, not thrown.
     */
    protected void applyAndCheck()
    {
        try
        {
            this.applyToSettings();
            MarkerFactory.checkRange(this.settings.values, -888.0, 888.0);
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }// applyAndCheck

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        try
        {
            // The selected item's text doubles as the card name.
            this.cardLayout.show(this.cardPanel, (String)this.unitCombo.getSelectedItem());
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }

    @Override
    public GenericObjectListener getListener()
    {
        return(null);
    }

    @Override
    public boolean isComplete()
    {
        // No validation is done, so the wizard can always move past this page.
        return(true);
    }

    @Override
    public void applyToSettings()
    {
        try
        {
            // With nothing selected the index is -1, and the lookup below throws before any field
            // is assigned, leaving settings unchanged.
            final int index = this.unitCombo.getSelectedIndex();
            this.settings.elevationMode = DelayTimeOptions.ElevationMode.values()[index];
            // Fields are read in order; if one throws, the catch skips the rest, so earlier fields
            // are updated and later ones keep their old values.
            this.settings.gap = Tools_Widget.extractDouble(this.gapField, 200.0, 10.0, 999999.0);
            this.settings.elevation = Tools_Widget.extractDouble(this.elevationField, 200.0, -999999.0, 999999.0);
            this.settings.offset = Tools_Widget.extractDouble(this.offsetField, 0.0, 0.0, 999999.0);
            this.settings.depth = Tools_Widget.extractDouble(this.depthField, 0.0, -999999.0, 999999.0);
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }// apply

    @Override
    public void loadFromSettings()
    {
        try
        {
            this.dataTable.setModel(new TableModelAdapter(this.settings.data));
            this.secondDataTable.setModel(new TableModelAdapter(this.settings.secondData));
            ArrayList<String> allSensors = MarkerFactory.getNames(labels[7]);
            Collections.sort(allSensors);
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }// loadFromSettings

    /**
     * Returns its argument unchanged, so the rethrow in the constructor loop hands the original
     * exception to the outer catch.
     */
    private static Exception wrapException(Exception e)
    {
        return(e);
    }

    private static final String[] labels;

    // Decodes the label table: each block holds length-prefixed chunks XORed with a per-block key.
    static
    {
        // Twelve slots; each decoded chunk fills the next slot in order.
        String[] tmpLabels = new String[12];
        int tmpLabelsI = 0;
        String sLETTERS = "";
        int sLETTERSl = sLETTERS.length();
        int sLETTERSI = -1;
        int chunkLength = 0x12;
        int key = 0x25;
        boolean lastBlock = false;
        while (true)
        {
            ++sLETTERSI;
            char[] cs = sLETTERS.substring(sLETTERSI, sLETTERSI + chunkLength).toCharArray();
            for (int k = 0; k < cs.length; ++k)
            {
                int mask;
                // The mask depends on the character position modulo 7 and is XORed with the block
                // key, so equal source characters at different positions decode differently.
                switch (k % 7)
                {
                    case 0:
                        mask = 0x77;
                        break;
                    case 1:
                        mask = 0x3f;
                        break;
                    case 2:
                        mask = 0x1e;
                        break;
                    case 3:
                        mask = 0x23;
                        break;
                    case 4:
                        mask = 0x1f;
                        break;
                    case 5:
                        mask = 0x29;
                        break;
                    default:
                        mask = 0x31;
                }
                cs[k] = (char)(cs[k] ^ (key ^ mask));
            }
            tmpLabels[tmpLabelsI++] = new String(cs).intern();
            // After a chunk, the character at the new index gives the next chunk's length; the
            // pre-increment at the top of the loop then steps past that length character.
            if ((sLETTERSI += chunkLength) < sLETTERSl)
            {
                chunkLength = sLETTERS.charAt(sLETTERSI);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            // The second block uses its own source string, starting length and key; lastBlock
            // makes the loop end once this block is used up.
            sLETTERS = "";
            sLETTERSl = sLETTERS.length();
            sLETTERSI = -1;
            chunkLength = 0x14;
            key = 0x29;
            lastBlock = true;
        }
        labels = tmpLabels;
    }

}
