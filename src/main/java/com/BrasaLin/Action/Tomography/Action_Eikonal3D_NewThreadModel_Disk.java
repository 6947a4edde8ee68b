/*
 * Runs a batch of 3D eikonal traveltime tomography over first-break picks, updating the shared
 * TomoEikonal3D Model in place. work() scans the project trace table twice: first to count the
 * picks that pass the kill, pick, offset and azimuth filters, then to deal those picks, possibly
 * decimated, out to ThreadData workers. Each worker spools its share to its own disk-backed trace
 * table. In each iteration one LocalThread per worker runs ThreadData.run concurrently against the
 * single Model, which gathers update statistics; the main thread then finishes, smooths and saves
 * the model. One extra final iteration only measures errors, which are merged into per-shot and
 * per-receiver residuals, and it can also write hybrid time shifts back to the trace table.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Batch update process for 3D traveltime tomography.
 *
 */
public class Action_Eikonal3D_NewThreadModel_Disk extends Action_Base {
    /**
     * Tells Action_Base that a refraction statics project and a complete trace table are required,
     * that delay-time data is neither required nor modified, and records a memory requirement of
     * 512.
     */
    public Action_Eikonal3D_NewThreadModel_Disk() {
        RequiresRefractionStaticsProject = true;
        Description = "3D Eikonal model update";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = true;
        DelayTimeDataModified = false;
    }

    /**
     * Number of ThreadData workers and threads per iteration; work() divides the counted picks by
     * it, so it must be at least 1.
     */
    public int NumThreads = 1;
    /**
     * Count of model-update iterations. work() raises it by one so the last pass only computes
     * residuals, so the field is larger after a run.
     */
    public int NumIter = 10;
    /**
     * Picks are kept only when the horizontal offset lies strictly between MinOffset and
     * MaxOffset; a quarter of MaxOffset is also where decimation starts.
     */
    public double MaxOffset = 12000;
    public double MinOffset = 0;
    /**
     * Sets the per-pick weight 100*(C/(C+off))^2, with C as this value. With C = 1000, a pick at
     * offset 1000 gets weight 25 and one at 9000 gets weight 1.
     */
    public double OffsetCorner = 1000;
    /**
     * Horizontal smoothing passed to finishUpdate from iteration 6 onward; earlier iterations use
     * fixed radii.
     */
    public int SmoothRadius = 3;
    public boolean SaveAfterEachIter = false;
    /**
     * Name of the trace-table column read as the pick time; PickShift is added to every pick
     * before filtering.
     */
    public String PickVersion = "FBP_User";
    public double PickShift = 0;
    /**
     * Single model shared by every worker thread, which all write statistics into it during an
     * iteration.
     */
    public TomoEikonal3D Model;
    public boolean ApplyAzimuthLimits = false;
    public double AzimuthCenter = 0;
    public double AzimuthRadius = Math.PI / 4.0;
    /**
     * Honoured only when the trace table has an FBP_Back3 column; work() clamps the velocity and
     * the base shift to at least 100.
     */
    public boolean ComputeHybridTimeShifts = false;
    public double HybridLMOVelocity = 20000;
    public double HybridTimeShifts = 200;
    /**
     * Takes effect only when Decimation is 2 or more, and then only for picks at or beyond
     * MaxOffset/4.
     */
    public boolean ApplyDecimation = false;
    public int Decimation = 1;
    /**
     * Table and column names used to build uphole velocity and elevation grids; if loading fails,
     * work() switches the lock off.
     */
    public boolean Uphole_LockShallow = false;
    public String Uphole_Table = "";
    public String Uphole_X = "";
    public String Uphole_Y = "";
    public String Uphole_Z = "";
    public String Uphole_V = "";

    /**
     * Per-worker state: a block of picks stored on disk, private copies of shot and receiver
     * coordinates, and error totals for the current iteration.
     */
    protected class ThreadData {
        // Tomography model shared with the parent action
        public TomoEikonal3D ThreadModel;
        // Thread-specific raypath
        public TomoEikonal3DProfile Profile;
        // Thread ID
        public int ID;
        // Number of picks processed so far - never reset
        public long TotalTraces = 0;

