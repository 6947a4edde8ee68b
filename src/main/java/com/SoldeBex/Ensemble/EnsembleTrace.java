/*
 * Holds one seismic trace: a sample array and a header column made by the constructors, named
 * supplemental arrays, pick, delay-time-error and geometry-error records that are created on first
 * request, paint settings, and public rejection flags. traceOkay combines the flags, and normalize
 * requires it before it returns a zero-mean, unit-deviation copy of the samples. createExactCopy
 * copies header and data through their own copy methods and carries over the rejection flags,
 * SelectedUsingControlPoints and the raw SEG-Y header bytes. Other state starts at defaults in the
 * copy. Most methods log exceptions to ExceptionMonitor and then rethrow them or return a
 * fallback.
 */
package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Double;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;

//a single trace of an ensemble: sample data, header values and per-trace flags
public class EnsembleTrace implements Serializable  {

  protected FloatArrayWrapper m_data      = null;
  protected Column_Abstract   m_header    = null;

  /**
   * Maps a name to one sample array. It is created on first use by any of the supplemental
   * methods, so a trace that never uses it carries no map.
   */
  protected HashMap<String, FloatArrayWrapper> m_supplementalHash;

  protected AutoPickData      m_pickData;
  public byte[]    RawSegyHeader;
  protected DelayTimePickError m_dtPickErrorData;

  protected GeometryError      m_geomErrorData;
  
  /**
   * The map is built here if needed, so a fresh trace answers false instead of failing.
   */
  public boolean hasSupplementalData(String name){
    try{
      if (m_supplementalHash == null) m_supplementalHash = new HashMap();
      return m_supplementalHash.containsKey(name);
    }catch(Exception error){
      ExceptionMonitor.add(error);
      return false;
    }
  }
  
  public FloatArrayWrapper getSupplementalData(String name){
    try{
      if (m_supplementalHash == null) m_supplementalHash = new HashMap();
      // An unknown name gives null rather than an exception.
      if (m_supplementalHash.containsKey(name) == false) return null;
      // return pointer to trace, may want to be a copy
      return m_supplementalHash.get(name);
    }catch(Exception error){
      ExceptionMonitor.add(error);
      return null;
    }
  }

