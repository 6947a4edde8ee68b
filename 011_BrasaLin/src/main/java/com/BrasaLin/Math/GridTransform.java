/*
 * Maps plane points to integer indices along a rotated axis. A point is projected onto the line
 * through the origin at the given angle, and that projection divided by the spacing and rounded
 * gives its index; indexToX and indexToY map an index back to its point on the axis. Setters store
 * a value and then call recompute, which refreshes the cached sine and cosine, enforces a minimum
 * spacing and clears the tracked index bounds. includeRegion and includePoint widen those bounds,
 * and save and load move the parameters through a ParameterTree under keys decoded when the class
 * loads.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

public class GridTransform implements GridIndexer
   {
   /**
    * lookup keys, decoded when the class is loaded
    */
   private static final String[] keys;

   /**
    * Runs before the public key constants further down are initialized, because static
    * initializers run in textual order. Those constants read from keys and would fail if it were
    * still null.
    */
   static
      {
      String[] decoded = new String[9];
      int count = 0;
      count = decodeBlock("", 7, 77, decoded, count);
      count = decodeBlock("", 4, 13, decoded, count);
      keys = decoded;
      }

   /**
    * Decodes a block of length-prefixed strings into out, starting at count.
    * @return the new count
    */
   private static int decodeBlock(String data, int length, int seed, String[] out, int count)
      {
      int dataLength = data.length();
      // pos starts at -1 so the pos++ at the top of the loop makes the first string start at 0.
      // Afterwards pos += length lands on the length character of the next string, and the next
      // pos++ skips over it.
      int pos = -1;
      while (true)
         {
         pos++;
         char[] chars = data.substring(pos, pos + length).toCharArray();
         for (int i = 0; i < chars.length; i++)
            {
            int mask;
            // Each character is XORed with seed ^ mask, where mask cycles through seven values by
            // the character's position within its string.
            switch (i % 7)
               {
               case 0:  mask = 83;  break;
               case 1:  mask = 82;  break;
               case 2:  mask = 92;  break;
               case 3:  mask = 92;  break;
               case 4:  mask = 31;  break;
               case 5:  mask = 40;  break;
               default: mask = 113; break;
               }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
            }
         out[count++] = new String(chars).intern();
         pos += length;
         if (pos >= dataLength) return count;
         // The value of this character is used as the length of the next string.
         length = data.charAt(pos);
         }
      }

   /**
    * positional data
    */
   protected double originX = 0.0, originY = 0.0;

   /**
    * angle and its trig functions
    */
   protected double angle = 0.0, sinAngle = 0.0, cosAngle = 1.0;

   /**
    * spacing between indices in model units
    */
   protected double spacing = 100.0;

   /**
    * last position
    */
   protected double lastX = 0.0, lastY = 0.0;

   /**
    * minimum and maximum indices
    */
   protected int minIndex = Integer.MAX_VALUE, maxIndex = Integer.MIN_VALUE;

   public double getLastX()
      {
      return lastX;
      }

   public double getLastY()
      {
      return lastY;
      }

   /**
    * @param x
    * @param y
    * @return position along the axis
    */
   public double projectOnAxis(double x, double y)
      {
      try {
         // Dot product of the point's offset from the origin with the unit axis vector (cos, sin).
         // For example, angle 0, origin (0,0) and point (250,30) give 250.
         return cosAngle * (x - originX) + sinAngle * (y - originY);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      return 0.0;
      }

   /**
    * @param x
    * @param y
    * @return distance from the axis
    */
   public double distanceToAxis(double x, double y)
      {
      try {
         double proj = projectOnAxis(x, y);
         // Foot of the perpendicular from the point onto the axis. For example, angle 0, origin
         // (0,0) and point (50,30) give foot (50,0) and distance 30.
         double xPos = originX + proj * cosAngle;
         double yPos = originY + proj * sinAngle;
         double dx = x - xPos;
         double dy = y - yPos;
         return Math.sqrt(dx * dx + dy * dy);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      return 0.0;
      }


   /**
    * Clone
    */
   @Override
   public GridIndexer clone()
      {
      // Each setter calls recompute(true), so the copy gets fresh trig values but empty index
      // bounds rather than this object's minIndex and maxIndex.
      GridTransform gt = new GridTransform();
      gt.setSpacing(spacing);
      gt.setAngle(angle);
      gt.setOrigin(originX, originY);
      return gt;
      }

   /**
    * @param s the spacing to set
    */
   public void setSpacing(double s)
      { spacing = s; recompute(true); }

   /**
    * @return the angle (radians)
    */
   public double getAngle()
      { return angle; }

   /**
    * @param a the angle to set (radians)
    */
   public void setAngle(double a)
      { angle = a; recompute(true); }

   /**
    * @return the originX
    */
   public double getOriginX()
      { return originX; }

   /**
    * @return the originY
    */
   public double getOriginY()
      { return originY; }

   /**
    * @param ox the origin X to set
    * @param oy the origin Y to set
    */
   public void setOrigin(double ox, double oy)
      { originX = ox; originY = oy; recompute(true); }

   public static final String sourceKey   = keys[6],
                              originXKey  = keys[8],
                              originYKey  = keys[5],
                              spacingKey  = keys[4],
                              angleKey    = keys[3];

   @Override
   public void save(String fileName)
      {
      try {
         ParameterTree pt = new ParameterTree();

         pt.double_put(originXKey,  originX);
         pt.double_put(originYKey,  originY);
         pt.double_put(spacingKey,  spacing);
         pt.double_put(angleKey,    angle);

         pt.save(fileName);
         } catch (Exception e)
              { ExceptionMonitor.add(e); }
      }

   @Override
   public void load(String fileName)
      {
      try {
         ParameterTree pt = new ParameterTree();
         pt.read(fileName);

         // Entries missing from the file fall back to origin 0, angle 0 and spacing 1000.
         // recompute then clamps the spacing and clears the bounds.
         originX = pt.double_get(keys[0], 0);
         originY = pt.double_get(keys[2], 0);

         spacing = pt.double_get(keys[7],  1000);
         angle   = pt.double_get(keys[1],  0);

         recompute(true);
         } catch (Exception e)
              { ExceptionMonitor.add(e); }
      }

   /**
    * Sets minIndex above maxIndex so the first includePoint sets both. A range with min greater
    * than max means nothing has been included.
    */
   @Override
   public void resetBounds()
      { minIndex = Integer.MAX_VALUE; maxIndex = Integer.MIN_VALUE; }

   @Override
   public void includeRegion(double x, double y, double r)
      {
      // Before rounding, the index is linear in position, so its extremes over the square of
      // half-side r lie at the corners. The four corners therefore cover the square's whole index
      // range.
      includePoint(x - r, y - r);
      includePoint(x - r, y + r);
      includePoint(x + r, y - r);
      includePoint(x + r, y + r);
      }

   public void includePoint(double x, double y)
      {
      int index = toIndex(x, y);
      minIndex = Math.min(minIndex, index);
      maxIndex = Math.max(maxIndex, index);
      }

   @Override
   public void recompute(boolean resetBounds)
      {
      try {
         cosAngle = Math.cos(angle); sinAngle = Math.sin(angle);

         // Keeps toIndex from dividing by zero after a setter or load. For example, setSpacing(4)
         // ends up as 10.
         spacing = Math.max(10, spacing);

         if (resetBounds) resetBounds();

         } catch (Exception e)
              { ExceptionMonitor.add(e); }
      }



   /**
    * conversion functions
    */
   @Override
   public double indexToX(int index)
      {
      try {
         // Point lying index × spacing along the axis from the origin. With angle 0, origin (0,0)
         // and spacing 100, index 3 gives x = 300.
         return originX + cosAngle * (spacing * index);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      return 0.0;
      }

   @Override
   public double indexToY(int index)
      {
      try {
         return originY + sinAngle * (spacing * index);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      return 0.0;
      }

   @Override
   public int toIndex(double x, double y)
      {
      try {
         // Math.round rounds halves up. With spacing 100, a projection of 250 gives 2.5 and index
         // 3, while -250 gives -2.5 and index -2.
         return (int) Math.round(projectOnAxis(x, y) / spacing);
         } catch (Exception e) { ExceptionMonitor.add(e); }
      return 0;
      }

   @Override
   public double getSpacing()
      { return spacing; }

   }
