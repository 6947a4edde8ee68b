/*
 * Runs an in-place radix-2 complex FFT on float data padded to a power-of-two length N, and builds
 * spectral tools on top of it. forward copies the caller's samples into the shared m_realComponent
 * and m_imaginaryComponent buffers, zero-pads them, transforms them with sign +1 and records the
 * input length. inverse transforms the same buffers with sign -1 and copies back only that many
 * leading samples, so an inverse must follow a forward of the same length. Both directions scale
 * by 1/sqrt(N), so a forward followed by an inverse returns the input. Amplitude and phase are
 * derived from the buffers on demand and cached until the next forward or inverse.
 * removeFrequencySpikes, rotatePhase and envelope run a forward, change the spectrum and write an
 * inverse back into the caller's array, while computeFrequencySpike only measures the spectrum.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

////////////////////////////////////////////////////////////////////////////////
//Fast Fourier Transform
////////////////////////////////////////////////////////////////////////////////
public class FFT_1D_Wrapper
{
   /**
    * Length of the input to the last successful forward. It is -1 after construction, after a
    * resize, or after a forward that returned early or threw, and inverse then rejects every
    * array.
    */
   protected int     m_forwardInputDataLength = -1;
   /**
    * Internal buffer length N; once the constructor has run it is a power of two of at least 4,
    * and all four buffers have this length.
    */
   protected int     m_powerOfTwo             = 1024;
   protected float[] m_realComponent;
   protected float[] m_imaginaryComponent;

   /**
    * Rounds the requested length up to a power of two, with requests below 16 raised to 16, so 10
    * gives N = 16 and 100 gives N = 128.
    */
   public FFT_1D_Wrapper(int length)
   {
      try
      {
         length = Math.max(length, 16);  //Min size limit

         resetLengths(length);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   /**
    * Zeros the spectrum and the stored amplitude and phase over all N entries.
    */
   public void clearArrays()
   {
      try
      {
         for (int n = 0; n < m_powerOfTwo; ++n)
         {
            m_realComponent[n]      = 0.0f;
            m_imaginaryComponent[n] = 0.0f;

            m_amplitude[n] = 0.0f;
            m_phase[n]      = 0.0f;
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   public void printInternal()
   {
      try
      {
         for (int n = 0; n < m_powerOfTwo; ++n)
         {
            // Adding 1e-60 keeps the square-root argument above zero; the sum is done in double
            // before the cast to float.
            float amp = (float)Math.sqrt(1e-60 + m_realComponent[n] * m_realComponent[n] + m_imaginaryComponent[n] * m_imaginaryComponent[n]);

            String s = String.format("%d     %f     %f     %f", n, m_realComponent[n], m_imaginaryComponent[n], amp);

            System.out.println(s);
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   public int getPowerOfTwo()
   {
      return m_powerOfTwo;
   }

   /**
    * Picks the smallest power of two of at least 4 that holds len and allocates new buffers of
    * that size, so any arrays passed to setReal or setImag are dropped. Worked: len 16 goes 4, 8,
    * 16 and stops; len 17 goes on to 32.
    */
   protected void resetLengths(int len) throws Exception
   {
      try
      {
         // Reallocation discards any earlier forward result, so inverse must not accept it.
         m_forwardInputDataLength = -1;

         if (len < 4)
         {
            // Lengths below 4 leave N and the buffers as they were.
            return;  //Min limit
         }

         m_powerOfTwo = 4;

         while (m_powerOfTwo < len)
         {
            m_powerOfTwo *= 2;
         }

         m_realComponent      = new float[m_powerOfTwo];
         m_imaginaryComponent = new float[m_powerOfTwo];

         m_amplitude = new float[m_powerOfTwo];
         m_phase      = new float[m_powerOfTwo];
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   /**
    * Converts each bin to polar form, and bins with zero power get amplitude 0 and phase 0.
    * Setting m_phaseComputed lets amplitude() and phase() return these arrays without recomputing
    * until a forward or inverse clears the flag.
    */
   public void computePhase()
   {
      try
      {
         for (int n = 0; n < m_powerOfTwo; ++n)
         {
            float x = m_realComponent[n];
            float y = m_imaginaryComponent[n];
            float rad = x * x + y * y;

            m_amplitude[n] = 0.0f;
            m_phase[n]      = 0.0f;

            if (rad > 0.0f)
            {
               m_amplitude[n] = (float)Math.sqrt(rad);
               m_phase[n]      = (float)Math.atan2(y, x);
            }
         }

         m_phaseComputed = true;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   /**
    * Polar to rectangular, the reverse of computePhase: it rebuilds the spectrum from m_amplitude
    * and m_phase, so edits made to those arrays take effect on the next inverse.
    */
   public void computeReIm()
   {
      try
      {
         for (int n = 0; n < m_powerOfTwo; ++n)
         {
            m_realComponent[n]      = m_amplitude[n] * (float)Math.cos(m_phase[n]);
            m_imaginaryComponent[n] = m_amplitude[n] * (float)Math.sin(m_phase[n]);
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   public float[] imag()
   {
      return m_imaginaryComponent;
   }

   public float[] real()
   {
      return m_realComponent;
   }

   /**
    * Replaces the buffer itself. Later loops index it up to N, so it must hold at least N entries,
    * and the next resize in forward replaces it again.
    */
   public void setImag(float[] im)
   {
      m_imaginaryComponent = im;
   }

   public void setReal(float[] re)
   {
      m_realComponent = re;
   }

   protected boolean m_phaseComputed = false;
   protected float[] m_phase;
   protected float[] m_amplitude;

   /**
    * Computes on first access after a forward or inverse. The returned array is the internal one,
    * and later computePhase calls refill it in place.
    */
   public float[] amplitude()
   {
      if (!m_phaseComputed)
      {
         computePhase();
      }

      return m_amplitude;
   }

   public float[] phase()
   {
      if (!m_phaseComputed)
      {
         computePhase();
      }

      return m_phase;
   }

   //-----------------------------------------------------------------------------
   // Zero out frequency spikes
   //-----------------------------------------------------------------------------
   public void removeFrequencySpikes(float[] re, float threshold) throws Exception
   {
      // The threshold is raised to at least 10. The sum always includes the current max, so the
      // ratio max/avg never exceeds half; with N of 16 or less (half of 8 or less) nothing is ever
      // removed. The filtered signal is written back into re.
      try
      {
         threshold = Math.max(threshold, 10);

         if (re == null)
         {
            return;
         }

         if (re.length < 4)
         {
            return;
         }

         //##################################################################
         forward(re);

         //##################################################################
         computePhase();

         //##################################################################
         float sum = 0.0f;
         float max = 0.0f;
         // Only bins 0 to N/2-1 are scanned, because forward(re) sets a zero imaginary part and
         // the upper half of a real signal's spectrum mirrors the lower half.
         int   half = m_amplitude.length / 2;

         for (int n = 0; n < half; ++n)
         {
            float a = m_amplitude[n];

            sum += a;

            // On ties the lowest bin index is kept.
            if (a <= max)
            {
               continue;
            }

            max = a;
            m_freqSpikeIndex = n;
         }

         float avg = sum / half;

         //Now find the max frequency spike
         float spike = max / avg;

         // Worked: with N 64 (half 32), bin 5 at 100 and the other 31 bins at 1 give sum 131, avg
         // about 4.09 and spike about 24.4. Bin 5 and its mirror 59 are zeroed; then sum is 31,
         // avg about 0.97, max 1 and spike about 1.03, so the loop ends. The sum > 0 test ends the
         // loop when nothing is left to average.
         while ((sum > 0.0f) && (spike > threshold))
         {
            m_imaginaryComponent[m_freqSpikeIndex] = 0.0f;
            m_realComponent[m_freqSpikeIndex]      = 0.0f;

            m_amplitude[m_freqSpikeIndex] = 0.0f;

            if ((m_freqSpikeIndex > 0) || (m_freqSpikeIndex < half))
            {
               // N - k is the mirror bin of k; for bin 0 it equals N and falls outside the buffer,
               // so the bounds check skips it.
               int index = m_imaginaryComponent.length - m_freqSpikeIndex;

               if ((index >= 0) && (index < m_imaginaryComponent.length))
               {
                  m_imaginaryComponent[index] = 0.0f;
                  m_realComponent[index]      = 0.0f;

                  m_amplitude[index] = 0.0f;
               }
            }

            // The removed bin leaves the average, so the next spike is judged against the
            // remaining bins only.
            sum -= max; //Remove max contribution from avg

            avg = sum / half;

            max = 0.0f;

            for (int n = 0; n < half; ++n)
            {
               float a = m_amplitude[n];

               if (max < a)
               {
                  max = a;

                  m_freqSpikeIndex = n;
               }
            }

            spike = max / avg;
         }

         //##################################################################
         inverse(re);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   /**
    * Bin of the largest lower-half amplitude found by the last computeFrequencySpike or
    * removeFrequencySpikes.
    */
   protected int m_freqSpikeIndex;

   //-----------------------------------------------------------------------------
   // Find spikes. Value is created by ratio of spike amplitude to average amplitude
   //-----------------------------------------------------------------------------
   public float computeFrequencySpike(float[] re) throws Exception
   {
      // These are declared outside the try so the division after it can use them.
      float sum;
      float max;
      int   half;

      try
      {
         // Returns the largest lower-half amplitude divided by the mean lower-half amplitude, and
         // leaves that bin in m_freqSpikeIndex. Null input or fewer than 4 samples gives 1 with
         // index 0. For nonzero input the ratio lies between 1 and N/2; the example in
         // removeFrequencySpikes gives about 24.4.
         m_freqSpikeIndex = 0;

         if (re == null)
         {
            return 1.0f;
         }

         if (re.length < 4)
         {
            return 1.0f;
         }

         forward(re);

         computePhase();

         sum  = 0.0f;
         max  = 0.0f;
         half = m_amplitude.length / 2;

         for (int n = 0; n < half; ++n)
         {
            float a = m_amplitude[n];

            sum += a;

            if (max >= a)
            {
               continue;
            }

            m_freqSpikeIndex = n;

            max = a;
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }

      final float avg = sum / half;

      // The 1e-20 keeps an all-zero input from dividing by zero, and such input returns 0.
      return max / (avg + 1e-20f);
   }

   public void forward(float[] re, float[] im) throws Exception
   {
      try
      {
         // Both are reset first, so a call that returns early or throws leaves inverse rejecting
         // every array.
         m_phaseComputed          = false;
         m_forwardInputDataLength = -1;

         // Null input or fewer than 4 samples is ignored and no transform runs.
         if (re == null)
         {
            return;
         }

         if (re.length < 4)
         {
            return;
         }

         if (re.length != im.length)
         {
            throw new Exception("Lengths must be the same");
         }

         // Resizes when the input does not fit or would fill at most half the buffer. Worked: with
         // N 1024, 300 samples give 300 <= 512 and N becomes 512; 600 samples keep 1024; 1500
         // samples grow N to 2048.
         if ((re.length > m_powerOfTwo) || (re.length <= m_powerOfTwo / 2))
         {
            resetLengths(re.length);
         }

         //////////////////////////
         for (int n = 0; n < re.length; ++n)
         {
            m_realComponent[n]      = re[n];
            m_imaginaryComponent[n] = im[n];
         }

         for (int n = re.length; n < m_powerOfTwo; ++n)   //Zero-pad
         {
            m_realComponent[n]      = 0.0f;
            m_imaginaryComponent[n] = 0.0f;
         }

         complexToComplex(1);

         // Recorded only after the transform succeeds; inverse checks against it.
         m_forwardInputDataLength = re.length;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   /**
    * Same as the two-array forward, with the imaginary part set to zero.
    */
   public void forward(float[] re) throws Exception
   {
      try
      {
         m_phaseComputed          = false;
         m_forwardInputDataLength = -1;

         if (re == null)
         {
            return;
         }

         if (re.length < 4)
         {
            return;
         }

         if ((re.length > m_powerOfTwo) || (re.length <= m_powerOfTwo / 2))
         {
            resetLengths(re.length);
         }

         //////////////////////////
         for (int n = 0; n < re.length; ++n)
         {
            m_realComponent[n]      = re[n];
            m_imaginaryComponent[n] = 0.0f;
         }

         for (int n = re.length; n < m_powerOfTwo; ++n)   //Zero-pad
         {
            m_realComponent[n]      = 0.0f;
            m_imaginaryComponent[n] = 0.0f;
         }

         complexToComplex(1);

         m_forwardInputDataLength = re.length;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   public void inverse(float[] re, float[] im) throws Exception
   {
      try
      {
         m_phaseComputed = false;

         // The caller's array must have the last forward input's length, because only that many
         // leading samples are copied back and the zero-padded tail is dropped.
         if (re.length != m_forwardInputDataLength)
         {
            throw new Exception("re.length != m_mostRecentLength");
         }

         // Runs over all N bins with sign -1, so the buffers hold time data afterward.
         complexToComplex(-1);

         ////////////////////////////////////
         for (int n = 0; n < re.length; ++n)
         {
            re[n] = m_realComponent[n];
            im[n] = m_imaginaryComponent[n];
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   /**
    * Sets the length that inverse requires, for example after filling the buffers through setReal
    * and setImag instead of forward.
    */
   public void setForwardInputDataLength(int forwardInputDataLength)
   {
      m_forwardInputDataLength = forwardInputDataLength;
   }

   /**
    * Like the two-array inverse, but it copies back only the real part.
    */
   public void inverse(float[] re) throws Exception
   {
      try
      {
         m_phaseComputed = false;

         if (re.length != m_forwardInputDataLength)
         {
            throw new Exception("re.length != m_mostRecentLength");
         }

         complexToComplex(-1);

         ////////////////////////////////////
         for (int n = 0; n < re.length; ++n)
         {
            re[n] = m_realComponent[n];
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);

         throw error;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////
   protected void complexToComplex(int sign)
   {
      try
      {
         // Scaling by 1/sqrt(N) in each direction makes forward followed by inverse return the
         // input; N 16 gives a scale of 0.25.
         float scale = (float)Math.sqrt(1.0f / (float)m_powerOfTwo);

         //--- Bit by bit re-order the input data
         int j = 0;
         int i;

         for (i = 0; i < m_powerOfTwo; ++i)
         {
            // Each pair is swapped once, at the step where j >= i; when j < i the pair was already
            // handled at the earlier index. When j == i the element is scaled once, so every
            // element gets exactly one factor of scale.
            if (j >= i)
            {
               // swap
               float tempr = m_realComponent[j] * scale;
               float tempi = m_imaginaryComponent[j] * scale;
               m_realComponent[j]       = m_realComponent[i] * scale;
               m_imaginaryComponent[j]  = m_imaginaryComponent[i] * scale;
               m_realComponent[i]       = tempr;
               m_imaginaryComponent[i]  = tempi;
            }

            // Adds one to j in bit-reversed order by clearing leading ones from the top bit down
            // and then setting the next bit. Worked for N 8: j runs 0, 4, 2, 6, 1, 5, 3, 7.
            int m = m_powerOfTwo / 2;

            while ((m >= 1) && (j >= m))
            {
               j = j - m;
               m = m / 2;
            }

            j = j + m;
         }

         //--- perform the butterfly calculation
         int mmax  = 1;
         // The butterflies start on pairs one apart and double the span on each pass; N 8 takes
         // passes with mmax 1, 2 and 4, so there are log2 N passes in all.
         int istep = 2 * mmax;

         while (mmax < m_powerOfTwo)
         {
            // The twiddle angle step is sign times pi/mmax, and the sign (+1 from forward, -1 from
            // inverse) selects the direction.
            float delta = sign * (float)Math.PI / mmax;

            for (int m = 0; m < mmax; ++m)
            {
               float w = m * delta;
               float wr = (float)Math.cos(w);
               float wi = (float)Math.sin(w);

               for (i = m; i < m_powerOfTwo; i += istep)
               {
                  // j is the partner that lies mmax above i, and the pair becomes i + w*j and i -
                  // w*j.
                  j = i + mmax;

                  float tr = wr * m_realComponent[j] - wi * m_imaginaryComponent[j];
                  float ti = wr * m_imaginaryComponent[j] + wi * m_realComponent[j];

                  m_realComponent[j]      = m_realComponent[i] - tr;
                  m_imaginaryComponent[j] = m_imaginaryComponent[i] - ti;
                  m_realComponent[i]     += tr;
                  m_imaginaryComponent[i] += ti;
               }   //for i
            }   //for m

            mmax    = istep;
            mmax    = istep;
            istep  = 2 * mmax;
         }   //for mmax
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   //------------------------------------------------------------------------------
   public void rotatePhase(float radians, float[] input)
   {
      try
      {
         if (input == null)
         {
            return;
         }

         if (input.length < 4)
         {
            return;
         }

         // Bins 1 to N/2-1 are multiplied by e^(-i radians) and bins above N/2 by e^(+i radians),
         // while the DC bin and the N/2 bin stay as they are. This keeps the spectrum
         // conjugate-symmetric, and the result is written back into input.
         float cs = (float)Math.cos(radians);
         float sn = (float)Math.sin(radians);

         //##########################################################
         forward(input);

         //##########################################################

         int mid = m_powerOfTwo / 2;

         // Worked for radians pi/2: cs is about 0 and sn is 1, so (x, y) becomes (y, -x).
         for (int s = 1; s < mid; ++s)
         {
            float x = m_realComponent[s];
            float y = m_imaginaryComponent[s];

            m_realComponent[s]      = cs * x + sn * y;
            m_imaginaryComponent[s] = cs * y - sn * x;
         }

         //-----------------------------------------------------------------
         for (int s = mid + 1; s < m_powerOfTwo; ++s)
         {
            float x = m_realComponent[s];
            float y = m_imaginaryComponent[s];

            m_realComponent[s]      = cs * x - sn * y;
            m_imaginaryComponent[s] = cs * y + sn * x;
         }

         //##########################################################
         inverse(input);
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }

   //#####################################################################
   // Rotate +90 degrees (to shift a sine to a cosine, for example)
   //#####################################################################
   protected float[] m_temp = new float[10];

   public void envelope(float[] input)
   {
      try
      {
         // The envelope is the magnitude of the input paired with its 90-degree rotated copy. For
         // a cosine of amplitude A that lies exactly on one bin and has a power-of-two length, the
         // rotation gives a sine of amplitude A, and sqrt(cos^2 + sin^2) gives A at every sample.
         final float radians   = (float)(0.5 * Math.PI);

         if (input == null)
         {
            return;
         }

         if (input.length < 4)
         {
            return;
         }

         // m_temp is reused and is reallocated only when the input length changes.
         if (m_temp.length != input.length)
         {
            m_temp = new float[input.length];
         }

         //Store the input into the temp array
         System.arraycopy(input, 0, m_temp, 0, input.length);

         //Rotate the input (not the temp array)
         rotatePhase(radians, input);

         //Only input is changed to the envelope
         for (int n = 0; n < input.length; ++n)
         {
            input[n] = (float)Math.sqrt(input[n] * input[n] + m_temp[n] * m_temp[n]);
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
      }
   }
};
