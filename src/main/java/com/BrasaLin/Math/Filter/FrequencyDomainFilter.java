package com.BrasaLin.Math.Filter;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.FFT.FFT_1D_Wrapper;

/**
 * Multiplies each FFT bin by a cached filter. The filter is rebuilt when the FFT length changes, a
 * setting changes, or the sample interval moves by more than 0.001.
 */
public class FrequencyDomainFilter
{
	public enum FilterType
	{
		Butterworth,
	};
	protected FilterType m_type = FilterType.Butterworth;
	protected FFT_1D_Wrapper m_fft = new FFT_1D_Wrapper(10);
	protected float[] m_filter = new float[3];
	protected boolean m_dirty = true;
	protected float m_sampleInterval = 1.0f;
	
	protected float m_buttFreq1 = 0.0f;
	protected float m_buttFreq2 = 0.0f;

	public FrequencyDomainFilter()
	{
		setButterworth(20.0f,25.0f);
	}

	public void setButterworth(float f1, float f2)
	{
		m_type = FilterType.Butterworth;
		m_dirty = true;
		m_buttFreq1 = f1;
		// f2 stays at least 0.01 above f1, so the taper denominator is never zero.
		m_buttFreq2 = Math.max(m_buttFreq1+0.01f, f2);
	}

	protected float[] m_temp = new float[2]; 
	/**
	 * Errors are printed and not rethrown, so later traces are skipped.
	 */
	public void apply(Ensemble e)
	{
		try
		{
			for(int n=0; n<e.traceCount(); n++)
			{
				EnsembleTrace t= e.trace(n);
				int len = t.data().length();
				// The buffer is reused while trace lengths match.
				if(len != m_temp.length) m_temp = new float[len];
				t.data().copyToArray(m_temp);
				this.apply(m_temp, t.data().getSampleInterval());
				t.data().insertArray(m_temp, m_temp.length);
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}

	}
	
	public void apply(float[] data, float sampleInterval)
	{
		try
		{
			// Transform to FFT space.
			// The filter is applied to the actual
			// sample interval being used.
			// Therefore we do NOT reset or restore
			// before or after since that would simply
			// get undone during the forward or inverse FFT
			m_fft.forward(data);

			// Make sure the size of the filter array
			// is correct. If we have modified the filter
			// response in any way, recompute or if the
			// requested sample interval is different.
			int len=m_fft.getPowerOfTwo();
			if(len != m_filter.length || m_dirty || Math.abs(sampleInterval-m_sampleInterval) > 0.001) recomputeFilter(len, sampleInterval);
			
			// Scale the spectrum by the filter.
			float[] re = m_fft.real();
			float[] im = m_fft.imag();
			for(int n=0; n<len; n++)
			{
				// Apply the filter
				re[n] = m_filter[n]*re[n];
				im[n] = m_filter[n]*im[n];
			}

			// Transform back from FFT space.
			m_fft.inverse(data);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
	protected void recomputeFilter(int len, float sampleInterval)
	{
		try
		{
			m_dirty = false;
			m_sampleInterval = sampleInterval;
			
			
			// Re-create the filter for the requested size.
			m_filter = new float[len];
			
			// Always kill the Nyquist frequency
			int mid = len/2;
			// Bin len/2 is the Nyquist bin and is always zeroed. The DC bin below is set to 1.
			m_filter[mid] = 0.0f;
			
			// Butterworth.
			if(m_type == FilterType.Butterworth)
			{
				// Big frequency points
				m_filter[0] = 1.0f; // DC level
				
				for(int n=1; n<mid; n++)
				{
					m_filter[n] = 0.0f;
					
					// The bin frequency is n/(len·dt), with dt in ms. dt 4, len 256, n 10 give a
					// period of 0.1024 s, about 9.77 Hz.
					float period = 1.0E-3f * sampleInterval * len / n;
					float frequency = 1.0f / period;
					// Full pass up to f1, a linear taper to 0 at f2, and 0 above. At exactly f1
					// both branches give 1.
					if(frequency <= m_buttFreq1) m_filter[n] = 1.0f;
					if(frequency >= m_buttFreq1 && frequency <= m_buttFreq2) m_filter[n] = (m_buttFreq2-frequency) / (m_buttFreq2 - m_buttFreq1);
					
					// The negative-frequency bin is mirrored so the spectrum stays symmetric and
					// the inverse stays real.
					m_filter[len-n] = m_filter[n];
				}
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
}
