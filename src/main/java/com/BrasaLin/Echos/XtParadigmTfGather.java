/*
 * Wraps a native gather object behind a Java handle. The public constructor builds the native
 * object from a trace file's native pointer and takes ownership of it. Every other method passes
 * the stored pointer and this to a static method of EchosInterfaceJNI, then returns the result
 * unchanged or inside a wrapper. The pointer and ownership are released together by delete, which
 * finalize also reaches.
 */
package com.BrasaLin.Echos;

public class XtParadigmTfGather {
  /**
   * Address of the native object; zero means there is no object, either because none was set or
   * because delete has already run.
   */
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmTfGather(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmTfGather obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete, and the pointer is zeroed even for a non-owned
   * handle, so a second call, including the one from finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmTfGather(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * pTraceFile is passed beside its pointer so it stays reachable during the native call; a null
   * trace file becomes pointer 0.
   */
  public XtParadigmTfGather(XtParadigmTraceFile pTraceFile) {
    this(EchosInterfaceJNI.new_XtParadigmTfGather(XtParadigmTraceFile.getCPtr(pTraceFile), pTraceFile), true);
  }

  public int ReadGather(int fromCmp) {
    return EchosInterfaceJNI.XtParadigmTfGather_ReadGather(swigCPtr, this, fromCmp);
  }

  /**
   * The list wrapper is built without ownership, so deleting it frees nothing; a zero pointer
   * comes back as null.
   */
  public XtStringList getHeaderNames() {
    long cPtr = EchosInterfaceJNI.XtParadigmTfGather_getHeaderNames(swigCPtr, this);
    return (cPtr == 0) ? null : new XtStringList(cPtr, false);
  }

  public SWIGTYPE_p_float getTraceData(int iTrace) {
    long cPtr = EchosInterfaceJNI.XtParadigmTfGather_getTraceData__SWIG_0(swigCPtr, this, iTrace);
    return (cPtr == 0) ? null : new SWIGTYPE_p_float(cPtr, false);
  }

  public void getTraceData(int iTrace, SWIGTYPE_p_float pSamples, int nSamples) {
    EchosInterfaceJNI.XtParadigmTfGather_getTraceData__SWIG_1(swigCPtr, this, iTrace, SWIGTYPE_p_float.getCPtr(pSamples), nSamples);
  }

  public float getHeaderFloat(int iTrace, int iHeaderWordIndex) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderFloat(swigCPtr, this, iTrace, iHeaderWordIndex);
  }

  public int getHeaderInt(int iTrace, int iHeaderWordIndex) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderInt(swigCPtr, this, iTrace, iHeaderWordIndex);
  }

  public double getHeaderDouble(int iTrace, int iHeaderWordIndex) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderDouble(swigCPtr, this, iTrace, iHeaderWordIndex);
  }

  public int getHeaderType(String szHeader) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderType(swigCPtr, this, szHeader);
  }

  public XtType getHeaderXtType(String szHeader) {
    return XtType.swigToEnum(EchosInterfaceJNI.XtParadigmTfGather_getHeaderXtType(swigCPtr, this, szHeader));
  }

  public int getNumTraces() {
    return EchosInterfaceJNI.XtParadigmTfGather_getNumTraces(swigCPtr, this);
  }

  public int getNumHeaderWords() {
    return EchosInterfaceJNI.XtParadigmTfGather_getNumHeaderWords(swigCPtr, this);
  }

  public int getNumSamples() {
    return EchosInterfaceJNI.XtParadigmTfGather_getNumSamples(swigCPtr, this);
  }

  public int getHeaderWordIndex(String szHeader) {
    return EchosInterfaceJNI.XtParadigmTfGather_getHeaderWordIndex(swigCPtr, this, szHeader);
  }

  public double getSampleIntervalInMilliseconds() {
    return EchosInterfaceJNI.XtParadigmTfGather_getSampleIntervalInMilliseconds(swigCPtr, this);
  }

}
