/*
 * Wraps a handle, held in swigCPtr, to an underlying file-manager object, and every instance
 * method passes that handle plus the wrapper itself to the matching EchosInterfaceJNI call. Only
 * wrappers with swigCMemOwn set release the handle. The public constructors ask for that, while
 * newXtParadigmFileMan returns a non-owning wrapper whose handle is passed back through
 * deleteXtParadigmFileMan.
 */
package com.BrasaLin.Echos;

public class XtParadigmFileMan {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected XtParadigmFileMan(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(XtParadigmFileMan obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * The owner flag is cleared before the release call and the handle is zeroed after it, so a
   * second delete() or a later finalize does nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmFileMan(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public XtParadigmFileMan() {
    this(EchosInterfaceJNI.new_XtParadigmFileMan__SWIG_0(), true);
  }
  
  public XtParadigmFileMan(String sSurvey, String sHost, int lineid)
  {
    this(EchosInterfaceJNI.new_XtParadigmFileMan__SWIG_1(sSurvey, sHost, lineid), true);
  }

  public String GetStudyID() {
    return EchosInterfaceJNI.XtParadigmFileMan_GetStudyID(swigCPtr, this);
  }

  public int getLineID() {
    return EchosInterfaceJNI.XtParadigmFileMan_getLineID(swigCPtr, this);
  }

  public int GetFileType() {
    return EchosInterfaceJNI.XtParadigmFileMan_GetFileType(swigCPtr, this);
  }

  public static XtParadigmFileMan newXtParadigmFileMan(String sSurvey, String sHost, int lineid, Result pResult)
  {
   long cPtr = EchosInterfaceJNI.XtParadigmFileMan_newXtParadigmFileMan(sSurvey, sHost, lineid, com.BrasaLin.Echos.Result.getCPtr(pResult), pResult);
   return (cPtr == 0) ? null : new XtParadigmFileMan(cPtr, false);
  }

  public static void deleteXtParadigmFileMan(XtParadigmFileMan pFileMan) {
    EchosInterfaceJNI.XtParadigmFileMan_deleteXtParadigmFileMan(XtParadigmFileMan.getCPtr(pFileMan), pFileMan);
  }

}
