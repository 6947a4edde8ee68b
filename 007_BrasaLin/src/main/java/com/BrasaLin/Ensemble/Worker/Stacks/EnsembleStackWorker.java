package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.QualityCheck;
import com.BrasaLin.Refraction.RefractionProject;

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

public class EnsembleStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
    QualityCheck qualityControl = new QualityCheck();
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();
    protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();

    protected Ensemble ensemble = null;
    protected float [] buffer = null;

    protected JTabbedPane editorTabs;
    protected JTextField upperLimitField;
    protected JTextField lowerLimitField;
    protected JCheckBox enableCheckBox;
    protected JComboBox<String> windowSizeCombo;
    protected JCheckBox smoothCheckBox;
    protected JTextField sampleCountField;
    protected JTextField fractionField;
    protected JCheckBox correlateCheckBox;

    protected float sampleSpacing = 4.0f;
    protected float windowHalfWidth = 200.0f;
    protected float maxShift = 60.0f;
    protected boolean useCrossCorrelation = false;
    protected float [] workBuffer = new float[20];

    protected class TraceState {
        private static java.lang.String marker;

        static {
            if (getMarker() != null) setMarker("");
        }

        protected TraceState() {
            java.lang.String current = getMarker();
            headerWeight = 1.0f;
            java.lang.String currentCopy = current;
            gain = 1.0f;
            interpolator = new CubicTraceInterpolator();
            if (RefractionProject.currentName() == null) setMarker("");
        }
        public static void setMarker(java.lang.String value) { marker = value; }
        public static java.lang.String getMarker() { return marker; }
        public boolean valid = false;
        public float sampleInterval;
        public float startCoord;
        public float noiseLevel;
        public float noiseWeight;
        public float headerWeight;
        public float gain;
        public CubicTraceInterpolator interpolator;
        public float [] interpolated;
    }

    public EnsembleStackWorker() {
        try {
            enabled = true;
            workerName = strings[29];
            workerDescription = strings[1];
            workerCategory = strings[25];
            visible = true;
        } catch (java.lang.Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public java.lang.String uniqueID() { return strings[27]; }

    public void handleParameterWidgetChanged(Object source) {
        try {
            saveParameters(true);
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorTabs == null) return;
            saveParameters(false);
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws java.lang.Exception {
        java.lang.String marker = TraceState.getMarker();
        try {
            if (editorTabs == null) {
                editorTabs = new JTabbedPane();
                double d, e;
                java.lang.String s;

                int i;

                String title;
                String[] strs;
                {
                    RefractionProject prj = RefractionProject.open();
                    prj.initialize();
                }
                strs = strings;
                title = strs[11];
                JLabel lbl = new JLabel(title);
                lbl.setForeground(Color.blue);
                lbl.setBorder(BorderFactory.createRaisedBevelBorder());
                LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
                w.addComponent(lbl, 0);
                LinearLayoutWidget z = w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strs[14], 0);
                i = params.int_get(strs[33], 3);
                i = (i / 2) - 1;

                {
                    windowSizeCombo = new JComboBox<java.lang.String>();
                    for (int m = 1; m < 11; ++m) {
                        java.lang.String g = String.format(strings[32], 1 + 2 * m, m);
                        try {
                            windowSizeCombo.addItem(g);
                        } catch (java.lang.Exception ex) { throw passThrough(ex); }
                        if (marker != null) break;
                    }
                    if (marker == null) {
                        windowSizeCombo.setSelectedIndex(i);
                        windowSizeCombo.addItemListener(this);
                        z.addComponent(windowSizeCombo, 0);
                        w.addStretch(10);

                        {
                            editorTabs.addTab(strs[21], w);
                        }

                        w = LinearLayoutWidget.vert(0, null);
                        z = w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strs[3], 0);
                    }
                }

                strs = strings;

                d = params.double_get(strs[24], 0.03);
                d = Math.max(0.01, d);
                d = Math.min(1.0, d);
                fractionField = new JTextField(Double.toString(d));
                fractionField.addActionListener(this);

                i = params.int_get(strs[8], 20);
                i = Math.max(5, i);
                i = Math.min(500, i);
                sampleCountField = new JTextField(Integer.toString(i));
                sampleCountField.addActionListener(this);
                smoothCheckBox = new JCheckBox(strs[43]);
                smoothCheckBox.addActionListener(this);
                i = params.bool_get(strs[28], false) ? 1 : 0;
                smoothCheckBox.setSelected(i != 0);
                z.addComponent(smoothCheckBox, 0);

                z.createGapLabel(10);
                z.addComponent(new JLabel(strs[12]), 0);
                z.addComponent(sampleCountField, 0);
                z.createGapLabel(10);
                z.addComponent(new JLabel(strs[22]), 0);
                z.addComponent(fractionField, 0);

                z = w.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strs[40], 0);
                correlateCheckBox = new JCheckBox(strs[15]);
                correlateCheckBox.addActionListener(this);
                i = params.bool_get(strs[46], false) ? 1 : 0;
                correlateCheckBox.setSelected(i != 0);
                z.addComponent(correlateCheckBox, 0);

                w.addStretch(10);
                editorTabs.addTab(strs[28], w);

                d = params.double_get(strs[23], 60.0);
                e = params.double_get(strs[19], 300.0);
                lowerLimitField = new JTextField(Double.toString(d));
                lowerLimitField.addActionListener(this);

                upperLimitField = new JTextField(Double.toString(e));
                upperLimitField.addActionListener(this);

                w = LinearLayoutWidget.vert(0, null);
                s = strs[13];
                lbl = new JLabel(s);
                lbl.setForeground(Color.red);
                lbl.setBorder(BorderFactory.createRaisedBevelBorder());
                w.addComponent(lbl, 0);
                enableCheckBox = new JCheckBox(strs[17]);
                enableCheckBox.addActionListener(this);
                i = params.bool_get(strs[0], false) ? 1 : 0;
                enableCheckBox.setSelected(i != 0);
                w.addComponent(enableCheckBox, 0);
                GridLayoutWidget g = w.createGridLayoutWidget(3, 0);
                g.addSimple(0, new JLabel(strs[16]), upperLimitField);
                g.addSimple(1, new JLabel(strs[36]), lowerLimitField);
                w.addStretch(10);
                editorTabs.addTab(strs[41], w);

                Tools_FontChanger.changeSizeOfFont(editorTabs, -2, null, true);
            }
            return editorTabs;
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); throw ex; }
    }

    protected void saveParameters(boolean notify) {
        try {
            ParameterTree g;
            String localString;
            int i;

            {
                boolean b;
                double dd;
                localString = strings[33];
                i = 3 + 2 * windowSizeCombo.getSelectedIndex();

                {
                    params.int_put(localString, i);
                }

                localString = strings[28];
                b = smoothCheckBox.isSelected();
                params.bool_put(localString, b);

                localString = strings[24];
                dd = Tools_Widget.extractDouble(fractionField, 0.03, 0.01, 1.0);
                params.double_put(localString, dd);

                i = Tools_Widget.extractInteger(sampleCountField, 20, 10, 1000);
                localString = strings[8];
                params.int_put(localString, i);

                localString = strings[46];
                b = correlateCheckBox.isSelected();
                params.bool_put(localString, b);

                localString = strings[19];
                dd = Tools_Widget.extractDouble(upperLimitField, 300.0, 50.0, 500.0);
                params.double_put(localString, dd);

                localString = strings[23];
                dd = Tools_Widget.extractDouble(lowerLimitField, 50.0, 20.0, 500.0);
                try {
                    params.double_put(localString, dd);
                } catch (java.lang.Exception ex) { throw passThrough(ex); }
            }

            localString = strings[0];

            {
                g = params;

                {
                    boolean b;
                    b = enableCheckBox.isSelected();
                    g.bool_put(localString, b);
                    if (notify) {
                        localString = strings[6];
                        broadcast(this, localString);
                    }
                }
            }

        } catch (java.lang.Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public java.lang.String getColumnName() {
        try {
            StringBuilder builder = new StringBuilder();
            java.lang.String prefix = strings[42];
            String key = strings[34];
            ParameterTree pt = params;
            String value = pt.string_get(key, "");
            builder.append(prefix);
            builder.append(value);
            return builder.toString();
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
        return "";
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            saveParameters(true);
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            saveParameters(true);
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    // Returns the lag (within +/- maxShift) at which the correlation of the two traces is largest.
    protected float findBestShift(TraceState t1, TraceState t2) {
        java.lang.String marker = TraceState.getMarker();
        try {
            if (!t1.interpolator.inputValid()) return 0.0f;
            if (!t2.interpolator.inputValid()) return 0.0f;
            float t, tt, ttt;

            float best = 0.0f;
            float best_shift = 0.0f;
            for (t = -maxShift; t <= maxShift; t += 1.0f) {
                ttt = 0.0f;
                tt = -windowHalfWidth;
                if (marker != null) return tt;
                for (; tt < windowHalfWidth; tt += 4.0f) {
                    float v1 = t1.interpolator.interpolate(tt);
                    float v2 = t2.interpolator.interpolate(tt + t);
                    ttt += v1 * v2;
                }
                if (ttt > best) {
                    best = ttt;
                    best_shift = t;
                }
            }
            return best_shift;
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
        return 0.0f;
    }

    protected void walkTraces(Ensemble e) {
        java.lang.String marker = TraceState.getMarker();
        try {
            int i = 0;
            while (i < e.traceCount()) {
                e.trace(i);
                TraceState state = traceStates.get(i);
                try {
                    i++;
                    if (marker == null && marker == null) continue;
                    return;
                } catch (java.lang.Exception ex) { throw passThrough(ex); }
            }
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void computeWeights(Ensemble e) {
        java.lang.String marker = TraceState.getMarker();
        try {
            ParameterTree g;
            String s;

            {
                g = params;

                {
                    boolean b, weightByNoise;
                    int n, j, k;
                    double val;

                    {
                        String setting;

                        {
                            s = strings[5];
                            b = g.bool_get(s, false);
                            j = -9999;
                            if (b) {
                                qualityControl.performWork(e);
                                s = strings[37];
                                setting = strings[7];
                                j = e.dictionary().getEntryIndex(s, setting);
                            }

                            s = strings[20];
                            weightByNoise = params.bool_get(s, false);

                            s = strings[35];
                            val = params.double_get(s, 0.03);
                            val = Math.max(0.01, val);
                            val = Math.min(1.0, val);


                            s = strings[39];
                            n = params.int_get(s, 20);
                            n = Math.max(5, n);
                            n = Math.min(500, n);
                            k = 1 + 2 * ((int)(windowHalfWidth / sampleSpacing));
                            while (traceStates.size() < e.traceCount()) {
                                try {
                                    traceStates.add(new TraceState());
                                } catch (java.lang.Exception ex) { throw passThrough(ex); }
                                if (marker != null) return;
                            }
                            for (int i = 0; i < e.traceCount(); ++i) {
                                int ns;
                                float sa;
                                EnsembleTrace t;
                                TraceState z;

                                {
                                    t = e.trace(i);
                                    z = traceStates.get(i);
                                    FloatArrayWrapper buf = t.data();
                                    try {
                                        z.valid = false;
                                        z.sampleInterval = buf.getSampleInterval();
                                        z.startCoord = buf.getFirstSampleCoord_WithShifts();
                                        z.noiseLevel = 1.0f;
                                        z.noiseWeight = 1.0f;
                                        z.headerWeight = 1.0f;
                                        z.gain = 1.0f;
                                        if (marker != null) return;
                                        if (z.interpolated == null) z.interpolated = new float[k];
                                    } catch (java.lang.Exception ex) { throw passThrough(ex); }

                                    try {
                                        if (z.interpolated.length != k) z.interpolated = new float[k];
                                    } catch (java.lang.Exception ex) { throw passThrough(ex); }

                                    try {
                                        if (buf.length() <= 10) continue;
                                        try {
                                            if (!t.traceOkay()) continue;
                                            try {
                                                z.valid = true;
                                                if (workBuffer.length <= buf.length()) workBuffer = new float[100 + buf.length()];
                                            } catch (java.lang.Exception ex) { throw passThrough(ex); }
                                        } catch (java.lang.Exception ex) { throw passThrough(ex); }
                                    } catch (java.lang.Exception ex) {
                                        throw passThrough(ex);
                                    }
                                    buf.copyToArray(workBuffer);

                                    z.noiseLevel = 100.0f * renormalizer.computeNoiseLevel(workBuffer, n);
                                    z.noiseWeight = 100.0f / (((float)val) + z.noiseLevel);
                                    if (b) {
                                        sa = t.header().getFloat(j);
                                        z.headerWeight = 1.0f / (0.0001f + sa * sa);
                                        z.gain = z.gain * z.headerWeight;
                                    }
                                    try {
                                        if (weightByNoise) z.gain = z.gain * z.noiseWeight;
                                    } catch (java.lang.Exception ex) { throw passThrough(ex); }

                                    for (int m = 0; m < workBuffer.length; ++m) {
                                        try {
                                            workBuffer[m] = workBuffer[m] * z.gain;
                                        } catch (java.lang.Exception ex) { throw passThrough(ex); }
                                        if (marker != null) break;
                                    }
                                    if (marker == null) {
                                        z.interpolator.prepareInput(workBuffer, z.startCoord, z.sampleInterval);
                                    }
                                    // Resample the weighted trace on a regular grid around zero.
                                    for (ns = 0; ns < k; ++ns) {
                                        float tim = -windowHalfWidth + ns * sampleSpacing;
                                        try {
                                            z.interpolated[ns] = z.interpolator.interpolate(tim);
                                        } catch (java.lang.Exception ex) { throw passThrough(ex); }
                                        if (marker != null) break;
                                    }
                                    if (marker != null) return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void stackTraces(Ensemble e) {
        java.lang.String marker = TraceState.getMarker();
        try {
            int k, j;

            {
                j = params.int_get(strings[33], 3);
                j = j / 2;
                j = Math.max(1, j);
                j = Math.min(10, j);
                k = 10;
            }

            float[] buffer = new float[k];
            for (int i = 0; i < e.traceCount(); ++i) {
                EnsembleTrace tt;
                TraceState z;
                FloatArrayWrapper buf;
                int jj;
                float t, dt;
                int count;

                z = traceStates.get(i);
                tt = e.trace(i);
                buf = tt.data();
                try {
                    if (marker != null) return;
                    if (!z.interpolator.inputValid()) continue;
                    if (buf.length() <= 10) continue;
                    if (buffer.length != buf.length()) buffer = new float[buf.length()];
                } catch (java.lang.Exception ex) { throw passThrough(ex); }
                for (int n = 0; n < buffer.length; ++n) {
                    try {
                        buffer[n] = 0.0f;
                    } catch (java.lang.Exception ex) { throw passThrough(ex); }
                    if (marker != null) break;
                }
                if (marker != null) return;
                t = buf.getFirstSampleCoord_WithShifts();
                dt = buf.getSampleInterval();
                count = 0;

                // Sum the valid neighbouring traces (including this one), optionally aligned by cross-correlation.
                for (jj = i - j; jj <= i + j; ++jj) {
                    float delta_t = 0.0f;
                    if (marker != null) break;
                    TraceState oz;
                    try {
                        if (jj < 0 || jj >= e.traceCount()) continue;
                    } catch (java.lang.Exception ex) { throw passThrough(ex); }
                    oz = traceStates.get(jj);
                    try {
                        if (!oz.valid || !oz.interpolator.inputValid()) continue;
                    } catch (java.lang.Exception ex) { throw passThrough(ex); }
                    count++;
                    if (useCrossCorrelation) delta_t = findBestShift(z, oz);
                    float tt2 = t;
                    for (int kk = 0; kk < buffer.length; ++kk) {
                        float value = oz.interpolator.interpolate(tt2 + delta_t);
                        buffer[kk] += value;
                        tt2 = tt2 + dt;
                    }
                }
                if (count >= 2) {
                    float divisor = 1.0f / count;
                    int n;
                    for (n = 0; n < buffer.length; ++n) {
                        try {
                            buffer[n] *= divisor;
                        } catch (java.lang.Exception ex) { throw passThrough(ex); }
                        if (marker != null) break;
                    }
                    if (marker != null) return;
                    buf.insertArray(buffer, buffer.length);
                }
            }
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected void work(Ensemble e) throws java.lang.Exception {
        java.lang.String marker = TraceState.getMarker();
        try {
            ensemble = e;

            params.int_get(strings[18], 3);

            {
                useCrossCorrelation = params.bool_get(strings[10], false);
                windowHalfWidth = (float) params.double_get(strings[9], 300.0);
            }

            maxShift = (float) params.double_get(strings[4], 50.0);
            EnsembleGroupManager groups = new EnsembleGroupManager();
            groups.setParentEnsemble(ensemble);
            groups.prepareGroupsBasedOnInteger(strings[44], strings[30]);
            for (int gi = 0; gi < groups.groups.size(); ++gi) {
                EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groups.groups.get(gi);
                Ensemble ens = group.ensemble;
                try {
                    ens.sortInt(0, strings[2], strings[45], strings[2], strings[31]);
                } catch (java.lang.Exception ex) { throw passThrough(ex); }
                if (marker != null) break;
                try {
                    if (ens.traceCount() < 5) continue;
                    computeWeights(ens);
                    stackTraces(ens);
                } catch (java.lang.Exception ex) { throw passThrough(ex); }
            }
        } catch (java.lang.Exception ex) { ExceptionMonitor.add(ex);
            workOkay = false;
            java.lang.String m = ex.getMessage();
            errorMessage = m;
        }
    }

    public int outputCount() { return 1; }
    public boolean outputValid(int index) throws java.lang.Exception {
        try {
            if (index != 0) return false;
            return ensemble != null;
        } catch (java.lang.Exception ex) { throw passThrough(ex); }
    }
    public java.lang.String outputName(int index) throws java.lang.Exception {
        try {
            if (index == 0) return strings[26];
        } catch (java.lang.Exception ex) { throw passThrough(ex); }
        java.lang.String s = strings[38];
        return s;
    }


    @Override
    public Ensemble output(int index) throws java.lang.Exception {
        try {
            if (index == 0) return ensemble;
            return null;
        } catch (java.lang.Exception ex) { throw passThrough(ex); }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception passThrough(Exception e)
    {
    	return e;
    }

    private static final java.lang.String strings[];

    // Decodes the string table.
    static {
        String[] table = new String[47];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        outer: while (true) {
            int key = 19;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int modeCopy = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] target = chars;
                int currentKey = key;
                int offset = 0;
                while (true) {
                    int remaining = charCount;
                    char[] targetCopy = target;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= offset) {
                        String decoded = new String(target).intern();
                        int lengthCopy = charCount;
                        switch (currentMode) {
                            case 0:
                                table[count++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                strings = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u000b';
                                position = -1;
                                break;
                        }
                        key = 23;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] work = target;
                    int xorKey = currentKey;
                    int at = offset;
                    char current = work[at];
                    int salt;
                    switch (offset % 7) {
                        case 0:
                            salt = 17;
                            break;
                        case 1:
                            salt = 87;
                            break;
                        case 2:
                            salt = 114;
                            break;
                        case 3:
                            salt = 127;
                            break;
                        case 4:
                            salt = 61;
                            break;
                        case 5:
                            salt = 123;
                            break;
                        default:
                            salt = 58;
                            break;
                    }
                    work[at] = (char) (current ^ (xorKey ^ salt));
                    offset++;
                }
            }
        }
    }
}