        // Thread specific copies of shot and receiver positions
        public double ShotX[];
        public double ShotY[];
        public double ShotZ[];
        public double ShotDepth[];
        public double RecX[];
        public double RecY[];
        public double RecZ[];
        public double RecDepth[];
        /**
         * Error accumulators keyed by shot or receiver table row, not by ID. They are cleared at
         * the start of every run and filled only on the final residual iteration.
         */
        public HashMap_Integers<TomoEikonal3D.Element> SrcHash = new HashMap_Integers<>();
        public HashMap_Integers<TomoEikonal3D.Element> RecHash = new HashMap_Integers<>();

        /**
         * Disk-backed store of this worker's picks. It is written once during setup, read in every
         * iteration, and receives the hybrid value per pick.
         */
        public TraceTable_Huge TempTraceTable;
        /**
         * In-memory staging buffer whose columns define the layout of TempTraceTable; picks pass
         * through it in blocks.
         */
        public Table_Abstract TempDiskTable = new Table_Memory();
        public String DiskPath;
        /**
         * The original trace row is split into two Int columns, with row = big*1,000,000 + small,
         * so rows beyond the int range still fit.
         */
        public int IndexRowBig;
        public int IndexRowSmall;
        public int IndexShotRow;
        public int IndexReceiverRow;
        public int IndexPick;
        public int IndexHybrid;

        public int Iteration;
        public int NumIter;
        /**
         * ErrorCount is a double starting just above zero, so the average can be divided out even
         * when no pick is processed.
         */
        public double SumError;
        public double AverageError;
        public double ErrorCount;

