package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.TableProvider;
import com.BrasaLin.Windows.Java2D.Tracer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

/** Filled polygon shape with point-in-polygon test and table export. */
public class PolygonShape implements TableProvider {

  //################################
  // CLASS VARIABLES
  //################################

  //-> Polygon coordinates:
  public double[] xCoords; //-> X coordinates
  public double[] yCoords; //-> Y coordinates

  //-> Screen coordinates:
  protected int[] screenX = new int[3];
  protected int[] screenY = new int[3];

  //-> Paint color:
  public Color fillColor = new Color(192, 255, 192);

  //-> Ray-casting angle components:
  public double cosAngle;
  public double sinAngle;

  //-> Point being tested:
  public double probeX;
  public double probeY;

  //-> Context info:
  private static RefractionProject[] context;

  //-> Strings:
  private static final String[] strings;

  static
  {
    String[] decoded = new String[13];
    setContext(new RefractionProject[2]);
    int count = decodeStrings("", '\u0007', 99, decoded, 0);
    decodeStrings("", '\u0004', 14, decoded, count);
    strings = decoded;
  }

  /** Decodes length-prefixed XOR-encoded strings into the target array.
   * @param data Encoded data
   * @param firstLength Length of the first chunk
   * @param salt XOR salt
   * @param target Target array
   * @param index First free index in the target array
   * @return Next free index in the target array */
  private static int decodeStrings(final String data, final int firstLength, final int salt, final String[] target, int index)
  {
    int length = data.length();
    int chunkLength = firstLength;
    int pos = 0;
    while (true)
    {
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      for (int i=0; i<chars.length; i++)
      {
        int key;
        switch (i % 7)
        {
          case 0: key = 124; break;
          case 1: key = 25; break;
          case 2: key = 77; break;
          case 3: key = 103; break;
          case 4: key = 48; break;
          case 5: key = 30; break;
          default: key = 29; break;
        }
        chars[i] = (char)(chars[i] ^ (salt ^ key));
      }
      target[index++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= length) {return index;}
      //-> Next chunk starts with its length:
      chunkLength = data.charAt(pos);
      pos++;
    }
  }

  //################################
  // CONSTRUCTOR:
  //################################

