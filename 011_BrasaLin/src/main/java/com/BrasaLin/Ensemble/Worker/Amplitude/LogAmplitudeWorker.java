package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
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

////////////////////////////////////////////////////////////////////////
//// VIRTUAL DEFINES ///////////////////////////////////////////////////
// OUTPUTS
// (0) the processed ensemble
//
// PARAMETERS
// - rate                          : DOUBLE : 12 TO 2000      : 200
// - depth                         : DOUBLE : 0 TO 100        : 10

////////////////////////////////////////////////////////////////////////
//// BODY //////////////////////////////////////////////////////////////

public class LogAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble ensemble = null;
    protected float[] samples = null;
    protected LinearLayoutWidget editorPanel;
    protected SliderWidget rateSlider;
    protected SliderWidget depthSlider;
    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer: while (true)
        {
            int key = 93;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (mode)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0017';
                                pos = -1;
                                break;
                        }
                        key = 29;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 72;
                            break;
                        case 1:
                            mask = 87;
                            break;
                        case 2:
                            mask = 80;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 15;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public LogAmplitudeWorker() 
    {
        try 
        {
            this.displayName = strings[4];
            this.category = strings[5];
            this.description = strings[11];
            this.enabled = true;
            
        } 
        catch (Exception e) 
        { 
            ExceptionMonitor.add(e);
        }
    }
        
    ////////////////////////////////////////////////////////////////////////
    //// EE INFORMATION ////////////////////////////////////////////////////
    @Override public String uniqueID() { return strings[13]; }

    @Override public void handleParameterWidgetChanged(Object representedObject) 
    {
        try
        {
            // called when one of the sliders changes: store the values and broadcast the change
            getParametersFromWidget();
            broadcast(this, strings[6]);   
        }
        catch (Exception e) 
        { 
            ExceptionMonitor.add(e);
        }
    }
        
    @Override
    public void getParametersFromWidget() 
    {
        try
        {
            if (editorPanel == null) return;
                
            //// LOG AMPLITUDE ///////////////////////////
            parameters.double_put(strings[3], depthSlider.getDoubleValue());
            parameters.double_put(strings[9], rateSlider.getDoubleValue());
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override public boolean hasEditorWidget() { return true; }
    @Override public JComponent editorWidget() throws Exception 
    { 
        //// LOG AMPLITUDE ///////////////////////////
        try 
        {
            if (editorPanel == null)
            {
                // Create the editor for this worker
                // Create a vertical widget container to hold the two sliders
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // RATE ////////////////////////////
                double rate = parameters.double_get(strings[10], 200.0);
                rateSlider = new SliderWidget(this, null, strings[1], 0, rate, 12.0, 2000.0);
                rateSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(rateSlider, -1, null, true);

                //// DEPTH ///////////////////////////
                double depth = parameters.double_get(strings[2], 10.0);
                depthSlider = new SliderWidget(this, null, strings[12], 0, depth, 0.0, 100.0);
                depthSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(depthSlider, -1, null, true);

                //// FINISH SETTING UP THE PANEL /////
                editorPanel.addComponent(rateSlider, 0);
                editorPanel.addComponent(depthSlider, 0);
                editorPanel.addStretch(10);
            }

            //// RETURN THE EDITOR PANEL /////////
            return editorPanel;
        } 
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }    
    
    ////////////////////////////////////////////////////////////////////////
    //// INTERIOR WORK /////////////////////////////////////////////////////
    
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        int modeCode = RmsNormalizeWorker.getModeCode();
        try
        {
            ensemble = inputEnsemble;
                        
            //// LOG AMPLITUDE PARAMETERS ////////////////////
            double rate = parameters.double_get(strings[10], 200.0);
            float depth = (float) parameters.double_get(strings[2], 1.0);
            double percentDepth = 0.01 * depth;
            
            //// RATE MUST BE AT LEAST 4 ///////////////
            if (Math.abs(rate) < 4.0)
            {
                succeeded = false;
                errorMessage = strings[8];
                return;
            }
            
            // iterate over every trace
            for(int idx = 0; idx < ensemble.traceCount(); idx++)
            {
                EnsembleTrace eTrace = ensemble.trace(idx);

                if (modeCode == 0) return;
                if (!eTrace.hasData()) continue;

                // get the trace data
                FloatArrayWrapper floatArrayWrapper = eTrace.data();
                if (/**/samples == null) samples = new float[floatArrayWrapper.length()];
                if (/**/samples.length != floatArrayWrapper.length()) samples = new float[floatArrayWrapper.length()];
                floatArrayWrapper.copyToArray(samples);

                int rateInts = (int) (rate / floatArrayWrapper.getSampleInterval());
                renormalizer.applyLogAmp(samples, percentDepth, rateInts);

                // Set back the samples to the trace
                floatArrayWrapper.insertArray(samples, samples.length);
            }

        } 
        catch (Exception e) 
        { 
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    //// OUTPUT INFORMATION ////////////////////////////////////////////////
    
    @Override public int outputCount() { return 1; }
    @Override public boolean outputValid(int index) throws Exception 
    { 
        if (index == 0) return ensemble != null;
        return false;
    }
    @Override public String outputName(int index) throws Exception 
    { 
        if (index == 0) return strings[0];
        return strings[7]; 
    }
    @Override public Ensemble output(int index) throws Exception 
    { 
        if (index == 0) return ensemble;
        return null; 
    }
    
    ////////////////////////////////////////////////////////////////////////
    //// SAVE AND LOAD /////////////////////////////////////////////////////
    @Override public void reloadEditorWidgetFromParams() { }   
}
