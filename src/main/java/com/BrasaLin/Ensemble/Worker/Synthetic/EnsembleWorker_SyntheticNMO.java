/*
 * Replaces the samples of every trace in an incoming ensemble with synthetic data: uniform noise
 * plus reflection wavelets from five layers, whose arrival times follow a non-hyperbolic moveout
 * with a velocity that depends on azimuth. Settings live in m_parameterTree under the keys Time,
 * Vn, Tn, En, Dn and Pn. editorWidget builds text fields from those keys, and getAll parses the
 * fields back into the tree. work calls getAll first and then reads the tree for each layer of
 * each trace. The processed ensemble is exposed as the single output "Default".
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.SyntheticLayerGenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * <p>
 * Title: EnsembleWorker_SyntheticNMO
 * </p>
 *
 * <p>
 * Description: A worker which replaces the trace data of an ensemble with synthetic reflections
 * following non-hyperbolic, azimuthally anisotropic NMO moveout, plus random noise.
 * </p>
 */

public class EnsembleWorker_SyntheticNMO extends EnsembleWorker_Base implements ActionListener
{
	/**
	 * Set by work on every call, even for an empty ensemble; output(0) returns it, and
	 * outputValid(0) is true once work has run.
	 */
	protected Ensemble m_inputEnsemble = null;

