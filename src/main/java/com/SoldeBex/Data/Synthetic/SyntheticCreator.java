/*
 * Generates a synthetic seismic survey over a layered-earth model. createGeometry fills in-memory
 * shot and receiver tables on two rectangular grids centred on a common midpoint, and builds maps
 * from each point ID to its table row. findReceivers picks a fold-sized block of receiver IDs
 * around a shot. createEnsemble uses that block to write per-trace headers and, optionally,
 * samples holding wavelets at four arrival times taken from the model that setVelocityModel
 * stores. createBinaryPicks streams the earliest of those times for every shot/receiver pair to a
 * channel. createGeometry and setVelocityModel must run before the other methods, since the maps
 * and the velocities they set are read on every call.
 */
package com.SoldeBex.Data.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Holds state shared between calls: the grid layout written by createGeometry, the window sizes
 * rewritten by each findReceivers call, and the layer model written by setVelocityModel.
 */
public class SyntheticCreator
{
    /**
     * One row per shot, in shot order, with columns appended by createGeometry; createEnsemble and
     * findReceivers later look those columns up by name, so the names must stay in step.
     */
    protected Table_Abstract m_shotTable = new Table_Memory();
    /**
     * One row per receiver; row order is the receiver number that findReceivers computes, so row r
     * holds ID r + 1000.
     */
    protected Table_Abstract m_receiverTable = new Table_Memory();

    /**
     * Both maps stay null until createGeometry builds them after the rows are filled; every lookup
     * turns a point ID into the row index used for table reads.
     */
    protected HashMap_Integer m_shotMap;
    protected HashMap_Integer m_receiverMap;

    /**
     * Counts come from parameters; m_shotFold is also the length of each receiver list and can be
     * lowered by findReceivers.
     */
    protected int m_shotCount;
    protected int m_receiverCount;
    protected int m_shotFold;
    /**
     * Product of shot count and fold, set once in createGeometry; with defaults 1000 * 500 =
     * 500000.
     */
    protected long m_traceCount;
    
    /**
     * Point spacing is the distance along a line, and line spacing is the distance between lines;
     * their ratio shapes both the grids and the receiver window.
     */
    protected double m_shotSpacing;
    protected double m_shotLineSpacing;
    protected double m_receiverSpacing;
    protected double m_receiverLineSpacing;
    /**
     * Whole points per line, as truncated square roots computed in createGeometry.
     */
    protected int m_shotsPerLine;
    protected int m_receiversPerLine;
    
    /**
     * Line counts, rounded up so that lines times the unrounded root covers the point count.
     */
    protected int m_shotLineCount;
    protected int m_receiverLineCount;

    /**
     * Lower-left corner of each grid, placed so that the grid is centred on the midpoint.
     */
    protected double m_shotOriginX;
    protected double m_shotOriginY;
    protected double m_receiverOriginX;
    protected double m_receiverOriginY;
    
    /**
     * Centre of both grids; createGeometry may move it so that neither origin goes to zero or
     * below.
     */
    protected double m_midpointX;
    protected double m_midpointY;
    
    /**
     * Full extent of each grid. Shot lines step in X and receiver lines step in Y, so the two
     * grids lie crosswise.
     */
    protected double m_shotSpanX;
    protected double m_shotSpanY;
    protected double m_receiverSpanX;
    protected double m_receiverSpanY;
    
    /**
     * Window size in receiver points per line and in receiver lines; recomputed from the fold on
     * every findReceivers call.
     */
    protected int m_traceSpread;
    protected int m_traceLineSpread;
    
    /**
     * Record length in ms, read from the "Time" parameter; it sets the sample count in
     * createEnsemble.
     */
    protected double m_maxTime;
    
    /**
     * Three layer thicknesses over a half-space. Times are computed as 1000 * distance / velocity,
     * so they come out in ms when velocities are per second in the coordinates' length unit.
     */
    protected double m_h0; // Thicknesses
    protected double m_h1; 
    protected double m_h2;
    /**
     * Four velocities, top layer first and half-space last. Each formula takes the square root of
     * a difference of squared velocities, so each velocity must exceed the one above it.
     */
    protected double m_v0; // Velocities in each layer.
    protected double m_v1;
    protected double m_v2;
    protected double m_v3;
    
    /**
     * Fallbacks used when a parameter is absent; the default receiver count is 2000, twice the
     * shot count.
     */
    public static final int SHOTCOUNT = 1000; // Defaults
    public static final int RECEIVERCOUNT = SHOTCOUNT*2;
    public static final int SHOTFOLD = 500;
    public static final double SHOTSPACING = 100.0;
    public static final double SHOTLINESPACING = 800.0;
    public static final double RECEIVERSPACING = 100.0;
    public static final double RECEIVERLINESPACING = 800.0;
    public static final double MAXTIME = 2000.0;
    public static final double MIDX = 100000.0;
    public static final double MIDY = 100000.0;

    /**
     * Default model: three 300-unit layers with velocities 3000, 5000 and 7000, over a 9000
     * half-space.
     */
    public static final double H0 = 300.0; // Thicknesses
    public static final double H1 = 300.0; 
    public static final double H2 = 300.0;
    public static final double V0 = 3000.0; // Velocities in each layer.
    public static final double V1 = 5000.0;
    public static final double V2 = 7000.0;
    public static final double V3 = 9000.0;
    
