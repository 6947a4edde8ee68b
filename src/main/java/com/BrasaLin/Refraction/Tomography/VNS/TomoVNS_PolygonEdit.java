/*
 * Marks which grid columns lie inside a drawn polygon, works on copies of the model's arrays, and
 * fills chosen cells one depth layer at a time. prepare must run first: it reads the grid size
 * from the model, builds m_insidePolygon, and copies slowness, weight, error and count.
 * extrapolate_outside and interpolate_inside pass each layer to update_layer, with cells on one
 * side of the polygon marked as already set, and write the filled layer back into the given array.
 * finishedPolygon copies m_slowness back into the model, and every method prints exceptions
 * instead of throwing them.
 */
package com.BrasaLin.Refraction.Tomography.VNS;

import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

public class TomoVNS_PolygonEdit 
{
    protected int              m_numX = 0;         // number of X puncts on grid
    protected int              m_numY = 0;         // number of Y puncts on grid
    protected int              m_numZ = 0;         // number of Z puncts on grid
    protected float[][][]      m_slowness;         // storage for slowness
    /**
     * Copy of tomo.weight(), overwritten in prepare with 0 inside the polygon and 20 outside.
     */
    protected float[][][]      m_countTemp;
    /**
     * Copy of tomo.error(), overwritten in prepare with the same 0 inside and 20 outside.
     */
    protected float[][][]      m_slownessTemp;   
    /**
     * Copy of tomo.count(), overwritten in prepare with the same 0 inside and 20 outside.
     */
    protected float[][][]      m_count;
    protected float            m_minValidCount = 10f; 
    protected float            m_averageCount = 9;
    
    /**
     * Indexed [ix][iy]; true where that grid location's world point lies in the polygon. It stays
     * null until prepare runs.
     */
    protected boolean[][]    m_insidePolygon;
    
    protected int          m_numNotSet = -9999;
    
    // fills cells not yet set with a distance-weighted average of set cells,
    // growing outward from the set cells one ring per pass
    protected void update_layer(boolean[][] updated, float[][] layer)
    {
        try
        {
            // The averaging window is (2*radius+1) cells wide and grows by one after each pass, so
            // later rings draw on a wider area.
            int radius = 2;
            boolean[][] currok = new boolean[m_numX][m_numY];
            do
            {
                int num_not_OK = 0;
                int num_filled = 0;
                
                // Snapshot of the set cells at the start of the pass. Cells filled during the pass
                // are neither counted as neighbours nor averaged until the next pass, so the
                // result does not depend on scan order.
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                        currok[ix][iy] = updated[ix][iy];
                
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                        if (!updated[ix][iy])
                        {
                            // Counts cells still unset at the start of the pass. The loop ends
                            // after a pass that finds none, or after a pass that fills none. If no
                            // cell is set, no cell ever gains a set neighbour and such cells stay.
                            num_not_OK++;
                                // count already set neighbors
                            int minx = Math.max(ix-1, 0);
                            int maxx = Math.min(ix+1, m_numX-1);
                            int miny = Math.max(iy-1, 0);
                            int maxy = Math.min(iy+1, m_numY-1);
                            
                            int numok = 0;
                            
                            for (int x = minx; x <= maxx; x++)
                                for (int y = miny; y <= maxy; y++)
                                    if (currok[x][y]) 
                                        numok++;
                            // A cell is filled only if one of its up to eight neighbours was set
                            // in the snapshot; its value then averages every set cell in the
                            // larger radius window.
                            if (numok > 0)
                            {
                                updated[ix][iy] = true;
                                num_filled++;
                                float sum1 = 0;
                                // This tiny start value keeps the division defined. At least one
                                // adjacent cell contributes a weight of at least 0.0625, so it has
                                // no visible effect.
                                float sum2 = 1.0e-20f;
                                minx = Math.max(ix-radius, 0);
                                maxx = Math.min(ix+radius, m_numX-1);
                                miny = Math.max(iy-radius, 0);
                                maxy = Math.min(iy+radius, m_numY-1);
                                for (int x = minx; x <= maxx; x++)
                                {
                                    float wx = 1.0f / (1f+Math.abs(ix - x));
                                    for(int y = miny; y <= maxy; y++)
                                    {
                                        float wy = 1.0f / (1f+Math.abs(iy - y));
                                        if(currok[x][y])
                                        {
                                            // Weights fall off with the fourth power. For a cell
                                            // one step away in x only, wx=0.5 and wy=1, so w=0.25.
                                            // For one step diagonally, w=0.0625. For two steps
                                            // diagonally, w=(1/3)^4, about 0.012.
                                            float w = wx*wx*wy*wy;
                                            sum1 += w*layer[x][y];
                                            sum2 += w;
                                        }
                                    }
                                }
                                layer[ix][iy] = sum1/sum2;
                            }
                        }
                if (num_not_OK < 1 || num_filled < 1) break;
                
                    // increase averaging radius
                radius++;
            }
            while(true);
        }
        catch(Exception error)
        {
            // On an exception, such as layer being smaller than the grid, the layer stays partly
            // filled.
            error.printStackTrace();
        }
    }
    
