/*
 * Builds a Swing options panel of check boxes, two radio buttons, width and size text fields and
 * two color buttons. These controls hold the settings for drawing an arc, and applySettings copies
 * them onto an ArcPaintable. Every action from the controls comes to actionPerformed, which may
 * open a color chooser, keeps the size field in step with the radio choice, and then notifies
 * listeners through broadcaster. A ParameterBinder ties most controls to keys with default values
 * so that loadParameters and refreshSettings can restore them. Control captions and keys come from
 * a static label table that is filled once, when the class loads.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Tools.IconLibrary;
import com.BrasaLin.Windows.Java2D.Paintables.ArcPaintable;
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

public class EnsembleOptionsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
	{
	/**
	 * Field initializers index labels, which works because the static block has already run before
	 * any instance is built.
	 */
	protected JCheckBox strokeCheck = new JCheckBox(labels[24]);
	protected JButton strokeColorButton;
	/**
	 * The two colors are plain fields with no bound control, so they change only through the
	 * chooser dialogs or setColors, and settings never stores them.
	 */
	protected Color strokeColor = Color.BLACK; // default
	protected JCheckBox fillCheck = new JCheckBox(labels[1]);
	protected JButton fillColorButton;
	protected Color fillColor = Color.RED; // default
	protected JCheckBox shadowCheck = new JCheckBox(labels[17]);
	protected JCheckBox linkedWidthCheck = new JCheckBox(labels[14]);
	protected JTextField startWidthField = new JTextField("");
	protected JTextField endWidthField = new JTextField("");
	protected GenericObjectListener broadcaster = new GenericObjectListener();
	protected JCheckBox dashedCheck = new JCheckBox(labels[22]);
	protected JRadioButton gradientRadio = new JRadioButton(labels[15]), solidRadio = new JRadioButton(labels[0]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField sizeField = new JTextField("");
	protected ParameterBinder settings = new ParameterBinder();

	private static final String[] labels;

	// strings are stored XOR-encoded in two length-prefixed blocks
	static
	{
		// Holds 27 slots, and the two blocks together must not produce more segments than that, or
		// count overflows the array.
		String[] decoded = new String[27];
		int count = 0;

		String data = "";
		int length = data.length();
		// The first segment's length is fixed here, and each later length is read from the
		// character just before its segment, so the loop ends once pos reaches or passes the end
		// of the block.
		int segmentLength = '!';
		int pos = 0;
		while (true)
			{
			decoded[count++] = decode(data.substring(pos, pos + segmentLength), 14);
			pos += segmentLength;
			if (pos >= length)
				{
				break;
				}
			segmentLength = data.charAt(pos);
			pos++;
			}

		data = "";
		length = data.length();
		segmentLength = '\r';
		pos = 0;
		while (true)
			{
			// The second block uses its own key and keeps filling the array where the first block
			// left off.
			decoded[count++] = decode(data.substring(pos, pos + segmentLength), 101);
			pos += segmentLength;
			if (pos >= length)
				{
				break;
				}
			segmentLength = data.charAt(pos);
			pos++;
			}

		labels = decoded;
	}

	/**
	 * Each character is XORed with key ^ mask, and the mask is chosen by position modulo 7, so the
	 * masks repeat every seven characters; for example, index 9 takes case 2. XOR undoes itself,
	 * and the result is interned.
	 */
	private static String decode(String segment, int key)
	{
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++)
			{
			int mask;
			switch (i % 7)
				{
				case 0:
					mask = 36;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 93;
					break;
				case 4:
					mask = 1;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 119;
					break;
				}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
		return new String(chars).intern();
	}

	public GenericObjectListener getBroadcaster()
	{
		return broadcaster;
	}

	/**
	 * Only sets the text, so nothing is broadcast; the values are parsed later, in applySettings.
	 */
	public void setWidths(double width1, double width2)
	{
		try
			{
			this.startWidthField.setText(Double.toString(width1));
			this.endWidthField.setText(Double.toString(width2));
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * title is not passed to super; it only decides whether a trailing stretch is added, which
	 * happens when title is null.
	 */
	public EnsembleOptionsWidget(String title)
	{
		super(Direction.Vertical, 0, labels[10]);
		try
			{
			LinearLayoutWidget row = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
			row.addComponent(strokeCheck, 0);
			strokeCheck.setSelected(true);
			strokeCheck.addActionListener(this);
			strokeColorButton = IconLibrary.addButton(row, ButtonIcon.Color, labels[26], this);
			row.addStretch(10);

			row.addComponent(fillCheck, 0);
			fillCheck.setSelected(false);
			fillCheck.addActionListener(this);
			fillColorButton = IconLibrary.addButton(row, ButtonIcon.Color, labels[5], this);

			row = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);

			row.addComponent(new JLabel(labels[19]), 0);
			row.addComponent(startWidthField, 10);

			row.addComponent(new JLabel(labels[3]), 0);
			row.addComponent(endWidthField, 10);

			row.addComponent(linkedWidthCheck, 0);
			endWidthField.addActionListener(this);
			startWidthField.addActionListener(this);
			linkedWidthCheck.addActionListener(this);
			linkedWidthCheck.setSelected(true);

			addComponent(shadowCheck, 0);
			shadowCheck.addActionListener(this);
			shadowCheck.setSelected(true);

			addComponent(dashedCheck, 0);
			dashedCheck.addActionListener(this);
			dashedCheck.setSelected(false);

			LinearLayoutWidget col1 = createVertical(0, labels[16], 0);
			try
				{
				col1.addComponent(gradientRadio, 0);
				col1.addComponent(solidRadio, 0);
				gradientRadio.addActionListener(this);
				radioGroup.add(gradientRadio);
				solidRadio.addActionListener(this);
				radioGroup.add(solidRadio);
				gradientRadio.setSelected(true);

				col1.addHorzPair(new JLabel(labels[8]), 0, sizeField, 10);

				sizeField.addActionListener(this);
				// Starts disabled, because the gradient radio was selected just above.
				sizeField.setEnabled(solidRadio.isSelected());

				if (title == null)
					{
					addStretch(10);
					}
				}
			catch (Exception e)
				{
				throw passThrough(e);
				}
			// Runs after every control has been added, so the font change reaches the finished
			// panel.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// Each bind pairs a key with a control and its default; the two width fields take
			// their defaults from the label table.
			settings.bind(labels[21], shadowCheck, true);
			settings.bind(labels[20], fillCheck, false);
			settings.bind(labels[9], strokeCheck, true);
			settings.bind(labels[6], linkedWidthCheck, true);
			settings.bind(labels[4], dashedCheck, false);
			settings.bind(labels[2], sizeField, "");
			settings.bind(labels[13], startWidthField, labels[23]);
			settings.bind(labels[7], endWidthField, labels[11]);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * Nothing happens here; the panel broadcasts events but does not react to them.
	 */
	@Override public void handleGenericObjectListener(Object origin, Object argument)
	{
		// nothing to react to
	}

	public void setShadowEnabled(boolean enabled)
	{
		try
			{
			shadowCheck.setSelected(enabled);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	public void loadParameters(ParameterTree parms)
	{
		try
			{
			// Loads only the subtree under a single key, and any failure is passed to
			// ExceptionMonitor instead of being thrown.
			settings.load(parms.ParameterTree_get(labels[25]));
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	public void refreshSettings()
	{
		try
			{
			settings.refresh();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * setSelected does not fire an ActionEvent, so the size field is enabled here directly, and
	 * listeners are not notified.
	 */
	public void enableCustomSize()
	{
		try
			{
			solidRadio.setSelected(true);
			sizeField.setEnabled(true);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * Like the other setters, this updates the controls without broadcasting.
	 */
	public void setFillAndStrokeEnabled(boolean fill, boolean stroke)
	{
		fillCheck.setSelected(fill);
		strokeCheck.setSelected(stroke);
	}

	public void setLinkedWidth(boolean linkedWidth)
	{
		try
			{
			this.linkedWidthCheck.setSelected(linkedWidth);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * The width fields are parsed with 1.2, 1.0 and 20.0 for the end width, but the start width
	 * uses 0.5 as its middle bound. The size field uses 5, 2 and 20. The colors come from the
	 * fields, not from any control.
	 */
	public void applySettings(ArcPaintable arc)
	{
		try
			{
			arc.linkedWidth = (linkedWidthCheck.isSelected());
			arc.endWidth = ((float) (Tools_Widget.extractDouble(endWidthField, 1.2, 1.0, 20.0)));
			arc.startWidth = ((float) (Tools_Widget.extractDouble(startWidthField, 1.2, 0.5, 20.0)));
			arc.shadow = (shadowCheck.isSelected());
			arc.stroke = (strokeCheck.isSelected());
			arc.strokeColor = (strokeColor);
			arc.fill = (fillCheck.isSelected());
			arc.fillColor = (fillColor);
			arc.dashed = (dashedCheck.isSelected());
			arc.gradient = (gradientRadio.isSelected());
			arc.size = (Tools_Widget.extractInteger(sizeField, 5, 2, 20));
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * Changes only the stored colors; the buttons look the same and no broadcast is sent.
	 */
	public void setColors(Color stroke, Color fill)
	{
		try
			{
			fillColor = fill;
			strokeColor = stroke;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	/**
	 * Every registered control ends up here. For example, clicking the solid radio matches neither
	 * color button, so the size field is enabled and listeners are notified. Cancelling a chooser
	 * returns early and skips the broadcast.
	 */
	@Override public void actionPerformed(ActionEvent ae)
	{
		try
			{
			if (ae.getSource() == fillColorButton)
				{
				Color tmp = JColorChooser.showDialog(this, labels[18], fillColor);
				if (tmp == null)
					{
					return;
					}
				fillColor = tmp;
				}

			if (ae.getSource() == strokeColorButton)
				{
				Color tmp = JColorChooser.showDialog(this, labels[12], strokeColor);
				if (tmp == null)
					{
					return;
					}
				strokeColor = tmp;
				}

			// Radio changes reach only this handler, so the size field's enabled state is kept in
			// step with them here.
			sizeField.setEnabled(solidRadio.isSelected());
			broadcaster.broadcast(this, null);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
	}

	private static Exception passThrough(Exception e)
	{
		return e;
	}
	}
