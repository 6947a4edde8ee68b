/*
 * Holds the settings for a 3D eikonal travel-time model update, together with the per-thread
 * workers that trace picks through a model. Each ThreadData copies the parent model and buffers
 * picks through addPick. Its run then traces every buffered pick, either as a straight line or
 * through an eikonal profile, and feeds the misfit statistics into its own model copy. On the pass
 * where Iteration equals NumIter, run instead gathers per-shot and per-receiver errors, which
 * updateParentHash merges into a shared map. finishMap then rekeys that map by a table column and
 * averages it. LocalThread runs one ThreadData on its own thread, and work as shown returns false.
 */
package com.BrasaLin.Action.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

public class Action_Eikonal3D_SimpleThreads extends Action_Base {

    public Action_Eikonal3D_SimpleThreads() {
        RequiresRefractionStaticsProject = true;
        Description = "3D Eikonal model update";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = true;
        DelayTimeDataModified = false;
    }

    public int NumThreads = 2;

    public int NumIter = 10;

    /**
     * MaxOffset and MinOffset are settings only; the code shown here never reads them.
     */
    public double MaxOffset = 12000.0;

    public double MinOffset = 0;

    /**
     * Sets how fast pick weight falls off with offset in run: a weight is 100 at zero offset and
     * 25 when the offset equals OffsetCorner.
     */
    public double OffsetCorner = 1000;

    public int SmoothRadius = 3;

    protected class ThreadData {

