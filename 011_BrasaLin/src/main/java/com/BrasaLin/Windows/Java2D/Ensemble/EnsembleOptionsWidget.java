/*
 * Builds a Swing options panel for drawing an ensemble: fill and stroke toggles with color
 * pickers, start and end values with a smoothing toggle, visibility and reverse toggles, and a
 * primary or secondary choice with a trace count. Every control sends its action events to
 * actionPerformed. That method runs the color dialogs, keeps the count field enabled only for the
 * secondary choice, and broadcasts on changeListener. Subscribers can then call applyToPaintable
 * to copy the whole panel state onto an EnsemblePaintable. The check boxes and text fields are
 * bound to keys in a ParameterSet, so loadSettings fills them from a ParameterTree subtree and
 * saveSettings writes them back; the two colors are not among the bound settings.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.ParameterSet;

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

public class EnsembleOptionsWidget extends LinearLayoutWidget implements ActionListener
,GenericObjectListener.Listener{

    /**
     * The body is empty, so notifications received through this interface have no effect on the
     * widget.
     */
    public void handleGenericObjectListener(Object source, Object data)
    {
    }
    protected JCheckBox strokeCheckBox;
    protected JCheckBox visibleCheckBox;
    protected JCheckBox smoothCheckBox;

    protected JCheckBox fillCheckBox;
    protected JCheckBox reverseCheckBox;

    protected JButton fillColorButton;  
    protected JButton strokeColorButton;

    /**
     * Broadcasts with this widget as the source and null data after each handled action; callers
     * subscribe through getChangeListener.
     */
    protected GenericObjectListener changeListener;

    protected JTextField countField;
    protected JTextField startField;
    protected JTextField endField;

    /**
     * The colors start as red stroke and black fill, and only actionPerformed and setColors change
     * them afterwards.
     */
    protected Color strokeColor;
    protected Color fillColor;

    protected JRadioButton primaryRadioButton;

    protected JRadioButton secondaryRadioButton;

    protected ButtonGroup radioGroup;

    /**
     * Holds the key bindings for five check boxes and three text fields, all registered at the end
     * of the constructor.
     */
    protected ParameterSet settingsBinder;

    /**
     * Decoded once at class load; the constructor and the color dialogs pick entries by index for
     * labels, titles and setting keys.
     */
    private static final String[] z;

    // Decodes the string table.
    static
    {
	String[] decoded = new String[27];
	int count = 0;
	String packed = "";
	int packedLength = ""
		.length();
	char chunkLength = '\r';
	int position = -1;
	int key = 123;
	boolean secondPart = false;
	// Each pass slices one chunk, XORs every char with key XOR a mask chosen by index mod 7, and
	// interns the result; a second block of text with its own key runs before the loop stops.
	while (true)
	{
	    position++;
	    String chunk = packed.substring(position, position + chunkLength);
	    char[] chars = chunk.toCharArray();
	    for (int index = 0; index < chars.length; index++)
	    {
		int mask;
		switch (index % 7)
		{
		case 0: mask = 74; break;
		case 1: mask = 57; break;
		case 2: mask = 4; break;
		case 3: mask = 104; break;
		case 4: mask = 57; break;
		case 5: mask = 81; break;
		default: mask = 75; break;
		}
		chars[index] = (char) (chars[index] ^ (key ^ mask));
	    }
	    decoded[count++] = new String(chars).intern();
	    // The char right after a chunk gives the next chunk's length, and the increment at the top
	    // of the loop steps past that length char.
	    if ((position += chunkLength) < packedLength)
	    {
		chunkLength = packed.charAt(position);
		continue;
	    }
	    if (secondPart)
	    {
		break;
	    }
	    packed = "";
	    packedLength = ""
		    .length();
	    chunkLength = '\u0015';
	    position = -1;
	    key = 47;
	    secondPart = true;
	}
	z = decoded;
    }


    public GenericObjectListener getChangeListener()
    {
	return changeListener;
    }

    /**
     * Double.toString turns 2 into "2.0"; setText fires no action event, so no change is
     * broadcast.
     */
    public void setFieldValues(double start, double end)
    {
	try
	{
	    startField.setText(Double.toString(start));
	    endField.setText(Double.toString(end));
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    public EnsembleOptionsWidget(String titleName)
    {
	// The panel title comes from the string table; titleName only decides whether a trailing
	// stretch is added.
	super(LinearLayoutWidget.Direction.Vertical,0,z[4]);

	fillColor = Color.BLACK;
	strokeColor = Color.RED;

	strokeCheckBox = new JCheckBox(z[0]);
	visibleCheckBox = new JCheckBox(z[19]);
	smoothCheckBox = new JCheckBox(z[11]);
	fillCheckBox = new JCheckBox(z[6]);

	startField = new JTextField("");
	endField = new JTextField("");

	changeListener = new GenericObjectListener();

	reverseCheckBox = new JCheckBox(z[13]);
	primaryRadioButton = new JRadioButton(z[5]);
	secondaryRadioButton = new JRadioButton(z[10]);
	radioGroup = new ButtonGroup();
	countField = new JTextField("");

	settingsBinder = new ParameterSet();

	try
	{

	    // The first row holds the fill box and its color button, a stretch, then the stroke box
	    // and its color button; both buttons report their clicks to actionPerformed.
	    LinearLayoutWidget horzWidget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
	    horzWidget.addComponent(fillCheckBox,0);
	    fillCheckBox.setSelected(true);
	    fillCheckBox.addActionListener(this);
	    fillColorButton = com.BrasaLin.Tools.ColorButtonFactory.createButton(horzWidget, com.BrasaLin.Tools.ButtonKind.Color,z[26],this);

	    horzWidget.addStretch(10);

	    horzWidget.addComponent(strokeCheckBox,0);
	    strokeCheckBox.setSelected(false);
	    strokeCheckBox.addActionListener(this);
	    strokeColorButton = com.BrasaLin.Tools.ColorButtonFactory.createButton(horzWidget, com.BrasaLin.Tools.ButtonKind.Color, z[9],this);

	    horzWidget = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
	    horzWidget.addComponent(new JLabel(z[16]),0);
	    horzWidget.addComponent(startField,10);
	    horzWidget.addComponent(new JLabel(z[1]),0);
	    horzWidget.addComponent(endField,10);
	    horzWidget.addComponent(smoothCheckBox,0);
	    endField.addActionListener(this);
	    startField.addActionListener(this);
	    smoothCheckBox.addActionListener(this);
	    smoothCheckBox.setSelected(true);

	    addComponent(visibleCheckBox,0);
	    visibleCheckBox.addActionListener(this);
	    visibleCheckBox.setSelected(true);

	    addComponent(reverseCheckBox,0);
	    reverseCheckBox.addActionListener(this);
	    reverseCheckBox.setSelected(false);

	    // The button group keeps one radio selected; primary starts selected, so the count field
	    // starts disabled.
	    LinearLayoutWidget vertSubWidget = createVertical(0,z[17],0);

	    vertSubWidget.addComponent(primaryRadioButton,0);
	    vertSubWidget.addComponent(secondaryRadioButton,0);
	    primaryRadioButton.addActionListener(this);
	    radioGroup.add(primaryRadioButton);
	    secondaryRadioButton.addActionListener(this);
	    radioGroup.add(secondaryRadioButton);
	    primaryRadioButton.setSelected(true);
	    vertSubWidget.addHorzPair(new JLabel(z[25]),0,countField,10);
	    countField.addActionListener(this);
	    countField.setEnabled(secondaryRadioButton.isSelected());


	    if (titleName==null)
	    {
		addStretch(10);
	    }

	    Tools_FontChanger.changeSizeOfFont(this,-2,null,true);

	    // Bindings are registered after the defaults above are set; each call pairs a key and a
	    // control with a default value, which is empty for the count field and comes from the
	    // string table for start and end.
	    settingsBinder.bindCheckBox(z[24],
			    visibleCheckBox,true);
	    settingsBinder.bindCheckBox(z[3],
			    strokeCheckBox,false);
	    settingsBinder.bindCheckBox(z[2],
			    fillCheckBox,true);
	    settingsBinder.bindCheckBox(z[23],
			    smoothCheckBox,true);
	    settingsBinder.bindCheckBox(z[15],
			    reverseCheckBox,false);

	    settingsBinder.bindTextField(z[14],
			    countField,"");
	    settingsBinder.bindTextField(z[20],startField,z[18]);
	    settingsBinder.bindTextField(z[21],endField,z[7]);
	}



	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    public void setVisibleSelected(boolean selectOrDeselect)
    {
	try
	{
	    visibleCheckBox.setSelected(selectOrDeselect);
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }


    public void loadSettings(ParameterTree tree)
    {
	try
	{
	    // Loads from the subtree found under one key; if tree is null, the exception is logged and
	    // the controls keep their values.
	    settingsBinder.load(tree.ParameterTree_get(z[8]));
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    public void saveSettings()
    {
	try
	{
	    settingsBinder.save();
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * setSelected fires no action event, so the count field is enabled here directly and nothing
     * is broadcast.
     */
    public void selectSecondaryRadio()
    {
	try
	{
	    secondaryRadioButton.setSelected(true);
	    countField.setEnabled(true);
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * setSelected fires no action event, so neither change is broadcast.
     */
    public void setStrokeAndFillChecked(boolean strokeChecked, boolean fillChecked)
    {
	strokeCheckBox.setSelected(strokeChecked);
	fillCheckBox.setSelected(fillChecked);
    }

    public void setSmoothSelected(boolean selectOrDeselect)
    {
	try
	{
	    smoothCheckBox.setSelected(selectOrDeselect);
	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * Values are assigned one after another, so an exception partway leaves the fields already
     * assigned on the paintable; the numeric reads pass ranges 1.0 to 20.0 for end, 0.5 to 20.0
     * for start and 2 to 20 for the count.
     */
    public void applyToPaintable(EnsemblePaintable paintable)
    {
	try
	{
	    paintable.smoothEdges = smoothCheckBox.isSelected();
	    paintable.endValue = 
		(float)Tools_Widget.extractDouble(endField,1.2,1.0,20.0);
	    paintable.startValue = 
		(float)Tools_Widget.extractDouble(startField,1.2,0.5,20.0);
	    paintable.visible = visibleCheckBox.isSelected();
	    paintable.fillEnabled = fillCheckBox.isSelected();
	    paintable.fillColor = fillColor;
	    paintable.strokeEnabled = strokeCheckBox.isSelected();
	    paintable.strokeColor = strokeColor;
	    paintable.reverse = reverseCheckBox.isSelected();
	    // Because the group keeps one of the two radios selected, false here means the secondary
	    // radio is chosen.
	    paintable.fromPrimary = primaryRadioButton.isSelected();
	    paintable.traceCount = 
	    Tools_Widget.extractInteger(countField,5,2,20);

	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * The parameters arrive fill first, then stroke; this sets no control and broadcasts nothing.
     */
    public void setColors(Color fillColor, Color strokeColor)
    {
	try
	{
	    this.strokeColor = strokeColor;
	    this.fillColor = fillColor;

	}
	catch (Exception ex)
	{
	    ExceptionMonitor.add(ex);
	}
    }

    @Override
	public void actionPerformed(ActionEvent event)
{
    try
    {
	// The dialog returns null on cancel, and the early return then skips the enable update and the
	// broadcast, so a cancelled pick sends no change.
	if (event.getSource()==strokeColorButton)
	{
	    Color newColor = 
		JColorChooser.showDialog(this,z[22],strokeColor);
	    if (newColor==null) return;
	    strokeColor = newColor;
	}

	if (event.getSource()==fillColorButton)
	{
	    Color newColor = 
		JColorChooser.showDialog(this,z[12],fillColor);

	    if (newColor==null) return;
	    fillColor = newColor;
        }




	// This runs for every source, so a radio click toggles the count field: it is enabled only
	// while the secondary radio is selected.
	countField.setEnabled(secondaryRadioButton.isSelected());
	changeListener.broadcast(this,null);

    }
    catch (Exception ex)
    {
	ExceptionMonitor.add(ex);
    }


}

}
