package com.SoldeBex.Data.Model;

import java.util.HashMap;
import java.util.Set;

/**
 * This class holds named data arrays sampled on a vertical profile
 * along a line between two end points.
 *
 */
public class Model3D_Profile
{
  /** The model z origin. */
  protected double m_originZ = 0;

  /** Gets the vertical coordinate of the z-node zero. */
  public double originZ()
  {
    return m_originZ;
  }

  /**
   * Sets the vertical coordinate of the z-node zero.
   */
  public void setOriginZ(double originZ)
  {
    m_originZ = originZ;
  }

  // ********************************************************************************
  /**
   * The spacing between nodes in the model, used both along the profile
   * and in the vertical direction.
   */
  protected double m_nodeSpacing = 25;

  /** Gets the node spacing. */
  public double nodeSpacing()
  {
    return m_nodeSpacing;
  }

  /** Number of nodes allocated in the horizontal direction. */
  protected int m_nodeCountH = 1;

  /** Number of nodes in the Z direction. */
  protected int m_nodeCountZ = 1;

  /**
   * Sets the node spacing (at least 1).
   */
  public void setNodeSpacing(double nodeSpacing)
  {
    // Changing the spacing does not recompute X, Y or the node counts; setEndPointCoords must be
    // called again.
    m_nodeSpacing = Math.max(nodeSpacing, 1);
  }

  /**
   * Gets the number of nodes in the Z direction.
   */
  public int nodeCountZ()
  {
    return m_nodeCountZ;
  }
  public void setNodeCountZ(int nodeCountZ)
  {
    // At least two levels are kept. A new count drops every named array, since each one was sized
    // with the old count.
    nodeCountZ = Math.max(nodeCountZ, 2);
    if (m_nodeCountZ != nodeCountZ)
    {
      this.freeMemory();
    }
    m_nodeCountZ = nodeCountZ;
  }

  // Interpolation indices and weights for each horizontal node
  public int[] LowerIndexX = new int[3];
  public int[] UpperIndexX = new int[3];
  public float[] LowerWeightX = new float[3];
  public float[] UpperWeightX = new float[3];
  public int[] LowerIndexY = new int[3];
  public int[] UpperIndexY = new int[3];
  public float[] LowerWeightY = new float[3];
  public float[] UpperWeightY = new float[3];

  /** Gets the x-coordinates of the nodes along the profile. */
  public double[] X;

  /** Gets the y-coordinates of the nodes along the profile. */
  public double[] Y;

  /** Number of nodes along the profile. */
  public int NumNodesH;

  // Coordinate information used for defining this slice/profile.
  protected double m_x1, m_y1, m_x2, m_y2, m_azimuth, m_offset;

  protected int m_maximumIndexH;

  public int maximumIndexH()
  {
    return m_maximumIndexH;
  }

  public double x1()
  {
    return m_x1;
  }

  public double y1()
  {
    return m_y1;
  }

  public double x2()
  {
    return m_x2;
  }

  public double y2()
  {
    return m_y2;
  }

  public double offset()
  {
    return m_offset;
  }

  public double azimuth()
  {
    return m_azimuth;
  }



