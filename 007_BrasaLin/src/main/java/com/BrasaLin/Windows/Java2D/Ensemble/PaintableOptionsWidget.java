package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.EventHub;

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

public class PaintableOptionsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{	
	private static final String[] lookupStrings;
	static
	{
		// Builds the string table by XOR-decoding length-prefixed chunks of two packed strings.
		String[] decoded = new String[27];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;
		int key = 31;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 88; break;
					case 1: mask = 45; break;
					case 2: mask = 85; break;
					case 3: mask = 4; break;
					case 4: mask = 98; break;
					case 5: mask = 91; break;
					default: mask = 14; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u000f';
			position = -1;
			key = 72;
			secondPart = true;
		}
		lookupStrings = decoded;
	}

    protected JCheckBox lineColorCheck;
    protected JButton lineColorButton;
    protected Color lineColor;
    
    protected JCheckBox fillColorCheck;
    protected JButton fillColorButton;
    protected Color fillColor;
    
    protected JCheckBox visibleCheck;
    protected JCheckBox autoScaleCheck;
    protected JTextField minScaleField;
    protected JTextField maxScaleField;
    

    protected GenericObjectListener listener;

    protected JCheckBox dashedCheck;
    protected JRadioButton roundedRadio;
    protected JRadioButton squareRadio;
    protected ButtonGroup shapeGroup;
    protected JTextField widthField;
    protected EventHub settingsStore;

    public GenericObjectListener getListener()
    {
        return listener;
    }

    public void setScaleLimits(double lowerLimit, double upperLimit)
	{
        try
		{
			minScaleField.setText(Double.toString(lowerLimit));
			maxScaleField.setText(Double.toString(upperLimit));
		}
        catch (Exception x) 
        { 
        	ExceptionMonitor.add(x); 
        }
	}

	public PaintableOptionsWidget(String title)
    {
        super(Direction.Vertical, 0, lookupStrings[18]);
        this.lineColorCheck = new JCheckBox(lookupStrings[11]);
        this.lineColor = Color.BLACK;
        this.fillColorCheck = new JCheckBox(lookupStrings[6]);
        this.fillColor = Color.RED;
        this.visibleCheck = new JCheckBox(lookupStrings[12]);
        this.autoScaleCheck = new JCheckBox(lookupStrings[13]);
        this.minScaleField = new JTextField("");
        this.maxScaleField = new JTextField("");
        this.listener = new GenericObjectListener();
        this.dashedCheck = new JCheckBox(lookupStrings[24]);
        this.roundedRadio=new JRadioButton(lookupStrings[25]);
        this.squareRadio=new JRadioButton(lookupStrings[3]);
        this.shapeGroup=new ButtonGroup();
        this.widthField = new JTextField("");
        this.settingsStore = new EventHub();

        try
        {
            LinearLayoutWidget topSubPanel = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            topSubPanel.addComponent(lineColorCheck, 0);
            lineColorCheck.setSelected(true);
            lineColorCheck.addActionListener(this);
            lineColorButton = ButtonFactory.createButton(topSubPanel, ButtonIcon.Color, lookupStrings[10], this);
            topSubPanel.addStretch(10);
            topSubPanel.addComponent(fillColorCheck, 0);
            fillColorCheck.setSelected(false);
            fillColorCheck.addActionListener(this);
            fillColorButton = ButtonFactory.createButton(topSubPanel, ButtonIcon.Color, lookupStrings[2], this);

            topSubPanel = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            topSubPanel.addComponent(new JLabel(lookupStrings[20]), 0);
            topSubPanel.addComponent( this.minScaleField, 10);
            topSubPanel.addComponent(new JLabel(lookupStrings[22]), 0);
            topSubPanel.addComponent( this.maxScaleField, 10);
            topSubPanel.addComponent(autoScaleCheck, 0);
            maxScaleField.addActionListener(this);
            minScaleField.addActionListener(this);
            autoScaleCheck.addActionListener(this);
            autoScaleCheck.setSelected(true);

            addComponent(visibleCheck, 0);
            visibleCheck.addActionListener(this);
            visibleCheck.setSelected(true);

            addComponent(dashedCheck, 0);
            dashedCheck.addActionListener(this);
            dashedCheck.setSelected(false);

            final LinearLayoutWidget geometrySubPanel = this.createVertical(0, lookupStrings[26], 0);
            try
            {
                geometrySubPanel.addComponent(roundedRadio, 0);
                geometrySubPanel.addComponent(squareRadio, 0);
                roundedRadio.addActionListener(this);
                shapeGroup.add(roundedRadio);
                squareRadio.addActionListener(this);
                shapeGroup.add(squareRadio);
                roundedRadio.setSelected(true);

                geometrySubPanel.addHorzPair(new JLabel(lookupStrings[16]), 0, widthField, 10);
                widthField.addActionListener(this);
                widthField.setEnabled(squareRadio.isSelected());
            }
            catch (Exception x) { throw asException(x); }
			
			if (title==null) addStretch(10);
                        
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			settingsStore.registerCheckBox(lookupStrings[4], visibleCheck, true);
			settingsStore.registerCheckBox(lookupStrings[1], fillColorCheck, false);
			settingsStore.registerCheckBox(lookupStrings[5], lineColorCheck, true);
			settingsStore.registerCheckBox(lookupStrings[8], autoScaleCheck, true);
			settingsStore.registerCheckBox(lookupStrings[23], dashedCheck, false);
			settingsStore.registerTextField(lookupStrings[7], widthField, "");
			settingsStore.registerTextField(lookupStrings[17], minScaleField, lookupStrings[15]);
			settingsStore.registerTextField(lookupStrings[19], maxScaleField, lookupStrings[0]);
        }

		catch (Exception x) { ExceptionMonitor.add(x); }
    }

    @Override public void handleGenericObjectListener(Object source, Object packet){}

    public void setVisibleChecked(boolean value)
    {
        try {
            this.visibleCheck.setSelected(value);
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    public void loadSettings(ParameterTree pt){try{this.settingsStore.load(pt.ParameterTree_get(lookupStrings[9]));}
    catch(Exception x){ExceptionMonitor.add(x);}}
    
	
	public void reloadSettings(){try{this.settingsStore.reload();}catch(Exception x){ExceptionMonitor.add(x);}}

    public void selectSquareShape()
    {
        try {
            this.squareRadio.setSelected(true);
            this.widthField.setEnabled(true);
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    public void setColorChecks(boolean useFillColor,boolean useLineColor)
    {
        this.fillColorCheck.setSelected(useFillColor);
        this.lineColorCheck.setSelected(useLineColor);
    }

    public void setAutoScaleChecked(boolean value)
    {
        try {
            this.autoScaleCheck.setSelected(value);
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    public void applySettings(EnsemblePaintable paintable)
    {
        try {
            paintable.autoScale = autoScaleCheck.isSelected();
            paintable.maxScale = (float) Tools_Widget.extractDouble(maxScaleField, 1.2, 1.0, 20.0);
            paintable.minScale = (float) Tools_Widget.extractDouble(minScaleField, 1.2, .5, 20.0);
            paintable.visible = visibleCheck.isSelected();
            paintable.lineColorEnabled = lineColorCheck.isSelected();
            paintable.lineColor = lineColor;
            paintable.fillColorEnabled = fillColorCheck.isSelected();
            paintable.fillColor = fillColor;
            paintable.dashed = dashedCheck.isSelected();
            paintable.rounded = roundedRadio.isSelected();
            paintable.width = Tools_Widget.extractInteger(widthField, 5, 2, 20);
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    public void setColors(Color lineColor, Color fillColor)
    {
        try
        {
            this.fillColor = fillColor;
            this.lineColor = lineColor;
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

	@Override public void actionPerformed(ActionEvent e)
	{
        try {
            if (e.getSource()==fillColorButton){Color newColor=JColorChooser.showDialog(this, lookupStrings[14],fillColor);if (newColor==null) return;fillColor=newColor;}
            if (e.getSource()==lineColorButton){Color newColor=JColorChooser.showDialog(this, lookupStrings[21], lineColor);if (newColor==null) return;lineColor=newColor;}
            widthField.setEnabled(squareRadio.isSelected());
            listener.broadcast(this, null);
        }
        catch (Exception x) {
            ExceptionMonitor.add(x);
        }
	}

    private static Exception asException(Exception x)
    {
        return x;
    }
}
