/*
 * Builds a wizard page that shows the deepest and intermediate refractor tables of a
 * DelayTimeSettings object and collects datum elevation parameters into it. A combo box lists
 * every ElevationMode description, and a CardLayout swaps between a fixed-elevation panel and a
 * fixed-depth panel whose card names are those same descriptions, so itemStateChanged can pick the
 * card by the selected string. load rebinds both tables to the settings data, refresh rebinds only
 * the deepest table, and apply copies the mode and four numeric fields back into the settings.
 * Labels come from the static texts table, and each method body that can fail reports to
 * ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings.ElevationMode;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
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

public class DatumElevationPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
    /**
     * The settings object passed to the constructor; load reads from it and apply writes into it,
     * so other holders of the same object see these changes.
     */
    protected DelayTimeSettings settings;
    /**
     * Holds one card per elevation panel, keyed by ElevationMode description strings, so the
     * combo's selected item can name a card directly.
     */
    protected JPanel cardPanel;
    protected CardLayout cardLayout;
    protected JTextField speedField;
    protected JTextField elevationField;
    protected JTextField offsetField;
    protected JTextField datumField;
    protected LinearLayoutWidget fixedDepthPanel;
    protected LinearLayoutWidget fixedElevationPanel;
    /**
     * Items are added in ElevationMode.values() order, so an item index also works as an index
     * into values() in apply.
     */
    protected JComboBox<String> depthModeCombo;
    protected JTable deepestTable;
    protected JTable intermediateTable;

    public DatumElevationPage(DelayTimeSettings settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        // These fields get instances before the try block so they are non-null even if
        // construction fails partway; the three text fields are replaced inside the try by the
        // ones created on the sub-panels.
        cardPanel = new JPanel();
        cardLayout = new CardLayout();

        elevationField = new JTextField(texts[8]);
        offsetField = new JTextField("");
        datumField = new JTextField(texts[3]);
        deepestTable = new JTable();
        intermediateTable = new JTable();

        try
        {
            this.settings = settings;

            final JLabel deepestLabel = new JLabel(texts[1]);
            addComponent(deepestLabel, 0);

            deepestTable.setShowGrid(true);
            deepestTable.setGridColor(Color.LIGHT_GRAY);
            // The adapter wraps settings.deepestData as it stands now; load and refresh build
            // fresh adapters to pick up later contents.
            deepestTable.setModel(new TableModelAdapter(this.settings.deepestData));

            final JScrollPane deepestScrollPane = new JScrollPane(deepestTable);
            addComponent(deepestScrollPane, 11);

            final JLabel intermediateLabel = new JLabel(texts[4]);
            addComponent(intermediateLabel, 0);

            intermediateTable.setShowGrid(true);
            intermediateTable.setGridColor(Color.LIGHT_GRAY);
            intermediateTable.setModel(new TableModelAdapter(this.settings.intermediateData));

            final JScrollPane intermediateScrollPane = new JScrollPane(intermediateTable);
            addComponent(intermediateScrollPane, 11);

            cardPanel.setLayout(cardLayout);

            fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            // Elevation and offset live on the fixed-depth card and the datum on the
            // fixed-elevation card; apply reads all three whichever card is showing.
            elevationField = fixedDepthPanel.createSubTextField(texts[0], texts[6], null);
            offsetField = fixedDepthPanel.createSubTextField(texts[11], "", null);
            fixedDepthPanel.addStretch(10);

            datumField = fixedElevationPanel.createSubTextField(texts[10], "", null);
            fixedElevationPanel.addStretch(10);

            createGapLabel(14);
            // The page itself is passed as the combo's listener, and itemStateChanged swaps the
            // visible card on each selection.
            depthModeCombo = createSubComboBox(texts[9], this);

            for (final ElevationMode mode : ElevationMode.values())
                depthModeCombo.addItem(mode.Description);

            // The cards are added only after this selection, so the explicit cardLayout.show at
            // the end of the constructor is what makes the first visible card match it.
            depthModeCombo.setSelectedIndex(0);

            // Card names must equal the combo strings; a mode with no matching card leaves the
            // current card showing, since CardLayout.show does nothing for an unknown name.
            cardPanel.add(fixedElevationPanel, ElevationMode.FixedElevation.Description);
            cardPanel.add(fixedDepthPanel, ElevationMode.FixedDepth.Description);

            addComponent(cardPanel, 10);

            speedField = createSubTextField(texts[7], texts[5], null);
            createGapLabel(14);
            RefractionContext.initialize();

            cardLayout.show(cardPanel, (String) depthModeCombo.getSelectedItem());
        }
        catch (Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    @Override
    public void refresh()
    {
        try
        {
            deepestTable.setModel(new TableModelAdapter(settings.deepestData));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    }

    /**
     * Writes the fields into settings through apply, then passes settings.limits to
     * ExecutionFlags.validateRange with fixed bounds; an exception from either step is reported,
     * not thrown.
     */
    protected void applyAndValidate()
    {
        try
        {
            apply();

            ExecutionFlags.validateRange(settings.limits, -888.0, 888.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {
        try
        {
            cardLayout.show(cardPanel, (String) depthModeCombo.getSelectedItem());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    @Override
    public boolean isComplete()
    {
        // Returns true whatever the field contents, so completeness never depends on input on this
        // page.
        return true;
    }

    @Override
    public void apply()
    {
        try
        {
            // With no selection the index is -1 and the values() lookup throws; the catch reports
            // it and the field reads below are skipped.
            int selectedIndex = depthModeCombo.getSelectedIndex();

            settings.elevationMode = ElevationMode.values()[selectedIndex];

            // Each assignment happens only if its own read returns, so an exception partway leaves
            // the later settings fields at their previous values.
            settings.speed = Tools_Widget.extractDouble(speedField, 200.0, 10.0, 999999.0);
            settings.elevation = Tools_Widget.extractDouble(elevationField, 200.0, -999999.0, 999999.0);

            settings.offset = Tools_Widget.extractDouble(offsetField, 0.0, 0.0, 999999.0);
            settings.datum = Tools_Widget.extractDouble(datumField, 0.0, -999999.0, 999999.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void load()
    {
        try
        {
            // Both tables get new adapters so they show the settings data as it is at the time of
            // this call.
            deepestTable.setModel(new TableModelAdapter(this.settings.deepestData));
            intermediateTable.setModel(new TableModelAdapter(this.settings.intermediateData));

            final ArrayList<String> previous = ExecutionFlags.findNames(texts[2]);
            Collections.sort(previous);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Label strings indexed by the constructor, built once by the static initializer below before
     * any instance exists.
     */
    private static final String[] texts;

    // Decodes the string table; every character is XOR-ed with a rolling key.
    static
    {
        // Twelve slots, one per decoded chunk; count moves forward by one each time a chunk is
        // stored.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; every later chunk's length is the single character stored
        // just before it in data.
        char chunkLength = '\u0012';
        int position = -1;
        outer:
        while (true)
        {
            int key = 3;
            position++;
            // On the first pass this moves position from -1 to 0; on later passes it steps over
            // the length character so the chunk starts right after it.
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    // The mask cycles every seven characters, for example index 8 gives 8 % 7 = 1
                    // and uses case 1, and is combined with the pass key before the XOR.
                    switch (index % 7)
                    {
                        case 0:
                            mask = 62;
                            break;
                        case 1:
                            mask = 89;
                            break;
                        case 2:
                            mask = 88;
                            break;
                        case 3:
                            mask = 31;
                            break;
                        case 4:
                            mask = 5;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 87;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }

                // Interning lets a decoded string share one instance with any equal string
                // constant.
                String value = new String(chars).intern();

                // mode is -1 for the first segment and 0 for the second; the first segment jumps
                // back to the outer loop per chunk, which resets key, while the second stays in
                // the inner loop under its own key.
                switch (mode)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        // Only running out of the second segment publishes the array to texts and
                        // leaves both loops.
                        texts = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        // When the first segment is used up, data, its length, the next chunk
                        // length and position are reset so the inner loop carries on with the
                        // second segment.
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0016';
                        position = -1;
                        break;
                }

                key = 88;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

}