        /**
         * Copies the parent model so each thread collects statistics without touching the others.
         * Buffer capacity is at least 1000 plus 100 spare, so 5000 picks give 5100 slots and 200
         * picks give 1100. An exception is logged and leaves any later fields unassigned.
         */
        public ThreadData(int id, TomoEikonal3D parentModel, int maxPickCount) {
            try {
                ID = id;

                ThreadModel = new TomoEikonal3D(parentModel);
                Profile = ThreadModel.createNewProfile();

                maxPickCount = Math.max(maxPickCount, 1000);
                maxPickCount += 100;

                ShotRow = new int[maxPickCount];
                ReceiverRow = new int[maxPickCount];
                TraceRow = new long[maxPickCount];
                Hybrid = new short[maxPickCount];
                Pick = new float[maxPickCount];

                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                ReceiverTable = project.receiverTable();

                ReceiverIndexX = ReceiverTable.column_indexOfColumn("Easting");
                ReceiverIndexY = ReceiverTable.column_indexOfColumn("Northing");
                ReceiverIndexZ = ReceiverTable.column_indexOfColumn("Elevation");

                ShotTable = project.shotTable();
                ShotIndexX = ShotTable.column_indexOfColumn("Easting");
                ShotIndexY = ShotTable.column_indexOfColumn("Northing");
                ShotIndexZ = ShotTable.column_indexOfColumn("Elevation");
                if (ShotTable.column_exists("PointDepth")) {
                    ShotIndexDepth = ShotTable.column_indexOfColumn("PointDepth");
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        /**
         * Once the buffers are full, further picks are dropped silently. Hybrid is not written
         * here; it is filled only by run.
         */
        public void addPick(float pick, int shotRow, int recRow, long traceRow) {
            try {
                if (NumPicks >= ShotRow.length) {
                    return; // overflow
                }

                TraceRow[NumPicks] = traceRow;
                Pick[NumPicks] = pick;
                ReceiverRow[NumPicks] = recRow;
                ShotRow[NumPicks] = shotRow;

                ++NumPicks;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public int ID = 0;
        public TomoEikonal3D ThreadModel;
        public TomoEikonal3DProfile Profile;

        public long TotalTraces = 0;

        public Table_Abstract ShotTable;
        public int ShotIndexX, ShotIndexY, ShotIndexZ;
        /**
         * Stays at the -9999 sentinel when the shot table lacks a PointDepth column, and run then
         * uses zero depth.
         */
        public int ShotIndexDepth = -9999;

        public Table_Abstract ReceiverTable;
        public int ReceiverIndexX, ReceiverIndexY, ReceiverIndexZ;

        public long[] TraceRow;
        public short[] Hybrid;
        public int[] ShotRow;
        public int[] ReceiverRow;
        public float[] Pick;
        public int NumPicks = 0;

        /**
         * Keyed by shot or receiver table row, not by ID, until finishMap rekeys them.
         */
        public HashMap_Integers<TomoEikonal3D.Element> SrcHash = new HashMap_Integers<TomoEikonal3D.Element>();
        public HashMap_Integers<TomoEikonal3D.Element> RecHash = new HashMap_Integers<TomoEikonal3D.Element>();

        /**
         * Creates the element for a row on first use, so repeated errors for one row accumulate in
         * a single element.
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
         * Sums Count, Error and Residual into the parent. Each child element is added into a
         * parent-owned element rather than inserted directly, so the parent holds raw totals until
         * finishMap divides them.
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

        public int Iteration;
        public int NumIter;

        public double SumError;
        public double AverageError;
        public double ErrorCount;

        /**
         * Iteration and NumIter must be set, and picks added, before calling. A pass with
         * Iteration below NumIter updates the model statistics; the pass with Iteration equal to
         * NumIter only collects errors.
         */
        public void run() {
            try {
                SrcHash.clear();
                RecHash.clear();

                System.out.println("run started for ID = " + ID);

                // Iterations 0 to 3 use a vertical spray of 3 with scalar 0.5. From iteration 4
                // onward they narrow to 2 and 0.3.
                int zSpray = 3;
                if (Iteration >= 4) {
                    zSpray = 2;
                }

                float scalarSprayZ = 0.5F;
                if (Iteration >= 4) {
                    scalarSprayZ = 0.3F;
                }

                AverageError = 0;
                SumError = 0;
                // Starting the count at 1.0e-10 keeps the division defined, so after n picks
                // AverageError is effectively SumError / n.
                ErrorCount = 1.0e-10;

                // offsets below this use straight rays instead of the eikonal profile
                double straightLineTransition = 5.0 * Math.max(ThreadModel.binSizeHorz(), ThreadModel.binSizeVert());
                for (int n = 0; n < NumPicks; ++n) {
                    if (Halt) {
                        break;
                    }
                    // Not reset by run, so it counts traces across all passes.
                    ++TotalTraces;

                    int shotRow = ShotRow[n];
                    int recRow = ReceiverRow[n];
                    float pick = Pick[n];

                    double sx = ShotTable.getDouble(shotRow, ShotIndexX);
                    double sy = ShotTable.getDouble(shotRow, ShotIndexY);
                    double sz = ShotTable.getDouble(shotRow, ShotIndexZ);
                    // Shot depth is subtracted from the shot elevation, giving the source height
                    // that is fired.
                    double sd = 0;
                    if (ShotIndexDepth >= 0) {
                        sd = ShotTable.getDouble(shotRow, ShotIndexDepth);
                    }

                    double rx = ReceiverTable.getDouble(recRow, ReceiverIndexX);
                    double ry = ReceiverTable.getDouble(recRow, ReceiverIndexY);
                    double rz = ReceiverTable.getDouble(recRow, ReceiverIndexZ);

                    double dx = sx - rx;
                    double dy = sy - ry;
                    // The 0.01 keeps the offset at 0.1 or more when shot and receiver coincide.
                    double off = Math.sqrt(dx * dx + dy * dy + 0.01);

                    // With OffsetCorner 1000, an offset of 1000 gives 0.5 squared times 100, which
                    // is 25. An offset of 99000 gives 0.01 and then hits the 0.01 floor.
                    double offsetWeight = OffsetCorner / (OffsetCorner + off);
                    offsetWeight = 100.0 * offsetWeight * offsetWeight;
                    offsetWeight = Math.max(offsetWeight, 0.01);

                    if (off < straightLineTransition) {
                        ThreadModel.fireStraightLine(sx, sy, sz - sd, rx, ry, rz);
                        if (Iteration < NumIter) {
                            ThreadModel.updateStatisticsFromStraightLine(pick, (float) offsetWeight);
                        }
                    } else {
                        ThreadModel.populateProfile(Profile, sx, sy, rx, ry);
                        Profile.fireShot((float) (sz - sd));
                        Profile.setReceiver((float) rz, pick);
                        if (Iteration < NumIter && Profile.NumPathPoints > 0) {
                            ThreadModel.updateStatisticsFromProfile(Profile, pick, (float) offsetWeight, zSpray, scalarSprayZ);
                        }
                    }

                    // Positive error means the modelled arrival is later than the pick.
                    double error = Profile.ReceiverTime - pick;
                    if (Iteration == NumIter) {
                        updateElement(SrcHash, shotRow, (float) error);
                        updateElement(RecHash, recRow, (float) error);
                    }

                    if (ComputeHybridTimeShifts) {
                        // For example, an offset of 2000, a velocity of 20000, a shift of 200 and
                        // an error of 5 give 100 + 200 + 5 = 305. The cast to short truncates
                        // toward zero.
                        double hybrid = HybridTimeShifts + 1000.0 * off / HybridLMOVelocity + error;
                        Hybrid[n] = (short) hybrid;
                    }

                    // Absolute values are summed, so positive and negative misfits do not cancel
                    // in AverageError.
                    error = Math.abs(error);
                    SumError += error;
                    ++ErrorCount;
                    AverageError = SumError / ErrorCount;
                }

            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }

            System.out.println("run finished for ID = " + ID);
        }
    }

    /**
     * Changes each element in place: its key goes from table row to the value in colNameID, and
     * Residual and Error go from totals to averages per pick. Returns null if any step throws.
     */
    protected HashMap_Integers<TomoEikonal3D.Element> finishMap(Table_Abstract table, String colNameID, HashMap_Integers<TomoEikonal3D.Element> map) {
        try {
            HashMap_Integers<TomoEikonal3D.Element> newMap = new HashMap_Integers<TomoEikonal3D.Element>();
            int index = table.column_indexOfColumn(colNameID);
            for (TomoEikonal3D.Element e : map.getValues()) {
                e.ID = table.getInt(e.ID, index);
                e.Residual /= e.Count;
                e.Error /= e.Count;
                e.ComputedResidual = e.Residual;
                newMap.put(e, e.ID);
            }
            return newMap;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Lets a ThreadData run concurrently, and logs exceptions instead of letting them end the
     * thread.
     */
    protected class LocalThread extends Thread {

        public LocalThread(ThreadData td) {
            m_td = td;
        }

        protected ThreadData m_td;

        @Override
        public void run() {
            try {
                m_td.run();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
    }
    public boolean SaveAfterEachIter = false;

    public String PickVersion = "FBP_User";

    public double PickShift = 0;
    public TomoEikonal3D Model;

    public boolean ApplyAzimuthLimits = false;
    public double AzimuthCenter = 0;
    /**
     * Half-width in radians around AzimuthCenter, here a quarter of pi, which is 45 degrees.
     */
    public double AzimuthRadius = Math.PI / 4;

    public boolean ComputeHybridTimeShifts = false;
    /**
     * Used by run as the divisor in 1000 × offset / velocity for hybrid shifts.
     */
    public double HybridLMOVelocity = 20000;
    /**
     * Constant added to every hybrid time shift before it is truncated to a short.
     */
    public double HybridTimeShifts = 200;

    public boolean ApplyDecimation = false;
    public int Decimation = 1;

    public boolean Uphole_LockShallow = false;
    public String Uphole_Table = "";
    public String Uphole_X = "";
    public String Uphole_Y = "";
    public String Uphole_Z = "";
    public String Uphole_V = "";

    /**
     * As shown, it performs no update and reports false.
     */
    @Override
    public boolean work(IProgressMonitor messageServer) {
        return false;
    }
}
