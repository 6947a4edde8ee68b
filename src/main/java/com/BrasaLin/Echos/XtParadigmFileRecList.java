/*
 * Wraps a handle to an underlying list of file records: the list is created empty, filled through
 * initialize with an untyped data pointer and a record count, then read by index. Each element
 * comes back as a non-owning XtParadigmFileRec, so no element is freed through its own wrapper.
 */
package com.BrasaLin.Echos;

public class XtParadigmFileRecList 
{
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmFileRecList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileRecList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmFileRecList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public XtParadigmFileRecList() {
    this(EchosInterfaceJNI.new_XtParadigmFileRecList(), true);
  }

  public void initialize(SWIGTYPE_p_void pData, int nRecords) {
    EchosInterfaceJNI.XtParadigmFileRecList_initialize(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pData), nRecords);
  }

  public int size()
  {
    return EchosInterfaceJNI.XtParadigmFileRecList_size(swigCPtr, this);
  }

  /**
   * Returns null when the JNI call yields pointer 0.
   */
  public XtParadigmFileRec get(int index)
  {
    long cPtr = EchosInterfaceJNI.XtParadigmFileRecList_get(swigCPtr, this, index);
    return (cPtr == 0) ? null : new XtParadigmFileRec(cPtr, false);
  }
}
