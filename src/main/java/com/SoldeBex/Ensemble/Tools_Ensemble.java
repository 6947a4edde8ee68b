/*
 * Static helpers that read, derive and write per-trace header values and sample data for ensembles
 * of shot/receiver traces. Nearly every method first turns a (table, column) name into a header
 * index through the ensemble's dictionary, then loops over the traces to read or write that slot
 * or to change the trace's sample array. computeAzimuthAndOffset produces the Offset, Azimuth and
 * midpoint entries; the moveout and maximum-offset methods call it first when Offset is missing.
 * The Killed, flag and polarity entries written here are read back by other methods, so those
 * methods depend on the order they are called in. computeDCBias and computeNoiseLevel are instance
 * methods because they share a scratch buffer held by the instance that singleton() returns.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Map.HashMap_Long;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Ensemble helpers that read and write per-trace header entries by (table, column) name through
 * the ensemble dictionary. Most methods log failures to ExceptionMonitor and return a default.
 * Declaring throws Exception does not mean a method rethrows; only those that rethrow in their
 * catch block do.
 */
public class Tools_Ensemble {
	/**
	 * Noise estimator used by computeNoiseLevel; it receives the copied samples in m_tempArray and
	 * a window length in samples.
	 */
	protected ArrayRenormalization  m_renorm        = new ArrayRenormalization();
	/**
	 * Scratch sample buffer for computeDCBias and computeNoiseLevel, reallocated to each new trace
	 * length. It is instance state, so those two methods are called through an instance such as
	 * singleton().
	 */
	protected float[]               m_tempArray     = new float[100];
	protected HashMap_Integer    m_hashMap	    = new HashMap_Integer(); 
	
	/**
	 * Lazily filled by singleton(); afterwards every caller shares one instance and so one
	 * m_tempArray.
	 */
	protected static Tools_Ensemble m_singleton     = null;
	
	//-------------------------------------------------------------
	//
	//
	//     singleton() 
	//
	//
	//-------------------------------------------------------------
	public static Tools_Ensemble singleton()
	{
		// Creates the instance on the first call and returns the same object on later calls; null
		// comes back only if construction throws.
		try
		{
			if(m_singleton == null)
			{
				m_singleton = new Tools_Ensemble();
			}
			
			return m_singleton;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			return null;
		}
	}
	
