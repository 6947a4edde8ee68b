/*
 * Scans every row of a trace table and, for each row whose shot id and receiver id are both found
 * in the shared shot and receiver row maps, loads the trace, shot and receiver values into
 * protected fields before calling the subclass hook scanRow. Subclasses register range filters
 * with addBinding before scanning. scanTable then resolves column indices, turns each filter it
 * can locate into an active binding, and walks the rows. For each matched row it computes
 * midpoint, offset, azimuth, delay bin, binding ranges and region tests, then calls scanRow. After
 * the last row it saves the table's current section and calls finish once.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses read the per-row fields below inside scanRow; each field holds the value for the row
 * being scanned at that moment, so scanRow must copy anything it needs to keep.
 */
public abstract class AbstractTraceScanner
{
    /**
     * Set from RefractionContext.getInstance() at the start of each scanTable call, not in the
     * constructor.
     */
    protected RefractionContext refractionContext;

    /**
     * Keyed by the shot id read from the trace row; the value is the matching row in shotTable,
     * and rows whose id is absent are never passed to scanRow.
     */
    protected HashMap_Integer shotRowMap;
    protected Table_Abstract shotTable;
    /**
     * Keyed by receiver id; the value is the matching row in receiverTable.
     */
    protected HashMap_Integer receiverRowMap;
    protected Table_Abstract receiverTable;
    /**
     * Delay-time model taken from the context's solver; it supplies the bin count and the bin for
     * each midpoint and offset.
     */
    protected com.BrasaLin.Refraction.DelayTime.DelayTimeModel delayModel;
    /**
     * When below one, getBin is never called and offsetBin keeps its previous value.
     */
    protected int delayCount;
    protected ITraceTableScannerMonitor monitor;

    /**
     * The table passed to the current scanTable call; scanRow runs while this is being walked.
     */
    protected ITraceTable traceTable;
    /**
     * Row of the trace table being scanned; scanTable advances it, and subclasses can read it
     * inside scanRow.
     */
    protected long rowIndex;
// ~ column indices in the trace, shot and receiver tables
    protected int channelColumn;
    /**
     * The value -9999 marks an optional column that was not found; reads from it are skipped
     * whenever the index is below zero.
     */
    protected int timeColumn = -9999;
    protected int qualityColumn = -9999;
    protected int auxColumn = -9999;
    protected int shotIdColumn;
    protected int receiverIdColumn;
    protected int shotStartColumn;
    protected int shotEndColumn;
    protected int shotXColumn;
    protected int shotYColumn;
    protected int shotZColumn;
    protected int shotDepthColumn;
    protected int shotValidColumn;
    protected int receiverXColumn;
    protected int receiverYColumn;
    protected int receiverZColumn;
    protected int receiverElevColumn;
    protected int receiverDepthColumn;
    protected int receiverLiveColumn;

    /**
     * bindings holds every filter given to addBinding; activeBindings holds only those that
     * scanTable could resolve to a column or to the offset, and only these are evaluated per row.
     */
    protected ArrayList<ColumnBinding> bindings;
    protected ArrayList<ColumnBinding> activeBindings;