  public void putSupplementalData(String name, FloatArrayWrapper data){
    try{
      if (m_supplementalHash == null) m_supplementalHash = new HashMap();
      // The old entry is removed first, so passing null data deletes the name and adds nothing.
      if (m_supplementalHash.containsKey(name)) m_supplementalHash.remove(name);
      if (data != null) m_supplementalHash.put(name, data);
    }catch(Exception error){
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Wraps a raw array with sample interval digi and first-sample coordinate t0 before storing it.
   * Null or one-sample arrays are ignored and leave any existing entry under the name in place.
   */
  public void putSupplementalData(String name, float[] data, float digi, float t0){
    try{
      if (data == null) return;
      if (data.length < 2) return;
      
      FloatArrayWrapper tempWrapper = new FloatArrayWrapper();
      tempWrapper.insertArray(data, data.length);
      tempWrapper.setSampleInterval(digi);
      tempWrapper.setFirstSampleCoord(t0);
      
      /////////////////////////////
      
      if (m_supplementalHash == null) m_supplementalHash = new HashMap();
      if (m_supplementalHash.containsKey(name)) m_supplementalHash.remove(name);
      if (data != null) m_supplementalHash.put(name, tempWrapper);
    }catch(Exception error){
      ExceptionMonitor.add(error);
    }
  }
  
  static public class AutoPickData implements Serializable{
      
    public boolean GoodEdge;
    public boolean PickValid;
    public boolean SetToKilled;
    
    public AutoPickData(){
      GoodEdge = false;
      PickValid = false;
      SetToKilled = false;      
    }

  }
  
  /**
   * Created on first call. The same instance is returned after that, so callers change the flags
   * in place.
   */
  public AutoPickData pickData(){
    if (m_pickData == null) m_pickData = new AutoPickData();
    return m_pickData;
  }
  
  /**
   * The buffer is sized by the first non-empty call and reused afterwards, and each call copies
   * exactly that many bytes. A longer input is truncated. A shorter one stops with an index
   * exception that is logged after the bytes that fit have been copied.
   */
  public void insertRawSegyHeaderBytes(byte[] bytes){    
    try{
      if (bytes == null) return;
      if (bytes.length < 1) return;
      
      /////////////////////////
      
      if (RawSegyHeader == null) RawSegyHeader = new byte[bytes.length];
      
      for (int n = 0; n< RawSegyHeader.length; n++)
        RawSegyHeader[n] = bytes[n];
      
    }catch(Exception error){
      ExceptionMonitor.add(error);    
    }
  }
  
  static public class DelayTimePickError implements Serializable {
    
    public float PickError;
    public int   Branch;
    
    public DelayTimePickError(){
      PickError = -9999.0f;
      Branch = 0;
    }
    
  }
  
  /**
   * Created on first call and then shared, like pickData; PickError starts at -9999.
   */
  public DelayTimePickError delayTimePickErrorData(){
    if (m_dtPickErrorData == null) m_dtPickErrorData = new DelayTimePickError();
    return m_dtPickErrorData;
  }

  /**
   * Holds shot and receiver positions, the offset and azimuth derived from them, and their
   * delay-time arrays, which have a fixed length of 10.
   */
  static public class GeometryError implements Serializable{
    
    public boolean Killed;
    public boolean CoordsOK;
    public double ShotX, ShotY;
    public double ReceiverX, ReceiverY;
    public double Offset, Azimuth;
    public int Branch;
    public float Pick;
    public float[] ShotDelayTime;
    public float[] ReceiverDelayTime;
    public double ShotDeltaX, ShotDeltaY;
    public double ReceiverDeltaX, ReceiverDeltaY;
    public double InitialShotDeltaX, InitialShotDeltaY;
    public double InitialReceiverDeltaX, InitialReceiverDeltaY;
    public int ErrorStickPixelX, ErrorStickPixelY;
    
    public GeometryError(){
      Killed = false;
      CoordsOK = false;
      ShotX = 0.0; ShotY = 0.0;
      ReceiverX = 0.0; ReceiverY = 0.0;
      Offset = 0.0; Azimuth = 0;
      Branch = 0;
      Pick = -9999.0f;
      ShotDelayTime = new float[10];
      ReceiverDelayTime = new float[10];
      ShotDeltaX = 0.0; ShotDeltaY = 0.0;
      ReceiverDeltaX = 0.0; ReceiverDeltaY = 0.0;
      InitialShotDeltaX = 0.0; InitialShotDeltaY = 0.0;
      InitialReceiverDeltaX = 0.0; InitialReceiverDeltaY = 0.0;
      ErrorStickPixelX = -9999; ErrorStickPixelY = -9999;
    }
    
    /**
     * Resets only Killed and the current deltas. Coordinates, offset, pick, initial deltas and the
     * delay-time arrays keep their values.
     */
    public void clear(){
      Killed = false;
      ShotDeltaX = 0.0; ShotDeltaY = 0.0;
      ReceiverDeltaX = 0.0; ReceiverDeltaY = 0.0;
    }
    
    /**
     * Offset is the straight-line shot-to-receiver distance, and the 1e-40 keeps the square-root
     * argument positive. Azimuth is atan2(dy, dx) in radians, from -pi to pi, and stays 0 for
     * offsets of 0.01 or less. For example, a shot at (0,0) and a receiver at (3,4) give offset 5
     * and azimuth about 0.927.
     */
    public void prepOffAz(){
      CoordsOK = true; //assume there are valid coordinates
      double dx = ReceiverX - ShotX;
      double dy = ReceiverY - ShotY;
      Offset = Math.sqrt(dx * dx + dy * dy + 1.0e-40);
      Azimuth = 0.0;
      if (Offset > 0.01) Azimuth = Math.atan2(dy, dx);
    }
    
  }
  
  public GeometryError geometryErrorData(){
    if (m_geomErrorData == null) m_geomErrorData = new GeometryError();
    return m_geomErrorData;
  }
  
  
  //creates a new interpolator prepared with this trace
  public CubicTraceInterpolator getCubicTraceInterpolator(){
    try{
      // Each call builds a separate interpolator from this trace. On failure it logs and returns
      // null.
      CubicTraceInterpolator cti = new CubicTraceInterpolator();
      cti.prepareInput(this);
      return cti;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Per-trace display state. PixelX starts at -999999, and IsInBranch and ShowTrace start true.
   */
  static public class PaintInfo implements Serializable  {
    
    public float WiggleScalar;
    public double WorldX;
    public int PixelX;
    public boolean Visible;
    public boolean DataOK;
    public boolean InsideViewport;
    public boolean ShowBranch;
    public boolean IsInBranch;
    public boolean ShowTrace;
    public double ScaleY, ShiftY, InverseScaleY, InverseShiftY;
    public boolean ColorOverride;
    public Color OverrideColor;
    
    public PaintInfo(){
      WiggleScalar = 1.0f;
      PixelX = -999999;
      Visible = false;
      DataOK = false;
      InsideViewport = false;
      ShowBranch = false;
      IsInBranch = true;
      ShowTrace = true;
      ColorOverride = false;
      OverrideColor = null;
    }
    
  }
  
  /**
   * Each trace gets its own PaintInfo. createExactCopy does not carry it over.
   */
  public PaintInfo PlotData = new EnsembleTrace.PaintInfo();
  
  public boolean ShotKilled = false;
  public boolean ReceiverKilled = false;
  public boolean TraceKilled = false;
   
  public boolean AzimuthAccepted = true;  
  public double   AnalysisTimeMin = 0.0;  
  public double   AnalysisTimeMax = 0.0;
  public int      AnalysisTimePixelMin;
  public int      AnalysisTimePixelMax;
  
  //=======================================
  
  public float StretchMuteTime = 0.0f;
  //=======================================
  
  public boolean Removed = false;
  public boolean TooNoisy = false;
  public boolean DC_Biased = false;
  public boolean PureDC = false;
  public boolean Marker = false;
  public boolean SelectedFlag = false;
  public boolean FlaggedForInputEnsemble = true;
  public boolean SelectedUsingControlPoints = false;  
  
  public ByteBuffer RawByteBuffer = null;
  /**
   * True only when the azimuth is accepted and none of the kill, Removed, TooNoisy, DC_Biased or
   * PureDC flags is set. Marker and the selection flags play no part.
   */
  public boolean traceOkay(){
    boolean killed = (ShotKilled || ReceiverKilled || TraceKilled);
    return ((AzimuthAccepted) && (killed == false) && (Removed == false) && (TooNoisy == false) && (DC_Biased == false) && (PureDC == false));
  }

  public int StackTraceID = -9999;

  /**
   * The default header holds 30 values.
   */
  public EnsembleTrace() throws Exception{
    try{
      m_header = new Column_Double("TraceHeader", 30);
      m_data   = new FloatArrayWrapper();
    }catch(Exception error){
      ExceptionMonitor.add(error);
      throw error;
    }
  }
    
  public EnsembleTrace(int headerSize) throws Exception{
    try{
      // Header size has a floor of 20, so a request for 12 gets 20 values.
      headerSize = Math.max(headerSize, 20);
      m_header = new Column_Double("TraceHeader", headerSize);
      m_data   = new FloatArrayWrapper();
    }catch(Exception error){
      ExceptionMonitor.add(error);
      throw error;
    }
  }  

  /**
   * Both arguments are copied with createExactCopy, so the new trace does not share header or
   * samples with its source. A null argument raises an exception that is logged and rethrown.
   */
  protected EnsembleTrace(Column_Abstract header, FloatArrayWrapper data) throws Exception{
    try{
      m_header = header.createExactCopy(); 
      m_data = data.createExactCopy();
    }catch(Exception error){
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  public EnsembleTrace createExactCopy() throws Exception{
    try{
      EnsembleTrace newTrace = new EnsembleTrace(m_header, m_data);
      newTrace.AzimuthAccepted = AzimuthAccepted;
      newTrace.Removed = Removed;
      newTrace.PureDC = PureDC;
      newTrace.DC_Biased = DC_Biased;
      newTrace.TooNoisy = TooNoisy;
      newTrace.ShotKilled = ShotKilled;
      newTrace.ReceiverKilled = ReceiverKilled;
      newTrace.TraceKilled = TraceKilled;
      newTrace.SelectedUsingControlPoints = SelectedUsingControlPoints;
      
      // The bytes are copied element by element so the two traces do not share one header array.
      if (RawSegyHeader != null){
        newTrace.RawSegyHeader = new byte[RawSegyHeader.length];
        for (int n = 0; n < RawSegyHeader.length; n++)
          newTrace.RawSegyHeader[n] = RawSegyHeader[n];
      }
      
      return newTrace;
    }catch(Exception error){
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  public boolean hasData(){
    if (m_data == null) return false;
    return (m_data.length() >= 1);
  }

  public FloatArrayWrapper data(){
    return m_data;
  }

  public Column_Abstract header(){
    return m_header;
  }
  
  /**
   * Returns a new array and leaves the trace's samples unchanged. It throws when there are no
   * samples or traceOkay is false.
   */
  public float[] normalize() throws Exception{
    try{
      if (hasData() == false) throw new Exception("EnsembleTrace.normalize() no data!");
      if (traceOkay() == false) throw new Exception("EnsembleTrace.normalize() trace killed!");
      
      /////////////////////////////////////
      
      //calculate the mean
      double sum = 0.0;
      int n;
      for (n = 0; n < m_data.length(); n++)
        sum += m_data.getSample(n);  
      double mean = sum / (double)m_data.length();
      
      double[] temp = new double[m_data.length()];
      double sqSum = 1.0e-20; //keeps the deviation from being exactly zero
      for (n = 0; n < m_data.length(); n++){
        double diff = m_data.getSample(n) - mean;
        temp[n] = diff;
        sqSum += (diff * diff);
      }
      // Sample standard deviation with an n-1 divisor. With one sample that divisor is zero, so
      // the next line forces stdev to 1. For samples 1, 2, 3: mean 2, deviations -1, 0, 1, sqSum
      // about 2, stdev sqrt(2/2) = 1, result -1, 0, 1.
      double stdev = Math.sqrt(sqSum / (double)(m_data.length() - 1));
      if (m_data.length() == 1) stdev = 1.0;
      
      /////////////////////////////////////
      
      float[] normalized = new float[m_data.length()];
      for (n = 0; n < m_data.length(); n++)
        normalized[n] = (float)((temp[n]) / stdev);  
      
      /////////////////////////////////////
      
      return normalized;
    }catch(Exception ex){
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  //=========================================================
  
  public boolean ShiftsOK = false;
  public float ShiftVel = 10000.0f;
  public float ShiftTT = 0.0f;
  public float ShiftDT = 0.0f;
  public float ShiftUpholeCorrection = 0.0f;

  //=========================================================
  
}
