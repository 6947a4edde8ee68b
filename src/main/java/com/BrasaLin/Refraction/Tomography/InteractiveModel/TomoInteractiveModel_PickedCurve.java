/*
 * Holds a hand-picked traveltime-versus-offset curve, turns it into evenly spaced pseudo picks,
 * inverts those picks for a layered velocity-depth profile and paints both. Picks enter PointList
 * through setUserPicks or the file constructor. computeCubicSegments can fit smooth segments to
 * them. computePsuedoPicks samples either those segments or straight lines between picks, and
 * computeModelUsingTomoProfile needs its arrays before it can run. The model step repeatedly
 * traces rays through TomoEikonal3DProfile and rescales layer velocities, filling Velocity, Count,
 * Weight, Error, ComputedPickTime and the two tables. The paint and range methods read that shared
 * state, and the supplementalData code chooses between picks and model.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Math.Matrix_Simple;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

public class TomoInteractiveModel_PickedCurve implements Java2D_PaintableInterface
{
  
  /**
   * WorldX and WorldY are the only location fields that save writes and the file constructor reads
   * back.
   */
  public double WorldX;
  public double WorldY;
  public int BasemapPixelX;
  public int BasemapPixelY;
  
  /**
   * One pick. Inside this class, Time divided by Offset is turned into velocity as
   * 1000*Offset/Time, and slowness is written as 1000/velocity.
   */
  public class PickedPoint
  {
    public double Time = 0.0;
    public double Offset = 0.0;
    public PickedPoint() {}
  }
  //---------------------------------------------------------------------------------------------//
  /**Construtor of empty module*/
  public TomoInteractiveModel_PickedCurve() {}
  //---------------------------------------------------------------------------------------------//
  /**Construtor from file*/
  public TomoInteractiveModel_PickedCurve(RandomAccessFile file) throws Exception
  {
    try
    {
      // The magic and version must equal the values save writes, and the reads that follow use the
      // same order as save. PointList's field initializer has already run, so the list exists
      // here.
      int magic = file.readInt();
      if(magic != 10293839)
        throw new Exception("wrong magic");
      int version = file.readInt();
      if(version != 1000)
        throw new Exception("Bad version");
      
      // Loaded points are appended as stored, without the spacing filter of setUserPicks, and
      // CubicList is left empty until computeCubicSegments is called.
      WorldX = file.readDouble();
      WorldY = file.readDouble();
      
      int count = file.readInt();
      for(int n = 0; n <count; n++)
      {
        PickedPoint p = new PickedPoint();
        p.Offset = file.readDouble();
        p.Time = file.readDouble();
        PointList.add(p);
      }
    }
    catch(Exception error) { ExceptionMonitor.add(error); throw error; }
  }
  //---------------------------------------------------------------------------------------------//
  public void setUserPicks(int count, float [] t, float [] x) throws Exception
  {
    try
    {
      // Clearing CubicList makes computePsuedoPicks fall back to straight-line interpolation until
      // computeCubicSegments is run again on the new picks.
      CubicList.clear();
      PointList.clear();
      // Every curve starts at the origin pick (0,0), so offsets at or below zero map to time zero.
      PickedPoint p = new PickedPoint();
      p.Offset = 0; p.Time = 0;
      PointList.add(p);
      PickedPoint prior = p;
      
      for(int n=0; n<count; n++)
      { 
        p = new PickedPoint();
        p.Offset = x[n]; p.Time = t[n];
        // A pick is kept only when both its offset and its time exceed the last kept pick by more
        // than 1.0. After (0,0), a pick (1.5, 0.8) is dropped and (10, 5) is kept. This keeps
        // PointList strictly increasing, so slope denominators are never zero, and the negated
        // comparisons also drop NaN values. t and x must hold at least count entries.
        if(!(p.Offset > (prior.Offset+1.0)) ||
           !(p.Time > (prior.Time+1.0)))
          continue;

        PointList.add(p);
        prior = p;
      }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  //---------------------------------------------------------------------------------------------//
  public double getTimeFromUserPicks(double offset) throws Exception
  {
    try
    {
      // Matches the (0,0) origin pick that setUserPicks inserts.
      if( offset <= 0.0)
        return 0.0;
      
      // Both interpolation and extrapolation need at least one segment, which means two points.
      if(PointList.size() < 2)
        throw new Exception("PointList.size()");

      // Takes the first segment whose right end reaches the offset and evaluates that segment's
      // line. With picks (0,0),(100,50),(300,110) and offset 200, the segment 100–300 has slope
      // 0.3 and intercept 20, which gives 80.
      for(int n=1; n<PointList.size(); n++)
      {
        PickedPoint pa = PointList.get(n - 1);
        PickedPoint pb = PointList.get(n);
        
        if(offset    >  pb.Offset)
          continue;
        
        double slope = (pb.Time - pa.Time) / (pb.Offset - pa.Offset);
        double intercept = pa.Time - (slope * pa.Offset);
        return (slope * offset) + intercept;
      }
      //
      // Not inside segments, so just extrapolate
      //
      PickedPoint pa = PointList.get(PointList.size() - 2);
      // Beyond the last pick, the line through the final two picks is extended.
      PickedPoint pb = PointList.get(PointList.size() - 1);
      double slope = (pb.Time - pa.Time) / (pb.Offset - pa.Offset);
      double intercept = pa.Time - (slope * pa.Offset);
      return (slope * offset) + intercept;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  //---------------------------------------------------------------------------------------------//
  public void save(RandomAccessFile file)
  {
    try
    {
      // Writes the layout that the file constructor reads: magic, version, WorldX, WorldY, point
      // count, then Offset and Time for each point. A write failure is only recorded in
      // ExceptionMonitor and is not passed to the caller.
      int magic = 10293839;
      int version = 1000;
      file.writeInt(magic);
      file.writeInt(version);
      
      if(version == 1000)
      {
        file.writeDouble(WorldX);
        file.writeDouble(WorldY);
        file.writeInt(PointList.size());
        for(PickedPoint p : PointList)
        {
          file.writeDouble(p.Offset);
          file.writeDouble(p.Time);
        }
      }
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }
  //---------------------------------------------------------------------------------------------//
  public ArrayList<PickedPoint> PointList = new ArrayList<>();
  //---------------------------------------------------------------------------------------------//
  public Table_Abstract TablePicks = new Table_Memory();
  /**
   * TablePicks and TableModel are rebuilt by computeModelUsingTomoProfile.
   */
  public Table_Abstract TableModel = new Table_Memory();
  /**
   * These per-layer arrays are indexed by z. Index numZ-1 is the surface layer and index 0 is the
   * deepest, as the output loop and the painting show.
   */
  public double [] Velocity;
  public double [] Weight;
  public double [] Count;
  public double [] Error;
  public double  MaximumDepth = 0.0;
  public double  LayerThickness = 1.0;
  /**
   * PsuedoPickOffset and PsuedoPickTime come from computePsuedoPicks. ComputedPickTime has the
   * same length and receives the modelled times.
   */
  public double [] PsuedoPickOffset;
  public double [] PsuedoPickTime;
  public double [] ComputedPickTime;
  public double PsuedoPickMaximumOffset;
  public double PsuedoPickOffsetIncrement; 
  
  /**
   * Replaced by a new profile on every call to computeModelUsingTomoProfile.
   */
  public TomoEikonal3DProfile m_tomoProfile;
  //---------------------------------------------------------------------------------------------//
  public void computeModelUsingTomoProfile(double maxDepth, double layerThickness) throws Exception
  {
    // Iterates a 1D velocity model that is laterally uniform, so that traced first-arrival times
    // match the pseudo picks, then traces once more to fill the tables. computePsuedoPicks must
    // have produced at least two pseudo picks first.
    try
    {
      // Initialize
      if(PsuedoPickOffset == null)
        throw new Exception("Call computePsuedoPicks first");

      // Initial setup
      double maxOffset = PsuedoPickOffset[PsuedoPickOffset.length - 1];
      // The thickness is at least 2.0. With maxDepth 52 and thickness 5, numZ is 11 and
      // MaximumDepth becomes 50, truncated to whole layers. numX adds ten cells beyond the
      // farthest offset.
      LayerThickness = max(2.0,layerThickness);
      int numZ = 1+(int)((maxDepth    /LayerThickness));
      int numX = 10+(int)((maxOffset  /LayerThickness));
      MaximumDepth = (numZ-1)*LayerThickness;
      
      // The grid origin sits at -MaximumDepth, so the top of the grid is at z = 0.
      double gridOriginZ = 0.0 - MaximumDepth;
      m_tomoProfile = new TomoEikonal3DProfile(LayerThickness, gridOriginZ, numZ, numX); 
      int numPicks = PsuedoPickOffset.length;
      double [] errorArray = new double[numZ];
      double [] minSampleOffset = new double[numZ];
      double [] maxSampleOffset = new double[numZ];
      double [] midSampleOffset = new double[numZ];
      Weight = new double[numZ];
      Count = new double[numZ];
      Error = new double[numZ];
      Velocity = new double[numZ];
      double [] velocityStart = new double [numZ];
      double [] velocityTemp = new double [numZ];

      // Initialize the velocity
      double v0 = (1000.0*PsuedoPickOffset[1]) / (PsuedoPickTime[1]);
      // v0 above is the apparent velocity of the second pseudo pick. For example, offset 20 at
      // time 10 gives 1000*20/10 = 2000. v1 is 1.1 times the slope velocity of the last two picks:
      // dx 10 and dt 2 give 1.1*5000 = 5500.
      double v1 = 1.01 * v0;
      if(numPicks >= 2)
      {
        double dx = PsuedoPickOffset[numPicks - 1] - PsuedoPickOffset[numPicks - 2];
        double dt = PsuedoPickTime[numPicks - 1] - PsuedoPickTime[numPicks - 2];
        v1 = 1.10 * ((1000.0*dx) / (dt));
      }
      // Starts with a linear ramp from v1 at the deepest layer to v0 at the surface. Every x
      // column gets the same slowness, 1000/v.
      for(int z=0; z<numZ; z++)
      {
        double v = v1 + (v0 - v1)*z/(numZ-1);
        Velocity[z] = v;
        velocityStart[z] = v;
        for(int x=0; x<numX; x++)
          m_tomoProfile.Slowness[x][z] = (float)(1000.0/Velocity[z]);
      }
      //=================================================================
      // Iterate
      int iter = 0;
      // The loop always runs at least minIter passes, then continues while the average absolute
      // error stays above maxError and fewer than maxIter passes have run. For example, an error
      // of 0.8 at pass 25 stops it.
      int maxIter = 70;
      int minIter = 20;
      double maxError = 1.0;
      double avgError = 10000.0;
      double numValid = 0, numNotValid = 0;
      double maxUsedOffset = 0;
      boolean keepGoing = avgError > maxError && iter < maxIter;
      keepGoing = keepGoing || iter < minIter;
      while(keepGoing)
      {
        // Clear temporary arrays
        for(int z=0; z<numZ; z++)
        {
          // Per-pass accumulators. Weight starts slightly above zero so that the later division
          // errorArray/Weight never divides by zero.
          minSampleOffset[z] = 10000000;
          maxSampleOffset[z] = 0;
          errorArray[z] = 0;
          Weight[z] = 0.0000000001;
          Count[z] = 0.0;
          Error[z] = 0.0;
        }
        
        // One shot per pass from the surface source at -0.1. Each pick then calls setReceiver and
        // reads ReceiverTime, NumPathPoints and PathIndexZ from the profile.
        m_tomoProfile.MaxValidX = numX - 1;
        m_tomoProfile.fireShot(-0.1f); 
        avgError = 0.0; numValid = 0.0000000001; numNotValid = 0.0000000001;
        maxUsedOffset = 0.0;
              
        // Step 1: Find the range of sampled offsets for each depth
        int hack = 0;
        // Ends as the smallest z index any ray reaches, which is the deepest layer the picks
        // sample.
        int minSampledZ = (numZ-1);
        for(int n=0; n<numPicks; n++)
        {
          m_tomoProfile.setOffset((float)PsuedoPickOffset[n]); 
          m_tomoProfile.setReceiver(-0.1f, (float)PsuedoPickTime[n]);
          
          int numPathPoints = m_tomoProfile.NumPathPoints;
          //
          // Find the min z location of the path
          //
          int minZ = 100000;
          // The path endpoints are skipped. The lowest z index on the remaining path is the layer
          // where the ray bottoms. If the path has fewer than three points, minZ stays at 100000
          // and the check below ignores it.
          for(int p=1; p<numPathPoints-1; p++)
          { 
            int z = m_tomoProfile.PathIndexZ[p];
            minZ = min(minZ, z);
          }
          //
          // Save min/max offset for depth
          //
          if(minZ < numZ)
          {
          // Tracks which offsets bottom in each layer.
          minSampleOffset[minZ] = min(minSampleOffset[minZ], PsuedoPickOffset[n]);
          maxSampleOffset[minZ] = max(maxSampleOffset[minZ], PsuedoPickOffset[n]);
          }
        }// next pick
        
        // Set midSampleOffset[] 
        for(int z=0; z<numZ; z++)
        {
          // For example, rays bottoming in layer 3 at offsets 40 to 80 give a midpoint of 60, so
          // only picks at 60 or more feed layer 3. A layer reached by a single offset, or by none,
          // gets 1e20 and takes no updates.
          if(minSampleOffset[z] < maxSampleOffset[z])
          midSampleOffset[z] = 0.5*(minSampleOffset[z] + maxSampleOffset[z]);
          else
          midSampleOffset[z] = 1.0e20;
        }
        
        // Step 2: Accumulate the error to use for fixing the velocity
        for(int n = 0; n<numPicks; n++)
        {
          m_tomoProfile.setOffset((float)PsuedoPickOffset[n]);
          m_tomoProfile.setReceiver(-0.1f, (float)PsuedoPickTime[n]);
          
          // A positive error means the model arrives earlier than the pick.
          double error = PsuedoPickTime[n] - m_tomoProfile.ReceiverTime;
          double weight = 1.0;
          
          // Hack area for fractioning the time error according to the estimated time
          double fraction = m_tomoProfile.ReceiverTime/PsuedoPickTime[n];
          // The ratio of model time to picked time is clamped to 0.6–1.5. A model time of 12
          // against a pick of 10 gives 1.2, which later speeds up the layers along that path.
          fraction = min(fraction, 1.50);
          fraction = max(fraction, 0.60);

          maxUsedOffset = max(maxUsedOffset, PsuedoPickOffset[n]);

          // Find the min z location of the path
          int numPathPoints = m_tomoProfile.NumPathPoints;
          int minZ = 100000;
          for(int p=1; p<numPathPoints-1; p++)
          { 
            int z = m_tomoProfile.PathIndexZ[p];
            minZ = min(minZ, z);
          }
          // The deepest sampled layer counts every pick, including picks rejected by the midpoint
          // filter below.
          minSampledZ = min(minSampledZ, minZ);
          // Only count the error if the minZ<numZ and the offset is past the mid sampled offset
          if(minZ < numZ && PsuedoPickOffset[n] >= midSampleOffset[minZ])
          for(int p=1; p<numPathPoints-1; p++)
          { 
            // Each interior path point adds to its layer. A ray with several points in one layer
            // counts several times in Count and Error.
            int z = m_tomoProfile.PathIndexZ[p];
            errorArray[z] += weight * fraction;
            Weight[z] += weight;
            Count[z]++;
            Error[z] += Math.abs(error);
          }
          
          // Update the max error estimate
          avgError += Math.abs(error);
          numValid++;
        } // Next pick
        
        // Step 3: fix the velocity model
        for(int z=0; z<numZ; z++)
        { 
          // The mean ratio is square-rooted to damp it, then clamped to 0.9–1.1 per pass. A mean
          // of 1.44 becomes 1.2 and then 1.1. Layers with no accumulated weight keep a fraction of
          // 1.0.
          double fraction = 1.0;
          if(Weight[z] > 0.1)
            fraction = (errorArray[z] / Weight[z]);  
          fraction = sqrt(fraction);
          fraction = max(0.9,fraction);
          fraction = min(1.1,fraction);
          velocityTemp[z] = Velocity[z] * fraction;
          Velocity[z] = Velocity[z] * fraction;
        }
        // The surface layer is always reset to the starting velocity v0.
        velocityTemp[numZ-1] = v0;
        Velocity[numZ - 1] = v0;
        
        // Initial assignment from minZ to zero
        for(int z=minSampledZ-1; z>=0; z--)
        {  Velocity[z] = 1.005*Velocity[z+1]; }
        
        // Do some smoothing
        for(int z=0; z<numZ; z++) velocityTemp[z] = Velocity[z];
        // The copy above lets the smoothing read unsmoothed neighbours with weights 1/4, 1/2, 1/4.
        // Only layers from minSampledZ+1 to numZ-2 are smoothed. The surface and the layers below
        // the deepest sampled one keep their values, and those deeper layers were just set to
        // 1.005 times the layer above: 3000 becomes 3015 and then 3030.075.
        for(int z=minSampledZ+1; z<numZ-1; z++)
          Velocity[z] = 0.25*velocityTemp[z-1] + 0.50*velocityTemp[z+0] + 0.25*velocityTemp[z+1];
        
        // Now make sure that the deeper min velocity is greater than a layer above it
        for(int z=numZ-2; z>= minSampledZ + 1; z--)
        {        
          // Walking down from the surface, each layer is made at least 0.1% faster than the layer
          // above it, so velocity never decreases with depth below minSampledZ.
          double increment = 1.001;
          if(Velocity[z] <= increment*Velocity[z+1])
          Velocity[z] = increment*Velocity[z+1];
        }
        
        velocityTemp[numZ-1] = v0;
        Velocity[numZ - 1] = v0;
        
        // On to the next iteration
        for(int z=0; z<numZ; z++)
        for(int x=0; x<numX; x++)
          m_tomoProfile.Slowness[x][z] = (float)(1000.0 / Velocity[z]);
        
        // End of iteration stuff
        double fractionMinZ = errorArray[minSampledZ] / Weight[minSampledZ];
        // The average covers all picks, whether or not they passed the midpoint filter. The
        // printed fraction is for the deepest sampled layer.
        avgError /= numValid;
        System.out.println(String.format("Iter = %d   error = %f  Velocity[minZ] = %f  fraction[minZ] = %f minSampledZ=%d",
                  iter, (float)avgError, (float)Velocity[minSampledZ], (float)fractionMinZ, minSampledZ));
        iter++;
        keepGoing =  avgError > maxError && iter < maxIter;
        keepGoing = keepGoing || iter < minIter;
      }
      //=================================================================
      // Output the model velocity and ray density
      TableModel.row_clear(false);
      // Rows run from the surface downward, and depth advances by one profile cell per row.
      int colDepth = TableModel.column_append("Depth", DataType.Double);
      int colVel = TableModel.column_append("Velocity", DataType.Double);
      int colCount = TableModel.column_append("Ray count", DataType.Double);
      int colWeight = TableModel.column_append("Ray weight", DataType.Double);
      int colError = TableModel.column_append("Average Error", DataType.Double);
      double depth = 0.0;
      for(int z=numZ-1; z>=0; z--)
      {
        int row = TableModel.row_increment();
        // Mean absolute error per path point in the layer. The tiny term turns layers that no ray
        // visited into 0 instead of dividing by zero.
        double error = Error[z] / (0.0000000001 + Count[z]);
        TableModel.putDouble(row, colDepth, depth);
        TableModel.putDouble(row, colVel, Velocity[z]);
        TableModel.putDouble(row, colCount, Count[z]);
        TableModel.putDouble(row, colWeight, Weight[z]);
        TableModel.putDouble(row, colError, error);
        depth += m_tomoProfile.Size;
      }     
      
      TablePicks.row_clear(false);
      int colOffset = TablePicks.column_append("Offset", DataType.Double);
      int colPickTime = TablePicks.column_append("Pick Time", DataType.Double);
      int colModelTime = TablePicks.column_append("Model Time", DataType.Double);
      colError = TablePicks.column_append("Error", DataType.Double);
      // Fires one more shot through the final model. This fills ComputedPickTime and the picks
      // table with picked time, modelled time and their difference.
      m_tomoProfile.MaxValidX = numX - 1;
      m_tomoProfile.fireShot(-0.1f);
      for(int n = 0; n < numPicks; n++)
      {
        int row = TablePicks.row_increment();
        m_tomoProfile.setOffset((float)PsuedoPickOffset[n]); 
        m_tomoProfile.setReceiver(-0.1f, (float)PsuedoPickTime[n]);
        ComputedPickTime[n] = m_tomoProfile.ReceiverTime;
        TablePicks.putDouble(row, colPickTime, PsuedoPickTime[n]);
        TablePicks.putDouble(row, colOffset, PsuedoPickOffset[n]);
        TablePicks.putDouble(row, colModelTime, m_tomoProfile.ReceiverTime);
        double error = PsuedoPickTime[n] - m_tomoProfile.ReceiverTime;
        TablePicks.putDouble(row, colError, error);
      }    
    } 
    catch(Exception error) { ExceptionMonitor.add(error); throw error; }
  }
  //---------------------------------------------------------------------------------------------//
  public void computePsuedoPicks(double maxOffset, double offsetIncrement) throws Exception
  {
    // The arrays are cleared first, so a return with fewer than two picks leaves them null.
    // computeModelUsingTomoProfile then refuses to run, and painting skips the pseudo curves.
    try
    {
      PsuedoPickOffset = null;
      PsuedoPickTime = null;
     
      if(PointList.size() < 2)
        return;
      
      // The step is at least 1.0. With maxOffset 100 and step 10, count is 11, offsets run 10
      // through 110, and PsuedoPickMaximumOffset is 110. The first sample is one step from zero,
      // not zero.
      offsetIncrement = max(1.0,offsetIncrement);
      int count = 1+(int)((maxOffset/offsetIncrement));
      PsuedoPickOffsetIncrement = offsetIncrement;
      PsuedoPickMaximumOffset = count*PsuedoPickOffsetIncrement;
      
      
      // Each sample starts on the extrapolation line through the last two picks. Any segment
      // covering the offset then replaces that value. Neighbouring segments meet at the same
      // point, so the one checked last at a shared end gives the same time.
      if(CubicList.size() >= 1)
      {
        PsuedoPickOffset = new double[count];
        PsuedoPickTime = new double[count];
        ComputedPickTime = new double[count];
        
        for(int n=0; n<count;n++)
        {
          PsuedoPickOffset[n] = (n+1)*PsuedoPickOffsetIncrement;
          PsuedoPickTime[n] = CubicExtrapolation_Slope*PsuedoPickOffset[n] + CubicExtrapolation_Intercept;
          
          for(CubicSegment cs : CubicList)
          if(cs.inside(PsuedoPickOffset[n]))
          PsuedoPickTime[n] = cs.time(PsuedoPickOffset[n]);
        }
          
        return;
      }
      
      // Fall back on the manual picks
      
      if(PointList.size() < 2)
        throw new Exception("PointList.size()");
     
      // Fallback when no cubic segments exist: straight-line interpolation between picks, extended
      // past the last pick.
      PsuedoPickOffset = new double[count];
      PsuedoPickTime = new double[count];
      ComputedPickTime = new double[count];
      
      for(int n=0; n<count;n++)
      {
        PsuedoPickOffset[n] = (n+1)*PsuedoPickOffsetIncrement;
        PsuedoPickTime[n] = getTimeFromUserPicks(PsuedoPickOffset[n]);
      }
    }   
    catch(Exception error) { ExceptionMonitor.add(error); throw error; }
  }
  //---------------------------------------------------------------------------------------------//
  public class CubicSegment
  {
    /**
     * The segment covers offsets XA to XB. The coefficients a to d apply to the absolute offset x,
     * not to x minus XA.
     */
    public double XA,TA,XB,TB,a,b,c,d;
    public CubicSegment() {}
    /**
     * Both ends are inclusive.
     */
    public boolean inside(double x)
    {
     if(x >= XA && x <= XB) return true;
     return false;
    }
    public double time(double x)
    {
      return a + (b*x) + (c*x*x) + (d*x*x*x); 
    }
    
  }
  //---------------------------------------------------------------------------------------------//
  public ArrayList<CubicSegment> CubicList = new ArrayList<>();
  public double CubicExtrapolation_Slope;
  public double CubicExtrapolation_Intercept;
  //---------------------------------------------------------------------------------------------//
  //  Fits cubic segments between the midpoints of the picked points
  //---------------------------------------------------------------------------------------------//
  public void computeCubicSegments()
  {
    // Needs at least three picks; otherwise CubicList stays empty and computePsuedoPicks uses
    // straight lines. n picks give n-2 segments, each running from the midpoint of one pick
    // interval to the midpoint of the next. The first and last segments are stretched to the first
    // and last picks. Each segment matches the chord slopes of its two intervals at its ends, so
    // adjacent segments share both value and slope where they meet.
    try
    {
      CubicList.clear();
     
      if(PointList.size() <= 2)
      return;
      
      // This line through the last two picks gives times beyond the last segment.
      PickedPoint pa = PointList.get(PointList.size() - 2);
      PickedPoint pb = PointList.get(PointList.size() - 1);
      CubicExtrapolation_Slope = (pb.Time - pa.Time) / (pb.Offset - pa.Offset);
      CubicExtrapolation_Intercept = pa.Time - (CubicExtrapolation_Slope * pa.Offset);
      int numCubicSegments = PointList.size() - 2;
      // The same 4x4 system is refilled for each segment.
      Matrix_Simple matrix = new Matrix_Simple(4,4);
      Matrix_Simple rhs = new Matrix_Simple(4,1);
      for(int nc=0; nc<numCubicSegments; nc++)
      {
        PickedPoint p1 = PointList.get(nc);
        PickedPoint p2 = PointList.get(nc+1);
        PickedPoint p3 = PointList.get(nc+2);
        
        double xa = (p1.Offset + p2.Offset) / 2.0;
        double ta = (p1.Time + p2.Time) / 2.0;
        double slopea = (p2.Time - p1.Time) / (p2.Offset - p1.Offset);
        if(nc == 0)
        { xa = p1.Offset; ta = p1.Time; }
        
        
        double xb = (p2.Offset + p3.Offset) / 2.0;
        double tb = (p2.Time + p3.Time) / 2.0;
        double slopeb = (p3.Time - p2.Time) / (p3.Offset - p2.Offset);
        if(nc == numCubicSegments - 1)
        { xb = p3.Offset; tb = p3.Time; }
        
        //
        //--------------- Solve matrix ----------------------------
        //
        matrix.Data[0][0] = 1; matrix.Data[0][1] = xa;     matrix.Data[0][2] = xa*xa;            matrix.Data[0][3] = xa*xa*xa;
        matrix.Data[1][0] = 1; matrix.Data[1][1] = xb;     matrix.Data[1][2] = xb*xb;            matrix.Data[1][3] = xb*xb*xb;
        matrix.Data[2][0] = 0; matrix.Data[2][1] = 1;      matrix.Data[2][2] = 2.0*xa;           matrix.Data[2][3] = 3.0*xa*xa;
        matrix.Data[3][0] = 0; matrix.Data[3][1] = 1;      matrix.Data[3][2] = 2.0*xb;           matrix.Data[3][3] = 3.0*xb*xb;
        //     
        //   solution in some matrix x of matrix * x = rhs
        //
        rhs.Data[0][0] = ta;                           // a + b*xa + c*xa^2 + d*xa^3 = ta
        rhs.Data[1][0] = tb;                           // a + b*xb + c*xb^2 + d*xb^3 = tb
        rhs.Data[2][0] = slopea;                       // b + 2*c*xa + 3*d*xa^2 = slopea
        rhs.Data[3][0] = slopeb;                       // b + 2*c*xb + 3*d*xb^2 = slopeb
        
        // Solves for the cubic matching value and slope at both ends. For picks
        // (0,0),(100,50),(300,110) the single segment runs 0 to 300 with end slopes 0.5 and 0.3.
        // If anything in the loop throws, the error is recorded and the segments already added
        // stay in CubicList.
        Matrix_Simple result = matrix.solve(rhs);
        
        //
        // Assign
        //
        CubicSegment cs = new CubicSegment();
        
        cs.XA = xa; cs.TA = ta;
        cs.XB = xb; cs.TB = tb;
        cs.a = result.Data[0][0]; 
        cs.b = result.Data[1][0]; 
        cs.c = result.Data[2][0]; 
        cs.d = result.Data[3][0];
        
        // On to the next
        CubicList.add(cs);
      }
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }
  //---------------------------------------------------------------------------------------------//
  public boolean ApplyLMO = false;
  /**
   * When ApplyLMO is true, painting of picks subtracts 1000*offset/VelocityLMO from each time. At
   * offset 60 with 6000 that removes 10. The model computation is unaffected.
   */
  public double VelocityLMO = 6000.0;
  //---------------------------------------------------------------------------------------------//
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
    // Never asks for a repaint, and level 0 is the only paint level, matching the PaintLevel
    // checks below.
    return false;
  }
  //---------------------------------------------------------------------------------------------//
  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
     return 0;
  }
  //---------------------------------------------------------------------------------------------//
  public Color LineColor = new Color(255,0,0,0);
  public BasicStroke LineStroke = new BasicStroke(4.0f);
  public BasicStroke LineStrokeComp = new BasicStroke(2.0f);
  //---------------------------------------------------------------------------------------------//
  public static int PaintPicks = 1000;
  /**
   * Paint and range requests with any code other than PaintPicks or PaintModel draw or expand
   * nothing.
   */
  public static int PaintModel = 2000;
  //---------------------------------------------------------------------------------------------//
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      if(supplementalData == PaintPicks)
      { Java2D_PaintPicks(paintParameter,supplementalData); return; }
      if(supplementalData != PaintModel)
        return;
      Java2D_PaintModel(paintParameter,supplementalData);   
    } 
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  //---------------------------------------------------------------------------------------------//
  public void Java2D_PaintModel(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      // Velocity stays null until the model has been computed.
      if(Velocity == null) return;
      if(paintParameter.PaintLevel != 0) return;
    
      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;
      
      // Set some stuff
      g2d.setStroke(LineStroke);
      g2d.setColor(LineColor);
     
      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();
      
      // vertical lines first
      int numZ = Velocity.length;
      // Draws the model as a staircase in velocity-depth space, with one vertical line per layer
      // at its velocity spanning its depth. With numZ 11 and thickness 5, the surface layer n=10
      // spans 0 to 5. Layers with no counted ray points are red, except the surface layer, which
      // is always blue.
      for(int n=0; n<Velocity.length; n++)
      {
        if(n < numZ-1 && !(Count[n] > 0.5))
          g2d.setColor(Color.red);
        else
          g2d.setColor(Color.blue);
        
        double y = LayerThickness*(numZ-1-n);
        int ix = (int)((scaleX*Velocity[n]) + shiftX);
        int iy1 = (int)((scaleY*y) + shiftY);
        int iy2 = (int)((scaleY*(y+LayerThickness)) + shiftY);
        
        g2d.drawLine(ix, iy1, ix, iy2);
      }
      
      // Horizontal lines
      for(int n=numZ-2; n>=0; n--)
      {
        // Horizontal lines join neighbouring layer velocities at the top of layer n. Red marks a
        // boundary where either layer had no ray points. The top two boundaries are always blue.
        if(n < numZ-3 && (!(Count[n] > 0.5) || !(Count[n+1] > 00.5)))
          g2d.setColor(Color.red);
        else
          g2d.setColor(Color.blue);
        
        double y = LayerThickness*(numZ-1-n);
        int iy = (int)((scaleY*y) + shiftY);
        int ix1 = (int)((scaleX*Velocity[n+1]) + shiftX);
        int ix2 = (int)((scaleX*Velocity[n]) + shiftX);
        
        g2d.drawLine(ix1, iy, ix2, iy);
      }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  //---------------------------------------------------------------------------------------------//
  public void Java2D_PaintPicks(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      if(PointList.size() < 2) return;
      if(paintParameter.PaintLevel != 0) return;
    
      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;
      
      // Set some stuff
      g2d.setStroke(LineStroke);
      g2d.setColor(LineColor);
     
      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();
      
      // The user picks are drawn as 11-pixel dots centred on each pick.
      int dotSize = 11;
      int half = dotSize / 2;
      g2d.setColor(Color.red);

      for(PickedPoint p : PointList)
      {
        double t = p.Time;
        if(ApplyLMO)
          t = t - (1000.0*p.Offset) / (VelocityLMO);
        int ix1 = (int)((scaleX*p.Offset) + shiftX);
        int iy1 = (int)((scaleY*t) + shiftY);
        g2d.fillOval(ix1-half, iy1-half, dotSize, dotSize);
      }
      
      
      // The pseudo picks are drawn as a red polyline. The modelled times follow in blue.
      if(PsuedoPickOffset == null)
        return;

      g2d.setColor(Color.red);
      for(int n=1; n<PsuedoPickOffset.length; n++)
      {
        double t1 = PsuedoPickTime[n-1];
        double t2 = PsuedoPickTime[n];
        if(ApplyLMO)
        { t1 = t1 - (1000.0*PsuedoPickOffset[n-1]) / (VelocityLMO);
          t2 = t2 - (1000.0*PsuedoPickOffset[n]) / (VelocityLMO);
        }
        int ix1 = (int)((scaleX*PsuedoPickOffset[n-1]) + shiftX);
        int iy1 = (int)((scaleY*t1) + shiftY);
        int ix2 = (int)((scaleX*PsuedoPickOffset[n]) + shiftX);
        int iy2 = (int)((scaleY*t2) + shiftY);
        g2d.drawLine(ix1, iy1, ix2, iy2);
      }
      
      // Paint the computed PseudoPicks in blue
      g2d.setColor(Color.blue);
      // Until the model runs, ComputedPickTime holds the zeros of a new array, so the blue line
      // lies at time zero, or on the reduction line when LMO is applied.
      g2d.setStroke(LineStrokeComp);
      for(int n=1; n<PsuedoPickOffset.length; n++)
      {
        double t1 = ComputedPickTime[n-1];
        double t2 = ComputedPickTime[n];
        if(ApplyLMO)
        { t1 = t1 - (1000.0*PsuedoPickOffset[n-1]) / (VelocityLMO);
          t2 = t2 - (1000.0*PsuedoPickOffset[n]) / (VelocityLMO);
        }
        int ix1 = (int)((scaleX*PsuedoPickOffset[n-1]) + shiftX);
        int iy1 = (int)((scaleY*t1) + shiftY);
        int ix2 = (int)((scaleX*PsuedoPickOffset[n]) + shiftX);
        int iy2 = (int)((scaleY*t2) + shiftY);
        g2d.drawLine(ix1, iy1, ix2, iy2);
      }
      
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  //---------------------------------------------------------------------------------------------//
  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
    
  }
  //---------------------------------------------------------------------------------------------//
  @Override
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {
    try
    {
      // Only the model view sets a world range: velocities on x, and 0 to MaximumDepth on y.
      if((supplementalData != PaintModel)) return ;
      if(Velocity != null)
      {
        rangeX.expandRange(Velocity);
        rangeY.expandRange(0.);
        rangeY.expandRange(MaximumDepth);
      }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  //---------------------------------------------------------------------------------------------//
  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
    
  }
  //---------------------------------------------------------------------------------------------//
  
  
  
}
