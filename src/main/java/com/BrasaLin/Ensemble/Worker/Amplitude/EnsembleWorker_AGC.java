/*
 * Rescales the amplitudes of every trace in an ensemble with automatic gain control. It works in
 * place on each trace's data and hands the same ensemble on as its single output. Parameters live
 * in the inherited parameter tree under "Window", "Threshold" and "Method". Once the editor widget
 * is built, it writes its slider and radio values back into that tree and broadcasts "Modified"
 * whenever either listener fires. work reads the tree fresh on each call, turns the window into a
 * sample count per trace, and passes each trace through a scratch array to the shared
 * ArrayRenormalization helper.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import javax.swing.JComponent;

// AGC for full ensemble
public class EnsembleWorker_AGC extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {

    // ================================================================================================================
    // STATICS


    // ================================================================================================================
    // MEMBERS

    protected ArrayRenormalization m_renorm = new ArrayRenormalization();

    /**
     * Ensemble given to the last work call and the only output. outputValid stays false until work
     * has run once, and this stays set even when work fails.
     */
    protected Ensemble m_inputEnsemble = null;
    /**
     * Scratch buffer reused across traces and calls. It is reallocated only when a trace's sample
     * count differs from its length, so a run of equal-length traces allocates it once.
     */
    protected float [] m_tempArray = null;


    // ================================================================================================================
    // CODE

    // ----------------------------------------------------------------------------------------------------------------
    public EnsembleWorker_AGC() {

        try {

            Abbreviation = "AGC";
            ShortDescription = "Automatic gain control";
            WorkerType = "Amplitude";

            InteractiveFlowsOkay = true;

            // A window of 400 and a threshold of 0 are written into the tree at construction. The
            // 200.0 fallbacks used elsewhere apply only if the "Window" entry is absent.
            m_parameterTree.double_put("Window", 400.0);
            m_parameterTree.double_put("Threshold", 0.0);

            double window = m_parameterTree.double_get("Window", 200.0);
            float threshold = (float) m_parameterTree.double_get("Threshold", 0.0);

        }
        catch (Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override public String uniqueID() { return "EnsembleWorker_AGC"; }


    // ----------------------------------------------------------------------------------------------------------------
    public void setWindow(double window) {

        // Windows under 20 are raised to 20, so 5 is stored as 20, and there is no upper bound.
        // The slider is not touched here, so a built widget keeps its old value and writes all
        // three values back on its next change.
        try {

            // Limits to prevent bad behavior
            window = Math.max(20.0, window);

            // Set
            m_parameterTree.double_put("Window", window);

        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // A parameter editor widget has broadcast an event saying a parameter has changed value
    public void handleParameterWidgetChanged(Object object) {

        try {

            // Every widget value is copied into the tree before the change is announced, so
            // listeners reacting to "Modified" read the new parameters.
            getParametersFromWidget();
            broadcast(this, "Modified");
        }
        catch(Exception exception) {

            ExceptionMonitor.add(exception);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return true; }


    // ----------------------------------------------------------------------------------------------------------------
    // A GenericObjectListener has broadcast an event saying a parameter has changed value
    public void handleGenericObjectListener(Object sender, Object item) {

        // Fired by the method RadioPanel, which registers this worker as its listener in
        // editorWidget. It is handled the same way as a slider change.
        try {

            getParametersFromWidget();
            broadcast(this, "Modified");
        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    protected LinearLayoutWidget m_mainWidget;
    /**
     * Editors exist only after editorWidget has run; getParametersFromWidget relies on
     * m_mainWidget being null until then.
     */
    protected SliderWidget m_windowEditor;
    protected SliderWidget m_thresholdEditor;
    protected RadioPanel m_method;

    @Override public JComponent editorWidget() throws Exception {

        try {

            // The widget is built once and cached. Later calls return the same component, with
            // editors initialised from the tree as it stood at the first call.
            if (m_mainWidget == null) {

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


                double window = m_parameterTree.double_get("Window", 200.0);
                // The window slider spans 12 to 2000 and starts from the stored window, or 200 if
                // none is stored.
                m_windowEditor = new SliderWidget(this, null, "Window length, milliseconds", 0, window, 12.0, 2000.0);
                m_windowEditor.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_windowEditor, -1, null, true);

                double thresh = m_parameterTree.double_get("Threshold", 0.0);
                m_thresholdEditor = new SliderWidget(this, null, "Cut-off threshold, percent", 0, thresh, 0.0, 100.0);
                m_thresholdEditor.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_thresholdEditor, -1, null, true);

                m_method = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Window location",
                        "Output sample centered in time window",
                        "Output sample at bottom of time window");
                // A stored value of 0 selects the centered option; any other value selects the
                // bottom option.
                int method = m_parameterTree.int_get("Method", 0);
                if (method == 0) m_method.setSelectedIndex(0);
                else m_method.setSelectedIndex(1);
                m_method.listener().addListener(this);

                m_mainWidget.addComponent(m_windowEditor, 0);
                m_mainWidget.addComponent(m_thresholdEditor, 0);
                m_mainWidget.addComponent(m_method, 0);
                m_mainWidget.addStretch(10);
            }

            return m_mainWidget;
        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
            throw error;
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // If parameters were changed by a user via-editorWidget, get them from widget
    public void getParametersFromWidget() {

        try {

            // With no widget built there is nothing to read, so values set through setters or
            // loaded into the tree are kept.
            if (m_mainWidget == null) return;
            m_parameterTree.double_put("Threshold", m_thresholdEditor.getDoubleValue());
            m_parameterTree.double_put("Window", m_windowEditor.getDoubleValue());
            // The radio index, 0 for centered or 1 for bottom, is stored as the method.
            m_parameterTree.int_put("Method", m_method.getSelectedIndex());

        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Override if you want parameters changed via setters to be reloaded in the parameter widget
    public void reloadEditorWidgetFromParams() {

    }


    // ----------------------------------------------------------------------------------------------------------------
    protected void work(Ensemble ensemble) throws Exception {

        // The ensemble is stored before any check. The output therefore refers to it even when
        // work returns early or throws, and its traces are changed in place.
        try {

            // Set output
            m_inputEnsemble = ensemble;

            // Get parameters
            double window = m_parameterTree.double_get("Window", 200.0);
            float threshold = (float) m_parameterTree.double_get("Threshold", 0.0);

            // Check for bad parameters
            if (Math.abs(window) < 4) {
                // A window whose magnitude is under 4, such as 3 or -2, fails before any trace is
                // touched. Negative windows of magnitude 4 or more pass this check.
                Success = false;
                Reason = "Window too short";
                return;
            }

            // Get method
            int method = m_parameterTree.int_get("Method", 0);
            // Only a method of 1 selects Bottom; 0 and any other value run Center.
            ArrayRenormalization.AgcMethod m = ArrayRenormalization.AgcMethod.Center;
            if (method==1) m = ArrayRenormalization.AgcMethod.Bottom;

            // Loop over traces, process each
            for (int n=0;n<ensemble.traceCount();n++) {

                EnsembleTrace trace = ensemble.trace(n);
                // Traces without data are skipped and keep their samples.
                if (!trace.hasData()) continue;
                FloatArrayWrapper data = trace.data();

                // Pre-allocate temp array
                if (m_tempArray == null) m_tempArray = new float[data.length()];
                if (m_tempArray.length != data.length()) m_tempArray = new float[data.length()];

                // Copy data to temp array
                data.copyToArray(m_tempArray);

                // Apply
                int totalWindowLength = (int) (window / data.getSampleInterval());
                // The window was divided by this trace's sample interval and truncated, so 400
                // with an interval of 4 gives 100 samples. Each trace is converted on its own, so
                // traces with different intervals get different counts for the same window.
                m_renorm.applyAGC(m_tempArray, threshold, totalWindowLength, m);

                // Put back into array wrapper
                data.insertArray(m_tempArray, m_tempArray.length);
            }
        }
        catch(Exception error) {

            // Errors are logged and reported through Success and Reason, not rethrown. Traces
            // processed before the failure keep their new values.
            ExceptionMonitor.add(error);
            Success = false;
            Reason = error.getMessage();
        }
    }


    // ================================================================================================================
    // OUTPUT INTERFACE


    // ----------------------------------------------------------------------------------------------------------------
    public int outputCount() {
        return 1;
    }


    // ----------------------------------------------------------------------------------------------------------------
    public boolean outputValid(int i) throws Exception {

        // Valid only for index 0, and only after work has stored an ensemble.
        if (i == 0) return (m_inputEnsemble != null);
        else return false;
    }


    // ----------------------------------------------------------------------------------------------------------------
    public String outputName(int i) throws Exception {

        if (i == 0) return "Default";
        else return "ERROR";
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override public Ensemble output(int i) throws Exception {

        // Returns the input ensemble object itself, as modified by work.
        if (i == 0) return m_inputEnsemble;
        else return null;
    }
}
