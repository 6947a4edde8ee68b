/*
 * Describes a regular two-dimensional grid by its origin, cell size and cell count on each axis,
 * and maps world coordinates to the nearest cell index, clamped to the grid. From the same
 * settings it builds coarser grids by merging square blocks of cells, and it builds interpolators.
 * Path sampling calls prepInternalIndex for each node, so the shared Temp fields hold the last
 * node's values afterwards. Every method logs any exception to ExceptionMonitor and rethrows it.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class AxisGridBase
{
  public static final String Suffix = ".grid3d";

  //basic configuration data
  protected double m_originX = 0.0;
  protected double m_originY = 0.0;
  protected double m_cellSizeX = 100.0;
  protected double m_cellSizeY = 100.0;
  protected int    m_numCellsX = 1;
  protected int    m_numCellsY = 1;

  //function to create an AxisGrid_Interpolator
  public AxisGrid_Interpolator createAxisGrid_Interpolator() throws Exception
  {
    try
    {
      return new AxisGrid_Interpolator(m_originX,m_originY,m_cellSizeX,m_numCellsX,m_numCellsY);
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Clamps x-N into [0, numCellsX-1]; with maxIndexX it bounds a window of N cells on each side,
   * e.g. x=2, N=5, 10 cells gives 0..7.
   */
  protected int minIndexX(int x, int N)
  {
    int min = x - N;

    min = Math.max(0,min);
    min = Math.min(m_numCellsX-1,min);

    return min;
  }

  protected int maxIndexX(int x, int N)
  {
    int max = x + N;

    max = Math.max(0,max);
    max = Math.min(m_numCellsX-1,max);

    return max;
  }

  protected int minIndexY(int y, int N)
  {
    int min = y - N;

    min = Math.max(0,min);
    min = Math.min(m_numCellsY-1,min);

    return min;
  }

  protected int maxIndexY(int y, int N)
  {
    int max = y + N;

    max = Math.max(0,max);
    max = Math.min(m_numCellsY-1,max);

    return max;
  }

  public AxisGrid createAxisGrid(int binsPerBlob) throws Exception
  {
    try
    {
      // A count below 1 becomes 1, so the divisions below never divide by zero.
      binsPerBlob = Math.max(binsPerBlob,1);

      // Ceiling division keeps a partial block at the edge, e.g. 10 cells in blocks of 3 gives 4
      // coarse cells.
      int nx = m_numCellsX/binsPerBlob;
      if (m_numCellsX % binsPerBlob != 0) nx++;

      int ny = m_numCellsY/binsPerBlob;
      if (m_numCellsY % binsPerBlob != 0) ny++;

      double sx = binsPerBlob*m_cellSizeX;
      double sy = binsPerBlob*m_cellSizeY;

      // Moves the origin to the centre of the first block: 3 bins shift it by 1 cell, 2 bins by
      // half a cell.
      double ox = m_originX + (((double)binsPerBlob/2.0) - 0.5)*m_cellSizeX;
      double oy = m_originY + (((double)binsPerBlob/2.0) - 0.5)*m_cellSizeY;

      return new AxisGrid(ox,oy,sx,sy,nx,ny);
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public double originY() {return m_originY;}
  public double cellSizeY() {return m_cellSizeY;}
  public int numCellsY() {return m_numCellsY;}

  public double originX() {return m_originX;}
  public double cellSizeX() {return m_cellSizeX;}
  public int numCellsX() {return m_numCellsX;}

  //used to compute temporary indices for world coords
  public double TempWorldX = 0.0;
  public double TempWorldY = 0.0;
  public int    TempIndexX = 0;
  public int    TempIndexY = 0;

  public void prepInternalIndex(double x, double y) throws Exception
  {
    try
    {
      TempWorldX = x;
      TempWorldY = y;

      // Rounding gives the nearest cell centre, with index 0 centred on the origin, e.g. origin 0,
      // size 100: x=149 gives 1, and x=-80 gives -1, which is clamped to 0.
      double gridX = (x - m_originX)/m_cellSizeX;
      TempIndexX = (int)Math.round(gridX);
      TempIndexX = Math.max(TempIndexX,0);
      TempIndexX = Math.min(TempIndexX,m_numCellsX-1);

      double gridY = (y - m_originY)/m_cellSizeY;
      TempIndexY = (int)Math.round(gridY);
      TempIndexY = Math.max(TempIndexY,0);
      TempIndexY = Math.min(TempIndexY,m_numCellsY-1);
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public ArrayList<AxisGrid_PathNode> PathNodeList = new ArrayList<AxisGrid_PathNode>();
  public int PathNodeCount = 0;
  public double PathSegmentLength = 10.0;
  public double PathAzimuth;
  public double PathLength;

  public void prep_path_nodes(double sx, double sy, double rx, double ry) throws Exception
  {
    try
    {
      double dx = rx - sx;
      double dy = ry - sy;

      PathAzimuth    = Math.atan2(dy,dx);
      PathLength     = Math.sqrt(dx*dx + dy*dy);
      // There are at least 4 nodes, plus one per whole X cell of length, and both ends are
      // included, e.g. length 250 with cell size 100 gives 6 nodes 50 apart.
      PathNodeCount  = 4 + (int)(PathLength/m_cellSizeX);
      PathSegmentLength = PathLength/(PathNodeCount-1);

      dx /= (PathNodeCount-1);
      dy /= (PathNodeCount-1);

      // The list only grows and ends with at least one spare node; entries from index
      // PathNodeCount on keep stale values from earlier calls.
      while(PathNodeList.size() <= PathNodeCount)
      PathNodeList.add(new AxisGrid_PathNode());

      for(int n=0; n<PathNodeCount; n++)
      {
        AxisGrid_PathNode node = PathNodeList.get(n);

        node.Index      = n;
        node.WorldX     = sx + dx*n;
        node.WorldY     = sy + dy*n;

        prepInternalIndex(node.WorldX,node.WorldY);
        node.IndexX     = TempIndexX;
        node.IndexY     = TempIndexY;
      }
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public boolean compare(AxisGridBase grid) throws Exception
  {
    try
    {
      // Sends this grid's settings to the other grid, so the tolerances used are those in the
      // overload below.
      return grid.compare(m_originX,m_originY,m_cellSizeX,m_cellSizeY,m_numCellsX,m_numCellsY);
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  public boolean compare(double ox, double oy, double sx, double sy, int nx, int ny) throws Exception
  {
    try
    {
      // Cell counts must match exactly, cell sizes within 0.01 and origins within 1.0 world unit.
      if (nx != m_numCellsX) return false;
      if (ny != m_numCellsY) return false;
      if (Math.abs(m_cellSizeX - sx) > 0.01) return false;
      if (Math.abs(m_cellSizeY - sy) > 0.01) return false;
      if (Math.abs(m_originX - ox) > 1.0) return false;
      if (Math.abs(m_originY - oy) > 1.0) return false;

      return true;
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }
}
