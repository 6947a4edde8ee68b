/*
 * Rescales the samples of every trace in an ensemble over a sliding window, using an
 * ArrayRenormalization helper, and edits its settings through two sliders and two check boxes. The
 * constructor seeds the parameter store, and editorWidget builds the controls once. Control events
 * copy their values back into the parameters and broadcast a change. work then reads the
 * parameters, turns the window time into a sample count and, trace by trace, copies the data into
 * a reused buffer, renormalizes it and writes it back. The output is the same ensemble that was
 * passed in, changed in place.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class RenormalizeWindowWorker
        extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener {

    /**
     * One helper serves every trace and every call to work.
     */
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();

    /**
     * Set at the start of work, even when the run later fails; output(0) returns this same
     * ensemble, whose traces work changes in place.
     */
    protected Ensemble outputEnsemble = null;
    /**
     * Scratch buffer shared by all traces; it is reallocated only when a trace's length differs
     * from the last one.
     */
    protected float[] samples = null;

    protected LinearLayoutWidget layout;
    protected SliderWidget windowSlider;
    protected SliderWidget gainSlider;
    protected JCheckBox normalizeCheckBox;
    protected JCheckBox rectifyCheckBox;

    /**
     * Filled once by the static block below; display texts, parameter keys and broadcast messages
     * are all read from it by index.
     */
    private static final String[] strings;

    static {
        // Two encoded parts, each a run of length-prefixed chunks masked with a per-part key
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\b';
        int position = -1;
        int key = 98;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 52;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 93;
                        break;
                    default:
                        mask = 31;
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
            chunkLength = '\r';
            position = -1;
            key = 59;
            lastPart = true;
        }
        strings = decoded;
    }

    /**
     * Seeds the defaults: window 50.0, gain 2.0, both flags false. Any exception is logged rather
     * than thrown, so the worker is still constructed.
     */
    public RenormalizeWindowWorker() {
        super();
        try {
            displayName = strings[9];
            category = strings[18];
            description = strings[16];
            configurable = true;

            parameters.double_put(strings[19], 50.0);
            parameters.double_put(strings[1], 2.0);

            parameters.bool_put(strings[15], false);
            parameters.bool_put(strings[3], false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return strings[11];
    }

    /**
     * Enforces a floor of 20.0: a request of 10 is stored as 20, while 75 is stored unchanged.
     */
    public void setWindowLength(double x) {
        try {
            x = Math.max(20.0, x);
            parameters.double_put(strings[19], x);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Slider callback: stores all four control values, not only the one that moved, then announces
     * the change.
     */
    public void handleParameterWidgetChanged(Object source) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[4]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Check box clicks take the same route as slider moves but broadcast a different message.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[10]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /**
     * The controls are built on the first call only; later calls return the same layout, so
     * parameter values are read into the controls just this once.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double windowTime = parameters.double_get(strings[19], 50.0);
                windowSlider = new SliderWidget(
                        this, null,
                        strings[13], 0,
                        windowTime, 12.0, 400.0);
                // The window slider starts at 12 to 400 with its range left unlocked, while the
                // gain slider below is locked to 1 to 50.
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                double minGain = 1.0;
                double maxGain = 50.0;
                double gain = parameters.double_get(strings[1], 2.0);
                gainSlider = new SliderWidget(
                        this, null,
                        strings[1], 0,
                        gain, minGain, maxGain);
                gainSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);

                normalizeCheckBox = new JCheckBox(strings[8]);
                normalizeCheckBox.addActionListener(this);
                normalizeCheckBox.setSelected(parameters.bool_get(strings[15], false));

                rectifyCheckBox = new JCheckBox(strings[7]);
                rectifyCheckBox.addActionListener(this);
                rectifyCheckBox.setSelected(parameters.bool_get(strings[3], false));

                layout.addComponent(windowSlider, 0);
                layout.addComponent(gainSlider, 0);
                layout.addComponent(normalizeCheckBox, 0);
                layout.addComponent(rectifyCheckBox, 0);

                layout.addStretch(10);
            }
            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Before editorWidget has run, the controls are null, so the stored parameters are left as
     * they are.
     */
    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null) {
                return;
            }
            parameters.double_put(strings[19], windowSlider.getDoubleValue());
            parameters.double_put(strings[1], gainSlider.getDoubleValue());
            parameters.bool_put(strings[15], normalizeCheckBox.isSelected());
            parameters.bool_put(strings[3], rectifyCheckBox.isSelected());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble e)
            throws Exception {
        // Interrupt flags are read once, before any trace is processed.
        int[] interruptFlags = InterruptCheck.interruptFlags();

        try {
            outputEnsemble = e;
            double windowTime = parameters.double_get(strings[5], 200.0);
            float gain = (float) parameters.double_get(strings[6], 2.0);
            boolean doRectify = parameters.bool_get(strings[0], false);
            boolean doNormalize = parameters.bool_get(strings[17], false);

            // Turns the gain setting into a fraction, so a setting of 2.0 is passed on as 0.02.
            gain = 0.01F * gain;
            // A window shorter than 4 in either sign fails the run with a message, and no trace is
            // touched.
            if (Math.abs(windowTime) < 4.0) {
                succeeded = false;
                errorMessage = strings[14];
                return;
            }

            for (int traceIndex = 0; traceIndex < e.traceCount(); ++traceIndex) {
                EnsembleTrace trace = e.trace(traceIndex);
                // Any non-null flags end the run at the next trace; traces already processed keep
                // their new values.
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
                    fa.copyToArray(samples);

                    // Converts time to samples by truncating division, for example 200.0 / 4.0
                    // gives 50 samples.
                    int windowLength = (int) (windowTime / fa.getSampleInterval());
                    // The fourth argument is the negation of the rectify setting, so ticking
                    // rectify passes false.
                    renormalizer.applyPrePost(samples, gain, windowLength,
                            !doRectify, doNormalize);

                    // Copies the renormalized buffer back into the trace's own data.
                    fa.insertArray(samples, samples.length);
                }
            }
        } catch (Exception ex) {
            // Failures are logged and recorded on the worker rather than rethrown, so callers must
            // check succeeded and errorMessage.
            ExceptionMonitor.add(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Index 0 is valid once work has stored an ensemble, whether or not that run succeeded; every
     * other index is invalid.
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
     * Index 0 has its own name, and every other index shares a single fallback name.
     */
    public String outputName(int index)
            throws Exception {
        try {
            switch (index) {
                case 0:
                    return strings[2];
                default:
                    return strings[12];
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
