package com.BrasaLin.Math.Filter;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Symmetric FIR convolution. m_filter holds the center coefficient at index 0 and one side after
 * it. Using the same weights on both sides avoids any phase shift.
 */
public class ZeroPhaseFilter_TimeDomain
{
	protected boolean m_filterValid = false;
	protected FilterResponse_Abstract m_response = null;
	protected boolean m_dirty = true;
	
	protected float m_digi = 4.0f;
	protected int   m_filterLength = 1;
	protected float[]m_filter = new float[1];
	
	protected float[] m_temp = new float[300];
	
	// Apply a .5 & .25 .25 filter using our own
	// convolution flavor.
	public void applySimpleLP(float[] data, int length)
	{
		// Weights are 0.25, 0.5, 0.25. At each end the missing neighbour is dropped, so a constant
		// 4 becomes 3 at the first and last samples. Null data, or fewer than 10 samples, is left
		// unchanged.
		try
		{
			// Can't do anything if no data.
			if(data == null) return;
			
			// Make sure the requested length is legit
			length = Math.min(length, data.length);
			if(length < 10) return;
			
			// Our temp buffer must be long enough
			if(length > m_temp.length) m_temp = new float[length+100];
		
			// Apply the filter.
			// Data is never processed twice.
			for(int n=0; n<length; n++)
			{
				// Apply the center of the filter
				float sum = 0.25f * 2.0f * data[n];
				
				// Apply the left side of the filter
				int index = n-1;
				if(index >= 0) sum += 0.25f * data[index];
				
				// Apply the right side of the filter
				index = n+1;
				if(index < length) sum += 0.25f * data[index];
				
				// Save the result
				m_temp[n] = sum;
			}
			
			// copy the result back
			for(int n=0; n<length; n++) 
			{
				// Results go to m_temp during the pass, so every output reads unfiltered
				// neighbours. Writing into data directly would feed filtered values forward.
				data[n] = m_temp[n];
			}	
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void apply(float[] data, int length)
	{
		try
		{
			// Can't do anything if no response.
			if(m_response == null) return;
			
			// Can't do anything if no data.
			if(data == null) return;
			
			// Make sure the requested length is legit
			length = Math.min(length, data.length);
			// Same limits as applySimpleLP. Nothing happens without a response.
			if(length < 10) return;
			
			// Re-compute the half filter?
			if(m_response.responseModified() || m_dirty || !m_filterValid) computeFilter();
			
			// Are we still invalid?
			// We might be invalid if the filter
			// type does not yet support arbitrary
			// length. Punt for now.
			if(!m_filterValid) return;
			
			// Our temp buffer must be long enough
			if(length > m_temp.length) m_temp = new float[length+100];
		
			// Apply the filter.
			// Data is never processed twice.
			for(int n=0; n<length; n++)
			{
				// Apply the center of the filter
				float sum = m_filter[0] * data[n];
				
				// Apply the left and right sideds
				// of the the filter
				for(int k=1; k<m_filter.length; k++)
				{
					// Apply the left side of the filter
					int index = n-k;
					// Taps past either end are dropped without renormalising, so the first and
					// last m_filter.length-1 samples lose weight.
					if(index >= 0) sum += m_filter[k] * data[index];
					
					// Apply the right side of the filter
					index = n+k;
					if(index < length) sum += m_filter[k] * data[index];
				}
				
				// Save the result
				m_temp[n] = sum;
			}
			
			// copy the result back
			for(int n=0; n<length; n++) 
			{
				data[n] = m_temp[n];
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	protected void computeFilter()
	{
		try
		{
			// m_dirty is raised first, so an exception part way through leaves the filter marked
			// for recomputation. It is cleared only at the end.
			m_filterValid = false;
			
			// Good for now.
			// Enall other situations assume dirty
			m_dirty = true;
			
			//
			// We can't rework with no response
			//
			if(m_response == null) return;
			
			// How long is our filter.
			int upperIndex = m_filterLength/2;
			
			// Convert the filter index to sample frequency
			float ffac = 1000.0f / (m_digi*m_filterLength);
			
			// Compute the filter coefficients directly
			// via the discrete fourier transform.
			// This works because the filter response
			// is symmetric around the Nyquest frequency.
			// 
			// Note, theta is computed via 2pi increments
			// around the entire filter length.
			//
			for(int n=0; n<m_filter.length; n++)
			{
				// Currently computing cosine frequency.
				float theta = 6.2831855f * n / m_filterLength;
				
				// Include the DC level
				float sum = m_response.response(0.0f);
				
				// Sum the symmetric +k and -k terms
				// up to the Nyquest index.
				for(int k=1; k<=upperIndex; k++)
				{
					// What is the frequency
					// at this index in the
					// sampling domain?
					float frequency = ffac * k;
					// With digi 4 and length 11, ffac is 1000/44, about 22.7 Hz per index, and k
					// runs from 1 to 5.
					float response = m_response.response(frequency);
					
					// Note, summing +K and -K.
					sum = sum + 2.0f * response * (float)Math.cos(theta * k);
				}
				
				// Save the result
				m_filter[n] = sum / m_filterLength;
			}
			
			// No more changes
			// till the response is modified.
			m_response.clearResponseModified();
			// Set only after every coefficient is written.
			m_filterValid = true;
			m_dirty = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void setResponse(FilterResponse_Abstract resp)
	{
		try
		{
			m_response = resp;
			m_dirty = true;
			m_filterValid = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * digi is the sample interval in ms, as the 1000 in ffac assumes. Changes under 0.001 are
	 * ignored.
	 */
	public void setDigi(float digi)
	{
		try
		{
			float d = Math.abs(digi-m_digi);
			if(d < 0.001f) return;
	
			m_digi = digi;
			m_dirty = true;
			m_filterValid = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * @param len The desired filter length.
	 */
	public void setFilterLength(int len)
	{
		try
		{
			// This compares against the requested length before clamping. Repeating an
			// out-of-range value such as 200 therefore marks the filter dirty every time.
			if(m_filterLength == len) return;
			
			m_dirty = true;
			m_filterValid = false;
			
			// Make sure we are of an ok length for
			// convolution.
			m_filterLength = Math.max(11,len);
			m_filterLength = Math.min(121,m_filterLength);
			
			// We must be an odd length so we have a
			// center point.
			if(m_filterLength%2 ==0) m_filterLength++;
			
			// We only need to compute one
			// half (with the center) of
			// our filter length.
			int arrayLen = 1 + m_filterLength/2;
			m_filter = new float[arrayLen];
			// Placeholder until computeFilter runs. m_filterValid is false, so apply recomputes
			// before using it.
			m_filter[0] = 1.0f;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

}
