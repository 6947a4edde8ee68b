/*
 * Reads survey-wide properties from a native survey-info object. These cover type, user, area,
 * float datum, velocity, offset and azimuth values, the active line, the model version, the linked
 * survey, the viewing convention, the reference line, the first IC coordinates, direction angles
 * and a 3D-geometry flag. The bounding box, range and creation time are written through native
 * pointer wrappers supplied by the caller instead of being returned. Owning instances come from
 * the public constructor. Borrowing ones come from ReadSurveyData on XtParadigmSurvey or
 * XtParadigmSurvey3D, or are null.
 */
package com.BrasaLin.Echos;

public class XtParadigmSurveyInfo {
  /**
   * Native info address; 0 after delete().
   */
  private long swigCPtr;
  /**
   * False for wrappers returned by ReadSurveyData, so their delete() only zeroes the address.
   */
  protected boolean swigCMemOwn;

  protected XtParadigmSurveyInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmSurveyInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The owner flag is cleared before the free and the address after it, so a repeat call from
   * finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmSurveyInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Allocates a native info object that this wrapper owns.
   */
  public XtParadigmSurveyInfo() {
    this(EchosInterfaceJNI.new_XtParadigmSurveyInfo(), true);
  }

  /**
   * Attaches the raw address held by pSurveyInfo, or 0 if it is null.
   */
  public void setParadigmSurveyInfo(SWIGTYPE_p_void pSurveyInfo) {
    EchosInterfaceJNI.XtParadigmSurveyInfo_setParadigmSurveyInfo(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pSurveyInfo));
  }

  public int GetSurveyType() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyType(swigCPtr, this);
  }

  public String GetSurveyUser() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyUser(swigCPtr, this);
  }

  public String GetSurveyArea() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyArea(swigCPtr, this);
  }

  /**
   * These four getters return float, while the coordinate and angle getters further down return
   * double.
   */
  public float GetSurveySRD() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveySRD(swigCPtr, this);
  }

  public float GetSurveyReplVel() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyReplVel(swigCPtr, this);
  }

  public float GetSurveyRefOffset() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyRefOffset(swigCPtr, this);
  }

  public float GetSurveyAzimuth() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyAzimuth(swigCPtr, this);
  }

  public int getActiveLineID() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_getActiveLineID(swigCPtr, this);
  }

  /**
   * The four extents come back through the float pointer wrappers rather than a return value. Each
   * wrapper must point at native float storage. The int result is passed straight through from the
   * native call.
   */
  public int GetSurveyBoundingBox(SWIGTYPE_p_float xMin, SWIGTYPE_p_float yMin, SWIGTYPE_p_float xMax, SWIGTYPE_p_float yMax) {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyBoundingBox(swigCPtr, this, SWIGTYPE_p_float.getCPtr(xMin), SWIGTYPE_p_float.getCPtr(yMin), SWIGTYPE_p_float.getCPtr(xMax), SWIGTYPE_p_float.getCPtr(yMax));
  }

  /**
   * rangeType and rangeSubtype go through unchanged; the first, last and step values are written
   * into the three float out-pointers.
   */
  public int GetSurveyRange(int rangeType, int rangeSubtype, SWIGTYPE_p_float firstVal, SWIGTYPE_p_float lastVal, SWIGTYPE_p_float stepVal) {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetSurveyRange(swigCPtr, this, rangeType, rangeSubtype, SWIGTYPE_p_float.getCPtr(firstVal), SWIGTYPE_p_float.getCPtr(lastVal), SWIGTYPE_p_float.getCPtr(stepVal));
  }

  /**
   * day, month and year are written through the int pointer wrappers; the method returns nothing.
   */
  public void GetCreationTime(SWIGTYPE_p_int day, SWIGTYPE_p_int month, SWIGTYPE_p_int year) {
    EchosInterfaceJNI.XtParadigmSurveyInfo_GetCreationTime(swigCPtr, this, SWIGTYPE_p_int.getCPtr(day), SWIGTYPE_p_int.getCPtr(month), SWIGTYPE_p_int.getCPtr(year));
  }

  public String GetModelVersion() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetModelVersion(swigCPtr, this);
  }

  public String GetLinkedSurvey() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetLinkedSurvey(swigCPtr, this);
  }

  public int GetViewingConvention() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetViewingConvention(swigCPtr, this);
  }

  public int GetRefLine() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetRefLine(swigCPtr, this);
  }

  /**
   * Returns double, as do the following angle getters, unlike the float survey values above.
   */
  public double GetFirstIC_X() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetFirstIC_X(swigCPtr, this);
  }

  public double GetFirstIC_Y() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetFirstIC_Y(swigCPtr, this);
  }

  public double GetShotDirAngle() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetShotDirAngle(swigCPtr, this);
  }

  public double GetCrossDirAngle() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_GetCrossDirAngle(swigCPtr, this);
  }

  /**
   * Answers from the native object each time; nothing is cached in Java.
   */
  public boolean has3DGeometry() {
    return EchosInterfaceJNI.XtParadigmSurveyInfo_has3DGeometry(swigCPtr, this);
  }

}
