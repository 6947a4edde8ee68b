/*
 * Java view of a list of study-info records held behind a native handle, with the same owned-flag
 * and delete lifetime rules as XtStudyInfo. size, get and add forward the list handle to
 * EchosInterfaceJNI calls.
 */
package com.BrasaLin.Echos;

public class XtStudyInfoList {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtStudyInfoList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtStudyInfoList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtStudyInfoList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtStudyInfoList() {
    this(EchosInterfaceJNI.new_XtStudyInfoList(), true);
  }

  public int size() {
    return EchosInterfaceJNI.XtStudyInfoList_size(swigCPtr, this);
  }

  /**
   * Each call builds a new owned XtStudyInfo around the returned handle, so deleting or finalizing
   * that wrapper frees the handle it holds.
   */
  public XtStudyInfo get(int i) {
    return new XtStudyInfo(EchosInterfaceJNI.XtStudyInfoList_get(swigCPtr, this, i), true);
  }

  public void add(XtStudyInfo studyInfo) {
    EchosInterfaceJNI.XtStudyInfoList_add(swigCPtr, this, XtStudyInfo.getCPtr(studyInfo), studyInfo);
  }

  /**
   * Returns null when the native call yields zero. The wrapper does not own the list, so its
   * delete only zeros the handle, and the list is released through deleteXtStudyInfoList.
   */
  public static XtStudyInfoList newXtStudyInfoList() {
    long cPtr = EchosInterfaceJNI.XtStudyInfoList_newXtStudyInfoList();
    return (cPtr == 0) ? null : new XtStudyInfoList(cPtr, false);
  }

  /**
   * Leaves the handle inside pList unchanged; a null pList is passed on as a zero handle.
   */
  public static void deleteXtStudyInfoList(XtStudyInfoList pList) {
    EchosInterfaceJNI.XtStudyInfoList_deleteXtStudyInfoList(XtStudyInfoList.getCPtr(pList), pList);
  }

}
