/*
 * Resamples a trace to a finer sample interval by widening its spectrum, then computes a tapered,
 * zero-padded short-window spectrum centred on each original sample. Calls must run in order:
 * insertTraceData, then computeResampledTrace, then computeAllData. Each step sets its own
 * validity flag and clears the flags of the steps after it. The later two steps throw if the flag
 * of the step before is false. The steps share the trace arrays, the FFT wrappers and the taper
 * mask. Output arrays are reused while their shape still matches.
 */
package com.SoldeBex.FFT;

import com.SoldeBex.Shared.ExceptionMonitor;

public class FFT_ShortWindowAnalysis
{
   // **************************************************************************
   // Uptick
   // **************************************************************************
   protected int m_numUptick = 4;

   public int numUptick()
   {
      return m_numUptick;
   }

   /**
    * Clamps the request to 4..16, then rounds it up to a power of two: 3 becomes 4, 5 becomes 8
    * and 12 becomes 16. Existing resampled data is marked stale.
    */
   public void setNumUptick(int numUptick)
   {
      numUptick = Math.min(16, numUptick);
      numUptick = Math.max(4, numUptick);
      m_resampledValid = false;
      m_numUptick = 2;
      while (m_numUptick < numUptick)
         m_numUptick = 2 * m_numUptick;
   }

   // **************************************************************************
   // Input trace data
   // **************************************************************************
   protected boolean m_inputValid = false;

   public boolean inputValid()
   {
      return m_inputValid;
   }

   protected float[] m_inputTrace = new float[10];

   public float[] inputTrace()
   {
      return m_inputTrace;
   }

   protected float m_inputStartTime = 0;

   public float inputStartTime()
   {
      return m_inputStartTime;
   }

   protected float m_inputSampleInterval = 0;

   public float inputSampleInterval()
   {
      return m_inputSampleInterval;
   }

   /**
    * Replaced by insertTraceData when a trace exceeds this wrapper's power-of-two size.
    */
   protected FFT_1D_Wrapper m_fftInput = new FFT_1D_Wrapper(100);

   // **************************************************************************
   // Resampled trace data
   // **************************************************************************
   protected boolean m_resampledValid = false;

   public boolean resampledValid()
   {
      return m_resampledValid;
   }

   protected float[] m_resampledTrace = new float[10];

   public float[] resampledTrace()
   {
      return m_resampledTrace;
   }

   protected float m_resampledStartTime = 0;

   public float resampledStartTime()
   {
      return m_resampledStartTime;
   }

   protected float m_resampledSampleInterval = 0;

   public float resampledSampleInterval()
   {
      return m_resampledSampleInterval;
   }

   protected FFT_1D_Wrapper m_fftResampled = new FFT_1D_Wrapper(100);

   // **************************************************************************
   // Computed Data
   // **************************************************************************
   protected boolean m_computedValid = false;

   public boolean computedValid()
   {
      return m_computedValid;
   }

   protected float m_windowLength = 32; // milliseconds
   protected float m_taperLength = 8; // milliseconds
   protected boolean m_applyTaper = true;

   /**
    * Per-sample window weights, rebuilt only when the taper length, window size or sample interval
    * changes.
    */
   protected float[] m_taperMask = new float[10];
   protected float m_taperSampleInterval = 0;
   protected int m_numWindowSamples;
   protected int m_paddedWindowSamples;

   public int numWindowSamples()
   {
      return m_numWindowSamples;
   }

   public int paddedWindowSamples()
   {
      return m_paddedWindowSamples;
   }

   /**
    * One row per input sample, each row paddedWindowSamples long, filled by extractWindows.
    */
   protected float[][] m_windowedData = new float[2][2];

   public float[][] windowedData()
   {
      return m_windowedData;
   }

   protected float m_maxAmplitude = 0;
   protected float m_frequencyIncrement;

   public float maxAmplitude()
   {
      return m_maxAmplitude;
   }

   public float frequencyIncrement()
   {
      return m_frequencyIncrement;
   }

   /**
    * All four spectra share the shape of m_windowedData: one row per input sample and one column
    * per frequency bin.
    */
   protected float[][] m_fftReal = new float[2][2];
   protected float[][] m_fftImag = new float[2][2];
   protected float[][] m_fftAmp = new float[2][2];
   protected float[][] m_fftPhase = new float[2][2];

   public float[][] fftReal()
   {
      return m_fftReal;
   }

   public float[][] fftImag()
   {
      return m_fftImag;
   }

   public float[][] fftAmp()
   {
      return m_fftAmp;
   }

   public float[][] fftPhase()
   {
      return m_fftPhase;
   }

   protected FFT_1D_Wrapper m_fftWindow = new FFT_1D_Wrapper(100);

   // **************************************************************************
   // Main entry methods
   // **************************************************************************

