/*
 * Applies a 2D Fourier filter to traces, one receiver line at a time, and writes the result back
 * into each trace's data. work reads every setting from the parameter tree and splits the ensemble
 * into groups by receiver line number. Each group is sorted along the line and skipped if it has
 * fewer than 5 traces. prepDataList then resamples each trace into a 4 ms window starting at the
 * window time, and zeroes any window whose noise level exceeds the cutoff. Only when every trace
 * in the group is valid are the windows filtered as columns of one 2D transform, after which
 * extract_data resamples them back onto each trace's own sample times. The editor widget and
 * getAll copy the user's values into that same parameter tree.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Groups the data by (Receiver.LineNumber) and sorts each group by (Receiver.PointNumber).
 */
public class EnsembleWorker_FFT_2D extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    /**
     * Per-trace working state for the current group, where entry n belongs to trace n of the
     * sorted sub-ensemble. It keeps the trace's sample interval and shifted first-sample time so
     * the filtered window can be mapped back onto the original samples.
     */
    protected class DataInfo
    {
        public boolean Valid = false;

        public float Digi;
        public float Time0;
        public float NoiseLevel;
        public float NoiseWeight;
        public float SpikeWeight = 1.0f;
        public float TotalWeight = 1.0f;
        public CubicTraceInterpolator Interpolator = new CubicTraceInterpolator();
        /**
         * Holds m_window_samples values taken every 4 ms from m_t0, and after the inverse
         * transform holds that trace's filtered column.
         */
        public float[] Window;
    }

    EnsembleWorker_FourierPeakAnalysis m_frequencySpike = new EnsembleWorker_FourierPeakAnalysis();
    protected FFT_2D_Wrapper m_fft = new FFT_2D_Wrapper();
    protected ArrayRenormalization m_renorm = new ArrayRenormalization();
    /**
     * Grows to the largest group seen and is never trimmed, so entries are reused across groups
     * and calls; this is why prepDataList resets each field before use.
     */
    protected ArrayList<DataInfo> m_dataList = new ArrayList<DataInfo>();
    /**
     * Set by work and returned by output, so outputValid stays false until work has run once.
     */
    protected Ensemble m_inputEnsemble = null;
    protected float[] m_tempArray = null;
    protected LinearLayoutWidget m_mainWidget;
    protected SliderWidget m_slider_trace;
    protected SliderWidget m_slider_time;
    protected JTextField m_text_noise_window;
    protected JTextField m_text_noise_cutoff;
    protected JTextField m_text_time0;
    protected JTextField m_text_window;

    public EnsembleWorker_FFT_2D( )
    {
        try
        {
            RequiresShotOrderedData  = true;
            Abbreviation = "FFT2D";
            ShortDescription = "2D FFT";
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
        return "EnsembleWorker_FFT_2D";
    }

    /**
     * Slider changes arrive here, and every value is saved and broadcast as "Modified", not only
     * the one that moved.
     */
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
    public void getParametersFromWidget()
    {
        try
        {
            // getAll reads the widgets directly, so before the editor exists the stored parameters
            // are left as they are.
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
            // Widgets are built once and cached, and each starts from the parameter tree so
            // reopening shows the stored settings.
            if(m_mainWidget==null)
            {
                m_mainWidget = LinearLayoutWidget.vert(0,null);

                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                project.valid();

                String s = "<HTML>This process requires moveout (linear, trend, tomo, etc). <br> It works by first sorting the traces using (Receiver,LineNumber) and (Receiver,PointNumber).</HTML>";
                JLabel lbl = new JLabel(s);
                lbl.setForeground(Color.blue);
                lbl.setBorder(BorderFactory.createRaisedBevelBorder());
                m_mainWidget.addComponent(lbl, 0);

                // Slider values are stored as percentages, and work multiplies them by 0.01, so 20
                // becomes a cutoff of 0.2.
                int off_cutoff = (int)m_parameterTree.double_get("m_slider_trace",20);
                m_slider_trace = new SliderWidget(this,null, "Wavenumber cutoff, trace axis ( between 1 and 99)",0,off_cutoff,1,99);
                m_slider_trace.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(m_slider_trace,0,null,true);
                m_mainWidget.addComponent(m_slider_trace, 0);

                int time_cutoff = (int)m_parameterTree.double_get("m_slider_time",20);
                m_slider_time = new SliderWidget(this,null, "Wavenumber cutoff, time axis ( between 1 and 99)",0,time_cutoff,1,99);
                m_slider_time.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(m_slider_time,0,null,true);
                m_mainWidget.addComponent(m_slider_time, 0);

                GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3,0);
                int row = 0;

                // The same default and limits (-300, from -2000 to 0) are used again in getAll and
                // work, so the field, the stored value and the value work uses share one range.
                double v = m_parameterTree.double_get_range("m_text_time0",-300,-2000,0);
                m_text_time0 = new JTextField(Double.toString(v));
                m_text_time0.addActionListener(this);
                grid.addComponent(new JLabel("Window time (ms)"),row,0);
                grid.addComponent(m_text_time0, row++, 1, 0, 10, 1, 1);

                v = m_parameterTree.double_get_range("m_text_window",500,200,2000);
                m_text_window = new JTextField(Double.toString(v));
                m_text_window.addActionListener(this);
                grid.addComponent(new JLabel("Window length (ms)"),row,0);
                grid.addComponent(m_text_window, row++, 1, 0, 10, 1, 1);

                v = m_parameterTree.double_get_range("m_text_noise_window",200,50,2000);
                m_text_noise_window = new JTextField(Double.toString(v));
                m_text_noise_window.addActionListener(this);
                grid.addComponent(new JLabel("Noise analysis window (ms)"),row,0);
                grid.addComponent(m_text_noise_window, row++, 1, 0, 10, 1, 1);

                v = m_parameterTree.double_get_range("m_text_noise_cutoff",0.7,0.01,0.99);
                m_text_noise_cutoff = new JTextField(Double.toString(v));
                m_text_noise_cutoff.addActionListener(this);
                grid.addComponent(new JLabel("Noise cutoff (between 0 and 1"),row,0);
                grid.addComponent(m_text_noise_cutoff, row++, 1, 0, 10, 1, 1);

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

    /**
     * Needs the editor to have been built, since it reads every widget. Passing false, as
     * getParametersFromWidget does, stores the values without notifying listeners.
     */
    protected void getAll(boolean broadcast)
    {
        try
        {
            m_parameterTree.double_put("m_slider_time",m_slider_time.getDoubleValue());
            m_parameterTree.double_put("m_slider_trace",m_slider_trace.getDoubleValue());

            double v = Tools_Widget.extractDouble(m_text_time0,-300,-2000,0);
            m_parameterTree.double_put("m_text_time0",v);

            v = Tools_Widget.extractDouble(m_text_window,500,200,2000);
            m_parameterTree.double_put("m_text_window",v);

            v = Tools_Widget.extractDouble(m_text_noise_window,200,50,2000);
            m_parameterTree.double_put("m_text_noise_window",v);

            v = Tools_Widget.extractDouble(m_text_noise_cutoff,0.2,0.01,0.99);
            m_parameterTree.double_put("m_text_noise_cutoff",v);

            if(broadcast) broadcast(this, "Modified");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    @Override
    public String getColumnName()
    {
        try
        {
            // The Name parameter is added after a fixed prefix, and an empty string is returned if
            // reading it fails.
            return "FBP_"+this.m_parameterTree.string_get("Name","");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return "";
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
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

    /**
     * Scratch copy of a raw trace that starts at 20 floats and, once it is too small, is replaced
     * by one 100 floats longer than the trace.
     */
    protected float[] m_tempTraceArray = new float[20];
    /**
     * Number of traces in the current group that passed the length and traceOkay checks; work
     * compares it with the group's trace count.
     */
    protected int m_num_valid = 0;

    /**
     * Must follow prepDataList and the FFT for the same group, because entry n of m_dataList is
     * read for trace n. Each original sample time Time0 + s*Digi is looked up in the filtered
     * window. For example, Time0 = 0 and Digi = 2 put sample 3 at 6 ms.
     */
    protected void extract_data(Ensemble ensemble)
    {
        try
        {
            for(int n=0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                DataInfo info = m_dataList.get(n);
                FloatArrayWrapper data = trace.data();
                if(m_tempArray==null) m_tempArray = new float[data.length()];
                // The scratch array is replaced whenever the trace length changes, so copyToArray
                // and insertArray always see matching lengths.
                if(m_tempArray.length != data.length()) m_tempArray = new float[data.length()];
                data.copyToArray(m_tempArray);

                // Re-prepares the interpolator that sampled the raw trace, this time on the
                // filtered window with origin m_t0 and a 4 ms step, replacing its earlier input.
                info.Interpolator.prepareInput(info.Window,(float)m_t0,4.0f);
                for(int s=0; s < data.length(); s++)
                {
                    float t = info.Time0 + s*info.Digi;
                    m_tempArray[s] = info.Interpolator.interpolate(t);
                }

                data.insertArray(m_tempArray,m_tempArray.length);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }



    /**
     * Fills m_dataList and m_num_valid for one group, and must run before the windows are loaded
     * into the FFT.
     */
    protected void prepDataList(Ensemble ensemble)
    {
        try
        {

            while(m_dataList.size() < ensemble.traceCount())
            {
                m_dataList.add(new DataInfo());
            }

            // Converts the noise window from ms to 4 ms samples, rounding: 200 ms gives (int)(0.5
            // + 50) = 50.
            int noiseWindow = (int)(0.5 + m_noise_window/4.0);
            m_num_valid = 0;
            for(int n=0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                DataInfo info = m_dataList.get(n);
                FloatArrayWrapper wrapper = trace.data();
                // Reset on every call because entries carry state from earlier groups.
                info.Valid = false;

                info.Digi = wrapper.getSampleInterval();
                info.Time0 = wrapper.getFirstSampleCoord_WithShifts();

                info.NoiseLevel = 1.0f;
                info.NoiseWeight = 1.0f;
                info.SpikeWeight = 1.0f;
                info.TotalWeight = 1.0f;

                if(info.Window==null) info.Window = new float[m_window_samples];
                // The window buffer is reallocated only when the window length setting changed.
                if(info.Window.length!=m_window_samples) info.Window = new float[m_window_samples];

                // A trace with 10 samples or fewer, or failing traceOkay, stays invalid and its
                // window is not refilled. That keeps m_num_valid below the trace count, so work
                // leaves the whole group unfiltered.
                if(wrapper.length()>10 && trace.traceOkay())
                {
                    m_num_valid += 1;
                    info.Valid = true;

                    // Grows when the trace is as long as the buffer or longer.
                    if(m_tempTraceArray.length <= wrapper.length()) m_tempTraceArray = new float[100+wrapper.length()];
                    wrapper.copyToArray(m_tempTraceArray);

                    info.Interpolator.prepareInput(m_tempTraceArray,info.Time0,info.Digi);
                    for(int s=0; s < m_window_samples; s++)
                    {
                        // Window samples fall every 4 ms from m_t0; with m_t0 = -300, sample 10 is
                        // taken at -260 ms.
                        float t = (float)(m_t0 + s*4.0f);
                        info.Window[s] = info.Interpolator.interpolate(t);
                    }

                    info.NoiseLevel = m_renorm.computeNoiseLevel(info.Window,noiseWindow);
                    // A window noisier than the cutoff is zeroed but kept, so it still occupies
                    // its column and the columns stay in line with the trace order.
                    if(info.NoiseLevel > m_noise_cutoff)
                    {
                        for(int s=0; s < m_window_samples; s++)
                        {
                            info.Window[s] = 0;
                        }
                    }

                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    /**
     * Cached from the parameter tree at the start of work and shared by prepDataList and
     * extract_data.
     */
    double m_off_cutoff = 0.2;     // zero to 1.0
    double m_time_cutoff = 0.2;   // zero to 1.0
    double m_t0 = 0.2;
    double m_window_time = 0.2;
    int m_window_samples = 100;
    double m_noise_window = 0.2;
    double m_noise_cutoff = 0.2;

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            m_inputEnsemble = ensemble;
            // Percent to fraction, so a stored 20 becomes 0.2.
            m_off_cutoff = 0.01*m_parameterTree.double_get("m_slider_trace",20);
            m_time_cutoff = 0.01*m_parameterTree.double_get("m_slider_time",35);
            m_t0 = m_parameterTree.double_get_range("m_text_time0",-300,-2000,0);
            m_window_time = m_parameterTree.double_get_range("m_text_window",500,200,2000);
            // Window length in 4 ms samples, rounded: 500 ms gives 125.
            m_window_samples = (int)(0.5 + m_window_time/4.0);
            m_noise_window = m_parameterTree.double_get_range("m_text_noise_window",200,50,2000);
            m_noise_cutoff = m_parameterTree.double_get_range("m_text_noise_cutoff",0.2,0.01,0.99);

            EnsembleGroupManager egm = new EnsembleGroupManager();
            egm.setParentEnsemble(m_inputEnsemble);
            // One group per distinct receiver line number.
            egm.prepareGroupsBasedOnInteger("Receiver","LineNumber");

            for(int group = 0; group < egm.GroupList.size(); group++)
            {
                Ensemble subEnsemble = egm.GroupList.get(group).GroupEnsemble;
                // Orders the traces along the line so adjacent columns of the 2D transform are
                // neighbouring receivers.
                subEnsemble.sortInt(0,"Receiver","PointNumber","Receiver","PointIndex");
                // Groups with fewer than 5 traces are left untouched.
                if(subEnsemble.traceCount() < 5)
                {
                    continue;
                }

                prepDataList(subEnsemble);

                // A new wrapper is made for each group, since its dimensions depend on the group's
                // trace count.
                FFT_2D_Wrapper fft = new FFT_2D_Wrapper();
                // Column t is trace t only because every trace is valid here; if any trace is
                // invalid, the group's data is not changed.
                if(m_num_valid==subEnsemble.traceCount())
                {
                    fft.setExternalDimensions(m_window_samples, m_num_valid);
                    for(int t=0; t < m_num_valid; t++)
                    {
                        fft.insertColumn_Float(t, m_dataList.get(t).Window);
                    }

                    fft.forward();
                    // The time-axis cutoff is passed first and the trace-axis cutoff second.
                    fft.filter(m_time_cutoff, m_off_cutoff);
                    fft.inverse();

                    for(int t=0; t < m_num_valid; t++)
                    {
                        fft.getColumn_Float(t, m_dataList.get(t).Window);
                    }

                    extract_data(subEnsemble);
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            // Failure is reported through Success and Reason rather than rethrown.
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
        // The output is the input ensemble itself, with its traces' data rewritten by work.
        if(outputIndex==0) return (m_inputEnsemble!=null);
        return false;
    }
    public String outputName(int outputIndex) throws Exception
    {
        if(outputIndex==0) return  "Default";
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
