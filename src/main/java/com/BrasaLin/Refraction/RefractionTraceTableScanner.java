/*
 * Walks the project's huge trace table in section-sized blocks, loading each block into one reused
 * ensemble and letting the project prepare it for refraction work, with branch assignment and
 * travel times on request. prepare() must run first: it resets the row cursor and caches the
 * project's shot and receiver tables and their ID maps, which callers then read through the
 * accessors.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

public class RefractionTraceTableScanner
{
    Ensemble m_ensemble = new Ensemble();

    public Ensemble ensemble() { return m_ensemble; }

    protected TraceTable_Huge m_traceTable;
    /**
     * Row index where the next section starts; it advances by the number of traces actually read,
     * not by the section size.
     */
    protected long m_nextRow = 0;

    protected Table_Abstract m_shotTable;
    public Table_Abstract shotTable(){ return m_shotTable; }

    protected HashMap_Integer m_shotMap;
    public HashMap_Integer shotMap(){ return m_shotMap; }

    protected Table_Abstract m_receiverTable;
    public Table_Abstract receiverTable(){ return m_receiverTable; }

    protected HashMap_Integer m_receiverMap;
    public HashMap_Integer receiverMap(){ return m_receiverMap; }

    public RefractionTraceTableScanner(TraceTable_Huge traceTable)
    {
        m_traceTable = traceTable;
    }

    public void prepare() throws Exception
    {
        try
        {
            m_ensemble = new Ensemble();

            m_receiverTable = RefractionStaticsProject.singleton().receiverTable();
            m_receiverMap = RefractionStaticsProject.singleton().receiverMap();

            m_shotTable = RefractionStaticsProject.singleton().shotTable();
            m_shotMap = RefractionStaticsProject.singleton().shotMap();

            m_nextRow = 0;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public double percent()
    {
        // The 1 added to the row count keeps an empty table from dividing by zero; with 99 rows
        // all read, this reports 99.0 rather than 100.
        return 100.0 * m_nextRow / (1 + m_traceTable.rowCount());
    }

    public boolean next(boolean assignBranches, boolean computeTravelTimes) throws Exception
    {
        try
        {
            // Returns false once the cursor reaches the row count, which ends the caller's loop;
            // otherwise it fills, prepares and advances, then returns true.
            if(m_nextRow >= m_traceTable.rowCount()) return false;

            int sectionCount = m_traceTable.sectionRowCount();

            // The same ensemble is cleared and refilled on every call, so the block returned
            // earlier through ensemble() is replaced by the next call.
            m_ensemble.clearTraces(false);

            // read the next section of traces from the trace table into ensemble
            m_traceTable.populateEnsemble(m_ensemble, m_nextRow, sectionCount);

            // prepare the ensemble for calcs
            RefractionStaticsProject.singleton().prepareRefractionEnsemble(m_ensemble, assignBranches, computeTravelTimes);

            // increment so next time we fetch the next block of traces
            m_nextRow += m_ensemble.traceCount();
            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
}
