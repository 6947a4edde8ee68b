/*
 * Applies a log-amplitude renormalization to every trace of an ensemble in place and hands that
 * same ensemble on as its one output. work copies each trace's samples into a reused buffer. It
 * runs ArrayRenormalization.applyLogAmp on them with a gain scaled from 0–100 down to 0–1 and a
 * window length in samples derived from a duration, then writes the buffer back. Two sliders,
 * built lazily by editorWidget, edit the gain and duration; each change stores their values in
 * parameters and broadcasts. Traces are processed only while the static state held by RmsWorker is
 * 0, and all names, keys and messages come from a table filled at class load.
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

import javax.swing.JComponent;

public class LogAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    /**
     * Name, category and description come from the static strings table, which the static
     * initializer fills before any instance exists; a failure is only recorded, so the worker is
     * still constructed.
     */
    public LogAmplitudeWorker() {
        try {
            workerName = strings[8];
            workerCategory = strings[6];
            workerDescription = strings[4];
            enabled = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[0];
    }

    protected ArrayRenormalization renormalizer = new ArrayRenormalization();

    /**
     * Null until editorWidget first runs; getParametersFromWidget treats null as a sign that the
     * sliders do not exist yet.
     */
    protected LinearLayoutWidget editorLayout;

    protected SliderWidget durationSlider;
    protected SliderWidget gainSlider;

    /**
     * The sliders pass this worker as their listener, so any slider change lands here: both values
     * are copied into parameters first, then broadcast is called with this worker and strings[5].
     */
    public void handleParameterWidgetChanged(Object changedObject) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[5]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Before the editor is built both sliders are null, so this early return keeps the
            // reads below from failing.
            if (editorLayout == null) return;

            parameters.double_put(strings[3], gainSlider.getDoubleValue());
            parameters.double_put(strings[12], durationSlider.getDoubleValue());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void reloadEditorWidgetFromParams() {

    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Built once and cached, so later calls return the same component and the same slider
            // instances.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // The duration slider starts from the stored value (200 when absent) and spans 12
                // to 2000.
                double v = parameters.double_get(strings[1], 200.0);
                durationSlider = new SliderWidget(this, null, strings[10], 0, v, 12.0, 2000.0);
                durationSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(durationSlider, -1, null, true);

                v = parameters.double_get(strings[11], 10.0);
                // The gain slider spans 0 to 100, the range that work scales by 0.01.
                gainSlider = new SliderWidget(this, null, strings[2], 0, v, 0.0, 100.0);
                gainSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(gainSlider, -1, null, true);

                editorLayout.addComponent(durationSlider, 0);
                editorLayout.addComponent(gainSlider, 0);
                editorLayout.addStretch(10);
            }

            return editorLayout;
        } catch (Exception e){
            // The exception is recorded and then rethrown, so the caller still sees the failure.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Holds the last ensemble given to work; output and outputValid report it, so both treat index
     * 0 as empty until the first run.
     */
    protected Ensemble ensemble = null;

    /**
     * Sample buffer reused across traces and runs; it is reallocated only when a trace's length
     * differs from the current buffer's.
     */
    protected float[] samples = null;

    protected void work(Ensemble ensemble) throws Exception {
        // The shared state is read once, before any trace; if it is nonzero the loop returns at
        // the first trace and no trace is changed.
        int state = RmsWorker.getState();
        try {
            this.ensemble = ensemble;

            double duration = parameters.double_get(strings[1], 200.0);
            float gain = (float) parameters.double_get(strings[11], 1.0);

            // For example, a gain of 10 becomes 0.1.
            double scaledGain = 0.01 * gain;   // Scale 0-100 to 0-1

            // A duration under 4 in absolute value fails the run with strings[13] as the message
            // before any trace is touched.
            if (Math.abs(duration) < 4.0) {
                succeeded = false;
                errorMessage = strings[13];
                return;
            }

            for (int i = 0; i < ensemble.traceCount(); ++i) {
                EnsembleTrace trace = ensemble.trace(i);
                if (state != 0) return;
                // Traces without data are skipped and left as they are.
                if (! trace.hasData()) continue;

                FloatArrayWrapper data = trace.data();

                if (samples == null) {
                    samples = new float[data.length()];
                }

                if (samples.length != data.length()) {
                    samples = new float[data.length()];
                }

                data.copyToArray(samples);

                // Window length in samples, truncated toward zero: a duration of 200 with a sample
                // interval of 2 gives 100, and with an interval of 3 gives 66.
                int rmsPoints = (int) (duration / data.getSampleInterval());

                renormalizer.applyLogAmp(samples, scaledGain, rmsPoints);

                // Writes the processed buffer over the trace's data, so the input ensemble itself
                // carries the result.
                data.insertArray(samples, samples.length);
            }
        } catch (Exception e) {
            // Any failure marks the run failed with the exception's message; traces already
            // processed keep their new values.
            ExceptionMonitor.add(e);
            succeeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        switch (index) {
            case 0:
                return this.ensemble != null;
            default:
                return false;
        }
    }

    public String outputName(int index) throws Exception {
        switch (index) {
            case 0:
                // Index 0 is named by strings[7]; every other index gets strings[9], even though
                // outputValid is false for those indexes.
                return strings[7];
            default:
                return strings[9];
        }
    }

    @Override
    public Ensemble output(int index) throws Exception {
        switch (index) {
            case 0:
                return ensemble;
            default:
                return null;
        }
    }

    /**
     * Filled once in the static initializer; worker name, category, description, parameter keys,
     * labels and messages are all indexes into it.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[14];
        // Two packed inputs, each with its own first length and key, fill one table; the second
        // call starts at the index the first returned.
        int count = unpack(decoded, 0, "", 20, 111);
        unpack(decoded, count, "", 6, 91);
        strings = decoded;
    }

    // Splits a packed string into length-prefixed segments and decodes each into target.
    private static int unpack(String[] target, int index, String packed, int firstLength, int key) {
        // After the first segment, whose length is firstLength, each segment is preceded by one
        // char whose numeric value is that segment's length; the return value is the index after
        // the last slot filled.
        int pos = 0;
        int length = firstLength;
        while (true) {
            target[index++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * Each char is XORed with key XOR a mask chosen by its position modulo 7, so the mask pattern
     * repeats every seven chars; interning makes equal results share one instance.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 78;
                    break;
                case 5:
                    mask = 72;
                    break;
                default:
                    mask = 84;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
