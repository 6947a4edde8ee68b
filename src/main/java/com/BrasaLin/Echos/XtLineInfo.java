/*
 * A Java handle to a native line record with an id, a full name and a short name; XtEchos reads
 * these from a survey's lines. Accessors forward the stored pointer to EchosInterfaceJNI, and the
 * ownership and delete rules match the other wrappers.
 */
package com.BrasaLin.Echos;

public class XtLineInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * With cMemoryOwn false, delete only drops the pointer and leaves the native object alone.
   */
  protected XtLineInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtLineInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native record only when this wrapper owns it, then zeroes the pointer so later calls
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtLineInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setId(long value) {
    EchosInterfaceJNI.XtLineInfo_id_set(swigCPtr, this, value);
  }

  public long getId() {
    return EchosInterfaceJNI.XtLineInfo_id_get(swigCPtr, this);
  }

  public void setName(String value) {
    EchosInterfaceJNI.XtLineInfo_Name_set(swigCPtr, this, value);
  }

  public String getName() {
    return EchosInterfaceJNI.XtLineInfo_Name_get(swigCPtr, this);
  }

  public void setShortName(String value) {
    EchosInterfaceJNI.XtLineInfo_ShortName_set(swigCPtr, this, value);
  }

  public String getShortName() {
    return EchosInterfaceJNI.XtLineInfo_ShortName_get(swigCPtr, this);
  }

  public XtLineInfo() {
    this(EchosInterfaceJNI.new_XtLineInfo(), true);
  }

}
