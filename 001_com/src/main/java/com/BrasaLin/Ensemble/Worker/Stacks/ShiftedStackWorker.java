/*
 * Smooths each seismic trace by averaging it with its neighbouring traces inside groups of an
 * ensemble, optionally aligning each neighbour first by the lag of best cross-correlation. work
 * reads the parameters, splits the ensemble into groups by one integer attribute and sorts each
 * group by another. Each group with at least five traces goes through prepareTraces, which fills
 * one TraceState per trace with a gain and a cubic interpolator, and then stackTraces, which
 * writes the averaged samples back into the trace data. The Swing editor from editorWidget stores
 * every edit into params through saveParameters and broadcasts it.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Shared.ParameterFieldWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The worker is the listener for its own widgets: field actions, checkbox actions and combo item
 * changes all end in saveParameters(true).
 */
public class ShiftedStackWorker  extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener,ItemListener, GenericObjectListener.Listener
{
    /**
     * Run on a group only when gating is enabled, before the header index of the gate value is
     * looked up in the group's dictionary.
     */
    com.BrasaLin.Ensemble.Worker.QC.EnsembleQcProcessor qcProcessor=new com.BrasaLin.Ensemble.Worker.QC.EnsembleQcProcessor();
    /**
     * Supplies the per-trace noise estimate that prepareTraces turns into a noise level and scale
     * factor.
     */
    protected ArrayRenormalization normalizer=new ArrayRenormalization();
    /**
     * Indexed in step with the traces of the group being processed; prepareTraces only appends to
     * it, so its length is the largest group seen so far and entries are reused across groups and
     * calls.
     */
    protected ArrayList<TraceState> traceStates=new ArrayList<TraceState>();
    /**
     * Set at the start of work and returned as output 0, so outputValid turns true once work has
     * been called.
     */
    protected Ensemble ensemble=null;
    protected float sampleBuffer[]=null;
    protected JTabbedPane tabbedPane;
    protected JTextField upperLimitField;
    protected JTextField lowerLimitField;
    protected JCheckBox applyCheckBox;
    protected JComboBox<String> windowSizeCombo;
    protected JCheckBox smoothCheckBox;
    protected JTextField sampleCountField;
    protected JTextField thresholdField;
    protected JCheckBox gateCheckBox;
    /**
     * Spacing of the samples stored in TraceState.interpolatedValues, in the same units as the
     * trace sample coordinates.
     */
    protected float stepSize=4.0f;
    /**
     * Half width of the correlation window and of the interpolatedValues range; work overwrites
     * this default from params before each run.
     */
    protected float halfWindow=200.0f;
    /**
     * Largest lag tried in either direction by findBestLag; also overwritten by work from params.
     */
    protected float maxShift=60.0f;
    /**
     * Copied from params in work; when false, stackTraces adds neighbours with zero lag and never
     * calls findBestLag.
     */
    protected boolean applyShift=false;
    /**
     * Scratch copy of the current trace's samples, grown when a trace does not fit and shared by
     * all traces.
     */
    protected float workBuffer[]=new float[20];
    private static RefractionModel2[] stateArray;
    private static final String[] STRINGS;

    static
    {
        // decodes the string table
        String[] decoded=new String[59];
        RefractionModel2[] states=new RefractionModel2[5];
        int count=0;
        String source="";
        int sourceLength="".length();
        // Installs a five-element array as the shared state array before any strings are built;
        // the worker methods read it back through getStateArray.
        setStateArray(states);
        int chunkLength=11;
        int pos=0;
        int key=89;
        boolean lastBlock=false;
        while(true)
        {
            char[] chars=source.substring(pos,pos+chunkLength).toCharArray();
            for(int j=0;j<chars.length;j++)
            {
                int mask;
                switch(j%7)
                {
                    case 0:
                        mask=77;
                        break;
                    case 1:
                        mask=94;
                        break;
                    case 2:
                        mask=104;
                        break;
                    case 3:
                        mask=20;
                        break;
                    case 4:
                        mask=110;
                        break;
                    case 5:
                        mask=123;
                        break;
                    default:
                        mask=6;
                        break;
                }
                // Each character is XOR-ed with the current key combined with a mask chosen by its
                // position modulo 7, so equal characters in one chunk map to different results.
                chars[j]=(char)(chars[j]^(key^mask));
            }
            decoded[count++]=new String(chars).intern();
            pos+=chunkLength;
            if(pos<sourceLength)
            {
                // After the first chunk, the length of each following chunk is read from the
                // single character that precedes it.
                chunkLength=source.charAt(pos);
                pos++;
            }
            else if(!lastBlock)
            {
                source="";
                sourceLength="".length();
                chunkLength=9;
                pos=0;
                key=40;
                lastBlock=true;
            }
            else
            {
                break;
            }
        }
        STRINGS=decoded;
    }

