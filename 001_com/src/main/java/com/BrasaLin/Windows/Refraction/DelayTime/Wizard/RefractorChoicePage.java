package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeParameters;
import com.BrasaLin.Refraction.DelayTime.DelayTimeParameters.RefractorUsage;
import com.BrasaLin.Windows.Shared.LabelTextBuilder;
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
	protected DelayTimeParameters settings;
	protected ButtonGroup choiceGroup = new ButtonGroup();
	protected JRadioButton deepestRadio, intermediateRadio;

	public RefractorChoicePage(DelayTimeParameters settings)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			//Introductory text.
			LabelTextBuilder builder = new LabelTextBuilder();
			builder.addLine(textTable[8]);
			builder.addLine(textTable[9]);
			builder.addLine(textTable[12]);
			this.addComponent(new JLabel(builder.build()), 0);

			//Add a gap (vertical).
			this.createGapLabel(10);

			//Second block of text.
			builder = new LabelTextBuilder();
			builder.addLine(textTable[6]);
			this.addComponent(new JLabel(builder.build()), 0);

			//Add a gap (vertical).
			this.createGapLabel(20);

			//Add the radio buttons for deepest refractor and intermediate datum.
			this.deepestRadio = new JRadioButton(textTable[0]);
			this.intermediateRadio = new JRadioButton(textTable[7]);

			//Add the buttons to the group.
			this.choiceGroup.add(deepestRadio);
			this.choiceGroup.add(intermediateRadio);

			//Pick one by default.
			this.deepestRadio.setSelected(true);

			//Add to view.
			this.addComponent(deepestRadio, 0);

			//Add details.
			builder = new LabelTextBuilder();
			builder.addRow(textTable[13], textTable[3]);
			builder.addRow(textTable[10], textTable[11]);
			builder.addRow(textTable[2], textTable[1]);
			this.addComponent(new JLabel(builder.build()), 0);

			//Add a gap (vertical).
			this.createGapLabel(20);

			//Add to view.
			this.addComponent(intermediateRadio, 0);

			//Add details.
			builder = new LabelTextBuilder();
			builder.addRow(textTable[5], textTable[14]);
			builder.addRow(textTable[4], textTable[1]);
			this.addComponent(new JLabel(builder.build()), 0);

			//Add spacer to bottom.
			this.addStretch(10);

			//Store settings.
			this.settings = settings;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the settings for the current component.
	 */
	@Override public void saveSettings()
	{
		try
		{
			if (this.deepestRadio.isSelected())
			{
				this.settings.refractorUsage = RefractorUsage.AlwaysUseDeepestRefractor;
			}

			if (this.intermediateRadio.isSelected())
			{
				this.settings.refractorUsage = RefractorUsage.JustUseIntermediateDatum;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads the settings into the current component.
	 */
	@Override public void loadSettings()
	{
		try
		{
			//Update UI according to settings.
			if (this.settings.refractorUsage == RefractorUsage.AlwaysUseDeepestRefractor)
			{
				this.deepestRadio.setSelected(true);
			}

			//Update UI according to settings.
			if (this.settings.refractorUsage == RefractorUsage.JustUseIntermediateDatum)
			{
				this.intermediateRadio.setSelected(true);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Not used.
	 */
	@Override public void actionPerformed(ActionEvent ae)
	{
	}

	/**
	 * Not used.
	 */
	@Override public void itemStateChanged(ItemEvent ie)
	{
	}

	/**
	 * Not used.
	 */
	@Override public void refreshView()
	{
	}

	/**
	 * Not used.
	 */
	@Override public GenericObjectListener getListener()
	{
		return null;
	}

	/**
	 * This page is always valid.
	 */
	@Override public boolean isPageValid()
	{
		return true;
	}

	private static final String[] textTable;

	//Decodes the text table from the packed buffers.
	static
	{
		String[] result = new String[15];
		int index = 0;
		String buffer = "";
		int len = buffer.length();
		int chunkLength = 8;
		int key = 122;
		int pos = -1;
		boolean secondBuffer = false;
		while (true)
		{
			pos++;
			char[] chars = buffer.substring(pos, pos + chunkLength).toCharArray();
			for (int counter = 0; counter < chars.length; counter++)
			{
				int combiner;
				switch (counter % 7)
				{
					case 0:
						combiner = 10;
						break;
					case 1:
						combiner = 115;
						break;
					case 2:
						combiner = 36;
						break;
					case 3:
						combiner = 96;
						break;
					case 4:
						combiner = 105;
						break;
					case 5:
						combiner = 85;
						break;
					default:
						combiner = 73;
						break;
				}
				chars[counter] = (char) (chars[counter] ^ (key ^ combiner));
			}
			result[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < len)
			{
				chunkLength = buffer.charAt(pos);
				continue;
			}
			if (secondBuffer)
			{
				break;
			}
			buffer = "";
			len = buffer.length();
			chunkLength = 60;
			pos = -1;
			key = 45;
			secondBuffer = true;
		}
		textTable = result;
	}
}
