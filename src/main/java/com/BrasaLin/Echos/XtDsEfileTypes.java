/*
 * Enum of file-type codes with swigValue() returning each constant's int code and swigToEnum
 * finding the constant for a code; codes 0 to 5 match ordinals but the last constant is coded 8.
 */
package com.BrasaLin.Echos;

public enum XtDsEfileTypes {
  XtDSfileTypeUndef(0),
  XtDSfileTypeTrace(1),
  XtDSfileTypeSurf(2),
  XtDSfileTypeModel(3),
  XtDSfileTypeVFunc(4),
  XtDSfileTypePencil(5),
  XtDSfileTypesEnd(8);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * For 8, which is past the 7-element array, the scan finds XtDSfileTypesEnd; 6 hits slot 6,
   * whose code is 8, scans without a match and throws.
   */
  public static XtDsEfileTypes swigToEnum(int swigValue) {
    XtDsEfileTypes[] swigValues = XtDsEfileTypes.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (XtDsEfileTypes swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + XtDsEfileTypes.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private XtDsEfileTypes() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private XtDsEfileTypes(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private XtDsEfileTypes(XtDsEfileTypes swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
