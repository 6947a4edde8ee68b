/*
 * Wraps a native survey that is opened from a name-at-host string and a survey type. Queries for
 * host, path, alternate name, type, validity and last error are forwarded to it.
 * initializeLineInfo, getNumLineInfo and getLineInfo(i) form the indexed line-info path. Survey
 * data, the line list and the file record list come back as borrowing wrappers, or as null when
 * the native side returns address 0.
 */
package com.BrasaLin.Echos;

public class XtParadigmSurvey {
  /**
   * Native survey address; 0 after delete().
   */
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmSurvey(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSurvey obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only when owned, then zeroes the address, so repeated calls are harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSurvey(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The wrapper owns the native survey built from these arguments.
   */
  public XtParadigmSurvey(String nameAtHost, int iSurveyType) {
    this(EchosInterfaceJNI.new_XtParadigmSurvey(nameAtHost, iSurveyType), true);
  }

  public int getNumLineInfo() {
    return EchosInterfaceJNI.XtParadigmSurvey_getNumLineInfo(swigCPtr, this);
  }

  /**
   * Every call builds a new wrapper that owns the pointer returned for index i, so each result
   * must be released through its own delete() or finalization.
   */
  public XtLineInfo getLineInfo(int i) {
    return new XtLineInfo(EchosInterfaceJNI.XtParadigmSurvey_getLineInfo(swigCPtr, this, i), true);
  }

  public void initializeLineInfo() {
    EchosInterfaceJNI.XtParadigmSurvey_initializeLineInfo(swigCPtr, this);
  }

  public String GetHost() {
    return EchosInterfaceJNI.XtParadigmSurvey_GetHost(swigCPtr, this);
  }

  public String GetPath() {
    return EchosInterfaceJNI.XtParadigmSurvey_GetPath(swigCPtr, this);
  }

  public String getAlternateName() {
    return EchosInterfaceJNI.XtParadigmSurvey_getAlternateName(swigCPtr, this);
  }

  /**
   * Returns null for address 0. Otherwise it returns a borrowing wrapper whose delete() leaves the
   * native data alone; the line-list and file-record getters below behave the same way.
   */
  public XtParadigmSurveyInfo ReadSurveyData() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey_ReadSurveyData(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmSurveyInfo(cPtr, false);
  }

  public int getSurveyType() {
    return EchosInterfaceJNI.XtParadigmSurvey_getSurveyType(swigCPtr, this);
  }

  public boolean getIsValid() {
    return EchosInterfaceJNI.XtParadigmSurvey_getIsValid(swigCPtr, this);
  }

  public String getLastError() {
    return EchosInterfaceJNI.XtParadigmSurvey_getLastError(swigCPtr, this);
  }

  public XtParadigmLineList getLineList() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey_getLineList(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmLineList(cPtr, false);
  }

  public XtParadigmFileRecList getFileRecList() {
    long cPtr = EchosInterfaceJNI.XtParadigmSurvey_getFileRecList(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmFileRecList(cPtr, false);
  }

  /**
   * Static call that needs no open survey instance.
   */
  public static boolean IsReadable(String sNameAtHost, String sUser) {
    return EchosInterfaceJNI.XtParadigmSurvey_IsReadable(sNameAtHost, sUser);
  }

}
