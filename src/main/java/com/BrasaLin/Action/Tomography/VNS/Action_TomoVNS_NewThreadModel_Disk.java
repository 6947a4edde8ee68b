/*
 * Runs a multi-threaded, iterative travel-time tomography update on a Tomo_VNS model. work() scans
 * the project trace table twice: the first pass counts the picks that pass the kill, pick, offset,
 * azimuth and decimation tests, and the second pass splits those picks across ThreadData workers,
 * each of which spools its share into its own disk-backed TraceTable_Huge. On each iteration
 * work() starts one LocalThread per worker. Each worker predicts a time for each stored pick and
 * feeds the misfit into the Tomo_VNS instance that all workers share. work() then smooths, clips
 * and constrains the model before the next pass. The extra final iteration only gathers residuals,
 * which are merged into per-shot and per-receiver maps. It can also write predicted times and
 * hybrid shifts back to the trace table.
 */
package com.BrasaLin.Action.Tomography.VNS;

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
import com.BrasaLin.Refraction.Tomography.VNS.TomoProfileV2_VNS;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Tools.Tools_Math;

import java.util.ArrayList;
import java.util.Arrays;

public class Action_TomoVNS_NewThreadModel_Disk extends Action_Base
{
  /**
   * Declares what the action needs from its base class: a loaded refraction statics project and
   * the complete trace table, but no delay-time data, and it leaves delay-time data unchanged.
   */
  public Action_TomoVNS_NewThreadModel_Disk()
  {
    super();
    RequiresRefractionStaticsProject = true;
    Description = "VNS tomography model update";
    RequiresDelayTimeData = false;
    MemoryRequired = 512;
    RequiresCompleteTraceTable = true;
    DelayTimeDataModified = false;
  }
  /**
   * Number of ThreadData workers. Each worker is given a quota of 20 + validPicks/NumThreads
   * picks.
   */
  public int NumThreads = 2;
  public boolean ApplyConstraint = false;
  /**
   * Number of model-update iterations. Each call to work() adds one to this value, so the last
   * pass only computes residuals and predicted times and does not update the model.
   */
  public int NumIter = 10;
  public int Iter = 1;
  /**
   * Unweighted mean, over all workers, of each worker's mean absolute misfit in the most recent
   * iteration.
   */
  public double AverageError = 0;
  /**
   * When set, clipVelocity bounds the model between MinAllowedVel and MaxAllowedVel after each
   * update.
   */
  public boolean LimitVel = false;
  public double MaxAllowedVel = 19000;
  public double MinAllowedVel = 2500;
  /**
   * A pick is kept only when its offset is strictly between MinOffset and MaxOffset. MaxOffset/4
   * is also the offset above which decimation starts.
   */
  public double MaxOffset = 12000;
  public double MinOffset = 0;
  /**
   * Sets the offset weight 100*corner/(corner+offset), with a floor of 0.01. With a corner of
   * 1000, an offset of 1000 gets weight 50 and an offset of 3000 gets weight 25.
   */
  public double OffsetCorner = 1000;
  /**
   * Vertical smoothing radius. During the first third of the iterations it is raised to at least
   * 1.
   */
  public int SmoothRadiusZ = 0;
  /**
   * Horizontal smoothing radius. It is used only from iteration 6 on; earlier iterations use a
   * fixed radius of 6.
   */
  public int SmoothRadiusH = 3;
  public double SmoothDecay = 0.2;
  public boolean SaveAfterEachIter = false;
  /**
   * Name of the trace-table column that holds the picks. PickShift is added to each pick before
   * the minimum-pick test of 10.
   */
  public String PickVersion = "FBP_User";
  public double PickShift = 0;
  
  /**
   * When false, finishUpdate is asked to force velocity to increase with depth.
   */
  public boolean AllowInversions = false;
  public Tomo_VNS Model;
  /**
   * When either flag is set, the model statistics use depth-weighted ray paths instead of the
   * offset weight.
   */
  public boolean RaypathDepthWeight = false;
  public boolean RaypathDepthWeightSq = false;
  
  public boolean ApplyAzimuthLimits=false;
  public double AzimuthCenter=0;
  public double AzimuthRadius=Math.PI/4.0;
  
  /**
   * Predicted times are written only when this column exists in the trace table; otherwise work()
   * turns PredictTravelTimes off.
   */
  public String PredictedPickColumn = "";
  public boolean PredictTravelTimes = false;
  
  /**
   * Needs an existing "FBP_Back3" column. Each stored value is HybridTimeShifts +
   * 1000*offset/HybridLMOVelocity + misfit, and both parameters are raised to at least 100.
   */
  public boolean ComputeHybridTimeShifts = false;
  public double HybridLMOVelocity = 20000;
  public double HybridTimeShifts = 200;
  
  /**
   * Decimation stays on only when Decimation is 2 or more. It then keeps every Decimation-th pick
   * among those at or beyond MaxOffset/4.
   */
  public boolean ApplyDecimation=false;
        public int Decimation=1;
        
