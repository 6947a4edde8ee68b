/*
 * Estimates a local dip and a dip-steered stack at every sample of every trace in an ensemble.
 * compute calls prep to derive window sizes and allocate buffers, then slides a window of 2R+1
 * neighbouring traces across the ensemble; each neighbour is zero-padded and stored with a
 * phase-rotated copy, and work1 fills Dip and Amplitude for the centre trace. synthesize then
 * writes a blend of the original traces and Amplitude back into the same ensemble, so it needs a
 * completed compute. testWithSine drives compute on ten sine traces, each shifted 1.66 samples
 * further than the last.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class DigiStack2D {

protected class TraceData {
	public float[] Data;
	public float[] Hilbert;
	public boolean Valid;
}

protected class CorrelationData {
	public float[] Correlation;
	public boolean Valid;
}

protected boolean m_valid = false;
public boolean valid() {return m_valid;}

/**
 * Indexed [trace][sample]; each entry is the shift in samples per trace step, after dividing by
 * the trace radius.
 */
public float[][] Dip;
/**
 * Indexed [trace][sample]; holds the average of the neighbours read along the dip.
 */
public float[][] Amplitude;

/**
 * One score per trial dip, indexed dip + m_maxShift_Samples.
 */
protected float[] m_dipScan;

protected Ensemble m_inputEnsemble;

protected int m_traceRadius;
protected float m_correlationWindow;
protected float m_maxShift;

protected int m_maxShift_Samples;
protected int m_correlationWindow_Samples;
protected int m_correlationWindow_Half;
protected int m_samplesPerTrace;
protected int m_numTraces;
protected int m_zeroPadSamples;
protected int m_dataLength;

protected float m_sampleInterval;
protected float m_time0;

/**
 * Slot r + m_traceRadius holds neighbour r of the current trace, so the centre trace is always at
 * slot m_traceRadius.
 */
protected ArrayList<TraceData> m_traceList = new ArrayList<TraceData>();
protected ArrayList<CorrelationData> m_corrList = new ArrayList<CorrelationData>();

protected int m_minListIndex;
protected int m_maxListIndex;

