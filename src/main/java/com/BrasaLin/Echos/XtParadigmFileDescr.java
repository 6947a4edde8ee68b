/*
 * A Java handle to a native file descriptor. It stores and returns an opaque pointer and answers
 * parameter queries: an integer value and a name for each XtDsEfileNameIndex, and dedicated calls
 * for the axis type and the primary key. Accessors forward the stored pointer to
 * EchosInterfaceJNI, and the constructor owns the native object it allocates.
 */
package com.BrasaLin.Echos;

public class XtParadigmFileDescr {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmFileDescr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileDescr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmFileDescr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmFileDescr() {
    this(EchosInterfaceJNI.new_XtParadigmFileDescr(), true);
  }

  public void setFileDescr(SWIGTYPE_p_void pFileDescr) {
    // Passes the address held by the opaque wrapper; null sends 0.
    EchosInterfaceJNI.XtParadigmFileDescr_setFileDescr(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pFileDescr));
  }

  public SWIGTYPE_p_void getFileDescr() {
    long cPtr = EchosInterfaceJNI.XtParadigmFileDescr_getFileDescr(swigCPtr, this);
    // The returned wrapper does not own the memory it points to; a 0 pointer becomes null.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public int GetParameter(XtDsEfileNameIndex param) {
    // The enum goes to native code as its swigValue integer, so a null param throws
    // NullPointerException before the native call.
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameter(swigCPtr, this, param.swigValue());
  }

  public String GetParameterName(XtDsEfileNameIndex param) {
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameterName(swigCPtr, this, param.swigValue());
  }

  /**
   * Dedicated queries for two parameters, each returning an integer value with a matching name
   * call.
   */
  public int GetParameterDsIgAxisType() {
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameterDsIgAxisType(swigCPtr, this);
  }

  public String GetParameterNameDsIgAxisType() {
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameterNameDsIgAxisType(swigCPtr, this);
  }

  public int GetParameterDsIprimaryKey() {
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameterDsIprimaryKey(swigCPtr, this);
  }

  public String GetParameterNameDsIprimaryKey() {
    return EchosInterfaceJNI.XtParadigmFileDescr_GetParameterNameDsIprimaryKey(swigCPtr, this);
  }

}
