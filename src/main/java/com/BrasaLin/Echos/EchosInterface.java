/*
 * Static helpers that create, read, write and release float, int and double arrays through
 * EchosInterfaceJNI, passing each array around as an opaque handle wrapper. An array comes from a
 * new_ call and goes back through the matching delete_ call, since the wrappers are built with
 * false and have no release method of their own.
 */
package com.BrasaLin.Echos;

public class EchosInterface {
  public static SWIGTYPE_p_float new_floatArray(int nelements) {
    long cPtr = EchosInterfaceJNI.new_floatArray(nelements);
    // A zero handle from the JNI call comes back as null instead of a wrapper.
    return (cPtr == 0) ? null : new SWIGTYPE_p_float(cPtr, false);
  }

  public static void delete_floatArray(SWIGTYPE_p_float ary) {
    // getCPtr turns a null wrapper into 0, so a null argument passes a zero handle to the JNI
    // call.
    EchosInterfaceJNI.delete_floatArray(SWIGTYPE_p_float.getCPtr(ary));
  }

  public static float floatArray_getitem(SWIGTYPE_p_float ary, int index) {
    // The index is passed through unchanged, with no range check on this side.
    return EchosInterfaceJNI.floatArray_getitem(SWIGTYPE_p_float.getCPtr(ary), index);
  }

  public static void floatArray_setitem(SWIGTYPE_p_float ary, int index, float value) {
    EchosInterfaceJNI.floatArray_setitem(SWIGTYPE_p_float.getCPtr(ary), index, value);
  }

  public static SWIGTYPE_p_int new_intArray(int nelements) {
    long cPtr = EchosInterfaceJNI.new_intArray(nelements);
    return (cPtr == 0) ? null : new SWIGTYPE_p_int(cPtr, false);
  }

  public static void delete_intArray(SWIGTYPE_p_int ary) {
    EchosInterfaceJNI.delete_intArray(SWIGTYPE_p_int.getCPtr(ary));
  }

  public static int intArray_getitem(SWIGTYPE_p_int ary, int index) {
    return EchosInterfaceJNI.intArray_getitem(SWIGTYPE_p_int.getCPtr(ary), index);
  }

  public static void intArray_setitem(SWIGTYPE_p_int ary, int index, int value) {
    EchosInterfaceJNI.intArray_setitem(SWIGTYPE_p_int.getCPtr(ary), index, value);
  }

  public static SWIGTYPE_p_double new_doubleArray(int nelements) {
    long cPtr = EchosInterfaceJNI.new_doubleArray(nelements);
    return (cPtr == 0) ? null : new SWIGTYPE_p_double(cPtr, false);
  }

  public static void delete_doubleArray(SWIGTYPE_p_double ary) {
    EchosInterfaceJNI.delete_doubleArray(SWIGTYPE_p_double.getCPtr(ary));
  }

  public static double doubleArray_getitem(SWIGTYPE_p_double ary, int index) {
    return EchosInterfaceJNI.doubleArray_getitem(SWIGTYPE_p_double.getCPtr(ary), index);
  }

  public static void doubleArray_setitem(SWIGTYPE_p_double ary, int index, double value) {
    EchosInterfaceJNI.doubleArray_setitem(SWIGTYPE_p_double.getCPtr(ary), index, value);
  }

}
