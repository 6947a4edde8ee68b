/*
 * Holds refraction statics state for every row of one source or receiver table: per-row position,
 * kill status and depth values, plus per-row, per-branch delay times, velocities, delay-time
 * anisotropy and correction times, all indexed [row][branch] with branch 0 to MaxBranch. The
 * constructor loads these values from the table and appends the per-branch result columns. Callers
 * then fill the public accumulation arrays (Count, UpdateSum, WeightSum, ErrorSum and the SlopeSum
 * arrays), starting from clearSummationArrays, and call the compute methods to move delay times
 * and velocities toward the accumulated targets. Grid methods exchange values with a Grid3D in
 * both directions. updateTables copies the arrays into the table and updateDatabase writes table
 * columns out, both gated by the public Modified flags, of which this class sets only
 * Modified_Velocity and Modified_DelayTime, inside the two ensure methods.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.Set;

//** Branch ranges from 1 to MaxBranch;
//** The array row refers to the Table row (master source or receiver).

public class Action_TableDataV2 {

/**
 * Highest refractor branch; the per-branch arrays are sized MaxBranch+1 so that branch n sits at
 * index n, and index 0 holds the branch 0 velocity.
 */
public int                MaxBranch          ;
public HashMap_Integer    Map                ;
public Table_Abstract     Table              ;
/**
 * The initial ten-element arrays here and on the index fields below are replaced in the
 * constructor: ID by one entry per row, the index arrays by MaxBranch+1 entries.
 */
public int []             ID                 = new int [10];
                                            
/**
 * Column positions of the per-branch delay time columns, filled for branches 1 to MaxBranch; only
 * IndexVel also gets an entry at index 0.
 */
protected int []          IndexDT            = new int [10];
protected int []          IndexDTAnisAz      = new int [10];
protected int []          IndexDTAnisMag     = new int [10];
protected int []          IndexVel           = new int [10];
public int []             IndexError         = new int [10];
public int []             IndexCount         = new int [10];
public int                IndexErrorTotal    ;
public int                IndexV0            ;
/**
 * -9999 marks an optional column that the table lacks; the constructor reads the column only when
 * the index is at least 0.
 */
public int                IndexUphole        = -9999;
public int                IndexDepth         = -9999;
public int                IndexWaterDepth    = -9999;
public int                IndexKilled        ;
public int                IndexID            ;
public int                IndexX             ;
public int                IndexY             ;
public int                IndexZ             ;
                                            
/**
 * Per-row geometry copied from the table once in the constructor; later methods use X and Y as the
 * point location for grid lookups and distance weights.
 */
public double []          X                  ;
public double []          Y                  ;
public double []          Z                  ;
/**
 * WaterDepth, Uphole and Depth are never negative: a missing column gives 0 and negative table
 * values are raised to 0.
 */
public double []          WaterDepth         ;
public double []          Uphole             ;
public double []          Depth              ;
/**
 * True when the row's Killed value is false; several methods skip dead rows, while others, such as
 * shiftDelayTimes, process every row.
 */
public boolean []         Alive              ;
 	
// these represent the velocity and DeltaT at the center of the layer
// the values in the array vary over the array dimensions.
// the primary indices are row and branch.
// they go from 0 to MaxBranch.
// branch = n refers to the midpoint of refractor n
// the array row refers to the Table row (master source or receiver).

protected float[][]    m_velocity          ; 
/**
 * Delay times are raised to at least 0 when loaded and to at least 0.1 by setDelayTime.
 * computeDelayTimeUsingArrays clamps them at 0, while computeResiduals and shiftDelayTimes apply
 * no floor.
 */
protected float[][]    m_delayTime         ; 
/**
 * Azimuth of the anisotropy term in radians, as passed to Math.cos, and stored without any range
 * limit. The magnitude in the next array is kept at 0 or more.
 */
protected float[][]    m_delayTimeAnisAz   ; 
protected float[][]    m_delayTimeAnisMag  ; 



/**
 * Filled per row by computeUpholeCorrections from the branch 1 values and copied unchanged to
 * branches 2 to MaxBranch; branch 0 stays 0.
 */
public float[][]          UpholeCorrectionTime  ;


/**
 * Filled per row by computeWaterBottomCorrections in the same way, with branch 1 repeated for
 * every deeper branch.
 */
public float[][]          WaterBottomCorrectionTime  ;

/**
 * Accumulated error per row and branch; updateTables divides it by Count to write the mean error.
 */
public float[][]          ErrorSum           ;

/**
 * Denominator of the weighted mean UpdateSum / WeightSum. clearSummationArrays seeds it with
 * 1.0e-40 rather than 0, so a cell with nothing accumulated gives 0 / 1.0e-40 = 0 instead of NaN.
 * updateVelocityGrid also uses it as the grid weight.
 */
public float[][]          WeightSum          ;

/**
 * Weighted sum of desired delay time or velocity values; divided by WeightSum, it gives the target
 * that the compute methods move toward.
 */
public float[][]          UpdateSum          ;

//////////////////////////////////////////////////////////////////////////
///////////* number of samples per row and branch *///////////////////////

public float[][]          Count              ;

///////////////////////////////////////////////////////////////////////////
///////////// arrays used for computing velocities /////////////////
public float[][]          SlopeSumW          ;
public float[][]          SlopeSumX          ;
public float[][]          SlopeSumXX         ;
public float[][]          SlopeSumXV         ;
public float[][]          SlopeSumV          ;
/**
 * Set true only where computeVelocityUsingLinearFit produced a fit for an alive row;
 * updateVelocityGrid_SlopeValid adds only those rows to the grid.
 */