    protected CurvePaintable paintableRegion;
    /**
     * True when the context's region paintable is defined; when false, scanTable clears every
     * check flag so no region test runs.
     */
    protected boolean hasRegion;
// ~ this is a list that can be altered by derived class to specify which 
// source types we need to check.
    public boolean checkShot;
    public boolean checkShotAux;
    public boolean checkReceiver;
    public boolean checkReceiverAux;
    public boolean checkMidpoint;
    public boolean checkMidpointAux;
    /**
     * Updated only when a region exists and the matching check flag is set; otherwise it keeps the
     * value from an earlier row or its initial false.
     */
    protected boolean shotInRegion;
    protected boolean receiverInRegion;
    protected boolean midpointInRegion;

// ~ values we will extract for each row in the table.
    protected int qualityValue;
    /**
     * Reset to -9999 for each row and read from the time column only when that column exists.
     */
    protected long timeValue;
    protected int shotId;
    /**
     * Row index in shotTable found through shotRowMap; used for every shot-table read and for
     * shot-side bindings.
     */
    protected int shotRow;
    protected double shotX;
    protected double shotY;
    protected double shotZ;
    protected double shotDepth;
    protected boolean shotValid;
    protected int shotStart;
    protected int shotEnd;
    protected int receiverId;
    protected int receiverRow;
    /**
     * Read from the receiver table as doubles; A and B are the pair used with shotX and shotY for
     * the midpoint, offset and receiver region test.
     */
    protected double receiverCoordA;
    protected double receiverCoordB;
    protected double receiverCoordC;
    protected boolean receiverLive;
    /**
     * Integer reads of the receiver X and Y columns, kept separately from the double coordinates
     * above.
     */
    protected int receiverXValue;
    protected int receiverYValue;
    protected double midX;
    protected double midY;
    /**
     * Straight-line distance between the receiver pair A, B and shot X, Y; also the value given to
     * bindings marked isOffset.
     */
    protected double offset;
    /**
     * Angle in radians from Math.atan2(dy, dx), left at 0.0 when the offset is 0.1 or less.
     */
    protected double azimuth;
    /**
     * Stored as a float although the column is read with getInt.
     */
    protected float channel;
    /**
     * Starts at 0 and is overwritten only when the delay model has at least one bin.
     */
    protected int offsetBin;
    protected int auxValue;
    /**
     * Both tag columns start at -9999 and are set only if the trace table has the matching column;
     * the tag values then stay at -9999999 until read.
     */
    protected int shotTagColumn;
    protected int receiverTagColumn;
    protected int shotTag;
    protected int receiverTag;

    /**
     * Shared by every scanner instance; when it is non-null, the loops in findBinding and
     * scanTable stop after their first step.
     */
    private static int[] guardArray;
    /**
     * Filled once by the static block; scanTable looks up every fixed column and source type
     * through these entries.
     */
    private static final String[] columnNames;