        public boolean UseNewInterpolation = false;
        /**
         * Three shallow-lock modes are available. The uphole survey model takes precedence and
         * turns off the other two; the gridded uphole table, when it loads, turns off the fixed
         * LockDepth/LockVelocity lock.
         */
        public boolean Uphole_LockShallow = false;
        public boolean UpholeModel_LockShallow = false;
        public String Uphole_Table="";
        public String Uphole_ModelName="";
        public String Uphole_X="";
        public String Uphole_Y="";
        public String Uphole_Z="";
        public String Uphole_V="";
        public boolean LockShallowVelocity = false;
        public double LockDepth = 100;
        public double LockVelocity = 100;
 /**
  * Forward-propagation subsample factor. Each profile clamps it to the range 2..5, and it is
  * raised to 3 at iteration 2*NumIter/3 when below that.
  */
 public int SubSample = 2;

  /**
   * Per-worker state. Each worker keeps its own picks on disk, its own ray profile, its residual
   * maps and its error sums, but ThreadModel points to the same parent model for every worker.
   * Shot and receiver coordinates are cached as arrays indexed by table row.
   */
  protected class ThreadData
  {
    public Tomo_VNS ThreadModel;
    public TomoProfileV2_VNS Profile;
    public int ID;
    public long TotalTraces=0;
    public double[] ShotX;
    public double[] ShotY;
    public double[] ShotZ;
    public double[] ShotDepth;
    public double[] RecX;
    public double[] RecY;
    public double[] RecZ;
    public double[] RecDepth;
    /**
     * Keyed by shot or receiver table row, not by ID. These maps are filled only on the final
     * iteration.
     */
    public HashMap_Integers<Tomo_VNS.Element> SrcHash=new HashMap_Integers();
    public HashMap_Integers<Tomo_VNS.Element> RecHash=new HashMap_Integers();
    /**
     * TempDiskTable is an in-memory buffer. addPick flushes it into TempTraceTable, which is
     * stored in a per-worker sandbox subdirectory.
     */
    public TraceTable_Huge TempTraceTable;
    public Table_Abstract TempDiskTable=new Table_Memory();
    public String DiskPath;
    /**
     * The trace row is stored as two ints, its quotient and remainder by 1,000,000, so that long
     * row numbers survive storage in int columns.
     */
    public int IndexRowBig;
    public int IndexRowSmall;
    public int IndexShotRow;
    public int IndexReceiverRow;
    public int IndexPick;
    public int IndexHybrid;
    public int IndexPredict;
    public int Iteration;
    public int NumIter;
    public double SumError;
    public double AverageError;
    /**
     * Starts at a tiny positive value so the average never divides by zero, even when the worker
     * holds no picks.
     */
    public double ErrorCount;
    /**
     * Creates the subdirectory "Trace<id>", defines the seven buffer columns and opens the huge
     * table over them. Any failure is reported to ExceptionMonitor, and the fields set after that
     * point stay unset.
     */
    public ThreadData(int id, Tomo_VNS parentModel, long maxPickCount, int subSample)
    {
      try
      {
        this.DiskPath = Tools_FileSystem.confirmSubDirectoryExists(Action_TomoVNS_NewThreadModel_Disk.this.SandboxPath, "Trace" + Integer.toString(id));
        this.IndexRowBig = this.TempDiskTable.column_append("Big", DataType.Int);
        this.IndexRowSmall = this.TempDiskTable.column_append("Small", DataType.Int);
        this.IndexPick = this.TempDiskTable.column_append("Pick", DataType.Float);
        this.IndexHybrid = this.TempDiskTable.column_append("Hybrid", DataType.Int);
        this.IndexPredict = this.TempDiskTable.column_append("Predict", DataType.Int);
        this.IndexShotRow = this.TempDiskTable.column_append("Shot", DataType.Int);
        this.IndexReceiverRow = this.TempDiskTable.column_append("Receiver", DataType.Int);
        
        this.TempTraceTable = new TraceTable_Huge(this.DiskPath, "Trace", this.TempDiskTable, 1);
        this.ID = id;
        this.ThreadModel = parentModel;
        // Clamps the subsample factor: 1 becomes 2 and 7 becomes 5.
        subSample = Math.max(subSample,2);
        subSample = Math.min(subSample,5);
        this.Profile = this.ThreadModel.createNewProfileV2(subSample);
        RefractionStaticsProject project = RefractionStaticsProject.singleton();
        Table_Abstract ReceiverTable = project.receiverTable();
        Table_Abstract ShotTable = project.shotTable();
        // When the PointDepth column is missing, the depths come back as all zeros, which places
        // the points at the surface elevation.
        this.ShotX = getColArray(ShotTable, "Easting", 0.0);
        this.ShotY = getColArray(ShotTable, "Northing", 0.0);
        this.ShotZ = getColArray(ShotTable, "Elevation", 0.0);
        this.ShotDepth = getColArray(ShotTable, "PointDepth", 0.0);
        this.RecX = getColArray(ReceiverTable, "Easting", 0.0);
        this.RecY = getColArray(ReceiverTable, "Northing", 0.0);
        this.RecZ = getColArray(ReceiverTable, "Elevation", 0.0);
        this.RecDepth = getColArray(ReceiverTable, "PointDepth", 0.0);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
    
    /**
     * Returns one value per table row. It fills the array with defVal when the column is absent,
     * and returns null if reading fails.
     */
    protected final double[] getColArray(Table_Abstract table, String column, double defVal)
    {
      try
      {
        int num = table.row_count();
        double[] arr = new double[num];
        Arrays.fill(arr, defVal);
        if (table.column_exists(column))
        {
          int index = table.column_indexOfColumn(column);
          for (int r=0; r<num; r++)
          {
            arr[r] = table.getDouble(r, index);
          }
        }
        return arr;
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
      return null;
    }
    
    /**
     * Only the row, shot, receiver and pick columns are filled here; run() fills Predict and
     * Hybrid later. For example, trace row 3,456,789 is stored as big 3 and small 456,789.
     */
    public void addPick(float pick, int shotRow, int recRow, long traceRow)
    {
      try
      {
        long big = traceRow / 1000000;
        long small = traceRow - big * 1000000;
        int r = this.TempDiskTable.row_increment();
        this.TempDiskTable.putInt(r, this.IndexRowBig, (int)big);
        this.TempDiskTable.putInt(r, this.IndexRowSmall, (int)small);
        this.TempDiskTable.putInt(r, this.IndexShotRow, shotRow);
        this.TempDiskTable.putInt(r, this.IndexReceiverRow, recRow);
        this.TempDiskTable.putFloat(r, this.IndexPick, pick);
        
        // Flushes to disk once the buffer passes 50,000 rows, so memory use per worker stays
        // bounded however many picks it receives.
        if (this.TempDiskTable.row_count() > 50000)
        {
          this.TempTraceTable.appendTable(this.TempDiskTable);
          this.TempDiskTable.row_clear(false);
        }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }    
      
    /**
     * Flushes the remaining buffered rows and closes appending. work() calls this when a worker
     * reaches its quota or at the end of the scan, before any run().
     */
    public void finishedAddingPicks()
    {
      try
      {
        if (this.TempDiskTable.row_count() > 0)
        {
          this.TempTraceTable.appendTable(this.TempDiskTable);
          this.TempDiskTable.row_clear(true);
        }
        this.TempTraceTable.finishedAppending(null);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
    
    /**
     * Creates an Element for a row the first time that row is seen, then adds this misfit to it.
     */
    protected void updateElement(HashMap_Integers<Tomo_VNS.Element> map, int row, float error)
    {
      try
      {
        if (map.containsKey(row) == false)
        {
          map.put(new Tomo_VNS.Element(row), row);
        }
        Tomo_VNS.Element element = map.get(row);
        element.addError(error);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
    
    /**
     * Adds each child element's Count, Error and Residual into the parent entry with the same key.
     * The keys are still table rows here, so this must run before finishMap converts them to IDs.
     */
    public void updateParentHash(HashMap_Integers<Tomo_VNS.Element> parent, HashMap_Integers<Tomo_VNS.Element> map)
    {
      try
      {
        for (Tomo_VNS.Element childElement : map.getValues())
        {
          int row = childElement.ID;

          if (parent.containsKey(row) == false)
          {
            parent.put(new Tomo_VNS.Element(row), row);
          }
          Tomo_VNS.Element parentElement = parent.get(row);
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
     * Processes every stored pick once per iteration and stops early when Halt is set. TotalTraces
     * is never reset, so it counts the picks handled across all iterations for the progress bar.
     */
    public void run()
    {
      try
      {
        this.SrcHash.clear();
        this.RecHash.clear();
        
        // zSpray is 1 before iteration 6 and 0 from then on. The spray scalar is 0.5 for
        // iterations 1 to 3 and 0.4 from iteration 4.
        int zSpray = 1;
        if (this.Iteration >= 4){zSpray=1;}
        if (this.Iteration >= 6){zSpray=0;}
        
        float scalarSprayZ = 0.5F;
        if (this.Iteration >= 4){scalarSprayZ=0.4F;}

        this.AverageError = 0;
        this.SumError = 0;
        this.ErrorCount = 0.0000000001;
        // Offsets shorter than three horizontal bins skip ray tracing. With a bin size of 50,
        // offsets under 150 use the straight-line time.
        double straightLineTransition = 3 * this.ThreadModel.binSizeHorz();
        for (long n = 0; (n < this.TempTraceTable.rowCount()) && (Action_TomoVNS_NewThreadModel_Disk.this.Halt == false); n++)
        {
          this.TotalTraces++;
          int shotRow = this.TempTraceTable.getInt(n, this.IndexShotRow);
          int recRow = this.TempTraceTable.getInt(n, this.IndexReceiverRow);
          float pick = this.TempTraceTable.getFloat(n, this.IndexPick);
          
          double sx = this.ShotX[shotRow];
          double sy = this.ShotY[shotRow];
          double sz = this.ShotZ[shotRow];
          double sd = this.ShotDepth[shotRow];
          
          double rx = this.RecX[recRow];
          double ry = this.RecY[recRow];
          double rz = this.RecZ[recRow];
          double rd = this.RecDepth[recRow];
          
          // Negative point depths are set to zero, so elevation minus depth never places a shot or
          // receiver above its elevation.
          if (sd < 0.0){sd = 0.0;}
          if (rd < 0.0){rd = 0.0;}
          
          //  get offest and compute the weight
          double dx = sx - rx;
          double dy = sy - ry;
          // The added 0.01 keeps the offset at least 0.1, so a zero-offset pick still gets a
          // finite weight of at most 100.
          double off = Math.sqrt(dx * dx + dy * dy + 0.01);
          double offsetWeight = 100 * Action_TomoVNS_NewThreadModel_Disk.this.OffsetCorner / (Action_TomoVNS_NewThreadModel_Disk.this.OffsetCorner + off);
          offsetWeight = Math.max(offsetWeight,0.01);
          double error = 0;
          // Short-offset picks add only to the misfit and the residuals; they never update the
          // model statistics.
          if (off < straightLineTransition)  //  Straight line method for short offset
          {
            error = this.ThreadModel.StraightLineTotalTime - pick;
            this.TempTraceTable.putInt(n, this.IndexPredict, (int)this.ThreadModel.StraightLineTotalTime);
          }
          else  //  Dynamic programming method
          {
            // Builds the profile along the source-to-receiver line, fires the shot at elevation
            // minus depth, and reads the predicted arrival at the receiver. The predicted time is
            // stored truncated to an int.
            this.ThreadModel.populateProfileV2(this.Profile, sx, sy, rx, ry, false);
            this.Profile.fireShot((float)(sz - sd));
            this.Profile.setReceiver((float)(rz - rd), pick);
            error = this.Profile.ReceiverTime - pick;
            this.TempTraceTable.putInt(n, this.IndexPredict, (int)this.Profile.ReceiverTime);
            // The model statistics are updated only on update iterations and only when the profile
            // reaches receiver index 3 or beyond.
            if ((this.Iteration < this.NumIter) && (this.Profile.MaxReceiverIndex >= 3))
            {
              if (Action_TomoVNS_NewThreadModel_Disk.this.RaypathDepthWeight || Action_TomoVNS_NewThreadModel_Disk.this.RaypathDepthWeightSq)
              {
                this.ThreadModel.updateStatisticsFromProfileV2(this.Profile, pick, Action_TomoVNS_NewThreadModel_Disk.this.RaypathDepthWeight, Action_TomoVNS_NewThreadModel_Disk.this.RaypathDepthWeightSq, zSpray, scalarSprayZ);
              }
              else
              {
                this.ThreadModel.updateStatisticsFromProfileV2(this.Profile, pick, (float)offsetWeight, zSpray, scalarSprayZ);
              }
            }
          }
          
          //  Update shot and receiver hash tables
          if (this.Iteration == this.NumIter)
          {
            // The signed misfit is kept per shot row and per receiver row, so the residuals keep
            // their sign.
            updateElement(this.SrcHash, shotRow, (float)error);
            updateElement(this.RecHash, recRow, (float)error);
          }
          
          if (Action_TomoVNS_NewThreadModel_Disk.this.ComputeHybridTimeShifts)
          {
            // For example, with shifts of 200, an offset of 4000 and a velocity of 20000, the
            // stored value is 200 + 200 + the misfit, truncated to an int.
            double hybrid = Action_TomoVNS_NewThreadModel_Disk.this.HybridTimeShifts + 1000*off/Action_TomoVNS_NewThreadModel_Disk.this.HybridLMOVelocity + error;
            this.TempTraceTable.putInt(n, this.IndexHybrid, (int)hybrid);
          }
          // The absolute value is used so that positive and negative misfits do not cancel in the
          // reported average.
          error = Math.abs(error);
          this.SumError += error;
          this.ErrorCount += 1.0;
          this.AverageError = this.SumError / this.ErrorCount;
        }
        String s = String.format("ID = %d      Average error = %f", this.ID, this.AverageError);
        System.out.println(s);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
  }
  
  /**
   * A new LocalThread is created each iteration because a Java Thread cannot be started more than
   * once. Exceptions from the worker go to ExceptionMonitor instead of stopping the thread
   * silently.
   */
  protected class LocalThread extends Thread
  {
    protected ThreadData m_td;
    
    public LocalThread(ThreadData td)
    {
      super();
      this.m_td = td;
    }
    
    @Override
    public void run()
    {
      try
      {
        this.m_td.run();
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
  }
  
  /**
   * Converts each element's key from a table row to the ID in colNameID, and turns the summed
   * Error and Residual into means by dividing by Count. The elements are changed in place and
   * re-keyed into a new map; null is returned on failure.
   */
  protected HashMap_Integers<Tomo_VNS.Element> finishMap(Table_Abstract table, String colNameID, HashMap_Integers<Tomo_VNS.Element> map)
  {
    try
    {
      HashMap_Integers<Tomo_VNS.Element> newMap = new HashMap_Integers();
      
      //  switch from row number ID to actual key ID
      int index = table.column_indexOfColumn(colNameID);
      for (Tomo_VNS.Element e : map.getValues())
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
    }
    return null;
  }

  /**
   * Returns false when halted before or right after the pick distribution, or when an exception
   * escapes. A halt during the iterations skips the final merge and write-back but still returns
   * true.
   */
  @Override
  public boolean work(IProgressMonitor messageServer)
  {
    try
    {
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      long startTime = System.currentTimeMillis();

      // A failure to load or interpolate the uphole model only prints the error and turns this
      // mode off; the update continues without it.
      if (this.UpholeModel_LockShallow)
      {
          try
          {
                  UpholeModel upholeModel = project.getUpholeSurveyModel(this.Uphole_ModelName);
                  float[] depths = this.Model.nodeDepth();
                  float maxDepth = depths[depths.length - 1];
                  // Interpolates the uphole velocities from depth 0.5 down to the deepest model
                  // node, so the whole depth range is covered.
                  upholeModel.interpolateVelocities(0.5, maxDepth);
                  this.Model.setUpholeModel(upholeModel);
          }
          catch (Exception uex)
          {
                  uex.printStackTrace();
                  this.UpholeModel_LockShallow = false;
          }
      }
      if (this.UpholeModel_LockShallow)
      {
        this.Uphole_LockShallow = false;
        this.LockShallowVelocity = false;
      }
      
      // Loads the whole uphole table, up to 1,000,000 rows, and grids its velocity and elevation
      // over the model.
      if (this.Uphole_LockShallow)
      {
        try
        {
          IDatabaseConnection dc = project.importDatabase();
          String sql = String.format("SELECT * FROM %s", this.Uphole_Table);
          Table_Abstract table = dc.extractTableDataUsingQuery(this.Uphole_Table, sql, 1000000);
          this.Model.createInterpolatedGrid("UpholeVelocity", table, this.Uphole_X, this.Uphole_Y, this.Uphole_V); 
          this.Model.createInterpolatedGrid("UpholeElevation", table, this.Uphole_X, this.Uphole_Y, this.Uphole_Z); 
        }
        catch (Exception uex)
        {
          uex.printStackTrace();
          this.Uphole_LockShallow = false;
        }
      }    
      
      if (this.Uphole_LockShallow)
      {
        this.LockShallowVelocity = false;
      }
      
      // Adds the residual-only pass after the requested update iterations.
      this.NumIter++;
      
      ITraceTable traceTable = project.traceTableWrapper().traceTable();
      
      int indexShotID = traceTable.column_indexOfColumn("ShotID");
      int indexRecID = traceTable.column_indexOfColumn("ReceiverID");
      int indexPick = traceTable.column_indexOfColumn(this.PickVersion);
      int indexKilled = traceTable.column_indexOfColumn("Killed");
      double totalTraces = (double)(this.NumIter * traceTable.rowCount());
      double traceCount = 0;
      
      Table_Abstract shotTable = project.shotTable();
      HashMap_Integer shotMap = project.shotMap();
      int indexShotX = shotTable.column_indexOfColumn("Easting");
      int indexShotY = shotTable.column_indexOfColumn("Northing");
      int indexShotZ = shotTable.column_indexOfColumn("Elevation");
      int indexShotDead = shotTable.column_indexOfColumn("Killed");
      // -9999 marks a missing PointDepth column; shot depth is then taken as 0.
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
      
      this.Model.ray_cover_clear(false);
      
      AzimuthSelector azimuthSelector = new AzimuthSelector();
      azimuthSelector.setLimits(this.AzimuthCenter, this.AzimuthRadius, true);
      
      // Hybrid shifts are turned off silently when the trace table has no FBP_Back3 column.
      this.ComputeHybridTimeShifts = this.ComputeHybridTimeShifts && traceTable.column_exists("FBP_Back3");
      this.HybridLMOVelocity = Math.max(this.HybridLMOVelocity, 100);
      this.HybridTimeShifts = Math.max(this.HybridTimeShifts, 100);
      int indexHybrid = -9999;
      int indexPredict = -9999;
      if (this.PredictTravelTimes && traceTable.column_exists(this.PredictedPickColumn))
      {
        indexPredict = traceTable.column_indexOfColumn(this.PredictedPickColumn);
      }
      else
      {
        this.PredictTravelTimes = false;
      }
      if (this.ComputeHybridTimeShifts)
      {
        indexHybrid = traceTable.column_indexOfColumn("FBP_Back3");
      }
      
      ArrayList<ThreadData> threadDataList = new ArrayList();

      float[][][] start_slowness = null;
      float[][][] blend = this.Model.blend();

      // With a constraint and a blend volume, the starting slowness is cloned so each update can
      // be pulled back toward it.
      if (this.ApplyConstraint && (blend != null))
      {
        start_slowness = Tools_Math.clone(this.Model.getSlowness());
      }
      
      this.ApplyDecimation = this.ApplyDecimation && (this.Decimation >= 2);
      long twobillion = 2000000000;
      // This only prints a warning; the scan still goes over every row.
      if (traceTable.rowCount() > twobillion)
      {
        System.err.println("!!!   WARNING: ATTEMPTING TO RUN OVER 2 BILLION TRACES IN VNS WITH AUTOMATIC DECIMATION DISABLED !!!");
      }
      
      long numValid = 0;
      long numOkay = 0;
      int currentThreadIndex = 0;
      ThreadData currentThread = null;
      long picksAddedToCurrentThread = 0;
      long numPicksperThread = 0;
      // Decimation applies only at or beyond a quarter of MaxOffset: with 12000, from offset 3000
      // on.
      double decimationMinOffset = this.MaxOffset/4.0;
      // Pass 0 counts the valid picks and pass 1 hands them to the workers. Both passes apply the
      // same tests in the same order, so the count matches what is distributed.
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
        for (long row = 0; (row < traceTable.rowCount()) && (this.Halt == false); row++)
        {
          // On the counting pass every row's hybrid value is reset to -9999, so rows that are not
          // used keep that marker.
          if ((indexHybrid >= 0) && (pass == 0))
          {
            traceTable.putFloat(row, indexHybrid, -9999.0F);
          }
          int shotID = traceTable.getInt(row, indexShotID);
          int recID = traceTable.getInt(row, indexRecID);
          int killed = traceTable.getInt(row, indexKilled);
          if (shotMap.containsKey(shotID) && recMap.containsKey(recID))
          {
            int shotRow = shotMap.get(shotID);
            int recRow = recMap.get(recID);
            float pick = traceTable.getFloat(row, indexPick) + (float)this.PickShift;
            // A pick is kept only when it is at least 10 after the shift, the trace is not killed,
            // and neither the shot nor the receiver is marked dead.
            if ((pick >= 10) && (killed == 0) && (shotTable.getBool(shotRow, indexShotDead) == false) && (recTable.getBool(recRow, indexRecDead) == false))
            {
              double sx = shotTable.getDouble(shotRow, indexShotX);
              double sy = shotTable.getDouble(shotRow, indexShotY);
              double sz = shotTable.getDouble(shotRow, indexShotZ);
              double sd = 0.0;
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
              if (this.ApplyAzimuthLimits && (off > 0))
              {
                double az = Math.atan2(dy, dx);
                azimuthOkay = azimuthSelector.accept(az);
              }
              if (azimuthOkay && (off > MinOffset) && (off < MaxOffset))
              {
                boolean addToThread=false;
                // numOkay counts only long-offset picks, so with Decimation 3 the 1st, 4th, 7th
                // and so on are kept while short offsets are all kept.
                if (ApplyDecimation && (off >= decimationMinOffset))
                {
                  if ((numOkay % Decimation) == 0)
                  {
                    addToThread = (pass == 1);
                    if (pass == 0)
                    {
                      numValid++;
                    }
                  }
                  numOkay++;
                }
                else
                {
                    addToThread = (pass == 1);
                    if (pass == 0)
                    {
                      numValid++;
                    }
                }
                
                if (addToThread)
                {
                  currentThread.addPick(pick, shotRow, recRow, row);
                  picksAddedToCurrentThread++;
                  // When a worker's quota is reached it is closed and the next worker takes over.
                  // For example, 1000 valid picks and 2 threads give a quota of 520, so the first
                  // worker takes 520 and the second 480.
                  if (picksAddedToCurrentThread >= numPicksperThread)
                  {
                    currentThread.finishedAddingPicks();
                    currentThreadIndex++;
                    if (currentThreadIndex < this.NumThreads)
                    {
                      currentThread = threadDataList.get(currentThreadIndex);
                    }
                    picksAddedToCurrentThread = 0;
                  }
                  
                  numValid++;
                }
              }
            }
          }
        }
        // Closes the last worker, which is usually only partly filled. A worker that hit its quota
        // exactly was already closed, and the counter was reset.
        if ((pass == 1) && (picksAddedToCurrentThread >= 1))
        {
          currentThread.finishedAddingPicks();
        }
        
        if (pass == 0)
        {
          // The extra 20 per worker makes the combined quota exceed the count, so the last worker
          // is never passed its quota.
          numPicksperThread = 20 + (numValid / this.NumThreads);
          for (int n = 0; n < this.NumThreads; n++)
          {
            ThreadData td = new ThreadData(n, this.Model, numPicksperThread, this.SubSample);
            threadDataList.add(td);
          }
          currentThreadIndex = 0;
          currentThread = threadDataList.get(currentThreadIndex);
        }
      }
      
      if (this.Halt)
      {
        return false;
      }
      
      System.gc();
      System.gc();
      if (this.Halt)
      {
        return false;
      }
      
      // The added 1 keeps the progress percentage from dividing by zero when no picks are valid.
      long totalValidTraces = 1 + numValid * this.NumIter;
      
      if (this.Model.getHistory() != null)
      {
        this.Model.getHistory().addWithTime("Begin batch update");
        this.Model.getHistory().add("Ray path depth weighting  = " + Boolean.toString(this.RaypathDepthWeight));
        this.Model.getHistory().add("Ray path depth-squared weighting = " + Boolean.toString(this.RaypathDepthWeightSq));
        this.Model.getHistory().add("Using new smoothing/interpolation = " + Boolean.toString(this.UseNewInterpolation));
        this.Model.getHistory().add("Minimum offset = " + Double.toString(this.MinOffset));
        this.Model.getHistory().add("Maximum offset = " + Double.toString(this.MaxOffset));
        this.Model.getHistory().add("Offset corner = " + Double.toString(this.OffsetCorner));
        this.Model.getHistory().add("Num threads = " + Integer.toString(this.NumThreads));
        this.Model.getHistory().add("Horizontal smooth radius = " + Integer.toString(this.SmoothRadiusH));
        this.Model.getHistory().add("Weight at max radius = " + Double.toString(this.SmoothDecay));
        this.Model.getHistory().add("Vertical smooth radius = " + Integer.toString(this.SmoothRadiusZ));
        this.Model.getHistory().add("Weight at max radius = " + Double.toString(this.SmoothDecay));
        this.Model.getHistory().add("Horizontal weight at max radius = " + Double.toString(this.SmoothDecay));
        this.Model.getHistory().add("Forward propagation accuracy = " + Integer.toString(this.SubSample));
        this.Model.getHistory().add("Horizontal smooth radius = " + Integer.toString(this.SmoothRadiusH));
        this.Model.getHistory().add("Allow velocity inversions = " + Boolean.toString(this.AllowInversions));
        this.Model.getHistory().add("Weight at max radius = " + Double.toString(this.SmoothDecay));
        this.Model.getHistory().add("Pick version = " + this.PickVersion);
        this.Model.getHistory().add("Apply constraint = " + Boolean.toString(this.ApplyConstraint));
                if (this.ApplyDecimation && (this.Decimation > 1))
                {
                  this.Model.getHistory().add("Decimation = " + Integer.toString(this.Decimation));
                }
                else
                {
                  this.Model.getHistory().add("Picks not decimated");
                }
                if (this.Model.vti_constant_apply())
                {
                 String vs = ("Constant VTI used  delta = " + Double.toString(this.Model.vti_constant_delta()))
                         + " epsilon = " + Double.toString(this.Model.vti_constant_epsilon());
                 this.Model.getHistory().add(vs);               
                }
                else
                {
                  this.Model.getHistory().add("Constant VTI not used");
                }
      }
      
      HashMap_Integers<Tomo_VNS.Element> srcHash = new HashMap_Integers();
      HashMap_Integers<Tomo_VNS.Element> recHash = new HashMap_Integers();
      
      this.Iter = 1;
      // Each iteration sets up the model, runs all workers in parallel and waits for them. On
      // update iterations it then applies the smoothing schedule and constraints, and it saves the
      // model every time.
      while ((this.Iter <= this.NumIter) && (this.Halt == false))
      {
        messageServer.setMessage_Level1(String.format("Working on iteration %d of %d", this.Iter, this.NumIter));
        if (this.Iter == this.NumIter)
        {
          messageServer.setMessage_Level1(String.format("Compute residuals: iteration %d of %d", this.Iter, this.NumIter));
        }
        this.Model.printAverages();
        long currTime = System.currentTimeMillis();
        for (ThreadData threadData : threadDataList)
        {
         // Workers read Iteration to pick their spray settings and to choose between updating
         // statistics and collecting residuals.
         threadData.Iteration = this.Iter;
         threadData.NumIter = this.NumIter;
        }
        
        //  Clear the ray coverage and prep for the update
        if (this.Iter < this.NumIter)
        {
          this.Model.ray_cover_clear(false);
          this.Model.prepUpdate();
          // The time weight falls by 10 each iteration with a floor of 10: iteration 3 gives 70
          // and iteration 9 or later gives 10.
          this.Model.WeightTime = 100 - 10 * this.Iter;
          this.Model.WeightTime = Math.max(this.Model.WeightTime, 10);
          if (this.Uphole_LockShallow)
          {
                  this.Model.applyUpholeVelocityLayer("UpholeElevation","UpholeVelocity");
          }
          if (this.UpholeModel_LockShallow)
          {
            this.Model.applyUpholeModel();
          }
        }

        //  Check to see if sub-sampling should be increased to 3
        int twoThirds = 2 * this.NumIter/3;
        if ((this.Iter == twoThirds) && (this.SubSample < 3))
        {
                for (ThreadData threadData : threadDataList)
                {
                  threadData.Profile.setSubSample(3);
                }
        }

        ArrayList<LocalThread> threads = new ArrayList();
        for (ThreadData threadData : threadDataList)
        {
          threads.add(new LocalThread(threadData));
        }
        for (LocalThread lt : threads)
        {
          lt.start();
        }
        for (LocalThread lt : threads)
        {
          if (lt.isAlive() == false)
          {
            System.out.println("THREAD NOT ALIVE!?!?!?");
          }
        }
        
        boolean keepLooping = true;
        // Polls the workers every 100 ms until none are alive, and updates the progress bar at
        // most once per second.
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
            double percent = 100.0 * total / totalValidTraces;
            messageServer.setPercentDone(percent);
            currTime = checkTime;
          }
        }
        if (this.Iter < this.NumIter)
        {

          if (this.Halt == false)
          {
            // Schedule by iteration. Iteration 1 uses extrapolation 1.04/0.96, coarse fraction 0.5
            // and a 30% limit. Iterations 2 to 5 use 1.015/0.985 and 25%. Iteration 6 on uses
            // 1.005/0.995, coarse fraction 0.05, SmoothRadiusH and 15%.
            float extrapolateDown = 1.04F;
            float extrapolateUp = 0.96F;
            float fractionCoarse = 0.5F;
            int smoothH = 6;
            int smoothZ = this.SmoothRadiusZ;
            if (this.Iter <= this.NumIter/3)
            {
               smoothZ = Math.max(this.SmoothRadiusZ, 1);
            }
            float maxPercentChange = 30.F;
            if (this.Iter >= 2)
            {
              extrapolateDown = 1.015F;
              extrapolateUp = 0.985F;
              smoothH = 6;
              maxPercentChange = 25.F;
            }
            if (this.Iter >= 6)
            {
              fractionCoarse = 0.05F;
              extrapolateDown = 1.005F;
              extrapolateUp = 0.995F;
              smoothH = this.SmoothRadiusH;
              maxPercentChange = 15.F;
            }

            
            boolean forceIncrease = true;
            if (this.AllowInversions)
            {
              forceIncrease = false;
            }
            if (this.Iter < this.NumIter)
            {
              
        
              this.Model.finishUpdate(messageServer, smoothH, this.SmoothDecay, smoothZ, extrapolateDown, extrapolateUp, fractionCoarse, this.NumIter, this.Iter, maxPercentChange, forceIncrease, this.UseNewInterpolation);
              if (this.LimitVel)
              {
                this.Model.clipVelocity(this.MinAllowedVel, this.MaxAllowedVel);
              }
            }
            if (this.SaveAfterEachIter)
            {
              this.Model.save(this.Model.name());
            }

          }
          
          // In the first four iterations velocity is forced to increase by a factor of 1.01,
          // whether or not inversions are allowed.
          if (this.Iter <= 4)
          {
            this.Model.forceIncreasingVelocity(1.01F);
          }
          
          // After the update the shallow locks are applied again, then the water velocity and the
          // fixed shallow lock. The constraint back to the starting slowness is applied last, so
          // it has the final say on the slowness.
          if (this.Uphole_LockShallow)
          {
                  this.Model.applyUpholeVelocityLayer("UpholeElevation","UpholeVelocity");
          }
          if (this.UpholeModel_LockShallow)
          {
            this.Model.applyUpholeModel();
          }

          this.Model.prepWaterVelocity();
          
          if (this.LockShallowVelocity)
          {
            this.Model.forceShallowVelocity((float)this.LockDepth, (float)this.LockVelocity);
          }
          if (start_slowness != null)
          {
            Tools_Math.apply_constraint(start_slowness, this.Model.getSlowness(), blend);
          }
        }

        // Each worker's mean counts equally here, whatever the number of picks it holds.
        double sumAvgError = 0;
        for (ThreadData threadData : threadDataList)
        {
          sumAvgError += threadData.AverageError;
        }
        this.AverageError = sumAvgError / threadDataList.size();
        String s = String.format("Iter %d, error = %f", this.Iter, this.AverageError);
        messageServer.setMessage_Level2(s);
        if (this.Model.getHistory() != null)
        {
          this.Model.getHistory().addWithTimeNoSpace(s);
        }
        
        this.Model.prepWaterVelocity();
        this.Model.save(this.Model.name());
        if (this.Model.getHistory() != null)
        {
          this.Model.getHistory().save();
        }
        this.Iter++;
      }
      
      this.Model.freeInterpolator();
      // After a full run the per-worker residual maps are merged by row, converted to ID-keyed
      // means, stored on the model and written to the database.
      if (this.Halt == false)
      {
        for (ThreadData threadData : threadDataList)
        {
          threadData.updateParentHash(recHash, threadData.RecHash);
          threadData.updateParentHash(srcHash, threadData.SrcHash);
        }

        this.Model.SourceHash = finishMap(shotTable, "ShotID", srcHash);
        this.Model.ReceiverHash = finishMap(recTable, "ReceiverID", recHash);
        this.Model.save(this.Model.name());
        this.Model.writeResidualsToDatabase();
      }
      
      if ((this.Halt == false) && this.PredictTravelTimes)
      {
        try
        {
          for (int t = 0; t < threadDataList.size(); t++)
          {
            ThreadData td = threadDataList.get(t);
            // The full trace row is rebuilt from the two stored ints, for example 3*1,000,000 +
            // 456,789, and the prediction is written to it.
            for (long n = 0; n < td.TempTraceTable.rowCount(); n++)
            {
              int pred = td.TempTraceTable.getInt(n, td.IndexPredict);
              long big = td.TempTraceTable.getInt(n, td.IndexRowBig);
              long small = td.TempTraceTable.getInt(n, td.IndexRowSmall);
              long row = small + big * 1000000; 
              traceTable.putFloat(row, indexPredict, pred);
            }
          }
          // When hybrid shifts will also be written, the save is left to that step, so the section
          // is saved only once.
          if (this.ComputeHybridTimeShifts == false)
          {
            traceTable.saveCurrentSection();
          }
        }
        catch (Exception errr)
        {
          errr.printStackTrace();
        }
      }
      
      
      if ((this.Halt == false) && this.ComputeHybridTimeShifts)
      {
        try
        {
          for (int t = 0; t < threadDataList.size(); t++)
          {
            ThreadData td = threadDataList.get(t);
            for (long n = 0; n < td.TempTraceTable.rowCount(); n++)
            {
              int hybrid = td.TempTraceTable.getInt(n, td.IndexHybrid);
              long big = td.TempTraceTable.getInt(n, td.IndexRowBig);
              long small = td.TempTraceTable.getInt(n, td.IndexRowSmall);
              long row = small + big * 1000000; 
              traceTable.putFloat(row, indexHybrid, hybrid);
            }
          }
          // When both options are on, this save also covers the predicted times written above.
          // Otherwise the predicted-time step saves the section itself.
          traceTable.saveCurrentSection();
        }
        catch (Exception errr)
        {
          errr.printStackTrace();
        }
      }
      
      // Records the end of the run, or the halt, and the elapsed time in whole seconds.
      if (this.Model.getHistory() != null)
      {
        if (this.Halt == false)
        {
          this.Model.getHistory().add("End batch update");
          long totalTime = System.currentTimeMillis() - startTime;
          String timeMessage = Tools_Strings.runTimeMessage((int) totalTime / 1000);
          this.Model.getHistory().add("Total time = " + timeMessage);
        }
        else
        {
          this.Model.getHistory().add("Batch update HALTED");
        }
        this.Model.getHistory().save();
      }
      
      return true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return false;
  }

}
