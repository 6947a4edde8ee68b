package com.BrasaLin.Math;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.ColorMap;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class SurfaceGrid extends Grid3D_Conversion implements Paintable, Serializable
{
    public static final String label;

    /*** static private data members ***/

    private static String[] strings;
    private static final String[] messages;

    static
    {
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        setStrings(null);
        char chunkLength = '\u0012';
        int position = -1;
        outer: while (true)
        {
            int key = 72;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                // each chunk is XOR-decoded with a rolling seven-value mask
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 33;
                            break;
                        case 1:
                            mask = 85;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 76;
                            break;
                        case 4:
                            mask = 63;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 113;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();

                switch (stage)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength)
                        {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        messages = decoded;
                        label = messages[9];
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength)
                        {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u000b';
                        position = -1;
                        break;
                }

                key = 60;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    /*** protected data members ***/

    protected float[][] values = null;
    protected float[] weights;

    /*** weighted average fit data ***/

    public	float[][] sums;
    public	float[][] weightSums;
    public	boolean[][] hasData;

    /*** coarse grid data ***/

    public	float[][] averages;
    public	float[][] coarseValues;
    public	float[][] coarseWeights;
    public	boolean[][] coarseHasData;
    public	int coarseFactor = 10;
    public	int coarseRows, coarseCols;

    /*** regression fit data ***/

    public	int maxCount = 0;
    public	float[][] counts = null;
    public	float[][] sumZ = null;
    public	float[][] sumXZ = null;
    public	float[][] sumXXZ = null;
    public	float[][] sumXYZ = null;
    public	float[][] sumYZ = null;
    public	float[][] fitZ = null;
    public	boolean[][] fitted = null;
    public	float[][] slopeX = null;
    public	float[][] slopeY = null;
    protected	int blockSize = 7;

    /*** grid options ***/

    public	boolean drawCells = true;
    public	boolean drawLines = false;

    /*** drawing data ***/

    protected int cellX, cellY;

    /*** fitting parameters ***/

    public float averageDeviation = 0;
    protected int searchRadius = 0;

    /*** surface properties ***/

    public boolean dirty = true;
    public Color gridColor = Color.lightGray;

    /*** value range properties and status ***/

    public boolean rangeDirty = true;
    public float minValue, maxValue;

    public SurfaceGrid(Grid3D_Conversion grid3D_Conversion) throws Exception {
		try
		{
			originX = grid3D_Conversion.originX;
			originY = grid3D_Conversion.originY;
			originInline = grid3D_Conversion.originInline;
			originCrossline = grid3D_Conversion.originCrossline;
			inlineIncrement = grid3D_Conversion.inlineIncrement;
			crosslineIncrement = grid3D_Conversion.crosslineIncrement;
			inlineSpacing = grid3D_Conversion.inlineSpacing;
			crosslineSpacing = grid3D_Conversion.crosslineSpacing;
			rotation = grid3D_Conversion.rotation;
	
			computeInternals(false);
	
			/*** 
			 * Set the ranges based on the derived 2D grid
			 **/
			minInline = grid3D_Conversion.inlineMin();
			maxInline = grid3D_Conversion.inlineMax();
			minCrossline = grid3D_Conversion.crosslineMin();
			maxCrossline = grid3D_Conversion.crosslineMax();
	
			initGrid();
	
			/*** Copy values if the source is a surface grid ***/
	
			if (grid3D_Conversion instanceof SurfaceGrid) {
				SurfaceGrid surfaceGrid = (SurfaceGrid) grid3D_Conversion;
				float[][] sourceValues = surfaceGrid.getValues();
		
				for (int i = 0; i < inlineCount; i++)
					for (int indexB = 0; indexB < crosslineCount; indexB++)
						values[i][indexB] = sourceValues[i][indexB];

			}
		}
		catch(Exception exception) { ExceptionMonitor.add(exception); throw exception; }
    }

    public SurfaceGrid(String fileName) throws Exception {
		try
		{
			read(fileName);
		}
		catch(Exception exception) { ExceptionMonitor.add(exception); throw exception; }
    }

    /*** Recompute the value range ***/

    public void updateRange(Range_Double range_Double) { try {

	range_Double.clearRange();
	rangeDirty = true;
	if (values == null) return;

	minValue = Float.MAX_VALUE;
	maxValue = -minValue;

	for (int i = 0; i < inlineCount; i++)
	    for (int indexB = 0; indexB < crosslineCount; indexB++) {
		minValue = Math.min(minValue, values[i][indexB]);
		maxValue = Math.max(maxValue, values[i][indexB]);
	    }

	if (minValue <= maxValue) {
	    rangeDirty = false;
	    range_Double.expandRange(minValue);
	    range_Double.expandRange(maxValue);
	}

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    /*** Clamp surface to a region ***/

    public void clampToRegion(float minZ, float maxZ, PolygonUsage polygonUsage, PaintablePolygon paintablePolygon) throws Exception {
	try {
	    for (int inlineIndex = 0; inlineIndex < inlineCount; inlineIndex++)
		for (int crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++) {
		    double worldX = worldXAt(inlineIndex, crosslineIndex);
		    double worldY = worldYAt(inlineIndex, crosslineIndex);

		    boolean keep = true;

		    keep = polygonUsage == PolygonUsage.Inside ? paintablePolygon.contains(worldX, worldY) : keep;
		    keep = polygonUsage == PolygonUsage.Outside ? !paintablePolygon.contains(worldX, worldY) : keep;
		    if (!keep) continue;

		    values[inlineIndex][crosslineIndex]  = Math.max(values[inlineIndex][crosslineIndex], minZ);
		    values[inlineIndex][crosslineIndex]  = Math.min(values[inlineIndex][crosslineIndex], maxZ);
		}
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    public void fillRegion(float z, PolygonUsage polygonUsage, PaintablePolygon paintablePolygon) throws Exception {
	try {
	    for (int inlineIndex = 0; inlineIndex < inlineCount; inlineIndex++)
		for (int crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++) {
		    double worldX = worldXAt(inlineIndex, crosslineIndex);
		    double worldY = worldYAt(inlineIndex, crosslineIndex);

		    boolean keep = true;

		    keep = polygonUsage == PolygonUsage.Inside ? paintablePolygon.contains(worldX, worldY) : keep;
		    keep = polygonUsage == PolygonUsage.Outside ? !paintablePolygon.contains(worldX, worldY) : keep;
		    if (!keep) continue;

		    values[inlineIndex][crosslineIndex] = z;
		}
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    public void fill(float z) throws Exception {
	try {
	    for (int i = 0; i < inlineCount; i++)
		for (int indexB = 0; indexB < crosslineCount; indexB++) values[i][indexB] = z;
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    public float valueAtWorld(double worldX, double worldY) throws Exception {
	try {
	    setWorldLocation(worldX, worldY);
	    cellX = (currentCrossline - minCrossline) / crosslineIncrement;
	    cellX = Math.max(cellX, 0);
	    cellX = Math.min(cellX, crosslineCount - 1);
	    cellY = (currentInline - minInline) / inlineIncrement;
	    cellY = Math.max(cellY, 0);
	    cellY = Math.min(cellY, inlineCount - 1);

	    return values[cellY][cellX];
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    public float interpolateAt(double worldX, double worldY, boolean useInterpolation) throws Exception {
	try {
	    if (!useInterpolation) return valueAtWorld(worldX, worldY);

	    // rotate the offset from the origin into inline / crossline distances
	    double x = worldX - originX;
	    double y = worldY - originY;
	    crosslineDistance = cosRotation * y - sinRotation * x;
	    inlineDistance = cosRotation * x + sinRotation * y;

	    int inlineIndex1, inlineIndex2 = 0;
	    int crosslineIndex1, crosslineIndex2 = 0;
	    float inlineInterp = 0, crosslineInterp = 0;

	    double dbgY;
	    dbgY = (inlineDistance * inverseInlineSpacing - minInline);
	    inlineIndex1 = dbgY >= 0 ? (int)dbgY : -1 - (int)(-dbgY);
	    inlineIndex2 = inlineIndex1 + 1;
	    inlineInterp = (float)(dbgY - inlineIndex1);

	    inlineIndex1 = Math.max(inlineIndex1, 0);
	    inlineIndex1 = Math.min(inlineIndex1, inlineCount - 1);
	    inlineIndex2 = Math.max(inlineIndex2, 0);
	    inlineIndex2 = Math.min(inlineIndex2, inlineCount - 1);

	    dbgY = (crosslineDistance * inverseCrosslineSpacing - minCrossline);
	    crosslineIndex1 = dbgY >= 0 ? (int)dbgY : -1 - (int)(-dbgY);
	    crosslineIndex2 = crosslineIndex1 + 1;
	    crosslineInterp = (float)(dbgY - crosslineIndex1);

	    crosslineIndex1 = Math.max(crosslineIndex1, 0);
	    crosslineIndex1 = Math.min(crosslineIndex1, crosslineCount - 1);
	    crosslineIndex2 = Math.max(crosslineIndex2, 0);
	    crosslineIndex2 = Math.min(crosslineIndex2, crosslineCount - 1);

	    // bilinear blend of the four surrounding cells
	    float c1 = (1 - inlineInterp) * (1 - crosslineInterp) * values[inlineIndex1][crosslineIndex1];
	    float c2 = (1 - inlineInterp) * crosslineInterp * values[inlineIndex1][crosslineIndex2];
	    float c3 = inlineInterp * (1 - crosslineInterp) * values[inlineIndex2][crosslineIndex1];
	    float c4 = inlineInterp * crosslineInterp * values[inlineIndex2][crosslineIndex2];

	    return c1 + c2 + c3 + c4;
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }

    public void smooth(int smoothRadius) throws Exception {
	try {
	    smoothRadius = Math.max(smoothRadius, 1);
	    smoothRadius = Math.min(smoothRadius, 200);

	    float[][] accumulator = new float[inlineCount][crosslineCount];
	    smoothMasked(null, values, null, accumulator, smoothRadius, inlineCount, crosslineCount);
	} catch(Exception e) { ExceptionMonitor.add(e); throw e; }
    }
	
    public void smoothAll(double factor) { try {
		clampToSigma(values, null, factor, factor);
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    /*** Clamp a grid to a percentage band around its weighted mean ***/

    public void clampToSigma(float[][] gridV, float[][] gridW, double minSigma, double maxSigma) { try {

	double wTot = 1e-40, vTot = 0;
	for (int i = 0; i < inlineCount; i++)
	    for (int indexB = 0; indexB < crosslineCount; indexB++) {
		double w = 1;
		w *= gridW != null ? gridW[i][indexB] : w;
		vTot += w * gridV[i][indexB];
		wTot += w;
	    }

	maxSigma = Math.max(maxSigma, 0);
	maxSigma = Math.min(maxSigma, 1000);
	minSigma = Math.max(minSigma, 0);
	minSigma = Math.min(minSigma, 99);

	double vMean = vTot / wTot;
	float vMin = (float)(vMean - .01 * minSigma * vMean);
	float vMax = (float)(vMean + .01 * maxSigma * vMean);

	for (int i = 0; i < inlineCount; i++)	    for (int indexB = 0; indexB < crosslineCount; indexB++) {
	    gridV[i][indexB] = Math.max(gridV[i][indexB], vMin);
	    gridV[i][indexB] = Math.min(gridV[i][indexB], vMax);
	}

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public void standardize(double scaledRMS) { try {

        double avg = 0;
	double rms = 1e-40;
	for (int i = 0; i < inlineCount;             i++)
	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
		avg += values[i][indexB];
		rms += 1;
	    }

	avg /= rms;

        for (int i = 0; i < inlineCount;             i++)	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
	    double deviation = values[i][indexB] - avg;
	    values[i][indexB] = (float)(avg + deviation / scaledRMS);
	}

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    /*** Returns the mean value and stores the mean absolute deviation ***/

    public float meanAbsDeviation() { try {

	double total = 0;
	double ttlV = 1e-40;
	for (int i = 0; i < inlineCount;             i++)
	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
		total += values[i][indexB];
		ttlV += 1;
	    }

	float mean = (float)(total / ttlV);

	double meanAbsDeviation = 0;
	for (int i = 0; i < inlineCount;             i++)
	    for (int indexB = 0; indexB < crosslineCount;             indexB++)
		meanAbsDeviation += Math.abs(mean - values[i][indexB]);

	averageDeviation = (float)(meanAbsDeviation / ttlV);
	return mean;

    } catch(Exception e) { ExceptionMonitor.add(e); return 0; } }

    /*** Fit surface to a set of points using a weighted average method ***/

    public void allocate(int maxBlock) throws Exception {
    try {

	setSearchRadius(maxBlock);

	sums = new float[inlineCount][crosslineCount];
	weightSums = new float[inlineCount][crosslineCount];
	hasData = new boolean[inlineCount][crosslineCount];

	coarseFactor = 10;
	coarseRows = 1 + inlineCount / coarseFactor;
	coarseCols = 1 + crosslineCount / coarseFactor;
	coarseValues = new float[coarseRows][coarseCols];
	averages = new float[coarseRows][coarseCols];
	coarseWeights = new float[coarseRows][coarseCols];
	coarseHasData = new boolean[coarseRows][coarseCols];

        clearAccumulators();

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void clearGrid() throws Exception { try {	allocate(0);  } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void releaseWorkingArrays() { try {
	sums = null;
	weightSums = null;
	hasData = null;
	averages = null;
	coarseWeights = null;
	coarseHasData = null;
	coarseValues = null;
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public void clearAccumulators() throws Exception { try {

        for (int inlineIndex = 0; inlineIndex < inlineCount;             inlineIndex++)	    for (int crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++) {
		hasData[inlineIndex][crosslineIndex] = false;
		sums[inlineIndex][crosslineIndex] = 0;
		weightSums[inlineIndex][crosslineIndex] = 1e-40f;
	}
        
	for (int inlineIndex = 0; inlineIndex < coarseRows; inlineIndex++)	    for (int crosslineIndex = 0; crosslineIndex < coarseCols; crosslineIndex++) {
		coarseHasData[inlineIndex][crosslineIndex] = false;
		averages[inlineIndex][crosslineIndex] = 0;
		coarseWeights[inlineIndex][crosslineIndex] = 1e-40f;
	    }

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void setSearchRadius(int radius) { searchRadius = Math.max(radius, 0);  }

    public void accumulate(int i, int j, int searchRadius, float value, float weight) throws Exception { try {

	i = Math.max(0, i);
	i = Math.min(i, inlineCount - 1);
	j = Math.max(0, j);
	j = Math.min(j, crosslineCount - 1);

	int minInlineIndex = Math.max(0, i - searchRadius);
	int maxInlineIndex = Math.min(inlineCount - 1, i + searchRadius);
	int minCrosslineIndex = Math.max(0, j - searchRadius);
	int maxCrosslineIndex = Math.min(crosslineCount - 1, j + searchRadius);

	for (int inlineIndex = minInlineIndex; inlineIndex <= maxInlineIndex; inlineIndex++)
	    for (int crosslineIndex = minCrosslineIndex; crosslineIndex <= maxCrosslineIndex; crosslineIndex++) {

		sums[inlineIndex][crosslineIndex] += value * weight;
		weightSums[inlineIndex][crosslineIndex] += weight;
		hasData[inlineIndex][crosslineIndex] = true;

	    }

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void accumulateAt(double worldX, double worldY, float value, float weight) throws Exception { try {

	setWorldLocation(worldX, worldY);
        int indexA = (currentInline - minInline) / inlineIncrement;
	int indexB = (currentCrossline - minCrossline) / crosslineIncrement;

	accumulate(indexA, indexB, searchRadius, value, weight);

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void fit(int searchRadius) throws Exception { try {

        fitSurface(searchRadius, false);

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void fitSurface(int searchRadius, boolean choose) throws Exception { try {

	/***
	 * Compute the average in each coarse grid cell
	 ***/
	
	float minWt = Float.MAX_VALUE;
	int nv = 0;
	
	boolean[][] coarseCell = new boolean[coarseRows][coarseCols];

	float maxV = Float.MIN_VALUE, minV = Float.MAX_VALUE;

	for (int indexC = 0; indexC < coarseRows;             indexC++)
	    for (int indexB = 0; indexB < coarseCols;             indexB++) {

		coarseHasData[indexC][indexB] = false;
		averages[indexC][indexB] = 0;
		coarseWeights[indexC][indexB] = 1e-40f;
	
		int firstInline = indexC * coarseFactor;
		int lastInline = firstInline + coarseFactor - 1;
		firstInline = Math.max(0, firstInline);
		lastInline = Math.min(inlineCount - 1, lastInline);

		int firstCrossline = indexB * coarseFactor;
		int lastCrossline = firstCrossline + coarseFactor - 1;
		firstCrossline = Math.max(0, firstCrossline);
		lastCrossline = Math.min(crosslineCount - 1, lastCrossline);
			
		for (int i = firstInline; i <= lastInline; i++)
		    for (int j = firstCrossline; j <= lastCrossline; j++)
			if (hasData[i][j]) {

				coarseHasData[indexC][indexB] = true;
				float w = weightSums[i][j];
				float avg = sums[i][j] / w;

				averages[indexC][indexB] += avg * w;
				coarseWeights[indexC][indexB] += w;

				nv++;
			}
	
		coarseCell[indexC][indexB] = false;
		if (coarseHasData[indexC][indexB]) {
			coarseCell[indexC][indexB] = true;
			minWt = Math.min(minWt, coarseWeights[indexC][indexB]);
			coarseValues[indexC][indexB] = averages[indexC][indexB] / coarseWeights[indexC][indexB];
		}
	    }

	if (nv < 1) throw new Exception(messages[5]);

	/***
	 * Smooth the averages
	 ***/

	for (int i = 0; i < weights.length; i++)
	    	weights[i] = 1 + 1000f / (1f + i * i);

        for (int indexC = 0; indexC < coarseRows;             indexC++)	    for (int indexB = 0; indexB < coarseCols;             indexB++) {
		coarseWeights[indexC][indexB] = coarseHasData[indexC][indexB] ? 1 : 0;
	}

	// grow the coarse averages outward until every coarse cell has a value
	boolean done = false;
	while (!done) {
            done = true; 
	    for (int indexC = 0; indexC < coarseRows;             indexC++)		for (int indexB = 0; indexB < coarseCols;             indexB++) {

		averages[indexC][indexB] = 1;
		if (coarseWeights[indexC][indexB] < .05f) {

		    done = false;

		    int firstInline = Math.max(indexC - 1, 0);
		    int lastInline = Math.min(indexC + 1, coarseRows - 1);
		    int firstCrossline = Math.max(indexB - 1, 0);
		    int lastCrossline = Math.min(indexB + 1, coarseCols - 1);

		    int nW = 0;
		    for (int i = firstInline; i <= lastInline; i++)
			for (int j = firstCrossline; j <= lastCrossline; j++)
			    if (coarseWeights[i][j] > .05f)
				nW++;
	
		    if (nW >= 1) averages[indexC][indexB] = 0;
		}
	    }

	    for (int indexC = 0; indexC < coarseRows;             indexC++)		for (int indexB = 0; indexB < coarseCols;             indexB++) {

		if (averages[indexC][indexB] < .05f) {

		    done = false;

		    int firstInline = Math.max(indexC - 1, 0);
		    int lastInline = Math.min(indexC + 1, coarseRows - 1);
		    int firstCrossline = Math.max(indexB - 1, 0);
		    int lastCrossline = Math.min(indexB + 1, coarseCols - 1);

		    float avgV = 0;
		    float totalWeight = 0;
		    for (int i = firstInline; i <= lastInline; i++)
			for (int j = firstCrossline; j <= lastCrossline; j++) {
			    float wt = coarseWeights[i][j];
			    if (wt > .05f) {
				avgV += wt * coarseValues[i][j];
				totalWeight += wt;
			    }
			}
	
		    if (totalWeight > .05f) {
			coarseValues[indexC][indexB] = avgV / totalWeight;
			coarseWeights[indexC][indexB] = .1f;
		    }
		}
	    }
	}

	float minWeightSum = Float.MAX_VALUE;
        for (int i = 0; i < inlineCount;             i++)	    for (int indexB = 0; indexB < crosslineCount;             indexB++)
		if (hasData[i][indexB]) {
		    minWeightSum = Math.min(minWeightSum, weightSums[i][indexB]);
		}

	/***
	 * Compute the average
	 ***/

	boolean[][] avgCell = new boolean[inlineCount][crosslineCount];

        for (int indexC = 0; indexC < inlineCount;             indexC++)	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
		if (!hasData[indexC][indexB]) continue;
		avgCell[indexC][indexB] = true;
		values[indexC][indexB] = sums[indexC][indexB] / weightSums[indexC][indexB];

		maxV = Math.max(maxV, values[indexC][indexB]);
		minV = Math.min(minV, values[indexC][indexB]);
	    }

	// cells without data take the coarse value, limited to the data range
	for (int i = 0; i < inlineCount;             i++)
	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {

		if (hasData[i][indexB]) continue;
		int ii = i / coarseFactor;
		int jj = indexB / coarseFactor;
		values[i][indexB] = coarseValues[ii][jj];
		values[i][indexB] = Math.min(values[i][indexB], maxV);
		values[i][indexB] = Math.max(values[i][indexB], minV);
		weightSums[i][indexB] = .5f * minWeightSum;

	    }

	if (choose) smoothMasked(avgCell, values, weightSums, sums, searchRadius, inlineCount, crosslineCount);
	else smoothMasked(null, values, weightSums, sums, searchRadius, inlineCount, crosslineCount);

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    /*** Smooth grid in place; gridCopy receives the unsmoothed values ***/

    protected void smoothMasked(boolean[][] avgCell, float[][] grid, float[][] gridWeights, float[][] gridCopy, int searchRadius, int rDim, int uDim) throws Exception { try {

	for (int i = 0; i < weights.length; i++)
	    	weights[i] = 1f / (1f + i);

	float minV = Float.MAX_VALUE;
	float maxV = Float.MIN_VALUE;

	for (int i = 0; i < rDim;             i++)
	    for (int indexB = 0; indexB < uDim;             indexB++) {

		gridCopy[i][indexB] = grid[i][indexB];
		minV = Math.min(minV, grid[i][indexB]);
		maxV = Math.max(maxV, grid[i][indexB]);
	    }

	for (int i = 0; i < rDim;             i++)
	    for (int indexB = 0; indexB < uDim;             indexB++) {

		if (avgCell != null ? avgCell[i][indexB] : false) continue;

		int minInlineIndex  = Math.max(i - searchRadius, 0);
		int maxInlineIndex = Math.min(i + searchRadius, rDim - 1);
		int minCrosslineIndex = Math.max(indexB - searchRadius, 0);
		int maxCrosslineIndex = Math.min(indexB + searchRadius, uDim - 1);

		float wtSum = 0;
		float val = 0;
		float tiny = 1e-40f;
		wtSum = tiny;
		for (int j = minInlineIndex; j <= maxInlineIndex; j++)
		    for (int k = minCrosslineIndex; k <= maxCrosslineIndex; k++) {
			float wt = weights[Math.min(Math.abs(i - j) + Math.abs(indexB - k), weights.length - 1)];
			wt *= gridWeights != null ? gridWeights[j][k] : 1;
			val += wt * gridCopy[j][k];
			wtSum += wt;
		    }

		grid[i][indexB] = val / wtSum;
		grid[i][indexB] = Math.min(grid[i][indexB], maxV);
		grid[i][indexB] = Math.max(grid[i][indexB], minV);
	    }

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    /*** Fill cells whose weight is below the threshold from weighted neighbours ***/

    protected void fillFromNeighbors(float[][] grid, float[][] gridWeights, float threshold, int rows, int cols) throws Exception { try {

	boolean more = true;

	while (more) {
	    more = false;
            for (int indexC = 0; indexC < rows;             indexC++)		for (int indexB = 0; indexB < cols;             indexB++) {

		if (gridWeights[indexC][indexB] < threshold) {
		
		    more = true;
		    int firstInline = Math.max(0, indexC - 6);
		    int lastInline = Math.min(rows - 1, indexC + 6);
		    int firstCrossline = Math.max(0, indexB - 6);
		    int lastCrossline = Math.min(cols - 1, indexB + 6);

		    int cTot = 0;
		    float wtSum = 0;
		    float wtAvg = 0;
		    for (int i = firstInline; i <= lastInline; i++)
			for (int j = firstCrossline; j <= lastCrossline; j++)
			    if (gridWeights[i][j] >= threshold) {
				cTot++;
				double wt = Math.abs(i - indexC) + Math.abs(j - indexB);
				wt = gridWeights[i][j] / (1 + wt);
				wtSum += (float) wt;
				wtAvg += (float) wt * grid[i][j];
			    }

		    if (cTot > 0) {
			gridWeights[indexC][indexB] = 1.01f * threshold;
			grid[indexC][indexB] = wtAvg / wtSum;
		    }
		}
	    }
	}

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void releaseFitArrays() { try {
	counts = null;
	sumZ = null;
	sumXZ = null;
	sumXXZ = null;
	sumXYZ = null;
	sumYZ = null;
	fitZ = null;
	slopeX = null;
	slopeY = null;
	fitted = null;
    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public void clearFitAccumulators() throws Exception { try {

	maxCount = 0;

        for (int inlineIndex = 0; inlineIndex < inlineCount;             inlineIndex++)
	    for (int crosslineIndex = 0; crosslineIndex < crosslineCount; crosslineIndex++) {
		fitted[inlineIndex][crosslineIndex] = false;
		slopeX[inlineIndex][crosslineIndex] = slopeY[inlineIndex][crosslineIndex] = 0;

		float tiny = 1e-40f;
		counts[inlineIndex][crosslineIndex] = tiny;
		sumZ[inlineIndex][crosslineIndex] = tiny;
		sumXZ[inlineIndex][crosslineIndex] = tiny;
		sumXXZ[inlineIndex][crosslineIndex] = tiny;
		sumXYZ[inlineIndex][crosslineIndex] = tiny;
		sumYZ[inlineIndex][crosslineIndex] = tiny;
		fitZ[inlineIndex][crosslineIndex] = tiny;
	    }

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } } 

    public void allocateFitArrays() throws Exception { try {

	maxCount = 0;

	counts = new float[inlineCount][crosslineCount];
	sumZ = new float[inlineCount][crosslineCount];
	sumXZ = new float[inlineCount][crosslineCount];
	sumXXZ = new float[inlineCount][crosslineCount];
	sumXYZ = new float[inlineCount][crosslineCount];
	sumYZ = new float[inlineCount][crosslineCount];
	fitZ = new float[inlineCount][crosslineCount];
	slopeX = new float[inlineCount][crosslineCount];
	slopeY = new float[inlineCount][crosslineCount];
	fitted = new boolean[inlineCount][crosslineCount];

	clearFitAccumulators();

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void accumulateFit(int indexA, int indexB, int blockRadius, float xc, float yc, float z) throws Exception { try {

	indexA = Math.max(0, indexA);
	indexA = Math.min(indexA, inlineCount - 1);
	indexB = Math.max(0, indexB);
	indexB = Math.min(indexB, crosslineCount - 1);

	int minInlineIndex = Math.max(0, indexA - blockRadius);
	int maxInlineIndex = Math.min(inlineCount - 1, indexA + blockRadius);
	int minCrosslineIndex = Math.max(0, indexB - blockRadius);
	int maxCrosslineIndex = Math.min(crosslineCount - 1, indexB + blockRadius);

	for (int inlineIndex = minInlineIndex; inlineIndex <= maxInlineIndex; inlineIndex++)
	    for (int crosslineIndex = minCrosslineIndex; crosslineIndex <= maxCrosslineIndex; crosslineIndex++) {

		counts[inlineIndex][crosslineIndex]++;
		maxCount = Math.max(maxCount, (int)counts[inlineIndex][crosslineIndex]);
		sumZ[inlineIndex][crosslineIndex] += z;
		sumXZ[inlineIndex][crosslineIndex] += z * xc;
		sumXXZ[inlineIndex][crosslineIndex] += z * xc * xc;
		sumXYZ[inlineIndex][crosslineIndex] += z * xc * yc;
		sumYZ[inlineIndex][crosslineIndex] += z * yc;

	    }

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void accumulateFitAt(double worldX, double worldY, float xc, float yc, float z) throws Exception { try {

	setWorldLocation(worldX, worldY);

        int indexA = (currentInline - minInline) / inlineIncrement;
	int indexB = (currentCrossline - minCrossline) / crosslineIncrement;

	accumulateFit(indexA, indexB, blockSize, xc, yc, z);

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public void computeFit(double minWeight, boolean useW) throws Exception { try {

	int nPlane = 0;
	for (int i = 0; i < inlineCount;             i++)
	    for (int j = 0; j < crosslineCount;             j++) {

		fitted[i][j] = false;
		fitZ[i][j] = 0;
		int n = (int)counts[i][j];
		if (n < 6) continue;
		nPlane++;

		double aSum, aXSum, aXXSum, aXYSum, aYSum;

		aSum = sumZ[i][j];
		aXSum = sumXZ[i][j];
		aXXSum = sumXXZ[i][j];
		aXYSum = sumXYZ[i][j];
		aYSum = sumYZ[i][j];
		fitZ[i][j] = (float)(aSum);

		// Compute weighted least-squares coefficients

		double zXY, zY;
		double detX, detXY, detY;

		detX = aSum * aXXSum - aXSum * aXSum;
		if (Math.abs(detX) > 1e-5)  {

		    detY = aYSum * aXXSum - aXSum * aXYSum;
		    zY = detY / detX;
		    detXY = aSum * aXYSum - aXSum * aYSum;
		    zXY = detXY / detX;

		    slopeX[i][j] = (float)(zXY);
		    slopeY[i][j] = (float)(zY);
		    fitted[i][j] = true;

		}
	    }
		
	if (nPlane < 1) throw new Exception(messages[2]);

	// spread fitted coefficients into unfitted cells
	boolean done = false;
	while (!done) {
		    done = true;
		for (int i = 0; i < inlineCount;             i++)
			for (int j = 0; j < crosslineCount;             j++) {

				if (fitted[i][j]) continue;

				done = false;

				int minInlineIndex  = Math.max(0, i - 6);
				int maxInlineIndex = Math.min(inlineCount - 1, i + 6);
				int minCrosslineIndex = Math.max(0, j - 6);
				int maxCrosslineIndex = Math.min(crosslineCount - 1, j + 6);

				int nFits = 0;
				float wSum = 1e-40f;
				float sX = 0;
				float sY = 0;
				for (int k = minInlineIndex; k <= maxInlineIndex; k++)
					for (int l = minCrosslineIndex; l <= maxCrosslineIndex; l++)
						if (fitted[k][l]) {
							nFits++;
							double dist = Math.abs(k - i) + Math.abs(l - j);
							double w = fitZ[k][l] / (1 + dist);
							wSum += (float)w;
							sX += (float)w * slopeX[k][l];
							sY += (float)w * slopeY[k][l];
						}

				if (nFits > 0) {
					fitted[i][j] = true;
					fitZ[i][j] = .01f;
					slopeX[i][j] = sX / wSum;
					slopeY[i][j] = sY / wSum;
				}
			}
	}

	/***
	 * Optionally clamp, then smooth the coefficients
	 ***/

	if (useW) {
		clampToSigma(slopeX, fitZ, minWeight, minWeight);
		clampToSigma(slopeY, fitZ, minWeight, minWeight);
	}
        for (int indexC = 0; indexC < inlineCount;             indexC++)
            for (int indexB = 0; indexB < crosslineCount;             indexB++) {
		int rad = 3;
                int minInlineIndex  = Math.max(0, indexC - rad);
                int maxInlineIndex = Math.min(inlineCount - 1, indexC + rad);
                int minCrosslineIndex = Math.max(0, indexB - rad);
                int maxCrosslineIndex = Math.min(crosslineCount - 1, indexB + rad);

		int nCells = 0;
		float wSum = 1e-40f;
		float sX = 0;
		float sY = 0;
		    for (int i = minInlineIndex;             i <= maxInlineIndex;             i++)
			for (int j = minCrosslineIndex;             j <= maxCrosslineIndex;             j++) {
				nCells++;
				double dist = Math.abs(i - indexC) + Math.abs(j - indexB);
				double w = 1 / (1 + dist);
				wSum += (float)w;
				sX += (float)w * slopeX[i][j];
				sY += (float)w * slopeY[i][j];
			}

		sumXZ[indexC][indexB] = sX / wSum;
		sumYZ[indexC][indexB] = sY / wSum;
	    }

        for (int indexC = 0; indexC < inlineCount;             indexC++)
	    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
		slopeX[indexC][indexB] = sumXZ[indexC][indexB];
		slopeY[indexC][indexB] = sumYZ[indexC][indexB];
		}

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    public int numInline() { return inlineCount; } 
    public int numCrossline() { return crosslineCount; } 
    public int inlineCoord(int indexA) { return minInline + indexA * inlineIncrement;	 }

    public int crosslineCoord(int indexB) { return minCrossline + indexB * crosslineIncrement; }

    public double worldXAt(int inlineIndex, int crosslineIndex) {
	double ilineCoord = inlineCoord(inlineIndex);
	double xlineCoord = crosslineCoord(crosslineIndex);
	return getWorldX(ilineCoord, xlineCoord);
    }

    public double worldYAt(int inlineIndex, int crosslineIndex) {
	double ilineCoord = inlineCoord(inlineIndex);
	double xlineCoord = crosslineCoord(crosslineIndex);
	return getWorldY(ilineCoord, xlineCoord);
    }

    public float[][] getValues() { return values; }

    public void printArea() { try {
	double inlineLength = inlineCount * inlineSpacing;
	double crosslineLength = crosslineCount * crosslineSpacing;
	double squareMeters = inlineLength * crosslineLength;

	String str;

	RefractionProject refractionProject = RefractionProject.getInstance();

	str = refractionProject.units_feet() ? Double.toString(squareMeters / 2.78784e7) + messages[6] : Double.toString(squareMeters / 1000000) + messages[8];
	System.out.println(messages[0] + str);

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    @Override
    public void read(String fileName) { try {

        RandomAccessFile raFile = new RandomAccessFile (fileName, messages[11]);

	int magic = raFile.readInt();
	if (magic != 1000923 ) throw new Exception(messages[7]);
	int version = raFile.readInt();

	if (version == 1000) {

	    originInline = raFile.readInt();
	    originCrossline = raFile.readInt();
	    inlineIncrement = raFile.readInt();
	    crosslineIncrement = raFile.readInt();
	
	    originX = raFile.readDouble();
	    originY = raFile.readDouble();
	    inlineSpacing = raFile.readDouble();
	    crosslineSpacing = raFile.readDouble();
	    rotation = raFile.readDouble();

	    maxInline = raFile.readInt();
	    minInline = raFile.readInt();
	    inlineCount = raFile.readInt();

	    maxCrossline = raFile.readInt();
	    minCrossline = raFile.readInt();
	    crosslineCount = raFile.readInt();

	    long cellBytes = 4L * inlineCount * crosslineCount;
	    if (inlineCount < 1 || crosslineCount < 1 || cellBytes > Integer.MAX_VALUE
		    || cellBytes > raFile.length() - raFile.getFilePointer()) {
		raFile.close();
		throw new Exception("Grid dimensions do not match file size");
	    }

	    values = new float[inlineCount][crosslineCount];
	    weights = new float[crosslineCount + inlineCount + 10];

	    int nbytes = 4 * inlineCount * crosslineCount;
	    ByteBuffer bbuffer = ByteBuffer_Shared.buffer(0, nbytes);

	    bbuffer.rewind();
	    raFile.read(bbuffer.array(), 0, nbytes);
	    bbuffer.rewind();

	    for (int i = 0; i < inlineCount;             i++)
		    for (int indexB = 0; indexB < crosslineCount;             indexB++)
			values[i][indexB] = bbuffer.getFloat();

	    computeInternals(false); }
	else 
	    throw new Exception(messages[10]);

	raFile.close ();

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    @Override
    public void save(String fileName) { try { writeFile(fileName, values); } catch(Exception e) { ExceptionMonitor.add(e); } }

    public void writeFile(String fileName, float[][] vals) { try {                      
    
	    RandomAccessFile file = new RandomAccessFile(fileName, messages[1]);

	    int magic = 1000923;
	    int version = 1000;

	    file.writeInt(magic);
	    file.writeInt(version);

	    if (version == 1000) {

		file.writeInt(originInline);
		file.writeInt(originCrossline);
		file.writeInt(inlineIncrement);
		file.writeInt(crosslineIncrement);

		file.writeDouble(originX);
		file.writeDouble(originY);
		file.writeDouble(inlineSpacing);
		file.writeDouble(crosslineSpacing);
		file.writeDouble(rotation);

		file.writeInt(maxInline);      
		file.writeInt(minInline);      
		file.writeInt(inlineCount);      
                                           
		file.writeInt(maxCrossline);      
		file.writeInt(minCrossline);      
		file.writeInt(crosslineCount);      

		int nbytes = 4 * inlineCount * crosslineCount;
		ByteBuffer bBuffer = ByteBuffer_Shared.buffer(0, nbytes);

		bBuffer.rewind();
		for (int i = 0; i < inlineCount;             i++)
		    for (int indexB = 0; indexB < crosslineCount;             indexB++) {
			bBuffer.putFloat(vals[i][indexB]);
		    }
		bBuffer.rewind();

		file.write(bBuffer.array(), 0, nbytes);

	    }

	file.close();

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public void initGrid() throws Exception { try {

	if (maxCrossline < minCrossline) throw new Exception(messages[4]);
	if (maxInline < minInline) throw new Exception(messages[3]);

	crosslineCount = 1 + (maxCrossline - minCrossline);
	inlineCount = 1 + (maxInline - minInline);
	values = new float[inlineCount][crosslineCount];
	int maxRC = 10 + inlineCount + crosslineCount;
	weights = new float[maxRC];

    } catch(Exception e) { ExceptionMonitor.add(e); throw e; } }

    @Override
    public boolean isDirty(int pass) { return dirty;  }

    @Override
    public int getPriority(int pass) {	return 0; }

    @Override
    public void paint(PaintContext paintContext, int pass) { try {

	if (crosslineCount < 1 || inlineCount < 1) return;
	if (paintContext.layer != 0) return;
	if (values == null) return;

	double cornerInline = minInline - .5 * inlineIncrement;
	double cornerCrossline = minCrossline - .5 * crosslineIncrement;
	double cornerX = getWorldX(cornerInline, cornerCrossline);
	double cornerY = getWorldY(cornerInline, cornerCrossline);

	double inlineDX = cosRotation * inlineSpacing; double inlineDY = sinRotation * inlineSpacing;
	double crosslineDX = -sinRotation * crosslineSpacing; double crosslineDY = cosRotation * crosslineSpacing;

	/*** 
	 * Grid the surface with polygons
	 ***/
	ColorMap colorMap = paintContext.colorMap;
	RenderMode renderMode = paintContext.renderMode;
	Graphics2D graphics2D = paintContext.graphics;

	double scaleX = renderMode.scaleX();
	double offsetX = renderMode.offsetX();
	double scaleY = renderMode.scaleY();
	double offsetY = renderMode.offsetY();

	int[] xPoints = new int[4]; int[] yPoints = new int[4];
	if (drawCells) {
		for (int i = 0; i < inlineCount;                     i++)
		    for (int indexB = 0; indexB < crosslineCount;                     indexB++) {

			if (!colorMap.isVisible(values[i][indexB])) continue;
			graphics2D.setColor(colorMap.colorOf(values[i][indexB]));

			double xDouble = cornerX + i * inlineDX + indexB * crosslineDX;
			double yDouble = cornerY + i * inlineDY + indexB * crosslineDY;

			xPoints[0] = (int)(scaleX * xDouble + offsetX);
			yPoints[0] = (int)(scaleY * yDouble + offsetY);

			xPoints[1] = (int)(scaleX * (xDouble + inlineDX) + offsetX);
			yPoints[1] = (int)(scaleY * (yDouble + inlineDY) + offsetY);

			xPoints[2] = (int)(scaleX * (xDouble + inlineDX + crosslineDX) + offsetX);
			yPoints[2] = (int)(scaleY * (yDouble + inlineDY + crosslineDY) + offsetY);

			xPoints[3] = (int)(scaleX * (xDouble + crosslineDX) + offsetX);
			yPoints[3] = (int)(scaleY * (yDouble + crosslineDY) + offsetY);

			graphics2D.fillPolygon(xPoints, yPoints, 4);
		}
	}

	/*** 
	 * Draw the grid lines 
	 ***/

	if (drawLines) { graphics2D.setColor(gridColor); {
		for (int line = 0; line <= inlineCount; line++) {

			double xDouble0 = cornerX + line * inlineDX;
			double yDouble0 = cornerY + line * inlineDY;
			double xDouble1 = xDouble0 + crosslineCount * crosslineDX;
			double yDouble1 = yDouble0 + crosslineCount * crosslineDY;
			int x0 = (int)(scaleX * xDouble0 + offsetX);
			int y0 = (int)(scaleY * yDouble0 + offsetY);
			int x1 = (int)(scaleX * xDouble1 + offsetX);
			int y1 = (int)(scaleY * yDouble1 + offsetY);
			graphics2D.drawLine(x0, y0, x1, y1); }

		for (int line = 0; line <= crosslineCount; line++) {

			double xDouble0 = cornerX + line * crosslineDX;
			double yDouble0 = cornerY + line * crosslineDY;
			double xDouble1 = xDouble0 + inlineCount * inlineDX;
			double yDouble1 = yDouble0 + inlineCount * inlineDY;
			int x0 = (int)(scaleX * xDouble0 + offsetX);
			int y0 = (int)(scaleY * yDouble0 + offsetY);
			int x1 = (int)(scaleX * xDouble1 + offsetX);
			int y1 = (int)(scaleY * yDouble1 + offsetY);
			graphics2D.drawLine(x0, y0, x1, y1); } } }

	dirty = false;

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    @Override
    public void paintOverlay(PaintContext paintContext) { }

    @Override
    public void expandRange(Range_Double RangeX, Range_Double RangeY, int pass) { try {

        if (crosslineCount < 1 || inlineCount < 1) return;
	if (values == null) return;

	RangeX.expandRange(worldXAt(-1, -1));
	RangeY.expandRange(worldYAt(-1, -1));

	RangeX.expandRange(worldXAt(-1, crosslineCount));
	RangeY.expandRange(worldYAt(-1, crosslineCount));

	RangeX.expandRange(worldXAt(inlineCount, -1));
	RangeY.expandRange(worldYAt(inlineCount, -1));

	RangeX.expandRange(worldXAt(inlineCount, crosslineCount));
	RangeY.expandRange(worldYAt(inlineCount, crosslineCount));

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    @Override
    public void expandValueRange(Range_Double range_Double, int pass)  { try {

	if (!rangeDirty && minValue <= maxValue) {
	    range_Double.expandRange(minValue);
	    range_Double.expandRange(maxValue);
	    return;
	}

	rangeDirty = true;
	if (values == null) return;

	minValue = 1e20f;
	maxValue = -1e20f;

	for (int i = 0; i < inlineCount;	i++)
	    for (int indexB = 0; indexB < crosslineCount;	indexB++) {
		minValue	= Math.min	(minValue,	values[i][indexB]);
		maxValue	= Math.max	(maxValue,	values[i][indexB]);
	}

	if (minValue <= maxValue) {
	    rangeDirty = false;
	    range_Double.expandRange(minValue);
	    range_Double.expandRange(maxValue);
	}

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public int getBlockSize() { return blockSize; }

    public void loadCells(Map<Long, CellSample> hashMap) throws Exception {

	try {

	    Set<Long> keys = hashMap.keySet();

	    for (Long key : keys) {
		CellSample cellSample = hashMap.get(key);
		int inlineIndex = CellSample.inlineIndex(key.longValue());
		int crosslineIndex = CellSample.crosslineIndex(key);

		if (inlineIndex < 0 || inlineIndex >= inlineCount || crosslineIndex < 0) continue;
		if (crosslineIndex >= crosslineCount) continue;

		fitted[inlineIndex][crosslineIndex] = true;

		counts[inlineIndex][crosslineIndex] += (float) cellSample.count;
		sumZ[inlineIndex][crosslineIndex] += cellSample.sumZ;
		sumXZ[inlineIndex][crosslineIndex] += cellSample.sumXZ;
		sumXXZ[inlineIndex][crosslineIndex] += cellSample.sumXXZ;
		sumXYZ[inlineIndex][crosslineIndex] += cellSample.sumXYZ;
		sumYZ[inlineIndex][crosslineIndex] += cellSample.sumYZ;

		maxCount = Math.max(maxCount, (int)counts[inlineIndex][crosslineIndex]);
	    }

	} catch(Exception exception) { ExceptionMonitor.add(exception); throw exception; }
    }

    public void releaseData() { try {
	values = null;
	weights = null;

	sums = null;
	weightSums = null;
	hasData = null;

	averages = null;
	coarseValues = null;
	coarseWeights = null;
	coarseHasData = null;

	counts = null;
	sumZ = null;
	sumXZ = null;
	sumXXZ = null;
	sumXYZ = null;
	sumYZ = null;
	fitZ = null;
	fitted = null;
	slopeX = null;
	slopeY = null;

    } catch(Exception e) { ExceptionMonitor.add(e); } }

    public int inlineIndexAt(double worldX, double worldY) throws Exception {

	try
	{
	    setWorldLocation(worldX, worldY);
	    return currentInline;
	}
	catch(Exception exception) { ExceptionMonitor.add(exception); throw exception; }
    }

    public int crosslineIndexAt(double worldX, double worldY) throws Exception {

	try
	{
	    setWorldLocation(worldX, worldY);
	    return currentCrossline;
	}
	catch(Exception exception) { ExceptionMonitor.add(exception); throw exception; }
    }

    public static void setStrings(String[] strs) { strings = strs; }
    public static String[] getStrings() { return strings; }
}
