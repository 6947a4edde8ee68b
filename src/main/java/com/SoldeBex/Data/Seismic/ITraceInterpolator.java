/*
 * Input arrives either as an EnsembleTrace or as an array with its inputTime0 and inputDigi.
 * Output is read either one time at a time, which may throw, or into a whole array given
 * outputTime0 and outputDigi.
 */
package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Ensemble.EnsembleTrace;

/**
 * Interpolates one input trace at arbitrary times. prepareInput sets the trace, interpolate
 * reads it.
 */
public interface ITraceInterpolator
{
	public float inputTime0();
	public float inputDigi();
	public void copyToOther(ITraceInterpolator Other) throws Exception;
	public void prepareInput(EnsembleTrace inputTrace);
	public void prepareInput(float[] Input, float inputTime0, float inputDigi);
	public float interpolate(float inputTime) throws Exception;
	public void interpolate(float[] output, float outputTime0, float outputDigi);
}
