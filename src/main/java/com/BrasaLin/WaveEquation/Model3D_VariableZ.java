/*
 * Holds named 3D float arrays on a grid that is regular in X and Y but has arbitrary Z node
 * positions, and interpolates them trilinearly. Z nodes come from createNodeZ or insertNodeZ, and
 * each rebuilds a table of evenly spaced depth samples that stores the bracketing Z nodes and
 * their linear weights. setWorldCoordinates and profile_Prepare read that table for Z and use
 * Model3D_Index for X and Y. The results feed a single-point value map, a vertical profile, or a
 * resampled Model3D. array_get sizes arrays from the node counts current at creation, so set the
 * counts and Z nodes first; setNodeCounts discards every stored array.
 */
package com.BrasaLin.WaveEquation;

import com.SoldeBex.Data.Model.Model3D_CoordinateConversion;
import com.SoldeBex.Data.Model.Model3D_Index;
import com.SoldeBex.Data.Model.Model3D_Profile_VariableZ;

import java.util.HashMap;
import java.util.Set;

public class Model3D_VariableZ extends Model3D_CoordinateConversion
{
	static public final String Slowness = "Slowness";

	// node Z ===========================================================
	protected double[] m_nodeZ;

	public double[] nodeZ()
	{
		return m_nodeZ;
	}

