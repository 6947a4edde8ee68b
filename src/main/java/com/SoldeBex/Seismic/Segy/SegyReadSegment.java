/*
 * Tracks a pass over a Segy file's traces in ensembles. setSegy and setHeader each store their
 * input and then call reset, which restarts the pass. hasMoreEnsembles decides from the file
 * state, the header offset and the last consumed trace index whether another ensemble remains.
 * nextEnsemble checks that condition, reports to ExceptionMonitor and rethrows when it is false,
 * and otherwise returns null.
 */
package com.SoldeBex.Seismic.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

public class SegyReadSegment {
    //Class that returns ensembles from a Segy file
    //Create a SegyReadSegment object, then call setSegy() and setHeader()
    //Ensembles can be obtained by looping on while(hasMoreEnsembles()) and calling nextEnsemble()
    
    
    protected boolean   m_reset = true;
    protected Segy      m_segy = null;
    
    /**
     * -9999 in both indices means no ensemble has been read since the last reset.
     */
    protected int       m_currentStartIndex = -9999;
    protected int       m_currentFinalIndex = -9999; //ENS1 has ended at this index, ENS2 will begin at m_currentFinalIndex + 1
    
    protected int m_headerOffset1 = -9999;
    protected int m_headerOffset2 = -9999;
    protected DataType  m_headerType1 = DataType.Int;
    protected DataType  m_headerType2 = DataType.Int;
    
    public SegyReadSegment() {
        
    }
    
    public Ensemble nextEnsemble() throws Exception {
        try {
                        
            if (hasMoreEnsembles() == false) {
                throw new Exception("hasMoreEnsembles() == false");
            }
            
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
        return null;
    }
    
    /**
     * Checks run in order: no file, a file not OK, no traces or a negative header offset each give
     * false; right after a reset every other case gives true; otherwise true only while the last
     * read index is before the final trace, e.g. 100 traces and m_currentFinalIndex 99 give false.
     * Exceptions are logged and give false.
     */
    public boolean hasMoreEnsembles() {
        try {
            if (m_segy == null) return false;
            if (m_segy.isFileOK() == false) return false;
            if (m_segy.traceCount() < 1) return false;
            if (m_headerOffset1 < 0) return false;
            if (m_reset) return true;
            if (m_currentFinalIndex < m_segy.traceCount()-1) return true;
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    
    /**
     * setSegy and setHeader both call this, so changing either the file or the header restarts the
     * pass.
     */
    public void reset() {
        m_reset = true;
        m_currentStartIndex = -9999;
        m_currentFinalIndex = -9999;
    }
    
    public void setHeader(int headerOffset1, DataType headerType1) {
        try {
            m_headerOffset1 = headerOffset1;
            m_headerType1 = headerType1;
            m_headerOffset2 = -9999;//now 1-dimensional
            reset();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public void setSegy(Segy segy) {
        try {
            m_segy = segy;
            reset();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public Segy segy() { return m_segy; }
}
