/*
 * Wraps a handle to an underlying list of XtParadigmLine objects. The constructor forwards
 * bOwnsData to EchosInterfaceJNI, while the wrapper itself always owns the list handle. get
 * returns non-owning line wrappers, or null for pointer 0.
 */
package com.BrasaLin.Echos;

public class XtParadigmLineList   
{
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected XtParadigmLineList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(XtParadigmLineList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        EchosInterfaceJNI.delete_XtParadigmLineList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public XtParadigmLineList(boolean bOwnsData) {
    this(EchosInterfaceJNI.new_XtParadigmLineList(bOwnsData), true);
  }

  public int size()
  {
    return EchosInterfaceJNI.XtParadigmLineList_size(swigCPtr, this);
  }

  public XtParadigmLine get(int index)
  {
    long cPtr = EchosInterfaceJNI.XtParadigmLineList_get(swigCPtr, this, index);
    return (cPtr == 0) ? null : new XtParadigmLine(cPtr, false);
  }

  /**
   * A null pLine goes in as handle 0. add leaves pLine's own ownership flag unchanged, so an
   * owning pLine still releases its handle on delete().
   */
  public void add( XtParadigmLine pLine) 
  {
    EchosInterfaceJNI.XtParadigmLineList_add(swigCPtr, this, XtParadigmLine.getCPtr(pLine), pLine);  
  }
}
