package com.SoldeBex.Data.Model;

import com.SoldeBex.Shared.Range_Double;

import java.io.RandomAccessFile;

/**
 *
 * This class describes a model coordinate system and provides methods for
 * converting coordinates and reading and writing the definition.
 *
 */
public class Model3D_CoordinateConversion
{
    /** X Origin */
    public double m_originX = 0;
    /** Y Origin */
    public double m_originY = 0;
    /** Z Origin */
    public double m_originZ = 0;
    /** The Rotation of the model (Radians) */
    public double m_angle = 0;

    /** Pre-computed cos(m_angle), used for computing Coordinate Conversions */
    protected double m_cosineAngle = 1;
    /** Pre-computed sin(m_angle), used for computing Coordinate Conversions */
    protected double m_sineAngle = 0;

     /** Used for finding the range of coordinates for final model. */
  public Range_Double RangeX = new Range_Double();

  /** Used for finding the range of coordinates for final model. */
  public Range_Double RangeY = new Range_Double();

  /** Used for finding the range of coordinates for final model. */
  public Range_Double RangeZ = new Range_Double();

    /**
     * Prepares the model for range extraction.
     */
    public void prepareRangeFinder()
    {
      this.RangeX.clearRange();
      this.RangeY.clearRange();
      this.RangeZ.clearRange();
    }

    /**
  * Adds the world coordinate to the range extractor.
  * @param x World X coordinate.
  * @param y World Y coordinate.
  * @param z World Z coordinate.
  */
    public void addToRangeFinder(double x, double y, double z)
    {
      try
      {
        // Ranges are collected in model coordinates. This call also overwrites the public World
        // and Grid fields.
        this.convertWorldCoordinatesToModelCoordinates(x, y, z);
        this.RangeX.expandRange(this.GridX);
        this.RangeY.expandRange(this.GridY);
        this.RangeZ.expandRange(this.GridZ);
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
  * @param z World Z coordinate.
  * @param buffer The distance around the specified point to expand.
  */
    public void addToRangeFinder(double x, double y, double z, double buffer)
    {
      // The first four corners bound the rotated horizontal extent at the lower level, and the
      // next four do the same at the upper level. Z is not rotated, so the two levels only widen
      // RangeZ by the buffer.
      this.addToRangeFinder(x - buffer, y - buffer, z - buffer);
      this.addToRangeFinder(x - buffer, y + buffer, z - buffer);
      this.addToRangeFinder(x + buffer, y - buffer, z - buffer);
      this.addToRangeFinder(x + buffer, y + buffer, z - buffer);

      this.addToRangeFinder(x - buffer, y - buffer, z + buffer);
      this.addToRangeFinder(x - buffer, y + buffer, z + buffer);
      this.addToRangeFinder(x + buffer, y - buffer, z + buffer);
      this.addToRangeFinder(x + buffer, y + buffer, z + buffer);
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
     * Sets the origin of the model coordinate system.
     * @param ox Origin x coordinate
     * @param oy Origin y coordinate
     * @param oz Origin z coordinate
     */
    public void setOrigin(double ox, double oy, double oz)
    {
        m_originX = ox;
        m_originY = oy;
        m_originZ = oz;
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

    /** Gets the origin z coordinate */
    public double originZ()
    {
        return m_originZ;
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
            // Header checks happen before any field is assigned, so a bad magic or version leaves
            // the object unchanged.
            if (1000923 != magic)
            {
                throw new Exception("1000923 != magic");
            }
            int version = file.readInt();
            // The header is the same as Model2D's, so it does not tell the two layouts apart. This
            // payload is four doubles, 40 bytes in all with the header.
            if (version == 1000)
            {
                // Read the grid information
                m_originX = file.readDouble();
                m_originY = file.readDouble();
                m_originZ = file.readDouble();
                m_angle = file.readDouble();
                computeInternals(true);
            }
            else
            {
                throw new Exception("bad version");
            }
        }
        catch (Exception ex)
        {
            // read and save both rethrow after printing.
            ex.printStackTrace();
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
            file.writeInt(magic);
            file.writeInt(version);

            // Write Grid Start Info
            if (version == 1000)
            {
                file.writeDouble(m_originX);
                file.writeDouble(m_originY);
                file.writeDouble(m_originZ);
                file.writeDouble(m_angle);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex);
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
            // m_cosineAngle starts at 1 (cos 0), so conversions made before any call here already
            // use an unrotated frame.
            m_cosineAngle = Math.cos(m_angle);
            m_sineAngle = Math.sin(m_angle);
            if (prepRangeFinder)
            {
                this.prepareRangeFinder();
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }
  /**
   * Convert from world coordinates to a computational model grid coordinate.
   * <p>
   * Call convertWorldCoordinatesToModelCoordinates to set the real-world position of the current
   * point.  Then retrieve the calculated grid coordinates GridX, GridY and GridZ.
   * Grid coordinates fully support both positive and negative components.
   *
   */
  public double WorldX, WorldY, WorldZ, GridX, GridY, GridZ;
  /**
   * The lock covers only the call itself. Results are read from the public fields afterwards,
   * where another caller's call can replace them.
   */
  public synchronized void convertWorldCoordinatesToModelCoordinates(double worldX, double worldY, double worldZ)
  {
    try
    {
      // Compute the rotated horizontal model coordinates
      this.WorldX = worldX;
      this.WorldY = worldY;
      this.WorldZ = worldZ;
      double x = worldX - m_originX;
      double y = worldY - m_originY;
      double z = worldZ - m_originZ;
      // Rotates the horizontal offset by -m_angle. convertModeCoordinatesToWorldCoordinates
      // applies the inverse.
      this.GridY = (m_cosineAngle * y) - (m_sineAngle * x);
      this.GridX = (m_cosineAngle * x) + (m_sineAngle * y);

      // The vertical axis is not rotated.
      this.GridZ = z;
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
}

  /**
  * Computes the world coordinates for the given model coordinates.
  * @param gridX The model X coordinate.
  * @param gridY The model Y coordinate.
  * @param gridZ The model Z coordinate.
  */
  public synchronized void convertModeCoordinatesToWorldCoordinates(double gridX, double gridY, double gridZ)
  {
    try
    {
      // Grid fields are overwritten too, so after either conversion method both sets of fields
      // describe the same point.
      this.GridX = gridX;
      this.GridY = gridY;
      this.GridZ = gridZ;
      // Inverse of the rotation in convertWorldCoordinatesToModelCoordinates. Example: angle pi/2
      // with a zero origin maps grid (0, -10) back to world (10, 0).
      this.WorldX = m_originX + (m_cosineAngle * gridX) - (m_sineAngle * gridY);
      this.WorldY = m_originY + (m_cosineAngle * gridY) + (m_sineAngle * gridX);
      this.WorldZ = m_originZ + gridZ;
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  }
