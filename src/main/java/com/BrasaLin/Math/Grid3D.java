/*
 * Stores a rotated inline/crossline grid of float values, placed in world coordinates by the
 * inherited conversion, and offers point sampling, polygon edits, smoothing, gridding of scattered
 * samples, binary file I/O and Java2D painting. Scattered values flow through interp_Prep,
 * interp_Add and interp_Finish, which accumulate weighted sums per cell and per coarse block, fill
 * empty areas and smooth the result into m_data. A parallel sequence (linearFit_Prep, then
 * linearFit_Add or mergeLinearFit, then linearFit_Compute) gathers weighted regression sums per
 * cell and solves a slope and intercept grid in Alpha and Beta. Each Prep call must come before
 * its Add calls, and grid bounds plus m_distanceWeight must first exist through allocateGrid, read
 * or a constructor. Methods share mutable fields such as the inherited Inline, Crossline, GridX
 * and GridY, the distance table and the cached value range, and report failures to
 * ExceptionMonitor, some rethrowing and some not.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * m_data is indexed [inline index][crossline index]; index 0 maps to m_minInline or
 * m_minCrossline, and each further index adds one increment.
 */
public class Grid3D extends Grid3D_Conversion implements Java2D_PaintableInterface, Serializable
   {
   public static final String FileSuffix = ".grid3d";
   
   /**
    * Copies the nine geometry fields from any conversion and sizes the grid from the source's
    * inline and crossline bounds. Cell values are copied only when the source is itself a Grid3D;
    * otherwise every cell starts at 0.
    */
   public Grid3D(final Grid3D_Conversion grid) throws Exception
      {
      try
         {
         // Copy and re-compute conversion
         m_worldCoordAtOriginX = grid.m_worldCoordAtOriginX;
         m_worldCoordAtOriginY = grid.m_worldCoordAtOriginY;
         m_inlineAtOrigin = grid.m_inlineAtOrigin;
         m_crosslineAtOrigin = grid.m_crosslineAtOrigin;
         m_inlineIncrement = grid.m_inlineIncrement;
         m_crosslineIncrement = grid.m_crosslineIncrement;
         m_inlineBinSize = grid.m_inlineBinSize;
         m_crosslineBinSize = grid.m_crosslineBinSize;
         m_inlineAngle = grid.m_inlineAngle;
         // Runs only after every geometry field is assigned, so it works from the copied values
         // rather than defaults.
         computeInternals(false);
         
         m_minInline = grid.inlineMin();
         m_maxInline = grid.inlineMax();
         m_minCrossline = grid.crosslineMin();
         m_maxCrossline = grid.crosslineMax();
         // allocateGrid turns the bounds just copied into counts and allocates a zeroed m_data and
         // the distance table, so it must follow the four bound assignments.
         allocateGrid();
         
         // Copy data if available.
         if(grid instanceof Grid3D)
            {
            final Grid3D g3d = (Grid3D)grid;
            final float[][] data = g3d.data();
            for(int x = 0; x < m_numInline; x++)
               for(int y = 0; y < m_numCrossline; y++)
                  m_data[x][y] = data[x][y];
            }
         }
      catch(final Exception ex)
         {
         // The exception is reported to the monitor and then rethrown, so a caller still sees the
         // failure.
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   
   /**
    * read catches and reports its own exceptions, so a missing or malformed file does not reach
    * this catch. The object is then left with whatever header fields were read before the failure,
    * and m_data may still be null.
    */
   public Grid3D(final String fileName) throws Exception
      {
      try
         {
         read(fileName);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
      
   /**
    * Rescans every cell, ignoring DataValid, clears the given range and refills it with the
    * minimum and maximum, caching both in ArrayMin and ArrayMax for Java2D_RangeColor. ArrayDirty
    * stays true and the range stays cleared when m_data is null or the grid is empty, because min
    * starts at Float.MAX_VALUE and max at its negative, leaving min > max. A NaN cell also leaves
    * it dirty, since Math.min and Math.max propagate NaN and the final comparison then fails.
    */
   public void getRange(final Range_Double range)
      {
      try
         {
         range.clearRange();
         ArrayDirty = true;
         if(m_data == null)
            return;
         ArrayMin = Float.MAX_VALUE;
         ArrayMax = -Float.MAX_VALUE;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               ArrayMin = Math.min(ArrayMin, m_data[x][y]);
               ArrayMax = Math.max(ArrayMax, m_data[x][y]);
               }
         if(ArrayMin <= ArrayMax)
            {
            ArrayDirty = false;
            range.expandRange(ArrayMin);
            range.expandRange(ArrayMax);
            }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Clamps selected cells into [min, max]. A cell is selected by testing its world-coordinate
    * centre against poly: Inside keeps cells the polygon contains, Outside keeps the rest, and any
    * other polyUsage value selects every cell without consulting poly. With min 5 and max 10, a
    * value of 12 becomes 10 and a value of 3 becomes 5. If min exceeds max, the later Math.min
    * makes every selected cell equal max.
    */
   public void clip(float min, float max, PolygonUsage polyUsage, final Java2D_Polygon poly) throws Exception
      {
      try
         {
         for(int ix = 0; ix < m_numInline; ix++)
            for(int iy = 0; iy < m_numCrossline; iy++)
               {
               double x = getWorldX_Indices(ix, iy);
               double y = getWorldY_Indices(ix, iy);
               boolean clip = true;
               if(polyUsage == PolygonUsage.Inside)
                  clip =  poly.contains(x, y);
               if(polyUsage == PolygonUsage.Outside)
                  clip = !poly.contains(x, y);
               if(clip)
                  {
                  m_data[ix][iy] = Math.max(m_data[ix][iy], min);
                  m_data[ix][iy] = Math.min(m_data[ix][iy], max);
                  }
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   /**
    * Assigns val to cells chosen by the same centre-in-polygon rule as clip; any other polyUsage
    * value assigns every cell.
    */
   public void setValue(float val, PolygonUsage polyUsage, final Java2D_Polygon poly) throws Exception
      {
      try
         {
         for(int ix = 0; ix < m_numInline; ix++)
            for(int iy = 0; iy < m_numCrossline; iy++)
               {
               double x = getWorldX_Indices(ix, iy);
               double y = getWorldY_Indices(ix, iy);
               boolean set = true;
               if(polyUsage == PolygonUsage.Inside)
                  set =  poly.contains(x, y);
               if(polyUsage == PolygonUsage.Outside)
                  set = !poly.contains(x, y);
               if(set)
                  m_data[ix][iy] = val;
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
      
   /**
    * Needs m_data allocated to the current counts; fills every cell with v.
    */
   public void setValue(final float v) throws Exception
      {
      try
         {
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               m_data[x][y] = v;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   /**
    * Clamped array indices of the last getNearestValue lookup, left in these fields after it
    * returns.
    */
   protected int m_indexCrossline;
   protected int m_indexInline;
   /**
    * Maps the point to inline and crossline numbers through setWorldLocation, then converts each
    * to an array index by subtracting the minimum and dividing by the increment. Integer division
    * truncates toward zero: with minimum 100 and increment 2, inline 107 gives index 3, and inline
    * 95 gives -2, which the clamp raises to 0. Points off the grid therefore return the nearest
    * edge cell instead of throwing.
    */
   public float getNearestValue(final double x, final double y) throws Exception
      {
      try
         {
         setWorldLocation(x, y);
         m_indexCrossline = (Crossline - m_minCrossline) / m_crosslineIncrement;
         m_indexCrossline = Math.max(m_indexCrossline, 0);
         m_indexCrossline = Math.min(m_indexCrossline, m_numCrossline - 1);
         m_indexInline    = (Inline   - m_minInline)    / m_inlineIncrement;
         m_indexInline    = Math.max(m_indexInline, 0);
         m_indexInline    = Math.min(m_indexInline, m_numInline - 1);
         return m_data[m_indexInline][m_indexCrossline];
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   protected float m_data[][] = null;
   /**
    * Weight per Manhattan distance in cells, with length numInline + numCrossline + 10 as set by
    * allocateGrid or read. smoothCode refills it with 1/(1+r) before each use.
    */
   protected float[] m_distanceWeight;
   /**
    * Returns the live array, not a copy, so writes through it change this grid.
    */
   public float[][] data()
      {
      return m_data;
      }
   /**
    * Optional per-cell mask. Painting and Java2D_RangeColor honour it only when its row count and
    * first-row length match m_data.
    */
   public boolean[][] DataValid;
   
   /**
    * With interpolate false this is the truncating nearest lookup. Otherwise it rotates the offset
    * from the world origin into grid axes using the inherited angle terms, turns each axis into a
    * fractional index, and blends the four surrounding cells bilinearly. GridX and GridY are
    * inherited fields and keep the rotated offset after the call.
    */
   public float getNearestValue(final double x, final double y, final boolean interpolate) throws Exception
      {
      try
         {
         if(!interpolate)
            return getNearestValue(x, y);
         final double dx = x - m_worldCoordAtOriginX;
         final double dy = y - m_worldCoordAtOriginY;
         GridY = m_cosineInlineAngle * dy - m_sineInlineAngle * dx;
         GridX = m_cosineInlineAngle * dx + m_sineInlineAngle * dy;
         int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
         float fx = 0.0f, fy = 0.0f;

         // Compute floor and ceiling indices in X direction.
         double gx = GridX * m_inverseInlineBinSize + (double)(m_inlineAtOrigin - m_minInline) / m_inlineIncrement;
         // gx is a fractional inline index: bins from the origin plus the origin's index offset.
         // With inline at origin 100, minimum 90 and increment 2 the offset is 5, so GridX 25 with
         // bin size 10 gives 7.5; the double cast keeps fractions such as 5.5 when the difference
         // is odd. The branch floors for both signs, since a plain int cast truncates toward zero:
         // gx -0.3 gives x1 -1 and fx 0.7, not x1 0.
         if(gx >= 0.0)
            x1 = (int)gx;
         else
            x1 = -1 - (int)(-gx);
         // fx is taken before clamping. Off the grid, both indices clamp to the same edge row, so
         // the blend collapses to that row's value.
         x2 = x1 + 1;
         fx  = (float)(gx - x1);
         x1 = Math.max(x1, 0);
         x1 = Math.min(x1, m_numInline - 1);
         x2 = Math.max(x2, 0);
         x2 = Math.min(x2, m_numInline - 1);

         // Compute floor and ceiling indices in Y direction.
         double gy = GridY * m_inverseCrosslineBinSize + (double)(m_crosslineAtOrigin - m_minCrossline) / m_crosslineIncrement;
         // Same floor, fraction and clamp for the crossline axis, measured with the crossline bin
         // size and increment.
         if(gy >= 0.0)
            y1 = (int)gy;
         else
            y1 = -1 - (int)(-gy);
         y2 = y1 + 1;
         fy = (float)(gy - y1);
         y1 = Math.max(y1, 0);
         y1 = Math.min(y1, m_numCrossline - 1);
         y2 = Math.max(y2, 0);
         y2 = Math.min(y2, m_numCrossline - 1);

         // Compute weighted average of 4 corners
         final float v11 = (1.0f - fx) * (1.0f - fy) * m_data[x1][y1];
         final float v12 = (1.0f - fx) * (       fy) * m_data[x1][y2];
         final float v21 = (      fx) * (1.0f - fy) * m_data[x2][y1];
         final float v22 = (      fx) * (       fy) * m_data[x2][y2];
         // The four weights sum to 1. With fx and fy both 0.5 each corner contributes a quarter;
         // with both 0, only m_data[x1][y1] counts.
         return v11 + v12 + v21 + v22;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
      
   /**
    * The radius is held to 1..200. Inside smoothCode, temp receives a copy of the grid, so each
    * output averages original neighbours rather than ones already smoothed in this pass. No lock
    * and no per-cell weights are used.
    */
   public void smooth(int rad) throws Exception
      {
      try
         {
         rad = Math.max(rad, 1);
         rad = Math.min(rad, 200);
         final float[][] temp = new float[m_numInline][m_numCrossline];
         smoothCode(null, m_data, null, temp, rad, m_numInline, m_numCrossline);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
       
   /**
    * Applies the same percentage below and above the unweighted mean of m_data. Failures are
    * reported, not thrown.
    */
   public void despike(final double percent)
      {
      try
         {
         despike(m_data, null, percent, percent);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
       
   /**
    * Clamps every value into a band around the weighted mean, from avg - |avg| minPercent/100 to
    * avg + |avg| maxPercent/100. With avg 200 and 10 percent that is 180 to 220. minPercent is capped
    * at 99, so for a positive avg the lower bound stays at 1 percent of avg; maxPercent is capped at
    * 1000. sumWeight
    * starts at 1e-40, so an empty grid gives avg 0 instead of dividing by zero.
    */
   public void despike(final float[][] data, final float[][] weight, double minPercent, double maxPercent)
      {
      try
         {
         double sum = 0;
         double sumWeight = 1e-40;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
                  {
                  double w = 1.0;
                  // When given, weight must be at least as large as the grid in both dimensions
                  // and is indexed the same way as data.
                  if(weight != null)
                     w = weight[x][y];
                  sum += w * data[x][y];
                  sumWeight += w;
                  }
         maxPercent = Math.max(maxPercent,    0);
         maxPercent = Math.min(maxPercent, 1000);
         minPercent = Math.max(minPercent,    0);
         minPercent = Math.min(minPercent,   99);
         final double avg = sum / sumWeight;
         // Math.abs keeps the band ordered for negative means: avg -200 with 10 percent gives -220
         // to -180.
         final float min = (float)(avg - 0.01 * minPercent * Math.abs(avg));
         final float max = (float)(avg + 0.01 * maxPercent * Math.abs(avg));
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               data[x][y] = Math.max(data[x][y], min);
               data[x][y] = Math.min(data[x][y], max);
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   /**
    * Pulls every cell toward the plain mean by dividing its deviation by compression: with mean
    * 50, value 80 and compression 2, the cell becomes 65. A compression of 1 leaves values
    * unchanged, values between 0 and 1 stretch the spread, and 0 turns every deviation into an
    * infinity, or NaN where a cell equals the mean.
    */
   public void rangeCompression(final double compression)
      {
      try
         {
         double sum   = 0.0;
         // Starting at 1e-40 keeps an empty grid at a mean of 0 instead of dividing by zero. The
         // increments count cells, so the result is an unweighted mean.
         double sumWeight    = 1e-40;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               sum += m_data[x][y];
               sumWeight ++;
               }
         final double avg = sum / sumWeight;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               final double diff = m_data[x][y] - avg;
               m_data[x][y] = (float)(avg + diff / compression);
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   /**
    * Mean absolute deviation from the mean, set by the last average() call.
    */
   public float AverageDistance = 0.0f;
  
   /**
    * Returns the unweighted mean and stores the mean absolute deviation in AverageDistance: cells
    * 1 and 3 give 2 and a distance of 1. The deviation pass reuses sumWeight, the cell count, as
    * its divisor. On an exception it returns 0, and AverageDistance keeps its earlier value.
    */
   public float average()
      {
      try
         {
         double sum   = 0.0;
         double sumWeight    = 1e-40;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               sum += m_data[x][y];
               sumWeight ++;
               }
         final float average = (float)(sum / sumWeight);
         sum = 0;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               sum += Math.abs(average - m_data[x][y]);
         AverageDistance = (float)(sum / sumWeight);
         return average;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         return 0;
         }
      }

   /**
    * Fine-grid accumulators for scattered gridding. InterpSum holds the sum of value times weight,
    * InterpWeight the weight, and InterpValid whether any sample reached the cell.
    */
   public float[][] InterpSum, InterpWeight;
   public boolean[][] InterpValid;
   /**
    * Coarse blocks of m_coarseBinCount by m_coarseBinCount fine cells, used to give empty fine
    * cells a background value.
    */
   public float[][] InterpCoarseSum, InterpCoarseValue, InterpCoarseWeight;
   public boolean[][] InterpCoarseValid;
   public int m_coarseBinCount = 10;
   public int m_numCoarseInline, m_numCoarseCrossline;
   
   /**
    * Sets the spray radius, allocates both accumulator levels, then zeroes them. Coarse counts are
    * 1 + fine count / 10, which always covers a partial last block. For example, 25 inline cells
    * give 3 blocks (0-9, 10-19, 20-24), and 30 give 4, the last lying wholly beyond the grid and
    * therefore filled later from its neighbours.
    */
   public void interp_Prep(final int sprayRadius) throws Exception
      {
      try
         {
         interp_SetSprayRadius(sprayRadius);

         InterpSum = new float[m_numInline][m_numCrossline];
         InterpWeight = new float[m_numInline][m_numCrossline];
         InterpValid = new boolean[m_numInline][m_numCrossline];
         m_coarseBinCount = 10;
         m_numCoarseInline    = 1 + m_numInline    / m_coarseBinCount;
         m_numCoarseCrossline = 1 + m_numCrossline / m_coarseBinCount;
         InterpCoarseValue = new float[m_numCoarseInline][m_numCoarseCrossline];
         InterpCoarseSum = new float[m_numCoarseInline][m_numCoarseCrossline];
         InterpCoarseWeight = new float[m_numCoarseInline][m_numCoarseCrossline];
         InterpCoarseValid = new boolean[m_numCoarseInline][m_numCoarseCrossline];
         interp_ZeroArrays();
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * A spray radius of 0 puts each sample only into the cell it falls in.
    */
   public void interp_Prep() throws Exception
      {
      try
         {
         interp_Prep(0);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Drops the accumulators; interp_Prep must run again before any interp_Add or interp_Finish.
    */
   public void interp_Free()
      {
      try
         {
         InterpSum = null;
         InterpWeight = null;
         InterpValid = null;
         InterpCoarseSum = null;
         InterpCoarseWeight = null;
         InterpCoarseValid = null;
         InterpCoarseValue = null;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Weights start at a tiny positive value instead of 0, so a cell whose added weights sum to
    * zero still divides to a finite value.
    */
   public void interp_ZeroArrays() throws Exception
      {
      try
         {
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               InterpValid[x][y] = false;
               InterpSum[x][y] = 0;
               InterpWeight[x][y] = 1e-40f;
               }
         for(int x = 0; x < m_numCoarseInline; x++)
            for(int y = 0; y < m_numCoarseCrossline; y++)
               {
               InterpCoarseValid[x][y] = false;
               InterpCoarseSum[x][y] = 0;
               InterpCoarseWeight[x][y] = 1e-40f;
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
      
   protected int m_sprayRadius = 0;
   
   /**
    * Negative radii become 0.
    */
   public void interp_SetSprayRadius(final int sprayRadius)
      {
      m_sprayRadius = Math.max(sprayRadius, 0);
      }
      
   /**
    * Clamps the centre into the grid first, so samples beyond the edge land on the nearest edge
    * cell. It then adds v times w and w to every cell in the square of side 2 radius + 1 around
    * the centre, clipped to the grid, and marks those cells valid. Radius 2 at index 0 touches
    * indices 0 to 2 only.
    */
   public void interp_AddIndex(int ix, int iy, final int radius, final float v, final float w) throws Exception
      {
      try
         {
         ix = Math.max(0, ix);
         ix = Math.min(ix, m_numInline-1);
         iy = Math.max(0, iy);
         iy = Math.min(iy, m_numCrossline-1);
         final int minX = Math.max(          0, ix - radius);
         final int maxX = Math.min(m_numInline - 1, ix + radius);
         final int minY = Math.max(          0, iy - radius);
         final int maxY = Math.min(m_numCrossline - 1, iy + radius);
         for(ix = minX; ix <= maxX; ix++)
            for(iy = minY; iy <= maxY; iy++)
               {
               InterpSum[ix][iy] += v * w;
               InterpWeight[ix][iy] += w;
               InterpValid[ix][iy] = true;
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Converts world x and y to array indices the same way as the nearest lookup, truncating
    * division included. It sprays with the radius set by interp_Prep or interp_SetSprayRadius.
    */
   public void interp_Add(final double x, final double y, final float v, final float w) throws Exception
      {
      try
         {
         setWorldLocation(x, y);
         final int ix = (Inline   - m_minInline)    / m_inlineIncrement;
         final int iy = (Crossline - m_minCrossline) / m_crosslineIncrement;
         interp_AddIndex(ix, iy, m_sprayRadius, v, w);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Finishes without locking sampled cells, so smoothing also changes them.
    */
   public void interp_Finish(final int smoothRad) throws Exception
      {
      try
         {
         interp_Finish(smoothRad, false);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Turns the accumulators into m_data in stages: coarse block means from sampled cells, gap
    * filling across the coarse grid, fine cells set from their own means or from their clamped
    * block value, then one weighted smoothing pass. It throws when no cell received a sample.
    * Afterwards InterpSum holds the pre-smoothing grid, because smoothCode uses it as scratch, and
    * InterpWeight holds the weights used in that pass.
    */
   public void interp_Finish(final int smoothRad, final boolean applyLock) throws Exception
      {
      try
         {
         float minValidCoarse = Float.MAX_VALUE;
         int numValid = 0;

         final boolean[][] lockedCoarse = new boolean[m_numCoarseInline][m_numCoarseCrossline];
         float validMax = Float.MIN_VALUE;
         float validMin = Float.MAX_VALUE;
         for(int x = 0; x < m_numCoarseInline; x++)
            for(int y = 0; y < m_numCoarseCrossline; y++)
               {
               InterpCoarseValid[x][y] = false;
               InterpCoarseSum[x][y] = 0;
               InterpCoarseWeight[x][y] = 1e-40f;
               int minX = x * m_coarseBinCount;
               int maxX = minX + m_coarseBinCount - 1;
               minX = Math.max(0, minX);
               maxX = Math.min(m_numInline-1, maxX);
               int minY = y * m_coarseBinCount;
               int maxY = minY + m_coarseBinCount - 1;
               minY = Math.max(0, minY);
               maxY = Math.min(m_numCrossline-1, maxY);
               // Each sampled cell adds its mean weighted by its total weight, which equals adding
               // its raw sums. The block value is therefore the block's total value-times-weight
               // over its total weight.
               for(int ix = minX; ix <= maxX; ix++)
                  for(int iy = minY; iy <= maxY; iy++)
                     if(InterpValid[ix][iy])
                        {
                        InterpCoarseValid[x][y] = true;
                        final float w = InterpWeight[ix][iy];
                        final float v = InterpSum[ix][iy] / w;
                        InterpCoarseSum[x][y] += v * w;
                        InterpCoarseWeight[x][y] += w;
                        numValid++;
                        }
               lockedCoarse[x][y] = false;
               if(InterpCoarseValid[x][y])
                  {
                  lockedCoarse[x][y] = true;
                  minValidCoarse = Math.min(minValidCoarse, InterpCoarseWeight[x][y]);
                  InterpCoarseValue[x][y] = InterpCoarseSum[x][y] / InterpCoarseWeight[x][y];
                  }
               }
         // Any sampled fine cell lies in some coarse block, so passing this check guarantees at
         // least one valid block for the fill below to grow from.
         if(numValid < 1)
            throw new Exception("numValid < 1");
               
         for(int r = 0; r < m_distanceWeight.length; r++)
            m_distanceWeight[r] = 1.0f + 1000.0f / (1.0f + r * r);

         // Reuses the coarse weights as flags: 1 for a block with samples, 0 for an empty one.
         // Filled blocks later get 0.1.
         for(int x = 0; x < m_numCoarseInline; x++)
            for(int y = 0; y < m_numCoarseCrossline; y++)
               {
               if(!InterpCoarseValid[x][y])
                  InterpCoarseWeight[x][y] = 0;
               else
                  InterpCoarseWeight[x][y] = 1.0f;
               }
               
         // Fill empty coarse cells from their valid neighbours until all are set.
         boolean done = false;
         // Each round grows the filled region by at least one ring of blocks, so with one valid
         // block the loop ends. It runs one extra round after the last fill, because done is
         // cleared whenever a low-weight block is seen, filled or not.
         while(!done)
            {
            done = true;
               {
               for(int x = 0; x < m_numCoarseInline; x++)
                  for(int y = 0; y < m_numCoarseCrossline; y++)
                     {
                     // InterpCoarseSum now serves only as a mark. 1 means leave alone; 0 means an
                     // empty block with at least one filled or valid neighbour in its 3 by 3
                     // window.
                     InterpCoarseSum[x][y] = 1.0F;
                     if(InterpCoarseWeight[x][y] < 0.05f)
                        {
                        done = false;
                        final int minX = Math.max(x - 1, 0);
                        final int maxX = Math.min(x + 1, m_numCoarseInline - 1);
                        final int minY = Math.max(y - 1, 0);
                        final int maxY = Math.min(y + 1, m_numCoarseCrossline - 1);
                        int count = 0;
                        for(int ix = minX; ix <= maxX; ix++)
                           for(int iy = minY; iy <= maxY; iy++)
                              {
                              final float weight = InterpCoarseWeight[ix][iy];
                              if(weight > 0.05f)
                                 count++;
                              }
                        if(count >= 1)
                           InterpCoarseSum[x][y] = 0.0f;
                        }
                     }
               // A marked block takes the weighted mean of neighbours above 0.05 and gets weight
               // 0.1, so original blocks outweigh filled ones tenfold: neighbours 10 (weight 1)
               // and 20 (weight 0.1) give about 10.9. Blocks filled earlier in this sweep already
               // count for later ones.
               for(int x = 0; x < m_numCoarseInline; x++)
                  for(int y = 0; y < m_numCoarseCrossline; y++)
                     if(InterpCoarseSum[x][y] < 0.05f)
                        {
                        done = false;
                        final int minX = Math.max(x - 1, 0);
                        final int maxX = Math.min(x + 1, m_numCoarseInline - 1);
                        final int minY = Math.max(y - 1, 0);
                        final int maxY = Math.min(y + 1, m_numCoarseCrossline - 1);
                        float sum1   = 0.0f;
                        float sum2   = 0.0f;
                        for(int ix = minX; ix <= maxX; ix++)
                           for(int iy = minY; iy <= maxY; iy++)
                              {
                              final float weight = InterpCoarseWeight[ix][iy];
                              if(weight > 0.05f)
                                 {
                                 sum1 += weight * InterpCoarseValue[ix][iy];
                                 sum2 += weight;
                                 }
                              }
                        if(sum2 > 0.05f)
                           {
                           InterpCoarseValue[x][y] = sum1/sum2;
                           InterpCoarseWeight[x][y] = 0.1f;
                           }
                        }
               }
            } // while !done

         // Smallest accumulated weight among sampled cells; filled cells get half of it for the
         // smoothing pass.
         float minValidWeight = Float.MAX_VALUE;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               if(InterpValid[x][y])
                  minValidWeight = Math.min(minValidWeight, InterpWeight[x][y]);

         final boolean[][] locked = new boolean[m_numInline][m_numCrossline];

         // Sampled cells take their weighted mean, and the range of those means bounds the values
         // copied into unsampled cells.
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               if(InterpValid[x][y])
                  {
                  locked[x][y] = true;
                  m_data[x][y] = InterpSum[x][y]/InterpWeight[x][y];
                  validMax = Math.max(validMax, m_data[x][y]);
                  validMin = Math.min(validMin, m_data[x][y]);
                  }
               
         // An unsampled cell takes its block's value, clamped into the range of sampled means, and
         // a weight of half the smallest sampled weight. With a minimum of 4, it counts 2 against
         // its sampled neighbours.
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               if(!InterpValid[x][y])
                  {
                  final int ix = x / m_coarseBinCount;
                  final int iy = y / m_coarseBinCount;
                  m_data[x][y] = InterpCoarseValue[ix][iy];
                  m_data[x][y] = Math.min(m_data[x][y], validMax);
                  m_data[x][y] = Math.max(m_data[x][y], validMin);
                  InterpWeight[x][y] = 0.5f * minValidWeight;
                  }

         // With applyLock, sampled cells keep their means and only filled cells are smoothed.
         // InterpSum serves as the copy smoothCode reads from.
         if(applyLock)
            smoothCode(locked, m_data, InterpWeight, InterpSum, smoothRad, m_numInline, m_numCrossline);
         else
            smoothCode(null, m_data, InterpWeight, InterpSum, smoothRad, m_numInline, m_numCrossline);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Per-cell regression sums for v against u. Count is the sample count after smearing, SumW the
    * weight sum, and SumU, SumUU, SumUV and SumV the weighted sums of u, u squared, u times v and
    * v. MaxCount is the largest cell count seen.
    */
   public int MaxCount = 0;
   public float[][] Count = null;
   public float[][] SumW  = null;
   public float[][] SumU  = null;
   public float[][] SumUU = null;
   public float[][] SumUV = null;
   public float[][] SumV = null;
   
   /**
    * Results of linearFit_Compute. Alpha is the fitted slope and Beta the intercept per cell;
    * Weight is the cell's weight sum, or 0.01 where the fit was filled from neighbours; Valid
    * marks whether the cell holds a fit.
    */
   public float[][] Weight = null;
   public boolean[][] Valid = null;
   public float[][] Alpha = null;
   public float[][] Beta = null;

   /**
    * Every linearFit_Add sample reaches a 15 by 15 square of cells around its own, 225 cells when
    * away from the edges.
    */
   protected int SmearRadius = 7;
   
   /**
    * Refills the distance table with 1/(1+r), copies value into temp and notes its range, then
    * replaces each unlocked cell with a mean over the square of half-width rad. Each neighbour is
    * weighted by its Manhattan distance entry, times weight when given. Reading only temp keeps
    * results independent of scan order, and outputs are clamped into the input range. With rad 1
    * and no weights, the centre counts 1, the four edge neighbours 0.5 each and the four corners a
    * third each. locked and weight may be null.
    */
   protected void smoothCode(final boolean[][] locked, final float[][] value, final float[][] weight, final float[][] temp, final int rad, final int numInline, final int numCrossline) throws Exception
      {
      try
         {
         for(int r = 0; r < m_distanceWeight.length; r++)
            m_distanceWeight[r] = 1.0f / (1 + r);

         float min = Float.MAX_VALUE;
         float max = Float.MIN_VALUE;

         for(int x = 0; x < numInline; x++)
            for(int y = 0; y < numCrossline; y++)
               {
               temp[x][y] = value[x][y];
               min = Math.min(min, value[x][y]);
               max = Math.max(max, value[x][y]);
               }

         for(int x = 0; x < numInline; x++)
            for(int y = 0; y < numCrossline; y++)
               {
               boolean lock = false;
               if(locked != null)
                  lock = locked[x][y];
               if(!lock)
                  Bins:{
                  final int minX = Math.max(          0, x - rad);
                  final int maxX = Math.min(numInline - 1, x + rad);
                  final int minY = Math.max(             0, y - rad);
                  final int maxY = Math.min(numCrossline - 1, y + rad);
                  float sum = 0;
                  // Starting tiny means a window whose weights are all zero yields 0 rather than
                  // NaN.
                  float sumWeight = 1e-40f;
                  for(int ix = minX; ix <= maxX; ix++)
                     for(int iy = minY; iy <= maxY; iy++)
                        {
                        // Manhattan distance inside the grid is at most numInline + numCrossline -
                        // 2, below the table length set by allocateGrid or read, so the cap only
                        // guards a shorter table.
                        final int r = Math.min(Math.abs(x - ix) + Math.abs(y - iy), m_distanceWeight.length - 1);
                        float w = m_distanceWeight[r];
                        if(weight != null)
                           w *= weight[ix][iy];
                        sum += w * temp[ix][iy];
                        sumWeight += w;
                        }
                  value[x][y] = sum / sumWeight;
                  value[x][y] = Math.min(value[x][y], max);
                  value[x][y] = Math.max(value[x][y], min);
                  }//Bins
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Repeatedly fills cells whose weight is under minValidWeight with the mean of qualifying cells
    * within 6 cells in each direction, each weighted by its own weight over 1 + Manhattan
    * distance. The filled cell's weight is raised to 1.01 times the threshold, so for a positive
    * threshold it qualifies at once for later cells in the same sweep. A sweep that sees no
    * low-weight cell ends the loop.
    */
   protected void deadZoneCode(final float[][] value, final float[][] weight, final float minValidWeight, final int numInline, final int numCrossline) throws Exception
      {
      try
         {
         boolean bad = true;
         while(bad)
            {
            bad = false;
            for(int x = 0; x < numInline; x++)
               {
               for(int y = 0; y < numCrossline; y++)
                  if(weight[x][y] < minValidWeight)
                     {
                     bad = true;
                     final int minX = Math.max(0, x - 6);
                     final int maxX = Math.min(numInline - 1, x + 6);
                     final int minY = Math.max(0, y - 6);
                     final int maxY = Math.min(numCrossline - 1, y + 6);
                     int num = 0;
                     float sumWeight = 0.0f;
                     float sumValue = 0.0f;
                     for(int ix = minX; ix <= maxX; ix++)
                        for(int iy = minY; iy <= maxY; iy++)
                           if(weight[ix][iy] >= minValidWeight)
                              {
                              num ++;
                              final double dist = Math.abs(ix - x) + Math.abs(iy - y);
                              final double w = weight[ix][iy] / (1.0 + dist);
                              sumWeight += (float)w;
                              sumValue += (float)w * value[ix][iy];
                              }
                     if(num > 0)
                        {
                        weight[x][y] = 1.01f * minValidWeight;
                        value[x][y] = sumValue / sumWeight;
                        }
                     }
               }
            } // while bad
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

      
   /**
    * Drops the regression arrays; linearFit_Prep must run before the next accumulation.
    */
   public void linearFit_Free()
      {
      try
         {
         Count = null;
         SumW  = null;
         SumU  = null;
         SumUU = null;
         SumUV = null;
         SumV = null;
         Weight = null;
         Alpha = null;
         Beta = null;
         Valid = null;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Sums start at 1e-40 rather than 0. Count's start is small enough that the int cast in
    * linearFit_Compute still reads the true sample count.
    */
   public void linearFit_ZeroArrays() throws Exception
      {
      try
         {
         MaxCount = 0;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               Valid[x][y]= false;
               Alpha[x][y] = 0.0f;
               Beta[x][y] = 0.0f;
               Count[x][y] = 1e-40f;
               SumW [x][y] = 1e-40f;
               SumU [x][y] = 1e-40f;
               SumUU[x][y] = 1e-40f;
               SumUV[x][y] = 1e-40f;
               Weight[x][y] = 1e-40f;
               SumV [x][y] = 1e-40f;
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Allocates all regression arrays to the grid size, then zeroes them, which also resets
    * MaxCount.
    */
   public void linearFit_Prep() throws Exception
      {
      try
         {
         MaxCount = 0;
         Count = new float[m_numInline][m_numCrossline];
         SumW  = new float[m_numInline][m_numCrossline];
         SumU  = new float[m_numInline][m_numCrossline];
         SumUU = new float[m_numInline][m_numCrossline];
         SumUV = new float[m_numInline][m_numCrossline];
         SumV  = new float[m_numInline][m_numCrossline];
         Weight = new float[m_numInline][m_numCrossline];
         Alpha = new float[m_numInline][m_numCrossline];
         Beta = new float[m_numInline][m_numCrossline];
         Valid = new boolean[m_numInline][m_numCrossline];
         linearFit_ZeroArrays();
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Clamps the centre into the grid, then adds one count and the weighted sums of the sample to
    * every cell within radius, clipped to the grid. Each sample therefore counts once in every
    * cell it reaches.
    */
   public void linearFit_AddIndex(int ix, int iy, final int radius, final float u, final float v, final float w) throws Exception
      {
      try
         {
         ix = Math.max(0, ix);
         ix = Math.min(ix, m_numInline - 1);
         iy = Math.max(0, iy);
         iy = Math.min(iy, m_numCrossline - 1);
         final int minX = Math.max(          0, ix - radius);
         final int maxX = Math.min(m_numInline - 1, ix + radius);
         final int minY = Math.max(          0, iy - radius);
         final int maxY = Math.min(m_numCrossline - 1, iy + radius);
         for(ix = minX; ix <= maxX; ix++)
            for(iy = minY; iy <= maxY; iy++)
               {
               Count[ix][iy] += 1.0f;
               MaxCount = Math.max(MaxCount, (int)Count[ix][iy]);
               SumW [ix][iy] += w;
               SumU [ix][iy] += w * u;
               SumUU[ix][iy] += w * u * u;
               SumUV[ix][iy] += w * u * v;
               SumV [ix][iy] += w * v;
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Converts world coordinates to array indices by truncating division, as interp_Add does, but
    * spreads over SmearRadius rather than the spray radius.
    */
   public void linearFit_Add(final double x, final double y, final float u, final float v, final float w) throws Exception
      {
      try
         {
         setWorldLocation(x, y);
         final int ix = (Inline   - m_minInline)    / m_inlineIncrement;
         final int iy = (Crossline - m_minCrossline) / m_crosslineIncrement;
         linearFit_AddIndex(ix, iy, SmearRadius, u, v, w);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Cells with at least 6 counted samples solve the weighted least-squares line v = Alpha u +
    * Beta from their sums. Cells without a fit are then filled from nearby fits, both grids are
    * optionally despiked around their weighted means, and each is finally averaged over a 7 by 7
    * window. It throws when no cell could be fitted.
    */
   public void linearFit_Compute(final double despikePercentLimit, final boolean applyDespiking) throws Exception
      {
      try
         {
         int numValid = 0;

         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               Valid[x][y] = false;
               Weight[x][y] = 0.0f;
               final int N = (int)Count[x][y];
               if(N >= 6)
                  {
                  final double sumW  = SumW [x][y];
                  final double sumU  = SumU [x][y];
                  final double sumUU = SumUU[x][y];
                  final double sumUV = SumUV[x][y];
                  final double sumV  = SumV [x][y];

                  Weight[x][y] = (float)sumW;
                  // This is the normal-equation determinant. It is near zero when the u values in
                  // a cell barely vary, and such cells stay without a fit. For samples (0,1) and
                  // (1,3) with weight 1, the sums are W 2, U 1, UU 1, UV 3 and V 4, giving denom
                  // 1, slope 2 and intercept 1.
                  final double denom = sumW * sumUU - sumU * sumU;
                  if(Math.abs(denom) > 0.00001)
                     {
                     final double b = (sumV * sumUU - sumU * sumUV) / denom;
                     final double a = (sumW * sumUV - sumU * sumV)  / denom;
                     Alpha[x][y] = (float)a;
                     Beta[x][y] = (float)b;
                     Valid[x][y] = true;
                     numValid++;
                     }
                  }
               }
         // numValid counts cells with at least 6 samples and a solved fit.
         if(numValid < 1)
            throw new Exception("numValid < 1");

         // Each unfitted cell averages fits within 6 cells, weighted by cell weight over 1 +
         // Manhattan distance, and gets weight 0.01 so it counts little later. It becomes valid at
         // once, so later cells in the same sweep can use it. Sweeps repeat until one finds no
         // unfitted cell.
         boolean bad = true;
         while(bad)
            {
            bad = false;
            for(int x = 0; x < m_numInline; x++)
               for(int y = 0; y < m_numCrossline; y++)
                  if(!Valid[x][y])
                     {
                     bad = true;
                     final int minX = Math.max(0, x - 6);
                     final int maxX = Math.min(m_numInline - 1, x + 6);
                     final int minY = Math.max(0, y - 6);
                     final int maxY = Math.min(m_numCrossline - 1, y + 6);
                     int num = 0;
                     float sumWeight = 1e-40f;
                     float sumAlpha = 0.0f;
                     float sumBeta = 0.0f;
                     for(int ix = minX; ix <= maxX; ix++)
                        for(int iy = minY; iy <= maxY; iy++)
                           if(Valid[ix][iy])
                              {
                              num ++;
                              final double dist = Math.abs(ix - x) + Math.abs(iy - y);
                              final double w = Weight[ix][iy] / (1.0 + dist);
                              sumWeight += (float)w;
                              sumAlpha += (float)w * Alpha[ix][iy];
                              sumBeta  += (float)w * Beta [ix][iy];
                              }
                     if(num > 0)
                        {
                        Valid[x][y] = true;
                        Weight[x][y] = 0.01f;
                        Alpha[x][y] = sumAlpha / sumWeight;
                        Beta[x][y] = sumBeta / sumWeight;
                        }
                     }
            } // while bad

         // Passing Weight means filled cells, at 0.01, barely move the mean each grid is clamped
         // around.
         if(applyDespiking)
            {
            despike(Alpha, Weight, despikePercentLimit, despikePercentLimit);
            despike(Beta, Weight, despikePercentLimit, despikePercentLimit);
            }
         
         // Smooths with 1/(1+distance) weights over a 7 by 7 window, ignoring cell weights.
         // Results go to SumU and SumV first so every cell averages unsmoothed neighbours. This
         // overwrites those accumulators, so linearFit_ZeroArrays or linearFit_Prep must run
         // before accumulating again.
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               final int rad = 3;
               final int minX = Math.max(0, x - rad);
               final int maxX = Math.min(m_numInline - 1, x + rad);
               final int minY = Math.max(0, y - rad);
               final int maxY = Math.min(m_numCrossline - 1, y + rad);
               int num = 0;
               float sumWeight = 1e-40f;
               float sumAlpha = 0.0f;
               float sumBeta = 0.0f;
               for(int ix = minX; ix <= maxX; ix++)
                  for(int iy = minY; iy <= maxY; iy++)
                     {
                     num ++;
                     final double dist = Math.abs(ix - x) + Math.abs(iy - y);
                     final double w = 1.0 / (1.0 + dist);
                     sumWeight += (float)w;
                     sumAlpha += (float)w * Alpha[ix][iy];
                     sumBeta  += (float)w * Beta [ix][iy];
                     }
               SumU[x][y] = sumAlpha / sumWeight;
               SumV[x][y] = sumBeta / sumWeight;
               }
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               Alpha[x][y] = SumU[x][y];
               Beta[x][y] = SumV[x][y];
               }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   public int numInline()
      {
      return m_numInline;
      }
   public int numCrossline()
      {
      return m_numCrossline;
      }
   /**
    * Converts an array index to a line number: with minimum 100 and increment 2, index 3 is inline
    * 106.
    */
   public int getInlineFromIndex(final int index)
      {
      return m_minInline + index * m_inlineIncrement;
      }
   public int getCrosslineFromIndex(final int index)
      {
      return m_minCrossline + index * m_crosslineIncrement;
      }
   /**
    * World position of a cell centre from its indices. Indices outside the grid are accepted;
    * Java2D_RangeWorld passes -1 and the counts.
    */
   public double getWorldX_Indices(final int indexInline, final int indexCrossline)
      {
      final double inlineNumber = getInlineFromIndex(indexInline);
      final double crosslineNumber = getCrosslineFromIndex(indexCrossline);
      return getWorldX(inlineNumber, crosslineNumber);
      }
   public double getWorldY_Indices(final int indexInline, final int indexCrossline)
      {
      final double inlineNumber = getInlineFromIndex(indexInline);
      final double crosslineNumber = getCrosslineFromIndex(indexCrossline);
      return getWorldY(inlineNumber, crosslineNumber);
      }

   /**
    * Prints the covered area from counts times bin sizes. When the project uses feet, square feet
    * are divided by 5280 squared to give square miles. Otherwise the result is labelled square km
    * after dividing by a million, so 100 by 100 bins of 25 give 6.25.
    */
   public void dumpInfo()
      {
      try
         {
         final double inlineDist = m_numInline * m_inlineBinSize;
         final double crosslineDist = m_numCrossline * m_crosslineBinSize;
         final double area = inlineDist * crosslineDist;
         String s;
         final RefractionStaticsProject p = RefractionStaticsProject.singleton();
         if(p.units_feet())
            s = Double.toString(area / (5280.0 * 5280.0)) + " square miles";
         else
            s = Double.toString(area / (1000.0 * 1000.0)) + " square km";
         System.out.println("Grid3D dumpInfo   " + s);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
   /**
    * Reads the layout save writes: magic and version ints, the four origin and increment ints,
    * five doubles, and six bound and count ints (88 header bytes), then numInline times
    * numCrossline floats with the inline index outermost. Counts come from the file, not from the
    * bounds. Any failure is reported and swallowed, leaving fields partly set.
    */
   @Override
   public void read(final String fileName)
      {
      try
         {
         final RandomAccessFile file = new RandomAccessFile(fileName, "rw");
         final int magic = file.readInt();
         if(1000923 != magic)
            throw new Exception("1000923 != magic");
         final int version = file.readInt();
         if(version != 1000)
            throw new Exception("bad version");
         m_inlineAtOrigin = file.readInt();
         m_crosslineAtOrigin = file.readInt();
         m_inlineIncrement = file.readInt();
         m_crosslineIncrement = file.readInt();
         m_worldCoordAtOriginX = file.readDouble();
         m_worldCoordAtOriginY = file.readDouble();
         m_inlineBinSize = file.readDouble();
         m_crosslineBinSize = file.readDouble();
         m_inlineAngle = file.readDouble();
         m_maxInline = file.readInt();
         m_minInline = file.readInt();
         m_numInline = file.readInt();
         m_maxCrossline = file.readInt();
         m_minCrossline = file.readInt();
         m_numCrossline = file.readInt();
         // The size checks run before allocation so a header cannot request more cells than the
         // file holds at four bytes each; a 100 by 200 grid needs 80000 bytes after the header.
         // The last check keeps the distance-table length inside int range.
         final long remainingBytes = file.length() - file.getFilePointer();
         if(m_numInline < 0 || m_numCrossline < 0)
            throw new Exception("bad grid size");
         if((long)m_numInline * m_numCrossline > remainingBytes / 4)
            throw new Exception("bad grid size");
         if((long)m_numCrossline + m_numInline + 10 > Integer.MAX_VALUE)
            throw new Exception("bad grid size");
         m_data = new float[m_numInline][m_numCrossline];
         m_distanceWeight = new float[m_numCrossline + m_numInline + 10];
         final int numBytes = 4 * m_numInline * m_numCrossline;
         final ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
         buff.rewind();
         file.read(buff.array(), 0, numBytes);
         buff.rewind();
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               m_data[x][y] = buff.getFloat();
         // All geometry fields are set by now, so derived values are recomputed from the file's
         // values.
         computeInternals(false);
         file.close();
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   @Override
   public void save(final String fileName)
      {
      try
         {
         save(fileName, m_data);
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Writes the same header from the current fields, followed by array in the inline-outer order
    * that read expects; array must be at least numInline by numCrossline. Errors are reported, not
    * thrown.
    */
   public void save(final String fileName, final float[][] array)
      {
      try
         {
         final RandomAccessFile file = new RandomAccessFile(fileName, "rw");
         final int magic = 1000923;
         final int version = 1000;
         file.writeInt(magic);
         file.writeInt(version);
         if(version == 1000)
            {
            file.writeInt(m_inlineAtOrigin);
            file.writeInt(m_crosslineAtOrigin);
            file.writeInt(m_inlineIncrement);
            file.writeInt(m_crosslineIncrement);
            file.writeDouble(m_worldCoordAtOriginX);
            file.writeDouble(m_worldCoordAtOriginY);
            file.writeDouble(m_inlineBinSize);
            file.writeDouble(m_crosslineBinSize);
            file.writeDouble(m_inlineAngle);
            file.writeInt(m_maxInline);
            file.writeInt(m_minInline);
            file.writeInt(m_numInline);
            file.writeInt(m_maxCrossline);
            file.writeInt(m_minCrossline);
            file.writeInt(m_numCrossline);
            final int numBytes = 4 * m_numInline * m_numCrossline;
            final ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
            buff.rewind();
            for(int x = 0; x < m_numInline; x++)
               for(int y = 0; y < m_numCrossline; y++)
                  buff.putFloat(array[x][y]);
            buff.rewind();
            file.write(buff.array(), 0, numBytes);
            }
         file.close();
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Derives counts as max - min + 1, so bounds 100 to 109 give 10 rows, then allocates a zeroed
    * m_data and a distance table of both counts plus 10. Throws when a maximum is below its
    * minimum; equal bounds give one row.
    */
   public void allocateGrid() throws Exception
      {
      try
         {
         if(m_maxCrossline < m_minCrossline)
            throw new Exception("CrosslineMax < CrosslineMin");
         if(m_maxInline < m_minInline)
            throw new Exception("InlineMax < InlineMin");
         m_numCrossline = 1 + (m_maxCrossline - m_minCrossline);
         m_numInline = 1 + (m_maxInline - m_minInline);
         m_data = new float[m_numInline][m_numCrossline];
         final int maxLen = 10 + m_numInline + m_numCrossline;
         m_distanceWeight = new float[maxLen];
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }

   /**
    * Cleared at the end of each successful paint and reported through Java2D_ImageContentsDirty.
    */
   public boolean ImageDirty = true;

   @Override
   public boolean Java2D_ImageContentsDirty(final int supplementalData)
      {
      return ImageDirty;
      }

   /**
    * Only paint level 0 exists, matching the check in Java2D_Paint.
    */
   @Override
   public int Java2D_MaximumPaintLevel(final int supplementalData)
      {
      return 0;
      }

   /**
    * Draws each cell as a filled quadrilateral in its data colour, then optional grid lines. The
    * corner sits half an increment before the first line numbers, so the first quadrilateral
    * starts half a cell before the first cell centre. Inline steps follow (cos, sin) times the
    * inline bin size and crossline steps (-sin, cos) times the crossline bin size, so with angle 0
    * and bins of 25 they are (25, 0) and (0, 25). World points map to pixels through the
    * transform's scale and shift, truncated to int.
    */
   @Override
   public void Java2D_Paint(final Java2D_PaintParameter paintParameter, final int supplementalData)
      {
      try
         {
         if(m_numCrossline < 1 || m_numInline < 1)
            return;
         if(paintParameter.PaintLevel != 0)
            return;
         if(m_data == null)
            return;

         final double cornerInline = m_minInline - 0.5 * m_inlineIncrement;
         final double cornerCrossline = m_minCrossline - 0.5 * m_crosslineIncrement;
         final double cornerX = getWorldX(cornerInline, cornerCrossline);
         final double cornerY = getWorldY(cornerInline, cornerCrossline);

         final double inlineDeltaX = m_cosineInlineAngle * m_inlineBinSize;
         final double inlineDeltaY = m_sineInlineAngle * m_inlineBinSize;
         final double crosslineDeltaX = -m_sineInlineAngle * m_crosslineBinSize;
         final double crosslineDeltaY = +m_cosineInlineAngle * m_crosslineBinSize;

         final Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
         final Java2D_Transform transform = paintParameter.Transform;
         final Graphics2D g2d = paintParameter.G2D;

         final double scaleX = transform.scaleX();
         final double shiftX = transform.shiftX();
         final double scaleY = transform.scaleY();
         final double shiftY = transform.shiftY();
         
         boolean vok = false;
         // The mask is used only when its row count and first-row length match m_data.
         if(DataValid != null)
            {
            vok = DataValid.length == m_data.length;
            vok = vok && DataValid[0].length == m_data[0].length;
            }
            
         final int[] px = new int[4];
         final int[] py = new int[4];
         if(DrawColor)
            for(int ix = 0; ix < m_numInline; ix++)
               for(int iy = 0; iy < m_numCrossline; iy++)
                  {
                  boolean ok = true;
                  if(vok)
                     ok = DataValid[ix][iy];
                  // Cells masked out, or whose value the colour wrapper rejects, are left
                  // unpainted.
                  if(ok)
                     if(colorWrapper.valueOK(m_data[ix][iy]))
                        {
                        g2d.setColor(colorWrapper.colorUsingValue(m_data[ix][iy]));
                        final double x1 = cornerX + ix * inlineDeltaX + iy * crosslineDeltaX;
                        final double y1 = cornerY + ix * inlineDeltaY + iy * crosslineDeltaY;
                        px[0] = (int)(scaleX * x1 + shiftX);
                        py[0] = (int)(scaleY * y1 + shiftY);
                        px[1] = (int)(scaleX * (x1 + inlineDeltaX) + shiftX);
                        py[1] = (int)(scaleY * (y1 + inlineDeltaY) + shiftY);
                        px[2] = (int)(scaleX * (x1 + inlineDeltaX + crosslineDeltaX) + shiftX);
                        py[2] = (int)(scaleY * (y1 + inlineDeltaY + crosslineDeltaY) + shiftY);
                        px[3] = (int)(scaleX * (x1 + crosslineDeltaX) + shiftX);
                        py[3] = (int)(scaleY * (y1 + crosslineDeltaY) + shiftY);
                        g2d.fillPolygon(px, py, 4);
                        }
                  }

         // numInline + 1 lines run along the crossline direction and numCrossline + 1 along the
         // inline direction, tracing every cell boundary.
         if(DrawLines)
            {
            g2d.setColor(LineColor);
            for(int ix = 0; ix <= m_numInline; ix++)
               {
               final double x1 = cornerX + ix * inlineDeltaX;
               final double y1 = cornerY + ix * inlineDeltaY;
               final double x2 = x1 + (m_numCrossline) * crosslineDeltaX;
               final double y2 = y1 + (m_numCrossline) * crosslineDeltaY;
               final int ix1 = (int)(scaleX * x1 + shiftX);
               final int iy1 = (int)(scaleY * y1 + shiftY);
               final int ix2 = (int)(scaleX * x2 + shiftX);
               final int iy2 = (int)(scaleY * y2 + shiftY);
               g2d.drawLine(ix1, iy1, ix2, iy2);
               }
            
            for(int iy = 0; iy <= m_numCrossline; iy++)
               {
               final double x1 = cornerX + iy * crosslineDeltaX;
               final double y1 = cornerY + iy * crosslineDeltaY;
               final double x2 = x1 + (m_numInline) * inlineDeltaX;
               final double y2 = y1 + (m_numInline) * inlineDeltaY;
               final int ix1 = (int)(scaleX * x1 + shiftX);
               final int iy1 = (int)(scaleY * y1 + shiftY);
               final int ix2 = (int)(scaleX * x2 + shiftX);
               final int iy2 = (int)(scaleY * y2 + shiftY);
               g2d.drawLine(ix1, iy1, ix2, iy2);
               }
            }
            
         // Reached only when painting finishes without an exception; the early returns above also
         // leave the flag unchanged.
         ImageDirty = false;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   public boolean DrawColor = true;
   public boolean DrawLines = false;
   public Color LineColor = Color.lightGray;
   @Override
   public void Java2D_PaintDatum(final Java2D_PaintParameter paintParameter){}

   /**
    * Expands the ranges by the world positions of the cell centres one index beyond each corner of
    * the grid, using indices -1 and the counts. Empty or unallocated grids add nothing.
    */
   @Override
   public void Java2D_RangeWorld(final Range_Double rangeX, final Range_Double rangeY, final int supplementalData)
      {
      try
         {
         if(m_numCrossline < 1 || m_numInline < 1)
            return;
         if(m_data == null)
            return;

         rangeX.expandRange(getWorldX_Indices(-1, -1));
         rangeY.expandRange(getWorldY_Indices(-1, -1));
         rangeX.expandRange(getWorldX_Indices(-1, m_numCrossline));
         rangeY.expandRange(getWorldY_Indices(-1, m_numCrossline));
         rangeX.expandRange(getWorldX_Indices(m_numInline, -1));
         rangeY.expandRange(getWorldY_Indices(m_numInline, -1));
         rangeX.expandRange(getWorldX_Indices(m_numInline, m_numCrossline));
         rangeY.expandRange(getWorldY_Indices(m_numInline, m_numCrossline));
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   /**
    * Cached value range shared by getRange and Java2D_RangeColor. getRange fills it from every
    * cell, while Java2D_RangeColor honours DataValid, so the cached pair comes from whichever ran
    * last.
    */
   public boolean ArrayDirty = true;
   public float ArrayMin, ArrayMax;
   /**
    * Reuses the cached pair when clean; otherwise it rescans the cells allowed by DataValid and
    * caches the new pair. If no cell qualifies, min stays above max, the flag stays dirty and
    * rangeC is left untouched.
    */
   @Override
   public void Java2D_RangeColor(final Range_Double rangeC, final int supplementalData)
      {
      try
         {
         if(!ArrayDirty && ArrayMin <= ArrayMax)
            {
            rangeC.expandRange(ArrayMin);
            rangeC.expandRange(ArrayMax);
            return;
            }
            
         ArrayDirty = true;
         if(m_data == null)
            return;

         boolean vok = false;
         if(DataValid != null)
            {
            vok = DataValid.length == m_data.length;
            vok = vok && DataValid[0].length == m_data[0].length;
            }
            
         ArrayMin = 1e20f;
         ArrayMax = -1e20f;
         for(int x = 0; x < m_numInline; x++)
            for(int y = 0; y < m_numCrossline; y++)
               {
               boolean ok = true;
               if(vok)
                  ok = DataValid[x][y];
               if(ok)
                  {
                  ArrayMin = Math.min(ArrayMin, m_data[x][y]);
                  ArrayMax = Math.max(ArrayMax, m_data[x][y]);
                  }
               }
         if(ArrayMin <= ArrayMax)
            {
            ArrayDirty = false;
            rangeC.expandRange(ArrayMin);
            rangeC.expandRange(ArrayMax);
            }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   public int getSmearRadius()
      {
      return SmearRadius;
      }

   /**
    * Adds precomputed per-bin sums into the regression arrays. Each key is decoded into array
    * indices by Grid3D_InterpolationElement, and bins outside the grid are skipped. No smearing is
    * applied, and linearFit_Prep must have allocated the arrays first.
    */
   public void mergeLinearFit(final Map<Long, Grid3D_InterpolationElement> elementMap) throws Exception
      {
      try
         {
         final Set<Long> keys = elementMap.keySet();
         for(final Long key : keys)
            {
            final Grid3D_InterpolationElement element = elementMap.get(key);
            final int x = Grid3D_InterpolationElement.getBinX(key);
            final int y = Grid3D_InterpolationElement.getBinY(key);
            if(x >= 0 && x < m_numInline)
               if(y >= 0 && y < m_numCrossline)
                  {
                  Valid[x][y] = true;
                  Count[x][y] += element.Count;
                  SumW [x][y] += element.SumW;
                  SumU [x][y] += element.SumU;
                  SumUU[x][y] += element.SumUU;
                  SumUV[x][y] += element.SumUV;
                  SumV [x][y] += element.SumV;
                  MaxCount = Math.max(MaxCount, (int)Count[x][y]);
                  }
            }
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
      
   /**
    * Frees every array, m_data included, but keeps the counts. Loops over the counts then fail
    * until allocateGrid or read runs again, while painting and the world range return early on the
    * null m_data.
    */
   public void deallocate()
      {
      try
         {
         m_data = null;
         m_distanceWeight = null;
         InterpSum = null;
         InterpWeight = null;
         InterpValid = null;
         InterpCoarseSum = null;
         InterpCoarseValue = null;
         InterpCoarseWeight = null;
         InterpCoarseValid = null;
         Count = null;
         SumW  = null;
         SumU  = null;
         SumUU = null;
         SumUV = null;
         SumV = null;
         Weight = null;
         Valid = null;
         Alpha = null;
         Beta = null;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }
      
   /**
    * Returns the inline number, not an array index, for a world point. It also leaves Inline and
    * Crossline set for other callers.
    */
   public int getInline(final double x, final double y) throws Exception
      {
      try
         {
         setWorldLocation(x, y);
         return Inline;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   /**
    * Crossline counterpart of getInline, with the same side effect on the inherited fields.
    */
   public int getCrossline(final double x, final double y) throws Exception
      {
      try
         {
         setWorldLocation(x, y);
         return Crossline;
         }
      catch(final Exception ex)
         {
         ExceptionMonitor.add(ex);
         throw ex;
         }
      }
   }
