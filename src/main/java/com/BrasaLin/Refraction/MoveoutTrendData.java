/*
 * Keeps a list of map locations, each holding a picked offset-versus-time curve, and blends those
 * curves into a time trend for any map point and offset. The selection methods, setSelected and
 * the file readers change the shared list and the Selected location. getTime, interpolate,
 * getVelocity and the two ensemble shift methods read them. The Java2D callbacks draw the
 * locations on a map and the selected or interpolated curve on a branch plot. Pixel picking relies
 * on mapPaint having stored each location's pixel position first.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Refraction.IMoveoutTrendData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Serves both as the paintable layer for the map and branch views and as the trend source used to
 * shift ensemble traces. m_list and Selected are the state shared by both roles.
 */
public class MoveoutTrendData extends GenericObjectListener implements Java2D_PaintableInterface, IMoveoutTrendData
{
  //------------------------------------------------------------------------------------------------------------------
  public enum PlotType
  {
    /**
     * The ordinals of these values are the supplementalData codes tested by Java2D_Paint and
     * Java2D_RangeWorld. None matches neither test, so nothing is painted or ranged for it.
     */
    None
    , Map
    , Branch
  };

  //------------------------------------------------------------------------------------------------------------------
  public boolean ApplyLMO = false;
  /**
   * ApplyLMO and ApplyTrendData only change the curves branchPaint draws, through
   * prepShiftedTimes. Stored picks and getTime results are left as they are.
   */
  public boolean ApplyTrendData = false;
  /**
   * Divides offset in prepShiftedTimes: with 2000, a pick at offset 3000 is drawn 1500 earlier
   * when ApplyLMO is set.
   */
  public double LmoVel = 2000.0;
  
  //------------------------------------------------------------------------------------------------------------------
  public static class Location
  {
    public double X;
    public double Y;
    /**
     * Written only by mapPaint, so removeLocation and selectLocation compare against positions
     * from the last map paint.
     */
    public int PixelX;
    public int PixelY;
    /**
     * Time and Offset are parallel arrays, one pick per index. Offsets are expected to ascend,
     * because getTimeAtOffset scans for the first larger offset and maxOffset takes the last
     * entry.
     */
    public float[] Time;
    public float[] Offset;
    /**
     * Alpha and Beta hold the slope and intercept of the segment ending at each pick. They are
     * filled by computeAlphaBeta and go stale whenever Time or Offset are replaced.
     */
    public float[] Alpha;
    public float[] Beta;
    //----------------------------------------------------------------------------------------------------------------
    public void computeAlphaBeta() throws Exception
    {
      // Joins the picks into straight segments starting at the origin. Example: Offset {1000,3000}
      // and Time {400,800} give Alpha[0]=0.4, Beta[0]=0, then Alpha[1]=(800-400)/(3000-1000)=0.2,
      // Beta[1]=400-1000*0.2=200.
      try
      {
        // A location with no picks keeps null Alpha and Beta, so getTimeAtOffset cannot be used on
        // it.
        if (Time == null)
          return;
        Alpha = new float[Time.length];
        Beta = new float[Time.length];
        float oldOff = 0;
        float oldTime = 0;
        for (int n = 0; (n < Time.length); n++)
        {
          // Each segment runs from the previous pick, or from (0,0) for the first one, to this
          // pick. The line therefore passes through both end points.
          Alpha[n] = (Time[n] - oldTime) / (Offset[n] - oldOff);
          Beta[n] = oldTime - (oldOff * Alpha[n]);
          oldTime = Time[n];
          oldOff = Offset[n];
        } // end for each
      } // end try
      catch (Exception ex)
      { 
        ExceptionMonitor.add(ex); 
        throw ex;
      }
    } // end compute
    
    //----------------------------------------------------------------------------------------------------------------
    public Location()
    {
    } // end constructor

    public Location(int count)
    {
      try
      {
        // Unlike setCount, a failure here is only recorded and is not rethrown.
        Time = new float[count];
        Offset = new float[count];
      } // end
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }

