/*
 * Computes, for each trace with data in an ensemble, short-window FFT amplitude spectra and fits a
 * line over a chosen high-frequency band for each sample, storing the fit's two coefficients as
 * "DecaySlope" and "DecayAmp" supplemental data on the trace. The editor widget holds six text
 * fields, and pressing Enter in any of them or a parameter-widget change runs getAll, which reads
 * the fields into the parameter tree and broadcasts "Modified". work reads its settings only from
 * that tree, with built-in defaults, so it runs even if the editor was never opened. The trace
 * samples are not written by this code, and the same ensemble object is returned as the single
 * output.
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
import com.BrasaLin.Math.LineFit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_EnergyAbsorption extends EnsembleWorker_Base 
                        implements IParameterWidgetListener, ActionListener {

    // Instance
    protected FFT_ShortWindowAnalysis m_analyzer = new FFT_ShortWindowAnalysis();
    /**
     * Set at the start of work and handed back by output(0); it stays null until work first runs,
     * which keeps outputValid(0) false until then.
     */
    protected Ensemble                m_inputEnsemble = null;
    /**
     * Scratch copy of the trace samples handed to the analyzer; getArray replaces it only when the
     * trace length changes.
     */
    protected float[]                 m_tempArray = null;
    
    // Widget
    protected LinearLayoutWidget   m_mainWidget;
    /**
     * These fields are created in editorWidget and are null before that, which is why
     * getParametersFromWidget checks m_mainWidget before calling getAll.
     */
    protected JTextField           m_windowText;    
    protected JTextField           m_taperText;    
    protected JTextField           m_decayMinFreqText;    
    protected JTextField           m_decayMaxFreqText;  
    protected JTextField           m_growMinFreqText;    
    protected JTextField           m_growMaxFreqText;  
    
    // Constructor
    public EnsembleWorker_EnergyAbsorption() {
        try {
            this.Abbreviation = "ENERABS";
            this.ShortDescription = "Energy absorption";
            this.WorkerType = "Attributes";     
            this.InteractiveFlowsOkay = true;
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    // Identification
    public String uniqueID() {return "EnsembleWorker_EnergyAbsorption";};
    
    // Respond to param widget changes
    public void handleParameterWidgetChanged(Object sender) {
        try {
            // Both listener methods funnel into getAll, so any edit re-reads and re-stores all six
            // fields, not just the one that changed.
            getAll();
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public void actionPerformed(ActionEvent e) {
        try {
            getAll();
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }    
    
    // Get all parameters from the display 
    protected void getAll() {
        try {
            float c1,c2,c3,c4;

            // Each field goes to extractDouble with a default and two limits; for the two max
            // fields the lower limit is the matching min plus 1, so the min must be read first,
            // e.g. a decay min of 35 makes 36 the lowest limit for the decay max.
            double d = Tools_Widget.extractDouble(m_decayMinFreqText,35.0,0.0,120.0);
            c1 = (float)d;
            
            d = Tools_Widget.extractDouble(m_decayMaxFreqText,80.0,c1+1.0F,240.0);
            c2 = (float)d;
            
            d = Tools_Widget.extractDouble(m_growMinFreqText,0.0,0.0,120.0);
            c3 = (float)d;

            d = Tools_Widget.extractDouble(m_growMaxFreqText,25.0,c3+1.0F,240.0);
            c4 = (float)d;
            
            d = Tools_Widget.extractDouble(m_windowText,64.0,10.0,1020.0);
            float window = (float)d;
            
            d = Tools_Widget.extractDouble(m_taperText,12.0,4.0,100.0);
            float taper = (float)d;

            // Values narrowed to float are stored back as doubles, and the broadcast tells
            // listeners that the worker's parameters changed.
            m_parameterTree.double_put("Window", window);
            m_parameterTree.double_put("Taper", taper);
            m_parameterTree.double_put("DecayMinFreq", c1);
            m_parameterTree.double_put("DecayMaxFreq", c2);
            m_parameterTree.double_put("GrowMinFreq", c3);
            m_parameterTree.double_put("GrowMaxFreq", c4);
            this.broadcast(this, "Modified");
                      
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
  
    // Get parameters from the current widget into the param tree
    public void getParametersFromWidget() {
        try {
            // Before the editor is built the text fields are still null, so there is nothing to
            // read.
            if(m_mainWidget==null) return;
            getAll();
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }  
    
    // Reload widget parameters from worker parameters 
    public void reloadEditorWidgetFromParams() {
    }    
        
    // This method is used to determine if the object wants to provide a param editor view as its editor. 
    public boolean hasEditorWidget() {
        return true;
    }      
    
    // If the object wants to provide a param editor view as its editor then this method is the one that returns it.
    public JComponent editorWidget() throws Exception { 
        try {
            if(m_mainWidget == null) {
                // Built on first request and cached, so later calls return the same widget and the
                // fields keep what the user typed.
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                
                float c1, c2, c3, c4;
                
                // Initial field text comes from the parameter tree, falling back to these defaults
                // when a key is absent.
                float window = (float)m_parameterTree.double_get("Window",64.0);
                float taper = (float)m_parameterTree.double_get("Taper",12.0);
                c1 = (float)m_parameterTree.double_get("DecayMinFreq",35.0);
                c2 = (float)m_parameterTree.double_get("DecayMaxFreq",80.0);
                c3 = (float)m_parameterTree.double_get("GrowMinFreq",5);
                c4 = (float)m_parameterTree.double_get("GrowMaxFreq",25);
                
                m_windowText = new JTextField(Float.toString(window));
                m_taperText = new JTextField(Float.toString(taper));
                m_decayMinFreqText = new JTextField(Float.toString(c1));
                m_decayMaxFreqText = new JTextField(Float.toString(c2));
                m_growMinFreqText = new JTextField(Float.toString(c3));
                m_growMaxFreqText = new JTextField(Float.toString(c4));
                
                // A JTextField fires an action event when Enter is pressed, so each field commits
                // through actionPerformed and getAll.
                m_windowText.addActionListener(this);
                m_taperText.addActionListener(this);
                m_decayMinFreqText.addActionListener(this);
                m_decayMaxFreqText.addActionListener(this);
                m_growMinFreqText.addActionListener(this);
                m_growMaxFreqText.addActionListener(this);
                
                GridLayoutWidget grid;
                grid = m_mainWidget.createGridLayoutWidget(3,"Window parameters",0);
                grid.addSimple(1,new JLabel("Window (ms)"),m_windowText);
                grid.addSimple(2,new JLabel("Taper (ms)"),m_taperText);
                
                grid = m_mainWidget.createGridLayoutWidget(3,"High frequency decay",0);
                grid.addSimple(1,new JLabel("Min frequency"),m_decayMinFreqText);
                grid.addSimple(2,new JLabel("Max  frequency"),m_decayMaxFreqText);
                
                grid = m_mainWidget.createGridLayoutWidget(3,"Low frequency growth",0);
                grid.addSimple(3,new JLabel("Min frequency"),m_growMinFreqText);
                grid.addSimple(4,new JLabel("Max frequency"),m_growMaxFreqText);

                m_mainWidget.addStretch(10);
            }
            return m_mainWidget;
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw(error);
        }
    }    
      
    // Computing the FFT slope and average amplitude for a range of frequencies
     
    protected LineFit m_lineFit = new LineFit();
    /**
     * Rounds both band edges to the nearest FFT bin, clamps them to bin 0 and to half the spectrum
     * length, then fits amplitude against bin frequency over the inclusive bin range and leaves
     * the result in m_lineFit for the caller. For example with digi 2, minFreq 35 gives 0.5 + 17.5
     * truncated to bin 18 and maxFreq 80 gives 0.5 + 40 truncated to bin 40, so 23 points are
     * fitted.
     */
    protected void computeFit(float[] amp, float digi, float minFreq, float maxFreq, boolean applyLog) {
        try {
            int startIndex = (int)(0.5 + (minFreq / digi));
            int endIndex = (int)(0.5 + (maxFreq / digi));
            startIndex = Math.max(0,startIndex);
            endIndex = Math.min(endIndex,(amp.length/2));
            m_lineFit.clear();
            for(int n=startIndex; n<=endIndex; n++) {
                float amplitude = amp[n];
                // With applyLog set the fit is made on log10 of the amplitude rather than on the
                // amplitude itself.
                if(applyLog) amplitude = (float)Math.log10(amplitude);
                float frequency = digi * (float)n;
                m_lineFit.add(frequency,amplitude);
            }
            m_lineFit.compute();
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * Returns the given array when its length already equals the requested length, otherwise a new
     * one; requests below 10 are raised to 10, so a 5-sample trace gets a 10-element array.
     */
    protected float[] getArray(int len, float[] array) {
        try {
            len = Math.max(10,len);
            if(array == null) return new float[len];
            if(array.length == len) return array;
            return new float[len];
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
            return new float[len];
        }
    }    
    
    // Work
    protected void work(Ensemble ensemble) throws Exception {
        try {
            m_inputEnsemble = ensemble;
            
            m_parameterTree.int_get("Length", 21);
            // Parameters come only from the tree with these defaults, so the worker behaves the
            // same whether or not its editor exists.
            float c1 = (float)m_parameterTree.double_get("DecayMinFreq",35.0);
            float c2 = (float)m_parameterTree.double_get("DecayMaxFreq",80.0);
            float c3 = (float)m_parameterTree.double_get("GrowMinFreq",5.0);
            float c4 = (float)m_parameterTree.double_get("GrowMaxFreq",25.0);
            float window = (float)m_parameterTree.double_get("Window",64.0);
            float taper = (float)m_parameterTree.double_get("Taper",12.0);

            // Initial size only; getArray resizes these to each trace's length before they are
            // filled.
            float[] decaySlope = new float[10], decayAmp = new float[10];
            
            // Loop over traces
            for(int n=0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                // Traces without data are skipped and receive no supplemental arrays.
                if(trace.hasData()) {

                    FloatArrayWrapper data = trace.data();                   
                    // Setup
                    decaySlope = getArray(data.length(),decaySlope);   
                    decayAmp = getArray(data.length(),decayAmp);
                    m_tempArray = getArray(data.length(),m_tempArray);
                    
                    // Call the analyzer algorithm
                    data.copyToArray(m_tempArray);
                    // The order matters: the copy is inserted with its first-sample time and
                    // sample interval, then resampled, then the windowed spectra are computed from
                    // the window and taper lengths, and fftAmp is read only after that.
                    m_analyzer.insertTraceData(m_tempArray,data.getFirstSampleCoord_WithShifts(),data.getSampleInterval());
                    m_analyzer.computeResampledTrace();
                    m_analyzer.computeAllData(window,taper,true);
                    float[][] amp = m_analyzer.fftAmp();
                    
                    // Scan the results
                    for(int s=0; s<data.length(); s++) {

                        // Each sample's spectrum is fitted over the decay band on linear
                        // amplitude; the fit's B coefficient goes to the amplitude array and A to
                        // the slope array.
                        computeFit(amp[s], m_analyzer.frequencyIncrement(), c1, c2,false);
                        decayAmp[s] = (float)m_lineFit.B;
                        decaySlope[s] = (float)m_lineFit.A;                        
                    }
                    
                    // Put the results as supplemental data float wrappers. 
                    
                    // High frequency Decay slope                      
                    float digi = data.getSampleInterval();
                    // The supplemental arrays reuse the trace's sample interval and first-sample
                    // time, so each value lines up with its input sample.
                    float t0 = data.getFirstSampleCoord_WithShifts();
                    trace.putSupplementalData("DecaySlope", decaySlope, digi, t0);   
                    trace.putSupplementalData("DecayAmp", decayAmp, digi, t0);   

                                      
                }
            }
        } 
        
        catch(Exception error) {
            ExceptionMonitor.add(error);
            // Failures are reported through Success and Reason rather than rethrown; traces
            // finished before the error keep the data already attached.
            Success = false;
            Reason = error.getMessage();
        }
    }
  
    
    
    // Output selection
    public int outputCount() { 
        // A single output, the input ensemble itself, carrying whatever supplemental data work
        // attached.
        return 1; 
    }
    public boolean outputValid(int outputIndex) throws Exception { 
        if(outputIndex == 0) return this.m_inputEnsemble != null;
        return false;  
    }
    public String outputName(int outputIndex) throws Exception { 
        if(outputIndex == 0) return "Default";
        return "ERROR";
    }
    public Ensemble output(int outputIndex) throws Exception {  
        if(outputIndex == 0) return this.m_inputEnsemble;
        return null;
    }        
    
    
    
}
