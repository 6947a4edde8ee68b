/*
 * Holds a velocity-versus-time function for one surface location (X, Y) as a list of picks kept in
 * strictly increasing time. It resamples that function by linear interpolation onto a requested
 * regular time grid and caches the result until a change sets m_dirty. Picks can be added or
 * deleted by pixel position on a semblance plot, but only after semblancePaint has recorded the
 * plot's world-to-pixel transform. Picks are saved and loaded either as XML elements or in a
 * binary layout headed by a magic number and a version. Errors are reported to ExceptionMonitor
 * and, in most methods, rethrown.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Painting happens only at paint level 1, and the supplemental data value selects which plot is
 * drawn.
 */
public class VelocityLocation
  implements Java2D_PaintableInterface
{

  //################################################################################################
  //----Content
  //################################################################################################

  public enum PlotType { Semblance, NoNmo }

  /**
   * Time and Velocity are world values. The pixel fields are filled by semblancePaint or
   * addPick_SemblancePlot and are never written by either serializer.
   */
  public static class Pick
  { public double Time;          public double Velocity;         public int SemblancePixelX;        public int SemblancePixelY;  }
  /**
   * Picks must stay in strictly increasing Time, which checkOrder enforces. pick(index) returns
   * the live object from the list, not a copy.
   */
  protected ArrayList<Pick>  m_picks = new ArrayList<>();    public int numPicks(){ return m_picks.size(); }   public Pick pick( int index ) { return m_picks.get(index); }


  /**
   * Location coordinates, written and read by both the XML and the binary serializers.
   */
  public double X;   public double Y;
  public int     PixelX;   public int PixelY;


  //################################################################################################
  //----Accessors
  //################################################################################################


  protected boolean           m_semblancePlotValid = false;
  /**
   * Maps velocity to pixel X and time to pixel Y as pixel = scale * value + shift. semblancePaint
   * copies these from the transform, and addPick_SemblancePlot inverts them.
   */
  protected double            m_semblanceScaleX;                   protected double m_semblanceShiftX;
  protected double            m_semblanceScaleY;                   protected double m_semblanceShiftY;

  /**
   * Cached resampled velocities. m_dirty true means the cache must be rebuilt on the next
   * getInterpolatedVelocity call.
   */
  protected float[]           m_velocity = new float[10];          protected boolean m_dirty = true;
  protected int               m_requestedSampleCount      = 10;
  protected float             m_requestedSampleInterval   = 4.0f;
  protected float             m_requestedStartTime        = 0.0f;   public float requestedStartTime( ){ return m_requestedStartTime; } public float requestedSampleInterval(){ return m_requestedSampleInterval; }


  /**
   * Clamps count up to at least 10. Count is compared with the cached array length, while interval
   * and start time use tolerances: going from 4.0 to 4.005 ms is ignored, but 4.0 to 4.02 marks
   * the cache dirty. If nothing differs and the cache is clean, the method returns before storing
   * anything, so sub-tolerance changes are never recorded.
   */
  public void setRequestedInterp( float t0, float digi, int count )
  {
    try
      {
      count = Math.max( count, 10 );

      if( count   != m_velocity.length              ) m_dirty = true;
      if( Math.abs( digi - m_requestedSampleInterval ) > 0.01f ) m_dirty = true;
      if( Math.abs( t0   - m_requestedStartTime      ) > 0.1f  ) m_dirty = true;

      if( !m_dirty ) return;

      m_requestedSampleCount    = count;
      m_requestedSampleInterval = digi;
      m_requestedStartTime      = t0;
      }
    catch( Exception ex )
    {
    ExceptionMonitor.add( ex );
    }
  }



  /**
   * Returns the cached array itself, so a caller that writes into it also changes the cache.
   * Example: t0=0, interval=4, count=10 samples times 0, 4, ..., 36 through getVelocityAtTime.
   */
  public float[] getInterpolatedVelocity( ) throws Exception
  {
    try
      {
      if( !m_dirty ) return m_velocity;

      double time;
      // Runs before any resizing, so an out-of-order pick list throws and leaves the cache
      // untouched.
      checkOrder();

      if( m_velocity.length != m_requestedSampleCount ) m_velocity = new float[ m_requestedSampleCount ];

      // With no picks, the whole grid is filled with 10000. m_dirty stays true here, so this fill
      // is repeated on every call until picks exist.
      if( m_picks.size() < 1 )
        {
        for( int n=0; n<m_requestedSampleCount; n++ ) m_velocity[n] = +10000.0f;
        return m_velocity;
        }


      for( int n=0; n<m_requestedSampleCount; n++ )
        {
        time = m_requestedStartTime + (double)n * m_requestedSampleInterval;
        m_velocity[n] = (float)getVelocityAtTime( time );
        }

      // Cleared only after a full interpolation pass, so an exception partway through leaves the
      // cache marked stale.
      m_dirty = false;
      return m_velocity;
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }


  /**
   * Equal times are rejected as well as decreasing ones. Zero or one pick always passes.
   */
  public boolean checkOrder () throws Exception
  {
    try
      {
      Pick p1,p2;

      for( int n=1; n<m_picks.size(); n++ )
        {
        p1 = m_picks.get( n-1 );
        p2 = m_picks.get( n   );
        if( p1.Time >= p2.Time ) throw new Exception( "p1.Time >= p2.Time" );
        }


      return true;
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }

  /**
   * Times before the first pick or after the last are clamped to those picks' velocities. Between
   * two picks the value is linear. Example: picks (100, 1500) and (300, 2500) at time 200 give s =
   * 0.5, so the result is 2000. The order invariant keeps p2.Time above p1.Time, so the divisor is
   * positive.
   */
  public double getVelocityAtTime( double time ) throws Exception
  {
    try
      {
      int num = m_picks.size();

      if( num < 1 ) throw new Exception( "m_picks.size() < 1" );

      if( m_picks.size() == 1         ) return m_picks.get(0).Velocity;
      if( time           <= m_picks.get(0).Time   ) return m_picks.get(0).Velocity;

      Pick p1,p2;

      for( int n=1; n<num; n++ )
        {
        p1 = m_picks.get( n-1 );
        p2 = m_picks.get( n   );

        if( time <= p2.Time )
          {
          double s = (time - p1.Time) / (p2.Time - p1.Time);
          return p1.Velocity + s*(p2.Velocity - p1.Velocity);
          }
        }

      return m_picks.get( num-1 ).Velocity;
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }


  /**
   * Appends a new Location element under the given node, rather than writing attributes on the
   * node itself. Times and velocities are truncated to int, so 1523.7 is stored as 1523 and the
   * fraction is lost on reload.
   */
  public void writeToNode( Element node ) throws Exception
  {
    try
      {
      Element  pn;

      Element  subNode = node.getOwnerDocument().createElement( "Location" );
      subNode.setAttribute( "X", Double.toString(X) );
      subNode.setAttribute( "Y", Double.toString(Y) );


      for( Pick pick : m_picks )
        {
        pn = subNode.getOwnerDocument().createElement( "Entry" );
        subNode.appendChild( pn );
        pn.setAttribute( "Time", Integer.toString( (int)pick.Time ) );
        pn.setAttribute( "Velocity", Integer.toString( (int)pick.Velocity ) );
        }


      node.appendChild( subNode );
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }

  /**
   * Layout: int magic, int version, X and Y as doubles, int pick count, then a Time/Velocity pair
   * of doubles for each pick. Unlike the XML form, this keeps full precision. readFromFile must
   * read the fields in exactly this order.
   */
  public void writeToFile( RandomAccessFile file ) throws Exception
  {
    try
      {
      int version   = 1000;
      int magic     = 54893458;
      file.writeInt( magic   );
      file.writeInt( version );


      //------Version 1000------

      if( version == 1000 )
        {
        file.writeDouble( X );          file.writeDouble( Y );

        file.writeInt( m_picks.size() );

        for( Pick pick : m_picks )
          {
          file.writeDouble( pick.Time     );
          file.writeDouble( pick.Velocity );
          }
        }

      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }

  /**
   * Clears the picks before validating the header, so a bad magic number or version leaves the
   * list empty. The loaded picks are not passed through checkOrder, and their pixel fields stay 0
   * until the next semblance paint.
   */
  public void readFromFile( RandomAccessFile file ) throws Exception
  {
    try
      {
      m_dirty = true;
      m_picks.clear();

      int magic     = file.readInt();
      if( magic     != 54893458 ) throw new Exception( "magic != 54893458" );

      int version   = file.readInt();
      if( version   != 1000 ) throw new Exception( "unrecognized version" );


      X  = file.readDouble();
      Y  = file.readDouble();

      int num    = file.readInt();

      Pick p;

      for( int n=0; n<num; n++ )
        {
        p = new Pick();
        p.Time     = file.readDouble();
        p.Velocity = file.readDouble();
        m_picks.add( p );
        }

      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }


  /**
   * Expects the Location element written by writeToNode. A Time or Velocity attribute that does
   * not parse as a number throws before checkOrder runs, leaving a partly filled list.
   */
  public void readFromNode( Element node ) throws Exception
  {
    try
      {
      m_dirty = true;
      m_picks.clear();

      X =  Double.parseDouble( node.getAttribute( "X" ) );
      Y =  Double.parseDouble( node.getAttribute( "Y" ) );
      ArrayList<Element> entryList = Tools_XML.getChildListWithTagName( node, "Entry" );


      Pick p;

      for( Element e : entryList )
        {
        p = new Pick();
        p.Time     = Double.parseDouble( e.getAttribute( "Time"     ) );
        p.Velocity = Double.parseDouble( e.getAttribute( "Velocity" ) );
        m_picks.add( p );
        }

      checkOrder();

      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }


  /**
   * Walks the list backwards, so removing index n never shifts a pick that has not been visited
   * yet. Distances come from the pixel Y stored at the last paint. With killDist 25 and a pointer
   * at 100, a pick at 124 is removed and one at 125 is kept.
   */
  public void deleteAllPicks_SemblancePlot( int pixelY, int killDist ) throws Exception
  {
    try
      {
      // Set before the validity check, so even a rejected call marks the cache stale.
      m_dirty = true;
      if( !m_semblancePlotValid ) throw new Exception( "m_semblancePlotValid == false" );

      Pick pick;

      for( int n=m_picks.size()-1; n>=0; n-- )
        {
        pick = m_picks.get( n );

        int dist = Math.abs( pick.SemblancePixelY - pixelY );

        if( dist < killDist ) m_picks.remove( n );
        }
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }

  /**
   * Removes at most one pick, the one nearest in pixel Y. On a tie, the earlier pick wins because
   * the comparison is strict. An empty list leaves nearest at -9999, so nothing is removed.
   */
  public void deletePick_SemblancePlot( int pixelY ) throws Exception
  {
    try
      {
      m_dirty = true;
      if( !m_semblancePlotValid ) throw new Exception( "m_semblancePlotValid == false" );

      Pick pick;
      int  minDist  = Integer.MAX_VALUE;
      int  nearest  = -9999;

      for( int n=0; n<m_picks.size(); n++ )
        {
        pick        = m_picks.get( n );
        int dist    = Math.abs( pick.SemblancePixelY - pixelY );

        if( dist < minDist )
          {
          minDist = dist;
          nearest = n;
          }
        }

      if( nearest >= 0 ) m_picks.remove( nearest );   //Delete the pick that's closest to pointer
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }


  /**
   * Appends at the end without searching for a position, so t must exceed the last pick's time. A
   * failed order check is only reported to ExceptionMonitor and is not thrown to the caller.
   */
  public void addPickFromAuto( double t, double v )
  {
    try
      {
      m_dirty = true;

      Pick pick = new Pick();
      pick.Time     = t;
      pick.Velocity = v;
      m_picks.add( pick );
      checkOrder();
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      }
  }

  public void removeAllPicks(  )
  {
    try
      {
      m_dirty = true;
      m_picks.clear();
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      }
  }

  /**
   * First clears picks within 25 pixels vertically, then inverts the plot transform to get world
   * values. Example: scaleX 0.1, shiftX -100 and pixelX 50 give velocity (50 + 100) / 0.1 = 1500.
   */
  public void addPick_SemblancePlot( int pixelX, int pixelY ) throws Exception
  {
    try
      {
      m_dirty = true;
      if( !m_semblancePlotValid ) throw new Exception( "m_semblancePlotValid == false" );

      deleteAllPicks_SemblancePlot( pixelY, 25 );   //Remove any existing picks within deletion zone


      double velocity = (pixelX - m_semblanceShiftX ) / m_semblanceScaleX;
      double time     = (pixelY - m_semblanceShiftY ) / m_semblanceScaleY;
      // upper keeps the -9999 sentinel until the first pick later than the new time is found. The
      // loop stops there, so the new pick goes before it and order is preserved.
      Pick   pick;     int     upper = -9999;

      for( int n=0; (n<m_picks.size()) && (upper<0); n++ )
        {
        pick = m_picks.get( n );

        if( time < pick.Time ) upper = n;
        }

      pick                = new Pick();
      pick.Time           = time;
      pick.Velocity       = velocity;
      pick.SemblancePixelX = pixelX;
      pick.SemblancePixelY = pixelY;

      // With no later pick, the new pick becomes the last entry.
      if( upper < 0 ) m_picks.add( pick                );
      else            m_picks.add( upper, pick );

      checkOrder();
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      throw ex;
      }
  }



  //################################################################################################
  //----Methods required by Java2D_PaintableInterface
  //################################################################################################


  @Override  public void     Java2D_RangeWorld             ( Range_Double rangeX, Range_Double rangeY, int supplementalData ) { }
  @Override  public boolean  Java2D_ImageContentsDirty     ( int supplementalData ){ return false; }
  /**
   * Matches the PaintLevel check in Java2D_Paint, so only level 1 draws anything.
   */
  @Override  public int      Java2D_MaximumPaintLevel      ( int supplementalData ){ return 1; }
  @Override  public void     Java2D_RangeColor             ( Range_Double rangeC, int supplementalData ) { }
  @Override  public void     Java2D_PaintDatum             ( Java2D_PaintParameter paintParameter ) { }



  /**
   * supplementalData is compared with PlotType ordinals: 0 selects the semblance drawing and 1
   * selects NoNmo.
   */
  @Override public void Java2D_Paint( Java2D_PaintParameter paintParameter, int supplementalData )
  {
    try
      {
      if( paintParameter.PaintLevel != 1             ) return;

      if( supplementalData == PlotType.Semblance.ordinal() ) semblancePaint( paintParameter );
      if( supplementalData == PlotType.NoNmo.ordinal()     ) noNmoPaint(     paintParameter );

      return;
      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      }
  }


  /**
   * Draws each pick as a 13-pixel dot centred on its point (offset h = 6), joins consecutive picks
   * with segments, and adds vertical lines from the first pick to the top edge and from the last
   * pick to the bottom edge (height).
   */
  public void semblancePaint( Java2D_PaintParameter paintParameter )
  {
    try
      {

      Java2D_ColorArrayWrapper  colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform          transform    = paintParameter.Transform;

      int                       height       = transform.sizeY();
      Graphics2D                g2d          = paintParameter.G2D;


      g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_2   );
      g2d.setColor( Color.green );

      int size = 13;  int h = size/2;

      // Captured on every paint so the stored pixel coordinates and the inverse used by
      // addPick_SemblancePlot match what is currently on screen.
      m_semblanceScaleX = transform.scaleX();
      m_semblanceShiftX = transform.shiftX();
      m_semblanceScaleY = transform.scaleY();
      m_semblanceShiftY = transform.shiftY();

      m_semblancePlotValid = true;                 //Depthwise measurement needs to be referenced to pixel space to delete picks

      // The transform is already recorded at this point, so an empty location can still accept its
      // first pick after one paint.
      if( m_picks.size() < 1 ) return;


      Pick pick;

      for( int n=0; n<m_picks.size(); n++ )
        {
        pick = m_picks.get( n );

        // Stored pixel positions are truncated to int and are what the delete methods measure
        // distances against.
        pick.SemblancePixelX = (int)( m_semblanceScaleX * pick.Velocity + m_semblanceShiftX );
        pick.SemblancePixelY = (int)( m_semblanceScaleY * pick.Time     + m_semblanceShiftY );

        g2d.fillOval( pick.SemblancePixelX - h, pick.SemblancePixelY - h, size, size );
        }

      // The vertical end lines show the constant velocity that getVelocityAtTime returns outside
      // the pick range.
      pick = m_picks.get( 0 );
      g2d.drawLine( pick.SemblancePixelX, pick.SemblancePixelY, pick.SemblancePixelX, 0 );

      pick = m_picks.get( m_picks.size()-1 );
      g2d.drawLine( pick.SemblancePixelX, pick.SemblancePixelY, pick.SemblancePixelX, height );

      Pick p1,p2;

      for( int n=1; n<m_picks.size(); n++ )
        {
        p1 = m_picks.get( n-1 );
        p2 = m_picks.get( n   );

        g2d.drawLine( p1.SemblancePixelX, p1.SemblancePixelY, p2.SemblancePixelX, p2.SemblancePixelY );
        }

      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      }
  }

  /**
   * Sets a 1-pixel stroke, green color and a 19-pixel marker size.
   */
  public void noNmoPaint( Java2D_PaintParameter paintParameter )
  {
    try
      {

      Java2D_ColorArrayWrapper  colorWrapper = paintParameter.ColorArrayWrapper;
      Java2D_Transform          transform    = paintParameter.Transform;

      Graphics2D                g2d          = paintParameter.G2D;


      g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_1   );
      g2d.setColor( Color.green );

      int size = 19;  int h = size/2;

      // These locals share the field names and shadow them, so this paint leaves the stored
      // semblance mapping and m_semblancePlotValid unchanged.
      double m_semblanceScaleX =     transform.scaleX();
      double m_semblanceShiftX =     transform.shiftX();
      double m_semblanceScaleY =     transform.scaleY();
      double m_semblanceShiftY =     transform.shiftY();

      }
    catch( Exception ex )
      {
      ExceptionMonitor.add( ex );
      }
  }

}
