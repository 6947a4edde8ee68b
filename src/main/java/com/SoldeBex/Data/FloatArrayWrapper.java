/*
 * Holds a series of float samples on a regular coordinate axis and offers scaling, FFT upsampling,
 * statistics and a read-only table view over them. insertArray copies samples into m_array, which
 * may stay longer than m_validSampleCount, and records min, max and the total range; most methods
 * read only the first m_validSampleCount entries. The first-sample coordinate has a fixed initial
 * value and a shifted value, and sample n sits at the shifted value plus n times m_sampleInterval.
 * An upsampled copy is cached in m_upArray; insertArray, setPolarity and removeAverageValue mark
 * it stale so upArray rebuilds it.
 */
package com.SoldeBex.Data;

import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.FFT.FFT_Server;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.Serializable;
import java.nio.ByteBuffer;

import javax.swing.table.AbstractTableModel;

public class FloatArrayWrapper extends AbstractTableModel implements Serializable{
  /**
   * Sample storage. It can be longer than m_validSampleCount when insertArray reuses a larger
   * buffer, so only the first m_validSampleCount entries are meaningful.
   */
  protected float[] m_array = null;
  protected int m_validSampleCount = 0;

  /**
   * Set to 0 by the constructor and by insertArray, which then widens them from 0. As a result
   * m_max is never below 0 and m_min never above 0, and absoluteMax relies on this.
   */
  protected float m_max = 0;
  protected float m_min = 0;
  /**
   * Cleared at the start of insertArray and widened by every copied sample; totalRange hands out
   * this same object.
   */
  protected Range_Double m_totalRange = new Range_Double();

  public Range_Double totalRange(){
    return m_totalRange;
  }

  // <editor-fold defaultstate="collapsed" desc=" comment ...getters ">
  public float[] cloneData(){
     float[] arr = new float[m_validSampleCount];
     for (int n = 0; n < m_validSampleCount; n++)
       arr[n] = m_array[n];
     return arr;
  }
  
