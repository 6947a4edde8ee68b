/*
 * Compresses the amplitude range of every trace by replacing each sample with its signed square
 * root. It changes the ensemble's traces in place and passes the same ensemble on as its only
 * output. There are no parameters: hasEditorWidget reports no editor and getParametersFromWidget
 * does nothing. The only state is the stored ensemble and a reusable scratch array.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

// Compresses amplitude range by taking the signed square root of each sample
public class EnsembleWorker_AmplitudeSquasher extends EnsembleWorker_Base implements IParameterWidgetListener {

    // ================================================================================================================
    // STATICS


    // ================================================================================================================
    // MEMBERS

    protected Ensemble m_inputEnsemble = null;
    /**
     * Scratch buffer reused across traces and calls. It is reallocated only when a trace's length
     * differs from its own.
     */
    protected float [] m_tempArray = null;


    // ================================================================================================================
    // CODE

    // ----------------------------------------------------------------------------------------------------------------
    public EnsembleWorker_AmplitudeSquasher() {

        try {

            Abbreviation = "SQUASHER";
            ShortDescription = "Amplitude range compression";
            WorkerType = "Amplitude";

            InteractiveFlowsOkay = true;
        }
        catch (Exception error) {

            ExceptionMonitor.add(error);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override public String uniqueID() { return "EnsembleWorker_AmplitudeSquasher"; }


    // ----------------------------------------------------------------------------------------------------------------
    // A parameter editor widget has broadcast an event saying a parameter has changed value
    public void handleParameterWidgetChanged(Object object) {

        try {

            // There is nothing to read from a widget, so the change is only announced.
            broadcast(this, "Modified");
        }
        catch(Exception exception) {

            ExceptionMonitor.add(exception);
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return false; }


    // ----------------------------------------------------------------------------------------------------------------
    protected LinearLayoutWidget m_mainWidget;

    @Override public JComponent editorWidget() throws Exception {

        try {

            // Even though hasEditorWidget returns false, a call still gets an empty vertical
            // layout. It is built on the first call and cached after that.
            if (m_mainWidget == null) {

                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            }

            return m_mainWidget;
        }
        catch(Exception error) {

            ExceptionMonitor.add(error);
            throw error;
        }
    }


    // ----------------------------------------------------------------------------------------------------------------
    // No parameters to get from the widget
    public void getParametersFromWidget() {

    }


    // ----------------------------------------------------------------------------------------------------------------
    // Override if you want parameters changed via setters to be reloaded in the parameter widget
    public void reloadEditorWidgetFromParams() {

    }


    // ----------------------------------------------------------------------------------------------------------------
    protected void work(Ensemble ensemble) throws Exception {

        // The ensemble is stored first, so the output refers to it even if processing fails.
        try {

            // Set output
            m_inputEnsemble = ensemble;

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

                // Squash amplitudes
                for (int s=0;s<m_tempArray.length;s++) {

                    // Positive samples take their square root, so 9 becomes 3 and 0.25 becomes
                    // 0.5. Magnitudes above 1 shrink and those below 1 grow toward 1.
                    if (m_tempArray[s] > 0) m_tempArray[s] = (float) Math.sqrt(m_tempArray[s]);
                    // This runs after the line above, but the square root of a positive value is
                    // still positive, so no sample is changed twice. Negatives use their magnitude
                    // and keep the sign, so -16 becomes -4, and 0 stays 0.
                    if (m_tempArray[s] < 0) m_tempArray[s] = 0 - (float) Math.sqrt(0 - m_tempArray[s]);
                }

                // Put back into array wrapper
                data.insertArray(m_tempArray, m_tempArray.length);
            }
        }
        catch(Exception error) {

            // Errors are logged and reported through Success and Reason, not rethrown. Earlier
            // traces keep their squashed values.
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
