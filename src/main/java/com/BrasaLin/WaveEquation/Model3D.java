/*
 * Holds a regular 3D grid on top of a coordinate-conversion base class: node counts, a uniform
 * spacing and named float arrays indexed [x][y][z]. Arrays are created zero-filled on first
 * request at the current counts, and changing the counts discards them all. setWorldCoordinates
 * maps a world point to cells and weights through the three index objects and can trilinearly
 * interpolate every array at once, caching the results for getInterpolatedValue. The profile
 * methods reuse the X and Y weights to sample vertical sections bilinearly, and
 * interpolateFromModel3D_VariableZ fills this grid by sampling another model at each node's world
 * position.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.Model.Model3D_CoordinateConversion;
import com.SoldeBex.Data.Model.Model3D_Index;
import com.SoldeBex.Data.Model.Model3D_Profile;

import java.util.HashMap;
import java.util.Set;

public class Model3D extends Model3D_CoordinateConversion
{
	public static final String Slowness = "Slowness";
	
	protected int m_nodeCountX = 3;
	protected int m_nodeCountY = 3;
	protected int m_nodeCountZ = 3;
	
	protected double m_nodeSpacing 		= 25.0;
	
	/**
	 * Grid extent along each axis, spacing*(count-1), kept current by computeGridRange.
	 */
	protected double m_maximumGridX = 1.0;
	protected double m_maximumGridY = 1.0;
	protected double m_maximumGridZ = 1.0;

	public double maximumGridX()
	{
		return m_maximumGridX;
	}
	public double maximumGridY()
	{
		return m_maximumGridY;
	}
	public double maximumGridZ()
	{
		return m_maximumGridZ;
	}

	/**
	 * Cached 1/spacing; the default 0.04 matches the default spacing of 25.
	 */
	protected double m_inverseNodeSpacing = 0.04;

	/**
	 * Sets the profile's spacing, depth count and end points. For each horizontal node it then
	 * locates the node's X,Y at the origin depth without interpolating and copies the X and Y cell
	 * indices and weights, which profile_CopyDataToProfile later reads.
	 */
	public void profile_Prepare(Model3D_Profile profile, double x1, double y1, double x2, double y2)
	{
		try
		{
			double dx = x2-x1;
			double dy = y2-y1;
			
			double lengthH = Math.sqrt(dx*dx + dy*dy);
			double azimuth = Math.atan2(dy, dx);

			profile.setNodeSpacing(m_nodeSpacing);
			profile.setNodeCountZ(m_nodeCountZ);
			profile.setEndPointCoords(x1, y1, x2, y2);
			
			for (int n=0; n<profile.NumNodesH; n++)
			{
				setWorldCoordinates(profile.X[n], profile.Y[n], m_originZ);

				profile.LowerIndexX[n] = IndexX.LowerIndex;
				profile.UpperIndexX[n] = IndexX.UpperIndex;
				
				profile.LowerWeightX[n] = IndexX.LowerWeight;
				profile.UpperWeightX[n] = IndexX.UpperWeight;

				profile.LowerIndexY[n] = IndexY.LowerIndex;
				profile.UpperIndexY[n] = IndexY.UpperIndex;
				
				profile.LowerWeightY[n] = IndexY.LowerWeight;
				profile.UpperWeightY[n] = IndexY.UpperWeight;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}



	
	
	
	

	/**
	 * Unlike array_get, this refuses a missing key rather than creating it. Each output value is
	 * the bilinear mix of the four columns around the profile node at the same depth index. The
	 * profile's depth count therefore must not exceed this model's, which holds when
	 * profile_Prepare has copied it.
	 */
	public void profile_CopyDataToProfile(Model3D_Profile profile, String key) throws Exception
	{
		try
		{
			if (!m_hash.containsKey(key))
			{
				throw new Exception(key+" does not exist");
			}
			float [][][] modelData = array_get(key);
			float [][]   profileData = profile.getDataArray(key);
			
			for (int n=0; n<profile.NumNodesH; n++)
			{
				int ix1 = profile.LowerIndexX[n];
				int ix2 = profile.UpperIndexX[n];
				float wx1 = profile.LowerWeightX[n];
				float wx2 = profile.UpperWeightX[n];
				
				int iy1 = profile.LowerIndexY[n];
				int iy2 = profile.UpperIndexY[n];
				float wy1 = profile.LowerWeightY[n];
				float wy2 = profile.UpperWeightY[n];

				for (int m=0; m<profile.nodeCountZ(); m++)
				{
					float v11 = wx1*wy1*modelData[ix1][iy1][m];
					float v12 = wx1*wy2*modelData[ix1][iy2][m];
					float v21 = wx2*wy1*modelData[ix2][iy1][m];
					float v22 = wx2*wy2*modelData[ix2][iy2][m];

					profileData[n][m] = v11+v12+v21+v22;
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	/**
	 * For each node, the model-space position (ix*spacing, iy*spacing, iz*spacing) is converted to
	 * world coordinates and the source model is asked to interpolate there. Every array name the
	 * source holds is copied into a same-named array here, created if absent. Work grows as nodes
	 * times array names.
	 */
	public void interpolateFromModel3D_VariableZ(Model3D_VariableZ model) throws Exception
	{
		try
		{
			Set<String> keys = model.array_getNames();
			
			for (int ix=0; ix<m_nodeCountX; ix++)
			{
				for (int iy=0; iy<m_nodeCountY; iy++)
				{
					for (int iz=0; iz<m_nodeCountZ; iz++)
					{
						convertModeCoordinatesToWorldCoordinates(ix*m_nodeSpacing, iy*m_nodeSpacing, iz*m_nodeSpacing);
						
						model.setWorldCoordinates(WorldX, WorldY, WorldZ, true);
						
						for (String key : keys)
						{
							float [][][] data = array_get(key);
							data[ix][iy][iz] = model.getInterpolatedValue(key);
						}
					}
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	public void setNodeSpacing(double nodeSpacing)
	{
		// Spacing is floored at 0.01 so the inverse stays finite. The base-class internals are
		// recomputed before the inverse and the extents.
		m_nodeSpacing = Math.max(0.01, nodeSpacing);
		computeInternals(true);
		m_inverseNodeSpacing = 1.0/m_nodeSpacing;
		computeGridRange();
	}
	public double nodeSpacing()
	{
		return m_nodeSpacing;
	}
	public void setNodeCounts(int nx, int ny, int nz)
	{
		// At least three nodes per axis; the arrays are dropped because their shapes no longer
		// match, and array_get recreates them on demand.
		m_nodeCountX = Math.max(3, nx);
		m_nodeCountY = Math.max(3, ny);
		m_nodeCountZ = Math.max(3, nz);
		m_hash.clear();
		computeGridRange();
	}
	public int nodeCountX()
	{
		return m_nodeCountX;
	}
	public int nodeCountY()
	{
		return m_nodeCountY;
	}
	public int nodeCountZ()
	{
		return m_nodeCountZ;
	}
	protected void computeGridRange()
	{
		// Example: spacing 25 and 101 nodes give an extent of 2500.
		m_maximumGridX = m_nodeSpacing*(m_nodeCountX-1);
		m_maximumGridY = m_nodeSpacing*(m_nodeCountY-1);
		m_maximumGridZ = m_nodeSpacing*(m_nodeCountZ-1);
	}
	
	/**
	 * Values from the most recent interpolating setWorldCoordinates call, keyed by array name.
	 */
	protected HashMap<String, Float> m_hashInterpolated = new HashMap<String, Float>();
	/**
	 * Valid only after setWorldCoordinates with interpolate true. Otherwise, or for an unknown
	 * key, the map yields null and unboxing it to float throws a NullPointerException.
	 */
	public float getInterpolatedValue(String key) throws Exception
	{
		try
		{
			return m_hashInterpolated.get(key);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	
	
	
	
	protected HashMap<String, float [][][]> m_hash = new HashMap<String, float [][][]>();		
	/**
	 * Lazily allocates a zero-filled array at the current counts, so any name is accepted. The
	 * same array object is returned on later calls until it is removed or the counts change.
	 */
	public float [][][] array_get(String key) throws Exception
	{
		try
		{
			if (!m_hash.containsKey(key))
			{
				m_hash.put(key, new float [m_nodeCountX][m_nodeCountY][m_nodeCountZ]);
			}
			return m_hash.get(key);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	public void array_remove(String key) 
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
	/**
	 * Returns the map's live key view, so arrays added or removed afterwards show up in it.
	 */
	public Set<String> array_getNames()
	{
		return m_hash.keySet();
	}

	/**
	 * Fills every node with v, creating the array first if needed.
	 */
	public void array_setValue(String key, float v) 
	{
		try
		{
			float [][][] array = array_get(key);
			for (int x=0; x<m_nodeCountX; x++)
			{
				for (int y=0; y<m_nodeCountY; y++)
				{
					for (int z=0; z<m_nodeCountZ; z++)
					{
						array[x][y][z] = v;
					}
				}
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}	
	
	
	
	/**
	 * Cell location and weights along each axis from the last setWorldCoordinates call, read
	 * directly by callers such as profile_Prepare.
	 */
	public Model3D_Index IndexX = new Model3D_Index();
	public Model3D_Index IndexY = new Model3D_Index();
	public Model3D_Index IndexZ = new Model3D_Index();
	

	public void setWorldCoordinates(double x, double y, double z) throws Exception
	{
		try
		{
			setWorldCoordinates(x, y, z, false);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
	
	public void setWorldCoordinates(double x, double y, double z, boolean interpolate) throws Exception
	{
		try
		{
			convertWorldCoordinatesToModelCoordinates(x, y, z);
			
			
			IndexX.set(GridX, m_maximumGridX, m_inverseNodeSpacing, m_nodeCountX);
			IndexY.set(GridY, m_maximumGridY, m_inverseNodeSpacing, m_nodeCountY);
			IndexZ.set(GridZ, m_maximumGridZ, m_inverseNodeSpacing, m_nodeCountZ);

			// Cleared on every call so the cached values never describe a previous point.
			m_hashInterpolated.clear();
			if (!interpolate)
			{
				return;
			}
			for (String key : m_hash.keySet())
			{
				float [][][] v = m_hash.get(key);
				
				// Trilinear sum over the eight cell corners: each corner value times the matching
				// lower or upper weight on every axis. With every weight 0.5, the result is the
				// plain average of the eight corners.
				float LLL = v[IndexX.LowerIndex][IndexY.LowerIndex][IndexZ.LowerIndex]*IndexX.LowerWeight*IndexY.LowerWeight*IndexZ.LowerWeight;
				float ULL = v[IndexX.UpperIndex][IndexY.LowerIndex][IndexZ.LowerIndex]*IndexX.UpperWeight*IndexY.LowerWeight*IndexZ.LowerWeight;
				float LUL = v[IndexX.LowerIndex][IndexY.UpperIndex][IndexZ.LowerIndex]*IndexX.LowerWeight*IndexY.UpperWeight*IndexZ.LowerWeight;
				float UUL = v[IndexX.UpperIndex][IndexY.UpperIndex][IndexZ.LowerIndex]*IndexX.UpperWeight*IndexY.UpperWeight*IndexZ.LowerWeight;
				float LLU = v[IndexX.LowerIndex][IndexY.LowerIndex][IndexZ.UpperIndex]*IndexX.LowerWeight*IndexY.LowerWeight*IndexZ.UpperWeight;
				float ULU = v[IndexX.UpperIndex][IndexY.LowerIndex][IndexZ.UpperIndex]*IndexX.UpperWeight*IndexY.LowerWeight*IndexZ.UpperWeight;
				float LUU = v[IndexX.LowerIndex][IndexY.UpperIndex][IndexZ.UpperIndex]*IndexX.LowerWeight*IndexY.UpperWeight*IndexZ.UpperWeight;
				float UUU = v[IndexX.UpperIndex][IndexY.UpperIndex][IndexZ.UpperIndex]*IndexX.UpperWeight*IndexY.UpperWeight*IndexZ.UpperWeight;

				float interp = LLL+ULL+LUL+UUL+LLU+ULU+LUU+UUU;
				
				m_hashInterpolated.put(key, interp);
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
			throw error;
		}
	}
}
