/*
 * Rotates the phase of trace data in an ensemble by a fixed angle, in place, and passes the same
 * ensemble on as its only output. The angle is stored in degrees under "Phase" and converted to
 * radians before each trace copy goes to an FFT helper. When the worker belongs to an input
 * sequence, up to three selectors, each kept in its own parameter subtree, flag traces by a table
 * and column range. If any selector is on, only flagged traces are rotated; otherwise every trace
 * with data is. The editor is built lazily and creates the selector tabs only in the
 * input-sequence case, so the flag widgets may stay null.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleFlagWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/** Phase rotation worker */

public class EnsembleWorker_PhaseRotate
    extends EnsembleWorker_Base
    implements IParameterWidgetListener
{
    //--- Private vars ----------------------------------------------------------

    protected Ensemble                       m_inputEnsemble = null;
    /**
     * FFT helper reused for every trace and every call; rotatePhase is the only method used on it
     * here.
     */
    protected FFT_1D_Wrapper                 m_fft = new FFT_1D_Wrapper(512);
    /**
     * Scratch buffer reused across traces and calls; it is reallocated only when a trace's length
     * differs from its current size.
     */
    protected float[]                        m_tempArray = null;
    
    //--- Editor members --------------------------------------------------------
    
    protected LinearLayoutWidget             m_mainWidget;
    protected SliderWidget                   m_editor;
    protected EnsembleFlagWidget             m_ensembleFlagWidget1;
    protected EnsembleFlagWidget             m_ensembleFlagWidget2;
    /**
     * The three selector widgets are created only when the editor is built while
     * BelongsToInputSequence is true; otherwise they stay null.
     */
    protected EnsembleFlagWidget             m_ensembleFlagWidget3;

    //===============================================================================
    
    /**
     * Constructor method
     */
    
    public EnsembleWorker_PhaseRotate()
    {
        super();
        try
        {
            //.. Desc
            
            this.Abbreviation = "PHASE";
            this.ShortDescription = "Phase rotation";
            this.WorkerType = "Filter";

            //.. Params
            
            this.InteractiveFlowsOkay = true;
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
    }

    //===============================================================================
    
    public String uniqueID()
    {
        return "EnsembleWorker_PhaseRotate";
    }
    
    //===============================================================================
    
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            // Widget values are stored before the broadcast, so listeners that react to "Modified"
            // read the updated tree.
            this.getParametersFromWidget();
            this.broadcast(this, "Modified");
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
    }
    
    //===============================================================================
    
    public void getParametersFromWidget()
    {
        try
        {
            // Without the editor there are no widgets to read, so the stored parameters are kept
            // unchanged.
            if( m_mainWidget == null )
            {
                return;
            }
            
            m_parameterTree.double_put("Phase", m_editor.getDoubleValue());

            // Each selector widget is asked to store its own settings; the null checks cover an
            // editor built outside an input sequence.
            if( m_ensembleFlagWidget1  != null )
            {
                m_ensembleFlagWidget1.getParameters();
            }
            if( m_ensembleFlagWidget2 != null )
            {
                m_ensembleFlagWidget2.getParameters();
            }
            if( m_ensembleFlagWidget3 != null )
            {
                m_ensembleFlagWidget3.getParameters();
            }
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
    }
    
    //===============================================================================

    public boolean hasEditorWidget()
    {
        return true;
    }
    
    //===============================================================================
    
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if( m_mainWidget == null )
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // TAKE: phase slider
                
                double phase = m_parameterTree.double_get("Phase", 0.0);
                // Starts at the stored phase or 0.0, with -360.0 and 360.0 passed as the slider's
                // other values.
                m_editor = new SliderWidget(this, null, "Phase rotation, degrees", 0, phase, -360.0, 360.0);
                m_editor.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(m_editor, -1, null, true);
                m_mainWidget.addComponent(m_editor, 0);
                
                // Read only when the editor is first built, so the selector tabs reflect the
                // flag's value at that moment.
                if( this.BelongsToInputSequence )
                {
                    m_mainWidget.createGapLabel(20);
                    m_mainWidget.addComponent(new JLabel("Rotation only applied to the following traces"), 0);
                 
                    JTabbedPane tabs = new JTabbedPane();
                    
                    // Each selector is built from its own subtree, TraceFlagger1 to TraceFlagger3,
                    // the same names work reads back.
                    m_ensembleFlagWidget1 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger1"));
                    tabs.addTab("Selector #1", m_ensembleFlagWidget1); 

                    m_ensembleFlagWidget2 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger2"));
                    tabs.addTab("Selector #2", m_ensembleFlagWidget2); 

                    m_ensembleFlagWidget3 = new EnsembleFlagWidget(0, null, m_parameterTree.ParameterTree_get("TraceFlagger3"));
                    tabs.addTab("Selector #3", m_ensembleFlagWidget3); 
                    
                    m_mainWidget.addComponent(tabs, 0);
                }

                m_mainWidget.addStretch(10);
            }
            return(m_mainWidget);
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
            throw(error);
        }
    }
    
    //===============================================================================
    
    protected boolean handleFlagger(Ensemble ensemble, ParameterTree pt)
    {
        try
        {
            // Flag them. 
        
            if( pt.bool_get("On", false) == false )
            {
                // A disabled selector flags nothing and reports false, so it does not limit which
                // traces are rotated.
                return(false); // for this selector
            }
            
            // Missing keys fall back to "Error" for table and column and to -1.0E20 for both range
            // ends.
            String table = pt.string_get("Table", "Error");
            String column = pt.string_get("Column", "Error");
            double min = pt.double_get("Minimum", -1.0E20);
            double max = pt.double_get("Maximum", -1.0E20);
            Tools_Ensemble.flagTracesForInputEnsemble(ensemble, table, column, min, max);
            return(true);
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
        // Reached only after an exception, so a selector that fails counts as off.
        return(false);
    }
    
    //===============================================================================
    
    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;
            
            // The stored phase is read on every call and defaults to 0.0, which makes an unset
            // worker a pass-through.
            double phase = m_parameterTree.double_get("Phase", 0.0);
            // Angles under 0.001 degrees in magnitude skip all work, yet the ensemble is already
            // stored, so output still returns it unchanged.
            if( Math.abs(phase) < 0.001 )
            {
                return; // none
            }
            
            boolean selectorOn = false;
            boolean selector1  = false;
            boolean selector2  = false;
            boolean selector3  = false;
            
            // Flags are cleared before any selector runs, and also when the worker is not part of
            // an input sequence.
            Tools_Ensemble.clearFlagTracesForInputEnsemble(ensemble);
            if( this.BelongsToInputSequence )
            {
                // Handle each flagger widget. 
                
                ParameterTree pt = m_parameterTree.ParameterTree_get("TraceFlagger1");
                // The three selectors are handled in order, and each result is kept separately so
                // any one of them can switch selection on.
                selector1 = this.handleFlagger(ensemble, pt);
                
                pt = m_parameterTree.ParameterTree_get("TraceFlagger2");
                selector2 = this.handleFlagger(ensemble, pt);
                
                pt = m_parameterTree.ParameterTree_get("TraceFlagger3");
                selector3 = this.handleFlagger(ensemble, pt);
            }
            
            // If no selector is on, selectorOn stays false and every trace with data is rotated.
            selectorOn = selector1 || selector2 || selector3;
            
            // Degrees to radians: 90 becomes about 1.5708 and -180 about -3.1416.
            float radians = (float)((phase * Math.PI) / 180.0);
                
            for( int n = 0 ; n < ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);

                boolean okay = true;
                
                if( selectorOn )
                {
                    // With at least one selector on, only traces whose flag is set go on to be
                    // rotated.
                    okay = trace.FlaggedForInputEnsemble; // must be flagged for a phase rotation
                }
                
                if( !okay || !trace.hasData() )
                {
                    continue;
                }
                
                FloatArrayWrapper data = trace.data();
                
                //-- Get a buffer filled with the input data 
                
                if( m_tempArray == null )
                {
                    m_tempArray = new float[data.length()]; 
                }
                // The null test above must come first, or this length test would fail on the first
                // trace. Example: traces of 1000, 1000 and 500 samples allocate at the first,
                // reuse at the second and reallocate at the third.
                if( m_tempArray.length != data.length() )
                {
                    m_tempArray = new float[data.length()]; 
                }
                
                // rotatePhase then receives this scratch copy, and only insertArray writes the
                // result back into the trace.
                data.copyToArray(m_tempArray);

                //-- Apply the phase rotation
                
                m_fft.rotatePhase(radians, m_tempArray);
                
                //-- And write it back
                
                data.insertArray(m_tempArray, m_tempArray.length); 
            }
        }
        catch( Exception error )
        { 
            // Errors are recorded rather than thrown; traces already written back keep their
            // rotation, and Success and Reason report the failure.
            ExceptionMonitor.add(error);
            this.Success = false;
            this.Reason = error.getMessage();
        }
    }
    
    //===============================================================================
    
    public int outputCount()
    {
        return(1);
    }
    
    //===============================================================================

    public boolean outputValid(int outputIndex) throws Exception
    /**
     * Whether an output is valid 
     */
    {
        if( outputIndex == 0 )
        {
            // True once work has run, including runs that returned early for a near-zero angle.
            return(m_inputEnsemble != null);
        }
        return(false);
    }
    
    //===============================================================================

    public String outputName(int outputIndex) throws Exception
    /**
     * Names of the ensemble outputs 
     */
    {
        if( outputIndex == 0 )
        {
            return "Default";
        }
        return "ERROR";
    }
    
    //===============================================================================
    
    public void reloadEditorWidgetFromParams()
    {
    }

    //===============================================================================

    public Ensemble output(int outputIndex) throws Exception
    /**
     * Return an ensemble output 
     */
    {
        if( outputIndex == 0 )
        {
            // The output is the input ensemble object itself, with selected traces rotated in
            // place.
            return m_inputEnsemble;
        }
        return(null);
    }
    
    //===============================================================================

} //endclss EnsembleWorker_PhaseRotate
