package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SequenceSettingsWidget extends LinearLayoutWidget implements ActionListener
,GenericObjectListener.Listener
{
    protected GenericObjectListener objectListener=new GenericObjectListener();
    public GenericObjectListener getObjectListener(){return objectListener;}

    protected JTextField thresholdField=new JTextField("");
    protected JTextField scaleField=new JTextField("");
    protected ComboStringListWrapper primaryCombo=new ComboStringListWrapper(lookupStrings[3]);
    protected ComboStringListWrapper targetCombo=new ComboStringListWrapper(lookupStrings[16]);
    protected JButton actionButton=new JButton(lookupStrings[15]);
    protected JCheckBox enabledCheckBox;
    protected ParameterTree parameters;

    public SequenceSettingsWidget(int idIn,String label,ParameterTree parametersIn)
    {super(LinearLayoutWidget.Direction.Vertical,idIn,label);
    int flag=EnsembleFlags.primary();
    try{
        RefractionModel refractor=RefractionModel.getInstance();
        parameters=parametersIn;
        enabledCheckBox=new JCheckBox(lookupStrings[10]);
        addComponent(enabledCheckBox,0);
        GridLayoutWidget grid=createGridLayoutWidget(idIn,0);
        {int gri=0;
            grid.addSimple(gri++,new JLabel(lookupStrings[14]),primaryCombo);
            grid.addSimple(gri++,new JLabel(lookupStrings[5]),targetCombo);
            grid.addSimple(gri++,new JLabel(lookupStrings[20]),thresholdField);
            grid.addSimple(gri++,new JLabel(lookupStrings[0]),scaleField);
            grid.addSimple(gri++,new JLabel(" "),actionButton);
        }
        Tools_FontChanger.changeSizeOfFont(this,-2,null,true);

        primaryCombo.listener().addListener(this);
        targetCombo.listener().addListener(this);
        thresholdField.addActionListener(this);
        scaleField.addActionListener(this);
        enabledCheckBox.addActionListener(this);

        {ArrayList<String> primary=new ArrayList<>();
            primary.add(lookupStrings[11]);
            primary.add(lookupStrings[7]);
            primary.add(lookupStrings[24]);
            primaryCombo.setStringArray(primary);
            primaryCombo.setPreferredSelected(parameters.string_get(lookupStrings[8],lookupStrings[1]));}
        {
            String selected=primaryCombo.getSelectedString();
            ArrayList<String> target;
            if(selected.equalsIgnoreCase(lookupStrings[24])){
                target=refractor.getTracer().traceTable().columns();
                if(flag == 0)
                    target=refractor.getColumnSource().columnsFor(selected);
            }else
                target=refractor.getColumnSource().columnsFor(selected);
            targetCombo.setStringArray(target);
            targetCombo.setPreferredSelected(parameters.string_get(lookupStrings[17],lookupStrings[21]));
            thresholdField.setText(parameters.string_get(lookupStrings[6],""));
            scaleField.setText(parameters.string_get(lookupStrings[22],lookupStrings[2]));
            enabledCheckBox.setSelected(parameters.bool_get(lookupStrings[23],false));
        }}catch(Exception e){ExceptionMonitor.add(e);}
    }

    public void setCheckBoxSelected(boolean val)
    {try{
        enabledCheckBox.setSelected(val);
        parameters.bool_put(lookupStrings[18], enabledCheckBox.isSelected());
    }catch(Exception e){ExceptionMonitor.add(e);}}

    public void saveParameters()
    {try{
        parameters.string_put(lookupStrings[12], primaryCombo.getSelectedString());
        parameters.string_put(lookupStrings[13], targetCombo.getSelectedString());
        parameters.double_put(lookupStrings[9], Tools_Widget.extractDouble(thresholdField, 0.0,-1e20,1e20));
        parameters.double_put(lookupStrings[19],Tools_Widget.extractDouble(scaleField,0.0,-1e20,1e20));
        parameters.bool_put(lookupStrings[18], enabledCheckBox.isSelected());
    }catch(Exception e){ExceptionMonitor.add(e);}}

    protected void applyChanges()
    {try{
        saveParameters();
        objectListener.broadcast(this,null);
    }catch(Exception e){ExceptionMonitor.add(e);}}

    public void actionPerformed(ActionEvent e)
    {try{
        applyChanges();
    }catch(Exception ex){ExceptionMonitor.add(ex);}}

    public void handleGenericObjectListener(Object sender,Object param)
    {int flag=EnsembleFlags.secondary();
    try{
        RefractionModel refractor=RefractionModel.getInstance();
        if(sender == primaryCombo){
            String selected=primaryCombo.getSelectedString();
            ArrayList<String> target;
            if(selected.equalsIgnoreCase(lookupStrings[4])){
                target=refractor.getTracer().traceTable().columns();
                if(flag != 0)
                    target=refractor.getColumnSource().columnsFor(selected);
            }else
                target=refractor.getColumnSource().columnsFor(selected);

            targetCombo.setStringArray(target);
        }
        applyChanges();
    }catch(Exception e){ExceptionMonitor.add(e);}}
    private static final String[] lookupStrings;

    // decodes the packed lookup strings, two blocks with their own keys
    static
    {
        String[] strings = new String[25];
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\b';
        int index = -1;
        int key = 75;
        boolean lastBlock = false;
        for (;;)
        {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 41;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 30;
                        break;
                    default:
                        mask = 75;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastBlock)
                break;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0002';
            index = -1;
            key = 64;
            lastBlock = true;
        }
        lookupStrings = strings;
    }
}
