package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
    //**********************************************************************************************************
    static
    {
        // Decodes the packed string table.
        String[] strings = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 15;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0: mask = 114; break;
                    case 1: mask = 30; break;
                    case 2: mask = 106; break;
                    case 3: mask = 48; break;
                    case 4: mask = 32; break;
                    case 5: mask = 41; break;
                    default: mask = 10; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) break;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0017';
            position = -1;
            key = 39;
            secondPart = true;
        }
        lookupTable = strings;
    }

    private static final String[] lookupTable;
    //**********************************************************************************************************

    protected Ensemble filteredEnsemble = null;
    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget azimuthSlider, elevationSlider;
    protected JCheckBox enabledCheckBox;
    protected AzimuthSelector azimuthSelector = new AzimuthSelector();

    public AzimuthFilterWorker()
    {
        try
        {
            title = lookupTable[13];
            description = lookupTable[0];
            group = lookupTable[9];
            showInList = true;
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    public String uniqueID() {return lookupTable[12];}

    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    protected void saveParameters(boolean doBroadcast)
    {
        try
        {
            parameters.double_put(lookupTable[7], azimuthSlider.getDoubleValue());
            parameters.double_put(lookupTable[8], elevationSlider.getDoubleValue());
            parameters.bool_put(lookupTable[10], enabledCheckBox.isSelected());

            if (doBroadcast)
                broadcast(this,lookupTable[6]);
        }
        catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    public void handleGenericObjectListener(Object sender, Object payload) { }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    public void getParametersFromWidget()
    {
        try
        {
            if (layoutWidget==null) return;
            saveParameters(false);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    public boolean hasEditorWidget(){return true;}
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (layoutWidget==null)
            {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double azimuth = parameters.double_get(lookupTable[7],0.0);
                double elevation = parameters.double_get(lookupTable[8],45.0);
                boolean isEnabled = parameters.bool_get(lookupTable[10],true);

                azimuthSlider = new SliderWidget(this, null, lookupTable[14], 0,azimuth,0.0,360.0);
                azimuthSlider.setRangeLocked(false);

                enabledCheckBox = new JCheckBox(lookupTable[11]);
                enabledCheckBox.addActionListener(this);
                enabledCheckBox.setSelected(isEnabled);

                elevationSlider = new SliderWidget(this, null, lookupTable[1], 0,elevation,0.0,180.0);
                elevationSlider.setRangeLocked(true);

                layoutWidget.addComponent(azimuthSlider, 0);
                layoutWidget.addComponent(enabledCheckBox, 0);
                layoutWidget.addComponent(elevationSlider, 0);
                layoutWidget.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(layoutWidget,-2,null,true);
            }
            return layoutWidget;
        }
        catch (Exception ex){ExceptionMonitor.add(ex); throw ex;}
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            filteredEnsemble = ensemble.clone();

            double azimuthMin = Math.PI*parameters.double_get(lookupTable[5],0.0)/180;
            double azimuthMax = Math.PI*parameters.double_get(lookupTable[4],45.0)/180;
            boolean isEnabled = parameters.bool_get(lookupTable[15],true);

            azimuthSelector.setLimits(azimuthMin,azimuthMax,isEnabled);
            filteredEnsemble.filterAzimuth(azimuthSelector);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {return 1;}
    public boolean outputValid(int index) throws Exception
    {
        try {if (index!=0) return false;return filteredEnsemble!=null;}
        catch (Exception ex) {throw wrapException(ex);}
    }
    public String outputName(int index) throws Exception
    {
        try {if (index==0) return lookupTable[3];}catch (Exception ex) {throw wrapException(ex);}
        return lookupTable[2];
    }
    public Ensemble output(int index) throws Exception
    {
        try {if (index==0) return filteredEnsemble;return null;}catch (Exception ex) {throw wrapException(ex);}
    }
    public void reloadEditorWidgetFromParams() { }

    private static Exception wrapException(Exception ex) {return ex;}
}
