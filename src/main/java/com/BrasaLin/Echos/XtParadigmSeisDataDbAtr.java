/*
 * Mirrors the fields of one native attribute record: unit and interpolation strings, a
 * first/last/inc range, location and value counts, two index fields, a status code with error
 * text, and a native vector of doubles. Every accessor reads or writes the native field in place
 * through EchosInterfaceJNI, keyed by swigCPtr, so Java caches no values. Instances come from the
 * public constructor or from XtParadigmSeisDataDB.echos_sdb_atrget, and both paths own the native
 * record.
 */
package com.BrasaLin.Echos;

public class XtParadigmSeisDataDbAtr {
  /**
   * Address of the native record; 0 after delete(), and instance accessors then pass 0 to the
   * native side.
   */
  private long swigCPtr;
  /**
   * True for both creation paths shown, so delete() frees the record.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmSeisDataDbAtr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSeisDataDbAtr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before the native free and zeroing the address afterwards makes a repeat
   * call, such as finalize after an explicit delete, a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSeisDataDbAtr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Each accessor passes this together with swigCPtr so that the wrapper stays reachable until the
   * native call returns.
   */
  public void setXunits(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_xunits_set(swigCPtr, this, value);
  }

  public String getXunits() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_xunits_get(swigCPtr, this);
  }

  public void setInterp(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_interp_set(swigCPtr, this, value);
  }

  public String getInterp() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_interp_get(swigCPtr, this);
  }

  public void setInc(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_inc_set(swigCPtr, this, value);
  }

  public int getInc() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_inc_get(swigCPtr, this);
  }

  public void setFirst(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_first_set(swigCPtr, this, value);
  }

  public int getFirst() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_first_get(swigCPtr, this);
  }

  public void setLast(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_last_set(swigCPtr, this, value);
  }

  public int getLast() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_last_get(swigCPtr, this);
  }

  public void setNlocs(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_nlocs_set(swigCPtr, this, value);
  }

  public int getNlocs() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_nlocs_get(swigCPtr, this);
  }

  public void setNvals(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_nvals_set(swigCPtr, this, value);
  }

  public int getNvals() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_nvals_get(swigCPtr, this);
  }

  public void setIxval(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_ixval_set(swigCPtr, this, value);
  }

  public int getIxval() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_ixval_get(swigCPtr, this);
  }

  public void setIxcode(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_ixcode_set(swigCPtr, this, value);
  }

  public int getIxcode() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_ixcode_get(swigCPtr, this);
  }

  /**
   * result and error are fields stored inside this record, separate from any Result object passed
   * elsewhere.
   */
  public void setResult(int value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_result_set(swigCPtr, this, value);
  }

  public int getResult() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_result_get(swigCPtr, this);
  }

  public void setError(String value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_error_set(swigCPtr, this, value);
  }

  public String getError() {
    return EchosInterfaceJNI.XtParadigmSeisDataDbAtr_error_get(swigCPtr, this);
  }

  /**
   * Hands the native side the address of the given vector wrapper, or 0 if value is null.
   */
  public void setBuffer(SWIGTYPE_p_std__vectorT_double_t value) {
    EchosInterfaceJNI.XtParadigmSeisDataDbAtr_buffer_set(swigCPtr, this, SWIGTYPE_p_std__vectorT_double_t.getCPtr(value));
  }

  /**
   * Returns null when the native field's address is 0. Otherwise it returns a borrowing wrapper
   * whose delete() never frees the vector.
   */
  public SWIGTYPE_p_std__vectorT_double_t getBuffer() {
    long cPtr = EchosInterfaceJNI.XtParadigmSeisDataDbAtr_buffer_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_std__vectorT_double_t(cPtr, false);
  }

  /**
   * Allocates a fresh native record owned by this wrapper.
   */
  public XtParadigmSeisDataDbAtr() {
    this(EchosInterfaceJNI.new_XtParadigmSeisDataDbAtr(), true);
  }

}
