/*
 * Copies imported pick times into one trace-table column, matching each trace by one of four keys:
 * rounded shot and receiver coordinates, shot FFID plus channel, shot FFID plus receiver point
 * number, or shot and receiver line/point pairs. Each constructor selects one mode by setting one
 * import flag, keeps the lookup map, and resolves the target column index and type once. The
 * caller fills the three holder classes in a fixed order: set Count, call allocate, then call add
 * up to Count times, after which the lookups scan the stored entries and leave the match in
 * Selected. work runs once per trace, takes the shot, receiver and trace context from fields
 * inherited from TraceTable_ScannerBase, writes Selected as float or int, and counts in m_numError
 * the writes that differ from the current first-break value by more than 2.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceTable_Scanner_AsciiCoordImport extends TraceTable_ScannerBase
{



    //===============================================================
    // Now we write member data
    //===============================================================

    protected HashMap_Integers<ShotCoordData> m_map;
    /**
     * Index of the target column in the trace table, resolved by the constructor and reused for
     * every trace.
     */
    protected int m_indexCol;
    /**
     * Type of the target column; only Float and Int columns are written, so a column of any other
     * type is left unchanged.
     */
    protected DataType m_type;

    /**
     * Picks for one FFID, keyed by channel number, or by receiver point number when the
     * point-number mode is used.
     */
    public static class ShotFFIDData
    {

        public int FFID;
        /**
         * Capacity of the arrays; it must be set before allocate, because allocate sizes Chan and
         * Pick from it.
         */
        public int Count=0;
        public int[] Chan;
        public float[] Pick;

        public ShotFFIDData(int ffid)
        {
            FFID=ffid;
        }

        //---------------------------------------------
        public int Num=0;
        /**
         * Pick found by the last successful hasChan call; after a failed lookup it still holds the
         * earlier value.
         */
        public float Selected;

        //---------------------------------------------
        public void allocate()
        {
            // Resetting Num means a second allocate discards every entry added before it.
            Num=0;
            Chan=new int[Count];
            Pick=new float[Count];
        }
        /**
         * Searches only the first Num entries, in the order they were added, so a duplicate
         * channel resolves to the pick added first. The match is copied into Selected, which is
         * how the result reaches work.
         */
        public boolean hasChan(int chan)
        {
            for(int n=0;n<Num;n++) 
            {
                if (chan==Chan[n]) 
                {
                    Selected=Pick[n];
                    return true;
                }
            }
            return false;
        }
        public void add(int chan, float pick)
        {
             try
                {
                // Entries past the capacity are dropped without notice: with Count 3, a fourth add
                // is ignored. Calling add before allocate fails on the null arrays, and the error
                // is only reported to ExceptionMonitor.
                if (Num>=Count) return;
                Chan[Num]=chan;
                Pick[Num]=pick;
                Num++;
            } catch(Exception error) {ExceptionMonitor.add(error);}
        }

    }

    /**
     * Picks for one shot, keyed by integer shot coordinates and holding integer receiver
     * coordinates; the keys must use the same scaled and rounded integers that work builds.
     */
    public static class ShotCoordData
    {

        public int X, Y;
        public int Count=0;
        public int[] RX;
        public int[] RY;
        public float[] Pick;

        public ShotCoordData(int x, int y)
        {
            X=x;
            Y=y;
        }

        //---------------------------------------------
        public int Num=0;
        public float Selected;

        //---------------------------------------------
        public void allocate()
        {
            Num=0;
            RX=new int[Count];
            RY=new int[Count];
            Pick=new float[Count];
        }
        /**
         * Both receiver coordinates must match exactly; the first matching entry sets Selected.
         */
        public boolean hasRec(int rx, int ry)
        {
            for(int n=0;n<Num;n++) 
            {
                if (rx==RX[n] && ry==RY[n]) 
                {
                    Selected=Pick[n];
                    return true;
                }
            }
            return false;
        }
        public void add(int rx, int ry, float pick)
        {
             try
                {
                // Like the other holders, adds beyond Count are ignored.
                if (Num>=Count) return;
                RX[Num]=rx;
                RY[Num]=ry;
                Pick[Num]=pick;
                Num++;
            } catch(Exception error) {ExceptionMonitor.add(error);}
        }

    }
    
    /**
     * Picks for one shot line and shot point, with receivers keyed by receiver line and point.
     */
    public static class ShotLinePointData
    {

        public int ShotLine, ShotPoint;
        public int Count=0;
        public int[] RecLine;
        public int[] RecPoint;
        public float[] Pick;

        public ShotLinePointData(int line, int point)
        {
            ShotLine=line;
            ShotPoint=point;
        }

        //---------------------------------------------
        public int Num=0;
        public float Selected;

        //---------------------------------------------
        public void allocate()
        {
            Num=0;
            RecLine=new int[Count];
            RecPoint=new int[Count];
            Pick=new float[Count];
        }
        /**
         * A match needs both the line and the point to be equal; the earliest matching entry wins.
         */
        public boolean hasRec(int line, int point)
        {
            for(int n=0;n<Num;n++) 
            {
                if (line==RecLine[n] && point==RecPoint[n]) 
                {
                    Selected=Pick[n];
                    return true;
                }
            }
            return false;
        }
        public void add(int line, int point, float pick)
        {
             try
                {
                if (Num>=Count) return;
                RecLine[Num]=line;
                RecPoint[Num]=point;
                Pick[Num]=pick;
                Num++;
            } catch(Exception ex) {ExceptionMonitor.add(ex);}
        }

    }

    /**
     * Only the flag for the chosen constructor's mode is set to true, and work tests each flag in
     * turn.
     */
    protected boolean m_importCoords=false;
    protected boolean m_importFFID=false;
    protected boolean m_importFFIDPointNumber=false;
    protected boolean m_importCombinedLinePoint=false;
    /**
     * Factor applied to the shot and receiver coordinates before rounding; only the coordinate
     * mode uses it.
     */
    protected double m_scalar;
    /**
     * When false, a trace whose current value is -800 or more keeps it: an existing 120 is kept,
     * while -999 is replaced.
     */
    public boolean OverwriteValidPicks=true;
    //===============================================================
    //===============================================================
    protected HashMap_Integers<ShotFFIDData> m_mapFFID;
    protected HashMap_Integers<ShotLinePointData> m_mapCombined;
    /**
     * Any failure while resolving the column is reported to ExceptionMonitor and not thrown to the
     * caller.
     */
    public TraceTable_Scanner_AsciiCoordImport(
            ITraceTableScannerMonitor monitor, 
            double scalar, 
            ITraceTable traceTable, 
            HashMap_Integers<ShotCoordData> map, 
            String column)
    {
        try   {
            m_importCoords=true;
            m_monitor=monitor; 
            m_scalar=scalar;
            m_map=map; 
            m_indexCol=traceTable.column_indexOfColumn(column);
            m_type=traceTable.column_type(m_indexCol);
        }
        catch(Exception error) {ExceptionMonitor.add(error);}
        
    }
    public TraceTable_Scanner_AsciiCoordImport(
            ITraceTableScannerMonitor monitor, 
            ITraceTable traceTable, 
            HashMap_Integers<ShotFFIDData> map, 
            String column,
            boolean usePointNumber)
    {
        try   {
            // Both FFID modes share m_mapFFID; this flag only decides whether the per-shot key is
            // the channel or the receiver point number.
            if (usePointNumber) m_importFFIDPointNumber=true;
            else m_importFFID=true;
            m_monitor=monitor; 
            m_mapFFID=map; 
            m_indexCol=traceTable.column_indexOfColumn(column);
            m_type=traceTable.column_type(m_indexCol);
        }
        catch(Exception error) {ExceptionMonitor.add(error);}
        
    }
    public TraceTable_Scanner_AsciiCoordImport(
            ITraceTableScannerMonitor monitor, 
            ITraceTable traceTable, 
            HashMap_Integers<ShotLinePointData> map, 
            String column)
    {
        try   {
            m_importCombinedLinePoint=true;
            m_monitor=monitor; 
            m_mapCombined=map; 
            m_indexCol=traceTable.column_indexOfColumn(column);
            m_type=traceTable.column_type(m_indexCol);
        }
        catch(Exception ex) {ExceptionMonitor.add(ex);}
        
    }

    //===============================================================
    //===============================================================
    @Override
    public void finishScan() throws Exception
    {
        // THIS HAS INTENTIONALLY BEEN LEFT EMPTY ...
    }
    

    //===============================================================
    // This is used for the FFID or the FFID#, ChannelNumber method
    //===============================================================
    protected int m_indexFFID=-9999;
    /**
     * -9999 marks these indexes as not yet resolved; they are looked up on the first work call,
     * because the shot, receiver and trace tables are inherited scanner fields rather than
     * constructor arguments.
     */
    protected int m_indexChannel=-9999;
    protected int m_indexPointNumber=-9999;
    
    //===============================================================
    //===============================================================
    protected int m_numError=0;
    
    @Override
    public void work() throws Exception
    {
         try
            {
            
            int currentPick=m_traceTable.getInt(m_traceRow, m_indexCol);
            // This check runs before any mode, so it applies to all four imports.
            if (currentPick>=-800 && OverwriteValidPicks==false) return;
                    
            // The point-number mode reads the FFID from the shot row and the point number from the
            // receiver row, then uses the point number as the channel key. It does not update
            // m_numError.
            if (m_importFFIDPointNumber) { 
            
                if (m_indexFFID<0)
                    m_indexFFID=m_shotTable.column_indexOfColumn("FFID");
                if (m_indexPointNumber<0)
                    m_indexPointNumber=m_recTable.column_indexOfColumn("PointNumber");

                int ffid=m_shotTable.getInt(m_shotRow,m_indexFFID);
                int point=m_recTable.getInt(m_recRow,m_indexPointNumber);
                                
                // A trace whose FFID is not in the map is left unchanged.
                if (m_mapFFID.containsKey(ffid)==false) return;
                ShotFFIDData ffidData=m_mapFFID.get(ffid);
                if (ffidData.hasChan(point)) {
                    if (m_type==DataType.Float) m_traceTable.putFloat(m_traceRow, m_indexCol, ffidData.Selected);
                    else if (m_type==DataType.Int) m_traceTable.putInt(m_traceRow, m_indexCol, (int)ffidData.Selected);
                }
            
            }
            if (m_importFFID) { 
            
                if (m_indexFFID<0)
                    m_indexFFID=m_shotTable.column_indexOfColumn("FFID");
                if (m_indexChannel<0)
                    m_indexChannel=m_traceTable.column_indexOfColumn("Channel");

                int ffid=m_shotTable.getInt(m_shotRow,m_indexFFID);
                int chan=m_traceTable.getInt(m_traceRow,m_indexChannel);
                                
                if (m_mapFFID.containsKey(ffid)==false) return;
                ShotFFIDData ffidData=m_mapFFID.get(ffid);
                if (ffidData.hasChan(chan)) {
                    if (m_type==DataType.Float) {
                        // m_fbp is the trace's current first-break value. With Selected 105.5 and
                        // m_fbp 102, the difference is 3.5, so the trace is counted, and the new
                        // pick is still written.
                        if (Math.abs(ffidData.Selected-m_fbp)>2) m_numError++;
                        m_traceTable.putFloat(m_traceRow, m_indexCol, ffidData.Selected);
                    }
                    else if (m_type==DataType.Int) {
                        if (Math.abs(ffidData.Selected-m_fbp)>2) m_numError++;
                        // The cast truncates, so 105.7 is stored as 105.
                        m_traceTable.putInt(m_traceRow, m_indexCol, (int)ffidData.Selected);
                    }
                }

            }
            if (m_importCoords) {

                // Adding 0.5 before the cast rounds positive values to the nearest integer: with
                // scalar 10 and x 1234.56 the result is 12345.6 + 0.5, giving 12346. A negative
                // value is truncated toward zero instead: -3.2 + 0.5 = -2.7 becomes -2.
                int isx=(int)(0.5+m_scalar*m_shotX);
                int isy=(int)(0.5+m_scalar*m_shotY);
                int irx=(int)(0.5+m_scalar*m_recX);
                int iry=(int)(0.5+m_scalar*m_recY);
                
                if (m_map.containsKey(isx,isy)) {
                    ShotCoordData sd=m_map.get(isx,isy);
                    if (sd.hasRec(irx,iry)) {
                        if (m_type==DataType.Float) {
                            // Picks of 1 or less are written without being counted as errors.
                            if (sd.Selected>1 && Math.abs(sd.Selected-m_fbp)>2) m_numError++;
                            m_traceTable.putFloat(m_traceRow, m_indexCol, sd.Selected);
                        }
                        else if (m_type==DataType.Int) {
                            if (sd.Selected>1 && Math.abs(sd.Selected-m_fbp)>2) m_numError++;
                            m_traceTable.putInt(m_traceRow, m_indexCol, (int)sd.Selected);
                        }
                    }
                }
            }
            // The line and point values are used as they are, with no scaling or rounding, both
            // for the shot key and for the receiver match.
            if (m_importCombinedLinePoint) {
                if (m_mapCombined.containsKey(m_shotLine,m_shotPoint)) {
                    ShotLinePointData sd=m_mapCombined.get(m_shotLine,m_shotPoint);
                    if (sd.hasRec(m_recLine,m_recPoint)) {
                        if (m_type==DataType.Float) {
                            if (sd.Selected>1 && Math.abs(sd.Selected-m_fbp)>2) m_numError++;
                            m_traceTable.putFloat(m_traceRow, m_indexCol, sd.Selected);
                        }
                        else if (m_type==DataType.Int) {
                            if (sd.Selected>1 && Math.abs(sd.Selected-m_fbp)>2) m_numError++;
                            m_traceTable.putInt(m_traceRow, m_indexCol, (int)sd.Selected);
                        }
                    }
                }
            }
            
            } catch(Exception error) {ExceptionMonitor.add(error); throw error;}
    }
}
