package com.BrasaLin.Action;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.io.Serializable;

/**
 * Delay time data shared by the actions of one Action_Thread sequence.
 */

public class Action_SharedDelayTimeData implements Serializable {

    //---------------------------------------------------------------------------
    // Data members.

  /** Branches. */
  public int MaxBranch;
  /** Branches. */
  public double BranchMaxOffset[] = new double[20];
  /** Branches. */
  public double BranchMinOffset[] = new double[20];
  /** Path of the sandbox. */
  public String SandboxPath;
  /** Messenger and progress monitor. */
  public IProgressMonitor Messenger;
  /** Sources. */
  public Action_TableDataV2 Shot;
  /** Receivers. */
  public Action_TableDataV2 Receiver;

  /**
   * Trace table built in the sandbox by createSharedDelayTimeData. It is reopened before that
   * method returns, and the Index fields then refer to columns of the reopened table.
   */
  public TraceTable_Huge SharedTraceTable;

  /**
   * Number of kill reasons for a trace, 0 to 3: a dead shot, a dead receiver, and a nonzero Killed
   * value in the project trace table.
   */
  public int IndexKilled;
  /** Branches. */
  public int IndexBranchUser;
  /** Branches. */
  public int IndexBranchComputed;
  /**
   * Midpoint coordinates, truncated to int when stored.
   */
  public int IndexMidX;
  public int IndexMidY;
  /**
   * Source-receiver distance in project units. Azimuth is in radians from atan2(dy, dx) and is 0
   * when shot and receiver coincide.
   */
  public int IndexOffset;
  public int IndexAzimuth;
  /**
   * Rows in the Shot and Receiver arrays, found through their ID maps.
   */
  public int IndexShotRow;
  public int IndexRecRow;
  /**
   * Indexed by branch number 1..MaxBranch, so MaxBranch must not exceed 9. Element 0 and unused
   * branches hold -9999.
   */
  public int[] IndexTravelTime = new int[10];
  /** Trace table index. */
  public int IndexTraceTableIndex;
  /**
   * User first-break pick, or -9999 when the project trace table has no FBP_User column.
   */
  public int IndexUserPick;

  /**
   * Analysis grid built by prepareTablesAndArrays with the delay-time bin size.
   */
  public Grid3D Grid;

    //---------------------------------------------------------------------------
    // Protected functions.

