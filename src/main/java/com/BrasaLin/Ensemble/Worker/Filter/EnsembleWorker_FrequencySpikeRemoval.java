/*
 * Removes frequency spikes from every trace that has data, using one threshold kept in the
 * parameter tree. work copies each trace into a scratch array, passes it to the 1D FFT wrapper's
 * spike removal with that threshold, and writes the result back into the trace. The editor has a
 * single text field, and pressing Enter stores its value and broadcasts "Modified". The output is
 * the same ensemble that work received.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_FrequencySpikeRemoval extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;
    /**
     * One wrapper, built with 32, is reused for every trace in every call to work.
     */
    protected FFT_1D_Wrapper m_fft = new FFT_1D_Wrapper(32);
    protected LinearLayoutWidget m_mainWidget;
    protected JTextField m_thresholdText;

    public EnsembleWorker_FrequencySpikeRemoval( )
    {
        try
        {
            Abbreviation = "BP";
            ShortDescription = "Frequency spike removal";
            WorkerType = "Filter";
            InteractiveFlowsOkay = true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public String uniqueID()
    {
        return "EnsembleWorker_FrequencySpikeRemoval";
    }

    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            getAll(true);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            getAll(true);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void getAll(boolean broadcast)
    {
        try
        {
            // Without the editor there is no text field to read, so the stored threshold is left
            // as it is.
            if(m_mainWidget==null) return;
            // Read with 20 as the default and 10 and 200 as limits, matching the label's lower
            // bound of 10.
            float t = (float)Tools_Widget.extractDouble(m_thresholdText, 20.0, 10.0, 200.0);
            m_parameterTree.double_put("Threshold",t);
            if(broadcast) broadcast(this, "Modified");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if(m_mainWidget==null) return;
            getAll(false);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if(m_mainWidget==null)
            {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

                // Starts from the stored threshold, or 20 if none is stored.
                float t = (float)m_parameterTree.double_get("Threshold",20.0);

                m_thresholdText = new JTextField(Float.toString(t));
                m_thresholdText.addActionListener(this);

                m_mainWidget.addComponent(new JLabel("Threshold (>= 10)"),0);
                m_mainWidget.addComponent(m_thresholdText,0);

                m_mainWidget.addStretch(10);
            }
            return m_mainWidget;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }


    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;
            // Read from the parameter tree, not the widget, so an edit takes effect only after
            // getAll has stored it.
            float t = (float)m_parameterTree.double_get("Threshold",20.0);
            for(int n=0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                // Traces without data are skipped and passed through unchanged.
                if(trace.hasData())
                {
                    FloatArrayWrapper data = trace.data();
                    if(m_tempArray==null) m_tempArray = new float[data.length()];
                    // The scratch array is replaced whenever the trace length changes, so it
                    // always matches the trace being processed.
                    if(m_tempArray.length != data.length()) m_tempArray = new float[data.length()];
                    data.copyToArray(m_tempArray);
                    // Spikes are removed from the copy, which then replaces the trace's data in
                    // full.
                    m_fft.removeFrequencySpikes(m_tempArray,t);
                    data.insertArray(m_tempArray,m_tempArray.length);
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }


    public int outputCount()
    {
        return 1;
    }
    public boolean outputValid(int outputIndex) throws Exception
    {
        // Valid only once work has stored an ensemble.
        if(outputIndex==0) return m_inputEnsemble!=null;
        return false;
    }
    public String outputName(int outputIndex) throws Exception
    {
        if(outputIndex==0) return "Default";
        return "ERROR";
    }
    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        if(outputIndex==0) return m_inputEnsemble;
        return null;
    }

    public void reloadEditorWidgetFromParams()
    {

    }


}
