/*
 * Wraps a handle to one underlying line object: setLine takes line data as an untyped pointer, and
 * the getters read the id, name and short name through EchosInterfaceJNI. Only instances from the
 * public constructor own their handle; those returned by XtParadigmLineList.get do not.
 */
package com.BrasaLin.Echos;

public class XtParadigmLine
{
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected XtParadigmLine(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmLine obj) 
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Zeroing swigCPtr makes repeat calls and the later finalize no-ops.
   */
  public synchronized void delete() 
  {
    if(swigCPtr != 0)
    {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmLine(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmLine() 
  {
    this(EchosInterfaceJNI.new_XtParadigmLine(), true);
  }

  public void setLine(SWIGTYPE_p_void pLine) 
  {
    EchosInterfaceJNI.XtParadigmLine_setLine(swigCPtr, this, SWIGTYPE_p_void.getCPtr(pLine));
  }


  public int getLineId()
  {
    return EchosInterfaceJNI.XtParadigmLine_getLineId(swigCPtr, this);
  }

  public String getLineName()
  {
    return EchosInterfaceJNI.XtParadigmLine_getLineName(swigCPtr, this);
  }

  public String getShortName()
  {
    return EchosInterfaceJNI.XtParadigmLine_getShortName(swigCPtr, this);
  }

}
