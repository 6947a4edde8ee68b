/*
 * Computes band attributes of each trace in an ensemble from a short-window FFT. For every trace
 * with data, the samples are copied into a reused buffer and passed to the FFT analysis. Then, for
 * each sample, the amplitude spectrum is cut to the first frequency band and collected in a
 * scratch point series. That series' high and low values are stored per sample as two supplemental
 * arrays on the trace. The ensemble passed in is kept and offered as the only output. An editor of
 * text fields writes the settings into the parameter map, and a static suspended flag shared by
 * all instances can stop the work and plotting loops.
 */
package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.PointSeries;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FftBandAttribute  extends EnsembleWorker_Base  
implements IParameterWidgetListener, ActionListener
{
    /**
     * One analysis object, reused for every trace of every ensemble handled by this instance.
     */
    protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
    protected Ensemble outputEnsemble = null;
    /**
     * Scratch copy of the current trace's samples, grown or replaced by ensureLength as trace
     * lengths change.
     */
    protected float[] resampledData = null;
    
    /**
     * Built lazily by editorWidget; the text fields below exist only once it is non-null.
     */
    protected LinearLayoutWidget editorLayout;
    protected JTextField fftLengthField;
    protected JTextField overlapField;
    protected JTextField lowBand1Field;
    protected JTextField highBand1Field;
    protected JTextField lowBand2Field;
    protected JTextField highBand2Field;
    
    /**
     * Scratch series that plotBand clears and refills for each sample; work reads its high and low
     * values right after each call.
     */
    protected PointSeries plot = new PointSeries();
    
    public FftBandAttribute() 
    {
        super();
        
        try
        {
            workerName = strings[23];
            descriptionLine1 = strings[11];
            descriptionLine2 = strings[17];
            // Stays false if any string lookup above throws, since the exception is logged and
            // swallowed.
            initialized = true;
        } catch (Exception e){ExceptionMonitor.add(e);}
    }
    
    public String uniqueID() { return strings[22]; }
    
    /**
     * Both listener entry points funnel into updateParameters, so a change in any field rewrites
     * all six values together.
     */
    public void handleParameterWidgetChanged(Object widget) 
    {
        try
        {
            updateParameters();
        } catch(Exception e){ExceptionMonitor.add(e);}
    }
    /**
     * Swing fires this when Enter is pressed in one of the text fields registered in editorWidget.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            updateParameters();
        } catch(Exception e2){ExceptionMonitor.add(e2);}
    }
    
    /**
     * Each field is read with a fallback and limits. Each high edge's lower limit is the low edge
     * just parsed plus one, so a low edge of 35 passes 36. The six values are written to the
     * parameter map, then a notification is broadcast, and any failure is logged rather than
     * thrown.
     */
    protected void updateParameters()
    {
        try
        {
            float lowBand1 = (float)Tools_Widget.extractDouble(lowBand1Field, 35, 0, 120);
            float highBand1 = (float)Tools_Widget.extractDouble(highBand1Field, 80, lowBand1+1, 240);
            
            float lowBand2 = (float)Tools_Widget.extractDouble(lowBand2Field, 0, 0, 120);
            float highBand2 = (float)Tools_Widget.extractDouble(highBand2Field, 25, lowBand2+1, 240);
            
            
            float fftLength = (float)Tools_Widget.extractDouble(fftLengthField, 64, 10, 1020);
            float overlapPercent = (float)Tools_Widget.extractDouble(overlapField, 12, 4, 100);

            parameters.double_put(strings[2], fftLength);
            parameters.double_put(strings[0], overlapPercent);
            parameters.double_put(strings[26], lowBand1);
            parameters.double_put(strings[7], highBand1);
            
            parameters.double_put(strings[28], lowBand2);
            parameters.double_put(strings[14], highBand2);
            
            broadcast(this, strings[18]);
        } catch(Exception e){ExceptionMonitor.add(e);}
    }

    
    public void getParametersFromWidget()
    {
        try
        {
            // The fields are created only by editorWidget, so before the editor exists there is
            // nothing to read.
            if(editorLayout == null)
                return;
            updateParameters();
        } catch(Exception e){ExceptionMonitor.add(e);}
    }
    

    
    public boolean hasEditorWidget() { return true; }
    public JComponent editorWidget() throws Exception
    {
        boolean suspendedAtStart = isSuspended();
        JComponent widget;
        try
        {
            // The layout is built on the first call only; later calls hand back the same
            // component, with field text from that first build.
            if ( editorLayout == null )
            {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
    
                // Initial field text comes from the parameter map, with the same fallbacks that
                // work uses.
                float fftLength = (float)parameters.double_get(strings[19], 64);
                float overlapPercent = (float)parameters.double_get(strings[4], 12);
                                
                float lowBand1 = (float)parameters.double_get(strings[21], 35);
                float highBand1 = (float)parameters.double_get(strings[8], 80);
                
                float lowBand2 = (float)parameters.double_get(strings[5], 5);
                float highBand2 = (float)parameters.double_get(strings[15], 25);
                
                fftLengthField = new JTextField( Float.toString(fftLength));
                overlapField = new JTextField( Float.toString(overlapPercent));
                
                lowBand1Field = new JTextField( Float.toString(lowBand1));
                highBand1Field = new JTextField( Float.toString(highBand1));
                
                lowBand2Field = new JTextField( Float.toString(lowBand2));
                highBand2Field = new JTextField( Float.toString(highBand2));
                
                fftLengthField.addActionListener(this);
                overlapField.addActionListener(this);
                
                lowBand1Field.addActionListener(this);
                highBand1Field.addActionListener(this);

                lowBand2Field.addActionListener(this);
                highBand2Field.addActionListener(this);

                // Three titled grids are added: FFT settings, then the first band, then the second
                // band.
                GridLayoutWidget glw = editorLayout.createGridLayoutWidget(3,strings[16],0);
                glw.addSimple(1,new JLabel(strings[10]),fftLengthField);
                glw.addSimple(2,new JLabel(strings[24]),overlapField);
                
                glw = editorLayout.createGridLayoutWidget(3,strings[6],0);
                glw.addSimple(1,new JLabel(strings[13]),lowBand1Field);
                glw.addSimple(2,new JLabel(strings[9]),highBand1Field);

                glw = editorLayout.createGridLayoutWidget(3,strings[29],0);
                glw.addSimple(  3,new JLabel(strings[3]),lowBand2Field);
                glw.addSimple(  4,new JLabel(strings[27]),highBand2Field);
                
                editorLayout.addStretch(10);
            }
            widget = editorLayout;
        } catch(Exception e){
            ExceptionMonitor.add(e);
            throw e;
        }
        // toggles the shared suspended flag when RefractionProject has no current instance
        if (RefractionProject.current() == null)
            setSuspended(!suspendedAtStart);
        return widget;
    }
    
    public void reloadEditorWidgetFromParams() 
    {
        
    }
	
	/**
	 * Rounds the band edges to the nearest bin and plots every bin between them, inclusive. For
	 * example, with an increment of 7.8125, 35 gives 4.98 and bin 4, and 80 gives 10.74 and bin
	 * 10. The upper bin is capped at half the array length, 32 for 64 amplitudes.
	 */
	protected void plotBand(float[] amplitudes, float freqIncrement, float loFreq, float hiFreq, boolean logIt)
	{
        boolean suspendedAtStart = isSuspended();
        try
        {
            int minIndex = (int)(0.5+loFreq/freqIncrement);
            int maxIndex = (int)(0.5+hiFreq/freqIncrement);
            minIndex = Math.max(0, minIndex);
            maxIndex = Math.min(maxIndex, amplitudes.length/2);
            
            plot.clear();
            for(int i=minIndex;i<=maxIndex;i++)
            {
                float val = amplitudes[i];
                // With the shared flag set on entry, the loop leaves at its first bin, so plot
                // stays cleared and compute is not called.
                if(suspendedAtStart)
                    return;
                // log10 of a zero amplitude yields negative infinity.
                if(logIt)
                    val = (float)Math.log10(val);
                
                // Each point's x is the bin's frequency (bin times increment), not its index.
                plot.addPoint(i*freqIncrement,val);
            }
            plot.compute();
        } catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	/**
	 * Returns an array of at least 10 elements. The existing array is returned as is when its
	 * length matches, keeping its old contents; otherwise a new zeroed array is made. A length of
	 * 3 gives 10, and 500 with a 500-element array reuses it.
	 */
	protected float[] ensureLength(int length, float[] existingArray)
	{
        try
        {
            length = Math.max(10, length);
            
            if(existingArray == null)
                return new float[length];
            else if(existingArray.length == length)
                return existingArray;
            else
                return new float[length];
        } catch(Exception e){
            ExceptionMonitor.add(e);
            return new float[length];
        }
	}
	
    protected void work(Ensemble inputData)
	throws Exception
    {
        // The flag is sampled once, so a change during this call does not stop it; a disabled
        // worker returns before touching the first trace.
        boolean enabled = isEnabled();
        try
        {
            // The output is the input ensemble itself, with supplemental arrays added to its
            // traces.
            outputEnsemble = inputData;
            parameters.int_get(strings[25], 21);
                
            float loFreq1 = (float)parameters.double_get(strings[21], 35);
            float	hiFreq1 = (float)parameters.double_get(strings[8], 80);

            float loFreq2 = (float)parameters.double_get(strings[5], 5);
            float	hiFreq2 = (float)parameters.double_get(strings[15], 25);
            
            float	fftLength = (float)parameters.double_get(strings[19], 64);
            float	overlap = (float)parameters.double_get(strings[4], 12);
            
            // Start at size 10 so ensureLength can reuse them across traces of equal length.
            float[] loGoodness = new float[10];
            float[] hiGoodness = new float[10];
    
            for(int ensIndex=0; ensIndex < inputData.traceCount(); ensIndex++)
            {
                EnsembleTrace inputTrace = inputData.trace( ensIndex);
                
                if ( !enabled )
                    return;
                if ( inputTrace.hasData())
                {
                    FloatArrayWrapper traceData = inputTrace.data();
    
                    // Both result arrays follow the trace length, one value per sample.
                    loGoodness = ensureLength(traceData.length(), loGoodness);
                    hiGoodness = ensureLength(traceData.length(), hiGoodness);
    
                    // short-window FFT of the trace, then the band values per sample
                    resampledData = ensureLength(traceData.length(), resampledData);
                    traceData.copyToArray(resampledData);                    
                    // The first sample coordinate and sample interval go in with the samples; the
                    // resampled trace must be computed before the per-window spectra.
                    fftAnalysis.insertTraceData(resampledData, traceData.getFirstSampleCoord_WithShifts(), traceData.getSampleInterval());
                    fftAnalysis.computeResampledTrace();
                    fftAnalysis.computeAllData(fftLength, overlap, true);
                    
                    // Indexed first by sample, which is how the loop below reads it.
                    float[][] fftAmplitudes = fftAnalysis.fftAmp();
                    
                    for(int layer=0; layer<traceData.length(); layer++)
                    {
                        // Only the first band is measured here; the spectrum for this sample is
                        // reduced to that band before its extremes are taken.
                        plotBand(fftAmplitudes[layer], fftAnalysis.frequencyIncrement(), loFreq1, hiFreq1, false);
                        hiGoodness[layer] = (float) this.plot.highValue;
                        loGoodness[layer] = (float) this.plot.lowValue;
                    }
                    
                    float sampleInterval = traceData.getSampleInterval();
                    float firstSamplePosition = traceData.getFirstSampleCoord_WithShifts();
                    // The arrays are stored with the trace's own interval and start, so they line
                    // up sample for sample with the trace data.
                    inputTrace.putSupplementalData(strings[30], loGoodness, sampleInterval, firstSamplePosition  );
                    inputTrace.putSupplementalData(strings[20], hiGoodness, sampleInterval, firstSamplePosition  );
                }
            }
        } catch(Exception e){
            ExceptionMonitor.add(e);
            workSucceeded = false;
            workErrorMessage = e.getMessage();
        }
    }
    public int outputCount() { return 1; }
    /**
     * Valid only for index 0, and only after work has stored an ensemble.
     */
    public boolean outputValid(int outputIndex) throws Exception
    {
        try
        {
            return outputIndex == 0 && outputEnsemble != null ? true : false;
        } catch(Exception e){throw wrapException(e);}
    }
    /**
     * Index 0 gets its own name; every other index gets a fixed fallback name.
     */
    public String outputName(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                return strings[1];
        } catch(Exception e){throw wrapException(e);}
        return strings[12];
    }
    /**
     * Any index other than 0 yields null, as does index 0 before work has run.
     */
    public Ensemble output(int outputIndex) throws Exception
    {
        try
        {
            if(outputIndex == 0)
                return outputEnsemble;
        } catch(Exception e){throw wrapException(e);}
        return null;
    }

    /**
     * Static, so one flag covers every instance; isEnabled is its negation.
     */
    private static boolean suspended;

    public static void setSuspended(boolean suspended)
    {
        FftBandAttribute.suspended = suspended;
    }

    public static boolean isSuspended()
    {
        return suspended;
    }

    public static boolean isEnabled()
    {
        return !isSuspended();
    }

    private static final String[] strings;
    /**
     * Fills the 31-entry string table used for names, labels and parameter keys by walking two
     * packed tables in turn.
     */
    static
    {
        String[] tempStrings = new String[31];
        int index = 0;

        setSuspended(false);

        // two packed tables of length-prefixed entries, each XOR-masked with its own key
        String obfuscatedString = "";
        int packedLength = "".length();
        char entryLength = 5;
        int position = -1;
        int xorKey = 48;
        boolean secondTable = false;
        while (true)
        {
            position++;
            // The first entry's length is fixed; each later entry's length is the char right after
            // the previous entry.
            char[] chars = obfuscatedString.substring(position, position + entryLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int mask;
                // Each char is XORed with the table's key combined with a mask that repeats every
                // seven positions.
                switch (j % 7)
                {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (xorKey ^ mask));
            }
            // Entries are interned and stored in order, so a table index depends on entry order
            // across both tables.
            tempStrings[index++] = new String(chars).intern();
            position += entryLength;
            if (position < packedLength)
            {
                entryLength = obfuscatedString.charAt(position);
                continue;
            }
            // After the first table runs out, the state is reset for the second table with its own
            // key and first-entry length, and the loop ends after that one.
            if (secondTable)
                break;
            obfuscatedString = "";
            packedLength = "".length();
            entryLength = 20;
            position = -1;
            xorKey = 73;
            secondTable = true;
        }
        strings = tempStrings;
    }

    /**
     * Hands back the exception unchanged; callers rethrow it as is.
     */
    private static Exception wrapException(Exception exception)
    {
        return exception;
    }
}
