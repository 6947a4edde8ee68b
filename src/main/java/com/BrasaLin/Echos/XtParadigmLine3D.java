/*
 * Wraps a handle to an underlying 3D line object, which is set from untyped line data through
 * setLine and read through getters for the id, name and creating user. It also converts between an
 * int lineId and a long dbId through two instance methods that pass the handle like every other
 * call.
 */
package com.BrasaLin.Echos;

public class XtParadigmLine3D
{
	  private long swigCPtr;
	  protected boolean swigCMemOwn;

	  protected XtParadigmLine3D(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(XtParadigmLine3D obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  protected void finalize() {
	    delete();
	  }

	  public synchronized void delete() {
	    if(swigCPtr != 0) {
	      if(swigCMemOwn) {
	        swigCMemOwn = false;
	        EchosInterfaceJNI.delete_XtParadigmLine3D(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public XtParadigmLine3D() {
	    this(EchosInterfaceJNI.new_XtParadigmLine3D(), true);
	  }

	  public void setLine(SWIGTYPE_p_void pLine) {
	    EchosInterfaceJNI.XtParadigmLine3D_setLine(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pLine));
	  }


	  /**
	   * Returns long, unlike XtParadigmLine.getLineId, which returns int.
	   */
	  public long getLineId() {
	    return EchosInterfaceJNI.XtParadigmLine3D_getLineId(swigCPtr, this);
	  }

	  public String getLineName() {
	    return EchosInterfaceJNI.XtParadigmLine3D_getLineName(swigCPtr, this);
	  }

	  public String getCreateUser() {
	    return EchosInterfaceJNI.XtParadigmLine3D_getCreateUser(swigCPtr, this);
	  }
	  
	  /**
	   * Takes an int lineId and returns a long, while s_dbIdTolineId takes a long dbId and returns
	   * an int.
	   */
	  public long s_lineIdToDbId(int lineId) {
		    return EchosInterfaceJNI.XtParadigmLine3D_s_lineIdToDbId(swigCPtr, this, lineId);
		  }
	  
	  public int s_dbIdTolineId(long dbId) {
		    return EchosInterfaceJNI.XtParadigmLine3D_s_dbIdTolineId(swigCPtr, this, dbId);
		  }
}