public static void testWithSine() {
	try {

		Ensemble ensemble = new Ensemble();

		float[] data = new float[200];

		double omega = 2.0 * Math.PI / 10.0;

		float digi = 4.0f;

		for(int n = 0; n < 10; n++) {
			EnsembleTrace trace = ensemble.addTrace();

			double shift = 1.66 * n;

			for(int s = 0; s < data.length; s++)
				data[s] = (float) Math.sin(omega * ((double) s - shift));

			trace.data().insertArray(data, data.length);
			trace.data().setSampleInterval(digi);
		}

		DigiStack2D ds = new DigiStack2D();
		ds.compute(ensemble, 2, 10.0f * digi, 3.0f * digi);

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}

/**
 * percentOriginal is clamped to 0..100, so 30 writes 0.3 of the original plus 0.7 of Amplitude
 * into each trace. The input traces are overwritten in place.
 */
public void synthesize(double percentOriginal) {

	try {

		float frac = 0.01f * (float) percentOriginal;

		frac = Math.max(0.0f, frac);
		frac = Math.min(1.0f, frac);

		float[] temp = new float[m_samplesPerTrace];

		for(int n = 0; n < m_inputEnsemble.traceCount(); n++) {
			EnsembleTrace trace = m_inputEnsemble.trace(n);
			trace.data().copyToArray(temp);

			for(int s = 0; s < m_samplesPerTrace; s++) {
				temp[s] = frac * temp[s] + (1.0f - frac) * Amplitude[n][s];
			}

			trace.data().insertArray(temp, m_samplesPerTrace);
		}

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}


public void compute(Ensemble ensemble, int traceRadius, float correlationWindow, float maxShift) {

	try {
		m_valid = false;

		m_inputEnsemble = ensemble;
		m_traceRadius = traceRadius;
		m_correlationWindow = correlationWindow;
		m_maxShift = maxShift;

		// The radius is clamped to 1..10 before prep, and prep scales the shift range by this
		// clamped value.
		m_traceRadius = Math.max(1, traceRadius);
		m_traceRadius = Math.min(10, m_traceRadius);

		if (prep() == false)
			return;

		float[] temp = new float[m_samplesPerTrace];
		float[] hilb = new float[m_samplesPerTrace];

		FFT_1D_Wrapper fft = new FFT_1D_Wrapper(m_samplesPerTrace);

		for(int n = 0; n < m_inputEnsemble.traceCount(); n++) {

			// These record the lowest and highest window slots that were filled for this trace.
			m_maxListIndex = 0;
			m_minListIndex = 100000;

			for(int r = -m_traceRadius; r <= m_traceRadius; r++) {
				int listIndex = r + m_traceRadius;
				int ensembleIndex = n + r;

				TraceData td = m_traceList.get(listIndex);

				// Every slot is cleared before it is filled, so a slot past either end of the
				// ensemble stays zero and is marked invalid.
				for(int s = 0; s < td.Data.length; s++) {
					td.Data[s] = 0.0f;
					td.Hilbert[s] = 0.0f;
				}

				td.Valid = false;

				if (ensembleIndex < 0 || ensembleIndex >= m_numTraces) continue;

				EnsembleTrace trace = m_inputEnsemble.trace(ensembleIndex);

				trace.data().copyToArray(temp);

				System.arraycopy(temp, 0, hilb, 0, m_samplesPerTrace);

				// The copy is passed through fft.rotatePhase with an angle of pi/2 and stored as
				// the slot's Hilbert companion.
				fft.rotatePhase((float)(0.5 * Math.PI), hilb);

				// Samples are written after m_zeroPadSamples of padding, so dip-shifted reads near
				// the trace ends land on zeros rather than outside the array.
				for(int s = 0; s < m_samplesPerTrace; s++) {
					td.Data[m_zeroPadSamples + s] = temp[s];
					td.Hilbert[m_zeroPadSamples + s] = hilb[s];
				}

				td.Valid = true;

				m_maxListIndex = Math.max(m_maxListIndex, listIndex);
				m_minListIndex = Math.min(m_minListIndex, listIndex);
			}

			work1(n);
		}

		// Set only after every trace is processed, so an exception thrown here leaves valid()
		// false.
		m_valid = true;

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}

}

/**
 * Each sample of the centre trace is handled in three stages: correlation against every valid
 * neighbour, a scan of trial dips, then a stack along the chosen dip.
 */
protected void work1(int traceIndex) {

	try {

		TraceData centerTrace = m_traceList.get(m_traceRadius);

		int listIndex;

		CorrelationData cd;


		for(int s = 0; s < m_samplesPerTrace; s++) {
			Dip[traceIndex][s] = 0.0f;
			Amplitude[traceIndex][s] = centerTrace.Data[s + m_zeroPadSamples];

			int numValid = 0;

			for(int r = -m_traceRadius; r <= m_traceRadius; r++) {
				listIndex = r + m_traceRadius;
				cd = m_corrList.get(listIndex);

				TraceData td = m_traceList.get(listIndex);

				cd.Valid = false;

				if (td.Valid == false) continue;

				computeCrossCorr(centerTrace, td, s, cd);

				if (cd.Valid) numValid++;
			}

			// The dip search runs only when at least two correlations are marked valid; otherwise
			// the dip stays 0 and the stack is flat.
			if (numValid >= 2) {

				// series of dip scans

				float maxScan = 0.0f;
				// maxScan starts at 0, so if no trial dip scores above zero the chosen dip stays
				// 0.
				int maxDip = 0;

				for(int dip = -m_maxShift_Samples; dip <= m_maxShift_Samples; dip++) {
					float dipScan = computeDipScan(dip);

					if (dipScan > maxScan) {
						maxScan = dipScan;
						maxDip = dip;
					}

					m_dipScan[dip + m_maxShift_Samples] = dipScan;
				}

				Dip[traceIndex][s] = maxDip;

				// A parabola is fitted through the peak and its two neighbours, and the dip moves
				// to the vertex at -b/(2a). Scores 1, 3, 2 give a = -1.5, b = 0.5 and offset
				// -0.167, so the dip becomes maxDip + 0.167. An edge peak has only one neighbour
				// and keeps its whole-number dip.
				if (maxDip > -m_maxShift_Samples && maxDip < m_maxShift_Samples) {
					double scan_m1 = m_dipScan[maxDip + m_maxShift_Samples - 1];
					double scan_0 = m_dipScan[maxDip + m_maxShift_Samples];
					double scan_p1 = m_dipScan[maxDip + m_maxShift_Samples + 1];

					double a = 0.5 * (scan_p1 + scan_m1) - scan_0;
					double b = 0.5 * (scan_p1 - scan_m1);

					double offset = b / (2.0 * a);

					Dip[traceIndex][s] = (float) maxDip - (float) offset;
				}
			}

			// The scan dip spans the full radius, so dividing by the radius gives the shift per
			// trace; a scan peak of 3 at radius 2 gives 1.5 samples per trace.
			Dip[traceIndex][s] /= (float) m_traceRadius;


			// stack using the dip

			//raw stack

			double count = 1.0e-20;
			double amp = 0.0;
			int bug = 0;

			for(int r = -m_traceRadius; r <= m_traceRadius; r++) {
				listIndex = r + m_traceRadius;

				TraceData td = m_traceList.get(listIndex);

				if (td.Valid) {

					// Neighbour r is read at the centre sample plus dip times r, with linear
					// interpolation between the two samples around that point.
					float sample2 = s + m_zeroPadSamples + Dip[traceIndex][s] * r;
					int low = (int) sample2;
					float w = sample2 - low;

					if (low <= 0 || low >= td.Data.length - 1) {
						bug++;
					}
					else {

						amp += (1.0f - w) * td.Data[low];
						amp += w * td.Data[low+1];

						// count starts at 1e-20 rather than 0, so a sample with no usable
						// neighbours gives 0 instead of dividing by zero.
						count += 1.0;
					}
				}
			}

			Amplitude[traceIndex][s] = (float)(amp / count);

			if (traceIndex == 5) {
				System.out.println(String.format("%d  %f  %f  %f", s, centerTrace.Data[s + m_zeroPadSamples], Dip[traceIndex][s], Amplitude[traceIndex][s]));
			}

		}


	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}



/**
 * For trial dip d, neighbour r contributes its correlation at lag d * r / radius, interpolated
 * linearly. Lag zero sits at index m_maxShift_Samples.
 */
protected float computeDipScan(int d) {
	try {
		float sum = 0.0f;

		for(int r = -m_traceRadius; r <= m_traceRadius; r++) {
			int listIndex = r + m_traceRadius;

			CorrelationData cd = m_corrList.get(listIndex);
			if (cd.Valid == false) continue;

			float shift = (float) d * ((float) r) / ((float) m_traceRadius);
			float sample = shift + m_maxShift_Samples;
			int s1 = (int) sample;
			float w = sample - s1;

			if (s1 >= 0)
				sum += (1.0f - w) * cd.Correlation[s1];

			if (s1 + 1 < cd.Correlation.length)
				sum += w * cd.Correlation[s1+1];
		}

		return sum;
	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
		return 0.0f;
	}
}


protected void computeCrossCorr(TraceData centerTrace, int sample, CorrelationData cd) {

	try {

		for(int shift = -m_maxShift_Samples; shift <= m_maxShift_Samples; shift++) {

			double sumN = 0.0;
			double sumNN = 0.0;
			double sumH = 0.0;
			double sumHH = 0.0;

			for(int r = m_traceRadius; r <= m_traceRadius; r++) {

			}


			for(int w = -m_correlationWindow_Half; w <= m_correlationWindow_Half; w++) {
				int centerIndex = m_zeroPadSamples + sample + w;
				int i = centerIndex + shift;


			}

		}

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}

protected void computeCrossCorr(TraceData centerTrace, TraceData td, int sample, CorrelationData cd) {
	try {

		double sumN = 0.0;
		double sumNN = 0.0;
		double sumH = 0.0;
		double sumHH = 0.0;

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}



/**
 * Returns false for ensembles with fewer than 3 traces. Sample count, interval and start time are
 * taken from trace 0 only. With a 4 ms interval, a 12 ms max shift and radius 2, the shift range
 * is 3 * 2 = 6 samples. A 40 ms window rounds to 10 samples and is raised to 12, which gives a
 * half-width of 6 and an odd width of 13. Padding is then 50 + 26 + 6 = 82, so a 200-sample trace
 * is stored in 364 samples.
 */
protected boolean prep() {

	try {
		m_valid = false;

		if (m_inputEnsemble.traceCount() < 3) return false;

		EnsembleTrace trace = m_inputEnsemble.trace(0);
		FloatArrayWrapper w = trace.data();

		m_numTraces = m_inputEnsemble.traceCount();

		m_samplesPerTrace = w.length();
		m_sampleInterval = w.getSampleInterval();
		m_time0 = w.getFirstSampleCoord_WithShifts();

		// Adding 0.5 before the int cast rounds the shift to the nearest sample; the result is
		// then scaled by the radius and clamped to 2..1000.
		m_maxShift_Samples = (int)(0.5f + m_maxShift / m_sampleInterval);
		m_maxShift_Samples *= m_traceRadius;
		m_maxShift_Samples = Math.max(m_maxShift_Samples, 2);
		m_maxShift_Samples = Math.min(m_maxShift_Samples, 1000);

		m_dipScan = new float[1 + 2 * m_maxShift_Samples];

		m_correlationWindow_Samples = (int)(0.5f + m_correlationWindow / m_sampleInterval);
		m_correlationWindow_Samples = Math.max(m_correlationWindow_Samples, 12);
		m_correlationWindow_Samples = Math.min(m_correlationWindow_Samples, 200);

		m_correlationWindow_Half = m_correlationWindow_Samples / 2;
		m_correlationWindow_Samples = 1 + 2 * m_correlationWindow_Half;

		m_zeroPadSamples = 50 + 2 * m_correlationWindow_Samples + m_maxShift_Samples;
		m_dataLength = m_samplesPerTrace + 2 * m_zeroPadSamples;

		Amplitude = new float[m_numTraces][m_samplesPerTrace];
		Dip = new float[m_numTraces][m_samplesPerTrace];

		m_traceList.clear();

		for(int n = -m_traceRadius; n <= m_traceRadius; n++) {

			TraceData cd = new TraceData();
			cd.Data = new float[m_dataLength];
			cd.Hilbert = new float[m_dataLength];

			m_traceList.add(cd);
		}

		m_corrList.clear();

		for(int n = -m_traceRadius; n <= m_traceRadius; n++) {

			CorrelationData cd = new CorrelationData();
			cd.Correlation = new float[1 + 2 * m_maxShift_Samples];

			m_corrList.add(cd);
		}


		return true;
	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
		return false;
	}


}

}
