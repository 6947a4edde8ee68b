/*
 * Runs a filter pass over each trace of an ensemble that has data. `work` copies a trace's samples
 * into a reused float buffer, hands the buffer and a threshold to the FFT wrapper's
 * `removeFrequencySpikes`, and writes the result back into the trace. The threshold lives in the
 * shared parameters map. An editor widget with one text field edits it, and changes flow through
 * `actionPerformed` or `handleParameterWidgetChanged` into `storeParameters`, which stores the
 * value and broadcasts a notice. The processed ensemble is kept in a field and offered as the
 * single output at index 0.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Removes frequency spikes from the data of every trace in the ensemble.
 */
public class FrequencySpikeFilter extends EnsembleWorker_Base
        implements
        IParameterWidgetListener,
        ActionListener {

    /**
     * Holds the last ensemble passed to `work`; `outputValid` and `output` read it, so there is no
     * valid output until `work` has run once.
     */
    protected Ensemble ensemble = null;
    /**
     * Scratch array shared by every trace of every call; `work` replaces it only when a trace's
     * length differs from its own.
     */
    protected float[] buffer = null;
    /**
     * Built once and reused for every trace, like the buffer.
     */
    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(32);
    protected LinearLayoutWidget layout;
    protected JTextField textField;

    /**
     * Any failure while filling name, group and description is reported to `ExceptionMonitor`
     * rather than thrown, so construction always completes.
     */
    public FrequencySpikeFilter() {
        super();
        try {
            workerName = strings[5];
            workerGroup = strings[4];
            workerDescription = strings[3];
            configurable = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return strings[6];
    }

    /**
     * Routes every widget change into `storeParameters` with notification on.
     */
    public void handleParameterWidgetChanged(Object obj) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Does nothing until `editorWidget` has built the layout, because the text field exists only
     * after that. Exceptions are logged, never thrown to the caller.
     */
    protected void storeParameters(boolean notify) {
        try {
            if (layout == null) {
                return;
            }
            // The typed text is parsed by `Tools_Widget.extractDouble` with the three numeric
            // arguments given here, then narrowed to float before being stored as a double.
            float threshold = (float) Tools_Widget.extractDouble(
                    textField, 20.0, 10.0, 200.0);
            try {
                parameters.double_put(strings[1], threshold);
                if (notify) {
                    // Broadcasts only when `notify` is true.
                    broadcast(this, strings[8]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null) {
                return;
            }
            // Passes false so pulling values from the widget stores them without broadcasting.
            storeParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    /**
     * Builds the widget once and returns the same layout on later calls. The field starts with the
     * stored threshold, or 20.0 when none is stored. A failure is logged and then rethrown.
     */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(
                        LinearLayoutWidget.Direction.Vertical, 0, null);
                float threshold = (float) parameters.double_get(
                        strings[9], 20.0);
                textField = new JTextField(Float.toString(threshold));
                textField.addActionListener(this);
                layout.addComponent(new JLabel(strings[0]), 0);
                layout.addComponent(textField, 0);
                layout.addStretch(10);
            }
            return layout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Each trace with data is filtered in place, and traces without data are left as they are.
     */
    protected void work(Ensemble newEnsemble) throws Exception {
        // A non-null message means processing must stop.
        String abortMessage = RunStatus.abortMessage();
        try {
            //
            // Store the ensemble for access.
            //
            ensemble = newEnsemble;
            // Read once per call, so every trace in the ensemble uses the same threshold.
            float threshold = (float) parameters.double_get(
                    strings[9], 20.0);
            for (int index = 0; index < ensemble.traceCount(); ++index) {
                EnsembleTrace trace = ensemble.trace(index);
                // The abort message was fetched before the loop, so this test gives the same
                // answer for every trace.
                if (abortMessage != null) {
                    break;
                }
                //
                // Filter the trace, if it has data.
                //
                if (trace.hasData()) {
                    //
                    // Get the data from the trace.
                    //
                    FloatArrayWrapper data = trace.data();
                    try {
                        // Allocates the buffer on first use. For example, traces of 1000, 1000 and
                        // 500 samples cause one allocation for the first, reuse for the second and
                        // a new 500-element array for the third.
                        if (buffer == null) {
                            buffer = new float[data.length()];
                        }
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    try {
                        if (buffer.length != data.length()) {
                            buffer = new float[data.length()];
                        }
                    } catch (Exception ex) {
                        throw wrapException(ex);
                    }
                    data.copyToArray(buffer);
                    // Filters the buffer in place.
                    fft.removeFrequencySpikes(buffer, threshold);
                    // Writes the whole buffer back, so the trace keeps its length.
                    data.insertArray(buffer, buffer.length);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, leaving earlier traces already filtered and later ones
            // untouched. It also marks the run as failed with the exception's message.
            ExceptionMonitor.add(ex);
            //
            // Return error information.
            //
            success = false;
            errorMessage = ex.getMessage();
        }
        // When no refraction context is current, the abort message is reset through `RunStatus`
        // after every run, including a failed one.
        if (RefractionContext.current() == null) {
            RunStatus.setAbortMessage("");
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * True only for index 0, and only once an ensemble has been stored.
     */
    public boolean outputValid(int outputIndex)
            throws Exception {
        try {
            if (outputIndex != 0) {
                return false;
            }
            return ensemble != null;
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    /**
     * Index 0 has its own name; every other index gets one shared fallback entry.
     */
    public String outputName(int outputIndex)
            throws Exception {
        try {
            if (outputIndex == 0) {
                return strings[7];
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
        return strings[2];
    }

    @Override
    public Ensemble output(int outputIndex) throws Exception {
        try {
            if (outputIndex == 0) {
                return ensemble;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Returns the same exception unchanged, so rethrows keep its original type and stack trace.
     */
    private static Exception wrapException(Exception exception) {
        return exception;
    }

    private static final String[] strings;

    // Decodes the string table from its two packed parts.
    static {
        // Fills ten entries from two packed parts. Each segment's characters are XORed with `key ^
        // mask`, with the mask cycling through seven values by position. The char after a segment
        // gives the next segment's length. When the first part is used up, the second is loaded
        // with its own key and first length, and `lastPart` ends the loop after it.
        String[] decoded = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0011';
        int position = -1;
        int key = 47;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\b';
            position = -1;
            key = 23;
            lastPart = true;
        }
        strings = decoded;
    }
}
