/*
 * Builds a wizard page of explanatory text and two radio buttons that choose how
 * DelayTimeOptions.refractorUsage is set. Both buttons share one ButtonGroup, so selecting one
 * clears the other. applyToSettings writes the enum value that matches the selected button, and
 * loadFromSettings selects the button that matches the stored value. The deepest-refractor button
 * is selected when the page is built. Both methods report exceptions to ExceptionMonitor, while
 * the constructor prints its stack trace instead.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeOptions;
import com.BrasaLin.Windows.Shared.TextBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RefractorModePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{

    protected DelayTimeOptions settings;

    /**
     * Keeps the two buttons mutually exclusive, so at most one branch in applyToSettings assigns a
     * value.
     */
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton deepestRadio;
    protected JRadioButton intermediateRadio;

    public RefractorModePage(DelayTimeOptions settings)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            // The lines added to a TextBuilder are combined by build() into the text of a single
            // JLabel.
            TextBuilder builder = new TextBuilder();
            builder.addLine(labels[4]);
            builder.addLine(labels[1]);
            builder.addLine(labels[2]);
            this.addComponent(new JLabel(builder.build()), 0);

            this.createGapLabel(10);

            builder = new TextBuilder();
            builder.addLine(labels[9]);
            this.addComponent(new JLabel(builder.build()), 0);

            this.createGapLabel(20);

            this.deepestRadio = new JRadioButton(labels[5]);
            this.intermediateRadio = new JRadioButton(labels[10]);

            this.modeGroup.add(this.deepestRadio);
            this.modeGroup.add(this.intermediateRadio);

            // This default means applyToSettings stores AlwaysUseDeepestRefractor even if
            // loadFromSettings never ran.
            this.deepestRadio.setSelected(true);

            this.addComponent(this.deepestRadio, 0);
            builder = new TextBuilder();
            builder.addPair(labels[0], labels[7]);
            builder.addPair(labels[13], labels[12]);
            builder.addPair(labels[11], labels[6]);

            this.addComponent(new JLabel(builder.build()), 0);
            this.createGapLabel(20);

            this.addComponent(this.intermediateRadio, 0);
            builder = new TextBuilder();
            builder.addPair(labels[8], labels[14]);
            builder.addPair(labels[3], labels[6]);
            this.addComponent(new JLabel(builder.build()), 0);

            this.addStretch(10);

            // Assigned last, so if any layout step throws, settings stays null and later calls to
            // applyToSettings or loadFromSettings fail inside their own catch blocks.
            this.settings = settings;
        }
        catch (Exception je)
        {
            // Exceptions from construction are printed, not added to ExceptionMonitor like those
            // of the other methods.
            je.printStackTrace();
        }

    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }

    @Override
    public GenericObjectListener getListener()
    {
        return(null);
    }

    @Override
    public boolean isComplete()
    {
        // Always true: the group starts with a selection, and no check is made before the wizard
        // moves on.
        return(true);
    }

    @Override
    public void applyToSettings()
    {
        try
        {
            try
            {
                // Each button is tested separately; if neither is selected, refractorUsage keeps
                // its previous value.
                if (this.deepestRadio.isSelected())
                {
                    this.settings.refractorUsage = DelayTimeOptions.RefractorUsage.AlwaysUseDeepestRefractor;
                }
            }
            catch (Exception je)
            {
                Exception localException = wrapException(je);
                throw localException;
            }
            try
            {
                if (this.intermediateRadio.isSelected())
                {
                    this.settings.refractorUsage = DelayTimeOptions.RefractorUsage.JustUseIntermediateDatum;
                }
            }
            catch (Exception je)
            {
                Exception localException = wrapException(je);
                throw localException;
            }
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }

    }

    @Override
    public void loadFromSettings()
    {
        try
        {
            try
            {
                // A stored value that matches neither constant, including null, changes no button,
                // so the previous selection stays visible.
                if (this.settings.refractorUsage == DelayTimeOptions.RefractorUsage.AlwaysUseDeepestRefractor)
                {
                    this.deepestRadio.setSelected(true);
                }
            }
            catch (Exception je)
            {
                Exception localException = wrapException(je);
                throw localException;
            }

            try
            {
                if (this.settings.refractorUsage == DelayTimeOptions.RefractorUsage.JustUseIntermediateDatum)
                {
                    this.intermediateRadio.setSelected(true);
                }
            }
            catch (Exception je)
            {
                Exception localException = wrapException(je);
                throw localException;
            }
        }
        catch (Exception je)
        {
            ExceptionMonitor.add(je);
        }
    }// loadFromSettings

    /**
     * Returns the same exception, so each rethrow reaches the outer catch and ExceptionMonitor
     * unchanged.
     */
    private static Exception wrapException(Exception e)
    {
        return(e);
    }

    private static final String[] labels;

    // Decodes the label table: each block holds length-prefixed chunks XORed with a per-block key.
    static
    {
        // Fifteen slots, filled one per decoded chunk across both blocks.
        String[] tmpLabels = new String[15];
        int tmpLabelsI = 0;
        String sLETTERS = "";
        int sLETTERSl = sLETTERS.length();
        int sLETTERSI = -1;
        int chunkLength = '<';
        int key = 0x33;
        boolean lastBlock = false;
        while (true)
        {
            ++sLETTERSI;
            char[] cs = sLETTERS.substring(sLETTERSI, sLETTERSI + chunkLength).toCharArray();
            for (int k = 0; k < cs.length; ++k)
            {
                int mask;
                // The per-position mask repeats every seven characters and is XORed with the
                // current block key before it is applied.
                switch (k % 7)
                {
                    case 0:
                        mask = 0x60;
                        break;
                    case 1:
                        mask = 0x1;
                        break;
                    case 2:
                        mask = 0x2f;
                        break;
                    case 3:
                        mask = 0x2d;
                        break;
                    case 4:
                        mask = 0x37;
                        break;
                    case 5:
                        mask = 0x2a;
                        break;
                    default:
                        mask = 0x29;
                }
                cs[k] = (char)(cs[k] ^ (key ^ mask));
            }
            tmpLabels[tmpLabelsI++] = new String(cs).intern();
            // The character after each chunk holds the next chunk's length; when the index passes
            // the end of the source, the loop moves to the second block or stops.
            if ((sLETTERSI += chunkLength) < sLETTERSl)
            {
                chunkLength = sLETTERS.charAt(sLETTERSI);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            // Switches to the second source with a new starting length and key; lastBlock makes
            // the loop exit after this block.
            sLETTERS = "";
            sLETTERSl = sLETTERS.length();
            sLETTERSI = -1;
            chunkLength = 'F';
            key = 0x21;
            lastBlock = true;
        }
        labels = tmpLabels;
    }

}
