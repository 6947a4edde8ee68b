package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

//Trace amplitude power curve worker...  non-Drawing

public class PowerCurveWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    //Data
    protected Ensemble inputEnsemble = null;
    protected float[] sampleBuffer = null;

    //Gui
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget exponentSlider;

    private static final String[] STRINGS;

    // Decodes the packed string table: two packed blocks, each a run of length-prefixed chunks
    static
    {
        String[] strings = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 5;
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
            chunkLength = '\u0005';
            pos = -1;
            key = 104;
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
                case 0: mask = 40; break;
                case 1: mask = 29; break;
                case 2: mask = 91; break;
                case 3: mask = 104; break;
                case 4: mask = 7; break;
                case 5: mask = 43; break;
                default: mask = 108; break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // Constructor
    public PowerCurveWorker()
    {
        try {
            category = STRINGS[4];
            title = STRINGS[6];
            description = STRINGS[1];
            configurable = true;
        } catch (Exception E) {
            ExceptionMonitor.add(E);
        }
    }

    public String uniqueID()
    {
        return STRINGS[3];
    }

    public void setExponent(double W)
    {
        try {
            W = Math.max(0.1, W);
            parameters.double_put(STRINGS[5], W);
        } catch (Exception E) {
            ExceptionMonitor.add(E);
        }
    }

    public void handleParameterWidgetChanged(Object sender)
    {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[2]);
        } catch (Exception E) {
            ExceptionMonitor.add(E);
        }
    }

    public boolean hasEditorWidget()
    {
        return true;
    }

    public JComponent editorWidget() throws Exception
    {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double V = parameters.double_get(STRINGS[5], 1.0f);
                exponentSlider = new SliderWidget(this, null, STRINGS[5], 0, V, 0.1, 10.0f);
                exponentSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(exponentSlider, -1, null, true);

                editorLayout.addComponent(exponentSlider, 0);
                editorLayout.addStretch(10);
            }

            return editorLayout;
        } catch (Exception E) {
            ExceptionMonitor.add(E);
            throw E;
        }
    }

    public void getParametersFromWidget()
    {
        try {
            if (editorLayout == null) return;
            parameters.double_put(STRINGS[5], exponentSlider.getDoubleValue() );
        } catch (Exception E) {
            ExceptionMonitor.add(E);
        }
    }

    public void reloadEditorWidgetFromParams(){}

    protected void work(Ensemble I) throws Exception
    {
        try {
            inputEnsemble = I;  //just for getter...
            EnsembleTrace T;
            double dS = parameters.double_get(STRINGS[8], 1.0f);

            for (int i = 0; i < I.traceCount(); i++) {
                T = I.trace(i);

                if (T.hasData()) {

                    FloatArrayWrapper DW = T.data();
                    if (sampleBuffer == null) sampleBuffer = new float[DW.length()];
                    if (sampleBuffer.length != DW.length()) sampleBuffer = new float[DW.length()];

                    DW.copyToArray(sampleBuffer);

                    // Raise the magnitude to the exponent, keeping the sign
                    for (int j = 0; j < sampleBuffer.length; j++) {
                        float F = sampleBuffer[j];

                        if (F > 0f) F = (float) Math.exp(dS * Math.log(F));
                        if (F < 0f) {
                            F = 0f - (float) Math.exp(dS * Math.log(0f - F));
                        }
                        sampleBuffer[j] = F;
                    }

                    DW.insertArray(sampleBuffer, sampleBuffer.length);
                }
            }
        } catch(Exception E){ ExceptionMonitor.add(E); success=false;  errorMessage= E.getMessage(); }
    }

    //Outputs
    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int channel) throws Exception
    {
        if (channel != 0) return false;
        return (inputEnsemble != null);
    }

    public String outputName(int channel) throws Exception
    {
        if (channel == 0) return STRINGS[0];
        return STRINGS[7];
    }

    public Ensemble output(int channel) throws Exception
    {
        // Here, the output is only the ensemble...
        if (channel == 0) return inputEnsemble;
        return null;
    }
}
