/*
 * Holds a rectangular grid of float values over regularly spaced cells and builds it from
 * scattered weighted samples. prepareTempArrays must first allocate and reset per-cell sum, weight
 * and count arrays; addValueToUpdateArrays then accumulates samples into them. finished_adding or
 * computeGridFromTemp turns the sums into per-cell means and fills cells that got no sample,
 * either by spreading outward from neighbours or by sampling a coarser blob grid that received
 * every sample too. Table rows are read and written through their Easting and Northing columns,
 * and the grid can be saved to and read from a binary file. Most methods record an exception with
 * ExceptionMonitor and rethrow it; a few only record it.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class AxisGrid extends AxisGridBase {
/**
 * Cell values indexed [x][y]; allocated by prep, so it stays null on an AxisGrid built with the
 * no-argument constructor until prep runs, for example through read.
 */
protected float[][] m_grid;
protected float[] m_weightArray;

/**
 * Coarser grid that receives a copy of each sample once prepareTempArrays(true) has set it; null
 * makes computeGridFromTemp fill holes from this grid's own sampled cells.
 */
protected AxisGrid m_blobGrid = null;
/**
 * Number of fine cells along each side of one blob cell.
 */
protected int m_numCellsPerBlob = 20;
/**
 * Per-cell sum of value times weight while samples are added; smooth and handleParentGrid also use
 * it as scratch output, which overwrites those sums.
 */
protected float[][] m_tempSumGrid = null;
/**
 * Per-cell total weight, reset to 1e-30 rather than zero so dividing a sum by it never divides by
 * zero.
 */
protected float[][] m_tempWeightGrid = null;
/**
 * Per-cell sample count; a count of at least 1 marks a cell as holding real data.
 */
protected int[][] m_tempCountGrid = null;
/**
 * Samples added since the last reset; computeGridFromTemp refuses to run while it is zero.
 */
protected long m_numAddedToTemp = 0;
/**
 * Smallest absolute weight added since the last reset, Float.MAX_VALUE when none.
 */
protected float m_minAddedWeight;


public float[][] grid() { return m_grid; }

/**
 * Named scratch arrays sized like the grid and created on first request; an array keeps the size
 * the grid had then, even if prep later resizes the grid.
 */