public boolean[][]        SlopeValid         ;

/**
 * The Modified flags decide which columns updateTables and updateDatabase write. Nothing in this
 * class clears them, so once set they stay set.
 */
public boolean            Modified_DelayTimeAnisotropy = false ;
public boolean            Modified_DelayTime           = false ;
public boolean            Modified_Velocity            = false ;
public boolean            Modified_Count               = false ;
public boolean            Modified_Error               = false ;

//===========================================================================

//###################################################################################
//###################################################################################
//###################################################################################
//###################################################################################
//###################################################################################

public Action_TableDataV2 (Table_Abstract Table,	HashMap_Integer Map, int MaxBranch) {

   // Any exception is logged and then rethrown unchecked, so no partly built object is returned.
   try {

      // Map is stored as given and not read by any method of this class.
      this.Map       = Map       ;
      this.Table     = Table     ;
      this.MaxBranch = MaxBranch ;

      // The ID column name is the table name followed by "ID", so the column differs between
      // source and receiver tables.
      IndexID = Table.column_indexOfColumn (Table.name() + "ID");

      // Easting, Northing, Elevation and Killed are looked up without a column_exists check,
      // unlike the optional depth and uphole columns below.
      IndexX = Table.column_indexOfColumn ("Easting");
      IndexY = Table.column_indexOfColumn ("Northing");
      IndexZ = Table.column_indexOfColumn ("Elevation");

      // Each optional column is probed with column_exists first, so a missing column leaves the
      // -9999 marker and the row loop fills 0.
      IndexWaterDepth = -9999 ;
      if (Table.column_exists("WaterDepth"))
         IndexWaterDepth = Table.column_indexOfColumn("WaterDepth");

      IndexUphole = -9999 ;
      if (Table.column_exists("UpholeTime"))
         IndexUphole = Table.column_indexOfColumn("UpholeTime");

      IndexDepth = -9999 ;
      if (Table.column_exists("PointDepth"))
         IndexDepth = Table.column_indexOfColumn("PointDepth");

      IndexKilled = Table.column_indexOfColumn ("Killed");

      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------
      SlopeSumW           = new float [Table.row_count()] [MaxBranch+1] ;
      SlopeSumX           = new float [Table.row_count()] [MaxBranch+1] ;
      SlopeSumXX          = new float [Table.row_count()] [MaxBranch+1] ;
      SlopeSumXV          = new float [Table.row_count()] [MaxBranch+1] ;
      SlopeSumV           = new float [Table.row_count()] [MaxBranch+1] ;
      SlopeValid          = new boolean [Table.row_count()] [MaxBranch+1] ;

      Count               = new float [Table.row_count()] [MaxBranch+1] ;
      ErrorSum            = new float [Table.row_count()] [MaxBranch+1] ;

      WeightSum           = new float [Table.row_count()] [MaxBranch+1] ;

      m_delayTime         = new float [Table.row_count()] [MaxBranch+1] ;
      m_delayTimeAnisAz   = new float [Table.row_count()] [MaxBranch+1] ;
      m_delayTimeAnisMag  = new float [Table.row_count()] [MaxBranch+1] ;
      m_velocity          = new float [Table.row_count()] [MaxBranch+1] ;

      UpdateSum           = new float [Table.row_count()] [MaxBranch+1] ;
      
      UpholeCorrectionTime  = new float [Table.row_count()] [MaxBranch+1] ;

      WaterBottomCorrectionTime  = new float [Table.row_count()] [MaxBranch+1] ;

      ID        = new int    [Table.row_count()] ;
      X         = new double [Table.row_count()] ;
      Y         = new double [Table.row_count()] ;
      Z         = new double [Table.row_count()] ;
      WaterDepth = new double [Table.row_count()] ;
      Depth = new double [Table.row_count()] ;
      Uphole    = new double [Table.row_count()] ;
      Alive     = new boolean [Table.row_count()] ;

      //---------------------------------------------------------------------------------
      for (int row=0; row<Table.row_count(); row++) {

         // Copies per-row values once. Later changes to the table are not seen by this object, and
         // changes to these arrays are not written back.
         ID [row] = Table.getInt (row, IndexID) ;
 
         X [row] = Table.getDouble (row, IndexX) ;
         Y [row] = Table.getDouble (row, IndexY) ;
         Z [row] = Table.getDouble (row, IndexZ) ;
 
         Alive [row] = ! Table.getBool (row, IndexKilled) ;  // not killed

         WaterDepth [row] = 0 ;
         if (IndexWaterDepth >= 0)
            WaterDepth [row] = Table.getDouble (row, IndexWaterDepth) ;
         // Clamping happens after the optional read, so a depth of -3 becomes 0 and a missing
         // column also yields 0.
         WaterDepth [row] = Math.max (WaterDepth[row], 0) ;

         Uphole [row] = 0 ;
         if (IndexUphole >= 0)
            Uphole [row] = Table.getDouble (row, IndexUphole) ;
         Uphole [row] = Math.max (Uphole [row], 0) ;

         Depth [row] = 0 ;
         if (IndexDepth >= 0)
            Depth [row] = Table.getDouble (row, IndexDepth) ;
         Depth [row] = Math.max (Depth [row], 0) ;

	   }

      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------

      IndexDT               = new int [MaxBranch+1] ;
      IndexDTAnisAz         = new int [MaxBranch+1] ;
      IndexDTAnisMag        = new int [MaxBranch+1] ;
      IndexVel              = new int [MaxBranch+1] ;
      IndexCount            = new int [MaxBranch+1] ;
      IndexError            = new int [MaxBranch+1] ;


      // For each branch 1 to MaxBranch, column_append gives the position of each result column.
      // The count column is typed Int and the rest Double. The load loop below reads values from
      // these positions, so these indices must be filled before it runs.
      for (int branch=1; branch<=MaxBranch; branch++) {

         String colNameDT                = Pecos.getColNameDT (branch)        ;
         String colNameDTAnisAz          = Pecos.getColNameDtAnisAz (branch)  ;
         String colNameDTAnisMag         = Pecos.getColNameDtAnisMag (branch) ;
         String colNameVel               = Pecos.getColNameVel (branch)       ;
         String colNameErrorDT           = Pecos.getColNameError (branch)     ;
         String colNameCountDT           = Pecos.getColNameCount (branch)     ;

         IndexCount [branch]             = Table.column_append (colNameCountDT,   DataType.Int)    ;
         IndexError [branch]             = Table.column_append (colNameErrorDT,   DataType.Double) ;

         IndexDT [branch]                = Table.column_append (colNameDT,        DataType.Double) ;
         IndexDTAnisAz [branch]          = Table.column_append (colNameDTAnisAz,  DataType.Double) ;
         IndexDTAnisMag [branch]         = Table.column_append (colNameDTAnisMag, DataType.Double) ;
         IndexVel [branch]               = Table.column_append (colNameVel,       DataType.Double) ;

         for (int row=0; row<Table.row_count(); row++)
            WaterBottomCorrectionTime [row][branch] = 0 ;

         for (int row=0; row<Table.row_count(); row++)
         UpholeCorrectionTime [row][branch] = 0 ;

         for (int row=0; row<Table.row_count(); row++)
         m_delayTime [row][branch] = 0 ;


         }


      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------

      IndexVel [0] = -9999;
      // The branch 0 velocity column is optional and is only read, never appended here;
      // updateDatabase adds it in the database when updateWeatheringVel is true.
      if (Table.column_exists(Pecos.getColNameVel (0)))
         IndexVel [0] = Table.column_indexOfColumn (Pecos.getColNameVel (0));

      //-----------------------------------------------------------------------------------
      for (int row=0; row<Table.row_count(); row++) {
         // Each branch is loaded in ascending order so that branch 1 velocity exists before the
         // branch 0 fallback below uses it.
         for (int branch=1; branch<=MaxBranch; branch++) {

         // Loaded delay times and anisotropy magnitudes are raised to at least 0 and velocities to
         // at least 500. For example, a table velocity of 300 loads as 500, while azimuths load
         // unchanged.
         double dt =  Math.max (0, Table.getDouble (row, IndexDT [branch]));
         m_delayTime [row][branch] = (float) dt ;

         double anisAz = Table.getDouble (row, IndexDTAnisAz [branch])        ;
         m_delayTimeAnisAz [row][branch] = (float) anisAz ;

         double anisMag = Math.max (0, Table.getDouble (row, IndexDTAnisMag [branch]))        ;
         m_delayTimeAnisMag [row][branch] = (float) anisMag ;

         double vel = Math.max (500, Table.getDouble (row, IndexVel [branch]));
         m_velocity [row][branch] = (float) vel ;

	      }

            // When the branch 0 column exists, its velocity gets the same floor of 500 as the
            // refractor branches.
            if (IndexVel[0] >= 0) {
               double vel = Math.max (500, Table.getDouble (row, IndexVel [0]));
               m_velocity [row][0] = (float) vel ;
               }
            else if (MaxBranch >= 1) {
               // Without a branch 0 column, branch 0 velocity is 0.4 of the branch 1 velocity. For
               // example, 2000 gives 800. With no branch assigned yet it stays 0.
               m_velocity [row][0] = 0.4f * m_velocity[row][1] ;
               }
            }

      //---------------------------------------------------------------------------------
      //---------------------------------------------------------------------------------


      }
   catch (Exception ex) {
      // Any failure is logged and then wrapped unchecked, so construction either completes or
      // throws.
      ExceptionMonitor.add (ex) ;
      throw new RuntimeException (ex) ;
      }

   }

