/*
 * Exposes a native trace file to Java through a handle that holds its address and an ownership
 * flag. The public constructor creates the native object from a file record and owns it, while
 * objects returned by its getters are wrapped without ownership. Every query, open, read and
 * header lookup passes the pointer and this to a matching static method of EchosInterfaceJNI, so
 * Java keeps no state besides the handle and caches no result. delete releases an owned object
 * once and zeroes the handle, and finalize calls it as a fallback.
 */
package com.BrasaLin.Echos;

public class XtParadigmTraceFile {
  /**
   * Native address; it is zero once delete has run.
   */
  private long swigCPtr;
  /**
   * True when this handle is responsible for freeing the native object; the public constructor
   * sets it, and the protected constructor takes it from the caller.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmTraceFile(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null handle maps to address 0, so callers can pass an absent trace file to native code
   * without a separate check.
   */
  protected static long getCPtr(XtParadigmTraceFile obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Fallback release when the collector reclaims the handle; after an explicit delete it finds a
   * zero pointer and does nothing.
   */
  @SuppressWarnings("deprecation")
protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads cannot both see a nonzero pointer and free it twice;
   * ownership is dropped before the native delete, and the pointer is zeroed whether or not it was
   * owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmTraceFile(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A null record gives pointer 0; the record wrapper is also passed so it stays reachable while
   * the native constructor runs.
   */
  public XtParadigmTraceFile(XtParadigmFileRec pFileRecord) {
    this(EchosInterfaceJNI.new_XtParadigmTraceFile(XtParadigmFileRec.getCPtr(pFileRecord), pFileRecord), true);
  }

  /**
   * The record comes back as a non-owning wrapper, so calling delete on it leaves the native
   * record in place; a zero pointer becomes null.
   */
  public XtParadigmFileRec getFileRec() {
    long cPtr = EchosInterfaceJNI.XtParadigmTraceFile_getFileRec(swigCPtr, this);
    return (cPtr == 0) ? null : new XtParadigmFileRec(cPtr, false);
  }

  /**
   * The untyped pointer is wrapped without ownership, and null is returned for zero.
   */
  public SWIGTYPE_p_void getTraceFile() {
    long cPtr = EchosInterfaceJNI.XtParadigmTraceFile_getTraceFile(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public String GetLogicalName() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetLogicalName(swigCPtr, this);
  }

  public int getPkeyCount() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getPkeyCount(swigCPtr, this);
  }

  /**
   * No bounds check on index is made in Java.
   */
  public int getPkey(int index) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getPkey(swigCPtr, this, index);
  }

  public int getPrimaryKeyType() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getPrimaryKeyType(swigCPtr, this);
  }

  public XtDsEprimaryKey getPrimaryKeyOrder() {
    return XtDsEprimaryKey.swigToEnum(EchosInterfaceJNI.XtParadigmTraceFile_getPrimaryKeyOrder(swigCPtr, this));
  }

  public boolean Open() {
    return EchosInterfaceJNI.XtParadigmTraceFile_Open(swigCPtr, this);
  }

  /**
   * Java makes no check of its own here or in Open; the outcome is only the boolean that the
   * native call returns.
   */
  public boolean OpenUpdateHeaders() {
    return EchosInterfaceJNI.XtParadigmTraceFile_OpenUpdateHeaders(swigCPtr, this);
  }

  /**
   * Close leaves the handle and its ownership untouched; only delete releases the native object.
   */
  public void Close() {
    EchosInterfaceJNI.XtParadigmTraceFile_Close(swigCPtr, this);
  }

  /**
   * valueType is dereferenced for swigValue before the native call, so a null type throws
   * NullPointerException in Java; pResult is passed both as an address and as a wrapper.
   */
  public boolean AddUserDefHdrAttr(XtType valueType, String shortName, String longName, Result pResult) {
    return EchosInterfaceJNI.XtParadigmTraceFile_AddUserDefHdrAttr(swigCPtr, this, valueType.swigValue(), shortName, longName, Result.getCPtr(pResult), pResult);
  }

