/*
 * Raises the magnitude of every sample in each trace to a configurable power while keeping its
 * sign. It changes the ensemble's trace data in place and passes the same ensemble on as the
 * single output. The exponent is stored in the parameter tree as "Power" and set through setPower
 * or the slider; slider changes are copied into the tree before "Modified" is broadcast. work
 * reads the exponent on each call and runs every trace with data through a reusable scratch array.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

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

// Raises amplitude values to the p-th power, keeping their sign
public class EnsembleWorker_AmplitudeRange extends EnsembleWorker_Base implements IParameterWidgetListener {

    // ================================================================================================================
    // STATICS


    // ================================================================================================================
    // MEMBERS

    protected Ensemble m_inputEnsemble = null;
    /**
     * Scratch buffer shared by all traces and calls. It is replaced only when a trace's length
     * differs from its own.
     */
    protected float [] m_tempArray = null;


    // ================================================================================================================
    // CODE

    // ----------------------------------------------------------------------------------------------------------------
    public EnsembleWorker_AmplitudeRange() {

        try {

            Abbreviation = "AMPPOWER";
            ShortDescription = "Amplitude range compression/expansion";
            WorkerType = "Amplitude";

            InteractiveFlowsOkay = true;
        }
        catch (Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override public String uniqueID() { return "EnsembleWorker_AmplitudeRange"; }


    // ----------------------------------------------------------------------------------------------------------------
    public void setPower(double power) {

        // Powers below 0.1 are raised to 0.1, so this setter never stores zero or a negative
        // exponent; for example, 0.05 becomes 0.1. The slider is not updated, and a built widget
        // writes its own value back on its next change.
        try {

            // Limits to prevent bad behavior
            power = Math.max(0.1, power);

            // Set
            m_parameterTree.double_put("Power", power);

        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // A parameter editor widget has broadcast an event saying a parameter has changed value
    public void handleParameterWidgetChanged(Object object) {

        try {

            // The slider value is copied into the tree before the broadcast, so listeners see the
            // new power.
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
    protected LinearLayoutWidget m_mainWidget;
    protected SliderWidget m_powerEditor;

    @Override public JComponent editorWidget() throws Exception {

        try {

            // Built once and cached. The slider starts from the stored power, or 1.0 if none is
            // stored, which leaves samples unchanged.
            if (m_mainWidget == null) {

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


                double power = m_parameterTree.double_get("Power", 1.0);
                // The slider spans 0.1 to 10.
                m_powerEditor = new SliderWidget(this, null, "Power", 0, power, 0.1, 10.0);
                m_powerEditor.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(m_powerEditor, -1, null, true);

                m_mainWidget.addComponent(m_powerEditor, 0);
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

            // With no widget built there is nothing to read, and the tree value stays as set.
            if (m_mainWidget == null) return;
            m_parameterTree.double_put("Power", m_powerEditor.getDoubleValue());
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

        // The ensemble is stored first, so the output refers to it even if processing fails. The
        // exponent read below is used exactly as stored; the 0.1 floor is applied only by
        // setPower.
        try {

            // Set output
            m_inputEnsemble = ensemble;

            // Get parameters
            double power = m_parameterTree.double_get("Power", 1.0);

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

                // Apply power to amplitudes, keeping sign
                for (int s=0;s<m_tempArray.length;s++) {

                    float v = m_tempArray[s];                                 // Get amplitude
                    // For v above 0, exp(p * ln v) is v to the power p. With p of 0.5, 16 becomes
                    // 4 and 0.25 becomes 0.5, so p below 1 pulls magnitudes toward 1; with p of 2,
                    // 3 becomes 9.
                    if (v > 0) v = (float) Math.exp(power * Math.log(v));     // Positive
                    // A positive result from the line above fails this test, so each sample goes
                    // through one branch only. A negative sample uses its magnitude and gets its
                    // sign back, so -16 with p of 0.5 becomes -4, while 0 matches neither test and
                    // stays 0.
                    if (v < 0) v = 0 - (float) Math.exp(power * Math.log(0 - v)); // Negative
                    m_tempArray[s] = v;                                       // Put back
                }

                // Put back into array wrapper
                data.insertArray(m_tempArray, m_tempArray.length);
            }
        }
        catch(Exception error) {

            // Errors are logged and reported through Success and Reason, not rethrown. Traces done
            // before the failure keep their new values.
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