        // Constructor
        public ThreadData(int id, TomoEikonal3D parentModel, int maxPickCount) {
            // Creates the worker's subdirectory under SandboxPath, named Trace plus the id. The
            // staging columns must be declared before TraceTable_Huge is built on them. Any
            // exception is reported, and the fields after the failing step stay unset.
            try {
                DiskPath = Tools_FileSystem.confirmSubDirectoryExists(SandboxPath, "Trace" + Integer.toString(id));
                IndexRowBig = TempDiskTable.column_append("Big", DataType.Int);
                IndexRowSmall = TempDiskTable.column_append("Small", DataType.Int);
                IndexPick = TempDiskTable.column_append("Pick", DataType.Float);
                IndexHybrid = TempDiskTable.column_append("Hybrid", DataType.Int);
                IndexShotRow = TempDiskTable.column_append("Shot", DataType.Int);
                IndexReceiverRow = TempDiskTable.column_append("Receiver", DataType.Int);
                TempTraceTable = new TraceTable_Huge(DiskPath, "Trace", TempDiskTable, 1);

                // Finish setting up other stuff and allocate memory
                ID = id;
                // The model is shared with the parent and not copied, while each worker gets its
                // own Profile, so ray tracing scratch data never crosses threads.
                ThreadModel = parentModel;
                Profile = ThreadModel.createNewProfile();

                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                Table_Abstract ReceiverTable = project.receiverTable();
                Table_Abstract ShotTable = project.shotTable();

                // Copies the columns into arrays indexed by table row, so run() avoids table
                // lookups. A missing column becomes all zeros, so no PointDepth column means depth
                // 0.
                ShotX = getColArray(ShotTable, "Easting", 0);
                ShotY = getColArray(ShotTable, "Northing", 0);
                ShotZ = getColArray(ShotTable, "Elevation", 0);
                ShotDepth = getColArray(ShotTable, "PointDepth", 0);
                RecX = getColArray(ReceiverTable, "Easting", 0);
                RecY = getColArray(ReceiverTable, "Northing", 0);
                RecZ = getColArray(ReceiverTable, "Elevation", 0);
                RecDepth = getColArray(ReceiverTable, "PointDepth", 0);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Returns an array of row_count values prefilled with defVal and overwritten from the
         * column when it exists; it returns null if reading throws.
         */
        protected double[] getColArray(Table_Abstract table, String column, double defVal) {
            try {
                int num = table.row_count();
                double arr[] = new double[num];
                Arrays.fill(arr, defVal);

                if (table.column_exists(column)) {
                    int index = table.column_indexOfColumn(column);
                    for (int r = 0; r < num; r++) {
                        arr[r] = table.getDouble(r, index);
                    }
                }

                return arr;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            return null;
        }

        /**
         * Appends one pick to the staging buffer. Trace row 2,345,678 is stored as big 2 and small
         * 345,678. The hybrid column is left for run() to fill.
         */
        public void addPick(float pick, int shotRow, int recRow, long traceRow) {
            try {
                long big = traceRow / 1000000L;
                long small = traceRow - (big * 1000000L);

                int r = TempDiskTable.row_increment();
                TempDiskTable.putInt(r, IndexRowBig, (int) big);
                TempDiskTable.putInt(r, IndexRowSmall, (int) small);
                TempDiskTable.putInt(r, IndexShotRow, shotRow);
                TempDiskTable.putInt(r, IndexReceiverRow, recRow);
                TempDiskTable.putFloat(r, IndexPick, pick);

                // Flush to disk in blocks of about 50,000 rows
                if (TempDiskTable.row_count() > 50000) {
                    TempTraceTable.appendTable(TempDiskTable);
                    TempDiskTable.row_clear(false);
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Flushes any remaining staged rows and closes appending. It must be called once before
         * run() reads rowCount.
         */
        public void finishedAddingPicks() {
            try {
                if (TempDiskTable.row_count() > 0) {
                    TempTraceTable.appendTable(TempDiskTable);
                    TempDiskTable.row_clear(true);
                }

                TempTraceTable.finishedAppending(null);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Creates the Element for a row on first use, then adds the error to it, so repeated picks
         * on one shot or receiver accumulate.
         */
        protected void updateElement(HashMap_Integers<TomoEikonal3D.Element> map, int row, float error) {
            try {
                if (!map.containsKey(row)) {
                    map.put(new TomoEikonal3D.Element(row), row);
                }
                TomoEikonal3D.Element element = map.get(row);
                element.addError(error);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Adds a worker's Count, Error and Residual totals into the parent map, creating parent
         * entries with the same row ID. It runs on the main thread after all workers have stopped.
         */
        public void updateParentHash(HashMap_Integers<TomoEikonal3D.Element> parent, HashMap_Integers<TomoEikonal3D.Element> map) {
            try {
                for (TomoEikonal3D.Element childElement : map.getValues()) {
                    int row = childElement.ID;

                    if (!parent.containsKey(row)) {
                        parent.put(new TomoEikonal3D.Element(row), row);
                    }
                    TomoEikonal3D.Element parentElement = parent.get(row);

                    parentElement.Count += childElement.Count;
                    parentElement.Error += childElement.Error;
                    parentElement.Residual += childElement.Residual;
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        // Trace this thread's picks through the model and accumulate update statistics and errors
        public void run() {
            // Clearing the maps at the start means only the errors from the final iteration
            // survive into the residual merge.
            try {
                SrcHash.clear();
                RecHash.clear();

                // Update graph loop
                int zSpray = 2;
                if (Iteration >= 4) {
                    zSpray = 2;
                }
                if (Iteration >= 6) {
                    zSpray = 2;
                }

                float scalarSprayZ = .5F;
                if (Iteration >= 4) {
                    scalarSprayZ = .4F;
                }

                AverageError = 0;
                SumError = 0;
                // Totals are reset each iteration. If no pick is read, AverageError stays 0.
                ErrorCount = 1e-10;

                // Three bins of the larger bin size; with bins of 50 and 10 it is 150. Picks
                // closer than this skip ray tracing.
                double straightLineTransition = 3.0 * Math.max(ThreadModel.binSizeHorz(), ThreadModel.binSizeVert());

                // TotalTraces is never reset, so across iterations it counts toward
                // numValid*NumIter for the progress bar. Halt ends the loop early.
                for (long n = 0; n < TempTraceTable.rowCount() && !Halt; n++) {
                    TotalTraces++;

                    // Get indexes for this pick
                    int shotRow = TempTraceTable.getInt(n, IndexShotRow);
                    int recRow = TempTraceTable.getInt(n, IndexReceiverRow);
                    float pick = TempTraceTable.getFloat(n, IndexPick);

                    // Get source/recevier information
                    double sx = ShotX[shotRow];
                    double sy = ShotY[shotRow];
                    double sz = ShotZ[shotRow];
                    double sd = ShotDepth[shotRow];
                    double rx = RecX[recRow];
                    double ry = RecY[recRow];
                    double rz = RecZ[recRow];
                    double rd = RecDepth[recRow];

                    double dx = sx - rx;
                    double dy = sy - ry;
                    // The extra 0.01 keeps the offset at least 0.1, even when shot and receiver
                    // share a position.
                    double off = Math.sqrt((dx * dx) + (dy * dy) + .01);
                    double offsetWeight = OffsetCorner / (OffsetCorner + off);
                    offsetWeight = 100.0 * offsetWeight * offsetWeight;
                    // Force lower limit of 1% weight
                    offsetWeight = Math.max(offsetWeight, .01);

                    // Start with TomoProfile-driven computation
                    double error = 0;
                    if (off < straightLineTransition) {
                        error = ThreadModel.StraightLineTotalTime - pick;
                    } else {
                        // Traces between the horizontal positions, fires at shot elevation minus
                        // depth and places the receiver at its elevation minus depth. A positive
                        // error means the model time is later than the pick.
                        ThreadModel.populateProfile(Profile, sx, sy, rx, ry);
                        Profile.fireShot(sz - sd);
                        Profile.setReceiver(rz - rd, pick);
                        error = Profile.ReceiverTime - pick;

                        // if on the last iteration, don't use this pick!
                        if (Iteration < NumIter && Profile.NumPathPoints > 0) {
                            // All threads call this on the same Model at once. Profiles with no
                            // path points add nothing.
                            ThreadModel.updateStatisticsFromProfile(Profile, pick, (float) offsetWeight, zSpray, scalarSprayZ);
                        }
                    }

                    // On the residual iteration the signed error is charged to both the shot row
                    // and the receiver row.
                    if (Iteration == NumIter) {
                        updateElement(SrcHash, shotRow, (float) error);
                        updateElement(RecHash, recRow, (float) error);
                    }

                    // Compute hybrid time shift with simple LMO table
                    if (ComputeHybridTimeShifts) {
                        // Shift = base + LMO time + error, truncated to int. With base 200, off
                        // 3000 and velocity 20000 it is 200 + 150 + error. It is written every
                        // iteration, so the last iteration's value remains.
                        double hybrid = HybridTimeShifts + ((1000 * off) / HybridLMOVelocity) + error;
                        TempTraceTable.putInt(n, IndexHybrid, (int) hybrid);
                    }

                    // to make error more comparable between iterations, force to be positive
                    error = Math.abs(error);
                    SumError += error;
                    ErrorCount += 1;
                    // Running mean of absolute errors; run() prints it once the loop ends.
                    AverageError = SumError / ErrorCount;
                }
                String s = String.format("ID = %d      Average error = %f", ID, AverageError);
                System.out.println(s);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
    }

    // Provide alternate run to support ThreadData
    protected class LocalThread extends Thread {

        /**
         * Wraps a ThreadData so a fresh Thread can be started each iteration, since a Java Thread
         * cannot be restarted. Exceptions go to ExceptionMonitor.
         */
        protected ThreadData m_td;

        public LocalThread(ThreadData td) {
            m_td = td;
        }

        @Override
        public void run() {
            try {
                m_td.run();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
    }

    /**
     * Turns row-keyed accumulators into ID-keyed results. Each element's row is replaced by the
     * value in colNameID, its Error and Residual sums are divided by Count (an Error sum of 8 over
     * Count 4 gives 2), and the averaged residual is copied to ComputedResidual. Elements are
     * changed in place.
     */
    protected HashMap_Integers<TomoEikonal3D.Element> finishMap(Table_Abstract table, String colNameID, HashMap_Integers<TomoEikonal3D.Element> map) {
        try {
            HashMap_Integers<TomoEikonal3D.Element> newMap = new HashMap_Integers<>();
            int index = table.column_indexOfColumn(colNameID);

            for (TomoEikonal3D.Element e : map.getValues()) {
                e.ID = table.getInt(e.ID, index);
                e.Residual = e.Residual / e.Count;
                e.Error = e.Error / e.Count;
                e.ComputedResidual = e.Residual;

                newMap.put(e, e.ID);
            }

            return newMap;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    @Override
    public boolean work(IProgressMonitor messageServer) {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            long startTime = System.currentTimeMillis();

            // Reads the whole uphole table, capped at 1,000,000 rows, and builds velocity and
            // elevation grids on the model. On failure it prints the trace and turns the lock off,
            // so later steps skip the uphole layer.
            if (Uphole_LockShallow) {
                try {
                    IDatabaseConnection dc = project.importDatabase();
                    String sql = String.format("SELECT * FROM %s", Uphole_Table);
                    Table_Abstract table = dc.extractTableDataUsingQuery(Uphole_Table, sql, 1000000);
                    Model.createInterpolatedGrid("UpholeVelocity", table, Uphole_X, Uphole_Y, Uphole_V);
                    Model.createInterpolatedGrid("UpholeElevation", table, Uphole_X, Uphole_Y, Uphole_Z);
                } catch (Exception uex) {
                    uex.printStackTrace();
                    Uphole_LockShallow = false;
                }
            }

            // Add one more iteration just to compute residuals
            NumIter++;

            ITraceTable traceTable = project.traceTableWrapper().traceTable();
            int indexShotID = traceTable.column_indexOfColumn("ShotID");
            int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
            int indexPick = traceTable.column_indexOfColumn(PickVersion);
            int indexKilled = traceTable.column_indexOfColumn("Killed");
            double totalTraces = NumIter * traceTable.rowCount();
            double traceCount = 0;

            // Important tables
            Table_Abstract shotTable = project.shotTable();
            HashMap_Integer shotMap = project.shotMap();
            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexShotZ = shotTable.column_indexOfColumn("Elevation");
            int indexShotDead = shotTable.column_indexOfColumn("Killed");
            // The -9999 marker means the shot table has no PointDepth column, and shot depth is
            // then taken as 0.
            int indexShotDepth = -9999;
            if (shotTable.column_exists("PointDepth")) {
                indexShotDepth = shotTable.column_indexOfColumn("PointDepth");
            }

            Table_Abstract recTable = project.receiverTable();
            HashMap_Integer recMap = project.receiverMap();
            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");
            int indexRecZ = recTable.column_indexOfColumn("Elevation");
            int indexRecDead = recTable.column_indexOfColumn("Killed");

            // Configured in all cases but consulted only when ApplyAzimuthLimits is set.
            AzimuthSelector azimuthSelector = new AzimuthSelector();
            azimuthSelector.setLimits(AzimuthCenter, AzimuthRadius, true);

            // Hybrid setup
            ComputeHybridTimeShifts = ComputeHybridTimeShifts && traceTable.column_exists("FBP_Back3");
            // Floors the LMO velocity and base shift at 100, so a velocity of 50 becomes 100 and
            // division stays bounded.
            HybridLMOVelocity = Math.max(HybridLMOVelocity, 100);
            HybridTimeShifts = Math.max(HybridTimeShifts, 100);
            int indexHybrid = -9999;
            if (ComputeHybridTimeShifts) {
                indexHybrid = traceTable.column_indexOfColumn("FBP_Back3");
            }
            // Setup thread data
            ArrayList<ThreadData> threadDataList = new ArrayList<>();

            // loop through and set up the threads
            ApplyDecimation = ApplyDecimation && Decimation >= 2;
            long twobillion = 2000000000;
            // numOkay counts far picks seen for decimation, and numValid counts picks kept. Both
            // restart on each pass.
            int numValid = 0;
            int numOkay = 0;
            int currentThreadIndex = 0;
            ThreadData currentThread = null;
            int picksAddedToCurrentThread = 0;
            int numPicksperThread = 0;
            // Decimation only applies beyond a quarter of the maximum offset
            double decimationMinOffset = MaxOffset / 4.0;
            // Both passes apply identical filters in the same row order, so the picks counted in
            // pass 0 are exactly those dealt out in pass 1.
            for (int pass = 0; pass <= 1; pass++) {

                // pass=0 - count the number of viable events
                // pass=1 - write to trace tables on all threads
                numValid = 0;
                numOkay = 0;
                if (pass == 0) {
                    messageServer.setMessage_Level1(String.format("Counting valid picks..."));
                }
                if (pass == 1) {
                    messageServer.setMessage_Level1(String.format("Preparing thread data..."));
                }

                for (long row = 0; row < traceTable.rowCount() && !Halt; row++) {
                    // On pass 0 every row, including rejected ones, is marked -9999, so traces
                    // without a computed shift keep that marker.
                    if ((indexHybrid >= 0) && pass == 0) {
                        traceTable.putFloat(row, indexHybrid, -9999);
                    }

                    int shotID = traceTable.getInt(row, indexShotID);
                    int recID = traceTable.getInt(row, indexRecID);
                    int killed = traceTable.getInt(row, indexKilled);

                    // Traces whose shot or receiver ID is not in the project maps are skipped
                    // before any lookup.
                    if (!shotMap.containsKey(shotID) || !recMap.containsKey(recID)) {
                        continue;
                    }

                    int shotRow = shotMap.get(shotID);
                    int recRow = recMap.get(recID);
                    // Picks below 10, and NaN picks (the negated comparison rejects them too), are
                    // dropped below along with killed traces, shots and receivers.
                    float pick = traceTable.getFloat(row, indexPick) + (float) PickShift;

                    // abort conditions
                    if (!(pick >= 10) || killed != 0 || shotTable.getBool(shotRow, indexShotDead) || recTable.getBool(recRow, indexRecDead)) {
                        continue;
                    }

                    // Compute offset
                    double sx = shotTable.getDouble(shotRow, indexShotX);
                    double sy = shotTable.getDouble(shotRow, indexShotY);
                    double sz = shotTable.getDouble(shotRow, indexShotZ);
                    double sd = 0;
                    if (indexShotDepth >= 0) {
                        sd = shotTable.getDouble(shotRow, indexShotDepth);
                    }

                    double rx = recTable.getDouble(recRow, indexRecX);
                    double ry = recTable.getDouble(recRow, indexRecY);
                    double rz = recTable.getDouble(recRow, indexRecZ);

                    double dx = sx - rx;
                    double dy = sy - ry;
                    // Horizontal offset only; elevation and depth enter later, in the ray tracing.
                    double off = Math.sqrt((dx * dx) + (dy * dy) + .01);

                    boolean azimuthOkay = true;
                    if (ApplyAzimuthLimits && off > 0) {
                        // Azimuth in radians from the easting axis, of the vector from receiver to
                        // shot.
                        double az = Math.atan2(dy, dx);
                        azimuthOkay = azimuthSelector.accept(az);
                    }

                    // The bounds are strict, so an offset equal to MinOffset or MaxOffset is
                    // rejected.
                    if (!azimuthOkay || !(off > MinOffset && off < MaxOffset)) {
                        continue;
                    }

                    // On pass 0 only count picks. On pass 1 add the (possibly decimated) picks to the current thread
                    boolean addToThread = false;
                    // Far picks are kept one in Decimation in scan order. With MaxOffset 12000 and
                    // Decimation 3, picks beyond 3000 are kept when numOkay is 0, 3, 6 and so on,
                    // while nearer picks are all kept.
                    if (ApplyDecimation && !(off < decimationMinOffset)) {
                        if (numOkay % Decimation == 0) {
                            addToThread = (pass == 1);
                            if (pass == 0) {
                                numValid++;
                            }
                        }
                        numOkay++;
                    } else {
                        addToThread = (pass == 1);
                        if (pass == 0) {
                            numValid++;
                        }
                    }

                    // On pass 0 addToThread is always false, so counting ends here for every row.
                    if (!addToThread) {
                        continue;
                    }

                    // Specialized execution for pass=1
                    currentThread.addPick(pick, shotRow, recRow, row);
                    picksAddedToCurrentThread++;
                    // A worker that reaches its quota is closed and the next one takes over. With
                    // 1000 picks and 3 threads the quota is 353, so the workers receive 353, 353
                    // and 294.
                    if (picksAddedToCurrentThread >= numPicksperThread) {
                        currentThread.finishedAddingPicks();
                        currentThreadIndex++;
                        if (currentThreadIndex < NumThreads) {
                            currentThread = threadDataList.get(currentThreadIndex);
                        }
                        picksAddedToCurrentThread = 0;
                    }
                    // Recounts in pass 1, so numValid ends as the number of picks actually dealt
                    // out.
                    numValid++;
                }

                // Closes the last worker when it received picks without filling its quota. A
                // worker that just filled was already closed.
                if (pass == 1 && picksAddedToCurrentThread >= 1) {
                    // call finished on the final thread
                    currentThread.finishedAddingPicks();
                }

                // Workers, and their disk tables, are created only after counting, so the quota is
                // known. With 1000 picks and 4 threads, each quota is 270.
                if (pass == 0) {
                    // Spread the counted picks evenly over the threads
                    numPicksperThread = 20 + (numValid / NumThreads);

                    for (int n = 0; n < NumThreads; n++) {
                        ThreadData td = new ThreadData(n, Model, numPicksperThread);
                        threadDataList.add(td);
                    }

                    // prepare for pass 1 !!!
                    currentThreadIndex = 0;
                    currentThread = threadDataList.get(currentThreadIndex);
                }
            }

            // A halt during the scan ends the action before any model change.
            if (Halt) {
                return false;
            }

            System.gc();
            System.gc();
            if (Halt) {
                return false;
            }

            // Denominator for progress, with 1 added to avoid dividing by zero. With 1000 picks
            // and NumIter 11 it is 11001.
            long totalValidTraces = 1 + (long) numValid * NumIter;

            // Record the run settings in the model history
            if (Model.getHistory() != null) {
                Model.getHistory().addWithTime("Begin batch update");
                Model.getHistory().add("Minimum offset = " + Double.toString(MinOffset));
                Model.getHistory().add("Maximum offset = " + Double.toString(MaxOffset));
                Model.getHistory().add("Offset corner = " + Double.toString(OffsetCorner));
                Model.getHistory().add("Num threads = " + Integer.toString(NumThreads));
                Model.getHistory().add("Smooth radius = " + Integer.toString(SmoothRadius));
                Model.getHistory().add("Pick version = " + PickVersion);
                if (ApplyDecimation && Decimation > 1) {
                    Model.getHistory().add("Decimation = " + Integer.toString(Decimation));
                } else {
                    Model.getHistory().add("Picks not decimated");
                }
            }

            //Intialize the hash tables
            HashMap_Integers<TomoEikonal3D.Element> srcHash = new HashMap_Integers<>();
            HashMap_Integers<TomoEikonal3D.Element> recHash = new HashMap_Integers<>();

            // Perform iterations
            for (int iter = 1; iter <= NumIter && !Halt; iter++) {
                // Iteration initialization
                messageServer.setMessage_Level1(String.format("Working on iteration %d of %d", iter, NumIter));
                // The last iteration is reported as the residual pass because it makes no model
                // update.
                if (iter == NumIter) {
                    messageServer.setMessage_Level1(String.format("Compute residuals: iteration %d of %d", iter, NumIter));
                }
                // Extract and show average velocity info
                Model.printAverages();
                long currTime = System.currentTimeMillis();

                // Interate through threads and set up the iteration and total number of iterations
                for (ThreadData threadData : threadDataList) {
                    // Each worker must see the current and total iteration before its thread
                    // starts, since run() chooses spray and residual handling from them.
                    threadData.Iteration = iter;
                    threadData.NumIter = NumIter;
                }

                // Multi threaded update
                if (iter < NumIter) {
                    // Initialize the model for the update
                    Model.prepUpdate();
                    // The time weight falls by 10 per iteration and has a floor of 10: 90 at
                    // iteration 1, 50 at iteration 5, and 10 from iteration 9 on.
                    Model.WeightTime = 100 - 10 * iter;
                    Model.WeightTime = Math.max(Model.WeightTime, 10);
                    if (Uphole_LockShallow) {
                        Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
                    }
                }

                // Create threads
                ArrayList<LocalThread> threads = new ArrayList<>();
                // New Thread objects are built every iteration around the same ThreadData, so
                // worker state carries over between iterations.
                for (ThreadData threadData : threadDataList) {
                    threads.add(new LocalThread(threadData));
                }

                // Start threads (which will execute ThreadData.run())
                for (LocalThread lt : threads) {
                    lt.start();
                }
                for (LocalThread lt : threads) {
                    if (!lt.isAlive()) {
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                    }
                }

                // Wait for them to finish
                boolean keepLooping = true;
                // Polls every 100 ms until no thread is alive. Halt stops the workers' loops
                // rather than this one, and progress is refreshed at most once a second.
                while (keepLooping) {
                    keepLooping = false;
                    for (LocalThread lt : threads) {
                        keepLooping = keepLooping || lt.isAlive();
                    }
                    if (keepLooping) {
                        Thread.sleep(100);
                    }

                    long checkTime = System.currentTimeMillis();
                    if (checkTime - currTime > 1000) {
                        long total = 0;
                        for (ThreadData threadData : threadDataList) {
                            total += threadData.TotalTraces;
                        }
                        // Sums the cumulative TotalTraces, so 5500 of 11001 shows about 50%.
                        double percent = (100.0 * total) / totalValidTraces;
                        messageServer.setPercentDone(percent);
                        currTime = checkTime;
                    }
                }

                if (iter < NumIter) {
                    if (!Halt) {
                        // Iteration finishup
                        float extrapolateDown = 1.04F;
                        float extrapolateUp = 0.96F;
                        float fractionCoarse = .5F;
                        int smoothH = 10;
                        int smoothZ = 1;
                        float maxPercentChange = 20;

                        if (iter >= 2) {
                            extrapolateDown = 1.015F;
                            extrapolateUp = 0.985F;
                            smoothH = 8;
                            maxPercentChange = 15;
                        }
                        if (iter >= 6) {
                            fractionCoarse = .5F;
                            extrapolateDown = 1.005F;
                            extrapolateUp = 0.995F;
                            smoothH = SmoothRadius;
                            smoothZ = 0;
                            maxPercentChange = 10;
                        }
                        if (iter < NumIter) {
                            Model.finishUpdate(smoothH, smoothZ, extrapolateDown, extrapolateUp, fractionCoarse, NumIter, iter, maxPercentChange);
                        }

                        if (SaveAfterEachIter) {
                            Model.save(Model.name());
                        }
                    }

                    // Runs on iterations 1 and 2 even after a halt, then reapplies the uphole
                    // layer and water velocity before the next iteration's update.
                    if (iter <= 2) {
                        Model.forceIncreasingVelocity(1.01F);
                    }
                    if (Uphole_LockShallow) {
                        Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
                    }
                    Model.prepWaterVelocity();
                }

                // The average of the per-thread averages, not weighted by how many picks each
                // thread held.
                double sumAvgError = 0;
                for (ThreadData threadData : threadDataList) {
                    sumAvgError += threadData.AverageError;
                }
                if (Model.getHistory() != null) {
                    String s = String.format("Iter %d, error = %f", iter, sumAvgError / threadDataList.size());
                    Model.getHistory().addWithTimeNoSpace(s);
                }

                Model.prepWaterVelocity();

                // Save after every iteration
                Model.save(Model.name());
                if (Model.getHistory() != null) {
                    Model.getHistory().save();
                }
            }

            // Released after the loop, whether or not it was halted.
            Model.freeInterpolator();

            // Merge the per-thread residuals and store them with the model
            if (!Halt) {
                // Runs after every thread has stopped, so merging into the shared maps is
                // single-threaded. finishMap then re-keys the totals by shot and receiver ID.
                for (ThreadData threadData : threadDataList) {
                    threadData.updateParentHash(recHash, threadData.RecHash);
                    threadData.updateParentHash(srcHash, threadData.SrcHash);
                }
                Model.SourceHash = finishMap(shotTable, "ShotID", srcHash);
                Model.ReceiverHash = finishMap(recTable, "ReceiverID", recHash);
                Model.save(Model.name());

                // now map the residuals to the shots and receivers and write to the database
                Model.writeResidualsToDatabase();
            }

            // Copy the hybrid shifts from the thread disk tables back to the trace table
            if (!Halt && ComputeHybridTimeShifts) {
                // Rebuilds each original trace row from its two parts, for example 2*1,000,000 +
                // 345,678, and copies the integer shift into FBP_Back3 as a float.
                try {
                    for (int t = 0; t < threadDataList.size(); t++) {
                        ThreadData td = threadDataList.get(t);

                        for (long n = 0; n < td.TempTraceTable.rowCount(); n++) {
                            // hybrid gets read from table and written to main table
                            int hybrid = td.TempTraceTable.getInt(n, td.IndexHybrid);
                            // row big and row small are used to determine the row of the original trace
                            long big = td.TempTraceTable.getInt(n, td.IndexRowBig);
                            long small = td.TempTraceTable.getInt(n, td.IndexRowSmall);
                            long row = small + (big * 1000000);
                            traceTable.putFloat(row, indexHybrid, hybrid);
                        }
                    }
                    traceTable.saveCurrentSection();
                } catch (Exception errr) {
                    errr.printStackTrace();
                }
            }

            if (Model.getHistory() != null) {
                if (!Halt) {
                    Model.getHistory().add("End batch update");

                    // Elapsed milliseconds converted to whole seconds for the run-time message.
                    long totalTime = System.currentTimeMillis() - startTime;
                    String timeMessage = Tools_Strings.runTimeMessage((int) totalTime / 1000);
                    Model.getHistory().add("Total time = " + timeMessage);
                } else {
                    Model.getHistory().add("Batch update HALTED");
                }
                Model.getHistory().save();
            }
            // Reached even when Halt stopped the iterations. Only a halt during the scan, or an
            // exception, returns false.
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
}
