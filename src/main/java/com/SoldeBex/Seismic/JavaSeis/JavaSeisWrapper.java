/*
 * Holds the state of a JavaSeis dataset reader behind read accessors: its path, a validity flag,
 * the number of dimensions with a per-dimension count array, a public current-position array, and
 * a raw header table that m_populateRawHeaderTable asks to be filled.
 */
package com.SoldeBex.Seismic.JavaSeis;

import com.SoldeBex.Data.Table_Abstract;

public class JavaSeisWrapper {

    protected String     m_path; public String     path()     { return m_path;     }
    protected boolean    m_valid = false; public boolean    valid()    { return m_valid;    }
    protected int        m_numDimensions = 0; public int   numDimensions()  { return m_numDimensions; }    
    /**
     * counts() hands out the array itself, so a caller that changes its elements changes this
     * wrapper's state.
     */
    protected long[]     m_count; public long[] counts()   { return m_count; }
    public int[]      m_position;
    
    
    public JavaSeisWrapper() {
        
    }
    
    public void setJavaSeisPath(String path) {

    }
    
    public boolean load_Cube_Volume_Frame(int cube, int volume, int frame) throws Exception {
        return true;
    }
    
    protected boolean m_populateRawHeaderTable = true; //should be set to true by default
    protected Table_Abstract m_rawHeaderTable;
    public Table_Abstract rawHeaderTable() {
        return m_rawHeaderTable;
    }
    protected void loadEnsemble() throws Exception {
        
    }
}