    public Location(RandomAccessFile file) throws Exception
    {
      try
      {
        // Reads the record written by save(RandomAccessFile): magic, version, X, Y, count, then
        // count pairs of time followed by offset.
        int magic = file.readInt();
        if (magic != 20987654)
          throw new Exception("magic != 20987654");
        int version = file.readInt();
        if (version != 1000)
          throw new Exception("bad version");
        X = file.readDouble();
        Y = file.readDouble();
        int len = file.readInt();
        Offset = new float[len];
        Time = new float[len];
        for (int n = 0; (n < Time.length); n++)
        {
          Time[n] = file.readFloat();
          Offset[n] = file.readFloat();
        } // end for each
        // Slopes are not stored in the file, so they are rebuilt after reading.
        computeAlphaBeta();
      } // end try
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    }

    /**
     * True only when at least one offset exists. getTime skips every other location.
     */
    public boolean okay()
    {
      if (Offset == null)
        return (false);
      if (Offset.length < 1)
        return (false);
      return (true);
    }

    public void setCount(int count) throws Exception
    {
      try
      {
        // Fresh zero-filled arrays replace the old ones. Alpha and Beta keep their old values
        // until computeAlphaBeta runs, as it does in setSelected.
        Time = new float[count];
        Offset = new float[count];
      } // end
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    }

    public void save_csv(BufferedWriter writer) throws Exception
    {
      try
      {
        // A location with no picks writes nothing. Time must be non-null here.
        if (Time.length < 1)
        {
          return;
        }
        // Output is a header line "Location,X,Y,count" with coordinates truncated to whole
        // numbers, then one "offset,time" line per pick.
        writer.write("Location,");
        writer.write(String.valueOf((long) X) +",");
        writer.write(String.valueOf((long) Y) +",");
        writer.write(String.valueOf(Time.length));
        writer.newLine();
        for (int n = 0; (n < Time.length); n++)
        {
          // Adding 0.5 before the long cast rounds non-negative values to the nearest whole
          // number: 1234.6 becomes 1235, and 1234.4 becomes 1234.
          writer.write(String.valueOf((long) (0.5f + Offset[n])) +",");
          writer.write(String.valueOf((long) (0.5f + Time[n])));
          writer.newLine();
        } // end for each
      } // end try
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    } // end save

    public void save_slb(BufferedWriter writer) throws Exception
    {
      try
      {
        if (Time.length < 1)
        {
          return;
        }
        // The header line has six right-aligned 12-character fields: X, Y, the text NOT_USED and
        // three zeros.
        String s = "";
        s += String.format("%12d", (long) X);
        s += String.format("%12d", (long) Y);
        s += String.format("%12s", "NOT_USED");
        s += String.format("%12d", 0);
        s += String.format("%12d", 0);
        s += String.format("%12d", 0);
        writer.write(s);
        writer.newLine();
        for (int n = 0; (n < Time.length); n++)
        {
          s = "";
          // Width 48 spans the first four header columns, so each offset lines up under the fourth
          // column, followed by its time in a 12-character field.
          s += String.format("%48d", (long) (0.5f + Offset[n]));
          s += String.format("%12d", (long) (0.5f + Time[n]));
          writer.write(s);
          writer.newLine();
        } // end for each
      } // end try
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    } // end save

    
    
    
    /**
     * Writes the layout that the RandomAccessFile constructor reads. Errors are only recorded, so
     * the outer save goes on to the next location.
     */
    public void save(RandomAccessFile file)
    {
      
      try
      {
        int magic = 20987654;
        int version = 1000;
        file.writeInt(magic);
        file.writeInt(version);
        // version is fixed at 1000 just above, so this branch always runs.
        if (version == 1000)
        {
          file.writeDouble(X);
          file.writeDouble(Y);
          file.writeInt(Time.length);
          for (int n = 0; (n < Time.length); n++)
          {
            file.writeFloat(Time[n]);
            file.writeFloat(Offset[n]);
          } // end for each
        } // end if version
      } // end try
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
    }

