/*
 * Keeps a three-dimensional velocity model as slowness (1000/velocity) on a horizontal grid
 * rotated by inlineAngle, with Z index 0 at the deepest elevation, together with surface and
 * water-bottom grids and per-shot and per-receiver misfit totals. A model is built from the
 * project's receiver and shot tables, loaded from or saved to a model directory, or copied from a
 * parent model. An update cycle runs prepUpdate to zero the weight, error and count accumulators,
 * feeds each pick through updateStatisticsFromStraightLine (after fireStraightLine) or
 * updateStatisticsFromProfile (after populateProfile), then calls finishUpdate to move slowness
 * toward the weighted mean ratio of computed to picked time and smooth it. setWorldLocation and
 * setGridLocation write their results into shared public fields that many synchronized methods
 * read immediately after the call. Further methods derive map grids, weathering velocities and
 * static times from the model.
 */
package com.BrasaLin.Refraction.Tomography;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TomoEikonal3D 
{
  /**
   * Overwrites slowness above a surface taken from two grids made earlier by
   * createInterpolatedGrid: elevName gives an elevation per column and velName a velocity. For
   * each column, zmin is the node index at that elevation, truncated toward zero, and every node
   * above it up to the top receives 1000/velocity. Example: originZ -500, bin 25 and elevation
   * -300 give zmin 8, so nodes 9 and up get the layer slowness. A name never created yields a null
   * grid, and the resulting exception goes to ExceptionMonitor.
   */
  public synchronized void applyUpholeVelocityLayer(String elevName, String velName)
  {
    try
    {
      float[][] z = m_interpolatedGridHash.get(elevName);
      float[][] v = m_interpolatedGridHash.get(velName);

      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          float[] slowness = m_slowness[ix][iy];
          
          float slow = 1000.0f/v[ix][iy];
          
          int zmin = (int)((z[ix][iy] - m_originZ)/m_binSizeVert);
          
          for (int iz = zmin + 1; iz < m_numZ; iz++)
          {
            // Negative indices occur when the elevation lies below the model origin; those are
            // skipped rather than written.
            if ((iz < 0) || (iz >= slowness.length)) continue;
            slowness[iz] = slow;
          }
        }
      }



    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }

  /**
   * Fills every node with one of the given velocities, stacked so that layers[0] lies on top. Each
   * band spans numZ/num nodes counted from the bottom, and any remainder nodes at the top join the
   * last band. Example: numZ 32 with three velocities gives 10 nodes per band; iz 0..9 take
   * layers[2], 10..19 take layers[1] and 20..31 take layers[0]. With more velocities than nodes,
   * nodesPerLayer is zero, the integer division throws and the catch reports it.
   */
  public synchronized void generateLayers(double... layers)
  {
    try
    {
      int num = layers.length;
      
      int nodesPerLayer = m_numZ/num;
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          for (int iz = 0;  iz < m_numZ; iz++)
          {
            int layer = iz/nodesPerLayer;
            layer = Math.min(layer, num - 1);
            // Reverses the band number so the first argument describes the top, because index 0 is
            // the deepest node.
            layer = num - 1 - layer;
            
            m_slowness[ix][iy][iz] = (float)(1000.0/layers[layer]);            
          }          
        }
      }
      

      
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  /**
   * Named 2D grids built by createInterpolatedGrid, sized numX by numY and read back by
   * applyUpholeVelocityLayer.
   */
  protected HashMap<String, float[][]> m_interpolatedGridHash = new HashMap<>();
  /**
   * Builds a numX by numY grid from scattered table rows in two passes and stores it under name,
   * replacing any older grid of that name. Every fifth node in X and Y gets a weighted mean over
   * all rows; the remaining nodes are averaged from those sampled nodes nearby. Because the old
   * entry is removed first, an exception later in the method leaves the name with no grid at all.
   */
  public synchronized void createInterpolatedGrid(String name, Table_Abstract table, String colX, String colY, String colV)
  {
    try
    {
      m_interpolatedGridHash.remove(name);
      
      int indexX = table.column_indexOfColumn(colX);
      int indexY = table.column_indexOfColumn(colY);
      int indexV = table.column_indexOfColumn(colV);
      
      int numRows = table.row_count();
      
      double[] x = new double[numRows];
      double[] y = new double[numRows];
      double[] v = new double[numRows];
      
      for (int r = 0; r < numRows; r++)
      {
        x[r] = table.getDouble(r, indexX);
        y[r] = table.getDouble(r, indexY);
        v[r] = table.getDouble(r, indexV);
      }
      
      float[][] array = new float[numX()][numY()];
      
      
      // Spacing of the sampled nodes; the second pass relies on every node whose indices are both
      // multiples of gap having been filled by the first pass.
      int gap = 5;
      
      // inverse-distance weighting from the table rows on every gap-th node
      for (int ix = 0; ix < m_numX; ix+=gap)
      {
        for (int iy = 0; iy < m_numY; iy+=gap)
        {
          // Only WorldX and WorldY are used here; setGridLocation writes them as shared fields.
          setGridLocation(ix, iy, 0);
          
          double s1 = 0.0;
          // The tiny start value keeps the division defined when the table has no rows, so an
          // empty table gives 0 at every node.
          double s2 = 1e-30;
          
          for (int r = 0; r < numRows; r++)
          {
            double dx = WorldX - x[r];
            double dy = WorldY - y[r];
            
            double dsq = dx*dx + dy*dy;
            // Weight falls off with squared world distance: 100 at a row's own position, 50 at
            // distance 10 and about 1 at distance 100, so every row contributes a little to every
            // sampled node.
            double w = 10000.0/(100 + dsq);
            
            s1 += v[r]*w;
            s2 += w;
          }
          
          double val = s1/s2;
          array[ix][iy] = (float)val;
        }
      }
      
      // fill the remaining nodes from the nearby gap nodes
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          boolean onGapX = ((ix % gap) == 0);
          boolean onGapY = ((iy % gap) == 0);
          
          // Nodes sampled in the first pass keep their value.
          boolean done = onGapX && onGapY;
          if (done) continue;
          
          // x1 is this node rounded down to a sampled index; the window reaches two samples below
          // and three above, clamped to the grid. Example: ix 7 gives x1 5 and a window from 0 to
          // 20 in steps of 5.
          int x1 = ix/gap;
          x1 = x1*gap;
          
          int minX = x1 - 2*gap;
          int maxX = x1 + 3*gap;
          
          minX = Math.max(minX, 0);
          maxX = Math.min(maxX, m_numX-1);
          
          int y1 = iy/gap;
          y1 = y1*gap;

          int minY = y1 - 2*gap;
          int maxY = y1 + 3*gap;

          minY = Math.max(minY, 0);
          maxY = Math.min(maxY, m_numY-1);
          
          double s1 = 0.0;
          double s2 = 1e-20;
          
          // The loop starts at a multiple of gap (or at 0 after clamping) and steps by gap, so
          // every visited node is one filled in the first pass.
          for (x1 = minX; x1 <= maxX; x1+=gap)
          {
            for (y1 = minY; y1 <= maxY; y1+=gap)
            {
              double dx = x1 - ix;
              double dy = y1 - iy;
              
              double dsq = dx*dx + dy*dy;
              
              // Distance here is in node indices, not world units: a sample 2 nodes away in X and
              // 0 in Y weighs 1/5, one 3 nodes away weighs 1/10.
              double w = 1.0/(1.0 + dsq);
              
              s1 += w*array[x1][y1];
              s2 += w;              
            }
          }
          
          double val = s1/s2;
          array[ix][iy] = (float)val;
          
        }
      }

      
      m_interpolatedGridHash.put(name, array);
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  
  /**
   * Running misfit totals for one shot or receiver, looked up by ID in SourceHash or ReceiverHash
   * and stored on disk as one int followed by four doubles.
   */
  public static class Element
  {
    public int ID;
    /**
     * Starts at 0.00001 rather than zero; addError adds one per call.
     */
    public double Count = 0.00001;
    
    public double Error = 0.0;
    public double Residual = 0.0;
    
    public double ComputedResidual = 0.0;
    
    public Element(int id)
    {
      ID = id;
    }
    /**
     * Reads fields in the order save writes them; for any version other than 1000 nothing is read
     * and the fields keep their defaults, with ID 0.
     */
    public Element(RandomAccessFile raf, int version)
    {
      try
      {
        if (version == 1000)
        {
          ID = raf.readInt();
          Count = raf.readDouble();
          Error = raf.readDouble();
          Residual = raf.readDouble();
          ComputedResidual = raf.readDouble();
        }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);

      }
    }

    public void save(RandomAccessFile raf, int version)
    {
      try
      {
        if (version == 1000)
        {
          raf.writeInt(ID);
          raf.writeDouble(Count);
          raf.writeDouble(Error);
          raf.writeDouble(Residual);
          raf.writeDouble(ComputedResidual);
        }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);

      }
    }


    /**
     * Error sums absolute misfits while Residual sums signed ones, so opposite errors cancel in
     * Residual but not in Error. Example: calls with +3 and -2 leave Error 5 and Residual 1.
     */
    public void addError(float error)
    {
      Count++;
      Error += Math.abs(error);
      Residual += error;
    }
    
  }

  /**
   * Returns the element for a shot ID, creating and storing a fresh one on first request so
   * callers can accumulate into it directly; null comes back only when the map throws.
   */
  public Element getShotElement(int id)
  {
    try
    {
      if (!SourceHash.containsKey(id))
      {
        SourceHash.put(new Element(id), id);
      }
      
      return SourceHash.get(id);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    return null;
  }
  /**
   * Receiver counterpart of getShotElement, using ReceiverHash.
   */
  public Element getReceiverElement(int id)
  {
    try
    {
      if (!ReceiverHash.containsKey(id))
      {
        ReceiverHash.put(new Element(id), id);
      }
      
      return ReceiverHash.get(id);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
    return null;
  }

  /**
   * Filled by readElement from the model directory and written back by saveElement.
   */
  public HashMap_Integers<Element> SourceHash = new HashMap_Integers<>();
  public HashMap_Integers<Element> ReceiverHash = new HashMap_Integers<>();
  /**
   * Set by read or save to files inside the model directory; saveSourceHash, saveReceiverHash and
   * the residual methods need one of those calls first, otherwise the file name is null and
   * opening it throws into ExceptionMonitor.
   */
  protected String m_srcFileName;
  protected String m_recFileName;

  public void saveReceiverHash()
  {
    try
    {
      saveElement(ReceiverHash, m_recFileName);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  public void saveSourceHash()
  {
    try
    {
      saveElement(SourceHash, m_srcFileName);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  /**
   * Copies each element's ComputedResidual back into Residual for shots and receivers, then saves
   * both element files and republishes the residual columns to the geometry database.
   */
  public synchronized void restoreComputedResiduals()
  {
    try
    {
      for (Element e : SourceHash.getValues()) e.Residual = e.ComputedResidual;
      for (Element e : ReceiverHash.getValues()) e.Residual = e.ComputedResidual;
      
      saveElement(SourceHash, m_srcFileName);
      saveElement(ReceiverHash, m_recFileName);
      
      writeResidualsToDatabase();
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  /**
   * Shifts every shot and receiver residual by one shared mean so their combined average becomes
   * zero. Example: shot residuals 2 and 4 and a receiver residual 6 average 4 and become -2, 0 and
   * 2. With no elements the mean is 0 and nothing changes. Results are saved and written to the
   * database as in restoreComputedResiduals.
   */
  public synchronized void convertResidualsToZeroMean()
  {
    try
    {
      double s1 = 0.0;
      double s2 = 1e-20;
      
      for (Element e : SourceHash.getValues())
      {
        double w = 1.0;
        s1 += w*e.Residual;
        s2 += w;
      }
      
      for (Element e : ReceiverHash.getValues())
      {
        double w = 1.0;
        s1 += w*e.Residual;
        s2 += w;
      }
      
      double avg = s1/s2;
      
      for (Element e : SourceHash.getValues())
        e.Residual -= avg;


      for (Element e : ReceiverHash.getValues())
        e.Residual -= avg;
      
      saveElement(SourceHash, m_srcFileName);
      saveElement(ReceiverHash, m_recFileName);
      
      writeResidualsToDatabase();
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  
  
  /**
   * Geometry: the origin is the world position of node (0,0,0), horizontal bins are square, and
   * inlineAngle is in radians since it goes straight into Math.cos and Math.sin.
   */
  protected double m_originX = 0.0;
  protected double m_originY = 0.0;
  protected double m_originZ = 0.0;
  protected double m_binSizeHorz = 25.0;
  protected double m_binSizeVert = 25.0;
  protected double m_inlineAngle = 0.0;
  
  public double   originZ() { return m_originZ; }
  public double   originX() { return m_originX; }
  public double   originY() { return m_originY; }
  public double   binSizeHorz() { return m_binSizeHorz; }
  public double   binSizeVert() { return m_binSizeVert; }
  public double   inlineAngle() { return m_inlineAngle; }
   
  /**
   * Node counts per axis; elevation of Z index iz is originZ + iz*binSizeVert, so index 0 is the
   * deepest layer.
   */
  protected int m_numX = 0;
  protected int m_numY = 0;
  protected int m_numZ = 0;
  

  public int numX() { return m_numX; }
  public int numY() { return m_numY; }
  public int numZ() { return m_numZ; }
    
  /**
   * Cached by computeInternals from the angle and bin sizes; they must be refreshed whenever those
   * change, or location conversions use stale values.
   */
  protected double m_cosineInlineAngle = 0.0;
  protected double m_sineInlineAngle = 0.0;
  protected double m_inverseBinSizeHorz = 1.0;
  protected double m_inverseBinSizeVert = 1.0;
  
  
  /**
   * Set false by readAnisotropy before it loads; populateProfile_Anisotropy throws while it is
   * false, and saveAnisotropy deletes the anisotropy file when it is false.
   */
  protected boolean m_anisotropyValid = false;
  
  public boolean anisotropyValid() { return m_anisotropyValid; }
  
  /**
   * The anisotropy arrays use their own horizontal dimensions, stored in the anisotropy file
   * together with this chunk size, but share numZ with the main grid.
   */
  protected int m_anisotropyChunkSize = 3;
  
  protected int m_anisotropyNumX;
  protected int m_anisotropyNumY;
  
  protected float[][][] m_anisFraction;
  protected float[][][] m_anisFastAzimuth;

  
  protected String m_anisotropyFileName;
  

  /**
   * Marine mode: the surface is taken as elevation 0, m_waterBottomElevation holds the water depth
   * per column, and prepWaterVelocity gives water slowness to nodes above the negated depth.
   */
  protected boolean m_forceMarineSurvey;
  protected double m_waterVelocity;  
  protected float[][] m_waterBottomElevation;

  public boolean forceMarineSurvey()
  {
    return m_forceMarineSurvey;
  }
  public double waterVelocity()
  {
    return m_waterVelocity;
  }
  
  public float[][] waterBottomElevation()
  {
     return m_waterBottomElevation;
  }

  
  
  protected String   m_name = "";
  protected String   m_gridFileName;
  protected String   m_surfaceFileName;
  protected String   m_waterBottomFileName;

  
  /**
   * File names inside one model's directory below the project's eikonal 3D path.
   */
  public static final String ModelFileName        = "Model.slowness";
  public static final String SurfaceFileName      = "Model.surface";
  public static final String WaterBottomFileName  = "WaterBottom.surface";

  public static final String ReceiverFileName     = "Model.receivers";
  public static final String ShotFileName         = "Model.shots";
  
  public static final String AnisotropyFileName   = "Model.anisotropy";

  
  /**
   * Per-node arrays indexed [x][y][z]. Slowness holds 1000/velocity; weight, error and count are
   * accumulators that the update methods add to between prepUpdate and finishUpdate, and that
   * several smoothing methods overwrite as scratch.
   */
  protected float[][][] m_slowness;
  protected float[][][] m_weight;
  protected float[][][] m_error;
  protected float[][][] m_count;
  
  
  /**
   * Scratch planes for smoothPlane, allocated by checkMem.
   */
  protected float[][] m_tempPlane1;
  protected float[][] m_tempPlane2;
  protected float[][] m_tempPlane3;


  /**
   * Surface elevation per column and the same surface as a fractional Z index, (elevation -
   * originZ)/binSizeVert; nodes whose Z index exceeds the latter count as in air.
   */
  protected float[][] m_surfaceElevation;
  protected float[][] m_surfaceGridZ;

  
  /**
   * Coarse copies built by prepCoarse, one cell per block of columns at every Z; a cell is in air
   * when no node of its block lies at or below the surface.
   */
  protected float[][][] m_slownessCoarse;
  protected float[][][] m_countCoarse;
  protected float[][][] m_temp1Coarse;
  protected float[][][] m_temp2Coarse;
  protected boolean[][][] m_inAirCoarse;
  
  protected float[][] m_tempCoarse1;
  protected float[][] m_tempCoarse2;

  
  protected int m_numCoarseX;
  protected int m_numCoarseY;

  
  protected String m_historyFileName;
  protected History m_history;
  

  // Results of the last setWorldLocation / setGridLocation call
  public double WorldX;
  public double WorldY;
  public double WorldZ;
  
  /**
   * Grid-frame coordinates of the last location: offset from the origin rotated by inlineAngle, in
   * world units; dividing by the bin size gives FloatIndex.
   */
  public double GridX;
  public double GridY;
  public double GridZ;
  
  
  public double FloatIndexX;
  public double FloatIndexY;
  public double FloatIndexZ;
  
  /**
   * Lower corner indices and linear interpolation weights; on each axis the lower and upper
   * weights sum to 1.
   */
  public int LowerIndexX;
  public int LowerIndexY;
  public int LowerIndexZ;
  
  public float LowerWeightX;
  public float LowerWeightY;
  public float LowerWeightZ;
  
  public float UpperWeightX;
  public float UpperWeightY;
  public float UpperWeightZ;
  
  /**
   * Validity flags: a lower index is valid when not negative, an upper one when below the axis
   * count; the 3D setWorldLocation always sets both Z flags true.
   */
  public boolean LowerIndexValidX;
  public boolean LowerIndexValidY;
  public boolean LowerIndexValidZ;
  
  public boolean UpperIndexValidX;
  public boolean UpperIndexValidY;
  public boolean UpperIndexValidZ;
  
  /**
   * Bilinear values at the last location, filled only when interpolateGrids is true.
   */
  public float InterpolatedGridZ;
  public float InterpolatedElevation;
  public float InterpolatedWaterBottom;

  public String name() { return m_name; }
  public float[][][] slowness() { return m_slowness; }
  public float[][][] weight() { return m_weight; }
  public float[][][] error() { return m_error; }
  public float[][][] count() { return m_count; }
  public float[][] surfaceElevation() { return m_surfaceElevation; }
  public float[][] surfaceGridZ() { return m_surfaceGridZ; }
  

  /**
   * Vertical columns interpolated at the last setWorldLocation with interpolateGrids; checkMem
   * replaces them with numZ-length arrays.
   */
  public float[] InterpolatedSlowness = new float[20];
  public float[] InterpolatedWeight   = new float[20];
  public float[] InterpolatedCount    = new float[20];
  

  /**
   * Linear blend in Z of InterpolatedSlowness at the last 3D location.
   */
  public double SlownessAtWorld;
  
  /**
   * True when any of the four horizontal corners lies outside the grid; EdgeIndexX and EdgeIndexY
   * then hold the lower indices clamped into the grid.
   */
  public boolean OnEdge = false;
  public int EdgeIndexX;
  public int EdgeIndexY;
  public int UpperIndexX;
  public int UpperIndexY;
  public int UpperIndexZ = 0;
  
  /**
   * Number of equally spaced samples along a straight ray from fireStraightLine; the per-sample
   * arrays below record each sample's corners, weights, validity, slowness and cumulative time.
   */
  public static final int NumStraightLine = 20;
  public int[] StraightLineLowerIndexX = new int[NumStraightLine];
  public int[] StraightLineLowerIndexY = new int[NumStraightLine];
  public int[] StraightLineLowerIndexZ = new int[NumStraightLine];

  public int[] StraightLineUpperIndexX = new int[NumStraightLine];
  public int[] StraightLineUpperIndexY = new int[NumStraightLine];
  public int[] StraightLineUpperIndexZ = new int[NumStraightLine];
  
  public float[] StraightLineLowerWeightX = new float[NumStraightLine];
  public float[] StraightLineLowerWeightY = new float[NumStraightLine];
  public float[] StraightLineLowerWeightZ = new float[NumStraightLine];

  public float[] StraightLineUpperWeightX = new float[NumStraightLine];
  public float[] StraightLineUpperWeightY = new float[NumStraightLine];
  public float[] StraightLineUpperWeightZ = new float[NumStraightLine];
  
  public float[] StraightLineSlowness = new float[NumStraightLine];
  public float[] StraightLineTime     = new float[NumStraightLine];
  
  public double StraightLineTotalTime;

  public boolean[] StraightLineLowerIndexValidX = new boolean[NumStraightLine];
  public boolean[] StraightLineLowerIndexValidY = new boolean[NumStraightLine];
  public boolean[] StraightLineLowerIndexValidZ = new boolean[NumStraightLine];

  public boolean[] StraightLineUpperIndexValidX = new boolean[NumStraightLine];
  public boolean[] StraightLineUpperIndexValidY = new boolean[NumStraightLine];
  public boolean[] StraightLineUpperIndexValidZ = new boolean[NumStraightLine];
  
  
  /**
   * Samples slowness at 20 points from source to receiver and stores per-point corner data for
   * updateStatisticsFromStraightLine. Each point is located with edge fixing and interpolation on,
   * so points outside the grid use the nearest edge column. Times are a trapezoid sum of slowness
   * times segment length. Example: a 950-unit path gives 50-unit segments; at slowness 0.5 each
   * segment adds 25 and StraightLineTotalTime ends at 475.
   */
  public synchronized void fireStraightLine(double sx, double sy, double sz, double rx, double ry, double rz) throws Exception
  {
    try
    {      
      // The divisor 19 is NumStraightLine - 1, placing the first point at the source and the last
      // at the receiver; it has to change together with NumStraightLine.
      double dx = (rx - sx)/19;
      double dy = (ry - sy)/19;
      double dz = (rz - sz)/19;
      
      // The tiny term keeps the segment length positive when source and receiver coincide.
      double delta = Math.sqrt(1e-20 + dx*dx + dy*dy + dz*dz);
      
      for (int n = 0; n < NumStraightLine; n++)
      {
        double x = sx + dx*n;
        double y = sy + dy*n;
        double z = sz + dz*n;
        
        setWorldLocation(x, y, z, true, true);
                      
        StraightLineLowerIndexX[n] = LowerIndexX;
        StraightLineLowerIndexY[n] = LowerIndexY;
        StraightLineLowerIndexZ[n] = LowerIndexZ;

        StraightLineUpperIndexX[n] = UpperIndexX;
        StraightLineUpperIndexY[n] = UpperIndexY;
        StraightLineUpperIndexZ[n] = UpperIndexZ;

        StraightLineLowerWeightX[n] = LowerWeightX;
        StraightLineLowerWeightY[n] = LowerWeightY;
        StraightLineLowerWeightZ[n] = LowerWeightZ;

        StraightLineUpperWeightX[n] = UpperWeightX;
        StraightLineUpperWeightY[n] = UpperWeightY;
        StraightLineUpperWeightZ[n] = UpperWeightZ;
 
        
        StraightLineLowerIndexValidX[n] = LowerIndexValidX;
        StraightLineLowerIndexValidY[n] = LowerIndexValidY;
        StraightLineLowerIndexValidZ[n] = LowerIndexValidZ;
        
        StraightLineUpperIndexValidX[n] = UpperIndexValidX;
        StraightLineUpperIndexValidY[n] = UpperIndexValidY;
        StraightLineUpperIndexValidZ[n] = UpperIndexValidZ;
        
        StraightLineSlowness[n] = (float)SlownessAtWorld;
      }
      
      StraightLineTime[0] = 0.0f;
      
      for (int n = 1; n < NumStraightLine; n++)
      {
        double avg = 0.5f*(StraightLineSlowness[n-1] + StraightLineSlowness[n]);
        StraightLineTime[n] = StraightLineTime[n-1] + (float)(avg*delta);
      }
      
      StraightLineTotalTime = StraightLineTime[NumStraightLine-1];

    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  /**
   * Loads a saved model by name; read reports its own failures instead of throwing, so a missing
   * or damaged model can leave the object with zero sizes.
   */
  public TomoEikonal3D(String name) throws Exception
  {
    try
    {
      read(name);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  
  /**
   * Creates a model with the parent's geometry and copies of its surface, grid-Z and water-bottom
   * arrays, but with newly allocated slowness and accumulators; copySlownessFromParent fills
   * slowness. History, anisotropy and element maps are not taken from the parent.
   */
  public TomoEikonal3D(TomoEikonal3D parentModel) throws Exception
  {
    try
    {
      m_binSizeHorz = parentModel.binSizeHorz();
      m_binSizeVert = parentModel.binSizeVert();
      m_inlineAngle = parentModel.inlineAngle();
      
      // computeInternals clamps bin sizes and caches trigonometry before checkMem sizes the
      // arrays.
      computeInternals();
      
      m_originX = parentModel.originX();
      m_originY = parentModel.originY();
      m_originZ = parentModel.originZ();
      
      
      m_numX = parentModel.numX();
      m_numY = parentModel.numY();
      m_numZ = parentModel.numZ();
      
      m_forceMarineSurvey = parentModel.forceMarineSurvey(); 
      m_waterVelocity = parentModel.waterVelocity();
           
      checkMem();
      
      float[][] parentElevation = parentModel.surfaceElevation();
      float[][] parentGridZ = parentModel.surfaceGridZ();
      float[][] parentWaterBottom = parentModel.waterBottomElevation();
      
      for (int x = 0; x < m_numX; x++)
      {        
        for (int y = 0; y < m_numY; y++)
        {          
          m_surfaceElevation[x][y] = parentElevation[x][y];
          m_surfaceGridZ[x][y] = parentGridZ[x][y];
          m_waterBottomElevation[x][y] = parentWaterBottom[x][y];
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
   * Copies slowness node by node; the parent needs at least this model's size on every axis, which
   * holds for models made by the copy constructor.
   */
  public synchronized void copySlownessFromParent(TomoEikonal3D parentModel) throws Exception
  {
    try
    {
      float[][][] slowness = parentModel.slowness();
      
      for (int x = 0; x < m_numX; x++)
      {        
        for (int y = 0; y < m_numY; y++)
        {          
          for (int z = 0; z < m_numZ; z++)
          {            
            m_slowness[x][y][z] = slowness[x][y][z];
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
   * Adds this model's weight, error and count accumulators into the parent's arrays, so statistics
   * gathered on a copy can be merged into the parent before its finishUpdate.
   */
  public synchronized void updateParentWeightAndError(TomoEikonal3D parentModel) throws Exception
  {
    try
    {
      float[][][] weight = parentModel.weight();
      float[][][] error = parentModel.error();
      float[][][] count = parentModel.count();
      
      for (int x = 0; x < m_numX; x++)
      {        
        for (int y = 0; y < m_numY; y++)
        {          
          for (int z = 0; z < m_numZ; z++)
          {            
            weight[x][y][z] += m_weight[x][y][z];
            error[x][y][z] += m_error[x][y][z];
            count[x][y][z] += m_count[x][y][z];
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
   * Sizes a model around every live receiver and shot in the project tables in two passes. The
   * first pass finds the lowest rotated X and Y, with one bin of margin, and the lowest station
   * elevation, which set the origin; the second pass, with that origin in place, finds the index
   * extent. With allocateMemory the arrays are created and a starting model built: surface, water
   * bottom in marine mode, a velocity gradient and residual columns in the database. A station
   * landing at a negative index throws.
   */
  public TomoEikonal3D(double inlineAngle, double maxDepth, double binSizeHorz, double binSizeVert, boolean allocateMemory, boolean forceMarineSurvey, double waterVelocity) throws Exception
  {
    try
    {
      m_forceMarineSurvey = forceMarineSurvey; 
      m_waterVelocity = waterVelocity;

      m_binSizeHorz = binSizeHorz;
      m_binSizeVert = binSizeVert;
      m_inlineAngle = inlineAngle;
      
      computeInternals();
      
      double minGridX =  Double.MAX_VALUE;
      double minGridY =  Double.MAX_VALUE;
      double minWorldZ =  Double.MAX_VALUE;
      double maxWaterDepth = Double.MIN_VALUE;
      
      for (int loop = 0; loop <= 1; loop++)
      {
        Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        
        if (loop == 1)
          table = RefractionStaticsProject.singleton().shotTable();
        
        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int indexZ = table.column_indexOfColumn("Elevation");
        int indexDead  = table.column_indexOfColumn("Killed");
        
        int indexWaterDepth = -9999;
        if (m_forceMarineSurvey)
          indexWaterDepth = table.column_indexOfColumn("WaterDepth");;
        
        
        for (int n = 0; n < table.row_count(); n++)
        {
          if (table.getBool(n, indexDead)) continue;
          
          double x = table.getDouble(n, indexX);
          double y = table.getDouble(n, indexY);
          double z = table.getDouble(n, indexZ);
          
          double waterDepth = 0.0;
          
          if (m_forceMarineSurvey)
          {
            // Marine stations are treated as sitting at elevation 0 while the deepest water depth
            // is tracked; land elevations are lowered by 10 before taking the minimum.
            z = 0.0;
            waterDepth = table.getDouble(n, indexWaterDepth);
            maxWaterDepth = Math.max(maxWaterDepth, waterDepth);
          }
          else
          {
            z -= 10.0;
          }

          // The origin is still 0,0 here, so GridX and GridY are the station's coordinates rotated
          // into the grid frame.
          setWorldLocation(x, y, z, false, false);
          
          
          minGridX = Math.min(minGridX, GridX - m_binSizeHorz);
          minGridY = Math.min(minGridY, GridY - m_binSizeHorz);
          minWorldZ = Math.min(minWorldZ, z);
          
        }
      }
      
      // Rotates the grid-frame minimum back to world coordinates with the same transform
      // setGridLocation applies, so node (0,0) sits one bin beyond the lowest station in each grid
      // direction.
      m_originX =    m_cosineInlineAngle*minGridX - m_sineInlineAngle*minGridY;
      m_originY =    m_cosineInlineAngle*minGridY + m_sineInlineAngle*minGridX;
      
      
      int numMarinesNodes = 0;
      if (m_forceMarineSurvey)
      {
        // Marine: the origin goes below the deepest water plus maxDepth, then is snapped so a
        // whole number of bins reaches exactly elevation 0 at the top node. Example: water 40,
        // maxDepth 300, bin 25: -340 gives 13 + 1 = 14 nodes and originZ -325.
        m_originZ = -maxWaterDepth - maxDepth;
        numMarinesNodes = (int)(Math.abs(m_originZ)/binSizeVert) + 1;
        
        m_originZ = 0.0 - binSizeVert*(numMarinesNodes-1);
      }
      else
      {
        // Land: the origin goes maxDepth below the lowest adjusted elevation, is truncated toward
        // zero to a bin multiple and lowered two more bins. Example: lowest 90, maxDepth 500, bin
        // 25: -410 gives -16, then -18, so originZ is -450.
        m_originZ =    minWorldZ - maxDepth;
        
        int tempZ = ((int)(m_originZ/binSizeVert)) - 2;
        m_originZ = tempZ*binSizeVert;
      }
      
      int minIndexX = Integer.MAX_VALUE;
      int minIndexY = Integer.MAX_VALUE;
      
      int maxIndexX = Integer.MIN_VALUE;
      int maxIndexY = Integer.MIN_VALUE;
      int maxIndexZ = Integer.MIN_VALUE;
      
      for (int loop = 0; loop <= 1; loop++)
      {
        Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        
        if (loop == 1)
          table = RefractionStaticsProject.singleton().shotTable();
        
        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int indexZ = table.column_indexOfColumn("Elevation");
        int indexDead  = table.column_indexOfColumn("Killed");
     
        int indexWaterDepth = -9999;
        if (m_forceMarineSurvey)
          indexWaterDepth = table.column_indexOfColumn("WaterDepth");;
        
        
        for (int n = 0; n < table.row_count(); n++)
        {
          if (table.getBool(n, indexDead)) continue;
          
          double x = table.getDouble(n, indexX);
          double y = table.getDouble(n, indexY);
          double z = table.getDouble(n, indexZ);
          
          // 2D location only; the Z extent comes from the station elevation directly.
          setWorldLocation(x, y, false, false);

          
          if (!LowerIndexValidX) throw new Exception("LowerIndexValidX == false");
          if (!LowerIndexValidY) throw new Exception("LowerIndexValidY == false");
          
          minIndexX = Math.min(minIndexX,    LowerIndexX);
          minIndexY = Math.min(minIndexY,    LowerIndexY);
                    
          // The extent reaches two nodes past each station's lower index in X and one in Y, so
          // interpolation at a station has an upper corner inside the grid.
          maxIndexX = Math.max(maxIndexX,    LowerIndexX+2);
          maxIndexY = Math.max(maxIndexY,    LowerIndexY+1);
          
          // The top Z index is one above the node holding the highest station. Example: elevation
          // 100 with originZ -450 and bin 25 gives node 22, so numZ becomes 24.
          int nodeZ = (int)((z - m_originZ)/m_binSizeVert);
          maxIndexZ = Math.max(maxIndexZ,    nodeZ + 1);
        }
      }
      
      
      
      m_numX = 1 + maxIndexX - minIndexX;
      m_numY = 1 + maxIndexY - minIndexY;
      m_numZ = 1 + maxIndexZ;
      
      // Marine models keep the node count from the snapped origin so the top node stays at
      // elevation 0.
      if (m_forceMarineSurvey)
        m_numZ = numMarinesNodes;
      
      if (allocateMemory)
      {        
        checkMem();
        initializeSurface();
        
        if (m_forceMarineSurvey)
          initializeWaterBottom();
        
        // The starting model asks for 3000 at the surface and 9000 at the bottom;
        // setVelocityGradient may raise both.
        setVelocityGradient(3000, 9000);
        writeResidualsToDatabase();
      }
      
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public synchronized History getHistory()
  {
    return m_history;
  }
  
  /**
   * Marine only: every node whose elevation lies above the negated water depth of its column gets
   * water slowness. Example: depth 40, bin 25 and originZ -325: nodes at -25 and 0 become water,
   * the node at -50 keeps its value.
   */
  public synchronized void prepWaterVelocity() throws Exception
  {
    try
    {
      if (!forceMarineSurvey()) return;
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          
          float depth = m_waterBottomElevation[ix][iy];
          
          for (int iz = 0; iz < m_numZ; iz++)
          {
            double z = m_originZ + iz*m_binSizeVert;
            
            if (z > -depth)
            {
              m_slowness[ix][iy][iz] = 1000.0f/(float)m_waterVelocity;
            }
          }

          
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Samples the project's interpolated WaterDepth grid at each node's world position, taking the
   * nearest value, and stores it per column.
   */
  public synchronized void initializeWaterBottom() throws Exception
  {
    try
    {
      
      Grid3D grid = Tools_RefractionStaticsProject.getInterpolatedGrid(m_binSizeHorz, m_binSizeHorz, "WaterDepth", true);      
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          setGridLocation(ix, iy, 0);
          
          float z = grid.getNearestValue(WorldX, WorldY, true);
          m_waterBottomElevation[ix][iy] = z;          
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Sets each column's surface elevation from the project's interpolated Elevation grid, or 0 in
   * marine mode, and its fractional Z index. Example: elevation 100, originZ -450 and bin 25 give
   * surfaceGridZ 22.0.
   */
  public synchronized void initializeSurface() throws Exception
  {
    try
    {
      Grid3D surfGrid = Tools_RefractionStaticsProject.getInterpolatedGrid(m_binSizeHorz, m_binSizeHorz, "Elevation", true);      
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          setGridLocation(ix, iy, 0);
          
          float z = surfGrid.getNearestValue(WorldX, WorldY, true);
          
          if (m_forceMarineSurvey)
            z = 0;
          
          float gridz = (z - (float)m_originZ)*(float)m_inverseBinSizeVert; 
          
          m_surfaceElevation[ix][iy] = z;
          m_surfaceGridZ[ix][iy] = gridz;
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  


  /**
   * The profile is sized to this model's vertical axis so its columns match the interpolated
   * arrays.
   */
  public synchronized TomoEikonal3DProfile_Anisotropy createNewProfile_Anisotropy() throws Exception
  {
    try
    {
      return new  TomoEikonal3DProfile_Anisotropy(m_binSizeVert, m_originZ, m_numZ);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Like populateProfile, but requires loaded anisotropy and copies only weights, surface values
   * and corner data for each sample.
   */
  public synchronized boolean populateProfile_Anisotropy(TomoEikonal3DProfile_Anisotropy profile, double x1, double y1, double x2, double y2) throws Exception
  {
    try
    {
      if (!anisotropyValid())
        throw new Exception("Anisotropy not valid");
      
      profile.setEndpoints(x1, y1, x2, y2);

      // setEndpoints decides the sample positions; with fewer than two valid samples the method
      // returns false and leaves the profile unfilled.
      if (profile.MaxValidX < 1) return false;
      
      
      double worldangle = Math.atan2(y2-y1, x2-x1);
      
      for (int n = 0; n <= profile.MaxValidX; n++)
      {
        setWorldLocation(profile.WorldX[n], profile.WorldY[n], true, true);
        
        
        profile.GridZ[n] = InterpolatedGridZ;
        profile.Elevation[n] = InterpolatedElevation;
        
        
        for (int iz = 0; iz < m_numZ; iz++)
        {
          profile.Weight[n][iz] = InterpolatedWeight[iz];
        }

        
        
        profile.LowerIndexValidX[n] = LowerIndexValidX;
        profile.LowerIndexValidY[n] = LowerIndexValidY;
        
        profile.UpperIndexValidX[n] = UpperIndexValidX;
        profile.UpperIndexValidY[n] = UpperIndexValidY;
        
        profile.LowerWeightX[n] = LowerWeightX;
        profile.LowerWeightY[n] = LowerWeightY;
        
        profile.UpperWeightX[n] = UpperWeightX;
        profile.UpperWeightY[n] = UpperWeightY;

        profile.LowerIndexX[n] = LowerIndexX;
        profile.LowerIndexY[n] = LowerIndexY;
        
        profile.UpperIndexX[n] = UpperIndexX;
        profile.UpperIndexY[n] = UpperIndexY;
        
        
      }
      
      return true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  
  
  public synchronized TomoEikonal3DProfile createNewProfile() throws Exception
  {
    try
    {
      return new  TomoEikonal3DProfile(m_binSizeVert, m_originZ, m_numZ);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Fills a vertical section between two world points: for each sample set by the profile, the
   * interpolated slowness, weight and count columns are copied with surface values and corner
   * indices and weights. Those corner data let updateStatisticsFromProfile later spread a pick's
   * misfit from a ray path on the profile back onto grid nodes.
   */
  public synchronized boolean populateProfile(TomoEikonal3DProfile profile, double x1, double y1, double x2, double y2) throws Exception
  {
    try
    {
     
      profile.setEndpoints(x1, y1, x2, y2);
      
      if (profile.MaxValidX < 1) return false;
      
      
      profile.ForceMarineSurvey = forceMarineSurvey();
      
      for (int n = 0; n <= profile.MaxValidX; n++)
      {
        // Edge fixing is on, so samples beyond the grid copy the nearest edge column instead of
        // throwing.
        setWorldLocation(profile.WorldX[n], profile.WorldY[n], true, true);
        
        // Negated to turn the interpolated water depth into an elevation.
        profile.WaterBottomZ[n] = -InterpolatedWaterBottom;
        profile.GridZ[n] = InterpolatedGridZ;
        profile.Elevation[n] = InterpolatedElevation;
        
        
        for (int iz = 0; iz < m_numZ; iz++)
        {
          profile.Slowness[n][iz] = InterpolatedSlowness[iz];
          profile.Weight[n][iz] = InterpolatedWeight[iz];
          profile.Count[n][iz] = InterpolatedCount[iz];
        }

        
        
        profile.LowerIndexValidX[n] = LowerIndexValidX;
        profile.LowerIndexValidY[n] = LowerIndexValidY;
        
        profile.UpperIndexValidX[n] = UpperIndexValidX;
        profile.UpperIndexValidY[n] = UpperIndexValidY;
        
        profile.LowerWeightX[n] = LowerWeightX;
        profile.LowerWeightY[n] = LowerWeightY;
        
        profile.UpperWeightX[n] = UpperWeightX;
        profile.UpperWeightY[n] = UpperWeightY;

        profile.LowerIndexX[n] = LowerIndexX;
        profile.LowerIndexY[n] = LowerIndexY;
        
        profile.UpperIndexX[n] = UpperIndexX;
        profile.UpperIndexY[n] = UpperIndexY;
        
        
      }
      
      return true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  /**
   * Debug switches; PrintBottomLayer prints the deepest coarse layer of the first 4 by 4 cells at
   * three stages of prepCoarse.
   */
  public boolean PrintCoarseCorner = false;
  public boolean PrintBottomLayer = false;
  protected Range_Double m_range = new Range_Double();
  
  protected float m_averageCoarseWeight;
  protected float m_averageWeight;

  protected float m_averageCoarseCount;
  protected float m_averageCount;


  /**
   * Created lazily by finishUpdate and reused across iterations until freeInterpolator clears it.
   */
  protected TomoEikonal3D_Interpolator m_interpolator;
  
  /**
   * Builds a coarse, gap-free version of the model in stages: block averages per layer weighted by
   * hit count; repeated filling of poorly hit cells from widening neighbourhoods; downward
   * extension below the lowest well-hit layer; a count-weighted smoothing; and the average count
   * that smooth_Weight uses for scaling. The block size is radiusX with a floor of 4, matching the
   * coarse arrays that checkMem sizes at 1 + numX/4. Value ranges after each stage are printed to
   * standard output.
   */
  public void prepCoarse(int radiusX, int radiusZ, boolean useweight, boolean usedistance)
  {
    try
    {      

      m_coarseRadius = Math.max(4, radiusX);
      
      // Cell counts round up so a partial block at the far edge still gets a cell. Example: numX
      // 50 with radius 4 gives 13 cells, the last covering columns 48 and 49.
      m_numValidCoarseX = m_numX/m_coarseRadius;
      if (m_numX%m_coarseRadius != 0) m_numValidCoarseX++;
      
      m_numValidCoarseY = m_numY/m_coarseRadius;
      if (m_numY%m_coarseRadius != 0) m_numValidCoarseY++;
      
      int numFunky = 0;
      m_range.clearRange();
      
      double maxCount = 0.0;
      
      for (int cx  = 0; cx < m_numValidCoarseX; cx++)
      {
        for (int cy = 0; cy < m_numValidCoarseY; cy++)
        {
          for (int cz = 0; cz < m_numZ; cz++)
          {
            double sumCount = 1e-20;
            double sumSlowness = 0.0;
            
            int numNotInAir = 0;
            
            if ((cx == m_numValidCoarseX-1) && (cy == m_numValidCoarseY/2))
            {
              numNotInAir = 0;
            }
            
            
            m_slownessCoarse[cx][cy][cz] = 0.0f;
            m_countCoarse[cx][cy][cz] = 1e-20f;
            
            int minx = cx*m_coarseRadius;
            int maxx = Math.min(minx + m_coarseRadius - 1, m_numX-1);
            
            int miny = cy*m_coarseRadius;
            int maxy = Math.min(miny + m_coarseRadius - 1, m_numY-1);
            
            // The Z window is the cell's own layer only, so the distance factor below is always 1.
            int minz = Math.max(cz - 0, 0);
            int maxz = Math.min(cz + 0, m_numZ-1);
            
            for (int x = minx; x <= maxx; x++)
            {
              
              for (int y = miny; y <= maxy; y++)
              {
                for (int z = minz; z <= maxz; z++)
                {
                  // Nodes above the column's surface index are in air and skipped.
                  if (z > m_surfaceGridZ[x][y]) continue;
                  
                  numNotInAir++;
                        
                  double count = m_count[x][y][z];
                  
                  count = count*0.5/(0.5f + Math.abs(z - cz));
                  
                  double slowness = m_slowness[x][y][z];
                  sumSlowness += slowness*count;
                  sumCount += count;
                }
              }
            }
            
            // A cell with no node at or below the surface is marked in air; later stages skip such
            // cells.
            m_inAirCoarse[cx][cy][cz] = (numNotInAir == 0);
            
            m_slownessCoarse[cx][cy][cz] = (float)(sumSlowness/sumCount);
            m_countCoarse[cx][cy][cz] = (float)(sumCount);
            
            
            // Only cells whose summed count exceeds 0.5 enter the printed velocity range.
            if (sumCount > 0.5)
              m_range.expandRange(1000.0f/m_slownessCoarse[cx][cy][cz]);

            if (Float.isNaN(m_slownessCoarse[cx][cy][cz]) || Float.isInfinite(m_slownessCoarse[cx][cy][cz]))
              numFunky++;

            
            maxCount = Math.max(maxCount, sumCount);
            
          }
        }
      }      
      
      
      m_range.print("After initial coarse computation");
      
      m_range.clearRange();
      
 
      
      if (PrintBottomLayer)
      {
        System.out.println("===========================================================");
        System.out.println("================    initial           =====================");
   
        for (int cx = 0; cx < 4; cx++)
        {
          for (int cy = 0; cy < 4; cy++)
          {
            
            String s = String.format("%d  %d   %f   %f", cx, cy, 1.0f/m_slownessCoarse[cx][cy][0], m_countCoarse[cx][cy][0]);
            System.out.println(s);
                    
            
          }
        }
      }
      
      
      
      float[] courseCount = m_countCoarse[m_numValidCoarseX/2][m_numValidCoarseY/2];
      float[] courseSlow = m_slownessCoarse[m_numValidCoarseX/2][m_numValidCoarseY/2];

      
      float minValidCount = 5.0f;
      // minValidZ becomes the lowest layer where any coarse cell has count above 5; setting cz to
      // 100000 ends the Z scan for that cell.
      int minValidZ = m_numZ;
      
      for (int cx  = 0; cx < m_numValidCoarseX; cx++)
      {
        for (int cy = 0; cy < m_numValidCoarseY; cy++)
        {
           for (int cz = 0; cz < m_numZ; cz++)
           {
              if (m_countCoarse[cx][cy][cz] > minValidCount)
              {
                minValidZ = Math.min(minValidZ, cz);
                cz = 100000;
              }
          }
        }
      }
 
      boolean keepGoing = true;
 
      // Starting horizontal radius in coarse cells; each pass widens it by 6, and once it reaches
      // the smaller coarse dimension it drops back to 10 while the Z radius grows by one.
      int radH = 7;
      int radZ = 0;
      
      int maxRadH = Math.min(m_numValidCoarseX, m_numValidCoarseY);
      
      // widen the search radius until every non-air node has enough count
      while (keepGoing)
      {
        // Any non-air cell still under minValidCount sets keepGoing, including cells filled during
        // that pass, so the loop ends after a pass that finds none.
        keepGoing = false;

        for (int cx  = 0; cx < m_numValidCoarseX; cx++)
        {
          for (int cy = 0; cy < m_numValidCoarseY; cy++)
          {
                          
            // Snapshot of current values so cells filled during a pass do not feed other cells in
            // the same pass.
            for (int cz = minValidZ; cz < m_numZ; cz++)
            {
              m_temp1Coarse[cx][cy][cz] = m_slownessCoarse[cx][cy][cz];
              m_temp2Coarse[cx][cy][cz] = m_countCoarse[cx][cy][cz];
            }            
          }
        }

        
        
        for (int cz = minValidZ; cz < m_numZ; cz++)
        {          
          for (int cx  = 0; cx < m_numValidCoarseX; cx++)
          {
            for (int cy = 0; cy < m_numValidCoarseY; cy++)
            {
              if (m_inAirCoarse[cx][cy][cz]) continue;           

              if (m_countCoarse[cx][cy][cz] >= minValidCount) continue;
              
              
              keepGoing = true;
              
              int minx = Math.max(cx - radH, 0);
              int maxx = Math.min(cx + radH, m_numValidCoarseX-1);
              
              int miny = Math.max(cy - radH, 0);
              int maxy = Math.min(cy + radH, m_numValidCoarseY-1);
              
              
              int minz = Math.max(cz - radZ, minValidZ);
              int maxz = Math.min(cz + radZ, m_numZ-1);
              
              double sumCount = 1e-20;
              double sumSlow  = 0.0;
              
              for (int x = minx; x <= maxx; x++)
              {
                // Per-axis weight is 3 at distance 0, 1 at distance 1 and 0.6 at distance 2; the
                // three are multiplied together and by the neighbour's count.
                float wx = 1.5f/(0.5f + Math.abs(x - cx));
                
                for (int y = miny; y <= maxy; y++)
                {
                  float wy = 1.5f/(0.5f + Math.abs(y - cy));

                  for (int z = minz; z <= maxz; z++)
                  {
                    float wz = 1.5f/(0.5f + Math.abs(z - cz));
                    if (m_inAirCoarse[x][y][z]) continue;
                    
                    // Only cells holding at least half the valid count in the snapshot contribute.
                    if (m_temp2Coarse[x][y][z] <= 0.5f*minValidCount) continue;
                    
                    double w = wx*wy*wz*m_temp2Coarse[x][y][z];
                    double slow = m_temp1Coarse[x][y][z];
                    
                    
                    sumSlow += w*slow;
                    sumCount += w;
                  }
                }
              }

              // A cell is filled only when the gathered weight reaches minValidCount; it is then
              // stamped just above the threshold so later passes leave it alone.
              if (sumCount >= minValidCount)
              {              
                m_slownessCoarse[cx][cy][cz] = (float)(sumSlow/sumCount);

                m_countCoarse[cx][cy][cz] = 1.01f*minValidCount;



                m_range.expandRange(1000.0f/m_slownessCoarse[cx][cy][cz]);
                
                if ((Math.abs(m_slownessCoarse[cx][cy][cz]) < 1e-5f))
                  numFunky++;

                if (Float.isNaN(m_slownessCoarse[cx][cy][cz]) || Float.isInfinite(m_slownessCoarse[cx][cy][cz]))
                  numFunky++;

              }
              
              
              
            }
          }
        }
        
        radH +=  6;
        
        if (radH >= maxRadH)
        {
          radH = 10;
          radZ++;
        }
        
            System.out.println("end of keep going " + radH + "  " + radZ);
        
      }
      
      
      radH = 5;

      // Layers below the lowest data are filled downward one layer at a time. Weights come from
      // the count of the layer above, and each filled cell is stamped 5.05.
      for (int cz = minValidZ-1; cz >= 0; cz--)
      {
        for (int cx  = 0; cx < m_numValidCoarseX; cx++)
        {
          for (int cy = 0; cy < m_numValidCoarseY; cy++)
          {

            if (m_inAirCoarse[cx][cy][cz]) continue;
            
            int minx = Math.max(cx - radH, 0);
            int maxx = Math.min(cx + radH, m_numValidCoarseX-1);
            
            int miny = Math.max(cy - radH, 0);
            int maxy = Math.min(cy + radH, m_numValidCoarseY-1);
            
            double sumCount = 1e-20;
            double sumSlow = 0.0;
            
            for (int x = minx; x <= maxx; x++)
            {
              float wx = 1.0f/(1.0f + Math.abs(x - cx));

              for (int y = miny; y <= maxy; y++)
              {
                float wy = 1.0f/(1.0f + Math.abs(y - cy));

                // Weights use the count of the cell directly above; in-air cells above are
                // skipped.
                if (m_inAirCoarse[x][y][cz+1]) continue;
          
                double w = wx*wy*m_countCoarse[x][y][cz+1];
                  
                // Source slowness is scaled by 0.995, so each layer downward is about half a
                // percent faster than the layer above it.
                double slow = 0.995f*m_slownessCoarse[x][y][cz+1];      
                
                sumSlow += w*slow;
                sumCount += w;
              }
            }
          
            // When every neighbour above is in air the sum is zero, the slowness becomes 0 and
            // numFunky counts it.
            m_slownessCoarse[cx][cy][cz] = (float)(sumSlow/sumCount);
            m_countCoarse[cx][cy][cz] = 1.01f*minValidCount;
            
            if ((Math.abs(m_slownessCoarse[cx][cy][cz]) < 1e-5f))
              numFunky++;
            
            if (Float.isNaN(m_slownessCoarse[cx][cy][cz]) || Float.isInfinite(m_slownessCoarse[cx][cy][cz]))
              numFunky++;
          }
        }
      }

      
      m_range.print("After keepGoing");
      
      m_range.clearRange();
 
      
      if (PrintBottomLayer)
      {
        System.out.println("===========================================================");
        System.out.println("================    after filling dead    =================");

        for (int cx = 0; cx < 4; cx++)
        {
          for (int cy = 0; cy < 4; cy++)
          {
            
            String s = String.format("%d  %d   %f   %f", cx, cy, 1.0f/m_slownessCoarse[cx][cy][0], m_countCoarse[cx][cy][0]);
            System.out.println(s);
        
          }
        }
      }
      
      // Final smoothing over 5 by 5 cells and 3 layers into m_temp1Coarse, weighted by count:
      // horizontal weight 1 at the centre and 1/3 one cell away, vertical weight about 0.09 one
      // layer away, so layers mix only slightly.
      for (int cz = 0; cz < m_numZ; cz++)
      {          
        for (int cx  = 0; cx < m_numValidCoarseX; cx++)
        {
          for (int cy = 0; cy < m_numValidCoarseY; cy++)
          {
            if (m_inAirCoarse[cx][cy][cz]) continue; 
            
            int minx = Math.max(cx - 2, 0);
            int maxx = Math.min(cx + 2, m_numValidCoarseX-1);
            
            int miny = Math.max(cy - 2, 0);
            int maxy = Math.min(cy + 2, m_numValidCoarseY-1);
            
            int minz = Math.max(cz - 1, 0);
            int maxz = Math.min(cz + 1, m_numZ-1);
            
            double sumCount = 1e-20;
            double sumSlow = 0.0;
            
            for (int x = minx; x <= maxx; x++)
            {
              float wx = 0.5f/(0.5f + Math.abs(x - cx));
              
              for (int y = miny; y <= maxy; y++)
              {
                float wy = 0.5f/(0.5f + Math.abs(y - cy));

                for (int z = minz; z <= maxz; z++)
                {
                  float wz = 0.1f/(0.1f + Math.abs(z - cz));
                  
                  if (m_inAirCoarse[x][y][z]) continue;
                  
                  double w = wx*wy*wz*m_countCoarse[x][y][z];    
                  double slow = m_slownessCoarse[x][y][z];
                  
                  
                  sumSlow += w*slow;
                  sumCount += w;
                }
              }
            }
          
            if (sumSlow < 0.1f) numFunky++;
            
            m_temp1Coarse[cx][cy][cz] = (float)(sumSlow/sumCount);
            m_range.expandRange(1000.0f/m_temp1Coarse[cx][cy][cz]);            
          }
        }
      }
 
      
      m_range.print("After smoothing coarse");
      m_range.clearRange();
      
      
      // Counts are summed over every coarse cell, in air or not, while the smoothed slowness is
      // copied back.
      double sumCount = 0.0;
      
      
      for (int cz = 0; cz < m_numZ; cz++)
      {
        for (int cx  = 0; cx < m_numValidCoarseX; cx++)
        {
          for (int cy = 0; cy < m_numValidCoarseY; cy++)
          {
            sumCount += m_countCoarse[cx][cy][cz];           
            m_slownessCoarse[cx][cy][cz] = m_temp1Coarse[cx][cy][cz];
          }
        }
      }

      
      // Both averages hold the same mean count; smooth_Weight divides the fine average weight by
      // it to bring coarse counts onto the fine weight scale.
      m_averageCoarseWeight = (float)(sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));
      m_averageCoarseCount = (float)(sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));
      
      
      if (PrintBottomLayer)
      {
        System.out.println("===========================================================");
        System.out.println("================    after smoothing   =====================");

        for (int cx = 0; cx < 4; cx++)
        {
          for (int cy = 0; cy < 4; cy++)
          {
            
            String s = String.format("%d  %d   %f   %f", cx, cy, 1.0f/m_slownessCoarse[cx][cy][0], m_countCoarse[cx][cy][0]);
            System.out.println(s);
        
          }
        }
      }
      
      
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  /**
   * Drops the interpolator so the next finishUpdate prepares a new one with its current arguments.
   */
  public void freeInterpolator()
  {
    try
    {
      m_interpolator = null;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);

    }
  }
  
  
  /**
   * Replaces the slowness of each node at or below the surface with a weighted mean of m_error
   * values in a box of radiusX horizontally and radiusZ vertically. Weights combine 0.5/(0.5 +
   * distance) per axis with the neighbour's m_weight, and in-air neighbours are skipped. A node
   * keeps its slowness when the total weight is 1 or less.
   */
  public synchronized void smooth_basic(int radiusX, int radiusZ)
  {
    try
    {      
      for (int x = 0; x < m_numX; x++)
      {
        
        for (int y = 0; y < m_numY; y++)
        {
          
          for (int z = 0; z < m_numZ; z++)
          {            
            if (z > m_surfaceGridZ[x][y]) continue;
            
            double sum1 = 0.0;
            double sum2 = 1e-20;
            
            
            int minx = Math.max(x - radiusX, 0);
            int maxx = Math.min(x + radiusX, m_numX-1);
            
            int miny = Math.max(y - radiusX, 0);
            int maxy = Math.min(y + radiusX, m_numY-1);
            
            int minz = Math.max(z - radiusZ, 0);
            int maxz = Math.min(z + radiusZ, m_numZ-1);
            
            for (int ix = minx; ix <= maxx; ix++)
            {
              float wx = 0.5f/(0.5f + Math.abs(ix - x));

              for (int iy = miny; iy <= maxy; iy++)
              {
                float wy = 0.5f/(0.5f + Math.abs(iy - y));

                for (int iz = minz; iz <= maxz; iz++)
                {
                  if (iz > m_surfaceGridZ[ix][iy]) continue;
                  
                  float wz = 0.5f/(0.5f + Math.abs(iz - z));
 
                  double w = wx*wy*wz*m_weight[ix][iy][iz];
                  double s = m_error[ix][iy][iz];
                  
                  
                  sum1 += s*w;
                  sum2 += w;
                }
              }
            }
            
            if (sum2 > 1.0f)
            {
              m_slowness[x][y][z] = (float)(sum1/sum2);
            }
          }
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Box-smooths slowness below the surface with distance weights only. m_error is first
   * overwritten with a copy of slowness, so running this between accumulation and finishUpdate
   * discards the accumulated error sums. A node changes only when the weights exceed 1, which
   * needs at least one neighbour besides itself since its own weight is exactly 1.
   */
  public synchronized void smooth_external(int radiusX, int radiusZ)
  {
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          for (int z = 0; z < m_numZ; z++)
          {
            m_error[x][y][z] = m_slowness[x][y][z];
          }
        }
      }

      
      for (int x = 0; x < m_numX; x++)
      {
        
        for (int y = 0; y < m_numY; y++)
        {
          
          for (int z = 0; z < m_numZ; z++)
          {            
            if (z > m_surfaceGridZ[x][y]) continue;
            
            double sum1 = 0.0;
            double sum2 = 1e-20;
            
            
            int minx = Math.max(x - radiusX, 0);
            int maxx = Math.min(x + radiusX, m_numX-1);
            
            int miny = Math.max(y - radiusX, 0);
            int maxy = Math.min(y + radiusX, m_numY-1);
            
            int minz = Math.max(z - radiusZ, 0);
            int maxz = Math.min(z + radiusZ, m_numZ-1);
            
            for (int ix = minx; ix <= maxx; ix++)
            {
              float wx = 0.5f/(0.5f + Math.abs(ix - x));

              for (int iy = miny; iy <= maxy; iy++)
              {
                float wy = 0.5f/(0.5f + Math.abs(iy - y));

                for (int iz = minz; iz <= maxz; iz++)
                {
                  if (iz > m_surfaceGridZ[ix][iy]) continue;
                  
                  float wz = 0.5f/(0.5f + Math.abs(iz - z));
 
                  double w = wx*wy*wz;
                  double s = m_error[ix][iy][iz];
                  
                  
                  sum1 += s*w;
                  sum2 += w;
                }
              }
            }
            
            if (sum2 > 1.0f)
            {
              m_slowness[x][y][z] = (float)(sum1/sum2);
            }
          }
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Sets nodes whose elevation lies in [z1, z2] by interpolating slowness, not velocity, from
   * 1000/v1 at z1 to 1000/v2 at z2, optionally only in columns whose node position is inside poly.
   * Example: z1 -200 at 2000 and z2 0 at 1000 give slowness 0.75 at -100, a velocity near 1333.
   * Air nodes are then reset by prepareAirSlowness.
   */
  public synchronized void setLayerVel(double z1, double v1, double z2, double v2, Java2D_Polygon poly)
  {
    try
    {
      float s1 = (float)(1000.0/v1);
      float s2 = (float)(1000.0/v2);
      
      for (int x = 0; x < m_numX; x++)
      {
        
        for (int y = 0; y < m_numY; y++)
        {
          boolean ok = true;
          if (poly != null)
          {            
            setGridLocation(x, y, 0);            
            ok = poly.contains(WorldX, WorldY);            
          }
          
          if (ok)
          {          
            for (int z = 0; z < m_numZ; z++)
            {
              double elev = m_originZ + z*m_binSizeVert;

              if ((elev >= z1) && (elev <= z2))
              {
                m_slowness[x][y][z] = s1 + (s2-s1)*(float)(elev - z1)/(float)(z2 - z1);
              }
            }
          }
        }
      }
      
      prepareAirSlowness();

    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  
  }
  
  
  
  /**
   * Mixes the coarse model from prepCoarse with the fine accumulations, then smooths within each
   * layer. Coarse counts are scaled to the fine weight level and each side gets half weight; the
   * blended slowness goes to m_error and the summed weight to m_weight, replacing the
   * accumulators. Example: scaled coarse weight 2 at slowness 0.4 and fine weight 3 at 0.5 become
   * 1 and 1.5, giving slowness 0.46 with weight 2.5.
   */
  public synchronized void smooth_Weight(int radiusX, int radiusZ, boolean useweight, boolean usedistance)
  {
    try
    {
      
      prepCoarse(radiusX, radiusZ, useweight, usedistance);
      
      double sumWeight = 0.0;
      
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          for (int z = 0; z < m_numZ; z++)
          {            
            sumWeight +=   m_weight[x][y][z];            
          }
        }
      }
      
      m_averageWeight = (float)(sumWeight/(m_numX*m_numY*m_numZ));

      float scalar = m_averageWeight/m_averageCoarseWeight;
      
      float fractionCoarse = 0.5f;
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          for (int z = 0; z < m_numZ; z++)
          {
            // Each fine column maps to its coarse block by integer division with the radius
            // prepCoarse just used.
            int cx = x/m_coarseRadius;
            int cy = y/m_coarseRadius;
            
            double coarseWeight = scalar*m_countCoarse[cx][cy][z];
            double coarseSlow = m_slownessCoarse[cx][cy][z];
            
            double fineWeight = m_weight[x][y][z];
            double fineSlow = m_slowness[x][y][z];
            
            
            
            coarseWeight = fractionCoarse*coarseWeight;
            fineWeight   = (1.0f - fractionCoarse)*fineWeight;
            
            double slow = (coarseWeight*coarseSlow + fineWeight*fineSlow)/(coarseWeight + fineWeight);
            
            m_weight[x][y][z] = (float)(coarseWeight+fineWeight);
            m_error[x][y][z] = (float)slow;
            
          }
        }
      }
      
      
      for (int x = 0; x < m_numX; x++)
      {        
        for (int y = 0; y < m_numY; y++)
        {
          
          for (int z = 0; z < m_numZ; z++)
          {            
            double sum1 = 0.0;
            double sum2 = 1e-20;
            
            
            int minx = Math.max(x - radiusX, 0);
            int maxx = Math.min(x + radiusX, m_numX-1);
            
            int miny = Math.max(y - radiusX, 0);
            int maxy = Math.min(y + radiusX, m_numY-1);
            
            // The Z window is zero, so this pass smooths within each layer over a square of
            // radiusX, in-air nodes included.
            int minz = Math.max(z - 0, 0);
            int maxz = Math.min(z + 0, m_numZ-1);
            
      
            for (int ix = minx; ix <= maxx; ix++)
            {
              float wx = 0.5f/(0.5f + Math.abs(ix - x));

              for (int iy = miny; iy <= maxy; iy++)
              {
                float wy = 0.5f/(0.5f + Math.abs(iy - y));

                for (int iz = minz; iz <= maxz; iz++)
                {
                  float wz = 0.5f/(0.5f + Math.abs(iz - z));
 
                  double w = wx*wy*wz*m_weight[ix][iy][iz];
                  double s = m_error[ix][iy][iz];
                  
                  sum1 += s*w;
                  sum2 += w;
                }
              }
            }
            
            m_slowness[x][y][z] = (float)(sum1/sum2);
          }
        }
      }     
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  
  
  
  /**
   * Smooths one Z layer in place from a copy, over a square of the given radius. useweight
   * multiplies by the node weight plus 1e-7, so zero-weight nodes still count a little, and
   * usedistance divides by 1 + |dx| + |dy|. With both false it is a plain box mean, as
   * setVelocityGradient uses.
   */
  public synchronized void smoothPlane(int z, int radius, boolean useweight, boolean usedistance)
  {
    try
    {            
      for (int x = 0; x < m_numX; x++)
      {
        
        for (int y = 0; y < m_numY; y++)
        {
          m_tempPlane1[x][y] = m_slowness[x][y][z];
          m_tempPlane2[x][y] = 0.0000001f + m_weight[x][y][z];
        }
      }
      
      int test =0;
      
      for (int x = 0; x < m_numX; x++)
      {
        
        for (int y = 0; y < m_numY; y++)
        {          
          int minx = Math.max(x - radius, 0);
          int maxx = Math.min(x + radius, m_numX-1);
          
          int miny = Math.max(y - radius, 0);
          int maxy = Math.min(y + radius, m_numY-1);
          
          if ((x == 30) && (y == 30))
          {
            test = 1;
          }

          double s1 = 0.0;
          double s2 = 1e-10;

          for (int ix = minx; ix <= maxx; ix++)
          {
            for (int iy = miny; iy <= maxy; iy++)
            {
              double w = 1.0;
              
              if (useweight)
                w = m_tempPlane2[ix][iy];
              
              if (usedistance)
              {
                float dx = Math.abs(x - ix);
                float dy = Math.abs(y - iy);
                w /= (double)(1.0f + dx + dy);
              }
              
              s1 += w*m_tempPlane1[ix][iy];
              s2 += w;
            }
          }
          
          m_slowness[x][y][z] = (float)(s1/s2);
        }
      }
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  /**
   * Distributes one pick's misfit along the last fireStraightLine path. Picks under 5 are ignored.
   * The weight is WeightTime/(WeightTime + time error), times offsetWeight (at least 0.01) and
   * 100; below MinimumValidTotalWeight nothing is added. Example: error 3 with WeightTime 1 and
   * offsetWeight 1 gives 25. Each of the 20 samples then adds to the eight nodes around it with
   * trilinear weights.
   */
  public synchronized void updateStatisticsFromStraightLine(float pick, float offsetWeight)
  {
    try
    {
      if (pick < 5.0f) return;
      
      double timeError = Math.abs(pick - StraightLineTotalTime);
      
      double timeWeight = WeightTime/(WeightTime + timeError);
      
      offsetWeight = Math.max(offsetWeight, 0.01f);
      
      double weight = 100*timeWeight*offsetWeight;
      
      if (weight < MinimumValidTotalWeight) return;
      
      // Ratio of computed to picked time, clamped to 0.67..1.33; finishUpdate divides slowness by
      // the weighted mean of these ratios. Example: 120 computed against 100 picked gives 1.2.
      double frac = StraightLineTotalTime/pick;
      
      frac = Math.max(0.67f, frac);
      frac = Math.min(1.33f, frac);
      
      for (int n = 0; n < NumStraightLine; n++)
      {
        double wx = StraightLineLowerWeightX[n];
        double wy = StraightLineLowerWeightY[n];
        double wz = StraightLineLowerWeightZ[n];

        int x = StraightLineLowerIndexX[n];
        int y = StraightLineLowerIndexY[n];
        int z = StraightLineLowerIndexZ[n];
        
        double w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        // Count gains the raw ratio, unweighted by position or misfit.
        m_count[x][y][z] += frac;
        
        
        
        
        // The next seven blocks repeat the update for the other corners of the cell, switching X,
        // Y and Z between lower and upper in turn.
        wx = StraightLineUpperWeightX[n];
        wy = StraightLineLowerWeightY[n];
        wz = StraightLineLowerWeightZ[n];

        x = StraightLineUpperIndexX[n];
        y = StraightLineLowerIndexY[n];
        z = StraightLineLowerIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        wx = StraightLineLowerWeightX[n];
        wy = StraightLineUpperWeightY[n];
        wz = StraightLineLowerWeightZ[n];

        x = StraightLineLowerIndexX[n];
        y = StraightLineUpperIndexY[n];
        z = StraightLineLowerIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        
        wx = StraightLineUpperWeightX[n];
        wy = StraightLineUpperWeightY[n];
        wz = StraightLineLowerWeightZ[n];

        x = StraightLineUpperIndexX[n];
        y = StraightLineUpperIndexY[n];
        z = StraightLineLowerIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        wx = StraightLineLowerWeightX[n];
        wy = StraightLineLowerWeightY[n];
        wz = StraightLineUpperWeightZ[n];

        x = StraightLineLowerIndexX[n];
        y = StraightLineLowerIndexY[n];
        z = StraightLineUpperIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        
        wx = StraightLineUpperWeightX[n];
        wy = StraightLineLowerWeightY[n];
        wz = StraightLineUpperWeightZ[n];

        x = StraightLineUpperIndexX[n];
        y = StraightLineLowerIndexY[n];
        z = StraightLineUpperIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        
        wx = StraightLineLowerWeightX[n];
        wy = StraightLineUpperWeightY[n];
        wz = StraightLineUpperWeightZ[n];

        x = StraightLineLowerIndexX[n];
        y = StraightLineUpperIndexY[n];
        z = StraightLineUpperIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        
        wx = StraightLineUpperWeightX[n];
        wy = StraightLineUpperWeightY[n];
        wz = StraightLineUpperWeightZ[n];

        x = StraightLineUpperIndexX[n];
        y = StraightLineUpperIndexY[n];
        z = StraightLineUpperIndexZ[n];
        
        w = weight*wx*wy*wz;
        
        m_weight[x][y][z] += (float)w;
        m_error[x][y][z] += (float)(w*frac);
        m_count[x][y][z] += frac;
        
        
        
      }      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }  
  
  
  /**
   * Distributes one pick's misfit along a ray path traced on a profile filled by populateProfile.
   * Weight and ratio are found as in updateStatisticsFromStraightLine. Each path point names a
   * profile sample and a Z node; its weight goes to the sample's four horizontal corners, each
   * only when its X and Y indices are both valid, and is spread sprayZ nodes up and down.
   */
  public synchronized void updateStatisticsFromProfile(TomoEikonal3DProfile profile, float pick, float offsetWeight, int sprayZ, float scalarSprayZ)
  {
    try
    {
      if (pick < 5.0f) return;
      
      int numPath = profile.NumPathPoints;

      
      int[] pathIndexX = profile.PathIndexX;
      int[] pathIndexZ = profile.PathIndexZ;
      
      
      
      // Negative spray becomes 0, touching only the path node; the 0.05 floor keeps the vertical
      // weight at the path node equal to 1 instead of 0/0.
      sprayZ = Math.max(0, sprayZ);
      scalarSprayZ = Math.max(0.05f, scalarSprayZ);
      
      
      double timeError = Math.abs(pick - profile.ReceiverTime);
      
      double timeWeight = WeightTime/(WeightTime + timeError);

      
      offsetWeight = Math.max(offsetWeight, 0.01f);
      
      double weight = 100*timeWeight*offsetWeight;
      
      if (weight < MinimumValidTotalWeight) return;
            
      double frac = profile.ReceiverTime/pick;
      
      frac = Math.max(0.67f, frac);
      frac = Math.min(1.33f, frac);
      
      
      
      
      for (int p = 0; p < numPath; p++)
      {
        int px = profile.PathIndexX[p];
        int pz = profile.PathIndexZ[p];
        
        int zmin = Math.max(pz-sprayZ, 0);
        int zmax = Math.min(pz+sprayZ, m_numZ-1);
                
        if (profile.LowerIndexValidX[px] && profile.LowerIndexValidY[px]) 
        {          
          int x = profile.LowerIndexX[px];
          int y = profile.LowerIndexY[px];
          double wx = profile.LowerWeightX[px];
          double wy = profile.LowerWeightY[px];
          
          for (int z = zmin; z <= zmax; z++)
          {
            // Vertical spread is 1 at the path node; with scalarSprayZ 0.5, one node away gets 1/3
            // and two away 1/5.
            double wz = scalarSprayZ/(scalarSprayZ + Math.abs(z-pz));
                                    
            double w = wx*wy*weight*wz;
            
            if ((x < 0) || (y < 0))
            {
              w =  0.0001f; 
            }
              
            m_weight[x][y][z] += (float)w;
            m_error[x][y][z] += (float)(w*frac);
            // Count here is weighted by the vertical spread but not by the horizontal corner
            // weights.
            m_count[x][y][z] += (float)(wz*frac);
          }
        }
        
        if (profile.LowerIndexValidX[px] && profile.UpperIndexValidY[px]) 
        {          
          int x = profile.LowerIndexX[px];
          int y = profile.UpperIndexY[px];
          double wx = profile.LowerWeightX[px];
          double wy = profile.UpperWeightY[px];

          for (int z = zmin; z <= zmax; z++)
          {
            double wz = scalarSprayZ/(scalarSprayZ + Math.abs(z-pz));

            double w = wx*wy*weight*wz;
            m_weight[x][y][z] += (float)w;
            m_error[x][y][z] += (float)(w*frac);
            m_count[x][y][z] += (float)(wz*frac);
          }
        }
        
        if (profile.UpperIndexValidX[px] && profile.UpperIndexValidY[px]) 
        {          
          int x = profile.UpperIndexX[px];
          int y = profile.UpperIndexY[px];
          double wx = profile.UpperWeightX[px];
          double wy = profile.UpperWeightY[px];

          for (int z = zmin; z <= zmax; z++)
          {
            double wz = scalarSprayZ/(scalarSprayZ + Math.abs(z-pz));

            double w = wx*wy*weight * wz;
            m_weight[x][y][z] += (float)w;
            m_error[x][y][z] += (float)(w*frac);
            m_count[x][y][z] += (float)(wz*frac);
          }
        }
               
        
        if (profile.UpperIndexValidX[px] && profile.LowerIndexValidY[px]) 
        {          
          int x = profile.UpperIndexX[px];
          int y = profile.LowerIndexY[px];
          double wx = profile.UpperWeightX[px];
          double wy = profile.LowerWeightY[px];
          
          for (int z = zmin; z <= zmax; z++)
          {
            double wz = scalarSprayZ/(scalarSprayZ + Math.abs(z-pz));

            double w = wx*wy*weight * wz;
            m_weight[x][y][z] += (float)w;
            m_error[x][y][z] += (float)(w*frac);
            m_count[x][y][z] += (float)(wz*frac);
          }
        }
        
      } // loop over profile points
      
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  
  
  
  
  
  
  
  
  /**
   * Nodes with accumulated weight at or below this keep their slowness in finishUpdate.
   */
  final public float MinValidWeight = 0.0001f;
  
  /**
   * Turns the accumulated ratios into slowness changes, then smooths and resets air. For each node
   * with enough weight, error/weight is the weighted mean ratio of computed to picked time; it is
   * clamped to 1/f2..f2 and slowness moves 60 percent of the way to slowness/ratio. Example:
   * maxPercentChange 10 limits ratios to about 0.909..1.1; slowness 0.5 with ratio 1.2 is clamped
   * to 1.1, the target is 0.4545 and the new slowness about 0.4727.
   */
  public synchronized void finishUpdate(int smoothH, int smoothZ, float extrapolateDown, float extrapolateUp, float fractionCoarse, int totalIterations, int currentIteration, float maxPercentChange)
  {
    try
    {
      float f2 = 1.0f + maxPercentChange/100.0f;
      
      float f1 = 1.0f/f2;
      
      double weightSum = 0.0;
      
      double countMax = 0.0;
      double countSum = 0.0;
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          
          float[] slowness = m_slowness[x][y];
          float[] weight = m_weight[x][y];
          float[] error = m_error[x][y];
          float[] count = m_count[x][y];
          
          for (int z = 0; z < m_numZ; z++)
          {
            countMax = Math.max(countMax, count[z]);
            countSum += count[z];
            
            if (weight[z] > MinValidWeight)
            {
              weightSum += weight[z];
              // compute the new slowness
              // if the new slowness < old slowness then effectively old slowness was too high
              // so we must divide old slowness by a number < 1 to get a new slowness
              
              // if the new slowness > old slowness then effectively old slowness was too low
              // so we must divide old slowness by a number > 1 to get a new slowness
              
              double frac = error[z]/weight[z];
              
              frac = Math.max(f1, frac);
              frac = Math.min(f2, frac);
              
           
              double newSlowness = slowness[z]/frac;
              
              double change = newSlowness - slowness[z];
              
              // change can be both + and -
              // update the slowness by taking a step in the right direction
              
              slowness[z] += (float)(0.6*change);  // this is where the slowness is changed
            }
          }
        }
      }

      double averageWeight = weightSum/(m_numX*m_numY*m_numZ);

    
      
      // prepare receives this model, 3 and the total iteration count only on creation; later
      // values of totalIterations have no effect until freeInterpolator is called.
      if (m_interpolator == null)
      {
        m_interpolator = new TomoEikonal3D_Interpolator();
        m_interpolator.prepare(this, 3, totalIterations);
      }
      

      
      m_interpolator.smooth(smoothH, smoothZ, fractionCoarse, currentIteration);
      
      prepareAirSlowness();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }

  /**
   * Prints mean slowness, weight and count over all nodes, air included, to standard output.
   */
  public synchronized void printAverages()
  {
    try
    {
      double sums = 0.0;
      double sumw = 0.0;
      double sumc = 0.0;
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {          
          for (int z = 0; z < m_numZ; z++)
          {
            sums += m_slowness[x][y][z];
            sumw += m_weight[x][y][z];
            sumc += m_count[x][y][z];
          }
        }
      }

      double avgs = sums/(m_numX*m_numY*m_numZ);
      double avgw = sumw/(m_numX*m_numY*m_numZ);
      double avgc = sumc/(m_numX*m_numY*m_numZ);
      
      String s = String.format("printAverages:   Average s = %f  w = %f  c = %f", avgs, avgw, avgc);
      System.out.println(s);
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  /**
   * Zeroes the accumulators; it runs before feeding picks for a new iteration so finishUpdate sees
   * only that iteration's ratios.
   */
  public synchronized void prepUpdate()
  {    
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          for (int z = 0; z < m_numZ; z++)
          {
            m_weight[x][y][z]   = 0.0f;
            m_error[x][y][z]  = 0.0f;
            m_count[x][y][z]  = 0.0f;
          }
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  protected int m_coarseRadius;
  
  protected int m_numValidCoarseX;
  protected int m_numValidCoarseY;
  
  
  /**
   * Time-error scale for pick weights: a misfit equal to WeightTime halves the weight.
   */
  public float WeightTime = 1.0f;
  /**
   * A pick whose total weight falls below this is dropped entirely.
   */
  public float MinimumValidTotalWeight = 0.1f;
  
 
  
  /**
   * Builds a Grid3D with this model's horizontal origin, angle, square bin size and node counts;
   * the methods below fill its data array with the model's own [x][y] indices.
   */
  public synchronized Grid3D getEmptyGrid3D() throws Exception
  {
    try
    {
      Grid3D_Conversion gc = new Grid3D_Conversion();
      gc.setBinSize(m_binSizeHorz, m_binSizeHorz);
      gc.setInlineAngle(m_inlineAngle);
      gc.setOrigin(m_originX, m_originY);
      gc.setBinCounts(m_numX, m_numY);
      
      Grid3D grid = new Grid3D(gc);
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  public synchronized Grid3D getWaterBottomGrid3D() throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = m_waterBottomElevation[ix][iy];
        }
      }
      
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  public synchronized Grid3D getSurfaceGrid3D() throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = m_surfaceElevation[ix][iy];
        }
      }
      
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
 
  /**
   * Velocity at a depth below the column's surface, interpolated linearly in velocity between the
   * two nodes around it. Depths reaching the truncated surface index return the surface node's
   * velocity, and depths below the model return node 0's. Example: surface 100, originZ -450, bin
   * 25 and depth 30 give index 20.8, so 0.8 of node 21's velocity plus 0.2 of node 20's.
   */
  protected synchronized double velAtDepth(float depth, int ix, int iy)
  {
    try
    {
      int maxIndex = (int)m_surfaceGridZ[ix][iy];
      
      float z = m_surfaceElevation[ix][iy] - depth;
      
      z -= (float)m_originZ;
      
      float indexFloat = z*(float)m_inverseBinSizeVert;
      int index = (int)indexFloat;

      float[] slowness = m_slowness[ix][iy];
      
      if (index >= maxIndex)
      {
        return 1000.0f/slowness[maxIndex];
      }
      
      if (indexFloat <= 0)
      {
        return 1000.0f/slowness[0];
      }
      
      
      if ((index < 0) || (index >= maxIndex))
      {
        return - 9999.0;
      }
      
   
      double frac = indexFloat - index;
        
      double v1 = 1000.0f/slowness[index];
      double v2 = 1000.0f/slowness[index+1];
      
      double v = frac*v2 + (1.0 - frac)*v1;
                 
      
      return v;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return 0;
  }
  
  
  
  /**
   * Same lookup as velAtDepth, applied to the count array.
   */
  protected synchronized double countAtDepth(float depth, int ix, int iy)
  {
    try
    {
      int maxIndex = (int)m_surfaceGridZ[ix][iy];
      
      float z = m_surfaceElevation[ix][iy] - depth;
      
      z -= (float)m_originZ;
      
      float indexFloat = z*(float)m_inverseBinSizeVert;
      int index = (int)indexFloat;

      float[] count = m_count[ix][iy];
      
      if (index >= maxIndex)
      {
        return count[maxIndex];
      }
      
      if (indexFloat <= 0)
      {
        return count[0];
      }
      
      
      if ((index < 0) || (index >= maxIndex))
      {
        return - 9999.0;
      }
      
   
      double frac = indexFloat - index;
        
      double c1 = count[index];
      double c2 = count[index+1];
      
      
      double c = frac*c2 + (1.0 - frac)*c1;
                 
      
      return c;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return 0;
  }
  
  
  
  
  
  /**
   * Sets the velocity column named by Pecos.getColNameVel(0) in both station tables from the model
   * at a given depth below each station, runs interpolateBadValuesUsingInverseFourth on it when
   * any station is killed, writes the column to the geometry database and logs the step. With
   * updateZ the refractor elevations of both tables are recomputed afterwards. A failure to log
   * into this model's own history is printed but does not stop the method.
   */
  public synchronized void computeWeatheringVelocity(float depth, boolean updateZ) throws Exception
  {
    try
    {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      
      int numDead = 0;
      numDead += computeWeatheringVelocity(p.shotTable(), depth);
      numDead += computeWeatheringVelocity(p.receiverTable(), depth);
 
      if (numDead > 0)
      {
        Tools_RefractionStaticsProject tools = new Tools_RefractionStaticsProject();
        tools.interpolateBadValuesUsingInverseFourth(Pecos.getColNameVel(0), 100.0, 20000.0);
      }
      
      p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), Pecos.getColNameVel(0));
      p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), Pecos.getColNameVel(0));
      
      RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Set weathering velocity using tomo model");
      RefractionStaticsProject.delayTimeData().getHistory().save();

      if (updateZ)
      {
        DelayTimeModel.singleton().computeRefractorElevations(p.receiverTable());
        DelayTimeModel.singleton().computeRefractorElevations(p.shotTable());
        
        RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Recompute refractor elevations");
        RefractionStaticsProject.delayTimeData().getHistory().save();
      }
      
      try
      {
        this.getHistory().addWithTime("Computed weathering velocity:");
        this.getHistory().add("Depth = " + Double.toString(depth));
        this.getHistory().add("Update refractor elevation = " + Boolean.toString(updateZ));
        this.getHistory().save();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Killed rows get -9999 in the target column and are counted. Other rows sample slowness at
   * elevation minus depth and clamp the resulting velocity between 0.15 and 0.8 times the value in
   * the column named by getColNameVel(1). Example: with that value 2000, a model velocity of 1800
   * becomes 1600 and 200 becomes 300. Returns the number of killed rows, or 0 after an exception.
   */
  public synchronized int computeWeatheringVelocity(Table_Abstract table, float depth)
  {
    try
    {
      int indexDead = table.column_indexOfColumn("Killed");
      int indexV0 = table.column_indexOfColumn(Pecos.getColNameVel(0));
      int indexV1 = table.column_indexOfColumn(Pecos.getColNameVel(1));

      int indexX = table.column_indexOfColumn("Easting");
      int indexY = table.column_indexOfColumn("Northing");
      int indexZ = table.column_indexOfColumn("Elevation");

      
      int numDead = 0;
      
      for (int n = 0; n < table.row_count(); n++)
      {
        if (table.getBool(n, indexDead)) 
        {
          table.putDouble(n, indexV0, - 9999.0);
          numDead++;
          continue;
        }
        
        double x = table.getDouble(n, indexX);
        double y = table.getDouble(n, indexY);
        double z = table.getDouble(n, indexZ);
        
        setWorldLocation(x, y, z - depth, true, true);
        
        // The slowness floor of 0.0001 caps the velocity at 10,000,000 before clamping.
        double v0 = 1000.0/Math.max(SlownessAtWorld, 0.0001f);
        
        double v1 = table.getDouble(n, indexV1);
        
        v0 = Math.min(v0, 0.8*v1);
        v0 = Math.max(v0, 0.15*v1);
        
        table.putDouble(n, indexV0, v0);        
      }
      
      return numDead;
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return 0;
  }
  
  
  
  /**
   * For each column, the elevation of the lowest node below the surface whose count exceeds 0.5,
   * scanning up from the bottom; 0 when none does. Setting iz to 100000 ends the scan.
   */
  public synchronized Grid3D getMinValidElevationGrid3D() throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();
      
      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = 0.0f;
          
          for (int iz = 0; iz < m_surfaceGridZ[ix][iy]; iz++)
          {
            if (m_count[ix][iy][iz] > 0.5f)
            {
              data[ix][iy] = (float)(m_originZ + m_binSizeVert*iz);
              iz = 100000;
            }
          }
        }
      }
      
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Same scan, reporting the thickness from that node up to the surface. Example: surfaceGridZ
   * 24.4, first counted node 10 and bin 25 give 360.
   */
  public synchronized Grid3D getValidDepthGrid3D() throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();
      
      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = 0.0f;
          
          for (int iz = 0; iz < m_surfaceGridZ[ix][iy]; iz++)
          {
            if (m_count[ix][iy][iz] > 0.5f)
            {
              data[ix][iy] = (float)(m_binSizeVert*(m_surfaceGridZ[ix][iy] - iz));
              iz = 100000;
            }
          }
        }
      }
      
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Samples countAtDepth at every column, then applies grid.smooth(2).
   */
  public synchronized Grid3D getCountAtDepthGrid3D(float depth) throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = (float)countAtDepth(depth, ix, iy);
        }
      }
      
      grid.smooth(2);     
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  /**
   * Samples velAtDepth at every column, then applies grid.smooth(2).
   */
  public synchronized Grid3D getVelocityAtDepthGrid3D(float depth) throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = (float)velAtDepth(depth, ix, iy);
        }
      }
      
      grid.smooth(2);     
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  
  /**
   * Velocity on one Z layer, with the index clamped into 0..numZ-1, then passed through
   * grid.smooth(2).
   */
  public synchronized Grid3D getVelocityAtElevationGrid3D(int z) throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      z = Math.max(z, 0);
      z = Math.min(z, m_numZ-1);
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = 1000.0f/m_slowness[ix][iy][z];
        }
      }
      
      grid.smooth(2);     
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  
  public synchronized Grid3D getWeightAtElevationGrid3D(int z) throws Exception
  {
    try
    {
      Grid3D grid = getEmptyGrid3D();

      float[][] data = grid.data();
      
      z = Math.max(z, 0);
      z = Math.min(z, m_numZ-1);
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          data[ix][iy] = m_weight[ix][iy][z];
        }
      }
      
      grid.smooth(2);     
      return grid;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  
  
  
  /**
   * Publishes Tomo3D_TotalError and Tomo3D_ResidualError for shots matched on ShotID and receivers
   * matched on ReceiverID.
   */
  public synchronized void writeResidualsToDatabase()
  {
    try
    {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      
      writeResidualsToDatabase(SourceHash, p.shotTable(), "ShotID");
      writeResidualsToDatabase(ReceiverHash, p.receiverTable(), "ReceiverID");
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  /**
   * Each row is reset to 0 first, so stations without an element end up 0 rather than keeping
   * older values; rows with an element get its Error and Residual. Both columns are then written
   * to the geometry database.
   */
  public synchronized void writeResidualsToDatabase(HashMap_Integers<Element> hash, Table_Abstract table, String idname)
  {
    try
    {
      int indexID = table.column_indexOfColumn(idname);
      int indexError = table.column_append("Tomo3D_TotalError", DataType.Double);
      int indexResidual = table.column_append("Tomo3D_ResidualError", DataType.Double);
    
      int numBad = 0;
      for (int n = 0; n < table.row_count(); n++)
      {
        table.putDouble(n, indexError, 0.0);
        table.putDouble(n, indexResidual, 0.0);
        
        int id = table.getInt(n, indexID);
        
        if (hash.containsKey(id))
        {
          Element e = hash.get(id);
          table.putDouble(n, indexError, e.Error);
          table.putDouble(n, indexResidual, e.Residual);
        }
        else
        {
          numBad++;
        }
      }
      
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      p.geometryDatabase().writeColumnContentsToDatabase(table, "Tomo3D_TotalError");
      p.geometryDatabase().writeColumnContentsToDatabase(table, "Tomo3D_ResidualError");
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  
  /**
   * Reads numZ slabs, each numX*numY floats ordered x-major then y, into arr[x][y][z], matching
   * saveArray3D; the sizes must already be set from the header.
   */
  protected synchronized void readArray3D(float[][][] arr, RandomAccessFile raf)
  {
    try
    {
      
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      for (int z = 0; z < m_numZ; z++)
      {
        raf.read(ba.array(), 0, num);

        int n = 0;

        for (int x = 0; x < m_numX; x++)
        {
          for (int y = 0; y < m_numY; y++)
          {
            arr[x][y][z] = ba.getFloat(n);
            n += 4;
          }
        }
      }      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }

  /**
   * Same layout read into a double array; the file still holds 4-byte floats.
   */
  protected synchronized void readArray3D(double[][][] arr, RandomAccessFile raf)
  {
    try
    {
      
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      for (int z = 0; z < m_numZ; z++)
      {
        raf.read(ba.array(), 0, num);

        int n = 0;

        for (int x = 0; x < m_numX; x++)
        {
          for (int y = 0; y < m_numY; y++)
          {
            arr[x][y][z] = ba.getFloat(n);
            n += 4;
          }
        }
      }      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  /**
   * Loads a model from its directory: header and arrays, then the water bottom if present, the
   * surface, shot and receiver elements, database residual columns, history and anisotropy, in
   * that order. A wrong marker in the model or water-bottom file returns at once, leaving
   * everything after it unloaded. Version 1002 carries marine settings and counts, 1001 marine
   * settings without counts, 1000 neither; an unknown version reads no arrays from the model file.
   */
  public synchronized void read(String modelName)
  {
    try
    {
      m_name = modelName;
      String tomoPath = RefractionStaticsProject.singleton().eikonal3DProjectsPath();
      String fullPath = tomoPath + "/" + modelName;

      m_gridFileName = fullPath + "/" + ModelFileName;
      m_surfaceFileName = fullPath + "/" + SurfaceFileName;
      m_waterBottomFileName = fullPath + "/" + WaterBottomFileName;

      
      
      // Opened read-write, so a missing file is created empty and the first readInt throws, which
      // the catch reports.
      RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");      
      int magic = raf.readInt();
      int version = raf.readInt();

      if (magic != 8300129)
      {
        raf.close();
        return;
      }
      

      if (version == 1002)
      {
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity = raf.readDouble();
        
        m_originX = raf.readDouble();
        m_originY = raf.readDouble();
        m_originZ = raf.readDouble();

        m_binSizeHorz = raf.readDouble();
        m_binSizeVert = raf.readDouble();
        
        m_inlineAngle = raf.readDouble();
        m_numX = raf.readInt();
        m_numY = raf.readInt();
        m_numZ = raf.readInt();
        
        // checkMem allocates only while no slowness array exists, so reading into an object that
        // already has arrays keeps their existing sizes.
        checkMem();
        computeInternals();
        
        
        readArray3D(m_slowness, raf);
        readArray3D(m_weight, raf);
        readArray3D(m_error, raf);      
        readArray3D(m_count, raf);      
      }

      // Version 1001 holds no count array, so m_count keeps its allocated contents.
      if (version == 1001)
      {
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity = raf.readDouble();
        
        m_originX = raf.readDouble();
        m_originY = raf.readDouble();
        m_originZ = raf.readDouble();

        m_binSizeHorz = raf.readDouble();
        m_binSizeVert = raf.readDouble();
        
        m_inlineAngle = raf.readDouble();
        m_numX = raf.readInt();
        m_numY = raf.readInt();
        m_numZ = raf.readInt();
        
        checkMem();
        computeInternals();
        
        
        readArray3D(m_slowness, raf);
        readArray3D(m_weight, raf);
        readArray3D(m_error, raf);      
        
      }
      
      // Oldest layout: no marine flag or water velocity, so those keep their current values.
      if (version == 1000)
      {
        m_originX = raf.readDouble();
        m_originY = raf.readDouble();
        m_originZ = raf.readDouble();

        m_binSizeHorz = raf.readDouble();
        m_binSizeVert = raf.readDouble();
        
        m_inlineAngle = raf.readDouble();
        m_numX = raf.readInt();
        m_numY = raf.readInt();
        m_numZ = raf.readInt();

        checkMem();
        computeInternals();
        
        
        
        
        readArray3D(m_slowness, raf);
        readArray3D(m_weight, raf);
        readArray3D(m_error, raf);    
      }
      
      
      raf.close();

      // The water-bottom file is optional; without it the water-bottom array keeps its current
      // contents.
      if (Tools_FileSystem.exists_file(m_waterBottomFileName))
      {
        raf = new RandomAccessFile(m_waterBottomFileName, "rw");      
        magic = raf.readInt();
        version = raf.readInt();

        if (magic != 5537222)
        {
          raf.close();
          return;
        }

        if (version == 1000)
        {
          readGrid(raf, m_waterBottomElevation);  
        }
        
        raf.close();
      }
      
      
      
      // The surface file holds elevation then grid-Z, each numX*numY floats.
      raf = new RandomAccessFile(m_surfaceFileName, "rw");      
      magic = raf.readInt();
      version = raf.readInt();

      if (magic != 334534534)
      {
        raf.close();
        return;
      }

      if (version == 1000)
      {
        readGrid(raf, m_surfaceElevation);
        readGrid(raf, m_surfaceGridZ);      
      }
      
      raf.close();

      
      // Element files are read only after the model and surface files pass their marker checks.
      m_srcFileName = fullPath + "/" + ShotFileName;
      m_recFileName = fullPath + "/" + ReceiverFileName;
      
      readElement(ReceiverHash, m_recFileName);
      readElement(SourceHash, m_srcFileName);
      
      
      writeResidualsToDatabase();
      
      m_historyFileName = fullPath + "/History.txt";
      m_history = new History(m_historyFileName);
      
      
      readAnisotropy(fullPath);
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Writes arr as numZ slabs of numX*numY floats through the shared buffer, the layout readArray3D
   * expects.
   */
  protected synchronized void saveArray3D(float[][][] arr, RandomAccessFile raf)
  {
    try
    {
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      for (int z = 0; z < m_numZ; z++)
      {

        int n = 0;
        
        for (int x = 0; x < m_numX; x++)
        {
          for (int y = 0; y < m_numY; y++)
          {
            ba.putFloat(n, arr[x][y][z]);
            n += 4;
          }
        }
        
        raf.write(ba.array(), 0, num);
      }      

    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  

  protected synchronized void saveArray3D(double[][][] arr, RandomAccessFile raf)
  {
    try
    {
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      for (int z = 0; z < m_numZ; z++)
      {

        int n = 0;
        
        for (int x = 0; x < m_numX; x++)
        {
          for (int y = 0; y < m_numY; y++)
          {
            ba.putFloat(n, (float)arr[x][y][z]);
            n += 4;
          }
        }
        
        raf.write(ba.array(), 0, num);
      }      

    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  /**
   * Writes the whole model to a fresh directory: an existing directory of that name is deleted
   * first, then model, water-bottom and surface files, shot and receiver elements, history and
   * anisotropy are written. The model file is written as version 1002, the first layout read
   * handles.
   */
  public synchronized void save(String modelName)
  {
    try
    {
      m_name = modelName;
      String tomoPath = RefractionStaticsProject.singleton().eikonal3DProjectsPath();
      String fullPath = tomoPath + "/" + modelName;
      
      // Opening with rw does not truncate a file, so deleting the directory first keeps longer old
      // files from leaving trailing bytes.
      Tools_FileSystem.deletePathIfExists(fullPath);
      
      fullPath = Tools_FileSystem.confirmSubDirectoryExists(tomoPath, modelName);

      m_gridFileName = fullPath + "/" + ModelFileName;
      m_surfaceFileName = fullPath + "/" + SurfaceFileName;
      m_waterBottomFileName = fullPath + "/" + WaterBottomFileName;

      
      RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
      
      int magic = 8300129;
      int version = 1002;
      
      raf.writeInt(magic);
      raf.writeInt(version);

      if (version == 1002)
      {
        raf.writeBoolean(m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_originZ);

        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVert);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
                
        saveArray3D(m_slowness, raf);
        saveArray3D(m_weight, raf);
        saveArray3D(m_error, raf);
        saveArray3D(m_count, raf);
      }
      

      if (version == 1001)
      {
        raf.writeBoolean(m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
        
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_originZ);

        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVert);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
                
        saveArray3D(m_slowness, raf);
        saveArray3D(m_weight, raf);
        saveArray3D(m_error, raf);
        
      }
      
      if (version == 1000)
      {
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_originZ);

        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVert);
        raf.writeDouble(m_inlineAngle);
        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
        
        saveArray3D(m_slowness, raf);
        saveArray3D(m_weight, raf);
        saveArray3D(m_error, raf);
      }
      
      
      raf.close();
      
      raf = new RandomAccessFile(m_waterBottomFileName, "rw");
      
      magic = 5537222;
      version = 1000;
      
      raf.writeInt(magic);
      raf.writeInt(version);

      if (version == 1000)
      {
        saveGrid(raf, m_waterBottomElevation);
      }
      
      raf.close();
      
      
      
      raf = new RandomAccessFile(m_surfaceFileName, "rw");
      
      magic = 334534534;
      version = 1000;
      
      raf.writeInt(magic);
      raf.writeInt(version);

      if (version == 1000)
      {
        saveGrid(raf, m_surfaceElevation);
        saveGrid(raf, m_surfaceGridZ);
      }
      
      raf.close();
      
      m_srcFileName = fullPath + "/" + ShotFileName;
      m_recFileName = fullPath + "/" + ReceiverFileName;
      
      saveElement(ReceiverHash, m_recFileName);
      saveElement(SourceHash, m_srcFileName);
      
      m_historyFileName = fullPath + "/History.txt";
                        
      // A model built in memory has no history yet, so one is started with a creation entry;
      // otherwise the existing History object is saved.
      if (getHistory() == null)
      {
        m_history = new History(m_historyFileName);
        getHistory().addWithTime("Model created");
        getHistory().save();
      }
      else
        getHistory().save();
      
      saveAnisotropy(fullPath);
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Removes the anisotropy file when anisotropy is not valid; otherwise writes the chunk size and
   * dimensions, then all fraction slabs followed by all azimuth slabs, each slab x-major.
   */
  protected synchronized void saveAnisotropy(String fullPath)
  {
    try
    {
      m_anisotropyFileName = fullPath + "/" + AnisotropyFileName;
      
      if (!m_anisotropyValid)
      {
        Tools_FileSystem.deleteFile(m_anisotropyFileName);        
      }
      else
      {
        RandomAccessFile raf = new RandomAccessFile(m_anisotropyFileName, "rw");
        
        int magic = 123098;
        int version = 1000;

        raf.writeInt(magic);        
        raf.writeInt(version);

        if (version == 1000)
        {
          
          raf.writeInt(m_anisotropyChunkSize);
          raf.writeInt(m_anisotropyNumX);
          raf.writeInt(m_anisotropyNumY);
          
          
          int num = 4*m_anisotropyNumX*m_anisotropyNumY;
          ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
          
          for (int z = 0; z < m_numZ; z++)
          {

            int n = 0;

            for (int x = 0; x < m_anisotropyNumX; x++)
            {
              for (int y = 0; y < m_anisotropyNumY; y++)
              {
                ba.putFloat(n, m_anisFraction[x][y][z]);
                n += 4;
              }
            }

            raf.write(ba.array(), 0, num);
          }


          for (int z = 0; z < m_numZ; z++)
          {

            int n = 0;

            for (int x = 0; x < m_anisotropyNumX; x++)
            {
              for (int y = 0; y < m_anisotropyNumY; y++)
              {
                ba.putFloat(n, m_anisFastAzimuth[x][y][z]);
                n += 4;
              }
            }

            raf.write(ba.array(), 0, num);
          }

        }
        
        raf.close();
      }
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  /**
   * Mirror of saveAnisotropy. The arrays are sized with the current numZ, so this runs after the
   * model header is read; a failure part way leaves them partly filled.
   */
  protected synchronized void readAnisotropy(String fullPath)
  {
    try 
    {
      m_anisotropyValid = false;
      m_anisFraction = null;
      m_anisFastAzimuth = null;
      
      m_anisotropyFileName = fullPath + "/" + AnisotropyFileName;
      
      if (!Tools_FileSystem.exists_file(m_anisotropyFileName))
        return;
      
      
      RandomAccessFile raf = new RandomAccessFile(m_anisotropyFileName, "rw");
      
      int magic = raf.readInt();
      
      if (magic != 123098) return;
      
      int version = raf.readInt();

      if (version == 1000)
      {
        
         m_anisotropyChunkSize = raf.readInt();
         m_anisotropyNumX      = raf.readInt();
         m_anisotropyNumY      = raf.readInt();
        
         m_anisFraction = new float[m_anisotropyNumX][m_anisotropyNumY][m_numZ];
         m_anisFastAzimuth = new float[m_anisotropyNumX][m_anisotropyNumY][m_numZ];
          
         int num = 4*m_anisotropyNumX*m_anisotropyNumY;
         ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
         
         
         for (int z = 0; z < m_numZ; z++)
         {
           raf.read(ba.array(), 0, num);
       
           int n = 0;
       
           for (int x = 0; x < m_anisotropyNumX; x++)
           {
             for (int y = 0; y < m_anisotropyNumY; y++)
             {
               m_anisFraction[x][y][z] = ba.getFloat(n);
               n += 4;
             }
           }
         }

         for (int z = 0; z < m_numZ; z++)
         {
           raf.read(ba.array(), 0, num);
       
           int n = 0;
       
           for (int x = 0; x < m_anisotropyNumX; x++)
           {
             for (int y = 0; y < m_anisotropyNumY; y++)
             {
               m_anisFastAzimuth[x][y][z] = ba.getFloat(n);
               n += 4;
             }
           }
         }        
      }
      
      raf.close();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Clears the map first, so a missing or unreadable file leaves no elements. Layout: marker,
   * version, count, then that many Element records read with that version.
   */
  protected synchronized void readElement(HashMap_Integers<Element> hash, String fileName)
  {
    try
    {      
      hash.clear();
      
      if (!Tools_FileSystem.exists_file(fileName))
        return;
      
      RandomAccessFile raf = new RandomAccessFile(fileName, "rw");

      int magic = raf.readInt();
      
      if (magic != 244) return;
      
      int version = raf.readInt();
      
      int count = raf.readInt();
      
      for (int n = 0; n < count; n++)
      {
        Element e = new Element(raf, version);
        hash.put(e, e.ID);
      }
      
      raf.close();      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  /**
   * Writes the marker, version 1000, the element count and each element's record in the map's
   * value order.
   */
  protected synchronized void saveElement(HashMap_Integers<Element> hash, String fileName)
  {
    try
    {
      RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
      
      int magic = 244;
      int version = 1000;
      
      raf.writeInt(magic);      
      raf.writeInt(version);
      
      raf.writeInt(hash.size());
      for (Element e : hash.getValues())
      {
        e.save(raf, version);      
      }
      
      
      raf.close();      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  
  /**
   * One numX*numY float plane, x-major; readGrid reads the same layout.
   */
  protected synchronized void saveGrid(RandomAccessFile raf, float[][] grid)
  {
    try
    {
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      int i = 0;
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          ba.putFloat(i, grid[ix][iy]);
          i += 4;
        }
      }
      
      raf.write(ba.array(), 0, num);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  protected synchronized void readGrid(RandomAccessFile raf, float[][] grid)
  {
    try
    {
      int num = 4*m_numX*m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      
      raf.read(ba.array(), 0, num);

      int i = 0;
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          grid[ix][iy] = ba.getFloat(i);
          i += 4;
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }    
  }
  
  
  /**
   * Allocates all per-node, surface, scratch and coarse arrays from the current sizes, but only
   * while slowness is still null, so sizes must be final before the first call. Coarse arrays hold
   * 1 + numX/4 by 1 + numY/4 cells, enough for prepCoarse's smallest block size of 4. The
   * interpolated column arrays are replaced by numZ-length ones.
   */
  public synchronized void checkMem()
  {
    try
    {
      if (m_slowness == null)
      {
        m_slowness = new float[m_numX][m_numY][m_numZ];
        m_weight = new float[m_numX][m_numY][m_numZ];
        m_error = new float[m_numX][m_numY][m_numZ];
        m_count = new float[m_numX][m_numY][m_numZ];
        
        m_waterBottomElevation = new float[m_numX][m_numY];
        
        m_surfaceElevation = new float[m_numX][m_numY];
        m_surfaceGridZ = new float[m_numX][m_numY];
        
        InterpolatedSlowness = new float[m_numZ];
        InterpolatedWeight   = new float[m_numZ];
        InterpolatedCount    = new float[m_numZ];
        
        m_tempPlane1 = new float[m_numX][m_numY];
        m_tempPlane2 = new float[m_numX][m_numY];
        m_tempPlane3 = new float[m_numX][m_numY];
        
        
        m_numCoarseX = 1 + m_numX/4;
        m_numCoarseY = 1 + m_numY/4;
       
        m_slownessCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_countCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_temp1Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_temp2Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];

        
        m_inAirCoarse = new boolean[m_numCoarseX][m_numCoarseY][m_numZ];
        
        m_tempCoarse1 = new float[m_numCoarseX][m_numCoarseY];
        m_tempCoarse2 = new float[m_numCoarseX][m_numCoarseY];
   

      }
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      
    }    
  }
  
  
  /**
   * Walks each column from the surface node downward and raises any node slower than frac times
   * the node above it. Because a raised value is used in the next comparison, the correction
   * carries down the column. Example: frac 1.0 with 2000 above and 1500 below makes the lower node
   * 2000.
   */
  public synchronized void forceIncreasingVelocity(float frac)
  {
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ-1);

          for (int z = maxIndex; z >= 1; z--)
          {
            double currentVelocity      =                1000.0f/m_slowness[x][y][z-1];
            double minimumPreferredVelocity = frac*1000.0f/m_slowness[x][y][z];
            
            if (currentVelocity < minimumPreferredVelocity)
            {
              m_slowness[x][y][z-1] = (float)(1000.0/minimumPreferredVelocity);
            }
          }
        }
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);

    }
  }
  
  
  /**
   * Resets nodes above the surface: the first node above copies the surface node, and all higher
   * ones take 1.1 times its slowness, a velocity about 9 percent lower. Example: surface slowness
   * 0.5 gives 0.5 and then 0.55.
   */
  public synchronized void prepareAirSlowness()
  {
    try
    {
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ-1);

          if ((maxIndex + 1) < m_numZ)
          {            
            m_slowness[x][y][maxIndex+1] = m_slowness[x][y][maxIndex];
          }

          for (int z = maxIndex + 2; z < m_numZ; z++)
          {
            m_slowness[x][y][z] = (1.1f*m_slowness[x][y][maxIndex]);
          }
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  /**
   * Rebuilds slowness for every column from the interactive pick collection, then calls
   * smooth_basic(6, 1) and prepareAirSlowness. Method 1 uses a profile already indexed by node
   * elevation; method 0 uses a profile sampled every quarter bin of depth below the surface. Any
   * other method value leaves slowness as it was before those two calls.
   */
  public synchronized void computeVelocityUsingPicks(int method) throws Exception
  {
    try
    {
      checkMem();

      TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
      
      double depth = m_binSizeVert*(m_numZ-1);
      double inc = 0.25*m_binSizeVert;
      pc.prepTempData(depth, inc);
      
      double[] vel = new double[m_numZ];
      
      for (int ix = 0; ix < m_numX; ix++)
      {
        for (int iy = 0; iy < m_numY; iy++)
        {
          setGridLocation(ix, iy, 0);
          
          if (method == 1)
          {
            float[] slowness = m_slowness[ix][iy];           
            pc.computeElevationProfile(WorldX, WorldY, m_originZ, m_binSizeVert, vel);
            for (int iz = 0; iz < m_numZ; iz++)
            {
              slowness[iz] = (float)(1000.0/vel[iz]);
            }
          }
            
            
          if (method == 0)
          {
            pc.computeInterpolatedProfile(WorldX, WorldY);
            double[] v = pc.TempProfile;
            double num = pc.tempSize();
            
            float[] slowness = m_slowness[ix][iy];
            
            for (int iz = 0; iz < m_numZ; iz++)
            {
              // Depth below the surface in world units; nodes at or above the surface take the
              // first sample. Example: surfaceGridZ 20.5, node 18 and bin 25 give depth 62.5,
              // which with step 6.25 is index 10. Depths past the profile use its last sample.
              double binDepth = (m_surfaceGridZ[ix][iy] - iz)*m_binSizeVert;
              
              if (binDepth <= 0.0)
              {                
                slowness[iz] = (float)(1000.0/v[0]);
              }
              else
              {
                int index = (int)(binDepth/inc);
                
                if (index < v.length)
                {
                  slowness[iz] = (float)(1000.0/v[index]);
                }
                else
                {
                  slowness[iz] = (float)(1000.0/v[v.length - 1]);
                }
              }            
            }
          }
        }
      }

      
      smooth_basic(6, 1);
      prepareAirSlowness();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);

    }
  }
  
  
  /**
   * Builds a linear starting model per column, v2 at node 0 falling to v1 at the surface node and
   * continuing to fall above it. Marine models raise v1 to at least 1.2 times water velocity, and
   * v2 is raised to at least 1.2 times v1. Layers are then box-smoothed, air nodes reset and water
   * slowness applied. Example: v1 3000, v2 9000 and surfaceGridZ 40 give 6000 at node 20.
   */
  public synchronized void setVelocityGradient(double v1, double v2) throws Exception
  {
    try
    {
      checkMem();

      if (m_forceMarineSurvey)
      {
        v1 = Math.max(v1, 1.2*m_waterVelocity);
      }
      
      v2 = Math.max(v2, 1.2*v1);
      
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ-1);
          
          
          double alpha = (v1-v2)/m_surfaceGridZ[x][y];
          
          for (int z = 0; z < m_numZ; z++)
          {
            double v = alpha*z + v2;            
            m_slowness[x][y][z] = (float)(1000.0/v);            
          }
        }
      }
      
      for (int z = 0; z < m_numZ; z++)
      {
        smoothPlane(z, 5, false, false);
      }

      prepareAirSlowness();
      
      
      prepWaterVelocity();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  /**
   * Clamps bin sizes to at least 1 and caches sine, cosine and inverse bin sizes; it must run
   * after the angle or bins change.
   */
  public synchronized void computeInternals()
  {
    try
    {
      m_cosineInlineAngle = Math.cos(m_inlineAngle);
      m_sineInlineAngle = Math.sin(m_inlineAngle);

      m_binSizeHorz = Math.max(1.0, m_binSizeHorz);
      m_binSizeVert = Math.max(1.0, m_binSizeVert);
      
      m_inverseBinSizeHorz = 1.0/m_binSizeHorz;
      m_inverseBinSizeVert = 1.0/m_binSizeVert;
      

    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * One display point per column at its node's world position, in x-major order, n = x*numY + y.
   */
  public synchronized Java2D_PaintablePointArray createPointArray()
  {
    try
    {
      int num = m_numX*m_numY;
      
      Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray();
      pa.setLength(num);
      
      
      int n = 0;
      
      for (int x = 0; x < m_numX; x++)
      {
        for (int y = 0; y < m_numY; y++)
        {
          setGridLocation(x, y, 0);
          pa.setX(n, WorldX);
          pa.setY(n, WorldY);
          n++;
        }
      }
      
      pa.UseColorScale = false;
      pa.SymbolColor = new Color(255, 111, 111, 128);
      pa.SymbolSize = 3;
      
      return pa;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return null;
    
  }
  
  
  /**
   * Converts a grid index to world: scale by bin sizes, rotate by inlineAngle and add the origin,
   * with Z unrotated. Only the Grid and World fields change, not the interpolation fields.
   */
  public synchronized void setGridLocation(int indexX, int indexY, int indexZ)
  {
    try
    {
      GridX = indexX*m_binSizeHorz;
      GridY = indexY*m_binSizeHorz;
      GridZ = indexZ*m_binSizeVert;
      
      WorldX = m_originX + m_cosineInlineAngle*GridX - m_sineInlineAngle*GridY;
      WorldY = m_originY + m_cosineInlineAngle*GridY + m_sineInlineAngle*GridX;
      WorldZ = m_originZ + GridZ;
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  
  /**
   * Holds the samples of computeStatics' vertical integration; its length, 100, sets the sample
   * count.
   */
  protected double[] m_tempVertSlowness = new double[100];
  
  
  public double TimeToIntermediateDatum = 0.0;
  public double TimeToFinalDatum = 0.0;
  public double Statics;
  
  
  /**
   * Finds an intermediate datum in the slowness column at (x, y) and passes it to computeStatics.
   * Scanning from the top node down, the datum is the first node whose velocity is at least
   * velocity; velocity at or above the deepest node's gives originZ, and at or below the top
   * node's gives the top elevation. Example: nodes from bottom up at 4000, 2500 and 1500 with
   * velocity 2000 give the middle node.
   */
  public synchronized void computeStatics_ComputeIntDatum(double x, double y, double z, double velocity, double finalDatum, double repVel)
  {
    try
    {
      setWorldLocation(x, y, true, true);
      
      double intDatum = m_originZ;
      
      double v = 1000.0/InterpolatedSlowness[0];
      
      if (velocity >= v)
      {
        intDatum = m_originZ;
        computeStatics(x, y, z, intDatum, finalDatum, repVel);
        return;
      }

      v = 1000.0/InterpolatedSlowness[m_numZ-1];
      
      if (velocity <= v)
      {
        intDatum = m_originZ + (m_numZ-1)*m_binSizeVert;
        computeStatics(x, y, z, intDatum, finalDatum, repVel);
        return;
      }
      
      
      
      for (int n = m_numZ-1; n >= 1; n--)
      {
        double v1 = 1000.0/InterpolatedSlowness[n];
        double v2 = 1000.0/InterpolatedSlowness[n-1];
        
        if (v1 >= velocity)
        {
          intDatum = m_originZ + n*m_binSizeVert;
          computeStatics(x, y, z, intDatum, finalDatum, repVel);
          return;
        }
      }
      
      computeStatics(x, y, z, m_originZ, finalDatum, repVel); 
      return;
      
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  
  /**
   * Computes time from the point down to intDatum through the model and from intDatum to
   * finalDatum at repVel; Statics is the second minus the first. The vertical path uses 100 evenly
   * spaced samples, each bilinear in X and Y at the corners setWorldLocation sets and linear in Z,
   * summed by the trapezoid rule. Example: finalDatum 100, intDatum -200 and repVel 2000 give 150
   * for the datum time. When z is not above intDatum the model time is 0.
   */
  public synchronized void computeStatics(double x, double y, double z, double intDatum, double finalDatum, double repVel)
  {
    try
    {
      TimeToFinalDatum = 1000.0*(finalDatum - intDatum)/repVel;
      
      setWorldLocation(x, y, true, true);

      TimeToIntermediateDatum = 0.0;
      
      // integrate slowness down a vertical path from z to the intermediate datum
      if (z > intDatum)
      {
        int num = m_tempVertSlowness.length;
        double dz = (z - intDatum)/(num-1);
              
        for (int n = 0; n < num; n++)
        {
          double worldZ = z - dz*n;
          double gridZ  = worldZ - m_originZ;
          
          double floatIndexZ = gridZ*m_inverseBinSizeVert;
          
          // The index is kept just inside 0..numZ so the node and its upper neighbour stay in
          // range.
          floatIndexZ = Math.max(floatIndexZ, 0.000001);
          floatIndexZ = Math.min(floatIndexZ, m_numZ-.00001);
          
          
          int indexZ = (int)floatIndexZ;
          double fracZ = floatIndexZ - indexZ;
          
          double s1 = 0.0;
          double s2 = 1e-20;
          
          s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ]*LowerWeightX*LowerWeightY*(1.0-fracZ);
          s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ]*LowerWeightX*UpperWeightY*(1.0-fracZ);
          s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ]*UpperWeightX*UpperWeightY*(1.0-fracZ);
          s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ]*UpperWeightX*LowerWeightY*(1.0-fracZ);

          s2 += LowerWeightX*LowerWeightY*(1.0-fracZ);
          s2 += LowerWeightX*UpperWeightY*(1.0-fracZ);
          s2 += UpperWeightX*UpperWeightY*(1.0-fracZ);
          s2 += UpperWeightX*LowerWeightY*(1.0-fracZ);
          
          
          // The top node has no upper neighbour; its share is left out and dividing by s2
          // renormalises the rest.
          if (indexZ < m_numZ-1)
          {
            s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ+1]*LowerWeightX*LowerWeightY*fracZ;
            s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ+1]*LowerWeightX*UpperWeightY*fracZ;
            s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ+1]*UpperWeightX*UpperWeightY*fracZ;
            s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ+1]*UpperWeightX*LowerWeightY*fracZ;

            s2 += LowerWeightX*LowerWeightY*fracZ;
            s2 += LowerWeightX*UpperWeightY*fracZ;
            s2 += UpperWeightX*UpperWeightY*fracZ;
            s2 += UpperWeightX*LowerWeightY*fracZ;
          }
          
          
          m_tempVertSlowness[n] = s1/s2;
        }
        
        

        
        
        for (int n = 1; n < num; n++)
        {
          
          double avg = 0.5*(m_tempVertSlowness[n-1] + m_tempVertSlowness[n]);
          
          TimeToIntermediateDatum += avg*dz;
          
        }
      }
      
      Statics = TimeToFinalDatum - TimeToIntermediateDatum;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }
  
  
  /**
   * Adds Z to the 2D location: the fractional Z index is clamped to 0..numZ-1 with full weight on
   * the clamped node, otherwise split linearly. Example: originZ -500, bin 25 and worldZ -440 give
   * index 2.4, lower node 2 with weight 0.6 and upper node 3 with 0.4. With interpolateGrids,
   * SlownessAtWorld blends the column the 2D call just filled.
   */
  public synchronized void setWorldLocation(double worldX, double worldY, double worldZ, boolean fixEdgeIndices, boolean interpolateGrids) throws Exception
  {
    try
    {     
      setWorldLocation(worldX, worldY, fixEdgeIndices, interpolateGrids);
      
      WorldZ = worldZ;
      
      double dz = worldZ - m_originZ;        
      GridZ = dz;
      
      
      FloatIndexZ = GridZ*m_inverseBinSizeVert;        

      if (FloatIndexZ <= 0.0) 
      {
        FloatIndexZ = 0.0;
        LowerIndexZ = 0;
        UpperIndexZ = 0;
        LowerWeightZ = 1.0f;
        UpperWeightZ = 0.0f;
      }
      
      if (FloatIndexZ >= m_numZ-1)
      {
        FloatIndexZ = m_numZ-1;
        LowerIndexZ = m_numZ-1;
        UpperIndexZ = m_numZ-1;
        LowerWeightZ = 1.0f;
        UpperWeightZ = 0.0f;
      }
      
      if (FloatIndexZ > 0.0 && FloatIndexZ < m_numZ-1)
      {
        LowerIndexZ = (int)FloatIndexZ;
        UpperIndexZ = LowerIndexZ + 1;
        
        UpperWeightZ = (float)(FloatIndexZ - LowerIndexZ);
        LowerWeightZ = 1.0f - UpperWeightZ;
      }

      
      UpperIndexValidZ = true;
      LowerIndexValidZ = true;

      
      if (!interpolateGrids) return;
      
      if (LowerIndexZ >= 0)
      {
        SlownessAtWorld = LowerWeightZ*InterpolatedSlowness[LowerIndexZ] + UpperWeightZ*InterpolatedSlowness[UpperIndexZ];        
      }
      
      return;
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  /**
   * Converts world X and Y to grid indices and bilinear weights, storing every result in the
   * public fields. When a corner falls outside the grid OnEdge is set, and with fixEdgeIndices
   * both corners collapse to the clamped edge node at full weight, so lookups return that edge
   * column. With interpolateGrids it also fills surface values and the slowness, weight and count
   * columns. Each call overwrites the previous results, so callers read them before locating
   * again.
   */
  public synchronized void setWorldLocation(double worldX, double worldY, boolean fixEdgeIndices, boolean interpolateGrids) throws Exception
  {
    try
    {
      WorldX = worldX;
      WorldY = worldY;
      
      double dx = worldX - m_originX;
      double dy = worldY - m_originY;
      
      
      // Inverse of the rotation in setGridLocation.
      GridY   =  m_cosineInlineAngle*dy - m_sineInlineAngle*dx;
      GridX   =  m_cosineInlineAngle*dx + m_sineInlineAngle*dy;
      
      FloatIndexX = GridX*m_inverseBinSizeHorz;   
      FloatIndexY = GridY*m_inverseBinSizeHorz;   
      
      LowerIndexX = (int)FloatIndexX;
      LowerIndexY = (int)FloatIndexY;
      
      while (LowerIndexX > (int)FloatIndexX) LowerIndexX--;
      while (LowerIndexY > (int)FloatIndexY) LowerIndexY--;
      
      UpperWeightX = (float)(FloatIndexX - LowerIndexX);
      UpperWeightY = (float)(FloatIndexY - LowerIndexY);
      
      LowerWeightX = 1.0f - UpperWeightX;
      LowerWeightY = 1.0f - UpperWeightY;
      
      UpperIndexValidX = (LowerIndexX + 1 < m_numX);
      UpperIndexValidY = (LowerIndexY + 1 < m_numY);
      
      LowerIndexValidX = (LowerIndexX >= 0);
      LowerIndexValidY = (LowerIndexY >= 0);
      
      if (LowerIndexValidX && LowerIndexValidY && UpperIndexValidX && UpperIndexValidY)
      {
        OnEdge = false;
        UpperIndexX = LowerIndexX + 1;
        UpperIndexY = LowerIndexY + 1;        
      }
      else
      {        
        OnEdge = true;
        
        EdgeIndexX = LowerIndexX;
        EdgeIndexX = Math.max(EdgeIndexX, 0);
        EdgeIndexX = Math.min(EdgeIndexX, m_numX-1);
        
        EdgeIndexY = LowerIndexY;
        EdgeIndexY = Math.max(EdgeIndexY, 0);
        EdgeIndexY = Math.min(EdgeIndexY, m_numY-1);
        
        if (fixEdgeIndices)
        {
          LowerIndexX = EdgeIndexX;
          UpperIndexX = LowerIndexX;
          
          LowerIndexY = EdgeIndexY;
          UpperIndexY = LowerIndexY;
          
          LowerWeightX = 1.0f;
          LowerWeightY = 1.0f;
          
          UpperWeightX = 0.0f;
          UpperWeightY = 0.0f;
        }
      }
      
      if (!interpolateGrids) return;
      
      // Off the grid without edge fixing the corner indices are not clamped and could fall outside
      // the arrays, so interpolation is refused here.
      if (OnEdge && !fixEdgeIndices) throw new Exception("fixEdgeIndices == false");

      
      InterpolatedWaterBottom = 
      LowerWeightX*LowerWeightY*m_waterBottomElevation[LowerIndexX][LowerIndexY] +
      UpperWeightX*LowerWeightY*m_waterBottomElevation[UpperIndexX][LowerIndexY] +
      UpperWeightX*UpperWeightY*m_waterBottomElevation[UpperIndexX][UpperIndexY] +
      LowerWeightX*UpperWeightY*m_waterBottomElevation[LowerIndexX][UpperIndexY];
      
      
      
      InterpolatedElevation = 
      LowerWeightX*LowerWeightY*m_surfaceElevation[LowerIndexX][LowerIndexY] +
      UpperWeightX*LowerWeightY*m_surfaceElevation[UpperIndexX][LowerIndexY] +
      UpperWeightX*UpperWeightY*m_surfaceElevation[UpperIndexX][UpperIndexY] +
      LowerWeightX*UpperWeightY*m_surfaceElevation[LowerIndexX][UpperIndexY];
      
      
      
      InterpolatedGridZ = 
      LowerWeightX*LowerWeightY*m_surfaceGridZ[LowerIndexX][LowerIndexY] +
      UpperWeightX*LowerWeightY*m_surfaceGridZ[UpperIndexX][LowerIndexY] +
      UpperWeightX*UpperWeightY*m_surfaceGridZ[UpperIndexX][UpperIndexY] +
      LowerWeightX*UpperWeightY*m_surfaceGridZ[LowerIndexX][UpperIndexY];
      
      
      // Columns are interpolated for every Z so that later Z lookups need no further corner
      // access.
      for (int n = 0; n < m_numZ; n++)
      {
        InterpolatedSlowness[n] = 
        LowerWeightX*LowerWeightY*m_slowness[LowerIndexX][LowerIndexY][n] +
        UpperWeightX*LowerWeightY*m_slowness[UpperIndexX][LowerIndexY][n] +
        UpperWeightX*UpperWeightY*m_slowness[UpperIndexX][UpperIndexY][n] +
        LowerWeightX*UpperWeightY*m_slowness[LowerIndexX][UpperIndexY][n];
        
        InterpolatedWeight[n] = 
        LowerWeightX*LowerWeightY*m_weight[LowerIndexX][LowerIndexY][n] +
        UpperWeightX*LowerWeightY*m_weight[UpperIndexX][LowerIndexY][n] +
        UpperWeightX*UpperWeightY*m_weight[UpperIndexX][UpperIndexY][n] +
        LowerWeightX*UpperWeightY*m_weight[LowerIndexX][UpperIndexY][n];
        
        InterpolatedCount[n] = 
          LowerWeightX*LowerWeightY*m_count[LowerIndexX][LowerIndexY][n] +
          UpperWeightX*LowerWeightY*m_count[UpperIndexX][LowerIndexY][n] +
          UpperWeightX*UpperWeightY*m_count[UpperIndexX][UpperIndexY][n] +
          LowerWeightX*UpperWeightY*m_count[LowerIndexX][UpperIndexY][n];
        
      }
      
      return;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
  
  /**
   * Same search as computeStatics_ComputeIntDatum, returning the datum elevation instead of
   * computing statics.
   */
  public double getElevationAtVelocity(double x, double y, double v) throws Exception
  {
    try
    {
      setWorldLocation(x, y, true, true);
      
      double intDatum = m_originZ;
      
      double vel = 1000.0/InterpolatedSlowness[0];
      
      if (v >= vel)
      {
        intDatum = m_originZ;
        return intDatum;
      }

      vel = 1000.0/InterpolatedSlowness[m_numZ-1];
      
      if (v <= vel)
      {
        intDatum = m_originZ + (m_numZ-1)*m_binSizeVert;
        return intDatum;
      }
      
      
      
      for (int n = m_numZ-1; n >= 1; n--)
      {
        double v1 = 1000.0/InterpolatedSlowness[n];
        double v2 = 1000.0/InterpolatedSlowness[n-1];
        
        if (v1 >= v)
        {
          intDatum = m_originZ + n*m_binSizeVert;
          return intDatum;
        }
      }
      
      return m_originZ; 
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  
}
