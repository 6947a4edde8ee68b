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
// (0) the clipped ensemble
//
// PARAMETERS
// - gain                          : DOUBLE : 1 TO 10         : 3

////////////////////////////////////////////////////////////////////////
//// BODY //////////////////////////////////////////////////////////////

public class AmplitudeClipper extends EnsembleWorker_Base implements IParameterWidgetListener
{
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble ensemble = null;
    protected float[] samples = null;
    protected LinearLayoutWidget editorPanel;
    protected SliderWidget gainSlider;
    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer: while (true)
        {
            int key = 76;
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
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                pos = -1;
                                break;
                        }
                        key = 47;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 74;
                            break;
                        case 2:
                            mask = 106;
                            break;
                        case 3:
                            mask = 94;
                            break;
                        case 4:
                            mask = 91;
                            break;
                        case 5:
                            mask = 97;
                            break;
                        default:
                            mask = 77;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
    
    public AmplitudeClipper() 
    {
        try 
        {
            this.displayName = strings[0];
            this.category = strings[6];
            this.description = strings[8];
            this.enabled = true;
            
        } 
        catch (Exception e) 
        { 
            ExceptionMonitor.add(e);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    //// EE INFORMATION ////////////////////////////////////////////////////
    @Override public String uniqueID() { return strings[2]; }
    
    public void setGain(double gain)
    {
        try 
        {
            gain = Math.max(1.0, gain);  // never allow a gain of less than 1
            parameters.double_put(strings[4], gain);
        } 
        catch (Exception e) 
        { 
            ExceptionMonitor.add(e);
        }
    }
    
    @Override public void handleParameterWidgetChanged(Object representedObject) 
    {
        try
        {
            // called when the slider changes: store the value and broadcast the change
            getParametersFromWidget();
            broadcast(this, strings[3]);   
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
                
            //// AMPLITUDE CLIPPER ///////////////////////
            parameters.double_put(strings[7], gainSlider.getDoubleValue());
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override public boolean hasEditorWidget() { return true; }
    @Override public JComponent editorWidget() throws Exception 
    { 
        //// AMPLITUDE CLIPPER ///////////////////////
        try 
        {
            if (editorPanel == null)
            {
                // Create the editor for this worker
                // Create a vertical widget container to hold the slider
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                //// DEPTH OF CLIPPING ///////////////
                double gain = parameters.double_get(strings[4], 3.0);
                gainSlider = new SliderWidget(this, null, strings[4], 0, gain, 1.0, 10.0);
                gainSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);

                //// FINISH SETTING UP THE PANEL /////
                editorPanel.addComponent(gainSlider, 0);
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
        int state = RmsNormalizeWorker.getState();
        try
        {
            ensemble = inputEnsemble;
            
            //// AMPLITUDE CROP //////////////////////////////
            double gain = parameters.double_get(strings[4], 3.0);
            
            //// PERFORM AMPLITUDE CROP //////////////////////

            // iterate over every trace
            for(int idx = 0; idx < ensemble.traceCount(); idx++)
            {
                EnsembleTrace eTrace = ensemble.trace(idx);

                if (state != 0) return;
                if (!eTrace.hasData()) continue;

                // get the trace data
                FloatArrayWrapper floatArrayWrapper = eTrace.data();
                if (/**/samples == null) samples = new float[floatArrayWrapper.length()];
                if (/**/samples.length != floatArrayWrapper.length()) samples = new float[floatArrayWrapper.length()];
                floatArrayWrapper.copyToArray(samples);

                //// GET THE MEAN VALUE OF SAMPLE SETS /////////////
                //// FIND SCALE ON FINAL SAMPLES ///////////////////
                double mean = 0.0;
                for(int sSpl = 0; sSpl < samples.length; sSpl++)
                {
                    mean += Math.abs(samples[sSpl]);
                }
                mean /= 0.01+samples.length;
                double maxVal = mean * gain;
                double minVal = 0.0 - (mean * gain);
                
                // now, iterate over the samples, capping them at maxVal and minVal
                for(int sSpl = 0; sSpl < samples.length; sSpl++)
                {
                    if (samples[sSpl] > (float) maxVal) samples[sSpl] = (float) maxVal;
                    if (samples[sSpl] < (float) minVal) samples[sSpl] = (float) minVal;
                }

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
        if (index == 0) return strings[1];
        return strings[5]; 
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
