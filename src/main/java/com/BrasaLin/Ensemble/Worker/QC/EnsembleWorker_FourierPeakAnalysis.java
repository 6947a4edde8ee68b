package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Work:
 * 
 * Measure the "strongest peak in frequency space", for each trace
 * 
 */
public class EnsembleWorker_FourierPeakAnalysis extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
	// ----------------------------------------------------------------------------------------------
	// Members
	//
	protected FFT_1D_Wrapper		m_fft							= new FFT_1D_Wrapper(10);
	
	/**
	 * Set by work() before any trace is processed and handed back unchanged as output 0; null
	 * until the first run.
	 */
	protected Ensemble				m_inputEnsemble					= null;
	/**
	 * Scratch buffer reused across traces and runs; it is reallocated only when a trace's length
	 * differs from the last one.
	 */
	protected float[]				m_tempArray						= null;
	
	// Editor widget
	protected LinearLayoutWidget	m_mainWidget;
	
	// ----------------------------------------------------------------------------------------------
	// Constructor
	//
	public EnsembleWorker_FourierPeakAnalysis() {
		try {
			Abbreviation = "FourierPeak";							// abbreviation
			ShortDescription = "Frequency spike detection";			// short description
			WorkerType = "Trace noise measurement";					// grouping type
			InteractiveFlowsOkay = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Standard overrides
	//
	@Override
	public String uniqueID() {
		return "EnsembleWorker_FourierPeakAnalysis";
	}
	
	
	
	// ----------------------------------------------------------------------------------------------
	// Helpers
	//
	
	/**
	 * Update all working parameters from the current widget configuration (this worker has none)
	 */
	protected void getAll() {
	}
	
	/**
	 * ActionListener : "Something changed."
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// getAll() holds nothing here, so edits cause no parameter update and no broadcast.
		try { getAll(); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * IParameterWidgetListener : "Something changed."
	 */
	public void handleParameterWidgetChanged(Object sender) {
		try { getAll(); }
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	/**
	 * Overload
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (m_mainWidget == null)
				return;
			// Grab parameters from widget
			getAll();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Standard overload
	 */
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	/**
	 * Standard overload
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// Built once and reused; this worker has no controls, so the widget stays empty.
			if (m_mainWidget == null) {
				// Main layout
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	
	// ----------------------------------------------------------------------------------------------
	// Parameter accessors
    //
	
	public void reloadEditorWidgetFromParams() {
		try {
			
			
			
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	// ----------------------------------------------------------------------------------------------
	// Main threaded work call.
	//
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Keep reference to input
			m_inputEnsemble = ensemble;
			
			// Add new dictionary item to store the frequency spike values:
			int indexNoise = ensemble.dictionary().addEntry("Trace", "FrequencySpike", DataType.Double);			
			
			// For each trace:
			for (int n = 0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				
				// Traces without data are skipped and get no FrequencySpike value written.
				if (trace.hasData()) {
					FloatArrayWrapper data = trace.data();
					
					// Alloc arrays as necessary
					if (m_tempArray == null)
						m_tempArray		= new float[data.length()];
					// Covers ensembles with mixed trace lengths, so the copy below always fills an
					// array of exactly the trace's length.
					if (m_tempArray.length != data.length()) {
						m_tempArray		= new float[data.length()];
					}
					
					// Copy out of trace
					data.copyToArray(m_tempArray);
					
					// Do measure
					float spike = m_fft.computeFrequencySpike(m_tempArray);
					
					// Stuff back into the trace's header:
					trace.header().putDouble(indexNoise, spike);
				}
				
			}
		} catch (Exception error) {
			// Failures are logged and reported through Success and Reason rather than thrown;
			// traces handled before the failure keep their written values.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Output traversal
	//
	public int outputCount() {
		return 1;
	}
	
	/**
	 * Is the given output valid?
	 */
	public boolean outputValid(int outputIndex) throws Exception {
		// Valid once work() has run, even if that run failed.
		if (outputIndex == 0)
			return m_inputEnsemble != null;
		return false;
	}
	
	/**
	 * Return the given output's name
	 */
	public String outputName(int outputIndex) throws Exception {
		if (outputIndex == 0)
			return "Default";
		return "ERROR";
	}

	/**
	 * Output access:
	 * @param 0 - Default output using same input ensemble
	 */
	@Override
	public Ensemble output(int outputIndex) throws Exception {
		// The input ensemble itself, now carrying the FrequencySpike header entry.
		if (outputIndex == 0)
			return m_inputEnsemble;
		return null;
	}
}
