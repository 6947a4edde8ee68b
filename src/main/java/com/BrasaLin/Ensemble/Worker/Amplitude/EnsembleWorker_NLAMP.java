/*
 * Rescales the amplitude of every data-bearing trace in an ensemble, in place, using
 * ArrayRenormalization.applyLogAmp driven by two parameters, a window length and a peak
 * percentage. The editor sliders write those values into the parameter tree through
 * getParametersFromWidget, and work reads them back on each run. work copies each trace into a
 * reused buffer, transforms it and writes it back, so the single output is the same ensemble
 * object that was passed in.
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

public class EnsembleWorker_NLAMP extends EnsembleWorker_Base implements IParameterWidgetListener
{
	protected ArrayRenormalization m_renorm;
	protected Ensemble m_inputEnsemble;
	/**
	 * Scratch buffer shared across traces and runs; it is reallocated only when a trace's length
	 * differs from the buffer's current length.
	 */
	protected float[] m_tempArray;

	protected LinearLayoutWidget m_mainWidget;
	protected SliderWidget m_windowEditor;
	protected SliderWidget m_thresholdEditor;

	public EnsembleWorker_NLAMP() {
		try {
			m_renorm = new ArrayRenormalization();
			m_inputEnsemble = null;
			m_tempArray = null;
			
			Abbreviation = "NLAMP";
			ShortDescription = "Non-linear amplitude adjustment";
			WorkerType = "Amplitude";
			InteractiveFlowsOkay = true;
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID() {
		return "EnsembleWorker_NLAMP";
	}
	
	/**
	 * Called by the sliders on any change; the new values are stored first so that anything
	 * reacting to the broadcast finds them in the parameter tree.
	 */
	public void handleParameterWidgetChanged(Object sender)
	{
		try {
			getParametersFromWidget();	
			broadcast(this, "Modified");
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void getParametersFromWidget()
	{
		try {
			// Before editorWidget has built the sliders there is nothing to read, so the parameter
			// tree is left as it is.
			if (m_mainWidget == null)
				return;
			m_parameterTree.double_put("Threshold", m_thresholdEditor.getDoubleValue());
			m_parameterTree.double_put("Window", m_windowEditor.getDoubleValue());
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEditorWidget() 
	{
		return true;
	}

	public JComponent editorWidget() throws java.lang.Exception
	{
		try {
			// Built once and cached; slider positions come from the parameter tree only at this
			// first build, with 200 and 10 as defaults.
			if (m_mainWidget == null) {
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double window = m_parameterTree.double_get("Window", 200.0);
				m_windowEditor = new SliderWidget(this, null, "Window length, milliseconds", 0, window, 12.0, 2000.0);
				m_windowEditor.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(m_windowEditor, -1, null, true);
				
				double thresh = m_parameterTree.double_get("Threshold", 10.0);
				m_thresholdEditor = new SliderWidget(this, null, "Peak amplitude, percent", 0, thresh, 0.0, 100.0);
				m_thresholdEditor.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(m_thresholdEditor, -1, null, true);

				m_mainWidget.addComponent(m_windowEditor, 0);
				m_mainWidget.addComponent(m_thresholdEditor, 0);
				m_mainWidget.addStretch(10);
			}
			return m_mainWidget;
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	protected void work(Ensemble ensemble) throws java.lang.Exception
	{
		try {
			// Stored before validation, so outputValid reports true even when the run is rejected
			// below.
			m_inputEnsemble = ensemble;

			double window = m_parameterTree.double_get("Window", 200.0);
			float thresh = (float)m_parameterTree.double_get("Threshold", 10.0);
			// Converts the percent slider value to a fraction, e.g. 10 becomes 0.1.
			double peakFraction = 0.01 * thresh;
			// Rejects windows under 4 in magnitude, e.g. 3.5, before any trace is touched.
			if (Math.abs(window) < 4) {
				Success = false;
				Reason = "Window too short";
				return;
			}
			
			for(int n=0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				if (!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
	
				if (m_tempArray == null)
					m_tempArray = new float[data.length()];
				if (m_tempArray.length != data.length())
					m_tempArray = new float[data.length()];

				data.copyToArray(m_tempArray);
	
				// Window length in samples, truncated: 200 with a sample interval of 2.0 gives
				// 100.
				int totalWindowLength = (int)(window / data.getSampleInterval());
				
				m_renorm.applyLogAmp(m_tempArray, peakFraction, totalWindowLength);
	
				data.insertArray(m_tempArray, m_tempArray.length);
			}
		} catch(java.lang.Exception error) {
			// Traces processed before the failure keep their new values; only the flag and the
			// reason record the error.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}
	
	/**
	 * Only index 0 exists, and it is valid once work has stored an ensemble.
	 */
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
