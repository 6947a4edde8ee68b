/*
 * Smooths seismic ensembles by replacing each trace with the average of itself and its active
 * neighbours, group by group. work splits the input through EnsembleGroupManager and sorts each
 * group. For groups of at least five traces it calls prepareTraceStates, which gives each trace a
 * TraceState with an amplitude-scaled cubic interpolator, and then stackEnsemble, which reads
 * neighbours through those interpolators and writes the averages back into the traces. The single
 * output is the input ensemble itself, changed in place. A Swing editor writes the stacking
 * window, a checkbox and a noise window into the parameters and broadcasts each change.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Acts as its own listener for the combo, checkbox and text field, so every edit runs
 * applyWidgetValues with notification.
 */
public class TraceStacker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{

    @Override
    public String uniqueID() { return STRING_TABLE[18]; }


    /**
     * Built by the first editorWidget call and reused afterwards; while it is null no widgets
     * exist, which getParametersFromWidget checks before reading them.
     */
    protected LinearLayoutWidget    layout=null;
    protected JComboBox<String>     windowCombo;
    protected JCheckBox             enabledCheckBox;
    protected JTextField            windowField;
    /**
     * Set by work to the ensemble it was given; output returns this same object, so the result is
     * the processed input.
     */
    protected Ensemble              inputEnsemble=null;

