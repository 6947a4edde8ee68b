/*
 * Attenuates each data-bearing trace of an ensemble in place by comparing a sliding foreground sum
 * of absolute amplitudes with a growing background sum, then multiplying each sample by that ratio
 * raised to an integer power. A slider sets the foreground window and a text field sets the power;
 * getAll copies both into the parameter tree and may broadcast "Modified", and work reads them
 * back. The single output is the same ensemble object that was passed in.
 */
package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_WindowScaling extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	protected Ensemble m_inputEnsemble;
	protected float[] m_tempArray;
	/**
	 * Holds the absolute sample values that the sums are built from, zeroed over the leading
	 * stretch.
	 */
	protected float[] m_valueArray;
	protected LinearLayoutWidget m_mainWidget;
	protected SliderWidget m_windowSlider;
	protected JTextField m_powerText;

	public EnsembleWorker_WindowScaling()
	{
		try {
			m_inputEnsemble = null;
			m_tempArray = null;
			m_valueArray = null;
			
			Abbreviation = "FWS";
			ShortDescription = "Sliding window scaling";
			WorkerType = "Amplitude";
			InteractiveFlowsOkay = true;
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID() {
		return "EnsembleWorker_WindowScaling";
	}
	
	public void handleParameterWidgetChanged(Object sender)
	{
		try {
			getAll(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Only the power field is handled here; slider changes arrive through
	 * handleParameterWidgetChanged instead.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_powerText)
				getAll(true);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Shared by both listeners with broadcast set to true and by getParametersFromWidget with
	 * false, so pulling parameters never sends a notification.
	 */
	protected void getAll(boolean broadcast)
	{
		try {
			if (m_mainWidget == null)
				return;
			int power = Tools_Widget.extractInteger(m_powerText, 2, 1, 20);
			m_parameterTree.int_put("Power", power);
			m_parameterTree.double_put("Window", m_windowSlider.getDoubleValue());
			
			if (broadcast)
				broadcast(this, "Modified");
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void getParametersFromWidget()
	{
		try {
			if (m_mainWidget == null) {
				return;	
			}
			getAll(false);
		}
		catch(Exception error) {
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
			if (m_mainWidget == null) {
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double window = m_parameterTree.double_get("Window", 50.0);
				m_windowSlider = new SliderWidget(this, null, "Foreground window (milliseconds)", 0, window, 1.0, 500.0);
				m_windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(m_windowSlider, -1, null, true);
				m_mainWidget.addComponent(m_windowSlider, 0);
				
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
				int power = m_parameterTree.int_get("Power", 2);
				m_powerText = new JTextField(Integer.toString(power));
				m_powerText.addActionListener(this);
				grid.addSimple(1, new JLabel("Foreground/background ratio"), m_powerText);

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
			m_inputEnsemble = ensemble;

			int power = m_parameterTree.int_get("Power", 2);
			double window = m_parameterTree.double_get("Window", 50.0);

			for(int n=0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				if (!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
	
				if (m_tempArray == null)
					m_tempArray = new float[data.length()];
				if (m_tempArray.length != data.length())
					m_tempArray = new float[data.length()];

				if (m_valueArray == null)
					m_valueArray = new float[data.length()];
				if (m_valueArray.length != data.length())
					m_valueArray = new float[data.length()];

				data.copyToArray(m_tempArray);
				int len = (int)(window / data.getSampleInterval());
				// Enforces a window of at least two samples; e.g. 50 over an interval of 4.0 gives
				// 12, while 1 over 4.0 truncates to 0 and is raised to 2.
				len = Math.max(2, len);
				// The first 2*len samples, or the whole trace if it is shorter, are zeroed in the
				// value array, so they add nothing to either sum.
				int cutoff = Math.min(2 * len, m_tempArray.length);
				for (int s = 0; s < cutoff; s++)
					m_valueArray[s] = 0f;
				for (int s = cutoff; s < m_tempArray.length; s++)
					m_valueArray[s] = Math.abs(m_tempArray[s]);

				double sumFore = 0.0;
				// The tiny start keeps the ratio finite when every value so far is zero: 0 divided
				// by 1e-40 gives 0.
				double sumBack = 1.0e-40;
				// These samples all lie below cutoff and are zero, so both sums keep their
				// starting values here.
				for (int s = 0; s < len && s < cutoff; s++) {
					sumFore += (double)m_valueArray[s];
					sumBack += (double)m_valueArray[s];
				}
				// sumFore holds the last len values while sumBack keeps all values since the
				// start, so the ratio stays at most about 1 and scaling can only shrink samples;
				// samples before len are left untouched.
				for (int s = len; s < m_tempArray.length; s++) {
					sumFore -= (double)m_valueArray[s - len];
					sumFore += (double)m_valueArray[s];
					sumBack += (double)m_valueArray[s];
					double ratio = sumFore / sumBack;
					// Worked case with power 2: a ratio of 0.5 gives 0.25, a ratio of 0.3 gives
					// 0.09, which is raised to 0.2, and the zero sums between len and cutoff also
					// give 0.2.
					double temp = Math.pow(ratio, power);
					temp = Math.max(temp, 0.2);  // don't let the amplitude be reduced by more than a factor of 5
					m_tempArray[s] = m_tempArray[s] * (float)temp;
				}
	
				data.insertArray(m_tempArray, m_tempArray.length);
			}
		} catch(Exception error) {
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
