package com.SoldeBex.Data.Model;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;

import java.io.RandomAccessFile;

/**
*
* This class describes a 2D model grid and provides methods for
* converting coordinates and reading and writing the grid definition.
**
*/
public class Model2D
{

  /** X Origin */
  public double m_originX = 0;

  /** Y Origin */
  public double m_originY = 0;

  /** The bin size along the X axis */
  public double m_binSizeX = 25;

  /** The bin size along the Y axis */
  public double m_binSizeY = 25;

  /** The Rotation of the model (Radians) */
  public double m_angle = 0;

  /** Pre-computed 1.0/m_binSizeX, used for computing GridX to IndexX conversions */
  protected double m_inverseBinSizeX = 0.04;

  /** Pre-computed 1.0/m_binSizeY, used for computing GridY to IndexY conversions */
  protected double m_inverseBinSizeY = 0.04;

  /** Pre-computed cos(m_angle), used for computing Coordinate Conversions */
  protected double m_cosineAngle = 0;

  /** Pre-computed sin(m_angle), used for computing Coordinate Conversions */
  protected double m_sineAngle = 0;

  /** Used for finding the range of coordinates for final model. */
  public Range_Double RangeX = new Range_Double();

  /** Used for finding the range of coordinates for final model. */
  public Range_Double RangeY = new Range_Double();

  /** The default filename for this object. */
  public static final String FileName = "GridDefinition3D.xml";

  /** The parameter tree key to store the model origin X coordinate (Double). */
  public static final String OriginX = "OriginX";

  /** The parameter tree key to store the model origin y coordinate (Double). */
  public static final String OriginY = "OriginY";

  /** The parameter tree key to store the model bin size x (Double). */
  public static final String BinSizeX = "BinSizeX";

  /** The parameter tree key to store the model bin size y (Double). */
  public static final String BinSizeY = "BinSizeY";

  /** The parameter tree key to store the model angle */
  public static final String Angle = "Angle";

  /**
   * The constructor must run computeInternals: the cached cosine starts at 0, and until it is
   * recomputed every conversion maps every point to grid 0, 0.
   */
  public Model2D()
  {
    this.computeInternals(true);
    this.prepareRangeFinder();
  }

  /**
  * Prepares the model for range extraction.
  */
  public void prepareRangeFinder()
  {
    this.RangeX.clearRange();
    this.RangeY.clearRange();
  }