	//---------------------------------------------------------------------------------------
	//
	// clearFlagTracesForInputEnsemble() - Resets the Flagged For Input Ensemble flags in ensemble traces to true
	//
	//---------------------------------------------------------------------------------------
	public static void clearFlagTracesForInputEnsemble(Ensemble ensemble)
	{ 
		try
		{
		  // Sets every flag to true. flagTracesForInputEnsemble can only turn flags off, so
		  // calling this first starts a new round of range filters from all traces selected.
		  for (int n=0; n < ensemble.traceCount(); n++) 
		  {
			  EnsembleTrace trace = ensemble.trace(n);
			  
			  trace.FlaggedForInputEnsemble = true;
		  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//---------------------------------------------------------------------------------------
	//
	// flagTracesForInputEnsemble() - Sets the Flagged For Input Ensemble flags in ensemble traces
	//
	//---------------------------------------------------------------------------------------
	public static void flagTracesForInputEnsemble(Ensemble ensemble, String table, String column, double min, double max)
	{ 
		try
		{
			// A missing column leaves every flag as it was rather than clearing them.
			if(ensemble.dictionary().containsEntry(table, column) == false) return;
			
			int index = ensemble.dictionary().getEntryIndex(table, column);
			
			for (int n=0; n < ensemble.traceCount(); n++) 
			{
				EnsembleTrace trace = ensemble.trace(n);
			  
				double v = trace.header().getDouble(index);
				
				// The flag is ANDed with an inclusive range test, so successive calls narrow the
				// selection. For example, a trace with v = 5 stays flagged for [0, 10] and is then
				// cleared by a later call with [6, 9]; no call here sets it back to true.
				trace.FlaggedForInputEnsemble = trace.FlaggedForInputEnsemble && (v >= min && v <= max);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

    //=======================================================================//
    //=======================================================================//
	//
	//    prepTempAxisValue()
	//
	//    Numbers 0 to 1000 for Display
	//
    //=======================================================================//
    //=======================================================================//
	public static void prepTempAxisValue(Ensemble ensemble)
	{ 
		try
		{  
			// The entry is registered before the empty check, so an ensemble with no traces still
			// gains the column.
			int index = ensemble.dictionary().addEntry("Trace", "TempAxisValue", DataType.Double);
			
			if(ensemble.traceCount() < 1) return;
 
			// Spreads the traces over the range 0 to 1000 in equal steps. With 4 traces the scalar
			// is 250, so the values are 0, 250, 500 and 750; the last trace never reaches 1000.
			double scalar = 1000.0 / (double)(ensemble.traceCount());
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				double axis = (double)n * scalar;
				
				ensemble.trace(n).header().putDouble(index, axis);
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}

	//================================================================//
    //================================================================//
	//
	// prepKilledHash() - Fills traceIndex, killed hash
	//
    //================================================================//
    //================================================================//
	public static void prepKilledHash(Ensemble ensemble, HashMap_Long hashMap)
	{ 
		try
		{  
			// With no traces the map is left untouched, and TraceIndex is not even looked up.
			if(ensemble.traceCount() < 1) return;
			
			// -9999 marks the Killed column as absent; every trace is then stored with killed = 0.
			int indexKilled = -9999;
		
			if(ensemble.dictionary().containsEntry("Trace", "Killed"))
			{
				indexKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
			}
			
			// TraceIndex is looked up without a containsEntry check, so the ensemble is expected
			// to carry it.
			int indexIndex = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				long traceIndex = ensemble.trace(n).header().getLong(indexIndex);
				
				int killed = 0;
				
				if(indexKilled >= 0)
				{
					killed = ensemble.trace(n).header().getInt(indexKilled);
				}
				
				// Keys the map by the trace's TraceIndex, not by its position, so the map can be
				// matched against another ensemble that holds the same traces in a different
				// order.
				hashMap.put(traceIndex, killed);
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	//================================================================//
    //================================================================//
	//
	// updateKillFlags()
	//
    //================================================================//
    //================================================================//
	public static void updateKillFlags(Ensemble parent, Ensemble child)
	{ 
		try
		{  
			HashMap_Long hashMap = new HashMap_Long();
			
		    // Each ensemble has its own dictionary, so the same (table, column) names are resolved
		    // separately for child and parent; both must carry Trace/Killed and Trace/TraceIndex.
		    int indexChildKill = 	child.dictionary().getEntryIndex("Trace", "Killed");
		    int indexChildIndex = 	child.dictionary().getEntryIndex("Trace", "TraceIndex");

		    int indexParentKill = 	parent.dictionary().getEntryIndex("Trace", "Killed");
		    int indexParentIndex = 	parent.dictionary().getEntryIndex("Trace", "TraceIndex");
			
			// Maps each child TraceIndex to that trace's position in the child ensemble.
			for(int n=0; n<child.traceCount(); n++)
			{
				long traceIndex = child.trace(n).header().getLong(indexChildIndex);
				
				hashMap.put(traceIndex, n);
			}

			for(int n=0; n<parent.traceCount(); n++)
			{
				long traceIndex = parent.trace(n).header().getLong(indexParentIndex);
			
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	
	//================================================================//
    //================================================================//
	//
	//     computeDCBias() 
	//
    //================================================================//
    //================================================================//
	public void computeDCBias(Ensemble ensemble, boolean kill, double window)
	{ 
		try
		{  
			// Both output columns are registered before the loop, so they exist even if no trace
			// has data.
			int indexBias 		= ensemble.dictionary().addEntry("Trace", "Biased", DataType.Bool);
			int indexMaxLength 	= ensemble.dictionary().addEntry("Trace", "MaxDcWindow", DataType.Float);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				// Both the header value and the field are reset first, so a trace without data
				// ends with Biased false and gets no MaxDcWindow value.
				trace.header().putBool(indexBias, false); // defaults to false
				trace.DC_Biased = false;
				
				if(trace.hasData())
				{
					FloatArrayWrapper data = trace.data();
					
					// m_tempArray is a scratch buffer shared by all traces and calls. It is
					// reallocated only when the trace length changes, so it matches the trace
					// length before copyToArray.
					if(m_tempArray == null) 
					{
						m_tempArray = new float[data.length()];
					}
					
					if(m_tempArray.length != data.length()) 
					{
						m_tempArray = new float[data.length()];
					}
					
					data.copyToArray(m_tempArray);
					
					float avgAmp = data.averageAbsoluteAmplitude();
					
					// A run opens only when a sample goes past 0.1% of the trace's mean absolute
					// amplitude (0.05 for a mean of 50), so near-zero wiggles do not start one.
					// Once a run is open, any sample of the same sign extends it, however small.
					float posBias = +0.001F * avgAmp;
					float negBias = -0.001F * avgAmp;
					
					// The scan is a small state machine with three states: no run, positive run
					// and negative run. At most one of isPos and isNeg is true at a time, and
					// biasCount counts the length of the current run.
					boolean isPos = false;
					boolean isNeg = false;
					
					int maxBiasCount = 0;
					int biasCount    = 0;
					
					// Worked example with a mean absolute amplitude of 10 (thresholds of ±0.01) on
					// the samples 0.005, 0.5, 0.2, 0.3, -0.1: 0.005 opens nothing, 0.5 opens a
					// positive run (count 1), 0.2 and 0.3 raise the count to 3, and -0.1 closes
					// the run, so maxBiasCount becomes 3 and the state resets.
					for(int s=0; s<m_tempArray.length; s++)
					{
						if(isPos) // Are we in positive Biasedness?
						{
							if(m_tempArray[s] > 0) biasCount ++; // Still in positive
							else // No, positive has ended
							{
								// The sample that ends a run is not also tested as the start of a
								// new one. So a jump straight from a positive run to a strong
								// negative sample starts counting only from the next negative
								// sample.
								maxBiasCount = Math.max(maxBiasCount, biasCount);
								
								isPos = false;
								isNeg = false;
								
								biasCount = 0;
							}
						}
						else
						if(isNeg) // Are we in negative biasedness
						{
							if(m_tempArray[s] < 0) biasCount ++; // Still in negative
							else
							{
								maxBiasCount = Math.max(maxBiasCount, biasCount);
								
								isPos = false;
								isNeg = false;
								
								biasCount = 0;
							}
						}
						else
						if(m_tempArray[s] > posBias) // Starting a new positive streak
						{
							isPos = true;
							
							biasCount = 1;
						}
						else
						if(m_tempArray[s] < negBias) // Starting a new negative streak
						{
							isNeg = true;
							
							biasCount = 1;
						}
					}
					
					// Closes a run that is still open at the last sample; without this, a bias
					// lasting to the end of the trace would not count.
					maxBiasCount = Math.max(maxBiasCount, biasCount);
					
					// The longest same-sign run is turned into a time span. A sample interval of 2
					// and a longest run of 30 samples give 60. The value is stored for every trace
					// with data, whatever kill is.
					float dcwin = trace.data().getSampleInterval() * maxBiasCount;
					
					trace.header().putFloat(indexMaxLength, dcwin);
					
					// The comparison is strict and needs kill to be true. With window 60, a dcwin
					// of exactly 60 does not mark the trace. When kill is false, no trace is
					// marked, though MaxDcWindow is still written.
					if(dcwin > window && kill)
					{
						trace.DC_Biased = true;
						trace.header().putBool(indexBias, true);
					}
				}
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	//================================================================//
    //================================================================//
	//
	//     computeNoiseLevel() 
	//
    //================================================================//
    //================================================================//
	public void computeNoiseLevel(Ensemble ensemble, boolean addNoiseLevelToHeader, boolean addKilledToHeader, float windowLength, float killLevel, boolean kill)
	{ 
		try
		{  
			// -9999 means no NoiseLevel column was requested; the index test below then skips the
			// header write but still computes the noise.
			int indexNoise = -9999;
			
			if(addNoiseLevelToHeader)
			{
				indexNoise = ensemble.dictionary().addEntry("Trace", "NoiseLevel", DataType.Double);
			}
			
			int indexKilled = -9999;
			
			if(addKilledToHeader)
			{
				// Killed is registered as an Int column here; the method writes it only for traces
				// it kills.
				indexKilled = ensemble.dictionary().addEntry("Trace", "Killed", DataType.Int);
			}
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
			
				if(trace.hasData())
				{
					FloatArrayWrapper data = trace.data();
		
					// Same buffer handling as computeDCBias: after this step the shared array has
					// exactly the trace's length, which copyToArray fills completely.
					if(m_tempArray == null) 
					{
						m_tempArray = new float[data.length()];
					}
					
					if(m_tempArray.length != data.length()) 
					{
						m_tempArray = new float[data.length()];
					}
					
					data.copyToArray(m_tempArray);

					// Converts the window from time to samples, truncating; e.g. 200 with a 2.0
					// sample interval gives 100 samples.
					int totalWindowLength = (int)(windowLength / data.getSampleInterval());
					
					// The estimator's result is multiplied by 100 before it is stored or compared,
					// so killLevel must be given on that scaled value. For example, a raw 0.03
					// becomes 3 and is killed by a killLevel of 2.
					float noise = 100 * m_renorm.computeNoiseLevel(m_tempArray, totalWindowLength);

					if(indexNoise >= 0) 
					{
						trace.header().putDouble(indexNoise, noise);
					}
					
					// Reset only for traces with data; a trace without data keeps whatever
					// TooNoisy value it had before.
					trace.TooNoisy = false;
					
					// With kill false, TooNoisy stays false and Killed is left alone even for very
					// noisy traces, while NoiseLevel is still written when requested.
					if(kill)
					{
						if(noise > killLevel)
						{
							trace.TooNoisy = true;
							
							if(indexKilled >= 0)
							{
								// This method only ever sets Killed to 1, so a trace already
								// marked killed stays killed.
								trace.header().putInt(indexKilled, 1);
							}
						}
					}
				}
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	
	
	
	
	//================================================================//
    //================================================================//
	//
	//     getSyntheticDelayTime() 
	//
    //================================================================//
    //================================================================//
	public static float getSyntheticDelayTime(double x, double y)
	{
		// The coordinates are ignored; every location gets the same 50, so the synthetic delays
		// differ only through the azimuth term.
		return 50.0F;
	}
	
	//================================================================//
    //================================================================//
	//
	//     getSyntheticAnisAz() 
	//
    //================================================================//
    //================================================================//
	public static float getSyntheticAnisAz(double x, double y)
	{
		// Returns π/2 radians for every location; createSynthetic compares it with the trace
		// azimuth inside cos(2·Δ).
		return (float)(0.5 * Math.PI);
	}
	
	//================================================================//
    //================================================================//
	//
	//     getSyntheticAnisMag() 
	//
    //================================================================//
    //================================================================//
	public static float getSyntheticAnisMag(double x, double y)
	{
		// Returns the same magnitude of 3 everywhere, which sets the size of the azimuth-dependent
		// delay term.
		return 3.0F;
	}
	
	//================================================================//
    //================================================================//
	//
	//     createSineWaves() 
	//
    //================================================================//
    //================================================================//
	public static void createSineWaves(Ensemble ensemble) 
	{ 	
		try
		{
		    // One buffer of 500 samples is refilled for each trace. At 4 ms per sample this covers
		    // 0 to 1996 ms.
		    float [] data = new float[500];
		    // digi is in seconds for the sine argument, while the sample interval is stored in ms
		    // as 1000 * digi = 4.
		    float digi = 4.0F / 1000.0F;

		    // With fewer than three traces nothing is written, not even the Frequency entry. The
		    // check also keeps traceCount() - 1, the divisor below, above zero.
		    if(ensemble.traceCount() < 3) return; // Need three traces
		    
		    double minFreq = 5.0;
		    double maxFreq = 80;
		    
			int indexF = ensemble.dictionary().addEntry("Trace", "Frequency", DataType.Double);
		    
		    for(int n=0; n<ensemble.traceCount(); n++)
		    {
		        EnsembleTrace trace = ensemble.trace(n);
		        
		        // Frequency increases linearly from minFreq on the first trace to maxFreq on the last
		        double freq = minFreq + (double)n * (maxFreq - minFreq) / (double)(ensemble.traceCount() - 1);
		        
		        trace.header().putDouble(indexF, freq);
		        
		        // Phase grows by 0.01 radian per trace, e.g. 0.15 for trace 15.
		        double phase = 0.01 * (n);
		        
		        for(int s=0; s<data.length; s++)
		        {
		            // At the highest frequency of 80 Hz and 0.004 s per sample, each sample
		            // advances 0.32 of a cycle. This stays under the 125 Hz Nyquist limit of a 4
		            // ms interval, so the sine is not aliased.
		            double temp = 2.0 * Math.PI * (double)(s) * digi * freq;
		            
		            // Peak amplitude is 1000. The argument is the trace's phase offset plus
		            // 2π·f·t, where t = s · digi seconds.
		            data[s] = 1000 * (float)Math.sin(phase + temp);
		        }
		        
		        // Copy data to trace
		        
		        FloatArrayWrapper wrapper = trace.data();
		        
		        // The wrapper receives all 500 samples. The interval and start coordinate are set
		        // after the samples are inserted.
		        wrapper.insertArray(data, data.length);
		        
		        wrapper.setSampleInterval(1000.0F * digi);
		        wrapper.setFirstSampleCoord(0);
		    }
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	//================================================================//
    //================================================================//
	//
	//     createSynthetic() 
	//
    //================================================================//
    //================================================================//
	public static void createSynthetic(Ensemble ensemble) 
	{ 	
		try
		{
		    // Used as 1000 · offset / vel, which gives a traveltime in ms when offset and vel
		    // share a length unit, with vel per second. An offset of 7000 gives 1000 ms.
		    float vel = 7000.0F;
		    float [] data = new float[500];
		    // Here digi is already in ms, unlike createSineWaves; 500 samples at 4 ms span 0 to
		    // 1996 ms.
		    float digi = 4.0F;
	
		    // All six headers are looked up without containsEntry checks, so the ensemble must
		    // already carry Offset, Azimuth and both coordinate pairs, for example from
		    // computeAzimuthAndOffset.
		    int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
		    int indexAzimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");
			
			int indexShotX = ensemble.dictionary().getEntryIndex("Shot",     "Easting");
		    int indexShotY = ensemble.dictionary().getEntryIndex("Shot",     "Northing");
		    int indexRecX =  ensemble.dictionary().getEntryIndex("Receiver", "Easting");
		    int indexRecY =  ensemble.dictionary().getEntryIndex("Receiver", "Northing");
		    	    
		    for(int n=0; n<ensemble.traceCount(); n++)
		    {
		        EnsembleTrace trace = ensemble.trace(n);
		        
		        float offset      = trace.header().getFloat(indexOffset);
		        float azimuth     = trace.header().getFloat(indexAzimuth);
		        double sx         = trace.header().getDouble(indexShotX);
		        double sy         = trace.header().getDouble(indexShotY);
		        double rx         = trace.header().getDouble(indexRecX);
		        double ry         = trace.header().getDouble(indexRecY);
		     	     
		        float shotDT      = getSyntheticDelayTime(sx, sy);
		        float shotAnisAz  = getSyntheticAnisAz(sx, sy);
		        float shotAnisMag = getSyntheticAnisMag(sx, sy);
		    
		        float recDT       = getSyntheticDelayTime(rx, ry);
		        float recAnisAz   = getSyntheticAnisAz(rx, ry);
		        float recAnisMag  = getSyntheticAnisMag(rx, ry);
		        
		        // cos(2 * (azimuth - anisAz)) repeats every half turn, so opposite directions get
		        // the same delay; with magnitude 3 the term stays within ±3 ms. Azimuth must be in
		        // radians, like the π/2 anisotropy azimuth and the atan2 value that
		        // computeAzimuthAndOffset stores.
		        shotDT += shotAnisMag * (float)Math.cos(2.0 * (azimuth - shotAnisAz));
		        recDT  += recAnisMag  * (float)Math.cos(2.0 * (azimuth - recAnisAz));
		        
		        // Example: offset 700 gives 100 ms. With azimuth equal to the anisotropy azimuth
		        // each delay gains 3, so time = 53 + 53 + 100 = 206 ms.
		        float time = shotDT + recDT + (1000.0F * offset / vel);
		        
		        for(int s=0; s<data.length; s++)
		        {
		            // The distance in ms from sample s to the arrival time. Because of abs, the
		            // wavelet is symmetric about the arrival.
		            float dt = Math.abs(time - ((float)s * digi));
		            
		            // The wavelet decays by a factor e every 25 ms away from the arrival and
		            // oscillates with a period of about 30 ms. Its peak of 20 falls where dt is 0.
		            float exp = (float)Math.exp(0.0 - (dt / 25.0));
		            float cos = (float)Math.cos((dt * 6.28) / 30.0);
		            
		            // Math.random is in [0, 1), so this noise lies in (-0.5, 0.5] and is different
		            // on every call; two runs never give the same synthetic.
		            float rand = (0.5F - (float)Math.random());
		            
		            // Worked value for the 206 ms arrival at sample 51 (204 ms): dt = 2,
		            // exp(-0.08) ≈ 0.923, cos(0.419) ≈ 0.914, so the sample is about 20 × 0.844 ≈
		            // 16.9, plus noise.
		            data[s] = (20.0F * exp * cos) + rand;
		        }
		        
		        // Copy data to trace
		        
		        FloatArrayWrapper wrapper = trace.data();
		        
		        wrapper.insertArray(data, data.length);
		        
		        wrapper.setSampleInterval(digi);
		        wrapper.setFirstSampleCoord(0);
		    }
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//==========================================================================================================================================================
	//==========================================================================================================================================================
	// Finds the (zero based) index of the last valid sample (Not DeadSample object in data)
	//==========================================================================================================================================================
	//==========================================================================================================================================================
	public static void findLastValidSample(Ensemble ensemble)
	{  
		try
		{
			int indexTraceCode = -9999;
			
			// Entered only when TraceCode is already in the dictionary; setting its index is what
			// enables the sample search below.
			if(ensemble.dictionary().containsEntry("Trace", "TraceCode"))
			{
				indexTraceCode   = ensemble.dictionary().addEntry("Trace", "TraceCode", DataType.Int);
			}
			
			int index = ensemble.dictionary().addEntry("Trace", "LastValidSample", DataType.Int);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				FloatArrayWrapper data = trace.data();
				
				// Each trace first gets -99999; the value stays when the dictionary has no
				// TraceCode entry.
				trace.header().putInt(index, -99999);
				
				if(indexTraceCode >= 0)
				{
					// Unlike findFirstValidSample, the TraceCode value itself is not read here;
					// any trace in an ensemble with the column gets the computed index.
					int last = data.lastValidSampleIndex();
				
					trace.header().putInt(index, last);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	
	//==========================================================================================================================================================
	//==========================================================================================================================================================
	// Finds the (zero based) index of the first valid sample (Not DeadSample object in data)
	//==========================================================================================================================================================
	//==========================================================================================================================================================
	public static void findFirstValidSample(Ensemble ensemble)
	{  
		try
		{
			int indexTraceCode = -9999;
			
			// As in findLastValidSample, addEntry is reached only for an existing TraceCode column
			// and serves to fetch its index.
			if(ensemble.dictionary().containsEntry("Trace", "TraceCode"))
			{
				indexTraceCode   = ensemble.dictionary().addEntry("Trace", "TraceCode", DataType.Int);
			}
			
			int index = ensemble.dictionary().addEntry("Trace", "FirstValidSample", DataType.Int);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				FloatArrayWrapper data = trace.data();
				
				// -9999 stays in place for traces whose TraceCode is not 1 when the column exists.
				trace.header().putInt(index, -9999);
				
				if(indexTraceCode >= 0)
				{
					int traceCode = trace.header().getInt(indexTraceCode);
					
					// When TraceCode exists, only traces coded 1 get a computed first index.
					if(traceCode == 1)
					{
						int first = data.firstValidSampleIndex();
						
						trace.header().putInt(index, first);
					}
				}
				else
				{
					// Without a TraceCode column, every trace gets its computed first valid index.
					int first = data.firstValidSampleIndex();
					
					trace.header().putInt(index, first);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//========================================================================================
	//========================================================================================
	// computeMaximumAmplitude()
	//========================================================================================
	//========================================================================================
	public static void computeMaximumAmplitude(Ensemble ensemble, String colName)
	{  
		try
		{
			// The column name is chosen by the caller, but the entry always goes under the Trace
			// table as a Float.
			int index = ensemble.dictionary().addEntry("Trace", colName, DataType.Float);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				FloatArrayWrapper wrapper = ensemble.trace(n).data();
				
				// One absolute peak over the whole trace, with no samples excluded;
				// computeMaximumAmplitude_Buffer gives the version that ignores the ends.
				float max = wrapper.absoluteMax();
				
				ensemble.trace(n).header().putFloat(index, max);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	// computeMaximumAmplitude_Buffer()
	//========================================================================================
	//========================================================================================
	public static void computeMaximumAmplitude_Buffer(Ensemble ensemble, String colName, int buff)
	{  
		try
		{
			// As in computeMaximumAmplitude, the caller-named column always goes under Trace as a
			// Float.
			int index = ensemble.dictionary().addEntry("Trace", colName, DataType.Float);
			
			// Scratch buffer, resized whenever a trace length differs from the previous one.
			float [] data = new float[10];
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				// Starts at 0, and only absolute values are compared, so a trace that is too short
				// to scan is stored as 0.
				float max = 0;
				
				FloatArrayWrapper wrapper = ensemble.trace(n).data();
				
				if(wrapper.length() > buff) // Have some data to get max amplitude of, not just buffered samples
				{
					if(data.length != wrapper.length())
					{
						data = new float[wrapper.length()];
					}
					
					wrapper.copyToArray(data);
					
					// Skips buff samples at each end. With length 100 and buff 10, s runs from 10
					// to 89. A length between buff and 2 · buff passes the check above but scans
					// nothing; with length 15 and buff 10, the loop is empty and 0 is stored.
					for(int s=buff; s < data.length - buff; s++)
					{
						max = Math.max(max, Math.abs(data[s]));
					}
				}

				ensemble.trace(n).header().putFloat(index, max);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//---------------------------------------------------------------------------------------
	//
	// setTracePolarity() - public API function sets trace polarity
	//
	//---------------------------------------------------------------------------------------
	public static boolean setTracePolarity(Ensemble ensemble, long traceIndex, boolean polarity)
	{ 
		try
		{
			// Both entries must exist, or the method reports false without touching any trace.
			if(ensemble.dictionary().containsEntry("Trace", "TraceIndex") == false) return false;
			if(ensemble.dictionary().containsEntry("Trace", "Flags") == false)      return false;
			
			int headerIndexFlag = ensemble.dictionary().getEntryIndex("Trace", "Flags");
			int headerIndexTrace = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
		
			// Stops at the first trace whose TraceIndex matches; any later trace with the same
			// TraceIndex keeps its old flag.
			for (int n=0; n < ensemble.traceCount(); n++) 
			{
				EnsembleTrace trace = ensemble.trace(n);

				long tempTraceIndex = trace.header().getLong(headerIndexTrace);
				
				if(tempTraceIndex == traceIndex)
				{
					// setFlag rethrows, so a failure there lands in this method's catch and is
					// reported as false.
					setFlag(trace, headerIndexFlag, Pecos.FlagBit_TracePolarity, polarity); // Sets polarity flag bit
					
					return true;
				}
			}
			
			return false;
		}
		catch(Exception error)
		{	
			ExceptionMonitor.add(error); 
			
			return false;
		}
	}
	
	//---------------------------------------------------------------------------------------
	//
	// setFlag() - public API function sets or clears the bits in flagBit
	//             according to setFlagOn.
	//
	//---------------------------------------------------------------------------------------
	public static void setFlag(EnsembleTrace trace, int headerIndex, int flagBit, boolean setFlagOn) throws Exception
	{
		try
		{
			// Example: current 0b0101 with flagBit 0b0010 and setFlagOn true gives 0b0111; with
			// flagBit 0b0100 and setFlagOn false it gives 0b0001. flagBit may hold several bits,
			// and all of them are set or cleared together.
			int current = trace.header().getInt(headerIndex); 
			  
			if(setFlagOn == true)  
			{
			    //  Bitwise add
				current = current | flagBit;
			}
			else
			{
			    //  Bitwise remove
				current = current & ~flagBit;
			}
		
			trace.header().putInt(headerIndex, current);
		}
	    catch(Exception error)  
	    { 
	    	// The error is added here and then again by any caller that catches and logs it, such
	    	// as toggleFlag.
	    	ExceptionMonitor.add(error); throw error;
	    }
	}
	
	//---------------------------------------------------------------------------------------
	//
	// getFlag()  returns true/on, false/off, of indicated flag
	//
	//---------------------------------------------------------------------------------------
	public static boolean getFlag(EnsembleTrace trace, int headerIndex, int flagBit) throws Exception
	{
		try
		{
			int current = trace.header().getInt(headerIndex);
			  
			// True when any bit of the mask is set. For example, the mask 0b0110 on the value
			// 0b0100 gives true.
			current &= flagBit;
		
			return (current != 0);
		}
	    catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); throw error;
	    }
	}
	
	//---------------------------------------------------------------------------------------
	//
	// toggleFlag()   toggles off/on/off/on . . . etc 
	//
	//---------------------------------------------------------------------------------------
	public static boolean toggleFlag(EnsembleTrace trace, int headerIndex, int flagBit) throws Exception
	{
		try
		{
		    // For a mask of several bits, one set bit is enough to choose clearing. With mask
		    // 0b0110 and value 0b0100, both bits are cleared, and the result is false, not a
		    // per-bit inversion.
		    if(getFlag(trace, headerIndex, flagBit) == true)
		    {
		    	setFlag(trace, headerIndex, flagBit, false);
		    }
		    else
		    {
		    	setFlag(trace, headerIndex, flagBit, true);
		    }
			  
			// Reads the stored state back instead of returning a computed value, so the result is
			// what the header now holds.
			return getFlag(trace, headerIndex, flagBit);
		}
	    catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); throw error;
	    }
	}

	//-----------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
	//
	//    fanAmplitude()  Sums up amplitudes between two slopes, lines of constant velocity,
	//                    up to a maximum offset.  The "Fan" is roughly the boundary
	//                    between direct wave and reflection and refraction energy.
	//
    //-----------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------------------
	public static float fanAmplitude(Ensemble ensemble, double minVel, double maxVel, double maxOffset, double timeBuffer)
	{
		try
		{
			// Without an Offset column the sum is 0, the same value returned on failure.
			if(ensemble.dictionary().containsEntry("Trace", "Offset") == false) return 0;
			
			int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
			
			float sum = 0;
			
			for(int n=0; n < ensemble.traceCount(); n++)
			{
				double offset = ensemble.trace(n).header().getDouble(indexOffset);
				
				// Traces farther than maxOffset add nothing. The bound is inclusive.
				if(offset <= maxOffset)
				{
					// minTime goes negative for small offsets when the buffer exceeds the fastest
					// traveltime; the window is passed on without clipping.
					double minTime = 1000.0 * offset / maxVel - timeBuffer;
					// Example: offset 1000, maxVel 5000, minVel 2000 and buffer 50 give a window
					// from 150 to 550 ms. The faster velocity sets the early edge and the slower
					// one the late edge.
					double maxTime = 1000.0 * offset / minVel + timeBuffer;
				
					FloatArrayWrapper wrapper = ensemble.trace(n).data();
				
					float amp = wrapper.amplitudeSum((float)minTime, (float)maxTime);
				
					// The total is kept as a float across all selected traces.
					sum += amp;
				}
			}
			
			return sum;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return 0.0f;
		}
	}
	
	//========================================================================================
	//========================================================================================
	// computeEnergy()
	//========================================================================================
	//========================================================================================
	public static void computeEnergy(Ensemble ensemble, String colName, float maxTime)
	{  
		try
		{
			int index = ensemble.dictionary().addEntry("Trace", colName, DataType.Float);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				FloatArrayWrapper wrapper = ensemble.trace(n).data();
				
				// The energy value comes from the wrapper, limited by maxTime, and is stored as a
				// Float under the caller's column name.
				float amp = wrapper.energy(maxTime);
			
				ensemble.trace(n).header().putFloat(index, amp);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	//
	// removeAverageValue()
	//
	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public static void removeAverageValue(Ensemble e)
	{ 
		try
		{
			for(int n=0; n<e.traceCount(); n++)
			{
				// Changes each trace's samples through its wrapper; no header value is written.
				e.trace(n).data().removeAverageValue();
			}
		}
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error);
	    }
	}
	
	//========================================================================================
	//========================================================================================
	// computeAverageAmplitude()
	//========================================================================================
	//========================================================================================
	public static void computeAverageAmplitude(Ensemble ensemble, String colName)
	{  
		try
		{
			int index = ensemble.dictionary().addEntry("Trace", colName, DataType.Float);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				FloatArrayWrapper wrapper = ensemble.trace(n).data();
				
				// This is the same mean absolute amplitude that computeDCBias scales to get its
				// run thresholds.
				float amp = wrapper.averageAbsoluteAmplitude();
			
				ensemble.trace(n).header().putFloat(index, amp);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//========================================================================================
	//========================================================================================
	// createEmptyTable()
	//
	// Creates a table in memory with the columns defined in
	// the dictionary having the argument name
	//
	//========================================================================================
	//========================================================================================
	public static Table_Abstract createEmptyTable(Ensemble ensemble, String tableName)
	{  
		try
		{
			// The table gets columns but no rows; its column order follows getListOfColumnNames,
			// and each column has the dictionary's preferred type.
			Table_Abstract table = new Table_Memory();
			
			table.setName(tableName);
			
			ArrayList<String> columnNames = ensemble.dictionary().getListOfColumnNames(tableName);
		
			for(String columnName : columnNames)
			{
				DataType type = ensemble.dictionary().getPreferredType(tableName, columnName);
				
				table.column_append(columnName, type);
			}
			
			return table;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			
			// Null, not an empty table, signals a failure to the caller.
			return null;
		}
	}

	//========================================================================================
	//========================================================================================
	// createPopulatedTable()
	//
	// Creates a table in memory with the columns
	// and values defined in the dictionary having
	// the argument name
	//
	//========================================================================================
	//========================================================================================
	public static Table_Abstract createPopulatedTable(Ensemble ensemble, String tableName)
	{  
		try
		{
			Table_Abstract table = new Table_Memory();
			
			table.setName(tableName);
			
			ArrayList<String> columnNames = ensemble.dictionary().getListOfColumnNames(tableName);
			
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				// One row per trace is created before any column exists, so row n matches trace n.
				table.row_increment();
			}
		
			for(String columnName : columnNames)
			{
				// NOTE: columns are always stored as Int
				
				table.column_append(columnName, DataType.Int);
				
				// index1 is the header slot in the ensemble; index2 is the position of the new
				// column in the table. They are separate numbering schemes.
				int index1 = ensemble.dictionary().getEntryIndex(tableName, columnName);
				int index2 = table.column_indexOfColumn(columnName);
				
				for(int n=0; n<ensemble.traceCount(); n++)
				{
					// Read with getInt to match the Int column, whatever the header's preferred
					// type is.
					table.putInt(n, index2, ensemble.trace(n).header().getInt(index1));
				}
			}
			
			return table;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			
			return null;
		}
	}

	//========================================================================================
	//========================================================================================
	// copyHeaderValue()
	//
	// Copies values in indicated column to new column.
	//
	//========================================================================================
	//========================================================================================
	public static void copyHeaderValue(Ensemble ensemble,   String tableNameFrom, String columnNameFrom,
									   String tableNameTo, String columnNameTo)
	{  
		try
		{
			if(ensemble == null) return;
		
			// Nothing happens when the source column is missing; the destination column is not
			// created.
			if(ensemble.dictionary().containsEntry(tableNameFrom, columnNameFrom) == false) return;
			
			int indexFrom = ensemble.dictionary().getEntryIndex(tableNameFrom, columnNameFrom); // Index of value to copy
			
			DataType type = ensemble.dictionary().getPreferredType(tableNameFrom, columnNameFrom);
		
			// The destination gets the source's preferred type, so the branch below writes it with
			// a matching accessor.
			int indexTo   = ensemble.dictionary().addEntry(tableNameTo, columnNameTo, type);  
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				
				// Bool is copied as boolean, Short and Int through int, and every other type, Long
				// and Float included, through double.
				if(type == DataType.Bool)
				{
					boolean v = header.getBool(indexFrom);
					
					header.putBool(indexTo, v);
				}
				else
				if(type == DataType.Short || type == DataType.Int)
				{
					int v = header.getInt(indexFrom);
					
					header.putInt(indexTo, v);
				}
				else
				{
					double v = header.getDouble(indexFrom);
					
					header.putDouble(indexTo, v);
				}
			}
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   copyHeaderValue()
	//
	//   Copies values of the indicated column from the source ensemble to the
	//   target ensemble for traces with matching ShotID and ReceiverID.
	//   Returns the number of target traces modified.
	//
	//========================================================================================
	//========================================================================================
	public static int copyHeaderValue(Ensemble sourceEnsemble, Ensemble targetEnsemble, String tableName, String columnName)
	{  
		try
		{
			if(sourceEnsemble == null)  return 0;
			if(targetEnsemble == null) return 0;
			
			if(sourceEnsemble.dictionary().containsEntry("Receiver", "ReceiverID") == false) return 0;
			if(sourceEnsemble.dictionary().containsEntry("Shot",     "ShotID")     == false) return 0;
			// All three entries must exist in both ensembles; the target column is never created
			// here, and 0 is returned instead.
			if(sourceEnsemble.dictionary().containsEntry(tableName,  columnName)   == false) return 0;
			
			if(targetEnsemble.dictionary().containsEntry("Receiver", "ReceiverID") == false) return 0;
			if(targetEnsemble.dictionary().containsEntry("Shot",     "ShotID")     == false) return 0;
			if(targetEnsemble.dictionary().containsEntry(tableName,  columnName)   == false) return 0;
			
			HashMap_Integers<Double> hash = new HashMap_Integers<Double>();

			int indexSource_ShotID   = sourceEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
			int indexSource_RecID    = sourceEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			int indexSource_Col      = sourceEnsemble.dictionary().getEntryIndex(tableName, columnName);
			
			// Create Hash
			
			for(int s=0; s<sourceEnsemble.traceCount(); s++)
			{
				int source_ShotID = sourceEnsemble.trace(s).header().getInt(indexSource_ShotID);
				int source_RecID  = sourceEnsemble.trace(s).header().getInt(indexSource_RecID);
					
				// Read as a double and written back with putDouble, whatever the column's declared
				// type is.
				double v = sourceEnsemble.trace(s).header().getDouble(indexSource_Col);
			
				// The value is keyed by the (ShotID, ReceiverID) pair of the source trace.
				hash.put(v, source_ShotID, source_RecID);
			}
			
			int indexTarget_ShotID   = targetEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
			int indexTarget_RecID    = targetEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			int indexTarget_Col      = targetEnsemble.dictionary().getEntryIndex(tableName, columnName);
			
			int numModified = 0;
			
			for(int t=0; t<targetEnsemble.traceCount(); t++)
			{
				int target_ShotID = targetEnsemble.trace(t).header().getInt(indexTarget_ShotID);
				int target_RecID  = targetEnsemble.trace(t).header().getInt(indexTarget_RecID);
				
				// Every target trace with a matching pair is updated. For example, a source pair
				// (10, 5) holding 3.2 sets two target traces that both carry (10, 5), and 2 is
				// counted.
				if(hash.containsKey(target_ShotID, target_RecID))
				{
					double v = hash.get(target_ShotID, target_RecID);
					
					targetEnsemble.trace(t).header().putDouble(indexTarget_Col, v);
					
					numModified ++;
				}
			}
			
			return numModified;
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error);
			
			return 0;
		}
	}


	//========================================================================================
	//========================================================================================
	// isBin3DEnsemble()
	//
	// Returns true if all traces in the ensemble have the given
	// inline and crossline
	//
	//========================================================================================
	//========================================================================================
	public static boolean isBin3DEnsemble(Ensemble ensemble, int inline, int xline) throws Exception
	{
		try
		{
			if(ensemble == null) return false;
			
			// Missing Inline or Crossline entries count as not a bin ensemble.
			if(ensemble.dictionary().containsEntry("Trace", "Inline") 	  == false) return false;
			if(ensemble.dictionary().containsEntry("Trace", "Crossline")   == false) return false;
			
			int indexInline   = ensemble.dictionary().getEntryIndex("Trace", "Inline");
			int indexCrossline = ensemble.dictionary().getEntryIndex("Trace", "Crossline");

			// An ensemble with no traces passes the loop and returns true when both entries exist.
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				if(inline != ensemble.trace(n).header().getInt(indexInline))
				{
					return false;
				}
				
				if(xline != ensemble.trace(n).header().getInt(indexCrossline))
				{
					return false;
				}
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return false;
		}
	}

	//========================================================================================
	//========================================================================================
	//   Flips the trace polarity for a specific shot id
	//========================================================================================
	//========================================================================================
	public static void flipShotPolarity(Ensemble ensemble, int id) throws Exception
	{
		try
		{
			// Both entries are looked up without containsEntry checks.
			int indexID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
			int indexPol = ensemble.dictionary().getEntryIndex("Shot", "Polarity");
			
			// Find a trace with the shot ID
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				// Only the first trace whose ShotID matches is changed before returning; other
				// traces of the same shot are not visited.
				if(trace.header().getInt(indexID) == id) // SHOT ID
				{
					double polarity = trace.header().getDouble(indexPol);
					
					// Any value above 0 becomes -1; 0 or a negative value becomes 1. So a polarity
					// of 0 is flipped to 1.
					if(polarity > 0)
					{
						trace.header().putDouble(indexPol, -1);
					}
					else
					{
						trace.header().putDouble(indexPol, 1);
					}
					
					return;
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   Flips the trace polarity for a specific receiver id
	//========================================================================================
	//========================================================================================
	public static void flipReceiverPolarity(Ensemble ensemble, int id) throws Exception
	{
		try
		{
			int indexID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			int indexPol = ensemble.dictionary().getEntryIndex("Receiver", "Polarity");
			
			// Find a trace with the Receiver ID
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				// Same single-trace update as flipShotPolarity, with ReceiverID as the key.
				if(trace.header().getInt(indexID) == id) // RECEIVER ID
				{
					double polarity = trace.header().getDouble(indexPol);
					
					if(polarity > 0)
					{
						trace.header().putDouble(indexPol, -1);
					}
					else
					{
						trace.header().putDouble(indexPol, 1);
					}
					
					return;
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	// isReceiverEnsemble()
	//
	// First checks if the dictionary contains a ReceiverID field. Second checks 
	// if all traces in the ensemble have the same ReceiverID value.
	//
	// Return: The common ReceiverID value. (If the ensemble is not a receiver ensemble, returns -9999).
	//
	//========================================================================================
	//========================================================================================
	public static int isReceiverEnsemble(Ensemble ensemble) throws Exception
	{
		try
		{
			if(ensemble == null) return -9999;
			
			if(ensemble.dictionary().containsEntry("Receiver", "ReceiverID") == false) return -9999;
			
			// An empty ensemble gives -9999, the same as a non-receiver ensemble.
			if(ensemble.traceCount() < 1) return -9999;
			
			int indexElemID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			
			// Every other trace is compared with trace 0; the first mismatch returns -9999 at
			// once.
			int id = ensemble.trace(0).header().getInt(indexElemID);		
			
			for(int n=1; n<ensemble.traceCount(); n++)
			{
				if(id != ensemble.trace(n).header().getInt(indexElemID))
				{
					return -9999;
				}
			}
			
			return id;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return -9999;
		}
	}
	
	//========================================================================================
	//========================================================================================
	// isShotEnsemble()
	//
	// First checks if the dictionary contains a ShotID field. Second checks
	// if all traces in the ensemble have the same ShotID value.
	//
	// Return: The common ShotID value if found. (If the ensemble is not a shot ensemble, returns -9999).
	//
	//========================================================================================
	//========================================================================================
	public static int isShotEnsemble(Ensemble ensemble) throws Exception
	{
		try
		{
			if(ensemble == null) return -9999;
			
			if(ensemble.dictionary().containsEntry("Shot", "ShotID") == false) return -9999;
			
			if(ensemble.traceCount() < 1) return -9999;
			
			int indexElemID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
			
			// Same pattern as isReceiverEnsemble: the first trace's ShotID is the reference for
			// every other trace.
			int id = ensemble.trace(0).header().getInt(indexElemID);		
			
			for(int n=1; n<ensemble.traceCount(); n++)
			{
				if(id != ensemble.trace(n).header().getInt(indexElemID))
				{
					return -9999;
				}
			}
			
			return id;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return -9999;
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   hasReceiverID()
	//========================================================================================
	//========================================================================================
	public static boolean hasReceiverID(Ensemble ensemble, int id) throws Exception
	{
		try
		{
			if(ensemble == null) return false;
			
			if(ensemble.dictionary().containsEntry("Receiver", "ReceiverID") == false) return false;
			
			// An empty ensemble returns false even when the column exists.
			if(ensemble.traceCount() < 1) return false;
			
			int indexElemID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
				
			// A linear scan that stops at the first trace carrying the ID.
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				if(id == ensemble.trace(n).header().getInt(indexElemID))
				{
					return true;
				}
			}
			
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return false;
		}
	}
	
	//========================================================================================
	//========================================================================================
	// hasShotID()
	//
	// First checks if the dictionary contains a ShotID field. Second,  
	// checks if any of the traces in the ensemble has the target value..
	//
	// Return: Whether the ensemble has a ShotID field and one of the traces has that value.
	//
	//========================================================================================
	//========================================================================================
	public static boolean hasShotID(Ensemble ensemble, int id) throws Exception
	{
		try
		{
			if(ensemble == null) return false;
			
			if(ensemble.dictionary().containsEntry("Shot", "ShotID") == false) return false;
			
			if(ensemble.traceCount() < 1) return false;
			
			int indexElemID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
				
			// The same scan as hasReceiverID, on the Shot table's ShotID.
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				if(id == ensemble.trace(n).header().getInt(indexElemID))
				{
					return true;
				}
			}
			
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return false;
		}
	}

	//========================================================================================
	//========================================================================================
	// makeSureSameShot()
	//========================================================================================
	//========================================================================================
	public static void makeSureSameShot(Ensemble ensemble) throws Exception
	{
		try
		{
			int indexTraceID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
			int indexElemID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
			int indexLine = ensemble.dictionary().getEntryIndex("Shot", "LineNumber");
			int indexPoint = ensemble.dictionary().getEntryIndex("Shot", "PointNumber");
			int indexIndex = ensemble.dictionary().getEntryIndex("Shot", "PointIndex");
			
			// Trace 0 supplies the reference values; each mismatch throws with a message naming
			// the compared fields, which is logged and rethrown below.
			int firstTraceID = ensemble.trace(0).header().getInt(indexTraceID);	
			int firstElemID = ensemble.trace(0).header().getInt(indexElemID);	
			int firstLine = ensemble.trace(0).header().getInt(indexLine);	
			int firstPoint = ensemble.trace(0).header().getInt(indexPoint);	
			int firstIndex = ensemble.trace(0).header().getInt(indexIndex);	
			
			// The trace-level ShotID must equal the Shot element's ID on trace 0. Later traces are
			// compared with these two first values, so the same equality then holds for every
			// trace.
			if(firstTraceID != firstElemID) throw new Exception("firstTraceID != firstElemID");
			
			
			for(int n=1; n<ensemble.traceCount(); n++)
			{
				int traceID = ensemble.trace(n).header().getInt(indexTraceID);
				int elemID  = ensemble.trace(n).header().getInt(indexElemID);
				int line    = ensemble.trace(n).header().getInt(indexLine);
				int point   = ensemble.trace(n).header().getInt(indexPoint);
				long index  = ensemble.trace(n).header().getLong(indexIndex);
				
				if(firstTraceID != traceID) throw new Exception("firstTraceID != traceID");
				if(firstElemID  != elemID) throw new Exception("firstElemID != elemID");
				if(firstLine    != line)   throw new Exception("firstLine != line");
				if(firstPoint   != point)  throw new Exception("firstPoint != point");
				if(firstIndex   != index)  throw new Exception("firstIndex != index");
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			throw error;
		}
	}

	//========================================================================================
	//========================================================================================
	// makeSureSameReceiver()
	//========================================================================================
	//========================================================================================
	public static void makeSureSameReceiver(Ensemble ensemble) throws Exception
	{
		try
		{
			// Mirrors makeSureSameShot for the Receiver table, with the Trace table's ReceiverID
			// as the trace-level ID.
			int indexTraceID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");
			int indexElemID  = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			int indexLine    = ensemble.dictionary().getEntryIndex("Receiver", "LineNumber");
			int indexPoint   = ensemble.dictionary().getEntryIndex("Receiver", "PointNumber");
			int indexIndex   = ensemble.dictionary().getEntryIndex("Receiver", "PointIndex");
			
			int firstTraceID = ensemble.trace(0).header().getInt(indexTraceID);	
			int firstElemID  = ensemble.trace(0).header().getInt(indexElemID);	
			int firstLine    = ensemble.trace(0).header().getInt(indexLine);	
			int firstPoint   = ensemble.trace(0).header().getInt(indexPoint);	
			int firstIndex   = ensemble.trace(0).header().getInt(indexIndex);	
			
			if(firstTraceID != firstElemID) throw new Exception("firstTraceID != firstElemID");
			
			
			for(int n=1; n<ensemble.traceCount(); n++)
			{
				int traceID = ensemble.trace(n).header().getInt(indexTraceID);
				int elemID  = ensemble.trace(n).header().getInt(indexElemID);
				int line    = ensemble.trace(n).header().getInt(indexLine);
				int point   = ensemble.trace(n).header().getInt(indexPoint);
				int index   = ensemble.trace(n).header().getInt(indexIndex);
				
				if(firstTraceID != traceID) throw new Exception("firstTraceID != traceID");
				if(firstElemID  != elemID) throw new Exception("firstElemID != elemID");
				if(firstLine    != line)   throw new Exception("firstLine != line");
				if(firstPoint   != point)  throw new Exception("firstPoint != point");
				if(firstIndex   != index)  throw new Exception("firstIndex != index");
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			throw error;
		}
	}

	//========================================================================================
	//========================================================================================
	//   getMaximumHeaderValue()
	//========================================================================================
	//========================================================================================
	// finds max value in header int
	public static int getMaximumHeaderValue(Ensemble ensemble, String table, String column)
	{
		try
		{
            int index = ensemble.dictionary().getEntryIndex(table, column);
             
            // An empty ensemble returns Integer.MIN_VALUE, the same value a failure returns.
            int max = Integer.MIN_VALUE;
            
            for(int n=0; n<ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                int v = trace.header().getInt(index);
                
                max = Math.max(max, v);
            }
            
            return max;
        }
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return Integer.MIN_VALUE;
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   setHeaderFloat()
	//========================================================================================
	//========================================================================================
	// Sets float value in float header
	public static void setHeaderFloat(Ensemble ensemble, String table, String column, float v)
	{
		try
		{
            // Every trace gets the same value.
            int index = ensemble.dictionary().addEntry(table, column, DataType.Float);
             
            for(int n=0; n<ensemble.traceCount(); n++)
            {
            	EnsembleTrace trace = ensemble.trace(n);
                
                trace.header().putFloat(index, v);
            }
        }
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   setHeaderValue()
	//========================================================================================
	//========================================================================================
	public static void setHeaderValue(Ensemble ensemble, String table, String column, int startIndex, int startvalue, int increment)
	{
		try
		{
            int index = ensemble.dictionary().addEntry(table, column, DataType.Int);
             
            int v   = startvalue;
            
            // Traces before startIndex are left untouched. With 5 traces, startIndex 2, startvalue
            // 100 and increment 5, traces 2, 3 and 4 get 100, 105 and 110.
            for(int n=startIndex; n<ensemble.traceCount(); n++)
            {
            	EnsembleTrace trace = ensemble.trace(n);
                
                trace.header().putInt(index, v);

                // Int arithmetic, so a long run can wrap past Integer.MAX_VALUE under Java's
                // overflow rules.
                v += increment;
            }
        }
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	//   setHeaderLong()
	//========================================================================================
	//========================================================================================
	public static void setHeaderLong(Ensemble ensemble, String table, String column, int startIndex, long startValue, long increment)
	{
		try
		{
            int index = ensemble.dictionary().addEntry(table, column, DataType.Long);
             
            long v   = startValue;
            
            // The same numbering as setHeaderValue, in long arithmetic under a Long column.
            for(int n=startIndex; n<ensemble.traceCount(); n++)
            {
            	EnsembleTrace trace = ensemble.trace(n);
                
                trace.header().putLong(index, v);

                v += increment;
            }
        }
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//========================================================================================
	//========================================================================================
	// applyNormalMoveout()  Computes the trace offsets if needed
	//========================================================================================
	//========================================================================================
	public static boolean applyNormalMoveout(Ensemble ensemble, double velocity, double time)
	{  
		try
		{
			// Offset is derived from the shot and receiver coordinates when missing; without those
			// coordinates the method returns false and no trace moves.
			if(ensemble.dictionary().containsEntry("Trace", "Offset") == false)    
			{
				if(computeAzimuthAndOffset(ensemble) == false)
				{
					return false;
				}
			}

			int indexOffset = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
			
			// convert time from milliseconds to seconds
			time *= 0.001;
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double offset = trace.header().getDouble(indexOffset);
				
				// Hyperbolic moveout with time in seconds and velocity in offset units per second.
				// For example, time 500 ms, offset 1000 and velocity 2000 give tnmo = sqrt(0.25 +
				// 0.25) ≈ 0.7071 s, so the shift is about -207.1 ms.
				double tnmo   = Math.sqrt((time * time) + ((offset * offset) / (velocity * velocity)));
				
				double shift = 1000.0 * (time - tnmo);
				
				// Only the first-sample coordinate moves; the samples themselves are not
				// resampled. A zero offset gives a zero shift.
				trace.data().addShiftToFirstSampleCoord((float)shift);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}

	//============================================================//
    //============================================================//
	//
	//    applyLinearMoveout_ZeroMean()  
	//
    //============================================================//
    //============================================================//
	public static boolean applyLinearMoveout_ZeroMean(Ensemble ensemble, double velocity)
	{  
		try
		{
			// The same as the three-argument form with undo false.
			return applyLinearMoveout_ZeroMean(ensemble, velocity, false);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	
	
	//============================================================//
    //============================================================//
	//
	//    applyLinearMoveout_ZeroMean()  
	//
    //============================================================//
    //============================================================//
	public static boolean applyLinearMoveout_ZeroMean(Ensemble ensemble, double velocity, boolean undo)
	{  
		try
		{
			// Fewer than two traces counts as success with nothing moved.
			if(ensemble.traceCount() < 2) return true;
				
			if(ensemble.dictionary().containsEntry("Trace", "Offset") == false)    
			{
				if(computeAzimuthAndOffset(ensemble) == false)
				{
					return false;
				}
			}
			
			int indexOffset = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
			
			double sum = 0;
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double offset = trace.header().getDouble(indexOffset);
				
				double shift = 1000.0 * offset / velocity;
				
				if(undo) shift = -shift;
				
				sum += shift;
			}
			
			// The mean linear shift, removed from each trace below so the applied shifts average
			// to zero. Example: offsets 0, 1000 and 2000 at velocity 2000 give 0, 500 and 1000 ms,
			// with a mean of 500.
			double avg = sum / ensemble.traceCount();
		
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double offset = trace.header().getDouble(indexOffset);
				
				double shift = 1000.0 * offset / velocity;
					
				if(undo) shift = -shift;
				
				shift -= avg;
				
				// The negated remainder is applied: in the example, the three traces move by +500,
				// 0 and -500 ms, so larger offsets move earlier.
				trace.data().addShiftToFirstSampleCoord(-(float)shift);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	
	
	//============================================================//
    //============================================================//
	//
	//    maximumOffset() 
	//
    //============================================================//
    //============================================================//
	public static double maximumOffset(Ensemble ensemble)
	{  
		try
		{
			if(ensemble.dictionary().containsEntry("Trace", "Offset") == false)    
			{
				if(computeAzimuthAndOffset(ensemble) == false)
				{
					return 0;
				}
			}

			int indexOffset = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
			
			// Starts at 0, so an empty ensemble or one with only negative offsets returns 0.
			double maxOff = 0;
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double offset = trace.header().getDouble(indexOffset);
				
				maxOff = Math.max(maxOff, offset);
			}
			
			return maxOff;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
		}
		
		return 0;
	}
	
	//============================================================//
    //============================================================//
	//
	//     writeHeaderstoAscii()
	//
    //============================================================//
    //============================================================//
	public static void writeHeaderstoAscii(Ensemble ensemble, String fileName)
	{ 
		try
		{  
			// Opens the file for writing, replacing any existing content.
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
		
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			
			// Output layout: the first line lists each entry's table, the second each entry's
			// column, then one comma-separated line per trace, all in dictionary entry order.
			int num = dict.size();
			
			// Write first line - Table
			for(int n=0; n<num; n++)
			{
				EnsembleHeaderDictionary.Entry e = dict.getEntry(n);
				
				writer.write(e.Table);
				
				if(n < num-1)
				{
					writer.write(",");
				}
			}
			
			writer.newLine();
			
			// Write second line - Column
			for(int n=0; n<num; n++)
			{
				EnsembleHeaderDictionary.Entry e = dict.getEntry(n);
				
				writer.write(e.Column);
				
				if(n < num-1)
				{
					writer.write(",");
				}
			}
			
			writer.newLine();
			
			// Write Traces
			for(int t=0; t<ensemble.traceCount(); t++)
			{
				EnsembleTrace trace = ensemble.trace(t);
				
				for(int n=0; n<num; n++)
				{
					EnsembleHeaderDictionary.Entry e = dict.getEntry(n);
					
					// Each value is rendered by the header's getString at the entry's own Index,
					// so columns of every type come out as text.
					String s = trace.header().getString(e.Index);
					
					writer.write(s);
					
					if(n < num-1)
					{
						writer.write(",");
					}
				}
				
				writer.newLine();
			}
			
			
			writer.close();
		}
		catch(Exception error)  
		{ 
			ExceptionMonitor.add(error); 
		}
	}
	
	//============================================================//
    //============================================================//
	//
	//     applyLinearMoveout() 
	//
	// Moves the velocity function backwards in time.
	//
    //============================================================//
    //============================================================//
	public static boolean applyLinearMoveout(Ensemble ensemble, double velocity)
	{ 
		try
		{  
			return applyLinearMoveout(ensemble, velocity, false);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			return false;
		}
	}

	//===================================================================================
	//===================================================================================
	// applyLinearMoveout()
	//
	// if Undo == false, shift = velocity function moved backwards in time
	//
	// if Undo == true,  shift = velocity function moved forwards in time
	//
	//===================================================================================
	//===================================================================================
	public static boolean applyLinearMoveout(Ensemble ensemble, double velocity, boolean undo)
	{  
		try
		{
			if(ensemble.dictionary().containsEntry("Trace", "Offset") == false)    
			{
				if(computeAzimuthAndOffset(ensemble) == false)
				{
					return false;
				}
			}
			
			// After the Offset check above, addEntry is used here only to get the existing Offset
			// index.
			int indexOffset = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double offset = trace.header().getDouble(indexOffset);
				
				// Example: offset 1500 at velocity 3000 gives 500 ms. The coordinate moves by -500
				// without undo and +500 with undo, so undo with the same velocity and offsets
				// reverses the earlier call.
				double shift = 1000.0 * offset / velocity;
				
				if(undo) shift = -shift;
				
				trace.data().addShiftToFirstSampleCoord(-(float)shift);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			
			return false;
		}
	}
	
	//===================================================================================
	//===================================================================================
	// computeInlineCrossline()
	//===================================================================================
	//===================================================================================
	public static boolean computeInlineCrossline(Ensemble ensemble, Grid3D_Conversion grid3D)
	{  
		try
		{
			boolean ok = ensemble.dictionary().containsEntry("Shot", "Easting") &&
						 ensemble.dictionary().containsEntry("Shot", "Northing") &&
						 ensemble.dictionary().containsEntry("Receiver", "Easting") &&
						 ensemble.dictionary().containsEntry("Receiver", "Northing");
			
			if(ok == false) return false;
			
			int indexShotX     = ensemble.dictionary().getEntryIndex("Shot", "Easting");
			int indexShotY     = ensemble.dictionary().getEntryIndex("Shot", "Northing");
			int indexReceiverX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
			int indexReceiverY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
		
			int indexInline     = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
			int indexCrossline  = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double shotX     = trace.header().getDouble(indexShotX);
				double shotY     = trace.header().getDouble(indexShotY);
				double receiverX = trace.header().getDouble(indexReceiverX);
				double receiverY = trace.header().getDouble(indexReceiverY);
				
				// The shot–receiver midpoint is placed on the grid. The grid object's Inline and
				// Crossline fields are read right after setWorldLocation and are overwritten for
				// each trace.
				grid3D.setWorldLocation(0.5 * (receiverX + shotX), 0.5 *  (receiverY + shotY));
				
				trace.header().putDouble(indexInline, grid3D.Inline);
				trace.header().putDouble(indexCrossline, grid3D.Crossline);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	
	
	
	
	
	//===================================================================================
	//===================================================================================
	// setReceiverCoords()
	//===================================================================================
	//===================================================================================
	public static boolean setReceiverCoords(Ensemble ensemble, double x, double y)
	{  
		try
		{
			boolean ok = ensemble.dictionary().containsEntry("Receiver", "Easting") &&
						 ensemble.dictionary().containsEntry("Receiver", "Northing");
			
			if(ok == false) return false;
			
			int indexReceiverX     = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
			int indexReceiverY     = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
		
			// Every trace gets the same receiver position. Both entries must already exist, or
			// false is returned with no change.
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				trace.header().putDouble(indexReceiverX, x);
				trace.header().putDouble(indexReceiverY, y);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	
	
	//===================================================================================
	//===================================================================================
	// setShotCoords()
	//===================================================================================
	//===================================================================================
	public static boolean setShotCoords(Ensemble ensemble, double x, double y)
	{  
		try
		{
			boolean ok = ensemble.dictionary().containsEntry("Shot", "Easting") &&
						 ensemble.dictionary().containsEntry("Shot", "Northing");
			
			if(ok == false) return false;
			
			int indexShotX     = ensemble.dictionary().getEntryIndex("Shot", "Easting");
			int indexShotY     = ensemble.dictionary().getEntryIndex("Shot", "Northing");
		
			// As setReceiverCoords, for the shot position.
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				trace.header().putDouble(indexShotX, x);
				trace.header().putDouble(indexShotY, y);
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	

	
	
	
	//===================================================================================
	//===================================================================================
	// computeAzimuthAndOffset()
	//===================================================================================
	//===================================================================================
	public static boolean computeAzimuthAndOffset(Ensemble ensemble)
	{  
		try
		{
			boolean ok = ensemble.dictionary().containsEntry("Shot", "Easting") &&
						 ensemble.dictionary().containsEntry("Shot", "Northing") &&
						 ensemble.dictionary().containsEntry("Receiver", "Easting") &&
						 ensemble.dictionary().containsEntry("Receiver", "Northing");
			
			// All four coordinate entries are required. Offset, Azimuth, CdpX and CdpY are written
			// only when they are present.
			if(ok == false) return false;
			
			int indexShotX     = ensemble.dictionary().getEntryIndex("Shot", "Easting");
			int indexShotY     = ensemble.dictionary().getEntryIndex("Shot", "Northing");
			int indexReceiverX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
			int indexReceiverY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
			
			int indexOffset  = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Double);
			int indexAzimuth = ensemble.dictionary().addEntry("Trace", "Azimuth", DataType.Double);
			int indexMidX    = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
			int indexMidY    = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double shotX     = trace.header().getDouble(indexShotX);
				double shotY     = trace.header().getDouble(indexShotY);
				double receiverX = trace.header().getDouble(indexReceiverX);
				double receiverY = trace.header().getDouble(indexReceiverY);
				
				// Example: shot (0, 0) and receiver (300, 400) give offset 500, azimuth atan2(400,
				// 300) ≈ 0.927 radians counterclockwise from the Easting axis, and a midpoint of
				// (150, 200).
				double offX = (receiverX - shotX);
				double offY = (receiverY - shotY);
				
				double offset = Math.sqrt((offX * offX) + (offY * offY));
				
				double azimuth = Math.atan2(offY, offX); // NOTE: May need to rotate it 
				
				trace.header().putDouble(indexOffset, offset);
				trace.header().putDouble(indexAzimuth, azimuth);
				trace.header().putDouble(indexMidX, 0.5 * (receiverX + shotX));
				trace.header().putDouble(indexMidY, 0.5 * (receiverY + shotY));
			}
			
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); return false;
		}
	}
	
	//===================================================================================
	//===================================================================================
	// deleteTracesOutsideRange()
	//===================================================================================
	//===================================================================================
	public static void deleteTracesOutsideRange(Ensemble ensemble, double min, double max, String table, String column) throws Exception
	{     
		try
		{
			if(ensemble.dictionary().containsEntry(table, column) == false) return;
			
			int index = ensemble.dictionary().getEntryIndex(table, column);
			
			// Runs from the end so a removal never shifts a trace that is still to be visited;
			// going forward, removing trace 3 would move trace 4 into slot 3, and trace 4 would be
			// skipped.
			for(int n=ensemble.traceCount()-1; n>=0; n--)
			{
				double v = ensemble.trace(n).header().getDouble(index);
				
				// The bounds are inclusive; a value equal to min or max is kept.
				if(v < min || v > max)
				{
					ensemble.removeTrace(n);
				}
			}
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); 
	    }
	}
	
	//===================================================================================
	//===================================================================================
	// computeTraceHeaderRange()
	//===================================================================================
	//===================================================================================
	public static boolean computeTraceHeaderRange(Range_Double range, Ensemble ensemble, String table, String column) throws Exception
	{     
		try
		{
			// Cleared before the entry check, so a missing column leaves the range cleared and
			// returns false.
			range.clearRange();
			
			if(ensemble.dictionary().containsEntry(table, column) == false) return false;
			
			int index = ensemble.dictionary().getEntryIndex(table, column);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				double v = ensemble.trace(n).header().getDouble(index);
				
				range.expandRange(v);
			}
			
			// The result is whatever rangeValid reports once every trace value has been fed to
			// expandRange.
			return range.rangeValid();
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); 
	    	
	    	return false;
	    }
	}
	
	//================================================================================================
	//================================================================================================
	// createChildEnsemble()
	//
	// Creates a new ensemble with the same dictionary as the old ensemble.
	// Adds the traces from the original ensemble starting at the index specified
	// by the start argument, and continuing for count traces.
	//
	//================================================================================================
	//================================================================================================
	public static Ensemble createChildEnsemble(Ensemble ensemble, int start, int count) throws Exception
	{     
		try
		{
			ArrayList<EnsembleTrace> list = new ArrayList<EnsembleTrace>();
			
			for(int n=0; n<count; n++)
			{
				int index = n + start;
				
				// Indices outside the parent are skipped. With 10 traces, start 8 and count 5,
				// only traces 8 and 9 are taken.
				if(index >= 0 && index < ensemble.traceCount())
				{
					list.add(ensemble.trace(index));
				}
			}
			
			// The child uses the parent's dictionary object, and the list holds the parent's trace
			// objects, not copies of them.
			return new Ensemble(ensemble.dictionary(), list);
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); throw error;
	    }
	}
	
	//================================================================================================
	//================================================================================================
	// killDC()
	//
    //================================================================================================
    //================================================================================================
	public static void killDC(Ensemble ensemble) throws Exception
	{
		try
		{
			if(ensemble == null) return;
		
			int    indexTraceKilled = -9999;
			
			if(ensemble.dictionary().containsEntry("Trace", "Killed") == true)
			{
				indexTraceKilled  = ensemble.dictionary().getEntryIndex("Trace", "Killed");
			}
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				// PureDC is recomputed from the data on every call.
				trace.PureDC = trace.data().isDC();
				
				// When the Killed column exists, its value replaces the field before the OR, so an
				// earlier in-memory kill is dropped unless the header holds it.
				if(indexTraceKilled >= 0) trace.TraceKilled  = trace.header().getBool(indexTraceKilled);

				// A pure-DC trace is always killed. Without a Killed column, the field's previous
				// value is kept and ORed with PureDC.
				trace.TraceKilled  = trace.TraceKilled  || trace.PureDC;
				
				// Set Flags in Header
	
				if(indexTraceKilled >= 0)  
				{
					// The combined value is written back, so the header also records kills caused
					// by DC.
					trace.header().putBool(indexTraceKilled,  trace.TraceKilled);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	//================================================================================================
	//================================================================================================
	// killTraces()
	//
    //================================================================================================
    //================================================================================================
	public static void killTraces(Ensemble ensemble) throws Exception
	{
		try
		{
			int indexShotKilled  = -9999;
			int indexRecKilled   = -9999;
			int indexTraceKilled = -9999;
			
			if(ensemble.dictionary().containsEntry("Shot", "Killed") == true)
			{
				indexShotKilled  = ensemble.dictionary().getEntryIndex("Shot", "Killed");
			}
			
			if(ensemble.dictionary().containsEntry("Receiver", "Killed") == true)
			{
				indexRecKilled = ensemble.dictionary().getEntryIndex("Receiver", "Killed");
			}
			
			if(ensemble.dictionary().containsEntry("Trace", "Killed") == true)
			{
				indexTraceKilled = ensemble.dictionary().getEntryIndex("Trace", "Killed");
			}
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				// Copies the header kill states into the trace fields. Each field changes only
				// when its column exists; otherwise it keeps its current value.
				if(indexShotKilled >= 0) trace.ShotKilled = trace.header().getBool(indexShotKilled);
				if(indexRecKilled  >= 0) trace.ReceiverKilled = trace.header().getBool(indexRecKilled);
				if(indexTraceKilled  >= 0) trace.TraceKilled = trace.header().getBool(indexTraceKilled);
			}
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); 
	    	
	    	throw error;
	    }
	}
	//================================================================================================
	//================================================================================================
	// createChildEnsemble()
	//
	// Creates a new ensemble with the same dictionary as the old ensemble.
	// Adds the traces from the original ensemble for which the specified
	// table column has the specified value.
	//
	//================================================================================================
	//================================================================================================
	public static Ensemble createChildEnsemble(Ensemble ensemble, String table, String column, int val) throws Exception
	{     
		try
		{
			ArrayList<EnsembleTrace> list = new ArrayList<EnsembleTrace>();
			
			// A missing column gives an empty child that still uses the parent's dictionary, not
			// an error.
			if(ensemble.dictionary().containsEntry(table, column) == false) 
			{
				return new Ensemble(ensemble.dictionary(), list);
			}
			
			int index = ensemble.dictionary().getEntryIndex(table, column);
			
			for(int n=0; n<ensemble.traceCount(); n++)
			{
				// Values are compared as ints, and traces are added in their parent order.
				if(ensemble.trace(n).header().getInt(index) == val)
				{
					list.add(ensemble.trace(n));
				}
			}
			
			return new Ensemble(ensemble.dictionary(), list);
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); throw error;
	    }
	}
	
	//================================================================================================
	//================================================================================================
	// getUniqueHeaderArray()
	//================================================================================================
	//================================================================================================
	public static ArrayList<Integer>  getUniqueHeaderArray(Ensemble ensemble, String table, String column) throws Exception
	{     
		try
		{
		    ArrayList<Integer> list = new ArrayList<Integer>();
		    
			if(ensemble.dictionary().containsEntry(table, column) == false) 
			{
				return list;
			}
			
		    // The map serves only as a set of values already seen; its stored values are not read.
		    HashMap<HashKey_Integer, Integer> map = new HashMap<HashKey_Integer, Integer>();
		    
			int index = ensemble.dictionary().getEntryIndex(table, column);
		    
		    // One probe key is reused for every lookup, so no key is allocated per trace unless
		    // the value is new.
		    HashKey_Integer key = new HashKey_Integer(1);
		    
		    for(int n=0; n<ensemble.traceCount(); n++)
		    {
				key.Key = ensemble.trace(n).header().getInt(index);
				
				if(map.containsKey(key) == false)
				{
					list.add(new Integer(key.Key));

					// A fresh key is stored because the probe key's Key changes on the next trace;
					// putting the probe itself in the map would change a key already stored.
					map.put(new HashKey_Integer(key.Key), new Integer(key.Key));
				}
		     }
		    
		    // Sorted ascending, so insertion order is lost. Values 5, 3, 5, 1 give [1, 3, 5].
		    Collections.sort(list);
		    
		    return list;
	    }
		catch(Exception error)  
	    { 
	    	ExceptionMonitor.add(error); 
	    	
	    	throw error;
	    }
	}
	
}
