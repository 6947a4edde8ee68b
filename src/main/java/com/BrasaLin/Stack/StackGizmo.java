/*
 * Corrects the seismic traces of an ensemble to zero-offset time along the hyperbola sqrt(t0*t0 +
 * (1000*offset/v)^2), zeroes samples inside a stretch mute, and averages the corrected traces into
 * one trace. The nested Trace wraps one input trace in a cubic interpolator, together with its
 * offset, so that any moveout time can be sampled. StackGizmo keeps a growing pool of these:
 * insertEnsemble fills it, and applyMoveout reuses slot 0. stack calls applyMoveout first, which
 * rewrites each trace's samples and writes MuteTime and MaxTime headers, then reads those headers
 * back to pick the samples that enter the sum. Errors go to ExceptionMonitor; some methods rethrow
 * them and others swallow them.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/**
 * Applies a moveout to a group of seismic traces and stacks the result to a single trace.
 */

public class StackGizmo
{
	/**
	 * One input trace loaded into a cubic interpolator, plus its offset. setInputTrace and
	 * setOffset must be called before any moveout or sampling method.
	 */
	public static class Trace
	{
		protected CubicTraceInterpolator m_cubicTraceInterpolator = new CubicTraceInterpolator();
		protected float m_time0 = 0.0f; 
		protected float m_inputDigi = 4.0f;
		protected double m_offset = 0.0;
		public boolean InUse = false;
		public double MaxInputTraceTime;
		/**
		 * Set only by callers, never by this class.
		 */
		public double MaxZeroOffsetTime;  //maximum time that we can get on the zero offset trace. This value cannot exceed max input trace time
		public float[] MoveoutTime;
		public float[] MoveoutValue;
		public double StretchMuteTime0;
		public double StretchMuteMoveoutTime;
		//
		public void computeStretchMuteTime0_ConstantVel(double vel, double mutePercent) //mute percent specified in percent (not as a decimal)
		throws Exception
		{
			try
			{
				// The stretch mute sits where moveout time over zero-offset time equals s. Solving
				// sqrt(t0^2 + a^2) = s*t0, with a = 1000*offset/vel, gives t0 = a/sqrt(s^2-1).
				// Example: mutePercent 30, offset 1000, vel 2000 gives s = 1.3, fac ≈ 0.8307,
				// StretchMuteTime0 ≈ 601.9 and StretchMuteMoveoutTime ≈ 782.5, which is 1.3 times
				// 601.9. With mutePercent 0, fac is 0 and the double division yields infinity.
				double s = (1 + 0.01*mutePercent);
				double fac = Math.sqrt(s*s - 1);
				
				this.StretchMuteTime0 = 1000.0*m_offset/(vel*fac);
				
				//TNMO
				double temp = 1e6*(m_offset*m_offset)/(vel*vel);
				this.StretchMuteMoveoutTime = Math.sqrt(this.StretchMuteTime0*this.StretchMuteTime0 + temp);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				throw ex;
			}
		}
		/**
		 * Reallocates each array only when it is null or of a different length, so a reused array
		 * keeps its old contents. This must run before prepMoveout_ConstantVel, which loops over
		 * MoveoutTime.length and writes MoveoutValue.
		 */
		public void prepMoveoutArrays(int numTimes)
		throws Exception
		{
			try
			{
				if (MoveoutTime == null)
				{
					MoveoutTime = new float[numTimes];
				}
				if (MoveoutTime.length != numTimes)
				{
					MoveoutTime = new float[numTimes];
				}
				if (MoveoutValue == null)
				{
					MoveoutValue = new float[numTimes];
				}
				if (MoveoutValue.length != numTimes)
				{
					MoveoutValue = new float[numTimes];
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				throw ex;
			}
		}
		public void prepMoveout_ConstantVel(double time0, double digi, double vel)
		throws Exception
		{
			try
			{
				// fac is the squared moveout term (1000*offset/vel)^2. With offset 1000 and vel
				// 2000 it is 250000, so output sample n = 0 at time0 = 0 reads the input at time
				// 500.
				double fac = 1e6*(m_offset*m_offset)/(vel*vel);
				
				for (int n=0; n<MoveoutTime.length; n++) 
				{
					double t0 = time0 + digi*n;
					double moveoutTime = Math.sqrt(t0*t0 + fac);
					
					MoveoutValue[n] = getValueAtTime((float)moveoutTime);
					MoveoutTime[n] = (float)moveoutTime;
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				throw ex;
			}
		}
		public double offset() 
		{
			return m_offset;
		}
		public void setOffset(double offset)
		{
			m_offset = offset;
		}
		public float getValueAtTime(float time)
		throws Exception
		{
			try
			{
				// Times at or past the last input sample read as 0 and never reach the
				// interpolator, so samples whose moveout runs off the end of the trace become
				// silent.
				if (time >= MaxInputTraceTime)
				{
					return 0;
				}
				
				return m_cubicTraceInterpolator.interpolate(time);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				throw ex;
			}
		}
		public void setInputTrace(float[] data, float t0, float digi)
		throws Exception
		{
			try
			{
				m_time0 = t0;
				// Only the interpolator sees the clamped interval. MaxInputTraceTime uses the
				// interval as given.
				m_inputDigi = Math.max(digi, 0.1f);
				// Time of the last input sample. For example, t0 = 0, digi = 4 and 1001 samples
				// give 4000.
				MaxInputTraceTime = t0 + digi*(data.length-1);
				m_cubicTraceInterpolator.prepareInput(data, m_time0, m_inputDigi);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				throw ex;
			}
		}
	}
	//
	protected ArrayList<Trace> m_list;
	/**
	 * Count of pool slots, from 0 upward, that the last insertEnsemble filled. Slots past it may
	 * hold stale traces.
	 */
	protected int m_numValidTraces;
	/**
	 * Scratch buffer shared by all methods. It is reallocated whenever a trace's sample count
	 * differs from its length.
	 */
	protected float[] m_tempData;
	//
	public StackGizmo()
	{
		m_list = new ArrayList<Trace>(); 
		m_numValidTraces = 0;
		m_tempData = new float[10];
	}
	public int getNumValidTraces()
	{
		return m_numValidTraces;
	}
	/**
	 * Mutates the ensemble through applyMoveout before stacking, so the traces are left
	 * moveout-corrected. The result has one sample per velocity entry, on the grid t0 + k*digi. It
	 * returns null if an exception is caught.
	 */
	public float[] stack(Ensemble ensemble, float[] velocity, float t0, float digi, 
						 double mute, double minOff, double maxOff) 
	{
		try
		{
			applyMoveout(ensemble, velocity, t0, digi, mute);

			float[] sum = new float[velocity.length];
			float[] count = new float[velocity.length];
			float[] outputData = new float[velocity.length]; //holding
			
			
			for (int k=0; k<velocity.length; k++)
			{
				sum[k] = 0.0f;
				// A tiny starting fold keeps the later division finite when no trace contributes
				// to a sample.
				count[k] = 1e-40f;
			}
			//
			if (ensemble.traceCount() < 1) return sum;
			//
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			int indexOff = dict.getEntryIndex("Trace", "Offset");
			int indexMute = dict.getEntryIndex("Trace", "MuteTime");
			int indexMaxTime = dict.getEntryIndex("Trace", "MaxTime");
			
			
			float maxCount = 1e-40f;
			//
			//collect traces. Straight accumulation
			//TODO - use KilledTrace flag
			for (int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				Column_Abstract header = trace.header();
				double offset = header.getFloat(indexOff);
				float muteTime = header.getFloat(indexMute);
				float maxTime = header.getFloat(indexMaxTime);
				//
				if (offset>=minOff && offset<=maxOff)
				{
					// After applyMoveout every trace holds velocity.length samples, so this copy
					// fills outputData exactly.
					trace.data().copyToArray(outputData);
					//
					//collect trace data
					float time = t0;
					for (int k=0; k<velocity.length; k++)
					{
						// Both bounds are strict. The first unmuted sample (time equal to
						// MuteTime) is left out, and so is the sample at MaxTime, which is the
						// last output sample when no limit was found.
						if (time>muteTime && time<maxTime)
						{
							sum[k] += outputData[k];
							count[k]++;
						}
						time += digi;
					}
				}
			}
			
			// Smooths the fold with a running mean over up to 11 samples, k-5 to k+5, clipped at
			// the ends. k = 0 averages count[0..5] with numWin = 6. The result reuses outputData,
			// which is no longer needed.
			for (int k=0; k<velocity.length; k++)
			{
				outputData[k] = 0.0f;
				int numWin = 0;
				
				for (int s=k-5; s<=k+5; s++) 
				{
					if (s>=0 && s<count.length)
					{
						outputData[k] += count[s];
						numWin++;
					}
				}
				outputData[k] /= numWin;
			}
			
			for (int k=0; k<velocity.length; k++)
			{
				// Dividing by the smoothed fold rather than the raw fold avoids sample-to-sample
				// jumps in amplitude where the mute or end limit changes how many traces
				// contribute.
				sum[k] /= outputData[k];
			}
			
			return sum;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	/**
	 * Overwrites each trace with velocity.length moveout-corrected samples on the grid t0 +
	 * k*digi. It records the first unmuted time (MuteTime) and the first time whose moveout
	 * reaches past the input (MaxTime). Exceptions are logged and stop processing at the failing
	 * trace.
	 */
	public void applyMoveout(Ensemble ensemble, float[] velocity, float t0, float digi, double mute)
	{
		try
		{
			if (ensemble.traceCount() < 1) return;
			//
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			int indexOffset =  dict.getEntryIndex("Trace", "Offset");
			// These header slots are written for every trace below, and stack reads them back.
			int indexMute = dict.addEntry("Trace", "MuteTime", DataType.Double);
			int indexMaxTime = dict.addEntry("Trace", "MaxTime", DataType.Double);
			//
			Trace gizmoTrace = getTrace(0);
			//don't allow zero mute value
			mute = Math.max(mute, 1.0);
			double s = (1 + 0.01*mute);
			// With the minimum mute of 1 percent, s = 1.01 and fac ≈ 0.1418, so the mute time is
			// about 7.05 times offset/v*1000.
			double fac = Math.sqrt(s*s - 1);
			//
			float[] outputData = new float[velocity.length];
			for (int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				Column_Abstract header = trace.header();
				double offset = header.getDouble(indexOffset);
				//
				FloatArrayWrapper data = trace.data();
				if (m_tempData.length != data.length()) m_tempData = new float[data.length()];
				data.copyToArray(m_tempData);
				//setInputTrace will make a copy of the input data
				gizmoTrace.setInputTrace(m_tempData, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
				gizmoTrace.setOffset(offset);
				//
				float muteStart = -9999.0f;
				boolean muteSet = false;
				boolean maxSet = false;
				// Defaults to the last output time, for traces whose moveout never runs off the
				// input.
				float maxTime = t0+digi*(velocity.length-1);
				//
				for (int k=0; k<velocity.length; k++)
				{
					float time0 = t0 + k*digi;
					float v = velocity[k];
					//
					//stretch mute
					double muteTime = 1000.0*offset/(v*fac);
					// Samples at or before the stretch-mute time are zeroed instead of
					// interpolated.
					if (time0>muteTime)
					{
						if (!muteSet)
						{
							muteSet = true;
							muteStart = time0;
						}
						//
						float temp1 = 1000.0f*(float)offset/v;
						float tnmo = (float)Math.sqrt(time0*time0 + temp1*temp1);
						if (tnmo >= gizmoTrace.MaxInputTraceTime && !maxSet)
						{
							maxSet = true;
							maxTime = time0;
						}
						outputData[k] = gizmoTrace.getValueAtTime(tnmo);
					}
					else
					{
						outputData[k] = 0.0f;
					}
				}
				//
				header.putFloat(indexMute, muteStart);
				header.putFloat(indexMaxTime, maxTime);
				//
				data.setFirstSampleCoord(0);
				data.setSampleInterval(digi);
				data.insertArray(outputData, outputData.length);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Applies moveout using the velocities of the velocity field at each trace's CDP location.
	 */
	public void applyMoveout(Ensemble ensemble, VelocityLocationCollection velField, float t0, double mute)
	{
		try
		{
			if (ensemble.traceCount() < 1) return;
			//
			//samples per trace and sample interval may change from one gather to the next, so we need to question
			//the ensemble here
			int numSamp = ensemble.trace(0).data().length();
			float digi = ensemble.trace(0).data().getSampleInterval();
			// This sets shared state on velField that later getVelocity calls depend on.
			velField.setRequestedInterp(0, digi, numSamp);
			//
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			int indexX = dict.getEntryIndex("Trace", "CdpX");
			int indexY = dict.getEntryIndex("Trace", "CdpY");
			int indexOffset =  dict.getEntryIndex("Trace", "Offset");
			int indexMute = dict.addEntry("Trace", "MuteTime", DataType.Double);
			int indexMaxTime = dict.addEntry("Trace", "MaxTime", DataType.Double);
			//
			Trace gizmoTrace = getTrace(0);
			//don't allow zero mute value
			mute = Math.max(mute, 1.0);
			double s = (1 + 0.01*mute);
			double fac = Math.sqrt(s*s - 1);
			//
			float[] outputData = new float[numSamp];
			for (int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				Column_Abstract header = trace.header();
				double offset = header.getDouble(indexOffset);
				double x = header.getDouble(indexX);
				double y = header.getDouble(indexY);
				//
				//IMPORTANT: performance for this next call MUST be addressed for real usage
				float[] velocity = velField.getVelocity(x, y);	
				//
				FloatArrayWrapper data = trace.data();
				if (m_tempData.length != data.length()) m_tempData = new float[data.length()];
				data.copyToArray(m_tempData);
				//setInputTrace will make a copy of the input data
				gizmoTrace.setInputTrace(m_tempData, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
				gizmoTrace.setOffset(offset);
				//
				float muteStart = -9999.0f;
				boolean muteSet = false;
				boolean maxSet = false;
				// maxTime, the loop and the output use velocity.length, while outputData was sized
				// from numSamp.
				float maxTime = t0+digi*(velocity.length-1);
				//
				for (int k=0; k<velocity.length; k++)
				{
					float time0 = t0 + k*digi;
					float v = velocity[k];
					//
					//stretch mute
					double muteTime = 1000.0*offset/(v*fac);
					if (time0>muteTime)
					{
						if (!muteSet)
						{
							muteSet = true;
							muteStart = time0;
						}
						//
						float temp1 = 1000.0f*(float)offset/v;
						float tnmo = (float)Math.sqrt(time0*time0 + temp1*temp1);
						if (tnmo >= gizmoTrace.MaxInputTraceTime && !maxSet)
						{
							maxSet = true;
							maxTime = time0;
						}
						outputData[k] = gizmoTrace.getValueAtTime(tnmo);
					}
					else
					{
						outputData[k] = 0.0f;
					}
				}
				//
				header.putFloat(indexMute, muteStart);
				header.putFloat(indexMaxTime, maxTime);
				//
				data.setFirstSampleCoord(0);
				data.setSampleInterval(digi);
				data.insertArray(outputData, outputData.length);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Loads every trace that is not killed and that has data into pool slots 0, 1, …, in ensemble
	 * order, and returns how many were loaded.
	 */
	public int insertEnsemble(Ensemble ensemble, boolean ignoreKilled)
	throws Exception
	{
		try
		{
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			// -999 disables a check. That happens when ignoreKilled is true, or when
			// getEntryIndex_ReturnInvalid gives a negative index because the flag is absent.
			int indexShotKilled = -999;
			int indexRecKilled = -999;
			int indexTraceKilled = -999;
			int indexOffset =  dict.getEntryIndex_ReturnInvalid("Trace", "Offset");
			if (!ignoreKilled)
			{
				 indexShotKilled =  dict.getEntryIndex_ReturnInvalid("Shot", "Killed");
				 indexRecKilled =  dict.getEntryIndex_ReturnInvalid("Receiver", "Killed");
				 indexTraceKilled =  dict.getEntryIndex_ReturnInvalid("Trace", "Killed");
			}
			//
			m_numValidTraces = 0;
			for (int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				Column_Abstract header = trace.header();
				boolean ok = true;
				//
				//ignore killed
				if (indexShotKilled>=0)
				{
					ok = ok && !header.getBool(indexShotKilled);
				}
				if (indexRecKilled>=0)
				{
					ok = ok && !header.getBool(indexRecKilled);
				}
				if (indexTraceKilled>=0)
				{
					ok = ok && !header.getBool(indexTraceKilled);
				}
				ok = ok && trace.hasData();
				//
				if (ok)
				{
					FloatArrayWrapper data = trace.data();
					if (m_tempData.length != data.length()) m_tempData = new float[data.length()];
					data.copyToArray(m_tempData);
					//copies the trace data
					Trace gizmoTrace = getTrace(m_numValidTraces);
					gizmoTrace.setInputTrace(m_tempData, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());
					gizmoTrace.setOffset(header.getDouble(indexOffset));
					//
					m_numValidTraces++;
				}
			}
			//
			return m_numValidTraces;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	/**
	 * Empties the pool but leaves m_numValidTraces unchanged.
	 */
	public void clear()
	{
		try
		{
			m_list.clear();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Grows the pool with new Trace objects until index exists, so any index of 0 or more is
	 * valid. A negative index makes ArrayList.get throw, and the exception is logged and rethrown.
	 */
	public Trace getTrace(int index)
	throws Exception
	{
		try
		{
			while (m_list.size()<=index)
			{
				m_list.add(new Trace());
			}
			
			return m_list.get(index);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
}