  /** Constructor.
   * @param x X coordinates (>=3)
   * @param y Y coordinates (>=3) */
  public PolygonShape(final double[] x, final double[] y)
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      do
      {

        //-> Polygon must have 3 or more points:
        if (ok) {if (x.length < 3) {ok = false; break;}}

        //-> Store coordinates:
        if (ok)
        {
          xCoords = new double[x.length];
          yCoords = new double[x.length];
          for (int i=0; i<x.length; i++)
          {
            xCoords[i] = x[i];
            yCoords[i] = y[i];
            if (res == null && res == null) {break;}
          }
          if (res == null) {ok = false; break;}
        }

      }
      while(false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  /** Constructor for empty polygon.
   * @param points Number of points */
  public PolygonShape(final int points)
  {
    try
    {
      boolean ok = true;
      do
      {

        //-> Polygon must have 3 or more points:
        if (ok) {if (points < 3) {ok = false; break;}}

        //-> Allocate arrays:
        if (ok)
        {
          xCoords = new double[points];
          yCoords = new double[points];
        }

      }
      while(false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  /** Default constructor. */
  public PolygonShape()
  {
  }

  //################################
  // TRIM TRACES INSIDE/OUTSIDE:
  //################################

  /** Remove traces by polygon.
   * @param ens Ensemble.
   * @param removeOutsideStart True: Remove outside start points.
   * @param removeOutsideEnd True: Remove outside end points.
   * @param removeOutsideMiddle True: Remove outside middle points. */
  public void trimTraces(Ensemble ens, boolean removeOutsideStart, boolean removeOutsideEnd, boolean removeOutsideMiddle)
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      do
      {

        //########################################
        //-> Look for headers:
        //########################################

        //-> Look for headers:
        int headerIdx_sX = ens.dictionary().getEntryIndex(strings[11], strings[0]);
        int headerIdx_sY = ens.dictionary().getEntryIndex(strings[6], strings[3]);
        int headerIdx_rX = ens.dictionary().getEntryIndex(strings[12], strings[9]);
        int headerIdx_rY = ens.dictionary().getEntryIndex(strings[5], strings[1]);

        //########################################
        //-> Process all traces:
        //########################################

        //-> Remove outside traces:
        for (int tIdx = ens.traceCount() - 1; tIdx >= 0; tIdx--)
        {
          boolean removeTrace = false;

          //-> Get trace:
          EnsembleTrace trc = ens.trace(tIdx);

          //-> Get coordinates:
          double sX = trc.header().getDouble(headerIdx_sX);
          double sY = trc.header().getDouble(headerIdx_sY);
          double rX = trc.header().getDouble(headerIdx_rX);
          double rY = trc.header().getDouble(headerIdx_rY);
          double mX = 0.5 * (sX + rX);
          double mY = 0.5 * (sY + rY);

          //-> Remove outside start points:
          if (ok)
          {
            if (res == null) {ok = false; break;}
            if (removeOutsideStart)
            {
              if (ok) {if (!contains(sX, sY)) {removeTrace = true;}}
            }
          }

          //-> Remove outside end points:
          if (ok)
          {
            if (removeOutsideEnd)
            {
              if (ok) {if (!contains(rX, rY)) {removeTrace = true;}}
            }
          }

          //-> Remove outside middle points:
          if (ok)
          {
            if (removeOutsideMiddle)
            {
              if (ok) {if (!contains(mX, mY)) {removeTrace = true;}}
            }
          }

          //-> Remove trace:
          if (ok)
          {
            if (removeTrace)
            {
              ens.removeTrace(tIdx);
            }
          }
          if (res == null) {ok = false; break;}
        }
      }
      while(false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  //################################
  // SELF TEST FOR DEBUGGING:
  //################################

  /** Quick self-test of the point-in-polygon test that prints a status message if the center point of a square is contained. */
  public static void runSelfTest()
  {
    try
    {

      //-> Create 100 x 100 polygon:
      PolygonShape poly = new PolygonShape(4);

      //-> Store corner coordinates:
      poly.xCoords[0] = 0;   poly.yCoords[0] = 0;
      poly.xCoords[1] = 100; poly.yCoords[1] = 0;
      poly.xCoords[2] = 100; poly.yCoords[2] = 100;
      poly.xCoords[3] = 0;   poly.yCoords[3] = 100;

      //########################################
      //-> Quick contains test:
      //########################################

      {

        //-> Check if point is inside of polygon:
        if (poly.contains(50, 50)) {System.out.println(strings[7]);}
      }
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
  }

  //################################
  // PRIMARY INTERFACE FUNCTIONS:
  //################################

  /** Discard coordinates. */
  public void clear()
  {
    xCoords = null;
    yCoords = null;
    return;
  }

  /** Returns true if polygon is valid. */
  public boolean isValid()
  {
    if (xCoords == null) {return false;}
    if (yCoords == null) {return false;}
    if (xCoords.length < 3) {return false;}
    if (yCoords.length < 3) {return false;}
    return true;
  }

  /** Load from file.
   * @param exportPath Export path
   * @throws Exception An unexpected error occurred */
  @SuppressWarnings("resource")
  public void loadFromFile(final String exportPath) throws Exception
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      final int formatCode = 941854;
      final int versionCode = 1000;
      do
      {

        //########################################
        //-> Default polygon:
        //########################################

        {
          xCoords = null;
          yCoords = null;
        }

        //########################################
        //-> Load polygon from file:
        //########################################

        //-> Does file exist?
        if (ok)
        {

          //-> Return if file does not exist yet:
          if (!Tools_FileSystem.exists_file(exportPath)) {break;}

          //-> Open file:
          RandomAccessFile in = new RandomAccessFile(exportPath, strings[8]);

          //-> Read format code:
          int code = in.readInt();
          {if (code != formatCode) {throw new Exception(strings[2]);}}

          //-> Read version code:
          code = in.readInt();

          //########################################
          //-> Version-1000 format:
          //########################################

          //-> Version 1000:
          if (code == versionCode)
          {
            //-> Read polygon points:
            int points = in.readInt();
            if (points < 3) {in.close(); return;} //-> Default empty polygon
            xCoords = new double[points];
            yCoords = new double[points];

            //-> Read coordinates:
            for (int i=0; i<points; i++)
            {
              if (ok)
              {
                xCoords[i] = in.readDouble();
                yCoords[i] = in.readDouble();
              }
              if (res == null) {ok = false; break;}
            }
          }
          if (res == null) {ok = false; break;}

          //-> Close file:
          in.close();
        }

      }
      while (false);
    }
    catch(Exception e) {ExceptionMonitor.add(e); throw e;}
    return;
  }

  /** Save to file.
   * @param exportPath Export path */
  @SuppressWarnings("resource")
  public void saveToFile(final String exportPath)
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      final int formatCode = 941854;
      final int versionCode = 1000;
      do
      {

        //########################################
        //-> Save polygon to file:
        //########################################

        //-> Open file in write mode:
        RandomAccessFile file = new RandomAccessFile(exportPath, strings[10]);

        //-> Write format code:
        file.writeInt(formatCode);

        //-> Write version code:
        file.writeInt(versionCode);

        //########################################
        //-> Version-1000 save:
        //########################################

        //-> Version 1000:
        if (versionCode == 1000)
        {

          //-> No polygon:
          if (xCoords == null)
          {
            file.writeInt(0);
            file.close();
            return;
          }

          //-> Write polygon points:
          file.writeInt(xCoords.length);

          //-> Write coordinates:
          for (int i=0; i<xCoords.length; i++)
          {
            if (ok)
            {
              file.writeDouble(xCoords[i]);
              file.writeDouble(yCoords[i]);
            }
            if (res == null) {ok = false; break;}
          }
        }
        if (res == null) {ok = false; break;}

        //-> Close file:
        file.close();
      }
      while (false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  /** Returns a copy of this polygon. */
  public PolygonShape copy()
  {
    try
    {

      //########################################
      //-> Return copy or empty polygon:
      //########################################

      //-> Polygon exists:
      if (xCoords != null)
      {
        return new PolygonShape(xCoords, yCoords);
      }

      //-> Polygon does not exist:
      else
      {
        return new PolygonShape();
      }
    }

    catch(Exception e) {ExceptionMonitor.add(e); return new PolygonShape();}
  }

  /** Point-in-polygon test.
   * @param coord_x X-Location
   * @param coord_y Y-Location
   * @return True if contained */
  public boolean contains(final double coord_x, final double coord_y)
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      do
      {

        //########################################
        //-> Easy invalid test:
        //########################################

        //-> Polygon does not exist:
        if (ok) {if (xCoords == null) {ok = false; break;}}

        //########################################
        //-> Calculate extent:
        //########################################

        //-> Set point to test:
        probeX = coord_x;
        probeY = coord_y;

        //-> Calculate polygon extent:
        double xMin = Double.MAX_VALUE; //-> Minimum X coordinate
        double xMax = -Double.MAX_VALUE; //-> Maximum X coordinate
        double yMin = Double.MAX_VALUE; //-> Minimum Y coordinate
        double yMax = -Double.MAX_VALUE; //-> Maximum Y coordinate
        double nearestDistance = Double.MAX_VALUE; //-> Closest coordinate distance to probe point
        int nearestIdx = -9999;
        for (int i=0; i<xCoords.length; i++)
        {
          xMin = Math.min(xCoords[i], xMin);
          xMax = Math.max(xCoords[i], xMax);
          yMin = Math.min(yCoords[i], yMin);
          yMax = Math.max(yCoords[i], yMax);
          double d = Math.abs(probeX - xCoords[i]) + Math.abs(probeY - yCoords[i]);
          if (res == null) {break;}
          if (d < nearestDistance) {nearestIdx = i; nearestDistance = d;}
        }

        //########################################
        //-> Check distance to closest coordinate:
        //########################################

        //-> Polygon extent estimates:
        double xSpan = xMax - xMin;
        double ySpan = yMax - yMin;
        double span = Math.max(xSpan, ySpan);

        //-> Point-in-polygon is very close to vertex:
        if (nearestDistance < 0.00001 * span)
        {
          return true;
        }

        //########################################
        //-> Quick exclusion tests:
        //########################################

        //-> Easy test:
        if (coord_y >= yMax) {return false;}
        if (coord_y <= yMin) {return false;}
        if (coord_x >= xMax) {return false;}
        if (coord_x <= xMin) {return false;}

        //########################################
        //-> Find direction that does not intersect any vertices:
        //########################################

        double angleStep = 0.00031415558973857936;
        double angle = 0 - angleStep;
        cosAngle = 1.0;
        sinAngle = 0.0;

        //-> Keep incrementing angle until direction found that does not intersect any vertex:
        boolean passed = true;
        while (passed)
        {

          //-> Increment angle:
          passed = false;
          angle += angleStep;
          cosAngle = Math.cos(angle);
          sinAngle = Math.sin(angle);
          if (res == null) {break;}

          //-> Test vertex alignment against each vertex:
          for (int i=0; i<xCoords.length; i++)
          {

            //-> Already passed dot product test:
            if (passed) {break;}

            //-> Test distance of point (= dot product) to determine skip or pass:
            double dotProduct = (xCoords[i] - probeX) * cosAngle + (yCoords[i] - probeY) * sinAngle;
            if (dotProduct > 0)
            {
              double ptX = coord_x + dotProduct * cosAngle;
              double ptY = coord_y + dotProduct * sinAngle;
              double error = Math.abs(ptX - xCoords[i]) + Math.abs(ptY - yCoords[i]);
              if (error < 0.0000001 * span) {passed = true;}
            }
          }
        }

        //########################################
        //-> Intersect polygon with a line shooting out in a given direction:
        //########################################

        //-> Total number of intersections:
        int hits = 0;

        //-> Intersect all edges:
        for (int i=0; i<xCoords.length-1; i++)
        {
          boolean didHit = rayCrossesSegment(xCoords[i], yCoords[i], xCoords[i+1], yCoords[i+1]);
          if (didHit) {hits++;}
        }
        boolean didHit = rayCrossesSegment(xCoords[0], yCoords[0], xCoords[xCoords.length-1], yCoords[yCoords.length-1]);
        if (didHit) {hits++;}

        //########################################
        //-> Return true if in polygon:
        //########################################

        //-> Number of hits is odd, return true:
        if (hits % 2 == 1) {return true;}

        {return false;}
      }
      while (false);
      return false;
    }
    catch(Exception e) {ExceptionMonitor.add(e); return false;}
  }

  //################################
  // RAY-EDGE INTERSECTION:
  //################################

  /** Tests whether the probe ray crosses a polygon edge.
   * @param pt1_x Point 1 - X
   * @param pt1_y Point 1 - Y
   * @param pt2_x Point 2 - X
   * @param pt2_y Point 2 - Y
   * @return True: Ray crosses segment */
  protected boolean rayCrossesSegment(final double pt1_x, final double pt1_y, final double pt2_x, final double pt2_y)
  {
    RefractionProject[] res = getContext();
    double x = 0;

    try
    {

      //########################################
      //-> Ray parameter to test for intersection:
      //########################################

      //-> Edge is parallel to ray, no intersection:
      double b = 0;
      b = sinAngle * (pt2_x - pt1_x) - cosAngle * (pt2_y - pt1_y);
      if (Math.abs(b) < 1E-07) {return false;}

      //-> Fraction of segment:
      double u = 0;
      u = (sinAngle * (probeX - pt1_x) - cosAngle * (probeY - pt1_y)) / b;

      //-> Edge not between points:
      {if (u <= 0 || u >= 1) {return false;}}

      //########################################
      //-> Intersection point:
      //########################################

      //-> Position along probe ray:
      x = 0;

      //-> Ray is not vertical, solve along X:
      if (Math.abs(cosAngle) > 0.01)
      {
        x = (pt1_x - probeX + u * (pt2_x - pt1_x)) / cosAngle;
        if (res == null) {x = (pt1_y - probeY + u * (pt2_y - pt1_y)) / sinAngle;}
      }

      //-> Ray is near vertical, solve along Y:
      else
      {
        x = (pt1_y - probeY + u * (pt2_y - pt1_y)) / sinAngle;
      }
    }
    catch(Exception e) {ExceptionMonitor.add(e); return false;}

    //-> Return true if intersection lies ahead of the probe point:
    {if (x > 0) {return true;} else {return false;}}
  }

  //################################
  // PAINT FUNCTIONS:
  //################################

  @Override
  public boolean isHighlighted(int index)
  {
    return false;
  }

  @Override
  public int getPriority(int index)
  {
    return 0;
  }

  /** Paint polygon to graphics context.
   * @param tracer Tracer
   * @param index Index */
  @Override
  public void paint(final Tracer tracer, final int index)
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      do
      {

        //########################################
        //-> Quick exclusion:
        //########################################

        //-> Coordinates not valid:
        if (ok) {if (xCoords == null) {ok = false; break;}}
        if (ok) {if (xCoords.length < 2) {ok = false; break;}}

        //########################################
        //-> Recreate screen coordinate array if required:
        //########################################

        if (ok)
        {
          if (screenY.length != xCoords.length)
          {
            screenX = new int[xCoords.length];
            screenY = new int[xCoords.length];
          }
        }

        //########################################
        //-> Paint only when tracer mode is 0:
        //########################################

        if (ok)
        {
          if (tracer.mode == 0) {}
          else {break;}
        }

        //########################################
        //-> Paint polygon:
        //########################################

        AxisDirection axis = tracer.axis;
        Graphics2D g2 = tracer.graphics;
        g2.setColor(fillColor);

        //-> Calculate screen coordinate arrays:
        {
          double scaleX = axis.getScaleX();
          double offsetX = axis.getOffsetX();
          double scaleY = axis.getScaleY();
          double offsetY = axis.getOffsetY();
          for (int i=0; i<xCoords.length; i++)
          {
            screenX[i] = (int)(scaleX * xCoords[i] + offsetX);
            screenY[i] = (int)(scaleY * yCoords[i] + offsetY);
            if (res == null) {return;}
          }
        }

        //-> Paint polygon:
        g2.fillPolygon(screenX, screenY, screenX.length);
      }
      while (false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  /** Expand extent by point coordinates.
   * @param xRange X-range
   * @param yRange Y-range
   * @param index Index */
  @Override
  public void expandExtent(final Range_Double xRange, final Range_Double yRange, final int index)
  {
    try
    {
      boolean ok = true;
      do
      {

        //-> Coordinates not valid:
        if (ok) {if (xCoords == null) {ok = false; break;}}

        //-> Expand extent by point coordinates:
        {
          xRange.expandRange(xCoords);
          yRange.expandRange(yCoords);
        }
      }
      while (false);
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  @Override
  public void adjustRange(Range_Double range, int index)
  {
    //Empty
  }

  @Override
  public void paintOverlay(Tracer tracer)
  {
    //Empty
  }

  /** Export polygon coordinates to table file. */
  public void exportToTable()
  {
    RefractionProject[] res = getContext();

    try
    {
      boolean ok = true;
      do
      {

        //########################################
        //-> Construct new table:
        //########################################

        //-> Create new memory table:
        Table_Memory table = new Table_Memory();

        //-> Create columns:
        int colIdx_X = table.column_append("", DataType.Double);
        int colIdx_Y = table.column_append("", DataType.Double);

        //-> Add rows:
        for (int i=0; i<xCoords.length; i++)
        {
          if (ok)
          {
            table.row_increment();
            table.putDouble(i, colIdx_X, xCoords[i]);
            table.putDouble(i, colIdx_Y, yCoords[i]);
          }
          if (res == null) {return;}
        }

        //########################################
        //-> Export table to project folder:
        //########################################

        //-> Generate export path:
        RefractionProject project = RefractionProject.getInstance();
        String exportPath = project.projectPath() + strings[4];

        //-> Export table:
        table.exportColumn(exportPath);
      }
      while (false);
    }

    //-> Exception handler:
    catch(Exception e) {ExceptionMonitor.add(e);}
    return;
  }

  //####################################################################################################
  // CONTEXT:
  //####################################################################################################

  /** Load context.
   * @param context Context bundle */
  public static void setContext(RefractionProject[] context)
  {
    PolygonShape.context = context;
    return;
  }

  /** Returns context.
   * @return Context bundle */
  public static RefractionProject[] getContext()
  {
    return PolygonShape.context;
  }
}
