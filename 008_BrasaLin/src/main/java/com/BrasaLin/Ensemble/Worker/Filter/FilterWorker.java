/*
 * Filters every trace of an ensemble in place and offers the filter size, cutoff and high-pass
 * values in a small Swing editor. editorWidget builds two sliders and a size field from stored
 * parameters. Any slider change, or Enter in the size field, runs saveParameters, which writes all
 * three values and broadcasts. work reads the size and the two frequencies with defaults 41, 60.0
 * and 2.0, and configures the filter once. For each trace that has data, it copies the samples
 * into a reused buffer, filters them and writes them back. The single output is the ensemble
 * object that was passed to work.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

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
import com.BrasaLin.Math.Filter.FilterProcessor;
import com.BrasaLin.Math.Filter.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The class is its own slider listener and its own size-field action listener, so every edit in
 * the editor goes through saveParameters.
 */
public class FilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    //------------------------------------------------------------------------------------------------------------------
    protected FilterProcessor sampleFilter = new FilterProcessor();
    /**
     * The constructor hands this to sampleFilter; work changes its cutoff and high-pass on this
     * same object before filtering.
     */
    protected FilterSettings filterSettings = new FilterSettings();

    /**
     * work sets this at its start, before any parameter is read, so it stays set even when work
     * then fails; outputValid and output report it.
     */
    protected Ensemble outputEnsemble = null;
    /**
     * Holds a scratch copy of one trace's samples. It is kept across traces and calls, and a new
     * array is made only when a trace's length differs.
     */
    protected float[] dataBuffer = null;

    /**
     * Stays null until editorWidget first runs; getParametersFromWidget uses the null to tell that
     * the sliders and size field do not exist yet.
     */
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget cutoffSlider;
    protected SliderWidget highPassSlider;
    protected JTextField sizeField;

    /**
     * The static block below fills this once; each display text, parameter key and identifier in
     * the class is read from it by index.
     */
    private static final String[] stringTable;

    //------------------------------------------------------------------------------------------------------------------
    // decodes the string table from its two encoded blocks
    static {
        String[] table = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 5;
        int position = -1;
        int key = 122;
        boolean lastBlock = false;

        // Each pass turns one segment of the current block into an entry. It XORs every char with
        // the block key combined with a mask picked by the char's index modulo 7, then reads the
        // next segment's length from the char right after the segment.
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // count goes up once per segment, so the order of the segments fixes the indices used
            // throughout the class.
            table[count++] = new String(chars).intern();

            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            // When the first block ends, the loop moves on to the second block with its own
            // segment length and key; when the second ends, it stops.
            if (lastBlock) {
                break;
            }

            // the second block uses its own key
            encoded = "";
            encodedLength = "".length();
            segmentLength = 7;
            position = -1;
            key = 48;
            lastBlock = true;
        }

        stringTable = table;
    }

    //------------------------------------------------------------------------------------------------------------------
    public FilterWorker() {
        // ready is set only when these assignments and setSettings all finish without an
        // exception.
        try {
            displayName = stringTable[6];
            description = stringTable[13];
            launch = stringTable[2];

            // This is done once; work later changes filterSettings but never calls setSettings
            // again.
            sampleFilter.setSettings(filterSettings);

            ready = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public String uniqueID() {
        return stringTable[7];
    }

    //------------------------------------------------------------------------------------------------------------------
    public void handleParameterWidgetChanged(Object sender) {
        try {
            // Each slider change saves all three values and broadcasts, so the size field is read
            // again even when only a slider moved.
            saveParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Enter in the size field saves and broadcasts; events from any other source are
            // ignored.
            if (e.getSource() == sizeField) {
                saveParameters(true);
            }
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    protected void saveParameters(boolean executeWork) {
        try {
            // .....................................................................................................
            int size;
            try {
                // The size is read first, so a value the helper rejects throws before any
                // parameter is written or broadcast, and the exception ends up in
                // ExceptionMonitor. The 41 matches the default size used in editorWidget and work.
                size = Tools_Widget.extractInteger(sizeField, 41, 11, 121);
            }
            catch (Exception e) { throw e; }

            // .....................................................................................................
            try {
                // The slider values are taken as doubles at the moment of this call and stored
                // under keys from the table.
                parameters.int_put(stringTable[5], size);
                parameters.double_put(stringTable[10], cutoffSlider.getDoubleValue());
                parameters.double_put(stringTable[15], highPassSlider.getDoubleValue());

                // .........................................................................................
                if (executeWork) {
                    // Only user edits pass true; getParametersFromWidget passes false, so pulling
                    // the values does not broadcast.
                    broadcast(this, stringTable[8]);
                }
            }
            catch (Exception e) { throw e; }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget() {
        try {
            // Without the editor, the sliders and size field are null, and saveParameters would
            // dereference them.
            if (editorLayout == null) {
                return;
            }

            saveParameters(false);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return true; }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // The editor is built once; later calls return the same layout with its current widget
            // values.
            if (editorLayout == null) {
                //  --------------------------------------------------------------------------------------------------
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                {
                    // ..................................................................................................
                    double cutoffHertz = parameters.double_get(stringTable[12], 60.0);

                    // The slider starts at the stored cutoff, or 60.0 when the key is absent, and
                    // reports its changes to this object.
                    cutoffSlider = new SliderWidget(this, null, stringTable[9],
                                                    0, cutoffHertz, 1.0, 120.0);
                    cutoffSlider.setRangeLocked(false);
                    Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
                    editorLayout.addComponent(cutoffSlider, 0);

                    // ..................................................................................................
                    double highPassHertz = parameters.double_get(stringTable[3], 2.0);

                    // Built the same way as the cutoff slider, starting at the stored high-pass
                    // value, or 2.0 when absent.
                    highPassSlider = new SliderWidget(this, null, stringTable[1],
                                                    0, highPassHertz, 1.0, 20.0);
                    highPassSlider.setRangeLocked(false);
                    Tools_FontChanger.changeSizeOfFont(highPassSlider, -1, null, true);
                    editorLayout.addComponent(highPassSlider, 0);

                    // ..................................................................................................
                    GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, 0);
                    {
                        // The field shows the stored filter size, 41 when absent, and reports
                        // Enter through actionPerformed.
                        int filterSize = parameters.int_get(stringTable[11], 41);

                        sizeField = new JTextField(Integer.toString(filterSize));
                        sizeField.addActionListener(this);

                        gridLayout.addSimple(0, new JLabel(stringTable[4]), sizeField);
                    }

                    // ..................................................................................................
                    editorLayout.addStretch(10);
                }
                //  --------------------------------------------------------------------------------------------------
            }

            return editorLayout;
        }
        catch (Exception e) {
            // The exception is logged and rethrown, so the caller still sees the failure.
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public void reloadEditorWidgetFromParams() { }

    //------------------------------------------------------------------------------------------------------------------
    protected void work(Ensemble ensemble) throws Exception {
        // This is fetched before the try. If it is null, the loop returns at the first trace it
        // reaches, with outputEnsemble already set and no trace filtered.
        int[] flags = FilterSupport.getFlags();

        try
        {
            //  --------------------------------------------------------------------------------------------------------
            outputEnsemble = ensemble;

            //  --------------------------------------------------------------------------------------------------------
            int filterSize;
            double cutoffFrequencyHertz;
            double highPassFrequencyHertz;

            try {
                // These defaults match those in editorWidget. The two frequencies are narrowed to
                // float for FilterSettings.
                filterSize = parameters.int_get(stringTable[11], 41);

                cutoffFrequencyHertz = parameters.double_get(stringTable[12], 60.0);
                highPassFrequencyHertz = parameters.double_get(stringTable[3], 2.0);

                filterSettings.setCutoffFrequency((float)cutoffFrequencyHertz);
                filterSettings.setHighPassFrequency((float)highPassFrequencyHertz);

                // Settings are applied once per call, before the loop, so every trace in the
                // ensemble is filtered with the same size and frequencies.
                sampleFilter.setFilterSize(filterSize);
            }
            catch (Exception e) { throw e; }

            //  --------------------------------------------------------------------------------------------------------
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                try {
                    EnsembleTrace trace = ensemble.trace(traceIndex);

                    // .....................................................................................................
                    try {
                        if (flags == null)
                            return;

                        // Traces without data are skipped and left unchanged.
                        if (!trace.hasData())
                            continue;
                    }
                    catch (Exception e) { throw e; }

                    FloatArrayWrapper traceData = trace.data();

                    try {
                        // This check and the next one keep the buffer at the current trace's
                        // length. The first allocates on first use; the second replaces the buffer
                        // when the length differs. For example, a 1000-sample buffer followed by a
                        // 1500-sample trace gets a new 1500-element array.
                        if (dataBuffer == null)
                            dataBuffer = new float[traceData.length()];
                    }
                    catch (Exception e) { throw e; }

                    try {
                        if (dataBuffer.length != traceData.length())
                            dataBuffer = new float[traceData.length()];
                    }
                    catch (Exception e) { throw e; }

                    // The filter runs on this copy, and the result is written back over the
                    // trace's own data, so the input ensemble itself is changed.
                    traceData.copyToArray(dataBuffer);

                    // .................................................................................................
                    sampleFilter.setSampleInterval(traceData.getSampleInterval());
                    // The sample interval is set from each trace's own data just before that trace
                    // is filtered.
                    sampleFilter.apply(dataBuffer, dataBuffer.length);

                    traceData.insertArray(dataBuffer, dataBuffer.length);
                }
                catch (Exception e) { throw e; }
            }
        }
        catch (Exception e) {
            // Any failure ends the loop, and traces filtered before it keep their new samples. The
            // failure is recorded in workSucceeded and errorMessage instead of being thrown.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public int outputCount() { return 1; }

    //------------------------------------------------------------------------------------------------------------------
    public boolean outputValid(int index) throws Exception {
        try {
            // Only index 0 exists, and it is valid once work has been given a non-null ensemble.
            if (index != 0) {
                return false;
            }

            return outputEnsemble != null;
        }
        catch (Exception e) { throw e; }
    }

    //------------------------------------------------------------------------------------------------------------------
    public String outputName(int index) throws Exception {
        try {
            switch (index) {
                case 0:
                    return stringTable[14];
            }
        }
        catch (Exception e) { throw e; }

        // Any index other than 0 gets this fallback name.
        return stringTable[0];
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            switch (index) {
                case 0:
                    return outputEnsemble;
            }
        }
        catch (Exception e) { throw e; }

        // Any index other than 0 gives null.
        return null;
    }
}
