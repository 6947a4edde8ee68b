/*
 * Runs a bandpass filter over every trace of each ensemble and writes the filtered samples back in
 * place. The editor has a window length and four corner values, stored under parameter keys.
 * Pressing Enter in a field or receiving a parameter-widget change calls applyParameters, which
 * reads the fields, stores them and broadcasts the change. work then reads those parameters and
 * hands the corners to the BandpassDesign and the window length to the FilterEngine. It filters
 * each trace through a buffer kept between calls.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BandpassFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    /**
     * Created once in the constructor and given the design object, so work only has to update that
     * design and the window length for each ensemble.
     */
    protected com.BrasaLin.Math.Filter.FilterEngine filter;
    protected com.BrasaLin.Math.Filter.BandpassDesign filterDesign;

    private static final String[] STRINGS;

    static {
        String[] table = new String[22];
        int count = decodeSegment(table, 0, "", 32);
        decodeSegment(table, count, "", 31);
        STRINGS = table;
    }

    // Each segment starts with a 19-character chunk; every later chunk is preceded by its length as a char.
    private static int decodeSegment(String[] table, int count, String encoded, int key) {
        int chunkLength = 19;
        int position = 0;
        while (true) {
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    private static int mask(int index) {
        switch (index) {
            case 0:
                return 115;
            case 1:
                return 108;
            case 2:
                return 63;
            case 3:
                return 4;
            case 4:
                return 87;
            case 5:
                return 2;
            default:
                return 123;
        }
    }

    public BandpassFilterWorker() {
        filter = new com.BrasaLin.Math.Filter.FilterEngine();
        filterDesign = new com.BrasaLin.Math.Filter.BandpassDesign();

        try {
            workerName = STRINGS[14];
            workerGroup = STRINGS[1];
            workerSummary = STRINGS[16];

            // Attaches the design once; work later changes the corners on this same object rather
            // than creating a new one.
            filter.setDesign(filterDesign);

            modifiesData = true;
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    protected LinearLayoutWidget editorLayout;
    protected JTextField lowStopField;
    protected JTextField lowPassField;
    protected JTextField highPassField;
    protected JTextField highStopField;
    protected JTextField windowLengthField;

    @Override
    public String uniqueID() { return STRINGS[13]; }

    protected Ensemble ensemble = null;
    /**
     * Scratch array kept across traces and ensembles, and reallocated only when the length of a
     * trace changes.
     */
    protected float[] sampleBuffer = null;

    /**
     * Edits from a parameter widget and from Enter in a text field both go through applyParameters
     * with broadcasting on.
     */
    public void handleParameterWidgetChanged(Object sender) {
        try {
            applyParameters(true);
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            applyParameters(true);
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    /**
     * Reads all five fields and stores them as parameters, broadcasting the change only when
     * asked. Errors are logged here and never thrown.
     */
    protected void applyParameters(boolean broadcastParameterChange) {
        try {
            if (editorLayout == null) return;

            float lowStop = (float)Tools_Widget.extractDouble(lowStopField, 5.0, 0.0, 100.0);
            // The value read for each corner is passed as the lower argument when the next one is
            // read, chaining lowStop, lowPass, highPass and highStop in that order.
            float lowPass = (float)Tools_Widget.extractDouble(lowPassField, 10.0, lowStop, 120.0);
            float highPass = (float)Tools_Widget.extractDouble(highPassField, 35.0, lowPass, 140.0);
            float highStop = (float)Tools_Widget.extractDouble(highStopField, 45.0, highPass, 200.0);

            parameters.double_put(STRINGS[11], lowStop);
            parameters.double_put(STRINGS[10], lowPass);
            parameters.double_put(STRINGS[12], highPass);
            parameters.double_put(STRINGS[19], highStop);

            int windowLength = Tools_Widget.extractInteger(windowLengthField, 21, 11, 121);

            {
                // An exception from the put or the broadcast is rethrown unchanged through
                // passException, so the outer catch logs it.
                try{
                parameters.int_put(STRINGS[17], windowLength);

                // getParametersFromWidget passes false, so copying the form into parameters does
                // not announce a change to listeners.
                if (broadcastParameterChange) broadcast(this, STRINGS[9]);
                }catch(Exception __e){throw passException(__e);}
            }
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null) return;

            applyParameters(false);
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // The form is built once; later calls return it without refreshing the fields from
            // parameters.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                GridLayoutWidget sect1 = editorLayout.createGridLayoutWidget(3, 0);

                final int windowLength = parameters.int_get(STRINGS[2], 21);
                final float lowStop = (float)parameters.double_get(STRINGS[4], 5.0);
                final float lowPass = (float)parameters.double_get(STRINGS[15], 10);
                final float highPass = (float)parameters.double_get(STRINGS[5], 35.0);
                final float highStop = (float)parameters.double_get(STRINGS[3], 45.0);

                windowLengthField = new JTextField(Integer.toString(windowLength));
                lowStopField = new JTextField(Float.toString(lowStop));
                lowPassField = new JTextField(Float.toString(lowPass));
                highPassField = new JTextField(Float.toString(highPass));
                highStopField = new JTextField(Float.toString(highStop));

                // A JTextField fires an ActionEvent when Enter is pressed, so each field commits
                // its value through actionPerformed.
                windowLengthField.addActionListener(this);
                lowStopField.addActionListener(this);
                lowPassField.addActionListener(this);
                highPassField.addActionListener(this);
                highStopField.addActionListener(this);

                int i = 0;
                sect1.addSimple(i++, new JLabel(STRINGS[7]), windowLengthField);
                sect1.addSimple(i++, new JLabel(STRINGS[20]), lowStopField);
                sect1.addSimple(i++, new JLabel(STRINGS[0]), lowPassField);
                sect1.addSimple(i++, new JLabel(STRINGS[21]), highPassField);
                sect1.addSimple(i++, new JLabel(STRINGS[8]), highStopField);

                editorLayout.addStretch(10);
            }

            return editorLayout;
        } catch (Exception __e) { ExceptionMonitor.add(__e); throw(__e); }
    }

    protected void work(Ensemble ensemble) throws Exception {
        // A non-null message from progress.start makes the loop stop before it processes any
        // trace.
        String errorMessage = progress.start();
        try {
            this.ensemble = ensemble;

            int windowLength = parameters.int_get(STRINGS[17], 21);

            final float lowStop = (float)parameters.double_get(STRINGS[11], 5.0);
            final float lowPass = (float)parameters.double_get(STRINGS[10], 10.0);
            final float highPass = (float)parameters.double_get(STRINGS[12], 35.0);
            final float highStop = (float)parameters.double_get(STRINGS[19], 45.0);

            filterDesign.setCorners(lowStop, lowPass, highPass, highStop);
            filter.setWindowLength(windowLength);

            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);

                if (errorMessage != null) break;

                // Traces without data are skipped and left exactly as they were.
                if (trace.hasData()) {
                    FloatArrayWrapper samples = trace.data();

                    {
                        try{
                        // The buffer is allocated on the first trace with data and replaced
                        // whenever a trace has a different length. For example, traces of 1000,
                        // 1000 and 1500 samples allocate one array for the first two and a new one
                        // for the third.
                        if (sampleBuffer == null) sampleBuffer = new float[samples.length()];
                        }catch(Exception __e){throw passException(__e);}
                    }

                    {
                        try{
                        if (sampleBuffer.length != samples.length()) {
                            sampleBuffer = new float[samples.length()];
                        }
                        }catch(Exception __e){throw passException(__e);}
                    }

                    // The samples are copied out so the filter can work on a plain array, and the
                    // result is written back with insertArray.
                    samples.copyToArray(sampleBuffer);

                    // The sample interval is set before each trace, since it is taken from that
                    // trace's own data.
                    filter.setSampleInterval(samples.getSampleInterval());
                    filter.apply(sampleBuffer, sampleBuffer.length);

                    samples.insertArray(sampleBuffer, sampleBuffer.length);
                }

                if (errorMessage != null) break;
            }
        } catch (Exception __e) {
            // Traces filtered before the failure keep their new samples, and the run is marked as
            // not succeeded with the exception's message.
            ExceptionMonitor.add(__e);
            succeeded = false;
            lastError = __e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * There is a single output at index 0, valid once work has stored the ensemble whose traces
     * were filtered in place.
     */
    public boolean outputValid(int index) throws Exception {
        if (index == 0) return ensemble != null;
        return false;
    }

    public String outputName(int index) throws Exception {
        if (index == 0) return STRINGS[18];
        return STRINGS[6];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0) return ensemble;
        return null;
    }

    public void reloadEditorWidgetFromParams() {}

    /**
     * Returns its argument unchanged, so the rethrown exception is the original one.
     */
    private static Exception passException(Exception e) {
        return e;
    }
}