  public float fillShortArray(short[] out) throws Exception{
    // - returns scale factor

    try{
      // An empty series gives a factor of 0 and leaves out untouched.
      if (m_validSampleCount < 1)
        return 0.0f;

      // The tiny floor keeps the division below finite when every sample is zero.
      float max = 1.0e-40f;
      for (int n = 0; n < m_validSampleCount; n++)
        max = Math.max(max,Math.abs(m_array[n]));

      // Maps the largest magnitude to 30000, inside the short range. For example, max 2.0 gives
      // 15000, so a sample of 1.0 becomes 15000.
      float scalar = 30000.0f / max;

      // Writes only as many samples as both the data and out can hold; the cast truncates toward
      // zero.
      int minCount = Math.min(m_validSampleCount,out.length);
      for (int n = 0; n < minCount; n++)
        out[n] = (short)(scalar * m_array[n]);

      // Returned as the reciprocal, max/30000, so multiplying a stored short by it restores the
      // value: 15000 times 2/30000 gives 1.0.
      scalar = 1.0f / scalar;  // - use this for return value
      return scalar;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  /**
   * Writes each sample as a 2-byte short with absolute puts from offset on, so the buffer position
   * does not move and the buffer must hold offset plus 2 bytes per sample. Unlike fillShortArray,
   * it returns the forward factor 30000/max that the samples were multiplied by.
   */
  public float fillByteBuffer_Short(ByteBuffer buffer,int offset) throws Exception{
    // - returns scale factor
    
    try{
      float max = 1.0e-40f;
      for (int n = 0; n < m_validSampleCount; n++)
        max = Math.max(max,Math.abs(m_array[n]));

      float scalar = 30000.0f / max;

      for (int n = 0; n < m_validSampleCount; n++){
        short v = (short)(scalar * m_array[n]);
        buffer.putShort(offset,v);
        offset += Short.BYTES;
      }

      return scalar;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }
  
  /**
   * Upsampling factor; prepUpsample rounds it up to a power of two of at least 2.
   */
  protected int m_upCount = 4;
  protected float[] m_upArray = null;
  /**
   * Transient, so after deserialization it reads false and a deserialized m_upArray is treated as
   * current.
   */
  private transient boolean m_upArrayStale = false;
  /**
   * Cached result, rebuilt on first use, after the samples change, or when upCount differs from
   * the stored count.
   * prepUpsample stores the rounded count, so a request for 3 is stored as 4 and always rebuilds.
   */
  public float[] upArray(int upCount) throws Exception{

    try{
      if (m_upArray == null || m_upArrayStale || upCount != m_upCount){
        m_upCount = upCount;
        prepUpsample();
      }

      // The cached array itself is returned, so writing into it changes what later calls return.
      return m_upArray;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  /**
   * Requires the upsampled array to exist. For example, interval 4.0 with m_upCount 4 gives 1.0.
   */
  public float sampleInterval_Upslope() throws Exception{

    try{
      if (m_upArray == null)
        throw new Exception("m_upArray == null");

      return m_sampleInterval / (float)m_upCount;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  /**
   * Distance between samples on the coordinate axis; setSampleInterval keeps it at 0.0001 or more.
   */
  protected float m_sampleInterval = 4.0f;
  protected float m_firstSampleCoord_Initial = 0.0f;
  /**
   * Initial coordinate plus every shift added by addShiftToFirstSampleCoord. Sample coordinates,
   * window sums and the table's time column use this value.
   */
  protected float m_firstSampleCoord_WithShifts = 0.0f;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" comment ...constructors ">
  public FloatArrayWrapper(){
  }
  
  /**
   * A len of 0 or less leaves an empty series with m_array still null.
   */
  public FloatArrayWrapper(int len) throws Exception{
    
    try{
      m_validSampleCount = Math.max(0,len);
      
      if (m_validSampleCount > 0){
        m_array = new float[m_validSampleCount];
        for (int n = 0; n < m_validSampleCount; n++)
          m_array[n] = 0.0f;

        m_min = 0.0f;
        m_max = 0.0f;
      }
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" comment ...upsample ">
  // - upsamples by zero-padding the spectrum between the positive and negative frequencies
  public void prepUpsample() throws Exception{

    try{
      // - make sure m_upCount is a power of 2
      m_upCount = Math.max(m_upCount,2);
      // Rounds up to the next power of two: 3 becomes 4 and 5 becomes 8, while 1 is first raised
      // to 2.
      int v = 2;
      while (v < m_upCount)
        v *= 2;
      m_upCount = v;

      // Throws before any FFT work, so m_upArray keeps its previous contents.
      if (m_validSampleCount < 4)
        throw new Exception("m_validSampleCount < 4");
      
      FFT_1D_Wrapper inputFFT = FFT_Server.fft1D(m_validSampleCount);

      // The forward transform reads m_array; its spectrum is then read back through
      // inputFFT.real() and imag().
      inputFFT.forward(m_array);  //perform the fft

      int inputPowerOfTwo = inputFFT.getPowerOfTwo();
      // Length of the upsampled result. For example, an input power of two of 8 with m_upCount 4
      // gives 32.
      int outputPowerOfTwo = inputPowerOfTwo * m_upCount;
      
      m_upArray = new float[outputPowerOfTwo];

      FFT_1D_Wrapper outputFFT = FFT_Server.fft1D(outputPowerOfTwo);

      // Zeroing the output spectrum first is what leaves the middle bins, between the two copied
      // halves, as the zero padding.
      outputFFT.clearArrays();

      int inputHalf = (inputPowerOfTwo / 2);

      // - copy the fft array, just the pos and neg freqs
      float[] outputReal = outputFFT.real();
      float[] outputImag = outputFFT.imag();

      float[] inputReal = inputFFT.real();
      float[] inputImag = inputFFT.imag();

      int outputLast = outputPowerOfTwo - 1;
      int inputLast = inputPowerOfTwo - 1;

      // Amplitude factor applied to every copied bin; m_upCount 4 gives 2.
      float scalar = (float)Math.sqrt((double)m_upCount);
      // With input 8 and output 32, bins 0..3 go to 0..3 and bins 7..4 go to 31..28, while output
      // bins 4..27 stay zero.
      for (int n = 0; n < inputHalf; n++){
        outputReal[n] = scalar * inputReal[n];
        outputImag[n] = scalar * inputImag[n];

        // - copy the negative freq elements as well
        outputReal[outputLast - n] = scalar * inputReal[inputLast - n];
        outputImag[outputLast - n] = scalar * inputImag[inputLast - n];
      }

      // - output array is now ready
      outputFFT.setForwardInputDataLength(m_upArray.length);

      outputFFT.inverse(m_upArray);
      // Cleared only after the inverse completes; an exception leaves the flag as it was.
      m_upArrayStale = false;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  // </editor-fold>

  public float getSample(int index) throws Exception{
    try{
      // Bounds are checked against the valid count, not the array length.
      if (index < 0 || index >= m_validSampleCount)
        throw new Exception("bad index");

      return m_array[index];
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  // <editor-fold defaultstate="collapsed" desc=" comment ...copy ">
  public void copyToFloatArrayWrapper(FloatArrayWrapper faw) throws Exception{

    try{
      // Order matters here. setFirstSampleCoord resets the shifted coordinate, so the accumulated
      // shift is added back after it, and both coordinates end up matching this object. Polarity
      // is set without flipping because the copied samples already carry it.
      faw.insertArray(m_array,m_validSampleCount);
      faw.setFirstSampleCoord(m_firstSampleCoord_Initial);
      faw.addShiftToFirstSampleCoord(this.getTotalFirstSampleShifts());
      faw.setSampleInterval(m_sampleInterval);
      faw.setPolarity_NoFlip(m_currentPolarity);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  public FloatArrayWrapper createExactCopy() throws Exception{

    try{
      // The copy keeps the default m_upCount and has no cached upsampled array.
      FloatArrayWrapper faw = new FloatArrayWrapper();
      this.copyToFloatArrayWrapper(faw);
      return faw;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }
// </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" comment ...coord ">
  public void resetFirstSampleCoord(){
    // Discards all accumulated shifts.
    m_firstSampleCoord_WithShifts = m_firstSampleCoord_Initial;
  }

  /**
   * Also clears accumulated shifts, since both coordinates take the same value.
   */
  public void setFirstSampleCoord(float firstSampleCoord){
    m_firstSampleCoord_Initial = firstSampleCoord;
    m_firstSampleCoord_WithShifts = firstSampleCoord;
  }

  public float getTotalFirstSampleShifts(){
    return(m_firstSampleCoord_WithShifts - m_firstSampleCoord_Initial);
  }

  public float getFirstSampleCoord_Initial(){
    return(m_firstSampleCoord_Initial);
  }

  public float getFirstSampleCoord_WithShifts(){
    return(m_firstSampleCoord_WithShifts);
  }

  /**
   * For example, first coordinate 100, interval 4 and 10 samples give 136; an empty series gives
   * the first coordinate minus one interval.
   */
  public float getLastSampleCoord_WithShifts(){
    return(m_firstSampleCoord_WithShifts + m_sampleInterval * (length() - 1));
  }

  public void addShiftToFirstSampleCoord(float shift){
    m_firstSampleCoord_WithShifts += shift;
  }

  public void setSampleInterval(float sampleInterval){
    m_sampleInterval = Math.max(sampleInterval, 0.0001f);
  }

  public float getSampleInterval(){
    return(m_sampleInterval);
  }

  public int length(){
    return(m_validSampleCount);
  }

  public void clear(){
    // Only the count is reset. m_array, min, max and m_upArray are kept, and insertArray reuses
    // the buffer when it is large enough.
    m_validSampleCount = 0;
  }
// </editor-fold>

  public float absoluteMax() throws Exception{

    try{
      // Because m_max >= 0 and m_min <= 0, this is the largest magnitude; min -3 and max 2 give 3.
      return(Math.max(m_max,Math.abs(m_min)));
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  public float min() throws Exception{

    try{
      return(m_min);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  public float max() throws Exception{

    try{
      return(m_max);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  /**
   * Tests the min and max recorded by the last insertArray. Fewer than 2 samples never counts as
   * flat, and a failure reports flat.
   */
  public boolean isDC(){

    try{
      if (m_validSampleCount < 2)
        return false;

      float diff = m_max - m_min;
      if (diff < 1.0e-6f)
        return true;

      return false;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return true;
    }
  }

  public void copyToArray(float[] array,float startTime) throws Exception{

    try{
      if (m_validSampleCount < 1)
        throw new Exception("m_length < 1");
      else if (null == array)
        throw new Exception("array == null");
      else if (m_validSampleCount > array.length)
        throw new Exception("m_validSampleCount > array.length"); // - m_array may be bigger than m_validSampleCount

      // Rounds the offset to the nearest sample: first coordinate 0, interval 4 and startTime 10
      // give 2.5 + 0.5, so index 3. A start before the first sample clamps to 0.
      int startIndex = (int)(0.5f + ((startTime - m_firstSampleCoord_WithShifts) / m_sampleInterval));
      startIndex= Math.max(0,startIndex);
      
      // Slots past the last valid sample keep whatever they held; they are not zeroed.
      for (int n = 0; n < array.length; n++){
        int sample = startIndex + n;
        if (sample < m_validSampleCount)
          array[n] = m_array[sample];
      }
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  // <editor-fold defaultstate="collapsed" desc=" comment ...copy ">
    public String getStringValue(int n){
    // An index outside m_array, or a null m_array, is caught and yields Error.
    try{
      return(Float.toString(m_array[n]));
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return("Error");
     }
  }

  public void copyToArray(float[] array) throws Exception{

    try{
      if (m_validSampleCount < 1)
        throw new Exception("m_length < 1");
      else if (null == array)
        throw new Exception("array == null");
      else if (m_validSampleCount > array.length)
        throw new Exception("m_validSampleCount > array.length"); // - m_array may be bigger than m_validSampleCount

      // Copies the valid samples, then zero-fills the rest so array holds nothing from earlier
      // use.
      for (int n = 0; n < m_validSampleCount; n++)
        array[n] = m_array[n];

      for (int n = m_validSampleCount; n < array.length; n++)
        array[n] = 0.0f;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }
  // </editor-fold>

  public int lastValidSampleIndex(){

    try{
      // Returns -99999 when empty or when every sample is at most 1e-30 in magnitude.
      // firstValidSampleIndex uses a different sentinel and threshold.
      if (m_validSampleCount < 1)
        return -99999;

      for (int n = m_validSampleCount - 1; n >= 0; n--){
        if (Math.abs(m_array[n]) > 1.0e-30f)
          return n;
      }

      return(-99999);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return(-99999);
    }
  }

  /**
   * Either 1 or -1; records the sign the samples currently carry.
   */
  protected int m_currentPolarity = 1;
  public void resetPolarity(){
    m_currentPolarity = 1;
  }

  /**
   * Records the sign only, for samples that already carry it; values other than 1 or -1 are
   * ignored.
   */
  public void setPolarity_NoFlip(int polarity){
    try{
      if (polarity == m_currentPolarity)
        return;

      boolean okay = polarity == 1 || polarity == -1;
      if (!okay)
        return;

      m_currentPolarity = polarity;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Negates the samples only when the sign actually changes, so calling setPolarity(-1) twice
   * flips them once; values other than 1 or -1 are ignored.
   */
  public void setPolarity(int polarity){
    try{
      if (polarity == m_currentPolarity)
        return;

      boolean okay = polarity == 1 || polarity == -1;
      if (!okay)
        return;

      m_currentPolarity = polarity;
      m_upArrayStale = true;

      if (m_validSampleCount < 1)
        return;

      float scalar = -1.0f;
      for (int n = 0; n < m_validSampleCount; n++)
        m_array[n] = m_array[n] * scalar;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
    }
  }

  public int firstValidSampleIndex(){

    try{
      // Returns -9999 when empty or when no sample exceeds 1e-20 in magnitude.
      if (m_validSampleCount < 1)
        return -9999;

      for (int n = 0; n < m_validSampleCount; n++){
        if (Math.abs(m_array[n]) > 1.0e-20f)
          return n;
      }

      return -9999;
     }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return -9999;
     }
  }

  /**
   * Sums the magnitudes of samples whose coordinate lies in [minTime, maxTime], both ends
   * included. With first coordinate 0, interval 4 and range [4, 12], samples 1, 2 and 3 are
   * summed. The coordinate is built by repeated addition, and the loop stops at the first
   * coordinate past maxTime.
   */
  public float amplitudeSum(float minTime,float maxTime){

    try{
      if (m_validSampleCount < 1)
        return 0.0f;

      float sum = 0.0f;

      float time = m_firstSampleCoord_WithShifts;
      for (int n = 0; n < m_validSampleCount; n++){
        if (time >= minTime && time <= maxTime)
          sum += Math.abs(m_array[n]);

        if (time > maxTime)
          return(sum);

        time += m_sampleInterval;
      }

      return(sum);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return(0.0f);
    }
  }
  
  /**
   * Sums magnitudes, not squares, of samples whose coordinate is below maxTime, which is excluded.
   * With first coordinate 0, interval 4 and maxTime 8, samples 0 and 1 are summed.
   */
  public float energy(float maxTime){

    try{
      if (m_validSampleCount < 1)
        return 0.0f;

      float sum = 0.0f;

      float time = m_firstSampleCoord_WithShifts;
      for (int n = 0; n < m_validSampleCount; n++){
        if (!(time < maxTime))
          return sum;

        sum += Math.abs(m_array[n]);
        time += m_sampleInterval;
      }

      return(sum);
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return 0.0f;
     }
  }

  /**
   * Ratio of the smallest to the largest sum of magnitudes over windows of window samples ending
   * at index window or later, clamped to [0, 1]. With window 2 and magnitudes 1, 1, 3, 3, the
   * recorded sums are 4 and 6, giving about 0.667.
   */
  public float noise(int window) {
    try
    {
      double running_sum = 0.0;
      double max_sum = 1.0e-20;
      double min_sum = 1.0e20;

      for (int n = 0; n < m_validSampleCount; n++)
      {
        // - running sum over the last window samples
        running_sum += Math.abs(m_array[n]);
        if (n >= window)
          running_sum -= Math.abs(m_array[n - window]);
        // Sums are recorded only from n = window on. When window is at least the sample count
        // nothing is recorded, and the ratio of the initial bounds clamps to 1.
        if (n >= window)
        {
          max_sum = Math.max(max_sum, running_sum);
          min_sum = Math.min(min_sum, running_sum);
        }
      }

      double ratio = min_sum / max_sum;
      ratio = Math.max(ratio, 0.0);
      ratio = Math.min(ratio, 1.0);
      return (float) ratio;
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return(1.0f);
    }

  }

  public void removeAverageValue(){

    try{
      if (m_validSampleCount < 1)
        return;

      m_upArrayStale = true;

      double sum = 0.0;
      for (int n = 0; n < m_validSampleCount; n++)
        sum += m_array[n];

      // The mean is accumulated in double; for example, samples 1, 2, 6 have mean 3 and become -2,
      // -1, 3.
      double avg = sum / m_validSampleCount;

      for (int n = 0; n < m_validSampleCount; n++)
        m_array[n] -= (float)avg;

    }catch(Exception ex){
      ExceptionMonitor.add(ex);
    }
  }

  public float averageAbsoluteAmplitude(){

    try{
      if (m_validSampleCount < 1)
        return 0.0f;

      float sum = 0.0f;
      for (int n = 0; n < m_validSampleCount; n++)
        sum += Math.abs(m_array[n]);

      return((sum / (float)m_validSampleCount));
     }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return(0.0f);
     }
  }

  public void insertArray(float[] array,int validSampleCount) throws Exception{

    try{
      // Statistics and the cache flag are reset before validation, so a null array leaves an empty
      // series.
      m_totalRange.clearRange();
      m_max = 0.0f;
      m_min = 0.0f;
      m_upArrayStale = true;
      if (null == array){
        m_validSampleCount = 0;
        return;
      }
      else if (validSampleCount > array.length)
        throw new Exception("validSampleCount > array.length");

      // A negative count is treated as 0.
      m_validSampleCount = Math.max(validSampleCount,0);
      if (m_validSampleCount < 1)
        return;

      // m_array is reallocated only when it is missing or too short, so it can stay longer than
      // the valid count.
      if (null == m_array)
        m_array = new float[m_validSampleCount];

      if (m_validSampleCount > m_array.length)
        m_array = new float[m_validSampleCount];

      // Samples are copied, not shared. Because min and max start from 0, the samples [2, 3]
      // record max 3 and min 0.
      for (int n = 0; n < m_validSampleCount; n++){
        m_array[n] = array[n];
        m_max = Math.max(m_max,m_array[n]);
        m_min = Math.min(m_min,m_array[n]);
        m_totalRange.expandRange(m_array[n]);
      }
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
     }
  }

  public boolean columnLocked(){
    return(true);
  }

  // <editor-fold defaultstate="collapsed" desc=" comment ...list ">
  @Override
  public void setValueAt(Object obj,int row,int col){
  }


  /**
   * The table is read-only, and setValueAt does nothing.
   */
  @Override
  public boolean isCellEditable(int row,int col){
    return(false);
  }

  @Override
  public String getColumnName(int column){

    try{
      if (column == 0)
        return("Index");
      else if (column == 1)
        return("Time");
      else if (column == 2)
        return("Value");
      else
        return("ERROR");
     }catch(Exception error){
      ExceptionMonitor.add(error);
      return("Error");
     }
  }

  @Override
  public int getRowCount(){
    // One row per valid sample, with columns Index, Time and Value.
    return(m_validSampleCount);
  }

  @Override
  public int getColumnCount(){
    return(3);
  }

  @Override
  public Object getValueAt(int row,int column){

    try{
      if (column == 0)
        return(Integer.toString(row));
      else if (column == 1){
        // Time column: the shifted first coordinate plus row times the interval, so row 3 with 100
        // and 4 gives 112.
        float t = m_firstSampleCoord_WithShifts + ((float)row * m_sampleInterval);
        return(Tools_Strings.getString(t,1));
      }
      else if (column == 2){
        return(Float.toString(m_array[row]));
      }else
        return("Error");
     }catch(Exception error){
      ExceptionMonitor.add(error);
      return("Error");
     }
  }
  // </editor-fold>
}
