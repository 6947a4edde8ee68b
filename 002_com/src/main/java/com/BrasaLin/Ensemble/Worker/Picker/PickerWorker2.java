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
import com.BrasaLin.Ensemble.EnsemblePicks;
import com.BrasaLin.Refraction.RefractionSession;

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
	protected float samples[] = null;

	// Temporary editor variables
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JTextField lowField, highField, nameField;
	protected JButton button;
	protected String title;

	private static final String[] U;

	// Decodes the obfuscated string table
	static
		{
		String[] decoded = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0002';
		int position = -1;
		outer: while (true)
			{
			int key = 98;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
				{
				int mode = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charKey = key;
				int index = 0;
				while (true)
					{
					if (charCount <= index)
						{
						String value = new String(chars).intern();
						switch (mode)
							{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
									{
									chunkLength = encoded.charAt(position);
									break;
									}
								U = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
									{
									chunkLength = encoded.charAt(position);
									continue outer;
									}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0007';
								position = -1;
								break;
							}
						key = 101;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
						}
					int mask;
					switch (index % 7)
						{
						case 0:
							mask = 48;
							break;
						case 1:
							mask = 25;
							break;
						case 2:
							mask = 23;
							break;
						case 3:
							mask = 6;
							break;
						case 4:
							mask = 13;
							break;
						case 5:
							mask = 99;
							break;
						default:
							mask = 126;
							break;
						}
					chars[index] = (char) (chars[index] ^ (charKey ^ mask));
					index++;
					}
				}
			}
		}

	public PickerWorker2()
		{
		this.title = U[16];
		try
			{
			lowKey = U[2];
			highKey = U[9];
			sliderKey = U[8];

			ready = true;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	@Override
	public String uniqueID()
		{
		return U[11];
		}

	public void handleParameterWidgetChanged(Object i_panel)
		{
		try
			{
			writeParameters(true);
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
			if (layout == null) return;
			writeParameters(false);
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
				RefractionSession.getInstance().validate();
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget g = layout.createGridLayoutWidget(3, 0);

				lowField = new JTextField("");
				highField = new JTextField(U[21]);
				nameField = new JTextField(U[22]);

				int k = 0;
				g.addSimple(k++, new JLabel(U[17]), lowField);
				g.addSimple(k++, new JLabel(U[6]), highField);
				g.addSimple(k++, new JLabel(U[23]), nameField);

				lowField.setText(parameters.string_get(U[10], ""));
				highField.setText(parameters.string_get(U[7], U[0]));
				nameField.setText(parameters.string_get(U[1], U[4]));

				lowField.addActionListener(this);
				highField.addActionListener(this);

				layout.createGapLabel(20);
				button = layout.createButton(U[14], this, 0);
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

	protected void writeParameters(boolean broadcast)
		{
		try
			{
			if (layout == null) return;
			parameters.double_put(U[12], Tools_Widget.extractDouble(lowField, 0.0, 0.0, 5000.0));
			parameters.double_put(U[13], Tools_Widget.extractDouble(highField, 0.0, 0.0, 5000.0));
			parameters.string_put(U[1], nameField.getText());
			if (broadcast) broadcast(this, U[19]);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	public void reloadEditorWidgetFromParams()
		{
			
		}

	@Override
	public void itemStateChanged(ItemEvent e)
		{
		try
			{
			writeParameters(true);
			}
		catch (Exception ee)
			{
			ExceptionMonitor.add(ee);
			}
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			if (button == e.getSource())
				{
				broadcast(this, U[5]);
				}
			else
				{
				writeParameters(true);
				}
			}
		catch (Exception ee)
			{
			ExceptionMonitor.add(ee);
			}
		}

	@Override
	public String getColumnName()
		{
		try
			{
			return parameters.string_get(U[1], U[4]);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return U[4];
			}
		}

	protected void work(Ensemble i_ensemble) throws Exception
		{
		try
			{
			RefractionSession.getInstance().validate();
			ensemble = i_ensemble;

			double low = parameters.double_get(U[12], 0.0);
			double high = parameters.double_get(U[13], 50.0);
			String name = parameters.string_get(U[1], U[4]);

			if (name.length() < 2)
				{
				success = false;
				errorMessage = U[15];
				return;
				}
			if (!Tools_Strings.isAlphaNumeric(name, true, false))
				{
				success = false;
				errorMessage = U[18];
				return;
				}

			EnsemblePicks.pick(ensemble, name, (float) low, (float) high);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
			}
		}

	public int outputCount()
		{
		return 1;
		}

	public boolean outputValid(int i_index) throws Exception
		{
		try
			{
			if (i_index != 0) return false;
			return ensemble != null;
			}
		catch (Exception e)
			{
			throw identityException(e);
			}
		}

	public String outputName(int i_index) throws Exception
		{
		try
			{
			if (i_index == 0) return U[3];
			}
		catch (Exception e)
			{
			throw identityException(e);
			}
		return U[20];
		}

	@Override
	public Ensemble output(int i_index) throws Exception
		{
		try
			{
			if (i_index == 0) return ensemble;
			return null;
			}
		catch (Exception e)
			{
			throw identityException(e);
			}
		}

	private static Exception identityException(Exception e)
		{
		return e;
		}
	}