    /**
     * Fills the cells outside the polygon from the cells inside it, one z layer at a time, and
     * overwrites arr in place. arr must be at least m_numX by m_numY by m_numZ.
     */
    public void extrapolate_outside(float[][][] arr)
    {
        try
        {
            boolean[][] updated = new boolean[m_numX][m_numY];
            float[][] layer = new float[m_numX][m_numY];
            for (int iz = 0; iz < m_numZ; iz++)
            {
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                    {
                        // The flags are reseeded for each layer because update_layer sets them to
                        // true as it fills.
                        updated[ix][iy] = m_insidePolygon[ix][iy];
                        layer[ix][iy] = arr[ix][iy][iz];
                    }
                update_layer(updated, layer);
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                        arr[ix][iy][iz] = layer[ix][iy];
            }            
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }
    
    /**
     * The mirror of extrapolate_outside: cells outside the polygon are the known ones, and the
     * cells inside are refilled from them layer by layer.
     */
    public void interpolate_inside(float[][][] arr)
    {
        try
        {
            boolean[][] updated = new boolean[m_numX][m_numY];
            float[][] layer = new float[m_numX][m_numY];
            for (int iz = 0; iz < m_numZ; iz++)
            {
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                    {
                        updated[ix][iy] = !m_insidePolygon[ix][iy];
                        layer[ix][iy] = arr[ix][iy][iz];
                    }
                update_layer(updated, layer);
                for (int ix = 0; ix < m_numX; ix++)
                    for (int iy = 0; iy < m_numY; iy++)
                        arr[ix][iy][iz] = layer[ix][iy];
            }            
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }
    
    /**
     * Must run before the other methods. It sets the grid size and the polygon mask that they rely
     * on.
     */
    public void prepare(Java2D_Polygon polygon, Tomo_VNS tomo)
    {
        try
        {
            m_numX = tomo.numX();         // number of X puncts on grid
            m_numY = tomo.numY();         // number of Y puncts on grid
            m_numZ = tomo.numZ();
            
            m_insidePolygon = new boolean[m_numX][m_numY];
            
            for (int ix = 0; ix < m_numX; ix++)
                for (int iy = 0; iy < m_numY; iy++)
                {
                    // The model's WorldX and WorldY are read right after this call, so setting the
                    // location must come first.
                    tomo.setGridLocation(ix, iy);
                    m_insidePolygon[ix][iy] = polygon.contains(tomo.WorldX, tomo.WorldY);
                }
              
            // clone3 copies element by element, so changes to these arrays do not reach the model
            // until finishedPolygon copies slowness back.
            m_slowness = clone3(tomo.slowness());

            m_countTemp = clone3(tomo.weight());
            
            m_slownessTemp = clone3(tomo.error());
            
            m_count = clone3(tomo.count());

            // Per column, all z layers get 0 inside the polygon and 20 outside.
            for (int ix = 0; ix < m_numX; ix++)
                for (int iy = 0; iy < m_numY; iy++)
                {
                    if(m_insidePolygon[ix][iy])
                    {
                        for (int iz = 0; iz < m_numZ; iz++)
                        {
                            m_slownessTemp[ix][iy][iz] = 0;
                            m_count[ix][iy][iz] = 0;
                            m_countTemp[ix][iy][iz] = 0;
                        }
                    }
                    else
                    {
                        for (int iz = 0; iz < m_numZ; iz++)
                        {
                            m_slownessTemp[ix][iy][iz] = 20;
                            m_count[ix][iy][iz] = 20;
                            m_countTemp[ix][iy][iz] = 20;
                        }
                    }
                }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }
    
    /**
     * Writes m_slowness element by element into the array returned by tomo.slowness(). If prepare
     * never ran, m_slowness is null and the exception is only printed.
     */
    public void finishedPolygon(Tomo_VNS tomo)
    {
        try
        {
            m_numX = tomo.numX();         // number of X puncts on grid
            m_numY = tomo.numY();         // number of Y puncts on grid
            m_numZ = tomo.numZ();
            
            float[][][] slowness = tomo.slowness();
            
            for (int ix = 0; ix < m_numX; ix++)
                for (int iy = 0; iy < m_numY; iy++)
                    for (int iz = 0; iz < m_numZ; iz++)
                        slowness[ix][iy][iz] = m_slowness[ix][iy][iz];
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }
    
    /**
     * Every row is copied with the length of arr[0], so this assumes a rectangular array. An empty
     * outer array throws, which is caught, and null is returned.
     */
    protected float[][] clone2(float[][] arr)
    {
        try
        {
            int nx = arr.length;
            int ny = arr[0].length;
            float[][] c = new float[nx][ny];
            for (int x = 0; x < nx; x++)
                for (int y = 0; y < ny; y++)
                    c[x][y] = arr[x][y];
            return c;
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
        return null;
    }
    
    /**
     * A rectangular deep copy with sizes taken from arr[0] and arr[0][0]. It returns null if any
     * dimension is empty or a row is shorter.
     */
    protected float[][][] clone3(float[][][] arr)
    {
        try
        {
            int nx = arr.length;
            int ny = arr[0].length;
            int nz = arr[0][0].length;
            float[][][] c = new float[nx][ny][nz];
            for (int x = 0; x < nx; x++)
                for (int y = 0; y < ny; y++)
                    for (int z = 0; z < nz; z++)
                        c[x][y][z] = arr[x][y][z];
            return c;
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
        return null;
    }
    
    /**
     * The same copy as the float version, for double arrays.
     */
    protected double[][][] clone3(double[][][] arr)
    {
        try
        {
            int nx = arr.length;
            int ny = arr[0].length;
            int nz = arr[0][0].length;
            double[][][] c = new double[nx][ny][nz];
            for (int x = 0; x < nx; x++)
                for (int y = 0; y < ny; y++)
                    for (int z = 0; z < nz; z++)
                        c[x][y][z] = arr[x][y][z];
            return c;
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
        return null;
    }

}
