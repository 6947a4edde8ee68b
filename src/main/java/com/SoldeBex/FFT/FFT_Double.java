/*
 * Runs a radix-2 complex FFT over double arrays whose size N is the smallest power of two, at
 * least 4, that covers the input. forward copies data into shared real/imaginary buffers,
 * zero-pads them and transforms them in place. inverse transforms those same buffers back and
 * copies out the first n values. Both directions scale by 1/sqrt(N), so forward then inverse
 * returns the input. Amplitude and phase are derived from the buffers on demand and cached until
 * the next transform. Spike removal, phase rotation and envelope each run forward, edit the
 * spectrum, then run inverse, and inverse needs a preceding forward of the same length.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

public class FFT_Double {

  /**
   * Lengths below 16 are raised to 16, so the buffers start with at least 16 elements; for example
   * 10 gives 16 and 100 gives 128.
   */
  public FFT_Double(int length)
  {
    try {
      length = Math.max(length,16);
      resetLengths(length);
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  /**
   * Zeroes all four buffers but leaves m_phaseComputed as it is, so amplitude() and phase() then
   * return these zeros without recomputing.
   */
  public void clearArrays()
  {
    try {
      for (int k = 0; k < m_powerOfTwo; k++) {
        m_realComponent[k] = 0.0f;
        m_imaginaryComponent[k] = 0.0f;
        m_amplitude[k] = 0.0f;
        m_phase[k] = 0.0f;
      }
    }catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }

  }

  public void printInternal()
  {
    try {
      for (int k=0;k<m_powerOfTwo;k++)
      {
        // The 1e-60 keeps the square root argument above zero for empty bins.
        double amp = Math.sqrt(1.0e-60 + m_realComponent[k]*m_realComponent[k] +
           m_imaginaryComponent[k]*m_imaginaryComponent[k]);
        String s = String.format("%d     %f     %f     %f",k,m_realComponent[k],m_imaginaryComponent[k],amp);
        System.out.println(s);
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public int getPowerOfTwo()
  {
    return m_powerOfTwo;
  }

  /**
   * Length of the most recent forward input, or -1 when there was none or it failed; inverse
   * rejects any array of another length.
   */
  protected int m_forwardInputDataLength = -1;
  /**
   * Transform size N; all four buffers have this length after resetLengths.
   */
  protected int m_powerOfTwo = 1024;

  // input/output of forward||inverse
  protected double[] m_realComponent;
  protected double[] m_imaginaryComponent;
  // when phase is valid, m_amplitude is amplitude of phase, phase is phase angle
  protected boolean m_phaseComputed = false;

  protected double[] m_phase;
  protected double[] m_amplitude;

  // for envelope
  protected double m_temp[] = new double[10];
  /**
   * Bin of the largest amplitude in the lower half of the spectrum, written by
   * computeFrequencySpike and removeFrequencySpikes.
   */
  protected int m_freqSpikeIndex;

  /**
   * Doubles from 4 until len is covered, for example 100 goes 4, 8, ..., 128. Reallocation
   * discards the buffer contents. A len below 4 keeps the current size and buffers but still
   * clears the forward length.
   */
  protected void resetLengths(int len) throws Exception
  {
    try {
      m_forwardInputDataLength = -1;
      if (len < 4) return;
      m_powerOfTwo = 4;
      while (m_powerOfTwo < len) m_powerOfTwo *= 2;
      m_realComponent = new double[m_powerOfTwo];
      m_imaginaryComponent = new double[m_powerOfTwo];
      m_amplitude = new double[m_powerOfTwo];
      m_phase = new double[m_powerOfTwo];
    }catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Zero-power bins keep amplitude 0 and phase 0 without calling sqrt or atan2.
   */
  public void computePhase()
  {
    try {
      for (int kx = 0; kx < this.m_powerOfTwo; ++kx) {
        double real = m_realComponent[kx];
        double imag = m_imaginaryComponent[kx];
        double val = real * real + imag * imag;
        m_amplitude[kx] = 0.0f;
        m_phase[kx] = 0.0;
        if (val > 0.0) {
          m_amplitude[kx] = Math.sqrt(val);
          m_phase[kx] = Math.atan2(imag, real);
        }
      }
      m_phaseComputed = true;
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Rebuilds real and imaginary parts from amplitude and phase, reversing computePhase; this only
   * reaches the time domain through a later inverse call.
   */
  public void computeReIm()
  {
    try {
      for (int kx = 0; kx < this.m_powerOfTwo; ++kx) {
          m_realComponent[kx] = m_amplitude[kx] * Math.cos(m_phase[kx]);
          m_imaginaryComponent[kx] = m_amplitude[kx] * Math.sin(m_phase[kx]);
        }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * The accessors return the live internal buffers of length N, which a later resize replaces.
   */
  public double[] imag()
  {
    return m_imaginaryComponent;
  }

  public double[] real()
  {
    return m_realComponent;
  }
  /**
   * Computes amplitude and phase only if the current spectrum has not been converted yet.
   */
  public double[] amplitude()
  {
    if (!m_phaseComputed) computePhase();
    return m_amplitude;
  }
  public double[] phase()
  {
    if (!m_phaseComputed) computePhase();
    return m_phase;
  }

  /**
   * Transforms re, then repeatedly zeroes the strongest lower-half bin and its mirror while peak
   * over mean exceeds threshold (at least 10), then writes the inverse back into re. Example:
   * N=64, len=32, one bin at 31 and the rest summing to 3.1 gives sum 34.1, mean 1.066, ratio
   * 29.1, so that bin is removed; the new ratio is near 1 and the loop stops. The ratio can never
   * exceed len, so for N=16 (len 8) nothing is removed.
   */
  public void removeFrequencySpikes(double[]re,double threshold) throws Exception
  {
    try {
      threshold = Math.max(threshold, 10.0);
      if (re == null) return;
      if (re.length < 4) return;
      forward(re);

      computePhase();

      double sum = 0.0;
      double maxAmp = 0.0;

      int len = m_amplitude.length / 2;
      for (int i = 0; i < len; i++) {
        double amp = m_amplitude[i];
        sum += amp;
        if (amp > maxAmp) {
          maxAmp = amp;
          m_freqSpikeIndex = i;
        }
      }

      double avg = sum / len;
      double crit = maxAmp / avg;

      while (sum > 0 && crit > threshold) {

        m_imaginaryComponent[m_freqSpikeIndex] = 0.0;
        m_realComponent[m_freqSpikeIndex] = 0.0;
        m_amplitude[m_freqSpikeIndex] = 0.0;

        if (m_freqSpikeIndex > 0 || m_freqSpikeIndex < len) {
          // Bin N-k is the conjugate partner of bin k for real input; for k=0 this index is N, and
          // the bounds check skips it.
          int indy = m_imaginaryComponent.length - m_freqSpikeIndex;
          if (indy >= 0 && indy < m_imaginaryComponent.length) {
            m_imaginaryComponent[indy] = 0.0;
            m_realComponent[indy] = 0.0;
            m_amplitude[indy] = 0.0;
          }
        }

        // The running sum drops only the removed peak; mirror bins lie in the upper half and were
        // never counted.
        sum -= maxAmp;
        avg = sum / len;
        maxAmp = 0;
        for (int i = 0; i < len; i++) {
          double amp = m_amplitude[i];
          if (amp > maxAmp) {
            maxAmp = amp;
            m_freqSpikeIndex = i;
          }
        }
        crit = maxAmp / avg;
      }

      inverse(re);
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Returns the peak-to-mean ratio of the lower-half amplitudes and leaves the peak bin in
   * m_freqSpikeIndex; null or short input returns 1.
   */
  public double computeFrequencySpike(double[]re)throws Exception
  {
    double sum;
    double maxAmp;
    int len;
    try {
      m_freqSpikeIndex = 0;
      if (re == null) return 1.0f;
      if (re.length < 4) return 1.0f;
      forward(re);

      computePhase();

      sum = 0.0;
      maxAmp = 0.0;


      len = m_amplitude.length / 2;
      for (int k = 0; k < len; ++k) {
        double amp = m_amplitude[k];
        sum += amp;
        if (maxAmp < amp) {
          m_freqSpikeIndex = k;
          maxAmp = amp;
        }
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }

    double avg = sum / len;

    // The 1e-20 keeps an all-zero spectrum from dividing by zero, giving 0 instead.
    return maxAmp / (avg + 1.0e-20);
  }


  /**
   * im must have re's length. The buffers are resized only when n exceeds N or is at most N/2.
   * With N=128, n=100 reuses them, n=64 shrinks to 64 and n=129 grows to 256. Null or short input
   * returns with the forward length at -1, so a following inverse throws.
   */
  public void forward(double[]re,double[]im) throws Exception
  {
    try {
      m_phaseComputed = false;
      m_forwardInputDataLength = -1;
      if (re == null) return;
      if (re.length < 4) return;
      if (re.length != im.length) throw(new Exception("Lengths must be the same"));

      if (re.length > m_powerOfTwo || re.length <= (m_powerOfTwo / 2)) {
        resetLengths(re.length);
      }

      for (int k = 0; k < re.length; ++k) {
        m_realComponent[k] = re[k];
        m_imaginaryComponent[k] = im[k];
      }
      // Zero-pads the tail so that values from earlier calls do not enter the transform.
      for (int k = re.length; k < m_powerOfTwo; ++k) {
        m_realComponent[k] = 0.0f;
        m_imaginaryComponent[k] = 0.0f;
      }

      complexToComplex(1); // forward

      // Set only after a successful transform.
      m_forwardInputDataLength = re.length; // length of input data
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }
  }
  /**
   * Same as the two-array forward, with the imaginary input taken as zero.
   */
  public void forward(double[]re) throws Exception
  {
    try {
      m_phaseComputed = false;
      m_forwardInputDataLength = -1;
      if (re == null) return;
      if (re.length < 4) return;

      if (re.length > m_powerOfTwo || re.length <= (m_powerOfTwo / 2)) {
        resetLengths(re.length);
      }

      for (int k = 0; k < re.length; ++k) {
        m_realComponent[k] = re[k];
        m_imaginaryComponent[k] = 0.0;
      }
      for (int k = re.length; k < m_powerOfTwo; ++k) {
        m_realComponent[k] = 0.0;
        m_imaginaryComponent[k] = 0.0;
      }

      complexToComplex(1); // forward

      m_forwardInputDataLength = re.length; // length of input data
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }
  }
  /**
   * Transforms the current buffers back in place and copies the first n values; im must hold at
   * least n values. The buffers then hold time-domain data, so calling inverse again would
   * transform them once more.
   */
  public void inverse(double[]re,double[] im) throws Exception
  {
    try {
      m_phaseComputed = false;
      if (re.length != m_forwardInputDataLength) throw(new Exception("re.length != m_mostRecentLength"));
      complexToComplex(-1); // inverse
      for (int i = 0; i < re.length; i++) {
        re[i] = m_realComponent[i];
        im[i] = m_imaginaryComponent[i];
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }
  }
  /**
   * Lets a caller that filled the buffers directly, without forward, pass the length check in
   * inverse.
   */
  public void setForwardInputDataLength(int forwardInputDataLength){m_forwardInputDataLength = forwardInputDataLength;}
  public void inverse(double[]re) throws Exception
  {
    try {
      m_phaseComputed = false;
      if (re.length != m_forwardInputDataLength) throw(new Exception("re.length != m_mostRecentLength"));
      complexToComplex(-1); // inverse
      for (int i = 0; i < re.length; i++) {
        re[i] = m_realComponent[i];
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw(error);
    }
  }
  /**
   * In-place iterative radix-2 transform: a bit-reversal permutation, then log2 N butterfly
   * stages. The twiddle is cos(theta) + i sin(theta) with theta = sign*pi*m/mmax, so -1 uses the
   * conjugate twiddles of +1.
   */
  protected void complexToComplex(int sign)  {
    // REFERENCE: Cooley, Lewis, Welch, "The Fast Fourier Transform, and its
    // applications," IEEE trans. education, vol. E-12, No. 1 (March 1969)
    try {
      int istep;
      int i, j, m, mmax;
      double theta;
      double wr, wi;
      double delta;
      double tr, ti;
      double tempr, tempi;
      // Applied once to every element during the permutation; for N=16 it is 0.25, so forward and
      // inverse together scale by 1/16.
      double scalar = Math.sqrt(1.0f / m_powerOfTwo);
      // bit reversal, scaling as it goes
      j = 0;
      for (i = 0; i < m_powerOfTwo; i++) {
        // Each pair is swapped once, when i first meets it, and both elements are scaled; when j
        // equals i the element is scaled in place.
        if (j >= i) {
          tempr = scalar * m_realComponent[j];
          tempi = m_imaginaryComponent[j] * scalar;
          m_realComponent[j] = scalar * m_realComponent[i];
          m_imaginaryComponent[j] = scalar * m_imaginaryComponent[i];
          m_realComponent[i] = tempr;
          m_imaginaryComponent[i] = tempi;
        }
        // Advances j as a bit-reversed counter; for N=8, j runs 0, 4, 2, 6, 1, 5, 3, 7.
        m = m_powerOfTwo / 2;
        while ((m >= 1) && (j >= m)) {
          j -= m;
          m /= 2;
        }
        j += m;
      }
      mmax = 1;
      istep = 2 * mmax;
      // mmax is half the butterfly span and doubles 1, 2, 4, ... up to N/2.
      while (mmax < m_powerOfTwo) {
        delta = sign * (float) Math.PI / (double) mmax;
        for (m = 0; m < mmax; m++) {
          theta = delta * m;
          wr = Math.cos(theta);
          wi = Math.sin(theta);
          for (i = m; i < m_powerOfTwo; i += istep) {
            j = i + mmax;
            // t = w*x[j], then x[j] = x[i] - t and x[i] = x[i] + t.
            tr = (wr * m_realComponent[j] - wi * m_imaginaryComponent[j]);
            ti = (wr * m_imaginaryComponent[j] + wi * m_realComponent[j]);
            m_realComponent[j] = m_realComponent[i] - tr;
            m_imaginaryComponent[j] = m_imaginaryComponent[i] - ti;
            m_realComponent[i] += tr;
            m_imaginaryComponent[i] += ti;
          }
        }
        mmax = istep;
        mmax = istep;
        istep = 2 * mmax;
      }
      return;
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Multiplies bins 1 to N/2-1 by e^(-i radians) and bins N/2+1 to N-1 by e^(+i radians), which
   * keeps the conjugate symmetry so the output stays real. DC and bin N/2 are left unchanged.
   * Errors are logged and not rethrown.
   */
  public void rotatePhase(double radians,double[]input)
  {
    try {
      if (input == null) return;
      if (input.length < 4) return;

      double cs = Math.cos(radians);
      double sn = Math.sin(radians);

      forward(input);
      int middle = m_powerOfTwo / 2;
      int start, end;
      // positive frequencies
      start = 1;
      end = middle;
      for (int k = start; k < end; ++k) {
        double rel = m_realComponent[k];
        double img = m_imaginaryComponent[k];
        m_realComponent[k] = cs * rel + sn * img;
        m_imaginaryComponent[k] = cs * img - sn * rel;
      }

      // Negative frequencies
      start = middle + 1;
      end = m_powerOfTwo;
      for (int k = start; k < end; ++k) {
        double rel = m_realComponent[k];
        double img = m_imaginaryComponent[k];

        m_realComponent[k] = cs * rel - sn * img;
        m_imaginaryComponent[k] = cs * img + sn * rel;
      }

      inverse(input);
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * A pi/2 rotation turns the input into its quadrature copy. Each output sample is sqrt(x^2 +
   * q^2) with x taken from the saved original, for example 3 and 4 give 5. The input array is
   * overwritten.
   */
  public void envelope(double[]input)
  {
    try {
      double radians = Math.PI / 2.0f;
      if (input == null) return;
      if (input.length < 4) return;
      if (m_temp.length != input.length) m_temp = new double[input.length];
      System.arraycopy(input, 0, m_temp, 0, input.length);
      rotatePhase(radians, input);
      for (int k = 0; k < input.length; ++k) {
        input[k] = Math.sqrt(input[k] * input[k] + m_temp[k] * m_temp[k]);
      }
    } catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }


}
