/*
 * Gives the integer survey codes 0, 1 and 2 Java constants and converts between the two forms.
 * Each constant names its code explicitly, so the running counter in SwigNext only tracks the last
 * code seen.
 */
package com.BrasaLin.Echos;

public enum XtSurveyType {
  XtSurveyTypeUndef(0),
  XtSurveyType2D(1),
  XtSurveyType3D(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the code as an array index first, then scans all constants. For example, 2 finds
   * XtSurveyType3D at index 2 at once, while 5 is out of range, matches nothing in the scan and
   * throws.
   */
  public static XtSurveyType swigToEnum(int swigValue) {
    XtSurveyType[] swigValues = XtSurveyType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (XtSurveyType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + XtSurveyType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private XtSurveyType() {
    // Takes the next number after the previous constant's code; unused here, since every constant
    // gives its code.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private XtSurveyType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private XtSurveyType(XtSurveyType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Kept in a nested class because an enum constructor cannot touch the enum's own static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
