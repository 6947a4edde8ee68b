/*
 * Computes first-arrival travel times on a two-dimensional grid of square cells for a shot at
 * column 0, then traces raypaths back from a receiver at the given offset. Callers set the profile
 * geometry with setOffset or setEndpoints, which may reallocate every grid array, then call
 * fireShot, then trace with setReceiver or accuratePath_SetReceiver, both of which read the Time
 * table that fireShot produced. fireShot seeds the first columns with straight-ray times and then
 * marches column by column toward larger x, each node keeping the smaller of its current time and
 * finite-difference estimates from the column before it. Both tracers step from the receiver
 * toward column 0 by choosing the candidate that minimises grid time plus the travel time of the
 * connecting segment. Errors go to ExceptionMonitor; fireShot, setReceiver and the column updaters
 * also rethrow them, while the other methods report and continue.
 */
package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;

public class TomoEikonal3DProfile_Lightweight {

    /**
     * Cell edge length in world units, shared by x and z; every grid index converts to a distance
     * by multiplying by it.
     */
    public float Size;
    /**
     * Cell diagonal length, used as the step length in corner updates; for Size 10 it is about
     * 14.142.
     */
    public float Diagonal;
    public float SqrtTwo = (float)Math.sqrt(2);

    /**
     * About a tenth of Float.MAX_VALUE; any Time above it is taken as still holding the fill value
     * that fireShot writes, so updates that need that neighbour are skipped.
     */
    public float MaxHack = 3.402823466e+37f;
    /**
     * World z of grid row 0; row n lies at OriginZ + Size*n.
     */
    public double OriginZ;

    /**
     * World coordinates of each column along the profile, filled up to MaxValidX by setOffset or
     * setEndpoints.
     */
    public double[] WorldX;
    public double[] WorldY;
    
    /**
     * Shot-to-receiver distance; since the shot sits at column 0, the receiver lies at fractional
     * column Offset/Size.
     */
    public double Offset = 0;

    public int NumZ;
    public int TotalNumX;
    /**
     * Last column that fireShot resets and computes; after setOffset or setEndpoints it is
     * (int)(Offset/Size) + 3, or 0 when the offset is under 5.
     */
    public int MaxValidX;

    /**
     * Travel times indexed [column][row], filled by fireShot and read by both tracers.
     */
    public float[][] Time;
    /**
     * Slowness indexed [column][row]; within this class only allocateMemory assigns it, replacing
     * it with zeros.
     */
    public float[][] Slowness;

    public float[] GridZ;
    public float[] Elevation;
    public float[] WaterBottomZ;

    public float[][] Weight;
    public float[][] Count;

    // *********************************************************************************************************
    // Functions to compute an accurate raypath - has its own functions
    // *********************************************************************************************************

    public boolean ForceMarineSurvey = false;
    /**
     * World z of the current shot, stored by fireShot; setReceiver stops once a path node lies
     * within 1.5 cells of the point (column 0, ShotWorldZ).
     */
    public float ShotWorldZ;

