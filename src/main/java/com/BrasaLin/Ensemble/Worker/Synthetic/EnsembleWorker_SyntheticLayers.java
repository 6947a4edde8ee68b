/*
 * Fills each trace of an incoming ensemble with random noise plus one wavelet per layer of a
 * ten-layer flat model. Each wavelet sits at the two-way reflection time from that layer's base at
 * the trace's offset. Travel-time tables are built from the parameters V0..V9 and T0..T9, and they
 * are rebuilt only when the dirty flag is set, which edits in the velocity and thickness fields
 * do. The editor writes field values into the parameter tree and work reads the tree. Traces are
 * changed in place, and the same ensemble is returned as the single output.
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnsembleWorker_SyntheticLayers extends EnsembleWorker_Base implements ActionListener, DocumentListener {

	@Override
	public String uniqueID() {
		return "EnsembleWorker_SyntheticLayers";
	}

	protected Ensemble m_inputEnsemble = null;
	/**
	 * Starts true so the first work call builds the tables; document edits set it again and
	 * createLayers clears it.
	 */
	protected boolean m_dirty = true;

	/**
	 * Travel-time table for the reflection from the base of one layer, holding 500 (offset,
	 * two-way time) pairs traced through that layer and every layer above it; the time unit
	 * follows the velocity's, and work compares it with sample times in seconds.
	 */
	protected class Layer {

		public double[] Offset;
		public double[] Time;
		public int MaxValidIndex;

		/**
		 * Sweeps the angle in layer index from 0 to 85.5 degrees in 500 equal steps. Snell's law
		 * keeps sin(angle)/v constant as fac, so each shallower layer's angle is asin(v[i]*fac),
		 * and its down-and-up leg adds 2*x to offset and 2*path/v to time. With v[0]=5000 and
		 * thick[0]=1000, step 0 of layer 0 gives offset 0 and time 2*1000/5000 = 0.4.
		 */
		public Layer(int index, double[] v, double[] thick) {
			try {
				int count = 500;
				Offset = new double[count];
				Time = new double[count];
				double maxAngle = 85.5 * Math.PI / 180.0;

				for (int n = 0; n < count; n++) {
					double angle = n * maxAngle / (count-1);
					double sumtime = 0.0;
					double sumx = 0.0;

					double fac = Math.sin(angle) / v[index];
					for (int i = index ; i >= 0; i--) {
						double sinangle = v[i] * fac; 
						double layerangle = Math.asin(sinangle);
						double x = thick[i] * Math.tan(layerangle);
						double rad = Math.sqrt(x*x + thick[i] * thick[i]);
						sumtime += 2.0 * rad / v[i];
						sumx += 2.0 * x;
					}

					Offset[n] = sumx;
					Time[n] = sumtime;
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}

		/**
		 * Uses the line through the first point whose offset exceeds the request and the point
		 * before it; points (100, 0.40) and (200, 0.41) give slope 0.0001 and 0.405 at offset 150.
		 * Offsets at or past the last point return the last time, and offsets below the first
		 * point extrapolate from the first segment.
		 */
		public double getTime(double offset) {
			try {

				for(int n = 1; n < Time.length; n++) {
					if (offset < Offset[n]) {
						double alpha = (Time[n] - Time[n-1]) / (Offset[n] - Offset[n-1]);
						double beta = Time[n] - alpha * Offset[n];
						return alpha * offset + beta;
					}
				}
				return Time[Time.length-1];
			} catch (Exception error) {
				error.printStackTrace();
				return Time[0];
			}
		}
	}

	protected ArrayList<Layer> m_list = new ArrayList<>();

	/**
	 * Clears the flag first, then builds one table per layer from the tree, with defaults 5000 +
	 * 500*n and 1000 passed to double_get, so by default each layer is 500 faster than the one
	 * above.
	 */
	protected void createLayers() {
		try {
			m_dirty = false;
			m_list.clear();

			double[] v = new double[Count];
			double[] thick = new double[Count];
			for (int n = 0; n < Count; n++) { 
				v[n] = m_parameterTree.double_get("V"+Integer.toString(n), 5000 + 500 * n);
				thick[n] = m_parameterTree.double_get("T"+Integer.toString(n), 1000.0);
			}

			for (int n = 0; n < Count; n++) {
				m_list.add(new Layer(n, v, thick));
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Each keystroke in a velocity or thickness field copies all fields into the tree and marks
	 * the tables stale without broadcasting; the rebuild waits for the next work call.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		getAll(false);
		m_dirty = true;
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		getAll(false);
		m_dirty = true;
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		getAll(false);
		m_dirty = true;
	}

	public EnsembleWorker_SyntheticLayers() {
		try {
			m_dirty = true;
			Abbreviation = "SYNLYR";
			ShortDescription = "Layered model";
			WorkerType = "Synthetic";
			InteractiveFlowsOkay = true;
			RequiresRefractionStaticsProject = false;
			EnsembleSource = false;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Enter in a field stores all values and, unlike the document listeners, broadcasts Modified.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			getAll(true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	protected LinearLayoutWidget m_mainWidget = null;

	protected ArrayList<JTextField> m_listVel;
	protected ArrayList<JTextField> m_listThick;

	protected JTextField m_txtTime;

	/**
	 * Number of layers; it sizes the keys V0..V9 and T0..T9, the editor rows and the layer list.
	 */
	protected static final int Count = 10;

	@Override
	public void getParametersFromWidget() {
		try {
			getAll(false);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Does nothing until the editor exists, so without a widget the tree keeps the values it
	 * already holds. The three numbers passed to extractDouble for each velocity are offset from
	 * the previous layer's stored velocity, starting from 500, so the first layer gets 600, 510
	 * and 5500.
	 */
	public void getAll(boolean broadcast) {
		try {
			if (m_mainWidget == null) return;
			m_parameterTree.double_put("Time", Tools_Widget.extractDouble(m_txtTime, 3000.0, 1000.0, 6000.0));

			double priorVel = 500.0;
			for (int n = 0; n < Count; n++) {
				double vel = Tools_Widget.extractDouble(m_listVel.get(n), priorVel+100.0, priorVel+10.0, priorVel+5000.0);
				double thick = Tools_Widget.extractDouble(m_listThick.get(n), 200.0, 100.0, 5000.0);

				m_parameterTree.double_put("V"+Integer.toString(n), vel);
				m_parameterTree.double_put("T"+Integer.toString(n), thick);
				priorVel = vel;
			}

			if (broadcast) broadcast(this, "Modified");
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Built once and cached. Fields get their text before listeners are attached, so creating them
	 * fires no document events, and the closing getParametersFromWidget writes the shown values
	 * back to the tree.
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {

			if (m_mainWidget == null) {
				m_mainWidget = LinearLayoutWidget.vert(3, null);

				double time = m_parameterTree.double_get("Time", 3000.0);				
				m_txtTime = new JTextField(Double.toString(time));
				m_txtTime.addActionListener(this);
				m_mainWidget.addHorzPair(new JLabel("Trace length (ms)"), 0, m_txtTime, 10);

				m_listVel = new ArrayList<>();
				m_listThick = new ArrayList<>();

				for (int n = 0; n < Count; n++) {
					double v = m_parameterTree.double_get("V"+Integer.toString(n), 5000 + 500 * n);
					double t = m_parameterTree.double_get("T"+Integer.toString(n), 1000.0);
					m_listVel.add(new JTextField(Double.toString(v)));
					m_listThick.add(new JTextField(Double.toString(t)));
				}

				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(0, null, 0);
				int row = 0;
				grid.addSimple(row++, new JLabel("Interval velocity"), new JLabel("Thickness"));
				for (int n = 0; n < Count; n++) {
					m_listVel.get(n).addActionListener(this);
					m_listThick.get(n).addActionListener(this);
					m_listVel.get(n).getDocument().addDocumentListener(this);
					m_listThick.get(n).getDocument().addDocumentListener(this);

					grid.addSimple(row++, m_listVel.get(n), m_listThick.get(n));
				}

				m_mainWidget.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
				getParametersFromWidget();
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	protected SyntheticLayerGenerator m_gen = new SyntheticLayerGenerator();

	/**
	 * Stale tables are rebuilt before widget values are copied into the tree. An empty ensemble
	 * returns right after that rebuild. Samples are 4 ms apart, so a 3000 ms trace gives (int)(0.5
	 * + 750) = 750 samples.
	 */
	protected void work(Ensemble ensemble) throws Exception {
		try {

			m_inputEnsemble = ensemble;

			if (m_dirty) createLayers();

			if (ensemble.traceCount() < 1) return;

			getAll(false);
			double time = m_parameterTree.double_get("Time", 3000.0);

			double digi = 4;
			int numSamples = (int)(0.5 + time / digi);
			float[] data = new float[numSamples];
			Random rand = new Random();

			int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
			int indexAzimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");

			// The noise loop overwrites every sample, so the shared buffer carries nothing over
			// from the previous trace.
			for (int n = 0; n < ensemble.traceCount(); n++) {
				// background noise
				for (int s = 0; s < numSamples; s++) {
					// Uniform noise in (-0.2, 0.2].
					data[s] = 0.4f * (0.5f - (float)rand.nextDouble());
				}

				EnsembleTrace trace = ensemble.trace(n);

				double offset = trace.header().getDouble(indexOffset);
				double azimuth = trace.header().getDouble(indexAzimuth); 

				for (int r = 0; r < m_list.size(); r++) {
					Layer layer = m_list.get(r);

					// The wavelet 5*cos(dt/0.007)*exp(-dt/0.012) is measured from sample time
					// s*0.004. It reaches 5 where dt is 0 and is symmetric about t0 because dt is
					// an absolute value.
					double t0 = layer.getTime(offset);

					for (int s = 0; s < numSamples; s++) {
						float dt = (float)Math.abs(t0 - s*0.001 * digi);
						float exp = (float)(Math.cos(dt/0.007f) * Math.exp(0.0 - dt/0.012f));
						data[s] += 5.0f * exp;
					}
				}

				trace.data().insertArray(data, numSamples);
				trace.data().setSampleInterval((float)digi);
				trace.data().setFirstSampleCoord(0.0f);
			}

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}

	}

	//================== Input / output ========================

	public void reloadEditorWidgetFromParams() {}

	/**
	 * The single output is the ensemble last passed to work, changed in place; it counts as valid
	 * once work has run.
	 */
	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int outputIndex) throws Exception {
		if (outputIndex == 0) return m_inputEnsemble != null;
		return false;
	}

	public String outputName(int outputIndex) throws Exception {
		if (outputIndex == 0) return "Default";
		return "ERROR";
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		if (outputIndex == 0) return m_inputEnsemble;
		return null;
	}

}
