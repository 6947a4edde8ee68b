/*
 * Filters each trace of an incoming ensemble in place with a notch response, run through a
 * zero-phase time-domain filter, and passes that same ensemble on as its single output. Center
 * frequency, notch width and filter length live in the parameter tree under "Frequency", "Width"
 * and "Length". The editor writes them there through getAll, and work reads them back on each call
 * with defaults 60.0, 2.0 and 41. The editor is built lazily, so reading parameters from the
 * widgets is skipped until editorWidget has run. work must run before output or outputValid report
 * anything useful, since both depend on the ensemble it stores.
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
import com.BrasaLin.Math.Filter.FilterResponse_Notch;
import com.BrasaLin.Math.Filter.ZeroPhaseFilter_TimeDomain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Notch filter worker, using a zero phase time domain filter */

public class EnsembleWorker_NotchFilter
    extends EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener
{
    //--- Private vars ----------------------------------------------------------

    protected ZeroPhaseFilter_TimeDomain     m_filter = new ZeroPhaseFilter_TimeDomain();
    /**
     * Bound to m_filter once in the constructor; work later only changes its center and width and
     * never binds a new response.
     */
    protected FilterResponse_Notch           m_response = new FilterResponse_Notch();
    /**
     * The last ensemble given to work; it stays null until work runs, so until then outputValid is
     * false and output returns null.
     */
    protected Ensemble                       m_inputEnsemble = null;
    /**
     * Scratch buffer reused across traces and calls; it is reallocated only when a trace's length
     * differs from its current size.
     */
    protected float[]                        m_tempArray = null;
    
    //--- Editor members --------------------------------------------------------
    
    protected LinearLayoutWidget             m_mainWidget;
    protected SliderWidget                   m_freqSlider;
    protected SliderWidget                   m_widthSlider;
    /**
     * Filter length entry; its text is parsed whenever getAll runs, which includes Enter in this
     * field and any slider change.
     */
    protected JTextField                     m_lengthText;

    //===============================================================================
    
    public EnsembleWorker_NotchFilter() //ctor
    /**
     * Constructor method
     */
    {
        super();
        try
        {
            //.. Desc
            
            this.Abbreviation = "BWLP";
            this.ShortDescription = "Notch filter";
            this.WorkerType = "Filter";

            //.. Params
            
            m_filter.setResponse(m_response);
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
        return "EnsembleWorker_NotchFilter";
    }
    
    //===============================================================================

    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            // A slider change stores all three parameters and broadcasts "Modified", so the length
            // text is re-parsed as well, even if it was not edited.
            this.getAll(true);
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
    }
    
    //===============================================================================

    public void actionPerformed(java.awt.event.ActionEvent e)
    /**
     * Handle enter in the filter length field
     */
    {
        try
        {
            // The source check limits the store to actions from the length field, the only
            // component this listener is registered on here.
            if( e.getSource() == m_lengthText )
            {
                this.getAll(true);
            }
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
        }
    }
    
    //===============================================================================
    
    protected void getAll(boolean broadcast)
    /**
     * Get all components
     */
    {
        try
        {
            // The field text is parsed with 41, 11 and 121 passed alongside it; 41 is the same
            // default length used by editorWidget and work.
            int len = Tools_Widget.extractInteger(m_lengthText, 41, 11, 121);
            m_parameterTree.int_put("Length", len);
             
            m_parameterTree.double_put("Frequency", m_freqSlider.getDoubleValue());
            m_parameterTree.double_put("Width", m_widthSlider.getDoubleValue());

            // getParametersFromWidget passes false, so pulling parameters never triggers a
            // "Modified" broadcast by itself.
            if( broadcast == true )
            {
                this.broadcast(this, "Modified");
            }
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
            // Before editorWidget has built the sliders and text field, getAll would dereference
            // null widgets, so the stored parameters are left as they are.
            if( m_mainWidget == null )
            {
                return;
            }
            this.getAll(false);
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
                // Built only once; later calls return the same widget, so the sliders keep their
                // state and are not reloaded from the tree.
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // TAKE: center frequency
                
                double freq = m_parameterTree.double_get("Frequency", 60.0);
                // Starts at the stored frequency or 60.0, with 1.0 and 120.0 passed as the
                // slider's other values.
                m_freqSlider = new SliderWidget(this, null, "Center frequency", 0, freq, 1.0, 120.0);
                m_freqSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_freqSlider, -1, null, true);
                m_mainWidget.addComponent(m_freqSlider, 0);
                
                double w = m_parameterTree.double_get("Width", 2.0);
                m_widthSlider = new SliderWidget(this, null, "Notch width", 0, w, 1.0, 20.0);
                m_widthSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_widthSlider, -1, null, true);
                m_mainWidget.addComponent(m_widthSlider, 0);
                
                //..
                
                GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);

                // Shows the stored length or 41; the text is checked only when getAll parses it
                // back.
                int filterLen = m_parameterTree.int_get("Length", 41);
                m_lengthText = new JTextField(Integer.toString(filterLen));
                m_lengthText.addActionListener(this);
                grid.addSimple(0, new JLabel("Filter length (samples)"), m_lengthText);
                
                //..
                
                m_mainWidget.addStretch(10);
            }
            return(m_mainWidget);
        }
        catch( Exception error )
        { 
            ExceptionMonitor.add(error);
            // Unlike the other methods, the error is logged and then rethrown, so the caller
            // learns the editor could not be built.
            throw(error);
        }
    }
    
    //===============================================================================
    
    protected void work(Ensemble ensemble) throws Exception
    /**
     * Filter the data
     */
    {
        try
        {
            m_inputEnsemble = ensemble;
            
            //.. Filter geometry
            
            int filterLen = m_parameterTree.int_get("Length", 41);
            // Geometry is read once per ensemble, not per trace; with the defaults the filter gets
            // length 41, center 60.0 and width 2.0.
            double freq = m_parameterTree.double_get("Frequency", 60.0);
            double w = m_parameterTree.double_get("Width", 2.0);

            m_response.setCenter((float)freq);
            m_response.setWidth((float)w);
            m_filter.setFilterLength(filterLen);

            //.. Apply filter to the input ensemble
            
            for( int n = 0 ; n < ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);

                // Traces without data are left untouched and do not resize the scratch buffer.
                if( trace.hasData() == false )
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
                
                data.copyToArray(m_tempArray);

                //-- Apply the filter
                
                m_filter.setDigi(data.getSampleInterval());
                // The trace's own sample interval was handed to the filter just before this, so it
                // never runs with the interval of an earlier trace.
                m_filter.apply(m_tempArray, m_tempArray.length);

                //-- And write it back
                
                data.insertArray(m_tempArray, m_tempArray.length); 
            }
        }
        catch( Exception error )
        { 
            // Errors are recorded rather than thrown; traces already written back keep their
            // filtered data, and Success and Reason report the failure.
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
            // True once work has run, even if that run failed part way.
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
            // The output is the input ensemble object itself, with its traces filtered in place.
            return m_inputEnsemble;
        }
        return(null);
    }
    
} //endclss EnsembleWorker_NotchFilter