    /**
     * Column and row of each node of the last setReceiver path, from the receiver toward the shot;
     * NumPathPoints counts them and is 0 after a reset or a failed trace.
     */
    public int[] PathIndexX;
    public int[] PathIndexZ;
    public int NumPathPoints = 0;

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
     * Allocates all grid arrays for numX columns and numZ rows; a failure is reported, not thrown.
     */
    public TomoEikonal3DProfile_Lightweight(double size, double originZ, int numZ, int numX) {
        try {
            NumZ = numZ;
            OriginZ = originZ;
            Size = (float)size;
            Diagonal = Size*SqrtTwo;
            TotalNumX = numX;
            allocateMemory();
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // Default number of x columns
    public TomoEikonal3DProfile_Lightweight(double size, double originZ, int numZ) {
        // Same as the four-argument constructor but with 200 columns; setOffset and setEndpoints
        // grow the grid if an offset needs more.
        try {
            NumZ = numZ;
            OriginZ = originZ;
            Size = (float)size;
            Diagonal = Size*SqrtTwo;
            TotalNumX = 200;
            allocateMemory();
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Capacity of the edge-based path; the tracing loop runs only while the count is below
     * MaxCount-1, so its write to slot count+1 stays within the arrays.
     */
    public static final int AccuratePath_MaxCount = 2000;
    public float[] AccuratePath_FloatX = new float[AccuratePath_MaxCount];
    public int[] AccuratePath_IndexX = new int[AccuratePath_MaxCount];
    public float[] AccuratePath_FloatZ = new float[AccuratePath_MaxCount];
    public int[] AccuratePath_IndexZ = new int[AccuratePath_MaxCount];
    public float[] AccuratePath_Time = new float[AccuratePath_MaxCount];
    public float[] AccuratePath_Slowness = new float[AccuratePath_MaxCount];
    /**
     * Kind of each path point: the receiver, a point on a horizontal edge (fixed row between two
     * columns) or one on a vertical edge (fixed column between two rows); the kind decides which
     * edges the next step examines.
     */
    public int[] AccuratePath_Type = new int[AccuratePath_MaxCount];
    public static final int AccuratePath_TypeReceiver = 1000;
    public static final int AccuratePath_TypeShot = 1001;
    public static final int AccuratePath_TypeHorizontal = 1002;
    public static final int AccuratePath_TypeVertical = 1003;

    /**
     * Index of the last filled path slot; each check method writes its candidate into the slot
     * after it.
     */
    public int AccuratePath_Count = 0;
    /**
     * Lowest candidate cost found so far in the current step, shared by all check calls of that
     * step, so only the best sampled edge point survives in the next slot.
     */
    public double AccuratePath_TempBestTime;

    /**
     * Traces a raypath from the receiver toward column 0 along cell edges, storing fractional
     * positions in the AccuratePath arrays. Slot 0 holds the receiver with the best time estimated
     * from a window of up to 4 columns and 7 rows of grid nodes. Each later step asks the check
     * methods for sampled points on the edges around the current point and keeps the lowest-cost
     * one. Tracing ends when a point lies in column 0 or the arrays are nearly full.
     */
    public void accuratePath_SetReceiver(float elev, float pickTime) {
        try {
            // Initialize memory
            for (int n=0; n<AccuratePath_MaxCount; n++)
                AccuratePath_Time[n] = Float.MAX_VALUE;
            AccuratePath_Count = 0;

            // May not be on the grid - exactly, so use some floats to compute the weight of this point
            AccuratePath_FloatX[0] = (float)(Offset/Size);
            AccuratePath_IndexX[0] = (int)AccuratePath_FloatX[0];
            AccuratePath_FloatZ[0] = (float)((elev-OriginZ)/Size);
            AccuratePath_IndexZ[0] = (int)AccuratePath_FloatZ[0];

            AccuratePath_Type[0] = AccuratePath_TypeReceiver;
            AccuratePath_Time[0] = Float.MAX_VALUE;

            // Search the nearby grid nodes for the smallest time
            int indexX1 = Math.max(AccuratePath_IndexX[0]-3, 0);
            int indexZ1 = Math.max(AccuratePath_IndexZ[0]-3, 0);
            int indexZ2 = Math.min(AccuratePath_IndexZ[0]+3, NumZ-1);

            AccuratePath_Slowness[0] = Slowness[AccuratePath_IndexX[0]][AccuratePath_IndexZ[0]];

            boolean crap = false;
            for (int x=indexX1; x<=AccuratePath_IndexX[0]; x++) {
                for (int z=indexZ1; z<=indexZ2; z++) {

                    // Find the current slowness value
                    float avg = 0.5f * (AccuratePath_Slowness[0] + Slowness[x][z]);
                    double dx  = AccuratePath_FloatX[0] - x;
                    double dz = AccuratePath_FloatZ[0] - z;
                    float dist = Size * (float)Math.sqrt(1.0e-10 + dx*dx + dz*dz);
                    float time = Time[x][z] + dist*avg;
                    if (time < AccuratePath_Time[0]) {
                        AccuratePath_Time[0] = time;
                    }
                }
            }

            // Step from the receiver to the best adjacent cell edge
            AccuratePath_TempBestTime = Double.MAX_VALUE;
            // The first step examines the vertical edge at the receiver's column between rows
            // IndexZ and IndexZ+1 and the horizontal edges at those two rows, writing the best
            // point to slot 1.
            accuratePath_CheckVertical(AccuratePath_IndexX[0], AccuratePath_IndexZ[0]);
            accuratePath_CheckHorizontal(AccuratePath_IndexX[0], AccuratePath_IndexZ[0]+1);
            accuratePath_CheckHorizontal(AccuratePath_IndexX[0], AccuratePath_IndexZ[0]);
            AccuratePath_Count = AccuratePath_Count+1;

            // Each pass extends the path by one slot; the loop ends when the newest point reaches
            // column 0 or the count reaches MaxCount-1.
            while (AccuratePath_IndexX[AccuratePath_Count] > 0  &&  AccuratePath_Count < AccuratePath_MaxCount-1) {
                AccuratePath_TempBestTime = Double.MAX_VALUE;

                // From a point on a horizontal edge, candidates are the vertical edges at its
                // starting column for the cells at rows iz and iz-1 and the horizontal edges one
                // row to either side, so the path can move in z within its column span.
                if (AccuratePath_Type[AccuratePath_Count] == AccuratePath_TypeHorizontal) {
                    accuratePath_CheckVertical(AccuratePath_IndexX[AccuratePath_Count],
                            AccuratePath_IndexZ[AccuratePath_Count]);
                    accuratePath_CheckVertical(AccuratePath_IndexX[AccuratePath_Count],
                            AccuratePath_IndexZ[AccuratePath_Count]-1);
                    accuratePath_CheckHorizontal(AccuratePath_IndexX[AccuratePath_Count],
                            AccuratePath_IndexZ[AccuratePath_Count]+1);
                    accuratePath_CheckHorizontal(AccuratePath_IndexX[AccuratePath_Count],
                            AccuratePath_IndexZ[AccuratePath_Count]-1);
                }

                // From a point on a vertical edge, every candidate lies one column lower: the
                // vertical edge at column ix-1 and the horizontal edges at rows iz and iz+1
                // spanning ix-1 to ix, so each such step moves the path toward the shot.
                if (AccuratePath_Type[AccuratePath_Count] == AccuratePath_TypeVertical) {
                    accuratePath_CheckVertical(AccuratePath_IndexX[AccuratePath_Count]-1,
                            AccuratePath_IndexZ[AccuratePath_Count]);
                    accuratePath_CheckHorizontal(AccuratePath_IndexX[AccuratePath_Count]-1,
                            AccuratePath_IndexZ[AccuratePath_Count]+1);
                    accuratePath_CheckHorizontal(AccuratePath_IndexX[AccuratePath_Count]-1,
                            AccuratePath_IndexZ[AccuratePath_Count]);
                }
                AccuratePath_Count++;
            }

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Samples the vertical edge at column ix between rows iz and iz+1 and offers its best point as
     * the next path slot; both rows must be on the grid, so iz runs from 0 to NumZ-2.
     */
    public void accuratePath_CheckVertical(int ix, int iz) {
        try {
            if (iz < 0  ||  iz >= NumZ-1  ||  ix < 0)  return;

            double s1 = Slowness[ix][iz];
            double s2 = Slowness[ix][iz+1];
            double t1 = Time[ix][iz];
            double t2 = Time[ix][iz+1];

            double delta = 0.1;
            double oldFracX = AccuratePath_FloatX[AccuratePath_Count];
            double oldFracZ = AccuratePath_FloatZ[AccuratePath_Count];
            double oldSlow = AccuratePath_Slowness[AccuratePath_Count];
            int nextIndex = AccuratePath_Count + 1;

            double fracX, fracZ, time, slow, dx, dz, dist, totalTime, avg;

            // Ten samples at fractions 0.05, 0.15, … 0.95; time and slowness blend the two end
            // nodes linearly, e.g. frac 0.35 with t1 0.10 and t2 0.14 gives 0.114.
            for (double frac=delta/2.0; frac<1; frac=frac+delta) {
                time = frac*t2 + (1-frac)*t1;
                slow = frac*s2 + (1-frac)*s1;
                fracX = ix;
                fracZ = iz + frac;

                dx = fracX - oldFracX;
                dz = fracZ - oldFracZ;
                dist = Size*Math.sqrt(1.0e-10 + dx*dx + dz*dz);

                avg = 0.5*(slow + oldSlow);
                // Cost is the interpolated grid time plus the segment from the current point at
                // the mean of the two slownesses; a sample replaces the slot only when strictly
                // lower than anything found in this step, so ties keep the earlier one.
                totalTime = time + avg*dist;
                if (totalTime < AccuratePath_TempBestTime) {
                    AccuratePath_TempBestTime = totalTime;
                    AccuratePath_Slowness[nextIndex] = (float)(frac*s2 + (1-frac)*s1);
                    AccuratePath_Time[nextIndex] = (float)time;
                    AccuratePath_Type[nextIndex] = AccuratePath_TypeVertical;
                    AccuratePath_FloatX[nextIndex] = ix;
                    AccuratePath_IndexX[nextIndex] = ix;
                    AccuratePath_FloatZ[nextIndex] = (float)fracZ;
                    AccuratePath_IndexZ[nextIndex] = iz;
                }
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Same sampling along the horizontal edge at row iz between columns ix and ix+1; iz may be any
     * row, including NumZ-1, since the edge stays within a single row.
     */
    public void accuratePath_CheckHorizontal(int ix, int iz) {
        try {
            if (iz < 0  ||  iz >= NumZ  ||  ix < 0)  return;

            double s1 = Slowness[ix][iz];
            double s2 = Slowness[ix+1][iz];
            double t1 = Time[ix][iz];
            double t2 = Time[ix+1][iz];
            
            
            double delta = 0.1;
            double oldFracX = AccuratePath_FloatX[AccuratePath_Count];
            double oldFracZ = AccuratePath_FloatZ[AccuratePath_Count];
            double oldSlow = AccuratePath_Slowness[AccuratePath_Count];
            int nextIndex = AccuratePath_Count + 1;

            double fracX, fracZ, time, slow, dx, dz, dist, totalTime, avg;

            for (double frac=delta/2.0; frac<1; frac=frac+delta) {
                time = frac*t2 + (1-frac)*t1;
                slow = frac*s2 + (1-frac)*s1;
                fracX = ix + frac;
                fracZ = iz;

                dx = fracX - oldFracX;
                dz = fracZ - oldFracZ;
                dist = Size*Math.sqrt(1.0e-10 + dx*dx + dz*dz);

                avg = 0.5*(slow + oldSlow);
                totalTime = time + avg*dist;
                if (totalTime < AccuratePath_TempBestTime) {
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
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // *********************************************************************************************************
    //  Functions to compute a raypath
    // *********************************************************************************************************

    public float ReceiverTime = 0;

    /**
     * Traces a coarse raypath through grid nodes from the receiver to near the shot, leaving it in
     * PathIndexX, PathIndexZ and NumPathPoints. The start node is the window node with the least
     * node time plus segment time, and that time becomes ReceiverTime.
     */
    public void setReceiver(float elev, float pickTime) throws Exception {
        try {
            // May not be on the grid - exactly, so use some floats to compute the weight of this point
            float floatIndexX = (float)(Offset/Size);
            int indexX = (int)floatIndexX;
            float floatIndexZ = (float)((elev-OriginZ)/Size);
            int indexZ = (int)floatIndexZ;

            // Search the nearby grid nodes for the smallest time
            int minIndexX = 0;
            int minIndexZ = 0;
            ReceiverTime = Float.MAX_VALUE;
            int indexX1 = Math.max(indexX-3, 0);
            int indexZ1 = Math.max(indexZ-3, 0);
            int indexZ2 = Math.min(indexZ+3, NumZ-1);

            // A receiver column outside the grid throws; a row outside the grid is clamped
            // instead, so the edge row's slowness is used.
            if (indexX < 0  ||  indexX >= Slowness.length) {
                throw new Exception("indexX < 0 || indexX >= Slowness.length");
            }

            indexZ = Math.max(indexZ, 0);
            indexZ = Math.min(indexZ, Slowness[0].length-1);

            float recSlow = Slowness[indexX][indexZ];

            boolean crap = false;
            for (int x=indexX1; x<=indexX; x++) {
                for (int z=indexZ1; z<=indexZ2; z++) {

                    // Find the current slowness value
                    float avg = 0.5f * (recSlow + Slowness[x][z]);
                    double dx  = floatIndexX - x;
                    double dz = floatIndexZ - z;
                    float dist = Size * (float) Math.sqrt(1.0e-10 + dx*dx + dz*dz);
                    float time = Time[x][z] + dist*avg;
                    if (time < ReceiverTime) {
                        ReceiverTime = time;
                        minIndexX = x;
                        minIndexZ = z;
                    }
                }
            }
            if (ReceiverTime < 0)
                crap=true;

            // Path buffers hold 8*TotalNumX entries; the first trace after allocateMemory, which
            // sized them at 2*TotalNumX, replaces them, and they are replaced again whenever
            // TotalNumX has grown.
            if (PathIndexX == null) {
                PathIndexX = new int[TotalNumX*8];
                PathIndexZ = new int[TotalNumX*8];
            }

            // Just get allocated
            if (PathIndexX.length < TotalNumX*8) {
                PathIndexX = new int[TotalNumX*8];
                PathIndexZ = new int[TotalNumX*8];
            }
            NumPathPoints = 0;

            // Now work our way toward the source.
            int currX;
            int currZ;
            int x1, x2, minz, maxz;
            float minTime;
            float currSlowness;

            PathIndexX[NumPathPoints] = minIndexX;
            PathIndexZ[NumPathPoints] = minIndexZ;
            // Distance from this node to the shot at column 0 and world z ShotWorldZ; e.g. with
            // Size 10, OriginZ 0 and ShotWorldZ 25, node (1,2) is sqrt(100+25) ≈ 11.2 away, below
            // 1.5*Size, so tracing stops.
            double diffX = Size*PathIndexX[NumPathPoints];
            double diffZ = ShotWorldZ - (OriginZ + Size*PathIndexZ[NumPathPoints]);
            double distFromShot = Math.sqrt(1.0e-20 + diffX*diffX + diffZ*diffZ);
            NumPathPoints++;

            // Each step moves exactly one column lower, staying at column 0 once there, and up to
            // 4 rows either way, picking the node with the least time plus segment time from the
            // current node.
            while (distFromShot > 1.5*Size) {
                currX = PathIndexX[NumPathPoints-1];
                currZ = PathIndexZ[NumPathPoints-1];
                currSlowness = Slowness[currX][currZ];

                // The raypath only moves in the -x direction
                x1 = currX - 1;
                x1 = Math.max(x1, 0);
                x2 = x1;            // Only move to adjacent cells in x

                // Start looking rather large surroundings
                minTime = Float.MAX_VALUE;
                minIndexX = 0;
                minIndexZ = 0;
                minz = Math.max(currZ-4, 0);
                maxz = Math.min(currZ+4, NumZ-1);

                for (int x=x1; x<=x2; x++) {
                    double dx = Size*(x - currX);
                    for (int z=minz; z<=maxz; z++) {
                        // Only at column 0, where x equals currX, can the current node fall inside
                        // the window; excluding it stops the path from standing still.
                        boolean same = z == currZ  &&  x == currX;
                        if (!same) {
                            double dz = Size * (z - currZ);
                            double dist = Math.sqrt(dx * dx + dz * dz);
                            float avg = 0.5f * (currSlowness + Slowness[x][z]);
                            float tt = Time[x][z] + avg * (float) dist;
                            if (tt < minTime) {
                                minTime = tt;
                                minIndexX = x;
                                minIndexZ = z;
                            }
                        }
                    }
                }

                // Give up if the path gets too long
                if (NumPathPoints > 3*TotalNumX) {
                    crap = true;
                    NumPathPoints = 0;
                    return;
                }
                PathIndexX[NumPathPoints] = minIndexX;
                PathIndexZ[NumPathPoints] = minIndexZ;
                diffX = Size*PathIndexX[NumPathPoints];
                diffZ = ShotWorldZ - (OriginZ + Size*PathIndexZ[NumPathPoints]);
                distFromShot = Math.sqrt(1.0e-20 + diffX*diffX + diffZ*diffZ);
                NumPathPoints++;
            }

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }



    // *********************************************************************************************************
    //  Functions to compute travel times to the surrounding nodes
    // *********************************************************************************************************

    protected double m_maxDiff12=0;
    /**
     * Per-row flags for the column being updated: true marks rows that took a vertical update,
     * which the corner sweeps then leave alone.
     */
    protected boolean[] m_minimum;

    /**
     * Computes travel times for a shot at world z, placed at column 0, over columns 0 to
     * MaxValidX. Only those columns are reset, so columns past MaxValidX keep earlier values.
     * Columns 0 to 3 come from firstFewColumns; each later column reads the finished column before
     * it, so updateColumn must run in increasing order.
     */
    public void fireShot(float z) throws Exception {
        try {
            m_maxDiff12 = 0.0;

            // Save the shot z for this event
            ShotWorldZ = z;

            // Reset the raypath
            NumPathPoints = 0;

            // Reset it all because it is only lightly populated
            for (int ix=0; ix <= MaxValidX; ix++) {
                for (int iz=0; iz<NumZ; iz++) {
                    Time[ix][iz] = Float.MAX_VALUE;
                }
            }

            int maxCol = 3;         // Put the first 3 columns into the firstFewColumns() function
            firstFewColumns(z, maxCol);

            // Every column up to MaxValidX is touched, so MaxValidX must stay below TotalNumX;
            // setOffset and setEndpoints grow the grid to ensure this.
            for (int n=maxCol+1; n<=MaxValidX; n++)
                updateColumn(n);
        }
        catch (Exception exp) {
            ExceptionMonitor.add(exp);
            throw exp;
        }
    }

    /**
     * Fills column index from column index-1: rows whose previous-column time is a local minimum
     * in z get a vertical update, then the rest get corner updates swept toward increasing row and
     * then toward decreasing row, twice, so times spread along the column both ways.
     */
    protected void updateColumn(int index) throws Exception {
        try {

            float[] priorTime = Time[index-1];

            // Keep track of the nodes that are minimum value relative to the prior column
            for (int n=0; n<NumZ; n++)
                m_minimum[n] = false;

            // If two values are within a very small range, set the larger index z value slightly less than the smaller index z value
            for (int n=0; n<NumZ-1; n++) {
                if (Math.abs(priorTime[n+1] - priorTime[n]) < 0.0001f)
                    priorTime[n+1] = priorTime[n] - 0.0001f;
            }

            // Now walk up the column and update those that can be updated without corners (vertical)
            for (int n=1; n<NumZ-1; ++n) {
                if (priorTime[n] <= priorTime[n+1]  &&  priorTime[n] <= priorTime[n-1]) {
                    m_minimum[n] = true;
                    updateVert(index, n);
                }
            }
            if (priorTime[0] <= priorTime[1]) {
                m_minimum[0] = true;
                updateVert(index, 0);
            }
            if (priorTime[NumZ-1] <= priorTime[NumZ-2]) {
                m_minimum[NumZ-1] = true;
                updateVert(index, NumZ-1);
            }

            // Now go back and forth twice
            for (int iter=1; iter<=2; ++iter) {
                for (int z=1; z<NumZ; ++z) {
                    if (!m_minimum[z]) {
                        updateCorner(index, z, -1);
                    }
                }
                for (int z=NumZ-2; z>=0; --z) {
                    if (!m_minimum[z]) {
                        updateCorner(index, z, 1);
                    }
                }
            }
        }
        catch (Exception exp) {
            ExceptionMonitor.add(exp);
            throw exp;
        }
    }

    /**
     * Updates (x,z) from rows z-1, z and z+1 of column x-1: with tt the cell time at the mean of
     * four slownesses and dt the difference across two rows, the time is t2 + sqrt(tt² - (dt/2)²);
     * e.g. tt 0.01 and dt 0.006 add about 0.00954 to t2. It only ever lowers Time[x][z].
     */
    protected void updateVert(int x, int z) throws Exception {
        try {

            // Check to prevent out of bounds
            if (z == 0) {
                float s0 = Slowness[x][z];
                float s1 = Slowness[x - 1][z + 1];
                float s2 = Slowness[x - 1][z];
                float avg = 0.333333f * (s0 + s1 + s2);
                float t1 = Time[x-1][z+1];
                float t2 = Time[x-1][z];
                float dt = Math.abs(t1-t2);
                float tt = avg * Size;
                // When the difference nears or exceeds the cell time (the 0.99 factor), the square
                // root would be of a tiny or negative value, so the straight step t2 + avg*Size is
                // used instead.
                if (dt < 0.99f*tt) {
                    float temp = t2 + (float)Math.sqrt(tt*tt - dt*dt);
                    Time[x][z] = Math.min(temp, Time[x][z]);
                    return;
                } else {
                    float temp = t2 + avg*Size;
                    Time[x][z] = Math.min(temp, Time[x][z]);
                    return;
                }
            } else if (z == NumZ-1) {
                float s0 = Slowness[x][z];
                float s1 = Slowness[x - 1][z-1];
                float s2 = Slowness[x - 1][z];
                float avg = 0.333333f * (s0 + s1 + s2);
                float t1 = Time[x-1][z-1];
                float t2 = Time[x-1][z];
                float dt = Math.abs(t1-t2);
                float tt = avg * Size;
                if (dt < 0.99f*tt) {
                    float temp = t2 + (float)Math.sqrt(tt*tt - dt*dt);
                    Time[x][z] = Math.min(temp, Time[x][z]);
                    return;
                } else {
                    float temp = t2 + avg*Size;
                    Time[x][z] = Math.min(temp, Time[x][z]);
                    return;
                }
            }

            float t1 = Time[x-1][z+1];
            float t2 = Time[x-1][z];
            float t3 = Time[x-1][z-1];

            // Skip if any neighbour time is still unset
            if (t1 > MaxHack  ||  t2 > MaxHack  ||  t3 > MaxHack)  return;


            float s0 = Slowness[x][z];
            float s1 = Slowness[x-1][z+1];
            float s2 = Slowness[x-1][z];
            float s3 = Slowness[x-1][z-1];
            float avg = 0.25f*(s1+s2+s3+s0);
            float dt = Math.abs(t1 - t3);
            // m_maxDiff12 keeps the largest interior difference seen since fireShot reset it to 0.
            m_maxDiff12 = Math.max(m_maxDiff12, dt);

            // >>>> Find out if we can do a back-up face slowness
            float tt = Size * avg;
            if ( dt < 0.99f*tt) {
                float temp = t2 + (float)Math.sqrt(tt*tt - 0.25f*dt*dt);
                Time[x][z] = Math.min(temp, Time[x][z]);
                return;

            } else {
                float temp = t2 + avg*Size;
                Time[x][z] = Math.min(temp, Time[x][z]);
                return;
            }
        }
        catch (Exception exp) {
            ExceptionMonitor.add(exp);
            throw exp;
        }
    }


    // Add in code for values near the face
    protected void updateCorner(int x, int z, int dz) throws Exception {

        // Times from currNode to adjacent: [x-1][z+dz], [x-1][z], [x][z+dz]
        try {
            // Updates (x,z) from the cell whose other corners are (x-1,z+dz), (x-1,z) and
            // (x,z+dz), with dz -1 reading the lower row and +1 the higher; with tt the diagonal
            // time at the mean of four slownesses, the result is t1 + sqrt(tt² - (t2-t3)²).
            float t1 = Time[x-1][z+dz];
            float t2 = Time[x-1][z];
            float t3 = Time[x][z+dz];

            // Skip if any neighbour time is still unset
            if (t1 > MaxHack  ||  t2 > MaxHack  ||  t3 > MaxHack)  return;

            // Slowness at the four corners of the cell
            float s1 = Slowness[x-1][z+dz];
            float s2 = Slowness[x-1][z];
            float s3 = Slowness[x][z+dz];
            float s4 = Slowness[x][z];
            float avg = 0.25f*(s1+s2+s3+s4);

            // Difference of the two side times
            float diff = Math.abs(t2-t3);
            float tt = Diagonal * avg;          // Time of travel for the diagonal - at average slowness

            // Example: Size 10, mean slowness 0.001 and equal side times give tt ≈ 0.014142 and
            // the time t1 + 0.014142; once the side times differ by 0.99*tt or more, the smallest
            // of the three straight moves is taken instead.
            if (diff < 0.99f*tt) {
                float time = t1 + (float)Math.sqrt(tt*tt - diff*diff);
                Time[x][z] = Math.min(time, Time[x][z]);
            } else {
                float tv = t3 + avg*Size;     // Vertical
                float th = t2 + avg*Size;     // Horizontal
                float td = t1 + avg*Diagonal; // Diagonal
                float temp = Math.min(td, Math.min(tv, th));
                Time[x][z] = Math.min(temp, Time[x][z]);
            }
        }
        catch (Exception exp) {
            ExceptionMonitor.add(exp);
            throw exp;
        }
    }


    /**
     * Seeds columns 0 to maxIndex with straight-line times from the shot at column 0 and world z,
     * using the mean of shot and node slowness; corner sweeps then lower those estimates outward
     * from the shot row.
     */
    protected void firstFewColumns(float z, int maxIndex) throws Exception {
        try {
            // Assuming the source is not on the grid next fill in the surrounding values
            z = z - (float)OriginZ;
            float shotGridZ = z/Size;
            if (shotGridZ < 0.0) shotGridZ = 0.0f;
            int shotIndex = (int)shotGridZ;
            shotIndex = Math.max(shotIndex, 0);
            shotIndex = Math.min(shotIndex, NumZ-1);

            // Find the slowness brackets the shot.  Use an average value to initialize.
            float frac = shotGridZ - shotIndex;
            float shotSlowness =  Slowness[0][shotIndex];
            if (shotIndex <= NumZ-2)
                shotSlowness = frac*Slowness[0][shotIndex+1] + (1-frac)*Slowness[0][shotIndex];

            // ******* First column - exact tarvel times to initial points *****
            double dist = z - Size*shotIndex;
            double avergeSlowness = 0.5*(shotSlowness + Slowness[0][shotIndex]);
            Time[0][shotIndex] = (float)(avergeSlowness*dist);

            // Go 'square on up' vertically
            for (int n=shotIndex-1; n >= 0; --n) {
                avergeSlowness = 0.5*(Slowness[0][n]+Slowness[0][n+1]);
                Time[0][n] = Time[0][n+1] + (float)(avergeSlowness*Size);
            }
            // Exact fill to nearest grid node below shot
            if (shotIndex+1 <= NumZ-1) {
                dist = Size*(shotIndex+1) - z;
                avergeSlowness = 0.5*(shotSlowness + Slowness[0][shotIndex+1]);
                Time[0][shotIndex+1] = (float)(avergeSlowness*dist);
                // Go 'square on down' vertically
                for (int n=shotIndex+2; n<NumZ; n++) {
                    avergeSlowness = 0.5*(Slowness[0][n] + Slowness[0][n-1]);
                    Time[0][n] = Time[0][n-1] + (float)(avergeSlowness*Size);
                }
            }


            // ****** Fill in the next 3 columns, with the source on the x=0 grid node ********
            int col;
            int n;
            // Each column is overwritten with straight-line times, then swept outward from the
            // shot row: earlier rows use dz +1 and later rows dz -1, so every update reads a
            // neighbour nearer the shot row that this sweep already handled; the shot row itself
            // gets no corner update.
            for (col=1; col<=maxIndex; col++) {
                double dx = col*Size;
                // Exact tarvel times to initial points
                for (n=0; n<NumZ; n++) {
                    avergeSlowness = 0.5*(shotSlowness + Slowness[col][n]);
                    double dz = z - Size*n;
                    dist = Math.sqrt(dz*dz + dx*dx);
                    Time[col][n] = (float)(avergeSlowness*dist);
                }

                // Go up
                for (n=shotIndex-1; n >= 0; --n) {
                    updateCorner(col, n, 1);
                }
                // Go down
                for (n=shotIndex+1; n < NumZ; n++) {
                    updateCorner(col, n, -1);
                }
            }
        }
        catch (Exception exp) {
            ExceptionMonitor.add(exp);
            throw exp;
        }
    }

    // ************************ Public functions to reset variables and set source and receiver points  **************************

    public void allocateMemory() {
        // Replaces every grid array with new zero-filled ones sized by TotalNumX and NumZ, so
        // Time, Slowness and all other contents held before are lost; setOffset and setEndpoints
        // call it when they grow the grid.
        try {

            WorldX = new double[TotalNumX];
            WorldY = new double[TotalNumX];
            Time = new float[TotalNumX][NumZ];
            Slowness = new float[TotalNumX][NumZ];
            Weight = new float[TotalNumX][NumZ];
            Count = new float[TotalNumX][NumZ];

            GridZ = new float[TotalNumX];
            Elevation = new float[TotalNumX];
            WaterBottomZ = new float[TotalNumX];

            m_minimum = new boolean[NumZ];
            LowerIndexValidX = new boolean[TotalNumX];
            LowerIndexValidY = new boolean[TotalNumX];
            UpperIndexValidX = new boolean[TotalNumX];
            UpperIndexValidY = new boolean[TotalNumX];
            LowerWeightX = new float[TotalNumX];
            LowerWeightY = new float[TotalNumX];
            UpperWeightX = new float[TotalNumX];
            UpperWeightY = new float[TotalNumX];
            LowerIndexX = new int[TotalNumX];
            LowerIndexY = new int[TotalNumX];
            UpperIndexX = new int[TotalNumX];
            UpperIndexY = new int[TotalNumX];

            // Path buffers start at 2*TotalNumX; setReceiver enlarges them to 8*TotalNumX on first
            // use.
            PathIndexX = new int[2*TotalNumX];
            PathIndexZ = new int[2*TotalNumX];

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // Call the shots and receivers XZ version
    public void setOffset(double offset) {
        // Lays the profile along world x from 0 with the shot at the first column, sets Offset and
        // MaxValidX, and grows the grid when needed; offsets under 5 leave MaxValidX at 0 and the
        // coordinates unchanged.
        try {
            NumPathPoints = 0;

            // Set this to handle out-of-range values
            MaxValidX = 0;

            double dx = offset;
            double dy = 0;

            // Find the distance between the two points
            Offset = offset;

            // Just return and do nothing if the distance is small
            if(Offset < 5) {
                return;
            }

            // Special case for ray following
            boolean test = false;
            if (Offset > 2000.0)
                test = true;

            // For Offset 95 and Size 10, num is 11 and MaxValidX 12, three columns past the
            // receiver's column 9; for Offset 2500, MaxValidX 253 reaches past the default 200
            // columns and TotalNumX becomes 303.
            int num = 2 + (int)(Offset/Size);
            MaxValidX = num + 1;                  // Just one larger to obtain slowness values next to receiver

            //  ****** dynamic memory allocation ******
            // If the space is larger than what has been allocated for, re-allocate it
            if(MaxValidX >= TotalNumX) {
                TotalNumX = MaxValidX + 50;
                allocateMemory();
            }

            double cos = 1.0;
            double sin = 0.0;
            for (int n=0; n<=MaxValidX; n++) {
                WorldX[n] = cos*Size*n;
                WorldY[n] = sin*Size*n;
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    // Call the shots and receivers X-Y version
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        // Same as setOffset but for the line between two world points: Offset is their distance,
        // and column n lies n*Size along the unit direction from (x1,y1).
        try {
            NumPathPoints = 0;
            MaxValidX = 0;

            double dx = x2-x1;
            double dy = y2-y1;

            // Find the distance between the two points
            Offset = Math.sqrt(1.0e-5 + dx*dx + dy*dy);

            // Just return and do nothing if the distance is small
            if(Offset < 5) {
                return;
            }

            // Special case for ray following
            boolean test = false;
            if (Offset > 2000.0)
                test = true;

            int num = 2 + (int)(Offset/Size);
            MaxValidX = num + 1;                  // Just one larger to obtain slowness values next to receiver

            //  ****** dynamic memory allocation ******
            // If the space is larger than what has been allocated for, re-allocate it
            if(MaxValidX >= TotalNumX) {
                TotalNumX = MaxValidX + 50;
                allocateMemory();
            }

            // cos and sin form the unit direction; e.g. from (0,0) to (30,40) Offset is 50, so
            // with Size 10 column n sits at (6n, 8n).
            double cos = dx/Offset;
            double sin = dy/Offset;
            for (int n=0; n<=MaxValidX; n++) {
                WorldX[n] = x1 + cos*Size*n;
                WorldY[n] = y1 + sin*Size*n;
            }
        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
