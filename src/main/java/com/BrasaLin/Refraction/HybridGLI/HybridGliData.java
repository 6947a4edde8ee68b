/*
 * Keeps one hybrid refraction model: named 3D grids cached in memory and stored as ".grid" files
 * in a model directory, a parameter tree, a branch assignment, and shot and receiver tables read
 * from the model's own database. setModelName must run first, because it sets every path; it
 * either loads grids, parameters, branch assignment and tables from an existing directory or
 * creates the directory, saves V0 and calls reset to build a fresh grid geometry. getGrid fills
 * the shared grid map on demand, and computeDelayTime, applyShifts, computeElevationChange and the
 * range table all read from that map. applyShifts calls computeDelayTime for each branch-1 trace
 * and fills the other traces from their nearest valid neighbours. Listeners hear GridAdded when a
 * grid enters the map and ModelRangeTableModified when the range table is rebuilt.
 */
package com.BrasaLin.Refraction.HybridGLI;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.util.ArrayList;
import java.util.HashMap;

public class HybridGliData
{
    /**
     * Geometry template (inline angle, bin size, range) that getGrid copies into every new empty
     * grid; reset builds and saves it, and setModelName reads it back from grid.xml.
     */
    protected Grid3D_Conversion m_grid;

    /**
     * Set to true whenever getGrid adds a grid or setModelName switches model.
     */
    protected boolean m_gridHashDirty = true;
    /**
     * Cache of grids keyed by name; the key also forms the file name <m_fullPath>/<name>.grid used
     * by getGrid and saveGrids, and key presence is what applyShifts and computeDelayTime test
     * before working.
     */
    protected HashMap<String, Grid3D> m_gridHash = new HashMap<>();
    protected String m_gridFileName;
    /**
     * Directory of the current model, built in setModelName from the project's hybrid projects
     * path plus the model name.
     */
    protected String m_fullPath;
    protected String m_name;

    protected ParameterTree m_params = new ParameterTree();
    /**
     * Empty until setModelName points it at params.xml in the model directory.
     */
    protected String m_paramFileName;
    /**
     * Grid names used both as map keys and as ".grid" file names, so renaming one breaks loading
     * of existing models.
     */
    public  static final String SurfaceElevation = "SurfaceElevation";
    public  static final String WeatheringVelocity = "WeatheringVelocity";
    public  static final String WeatheringThickness = "WeatheringThickness";
    public  static final String FirstRefractorElevation = "FirstRefractorElevation";
    public  static final String FirstRefractorElevationChange = "FirstRefractorElevationChange";
    public  static final String FirstRefractorVelocity = "FirstRefractorVelocity";
    public  static final String FirstRefractorThickness = "FirstRefractorThickness";
    public  static final String SecondRefractorElevation = "SecondRefractorElevation";
    public  static final String SecondRefractorVelocity = "SecondRefractorVelocity";
    /**
     * Parameter key under which setModelName stores the starting weathering velocity of a new
     * model.
     */
    public  static final String V0 = "V0";

    /**
     * Returns the live tree; edits reach disk only when saveParameters runs.
     */
    public ParameterTree parameters()
    {
        return m_params;
    }

