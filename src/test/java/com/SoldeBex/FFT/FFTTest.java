/*
 * Tests the 2D FFT wrapper by filling columns, transforming, filtering and inverting. A trace
 * pattern whose energy sits at a high trace wavenumber must come back near zero after a low-pass
 * cut. The short-window analysis test checks that its first run with a taper leaves nonzero
 * amplitudes.
 */
package com.SoldeBex.FFT;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The 2D transform used by the FFT2D filter worker, and the short-window spectra. */
class FFTTest {

	/**
	 * Traces alternating in sign, the same at every time (125 samples by 24 traces, as the FFT2D
	 * worker builds it): all energy lies on row 0 at a high trace wavenumber, which a low-pass cut
	 * removes.
	 */
	@Test
	void lowPassFilterRemovesHighWavenumbersOnTheZeroFrequencyRow() throws Exception {
		FFT_2D_Wrapper fft = new FFT_2D_Wrapper();
		fft.setExternalDimensions(125, 24);
		for (int t = 0; t < 24; t++)
			fft.insertColumn_Double(t, filled(125, t % 2 == 0 ? 1 : -1));
		fft.forward();
		fft.filter(0.2, 0.2);
		fft.inverse();
		double[] col = new double[125];
		fft.getColumn_Double(10, col);
		// Column 10, sample 60 must be within 0.1 of zero after the cut.
		assertEquals(0.0, col[60], 0.1);
	}

	/** The first call with the default 8 ms taper and a 10-sample window still tapers, not zeroes. */
	@Test
	void firstShortWindowAnalysisBuildsItsTaper() throws Exception {
		FFT_ShortWindowAnalysis a = new FFT_ShortWindowAnalysis();
		float[] trace = new float[64];
		for (int s = 0; s < trace.length; s++)
			trace[s] = (float) Math.sin(0.4 * s);
		a.insertTraceData(trace, 0, 4);
		a.computeResampledTrace();
		// A 10-sample window with the default 8 ms taper, the case the test's own comment names.
		a.computeAllData(10, 8, true);
		assertEquals(10, a.numWindowSamples());
		assertTrue(a.maxAmplitude() > 0.1f, "every window was zeroed: " + a.maxAmplitude());
	}

	/**
	 * Returns an array of n copies of v, one column's worth of samples.
	 */
	private static double[] filled(int n, double v) {
		double[] d = new double[n];
		java.util.Arrays.fill(d, v);
		return d;
	}
}
