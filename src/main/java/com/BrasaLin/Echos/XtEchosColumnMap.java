/*
 * Describes how a data table's key and value columns map to event and attribute pairs for one
 * model. Key entries identify a record and value entries carry its data. Two factory methods build
 * the default residual static maps for the shot and receiver tables. The entry lists are returned
 * as the live internal lists, so callers change a map in place.
 */
package com.BrasaLin.Echos;

import java.util.ArrayList;
import java.util.List;

//-- Contains information needed to map a set of data table columns to Echos attributes
//-- Also has a map of an Echos model to multiple attributes
public class XtEchosColumnMap
{
    String _sTableName;
    String _sEchosModel;
    List<XtEchosColumnMapEntry> _keyEntries = new ArrayList<XtEchosColumnMapEntry>();
    List<XtEchosColumnMapEntry> _valueEntries = new ArrayList<XtEchosColumnMapEntry>();

    /**
     * Writes the same field as setEchosModel.
     */
    public void setModelName(String sVal) { _sEchosModel = sVal; }
    /**
     * Returns the internal list, not a copy; adding to it changes this map.
     */
    public List<XtEchosColumnMapEntry> keyEntries() { return _keyEntries; }
    public List<XtEchosColumnMapEntry> valueEntries() { return _valueEntries; }
    public String getTableName()
    {
        return _sTableName;
    }
    public void setTableName(String sName)
    {
        _sTableName = sName;
    }
    public String getEchosModel()
    {
        return _sEchosModel;
    }
    public void setEchosModel(String sVal)
    {
        _sEchosModel = sVal;
    }

    /**
     * The shot map has three keys, added in the order PointIndex, LineNumber, PointNumber, and one
     * value that maps Static to SHOT/SSTAT.
     */
    static public XtEchosColumnMap getDefaultShotResidualStaticMap()
    {
        XtEchosColumnMap map = new XtEchosColumnMap();
        map.setTableName("Shot");
        map.setEchosModel("SHOT");
        XtEchosColumnMapEntry key1 = new XtEchosColumnMapEntry("PointIndex", "Model", "Model");
        XtEchosColumnMapEntry key2 = new XtEchosColumnMapEntry("LineNumber", "SHOT", "LINE");
        XtEchosColumnMapEntry key3 = new XtEchosColumnMapEntry("PointNumber", "SHOT", "STATION");
        XtEchosColumnMapEntry value1 = new XtEchosColumnMapEntry("Static", "SHOT", "SSTAT");
        map._keyEntries.add(key1);
        map._keyEntries.add(key2);
        map._keyEntries.add(key3);
        map._valueEntries.add(value1);

        return map;
    }
    /**
     * The receiver map uses model "STATION", two keys for line and point number, and one value
     * that maps Static to REC/SSTAT.
     */
    static public XtEchosColumnMap getDefaultRecResidualStaticMap()
    {
        XtEchosColumnMap map = new XtEchosColumnMap();
        map.setTableName("Receiver");
        map.setEchosModel("STATION");
        XtEchosColumnMapEntry key1 = new XtEchosColumnMapEntry("LineNumber", "RECEIVER", "LINE");
        XtEchosColumnMapEntry key2 = new XtEchosColumnMapEntry("PointNumber", "RECEIVER", "STATION");
        XtEchosColumnMapEntry value1 = new XtEchosColumnMapEntry("Static", "REC", "SSTAT");
        map._keyEntries.add(key1);
        map._keyEntries.add(key2);
        map._valueEntries.add(value1);

        return map;
    }
}
