/*
 * Applies a time-varying gain to each trace of an ensemble, taken from the ratio of a
 * sliding-window sum of magnitudes to the running total from the start of the trace. The editor
 * offers a window-time slider and an order text field. Control events pass through
 * applyParameters, which writes both values into the parameter store and may broadcast a change.
 * work reads the parameters back and rewrites every trace in place, using two scratch arrays
 * shared across traces. The output is the input ensemble itself.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SmoothedGainWorker
        extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener {

    /**
     * Set at the start of work and returned unchanged by output(0).
     */
    protected Ensemble outputEnsemble = null;

    /**
     * Both scratch arrays are reused from trace to trace and reallocated when a trace's length
     * changes.
     */
    protected float[] samples = null;
    protected float[] magnitudes = null;

    protected LinearLayoutWidget layout;
    protected JTextField orderField;
    protected SliderWidget windowSlider;

    private static final String[] strings;

    static {
        // Two encoded parts, each a run of length-prefixed chunks masked with a per-part key
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u001c';
        int position = -1;
        int key = 105;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0016';
            position = -1;
            key = 86;
            lastPart = true;
        }
        strings = decoded;
    }

    public SmoothedGainWorker() {
        super();
        try {
            displayName = strings[1];
            category = strings[11];
            description = strings[3];
            configurable = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return strings[0];
    }

    /**
     * Slider moves store the parameters and broadcast.
     */
    public void handleParameterWidgetChanged(Object source) {
        try {
            applyParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Only events from the order field, such as pressing Enter in it, are acted on; events from
     * other sources are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == orderField) {
                applyParameters(true);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Writes the control values into the parameters, and broadcasts only when sendSignalFlag is
     * true; widget events pass true and getParametersFromWidget passes false.
     */
    protected void applyParameters(boolean sendSignalFlag) {
        try {
            if (layout == null) {
                return;
            }
            // The order is read from the text field by extractInteger, with 2, 1 and 20 as its
            // arguments.
            int order = Tools_Widget.extractInteger(orderField, 2, 1, 20);
            parameters.int_put(strings[12], order);

            parameters.double_put(strings[10], windowSlider.getDoubleValue());

            if (sendSignalFlag) {
                broadcast(this, strings[6]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Does nothing until editorWidget has built the controls.
     */
    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null) {
                return;
            }
            applyParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /**
     * Built on the first call only: a window slider spanning 1 to 500 with an unlocked range, then
     * a grid row holding the label and the order field.
     */
    @Override
    public JComponent editorWidget()
            throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                final double minWindow = 1.0;
                final double maxWindow = 500.0;
                double windowTime = parameters.double_get(strings[4], 50.0);
                windowSlider = new SliderWidget(
                        this, null,
                        strings[7], 0,
                        windowTime, minWindow, maxWindow);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                layout.addComponent(windowSlider, 0);

                GridLayoutWidget gridPanel = layout.createGridLayoutWidget(3, 0);

                int constant_order = parameters.int_get(strings[8], 2);
                orderField = new JTextField(Integer.toString(constant_order));
                orderField.addActionListener(this);

                gridPanel.addSimple(1, new JLabel(strings[5]), orderField);

                layout.addStretch(10);
            }

            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void work(Ensemble e)
            throws Exception {
        // Interrupt flags are read once; any non-null value stops the loop at the next trace, and
        // earlier traces stay modified.
        int[] interruptFlags = InterruptCheck.interruptFlags();

        try {
            outputEnsemble = e;

            final int order = parameters.int_get(strings[8], 2);
            final double windowTime = parameters.double_get(strings[4], 50.0);

            for (int traceIndex = 0; traceIndex < e.traceCount(); ++traceIndex) {
                EnsembleTrace trace = e.trace(traceIndex);
                if (interruptFlags != null) {
                    return;
                }
                if (trace.hasData()) {
                    FloatArrayWrapper fa = trace.data();

                    if (samples == null) {
                        samples = new float[fa.length()];
                    }
                    if (samples.length != fa.length()) {
                        samples = new float[fa.length()];
                    }
                    if (magnitudes == null) {
                        magnitudes = new float[fa.length()];
                    }
                    if (magnitudes.length != fa.length()) {
                        magnitudes = new float[fa.length()];
                    }
                    fa.copyToArray(samples);
                    // The window is measured in samples, at least 2. For example, a window time of
                    // 50 at a sample interval of 2 gives W = 25, so 2W = 50.
                    int windowSampleCount = (int) (windowTime / fa.getSampleInterval());
                    windowSampleCount = Math.max(2, windowSampleCount);
                    final int windowSampleCount2 = 2 * windowSampleCount;

                    // Lower bound on the applied gain
                    final double smallestGain = 0.2;

                    int k;
                    // Assumes each trace holds at least 2W samples; a shorter trace raises an
                    // index exception, which the catch turns into a failed run.
                    for (k = 0; k < windowSampleCount2; ++k) {
                        magnitudes[k] = 0.0F;
                    }
                    // Magnitudes are zero for the first 2W samples and the absolute sample values
                    // after that.
                    for (k = windowSampleCount2; k < samples.length; ++k) {
                        magnitudes[k] = Math.abs(samples[k]);
                    }
                    // sPlus holds the sum over the last W magnitudes, and sMinus holds the total
                    // since the trace began. The 1.0e-40 start keeps the division from being zero
                    // over zero.
                    double sPlus = 0.0;
                    double sMinus = 1.0e-40;
                    for (k = 0; k < windowSampleCount; ++k) {
                        sPlus += magnitudes[k];
                        sMinus += magnitudes[k];
                    }
                    // Scale each sample by the ratio of the sliding window sum to the running total
                    for (k = windowSampleCount; k < samples.length; ++k) {
                        // Slides the window forward by one sample: the magnitude leaving the
                        // window is dropped and the new one is added to both sums. Samples before
                        // index W are never scaled.
                        sPlus -= magnitudes[k - windowSampleCount];
                        sPlus += magnitudes[k];
                        sMinus += magnitudes[k];

                        // The window lies inside the running total, so D stays between 0 and about
                        // 1. From W to 2W-1 both sums are zero, so D is 0 and those samples get
                        // the floor gain of 0.2.
                        double D = sPlus / sMinus;

                        // With order 2, D = 0.5 gives a gain of 0.25, which is kept, while D = 0.4
                        // gives 0.16, which is raised to 0.2.
                        double gain = Math.pow(D, order);
                        gain = Math.max(gain, smallestGain);

                        samples[k] = samples[k] * (float) gain;
                    }
                    // Writes the scaled buffer back into the trace.
                    fa.insertArray(samples, samples.length);
                } // trace has data
            } // for traceIndex < ensemble.traceCount()

        } catch (Exception ex) {
            // Errors are recorded on the worker instead of being thrown, and traces already
            // rewritten are not restored.
            ExceptionMonitor.add(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Index 0 is valid once work has stored an ensemble, even if the run then failed.
     */
    public boolean outputValid(int index)
            throws Exception {
        try {
            switch (index) {
                case 0:
                    return (outputEnsemble != null);
                default:
                    return false;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Index 0 has its own name, and every other index shares one fallback name.
     */
    public String outputName(int index)
            throws Exception {
        try {
            switch (index) {
                case 0:
                    return strings[9];
                default:
                    return strings[2];
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public Ensemble output(int index)
            throws Exception {
        try {
            switch (index) {
                case 0:
                    return outputEnsemble;
                default:
                    return null;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
}
