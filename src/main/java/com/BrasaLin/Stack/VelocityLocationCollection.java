/*
 * Keeps a list of velocity pick locations in world coordinates, lets a user select, add and delete
 * them by clicking in pixel space, and blends their velocity functions by inverse-distance
 * weighting at any world point. Java2D_Paint and semblancePaint cache the world-to-pixel scale and
 * shift, and selectLocation and deleteLocation throw until one of them has run at least once.
 * Locations without picks are pruned before each hit test and skipped when interpolating or
 * saving. The list is loaded from XYVFUNC ASCII text or from the XML written by save, and both
 * loaders clear it and reset the selection first.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VelocityLocationCollection implements Java2D_PaintableInterface
{
   /**
    * Shared by every method; the PixelX and PixelY stored in each location are only as current as
    * the last Java2D_Paint call, and the hit tests read them.
    */
   protected ArrayList<VelocityLocation> m_locations = new ArrayList<VelocityLocation>();

   public int size()
   {
      return m_locations.size();
   }

   /**
    * Counts locations with at least one pick; any exception is logged and reported as 0.
    */
   public int numValid()
   {
      try
      {
         int count = 0;
         for ( VelocityLocation loc : m_locations )
         {
            if (loc.numPicks() > 0)
               count++;
         }
         return count;
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
         return 0;
      }
   }

   /**
    * Set to true by Java2D_Paint or semblancePaint and never set back to false here; the four
    * values map world to pixel as pixel = scale * world + shift.
    */
   protected boolean m_transformValid = false;
   protected double m_scaleX;
   protected double m_shiftX;
   protected double m_scaleY;
   protected double m_shiftY;

   /**
    * Removes the location nearest to the click by Manhattan pixel distance, with no distance
    * limit, so any click removes some location while any with picks remain.
    */
   public void deleteLocation(int pixelX, int pixelY) throws Exception
   {
      try
      {
         // Walks backwards so that removing by index does not skip the following element, and
         // clears the selection if it pointed at a removed empty location.
         for ( int n = m_locations.size() - 1; n >= 0; n-- )
         {
            VelocityLocation loc = m_locations.get(n);
            if (loc.numPicks() < 1)
            {
               if (loc == SelectedLocation)
                  SelectedLocation = null;
               m_locations.remove(n);
            }
         }

         if (!m_transformValid)
            throw new Exception("m_transformValid == false");
         // The huge starting distance lets every location qualify; the strict comparison keeps the
         // lowest index on ties.
         int minDist = 1000000000;
         int nearest = -9999;
         for ( int n = 0; n < m_locations.size(); n++ )
         {
            VelocityLocation loc = m_locations.get(n);
            int dist = Math.abs(pixelX - loc.PixelX) + Math.abs(pixelY - loc.PixelY);
            if (dist < minDist)
            {
               minDist = dist;
               nearest = n;
            }
         }
         // nearest keeps its negative start value only when pruning left the list empty, in which
         // case nothing is removed.
         if (nearest >= 0)
         {
            VelocityLocation loc = m_locations.get(nearest);
            if (loc == SelectedLocation)
               SelectedLocation = null;
            m_locations.remove(nearest);
         }
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   public void clearLocations()
   {
      try
      {
         m_locations.clear();
         SelectedLocation = null;
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }

   }

   /**
    * Set by selectLocation and importEchosAscii, and cleared whenever its location is removed or
    * the list is cleared.
    */
   public VelocityLocation SelectedLocation = null;

   /**
    * Returns true when the selection changed, either to an existing location or to a newly created
    * one.
    */
   public boolean selectLocation(int pixelX, int pixelY) throws Exception
   {
      try
      {
         for ( int n = m_locations.size() - 1; n >= 0; n-- )
         {
            VelocityLocation loc = m_locations.get(n);
            if (loc.numPicks() < 1)
            {
               if (loc == SelectedLocation)
                  SelectedLocation = null;
               m_locations.remove(n);
            }
         }

         if (!m_transformValid)
            throw new Exception("m_transformValid == false");
         // Only locations closer than 25 pixels in Manhattan distance are hit; a click at
         // (100,100) hits a location at (110,112) with distance 22 but not one at (110,115) with
         // distance 25.
         int minDist = 25;
         int nearest = -9999;
         for ( int n = 0; n < m_locations.size(); n++ )
         {
            VelocityLocation loc = m_locations.get(n);
            int dist = Math.abs(pixelX - loc.PixelX) + Math.abs(pixelY - loc.PixelY);
            if (dist < minDist)
            {
               minDist = dist;
               nearest = n;
            }
         }
         if (nearest >= 0)
         {
            // Clicking the location that is already selected changes nothing and returns false.
            if (m_locations.get(nearest) == SelectedLocation)
               return false;
            SelectedLocation = m_locations.get(nearest);
            return true;
         }
         // With nothing hit, a new location is made at the click by inverting pixel = scale *
         // world + shift; scaleX 2, shiftX 10 and pixelX 30 give X = 10. It starts with no picks,
         // so the next select or delete prunes it unless picks are added first.
         SelectedLocation = new VelocityLocation();
         SelectedLocation.X = (pixelX - m_shiftX) / m_scaleX;
         SelectedLocation.Y = (pixelY - m_shiftY) / m_scaleY;
         SelectedLocation.PixelX = pixelX;
         SelectedLocation.PixelY = pixelY;
         m_locations.add(SelectedLocation);
         return true;
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Scratch accumulator reused by getVelocity and reallocated only when the requested sample
    * count changes.
    */
   protected double[] m_sum = new double[10];

   /**
    * Time grid handed to every location in getVelocity: count samples starting at the start time,
    * spaced by the interval.
    */
   protected int m_requestedSampleCount = 10;
   protected float m_requestedSampleInterval = 4.0f;
   protected float m_requestedStartTime = 0.0f;

   /**
    * Only stores the grid; it takes effect on the next getVelocity call.
    */
   public void setRequestedInterp(float t0, float digi, int count)
   {
      try
      {
         m_requestedSampleCount = count;
         m_requestedSampleInterval = digi;
         m_requestedStartTime = t0;
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * A line whose first token is XYVFUNC in any case, with at least two more tokens, starts a new
    * location at X Y; later lines are read as time-velocity pairs for the latest location,
    * ignoring an odd trailing token. Lines before the first key are skipped, and a parse error is
    * logged and stops reading, keeping the locations read so far.
    */
   public void importEchosAscii(String fileName)
   {
      try
      {
         m_locations.clear();
         SelectedLocation = null;

         ArrayList<String> lines = Tools_FileSystem.readAscii(fileName);
         for ( String line : lines )
         {
            ArrayList<String> tokens = Tools_Strings.tokenizer(line);
            if (tokens.size() < 1)
               continue;
            boolean isKey = tokens.get(0).equalsIgnoreCase("XYVFUNC");
            if (isKey && tokens.size() >= 3)
            {
               SelectedLocation = new VelocityLocation();
               SelectedLocation.X = Double.parseDouble(tokens.get(1));
               SelectedLocation.Y = Double.parseDouble(tokens.get(2));
               m_locations.add(SelectedLocation);
            }
            if (isKey == false && tokens.size() >= 2)
            {
               if (SelectedLocation == null)
                  continue;
               int numPairs = tokens.size() / 2;
               for ( int p = 0; p < numPairs; p++ )
               {
                  double t = Double.parseDouble(tokens.get(2 * p));
                  double v = Double.parseDouble(tokens.get(2 * p + 1));
                  SelectedLocation.addPickFromAuto(t, v);
               }
            }
         }
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Weights each location with picks by w = 1 / (1e-6 + r^2), where r is world distance scaled by
    * 0.01, and returns the weighted mean of their resampled velocity functions.
    */
   public float[] getVelocity(double x, double y) throws Exception
   {
      try
      {
         float[] array = new float[m_requestedSampleCount];
         if (m_sum.length != m_requestedSampleCount)
            m_sum = new double[m_requestedSampleCount];
         for ( int n = 0; n < m_requestedSampleCount; n++ )
            m_sum[n] = 0.0;
         int count = 0;
         // Starting the weight sum just above zero keeps the division finite; the count check
         // below still throws when no location has picks.
         double sumWeight = 1.0e-40;
         for ( VelocityLocation loc : m_locations )
         {
            if (loc.numPicks() <= 0)
               continue;

            // Overwrites each location's own requested grid with this collection's grid before
            // resampling.
            loc.setRequestedInterp(m_requestedStartTime, m_requestedSampleInterval, m_requestedSampleCount);
            float[] v = loc.getInterpolatedVelocity();

            // A location 100 world units away gives dx = 1, r^2 = 1 and w close to 1; one at the
            // query point gives w = 1e6 and dominates the mean.
            double dx = 0.01 * (x - loc.X);
            double dy = 0.01 * (y - loc.Y);
            double rsq = dx * dx + dy * dy;
            double w = 1.0 / (1.0e-6 + rsq);

            count++;
            sumWeight += w;
            for ( int n = 0; n < m_requestedSampleCount; n++ )
               m_sum[n] += w * v[n];
         }
         if (count < 1)
            throw new Exception("count < 1");
         for ( int n = 0; n < m_requestedSampleCount; n++ )
            array[n] = (float) (m_sum[n] / sumWeight);
         return array;
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Same weighting as getVelocity, but takes one value per location from its getVelocityAtTime at
    * the given time.
    */
   public double getVelocityAtTime(double x, double y, double time) throws Exception
   {
      try
      {
         int count = 0;
         double sumWeight = 1.0e-40;
         double sum = 0.0;
         for ( VelocityLocation loc : m_locations )
         {
            if (loc.numPicks() > 0)
            {

               double dx = 0.01 * (x - loc.X);
               double dy = 0.01 * (y - loc.Y);
               double rsq = dx * dx + dy * dy;
               double w = 1.0 / (1.0e-6 + rsq);

               count++;
               double vel = loc.getVelocityAtTime(time);
               sum += w * vel;
               sumWeight += w;
            }
         }
         if (count < 1)
            throw new Exception("count < 1");
         return (sum / sumWeight);
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Writes a Velocity root holding one node per location with picks; errors are logged, not
    * thrown.
    */
   public void save(String fileName)
   {
      try
      {
         Document document = Tools_XML.createDocument();
         Element root = document.createElement("Velocity");
         document.appendChild(root);
         for ( VelocityLocation loc : m_locations )
         {
            if (loc.numPicks() > 0)
               loc.writeToNode(root);
         }
         Tools_XML.writeDocumentToFile(document, fileName);
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Clearing first means a missing file leaves an empty collection without error. The root is
    * taken as the document's first child and only its Location children are read.
    */
   public void read(String fileName)
   {
      try
      {
         m_locations.clear();
         SelectedLocation = null;
         if (!Tools_FileSystem.exists_file(fileName))
            return;
         Document doc = Tools_XML.readDocument(fileName);
         Element root = (Element) doc.getFirstChild();

         ArrayList<Element> entryList = Tools_XML.getChildListWithTagName(root, "Location");
         for ( Element e : entryList )
         {
            VelocityLocation loc = new VelocityLocation();
            loc.readFromNode(e);
            m_locations.add(loc);
         }
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Nothing is cached between paints, so the image is never reported dirty.
    */
   @Override
   public boolean Java2D_ImageContentsDirty(int supplementalData)
   {
      return false;
   }

   @Override
   public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
   {

   }

   /**
    * Grows the world range with every location, including those without picks.
    */
   @Override
   public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
   {
      try
      {
         for ( VelocityLocation loc : m_locations )
         {
            rangeX.expandRange(loc.X);
            rangeY.expandRange(loc.Y);
         }
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }

   }

   /**
    * One paint level; Java2D_Paint draws only at level 1.
    */
   @Override
   public int Java2D_MaximumPaintLevel(int supplementalData)
   {
      return 1;
   }

   @Override
   public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
   {

   }

   /**
    * Caches the transform, recomputes and stores the pixel position of each location, draws a
    * filled 15-pixel green circle centred on it, and outlines the selected one in red.
    */
   @Override
   public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
   {
      try
      {
         if (paintParameter.PaintLevel != 1)
            return;
         Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
         Java2D_Transform transform = paintParameter.Transform;
         Graphics2D g2d = paintParameter.G2D;

         g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
         g2d.setColor(Color.green);
         int size = 15;
         // Integer halving gives 7, so each circle spans pixels from 7 before to 7 after the
         // centre.
         int h = size / 2;
         m_transformValid = true;
         m_scaleX = transform.scaleX();
         m_shiftX = transform.shiftX();
         m_scaleY = transform.scaleY();
         m_shiftY = transform.shiftY();
         for ( VelocityLocation loc : m_locations )
         {
            // The int cast truncates toward zero, so stored positions can be up to one pixel short
            // of the exact value.
            loc.PixelX = (int) (m_scaleX * loc.X + m_shiftX);
            loc.PixelY = (int) (m_scaleY * loc.Y + m_shiftY);
            g2d.fillOval(loc.PixelX - h, loc.PixelY - h, size, size);
         }
         if (SelectedLocation != null)
         {
            g2d.setColor(Color.red);
            g2d.drawOval(SelectedLocation.PixelX - h, SelectedLocation.PixelY - h, size, size);
         }
      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Caches the transform so that the hit tests can run, but leaves the stored pixel positions
    * unchanged and draws no shapes.
    */
   public void semblancePaint(Java2D_PaintParameter paintParameter)
   {
      try
      {
         if (paintParameter.PaintLevel != 1)
            return;
         Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
         Java2D_Transform transform = paintParameter.Transform;
         Graphics2D g2d = paintParameter.G2D;

         g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
         g2d.setColor(Color.green);
         int size = 19;
         int h = size / 2;
         m_transformValid = true;
         m_scaleX = transform.scaleX();
         m_shiftX = transform.shiftX();
         m_scaleY = transform.scaleY();
         m_shiftY = transform.shiftY();

      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Returns at once unless the level is 1; unlike semblancePaint it leaves m_transformValid and
    * the cached scale and shift untouched.
    */
   public void noNmoPaint(Java2D_PaintParameter paintParameter)
   {
      try
      {
         if (paintParameter.PaintLevel != 1)
            return;
         Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
         Java2D_Transform transform = paintParameter.Transform;
         Graphics2D g2d = paintParameter.G2D;

         g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);

         g2d.setColor(Color.green);
         int size = 19;
         int h = size / 2;
         double tScaleX = transform.scaleX();
         double tShiftX = transform.shiftX();
         double tScaleY = transform.scaleY();
         double tShiftY = transform.shiftY();

      }
      catch ( Exception ex )
      {
         ExceptionMonitor.add(ex);
      }
   }

}
