/*
 * Rescales each data-bearing trace of an ensemble in place through
 * ArrayRenormalization.applyPrePost, driven by a window length, a bias and two flags held in the
 * parameter tree. The constructor seeds those four parameters, editorWidget builds two sliders and
 * two checkboxes from them, and every slider or checkbox change copies all four back into the tree
 * and broadcasts "Modified". work reads the tree, converts the window to samples and the bias to a
 * fraction, and returns the same ensemble object as its only output.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnsembleWorker_WindowScalar extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected ArrayRenormalization m_renorm;
	protected Ensemble m_inputEnsemble;
	protected float[] m_tempArray;

	protected LinearLayoutWidget m_mainWidget;
	protected SliderWidget m_windowEditor;
	protected SliderWidget m_biasEditor;
	protected JCheckBox m_chkShowEnvelope;
	protected JCheckBox m_chkNonlinearScaling;

	public EnsembleWorker_WindowScalar() {
		try {
			m_renorm = new ArrayRenormalization();
			m_inputEnsemble = null;
			m_tempArray = null;
			
			Abbreviation = "Edge detector";
			ShortDescription = "Edge detector";
			WorkerType = "Amplitude";
			InteractiveFlowsOkay = true;

			// Seeding defaults here means the editor and work find values even before any widget
			// exists.
			m_parameterTree.double_put("Window", 50.0);
			m_parameterTree.double_put("Bias", 2.0);
			m_parameterTree.bool_put("Envelope", false);	
			m_parameterTree.bool_put("Nonlinear", false);	
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID() {
		return "EnsembleWorker_WindowScalar";
	}
	
	/**
	 * Programmatic setter that enforces a floor of 20, e.g. 12 is stored as 20 while 75 is kept.
	 */
	public void setWindow(double window)
	{
		try {
			window = Math.max(20.0, window);
			m_parameterTree.double_put("Window", window);
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void handleParameterWidgetChanged(Object sender)
	{
		try {
			getParametersFromWidget();	
			broadcast(this, "Modified");
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Receives clicks from both checkboxes, which report through ActionListener rather than
	 * through the slider listener.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try {
			getParametersFromWidget();	
			broadcast(this, "Modified");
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
			// Built once and cached, so the controls reflect the parameter tree only at the first
			// build.
			if (m_mainWidget == null) {
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				double window = m_parameterTree.double_get("Window", 50.0);
				m_windowEditor = new SliderWidget(this, null, "Window length, milliseconds", 0, window, 12.0, 400.0);
				m_windowEditor.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(m_windowEditor, -1, null, true);
				
				double bias = m_parameterTree.double_get("Bias", 2);
				m_biasEditor = new SliderWidget(this, null, "Bias", 0, bias, 1.0, 50);
				m_biasEditor.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(m_biasEditor, -1, null, true);
				
				m_chkShowEnvelope = new JCheckBox("Just show edge envelope");
				m_chkShowEnvelope.addActionListener(this);
				m_chkShowEnvelope.setSelected(m_parameterTree.bool_get("Envelope", false));
				
				m_chkNonlinearScaling = new JCheckBox("Use nonlinear sample scaling");
				m_chkNonlinearScaling.addActionListener(this);
				m_chkNonlinearScaling.setSelected(m_parameterTree.bool_get("Nonlinear", false));

				m_mainWidget.addComponent(m_windowEditor, 0);
				m_mainWidget.addComponent(m_biasEditor, 0);
				m_mainWidget.addComponent(m_chkShowEnvelope, 0);
				m_mainWidget.addComponent(m_chkNonlinearScaling, 0);
				m_mainWidget.addStretch(10);
			}
			return m_mainWidget;
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public void getParametersFromWidget()
	{
		try {
			// Without the widgets nothing is read, leaving the constructor defaults or earlier
			// values in place.
			if (m_mainWidget == null)
				return;
			m_parameterTree.double_put("Window", m_windowEditor.getDoubleValue());
			m_parameterTree.double_put("Bias", m_biasEditor.getDoubleValue());
			m_parameterTree.bool_put("Envelope", m_chkShowEnvelope.isSelected());
			m_parameterTree.bool_put("Nonlinear", m_chkNonlinearScaling.isSelected());
		} catch(java.lang.Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	protected void work(Ensemble ensemble) throws java.lang.Exception
	{
		try {
			m_inputEnsemble = ensemble;

			double window = m_parameterTree.double_get("Window", 200.0);
			float bias = (float)m_parameterTree.double_get("Bias", 2.0);
			boolean envelope = m_parameterTree.bool_get("Envelope", false);
			boolean nonlinear = m_parameterTree.bool_get("Nonlinear", false);
			// Scales the bias to a fraction: the slider's 1 to 50 span becomes 0.01 to 0.5, and
			// the default 2 becomes 0.02.
			bias *= 0.01f;
			// Rejects windows under 4 in magnitude before any trace is touched; m_inputEnsemble is
			// already set, so outputValid still reports true.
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
	
				// The scratch buffer is reused across traces of equal length and replaced when the
				// length changes.
				if (m_tempArray == null)
					m_tempArray = new float[data.length()];
				if (m_tempArray.length != data.length())
					m_tempArray = new float[data.length()];

				data.copyToArray(m_tempArray);
	
				// Window in samples, truncated: 50 with a sample interval of 4.0 gives 12.
				int totalWindowLength = (int)(window / data.getSampleInterval());
				// The envelope flag is passed inverted, so ticking the envelope checkbox sends
				// false in this position.
				m_renorm.applyPrePost(m_tempArray, bias, totalWindowLength, !envelope, nonlinear);
	
				data.insertArray(m_tempArray, m_tempArray.length);
			}
		}
		catch(Exception error) {
			// Traces handled before the exception keep their new values; the run is marked failed
			// with the exception's message.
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