  /**
  * Adds the world coordinate to the range extractor.
  * @param x World X coordinate.
  * @param y World Y coordinate.
  */
  public void addToRangeFinder(double x, double y)
  {
    try
    {
      this.setWorldLocation(x, y);
      // Ranges are collected in rotated grid coordinates, not world coordinates. This call also
      // overwrites the public World, Grid and Index fields.
      this.RangeX.expandRange(this.GridX);
      this.RangeY.expandRange(this.GridY);
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  /**
  * Adds an expanded area around the specified world coordinate to the range extractor.
  * @param x World X coordinate.
  * @param y World Y coordinate.
  * @param buffer The distance around the specified point to expand.
  */
  public void addToRangeFinder(double x, double y, double buffer)
  {
    // The four corners of a world-aligned square bound its rotated image, so their grid
    // coordinates give its full extent. Example: angle 45 degrees and buffer 10 give grid X from
    // about -14.14 to +14.14 around the point's own grid X.
    this.addToRangeFinder(x - buffer, y - buffer);
    this.addToRangeFinder(x - buffer, y + buffer);
    this.addToRangeFinder(x + buffer, y - buffer);
    this.addToRangeFinder(x + buffer, y + buffer);
  }

  /** Common object clone method */
  public Model2D clone()
  {
    Model2D grid = new Model2D();
    grid.m_originX = this.m_originX;
    grid.m_originY = this.m_originY;
    grid.m_binSizeX = this.m_binSizeX;
    grid.m_binSizeY = this.m_binSizeY;
    grid.m_angle = this.m_angle;
    // Only the geometry is copied. computeInternals(true) clears the copy's ranges rather than
    // copying them.
    grid.computeInternals(true);
    return grid;
  }

  /** Get the angle */
  public double angle()
  {
    return m_angle;
  }

  /**
  * Set the angle
  * @param angle The new angle (Radians)
  */
  public void setAngle(double angle)
  {
    m_angle = angle;
    computeInternals(true);
  }

  /**
  * Set the bin sizes
  * @param sizeX The new x bin size
  * @param sizeY The new y bin size
  */
  public void setBinSize(double sizeX, double sizeY)
  {
    m_binSizeX = sizeX;
    m_binSizeY = sizeY;
    computeInternals(true);
  }

  /** Get the y bin size */
  public double binSizeY()
  {
    return m_binSizeY;
  }

  /** Get the x bin size */
  public double binSizeX()
  {
    return m_binSizeX;
  }

  /**
  * Sets the origin of the model coordinate system.
  * @param ox Origin x coordinate
  * @param oy Origin y coordinate
  */
  public void setOrigin(double ox, double oy)
  {
    m_originX = ox;
    m_originY = oy;
    computeInternals(true);
  }

  /** Gets the origin x coordinate */
  public double originX()
  {
    return m_originX;
  }

  /** Gets the origin y coordinate */
  public double originY()
  {
    return m_originY;
  }

  /**
  * Reads the model parameters from the specified stream.
  * @param file The input stream.
  * @throws Exception Any exceptions encountered will be rethrown.
  */
  public void read(RandomAccessFile file) throws Exception
  {
    try
    {
      // Common File Header
      int magic = file.readInt();
      // Header checks happen before any field is assigned, so a bad magic or version leaves the
      // object unchanged. If the stream ends among the doubles, fields already read keep their new
      // values and the cached values are not recomputed.
      if (1000923 != magic) throw new Exception("1000923 != magic");

      int version = file.readInt();
      if (version == 1000)
      {
        // Read the grid information
        m_originX = file.readDouble();
        // Field order must match save(RandomAccessFile).
        m_originY = file.readDouble();
        m_binSizeX = file.readDouble();
        m_binSizeY = file.readDouble();
        m_angle = file.readDouble();
        computeInternals(true);
      }
      else
        throw new Exception("bad version");
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Writes the model parameters to the specified stream.
   * @param file The output stream.
   */
  public void save(RandomAccessFile file)
  {
    try
    {
      // Common File Header
      int magic = 1000923;
      int version = 1000;
      // Layout: int magic, int version, then five doubles in the order below, 48 bytes in all.
      // Errors are recorded but not rethrown, unlike read.
      file.writeInt(magic);
      file.writeInt(version);

      // Write Grid Start Info
      if (version == 1000)
      {
        file.writeDouble(m_originX);
        file.writeDouble(m_originY);
        file.writeDouble(m_binSizeX);
        file.writeDouble(m_binSizeY);
        file.writeDouble(m_angle);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
  * Writes this object to the specified file as a parameter tree.
  * @param fileName Filename where this model instance is saved.
  */
  public void save(String fileName)
  {
    try
    {
      ParameterTree tree = new ParameterTree();
      tree.double_put(OriginX, m_originX);
      tree.double_put(OriginY ,m_originY);
      tree.double_put(BinSizeX, m_binSizeX);
      tree.double_put(BinSizeY, m_binSizeY);
      tree.double_put(Angle, m_angle);
      tree.save(fileName);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

 /**
 * Loads model parameters from a parameter tree file.
 * @param fileName The filename to load from.
 */
  public void read(String fileName)
  {
    try
    {
      ParameterTree tree = new ParameterTree();
      tree.read(fileName);
      // A missing key reads as 0, including the bin sizes.
      m_originX = tree.double_get(OriginX, 0);
      m_originY = tree.double_get(OriginY, 0);
      m_binSizeX = tree.double_get(BinSizeX, 0);
      m_binSizeY = tree.double_get(BinSizeY, 0);
      m_angle = tree.double_get(Angle, 0);
      computeInternals(true);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

 /**
 * Computes the internal parameters and optionally resets the range finder.
 * @param prepRangeFinder Set to true to reset the range finder.
 */
  public void computeInternals(boolean prepRangeFinder)
  {
    try
    {
      m_cosineAngle = Math.cos(m_angle);
      m_sineAngle = Math.sin(m_angle);
      // Double division by zero does not throw. A zero bin size gives an infinite inverse.
      m_inverseBinSizeX = 1.0 / m_binSizeX;
      m_inverseBinSizeY = 1.0 / m_binSizeY;
      // Ranges gathered under the old geometry are in the old grid frame, so every geometry setter
      // passes true to discard them.
      if (prepRangeFinder == true) this.prepareRangeFinder();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

   /**
   * Convert from world coordinates to a computational model grid coordinate and Model Index.
   * <p>
   * Call setWorldLocation to set the real-world position of the current
   * point.  Then retrieve the calculated grid coordinates GridX and GridY and determined model indices IndexX and IndexY.
   * Both grid coordinates and model indices fully support both positive and negative components.
   *
   */
  public double WorldX, WorldY, GridX, GridY;
  /**
   * These fields hold only the result of the latest setWorldLocation call, including calls made by
   * addToRangeFinder. The method is not synchronized.
   */
  public int IndexX, IndexY;
  public void setWorldLocation(double worldX, double worldY)
  {
    try
    {
      // Compute the model coordinates
      this.WorldX = worldX;
      this.WorldY = worldY;
      double dx = worldX - m_originX;
      double dy = worldY - m_originY;
      // World offsets are rotated by -m_angle. Example: angle pi/2, dx 10 and dy 0 give GridX 0
      // and GridY -10.
      this.GridY = (m_cosineAngle * dy) - (m_sineAngle * dx);
      this.GridX = (m_cosineAngle * dx) + (m_sineAngle * dy);

      // Compute model indices based on model coordinates and bin size.
      IndexX = (int)Math.round(this.GridX * m_inverseBinSizeX);
      IndexY = (int)Math.round(this.GridY * m_inverseBinSizeY);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }



}
