/*
 * Overwrites the samples of each incoming trace with four wavelets: a direct arrival through the
 * weathering layer and head-wave refractions along three faster refractors. Each is timed from the
 * horizontal shot-to-receiver distance plus delay times at both ends. Model values go from the
 * editor fields into the parameter tree through getParametersFromWidget. They are read back into
 * member fields at the start of work, and the delay-time helpers depend on those fields being set
 * first. Shot and receiver elevation headers are rewritten from the weathering thickness, and the
 * changed ensemble is the single output.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_SyntheticModel extends EnsembleWorker_Base implements ActionListener {

	@Override
	public String uniqueID() {
		return "EnsembleWorker_SyntheticModel";
	}

	protected Ensemble m_inputEnsemble = null;

	public EnsembleWorker_SyntheticModel() {
		try {
			Abbreviation = "SYN3D";
			ShortDescription = "Synthetic model";
			WorkerType = "Synthetic";
			InteractiveFlowsOkay = false;
			RequiresRefractionStaticsProject = false;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	protected Ensemble m_ensemble = new Ensemble();

	/**
	 * Reports nothing more to produce, and nextEnsemble returns null, so data comes out only by
	 * rewriting ensembles handed to work.
	 */
	@Override
	public boolean hasMoreEnsembles() {
		return false;
	}

	@Override
	public double percentDone() {
		return 0.0;
	}

	@Override
	public Ensemble nextEnsemble() {
		return null;
	}

	protected LinearLayoutWidget m_mainWidget = null;

	protected JTextField m_txtThicknessMin;
	protected JTextField m_txtThicknessMax;
	protected JTextField m_txtV0;
	protected JTextField m_txtH1;
	protected JTextField m_txtV1;
	protected JTextField m_txtH2;
	protected JTextField m_txtV2;
	protected JTextField m_txtV3;
	protected JTextField m_txtMaxTime;
	protected JTextField m_txtEventTime;

	/**
	 * Working copies of the model; the two times are in milliseconds, and work refreshes all of
	 * them from the tree before use.
	 */
	protected double m_h0min;
	protected double m_h0max;
	protected double m_v0;
	protected double m_h1;
	protected double m_v1;
	protected double m_h2;
	protected double m_v2;
	protected double m_v3;
	protected double m_maxTime;
	protected double m_eventTime;

	/**
	 * Returns early until the editor exists. The extractDouble arguments for each velocity are
	 * offset from the velocity read just above it (V1 from V0, V2 from V1, V3 from V2), and those
	 * for the maximum thickness from the minimum, so the order of these reads matters. Values are
	 * stored under the same keys work reads back.
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (m_mainWidget == null) return;

			m_h0min = Tools_Widget.extractDouble(m_txtThicknessMin, 100.0, 10, 500.0);
			m_h0max = Tools_Widget.extractDouble(m_txtThicknessMax, m_h0min + 100.0, m_h0min+10, m_h0min + 1000.0);
			m_parameterTree.double_put("ThicknessMin", m_h0min);
			m_parameterTree.double_put("ThicknessMax", m_h0max);

			m_v0 = Tools_Widget.extractDouble(m_txtV0, 3000.0, 1000, 5000.0);
			m_parameterTree.double_put("V0", m_v0);

			m_v1 = Tools_Widget.extractDouble(m_txtV1, m_v0+2000.0, m_v0+500, m_v0+5000.0);
			m_h1 = Tools_Widget.extractDouble(m_txtH1, 200.0, 100, 3000.0);
			m_parameterTree.double_put("V1", m_v1);
			m_parameterTree.double_put("H1", m_h1);

			m_v2 = Tools_Widget.extractDouble(m_txtV2, m_v1+2000.0, m_v1+500, m_v1+5000.0);
			m_h2 = Tools_Widget.extractDouble(m_txtH2, 200.0, 100, 3000.0);
			m_parameterTree.double_put("V2", m_v2);
			m_parameterTree.double_put("H2", m_h2);

			m_v3 = Tools_Widget.extractDouble(m_txtV3, m_v2+2000.0, m_v2+500, m_v2+5000.0);
			m_parameterTree.double_put("V3", m_v3);

			m_eventTime = Tools_Widget.extractDouble(m_txtEventTime, 1000.0, 300, 2000.0);
			m_maxTime = Tools_Widget.extractDouble(m_txtMaxTime, 3000.0, 2000, 5000.0);
			m_parameterTree.double_put("EventTime", m_eventTime);
			m_parameterTree.double_put("MaxTime", m_maxTime);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	/**
	 * Built once and cached. After the fields get their literal texts and listeners, each is
	 * passed with its key and default to the double_get overload that takes a field; the closing
	 * getParametersFromWidget then stores the fields' contents in the tree.
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {

			if (m_mainWidget == null) {
				m_mainWidget = LinearLayoutWidget.vert(3, null);

				m_txtThicknessMin = new JTextField("50");
				m_txtThicknessMax = new JTextField("1000");

				m_txtV0 = new JTextField("1300");
				m_txtH1 = new JTextField("9000");
				m_txtV1 = new JTextField("2000");
				m_txtH2 = new JTextField("9000");
				m_txtV2 = new JTextField("2000");
				m_txtV3 = new JTextField("2000");
				m_txtMaxTime = new JTextField("2000");
				m_txtEventTime = new JTextField("2000");

				m_txtThicknessMin.addActionListener(this);
				m_txtThicknessMax.addActionListener(this);

				m_txtV0.addActionListener(this);
				m_txtH1.addActionListener(this);
				m_txtV1.addActionListener(this);
				m_txtH2.addActionListener(this);
				m_txtV2.addActionListener(this);
				m_txtV3.addActionListener(this);
				m_txtMaxTime.addActionListener(this);
				m_txtEventTime.addActionListener(this);

				//===========================================================

				m_parameterTree.double_get(m_txtThicknessMin, "ThicknessMin", 100.0);
				m_parameterTree.double_get(m_txtThicknessMax, "ThicknessMax", 400.0);
				m_parameterTree.double_get(m_txtMaxTime, "MaxTime", 3000.0);
				m_parameterTree.double_get(m_txtEventTime, "EventTime", 1500.0);

				m_parameterTree.double_get(m_txtV0, "V0", 3000.0);
				m_parameterTree.double_get(m_txtV1, "V1", 5000.0);
				m_parameterTree.double_get(m_txtH1, "H1", 500.0);
				m_parameterTree.double_get(m_txtV2, "V2", 7000.0);
				m_parameterTree.double_get(m_txtH2, "H2", 500.0);
				m_parameterTree.double_get(m_txtV3, "V3", 10000.0);

				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
				int row = 0;
				grid.addSimple(row++, new JLabel("Minimum weathering thickness"), m_txtThicknessMin);
				grid.addSimple(row++, new JLabel("Maximum weathering thickness"), m_txtThicknessMax);

				grid.addSimple(row++, new JLabel("Weathering velocity"), m_txtV0);
				grid.addSimple(row++, new JLabel("First refractor thickness"), m_txtH1);
				grid.addSimple(row++, new JLabel("First refractor velocity"), m_txtV1);
				grid.addSimple(row++, new JLabel("Second refractor thickness"), m_txtH2);
				grid.addSimple(row++, new JLabel("Second refractor velocity"), m_txtV2);
				grid.addSimple(row++, new JLabel("Third refractor velocity"), m_txtV3);
				grid.addSimple(row++, new JLabel("Trace length (millisec)"), m_txtMaxTime);
				grid.addSimple(row++, new JLabel("Event time (millisec)"), m_txtEventTime);

				m_mainWidget.addStretch(10);

				getParametersFromWidget();
			}
			return m_mainWidget;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Copies widget values into the tree, then reads every model value back from it, so the
	 * members hold stored values or these defaults even when no editor was ever built. A 3000 ms
	 * trace at 4 ms spacing gives 750 samples.
	 */
	protected void work(Ensemble ensemble) throws Exception {
		try {
			m_inputEnsemble = ensemble;
			getParametersFromWidget();

			m_h0min = m_parameterTree.double_get("ThicknessMin", 100.0);
			m_h0max = m_parameterTree.double_get("ThicknessMax", 400.0);
			m_maxTime = m_parameterTree.double_get("MaxTime", 3000.0);
			m_eventTime = m_parameterTree.double_get("EventTime", 1500.0);

			m_v0 = m_parameterTree.double_get("V0", 3000.0);
			m_v1 = m_parameterTree.double_get("V1", 5000.0);
			m_h1 = m_parameterTree.double_get("H1", 500.0);
			m_v2 = m_parameterTree.double_get("V2", 7000.0);
			m_h2 = m_parameterTree.double_get("H2", 500.0);
			m_v3 = m_parameterTree.double_get("V3", 10000.0);

			double digi = 4;
			int len = (int)(0.5 + m_maxTime/digi);
			float[] data = new float[len];

			int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
			int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
			int indexShotZ = ensemble.dictionary().getEntryIndex("Shot", "Elevation");
			int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
			int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
			int indexRecZ = ensemble.dictionary().getEntryIndex("Receiver", "Elevation");

			for (int n = 0; n < ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);

				// addEvent adds with +=, so the shared buffer must be zeroed for each trace.
				for (int s = 0; s < data.length; s++) data[s] = 0.0f;

				double sx = trace.header().getDouble(indexShotX);
				double sy = trace.header().getDouble(indexShotY);
				double rx = trace.header().getDouble(indexRecX);
				double ry = trace.header().getDouble(indexRecY);

				// The offset is horizontal only; elevations do not enter it.
				double dx = rx - sx;
				double dy = ry - sy;
				double off = Math.sqrt(dx*dx+dy*dy);
				// Both ends get the same value, because getThickness returns m_h0min for any
				// position.
				double shotH0 = getThickness(sx, sy);
				double recH0 = getThickness(rx, ry);

				// Elevation headers are overwritten with 5000 plus the weathering thickness at
				// each end.
				trace.header().putDouble(indexShotZ, 5000.0 + shotH0);
				trace.header().putDouble(indexRecZ, 5000.0 + recH0);

				//================= Direct arrival
				addEvent(data, (float)digi, (float)(1000.0 * off / m_v0), 100.0f);

				//================= Refraction 1
				double shtdt = getDelayTime1(shotH0);
				// Arrival time = shot delay + receiver delay + 1000*offset/velocity in ms. With
				// h0=100, v0=3000 and v1=5000, each delay is 1000*100*4000/15e6 ≈ 26.7 ms, so
				// offset 1000 arrives at 53.3 + 200 = 253.3 ms.
				double recdt = getDelayTime1(recH0);
				addEvent(data, (float)digi, (float)(shtdt + recdt + 1000.0 * off / m_v1), 100.0f);

				//================= Refraction 2
				shtdt = getDelayTime2(shotH0);
				recdt = getDelayTime2(recH0);
				addEvent(data, (float)digi, (float)(shtdt + recdt + 1000.0 * off / m_v2), 100.0f);

				//================= Refraction 3
				shtdt = getDelayTime3(shotH0);
				recdt = getDelayTime3(recH0);
				addEvent(data, (float)digi, (float)(shtdt + recdt + 1000.0 * off / m_v3), 100.0f);

				// First sample time 0 and 4 ms spacing match addEvent placing sample s at s*digi
				// ms.
				trace.data().insertArray(data, data.length);
				trace.data().setFirstSampleCoord(0.0f);
				trace.data().setSampleInterval((float)digi);
			}

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	/**
	 * Adds amp*cos(dt/0.007)*exp(-dt/0.012) to every sample, where dt is the absolute gap in
	 * seconds between the event time and sample time s*digi, both given in ms. It peaks at amp
	 * where dt is 0, and the envelope falls to amp/e after 12 ms. An event time past the trace end
	 * still adds its decaying tail to the last samples.
	 */
	protected void addEvent(float[] data, float digi, float time, float amp) {
		try {

			for (int s = 0; s < data.length; s++) {
				float dt = (float)Math.abs(0.001 * (time - s * digi));

				float exp = (float)(Math.cos(dt/0.007f) * Math.exp(0.0 - dt/0.012f));

				float v = amp * exp;

				data[s] += v;
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Returns the minimum weathering thickness for every position; x and y do not change the
	 * result.
	 */
	protected double getThickness(double x, double y) {
		try {

			return m_h0min;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 400.0;
		}
	}

	/**
	 * Vertical one-way time in ms through the weathering, first and second layers. With h0=100,
	 * v0=3000 and the defaults H1=500, V1=5000, H2=500, V2=7000, it gives 1000*(0.0333+0.1+0.0714)
	 * ≈ 204.8 ms.
	 */
	protected double getStatic(double h0) {
		try {

			return 1000.0 * (h0/m_v0 + m_h1 / m_v1
					+ m_h2 / m_v2);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0.0;
		}
	}

	/**
	 * Delay time h0*sqrt(v1²-v0²)/(v1*v0) in ms, equal to h0*cos(critical angle)/v0; it needs v1 >
	 * v0 for a real root.
	 */
	protected double getDelayTime1(double h0) {
		try {

			return 1000.0 * h0 * Math.sqrt(m_v1 * m_v1 - m_v0 * m_v0) / (m_v1 * m_v0);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 20.0;
		}
	}

	/**
	 * Sums the weathering and first-layer delays for the head wave along the second refractor;
	 * only h0 varies by position. With h0=100 and the defaults V0=3000, V1=5000, H1=500, V2=7000,
	 * this is about 30.1 + 70.0 = 100.1 ms.
	 */
	protected double getDelayTime2(double h0) {
		try {

			double t0 = 1000.0 * h0 * Math.sqrt(m_v2 * m_v2 - m_v0 * m_v0) / (m_v2 * m_v0);
			double t1 = 1000.0 * m_h1 * Math.sqrt(m_v2 * m_v2 - m_v1 * m_v1) / (m_v2 * m_v1);
			return t0+t1;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 20.0;
		}
	}

	/**
	 * Same pattern with one more term: each layer above the third refractor adds its thickness
	 * times sqrt(V3² - v²)/(V3*v), using that layer's velocity v.
	 */
	protected double getDelayTime3(double h0) {
		try {

			double t0 = 1000.0 * h0 * Math.sqrt(m_v3 * m_v3 - m_v0 * m_v0) / (m_v3 * m_v0);
			double t1 = 1000.0 * m_h1 * Math.sqrt(m_v3 * m_v3 - m_v1 * m_v1) / (m_v3 * m_v1);
			double t2 = 1000.0 * m_h2 * Math.sqrt(m_v3 * m_v3 - m_v2 * m_v2) / (m_v3 * m_v2);
			return t0+t1+t2;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 20.0;
		}
	}

	/**
	 * Enter in a field stores all values and broadcasts Modified.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			getParametersFromWidget();
			broadcast(this, "Modified");
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	//================== Input / output ========================

	public void reloadEditorWidgetFromParams() {}

	public int outputCount() {
		return 1;
	}

	/**
	 * Valid once work has stored an ensemble; the output is that same ensemble, changed in place.
	 */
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
