/*
 * Copies one trace-table column into another, trace by trace. A trace is copied only if it passes
 * a branch filter, the enabled polygon tests, a minimum on the source value, a cutoff on the
 * current target value and any number of range restrictions on shot, receiver or trace columns or
 * on offset. Restrictions are added by table and column name before scanning; the first work call
 * resolves each one to a table and column index, and later calls reuse that. The source value is
 * read as a double, optionally shifted, then cast to the target column's type.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TraceTable_Scanner_ColumnCopy extends TraceTable_ScannerBase
{

    /**
     * When true, only traces with a branch of 1 or more are copied, and only the branch
     * m_whichBranch when that is 1 or more.
     */
    protected boolean m_justCopyInsideBranch;
    /**
     * A value of 0 or less accepts any positive branch.
     */
    protected int m_whichBranch = 0;
    /**
     * When false, only targets below m_badValueCutoff are replaced: with a cutoff of -800, a
     * target of -999 is replaced and 120 is kept.
     */
    protected boolean m_overwriteAllValues;
    protected int m_indexFromCol;
    protected int m_indexToCol;
    protected float m_badValueCutoff;
    /**
     * The default rejects only source values below -9999999.
     */
    protected float m_minimumRequiredFromValue = -9999999;
    /**
     * The shift is added before the minimum check, so the check sees the shifted value: a source
     * of 10 with Shift -3 is tested and written as 7.
     */
    public boolean ApplyShift = false;
    public float Shift = 0;

    /**
     * A range filter on one value. Valid and the kind flags are set by the first work call; the
     * table names are compared against three distinct words, so each restriction gets at most one
     * table kind.
     */
    protected class Restriction
    {

        public String TableName;
        public String Column;
        public double Minimum;
        public double Maximum;
        public boolean Valid = false;
        /**
         * Column index in the matching table; offset restrictions use -9999 because they read the
         * inherited offset rather than a column.
         */
        public int TableIndex;
        public boolean IsShot = false;
        public boolean IsRec = false;
        public boolean IsTrace = false;
        public boolean IsOffset = false;
    }
    /**
     * Every valid restriction must hold for a trace to be copied.
     */
    protected ArrayList<Restriction> m_restriction = new ArrayList<>();

    //===============================================================
    // Extract the general data type
    //===============================================================
    protected DataType m_fromType;
    protected DataType m_toType;

    public void clearRestrictions()
    {
        m_restriction.clear();
    }

    /**
     * Restrictions added after the first work call keep Valid false and are skipped, unless
     * WorkCalled is set back to false.
     */
    public void addRestriction(String table, String column, double min, double max)
    {
        try
               {
            Restriction r = new Restriction();
            r.Column = column;
            r.TableName = table;
            r.Minimum = min;
            r.Maximum = max;
            m_restriction.add(r);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //===============================================================
    //===============================================================
    public TraceTable_Scanner_ColumnCopy(
            ITraceTable traceTable,
            String fromCol,
            String toCol,
            boolean justCopyInsideBranch,
            int whichBranch,
            boolean overwriteAllValues,
            float badValueCutoff,
            float minimumRequiredFromValue)
    {
        // Failures while resolving the columns are reported to ExceptionMonitor and not rethrown.
        try
               {
            m_minimumRequiredFromValue = minimumRequiredFromValue;
            m_justCopyInsideBranch = justCopyInsideBranch;
            m_whichBranch = whichBranch;
            m_overwriteAllValues = overwriteAllValues;
            m_indexToCol = traceTable.column_indexOfColumn(toCol);
            m_indexFromCol = traceTable.column_indexOfColumn(fromCol);
            m_badValueCutoff = badValueCutoff;
            m_toType = traceTable.column_type(m_indexToCol);
            m_fromType = traceTable.column_type(m_indexFromCol);
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //===============================================================
    //===============================================================
    @Override
    public void finishScan() throws Exception
    {
        // THIS HAS INTENTIONALLY BEEN LEFT EMPTY ...
    }
    /**
     * Public so it can be set back to false, which makes the next work call resolve the
     * restrictions again.
     */
    public boolean WorkCalled = false;

    //===============================================================
    //===============================================================
    @Override
    public void work() throws Exception
    {
        try
               {

            if (WorkCalled == false)
            {
                // do something once ...
                for (Restriction r : m_restriction)
                {
                    try
                    {
                        r.Valid = false;
                        // Table and column names are matched without regard to case; "Offset" on
                        // the Trace table refers to the trace offset rather than to a column.
                        if ("Trace".equalsIgnoreCase(r.TableName) == true)
                        {
                            if ("Offset".equalsIgnoreCase(r.Column) == true)
                            {
                                r.Valid = true;
                                r.IsOffset = true;
                                r.TableIndex=-9999;
                            } else
                            {
                                r.Valid = true;
                                r.IsTrace = true;
                                r.TableIndex = m_traceTable.column_indexOfColumn(r.Column);
                            }
                        }
                        // A restriction whose table name is none of Trace, Receiver or Shot stays
                        // invalid and is ignored.
                        if ("Receiver".equalsIgnoreCase(r.TableName) == true)
                        {
                            r.Valid = true;
                            r.IsRec = true;
                            r.TableIndex = m_recTable.column_indexOfColumn(r.Column);
                        }
                        if ("Shot".equalsIgnoreCase(r.TableName) == true)
                        {
                            r.Valid = true;
                            r.IsShot = true;
                            r.TableIndex = m_shotTable.column_indexOfColumn(r.Column);
                        }
                    } catch (Exception e)
                    {
                        // A restriction whose column lookup throws is disabled rather than
                        // stopping the scan.
                        r.Valid = false;
                        ExceptionMonitor.add(e);
                    }
                }
            }
            WorkCalled = true;

            //----------------------------------------------
            // Check smart restrictions ...
            //----------------------------------------------
            if (m_justCopyInsideBranch)
            {

                // Traces with no branch, meaning a branch below 1, are never copied in branch
                // mode.
                if (m_branch < 1)
                {
                    return;
                }
                if (m_whichBranch >= 1)
                {
                    if (m_branch != m_whichBranch)
                    {
                        return;
                    }
                }
            }

            // Each enabled polygon check (the flags and results are inherited) must pass; any one
            // failure skips the trace.
            boolean polyOK = true;

            if (CheckIfMidInsidePolygon == true)
            {
                if (m_isMidInsidePolygon == false)
                {
                    polyOK = false;
                }
            }
            if (CheckIfRecInsidePolygon == true)
            {
                if (m_isRecInsidePolygon == false)
                {
                    polyOK = false;
                }
            }
            if (CheckIfShotInsidePolygon == true)
            {
                if (m_isShotInsidePolygon == false)
                {
                    polyOK = false;
                }
            }
            if (polyOK == false)
            {
                return;
            }
            //==================================
            // Now we're inside the poly ...
            // so see if we need update ...
            //==================================
            //----------------------------------------------
            // OK, Extract From Value
            //----------------------------------------------
            double fromValue = -9999;

            // Source types other than Float, Long and Int leave fromValue at -9999.
            if (m_fromType == DataType.Float)
            {
                fromValue = m_traceTable.getFloat(m_traceRow, m_indexFromCol);
            } else if (m_fromType == DataType.Long)
            {
                fromValue = m_traceTable.getLong(m_traceRow, m_indexFromCol);
            } else if (m_fromType == DataType.Int)
            {
                fromValue = m_traceTable.getInt(m_traceRow, m_indexFromCol);
            }
            if (ApplyShift) fromValue+=Shift;

            //----------------------------------------------
            // OK, Now Get To value
            //----------------------------------------------
            float toValue = -9999;

            // The target value is held as a float, so a Long value beyond float precision is
            // rounded; it is used only for the cutoff test.
            if (m_toType == DataType.Float)
            {
                toValue = m_traceTable.getFloat(m_traceRow, m_indexToCol);
            } else if (m_toType == DataType.Long)
            {
                toValue = m_traceTable.getLong(m_traceRow, m_indexToCol);
            } else if (m_toType == DataType.Int)
            {
                toValue = m_traceTable.getInt(m_traceRow, m_indexToCol);
            }


            // The minimum is tested after the shift and before the overwrite decision.
            if (fromValue<m_minimumRequiredFromValue) return;
            
            //----------------------------------------------
            // Good to go ...
            //----------------------------------------------
            boolean output = false;
            if (m_overwriteAllValues == true)
            {
                output = true;
            } else
            {
                if (toValue < m_badValueCutoff)
                {
                    output = true;
                }
            }
            if (output == false)
            {
                return;
            }

            //-------------------------------------------------------
            // General restrictions ...
            //-------------------------------------------------------

            for (Restriction r : m_restriction)
            {

                
                // Invalid restrictions are skipped rather than treated as failures.
                if (r.Valid == false)
                {
                    continue;
                }

                double v = -99999;
                if (r.IsOffset == true)
                {
                    v = m_offset;
                }
                if (r.IsTrace == true)
                {
                    // Trace columns are read as float, while receiver and shot columns are read as
                    // double.
                    v = m_traceTable.getFloat(m_traceRow, r.TableIndex);
                }
                if (r.IsRec == true)
                {
                    v = m_recTable.getDouble(m_recRow, r.TableIndex);
                }
                if (r.IsShot == true)
                {
                    v = m_shotTable.getDouble(m_shotRow, r.TableIndex);
                }

                // The bounds are inclusive: a value equal to Minimum or Maximum passes.
                if (v < r.Minimum)
                {
                    return;
                }
                if (v > r.Maximum)
                {
                    return;
                }
            }

            //----------------------------------------------
            // Assign value to trace table ...
            //----------------------------------------------
            if (m_toType == DataType.Float)
            {
                m_traceTable.putFloat(m_traceRow, m_indexToCol, (float) fromValue);
            } else if (m_toType == DataType.Long)
            {
                // The long and int casts truncate toward zero, so 12.9 is stored as 12 and -12.9
                // as -12.
                m_traceTable.putLong(m_traceRow, m_indexToCol, (long) fromValue);
            } else if (m_toType == DataType.Int)
            {
                m_traceTable.putInt(m_traceRow, m_indexToCol, (int) fromValue);
            }

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // The error is reported and then rethrown, so the caller also sees it.
            throw error;
        }
    }
}