	public EnsembleWorker_SyntheticNMO()
	{
		try
		{
			Abbreviation = "SYNNMO";
			ShortDescription = "Synthetic NMO";
			WorkerType = "Synthetic";
			InteractiveFlowsOkay = true;
			RequiresRefractionStaticsProject = false;
			EnsembleSource = false;

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public String uniqueID()
	{
		return "EnsembleWorker_SyntheticNMO";
	}
	
	@Override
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

	protected LinearLayoutWidget m_mainWidget = null;
	protected ArrayList<JTextField> m_listVel;
	protected ArrayList<JTextField> m_listT0;
	protected ArrayList<JTextField> m_listEta;
	protected ArrayList<JTextField> m_listDir;
	protected ArrayList<JTextField> m_listPer;

	protected JTextField m_txtTime;

	/**
	 * Number of layers; the five field lists and every layer loop are indexed 0 to Count-1.
	 */
	protected static final int Count = 5;

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			getAll(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * The field lists are null until editorWidget has built them, so before that this returns
	 * without touching the tree.
	 */
	public void getAll(boolean broadcast)
	{
		try
		{
			if (m_mainWidget == null)
			{
				return;
			}

			m_parameterTree.double_put("Time", Tools_Widget.extractDouble(m_txtTime, 3000, 1000, 6000));
			double priorVel = 500;
			for (int n = 0; n < Count; n++)
			{
				// Each layer's velocity arguments are taken from the layer above. With priorVel
				// 500, layer 0 passes 600, 510 and 5500; if it yields 5000, layer 1 passes 5100,
				// 5010 and 10000.
				double vel = Tools_Widget.extractDouble(m_listVel.get(n), priorVel+100, priorVel+10, priorVel+5000);
				double t0 = Tools_Widget.extractDouble(m_listT0.get(n), 400, 10, 5000);
				double eta = Tools_Widget.extractDouble(m_listEta.get(n), 0, -2, 2);
				double dir = Tools_Widget.extractDouble(m_listDir.get(n), 0, -360, 360);
				double per = Tools_Widget.extractDouble(m_listPer.get(n), 0, 0, 20);
				
				m_parameterTree.double_put("V" + Integer.toString(n), vel);
				m_parameterTree.double_put("T" + Integer.toString(n), t0);
				m_parameterTree.double_put("E" + Integer.toString(n), eta);
				m_parameterTree.double_put("D" + Integer.toString(n), dir);
				m_parameterTree.double_put("P" + Integer.toString(n), per);

				priorVel = vel;
				
			}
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

	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (m_mainWidget == null)
			{
				// Built only once; later calls return the same widget and its fields.
				m_mainWidget = LinearLayoutWidget.vert(3, null);

				double time = m_parameterTree.double_get("Time", 3000.0);
				m_txtTime = new JTextField(Double.toString(time));
				m_txtTime.addActionListener(this);

				m_mainWidget.addHorzPair(new JLabel("Trace length (ms)"), 0, m_txtTime, 10);

				m_listVel = new ArrayList<JTextField>();
				m_listT0 = new ArrayList<JTextField>();
				m_listEta = new ArrayList<JTextField>();
				m_listDir = new ArrayList<JTextField>();
				m_listPer = new ArrayList<JTextField>();
				
				for (int n = 0; n < Count; n++)
				{
					// Defaults step with the layer index: layer 2 starts at 6000 velocity and 1100
					// ms T0.
					double v = m_parameterTree.double_get("V" + Integer.toString(n), 5000 + 500 * n);
					double t = m_parameterTree.double_get("T" + Integer.toString(n), 500 + 300 * n);
					double e = m_parameterTree.double_get("E" + Integer.toString(n), 0.0);
					double d = m_parameterTree.double_get("D" + Integer.toString(n), 0.0);
					double p = m_parameterTree.double_get("P" + Integer.toString(n), 0.0);
					
					m_listVel.add(new JTextField(Double.toString(v)));
					m_listT0.add(new JTextField(Double.toString(t)));
					// These fields start from the stored E, D and P values.
					m_listEta.add(new JTextField(Double.toString(e)));
					m_listDir.add(new JTextField(Double.toString(d)));
					m_listPer.add(new JTextField(Double.toString(p)));
				}

				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(0, null, 0);
				int row = 0;
				grid.addSimple(row++, new JLabel("RMS velocity"), new JLabel("T0"), new JLabel("Eta"), new JLabel("Direction"), new JLabel("Percent"));
				for (int n = 0; n < Count; n++)
				{
					m_listVel.get(n).addActionListener(this);
					m_listT0.get(n).addActionListener(this);
					m_listEta.get(n).addActionListener(this);
					m_listDir.get(n).addActionListener(this);
					m_listPer.get(n).addActionListener(this);

					grid.addSimple(row++, m_listVel.get(n), m_listT0.get(n), m_listEta.get(n), m_listDir.get(n), m_listPer.get(n));
				}

				m_mainWidget.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);

				// Writes the displayed values straight back into the tree, so work sees the same
				// numbers the grid shows.
				getParametersFromWidget();
			}
			
			return m_mainWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void reloadEditorWidgetFromParams()
	{}

	// Non-hyperbolic moveout time (ms) for zero-offset time t0 (ms), offset x, velocity v and anellipticity eta
	protected double eta(double t0, double x, double v, double eta)
	{
		// t0 arrives in ms, so scaling its square by 1e-6 gives seconds squared. The result is t²
		// = t0² + x²/v² − 2ηx⁴/(v²(t0²v² + (1+2η)x²)), and the 1e-20 keeps b nonzero when t0 and x
		// are both 0. Example: eta 0, t0 1000 ms, x 1000, v 2000 gives temp 1.25 and about 1118
		// ms.
		double t2 = 0.000001 * t0 * t0;
		double x2 = x * x;
		double v2 = v * v;
		double a = 2.0 * eta * x2 * x2;
		double b = 1e-20 + t2 * v2 + (1.0 + 2.0 * eta) * x2;
		double temp = t2 + (x2 - a / b) / v2;
		if (temp > 0.0)
		{
			return 1000.0 * Math.sqrt(temp);
		}
		else
		{
			// A negative or zero squared time yields an arrival at 0 ms rather than a NaN from the
			// square root.
			return 0;
		}
	}

	protected SyntheticLayerGenerator m_gen = new SyntheticLayerGenerator();

	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;
			if (ensemble.traceCount() < 1)
			{
				return;
			}

			getAll(false);

			double time = m_parameterTree.double_get("Time", 3000.0);
			double digi = 4.0;
			// Adding 0.5 rounds to the nearest count: the default 3000 ms at 4 ms spacing gives
			// 750 samples.
			int numSamples = (int)(0.5 + time / digi);

			// The same array is refilled with fresh noise for every trace before reflections are
			// added.
			float[] data = new float[numSamples];

			Random rand = new Random();

			int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
			int indexAzimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");

			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				for (int s = 0; s < numSamples; s++)
				{
					// nextDouble is in [0,1), so each noise sample lies in (-0.2, 0.2].
					data[s] = 0.4f * (0.5f - (float)rand.nextDouble());
				}

				EnsembleTrace trace = ensemble.trace(n);

				double offset = trace.header().getDouble(indexOffset);
				double azimuth = trace.header().getDouble(indexAzimuth);
				
				for (int r = 0; r < Count; r++)
				{
					double e = m_parameterTree.double_get("E" + Integer.toString(r), 0.0);
					double v = m_parameterTree.double_get("V" + Integer.toString(r), 5000 + 500 * r);
					// T0 is converted to seconds here, then passed back in ms to eta(), whose
					// result is scaled to seconds again.
					double t0 = .001 * m_parameterTree.double_get("T" + Integer.toString(r), 1000.0);
					double dir = m_parameterTree.double_get("D" + Integer.toString(r), 0.0);
					double per = m_parameterTree.double_get("P" + Integer.toString(r), 0.0);
					
					// The direction is converted from degrees to radians before being compared
					// with the header azimuth.
					dir = dir * Math.PI / 180.0;
					double vfast = v * (1.0 + 0.01 * per);
					double vslow = v * (1.0 - 0.01 * per);
					
					double cos = Math.cos(dir - azimuth);
					double sin = Math.sin(dir - azimuth);
					// This is an elliptical velocity in azimuth: 1/v² = cos²/vfast² + sin²/vslow².
					// With v 5000 and per 10, the speed is 5500 along the direction and 4500
					// across it; per 0 leaves v unchanged.
					double temp = cos * cos / (vfast * vfast) + sin * sin / (vslow * vslow);						
					v = 1 / Math.sqrt(temp);
					
					double t = 0.001 * eta(1000.0 * t0, offset, v, e);

					for (int s = 0; s < numSamples; s++)
					{
						// dt is the distance in seconds between this sample's time and the layer's
						// arrival time t.
						float dt = (float)Math.abs(t - s * .001 * digi);
						// The wavelet is a cosine on a 7 ms scale under an exponential decay over
						// 12 ms, so it peaks at the arrival (dt 0 adds 5.0) and fades within a few
						// tens of ms; wavelets from all layers add up.
						float exp = (float)(Math.cos(dt / 0.007f) * Math.exp(0.0 - dt / 0.012f));
						data[s] += 5.0f * exp;
					}
				}

				// The stored samples are 4 ms apart, starting at time 0.
				trace.data().insertArray(data, numSamples);
				trace.data().setSampleInterval((float)digi);
				trace.data().setFirstSampleCoord(0.0f);
			}

		}
		catch (Exception error)
		{
			// Failures are not rethrown; they are reported through Success and Reason instead.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	/**
	 * Only index 0 exists, and it is valid only after work has stored an ensemble.
	 */
	public boolean outputValid(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return m_inputEnsemble != null;
		}
		return false;
	}

	public String outputName(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return "Default";
		}
		return "ERROR";
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
		{
			return m_inputEnsemble;
		}
		return null;
	}

}
