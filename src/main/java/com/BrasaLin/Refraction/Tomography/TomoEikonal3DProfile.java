/*
 * Computes first-arrival travel times on a two-dimensional grid of slowness cells laid along the
 * line from a shot at column 0 to a receiver, traces a ray path back from the receiver, and paints
 * grid quantities. Callers set the profile length with setEndpoints or setOffset, which fixes
 * MaxValidX and may reallocate and clear every grid array. They then fill Slowness in ms/m and
 * call fireShot, which seeds the first columns directly from the shot and advances one column at a
 * time using only the previous column. setReceiver then walks node by node from the receiver back
 * toward the shot, and accuratePath_SetReceiver does the same through sampled points on cell
 * edges. All of these share the public Time, Slowness, MaxValidX, Offset and path arrays, so they
 * must run in that order.
 */
package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class TomoEikonal3DProfile implements Java2D_PaintableInterface
{

  // for test only
  public static void test()
  {
    try
    {
      // Builds a 100 by 100 node grid of 100 m cells with uniform velocity, fires a shot at row 0
      // of column 0 and compares computed times on the top row with straight-ray times.
      int num = 100;
      double size = 100.0;

      TomoEikonal3DProfile p = new TomoEikonal3DProfile(size,0.0,num,num);

      float v = 10000.0f;
      // Slowness is 1000 over velocity in m/s, 0.1 ms/m here; every solver formula multiplies
      // slowness by metres to get milliseconds.
      float s = 1000.0f/v;  // slowness in ms/m

      for (int x=0;x<num;x++)
        for (int z=0;z<num;z++)
        {
          p.Slowness[x][z] = s;
        }

      int recIndex = 20;
      // Receiver sits half a cell past column 20: 0.5*100 + 20*100 = 2050 m, so setEndpoints gives
      // MaxValidX = 2 + 20 + 1 = 23.
      double recX = 0.5*size + recIndex*size;

      // This call must not reallocate, or the slowness just filled would be lost; MaxValidX 23
      // stays below TotalNumX 100, so allocateMemory is not called.
      p.setEndpoints(0.0,0.0,recX,0.0);

      p.fireShot(0.0001f);

      for (int x=0;x<recIndex;x++)
      {
        // Reference time for top-row node x is the straight distance from the shot near (0,0) to
        // (100x, 9900) times 1000 over velocity; at x = 0 that is 9900 m and 990 ms.
        double dz = size*(num-1);
        double dx = size*x;
        double dist = Math.sqrt(dx*dx + dz*dz);
        double t = 1000.0*dist/v;

        System.out.println("ix = " + x + " " + t + " " + p.Time[x][num-1]);

      }

      // Places the receiver at the top of the grid, a hair below row num-1 in world z.
      float recZ = (float)size*(num-1) - 0.0001f;

      // The pick time passed is the grid time already computed at column 20's top node.
      p.setReceiver(recZ,p.Time[recIndex][num-1]);

      for (int n=0;n<p.NumPathPoints;n++)
        System.out.println("path " + n + " " + p.PathIndexX[n] + " " + p.PathIndexZ[n]);


    } // try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end of test

  public double Size;       // size of grid cells (m)
  public double SqrtTwo = Math.sqrt(2.0);
  /**
   * Cell diagonal, Size*sqrt(2), set by the constructors; updateCorner multiplies by it for the
   * diagonal step.
   */
  public double Diagonal;
  /**
   * Times above this count as not yet computed: fireShot resets nodes to Float.MAX_VALUE, and
   * updateVert and updateCorner return early when a source time exceeds it.
   */
  public double MaxHack = Float.MAX_VALUE * 0.1f;
  /**
   * World z of grid row 0; row iz sits at OriginZ + iz*Size.
   */
  public double OriginZ;
  public int NumZ;  // number of nodes in z direction (up)

  /**
   * World coordinates of each column along the shot-receiver line, filled by setEndpoints or
   * setOffset for columns 0..MaxValidX.
   */
  public double[] WorldX;  // (m)
  public double[] WorldY;  // (m)
  /**
   * Distance from shot to receiver in metres; the receiver column is Offset/Size and the shot is
   * at column 0.
   */
  public double Offset = 0;

  public int MaxValidX;   // maximum grid index (along x) containing valid data
  public int TotalNumX;   // how big is memory (along x direction)
  /**
   * Indexed [ix][iz]; fireShot fills columns 0..MaxValidX.
   */
  public float[][] Time;  // (ms)
  public float[][] Slowness;  // (ms/m)
  public float[] GridZ;
  /**
   * Surface elevation per column; drawn as the profile line and used by getNearestVelocity and
   * getNearestCount to reject points at or above ground.
   */
  public float[] Elevation;
  public float[] WaterBottomZ;  // only used in marine surveys
  /**
   * In this class Weight and Count feed painting, colour ranges and getNearestCount; Paint draws a
   * cell only when its Count exceeds 0.5, except in velocity mode.
   */
  public float[][] Weight;
  public float[][] Count;
  /**
   * When true, Paint also draws the WaterBottomZ line.
   */
  public boolean ForceMarineSurvey = false;

  /**
   * World z of the last shot, stored by fireShot; setReceiver ends its path once within 1.5 cells
   * of (0, ShotWorldZ).
   */
  public double ShotWorldZ;
  /**
   * Coarse path from setReceiver, receiver first; entries 0..NumPathPoints-1 are valid.
   */
  public int[] PathIndexX;  // these are grid indices (ix)
  public int[] PathIndexZ;  // these are grid indices (iz)
  /**
   * Reset to 0 by fireShot, setEndpoints, setOffset and when setReceiver gives up on a path.
   */
  public int NumPathPoints = 0;

  /**
   * Per-column index, weight and validity arrays, each sized TotalNumX and replaced whenever
   * allocateMemory runs.
   */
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


  // compute the size based on total number of grid points possible
  public TomoEikonal3DProfile(double size, double originZ,int numZ, int numX)
  {
    try
    {
      this.NumZ = numZ;
      this.OriginZ = originZ;
      this.Size = size;
      // Diagonal must be set here since updateCorner multiplies by it.
      this.Diagonal = Size * SqrtTwo;
      this.TotalNumX = numX;

      // allocateMemory sizes every grid array from TotalNumX and NumZ, so those fields must be set
      // first.
      allocateMemory();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }  // end of constructor

  // compute the size based on total number of grid points needed for 200.
  public TomoEikonal3DProfile(double size, double originZ,int numZ)
  {
    try
    {
      this.NumZ = numZ;
      this.OriginZ = originZ;
      this.Size = size;
      this.Diagonal = Size * SqrtTwo;
      // Starts with 200 columns; setEndpoints or setOffset grows the arrays when the profile needs
      // more.
      this.TotalNumX = 200;

      allocateMemory();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }  // end of constructor

  /**
   * Fine path state for accuratePath_SetReceiver: entry 0 is the receiver and each later entry is
   * a point on a cell edge, with fractional grid coordinates, interpolated node time and slowness,
   * and edge type. Entry Count+1 is the slot the edge checks write their best candidate into.
   */
  public float[] AccuratePath_FloatX = new float[AccuratePath_MaxCount];
  public int[] AccuratePath_IndexX = new int[AccuratePath_MaxCount];
  public float[] AccuratePath_FloatZ = new float[AccuratePath_MaxCount];
  public int[] AccuratePath_IndexZ = new int[AccuratePath_MaxCount];
  public float[] AccuratePath_Time = new float[AccuratePath_MaxCount];
  public float[] AccuratePath_Slowness = new float[AccuratePath_MaxCount];
  public int[] AccuratePath_Type = new int[AccuratePath_MaxCount];
  /**
   * Fixed capacity; the trace loop stops at MaxCount-1 so the write to Count+1 stays in bounds.
   */
  public static final int AccuratePath_MaxCount = 2000;
  public static final int AccuratePath_TypeReceiver = 1000;
  public static final int AccuratePath_TypeShot = 1001;
  /**
   * Horizontal points lie on row iz between columns ix and ix+1; vertical points lie on column ix
   * between rows iz and iz+1.
   */
  public static final int AccuratePath_TypeHorizontal = 1002;
  public static final int AccuratePath_TypeVertical = 1003;
  public int AccuratePath_Count = 0;
  /**
   * Best total time seen across the edge checks of one step; reset to Double.MAX_VALUE before each
   * step so the checks compete only with each other.
   */
  public double AccuratePath_TempBestTime;


  /**
   * Traces a ray from the receiver back toward column 0 through cell edges rather than nodes: from
   * each point it samples nearby edges and moves to the sample whose edge time plus straight
   * travel from the current point is least. Requires fireShot to have filled Time; elev is a world
   * z.
   */
  public void accuratePath_SetReceiver(float elev, float pickTime)
  {
    try
    {
      // Clears all stored times so entries from an earlier trace cannot look valid.
      for (int n=0;n<AccuratePath_MaxCount;n++)
        this.AccuratePath_Time[n] = Float.MAX_VALUE;
      this.AccuratePath_Count = 0;

      // Receiver grid position; e.g. Offset 2050 and Size 100 give FloatX 20.5 and IndexX 20.
      AccuratePath_FloatX[0] = (float)(this.Offset / this.Size);
      AccuratePath_IndexX[0] = (int)AccuratePath_FloatX[0];

      AccuratePath_FloatZ[0] = (float)((elev - this.OriginZ)/this.Size);
      AccuratePath_IndexZ[0] = (int)AccuratePath_FloatZ[0];

      AccuratePath_Type[0] = AccuratePath_TypeReceiver;

      AccuratePath_Time[0] = Float.MAX_VALUE;

      // Search window: up to 3 columns toward the shot and 3 rows either way, clipped to the grid.
      int indexX1 = Math.max(AccuratePath_IndexX[0]-3,0);
      int indexZ1 = Math.max(AccuratePath_IndexZ[0]-3,0);
      int indexZ2 = Math.min(AccuratePath_IndexZ[0]+3,this.NumZ-1);

      AccuratePath_Slowness[0] = Slowness[AccuratePath_IndexX[0]][AccuratePath_IndexZ[0]];
      boolean crap = false;
      for (int x = indexX1;x<=AccuratePath_IndexX[0];x++)
      {
        for (int z=indexZ1;z<=indexZ2;z++)
        {
          // Entry 0's time is the least over the window of node time plus straight travel to the
          // receiver at the mean of the two slownesses; e.g. node (20, z) with the receiver at
          // 20.5 is 50 m away, adding 5 ms at 0.1 ms/m.
          double avg = 0.5f*(AccuratePath_Slowness[0] + Slowness[x][z]);

          double dx = AccuratePath_FloatX[0] - x;
          double dz = AccuratePath_FloatZ[0] - z;

          double dist = this.Size * Math.sqrt(1e-10 + dx*dx + dz*dz);
          double time = Time[x][z] + dist*avg;

          if (time < AccuratePath_Time[0])  AccuratePath_Time[0] = (float)time;
        }
      }  // for sweeping along previous column of grid


      this.AccuratePath_TempBestTime = Double.MAX_VALUE;
      // First step candidates: the vertical edge at the receiver column and the horizontal edges
      // on rows iz+1 and iz; whichever sample wins is left in entry 1.
      accuratePath_CheckVertical(AccuratePath_IndexX[0],AccuratePath_IndexZ[0]);
      accuratePath_CheckHorizontal(AccuratePath_IndexX[0],AccuratePath_IndexZ[0] + 1);
      accuratePath_CheckHorizontal(AccuratePath_IndexX[0],AccuratePath_IndexZ[0]);

      // Advance to the chosen point; the loop repeats until that point reaches column 0.
      this.AccuratePath_Count++;

      while ((this.AccuratePath_IndexX[this.AccuratePath_Count] > 0)
         && (this.AccuratePath_Count < (this.AccuratePath_MaxCount-1)))
      {
        AccuratePath_TempBestTime = Double.MAX_VALUE;

        // From a horizontal edge the next point may stay in the same column: the vertical edges at
        // column ix touching row iz, or the parallel horizontal edges one row up or down.
        if (AccuratePath_Type[this.AccuratePath_Count] == AccuratePath_TypeHorizontal)
        {
          accuratePath_CheckVertical(AccuratePath_IndexX[this.AccuratePath_Count],AccuratePath_IndexZ[this.AccuratePath_Count]);
          accuratePath_CheckVertical(AccuratePath_IndexX[this.AccuratePath_Count],AccuratePath_IndexZ[this.AccuratePath_Count] - 1);
          accuratePath_CheckHorizontal(AccuratePath_IndexX[this.AccuratePath_Count],AccuratePath_IndexZ[this.AccuratePath_Count] + 1);
          accuratePath_CheckHorizontal(AccuratePath_IndexX[this.AccuratePath_Count],AccuratePath_IndexZ[this.AccuratePath_Count] - 1);
        }

        // From a vertical edge the next point always moves one column toward the shot, to column
        // ix-1's vertical edge or the horizontal edges spanning ix-1..ix on rows iz and iz+1.
        if (AccuratePath_Type[this.AccuratePath_Count] == AccuratePath_TypeVertical)
        {
          accuratePath_CheckVertical(AccuratePath_IndexX[this.AccuratePath_Count] - 1,AccuratePath_IndexZ[this.AccuratePath_Count]);
          accuratePath_CheckHorizontal(AccuratePath_IndexX[this.AccuratePath_Count] - 1,AccuratePath_IndexZ[this.AccuratePath_Count] + 1);
          accuratePath_CheckHorizontal(AccuratePath_IndexX[this.AccuratePath_Count] - 1,AccuratePath_IndexZ[this.AccuratePath_Count]);
        }

        this.AccuratePath_Count++;
      }


    }  // try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }


  /**
   * Samples the vertical edge from node (ix,iz) to (ix,iz+1) at ten points, frac = 0.05, 0.15 up
   * to 0.95, interpolating time and slowness linearly, and stores the sample with least time plus
   * travel in entry Count+1 if it beats AccuratePath_TempBestTime.
   */
  public void accuratePath_CheckVertical(int ix, int iz)
  {
    try
    {
      // iz must leave room for the node at iz+1; candidates outside these bounds are skipped
      // without a write.
      if (iz < 0 || iz >= this.NumZ-1 || ix < 0) return;

      double s1 = Slowness[ix][iz];
      double s2 = Slowness[ix][iz+1];
      double t1 = Time[ix][iz];
      double t2 = Time[ix][iz+1];
      double delta = 0.1;

      double oldFracX = this.AccuratePath_FloatX[this.AccuratePath_Count];
      double oldFracZ = this.AccuratePath_FloatZ[this.AccuratePath_Count];
      double oldSlow = this.AccuratePath_Slowness[this.AccuratePath_Count];

      int nextIndex = this.AccuratePath_Count + 1;

      for (double frac = delta/2.0; frac < 1.0; frac+= delta)
      {
        double time = frac*t2 + (1.0-frac)*t1;
        double slow = frac*s2 + (1.0-frac)*s1;

        double fracX = ix;
        double fracZ = iz + frac;

        double dx = fracX - oldFracX;
        double dz = fracZ - oldFracZ;
        // Travel from the current point in metres; e.g. current point (20.5, 98) and sample (20,
        // 98.05) are 100*sqrt(0.25+0.0025), about 50.2 m, apart.
        double dist = this.Size*Math.sqrt(1e-10 + dx*dx + dz*dz);

        double avg = 0.5*(slow +  oldSlow);

        // Cost is edge time plus straight travel at mean slowness; the stored Time is the edge
        // time alone.
        double totalTime = time + avg*dist;

        if (totalTime < this.AccuratePath_TempBestTime)
        {
          this.AccuratePath_TempBestTime = totalTime;
          nextIndex = this.AccuratePath_Count + 1;
          this.AccuratePath_Slowness[nextIndex] = (float)(frac*s2 + (1.0-frac)*s1);
          this.AccuratePath_Time[nextIndex] = (float)time;
          this.AccuratePath_Type[nextIndex] = this.AccuratePath_TypeVertical;
          this.AccuratePath_FloatX[nextIndex] = ix;
          this.AccuratePath_IndexX[nextIndex] = ix;
          this.AccuratePath_FloatZ[nextIndex] = (float)fracZ;
          this.AccuratePath_IndexZ[nextIndex] = iz;
        }
      }

    }  // try

    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }


  /**
   * Same sampling as accuratePath_CheckVertical but along the horizontal edge from node (ix,iz) to
   * (ix+1,iz); only row iz is read, so iz may be the top row.
   */
  public void accuratePath_CheckHorizontal(int ix, int iz)
  {
    try
    {
      if (iz < 0 || iz >= this.NumZ || ix < 0) return;

      double s1 = Slowness[ix][iz];
      double s2 = Slowness[ix+1][iz];
      double t1 = Time[ix][iz];     // left node
      double t2 = Time[ix+1][iz];   // right node
      double delta = 0.1;

      double oldFracX = this.AccuratePath_FloatX[this.AccuratePath_Count];
      double oldFracZ = this.AccuratePath_FloatZ[this.AccuratePath_Count];
      double oldSlow = this.AccuratePath_Slowness[this.AccuratePath_Count];

      int nextIndex = this.AccuratePath_Count + 1;

      for (double frac = delta/2.0; frac < 1.0; frac+= delta)
      {
        double time = frac*t2 + (1.0-frac)*t1;
        double slow = frac*s2 + (1.0-frac)*s1;

        double fracX = ix + frac;
        double fracZ = iz;

        double dx = fracX - oldFracX;
        double dz = fracZ - oldFracZ;
        double dist = this.Size * Math.sqrt(1e-10 + dx*dx + dz*dz);

        double avg = 0.5*(slow +  oldSlow);

        double totalTime = time + avg*dist;

        if (totalTime < this.AccuratePath_TempBestTime)
        {
          this.AccuratePath_TempBestTime = totalTime;
          nextIndex = this.AccuratePath_Count + 1;
          this.AccuratePath_Slowness[nextIndex] = (float)(slow);
          this.AccuratePath_Time[nextIndex] = (float)time;
          this.AccuratePath_Type[nextIndex] = this.AccuratePath_TypeHorizontal;
          this.AccuratePath_FloatX[nextIndex] = (float)fracX;
          this.AccuratePath_IndexX[nextIndex] = ix;
          this.AccuratePath_FloatZ[nextIndex] = iz;
          this.AccuratePath_IndexZ[nextIndex] = iz;
        }
      }

    }  // try

    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }


  /**
   * Least estimated arrival time at the receiver found by setReceiver's window search.
   */
  public double ReceiverTime = 0.0;

  // determine the best path from grid point nearest the reciever to the shot point
  public void setReceiver(double elev, float pickTime) throws Exception
  {
    try
    {
      // Receiver grid position from Offset and the world elevation elev; the column must lie
      // within the arrays or an exception is thrown and rethrown to the caller.
      double floatIndexX = (this.Offset / this.Size);
      int indexX = (int)floatIndexX;

      double floatIndexZ = ((elev - this.OriginZ)/this.Size);
      int indexZ = (int)floatIndexZ;

      int minIndexX = 0;
      int minIndexZ = 0;

      // find grid nodes closest to receiver... however, work to right and down
      // because of "down" assumption in eikonal
      this.ReceiverTime = Double.MAX_VALUE;

      // Same window as accuratePath_SetReceiver; the node giving least node time plus straight
      // travel becomes the path start.
      int indexX1 = Math.max(indexX-3,0);
      int indexZ1 = Math.max(indexZ-3,0);
      int indexZ2 = Math.min(indexZ+3,this.NumZ-1);

      if (indexX < 0 || indexX >= Slowness.length) throw new Exception("indexX < 0 || indexX >= Slowness.length");


      // Clamped only for reading the receiver slowness; the window bounds above were taken from
      // the unclamped row.
      indexZ = Math.max(indexZ,0);
      indexZ = Math.min(indexZ,Slowness[0].length-1);

      double recSlow = Slowness[indexX][indexZ];

      boolean crap = false;
      for (int x = indexX1;x<=indexX;x++)
      {
        for (int z=indexZ1;z<=indexZ2;z++)
        {
          double avg = 0.5 *(recSlow + Slowness[x][z]);

          double dx = floatIndexX - x;  // receiver is indexX
          double dz = floatIndexZ - z;

          double dist = this.Size *Math.sqrt(1e-10 + dx*dx + dz*dz);
          double time = Time[x][z] + dist*avg;

          if (time < this.ReceiverTime)
          {
            this.ReceiverTime = time;
            minIndexX = x;
            minIndexZ = z;
          }
        }
      }  // for sweeping along previous column of grid
      if (this.ReceiverTime < 0.0) crap = true;


      // at this point, minIndexX and minIndexZ are grid points near the receiver

      if (PathIndexX == null)
      {
        // Path arrays hold 8*TotalNumX entries, and the abort below at more than 3*TotalNumX
        // points keeps every write inside them; allocateMemory creates them at 2*TotalNumX, which
        // these checks replace.
        PathIndexX = new int[TotalNumX*8];
        PathIndexZ = new int[TotalNumX*8];
      }

      if (PathIndexX.length < TotalNumX*8)
      {
        PathIndexX = new int[TotalNumX*8];
        PathIndexZ = new int[TotalNumX*8];
      }

      this.NumPathPoints = 0;
      this.PathIndexX[this.NumPathPoints] = minIndexX;
      this.PathIndexZ[this.NumPathPoints] = minIndexZ;

      // Distance from the shot at column 0 and world z ShotWorldZ; the walk stops within 1.5
      // cells, e.g. 150 m for 100 m cells.
      double diffX = (this.Size)*this.PathIndexX[this.NumPathPoints];
      double diffZ = this.ShotWorldZ - (this.OriginZ + this.Size*this.PathIndexZ[this.NumPathPoints]);
      double distFromShot = Math.sqrt(1e-20+diffX*diffX+diffZ*diffZ);

      this.NumPathPoints++;
      while (distFromShot > 1.5*this.Size)
      {
        int currX = this.PathIndexX[this.NumPathPoints-1];
        int currZ = this.PathIndexZ[this.NumPathPoints-1];
        double currSlowness = Slowness[currX][currZ];
        double minTime = Double.MAX_VALUE;  // look for path with minimum time
        minIndexX = 0;
        minIndexZ = 0;
        // x1 and x2 are equal, so each step moves exactly one column toward the shot; at column 0
        // it stays in column 0 and moves only in z.
        int x1 = currX - 1;
        x1 = Math.max(x1,0);  // and get required bounds if off the edge.
        int x2 = x1;
        // Rows within 4 of the current row are candidates; skipping the current node only matters
        // at column 0.
        int minz = Math.max(currZ - 4,0);
        int maxz = Math.min(currZ + 4,NumZ-1);
        for (int x = x1;x<=x2;x++)
        {
          double dx = Size * (x - currX);
          for (int z = minz;z<=maxz;z++)
          {
            boolean same = ((z == currZ) && (x == currX));
            if (same) continue;

            // look for minimum time
            double dz = this.Size * (z - currZ);
            double dist = Math.sqrt(dx*dx + dz*dz);


            double avg = 0.5*(currSlowness + Slowness[x][z]);
            // Picks the neighbour whose time plus straight travel at mean slowness is least,
            // following the steepest time descent back to the shot.
            double tt = Time[x][z] + avg*dist;
            if (tt < minTime)
            {
              minTime = tt;  // update minimum time location
              minIndexX = x;
              minIndexZ = z;
            }
          }
        }

        // Gives up on a path longer than 3*TotalNumX points and reports it as empty via
        // NumPathPoints = 0.
        if (this.NumPathPoints > 3*this.TotalNumX)
        {
          crap = true;
          this.NumPathPoints = 0;
          return;
        }

        this.PathIndexX[this.NumPathPoints] = minIndexX;
        this.PathIndexZ[this.NumPathPoints] = minIndexZ;
        diffX = (this.Size)*this.PathIndexX[this.NumPathPoints];
        diffZ = this.ShotWorldZ - (this.OriginZ + this.Size*this.PathIndexZ[this.NumPathPoints]);
        distFromShot = Math.sqrt(1e-20+diffX*diffX+diffZ*diffZ);
        this.NumPathPoints++;
      }

    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw  ex;
    }

  }  // end of setReceiver

  

  /**
   * Largest |t1 - t3| seen by updateVert during the current shot; reset by fireShot.
   */
  protected double m_maxDiff12 = 0;
  /**
   * Per-row flags for the column being updated: rows handled by updateVert are skipped by the
   * corner sweeps.
   */
  protected boolean[] m_minimum;

  public void fireShot(double z) throws Exception
  {
    try
    {
      // z is the shot's world elevation at column 0; columns must be solved in increasing order
      // since each is computed from the one before.
      m_maxDiff12 = 0;
      // Eikonal equation solver.
      this.ShotWorldZ = z;
      NumPathPoints = 0;
      // start:  reset all grid point times (slowness was reset upon allocate
      // memory)
      for (int ix = 0;ix <= MaxValidX;ix++)
      {
        for (int iz = 0;iz < NumZ;iz++)
        {
          // Every node in use starts at Float.MAX_VALUE so Math.min updates can only lower it and
          // MaxHack marks it unset.
          this.Time[ix][iz] = Float.MAX_VALUE;
        }
      }
      // end:  reset all grid point times (slowness was reset upon allocate
      // memory)
      
      int maxCol = 3;
      // Columns 0..3 get near-field times from the shot directly; z is a double here, so the
      // double overload runs. Later columns come from updateColumn, each reading only column n-1.
      firstFewColumns(z,maxCol);
      for (int n=maxCol+1;n<=MaxValidX;n++)
        updateColumn(n);
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }  // end of fireShot

  /**
   * Fills column index from column index-1: nodes whose left neighbour is a local time minimum get
   * the horizontal stencil, then all other nodes get diagonal corner updates in alternating up and
   * down sweeps.
   */
  protected void updateColumn(int index) throws Exception
  {
    try
    {
      // priorTime aliases Time[index-1], so the tie-breaking below edits that column's stored
      // times.
      float[] priorTime = Time[index-1];
      
      for (int n=0;n < NumZ;n++)
      {
        m_minimum[n] = false;
      }

      for (int n=0;n < NumZ-1;n++)
      {
        // Breaks near ties so a plateau has one minimum: a flat run 5, 5, 5 becomes 5, 4.9999,
        // 4.9998, making the highest row of the run the minimum.
        if (Math.abs(priorTime[n+1]-priorTime[n]) < 1e-4f)
          priorTime[n+1] = priorTime[n] - 1e-4f;
      }

      // First, find and update "simple minimums."
      for (int n=1;n < NumZ-1;n++)
      {
        // A row is a simple minimum when its left-neighbour time is not above either vertical
        // neighbour's.
        if ((priorTime[n] <= priorTime[n + 1]) &&
          (priorTime[n] <= priorTime[n - 1]))
        {
          m_minimum[n] = true;
          updateVert(index,n);
        }
      }

      if (priorTime[0] <= priorTime[1])
      {
        m_minimum[0] = true;
        updateVert(index,0);
      }

      if (priorTime[NumZ-1] <= priorTime[NumZ-2])
      {
        m_minimum[NumZ-1] = true;
        updateVert(index,NumZ-1);
      }

      // now, corner sweeps: an up sweep and a down sweep, done twice
      for (int iter = 1;iter <= 2;iter++)
      {
        // Up sweep: each row uses the row just below in this column (dz = -1), already updated
        // earlier in the sweep.
        for (int z = 1;z < NumZ;z++)
        {
          if (!m_minimum[z])
          {
            updateCorner(index,z,-1);
          }
        }
        // Down sweep uses the row above (dz = 1); two rounds let values pass both ways.
        for (int z = NumZ-2;z >= 0;z--)
        {
          if (!m_minimum[z])
          {
            updateCorner(index,z,1);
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
   * Updates node (x,z) from column x-1, never raising its time. At the bottom and top rows it uses
   * two left neighbours; inside it uses three and skips while any is unset.
   */
  protected void updateVert(int x,int z) throws Exception
  {
    try
    {
      if (z == 0)
      {
        double s0 = Slowness[x][z];
        double s1 = Slowness[x-1][z+1];
        double s2 = Slowness[x-1][z];
        // Mean of the three cell slownesses; tt is the time to cross one cell.
        double avg = 0.33333298563957214f * (s0 + s1 + s2);
        double t1 = Time[x-1][z+1];
        double t2 = Time[x-1][z];

        // t1 and t2 are "source" times.  We are asking to update (x,z) on
        // the current column under consideration, where z is at the boundary.
        // So, we only need the upper neighboring grid point.

        // 12-point stencil
        double dt = Math.abs(t1 - t2);
        double tt = avg * Size;
        // Treats the difference between the two left neighbours as the vertical part of the
        // gradient, so the horizontal part is sqrt(tt^2 - dt^2); e.g. tt = 10 and dt = 6 add 8 ms
        // to t2. A difference too close to tt falls back to a straight horizontal step.
        if (dt < 0.99000000953674316 * tt)
        {
          double temp = t2 + Math.sqrt(tt * tt - dt * dt);

          Time[x][z] = (float)Math.min(temp,Time[x][z]);
          return;
        }

        double temp = t2 + avg * Size;
        Time[x][z] = (float)Math.min(temp,Time[x][z]);
      }
      else if (z == NumZ-1)
      {
        double s0 = Slowness[x][z];
        double s1 = Slowness[x-1][z-1];
        double s2 = Slowness[x-1][z];
        double avg = 0.33333298563957214 * (s0 + s1 + s2);
        double t1 = Time[x-1][z-1];
        double t2 = Time[x-1][z];

        // 12-point stencil
        double dt = Math.abs(t1 - t2);
        double tt = avg * Size;
        if (dt < 0.99000000953674316 * tt)
        {
          double temp = t2 + Math.sqrt(tt * tt - dt * dt);

          Time[x][z] = (float)Math.min(temp,Time[x][z]);

          return;
        }

        double temp = t2 + avg * Size;
        Time[x][z] = (float)Math.min(temp,Time[x][z]);
      }
      else
      {
        double t1 = Time[x - 1][z + 1];
        double t2 = Time[x - 1][z];
        double t3 = Time[x - 1][z - 1];

        // skip while any source time is still unset, which prevents
        // spaghetti ray paths.
        if ((t1 > MaxHack) || (t2 > MaxHack) || (t3 > MaxHack)) return;


        double s0 = Slowness[x][z];
        double s1 = Slowness[x - 1][z + 1];
        double s2 = Slowness[x - 1][z];
        double s3 = Slowness[x - 1][z - 1];

        double avg = 0.25 * (s1 + s2 + s3 + s0);

        // 12-point stencil
        double dt = Math.abs(t1 - t3);

        // Records the widest difference seen this shot in m_maxDiff12.
        if ((dt > m_maxDiff12)) m_maxDiff12 = dt;

        double tt = Size * avg;



        // The difference spans two cells, so half of it is the per-cell vertical change: with tt =
        // 10 and t1 - t3 = 12 the step is sqrt(100 - 36) = 8 ms.
        if (dt < 0.99000000953674316 * tt)
        {
          double temp = t2 + Math.sqrt(tt * tt - 0.25 * dt * dt);
          Time[x][z] = (float)Math.min(temp,Time[x][z]);

          return;
        }

        double temp = t2 + avg * Size;
        Time[x][z] = (float)Math.min(temp,Time[x][z]);

      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  // update lower and upper space from the source with a known grid position
  protected void updateCorner(int x,int z,int dz) throws Exception
  {
    try
    {
      // Updates (x,z) from three known nodes: t1 diagonal at (x-1, z+dz), t2 left at (x-1, z), t3
      // in this column at (x, z+dz); dz is -1 for the row below or 1 for the row above, and the
      // caller must keep z+dz in range.
      double t1 = Time[x - 1][z + dz];
      double t2 = Time[x - 1][z];
      double t3 = Time[x][z + dz];

      if ((t1 > MaxHack) || (t2 > MaxHack) || (t3 > MaxHack)) return;


      double s1 = Slowness[x - 1][z + dz];
      double s2 = Slowness[x - 1][z];
      double s3 = Slowness[x][z + dz];
      double s4 = Slowness[x][z];

      double avg = 0.25 * (s1 + s2 + s3 + s4);

      // 12-point stencil
      double diff = Math.abs(t2 - t3);

      // Diagonal stencil: the t2 - t3 difference is the gradient across the other diagonal; with
      // Size 100, slowness 0.1 and t2 equal to t3, the time is t1 + 14.14 ms.
      double tt = Diagonal * avg;
      if (diff < 0.99000000953674316 * tt)
      {
        double time = t1 + Math.sqrt(tt * tt - diff * diff);
        Time[x][z] = (float)Math.min(time,Time[x][z]);

        return;
      }

      // Otherwise takes the least of the single straight steps from each known node.
      double tv = t3 + avg * Size;
      double th = t2 + avg * Size;
      double td = t1 + avg * Diagonal;

      double temp = Math.min(td,Math.min(tv,th));
      Time[x][z] = (float)Math.min(temp,Time[x][z]);

    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Float-arithmetic twin of the double overload below, giving the same near-field times with
   * intermediate values cast to float.
   */
  protected void firstFewColumns(float z,int maxIndex) throws Exception
  {
    try
    {
      z -= (float)OriginZ;

      float shotGridZ = z / (float)Size;
      shotGridZ = Math.max(shotGridZ,0);
      int shotIndex = (int)shotGridZ;
      shotIndex = Math.max(shotIndex,0);
      shotIndex = Math.min(shotIndex,NumZ - 1);

      // Determine the source slowness
      // -----------------------------
      double frac = shotGridZ - shotIndex;
      double shotSlowness = Slowness[0][shotIndex];

      if (shotIndex <= NumZ - 2)
        shotSlowness = frac * Slowness[0][shotIndex + 1] +
          (1.0 - frac) * Slowness[0][shotIndex];

      // Calculate vertical distances
      // ----------------------------
      double dist = z - (float)(Size * shotIndex);
      double s1 = shotSlowness;
      double s2 = Slowness[0][shotIndex];
      double avergeSlowness = 0.5 * (s1 + s2);
      Time[0][shotIndex] = (float)(avergeSlowness * dist);

      // Propagate time solution downwards
      // ---------------------------------
      // 0.5 for average slowness.
      for (int n = shotIndex - 1;n >= 0;n--)
      {
        s1 = Slowness[0][n];
        s2 = Slowness[0][n + 1];
        avergeSlowness = 0.5 * (s1 + s2);
        Time[0][n] = Time[0][n + 1] +
          (float)(avergeSlowness * Size);
      }

      // Calculate times upwards (except first point)
      // --------------------------------------------
      if (shotIndex + 1 <= NumZ - 1)
      {
        dist = (float)(Size * (shotIndex + 1)) - z;

        s1 = shotSlowness;
        s2 = Slowness[0][shotIndex + 1];
        avergeSlowness = 0.5 * (s1 + s2);
        Time[0][shotIndex + 1] = (float)(avergeSlowness * dist);

        for (int n = shotIndex + 2;n < NumZ;n++)
        {
          s1 = Slowness[0][n];
          s2 = Slowness[0][n - 1];
          avergeSlowness = 0.5 * (s1 + s2);
          Time[0][n] = Time[0][n - 1] +
            (float)(avergeSlowness * Size);
        }
      }

      for (int col = 1;col <= maxIndex;col++)
      {
        double dx = (col) * Size;
        // first pass in up and down just for comparison

        for (int n = 0;n < NumZ;n++)
        {
          double avgFrac = 0.5;
          s1 = shotSlowness;
          s2 = Slowness[col][n];
          avergeSlowness = avgFrac * (s1 + s2);

          double dz = z - (float)(Size * n);
          dist = Math.sqrt(dz * dz + dx * dx);

          Time[col][n] = (float)(avergeSlowness * dist);
        }
        for (int n = shotIndex - 1;n >= 0;n--)
          updateCorner(col,n,1);
        for (int n = shotIndex + 1;n < NumZ;n++)
          updateCorner(col,n,-1);

      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }


  /**
   * Computes near-field times for columns 0..maxIndex directly from the shot at world z; later
   * columns use these as their source values.
   */
  protected void firstFewColumns(double z,int maxIndex) throws Exception
  {
    try
    {
      z -= OriginZ;

      // Shot position in rows, clamped to the grid; e.g. Size 100, OriginZ 0 and z = 250 give
      // shotGridZ 2.5, shotIndex 2 and frac 0.5.
      double shotGridZ = z / Size;
      shotGridZ = Math.max(shotGridZ,0);
      int shotIndex = (int)shotGridZ;
      shotIndex = Math.max(shotIndex,0);
      shotIndex = Math.min(shotIndex,NumZ - 1);

      // Determine the source slowness
      // -----------------------------
      double frac = shotGridZ - shotIndex;
      // Shot slowness is interpolated between rows shotIndex and shotIndex+1 when the row above
      // exists.
      double shotSlowness = Slowness[0][shotIndex];

      if (shotIndex <= NumZ - 2)
        shotSlowness = frac * Slowness[0][shotIndex + 1] +
          (1.0 - frac) * Slowness[0][shotIndex];

      // Calculate vertical distances
      // ----------------------------
      double dist = z - (Size * shotIndex);
      double s1 = shotSlowness;
      double s2 = Slowness[0][shotIndex];
      double avergeSlowness = 0.5 * (s1 + s2);
      // Column 0 node just below the shot: mean slowness times the gap, 50 m in the example.
      Time[0][shotIndex] = (float)(avergeSlowness * dist);

      // Propagate time solution downwards
      // ---------------------------------
      // 0.5 for average slowness.
      for (int n = shotIndex - 1;n >= 0;n--)
      {
        // Each lower row adds one cell at the mean of the two cell slownesses, so times grow away
        // from the shot.
        s1 = Slowness[0][n];
        s2 = Slowness[0][n + 1];
        avergeSlowness = 0.5 * (s1 + s2);
        Time[0][n] = Time[0][n + 1] +
          (float)(avergeSlowness * Size);
      }

      // Calculate times upwards (except first point)
      // --------------------------------------------
      if (shotIndex + 1 <= NumZ - 1)
      {
        // First row above the shot, again from the gap, 50 m in the example; rows further up then
        // add a full cell each.
        dist = (Size * (shotIndex + 1)) - z;

        s1 = shotSlowness;
        s2 = Slowness[0][shotIndex + 1];
        avergeSlowness = 0.5 * (s1 + s2);
        Time[0][shotIndex + 1] = (float)(avergeSlowness * dist);

        for (int n = shotIndex + 2;n < NumZ;n++)
        {
          s1 = Slowness[0][n];
          s2 = Slowness[0][n - 1];
          avergeSlowness = 0.5 * (s1 + s2);
          Time[0][n] = Time[0][n - 1] +
            (float)(avergeSlowness * Size);
        }
      }

      for (int col = 1;col <= maxIndex;col++)
      {
        double dx = (col) * Size;
        // first pass in up and down just for comparison

        for (int n = 0;n < NumZ;n++)
        {
          double avgFrac = 0.5;
          s1 = shotSlowness;
          s2 = Slowness[col][n];
          avergeSlowness = avgFrac * (s1 + s2);

          // Straight-ray time from the shot at (0, z) using the mean of shot and node slowness, a
          // first estimate before the corner sweeps.
          double dz = z - (Size * n);
          dist = Math.sqrt(dz * dz + dx * dx);

          Time[col][n] = (float)(avergeSlowness * dist);
        }
        // Sweeps away from the shot row, below it with dz = 1 and above with dz = -1, so each
        // updateCorner reads a neighbour already processed; Math.min keeps the smaller of the
        // straight-ray and stencil times.
        for (int n = shotIndex - 1;n >= 0;n--)
          updateCorner(col,n,1);
        for (int n = shotIndex + 1;n < NumZ;n++)
          updateCorner(col,n,-1);

      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }





  /**
   * Replaces every grid and per-column array with new zero-filled arrays sized TotalNumX by NumZ,
   * so any slowness, elevation or time already stored is lost; callers must fill Slowness
   * afterwards.
   */
  public void allocateMemory()
  {
    try
    {
      WorldX = new double[this.TotalNumX];
      WorldY = new double[this.TotalNumX];

      Time = new float[this.TotalNumX][this.NumZ];
      Slowness = new float[this.TotalNumX][this.NumZ];

      Weight = new float[this.TotalNumX][this.NumZ];
      Count = new float[this.TotalNumX][this.NumZ];

      GridZ = new float[this.TotalNumX];
      Elevation = new float[this.TotalNumX];
      WaterBottomZ = new float[this.TotalNumX];

      // One flag per row, so it must match NumZ.
      m_minimum = new boolean[this.NumZ];

      LowerIndexValidX = new boolean[this.TotalNumX];
      LowerIndexValidY = new boolean[this.TotalNumX];
      UpperIndexValidX = new boolean[this.TotalNumX];
      UpperIndexValidY = new boolean[this.TotalNumX];

      LowerWeightX = new float[this.TotalNumX];
      LowerWeightY = new float[this.TotalNumX];
      UpperWeightX = new float[this.TotalNumX];
      UpperWeightY = new float[this.TotalNumX];

      LowerIndexX = new int[this.TotalNumX];
      LowerIndexY = new int[this.TotalNumX];
      UpperIndexX = new int[this.TotalNumX];
      UpperIndexY = new int[this.TotalNumX];

      // Path arrays start at 2*TotalNumX; setReceiver enlarges them to 8*TotalNumX.
      PathIndexX = new int[2*this.TotalNumX];
      PathIndexZ = new int[2*this.TotalNumX];


    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }


  /**
   * Sets a profile of the given length along the world x axis from the origin, as setEndpoints
   * does for an arbitrary line.
   */
  public void setOffset(double offset)
  {
    try
    {
      this.NumPathPoints = 0;
      this.MaxValidX = 0;
      double dx = offset;
      double dy = 0.0;

      this.Offset = offset;
      // Offsets under 5 m leave MaxValidX at 0 and WorldX untouched.
      if (this.Offset < 5) return;

      boolean test = false;
      if (this.Offset > 2000.0) test = true;

      // dmo removes about 1 grid point (worst case... or 1/2 grid point on
      // each end, so add one.  add another to pad one grid point.
      int num = 2 + (int)(this.Offset / this.Size);
      // Columns 0..MaxValidX cover the offset with padding: offset 2050 and Size 100 give num = 2
      // + 20 = 22 and MaxValidX 23.
      this.MaxValidX = num + 1;  // above checks if offset exceeds zero.

      if (this.MaxValidX >= this.TotalNumX)
      {
        // Grows with 50 spare columns, e.g. MaxValidX 230 on a 200-column grid gives 280;
        // allocateMemory clears all grid arrays, so slowness must be loaded after this call.
        this.TotalNumX = this.MaxValidX + 50;
        allocateMemory();
      }

      double cos = 1.0;
      double sin = 0.0;
      // MaxValidX is below TotalNumX here, so writing index MaxValidX stays in bounds.
      for (int n = 0;n<=MaxValidX; n++)
      {
        this.WorldX[n] = cos*this.Size*n;
        this.WorldY[n] = sin*this.Size*n;
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }


  /**
   * Sets the profile from the shot at (x1,y1) to the receiver at (x2,y2): Offset is their distance
   * and column n lies n*Size along the line.
   */
  public void setEndpoints(double x1, double y1, double x2, double y2)
  {
    try
    {
      this.NumPathPoints = 0;
      this.MaxValidX = 0;
      double dx = x2 - x1;
      double dy = y2 - y1;
      this.Offset = Math.sqrt(0.00001+dx*dx + dy*dy);
      if (this.Offset < 5) return;

      boolean test = false;
      if (this.Offset > 2000.0) test = true;

      // dmo removes about 1 grid point (worst case... or 1/2 grid point on
      // each end, so add one.  add another to pad one grid point.
      int num = 2 + (int)(this.Offset / this.Size);
      this.MaxValidX = num + 1;  // above checks if offset exceeds zero.

      if (this.MaxValidX >= this.TotalNumX)
      {
        this.TotalNumX = this.MaxValidX + 50;
        allocateMemory();
      }

      // Unit direction of the line; WorldX and WorldY step Size metres along it from (x1,y1).
      double cos = dx/Offset;
      double sin = dy/Offset;
      for (int n = 0;n<=MaxValidX; n++)
      {
        this.WorldX[n] = x1 + cos*this.Size*n;
        this.WorldY[n] = y1 + sin*this.Size*n;
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }


  /**
   * Contents are never reported dirty and only paint level 0 exists.
   */
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
    return false;
  }

  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
    return 0;
  }

  /**
   * Values of supplementalData selecting which grid quantity Paint and Java2D_RangeColor show.
   */
  public static final int DrawVelocity = 1000;
  public static final int DrawTime = 1001;
  public static final int DrawWeight = 1002;
  public static final int DrawCount = 1003;

  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      // Only level 0 paints, matching Java2D_MaximumPaintLevel.
      if (paintParameter.PaintLevel != 0) return;

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;

      Java2D_Transform transform = paintParameter.Transform;

      Graphics2D g2d = paintParameter.G2D;
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      // One extra pixel so truncated cell sizes still cover the gaps between neighbours; the y
      // scale is taken absolute since it may be negative.
      int pixX = 1 + (int)(scaleX * this.Size);
      int pixY = 1 + Math.abs((int)(scaleY * this.Size));
      Color c = Color.BLACK;
      for (int ix = 0;ix <= MaxValidX;ix++)
      {
        // Cells are centred on their nodes, so the rectangle starts half a cell before the node in
        // x and half a cell above it in z.
        double x = ix*this.Size - 0.5*this.Size;  // shift
        int x1 = (int)(x*scaleX + shiftX);
        for (int iz = 0;iz < this.NumZ;iz++)
        {
          double z = this.OriginZ + iz*this.Size  + 0.5*this.Size;  // shift
          int z1 = (int)(z*scaleY + shiftY);

          c = Color.WHITE;

          // if there is data, draw color.
          boolean valid = (Count[ix][iz] > 0.5f);
          // Cells draw only where Count exceeds 0.5, except in velocity mode, where any cell with
          // slowness above 0.001 draws; velocity is 1000 over slowness, e.g. 0.1 ms/m gives 10000
          // m/s.
          if (supplementalData == DrawVelocity)
          { // yikes, the slowness is zero at the start of the marine survey.
            if (this.Slowness[ix][iz] > 0.001f)
            {
              valid = true;
              double v = 1000.0/Slowness[ix][iz];  // slowness in ms/m
              c = colorWrapper.colorUsingValue(v);
            }
          }
          if (supplementalData == DrawTime)
          {
            c = colorWrapper.colorUsingValue(Time[ix][iz]);
          }

          if (supplementalData == DrawWeight)
          {
            c = colorWrapper.colorUsingValue(Weight[ix][iz]);
          }
          if (supplementalData == DrawCount)
          {
            c = colorWrapper.colorUsingValue(Count[ix][iz]);
          }

          if (valid)
          {
            g2d.setColor(c);
            g2d.fillRect(x1, z1, pixX, pixY);
          }
        }
      }  // for ix

      g2d.setColor(Color.BLACK);

      // draw the elevation profile
      g2d.setColor(Color.BLACK);
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);

      // Elevation profile joins the elevations of consecutive columns 0..MaxValidX.
      for (int ix = 1;ix <= MaxValidX;ix++)
      {
        int x1 = (int)(scaleX * ((ix-1)*this.Size) + shiftX);
        int x2 = (int)(scaleX * ((ix)*this.Size) + shiftX);
        int z1 = (int)(scaleY * this.Elevation[ix-1] + shiftY);
        int z2 = (int)(scaleY * this.Elevation[ix] + shiftY);

        g2d.drawLine(x1,z1,x2,z2);
      }

      if (this.ForceMarineSurvey)
      {
        g2d.setColor(Color.BLACK);
        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);

        for (int ix = 1;ix <= MaxValidX;ix++)
        {
          int x1 = (int)(scaleX * ((ix-1)*this.Size) + shiftX);
          int x2 = (int)(scaleX * ((ix)*this.Size) + shiftX);
          int z1 = (int)(scaleY * this.WaterBottomZ[ix-1] + shiftY);
          int z2 = (int)(scaleY * this.WaterBottomZ[ix] + shiftY);

          g2d.drawLine(x1,z1,x2,z2);
        }
      }
      // Leaves the graphics in black with Stroke_1.
      g2d.setColor(Color.BLACK);
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
    }  // try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }  // end of Java2D_Paint

  @Override
  public void Java2D_RangeWorld(Range_Double rangeX,
                                Range_Double rangeY, int supplementalData)
  {
    try
    {
      // World extent is the used grid plus one cell of margin on each side.
      rangeX.expandRange(-this.Size);
      rangeX.expandRange(this.Size + this.Size * MaxValidX);
      rangeY.expandRange(OriginZ - this.Size);
      rangeY.expandRange(OriginZ + NumZ * this.Size);

    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }

  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
    try
    {
      // Expands the colour range over every node of columns 0..MaxValidX, including cells Paint
      // leaves blank because their Count is not above 0.5.
      for (int x=0;x<=this.MaxValidX;x++)
      {
        for (int z=0;z<this.NumZ;z++)
        {
          if (supplementalData == DrawTime)
            rangeC.expandRange(Time[x][z]);
          if (supplementalData == DrawWeight)
            rangeC.expandRange(Weight[x][z]);
          if (supplementalData == DrawCount)
            rangeC.expandRange(Count[x][z]);


          if (supplementalData == DrawVelocity)
          { // yikes, the slowness is zero at the start of the marine survey.
            if (this.Slowness[x][z] > 0.001f)
            {
              rangeC.expandRange(1000.0 / Slowness[x][z]); // slowness in ms/m
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

  }

  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
  }




  /**
   * Returns the velocity in m/s of the cell under the given distance along the profile and world z
   * datum, or -1 when the point is outside 0..Offset, at or above that column's elevation, or
   * below OriginZ; e.g. distance 250 and datum 130 with Size 100 and OriginZ 0 read cell (2, 1).
   */
  public double getNearestVelocity(double distance, double datum) throws Exception
  {
    try
    {
      if (distance < 0) return -1.0;
      if (distance >= Offset) return -1.0;
      int indexX = (int)(distance/Size);

      double elev = Elevation[indexX];
      if (datum >= elev) return -1.0;

      double rise = datum - OriginZ;
      if (rise < 0.0) return -1.0;
      int indexZ = (int)(rise/Size);
      if (indexZ < 0) return -1.0;

      double slowness = Slowness[indexX][indexZ];

      double vel = 1000.0/slowness;

      return vel;
    }
    catch (Exception ex)
    {
      throw  ex;
    }
  }  // end of getNearestVelocity


  /**
   * Same cell lookup and -1 rules as getNearestVelocity, returning the cell's Count truncated to
   * an int.
   */
  public int getNearestCount(double distance, double datum) throws Exception
  {
    try
    {
      if (distance < 0) return -1;
      if (distance >= Offset) return -1;
      int indexX = (int)(distance/Size);

      double elev = Elevation[indexX];
      if (datum >= elev) return -1;

      double rise = datum - OriginZ;
      if (rise < 0.0) return -1;
      int indexZ = (int)(rise / Size);
      if (indexZ < 0) return -1;

      int count = (int) Count[indexX][indexZ];

      return count;
    }
    catch (Exception ex)
    {
      throw  ex;
    }
  }  // end of getNearestCount


}
