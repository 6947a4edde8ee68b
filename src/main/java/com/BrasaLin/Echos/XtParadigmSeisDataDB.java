/*
 * Exposes static entry points into a native seismic database through EchosInterfaceJNI, plus a
 * wrapper that can own one native instance of its own. echos_sdb_mdlget and echos_sdb_atrget each
 * return a new wrapper that owns the native record it was given. The float read and write calls
 * report their outcome through a caller-supplied Result rather than a return value.
 * getErrorMessage turns an int code into text.
 */
package com.BrasaLin.Echos;

public class XtParadigmSeisDataDB {
  /**
   * Native address of the wrapped object; 0 once delete() has run.
   */
  private long swigCPtr;
  /**
   * When true, delete() frees the native object; a wrapper built with false only borrows it.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmSeisDataDB(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataDB obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Can be called more than once. The owner flag is cleared before the native free and the address
   * is zeroed after it. A second call, for example from finalize after an explicit delete, then
   * sees 0 and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSeisDataDB(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmSeisDataDB() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataDB(), true);
  }

  public static int echos_sdb_open(String sSurveyAtHost) {
    return EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_open(sSurveyAtHost);
  }

  /**
   * The returned wrapper owns its native record, so its own delete() or finalization frees it.
   */
  public static XtParadigmSeisDataModelInfo echos_sdb_mdlget(String linename, String model) {
    return new XtParadigmSeisDataModelInfo(EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_mdlget(linename, model), true);
  }

  public static XtParadigmSeisDataDbAtr echos_sdb_atrget(String linename, String model, String event, String attribute, String buftype, int nlocs) {
    return new XtParadigmSeisDataDbAtr(EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_atrget(linename, model, event, attribute, buftype, nlocs), true);
  }

  /**
   * Each wrapper goes in both as its address and as itself, which keeps the Java object reachable
   * during the call so finalize cannot free it midway. A null wrapper sends address 0.
   */
  public static void getXtParadigmSeisDataAttributeInfoList(XtParadigmSeisDataAttributeInfoList pList, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_getXtParadigmSeisDataAttributeInfoList(XtParadigmSeisDataAttributeInfoList.getCPtr(pList), pList, Result.getCPtr(result), result);
  }

  public static String getErrorMessage(int iErrorCode) {
    return EchosInterfaceJNI.XtParadigmSeisDataDB_getErrorMessage(iErrorCode);
  }

  /**
   * Fills the caller's native float buffer; nBufferSize is passed through unchanged.
   */
  public static void echos_sdb_atrget_float(XtParadigmSeisDataAttributeInfo attribute, SWIGTYPE_p_float buffer, int nBufferSize, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_echos_sdb_atrget_float(XtParadigmSeisDataAttributeInfo.getCPtr(attribute), attribute, SWIGTYPE_p_float.getCPtr(buffer), nBufferSize, Result.getCPtr(result), result);
  }

  public static void sdb_atrput_float(XtParadigmSeisDataAttributeInfo attribute, SWIGTYPE_p_float buffer, int nBufferSize, Result result) {
    EchosInterfaceJNI.XtParadigmSeisDataDB_sdb_atrput_float(XtParadigmSeisDataAttributeInfo.getCPtr(attribute), attribute, SWIGTYPE_p_float.getCPtr(buffer), nBufferSize, Result.getCPtr(result), result);
  }

}