    /**
     * Per-trace working data filled by prepareTraces and read by stackTraces and findBestLag; one
     * instance is kept per trace index and reset, not recreated, for each group.
     */
    protected class TraceState
    {
        /**
         * True only for traces with more than 10 samples whose traceOkay() holds; stackTraces uses
         * only valid traces as neighbours.
         */
        public boolean valid=false;
        public float sampleInterval;
        public float firstSampleCoord;
        /**
         * Noise estimate scaled by 100, taken from the normalizer over the trace samples.
         */
        public float noiseLevel;
        /**
         * Equals 100 / (threshold + noiseLevel); for example noiseLevel 5 and threshold 0.03 give
         * about 19.88.
         */
        public float scaleFactor;
        /**
         * Gate weight 1 / (0.0001 + w*w) from the trace header; stays 1 when gating is off.
         */
        public float weight=1.0f;
        /**
         * Product of the weight and, when smoothing is on, the scale factor; every sample is
         * multiplied by it before interpolation.
         */
        public float gain=1.0f;
        public CubicTraceInterpolator interpolator=new CubicTraceInterpolator();
        /**
         * Interpolated samples from -halfWindow to +halfWindow in steps of stepSize, reallocated
         * only when that count changes.
         */
        public float interpolatedValues[];

        protected TraceState()
        {
            RefractionModel2[] _a=getStateArray();
            if(_a==null) RefractionModel2.setCounters(new int[4]);
        }
    };

