/*
 * Clips amplitude spikes in each trace to a limit of a factor times that trace's mean absolute
 * amplitude. It changes the traces in place and passes the same ensemble on as the single output.
 * The factor is stored in the parameter tree as "Factor" and set through setFactor, or copied in
 * from the slider whenever it changes, followed by a "Modified" broadcast. work computes the
 * limits separately for every trace with data, using a reusable scratch array.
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

// Simple despike
public class EnsembleWorker_CrudeDespike extends EnsembleWorker_Base implements IParameterWidgetListener {

    // ================================================================================================================
    // STATICS


    // ================================================================================================================
    // MEMBERS

    protected ArrayRenormalization m_renorm = new ArrayRenormalization();

    /**
     * Ensemble from the last work call and the only output. outputValid is false until work has
     * run.
     */
    protected Ensemble m_inputEnsemble = null;
    /**
     * Scratch buffer reused across traces and calls. It is reallocated only when a trace's length
     * differs from its own.
     */
    protected float [] m_tempArray = null;


    // ================================================================================================================
    // CODE

    // ----------------------------------------------------------------------------------------------------------------
    public EnsembleWorker_CrudeDespike() {

        try {

            Abbreviation = "DESPIKE";
            ShortDescription = "Simple despike";

            WorkerType = "Amplitude";
            InteractiveFlowsOkay = true;
        }
        catch (Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override public String uniqueID() { return "EnsembleWorker_CrudeDespike"; }


    // ----------------------------------------------------------------------------------------------------------------
    public void setFactor(double fac) {

        // Factors below 1 become 1, so 0.5 is stored as 1 and this setter never puts the limit
        // under the mean absolute amplitude. The slider is not updated by this call.
        try {

            // Limits to prevent bad behavior
            fac = Math.max(1, fac);

            // Set
            m_parameterTree.double_put("Factor", fac);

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
            // new factor.
            getParametersFromWidget();
            broadcast(this, "Modified");
        }
        catch(Exception exception) {

            ExceptionMonitor.add(exception);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // If parameters were changed by a user via-editorWidget, get them from widget
    public void getParametersFromWidget() {

        try {

            // With no widget built there is nothing to read, so a factor set through setFactor or
            // loaded into the tree is kept.
            if (m_mainWidget == null) return;

            m_parameterTree.double_put("Factor", m_factorEditor.getDoubleValue());
        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return true; }


    // ----------------------------------------------------------------------------------------------------------------
    protected LinearLayoutWidget m_mainWidget;

    protected SliderWidget m_factorEditor;

    @Override public JComponent editorWidget() throws Exception {

        try {

            // Built once and cached. The slider spans 1 to 10 and starts from the stored factor,
            // or 3 if none is stored.
            if (m_mainWidget == null) {

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


                double fac = m_parameterTree.double_get("Factor", 3.0);
                m_factorEditor = new SliderWidget(this, null, "Factor", 0, fac, 1.0, 10.0);
                m_factorEditor.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(m_factorEditor, -1, null, true);

                m_mainWidget.addComponent(m_factorEditor, 0);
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
    // Override if you want parameters changed via setters to be reloaded in the parameter widget
    public void reloadEditorWidgetFromParams() {

    }


    // ----------------------------------------------------------------------------------------------------------------
    protected void work(Ensemble ensemble) throws Exception {

        // The ensemble is stored first, so the output refers to it even if processing fails. The
        // factor read below is used as stored; the floor of 1 applies only in setFactor.
        try {

            // Set output
            m_inputEnsemble = ensemble;

            // Get parameters
            double fac = m_parameterTree.double_get("Factor", 3.0);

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


                // Calc statistics
                double ave = 0.0;
                // The mean is taken over absolute values, so positive and negative samples cannot
                // cancel out. The spikes themselves count toward it.
                for (int i=0;i<m_tempArray.length;i++) {

                    ave += Math.abs(m_tempArray[i]);
                }
                // The 0.01 keeps the divisor nonzero, so an empty trace gives a mean of 0 rather
                // than NaN. For 1000 samples it lowers the mean by only about 0.001 percent.
                ave = ave / (0.01 + m_tempArray.length);

                // Samples 1, -2, 3, -4, 50 give an absolute sum of 60 and a mean of 60 / 5.01,
                // about 11.98. A factor of 3 then sets limits of about plus and minus 35.93. A
                // trace of all zeros gets limits of 0 and stays unchanged.
                double positiveLimit = fac * ave;
                double negativeLimit = 0 - fac * ave;


                // Clip samples outside the limits
                for (int i=0;i<m_tempArray.length;i++) {

                    // Samples beyond a limit are clipped to it, not removed. In the example above,
                    // 50 becomes about 35.93 while the other four samples are untouched.
                    if (m_tempArray[i] > (float) positiveLimit) m_tempArray[i] = (float) positiveLimit;
                    if (m_tempArray[i] < (float) negativeLimit) m_tempArray[i] = (float) negativeLimit;
                }


                // Put back into array wrapper
                data.insertArray(m_tempArray, m_tempArray.length);
            }
        }
        catch(Exception error) {

            // Errors are logged and reported through Success and Reason, not rethrown. Traces
            // clipped before the failure keep their new values.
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
