/*
 * Assigns CDP bin numbers from each trace's inline and crossline bins by scanning the trace table
 * twice inside the constructor. The first scan finds the minimum and maximum inline and crossline
 * bins. Between the scans, an Int "CDP" column is appended and m_firstScan is cleared. The second
 * scan computes each trace's bin, numbering inline fastest, and tracks the smallest and largest
 * bin, which finishScan prints.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceTable_Scanner_ComputeBinNumber extends TraceTable_ScannerBase
{

    //===============================================================
    //===============================================================
    protected int m_inlineMin = Integer.MAX_VALUE;
    protected int m_inlineMax = Integer.MIN_VALUE;
    protected int m_crosslineMin = Integer.MAX_VALUE;
    protected int m_crosslineMax = Integer.MIN_VALUE;
    /**
     * Selects which pass work performs; the constructor switches it to false between the two
     * scans.
     */
    protected boolean m_firstScan = true;
    protected int m_indexBinLabel;

    //===============================================================
    //===============================================================
    public TraceTable_Scanner_ComputeBinNumber(ITraceTable traceTable)
    {
        try
               {
            scan(traceTable, null);
            m_firstScan = false;
            // The column is appended after the first scan, so it exists before the bin numbers are
            // computed.
            m_indexBinLabel = traceTable.column_append("CDP", DataType.Int);
            scan(traceTable, null);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }
    //===============================================================
    // Now we write member data
    //===============================================================
    protected int m_minCDP = Integer.MAX_VALUE;
    protected int m_maxCDP = Integer.MIN_VALUE;

    //===============================================================
    //===============================================================
    @Override
    public void finishScan() throws Exception
    {

        try
               {
            // The printed range reflects the second scan, the one run after m_firstScan is
            // cleared.
            System.out.println("Min CDP: " + m_minCDP);
            System.out.println("Max CDP: " + m_maxCDP);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    //===============================================================
    //===============================================================
    @Override
    public void work() throws Exception
    {
        try
               {

            if (m_firstScan == true)
            {
                //--------------------------------------------
                // we're in the first data scan ...
                //--------------------------------------------
                m_inlineMin = Math.min(m_inlineMin, m_inlineBin);
                m_inlineMax = Math.max(m_inlineMax, m_inlineBin);

                m_crosslineMin = Math.min(m_crosslineMin, m_crosslineBin);
                m_crosslineMax = Math.max(m_crosslineMax, m_crosslineBin);

            } else
            {

                //-------------------------------------------------
                // second scan: compute the bin number of each trace
                //-------------------------------------------------
                int numInline = 1 + m_inlineMax - m_inlineMin;
                // Each count includes both ends of its range, hence the added 1.
                int numCrossline = 1 + m_crosslineMax - m_crosslineMin;

                int inlineIndex = m_inlineBin - m_inlineMin;
                int crosslineIndex = m_crosslineBin - m_crosslineMin;
                // Bins run inline fastest, starting at 1. With inline bins 100 to 110, numInline
                // is 11; a trace at inline 103 and crossline index 2 gets 1 + 2*11 + 3 = 26.
                int bin = 1 + crosslineIndex * numInline + inlineIndex;

                // This pair records the smallest and largest bin numbers seen in the second scan.
                if (bin>m_maxCDP) m_maxCDP=bin;
                if (bin<m_minCDP) m_minCDP=bin;
            }



        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
}
