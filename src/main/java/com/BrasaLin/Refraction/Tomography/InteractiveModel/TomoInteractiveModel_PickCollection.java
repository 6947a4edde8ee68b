/*
 * Keeps a list of delay-time pick locations stored in a binary file, lets the user select, add and
 * remove them on a basemap, draws them, and interpolates velocity profiles between them. The
 * constructor loads the file (magic, version, count, then one record per pick), and clear and
 * removeClosest rewrite it through save with the same header. removeClosest depends on the pixel
 * positions written into each pick by the latest Java2D_Paint. prepTempData must run before
 * computeInterpolatedProfile or computeElevationProfile, since it fills m_tempData and m_tempSize
 * and allocates TempProfile.
 */
package com.BrasaLin.Refraction.Tomography.InteractiveModel;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TomoInteractiveModel_PickCollection implements Java2D_PaintableInterface
{
  /**
   * Picks are kept in file order, and save writes them back in this same order.
   */
  protected ArrayList<TomoInteractiveModel_DelayTime> m_picks = new ArrayList<TomoInteractiveModel_DelayTime>();
  protected String m_fileName;

  /**
   * Null, or a pick from m_picks chosen or appended by setCurrent; clear, removeClosest and
   * deleteUnpickedLocations reset it to null.
   */
  protected TomoInteractiveModel_DelayTime m_current = null;

  public TomoInteractiveModel_DelayTime current()
  {
    return m_current;
  }

  /**
   * Errors are passed to ExceptionMonitor rather than thrown, so a file that fails part-way leaves
   * the picks read before the failure. A missing file gives an empty collection, but m_fileName is
   * still kept so a later save creates the file.
   */
  public TomoInteractiveModel_PickCollection(String fileName)
  {
    try
    {
      // ------------------------------------
      // -- Construct the DelayTimeModel
      // -- location pick collection from
      // -- the supplied file name
      // ------------------------------------
      m_fileName = fileName;

      // ------------------------------------
      // -- See if the file exists
      // -- if not, then ignore it
      // ------------------------------------
      if(!Tools_FileSystem.exists_file(m_fileName))
        return;

      // ------------------------------------
      // -- Open the file, and read the
      // -- magic, version and number
      // -- of saved picks
      // ------------------------------------
      RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
      // The header is three ints (magic, version, count) in the order save writes them; both
      // checks must stay in step with the constants in save.
      int magic = file.readInt();

      if(magic != 6172888)
      {
        file.close();
        throw new Exception("wrong magic");
      }

      int version = file.readInt();
      if(version != 1000)
      {
        file.close();
        throw new Exception("Bad version");
      } // -- if(version != 1000)

      int count = file.readInt();
      for(int n=0; n<count; n++)
      {
        // Each pick reads its own record from the current file position, so its format must match
        // what TomoInteractiveModel_DelayTime.save writes.
        m_picks.add(new TomoInteractiveModel_DelayTime(file));
      } // -- for(int n=0; n<count; n++)

      file.close();
    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void clear()
  {
    try
    {
      m_picks.clear();
      m_current = null;

      save();
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Finds the pick nearest to a click by Manhattan pixel distance, using BasemapPixelX/Y from the
   * last paint; e.g. a click at (100,100) and a pick at (103,96) give 3+4=7. Only distances under
   * 3000 qualify, and on ties the strict test keeps the earlier pick. The file is saved even when
   * nothing was removed.
   */
  public void removeClosest(int pixelX, int pixelY)
  {
    try
    {
      // -----------------------------
      // -- Will no longer
      // -- have a 'current'
      // -----------------------------
      m_current = null;

      int minPixelDist = 3000;
      int nearest = -1;
      for(int n=0; n<m_picks.size(); n++)
      {
        TomoInteractiveModel_DelayTime location = m_picks.get(n);
        int dist = Math.abs(pixelX-location.BasemapPixelX) + Math.abs(pixelY-location.BasemapPixelY);
        if(dist < minPixelDist)
        {
          minPixelDist = dist;
          nearest = n;
        } // -- if(dist < minPixelDist)
      } // -- for(int n=0; n<m_picks.size(); n++)

      if(nearest >= 0)
        m_picks.remove(nearest);

      // ---------------------------------------------------
      // -- Write all delay time picks back out to
      // -- the appropriate file
      // ---------------------------------------------------
      save();
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Scratch weight buffer reused across calls and reallocated only when vel changes length.
   */
  protected double[] m_tempElevWeight = new double[2];
  /**
   * Fills vel with a distance-weighted average over all prepared locations, sampled at elevations
   * originZ+zinc*n. Each elevation becomes a depth below a location's surface Z and then a sample
   * index; e.g. Z=500, originZ=400, zinc=10, n=3 gives z=430, depth 70, and with m_tempSize 20
   * index 3. Elevations above the surface give negative depths and clamp to index 0, and deeper
   * ones clamp to the last sample.
   */
  public void computeElevationProfile(double x, double y, double originZ, double zinc, double[] vel)
  {
    try
    {
      if(m_tempElevWeight.length != vel.length)
        m_tempElevWeight = new double[vel.length];

      // -----------------------------------
      // -- Reset the velocity vector
      // -- and weight the weighting vector
      // -----------------------------------
      for(int n=0; n<vel.length; n++)
      {
        vel[n] = 0.0;
        // The tiny starting weight avoids dividing by zero; with no prepared locations every vel
        // entry ends up 0.
        m_tempElevWeight[n] = 1.0e-50;
      }

      for(TempData td : m_tempData)
      {
        double dx = x - td.X;
        double dy = y - td.Y;
        // Inverse-square weight; a location at dx=3, dy=4 gets 10000/26, about 384.6, and one
        // directly below the point gets 10000.
        double w = 10000.0 / (1.0 + dx*dx + dy*dy);

        for(int n=0; n<vel.length; n++)
        {
          double z = originZ + zinc*n;
          double depth = td.Z - z;
          int index = (int)(depth / m_tempSize);
          index = Math.max(0, index);
          index = Math.min(index, td.Velocity.length-1);
          vel[n] += w*td.Velocity[index];
          m_tempElevWeight[n] += w;
        }
      }

      // ---------------------------------
      // -- Compute the final weighted
      // -- average
      // ---------------------------------
      for(int n=0; n<vel.length; n++)
        vel[n] /= m_tempElevWeight[n];
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * One location's sampled profile: Velocity[n] is the velocity at depth n*m_tempSize below its
   * surface Z.
   */
  public class TempData
  {
    public double X;
    public double Y;
    public double Z;
    public double[] Velocity;
  }

  protected ArrayList<TempData> m_tempData = new ArrayList<TomoInteractiveModel_PickCollection.TempData>();
  protected double m_tempDepth;
  protected double m_tempSize;

  public double[] TempProfile;

  /**
   * Averages all prepared profiles into TempProfile, which prepTempData must have allocated with
   * the same length as every td.Velocity. The weight 1e4/(1000+sqrt(1+d²))² falls off slowly: d=0
   * gives about 0.00998 and d=1000 about 0.0025, so locations within a few thousand units all
   * contribute noticeably.
   */
  public void computeInterpolatedProfile(double x, double y)
  {
    try
    {
      // Starting above zero keeps the final division defined when there are no locations.
      double sumWeight = 1.0e-60;
      for(int n=0; n<TempProfile.length; n++)
        TempProfile[n] = 0.0;

      for(TempData td : m_tempData)
      {
        double dx = x - td.X;
        double dy = y - td.Y;
        double dist = Math.sqrt(1.0 + dx*dx + dy*dy);
        double temp = 1000.0 + dist;
        double w = 1.0e4/(temp*temp);
        sumWeight += w;

        for(int n=0; n<TempProfile.length; n++)
          TempProfile[n] += w*td.Velocity[n];
      } // -- for(TempData td : m_tempData)

      for(int n=0; n<TempProfile.length; n++)
        TempProfile[n] /= sumWeight;
    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // -- public void computeInterpolatedProfile(double x, double y)

  public double tempSize()
  {
    return m_tempSize;
  }

  /**
   * Samples every usable location's velocity at num=(int)(depth/size) depths; e.g. depth 100, size
   * 20 gives 5 samples at depths 0, 20, 40, 60 and 80. Locations with no valid picks or with an
   * invalid delay-time model are skipped.
   */
  public void prepTempData(double depth, double size)
  {
    try
    {
      m_tempSize = size;
      m_tempDepth = depth;
      m_tempData.clear();

      int num = (int)(depth/size);
      double[] flipped = new double[10];

      TempProfile = new double[num];
      for(TomoInteractiveModel_DelayTime p : m_picks)
      {
        if(p.numValidPicks() < 1)
          continue;

        // The model has to be computed before modelValid is checked, and the linear segments
        // before getVelocityFromDepth_LinearSegments is called.
        p.computeDelayTimeModel();
        if(!p.modelValid())
          continue;

        // ---------------------------------------------
        // -- Compute the linear segments of the
        // -- result model
        // ---------------------------------------------
        p.computeLinearSegments();

        // ------------------------------
        // -- Add the computed linear
        // -- segment data to the temp
        // -- velocity profile
        // ------------------------------
        TempData td = new TempData();
        td.X = p.WorldX;
        td.Y = p.WorldY;
        td.Z = p.WorldZ;
        td.Velocity = new double[num];
        for(int n=0; n<num; n++)
        {
          double d = n*m_tempSize;
          td.Velocity[n] = p.getVelocityFromDepth_LinearSegments(d);
        }

        m_tempData.add(td);
      } // -- for(TomoInteractiveModel_DelayTime p : m_picks)

    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    } // -- catch(Exception error)
  } // -- public void prepTempData(double depth, double size)

  /**
   * Rewrites the file from its start: header ints first, then each pick's own record, in list
   * order.
   */
  public void save()
  {
    try
    {
      // ---------------------------------------------------
      // -- Write all delay time picks back out to
      // -- the appropriate file
      // ---------------------------------------------------
      RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");

      int magic = 6172888;
      int version = 1000;
      file.writeInt(magic);
      file.writeInt(version);

      // version is set to 1000 just above, matching the only version the constructor accepts.
      if(version == 1000)
      {
        file.writeInt(m_picks.size());
        for(TomoInteractiveModel_DelayTime p : m_picks)
          p.save(file);
      } // -- if(version == 1000)

      file.close();
    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Recomputes the model and linear segments of every pick, without checking pick counts or model
   * validity.
   */
  public void recomputeAllVelocityProfiles()
  {
    try
    {
      for(TomoInteractiveModel_DelayTime p : m_picks)
      {
        p.computeDelayTimeModel();
        p.computeLinearSegments();
      }
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Counts locations with at least two valid picks, the same threshold deleteUnpickedLocations
   * uses to keep one; errors return 0.
   */
  public int numValid()
  {
    try
    {
      int num = 0;
      for(TomoInteractiveModel_DelayTime p : m_picks)
        if(p.numValidPicks() >= 2)
          num++;

      return num;
    }
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return 0;
  }

  public void deleteUnpickedLocations()
  {
    try
    {
      m_current = null;
      // Walking backwards means a removal never shifts an index that is still to be visited. The
      // file is not saved here.
      for(int n=m_picks.size()-1; n>=0; n--)
      {
        TomoInteractiveModel_DelayTime p = m_picks.get(n);
        if(p.numValidPicks() < 2)
          m_picks.remove(n);
      } // -- for(int n=m_picks.size()-1; n>=0; n--)
    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // -- public void deleteUnpickedLocations()

  /**
   * First drops locations with fewer than two valid picks, so a previously created current that
   * was never picked is discarded. Then selects the nearest pick by horizontal world distance
   * strictly below minDistance; e.g. with minDistance 50 and picks at 30 and 40, the one at 30
   * wins. If none qualifies, a new pick at (x,y,z) is appended and made current, without saving.
   */
  public void setCurrent(double x, double y, double z, double minDistance)
  {
    try
    {
      deleteUnpickedLocations();

      // Negative sentinel; any index of 0 or above means a pick was found.
      int nearest = -9999;
      double minDist = 1.0e6;
      for(int n=0; n<m_picks.size(); n++)
      {
        TomoInteractiveModel_DelayTime p = m_picks.get(n);
        double dx = x - p.WorldX;
        double dy = y - p.WorldY;
        double dist = Math.sqrt(dx*dx + dy*dy);

        if(dist < minDistance)
          if(dist < minDist)
          {
            minDist = dist;
            nearest = n;
          } // -- if(dist < minDist)
      } // -- for(int n=0; n<m_picks.size(); n++)

      if(nearest >= 0)
      {
        m_current = m_picks.get(nearest);
        return;
      }

      // ----------------------------------------------
      // -- Wasn't close enough to any existing
      // -- pick, so we are going to create a
      // -- new 'current' pick
      // ----------------------------------------------
      m_current = new TomoInteractiveModel_DelayTime();
      m_current.WorldX = x;
      m_current.WorldY = y;
      m_current.WorldZ = z;
      m_picks.add(m_current);
    } // -- try
    catch(Exception error)
    {
      ExceptionMonitor.add(error);
    } // -- catch(Exception error)
  } // -- public void setCurrent()

  /**
   * Always reports clean contents, and the maximum paint level of 0 matches Java2D_Paint drawing
   * only at level 0.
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

  public BasicStroke m_lineStroke = new BasicStroke(2);

  /**
   * Maps each pick from world to pixel coordinates with the transform's scale and shift and stores
   * the result in the pick for removeClosest. Picks are filled green 15-pixel dots centred on that
   * pixel (half is 7), and the current pick is then outlined in red so it sits on top.
   */
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      if(paintParameter.PaintLevel != 0)
        return;

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;

      g2d.setStroke(m_lineStroke);
      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();
      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      int dotSize = 15;
      int half = dotSize/2;

      g2d.setColor(Color.green);
      for(TomoInteractiveModel_DelayTime p : m_picks)
      {
        p.BasemapPixelX = (int)(scaleX*p.WorldX + shiftX);
        p.BasemapPixelY = (int)(scaleY*p.WorldY + shiftY);

        g2d.fillOval(p.BasemapPixelX-half, p.BasemapPixelY-half, dotSize, dotSize);
      } // -- for(TomoInteractiveModel_DelayTime p : m_picks)

      if(m_current != null)
      {
        g2d.setColor(Color.red);
        m_current.BasemapPixelX = (int)(scaleX*m_current.WorldX + shiftX);
        m_current.BasemapPixelY = (int)(scaleY*m_current.WorldY + shiftY);
        g2d.drawOval(m_current.BasemapPixelX-half, m_current.BasemapPixelY-half, dotSize, dotSize);
      }
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
  }

  @Override
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {

  }

  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {

  }
}
