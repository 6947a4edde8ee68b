/*
 * Wraps a handle to a result record with an error code and message, read and written through
 * EchosInterfaceJNI; Success and Failure name the code values 0 and 1.
 */
package com.BrasaLin.Echos;

public class Result {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Result(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Result obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Only an owning instance asks EchosInterfaceJNI to release the handle; the handle is zeroed
   * either way, so later calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_Result(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Result() {
    this(EchosInterfaceJNI.new_Result(), true);
  }

  public void setErrorCode(int value) {
    EchosInterfaceJNI.Result_ErrorCode_set(swigCPtr, this, value);
  }

  public int getErrorCode() {
    return EchosInterfaceJNI.Result_ErrorCode_get(swigCPtr, this);
  }

  public void setErrorMessage(String value) {
    EchosInterfaceJNI.Result_ErrorMessage_set(swigCPtr, this, value);
  }

  public String getErrorMessage() {
    return EchosInterfaceJNI.Result_ErrorMessage_get(swigCPtr, this);
  }

  public final static int Success = 0;
  public final static int Failure = 1;
}
