package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioButtonGroup;

import javax.swing.JComponent;

public class AgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener
{
    //Data
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble inputEnsemble = null;
    protected float[] sampleBuffer = null;

    //Gui
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget windowSlider;
    protected SliderWidget scaleSlider;
    protected RadioButtonGroup radioGroup;

    private static final String[] STRINGS;

    // Decodes the packed string table: two packed blocks, each a run of length-prefixed chunks
    static
    {
        String[] strings = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0016';
        int pos = -1;
        int key = 115;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            strings[count++] = decode(chunk, key);
            if ((pos += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondBlock) break;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0006';
            pos = -1;
            key = 110;
            secondBlock = true;
        }
        STRINGS = strings;
    }

    private static String decode(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 7)
            {
                case 0: mask = 111; break;
                case 1: mask = 103; break;
                case 2: mask = 40; break;
                case 3: mask = 25; break;
                case 4: mask = 13; break;
                case 5: mask = 48; break;
                default: mask = 116; break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

            //------------------
            // Constructor
            //------------------
    public AgcWorker()
    {
        try{
            category = STRINGS[16];
            title = STRINGS[0];
            description = STRINGS[17];
            configurable = true;
            parameters.double_put(STRINGS[12], 400.0);
            parameters.double_put(STRINGS[7], 0.0);

            double Wind = parameters.double_get(STRINGS[12], 200.0);
            float Sca = (float) parameters.double_get(STRINGS[7], 0.0);
        } catch(Exception E){ExceptionMonitor.add(E);}
    }

    public String uniqueID()
    {
        return STRINGS[8];
    }

    public void setWindow(double W)
    {
        try{
            W = Math.max(20.0f,W); //Minimum window length
            parameters.double_put(STRINGS[12],W);
        } catch(Exception E){ExceptionMonitor.add(E);}
    }

    public void handleParameterWidgetChanged(Object sender)
    {
        try{
            getParametersFromWidget();
            broadcast(this, STRINGS[2]);
        } catch(Exception E){ExceptionMonitor.add(E);}
    }

    public boolean hasEditorWidget()
    {
        return true;
    }

    public void handleGenericObjectListener(Object sender, Object key)
    {
        try{
            getParametersFromWidget();
            broadcast(this,STRINGS[13]);
        } catch(Exception E){ExceptionMonitor.add(E);}
    }

    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double DV = parameters.double_get(STRINGS[19], 200.0f);
                windowSlider = new SliderWidget(this, null, STRINGS[5], 0, DV, 12.0f, 2000.0f);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                double V = parameters.double_get(STRINGS[10], 0.0f);
                scaleSlider = new SliderWidget(this, null, STRINGS[11], 0, V, 0.0f, 100.0f);
                scaleSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(scaleSlider, -1, null, true);

                radioGroup = new RadioButtonGroup(LinearLayoutWidget.Direction.Vertical, STRINGS[4],
                        STRINGS[9],
                        STRINGS[14]);

                int I = parameters.int_get(STRINGS[18], 0);
                if (I == 0) radioGroup.setSelectedIndex(0);
                else radioGroup.setSelectedIndex(1);
                radioGroup.getListener().addListener(this);

                editorLayout.addComponent(windowSlider, 0);
                editorLayout.addComponent(scaleSlider, 0);
                editorLayout.addComponent(radioGroup, 0);
                editorLayout.addStretch(10);
            }
            return editorLayout;
        }   catch (Exception E){ ExceptionMonitor.add(E);  throw E;  }
    }

    public void getParametersFromWidget()
    {
        try{
            if (editorLayout == null) return;
            parameters.double_put(STRINGS[7], scaleSlider.getDoubleValue() );
            parameters.double_put(STRINGS[12],windowSlider.getDoubleValue() );
            parameters.int_put(STRINGS[15],radioGroup.getSelectedIndex() );
        }   catch (Exception E){ ExceptionMonitor.add(E); }
    }

    public void reloadEditorWidgetFromParams(){  /* do nothing */  }
protected void work(Ensemble I) throws Exception
{
    try {
        inputEnsemble = I;  //just for getter...
        EnsembleTrace T;
        double dw = parameters.double_get(STRINGS[12], 200.0);
        float dS = (float) parameters.double_get(STRINGS[7], 0.0);

        if (Math.abs(dw)<4)  //window too short
        {
            success = false;
            errorMessage = STRINGS[1];
            return;
        }

        int I2 = parameters.int_get(STRINGS[15],0);//0=center

        ArrayRenormalization.AgcMethod AA = ArrayRenormalization.AgcMethod.Center;
        if (I2==1)
            AA=ArrayRenormalization.AgcMethod.Bottom;

        for (int i = 0; i < I.traceCount(); i++)
        {
            T = I.trace(i);

            if (T.hasData())
            {
                FloatArrayWrapper DW = T.data();
                if (sampleBuffer == null) sampleBuffer = new float[DW.length()];
                if (sampleBuffer.length != DW.length()) sampleBuffer = new float[DW.length()];

                DW.copyToArray(sampleBuffer);

                //Convert the window into samples
                double intervalMs = DW.getSampleInterval();
                int wind = (int) ((dw/intervalMs));
                renormalizer.applyAGC(sampleBuffer, dS, wind, AA);
                DW.insertArray(sampleBuffer, sampleBuffer.length);
            }
        }
    } catch(Exception E){ ExceptionMonitor.add(E); success=false;  errorMessage= E.getMessage(); }
}
    //Outputs
    public int outputCount(){ return 1;}
    public boolean outputValid(int channel) throws Exception
    {
        if (channel != 0) return false;
        return (inputEnsemble != null);
    }
    public String outputName(int channel) throws Exception
    {
        if (channel == 0) return STRINGS[3];
        return STRINGS[6];
    }
    public Ensemble output(int channel) throws Exception
    {
        // Here, the output is only the ensemble...
        if (channel == 0) return inputEnsemble;
        return null;
    }
}
