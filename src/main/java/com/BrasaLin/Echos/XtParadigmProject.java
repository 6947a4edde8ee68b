/*
 * Wraps an underlying project object, but the three static methods call EchosInterfaceJNI with a
 * survey string and a host string and no handle, so they need no instance. The constructor and
 * delete() manage only the instance's own handle. InitSurveyBatchApp returns the int from the JNI
 * call unchanged.
 */
package com.BrasaLin.Echos;

public class XtParadigmProject {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected XtParadigmProject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(XtParadigmProject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Once swigCPtr is 0, repeat calls do nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmProject(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public XtParadigmProject() {
    this(EchosInterfaceJNI.new_XtParadigmProject(), true);
  }
  
  public static void setActiveSurvey(String strSurvey, String strHost) {
    EchosInterfaceJNI.XtParadigmProject_setActiveSurvey(strSurvey, strHost);
  }

  public static void setActiveProject(String strSurvey, String strHost) {
    EchosInterfaceJNI.XtParadigmProject_setActiveProject(strSurvey, strHost);
  }

  public static int InitSurveyBatchApp(String strSurvey, String strHost) {
    return EchosInterfaceJNI.XtParadigmProject_InitSurveyBatchApp(strSurvey, strHost);
  }
}