protected HashMap<String,float[][]> ArrayMap = new HashMap<String, float[][]>();
public float[][] array(String name) throws Exception {
  try {
    if (!ArrayMap.containsKey(name))
      ArrayMap.put(name,new float[m_numCellsX][m_numCellsY]);
    return ArrayMap.get(name);
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}
public void array_clear(String name,float v) throws Exception {
  try {
    float[][] array = array(name);
    for (int x=0;x<m_numCellsX;x++) {
      for (int y=0;y<m_numCellsY;y++) {
        array[x][y] = v;
      }
    }
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * Leaves the grid unallocated until read or prep runs.
 */
public AxisGrid() {}

public AxisGrid(double ox,double oy,double sx,double sy,int nx,int ny) throws Exception {
  try {
    prep(ox,oy,sx,sy,nx,ny);  
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

public AxisGrid(String fileName) throws Exception {
  try {
    read(fileName);
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * Samples the grid at each row's Easting and Northing and writes the cell value into column col.
 * The prepareTempArrays(false) call also resets any accumulated samples and drops the blob grid.
 */
public void update_table(Table_Abstract t,String col) throws Exception {
  try {
    prepareTempArrays(false);

    int colX = t.column_indexOfColumn("Easting");
    int colY = t.column_indexOfColumn("Northing");

    t.column_indexOfColumn("Killed");

    int colSmoothed = t.column_indexOfColumn(col);
    
    for (int row=0;row<t.row_count();row++) {
      double x = t.getDouble(row,colX);
      double y = t.getDouble(row,colY);

      float v = getValue(x,y);
      t.putDouble(row,colSmoothed,v);
    }
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Every row of both tables whose Killed flag is false adds its col value with weight 1, so each
 * sampled cell ends as the plain mean of its rows: values 3 and 5 in one cell give sum 8 over
 * weight 2, so 4. Empty cells are then filled by finished_adding, not through a blob grid.
 */
public void create_from_tables(Table_Abstract t1,Table_Abstract t2,String col) throws Exception {
  try {
    prepareTempArrays(false);

    for (int iter=0;iter<=1;iter++) {

      Table_Abstract t = t1;
      if (iter==1)
        t = t2;

      int colX = t.column_indexOfColumn("Easting");
      int colY = t.column_indexOfColumn("Northing");
      int colKilled = t.column_indexOfColumn("Killed");
      int colRawValue = t.column_indexOfColumn(col);

      float weight = 1.0f;

      for (int row=0;row<t.row_count();row++) {
        double x = t.getDouble(row,colX);
        double y = t.getDouble(row,colY);
        double raw = t.getDouble(row,colRawValue);
        boolean killed = t.getBool(row,colKilled);

        if (!killed)
          addValueToUpdateArrays(x,y,(float)raw,weight);        
      }
    }

    finished_adding();
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Pulls every cell toward the grid mean by dividing its deviation by compression, clamped to
 * 1..10. With mean 5, a cell of 9 and compression 2 becomes 5 + 4/2 = 7; compression 1 changes
 * nothing. Errors are recorded but not rethrown.
 */
public void range_compression(double compression) {
  try {
    compression = Math.max(compression,1.0);
    compression = Math.min(compression,10.0);

    double sum = 0.0;
    for (int x=0;x<m_numCellsX;x++) {
      for (int y=0;y<m_numCellsY;y++) {
        sum += (double)m_grid[x][y];
      }
    }
    float avg = (float)(sum / (m_numCellsX * m_numCellsY));

    for (int x=0;x<m_numCellsX;x++) {
      for (int y=0;y<m_numCellsY;y++) {
        float diff = m_grid[x][y] - avg;
        m_grid[x][y] = avg + (diff/(float)compression);
      }
    }

  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }
}

/**
 * Turns accumulated sums into means, then fills empty cells ring by ring. Each pass reads only
 * cells known before the pass (b1) and marks new ones in b2, so a value filled in one pass is not
 * used until the next; the loop ends after a pass that finds no unknown cell. At least one cell
 * must hold a sample, since otherwise no cell ever becomes known.
 */
protected void finished_adding() throws Exception {
  try {

    boolean b1[][] = new boolean[m_numCellsX][m_numCellsY];
    boolean b2[][] = new boolean[m_numCellsX][m_numCellsY];

    // Initialize
    for (int x=0;x<m_numCellsX;x++) {
      for (int y=0;y<m_numCellsY;y++) {
        b1[x][y] = (m_tempCountGrid[x][y] >= 1);
        b2[x][y] = b1[x][y];

        if (b1[x][y]) {
          m_grid[x][y] = m_tempSumGrid[x][y] / m_tempWeightGrid[x][y];
        }
      }
    }

    // Main filling logic
    boolean keepgoing = true;

    while (keepgoing) {
      keepgoing = false;

      // Propagate inwards by 1 cell
      for (int x=0;x<m_numCellsX;x++) {
        for (int y=0;y<m_numCellsY;y++) {
          b2[x][y] = b1[x][y];
          // An unknown cell is filled only when one of its 8 neighbours is known, but its value
          // averages all known cells in the 7-by-7 window around it.
          if (!b1[x][y]) {
            keepgoing = true;

            int numadjacent = 0;

            // Check for surrounding boolean values
            int minx = Math.max(x-3,0);
            int maxx = Math.min(x+3,m_numCellsX-1);
            int miny = Math.max(y-3,0);
            int maxy = Math.min(y+3,m_numCellsY-1);

            double  s1          = 0.0;
            double  s2          = 1e-10;

            for (int ix=minx;ix<=maxx;ix++) {
              for (int iy=miny;iy<=maxy;iy++) {
                if (b1[ix][iy]) {
                  int dx = Math.abs(x-ix);
                  int dy = Math.abs(y-iy);
                  if (dx <= 1 && dy <= 1)
                    numadjacent++;

                  // Weight falls with city-block distance: dx=2, dy=1 gives 1/(1+3) = 0.25, a side
                  // neighbour 0.5.
                  double  w           = 1.0 / (1.0 + dx + dy);
                  s1 += m_grid[ix][iy] * w;
                  s2 += w;
                }
              }
            }

            if (numadjacent >= 1) {
              b2[x][y] = true;
              m_grid[x][y] = (float)(s1/s2); 
            }

          }
        }
      }

      // Copy back
      for (int x=0;x<m_numCellsX;x++) {
        for (int y=0;y<m_numCellsY;y++) {
          b1[x][y] = b2[x][y];
        }
      }
    }
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * Writes a 200-byte header followed by one 4-byte float per cell; read expects magic and version
 * at bytes 0 and 4, origin and cell sizes as doubles at 8 to 39, cell counts at 40 and 44 and the
 * header length at 48. A 3-by-2 grid takes 200 + 4*6 = 224 bytes.
 */
public void save(String fileName) throws Exception {
  try {
    int magic = 876123;
    int version = 1000;
    int headerLength = 200;
    int numBytes = headerLength + 4*m_numCellsX*m_numCellsY;
    ByteBuffer buff = ByteBuffer_Shared.buffer(0,numBytes);
    buff.putInt(magic);
    buff.putInt(version);
    if (version == 1000) {
      // next value starts at byte 8
      buff.putDouble(8,m_originX);
      buff.putDouble(16,m_originY);
      buff.putDouble(24,m_cellSizeX);
      buff.putDouble(32,m_cellSizeY);
      buff.putInt(40,m_numCellsX);
      buff.putInt(44,m_numCellsY);
      buff.putInt(48,headerLength);
      
      int off = headerLength;
      // Cells are written x-major, all y values of x=0 first; read uses the same order.
      for (int x=0;x<m_numCellsX;x++) {
        for (int y=0;y<m_numCellsY;y++) {
          buff.putFloat(off,m_grid[x][y]);
          off += 4;
        }
      }
    } else {
      throw new Exception("Unrecognized version");
    }
    
    RandomAccessFile writer = new RandomAccessFile(fileName,"rw");
    writer.write(buff.array());
    writer.close();
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Loads a file written by save, rebuilding the geometry through prep and reading the floats from
 * the header length stored in the file rather than a fixed 200.
 */
public void read(String fileName) throws Exception {
  try {
    RandomAccessFile reader = new RandomAccessFile(fileName,"r");
    long numBytes = reader.length();
    
    ByteBuffer buff = ByteBuffer_Shared.buffer(0,(int)numBytes);
    reader.read(buff.array(),0,(int)numBytes);
    reader.close();
    
    int magic = buff.getInt(0);
    if (magic != 876123)
      throw new Exception("Bad magic");

    int version = buff.getInt(4);
    if (version == 1000) {
      // next value starts at byte 8
      double ox = buff.getDouble(8);
      double oy = buff.getDouble(16);
      double sx = buff.getDouble(24);
      double sy = buff.getDouble(32);
      int nx = buff.getInt(40);
      int ny = buff.getInt(44);
      
      int headerLength = buff.getInt(48);

      prep(ox,oy,sx,sy,nx,ny); // allocates m_grid
      
      int off = headerLength;
      for (int x=0;x<m_numCellsX;x++) {
        for (int y=0;y<m_numCellsY;y++) {
          m_grid[x][y] = buff.getFloat(off);
          off += 4;
        }
      }
    } else {
      throw new Exception("Unrecognized version");
    }

  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Sets the geometry and allocates a zeroed grid. The cell count is formed as a long so a large
 * nx*ny cannot wrap; counts below 1 or of 50 million and more are rejected, e.g. 10000 by 5000.
 * The geometry fields are assigned before that check, so a rejected call still changes them.
 */
protected void prep(double ox,double oy,double sx,double sy,int nx,int ny) throws Exception {
  try {
    m_originX = ox;
    m_originY = oy;
    m_cellSizeX = sx;
    m_cellSizeY = sy;
    m_numCellsX = nx;
    m_numCellsY = ny;
    
    long total = (long)nx*(long)ny;
    if (total < 1)
      throw new Exception("(total < 1)");
    if (total >= 50000000)
      throw new Exception("total >= 50000000");
    
    m_grid = new float[nx][ny];
    setToValue(0.0f);
    
    m_weightArray = new float[10 + Math.max(m_numCellsX,m_numCellsY)];
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * prepInternalIndex leaves the cell indices for these coordinates in the inherited TempIndexX and
 * TempIndexY fields, which are read right after.
 */
public float getValue(double midX,double midY) throws Exception {
  try {
    prepInternalIndex(midX,midY);    
    return m_grid[TempIndexX][TempIndexY];
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

public void setToValue(float v) throws Exception {
  try {
    for (int x=0;x<m_numCellsX;x++) {
      for (int y=0;y<m_numCellsY;y++) {
        m_grid[x][y] = v;
      }
    }
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * The index-based accessors do no range check of their own; an out-of-range index throws, and the
 * error is recorded and rethrown.
 */
public void addValue(int ix,int iy,float v) throws Exception {
  try {
    m_grid[ix][iy] += v;
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

public void setValue(int ix,int iy,float v) throws Exception {
  try {
    m_grid[ix][iy] = v;
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

public float getValue(int ix,int iy) throws Exception {
  try {
    return m_grid[ix][iy];
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Replaces each cell with a weighted mean of cells within rad in x and y, clipped at the edges,
 * weight 1/(1+dx²+dy²): 1 for the cell itself, 0.5 for a side neighbour, 1/3 for a diagonal.
 * Results go to m_tempSumGrid first so every mean uses unsmoothed values; this needs the temp
 * arrays allocated and overwrites accumulated sums.
 */
public void smooth(int rad) throws Exception {
  try {
    // Loop and write the results into tmp array
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        float sum = 0;
        float sumWeight = 1e-30f;
        
        int maxIndexX = Math.min(ix+rad,m_numCellsX-1);
        int minIndexX = Math.max(ix-rad,0);
        int maxIndexY = Math.min(iy+rad,m_numCellsY-1);
        int minIndexY = Math.max(iy-rad,0);
        
        for (int nx=minIndexX;nx<=maxIndexX;nx++) {
          for (int ny=minIndexY;ny<=maxIndexY;ny++) {
            int dx = ix-nx;
            int dy = iy-ny;
            float w = 1.0f / (1.0f + (float)(dx*dx+dy*dy));

            sum += w * m_grid[nx][ny];
            sumWeight += w;
          }
        }
        
        m_tempSumGrid[ix][iy] = sum / sumWeight;
      }
    }
    
    // Copy back
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        m_grid[ix][iy] = m_tempSumGrid[ix][iy];      
      }
    }
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Inverse-square-distance mean of cells within radius of the cell holding (x,y), distances in
 * coordinate units from each cell position origin + index*size. The 0.01 term caps one weight at
 * 100 when the point sits on a cell position.
 */
protected float getTempValue(double x,double y,int radius) throws Exception {
  float sum = 0;
  float sumWeight = 1e-30f;
  
  try {
    prepInternalIndex(x,y);
    for (int ix=TempIndexX - radius;ix<=TempIndexX + radius;ix++) {
      for (int iy=TempIndexY - radius;iy<=TempIndexY + radius;iy++) {
        if (ix>=0 && ix<m_numCellsX && iy>=0 && iy<m_numCellsY) {
          double dx = x - (m_originX+ix*m_cellSizeX);
          double dy = y - (m_originY+iy*m_cellSizeY);
          double dw = 1.0 / (0.01 + (dx*dx+dy*dy));
          float w = (float)dw;
          
          sum += w * m_grid[ix][iy];
          sumWeight += w;
        }
      }
    }
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
  return sum/sumWeight;
}  

/**
 * Total sample count in the square window of this radius around cell (nx,ny), skipping indices
 * outside the grid; radius 1 covers up to 9 cells.
 */
protected int tempGridCount(int nx,int ny,int radius) throws Exception {
  try {
    int count = 0;
    for (int ix=nx - radius;ix<=nx + radius;ix++) {
      for (int iy=ny - radius;iy<=ny + radius;iy++) {
        if (ix>=0 && ix<m_numCellsX && iy>=0 && iy<m_numCellsY) {
          count += m_tempCountGrid[ix][iy];
        }
      }
    }
    return count;
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}

/**
 * Without a blob grid, each empty cell is filled from every sampled cell in the whole grid,
 * weighted by 1/(1+d²) times that cell's accumulated weight, so the cost grows with the square of
 * the cell count.
 */
public void handleChildBlobGrid() throws Exception {
  try {
    // Convert sums into averages
    float minValid = Float.MAX_VALUE;
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        if (m_tempCountGrid[ix][iy] >= 1) {
          m_grid[ix][iy] = m_tempSumGrid[ix][iy] / m_tempWeightGrid[ix][iy];
          minValid = Math.min(minValid,m_tempWeightGrid[ix][iy]);
        }
      }
    }

    // Fill in holes by averaging with neighbors
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        if (m_tempCountGrid[ix][iy] < 1) {
          float sum = 0;
          float sumWeight = 1e-30f;
          
          for (int nx=0;nx<m_numCellsX;nx++) {
            for (int ny=0;ny<m_numCellsY;ny++) {
              if (m_tempCountGrid[nx][ny] >= 1) {
                int dx = ix-nx;
                int dy = iy-ny;
                float w = 1.0f / (1.0f + (float)(dx*dx+dy*dy));
                w *= m_tempWeightGrid[nx][ny];
                
                sum += w * m_grid[nx][ny];
                sumWeight += w;
              }
            }
          }
          
          m_grid[ix][iy] = sum / sumWeight;
          // A filled cell gets the smallest real weight, so later use of the weight grid treats it
          // like the least-supported sampled cell.
          m_tempWeightGrid[ix][iy] = minValid;
        }
      }
    }
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * The blob grid is computed first from the samples it received through addValueToUpdateArrays,
 * because empty fine cells are filled from it.
 */
public void handleParentGrid() throws Exception {
  try {
    // Compute the blob grid first
    m_blobGrid.computeGridFromTemp();
        
    // Convert sums into averages
    float minValid = Float.MAX_VALUE;
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        if (m_tempCountGrid[ix][iy] >= 1) {
          m_grid[ix][iy] = m_tempSumGrid[ix][iy] / m_tempWeightGrid[ix][iy];
          minValid = Math.min(minValid,m_tempWeightGrid[ix][iy]);
        }
      }
    }

    
    // Fill holes by sampling the blob grid, with a small weight
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        if (m_tempCountGrid[ix][iy] < 1) {
          double x = m_originX + ix*m_cellSizeX;
          double y = m_originY + iy*m_cellSizeY;
          // Empty cells sample the blob grid within 4 blob cells and get a tenth of the smallest
          // real weight, so in the smoothing below a real sample outweighs a filled value ten to
          // one at equal distance.
          m_grid[ix][iy] = m_blobGrid.getTempValue(x,y,4);
          m_tempWeightGrid[ix][iy] = 0.1f * minValid;
        }
      }
    }

    // Smooth the filled values
    int rad = 10;
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        float sum = 0;
        float sumWeight = 1e-30f;
        
        int maxIndexX = Math.min(ix+rad,m_numCellsX-1);
        int minIndexX = Math.max(ix-rad,0);
        int maxIndexY = Math.min(iy+rad,m_numCellsY-1);
        int minIndexY = Math.max(iy-rad,0);
        
        for (int nx=minIndexX;nx<=maxIndexX;nx++) {
          for (int ny=minIndexY;ny<=maxIndexY;ny++) {
            int dx = ix-nx;
            int dy = iy-ny;
            float w = 1.0f / (1.0f + (float)(dx*dx+dy*dy));
            w *= m_tempWeightGrid[nx][ny];

            sum += w * m_grid[nx][ny];
            sumWeight += w;
          }
        }
        
        m_tempSumGrid[ix][iy] = sum / sumWeight;
      }
    }
    
    // Copy back
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        m_grid[ix][iy] = m_tempSumGrid[ix][iy];      
      }
    }
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * Takes the blob path only when prepareTempArrays(true) created a blob grid.
 */
public void computeGridFromTemp() throws Exception {
  try {
    if (m_numAddedToTemp < 1)
      throw new Exception("m_numAddedToTemp < 1");
      
    if (m_blobGrid == null)
      handleChildBlobGrid();
    else
      handleParentGrid();
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
    throw error; 
  }
}


/**
 * Adds one sample to the cell holding (x,y): value times weight to the sum, weight to the total, 1
 * to the count, with the weight's sign dropped. The blob grid is prepared without its own blob
 * grid, so the cascade stops one level down. Errors are recorded but not rethrown, and the sample
 * counter is already raised when indexing fails.
 */
public void addValueToUpdateArrays(double x,double y,float v,float w) {
  try {
    w = Math.abs(w);
    
    m_minAddedWeight = Math.min(m_minAddedWeight,w);
    m_numAddedToTemp++;
    
    prepInternalIndex(x,y);
    m_tempWeightGrid[TempIndexX][TempIndexY] += w;
    m_tempSumGrid[TempIndexX][TempIndexY] += v * w;
    m_tempCountGrid[TempIndexX][TempIndexY]++;
    
    if (m_blobGrid != null) // only needed at top level
      m_blobGrid.addValueToUpdateArrays(x,y,v,w);   // cascades down
      
  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }
}

/**
 * The count array stays allocated, but prepareTempArrays reallocates all three arrays when the
 * weight array is null, so calling it again restores a full set.
 */
public void freeTempArrays() {
  try {
    m_minAddedWeight = Float.MAX_VALUE;
    m_tempWeightGrid = null;
    m_tempSumGrid = null;
    m_numAddedToTemp = 0;
    m_blobGrid = null;
    
    System.gc(); // garbage collector
    
  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }
}

/**
 * Allocates the temp arrays when missing or when their dimensions differ from the grid's, so the
 * grid must already exist. Errors are recorded but not rethrown.
 */
public void prepareTempArrays(boolean prepareBlob) {
  try {
    m_minAddedWeight = Float.MAX_VALUE;
    m_numAddedToTemp = 0;
    
    if (m_tempWeightGrid == null) {
      m_tempWeightGrid = new float[m_numCellsX][m_numCellsY];
      m_tempSumGrid = new float[m_numCellsX][m_numCellsY];
      m_tempCountGrid = new int[m_numCellsX][m_numCellsY];
    }
    
    if (m_tempWeightGrid.length != m_grid.length) {
      m_tempWeightGrid = new float[m_numCellsX][m_numCellsY];
      m_tempSumGrid = new float[m_numCellsX][m_numCellsY];
      m_tempCountGrid = new int[m_numCellsX][m_numCellsY];
    }
    if (m_tempWeightGrid[0].length != m_grid[0].length) {
      m_tempWeightGrid = new float[m_numCellsX][m_numCellsY];
      m_tempSumGrid = new float[m_numCellsX][m_numCellsY];
      m_tempCountGrid = new int[m_numCellsX][m_numCellsY];
    }
    
    for (int ix=0;ix<m_numCellsX;ix++) {
      for (int iy=0;iy<m_numCellsY;iy++) {
        m_tempWeightGrid[ix][iy] = 1e-30f;
        m_tempSumGrid[ix][iy] = 0;
        m_tempCountGrid[ix][iy] = 0;        
      }
    }
    
    if (prepareBlob) {
      // Create an axisgrid with m_numCellsPerBlob x m_numCellsPerBlob grid cells per sample    
      int numBlobsX = 1 + m_numCellsX / m_numCellsPerBlob;
      int numBlobsY = 1 + m_numCellsY / m_numCellsPerBlob;
      
      // With 20 cells per blob the first blob position lies 9.5 cells past the origin, midway
      // between cell positions 9 and 10, the middle of cells 0 to 19.
      double blobOriginX = m_originX + (m_numCellsPerBlob/2.0-0.5)*m_cellSizeX;
      double blobOriginY = m_originY + (m_numCellsPerBlob/2.0-0.5)*m_cellSizeY;
      
      double blobSizeX = m_cellSizeX * m_numCellsPerBlob;
      double blobSizeY = m_cellSizeY * m_numCellsPerBlob;
      
      if (m_blobGrid == null)
        m_blobGrid = new AxisGrid(blobOriginX,blobOriginY, blobSizeX,blobSizeY, numBlobsX,numBlobsY);

      // An existing blob grid is kept only when compare reports this geometry; otherwise it is
      // replaced.
      if (!m_blobGrid.compare(blobOriginX,blobOriginY, blobSizeX,blobSizeY, numBlobsX,numBlobsY))
        m_blobGrid = new AxisGrid(blobOriginX,blobOriginY, blobSizeX,blobSizeY, numBlobsX,numBlobsY);

      m_blobGrid.prepareTempArrays(false);
    } else {
      // Without a blob grid, computeGridFromTemp fills holes from this grid's own sampled cells.
      m_blobGrid = null;
    }

  } catch (Exception error) {
    ExceptionMonitor.add(error);
  }
}

}
