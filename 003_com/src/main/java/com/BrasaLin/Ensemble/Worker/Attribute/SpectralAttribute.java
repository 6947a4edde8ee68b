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
import com.BrasaLin.Math.CurveFit;
import com.BrasaLin.Refraction.RefractionSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * ensemble worker that computes two supplemental attributes per trace from the
 * short-window FFT amplitude spectra of the trace data
 */
public class SpectralAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    protected FFT_ShortWindowAnalysis fftAnalyzer = new FFT_ShortWindowAnalysis();
    protected Ensemble ensemble = null;
    protected float [] amplitudes = null;


    protected LinearLayoutWidget layout;
    protected JTextField windowField;
    protected JTextField smoothingField;
    protected JTextField lowStartField;
    protected JTextField lowEndField;
    protected JTextField highStartField;
    protected JTextField highEndField;

    protected CurveFit curveBuilder = new CurveFit();



    public SpectralAttribute() {

        try {

            workerName = strings[19];
            workerCategory = strings[1];
            workerSubCategory = strings[4];
            enabled = true;

        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public String uniqueID() {

        return strings[2];
    }


    public void handleParameterWidgetChanged(Object source) {

        try {

            // set the keys in the parameters according to widget state
            applyWidgetValues();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {

        try {

            // set the keys in the parameters according to widget state
            applyWidgetValues();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    protected void applyWidgetValues() {

        try {

            final float low_start_min = 0;
            final float low_start_max = 120;
            final float low_start_def = 35;

            final float low_end_max = 240;
            final float low_end_def = 80;

            final float high_start_min = 0;
            final float high_start_max = 120;
            final float high_start_def = 0;

            final float high_end_max = 240;
            final float high_end_def = 25;

            final float window_min = 10;
            final float window_max = 1020;
            final float window_def = 64;

            final float smoothing_min = 4;
            final float smoothing_max = 100;
            final float smoothing_def = 12;

            float lowStart = (float) Tools_Widget.extractDouble(lowStartField, low_start_def, low_start_min, low_start_max);
            float lowEnd = (float) Tools_Widget.extractDouble(lowEndField, low_end_def, lowStart + 1.0F, low_end_max);
            float highStart = (float) Tools_Widget.extractDouble(highStartField, high_start_def, high_start_min, high_start_max);
            float highEnd = (float) Tools_Widget.extractDouble(highEndField, high_end_def, highStart + 1.0F, high_end_max);
            float windowSize = (float) Tools_Widget.extractDouble(windowField, window_def, window_min, window_max);
            float smoothing = (float) Tools_Widget.extractDouble(smoothingField, smoothing_def, smoothing_min, smoothing_max);
            parameters.double_put(strings[30], windowSize);
            parameters.double_put(strings[6], smoothing);
            parameters.double_put(strings[12], lowStart);
            parameters.double_put(strings[27], lowEnd);
            parameters.double_put(strings[16], highStart);
            parameters.double_put(strings[3], highEnd);
            final String broadcast_marker = strings[13];
            broadcast(this, broadcast_marker);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * sets the parameter keys from the current widget settings, if the widget exists
     */
    @Override
    public void getParametersFromWidget() {

        try {

            if (layout == null) return;

            applyWidgetValues();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {

        getGuard();
        JComponent returnVal = null;

        try {

            if (layout == null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                final float window_def = (float) parameters.double_get(strings[8], 64.0);
                final float smoothing_def = (float) parameters.double_get(strings[0], 12.0);
                final float low_start_def = (float) parameters.double_get(strings[22], 35.0);
                final float low_end_def = (float) parameters.double_get(strings[28], 80.0);
                final float high_start_def = (float) parameters.double_get(strings[24], 5.0);
                final float high_end_def = (float) parameters.double_get(strings[26], 25.0);
                windowField = new JTextField(Float.toString(window_def));
                smoothingField = new JTextField(Float.toString(smoothing_def));
                lowStartField = new JTextField(Float.toString(low_start_def));
                lowEndField = new JTextField(Float.toString(low_end_def));
                highStartField = new JTextField(Float.toString(high_start_def));
                highEndField = new JTextField(Float.toString(high_end_def));
                windowField.addActionListener(this);
                smoothingField.addActionListener(this);
                lowStartField.addActionListener(this);
                lowEndField.addActionListener(this);
                highStartField.addActionListener(this);
                highEndField.addActionListener(this);
                GridLayoutWidget gridWidget = layout.createGridLayoutWidget(3, strings[25], 0);

                // add labels
                final String window_label = strings[23];
                final String smoothing_label = strings[29];
                gridWidget.addSimple(1, new JLabel(window_label), windowField);
                gridWidget.addSimple(2, new JLabel(smoothing_label), smoothingField);

                // second group of text values
                gridWidget = layout.createGridLayoutWidget(3, strings[11], 0);
                final String start_label = strings[17];
                final String stop_label = strings[20];
                gridWidget.addSimple(1, new JLabel(start_label), lowStartField);
                gridWidget.addSimple(2, new JLabel(stop_label), lowEndField);

                // third group of text values
                gridWidget = layout.createGridLayoutWidget(3, strings[14], 0);
                gridWidget.addSimple(3, new JLabel(strings[5]), highStartField);
                gridWidget.addSimple(4, new JLabel(strings[10]), highEndField);
                layout.addStretch(10);
            }

            returnVal = layout;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        if (RefractionSupport.getGuard() != null) {
            setGuard(new int[4]);
        }
        return returnVal;
    }


    protected void accumulateBand(float[] amp, float freqIncr, float lowFreqIn,
                                  float highFreqIn, boolean logarithmic) {

        int[] guardCheck = getGuard();

        try {

            int lowIndex = (int)(0.5 + lowFreqIn / freqIncr);
            int highIndex = (int)(0.5 + highFreqIn / freqIncr);

            lowIndex = Math.max(0, lowIndex);
            highIndex = Math.min(highIndex, amp.length / 2);

            curveBuilder.reset();

            for (int i = lowIndex; i <= highIndex; ++i) {

                float val = amp[i];
                if (guardCheck == null) return;
                if (logarithmic) val = (float)Math.log10(val);
                curveBuilder.addPoint(freqIncr * i, val);

            }

            curveBuilder.compute();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    protected float[] ensureLength(int length, float[] in) {

        length = Math.max(10, length);  // at least 10 samples

        try {

            if (in == null) return new float[length];
            else if (in.length == length) return in;
            else return new float[length];
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return new float[length];
    }


    /**
     * computes the attributes for every trace with data and stores them as supplemental data
     */
    protected void work(Ensemble ensembleIn) throws Exception {

        int[] guardCheck = getGuard();

        try {

            ensemble = ensembleIn;

            parameters.int_get(strings[15], 21);
            final float low_freq_start = (float) parameters.double_get(strings[22], 35.0);
            final float low_freq_stop = (float) parameters.double_get(strings[28], 80.0);
            final float high_freq_start = (float) parameters.double_get(strings[24], 5.0);
            final float high_freq_stop = (float) parameters.double_get(strings[26], 25.0);
            final float window_def = (float) parameters.double_get(strings[8], 64.0);
            final float smoothing_def = (float) parameters.double_get(strings[0], 12.0);
            float[] hiOut = new float[10];
            float[] loOut = new float[10];

            for (int i = 0; i < ensembleIn.traceCount(); ++i) {

                EnsembleTrace trace = ensembleIn.trace(i);

                if (guardCheck == null) return;

                if (trace.hasData()) {

                    FloatArrayWrapper data = trace.data();
                    hiOut = ensureLength(data.length(), hiOut);
                    loOut = ensureLength(data.length(), loOut);
                    amplitudes = ensureLength(data.length(), amplitudes);
                    data.copyToArray(amplitudes);
                    fftAnalyzer.insertTraceData(amplitudes, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
                    fftAnalyzer.computeResampledTrace();
                    fftAnalyzer.computeAllData(window_def, smoothing_def, true);
                    float[][] totalMagnitude = fftAnalyzer.fftAmp();

                    for (int k = 0; k < data.length(); ++k) {

                        // the false below: amplitude spectra stay linear
                        accumulateBand(totalMagnitude[k], fftAnalyzer.frequencyIncrement(), low_freq_start, low_freq_stop, false);
                        loOut[k] = (float) curveBuilder.lowResult;
                        hiOut[k] = (float) curveBuilder.highResult;
                    }

                    final float interval = data.getSampleInterval();
                    final float coord = data.getFirstSampleCoord_WithShifts();
                    trace.putSupplementalData(strings[18], hiOut, interval, coord);
                    trace.putSupplementalData(strings[9], loOut, interval, coord);
                }
            }
        }
        catch (Exception e) {

            ExceptionMonitor.add(e);
            workSuccessful = false;
            workErrorMessage = e.getMessage();
        }
    }


    public int outputCount() {
        return 1;
    }


    public boolean outputValid(int index) throws Exception {

        try {

            if (index != 0) return false;
            return ensemble != null;
        }
        catch (Exception e) {
            throw wrapException(e);
        }
    }


    public String outputName(int index) throws Exception {

        try {
            if (index == 0) return strings[7];
        }
        catch (Exception e) {
            throw wrapException(e);
        }

        return strings[21];  // if it makes it this far
    }


    /**
     * returns the output ensemble for index 0, otherwise null
     *
     * @param kIndex = index of the output to be retrieved
     * @return requested output ensemble
     */
    @Override
    public Ensemble output(int kIndex) throws Exception {

        try {

            if (kIndex == 0) return ensemble;
        }
        catch (Exception e) {
            throw wrapException(e);
        }

        return null;  // if it makes it this far
    }


    /**
     * nothing to reload
     */
    public void reloadEditorWidgetFromParams() {
    }

    private static int[] guard;

    static {

        String[] cryptic_strings = new String[31];
        int counter = 0;
        String cryptic_strings_loader = "";
        int len = "".length();
        int[] guardInit = new int[1];
        char c = '\u0005';
        int position = -1;

        setGuard(guardInit);
        loop:
        while (true) {

            int key = 19;
            ++position;
            String str = cryptic_strings_loader.substring(position, position + c);
            int mode = -1;

            while (true) {

                char[] chars = str.toCharArray();
                for (int j = 0; j < chars.length; ++j) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 103; break;
                        case 1:
                            mask = 87; break;
                        case 2:
                            mask = 86; break;
                        case 3:
                            mask = 28; break;
                        case 4:
                            mask = 93; break;
                        case 5:
                            mask = 50; break;
                        default:
                            mask = 53; break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }

                cryptic_strings[counter++] = new String(chars).intern();
                position += c;

                if (mode == 0) {

                    if (position >= len) break loop;
                    c = cryptic_strings_loader.charAt(position);
                }
                else {

                    if (position < len) {
                        c = cryptic_strings_loader.charAt(position);
                        continue loop;
                    }

                    // switch to the second source string
                    cryptic_strings_loader = "";
                    len = "".length();
                    c = '\n';
                    position = -1;
                }

                key = 117;
                ++position;
                str = cryptic_strings_loader.substring(position, position + c);
                mode = 0;
            }
        }

        strings = cryptic_strings;
    }


    public static void setGuard(int[] guardIn) {

        guard = guardIn;
    }


    public static int[] getGuard() {
        return guard;
    }

    private static Exception wrapException(Exception e) {

        return e;
    }


    private static final String[] strings;
}
