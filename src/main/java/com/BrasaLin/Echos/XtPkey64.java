/*
 * Java handle to a native record holding a pKey, a trace count and a trace offset, each read or
 * written through EchosInterfaceJNI on the stored pointer. Native memory is freed only when this
 * handle owns it, either through delete or when finalize calls delete.
 */
package com.BrasaLin.Echos;

public class XtPkey64 {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtPkey64(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtPkey64 obj) {
    // A null object maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete and the pointer is zeroed, so a second call does
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtPkey64(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPKey(int value) {
    EchosInterfaceJNI.XtPkey64_pKey_set(swigCPtr, this, value);
  }

  public int getPKey() {
    return EchosInterfaceJNI.XtPkey64_pKey_get(swigCPtr, this);
  }

  public void setNTrace(long value) {
    EchosInterfaceJNI.XtPkey64_nTrace_set(swigCPtr, this, value);
  }

  public long getNTrace() {
    return EchosInterfaceJNI.XtPkey64_nTrace_get(swigCPtr, this);
  }

  public void setTraceOffset(long value) {
    EchosInterfaceJNI.XtPkey64_traceOffset_set(swigCPtr, this, value);
  }

  public long getTraceOffset() {
    return EchosInterfaceJNI.XtPkey64_traceOffset_get(swigCPtr, this);
  }

  public XtPkey64() {
    // The public constructor allocates a new native record and owns it.
    this(EchosInterfaceJNI.new_XtPkey64(), true);
  }

}
