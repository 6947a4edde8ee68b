/*
 * A plain data holder that pairs one table column name with an event and an attribute. It also
 * carries per-column options: a fallback value, whether to use that value on error, and a stored
 * table column index.
 */
package com.BrasaLin.Echos;

//-- Used to contain a table column to Echos Event & Attribute entry
public class XtEchosColumnMapEntry
{
    String _sColumnName;
    String _sEchosEvent;
    String _sEchosAttribute;
    /**
     * Starts at -999.0 until setDefaultValue changes it; the flag below starts false.
     */
    float _fDefaultValue = -999.0f;
    boolean _bUseDefaultValueOnError = false;
    /**
     * Starts at -1, a value no zero-based column index can take, until setTableColumnIndex stores
     * one.
     */
    int _iTableColumnIndex = -1;

    public XtEchosColumnMapEntry(String sColumnName, String sEchosEvent, String sEchosAttribute)
    {
        _sColumnName = sColumnName;
        _sEchosEvent = sEchosEvent;
        _sEchosAttribute = sEchosAttribute;
    }

    public int getTableColumnIndex() { return _iTableColumnIndex; }
    public void setTableColumnIndex(int i) { _iTableColumnIndex = i; }
    public boolean getUseDefaultValueOnError() { return _bUseDefaultValueOnError; }
    public void setUseDefaultValueOnError(boolean bDefaultValue) { _bUseDefaultValueOnError = bDefaultValue; }
    public float getDefaultValue() { return _fDefaultValue; }
    public void setDefaultValue(float fVal) { _fDefaultValue = fVal; }
    public String getColumnName() { return _sColumnName; }
    public void setColumnName(String sColumnName) { _sColumnName = sColumnName; }
    public String getEchosEvent() { return _sEchosEvent; }
    public String getEchosAttribute() { return _sEchosAttribute; }
    /**
     * Event and attribute are changed only together; no setter changes one of them alone.
     */
    public void setEchosEventAttribute(String sEvent, String sAttribute)
    {
        _sEchosEvent = sEvent;
        _sEchosAttribute = sAttribute;
    }
}
