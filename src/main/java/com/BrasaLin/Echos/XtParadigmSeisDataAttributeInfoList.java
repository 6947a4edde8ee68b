/*
 * Wraps a handle to an underlying list of attribute-info records. The list grows through one add
 * that passes an existing info's handle or another that passes field values, and it is read by
 * index.
 */
package com.BrasaLin.Echos;

public class XtParadigmSeisDataAttributeInfoList {
	  private long swigCPtr;
	  protected boolean swigCMemOwn;

	  protected XtParadigmSeisDataAttributeInfoList(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(XtParadigmSeisDataAttributeInfoList obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  protected void finalize() {
	    delete();
	  }

	  public synchronized void delete() {
	    if(swigCPtr != 0) {
	      if(swigCMemOwn) {
	        swigCMemOwn = false;
	        EchosInterfaceJNI.delete_XtParadigmSeisDataAttributeInfoList(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public XtParadigmSeisDataAttributeInfoList() {
	    this(EchosInterfaceJNI.new_XtParadigmSeisDataAttributeInfoList(), true);
	  }

	  public int size() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_size(swigCPtr, this);
	  }

	  /**
	   * Each returned wrapper owns its pointer, so its delete() or finalization calls
	   * delete_XtParadigmSeisDataAttributeInfo on it. With no null check, a 0 pointer gives a
	   * wrapper whose delete() does nothing.
	   */
	  public XtParadigmSeisDataAttributeInfo get(int index) {
	    return new XtParadigmSeisDataAttributeInfo(EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_get(swigCPtr, this, index), true);
	  }

	  public void add(XtParadigmSeisDataAttributeInfo info) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_add__SWIG_0(swigCPtr, this, XtParadigmSeisDataAttributeInfo.getCPtr(info), info);
	  }

	  /**
	   * Arguments follow the info class's setter order without mdate: six strings, then inc,
	   * first, last, nlocs and nvals.
	   */
	  public void add(String line, String model, String event, String attribute, String interp, String xunit, int inc, int first, int last, int nlocs, int nvals) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfoList_add__SWIG_1(swigCPtr, this, line, model, event, attribute, interp, xunit, inc, first, last, nlocs, nvals);
	  }

}