    /**
     * Does no set-up; the tables exist from field initialisation, but they have no columns or rows
     * until createGeometry runs.
     */
    public SyntheticCreator()
    {
        
    }
    
    /**
     * Creates an Ensemble for the given shot.
     * The trace count will be equal to the shot fold.
     * @param ensemble Ensemble with dictionary to populate and data to fill.
     * @param shotID ID of shot to create Ensemble for.
     * @param createData False if the Ensemble is only being created for header useage.
     */
    public void createEnsemble(Ensemble ensemble, int shotID, boolean createData)
    {
        // Order matters: dictionary entries first, then one trace per receiver with shot, receiver
        // and CDP headers, then offsets, then picks and samples. Any exception goes to
        // ExceptionMonitor and is not rethrown, so a failure leaves the ensemble holding whatever
        // traces were already added.
        try
        {
            // TODO:  Use static table colum names instead of string literals scattered all over?  Less data errors, easier refactoring!
            // Shot Headers
            int indexHeaderShotPoint = ensemble.dictionary().addEntry("Shot", "PointNumber", DataType.Int);
            int indexHeaderShotLine = ensemble.dictionary().addEntry("Shot", "LineNumber", DataType.Int);
            int indexHeaderShotIndex = ensemble.dictionary().addEntry("Shot", "PointIndex", DataType.Int);
            int indexHeaderShotX = ensemble.dictionary().addEntry("Shot", "Easting", DataType.Double);
            int indexHeaderShotY = ensemble.dictionary().addEntry("Shot", "Northing", DataType.Double);
            int indexHeaderShotElev = ensemble.dictionary().addEntry("Shot", "Elevation", DataType.Double);
            int indexHeaderShotFFID = ensemble.dictionary().addEntry("Shot", "FFID", DataType.Int);
            int indexHeaderShotKilled = ensemble.dictionary().addEntry("Shot", "Killed", DataType.Bool);
            
            // Receiver Headers
            int indexHeaderReceiverPoint = ensemble.dictionary().addEntry("Receiver", "PointNumber", DataType.Int);
            int indexHeaderReceiverLine = ensemble.dictionary().addEntry("Receiver", "LineNumber", DataType.Int);
            int indexHeaderReceiverIndex = ensemble.dictionary().addEntry("Receiver", "PointIndex", DataType.Int);
            int indexHeaderReceiverX = ensemble.dictionary().addEntry("Receiver", "Easting", DataType.Double);
            int indexHeaderReceiverY = ensemble.dictionary().addEntry("Receiver", "Northing", DataType.Double);
            int indexHeaderReceiverElev = ensemble.dictionary().addEntry("Receiver", "Elevation", DataType.Double);
            int indexHeaderReceiverKilled = ensemble.dictionary().addEntry("Receiver", "Killed", DataType.Bool);
            
            // Trace Headers
            int indexHeaderTraceCode = ensemble.dictionary().addEntry("Trace", "TraceCode", DataType.Int);
            int indexHeaderTraceCdpX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
            int indexHeaderTraceCdpY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);
            int indexHeaderTraceInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
            int indexHeaderTraceCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
            
            // Receives the earliest of the four arrival times, truncated to whole ms.
            int indexFBP = ensemble.dictionary().addEntry("Trace", "FBP_User", DataType.Int);
                        
            // The shot's row in m_shotTable, found through the ID-to-row map; shotID must be one
            // of the IDs written by createGeometry.
            int shotIndex = m_shotMap.get(shotID);
            // Column names must match those appended in createGeometry; the shot values read after
            // this are the same for every trace.
            int indexShotPoint = m_shotTable.column_indexOfColumn("PointNumber");
            int indexShotLine = m_shotTable.column_indexOfColumn("LineNumber");
            int indexShotIndex = m_shotTable.column_indexOfColumn("PointIndex");
            int indexShotX = m_shotTable.column_indexOfColumn("Easting");
            int indexShotY = m_shotTable.column_indexOfColumn("Northing");
            int indexShotFFID = m_shotTable.column_indexOfColumn("FFID");
            int indexShotKilled = m_shotTable.column_indexOfColumn("Killed");

            int indexReceiverPoint = m_receiverTable.column_indexOfColumn("PointNumber");
            int indexReceiverLine = m_receiverTable.column_indexOfColumn("LineNumber");
            int indexReceiverIndex = m_receiverTable.column_indexOfColumn("PointIndex");
            int indexReceiverX = m_receiverTable.column_indexOfColumn("Easting");
            int indexReceiverY = m_receiverTable.column_indexOfColumn("Northing");
            int indexReceiverKilled = m_receiverTable.column_indexOfColumn("Killed");
            
            int shotPoint = m_shotTable.getInt(shotIndex, indexShotPoint);
            int shotLine = m_shotTable.getInt(shotIndex, indexShotLine);
            int shotPIndex = m_shotTable.getInt(shotIndex, indexShotIndex);
            double shotX = m_shotTable.getDouble(shotIndex, indexShotX);
            double shotY = m_shotTable.getDouble(shotIndex, indexShotY);
            int ffid = m_shotTable.getInt(shotIndex, indexShotFFID);
            boolean shotKilled = m_shotTable.getBool(shotIndex, indexShotKilled);
            
            // One receiver ID per trace, so the trace count equals the current fold. A null return
            // makes the loop throw, and the catch below handles that.
            int receiverList[] = findReceivers(shotID);
            
            int rec;
            
            for(int i = 0;i < receiverList.length;i ++)
            {
                rec = receiverList[i];
                EnsembleTrace trace = ensemble.addTrace();
                
                // Turns the receiver ID into its table row before the column reads.
                int receiverIndex = m_receiverMap.get(rec);
                int receiverPoint = m_receiverTable.getInt(receiverIndex, indexReceiverPoint);
                int receiverLine = m_receiverTable.getInt(receiverIndex, indexReceiverLine);
                int receiverPIndex = m_receiverTable.getInt(receiverIndex, indexReceiverIndex);
                double receiverX = m_receiverTable.getDouble(receiverIndex, indexReceiverX);
                double receiverY = m_receiverTable.getDouble(receiverIndex, indexReceiverY);
                boolean receiverKilled = m_receiverTable.getBool(receiverIndex, indexReceiverKilled);
            
                // Set header values.
                trace.header().putInt(indexHeaderTraceCode, 1);
                trace.header().putInt(indexHeaderShotPoint, shotPoint);
                trace.header().putInt(indexHeaderShotLine, shotLine);
                trace.header().putInt(indexHeaderShotIndex, shotPIndex);
                trace.header().putDouble(indexHeaderShotX, shotX);
                trace.header().putDouble(indexHeaderShotY, shotY);
                // Elevations are written as the constant 100.0, the same value createGeometry
                // stores, rather than being read from the table.
                trace.header().putDouble(indexHeaderShotElev, 100.0);
                trace.header().putInt(indexHeaderShotFFID, ffid);
                trace.header().putBool(indexHeaderShotKilled, shotKilled);

                trace.header().putInt(indexHeaderReceiverPoint, receiverPoint);
                trace.header().putInt(indexHeaderReceiverLine, receiverLine);
                trace.header().putInt(indexHeaderReceiverIndex, receiverPIndex);
                trace.header().putDouble(indexHeaderReceiverX, receiverX);
                trace.header().putDouble(indexHeaderReceiverY, receiverY);
                trace.header().putDouble(indexHeaderReceiverElev, 100.0);
                trace.header().putBool(indexHeaderReceiverKilled, receiverKilled);

                // The CDP is the shot-receiver midpoint, binned into 100-unit cells by truncation;
                // e.g. shot X 100000 and receiver X 100250 give cdpX 100125 and inline 1001.
                double cdpX = (shotX + receiverX) / 2.0;
                double cdpY = (shotY + receiverY) / 2.0;
                int inline = (int)(cdpX / 100.0);
                int crossline = (int)(cdpY / 100.0);
                
                trace.header().putDouble(indexHeaderTraceCdpX, cdpX);
                trace.header().putDouble(indexHeaderTraceCdpY, cdpY);
                trace.header().putInt(indexHeaderTraceInline, inline);
                trace.header().putInt(indexHeaderTraceCrossline, crossline);
            }
            
            // Must run before the Offset lookup, because both loops below read each trace's Offset
            // header through indexOffset.
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");

            if(createData)
            {
                // Fixed 4 ms sampling; the 0.5 rounds to nearest, so the default Time of 3000
                // gives 750 samples covering 0 to 2996 ms.
                double sampleInterval = 4.0;
                int sampleCount = (int)(0.5 + m_maxTime / sampleInterval);
    
                // One buffer serves all traces. It is zeroed per trace because the four wavelets
                // are summed into it with +=.
                float[] data = new float[sampleCount];
                    
                for(int t = 0;t < ensemble.traceCount();t ++)
                {
                    EnsembleTrace trace = ensemble.trace(t);
                    
                    double offset = trace.header().getDouble(indexOffset);
                    
                    Arrays.fill(data, 0.0F);
                    
                    // First break pick
                    double t0 = ((1000.0 * offset) / (m_v0));
                    
                    float dt;
                    float exp;
                    float v;
                    
                    for(int s = 0;s < data.length ;s ++)
                    {
                        // dt is the distance in seconds between sample time s*4 ms and the
                        // arrival, and abs makes the wavelet symmetric. The wavelet
                        // cos(dt/0.007)*exp(-dt/0.012) peaks at 100 on the arrival; 4 ms away it
                        // is about 100 * 0.841 * 0.717, roughly 60.
                        dt = (float)Math.abs(0.001 * (t0 - ((double)s * sampleInterval)));
                        exp = (float)(Math.cos(dt / 0.007F) * Math.exp(0.0 - (dt / 0.012F)));

                        v = 100.0F * exp;                        
                        data[s] += v;
                    }

                    // Second break pick
                    double dt1 = (1000.0 * m_h0 * Math.sqrt((m_v1*m_v1) - (m_v0*m_v0)))
                            / (m_v1 * m_v0);
    
                    // Head wave along the top of layer 1: twice the one-way delay dt1 plus
                    // offset/V1. With the defaults, dt1 = 1000*300*4000/(5000*3000) = 80 ms, so
                    // offset 1500 gives 160 + 300 = 460 ms.
                    double t1 = (2.0 * dt1) + ((1000.0 * offset) / (m_v1));

                    // Same wavelet as above, centred on t1 and added on top of the direct arrival.
                    for(int s = 0;s < data.length ;s ++)
                    {                        
                        dt = (float)Math.abs(0.001 * (t1 - ((double)s * sampleInterval)));
                        exp = (float)(Math.cos(dt / 0.007F) * Math.exp(0.0 - (dt / 0.012F)));

                        v = 100.0F * exp;                        
                        data[s] += v;
                    }

                    // Third break pick
                    double dt2 = ((1000.0 * m_h0 * Math.sqrt((m_v2*m_v2) - (m_v0*m_v0)))
                            / (m_v2 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v2*m_v2) - (m_v1*m_v1)))
                            / (m_v2 * m_v1));
                    // Head wave along layer 2, with delays through layers 0 and 1 (about 90.4 and
                    // 42.0 ms for the defaults); offset 1500 gives about 264.7 + 214.3 = 479 ms.
                    double t2 = (2.0 * dt2) + ((1000.0 * offset) / (m_v2));

                    // Adds the layer-2 wavelet at t2.
                    for(int s = 0;s < data.length ;s ++)
                    {
                        dt = (float)Math.abs(0.001 * (t2 - ((double)s * sampleInterval)));
                        exp = (float)(Math.cos(dt / 0.007F) * Math.exp(0.0 - (dt / 0.012F)));

                        v = 100.0F * exp;                        
                        data[s] += v;
                    }

                    // Fourth break pick
                    double dt3 = ((1000.0 * m_h0 * Math.sqrt((m_v3*m_v3) - (m_v0*m_v0)))
                            / (m_v3 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v3*m_v3) - (m_v1*m_v1)))
                            / (m_v3 * m_v1))
                            + ((1000.0 * m_h2 * Math.sqrt((m_v3*m_v3) - (m_v2*m_v2)))
                            / (m_v3 * m_v2));
                    // Head wave along the half-space, with delays of about 94.3, 49.9 and 26.9 ms
                    // for the defaults; offset 1500 gives about 342.2 + 166.7 = 509 ms.
                    double t3 = (2.0 * dt3) + ((1000.0 * offset) / (m_v3));
                    
                    // Adds the half-space wavelet at t3. All four wavelets overlap wherever their
                    // arrival times lie within a few tens of ms of each other.
                    for(int s = 0;s < data.length ;s ++)
                    {
                        dt = (float)Math.abs(0.001 * (t3 - ((double)s * sampleInterval)));
                        exp = (float)(Math.cos(dt / 0.007F) * Math.exp(0.0 - (dt / 0.012F)));

                        v = 100.0F * exp;
                        data[s] += v;
                    }

                    // The pick is the earliest arrival; at offset 1500 with defaults the times are
                    // 500, 460, 479 and 509, so FBP_User becomes 460.
                    double minTime01 = Math.min(t0, t1);
                    double minTime23 = Math.min(t2, t3);
                    double pickTime = Math.min(minTime01, minTime23);
                        // Put the pick time in as a header entry.  It's called FBP_User.
                    trace.header().putInt(indexFBP, (int)pickTime);                    

                    // Stores sampleCount samples at the 4 ms interval, starting at time zero so
                    // that sample s sits at s*4 ms as the wavelet loops assume.
                    trace.data().insertArray(data, sampleCount);
                    trace.data().setSampleInterval((float)sampleInterval);
                    trace.data().setFirstSampleCoord(0.0F);
                }
            }
            else
            {
                // Computes the same picks as the branch above without building wavelets, so
                // header-only ensembles still carry FBP_User.
                for(int t = 0;t < ensemble.traceCount();t ++)
                {
                    EnsembleTrace trace = ensemble.trace(t);
                    
                    // A fresh one-element array for each trace, holding a single zero.
                    float[] data = new float[1];
                    double offset = trace.header().getDouble(indexOffset);
                    
                    // First break pick
                    double t0 = ((1000.0 * offset) / (m_v0));
                    // Second break pick
                    double dt1 = (1000.0 * m_h0 * Math.sqrt((m_v1*m_v1) - (m_v0*m_v0)))
                            / (m_v1 * m_v0);
    
                    // Same head-wave time as in the data branch; the two copies must be changed
                    // together or the picks will differ between modes.
                    double t1 = (2.0 * dt1) + ((1000.0 * offset) / (m_v1));

                    // Third break pick
                    double dt2 = ((1000.0 * m_h0 * Math.sqrt((m_v2*m_v2) - (m_v0*m_v0)))
                            / (m_v2 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v2*m_v2) - (m_v1*m_v1)))
                            / (m_v2 * m_v1));
                    // Layer-2 head wave, identical to the data branch.
                    double t2 = (2.0 * dt2) + ((1000.0 * offset) / (m_v2));

                    // Fourth break pick
                    double dt3 = ((1000.0 * m_h0 * Math.sqrt((m_v3*m_v3) - (m_v0*m_v0)))
                            / (m_v3 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v3*m_v3) - (m_v1*m_v1)))
                            / (m_v3 * m_v1))
                            + ((1000.0 * m_h2 * Math.sqrt((m_v3*m_v3) - (m_v2*m_v2)))
                            / (m_v3 * m_v2));
                    // Half-space head wave, identical to the data branch.
                    double t3 = (2.0 * dt3) + ((1000.0 * offset) / (m_v3));

                    // Earliest of the four times, as in the data branch.
                    double minTime01 = Math.min(t0, t1);
                    double minTime23 = Math.min(t2, t3);
                    double pickTime = Math.min(minTime01, minTime23);
                    
                    // Put the pick time in as a header entry.  It's called FBP_User.
                    trace.header().putInt(indexFBP, (int)pickTime);
                    // Headers only: a single placeholder sample.
                    trace.data().insertArray(data, 1);
                    // The interval is fixed at 4 ms to match the data branch.
                    trace.data().setSampleInterval(4.0F);
                    trace.data().setFirstSampleCoord(0.0F);
                }                
            }
        }
        catch(Exception ex)
        {
            // Failures are recorded rather than thrown, so callers must check ExceptionMonitor to
            // learn that the ensemble is incomplete.
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Reads survey parameters, lays out both grids around the midpoint, fills the tables and
     * builds the ID maps. Each call appends columns and rows to the same tables, so it is meant to
     * run once per instance.
     */
    public void createGeometry(ParameterTree parameterTree)
    {
        try
        {
            // The second argument is the fallback used when the parameter is absent.
            m_shotCount = parameterTree.int_get("ShotCount", SHOTCOUNT);
            m_receiverCount = parameterTree.int_get("ReceiverCount", RECEIVERCOUNT);
            m_shotFold = parameterTree.int_get("ShotFold", SHOTFOLD);
            m_shotSpacing = parameterTree.double_get("ShotSpacing", SHOTSPACING);
            m_shotLineSpacing = parameterTree.double_get("ShotLineSpacing", SHOTLINESPACING);
            m_receiverSpacing = parameterTree.double_get("ReceiverSpacing", RECEIVERSPACING);
            m_receiverLineSpacing = parameterTree.double_get("ReceiverLineSpacing", RECEIVERLINESPACING);
            m_midpointX = parameterTree.double_get("MidpointX", MIDX);
            m_midpointY = parameterTree.double_get("MidpointY", MIDY);
            m_traceCount = m_shotCount * m_shotFold;
            // Time falls back to 3000 ms.
            m_maxTime = parameterTree.double_get("Time", 3000.0);
            
            m_shotTable.setName("Shot");
            m_receiverTable.setName("Receiver");
            
            // Column indices returned here are used directly by the put calls in the fill loops
            // below.
            int index_shotID = m_shotTable.column_append("ShotID", DataType.Int);
            int index_shotLine = m_shotTable.column_append("LineNumber", DataType.Int);
            int index_shotPoint = m_shotTable.column_append("PointNumber", DataType.Int);
            int index_shotIndex = m_shotTable.column_append("PointIndex", DataType.Int);
            int index_shotX = m_shotTable.column_append("Easting", DataType.Double);
            int index_shotY = m_shotTable.column_append("Northing", DataType.Double);
            int index_shotElevation = m_shotTable.column_append("Elevation", DataType.Double);
            int index_shotFFID = m_shotTable.column_append("FFID", DataType.Int);
            int index_shotKilled = m_shotTable.column_append("Killed", DataType.Bool);

            int index_receiverID = m_receiverTable.column_append("ReceiverID", DataType.Int);
            int index_receiverLine = m_receiverTable.column_append("LineNumber", DataType.Int);
            int index_receiverPoint = m_receiverTable.column_append("PointNumber", DataType.Int);
            int index_receiverIndex = m_receiverTable.column_append("PointIndex", DataType.Int);
            int index_receiverX = m_receiverTable.column_append("Easting", DataType.Double);
            int index_receiverY = m_receiverTable.column_append("Northing", DataType.Double);
            int index_receiverElevation = m_receiverTable.column_append("Elevation", DataType.Double);
            int index_receiverKilled = m_receiverTable.column_append("Killed", DataType.Bool);

            // Points per line from the count and the ratio of line spacing to point spacing.
            double y_sqrS = (double)m_shotCount * (m_shotLineSpacing / m_shotSpacing);
            // Points per line are chosen so the grid comes out roughly square. With defaults, 1000
            // * 800/100 = 8000, whose root is 89.44, so there are 89 shots per line.
            double ySdouble = Math.sqrt(y_sqrS);
            m_shotsPerLine = (int)Math.sqrt(y_sqrS);
            
            // Receivers with defaults: 2000 * 8 = 16000, whose root is 126.49, so there are 126
            // receivers per line.
            double x_sqrR = (double)m_receiverCount * (m_receiverLineSpacing / m_receiverSpacing);
            double xRdouble = Math.sqrt(x_sqrR);
            m_receiversPerLine = (int)Math.sqrt(x_sqrR);

            // Divides by the unrounded root; with defaults ceil(1000/89.44) = 12 shot lines and
            // ceil(2000/126.49) = 16 receiver lines.
            m_shotLineCount = (int)Math.ceil((double)m_shotCount / ySdouble);
            m_receiverLineCount = (int)Math.ceil((double)m_receiverCount / xRdouble);

            // With defaults the shot grid spans 11*800 = 8800 by 88*100 = 8800, and the receiver
            // grid spans 125*100 = 12500 by 15*800 = 12000.
            m_shotSpanX = (double)(m_shotLineCount - 1) * m_shotLineSpacing;
            m_shotSpanY = (double)(m_shotsPerLine - 1) * m_shotSpacing;
            m_receiverSpanX = (double)(m_receiversPerLine - 1) * m_receiverSpacing;
            m_receiverSpanY = (double)(m_receiverLineCount - 1) * m_receiverLineSpacing;

            // The larger grid decides whether the midpoint has room; with defaults this gives
            // 12500 and 12000.
            double spanX = Math.max(m_shotSpanX, m_receiverSpanX);
            double spanY = Math.max(m_shotSpanY, m_receiverSpanY);

            // Shifts the midpoint only when half the span would put an origin at or below zero;
            // e.g. MidpointX 5000 with span 12500 becomes 11250, giving a receiver origin of 5000.
            if((spanX / 2.0) >= m_midpointX)
            {
                m_midpointX = m_midpointX + (spanX / 2.0); // Just in case the geometries require more space than the midpoint initially specifies.
            }
            if((spanY / 2.0) >= m_midpointY)
            {
                m_midpointY = m_midpointY + (spanY / 2.0); // Just in case the geometries require more space than the midpoint initially specifies.
            }
                        
            // With defaults the shot origin is (95600, 95600) and the receiver origin is (93750,
            // 94000).
            m_shotOriginX = m_midpointX - (m_shotSpanX / 2.0);
            m_shotOriginY = m_midpointY - (m_shotSpanY / 2.0);
            m_receiverOriginX = m_midpointX - (m_receiverSpanX / 2.0);
            m_receiverOriginY = m_midpointY - (m_receiverSpanY / 2.0);
            
            // Create the shot table.
            for(int shot = 0;shot < m_shotCount;shot ++)
            {
                int id = shot + 1000;
                int line = shot / m_shotsPerLine;
                int point = shot % m_shotsPerLine;
                int lineNumber = line + 100;
                int pointNumber = point + 100;
                // A shot line advances in easting and its points advance in northing, the reverse
                // of the receiver layout below.
                double easting = (line * m_shotLineSpacing) + m_shotOriginX;
                double northing = (point * m_shotSpacing) + m_shotOriginY;
                double elevation = 100.0;
                int ffid = shot + 1;

                int row = m_shotTable.row_increment();

                m_shotTable.putInt(row, index_shotID, id);
                m_shotTable.putInt(row, index_shotLine, lineNumber);
                m_shotTable.putInt(row, index_shotPoint, pointNumber);
                // PointIndex is always 1.
                m_shotTable.putInt(row, index_shotIndex, 1);
                m_shotTable.putDouble(row, index_shotX, easting);
                m_shotTable.putDouble(row, index_shotY, northing);
                m_shotTable.putDouble(row, index_shotElevation, elevation);
                m_shotTable.putInt(row, index_shotFFID, ffid);
                m_shotTable.putBool(row, index_shotKilled, false);
            }
            
            // Built only after all rows exist, so every shot ID resolves to its row.
            m_shotMap = m_shotTable.createMapID();

            // Now create the receiver table.
            for(int receiver = 0;receiver < m_receiverCount;receiver ++)
            {
                // Receiver IDs also start at 1000, overlapping the shot IDs; they are kept apart
                // only by using separate maps.
                int id = receiver + 1000;
                int line = receiver / m_receiversPerLine;
                int point = receiver % m_receiversPerLine;
                int lineNumber = line + 100;
                int pointNumber = point + 100;
                // Receiver points advance in easting and receiver lines advance in northing, so
                // receiver r sits at point r % perLine of line r / perLine.
                double easting = (point * m_receiverSpacing) + m_receiverOriginX;
                double northing = (line * m_receiverLineSpacing) + m_receiverOriginY;
                double elevation = 100.0;

                int row = m_receiverTable.row_increment();

                m_receiverTable.putInt(row, index_receiverID, id);
                m_receiverTable.putInt(row, index_receiverLine, lineNumber);
                m_receiverTable.putInt(row, index_receiverPoint, pointNumber);
                m_receiverTable.putInt(row, index_receiverIndex, 1);
                m_receiverTable.putDouble(row, index_receiverX, easting);
                m_receiverTable.putDouble(row, index_receiverY, northing);
                m_receiverTable.putDouble(row, index_receiverElevation, elevation);
                m_receiverTable.putBool(row, index_receiverKilled, false);
            }

            // Built after all rows exist; findReceivers returns IDs that must be keys in this map.
            m_receiverMap = m_receiverTable.createMapID();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Returns m_shotFold receiver IDs taken row by row from a window of receiver lines around the
     * shot. It rewrites the window fields, may permanently lower m_shotFold, and returns null
     * after reporting any exception.
     */
    public int[] findReceivers(int shotID)
    {
        try
        {
            // Calculate the trace spread and the line spread from the shot fold.
            double x_sqr = (double)m_shotFold * (m_receiverLineSpacing / m_receiverSpacing);
            // Window width with defaults: sqrt(500 * 8) = 63.2, so 63 points. The loop below fills
            // whole rows of this width, so it uses ceil(fold / width) lines (8 for defaults),
            // which can exceed m_traceLineSpread.
            m_traceSpread = (int)Math.sqrt(x_sqr);
            double y_sqr = (double)m_shotFold * (m_receiverSpacing / m_receiverLineSpacing);
            // Window height with defaults: sqrt(500 / 8) = 7.9, so 7 lines. This value only
            // positions the window; it does not limit the rows the loop fills.
            m_traceLineSpread = (int)Math.sqrt(y_sqr);

            int[] receiverList = new int[m_shotFold];

            // The shot's row, which gives its coordinates.
            int shotRow = m_shotMap.get(shotID);

            int index_shotX = m_shotTable.column_indexOfColumn("Easting");
            int index_shotY = m_shotTable.column_indexOfColumn("Northing");

            double x = m_shotTable.getDouble(shotRow, index_shotX);
            double y = m_shotTable.getDouble(shotRow, index_shotY);

            // The nearest receiver line comes from northing and the nearest point from easting,
            // truncated toward zero. For shot 0 with defaults, (95600 - 94000)/800 = 2 and (95600
            // - 93750)/100 = 18.
            int closestLine = (int)((y - m_receiverOriginY) / m_receiverLineSpacing);
            int closestPoint = (int)((x - m_receiverOriginX) / m_receiverSpacing);
                                    
            // Centres the window on that receiver; for shot 0 this gives lines -1 to 5 and points
            // -13 to 49 before clamping.
            int lowerBoundLine = closestLine - (m_traceLineSpread/2);
            int upperBoundLine = closestLine + (m_traceLineSpread/2);

            int lowerBoundPoint = closestPoint - (m_traceSpread/2); // Negative indexes are bad.
            int upperBoundPoint = closestPoint + (m_traceSpread/2);
            
            int backIndex = 0;
            
            // Keep the receiver window inside the receiver grid.
            if(upperBoundLine >= m_receiverLineCount)
            {
                lowerBoundLine = m_receiverLineCount - m_traceLineSpread - 1;
                upperBoundLine = m_receiverLineCount - 1;
            }
            
            if(upperBoundPoint >= m_receiversPerLine)
            {                
                lowerBoundPoint = m_receiversPerLine - m_traceSpread - 1;
                upperBoundPoint = m_receiversPerLine - 1;
            }
            
            // For shot 0 with defaults, both lower bounds become 0, so the window starts at
            // receiver 0.
            if(lowerBoundLine < 0)
            {
                lowerBoundLine = 0;
            }
            
            if(lowerBoundPoint < 0)
            {
                lowerBoundPoint = 0;
            }
            
            // A fold larger than the whole receiver set is reduced to it for this and all later
            // calls, and the window becomes the full grid starting at its first receiver.
            if(m_shotFold > m_receiverCount)
            {
                m_shotFold = m_receiverCount;
                receiverList = new int[m_shotFold];
                m_traceSpread = m_receiversPerLine;
                m_traceLineSpread = m_receiverLineCount;
                lowerBoundPoint = 0;
                lowerBoundLine = 0;
            }
            
            for(int rec = 0;rec < m_shotFold;rec ++)
            {
                int relLine = rec / m_traceSpread;
                int line = lowerBoundLine + relLine;
                int relPoint = rec % m_traceSpread;
                int point = lowerBoundPoint + relPoint;
                int receiver = point + (line * m_receiversPerLine);
                
                // Raised as an exception so the catch reports it and the method returns null
                // instead of a list with an invalid ID.
                if(receiver < 0)
                {
                    throw new Exception("Receiver number negative!  " + receiver);
                }
                
                // Rows that run past the last receiver are replaced by other receivers, and
                // backIndex counts how many replacements have been taken so far.
                if(receiver >= m_receiverCount)// We have receivers that exceed the specified number of receivers.
                {
                    // Do something different based on which side of the square fired.
                    if(lowerBoundLine > 0)
                    {
                        int line2 = lowerBoundLine - 1;
                        int point2 = lowerBoundPoint + backIndex;
                        int receiver2 = point2 + (line2 * m_receiversPerLine);
                        int receiverID2 = receiver2 + 1000;
                        receiverList[rec] = receiverID2;
                        backIndex ++;
                    }
                    else
                    {
                        if(lowerBoundPoint > 0)
                        {
                            int line2 = lowerBoundLine + backIndex;
                            int point2 = lowerBoundPoint - 1;
                            
                            if(line2 < m_receiverLineCount)
                            {
                                int receiver2 = point2 + (line2 * m_receiversPerLine);
                                int receiverID2 = receiver2 + 1000;
                                receiverList[rec] = receiverID2;
                                backIndex ++;
                            }
                            else // Leading corner reached the upper-left-hand corner.  Turn the corner.
                            {
                                int line3 = (lowerBoundLine + backIndex) - m_receiverLineCount;
                                int point3 = upperBoundPoint + 1;
                                int receiver3 = point3 + (line3 * m_receiversPerLine);
                                int receiverID3 = receiver3 + 1000;
                                receiverList[rec] = receiverID3;
                                backIndex ++;
                            }
                        }
                        else
                        {
                            int line3 = lowerBoundLine + backIndex;
                            int point3 = upperBoundPoint + 1;
                            int receiver3 = point3 + (line3 * m_receiversPerLine);
                            int receiverID3 = receiver3 + 1000;
                            receiverList[rec] = receiverID3;
                            backIndex ++;
                        }                
                    }
                }
                else
                {
                    // In-grid receivers map to ID = receiver + 1000, matching the IDs written by
                    // createGeometry.
                    int receiverID = receiver + 1000;
                    receiverList[rec] = receiverID;
                }
            }
            
            return(receiverList);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            // Callers receive null; createEnsemble's and createBinaryPicks' loops then throw and
            // handle the failure in their own catch blocks.
            return(null);
        }
    }
    
    /**
     * For each shot row and each receiver in its window, writes a 12-byte record (shot ID,
     * receiver ID, pick as float) in the buffer's byte order. Each record is flipped and written
     * at once, so bb must be empty on entry and have room for 12 bytes.
     */
    public void createBinaryPicks(ByteBuffer bb, FileChannel channel) throws Exception
    {
        try
        {
            // Running counts for the console output: picks above 1200, picks since the last
            // progress line, and the total already printed.
            long largepickcount = 0;
            long pickcount = 0;
            long printedpickcount = 0;

            for(int shot = 0;shot < m_shotTable.row_count();shot ++)
            {
                // The column indices do not change between iterations; they are looked up again
                // for each shot.
                int indexShotID = m_shotTable.column_indexOfColumn("ShotID");
                int indexShotX = m_shotTable.column_indexOfColumn("Easting");
                int indexShotY = m_shotTable.column_indexOfColumn("Northing");
            
                int indexReceiverX = m_receiverTable.column_indexOfColumn("Easting");
                int indexReceiverY = m_receiverTable.column_indexOfColumn("Northing");
            
                int shotID = m_shotTable.getInt(shot, indexShotID);

                double shotX = m_shotTable.getDouble(shot, indexShotX);
                double shotY = m_shotTable.getDouble(shot, indexShotY);

                // Recomputes the window, so a fold reduction made by an earlier call also applies
                // here.
                int[] receiverList = findReceivers(shotID);

                for(int rec : receiverList)
                {
                    int receiverIndex = m_receiverMap.get(rec);

                    double receiverX = m_receiverTable.getDouble(receiverIndex, indexReceiverX);
                    double receiverY = m_receiverTable.getDouble(receiverIndex, indexReceiverY);

                    // Offset is the straight-line shot-receiver distance, computed here because
                    // there are no trace headers to read it from.
                    double offset = Math.sqrt(((shotX - receiverX) * (shotX - receiverX))
                             + ((shotY - receiverY) * (shotY - receiverY)));
            
                    // First break pick
                    double t0 = ((1000.0 * offset) / (m_v0));
                    // Second break pick
                    double dt1 = (1000.0 * m_h0 * Math.sqrt((m_v1*m_v1) - (m_v0*m_v0)))
                            / (m_v1 * m_v0);
    
                    // Head wave along layer 1, identical to createEnsemble's formula; both copies
                    // must stay in step.
                    double t1 = (2.0 * dt1) + ((1000.0 * offset) / (m_v1));

                    // Third break pick
                    double dt2 = ((1000.0 * m_h0 * Math.sqrt((m_v2*m_v2) - (m_v0*m_v0)))
                            / (m_v2 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v2*m_v2) - (m_v1*m_v1)))
                            / (m_v2 * m_v1));
                    // Head wave along layer 2, identical to createEnsemble's formula.
                    double t2 = (2.0 * dt2) + ((1000.0 * offset) / (m_v2));

                    // Fourth break pick
                    double dt3 = ((1000.0 * m_h0 * Math.sqrt((m_v3*m_v3) - (m_v0*m_v0)))
                            / (m_v3 * m_v0))
                            + ((1000.0 * m_h1 * Math.sqrt((m_v3*m_v3) - (m_v1*m_v1)))
                            / (m_v3 * m_v1))
                            + ((1000.0 * m_h2 * Math.sqrt((m_v3*m_v3) - (m_v2*m_v2)))
                            / (m_v3 * m_v2));
                    // Half-space head wave, identical to createEnsemble's formula.
                    double t3 = (2.0 * dt3) + ((1000.0 * offset) / (m_v3));

                    double minTime01 = Math.min(t0, t1);
                    double minTime23 = Math.min(t2, t3);
                    double pickTime = Math.min(minTime01, minTime23); // Min of the 4 calculated times.
                    
                    // A receiver at the shot location has a direct time of 0, so it gets no
                    // record. A NaN pick also fails this test and is skipped.
                    if(pickTime > 0.0)
                    {
                        bb.putInt(shotID);
                        bb.putInt(rec);
                        bb.putFloat((float)pickTime);

                        if(pickTime > 1200.0)
                        {
                            largepickcount ++;
                        }

                        pickcount ++;
                        // Prints each time the count passes 5,000,000; the 5,000,001st pick prints
                        // 5000000 and leaves the count at 1.
                        if(pickcount > 5000000)
                        {
                            printedpickcount += 5000000;
                            System.out.println("Writing picks: " + printedpickcount);
                            pickcount -= 5000000;
                        }

                        // Flip exposes just this record, and clear resets the buffer for the next
                        // one.
                        bb.flip();
                        channel.write(bb);
                        bb.clear();                    
                    }
                }
            }
            System.out.println("Number of picks > 1200s: " + largepickcount);
        }
        catch(Exception ex)
        {
            // Rethrows instead of reporting, so the caller sees any failure from the table, map or
            // channel calls.
            throw ex;
        }
    }
    
    /**
     * Stores the layer model that every arrival-time formula reads. If this is never called, all
     * velocities stay at 0 and the times are not finite.
     */
    public void setVelocityModel(ParameterTree paramTree)
    {
        try
        {
            m_h0 = paramTree.double_get("H0", H0);
            m_h1 = paramTree.double_get("H1", H1); 
            m_h2 = paramTree.double_get("H2", H2);
            m_v0 = paramTree.double_get("V0", V0); // Velocities in each layer.
            m_v1 = paramTree.double_get("V1", V1);
            m_v2 = paramTree.double_get("V2", V2);
            m_v3 = paramTree.double_get("V3", V3);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public int shotCount()
    {
        // Set by createGeometry; 0 before it runs.
        return(m_shotCount);
    }
    
    public Table_Abstract getShotTable()
    {
        // Returns the live table object, so caller edits affect later findReceivers,
        // createEnsemble and createBinaryPicks calls.
        return(m_shotTable);
    }
    
    public Table_Abstract getReceiverTable()
    {
        // Returns the live receiver table; changes to its rows would not update the ID map built
        // from it.
        return(m_receiverTable);
    }
}
