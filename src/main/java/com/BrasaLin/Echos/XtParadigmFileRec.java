/*
 * Wraps a handle to one underlying file record and exposes its attributes through getters, each of
 * which forwards swigCPtr and the wrapper to EchosInterfaceJNI. A record is either built empty by
 * the public constructor and filled through initialize, or obtained from XtParadigmFileRecList.get
 * as a non-owning view. Methods that return object types wrap the returned pointer without taking
 * ownership and give null for a 0 pointer, so deleting those results never releases anything.
 */
package com.BrasaLin.Echos;

public class XtParadigmFileRec
{
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmFileRec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmFileRec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the wrapper is collected, which frees the handle only if this wrapper owns
   * it.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit call and the finalizer cannot both see the owner flag set.
   * The flag is cleared before the release call and the handle is set to 0 afterwards, which makes
   * every later call a no-op.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmFileRec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmFileRec() {
    this(EchosInterfaceJNI.new_XtParadigmFileRec(), true);
  }

  /**
   * Only the address held by pRecord is passed, not the pRecord wrapper itself, unlike calls that
   * take a typed wrapper such as CompareRec.
   */
  public void initialize(SWIGTYPE_p_void pRecord) {
    EchosInterfaceJNI.XtParadigmFileRec_initialize(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pRecord));
  }

  /**
   * Returns null for a 0 pointer, otherwise an untyped, non-owning wrapper over it.
   */
  public SWIGTYPE_p_void getFileRecord() {
    long cPtr = EchosInterfaceJNI.XtParadigmFileRec_getFileRecord(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * ReadFileDescr and GetFileDescr reach different JNI entry points but wrap the result the same
   * way: null for 0, otherwise a non-owning XtParadigmFileDescr.
   */
  public XtParadigmFileDescr ReadFileDescr() {
    long cPtr = EchosInterfaceJNI.XtParadigmFileRec_ReadFileDescr(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmFileDescr(cPtr, false);
  }

  public XtParadigmFileDescr GetFileDescr() {
    long cPtr = EchosInterfaceJNI.XtParadigmFileRec_GetFileDescr(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmFileDescr(cPtr, false);
  }

  public String GetStoreStr() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetStoreStr(swigCPtr, this);
  }

  public long GetFileID() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetFileID(swigCPtr, this);
  }

  public String GetLname()
  {
    return EchosInterfaceJNI.XtParadigmFileRec_GetLname(swigCPtr, this); 
  }

  public String GetFileName()
  {
    return EchosInterfaceJNI.XtParadigmFileRec_GetFileName(swigCPtr, this);
  }

  public String GetFullPath() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetFullPath(swigCPtr, this);
  }

  public int GetRecNo() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetRecNo(swigCPtr, this);
  }

  public long GetSize() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetSize(swigCPtr, this);
  }

  public int GetTime() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetTime(swigCPtr, this);
  }

  public int getCreationDate() {
    return EchosInterfaceJNI.XtParadigmFileRec_getCreationDate(swigCPtr, this);
  }

  public int GetLineID() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetLineID(swigCPtr, this);
  }

  public int GetRecordSize() {
     return EchosInterfaceJNI.XtParadigmFileRec_GetRecordSize(swigCPtr, this);
  }

  public String GetSurveyName() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetSurveyName(swigCPtr, this);
  }

  /**
   * The JNI call returns an int, which XtDsEfileTypes.swigToEnum turns into the enum constant.
   */
  public XtDsEfileTypes GetFileType() {
    return XtDsEfileTypes.swigToEnum(EchosInterfaceJNI.XtParadigmFileRec_GetFileType(swigCPtr, this));
  }

  public int GetRecType() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetRecType(swigCPtr, this);
  }

  // gets the XtDsRecMan standard record class associated with this record
  public String getRecClass() {
    return EchosInterfaceJNI.XtParadigmFileRec_getRecClass(swigCPtr, this);
  }

  // compare the record with another record
  public int CompareRec( XtParadigmFileRec rec) {
    // The int result comes straight from EchosInterfaceJNI, and a null rec is sent as handle 0
    // because getCPtr maps null to 0.
    return EchosInterfaceJNI.XtParadigmFileRec_CompareRec(swigCPtr, this, XtParadigmFileRec.getCPtr(rec), rec);
  }

  /**
   * IsPrefixed and IsEncoded report as int, unlike isInMemory and isVirtual, which return boolean.
   */
  public int IsPrefixed() {
    return EchosInterfaceJNI.XtParadigmFileRec_IsPrefixed(swigCPtr, this);
  }

  public int IsEncoded() {
    return EchosInterfaceJNI.XtParadigmFileRec_IsEncoded(swigCPtr, this);
  }

  public boolean isInMemory() {
    return EchosInterfaceJNI.XtParadigmFileRec_isInMemory(swigCPtr, this);
  }

  public boolean isVirtual() {
    return EchosInterfaceJNI.XtParadigmFileRec_isVirtual(swigCPtr, this);
  }

  // returns the record id of the source record
  public long GetSourceFileID() {
    return EchosInterfaceJNI.XtParadigmFileRec_GetSourceFileID(swigCPtr, this);
  }

  // get the file id of the input file to the process that created this file
  // this file id may not be currently active and must be confirmed, if it is used to lookup a file record
  public long getInputFileID() {
    return EchosInterfaceJNI.XtParadigmFileRec_getInputFileID(swigCPtr, this);
  }

  // returns the user that originally created the file
  public String getCreateUser() {
    return EchosInterfaceJNI.XtParadigmFileRec_getCreateUser(swigCPtr, this);
  }

  public String getEposUser() {
    return EchosInterfaceJNI.XtParadigmFileRec_getEposUser(swigCPtr, this);
  }

  public String getComment() {
    return EchosInterfaceJNI.XtParadigmFileRec_getComment(swigCPtr, this);
  }

  public long getFormatVersion() {
    return EchosInterfaceJNI.XtParadigmFileRec_getFormatVersion(swigCPtr, this);
  }

  public int getNumOfAxis() {
    return EchosInterfaceJNI.XtParadigmFileRec_getNumOfAxis(swigCPtr, this);
  }

  public boolean isOptimizedForDisplay() {
    return EchosInterfaceJNI.XtParadigmFileRec_isOptimizedForDisplay(swigCPtr, this);
  }
}
