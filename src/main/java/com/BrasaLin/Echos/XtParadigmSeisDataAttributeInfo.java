/*
 * Wraps a handle to an underlying attribute-info record with seven string fields and five int
 * fields. Each field is exposed as a setter and getter pair that forwards to the matching
 * EchosInterfaceJNI _set or _get call. No state is kept on the Java side beyond the handle and
 * owner flag, so every read goes back through EchosInterfaceJNI. The public constructor creates an
 * owning instance, and instances returned by XtParadigmSeisDataAttributeInfoList.get own their
 * handle too.
 */
package com.BrasaLin.Echos;

public class XtParadigmSeisDataAttributeInfo 
{
	  private long swigCPtr;
	  protected boolean swigCMemOwn;

	  protected XtParadigmSeisDataAttributeInfo(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * A null wrapper yields 0, which is the handle XtParadigmSeisDataAttributeInfoList.add then
	   * passes.
	   */
	  protected static long getCPtr(XtParadigmSeisDataAttributeInfo obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  /**
	   * Frees the handle at collection only when this wrapper owns it, which includes every
	   * wrapper returned by the list's get.
	   */
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Synchronized so that the finalizer thread and an explicit call cannot both release the
	   * handle. Clearing the flag first and zeroing the handle last make later calls no-ops.
	   */
	  public synchronized void delete() {
	    if(swigCPtr != 0) {
	      if(swigCMemOwn) {
	        swigCMemOwn = false;
	        EchosInterfaceJNI.delete_XtParadigmSeisDataAttributeInfo(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  /**
	   * Values pass straight to the JNI setter with no null or empty check in this class.
	   */
	  public void setLine(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_line_set(swigCPtr, this, value);
	  }

	  public String getLine() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_line_get(swigCPtr, this);
	  }

	  public void setModel(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_model_set(swigCPtr, this, value);
	  }

	  public String getModel() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_model_get(swigCPtr, this);
	  }

	  public void setEvent(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_event_set(swigCPtr, this, value);
	  }

	  public String getEvent() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_event_get(swigCPtr, this);
	  }

	  public void setAttribute(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_attribute_set(swigCPtr, this, value);
	  }

	  public String getAttribute() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_attribute_get(swigCPtr, this);
	  }

	  public void setInterp(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_interp_set(swigCPtr, this, value);
	  }

	  public String getInterp() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_interp_get(swigCPtr, this);
	  }

	  public void setXunit(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_xunit_set(swigCPtr, this, value);
	  }

	  public String getXunit() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_xunit_get(swigCPtr, this);
	  }

	  /**
	   * mdate is the one string field that the list's eleven-argument add does not take.
	   */
	  public void setMdate(String value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_mdate_set(swigCPtr, this, value);
	  }

	  public String getMdate() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_mdate_get(swigCPtr, this);
	  }

	  /**
	   * The int fields from inc through nvals use the same forwarding, with no range check in this
	   * class.
	   */
	  public void setInc(int value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_inc_set(swigCPtr, this, value);
	  }

	  public int getInc() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_inc_get(swigCPtr, this);
	  }

	  public void setFirst(int value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_first_set(swigCPtr, this, value);
	  }

	  public int getFirst() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_first_get(swigCPtr, this);
	  }

	  public void setLast(int value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_last_set(swigCPtr, this, value);
	  }

	  public int getLast() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_last_get(swigCPtr, this);
	  }

	  public void setNlocs(int value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_nlocs_set(swigCPtr, this, value);
	  }

	  public int getNlocs() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_nlocs_get(swigCPtr, this);
	  }

	  public void setNvals(int value) {
	    EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_nvals_set(swigCPtr, this, value);
	  }

	  public int getNvals() {
	    return EchosInterfaceJNI.XtParadigmSeisDataAttributeInfo_nvals_get(swigCPtr, this);
	  }

	  public XtParadigmSeisDataAttributeInfo() {
	    this(EchosInterfaceJNI.new_XtParadigmSeisDataAttributeInfo(), true);
	  }
}
