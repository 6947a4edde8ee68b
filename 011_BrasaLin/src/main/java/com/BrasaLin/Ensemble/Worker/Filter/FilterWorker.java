/*
 * Smooths the samples of each trace in an ensemble in place, using a SmoothingFilter that holds a
 * FilterStage, and offers the same ensemble object as its single output. The editor has two
 * sliders and a window-size text field. A slider change, or Enter in the field, stores all three
 * values through C and broadcasts; getParametersFromWidget stores them without broadcasting. work
 * reads a window size and two doubles through C, with defaults 41, 60 and 2.0, configures the
 * stage and smoother, and then filters trace by trace through one reusable buffer.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FilterStage;
import com.BrasaLin.Math.Filter.SmoothingFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener
{

    /**
     * Given filterStage in the constructor and reconfigured at the start of every work call.
     */
    protected SmoothingFilter smoother=new SmoothingFilter();
    protected FilterStage filterStage=new FilterStage();
    protected Ensemble outputEnsemble=null;
    /**
     * Scratch copy of one trace's samples, reused across traces and runs.
     */
    protected float[] sampleBuffer=null;
    protected LinearLayoutWidget panel;
    protected SliderWidget frequencySlider;
    protected SliderWidget rateSlider;
    protected JTextField windowField;
    /**
     * Filled once by the static block; every label, key and name this class uses is read from it
     * by index.
     */
    private static final String[] stringTable;

    static
    {
        // Decode the packed string table.
        String[] table=new String[16];
        // The count returned by the first block is the start index for the second, so the entries
        // run on without gaps.
        int count=decodeBlock("",6,6,table,0);
        decodeBlock("",6,61,table,count);
        stringTable=table;
    }

    // Each block holds length-prefixed segments; the first segment's length is passed in.
    private static int decodeBlock(String block,int firstLength,int key,String[] table,int count)
    {
        // After each segment, the char at the current position gives the next segment's length and
        // is skipped. Reading stops once the position reaches the block length, and the updated
        // count is returned so calls can be chained.
        int length=block.length();
        int segmentLength=firstLength;
        int pos=0;
        while (true)
        {
            char[] chars=block.substring(pos,pos+segmentLength).toCharArray();
            for(int j=0;j<chars.length;j++)
                chars[j]=(char)(chars[j]^(key^maskFor(j%7)));
            table[count++]=new String(chars).intern();
            pos+=segmentLength;
            if (pos>=length) return count;
            segmentLength=block.charAt(pos);
            pos++;
        }
    }

    /**
     * Positions 0 to 5 map to their own values; position 6 falls to the default.
     */
    private static int maskFor(int index)
    {
        switch(index)
        {
            case 0: return 32;
            case 1: return 61;
            case 2: return 4;
            case 3: return 35;
            case 4: return 16;
            case 5: return 41;
            default: return 2;
        }
    }

    /**
     * The smoother is handed the same FilterStage instance that work configures, and this happens
     * only once, here. A failure is recorded rather than thrown, so construction still completes.
     */
    public FilterWorker()
    {
        try
        {
            l_2=stringTable[9];
            m=stringTable[7];
            n_2=stringTable[0];
            smoother.setStage(filterStage);
            s=true;
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    public String uniqueID()
    {
        return stringTable[2];
    }

    /**
     * Either slider lands here, and all three values are stored and broadcast, not just the one
     * that changed.
     */
    public void handleParameterWidgetChanged(Object caller)
    {
        try
        {
            saveParameters(true);
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only an action from the window field saves; any other action source is ignored.
            if (e.getSource()==windowField) saveParameters(true);
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }
    
    protected void saveParameters(boolean doNotify)
    {
        try
        {
            // Grab UI information and save to memory.
            int n=Tools_Widget.extractInteger(windowField,41,11,121);
            try
            {
            	C.int_put(stringTable[14],n);
                C.double_put(stringTable[13],frequencySlider.getDoubleValue());
                C.double_put(stringTable[1],rateSlider.getDoubleValue());
                // broadcast runs only after all three puts succeed; any exception skips it and
                // reaches ExceptionMonitor through the outer catch.
                if (doNotify) {  broadcast(this,stringTable[8]); }
            }
            catch(Exception err)
            {
                throw err;
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }
    
    public void getParametersFromWidget()
    {
        try
        {
            // Before the editor is built, the widgets are null, so nothing is saved.
            if (panel==null) return;
            saveParameters(false);
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    public boolean hasEditorWidget()
    {
        return true;
    }

    public JComponent editorWidget() throws Exception
    {
        try
        {
            // Built once and cached, so later calls return the same panel with whatever values the
            // user left in it.
            if (panel==null)
            {
                // Create.
                panel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                //
                // Frequency slider.
                double freqMax=C.double_get(stringTable[10],60);
                frequencySlider=new SliderWidget(this,null,stringTable[11],0,freqMax,1.0,120.0);
                frequencySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(frequencySlider,-1,null,true);
                panel.addComponent(frequencySlider,0);
                //
                // Rate slider.
                double rateMax=C.double_get(stringTable[6],2.0);
                rateSlider=new SliderWidget(this,null,stringTable[5],0,rateMax,1.0,20.0);
                rateSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(rateSlider,-1,null,true);
                panel.addComponent(rateSlider,0);
                //
                // Sample window size.
                GridLayoutWidget layout=panel.createGridLayoutWidget(3,0);
                int size=C.int_get(stringTable[15],41);
                windowField=new JTextField(Integer.toString(size));
                windowField.addActionListener(this);
                layout.addSimple(0,new JLabel(stringTable[3]),windowField);
                //
                // Normal stretchable space below.
                panel.addStretch(10);
            }
            return panel;
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            // Unlike the other handlers, this one rethrows after recording, so the caller sees the
            // failure.
            throw err;
        }
    }

    protected void work(Ensemble input) throws Exception
    {
        // Read once before the loop. If it is false, the loop breaks at the first trace and no
        // trace is changed.
        boolean active=CancelGuard.isActive();
        try
        {
            int sampleWindow=0;
            // The output is the input ensemble itself, set before filtering, so outputValid
            // reports true even if filtering later throws.
            outputEnsemble=input;
            try
            {
                sampleWindow=C.int_get(stringTable[15],41);
                double freqMax=C.double_get(stringTable[10],60);
                double rateMax=C.double_get(stringTable[6],2.0);
                // The stage and smoother are set up again on every run from the values read just
                // above.
                filterStage.setFrequency((float)freqMax);
                filterStage.setRate((float)rateMax);
                smoother.setWindowSize(sampleWindow);
                //
                // Filter each trace.
                for(int i=0;i<input.traceCount();i++)
                {
                    EnsembleTrace trace=input.trace(i);
                    if (active)
                    {
                        // A trace without data is skipped, but the loop goes on to the next trace.
                        if (!trace.hasData()) continue;
                        FloatArrayWrapper data=trace.data();
                        // The buffer is reallocated only on first use or when the length changes.
                        // For example, traces of 500, 500 and 750 samples cause two allocations.
                        if (sampleBuffer==null) sampleBuffer=new float[data.length()];
                        if (sampleBuffer.length!=data.length()) sampleBuffer=new float[data.length()];
                        data.copyToArray(sampleBuffer);
                        // Each trace's own sample interval is set before apply.
                        smoother.setSampleInterval(data.getSampleInterval());
                        smoother.apply(sampleBuffer,sampleBuffer.length);
                        // The filtered samples are written back into the trace, so the input
                        // ensemble is changed in place.
                        data.insertArray(sampleBuffer,sampleBuffer.length);
                    }
                    else break;
                }
            }
            catch(Exception err)
            {
                throw err;
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            // If a trace throws, the traces already filtered stay changed, and the inherited D and
            // E are set from the error.
            D=false;
            E=err.getMessage();
        }
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            // Only index 0 is valid, and only after work has run at least once.
            if (index!=0) return false;
            return outputEnsemble!=null;
        }
        catch(Exception err)
        {
            throw err;
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if (index==0) return stringTable[4];
        }
        catch(Exception err)
        {
            throw err;
        }
        // Any index other than 0 gets this other table entry.
        return stringTable[12];
    }

    public Ensemble output(int index) throws Exception
    {
        try
        {
            if (index==0) return outputEnsemble;
            return null;
        }
        catch(Exception err)
        {
            throw err;
        }
    }

    /**
     * Left empty, so the cached editor widgets keep their current values.
     */
    @Override
    public void reloadEditorWidgetFromParams() 
    {
    }

}
