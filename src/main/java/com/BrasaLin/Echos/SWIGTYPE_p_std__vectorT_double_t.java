/*
 * Opaque long handle holder; getCPtr maps null to 0, the no-argument constructor stores 0, and the
 * boolean flag is ignored.
 */
package com.BrasaLin.Echos;

public class SWIGTYPE_p_std__vectorT_double_t {
  private long swigCPtr;

  protected SWIGTYPE_p_std__vectorT_double_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_std__vectorT_double_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__vectorT_double_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
