package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

////////////////////////////////////////////////////////////////////////
//// VIRTUAL DEFINES ///////////////////////////////////////////////////
// OUTPUTS
// (0) the normalized ensemble
//
// PARAMETERS
// none

////////////////////////////////////////////////////////////////////////
//// BODY //////////////////////////////////////////////////////////////

public class RmsNormalizeWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected Ensemble ensemble = null;
    protected float[] samples = null;

    private static int state = 0;
    private static final String[] strings;

    // decodes the string table
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int pos = -1;
        setState(0);
        outer: while (true)
        {
            int key = 114;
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
                                chunkLength = '\t';
                                pos = -1;
                                break;
                        }
                        key = 68;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 120;
                            break;
                        case 1:
                            mask = 55;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 79;
                            break;
                        case 5:
                            mask = 60;
                            break;
                        default:
                            mask = 32;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public RmsNormalizeWorker()
    {
        try 
        {
            this.displayName = strings[5];
            this.category = strings[1];
            this.description = strings[4];
            this.enabled = true;
            
        } 
        catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    ////////////////////////////////////////////////////////////////////////
    //// EE INFORMATION ////////////////////////////////////////////////////
    @Override public String uniqueID() { return strings[3]; }
    
    @Override public void handleParameterWidgetChanged(Object representedObject) { }
    @Override public void getParametersFromWidget() { }
    @Override public boolean hasEditorWidget() { return false; }
    @Override public JComponent editorWidget() throws Exception { return null; }
    
    ////////////////////////////////////////////////////////////////////////
    //// INTERIOR WORK /////////////////////////////////////////////////////
    
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        int currentState = getState();
        try
        {
            ensemble = inputEnsemble;

            //// RMS NORMALIZE //////////////////////////////

            //// PERFORM RMS NORMALIZE ///////////////////////

            // iterate over every trace
            for(int idx = 0; idx < ensemble.traceCount(); idx++)
            {
                EnsembleTrace eTrace = ensemble.trace(idx);

                if (currentState != 0) return;
                if (!eTrace.hasData()) continue;
                
                // get the trace data
                FloatArrayWrapper floatArrayWrapper = eTrace.data();
                if (/**/samples == null) samples = new float[floatArrayWrapper.length()];
                if (/**/samples.length != floatArrayWrapper.length()) samples = new float[floatArrayWrapper.length()];
                floatArrayWrapper.copyToArray(samples);

                renormalizer.rms(samples);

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
    @Override public boolean outputValid(int index) throws Exception {
        if (index == 0) {
            return ensemble != null;
        }
        return false;
    }
    @Override public String outputName(int index) throws Exception {
        if (index == 0) {
            return strings[0];
        }
        return strings[2];
    }
    @Override public Ensemble output(int index) throws Exception {
        if (index == 0) {
            return ensemble;
        }
        return null;
    }
    
    ////////////////////////////////////////////////////////////////////////
    //// SAVE AND LOAD /////////////////////////////////////////////////////
    
    @Override public void reloadEditorWidgetFromParams() { }  

    public static void setState(int state) {
        RmsNormalizeWorker.state = state;
    }

    public static int getModeCode() {
        if (getState() == 0) {
            return 46;
        }
        return 0;
    }

    public static int getState() {
        return state;
    }
}
