/*
 * Turns scattered x, y, z samples into a regular grid of z values. Each sample's weighted sum goes
 * into a fine cell and into a coarse cell covering a 10 x 10 block of fine cells. prep sizes and
 * clears all arrays, add accumulates, and finish averages the filled cells. finish then fills
 * empty coarse cells from filled neighbours, smooths the coarse grid, seeds empty fine cells from
 * it and smooths those in three passes. createGrid runs this sequence on data stored by
 * setInputData, optionally gridding residuals from a least-squares plane and adding the plane
 * back. The finished grid is read by getValue and drawn through the Java2D painting interface.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

//E Used to create a grid out of many x, y, z coordinates.  This is useful when blending/interpolating data recorded using different axis grids as input.
//<br><br>This class stores a single grid.  Only the information pertaining to one grid must be stored (no bi-cubic etc.).
//E To optimize filling the grid, coarse storage variables are used.  The interpolate class assumes that the amount of input data is too large for
//<br>feasible interpolation.  To save processing, the data is first averaged for each near coarse grid.
//E Access to the filled grid is done via the methods: add(), finish(), getValue() -- overloaded forms of finish may be used

public class AxisGrid_Interpolator implements com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface
{
	////////////////////////////////////
	////////////////////////////////////  Input variables (e.g. when createGrid is used)
	////////////////////////////////////
	protected double[] m_inputX;
	/**
	 * Parallel copies of the samples made by setInputData; the length of m_inputX governs every
	 * loop over them.
	 */
	protected double[] m_inputY;
	protected double[] m_inputZ;

	////////////////////////////////////
	////////////////////////////////////  Main output grid variables 
	////////////////////////////////////
	public boolean GridValid = false;
	/**
	 * OriginX, OriginY is the world position of cell [0][0]'s corner, and GridSize is the cell
	 * width used on both axes.
	 */
	public double OriginX, OriginY, GridSize;
	/**
	 * prep always rounds these up to a multiple of 10, at least 10, so each coarse cell holds
	 * exactly 10 x 10 fine cells.
	 */
	public int NumX, NumY;
	/**
	 * Count, Weight and Sum accumulate per fine cell in add. Value holds Sum / Weight after finish
	 * for cells with data, and interpolated values for the rest.
	 */
	public int[][] Count;
	public float[][] Weight, Sum, Value;
	/**
	 * Min and max of Value after the last finish or plane restore, reported as the colour range.
	 */
	public com.SoldeBex.Shared.Range_Double Range = new com.SoldeBex.Shared.Range_Double();
	/**
	 * Snapshot of Value taken before each smoothing pass, so cells already rewritten in that pass
	 * are not read back.
	 */
	public float[][] Temp;
	public boolean[][] Valid;
	/**
	 * Filled by prep as 0.2 / (0.2 + dx*dx + dy*dy): [0][0] = 1, [1][0] = 0.2/1.2 ≈ 0.167, [3][4]
	 * = 0.2/25.2 ≈ 0.008. The 50 x 50 size covers the largest window offset used, which is 20.
	 */
	public float[][] DistanceWeight = new float[50][50];
	/**
	 * MinAddedWeight is the smallest weight passed to add since the last prep; finish scales it to
	 * weight interpolated cells.
	 */
	public float MinAddedWeight = Float.MAX_VALUE, MinSumWeight = Float.MAX_VALUE;
	public int NumAddedToTemp = 0;

	////////////////////////////////////
	////////////////////////////////////  Coarse grid variables
	////////////////////////////////////
	public int NumX_Coarse, NumY_Coarse;
	/**
	 * Coarse counterparts of the fine arrays, indexed by fine index / 10.
	 */
	public int[][] Count_Coarse;
	public float[][] Weight_Coarse, Sum_Coarse, Value_Coarse;
	public float[][] Temp_Coarse;
	public boolean[][] Valid_Coarse;

	////////////////////////////////////
	////////////////////////////////////  Main/Coarse Index variables (these are ready for use following the prepIndices() method) 
	////////////////////////////////////
	public int IndexX, IndexY, IndexX_Coarse, IndexY_Coarse;

	////////////////////////////////////
	////////////////////////////////////  Planar fit operations
	////////////////////////////////////	
	protected PlanarFit m_planarFit = new PlanarFit();
	/**
	 * When true, createGrid grids deviations from a fitted plane instead of raw z.
	 */
	public boolean ApplyPlane = false;

	/**
	 * Defaults to origin 0, 0, cell size 100 and 20 x 20 fine cells, which is 2 x 2 coarse cells.
	 */
	public AxisGrid_Interpolator() throws Exception
	{
		try
		{
			prep(0e0, 0e0, 100e0, 20, 20);
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error); throw error;
		}
	}
	public AxisGrid_Interpolator(double ox, double oy, double gridSize, int nx, int ny) throws Exception
	{
		try
		{
			prep(ox, oy, gridSize, nx, ny);
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error); throw error;
		}
	}
	public void createGrid(double buffer, double gridSize)
	{
		try
		{
			createGrid(buffer, gridSize, false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Bounds are the input extent widened by buffer on every side. With an empty input array they
	 * stay at ±MAX_VALUE, and the next overload's length check returns before sizing anything.
	 */
	public void createGrid(double buffer, double gridSize, boolean setWeightToOne)
	{
		try
		{
			GridValid = false;
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (int n = 0; n < m_inputX.length; n++)
			{
				minX = Math.min(minX, m_inputX[n] - buffer);
				maxX = Math.max(maxX, m_inputX[n] + buffer);
				minY = Math.min(minY, m_inputY[n] - buffer);
				maxY = Math.max(maxY, m_inputY[n] + buffer);
			}
			createGrid(minX, minY, maxX, maxY, gridSize, setWeightToOne);
		}
		catch (Exception ex)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}
	public void createGrid(double minX, double minY, double maxX, double maxY, double gridSize, boolean setWeightToOne)
	{
		try
		{
			ImageDirty = true;
			GridValid = false;
			// Fewer than two samples leaves the previous arrays untouched and GridValid false.
			if (m_inputX == null) return;
			if (m_inputX.length < 2) return;
			// Cell counts include both ends. For example, minX 0, maxX 250 and gridSize 100 give 1
			// + 2 = 3, which prep then raises to 10.
			int nx = 1 + (int)((maxX - minX) / gridSize);
			int ny = 1 + (int)((maxY - minY) / gridSize);
			// prep clears every accumulator, so repeated createGrid calls never mix in earlier
			// data.
			prep(minX, minY, gridSize, nx, ny);
			if (ApplyPlane == false)
			{
				for (int n = 0; n < m_inputX.length; n++)
					add(m_inputX[n], m_inputY[n], (float)m_inputZ[n], 1e0f);
				finish(setWeightToOne);
			}
			else
			{
				// Fits z = A*x + B*y + C over all samples. Only the residuals are gridded, so
				// filling and smoothing act on deviations from the plane rather than on the trend.
				m_planarFit.clear();
				for (int n = 0; n < m_inputX.length; n++)
					m_planarFit.add(m_inputX[n], m_inputY[n], m_inputZ[n]);
				m_planarFit.leastSquaredFit();
				for (int n = 0; n < m_inputX.length; n++)
				{
					double zp = (m_planarFit.A * m_inputX[n]) + (m_planarFit.B * m_inputY[n]) + m_planarFit.C;
					float z = (float)(m_inputZ[n] - zp);
					add(m_inputX[n], m_inputY[n], z, 1e0f);
				}
				finish(setWeightToOne);
				// Range is rebuilt because finish computed it over the residuals. The plane is
				// added back at each cell's origin corner.
				Range.clearRange();
				for (int ix = 0; ix < NumX; ix++)
				{
					for (int iy = 0; iy < NumY; iy++)
					{
						double x = OriginX + ix * GridSize;
						double y = OriginY + iy * GridSize;
						double zp = (m_planarFit.A * x) + (m_planarFit.B * y) + m_planarFit.C;
						float z = Value[ix][iy] + (float)zp;
						Value[ix][iy] = z;
						Range.expandRange(Value[ix][iy]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(ex);
		}
	}
	public void createGrid(double minX, double minY, double maxX, double maxY, double gridSize)
	{
		try
		{
			createGrid(minX, minY, maxX, maxY, gridSize, false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Arrays are copied, so later changes to the caller's arrays do not affect the grid. A null x
	 * clears all three inputs, and ImageDirty forces a repaint.
	 */
	public void setInputData(double[] x, double[] y, double[] z)
	{
		try
		{
			ImageDirty = true;
			if (x == null)
			{
				m_inputX = null;
				m_inputY = null;
				m_inputZ = null;
				return;
			}
			m_inputX = new double[x.length];
			m_inputY = new double[x.length];
			m_inputZ = new double[x.length];
			System.arraycopy(x, 0, m_inputX, 0, x.length);
			System.arraycopy(y, 0, m_inputY, 0, x.length);
			System.arraycopy(z, 0, m_inputZ, 0, x.length);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Truncates to the cell containing the point and then clamps, so points outside the grid land
	 * in edge cells. With OriginX 0 and GridSize 100: x = 1530 gives IndexX 15 and coarse 1, x =
	 * -50 gives (int)-0.5 = 0, and very large x gives NumX - 1.
	 */
	public void prepIndices(double x, double y)
	{
		try
		{
			IndexX = (int)((x - OriginX) / GridSize);
			IndexX = Math.max(IndexX, 0);
			IndexX = Math.min(IndexX, NumX - 1);
			IndexX_Coarse = IndexX / 10;
			IndexY = (int)((y - OriginY) / GridSize);
			IndexY = Math.max(IndexY, 0);
			IndexY = Math.min(IndexY, NumY - 1);
			IndexY_Coarse = IndexY / 10;
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error);
		}
	}
	/**
	 * Nearest-cell lookup with no blending between neighbours; meaningful only after finish. If an
	 * exception occurs it returns 0.
	 */
	public float getValue(double x, double y)
	{
		try
		{
			prepIndices(x, y);
			return Value[IndexX][IndexY];
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error);
			return 0e0f;
		}
	}
	/**
	 * Stores w*v and w so finish can form a weighted mean. Every add feeds both the fine cell and
	 * its coarse cell.
	 */
	protected void add(double x, double y, float v, float w)
	{
		try
		{
			GridValid = false;
			MinAddedWeight = Math.min(MinAddedWeight, w);
			//////// fine grid
			prepIndices(x, y);
			Count[IndexX][IndexY]++;
			Weight[IndexX][IndexY] += w;
			Sum[IndexX][IndexY] += w * v;
			//////// coarse grid
			Count_Coarse[IndexX_Coarse][IndexY_Coarse]++;
			Weight_Coarse[IndexX_Coarse][IndexY_Coarse] += w;
			Sum_Coarse[IndexX_Coarse][IndexY_Coarse] += w * v;
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error);
		}
	}
	public void finish()
	{
		try 
		{
			finish(false);
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error);
		}
	}
	/**
	 * Calling this again recomputes from the accumulators left by add. setAllWeightsToOne replaces
	 * the data weights with fixed values, so cells count equally regardless of how many samples
	 * they hold.
	 */
	public void finish(boolean setAllWeightsToOne)
	{
		try
		{
			GridValid = false;
			int x, y, ix, iy, minX, maxX, minY, maxY;
			float sum1, sum2, weight;
			boolean done = false;
			//////////////////////////////////////////////////  Perform finish on COARSE grid
			//////////////////////////////////////////////////  Average over all coarse-input-data
			for (x = 0; x < NumX_Coarse; x++)
			{
				for (y = 0; y < NumY_Coarse; y++)
				{
					Valid_Coarse[x][y] = false;
					if (Count_Coarse[x][y] >= 1)
					{
						Valid_Coarse[x][y] = true;
						float wc = Weight_Coarse[x][y];
						// The 1e-20 term keeps the division finite if the summed weight is zero.
						Value_Coarse[x][y] = Sum_Coarse[x][y] / (wc + 1e-20f);
						if (setAllWeightsToOne == true)
						{
							// Data-bearing coarse cells get weight 1000, so they dominate over
							// filled cells, which get weight 1.
							Weight_Coarse[x][y] = 1e3f;
						}
					}
				}
			}
			//////////////////////////////////////////////////  For those coarse-points with invalid values (e.g. 100 x 100 coarse points and 20 input points), interpolate data from surrounding "valid" points
			//////////////////////////////////////////////////  Assigned points are also given low weight, so that their values may be altered as real data is introduced via points
			weight = 0.1f * MinAddedWeight;
			if (weight < 0.0001f) weight = 0.0001f;
			if (setAllWeightsToOne == true) weight = 1e0f;
			// Each pass fills every empty coarse cell that has a valid cell within 5 coarse cells
			// per axis. Cells filled earlier in the same scan already count as valid. If no sample
			// was added, nothing ever becomes valid, so after NumX + NumY passes the method
			// returns with GridValid still false and skips all later steps.
			int iter = 0;
			done = false;
			while (done == false)
			{
				iter++;
				if (iter > NumX + NumY)
					return;
				done = true;
				for (x = 0; x < NumX_Coarse; x++)
				{
					for (y = 0; y < NumY_Coarse; y++)
					{
						if (Valid_Coarse[x][y] == false)
						{
							done = false;
							sum1 = 0e0f;
							sum2 = 1e-20f;
							int count = 0;
							minX = Math.max(0, x - 5);
							maxX = Math.min(NumX_Coarse - 1, x + 5);
							minY = Math.max(0, y - 5);
							maxY = Math.min(NumY_Coarse - 1, y + 5);
							for (ix = minX; ix <= maxX; ix++)
							{
								for (iy = minY; iy <= maxY; iy++)
								{
									if (Valid_Coarse[ix][iy] == true)
									{
										// Coarse offsets here never exceed 5, well inside
										// DistanceWeight.
										float w2 = DistanceWeight[Math.abs(x - ix)][Math.abs(y - iy)];
										float w = w2 * Weight_Coarse[ix][iy];
										sum1 += w * Value_Coarse[ix][iy];
										sum2 += w;
										count++;
									}
								}
							}
							if (count >= 1)
							{
								Weight_Coarse[x][y] = weight;
								Value_Coarse[x][y] = sum1 / sum2;
								Valid_Coarse[x][y] = true;
							}
						}
					}
				}
			}
			//////////////////////////////////////////////////  Smooth the COARSE grid
			for (x = 0; x < NumX_Coarse; x++)
			{
				for (y = 0; y < NumY_Coarse; y++)
				{
					// Smoothing reads from this unsmoothed copy, so the result does not depend on
					// scan order.
					Temp_Coarse[x][y] = Value_Coarse[x][y];
				}
			}
			// Every coarse cell, including data-bearing ones, becomes a mean over its 11 x 11
			// window, weighted by distance times cell weight.
			for (x = 0; x < NumX_Coarse; x++)
			{
				for (y = 0; y < NumY_Coarse; y++)
				{
					sum1 = 0e0f; // numerator
					sum2 = 1e-20f; // denominator
					minX = Math.max(0, x - 5);
					maxX = Math.min(NumX_Coarse - 1, x + 5);
					minY = Math.max(0, y - 5);
					maxY = Math.min(NumY_Coarse - 1, y + 5);
					for (ix = minX; ix <= maxX; ix++)
					{
						for (iy = minY; iy <= maxY; iy++)
						{
							float w2 = DistanceWeight[Math.abs(x - ix)][Math.abs(y - iy)];
							float w = w2 * Weight_Coarse[ix][iy];
							sum1 += w * Temp_Coarse[ix][iy];
							sum2 += w;
						}
					}
					Value_Coarse[x][y] = sum1 / sum2;
				}
			}
			//////////////////////////////////////////////////  Perform finish on FINE grid
			//////////////////////////////////////////////////  Set the weight of all points which need interpolated data to a very low value, so that their values may easily be changed based on real data
			float fineWeight = 0.01f * MinAddedWeight;
			if (fineWeight < 0.0001f) fineWeight = 0.0001f;
			if (setAllWeightsToOne == true) fineWeight = 0.1f;
			for (x = 0; x < NumX; x++)
			{
				for (y = 0; y < NumY; y++)
				{
					if (Count[x][y] >= 1)
					{
						// Weight began at 1e-40 in prep and add only increases it, so the division
						// is defined.
						Value[x][y] = Sum[x][y] / Weight[x][y];
						if (setAllWeightsToOne == true)
							Weight[x][y] = 1e0f;
					}
					else
					{
						// An empty fine cell starts from its block's coarse value.
						Value[x][y] = Value_Coarse[x / 10][y / 10];
						Weight[x][y] = fineWeight;
					}
				}
			}
			//////////////////////////////////////////////////  Smooth those locations which required interpolated information
			//////////////////////////////////////////////////  Repeat smoothing process using different smooth distances
			for (int loop = 0; loop < 3; loop++)
			{
				int rad = 8;
				if (loop == 0)
				{
					fineWeight = 0.001f;
					rad = 20;
				}
				else if (loop == 1)
				{
					fineWeight = 0.01f;
					rad = 6;
				}
				else
				{
					fineWeight = 0.1f;
					rad = 4;
				}
				for (x = 0; x < NumX; x++)
				{
					for (y = 0; y < NumY; y++)
					{
						// This reset replaces the seed weight from earlier, so each pass lets
						// filled cells influence neighbours a little more than the last.
						if (Count[x][y] < 1)
							Weight[x][y] = fineWeight;
					}
				}
				Range.clearRange();
				for (x = 0; x < NumX; x++)
				{
					for (y = 0; y < NumY; y++)
					{
						Temp[x][y] = Value[x][y];
						Range.expandRange(Value[x][y]);
					}
				}
				Range.clearRange();
				for (x = 0; x < NumX; x++)
				{
					for (y = 0; y < NumY; y++)
					{
						if (Count[x][y] < 1)
						{
							sum1 = 0e0f; // numerator
							sum2 = 1e-20f; // denominator
							minX = Math.max(0, x - rad);
							maxX = Math.min(NumX - 1, x + rad);
							minY = Math.max(0, y - rad);
							maxY = Math.min(NumY - 1, y + rad);
							for (ix = minX; ix <= maxX; ix++)
							{
								for (iy = minY; iy <= maxY; iy++)
								{
									float w2 = DistanceWeight[Math.abs(x - ix)][Math.abs(y - iy)];
									float w = w2 * Weight[ix][iy];
									sum1 += w * Temp[ix][iy];
									sum2 += w;
								}
							}
							// The window includes the cell itself with distance weight 1, so a
							// filled cell partly keeps its previous value.
							Value[x][y] = sum1 / sum2;
						}
						// Expanded for every cell, so after the last pass Range covers the final
						// Value.
						Range.expandRange(Value[x][y]);
					}
				}
			}
			GridValid = true;
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error);
		}
	}
	/**
	 * Example: nx = 23 gives NumX_Coarse = 3 and NumX = 30. Grids of 50,000,000 cells or more
	 * throw, and that exception is rethrown to the constructors.
	 */
	protected void prep(double ox, double oy, double gridSize, int nx, int ny) throws Exception
	{
		try
		{
			MinAddedWeight = Float.MAX_VALUE;
			OriginX = ox;
			OriginY = oy;
			GridSize = gridSize;
			nx = Math.max(nx, 10);
			ny = Math.max(ny, 10);
			NumX_Coarse = nx / 10;
			if ((nx % 10) != 0) NumX_Coarse++;
			NumY_Coarse = ny / 10;
			if ((ny % 10) != 0) NumY_Coarse++;
			NumX = NumX_Coarse * 10;
			NumY = NumY_Coarse * 10;
			long total = (long)NumX * (long)NumY;
			if (total < 1) throw new Exception("(total < 1)");
			if (total >= 50000000) throw new Exception("total >= 50000000");
			///////////////////////////////// prepare index weighting matrix for interpolation smoothing
			for (int x = 0; x < DistanceWeight.length; x++)
			{
				for (int y = 0; y < DistanceWeight.length; y++)
				{
					DistanceWeight[x][y] = 0.2f / (0.2f + x * x + y * y);
				}
			}
			int x, y;
			Count_Coarse = new int[NumX_Coarse][NumY_Coarse];
			Temp_Coarse = new float[NumX_Coarse][NumY_Coarse];
			Weight_Coarse = new float[NumX_Coarse][NumY_Coarse];
			Sum_Coarse = new float[NumX_Coarse][NumY_Coarse];
			Value_Coarse = new float[NumX_Coarse][NumY_Coarse];
			Valid_Coarse = new boolean[NumX_Coarse][NumY_Coarse];
			for (x = 0; x < NumX_Coarse; x++)
			{
				for (y = 0; y < NumY_Coarse; y++)
				{
					Valid_Coarse[x][y] = false;
					Count_Coarse[x][y] = 0;
					// Weights start at a tiny positive value, so later divisions never see zero.
					Weight_Coarse[x][y] = 1e-40f;
					Sum_Coarse[x][y] = 0e0f;
					Value_Coarse[x][y] = 0e0f;
				}
			}
			Count = new int[NumX][NumY];
			Temp = new float[NumX][NumY];
			Weight = new float[NumX][NumY];
			Sum = new float[NumX][NumY];
			Value = new float[NumX][NumY];
			Valid = new boolean[NumX][NumY];
			for (x = 0; x < NumX; x++)
			{
				for (y = 0; y < NumY; y++)
				{
					Valid[x][y] = false;
					Count[x][y] = 0;
					Weight[x][y] = 1e-40f;
					Sum[x][y] = 0e0f;
					Value[x][y] = 0e0f;
				}
			}
		}
		catch (Exception error)
		{
			com.SoldeBex.Shared.ExceptionMonitor.add(error); throw error;
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////  Overridden java2D operations
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected boolean ImageDirty = true;
	public boolean Java2D_ImageContentsDirty(int supplementalData)
	{
		return ImageDirty;
	}
	public void Java2D_PaintDatum(com.BrasaLin.Windows.Java2D.Java2D_PaintParameter paintParameter)
	{
	}
	/**
	 * Only paint level 0 is used, and Java2D_Paint ignores every other level.
	 */
	public int Java2D_MaximumPaintLevel(int supplementalData)
	{
		return 0;
	}
	public void Java2D_Paint(com.BrasaLin.Windows.Java2D.Java2D_PaintParameter paintParameter, int supplementalData)
	{
		try
		{
			// Set dirty first, so an early return or an exception leaves the image marked for
			// repaint.
			ImageDirty = true;
			if (GridValid == false) return;
			if (paintParameter.PaintLevel != 0) return;
			com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			com.BrasaLin.Windows.Java2D.Java2D_Transform transform = paintParameter.Transform;
			java.awt.Graphics2D g2d = paintParameter.G2D;
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();
			// Cells are squares sized from the x scale only, plus one pixel to avoid gaps, and are
			// drawn from each cell's origin corner.
			int pixPerGrid = 1 + (int)(GridSize * scaleX), half = (pixPerGrid / 2);
			int ix, iy;
			//////// grid cells
			for (int i = 0; i < NumX; i++)
			{
				for (int j = 0; j < NumY; j++)
				{
					double x = OriginX + i * GridSize;
					double y = OriginY + j * GridSize;
					ix = (int)((scaleX * x) + shiftX);
					iy = (int)((scaleY * y) + shiftY);
					g2d.setColor(colorWrapper.colorUsingValue(Value[i][j]));
					g2d.fillRect(ix, iy, pixPerGrid, pixPerGrid);
				}
			}
			//////// input points
			g2d.setColor(java.awt.Color.black);
			if (m_inputX != null)
			{
				for (int n = 0; n < m_inputX.length; n++)
				{
					ix = (int)((scaleX * m_inputX[n]) + shiftX);
					iy = (int)((scaleY * m_inputY[n]) + shiftY);
					// Each input sample is drawn as a 14-pixel circle centred on its position.
					g2d.drawOval(ix - 7, iy - 7, 14, 14);
				}
			}
			ImageDirty = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * The world extent runs from the origin to the far edge of the last cell, which is NumX *
	 * GridSize from the origin.
	 */
	public void Java2D_RangeWorld(com.SoldeBex.Shared.Range_Double rangeX, com.SoldeBex.Shared.Range_Double rangeY, int supplementalData)
	{
		try
		{
			if (GridValid == false) return;
			rangeX.expandRange(OriginX);
			rangeX.expandRange(OriginX + NumX * GridSize);
			rangeY.expandRange(OriginY);
			rangeY.expandRange(OriginY + NumY * GridSize);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void Java2D_RangeColor(com.SoldeBex.Shared.Range_Double rangeC, int supplementalData)
	{
		try
		{
			if (GridValid == true)
				rangeC.expandRange(Range);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