   public void computeAllData(float windowLength, float taperLength,
         boolean applyTaper) throws Exception
   {
      try
      {
         m_computedValid = false;
         if (m_resampledValid == false)
            throw new Exception("m_resampledValid == false");

         // compute the number of window samples and the actual window length
         m_windowLength = windowLength;
         m_applyTaper = applyTaper;

         // The window is rounded to whole resampled samples, with a minimum of 8, and the length
         // is then snapped to match. For example, 30.2 ms at 0.5 ms gives 60 samples, so the
         // length becomes 30 ms.
         m_numWindowSamples = (int) (0.5f + m_windowLength
               / m_resampledSampleInterval);
         m_numWindowSamples = Math.max(8, m_numWindowSamples);
         m_windowLength = m_numWindowSamples * m_resampledSampleInterval;

         // The padded size is the smallest power of two of at least 512 that is also at least
         // twice the window: 64 samples stays at 512, while 300 samples gives 1024.
         m_paddedWindowSamples = 512;
         while (m_paddedWindowSamples < 2 * m_numWindowSamples)
            m_paddedWindowSamples *= 2;

         // Intervals are in milliseconds, hence the 0.001, so the increment is in hertz. For
         // example, 512 samples at 0.5 ms span 256 ms, which gives 3.90625 Hz per bin.
         m_frequencyIncrement = 1.0f / (float) (0.001 * m_paddedWindowSamples * m_resampledSampleInterval);

         // compute the taper mask
         if ((Math.abs(m_taperLength - taperLength) > 0.01f)
               || (m_taperMask.length != m_numWindowSamples)
               || (m_taperSampleInterval != m_resampledSampleInterval))
         {
            // The first comparison uses the default m_taperLength of 8, so a first call with the
            // same length rebuilds only if the mask size or interval differs.
            m_taperLength = taperLength;
            m_taperSampleInterval = m_resampledSampleInterval;
            if (m_taperMask.length != m_numWindowSamples)
               m_taperMask = new float[m_numWindowSamples];
            // Taper samples are rounded and capped at a quarter of the window, so the two ramps
            // never meet. For example, 8 ms at 0.5 ms gives 16, which is allowed for a 64-sample
            // window.
            int nts = (int) (0.5f + m_taperLength / m_resampledSampleInterval);
            nts = Math.max(0, nts);
            nts = Math.min(nts, m_numWindowSamples / 4);
            for (int n = 0; n < m_numWindowSamples; n++)
               m_taperMask[n] = 1;
            // Linear ramps at both ends rise from 1/(nts+1) to nts/(nts+1). With nts = 16 the
            // weights run 1/17 up to 16/17, and the middle stays at 1.
            for (int n = 0; n < nts; n++)
            {
               m_taperMask[n] = (n + 1.0f) / (nts + 1);
               m_taperMask[m_numWindowSamples - 1 - n] = m_taperMask[n];
            }
         }

         // Needs m_numWindowSamples, m_paddedWindowSamples and m_taperMask already set above.
         extractWindows();

         // Get ready for the Fourier transform
         if (m_fftWindow.getPowerOfTwo() != m_paddedWindowSamples)
            m_fftWindow = new FFT_1D_Wrapper(m_paddedWindowSamples);

         // These arrays are reallocated only when the input length or padded size has changed.
         // Otherwise the old rows are overwritten in the loop below.
         m_fftReal = getTwoDimArray(m_fftReal);
         m_fftImag = getTwoDimArray(m_fftImag);
         m_fftAmp = getTwoDimArray(m_fftAmp);
         m_fftPhase = getTwoDimArray(m_fftPhase);

         m_maxAmplitude = 0;
         float re, im;
         int n;

         // One spectrum per original input sample. m_maxAmplitude ends as the largest amplitude
         // over all windows and all bins.
         for (int inputIndex = 0; inputIndex < m_inputTrace.length; inputIndex++)
         {
            // Compute the fft of the 'window'
            float window[] = m_windowedData[inputIndex];
            m_fftWindow.forward(window);

            float real[] = m_fftWindow.real();
            float imag[] = m_fftWindow.imag();

            // Compute amplitude and phase
            for (n = 0; n < m_paddedWindowSamples; n++)
            {
               re = real[n];
               im = imag[n];
               m_fftReal[inputIndex][n] = re;
               m_fftImag[inputIndex][n] = im;
               m_fftAmp[inputIndex][n] = (float) Math.sqrt(re * re + im * im);
               m_maxAmplitude = Math.max(m_maxAmplitude,
                     m_fftAmp[inputIndex][n]);

               // Phase is forced to 0 for empty bins.
               if (m_fftAmp[inputIndex][n] > 0)
                  m_fftPhase[inputIndex][n] = (float) Math.atan2(im, re);
               else
                  m_fftPhase[inputIndex][n] = 0;
            }

         }
         // Set only after every window is done, so an exception leaves the results marked invalid.
         m_computedValid = true;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   /**
    * Only the row count and the first row's length are checked. A reused array keeps its old
    * values, which callers overwrite.
    */
   protected float[][] getTwoDimArray(float[][] check) throws Exception
   {
      try
      {
         if (check == null)
            return new float[m_inputTrace.length][m_paddedWindowSamples];

         if (check.length != m_inputTrace.length)
            return new float[m_inputTrace.length][m_paddedWindowSamples];

         if (check[0].length != m_paddedWindowSamples)
            return new float[m_inputTrace.length][m_paddedWindowSamples];

         return check;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   protected void extractWindows() throws Exception
   {
      try
      {
         m_windowedData = getTwoDimArray(m_windowedData);

         // fill the float array 'window' with the window data
         for (int inputIndex = 0; inputIndex < m_inputTrace.length; inputIndex++)
         {
            // Input sample i sits at resampled index uptick·i. The window starts half a window
            // earlier: with uptick 4, i = 10 and 64 samples, it covers indices 8 to 71.
            int resampleIndex = m_numUptick * inputIndex;
            float[] window = m_windowedData[inputIndex];
            int resampleStartIndex = resampleIndex - m_numWindowSamples / 2;

            // fill the 'window' array
            for (int n = 0; n < m_numWindowSamples; n++)
            {
               window[n] = 0;
               int index = resampleStartIndex + n;
               // Positions before the trace start or past its end stay zero.
               if ((index >= 0) && (index < m_resampledTrace.length))
                  window[n] = m_resampledTrace[index];
            }

            // fill the longer padded 'window' array with zeros
            for (int n = m_numWindowSamples; n < m_paddedWindowSamples; n++)
               window[n] = 0;

            // Apply the taper
            if (m_applyTaper)
               for (int n = 0; n < m_numWindowSamples; n++)
                  window[n] *= m_taperMask[n];
         }
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   public void insertTraceData(float[] inputTrace, float startTime,
         float sampleInterval)
   {
      try
      {
         // All flags are cleared first, so a rejected trace leaves the object marked as having no
         // valid input.
         m_computedValid = false;
         m_resampledValid = false;
         m_inputValid = false;

         m_inputStartTime = startTime;
         // The interval is floored at 0.1. Null traces, and traces shorter than 10 samples, return
         // silently with inputValid() false.
         m_inputSampleInterval = Math.max(sampleInterval, 0.1f);
         if (inputTrace == null)
            return;
         if (inputTrace.length < 10)
            return;

         if (inputTrace.length != m_inputTrace.length)
            m_inputTrace = new float[inputTrace.length];
         System.arraycopy(inputTrace, 0, m_inputTrace, 0, inputTrace.length);

         if (m_inputTrace.length > m_fftInput.getPowerOfTwo())
            m_fftInput = new FFT_1D_Wrapper(m_inputTrace.length);
         m_fftInput.forward(m_inputTrace);
         m_inputValid = true;
      }
      catch (Exception error)
      {
         // The error is logged but not rethrown, so callers must check inputValid().
         ExceptionMonitor.add(error);
      }
   }

   public void computeResampledTrace() throws Exception
   {
      try
      {
         m_computedValid = false;
         m_resampledValid = false;
         if (m_inputValid == false)
            throw new Exception("m_inputValid == false");

         // For example, a 2 ms input with uptick 4 resamples to 0.5 ms.
         m_resampledSampleInterval = m_inputSampleInterval / m_numUptick;
         m_resampledStartTime = m_inputStartTime;
         int inputPowerOfTwo = m_fftInput.getPowerOfTwo();
         // The output spectrum is uptick times the input's power-of-two length, for example 4 ×
         // 1024 = 4096 bins.
         int outputPowerOfTwo = m_numUptick * inputPowerOfTwo;

         if (m_resampledTrace.length != outputPowerOfTwo)
            m_resampledTrace = new float[outputPowerOfTwo];
         if (outputPowerOfTwo != m_fftResampled.getPowerOfTwo())
            m_fftResampled = new FFT_1D_Wrapper(outputPowerOfTwo);
         m_fftResampled.clearArrays();

         int inputHalf = inputPowerOfTwo / 2;
         float[] outputReal = m_fftResampled.real();
         float[] outputImag = m_fftResampled.imag();
         float[] inputReal = m_fftInput.real();
         float[] inputImag = m_fftInput.imag();
         int outputLast = outputPowerOfTwo - 1;
         int inputLast = inputPowerOfTwo - 1;

         // Each copied bin is scaled by the square root of the uptick, for example 2 for an uptick
         // of 4.
         float scalar = (float) Math.sqrt(m_numUptick);

         for (int n = 0; n < outputReal.length; n++)
         {
            outputReal[n] = 0;
            outputImag[n] = 0;
         }

         // The lower half of the input bins goes to the start of the output and the upper half to
         // its end. The middle bins stay zero, so the inverse yields the trace at uptick times the
         // sampling rate. Bin inputHalf itself is not copied.
         for (int n = 0; n < inputHalf; n++)
         {
            outputReal[n] = scalar * inputReal[n];
            outputImag[n] = scalar * inputImag[n];
            outputReal[outputLast - n] = scalar * inputReal[inputLast - n];
            outputImag[outputLast - n] = scalar * inputImag[inputLast - n];
         }

         // Sets the wrapper's data length to the resampled array length before the inverse fills
         // that array.
         m_fftResampled.setForwardInputDataLength(m_resampledTrace.length);
         m_fftResampled.inverse(m_resampledTrace);
         m_resampledValid = true;
      }
      catch (Exception error)
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

}
