/*
 * Keeps a grid of map nodes, each collecting the first-break picks of shot–receiver pairs that
 * fall within a radius of it. It paints the nodes that hold picks as circles and loads the picks
 * of the clicked node into an ensemble. The expected order is prep to build the empty grid, add
 * for every pick, then finishedScanning to turn each node's table into plain arrays; save and read
 * persist those arrays to one binary file. Painting stores each node's pixel position and nearest
 * reads it, so pixel fields reflect only the transform of the last paint that drew the node.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Java2D_Paintable_BranchPickCollections implements Java2D_PaintableInterface
{
  
  /**
   * One grid node: picks are gathered in Table while scanning, then copied into the four parallel
   * arrays of Count entries, which are what saving, painting and selection use.
   */
  protected class PrecomputeLocation
  {
    public double X;
    public double Y;
    public int PixelX;
    public int PixelY;
    /**
     * Set to null once the arrays are filled, so picks can only be appended to a node before
     * finishedScanning or when it was not read from a version 1001 record.
     */
    protected Table_Abstract Table = new Table_Memory();
    /**
     * Column positions returned by column_append; every row write and read goes through them.
     */
    protected int IndexShotID;
    protected int IndexRecID;
    protected int IndexPick;
    protected int IndexOffset;
    /**
     * Stays 0 until finishedScanning or a read fills the arrays, so a freshly prepared node is
     * neither painted nor saved while its table grows.
     */
    public int Count = 0;
    public int[] ShotID;
    public int[] RecID;
    public float[] Pick;
    public float[] Offset;
  
    /**
     * Creates an empty node at world position (x, y) with the four pick columns; failures are
     * logged, not thrown.
     */
    public PrecomputeLocation(double x, double y)
    {
      try
      {
        Table = new Table_Memory();
        
        X = x;
        Y = y;
        
        IndexShotID = Table.column_append("ShotID", DataType.Int);
        IndexRecID = Table.column_append("ReceiverID", DataType.Int);
        IndexPick = Table.column_append("FBP_User", DataType.Float);
        IndexOffset = Table.column_append("Offset", DataType.Float);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
    
    /**
     * Reads one node record: a magic number, a version, then the position and picks. Unlike the
     * grid constructor it rethrows after logging, so read stops loading further records.
     */
    public PrecomputeLocation(RandomAccessFile file)
    throws Exception
    {
      try
      {
        int magic = file.readInt();
        if(magic != 876332) throw new Exception("magic != 876332");
        
        int version = file.readInt();
        
        IndexShotID = Table.column_append("ShotID", DataType.Int);
        IndexRecID = Table.column_append("ReceiverID", DataType.Int);
        IndexPick = Table.column_append("FBP_User", DataType.Float);
        IndexOffset = Table.column_append("Offset", DataType.Float);
        
        // Version 1000 stores picks one value at a time through the table, so finishedScanning is
        // needed to build the arrays.
        if(version == 1000)
        {
          X = file.readDouble();
          Y = file.readDouble();

          Count = file.readInt();
          for(int r = 0; r < Count; r++)
          {
            int row = Table.row_increment();

            Table.putInt(row, IndexShotID, file.readInt());
            Table.putInt(row, IndexRecID, file.readInt());
            Table.putFloat(row, IndexPick, file.readFloat());
            Table.putFloat(row, IndexOffset, file.readFloat());
          }
          
          finishedScanning();
        }
        else if(version == 1001)
        {
          // Version 1001 fills the arrays directly, so no table is kept.
          Table = null;
          
          X = file.readDouble();
          Y = file.readDouble();

          Count = file.readInt();
          ShotID = new int[Count];
          RecID = new int[Count];
          Pick = new float[Count];
          Offset = new float[Count];
          
          // Each pick takes 16 bytes, two ints and two floats of 4 bytes each; for Count 3 that is
          // 48 bytes.
          int numBytes = 16 * Count;
          ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
          // The whole block goes into the buffer's backing array and is then decoded in the same
          // order it was written.
          file.read(buffer.array(), 0, numBytes);
          
          for(int r = 0; r < Count; r++)
          {
            ShotID[r] = buffer.getInt();
            RecID[r] = buffer.getInt();
            Pick[r] = buffer.getFloat();
            Offset[r] = buffer.getFloat();
          }
        }
        else
        {     
          throw new Exception("bad version");
        }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    }

    /**
     * Copies every table row into the arrays and drops the table; a second call returns at once
     * because Table is already null.
     */
    public void finishedScanning()
    {
      try
      {
        if(Table == null) return;
        
        Count = Table.row_count();
        if(Count < 0) return;

        ShotID = new int[Count];
        RecID = new int[Count];
        Pick = new float[Count];
        Offset = new float[Count];

        for(int row = 0; row < Count; row++)
        {
          ShotID[row] = Table.getInt(row, IndexShotID);
          RecID[row] = Table.getInt(row, IndexRecID);
          Pick[row] = Table.getFloat(row, IndexPick);
          Offset[row] = Table.getFloat(row, IndexOffset);
        }

        Table = null;
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
    
    /**
     * Writes a node in the version 1001 layout; a node without picks writes nothing, which is why
     * the outer save removes such nodes before writing its count.
     */
    public void save(RandomAccessFile file)
    {
      try
      {
        if(Count < 1) return;
        
        int magic = 876332;
        int version = 1001;
        
        file.writeInt(magic);
        file.writeInt(version);
        
        if(version == 1001)
        {
          file.writeDouble(X);
          file.writeDouble(Y);
          
          int numBytes = 16 * Count;
          ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
          
          // The count precedes the packed block so the reader can size its arrays before reading
          // 16 * Count bytes.
          file.writeInt(Count);
          for(int row = 0; row < Count; row++)
          {
            buffer.putInt(ShotID[row]);
            buffer.putInt(RecID[row]);
            buffer.putFloat(Pick[row]);
            buffer.putFloat(Offset[row]);
          }
          
          file.write(buffer.array(), 0, numBytes);
        }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }
  }
  
  
  
  protected ArrayList<PrecomputeLocation> m_locations = new ArrayList<PrecomputeLocation>();
  protected String m_fileName;
  public double SelectedX;
  public double SelectedY;
  public int SelectedPixelX;
  public int SelectedPixelY;
  protected double m_spacing;
  protected double m_radius;
  /**
   * Kept squared so add can compare squared distances without a square root.
   */
  protected double m_radiusSquared;

  public Java2D_Paintable_BranchPickCollections(String fileName)
  {
    try
    {
      m_fileName = fileName;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Freezes every node after all picks are added; nodes read from a version 1001 record are
   * skipped because their table is already null.
   */
  public void finishedScanning()
  {
    try
    {
      for(PrecomputeLocation loc: m_locations)
        loc.finishedScanning();
      
      System.gc();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void save()
  {
    try
    {
      RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
      
      // Walking backwards lets empty nodes be removed by index without skipping the next one, and
      // removing them keeps the count written below equal to the number of records that follow.
      for(int n = m_locations.size() - 1; n >= 0; n--)
      {
        PrecomputeLocation loc = m_locations.get(n);
        if(loc.Count < 1)
          m_locations.remove(n);
      }
      
      int magic = 34553;
      int version = 1000;

      file.writeInt(magic);
      file.writeInt(version);

      if(version == 1000)
      {
        int count = count();

        file.writeInt(count);
        for(PrecomputeLocation loc: m_locations)
          loc.save(file);
      }
      
      file.close();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Replaces the current nodes with those in the file; a missing file leaves the collection empty,
   * and a failing node record stops the loop with the nodes read so far kept.
   */
  public void read()
  {
    try
    {
      freeMemory();
      
      if(!Tools_FileSystem.exists_file(m_fileName)) return;
      
      RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
      
      int magic = file.readInt(); if(magic != 34553) throw new Exception("magic != 34553");
      int version = file.readInt();
      
      if(version == 1000)
      {
        int count = file.readInt();

        for(int n = 0; n < count; n++)
        {
          m_locations.add(new PrecomputeLocation(file));
        }
      }
      
      file.close();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public boolean valid()
  {
    return m_locations.size() > 0;
  }
  
  public int count()
  {
    return m_locations.size();
  }

  public void deleteCurrentLocations()
  {
    try
    {
      freeMemory();
      // Saving after clearing leaves the file starting with a header and a node count of zero.
      save();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void freeMemory()
  {
    try
    {
      System.out.println("Java2D_Paintable_BranchPickCollections freeMemory");
      m_locations.clear();

      System.gc();
      System.gc();
      System.gc();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Loads the picks of the location nearest to the given pixel into the ensemble.
   */
  public boolean nearest(Ensemble ensemble, int px, int py)
  {
    try
    {
      // Traces are cleared before the search, so the ensemble is left empty even when no node is
      // found.
      ensemble.clearTraces(false);
      
      PrecomputeLocation best = null;
      
      // Distance is |dx| + |dy| in pixels; nodes 1000000 or more away are never chosen and on a
      // tie the earlier node wins. A click at (100, 50) against a node at (90, 58) gives 18.
      int minDist = 1000000;
      for(PrecomputeLocation loc : m_locations)
      {
        // Only nodes holding more than one pick are candidates.
        if(loc.Count > 1)
        {
          int dist = Math.abs(px - loc.PixelX) + Math.abs(py - loc.PixelY);
          if(dist < minDist)
          {
            minDist = dist;
            best = loc;
          }
        }
      }
      
      if(best == null) return false;
      
      SelectedX = best.X;
      SelectedY = best.Y;
      
      SelectedPixelX = best.PixelX;
      SelectedPixelY = best.PixelY;
      
      // The four header columns are registered on the ensemble and the returned indices are used
      // for every trace.
      int indexShotID = ensemble.dictionary().addEntry("Trace", "ShotID", DataType.Int);
      int indexRecID = ensemble.dictionary().addEntry("Trace", "ReceiverID", DataType.Int);
      int indexPick = ensemble.dictionary().addEntry("Trace", "FBP_User", DataType.Float);
      int indexOffset = ensemble.dictionary().addEntry("Trace", "Offset", DataType.Float);
  
      for(int row = 0; row < best.Count; row++)
      {
        EnsembleTrace trace = ensemble.addTrace();

        trace.header().putInt(indexShotID, best.ShotID[row]);
        trace.header().putInt(indexRecID, best.RecID[row]);
        trace.header().putFloat(indexPick, best.Pick[row]);
        trace.header().putFloat(indexOffset, best.Offset[row]);
      }
      
      RefractionStaticsProject.singleton().prepGeometryHeaders(ensemble, true, true);
      
      return true;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    return false;
  }

  /**
   * Builds a regular grid of empty locations covering the shot and receiver extents.
   */
  public void prep(double spacing, double radius)
  {
    try
    {
      // Resets the grid, discarding any picks already added.
      m_radius = radius;
      m_radiusSquared = radius * radius;
      
      m_spacing = spacing;
      
      m_locations.clear();

      Range_Double rx = new Range_Double();
      Range_Double ry = new Range_Double();
      
      // Shot and receiver coordinates are passed into the same rx and ry, so the grid spans the
      // extent those four calls leave in them.
      RefractionStaticsProject.singleton().shotTable().column_range("Easting", rx);
      RefractionStaticsProject.singleton().shotTable().column_range("Northing", ry);

      RefractionStaticsProject.singleton().receiverTable().column_range("Easting", rx);
      RefractionStaticsProject.singleton().receiverTable().column_range("Northing", ry);
      
      // Nodes start half a spacing inside the minimum and stop before the maximum: for x from 0 to
      // 100 with spacing 20 the columns are at 10, 30, 50, 70 and 90.
      for(double x = rx.rangeMin() + 0.5 * m_spacing; x < rx.rangeMax(); x += m_spacing)
      {
        for(double y = ry.rangeMin() + 0.5 * m_spacing; y < ry.rangeMax(); y += m_spacing)
        {
          PrecomputeLocation loc = new PrecomputeLocation(x, y);
          m_locations.add(loc);
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Adds a pick to every location within the radius of (x, y).
   */
  public void add(double x, double y, int shotID, int recID, float pick, float offset)
  {
    try
    {
      // Each pick is tested against every node, so one pick can land in several nodes; this must
      // run after prep and before finishedScanning, while the tables exist.
      for(PrecomputeLocation loc : m_locations)
      {
        double dx = x - loc.X;
        double dy = y - loc.Y;
        
        // The test is strict: with radius 50, a node 30 east and 40 north of the pick gives 900 +
        // 1600 = 2500, not below 2500, so it is skipped.
        if(dx*dx + dy*dy < m_radiusSquared)
        {
          int row = loc.Table.row_increment();
          
          loc.Table.putInt(row, loc.IndexShotID, shotID);
          loc.Table.putInt(row, loc.IndexRecID, recID);
          loc.Table.putFloat(row, loc.IndexPick, pick);
          loc.Table.putFloat(row, loc.IndexOffset, offset);
        }
      }
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  
  
  
  
  /**
   * Never reports itself dirty and paints only at level 0.
   */
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
  return false;
  }
  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
  return 0;
  }
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      if(paintParameter.PaintLevel != 0) return;

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;

      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();

      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      // Circles are 13 pixels across with their box offset by 6, so they sit about centered on the
      // node.
      int r = 13;
      int r2 = r/2;

      g2d.setColor(Color.magenta);
      for(PrecomputeLocation loc: m_locations)
      {
        if(loc.Count > 0)
        {
          // The pixel position is stored on the node because nearest compares clicks against it;
          // nodes without picks keep their old values.
          loc.PixelX = (int)(scaleX * loc.X + shiftX);
          loc.PixelY = (int)(scaleY * loc.Y + shiftY);
          
          g2d.drawOval(loc.PixelX - r2, loc.PixelY - r2, r, r);
        }
      }
     }
     catch (Exception ex)
     {
     ExceptionMonitor.add(ex);
     }
  }
  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
  }
  /**
   * Only nodes with picks widen the world range, matching what gets painted.
   */
  @Override
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {
    try
    {
      for(PrecomputeLocation loc: m_locations)
      {
        if(loc.Count > 0)
        {
          rangeX.expandRange(loc.X);
          rangeY.expandRange(loc.Y);
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public boolean ForceSymmetricalRange = false;
  
  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
  }
}
