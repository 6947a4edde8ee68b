package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Tools.ToolButtonFactory;
import com.BrasaLin.Windows.Java2D.Paintables.PaintOptions;
import com.BrasaLin.Windows.Shared.ParameterBindings;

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

@SuppressWarnings("serial")
public class PaintSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
	
	protected JCheckBox firstCheckBox = new JCheckBox(strings[10]);
	protected JButton firstColorButton;
	protected Color firstColor = Color.BLACK;        
	protected JCheckBox secondCheckBox = new JCheckBox(strings[14]);
	protected JButton secondColorButton;
	protected Color secondColor = Color.RED;
	protected JCheckBox mainCheckBox = new JCheckBox(strings[9]);
	protected JCheckBox flagCheckBox = new JCheckBox(strings[21]);	
	protected JTextField firstField = new JTextField("");
	protected JTextField secondField = new JTextField("");
	protected GenericObjectListener listener = new GenericObjectListener();
	protected JCheckBox thirdCheckBox = new JCheckBox(strings[8]);
	protected JRadioButton firstRadio = new JRadioButton(strings[20]);
	protected JRadioButton secondRadio = new JRadioButton(strings[23]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField countField = new JTextField("");	
	protected ParameterBindings stateStore = new ParameterBindings();
	private static final String[] strings;

	// Decodes the widget's text resources.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = '\u0016';
		int key = 59;
		boolean lastSegment = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 114;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 99;
						break;
					case 3:
						mask = 118;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 10;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastSegment) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u0003';
			key = 68;
			lastSegment = true;
			pos = -1;
		}
		strings = decoded;
	}
		
	public GenericObjectListener getListener() {
		return listener;
	}
				
	public void setValues(double s, double f)
	{
		try
		{
			firstField.setText(Double.toString(s));
			secondField.setText(Double.toString(f));		
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
    public PaintSettingsWidget(String panelTitle)
    {
    	super(LinearLayoutWidget.Direction.Vertical, 0, strings[0]);
    	
        try {
            LinearLayoutWidget widget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);            
            widget.addComponent(firstCheckBox, 0);
            firstCheckBox.setSelected(true);
            firstCheckBox.addActionListener(this);
            firstColorButton = ToolButtonFactory.createButton(widget, ComponentKind.Color, strings[18], this);
            widget.addStretch(10);
            widget.addComponent(secondCheckBox, 0);
            secondCheckBox.setSelected(false);
            secondCheckBox.addActionListener(this);
            secondColorButton = ToolButtonFactory.createButton(widget, ComponentKind.Color, strings[6], this);
            widget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            widget.addComponent(new JLabel(strings[4]), 0);
            widget.addComponent(firstField, 10);
            widget.addComponent(new JLabel(strings[5]), 0);
            widget.addComponent(secondField, 10);
            widget.addComponent(flagCheckBox, 0);
            secondField.addActionListener(this);
            firstField.addActionListener(this);
            flagCheckBox.addActionListener(this);
            flagCheckBox.setSelected(true);
            this.addComponent(mainCheckBox, 0);
            mainCheckBox.addActionListener(this);
            mainCheckBox.setSelected(true);
            this.addComponent(thirdCheckBox, 0);
            thirdCheckBox.addActionListener(this);
            thirdCheckBox.setSelected(false);
            LinearLayoutWidget w = createVertical(0, strings[2], 0);
            w.addComponent(firstRadio, 0);
            w.addComponent(secondRadio, 0);
            firstRadio.addActionListener(this);
            radioGroup.add(firstRadio);
            secondRadio.addActionListener(this);
            radioGroup.add(secondRadio);
            firstRadio.setSelected(true);
            w.addHorzPair(new JLabel(strings[26]), 0, countField, 10);
            countField.addActionListener(this);
            countField.setEnabled(secondRadio.isSelected());
            if (panelTitle == null) {
                this.addStretch(10);
            }
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            stateStore.bindCheckBox(strings[24], mainCheckBox, true); 
            stateStore.bindCheckBox(strings[12], secondCheckBox, false); 
            stateStore.bindCheckBox(strings[15], firstCheckBox, true);
            stateStore.bindCheckBox(strings[11], flagCheckBox, true);
            stateStore.bindCheckBox(strings[22], thirdCheckBox, false); 
            stateStore.bindTextField(strings[17], countField, ""); 
            stateStore.bindTextField(strings[13], firstField, strings[25]); 
            stateStore.bindTextField(strings[3], secondField, strings[1]); 
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
	public void handleGenericObjectListener(Object src, Object val) {
	}

	public void setMainSelected(boolean v) {
		try
		{
			mainCheckBox.setSelected(v);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
 
	public void loadState(ParameterTree pt)
	{
		try
		{
			stateStore.loadFrom(pt.ParameterTree_get(strings[16]));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	} 
	
	public void resetState()
	{
		try
		{
			stateStore.reset();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void selectSecondRadio()
	{
		try
		{
			secondRadio.setSelected(true);
			countField.setEnabled(true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setCheckBoxes(boolean firstState, boolean secondState)
	{
		secondCheckBox.setSelected(firstState);
		firstCheckBox.setSelected(secondState);
	}
	
	public void setFlagSelected(boolean v)
	{
		try
		{
			flagCheckBox.setSelected(v);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void applySettings(PaintOptions settings)
	{
		try
		{
			settings.flagEnabled = flagCheckBox.isSelected();
			settings.secondValue = (float) Tools_Widget.extractDouble(secondField, 1.2, 1.0, 20.0);
			settings.firstValue = (float) Tools_Widget.extractDouble(firstField, 1.2, 0.5, 20.0);
			settings.mainEnabled = mainCheckBox.isSelected();			
			settings.firstEnabled = firstCheckBox.isSelected();
			settings.firstColor = firstColor;
			settings.secondEnabled = secondCheckBox.isSelected();
			settings.secondColor = secondColor;
			settings.thirdEnabled = thirdCheckBox.isSelected();
			settings.firstModeSelected = firstRadio.isSelected();
			settings.count = Tools_Widget.extractInteger(countField, 5, 2, 20);															
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setColors(Color firstColor, Color secondColor)
	{
		try
		{
			this.secondColor = secondColor;
			this.firstColor = firstColor;			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try
		{
			Color c;
			if (e.getSource() == secondColorButton) {
				c = JColorChooser.showDialog(this, strings[19], secondColor);
				if (c == null) {
					return;
				}
				secondColor = c;
			}
			if (e.getSource() == firstColorButton) {
				c = JColorChooser.showDialog(this, strings[7], firstColor);
				if (c == null) {
					return;
				}
				firstColor = c;
			}
			countField.setEnabled(secondRadio.isSelected());
			listener.broadcast(this, null );
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}							
}
