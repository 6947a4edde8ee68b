/*
 * Runs a multithreaded 3D eikonal tomography update of Model from first-break picks. work scans
 * the trace table twice: once to count the picks that pass the quality, offset, azimuth and
 * decimation filters, and once to deal those picks into ThreadData buckets. Each iteration then
 * starts one LocalThread per bucket, polls until all of them finish, and applies the model update.
 * Every ThreadData holds the same Model object, so all threads write statistics into one shared
 * model. A final extra iteration only gathers per-shot and per-receiver residuals, which are
 * merged, averaged and saved with the model; optional hybrid time shifts are written back to the
 * trace table.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

import java.util.ArrayList;
import java.util.Arrays;

public class Action_Eikonal3D_NewThreadModel extends Action_Base
{
    /**
     * Declares what the action framework must supply: a refraction statics project and a complete
     * trace table, while delay-time data is neither needed nor modified.
     */
    public Action_Eikonal3D_NewThreadModel()
    {
        RequiresRefractionStaticsProject = true;
        Description = "3D Eikonal model update";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = true;
        DelayTimeDataModified = false;
    }

    /**
     * Sets both the number of pick buckets and the number of threads run per iteration; work
     * divides by it, so it must be at least 1.
     */
    public int NumThreads = 2;
    /**
     * Counts the model-updating iterations; work adds one for the residual-only pass, and that
     * change stays on the field after the run.
     */
    public int NumIter = 10;
    public double MaxOffset = 12000;
    public double MinOffset = 0;
    /**
     * Sets the offset at which a pick's weight falls to a quarter: weight = 100*(C/(C+off))^2,
     * floored at 0.01, so with C=1000 an offset of 1000 gives 25 and an offset of 9000 gives 1.
     */
    public double OffsetCorner = 1000;
    /**
     * Sets horizontal smoothing only from iteration 4 on; earlier iterations use a fixed 10 or 8.
     */
    public int SmoothRadius = 3;
    public boolean SaveAfterEachIter = false;
    /**
     * Names the trace-table column that holds the picks; PickShift is added to every value read
     * from it before filtering.
     */
    public String PickVersion = "FBP_User";
    public double PickShift = 0;
    public TomoEikonal3D Model;
    public boolean ApplyAzimuthLimits = false;
    public double AzimuthCenter = 0;
    public double AzimuthRadius = Math.PI/4;
    public boolean ComputeHybridTimeShifts = false;
    public double HybridLMOVelocity = 20000;
    public double HybridTimeShifts = 200;
    /**
     * Takes effect only when Decimation is at least 2, and then keeps every Decimation-th pick
     * that passes the other filters.
     */
    public boolean ApplyDecimation = false;
    public int Decimation = 1;
    /**
     * When set, work loads Uphole_Table and grids its Z and V columns over X and Y; if loading
     * fails, the flag is switched off for the rest of the run.
     */
    public boolean Uphole_LockShallow = false;
    public String Uphole_Table = "";
    public String Uphole_X = "";
    public String Uphole_Y = "";
    public String Uphole_Z = "";
    public String Uphole_V = "";

    /**
     * Holds one thread's share of the picks, per-thread copies of shot and receiver geometry, and
     * that thread's error totals for the current iteration.
     */
    protected class ThreadData
    {
        public int ID;
        /**
         * Refers to the shared Model passed in, not a copy, so calls through it from different
         * threads act on one object.
         */
        public TomoEikonal3D ThreadModel;
        public TomoEikonal3DProfile Profile;

        public long TotalTraces = 0;

        public double[] ShotX;
        public double[] ShotY;
        public double[] ShotZ;
        public double[] ShotDepth;

        public double[] RecX;
        public double[] RecY;
        public double[] RecZ;
        public double[] RecDepth;

        /**
         * Keys are shot and receiver table rows, not IDs, and entries are added only in the final
         * residual iteration; finishMap converts rows to IDs later.
         */
        public HashMap_Integers<TomoEikonal3D.Element> SrcHash = new HashMap_Integers<>();
        public HashMap_Integers<TomoEikonal3D.Element> RecHash = new HashMap_Integers<>();

        /**
         * TraceRow, Hybrid, ShotRow, ReceiverRow and Pick are parallel arrays indexed by pick
         * number, valid from 0 to NumPicks-1.
         */
        public long[] TraceRow;
        public short[] Hybrid;
        public int[] ShotRow;
        public int[] ReceiverRow;
        public float[] Pick;

        public int NumPicks = 0;

        public int Iteration;
        public int NumIter;

        public double SumError;
        public double AverageError;
        /**
         * Starts at 1E-10 instead of zero so AverageError never divides by zero.
         */
        public double ErrorCount;

        /**
         * Capacity is 100 + max(maxPickCount, 1000): a request of 520 gives 1100 slots, and one of
         * 5020 gives 5120. On an exception, the later arrays stay null.
         */
        public ThreadData(int id, TomoEikonal3D parentModel, int maxPickCount)
        {
            try
            {
                ID = id;
                ThreadModel = parentModel;
                Profile = ThreadModel.createNewProfile();
                maxPickCount = 100 + Math.max(maxPickCount,1000);
                ShotRow = new int[maxPickCount];
                ReceiverRow = new int[maxPickCount];
                TraceRow = new long[maxPickCount];
                Hybrid = new short[maxPickCount];
                Pick = new float[maxPickCount];

                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                Table_Abstract ReceiverTable = project.receiverTable();
                Table_Abstract ShotTable = project.shotTable();

                // A missing column yields zeros, so a table without PointDepth gives zero depth
                // for every shot or receiver.
                ShotX = getColArray(ShotTable, "Easting", 0);
                ShotY = getColArray(ShotTable, "Northing", 0);
                ShotZ = getColArray(ShotTable, "Elevation", 0);
                ShotDepth = getColArray(ShotTable, "PointDepth", 0);

                RecX = getColArray(ReceiverTable, "Easting", 0);
                RecY = getColArray(ReceiverTable, "Northing", 0);
                RecZ = getColArray(ReceiverTable, "Elevation", 0);
                RecDepth = getColArray(ReceiverTable, "PointDepth", 0);
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Returns an array of row_count values filled with defVal, overwritten by the column's
         * values when the column exists, or null if reading fails.
         */
        protected double[] getColArray(Table_Abstract table, String column, double defVal)
        {
            try
            {
                int num = table.row_count();
                double[] arr = new double[num];
                Arrays.fill(arr, defVal);

                if (table.column_exists(column))
                {
                    int index = table.column_indexOfColumn(column);
                    for (int r = 0; r < num; r++)
                    {
                        arr[r] = table.getDouble(r, index);
                    }
                }
                return arr;
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
                return null;
            }
        }

        /**
         * Picks beyond capacity are dropped silently; work checks the same length after each call
         * to move on to the next bucket.
         */
        public void addPick(float pick, int shotRow, int recRow, long traceRow)
        {
            try
            {
                if (NumPicks >= ShotRow.length)
                {
                    return;
                }

                TraceRow[NumPicks] = traceRow;
                Pick[NumPicks] = pick;
                ReceiverRow[NumPicks] = recRow;
                ShotRow[NumPicks] = shotRow;
                NumPicks++;
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Creates the element for a row on first use, then lets the element add the error in.
         */
        protected void updateElement(HashMap_Integers<TomoEikonal3D.Element> map, int row, float error)
        {
            try
            {
                if (!map.containsKey(row))
                {
                    map.put(new TomoEikonal3D.Element(row), row);
                }
                TomoEikonal3D.Element element = map.get(row);
                element.addError(error);
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Sums Count, Error and Residual into the parent element with the same row; work calls
         * this only after every thread has finished, so the parent maps are used by one thread.
         */
        public void updateParentHash(HashMap_Integers<TomoEikonal3D.Element> parent, HashMap_Integers<TomoEikonal3D.Element> map)
        {
            try
            {
                for (TomoEikonal3D.Element childElement : map.getValues())
                {
                    int row = childElement.ID;
                    if (!parent.containsKey(row))
                    {
                        parent.put(new TomoEikonal3D.Element(row), row);
                    }

                    TomoEikonal3D.Element parentElement = parent.get(row);
                    parentElement.Count += childElement.Count;
                    parentElement.Error += childElement.Error;
                    parentElement.Residual += childElement.Residual;
                }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Traces each pick through the shared model in order. On updating iterations it feeds
         * weighted statistics into the model; on the last iteration it records residuals per shot
         * and receiver row. In every iteration it accumulates the mean absolute error.
         */
        public void run()
        {
            try
            {
                SrcHash.clear();
                RecHash.clear();

                System.out.println("run started for ID = " + ID);

                // From iteration 4 on, the vertical spray narrows from 3 to 2 cells and its scalar
                // from 0.5 to 0.3.
                int zSpray = 3;
                if (Iteration>=4)
                {
                    zSpray = 2;
                }
                float scalarSprayZ = 0.5f;
                if (Iteration >= 4)
                {
                    scalarSprayZ = 0.3f;
                }

                AverageError = 0;
                SumError = 0;
                ErrorCount = 1E-10;

                // Short offsets are traced as straight lines instead of through the eikonal profile
                double straightLineTransition = 3 * Math.max(ThreadModel.binSizeHorz(), ThreadModel.binSizeVert());
                // Halt is the outer action's flag, so a halt stops every thread partway through
                // its picks.
                for (int n = 0; n < NumPicks && !Halt; n++)
                {
                    // Never reset between iterations, so this count grows across the whole run and
                    // drives work's overall progress percentage.
                    TotalTraces++;
                    int shotRow = ShotRow[n];
                    int recRow = ReceiverRow[n];

                    float pick = Pick[n];

                    // Shot and receiver depths are subtracted from elevations, so rays start and
                    // end at point elevation minus depth.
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
                    // Adding 0.01 under the root keeps the offset positive, at least 0.1, even
                    // when shot and receiver coincide.
                    double off = Math.sqrt(dx * dx + dy * dy + 0.01);

                    double offsetWeight = OffsetCorner/(OffsetCorner+off);
                    offsetWeight = 100* offsetWeight * offsetWeight;
                    offsetWeight = Math.max(offsetWeight, 0.01);

                    if (off < straightLineTransition)
                    {
                        ThreadModel.fireStraightLine(sx, sy, sz-sd, rx, ry, rz-rd);
                        if (Iteration < NumIter)
                        {
                            ThreadModel.updateStatisticsFromStraightLine(pick, (float)offsetWeight);
                        }
                    }
                    else
                    {
                        ThreadModel.populateProfile(Profile, sx, sy, rx, ry);
                        Profile.fireShot((float)(sz-sd));
                        Profile.setReceiver((float)(rz-rd), pick);

                        // Statistics are skipped when the profile path has no points.
                        if (Iteration < NumIter && Profile.NumPathPoints > 0)
                        {
                            ThreadModel.updateStatisticsFromProfile(Profile, pick, (float)offsetWeight, zSpray, scalarSprayZ);
                        }
                    }

                    // Positive error means the modelled time is later than the pick.
                    double error = Profile.ReceiverTime - pick;

                    // The last iteration only collects residuals
                    if (Iteration == NumIter)
                    {
                        updateElement(SrcHash, shotRow, (float) error);
                        updateElement(RecHash, recRow, (float) error);
                    }

                    if (ComputeHybridTimeShifts)
                    {
                        // With off 2000, HybridLMOVelocity 20000, HybridTimeShifts 200 and error
                        // 5, hybrid is 200 + 100 + 5 = 305; the cast to short drops any fraction.
                        double hybrid = HybridTimeShifts + 1000 * off / HybridLMOVelocity + error;
                        Hybrid[n] = (short) hybrid;
                    }

                    error = Math.abs(error);
                    SumError += error;
                    ErrorCount++;
                    AverageError = SumError / ErrorCount;
                }
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }

            System.out.println("run finished for ID = " + ID);
        }
    }

    /**
     * Runs one ThreadData on its own thread; exceptions go to ExceptionMonitor, so the polling
     * loop in work sees the thread end either way.
     */
    protected class LocalThread extends Thread
    {
        protected ThreadData m_td;
        public LocalThread(ThreadData td)
        {
            m_td = td;
        }
        @Override
        public void run()
        {
            try
            {
                m_td.run();
            }
            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }
    }

    /**
     * Builds a new map keyed by each table row's colNameID value and turns the summed Residual and
     * Error into per-pick averages. The elements are changed in place, so the input map's entries
     * are altered too.
     */
    protected HashMap_Integers<TomoEikonal3D.Element> finishMap(Table_Abstract table, String colNameID, HashMap_Integers<TomoEikonal3D.Element> map)
    {
        try
        {
            HashMap_Integers<TomoEikonal3D.Element> newMap = new HashMap_Integers<>();

            int index = table.column_indexOfColumn(colNameID);

            for (TomoEikonal3D.Element e : map.getValues())
            {
                e.ID = table.getInt(e.ID, index);

                e.Residual /= e.Count;
                e.Error /= e.Count;

                e.ComputedResidual = e.Residual;
                newMap.put(e, e.ID);
            }
            return newMap;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Returns false only on an exception or a halt before the iterations begin; a halt during the
     * iterations skips saving but still returns true.
     */
    @Override public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            long startTime = System.currentTimeMillis();

            if(Uphole_LockShallow)
            {
                try
                {
                    IDatabaseConnection dc = project.importDatabase();
                    String sql = String.format("SELECT * FROM %s", Uphole_Table);
                    // Reads at most 1000000 rows of the uphole table.
                    Table_Abstract table = dc.extractTableDataUsingQuery(Uphole_Table, sql, 1000000);
                    Model.createInterpolatedGrid("UpholeVelocity", table, Uphole_X, Uphole_Y, Uphole_V);
                    Model.createInterpolatedGrid("UpholeElevation", table, Uphole_X, Uphole_Y, Uphole_Z);
                }
                catch (Exception uex)
                {
                    uex.printStackTrace();
                    Uphole_LockShallow = false;
                }
            }

            // One extra iteration to compute residuals
            NumIter++;

            ITraceTable traceTable = project.traceTableWrapper().traceTable();

            int indexShotID = traceTable.column_indexOfColumn("ShotID");
            int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
            int indexPick = traceTable.column_indexOfColumn(PickVersion);
            int indexKilled = traceTable.column_indexOfColumn("Killed");

            double totalTraces = NumIter * traceTable.rowCount();
            double traceCount = 0;

            Table_Abstract shotTable = project.shotTable();
            HashMap_Integer shotMap = project.shotMap();

            int indexShotX = shotTable.column_indexOfColumn("Easting");
            int indexShotY = shotTable.column_indexOfColumn("Northing");
            int indexShotZ = shotTable.column_indexOfColumn("Elevation");
            int indexShotDead = shotTable.column_indexOfColumn("Killed");
            // -9999 marks a missing PointDepth column, so shot depth is taken as 0 below.
            int indexShotDepth = -9999;
            if (shotTable.column_exists("PointDepth"))
            {
                indexShotDepth = shotTable.column_indexOfColumn("PointDepth");
            }

            Table_Abstract recTable = project.receiverTable();
            HashMap_Integer recMap = project.receiverMap();

            int indexRecX = recTable.column_indexOfColumn("Easting");
            int indexRecY = recTable.column_indexOfColumn("Northing");
            int indexRecZ = recTable.column_indexOfColumn("Elevation");
            int indexRecDead = recTable.column_indexOfColumn("Killed");

            AzimuthSelector azimuthSelector = new AzimuthSelector();
            azimuthSelector.setLimits(AzimuthCenter, AzimuthRadius, true);

            // Hybrid shifts need the FBP_Back3 column; both parameters are floored at 100 so the
            // velocity divisor is never tiny.
            ComputeHybridTimeShifts = ComputeHybridTimeShifts && traceTable.column_exists("FBP_Back3");
            HybridLMOVelocity = Math.max(HybridLMOVelocity, 100.0);
            HybridTimeShifts = Math.max(HybridTimeShifts, 100.0);

            int indexHybrid = -9999;
            if (ComputeHybridTimeShifts)
            {
                indexHybrid = traceTable.column_indexOfColumn("FBP_Back3");
            }

            ArrayList<ThreadData> threadDataList = new ArrayList<>();

            ApplyDecimation = ApplyDecimation && Decimation >= 2;

            long twobillion = 2000000000;
            int numValid = 0;
            int numOkay = 0;
            int currentThreadIndex = 0;
            ThreadData currentThread = null;

            // Pass 0 counts the valid picks and sizes the thread data, pass 1 distributes the picks
            for (int pass = 0; pass <= 1; pass++)
            {
                numValid = 0;
                numOkay = 0;

                if (pass == 0)
                {
                    messageServer.setMessage_Level1(String.format("Counting valid picks..."));
                }
                if (pass == 1)
                {
                    messageServer.setMessage_Level1(String.format("Preparing thread data..."));
                }

                // Both passes walk the table in the same order with the same filters, so pass 1
                // selects exactly the picks that pass 0 counted.
                for (long row = 0; row < traceTable.rowCount() && !Halt; row++)
                {
                    // Every row's hybrid value is reset to -9999 first, so rows not used keep that
                    // value after the final write-back.
                    if (indexHybrid >= 0 && pass == 0)
                    {
                        traceTable.putFloat(row, indexHybrid, -9999);
                    }

                    int killed = traceTable.getInt(row, indexKilled);
                    int shotID = traceTable.getInt(row, indexShotID);
                    int shotRow = shotMap.get(shotID);

                    int recID = traceTable.getInt(row, indexRecID);
                    int recRow = recMap.get(recID);

                    float pick = traceTable.getFloat(row, indexPick) + (float) PickShift;
                    // A pick is used only if it is at least 10 after PickShift, and the trace, its
                    // shot and its receiver are all not killed.
                    if (pick >= 10 && killed == 0 && !shotTable.getBool(shotRow, indexShotDead) && !recTable.getBool(recRow, indexRecDead))
                    {
                        double sx = shotTable.getDouble(shotRow, indexShotX);
                        double sy = shotTable.getDouble(shotRow, indexShotY);
                        double sz = shotTable.getDouble(shotRow, indexShotZ);
                        double sd = 0;
                        if (indexShotDepth >= 0)
                        {
                            sd = shotTable.getDouble(shotRow, indexShotDepth);
                        }
                        double rx = recTable.getDouble(recRow, indexRecX);
                        double ry = recTable.getDouble(recRow, indexRecY);
                        double rz = recTable.getDouble(recRow, indexRecZ);
                        double dx = sx - rx;
                        double dy = sy - ry;
                        double off = Math.sqrt(dx * dx + dy * dy + 0.01);

                        boolean azimuthOkay = true;
                        if (ApplyAzimuthLimits && off > 0)
                        {
                            double az = Math.atan2(dy, dx);
                            azimuthOkay = azimuthSelector.accept(az);
                        }

                        // Both offset limits are exclusive.
                        if (azimuthOkay && off>MinOffset && off < MaxOffset)
                        {
                            boolean addToThread = false;
                            if (!ApplyDecimation)
                            {
                                addToThread = (pass==1);
                                if (pass==0)
                                {
                                    numValid++;
                                }
                            }
                            else
                            {
                                // numOkay counts every pick that passes the filters, so with
                                // Decimation 3 the 1st, 4th, 7th and so on are kept.
                                if (numOkay%Decimation==0)
                                {
                                    addToThread = (pass==1);
                                    if (pass==0)
                                    {
                                        numValid++;
                                    }
                                }
                                numOkay++;
                            }

                            // Buckets are filled one after another, not round-robin. With 10000
                            // valid picks and 4 threads each bucket holds 2620, so the first three
                            // fill and the last gets 2140.
                            if(addToThread)
                            {
                                currentThread.addPick(pick, shotRow, recRow, row);
                                if (currentThread.NumPicks >= currentThread.ShotRow.length)
                                {
                                    currentThreadIndex++;
                                    if (currentThreadIndex < NumThreads)
                                    {
                                        currentThread = threadDataList.get(currentThreadIndex);
                                    }
                                }
                                // numValid is reset at the start of each pass, so after pass 1 it
                                // counts the picks actually handed to threads.
                                numValid++;
                            }
                        }
                    }
                }
                if (pass==0)
                {
                    // The 20 extra slots, plus the 100 added in ThreadData, leave room so the
                    // picks counted in pass 0 fit in NumThreads buckets.
                    int numPicksperThread = 20 + numValid / NumThreads;
                    for (int n = 0; n < NumThreads; n++)
                    {
                        ThreadData td = new ThreadData(n, Model, numPicksperThread);
                        threadDataList.add(td);
                    }

                    currentThreadIndex = 0;
                    currentThread = threadDataList.get(currentThreadIndex);
                }
            }
            if (Halt)
            {
                return false;
            }
            System.gc();
            System.gc();
            if (Halt)
            {
                return false;
            }

            // Adding 1 keeps the progress division nonzero when no pick is valid; the product
            // spans all iterations to match the cumulative TotalTraces.
            long totalValidTraces = 1 + (long)numValid*NumIter;
            if (Model.getHistory() != null)
            {
                Model.getHistory().addWithTime("Begin batch update");
                Model.getHistory().add("Minimum offset = " + Double.toString(MinOffset));
                Model.getHistory().add("Maximum offset = " + Double.toString(MaxOffset));
                Model.getHistory().add("Offset corner = " + Double.toString(OffsetCorner));
                Model.getHistory().add("Num threads = " + Integer.toString(NumThreads));
                Model.getHistory().add("Smooth radius = " + Integer.toString(SmoothRadius));
                Model.getHistory().add("Pick version = " + PickVersion);
                if (ApplyDecimation && Decimation>1)
                {
                    Model.getHistory().add("Decimation = " + Integer.toString(Decimation));
                }
                else
                {
                    Model.getHistory().add("Picks not decimated");
                }
            }

            HashMap_Integers<TomoEikonal3D.Element> srcHash = new HashMap_Integers<>();
            HashMap_Integers<TomoEikonal3D.Element> recHash = new HashMap_Integers<>();

            for (int iter = 1; iter <= NumIter && !Halt; iter++)
            {
                messageServer.setMessage_Level1(String.format("Working on iteration %d of %d", iter, NumIter));
                if (iter == NumIter)
                {
                    messageServer.setMessage_Level1(String.format("Compute residuals: iteration %d of %d", iter, NumIter));
                }

                long currTime = System.currentTimeMillis();
                for (ThreadData threadData : threadDataList)
                {
                    // Must be set before the threads start, since run reads these fields to choose
                    // spray widths and whether to update or record residuals.
                    threadData.Iteration = iter;
                    threadData.NumIter = NumIter;
                }

                if (iter < NumIter)
                {
                    Model.prepUpdate();
                    // WeightTime falls by 10 per iteration from 90 at iteration 1 and is floored
                    // at 10 from iteration 9 on.
                    Model.WeightTime = 100.f - 10 * iter;
                    Model.WeightTime = Math.max(Model.WeightTime, 10.f);
                    if (Uphole_LockShallow)
                    {
                        Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
                    }
                }

                // New Thread objects are made each iteration because a Java Thread cannot be
                // started twice.
                ArrayList<LocalThread> threads = new ArrayList<>();
                for (ThreadData threadData : threadDataList)
                {
                    threads.add(new LocalThread(threadData));
                }

                for (LocalThread lt : threads)
                {
                    lt.start();
                }

                System.out.println("Threads started...");

                for (LocalThread lt : threads)
                {
                    if(!lt.isAlive())
                    {
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                    }
                }

                boolean keepLooping = true;
                // Polls every 100 ms until no thread is alive, and reports progress at most about
                // once per second.
                while (keepLooping)
                {
                    keepLooping = false;
                    for (LocalThread lt : threads)
                    {
                        keepLooping = keepLooping || lt.isAlive();
                    }

                    if (keepLooping)
                    {
                        Thread.sleep(100);
                    }

                    long checkTime = System.currentTimeMillis();
                    if (checkTime - currTime > 1000)
                    {
                        long total = 0;
                        for (ThreadData threadData : threadDataList)
                        {
                            total += threadData.TotalTraces;
                        }

                        double percent = (100.0 * total) / totalValidTraces;

                        messageServer.setPercentDone(percent);
                        currTime = checkTime;
                    }
                }

                System.out.println("Threads finished");

                // The update schedule tightens with iteration: iteration 1 uses extrapolation
                // 1.04/0.96, smoothing 10 horizontal and 1 vertical, and coarse fraction 0.5;
                // iterations 2 and 3 use 1.015/0.985 and smoothing 8; from 4 on, 1.005/0.995,
                // SmoothRadius, no vertical smoothing and 0.25.
                if (iter<NumIter)
                {
                    if (!Halt)
                    {
                        float extrapolateDown = 1.04f;
                        float extrapolateUp = 0.96f;
                        float fractionCoarse = 0.5f;
                        int smoothH = 10;
                        int smoothZ = 1;
                        float maxPercentChange = 10.f;

                        if (iter >= 2)
                        {
                            extrapolateDown = 1.015f;
                            extrapolateUp = 0.985f;
                            smoothH = 8;
                        }
                        if (iter >= 4)
                        {
                            fractionCoarse = 0.25f;
                            extrapolateDown = 1.005f;
                            extrapolateUp = 0.995f;
                            smoothH = SmoothRadius;
                            smoothZ = 0;
                        }

                        if (iter < NumIter)
                        {
                            Model.finishUpdate(smoothH, smoothZ, extrapolateDown, extrapolateUp, fractionCoarse, NumIter, iter, maxPercentChange);
                        }

                        if (SaveAfterEachIter)
                        {
                            Model.save(Model.name());
                        }
                    }
                    // Velocity is forced to increase with depth only after the first two
                    // iterations.
                    if (iter <= 2)
                    {
                        Model.forceIncreasingVelocity(1.01f);
                    }
                    if (Uphole_LockShallow)
                    {
                        Model.applyUpholeVelocityLayer("UpholeElevation", "UpholeVelocity");
                    }
                    Model.prepWaterVelocity();
                }

                // Averages the threads' mean errors without weighting by pick count, so a thread
                // with fewer picks counts as much as a full one.
                double sumAvgError = 0;
                for (ThreadData threadData : threadDataList)
                {
                    sumAvgError += threadData.AverageError;
                }

                if (Model.getHistory() != null)
                {
                    String s = String.format("Iter %d, error = %f", iter, sumAvgError / threadDataList.size());
                    Model.getHistory().addWithTimeNoSpace(s);
                }

                Model.prepWaterVelocity();
            }

            Model.freeInterpolator();

            // Residuals are merged only after the residual pass has run to the end without a halt.
            if (!Halt)
            {
                for (ThreadData threadData : threadDataList)
                {
                    threadData.updateParentHash(recHash, threadData.RecHash);
                    threadData.updateParentHash(srcHash, threadData.SrcHash);
                }

                // Source and receiver residuals are keyed by the ShotID and ReceiverID values, not
                // by table rows.
                Model.SourceHash = finishMap(shotTable, "ShotID", srcHash);
                Model.ReceiverHash = finishMap(recTable, "ReceiverID", recHash);

                Model.save(Model.name());
                Model.writeResidualsToDatabase();
            }

            if (!Halt && ComputeHybridTimeShifts)
            {
                try
                {
                    for (int t = 0; t < threadDataList.size(); t++)
                    {
                        ThreadData threadData = threadDataList.get(t);
                        for(int n=0; n<threadData.NumPicks; n++)
                        {
                            // Each pick's stored trace row sends its hybrid value back to the row
                            // it came from.
                            traceTable.putFloat(threadData.TraceRow[n], indexHybrid, threadData.Hybrid[n]);
                        }
                    }

                    traceTable.saveCurrentSection();
                }
                catch (Exception errr)
                {
                    errr.printStackTrace();
                }
            }

            if (Model.getHistory() != null)
            {
                if (!Halt)
                {
                    Model.getHistory().add("End batch update");
                    long totalTime = System.currentTimeMillis() - startTime;
                    // The cast applies to totalTime before the integer division, so the message
                    // gets whole seconds from the milliseconds.
                    String timeMessage = Tools_Strings.runTimeMessage((int) totalTime / 1000);
                    Model.getHistory().add("Total time = " + timeMessage);
                }
                else
                {
                    Model.getHistory().add("Batch update HALTED");
                }
                Model.getHistory().save();
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
        return true;
    }
}
