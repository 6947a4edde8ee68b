/*
 * Wizard page that shows the current delay-time model's name and description in red and offers
 * mutually exclusive radio options whose texts depend on the shared DelayTimeSettings.
 * loadSettings fills the labels, relabels and reveals buttons according to the enabled flags and
 * preselects the first. saveSelection maps the chosen button back into settings.modificationType,
 * so loadSettings should run before the user chooses. Exceptions during construction, loading or
 * saving go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ModelChoicePage extends LinearLayoutWidget implements WizardPage
{
	/**
	 * Ten texts filled once by the static initializer; the constructor and loadSettings pick them
	 * by index 0 to 9.
	 */
	private static final String labels[];
	
	protected JLabel nameLabel = new JLabel("");
	protected JLabel valueLabel = new JLabel("");
	protected JRadioButton firstOption = new JRadioButton(""); 
	protected JRadioButton secondOption = new JRadioButton("");
	protected JRadioButton thirdOption = new JRadioButton("");
	
	/**
	 * Shared with the rest of the wizard; this page reads its flags and writes only
	 * modificationType.
	 */
	protected DelayTimeSettings settings;
	
	public ModelChoicePage(DelayTimeSettings settings)
	{
		super(Direction.Vertical, 3, null);
		
		try
		{
			this.settings = settings;
			
			nameLabel.setForeground(Color.red);
			valueLabel.setForeground(Color.red);

			{
				// Row 0 holds the name and row 1 the description; both stay empty until
				// loadSettings runs.
				GridLayoutWidget gridWidget = this.createGridLayoutWidget(3, 0);
				
				gridWidget.addSimple(0, new JLabel(ModelChoicePage.labels[8]), nameLabel);
				gridWidget.addSimple(1, new JLabel(ModelChoicePage.labels[6]), valueLabel);
			}
			
			this.createGapLabel(12);
			
			{
				// The group allows at most one of the three options to be selected at a time.
				ButtonGroup group = new ButtonGroup();
				LinearLayoutWidget buttonLayout = this.createLinearLayoutWidget(Direction.Vertical, 3, null, 10);
				
				buttonLayout.addComponent(firstOption, 0);
				group.add(firstOption);
				buttonLayout.addComponent(secondOption, 0);
				group.add(secondOption);
				buttonLayout.addComponent(thirdOption, 0);
				group.add(thirdOption);
				
				buttonLayout.addStretch(10);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Nothing to clear here; loadSettings resets the buttons instead.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	public GenericObjectListener getListener()
	{
		return null;
	}

	@Override
	public boolean isValid()
	{
		// loadSettings always preselects the first option, so a choice exists.
		return true;
	}

	@Override
	public void saveSelection()
	{
		try 
		{
			// Defaults to Nothing so a selection that matches no enabled branch leaves no value
			// from an earlier save.
			this.settings.modificationType = DelayTimeSettings.ModificationType.Nothing;

			if (this.settings.weatheringEnabled)
			{
				{
					if(this.firstOption.isSelected())
						this.settings.modificationType = DelayTimeSettings.ModificationType.ModifyWeathering;
				}
			}
			
			// Checks run in order and a later match overwrites an earlier one: with weathering and
			// elevations enabled, elevationLevel 0 and the first option chosen, ModifyWeathering
			// is replaced by ModifyElevations.
			if (this.settings.elevationsEnabled && this.settings.elevationLevel <= 0)
			{
				if(this.firstOption.isSelected())
					this.settings.modificationType = DelayTimeSettings.ModificationType.ModifyElevations;
			}
			
			if (this.settings.elevationsEnabled && this.settings.elevationLevel >= 1)
			{
				{
					if(this.secondOption.isSelected())
						this.settings.modificationType = DelayTimeSettings.ModificationType.ModifyElevations;
				}
			}

			if (this.settings.extendedElevationsEnabled)
			{
				{
					if(this.secondOption.isSelected())
						this.settings.modificationType = DelayTimeSettings.ModificationType.ModifyElevations;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void loadSettings()
	{
		try 
		{
			this.nameLabel.setText(this.settings.currentName);
			this.valueLabel.setText(this.settings.getCurrentDescription());
			
			// Everything is hidden first so only buttons enabled by the current flags reappear.
			firstOption.setVisible(false);
			secondOption.setVisible(false);
			thirdOption.setVisible(false);

			this.firstOption.setSelected(true);

			if (this.settings.weatheringEnabled)
			{
				this.firstOption.setText(labels[3]);
				this.secondOption.setText(labels[0]);

				this.firstOption.setVisible(true);
				this.secondOption.setVisible(true);
			}

			if (this.settings.elevationsEnabled && this.settings.elevationLevel <= 0)
			{
				this.firstOption.setText(labels[9]);
				this.secondOption.setText(labels[4]);

				this.firstOption.setVisible(true);
				this.secondOption.setVisible(true);
			}
			
			if (this.settings.elevationsEnabled && this.settings.elevationLevel >= 1)
			{
				this.firstOption.setText(labels[5]);
				this.secondOption.setText(labels[1]);
	
				this.firstOption.setVisible(true);
				this.secondOption.setVisible(true);
			}

			// The last matching block sets the final texts, so with several flags set the
			// extended-elevation labels are shown.
			if (this.settings.extendedElevationsEnabled)
			{
				this.firstOption.setText(labels[7]);
				this.secondOption.setText(labels[2]);
				
				this.firstOption.setVisible(true);
				this.secondOption.setVisible(true);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	// Decodes the label texts from two encoded data blocks.
	static
	{
		String[] decoded = new String[10];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first chunk is 23 characters long under key 121; each later chunk length is read
		// from the character right after the previous chunk.
		char chunkLength = '\u0017';
		int position = -1;
		int key = 121;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 33;
						break;
					case 1:
						mask = 96;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 66;
						break;
					case 4:
						mask = 70;
						break;
					case 5:
						mask = 127;
						break;
					default:
						mask = 51;
						break;
				}
				// XORs each character with the key combined with one of seven masks chosen by its
				// position within the chunk.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// Once the first block is used up the loop switches to the second one with key 11 and
			// a first chunk of 12, and stops when that is exhausted too.
			if ((position += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\f';
			position = -1;
			key = 11;
			secondBlock = true;
		}
		labels = decoded;
	}
}
