/*
 * Holds a rotated inline/crossline grid of float values, built from another grid's geometry or
 * read from a binary file, and fills it from point data along two paths. In the first path,
 * samples are splatted into per-cell weighted sums, and fitSurfaceWithGaps turns those sums into
 * values: it fills empty areas from 10×10 block means and then smooths with fillGaps. In the
 * second path, samples are accumulated into weighted regression sums, and fitSurface(double,
 * boolean) solves each cell for a slope and an intercept. Editing methods clamp, fill, smooth or
 * rescale values in place, and some can be limited to a polygon. The grid draws itself as coloured
 * cells with optional grid lines and caches its value range in minValue/maxValue, guarded by
 * rangeDirty. The accumulator arrays stay null until allocateBuffers or allocateStatistics runs,
 * so one of those must come before splatting, loading or fitting.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Drawable;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Java2D.RenderContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * Takes its geometry from Grid3D_Conversion (origin, increments, spacings, angle, counts, current
 * world location) and uses those inherited fields directly throughout; Drawable supplies the
 * rendering hooks.
 */
public class ContourGrid extends Grid3D_Conversion implements Drawable, Serializable
{
	/**
	 * Set from messages[2] once, at class load.
	 */
	public static final String label;
	/**
	 * Filled once by the static initializer; individual entries serve as exception texts, file
	 * modes and output suffixes in read, writeGrid, computeDimensions, the fitting methods and
	 * printArea.
	 */
	private static final String[] messages;

	static
	{
		String[] decoded = new String[12];
		// The second call starts writing at the index the first call returned, so both packed
		// blocks land one after another in the same array.
		int count = decodeStrings("", 2, 120, decoded, 0);
		decodeStrings("", 13, 71, decoded, count);
		messages = decoded;
		label = messages[2];
	}

	/**
	 * The grid itself, indexed [inline index][crossline index]; it stays null until
	 * computeDimensions or read allocates it.
	 */
	protected float[][] values = null;
	/**
	 * Distance-indexed weight table sized inlineCount+crosslineCount+10; fitSurfaceWithGaps and
	 * fillGaps rewrite its contents before each use.
	 */
	protected float[] weights;

	/**
	 * Per-cell splat accumulators: weightedSums/weightTotals is a cell's weighted mean, and
	 * hasSample marks cells that any splat touched.
	 */
	public float[][] weightedSums;
	public float[][] weightTotals;
	public boolean[][] hasSample;

	/**
	 * Statistics for blockSize×blockSize tiles of cells, sized in allocateBuffers; during gap
	 * filling, blockSums and blockWeights are reused as flags and confidences.
	 */
	public float[][] blockSums;
	public float[][] blockMeans;
	public float[][] blockWeights;
	public boolean[][] blockHasData;
	/**
	 * allocateBuffers resets this to 10, so changing it beforehand does not change the block
	 * layout.
	 */
	public int blockSize = 10;
	public int blockRows;
	public int blockCols;

	/**
	 * Largest hit count seen by the six-argument splat or by loadSamples; clearStatistics resets
	 * it.
	 */
	public int maxHits = 0;

	/**
	 * Regression accumulators per cell, with weight w = measurementWeight, x = rmsVelocity and y =
	 * dataWeight as named in the six-argument splat: sumValues = Σw, sumX = Σwx, sumXX = Σwx²,
	 * sumXY = Σwxy, sumY = Σwy.
	 */
	public float[][] hitCounts = null;
	public float[][] sumValues = null;
	public float[][] sumX = null;
	public float[][] sumXX = null;
	public float[][] sumXY = null;
	public float[][] sumY = null;
	/**
	 * Outputs of fitSurface(double, boolean): meanValues holds a cell's Σw as its confidence,
	 * slopeX the fitted slope, slopeY the intercept, and fitted marks cells that have a solution.
	 */
	public float[][] meanValues = null;
	public boolean[][] fitted = null;
	public float[][] slopeX = null;
	public float[][] slopeY = null;
	/**
	 * Splat radius used by accumulateAtWorld; fitSurface(double, boolean) uses its own fixed
	 * window of 6 instead.
	 */
	protected int fitRadius = 7;

	public boolean drawCells = true;
	public boolean drawGrid = false;
	/**
	 * Hold the clamped indices of the most recent valueAtWorld lookup.
	 */
	protected int crosslineIndex, inlineIndex;
	/**
	 * computeMean sets this to the mean absolute deviation from the mean.
	 */
	public float rmsError = 0f;
	/**
	 * Kept non-negative by setSplatRadius and used as the radius by splatAtWorld.
	 */
	protected int splatRadius = 0;

	/**
	 * Stays true until draw finishes without an exception; isRedrawNeeded reports it for every
	 * layer.
	 */
	public boolean needsRedraw = true;
	public Color gridLineColor = Color.lightGray;
	/**
	 * Cached value range, valid only while rangeDirty is false; computeRange and expandValueRange
	 * refresh it.
	 */
	public boolean rangeDirty = true;
	public float minValue;
	public float maxValue;

	// Decodes a packed block of length-prefixed, XOR-masked strings into target, starting at index.
	private static int decodeStrings(String packed, int firstLength, int blockKey, String[] target, int index)
	{
		// Each chunk's characters are XORed with blockKey combined with a mask that cycles every
		// seven positions. The character right after a chunk gives the next chunk's length, and
		// decoding stops when the position reaches the end. The method returns the index after the
		// last string it wrote, so a second call can append.
		int length = packed.length();
		int chunkLength = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				chars[n] = (char) (chars[n] ^ (blockKey ^ maskFor(n)));
			}
			target[index++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length)
				return index;
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	/**
	 * Returns one of seven fixed values, chosen by position modulo 7.
	 */
	private static int maskFor(int position)
	{
		switch (position % 7)
		{
			case 0:
				return 28;
			case 1:
				return 120;
			case 2:
				return 127;
			case 3:
				return 36;
			case 4:
				return 84;
			case 5:
				return 53;
			default:
				return 77;
		}
	}