    /**
     * Uses the segment of the first pick whose offset exceeds the requested one. Past the last
     * pick, the last segment is extrapolated. With the example in computeAlphaBeta, offset 2000
     * gives 0.2*2000+200=600, and offset 4000 gives 1000.
     */
    public float getTimeAtOffset(float offset) throws Exception
    {
      try
      {
        if (Time == null)
          throw new Exception("Time == null");        
        int num = Time.length;
        for (int n = 0; (n < num); n++)
        {
          if (offset < Offset[n])
          {
            // An offset equal to a pick falls to the next segment. Both segments meet at that
            // pick, so the time is the same either way.
            return (Alpha[n] * offset) + Beta[n];
          }
        } // end for each
        return (Alpha[num - 1] * offset) + Beta[num - 1];
      } // end try
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
        throw ex;
      }
    } // end getTime
  } // end Location

  //------------------------------------------------------------------------------------------------------------------
  protected ArrayList<Location> m_list = new ArrayList<>();

  //------------------------------------------------------------------------------------------------------------------
  public void deleteDead()
  {
    try
    {
      // Walks backwards so that removing an entry does not shift the indices still to be visited.
      for (int n = m_list.size() - 1; (n >= 0); n--)
      {
        Location loc = m_list.get(n);
        if (loc.Offset == null)
        {
          System.out.println("deleteDead n = " + n);
          m_list.remove(n);
        }
      }
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end deleteDead

  //------------------------------------------------------------------------------------------------------------------
  /**
   *
   * @param px - pixel X
   * @param py - pixel Y
   */
  public void removeLocation(int px, int py)
  {
    // Removes the location nearest the pixel, if it lies within the threshold. Locations without
    // picks are dropped first.
    try
    {
      deleteDead();
      // Distance is Manhattan in pixels and must be under 25. Each closer hit lowers the limit, so
      // the nearest one wins and the earlier entry wins a tie.
      int minDist = 25;
      int index = -1;
      Location nearest = null;
      for (int n = 0; (n < m_list.size()); n++)
      {
        Location loc = m_list.get(n);
        int dist = Math.abs(loc.PixelX - px) + Math.abs(loc.PixelY - py);
        if (dist < minDist)
        {
          index = n;
          minDist = dist;
          nearest = loc;
        } // end if
      } // end for each

      if (index >= 0)
        m_list.remove(index);
      // Stops Selected from pointing at a location that has just been removed.
      if (nearest == Selected)
        Selected = null;
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end remove location

  //------------------------------------------------------------------------------------------------------------------
  public Location Selected = null;

  //------------------------------------------------------------------------------------------------------------------
  public void selectLocation_Coords(double x, double y, double minDist)
  {
    // Picks the location nearest (x, y) by Manhattan distance in world units below minDist. If
    // none qualifies, a new empty location is created there and becomes Selected.
    try
    {
      deleteDead();
      Selected = null;
      for (Location loc : m_list)
      {
        double dist = Math.abs(loc.X - x) + Math.abs(loc.Y - y);
        if (dist < minDist)
        {
          Selected = loc;
          // Lowering minDist makes later hits replace earlier ones only when they are strictly
          // closer.
          minDist = dist;
        } // end if
      } // end for each

      if (Selected == null) // make a new one
      {
        // addLocation sets Selected itself. The new location has no picks, so a later deleteDead
        // drops it until setSelected adds it back.
        addLocation(x, y);
      } // end make a new one
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end select location

  //------------------------------------------------------------------------------------------------------------------
  /**
   *
   * @param px - pixel X
   * @param py - pixel Y
   * @param x  - coord X
   * @param y  - coord Y
   */
  public void selectLocation(int px, int py, double x, double y)
  {
    // Same rule as selectLocation_Coords, but it matches pixel positions from the last mapPaint
    // within 25 Manhattan pixels. World coordinates are used only when a new location is created.
    try
    {
      deleteDead();
      Selected = null;
      int minDist = 25;
      for (Location loc : m_list)
      {
        int dist = Math.abs(loc.PixelX - px) + Math.abs(loc.PixelY - py);
        if (dist < minDist)
        {
          Selected = loc;
          minDist = dist;
          // r is only printed and does not affect which location is chosen.
          double dx = Math.abs(x-loc.X);
          double dy = Math.abs(y-loc.Y);
          double r = Math.sqrt((dx*dx) + (dy*dy) + 1.0e-8);
          System.out.println("selectLocation r = " + r + " minDist = " + minDist);
        } // end if
      } // end for each

      if (Selected == null) // make a new one
      {
        addLocation(x, y);
      } // end make a new one
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end select location

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Create and add location.
   *
   * @param x
   * @param y
   * @return returns created location.
   */
  public Location addLocation(double x, double y)
  {
    // The new location has null Time and Offset, so okay() is false for it until picks are set.
    try
    {
      Selected = new Location();
      Selected.X = x;
      Selected.Y = y;
      m_list.add(Selected);
      System.out.println("addLocation ");
      return (Selected);
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return (null);
    }
  } // end addLocation

  //------------------------------------------------------------------------------------------------------------------
  public void clear()
  {
    // Also marks the interpolated trend invalid, so branchPaint stops drawing it.
    m_list.clear();
    Selected = null;
    InterpolatedValid = false;
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Set the selected location from the lists passed in.
   *
   * @param num
   * @param off
   * @param time
   */
  public void setSelected(int num, float[] off, float[] time)
  {
    try
    {
      // Does nothing when num is below 1 or when no location is selected.
      if (num < 1)
      {
        return;
      }
      if (Selected == null)
      {
        return;
      }
      // An empty selection dropped by deleteDead before its picks came goes back in the list.
      if (!m_list.contains(Selected))
        m_list.add(Selected);

      // off and time must each hold at least num entries. Only the first num are copied.
      Selected.setCount(num);
      for (int n = 0; (n < num); n++)
      {
        Selected.Offset[n] = off[n];
        Selected.Time[n] = time[n];
      } // end for each
      // Rebuilds the segments so that getTime and getTimeAtOffset see the new picks.
      Selected.computeAlphaBeta();
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end set selected

  //------------------------------------------------------------------------------------------------------------------
  public float[] m_interpOffset = new float[60];
  /**
   * Fixed 60-sample buffers filled by interpolate and drawn by branchPaint when the selection has
   * no picks.
   */
  public float[] m_interpTime = new float[60];
  public boolean InterpolatedValid = false;
  
  public void interpolate()
  {
    try
    {
      // Samples the trend at Selected's position from the other locations only. The flag stays
      // false if there is nothing to sample from or no selection.
      InterpolatedValid = false;
      // Counts locations other than Selected, so a selection that is the only picked location
      // produces no trend.
      if (numValidLocations(false) < 1)
      {
        return;
      }

      if (m_list.size() < 1)
      {
        return;
      }

      if (Selected == null)
      {
        return;
      }

      // Samples run from 0.1 up to 10% past the largest offset. With maxOffset 3000, max is 3300
      // and the step is 3300/59, about 55.9.
      float max = 1.1f * maxOffset();
      int num = m_interpOffset.length;
      for (int n = 0; (n < num); n++)
      {
        float off = 0.1f + ((n * max) / (num - 1));
        // Passing false leaves Selected out, so the curve is a prediction from its neighbours.
        float time = getTime(Selected.X, Selected.Y, off, false);
        m_interpOffset[n] = off;
        m_interpTime[n] = time;
      }
      InterpolatedValid = true;
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  public float maxOffset()
  {
    try
    {
      // Starts at 1000, so the result is never below 1000 even when all picks are shorter or none
      // exist.
      float max = 1000.0f;
      for (Location loc : m_list)
      {
        if (loc.Offset != null)
        {
          // Takes the last pick as the largest, relying on ascending offsets.
          float x = loc.Offset[loc.Offset.length - 1];
          max = Math.max(max, x);
        }
      } // end for each
      return (max);
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return (1000.0f);
    }
  } // end max offset

  //------------------------------------------------------------------------------------------------------------------
  public void save(String fileName) throws Exception
  {
    try
    {
      // Dropping unpicked locations first makes the written count match the records that follow.
      deleteDead();
      // Layout: magic 34534511, version 1000, location count, then one Location record each.
      RandomAccessFile file = new RandomAccessFile(fileName, "rw");
      int magic = 34534511;
      int version = 1000;
      file.writeInt(magic);
      file.writeInt(version);
      if (version == 1000)
      {
        file.writeInt(m_list.size());
        for (Location loc : m_list)
        {
          loc.save(file);
        } // end for each location
      } // end if version
      file.close();
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end save

  //------------------------------------------------------------------------------------------------------------------
  public void save_slb(String fileName) throws Exception
  {
    BufferedWriter writer = null;
    try
    {
      deleteDead();
      // FileWriter replaces any existing file content.
      writer = new BufferedWriter(new FileWriter(fileName));
      for (Location loc : m_list)
      {
        loc.save_slb(writer);
      } // end for each location
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }

    // Flush and close run only after every location is written. A failure here is recorded, not
    // thrown.
    try
    {
      if (writer != null)
      {
        writer.flush();
        writer.close();
      }
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end save_slb

  //------------------------------------------------------------------------------------------------------------------
  public void save_csv(String fileName) throws Exception
  {
    BufferedWriter writer = null;
    try
    {
      deleteDead();
      writer = new BufferedWriter(new FileWriter(fileName));
      for (Location loc : m_list)
      {
        loc.save_csv(writer);
      } // end for each location
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }

    try
    {
      if (writer != null)
      {
        writer.flush();
        writer.close();
      }
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end save_csv

  //------------------------------------------------------------------------------------------------------------------
  public void read(String fileName) throws Exception
  {
    try
    {
      // The list is emptied before the file check, so a missing file leaves no locations and no
      // selection.
      Selected = null;
      m_list.clear();
      if (!Tools_FileSystem.exists_file(fileName))
        return;
      RandomAccessFile file = new RandomAccessFile(fileName, "rw");
      int magic = file.readInt();
      if (magic != 34534511)
        throw new Exception("magic != 34534511");
      int version = file.readInt();
      // Any other version reads no locations and raises no error.
      if (version == 1000)
      {
        int num = file.readInt();
        for (int n = 0; (n < num); n++)
        {
          m_list.add(new Location(file));
        } // end for each
      } // end if version
      file.close();
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end read

  //------------------------------------------------------------------------------------------------------------------
  public float getVelocity(double x, double y, float offset) throws Exception
  {    
    try
    {
      // Estimates apparent velocity from the time difference across a window of ±2% around the
      // offset, with Selected included.
      float minOff =  0.98f*offset;
      minOff = Math.max(minOff, 0);
      float maxOff = 1.02f*offset;
      float t0 = getTime(x,y,minOff, true);
      float t1 = getTime(x,y,maxOff, true);
      // If time does not increase across the window, 30000 is returned in place of an infinite
      // velocity.
      if (t1 <= t0) // infinite velocity
        return (30000);
      
      // Example: offset 1000 gives a window of 980 to 1020. If t0=490 and t1=510,
      // v=1000*40/20=2000. The result is then clamped to 100..35000.
      float v = 1000.0f*(maxOff - minOff) / (t1 - t0);
      v = Math.min(v, 35000.0f);
      v = Math.max(v, 100.0f);
      return (v);      
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end getVelocity
  
  //------------------------------------------------------------------------------------------------------------------
  public float getTime(double x, double y, float offset, boolean includeSelected) throws Exception
  {
    try
    {
      // Returns a weighted average of each usable location's time at this offset. Weight falls off
      // with the fourth power of distance measured in thousands of coordinate units.
      double sumTime = 0.0;
      // The tiny starting weight keeps the division finite. Since count is checked below, it only
      // matters when the weights underflow.
      double sumWeight = 1.0e-80;
      int count = 0;
      for (Location loc : m_list)
      {
        if ((loc == Selected) && (includeSelected == false))
        {
          continue;
        }
        if (!loc.okay())
        {
          continue;
        }
        count++;
        double dx = 0.001 * (x - loc.X);
        double dy = 0.001 * (y - loc.Y);
        double rsq = (dx * dx) + (dy * dy);
        // A location 1000 units away has rsq=1 and w=0.5. At 2000 units, rsq=4 and w=1/17, about
        // 0.059. At zero distance, w=1.
        double w = 1.0 / (1.0 + (rsq * rsq));
        // Each location extrapolates its own curve, so far offsets still use its last segment.
        float time = loc.getTimeAtOffset(offset);
        sumTime += w * time;
        sumWeight += w;
      } // end for each

      // With no usable location, 0 is returned instead of an average.
      if (count < 1)
      {
        return (0.0f);
      }

      return ((float) (sumTime / sumWeight));
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end get time

  //------------------------------------------------------------------------------------------------------------------
  public int numValidLocations(boolean includeSelected) throws Exception
  {
    try
    {
      int num = 0;
      // Counts every location with a non-null Offset, including an empty one that okay() would
      // reject.
      for (Location loc : m_list)
      {
        if (loc.Offset != null)
        {
          if (includeSelected)
          {
            num++;
          }
          else
          {
            if (loc != Selected)
            {
              num++;
            }
          }
        } // end if
      } // end for each

      return (num);
    } // end
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end num valid locations
  
  //------------------------------------------------------------------------------------------------------------------
  public void putShiftTimeInHeader(Ensemble ensemble, String headerName, boolean useEndpoints)  throws Exception
  {
    try
    {
      // Adds the float header entry, or reuses its index, before any early return, so the entry
      // always exists afterwards.
      int indexShift = ensemble.dictionary().addEntry("Trace", headerName, DataType.Float);
      
      // Every trace is zeroed first, so the header reads 0 when there is nothing to interpolate.
      for (int n=0; (n < ensemble.traceCount()); n++)
      {
        ensemble.trace(n).header().putFloat(indexShift, 0.0f);
      } // end for each trace
      
      if (numValidLocations(true) < 1)
      {
        return;
      }
      
      int indexMidX = ensemble.dictionary().getEntryIndex("Trace", "CdpX");
      int indexMidY = ensemble.dictionary().getEntryIndex("Trace", "CdpY");
      int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
      int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
      int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
      int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
      int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
      
      for (int n=0; (n < ensemble.traceCount()); n++)
      {
        EnsembleTrace trace = ensemble.trace(n);
        double off = trace.header().getDouble(indexOff);
        double x = trace.header().getDouble(indexMidX);
        double y = trace.header().getDouble(indexMidY);
        // The midpoint comes from the CdpX/CdpY headers, unlike applyShifts, which averages the
        // shot and receiver coordinates.
        float timeMid = getTime(x, y, (float) off, true);

        if (useEndpoints)
        {
          double sx = trace.header().getDouble(indexShotX);
          double sy = trace.header().getDouble(indexShotY);          
          float timeShot = getTime(sx, sy, (float) off, true);
          
          double rx = trace.header().getDouble(indexRecX);
          double ry = trace.header().getDouble(indexRecY);          
          float timeRec = getTime(rx, ry, (float) off, true);
          
          // Averages the trend at the midpoint, the shot and the receiver, each at the trace's own
          // offset.
          float time = (timeMid + timeShot + timeRec)/3.0f;
          
          // Stored negated, so adding it to a trace time removes the trend.
          trace.header().putFloat(indexShift, -time);
        }
        else
        {
          trace.header().putFloat(indexShift, -timeMid);
        }
      } // end for each trace            
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end put shift time into header
  
  //------------------------------------------------------------------------------------------------------------------
  public void applyShifts(Ensemble ensemble, boolean useEndpoints)  throws Exception
  {
    try
    {            
      if (numValidLocations(true) < 1)
      {
        return;
      }
      
      if (ensemble.traceCount() < 1) // nothing to do here.
      {
        return;
      }
      
      // Unlike putShiftTimeInHeader, no header entry is created and only the trace data is
      // changed.
      int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
      int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
      int indexRecX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
      int indexRecY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
      int indexOff = ensemble.dictionary().getEntryIndex("Trace", "Offset");
      
      for (int n=0; (n < ensemble.traceCount()); n++)
      {
        EnsembleTrace trace = ensemble.trace(n);
        double off = trace.header().getDouble(indexOff);        
        double sx = trace.header().getDouble(indexShotX);
        double sy = trace.header().getDouble(indexShotY);
        double rx = trace.header().getDouble(indexRecX);
        double ry = trace.header().getDouble(indexRecY);
        
        // The midpoint is the mean of the shot and receiver positions, not a stored CDP header.
        double x = 0.5 * (sx+rx);
        double y = 0.5 * (sy+ry);
        
        float timeMid = getTime(x, y, (float) off, true);

        if (useEndpoints)
        {
          float timeShot = getTime(sx, sy, (float) off, true);          
          float timeRec = getTime(rx, ry, (float) off, true);          
          float time = (timeMid + timeShot + timeRec)/3.0f;
          // Moves the trace's first-sample coordinate by the negated trend time, so samples line
          // up as if the trend were removed.
          trace.data().addShiftToFirstSampleCoord(-time);
        }
        else
        {
          trace.data().addShiftToFirstSampleCoord(-timeMid);
        }
      } // end for each trace            
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  } // end apply shifts
  
  //------------------------------------------------------------------------------------------------------------------
  // Java2D_PaintableInterface
  //------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
    // Returning false leaves cached image handling to the caller.
    return (false);
  } // end image contents dirty
  
  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
    // Only paint level 1 exists. mapPaint and branchPaint return at any other level.
    return (1);
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      // supplementalData is compared with PlotType ordinals, so the caller must pass Map or Branch
      // ordinals.
      if (supplementalData == PlotType.Map.ordinal())
      {
        mapPaint(paintParameter);
      }

      if (supplementalData == PlotType.Branch.ordinal())
      {
        branchPaint(paintParameter);
      }
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {
    try
    {
      // The branch plot adds no world extent. The map plot extends the range by every location,
      // picked or not.
      if (supplementalData == PlotType.Branch.ordinal())
      {
        return;
      }

      if (supplementalData != PlotType.Map.ordinal())
      {
        return;
      }

      for (Location loc : m_list)
      {
        rangeX.expandRange(loc.X);
        rangeY.expandRange(loc.Y);
      } // end for each
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end Java2D_RangeWorld

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
  }
  
  //------------------------------------------------------------------------------------------------------------------
  protected Color m_acceptZoneColor = new Color(100,255,100,140);
  /**
   * DrawAcceptanceZone and AcceptZoneRadius control the band drawn by drawAccept, which extends
   * AcceptZoneRadius above and below the curve in time units.
   */
  public boolean DrawAcceptanceZone = true;
  public double AcceptZoneRadius = 40;
  /**
   * Holds 180 polygon points, and drawAccept uses 2*length+2 of them, so it handles curves of up
   * to 89 points.
   */
  protected int[] m_pixelX = new int[180];
  protected int[] m_pixelY = new int[180];
  /**
   * Scratch buffer filled by prepShiftedTimes and shared by drawAccept and branchPaint.
   */
  protected float[] m_shiftedTime = new float[200];
  
  //------------------------------------------------------------------------------------------------------------------
  public void branchPaint(Java2D_PaintParameter paintParameter)
  {
    try
    {
      // Draws the selected location's picks when it has any. Otherwise it draws the interpolated
      // trend, if one is valid.
      if (paintParameter.PaintLevel != 1)
      {
        return;
      }
      
      if (Selected == null)
      {
        return;	
      }

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
      g2d.setColor(Color.green);
      
      int size = 19;
      int h = size / 2;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      // With picks, the acceptance band and a solid green curve are drawn, and the interpolated
      // trend is skipped.
      if ((Selected != null) && (Selected.Offset != null))
      {
        if (DrawAcceptanceZone)
        {
          drawAccept(paintParameter, Selected.Offset, Selected.Time);
        }
        
        // Reset because drawAccept switches the colour to the zone fill.
        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
        g2d.setColor(Color.GREEN);
        prepShiftedTimes(Selected.Offset, Selected.Time, Selected.Offset.length);
        
        // The curve starts at the origin, matching the first segment built by computeAlphaBeta.
        paintParameter.drawLine(0,0,Selected.Offset[0], m_shiftedTime[0]);
        
        for (int n=1; (n < Selected.Offset.length); n++)
        {
          paintParameter.drawLine(Selected.Offset[n-1], m_shiftedTime[n-1], Selected.Offset[n], m_shiftedTime[n]);
        } // end for each
        return;
      } // end if selected with valid offsets

      // no offsets picked yet, draw the interpolated trend instead
      if (InterpolatedValid)
      {
        // The interpolated curve is dashed orange and, unlike the picked curve, is not joined to
        // the origin.
        if (DrawAcceptanceZone)
        {
          drawAccept(paintParameter, m_interpOffset, m_interpTime);
        }
      
        g2d.setStroke(Tools_GraphicalObjectLibrary.DashStroke_3);
        g2d.setColor(Color.ORANGE);
        prepShiftedTimes(m_interpOffset, m_interpTime, m_interpOffset.length);
        for (int n=1; (n < m_interpOffset.length); n++)
        {
          paintParameter.drawLine(m_interpOffset[n-1], m_shiftedTime[n-1], m_interpOffset[n], m_shiftedTime[n]);
        } // end for each
      } // end valid interpolated
        
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end branch paint
  
  protected void prepShiftedTimes(float[] x, float[] t, int num)
  {
    // Fills m_shiftedTime for the first num points, optionally subtracting a linear moveout and
    // then the trend at Selected's position with Selected included. With ApplyTrendData on, a
    // picked curve therefore shows its residual against the blended trend.
    try
    {
      for (int n=0; (n < num); n++)
      {
        m_shiftedTime[n] = t[n];
        if (ApplyLMO)
        {
          // Example: with x=3000 and LmoVel 2000, this subtracts 1000*3000/2000 = 1500.
          m_shiftedTime[n] = m_shiftedTime[n] - (float) ((1000.0 * x[n]) / LmoVel);
        }
        if (ApplyTrendData && (Selected != null))
        {
          double wx = Selected.X;
          double wy = Selected.Y;
          m_shiftedTime[n] = m_shiftedTime[n] - getTime(wx, wy, x[n], true);
        }
      }
      
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end prep shifted times
  
  protected void drawAccept(Java2D_PaintParameter paintParameter, float[] x, float[] t)
  {
    // Builds a closed polygon: from the origin plus the radius, out along the upper band, back
    // along the lower band, then to the origin minus the radius. That gives 2*length+2 points.
    try
    {
      prepShiftedTimes(x,t,x.length);
      Graphics2D g2d = paintParameter.G2D;
      Java2D_Transform transform = paintParameter.Transform;
      
      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();
                  
      int k  =0;
     
      // The same scale and shift that paintParameter applies maps world values to pixels for
      // fillPolygon.
      m_pixelX[k] = (int) ((scaleX*0.0) + shiftX);
      m_pixelY[k] = (int) ((scaleY*(0.0 + AcceptZoneRadius)) + shiftY);
      k++;

      
      for (int n=0; (n < x.length); n++)
      {
        m_pixelX[k] = (int) ((scaleX*x[n]) + shiftX);
        m_pixelY[k] = (int) ((scaleY*(m_shiftedTime[n] + AcceptZoneRadius)) + shiftY);
        k++;
      }
      
      // Runs in reverse so the polygon outline does not cross itself.
      for (int n=x.length-1; (n >= 0); n--)
      {
        m_pixelX[k] = (int) ((scaleX*x[n]) + shiftX);
        m_pixelY[k] = (int) ((scaleY*(m_shiftedTime[n] - AcceptZoneRadius)) + shiftY);
        k++;
      }
            
      m_pixelX[k] = (int) ((scaleX*0.0) + shiftX);
      m_pixelY[k] = (int) ((scaleY*(0.0 - AcceptZoneRadius)) + shiftY);
      k++;
      
      g2d.setColor(m_acceptZoneColor);
      // Only k points are used, so entries left over in the larger buffers are ignored.
      g2d.fillPolygon(m_pixelX, m_pixelY, k);      
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end draw accept
  
  //------------------------------------------------------------------------------------------------------------------
  public void mapPaint(Java2D_PaintParameter paintParameter)
  {
    // Refreshes every location's pixel position and draws it: filled when it has picks, hollow
    // when it has none. Selected is redrawn last in red so it stays visible on top.
    try
    {
      if (paintParameter.PaintLevel != 1)
      {
        return;
      }

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
      g2d.setColor(Color.green);
      
      int size = 19;
      int h = size / 2;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      for(Location loc: m_list)
      {
        // These cached pixels are what removeLocation and selectLocation compare against.
        loc.PixelX = (int) ((scaleX * (loc.X)) + shiftX);
        loc.PixelY = (int) ((scaleY * (loc.Y)) + shiftY);
        if (loc.Offset != null)
        {
          g2d.fillOval(loc.PixelX - h, loc.PixelY - h, size, size);
        }
        else
        {
          g2d.drawOval(loc.PixelX - h, loc.PixelY - h, size, size);
        }
      } // end for each
      g2d.setColor(Color.red);
      // Selected's pixel position was updated in the loop only if it is still in m_list. Otherwise
      // the position from an earlier paint is used.
      if (Selected != null)
      {
        g2d.fillOval(Selected.PixelX - h, Selected.PixelY - h, size, size);
      }
    } // end try
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  } // end map paint
} // end MoveoutTrendData
