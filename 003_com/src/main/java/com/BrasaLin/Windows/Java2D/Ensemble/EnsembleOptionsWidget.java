/*
 * Holds the settings panel for drawing ensemble curves: checkboxes for the primary and secondary
 * curves, their colors, the value range, auto-scaling, smoothing and a solid or dashed line style
 * with a dash count. Controls are built once in the constructor, bound to stored settings through
 * a FormBuilder, and routed to actionPerformed. That method updates the colors or the dash-field
 * state and then broadcasts a change through changeBroadcaster. applyTo copies the current widget
 * state into an EnsemblePaintable, so callers read settings through it rather than through the
 * components.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.FormBuilder;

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
	protected JCheckBox primaryCheckBox;
	protected JButton primaryColorButton;
	/**
	 * Kept outside any component: it changes only through the color chooser or setColors, starts
	 * black and is not among the persisted bindings.
	 */
	protected Color primaryColor;
	protected JCheckBox secondaryCheckBox;
	protected JButton secondaryColorButton;
	protected Color secondaryColor;
	protected JCheckBox enabledCheckBox;
	protected JCheckBox autoScaleCheckBox;
	protected JTextField minValueField;
	protected JTextField maxValueField;
	/**
	 * Notified with this widget as source after every handled action event. Callers subscribe
	 * through getChangeBroadcaster.
	 */
	protected GenericObjectListener changeBroadcaster;
	protected JCheckBox smoothCheckBox;
	protected JRadioButton solidRadioButton;
	protected JRadioButton dashedRadioButton;
	/**
	 * Makes the solid and dashed buttons mutually exclusive, so selecting one deselects the other.
	 */
	protected ButtonGroup radioGroup;
	protected JTextField dashCountField;
	protected FormBuilder persistence;
	
	/**
	 * Filled by the static block below. The constructor and the other methods reach each text only
	 * by its fixed index.
	 */
	private static final String[] labels;
	
	// Unpacks the text table once at class load: two packed blocks of length-prefixed chunks.
	static
		{
		// Sized for 27 entries; the loop writes with count++ and does no bounds check of its own.
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk's length comes from here; each later chunk's length is read from the
		// single char that follows the previous chunk.
		int chunkLength = 3;
		int position = -1;
		int key = 72;
		boolean secondPart = false;
		while (true)
			{
			// Starting at -1 puts the first chunk at index 0. Later increments skip the length
			// char: after substring(0, 3), position is 3, charAt(3) gives the next length, and the
			// next chunk starts at 4.
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < packedLength)
				{
				chunkLength = packed.charAt(position);
				continue;
				}
			if (secondPart)
				break;
			// Switches to the second block with its own first length and key. The secondPart flag
			// makes the next exhaustion leave the loop.
			packed = "";
			packedLength = packed.length();
			chunkLength = 10;
			position = -1;
			key = 95;
			secondPart = true;
			}
		labels = decoded;
		}
	
	private static String decode(String chunk, int key)
		{
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++)
			{
			int mask;
			// The mask cycles with period 7, so index 9 uses the same mask as index 2 (9 % 7 = 2).
			switch (index % 7)
				{
				case 0:
					mask = 11;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 122;
					break;
				case 3:
					mask = 27;
					break;
				case 4:
					mask = 87;
					break;
				case 5:
					mask = 110;
					break;
				default:
					mask = 97;
					break;
				}
			// XOR with (key ^ mask) is its own inverse, so applying it twice with the same key and
			// index returns the original char.
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
		return new String(chars).intern();
		}
	
	public GenericObjectListener getChangeBroadcaster()
		{
		return this.changeBroadcaster;
		}
	
	/**
	 * Writes Double.toString text, for example 0.5 becomes "0.5". setText fires no ActionEvent, so
	 * no change is broadcast.
	 */
	public void setMinMaxValues(double minValue, double maxValue)
		{
		try
			{
			this.minValueField.setText(Double.toString(minValue));
			
			this.maxValueField.setText(Double.toString(maxValue));
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	public EnsembleOptionsWidget(String labelText)
		{
		// The fields below are created before the try block, so a failure in layout or binding
		// still leaves every field non-null for the other methods.
		super(LinearLayoutWidget.Direction.Vertical, 0, EnsembleOptionsWidget.labels[5]);
		
		this.primaryCheckBox = new JCheckBox(EnsembleOptionsWidget.labels[16]);
		
		this.primaryColor = Color.BLACK;
		
		this.secondaryCheckBox = new JCheckBox(EnsembleOptionsWidget.labels[20]);
		
		this.secondaryColor = Color.RED;
		
		this.enabledCheckBox = new JCheckBox(EnsembleOptionsWidget.labels[10]);
		
		this.autoScaleCheckBox = new JCheckBox(EnsembleOptionsWidget.labels[17]);
		
		this.minValueField = new JTextField("");
		
		this.maxValueField = new JTextField("");
		
		this.changeBroadcaster = new GenericObjectListener();
		
		this.smoothCheckBox = new JCheckBox(EnsembleOptionsWidget.labels[3]);
		
		this.solidRadioButton = new JRadioButton(EnsembleOptionsWidget.labels[6]);
		
		this.dashedRadioButton = new JRadioButton(EnsembleOptionsWidget.labels[13]);
		
		this.radioGroup = new ButtonGroup();
		
		this.dashCountField = new JTextField("");
		
		this.persistence = new FormBuilder();
		
		try
			{
			LinearLayoutWidget horizontalBox = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			
			{
			// Primary curve checkbox and color button
			horizontalBox.addComponent(this.primaryCheckBox, 0);
			// setSelected fires no ActionEvent, so the initial states set in this constructor
			// never reach actionPerformed or the broadcaster.
			this.primaryCheckBox.setSelected(true);
			this.primaryCheckBox.addActionListener(this);
			
			this.primaryColorButton = ButtonFactory.createButton(horizontalBox, IconType.Color, EnsembleOptionsWidget.labels[14], this);
			
			{
			// Spacer.
			horizontalBox.addStretch(10);
			}
			
			{
			// Secondary curve checkbox and color button
			horizontalBox.addComponent(this.secondaryCheckBox, 0);
			this.secondaryCheckBox.setSelected(false);
			this.secondaryCheckBox.addActionListener(this);
			
			this.secondaryColorButton = ButtonFactory.createButton(horizontalBox, IconType.Color, EnsembleOptionsWidget.labels[12], this);
			}
			}
			
			horizontalBox = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			
			{
			horizontalBox.addComponent(new JLabel(EnsembleOptionsWidget.labels[18]), 0);
			horizontalBox.addComponent(this.minValueField, 10);
			
			horizontalBox.addComponent(new JLabel(EnsembleOptionsWidget.labels[4]), 0);
			horizontalBox.addComponent(this.maxValueField, 10);
			
			horizontalBox.addComponent(this.autoScaleCheckBox, 0);
			
			// A JTextField fires its ActionEvent when Enter is pressed, so edits are broadcast
			// only then.
			this.maxValueField.addActionListener(this);
			this.minValueField.addActionListener(this);
			
			this.autoScaleCheckBox.addActionListener(this);
			this.autoScaleCheckBox.setSelected(true);
			}
			
			// Add enabled checkbox
			{
			this.addComponent(this.enabledCheckBox, 0);
			this.enabledCheckBox.addActionListener(this);
			this.enabledCheckBox.setSelected(true);
			}
			
			// Add curve smoothing
			{
			this.addComponent(this.smoothCheckBox, 0);
			this.smoothCheckBox.addActionListener(this);
			this.smoothCheckBox.setSelected(false);
			}
			
			// Add curve style radio buttons
			{
			LinearLayoutWidget verticalBox = this.createVertical(0, EnsembleOptionsWidget.labels[1], 0);
			
			try
				{
				verticalBox.addComponent(this.solidRadioButton, 0);
				
				verticalBox.addComponent(this.dashedRadioButton, 0);
				
				this.solidRadioButton.addActionListener(this);
				this.radioGroup.add(this.solidRadioButton);
				this.dashedRadioButton.addActionListener(this);
				this.radioGroup.add(this.dashedRadioButton);
				// Solid starts selected, so the next line leaves the dash-count field disabled
				// until dashed is chosen.
				this.solidRadioButton.setSelected(true);
				
				verticalBox.addHorzPair(new JLabel(EnsembleOptionsWidget.labels[15]), 0, dashCountField, 10);
				this.dashCountField.addActionListener(this);
				this.dashCountField.setEnabled(this.dashedRadioButton.isSelected());
				
				// Add a spacer to keep everything at top.
				if (labelText == null)
					this.addStretch(10);
				}
			catch(Exception exception)
				{
				throw exception;
				}
			
			}
			
			//
			// Shrink the fonts of the whole panel.
			//
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			{
			// Bind the widgets to their stored settings with their defaults.
			FormBuilder persistence = this.persistence;
			persistence.bind(EnsembleOptionsWidget.labels[19], this.enabledCheckBox, true);
			persistence.bind(EnsembleOptionsWidget.labels[9], this.secondaryCheckBox, false);
			persistence.bind(EnsembleOptionsWidget.labels[7], this.primaryCheckBox, true);
			persistence.bind(EnsembleOptionsWidget.labels[26], this.autoScaleCheckBox, true);
			persistence.bind(EnsembleOptionsWidget.labels[24], this.smoothCheckBox, false);
			persistence.bind(EnsembleOptionsWidget.labels[25], this.dashCountField, "");
			
			persistence.bind(EnsembleOptionsWidget.labels[2], this.minValueField, EnsembleOptionsWidget.labels[11]);
			persistence.bind(EnsembleOptionsWidget.labels[21], this.maxValueField, EnsembleOptionsWidget.labels[0]);
			}
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	@Override
	public void handleGenericObjectListener(Object source, Object parameter)
		{
		
		}
	
	public void setEnabledFlag(boolean value)
		{
		try
			{
			this.enabledCheckBox.setSelected(value);
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Loads from the child node found under a fixed key, not from the node passed in.
	 */
	public void loadSettings(ParameterTree node)
		{
		try
			{
			this.persistence.load(node.ParameterTree_get(EnsembleOptionsWidget.labels[22]));
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	public void saveSettings()
		{
		try
			{
			this.persistence.save();
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Enables the dash field directly, because setSelected fires no ActionEvent and
	 * actionPerformed would not resync it.
	 */
	public void selectDashedStyle()
		{
		try
			{
			this.dashedRadioButton.setSelected(true);
			
			this.dashCountField.setEnabled(true);
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Like the other setters, this changes state without broadcasting. Unlike them, it has no
	 * try/catch, so exceptions reach the caller.
	 */
	public void setCheckStates(boolean isSecondarySelected, boolean isPrimarySelected)
		{
		this.secondaryCheckBox.setSelected(isSecondarySelected);
		
		this.primaryCheckBox.setSelected(isPrimarySelected);
		}
	
	public void setAutoScale(boolean value)
		{
		try
			{
			this.autoScaleCheckBox.setSelected(value);
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Reads every value at call time; nothing is cached between calls. Fields that fail part-way
	 * through are not copied, since the catch only logs.
	 */
	public void applyTo(EnsemblePaintable paintable)
		{
		try
			{
			paintable.autoScale = this.autoScaleCheckBox.isSelected();
			
			// Text is parsed through Tools_Widget with fixed numeric arguments per field. The min
			// and max fields differ only in the second numeric argument (0.5 versus 1.0).
			paintable.maxValue = (float) Tools_Widget.extractDouble(this.maxValueField, 1.2, 1.0, 20.0);
			paintable.minValue = (float) Tools_Widget.extractDouble(this.minValueField, 1.2, 0.5, 20.0);
			
			paintable.enabled = this.enabledCheckBox.isSelected();
			
			paintable.primaryVisible = this.primaryCheckBox.isSelected();
			paintable.primaryColor = this.primaryColor;
			
			paintable.secondaryVisible = this.secondaryCheckBox.isSelected();
			paintable.secondaryColor = this.secondaryColor;
			
			paintable.smooth = this.smoothCheckBox.isSelected();
			
			// Dashed is the only alternative in the group, so false here means dashed.
			paintable.solidLine = this.solidRadioButton.isSelected();
			
			paintable.dashCount = Tools_Widget.extractInteger(this.dashCountField, 5, 2, 20);
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Only stores the colors. The panel does not broadcast them, and they reach a paintable only
	 * on the next applyTo.
	 */
	public void setColors(Color primaryColor, Color secondaryColor)
		{
		try
			{
			this.secondaryColor = secondaryColor;
			this.primaryColor = primaryColor;
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	
	/**
	 * Every registered control ends up here. The color checks run first, and the dash-field sync
	 * and broadcast then run for any source.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			if (event.getSource() == this.secondaryColorButton)
				{
				//- Get secondary color
				Color color = JColorChooser.showDialog(this, EnsembleOptionsWidget.labels[8], this.secondaryColor);
				// showDialog returns null on cancel; returning here skips the broadcast, so
				// canceling a chooser notifies no one.
				if (color == null)
					return;
				this.secondaryColor = color;
				}
			
			if (event.getSource() == this.primaryColorButton)
				{
				//- Get primary color
				Color color = JColorChooser.showDialog(this, EnsembleOptionsWidget.labels[23], this.primaryColor);
				if (color == null)
					return;
				this.primaryColor = color;
				}
			
			// Disable Dashed settings if not Dashed.
			this.dashCountField.setEnabled(this.dashedRadioButton.isSelected());
			
			this.changeBroadcaster.broadcast(this, null);
			}
		catch(Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}
	}
