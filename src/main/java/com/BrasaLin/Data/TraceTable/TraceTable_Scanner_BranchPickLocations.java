/*
 * For each trace with a first-break value of zero or more, passes the midpoint, shot and receiver
 * IDs, pick and offset to the supplied branch-pick collection, and calls finishedScanning on that
 * collection from finishScan.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_BranchPickCollections;

public class TraceTable_Scanner_BranchPickLocations extends TraceTable_ScannerBase
{

    //===============================================================
    // Now we write member data
    //===============================================================

    protected Java2D_Paintable_BranchPickCollections m_coll;

    //===============================================================
    //===============================================================
    public TraceTable_Scanner_BranchPickLocations(Java2D_Paintable_BranchPickCollections coll)
    {
        try
               {
            m_coll=coll;
        } catch(Exception error) {ExceptionMonitor.add(error);}
        
    }


    //===============================================================
    //===============================================================
    @Override
    public void finishScan() throws Exception
    {
        try
               {
            // Unlike the constructor, this method rethrows errors after reporting them.
            m_coll.finishedScanning();
        } catch(Exception error) {ExceptionMonitor.add(error); throw error;}
      
    }

    //===============================================================
    //===============================================================
    @Override
    public void work() throws Exception
    {
        try
               {
            
            // Traces with a negative first-break value, such as -999, are skipped, while a pick of
            // exactly 0 is kept.
            if (m_fbp<0) return;
            
            // The offset is narrowed to float for the collection.
            m_coll.add(m_midX, m_midY, m_shotID, m_recID, m_fbp, (float)m_offset);
            
        } catch(Exception error) {ExceptionMonitor.add(error); throw error;}
    }
}
