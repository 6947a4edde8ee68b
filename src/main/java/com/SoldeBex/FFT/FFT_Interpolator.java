/*
 * Resamples a float trace at fractional positions. setInputTrace transforms the trace and copies
 * its spectrum into one m_numUptick times longer with zeros in the middle. It then
 * inverse-transforms that spectrum into an upsampled m_outputTrace, from which getValue
 * interpolates linearly. shift uses this to move a trace in place by a fractional number of
 * samples. prepareCenteredWindow cuts a masked window from m_outputTrace and returns its peak
 * spectral amplitude, so setInputTrace must run first.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.Arrays;

public class FFT_Interpolator {

  /**
   * The defaults are a 32-sample window with taper 2; setNumUptick then rebuilds the arrays for a
   * factor of 4.
   */
  public FFT_Interpolator()
  {
    prepareWindowAndTaper(32, 2, true);
    setNumUptick(4);
  }

  public float[] windowAmplitude(){return m_fftWindow.amplitude();}
  public float[] output(){return m_outputTrace;}
  public boolean valid(){return m_inputValid;}

  /**
   * Rounds up to a power of two, at least 2: 1 gives 2, 3 gives 4 and 5 gives 8. The window arrays
   * are rebuilt because their length is the window length times this factor.
   */
  public void setNumUptick(int numUptick) // 2, 4, 8 sensible
  {
    m_numUptick = 2;
    while(m_numUptick < numUptick) m_numUptick *= 2;
    prepareWindowAndTaper(m_windowLength,m_taperLength,m_applyTaper);
  }
  protected int m_numUptick = 4;
  protected int m_windowLength = 32;
  protected int m_taperLength = 2;
  protected boolean m_applyTaper = true;
  protected float[]m_windowArray;
  protected float[]m_maskArray;
  protected float[]m_bufferedWindowArray;
  public float[]bufferedWindowArray(){return m_bufferedWindowArray;}
  public float[]windowArray(){return m_windowArray;}

  protected float[] m_inputTrace = new float[10];
  protected float[] m_outputTrace = new float[10];

  protected FFT_1D_Wrapper m_fftInput = new FFT_1D_Wrapper(100);
  protected FFT_1D_Wrapper m_fftOutput = new FFT_1D_Wrapper(100);
  protected FFT_1D_Wrapper m_fftWindow = new FFT_1D_Wrapper(10);
  protected boolean m_inputValid = false;

  /**
   * The window length is at least 8 and the taper is capped at a quarter of it; the taper is
   * applied only when it is 2 or more. The mask is all ones with linear ends, so taper 2 gives
   * 1/3, 2/3, 1, ..., 1, 2/3, 1/3. The mask covers windowLength*numUptick upsampled samples.
   */
  public void prepareWindowAndTaper(int windowLength,int taperLength,boolean applyTaper)
  {
    try {
      m_windowLength = Math.max(windowLength,8);
      m_taperLength = Math.max(taperLength,0);
      m_taperLength = Math.min(taperLength,m_windowLength/4);
      m_applyTaper = applyTaper && (m_taperLength >= 2);
      m_windowArray = new float[m_windowLength * m_numUptick];
      m_maskArray = new float[m_windowLength * m_numUptick];
      for (int k = 0; k < m_maskArray.length; ++k) {
        m_maskArray[k] = 1.0f;
      }

      // buffer length is a power of two (at least 256) that holds the window array (for FFT)
      int buffLen = 256;
      while (buffLen < m_windowArray.length) buffLen *= 2;
      m_bufferedWindowArray = new float[buffLen];

      // Without a taper the mask stays all ones.
      if (!m_applyTaper) return;

      for (int k = 0; k < m_taperLength; ++k) {
        m_maskArray[k] = (float) (k + 1) / (float) (m_taperLength + 1);
        m_maskArray[m_maskArray.length - k - 1] = m_maskArray[k];
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  // returns the maximum FFT amplitude of the window
  public float prepareCenteredWindow(int mid,boolean applyMask)
  {
    try {
      // copy the window of output data centered at mid
      int outputIndex = mid - (m_windowArray.length / 2);
      for (int j = 0; j < m_windowArray.length; ++j) {
        m_windowArray[j] = 0.0f;
        if(outputIndex >= 0 && outputIndex < m_outputTrace.length) m_windowArray[j] = m_outputTrace[outputIndex];
        ++outputIndex;
        if (applyMask) m_windowArray[j] = m_windowArray[j] * m_maskArray[j];
      }

      // compute this fft of the window
      for (int k = 0; k < m_windowArray.length; ++k) {
        m_bufferedWindowArray[k] = m_windowArray[k];
      }
      for (int k = m_windowArray.length; k < m_bufferedWindowArray.length; ++k) {
        m_bufferedWindowArray[k] = 0.0f;
      }
      // The transform object is replaced only when it is too small for the buffer.
      if (m_bufferedWindowArray.length > m_fftWindow.getPowerOfTwo()) {
        m_fftWindow = new FFT_1D_Wrapper(m_bufferedWindowArray.length);
      }
      m_fftWindow.forward(m_bufferedWindowArray);

      // compute the amplitude
      float m[] = m_fftWindow.amplitude();
      float maxM = 0.0f;
      for (int j = 0; j < m.length; ++j) {
        maxM = Math.max(maxM,m[j]);
      }
      return maxM;

    }catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
    // Reached only after a logged exception.
    return 0.0f;
  }
  // shift has units of sample number (float)
  public void shift(float[]trace,float shift)
  {
    try {

      setInputTrace(trace); // sets valid
      if (!m_inputValid) return;
      // populate the return trace
      for (int k = 0; k < trace.length; ++k) {
        // Output sample k is read at input position k - shift, so a positive shift delays the
        // trace; shift 0.5 reads halfway between k-1 and k.
        trace[k] = getValue(k - shift);
      }
    }catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  // upsamples the trace by m_numUptick through zero padding in the frequency domain
  public void setInputTrace(float[]trace)
  {
    try {
      m_inputValid = false;
      if (trace == null) return;
      if (trace.length < 4) return;

      // The buffer only grows; the tail past the trace is zeroed so older data does not enter the
      // transform.
      if (m_inputTrace.length < trace.length) m_inputTrace = new float[trace.length];
      System.arraycopy(trace, 0, m_inputTrace, 0, trace.length);
      Arrays.fill(m_inputTrace, trace.length, m_inputTrace.length, 0.0f);

      if (m_inputTrace.length > m_fftInput.getPowerOfTwo()) {
        m_fftInput = new FFT_1D_Wrapper(m_inputTrace.length);
      }
      m_fftInput.forward(m_inputTrace);

      int powerOfTwoInp = m_fftInput.getPowerOfTwo();
      // For example, an input transform size of 128 with factor 4 gives 512 output samples.
      int powerOfTwoOut = m_numUptick * powerOfTwoInp;

      if (m_outputTrace.length != powerOfTwoOut) m_outputTrace = new float[powerOfTwoOut];
      // we need to initialize the output fft array
      if (powerOfTwoOut != m_fftOutput.getPowerOfTwo()) m_fftOutput = new FFT_1D_Wrapper(powerOfTwoOut);
      m_fftOutput.clearArrays();

      int inHalf = powerOfTwoInp / 2;

      float[] outputReal = m_fftOutput.real();
      float[] outputImag = m_fftOutput.imag();

      float[] inputReal = m_fftInput.real();
      float[] inputImag = m_fftInput.imag();

      int lenOut = powerOfTwoOut - 1;
      int lenInp = powerOfTwoInp - 1;
      float scalar = (float) Math.sqrt(m_numUptick);

      // zero out the output array
      for (int k = 0; k < outputReal.length; ++k) {
        outputReal[k] = 0.0f;
        outputImag[k] = 0.0f;
      }
      // copy from the inputTrace data, zero the center of the output data
      for (int k = 0; k < inHalf; ++k) {
        outputReal[k] = scalar * inputReal[k];
        outputImag[k] = scalar * inputImag[k];
        outputReal[lenOut - k] = scalar * inputReal[lenInp - k];
        outputImag[lenOut - k] = scalar * inputImag[lenInp - k];
      }
      // The output spectrum was filled directly rather than by forward, so its length is set here
      // to pass the check in inverse.
      m_fftOutput.setForwardInputDataLength(m_outputTrace.length);
      m_fftOutput.inverse(m_outputTrace);
      m_inputValid = true;
    }catch(Exception error)
    {
        ExceptionMonitor.add(error);
    }
  }

  /**
   * Converts an input-sample position to an upsampled index. Negative positions give 0, indexes
   * below 1 give the first sample and indexes at the last sample or beyond give the last sample.
   * Otherwise it interpolates: with factor 4, position 2.3 becomes 9.2, which gives 0.8*out[9] +
   * 0.2*out[10].
   */
  protected float getValue(float sampleIndex) throws Exception
  {
    try {

      sampleIndex *= m_numUptick;
      if (sampleIndex < 0) return 0.0f;
      int indy1 = (int) sampleIndex;
      if (indy1 <= 0) return m_outputTrace[0];

      int indy2 = indy1 + 1;
      if (indy2 >= m_outputTrace.length) return m_outputTrace[m_outputTrace.length - 1];

      float val = sampleIndex - (float) indy1;
      return (1 - val) * m_outputTrace[indy1] + val * m_outputTrace[indy2];
    }catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }
  }
}
