package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	protected Ensemble ensemble = null;
	protected float[] floatValues = null;

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JTextField firstTextField;
	protected JTextField secondTextField;
	protected JTextField thirdTextField;
	protected JButton button;

	protected String title;

	private static final String[] strings;

	// Decodes the packed string table
	static
	{
		String[] table = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\f';
		int position = -1;
		outer: while (true)
		{
			int key = 27;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 119;
							break;
						case 1:
							mask = 99;
							break;
						case 2:
							mask = 77;
							break;
						case 3:
							mask = 120;
							break;
						case 4:
							mask = 1;
							break;
						case 5:
							mask = 70;
							break;
						default:
							mask = 109;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (stage)
				{
					case 0:
						table[count++] = decoded;
						if ((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							break;
						}
						strings = table;
						break outer;
					default:
						table[count++] = decoded;
						if ((position += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(position);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0007';
						position = -1;
						break;
				}
				key = 81;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}

	public PickerWorker2()
	{
		title = strings[5];
		
		try
		{
			displayName = strings[4];
			category = strings[16];
			description = strings[19];
			enabled = true;
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[17];
	}

	@Override
	public void handleParameterWidgetChanged(Object widget)
	{
		try
		{
			saveWidgetValues(true);
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null)
				return;

			saveWidgetValues(false);
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layout == null)
			{
				RefractionContext context = RefractionContext.getInstance();
				context.initialize();

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);

				firstTextField = new JTextField("");
				secondTextField = new JTextField(strings[1]);
				thirdTextField = new JTextField(strings[10]);

				int row = 0;

				grid.addSimple(row++, new JLabel(strings[0]), firstTextField);
				grid.addSimple(row++, new JLabel(strings[7]), secondTextField);
				grid.addSimple(row++, new JLabel(strings[14]), thirdTextField);

				firstTextField.setText(parameters.string_get(strings[11], ""));
				secondTextField.setText(parameters.string_get(strings[6], strings[3]));
				thirdTextField.setText(parameters.string_get(strings[21], strings[15]));

				firstTextField.addActionListener(this);
				secondTextField.addActionListener(this);

				layout.createGapLabel(20);

				button = layout.createButton(strings[20], this, 0);

				layout.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
				
			}

			return layout;
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void saveWidgetValues(boolean broadcastChange)
	{
		try
		{
			if (layout == null)
				return;

			parameters.double_put(strings[13], Tools_Widget
					.extractDouble(firstTextField, 0.0, 0.0, 5000.0));

			parameters.double_put(strings[22], Tools_Widget
					.extractDouble(secondTextField, 0.0, 0.0, 5000.0));

			parameters.string_put(strings[21], thirdTextField.getText());

			if (broadcastChange)
				broadcast(this, strings[2]);
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			saveWidgetValues(true);
		}

		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (button == e.getSource())
			{
				broadcast(this, strings[9]);
				return;
			}
			else
			{
				saveWidgetValues(true);
			}
		}

		catch (Exception e1)
		{
			ExceptionMonitor.add(e1);
		}
	}

	@Override
	public void reloadEditorWidgetFromParams()
	{
	}

	@Override
	public String getColumnName()
	{
		try
		{
			String name = parameters.string_get(strings[21], strings[15]);

			return name;
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return strings[15];
		}
	}

	@Override
	protected void work(Ensemble ensembleIn) throws Exception
	{
		try
		{
			RefractionContext context = RefractionContext.getInstance();
			context.initialize();

			this.ensemble = ensembleIn;

			double valueSingle = parameters.double_get(strings[13], 0.0);
			double valueRange = parameters.double_get(strings[22], 50.0);
			String columnName = parameters.string_get(strings[21], strings[15]);

			if (columnName.length() < 2)
			{
				success = false;
				errorMessage = strings[12];
				return;
			}

			if (!Tools_Strings.isAlphaNumeric(columnName, true, false))
			{
				success = false;
				errorMessage = strings[8];
				return;
			}

			EnsembleHelper.addColumn(ensembleIn, columnName, (float) valueSingle, (float) valueRange);
		}

		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}

	}

	@Override
	public int outputCount()
	{
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			switch (index)
			{
				case 0:
					return ensemble != null;

				default:
					return false;
			}
		}

		catch (Exception e)
		{
			throw unwrapException(e);
		}
	}

	@Override
	public String outputName(int index) throws Exception
	{
		try
		{
			switch (index)
			{
				case 0:
					return strings[23];

				default:
					return strings[18];
			}
		}

		catch (Exception e)
		{
			throw unwrapException(e);
		}
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			switch (index)
			{
				case 0:
					return ensemble;

				default:
					return null;
			}
		}

		catch (Exception e)
		{
			throw unwrapException(e);
		}
	}
	
	private static Exception unwrapException(Exception e)
	{
		return e;
	}

}
