package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Computes the energy envelope derivatives of each trace and optionally
 * replaces the trace data with the first or second derivative */
public class EnsembleWorker_EnergyEnvelope extends EnsembleWorker_Base implements IParameterWidgetListener,
		ActionListener, ItemListener, ChangeListener, GenericObjectListener.Listener
{
	protected Ensemble m_inputEnsemble = null;
	/**
	 * Scratch buffers start small and are grown in work. All four are always replaced together, so
	 * they share one length.
	 */
	protected float[] m_tempArray = new float[10];

	protected float[] m_energy = new float[10];
	protected float[] m_firstDeriv = new float[10];
	protected float[] m_secondDeriv = new float[10];

	protected LinearLayoutWidget m_mainWidget;
	protected RadioPanel m_outputPanel;
	protected SpinnerNumberModel m_model;
	protected JSpinner m_spinner;

	public EnsembleWorker_EnergyEnvelope()
	{
		try
		{
			{
				FirstBreakAutoPicker = true;
				Abbreviation = "EEPICKER";
				ShortDescription = "Energy envelope picker";
				WorkerType = "First break picking";
				InteractiveFlowsOkay = true;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public String uniqueID()
	{
		return "EnsembleWorker_EnergyEnvelope";
	}

	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void getParametersFromWidget()
	{
		try
		{
			if (m_mainWidget == null)
			{
				return;
			}
			getAll(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEditorWidget()
	{
		return true;
	}

	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (m_mainWidget == null)
			{
				// See if we've got a valid first break project
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				project.valid();

				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				m_outputPanel = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Output", "Input", "First derivative",
						"Second derivative");
				m_mainWidget.addComponent(m_outputPanel, 0);
				// Radio changes arrive through handleGenericObjectListener and spinner changes
				// through stateChanged. Both store the values and broadcast.
				m_outputPanel.listener().addListener(this);

				// Step count runs from 1 to 20 in steps of 1, starting at 1.
				m_model = new SpinnerNumberModel(1, 1, 20, 1);
				m_spinner = new JSpinner(m_model);
				m_mainWidget.addHorzPair(new JLabel("Second derivative step count"), 2, m_spinner, 2);
				m_spinner.addChangeListener(this);

				m_mainWidget.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
			}
			return m_mainWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void setOverwritePicks()
	{
		try
		{
			m_parameterTree.bool_put("Overwrite", true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void getAll(boolean broadcast)
	{
		try
		{
			if (m_mainWidget == null)
			{
				return;
			}
			// The output index follows the radio order: 0 is Input, 1 is First derivative, 2 is
			// Second derivative.
			m_parameterTree.int_put("Output", m_outputPanel.getSelectedIndex());
			m_parameterTree.int_put("Steps", m_model.getNumber().intValue());
			if (broadcast)
			{
				broadcast(this, "Modified");
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void stateChanged(ChangeEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/** Get the name associated with the output of this autopicker. If it's
	 * flagged as readonly in the pick plot data, this name will determine the
	 * color and symbol type. Return an empty string if no special selection is
	 * desired.
	 * 
	 * @return Name of pick column */
	public String getColumnName()
	{
		return "FBP_AMP";
	}

	/** ItemListener */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/** Compute the energy derivatives of each trace, replacing the trace data
	 * with the selected output.
	 * 
	 * @param ensemble Ensemble to be processed in place.
	 * @throws Exception */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// See if we've got a valid first break project
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			project.valid();

			m_inputEnsemble = ensemble;

			int output = m_parameterTree.int_get("Output", 0);
			int steps = m_parameterTree.int_get("Steps", 0);

			for (int n = 0; n < m_inputEnsemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_inputEnsemble.trace(n);

				int len = trace.data().length();
				// Buffers only grow, with 100 samples of slack, so a run of traces with similar
				// lengths reuses them. Entries beyond len keep older values and are never read.
				if (len > m_tempArray.length)
				{
					m_tempArray = new float[len + 100];
					m_energy = new float[len + 100];
					m_firstDeriv = new float[len + 100];
					m_secondDeriv = new float[len + 100];
				}
				trace.data().copyToArray(m_tempArray);

				// Energy
				m_energy[0] = m_tempArray[0] * m_tempArray[0];
				for (int s = 1; s < len; s++)
				{
					m_energy[s] = m_energy[s - 1] + m_tempArray[s] * m_tempArray[s];
				}
				// First derivative
				for (int s = 0; s < len; s++)
				{
					// Squared amplitude per sample. For example, a sample of -2 gives 4.
					m_firstDeriv[s] = m_tempArray[s] * m_tempArray[s];
				}
				// Second derivative
				for (int s = 0; s <= steps; s++)
				{
					m_secondDeriv[s] = 0.0f;
					m_secondDeriv[len - 1 - s] = 0.0f;
				}
				for (int s = steps + 1; s < len - 1 - steps; s++)
				{
					float sum = 0.0f;
					for (int step = 1; step <= steps; step++)
					{
						// Centered difference over plus or minus step, divided by the span 2 *
						// step, then averaged over step 1..steps. For steps 2 this is
						// ((f[s+1]-f[s-1])/2 + (f[s+2]-f[s-2])/4) / 2.
						float secondDeriv = (m_firstDeriv[s + step] - m_firstDeriv[s - step]) / (2 * step);
						sum += secondDeriv;
					}
					m_secondDeriv[s] = sum / steps;
				}

				// Output 0 leaves the trace data as it was. Only 1 and 2 replace it, writing len
				// samples.
				if (output == 1)
				{
					trace.data().insertArray(m_firstDeriv, len);
				}
				if (output == 2)
				{
					trace.data().insertArray(m_secondDeriv, len);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	/** Tell the master flow how many outputs we can provide
	 * 
	 * @return Number of outputs we can provide */
	public int outputCount()
	{
		return 1;
	}

	/** Are we currently able to provide output from the specified output
	 * location
	 * 
	 * @param outputIndex
	 * @return true if output available, false otherwise
	 * @throws Exception */
	public boolean outputValid(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return (m_inputEnsemble != null);
		}
		return false;
	}

	/** If more than one worker is connected to us, they'll probably want to
	 * know a name for each output...
	 * 
	 * @param outputIndex
	 * @return Name of the output
	 * @throws Exception */
	public String outputName(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return "Default";
		}
		return "ERROR";
	}

	/** Get the specified output
	 * 
	 * @param outputIndex
	 * @return The ensemble, or null for an unknown index
	 * @throws Exception */
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return m_inputEnsemble;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams()
	{
	}

}
