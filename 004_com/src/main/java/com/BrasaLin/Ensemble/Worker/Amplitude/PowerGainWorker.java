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

public class PowerGainWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{


    protected Ensemble ensemble = null;
    protected float[] sampleBuffer = null;
    private static final String[] STRINGS;

    //decodes the packed text table
    static
    {
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '%';
        int pos = -1;
        outer: while (true) {
            int seed = 18;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int unusedStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int key = seed;
                int k = 0;
                while (true) {
                    int remaining = charCount;
                    char[] unusedBuffer = buffer;
                    int unusedKey = key;
                    charCount = remaining;
                    if (remaining <= k) {
                        String value = new String(buffer).intern();
                        int unusedCount = charCount;
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0007';
                                pos = -1;
                                break;
                        }
                        seed = 68;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    char[] target = buffer;
                    int targetKey = key;
                    int index = k;
                    char original = target[index];
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 37;
                            break;
                        case 1:
                            mask = 112;
                            break;
                        case 2:
                            mask = 24;
                            break;
                        case 3:
                            mask = 13;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 52;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    target[index] = (char) (original ^ (targetKey ^ mask));
                    k++;
                }
            }
        }
    }

    public PowerGainWorker()
    {        
        try {
            this.m_recipeName = STRINGS[3];
            this.m_recipeGroup = STRINGS[0];
            this.m_recipeDescription = STRINGS[6];
            this.m_showInRecipeEditor = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[1];
    }

    
    
	
	public void setExponent(double len)
	{
	    try {
	         len = Math.max(0.1,len);
	         this.m_params.double_put(STRINGS[8], len);
	         
        } 
	    catch (Exception ex) 
	    {
            ExceptionMonitor.add(ex);
        }
	}
	
	
    
	@Override
    public void handleParameterWidgetChanged(Object widget)
    {
        try {
             getParametersFromWidget();
             this.broadcast(this, STRINGS[5]);
        } 
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

	@Override
    public boolean hasEditorWidget() 
	{
        return true;
    }
    
	protected LinearLayoutWidget layout;
	protected SliderWidget exponentSlider;

	@Override
    public JComponent editorWidget() throws Exception
    {
        try {
            if(layout == null)
            {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                
                double e = this.m_params.double_get(STRINGS[2],1.0);
                exponentSlider = new SliderWidget(this,null,STRINGS[8],0,e,0.1,10.0);
                exponentSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(exponentSlider, -1, null, true);
                
               
                layout.addComponent(exponentSlider, 0);
                
                layout.addStretch(10);
            }
            
            return layout;
        } 
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        
    }

	@Override
    public void reloadEditorWidgetFromParams() 
	{
    }
	
	
	@Override
    public void getParametersFromWidget()
    {
        try {
             if(layout == null)
                 return;
             
             this.m_params.double_put(STRINGS[8], exponentSlider.getDoubleValue());
        } 
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }
    
    protected void work(Ensemble input) throws Exception
    {
        String[] gateState = WorkerGate.currentState();
        FloatArrayWrapper inBuffer;
        try 
        {
             ensemble = input;
             
             
             double exponent = this.m_params.double_get(STRINGS[8],1.0);
             
             
             //work, gain each trace separately
             for(int j=0;j<input.traceCount();j++)
             {
                 EnsembleTrace trace = input.trace(j);
                 if(gateState != null)
                     return;
                 if(trace.hasData())
                 {
                     inBuffer = trace.data();

                     //size in?
                     if(sampleBuffer==null)
                         sampleBuffer = new float[inBuffer.length()];
                     
                     if(sampleBuffer.length != inBuffer.length())
                         sampleBuffer = new float[inBuffer.length()];
                     
                     //apply gain
                     inBuffer.copyToArray(sampleBuffer);
                     for(int i=0;i<this.sampleBuffer.length;i++)
                     {
                         float v = this.sampleBuffer[i];
                         //the logs here require positive, so we need to deal with that
                         if(v>0)
                         {
                             //simple power
                             v = (float)(Math.exp(exponent*Math.log(v)));
                         }
                         //same for negatives, but save sign
                         if(v<0)
                         {
                             float absVal = 0 - v;
                             float coVal = (float)(Math.exp(exponent*Math.log(absVal)));
                             v = 0-coVal;
                         }
                         this.sampleBuffer[i] = v;
                     }
                     
                     //put the data back
                     inBuffer.insertArray(sampleBuffer, sampleBuffer.length);
                     inBuffer = null;   
                 }
             }
        } 
        catch (Exception ex) 
        {
             ExceptionMonitor.add(ex);
             this.m_workSucceeded = false;
             this.m_workError = ex.getMessage();
        }
    }

    @Override
    public int outputCount()
    {
    	return 1;
    }

    @Override
    public boolean outputValid(int i) throws Exception 
    {
    	try{
    		if(i!=0)
    		   return false;   
    		return ensemble!=null;
    	}
    	catch(Exception e)
    	{
            throw e;
    	}
    }

    @Override
    public String outputName(int i) throws Exception 
    {
    	try{
    		if(i==0)
    		    return STRINGS[7];
    	}
    	catch(Exception e)
    	{
    	     throw e;
    	}
    	return STRINGS[4];
    }

    @Override
    public Ensemble output(int i) throws Exception
    {
    	try
    	{
    		if(i==0)
    		    return this.ensemble;
    	}
    	catch(Exception e)
    	{
            throw e;
    	}
    	return null;
    }
	
}
