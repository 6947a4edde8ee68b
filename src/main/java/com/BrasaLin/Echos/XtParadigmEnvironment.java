/*
 * A Java handle to the native environment object that XtEchos creates once and sets up with
 * initialize. The public constructor owns the new native object. The study list and the static
 * factory both return non-owning wrappers, so freeing those is left to the native side or to
 * deleteXtParadigmEnvironment.
 */
package com.BrasaLin.Echos;

public class XtParadigmEnvironment {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmEnvironment(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmEnvironment obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmEnvironment(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmEnvironment() {
    this(EchosInterfaceJNI.new_XtParadigmEnvironment(), true);
  }

  public Result initialize(XtStringList stringList) {
    // The Result wrapper owns the returned native object, so the Result's own delete frees it.
    return new Result(EchosInterfaceJNI.XtParadigmEnvironment_initialize(swigCPtr, this, XtStringList.getCPtr(stringList), stringList), true);
  }

  public XtStudyInfoList getStudyInfoList() {
    long cPtr = EchosInterfaceJNI.XtParadigmEnvironment_getStudyInfoList(swigCPtr, this);
    // Non-owning wrapper: delete on it frees nothing; a 0 pointer from native code becomes null.
    return (cPtr == 0) ? null : new XtStudyInfoList(cPtr, false);
  }

  /**
   * Deleting the returned wrapper frees nothing; release goes through deleteXtParadigmEnvironment,
   * which passes the pointer to native code.
   */
  static public XtParadigmEnvironment newXtParadigmEnvironment() {
    long cPtr = EchosInterfaceJNI.XtParadigmEnvironment_newXtParadigmEnvironment();
    return (cPtr == 0) ? null : new XtParadigmEnvironment(cPtr, false);
  }

  static public void deleteXtParadigmEnvironment(XtParadigmEnvironment pList) {
    // Leaves the wrapper's own pointer and ownership flag unchanged.
    EchosInterfaceJNI.XtParadigmEnvironment_deleteXtParadigmEnvironment(XtParadigmEnvironment.getCPtr(pList), pList);
  }

}
