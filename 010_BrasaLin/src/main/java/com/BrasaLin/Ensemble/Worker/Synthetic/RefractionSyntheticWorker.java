package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.RandomSource;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionSyntheticWorker extends EnsembleWorker_Base implements
        GenericObjectListener.Listener, ActionListener, Messenger.Listener {

    protected Ensemble currentEnsemble = null;
    protected LinearLayoutWidget editorLayout = null;

    protected ChoiceGroupWidget directionSelector;
    protected JTextField mode1StartField, mode1EndField;
    protected JTextField mode2StartField, mode2EndField;
    protected JTextField angleField;
    protected JTextField wavelengthField;
    protected JTextField mode0Field;
    protected ComboStringListWrapper firstComboList;
    protected ComboStringListWrapper secondComboList;
    protected JTextField frequencyField;
    protected JTextField noiseField;

    protected Range_Double rangeOne = null;
    protected Range_Double rangeTwo = null;

    protected RandomSource randomSource = new RandomSource();

    @Override
    public String uniqueID() {
        return stringTable[13];
    }


    private static final String[] stringTable;

    // decodes the string table: each chunk is XOR-ed with a round key and a position-dependent mask
    static {
        String[] table = new String[63];
        int idx = 0;
        String data = "";
        int dataLen = data.length();
        char runLen = '\u0005';
        int pos = -1;
        outer:
        while (true) {
            int hash = 69;
            pos++;
            String chunk = data.substring(pos, pos + runLen);
            int pad = -1;
            while (true) {
                char[] pieces = chunk.toCharArray();
                for (int offset2 = 0; offset2 < pieces.length; offset2++) {
                    int ochar;
                    switch (offset2 % 7) {
                        case 0:
                            ochar = 16;
                            break;
                        case 1:
                            ochar = 27;
                            break;
                        case 2:
                            ochar = 19;
                            break;
                        case 3:
                            ochar = 24;
                            break;
                        case 4:
                            ochar = 95;
                            break;
                        case 5:
                            ochar = 120;
                            break;
                        default:
                            ochar = 119;
                            break;
                    }
                    pieces[offset2] = (char) (pieces[offset2] ^ (hash ^ ochar));
                }
                String res = new String(pieces).intern();
                switch (pad) {
                    case 0:
                        table[idx++] = res;
                        pos += runLen;
                        if (pos < dataLen) {
                            runLen = data.charAt(pos);
                            break;
                        }
                        stringTable = table;
                        break outer;
                    default:
                        table[idx++] = res;
                        pos += runLen;
                        if (pos < dataLen) {
                            runLen = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLen = data.length();
                        runLen = '\b';
                        pos = -1;
                        break;
                }
                hash = 29;
                pos++;
                chunk = data.substring(pos, pos + runLen);
                pad = 0;
            }
        }
    }


    public RefractionSyntheticWorker() {

        try {

            m_wavelengthKey = stringTable[52];
            m_shotIdKey = stringTable[10];
            m_shotOffsetKey = stringTable[32];
            m_active = true;
            m_rangeOneEnabled = false;
            m_rangeTwoEnabled = false;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleMessenger(Messenger.Message message, Object obj, Object data) {
        try {
            if (message == Messenger.Message.ColumnsModified
                    || message == Messenger.Message.ProjectVersionChanged) {
                populateComboLists();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public void handleGenericObjectListener(Object a, Object b) {
        try {
            int dir;
            saveParameters(true);
            String strMode1 = firstComboList.getSelectedString();
            String strMode2 = secondComboList.getSelectedString();
            dir = directionSelector.selectedIndex();
            mode1StartField.setEnabled(dir == 1);
            mode1EndField.setEnabled(dir == 1);
            mode2EndField.setEnabled(dir == 2);
            mode2StartField.setEnabled(dir == 2);
            angleField.setEnabled(dir == 1 || dir == 2);
            mode0Field.setEnabled(dir == 0);
            m_params.string_put(stringTable[1], strMode1);
            m_params.string_put(stringTable[46], strMode2);
            broadcast(this, stringTable[27]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void populateComboLists() {
        try {
            RefractionModel.refresh();
            if (editorLayout == null)
                return;

            ArrayList<String> s = new ArrayList<String>();
            if (AppType.isRefraction()) {
                s = ContextRegistry.columnNames(stringTable[61]);
            }
            Collections.sort(s);
            firstComboList.setStringArray(s);
            s = ContextRegistry.allColumnNames();
            secondComboList.setStringArray(s);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            saveParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void saveParameters(boolean useNestingLevelToSetModifiedStatus) {
        try {
            if (editorLayout == null)
                return;
            String selected1 = firstComboList.getSelectedString();
            String selected2 = secondComboList.getSelectedString();
            m_params.int_put(stringTable[22], directionSelector.selectedIndex());
            m_params.string_put(stringTable[43], selected1);
            m_params.string_put(stringTable[23], selected2);
            m_params.double_put(stringTable[57], Tools_Widget.extractDouble(mode2StartField, 500.0, 200.0, 1000.0));
            m_params.double_put(stringTable[34], Tools_Widget.extractDouble(mode2EndField, 500.0, 200.0, 3000.0));
            m_params.double_put(stringTable[39], Tools_Widget.extractDouble(mode1StartField, 500.0, 200.0, 1000.0));
            m_params.double_put(stringTable[40], Tools_Widget.extractDouble(mode1EndField, 500.0, 200.0, 3000.0));
            m_params.double_put(stringTable[3], Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
            m_params.double_put(stringTable[26], Tools_Widget.extractDouble(mode0Field, 500.0, 200.0, 1000.0));
            m_params.double_put(stringTable[56], Tools_Widget.extractDouble(wavelengthField, 1000.0, 1000.0, 3000.0));
            m_params.double_put(stringTable[31], Tools_Widget.extractDouble(frequencyField, 5000.0, 1000.0, 30000.0));
            m_params.double_put(stringTable[30], Tools_Widget.extractDouble(noiseField, 10.0, 0.0, 100.0));
            if (useNestingLevelToSetModifiedStatus) {
                String broadcastNote = stringTable[41];
                broadcast(this, broadcastNote);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = LinearLayoutWidget.vert(3, null);
                double pref_wavelength = m_params.double_get(stringTable[2], 1000.0);
                wavelengthField = new JTextField(Double.toString(pref_wavelength));
                wavelengthField.addActionListener(this);
                editorLayout.addHorzPair(new JLabel(stringTable[42]), 0, wavelengthField, 10);

                int pref_mode = m_params.int_get(stringTable[29], 0);
                directionSelector = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Horizontal, stringTable[0], stringTable[18], stringTable[7], stringTable[47]);
                directionSelector.setSelectedIndex(pref_mode);
                editorLayout.addComponent(directionSelector, 0);
                directionSelector.listener().addListener(this);
                int dir = directionSelector.selectedIndex();
                GridLayoutWidget modeLayout = editorLayout.createGridLayoutWidget(0, 0);
                int nextGridPos = 0;

                double default_depth = 500.0;

                double pref_mode1_depth = m_params.double_get(stringTable[54], default_depth);
                mode1StartField = new JTextField(Double.toString(pref_mode1_depth));
                mode1StartField.addActionListener(this);
                mode1StartField.setEnabled(dir == 1);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[59]), mode1StartField);
                double pref_mode1_max_depth = m_params.double_get(stringTable[37], default_depth);
                mode1EndField = new JTextField(Double.toString(pref_mode1_max_depth));
                mode1EndField.addActionListener(this);

                mode1EndField.setEnabled(dir == 1);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[38]), mode1EndField);
                double pref_mode2_max_depth = m_params.double_get(stringTable[25], default_depth);
                mode2EndField = new JTextField(Double.toString(pref_mode2_max_depth));
                mode2EndField.addActionListener(this);
                mode2EndField.setEnabled(dir == 2);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[48]), mode2EndField);
                double pref_mode2_min_depth = m_params.double_get(stringTable[6], default_depth);
                mode2StartField = new JTextField(Double.toString(pref_mode2_min_depth));
                mode2StartField.addActionListener(this);
                mode2StartField.setEnabled(dir == 2);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[11]), mode2StartField);

                double pref_critical_angle = m_params.double_get(stringTable[5], 50.0);
                angleField = new JTextField(Double.toString(pref_critical_angle));
                angleField.addActionListener(this);
                angleField.setEnabled(dir == 1 || dir == 2);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[55]), angleField);

                double pref_mode0_velocity = m_params.double_get(stringTable[14], 500.0);
                mode0Field = new JTextField(Double.toString(pref_mode0_velocity));
                mode0Field.addActionListener(this);
                mode0Field.setEnabled(dir == 0);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[45]), mode0Field);
                String defaultFirstParam = stringTable[60];
                String defaultSecondParam = stringTable[50];
                String pref_first_param_name = m_params.string_get(stringTable[43], defaultFirstParam);
                String pref_second_param_name = m_params.string_get(stringTable[23], defaultSecondParam);
                firstComboList = new ComboStringListWrapper();
                firstComboList.listener().addListener(this);
                firstComboList.setPreferredSelected(pref_first_param_name);
                secondComboList = new ComboStringListWrapper();
                secondComboList.listener().addListener(this);
                secondComboList.setPreferredSelected(pref_second_param_name);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[44]), firstComboList);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[16]), secondComboList);
                double pref_frequency = m_params.double_get(stringTable[62], 5000.0);
                double pref_noise = m_params.double_get(stringTable[15], 0.0);
                frequencyField = new JTextField(Double.toString(pref_frequency));
                noiseField = new JTextField(Double.toString(pref_noise));
                frequencyField.addActionListener(this);
                noiseField.addActionListener(this);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[8]), frequencyField);
                modeLayout.addSimple(nextGridPos++, new JLabel(stringTable[51]), noiseField);
                populateComboLists();

                editorLayout.addStretch(10);
                boolean addBoldToFirst = true;
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, addBoldToFirst);
                Messenger.singleton().addListener(this);
                getParametersFromWidget();
            }
            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void work(Ensemble ensemble) throws Exception {
        RefractionModel[] testArray = CallGuard.token();
        try {

            currentEnsemble = ensemble;
            if (ensemble.traceCount() < 1)
                return;
            int dir;
            double mode2StartValue;
            double mode2EndValue;
            double mode1StartValue;
            double mode1EndValue;
            double startDepthTwo = 0.0;
            double endDepthTwo = 0.0;
            int k_keySyn;
            int k_keyOffsetOne;
            int k_keyOffsetTwo;
            int k_inlineId;
            int k_inlineOffset;
            int k_xlineId;
            int k_xlineOffset;
            try {
                saveParameters(false);
                if (rangeOne == null) {
                    String key = stringTable[19];
                    rangeOne = ContextRegistry.columnRange(key, true, true);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }
            try {
                if (rangeTwo == null) {
                    String key = stringTable[21];
                    rangeTwo = ContextRegistry.columnRange(key, true, true);
                }
            } catch (Exception e) {
                throw unwrap(e);
            }
            dir = m_params.int_get(stringTable[22], 0);
            mode2StartValue = m_params.double_get(stringTable[57], 500.0);
            mode2EndValue = m_params.double_get(stringTable[34], 500.0);
            mode1StartValue = m_params.double_get(stringTable[39], 500.0);
            mode1EndValue = m_params.double_get(stringTable[40], 500.0);
            double pref_critical_angle = m_params.double_get(stringTable[3], 50.0);

            double fTurn = Math.max(0.1, pref_critical_angle * 0.01);
            fTurn = Math.min(fTurn, 0.9);

            // the value ramps linearly across the central fraction fTurn of the column range
            double fullRange = rangeOne.range();
            double diff = fTurn * fullRange;
            double offset = (fullRange - diff) / 2.0;
            double startDepthOne = rangeOne.rangeMin() + offset;
            double endDepthOne = rangeOne.rangeMax() - offset;

            double slope_refl = (mode1EndValue - mode1StartValue) / (endDepthOne - startDepthOne);
            double intercept_refl = mode1StartValue - slope_refl * startDepthOne;

            if (dir == 2) {
                fullRange = rangeTwo.range();
                diff = fTurn * fullRange;
                offset = (fullRange - diff) / 2.0;
                startDepthTwo = rangeTwo.rangeMin() + offset;
                endDepthTwo = rangeTwo.rangeMax() - offset;

                slope_refl = (mode2StartValue - mode2EndValue) / (endDepthTwo - startDepthTwo);
                intercept_refl = mode2EndValue - slope_refl * startDepthTwo;
            }

            k_keySyn = currentEnsemble.dictionary().getEntryIndex(stringTable[20], stringTable[17]);
            k_keyOffsetOne = currentEnsemble.dictionary().getEntryIndex(stringTable[4], stringTable[28]);
            k_keyOffsetTwo = currentEnsemble.dictionary().getEntryIndex(stringTable[12], stringTable[49]);
            k_inlineId = currentEnsemble.dictionary().getEntryIndex(stringTable[35], stringTable[58]);
            k_inlineOffset = currentEnsemble.dictionary().getEntryIndex(stringTable[53], stringTable[49]);
            k_xlineId = currentEnsemble.dictionary().getEntryIndex(stringTable[36], stringTable[58]);
            for (int k_trace = 0; k_trace < ensemble.traceCount(); k_trace++) {
                EnsembleTrace trace = ensemble.trace(k_trace);

                double offsetOne = trace.header().getDouble(k_inlineId);
                double offsetTwo = trace.header().getDouble(k_xlineId);
                double depthRefl = 0.5 * (offsetOne + offsetTwo);    //average
                trace.header().putDouble(k_keyOffsetOne, depthRefl);

                double offTwo = trace.header().getDouble(k_keyOffsetTwo);
                double offTwo1 = trace.header().getDouble(k_inlineOffset);
                double average = 0.5 * (offTwo + offTwo1);    //average
                try {
                    trace.header().putDouble(k_keySyn, average);
                    if (testArray == null) {
                        return;
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }
            }
            double lastTraceLength = m_params.double_get(stringTable[56], 1000.0);
            double mode0_velocity = m_params.double_get(stringTable[26], 500.0);
            double sampleInterval = 4.0;     //sample interval
            int traceNumSamples = (int) (0.5 + lastTraceLength / sampleInterval);
            double frequency = m_params.double_get(stringTable[31], 5000.0);
            double pref_noise = m_params.double_get(stringTable[30], 0.0);
            pref_noise = pref_noise / (frequency * frequency);

            String key;
            key = m_params.string_get(stringTable[43], "");
            String key2 = m_params.string_get(stringTable[23], stringTable[50]);
            float[] refl_trace = new float[traceNumSamples];
            k_inlineId = currentEnsemble.dictionary().getEntryIndex(stringTable[36], key);
            k_inlineOffset = currentEnsemble.dictionary().getEntryIndex(stringTable[35], key);
            k_xlineId = currentEnsemble.dictionary().getEntryIndex(stringTable[36], key2);
            k_xlineOffset = currentEnsemble.dictionary().getEntryIndex(stringTable[35], key2);
            int k_distanceReflector = currentEnsemble.dictionary().getEntryIndex(stringTable[4], stringTable[24]);
            for (int k_trace = 0; k_trace < ensemble.traceCount(); k_trace++) {
                EnsembleTrace trace = ensemble.trace(k_trace);
                double srcOffset = trace.header().getDouble(k_inlineId);
                double rcvrOffset = trace.header().getDouble(k_inlineOffset);
                double slantDist = trace.header().getDouble(k_xlineOffset);
                double slantRise = trace.header().getDouble(k_xlineId);
                double reflDepth = trace.header().getDouble(k_distanceReflector);
                double depthTerm = pref_noise * reflDepth * reflDepth;

                if (testArray == null) {
                    return;
                }
                if (dir == 2) {
                    double position = trace.header().getDouble(k_keySyn);
                    if (position <= startDepthTwo)
                        mode0_velocity = mode2EndValue;
                    if (position >= endDepthTwo)
                        mode0_velocity = mode2StartValue;
                    try {
                        if (position >= startDepthTwo && position <= endDepthTwo) {
                            mode0_velocity = slope_refl * position + intercept_refl;
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                }
                if (dir == 1) {

                    double position = trace.header().getDouble(k_keyOffsetOne);

                    if (position <= startDepthOne)
                        mode0_velocity = mode1StartValue;

                    if (position >= endDepthOne)
                        mode0_velocity = mode1EndValue;
                    try {
                        if (position >= startDepthOne && position <= endDepthOne) {
                            mode0_velocity = slope_refl * position + intercept_refl;
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                }
                for (int sample = 0; sample < traceNumSamples; sample++) {
                    refl_trace[sample] = 0.0f;
                    double checker = mode0_velocity + srcOffset + rcvrOffset + depthTerm;
                    // damped cosine wavelet centred on the arrival time, plus random noise
                    float delay = (float) Math.abs(0.001 * checker - sample * 0.001 * sampleInterval);
                    float wavelet = (float) (Math.cos(delay / 0.007f) * Math.exp(0.0 - delay / 0.012f));
                    float spread = (float) (slantDist + slantRise);
                    float noise = spread * 2.0f * (0.5f - (float) Math.random());

                    try {
                        refl_trace[sample] += 100.0f * (wavelet + noise);
                        if (testArray == null) {
                            return;
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                }
                //write trace to ensemble
                trace.data().insertArray(refl_trace, traceNumSamples);
                trace.data().setFirstSampleCoord(0.0f);
                trace.data().setSampleInterval((float) sampleInterval);
                if (testArray == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            m_workOk = false;
            this.m_errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return (currentEnsemble != null);
                default:
                    return false;
            }
        } catch (Exception e) {
            throw unwrap(e);
        }
    }

    public String outputName(int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return stringTable[33];
                default:
                    return stringTable[9];
            }
        } catch (Exception e) {
            throw unwrap(e);
        }
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return currentEnsemble;
                default:
                    return null;
            }
        } catch (Exception e) {
            throw unwrap(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception unwrap(Exception e) {
        return e;
    }
}
