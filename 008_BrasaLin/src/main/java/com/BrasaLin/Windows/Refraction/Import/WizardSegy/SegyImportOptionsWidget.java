/*
 * A wizard page that collects SEG-Y import options and hands them to the shared
 * WizardSegySettings. The constructor builds a statics ExecutionFlags panel, a labeled file field,
 * a BlankWidget, and a grid holding a checkbox, a velocity field, a six-item format combo and a
 * count field. validatePage relies only on the statics panel, while onHide copies every control
 * into the settings object. Changes in the file field reach handleGenericObjectListener, which
 * takes no action.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.ExecutionFlags;
import com.BrasaLin.Windows.Shared.BlankWidget;
import com.BrasaLin.Windows.Shared.LabeledField;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyImportOptionsWidget extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	/**
	 * Shared with the other wizard pages. This page writes to it only in onHide, so it holds
	 * nothing from this page until the page has been hidden at least once.
	 */
	protected WizardSegySettings settings;

	protected ExecutionFlags staticsPanel;
	protected LabeledField fileChooser;
	protected BlankWidget sampleWidget;

	protected JCheckBox enabledBox;
	protected JTextField velocityField;
	protected JComboBox<String> formatCombo;
	protected JTextField countField;

	/**
	 * Label and combo-item strings filled by the static block. The constructor picks entries by
	 * fixed index, so those indexes must stay in step with the table's order.
	 */
	private static final String[] texts;

	// Decodes the text table.
	static
	{
		String[] decoded = new String[16];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u0011';
		int position = -1;
		outer: while(true)
		{
			int key = 56;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while(true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int chunkKey = key;
				int index = 0;
				while(true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = chunkKey;
					charCount = remaining;
					if(remaining <= index)
					{
						String text = new String(buffer).intern();
						int countCopy = charCount;
						switch(currentMode)
						{
							case 0:
								decoded[count++] = text;
								if((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									break;
								}
								texts = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = ""
										.length();
								chunkLength = '\u0015';
								position = -1;
								break;
						}
						key = 71;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = chunkKey;
					int charIndex = index;
					char original = target[charIndex];
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 60;
							break;
						case 1:
							mask = 120;
							break;
						case 2:
							mask = 46;
							break;
						case 3:
							mask = 110;
							break;
						case 4:
							mask = 3;
							break;
						case 5:
							mask = 66;
							break;
						default:
							mask = 6;
							break;
					}
					target[charIndex] = (char)(original ^ (xorKey ^ mask));
					index++;
				}
			}
		}
	}

	/**
	 * The components are created before the try block, so the fields are non-null even if layout
	 * fails. Failures are passed to ExceptionMonitor instead of being thrown to the wizard.
	 */
	public SegyImportOptionsWidget(WizardSegySettings settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		staticsPanel = new ExecutionFlags(3, ExecutionFlags.ProjectKind.Statics);
		fileChooser = new LabeledField(3, texts[0]);
		sampleWidget = new BlankWidget(3);

		enabledBox = new JCheckBox(texts[12]);
		velocityField = new JTextField(texts[13]);
		formatCombo = new JComboBox<String>();
		countField = new JTextField(texts[4]);

		try
		{
			this.settings = settings;

			addComponent(staticsPanel, 0);
			addComponent(fileChooser, 0);
			addComponent(sampleWidget, 0);

			// The box starts cleared, so stackFirst is stored as false unless the user ticks it.
			enabledBox.setSelected(false);

			// Each grid row below holds a leading label, the control and a trailing label, and row
			// increases by one per row.
			GridLayoutWidget widget = createGridLayoutWidget(0, texts[14], 0);
			int row = 0;

			widget.addSimple(row++, new JLabel(" "), enabledBox, new JLabel(" "));
			widget.addSimple(row++, new JLabel(texts[7]), velocityField, new JLabel(" "));
			widget.addSimple(row++, new JLabel(texts[1]), formatCombo, new JLabel(texts[3]));
			widget.addSimple(row++, new JLabel(texts[8]), countField, new JLabel(texts[2], JLabel.LEFT));

			// The order of these items defines the stored format code, because onHide saves the
			// selected index plus one. Reordering them changes the meaning of settings.index.
			formatCombo.addItem(texts[6]);
			formatCombo.addItem(texts[11]);
			formatCombo.addItem(texts[15]);
			formatCombo.addItem(texts[9]);
			formatCombo.addItem(texts[5]);
			formatCombo.addItem(texts[10]);

			addStretch(10);

			// Only the file field is registered here, and its events land in the empty listener
			// method.
			fileChooser.getChangeListener().addListener(this);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	/** Listener. */
	public void handleGenericObjectListener(Object source, Object data) { }

	/** ActionListener. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Forwards to the listener method, so a button action and a file-field change are
			// handled the same way, and both currently do nothing.
			handleGenericObjectListener(null, null);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	@Override
	public void onEnter() { }
	@Override
	public GenericObjectListener getPageListener() { return null; }

	@Override
	public boolean validatePage()
	{
		try
		{
			// The page is valid only when the statics panel's checkSettings succeeds. The
			// velocity, format and count fields play no part in this check.
			return staticsPanel.checkSettings();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return false;
		}
	}

	@Override
	public void onHide()
	{
		try
		{
			settings.velocityName = fileChooser.getFieldValue();
			settings.traceHeaderName = staticsPanel.getSelection();
			settings.geometryName = sampleWidget.getValue();

			// extractDouble returns a double, and the cast to float narrows it before it is
			// stored.
			settings.scale = (float)Tools_Widget.extractDouble(velocityField, +25, 10, 200);
			settings.stackFirst = enabledBox.isSelected();
			// For example, choosing the third combo item (index 2) stores 3. An empty selection
			// has index -1, which would store 0.
			settings.index = 1 + formatCombo.getSelectedIndex();
			settings.count = Tools_Widget.extractInteger(countField, 0, 0, 100000);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	@Override
	public void onNextCheck() { }
}
