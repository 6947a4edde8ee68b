/*
 * Recomputes the azimuth and offset headers of each ensemble it receives through Tools_Ensemble,
 * then hands that same ensemble on as its only output, so the change is made in place. The worker
 * has no parameters and no editor. work() must run before the output methods, because they read
 * back the ensemble that work() stores.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class EnsembleWorker_ComputeAzimuthAndOffset extends EnsembleWorker_Base implements IParameterWidgetListener
{
    ////////////////////////////
    // Internal data
    ////////////////////////////
    
    protected Ensemble				m_inputEnsemble = null;
    
    ////////////////////////////
    // Constructor
    ////////////////////////////
    
    public EnsembleWorker_ComputeAzimuthAndOffset() {
        // Labels and flags are fields inherited from EnsembleWorker_Base. Any exception here is
        // logged rather than thrown, so construction still completes.
        try {
            Abbreviation = "AZOFF";
            ShortDescription = "Compute azimuth and offset";
            WorkerType = "Geometry";
            InteractiveFlowsOkay = true;
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    ////////////////////////////
    // Status / validity methods
    ////////////////////////////

    @Override    
    public String uniqueID() {
        return "EnsembleWorker_ComputeAzimuthAndOffset";
    }
    
    ////////////////////////////
    // Parameter methods
    ////////////////////////////
    
    public void handleParameterWidgetChanged(Object sender) {
    }
    
    @Override    
    public void getParametersFromWidget() {
    }
    
    @Override    
    public boolean hasEditorWidget() {
        return false;
    }
    
    /**
     * Callers should check hasEditorWidget() first, because this method always logs and rethrows.
     */
    @Override    
    public JComponent editorWidget() throws Exception {
        try {
            throw new Exception("Does not have an editor");
        } catch (Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    ////////////////////////////
    // Scanning methods
    ////////////////////////////
    
    protected void work(Ensemble ensemble) throws Exception{
        // Only the failure paths touch Success and Reason. A false return means the coordinates
        // were rejected, and an exception's message becomes the reason.
        try {
            // Stored before the computation, so the output is still available when the computation
            // fails.
            m_inputEnsemble = ensemble;
            boolean ok = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            if( !ok ) {
                Success = false;
                Reason  = "Shot/receiver coords not valid";
            }
        } catch(Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); }
    }

    ////////////////////////////
    // Output methods
    ////////////////////////////
    
    public int outputCount() {
        return 1;
    }
    
    /**
     * Index 0 becomes valid as soon as work() has stored an ensemble, whether or not the
     * computation succeeded.
     */
    public boolean outputValid(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return (m_inputEnsemble != null);
        } else {
            return false;
        }
    }
    
    public String outputName(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return "Default";
        } else {
            return "ERROR";
        }
    }

    /**
     * Returns the very object passed to work(), now carrying the recomputed headers; any other
     * index yields null.
     */
    @Override    
    public Ensemble output(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return m_inputEnsemble;
        } else {
            return null;
        }
    }

    public void reloadEditorWidgetFromParams() {}
};
