/*
 * A Java handle to a native header entry. Each getter and setter passes the stored pointer to a
 * matching EchosInterfaceJNI call, so no field value is kept on the Java side. The public
 * constructor allocates a native object and owns it; delete frees an owned object at most once,
 * and finalize calls delete.
 */
package com.BrasaLin.Echos;

public class XtHeaderEntry {
  /**
   * Address of the native object; it is 0 after delete.
   */
  private long swigCPtr;
  /**
   * True only while this wrapper is responsible for freeing the native object.
   */
  protected boolean swigCMemOwn;

  protected XtHeaderEntry(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps null to 0 so that native calls receive a null pointer.
   */
  protected static long getCPtr(XtHeaderEntry obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before freeing and zeroes the pointer, so a second call, or finalize after an
   * explicit delete, does nothing; synchronized so two threads cannot free the same object.
   * Accessors called after this pass 0 to native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtHeaderEntry(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setHeaderName(String value) {
    EchosInterfaceJNI.XtHeaderEntry_HeaderName_set(swigCPtr, this, value);
  }

  public String getHeaderName() {
    return EchosInterfaceJNI.XtHeaderEntry_HeaderName_get(swigCPtr, this);
  }

  public void setHeaderIndex(int value) {
    EchosInterfaceJNI.XtHeaderEntry_HeaderIndex_set(swigCPtr, this, value);
  }

  public int getHeaderIndex() {
    return EchosInterfaceJNI.XtHeaderEntry_HeaderIndex_get(swigCPtr, this);
  }

  public void setHeaderType(int value) {
    EchosInterfaceJNI.XtHeaderEntry_HeaderType_set(swigCPtr, this, value);
  }

  public int getHeaderType() {
    return EchosInterfaceJNI.XtHeaderEntry_HeaderType_get(swigCPtr, this);
  }

  /**
   * Stores the enum as its integer value; the getter turns it back with swigToEnum.
   */
  public void setXtHeaderType(XtType value) {
    EchosInterfaceJNI.XtHeaderEntry_XtHeaderType_set(swigCPtr, this, value.swigValue());
  }

  public XtType getXtHeaderType() {
    return XtType.swigToEnum(EchosInterfaceJNI.XtHeaderEntry_XtHeaderType_get(swigCPtr, this));
  }

  public XtHeaderEntry() {
    this(EchosInterfaceJNI.new_XtHeaderEntry(), true);
  }

}
