package com.BrasaLin.Velocity;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Stack.VelocityLocationCollection;

/**
 * Given the time & offset of an ensemble trace sample, move it into
 * a stack of moved-out samples.
 * 
 */
public class VelocityMoveoutLookup
{
	protected float   []m_vel;
	protected int       m_count;
	protected double    m_x;
	protected double    m_y;
	protected float     m_digi;
	protected float     m_t0;
	protected double    m_maxOffset;
	protected double    m_minOffset;
	protected int       m_numOffsets;
	protected float     m_muteStretch;
	
	protected int     [] m_muteIndex;
	protected short  [][]m_lowerIndex;
	protected float  [][]m_lowerWeight;
	
	/**
	 * Precomputes, for numOffsets evenly spaced offsets, a moveout index, weight and mute start
	 * for each sample. At least 2 offsets are needed, because with 1 the spacing divides by zero.
	 */
	public VelocityMoveoutLookup(double x, double y, VelocityLocationCollection vlc,
						 float  t0, float digi, int count,
						 double minOffset, double maxOffset, int numOffsets, float muteStretch)
		throws Exception
	{
		try {
			// Save copies of all original parameters.
			m_t0 = t0;
			m_digi = digi;
			m_x = x;
			m_y = y;
			m_count = count;
			m_muteStretch = muteStretch;
			m_minOffset = minOffset;
			m_maxOffset = maxOffset;
			m_numOffsets = numOffsets;

			// Tell the velocity location collection the resampling
			// parameters.  Then interpolate the resulting velocity values at the
			// supplied location at those resampled points.
			vlc.setRequestedInterp(t0, digi, count);
			m_vel = vlc.getVelocity(x, y);
			
			// Allocate two [offset][sample] arrays.  These keep move out indexes and weights.
			m_lowerIndex = new short[m_numOffsets][count];
			m_lowerWeight = new float[m_numOffsets][count];
			m_muteIndex = new int [m_numOffsets];

			// Pre-compute move out index/weight pairs for each sample of each offset.
			float muteFactor = 1.0f + 0.01f * m_muteStretch;
			for(int n=0; n<m_numOffsets; n++) {		
				m_muteIndex[n] = -999;
				
				// Minimum 0, maximum 3000 and 4 offsets give 0, 1000, 2000 and 3000.
				double offset = m_minOffset + n * (m_maxOffset - m_minOffset)/(m_numOffsets-1);
				for(int s=0; s<count; s++) {
					double time0 = (double)t0 + s*(double)digi;
					double v = (double)m_vel[s];
					// time0 is in msec and velocity is per second, so 1e6 converts offset^2/v^2 to
					// msec^2. Offset 1000, v 2000 and time0 1000 give fac 250000 and timeNMO of
					// about 1118.03.
					double fac = (1e6 * offset * offset) / (v*v); 
					double timeNMO = Math.sqrt(time0*time0 + fac + 1.0e-6);
					
					// Lower sample index and its linear interpolation weight.
					double outputIndex = (timeNMO - m_t0) / m_digi;
					// There is no upper clamp here; stack() skips indexes at or past count.
					m_lowerIndex[n][s] = (short)((int)(outputIndex));
					m_lowerIndex[n][s] = (short)Math.max(m_lowerIndex[n][s], 0);
					
					// This weight belongs to the lower sample, and the next sample gets 1 -
					// weight. With t0 0 and digi 4, 1118.03 maps to 279.51, giving index 279 and
					// weight about 0.49.
					m_lowerWeight[n][s] = 1.0f - ((float)(outputIndex) - m_lowerIndex[n][s]);
					m_lowerWeight[n][s] = Math.max(m_lowerWeight[n][s], 0.0f);
					
					// The mute starts at the first sample whose moveout stretch is small enough.
					double ratio = ((timeNMO) / (0.001f + time0));
					if(ratio < muteFactor) {
						if(m_muteIndex[n] < 0) m_muteIndex[n] = s;
					}
				}
				// If no sample passes the stretch test, -999 clamps to 0 and nothing is muted.
				m_muteIndex[n] = Math.max(m_muteIndex[n], 0);
				m_muteIndex[n] = Math.min(m_muteIndex[n], count - 1);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}	
	}

	/**
	 * Stack the supplied input into the [sample] values.
	 * 
	 * @param stack, moved-out samples are added into this array.
	 * @param input, the trace samples.
	 * @param weight
	 * @param offset, the trace offset.
	 * @throws Exception
	 */
	public void stack(float [] stack, float [] input, float [] weight, double offset)
		throws Exception
	{
		try {
			
			// Interpolate choice of offset moveout index / weight arrays.
			double offsetIndex = ((m_numOffsets - 1) * (offset - m_minOffset)) / (m_maxOffset - m_minOffset);
			
			// This is really nearest neighbor.  
			int nearestIndex = (int)(.5 + offsetIndex);
			
			// Just in case.
			nearestIndex = Math.max(0, nearestIndex);
			// Offsets outside [min,max] use the nearest end table. With 0..3000 in 4 steps, an
			// offset of 1600 maps to 1.6, which picks the 2000 table.
			nearestIndex = Math.min(m_numOffsets-1, nearestIndex);
			
	 		short [] lowerIndex = m_lowerIndex[nearestIndex];
	 		float [] lowerWeight = m_lowerWeight[nearestIndex];
			
			// First few times are always zero for every trace.
			int muteIndex = m_muteIndex[nearestIndex];
			
			// Stack the indicated number of samples up, taking the mute into account.
	 		for(int s=muteIndex; s<m_count; s++) {
	 			
	 			// Input sum into outputs.
	 			int inputIndex = lowerIndex[s];
	 			// Interpolation taps at or beyond the input length are skipped.
	 			if(inputIndex < m_count) {
	 				float w = lowerWeight[s];
	 				stack[s] += input[inputIndex] * lowerWeight[s];
	 			}
	 			inputIndex++;
	 			if(inputIndex < m_count) {
		 			// The upper neighbour gets the remainder of the lower sample's weight.
		 			float w = (1.0f - lowerWeight[s]);
		 			stack[s] += input[inputIndex] * w;
	 			}
	 		}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}	
	}
}
