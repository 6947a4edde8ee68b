/*
 * Applies automatic gain control to every trace of an ensemble, as a recipe worker with a Swing
 * editor. Slider and mode-selector changes call back into this class, which copies the widget
 * values into m_params through getParametersFromWidget and then broadcasts a notice. work reads
 * the window length, gain and mode from m_params and turns the window into a sample count for each
 * trace. It copies each trace into a reused scratch buffer, runs ArrayRenormalization.applyAGC on
 * it and writes the result back in place. The same ensemble object is then exposed as the worker's
 * single output.
 */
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
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import javax.swing.JComponent;

public class AgcAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener,GenericObjectListener.Listener
{

    /**
     * Does the actual AGC arithmetic; one instance is reused for every trace and every run.
     */
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    /**
     * Last ensemble passed to work; it is both the in-place target and the only output, and stays
     * null until work runs.
     */
    protected Ensemble ensemble = null;
    /**
     * Scratch copy of one trace's samples, kept between traces and runs and reallocated only when
     * the trace length changes.
     */
    protected float[] sampleBuffer = null;
    /**
     * Table of parameter keys, labels, messages and identifiers, filled once by the static
     * initializer and read only by index.
     */
    private static final String[] STRINGS;

    //decodes the packed text table
    static
    {
        // Text is consumed in chunks, each preceded by a length character; each chunk's characters
        // are XORed with the current seed combined with a mask chosen by position modulo 7. The
        // results are interned and stored in order. A first pass uses one seed, then the loop
        // restarts on a second packed text with another seed, and the table is published when that
        // pass ends.
        String[] decoded = new String[20];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\t';
        int pos = -1;
        outer: while (true) {
            int seed = 68;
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
                                packedLength = ""
                                        .length();
                                chunkLength = '%';
                                pos = -1;
                                break;
                        }
                        seed = 88;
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
                            mask = 91;
                            break;
                        case 1:
                            mask = 61;
                            break;
                        case 2:
                            mask = 71;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        case 4:
                            mask = 60;
                            break;
                        case 5:
                            mask = 24;
                            break;
                        default:
                            mask = 25;
                            break;
                    }
                    target[index] = (char) (original ^ (targetKey ^ mask));
                    k++;
                }
            }
        }
    }


    public AgcAmplitudeWorker()
    {
        try {
            this.m_recipeName = STRINGS[2];
            this.m_recipeGroup = STRINGS[12];
            this.m_recipeDescription = STRINGS[10];
            this.m_showInRecipeEditor = true;
            // Seeds the default window length of 400 and a gain of 0, so a fresh worker runs with
            // these values even if the editor is never opened.
            this.m_params.double_put(STRINGS[16],400.0);
            this.m_params.double_put(STRINGS[8],0.0);
            double len = this.m_params.double_get(STRINGS[16],200.0);
            float amnt = (float)this.m_params.double_get(STRINGS[8],0.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[7];
    }

    
    
	
	/**
	 * Clamps short windows up to 20 before storing them, so a request of 5 is stored as 20.
	 */
	public void setWindowLength(double len)
	{
	    try {
	         len = Math.max(20.0,len);
	         this.m_params.double_put(STRINGS[3], len);
	         
        } 
	    catch (Exception ex) 
	    {
            ExceptionMonitor.add(ex);
        }
	}
	
	
    
	/**
	 * Runs on every slider move: the parameters are refreshed from all three widgets first, so the
	 * broadcast always follows up-to-date values.
	 */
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
	protected SliderWidget windowSlider;
	protected SliderWidget gainSlider;
	/**
	 * These widgets are created together on the first editorWidget call; until then they are null.
	 */
	protected ModeSelectorWidget modeSelector;
    
	//called by the mode selector
    @Override
    public void handleGenericObjectListener(Object sender,Object message)
    {
        try
        {
            getParametersFromWidget();
            // Selection changes take the same refresh path as slider changes, but broadcast a
            // different notice.
            this.broadcast(this, STRINGS[6]);
        } 
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

	
	@Override
    public JComponent editorWidget() throws Exception
    {
        // A non-null gate state forces the mode selector to index 1 when no mode is stored.
        String[] gateState = WorkerGate.currentState();
        try {
            // The editor is built only once and cached, so later calls return the same component
            // along with whatever values the user left on it.
            if(layout == null)
            {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                
                double len = this.m_params.double_get(STRINGS[16],200.0);
                // Window slider spans 12 to 2000 and starts from the stored length, defaulting to
                // 200; the range is left unlocked.
                windowSlider = new SliderWidget(this,null,STRINGS[11],0,len,12.0,2000.0);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);
                
                double amnt = this.m_params.double_get(STRINGS[0],0.0);
                // Gain slider spans 0 to 100 and starts from the stored gain, defaulting to 0.
                gainSlider = new SliderWidget(this,null,STRINGS[9],0,amnt,0.0,100.0);
                gainSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);
                
                modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Vertical,STRINGS[4],STRINGS[18],STRINGS[17]);
                // A stored mode of 0 selects index 0, and any other value selects index 1.
                int amntm = m_params.int_get(STRINGS[14], 0);
                if(amntm == 0)
                {
                    modeSelector.setSelectedIndex(0);
                    if(gateState != null)
                        modeSelector.setSelectedIndex(1);
                }
                else
                    modeSelector.setSelectedIndex(1);
                // Registering here routes selection changes to handleGenericObjectListener.
                modeSelector.getSelectionNotifier().addListener(this);
               
                layout.addComponent(windowSlider, 0);
                layout.addComponent(gainSlider, 0);
                layout.addComponent(modeSelector, 0);
                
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
             // The widgets exist only after editorWidget has run, so without this check the reads
             // below would dereference null sliders.
             if(layout == null)
                 return;
             
             m_params.double_put(STRINGS[8], gainSlider.getDoubleValue());
             m_params.double_put(STRINGS[16], windowSlider.getDoubleValue());
             m_params.int_put(STRINGS[1], modeSelector.getSelectedIndex());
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
             
             // Parameters are read again on every run, so edits made between runs take effect on
             // the next call.
             double len = this.m_params.double_get(STRINGS[16],200.0);
             float amnt = (float)this.m_params.double_get(STRINGS[8],0.0);
             
             // Windows shorter than 4 in absolute value are rejected with an error, and no trace
             // is touched.
             if(Math.abs(len) < 4.0)
             {
                 this.m_workSucceeded = false;
                 this.m_workError = STRINGS[15];
                 return;
             }
             
             
             // Mode 1 selects the Bottom AGC method, and every other stored value falls back to
             // Center.
             ArrayRenormalization.AgcMethod method = ArrayRenormalization.AgcMethod.Center;
             int mode = m_params.int_get(STRINGS[1], 0);
             if(mode==1)
                 method = ArrayRenormalization.AgcMethod.Bottom;
             
             //work, gain each trace separately
             for(int j=0;j<input.traceCount();j++)
             {
                 EnsembleTrace trace = input.trace(j);
                 // A non-null gate state ends the run before any trace data is read, while
                 // ensemble is already set as the output.
                 if(gateState != null)
                     return;
                 // Traces without data are skipped and passed through unchanged.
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
                     // Converts the window from sample-interval units into samples, with the
                     // fraction truncated: a window of 400 with an interval of 2 gives 200
                     // samples, and an interval of 3 gives 133.
                     int nSamp = (int)(len / inBuffer.getSampleInterval());
                     // The scratch copy is gained here and written back into the trace below, so
                     // the input ensemble itself ends up modified.
                     renormalizer.applyAGC(sampleBuffer, amnt, nSamp, method);

                     //put the data back
                     inBuffer.insertArray(sampleBuffer, sampleBuffer.length);
                     inBuffer = null;   
                 }
             }
        } 
        catch (Exception ex) 
        {
             // Any failure is recorded, and the run is marked failed with the exception message as
             // the error text.
             ExceptionMonitor.add(ex);
             this.m_workSucceeded = false;
             this.m_workError = ex.getMessage();
        }
    }

    @Override
    public int outputCount()
    {
    	// Exactly one output port, index 0.
    	return 1;
    }

    @Override
    public boolean outputValid(int i) throws Exception 
    {
    	try{
    		if(i!=0)
    		   return false;   
    		// Index 0 is valid only once work has stored an ensemble.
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
    		    return STRINGS[19];
    	}
    	catch(Exception e)
    	{
    	     throw e;
    	}
    	// Any index other than 0 gets this name instead of the output name.
    	return STRINGS[13];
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
    	// Indices other than 0 have no ensemble.
    	return null;
    }
	
}
