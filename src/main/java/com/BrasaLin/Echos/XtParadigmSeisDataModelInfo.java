/*
 * Wraps one native model-description record. The record holds interpolation, x-unit and
 * description strings, a first/last/inc range, a location count and a result code. Accessors read
 * and write the native fields in place through EchosInterfaceJNI using the stored address. Both
 * the public constructor and XtParadigmSeisDataDB.echos_sdb_mdlget produce instances that own
 * their record.
 */
package com.BrasaLin.Echos;

public class XtParadigmSeisDataModelInfo {
  /**
   * Native record address; set to 0 by delete(), after which accessors send 0.
   */
  private long swigCPtr;
  /**
   * Decides whether delete() frees the record; it is true for both creation paths shown.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmSeisDataModelInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataModelInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The flag is cleared before the free and the address after it, so a second call finds 0 and
   * returns without freeing again.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSeisDataModelInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Like every accessor here, this passes this along with the address so that finalize cannot run
   * during the native call.
   */
  public void setInterp(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_interp_set(swigCPtr, this, value);
  }

  public String getInterp() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_interp_get(swigCPtr, this);
  }

  public void setXunit(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_xunit_set(swigCPtr, this, value);
  }

  public String getXunit() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_xunit_get(swigCPtr, this);
  }

  public void setDescription(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_description_set(swigCPtr, this, value);
  }

  public String getDescription() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_description_get(swigCPtr, this);
  }

  public void setInc(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_inc_set(swigCPtr, this, value);
  }

  public int getInc() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_inc_get(swigCPtr, this);
  }

  public void setFirst(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_first_set(swigCPtr, this, value);
  }

  public int getFirst() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_first_get(swigCPtr, this);
  }

  public void setLast(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_last_set(swigCPtr, this, value);
  }

  public int getLast() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_last_get(swigCPtr, this);
  }

  public void setNlocs(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_nlocs_set(swigCPtr, this, value);
  }

  public int getNlocs() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_nlocs_get(swigCPtr, this);
  }

  /**
   * This result code belongs to the record itself and is written only through this setter or by
   * native code.
   */
  public void setResult(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataModelInfo_result_set(swigCPtr, this, value);
  }

  public int getResult() {
    return EchosInterfaceJNI.XtParadigmSeisDataModelInfo_result_get(swigCPtr, this);
  }

  /**
   * Creates a new native record and takes ownership of it.
   */
  public XtParadigmSeisDataModelInfo() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataModelInfo(), true);
  }

}
