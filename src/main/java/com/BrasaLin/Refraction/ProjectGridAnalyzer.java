/*
 * Bins scattered point values, taken from the project's shot and receiver tables or from another
 * Grid3D, onto a fine regular grid and fills empty fine cells from a grid ten times coarser. It
 * can also smooth the result, cut and rebuild it with the project polygon, and sample it back into
 * a table column or another grid. The grid geometry lives in m_grid, and every work array is a
 * named float[][] kept in one of two maps, one sized for fine cells and one for coarse cells. The
 * fine "Sum" array holds the result that every output reads. reCreateArrays sets the sizes, a
 * prepareForInterpolation overload must fill Sum before it is read, and each array access first
 * runs qc to check that the two sizes still match.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.util.HashMap;

public class ProjectGridAnalyzer
{
    /**
     * Keys for the named work arrays. The same name can exist once in the fine map and once in the
     * coarse map, so "Sum" names two different arrays.
     */
    public static enum GridName
    {
          Sum
        , Count
        , Temp
    }

    /**
     * Fine-grid geometry that turns world coordinates into cell indices through setWorldLocation
     * and cell indices into world coordinates. It is rebuilt by reCreateArrays.
     */
    protected Grid3D                  m_grid;
    /**
     * Cell size in world units after reCreateArrays applies its floor. smooth uses it to turn a
     * world radius into a cell radius.
     */
    protected double                  m_gridSize;

    /**
     * Fine-resolution arrays, created on first request by getSmallArray and sized
     * m_numInline_Small by m_numCrossline_Small.
     */
    protected HashMap<String, float[][]> m_smallHash  = new HashMap<String, float[][]>();
    /**
     * Coarse-resolution arrays, created on first request by getCoarseArray and sized
     * m_numInline_Coarse by m_numCrossline_Coarse.
     */
    protected HashMap<String, float[][]> m_coarseHash = new HashMap<String, float[][]>();
    /**
     * Number of fine cells per coarse cell along each axis. Fine index i maps to coarse index i /
     * m_decimation, so fine cells 0 to 9 all fall in coarse cell 0.
     */
    protected int                     m_decimation = 10;
    /**
     * Fine sizes are rounded up to a multiple of m_decimation, so they can be larger than m_grid's
     * own counts.
     */
    protected int                     m_numCrossline_Small;
    protected int                     m_numInline_Small;
    protected int                     m_numCrossline_Coarse;
    protected int                     m_numInline_Coarse;
    /**
     * Distance weight table indexed by the absolute cell offsets, holding 1 / (1 + dx² + dy²).
     */
    protected float[][]               m_weight;
    /**
     * Side length of m_weight. Callers keep their offsets below it: smooth caps its radius at 20
     * and the fill steps use 5.
     */
    protected int                     m_weightRadius;
    /**
     * Number of input samples that landed inside the fine grid during the last preparation. Zero
     * makes the preparation return false.
     */
    protected int                     m_pointCount = 0;

    protected static ProjectGridAnalyzer  m_singleton = null;


    /**
     * Sizes the arrays for the requested cell size and then builds the distance weight table. For
     * example, [0][0] = 1, [1][0] = 0.5 and [3][4] = 1/26. Any failure is recorded with
     * ExceptionMonitor and not rethrown, so the fields set after the failing step keep their
     * defaults.
     */
    public ProjectGridAnalyzer(double gridSize)
    {
        try
        {
            reCreateArrays(gridSize);

            m_weightRadius = 100;
            m_weight = new float[m_weightRadius][m_weightRadius];
            for (int x=0; x<m_weightRadius; x++)
            {
                for (int y=0; y<m_weightRadius; y++)
                {
                    float t      = 1.0f + (x*x + y*y);
                    m_weight[x][y] = 1.0f / t;
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Creates the shared instance on the first call. The cell size of -9999 always falls below the
     * floor in reCreateArrays, so the instance uses 82.5 feet or 25 metres depending on the
     * project units.
     */
    public static ProjectGridAnalyzer singleton()
    {
        try
        {
            if (m_singleton == null)
            {
                m_singleton  = new ProjectGridAnalyzer(-9999.0);
            }

            return m_singleton;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }


    /**
     * Checks that each fine size is exactly m_decimation times the matching coarse size. This
     * guarantees that ix / m_decimation is always a valid coarse index. The failure is recorded
     * and then rethrown, so every array getter and every public method stops before indexing out
     * of range.
     */
    public void qc() throws Exception
    {
        try
        {
            if (m_numCrossline_Small != (m_decimation * m_numCrossline_Coarse))
            {
                throw new Exception("m_numCrossline_Small != (m_decimation * this.m_numCrossline_Coarse)");
            }

            if (m_numInline_Small != (m_decimation * m_numInline_Coarse))
            {
                throw new Exception("m_numInline_Small != (m_decimation * this.m_numInline_Coarse)");
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Builds the fine Sum from the project tables without weights and returns a copy of m_grid
     * holding those values. If no sample lands inside the grid, the preparation returns false and
     * the copy holds the zeros it had already written. Returns null when any step throws.
     */
    public Grid3D createGrid(String colName, float minValidValue)
    {
        try
        {
            // do the prep ...
            qc();
            // This overload reads the project's receiver and shot tables, skips killed rows and
            // rows below minValidValue, and uses no weight column.
            prepareForInterpolation(colName, minValidValue, false, "");

            // Only the first m_grid.numInline() by numCrossline() cells are copied. These are
            // never more than the rounded-up fine sizes, so value is never overrun.
            Grid3D              grid  = new Grid3D(m_grid);
            float[][] data  = grid.data();
            float[][] value = getSmallArray(GridName.Sum.name());
            for (int ix=0; ix<grid.numInline(); ix++)
            {
                for (int iy=0; iy<grid.numCrossline(); iy++)
                {
                    data[ix][iy] = value[ix][iy];
                }
            }

            return grid;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }


    /**
     * Writes each row's value into the named column by taking the fine cell under the row's
     * Easting and Northing. Rows outside the grid are clamped to the nearest edge cell, so they
     * get the edge value. PolygonUsage Inside writes only to rows inside the polygon, Outside
     * writes only to rows outside it, and NotUsed writes to every row.
     */
    public void fromGridToTable(String columnName, Table_Abstract table, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            qc();
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            Java2D_Polygon                poly = p.polygon();
            // The polygon only has to be valid when it will actually be tested.
            if (polyUsage != PolygonUsage.NotUsed && !poly.valid())
            {
                throw new Exception("Polygon not valid");
            }

            float[][] value   = getSmallArray(GridName.Sum.name());
            int       indexX  = table.column_indexOfColumn("Easting");
            int       indexY  = table.column_indexOfColumn("Northing");
            int       indexV  = table.column_indexOfColumn(columnName);
            for (int n=0; n<table.row_count(); n++)
            {
                double x    = table.getDouble(n, indexX);
                double y    = table.getDouble(n, indexY);
                boolean           mod  = true;
                if (polyUsage == PolygonUsage.Inside) { mod =  poly.contains(x, y); }
                if (polyUsage == PolygonUsage.Outside){ mod = !poly.contains(x, y); }
                if (mod)
                {
                        m_grid.setWorldLocation(x, y);
                        int ix  = m_grid.InlineGridIndex;
                        int iy  = m_grid.CrosslineGridIndex;
                        ix      = Math.max(ix, 0);
                        ix      = Math.min(ix, m_numInline_Small - 1);
                        iy      = Math.max(iy, 0);
                        iy      = Math.min(iy, m_numCrossline_Small -1);
                        float v = value[ix][iy];
                        table.putDouble(n, indexV, v);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Replaces each fine Sum cell chosen by the polygon rule with an inverse-distance weighted
     * mean over a square window. Cells that are not chosen keep their values. The new values go
     * into Temp and are copied back only at the end, so each mean reads only unsmoothed
     * neighbours. Always returns true when no exception is thrown.
     */
    public boolean smooth(PolygonUsage polyUsage, double radius) throws Exception
    {
        try
        {
            qc();
            long              start = System.currentTimeMillis();
            RefractionStaticsProject p     = RefractionStaticsProject.singleton();
            Java2D_Polygon         poly  = p.polygon();
            if (polyUsage != PolygonUsage.NotUsed && !poly.valid())
            {
                throw new Exception("Polygon not valid");
            }

            float[][] value = getSmallArray(GridName.Sum.name());
            float[][] temp  = getSmallArray(GridName.Temp.name());
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    temp[ix][iy] = value[ix][iy];
                }
            }

            // Converts the world radius to cells and rounds down. For example, radius 5 ×
            // m_gridSize gives rad = 6, a 13 × 13 window. The cap of 20 keeps the window at most
            // 41 × 41.
            int rad = 1 + (int)(radius / m_gridSize);
            rad     = Math.min(m_weightRadius, rad);
            rad     = Math.min(20, rad);
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    double x = m_grid.getWorldX_Indices(ix, iy);
                    double y = m_grid.getWorldY_Indices(ix, iy);
                    boolean           smooth = true;
                    if (polyUsage == PolygonUsage.Inside) { smooth =  poly.contains(x, y); }
                    if (polyUsage == PolygonUsage.Outside){ smooth = !poly.contains(x, y); }

                    if (smooth)
                    {
                        // The window is clipped at the grid edges, so edge cells average fewer
                        // neighbours instead of reading out of range.
                        int minx = Math.max(0, (ix - rad));
                        int maxx = Math.min(m_numInline_Small - 1, (ix + rad));
                        int miny = Math.max(0, (iy - rad));
                        int maxy = Math.min(m_numCrossline_Small -1, (iy + rad));

                        float sum    = 0;
                        float count  = 1.0e-40f; // avoids division by zero
                        for (int tx=minx; tx<=maxx; tx++)
                        {
                            for (int ty=miny; ty<=maxy; ty++)
                            {
                                // The offsets are at most rad, which is at most 20, so they stay
                                // inside the 100-wide weight table.
                                float w  = m_weight[Math.abs(tx - ix)][Math.abs(ty - iy)];
                                sum     += (w * value[tx][ty]);
                                count   += w;
                            }
                        }
                        	
                        temp[ix][iy] = sum / count;
                    }
                    else
                    {
                        temp[ix][iy] = value[ix][iy];
                    }
                }
            }
            
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    value[ix][iy] = temp[ix][iy];
                }
            }
                			

			           
			long curr = System.currentTimeMillis(); ;
			System.out.println("Smoothing time = " + Long.toString(curr - start));

            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Marks the fine cells on the cut side of the polygon as dead, rebuilds them from the
     * surviving cells, and then smooths the same side with a 5-cell radius. With Inside the cells
     * inside the polygon are rebuilt, with Outside the cells outside it are rebuilt, and with
     * NotUsed no cell is marked. This overwrites the Count array left by the preparation. Returns
     * false, with Sum unchanged, when no cell survives.
     */
    public boolean cutAndRepairUsingPolygon(PolygonUsage polyUsage) throws Exception
    {
        try
        {
            qc();
            long      start = System.currentTimeMillis();
            RefractionStaticsProject p     = RefractionStaticsProject.singleton();
            Java2D_Polygon                poly  = p.polygon();
            // The polygon is checked for every usage, including NotUsed, because containment is
            // tested for every cell.
            if (!poly.valid())
            {
                throw new Exception("Polygon not valid");
            }

            // first mark the cells that are cut by the polygon usage as needing to be repaired
            // and the remaining cells as being valid (not repaired)
            float[][] value    = getSmallArray(GridName.Sum.name());
            float[][] count    = prepSmallArray(GridName.Count.name(), 1.0f);
            int       numDead  = 0;
            int       numAlive = 0;
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    double x    = m_grid.getWorldX_Indices(ix, iy);
                    double y    = m_grid.getWorldY_Indices(ix, iy);
                    boolean           dead = false;
                    // Exactly one of these two tests matches, so each cell is dead only when it
                    // lies on the side named by polyUsage.
                    if (!poly.contains(x, y)) { dead = (polyUsage == PolygonUsage.Outside); }
                    if ( poly.contains(x, y)) { dead = (polyUsage == PolygonUsage.Inside); }

                    if (dead)
                    {
                        numDead++;
                        count[ix][iy] = 0.0f;
                    }
                    else
                    {
                        numAlive++;
                        count[ix][iy] = 1.0f;
                    }
                }
            }
            
            // Without a surviving cell, the repair loop below would never find a source and would
            // not end.
            if (numAlive < 1)
            {
                return false;
            }

            // repair the cut cells
            boolean okay =  false;
            // Repeats full passes until no dead cell is left. Each dead cell takes the
            // count-weighted mean of the valid cells within 4 cells of it. Updates happen in
            // place, so a cell filled earlier in a pass, now marked 0.1, can feed later cells in
            // the same pass. The filled region therefore grows by at least 4 cells per pass until
            // it reaches every cell.
            while (!okay)
            {
                okay     = true;
                for (int ix=0; ix<m_numInline_Small; ix++)
                {
                    for (int iy=0; iy<m_numCrossline_Small; iy++)
                    {
                        if (count[ix][iy] < 0.05f)
                        {
                            int minx   = Math.max(0, (ix - 4));
                            int maxx   = Math.min(m_numInline_Small - 1, (ix + 4));
                            int miny   = Math.max(0, (iy - 4));
                            int maxy   = Math.min(m_numCrossline_Small -1, (iy + 4));
                            float sum   = 0;
                            float sumw  = 1e-20f;
                            for (int tx=minx; tx<=maxx; tx++)
                            {
                                for (int ty=miny; ty<=maxy; ty++)
                                {
                                    float w = count[tx][ty];
                                    if (w > 0.05f)
                                    {
                                        sum  += (w * value[tx][ty]);
                                        sumw += w;
                                    }
                                }
                            }

                            if (sumw > 0.05f)
                            {
                                value[ix][iy] = sum / sumw;
                                // 0.1 marks the cell as filled. It is above the 0.05 source
                                // threshold, so the cell can now feed its neighbours, but with a
                                // tenth of an original cell's weight.
                                count[ix][iy] = 0.1f;
                            }
                            else
                            {
                                okay = false;
                            }
                        }
                    }
                }
            }

            // The radius 5 × m_gridSize becomes rad = 6 in smooth. Passing the same polyUsage
            // confines the smoothing to the rebuilt side, which blends away the blocky fill.
            smooth(polyUsage, (5.0 * m_gridSize));
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Writes fine Sum values into another grid's data array. Each target cell takes the fine cell
     * under its world position, clamped to the grid edge. Target cells rejected by the polygon
     * rule keep their current contents.
     */
    public void copyToGrid(Grid3D grid, PolygonUsage polyUsage) throws Exception
    {
        try
        {
            qc();
            RefractionStaticsProject p     = RefractionStaticsProject.singleton();
            Java2D_Polygon                poly = p.polygon();
            long                  start = System.currentTimeMillis();

            float[][] value = getSmallArray(GridName.Sum.name());
            float[][] input = grid.data();
            for (int kx=0; kx<grid.numInline(); kx++)
            {
                for (int ky=0; ky<grid.numCrossline(); ky++)
                {
                    double x   = grid.getWorldX_Indices(kx, ky);
                    double y   = grid.getWorldY_Indices(kx, ky);
                    m_grid.setWorldLocation(x, y);
                    int ix     = m_grid.InlineGridIndex;
                    ix         = Math.max(ix, 0);
                    ix         = Math.min(ix, m_numInline_Small - 1);
                    int iy     = m_grid.CrosslineGridIndex;
                    iy         = Math.max(iy, 0);
                    iy         = Math.min(iy, m_numCrossline_Small -1);
                    boolean copy = true;
                    if (polyUsage == PolygonUsage.Inside) { copy =  poly.contains(x, y); }
                    if (polyUsage == PolygonUsage.Outside){ copy = !poly.contains(x, y); }
                    if (copy)
                    {
                        input[kx][ky] = value[ix][iy];
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Fills the fine Sum from the cells of another grid that are at or above minValidValue. It
     * follows the same steps as the table overload: bin each sample into a fine cell and a coarse
     * cell, average the coarse cells, fill empty coarse cells, seed empty fine cells from their
     * coarse cell, and soften those seeded cells. Every sample has weight 1. Returns false when no
     * sample lands inside the fine grid.
     */
    public boolean prepareForInterpolation(Grid3D grid, float minValidValue) throws Exception
    {
        try
        {
            qc();
            long start = System.currentTimeMillis();
            m_pointCount = 0;
            
            float[][] sumSmall    = prepSmallArray(GridName.Sum.name(), 0.0f);
            // Counts start at 1e-20 instead of 0, so dividing an empty cell's zero sum gives 0
            // rather than NaN. The value stays below every validity threshold used later.
            float[][] countSmall  = prepSmallArray(GridName.Count.name(), 1.0e-20f);
            float[][] sumCoarse   = prepCoarseArray(GridName.Sum.name(), 0.0f);
            float[][] countCoarse = prepCoarseArray(GridName.Count.name(), 1.0e-20f);
            
            float[][] input   = grid.data();
            for (int kx=0; kx<grid.numInline(); kx++)
            {
                for (int ky=0; ky<grid.numCrossline(); ky++)
                {
                    double x   = grid.getWorldX_Indices(kx, ky);
                    double y   = grid.getWorldY_Indices(kx, ky);
                    float v    = input[kx][ky];
                    if (v < minValidValue) {continue;}
                    
                    // Source cells are matched to fine cells through their world coordinates, so
                    // the two grids may have different origins, cell sizes or orientations.
                    m_grid.setWorldLocation(x, y);
                    int ix     = m_grid.InlineGridIndex;
                    int iy     = m_grid.CrosslineGridIndex;
                    if (ix       <  0                )
                    {
                        continue;
                    }
                    if ( ix >= m_numInline_Small     )
                    {
                        continue;
                    }
                    
                    if (iy < 0)
                    {
                        continue;
                    }
                    
                    if (iy    >= m_numCrossline_Small)
                    {
                        continue;
                    }
                    
                    m_pointCount++;
                    sumSmall[ix][iy]  += v;
                    countSmall[ix][iy]+= 1.0f;
                    // The fine indices were just checked to lie inside the fine grid, and qc
                    // guarantees that the coarse size is fine size / m_decimation. So the divided
                    // indices always lie inside the coarse arrays.
                    ix /= m_decimation;
                    iy /= m_decimation;
                    sumCoarse[ix][iy]  += v;
                    countCoarse[ix][iy]+= 1.0f;
                }
            }
            
            long curr = System.currentTimeMillis();
            System.out.println("prep, add grid time = " + Long.toString(curr - start));
            if (m_pointCount < 1)
            {
                return false;
            }
            
            // Turns coarse sums into means. Empty cells become 0 but keep their 1e-20 count, which
            // marks them for the fill below.
            for (int ix=0; ix<m_numInline_Coarse; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                {
                    sumCoarse[ix][iy] = sumCoarse[ix][iy] / countCoarse[ix][iy];
                }
            }
            
            // if the coarse grid contains invalid cells, fill them in.
            boolean okay =  false;
            // Fills empty coarse cells from the count-weighted valid cells in a 5 × 5 window,
            // repeating passes until none is left. This loop has no guard against an all-empty
            // grid. It relies on the earlier return when no sample was binned, because each binned
            // sample adds 1 to some coarse count.
            while (!okay)
            {
                okay     = true;
                for (int ix=0; ix<m_numInline_Coarse; ix++)
                {
                    for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                    {
                        if (countCoarse[ix][iy] < 0.05f)
                        {
                            int minx   = Math.max(0, (ix - 2));
                            int maxx   = Math.min(m_numInline_Coarse - 1, (ix + 2));
                            int miny   = Math.max(0, (iy - 2));
                            int maxy   = Math.min(m_numCrossline_Coarse -1, (iy + 2));
                            float sum   = 0;
                            float count = 1e-20f;
                            
                            for (int tx=minx; tx<=maxx; tx++)
                            {
                                for (int ty=miny; ty<=maxy; ty++)
                                {
                                    float w = countCoarse[tx][ty];
                                    if (w > 0.05f)
                                    {
                                        sum   += w * sumCoarse[tx][ty];
                                        count += w;
                                    }
                                }
                            }
                            
                            if (count > 0.05f)
                            {
                                sumCoarse[ix][iy] = sum / count;
                                countCoarse[ix][iy] = 0.1f;
                            }
                            else
                            {
                                okay = false;
                            }
                        }
                    }
                }
            }

            curr = System.currentTimeMillis(); ;
            System.out.println("prep, after making sure coarse valid = " + Long.toString(curr - start));
            // put valid coarse bin values into the small array
            float[][] tempSmall   = prepSmallArray(GridName.Temp.name(), 0.0f);
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    // A count above 0.5 means the fine cell received at least one sample, so it
                    // keeps its own mean. Other cells take their coarse cell's value and are
                    // marked 0.1.
                    if (countSmall[ix][iy] > 0.5f)
                    {
                        tempSmall[ix][iy]  = sumSmall[ix][iy] / countSmall[ix][iy];
                    }
                    else
                    {
                        int tx = ix / m_decimation;
                        int ty = iy / m_decimation;
                        tempSmall[ix][iy]  = sumCoarse[tx][ty];
                        countSmall[ix][iy] = 0.1f;
                    }
                }
            }
            
            // Seeded cells are replaced by a weighted mean over an 11 × 11 window. The weight is
            // count × distance weight, read from the unchanged Temp. A sampled neighbour counts by
            // its sample total: three samples one cell away weigh 1.5, while the seeded cell
            // itself weighs only 0.1. So real data dominates and the coarse blocks are softened.
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    if (countSmall[ix][iy] > 0.5f)
                    {
                        sumSmall[ix][iy] = tempSmall[ix][iy];
                    }
                    else
                    {
                        // smooth it
                        int rad    = 5;
                        int minx   = Math.max(0, (ix - rad));
                        int maxx   = Math.min(m_numInline_Small - 1, (ix + rad));
                        int miny   = Math.max(0, (iy - rad));
                        int maxy   = Math.min(m_numCrossline_Small -1, (iy + rad));
                        float sum   = 0;
                        float count = 1e-20f;
                        for (int tx=minx; tx<=maxx; tx++)
                        {
                            for (int ty=miny; ty<=maxy; ty++)
                            {
                                float w  = countSmall[tx][ty];
                                w       *= m_weight[Math.abs(tx - ix)][Math.abs(ty - iy)];
                                sum     += w * tempSmall[tx][ty];
                                count   += w;
                            }
                        }

                        sumSmall[ix][iy]  = sum / count;
                    }
                }
            }

            curr = System.currentTimeMillis(); ;
            System.out.println("prep, after smoothing = " + Long.toString(curr - start));
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    

    /**
     * Runs the table-based preparation on the project's shot and receiver tables.
     */
    public boolean prepareForInterpolation(String columnName, float minValidValue, boolean useWeightColumn, String weightColumn) throws Exception
    {
        try
        {
            Table_Abstract                    recTable  = RefractionStaticsProject.singleton().receiverTable();
            Table_Abstract                    shotTable = RefractionStaticsProject.singleton().shotTable();
            Boolean                           bOk       = this.prepareForInterpolation(columnName, minValidValue, useWeightColumn, weightColumn, shotTable, recTable);

            return bOk;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    

    /**
     * Fills the fine Sum from the rows of the shot and receiver tables, optionally weighting each
     * row by another column. The receiver table is added before the shot table. After binning,
     * coarse cells are averaged and gaps filled, then fine cells are seeded and softened, as in
     * the grid overload. Returns false when no row lands inside the fine grid.
     */
    public boolean prepareForInterpolation(String columnName, float minValidValue, boolean useWeightColumn, String weightColumn, Table_Abstract shotTable, Table_Abstract receiverTable) throws Exception
    {
        try
        {
            qc();
            long start = System.currentTimeMillis();
            m_pointCount = 0;
            
            float[][] sumSmall    = prepSmallArray(GridName.Sum.name(), 0.0f);
            float[][] countSmall  = prepSmallArray(GridName.Count.name(), 1.0e-20f);
            float[][] sumCoarse   = prepCoarseArray(GridName.Sum.name(), 0.0f);
            float[][] countCoarse = prepCoarseArray(GridName.Count.name(), 1.0e-20f);
            
            // Both tables add into the same four arrays, so a cell's mean combines shots and
            // receivers.
            if (useWeightColumn)
            {
                prepareForInterpolation_AddTable(receiverTable,  columnName, minValidValue, weightColumn);
                prepareForInterpolation_AddTable(shotTable,      columnName, minValidValue, weightColumn);
            }
            else
            {
                prepareForInterpolation_AddTable(receiverTable,  columnName, minValidValue);
                prepareForInterpolation_AddTable(shotTable,      columnName, minValidValue);
            }

            long curr = System.currentTimeMillis(); ;
            System.out.println("prep, add table time = " + Long.toString(curr - start));
            if (m_pointCount < 1)
            {
                return false;
            }
            
            for (int ix=0; ix<m_numInline_Coarse; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                {
                    sumCoarse[ix][iy] = sumCoarse[ix][iy] / countCoarse[ix][iy];
                }
            }
            
            // if the coarse grid contains invalid cells, fill them in. Without any valid cell
            // there is no source to fill from, so the fill is skipped.
            boolean okay =  !anyAbove(countCoarse, 0.05f);
            while (!okay)
            {
                okay     = true;
                for (int ix=0; ix<m_numInline_Coarse; ix++)
                {
                    for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                    {
                        if (countCoarse[ix][iy] < 0.05f)
                        {
                            int minx   = Math.max(0, (ix - 2));
                            int maxx   = Math.min(m_numInline_Coarse - 1, (ix + 2));
                            int miny   = Math.max(0, (iy - 2));
                            int maxy   = Math.min(m_numCrossline_Coarse -1, (iy + 2));
                            float sum   = 0;
                            float count = 1e-20f;
                            
                            for (int tx=minx; tx<=maxx; tx++)
                            {
                                for (int ty=miny; ty<=maxy; ty++)
                                {
                                    float w = countCoarse[tx][ty];
                                    if (w > 0.05f)
                                    {
                                        sum   += w * sumCoarse[tx][ty];
                                        count += w;
                                    }
                                }
                            }
                            
                            if (count > 0.05f)
                            {
                                sumCoarse[ix][iy] = sum / count;
                                countCoarse[ix][iy] = 0.1f;
                            }
                            else
                            {
                                okay = false;
                            }
                        }
                    }
                }
            }

            curr = System.currentTimeMillis(); ;
            System.out.println("prep, after making sure coarse valid = " + Long.toString(curr - start));
            // put valid coarse bin values into the small array
            float[][] tempSmall   = prepSmallArray(GridName.Temp.name(), 0.0f);
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    // In the weighted case this tests the total weight rather than a sample count,
                    // so a cell whose weights add up to 0.5 or less is treated as empty and seeded
                    // from its coarse cell.
                    if (countSmall[ix][iy] > 0.5f)
                    {
                        tempSmall[ix][iy]  = sumSmall[ix][iy] / countSmall[ix][iy];
                    }
                    else
                    {
                        int tx = ix / m_decimation;
                        int ty = iy / m_decimation;
                        tempSmall[ix][iy]  = sumCoarse[tx][ty];
                        countSmall[ix][iy] = 0.1f;
                    }
                }
            }
            
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    if (countSmall[ix][iy] > 0.5f)
                    {
                        sumSmall[ix][iy] = tempSmall[ix][iy];
                    }
                    else
                    {
                        // smooth it
                        int rad    = 5;
                        int minx   = Math.max(0, (ix - rad));
                        int maxx   = Math.min(m_numInline_Small - 1, (ix + rad));
                        int miny   = Math.max(0, (iy - rad));
                        int maxy   = Math.min(m_numCrossline_Small -1, (iy + rad));
                        float sum   = 0;
                        float count = 1e-20f;
                        for (int tx=minx; tx<=maxx; tx++)
                        {
                            for (int ty=miny; ty<=maxy; ty++)
                            {
                                float w  = countSmall[tx][ty];
                                w       *= m_weight[Math.abs(tx - ix)][Math.abs(ty - iy)];
                                sum     += w * tempSmall[tx][ty];
                                count   += w;
                            }
                        }

                        sumSmall[ix][iy]  = sum / count;
                    }
                }
            }

            curr = System.currentTimeMillis(); ;
            System.out.println("prep, after smoothing = " + Long.toString(curr - start));
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Adds each live table row at or above minValidValue to the fine and coarse sums, with weight
     * 1. It reads the Easting, Northing and Killed columns. It expects the four arrays to have
     * been reset by the caller, because it only adds to them.
     */
    protected void prepareForInterpolation_AddTable(Table_Abstract table, String columnName, float minValidValue) throws Exception
    {
        try
        {
            float[][] sumSmall    = getSmallArray(GridName.Sum.name());
            float[][] countSmall  = getSmallArray(GridName.Count.name());
            float[][] sumCoarse   = getCoarseArray(GridName.Sum.name());
            float[][] countCoarse = getCoarseArray(GridName.Count.name());
            
            int       indexX  = table.column_indexOfColumn("Easting");
            int       indexY  = table.column_indexOfColumn("Northing");
            int       indexV  = table.column_indexOfColumn(columnName);
            int       indexKilled  = table.column_indexOfColumn("Killed");
            for (int n=0; n<table.row_count(); n++)
            {
                // Rows flagged in the Killed column are left out of the grid.
                if (table.getBool(n, indexKilled))
                {
                    continue;
                }
                
                float v    = table.getFloat(n, indexV);
                if (v < minValidValue) {continue;}
                double x    = table.getDouble(n, indexX);
                double y    = table.getDouble(n, indexY);
                
                // Rows whose position falls outside the fine grid are skipped and are not counted
                // in m_pointCount.
                m_grid.setWorldLocation(x, y);
                int ix      = m_grid.InlineGridIndex;
                int iy      = m_grid.CrosslineGridIndex;
                if (ix       <  0                )
                {
                    continue;
                }
                if ( ix >= m_numInline_Small     )
                {
                    continue;
                }
                
                if (iy < 0)
                {
                    continue;
                }
                
                if (iy    >= m_numCrossline_Small)
                {
                    continue;
                }
                
                m_pointCount++;
                sumSmall[ix][iy]  += v;
                countSmall[ix][iy]+= 1.0f;
                ix /= m_decimation;
                iy /= m_decimation;
                sumCoarse[ix][iy]  += v;
                countCoarse[ix][iy]+= 1.0f;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    

    /**
     * Same as the unweighted adder, but each row adds w·v to the sum and w to the count. This
     * makes each cell's later sum / count a weighted mean.
     */
    protected void prepareForInterpolation_AddTable(Table_Abstract table, String columnName, float minValidValue, String weightColumn) throws Exception
    {
        try
        {
            float[][] sumSmall    = getSmallArray(GridName.Sum.name());
            float[][] countSmall  = getSmallArray(GridName.Count.name());
            float[][] sumCoarse   = getCoarseArray(GridName.Sum.name());
            float[][] countCoarse = getCoarseArray(GridName.Count.name());
            
            int       indexX  = table.column_indexOfColumn("Easting");
            int       indexY  = table.column_indexOfColumn("Northing");
            int       indexV  = table.column_indexOfColumn(columnName);
            int       indexW  = table.column_indexOfColumn(weightColumn);
            int       indexKilled  = table.column_indexOfColumn("Killed");
            for (int n=0; n<table.row_count(); n++)
            {
                if (table.getBool(n, indexKilled))
                {
                    continue;
                }
                
                float v    = table.getFloat(n, indexV);
                if (v < minValidValue) {continue;}
                float w    = table.getFloat(n, indexW);
                // A negative weight counts by its magnitude, and zero becomes 1e-30. So every
                // accepted row still counts toward m_pointCount and keeps the later divisions
                // finite.
                w          = Math.max(1.0e-30f, Math.abs(w));
                double x    = table.getDouble(n, indexX);
                double y    = table.getDouble(n, indexY);
                
                m_grid.setWorldLocation(x, y);
                int ix      = m_grid.InlineGridIndex;
                int iy      = m_grid.CrosslineGridIndex;
                if (ix       <  0                )
                {
                    continue;
                }
                if ( ix >= m_numInline_Small     )
                {
                    continue;
                }
                
                if (iy < 0)
                {
                    continue;
                }
                
                if (iy    >= m_numCrossline_Small)
                {
                    continue;
                }
                
                m_pointCount++;
                sumSmall[ix][iy]  += w * v;
                countSmall[ix][iy]+= w;
                ix /= m_decimation;
                iy /= m_decimation;
                sumCoarse[ix][iy]  += w * v;
                countCoarse[ix][iy]+= w;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Fetches the named fine array, creating it if needed, sets every cell to v and returns it.
     * Callers use the returned array directly, and it stays in the map for later lookups by name.
     */
    public float[][] prepSmallArray(String name, float v) throws Exception
    {
        try
        {
            qc();
            float[][] array = getSmallArray(name);
            for (int ix=0; ix<m_numInline_Small; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Small; iy++)
                {
                    array[ix][iy] = v;
                }
            }

            return array;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Coarse counterpart of prepSmallArray: fetches or creates the named coarse array, sets every
     * cell to v and returns it.
     */
    public float[][] prepCoarseArray(String name, float v) throws Exception
    {
        try
        {
            qc();
            float[][] array = getCoarseArray(name);
            for (int ix=0; ix<m_numInline_Coarse; ix++)
            {
                for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                {
                    array[ix][iy] = v;
                }
            }

            return array;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Sets every cell of every coarse array created so far to v. Arrays not yet requested are not
     * created.
     */
    public void setAllCoarseArrays(float v) throws Exception
    {
        try
        {
            qc();
            for (float[][] array : m_coarseHash.values())
            {
                for (int ix=0; ix<m_numInline_Coarse; ix++)
                {
                    for (int iy=0; iy<m_numCrossline_Coarse; iy++)
                    {
                        array[ix][iy] = v;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    
    /**
     * Sets every cell of every fine array created so far to v.
     */
    public void setAllSmallArrays(float v) throws Exception
    {
        try
        {
            qc();
            for (float[][] array : m_smallHash.values())
            {
                for (int ix=0; ix<m_numInline_Small; ix++)
                {
                    for (int iy=0; iy<m_numCrossline_Small; iy++)
                    {
                        array[ix][iy] = v;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    
    /**
     * Returns the named coarse array and creates it on first use. Java fills the new array with
     * zeros. The array keeps the size it had when created, which is why reCreateArrays clears the
     * maps whenever the sizes change.
     */
    protected float[][] getCoarseArray(String name) throws Exception
    {
        try
        {
            qc();
            if (!m_coarseHash.containsKey(name))
            {
                m_coarseHash.put(name, new float[m_numInline_Coarse][m_numCrossline_Coarse]);
            }

            return m_coarseHash.get(name);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Returns true as soon as any element exceeds limit. Returns false for an empty array.
     */
    private boolean anyAbove(float[][] array, float limit)
    {
        for (float[] row : array)
        {
            for (float w : row)
            {
                if (w > limit)
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the named fine array and creates it on first use, filled with zeros.
     */
    protected float[][] getSmallArray(String name) throws Exception
    {
        try
        {
            qc();
            if (!m_smallHash.containsKey(name))
            {
                m_smallHash.put(name, new float[m_numInline_Small][m_numCrossline_Small]);
            }

            return m_smallHash.get(name);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Sets the cell size, builds the fine grid over the project area, and derives both array
     * sizes. The cell size is never below 82.5 in feet or 25 in metres. Failures are recorded and
     * not rethrown.
     */
    public void reCreateArrays(double gridSize)
    {
        try
        {
            RefractionStaticsProject       p     = RefractionStaticsProject.singleton();
            m_gridSize   = gridSize;
            if (p.units_feet())
            {
                m_gridSize   = Math.max(82.5, m_gridSize);
            }
            else
            {
                m_gridSize   = Math.max(25.0, m_gridSize);
            }
                
            // Works on a clone, so changing the bin size does not alter the project's own
            // conversion.
            Grid3D_Conversion grid = p.getGrid3D_Conversion().clone();
            grid.setBinSize(m_gridSize, m_gridSize);
            Tools_RefractionStaticsProject.gridRange3D(grid);
            m_grid                   = new Grid3D(grid);
            m_numCrossline_Small     = m_grid.numCrossline();
            m_numInline_Small        = m_grid.numInline();
            // Rounds the fine count up to a multiple of m_decimation. For example, 237 cells give
            // 24 coarse cells and 240 fine cells, while 240 gives 24 and stays 240.
            if (m_numCrossline_Small % m_decimation == 0)
            {
                m_numCrossline_Coarse = m_numCrossline_Small / m_decimation;
            }
            else
            {
                m_numCrossline_Coarse = 1 + (m_numCrossline_Small / m_decimation);
            }
            // A grid with no cells still gets one coarse cell and therefore ten fine cells.
            m_numCrossline_Coarse = Math.max(m_numCrossline_Coarse, 1);
            m_numCrossline_Small  = m_numCrossline_Coarse * m_decimation;
            if (m_numInline_Small % m_decimation == 0)
            {
                m_numInline_Coarse = m_numInline_Small / m_decimation;
            }
            else
            {
                m_numInline_Coarse = 1 + (m_numInline_Small / m_decimation);
            }
            m_numInline_Coarse = Math.max(m_numInline_Coarse, 1);
            m_numInline_Small  = m_numInline_Coarse * m_decimation;

            // Drops every array sized for the old dimensions, so the next get recreates them at
            // the new size.
            m_coarseHash.clear();
            m_smallHash.clear();
            
            // After the rounding above, the check holds, so qc passes here whenever the earlier
            // steps succeeded.
            qc();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
