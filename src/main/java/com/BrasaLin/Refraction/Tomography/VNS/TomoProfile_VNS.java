/*
 * Builds a regular grid of slowness between a shot at column 0 and a receiver Offset away,
 * computes first-arrival travel times on that grid, and traces a ray path back from the receiver
 * toward the shot. The constructor derives the grid height from the node depths, and setOffset or
 * setEndpoints then fix how many columns are valid. Slowness_VNS and Elevation are read but never
 * filled here, so they must hold values before fireShot runs. fireShot builds the grid through
 * computeRegularGrid once, seeds the first columns straight from the shot, and then sweeps each
 * later column from the one before it, where every update keeps only the smaller time. setReceiver
 * or accuratePath_SetReceiver then walk Time and Slowness back toward the shot, and the Java2D
 * methods paint the chosen grid with the surface and water-bottom lines.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

/** This class is where VNS tomography is performed.
 *
 */
public class TomoProfile_VNS implements Java2D_PaintableInterface
{
/**
 * Used as both the horizontal and the vertical cell edge, so column index times Size is the
 * distance from the shot column and row index times Size is the height above OriginZ.
 */
public float  Size;        ///< Grid size
public float  Diagonal;    ///< This is the diagonal of a cell. For square grids it equals Size * SqrtTwo.
public float   SqrtTwo = (float)Math.sqrt(2.0); ///< To cut down on subsequent multiplications
/**
 * Float.MAX_VALUE is about 3.4028235E38, so this threshold is one tenth of it; a cell that
 * fireShot reset to Float.MAX_VALUE fails the checks in updateVert and updateCorner.
 */
public float   MaxHack = 3.4028235E37f; ///< Times above this value are treated as not yet computed.
public double  MaxDepth;   ///< This is the maximum depth. NodeDepth[NodeDepth.length-1].
public double  MinSurfaceElevation;
public double  MaxSurfaceElevation;
/**
 * Row iz lies at elevation OriginZ + Size*iz. The constructor puts row 0 at MaxDepth below the
 * lowest surface, so the deepest node under any column inside the surface range falls inside the
 * grid.
 */
public double  OriginZ;    ///< Elevation = -depth. Or in considering a seismic profile running horizontally, this is the grid origin. I want the world coordinate system to match that used in the rays.
public double[] WorldX;    ///< X coordinate of column.
public double[] WorldY;    ///< Y coordinate of column.
public double   Offset = 0.0; ///< Receiver - shot distance.
public int    NumZ;        ///< Number of cells in each column.
/**
 * Starts at 200 in the constructor and grows to MaxValidX + 50 when setOffset or setEndpoints
 * needs more columns.
 */
public int    TotalNumX;   ///< Number of columns total. The first is the source location.
/**
 * Inclusive upper bound of every column loop, so columns 0 through MaxValidX are processed.
 */
public int    MaxValidX;   ///< This is the maximum number of columns that have valid data.
/**
 * Indexed [column][node]; computeRegularGrid reads only the first NodeDepth.length entries of each
 * row.
 */
public float[][] Slowness_VNS; ///< Slowness VNS slowness (one slowness per depth)
public float[][] Weight_VNS;   ///< VNS weight
public float[][] Count_VNS;    ///< Number of rays per VNS node.
/**
 * Scratch row rewritten for each column by computeRegularGrid; it is sized NumZ, so it can only
 * hold every node elevation while NodeDepth.length does not exceed NumZ.
 */
public float[]   Z_VNS;    ///< VNS depth for current column.
/**
 * fireShot calls computeRegularGrid only while this is false, so Slowness is rebuilt from
 * Slowness_VNS only after the flag is cleared.
 */
public boolean IsRegularGridValid = false;
public float[][] Time;     ///< Travel time associated with point. [IndexX][IndexZ]
public float[][] Slowness; ///< Slowness associated with point. [IndexX][IndexZ]
public float[]   Elevation; ///< Elevation (= -depth). [IndexX]
public float[]   WaterBottomZ; ///< Water bottom elevation.
public float[][] Weight;   ///< Weighting grid value
public float[][] Count;    ///< Ray count grid value
public boolean ForceMarineSurvey = false;

// NodeDepths define the regular VNS environment.
public float[]  NodeDepth;

/**
 * Stored by fireShot and used by setReceiver to decide when the traced path is close enough to the
 * shot.
 */
public float ShotWorldZ;

/**
 * Grid cells visited by setReceiver, starting at the receiver; only the first NumPathPoints
 * entries are meaningful.
 */
public int[]  PathIndexX;
public int[]  PathIndexZ; ///< This is the regular grid index.
public int    NumPathPoints = 0;
public int[]  PathIndexX_VNS;
/**
 * Filled by setReceiver through getNearestDepthIndex, one entry per path point.
 */
public int[]  PathIndexZ_VNS; ///< This is a VNS node index, i.e. NodeDepth index.

public int[] LowerIndexX;
public int[] LowerIndexY;
public int[] UpperIndexX;
public int[] UpperIndexY;
public float[] LowerWeightX;
public float[] LowerWeightY;
public float[] UpperWeightX;
public float[] UpperWeightY;
public boolean[] LowerIndexValidX;
public boolean[] LowerIndexValidY;
public boolean[] UpperIndexValidX;
public boolean[] UpperIndexValidY;

/**
 * Fixed capacity of the sub-cell path; accuratePath_SetReceiver stops one slot short of it because
 * each probe writes to the slot after the current one.
 */
public static final int AccuratePath_MaxCount = 2000;
public float[] AccuratePath_FloatX = new float[AccuratePath_MaxCount];
public int[]   AccuratePath_IndexX = new int[AccuratePath_MaxCount];
public float[] AccuratePath_FloatZ = new float[AccuratePath_MaxCount];
public int[]   AccuratePath_IndexZ = new int[AccuratePath_MaxCount];
public float[] AccuratePath_Time = new float[AccuratePath_MaxCount];
public float[] AccuratePath_Slowness = new float[AccuratePath_MaxCount];
public int[]   AccuratePath_Type = new int[AccuratePath_MaxCount];
/**
 * Type codes tag each path point: the receiver start, a point on a horizontal cell edge (whole
 * row, fractional column) or a point on a vertical cell edge (whole column, fractional row).
 */
public static final int AccuratePath_TypeReceiver = 1000;
public static final int AccuratePath_TypeShot     = 1001;
public static final int AccuratePath_TypeHorizontal = 1002;
public static final int AccuratePath_TypeVertical   = 1003;
public int AccuratePath_Count = 0;
/**
 * Running minimum shared by all probe calls of one step; it is reset before each step so
 * candidates from several edges compete, and the last better candidate stays in the next slot.
 */
public double AccuratePath_TempBestTime;

/** Constructor.
 *
 */
public TomoProfile_VNS(
   double size,
   double minSurfaceElevation,
   double maxSurfaceElevation,
   float[]  nodeDepth)
{
   // For example, size 10, surface range 100 to 150 and a last node depth of 200 give OriginZ =
   // -100 and NumZ = 1 + 250/10 = 26 rows. Any exception is logged and not rethrown, which can
   // leave the object partly set up.
   try
   {
   MinSurfaceElevation = minSurfaceElevation;
   MaxSurfaceElevation = maxSurfaceElevation;
   Size = (float)size;
   Diagonal = Size * SqrtTwo;
   TotalNumX = 200;

   // The depths are copied element by element, so later changes to the caller's array do not reach
   // NodeDepth.
   NodeDepth   = new float[nodeDepth.length];
   for(int n=0;n<nodeDepth.length;n++)
      {
      NodeDepth[n] = nodeDepth[n];
      }

   // Number of grid cells in depth of each column.
   MaxDepth = NodeDepth[NodeDepth.length-1];
   OriginZ  = MinSurfaceElevation - MaxDepth;
   // The extra row makes the top row reach at least MaxSurfaceElevation; the int cast drops any
   // fraction of a cell.
   NumZ  = 1 + (int)((MaxSurfaceElevation - OriginZ)/Size);

   // Must come after NumZ is known, because every column array is allocated with NumZ rows.
   allocateMemory();
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Traces a path from the receiver back to column 0 on cell edges, not on cell nodes. Slot 0 gets
 * the receiver and an estimated arrival time. Each following slot is the sampled edge point that
 * minimises the arrival time at that point plus the straight-segment time from the current point.
 * Points on horizontal edges probe edges in the same column and points on vertical edges probe the
 * previous column, so the path moves toward the shot until its column index reaches 0 or the
 * capacity is used up.
 */
public void accuratePath_SetReceiver(
   float elev,
   float pickTime)
{
   try
   {
   // Clears times left from an earlier trace so that any unfilled slot reads as not yet computed.
   for(int n=0;n<AccuratePath_MaxCount;n++)
      {
      AccuratePath_Time[n] = Float.MAX_VALUE;
      }
   AccuratePath_Count = 0;
   // The receiver position in grid units; for example, Offset 95 with Size 10 gives fractional
   // column 9.5 in cell column 9.
   AccuratePath_FloatX[0] = (float)(Offset/Size);
   AccuratePath_IndexX[0] = (int)AccuratePath_FloatX[0];
   AccuratePath_FloatZ[0] = (float)((elev - OriginZ)/Size);
   AccuratePath_IndexZ[0] = (int)AccuratePath_FloatZ[0];
   AccuratePath_Type[0] = AccuratePath_TypeReceiver;
   AccuratePath_Time[0] = Float.MAX_VALUE;
   
   // Find the minimum time associated with the receiver.
   int indexX1 = Math.max(AccuratePath_IndexX[0]-3,0);
	int indexZ1 = Math.max(AccuratePath_IndexZ[0]-3,0);
	int indexZ2 = Math.min(AccuratePath_IndexZ[0]+3,NumZ-1);

   // The receiver's slowness is taken from the cell node at or below the receiver's fractional
   // position, because the int casts truncate.
   AccuratePath_Slowness[0] = Slowness[AccuratePath_IndexX[0]][AccuratePath_IndexZ[0]];
   boolean crap = false;
   for(int x=indexX1;x<=AccuratePath_IndexX[0];x++)
      {
      for(int z=indexZ1;z<=indexZ2;z++)
         {
         float avg = 0.5f*(AccuratePath_Slowness[0] + Slowness[x][z]);
         double dx = AccuratePath_FloatX[0] - x;
         double dz = AccuratePath_FloatZ[0] - z;
         // The tiny constant keeps the square root and the distance positive when the receiver
         // sits exactly on a node.
         float dist = Size*(float)Math.sqrt(1.0e-10 + dx*dx + dz*dz);
         // Arrival at the node plus travel along a straight segment, using the mean of the two end
         // slownesses as a trapezoid estimate.
         float time = Time[x][z] + dist*avg;
         if( time < AccuratePath_Time[0] )
            {
            AccuratePath_Time[0] = time;
            }
         }
		}

   // The probes below compare against this value, so it must start above any real time.
   AccuratePath_TempBestTime = Double.MAX_VALUE;

   // Because we do not know the receiver elevation within a cell we have to search
   // for a minimum time again. But we can do this more carefully.
   accuratePath_CheckVertical(
      AccuratePath_IndexX[0], AccuratePath_IndexZ[0]);
   // Search below
   accuratePath_CheckHorizontal(
      AccuratePath_IndexX[0], AccuratePath_IndexZ[0]+1);
   // Together with the vertical probe and the probe on the edge above, this covers three edges of
   // the receiver's cell, and the best of all three is written to slot 1.
   accuratePath_CheckHorizontal(
      AccuratePath_IndexX[0], AccuratePath_IndexZ[0]);

   // Now Count points at the first chosen edge point; each pass of the loop probes from slot Count
   // and fills slot Count + 1.
   AccuratePath_Count++;
   // A point in column 0 has reached the shot column and ends the trace, and the second test keeps
   // Count + 1 inside the arrays.
   while( AccuratePath_IndexX[AccuratePath_Count] > 0 &&
          AccuratePath_Count < AccuratePath_MaxCount-1 )
      {
      AccuratePath_TempBestTime = Double.MAX_VALUE;
      // A horizontal point lies between columns ix and ix+1 on row iz, so it probes the vertical
      // edges at column ix just above and below that row and the horizontal edges one row up and
      // one row down.
      if( AccuratePath_Type[AccuratePath_Count] == AccuratePath_TypeHorizontal )
         {
         // Same column, vertical edges above and below.
         accuratePath_CheckVertical(
            AccuratePath_IndexX[AccuratePath_Count],
            AccuratePath_IndexZ[AccuratePath_Count]);
         accuratePath_CheckVertical(
            AccuratePath_IndexX[AccuratePath_Count],
            AccuratePath_IndexZ[AccuratePath_Count]-1);
         // Move up + depth. Same column.
         accuratePath_CheckHorizontal(
            AccuratePath_IndexX[AccuratePath_Count],
            AccuratePath_IndexZ[AccuratePath_Count]+1);
         // Move up. Same column.
         accuratePath_CheckHorizontal(
            AccuratePath_IndexX[AccuratePath_Count],
            AccuratePath_IndexZ[AccuratePath_Count]-1);
   		}
     	// Both tests read slot Count while the probes write only slot Count + 1, so at most one
     	// branch runs per step. A vertical point lies on column ix, so every probe here reaches
     	// back into column ix-1.
     	if( AccuratePath_Type[AccuratePath_Count] == AccuratePath_TypeVertical )
        	{
         // Move back to the previous column.
         accuratePath_CheckVertical(
            AccuratePath_IndexX[AccuratePath_Count]-1,
            AccuratePath_IndexZ[AccuratePath_Count]);
         // Move up or down. Previous column.
         accuratePath_CheckHorizontal(
            AccuratePath_IndexX[AccuratePath_Count]-1,
            AccuratePath_IndexZ[AccuratePath_Count]+1);
         // Move back to the previous column.
         accuratePath_CheckHorizontal(
            AccuratePath_IndexX[AccuratePath_Count]-1,
            AccuratePath_IndexZ[AccuratePath_Count]);
   		}
      // The candidate written by the last better probe becomes the current point.
      AccuratePath_Count++;
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Samples ten points along the vertical edge from node (ix,iz) to node (ix,iz+1), interpolating
 * time and slowness linearly between the two nodes. Each sample's total is its interpolated
 * arrival time plus the segment time from the current path point. A sample that beats
 * AccuratePath_TempBestTime replaces the candidate in slot Count + 1.
 */
public void accuratePath_CheckVertical(
   int ix,
   int iz)
{
   try
   {
   // The edge needs row iz+1, so the top row cannot start one; ix is checked only against 0, and
   // an index past the last column throws and is logged.
   if( iz < 0 || iz >= NumZ-1 || ix < 0 ) return;

   double s1 = Slowness[ix][iz];
   double s2 = Slowness[ix][iz+1];
   double t1 = Time[ix][iz];
   double t2 = Time[ix][iz+1];
   double delta = 0.1;
   double oldFracX   = AccuratePath_FloatX[AccuratePath_Count];
   double oldFracZ   = AccuratePath_FloatZ[AccuratePath_Count];
   double oldSlow    = AccuratePath_Slowness[AccuratePath_Count];

   int nextIndex = AccuratePath_Count + 1;
   // The fractions run 0.05, 0.15, … 0.95 at cell centres of ten equal parts, so the nodes at the
   // two ends of the edge are never sampled.
   for(double frac=delta/2.0;frac<1.0;frac+=delta)
      {
      double time = frac*t2 + (1.0-frac)*t1;
      double slow = frac*s2 + (1.0-frac)*s1;
      double fracX = ix;
      double fracZ = iz+frac;
      double dx = fracX - oldFracX;
      double dz = fracZ - oldFracZ;
      double dist = Size*Math.sqrt(1.0e-10 + dx*dx+dz*dz);
      double avg = 0.5*(slow + oldSlow);
      // For example, interpolated time 2.0, mean slowness 0.1 and a distance of 5 give a total of
      // 2.5.
      double totalTime = time + avg * dist;
      if( totalTime < AccuratePath_TempBestTime )
         {
         AccuratePath_TempBestTime = totalTime;
         AccuratePath_Slowness[nextIndex] = (float)(frac*s2 + (1.0-frac)*s1);
         AccuratePath_Time[nextIndex] = (float)time;
         AccuratePath_Type[nextIndex] = AccuratePath_TypeVertical;
         AccuratePath_FloatX[nextIndex] = ix;
         AccuratePath_IndexX[nextIndex] = ix;
         AccuratePath_FloatZ[nextIndex] = (float)fracZ;
         AccuratePath_IndexZ[nextIndex] = iz;
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Does the same as accuratePath_CheckVertical along the horizontal edge from node (ix,iz) to node
 * (ix+1,iz), so the row stays fixed and the column fraction varies.
 */
public void accuratePath_CheckHorizontal(
   int ix,
   int iz)
{
   try
   {
   // Only column ix+1 is needed beyond the start node, so the top row is allowed here; a column
   // past the grid throws at the next lines and is logged.
   if( iz < 0 || iz >= NumZ || ix < 0 ) return;
   
   double s1 = Slowness[ix][iz];
   double s2 = Slowness[ix+1][iz];
   double t1 = Time[ix][iz];
   double t2 = Time[ix+1][iz];
   double delta = 0.1;
   double oldFracX   = AccuratePath_FloatX[AccuratePath_Count];
   double oldFracZ   = AccuratePath_FloatZ[AccuratePath_Count];
   double oldSlow    = AccuratePath_Slowness[AccuratePath_Count];
   
   int nextIndex = AccuratePath_Count + 1;
   for(double frac=delta/2.0;frac<1.0;frac+=delta)
      {
      double time = frac*t2 + (1.0-frac)*t1;
      double slow = frac*s2 + (1.0-frac)*s1;
      double fracX = ix+frac;
      double fracZ = iz;
      double dx = fracX - oldFracX;
      double dz = fracZ - oldFracZ;
      double dist = Size*Math.sqrt(1.0e-10 + dx*dx+dz*dz);
      double avg = 0.5*(slow + oldSlow);
      double totalTime = time + avg * dist;
      if( totalTime < AccuratePath_TempBestTime )
         {
         AccuratePath_TempBestTime = totalTime;
         AccuratePath_Slowness[nextIndex] = (float)slow;
         AccuratePath_Time[nextIndex] = (float)time;
         AccuratePath_Type[nextIndex] = AccuratePath_TypeHorizontal;
         AccuratePath_FloatX[nextIndex] = (float)fracX;
         AccuratePath_IndexX[nextIndex] = ix;
         AccuratePath_FloatZ[nextIndex] = iz;
         AccuratePath_IndexZ[nextIndex] = iz;
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * The smallest estimated arrival at the receiver, set by setReceiver from the cells around it.
 */
public float   ReceiverTime = 0.0f;

/**
 * One flag per row for updateColumn: rows flagged as local time minima of the previous column are
 * updated by updateVert and skipped by the corner sweeps.
 */
protected boolean[] m_minimum;

// Java2D DrawType.
public static final int DrawVelocity = 1000;
/**
 * These values are passed as supplementalData and pick the grid that Java2D_Paint and
 * Java2D_RangeColor read.
 */
public static final int DrawTime = 1001;
public static final int DrawWeight = 1002;
public static final int DrawCount = 1003;

/**
 * Traces a path on whole grid cells. It first picks the cell near the receiver that gives the
 * smallest arrival time, then repeatedly steps to the cell in the previous column, within four
 * rows, that minimises its time plus the segment time. The trace stops once a cell is within 1.5
 * cells of the shot, or it aborts with NumPathPoints set to 0 when it grows too long. It throws
 * when the receiver column lies outside the grid.
 */
public void setReceiver(
   float   elev,
   float   pickTime) throws Exception
{
   try
   {
   float floatIndexX = (float)(Offset/Size);
   int   indexX   = (int)(floatIndexX);
   float floatIndexZ = (float)((elev - OriginZ)/Size);
   int   indexZ   = (int)floatIndexZ;
   int   minIndexX = 0;
   int   minIndexZ = 0;
   ReceiverTime = Float.MAX_VALUE;

   // The window is built from the unclamped row, so the row clamp below affects only the receiver
   // slowness lookup.
   int indexX1 = Math.max(indexX-3,0);
	int indexZ1 = Math.max(indexZ-3,0);
	int indexZ2 = Math.min(indexZ+3,NumZ-1);

   // X can be too big. Z is pretty safe though.
   if( indexX < 0 || indexX >= Slowness.length )
      {
      throw new Exception("indexX < 0 || indexX >= Slowness.length");
      }
   // A receiver slightly above the top row or below row 0 still reads the slowness of the nearest
   // row.
   indexZ = Math.max(indexZ,0);
   indexZ = Math.min(indexZ,Slowness[0].length-1);

   float recSlow = Slowness[indexX][indexZ];

   boolean crap = false;
   for(int x=indexX1;x<=indexX;x++)
      {
      for(int z=indexZ1;z<=indexZ2;z++)
         {
         float avg = 0.5f*(recSlow + Slowness[x][z]);
         double dx = floatIndexX - x;
         double dz = floatIndexZ - z;
         float dist = Size*(float)Math.sqrt(1.0e-10 + dx*dx + dz*dz);
         float time = Time[x][z] + dist*avg;
         if( time < ReceiverTime )
            {
            ReceiverTime = time;
            minIndexX = x;
            minIndexZ = z;
            }
         }
		}

   if( ReceiverTime < 0.0f )
      {
      crap = true;
      }

   // allocateMemory makes PathIndexX only 2*TotalNumX long and does not create PathIndexZ_VNS, so
   // after each allocation the length test below replaces all three arrays with 8*TotalNumX
   // entries.
   if( PathIndexX == null )
      {
      PathIndexX = new int[TotalNumX*8];
      PathIndexZ = new int[TotalNumX*8];
      PathIndexZ_VNS = new int[TotalNumX*8];
      }
   if( PathIndexX.length < TotalNumX*8 )
      {
      PathIndexX = new int[TotalNumX*8];
      PathIndexZ = new int[TotalNumX*8];
      PathIndexZ_VNS = new int[TotalNumX*8];
      }

   NumPathPoints = 0;
   PathIndexX[NumPathPoints] = minIndexX;
   PathIndexZ[NumPathPoints] = minIndexZ;
   PathIndexZ_VNS[NumPathPoints] = getNearestDepthIndex(minIndexX,minIndexZ);
   // The shot sits at horizontal distance 0 in column 0, so the column index alone gives the
   // horizontal distance; the tiny constant keeps the square root positive.
   double diffX = Size*PathIndexX[NumPathPoints];
   double diffZ = ShotWorldZ - (OriginZ + Size*PathIndexZ[NumPathPoints]);
   double distFromShot = Math.sqrt(1.0e-20 + diffX*diffX+diffZ*diffZ);
   NumPathPoints++;
   // With Size 10 the loop ends within 15 units of the shot, which includes the diagonal neighbour
   // at about 14.1.
   while( distFromShot > 1.5*Size )
      {
      // Get the point we traversed from.
      // Find the lowest time.
      int currX = PathIndexX[NumPathPoints-1];
      int currZ = PathIndexZ[NumPathPoints-1];
      float currSlowness = Slowness[currX][currZ];

      // Search for the minimum time based on current slowness and boundary slowness.
      int x1 = currX - 1;
      // x1 and x2 are the same, so only the previous column is searched; in column 0 the clamp
      // keeps the search in column 0, and the path then moves along that column toward the shot.
      x1 = Math.max(x1,0);
      int x2 = x1;
      // Min index values are reset each step, so if every candidate time is Float.MAX_VALUE or
      // larger the step goes to cell (0,0).
      float minTime = Float.MAX_VALUE;
      minIndexX = 0;
      minIndexZ = 0;

      int minz = Math.max(currZ-4,0);
      int maxz = Math.min(currZ+4,NumZ-1);
      for(int x=x1;x<=x2;x++)
         {
         double dx = Size*(x-currX);
         for(int z=minz;z<=maxz;z++)
            {
            // Don't consider the current point.
            boolean same = z==currZ && x == currX;
            // This excludes the current cell, which can only be inside the window when the search
            // stays in column 0.
            if( !same )
               {
               double dz   = Size*(z-currZ);
               double dist = Math.sqrt(dx*dx + dz*dz);
               float avg  = 0.5f*(currSlowness + Slowness[x][z]);
               float tt   = Time[x][z] + avg*(float)dist;
               if( tt < minTime )
                  {
                  minTime = tt;
                  minIndexX = x;
                  minIndexZ = z;
                  }
                }
            }
         }
      // The cap of 3*TotalNumX points stays below the 8*TotalNumX array length, so the writes that
      // follow remain in bounds.
      if( NumPathPoints > 3*TotalNumX )
         {
         crap = true;
         NumPathPoints = 0;
         return;
         }
      PathIndexX[NumPathPoints] = minIndexX;
      PathIndexZ[NumPathPoints] = minIndexZ;
      PathIndexZ_VNS[NumPathPoints] = getNearestDepthIndex(minIndexX,minIndexZ);
      diffX = Size*PathIndexX[NumPathPoints];
      diffZ = ShotWorldZ - (OriginZ + Size*PathIndexZ[NumPathPoints]);
      distFromShot = Math.sqrt(1.0e-20 + diffX*diffX+diffZ*diffZ);
      NumPathPoints++;
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}

/**
 * Returns the node whose elevation in column indexX, the surface elevation minus the node depth,
 * is closest to the elevation of grid row indexGridZ. The strict comparison keeps the lower node
 * index on ties, and 0 is returned when an exception is logged.
 */
protected int getNearestDepthIndex(
   int indexX,
   int indexGridZ)
{
   try
   {
   int closest = 0;
   double z    = OriginZ + Size*indexGridZ;
   double mzd  = 1.0e9;
   for(int nd=0;nd<NodeDepth.length;nd++)
      {
      // Convert the desired elevation into a depth.
      double tz   = Elevation[indexX] - NodeDepth[nd];
      // For example, surface 100, node depths 10 and 30 and a cell at elevation 75 give distances
      // 15 and 5, so node 1 is chosen.
      double diff = Math.abs(tz-z);
      if( diff < mzd )
         {
         mzd = diff;
         closest = nd;
         }
      }
   return closest;
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
   return 0;
}

/**
 * Converts each valid column's node slownesses into slowness on every grid row. Rows at or below
 * the deepest node copy its slowness. Rows at or above the top node scale the top slowness up by
 * 5% per cell of height. Rows between two nodes interpolate linearly, and a row that fits no pair
 * of nodes throws.
 */
public void computeRegularGrid() throws Exception
{
   try
   {
   int numNodes = NodeDepth.length;
   for(int ix=0;ix<=MaxValidX;ix++)
      {
      for(int m=0;m<numNodes;m++)
         {
         // Node elevations decrease with m only when NodeDepth increases, which the interpolation
         // search below relies on.
         Z_VNS[m] = Elevation[ix] - NodeDepth[m];
         }

      // Fill in the current column with the models slownesses. Slownesses
      // are the networks slownesses at the VNS nodes and perturbed slownesses for
      // the free space.
      float top = Z_VNS[0];
      float bottom = Z_VNS[numNodes-1];
      for(int iz=0;iz<NumZ;iz++)
         {
         double z = OriginZ + Size*iz;

         // The three tests are separate ifs, so when top equals bottom a row at that elevation
         // takes the top rule, which runs second.
         if( z <= bottom )
            {
            // Extrapolate the bottom value uniformly.
            Slowness[ix][iz] = Slowness_VNS[ix][numNodes-1];
            }
         if( z >= top )
            {
            // Extrapolate the top value, increasing it with height above the top node.
            float ratio = 1.0f + 0.05f*(float)((z-top)/Size);
            // For example, a row 30 units above the top node with Size 10 gives ratio 1.15, so its
            // slowness is 15% higher than the top node's.
            Slowness[ix][iz] = ratio*Slowness_VNS[ix][0];
            }
         if( z > bottom && z < top )
            {
            // Interpolate between the layers.
            boolean found = false;
            for(int m=0;m<numNodes-1 && !found;m++)
               {
               if( z <= Z_VNS[m] && z >= Z_VNS[m+1] )
                  {
                  // For example, nodes at elevations 80 and 60 and a row at 75 give topratio 0.75,
                  // so the slowness is 0.75 of node m plus 0.25 of node m+1.
                  float topratio = (float)((z-Z_VNS[m+1])/(Z_VNS[m]-Z_VNS[m+1]));
                  Slowness[ix][iz] = topratio*Slowness_VNS[ix][m] + (1.0f-topratio)*Slowness_VNS[ix][m+1];
                  found = true;
                  }
               }
            // This is reached only when no adjacent pair of nodes brackets the row, as happens
            // when NodeDepth is not in increasing order.
            if(!found)
               {
               throw new Exception("found == false");
               }
            }
         }
      }
   // The flag is set only after every column succeeds, so a thrown exception leaves it false and
   // the next fireShot tries again.
   IsRegularGridValid = true;
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}

/** Fire a shot. */
public void fireShot(float z) throws Exception
{
   // The order matters: the grid must exist, every time must be reset, the first columns must be
   // seeded, and then columns are swept left to right because each column reads the one before it.
   try
   {
   if( !IsRegularGridValid )
      {
      computeRegularGrid();
      }

   ShotWorldZ = z;
   NumPathPoints = 0;
   // Every update keeps the smaller of the old and new time, so the reset makes each cell start as
   // not yet computed, above MaxHack.
   for(int ix=0;ix<=MaxValidX;ix++)
      {
      for(int iz=0;iz<NumZ;iz++)
         {
         Time[ix][iz] = Float.MAX_VALUE;
         }
      }

   // Columns 0 to 3 get times computed directly from the shot, so the sweep starts at column 4.
   int maxCol = 3;
   firstFewColumns(z, maxCol);

   // Fill in the remaining columns.
   for(int n=maxCol+1;n<=MaxValidX;n++)
      {
      updateColumn(n);
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}

/**
 * Computes the times of column index from column index-1. Rows where the previous column's time is
 * a local minimum are updated first by updateVert. All other rows are then swept twice toward
 * higher and then lower row indices with updateCorner, which also reads the neighbouring row of
 * the current column. The sweep order lets times spread along the column from rows that were
 * already updated.
 */
protected void updateColumn(int index) throws Exception
{
   try
   {
   // This is the previous column's own array, not a copy, so the adjustment below changes
   // Time[index-1] in place.
   float[] priorTime = Time[index-1];

   // Reset the local-minimum flags.
   for(int n=0;n<NumZ;n++)
      {
      m_minimum[n]   = false;
      }

   // Hack: separate nearly equal neighboring times.
   for(int n=0;n<NumZ-1;n++)
      {
      // For example, 2.0 followed by 2.00003 becomes 2.0 followed by 1.9999, so the pair can no
      // longer both pass the minimum test.
      if( Math.abs(priorTime[n+1] - priorTime[n]) < 0.0001f )
         {
         priorTime[n+1] = priorTime[n] - 0.0001f;
         }
      }

   // An interior row is a local minimum when it is not larger than either neighbour; the two end
   // rows below have one neighbour each.
   for(int n=1;n<NumZ-1;n++)
      {
      if( priorTime[n] <= priorTime[n+1] &&
          priorTime[n] <= priorTime[n-1] )
         {
         m_minimum[n] = true;
         updateVert(index,n);
         }
      }
   if( priorTime[0] <= priorTime[1] )
      {
      m_minimum[0] = true;
      updateVert(index,0);
      }
   if( priorTime[NumZ-1] <= priorTime[NumZ-2] )
      {
      m_minimum[NumZ-1] = true;
      updateVert(index,NumZ-1);
      }

   // The increasing-index sweep uses dz = -1, the row just visited, and the decreasing-index sweep
   // uses dz = +1. Running both twice lets a value improved by one sweep feed the next.
   for(int iter=1;iter<=2;iter++)
      {
      // The sweep starts at row 1 because dz = -1 reads row z-1; the reverse sweep stops at row 0
      // for the same reason with row z+1.
      for(int z=1;z<NumZ;z++)
         {
         if( !m_minimum[z] )
            {
            updateCorner(index,z,-1);
            }
         }
      for(int z=NumZ-2;z>=0;z--)
         {
         if( !m_minimum[z] )
            {
            updateCorner(index,z,1);
            }
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}


/** Updates a cell from the previous column's neighboring cells. */
protected void updateVert(int x,int z) throws Exception
{
   // Treats the wavefront from the previous column as locally plane: tt is the time to cross one
   // cell, dt is the time change along the previous column, and the horizontal share of the
   // crossing is sqrt(tt² - dt²). For example, tt 1.0 and dt 0.6 give t2 + 0.8. When dt nears or
   // exceeds tt the root is not used, and a straight horizontal crossing t2 + tt is taken instead.
   try
   {
   // The top and bottom rows use a one-sided difference with the single neighbouring row and
   // average three slownesses instead of four.
   if( z == 0 )
      {
      // Handle top of column.
      float s0 = Slowness[x][z];
      float s1 = Slowness[x-1][z+1];
      float s2 = Slowness[x-1][z];
      float avg = 0.333333f*(s0+s1+s2);
      float t1 = Time[x-1][z+1];
      float t2 = Time[x-1][z];
      float dt = Math.abs(t1-t2);
      float tt = avg*Size;
      if( dt < 0.99f*tt )
         {
         float temp = t2+(float)Math.sqrt(tt*tt - dt*dt);
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      else
         {
         float temp = t2 + avg*Size;
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      }
   else if( z == NumZ-1 )
      {
      // Handle bottom of column.
      float s0 = Slowness[x][z];
      float s1 = Slowness[x-1][z-1];
      float s2 = Slowness[x-1][z];
      float avg = 0.333333f*(s0+s1+s2);
      float t1 = Time[x-1][z-1];
      float t2 = Time[x-1][z];
      float dt = Math.abs(t1-t2);
      float tt = avg*Size;
      if( dt < 0.99f*tt )
         {
         float temp = t2+(float)Math.sqrt(tt*tt - dt*dt);
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      else
         {
         float temp = t2 + avg*Size;
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      }
   else
      {
      // Normal case, not at top or bottom.
      float t1 = Time[x-1][z+1];
      // A row left out here keeps its current time, and updateColumn does not give a flagged row
      // any other update.
      float t2 = Time[x-1][z];
      float t3 = Time[x-1][z-1];
      
      // Is this a good guess?
      if( t1 > MaxHack || t2 > MaxHack || t3 > MaxHack )
         {
         return;
         }
      
      float s0 = Slowness[x][z];
      float s1 = Slowness[x-1][z+1];
      float s2 = Slowness[x-1][z];
      float s3 = Slowness[x-1][z-1];
      float avg = 0.25f*(s1+s2+s3+s0);
      // This difference spans two rows (z+1 and z-1), so half of it is used against tt's one cell.
      float dt = Math.abs(t1-t3);
      float tt = Size*avg;
      if( dt < 0.99f*tt )
         {
         // For example, tt 1.0 and dt 0.8 give a gradient of 0.4 per cell and a result of t2 +
         // sqrt(1 - 0.16), about t2 + 0.917.
         float temp = t2+(float)Math.sqrt(tt*tt - 0.25f*dt*dt);
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      else
         {
         float temp = t2 + avg*Size;
         Time[x][z] = Math.min(temp,Time[x][z]);
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}

/** This method differs from the updateVert method in that it uses diagonal distances.
*/
protected void updateCorner(
   int   x,
   int   z,
   int   dz) throws Exception
{
   // Uses the square formed by target (x,z), its neighbour in the same column (x,z+dz), and the
   // two cells of the previous column. Along the diagonal from t1 to the target and across the
   // diagonal from t2 to t3 both spans are Diagonal long, so the target time is t1 + sqrt(tt² -
   // diff²). For example, Size 10 and mean slowness 0.1 give tt about 1.414, and diff 1.0 yields
   // t1 + 1.0.
   try
   {
   float t1 = Time[x-1][z+dz];
   float t2 = Time[x-1][z];
   float t3 = Time[x][z+dz];

   // Is this a good guess?
   if( t1 > MaxHack || t2 > MaxHack || t3 > MaxHack )
      {
      // The target keeps its current time when any of the three corners is still unset.
      return;
      }
      
   float s1 = Slowness[x-1][z+dz];
   float s2 = Slowness[x-1][z];
   float s3 = Slowness[x][z+dz];
   float s4 = Slowness[x][z];
   float avg = 0.25f*(s1+s2+s3+s4);
   float diff = Math.abs(t2-t3);
   float tt = Diagonal*avg;
   if( diff < 0.99f*tt )
      {
      float time = t1+(float)Math.sqrt(tt*tt - diff*diff);
      Time[x][z] = Math.min(time,Time[x][z]);
      }
   else
      {
      // When the diagonal formula is not used, the result is the best of a straight vertical step
      // from t3, a horizontal step from t2 and a diagonal step from t1.
      float tv = t3 + avg*Size;
      float th = t2 + avg*Size;
      float td = t1 + avg*Diagonal;
      float temp = Math.min(td,Math.min(tv,th));
      Time[x][z] = Math.min(temp,Time[x][z]);
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}

/**
 * Seeds times near the shot, which sits in column 0 at elevation z. Column 0 is integrated row by
 * row away from the shot. Columns 1 to maxIndex get straight-ray times, which are then lowered by
 * corner sweeps that run outward from the shot row. Slowness along each straight ray is the mean
 * of the shot slowness and the cell slowness.
 */
protected void firstFewColumns(
   float z,
   int   maxIndex) throws Exception
{
   try
   {
   // From here on z is the height above OriginZ. For example, OriginZ -100, Size 10 and a shot at
   // elevation -43 give z = 57, shotGridZ 5.7, shotIndex 5 and frac 0.7.
   z -= (float)OriginZ;
   float shotGridZ = z/Size;
   // Only the row index is clamped into the grid; z itself is not, so a shot outside the grid
   // still uses its true height in the distances.
   shotGridZ = Math.max(shotGridZ,0.0f);
   int shotIndex = (int)shotGridZ;
   shotIndex = Math.max(shotIndex,0);
   shotIndex = Math.min(shotIndex,NumZ-1);
   float frac = shotGridZ-shotIndex;
   float shotSlowness = Slowness[0][shotIndex];
   // The shot slowness is interpolated only when a row above exists; in the top row it keeps that
   // row's slowness.
   if( shotIndex <= NumZ-2 )
      {
      // Interpolate the slowness at the shot between the two cells.
      shotSlowness = frac*Slowness[0][shotIndex+1] + (1.0f-frac)*Slowness[0][shotIndex];
      }
   // In the example above, the row below the shot is 57 - 50 = 7 units down, so its time is 7
   // times the mean slowness.
   double dist = z - Size*shotIndex;
   double avergeSlowness = 0.5*(shotSlowness + Slowness[0][shotIndex]);
   Time[0][shotIndex] = (float)(avergeSlowness*dist);
   
   // Each step down adds one cell height times the mean slowness of the two rows it joins.
   for(int n=shotIndex-1;n>=0;n--)
      {
      avergeSlowness = 0.5*(Slowness[0][n] + Slowness[0][n+1]);
      Time[0][n] = Time[0][n+1] + (float)(avergeSlowness*Size);
      }

   // In the example, the row above lies 60 - 57 = 3 units from the shot.
   if( shotIndex + 1 <= NumZ-1 )
      {
      dist = Size*(shotIndex+1) - z;
      avergeSlowness = 0.5*(shotSlowness + Slowness[0][shotIndex+1]);
      Time[0][shotIndex+1] = (float)(avergeSlowness*dist);

      for(int n=shotIndex+2;n<NumZ;n++)
         {
         avergeSlowness = 0.5*(Slowness[0][n] + Slowness[0][n-1]);
         Time[0][n] = Time[0][n-1] + (float)(avergeSlowness*Size);
         }
      }

   // These straight-ray times replace the reset values in full, and the corner updates after them
   // can only lower them.
   for(int col=1;col<=maxIndex;col++)
      {
      double dx = col*Size;
      for(int n=0;n<NumZ;n++)
         {
         avergeSlowness = 0.5*(shotSlowness + Slowness[col][n]);
         double dz = z - Size*n;
         dist = Math.sqrt(dz*dz + dx*dx);
         Time[col][n] = (float)(avergeSlowness*dist);
         }

      // Rows below the shot use dz = +1, the row nearer the shot, and rows above use dz = -1, so
      // each update reads a row that was already handled.
      for(int n=shotIndex-1;n>=0;n--)
         {
         updateCorner(col,n,1);
         }
      for(int n=shotIndex+1;n<NumZ;n++)
         {
         updateCorner(col,n,-1);
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
}


/**
 * Replaces every per-column array with new zero-filled arrays of TotalNumX columns and NumZ rows,
 * so values stored before a reallocation, such as Elevation or Slowness_VNS, are lost. Any
 * exception is logged and not rethrown.
 */
public void allocateMemory()
{
   try
   {
   WorldX = new double[TotalNumX];
   WorldY = new double[TotalNumX];

   Slowness_VNS = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Slowness_VNS[n] = new float[NumZ];
      }
   Weight_VNS = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Weight_VNS[n] = new float[NumZ];
      }
   Count_VNS = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Count_VNS[n] = new float[NumZ];
      }
   Z_VNS = new float[NumZ];

   Time = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Time[n] = new float[NumZ];
      }
   Slowness = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Slowness[n] = new float[NumZ];
      }
   Weight = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Weight[n] = new float[NumZ];
      }
   Count = new float[TotalNumX][];
   for(int n=0;n<TotalNumX;n++)
      {
      Count[n] = new float[NumZ];
      }
   Elevation = new float[TotalNumX];
   WaterBottomZ = new float[TotalNumX];

   // Depends only on NumZ, not on the column count.
   m_minimum = new boolean[NumZ];

   LowerIndexValidX = new boolean[TotalNumX];
   LowerIndexValidY = new boolean[TotalNumX];
   UpperIndexValidX = new boolean[TotalNumX];
   UpperIndexValidY = new boolean[TotalNumX];
   LowerWeightX = new float[TotalNumX];
   LowerWeightY = new float[TotalNumX];
   UpperWeightX   = new float[TotalNumX];
   UpperWeightY   = new float[TotalNumX];
   LowerIndexX = new int[TotalNumX];
   LowerIndexY = new int[TotalNumX];
   UpperIndexX = new int[TotalNumX];
   UpperIndexY = new int[TotalNumX];
   // setReceiver enlarges these arrays to 8*TotalNumX before it traces a path.
   PathIndexX = new int[2*TotalNumX];
   PathIndexZ = new int[2*TotalNumX];
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Sets up a straight profile along the x axis from the origin. Offsets under 5 leave MaxValidX at
 * 0 and stop before any coordinates are written. Otherwise MaxValidX = 3 + floor(Offset/Size); for
 * example, Offset 95 with Size 10 gives 12, covering the receiver column 9 with a margin.
 */
public void setOffset(
   double offset)
{
   try
   {
   // Any earlier path no longer matches the new geometry, so it is dropped first.
   NumPathPoints = 0;
   MaxValidX     = 0;

   // N grid points spans N-1 cells.
   double dx = offset;
   double dy = 0;
   Offset = offset;
   if( Offset < 5.0 ) return;

   boolean test = false;
   if( Offset > 2000 )
      {
      test = true;
      }

   // Try to allocate one extra cell.
   int num = 2+(int)(Offset/Size);
   MaxValidX     = num+1;

   // Growing to MaxValidX + 50 keeps every column from 0 to MaxValidX inside the arrays, and
   // reallocating clears all grid contents.
   if( MaxValidX >= TotalNumX )
      {
      TotalNumX = MaxValidX + 50;
      allocateMemory();
      }

   // Fixed direction along x, so column n sits at WorldX = Size*n and WorldY = 0.
   double cos = 1;
   double sin = 0;
   for(int n=0;n<=MaxValidX;n++)
      {
      WorldX[n] = cos*Size*n;
      WorldY[n] = sin*Size*n;
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

// This method will automatically enlarge the size of the memory arrays as necessary.
public void setEndpoints(
   double x1, double y1, double x2, double y2)
{
   // Does the same as setOffset, but along the line from (x1,y1) to (x2,y2), and takes Offset from
   // the endpoint distance.
   try
   {
   NumPathPoints = 0;
   MaxValidX     = 0;

   // N grid points spans N-1 cells.
   double dx = x2-x1;
   double dy = y2-y1;
   // The small constant keeps Offset positive for equal endpoints; such an offset is under 5, so
   // the method returns right after.
   Offset = Math.sqrt(1.0e-5 + dx*dx+dy*dy);
   if( Offset < 5.0 ) return;

   boolean test = false;
   if( Offset > 2000 )
      {
      test = true;
      }

   // Try to allocate one extra cell.
   int num = 2+(int)(Offset/Size);
   MaxValidX     = num+1;

   if( MaxValidX >= TotalNumX )
      {
      TotalNumX = MaxValidX + 50;
      allocateMemory();
      }

   // The unit direction places column n at n*Size along the line; for example, (0,0) to (30,40)
   // gives cos 0.6 and sin 0.8, so with Size 10 column 2 lands at (12,16).
   double cos = dx/Offset;
   double sin = dy/Offset;
   for(int n=0;n<=MaxValidX;n++)
      {
      WorldX[n] = x1+cos*Size*n;
      WorldY[n] = y1+sin*Size*n;
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Always reports the contents as unchanged.
 */
@Override
public boolean Java2D_ImageContentsDirty(int supplementalData)
{
   return false;
}

/**
 * Returns 0, the only level that Java2D_Paint draws.
 */
@Override
public int Java2D_MaximumPaintLevel(int supplementalData)
{
   return 0;
}

/**
 * Draws one filled rectangle per node of the selected grid, then the surface elevation line and,
 * for marine surveys, the water bottom line.
 */
@Override
public void Java2D_Paint(Java2D_PaintParameter   paintParameter, int supplementalData)
{
   try
   {
   if( paintParameter.PaintLevel != 0 ) return;

   Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
   Java2D_Transform transform = paintParameter.Transform;
   Graphics2D g2d = paintParameter.G2D;

   g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);

   // Dont' let the size be too small. We can't see it.
   double scaleX= transform.scaleX();
   double shiftX= transform.shiftX();
   double scaleY= transform.scaleY();
   double shiftY= transform.shiftY();

   // One extra pixel in each direction makes neighbouring rectangles overlap instead of leaving
   // gaps when the scale rounds down.
   int pixX = 1 + (int)(scaleX*Size);
   int pixY = 1 + Math.abs((int)(scaleY*Size));

   Color c = Color.BLACK;
   for(int ix=0;ix<= MaxValidX;ix++)
      {
      // The half-cell shift centres column ix in its rectangle; with a negative scaleY the
      // vertical shift also centres row iz.
      double x = Size*ix - 0.5*Size;
      int   x1 = (int)(x*scaleX + shiftX);
      for(int iz=0;iz<NumZ;iz++)
         {
         double z = OriginZ + Size*iz + 0.5*Size;
         int   z1 = (int)(z*scaleY + shiftY);

         c = Color.WHITE;
         // Cells with a ray count above 0.5 are drawn in every mode, and velocity mode also draws
         // any cell whose slowness exceeds 0.001.
         boolean valid = Count[ix][iz] > 0.5;

         // Velocity is shown as 1000 divided by slowness; for example, slowness 0.5 is drawn as
         // 2000.
         if( supplementalData == DrawVelocity && Slowness[ix][iz] > 0.001f )
            {
            valid = true;
            double v = 1000.0/Slowness[ix][iz];
            c = colorWrapper.colorUsingValue(v);
            }
         if( supplementalData == DrawTime )
            {
            c = colorWrapper.colorUsingValue(Time[ix][iz]);
            }
         if( supplementalData == DrawWeight )
            {
            c = colorWrapper.colorUsingValue(Weight[ix][iz]);
            }
         if( supplementalData == DrawCount )
            {
            c = colorWrapper.colorUsingValue(Count[ix][iz]);
            }
         if( valid )
            {
            g2d.setColor(c);
            g2d.fillRect(x1,z1,pixX,pixY);
            }
         }
      }

   g2d.setColor(Color.BLACK);

   // Draw the elevations.
   g2d.setColor(Color.BLACK);
   g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
   // Each segment joins the surface elevations of two neighbouring columns, so nothing is drawn
   // when MaxValidX is 0.
   for(int ix=1;ix<=MaxValidX;ix++)
      {
      int x1 = (int)(scaleX*((ix-1)*Size)+shiftX);
      int x2 = (int)(scaleX*(ix*Size)+shiftX);
      int z1 = (int)(scaleY*Elevation[ix-1]+shiftY);
      int z2 = (int)(scaleY*Elevation[ix]+shiftY);
      g2d.drawLine(x1,z1,x2,z2);
      }

   // The water bottom line is drawn only when ForceMarineSurvey is set.
   if( ForceMarineSurvey )
      {
      // Draw the water bottom.
      g2d.setColor(Color.BLACK);
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
      for(int ix=1;ix<=MaxValidX;ix++)
         {
         int x1 = (int)(scaleX*((ix-1)*Size)+shiftX);
         int x2 = (int)(scaleX*(ix*Size)+shiftX);
         int z1 = (int)(scaleY*WaterBottomZ[ix-1]+shiftY);
         int z2 = (int)(scaleY*WaterBottomZ[ix]+shiftY);
         g2d.drawLine(x1,z1,x2,z2);
         }
      }

   // The colour and stroke are reset at the end, so later drawing does not inherit the thick line.
   g2d.setColor(Color.BLACK);
   g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

@Override
public void Java2D_PaintDatum(Java2D_PaintParameter   paintParameter)
{
}

/**
 * Widens the ranges one cell beyond the grid on every side, which also covers the half-cell
 * overhang of the painted rectangles.
 */
@Override
public void Java2D_RangeWorld(
   Range_Double   rangeX,
   Range_Double   rangeY,
   int supplementalData)
{
   try
   {
   rangeX.expandRange(-Size);
   rangeX.expandRange(Size+Size*MaxValidX);
   rangeY.expandRange(OriginZ-Size);
   rangeY.expandRange(OriginZ+NumZ*Size);
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}

/**
 * Widens the colour range with the same values that Java2D_Paint colours for the chosen mode,
 * including the same slowness cutoff for velocity; unlike painting, it does not test the ray
 * count.
 */
@Override
public void Java2D_RangeColor(
   Range_Double rangeC,
   int supplementalData)
{
   try
   {
   for(int x=0;x<=MaxValidX;x++)
      {
      for(int z=0;z<NumZ;z++)
         {
         if( supplementalData == DrawTime )
            {
            rangeC.expandRange(Time[x][z]);
            }
         if( supplementalData == DrawWeight )
            {
            rangeC.expandRange(Weight[x][z]);
            }
         if( supplementalData == DrawCount )
            {
            rangeC.expandRange(Count[x][z]);
            }
         if( supplementalData == DrawVelocity && Slowness[x][z] > 0.001f )
            {
            rangeC.expandRange(1000.0/Slowness[x][z]);
            }
         }
      }
   }
   catch(Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
}
}
