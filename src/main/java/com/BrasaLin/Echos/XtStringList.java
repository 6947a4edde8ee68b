/*
 * Java handle to a native list of strings; size, get and add pass the stored pointer to
 * EchosInterfaceJNI. The handle frees native memory on delete only when it owns it, and finalize
 * calls delete.
 */
package com.BrasaLin.Echos;

public class XtStringList  {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtStringList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtStringList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // The pointer is zeroed after the first call, so repeated delete calls do nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtStringList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtStringList() {
    this(EchosInterfaceJNI.new_XtStringList(), true);
  }

  public int size() {
    return EchosInterfaceJNI.XtStringList_size(swigCPtr, this);
  }

  public String get(int index) {
    return EchosInterfaceJNI.XtStringList_get(swigCPtr, this, index);
  }

  public void add(String sVal) {
    EchosInterfaceJNI.XtStringList_add(swigCPtr, this, sVal);
  }

  public static XtStringList newXtParadigmEnvironment() {
    long cPtr = EchosInterfaceJNI.XtStringList_newXtParadigmEnvironment();
    // The wrapper does not own the native list, so delete never frees it; a 0 pointer yields null.
    return (cPtr == 0) ? null : new XtStringList(cPtr, false);
  }

  public static void deleteXtStringList(XtStudyInfoList pList) {
    EchosInterfaceJNI.XtStringList_deleteXtStringList(XtStudyInfoList.getCPtr(pList), pList);
  }

}
