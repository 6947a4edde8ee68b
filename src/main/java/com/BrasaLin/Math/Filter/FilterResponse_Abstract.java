package com.BrasaLin.Math.Filter;

public abstract class FilterResponse_Abstract
{
	/**
	 * Starts true, so a new response always reads as modified. Setters raise it and consumers
	 * clear it after rebuilding.
	 */
	protected boolean m_modified = true;
	
	public boolean responseModified()
	{
		return m_modified;
	}
	
	public void clearResponseModified()
	{
		m_modified = false;
	}
	
	/**
	 * Converts a frequency in Hz
	 * to a response between 0 and 1
	 * 
	 * @param frequency Frequency in Hz
	 * @return The response between 0 and 1
	 */
	public abstract float response(float frequency);
	}
