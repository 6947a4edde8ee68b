/*
 * Wraps a native 3D survey handle and forwards host, path, name, survey data, line list, active
 * line and line-count queries to it. The public constructor produces an owning wrapper.
 * newXtParadigmSurvey3D instead returns a borrowing wrapper, which is released through
 * deleteXtParadigmSurvey3D rather than through delete(). setParadigmSurvey3D attaches a raw native
 * pointer to an existing wrapper.
 */
package com.BrasaLin.Echos;

public class XtParadigmSurvey3D {
  private long swigCPtr;
  /**
   * True only for instances from the public constructor; the static factory passes false.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmSurvey3D(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSurvey3D obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * A no-op on the second call because the address is zeroed; it frees nothing for factory-made
   * wrappers, whose flag is false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSurvey3D(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmSurvey3D() {
    this(EchosInterfaceJNI.new_XtParadigmSurvey3D(), true);
  }

  /**
   * Passes the raw address held by pSurvey, or 0 if pSurvey is null.
   */
  public void setParadigmSurvey3D(SWIGTYPE_p_void pSurvey) {
    EchosInterfaceJNI.XtParadigmSurvey3D_setParadigmSurvey3D(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pSurvey));
  }

  public String GetHost() {
    return EchosInterfaceJNI.XtParadigmSurvey3D_GetHost(swigCPtr, this);
  }

  public String GetPath() {
    return EchosInterfaceJNI.XtParadigmSurvey3D_GetPath(swigCPtr, this);
  }

  public String getAlternateName() {
    return EchosInterfaceJNI.XtParadigmSurvey3D_getAlternateName(swigCPtr, this);
  }

  public XtParadigmSurveyInfo ReadSurveyData() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey3D_ReadSurveyData(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmSurveyInfo(cPtr, false);
  }

  public XtParadigmLineList getLineList() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey3D_getLineList(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmLineList(cPtr, false);
  }

  /**
   * Returns null when the native address is 0; otherwise it returns a borrowing wrapper.
   */
  public XtParadigmLine3D getActiveLine3D() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey3D_getActiveLine3D(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmLine3D(cPtr, false);
  }

  /**
   * Returns null when the native call returns 0. Otherwise the wrapper does not own the survey, so
   * calling delete() on it frees nothing.
   */
  public static XtParadigmSurvey3D newXtParadigmSurvey3D(String nameAtHost, Result pResult) {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey3D_newXtParadigmSurvey3D(nameAtHost, Result.getCPtr(pResult), pResult);
    return (cPtr == 0) ? null : new XtParadigmSurvey3D(cPtr, false);
  }

  /**
   * Sends the wrapper's address, or 0 for null. The wrapper's own swigCPtr is not cleared, so it
   * must not be used after this call.
   */
  public static void deleteXtParadigmSurvey3D(XtParadigmSurvey3D pSurvey) {
    EchosInterfaceJNI.XtParadigmSurvey3D_deleteXtParadigmSurvey3D(XtParadigmSurvey3D.getCPtr(pSurvey), pSurvey);
  }

  public int GetNumOfLines() {
    return EchosInterfaceJNI.XtParadigmSurvey3D_GetNumOfLines(swigCPtr, this);
  }

}
