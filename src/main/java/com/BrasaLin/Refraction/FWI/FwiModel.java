/*
 * Holds a 3D slowness model on a grid rotated horizontally by an inline angle, whose vertical
 * index grows upward from a bottom origin, with per-node weight and error, per-column surface and
 * water-bottom data, and per-shot and per-receiver misfit accumulators. Models come from a saved
 * directory, a parent's geometry, or a grid sized around the live stations of the project's
 * receiver and shot tables, and can be seeded by setVelocityGradient or computeVelocityUsingPicks.
 * The location calls write public fields that later steps read, so callers such as populateProfile
 * and computeStatics depend on call order. Smoothing passes through coarse block grids built by
 * prepCoarse.
 */
package com.BrasaLin.Refraction.FWI;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FwiModel {

  /**
   * Accumulates misfit for one shot or receiver ID. The file constructor and save must keep the
   * same field order for version 1000: ID, then Count, Error, Residual and ComputedResidual.
   */
  public static class Element {
    public int    ID;
    /**
     * Starts just above zero rather than at zero, so after three addError calls Count is 3.00001,
     * not 3.
     */
    public double Count    = .00001;
    public double Error    = 0.0f;
    public double Residual = 0.0f;

    public double ComputedResidual = 0.0f;

    public Element(int id) {
      ID = id;
    }

    /**
     * Only version 1000 is understood. Any other version reads nothing, leaves the defaults and
     * does not advance the file pointer. A read failure is recorded rather than thrown, which can
     * leave the element partly filled.
     */
    public Element(RandomAccessFile raf, int version) {
      try {
        if (version == 1000) {
          ID = raf.readInt();
          Count = raf.readDouble();
          Error = raf.readDouble();
          Residual = raf.readDouble();
          ComputedResidual = raf.readDouble();
        }
      }
      catch (Exception ex) {
        ExceptionMonitor.add(ex);
      }
    }

    /**
     * Writes the five values in the order the file constructor reads them. Versions other than
     * 1000 write nothing.
     */
    public void save(RandomAccessFile raf, int version) {
      try {
        if (version == 1000) {
          raf.writeInt(ID);
          raf.writeDouble(Count);
          raf.writeDouble(Error);
          raf.writeDouble(Residual);
          raf.writeDouble(ComputedResidual);
        }
      }
      catch (Exception ex) {
        ExceptionMonitor.add(ex);
      }
    }

    /**
     * Error sums magnitudes and Residual sums signed values, so errors of 2 and -3 give Error 5,
     * Residual -1 and Count 2.00001.
     */
    public void addError(float error) {
      Count += 1;
      Error += (double)Math.abs(error);
      Residual += (double)error;
    }
  }

  /**
   * Returns the accumulator for a shot ID, creating and storing a fresh one on first request so
   * repeated calls share one object. HashMap_Integers.put takes the value before the key, as
   * readElement also does. Any exception is recorded and null is returned.
   */
  public Element getShotElement(int id) {
    try {
      if (!SourceHash.containsKey(id)) {
        SourceHash.put(new Element(id), id);
      }
      return SourceHash.get(id);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Same lookup-or-create behaviour as getShotElement, applied to the receiver map.
   */
  public Element getReceiverElement(int id) {
    try {
      if (!ReceiverHash.containsKey(id)) {
        ReceiverHash.put(new Element(id), id);
      }
      return ReceiverHash.get(id);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  /**
   * Shot accumulators keyed by shot ID. getShotElement fills this map lazily, read clears and
   * refills it, and save and saveSourceHash write it.
   */
  public HashMap_Integers<Element> SourceHash = new HashMap_Integers<Element>();

  public HashMap_Integers<Element> ReceiverHash = new HashMap_Integers<Element>();

  /**
   * read and save set these two names to files inside the model directory. On models built by the
   * other constructors they stay null until save runs; before that, saveSourceHash and
   * saveReceiverHash fail and the failure is only recorded.
   */
  protected String m_srcFileName;

  protected String m_recFileName;

  /**
   * Rewrites the receiver file in place. The file is opened without truncation, but readElement
   * reads only the stored count of entries, so bytes left over from a longer earlier file are
   * never read.
   */
  public void saveReceiverHash() {
    try {
      saveElement(ReceiverHash, m_recFileName);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void saveSourceHash() {
    try {
      saveElement(SourceHash, m_srcFileName);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // ==================== Grid Geometry ===============================

  protected double m_originX      = 0;

  /**
   * Together with m_originX and m_originZ, this is the world position of grid node (0,0,0), the
   * model's lowest corner, because vertical indices grow upward from m_originZ in steps of
   * m_binSizeVert.
   */
  protected double m_originY      = 0;

  protected double m_originZ      = 0;

  protected double m_binSizeHorz  = 25.0;

  protected double m_binSizeVert  = 25.0;

  /**
   * Rotation of the grid's X axis from world X. It is in radians, because computeInternals passes
   * it straight to Math.cos and Math.sin.
   */
  protected double m_inlineAngle  = 0.0;

  public double originZ() {
    return m_originZ;
  }

  public double originX() {
    return m_originX;
  }

  public double originY() {
    return m_originY;
  }

  public double binSizeHorz() {
    return m_binSizeHorz;
  }

  public double binSizeVert() {
    return m_binSizeVert;
  }

  public double inlineAngle() {
    return m_inlineAngle;
  }

  /**
   * Node counts per axis. checkMem sizes every grid from these counts, so they must be set before
   * it runs.
   */
  protected int m_numX = 0;

  protected int m_numY = 0;

  protected int m_numZ = 0;

  public int numX() {
    return m_numX;
  }

  public int numY() {
    return m_numY;
  }

  public int numZ() {
    return m_numZ;
  }

  // internals, not part of the file, computed from other variables
  protected double m_cosineInlineAngle    = 0;

  /**
   * The cosine and sine cache the inline angle, and the two inverses cache 1 / bin size.
   * computeInternals must run after the bin sizes or the angle change. Until it runs, the sine and
   * cosine are 0 and every rotated coordinate collapses to zero.
   */
  protected double m_sineInlineAngle      = 0;

  protected double m_inverseBinSizeHorz   = 1;

  protected double m_inverseBinSizeVert   = 1;

  // ==================== General Attributes ===========================

  protected boolean m_forceMarineSurvey;

  /**
   * Used only when m_forceMarineSurvey is set. prepWaterVelocity fills water nodes with 1000 /
   * this value, and setVelocityGradient keeps the top velocity at least 1.2 times it.
   */
  protected double  m_waterVelocity;

  public boolean forceMarineSurvey() {
    return m_forceMarineSurvey;
  }

  public double waterVelocity() {
    return m_waterVelocity;
  }

  /**
   * Water depth per column, taken from the project's WaterDepth values. It is a positive depth, so
   * populateProfile and prepWaterVelocity negate it to get an elevation.
   */
  protected float[][] m_waterBottomElevation;

  public float[][] waterBottomElevation() {
    return m_waterBottomElevation;
  }

  // ===== File names
  
  protected String m_name = "";

  protected String m_gridFileName;

  protected String m_surfaceFileName;

  protected String m_waterBottomFileName;

  /**
   * File names inside the model directory. read and save join each one to the project's FWI path
   * and the model name.
   */
  public static final String ModelFileName          = "Model.slowness";

  public static final String SurfaceFileName        = "Model.surface";

  public static final String WaterBottomFileName    = "WaterBottom.surface";

  public static final String ReceiverFileName       = "Model.receivers";

  public static final String ShotFileName           = "Model.shots";

  public static final String AnisotropyFileName     = "Model.anisotropy";

  // ==================== Grids ================================

  public String name() {
    return m_name;
  }

  /**
   * Slowness per node, indexed [x][y][z] and stored as 1000 / velocity, so a velocity of 2000 is
   * stored as 0.5. Every velocity read back from it is computed as 1000 / slowness.
   */
  protected float[][][]     m_slowness;

  /**
   * smooth replaces these per-node weights with the sum of the scaled coarse and fine weights.
   */
  protected float[][][]     m_weight;

  /**
   * smooth overwrites this grid with the blended slowness it smooths from.
   * updateParentWeightAndError adds it into a parent model.
   */
  protected float[][][]     m_error;

  // ===== Functions
  
  public float[][][] slowness() {
    return m_slowness;
  }

  public float[][][] weight() {
    return m_weight;
  }

  public float[][][] error() {
    return m_error;
  }

  /**
   * Scratch planes for smoothPlane. The first holds unsmoothed slowness and the second holds
   * weights, so each plane is smoothed from a copy rather than from values already updated.
   */
  protected float[][] m_tempPlane1;

  protected float[][] m_tempPlane2;

  protected float[][] m_tempPlane3;

  // ==================== Surface Definition ================

  protected float[][] m_surfaceElevation;

  /**
   * Surface elevation expressed as a fractional vertical index, (elevation - m_originZ) /
   * m_binSizeVert. With origin -950 and bin 25, an elevation of 100 gives 42. Nodes whose index
   * exceeds this value lie above the surface and are treated as air.
   */
  protected float[][] m_surfaceGridZ;

  public float[][] surfaceElevation() {
    return m_surfaceElevation;
  }

  public float[][] surfaceGridZ() {
    return m_surfaceGridZ;
  }

  // ==================== Coarse Filtering ================
  
  // these grids are for smoothing

  protected float[][][] m_slownessCoarse;

  /**
   * Block-averaged grids used by prepCoarse and smooth. Each coarse cell covers m_coarseRadius
   * fine columns in x and in y, and a single fine level in z.
   */
  protected float[][][] m_weightCoarse;

  /**
   * Snapshots of the coarse slowness and weight. Each filling or smoothing pass reads from these,
   * so it sees values from before the pass.
   */
  protected float[][][] m_temp1Coarse;

  protected float[][][] m_temp2Coarse;
  
  /**
   * True where a coarse cell's averaging window held no node at or below the surface. Such cells
   * are skipped when filling and smoothing.
   */
  protected boolean[][][] m_inAirCoarse;

  protected float[][] m_tempCoarse1;

  protected float[][] m_tempCoarse2;

  /**
   * Allocated coarse counts are 1 + num / 5. These always cover the ceiling counts prepCoarse
   * uses, because its block width is never below 5.
   */
  protected int       m_numCoarseX;

  protected int       m_numCoarseY;

  // ==================== Interpolation ===============================
  
  // input
  public double WorldX;

  /**
   * Holds both input and output of the location calls: setGridLocation writes world coordinates
   * here, and setWorldLocation records its inputs here.
   */
  public double WorldY;

  public double WorldZ;

  // output
  public double GridX;

  /**
   * Offsets from the origin after rotation into the grid frame, in world units before division by
   * the bin size.
   */
  public double GridY;

  public double GridZ;

  /**
   * Fractional node indices, i.e. the grid-frame offsets multiplied by the inverse bin size.
   */
  public double FloatIndexX;

  public double FloatIndexY;

  public double FloatIndexZ;

  /**
   * Floors of the fractional indices. When edges are fixed they are clamped into the grid.
   */
  public int    LowerIndexX;

  public int    LowerIndexY;

  public int    LowerIndexZ;

  /**
   * Linear interpolation weights. Upper is the fractional part and Lower is 1 minus it, so index
   * 3.25 gives 0.75 on node 3 and 0.25 on node 4.
   */
  public float  LowerWeightX;

  public float  LowerWeightY;

  public float  LowerWeightZ;

  public float  UpperWeightX;

  public float  UpperWeightY;

  public float  UpperWeightZ;

  /**
   * Whether each neighbour lies inside the grid. The vertical call always sets the Z flags true.
   */
  public boolean LowerIndexValidX;

  public boolean LowerIndexValidY;

  public boolean LowerIndexValidZ;

  public boolean UpperIndexValidX;

  public boolean UpperIndexValidY;

  public boolean UpperIndexValidZ;

  /**
   * Bilinear values of the surface index, the surface elevation and the water depth at the last
   * location. They are filled only when grids are interpolated.
   */
  public float    InterpolatedGridZ;

  public float    InterpolatedElevation;

  public float    InterpolatedWaterBottom;
  
  // ==================== Profile Interpolation ========================

  public float[]  InterpolatedSlowness = new float[20];

  /**
   * Per-level bilinear slowness and weight columns at the last location. checkMem resizes both
   * arrays to m_numZ, and SlownessAtWorld interpolates vertically within this column.
   */
  public float[]  InterpolatedWeight   = new float[20];

  // =================== Old  Interpolation ============================
  
  // used by the weathering velocity computation
  public float    SlownessAtWorld;

  /**
   * Set when any of the four horizontal neighbours falls outside the grid. EdgeIndexX and
   * EdgeIndexY then hold the lower index clamped into range.
   */
  public boolean  OnEdge               = false;

  public int      EdgeIndexX;

  public int      EdgeIndexY;

  /**
   * Upper neighbours for the last horizontal location. They are reassigned only for locations
   * fully inside the grid or when edges are fixed; otherwise they keep values from an earlier
   * call.
   */
  public int      UpperIndexX;

  public int      UpperIndexY;

  public int      UpperIndexZ          = 0;

  // ======================= Smoothing ================================
  
  protected int m_coarseRadius;

  /**
   * Number of coarse blocks needed to cover the grid, equal to the ceiling of m_numX /
   * m_coarseRadius.
   */
  protected int m_numValidCoarseX;

  protected int m_numValidCoarseY;

  // ======================= HISTORY ==================================

  protected String  m_historyFileName;

  /**
   * Null until read or save creates it, so getHistory can return null on models built from a
   * parent or from the tables.
   */
  protected History m_history;

// ==========================================================================================  
  
  public FwiModel(String name) throws Exception {
    // read records its own failures instead of rethrowing them. A bad or missing model therefore
    // leaves an instance holding whatever was read before the failure, rather than reaching this
    // catch.
    try {
      read(name);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  // constructor with parent settings
  public FwiModel(FwiModel parentModel) throws Exception {
    // Copies only the geometry, the marine settings and the per-column surfaces. Slowness comes
    // from copySlownessFromParent, weight and error start at zero, and the element maps, file
    // names and history stay empty or null.
    try {
      m_binSizeHorz = parentModel.binSizeHorz();
      m_binSizeVert = parentModel.binSizeVert();
      m_inlineAngle = parentModel.inlineAngle();

      // Needs only the bin sizes and angle already copied. It also raises bin sizes below 1 up to
      // 1.
      computeInternals();

      m_originX = parentModel.originX();
      m_originY = parentModel.originY();
      m_originZ = parentModel.originZ();

      m_numX = parentModel.numX();
      m_numY = parentModel.numY();
      m_numZ = parentModel.numZ();

      m_forceMarineSurvey = parentModel.forceMarineSurvey();
      m_waterVelocity = parentModel.waterVelocity();

      // Must follow the count copies, since checkMem sizes every array from m_numX, m_numY and
      // m_numZ.
      checkMem();

      float[][] parentElevation = parentModel.surfaceElevation();
      float[][] parentGridZ = parentModel.surfaceGridZ();
      float[][] parentWaterBottom = parentModel.waterBottomElevation();
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          m_surfaceElevation[x][y] = parentElevation[x][y];
          m_surfaceGridZ[x][y] = parentGridZ[x][y];
          m_waterBottomElevation[x][y] = parentWaterBottom[x][y];
        }
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Indexes the parent by this model's counts, so the parent must be at least as large on each
   * axis.
   */
  public void copySlownessFromParent(FwiModel parentModel) throws Exception {
    try {
      float[][][] slowness = parentModel.slowness();
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          for (int z = 0; z < m_numZ; z++) {
            m_slowness[x][y][z] = slowness[x][y][z];
          }
        }
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Adds this model's weight and error into the parent's arrays in place. Calls from several child
   * models therefore accumulate all their contributions in the parent.
   */
  public void updateParentWeightAndError(FwiModel parentModel) throws Exception {
    try {
      float[][][] weight = parentModel.weight();
      float[][][] error = parentModel.error();
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          for (int z = 0; z < m_numZ; z++) {
            weight[x][y][z] = weight[x][y][z] + m_weight[x][y][z];
            error[x][y][z] = error[x][y][z] + m_error[x][y][z];
          }
        }
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  // constructor that obtains bounds from the receiver and shot tables, and
  // optionally creates grids
  public FwiModel(double inlineAngle, double maxDepth, double binSizeHorz, double binSizeVert, boolean allocateMemory,
    boolean forceMarineSurvey, double waterVelocity) throws Exception {
    // Makes two passes over the live stations. The first finds the rotated minimum X and Y and the
    // lowest elevation to fix the origin; the second finds the index span to size the grid. Killed
    // rows are skipped in both passes.
    try {
      m_forceMarineSurvey = forceMarineSurvey;
      m_waterVelocity = waterVelocity;

      m_binSizeHorz = binSizeHorz;
      m_binSizeVert = binSizeVert;
      m_inlineAngle = inlineAngle;

      computeInternals();

      // determine origin
      double minGridX = Double.MAX_VALUE;
      // m_originX and m_originY are still zero here, so setWorldLocation yields plain rotated
      // world coordinates. maxWaterDepth starts at Double.MIN_VALUE, the smallest positive double,
      // so it never ends below zero.
      double minGridY = Double.MAX_VALUE;
      double minWorldZ = Double.MAX_VALUE;
      double maxWaterDepth = Double.MIN_VALUE;

      // pass 0 receivers, pass 1 shots
      for (int loop = 0; loop <= 1; loop++) {
        Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        if (loop == 1) {
          table = RefractionStaticsProject.singleton().shotTable();
        }

        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int indexZ = table.column_indexOfColumn("Elevation");
        int indexDead = table.column_indexOfColumn("Killed");
        // Sentinel column index. It is read only after m_forceMarineSurvey has selected the real
        // column.
        int indexWaterDepth = -9999;
        if (m_forceMarineSurvey) {
          indexWaterDepth = table.column_indexOfColumn("WaterDepth");
        }

        for (int n = 0; n < table.row_count(); n++) {
          if (table.getBool(n, indexDead)) continue;

          double x = table.getDouble(n, indexX);
          double y = table.getDouble(n, indexY);
          double z = table.getDouble(n, indexZ);
          double waterDepth = 0;

          if (m_forceMarineSurvey) {
            // Marine stations are placed at elevation 0 and the deepest water depth is tracked.
            // Land stations are lowered by 10, so the lowest elevation found is 10 below the
            // lowest station.
            z = 0;
            waterDepth = table.getDouble(n, indexWaterDepth);
            maxWaterDepth = Math.max(maxWaterDepth, waterDepth);
          }
          else {
            z -= 10;
          }

          setWorldLocation(x, y, z, false, false);
          // The 10-unit margin under the smallest rotated coordinates puts every station at a
          // positive fractional index once the origin is set. That is what the validity checks in
          // the second pass require.
          minGridX = Math.min(minGridX, GridX - 10.0);
          minGridY = Math.min(minGridY, GridY - 10.0);
          minWorldZ = Math.min(minWorldZ, z);
        } // each row
      } // shots and receivers

      // Rotates the grid-frame minimum back to world coordinates, using the inverse of the
      // rotation in setWorldLocation, which is the same form setGridLocation uses. Grid index
      // (0,0) therefore sits at that minimum.
      m_originX = m_cosineInlineAngle * minGridX - m_sineInlineAngle * minGridY;
      m_originY = m_cosineInlineAngle * minGridY + m_sineInlineAngle * minGridX;
      int numMarinesNodes = 0;
      if (m_forceMarineSurvey) {
        // The bottom is placed at the deepest water plus maxDepth below zero, then rounded toward
        // zero to whole bins so that the top node lands exactly at 0. With water 40, maxDepth 500
        // and bin 25, 540 / 25 gives 21, so there are 22 nodes and the origin is -525.
        m_originZ = -maxWaterDepth - maxDepth;
        numMarinesNodes = (int)(Math.abs(m_originZ) / binSizeVert) + 1;
        m_originZ = 0 - binSizeVert * (numMarinesNodes - 1);
      }
      else {
        m_originZ = minWorldZ - maxDepth;
        // snap origin to a multiple of the vertical bin size, two bins lower
        int tempZ = (int)(m_originZ / binSizeVert) - 2;
        // Truncation is toward zero. A lowest station of 100 (90 after lowering), maxDepth 1000
        // and bin 25 give -910 / 25 = -36.4, truncated to -36; minus 2 gives -38, so the origin is
        // -950.
        m_originZ = tempZ * binSizeVert;
      }

      // set model size
      int minIndexX = Integer.MAX_VALUE;
      // This pass uses the final origin, so every index found is relative to node 0.
      int minIndexY = Integer.MAX_VALUE;
      int maxIndexX = Integer.MIN_VALUE;
      int maxIndexY = Integer.MIN_VALUE;
      int maxIndexZ = Integer.MIN_VALUE;
      for (int loop = 0; loop <= 1; loop++) {
        Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
        if (loop == 1) {
          table = RefractionStaticsProject.singleton().shotTable();
        }

        int indexX = table.column_indexOfColumn("Easting");
        int indexY = table.column_indexOfColumn("Northing");
        int indexZ = table.column_indexOfColumn("Elevation");
        int indexDead = table.column_indexOfColumn("Killed");
        int indexWaterDepth = -9999;
        if (m_forceMarineSurvey) {
          indexWaterDepth = table.column_indexOfColumn("WaterDepth");
        }

        for (int n = 0; n < table.row_count(); n++) {
          if (table.getBool(n, indexDead)) continue;
          double x = table.getDouble(n, indexX);
          double y = table.getDouble(n, indexY);
          double z = table.getDouble(n, indexZ);

          setWorldLocation(x, y, false, false);

          // Guards the margin chosen above: a negative lower index would mean the origin does not
          // lie below and beside every station.
          if (!LowerIndexValidX) throw new Exception("LowerIndexValidX == false");
          if (!LowerIndexValidY) throw new Exception("LowerIndexValidY == false");

          // interpolation uses this 2x2 grid in x and y, this will ensure
          // this worst case will be included even if grid is
          // aligned with data with a fraction near 1.0.
          minIndexX = Math.min(minIndexX, LowerIndexX);
          // X reserves two nodes past each station's lower index and Y reserves one, widening the
          // grid past each interpolation pair.
          minIndexY = Math.min(minIndexY, LowerIndexY);
          maxIndexX = Math.max(maxIndexX, LowerIndexX + 2);
          maxIndexY = Math.max(maxIndexY, LowerIndexY + 1);
          // Uses the raw station elevation, not the lowered one. Station 100 with origin -950 and
          // bin 25 lands on node 42, giving maxIndexZ 43 and m_numZ 44.
          int nodeZ = (int)((z - m_originZ) / m_binSizeVert);
          maxIndexZ = Math.max(maxIndexZ, nodeZ + 1);
        }
      } // shots and receivers

      m_numX = 1 + maxIndexX - minIndexX;
      m_numY = 1 + maxIndexY - minIndexY;
      m_numZ = 1 + maxIndexZ;
      // Marine models use the node count chosen together with the origin, whose top node sits at
      // 0, instead of the station span.
      if (m_forceMarineSurvey) {
        m_numZ = numMarinesNodes;
      }

      // Without allocation only geometry is set. With it, the surfaces are sampled and a 3000 to
      // 9000 gradient seeds slowness, and setVelocityGradient itself fills the water layer last.
      if (allocateMemory) {
        checkMem();
        initializeSurface();
        if (m_forceMarineSurvey) {
          initializeWaterBottom();
        }
        setVelocityGradient(3000, 9000);
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  public History getHistory() {
    return m_history;
  }

  /**
   * Applies to marine models only. Each column's water bottom, a depth below 0, becomes a vertical
   * index, and every node from one above it up to the top gets water slowness 1000 /
   * m_waterVelocity. With origin -525, bin 25 and depth 40, (-40 + 525) / 25 = 19.4 truncates to
   * 19, so nodes 20 and up become water.
   */
  public void prepWaterVelocity() throws Exception {
    try {
      if (!forceMarineSurvey()) return;

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          float depth = m_waterBottomElevation[ix][iy];
          float heightAboveOrigin = (float)(-depth - m_originZ);
          int index = (int)(heightAboveOrigin / m_binSizeVert);
          // Clamping to 1 keeps nodes 0 and 1 out of the water fill, even when the water bottom
          // lies below the grid.
          if (index < 1) index = 1;

          for (int iz = index + 1; iz < m_numZ; iz++) {
            m_slowness[ix][iy][iz] = 1000f / (float)m_waterVelocity;
          }
        } // model Y
      } // model X
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public void initializeWaterBottom() throws Exception {
    try {
      // Interpolates the project's WaterDepth values onto a grid at the model's horizontal bin
      // size, then samples it with getNearestValue at each column's world position.
      // setGridLocation supplies that position and overwrites the shared location fields as it
      // does so.
      Grid3D grid = Tools_RefractionStaticsProject.getInterpolatedGrid(m_binSizeHorz, m_binSizeHorz, "WaterDepth", true);

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {

          setGridLocation(ix, iy, 0);
          float z = grid.getNearestValue(WorldX, WorldY, true);

          m_waterBottomElevation[ix][iy] = z;
        } // model Y
      }

    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public void initializeSurface() throws Exception {
    try {
      // Samples Elevation the same way initializeWaterBottom samples WaterDepth, but marine
      // surfaces are forced to 0. The grid index is (z - origin) / bin, so elevation 100 with
      // origin -950 and bin 25 gives 42.
      Grid3D surfGrid = Tools_RefractionStaticsProject.getInterpolatedGrid(m_binSizeHorz, m_binSizeHorz, "Elevation", true);

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {

          setGridLocation(ix, iy, 0);
          float z = surfGrid.getNearestValue(WorldX, WorldY, true);
          if (m_forceMarineSurvey) z = 0;
          float gridz = (z - (float)m_originZ) * (float)m_inverseBinSizeVert;
          m_surfaceElevation[ix][iy] = z;
          m_surfaceGridZ[ix][iy] = gridz;

        } // model Y
      }

    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public FwiModelProfile createNewProfile() throws Exception {
    try {
      // The profile shares this model's vertical sampling, which populateProfile relies on when it
      // copies m_numZ levels per sample.
      return new FwiModelProfile(m_binSizeVert, m_originZ, m_numZ);
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Returns false, leaving the profile's data unfilled, when setEndpoints yields fewer than two
   * valid samples. Otherwise each sample from 0 to MaxValidX inclusive is located with edges fixed
   * and grids interpolated, and the shared fields are copied into the profile. Afterwards those
   * fields describe the last sample.
   */
  public boolean populateProfile(FwiModelProfile profile, double x1, double y1, double x2, double y2) throws Exception {
    try {
      profile.setEndpoints(x1, y1, x2, y2);
      if (profile.MaxValidX < 1) return false;

      profile.ForceMarineSurvey = forceMarineSurvey();

      for (int n = 0; n <= profile.MaxValidX; n++) {
        setWorldLocation(profile.WorldX[n], profile.WorldY[n], true, true);
        // Water depth is stored negated, as an elevation.
        profile.WaterBottomZ[n] = -InterpolatedWaterBottom;
        profile.GridZ[n] = InterpolatedGridZ;
        profile.Elevation[n] = InterpolatedElevation;

        for (int iz = 0; iz < m_numZ; iz++) {
          profile.Slowness[n][iz] = InterpolatedSlowness[iz];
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
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }

    return true;
  }

  public boolean PrintCoarseCorner = false;
  /**
   * When set, prepCoarse prints its bottom-level debug tables.
   */
  public boolean PrintBottomLayer  = false;

  /**
   * Mean coarse weight after prepCoarse's final square-root step. smooth divides the mean fine
   * weight by this value.
   */
  protected float m_averageCoarseWeight;

  protected float m_averageWeight;

  /**
   * Builds the coarse grids in three stages. First it averages the fine grid into blocks, then it
   * repeatedly fills low-weight blocks from ever wider neighbourhoods, and finally it applies a 5
   * by 5 horizontal smoothing whose summed weight is square-rooted into the coarse weight. It also
   * sets m_averageCoarseWeight. Failures are recorded, not thrown.
   */
  public void prepCoarse(int radiusX, int radiusZ, boolean useweight, boolean usedistance) {
    try {
      // Block width in fine columns, never below 5. With 23 columns and width 5 there are 5
      // blocks, and the last one covers only 3 columns.
      m_coarseRadius = Math.max(5, radiusX);

      m_numValidCoarseX = m_numX / m_coarseRadius;
      if (m_numX % m_coarseRadius != 0) m_numValidCoarseX++;

      m_numValidCoarseY = m_numY / m_coarseRadius;
      if (m_numY % m_coarseRadius != 0) m_numValidCoarseY++;


      float[] maxWeightZ = new float[m_numZ];
      for (int cz = 0; cz < m_numZ; cz++)
        maxWeightZ[cz] = 0;
      
      float maxWeight = 0;
      // fill in coarse data with weighted averages
      for (int cx = 0; cx < m_numValidCoarseX; cx++) {
        for (int cy = 0; cy < m_numValidCoarseY; cy++) {

          for (int cz = 0; cz < m_numZ; cz++) {

            // Starting at 1e-20 makes an empty or zero-weight window divide to slowness 0 instead
            // of NaN.
            float sumWeight = 1e-20f;
            float sumSlowness = 0;
            int numNotInAir = 0;
            if (cx == m_numValidCoarseX-1 && cy == m_numValidCoarseY/2) {
              numNotInAir = 0;
            }
            m_slownessCoarse[cx][cy][cz] = 0;
            m_weightCoarse[cx][cy][cz] = 1e-20f;

            // Covers the block's own fine columns, trimmed at the grid edge, and radiusZ levels on
            // each side vertically.
            int minx = cx * m_coarseRadius;
            int maxx = Math.min(minx + m_coarseRadius - 1, m_numX - 1);

            int miny = cy * m_coarseRadius;
            int maxy = Math.min(miny + m_coarseRadius - 1, m_numY - 1);

            int minz = Math.max(cz - radiusZ, 0);
            int maxz = Math.min(cz + radiusZ, m_numZ - 1);

            for (int x = minx; x <= maxx; x++) {
              for (int y = miny; y <= maxy; y++) {
                for (int z = minz; z <= maxz; z++) {
                  // Nodes above the column's surface index are air and are left out.
                  if (z > m_surfaceGridZ[x][y]) {
                    continue;
                  }
                  numNotInAir++;
                  float weight = m_weight[x][y][z];
                  // Downweights other levels by distance: the same level counts 1, one level away
                  // 1/3, two away 1/5.
                  weight = weight * .5f / (0.5f + Math.abs((float)(z-cz)));
                  float slowness = m_slowness[x][y][z];
                  sumSlowness += slowness * weight;
                  sumWeight += weight;
                }// z
              } // y
            } // x

            m_inAirCoarse[cx][cy][cz] = numNotInAir == 0;  // if none in final window, this should be forced to be air
            m_slownessCoarse[cx][cy][cz] = sumSlowness/sumWeight;
            m_weightCoarse[cx][cy][cz] = sumWeight;
            maxWeightZ[cz] = Math.max(maxWeightZ[cz], sumWeight);  // just for debugging
            maxWeight = Math.max(maxWeight, sumWeight);
          }
        }
      }

      // Debug print of the velocity and weight of coarse blocks 0 to 3 in x and y at the bottom
      // level.
      if (PrintBottomLayer) {
        System.out.println("===========================================================");
        System.out.println("================    initial           =====================");
        String s;
        for (int cx = 0; cx < 4; cx++) {
          for (int cy = 0; cy < 4; cy++) {
            s = String.format("%d  %d   %f   %f", cx, cy, 1/m_slownessCoarse[cx][cy][0], m_weightCoarse[cx][cy][0]);
            System.out.println(s);
          }
        }
      }

      // fill in any smeared points where the weight is too low.
      float minValidWeight = 0.001f * maxWeight;
      // A block is low when its weight is under 0.001 of the largest block weight. keepGoing is
      // set whenever a low block is seen, even one filled during that pass, so the loop ends only
      // after a pass finds none. If every fine weight is 0, each block keeps the 1e-20 seed and
      // the threshold is 1e-23, so no block is low.
      boolean keepGoing = true;
      // radH counts blocks horizontally and radZ counts levels vertically, and they widen after
      // every pass.
      int radH = 5;
      int radZ = 0;
      int maxRadH = Math.max(m_numValidCoarseX, m_numValidCoarseY);
      while (keepGoing) {
        keepGoing = false;

        // temporarily copy grids so smoothing is not on smoothing
        for (int cx = 0; cx < m_numValidCoarseX; cx++) {
          for (int cy = 0; cy < m_numValidCoarseY; cy++) {
            for (int cz = 0; cz < m_numZ; cz++) {
              m_temp1Coarse[cx][cy][cz] = m_slownessCoarse[cx][cy][cz];
              m_temp2Coarse[cx][cy][cz] = m_weightCoarse[cx][cy][cz];
            }
          }
        }

        for (int cz = 0; cz < m_numZ; cz++) {
          for (int cx = 0; cx < m_numValidCoarseX; cx++) {
            for (int cy = 0; cy < m_numValidCoarseY; cy++) {

              if (m_inAirCoarse[cx][cy][cz]) continue;

              if (m_weightCoarse[cx][cy][cz] < minValidWeight) {
                keepGoing = true;
                int minx = Math.max(cx - radH, 0);
                int maxx = Math.min(cx + radH, m_numValidCoarseX - 1);
                int miny = Math.max(cy - radH, 0);
                int maxy = Math.min(cy + radH, m_numValidCoarseY - 1);
                int minz = Math.max(cz - radZ, 0);
                int maxz = Math.min(cz + radZ, m_numZ - 1);

                float sumWeight = 1e-20f;
                float sumSlow = 0;
                int numOkay = 0;
                for (int x = minx; x <= maxx; x++) {
                  // Neighbour weights fall with block distance on each axis (3 at distance 0, 1 at
                  // distance 1, 0.6 at distance 2), and the three axis factors are multiplied
                  // together with the neighbour's weight.
                  float wx = 1.5f / (0.5f + Math.abs((float)(x - cx)));
                  for (int y = miny; y <= maxy; y++) {
                    float wy = 1.5f / (0.5f + Math.abs((float)(y - cy)));
                    for (int z = minz; z <= maxz; z++) {
                      float wz = 1.5f / (0.5f + Math.abs((float)(z - cz)));

                      if (m_inAirCoarse[x][y][z]) continue;
                      // Only non-air neighbours whose snapshot weight exceeds half the threshold
                      // count as sources.
                      if (m_temp2Coarse[x][y][z] > 0.5f * minValidWeight) {
                        float w = wx * wy * wz * m_temp2Coarse[x][y][z];
                        float slow = m_temp1Coarse[x][y][z];
                        sumSlow += w * slow;
                        sumWeight += w;
                        numOkay++;
                      }
                    }
                  }
                }
                // only fill point if there's 1 or more nearby point larger than minValidWeight
                if (numOkay >= 1) {
                  m_slownessCoarse[cx][cy][cz] = sumSlow / sumWeight;
                  // A filled block is set just above the threshold, so in the next pass it counts
                  // as valid and can serve as a source. A block with no source gets weight 0 and
                  // is retried with a wider window.
                  m_weightCoarse[cx][cy][cz] = 1.01f*minValidWeight;
                }
                else {
                  m_weightCoarse[cx][cy][cz] = 0;
                }
              }
            }
          }
        }

        // Each pass widens the horizontal reach by 5 blocks. Once the reach reaches the larger
        // coarse count, the vertical reach grows by one level and the horizontal reach restarts at
        // 10.
        radH += 5;
        if (radH >= maxRadH) {
          radZ++;
          radH = 10;
        }
      }

      if (PrintBottomLayer) {
        System.out.println("===========================================================");
        System.out.println("================    after filling dead    =================");
        String s;
        for (int cx = 0; cx < 4; cx++) {
          for (int cy = 0; cy < 4; cy++) {
            s = String.format("%d  %d   %f   %f", cx, cy, 1/m_slownessCoarse[cx][cy][0], m_weightCoarse[cx][cy][0]);
            System.out.println(s);
          }
        }
      }

      // now smooth into temp
      for (int cz = 0; cz < m_numZ; cz++) {
        for (int cx = 0; cx < m_numValidCoarseX; cx++) {
          for (int cy = 0; cy < m_numValidCoarseY; cy++) {

            if (m_inAirCoarse[cx][cy][cz]) continue;
            
            // Uses a 5 by 5 block window on the same level, with axis weights 1, 1/3 and 1/5 for
            // distances 0, 1 and 2, times each block's weight. Air blocks are skipped, so they
            // keep the snapshot made in the last filling pass.
            int minx = Math.max(cx-2, 0);
            int maxx = Math.min(cx+2, m_numValidCoarseX-1);
            int miny = Math.max(cy-2, 0);
            int maxy = Math.min(cy+2, m_numValidCoarseY-1);
            int minz = Math.max(cz-0, 0);
            int maxz = Math.min(cz+0, m_numZ-1);

            // weighted average over a regional window; this smears where the
            // coarse data is sparse, which was filled in above.
            float sumWeight = 1e-20f;
            float sumSlow = 0;
            for (int x = minx; x <= maxx; x++) {
              float wx = 0.5f / (0.5f + Math.abs((float)(x - cx)));
              for (int y = miny; y <= maxy; y++) {
                float wy = 0.5f / (0.5f + Math.abs((float)(y - cy)));
                for (int z = minz; z <= maxz; z++) {
                  float wz = 0.5f / (0.5f + Math.abs((float)(z - cz)));
                
                  if (m_inAirCoarse[x][y][z]) continue;
                  float w = wx * wy * wz * m_weightCoarse[x][y][z];
                  float slow = m_slownessCoarse[x][y][z];
                  sumSlow += w * slow;
                  sumWeight += w;
                }
              }
            }
            m_temp1Coarse[cx][cy][cz] = sumSlow/sumWeight;
            m_temp2Coarse[cx][cy][cz] = sumWeight;
          }
        }
      }

      // now copy the smoothed results back into coarse, using the square root
      // of the summed weight as the coarse weight
      double sumWeight = 0;
      for (int cz = 0; cz < m_numZ; cz++) {
        for (int cx = 0; cx < m_numValidCoarseX; cx++) {
          for (int cy = 0; cy < m_numValidCoarseY; cy++) {

            // Takes the square root of the summed weight (16 becomes 4) for every block, air
            // blocks included. The mean of these roots over all blocks and levels becomes
            // m_averageCoarseWeight.
            float weight = (float)Math.sqrt(m_temp2Coarse[cx][cy][cz]);
            sumWeight += weight;
            m_slownessCoarse[cx][cy][cz] = m_temp1Coarse[cx][cy][cz];
            m_weightCoarse[cx][cy][cz] = weight;
          }
        }
      }
      m_averageCoarseWeight = (float)(sumWeight/(m_numZ * m_numValidCoarseX * m_numValidCoarseY));

      if (PrintBottomLayer) {
        System.out.println("===========================================================");
        System.out.println("================    after smoothing   =====================");
        String s;
        for (int cx = 0; cx < 4; cx++) {
          for (int cy = 0; cy < 4; cy++) {
            s = String.format("%d  %d   %f   %f", cx, cy, 1/m_slownessCoarse[cx][cy][0], m_weightCoarse[cx][cy][0]);
            System.out.println(s);
          }
        }
      }
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Blends each fine node with its coarse block, then smooths horizontally within each level.
   * Coarse weights are rescaled to the fine scale and both sides' weights are halved; the slowness
   * becomes their weighted mean and the weight their sum. The blend goes into m_error and is then
   * averaged into m_slowness, so afterwards m_weight holds the blended weights and m_error the
   * unsmoothed blend.
   */
  public void smooth(int radiusX, int radiusZ, boolean useweight, boolean usedistance) {
    try {
      prepCoarse(radiusX, radiusZ, useweight, usedistance);
      
      double sumWeight = 0;
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          for (int z = 0; z < m_numZ; z++) {
            sumWeight += m_weight[x][y][z];
          }
        }
      }
      m_averageWeight = (float)(sumWeight/(m_numX * m_numY * m_numZ));

      // Puts coarse weights on the fine weights' scale: a mean fine weight of 2 and a mean coarse
      // weight of 4 halve every coarse weight.
      float scalar = m_averageWeight/m_averageCoarseWeight;

      float fractionCoarse = 0.5f;
      
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          for (int z = 0; z < m_numZ; z++) {
            // interpolate slowness between coarse and fine values
            int cx = x / m_coarseRadius;
            int cy = y / m_coarseRadius;
            
            // For example, a scaled coarse weight 2 with slowness 0.5 and a fine weight 6 with
            // slowness 0.4 are halved to 1 and 3. That gives slowness (0.5 + 1.2) / 4 = 0.425 and
            // weight 4.
            float coarseWeight = scalar * m_weightCoarse[cx][cy][z];  // coarseWeight
            float coarseSlow = m_slownessCoarse[cx][cy][z];           // coarseSlow
            float fineWeight = m_weight[x][y][z];                     // fineWeight
            float fineSlow = m_slowness[x][y][z];                     // fineSlow
            coarseWeight = fractionCoarse * coarseWeight;
            fineWeight = (1-fractionCoarse) * fineWeight;
            float slow = (coarseWeight * coarseSlow + fineWeight * fineSlow)/(coarseWeight + fineWeight);
            m_weight[x][y][z] = coarseWeight + fineWeight;
            m_error[x][y][z] = slow;                                  // blended slowness kept in the error grid
          }
        }
      }

      // now smooth the slowness into the main array, using the weight as a smoothing weight
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          for (int z = 0; z < m_numZ; z++) {
            float sum1 = 0;
            float sum2 = 1e-20f;
          
            // The window spans radiusX nodes each way in x and y on a single level, with axis
            // weights 1, 1/3 and 1/5 by distance times the blended weight. Reading from m_error
            // while writing m_slowness keeps already smoothed values out of the average. Air nodes
            // are not excluded here.
            int minx = Math.max(x-radiusX, 0);
            int maxx = Math.min(x+radiusX, m_numX-1);
            int miny = Math.max(y-radiusX, 0);
            int maxy = Math.min(y+radiusX, m_numY-1);
            int minz = Math.max(z-0, 0);
            int maxz = Math.min(z+0, m_numZ-1);

            for (int ix = minx; ix <= maxx; ix++) {
              float wx = 0.5f / (0.5f + Math.abs((float)(ix - x)));
              for (int iy = miny; iy <= maxy; iy++) {
                float wy = 0.5f / (0.5f + Math.abs((float)(iy - y)));
                for (int iz = minz; iz <= maxz; iz++) {
                  float wz = 0.5f / (0.5f + Math.abs((float)(iz - z)));

                  float w = wx * wy * wz * m_weight[ix][iy][iz];  
                  float s = m_error[ix][iy][iz];
                  sum1 += s*w;
                  sum2 += w;
                }
              }
            }
            m_slowness[x][y][z] = sum1/sum2;
          }
        }
      }
    }  
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  // smooth a single depth plane of slowness
  public void smoothPlane(int z, int radius, boolean useweight, boolean usedistance) {
    // Smooths one level of m_slowness in place, reading from copies so every node uses the
    // original plane. The flags choose between equal weights or node weights, with or without
    // distance falloff.
    try {
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          m_tempPlane1[x][y] = m_slowness[x][y][z];
          // The tiny added weight keeps zero-weight nodes from dropping out entirely when node
          // weights are used.
          m_tempPlane2[x][y] = 0.0000001f + m_weight[x][y][z];
        }
      }

      int test = 0;
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          // Square window of the given radius, trimmed at the edges. With usedistance each
          // neighbour's weight is divided by 1 plus its x and y index distances, so the diagonal
          // neighbour at (1,1) gets a third.
          int minx = Math.max(x - radius, 0);
          int maxx = Math.min(x + radius, m_numX - 1);
          int miny = Math.max(y - radius, 0);
          int maxy = Math.min(y + radius, m_numY - 1);
          if (x == 30 && y == 30)
            test = 1;
          double s1 = 0;
          double s2 = 0.0000000001;
          for (int ix = minx; ix <= maxx; ix++) {
            for (int iy = miny; iy <= maxy; iy++) {
              double w = 1;
              if (useweight)
                w = m_tempPlane2[ix][iy];
              if (usedistance) {
                float dx = Math.abs(x - ix);
                float dy = Math.abs(y - iy);
                w /= (1 + dx + dy);
              }
              s1 += w * m_tempPlane1[ix][iy];
              s2 += w;
            }
          }

          m_slowness[x][y][z] = (float)(s1 / s2);
        }
      }
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public float WeightTime            = 1.0f;

  public float MinimumValidTotalWeight = 0.1f;

  /**
   * The grid uses the model's origin, angle, horizontal bin size on both axes and column counts.
   * Its data[ix][iy] therefore lines up with model column (ix, iy), which the surface, water and
   * velocity getters rely on when copying.
   */
  public Grid3D getEmptyGrid3D() throws Exception {
    try {
      Grid3D_Conversion gc = new Grid3D_Conversion();
      gc.setBinSize(m_binSizeHorz, m_binSizeHorz);
      gc.setInlineAngle(m_inlineAngle);
      gc.setOrigin(m_originX, m_originY);
      gc.setBinCounts(m_numX, m_numY);
      Grid3D grid = new Grid3D(gc);

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public Grid3D getWaterBottomGrid3D() throws Exception {
    try {
      Grid3D grid = getEmptyGrid3D();
      float[][] data = grid.data();

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          data[ix][iy] = m_waterBottomElevation[ix][iy];
        }
      }

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public Grid3D getSurfaceGrid3D() throws Exception {
    try {
      Grid3D grid = getEmptyGrid3D();
      float[][] data = grid.data();

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          data[ix][iy] = m_surfaceElevation[ix][iy];
        }
      }

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Returns the velocity at a depth below the column's surface, at fractional level (surface
   * elevation - depth - origin) / bin. When the truncated level reaches the truncated surface
   * level it returns the surface node's velocity, at or below the origin the bottom node's, and
   * otherwise a linear blend of the two nodes around the level. Surface 100, origin -950, bin 25
   * and depth 30 give level 40.8, so 0.8 of node 41 plus 0.2 of node 40. Any exception is recorded
   * and 0 is returned.
   */
  protected float velAtDepth(float depth, int ix, int iy) {
    try {
      int maxIndex = (int)m_surfaceGridZ[ix][iy];

      float z = m_surfaceElevation[ix][iy] - depth;
      z -= (float) m_originZ;
      float indexFloat = z * (float) m_inverseBinSizeVert;
      int index = (int) indexFloat;
      float[] slowness = m_slowness[ix][iy];

      if (index >= maxIndex) {
        return 1000f / slowness[maxIndex];
      }

      if (indexFloat <= 0) {
        return 1000f / slowness[0];
      }

      if (index < 0 || index >= maxIndex) {
        return -9999f;
      }

      float frac = indexFloat - index;
      float v1 = 1000f / slowness[index];
      float v2 = 1000f / slowness[index + 1];
      float v = frac * v2 + (1f - frac) * v1;

      return v;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }

    return 0f;
  }

  /**
   * Samples the model below every shot and receiver to fill the first velocity column, then writes
   * both tables to the project database and logs to the delay-time history. Refractor elevations
   * are recomputed only when updateZ is set.
   */
  public void computeWeatheringVelocity(float depth, boolean updateZ) throws Exception {
    try {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();

      int numDead = 0;
      numDead += computeWeatheringVelocity(p.shotTable(), depth);
      numDead += computeWeatheringVelocity(p.receiverTable(), depth);

      // Killed rows were given -9999. Whenever any row was killed, the project tools'
      // interpolation runs on that velocity column with 100.0 and 20000.0.
      if (numDead > 0) {
        Tools_RefractionStaticsProject tools = new Tools_RefractionStaticsProject();
        tools.interpolateBadValuesUsingInverseFourth(Pecos.getColNameVel(0), 100.0, 20000.0);
      }

      p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), Pecos.getColNameVel(0));
      p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), Pecos.getColNameVel(0));
      RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Set weathering velocity using tomo model");
      RefractionStaticsProject.delayTimeData().getHistory().save();

      if (updateZ) {
        DelayTimeModel.singleton().computeRefractorElevations(p.receiverTable());
        DelayTimeModel.singleton().computeRefractorElevations(p.shotTable());
        RefractionStaticsProject.delayTimeData().getHistory().addWithTime("Recompute refractor elevations");
        RefractionStaticsProject.delayTimeData().getHistory().save();
      }

      // Model history failures, including a null history on models never read or saved, are only
      // printed and do not undo the table updates above.
      try {
        getHistory().addWithTime("Computed weathering velocity:");
        getHistory().add("Depth = " + Double.toString(depth));
        getHistory().add("Update refractor elevation = " + Boolean.toString(updateZ));
        getHistory().save();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }

  }

  /**
   * Each live row is sampled at station elevation minus depth with edges fixed, so stations
   * outside the grid read the clamped edge column. The slowness floor of 0.0001 caps velocity at
   * 10,000,000, and the result is clamped between 0.15 and 0.8 of the row's second velocity. With
   * 2000 there, 1800 becomes 1600 and 200 becomes 300. Returns the killed-row count, or 0 if
   * anything fails.
   */
  public int computeWeatheringVelocity(Table_Abstract table, float depth) {
    try {
      int indexDead = table.column_indexOfColumn("Killed");
      int indexV0 = table.column_indexOfColumn(Pecos.getColNameVel(0));
      int indexV1 = table.column_indexOfColumn(Pecos.getColNameVel(1));
      int indexX = table.column_indexOfColumn("Easting");
      int indexY = table.column_indexOfColumn("Northing");
      int indexZ = table.column_indexOfColumn("Elevation");

      int numDead = 0;
      for (int n = 0; n < table.row_count(); n++) {
        if (table.getBool(n, indexDead)) {
          table.putDouble(n, indexV0, -9999f);
          numDead++;
        }
        else {
          double x = table.getDouble(n, indexX);
          double y = table.getDouble(n, indexY);
          double z = table.getDouble(n, indexZ);

          // With interpolateGrids set, this call also fills SlownessAtWorld.
          setWorldLocation(x, y, z - depth, true, true);
          double v0 = 1000.0 / Math.max(SlownessAtWorld, 0.0001f);
          double v1 = table.getDouble(n, indexV1);
          v0 = Math.min(v0, .8 * v1);
          v0 = Math.max(v0, .15 * v1);
          table.putDouble(n, indexV0, v0);
        }
      } // loop over table

      return numDead;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }

    return 0;
  }

  /**
   * Builds the grid from velAtDepth for each column, then smooths it with grid.smooth(2).
   */
  public Grid3D getVelocityAtDepthGrid3D(float depth) throws Exception {
    try {
      Grid3D grid = getEmptyGrid3D();
      float[][] data = grid.data();

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          data[ix][iy] = velAtDepth(depth, ix, iy);
        }
      }

      grid.smooth(2);

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Level z is clamped into 0 to m_numZ - 1, so -3 reads level 0. Each column holds 1000 /
   * slowness before smoothing.
   */
  public Grid3D getVelocityAtElevationGrid3D(int z) throws Exception {
    try {
      Grid3D grid = getEmptyGrid3D();
      float[][] data = grid.data();
      z = Math.max(z, 0);
      z = Math.min(z, m_numZ - 1);

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          data[ix][iy] = 1000f / m_slowness[ix][iy][z];
        }
      }

      grid.smooth(2);

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public Grid3D getWeightAtElevationGrid3D(int z) throws Exception {
    try {
      Grid3D grid = getEmptyGrid3D();
      float[][] data = grid.data();
      
      z = Math.max(z, 0);
      z = Math.min(z, m_numZ-1);
      
      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          data[ix][iy] = m_weight[ix][iy][z];
        }
      }

      grid.smooth(2);

      return grid;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }


  /**
   * Reads the model directory under the project's FWI path in this order: the grid file, an
   * optional water-bottom file, the surface file, then the element files and the history. A wrong
   * magic number in any of the three grid files returns at once and skips everything after it.
   * Failures are recorded, not thrown.
   */
  public void read(String modelName) {
    try {
      m_name = modelName;

      String fwiPath = RefractionStaticsProject.singleton().fwi3DProjectsPath();
      String fullPath = fwiPath + "/" + modelName;
      m_gridFileName = fullPath + "/" + ModelFileName;
      m_surfaceFileName = fullPath + "/" + SurfaceFileName;
      m_waterBottomFileName = fullPath + "/" + WaterBottomFileName;

      // read grid file
      RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");

      int magic = raf.readInt(); // validation
      int version = raf.readInt(); // version
      if (magic != 8300129) {
        raf.close();
        return;
      }

      // Version 1001 inserts the marine flag and water velocity before the geometry that both
      // versions share. Any other version reads no geometry or grids.
      if (version == 1001) {
        m_forceMarineSurvey = raf.readBoolean();
        m_waterVelocity = raf.readDouble();
      }

      if (version == 1000 || version == 1001) {
        m_originX = raf.readDouble();
        m_originY = raf.readDouble();
        m_originZ = raf.readDouble();

        m_binSizeHorz = raf.readDouble();
        m_binSizeVert = raf.readDouble();
        m_inlineAngle = raf.readDouble();

        m_numX = raf.readInt();
        m_numY = raf.readInt();
        m_numZ = raf.readInt();

        // checkMem allocates only while m_slowness is null, so read expects a model whose grids
        // have not yet been allocated.
        checkMem();

        // Re-derives the cosine, sine and inverse bin sizes from the values just read, clamping
        // bin sizes below 1.
        computeInternals();

        // Each level is one block of m_numX * m_numY floats, x outer and y inner. All slowness
        // levels come first, then weight, then error, matching save.
        int num = 4 * m_numX * m_numY;
        ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
        for (int z = 0; z < m_numZ; z++) {
          raf.read(ba.array(), 0, num);
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              m_slowness[x][y][z] = ba.getFloat(n);
              n += 4;
            } // y
          } // x
        } // z

        for (int z = 0; z < m_numZ; z++) {
          raf.read(ba.array(), 0, num);
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              m_weight[x][y][z] = ba.getFloat(n);
              n += 4;
            } // y
          } // x
        } // z

        for (int z = 0; z < m_numZ; z++) {
          raf.read(ba.array(), 0, num);
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              m_error[x][y][z] = ba.getFloat(n);
              n += 4;
            } // y
          } // x
        } // z
      } // file version 1

      raf.close();

      // read water bottom
      if (Tools_FileSystem.exists_file(m_waterBottomFileName)) {
        // The water-bottom file is optional. When it is absent the array keeps the zeros it was
        // allocated with.
        raf = new RandomAccessFile(m_waterBottomFileName, "rw");

        magic = raf.readInt(); // validation
        version = raf.readInt(); // version
        if (magic != 5537222) {
          raf.close();
          return;
        }

        if (version == 1000) {
          // no need to create grids, memory was allocated above.
          readGrid(raf, m_waterBottomElevation);
        }

        raf.close();
      }
      // read surface
      raf = new RandomAccessFile(m_surfaceFileName, "rw");

      magic = raf.readInt(); // validation
      version = raf.readInt(); // version
      if (magic != 334534534) {
        raf.close();
        return;
      }

      if (version == 1000) {
        // no need to create grids, memory was allocated above.
        readGrid(raf, m_surfaceElevation);
        readGrid(raf, m_surfaceGridZ);
      }

      raf.close();

      m_srcFileName = fullPath + "/" + ShotFileName;
      m_recFileName = fullPath + "/" + ReceiverFileName;
      // readElement clears each map first, so missing element files leave the maps empty.
      readElement(ReceiverHash, m_recFileName);
      readElement(SourceHash, m_srcFileName);

      m_historyFileName = fullPath + "/History.txt";
      m_history = new History(m_historyFileName);
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Deletes the model directory, recreates it, then writes the files read expects, always as grid
   * version 1001. A history with a first entry is created only when the model has none.
   */
  public void save(String modelName) {
    try {
      m_name = modelName;

      String fwiPath = RefractionStaticsProject.singleton().fwi3DProjectsPath();
      String fullPath = fwiPath + "/" + modelName;

      Tools_FileSystem.deletePathIfExists(fullPath); // remove all files from
                                                     // this dir
      fullPath = Tools_FileSystem.confirmSubDirectoryExists(fwiPath, modelName);

      m_gridFileName = fullPath + "/" + ModelFileName;
      m_surfaceFileName = fullPath + "/" + SurfaceFileName;
      m_waterBottomFileName = fullPath + "/" + WaterBottomFileName;

      // write grids
      RandomAccessFile raf = new RandomAccessFile(m_gridFileName, "rw");
      int magic = 8300129;
      int version = 1001;
      raf.writeInt(magic); // validation
      raf.writeInt(version); // version

      // Field order must match read: the marine flag and water velocity, then origin, bin sizes
      // and angle, then counts, then the slowness, weight and error levels.
      if (version == 1001) {
        raf.writeBoolean(m_forceMarineSurvey);
        raf.writeDouble(m_waterVelocity);
      }

      if (version == 1000 || version == 1001) {
        raf.writeDouble(m_originX);
        raf.writeDouble(m_originY);
        raf.writeDouble(m_originZ);

        raf.writeDouble(m_binSizeHorz);
        raf.writeDouble(m_binSizeVert);
        raf.writeDouble(m_inlineAngle);

        raf.writeInt(m_numX);
        raf.writeInt(m_numY);
        raf.writeInt(m_numZ);
        int num = 4 * m_numX * m_numY;
        ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
        for (int z = 0; z < m_numZ; z++) {
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              ba.putFloat(n, m_slowness[x][y][z]);
              n += 4;
            } // y
          } // x
          raf.write(ba.array(), 0, num);
        } // z

        for (int z = 0; z < m_numZ; z++) {
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              ba.putFloat(n, m_weight[x][y][z]);
              n += 4;
            } // y
          } // x
          raf.write(ba.array(), 0, num);
        } // z

        for (int z = 0; z < m_numZ; z++) {
          int n = 0;
          for (int x = 0; x < m_numX; x++) {
            for (int y = 0; y < m_numY; y++) {
              ba.putFloat(n, m_error[x][y][z]);
              n += 4;
            } // y
          } // x
          raf.write(ba.array(), 0, num);
        } // z
      } // file version 1

      raf.close();

      // water depth
      raf = new RandomAccessFile(m_waterBottomFileName, "rw");
      magic = 5537222;
      version = 1000;
      raf.writeInt(magic); // validation
      raf.writeInt(version); // version

      if (version == 1000) {
        saveGrid(raf, m_waterBottomElevation);
      }

      raf.close();

      // surface
      raf = new RandomAccessFile(m_surfaceFileName, "rw");

      magic = 334534534;
      version = 1000;
      raf.writeInt(magic); // validation
      raf.writeInt(version); // version

      if (version == 1000) {
        saveGrid(raf, m_surfaceElevation);
        saveGrid(raf, m_surfaceGridZ);
      }

      raf.close();

      m_srcFileName = fullPath + "/" + ShotFileName;
      m_recFileName = fullPath + "/" + ReceiverFileName;
      saveElement(ReceiverHash, m_recFileName);
      saveElement(SourceHash, m_srcFileName);

      m_historyFileName = fullPath + "/History.txt";
      if (getHistory() == null) {
        m_history = new History(m_historyFileName);
        getHistory().addWithTime("Model created");
        getHistory().save();
      }
      else {
        getHistory().save();
      }
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Rebuilds a map from an element file laid out as magic 244, version, count, then that many
   * elements read with that version and keyed by their IDs.
   */
  protected void readElement(HashMap_Integers<Element> hash, String fileName) {
    try {
      hash.clear();

      if (!Tools_FileSystem.exists_file(fileName)) return;

      RandomAccessFile raf = new RandomAccessFile(fileName, "rw");

      int magic = raf.readInt(); // validation
      if (magic != 244) return;

      int version = raf.readInt(); // version
      int count = raf.readInt();

      for (int n = 0; n < count; n++) {
        Element e = new Element(raf, version);
        hash.put(e, e.ID);
      }

      raf.close();
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Writes a header of magic 244, version 1000 and the entry count, then each element. readElement
   * relies on the count to know where to stop.
   */
  protected void saveElement(HashMap_Integers<Element> hash, String fileName) {
    try {
      RandomAccessFile raf = new RandomAccessFile(fileName, "rw");

      int magic = 244;
      int version = 1000;
      raf.writeInt(magic); // validation
      raf.writeInt(version); // version
      raf.writeInt(hash.size());

      for (Element e : hash.getValues()) {
        e.save(raf, version);
      }

      raf.close();
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Writes one plane as m_numX * m_numY floats, x outer and y inner, which is the layout readGrid
   * expects.
   */
  protected void saveGrid(RandomAccessFile raf, float[][] grid) {
    try {
      int num = 4 * m_numX * m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);
      int i = 0;
      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          ba.putFloat(i, grid[ix][iy]);
          i += 4;
        }
      }
      raf.write(ba.array(), 0, num);
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  protected void readGrid(RandomAccessFile raf, float[][] grid) {
    try {
      int num = 4 * m_numX * m_numY;
      ByteBuffer ba = ByteBuffer_Shared.buffer(0, num);

      raf.read(ba.array(), 0, num);
      int i = 0;
      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          grid[ix][iy] = ba.getFloat(i);
          i += 4;
        }
      }
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Allocates every grid once, sized by the current counts. It does nothing while m_slowness is
   * already set, so counts changed afterwards leave the old sizes in place. It also resizes the
   * interpolated column arrays to m_numZ.
   */
  public void checkMem() {
    try {
      if (m_slowness == null) {
        m_slowness = new float[m_numX][m_numY][m_numZ];
        m_weight = new float[m_numX][m_numY][m_numZ];
        m_error = new float[m_numX][m_numY][m_numZ];

        m_waterBottomElevation = new float[m_numX][m_numY];
        m_surfaceElevation = new float[m_numX][m_numY];
        m_surfaceGridZ = new float[m_numX][m_numY];

        InterpolatedSlowness = new float[m_numZ];
        InterpolatedWeight = new float[m_numZ];

        m_tempPlane1 = new float[m_numX][m_numY];
        m_tempPlane2 = new float[m_numX][m_numY];
        m_tempPlane3 = new float[m_numX][m_numY];

        // coarse grids
        m_numCoarseX = 1 + m_numX / 5;
        // Counts of 1 + num / 5 cover any block width of 5 or more used by prepCoarse: 23 columns
        // allocate 5, and 5 are used at width 5.
        m_numCoarseY = 1 + m_numY / 5;
        m_slownessCoarse= new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_weightCoarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_temp1Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_temp2Coarse = new float[m_numCoarseX][m_numCoarseY][m_numZ];
        m_inAirCoarse = new boolean[m_numCoarseX][m_numCoarseY][m_numZ];
        
        
        m_tempCoarse1 = new float[m_numCoarseX][m_numCoarseY];
        m_tempCoarse2 = new float[m_numCoarseX][m_numCoarseY];
      }

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Walks down each column from its surface level and caps each node's slowness at the slowness
   * above it divided by frac, so velocity grows downward by at least that factor. With frac 1.05,
   * a node under one at 2000 is raised to at least 2100. The walk reuses values it has already
   * capped, so the limit carries down the whole column, and frac 1 only forbids decreases.
   */
  public void forceIncreasingVelocity(float frac) {
    try {
      // limit the velocity contrast between vertically adjacent cells
      frac = 1.0f / frac;
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ - 1);

          for (int z = maxIndex; z >= 1; z--) {
            m_slowness[x][y][z - 1] = Math.min(m_slowness[x][y][z - 1],
              frac * m_slowness[x][y][z]);
          } // z
        } // y
      } // x
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Multiplying slowness by 1.1 divides velocity by 1.1, so a surface velocity of 2000 gives about
   * 1818 two or more nodes up. The surface level is the truncated surface index capped at the top
   * node, and nodes at or below it are untouched.
   */
  public void prepareAirSlowness() {
    try {
      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {
          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ - 1);

          // the cell just above the surface keeps the surface slowness,
          // cells higher up are made slower
          if (maxIndex + 1 < m_numZ) {
            m_slowness[x][y][maxIndex + 1] = m_slowness[x][y][maxIndex];
          }
          for (int z = maxIndex + 2; z < m_numZ; z++) {
            m_slowness[x][y][z] = 1.1f * m_slowness[x][y][maxIndex];
          } // z
        } // y

      } // x
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // ==================== Guesss grid from picks ============================

  /** Compute velocity from picks.
   *  method == 0: interpolated profile hung from the surface
   *  method == 1: elevation profile
   * @param method
   * @throws Exception
   */
  public void computeVelocityUsingPicks(int method) throws Exception{
    // Prepares the pick collection for the model's full vertical span in quarter-bin steps. Method
    // 1 fills each column from an elevation profile written into vel, one value per level. Method
    // 0 hangs the interpolated profile from the column's surface and samples it at each node's
    // depth below it. Air is set afterwards, and failures are recorded, not thrown.
    try {
      checkMem();

      TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
      double depth = m_binSizeVert * (m_numZ - 1);
      double inc = .25 * m_binSizeVert;
      pc.prepTempData(depth, inc);
      double[] vel = new double[m_numZ]; // interpolate into this array

      for (int ix = 0; ix < m_numX; ix++) {
        for (int iy = 0; iy < m_numY; iy++) {
          setGridLocation(ix, iy, 0);

          if (method == 1) {
            float[] slowness = m_slowness[ix][iy];

            pc.computeElevationProfile(WorldX, WorldY, m_originZ, m_binSizeVert, vel);
            // set slowness grids
            for (int iz = 0; iz < m_numZ; iz++) {
              slowness[iz] = (float) (1000.0 / vel[iz]);
            } // z
          }

          if (method == 0) {
            pc.computeInterpolatedProfile(WorldX, WorldY);
            double[] v = pc.TempProfile;
            pc.tempSize();
            float[] slowness = m_slowness[ix][iy];
            for (int iz = 0; iz < m_numZ; iz++) {
              // Depth below the surface: surface index 42.4, level 40 and bin 25 give 60, which at
              // a step of 6.25 reads profile sample 9. Levels at or above the surface take the
              // first sample, and depths past the profile take its last.
              double binDepth = (m_surfaceGridZ[ix][iy] - iz) * m_binSizeVert;
              if (binDepth <= 0) {
                slowness[iz] = (float) (1000.0 / v[0]);
              }
              else {
                int index = (int) (binDepth / inc);
                if (index < v.length) {
                  slowness[iz] = (float) (1000.0 / v[index]);
                }
                else {
                  slowness[iz] = (float) (1000.0 / v[v.length - 1]);
                }
              }
            }
          }

        } // y
      } // x

      prepareAirSlowness();

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // ==================== Guesss grid ==================================

  /** guess a velocity depth gradient with v1 at top of valid data and v2 at bottom 
   * @param v1
   * @param v2
   * @throws Exception
   */
  public void setVelocityGradient(double v1, double v2) throws Exception {
    // Velocity is linear in level: v2 at level 0, the bottom, and v1 at the column's surface
    // index, continuing past it into the air. With v1 3000, v2 9000 and surface index 40, level 20
    // gets 6000. Marine models keep v1 at least 1.2 times the water velocity, and v2 stays at
    // least 1.2 times v1. Planes are smoothed before the air and water fills, so those fills start
    // from, and then override, the smoothed values.
    try {
      checkMem();

      if (m_forceMarineSurvey) {
        v1 = Math.max(v1, 1.2 * m_waterVelocity);
      }
      v2 = Math.max(v2, 1.2 * v1);

      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {

          int maxIndex = (int)m_surfaceGridZ[x][y];
          maxIndex = Math.min(maxIndex, m_numZ - 1);

          double alpha = (v1 - v2) / m_surfaceGridZ[x][y];

          for (int z = 0; z < m_numZ; z++) {
            double v = alpha * z + v2;
            m_slowness[x][y][z] = (float) (1000.0 / v);
          } // z
        } // y
      } // x

      // smooth each depth plane
      for (int z = 0; z < m_numZ; z++) {
        smoothPlane(z, 5, false, false);
      }

      prepareAirSlowness();

      prepWaterVelocity();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  // ================= Internals =======================================

  public void computeInternals() {
    // Bin sizes below 1, including 0 or negative input, become 1, which keeps the inverses finite.
    try {
      m_cosineInlineAngle = Math.cos(m_inlineAngle);
      m_sineInlineAngle = Math.sin(m_inlineAngle);

      // binsize must be non-zero
      m_binSizeHorz = Math.max(1.0, m_binSizeHorz);
      m_binSizeVert = Math.max(1.0, m_binSizeVert);
      m_inverseBinSizeHorz = 1.0 / m_binSizeHorz;
      m_inverseBinSizeVert = 1.0 / m_binSizeVert;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Builds one point per column at its world position, with a translucent red symbol of size 3 and
   * no colour scaling. setGridLocation overwrites the shared location fields along the way.
   * Failures return null.
   */
  public Java2D_PaintablePointArray createPointArray() {
    try {
      int num = m_numX * m_numY;
      Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray();
      pa.setLength(num);
      int n = 0;

      for (int x = 0; x < m_numX; x++) {
        for (int y = 0; y < m_numY; y++) {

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
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }

    return null;
  }

  /**
   * Converts node indices to world coordinates by scaling, rotating by the inline angle and adding
   * the origin. With angle 0, origin X 1000 and bin 25, index 4 gives WorldX 1100. Only the World
   * and Grid fields change; the index and weight fields keep their earlier values.
   */
  public void setGridLocation(int indexX, int indexY, int indexZ) {
    try {
      GridX = indexX * m_binSizeHorz;
      GridY = indexY * m_binSizeHorz;
      GridZ = indexZ * m_binSizeVert;

      WorldX = m_originX + m_cosineInlineAngle * GridX - m_sineInlineAngle * GridY;
      WorldY = m_originY + m_cosineInlineAngle * GridY + m_sineInlineAngle * GridX;
      WorldZ = m_originZ + GridZ;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  // ==================== statics calculation ===================

  protected double[]  m_tempVertSlowness = new double[50];

  /**
   * Results of computeStatics, left in these fields for the caller to read.
   */
  public double       TimeToIntermediateDatum = 0.0;

  public double       TimeToFinalDatum        = 0.0;

  public double       Statics;

  /**
   * Statics is the time from the intermediate to the final datum at repVel, minus the vertical
   * time through the model from the station down to the intermediate datum. Horizontal neighbours
   * and weights come from setWorldLocation with edges fixed. Because slowness is 1000 / velocity,
   * slowness times distance has the same units as 1000 * distance / repVel. Stations at or below
   * intDatum get no model time.
   */
  public void computeStatics(double x, double y, double z, double intDatum, double finalDatum, double repVel) {
    try {
      TimeToFinalDatum = 1000.0 * (finalDatum - intDatum) / repVel;

      setWorldLocation(x, y, true, true);

      // add in the remaining time between trace and current datum

      TimeToIntermediateDatum = 0.0;
      if (z > intDatum) {
        // get vertical slowness at this location, and integrate to get time

        int num = m_tempVertSlowness.length;
        // The m_tempVertSlowness length fixes 50 samples spanning z down to intDatum in 49 steps,
        // so a station 20 above the datum uses steps of 20 / 49.
        double dz = (z - intDatum) / (num - 1);
        for (int n = 0; n < num; n++) {
          double worldZ = z - dz * n;
          double gridZ = (worldZ - m_originZ);
          double floatIndexZ = gridZ * m_inverseBinSizeVert;

          // force model Z within grid bounds
          floatIndexZ = Math.max(floatIndexZ, 0.000001);
          floatIndexZ = Math.min(floatIndexZ, m_numZ - 0.00001);

          int indexZ = (int) floatIndexZ;
          double fracZ = floatIndexZ - indexZ;

          double s1 = 0;
          double s2 = 1e-20;

          s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ] * LowerWeightX * LowerWeightY * (1 - fracZ);
          s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ] * LowerWeightX * UpperWeightY * (1 - fracZ);
          s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ] * UpperWeightX * UpperWeightY * (1 - fracZ);
          s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ] * UpperWeightX * LowerWeightY * (1 - fracZ);
          s2 += LowerWeightX * LowerWeightY * (1 - fracZ);
          s2 += LowerWeightX * UpperWeightY * (1 - fracZ);
          s2 += UpperWeightX * UpperWeightY * (1 - fracZ);
          s2 += UpperWeightX * LowerWeightY * (1 - fracZ);

          // At the top level the fraction is near 1 but the missing upper level is left out.
          // Dividing by s2 still returns exactly the top node's slowness.
          if (indexZ < m_numZ - 1) {
            s1 += m_slowness[LowerIndexX][LowerIndexY][indexZ + 1] * LowerWeightX * LowerWeightY * fracZ;
            s1 += m_slowness[LowerIndexX][UpperIndexY][indexZ + 1] * LowerWeightX * UpperWeightY * fracZ;
            s1 += m_slowness[UpperIndexX][UpperIndexY][indexZ + 1] * UpperWeightX * UpperWeightY * fracZ;
            s1 += m_slowness[UpperIndexX][LowerIndexY][indexZ + 1] * UpperWeightX * LowerWeightY * fracZ;
            s2 += LowerWeightX * LowerWeightY * fracZ;
            s2 += LowerWeightX * UpperWeightY * fracZ;
            s2 += UpperWeightX * UpperWeightY * fracZ;
            s2 += UpperWeightX * LowerWeightY * fracZ;
          }

          m_tempVertSlowness[n] = s1 / s2;
        }

        // Trapezoidal sum: each step adds the mean of its two end slownesses times dz.
        for (int n = 1; n < num; n++) {
          double avg = 0.5 * (m_tempVertSlowness[n - 1] + m_tempVertSlowness[n]);
          TimeToIntermediateDatum += avg * dz;
        }
      }

      Statics = TimeToFinalDatum - TimeToIntermediateDatum;
    }
    catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  // ======================== Vertical Interpolation ===========================

  public void setWorldLocation(double worldX, double worldY, double worldZ, boolean fixEdgeIndices, boolean interpolateGrids) throws Exception {
    // Sets the horizontal fields first, then the vertical index from worldZ. A point below the
    // origin uses the bottom node and one at or above the top uses the top node, both with full
    // weight. In between, origin -950 and bin 25 place worldZ 70 at 40.8, with weight 0.2 on node
    // 40 and 0.8 on node 41. SlownessAtWorld blends the interpolated column at those levels only
    // when interpolateGrids is set.
    try {
      setWorldLocation(worldX, worldY, fixEdgeIndices, interpolateGrids);
      WorldZ = worldZ;

      double dz = (worldZ - m_originZ);
      GridZ = dz;
      FloatIndexZ = GridZ * m_inverseBinSizeVert;
      if (FloatIndexZ <= 0.0) {
        FloatIndexZ = 0.0;
        LowerIndexZ = 0;
        UpperIndexZ = 0;
        LowerWeightZ = 1.0f;
        UpperWeightZ = 0.0f;
      }

      if (FloatIndexZ >= m_numZ - 1) {
        FloatIndexZ = m_numZ - 1.0;
        LowerIndexZ = m_numZ - 1;
        UpperIndexZ = m_numZ - 1;
        LowerWeightZ = 1.0f;
        UpperWeightZ = 0.0f;
      }

      if (FloatIndexZ > 0.0 && FloatIndexZ < m_numZ - 1) {
        LowerIndexZ = (int) FloatIndexZ;
        UpperIndexZ = LowerIndexZ + 1;
        UpperWeightZ = (float) (FloatIndexZ - LowerIndexZ);
        LowerWeightZ = 1.0f - UpperWeightZ;
      }

      // Always true, since the vertical index has just been clamped into the grid.
      UpperIndexValidZ = true;
      LowerIndexValidZ = true;

      if (!interpolateGrids) return;

      if (LowerIndexZ >= 0) {
        SlownessAtWorld = LowerWeightZ * InterpolatedSlowness[LowerIndexZ] + UpperWeightZ * InterpolatedSlowness[UpperIndexZ];
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  // ==================== horizontal interpolation ==========================

  public void setWorldLocation(double worldX, double worldY, boolean fixEdgeIndices, boolean interpolateGrids) throws Exception {
    // Rotates the offset from the origin into the grid frame, the inverse of setGridLocation, and
    // splits each fractional index into a floor and linear weights. If any of the four neighbours
    // lies outside the grid, OnEdge is set, and with fixEdgeIndices both neighbours collapse onto
    // the clamped edge node with full weight. With interpolateGrids, the water bottom, the
    // surface, the surface index and every level of slowness and weight are bilinearly
    // interpolated; an edge location without fixed edges throws instead.
    try {
      WorldX = worldX;
      WorldY = worldY;

      double dx = worldX - m_originX;
      double dy = worldY - m_originY;

      GridY = m_cosineInlineAngle * dy - m_sineInlineAngle * dx;
      GridX = m_cosineInlineAngle * dx + m_sineInlineAngle * dy;

      // horizontal interpolation
      FloatIndexX = GridX * m_inverseBinSizeHorz;
      FloatIndexY = GridY * m_inverseBinSizeHorz;
      LowerIndexX = (int) FloatIndexX;
      LowerIndexY = (int) FloatIndexY;
      // fix casting so always less than float value
      while (LowerIndexX > FloatIndexX) {
        // The cast truncates toward zero, so -0.3 gives 0. Stepping down makes it -1, a true
        // floor, which the validity checks then treat as outside.
        LowerIndexX--;
      }
      while (LowerIndexY > FloatIndexY) {
        LowerIndexY--;
      }

      UpperWeightX = (float) (FloatIndexX - LowerIndexX);
      UpperWeightY = (float) (FloatIndexY - LowerIndexY);
      LowerWeightX = 1.0f - UpperWeightX;
      LowerWeightY = 1.0f - UpperWeightY;

      // On a 10-node axis, index 9.5 has lower node 9 valid but upper node 10 outside, which makes
      // the location an edge.
      UpperIndexValidX = LowerIndexX + 1 < m_numX;
      UpperIndexValidY = LowerIndexY + 1 < m_numY;
      LowerIndexValidX = LowerIndexX >= 0;
      LowerIndexValidY = LowerIndexY >= 0;

      if (!(LowerIndexValidX && LowerIndexValidY && UpperIndexValidX && UpperIndexValidY)) {
        OnEdge = true;
        EdgeIndexX = (LowerIndexX);
        EdgeIndexX = Math.max(EdgeIndexX, 0);
        EdgeIndexX = Math.min(EdgeIndexX, m_numX - 1);

        EdgeIndexY = (LowerIndexY);
        EdgeIndexY = Math.max(EdgeIndexY, 0);
        EdgeIndexY = Math.min(EdgeIndexY, m_numY - 1);

        if (fixEdgeIndices) {
          LowerIndexX = (EdgeIndexX);
          UpperIndexX = LowerIndexX;

          LowerIndexY = (EdgeIndexY);
          UpperIndexY = LowerIndexY;

          LowerWeightX = 1.0f;
          LowerWeightY = 1.0f;
          UpperWeightX = 0.0f;
          UpperWeightY = 0.0f;
        }
      }
      else {
        // OnEdge is reset only here, for locations fully inside the grid.
        OnEdge = false;
        UpperIndexX = LowerIndexX + 1;
        UpperIndexY = LowerIndexY + 1;
      }

      if (!interpolateGrids) return;

      // Without fixed edges, the upper indices of an edge location may lie outside the grid or be
      // left over from an earlier call.
      if (OnEdge && !fixEdgeIndices) {
        throw new Exception("fixEdgeIndices == false");
      }

      // The four weights always sum to 1. Lower weights of 0.75 in x and 0.5 in y give 0.375,
      // 0.125, 0.125 and 0.375.
      InterpolatedWaterBottom = LowerWeightX * LowerWeightY * m_waterBottomElevation[LowerIndexX][LowerIndexY]
            + UpperWeightX * LowerWeightY * m_waterBottomElevation[UpperIndexX][LowerIndexY]
            + UpperWeightX * UpperWeightY * m_waterBottomElevation[UpperIndexX][UpperIndexY]
            + LowerWeightX * UpperWeightY * m_waterBottomElevation[LowerIndexX][UpperIndexY];

      InterpolatedElevation = LowerWeightX * LowerWeightY * m_surfaceElevation[LowerIndexX][LowerIndexY]
            + UpperWeightX * LowerWeightY * m_surfaceElevation[UpperIndexX][LowerIndexY]
            + UpperWeightX * UpperWeightY * m_surfaceElevation[UpperIndexX][UpperIndexY]
            + LowerWeightX * UpperWeightY * m_surfaceElevation[LowerIndexX][UpperIndexY];

      InterpolatedGridZ = LowerWeightX * LowerWeightY * m_surfaceGridZ[LowerIndexX][LowerIndexY]
            + UpperWeightX * LowerWeightY * m_surfaceGridZ[UpperIndexX][LowerIndexY]
            + UpperWeightX * UpperWeightY * m_surfaceGridZ[UpperIndexX][UpperIndexY]
            + LowerWeightX * UpperWeightY * m_surfaceGridZ[LowerIndexX][UpperIndexY];

      for (int n = 0; n < m_numZ; n++) {
        InterpolatedSlowness[n] = LowerWeightX * LowerWeightY * m_slowness[LowerIndexX][LowerIndexY][n]
            + UpperWeightX * LowerWeightY * m_slowness[UpperIndexX][LowerIndexY][n]
            + UpperWeightX * UpperWeightY * m_slowness[UpperIndexX][UpperIndexY][n]
            + LowerWeightX * UpperWeightY * m_slowness[LowerIndexX][UpperIndexY][n];

        InterpolatedWeight[n] = LowerWeightX * LowerWeightY * m_weight[LowerIndexX][LowerIndexY][n]
            + UpperWeightX * LowerWeightY * m_weight[UpperIndexX][LowerIndexY][n]
            + UpperWeightX * UpperWeightY * m_weight[UpperIndexX][UpperIndexY][n]
            + LowerWeightX * UpperWeightY * m_weight[LowerIndexX][UpperIndexY][n];

      }
    }

    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
}