  /**
   * Sets the end points of the profile.
   * <p>
   * Computes the number of nodes spaced at m_nodeSpacing intervals along
   * the line between the end points and their X, Y coordinates.
   */
  public void setEndPointCoords(double x1, double y1, double x2, double y2)
  {
    try
    {
      // Save original source parameters.
      m_x1 = x1;
      m_y1 = y1;
      m_x2 = x2;
      m_y2 = y2;
      double deltaX = x2 - x1;
      double deltaY = y2 - y1;
      // The 1e-20 term keeps the length above zero when the end points coincide. atan2(0, 0) then
      // gives an azimuth of 0.
      m_offset =  Math.sqrt(1e-20 + deltaX * deltaX + deltaY * deltaY);
      m_azimuth = Math.atan2(deltaY, deltaX);

      // Expand memory to hold the nodes along this path.
      this.NumNodesH = 2 + (int)(m_offset / m_nodeSpacing);
      // Capacity starts at 1, so the first call always allocates. Twenty spare nodes are added,
      // and named arrays are dropped because their first dimension is the old capacity.
      if (this.NumNodesH >= m_nodeCountH)
      {
        this.freeMemory();
        m_nodeCountH = this.NumNodesH + 20;
        this.X = new double[m_nodeCountH];
        this.Y = new double[m_nodeCountH];
        this.LowerIndexX = new int[m_nodeCountH];
        this.UpperIndexX = new int[m_nodeCountH];
        this.LowerIndexY = new int[m_nodeCountH];
        this.UpperIndexY = new int[m_nodeCountH];
        this.LowerWeightX = new float[m_nodeCountH];
        this.UpperWeightX = new float[m_nodeCountH];
        this.LowerWeightY = new float[m_nodeCountH];
        this.UpperWeightY = new float[m_nodeCountH];
      }

      // Compute the node coordinates along this path.
      for (int n = 0; n < NumNodesH; n++)
      {
        X[n] = x1 + (n * m_nodeSpacing * Math.cos(m_azimuth));
        Y[n] = y1 + (n * m_nodeSpacing * Math.sin(m_azimuth));
      }

      // Find the last node index lying within the profile length.
      m_maximumIndexH = this.NumNodesH - 1;
      double temp = m_maximumIndexH * m_nodeSpacing;
      // Nodes closer than a tenth of a spacing to the end point are excluded. Example: length 100
      // and spacing 25 end at index 3, since 100 > 97.5. A length under 2.5 gives -1.
      while (temp > m_offset - (0.1 * m_nodeSpacing))
      {
        m_maximumIndexH--;
        temp = m_maximumIndexH * m_nodeSpacing;
      }
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  /** Releases all named data arrays. */
  protected void freeMemory()
  {
    try
    {
      m_hash.clear();
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  /** Reusable hashtable for providing a collection of uniquely named data arrays. */
  protected HashMap<String, float[][]> m_hash = new HashMap<String, float[][]>();



  protected int m_lowerIndex;
  protected int m_upperIndex;
  protected float m_lowerWeight;
  protected float m_upperWeight;

  /**
   * Gets an existing data array by name or creates a new one as needed.
   * @param key The name of the array.
   * @return The data array.
   * @throws Exception Any exceptions encountered will be rethrown.
   */
  public float[][] getDataArray(String key) throws Exception
  {
    float[][] array;
    try
    {
      if (!m_hash.containsKey(key))
      {
        // Arrays are sized to capacity, not NumNodesH. They keep data from earlier profiles as
        // long as the capacity does not change.
        m_hash.put(key, new float[m_nodeCountH][m_nodeCountZ]);
      }
      array = m_hash.get(key);
    }
    catch (Exception error)
    {
      error.printStackTrace();
      throw error;
    }
    return array;
  }

  /**
   * Removes an existing data array by name.
   * @param key The name of the array.
   */
  public void removeDataArray(String key)
  {
    try
    {
      if (m_hash.containsKey(key))
      {
        m_hash.remove(key);
      }
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  /** Gets all existing data array names. */
  public Set<String> getDataNames()
  {
    // The returned set is the map's live key view.
    return m_hash.keySet();
  }

  /** Computes the vertical interpolation indices and weights for the given z coordinate. */
  protected void prepZ(double z)
  {
    try
    {
      if (z <= m_originZ)
      {
        m_lowerIndex = 0;
        m_upperIndex = 0;
        m_lowerWeight = 1;
        m_upperWeight = 0;
        return;
      }
      // Example: origin 0, spacing 25 and z 60 give nodes 2 and 3 with an upper weight of 0.4.
      m_lowerIndex = (int)((z - m_originZ) / m_nodeSpacing);
      // At or above the last level, both indices clamp to nodeCountZ - 1.
      if (m_lowerIndex >= m_nodeCountZ - 1)
      {
        m_lowerIndex = m_nodeCountZ - 1;
        m_upperIndex = m_nodeCountZ - 1;
        m_lowerWeight = 1;
        m_upperWeight = 0;
        return;
      }
      m_upperIndex = m_lowerIndex + 1;
      double lowerZ = m_originZ + (m_lowerIndex * m_nodeSpacing);
      m_upperWeight = (float)((z - lowerZ) / m_nodeSpacing);
      m_lowerWeight = 1 - m_upperWeight;
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
  }

  /**
   * Propagates vertically between the given depths using ray tracing.
   * @param fromZ The starting z coordinate.
   * @param toZ The ending z coordinate.
   */
  public void propagate_RayTracing(double fromZ, double toZ) throws Exception
  {
    try
    {
      // Compute the interpolation indices at the starting depth.
      this.prepZ(fromZ);
    }
    catch (Exception error)
    {
      error.printStackTrace();
      throw error;
    }


  }
}