  public int getShotStaticHeaderWordIndex() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getShotStaticHeaderWordIndex(swigCPtr, this);
  }

  public int getRecStaticHeaderWordIndex() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getRecStaticHeaderWordIndex(swigCPtr, this);
  }

  /**
   * Reads into storage the caller supplies: pSamples is passed as a raw address with nSamples and
   * iFirstSample, pTraceHeader is passed the same way, and the int result is returned unchanged.
   */
  public int ReadTrace(SWIGTYPE_p_float pSamples, int nSamples, int iFirstSample, XtTraceHeader pTraceHeader, long trIdx) {
    return EchosInterfaceJNI.XtParadigmTraceFile_ReadTrace(swigCPtr, this, SWIGTYPE_p_float.getCPtr(pSamples), nSamples, iFirstSample, XtTraceHeader.getCPtr(pTraceHeader), pTraceHeader, trIdx);
  }

  /**
   * The header buffer is typed as floats and passed with nHeaders next to the sample buffer; trNum
   * and the long trIdx go through unchanged, and no range check is made in Java on any count or
   * index.
   */
  public int ReadTraces(SWIGTYPE_p_float pSamples, int nSamples, int iFirstSample, SWIGTYPE_p_float pHeaders, int nHeaders, int trNum, long trIdx) {
    return EchosInterfaceJNI.XtParadigmTraceFile_ReadTraces(swigCPtr, this, SWIGTYPE_p_float.getCPtr(pSamples), nSamples, iFirstSample, SWIGTYPE_p_float.getCPtr(pHeaders), nHeaders, trNum, trIdx);
  }

  public int GetCmpNo(int InlNo, int XlnNo) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetCmpNo(swigCPtr, this, InlNo, XlnNo);
  }

  /**
   * InlNo and XlnNo reach native code only as addresses, so any values it stores there come back
   * through those int pointers rather than through a Java return value.
   */
  public int GetInlXlnNo(int CmpNo, SWIGTYPE_p_int InlNo, SWIGTYPE_p_int XlnNo) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetInlXlnNo(swigCPtr, this, CmpNo, SWIGTYPE_p_int.getCPtr(InlNo), SWIGTYPE_p_int.getCPtr(XlnNo));
  }

  public int GetMaxFold() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetMaxFold(swigCPtr, this);
  }

  public int GetTraceLen() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetTraceLen(swigCPtr, this);
  }

  public int GetHdrSize() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetHdrSize(swigCPtr, this);
  }

  public int getHdrFields() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getHdrFields(swigCPtr, this);
  }

  public int GetNextCMPno(int cmpNo) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetNextCMPno(swigCPtr, this, cmpNo);
  }

  /**
   * Unlike GetNextCMPno, which takes and returns plain ints, this method passes cmpNo by address.
   */
  public int getNextCMPnumber(SWIGTYPE_p_int cmpNo) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getNextCMPnumber(swigCPtr, this, SWIGTYPE_p_int.getCPtr(cmpNo));
  }

  /**
   * Both coordinates are passed by address, as in GetInlXlnNo.
   */
  public int GetNextInlXlnNo(SWIGTYPE_p_int InlNo, SWIGTYPE_p_int XlnNo) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetNextInlXlnNo(swigCPtr, this, SWIGTYPE_p_int.getCPtr(InlNo), SWIGTYPE_p_int.getCPtr(XlnNo));
  }

  /**
   * The overloads by int Id and by String tag map to two distinct native entries, and Java picks
   * one at compile time from the argument type.
   */
  public int GetHdrIndex(int Id) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetHdrIndex__SWIG_0(swigCPtr, this, Id);
  }

  public int GetHdrIndex(String hdrTag) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetHdrIndex__SWIG_1(swigCPtr, this, hdrTag);
  }

  /**
   * A third lookup by tag, distinct from both GetHdrIndex overloads; each one is its own native
   * call.
   */
  public int getHdrFieldIndex(String hdrTag) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getHdrFieldIndex(swigCPtr, this, hdrTag);
  }

  /**
   * The four axis lookups take the same axisId, and each reaches its own native function.
   */
  public int getAxisValueHdrIndex(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisValueHdrIndex(swigCPtr, this, axisId);
  }

  public int getAxisValueHdrFieldIndex(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisValueHdrFieldIndex(swigCPtr, this, axisId);
  }

  public int getAxisNumHdrIndex(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisNumHdrIndex(swigCPtr, this, axisId);
  }

  public int getAxisNumHdrFieldIndex(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisNumHdrFieldIndex(swigCPtr, this, axisId);
  }

  /**
   * Same split as GetHdrIndex: lookups by Id and by tag are separate native functions.
   */
  public int GetHdrType(int Id) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetHdrType__SWIG_0(swigCPtr, this, Id);
  }

  public int GetHdrType(String hdrTag) {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetHdrType__SWIG_1(swigCPtr, this, hdrTag);
  }

  public XtType GetXtType(String hdrTag) {
    return XtType.swigToEnum(EchosInterfaceJNI.XtParadigmTraceFile_GetXtType(swigCPtr, this, hdrTag));
  }

  public int getAxisValueHdrType(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisValueHdrType(swigCPtr, this, axisId);
  }

  public int getAxisNumHdrType(int axisId) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getAxisNumHdrType(swigCPtr, this, axisId);
  }

  public String getHdrName(int hIndex) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getHdrName(swigCPtr, this, hIndex);
  }

  public int getHdrWords(int hIndex) {
    return EchosInterfaceJNI.XtParadigmTraceFile_getHdrWords(swigCPtr, this, hIndex);
  }

  /**
   * Returned as a long here, while the gather's trace count is an int.
   */
  public long GetNumTraces() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetNumTraces(swigCPtr, this);
  }

  /**
   * IsOpened and IsMerge pass the native int through without turning it into a boolean.
   */
  public int IsOpened() {
    return EchosInterfaceJNI.XtParadigmTraceFile_IsOpened(swigCPtr, this);
  }

  public int IsMerge() {
    return EchosInterfaceJNI.XtParadigmTraceFile_IsMerge(swigCPtr, this);
  }

  public int mergeFileCount() {
    return EchosInterfaceJNI.XtParadigmTraceFile_mergeFileCount(swigCPtr, this);
  }

  public int GetPreferredDataPathIdx() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetPreferredDataPathIdx(swigCPtr, this);
  }

  public int getBufferOn() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getBufferOn(swigCPtr, this);
  }

  /**
   * Each First, Num and Incr value of the Y, X, Z, G, ValueAxis, Inline and Crossline ranges is a
   * separate native call, and nothing is cached, so reading one full range crosses JNI three
   * times.
   */
  public int GetAxisNumRangeY_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeY_First(swigCPtr, this);
  }

  public int GetAxisNumRangeY_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeY_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeY_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeY_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeX_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeX_First(swigCPtr, this);
  }

  public int GetAxisNumRangeX_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeX_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeX_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeX_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeZ_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeZ_First(swigCPtr, this);
  }

  public int GetAxisNumRangeZ_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeZ_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeZ_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeZ_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeG_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeG_First(swigCPtr, this);
  }

  public int GetAxisNumRangeG_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeG_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeG_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeG_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeValueAxis_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeValueAxis_First(swigCPtr, this);
  }

  public int GetAxisNumRangeValueAxis_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeValueAxis_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeValueAxis_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeValueAxis_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeInline_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeInline_First(swigCPtr, this);
  }

  public int GetAxisNumRangeInline_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeInline_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeInline_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeInline_Incr(swigCPtr, this);
  }

  public int GetAxisNumRangeCrossline_First() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeCrossline_First(swigCPtr, this);
  }

  public int GetAxisNumRangeCrossline_Num() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeCrossline_Num(swigCPtr, this);
  }

  public int GetAxisNumRangeCrossline_Incr() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNumRangeCrossline_Incr(swigCPtr, this);
  }

  /**
   * The per-axis sample counts follow the same one-call-per-value pattern as the ranges above.
   */
  public int GetAxisY_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisY_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisX_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisX_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisZ_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisZ_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisG_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisG_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisValueAxis_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueAxis_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisInline_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisInline_NumOfSamples(swigCPtr, this);
  }

  public int GetAxisCrossline_NumOfSamples() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisCrossline_NumOfSamples(swigCPtr, this);
  }

  /**
   * Axis units, steps, order and names are fetched fresh on every call and returned as the native
   * side gives them.
   */
  public String GetAxisUnitX() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitX(swigCPtr, this);
  }

  public String GetAxisUnitY() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitY(swigCPtr, this);
  }

  public String GetAxisUnitZ() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitZ(swigCPtr, this);
  }

  public String GetAxisUnitG() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitG(swigCPtr, this);
  }

  public String GetAxisUnitValueAxis() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitValueAxis(swigCPtr, this);
  }

  public String GetAxisUnitInline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitInline(swigCPtr, this);
  }

  public String GetAxisUnitCrossline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisUnitCrossline(swigCPtr, this);
  }

  /**
   * Steps are single-precision floats, unlike the double sample interval at the end of this class.
   */
  public float GetAxisValueStepX() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepX(swigCPtr, this);
  }

  public float GetAxisValueStepY() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepY(swigCPtr, this);
  }

  public float GetAxisValueStepZ() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepZ(swigCPtr, this);
  }

  public float GetAxisValueStepG() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepG(swigCPtr, this);
  }

  public float GetAxisValueStepValueAxis() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepValueAxis(swigCPtr, this);
  }

  public float GetAxisValueStepInline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepInline(swigCPtr, this);
  }

  public float GetAxisValueStepCrossline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisValueStepCrossline(swigCPtr, this);
  }

  public String GetAxisOrder() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisOrder(swigCPtr, this);
  }

  public String GetAxisNameX() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameX(swigCPtr, this);
  }

  public String GetAxisNameY() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameY(swigCPtr, this);
  }

  public String GetAxisNameZ() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameZ(swigCPtr, this);
  }

  public String GetAxisNameG() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameG(swigCPtr, this);
  }

  public String GetAxisNameValueAxis() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameValueAxis(swigCPtr, this);
  }

  public String GetAxisNameInline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameInline(swigCPtr, this);
  }

  public String GetAxisNameCrossline() {
    return EchosInterfaceJNI.XtParadigmTraceFile_GetAxisNameCrossline(swigCPtr, this);
  }

  /**
   * Same query name as on the gather, but answered from the file's own native object.
   */
  public double getSampleIntervalInMilliseconds() {
    return EchosInterfaceJNI.XtParadigmTraceFile_getSampleIntervalInMilliseconds(swigCPtr, this);
  }

}
