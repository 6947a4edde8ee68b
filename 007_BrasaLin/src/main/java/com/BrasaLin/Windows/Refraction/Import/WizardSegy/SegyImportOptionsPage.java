/*
 * Wizard page that gathers SEG-Y import options: a name, a path, a toggle choice, a checkbox, a
 * numeric field, a six-entry combo box and an integer field. saveState copies these values into
 * the shared settings. Only the name widget decides whether the page is valid. The page registers
 * with the path panel, but handleGenericObjectListener and onChanged are empty, so path edits
 * trigger nothing here.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.NameInputWidget;
import com.BrasaLin.Windows.Shared.PathSelectPanel;
import com.BrasaLin.Windows.Shared.ToggleChoicePanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyImportOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	protected SegyImportSettings state;
	protected NameInputWidget optionsPanel;
	protected PathSelectPanel pathPanel;
	protected ToggleChoicePanel sourcePanel;
	protected JCheckBox checkBox;
	protected JTextField scaleField;
	protected JComboBox<String> formatCombo;
	protected JTextField sampleField;

	public SegyImportOptionsPage(SegyImportSettings wizardState)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		String caption = strings[9];
		optionsPanel = new NameInputWidget(3, NameInputWidget.Mode.Statics);
		pathPanel = new PathSelectPanel(3, caption);
		sourcePanel = new ToggleChoicePanel(3);
		checkBox = new JCheckBox(strings[13]);
		scaleField = new JTextField(strings[0]);
		formatCombo = new JComboBox<String>();
		sampleField = new JTextField(strings[10]);

		try
		{
			state = wizardState;

			addComponent(optionsPanel, 0);
			addComponent(pathPanel, 0);
			addComponent(sourcePanel, 0);

			// The checkbox starts cleared, so autoPick is saved as false unless the user ticks it.
			checkBox.setSelected(false);

			// Grid whose rows each hold three cells: a leading label, the editor, and a trailing
			// label.
			GridLayoutWidget g = createGridLayoutWidget(0, strings[5], 0);
			int row = 0;
			g.addSimple(row++, new JLabel(" "), checkBox, new JLabel(" "));
			g.addSimple(row++, new JLabel(strings[15]), scaleField, new JLabel(" "));
			g.addSimple(row++, new JLabel(strings[6]), formatCombo, new JLabel(strings[11]));
			// The second constructor argument 2 is SwingConstants.LEFT, the label's horizontal
			// alignment.
			g.addSimple(row++, new JLabel(strings[4]), sampleField, new JLabel(strings[2], 2));

			// The order of these six items matters, because saveState stores the selected index
			// plus one; the first item becomes 1 and the last becomes 6.
			formatCombo.addItem(strings[7]);
			formatCombo.addItem(strings[8]);
			formatCombo.addItem(strings[3]);
			formatCombo.addItem(strings[1]);
			formatCombo.addItem(strings[12]);
			formatCombo.addItem(strings[14]);

			addStretch(10);

			// Path changes reach handleGenericObjectListener, whose body is empty.
			pathPanel.getChangeListener().addListener(this);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object changeType)
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Forwards to the listener handler with a null source and a null change type.
			handleGenericObjectListener(null, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public GenericObjectListener getListener()
	{
		return null;
	}

	@Override
	public void onChanged()
	{
	}

	/**
	 * Only the name input can make this false; the other fields are read through Tools_Widget at
	 * save time with fixed numeric arguments.
	 */
	@Override
	public boolean validatePage()
	{
		try
		{
			return optionsPanel.isValidInput();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	@Override
	public void saveState()
	{
		try
		{
			state.primaryPath = pathPanel.getPath();
			state.description = optionsPanel.getInputName();
			state.secondaryPath = sourcePanel.getSelectedText();
			// Tools_Widget reads the field as a double with the constants 25, 10 and 200, and the
			// result is narrowed to float.
			state.minOffset = (float) Tools_Widget.extractDouble(scaleField, 25, 10, 200);
			state.autoPick = checkBox.isSelected();
			// getSelectedIndex returns -1 when nothing is selected, so that case is stored as 0,
			// below the 1–6 that the items give.
			state.sourceIndex = (1 + formatCombo.getSelectedIndex());
			// Reads an integer through Tools_Widget with the constants 0, 0 and 100000.
			state.receiverIndex = Tools_Widget.extractInteger(sampleField, 0, 0, 100000);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	private static final String[] strings;
	// Decodes the string table: two length-prefixed chunk sequences, each with its own key
	static
	{
		// Same two-part decoding as the file-selection page, but it yields sixteen entries and
		// uses its own keys and starting lengths.
		String[] result = new String[16];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 2;
		int pos = -1;
		int key = 43;
		boolean secondPart = false;

		while (true)
		{
			pos++;
			result[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
			pos += chunkLength;

			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
			}
			else if (!secondPart)
			{
				data = "";
				dataLength = data.length();
				chunkLength = 30;
				pos = -1;
				key = 90;
				secondPart = true;
			}
			else
			{
				break;
			}
		}

		strings = result;
	}

	/**
	 * Same XOR scheme as the other page, with a different cycle of seven mask constants.
	 */
	private static String decodeChunk(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();

		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 7)
			{
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 42;
					break;
				case 4:
					mask = 118;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 48;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}

		return new String(chars).intern();
	}
}
