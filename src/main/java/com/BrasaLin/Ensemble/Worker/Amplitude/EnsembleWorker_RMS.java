/*
 * Balances every data-bearing trace of an ensemble in place by passing a copy of its samples
 * through ArrayRenormalization.rms and writing the result back. It takes no parameters and offers
 * no editor, so the widget hooks do nothing and work needs only the ensemble; the single output is
 * the same ensemble object that was passed in.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class EnsembleWorker_RMS extends EnsembleWorker_Base implements IParameterWidgetListener
{
	protected ArrayRenormalization m_renorm;
	protected Ensemble m_inputEnsemble;
	/**
	 * Reused scratch buffer, replaced only when a trace length differs from its current length.
	 */
	protected float[] m_tempArray;

	public EnsembleWorker_RMS() {
		try {
			m_renorm = new ArrayRenormalization();
			m_inputEnsemble = null;
			m_tempArray = null;

			Abbreviation = "RMS";
			ShortDescription = "RMS trace balance";
			WorkerType = "Amplitude";
			InteractiveFlowsOkay = true;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID() {
		return "EnsembleWorker_RMS";
	}
	
	/**
	 * Empty because this worker creates no widgets that could call it.
	 */
	public void handleParameterWidgetChanged(Object sender)
	{
	}
	
	public void getParametersFromWidget()
	{
	}

	public boolean hasEditorWidget() 
	{
		return false;
	}

	public JComponent editorWidget() throws java.lang.Exception
	{
		return null;
	}
	
	protected void work(Ensemble ensemble) throws java.lang.Exception
	{
		try {
			// Kept so that output and outputValid can hand back the modified ensemble.
			m_inputEnsemble = ensemble;

			for(int n=0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				if (!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
	
				if (m_tempArray == null)
					m_tempArray = new float[data.length()];
				if (m_tempArray.length != data.length())
					m_tempArray = new float[data.length()];

				// The samples are processed as a copy and inserted back, so the trace changes only
				// after rms has finished on the buffer.
				data.copyToArray(m_tempArray);
	
				m_renorm.rms(m_tempArray);
	
				data.insertArray(m_tempArray, m_tempArray.length);
			}
		}
		catch(Exception error) {
			// A failure stops the loop; earlier traces stay rescaled, and the run is marked
			// unsuccessful with the exception message.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}
	
	public boolean outputValid(int outputIndex) throws java.lang.Exception {
		if (outputIndex == 0)
			return (m_inputEnsemble != null);
		return false;
	}
	
	public String outputName(int outputIndex) throws java.lang.Exception {
		if (outputIndex == 0)
			return "Default";
		return "ERROR";
	}
	
	public Ensemble output(int outputIndex) throws java.lang.Exception {
		if (outputIndex == 0)
			return m_inputEnsemble;
		return null;
	}
	
	public void reloadEditorWidgetFromParams() {	
	}
}