    /**
     * Null source type or column name is ignored silently. The filter is only queued here; it does
     * not become active until scanTable finds its column, so a name missing from the tables just
     * never takes part.
     */
    public void addBinding(String sourceType, String columnName, double min, double max)
    {
        try
        {
            if ((sourceType == null) || (columnName == null))
            {
                return;
            }
            ColumnBinding binding = new ColumnBinding();

            binding.sourceType = sourceType;
            binding.columnName = columnName;
            binding.min = min;
            binding.max = max;

            this.bindings.add(binding);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Counts only resolved bindings, so it is 0 before the first scanTable call and may be smaller
     * than the number of addBinding calls.
     */
    public int bindingCount()
    {
        return this.activeBindings.size();
    }

    /**
     * An index out of range is logged to ExceptionMonitor and returns null instead of throwing.
     */
    public ColumnBinding getBinding(int index)
    {
        try
        {
            return this.activeBindings.get(index);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
        return null;
    }

    /**
     * Matches source type and column name case-insensitively and returns the first active binding
     * that matches, or null. Filters that did not resolve during scanTable are not found.
     */
    public ColumnBinding findBinding(String sourceType, String columnName)
    {
        int[] guard = getGuard();
        try
        {
            try
            {
                if ((sourceType == null) || (columnName == null))
                {
                    return null;
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            Iterator iterator = this.activeBindings.iterator();
            // The loop repeats only while the guard array is null; with a non-null guard just the
            // first active binding is checked.
            do
            {
                if (!iterator.hasNext())
                {
                    return null;
                }
                ColumnBinding columnBinding2 = (ColumnBinding) iterator.next();
                try
                {
                    if ((sourceType.equalsIgnoreCase(columnBinding2.sourceType)) && (columnName.equalsIgnoreCase(columnBinding2.columnName)))
                    {
                        return columnBinding2;
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }
            }
            while (guard == null);
        }
        catch (Exception exception1)
        {
            ExceptionMonitor.add(exception1);
        }
        return null;
    }

    /**
     * Every check flag starts false, so a subclass must set the ones it needs before scanning; the
     * per-row values start at sentinels until the first matched row.
     */
    public AbstractTraceScanner()
    {
        int[] guard = getGuard();
        this.bindings = new ArrayList();
        this.activeBindings = new ArrayList();
        this.hasRegion = false;
        this.checkShot = false;
        this.checkShotAux = false;
        this.checkReceiver = false;
        this.checkReceiverAux = false;
        this.checkMidpoint = false;
        this.checkMidpointAux = false;

        this.shotInRegion = false;
        this.receiverInRegion = false;
        this.midpointInRegion = false;

        this.qualityValue = -99999;
        this.timeValue = -99999;
        this.offsetBin = 0;
        this.auxValue = 0;

        int[] guard2 = guard;
        this.shotTagColumn = -9999;
        this.receiverTagColumn = -9999;
        this.shotTag = -9999999;
        this.receiverTag = -9999999;
        
        // A non-null guard in RefractionContext installs a non-null guard here as well, which
        // changes how the scanning loops run for all instances.
        if(RefractionContext.getGuard()!=null)
        	setGuard(new int[1]);
    }

    /*
     * Called for each trace row whose shot and receiver are both known.
     */
    public abstract void scanRow() throws Exception;

    /**
     * Called once after the row loop and section save, also when the table has no rows.
     */
    public abstract void finish() throws Exception;

    /**
     * Runs the full scan without the time-column check; failures are logged here and then rethrown
     * to the caller.
     */
    public void scanTable(ITraceTable traceTable, ITraceTableScannerMonitor monitor) throws Exception
    {
        try
        {
            scanTable(traceTable, monitor, false);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }

    /**
     * Column lookup and binding resolution run before any row is read, so a missing required
     * column fails the whole call before scanRow is ever reached. Every failure except in the time
     * check is rethrown unchanged, logged once in the outer catch and rethrown again.
     */
    public void scanTable(ITraceTable table, ITraceTableScannerMonitor progressMonitor, boolean verifyTimeColumn) throws Exception
    {
        int[] guard = getGuard();
        try
        {
            try
            {
                traceTable = table;
                this.refractionContext = RefractionContext.getInstance();

                // The region is fetched on each scan, so a region defined or cleared between scans
                // takes effect on the next call.
                paintableRegion = this.refractionContext.getRegionPaintable();
                hasRegion = paintableRegion.isDefined();
                if (!hasRegion)
                {
                    checkShot = false;
                    checkShotAux = false;
                    checkReceiver = false;
                    checkReceiverAux = false;
                    checkMidpoint = false;
                    checkMidpointAux = false;
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                // The delay model and its bin count are taken once per scan and reused for every
                // row.
                delayModel = this.refractionContext.getDelayTimeSolver().getModel();
                delayCount = delayModel.getBinCount();
                shotRowMap = this.refractionContext.getShotRowMap();
                shotTable = this.refractionContext.shotTable();
                shotXColumn = shotTable.column_indexOfColumn(columnNames[25]);
                shotYColumn = shotTable.column_indexOfColumn(columnNames[13]);
                shotZColumn = shotTable.column_indexOfColumn(columnNames[15]);
                shotValidColumn = shotTable.column_indexOfColumn(columnNames[11]);
                shotStartColumn = shotTable.column_indexOfColumn(columnNames[0]);
                shotEndColumn = shotTable.column_indexOfColumn(columnNames[12]);
                // Shot depth is optional; with no depth column every row gets a shot depth of 0.0.
                shotDepthColumn = -9999;
                if (shotTable.column_exists(columnNames[30]))
                {
                    shotDepthColumn = shotTable.column_indexOfColumn(columnNames[9]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                receiverRowMap = this.refractionContext.getReceiverRowMap();
                this.receiverTable = this.refractionContext.receiverTable();
                this.receiverZColumn = this.receiverTable.column_indexOfColumn(columnNames[20]);
                this.receiverElevColumn = this.receiverTable.column_indexOfColumn(columnNames[8]);
                this.receiverDepthColumn = this.receiverTable.column_indexOfColumn(columnNames[17]);
                this.receiverLiveColumn = this.receiverTable.column_indexOfColumn(columnNames[1]);
                this.receiverXColumn = this.receiverTable.column_indexOfColumn(columnNames[31]);
                this.receiverYColumn = this.receiverTable.column_indexOfColumn(columnNames[27]);
                // Optional trace columns are looked up only after column_exists confirms them, so
                // their indices stay at the constructor sentinel when absent.
                if (traceTable.column_exists(columnNames[10]))
                {
                    this.shotTagColumn = traceTable.column_indexOfColumn(columnNames[14]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                if (traceTable.column_exists(columnNames[16]))
                {
                    this.receiverTagColumn = traceTable.column_indexOfColumn(columnNames[26]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                // Shot id, receiver id and channel are required; a lookup failure here ends the
                // scan through the outer catch.
                shotIdColumn = traceTable.column_indexOfColumn(columnNames[18]);
                receiverIdColumn = traceTable.column_indexOfColumn(columnNames[7]);
                channelColumn = traceTable.column_indexOfColumn(columnNames[4]);
                if (traceTable.column_exists(columnNames[29]))
                {
                    this.auxColumn = traceTable.column_indexOfColumn(columnNames[2]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                if (traceTable.column_exists(columnNames[22]))
                {
                    qualityColumn = traceTable.column_indexOfColumn(columnNames[21]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }

            try
            {
                if (traceTable.column_exists(columnNames[28]))
                {
                    timeColumn = traceTable.column_indexOfColumn(columnNames[3]);
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }
            
            // mismatchCount is also used as the starting count for the time check below.
            Iterator iterator6 = bindings.iterator();
            int mismatchCount = 0;
            while( iterator6.hasNext() )
            {
                ColumnBinding binding = (ColumnBinding)iterator6.next();

                try
                {
                    // Resolution state is cleared first, so bindings from an earlier scan are
                    // resolved again against the current tables.
                    binding.table = null;
                    binding.fromTrace = false;
                    binding.isOffset = false;
                    boolean traceBinding = binding.sourceType.equalsIgnoreCase( columnNames[5] );
                    // With a guard present, the loop stops at the first binding and only records
                    // whether it was a trace binding.
                    if( guard != null )
                    {
                        mismatchCount = traceBinding ? 1 : 0;
                        break;
                    }

                    // A trace binding becomes active when the trace table has its column, read per
                    // row as a float.
                    if( traceBinding )
                    {
                        try
                        {
                            if( table.column_exists( binding.columnName ) )
                            {
                                binding.columnIndex = table.column_indexOfColumn( binding.columnName );
                                binding.fromTrace = true;
                                this.activeBindings.add( binding );
                            }
                        }
                        catch (Exception exception)
                        {
                            throw passThrough(exception);
                        }

                        // ~ a trace binding may also name the shot-receiver offset
                        try
                        {
                            // A trace binding whose column name matches the offset entry takes the
                            // computed offset as its value instead of a column.
                            if( binding.columnName.equalsIgnoreCase( columnNames[23] ) )
                            {
                                binding.isOffset = true;
                                this.activeBindings.add( binding );
                            }
                        }
                        catch (Exception exception)
                        {
                            throw passThrough(exception);
                        }
                    }
                    
                    try
                    {
                        // A shot binding reads from shotTable at the matched shot row; a receiver
                        // binding works the same way with receiverTable.
                        if( binding.sourceType.equalsIgnoreCase( columnNames[24] ) )
                        {
                            if( shotTable.column_exists( binding.columnName ) )
                            {
                                binding.table = shotTable;
                                binding.columnIndex = shotTable.column_indexOfColumn( binding.columnName );
                                this.activeBindings.add(binding);
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }
                    
                    try
                    {
                        if( binding.sourceType.equalsIgnoreCase( columnNames[6] ) )
                        {
                            if( this.receiverTable.column_exists( binding.columnName ) )
                            {
                                binding.table = this.receiverTable;
                                binding.columnIndex = this.receiverTable.column_indexOfColumn( binding.columnName );
                                this.activeBindings.add(binding);
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }
                }
                catch ( Exception exception )
                {
                    throw passThrough( exception );
                }
                if( guard != null )
                {
                    break;
                }
            }

            // ~ count the rows whose time column does not hold the row index
            try
            {
                // Runs only when requested and when the time column exists; it reads every row
                // once before the main scan.
                if (verifyTimeColumn)
                {
                    if( this.timeColumn>=0 )
                    {
                        this.rowIndex = 0L;
                        int result;
                        while( true )
                        {
                            if( this.rowIndex >= traceTable.rowCount() )
                            {
                                result = mismatchCount;
                                break;
                            }
                            long l = traceTable.getLong( this.rowIndex, this.timeColumn );
                            // Three-way comparison of the stored value with the row index: for row
                            // 7 holding 9 the result is 1 and the row counts as a mismatch.
                            int comparison = (l < this.rowIndex) ? -1 : ((l == this.rowIndex) ? 0 : 1);
                            if (guard != null)
                            {
                                result = comparison;
                                break;
                            }
                            if (comparison != 0)
                            {
                                mismatchCount++;
                            }
                            this.rowIndex += 1L;
                        }

                        try
                        {
                            // After a full pass result equals the mismatch count, so a message is
                            // printed only when at least one row differs.
                            if( result >= 1 )
                            {
                                System.out.println( columnNames[19] + mismatchCount );
                            }
                        }
                        catch (Exception exception)
                        {
                            throw passThrough(exception);
                        }
                    }
                }
            }
            catch ( Exception exception )
            {
                // Failures here are printed but not rethrown, so the main scan still runs after a
                // broken check.
                exception.printStackTrace();
            }
            
// ~ walk every trace row and fill the per-row values
            this.rowIndex = 0L;
            boolean stopped = false;
            while (this.rowIndex < traceTable.rowCount())
            {
                try
                {
                    // Optional values are reset for each row so an absent column gives the
                    // sentinel, not the value from an earlier row.
                    this.auxValue = -9999;
                    if (guard != null)
                    {
                        stopped = true;
                        break;
                    }
                    try
                    {
                        if (auxColumn >= 0)
                        {
                            this.auxValue = traceTable.getInt(this.rowIndex, auxColumn);
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                try
                {
                    this.qualityValue = -99999;
                    if (qualityColumn >= 0)
                    {
                        this.qualityValue = traceTable.getInt(this.rowIndex, qualityColumn);
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                try
                {
                    this.timeValue = -9999;
                    if (timeColumn >= 0)
                    {
                        this.timeValue = traceTable.getLong(this.rowIndex, timeColumn);
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                // Tag values are not reset per row; they change only when the tag column exists.
                try
                {
                    if (receiverTagColumn >= 0)
                    {
                        this.receiverTag = traceTable.getInt(this.rowIndex, receiverTagColumn);
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                try
                {
                    if (shotTagColumn >= 0)
                    {
                        this.shotTag = traceTable.getInt(this.rowIndex, shotTagColumn);
                    }
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                boolean known;
                try
                {
                    this.channel = traceTable.getInt(this.rowIndex, channelColumn);
                    this.shotId = traceTable.getInt(this.rowIndex, shotIdColumn);
                    this.receiverId = traceTable.getInt(this.rowIndex, receiverIdColumn);

                    // Both ids must be present in their maps; otherwise the row is skipped without
                    // calling scanRow or updating progress.
                    known = receiverRowMap.containsKey(this.receiverId) && shotRowMap.containsKey(this.shotId);
                }
                catch (Exception exception)
                {
                    throw passThrough(exception);
                }

                // ~ rows with an unknown shot or receiver are skipped
                if (known)
                {
                    try
                    {
                        // The map values give the row numbers used for every shot and receiver
                        // table read that follows.
                        this.receiverRow = receiverRowMap.get(this.receiverId);
                        this.shotRow = shotRowMap.get(this.shotId);

                        this.receiverXValue = this.receiverTable.getInt(this.receiverRow, this.receiverXColumn);
                        this.receiverYValue = this.receiverTable.getInt(this.receiverRow, this.receiverYColumn);

                        this.receiverCoordA = this.receiverTable.getDouble(this.receiverRow, this.receiverZColumn);
                        this.receiverCoordB = this.receiverTable.getDouble(this.receiverRow, this.receiverElevColumn);
                        this.receiverCoordC = this.receiverTable.getDouble(this.receiverRow, this.receiverDepthColumn);
                        this.receiverLive = this.receiverTable.getBool(this.receiverRow, this.receiverLiveColumn);

                        this.shotStart = this.shotTable.getInt(this.shotRow, this.shotStartColumn);
                        this.shotEnd = this.shotTable.getInt(this.shotRow, this.shotEndColumn);
                        this.shotX = this.shotTable.getDouble(this.shotRow, this.shotXColumn);
                        this.shotY = this.shotTable.getDouble(this.shotRow, this.shotYColumn);
                        this.shotZ = this.shotTable.getDouble(this.shotRow, this.shotZColumn);
                        this.shotValid = this.shotTable.getBool(this.shotRow, this.shotValidColumn);
                        if (this.shotDepthColumn >= 0)
                        {
                            this.shotDepth = this.shotTable.getDouble(this.shotRow, this.shotDepthColumn);
                        }
                        else
                        {
                            this.shotDepth = 0.0;
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }

                    try
                    {
                        // Example: shot at (0, 0) and receiver pair (3, 4) give a midpoint of
                        // (1.5, 2), an offset of 5 and an azimuth of atan2(4, 3), about 0.927
                        // radians.
                        this.midX = 0.5 * (this.receiverCoordA + this.shotX);
                        this.midY = 0.5 * (this.receiverCoordB + this.shotY);
                        double dx = this.receiverCoordA - this.shotX;
                        double dy = this.receiverCoordB - this.shotY;
                        this.offset = Math.sqrt((dx * dx) + (dy * dy));
                        this.azimuth = 0.0;
                        // Below 0.1 the direction is treated as undefined and left at zero.
                        if (this.offset > 0.1)
                        {
                            this.azimuth = Math.atan2(dy, dx);
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }

                    try
                    {
                        // The bin depends on the midpoint and offset, so it is computed after both
                        // are known.
                        if (delayCount >= 1)
                        {
                            this.offsetBin = this.delayModel.getBin(this.midX, this.midY, this.offset);
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }

                    // Each active binding takes its value from its source and is then marked in or
                    // out of its closed range.
                    Iterator iterator = this.activeBindings.iterator();
                    while (iterator.hasNext())
                    {
                        ColumnBinding ColumnBinding2 = (ColumnBinding) iterator.next();
                        try
                        {
                            try
                            {
                                // Shot and receiver bindings are told apart by comparing the
                                // stored table reference with shotTable or receiverTable.
                                if (ColumnBinding2.table == shotTable)
                                {
                                    ColumnBinding2.value = shotTable.getDouble(this.shotRow, ColumnBinding2.columnIndex);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            try
                            {
                                if (ColumnBinding2.table == this.receiverTable)
                                {
                                    ColumnBinding2.value = this.receiverTable.getDouble(this.receiverRow, ColumnBinding2.columnIndex);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            try
                            {
                                if (ColumnBinding2.fromTrace)
                                {
                                    // Trace values are read with getFloat, so they carry float
                                    // precision before the range test.
                                    ColumnBinding2.value = table.getFloat(this.rowIndex, ColumnBinding2.columnIndex);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            try
                            {
                                // This check comes last, so an offset binding always ends with the
                                // computed offset.
                                if (ColumnBinding2.isOffset)
                                {
                                    ColumnBinding2.value = this.offset;
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            // Both bounds are widened by 1e-10 so values at the limits are kept
                            // despite rounding: with min 2 and max 5, a value of 5.00000000005
                            // still counts as in range.
                            double lower = ColumnBinding2.min - 1d / 10000000000d;
                            double upper = ColumnBinding2.max + 1d / 10000000000d;

                            try
                            {
                                if (ColumnBinding2.value >= lower)
                                {
                                    if (ColumnBinding2.value <= upper)
                                    {
                                        ColumnBinding2.inRange = true;
                                        // continue skips the line below that marks the binding out
                                        // of range.
                                        continue;
                                    }
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }
                            // Reached when the value is below the lower bound, above the upper
                            // bound, or NaN.
                            ColumnBinding2.inRange = false;
                        }
                        catch (Exception exception)
                        {
                            throw passThrough(exception);
                        }
                    }

                    try
                    {
                        // Region tests run only for the flags a subclass set; when no region
                        // exists all flags were cleared at the start.
                        if (hasRegion)
                        {
                            try
                            {
                                if (checkShot)
                                {
                                    shotInRegion = paintableRegion.contains(this.shotX, this.shotY);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            try
                            {
                                if (checkReceiver)
                                {
                                    this.receiverInRegion = paintableRegion.contains(this.receiverCoordA, this.receiverCoordB);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }

                            try
                            {
                                if (checkMidpoint)
                                {
                                    this.midpointInRegion = paintableRegion.contains(this.midX, this.midY);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }
                        }
                        // Called after all per-row fields, bindings and region results are ready;
                        // an exception from it ends the scan.
                        scanRow();
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }

                    try
                    {
                        // Progress is reported only on matched rows whose index is a multiple of
                        // 50000: row 50000 of 200000 reports 25 percent.
                        if (this.rowIndex % 50000 == 0)
                        {
                            long l = traceTable.rowCount();
                            double d = (100d * this.rowIndex) / l;

                            try
                            {
                                if (progressMonitor != null)
                                {
                                    progressMonitor.setPercentDone(d);
                                }
                            }
                            catch (Exception exception)
                            {
                                throw passThrough(exception);
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        throw passThrough(exception);
                    }
                }
            
                // Advanced for every row, matched or not; with a guard the loop stops after the
                // first row.
                this.rowIndex += 1L;
                if (guard != null)
                {
                    break;
                }
            }

            try
            {
                // The section is saved only if the loop did not exit through the guard check at
                // the top of a row.
                if (!stopped)
                {
                    traceTable.saveCurrentSection();
                }
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }
            try
            {
                // Runs after the section is saved, so finish sees the table in its saved state.
                finish();
            }
            catch (Exception exception)
            {
                throw passThrough(exception);
            }
        }
        catch (Exception exception)
        {
            // Every failure reaching here is logged once and rethrown to the caller.
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }

    /*
     * Range filter on one column of the trace, shot or receiver table.
     */
    public static class ColumnBinding
    {
        /**
         * Compared case-insensitively with the trace, shot and receiver source entries during
         * scanTable.
         */
        public String sourceType;
        public String columnName;
        /**
         * Closed range limits; the test widens each by 1e-10.
         */
        public double min;
        public double max;
        /**
         * Index in whichever table supplies the value; not used for offset bindings.
         */
        public int columnIndex;
        /**
         * Null for trace and offset bindings; otherwise the shot or receiver table the value comes
         * from.
         */
        public Table_Abstract table;
        public boolean fromTrace = false;
        public boolean isOffset = false;
        /**
         * Overwritten for each matched row; holds the last matched row's value after the scan.
         */
        public double value;
        /**
         * Result of the range test for the current row, read by scanRow through getBinding or
         * findBinding.
         */
        public boolean inRange;
    }

    /**
     * Replaces the static guard for all instances at once.
     */
    public static void setGuard(int[] guard)
    {
    	guardArray = guard;
    }

    public static int[] getGuard() { return guardArray; }

    /**
     * Returns the same exception so the callers can rethrow it unchanged.
     */
    private static Exception passThrough(Exception exception) { return exception; }

    static
    {
        // Runs once at class load and leaves the guard null before any constructor can set it.
        String[] decoded = new String[32];
        int count = 0;
        setGuard((int[]) null);
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        // The key changes for the second block, so the two blocks are read with different keys.
        int key = 35;
        boolean secondPart = false;
        // ~ the names are stored as two encoded blocks of length-prefixed chunks
        while (true)
        {
            position++;
            // Takes chunkLength characters after the current position; each chunk becomes one
            // entry.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                // The mask cycles every seven characters and is combined with the block key for
                // each character.
                switch (index % 7)
                {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 52;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Entries are interned and stored in the order they are read, which fixes the indices
            // used in scanTable.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength)
            {
                // The character after a chunk gives the next chunk's length, and the loop
                // continues in the same block.
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first block is used up, the position, key and length are reset for the
            // second block; after the second block the loop ends.
            if (secondPart)
            {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\n';
            position = -1;
            key = 95;
            secondPart = true;
        }
        // Assigned only after both blocks are read, so the final field is set exactly once.
        columnNames = decoded;
    }
}
