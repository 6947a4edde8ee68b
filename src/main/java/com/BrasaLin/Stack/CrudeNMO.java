/*
 * Resamples one input trace onto a fixed output time grid with constant-velocity hyperbolic
 * moveout, and zeroes early samples inside a stretch mute. Call prepare first to size the grid,
 * then applyConstantMoveout for each trace, and read the result through outputArray, outputTime0
 * and outputDigi.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;

public class CrudeNMO {

protected float[] m_output;
protected float m_outputTime0;
protected float m_outputDigi;

public double StretchMuteTime0;
public double StretchMuteMoveoutTime;

public float outputDigi() {return m_outputDigi;}

public float outputTime0() {return m_outputTime0;}

public float[] outputArray() {return m_output;}

public CrudeNMO() {
}

/**
 * Lengths below 10 are raised to 10 and intervals below 0.1 to 0.1, and each call allocates a new
 * output array.
 */
public void prepare(int length, float t0, float digi) throws Exception {

	try {
		length = Math.max(10, length);

		m_output = new float[length];
		m_outputTime0 = t0;
		m_outputDigi = Math.max(0.1f, digi);
	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
		throw ex;
	}

}

public void applyConstantMoveout(float vel, float[] input, float inputTime0, float inputDigi, float offset, float mutePercent) throws Exception {

	try {
		// The mute time is the t0 where moveout time divided by t0 equals s; mutePercent 25 gives
		// s 1.25 and fac 0.75, and offset 1500 with vel 2000 gives StretchMuteTime0 1000 and
		// StretchMuteMoveoutTime 1250.
		double s = 1.0 + 0.01 * mutePercent;
		double fac = Math.sqrt(s * s - 1.0);

		StretchMuteTime0 = 1000.0 * offset / (vel * fac);

		double temp = 1000000.0 * (offset * offset) / (vel * vel);
		StretchMuteMoveoutTime = Math.sqrt(StretchMuteTime0 * StretchMuteTime0 + temp) ;

		double inverseInputDigi = 1.0 / inputDigi;
		int inputLength = input.length;
		// The last index whose right neighbour exists, so reading input[inputIndex + 1] stays in
		// bounds.
		int inputMaxIndex = inputLength - 2;

		float t0 = m_outputTime0;

		for(int n = 0; n < m_output.length; n++, t0 += m_outputDigi) {
			m_output[n] = 0.0f;

			// Every output sample is zeroed first, so muted or out-of-range samples are left at
			// zero.
			double moveoutTime = Math.sqrt(t0 * t0 + temp);
			if (moveoutTime < StretchMuteMoveoutTime)
				continue;

			double inputTraceSample = (moveoutTime - inputTime0) * inverseInputDigi;
			int inputIndex = (int)inputTraceSample;

			if (inputIndex < 0 || inputIndex > inputMaxIndex)
				continue;

			double frac =  inputTraceSample - inputIndex;
			double v = (1.0 - frac) * input[inputIndex] + frac * input[inputIndex +1];

			m_output[n] = (float)v;
		}




	}
	catch(Exception ex) {
		ExceptionMonitor.add(ex);
		throw ex;
	}

}




}
