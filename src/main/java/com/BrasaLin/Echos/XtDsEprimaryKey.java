/*
 * Enum of primary-key kinds coded 0 to 6 in ordinal order; swigValue() gives a constant's code and
 * swigToEnum turns a code back into its constant.
 */
package com.BrasaLin.Echos;

public enum XtDsEprimaryKey {
  XtDSprimaryKeyUndefined(0),
  XtDSprimaryKeyCmp(1),
  XtDSprimaryKeyShot(2),
  XtDSprimaryKeyRcvr(3),
  XtDSprimaryKeyOffset(4),
  XtDSprimaryKeyChan(5),
  XtDSprimaryKeyUserDefined(6);

  public final int swigValue() {
    return swigValue;
  }

  public static XtDsEprimaryKey swigToEnum(int swigValue) {
    XtDsEprimaryKey[] swigValues = XtDsEprimaryKey.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (XtDsEprimaryKey swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + XtDsEprimaryKey.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private XtDsEprimaryKey() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Every constant uses this constructor, which sets SwigNext.next one past its code, 7 after the
   * last; the counter lives in a nested class because enum constructors may not touch the enum's
   * own static fields.
   */
  @SuppressWarnings("unused")
  private XtDsEprimaryKey(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private XtDsEprimaryKey(XtDsEprimaryKey swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