  protected void prepareTablesAndArrays() throws Exception {
    try {
    RefractionStaticsProject proj = RefractionStaticsProject.singleton();
    Shot = new Action_TableDataV2(proj.shotTable(), proj.shotMap(), MaxBranch);
    Receiver = new Action_TableDataV2(proj.receiverTable(), proj.receiverMap(), MaxBranch);
    // Squared search radius depends on the project units.
    if (proj.units_feet()) {
      // A radius of 100 in feet gives 10000. In other units the radius is 40, giving 1600.
      Receiver.RadiusSquared = 100.0 * 100.0;
      Shot.RadiusSquared = 100.0 * 100.0;
    } else {
      Receiver.RadiusSquared = 40.0 * 40.0;
      Shot.RadiusSquared = 40.0 * 40.0;
    }
    RefractionStaticsProject.singleton();
    // Works on a clone of the project grid conversion, with square bins of the analysis bin size.
    Grid3D_Conversion grid = proj.getGrid3D_Conversion().clone();
    double bs = RefractionStaticsProject.delayTimeData().getAnalysisGridBinSize();
    grid.setBinSize(bs, bs);
    grid.prepareRangeFinder();
    Tools_RefractionStaticsProject.gridRange3D(grid);
    Grid = new Grid3D(grid);
    } catch (Exception error) {
      // Logged and rethrown, so the caller still sees the failure.
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  //---------------------------------------------------------------------------
  // Public functions.

  /**
   * Computes the mean delay times at the sources and at the
   * receivers and, if applyShift is true, uses the result to shift
   * the delay times at the sources and the receivers in opposite directions.
   */

  public void ensureNoBias(boolean applyShift) {
    try {

    double shotAverage, recAverage, shift;

    // For each branch 1..MaxBranch, half the difference of the means goes to each side. Shot mean
    // 12 and receiver mean 8 give a shift of 2: shots move by -2 and receivers by +2. Errors are
    // only logged.
    for (int b=1; b<=MaxBranch; b++) {
      shotAverage = Shot.computeAverageDelayTime(b);
      recAverage = Receiver.computeAverageDelayTime(b);

      shift = 0.5*(shotAverage - recAverage);

      System.out.println("Delay time bias = " + shift);
      if (applyShift) {
        Shot.shiftDelayTimes(b, -shift);
        Receiver.shiftDelayTimes(b, shift);
      }
    }
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }



  /**
   * Writes the modified delay time data back to the database and reloads the project data.
   * @param ComputingShearWaveDelayTimes      true if computing shear-wave delay times, false otherwise.
   */
  public void finalizeDelayTimeData(boolean ComputingShearWaveDelayTimes) throws Exception {
    try {

    // Order matters: update tables, force increasing values, interpolate, write to the database,
    // then reload the project.
    RefractionStaticsProject proj = RefractionStaticsProject.singleton();
    DelayTimeData dtd = RefractionStaticsProject.delayTimeData();

    // Shot tables are not updated when computing shear-wave delay times.
    if(!ComputingShearWaveDelayTimes)
    	Shot.updateTables(ComputingShearWaveDelayTimes);
    // Receiver tables are updated in both modes.
    Receiver.updateTables(ComputingShearWaveDelayTimes);

    // Sets the flags on both sides when forcing changed anything, so updateDatabase writes the
    // changes.
    boolean modDT  = dtd.forceIncreasingDelayTimes();
    if (modDT) {
      Shot.Modified_DelayTime = true;
      Receiver.Modified_DelayTime = true;
    }
    boolean modVel = dtd.forceIncreasingVelocities();
    if (modVel) {
      Shot.Modified_Velocity = true;
      Receiver.Modified_Velocity = true;
    }

    // If computing shear-wave delay times, interpolate the receiver delay times
    // of each branch onto the shot table.
    Tools_RefractionStaticsProject t;
    if(ComputingShearWaveDelayTimes) {
      t = new Tools_RefractionStaticsProject();

      for (int b=1; b<=MaxBranch; b++) {
        t.interpolateFromTableToTable(Receiver.Table, Shot.Table, Pecos.getConvWave_DT(b));
      }
    }
    Shot.updateDatabase(dtd.WeatherVelocityModified, ComputingShearWaveDelayTimes);
    Receiver.updateDatabase(dtd.WeatherVelocityModified, ComputingShearWaveDelayTimes);
    // Reloads so the project sees the values just written.
    proj.reloadAllData();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }


  /**
   * Smooths the values of two sets of points together on a common grid.
   * @param radius          search radius.
   * @param x1              X coordinates of the first array. May be null.
   * @param y1              Y coordinates of the first array. May be null.
   * @param v1              Values of the first array. May be null.
   * @param x2              X coordinates of the second array. May be null.
   * @param y2              Y coordinates of the second array. May be null.
   * @param v2              Values of the second array. May be null.
   */
  public void smooth(double radius, double x1[], double y1[], double v1[], double x2[], double y2[], double v2[]) throws Exception {
    try {

    RefractionStaticsProject proj = RefractionStaticsProject.singleton();
    // Grid cells are a tenth of the radius. A radius of 50 gives cells of 5.
    Grid3D grid = proj.getEmptyGrid3D(0.1 * radius, 0.1 * radius, 0.1 * radius);
    grid.interp_Prep();
    grid.interp_ZeroArrays();

    // When both sets are null, this returns after preparing the grid and changes nothing. Each x,
    // y and v triple must have equal lengths.
    if (x1==null && x2==null) return;

    // Add values at shots to the interpolator.

    if (x1 != null) {
      for (int n=0; n<x1.length; n++) {
        grid.interp_Add(x1[n], y1[n], (float)v1[n], 0.0f);
      }
    }

    // Add delay times at receivers to the interpolator.

    if (x2 != null) {
      for (int n=0; n<x2.length; n++) {
        grid.interp_Add(x2[n], y2[n], (float)v2[n], 0.0f);
      }
    }

    // Fixed at 10 whatever radius is passed.
    int smoothRad = 10;

    grid.interp_Finish(smoothRad);

    // Overwrites v1 and v2 in place with the grid value nearest each point, so both sets come from
    // one smoothed surface.
    if (x1 != null) {
      for (int n=0; n<x1.length; n++) {
        v1[n] = grid.getNearestValue(x1[n], y1[n]);
      }
    }

    if (x2 != null) {
      for (int n=0; n<x2.length; n++) {
        v2[n] = grid.getNearestValue(x2[n], y2[n]);
      }
    }
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }


  // ---------------------------------------
  // Action manager functions.
  // ---------------------------------------

  /**
   * Builds a trace table in the sandbox that holds, for each usable trace,
   * the shot and receiver rows, kill count, branch, midpoint, offset,
   * azimuth and user pick.
   */
  public void createSharedDelayTimeData(String sandboxPath, boolean completeTraceTable) {
    try {
    SandboxPath = sandboxPath;
    // Messenger must be set before this is called.
    Messenger.setPercentDone(0.0);
    Messenger.setDescription("Creating shared trace table");

    RefractionStaticsProject proj = RefractionStaticsProject.singleton();
    // Reload and forcing happen before MaxBranch is read and the tables are built.
    proj.reloadAllData();
    DelayTimeData dtd = RefractionStaticsProject.delayTimeData();
    dtd.forceIncreasingDelayTimes();
    dtd.forceIncreasingVelocities();
    MaxBranch = dtd.branchAssignment().maxBranch();
    prepareTablesAndArrays();

    // Min starts at MAX_VALUE so the first offset in a branch sets it.
    for (int b=0; b<BranchMinOffset.length; b++) {
      BranchMinOffset[b] = Double.MAX_VALUE;
      BranchMaxOffset[b] = Double.MIN_VALUE;
    }
    for (int b=0; b<IndexTravelTime.length; b++) {
      IndexTravelTime[b] = -9999;
    }

    ITraceTable traceTable = proj.traceTableWrapper().traceTable();

    // Columns of the shared trace table.

    Table_Abstract tempTable = new Table_Memory();
    IndexKilled          = tempTable.column_append("Killed", DataType.Int);
    IndexBranchUser      = tempTable.column_append("Branch_DelayTime", DataType.Int);
    IndexBranchComputed  = tempTable.column_append("Branch_Computed", DataType.Int);
    IndexMidX            = tempTable.column_append("CdpX", DataType.Int);
    IndexMidY            = tempTable.column_append("CdpY", DataType.Int);
    IndexShotRow         = tempTable.column_append("ShotRow", DataType.Int);
    IndexRecRow          = tempTable.column_append("RecRow", DataType.Int);
    IndexTraceTableIndex = tempTable.column_append("TraceTableIndex", DataType.Int);
    IndexUserPick        = tempTable.column_append("FBP_User", DataType.Float);
    // Adds one travel-time column per branch, tt1..ttMaxBranch.
    for (int b=1; b<=MaxBranch; b++) {
      String ttname = "tt" + Integer.toString(b);
      IndexTravelTime[b] = tempTable.column_append(ttname, DataType.Float);
    }
    IndexOffset  = tempTable.column_append("Offset", DataType.Float);
    IndexAzimuth = tempTable.column_append("Azimuth", DataType.Float);

    String tempTraceTablePath = Tools_FileSystem.confirmSubDirectoryExists(SandboxPath, "Trace");
    SharedTraceTable = new TraceTable_Huge(tempTraceTablePath, "Trace", tempTable, 4);

    BranchAssignment ba = proj.getDelayTimeData().branchAssignment();

    // -9999 marks a missing column; later checks test for >= 0.
    int traceKilledIndex = -9999;
    if (traceTable.column_exists("Killed")) {
      traceKilledIndex = traceTable.column_indexOfColumn("Killed");
    }
    int indexPick = -9999;
    if (traceTable.column_exists("FBP_User")) {
      indexPick = traceTable.column_indexOfColumn("FBP_User");
    }
    int indexTraceShotID = traceTable.column_indexOfColumn("ShotID");
    int indexTraceRecID = traceTable.column_indexOfColumn("ReceiverID");

    // Traces whose shot or receiver ID is missing from the maps are skipped and only counted.
    int badID = 0;
    for (long row=0; row<traceTable.rowCount(); row++) {
      int shotID = traceTable.getInt(row, indexTraceShotID);
      int recID = traceTable.getInt(row, indexTraceRecID);
      boolean indexOK = Shot.Map.containsKey(shotID) && Receiver.Map.containsKey(recID);
      if (!indexOK) {
        badID++;
      }
      if (indexOK) {
        int shotRow = Shot.Map.get(shotID);
        int recRow = Receiver.Map.get(recID);

        boolean shotKilled = !Shot.Alive[shotRow];
        boolean recKilled = !Receiver.Alive[recRow];
        boolean traceKilled = false;
        if (traceKilledIndex >= 0) {
          traceKilled = traceTable.getInt(row, traceKilledIndex) != 0;
        }
        int killed = 0;
        if (shotKilled) killed++;
        if (recKilled) killed++;
        if (traceKilled) killed++;

        // Midpoint, offset and azimuth.

        double rx = Receiver.X[recRow];
        double ry = Receiver.Y[recRow];
        double sx = Shot.X[shotRow];
        double sy = Shot.Y[shotRow];
        double mx = 0.5*(rx + sx);
        double my = 0.5*(ry + sy);
        double dx = rx - sx;
        double dy = ry - sy;
        // Shot at (0,0) and receiver at (30,40) give midpoint (15,20), offset 50 and azimuth
        // atan2(40,30), about 0.927. The 1e-20 term leaves coincident points with an offset near
        // 1e-10, below 1e-05, so their azimuth stays 0.
        double off = Math.sqrt(dx*dx + dy*dy + 1e-20);
        double az = 0.0;
        if (off > 1e-05) {
          az = Math.atan2(dy, dx);
        }

        int branch = ba.getBranch(mx, my, off);
        boolean branchOkay = false;
        // Only branches 1..19 are counted; element 0 is never used.
        if (branch >= 1 && branch < BranchMinOffset.length) {
          branchOkay = true;
          BranchMinOffset[branch] = Math.min(BranchMinOffset[branch], off);
          BranchMaxOffset[branch] = Math.max(BranchMaxOffset[branch], off);
        }

        // Picks at or below -200 count as unpicked.
        boolean pickOkay = true;
        if (indexPick >= 0) {
          float pick = traceTable.getInt(row, indexPick);
          pickOkay = pick > -200.0f;
        }

        // With completeTraceTable set, every trace with known IDs is kept, even with a bad branch
        // or pick.
        if (completeTraceTable || branchOkay && pickOkay) {
          int r = tempTable.row_increment();
          // Links the row back to its row in the project trace table.
          tempTable.putLong(r, IndexTraceTableIndex, row);
          tempTable.putInt(r, IndexKilled, killed);
          tempTable.putInt(r, IndexBranchUser, branch);
          tempTable.putFloat(r, IndexUserPick, -9999.0f);
          if (indexPick >= 0) {
            tempTable.putFloat(r, IndexUserPick, traceTable.getFloat(row, indexPick));
          }
          tempTable.putFloat(r, IndexOffset, (float)off);
          tempTable.putFloat(r, IndexAzimuth, (float)az);
          tempTable.putInt(r, IndexShotRow, shotRow);
          tempTable.putInt(r, IndexRecRow, recRow);
          tempTable.putInt(r, IndexMidX, (int)mx);
          tempTable.putInt(r, IndexMidY, (int)my);

          // Flush the buffered rows to the shared trace table.
          if (tempTable.row_count() > 50000) {
            SharedTraceTable.appendTable(tempTable);
            tempTable.row_clear(false);
            double percent = 100.0 * row / traceTable.rowCount();
            Messenger.setPercentDone(percent);
          }
        }
      }
    }
    System.out.println("badID = " + badID);

    // Appends whatever remains in the buffer.
    if (tempTable.row_count() > 0) {
      SharedTraceTable.appendTable(tempTable);
      tempTable.row_clear(false);
    }
    // Must finish appending before the table is reopened.
    SharedTraceTable.finishedAppending(null);

    // Reopen the finished table and look up the column indices in it.

    SharedTraceTable = null;
    // Indices are re-read by name from the stored table. IndexTraceTableIndex and IndexUserPick
    // keep their values from the buffer layout.
    SharedTraceTable = new TraceTable_Huge(tempTraceTablePath, "Trace");
    IndexKilled         = SharedTraceTable.column_indexOfColumn("Killed");
    IndexBranchUser     = SharedTraceTable.column_indexOfColumn("Branch_DelayTime");
    IndexBranchComputed = SharedTraceTable.column_indexOfColumn("Branch_Computed");
    IndexMidX           = SharedTraceTable.column_indexOfColumn("CdpX");
    IndexMidY           = SharedTraceTable.column_indexOfColumn("CdpY");
    IndexShotRow        = SharedTraceTable.column_indexOfColumn("ShotRow");
    IndexRecRow         = SharedTraceTable.column_indexOfColumn("RecRow");
    for (int b=1; b<=MaxBranch; b++) {
      String ttname = "tt" + Integer.toString(b);
      IndexTravelTime[b] = SharedTraceTable.column_indexOfColumn(ttname);
    }
    IndexOffset  = SharedTraceTable.column_indexOfColumn("Offset");
    IndexAzimuth = SharedTraceTable.column_indexOfColumn("Azimuth");

    Messenger.setPercentDone(0.0);
    } catch (Exception ex) {
      // Logged and rethrown unchecked, so the caller still sees the failure.
      ExceptionMonitor.add(ex);
      throw new RuntimeException(ex);
    }
  }

}
