package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ColorButtonFactory;
import com.BrasaLin.Tools.ColorOption;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

//Widget with settings options on plotting
public class EnsembleSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected JCheckBox autoScaleCheck;

	protected JCheckBox smoothCheck;

	protected JTextField widthField;

	protected JTextField heightField;

	public GenericObjectListener getListener()
	{
		return this.listener;
	}

	protected GenericObjectListener listener;

	public void setFieldValues(double width, double height)
	{
		try
		{
			this.widthField.setText(Double.toString(width));
			this.heightField.setText(Double.toString(height));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JCheckBox markerCheck;

	protected JButton fillColorButton;

	protected Color fillColor = Color.BLACK;

	protected JCheckBox lineCheck;

	protected JButton lineColorButton;

	protected Color lineColor = Color.RED;

	protected JCheckBox legendCheck;

	protected JRadioButton lineModeRadio;

	protected JRadioButton pointModeRadio;

	protected ButtonGroup modeGroup;

	protected JTextField sizeField;

	public EnsembleSettingsWidget(String axes)
	{
		super(Direction.Vertical, 0, decodedStrings[26]);
		
		this.markerCheck = new JCheckBox(decodedStrings[23]);
		this.lineCheck = new JCheckBox(decodedStrings[14]);
		this.autoScaleCheck = new JCheckBox(decodedStrings[11]);
		this.smoothCheck = new JCheckBox(decodedStrings[16]);
		this.widthField = new JTextField("");
		this.heightField = new JTextField("");
		this.listener = new GenericObjectListener();
		this.legendCheck = new JCheckBox(decodedStrings[0]);
		this.lineModeRadio = new JRadioButton(decodedStrings[19]);
		this.pointModeRadio = new JRadioButton(decodedStrings[5]);
		this.modeGroup = new ButtonGroup();
		this.sizeField = new JTextField("");
		this.settingsStore = new ParameterBinder();

		try
		{
			LinearLayoutWidget pairs;

			pairs = this.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);

			pairs.addComponent(markerCheck, 0);
			markerCheck.setSelected(true);
			markerCheck.addActionListener(this);

			this.fillColorButton = ColorButtonFactory.createButton(pairs, ColorOption.Color, decodedStrings[2], this);
			pairs.addStretch(10);

			pairs.addComponent(lineCheck, 0);
			this.lineCheck.setSelected(false);
			lineCheck.addActionListener(this);

			this.lineColorButton = ColorButtonFactory.createButton(pairs, ColorOption.Color, decodedStrings[15], this);

			pairs = this.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);

			pairs.addComponent(new JLabel(decodedStrings[10]), 0);
			pairs.addComponent(this.widthField, 10);
			pairs.addComponent(new JLabel(decodedStrings[3]), 0);
			pairs.addComponent(this.heightField, 10);
			pairs.addComponent(this.smoothCheck, 0);

			this.heightField.addActionListener(this);
			this.widthField.addActionListener(this);
			this.smoothCheck.addActionListener(this);
			this.smoothCheck.setSelected(true);

			this.addComponent(this.autoScaleCheck, 0);
			this.autoScaleCheck.addActionListener(this);
			this.autoScaleCheck.setSelected(true);

			this.addComponent(this.legendCheck, 0);
			this.legendCheck.addActionListener(this);
			this.legendCheck.setSelected(false);

			LinearLayoutWidget column = this.createVertical(0, decodedStrings[18], 0);

			column.addComponent(lineModeRadio, 0);
			column.addComponent(pointModeRadio, 0);
			lineModeRadio.addActionListener(this);
			this.modeGroup.add(lineModeRadio);
			pointModeRadio.addActionListener(this);
			this.modeGroup.add(pointModeRadio);
			lineModeRadio.setSelected(true);

			column.addHorzPair(new JLabel(decodedStrings[21]), 0, this.sizeField, 10);
			this.sizeField.addActionListener(this);
			this.sizeField.setEnabled(pointModeRadio.isSelected());

			if (axes == null)
			{
				this.addStretch(10);
			}

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// Bind controls to stored settings, with their defaults
			ParameterBinder store = this.settingsStore;
			store.bindCheckBox(decodedStrings[17], autoScaleCheck, true);
			store.bindCheckBox(decodedStrings[8], lineCheck, false);
			store.bindCheckBox(decodedStrings[9], markerCheck, true);
			store.bindCheckBox(decodedStrings[6], smoothCheck, true);
			store.bindCheckBox(decodedStrings[1], legendCheck, false);
			store.bindTextField(decodedStrings[4], sizeField, "");
			store.bindTextField(decodedStrings[13], widthField, decodedStrings[20]);
			store.bindTextField(decodedStrings[7], heightField, decodedStrings[25]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object args)
	{
	}

	protected ParameterBinder settingsStore;

	public void setAutoScale(boolean val)
	{
		try
		{
			this.autoScaleCheck.setSelected(val);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void loadSettings(ParameterTree settings)
	{
		try
		{
			this.settingsStore.load(settings.ParameterTree_get(decodedStrings[12]));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void persistSettings()
	{
		try
		{
			this.settingsStore.save();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void selectPointMode()
	{
		try
		{
			this.pointModeRadio.setSelected(true);
			this.sizeField.setEnabled(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setLineAndMarkerChecks(boolean line, boolean marker)
	{
		this.lineCheck.setSelected(line);
		this.markerCheck.setSelected(marker);
	}

	public void setSmooth(boolean val)
	{
		try
		{
			this.smoothCheck.setSelected(val);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void applySettings(EnsemblePaintable info)
	{
		try
		{
			info.smooth = this.smoothCheck.isSelected();
			info.height = (float) Tools_Widget.extractDouble(this.heightField, 1.2, 1, 20);
			info.width = (float) Tools_Widget.extractDouble(this.widthField, 1.2, 0.5, 20);
			info.autoScale = this.autoScaleCheck.isSelected();
			info.showMarkers = this.markerCheck.isSelected();
			info.fillColor = this.fillColor;
			info.showLine = this.lineCheck.isSelected();
			info.lineColor = lineColor;
			info.showLegend = this.legendCheck.isSelected();
			info.lineMode = this.lineModeRadio.isSelected();
			info.pointSize = Tools_Widget.extractInteger(this.sizeField, 5, 2, 20);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setColors(Color fc, Color lc)
	{
		try
		{
			this.lineColor = lc;
			this.fillColor = fc;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Color clr;
			if (e.getSource() == this.lineColorButton)
			{
				clr = JColorChooser.showDialog(this, decodedStrings[22], this.lineColor);
				if (clr == null)
				{
					return;
				}
				this.lineColor = clr;
			}

			if (e.getSource() == this.fillColorButton)
			{
				clr = JColorChooser.showDialog(this, decodedStrings[24], this.fillColor);
				if (clr == null)
				{
					return;
				}
				this.fillColor = clr;
			}

			this.sizeField.setEnabled(this.pointModeRadio.isSelected());

			this.listener.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] decodedStrings;

	static
	{
		String[] decoded = new String[27];
		int count = 0;
		count = unpack(decoded, count, "", '$', 33);
		unpack(decoded, count, "", '\u0003', 4);
		decodedStrings = decoded;
	}

	// Splits a packed string into length-prefixed chunks and decodes each one
	private static int unpack(String[] out, int count, String packed, char firstLength, int key)
	{
		int length = packed.length();
		int pos = -1;
		int chunk = firstLength;
		while (true)
		{
			pos++;
			out[count++] = decode(packed.substring(pos, pos + chunk), key);
			pos += chunk;
			if (pos >= length)
			{
				return count;
			}
			chunk = packed.charAt(pos);
		}
	}

	private static String decode(String encoded, int key)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 7)
			{
				case 0:
					mask = 28;
					break;
				case 1:
					mask = 33;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 30;
					break;
				case 4:
					mask = 53;
					break;
				case 5:
					mask = 47;
					break;
				default:
					mask = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
