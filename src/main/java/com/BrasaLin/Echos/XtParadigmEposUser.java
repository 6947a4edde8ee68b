/*
 * A Java handle to the native user support. Only the static calls do work: they set and read the
 * current user and fill a user list for an OS user. XtEchos calls setCurrentEposUser after the
 * environment is initialized.
 */
package com.BrasaLin.Echos;

public class XtParadigmEposUser {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmEposUser(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmEposUser obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmEposUser(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  static public void setCurrentEposUser(String sUser) {
    EchosInterfaceJNI.XtParadigmEposUser_setCurrentEposUser(sUser);
  }

  static public String getCurrentEposUser() {
    return EchosInterfaceJNI.XtParadigmEposUser_getCurrentEposUser();
  }

  /**
   * The user list and the status are written into the passed objects; passing null sends a 0
   * pointer.
   */
  static public void getEposUserList(String szOsUser, XtStringList pStringList, Result pResult) {
    EchosInterfaceJNI.XtParadigmEposUser_getEposUserList(szOsUser, XtStringList.getCPtr(pStringList), pStringList, Result.getCPtr(pResult), pResult);
  }

  public XtParadigmEposUser() {
    this(EchosInterfaceJNI.new_XtParadigmEposUser(), true);
  }

}
