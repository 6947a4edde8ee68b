/*
 * Groups the traces of one ensemble by their integer Receiver/LineNumber header and fills two
 * in-memory tables from the result: one row per line with its lowest and highest point number, and
 * one row per trace of the selected line with point, position and file fields. parseEnsemble
 * drives the work. It resets the selection, regroups through EnsembleGroupManager, sets
 * m_groupingValid, and then builds the shot table and the line table in that order. The selected
 * line index is shared state, and confirmSelectedIndex clamps it into the group range before each
 * use. The working methods catch every exception and pass it to ExceptionMonitor instead of
 * throwing, so a failure shows up only there and in tables left partly filled.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class PatternParser
{
    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected Ensemble                  m_ensemble;
    /**
     * Created once and regrouped in place by each parseEnsemble call. Its GroupList order is the
     * common index for shot table rows and m_selectedLineIndex.
     */
    protected EnsembleGroupManager      m_groupManager                  = new EnsembleGroupManager();
    /**
     * Index into GroupList of the line shown in the line table. It starts at 0 by default and is
     * not checked when set; it is only clamped when it is used.
     */
    protected int                       m_selectedLineIndex;
    /**
     * Stays false until a parseEnsemble call finds at least one group. The description and both
     * table builders test it first and bail out when it is false.
     */
    protected boolean                   m_groupingValid                 = false;

    /**
     * Per-line summary table, with one row per group. The three index fields below hold the column
     * positions returned by column_append, so rows are written by position rather than by name.
     */
    protected Table_Abstract            m_shotInfoTable;
    protected int                       m_shotInfoIndex_Line;
    protected int                       m_shotInfoIndex_MinPoint;
    protected int                       m_shotInfoIndex_MaxPoint;

    /**
     * Per-trace table for the selected line only. It is emptied and refilled each time
     * prepareLineInformation runs.
     */
    protected Table_Abstract            m_lineInfoTable;
    protected int                       m_lineInfoIndex_Point;
    protected int                       m_lineInfoIndex_Index;
    protected int                       m_lineInfoIndex_Easting;
    protected int                       m_lineInfoIndex_Northing;
    protected int                       m_lineInfoIndex_FileID;
    protected int                       m_lineInfoIndex_FileIndex;
    protected int                       m_lineInfoIndex_TraceTableIndex;

    //==============================================================================
    //==============================================================================
    //==============================================================================

    public PatternParser( Ensemble ensemble )
    {
        // Any exception from table setup goes to ExceptionMonitor, so the constructor always
        // returns, even if some column index fields never get assigned.
        try
        {
            m_ensemble = ensemble;

            // Each field stores the index that column_append hands back, so writes stay correct
            // however the columns are ordered here.
            m_lineInfoTable = new Table_Memory();
            m_lineInfoTable.setName( "LineNumber" );
            m_lineInfoIndex_Point           = m_lineInfoTable.column_append( "PointNumber", DataType.Int );
            m_lineInfoIndex_Index           = m_lineInfoTable.column_append( "PointIndex", DataType.Int );
            m_lineInfoIndex_Easting         = m_lineInfoTable.column_append( "Easting", DataType.Int );
            m_lineInfoIndex_Northing        = m_lineInfoTable.column_append( "Northing", DataType.Int );
            m_lineInfoIndex_FileID          = m_lineInfoTable.column_append( "FileID", DataType.Int );
            m_lineInfoIndex_FileIndex       = m_lineInfoTable.column_append( "IndexInFile", DataType.Long );
            m_lineInfoIndex_TraceTableIndex = m_lineInfoTable.column_append( "TraceTableIndex", DataType.Int );

            m_shotInfoTable      = new Table_Memory();
            m_shotInfoTable.setName( "Shot" );
            m_shotInfoIndex_Line         = m_shotInfoTable.column_append( "LineNumber", DataType.Int );
            m_shotInfoIndex_MinPoint     = m_shotInfoTable.column_append( "Min PointNumber", DataType.Int );
            m_shotInfoIndex_MaxPoint     = m_shotInfoTable.column_append( "Max PointNumber", DataType.Int );

        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    public Table_Abstract       lineInfoTable()                     { return m_lineInfoTable; }
    public Table_Abstract       shotInfoTable()                     { return m_shotInfoTable; }
    public int                  selectedLineIndex()                 { return m_selectedLineIndex; }
    /**
     * The setter rebuilds the line table at once. An out-of-range n is clamped there, and the
     * stored value is clamped along with it.
     */
    public void                 setSelectedLineIndex( int n )       { m_selectedLineIndex = n;
                                                                      prepareLineInformation(); }
    public boolean              groupingValid()                     { return m_groupingValid; }


    //==============================================================================
    //==============================================================================
    //==============================================================================

    public void getLineDescription( JLabel lbl )                        
    {
        try
        {
            // The label's text and colour both change: red with a fixed message when nothing is
            // grouped, blue otherwise.
            if( !m_groupingValid )
            {
                lbl.setText( "No valid shot" );
                lbl.setForeground( Color.red );
                return;
            }
            // Clamping first keeps the GroupList.get below within range for any stored index.
            confirmSelectedIndex();

            // GroupValue is the LineNumber shared by the group's traces. For example, a value of
            // 12 gives "Line number 12 selected".
            EnsembleGroupManager.GroupInfo      group   = m_groupManager.GroupList.get( m_selectedLineIndex );
            lbl.setForeground( Color.blue );
            lbl.setText( String.format( "Line number %d selected", group.GroupValue ) );
        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }


    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected void confirmSelectedIndex()
    {
        try
        {
            // When grouping is invalid the stored index is left exactly as it was and is not
            // clamped.
            if( !m_groupingValid )
                return;
            // Clamps the selection to the range 0 to size-1. For example, with 3 groups, 7 becomes
            // 2 and -1 becomes 0. This runs only when grouping is valid, so the size is at least 1
            // and the upper bound is never negative.
            m_selectedLineIndex = Math.max( m_selectedLineIndex, 0 );
            m_selectedLineIndex = Math.min( m_selectedLineIndex, m_groupManager.GroupList.size() - 1 );
        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }

    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    public void parseEnsemble()
    {
        try
        {
            // The selection is reset before regrouping because an old index would refer to the
            // previous grouping.
            m_selectedLineIndex = 0;
            // Grouping always works on the ensemble given to the constructor.
            m_groupManager.setParentEnsemble( m_ensemble );
            // Traces are grouped by the integer Receiver/LineNumber header, with one group per
            // line. Row n of the shot info table and m_selectedLineIndex both index this
            // GroupList.
            m_groupManager.prepareGroupsBasedOnInteger( "Receiver", "LineNumber" );
            // When no group is formed, the method returns here without calling either table
            // builder.
            m_groupingValid = m_groupManager.GroupList.size() > 0;
            if( !m_groupingValid )
                return;
            // The shot table covers every line. The line table then covers only the selection,
            // which is group 0 after the reset above.
            prepareShotInfoTable();
            prepareLineInformation();
        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    public void prepareShotInfoTable()
    {
        try
        {
            // The table is cleared before the validity check, so an invalid grouping leaves it
            // empty.
            m_shotInfoTable.row_clear( false );
            if( !m_groupingValid )
                return;

            // GroupValue is read as an int here, which matches the Int LineNumber column it is
            // written to.
            for( int n = 0; n < m_groupManager.GroupList.size(); ++n )
            {
                EnsembleGroupManager.GroupInfo      group   = m_groupManager.GroupList.get( n );
                int                                 line    = group.GroupValue;
                Ensemble                            lineEnsemble = group.GroupEnsemble;
                int                                 indexPoint;
                // These sentinels are kept if the group has no traces. In that case the row
                // records MAX_VALUE as min and MIN_VALUE as max.
                int                                 min     = Integer.MAX_VALUE;
                int                                 max     = Integer.MIN_VALUE;
                // The index is looked up from each group's own ensemble dictionary once per group,
                // not once per trace.
                indexPoint = lineEnsemble.dictionary().getEntryIndex( "Receiver",   "PointNumber" );
                for( int k = 0; k < lineEnsemble.traceCount(); ++k )
                {
                    EnsembleTrace       trace;
                    int                 point;
                    trace = lineEnsemble.trace( k );
                    // Each trace widens the running range. For example, points 105, 101 and 110
                    // leave min 101 and max 110.
                    point = trace.header().getInt( indexPoint );
                    min = Math.min( min, point );
                    max = Math.max( max, point );
                }
                int     row;
                // One row is added per group, in GroupList order, so row n describes group n.
                row = m_shotInfoTable.row_increment();
                m_shotInfoTable.putInt( row, m_shotInfoIndex_Line,      line );
                m_shotInfoTable.putInt( row, m_shotInfoIndex_MinPoint,  min );
                m_shotInfoTable.putInt( row, m_shotInfoIndex_MaxPoint,  max );
            }
        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }

    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected int           m_lineCount     = 0;
    /**
     * These arrays hold the point number and point index of the selected line. Only the first
     * m_lineCount entries are current.
     */
    protected int[]         m_arrayPointNumber  = new int[1000];
    protected int[]         m_arrayPointIndex   = new int[1000];

    public void prepareLineInformation()
    {
        try
        {
            // Cleared first, so an invalid grouping returns with an empty line table.
            m_lineInfoTable.row_clear( false );
            if( !m_groupingValid )
                return;
            // Clamping here keeps the GroupList.get below in range, and it also writes the clamped
            // value back to m_selectedLineIndex.
            confirmSelectedIndex();

            EnsembleGroupManager.GroupInfo      group;
            // GroupEnsemble holds the traces of the selected line only, so every row below comes
            // from that line.
            group = m_groupManager.GroupList.get( m_selectedLineIndex );

            Ensemble                            lineEnsemble;
            lineEnsemble = group.GroupEnsemble;
            // The traces are sorted by PointNumber, then PointIndex, before reading, so the table
            // rows and both arrays follow that order.
            lineEnsemble.sortInt( 0,  "Receiver", "PointNumber", "Receiver", "PointIndex" );

            // The count is replaced on each rebuild. Array slots past the new count keep values
            // from earlier lines, which is why only the first m_lineCount entries count.
            m_lineCount = lineEnsemble.traceCount();
            if( m_lineCount > m_arrayPointNumber.length )
            {
                // Growth adds 200 slack. For example, 1250 traces gives arrays of 1450. The arrays
                // never shrink, and old contents are not copied over.
                m_arrayPointNumber  = new int[m_lineCount + 200];
                m_arrayPointIndex   = new int[m_lineCount + 200];
            }



            int         indexPointNumber;
            int         indexPointIndex;
            int         indexEasting;
            int         indexNorthing;
            int         indexFileID;
            int         indexIndexInFile;
            int         indexTraceIndex;

            // Receiver fields supply point and position, and Trace fields supply file references.
            // All seven indices are resolved once per rebuild before the loop.
            indexPointNumber    = lineEnsemble.dictionary().getEntryIndex( "Receiver", "PointNumber" );
            indexPointIndex     = lineEnsemble.dictionary().getEntryIndex( "Receiver", "PointIndex" );
            indexEasting        = lineEnsemble.dictionary().getEntryIndex( "Receiver", "Easting" );
            indexNorthing       = lineEnsemble.dictionary().getEntryIndex( "Receiver", "Northing" );
            indexFileID         = lineEnsemble.dictionary().getEntryIndex( "Trace", "FileID" );
            indexIndexInFile    = lineEnsemble.dictionary().getEntryIndex( "Trace", "IndexInFile" );
            indexTraceIndex     = lineEnsemble.dictionary().getEntryIndex( "Trace", "TraceIndex" );

            // Row n of the line table and slot n of both arrays come from trace n, so they stay
            // aligned in the sorted order.
            for( int n = 0; n < m_lineCount; ++n )
            {
                int             row;
                Column_Abstract header;
                // row_increment runs once per trace after the table has been cleared, so with a
                // starting row of 0 each row equals n.
                row = m_lineInfoTable.row_increment();
                header = lineEnsemble.trace( n ).header();
                int         point, index;
                point = header.getInt( indexPointNumber );
                index = header.getInt( indexPointIndex );

                // The arrays mirror the PointNumber and PointIndex columns, giving int access to
                // the selected line without going through the table.
                m_arrayPointNumber[n]   = point;
                m_arrayPointIndex[n]    = index;

                m_lineInfoTable.putInt( row, m_lineInfoIndex_Point,           header.getInt( indexPointNumber ) );
                m_lineInfoTable.putInt( row, m_lineInfoIndex_Index,           header.getInt( indexPointIndex ) );
                m_lineInfoTable.putInt( row, m_lineInfoIndex_Easting,         header.getInt( indexEasting ) );
                m_lineInfoTable.putInt( row, m_lineInfoIndex_Northing,        header.getInt( indexNorthing ) );
                m_lineInfoTable.putInt( row, m_lineInfoIndex_FileID,          header.getInt( indexFileID ) );
                // IndexInFile is read and stored as a long, matching its Long column.
                m_lineInfoTable.putLong( row, m_lineInfoIndex_FileIndex,       header.getLong( indexIndexInFile ) );
                m_lineInfoTable.putLong( row, m_lineInfoIndex_TraceTableIndex, header.getLong( indexTraceIndex ) );

            }
        }
        catch( Exception error )
        {
            ExceptionMonitor.add( error );
        }

    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

}
