/*
 * Enum whose constants carry explicit int codes 0 to 11 matching their ordinals, with swigValue()
 * giving a constant's code and swigToEnum mapping a code back to its constant.
 */
package com.BrasaLin.Echos;

public enum XtDsEfileNameIndex {
  XtDsIsurveyType(0),
  XtDsIzAxisType(1),
  XtDsIzSubType(2),
  XtDsIgAxisType(3),
  XtDsIgSubType(4),
  XtDsIvAxisType(5),
  XtDsIvSubType(6),
  XtDsIfileType(7),
  XtDsIauxNumbType(8),
  XtDsIauxNumb(9),
  XtDsIdataType(10),
  XtDsIdataSubType(11);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the array slot at the code first and falls back to a linear scan; here the slot always
   * matches, so 5 returns XtDsIgSubType directly and 12 or -1 throws IllegalArgumentException.
   */
  public static XtDsEfileNameIndex swigToEnum(int swigValue) {
    XtDsEfileNameIndex[] swigValues = XtDsEfileNameIndex.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (XtDsEfileNameIndex swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + XtDsEfileNameIndex.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private XtDsEfileNameIndex() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private XtDsEfileNameIndex(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private XtDsEfileNameIndex(XtDsEfileNameIndex swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
