package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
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

    private static final String labels[];

    // Decodes the packed label strings into the labels table.
    static
    {
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = 'E';
        int position = -1;
        outer: while (true)
        {
            int key = 117;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                char chars[] = chunk.toCharArray();
                for (int length = chars.length, n = 0; n < length; n++)
                {
                    chars[n] = (char) (chars[n] ^ (key ^ (n % 7 != 0 ? ((n % 7 != 1 ? ((n % 7 != 2 ? ((n % 7 != 3 ? ((n % 7 != 4 ? ((n % 7 != 5 ? 23
                            : 9))
                            : 114))
                            : 64))
                            : 24))
                            : 127))
                            : 11)
                    ));
                }

                String value = new String(chars).intern();
                switch (mode)
                {
                    case 0:
                        decoded[count++] = value;

                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;

                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ("").length();
                        chunkLength = '\u0005';
                        position = -1;
                        break;
                }
                key = 5;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                mode = 0;
            }
        }

    }

    protected DelayTimeSettings settings;

    protected ButtonGroup refractorGroup = new ButtonGroup();
    protected JRadioButton deepestRefractorButton;
    protected JRadioButton intermediateDatumButton;

    public RefractorChoicePage(DelayTimeSettings settings)
    {
        super(Direction.Vertical, 3, null);
        try
        {
            HtmlBuilder hb = new HtmlBuilder();

            hb.addLine(labels[11]);
            hb.addLine(labels[7]);
            hb.addLine(labels[10]);
            addComponent(new JLabel(hb.build()), 0);

            createGapLabel(10);
            hb = new HtmlBuilder();
            hb.addLine(labels[6]);
            addComponent(new JLabel(hb.build()), 0);

            createGapLabel(20);
            deepestRefractorButton = new JRadioButton(
                    labels[12]);
            intermediateDatumButton = new JRadioButton(
                    labels[2]);
            refractorGroup.add(deepestRefractorButton);
            refractorGroup.add(intermediateDatumButton);
            deepestRefractorButton.setSelected(true);
            addComponent(deepestRefractorButton, 0);

            hb = new HtmlBuilder();
            hb.addItem(labels[8],
                    labels[3]);
            hb.addItem(labels[4],
                    labels[14]);
            hb.addItem(labels[9],
                    labels[13]);
            addComponent(new JLabel(hb.build()), 0);

            createGapLabel(20);
            addComponent(intermediateDatumButton, 0);

            hb = new HtmlBuilder();
            hb.addItem(labels[0],
                    labels[5]);
            hb.addItem(labels[1],
                    labels[13]);
            addComponent(new JLabel(hb.build()), 0);

            addStretch(10);
            this.settings = settings;
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
    }

    @Override
    public void itemStateChanged(ItemEvent ie)
    {
    }

    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    @Override
    public boolean isApplicable()
    {
        return true;
    }

    @Override
    public void onPageEntered()
    {
    }

    @Override
    public void applyToSettings()
    {
        try
        {
            try
            {
                if (deepestRefractorButton.isSelected())
                {
                    settings.refractorMode = DelayTimeSettings.RefractorMode.AlwaysUseDeepestRefractor;
                }
            } catch (Exception ex)
            {
                throw ((ex));
            }
            try
            {
                if (intermediateDatumButton.isSelected())
                {
                    settings.refractorMode = DelayTimeSettings.RefractorMode.JustUseIntermediateDatum;
                }
            } catch (Exception ex)
            {
                throw ((ex));
            }
        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    @Override
    public void loadFromSettings()
    {
        try
        {
            try
            {
                if (settings.refractorMode == DelayTimeSettings.RefractorMode.AlwaysUseDeepestRefractor)
                {
                    deepestRefractorButton.setSelected(true);
                }
            } catch (Exception ex)
            {
                throw ((ex));
            }
            try
            {
                if (settings.refractorMode == DelayTimeSettings.RefractorMode.JustUseIntermediateDatum)
                {
                    intermediateDatumButton.setSelected(true);
                }
            } catch (Exception ex)
            {
                throw ((ex));
            }
        } catch (Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

}
