/*
 * Rescales float sample arrays in place: RMS normalization, a noise-level estimate, and several
 * gain curves built from running sums of absolute values over a sliding window. applyLogAmp and
 * the three applyAGC overloads share the scratch arrays m_inputWeight and m_inputWeightSum. Each
 * one writes magnitudes into a zero-padded copy, builds windowed sums, then divides by the largest
 * sum to choose a per-sample scale. applyPrePost uses its own scratch arrays. Scratch arrays stay
 * on the instance and are reallocated only when too short, and every method reports exceptions to
 * ExceptionMonitor instead of throwing.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

public class ArrayRenormalization
{
/**
 * Scratch buffers reused across applyLogAmp and applyAGC calls. The first holds padded magnitudes
 * and the second the windowed sums at matching indices. Both grow, with 100 spare slots, when a
 * longer input arrives.
 */
protected float[] m_inputWeight = null;
protected float[] m_inputWeightSum = null;

/**
 * Scales input in place by 1/sqrt(mean of squares); for example {2,2,2,2} has mean square 4 and is
 * multiplied by 0.5. Null arrays, arrays of at most three samples, and arrays whose largest value
 * is below 1e-10 are left unchanged.
 */
public void rms(float[] input) // RMS amplitude set at 1.0
  {
  try
    {
    if (input == null) return;
    if (input.length <= 3) return;

    float max = 0.0f;
    for (int n = 0; n< input.length; n++) max = Math.max(max, input[n]);
    if (max < 1e-10f) return;

    float sumSq = 0.0f;

    for (int n = 0; n< input.length; n++) sumSq += input[n] * input[n];
    sumSq /= (float) input.length;
    float scale = 1.0f / (float) Math.sqrt(sumSq);
    
    for (int n = 0; n< input.length; n++) input[n] *= scale;
    
    return;
    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }

/**
 * Slides a window of at least three samples across the input, tracks the smallest and largest sum
 * of magnitudes, and returns their ratio in [0,1]. With window 3 over {1,1,1,10,10,10} the sums
 * are 3, 12, 21 and 30, giving 0.1. Returns 0 for null input or for input no longer than the
 * window.
 */
public float computeNoiseLevel
    (
    float[] input,
    int minWindowLength
    )
  {
  try
    {
    minWindowLength = Math.max(minWindowLength, 3);
    if (input == null) return 0.0f;
    if (input.length <= minWindowLength) return 0.0f;


    float sum = 0.0f;
    for (int n = 0; n < minWindowLength; n++) sum += Math.abs(input[n]);

    float sumMin = sum;
    float sumMax = sum;

    for (int n = minWindowLength; n < input.length; n++)
      {
      // Drop the sample leaving the window and add the one entering it, so each step costs O(1).
      sum -= Math.abs(input[n - minWindowLength]);
      sum += Math.abs(input[n]);

      sumMin = Math.min(sumMin, sum);
      sumMax = Math.max(sumMax, sum);
      }

    // An all-zero input yields 0 / 1e-30 = 0.
    return sumMin / (sumMax + 1e-30f); // prevent divide-by-zero
    }
  catch (Exception e)
    {
    ExceptionMonitor.add(e);
    return 0.0f;
    }
  }

/**
 * Applies a gain that depends on r, each sample's windowed sum divided by the largest windowed
 * sum. For r at or above p the gain falls linearly from 1/p at r = p to 1 at r = 1. Below p a
 * cubic rises from 0 at r = 0 to 1/p at r = p. Mid-level regions just under p therefore get the
 * largest boost, while the quietest regions are driven towards zero.
 */
public void applyLogAmp
    (
    float[] input,
    double pFractionMax,  // begin log boost once input weight is this fraction
    int minWindowLength
    )
  {
  try
    {
    pFractionMax = Math.max(pFractionMax, 0.01);
    pFractionMax = Math.min(pFractionMax, 0.99);

    // With p clamped to [0.01,0.99], a0 = -1/p and a1 = 1 + 1/p, while b1 and b2 make the cubic
    // reach 1/p with zero slope at r = p, so the two pieces meet there. For p = 0.5: a0 = -2, a1 =
    // 3, b1 = 24, b2 = 32. Then r = 1 gives 1, r = 0.5 gives 2 from both sides, and r = 0.25 gives
    // 1.5 - 0.5 = 1.
    double a0 = (pFractionMax - 1.0 ) / (pFractionMax - pFractionMax * pFractionMax);
    double a1 = 1.0 - a0;
    double b1 = 3.0 / (pFractionMax * pFractionMax * pFractionMax);
    double b2 = 2.0 / (pFractionMax * pFractionMax * pFractionMax * pFractionMax);



    minWindowLength = Math.max(minWindowLength, 3);
    int halfLength = minWindowLength / 2;
    // Forces an odd window: a request of 4 gives halfLength 2 and a window of 5.
    minWindowLength = 1 + 2 * halfLength;

    if (input == null) return;
    int inputLength = input.length;
    if (inputLength <= minWindowLength) return;

    // The padded layout is halfLength zeros, then the input's magnitudes, then halfLength zeros,
    // so the window never indexes outside the scratch array.
    int minInternalLength = input.length + 2*halfLength;

    // Reallocate only when the buffers are missing or too short. Every slot read below is
    // rewritten first, so data from earlier calls is never used.
    if (m_inputWeight == null)
      {
      m_inputWeight = new float[minInternalLength + 100]; 
      m_inputWeightSum = new float[minInternalLength + 100]; 
      }

    if (m_inputWeight.length < minInternalLength) 
      {
      m_inputWeight = new float[minInternalLength + 100]; 
      m_inputWeightSum = new float[minInternalLength + 100]; 
      }

    int edgeIndex = inputLength + halfLength;
    for (int n = 0; n < halfLength; n++) { m_inputWeight[n] = 0.0f; m_inputWeight[n + edgeIndex] = 0.0f; }
    for (int n = 0; n < inputLength; n++) m_inputWeight[n + halfLength] = Math.abs(input[n]);

    float weightSum = 0.0f;
    float weightMax = 0.0f;

    // Seed the sum with the first halfLength samples. The loop then drops padded index
    // n-halfLength and adds n+halfLength, so the sum stored at padded index n covers padded
    // positions n-halfLength+1 through n+halfLength.
    for (int n = 0; n < halfLength; n++) weightSum += m_inputWeight[n + halfLength];

    for (int n = halfLength; n < edgeIndex; n++)
      {
      weightSum -= m_inputWeight[n - halfLength];
      weightSum += m_inputWeight[n + halfLength];
      weightMax=Math.max(weightMax, weightSum);
      m_inputWeightSum[n] = weightSum;
      }

    // A silent input, with its largest sum under 1e-9, is left unchanged; this also keeps the
    // ratio below from dividing by zero.
    if (weightMax < 1e-9f) return;

    // downsloping threshold
    for (int n=0; n< inputLength; n++) 
      {
      // Padded index n + halfLength lines up with input[n].
      double ratio = m_inputWeightSum[n + halfLength] / weightMax;
      double scalar = 1.0;
      if (ratio >= pFractionMax) scalar = a1 + a0 * ratio;
      else scalar = b1 * ratio * ratio - b2 * ratio * ratio * ratio;

      input[n] *= (float) scalar;
      }

    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }


/**
 * Scratch arrays for applyPrePost, sized at the input length plus windowLength plus 5, with 100
 * spare slots.
 */
protected float[] m_temp1 = null;
protected float[] m_temp2 = null;
protected float[] m_temp3 = null;

/**
 * For each sample, compares the smoothed energy in the windowLength samples after it with the
 * energy in the windowLength samples before it. With directionFlag the sample is multiplied by
 * post/pre; otherwise it is replaced by that ratio. expFlag squares the shifted magnitudes first.
 * The first windowLength samples and the last windowLength + 2 samples are set to zero, and a
 * constant-magnitude input gives ratios of about 1 in between.
 */
public void applyPrePost
    (
    float[] input,
    float zeroFillFactor,
    int windowLength,
    boolean directionFlag,
    boolean expFlag
    )
  {
  try
    {
    windowLength = Math.max(windowLength, 3);

    // Modify the Input array amplitudes
    if (input == null) return;
    int inputLength = input.length;
    if (inputLength <= windowLength) return;

    int minInternalLength = input.length + 5 + windowLength;
    if (m_temp1 == null) 
      { 
      m_temp1 = new float[minInternalLength + 100]; 
      m_temp2 = new float[minInternalLength + 100]; 
      m_temp3 = new float[minInternalLength + 100]; 
      }
    if (m_temp1.length < minInternalLength)
      { 
      m_temp1 = new float[minInternalLength + 100]; 
      m_temp2 = new float[minInternalLength + 100]; 
      m_temp3 = new float[minInternalLength + 100]; 
      }

    float average = 0.0f;
    for (int n=0; n< inputLength; n++) average += Math.abs(input[n]);
    // At this point average holds a sum of magnitudes; it becomes a mean only in the division
    // below. A near-silent input returns unchanged.
    if (average < 0.000001f) return;

    // shift is zeroFillFactor times the mean magnitude and is added to every sample, so every full
    // window sum is positive and pre never divides by zero. A zero or negative factor returns
    // without change.
    float shift = zeroFillFactor * average / (float)inputLength;
    if (shift < 0.000001f) return;

    for (int n=0; n< inputLength; n++) 
      {
      float s = shift + Math.abs(input[n]);
      if (expFlag) m_temp1[n] = s * s;
      else m_temp1[n] = s;
      }

    // Two passes of a 1/4, 1/2, 1/4 smoother over the interior. m_temp2 holds the previous pass so
    // each pass reads values from before that pass, and the two end samples keep their unsmoothed
    // values.
    for (int iter = 1; iter <= 2; iter++)
      {
      for (int n = 0; n < inputLength; n++) m_temp2[n] = m_temp1[n];
      for (int n = 1; n < inputLength - 1; n++) m_temp1[n] = 0.25f * m_temp2[n - 1] + 0.5f * m_temp2[n] + 0.25f * m_temp2[n + 1];    
      }


    // Make the running sum
    for (int n = 0; n < inputLength; n++)
      {
      float sum = 0.0f; 
      if (n == 100) sum = 0.0001f;

      // m_temp2[n] becomes the sum of the windowLength smoothed values before n, excluding n
      // itself. Indices below zero are skipped, so early sums cover fewer samples.
      for (int s = n - windowLength; s < n; s++) if (s>=0 && s < inputLength) sum += m_temp1[s];

      m_temp2[n] = sum;
      }

    // Edge samples lack a full window on one side and are zeroed.
    for (int n = 0; n< windowLength; n++) input[n] = 0.0f;

    for (int n = inputLength -windowLength -2; n < inputLength; n++) input[n] = 0.0f;



    for (int n = windowLength; n < inputLength-windowLength-2; n++)
      {
      float pre = m_temp2[n];
      // post sums samples n+1 through n+windowLength and pre sums samples n-windowLength through
      // n-1, so the ratio exceeds 1 where the signal grows after n.
      float post = m_temp2[n + windowLength + 1];
      float ratio = post / pre;

      if (n == 100) ratio *= 1.00001f;

      if (directionFlag) input[n] *= ratio;
      else input[n] = ratio;
      }

    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }



/**
 * Center uses a window around each sample; Bottom uses a trailing window that ends at the sample.
 */
public enum AgcMethod { Center, Bottom }

/**
 * Shorthand for the Center method.
 */
public void applyAGC
    (
    float[] input,
    float pAGC_Wgain, // cutoff, in % of the peak running sum
    int minWindowLength
    )
  {
  try
    {
    applyAGC(input, pAGC_Wgain, minWindowLength, AgcMethod.Center);
    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }

public void applyAGC
    (
    float[] input,
    float pAGC_Wgain, // cutoff, in % of the peak running sum
    int minWindowLength,
    AgcMethod method
    )
  {
  try
    {

    // Converts the percentage to a fraction clamped to [0,1]: 5 gives 0.05 and 150 gives 1.
    float cutoff = 0.01f * pAGC_Wgain;
    cutoff = Math.max(0.0f, cutoff);
    cutoff = Math.min(1.0f, cutoff);
    

    minWindowLength = Math.max(minWindowLength, 3);
    int halfLength = minWindowLength / 2;
    minWindowLength = 1 + 2 * halfLength;

    if (input == null) return;
    int inputLength = input.length;
    if (inputLength <= minWindowLength) return;

    int minInternalLength = input.length + 2 * halfLength;
    if (m_inputWeight == null)
      { m_inputWeight = new float[minInternalLength + 100]; m_inputWeightSum = new float[minInternalLength + 100]; }
    if (m_inputWeight.length < minInternalLength)
      { m_inputWeight = new float[minInternalLength + 100]; m_inputWeightSum = new float[minInternalLength + 100]; }

    // running sums
    if (AgcMethod.Bottom == method)
      {

      // Bottom keeps an unpadded trailing sum of the last minWindowLength magnitudes ending at n,
      // so early sums cover fewer samples.
      float weightMax = 0.0f;
      float weightSum = 0.0f;


      for (int n = 0; n < inputLength; n++)
        {
        m_inputWeight[n] = Math.abs(input[n]);
        weightSum += m_inputWeight[n];
        if (n >= minWindowLength) weightSum -= m_inputWeight[n - minWindowLength];

        m_inputWeightSum[n] = weightSum;
        weightMax = Math.max(weightMax, weightSum);
        }

      float minValidSum = weightMax * cutoff;

      // The first halfLength samples are zeroed whatever their sums.
      for (int n = 0; n < halfLength; n++) input[n] = 0.0f;
      for (int n = halfLength; n < inputLength; n++)
        {
        // Raises each kept window's sum to weightMax. With weightMax 10 and cutoff 0.05, a sum of
        // 2 scales the sample by 5, while a sum of 0.4 is at or below 0.5 and zeroes it. An
        // all-zero input leaves zeros.
        if (m_inputWeightSum[n] > minValidSum) input[n] = input[n] * weightMax / m_inputWeightSum[n];
        else input[n] = 0.0f;
        }

      return;
      }
    else if (AgcMethod.Center != method) return;



    // Reaching here means the method is Center; any other value, including null, has already
    // returned without change.
    int edgeIndex = inputLength + halfLength;
    for (int n = 0; n < halfLength; n++) { m_inputWeight[n] = 0.0f; m_inputWeight[n + edgeIndex] = 0.0f; }
    for (int n = 0; n < inputLength; n++) m_inputWeight[n + halfLength] = Math.abs(input[n]);

    float weightSum = 0.0f;
    float weightMax = 0.0f;

    for (int n = 0; n < halfLength; n++) weightSum += m_inputWeight[n + halfLength];

    for (int n = halfLength; n < edgeIndex; n++)
      {
      weightSum -= m_inputWeight[n - halfLength];
      weightSum += m_inputWeight[n + halfLength];
      weightMax=Math.max(weightMax, weightSum);
      m_inputWeightSum[n] = weightSum;
      }

    if (weightMax < 1e-9f) return;

    // Same scaling as Bottom, but read through the padded sums so the window surrounds the sample.
    float minValidSum = weightMax * cutoff;


    for (int n=0; n< inputLength; n++) 
      {
      if (m_inputWeightSum[n + halfLength] > minValidSum)
        input[n] = input[n] * weightMax / m_inputWeightSum[n + halfLength];
      else input[n] = 0.0f;
      }

    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }



/**
 * Center AGC without a cutoff: each sample whose window sum is positive is scaled by weightMax
 * over that sum, so quieter windows get larger gain. A zero sum leaves its sample as is, and that
 * sample is itself zero because its own magnitude lies inside its window.
 */
public void applyAGC
    (
    float[] input,
    int minWindowLength
    )
  {
  try
    {
    minWindowLength = Math.max(minWindowLength, 3);
    int halfLength = minWindowLength / 2;
    minWindowLength = 1 + 2 * halfLength;

    if (input == null) return;
    int inputLength = input.length;
    if (inputLength <= minWindowLength) return;

    int minInternalLength = input.length + 2*halfLength;
    if (m_inputWeight == null)
      { m_inputWeight = new float[minInternalLength + 100]; m_inputWeightSum = new float[minInternalLength + 100]; }
    if (m_inputWeight.length < minInternalLength)
      { m_inputWeight = new float[minInternalLength + 100]; m_inputWeightSum = new float[minInternalLength + 100]; }


    int edgeIndex = inputLength + halfLength;
    for (int n = 0; n < halfLength; n++) { m_inputWeight[n] = 0.0f; m_inputWeight[n + edgeIndex] = 0.0f; }
    for (int n = 0; n < inputLength; n++) m_inputWeight[n + halfLength] = Math.abs(input[n]);

    float weightSum = 0.0f;
    float weightMax = 0.0f;

    for (int n = 0; n < halfLength; n++) weightSum += m_inputWeight[n + halfLength];

    for (int n = halfLength; n < edgeIndex; n++)
      {
      weightSum -= m_inputWeight[n - halfLength];
      weightSum += m_inputWeight[n + halfLength];
      weightMax=Math.max(weightMax, weightSum);
      m_inputWeightSum[n] = weightSum;
      }

    if (weightMax < 1e-9f) return;

    for (int n=0; n< inputLength; n++) 
      {
      if (m_inputWeightSum[n + halfLength] > 0.0)
        input[n] = input[n] * weightMax / m_inputWeightSum[n + halfLength];
      }

    }
  catch (Exception e) { ExceptionMonitor.add(e); }
  }




}
