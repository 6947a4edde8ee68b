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
import com.BrasaLin.Ensemble.Worker.QC.QcWorker;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ParameterSliderWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

//----------//----------//----------//----------//----------//----------//----------//----------

/**
 * Trace stacking
 */

public class StackWorker extends EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener,
                    ItemListener, GenericObjectListener.Listener
{
    QcWorker                qcWorker = new QcWorker();
    protected ArrayRenormalization       normalizer = new ArrayRenormalization();
    protected ArrayList<TraceSlot>       traceSlots = new ArrayList<TraceSlot>();
    protected Ensemble      ensemble = null;
    protected float[]       stackedData = null;

    //------------------------------

    protected JTabbedPane   tabbedPane;             

    protected JTextField    upperLimitField;          
    protected JTextField    lowerLimitField;

    protected JCheckBox     shiftCheckBox;            
    protected JComboBox<String>       windowCombo;              
    protected JCheckBox     autoCheckBox;             
    protected JTextField    sizeField;
    protected JTextField    thresholdField;           
    protected JCheckBox     flagCheckBox;

    //------------------------------

    protected float         sampleStep = 4f;
    protected float         windowHalf = 200f;
    protected float         maxLag = 60f;
    protected boolean       alignTraces = false;
    protected float[]       scratch = new float[20];

    //------------------------------

    /* string table, decoded when the class is loaded */
    private static final String[] STRINGS;

    static
    {
        String[] table = new String[59];
        int count = decodeStrings(table, 0, "", '\b', 81);
        decodeStrings(table, count, "", '\u000e', 33);
        STRINGS = table;
    }

    /* every chunk after the first is preceded by its length character */
    private static int decodeStrings(String[] table, int count, String data, char firstLength, int key)
    {
    int length = firstLength;
    int position = 0;

    while (true)
    {
        char[] chars = data.substring(position, position + length).toCharArray();

        for (int k=0; k<chars.length; ++k)
        {
            int mask;
            switch (k % 7)
            {
            case 0: mask = 126; break;
            case 1: mask = 83; break;
            case 2: mask = 124; break;
            case 3: mask = 3; break;
            case 4: mask = 89; break;
            case 5: mask = 14; break;
            default: mask = 87; break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }

        table[count++] = new String(chars).intern();

        position += length;
        if (position >= data.length()) return count;

        length = data.charAt(position);
        ++position;
    }
    }

    //----------//----------//----------//----------//----------//----------//----------//----------

    public StackWorker()
    {
    try {
        editable = true;
        workerName = STRINGS[24];
        workerGroup = STRINGS[43];
        workerDescription = STRINGS[28];
        enabled = true;
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    @Override
    public String uniqueID() {
        return STRINGS[7];
    }

    public void handleGenericObjectListener(Object source, Object param)
    {
    try {
        broadcast(this, STRINGS[17]);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    public void handleParameterWidgetChanged(Object parameterWidget)
    {
    try {
        storeWidgetValues(true);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    @Override
    public void getParametersFromWidget()
    {
    try {
        if (tabbedPane==null) return;
        storeWidgetValues(false);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    @Override
    public boolean hasEditorWidget() {return true;}

    @Override
    public JComponent editorWidget() throws Exception
    {
    /* a non-null slot label makes processing stop early */
    String slotLabel = TraceSlot.getLabel();

    try {
        if (tabbedPane==null)
        {
        LinearLayoutWidget widget; LinearLayoutWidget horiz; GridLayoutWidget grid;
        ParameterSliderWidget slider; int i; int ichoice; JLabel errLabel;
        double value; double upperLimit; double lowerLimit;
        int intValue; String string;

        tabbedPane = new JTabbedPane();

        RefractionSession.instance().prepare();
        
        widget = LinearLayoutWidget.vert(0, null);

        slider = new ParameterSliderWidget(
                    STRINGS[37], 0, parameters,
                    this, STRINGS[48], STRINGS[30], STRINGS[40], STRINGS[54]);
        widget.addComponent(slider, 0);

        slider = new ParameterSliderWidget(
                    STRINGS[50], 0, parameters,
                    this, STRINGS[41], STRINGS[27], STRINGS[40], STRINGS[53]);
        widget.addComponent(slider, 0);

        horiz = widget.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 0,
                    STRINGS[32], 0);

        intValue = parameters.int_get(STRINGS[22], 3); 

        ichoice = (intValue/2)-1;
        windowCombo = new JComboBox<String>();
        for (i=1; i<=10; ++i)
        {
            string = String.format(STRINGS[49], 1+(2*i), i);
            windowCombo.addItem(string);
            if (slotLabel!=null) break;
        }

        if (slotLabel==null)
        {
            windowCombo.setSelectedIndex(ichoice);
            windowCombo.addItemListener(this);
            horiz.addComponent(windowCombo, 0);
            widget.addStretch(10);

            tabbedPane.addTab(STRINGS[12], widget);

            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

            widget = LinearLayoutWidget.vert(0, null);

            horiz = widget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                0,
                                STRINGS[23], 0);
        }

        value = parameters.double_get(STRINGS[19], 0.03);
        value = Math.max(0.01, value);
        value = Math.min(1.0, value);
        thresholdField = new JTextField(Double.toString(value));
        thresholdField.addActionListener(this);

        intValue = parameters.int_get(STRINGS[11], 20);
        intValue = Math.max(5, intValue);
        intValue = Math.min(500, intValue);

        sizeField = new JTextField(Integer.toString(intValue));
        sizeField.addActionListener(this);

        autoCheckBox = new JCheckBox(STRINGS[44]);
        autoCheckBox.addActionListener(this);
        autoCheckBox.setSelected(parameters.bool_get(STRINGS[8], false));
        horiz.addComponent(autoCheckBox, 0);
        horiz.createGapLabel(10);
        horiz.addComponent(new JLabel(STRINGS[14]), 0);
        horiz.addComponent(sizeField, 0);
        horiz.createGapLabel(10);
        horiz.addComponent(new JLabel(STRINGS[6]), 0);
        horiz.addComponent(thresholdField, 0);

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        horiz = widget.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 0,
                    STRINGS[33], 0);
        flagCheckBox = new JCheckBox(STRINGS[1]);
        flagCheckBox.addActionListener(this);
        flagCheckBox.setSelected(parameters.bool_get(STRINGS[4], false));
        horiz.addComponent(flagCheckBox, 0);

        widget.addStretch(10);
        tabbedPane.addTab(STRINGS[8], widget);

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        lowerLimit = parameters.double_get(STRINGS[0], 60.0);
        upperLimit = parameters.double_get(STRINGS[9], 300.0);

        lowerLimitField = new JTextField(Double.toString(lowerLimit));
        lowerLimitField.addActionListener(this);

        upperLimitField = new JTextField(Double.toString(upperLimit));
        upperLimitField.addActionListener(this);
        
        widget = LinearLayoutWidget.vert(0, null);

        errLabel = new JLabel(STRINGS[34]);
        errLabel.setForeground(Color.red);
        errLabel.setBorder(BorderFactory.createRaisedBevelBorder());
        widget.addComponent(errLabel, 0);

        shiftCheckBox = new JCheckBox(STRINGS[46]);
        shiftCheckBox.addActionListener(this);
        shiftCheckBox.setSelected(parameters.bool_get(
                STRINGS[42], false));
        widget.addComponent(shiftCheckBox, 0);

        grid = widget.createGridLayoutWidget(3, 0);
        grid.addSimple(0, new JLabel(STRINGS[21]), upperLimitField);
        grid.addSimple(1, new JLabel(STRINGS[52]), lowerLimitField);

        widget.addStretch(10);
        tabbedPane.addTab(STRINGS[58], widget);
        
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        Tools_FontChanger.changeSizeOfFont(
                tabbedPane, -2, null, true);
        }

        return tabbedPane;
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        throw ex;
    }
    }

    protected void storeWidgetValues(boolean wantBroadcast)
    {
    try {
        double value; double upperLimit; double lowerLimit; int intValue;

        intValue = 3 + 2*windowCombo.getSelectedIndex();
        parameters.int_put(STRINGS[22], intValue);

        boolean selected = autoCheckBox.isSelected();
        parameters.bool_put(STRINGS[8], selected);

        value = Tools_Widget.extractDouble(
                thresholdField, 0.03, 0.01, 1.0);
        parameters.double_put(STRINGS[19], value);

        intValue = Tools_Widget.extractInteger(
                sizeField, 20, 10, 1000);
        parameters.int_put(STRINGS[11], intValue);

        selected = flagCheckBox.isSelected();
        parameters.bool_put(STRINGS[4], selected);

        upperLimit = Tools_Widget.extractDouble(
                upperLimitField, 300.0, 50.0, 500.0);
        parameters.double_put(STRINGS[9], upperLimit);

        lowerLimit = Tools_Widget.extractDouble(
                lowerLimitField, 50.0, 20.0, 500.0);

        parameters.double_put(STRINGS[0], lowerLimit);
        parameters.bool_put(STRINGS[42], shiftCheckBox.isSelected());

        if (wantBroadcast) broadcast(this, STRINGS[51]);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    @Override
    public String getColumnName()
    {
    try {
        return STRINGS[31] + parameters.string_get(STRINGS[36], "");
    } catch (Exception ex) {
        ExceptionMonitor.add(ex); return "";
    }}

    @Override
    public void itemStateChanged(ItemEvent e)
    {
    try {
        storeWidgetValues(true);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    @Override
    public void actionPerformed(ActionEvent e)
    {
    try {
        storeWidgetValues(true);
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    //----------//----------//----------//----------//----------//----------//----------//----------

    protected float bestLag(TraceSlot slot1, TraceSlot slot2)
    {
    String slotLabel = TraceSlot.getLabel();

    try {
        float minLag; float maxLag; float bestLag; float maxcorr;
        float lagSearch; float d; float w1; float w2; float corr;

        //----------

        if (!slot1.interpolator.inputValid()) return 0f;
        if (!slot2.interpolator.inputValid()) return 0f;

        minLag  = -this.maxLag;
        maxLag  = +this.maxLag;
        bestLag = 0f;
        maxcorr = 0f;

        for (lagSearch=minLag; lagSearch<=maxLag; lagSearch+=1f)
        {
            corr = 0f;

            if (slotLabel!=null) return -windowHalf;

            for (d=-windowHalf; d<windowHalf; d+=4f)
            {
                w1 = slot1.interpolator.interpolate(d);
                w2 = slot2.interpolator.interpolate(d + lagSearch);
                corr += w1*w2;
            }

            if (corr>maxcorr)
            {
                maxcorr = corr;
                bestLag = lagSearch;
            }
        }

        return bestLag;
    } catch (Exception ex) {
        ExceptionMonitor.add(ex); return 0f;
    }}

    protected void prepareSlots(Ensemble ensemble)
    {
    String slotLabel = TraceSlot.getLabel();

    try {
        int i; EnsembleTrace trace; TraceSlot slot;

        for (i=0; i<ensemble.traceCount(); ++i)
        {
            trace = ensemble.trace(i); slot = traceSlots.get(i);

            if (slotLabel!=null) return;
        }
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    protected void computeWeights(Ensemble ensemble)
    {
    String slotLabel = TraceSlot.getLabel();

    try {
        int i; int j; int t; EnsembleTrace trace; TraceSlot slot; FloatArrayWrapper data;
        int Nout; float d; float value;

        int noiseIndex   = -9999;
        
        //----------

        boolean flagQC        = parameters.bool_get(STRINGS[20], false);
        
        if (flagQC)
        {
            qcWorker.performWork(ensemble);

            noiseIndex   = ensemble.dictionary().getEntryIndex(
                        STRINGS[35], STRINGS[57]);
        }

        boolean basedOnNoise  = parameters.bool_get(STRINGS[16], false);

        double noiseThreshold = parameters.double_get(STRINGS[45], 0.03);
        noiseThreshold = Math.max(0.01, noiseThreshold);
        noiseThreshold = Math.min(1.0, noiseThreshold);

        int noiseWindowHalf = parameters.int_get(STRINGS[13], 20);
        noiseWindowHalf = Math.max(  5, noiseWindowHalf);
        noiseWindowHalf = Math.min(500, noiseWindowHalf);

        Nout = 1 + 2*((int)(windowHalf / sampleStep));

        //----------

        while (traceSlots.size()<ensemble.traceCount())
        {
            traceSlots.add(new TraceSlot());
            if (slotLabel!=null) return;
        }

        for (i=0; i<ensemble.traceCount(); ++i)
        {
            trace = ensemble.trace(i); slot = traceSlots.get(i); data = trace.data();

            slot.valid           = false;              /* default */
            slot.sampleInterval  = data.getSampleInterval();
            slot.firstSampleCoord    = data.getFirstSampleCoord_WithShifts();
            slot.noiseLevel      = 1f;                 /* default */
            slot.scale           = 1f;
            slot.gain            = 1f;
            slot.weight          = 1f;                 /* weight = gain * scale */

            if (slotLabel!=null) return;

            if (slot.interpolated==null)
            {
                slot.interpolated = new float[Nout];
            }
            else if (slot.interpolated.length!=Nout)
            {
                slot.interpolated = new float[Nout];
            }

            if (data.length()<=10) continue;
            if (!trace.traceOkay()) continue;

            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
            //  Compute noise level.
            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

            slot.valid = true;

            if (scratch.length<=data.length())
            {
                scratch = new float[100 + data.length()];
            }

            data.copyToArray(scratch);
            slot.noiseLevel = 100f * normalizer.computeNoiseLevel(
                        scratch, noiseWindowHalf);

            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
            //  Scaling and gain.
            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

            slot.scale = 100f / (
                    (float)noiseThreshold + slot.noiseLevel);

            if (flagQC)
            {
                value = trace.header().getFloat(noiseIndex);
                slot.gain = 1f / (0.0001f + value*value);
                slot.weight *= slot.gain;
            }

            if (basedOnNoise)
            {
                slot.weight *= slot.scale;
            }

            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
            //  Prepare data.
            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

            for (t=0; t<scratch.length; ++t)
            {
                scratch[t] *= slot.weight;
            }

            slot.interpolator.prepareInput(scratch, slot.firstSampleCoord,
                        slot.sampleInterval);

            for (j=0; j<Nout; ++j)
            {
                d = -windowHalf + j*sampleStep;
                slot.interpolated[j] = slot.interpolator.interpolate(d);
            }
        }
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    protected void stackTraces(Ensemble ensemble)
    {
    String slotLabel = TraceSlot.getLabel();

    try {
        int i; float first; float d; float dstack; float value;
        float interval; int t; TraceSlot slot;

        //----------

        int halfStackTraces = parameters.int_get(STRINGS[18], 3) / 2;
        halfStackTraces = Math.max(1, halfStackTraces);
        halfStackTraces = Math.min(10, halfStackTraces);

        int count;
        int j; TraceSlot temp; int t2;
        float[] arr = new float[10];
        FloatArrayWrapper arrayData;

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Loop over traces.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        for (i=0; i<ensemble.traceCount(); ++i)     /* loop over 
                                    traces in current ensemble */
        {

        slot = traceSlots.get(i); arrayData = ensemble.trace(i).data();

        if (slotLabel!=null) return;

        if (!slot.interpolator.inputValid()) continue;
        if (arrayData.length()<=10) continue;

        if (arr.length!=arrayData.length())
        {
            arr = new float[arrayData.length()];
        }

        for (j=0; j<arr.length; ++j)
        {
            arr[j] = 0f;
        }

        first        = arrayData.getFirstSampleCoord_WithShifts();
        interval     = arrayData.getSampleInterval();
        count        = 0;

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Sum neighbouring traces, shifted if alignment is on.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        for (	/*  from above: int count=0;       */
                t=i-halfStackTraces;         t<=i+halfStackTraces;      ++t)
        {
            if (t<0) continue;
            if (t>=ensemble.traceCount()) continue;

            temp = traceSlots.get(t);   /* temp trace slot. */
            
            if (!temp.valid) continue;

            if (!temp.interpolator.inputValid())
            {
                continue;
            }

            ++count;

            dstack = 0f;

            if (alignTraces)
            {
                dstack = bestLag(slot, temp);
            }

            for (	/*  from above:    d = first;           */
                    t2=0,       d = first;   t2<arr.length; ++t2, d += interval)
            {
                value = temp.interpolator.interpolate(d+dstack);
                arr[t2] += value;
            }
        }

        if (count<2) continue;

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Scale to average.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        float scale = 1f / count;

        for (t=0; t<arr.length; ++t)
        {
            arr[t] *= scale;
        }

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Store stack back on central trace.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        arrayData.insertArray(arr, arr.length);
        }
    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
    }}

    protected void work(Ensemble ensemble_arg) throws Exception
    {
    String slotLabel = TraceSlot.getLabel();

    try {
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Retrieve parameters.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        this.ensemble = ensemble_arg;

        parameters.int_get(STRINGS[22], 3);
        alignTraces = parameters.bool_get(STRINGS[47], false);
        windowHalf = (float)parameters.double_get(STRINGS[2], 300.0);
        maxLag = (float)parameters.double_get(STRINGS[25], 50.0);

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Retrieve sort and group keys.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        String primary = parameters.string_get(STRINGS[38], STRINGS[10]);
        String secondary = parameters.string_get(STRINGS[3], STRINGS[29]);
        String primaryGroup = parameters.string_get(STRINGS[15], STRINGS[40]);
        String secondaryGroup = parameters.string_get(STRINGS[39], STRINGS[5]);

        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
        //  Group and stack.
        //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

        EnsembleGroupManager grouper = new EnsembleGroupManager();

        grouper.setParentEnsemble(ensemble);
        grouper.prepareGroupsBasedOnInteger(primaryGroup, secondaryGroup);

        int groupIndex; EnsembleGroupManager.GroupInfo groupInfo; Ensemble currentEnsemble;

        for (groupIndex=0; groupIndex<grouper.groups.size(); ++groupIndex)
        {
            groupInfo = (EnsembleGroupManager.GroupInfo) grouper.groups.get(groupIndex);
            currentEnsemble = groupInfo.ensemble;

            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ
            //  Sort traces.
            //.ĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿĿ

            currentEnsemble.sortInt(
                    0, primary, secondary,
                    STRINGS[40], STRINGS[55]);

            if (slotLabel!=null) return;

            if (currentEnsemble.traceCount()>=5)
            {
                computeWeights(currentEnsemble);
                stackTraces(currentEnsemble);
            }
        }

    } catch (Exception ex) {
        ExceptionMonitor.add(ex);
        workOkay = false; workError = ex.getMessage();
    }}

    //----------

    public int outputCount()
    {
    return 1;
    }

    public boolean outputValid(int number)  throws Exception
    {
    if (number!=0)
    {
        return false;
    }

    return ensemble!=null;
    }

    public String outputName(int number)  throws Exception
    {
    if (number==0) {return STRINGS[56];}

    return STRINGS[26];
    }

    @Override
    public Ensemble output(int number)  throws Exception
    {
    if (number==0) return ensemble;

    return null;
    }

    //----------//----------//----------//----------//----------//----------//----------//----------
    //
    //  Reload widget from params
    //
    //----------//----------//----------//----------//----------//----------//----------//----------

	public void reloadEditorWidgetFromParams()
	{
	}
    
    //----------//----------//----------//----------//----------//----------//----------//----------

    protected class TraceSlot
    {
        public    boolean                   valid;
        public    float                     sampleInterval;
        public    float                     firstSampleCoord;
        public    float                     noiseLevel;
        public    float                     scale;
        public    float                     gain;
        public    float                     weight;
        public    CubicTraceInterpolator    interpolator;
        public    float[]                   interpolated;
        private   static String             label;

        //----------------------------------------

        protected                 TraceSlot()
        {
        final String loc = getLabel();
        final String loco = loc;

        valid         = false;       /* default */
        gain          = 1f;                 /* default */
        weight        = 1f;                 /* weight = gain * scale */

        interpolator  = new CubicTraceInterpolator();

            if (RefractionSession.status() == 0)
            {
                setLabel("");
            }
        }

         static { if (getLabel()!=null) setLabel(""); }

        //----------

        public static void setLabel(String label) {
            TraceSlot.label = label;
        }

        public static String getLabel() {
            return label;
        }
    }
}