    /**
     * Writes to the file set by setModelName; any failure is logged to ExceptionMonitor and not
     * passed to the caller.
     */
    public void saveParameters()
    {
        try
        {
            m_params.save(m_paramFileName);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * One row per cached grid with its minimum and maximum, rebuilt by reloadModelRangeTable.
     */
    protected Table_Abstract m_modelRangeTable = new Table_Memory();
    public static final String ModelRangeTableModified = "ModelRangeTableModified";

    public Table_Abstract getModelRangeTable()
    {
        return m_modelRangeTable;
    }

    /**
     * Clears the rows, then adds rows for six grids in a fixed order, skipping any not already in
     * m_gridHash, and tells listeners the table changed.
     */
    public void reloadModelRangeTable()
    {
        try
        {
            m_modelRangeTable.row_clear(false);
            
            tryToAddToRangeTable(SurfaceElevation);
            tryToAddToRangeTable(FirstRefractorElevation);
            tryToAddToRangeTable(WeatheringThickness);
            tryToAddToRangeTable(FirstRefractorElevationChange);
            tryToAddToRangeTable(WeatheringVelocity);
            tryToAddToRangeTable(FirstRefractorVelocity);

            m_listener.broadcast(this, ModelRangeTableModified);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Adds one Name/Minimum/Maximum row for the named grid when it is cached; the column indices
     * are taken from column_append before the cache check, so they are requested even when no row
     * is added.
     */
    protected void tryToAddToRangeTable(String colName)
    {
        try
        {
            int indexName = m_modelRangeTable.column_append("Name", DataType.Text);
            int indexMin = m_modelRangeTable.column_append("Minimum", DataType.Double);
            int indexMax = m_modelRangeTable.column_append("Maximum", DataType.Double);

            // Only grids already in the cache are listed; nothing is read from disk here.
            if (!m_gridHash.containsKey(colName))
                return;

            Grid3D grid = m_gridHash.get(colName);
            Range_Double range = new Range_Double();
            grid.getRange(range);

            // row_increment yields the index of the new row that the three puts below fill.
            int row = m_modelRangeTable.row_increment();
            m_modelRangeTable.putString(row, indexName, colName);
            m_modelRangeTable.putDouble(row, indexMin, range.rangeMin());
            m_modelRangeTable.putDouble(row, indexMax, range.rangeMax());
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Opened by setModelName on database.db in the model directory; reset drops tables through it.
     */
    protected IDatabaseConnection m_databaseConnection;
    /**
     * Null until reloadTable finds a "Shot" table; addHeaders and applyShifts test for null before
     * using it.
     */
    protected Table_Abstract m_shotTable;

    public IDatabaseConnection databaseConnection()
    {
        return m_databaseConnection;
    }

    /**
     * Maps a shot ID to its row in m_shotTable, built by getHash.
     */
    protected HashMap_Integer m_shotHash = new HashMap_Integer();
    protected Table_Abstract m_recTable;
    /**
     * Maps a receiver ID to its row in m_recTable, built by getHash.
     */
    protected HashMap_Integer m_recHash = new HashMap_Integer();

    public HashMap_Integer shotHash()
    {
        return m_shotHash;
    }

    public Table_Abstract shotTable()
    {
        return m_shotTable;
    }

    public HashMap_Integer recHash()
    {
        return m_recHash;
    }

    public Table_Abstract recTable()
    {
        return m_recTable;
    }

    /**
     * Sets both tables to null first, so a missing connection or a missing table leaves null
     * rather than stale data; each query is capped at Pecos.MaxQueryRowCount rows.
     */
    public void reloadTable()
    {
        try
        {
            m_shotTable = null;
            m_recTable = null;

            if (m_databaseConnection == null)
                return;

            if (m_databaseConnection.tableExists("Shot"))
            {
                m_shotTable = m_databaseConnection.
                    extractTableDataUsingQuery("Shot", "SELECT * FROM SHOT", Pecos.MaxQueryRowCount);
                m_shotHash = getHash(m_shotTable);
            }

            if (m_databaseConnection.tableExists("Receiver"))
            {
                m_recTable = m_databaseConnection.
                    extractTableDataUsingQuery("Receiver", "SELECT * FROM RECEIVER", Pecos.MaxQueryRowCount);
                m_recHash = getHash(m_recTable);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Builds an ID-to-row map from the table's "ID" column, for example IDs 101 and 102 in rows 0
     * and 1 give 101 -> 0 and 102 -> 1; returns null after logging if the table cannot be read.
     */
    protected HashMap_Integer getHash(Table_Abstract table)
    {
        try
        {
            HashMap_Integer hash = new HashMap_Integer();
            int indexID = table.column_indexOfColumn("ID");

            for(int n=0;n<table.row_count();n++)
            {
                int id = table.getInt(n, indexID);
                hash.put(id, n);
            }

            return hash;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Read from branch.xml by setModelName and emptied each time a model is selected; applyShifts
     * needs branch 1 to exist.
     */
    protected BranchAssignment m_branchAssignment = new BranchAssignment();
    /**
     * Empty until setModelName points it at branch.xml.
     */
    protected String m_branchAssignmentFileName = "";

    public BranchAssignment branchAssignment()
    {
        return m_branchAssignment;
    }

    public String branchAssignmentFileName()
    {
        return m_branchAssignmentFileName;
    }

    /**
     * Notified with GridAdded from getGrid and ModelRangeTableModified from reloadModelRangeTable.
     */
    protected GenericObjectListener m_listener = new GenericObjectListener();
    public GenericObjectListener listener() { return m_listener; }

    public static final String GridAdded = "GridAdded";

    /**
     * Leaves all file names empty; a model is only usable after setModelName.
     */
    public HybridGliData()
    {
        m_grid = new Grid3D_Conversion();
        m_gridFileName = "";

        m_paramFileName = "";
    }

    /**
     * Set by setModelName to database.db inside the model directory.
     */
    protected String m_databaseFileName;

    /**
     * Rebuilds the model from scratch: new grid geometry from the project survey, all ".grid"
     * files deleted, Shot and Receiver tables dropped and the range table rebuilt empty.
     */
    public void reset()
    {
        try
        {
            m_shotTable = null;
            m_recTable = null;

            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // The inline angle comes from the project's shot and receiver tables, so the grid is
            // turned to fit the survey area.
            double bestAngle = Tools_RefractionStaticsProject.findMinimumSurveyAreaAngle
                ( project.shotTable(), project.receiverTable());
            
            double gridSize = 50;
            // Bins are 50 in feet projects and 50 / 4 = 12.5 otherwise.
            if (!project.units_feet()) gridSize /= 4;
            
            m_grid.setInlineAngle(bestAngle);
            m_grid.setBinSize(gridSize, gridSize);

            // gridRange3D sets the extent of m_grid; the second argument is twice the bin size,
            // for example 100 with 50 bins.
            Tools_RefractionStaticsProject.gridRange3D(m_grid, 2 * gridSize);
            m_grid.save(m_gridFileName);

            // The cache is emptied before the files go, so later getGrid calls build empty grids
            // on the new geometry instead of reusing old data.
            m_gridHash.clear();
            ArrayList<String> files = 
                Tools_FileSystem.files(m_fullPath, true);
            for(String s:files)
            {
                if (s.endsWith(".grid"))
                    Tools_FileSystem.deleteFile(s);
            }

            // Uses the connection opened by setModelName; the table fields were already set to
            // null above, so addHeaders will skip until reloadTable runs again.
            m_databaseConnection.dropTable("Shot");
            m_databaseConnection.dropTable("Receiver");

            // With the cache now empty the rebuilt table has no rows, and listeners still hear
            // about the change.
            reloadModelRangeTable();

            // Requests garbage collection after the old grids and tables are dropped; the JVM may
            // ignore the request.
            System.gc();
            System.gc();
            System.gc();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copies every non-ID column of the receiver and shot tables into trace headers named
     * "Hybrid_<column>" as doubles, matching rows by each trace's ReceiverID or ShotID; it does
     * nothing unless the connection and both tables are loaded.
     */
    public void addHeaders(Ensemble ensemble)
    {
        try
        {
            if (m_databaseConnection == null)
                return;

            if (m_shotTable == null)
                return;

            if (m_recTable == null)
                return;

            int headerIndexShotID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
            int headerIndexRecID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");

        // receivers

            for(int c=0; c<m_recTable.column_count(); c++)
            {
                String colName = m_recTable.column_name(c);

                // The ID column is skipped in any letter case because it only serves to match rows
                // to traces.
                boolean isID = colName.equalsIgnoreCase("ID");

                if (!isID)
                {
                    colName = "Hybrid_" + colName;

                    // A receiver column "Static", for example, becomes header "Hybrid_Static" in
                    // the Receiver group.
                    int index = ensemble.dictionary().
                                addEntry("Receiver", colName, DataType.Double);

                    for(int t=0; t<ensemble.traceCount(); t++)
                    {
                        EnsembleTrace trace = ensemble.trace(t);
                        int id = trace.header().getInt(headerIndexRecID);

                        // The hash turns the trace's receiver ID into the table row holding its
                        // values.
                        if (m_recHash.containsKey(id))
                        {
                            int row = m_recHash.get(id);
                            double v = m_recTable.getDouble(row, c);
                            trace.header().putDouble(index, v);
                        }
                        else
                        {
                            // Traces whose receiver is not in the table get -9999 so they can be
                            // told apart from real values.
                            trace.header().putDouble(index, -9999);
                        }
                    }
                }
            }

        // shots

            for(int c=0; c<m_shotTable.column_count(); c++)
            {
                String colName = m_shotTable.column_name(c);

                boolean isID = colName.equalsIgnoreCase("ID");

                    if (!isID)
                    {
                        colName = "Hybrid_" + colName;

                        int index = ensemble.dictionary().
                                    addEntry("Shot", colName, DataType.Double);

                        for(int t=0; t<ensemble.traceCount(); t++)
                        {
                            EnsembleTrace trace = ensemble.trace(t);
                            int id = trace.header().getInt(headerIndexShotID);

                            // Same lookup as for receivers, keyed on the trace's ShotID header.
                            if (m_shotHash.containsKey(id))
                            {
                                int row = m_shotHash.get(id);
                                double v = m_shotTable.getDouble(row, c);
                                trace.header().putDouble(index, v);
                            }
                            else
                            {
                                trace.header().putDouble(index, -9999);
                            }
                        }
                    }
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Outputs of the last computeDelayTime call, public so that applyShifts can copy them into
     * headers right after each call; another call in between would overwrite them.
     */
    public double HitRadius;
    public double HitElevation;

    /**
     * Same as the six-argument form with the water-bottom correction turned on; errors are logged
     * and rethrown.
     */
    public void applyShifts(Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole,
            boolean applyResiduals) throws Exception
    {
        try
        {
            applyShifts(ensemble, bDelayTime, bTravelTime, bApplyUphole, applyResiduals, true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Moves each trace's first-sample time: branch-1 traces get residual, water-bottom, uphole,
     * travel-time and delay-time shifts computed here, and the other traces copy or interpolate
     * the values kept on the nearest branch-1 traces. Residuals, travel time and delay time are
     * subtracted, while uphole and water-bottom corrections are added.
     */
    public void applyShifts(Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole,
            boolean applyResiduals, boolean applyWaterBottom) throws Exception
    {
        try
        {
            // Without weathering velocity, refractor elevation and refractor velocity grids
            // cached, no trace is touched.
            if (!m_gridHash.containsKey(WeatheringVelocity) ||
                !m_gridHash.containsKey(FirstRefractorElevation) ||
                !m_gridHash.containsKey(FirstRefractorVelocity))
                return;

            // All three are known to be cached, so getGrid only returns them; only the refractor
            // velocity grid is needed here.
            getGrid(WeatheringVelocity);
            getGrid(FirstRefractorElevation);
            Grid3D RefractorVelocityGrid = getGrid(FirstRefractorVelocity);

            // Residuals need both tables, so a missing one turns them off for the whole ensemble.
            applyResiduals = applyResiduals && (m_shotTable != null) && (m_recTable != null);

            // -9999 stays in place when residuals are off and the column indices are never read.
            int colShotError = -9999;
            int colRecError = -9999;

            if (applyResiduals)
            {
                colShotError = m_shotTable.column_indexOfColumn("Residual");
                colRecError = m_recTable.column_indexOfColumn("Residual");
            }

            // With no branch above zero assigned, the method returns before any correction is
            // computed.
            int maxBranch = m_branchAssignment.maxBranch();

            if (maxBranch < 1)
                return;

            int headerIndex_Corr = -9999;
            if (bApplyUphole)
            {
                // compute fills the Shot header "UpholeCorrection" that each valid trace reads
                // below.
                UpholeCorrection.singleton().compute(ensemble);
                headerIndex_Corr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");
            }

            int headerIndex_WB = -9999;
            if (applyWaterBottom)
            {
                // compute fills the Trace header "WaterBottomCorrection" that each valid trace
                // reads below.
                WaterBottomCorrection.singleton().compute(ensemble);
                headerIndex_WB = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");
            }

            if (!m_branchAssignment.hasBranch(1))
                return;

            // Fills the Offset and Azimuth headers read in the loop below.
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);

            // The per-trace branch value here decides which traces are valid: only branch 1 gets
            // computed shifts.
            int headerIndex_BranchUser = ensemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");  
            int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            int headerIndex_Azimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");
            
            int headerIndex_ShotID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
            int headerIndex_ShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int headerIndex_ShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int headerIndex_ShotZ = ensemble.dictionary().getEntryIndex("Shot", "Elevation");

            int headerIndex_RecID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
            int headerIndex_RecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int headerIndex_RecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            int headerIndex_RecZ = ensemble.dictionary().getEntryIndex("Receiver", "Elevation");

            // Diagnostic headers that receive each end's delay time, hit radius and hit elevation
            // from computeDelayTime.
            int headerIndex_ShotDT = ensemble.dictionary().addEntry("Trace", "Hybrid_ShotDT", DataType.Double);
            int headerIndex_RecDT = ensemble.dictionary().addEntry("Trace", "Hybrid_RecDT", DataType.Double);
            int headerIndex_ShotR = ensemble.dictionary().addEntry("Trace", "Hybrid_ShotR", DataType.Double);
            int headerIndex_RecR = ensemble.dictionary().addEntry("Trace", "Hybrid_RecR", DataType.Double);
            int headerIndex_ShotHitZ = ensemble.dictionary().addEntry("Trace", "Hybrid_ShotZ", DataType.Double);
            int headerIndex_RecHitZ = ensemble.dictionary().addEntry("Trace", "Hybrid_RecZ", DataType.Double);

            // Starting values chosen so that firstValid > lastValid when no trace has branch 1,
            // which triggers the early return after the loop.
            int firstValid = Integer.MAX_VALUE;
            int lastValid = 0;

            for(int n=0; n<ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                // Cleared on every trace so that only traces finished in this call count as
                // neighbours in the fill passes.
                trace.ShiftsOK = false;

                Column_Abstract header = trace.header();
                int branch = header.getInt(headerIndex_BranchUser);
                float off = header.getFloat(headerIndex_Offset);
                float azimuth = header.getFloat(headerIndex_Azimuth);

                int shotID = header.getInt(headerIndex_ShotID);
                int recID = header.getInt(headerIndex_RecID);

                double sx = header.getDouble(headerIndex_ShotX);
                double sy = header.getDouble(headerIndex_ShotY);
                double sz = header.getDouble(headerIndex_ShotZ);

                double rx = header.getDouble(headerIndex_RecX);
                double ry = header.getDouble(headerIndex_RecY);
                double rz = header.getDouble(headerIndex_RecZ);
    
                if (branch == 1)
                {
                    trace.ShiftsOK = true;

                    // Traces are visited in ascending order, so lastValid ends as the highest
                    // valid index.
                    firstValid = Math.min(n, firstValid);
                    lastValid = n;

                    if (applyResiduals)
                    {
                        // A shot or receiver missing from its hash simply gets no residual shift.
                        if (m_shotHash.containsKey(shotID))
                        {
                            int row = m_shotHash.get(shotID);
                            float shotResid = m_shotTable.getFloat(row, colShotError);
                            trace.data().addShiftToFirstSampleCoord(-shotResid);
                        }

                        if (m_recHash.containsKey(recID))
                        {
                            int row = m_recHash.get(recID);
                            float recResid = m_recTable.getFloat(row, colRecError);
                            trace.data().addShiftToFirstSampleCoord(-recResid);
                        }
                    }

                    if (applyWaterBottom)
                    {
                        float corr = header.getFloat(headerIndex_WB);
                        trace.data().addShiftToFirstSampleCoord(corr);
                    }

                    if (bApplyUphole)
                    {
                        float corr = header.getFloat(headerIndex_Corr);
                        // Kept on the trace so that traces without branch 1 can copy or
                        // interpolate it later.
                        trace.ShiftUpholeCorrection = corr;
                        trace.data().addShiftToFirstSampleCoord(corr);
                    }

                    if (bTravelTime)
                    {
                        double vs = RefractorVelocityGrid.getNearestValue(sx, sy, true);
                        double vr = RefractorVelocityGrid.getNearestValue(rx, ry, true);
                        // The velocity is the mean of the nearest refractor velocities at shot and
                        // receiver, for example 2800 and 3200 give 3000, so an offset of 1500
                        // gives tt = 1000 * 1500 / 3000 = 500.
                        double v = 0.5 * (vs + vr);

                        double tt = 1000.0 * off / v;

                        trace.ShiftTT = (float) tt;
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftTT);
                        // Stores the velocity used for the time so that traces without a
                        // valid branch can rebuild a time at their own offset. For example, an
                        // offset of 1000 and v of 2000 give tt = 500 and ShiftVel = 2000.
                        trace.ShiftVel = (float) v;
                    }

                    if (bDelayTime)
                    {
                        // Each call overwrites HitRadius and HitElevation, so they are stored
                        // before the next call.
                        float shotDT = (float) computeDelayTime(sx, sy, sz, azimuth);                
                        trace.header().putDouble(headerIndex_ShotDT, shotDT);
                        trace.header().putDouble(headerIndex_ShotR, HitRadius);
                        trace.header().putDouble(headerIndex_ShotHitZ, HitElevation);

                        // The receiver search runs along the opposite direction, azimuth + π.
                        float recDT = (float) computeDelayTime(rx, ry, rz, azimuth + Math.PI);
                        trace.header().putDouble(headerIndex_RecDT, recDT);
                        trace.header().putDouble(headerIndex_RecR, HitRadius);
                        trace.header().putDouble(headerIndex_RecHitZ, HitElevation);

                        // The total kept on the trace is what neighbours copy or interpolate in
                        // the fill passes.
                        trace.ShiftDT = shotDT + recDT;                
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftDT);
                    }
                }
            }

            // No branch-1 trace was found, so no reference values exist for the fill passes.
            if (firstValid > lastValid)
                return;

            // Traces before the first valid one take its uphole and delay time unchanged, plus a
            // travel time at their own offset using its velocity; residual and water-bottom shifts
            // are not applied to them.
            EnsembleTrace vt = ensemble.trace(firstValid);

            for(int n=0; n<firstValid; n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                if (bApplyUphole)
                {
                    trace.data().addShiftToFirstSampleCoord(vt.ShiftUpholeCorrection);
                }
                
                if (bTravelTime)
                {
                    float off = trace.header().getFloat(headerIndex_Offset);
                    // For example an offset of 600 with a stored velocity of 3000 gives tt = 200.
                    float tt = 1000 * off / vt.ShiftVel;

                    trace.data().addShiftToFirstSampleCoord(-tt);
                }

                if (bDelayTime)
                {
                    trace.data().addShiftToFirstSampleCoord(-vt.ShiftDT);
                }
            }

            // Traces after the last valid one are handled the same way using the last valid trace.
            vt = ensemble.trace(lastValid);

            for(int n=lastValid + 1; n<ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                if (bApplyUphole)
                {
                    trace.data().addShiftToFirstSampleCoord(vt.ShiftUpholeCorrection);
                }
                
                if (bTravelTime)
                {
                    float off = trace.header().getFloat(headerIndex_Offset);
                    float tt = 1000 * off / vt.ShiftVel;

                    trace.data().addShiftToFirstSampleCoord(-tt);
                }

                if (bDelayTime)
                {
                    trace.data().addShiftToFirstSampleCoord(-vt.ShiftDT);
                }
            }

            // Each invalid trace between firstValid and lastValid searches outward for the nearest
            // valid trace on each side; both searches stop at the latest at firstValid or
            // lastValid, which are always valid.
            for(int n=firstValid + 1; n<lastValid; n++)
            {
                EnsembleTrace trace = ensemble.trace(n);

                if (!trace.ShiftsOK)
                {
                    int lowerIndex = n-1;
                    EnsembleTrace vt1 = ensemble.trace(lowerIndex);

                    while(!vt1.ShiftsOK)
                    {
                        lowerIndex--;
                        vt1 = ensemble.trace(lowerIndex);
                    }

                    int upperIndex = n+1;
                    EnsembleTrace vt2 = ensemble.trace(upperIndex);

                    while(!vt2.ShiftsOK)
                    {
                        upperIndex++;
                        vt2 = ensemble.trace(upperIndex);
                    }

                    // Linear weights by trace index, for example lower 4, upper 8 and n = 5 give
                    // w2 = 1 / 4 = 0.25 and w1 = 0.75; the cast keeps the division from being
                    // integer division.
                    float w2 = (float) (n - lowerIndex) / (upperIndex - lowerIndex);
                    float w1 = 1 - w2;

                    if (bTravelTime)
                    {
                        float vel1 = vt1.ShiftVel;
                        float vel2 = vt2.ShiftVel;
                        // Velocity is interpolated first and the travel time is then taken at this
                        // trace's own offset, not interpolated directly.
                        float vel = w1 * vel1 + w2 * vel2;

                        float off = trace.header().getFloat(headerIndex_Offset);
                        float tt = 1000 * off / vel;
        
                        trace.data().addShiftToFirstSampleCoord(-tt);
                    }

                    if (bApplyUphole)
                    {
                        float dt = w1 * vt1.ShiftUpholeCorrection + w2 * vt2.ShiftUpholeCorrection;
                        trace.data().addShiftToFirstSampleCoord(dt);
                    }

                    if (bDelayTime)
                    {
                        float dt = w1 * vt1.ShiftDT + w2 * vt2.ShiftDT;
                        trace.data().addShiftToFirstSampleCoord(-dt);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Fills the FirstRefractorElevationChange grid, created through getGrid if not cached, as
     * refractor elevation minus a surface elevation interpolated from the project shot table, or
     * with zeros when that column is missing; the result stays in memory until saveGrids.
     */
    public void computeElevationChange()
    {
        try
        {
            if (!m_gridHash.containsKey(FirstRefractorElevation))
                return;

            Grid3D RefractorElevationGrid = getGrid(FirstRefractorElevation);

            Grid3D RefractorElevationChangeGrid = getGrid(FirstRefractorElevationChange);

            // Empty grid on the current geometry that interpolateGrid fills with surface
            // elevations.
            Grid3D dtElevGrid = new Grid3D(m_grid);
            float[][] g3 = RefractorElevationChangeGrid.data();

            String colName = Pecos.getColNameElev(1);
            if (RefractionStaticsProject.singleton().shotTable().column_exists(colName))
            {
                Tools_RefractionStaticsProject.interpolateGrid(dtElevGrid, Pecos.getColNameElev(1));

                float[][] g1 = dtElevGrid.data();
                float[][] g2 = RefractorElevationGrid.data();

                for(int x=0;x<dtElevGrid.numInline();x++)
                {
                    for(int y=0;y<dtElevGrid.numCrossline();y++)
                    {
                        // For example a refractor at 120 under a surface of 150 gives -30.
                        g3[x][y] = g2[x][y] - g1[x][y];
                    }
                }
            }
            else
            {
                for(int x=0;x<g3.length;x++)
                {
                    for(int y=0;y<g3[0].length;y++)
                    {
                        g3[x][y] = 0;
                    }
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Walks away from the surface point along the azimuth in steps and keeps the hit radius with
     * the smallest total time; the offset / refractorVel term is the same at every step, so this
     * equals picking the smallest delay time. Returns that delay times 1000 and leaves the chosen
     * radius in HitRadius, or 0 when a grid is missing or an error occurs.
     */
    public double computeDelayTime(double surfaceX, double surfaceY, double surfaceZ, double azimuth)
    {
        try
        {
            if (!m_gridHash.containsKey(WeatheringVelocity) ||
                !m_gridHash.containsKey(FirstRefractorElevation) ||
                !m_gridHash.containsKey(FirstRefractorVelocity))
                return 0;

            Grid3D WeatheringVelocityGrid = getGrid(WeatheringVelocity);
            Grid3D RefractorElevationGrid = getGrid(FirstRefractorElevation);
            Grid3D RefractorVelocityGrid = getGrid(FirstRefractorVelocity);

            float refractorVel = RefractorVelocityGrid.getNearestValue(surfaceX, surfaceY);
            float surfaceV0 = WeatheringVelocityGrid.getNearestValue(surfaceX, surfaceY);

            double sin = Math.sin(azimuth);
            double cos = Math.cos(azimuth);

            // The step starts at a quarter of the inline bin, for example 12.5 for a bin of 50.
            double delta = 0.25 * RefractorVelocityGrid.inlineBinSize();

            double offset = 20000;
            HitRadius = 0;

            double refractorX = surfaceX + HitRadius * cos;
            double refractorY = surfaceY + HitRadius * sin;
            float refractorV0 = WeatheringVelocityGrid.getNearestValue(refractorX, refractorY);
                
            float averageV0 = 0.5f * (refractorV0 + surfaceV0);
            HitElevation = RefractorElevationGrid.getNearestValue(refractorX, refractorY, true);
            float thickness = (float) surfaceZ - (float) HitElevation;
            // Thickness is held to at least 5, which keeps the step and the search length above
            // zero.
            thickness = Math.max(thickness, 5);
            // The step is also capped at a tenth of the thickness: surface 100 over a refractor at
            // 70 gives thickness 30, step min(12.5, 3) = 3 and a search out to 90, so about 30
            // steps.
            delta = Math.min(delta, 0.1 * thickness);

            double maxHitRadius = 3.0 * thickness;

            double R = Math.sqrt(HitRadius * HitRadius + thickness * thickness);
            // Slant path through the weathering at the average weathering velocity, minus the
            // refractor path it replaces; at radius 0 this is just thickness / averageV0.
            double delayTime = R / averageV0 - HitRadius / refractorVel;
            double totalTime = delayTime + offset / refractorVel;

            double minTime = totalTime;
            double bestHitRadius = HitRadius;
            float bestDelayTime = (float) delayTime;

            while(HitRadius < maxHitRadius)
            {
                HitRadius += delta;

                refractorX = surfaceX + HitRadius * cos;
                refractorY = surfaceY + HitRadius * sin;
                refractorV0 = WeatheringVelocityGrid.getNearestValue(refractorX, refractorY);
                
                // The average of the weathering velocity at the surface point and at the current
                // hit point sets the speed for the slant path.
                averageV0 = 0.5f * (refractorV0 + surfaceV0);
                HitElevation = RefractorElevationGrid.getNearestValue(refractorX, refractorY, true);
                thickness = (float) surfaceZ - (float) HitElevation;
                thickness = Math.max(thickness,  5);

                R = Math.sqrt(HitRadius * HitRadius + thickness * thickness);
                delayTime = R / averageV0 - HitRadius / refractorVel;
                totalTime = delayTime + offset / refractorVel;

                // Strict comparison keeps the earliest radius when times tie.
                if (totalTime < minTime)
                {
                    minTime = totalTime;
                    bestDelayTime = (float) delayTime;
                    bestHitRadius = HitRadius;
                }
            }

            HitRadius = bestHitRadius;
            return (1000 * bestDelayTime);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return 0;
        }
    }


    /**
     * Returns a new list, so callers cannot change the cache through it; order follows the HashMap
     * and is not fixed. Returns an empty list after logging on error.
     */
    public ArrayList<String> getListOfGridNames()
    {
        try
        {
            ArrayList<String> list = new ArrayList<>();

            for(String name:m_gridHash.keySet())
            {
                list.add(name);
            }
            return list;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);

            return new ArrayList<String>();
        }
    }

    /**
     * Returns the cached grid, or loads <m_fullPath>/<name>.grid if it exists, or builds an empty
     * grid on m_grid's geometry; a new grid is cached and GridAdded is broadcast. Null or empty
     * names return null.
     */
    public Grid3D getGrid(String name)
    {
        try
        {
            if (name == null)
                return null;

            if (name.length() < 1)
                return null;

            if (m_gridHash.containsKey(name))
                return m_gridHash.get(name);

            m_gridHashDirty = true;

            String fileName = m_fullPath + "/" + name + ".grid";

            Grid3D grid = null;

            if (Tools_FileSystem.exists_file(fileName))
            {
                grid = new Grid3D(fileName);
                m_gridHash.put(name, grid);
            }
            else
            {
                grid = new Grid3D(m_grid);
                m_gridHash.put(name, grid);
            }

            m_listener.broadcast(this, GridAdded);

            return grid;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    public String name()
    {
        return m_name;
    }

    /**
     * Writes every cached grid to its ".grid" file, replacing what was there; an error on one grid
     * ends the loop, so grids after it are not saved.
     */
    public void saveGrids()
    {
        try
        {
            for(String name:m_gridHash.keySet())
            {
                Grid3D grid = m_gridHash.get(name);

                String fileName = m_fullPath + "/" + name + ".grid";
                grid.save(fileName);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Selects a model by name: the branch assignment is emptied even when the name is rejected
     * (null or shorter than 2 characters), then an existing directory is loaded or a new model is
     * created with v0 as its starting weathering velocity.
     */
    public void setModelName(String model, double v0)
    {
        try
        {
            m_gridHashDirty = true;
            m_branchAssignment.removeAll();

            if (model == null)
                return;

            if (model.length() < 2)
                return;

            m_name = model;
            // Old grids are dropped before paths change so nothing from the previous model is
            // saved into the new directory.
            m_gridHash.clear();

            m_fullPath = RefractionStaticsProject.singleton().hybridProjectsPath() + "/" + m_name;
            
            boolean pathExists = Tools_FileSystem.exists_path(m_fullPath);

            m_gridFileName = m_fullPath + "/grid.xml";
            m_branchAssignmentFileName = m_fullPath + "/branch.xml";
            m_databaseFileName = m_fullPath + "/database.db";
            m_paramFileName = m_fullPath + "/params.xml";

            if (pathExists)
            {
                // Geometry is read before any grid is loaded so that grids created later match it.
                m_grid.read(m_gridFileName);
                
                ArrayList<String> files = 
                    Tools_FileSystem.files(m_fullPath, false);

                // Each ".grid" entry goes through getGrid without its suffix, which caches it and
                // broadcasts GridAdded.
                for(String s:files)
                {
                    if (s.endsWith(".grid"))
                    {
                        s = Tools_Strings.removeSuffix(s, ".grid");
                        getGrid(s);
                    }
                }

                m_params.read(m_paramFileName);

                if (Tools_FileSystem.exists_file(m_branchAssignmentFileName))
                    m_branchAssignment.read(m_branchAssignmentFileName);

                // Connection, then tables, then range table: reloadTable needs the connection, and
                // the range table needs the grids loaded above.
                m_databaseConnection = Tools_JDBC.getConnection(false, m_databaseFileName);
                reloadTable(); // this fills m_shotTable and m_recTable
                reloadModelRangeTable();
            }

            else // we're creating a new model
            {
                // Creates the model directory; the file names above were already built from the
                // same path.
                m_fullPath = Tools_FileSystem.confirmSubDirectoryExists(
                    RefractionStaticsProject.singleton().hybridProjectsPath(), m_name);

                m_databaseConnection = Tools_JDBC.getConnection(false, m_databaseFileName);

                // V0 is stored and saved before reset so the new model's parameter file exists
                // from the start.
                m_params.double_put(V0, v0);
                m_params.save(m_paramFileName);

                // reset needs the connection opened above because it drops the Shot and Receiver
                // tables through it.
                reset();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