//###################################################################################

public void setDelayTime (int branch, int row, float dt) throws Exception {

   try {
   // Arguments come in (branch, row) order while the arrays are [row][branch]. Values below 0.1
   // are raised, so -2 or 0 both store 0.1. An index out of range throws, is logged and is
   // rethrown.
   m_delayTime[row][branch] = Math.max (dt, 0.1f);
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }

   //************************************************************************************

  public void setDelayTimeAnisAz (int branch, int row, float az) throws Exception {

   try {
   // Stored without clamping or wrapping, so any angle is accepted; Math.cos in getDelayTime
   // handles values outside one turn.
   m_delayTimeAnisAz[row][branch] = az ;
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }

   //************************************************************************************

  public void setDelayTimeAnisMag (int branch, int row, float mag) throws Exception {

   try {
   
   // Negative magnitudes become 0, which removes the anisotropy term for that cell.
   m_delayTimeAnisMag[row][branch] = Math.max (mag, 0);
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }

   //************************************************************************************

 public float getVelocity (int branch, int row) throws Exception {

   try {
   // Branch 0 is a valid index here and returns the branch 0 velocity.
   return m_velocity[row][branch];
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }

   //************************************************************************************

 public float getDelayTime (int branch, int row) throws Exception {

   try {
   // Returns the isotropic delay time only; the overload below adds the azimuth-dependent term.
   return m_delayTime[row][branch];
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }



 /**
  * With useAnisTerm false, the result equals the two-argument getDelayTime.
  */
 public float getDelayTime (int branch, int row, double azimuth, 
                            boolean useAnisTerm , boolean useDipTerm) throws Exception {
   try {

 


   if (! useAnisTerm)
      return m_delayTime[row][branch];

   //.........................................
   float dt       = m_delayTime[row][branch]  ;
   float dtAnisAz = m_delayTimeAnisAz[row][branch];
   float dtAnisMag= m_delayTimeAnisMag[row][branch];
   // The term varies with twice the angle difference, so azimuths π apart give the same value. For
   // dt = 20, magnitude 2 and anisotropy azimuth 0, azimuth 0 gives 20 + 2 = 22 and azimuth π/2
   // gives 20 + 2·cos(π) = 18.
   double anis = dtAnisMag * Math.cos(2 * (azimuth - dtAnisAz));

   return dt + (float) anis ;

   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      throw ex ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void extractDelayTimeFromInterpGrid (Grid3D G, int branch) {

   // Overwrites the branch delay time of every row, alive or not, with the nearest grid value and
   // applies no floor. A failure is logged but not rethrown, so rows before it keep their new
   // values.
   try {
   //------------------------------------------------------------------------------------
   for (int row=0; row<Table.row_count(); row++)
     m_delayTime[row][branch] = G.getNearestValue (X[row], Y[row]) ;

  
   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }



   }

//**************************************************************************************

public void addDelayTimeToInterpGrid (Grid3D G, int branch) {

   // Rows take part only when Count is above 0.5, which excludes cells left at the 1.0e-20 seed;
   // each row adds with weight 1.0, whatever its count.
   try {
   //------------------------------------------------------------------------------------

   for (int row=0; row<Table.row_count(); row++)
      if (Count [row][branch] > 0.5f)
          G.interp_Add (X[row], Y[row], m_delayTime[row][branch], 1.0f);

  
   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void ensureVelocityIncrease () {

   // Forces velocity to grow by at least 10 per branch within each row. Because branches run
   // upward and each test uses the already-adjusted branch above, raises cascade: 2000, 1500, 1800
   // becomes 2000, 2010, 2020. Branch 0 is not checked.
   try {
   //------------------------------------------------------------------------------------
   for (int row=0; row<Table.row_count(); row++)
      for (int branch=2; branch<=MaxBranch; branch++) {

         double vel1 = m_velocity [row][branch-1];
         double vel2 = m_velocity [row][branch];
         if (vel2 < vel1 + 10)
            {
            m_velocity [row][branch] = m_velocity [row][branch-1] + 10;
            // The flag is set only when a value actually changes, so updateTables writes
            // velocities only if this or a caller set it.
            Modified_Velocity = true;
            }

        }

   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void shiftDelayTimes (int branch, double shift) {

   try {
   //------------------------------------------------------------------------------------
   for (int row=0; row<Table.row_count(); row++)
      {
      // Adds the shift to every row, dead rows included, with no floor, and sets no Modified flag.
      m_delayTime [row][branch] = m_delayTime [row][branch] + (float) shift ;
      }

   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************

public double computeAverageDelayTime (int branch) {

   try {
   //------------------------------------------------------------------------------------

   double sum1=0  ;
   // A count-weighted mean delay time. The 1.0e-20 start keeps the division defined when all
   // counts are 0 and the result is then 0. For example, delay times 10 with count 2 and 20 with
   // count 1 give (20 + 20) / 3 ≈ 13.33; dead rows are included.
   double sum2 = 1.0e-20;

         for (int row=0; row<Table.row_count(); row++) {

               double a = m_delayTime [row][branch]    ;
               double b = Count [row][branch]    ;
               sum1 += a * b        ;
               sum2 += b            ;

               }

    return (sum1 / sum2);

  
   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      return 0 ;
      }

   }

//**************************************************************************************

public void ensureDelayTimesIncrease () {

   // Same cascade as ensureVelocityIncrease with a step of 1: delay times 5 then 3 in consecutive
   // branches become 5 then 6.
   try {
   //------------------------------------------------------------------------------------
      for (int row=0; row<Table.row_count(); row++)
         for (int branch=2; branch<=MaxBranch; branch++) {

            double delayTime1 = m_delayTime [row][branch-1];
            double delayTime2 = m_delayTime [row][branch];
            if (delayTime2 < delayTime1 + 1)
               {
               m_delayTime [row][branch] = m_delayTime [row][branch-1] + 1;
               Modified_DelayTime = true;
               }

            }

   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public float MinimumCount = 0;
public float MaximumCount = 0;

public void findCountRange (int branch) {

   try {
   //------------------------------------------------------------------------------------
   MinimumCount = Float.MAX_VALUE;
   MaximumCount = 0;
   for (int row=0; row<Table.row_count(); row++) {

      if (Alive[row]) {
            float c = Count [row][branch]  ;
            MinimumCount = Math.min (MinimumCount, c);
            MaximumCount = Math.max (MaximumCount, c);
         }
      else {
        MinimumCount = 0;
        }

      }
   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************

public double SumTop = 0;
/**
 * Outputs of computeInterpolatedDelayTime. The caller forms SumTop / SumBottom to get the
 * interpolated delay time.
 */
public double SumBottom = 0;
/**
 * Squared radius of 250000, a radius of 500 in coordinate units. Being public, callers can change
 * it before interpolating.
 */
public double RadiusSquared = 500 * 500;

public void computeInterpolatedDelayTime (double x, double y, float minValidCount, int branch) {

   try {
   //------------------------------------------------------------------------------------

   SumBottom = 1.0e-60;
   SumTop = 0;

   double rad = RadiusSquared;

   for (int row=0; row<Table.row_count(); row++) {

            float c = Count [row][branch]; // number of times this row was used
            // Only alive rows whose count reaches minValidCount (inclusive) contribute.
            if (c >= minValidCount && Alive [row]) {

               double dx = x - X[row];
               double dy = y - Y[row];

               double distSquared = (dx*dx + dy*dy);

               // The weight is (R² / (R² + d²))², which is 1 at the point itself. With R² =
               // 250000, a row 500 away gives w1 = 0.5 and weight 0.25, and a row 1000 away gives
               // w1 = 0.2 and weight 0.04.
               double w1 = RadiusSquared / (RadiusSquared + distSquared);

               double weight = w1 * w1;

               double v = m_delayTime [row][branch];
               SumTop    += weight * v;
               SumBottom += weight;
               }
 
            }

   //------------------------------------------------------------------------------------
   }
   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

//*** moves the branch 1 delay times toward the
//*** weighted average of the residuals.

public void computeResiduals (boolean shot, int iteration) throws Exception {

   try {

   //------------------------------------------------------------------------------------
   float ChangeFraction = 1.0f;

   // Shot tables on iteration 1 move halfway to the target; every other call jumps fully to it.
   if (shot == true && iteration == 1)
      ChangeFraction = 0.5f;

   for (int row=0; row<Table.row_count(); row++)
      {
      float count = Count [row][1];

      // Only branch 1 is updated. With a target of 12, a current value of 10 and fraction 0.5, the
      // new delay time is 11. Dead rows are included and no floor is applied.
      float desiredResidual = (UpdateSum [row][1] / WeightSum [row][1]);
      float change = desiredResidual - m_delayTime [row][1];

         change = ChangeFraction * change;

         m_delayTime [row][1] += change;

      }

   //------------------------------------------------------------------------------------
   }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void computeDelayTimeUsingArrays (int iteration) throws Exception {

   try {
   //------------------------------------------------------------------------------------
   float ChangeFraction = 0.7f;

   int numBad = 0;

   for (int row=0; row<Table.row_count(); row++)
      {
         for (int branch=1; branch<=MaxBranch; branch++) {

            float count = Count [row][branch];

            float desiredDelayTime = (UpdateSum [row][branch] / WeightSum [row][branch]);

            // Infinite or NaN targets leave the cell unchanged. NaN comes from 0 / 0 when
            // WeightSum is still the zero from allocation; infinity comes from a non-zero
            // UpdateSum over a near-zero weight such as the 1.0e-40 seed.
            boolean bad = (Float.isInfinite(desiredDelayTime) || Float.isNaN(desiredDelayTime));

            if (! bad) {

                  float change = desiredDelayTime - m_delayTime [row][branch];

                  change = ChangeFraction * change;

                  m_delayTime [row][branch] += change;

                  // Unlike setDelayTime's 0.1 floor, updated delay times here may reach exactly 0.
                  m_delayTime [row][branch] = Math.max (m_delayTime [row][branch],0);

                  }
            else
               {
               numBad++;
               }


            }


      }

   //------------------------------------------------------------------------------------
   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void getVelocityFromGrid (Grid3D G, int branch) throws Exception {

   try {
   //------------------------------------------------------------------------------------
   for (int row=0; row<Table.row_count(); row++)
         m_velocity [row][branch] = G.getNearestValue (X[row], Y[row])    ;


   //------------------------------------------------------------------------------------
   }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void updateVelocityGrid_SlopeValid (Grid3D G, int branch) throws Exception {

   try {

   //------------------------------------------------------------------------------------

   for (int row=0; row<Table.row_count(); row++) {

         // Each fitted row is weighted by its fit weight SlopeSumW, so only rows where
         // computeVelocityUsingLinearFit set SlopeValid, and only if it ran beforehand, reach the
         // grid.
         if (Alive[row] && SlopeValid [row][branch]) {
             G.interp_Add (X[row], Y[row], m_velocity [row][branch], SlopeSumW [row][branch]);
             }

         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void updateVelocityGrid (Grid3D G, int branch) throws Exception {

   try {

   //------------------------------------------------------------------------------------
   
   // determine the minimum count a point needs to be added to the grid
   
   double countSum = 0;
   // Count starts at 1.0e-20 so the mean stays defined with no alive rows. The threshold is a
   // tenth of the mean count among alive rows but never below 4: a mean of 60 gives 6, a mean of
   // 20 gives 4. Rows must exceed it strictly.
   double count = 1.0e-20;

   for (int row=0; row<Table.row_count(); row++) {
      if (Alive[row]) {
         count    = count    + 1.0 ;
         countSum = countSum + Count [row][branch];
         }
      }

   double avgCount = countSum / count;
   double minValidCount = avgCount / 10;
   minValidCount = Math.max (4, minValidCount);

   //----------------------------------------------------------------------------

   for (int row=0; row<Table.row_count(); row++) {

         if (Alive[row] && Count [row][branch] > minValidCount) {

             // Grid weight is the row's WeightSum for the branch, so rows with more accumulated
             // weight pull the grid harder.
             G.interp_Add (X[row], Y[row], m_velocity [row][branch], WeightSum [row][branch]);

             }

         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void computeVelocityUsingArrays (int iteration) throws Exception {

   try {
   //------------------------------------------------------------------------------------
   float ChangeFraction = 0.7f;

   int numZero = 0;

   for (int row=0; row<Table.row_count(); row++)
      {
         for (int branch=1; branch<=MaxBranch; branch++) {

            float count = Count [row][branch];

            // Cells counted below 0.5, including those left at the 1.0e-20 seed, keep their
            // velocity.
            if (count < 0.5f) {
               numZero ++;
               }
            else
               {
     
               // Moves 70 percent toward the UpdateSum / WeightSum target and then applies a floor
               // of 200: current 2000 and target 2400 gives 2280, and a target of 0 from current
               // 250 gives 75, raised to 200.
               float desiredVelocity = (UpdateSum [row][branch] / WeightSum [row][branch]);
 
                  float change = desiredVelocity - m_velocity [row][branch];

                  change = ChangeFraction * change;

                  m_velocity [row][branch] += change;

                  m_velocity [row][branch] = Math.max (m_velocity [row][branch],200);
                  }
               }
            }

   //------------------------------------------------------------------------------------
   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void computeVelocityUsingLinearFit () {

   try {
   //------------------------------------------------------------------------------------

   boolean junk = false;

   //***********************************************

   for (int row=0; row<Table.row_count(); row++)
      for (int branch=1; branch<=MaxBranch; branch++) {

         // Every cell is reset first, so SlopeValid reflects only this call's fits.
         SlopeValid [row][branch] = false;

         if (Alive[row]) {

            // Fitting needs a count above 5.5, which for whole counts means at least 6 samples.
            if (Count[row][branch] > 5.5f) {

               if (row == 25)
                  junk = true;

               double sumW   = SlopeSumW [row][branch];
               double sumX   = SlopeSumX [row][branch];
               double sumXX  = SlopeSumXX [row][branch];
               double sumXV  = SlopeSumXV [row][branch];
               double sumV   = SlopeSumV [row][branch];

                  // Weighted least squares for V = a·X + b: a = (W·Σxv − Σx·Σv) / (W·Σxx − (Σx)²).
                  // The denominator is zero when all X are equal. For example, three unit-weight
                  // samples at X = 2 give 3·12 − 6·6 = 0, so the threshold skips such cells and
                  // leaves SlopeValid false.
                  double denom = sumW * sumXX - sumX * sumX;

                  if (Math.abs(denom) > 1.0e-5) {

                     double b = (sumV * sumXX - sumX * sumXV) / denom;
                     double a = (sumW * sumXV - sumX * sumV) / denom;

                     float slope = (float) a;

                     //#####################################################

                     float currentVel = m_velocity [row][branch];

                     // Since 1/newVel = 1/v − a, the slope acts as a slowness correction. A
                     // positive slope raises velocity: v = 2000 and a = 1.0e-5 give slowness
                     // 0.0005 − 0.00001 = 0.00049, or about 2040.8.
                     float newVel = currentVel / (1.0f - slope * currentVel);

                     float desiredChange = newVel - currentVel;

                     // Only 75 percent of the change is applied: from 2000 toward 2040.8 the
                     // stored velocity becomes about 2030.6.
                     float allowedChange = 0.75f * desiredChange;

                     m_velocity [row][branch] = currentVel + allowedChange;

                     SlopeValid  [row][branch] = true;

                     } // if denominator is valid
               } // if count is above 5.5

            } // if alive

         } // branch loop

   //------------------------------------------------------------------------------------
   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void clearDelayTimeAnisotropy () throws Exception {

   try {
   //------------------------------------------------------------------------------------
      for (int row=0; row<Table.row_count(); row++)
         for (int branch=1; branch<=MaxBranch; branch++) {
            // A zero magnitude removes the anisotropy term in getDelayTime for any azimuth. Branch
            // 0 and the Modified flags are untouched.
            m_delayTimeAnisAz [row][branch] = 0;
            m_delayTimeAnisMag [row][branch] = 0;
            }

   //------------------------------------------------------------------------------------
   }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************
//**************************************************************************************
//**************************************************************************************
//**************************************************************************************

public void clearSummationArrays (boolean clearDelayTimes) throws Exception {

   try {
   //------------------------------------------------------------------------------------
      for (int row=0; row<Table.row_count(); row++)
         for (int branch=1; branch<=MaxBranch; branch++) {

        // Seeds use tiny non-zero values rather than 0. A Count of 1.0e-20 stays below the 0.5 and
        // 5.5 thresholds, so the cell reads as empty. WeightSum at 1.0e-40 makes an empty target 0
        // / 1.0e-40 = 0, and SlopeSumW at 1.0e-20 keeps the fit weight non-zero. Only branches 1
        // to MaxBranch are reset.
        Count [row][branch] = (float) 1.0e-20;
      UpdateSum [row][branch] = 0;

      WeightSum [row][branch] = (float) 1.0e-40;

                ErrorSum [row][branch] = 0;

           SlopeSumW [row][branch] = (float) 1.0e-20;
           SlopeSumX [row][branch] = 0;
           SlopeSumV [row][branch] = 0;
          SlopeSumXX [row][branch] = 0;
          SlopeSumXV [row][branch] = 0;
          SlopeValid [row][branch] = false;

        // Restarting delay times sets them to 1.0e-10 rather than 0, just above zero.
        if (clearDelayTimes)
         m_delayTime [row][branch] = (float) 1.0e-10;
         
            }

      //------------------------------------------------------------------------------------
      }

   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//###################################################################################

      public void clearWaterBottomCorrections ()  {

   try {
   //------------------------------------------------------------------------------------
      for (int branch=0; branch<=MaxBranch; branch++) {
         for (int row=0; row<Table.row_count(); row++)
            WaterBottomCorrectionTime [row][branch] = 0 ;
         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

   //************************************************************************************

      public void computeWaterBottomCorrections (WaterBottomCorrection.Method method)  {

   try {
   //------------------------------------------------------------------------------------

   clearWaterBottomCorrections();

   // Water velocity comes from the project singleton; the overload below takes it as an argument
   // and otherwise works the same.
   WaterBottomCorrection WaterBottomComputer = WaterBottomCorrection.singleton();

      RefractionStaticsProject Project
         = RefractionStaticsProject.singleton ();

      double waterVel = Project.getWaterVelocity();

      for (int row=0; row<Table.row_count(); row++) {

         double waterDepth = WaterDepth[row];
         double pointDepth = Depth[row];
         double refVel     = m_velocity[row][1];

         // One correction per row from its water depth, point depth and branch 1 velocity. The
         // loop below copies it to every deeper branch, so all refractor branches share the same
         // correction. Failures are logged only, leaving later rows cleared.
         WaterBottomCorrectionTime [row][1] = WaterBottomComputer.compute (method, waterDepth, pointDepth,
                                                                           waterVel, refVel);
         
         for (int branch=2; branch<=MaxBranch; branch++)
            WaterBottomCorrectionTime [row][branch] = WaterBottomCorrectionTime [row][1] ;

         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//************************************************************************************

      public void computeWaterBottomCorrections (WaterBottomCorrection.Method method, double waterVel)  {

   try {
   //------------------------------------------------------------------------------------

   clearWaterBottomCorrections();

   WaterBottomCorrection WaterBottomComputer = WaterBottomCorrection.singleton();

      for (int row=0; row<Table.row_count(); row++) {

         double waterDepth = WaterDepth[row];
         double pointDepth = Depth[row];
         double refVel     = m_velocity[row][1];

         // Same per-row computation as the project-velocity version, using the caller's water
         // velocity.
         WaterBottomCorrectionTime [row][1] = WaterBottomComputer.compute (method, waterDepth, pointDepth,
                                                                           waterVel, refVel);

         for (int branch=2; branch<=MaxBranch; branch++)
            WaterBottomCorrectionTime [row][branch] = WaterBottomCorrectionTime [row][1] ;

         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//###################################################################################

      public void clearUpholeCorrections ()  {

   try {
   //------------------------------------------------------------------------------------
      for (int branch=0; branch<=MaxBranch; branch++)
         for (int row=0; row<Table.row_count(); row++)
            UpholeCorrectionTime [row][branch] = 0 ;

   //------------------------------------------------------------------------------------
   }

   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//*************************************************************************************

      public void computeUpholeCorrections (UpholeCorrection.Method method)  {

   try {
   //------------------------------------------------------------------------------------
      clearUpholeCorrections();

      UpholeCorrection UpholeComputer = UpholeCorrection.singleton();

      for (int row=0; row<Table.row_count(); row++) {

         // The shared singleton is loaded field by field before compute, so all four fields must
         // be set for the current row first, or compute would use the previous row's values. Only
         // branch 1 delay time and velocity are supplied.
         UpholeComputer.UpholeTime = Uphole[row];

         UpholeComputer.PointDepth = Depth [row];

         UpholeComputer.DelayTime [1] = m_delayTime [row][1];

         UpholeComputer.Velocity [1] = m_velocity [row][1];

         // The branch 1 result is copied to branches 2 to MaxBranch below, as with the water
         // bottom corrections.
         UpholeCorrectionTime [row][1] = UpholeComputer.compute (1, method);

         for (int branch=2; branch<=MaxBranch; branch++)
            UpholeCorrectionTime [row][branch] = UpholeCorrectionTime [row][1];

         }

   //------------------------------------------------------------------------------------
   }

   catch (Exception ex) {
      ExceptionMonitor.add (ex) ;
      }

   }

//############################################################################

public void getUpdatedColumns (Set<String> ColumnSet, boolean ComputingShearWaveDelayTimes) throws Exception {

   try {

   //------------------------------------------------------------------------------------------

   for (int branch=1; branch<=MaxBranch; branch++) {

        // Adds every per-branch column name whatever the Modified flags say, plus the
        // converted-wave delay time column when that mode is on. As ColumnSet is a Set, repeated
        // calls add no duplicates.
        String colNameDT                = Pecos.getColNameDT (branch)        ;
        String colNameDTAnisAz          = Pecos.getColNameDtAnisAz (branch)  ;
        String colNameDTAnisMag         = Pecos.getColNameDtAnisMag (branch) ;
        String colNameVel               = Pecos.getColNameVel (branch)       ;
        String colNameErrorDT           = Pecos.getColNameError (branch)     ;
        String colNameCountDT           = Pecos.getColNameCount (branch)     ;

        ColumnSet.add(colNameDT);
        ColumnSet.add(colNameDTAnisAz);
        ColumnSet.add(colNameDTAnisMag);
        ColumnSet.add(colNameVel);
        ColumnSet.add(colNameErrorDT);
        ColumnSet.add(colNameCountDT);

        if (ComputingShearWaveDelayTimes)
           ColumnSet.add(Pecos.getConvWave_DT(branch));

   }

   //------------------------------------------------------------------------------------------

   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//****************************************************************************************

public void update_table_velocity () throws Exception {

   try {

   //------------------------------------------------------------------------------------------

   for (int branch=1; branch<=MaxBranch; branch++)
      for (int row=0; row<Table.row_count(); row++)
         Table.putDouble (row, IndexVel[branch], m_velocity [row][branch]);

   //------------------------------------------------------------------------------------------

   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//****************************************************************************************

public void updateTables (boolean ComputingShearWaveDelayTimes) throws Exception {

   try {

   //------------------------------------------------------------------------------------------

   for (int branch=1; branch<=MaxBranch; branch++) {

         // In converted-wave mode, each branch gets a column_append result and receives only delay
         // times. In the normal mode, only columns whose Modified flag is set are written.
         int iCWDT = -9999;
         if (ComputingShearWaveDelayTimes) {
            String colNameCWDT = Pecos.getConvWave_DT(branch);
            iCWDT = Table.column_append (colNameCWDT, DataType.Double);
            }

      for (int row=0; row<Table.row_count(); row++)
         {

         if (ComputingShearWaveDelayTimes)
            Table.putDouble (row, iCWDT, m_delayTime [row][branch]);

         if (!ComputingShearWaveDelayTimes) {

            if (Modified_DelayTimeAnisotropy) {
               Table.putDouble (row, IndexDTAnisAz [branch], m_delayTimeAnisAz [row][branch]);
               Table.putDouble (row, IndexDTAnisMag [branch], m_delayTimeAnisMag [row][branch]);
               }

            if (Modified_DelayTime)
               Table.putDouble (row, IndexDT [branch], m_delayTime [row][branch]);

            if (Modified_Velocity)
               Table.putDouble (row, IndexVel [branch], m_velocity [row][branch]);

            // Count is written as a double into the column appended as Int in the constructor.
            if (Modified_Count)
               Table.putDouble (row, IndexCount [branch], Count [row][branch]);

            // The stored error is the mean ErrorSum per count: 12 over a count of 4 writes 3.
            // Cells with a count of 0.5 or less write 0 rather than dividing by the tiny seed.
            if (Modified_Error) {

               double error = 0;
               if (Count [row][branch] > 0.5f)
                  error = ErrorSum [row][branch] / Count [row][branch];

               Table.putDouble (row, IndexError [branch], error);
               
               }

            }

         }

      }

   //------------------------------------------------------------------------------------------

   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

//**************************************************************************************

public void updateDatabase (boolean updateWeatheringVel, boolean ComputingShearWaveDelayTimes) throws Exception {

   try {

   //------------------------------------------------------------------------------------------

   RefractionStaticsProject Project =
      RefractionStaticsProject.singleton ();

   // Database writes read from Table and column names only, so array values reach the database
   // only after updateTables or update_table_velocity has copied them into the Table.
   IDatabaseConnection D = Project.geometryDatabase ();

   // The branch 0 velocity column is added and written only on request, and only from whatever the
   // table already holds under that name.
   if (updateWeatheringVel) {
      String colNameVel = Pecos.getColNameVel(0);
      D.addColumn (Table.name(), colNameVel, DataType.Double);
      D.writeColumnContentsToDatabase (Table, colNameVel);
      }

   for (int branch=1; branch<=MaxBranch; branch++) {

      String colNameDT                = Pecos.getColNameDT (branch)        ;
      String colNameCWDT              = Pecos.getConvWave_DT (branch)      ;
      String colNameDTAnisAz          = Pecos.getColNameDtAnisAz (branch)  ;
      String colNameDTAnisMag         = Pecos.getColNameDtAnisMag (branch) ;
      String colNameVel               = Pecos.getColNameVel (branch)       ;
      String colNameErrorDT           = Pecos.getColNameError (branch)     ;
      String colNameCountDT           = Pecos.getColNameCount (branch)     ;

      // All per-branch columns are added on every call, whatever the Modified flags, so the
      // database table gets the full column set even when nothing is written.
      D.addColumn (Table.name(), colNameDT        , DataType.Double)  ;
      D.addColumn (Table.name(), colNameDTAnisAz  , DataType.Double)  ;
      D.addColumn (Table.name(), colNameDTAnisMag , DataType.Double)  ;
      D.addColumn (Table.name(), colNameVel       , DataType.Double)  ;
      D.addColumn (Table.name(), colNameErrorDT   , DataType.Double)  ;
      D.addColumn (Table.name(), colNameCountDT   , DataType.Int)  ;

      if (ComputingShearWaveDelayTimes)
         D.addColumn (Table.name(), colNameCWDT, DataType.Double);

      if (Modified_DelayTimeAnisotropy && (! ComputingShearWaveDelayTimes)) {
         D.writeColumnContentsToDatabase (Table, colNameDTAnisAz);
         D.writeColumnContentsToDatabase (Table, colNameDTAnisMag);
         }

      if (ComputingShearWaveDelayTimes)
         D.writeColumnContentsToDatabase(Table, colNameCWDT);

      // Unlike the other gated writes, delay times are written whenever Modified_DelayTime is set,
      // in both the normal and the converted-wave mode.
      if (Modified_DelayTime)
         D.writeColumnContentsToDatabase (Table, colNameDT);

      if (Modified_Velocity && (! ComputingShearWaveDelayTimes))
         D.writeColumnContentsToDatabase (Table, colNameVel);

      if (Modified_Count && (! ComputingShearWaveDelayTimes))
         D.writeColumnContentsToDatabase (Table, colNameCountDT);

      if (Modified_Error && (! ComputingShearWaveDelayTimes))
         D.writeColumnContentsToDatabase (Table, colNameErrorDT);

      }

   //------------------------------------------------------------------------------------------

   }
   catch (Exception error) {
      ExceptionMonitor.add (error) ;
      throw error ;
      }

   }

   //************************************************************************************

public float[][] getVelocity (){
	// Returns the live array rather than a copy, so writes through it change this object directly
	// without setting any Modified flag; the three getters below behave the same.
	return m_velocity;
}

//************************************************************************************

public float[][] getDelayTime (){
	return m_delayTime;
}

//************************************************************************************

public float[][] getDelayTimeAnisAz (){
	return m_delayTimeAnisAz;
}

//************************************************************************************

public float[][] getDelayTimeAnisMag (){
	return m_delayTimeAnisMag;
}

//************************************************************************************

}