    /**
     * Sets the base-class flags and the title, category and description shown for the worker,
     * taken from the string table; a failure is recorded, not thrown.
     */
    public ShiftedStackWorker()
    {
        try
        {
            editable=true;
            title=STRINGS[58];
            category=STRINGS[49];
            description=STRINGS[24];
            selectable=true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[43];
    }

    /**
     * Any notification from a watched object is passed on as a broadcast from this worker.
     */
    public void handleGenericObjectListener(Object source, Object type)
    {
        try
        {
            broadcast(this,STRINGS[39]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Saves all widget values and broadcasts the change, like the Swing listeners below.
     */
    public void handleParameterWidgetChanged(Object widget)
    {
        try
        {
            saveParameters(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if(tabbedPane==null) return;
            saveParameters(false);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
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
        RefractionModel2 _a[]=getStateArray();
        try
        {
            if(tabbedPane==null)
            {
                tabbedPane=new JTabbedPane();
                RefractionModel2 model=RefractionModel2.createDefault();
                model.initialize();
                LinearLayoutWidget w=LinearLayoutWidget.vert(0,null);
                ParameterFieldWidget pfw=new ParameterFieldWidget(STRINGS[30],0,params,this,
                                                                    STRINGS[13],STRINGS[20],STRINGS[4],STRINGS[36]);
                w.addComponent(pfw,0);
                double id;
                pfw=new ParameterFieldWidget(STRINGS[3],0,params,this,
                                             STRINGS[38],STRINGS[55],STRINGS[41],STRINGS[45]);
                w.addComponent(pfw,0);
                LinearLayoutWidget w2=w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,STRINGS[18],0);
                id=params.int_get(STRINGS[1],3);
                // Maps the odd stack width stored in params to a combo index: 3 gives 3/2-1 = 0, 7
                // gives 2; saveParameters reverses it with 3 + index*2.
                id=(int)id/2-1;
                int draw_height=(int)id;
                windowSizeCombo=new JComboBox<String>();
                int n=1;
                do
                {
                    try
                    {
                        // Adds up to ten entries built from n*2+1 and n, so entry index 0 stands
                        // for a width of 3 traces and index 9 for 21.
                        windowSizeCombo.addItem(String.format(STRINGS[8],n*2+1,n));
                        ++n;
                        if(_a==null) break;
                    }
                    catch(Exception e)
                    {
                        throw wrapException(e);
                    }
                }
                while(n<11);
                if(_a!=null)
                {
                    windowSizeCombo.setSelectedIndex(draw_height);
                    windowSizeCombo.addItemListener(this);
                    w2.addComponent(windowSizeCombo,0);
                    w.addStretch(10);
                    tabbedPane.addTab(STRINGS[46],w);

                    w=LinearLayoutWidget.vert(0,null);
                    w2=w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,STRINGS[48],0);
                }
                double d=params.double_get(STRINGS[51],0.03);
                // The threshold is clamped to 0.01..1.0 before display, so a stored 5.0 shows as
                // 1.0.
                d=Math.max(0.01,d);
                d=Math.min(1.0,d);
                thresholdField=new JTextField(Double.toString(d));
                thresholdField.addActionListener(this);
                int _a2=params.int_get(STRINGS[2],20);
                // The sample count is clamped to 5..500 before display.
                _a2=Math.max(5,_a2);
                _a2=Math.min(500,_a2);
                sampleCountField=new JTextField(Integer.toString(_a2));
                sampleCountField.addActionListener(this);
                smoothCheckBox=new JCheckBox(STRINGS[27]);
                smoothCheckBox.addActionListener(this);
                smoothCheckBox.setSelected(params.bool_get(STRINGS[22],false));
                w2.addComponent(smoothCheckBox,0);
                w2.createGapLabel(10);
                w2.addComponent(new JLabel(STRINGS[5]),0);
                w2.addComponent(sampleCountField,0);
                w2.createGapLabel(10);
                w2.addComponent(new JLabel(STRINGS[44]),0);
                w2.addComponent(thresholdField,0);

                w2=w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,STRINGS[35],0);
                gateCheckBox=new JCheckBox(STRINGS[33]);
                gateCheckBox.addActionListener(this);
                gateCheckBox.setSelected(params.bool_get(STRINGS[15],false));
                w2.addComponent(gateCheckBox,0);
                w.addStretch(10);
                tabbedPane.addTab(STRINGS[22],w);

                double d1=params.double_get(STRINGS[40],60.0);
                double d2=params.double_get(STRINGS[42],300.0);
                lowerLimitField=new JTextField(Double.toString(d1));
                lowerLimitField.addActionListener(this);
                upperLimitField=new JTextField(Double.toString(d2));
                upperLimitField.addActionListener(this);
                w=LinearLayoutWidget.vert(0,null);
                JLabel label=new JLabel(STRINGS[6]);
                label.setForeground(Color.red);
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                w.addComponent(label,0);
                applyCheckBox=new JCheckBox(STRINGS[56]);
                applyCheckBox.addActionListener(this);
                applyCheckBox.setSelected(params.bool_get(STRINGS[37],false));
                w.addComponent(applyCheckBox,0);
                GridLayoutWidget gw=w.createGridLayoutWidget(3,0);
                gw.addSimple(0,new JLabel(STRINGS[21]),upperLimitField);
                gw.addSimple(1,new JLabel(STRINGS[31]),lowerLimitField);
                w.addStretch(10);
                tabbedPane.addTab(STRINGS[0],w);

                // Shrinks the font of the whole pane and its children by two points.
                Tools_FontChanger.changeSizeOfFont(tabbedPane,-2,null,true);
            }
            return tabbedPane;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Copies every widget value into params, parsing text fields with a default and a range, and
     * broadcasts a change only when the flag is true. Must not run before editorWidget has created
     * the widgets.
     */
    protected void saveParameters(boolean _a)
    {
        try
        {
            int n=0;
            // Combo index 0 stores 3, index 1 stores 5, and so on: always an odd stack width.
            n=3+(windowSizeCombo.getSelectedIndex())*2;
            params.int_put(STRINGS[19],n);
            boolean b=smoothCheckBox.isSelected();
            params.bool_put(STRINGS[7],b);
            double d=Tools_Widget.extractDouble(thresholdField,0.03,0.01,1.0);
            params.double_put(STRINGS[23],d);
            // Text that fails to parse falls back to 20; parsed values are kept within 10..1000.
            n=Tools_Widget.extractInteger(sampleCountField,20,10,1000);
            params.int_put(STRINGS[28],n);
            b=gateCheckBox.isSelected();
            params.bool_put(STRINGS[10],b);
            // The upper limit defaults to 300 and is kept within 50..500; the lower limit below
            // defaults to 50 and is kept within 20..500.
            d=Tools_Widget.extractDouble(upperLimitField,300.0,50.0,500.0);
            params.double_put(STRINGS[54],d);
            d=Tools_Widget.extractDouble(lowerLimitField,50.0,20.0,500.0);
            try
            {
                params.double_put(STRINGS[9],d);
                params.bool_put(STRINGS[57],applyCheckBox.isSelected());
                if(_a) broadcast(this,STRINGS[29]);
            }
            catch(Exception ex)
            {
                throw wrapException(ex);
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName()
    {
        try
        {
            return STRINGS[47]+params.string_get(STRINGS[25],"");
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return "";
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // returns the shift with the largest cross-correlation between the two traces
    protected float findBestLag(TraceState s1,TraceState s2)
    {
        // Tries every whole-unit lag from -maxShift to +maxShift and, for each, sums
        // s1(x)*s2(x+lag) over x from -halfWindow to halfWindow in steps of 4. With maxShift 60
        // and halfWindow 300 that is 121 lags of 150 products each. Only a strictly larger sum
        // replaces the best, so the first lag of a tie wins, and 0 is returned when no sum is
        // positive or either interpolator has no valid input.
        RefractionModel2[] _a=getStateArray();
        try
        {
            float shift=0.0f;
            if(!s1.interpolator.inputValid()) return 0.0f;
            if(!s2.interpolator.inputValid()) return 0.0f;

            float maxcor=0.0f;
            float result=0.0f;
            float v1;
            float v2;
            shift=-maxShift;
            float rcor;
            while(shift<=maxShift)
            {
                rcor=0.0f;
                if(_a==null) return -halfWindow;
                for (float x = -halfWindow; x < halfWindow; x += 4.0f) {
                    v1 = s1.interpolator.interpolate(x);
                    v2 = s2.interpolator.interpolate(x + shift);
                    rcor += v1 * v2;
                }
                if(rcor>maxcor)
                {
                    maxcor=rcor;
                    result=shift;
                }
                ++shift;
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return 0.0f;
        }
    }

    /**
     * Walks every trace of ens with its TraceState; traceStates.get throws when the list is
     * shorter than the ensemble, and that exception is recorded by ExceptionMonitor, so it needs
     * prepareTraces to have grown the list first.
     */
    protected void ensureTraceStates(Ensemble ens)
    {
        RefractionModel2[] _a=getStateArray();
        try
        {
            int m=0;
            do
            {
                try
                {
                    if (m < ens.traceCount()) {
                    } else break;
                    EnsembleTrace tr = ens.trace(m);
                    TraceState s = traceStates.get(m);

                    ++m;
                    if (_a != null) continue;
                    if (_a == null) break;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }
            while(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Fills one TraceState per trace of ens: resets its fields, skips short or bad traces,
     * measures noise, applies the gate weight and optional scale to a copy of the samples,
     * prepares the interpolator and samples it on the stepSize grid. Must run after work has set
     * halfWindow and before stackTraces reads the states.
     */
    protected void prepareTraces(Ensemble ens)
    {
        RefractionModel2[] _a=getStateArray();
        try
        {
            boolean extract_window=params.bool_get(STRINGS[15],false);
            int window_depth=-9999;
            // With gating on, the QC processor runs over the group first so that the header entry
            // read for each trace's weight can be found; without gating the index stays -9999 and
            // is never read.
            if(extract_window)
            {
                qcProcessor.performWork(ens);
                window_depth=ens.dictionary().getEntryIndex(STRINGS[11],STRINGS[16]);
            }
            boolean smooth_interval=params.bool_get(STRINGS[22],false);
            double noise_threshold;
            noise_threshold=params.double_get(STRINGS[51],0.03);
            noise_threshold=Math.max(0.01,noise_threshold);
            noise_threshold=Math.min(1.0,noise_threshold);
            int analysis_size;
            analysis_size=params.int_get(STRINGS[2],20);
            analysis_size=Math.max(5,analysis_size);
            analysis_size=Math.min(500,analysis_size);
            // Grid size covering -halfWindow..+halfWindow inclusive: halfWindow 300 and stepSize 4
            // give 1 + 2*75 = 151 points.
            int ndata=1+2*(int)(halfWindow/stepSize);
            do
            {
                try
                {
                    // Grows traceStates until it has at least one entry per trace of this group;
                    // it never shrinks.
                    if (traceStates.size() < ens.traceCount()) {
                    } else break;
                    traceStates.add(new TraceState());
                    if (_a != null) continue;
                    if (_a == null) return;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }
            while(true);
            int _d;
            float level;
            float t;
            TraceState s;
            FloatArrayWrapper data;
            EnsembleTrace tr;
            for(_d=0;_d<ens.traceCount();++_d)
            {
                tr = ens.trace(_d);
                s = traceStates.get(_d);
                data = tr.data();

                // Every field is reset first so a state reused from a larger earlier group keeps
                // no values when this trace is skipped.
                s.valid = false;
                s.sampleInterval = data.getSampleInterval();
                s.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
                s.noiseLevel = 1.0f;
                s.scaleFactor = 1.0f;
                s.weight = 1.0f;
                s.gain = 1.0f;
                if (_a == null) return;

                if (s.interpolatedValues == null) s.interpolatedValues = new float[ndata];
                if (s.interpolatedValues.length != ndata) s.interpolatedValues = new float[ndata];

                // Traces with 10 or fewer samples or failing traceOkay() stay invalid and keep
                // gain 1.
                if (data.length() <= 10 || !tr.traceOkay()) continue;
                s.valid = true;
                // The buffer is grown to the trace length plus 100 whenever it is not longer than
                // the trace.
                if (workBuffer.length <= data.length()) workBuffer = new float[data.length() + 100];
                data.copyToArray(workBuffer);
                // Only the first data.length() samples are passed, so stale values past the end of
                // the buffer do not enter the noise estimate.
                level = 100.0f * normalizer.computeNoiseLevel(Arrays.copyOf(workBuffer, data.length()), analysis_size);
                s.noiseLevel = level;
                s.scaleFactor = 100.0f / ((float) noise_threshold + s.noiseLevel);

                // find edit weight
                if (extract_window) {
                    float w = tr.header().getFloat(window_depth);
                    // For example a header value of 0.5 gives 1 / 0.2501, about 4.0; a value of 0
                    // gives 10000.
                    s.weight = 1.0f / (0.0001f + w * w);
                    s.gain *= s.weight;
                }
                if(smooth_interval) s.gain*=s.scaleFactor;
                // Multiplies the whole buffer by the gain, not only the current trace's samples.
                for(int _c=0;_c<workBuffer.length;++_c)
                {
                    workBuffer[_c] *= s.gain;
                }
                s.interpolator.prepareInput(workBuffer,s.firstSampleCoord,s.sampleInterval);

                for(int n=0;n<ndata;++n)
                {
                    t = -halfWindow + n * stepSize;
                    s.interpolatedValues[n] = s.interpolator.interpolate(t);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Replaces each trace of ens with the mean of itself and its valid neighbours within the stack
     * width, sampled at the trace's own coordinates and optionally shifted by findBestLag. Reads
     * the TraceStates left by prepareTraces and writes through insertArray, so it must follow
     * prepareTraces for the same group.
     */
    protected void stackTraces(Ensemble ens)
    {
        RefractionModel2[] _a=getStateArray();
        try
        {
            int widthTraces = params.int_get(STRINGS[1],3);
            widthTraces /= 2;
            // Half width of the neighbourhood in traces: a stored 3 gives 1, so traces i-1..i+1
            // are used; 7 gives 3, and the result is kept within 1..10.
            widthTraces = Math.max(1, widthTraces);
            widthTraces = Math.min(10, widthTraces);
            float buffer[] = new float[10];
            FloatArrayWrapper data;
            TraceState s;
            float firstCoord;
            float interval;
            int counts;
            float v;
            float coord;
            TraceState s2;
            int k;
            int m;
            float gain;
            int _i;
            for (_i = 0; _i < ens.traceCount(); ++_i) {
                s = traceStates.get(_i);
                data = ens.trace(_i).data();
                if (_a == null) return;

                // The centre trace needs a prepared interpolator and more than 10 samples; its
                // valid flag is only checked when it is visited as a neighbour.
                if (!s.interpolator.inputValid() || data.length() <= 10) continue;
                if (buffer.length != data.length())
                    buffer = new float[data.length()];

                for (m = 0; m < buffer.length; ++m) {
                    buffer[m] = 0.0f;
                }

                firstCoord = data.getFirstSampleCoord_WithShifts();
                interval = data.getSampleInterval();
                counts = 0;

                // Neighbours beyond either end of the group are skipped, so edge traces average
                // fewer contributions.
                for (k = _i - widthTraces; k <= _i + widthTraces; ++k) {
                    if (k < 0 || k >= ens.traceCount()) continue;
                    s2 = traceStates.get(k);
                    if (!s2.valid || !s2.interpolator.inputValid())
                        continue;
                    // The count includes the centre trace itself whenever it is valid.
                    ++counts;
                    float shift = 0.0f;
                    if (applyShift) shift = findBestLag(s, s2);

                    coord = firstCoord;
                    for (m = 0; m < buffer.length; ++m) {
                        // Each neighbour is sampled at the centre trace's coordinates plus the
                        // lag, so the output keeps the centre trace's sampling.
                        v = s2.interpolator.interpolate(coord + shift);
                        buffer[m] += v;
                        coord += interval;
                    }
                }

                // With fewer than two contributions the trace data is left unchanged; otherwise
                // the sum is divided by the count, for example three neighbours scale by 1/3.
                if (counts >= 2) {
                    gain = 1.0f / (float) counts;
                    for (m = 0; m < buffer.length; ++m) {
                        buffer[m] *= gain;
                    }
                    data.insertArray(buffer, buffer.length);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Copies the run parameters into fields, groups ens by one integer attribute, sorts each group
     * by another and processes each group that has at least five traces. Any failure is recorded
     * and marks the run as failed with the exception message; ensemble has already been set by
     * then.
     */
    protected void work(Ensemble ens) throws Exception
    {
        RefractionModel2[] _a=getStateArray();
        try
        {
            ensemble=ens;
            int n=0;
            n=params.int_get(STRINGS[1],3);
            applyShift=params.bool_get(STRINGS[37],false);
            halfWindow=(float)params.double_get(STRINGS[42],300.0);
            maxShift=(float)params.double_get(STRINGS[40],50.0);
            // sort
            String attr1=params.string_get(STRINGS[12],STRINGS[41]);
            String order1=params.string_get(STRINGS[50],STRINGS[52]);
            String attr2=params.string_get(STRINGS[17],STRINGS[41]);
            String order2=params.string_get(STRINGS[26],STRINGS[32]);
            EnsembleGroupManager groups=new EnsembleGroupManager();
            groups.setParentEnsemble(ensemble);
            // Groups are formed by the second attribute and its order; the first attribute then
            // orders traces within each group.
            groups.prepareGroupsBasedOnInteger(attr2,order2);
            int groupCount=0;
            do
            {
                try
                {
                    if (groupCount < groups.groupList.size()) {
                    } else break;
                    EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groups.groupList.get(groupCount);
                    Ensemble g = group.ensemble;

                    g.sortInt(0, attr1, order1, STRINGS[41], STRINGS[53]);
                    if (_a == null) return;
                    // Groups with fewer than five traces are left untouched.
                    if (g.traceCount() < 5) {
                    } else {
                        prepareTraces(g);
                        stackTraces(g);
                    }
                    ++groupCount;
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }
            while(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            workSucceeded=false;
            errorMessage=e.getMessage();
        }
    }

    public int outputCount()
    {
        return 1;
    }

    /**
     * Only output 0 exists, and it is valid once work has stored an ensemble.
     */
    public boolean outputValid(int n) throws Exception
    {
        try
        {
            if(n==0) return (ensemble!=null);
            return false;
        }
        catch(Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * Index 0 has its own label; every other index gets one shared fallback label.
     */
    public String outputName(int n) throws Exception
    {
        try
        {
            if(n==0) return STRINGS[34];
        }
        catch(Exception e)
        {
            throw wrapException(e);
        }
        return STRINGS[14];
    }

    @Override
    public Ensemble output(int n) throws Exception
    {
        try
        {
            if(n==0) return ensemble;
            return null;
        }
        catch(Exception e)
        {
            throw wrapException(e);
        }
    }

    public void reloadEditorWidgetFromParams() {}

    public static void setStateArray(RefractionModel2[] _rmstateArray) {
        ShiftedStackWorker.stateArray = _rmstateArray;
    }

    public static RefractionModel2[] getStateArray() {
        return stateArray;
    }

    /**
     * Returns the exception itself, so rethrown exceptions keep their original type and stack
     * trace.
     */
    private static Exception wrapException(Exception paramException) {
        return paramException;
    }
}
