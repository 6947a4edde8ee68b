/*
 * Maps integer type codes 0 to 7 to constants, such as those returned for trace header entries,
 * and back again. Since each constant's code equals its position, lookups go straight to the array
 * slot.
 */
package com.BrasaLin.Echos;

public enum XtType {
  XtTypeUnknown(0),
  XtTypeInt(1),
  XtTypeFloat(2),
  XtTypeDouble(3),
  XtTypeLong(4),
  XtTypeChar(5),
  XtTypeShort(6),
  XtTypeBool(7);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Direct index first, then a full scan. For example, 3 gives XtTypeDouble at once, while -1
   * fails the range test, matches nothing in the scan and throws IllegalArgumentException.
   */
  public static XtType swigToEnum(int swigValue) {
    XtType[] swigValues = XtType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (XtType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + XtType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private XtType() {
    // Used only by a constant declared without a code; it would take the code after the previous
    // constant.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private XtType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private XtType(XtType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Counter kept outside the enum because its constructors cannot use the enum's own static
   * fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
