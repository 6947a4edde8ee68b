/*
 * Reads the header values of one trace through a native object built from an XtParadigmTraceFile.
 * Each index-based accessor returns one entry as int, float, double, long, name or type code, with
 * no index range check on this side. getNumHeaders and getNumHeaderWords return the counts the
 * native side reports. The object owns its native header, and delete or finalize frees it once.
 */
package com.BrasaLin.Echos;

public class XtTraceHeader {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtTraceHeader(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtTraceHeader obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtTraceHeader(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtTraceHeader(XtParadigmTraceFile paradigmTraceFile) {
    this(EchosInterfaceJNI.new_XtTraceHeader(XtParadigmTraceFile.getCPtr(paradigmTraceFile), paradigmTraceFile), true);
  }

  public int getIntValue(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getIntValue(swigCPtr, this, index);
  }

  public float getFloatValue(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getFloatValue(swigCPtr, this, index);
  }

  public double getDoubleValue(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getDoubleValue(swigCPtr, this, index);
  }

  public long getLongValue(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getLongValue(swigCPtr, this, index);
  }

  public String getHeaderName(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getHeaderName(swigCPtr, this, index);
  }

  public int getHeaderType(int index) {
    return EchosInterfaceJNI.XtTraceHeader_getHeaderType(swigCPtr, this, index);
  }

  /**
   * Converts the native type code with XtType.swigToEnum, which throws IllegalArgumentException
   * for any code outside 0 to 7.
   */
  public XtType getXtHeaderType(int index) {
    return XtType.swigToEnum(EchosInterfaceJNI.XtTraceHeader_getXtHeaderType(swigCPtr, this, index));
  }

  /**
   * Returns null for a zero pointer; otherwise the wrapper does not own the data, so discarding it
   * frees nothing, and the data stays tied to this header.
   */
  public SWIGTYPE_p_int getHeaderData() {
    long cPtr = EchosInterfaceJNI.XtTraceHeader_getHeaderData(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_int(cPtr, false);
  }

  public int getNumHeaderWords() {
    return EchosInterfaceJNI.XtTraceHeader_getNumHeaderWords(swigCPtr, this);
  }

  public int getNumHeaders() {
    return EchosInterfaceJNI.XtTraceHeader_getNumHeaders(swigCPtr, this);
  }

}
