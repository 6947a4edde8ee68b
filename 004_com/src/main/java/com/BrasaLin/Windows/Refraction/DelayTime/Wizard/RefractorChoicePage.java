/*
 * Builds a wizard page that offers a choice between the AlwaysUseDeepestRefractor and
 * JustUseIntermediateDatum refractor usages and stores the answer in a DelayTimeSettings object.
 * Two radio buttons share a ButtonGroup so one choice excludes the other, and each is followed by
 * an HTML label assembled by HtmlBuilder from entries of the static texts table. load selects the
 * button matching settings.refractorUsage and apply writes the selected button's usage back;
 * isComplete always returns true and getListener returns null.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings.RefractorUsage;
import com.BrasaLin.Windows.Shared.HtmlBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RefractorChoicePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
    protected DelayTimeSettings settings;
    /**
     * Makes the two buttons mutually exclusive; once one is selected, user clicks keep exactly one
     * selected.
     */
    protected ButtonGroup group;
    protected JRadioButton deepestButton;
    protected JRadioButton intermediateButton;

    public RefractorChoicePage(DelayTimeSettings settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        group = new ButtonGroup();

        try
        {
            HtmlBuilder htmlBuilder = new HtmlBuilder();

            htmlBuilder.append(texts[8]);
            htmlBuilder.append(texts[11]);
            htmlBuilder.append(texts[5]);
            // The three texts entries are joined into a single HTML string so they render in one
            // JLabel.
            JLabel introLabel = new JLabel(htmlBuilder.toHtml());
            addComponent(introLabel, 0);

            createGapLabel(10);

            htmlBuilder = new HtmlBuilder();
            htmlBuilder.append(texts[2]);
            final JLabel chooseLabel = new JLabel(htmlBuilder.toHtml());
            addComponent(chooseLabel, 0);

            createGapLabel(20);

            deepestButton = new JRadioButton(texts[7]);
            intermediateButton = new JRadioButton(texts[9]);

            group.add(deepestButton);
            group.add(intermediateButton);

            // Deepest starts selected, so apply has a choice to write even if load never runs.
            deepestButton.setSelected(true);

            addComponent(deepestButton, 0);

            htmlBuilder = new HtmlBuilder();
            // Each appendRow takes a pair of texts entries; texts[10] is reused as the second
            // entry in both option descriptions.
            htmlBuilder.appendRow(texts[12], texts[3]);
            htmlBuilder.appendRow(texts[13], texts[14]);
            htmlBuilder.appendRow(texts[4], texts[10]);

            JLabel deepestLabel = new JLabel(htmlBuilder.toHtml());
            addComponent(deepestLabel, 0);

            createGapLabel(20);

            addComponent(intermediateButton, 0);

            htmlBuilder = new HtmlBuilder();
            htmlBuilder.appendRow(texts[0], texts[1]);
            htmlBuilder.appendRow(texts[6], texts[10]);

            JLabel intermediateLabel = new JLabel(htmlBuilder.toHtml());
            addComponent(intermediateLabel, 0);

            addStretch(10);

            // settings is assigned last, so an exception earlier in the try leaves it null, and a
            // later apply or load then fails inside its own catch block.
            this.settings = settings;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {

    }

    @Override
    public void refresh()
    {

    }

    @Override
    public void itemStateChanged(ItemEvent event)
    {

    }

    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    @Override
    public boolean isComplete()
    {
        return true;
    }

    @Override
    public void apply()
    {
        try
        {
            // The two checks are independent; the group keeps at most one button selected, so at
            // most one assignment runs, and with neither selected refractorUsage keeps its prior
            // value.
            if (deepestButton.isSelected())
                settings.refractorUsage = RefractorUsage.AlwaysUseDeepestRefractor;

            if (intermediateButton.isSelected())
                settings.refractorUsage = RefractorUsage.JustUseIntermediateDatum;
        }
        catch (Exception ex)
        {
            com.SoldeBex.Shared.ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void load()
    {
        try
        {
            // A refractorUsage matching neither constant, including null, leaves the current
            // selection unchanged, which is the deepest button unless something else changed it.
            if (this.settings.refractorUsage == RefractorUsage.AlwaysUseDeepestRefractor)
                deepestButton.setSelected(true);

            if (this.settings.refractorUsage == RefractorUsage.JustUseIntermediateDatum)
                intermediateButton.setSelected(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] texts;

    // Decodes the string table; every character is XOR-ed with a rolling key.
    static
    {
        // Fifteen slots, one per decoded chunk, filled in the order the chunks appear in data.
        String[] decoded = new String[15];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later chunk's length is the character stored just before
        // it in data.
        char chunkLength = 'E';
        int position = -1;
        outer:
        while (true)
        {
            int key = 89;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    // Same seven-step mask cycle as in the other pages' tables, but with this
                    // class's own mask values and pass keys.
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 4;
                            break;
                        case 1:
                            mask = 8;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 80;
                            break;
                        case 4:
                            mask = 110;
                            break;
                        case 5:
                            mask = 44;
                            break;
                        default:
                            mask = 13;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }

                String value = new String(chars).intern();

                // A chunk decoded in the first segment returns to the outer loop, resetting key;
                // chunks of the second segment stay in the inner loop.
                switch (mode)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        texts = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        // When the first segment ends, its data, length, next chunk length and
                        // position are reset so decoding continues with the second segment.
                        data = "";
                        dataLength = "".length();
                        chunkLength = 'F';
                        position = -1;
                        break;
                }

                // Key for the second segment, set before each of its chunks is decoded.
                key = 74;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

}
