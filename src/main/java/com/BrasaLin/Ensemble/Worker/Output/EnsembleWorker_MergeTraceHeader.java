/*
 * Passes each incoming ensemble through unchanged while asking the project's trace table to merge
 * one named header column from it. The column name is stored in the parameter tree under
 * "ColumnName" by setColumnName and read back on every work call. work keeps the ensemble so that
 * output 0 can return it downstream. There is no editor widget, so the parameter is set only in
 * code.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import javax.swing.JComponent;

public class EnsembleWorker_MergeTraceHeader extends EnsembleWorker_Base {

	// Members
	protected Ensemble m_inputEnsemble = null;

	/**
	 * Marks the worker as needing a refraction statics project and as not allowed in interactive
	 * flows; errors are logged to ExceptionMonitor, not thrown.
	 */
	public EnsembleWorker_MergeTraceHeader(){
		try{
			Abbreviation="PFO";
			ShortDescription="Write header values to trace table";		
			WorkerType="Output";
			RequiresRefractionStaticsProject=true;
			InteractiveFlowsOkay=false;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return "EnsembleWorker_MergeTraceHeader";
	}
	
    /**
     * A later call replaces the earlier name, and work reads it on every ensemble.
     */
    public void setColumnName(String columnName){
        try{
            m_parameterTree.string_put("ColumnName", columnName);
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }

	@Override
	public void getParametersFromWidget() {
	
	}

	@Override
	public boolean hasEditorWidget() {
		return false;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		return null;
	}

	@Override
	protected void work(Ensemble ee) throws Exception{
		try{
			// A null ensemble returns before m_inputEnsemble is set, so the output still holds the
			// previous ensemble, or null on the first call.
			if(ee==null) return;
			m_inputEnsemble = ee;

			// If setColumnName was never called, the empty string is passed as is to
			// mergeHeaderValue.
			String name = m_parameterTree.string_get("ColumnName", "");

			RefractionStaticsProject rsp = RefractionStaticsProject.singleton();
			// With no valid project nothing is merged, but the ensemble is already stored and
			// still flows downstream.
			if(!rsp.valid()) return;

			ITraceTable tt = rsp.traceTableWrapper().traceTable();
			tt.mergeHeaderValue(m_inputEnsemble, name);
			
		}
		catch(Exception e){
			// Failures are recorded in Success and Reason for the flow instead of being
			// propagated.
			ExceptionMonitor.add(e);
			Success = false;
			Reason = e.getMessage();
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int outputIndex) throws Exception {
		if(outputIndex==0){
			return(m_inputEnsemble!=null);
		}
		return false;
	}

	@Override
	public String outputName(int outputIndex) throws Exception {
		if(outputIndex==0) return "Default";
		return "ERROR";
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		if(outputIndex==0) return m_inputEnsemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams() {
		
	}

}