    public void handleParameterWidgetChanged(Object o)
    {
        try {
            applyWidgetValues(true);
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        String t;
t=StackingWorker.getTag();
        try {
            // Widgets are created only once; later calls return the cached layout without
            // rereading parameters.
            if (layout==null)
            {
                layout = LinearLayoutWidget.vert(0, null);

                RefractionModel m=RefractionModel.instance();
                m.initialize();

                GridLayoutWidget grid = layout.createGridLayoutWidget(3,0);
                int x=0;

                //  Without a tag, the rest of these controls are skipped
                controls:
                {
                    //  Stacking window
                    {
                        grid.createLabel(STRING_TABLE[22], x, 0);
                        int window = parameters.int_get(STRING_TABLE[14], 7);
                        // Maps the stored width in traces to a combo index: the default 7 gives
                        // 7/2-1 = 2, the third entry, which offers 1+2*3 = 7 traces.
                        int k0 = window/2 - 1;

                        windowCombo=new JComboBox<String>();
                        for (int k=1; k <= 10; k++) {
                            // Entry k (from 1) offers 1+2k traces, so the list runs 3, 5, ... 21
                            // and index i means 3+2i, the mapping applyWidgetValues uses.
                            String name = String.format(STRING_TABLE[5], 1 + 2*k, k);
                            windowCombo.addItem(name);
                            if (t==null) break controls;
                        }
                        windowCombo.setSelectedIndex(k0);
                        windowCombo.addItemListener(this);
                        grid.addComponent(windowCombo, x++, 1);
                    }


                    //  Enabled
                    enabledCheckBox=new JCheckBox(STRING_TABLE[7]);
                    enabledCheckBox.addActionListener(this);
                    enabledCheckBox.setSelected(parameters.bool_get(STRING_TABLE[12], true));
                    grid.addComponent(enabledCheckBox, x++, 1);

                    grid.createLabel(STRING_TABLE[16], x, 0);
                }

                {
                    //  Noise window
                    double ms = parameters.double_get(STRING_TABLE[3], 300.0);
                    // Clamped to 50..2000 ms before display, so a stored 3000 shows as 2000.
                    ms=Math.max(50.0, ms);
                    ms=Math.min(2000.0, ms);
                    windowField = new JTextField(Double.toString(ms));
                    windowField.addActionListener(this);
                    grid.addComponent(windowField, x++, 1);
                }

                layout.addStretch(10);
            }
        }catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        return layout;
    }
    public void reloadEditorWidgetFromParams()
    {
    }

    protected void applyWidgetValues(boolean notify)
    {
        try {
            //  Stacking window
            {
                int k = windowCombo.getSelectedIndex();
                // Index to width: index 0 gives 3 traces, index 9 gives 21.
                int window = 3+2*k;
                parameters.int_put(STRING_TABLE[11], window);
            }

            //  Enabled checkbox
            {
                boolean b = enabledCheckBox.isSelected();
                parameters.bool_put(STRING_TABLE[15], b);
            }

            //  Window
            {
                // Called with default 300 and bounds 50 and 2000, the same values editorWidget
                // uses when filling the field.
                double ms = Tools_Widget.extractDouble(windowField, 300.0, 50.0, 2000.0);
                try {
                    parameters.double_put(STRING_TABLE[19], ms);

                    // Only listener-driven calls broadcast; getParametersFromWidget passes false,
                    // so collecting values fires no change notice.
                    if (notify) {
                        broadcast(this, STRING_TABLE[2]);
                    }
                }catch (Exception e) {
                    throw wrapError(e);
                }
            }

        }catch (Exception e) {
            // Failures are logged here rather than thrown, so listener callbacks never propagate
            // an exception.
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void getParametersFromWidget()
    {
        try {
            // There is nothing to read until editorWidget has built the widgets.
            if (layout == null) return;
            applyWidgetValues(false);
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        try {
            applyWidgetValues(true);
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try {
            applyWidgetValues(true);
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public TraceStacker()
    {
try{
        multiTrace=true;
        category=STRING_TABLE[1];
        description=STRING_TABLE[10];
        group=STRING_TABLE[17];
        ready=true;
}catch (Exception e) {
    ExceptionMonitor.add(e);
}
    }

    protected void work(Ensemble e) throws Exception
    {
        String t;
t=StackingWorker.getTag();
        try {
            inputEnsemble=e;

            {
                // Each group is stacked separately, so no average mixes traces from different
                // groups.
                EnsembleGroupManager groups=new EnsembleGroupManager();
                groups.setParentEnsemble(inputEnsemble);
                groups.prepareGroupsBasedOnInteger(STRING_TABLE[9], STRING_TABLE[20]);

                for (int k=0; k < groups.groupInfos.size(); k++)
                {
                    Ensemble group=((EnsembleGroupManager.GroupInfo) groups.groupInfos.get(k)).ensemble;
                    // Sorting fixes the neighbour order; the stacking window runs over positions
                    // in this sorted order.
                    group.sortInt(0, STRING_TABLE[4], STRING_TABLE[0], STRING_TABLE[4], STRING_TABLE[6]);
                    if (t==null) return;

                    try {
                        // Groups with fewer than five traces keep their original samples.
                        if (group.traceCount()>=5)
                        {


                            // Must run before stackEnsemble, which relies on the active flags and
                            // interpolators this sets for the same group.
                            prepareTraceStates(group);


                            //  Generate stack
                            stackEnsemble(group);
                        }
                    }catch (Exception e1) {
                        throw wrapError(e1);
                    }
                }
            }
        }catch (Exception ex) {
            // An error in any group ends the loop; groups already stacked keep their new samples,
            // and the message is kept in errorMessage.
            ExceptionMonitor.add(ex);
            failed=false;
            errorMessage=ex.getMessage();
        }
    }

    /**
     * Per-trace working data, held at the trace's position in the current group.
     */
    protected class TraceState
    {
        public boolean                      active = false;     //  Whether this trace contributes to stacks
        public float                        sampleInterval;     //  Sample interval
        public float                        firstSampleCoord;   //  Time corresponding to zero index in input arrays
        public float                        unitWeight;         //  Unit weight
        public float                        noiseScale;         //  Noise-based weight
        public float                        traceGain;          //  Trace gain
        public float                        amplitudeScale;     //  Multiplied by samples
        public CubicTraceInterpolator       interpolator;       //  Interpolator over the scaled samples

        protected TraceState()
        {
String t;
t=StackingWorker.getTag();
    // Created once per state; prepareTraceStates re-prepares it for each group.
    interpolator=new CubicTraceInterpolator();
    amplitudeScale=1.0f;
    traceGain=1.0f;
    active=false;

            if (t==null) {
                RefractionModel.setCounter(RefractionModel.getCounter() + 1);
            }
        }

    }

    /**
     * Grows to the largest group seen and never shrinks; entries are reused across groups, so
     * prepareTraceStates resets the fields it depends on.
     */
    protected ArrayList<TraceState>     traceStates=new ArrayList<TraceState>();
    /**
     * Returns its argument unchanged, so the catch-and-rethrow blocks that use it pass exceptions
     * on as they are.
     */
    private static Exception wrapError(Exception e){
        return e;
    }

    protected float[]                   stackedValues=null;
    /**
     * Shared scratch buffer for prepareTraceStates, grown when needed and reused for every trace.
     */
    protected float[]                   sampleBuffer=new float[20];

    protected void stackEnsemble(Ensemble groupEnsemble)
    {
String t;
t=StackingWorker.getTag();
        try {
            int stackingWindow = parameters.int_get(STRING_TABLE[14], 3);
            // Half the window on each side: width 7 gives range 3, so positions x0-3 to x0+3 are
            // averaged; the clamps keep range between 1 and 10 whatever is stored.
            int range = stackingWindow / 2;
            range=Math.max(1, range);
            range=Math.min(10, range);

            // Accumulator for one target trace's stack; it is resized to match each target trace.
            float[] tuBuffer = new float[10];

            for (int x0=0; x0 < groupEnsemble.traceCount(); x0++)
            {
                TraceState v0 = traceStates.get(x0);
                FloatArrayWrapper a0 = groupEnsemble.trace(x0).data();

                try {
                    if (t==null) return;
                    // Traces of 10 samples or fewer, or without a prepared interpolator, keep
                    // their original samples.
                    if (v0.interpolator.inputValid() && a0.length() > 10)
                    {
                        //  Make sure tuBuffer is ready
                        if (tuBuffer.length != a0.length()) {
                            tuBuffer = new float[a0.length()];
                        }

                        // Cleared for each target trace because the neighbours' values are summed
                        // into it.
                        for (int k = 0; k < tuBuffer.length; k++) {
                            tuBuffer[k] = 0.0f;
                        }

                        // Neighbours are sampled at this trace's own times t0, t0+dt, ..., so
                        // traces with different start times are aligned by time rather than by
                        // sample index.
                        float t0 = a0.getFirstSampleCoord_WithShifts();
                        float dt = a0.getSampleInterval();

                        //  We stack all neighboring traces with this one.  Only
                        //  active traces will contribute to this stack.  Also,
                        //  the stack must contain at least two traces.
                        int numStacked = 0;

                        for (int x = x0 - range; x <= x0 + range; x++) {
                            // Window positions past either end of the group are dropped, so traces
                            // near the edges average fewer neighbours.
                            if (x >= 0 && x < groupEnsemble.traceCount()) {

                                TraceState v = traceStates.get(x);

                                try {
                                    // Inactive traces, those too short or failing traceOkay, add
                                    // nothing and are not counted.
                                    if (!v.active) {
                                        continue;
                                    }


                                    if (!v.interpolator.inputValid()) {
                                        continue;
                                    }
                                }catch (Exception e) {
                                    throw wrapError(e);
                                }

                                numStacked++;
                                // The shift is zero, so each neighbour is read at exactly the
                                // target's sample times.
                                float shift=0.0f;

                                float time = t0;
                                for (int k2=0; k2 < tuBuffer.length; k2++, time+=dt)
                                {
                                    // Values come from the amplitude-scaled samples handed to
                                    // prepareInput, not from the trace's current data.
                                    float scaledValue = v.interpolator.interpolate(time + shift);
                                    tuBuffer[k2]+=scaledValue;
                                }
                            }
                        }

                        //  Normalize
                        if (numStacked >= 2) {

                            // Plain mean by count: with 5 contributors each sum is multiplied by
                            // 0.2. Noise weights enter only through the scaled samples, not
                            // through the divisor.
                            float n = 1.0F / numStacked;
                            for (int k = 0; k < tuBuffer.length; k++) {
                                tuBuffer[k] *= n;
                            }

                            //  Replace samples
                            a0.insertArray(tuBuffer, tuBuffer.length);
                        }
                    }
                }catch (Exception e) {
                    throw wrapError(e);
                }
            }
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    protected void prepareTraceStates(Ensemble groupEnsemble)
    {
String t;
t=StackingWorker.getTag();
        try {
            //  Noise weighting flag
            boolean z = parameters.bool_get(STRING_TABLE[12], false);

            double d2=parameters.double_get(STRING_TABLE[13], 0.03);
            d2=Math.max(0.01, d2);
            d2=Math.min(1.0, d2);

            double ms = parameters.double_get(STRING_TABLE[3], 300.0);

            //  Prepare trace states
            while (traceStates.size() < groupEnsemble.traceCount())
            {
                traceStates.add(new TraceState());
                if (t==null) return;
            }

            for (int x0 = 0; x0 < groupEnsemble.traceCount(); x0++)
            {
                EnsembleTrace t0=groupEnsemble.trace(x0);
                TraceState v0=traceStates.get(x0);
                FloatArrayWrapper a0 = t0.data();

                try {
                    // Reset first so a state left active by an earlier group cannot carry over
                    // into this one.
                    v0.active = false;

                    //  Basic info
                    v0.sampleInterval = a0.getSampleInterval();
                    v0.firstSampleCoord = a0.getFirstSampleCoord_WithShifts();
                    v0.unitWeight = 1.0f;
                    v0.noiseScale = 1.0f;
                    v0.traceGain = 1.0f;
                    v0.amplitudeScale = 1.0f;
                    if (t==null) return;

                    // Only traces longer than 10 samples that pass traceOkay become active and get
                    // a prepared interpolator.
                    if (a0.length() > 10 && t0.traceOkay()) {

                        try {
                            v0.active = true;

                            //  Make sure there's enough room in the shared temporary
                            //  buffer for these samples.  We expect this buffer will
                            //  be bigger than whatever is needed for the longest
                            //  input trace, so generally we shouldn't need to make
                            //  any more room...
                            if (sampleBuffer.length <= a0.length()) {
                                // Grown with 100 spare slots, so a 500-sample trace gives 600; the
                                // <= test keeps at least one slot past the copied data.
                                sampleBuffer = new float[100 + a0.length()];
                            }

                            //  Extract samples
                            a0.copyToArray(sampleBuffer);

                            //  Compute noise weight
                            if (z) {
                                // Converts the noise window to samples: 300 ms at a 2 ms interval
                                // gives 150 samples.
                                int sampleCount = (int)(ms / (double)v0.sampleInterval);
                                float noise = a0.noise(sampleCount);
                                // The weight is (1/(noise+0.1))^2: noise 0.4 gives 1/0.5 = 2, then
                                // 4. The 0.1 keeps a silent trace from dividing by zero and caps
                                // the weight at 100.
                                noise += 0.1f;
                                noise = 1.0f / noise;
                                noise *= noise;
                                v0.noiseScale = noise;
                                v0.amplitudeScale *= v0.noiseScale;
                            }

                            //  Apply amplitude transform
                            for (int k = 0; k < sampleBuffer.length; k++) {
                                float data0 = sampleBuffer[k];
                                data0 *= v0.amplitudeScale;
                                sampleBuffer[k] = data0;
                            }

                            //  Update interpolator
                            v0.interpolator.prepareInput(sampleBuffer, v0.firstSampleCoord,
                                    v0.sampleInterval);
                        }catch (Exception e) {
                            throw wrapError(e);
                        }
                    }
                }catch (Exception e) {
                    throw wrapError(e);
                }
            }
        }catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * A single output, index 0.
     */
    public int outputCount() { return 1; }
    public String outputName(int index) throws Exception
    {
        try {
            // Index 0 has its own name; any other index gets the fallback entry.
            if (index == 0) return STRING_TABLE[21];
        }catch (Exception e) {
            throw wrapError(e);
        }
        return STRING_TABLE[8];
    }
    public boolean outputValid(int index) throws Exception
    {
        try {
            if (index != 0) return false;
            // Valid once work has been handed an ensemble.
            return inputEnsemble != null;
        }catch (Exception e) {
            throw wrapError(e);
        }
    }
    @Override
    public Ensemble output(int index) throws Exception
    {
        try {
            // Returns the same ensemble object that work received and modified.
            if (index == 0) return inputEnsemble;
            return null;
        }catch (Exception e) {
            throw wrapError(e);
        }
    }


    /**
     * Filled once when the class loads; entries supply the parameter keys, labels and names used
     * across the class.
     */
    private static final String[] STRING_TABLE=decryptStrings();
    private static String[] decryptStrings()
    {
        String s1[] = new String[23];
        String s = "";
        int i = 0;
        int j = "".length();
        char c = '\013';
        int key = 85;
        boolean secondPart = false;
        int k = -1;
        while (true)
        {
            k++;
            // Reads one run of c characters; after each run, the character that follows gives the
            // length of the next run.
            char[] s2 = s.substring(k, k + c).toCharArray();
            for (int l = 0; l < s2.length; l++)
            {
                char c3='\0';
                switch (l % 7)
                {
                    case 0: // '\0'
                        c3 = '=';
                        break;

                    case 1: // '\001'
                        c3 = '\017';
                        break;

                    case 2: // '\002'
                        c3 = 101;
                        break;

                    case 3: // '\003'
                        c3 = 78;
                        break;

                    case 4: // '\004'
                        c3 = 107;
                        break;

                    case 5: // '\005'
                        c3 = '(';
                        break;

                    default:
                        c3 = 3;
                        break;
                }
                // Each character is XORed with key combined with a value chosen by its position
                // mod 7.
                s2[l] = (char)(s2[l] ^ (key ^ c3));
            }
            s1[i++] = new String(s2).intern();
            k += c;
            if (k < j)
            {
                c = s.charAt(k);
                continue;
            }
            // Two blocks are read, the second with its own key and first run length; the loop ends
            // after the second.
            if (secondPart)
                break;
            //  Continue with the second encoded block
            secondPart = true;
            s = "";
            j = "".length();
            c = '\007';
            k = -1;
            key = 59;
        }

        return s1;
    }
}
