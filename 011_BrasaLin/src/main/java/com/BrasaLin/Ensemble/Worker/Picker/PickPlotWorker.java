package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickPlotWorker extends EnsembleWorker_Base implements IParameterWidgetListener,
                                                                   ActionListener, ItemListener
{
    protected Ensemble          ensemble     = null;
    protected float[]           sampleValues = null;

    protected JTabbedPane       tabs;
    protected SliderWidget        sizeSlider;
    protected JTextField        pickNameField;
    protected JButton           pickButton;
    protected JCheckBox         optionCheckBox;
    protected JCheckBox         dualCheckBox;
    protected JTextField        dualValueField;
    protected JCheckBox         offsetCheckBox;
    protected JTextField        offsetField;
    protected JCheckBox         autoCheckBox;
    protected JTextField        minValueField;
    protected JTextField        maxValueField;
    public boolean             autoEnabled  = false;
    public double               minValue     = 0.0;
    public double               maxValue     = 0.0;
    protected String            category;
    private static final String[] STRINGS;

    // Decodes the string table.
    static
    {
        String[] decoded = new String[55];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true)
        {
            int key = 104;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int section = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true)
                {
                    if (chars.length <= index)
                    {
                        String value = new String(chars).intern();
                        switch (section)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0011';
                                position = -1;
                                break;
                        }
                        key = 94;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        section = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 109;
                            break;
                        case 1:
                            mask = 104;
                            break;
                        case 2:
                            mask = 42;
                            break;
                        case 3:
                            mask = 44;
                            break;
                        case 4:
                            mask = 107;
                            break;
                        case 5:
                            mask = 95;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public PickPlotWorker()
    {
        category = STRINGS[45];

        try
        {
            enabled     = true;
            menuName    = STRINGS[23];
            menuGroup   = STRINGS[39];
            description = STRINGS[25];
            visible     = true;
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }
    @Override
    public String uniqueID()
    {
        return STRINGS[31];
    }

    public void handleParameterWidgetChanged(Object sourceObject)
    {
        try
        {
            storeWidgetValues(true);
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (tabs == null)
            {
                return;
            }
            storeWidgetValues(false);
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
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
        final int[] keyBuffer = PickerWorker2.getKeyBuffer();
        String label;
        int row;

        try
        {
            if (tabs == null)
            {
                RefractionContext context = RefractionContext.getInstance();
                boolean advanced = context.isAdvanced();

                tabs = new JTabbedPane();
                LinearLayoutWidget panel = LinearLayoutWidget.vert(3,null);

                tabs.addTab(STRINGS[41],panel);

                label = STRINGS[47];
                JLabel grLabel = new JLabel(label);
                grLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                panel.addComponent(grLabel,0);

                double size = parameters.double_get(STRINGS[32],20.0);
                sizeSlider = new SliderWidget(this,null,STRINGS[53],
                    0,size,0.1,100.0);
                sizeSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(sizeSlider,-1,null,true);
                panel.addComponent(sizeSlider,0);

                String pickName = STRINGS[26];
                pickNameField = new JTextField(pickName);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);

                LinearLayoutWidget names = panel.createLinearLayoutWidget
                    (LinearLayoutWidget.Direction.Vertical,0,STRINGS[44],0);

                LinearLayoutWidget line = names.createLinearLayoutWidget
                    (LinearLayoutWidget.Direction.Horizontal,0,null,0);

                line.addComponent(new JLabel(STRINGS[27]),0);

                line.addComponent(pickNameField,10);

                // Add the button.

                label = "";

                if (advanced)
                {
                    label = STRINGS[6];

                    if (keyBuffer==null)
                    {
                        label = STRINGS[11];
                    }
                }
                else
                {
                    label = STRINGS[11];
                }

                pickButton = panel.createButton(label,this,0);

                if (advanced)
                {
                    // Add the dual pick panel.

                    panel = LinearLayoutWidget.vert(3,null);

                    tabs.addTab(STRINGS[33],panel);

                    dualCheckBox = new JCheckBox(STRINGS[37]);

                    boolean value = parameters.bool_get(STRINGS[38],false);
                    dualCheckBox.setSelected(value);

                    dualCheckBox.addActionListener(this);

                    double dualValue = parameters.double_get(STRINGS[3],200.0);
                    dualValueField = new JTextField(Double.toString(dualValue));

                    dualValueField.addActionListener(this);

                    line = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,STRINGS[22],0);

                    line.addComponent(new JLabel(STRINGS[48]),0);
                    line.addComponent(dualValueField,10);
                    line.addComponent(dualCheckBox,0);

                    // Add the offset pick.

                    offsetCheckBox = new JCheckBox(STRINGS[7]);
                    offsetCheckBox.addActionListener(this);
                    value = parameters.bool_get(STRINGS[21],false);
                    offsetCheckBox.setSelected(value);

                    offsetField = new JTextField();
                    offsetField.addActionListener(this);
                    offsetField.setText(STRINGS[42]);

                    if (parameters.double_exists(STRINGS[10]))
                    {
                        double offset = parameters.double_get
                            (STRINGS[10],100.0);
                        offsetField.setText(Double.toString(offset));
                    }

                    line = panel.createLinearLayoutWidget
                        (LinearLayoutWidget.Direction.Horizontal,0,STRINGS[52],0);

                    line.addComponent(offsetCheckBox,0);
                    line.addComponent(offsetField,10);
                    offsetField.setEditable(offsetCheckBox.isSelected());
                    offsetField.setEnabled(offsetCheckBox.isSelected());

                    names = panel.createLinearLayoutWidget
                        (LinearLayoutWidget.Direction.Vertical,0,STRINGS[50],0);
                    optionCheckBox = new JCheckBox(STRINGS[15]);

                    value = parameters.bool_get(STRINGS[14],false);
                    optionCheckBox.setSelected(value);
                    optionCheckBox.addActionListener(this);

                    names.addComponent(optionCheckBox,0);
                    names.addComponent(new JLabel(STRINGS[12]),0);
                }

                panel = LinearLayoutWidget.vert(3,null);
                tabs.addTab(STRINGS[19],panel);

                GridLayoutWidget header = panel.createGridLayoutWidget
                    (0,STRINGS[9],0);

                row = 0;

                autoCheckBox = new JCheckBox(STRINGS[13]);
                boolean value = parameters.bool_get(STRINGS[8],false);
                autoCheckBox.setSelected(value);

                header.addComponent(autoCheckBox,row,1,1.0,10.0);
                row += 1;

                minValueField = new JTextField(parameters.string_get(STRINGS[1],""));
                maxValueField = new JTextField
                    (parameters.string_get(STRINGS[5],STRINGS[17]));

                header.addSimple(row++,new JLabel(STRINGS[30]),minValueField);
                header.addSimple(row++,new JLabel(STRINGS[28]),maxValueField);

                panel.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(tabs,-2,null,true);
            }

            return tabs;
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
           throw exc;
        }
    }

    public void applyDefaults()
    {
        try
        {
            parameters.bool_put(STRINGS[24],true);
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    protected void storeWidgetValues(boolean notifyOthers)
    {
        try
        {
            if (tabs==null)
            {
                return;
            }

            try
            {
                parameters.double_put(STRINGS[51],sizeSlider.getDoubleValue());

                if (optionCheckBox != null)
                {
                    parameters.bool_put(STRINGS[43],
                        optionCheckBox.isSelected());
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }
            
            try
            {
                if (dualCheckBox != null)
                {
                    parameters.bool_put(STRINGS[40],dualCheckBox.isSelected());
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }
            
            try
            {
                if (dualValueField != null)
                {
                    parameters.double_put(STRINGS[4],
                        Tools_Widget.extractDouble(dualValueField,200.0,1.0,1000.0));
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }

            try
            {
                if (offsetCheckBox != null)
                {
                    parameters.bool_put(STRINGS[54],offsetCheckBox.isSelected());

                    parameters.double_put(STRINGS[29],
                        Tools_Widget.extractDouble(offsetField,100.0,0.0,200000.0));
                    offsetField.setEditable(offsetCheckBox.isSelected());
                    offsetField.setEnabled(offsetCheckBox.isSelected());
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }
            
            try
            {
                parameters.bool_put(STRINGS[18],autoCheckBox.isSelected());

                parameters.double_put(STRINGS[2],
                    Tools_Widget.extractDouble(minValueField,0.0,0.0,1000000.0));

                parameters.double_put(STRINGS[0],
                    Tools_Widget.extractDouble(maxValueField,0.0,0.0,1000000.0));

                autoEnabled = parameters.bool_get(STRINGS[8],false);
                minValue = parameters.double_get(STRINGS[1],0.0);
                maxValue = parameters.double_get(STRINGS[5],1000000.0);

                if (notifyOthers)
                {
                    broadcast(this,STRINGS[36]);
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    @Override
    public String getColumnName()
    {
        try
        {
            return STRINGS[16];
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
            return "";
        }
    }

    /**
     * Interface: ItemListener
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            storeWidgetValues(true);
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    /**
     * Interface: ActionListener
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            final Object source = e.getSource();

            if (pickButton == source)
            {
                broadcast(this,STRINGS[34]);
            }
            else
            {
                storeWidgetValues(true);
            }
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
        }
    }

    protected void work(Ensemble e) throws Exception
    {
        try
        {
            RefractionContext context = RefractionContext.getInstance();
            boolean advanced = context.isAdvanced();

            ensemble = e;

            parameters.bool_get(STRINGS[14],false);

            double sizeValue = parameters.double_get(STRINGS[32],20.0);

            sizeValue = Math.max(sizeValue,0.1);
            sizeValue = Math.min(sizeValue,100.0);
            String pickName = STRINGS[26];

            parameters.bool_get(STRINGS[20],false);

            boolean dualChecked = parameters.bool_get(STRINGS[38],false);
            double dualSpacing = parameters.double_get(STRINGS[3],200.0);
            float initialSize = (float)(0.01f * sizeValue);

            try
            {
                EnsembleHelper.addSamplePick(e,pickName,initialSize,dualChecked,0.0f,(float)dualSpacing);

                if (dualChecked)
                {
                    EnsembleHelper.addPointPick(e,pickName,(float)dualSpacing);
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }
                    
            boolean offsetChecked = parameters.bool_get(STRINGS[21],false);

            // Add the range pick.

            if (offsetChecked)
            {
                double offsetValue = parameters.double_get(STRINGS[10],100.0);
                EnsembleHelper.addRangePick(e,pickName,0.0f,(float)offsetValue);
            }
            try
            {
                e.pickPlotData().addRequiredPick(pickName);

                if (!advanced)
                {
                    e.pickPlotData().add
                        (pickName,Color.red,9,Java2D_PointSymbol.FilledOval);
                }
            }
            catch (Exception exc)
            {
                throw passThrough(exc);
            }

            hasOutputPick = true;
            outputPick = pickName;
        }
        catch (Exception exc)
        {
            ExceptionMonitor.add(exc);
            succeeded = false;
            errorMessage = exc.getMessage();
        }
    }

    // Output interface.

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if (index != 0)
            {
                return false;
            }

            return (ensemble != null);
        }
        catch (Exception exc)
        {
        	try
        	{
        		throw passThrough(exc);
        	}
        	catch (Exception exc2)
        	{
        		throw passThrough(exc2);
        	}
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if (index == 0)
            {
                return STRINGS[49];
            }
        }
        catch (Exception exc)
        {
        	throw passThrough(exc);
        }

        return STRINGS[46];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            if (index == 0)
            {
                return ensemble;
            }
            else
            {
                return null;
            }
        }
        catch (Exception exc)
        {
        	throw passThrough(exc);
        }
    }

    public void reloadEditorWidgetFromParams()
    {
    }

    private static Exception passThrough(Exception exc)
    {
        return exc;
    }
}
