/*
 * Read-only view of an XtParadigmSeisDataAttributeInfo. The constructor copies the model, line,
 * event and attribute, the location and value counts, and the first, last and increment values
 * once, and the getters return those copies. toString shows event and attribute, e.g. "RECEIVER
 * STATION".
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;

public class SeisDataAttributeInfoViewModel {
    
    XtParadigmSeisDataAttributeInfo _attrInfo;

    String _sModel;
    String _sLine;
    String _sEvent;
    String _sAttribute;
    int _nLocs;
    int _nVals;
    int _iFirst;
    int _iLast;
    int _iInc;

    public SeisDataAttributeInfoViewModel(XtParadigmSeisDataAttributeInfo attrInfo) {
        
        _attrInfo = attrInfo;
        
        _sModel = _attrInfo.getModel();
        _sLine = _attrInfo.getLine();
        _nLocs = _attrInfo.getNlocs();
        _nVals = _attrInfo.getNvals();
        _sEvent = _attrInfo.getEvent();
        _sAttribute = _attrInfo.getAttribute();
        _iFirst = _attrInfo.getFirst();
        _iLast = _attrInfo.getLast();
        _iInc = _attrInfo.getInc();

        if (_sEvent.equals("RECEIVER") && _sAttribute.equals("STATION")) {
            int jjj = 0;
            jjj++;
        }
    }

    public XtParadigmSeisDataAttributeInfo getAttributeInfo() { return _attrInfo; }
    
    public String getModel() { return _sModel; }
    public String getLine() { return _sLine; }
    public int getNlocs() { return _nLocs; }
    public int getNvals() { return _nVals; }    
    public String getEvent() { return _sEvent; }
    public String getAttribute() { return _sAttribute; }
    public int getFirst() { return _iFirst; }
    public int getLast() { return _iLast; }
    public int getInc() { return _iInc; }
    
    @Override
    public String toString() {
        // Reads the wrapped info again rather than the stored fields, so the label follows the
        // info object's current event and attribute.
        String sEvent = _attrInfo.getEvent();
        String sAttribute = _attrInfo.getAttribute();

        String sVal = sEvent + " " + sAttribute;
        return sVal;
    }
}
