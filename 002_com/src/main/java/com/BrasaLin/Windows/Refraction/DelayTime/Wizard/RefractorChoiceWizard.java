/*
 * A wizard page that lets the user pick one of two refractor choices through a pair of grouped
 * radio buttons, each followed by an HTML description. The constructor builds the texts from the
 * labels table, preselects the deepest-refractor button and keeps the settings object. apply()
 * copies the selected button into settings.refractorChoice, and refreshView() copies it back onto
 * the buttons. Both methods send their exceptions to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayConfig;
import com.BrasaLin.Windows.Shared.HtmlBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RefractorChoiceWizard extends LinearLayoutWidget implements ItemListener,
        ActionListener, WizardPage 
{
	//region constructor
	/**
	 * Constructor 
	 * 
	 * @param settings
	 *            Data object
	 */
	public RefractorChoiceWizard(DelayConfig settings)
	{
		super(Direction.Vertical, 3, null);

		JLabel deepestLabel;
		JLabel intermediateLabel;

		try
		{
			// Three label texts are joined in one builder so they appear as a single HTML label
			// above the choices.
			HtmlBuilder sb = new HtmlBuilder();
			sb.append(labels[5]);
			sb.append(labels[0]);
			sb.append(labels[12]);
			deepestLabel = new JLabel(sb.toHtml());
			addComponent(deepestLabel, 0);

			this.createGapLabel(10);

			sb = new HtmlBuilder();
			sb.append(labels[13]);
			intermediateLabel = new JLabel(sb.toHtml());
			addComponent(intermediateLabel, 0);

			this.createGapLabel(20);

			deepestButton = new JRadioButton(labels[1]);
			intermediateButton = new JRadioButton(labels[8]);
			
			// The ButtonGroup keeps the two buttons mutually exclusive, and preselecting the
			// deepest button means one is selected from the start.
			group.add(deepestButton);
			group.add(intermediateButton);
			deepestButton.setSelected(true);

			addComponent(deepestButton, 0);
			sb = new HtmlBuilder();
			sb.appendPair(labels[10], labels[9]);
			sb.appendPair(labels[2], labels[3]);
			sb.appendPair(labels[14], labels[7]);
			addComponent(new JLabel(sb.toHtml()), 0);
			
			this.createGapLabel(20);
			
			addComponent(intermediateButton, 0);
			sb = new HtmlBuilder();
			sb.appendPair(labels[6], labels[11]);
			sb.appendPair(labels[4], labels[7]);
			addComponent(new JLabel(sb.toHtml()), 0);
			
			addStretch(10);

			// Settings is stored only after the whole layout is built, so if an earlier step
			// throws, the field stays null and later calls to apply() or refreshView() end up in
			// ExceptionMonitor.
			this.settings = settings;
		}
		catch (Exception ex)
		{
			// Unlike the other methods, constructor failures are only printed to the error stream,
			// not passed to ExceptionMonitor.
			ex.printStackTrace();
		}
	}
	//endregion
	
	//region FIELDS
	protected DelayConfig settings;
	
	protected ButtonGroup group = new ButtonGroup();
	
	protected JRadioButton deepestButton;
	protected JRadioButton intermediateButton;
	//endregion

	//region interfaces
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
	}

	@Override
	public void reset()
	{
	}
	
	@Override
	public void itemStateChanged(ItemEvent arg0)
	{
	}

	@Override
	public GenericObjectListener getListener()
	{
		// This page gives the wizard no listener.
		return null;
	}
	
	@Override
	public boolean canProceed()
	{
		// The page never blocks moving on, since the group always leaves one of the two choices
		// selected.
		return true;
	}
	
	@Override
	public void apply()
	{
		try
		{
			try
			{
				// The group allows at most one selected button, so at most one of the two checks
				// assigns a value. If neither is selected, refractorChoice keeps its earlier
				// value.
				if (deepestButton.isSelected())
				{
					settings.refractorChoice = DelayConfig.RefractorChoice.AlwaysUseDeepestRefractor;
				}
			}
			catch (Exception ex)
			{
				// Rethrowing hands the failure to the outer catch, which records it.
				throw ex;
			}
		
			try
			{
				if (intermediateButton.isSelected())
				{
					settings.refractorChoice = DelayConfig.RefractorChoice.JustUseIntermediateDatum;
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void refreshView()
	{
		try
		{
			try
			{
				// Selecting one button through the group clears the other. If refractorChoice
				// matches neither constant, including null, both buttons keep their current state.
				if (settings.refractorChoice == DelayConfig.RefractorChoice.AlwaysUseDeepestRefractor)
				{
					deepestButton.setSelected(true);
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}

			try
			{
				if (settings.refractorChoice == DelayConfig.RefractorChoice.JustUseIntermediateDatum)
				{
					intermediateButton.setSelected(true);
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//endregion


    private final static String[] labels;

    static {
        // Builds the label table by splitting the packed text into length-prefixed parts and
        // XOR-ing each character with a seed combined with a key picked by index modulo 7. The
        // first part starts a second pass over new text with a different seed and stage 0, and
        // that pass stores the table into labels.
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = 'C';
        int pos = -1;
        outer:
        while (true) {
            int seed = 60;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int key;
                    switch (index % 7) {
                        case 0: key = 104; break;
                        case 1: key = 91; break;
                        case 2: key = 57; break;
                        case 3: key = 29; break;
                        case 4: key = 9; break;
                        case 5: key = 23; break;
                        default: key = 45; break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                }
                String text = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = text;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = text;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        partLength = '1';
                        pos = -1;
                        break;
                }
                seed = 96;
                pos++;
                part = packed.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }

}
