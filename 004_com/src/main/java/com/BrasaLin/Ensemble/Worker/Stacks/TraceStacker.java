/*
 * Smooths seismic ensembles by replacing each trace with the average of itself and its neighbours.
 * Traces can be weighted by a noise estimate and a QC header, and can be time-aligned by
 * cross-correlation. work reads the parameters, splits the input into groups by an integer header
 * and sorts each group. For groups of at least five traces it runs prepareTraces and then
 * stackTraces. prepareTraces fills the shared traceStates list, one entry per trace index, with
 * gains and interpolators that stackTraces and findBestLag then read, while a tabbed Swing editor
 * writes its widgets back into the parameter tree on each change and broadcasts the update.
 */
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
import com.BrasaLin.Ensemble.Worker.QC.QCWorkerA;
import com.BrasaLin.Refraction.RefractionContext;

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

/*---------------------------------------------------------------------------------------
    Worker node that computes coherency stacks of input ensembles
-----------------------------------------------------------------------------------------*/

public class TraceStacker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    QCWorkerA qcWorker = new QCWorkerA();   // Run on the ensemble when the QC option is enabled, so its results can be read from the headers

    protected ArrayRenormalization renormalizer = new ArrayRenormalization(); // Used to compute noise estimate

    // Contains the state information for each input trace
    protected class TraceState
    {
        public boolean isValid;     // True if the trace is valid, False if the trace is invalid or empty
        public float sampleInterval;
        public float firstSampleCoord;
        public float noiseLevel;    // Noise percentage
        public float weight;        // Noise based weight
        public float headerScale;   // 1/(eps+X^2) - Inverse weight multiplier based on the specified (eg QC) header (X)
        public float gain;          // The final gain applied to data samples, combined (noise based weight) * (header scale)

        // Stores the input trace, ready for interpolation on demand
        public CubicTraceInterpolator interpolator;

        // Samples interpolated on a regular grid across the alignment window
        public float[] alignedSamples;

        /**
         * Starts invalid with unit gain and scale; prepareTraces resets every field of an entry
         * again on each call, so entries can be reused from one group to the next.
         */
        protected TraceState()
        {

            isValid = false;
            headerScale = 1.0f;
            gain = 1.0f;

            interpolator = new CubicTraceInterpolator();



        }

    }

    /**
     * One entry per trace index of the ensemble being processed; prepareTraces only grows it, so
     * after a large group the smaller groups reuse the first entries, and the loops never reach
     * entries past traceCount().
     */
    protected ArrayList<TraceState> traceStates = new ArrayList<TraceState>();



    /**
     * The output ensemble
     */
    protected Ensemble ensemble = null;

    protected float[] buffer = null;


    //--------------------- PARAMETERS

    protected JTabbedPane tabbedPane;

    /**
     * These widget fields stay null until editorWidget builds the tabs; applyWidgetsToParams
     * dereferences them, which is why getParametersFromWidget returns early when tabbedPane is
     * null.
     */
    protected JTextField windowField;
    protected JTextField maxLagField;
    protected JCheckBox useAlignmentBox;

    protected JComboBox<String> foldComboBox;
    protected JCheckBox optionBox;
    protected JTextField noiseWindowField;
    protected JTextField noiseFractionField;
    protected JCheckBox qcEnabledBox;

    // Processing parameters derived from the parameter tree:
    protected float sampleSpacing = 4.0f;       // Spacing of the aligned samples

    /**
     * window, maxLag and useAlignment are overwritten from the parameters at the start of each
     * work call, while sampleSpacing keeps its initial value in this class.
     */
    protected float window = 200.0f;            // Window size to use when aligning traces
    protected float maxLag = 60.0f;             // Maximum lag (time shift in ms) to use when aligning traces

    protected boolean useAlignment = false;     // If true, traces will be shifted to match the neighbors

    // Float buffer that can contain all samples of an input trace
    protected float[] traceBuffer = new float[20];



    /**
     * Sets the node metadata from the string table; any exception here is recorded with
     * ExceptionMonitor instead of failing construction.
     */
    public TraceStacker()
    {
        super();

        try
        {

            this.valid = true;
            this.nodeTitle = strings[36];
            this.nodeDescription = strings[5];
            this.nodeCategory = strings[14];
            this.pluginGroupSelectionBehavior = true;

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }
    //=================================================================================================
    @Override
    public String uniqueID()
    {
        // The ID comes from the string table, like the labels and parameter keys used throughout
        // this class.
        return strings[33];
    }

    //--------------------------------------------------------------------------------------------
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            // Any widget change is written to the parameter tree and broadcast to listeners.
            applyWidgetsToParams(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    //--------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Without the editor the widget fields are null, so there is nothing to read.
            if (this.tabbedPane == null) return;

            // false collects the values without broadcasting a change, unlike the listener
            // callbacks.
            applyWidgetsToParams(false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            // The editor is built once and cached; later calls return the same tabbed pane and do
            // not refresh the widgets from the parameters.
            if (this.tabbedPane == null) {
                this.tabbedPane = new JTabbedPane();
                RefractionContext.instance().initialize();

                String toolTip = strings[15];
                JLabel toolLabel = new JLabel(toolTip);
                toolLabel.setForeground(Color.blue);
                toolLabel.setBorder(BorderFactory.createRaisedBevelBorder());

                LinearLayoutWidget parentLayout = LinearLayoutWidget.vert(0, null); // Root layout for the first tab
                parentLayout.addComponent(toolLabel, 0);

                LinearLayoutWidget childLayout = parentLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[9], 0);

                int foldParam = this.parameters.int_get(strings[12], 3);
                // The fold is stored as an odd kernel length; fold/2 - 1 maps 3 to index 0, 5 to 1
                // and 21 to 9, the inverse of 3 + 2*index in applyWidgetsToParams, and an even 4
                // lands on index 1 like 5.
                int foldSelectedIndex = foldParam / 2 - 1;

                foldComboBox = new JComboBox<>();
                // Ten entries for i = 1..10, each formatted with the kernel length 1+2i (3 to 21)
                // and the half width i.
                for (int i = 1; i < 11; i++)
                {
                    String label = String.format(strings[37], 1 + 2 * i, i);
                    foldComboBox.addItem(label);
                }
                foldComboBox.setSelectedIndex(foldSelectedIndex);
                // The listener is added after the initial selection, so setting the stored index
                // does not trigger a broadcast.
                foldComboBox.addItemListener(this);
                childLayout.addComponent(foldComboBox, 0);

                parentLayout.addStretch(10);
                this.tabbedPane.addTab(strings[29], parentLayout);

                parentLayout = LinearLayoutWidget.vert(0, null); // Root layout for the second tab

                // Create a child LinearLayoutWidget for the noise estimation section
                childLayout = parentLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[46], 0);

                ParameterTree paramTree = this.parameters;

                // Clamped to 0.01..1.0 before display, the same limits prepareTraces applies when
                // it reads this value.
                double noiseFraction = paramTree.double_get(strings[23], 0.03);
                noiseFraction = Math.max(0.01, noiseFraction);
                noiseFraction = Math.min(1.0, noiseFraction);
                this.noiseFractionField = new JTextField(Double.toString(noiseFraction));
                this.noiseFractionField.addActionListener(this);

                // Clamped to 5..500 here and again in prepareTraces.
                int noiseWindow = paramTree.int_get(strings[40], 20);
                noiseWindow = Math.max(5, noiseWindow);
                noiseWindow = Math.min(500, noiseWindow);
                this.noiseWindowField = new JTextField(Integer.toString(noiseWindow));
                this.noiseWindowField.addActionListener(this);

                // This box is loaded from strings[10], the key prepareTraces reads to decide
                // whether the noise weight is applied to the gain.
                this.optionBox = new JCheckBox(strings[38]);
                this.optionBox.addActionListener(this);

                ParameterTree paramTree2 = this.parameters;
                boolean qcOption = paramTree2.bool_get(strings[10], false);
                this.optionBox.setSelected(qcOption);
                childLayout.addComponent(this.optionBox, 0);

                childLayout.createGapLabel(10);
                childLayout.addComponent(new JLabel(strings[18]), 0);
                childLayout.addComponent(this.noiseWindowField, 0);

                childLayout.createGapLabel(10);
                childLayout.addComponent(new JLabel(strings[16]), 0);
                childLayout.addComponent(this.noiseFractionField, 0);


                childLayout = parentLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[3], 0);

                // Loaded from strings[45], the key prepareTraces checks before running the QC
                // worker and reading its header.
                qcEnabledBox = new JCheckBox(strings[41]);
                qcEnabledBox.addActionListener(this);
                ParameterTree paramTree3 = this.parameters;
                boolean qcEnabled = paramTree3.bool_get(strings[45], false);
                qcEnabledBox.setSelected(qcEnabled);
                childLayout.addComponent(qcEnabledBox, 0);


                parentLayout.addStretch(10);
                this.tabbedPane.addTab(strings[10], parentLayout);

                // Get the trace alignment parameters from the parameter tree
                double maxLag = this.parameters.double_get(strings[44], 60.0);
                // The editor shows 60 for maxLag and 300 for window when the keys are unset; work
                // falls back to 50 and 300.
                double window = this.parameters.double_get(strings[8], 300.0);

                maxLagField = new JTextField(Double.toString(maxLag));
                maxLagField.addActionListener(this);
                windowField = new JTextField(Double.toString(window));
                windowField.addActionListener(this);

                parentLayout = LinearLayoutWidget.vert(0, null); // Root layout for the alignment tab
                toolTip = strings[20];
                toolLabel = new JLabel(toolTip);
                toolLabel.setForeground(Color.red);
                toolLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                parentLayout.addComponent(toolLabel, 0);

                useAlignmentBox = new JCheckBox(strings[2]);
                useAlignmentBox.addActionListener(this);
                useAlignmentBox.setSelected(this.parameters.bool_get(strings[30], false));
                parentLayout.addComponent(useAlignmentBox, 0);

                GridLayoutWidget gridLayout = parentLayout.createGridLayoutWidget(3, 0);

                // Add label-value pairs
                gridLayout.addSimple(0, new JLabel(strings[25]), windowField);
                gridLayout.addSimple(1, new JLabel(strings[31]), maxLagField);

                parentLayout.addStretch(10);
                this.tabbedPane.addTab(strings[6], parentLayout);





                // Applied to the whole tabbed pane once all three tabs exist, so every child
                // component gets the font size change of -2.
                Tools_FontChanger.changeSizeOfFont(this.tabbedPane, -2, null, true);



            }




            return this.tabbedPane;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // Unlike the other methods here, the exception is rethrown after logging so the caller
            // sees that the editor could not be built.
            throw e;
        }
    }



    //--------------------------------------------------------------------------------------------
    protected void applyWidgetsToParams(boolean notify)
    {

        try
        {
            // Inverse of the index mapping in editorWidget: index 0 stores kernel length 3, index
            // 9 stores 21.
            int foldIndex = 3 + 2 * foldComboBox.getSelectedIndex();
            this.parameters.int_put(strings[7], foldIndex);

            boolean option = optionBox.isSelected();
            this.parameters.bool_put(strings[28], option);

            // Passes 0.03, 0.01 and 1.0, the same three numbers the editor uses as default and
            // clamp limits for this value.
            double noiseFraction = Tools_Widget.extractDouble(this.noiseFractionField, 0.03, 0.01, 1.0);
            this.parameters.double_put(strings[24], noiseFraction);

            // Passes 20, 10 and 1000, while the editor and prepareTraces clamp the noise window to
            // 5..500.
            int noiseWindow = Tools_Widget.extractInteger(this.noiseWindowField, 20, 10, 1000);
            this.parameters.int_put(strings[22], noiseWindow);

            boolean qcEnabled = qcEnabledBox.isSelected();
            this.parameters.bool_put(strings[4], qcEnabled);

            // The window is read with 300, 50 and 500 passed; maxLag below with 50, 20 and 500.
            double value = Tools_Widget.extractDouble(windowField,300, 50, 500);
            this.parameters.double_put(strings[39], value);

            value = Tools_Widget.extractDouble(maxLagField, 50, 20, 500);
            this.parameters.double_put(strings[17], value);

            this.parameters.bool_put(strings[32], useAlignmentBox.isSelected());

            // The false path, used by getParametersFromWidget, stores the values without notifying
            // anyone.
            if (notify)
            {
                this.broadcast(this, strings[34]);
            }

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getColumnName()
    {

        try
        {
            // The column label is a fixed prefix followed by a parameter string, empty when that
            // key is unset; on an exception the empty string is returned.
            return strings[42] + this.parameters.string_get(strings[21], "");
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return "";
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            // Fired by the fold combo box when its selection changes.
            applyWidgetsToParams(true);

        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Text fields fire this on Enter and check boxes on toggle, so typed text without
            // Enter is only picked up later by getParametersFromWidget.
            applyWidgetsToParams(true);
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    //=================================================================================================

    /**
     *  Finds the best alignment lag between two traces within the given window.
     */
    protected float findBestLag(TraceState trace1, TraceState trace2)
    {
        // Returns the shift in ms, stepped by 1 from -maxLag to +maxLag, that maximises the plain
        // dot product of trace1 around time 0 with trace2 shifted by that lag.
        try
        {
            // Invalid input on either side means no shift.
            if (!trace1.interpolator.inputValid()) return 0.0f;
            if (!trace2.interpolator.inputValid()) return 0.0f;

            float bestLag = 0.0f;
            // Starting at zero means a lag is only chosen for a positive correlation; if every sum
            // is zero or negative the result is 0, and ties keep the earlier, more negative lag.
            float maxCorrelation = 0.0f;

            // With maxLag 60 this tests 121 lags, each over 2*window/4 products, e.g. 150 for
            // window 300, and stackTraces calls it for every neighbour of every trace when
            // alignment is on.
            for (float lag = -maxLag; lag <= maxLag; lag += 1.0f)
            {
                float correlation = 0.0f;
                // Times step by a fixed 4 ms, independent of sampleSpacing, from -window up to but
                // excluding +window.
                for (float time = -window; time < window; time += 4.0f)
                {
                    float value1 = trace1.interpolator.interpolate(time);
                    float value2 = trace2.interpolator.interpolate(time + lag);
                    correlation += value1 * value2;
                }
                if (correlation > maxCorrelation)
                {
                    maxCorrelation = correlation;
                    bestLag = lag;
                }
            }
            return bestLag;

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return 0.0f;
    }




    //=================================================================================================
    protected void resetTraceStates(Ensemble ens)
    {
        try
        {
            for (int i = 0; i < ens.traceCount(); i++)
            {
                ens.trace(i);
                TraceState trace = traceStates.get(i);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }






    //=================================================================================================
    //=================================================================================================
    /**
     *  Prepare the input ensemble for coherency stacking.
     */
    protected void prepareTraces(Ensemble ens)
    {
        // Rebuilds one TraceState per trace: validity, noise-based weight, optional QC header
        // scale, a gained copy fed into the interpolator, and samples on a regular grid around
        // time zero.
        try
        {
            // Check if QC mode is enabled
            boolean qcMode = this.parameters.bool_get(strings[45], false);
            // Sentinel kept when QC is off; the header is only read inside the qcMode branch, so
            // this value is never used as an index.
            int headerEntryIndex = -9999; // Invalid index

            if (qcMode)
            {
                // The QC worker runs before the dictionary lookup, and the header index found here
                // is then read for each trace below.
                qcWorker.performWork(ens);
                headerEntryIndex = ens.dictionary().getEntryIndex(strings[13], strings[27]);
            }

            boolean isTracesGained = this.parameters.bool_get(strings[10], false);
            double noiseFraction = parameters.double_get(strings[23], 0.03);
            noiseFraction = Math.max(0.01, noiseFraction);
            noiseFraction = Math.min(1.0, noiseFraction);

            int noiseWindow = this.parameters.int_get(strings[40], 20);
            noiseWindow = Math.max(5, noiseWindow);
            noiseWindow = Math.min(500, noiseWindow);

            // window 200 with spacing 4 gives 1 + 2*50 = 101 samples covering -200..200 inclusive;
            // the int cast truncates, so window 202 also gives 101.
            int sampleCount = 1 + 2 * (int) (window / sampleSpacing);

            // Ensure traceStates has enough entries for all traces
            while (traceStates.size() < ens.traceCount())
            {
                // Grows only; entries past traceCount are left as they are.
                traceStates.add(new TraceState());
            }

            // Process each trace
            for (int i = 0; i < ens.traceCount(); i++)
            {
                EnsembleTrace trace = ens.trace(i);
                TraceState state = traceStates.get(i);
                FloatArrayWrapper data = trace.data();

                // Initialize TraceState fields
                state.isValid = false;
                // Every field is reset before the validity check, so a skipped trace does not keep
                // gains computed for a previous group.
                state.sampleInterval = data.getSampleInterval();
                state.firstSampleCoord = data.getFirstSampleCoord_WithShifts();
                state.noiseLevel = 1.0f;
                state.weight = 1.f;
                state.headerScale = 1.0f;
                state.gain = 1.0f;

                // Ensure the array in TraceState is initialized or re-initialized
                if (state.alignedSamples == null)
                {
                    // Arrays are reallocated only when the window size changes and are otherwise
                    // reused between calls.
                    state.alignedSamples = new float[sampleCount];
                }
                else if (state.alignedSamples.length != sampleCount) // Reinitialize if size mismatch
                {
                    state.alignedSamples = new float[sampleCount];
                }

                // Traces of 10 samples or fewer, or not okay, stay invalid with unit gain, and
                // their interpolator is not prepared again here.
                if (data.length() <= 10 || !trace.traceOkay()) continue;

                state.isValid = true;

                // Prepare the trace buffer
                if (traceBuffer.length <= data.length())
                {
                    // Grows to 100 beyond the trace length, so the buffer is always longer than
                    // the data copied into it; it is never shrunk.
                    traceBuffer = new float[100 + data.length()];
                }

                // Copy trace data into buffer
                data.copyToArray(traceBuffer);

                // Estimate noise level
                state.noiseLevel = 100.0f * renormalizer.computeNoiseLevel(traceBuffer, noiseWindow);
                // noiseLevel is a percentage, so a computed level of 0.05 gives 5 and, with
                // fraction 0.03, a weight of 100/5.03, about 19.9; a noise level of 0 gives
                // 100/0.03, about 3333.
                state.weight = 100.f / ((float)noiseFraction + state.noiseLevel);

                // Compute header scaling if QC is enabled
                if (qcMode)
                {
                    float headerValue = trace.header().getFloat(headerEntryIndex); // Fetch header value
                    // A header of 0 gives 1/0.0001 = 10000 and a header of 2 gives about 0.25, so
                    // traces with large QC values count less; the 0.0001 avoids division by zero.
                    state.headerScale = 1.0f / (0.0001f + headerValue * headerValue);
                    state.gain *= state.headerScale;
                }

                // Compute combined gain
                if (isTracesGained)
                {
                    // gain starts at 1, takes the header scale when QC is on and the noise weight
                    // when this option is on; with both off it stays 1.
                    state.gain *= state.weight;
                }

                // Pre-scale the buffer with combined gain
                for (int s = 0; s < traceBuffer.length; s++)
                {
                    // Scaling happens before the interpolator is prepared, so the interpolated
                    // values and the later stack already carry the gain.
                    traceBuffer[s] *= state.gain;
                }

                // Prepare interpolator input
                state.interpolator.prepareInput(traceBuffer, state.firstSampleCoord, state.sampleInterval);

                for (int k = 0; k < sampleCount; k++)
                {
                    // k = 0 gives -window and k = sampleCount-1 gives +window; with window 200, k
                    // = 50 is time 0.
                    float time = -window + k * sampleSpacing; // Adjust for centering around the trace point
                    state.alignedSamples[k] = state.interpolator.interpolate(time);
                }

            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    //=================================================================================================

    protected void stackTraces(Ensemble ens)
    {
        // Replaces each trace with the average of the traces from index i-h to i+h, the trace
        // itself included, interpolated on the current trace's own time axis and shifted by the
        // alignment lag when enabled.
        try
        {
            // Retrieve the kernel length and compute the half window size
            int kernelLength = this.parameters.int_get(strings[12], 3); // Default kernel length is 3
            // Kernel 3 gives h = 1 (three traces) and 21 gives 10; 1 would give 0 and is raised to
            // 1, and values over 21 are capped at 10.
            int halfWindowSize = kernelLength / 2;
            halfWindowSize = Math.max(1, halfWindowSize); // Ensure it's at least 1
            halfWindowSize = Math.min(10, halfWindowSize); // Cap it at a reasonable value

            // Prepare working buffer
            float[] stackedSamples = new float[10];

            // Loop over the traces in the ensemble
            for (int i = 0; i < ens.traceCount(); i++)
            {
                TraceState currentTrace = traceStates.get(i);
                FloatArrayWrapper currentData = ens.trace(i).data();

                // The current trace is checked through its interpolator and raw length, while the
                // neighbours below also require isValid.
                if (!currentTrace.interpolator.inputValid() || currentData.length() <= 10)
                {
                    continue; // Skip invalid or insufficient traces
                }

                // Initialize the stack with zeros
                if (stackedSamples.length != currentData.length())
                {
                    stackedSamples = new float[currentData.length()];
                }

                // Zeroed every time because the array is reused when lengths match, and sums from
                // the previous trace would otherwise remain.
                for (int j = 0; j < stackedSamples.length; j++)
                {
                    stackedSamples[j] = 0.0f;
                }

                // Collect data from neighboring traces
                float startTime = currentData.getFirstSampleCoord_WithShifts();
                float sampleInterval = currentData.getSampleInterval();
                int validNeighbors = 0;

                // At the edges the range is cut: trace 0 with h = 1 uses traces 0 and 1 only, so
                // fewer traces contribute there.
                for (int k = i - halfWindowSize; k <= i + halfWindowSize; k++)
                {
                    // Skip out-of-bounds indices
                    if (k < 0 || k >= ens.traceCount())
                    {
                        continue;
                    }

                    TraceState neighborTrace = traceStates.get(k);

                    if (!neighborTrace.isValid || !neighborTrace.interpolator.inputValid())
                    {
                        continue; // Skip invalid neighbors
                    }

                    validNeighbors++;

                    // Determine alignment lag
                    float lag = 0.0f;
                    // The lag comes from correlating the current trace with this neighbour; for k
                    // == i that is the trace against itself.
                    if (useAlignment)
                    {
                        lag = findBestLag(currentTrace, neighborTrace);
                    }

                    // Add interpolated values from the neighbor trace
                    float currentTime = startTime;

                    for (int j = 0; j < stackedSamples.length; j++)
                    {
                        // Sample j is read at startTime + j*sampleInterval + lag, with the time
                        // built by repeated addition.
                        float interpolatedValue = neighborTrace.interpolator.interpolate(currentTime + lag);
                        stackedSamples[j] += interpolatedValue;
                        currentTime += sampleInterval;
                    }
                }

                // Normalize the stacked samples if at least two valid traces contributed
                if (validNeighbors >= 2)
                {
                    // Dividing by the traces actually used, not 2h+1, keeps edge traces at the
                    // same scale, e.g. two valid traces at an edge give a factor of 1/2; with
                    // fewer than two nothing is written and the trace keeps its samples.
                    float normalizationFactor = 1.0f / validNeighbors;
                    for (int j = 0; j < stackedSamples.length; j++)
                    {
                        stackedSamples[j] *= normalizationFactor;
                    }

                    // Update the current trace data with the stacked result
                    currentData.insertArray(stackedSamples, stackedSamples.length);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    //=================================================================================================


    protected void work(Ensemble ens) throws Exception
    {
        // Reads the alignment settings into the fields used by findBestLag and stackTraces, then
        // stacks each header group independently.
        try
        {
            // The output is the input ensemble itself; outputValid and output read this field.
            this.ensemble = ens;

            // Retrieve parameters
            int foldParam = this.parameters.int_get(strings[12], 3);
            this.useAlignment = this.parameters.bool_get(strings[30], false);
            this.window = (float)this.parameters.double_get(strings[8], 300.0);
            this.maxLag = (float)this.parameters.double_get(strings[44], 50.0);

            // Initialize group manager for the ensemble
            EnsembleGroupManager groupManager = new EnsembleGroupManager();
            groupManager.setParentEnsemble(ens);
            // Each group is stacked on its own, so neighbours are taken only from within the same
            // group.
            groupManager.prepareGroupsBasedOnInteger(strings[1], strings[35]);

            // Process each group
            for (int groupIdx = 0; groupIdx < groupManager.groups.size(); groupIdx++)
            {
                EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIdx);
                Ensemble groupEnsemble = groupInfo.ensemble;

                // Sort traces within the group
                groupEnsemble.sortInt(0, strings[43], strings[11], strings[43], strings[19]);

                // Prepare and stack traces (only if there are at least 5 traces)
                if (groupEnsemble.traceCount() >= 5)
                {
                    // Groups of four traces or fewer are only sorted, not stacked; for the rest
                    // the order matters, because stackTraces reads the traceStates that
                    // prepareTraces just filled for this group at the same indices.
                    prepareTraces(groupEnsemble);  // Prepare the current group's traces
                    stackTraces(groupEnsemble);   // Perform trace stacking; the stacked samples replace the original ones
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            // Failure is reported through success and errorMessage rather than rethrown, despite
            // the throws clause.
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }












    //================================================================================================
    public int outputCount()
    {
        // Single output.
        return 1;
    }

    //------------------------------------------------------------------------------------------------
    public boolean outputValid(int i) throws Exception
    {
        try
        {
            // Only index 0 exists, and it is valid once work has stored an ensemble.
            if (i != 0) return false;

            return this.ensemble != null;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    //------------------------------------------------------------------------------------------------
    public String outputName(int i) throws Exception
    {
        try
        {
            // Index 0 gets its own name; any other index falls through to a second string.
            if (i == 0) return strings[0];
        }
        catch (Exception e)
        {
            throw e;
        }
        return strings[26];
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public Ensemble output(int i) throws Exception
    {
        try
        {
            // Any index other than 0 yields null.
            if (i == 0) return this.ensemble;

            return null;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    //------------------------------------------------------------------------------------------------
    public void reloadEditorWidgetFromParams()
    {

    }


    /*------------------------------------------*
    |            Encapsulated Strings            |
     *------------------------------------------*/

    private static final String[] strings;

    /**
     * Fills the 47-entry string table at class load. Each pass takes a segment of x, XORs every
     * character with a key chosen by its position modulo 7 combined with m, and interns the
     * result. After a segment, the next character of x gives the following segment's length; when
     * x is used up, the loop switches once to a second block with its own first length and m.
     */
    static
    {
        String[] s = new String[47];
        int y = 0;
        String x = "";
        int length = x.length();
        char kk = 7;
        int m = 120;
        int bs = -1;

        while (true)
        {
            bs++;
            char[] c = x.substring(bs, bs + kk).toCharArray();
            for (int l = 0; l < c.length; l++)
            {
                int key;
                switch (l % 7)
                {
                    case 0: key = 101; break;
                    case 1: key = 45; break;
                    case 2: key = 92; break;
                    case 3: key = 9; break;
                    case 4: key = 31; break;
                    case 5: key = 10; break;
                    default: key = 16; break;
                }
                c[l] = (char) (c[l] ^ (m ^ key));
            }
            s[y++] = new String(c).intern();

            bs += kk;
            if (bs < length)
            {
                // Each following segment is preceded by its length
                kk = x.charAt(bs);
                continue;
            }
            // m equals 14 only in the second block, so the loop ends when that block is used up.
            if (m == 14) break;

            // Second block of encoded strings
            x = "";
            length = x.length();
            kk = 9;
            m = 14;
            bs = -1;
        }
        strings = s;
    }
}