	/**
	 * The count is raised to at least 10, so createNodeZ(5, 10, 0) gives nodes 0, 10, ..., 90.
	 * Nodes are evenly spaced from zMin, and the lookup is rebuilt so Z interpolation matches
	 * them.
	 */
	public void createNodeZ(int count, double dz, double zMin)
	{
		try
		{
			m_nodeCountZ = Math.max(count, 10);
			m_nodeZ = new double[m_nodeCountZ];
			for (int n = 0; n < m_nodeCountZ; n++)
			{
				m_nodeZ[n] = zMin + n * dz;
			}
			computeLookup();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * The caller's array becomes the Z node list, and later changes to it are not seen until the
	 * lookup is rebuilt. The nodes are assumed to be ascending, because computeLookup takes the
	 * first and last entries as the Z range.
	 */
	public void insertNodeZ(double[] z)
	{
		try
		{
			m_nodeCountZ = z.length;
			m_nodeZ = z;
			computeLookup();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	// lookup ===========================================================
	static protected int m_numLookup = 7777;
	protected double m_lookupNodeSpacing = 1;
	protected double m_lookupInverseNodeSpacing;

	protected int[] m_lookup_LowerIndex = new int[m_numLookup];
	protected int[] m_lookup_UpperIndex = new int[m_numLookup];
	protected float[] m_lookup_LowerWeight = new float[m_numLookup];
	protected float[] m_lookup_UpperWeight = new float[m_numLookup];

	/**
	 * Samples are spread evenly from the first to the last Z node, and each sample is matched to
	 * the first node interval that holds it, widened by TinyZ. With nodes 0 and 10, z = 2.5 gives
	 * a lower weight of (10 - 2.5) / 10 = 0.75 and an upper weight of 0.25. A sample lying exactly
	 * on a node takes the earlier interval, with a lower weight of 0.
	 */
	protected void computeLookup()
	{
		try
		{
			m_maximumGridZ = m_nodeZ[m_nodeCountZ - 1];
			m_originZ = m_nodeZ[0];
			m_lookupNodeSpacing = (m_maximumGridZ - m_originZ) / (m_numLookup - 1);
			m_lookupInverseNodeSpacing = 1 / m_lookupNodeSpacing;
			double z, zLower, zUpper, TinyZ = 0.00001;
			for (int n = 0; n < m_numLookup; n++)
			{
				z = m_originZ + n * m_lookupNodeSpacing;
				for (int m = 1; m < m_nodeCountZ; m++)
				{
					zLower = m_nodeZ[m - 1] - TinyZ;
					zUpper = m_nodeZ[m] + TinyZ;
					if ((z >= zLower) && (z <= zUpper))
					{
						m_lookup_UpperIndex[n] = m;
						m_lookup_LowerIndex[n] = m - 1;
						m_lookup_LowerWeight[n] = (float)((m_nodeZ[m] - z) / (m_nodeZ[m] - m_nodeZ[m - 1]));
						m_lookup_UpperWeight[n] = 1 - m_lookup_LowerWeight[n];
						// Setting m past the node count ends the inner loop, so only the first
						// matching interval is kept.
						m = 10000000;
					}
				}
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	// ==================================================================
	// Model Indices ====================================================
	protected int m_nodeCountX = 3;
	protected int m_nodeCountY = 3;
	protected int m_nodeCountZ = 3;
	protected double m_nodeSpacingX = 25.0, m_nodeSpacingY = 25.0;
	protected double m_maximumGridX = 1, m_maximumGridY = 1, m_maximumGridZ = 1;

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

	// derived from the node spacing
	protected double m_inverseNodeSpacingX = 1 / 25.0, m_inverseNodeSpacingY = 1 / 25.0;

	// ==================================================================
	// ==================================================================
	public Model3D createModel3D(double nodeSpacing) throws Exception
	{
		try
		{
			Model3D model = new Model3D();
			array_getNames();
			model.setOrigin(originX(), originY(), originZ());
			model.setAngle(m_angle);
			model.setNodeSpacing(nodeSpacing);
			int nodeCountX = (int)(0.8 + maximumGridX() / nodeSpacing);
			int nodeCountY = (int)(0.8 + maximumGridY() / nodeSpacing);
			int nodeCountZ = (int)(0.8 + (maximumGridZ() - originZ()) / nodeSpacing);
			model.setNodeCounts(nodeCountX, nodeCountY, nodeCountZ);
			model.interpolateFromModel3D_VariableZ(this);
			return model;
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
		}
	}

	// ==================================================================
	public void profile_Prepare(Model3D_Profile_VariableZ profile, double x1, double y1, double x2, double y2)
	{
		try
		{
			// The count is 2 plus the whole number of preferred steps, so the actual spacing never
			// exceeds the preferred one. A range of 1000 with a preferred spacing of 30 gives 35
			// nodes spaced 1000 / 34, about 29.4 apart.
			int nodeCountZ = 2 + (int)((m_maximumGridZ - m_originZ) / profile.preferredNodeSpacingZ());
			double nodeSpacingZ = (m_maximumGridZ - m_originZ) / (nodeCountZ - 1);

			double dx = x2 - x1, dy = y2 - y1;
			double offset = Math.sqrt(dx * dx + dy * dy);
			double angle = Math.atan2(dy, dx);
			if (profile.forceSameNodeSpacing())
			{
				int nodeCountH = 3 + (int)(offset / nodeSpacingZ);
				profile.setNodeSpacing(nodeSpacingZ, nodeSpacingZ);
			}
			else
			{
				int nodeCountH = 2 + (int)(offset / profile.preferredNodeSpacingH());
				double nodeSpacingH = offset / (nodeCountH - 1);
				profile.setNodeSpacing(nodeSpacingH, nodeSpacingZ);
			}
			//-----------------------------------------------------------
			profile.setNodeCountZ(nodeCountZ);
			profile.setEndPointCoords(x1, y1, x2, y2);
			// NumNodes must be set before computing the indices -------
			for (int n = 0; n < profile.NumNodesH; n++)
			{
				// Calling this reuses the X and Y index logic, but it overwrites IndexX, IndexY
				// and IndexZ and clears m_hashInterpolated as a side effect.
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
			for (int n = 0; n < nodeCountZ; n++)
			{
				// Truncating into the lookup picks the sample at or below z, clamped to the table
				// ends, so a Z weight is accurate only to one lookup spacing.
				double z = n * nodeSpacingZ;
				int index_z = (int)(z * m_lookupInverseNodeSpacing);
				index_z = Math.max(index_z, 0);
				index_z = Math.min(index_z, m_numLookup - 1);
				profile.LowerIndexZ[n] = m_lookup_LowerIndex[index_z];
				profile.LowerWeightZ[n] = m_lookup_LowerWeight[index_z];
				profile.UpperIndexZ[n] = m_lookup_UpperIndex[index_z];
				profile.UpperWeightZ[n] = m_lookup_UpperWeight[index_z];
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	// =======================================================
	// copy model data to the profile =========
	public void profile_CopyDataToProfile(Model3D_Profile_VariableZ profile, String tag) throws Exception
	{
		try
		{
			// This check comes before array_get because array_get would otherwise create a new
			// zero-filled array and add it under the unknown tag.
			if (!m_hash.containsKey(tag))
			{
				throw new Exception(tag + " does not exist");
			}
			float[][][] values = array_get(tag);
			int ix1, ix2, iy1, iy2, iz1, iz2;
			float wx1, wx2, wy1, wy2, wz1, wz2;
			float v111, v112, v121, v122;
			float v211, v212, v221, v222;
			float[][] data = profile.getDataArray(tag);
			for (int n = 0; n < profile.NumNodesH; n++)
			{

				ix1 = profile.LowerIndexX[n];
				ix2 = profile.UpperIndexX[n];
				wx1 = profile.LowerWeightX[n];
				wx2 = profile.UpperWeightX[n];
				iy1 = profile.LowerIndexY[n];
				iy2 = profile.UpperIndexY[n];
				wy1 = profile.LowerWeightY[n];
				wy2 = profile.UpperWeightY[n];
				for (int m = 0; m < profile.nodeCountZ(); m++)
				{
					iz1 = profile.LowerIndexZ[m];
					iz2 = profile.UpperIndexZ[m];
					wz1 = profile.LowerWeightZ[m];
					wz2 = profile.UpperWeightZ[m];

					v111 = (wx1 * wy1 * wz1 * values[ix1][iy1][iz1]);
					v112 = (wx1 * wy1 * wz2 * values[ix1][iy1][iz2]);
					v121 = (wx1 * wy2 * wz1 * values[ix1][iy2][iz1]);
					v122 = (wx1 * wy2 * wz2 * values[ix1][iy2][iz2]);
					v211 = (wx2 * wy1 * wz1 * values[ix2][iy1][iz1]);
					v212 = (wx2 * wy1 * wz2 * values[ix2][iy1][iz2]);
					v221 = (wx2 * wy2 * wz1 * values[ix2][iy2][iz1]);
					v222 = (wx2 * wy2 * wz2 * values[ix2][iy2][iz2]);
					data[n][m] = v111 + v112 + v121 + v122 + v211 + v212 + v221 + v222;
				}
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
		}
	}

	// ==================================================================
	// ==================================================================
	public void setNodeSpacing(double spacingX, double spacingY)
	{
		m_nodeSpacingX = Math.max(0.01, spacingX);
		m_nodeSpacingY = Math.max(0.01, spacingY);
		computeInternals(true);
		m_inverseNodeSpacingX = 1 / m_nodeSpacingX;
		m_inverseNodeSpacingY = 1 / m_nodeSpacingY;
		computeGridRange();
	}

	public double nodeSpacingY()
	{
		return m_nodeSpacingY;
	}

	public double nodeSpacingX()
	{
		return m_nodeSpacingX;
	}

	// ==================================================================
	public void setNodeCounts(int countX, int countY)
	{
		// minimum count is 3
		m_nodeCountX = Math.max(3, countX);
		m_nodeCountY = Math.max(3, countY);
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

	/**
	 * The maximum is the distance from the first node to the last: 5 nodes at spacing 25 reach
	 * 100.
	 */
	protected void computeGridRange()
	{
		m_maximumGridX = m_nodeSpacingX * (m_nodeCountX - 1);
		m_maximumGridY = m_nodeSpacingY * (m_nodeCountY - 1);
	}

	// ==================================================================
	// ==================================================================
	protected HashMap<String, Float> m_hashInterpolated = new HashMap<String, Float>();

	/**
	 * If the key was not filled by the last interpolating setWorldCoordinates call, get returns
	 * null and unboxing it throws. The exception is printed and rethrown.
	 */
	public float getInterpolatedValue(String key) throws Exception
	{
		try
		{
			return m_hashInterpolated.get(key).floatValue();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
		}
	}

	// ==================================================================
	// ==================================================================
	protected HashMap<String, float[][][]> m_hash = new HashMap<String, float[][][]>();

	/**
	 * A missing key is created as a zero-filled array sized by the current X, Y and Z node counts.
	 * Later calls return that same stored array, so writes into it change the model.
	 */
	public float[][][] array_get(String key) throws Exception
	{
		try
		{
			// create the array if it doesn't exist
			if (!m_hash.containsKey(key))
			{
				m_hash.put(key, new float[m_nodeCountX][m_nodeCountY][m_nodeCountZ]);
			}
			return m_hash.get(key);
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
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
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public Set<String> array_getNames()
	{
		return m_hash.keySet();
	}

	/**
	 * The array is created if absent, then every node is filled with v.
	 */
	public void array_setValue(String key, float v)
	{
		try
		{
			float[][][] array = array_get(key);
			for (int x = 0; x < m_nodeCountX; x++)
				for (int y = 0; y < m_nodeCountY; y++)
					for (int z = 0; z < m_nodeCountZ; z++)
					{
						array[x][y][z] = v;
					}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	// ==================================================================
	// Interpolation ====================================================
	public Model3D_Index IndexX = new Model3D_Index();
	public Model3D_Index IndexY = new Model3D_Index();
	public Model3D_Index IndexZ = new Model3D_Index();

	/**
	 * Indices are computed without interpolation, so m_hashInterpolated is left empty.
	 */
	public void setWorldCoordinates(double x, double y, double z) throws Exception
	{
		try
		{
			setWorldCoordinates(x, y, z, false);
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
		}
	}

	/**
	 * World coordinates are converted first, filling GridX, GridY and GridZ, and the indices are
	 * then set from them. The interpolated map is cleared on every call, so values from an earlier
	 * position never survive. When tf_interpolate is true, each stored array gets one trilinear
	 * value under its own key.
	 */
	public void setWorldCoordinates(double x, double y, double z, boolean tf_interpolate) throws Exception
	{
		try
		{
			convertWorldCoordinatesToModelCoordinates(x, y, z);
			IndexX.set(GridX, m_maximumGridX, m_inverseNodeSpacingX, m_nodeCountX);
			IndexY.set(GridY, m_maximumGridY, m_inverseNodeSpacingY, m_nodeCountY);
			// Z => use lookup
			{
				// This is the same truncated and clamped lookup as in profile_Prepare, so a GridZ
				// below the range uses the first sample and one above it uses the last.
				int index_z = (int)(GridZ * m_lookupInverseNodeSpacing);
				index_z = Math.max(index_z, 0);
				index_z = Math.min(index_z, m_numLookup - 1);
				IndexZ.LowerIndex = m_lookup_LowerIndex[index_z];
				IndexZ.LowerWeight = m_lookup_LowerWeight[index_z];
				IndexZ.UpperIndex = m_lookup_UpperIndex[index_z];
				IndexZ.UpperWeight = m_lookup_UpperWeight[index_z];
			}
			// clear the hash -----------------------------------------
			m_hashInterpolated.clear();
			if (!tf_interpolate)
			{
				return;
			}
			// interpolate values -------------------------------------
			for (String key : m_hash.keySet())
			{
				float[][][] v = m_hash.get(key);
				float LLL = v[IndexX.LowerIndex][IndexY.LowerIndex][IndexZ.LowerIndex] * IndexX.LowerWeight * IndexY.LowerWeight * IndexZ.LowerWeight;
				float ULL = v[IndexX.UpperIndex][IndexY.LowerIndex][IndexZ.LowerIndex] * IndexX.UpperWeight * IndexY.LowerWeight * IndexZ.LowerWeight;
				float LUL = v[IndexX.LowerIndex][IndexY.UpperIndex][IndexZ.LowerIndex] * IndexX.LowerWeight * IndexY.UpperWeight * IndexZ.LowerWeight;
				float UUL = v[IndexX.UpperIndex][IndexY.UpperIndex][IndexZ.LowerIndex] * IndexX.UpperWeight * IndexY.UpperWeight * IndexZ.LowerWeight;
				float LLU = v[IndexX.LowerIndex][IndexY.LowerIndex][IndexZ.UpperIndex] * IndexX.LowerWeight * IndexY.LowerWeight * IndexZ.UpperWeight;
				float ULU = v[IndexX.UpperIndex][IndexY.LowerIndex][IndexZ.UpperIndex] * IndexX.UpperWeight * IndexY.LowerWeight * IndexZ.UpperWeight;
				float LUU = v[IndexX.LowerIndex][IndexY.UpperIndex][IndexZ.UpperIndex] * IndexX.LowerWeight * IndexY.UpperWeight * IndexZ.UpperWeight;
				float UUU = v[IndexX.UpperIndex][IndexY.UpperIndex][IndexZ.UpperIndex] * IndexX.UpperWeight * IndexY.UpperWeight * IndexZ.UpperWeight;
				float interp = LLL + ULL + LUL + UUL + LLU + ULU + LUU + UUU;
				m_hashInterpolated.put(key, interp);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw err;
		}
	}
	// ==================================================================
	// ==================================================================
	// ==================================================================
}
