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
import com.BrasaLin.Math.LinearFit;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SpectralSlopeAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    public SpectralSlopeAttribute() {
        try {
            this.displayName = strings[23];
            this.helpText = strings[18];
            this.groupName = strings[1];
            this.visible = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public String uniqueID() {
        return strings[9];
    }

    @Override
    public void handleParameterWidgetChanged(Object source) {
        try {
            this.updateParameters();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            this.updateParameters();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    protected void updateParameters() {
        try {
            float fitStart = (float)Tools_Widget.extractDouble(this.fitStartField, 35.0D, 0.0D, 120.0D);
            float fitEnd = (float)Tools_Widget.extractDouble(this.fitEndField, 80.0D, fitStart + 1.0F, 240.0D);
            float referenceStart = (float)Tools_Widget.extractDouble(this.referenceStartField, 0.0D, 0.0D, 120.0D);
            float referenceEnd = (float)Tools_Widget.extractDouble(this.referenceEndField, 25.0D, referenceStart + 1.0F, 240.0D);
            float windowLength = (float)Tools_Widget.extractDouble(this.windowLengthField, 64.0D, 10.0D, 1020.0D);
            float windowStep = (float)Tools_Widget.extractDouble(this.windowStepField, 12.0D, 4.0D, 100.0D);
            this.parameters.double_put(strings[30], windowLength);
            this.parameters.double_put(strings[16], windowStep);
            this.parameters.double_put(strings[20], fitStart);
            this.parameters.double_put(strings[10], fitEnd);
            this.parameters.double_put(strings[15], referenceStart);
            this.parameters.double_put(strings[6], referenceEnd);
            this.broadcast(this, strings[12]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.layoutWidget == null) {
                return;
            }

            this.updateParameters();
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
        getCancelHolder();

        JComponent widget;
        try {
            if (this.layoutWidget == null) {
                this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                float windowLength = (float)this.parameters.double_get(strings[11], 64.0D);
                float windowStep = (float)this.parameters.double_get(strings[19], 12.0D);
                float fitStart = (float)this.parameters.double_get(strings[3], 35.0D);
                float fitEnd = (float)this.parameters.double_get(strings[7], 80.0D);
                float referenceStart = (float)this.parameters.double_get(strings[4], 5.0D);
                float referenceEnd = (float)this.parameters.double_get(strings[13], 25.0D);
                this.windowLengthField = new JTextField(Float.toString(windowLength));
                this.windowStepField = new JTextField(Float.toString(windowStep));
                this.fitStartField = new JTextField(Float.toString(fitStart));
                this.fitEndField = new JTextField(Float.toString(fitEnd));
                this.referenceStartField = new JTextField(Float.toString(referenceStart));
                this.referenceEndField = new JTextField(Float.toString(referenceEnd));
                this.windowLengthField.addActionListener(this);
                this.windowStepField.addActionListener(this);
                this.fitStartField.addActionListener(this);
                this.fitEndField.addActionListener(this);
                this.referenceStartField.addActionListener(this);
                this.referenceEndField.addActionListener(this);
                GridLayoutWidget grid = this.layoutWidget.createGridLayoutWidget(3, strings[14], 0);
                grid.addSimple(1, new JLabel(strings[24]), this.windowLengthField);
                grid.addSimple(2, new JLabel(strings[17]), this.windowStepField);
                grid = this.layoutWidget.createGridLayoutWidget(3, strings[8], 0);
                grid.addSimple(1, new JLabel(strings[21]), this.fitStartField);
                grid.addSimple(2, new JLabel(strings[28]), this.fitEndField);
                grid = this.layoutWidget.createGridLayoutWidget(3, strings[0], 0);
                grid.addSimple(3, new JLabel(strings[26]), this.referenceStartField);
                grid.addSimple(4, new JLabel(strings[5]), this.referenceEndField);
                this.layoutWidget.addStretch(10);
            }

            widget = this.layoutWidget;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        if (RefractionContext.isActive()) {
            setCancelHolder(new RefractionContext[1]);
        }

        return widget;
    }

    // Fits a line to the spectrum bins between the two frequencies, optionally on log10 amplitudes.
    protected void fitLine(float[] amplitudes, float frequencyStep, float startFrequency, float endFrequency, boolean useLog) {
        RefractionContext[] holder = getCancelHolder();

        try {
            int first = (int)(0.5D + startFrequency / frequencyStep);
            int last = (int)(0.5D + endFrequency / frequencyStep);
            first = Math.max(0, first);
            last = Math.min(last, amplitudes.length / 2);
            this.linearFit.reset();
            int index = first;

            while(true) {
                if (index <= last) {
                    float value = amplitudes[index];

                    scaled: {
                        try {
                            if (holder != null) {
                                break;
                            }

                            if (useLog) {
                                value = (float)Math.log10(value);
                                break scaled;
                            }
                        } catch (Exception e) {
                            throw passThrough(e);
                        }
                    }

                    this.linearFit.addPoint(index * frequencyStep, value);
                    ++index;
                    if (holder == null) {
                        continue;
                    }
                }

                this.linearFit.compute();
                break;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    protected float[] resizeBuffer(int size, float[] buffer) {
        try {
            size = Math.max(10, size);
            if (buffer == null) {
                return new float[size];
            } else {
                return buffer.length == size ? buffer : new float[size];
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return new float[size];
        }
    }

    @Override
    protected void work(Ensemble input) throws Exception {
        RefractionContext[] holder = getCancelHolder();

        try {
            this.ensemble = input;
            this.parameters.int_get(strings[29], 21);
            float fitStart = (float)this.parameters.double_get(strings[3], 35.0D);
            float fitEnd = (float)this.parameters.double_get(strings[7], 80.0D);
            float referenceStart = (float)this.parameters.double_get(strings[4], 5.0D);
            float referenceEnd = (float)this.parameters.double_get(strings[13], 25.0D);
            float windowLength = (float)this.parameters.double_get(strings[11], 64.0D);
            float windowStep = (float)this.parameters.double_get(strings[19], 12.0D);
            float[] interceptTrace = new float[10];
            float[] slopeTrace = new float[10];

            int traceIndex = 0;

            while(traceIndex < input.traceCount()) {
                EnsembleTrace trace = input.trace(traceIndex);

                withData: {
                    try {
                        if (holder != null) {
                            return;
                        }

                        if (trace.hasData()) {
                            break withData;
                        }
                    } catch (Exception e) {
                        throw passThrough(e);
                    }

                    ++traceIndex;
                    if (holder == null) {
                        continue;
                    }

                    return;
                }

                FloatArrayWrapper data = trace.data();
                interceptTrace = this.resizeBuffer(data.length(), interceptTrace);
                slopeTrace = this.resizeBuffer(data.length(), slopeTrace);
                this.resampledTrace = this.resizeBuffer(data.length(), this.resampledTrace);
                data.copyToArray(this.resampledTrace);
                this.shortWindowFft.insertTraceData(this.resampledTrace, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
                this.shortWindowFft.computeResampledTrace();
                this.shortWindowFft.computeAllData(windowLength, windowStep, true);
                float[][] spectra = this.shortWindowFft.fftAmp();

                for(int sample = 0; sample < data.length(); ++sample) {
                    this.fitLine(spectra[sample], this.shortWindowFft.frequencyIncrement(), fitStart, fitEnd, false);
                    slopeTrace[sample] = (float)this.linearFit.slope;
                    interceptTrace[sample] = (float)this.linearFit.intercept;
                    if (holder != null) {
                        return;
                    }

                    if (holder != null) {
                        boolean flag;

                        try {
                            flag = !RefractionContext.getFlag();
                        } catch (Exception e) {
                            throw passThrough(e);
                        }
                        RefractionContext.setFlag(flag);
                        break;
                    }
                }

                float sampleInterval = data.getSampleInterval();
                float firstSample = data.getFirstSampleCoord_WithShifts();
                trace.putSupplementalData(strings[2], interceptTrace, sampleInterval, firstSample);
                trace.putSupplementalData(strings[27], slopeTrace, sampleInterval, firstSample);
                ++traceIndex;
                if (holder != null) {
                    return;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.workSucceeded = false;
            this.errorMessage = e.getMessage();
        }

    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            } else {
                return this.ensemble != null;
            }
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return strings[25];
            }
        } catch (Exception e) {
            throw passThrough(e);
        }

        return strings[22];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            return index == 0 ? this.ensemble : null;
        } catch (Exception e) {
            throw passThrough(e);
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    protected FFT_ShortWindowAnalysis shortWindowFft = new FFT_ShortWindowAnalysis();
    protected Ensemble ensemble = null;
    protected float[] resampledTrace = null;
    protected LinearLayoutWidget layoutWidget;
    protected JTextField windowLengthField;
    protected JTextField windowStepField;
    protected JTextField fitStartField;
    protected JTextField fitEndField;
    protected JTextField referenceStartField;
    protected JTextField referenceEndField;
    protected LinearFit linearFit = new LinearFit();
    private static RefractionContext[] cancelHolder;

    public static void setCancelHolder(RefractionContext[] holder) {
        cancelHolder = holder;
    }

    public static RefractionContext[] getCancelHolder() {
        return cancelHolder;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    private static final String[] strings;

    // Decodes the packed string table: each segment is preceded by its length character.
    static {
        String[] decoded = new String[31];
        int count = 0;
        setCancelHolder(null);
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0014';
        int index = -1;
        int baseKey = 85;
        boolean lastBlock = false;

        while(true) {
            index++;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();

            for(int position = 0; position < chars.length; position++) {
                int salt;
                switch(position % 7) {
                case 0:
                    salt = 28;
                    break;
                case 1:
                    salt = 48;
                    break;
                case 2:
                    salt = 124;
                    break;
                case 3:
                    salt = 118;
                    break;
                case 4:
                    salt = 41;
                    break;
                case 5:
                    salt = 115;
                    break;
                default:
                    salt = 2;
                }

                chars[position] = (char)(chars[position] ^ (baseKey ^ salt));
            }

            decoded[count++] = new String(chars).intern();
            if ((index += segmentLength) < packedLength) {
                segmentLength = packed.charAt(index);
                continue;
            }

            if (lastBlock) {
                break;
            }

            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0006';
            index = -1;
            baseKey = 3;
            lastBlock = true;
        }

        strings = decoded;
    }
}