	public ContourGrid(Grid3D_Conversion source) throws Exception
	{
		super();
		try
		{
			this.originX = source.originX;
			this.originY = source.originY;
			this.originInline = source.originInline;
			this.originCrossline = source.originCrossline;
			this.inlineIncrement = source.inlineIncrement;
			this.crosslineIncrement = source.crosslineIncrement;
			this.inlineSpacing = source.inlineSpacing;
			this.crosslineSpacing = source.crosslineSpacing;
			this.angle = source.angle;
			// Recomputes the inherited derived geometry from the fields just copied, before any
			// world conversion is used.
			this.computeInternals(false);

			// The node range comes from the source's min/max accessors rather than its raw fields.
			this.firstInline = source.inlineMin();
			this.lastInline = source.inlineMax();
			this.firstCrossline = source.crosslineMin();
			this.lastCrossline = source.crosslineMax();
			// Allocates values and weights; this must run before the copy below, because values is
			// null until then.
			this.computeDimensions();

			// Only another ContourGrid supplies values; any other source leaves every cell at 0.
			// The copy goes element by element, so the two grids never share arrays.
			if (source instanceof ContourGrid)
			{
				ContourGrid otherGrid = (ContourGrid) source;
				float[][] otherValues = otherGrid.getValues();
				for (int i = 0; i < inlineCount; i++)
				{
					for (int j = 0; j < crosslineCount; j++)
					{
						values[i][j] = otherValues[i][j];
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public ContourGrid(String FileName) throws Exception
	{
		super();
		try
		{
			// read logs its own failures to ExceptionMonitor and does not rethrow, so a missing or
			// malformed file can leave values null instead of failing construction.
			this.read(FileName);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void computeRange(Range_Double range)
	{
		try
		{
			range.clearRange();
			// Marked dirty before the null check, so a grid without values never reports a cached
			// range.
			this.rangeDirty = true;
			if (this.values == null)
				return;
			// The bounds start inverted. With no cells, or if any cell is NaN (Math.min and
			// Math.max then stay NaN), the check min <= max fails and the cache stays dirty.
			this.minValue = Float.MAX_VALUE;
			this.maxValue = -Float.MAX_VALUE;
			for (int i = 0; i < inlineCount; i++)
				for (int j = 0; j < crosslineCount; j++)
				{
					this.minValue = Math.min(this.minValue, this.values[i][j]);
					this.maxValue = Math.max(this.maxValue, this.values[i][j]);
				}
			if (this.minValue <= this.maxValue)
			{
				this.rangeDirty = false;
				range.expandRange(this.minValue);
				range.expandRange(this.maxValue);
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void clampToPolygon(float minimum, float maximum, PolygonUsage usage, PolygonSet polygon) throws Exception
	{
		int inlineIndex, crosslineIndex;
		double X, Y;
		boolean InPolygon;

		try
		{
			for (inlineIndex = 0; inlineIndex < inlineCount; inlineIndex++)
			{
				for (crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++)
				{
					// Each cell is tested at the world position of its node.
					X = gridToWorldX(inlineIndex, crosslineIndex);
					Y = gridToWorldY(inlineIndex, crosslineIndex);

					// Inside affects only cells the polygon contains and Outside only cells it
					// does not; any other usage leaves InPolygon true, so every cell is affected.
					InPolygon = true;
					if (usage == PolygonUsage.Inside)
					{
						InPolygon = polygon.contains(X, Y);
					}
					if (usage == PolygonUsage.Outside)
						InPolygon = !polygon.contains(X, Y);
					if (InPolygon)
					{
						{
							// The value is raised to minimum first and then lowered to maximum, so
							// if minimum exceeds maximum every affected cell ends at maximum.
							values[inlineIndex][crosslineIndex] = Math.max(this.values[inlineIndex][crosslineIndex], minimum);
							values[inlineIndex][crosslineIndex] = Math.min(this.values[inlineIndex][crosslineIndex], maximum);
						}
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void fillPolygon(float value, PolygonUsage usage, PolygonSet polygon) throws Exception
	{
		int inlineIndex, crosslineIndex;
		double X, Y;
		boolean InPolygon;

		try
		{
			for (inlineIndex = 0; inlineIndex < inlineCount; inlineIndex++)
			{
				for (crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++)
				{
					X = gridToWorldX(inlineIndex, crosslineIndex);
					Y = gridToWorldY(inlineIndex, crosslineIndex);

					// Cells are selected by the same Inside/Outside/otherwise-all rule as in
					// clampToPolygon.
					InPolygon = true;
					if (usage == PolygonUsage.Inside)
					{
						InPolygon = polygon.contains(X, Y);
					}
					if (usage == PolygonUsage.Outside)
						InPolygon = !polygon.contains(X, Y);
					if (InPolygon)
					{
						{
							values[inlineIndex][crosslineIndex] = value;
						}
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Sets every cell to value; values must already be allocated.
	 */
	public void fill(float value) throws Exception
	{
		int inlineIndex, crosslineIndex;

		try
		{
			for (inlineIndex = 0; inlineIndex < inlineCount; inlineIndex++)
			{
				for (crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++)
				{
					values[inlineIndex][crosslineIndex] = value;
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public float valueAtWorld(double X, double Y) throws Exception
	{
		try
		{
			// Updates the inherited currentInline/currentCrossline for this point.
			this.setWorldLocation(X, Y);

			// Integer division gives the index of the lower node. For example, firstCrossline 200,
			// increment 4 and currentCrossline 211 give 11/4 = 2. Positions outside the grid are
			// clamped to the nearest edge cell.
			crosslineIndex = (int) ((currentCrossline - firstCrossline) / crosslineIncrement);
			crosslineIndex = Math.max(crosslineIndex, 0);
			crosslineIndex = Math.min(crosslineIndex, crosslineCount - 1);

			inlineIndex = (int) ((currentInline - firstInline) / inlineIncrement);
			inlineIndex = Math.max(inlineIndex, 0);
			inlineIndex = Math.min(inlineIndex, inlineCount - 1);
			return values[inlineIndex][crosslineIndex];
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public float interpolatedValueAt(double X, double Y, boolean Interpolate) throws Exception
	{
		int InlineIndex1;
		int CrosslineIndex1;
		int InlineIndex2;
		int CrosslineIndex2;
		float InlineFactor;
		float CrosslineFactor;
		double dX, dY;

		try
		{
			if (!Interpolate)
			{
				// Without interpolation the result is the nearest-lower-node lookup of
				// valueAtWorld.
				return valueAtWorld(X, Y);
			}
			InlineFactor = 0.0f;
			CrosslineFactor = 0.0f;

			// Rotates the world offset by the grid angle into inline and crossline distances and
			// stores them in the inherited inlineDistance/crosslineDistance fields.
			dX = X - originX;
			dY = Y - originY;
			crosslineDistance = cosAngle * dY - this.sinAngle * dX;
			inlineDistance = cosAngle * dX + this.sinAngle * dY;

			InlineIndex1 = 0;
			InlineIndex2 = 0;
			CrosslineIndex1 = 0;
			CrosslineIndex2 = 0;
			InlineFactor = 0.0f;
			CrosslineFactor = 0.0f;

			// nIndex is the fractional inline index. The negative branch floors toward minus
			// infinity: -0.3 gives index -1 with factor 0.7, while 2.25 gives indices 2 and 3 with
			// factor 0.25.
			double nIndex = inlineDistance * inverseInlineSpacing - firstInline;
			if (nIndex >= 0)
			{
				InlineIndex1 = (int) (nIndex);
				InlineIndex2 = InlineIndex1 + 1;
			}
			else
			{
				InlineIndex1 = -1 - (int) (-nIndex);
				InlineIndex2 = InlineIndex1 + 1;
			}
			InlineFactor = (float) (nIndex - InlineIndex1);

			// Clamping happens after the factor is computed, so for a point beyond an edge both
			// indices land on the edge node and the blend returns that node's value.
			InlineIndex1 = Math.max(InlineIndex1, 0);
			InlineIndex1 = Math.min(InlineIndex1, inlineCount - 1);
			InlineIndex2 = Math.max(InlineIndex2, 0);
			InlineIndex2 = Math.min(InlineIndex2, inlineCount - 1);

			double mIndex = crosslineDistance * inverseCrosslineSpacing - firstCrossline;
			if (mIndex >= 0)
			{
				CrosslineIndex1 = (int) (mIndex);
				CrosslineIndex2 = CrosslineIndex1 + 1;
			}
			else
			{
				CrosslineIndex1 = -1 - (int) (-mIndex);
				CrosslineIndex2 = CrosslineIndex1 + 1;
			}
			CrosslineFactor = (float) (mIndex - CrosslineIndex1);

			CrosslineIndex1 = Math.max(CrosslineIndex1, 0);
			CrosslineIndex1 = Math.min(CrosslineIndex1, crosslineCount - 1);
			CrosslineIndex2 = Math.max(CrosslineIndex2, 0);
			CrosslineIndex2 = Math.min(CrosslineIndex2, crosslineCount - 1);

			// Bilinear blend: the four weights sum to 1, so equal corner values come back
			// unchanged.
			float TopLeft = (1.0f - InlineFactor) * (1.0f - CrosslineFactor) * values[InlineIndex1][CrosslineIndex1];
			float TopRight = (1.0f - InlineFactor) * (CrosslineFactor) * values[InlineIndex1][CrosslineIndex2];
			float BottomLeft = (InlineFactor) * (1.0f - CrosslineFactor) * values[InlineIndex2][CrosslineIndex1];
			float BottomRight = (InlineFactor) * (CrosslineFactor) * values[InlineIndex2][CrosslineIndex2];
			float NewValue = (TopLeft + TopRight + BottomLeft + BottomRight);
			return NewValue;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void smooth(int Passes) throws Exception
	{
		try
		{
			// The clamped count (1..200) becomes the averaging radius of a single fillGaps sweep
			// with no trusted cells and no weight grid. The smoothed result is written back into
			// values.
			Passes = Math.max(Passes, 1);
			Passes = Math.min(Passes, 200);
			float[][] SmoothedGrid = new float[inlineCount][crosslineCount];
			fillGaps(null, values, null, SmoothedGrid, Passes, inlineCount, crosslineCount);
			return;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void clampToMean(double Percent)
	{
		try
		{
			// Applies the same percentage on both sides of an unweighted mean.
			clampToMeanPercent(values, null, Percent, Percent);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void clampToMeanPercent(float[][] Grid, float[][] WeightGrid, double MinimumPercent, double MaximumPercent)
	{
		double Mean = 0;
		double Weight;

		try
		{
			// The weight sum starts at 1e-40, so an empty or all-zero-weight grid gives a mean of
			// 0 instead of dividing by zero.
			double obsolete_Sum = 0.0;
			double obsolete_Weight = 1e-40;
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					{
						Weight = 1.0;
						if (WeightGrid != null)
						{
							Weight = WeightGrid[row][col];
						}
						obsolete_Sum += (double) Weight * (double) Grid[row][col];
						obsolete_Weight += (double) Weight;
					}
				}
			}
			Mean = obsolete_Sum / obsolete_Weight;
			// The upper percentage is clamped to 0..1000 and the lower one to 0..99.
			MaximumPercent = Math.max(MaximumPercent, 0.0);
			MaximumPercent = Math.min(MaximumPercent, 1000.0);
			MinimumPercent = Math.max(MinimumPercent, 0.0);
			MinimumPercent = Math.min(MinimumPercent, 99.0);
			// MaximumValue is applied with Math.max, so it acts as the floor, and MinimumValue
			// acts as the ceiling. With mean 100 and both percentages 20, cells are held within
			// 80..120.
			float MaximumValue = (float) (Mean - 0.01 * MinimumPercent * Mean);
			float MinimumValue = (float) (Mean + 0.01 * MaximumPercent * Mean);
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					{
						Grid[row][col] = Math.max(Grid[row][col], MaximumValue);
						Grid[row][col] = Math.min(Grid[row][col], MinimumValue);
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void scaleAboutMean(double ScaleFactor)
	{
		double Mean = 0.0, Total = 0.0;
		// Count starts at 1e-40, so an empty grid does not divide by zero.
		double Count = 1.0e-40;

		try
		{
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					{
						Mean = Mean + values[row][col];
						Count++;
					}
				}
			}
			Mean = Mean / Count;
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					{
						// Each deviation from the mean is divided by ScaleFactor, so 2 halves it:
						// with mean 10, a value of 14 becomes 12.
						Total = values[row][col] - Mean;
						values[row][col] = (float) (Mean + Total / ScaleFactor);
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	/**
	 * Returns the plain mean and, as a side effect, stores the mean absolute deviation from that
	 * mean in rmsError. An empty grid returns 0 because Count starts at 1e-40.
	 */
	public float computeMean()
	{
		float Mean = 0.0f;
		double Total = 0.0;
		double Count = 1.0e-40;

		try
		{
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					Total = Total + values[row][col];
					Count++;
				}
			}
			Mean = (float) (Total / Count);
			Total = 0;
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					Total = Total + Math.abs(Mean - values[row][col]);
				}
			}
			rmsError = (float) (Total / Count);
			return Mean;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			return 0;
		}
	}

	/**
	 * Must run before splat, splatAtWorld or fitSurfaceWithGaps, which index these arrays without
	 * null checks; clearAccumulators then resets them.
	 */
	public void allocateBuffers(int radius) throws Exception
	{
		try
		{
			this.setSplatRadius(radius);
			weightedSums = new float[inlineCount][crosslineCount];
			weightTotals = new float[inlineCount][crosslineCount];
			hasSample = new boolean[inlineCount][crosslineCount];
			blockSize = 10;
			// Block counts cover every cell: 25 rows give 25/10+1 = 3 block rows spanning indices
			// 0..29. An exact multiple such as 20 rows also gives 3, and the last block covers no
			// cells.
			blockRows = inlineCount / blockSize + 1;
			blockCols = crosslineCount / blockSize + 1;
			blockMeans = new float[blockRows][blockCols];
			blockSums = new float[blockRows][blockCols];
			blockWeights = new float[blockRows][blockCols];
			blockHasData = new boolean[blockRows][blockCols];
			clearAccumulators();
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void initialize() throws Exception
	{
		try
		{
			int SplatRadius = 0;
			// With radius 0, each splatAtWorld touches only the single cell containing the point.
			allocateBuffers(SplatRadius);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Drops the splatting arrays but keeps values and weights; allocateBuffers must run again
	 * before any further splatting.
	 */
	public void releaseAccumulators()

	{
		try
		{
			weightedSums = null;
			weightTotals = null;
			hasSample = null;

			blockSums = null;
			blockWeights = null;
			blockHasData = null;
			blockMeans = null;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	// Clear gridding accumulators.
	// Local vars: row, col loop over grid rows and columns. bRow, bCol are
	// block-row and block-column indices used to reset blocked statistics.
	public void clearAccumulators() throws Exception
	{
		int row, col, bRow, bCol;

		try
		{
			for (row = 0; row < inlineCount; row++)
				for (col = 0; col < crosslineCount; col++)
				{
					hasSample[row][col] = false;
					weightedSums[row][col] = 0.0f;
					// Weight totals start at 1e-40 rather than 0, so weightedSums/weightTotals
					// stays finite even when a cell's added weights sum to zero.
					weightTotals[row][col] = 1.0e-40f;
				}
			for (bRow = 0; bRow < blockRows; bRow++)
			{
				for (bCol = 0; bCol < blockCols; bCol++)
				{
					blockHasData[bRow][bCol] = false;
					blockSums[bRow][bCol] = 0.0f;
					blockWeights[bRow][bCol] = 1.0e-40f;
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void setSplatRadius(int radius)
	{
		// A negative radius becomes 0.
		splatRadius = Math.max(radius, 0);
	}

	// Distribute a single measurement over neighboring grid cells (splatting).
	// inlineIdx, crosslineIdx are clamped to valid indices before use.
	public void splat(int inlineIdx, int crosslineIdx, int radius, float value, float measurementWeight) throws Exception
	{
		int start0;
		int end0;
		int start1;
		int end1;
		float contribution;

		try
		{
			inlineIdx = Math.max(0, inlineIdx);
			inlineIdx = Math.min(inlineIdx, inlineCount - 1);
			crosslineIdx = Math.max(0, crosslineIdx);
			crosslineIdx = Math.min(crosslineIdx, crosslineCount - 1);
			// The square of side 2*radius+1 is clipped to the grid, so radius 1 at cell (0,0)
			// updates only the 2×2 corner. Every covered cell receives the same full contribution,
			// with no falloff by distance.
			start0 = Math.max(0, inlineIdx - radius);
			end0 = Math.min(inlineCount - 1, inlineIdx + radius);
			start1 = Math.max(0, crosslineIdx - radius);
			end1 = Math.min(crosslineCount - 1, crosslineIdx + radius);

			for (inlineIdx = start0; inlineIdx <= end0; inlineIdx++)
			{
				for (crosslineIdx = start1; crosslineIdx <= end1; crosslineIdx++)
				{
					{
						contribution = value * measurementWeight;
						weightedSums[inlineIdx][crosslineIdx] += contribution;
						weightTotals[inlineIdx][crosslineIdx] += measurementWeight;
						hasSample[inlineIdx][crosslineIdx] = true;
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void splatAtWorld(double X, double Y, float value, float measurementWeight) throws Exception
	{
		int inlineIdx;
		int crosslineIdx;

		try
		{
			this.setWorldLocation(X, Y);

			// Integer division turns the inline number into a node index. splat clamps out-of-grid
			// indices, so points outside the grid pile onto edge cells.
			inlineIdx = (currentInline - firstInline) / inlineIncrement;
			crosslineIdx = (currentCrossline - firstCrossline) / crosslineIncrement;
			this.splat(inlineIdx, crosslineIdx, this.splatRadius, value, measurementWeight);
		}

		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void fitSurface(int radius) throws Exception
	{
		try
		{
			// Smooths every cell, sampled ones included, because fill_gaps is false.
			fitSurfaceWithGaps(radius, false);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void fitSurfaceWithGaps(int grid_radius, boolean fill_gaps) throws Exception
	{
		int Count = 0;
		int row, col, blockRow, blockCol, startRow, endRow, startCol, endCol;
		int r1, r2, c1, c2;
		int count;
		float v1, w, d;
		float weight;
		float value;
		float minimumWeight = Float.MAX_VALUE;
		float maximumValue = Float.MIN_VALUE;
		float minimumValue = Float.MAX_VALUE;
		float minimumSampleWeight;
		int weightIndex;
		boolean trainingDone;

		try
		{
			// Stage 1: each tile collects the weighted mean of its sampled cells. A cell's mean
			// times its weight gives back weightedSums, so blockMeans works out to Σ weightedSums
			// / Σ weightTotals over the tile.
			boolean[][] trustedBlocks = new boolean[blockRows][blockCols];
			for (blockRow = 0; blockRow < blockRows; blockRow++)
			{
				for (blockCol = 0; blockCol < blockCols; blockCol++)
				{
					blockHasData[blockRow][blockCol] = false;
					blockSums[blockRow][blockCol] = 0.0f;
					blockWeights[blockRow][blockCol] = 1.0e-40f;
					startRow = blockRow * blockSize;
					endRow = startRow + blockSize - 1;
					startRow = Math.max(0, startRow);
					endRow = Math.min(inlineCount - 1, endRow);
					startCol = blockCol * blockSize;
					endCol = startCol + blockSize - 1;
					startCol = Math.max(0, startCol);
					endCol = Math.min(crosslineCount - 1, endCol);

					for (row = startRow; row <= endRow; row++)
					{
						for (col = startCol; col <= endCol; col++)
						{
							if (hasSample[row][col])
							{
								blockHasData[blockRow][blockCol] = true;
								weight = weightTotals[row][col];
								value = weightedSums[row][col] / weight;
								blockSums[blockRow][blockCol] += value * weight;
								blockWeights[blockRow][blockCol] += weight;
								Count++;
							}
						}
					}
					trustedBlocks[blockRow][blockCol] = false;
					if (blockHasData[blockRow][blockCol])
					{
						trustedBlocks[blockRow][blockCol] = true;
						minimumWeight = Math.min(minimumWeight, blockWeights[blockRow][blockCol]);
						blockMeans[blockRow][blockCol] = blockSums[blockRow][blockCol] / blockWeights[blockRow][blockCol];
					}
				}
			}
			// At least one sampled cell is needed to seed the gap filling; otherwise an exception
			// is thrown.
			if (Count < 1)
			{
				throw new Exception(messages[3]);
			}
			for (weightIndex = 0; weightIndex < weights.length; weightIndex++)
			{
				{
					weights[weightIndex] = 1.0f + 1000.0f / (1 + weightIndex * weightIndex);
				}
			}

			// Block weights become confidences: 1 for blocks with data and 0 for empty ones. The
			// 0.05 threshold below separates known blocks from unknown ones.
			for (blockRow = 0; blockRow < blockRows; blockRow++)
			{
				for (blockCol = 0; blockCol < blockCols; blockCol++)
				{
					if (!blockHasData[blockRow][blockCol])
					{
						blockWeights[blockRow][blockCol] = 0.0f;
					}
					else
					{
						blockWeights[blockRow][blockCol] = 1.0f;
					}
				}
			}
			// Each round fills empty blocks that touch a known block, diagonals included, with the
			// confidence-weighted mean of their known neighbours and gives them confidence 0.1.
			// Because 0.1 is above the threshold, they seed the next ring. The loop ends only
			// after a round finds every block at 0.05 or more.
			trainingDone = false;
			while (!trainingDone)
			{
				{
					trainingDone = true;
					// Mark empty blocks that border at least one block with data (blockSums is used as a flag here).
					for (blockRow = 0; blockRow < blockRows; blockRow++)
					{
						for (blockCol = 0; blockCol < blockCols; blockCol++)
						{
							blockSums[blockRow][blockCol] = 1.0f;
							if (blockWeights[blockRow][blockCol] < 0.05f)
							{
								trainingDone = false;
								r1 = Math.max(blockRow - 1, 0);
								r2 = Math.min(blockRow + 1, blockRows - 1);
								c1 = Math.max(blockCol - 1, 0);
								c2 = Math.min(blockCol + 1, blockCols - 1);
								count = 0;
								for (int nr = r1; nr <= r2; nr++)
								{
									for (int nc = c1; nc <= c2; nc++)
									{
										if (blockWeights[nr][nc] > 0.05f)
										{
											count++;
										}
									}
								}
								if (count >= 1)
								{
									blockSums[blockRow][blockCol] = 0.0f;
								}
							}
						}
					}
					// Fill the marked blocks with the weighted mean of their neighbors that have data.
					for (blockRow = 0; blockRow < blockRows; blockRow++)
					{
						for (blockCol = 0; blockCol < blockCols; blockCol++)
						{
							// Only blocks marked in the first sweep are filled. This limits growth
							// to one ring per round, even though blocks filled earlier in this
							// sweep already carry confidence 0.1.
							if (blockSums[blockRow][blockCol] < 0.05f)
							{
								trainingDone = false;
								r1 = Math.max(blockRow - 1, 0);
								r2 = Math.min(blockRow + 1, blockRows - 1);
								c1 = Math.max(blockCol - 1, 0);
								c2 = Math.min(blockCol + 1, blockCols - 1);
								d = 0.0f;
								v1 = 0.0f;
								for (int nr = r1; nr <= r2; nr++)
								{
									for (int nc = c1; nc <= c2; nc++)
									{
										w = blockWeights[nr][nc];
										if (blockWeights[nr][nc] > 0.05f)
										{
											d = d + w * blockMeans[nr][nc];
											v1 = v1 + w;
										}
									}
								}
								if (v1 > 0.05f)
								{
									blockMeans[blockRow][blockCol] = d / v1;
									blockWeights[blockRow][blockCol] = 0.1f;
								}
							}
						}
					}
				}
			}
			// The smallest weight total among sampled cells sets the weight given to filled cells
			// below.
			minimumSampleWeight = Float.MAX_VALUE;
			for (row = 0; row < inlineCount; row++)
			{
				for (col = 0; col < crosslineCount; col++)
				{
					if (hasSample[row][col])
					{
						minimumSampleWeight = Math.min(minimumSampleWeight, weightTotals[row][col]);
					}
				}
			}
			boolean[][] obsolete_TrustedGrid = new boolean[inlineCount][crosslineCount];
			for (row = 0; row < inlineCount; row++)
			{
				for (col = 0; col < crosslineCount; col++)
				{
					// Sampled cells take their own weighted mean and set the value range used to
					// clamp block-filled cells.
					if (hasSample[row][col])
					{
						obsolete_TrustedGrid[row][col] = true;
						values[row][col] = weightedSums[row][col] / weightTotals[row][col];
						maximumValue = Math.max(maximumValue, values[row][col]);
						minimumValue = Math.min(minimumValue, values[row][col]);
					}
				}
			}
			for (row = 0; row < inlineCount; row++)
			{
				for (col = 0; col < crosslineCount; col++)
				{
					if (!hasSample[row][col])
					{
						// Unsampled cells take their block's mean, clamped to the sampled range,
						// and a weight total of half the smallest sampled one, so real samples
						// dominate fillGaps' weighted average.
						blockRow = row / blockSize;
						blockCol = col / blockSize;
						values[row][col] = blockMeans[blockRow][blockCol];
						values[row][col] = Math.min(values[row][col], maximumValue);
						values[row][col] = Math.max(values[row][col], minimumValue);
						weightTotals[row][col] = 0.5f * minimumSampleWeight;
					}
				}
			}
			// With fill_gaps, sampled cells are marked trusted and keep their values, so only
			// filled cells are smoothed; otherwise every cell is averaged. In both cases
			// weightedSums is overwritten as fillGaps' copy, so the splat sums are gone after this
			// call.
			if (fill_gaps)
			{
				fillGaps(obsolete_TrustedGrid, values, weightTotals, weightedSums, grid_radius, inlineCount, crosslineCount);
			}
			else
			{
				fillGaps(null, values, weightTotals, weightedSums, grid_radius, inlineCount, crosslineCount);
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	protected void fillGaps(boolean[][] TrustedGrid, float[][] SourceGrid, float[][] WeightGrid, float[][] DestinationGrid, int Radius, int SourceRows, int SourceColumns) throws Exception
	{
		int r1, r2, c1, c2, row, column, weightIndex;
		boolean skipCell;
		float v1, w, weight;
		float minimumValue = Float.MAX_VALUE, maximumValue = Float.MIN_VALUE;
		try
		{
			// Weight falls with Manhattan distance k as 1/(1+k): with radius 1, the centre gets 1,
			// edge neighbours 1/2 and diagonal neighbours 1/3.
			for (weightIndex = 0; weightIndex < weights.length; weightIndex++)
			{
				{
					weights[weightIndex] = 1.0f / (1 + weightIndex);
				}
			}

			// Besides making the copy, this pass records the extremes that clamp each averaged
			// result.
			for (row = 0; row < SourceRows; row++)
			{
				for (column = 0; column < SourceColumns; column++)
				{
					{
						DestinationGrid[row][column] = SourceGrid[row][column];
						minimumValue = Math.min(minimumValue, SourceGrid[row][column]);
						maximumValue = Math.max(maximumValue, SourceGrid[row][column]);
					}
				}
			}
			// DestinationGrid keeps an unchanged copy; the averaged values are written back into SourceGrid.
			for (row = 0; row < SourceRows; row++)
			{
				for (column = 0; column < SourceColumns; column++)
				{
					// A null TrustedGrid averages every cell; otherwise trusted cells keep their
					// value.
					skipCell = false;
					if (TrustedGrid != null)
					{
						skipCell = TrustedGrid[row][column];
					}
					if (!skipCell)
					{
						r1 = Math.max(row - Radius, 0);
						r2 = Math.min(row + Radius, SourceRows - 1);
						c1 = Math.max(column - Radius, 0);
						c2 = Math.min(column + Radius, SourceColumns - 1);
						v1 = 0.0f;
						// w starts at 1e-40, so a neighbourhood whose weights are all zero yields
						// 0 instead of 0/0.
						w = 1.0e-40f;

						for (int dr = r1; dr <= r2; dr++)
						{
							for (int dc = c1; dc <= c2; dc++)
							{
								{
									// Distances past the table's end use its last entry. weights
									// is sized from inlineCount+crosslineCount+10, so for this
									// grid's own dimensions the cap is never reached.
									weightIndex = Math.min(Math.abs(row - dr) + Math.abs(column - dc), weights.length - 1);
									weight = weights[weightIndex];
									if (WeightGrid != null)
									{
										// An optional per-cell weight multiplies the distance
										// weight, which is how fitSurfaceWithGaps makes filled
										// cells count half as much as the weakest sample.
										weight = weight * WeightGrid[dr][dc];
									}
									// Neighbours are read from the unchanged copy, so each result
									// does not depend on sweep order.
									v1 = v1 + weight * DestinationGrid[dr][dc];
									w = w + weight;
								}
							}
						}
						SourceGrid[row][column] = v1 / w;
						SourceGrid[row][column] = Math.min(SourceGrid[row][column], maximumValue);
						SourceGrid[row][column] = Math.max(SourceGrid[row][column], minimumValue);
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Fills each cell whose confidence in working1 is below highValue from known cells within 6
	 * rows and columns. Known working0 values are weighted by confidence/(1+Manhattan distance),
	 * and the filled cell's confidence is set to 1.01*highValue. Updates happen in place, so cells
	 * filled earlier in a sweep already count as known for later cells in scan order.
	 */
	protected void despike(float[][] working0, float[][] working1, float highValue, int rows, int columns) throws Exception
	{
		int row, col;
		int r1, r2, c1, c2;
		int DespikeRadius = 6;
		int count;
		float value;
		float weight;
		double cellWeight;
		try
		{
			boolean more = true;
			while (more)
			{
				more = false;
				for (row = 0; row < rows; row++)
				{
					for (col = 0; col < columns; col++)
					{
						if (working1[row][col] < highValue)
						{
							more = true;
							r1 = Math.max(0, row - DespikeRadius);
							r2 = Math.min(rows - 1, row + DespikeRadius);
							c1 = Math.max(0, col - DespikeRadius);
							c2 = Math.min(columns - 1, col + DespikeRadius);
							count = 0;
							value = 0.0f;
							weight = 0.0f;

							for (int dr = r1; dr <= r2; dr++)
							{
								for (int dc = c1; dc <= c2; dc++)
								{
									if (working1[dr][dc] >= highValue)
									{
										count++;
										cellWeight = working1[dr][dc] / (1.0 + (Math.abs(dr - row) + Math.abs(dc - col)));
										weight = weight + (float) cellWeight;
										value = value + (float) cellWeight * working0[dr][dc];
									}
								}
							}
							if (count > 0)
							{
								working1[row][col] = 1.01f * highValue;
								working0[row][col] = value / weight;
							}
						}
					}
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void resetStatistics()
	{
		try
		{
			// Releases the regression arrays; allocateStatistics must run before splatting,
			// loadSamples or fitSurface(double, boolean) uses them again.
			hitCounts = null;
			sumValues = null;
			sumX = null;
			sumXX = null;
			sumXY = null;
			sumY = null;
			meanValues = null;
			slopeX = null;
			slopeY = null;
			fitted = null;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void clearStatistics() throws Exception
	{
		try
		{
			maxHits = 0;
			for (int row = 0; row < inlineCount; row++)
			{
				for (int col = 0; col < crosslineCount; col++)
				{
					fitted[row][col] = false;
					slopeX[row][col] = 0.0f;
					slopeY[row][col] = 0.0f;
					// Sums start at 1e-40 instead of 0. Casting hitCounts to int still gives 0, so
					// the six-hit test in fitSurface is unaffected.
					hitCounts[row][col] = 1.0e-40f;
					sumValues[row][col] = 1.0e-40f;
					sumX[row][col] = 1.0e-40f;
					sumXX[row][col] = 1.0e-40f;
					sumXY[row][col] = 1.0e-40f;
					meanValues[row][col] = 1.0e-40f;
					sumY[row][col] = 1.0e-40f;
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Sizes every regression array to the current grid and then resets them through
	 * clearStatistics.
	 */
	public void allocateStatistics() throws Exception
	{
		try
		{
			maxHits = 0;
			hitCounts = new float[inlineCount][crosslineCount];
			sumValues = new float[inlineCount][crosslineCount];
			sumX = new float[inlineCount][crosslineCount];
			sumXX = new float[inlineCount][crosslineCount];
			sumXY = new float[inlineCount][crosslineCount];
			sumY = new float[inlineCount][crosslineCount];
			meanValues = new float[inlineCount][crosslineCount];
			slopeX = new float[inlineCount][crosslineCount];
			slopeY = new float[inlineCount][crosslineCount];
			fitted = new boolean[inlineCount][crosslineCount];
			clearStatistics();
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void splat(int inlineIdx, int crosslineIdx, int radius, float rmsVelocity, float dataWeight, float measurementWeight) throws Exception
	{
		int start0, end0, start1, end1;

		try
		{
			inlineIdx = Math.max(0, inlineIdx);
			inlineIdx = Math.min(inlineIdx, inlineCount - 1);
			crosslineIdx = Math.max(0, crosslineIdx);
			crosslineIdx = Math.min(crosslineIdx, crosslineCount - 1);

			// As in the other splat, the centre is clamped first and the square is clipped. Each
			// covered cell receives the full weighted sample, and maxHits follows the busiest
			// cell.
			start0 = Math.max(0, inlineIdx - radius);
			end0 = Math.min(inlineCount - 1, inlineIdx + radius);
			start1 = Math.max(0, crosslineIdx - radius);
			end1 = Math.min(crosslineCount - 1, crosslineIdx + radius);

			for (inlineIdx = start0; inlineIdx <= end0; inlineIdx++)
			{
				for (crosslineIdx = start1; crosslineIdx <= end1; crosslineIdx++)
				{
					hitCounts[inlineIdx][crosslineIdx] += 1;
					maxHits = Math.max(maxHits, (int) (hitCounts[inlineIdx][crosslineIdx]));
					sumValues[inlineIdx][crosslineIdx] += measurementWeight;
					sumX[inlineIdx][crosslineIdx] += measurementWeight * rmsVelocity;
					sumXX[inlineIdx][crosslineIdx] += measurementWeight * rmsVelocity * rmsVelocity;
					sumXY[inlineIdx][crosslineIdx] += measurementWeight * rmsVelocity * dataWeight;
					sumY[inlineIdx][crosslineIdx] += measurementWeight * dataWeight;
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void accumulateAtWorld(double X, double Y, float rmsVelocity, float measurementWeight, float dataWeight) throws Exception
	{
		int inlineIdx;
		int crosslineIdx;

		try
		{
			this.setWorldLocation(X, Y);
			inlineIdx = (currentInline - firstInline) / inlineIncrement;
			crosslineIdx = (currentCrossline - firstCrossline) / crosslineIncrement;
			// Uses fitRadius, 7 by default, so each sample reaches up to a 15×15 block of cells.
			this.splat(inlineIdx, crosslineIdx, this.fitRadius, rmsVelocity, measurementWeight, dataWeight);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void fitSurface(double fitRadius, boolean smoothSurface) throws Exception
	{
		int row, colCharacter, r1, r2, c1, c2, du, dv, count;
		int count0 = 0;
		int row0;
		double sw, sx, sxx, sxy, sy, determinant, intercept, slope;
		double d, w;
		float weight;
		float sxAverage, syAverage;
		boolean more;
		try
		{
			int fitRadius_INT = 6;
			for (row = 0; row < this.inlineCount; row++)
			{
				for (colCharacter = 0; colCharacter < crosslineCount; colCharacter++)
				{
					fitted[row][colCharacter] = false;
					meanValues[row][colCharacter] = 0.0f;
					// Only cells with at least 6 hits are solved. The weighted least-squares line
					// y = intercept + slope·x uses the determinant Σw·Σwx² − (Σwx)². Example with
					// unit weights and samples (1,3),(2,5): Σw = 2, Σwx = 3, Σwx² = 5, Σwxy = 13,
					// Σwy = 8, so the determinant is 1, the intercept 1 and the slope 2.
					if ((int) (hitCounts[row][colCharacter]) >= 6)
					{
						count0++;
						sw = sumValues[row][colCharacter];
						sx = sumX[row][colCharacter];
						sxx = sumXX[row][colCharacter];
						sxy = sumXY[row][colCharacter];
						sy = sumY[row][colCharacter];
						// Σw is kept as the cell's confidence for the neighbour averaging below.
						meanValues[row][colCharacter] = (float) sw;
						determinant = sw * sxx - sx * sx;
						// A near-zero determinant, as when every sample shares one x, leaves the
						// cell unfitted.
						if (Math.abs(determinant) > 1.0e-5)
						{
							intercept = (sy * sxx - sx * sxy) / determinant;
							slope = (sw * sxy - sx * sy) / determinant;
							slopeX[row][colCharacter] = (float) slope;
							slopeY[row][colCharacter] = (float) intercept;
							fitted[row][colCharacter] = true;
						}
					}
				}
			}
			// If no cell reaches 6 hits there is nothing to spread, so an exception is thrown.
			if (count0 < 1)
			{
				throw new Exception(messages[4]);
			}
			// Unfitted cells take the confidence-weighted mean slope and intercept of fitted cells
			// within 6 rows and columns, weighted by Σw/(1+Manhattan distance). Filled cells get
			// confidence 0.01 so measured cells dominate. Updates are in place, so cells filled
			// earlier in a sweep can feed later ones.
			more = true;
			while (more)
			{
				more = false;
				for (row = 0; row < inlineCount; row++)
				{
					for (colCharacter = 0; colCharacter < crosslineCount; colCharacter++)
					{
						if (!fitted[row][colCharacter])
						{
							more = true;
							r1 = Math.max(0, row - fitRadius_INT);
							r2 = Math.min(inlineCount - 1, row + fitRadius_INT);
							c1 = Math.max(0, colCharacter - fitRadius_INT);
							c2 = Math.min(crosslineCount - 1, colCharacter + fitRadius_INT);
							count = 0;
							weight = 1.0e-40f;
							sxAverage = 0.0f;
							syAverage = 0.0f;

							for (int nr = r1; nr <= r2; nr++)
							{
								for (int nc = c1; nc <= c2; nc++)
								{
									if (fitted[nr][nc])
									{
										count++;
										du = Math.abs(nr - row);
										dv = Math.abs(nc - colCharacter);
										d = du + dv;
										w = meanValues[nr][nc] / (1.0 + d);
										weight = weight + (float) w;
										sxAverage = sxAverage + (float) w * slopeX[nr][nc];
										syAverage = syAverage + (float) w * slopeY[nr][nc];
									}
								}
							}
							if (count > 0)
							{
								fitted[row][colCharacter] = true;
								meanValues[row][colCharacter] = 0.01f;
								slopeX[row][colCharacter] = sxAverage / weight;
								slopeY[row][colCharacter] = syAverage / weight;
							}
						}
					}
				}
			}
			if (smoothSurface)
			{
				// Clamps slopes and intercepts around their confidence-weighted means, using
				// fitRadius as both percentages.
				clampToMeanPercent(slopeX, meanValues, fitRadius, fitRadius);
				clampToMeanPercent(slopeY, meanValues, fitRadius, fitRadius);
			}
			// Final 7×7 smoothing with weights 1/(1+Manhattan distance). Results go to sumX and
			// sumY, so every cell averages unsmoothed values, and are then copied back. This
			// overwrites the regression sums, so further accumulation needs clearStatistics first.
			for (row0 = 0; row0 < inlineCount; row0++)
			{
				for (colCharacter = 0; colCharacter < crosslineCount; colCharacter++)
				{
					r1 = Math.max(0, row0 - 3);
					r2 = Math.min(inlineCount - 1, row0 + 3);
					c1 = Math.max(0, colCharacter - 3);
					c2 = Math.min(crosslineCount - 1, colCharacter + 3);
					count = 0;
					weight = 1.0e-40f;
					sxAverage = 0.0f;
					syAverage = 0.0f;
					for (int tempRow = r1; tempRow <= r2; tempRow++)
					{
						for (int tempColumn = c1; tempColumn <= c2; tempColumn++)
						{
							{
								count++;
								du = Math.abs(tempRow - row0);
								dv = Math.abs(tempColumn - colCharacter);
								d = du + dv;
								w = 1.0 / (1.0 + d);
								weight = weight + (float) w;
								sxAverage = sxAverage + (float) w * slopeX[tempRow][tempColumn];
								syAverage = syAverage + (float) w * slopeY[tempRow][tempColumn];
							}
						}
					}

					sumX[row0][colCharacter] = sxAverage / weight;
					sumY[row0][colCharacter] = syAverage / weight;
				}
			}
			for (row0 = 0; row0 < inlineCount; row0++)
				for (colCharacter = 0; colCharacter < crosslineCount; colCharacter++)
				{
					{
						slopeX[row0][colCharacter] = sumX[row0][colCharacter];
						slopeY[row0][colCharacter] = sumY[row0][colCharacter];
					}
				}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public int numInline()
	{
		return inlineCount;
	}

	public int numCrossline()
	{
		return crosslineCount;
	}

	/**
	 * Index to inline number: first 100, increment 2 and index 3 give 106. Negative or past-end
	 * indices extrapolate along the same line.
	 */
	public int indexToInline(int inlineIdx)
	{
		return firstInline + inlineIdx * inlineIncrement;

	}

	public int indexToCrossline(int crosslineIdx)
	{
		return firstCrossline + crosslineIdx * crosslineIncrement;

	}

	/**
	 * Converts a node index pair to inline/crossline numbers and maps them to world X through the
	 * inherited getWorldX; gridToWorldY does the same for Y.
	 */
	public double gridToWorldX(int inlineIdx, int crosslineIdx)
	{
		double InlineValue, CrosslineValue, WorldX;

		InlineValue = indexToInline(inlineIdx);
		CrosslineValue = indexToCrossline(crosslineIdx);
		WorldX = this.getWorldX(InlineValue, CrosslineValue);
		return WorldX;
	}

	public double gridToWorldY(int inlineIdx, int crosslineIdx)
	{
		double InlineValue, CrosslineValue, WorldY;

		InlineValue = indexToInline(inlineIdx);
		CrosslineValue = indexToCrossline(crosslineIdx);
		WorldY = this.getWorldY(InlineValue, CrosslineValue);
		return WorldY;
	}

	/**
	 * Returns the live array, not a copy, so writes through it change the grid.
	 */
	public float[][] getValues()
	{
		return values;
	}

	public void printArea()
	{
		double Width, Height;
		double Area;
		String AreaString;

		try
		{
			// The area is counts times spacings. It is divided by a factor chosen by the shared
			// RefractionContext's units_feet setting and printed to standard output with a unit
			// suffix from messages.
			Width = inlineCount * inlineSpacing;
			Height = crosslineCount * crosslineSpacing;
			Area = Width * Height;
			RefractionContext context = RefractionContext.getInstance();
			if (context.units_feet())
			{
				AreaString = Double.toString(Area / 27878400.0) + messages[10];
			}
			else
			{
				AreaString = Double.toString(Area / 1000000.0) + messages[5];
			}

			System.out.println(messages[7] + AreaString);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	@Override
	public void read(String FileName)
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(FileName, messages[0]);

			// The header begins with a fixed identifier and a format version; only version 1000 is
			// read.
			int ID = file.readInt();

			int ObsoleteValidID = 1000923;
			if (ObsoleteValidID != ID)
			{
				throw new Exception(messages[9]);
			}

			int ObsoleteVersion = file.readInt();

			int fileVersion;
			fileVersion = 1000;
			if (ObsoleteVersion == fileVersion)
			{
				// The field order must match writeGrid exactly, including lastInline before
				// firstInline. The counts come from the file rather than being derived from the
				// ranges.
				originInline = file.readInt();
				originCrossline = file.readInt();
				inlineIncrement = file.readInt();
				crosslineIncrement = file.readInt();
				originX = file.readDouble();
				originY = file.readDouble();
				inlineSpacing = file.readDouble();
				crosslineSpacing = file.readDouble();
				angle = file.readDouble();
				lastInline = file.readInt();
				firstInline = file.readInt();
				inlineCount = file.readInt();
				lastCrossline = file.readInt();
				firstCrossline = file.readInt();
				crosslineCount = file.readInt();
				// Counts are checked before allocation. The file is rejected if a count is
				// negative, if the payload is larger than the bytes left or than int range, or if
				// one count is zero while the other is not.
				long remaining = file.length() - file.getFilePointer();
				long cells = (long) inlineCount * (long) crosslineCount;
				if ((inlineCount < 0) || (crosslineCount < 0) || (4L * cells > remaining) || (4L * cells > Integer.MAX_VALUE)
						|| ((cells == 0) && (inlineCount + crosslineCount != 0)))
				{
					file.close();
					throw new Exception(messages[1]);
				}
				values = new float[inlineCount][crosslineCount];
				// Sized as in computeDimensions, so fillGaps' distance table fits this grid.
				weights = new float[inlineCount + crosslineCount + 10];
				ByteBuffer Buffer;
				int value;
				value = inlineCount * crosslineCount;
				// The whole payload is read as one block of 4 bytes per cell and decoded row by
				// row, crossline fastest.
				Buffer = ByteBuffer_Shared.buffer(0, 4 * value);
				Buffer.rewind();
				file.read(Buffer.array(), 0, 4 * value);
				Buffer.rewind();
				for (int i = 0; i < inlineCount; i++)
				{
					for (int j = 0; j < crosslineCount; j++)
					{
						{
							this.values[i][j] = Buffer.getFloat();
						}
					}
				}
				// Derived geometry is recomputed because the header has just overwritten origin,
				// spacing and angle.
				this.computeInternals(false);
				file.close();
			}
			else
			{
				throw new Exception(messages[1]);
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	@Override
	public void save(String FileName)
	{
		try
		{
			// Any failure is only logged, so callers cannot tell that a save failed.
			writeGrid(FileName, values);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void writeGrid(String FileName, float[][] Grid)
	{
		try
		{
			// Writes the header layout read expects, followed by Grid in row order; Grid must be
			// at least inlineCount × crosslineCount. Errors are logged, not thrown.
			RandomAccessFile file = new RandomAccessFile(FileName, messages[8]);
			int ID = 1000923;
			int fileVersion = 1000;
			file.writeInt(ID);
			file.writeInt(fileVersion);
			if (fileVersion == 1000)
			{
				file.writeInt(originInline);
				file.writeInt(originCrossline);
				file.writeInt(inlineIncrement);
				file.writeInt(crosslineIncrement);
				file.writeDouble(originX);
				file.writeDouble(originY);
				file.writeDouble(inlineSpacing);
				file.writeDouble(crosslineSpacing);
				file.writeDouble(angle);
				file.writeInt(lastInline);
				file.writeInt(firstInline);
				file.writeInt(inlineCount);
				file.writeInt(lastCrossline);
				file.writeInt(firstCrossline);
				file.writeInt(crosslineCount);
				ByteBuffer Buffer;
				int value;
				value = inlineCount * crosslineCount;
				Buffer = ByteBuffer_Shared.buffer(0, 4 * value);
				Buffer.rewind();
				for (int i = 0; i < inlineCount; i++)
				{
					for (int j = 0; j < crosslineCount; j++)
					{
						Buffer.putFloat(Grid[i][j]);
					}
				}
				Buffer.rewind();
				file.write(Buffer.array(), 0, value * 4);
			}
			file.close();
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public void computeDimensions() throws Exception
	{
		try
		{
			if (lastCrossline < firstCrossline)
			{
				throw new Exception(messages[11]);
			}
			if (lastInline < firstInline)
			{
				throw new Exception(messages[6]);
			}
			// Counts are last − first + 1, without dividing by the increment: inlines 100..120
			// give 21. values is reallocated, which discards any previous contents.
			crosslineCount = 1 + (lastCrossline - firstCrossline);
			inlineCount = 1 + (lastInline - firstInline);
			values = new float[inlineCount][crosslineCount];
			weights = new float[inlineCount + crosslineCount + 10];
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	@Override
	public boolean isRedrawNeeded(int layer)
	{
		// The layer argument is ignored; one flag covers every layer.
		return this.needsRedraw;
	}

	@Override
	public int getLayer(int verticalOrder)
	{
		return 0;
	}

	@Override
	public void draw(RenderContext renderContext, int verticalOrder)
	{
		double InlineIncrement, CrosslineIncrement, MidX, MidY;
		double xMidpoint, yMidpoint;
		double dxi, dyi, dxc, dyc;
		int InlineIndex, CrosslineIndex;
		double x, y;
		double x1, y1;
		ColorScale scale;
		AxisSettings axisSettings;
		Graphics2D gr2D;
		double xScale, xOffset, yScale, yOffset;
		int[] xDraw, yDraw;
		int lastX1;
		int lastY1;
		int lastX2;
		int lastY2;

		try
		{
			// Empty grids, unallocated values and any context type other than 0 draw nothing.
			if ((crosslineCount < 1) || (inlineCount < 1))
				return;
			if (renderContext.contextType != 0)
				return;

			if (values == null)
				return;

			InlineIncrement = this.inlineSpacing;
			CrosslineIncrement = this.crosslineSpacing;
			// The start point lies half an increment before the first node, in inline/crossline
			// numbers, so each cell is centred on its node.
			MidX = this.firstInline - 0.5 * this.inlineIncrement;
			MidY = this.firstCrossline - 0.5 * this.crosslineIncrement;
			xMidpoint = getWorldX(MidX, MidY);
			yMidpoint = getWorldY(MidX, MidY);

			// Per-index steps in world units: the inline step runs along (cos, sin) and the
			// crossline step along (−sin, cos), each scaled by its spacing.
			dxi = this.cosAngle * InlineIncrement;
			dyi = this.sinAngle * InlineIncrement;
			dxc = -this.sinAngle * CrosslineIncrement;
			dyc = this.cosAngle * CrosslineIncrement;

			xDraw = new int[4];
			yDraw = new int[4];
			scale = renderContext.colorScale;
			axisSettings = renderContext.axisSettings;
			gr2D = renderContext.graphics;
			xScale = axisSettings.getXScale();
			xOffset = axisSettings.getXOffset();
			yScale = axisSettings.getYScale();
			yOffset = axisSettings.getYOffset();

			if (drawCells)
			{
				for (InlineIndex = 0; InlineIndex < inlineCount; InlineIndex++)
				{
					for (CrosslineIndex = 0; CrosslineIndex < crosslineCount; CrosslineIndex++)
					{
						{
							// Values the colour scale rejects are left unpainted.
							if (!scale.isInRange(values[InlineIndex][CrosslineIndex]))
								continue;

							gr2D.setColor(scale.getColor(values[InlineIndex][CrosslineIndex]));

							// The four corners are visited as start, +inline, +inline+crossline,
							// +crossline, and each is mapped to pixels with the axis scale and
							// offset.
							x = xMidpoint + InlineIndex * dxi + CrosslineIndex * dxc;
							y = yMidpoint + InlineIndex * dyi + CrosslineIndex * dyc;
							xDraw[0] = (int) (xScale * x + xOffset);
							yDraw[0] = (int) (yScale * y + yOffset);
							x = x + dxi;
							y = y + dyi;
							xDraw[1] = (int) (xScale * x + xOffset);
							yDraw[1] = (int) (yScale * y + yOffset);
							x = x + dxc;
							y = y + dyc;
							xDraw[2] = (int) (xScale * x + xOffset);
							yDraw[2] = (int) (yScale * y + yOffset);
							x = x - dxi;
							y = y - dyi;
							xDraw[3] = (int) (xScale * x + xOffset);
							yDraw[3] = (int) (yScale * y + yOffset);
							gr2D.fillPolygon(xDraw, yDraw, 4);
						}
					}
				}
			}
			if (drawGrid)
			{
				gr2D.setColor(gridLineColor);
				// inlineCount+1 lines along the crossline direction and crosslineCount+1 lines
				// along the inline direction outline every cell.
				for (InlineIndex = 0; InlineIndex <= inlineCount; InlineIndex++)
				{
					x = xMidpoint + InlineIndex * dxi;
					y = yMidpoint + InlineIndex * dyi;
					x1 = x;
					y1 = y;
					x1 += crosslineCount * dxc;
					y1 += crosslineCount * dyc;
					lastX1 = (int) (xScale * x + xOffset);
					lastY1 = (int) (yScale * y + yOffset);
					lastX2 = (int) (xScale * x1 + xOffset);
					lastY2 = (int) (yScale * y1 + yOffset);
					gr2D.drawLine(lastX1, lastY1, lastX2, lastY2);
				}
				for (CrosslineIndex = 0; CrosslineIndex <= crosslineCount; CrosslineIndex++)
				{
					x = xMidpoint + CrosslineIndex * dxc;
					y = yMidpoint + CrosslineIndex * dyc;
					x1 = x;
					y1 = y;
					x1 += inlineCount * dxi;
					y1 += inlineCount * dyi;
					lastX1 = (int) (xScale * x + xOffset);
					lastY1 = (int) (yScale * y + yOffset);
					lastX2 = (int) (xScale * x1 + xOffset);
					lastY2 = (int) (yScale * y1 + yOffset);
					gr2D.drawLine(lastX1, lastY1, lastX2, lastY2);
				}
			}
			// Cleared only when drawing finishes without an exception.
			this.needsRedraw = false;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	@Override
	public void computeRange(Range_Double xRange, Range_Double yRange, int verticalOrder)
	{
		double x, y;

		try
		{
			if ((crosslineCount < 1) || (inlineCount < 1))
				return;

			if (values == null)
				return;
			// Expands the ranges by the world positions of four corner nodes one index outside the
			// grid, giving one cell of margin on every side. Adding all four corners keeps the
			// bounds right for any rotation.
			x = gridToWorldX(-1, -1);
			y = gridToWorldY(-1, -1);
			xRange.expandRange(x);
			yRange.expandRange(y);
			x = gridToWorldX(-1, crosslineCount);
			y = gridToWorldY(-1, crosslineCount);
			xRange.expandRange(x);
			yRange.expandRange(y);
			x = gridToWorldX(inlineCount, -1);
			y = gridToWorldY(inlineCount, -1);
			xRange.expandRange(x);
			yRange.expandRange(y);
			x = gridToWorldX(inlineCount, crosslineCount);
			y = gridToWorldY(inlineCount, crosslineCount);
			xRange.expandRange(x);
			yRange.expandRange(y);
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	@Override
	public void expandValueRange(Range_Double range, int verticalOrder)
	{
		try
		{
			// Uses the cached range while it is clean; otherwise rescans with ±1e20 starting
			// bounds and caches the result. None of the editing methods here touch rangeDirty, so
			// the cache reflects the last scan.
			if (!this.rangeDirty && (this.minValue <= this.maxValue))
			{
				range.expandRange(this.minValue);
				range.expandRange(this.maxValue);
			}
			else
			{
				this.rangeDirty = true;
				if (this.values == null)
					return;
				this.minValue = 1.0E+20F;
				this.maxValue = -1.0E+20F;
				for (int i = 0; i < inlineCount; i++)
					for (int j = 0; j < crosslineCount; j++)
					{
						{
							this.minValue = Math.min(this.minValue, this.values[i][j]);
							this.maxValue = Math.max(this.maxValue, this.values[i][j]);
						}
					}
				if (this.minValue <= this.maxValue)
				{
					this.rangeDirty = false;
					range.expandRange(this.minValue);
					range.expandRange(this.maxValue);
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	public int getFitRadius()
	{
		return fitRadius;
	}

	// Load collected cell samples into the grid's statistics accumulators.
	public void loadSamples(Map<Long, CellSample> samples) throws Exception
	{
		Set<Long> keys;

		try
		{
			keys = samples.keySet();
			for (Long key : keys)
			{
				CellSample sample = samples.get(key);

				// The key is split into row and column by CellSample's static helpers. Rows
				// outside the grid, negative columns and columns past the end are skipped
				// silently.
				int i = CellSample.rowOf(key.longValue());
				int j = CellSample.columnOf(key);
				if ((i < 0) || (i >= inlineCount) || (j < 0))
				{
					continue;
				}
				if (j < crosslineCount)
				{
					// Each cell that receives a sample is marked fitted, and the sample's sums are
					// added to what was already accumulated. The arrays must come from
					// allocateStatistics.
					fitted[i][j] = true;
					hitCounts[i][j] += (float) sample.count;
					sumValues[i][j] += sample.sumValues;
					sumX[i][j] += sample.sumX;
					sumXX[i][j] += sample.sumXX;
					sumXY[i][j] += sample.sumXY;
					sumY[i][j] += sample.sumY;
					maxHits = Math.max(maxHits, (int) (hitCounts[i][j]));
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	public void dispose()
	{
		try
		{
			// Nulls every array. draw then returns early, and the grid cannot be edited until
			// values is allocated again.
			values = null;
			weights = null;
			weightedSums = null;
			weightTotals = null;
			hasSample = null;
			blockSums = null;
			blockMeans = null;
			blockWeights = null;
			blockHasData = null;
			hitCounts = null;
			sumValues = null;
			sumX = null;
			sumXX = null;
			sumXY = null;
			sumY = null;
			meanValues = null;
			fitted = null;
			slopeX = null;
			slopeY = null;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}

	// Returns the inline number computed by setWorldLocation for the given world coordinates.
	public int worldToInlineIndex(double X, double Y) throws Exception
	{
		try
		{
			this.setWorldLocation(X, Y);
			return currentInline;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Like worldToInlineIndex, this returns the crossline number, not an array index, and
	 * overwrites the inherited current location.
	 */
	public int worldToCrosslineIndex(double X, double Y) throws Exception
	{
		try
		{
			this.setWorldLocation(X, Y);
			return currentCrossline;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			throw err;
		}
	}

	/**
	 * Does nothing; all drawing happens in draw.
	 */
	@Override
	public void onRender(RenderContext renderContext)
	{
	}

	/**
	 * A single static array shared by every ContourGrid. setSharedContext stores the given array
	 * itself, so later changes to that array show through getSharedContext.
	 */
	private static RefractionContext[] sharedContext = new RefractionContext[3];

	public static void setSharedContext(RefractionContext[] context)
	{
		ContourGrid.sharedContext = context;
	}

	public static RefractionContext[] getSharedContext()
	{
		return ContourGrid.sharedContext;
	}

}
