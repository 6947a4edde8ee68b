package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;

/**
 * Filled polygon in world coordinates that paints itself and tests whether points fall inside it
 * by casting a ray and counting the edges it crosses.
 */
public class Java2D_Polygon 
	implements Java2D_PaintableInterface
{
	/**
	 * 	In world space, a list of vertices
	 *	defining a simple (non-self-intersecting) polygon.
	 *	The first and last vertices are not identical; the closing edge is implied.
	 *	At least 3 values (defining a triangle).
	 */
	public double[] X, Y;
	
	protected int[] m_pixelX = new int[3];
	protected int[] m_pixelY = new int[3];

	/**
	 *	Color used to fill the polygon when painted.
	 */
	public Color FillColor = new Color( 192, 255, 192 );
	
	
	/**
	 * Copies the coordinates, so later changes to the caller's arrays do not affect this polygon.
	 * y must hold at least x.length values. Fewer than 3 vertices leaves X and Y null.
	 */
	public Java2D_Polygon( double[] x, double[] y )
	{
		try
		{
			if( x.length < 3 )
				return;
			
			X = new double[ x.length ];
			Y = new double[ x.length ];
			for( int n=0; n<x.length; n++ )
			{
				X[ n ] = x[ n ];
				Y[ n ] = y[ n ];
			}
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}
	
	
	/**
	 * Allocates zero-filled vertex arrays for the caller to fill in. A len below 3 leaves X and Y
	 * null.
	 */
	public Java2D_Polygon( int len )
	{
		try
		{
			if( len < 3 )
				return;
			
			X = new double[ len ];
			Y = new double[ len ];
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}
	
	
	/**
	 *	Compute whether each entity in the ensemble is still valid (meaning it remains
	 *	within the polygon) according to whether the source, receiver, and/or cdp are
	 *	inside the polygon.  If the entity is not valid, then remove the entire entity
	 *	from the ensemble.
	 *	
	 *	@param e The ensemble to be modified (entities not matching will be removed).
	 *	
	 *	@param RequireShotInsidePolygon true if the Shot values for the given trace must lie
	 *	inside the polygon for the trace to be kept.
	 * 
	 * 	@param RequireReceiverInsidePolygon true if the Receiver values for the given trace
	 * 	must lie inside the polygon for the trace to be kept.
	 * 
	 * 	@param RequireCdpInsidePolygon true if the CDP values for the given trace
	 * 	must lie inside the polygon for the trace to be kept.
	 */
	public void filterEnsemble( Ensemble e, boolean RequireShotInsidePolygon, 
		boolean RequireReceiverInsidePolygon, boolean RequireCdpInsidePolygon )
	{
		try
		{
			int indexSX = e.dictionary().getEntryIndex( "Shot", "Easting" );
			int indexSY = e.dictionary().getEntryIndex( "Shot", "Northing" );
			int indexRX = e.dictionary().getEntryIndex( "Receiver", "Easting" );
			int indexRY = e.dictionary().getEntryIndex( "Receiver", "Northing" );
			EnsembleTrace t;
			boolean kill;
			// Walks backwards so that removing trace n does not shift the indices of traces still
			// to be visited.
			for( int n = e.traceCount() - 1; n>= 0; n-- )
			{
				kill = false;
				t = e.trace( n );
				double sx = t.header().getDouble( indexSX );
				double sy = t.header().getDouble( indexSY );
				double rx = t.header().getDouble( indexRX );
				double ry = t.header().getDouble( indexRY );
				// The CDP is the shot–receiver midpoint. For example, shot (0,0) and receiver
				// (100,40) give (50,20).
				double cx = 0.5 * (sx+rx);
				double cy = 0.5 * (sy+ry);
				
				if( RequireShotInsidePolygon && ! contains( sx, sy ) )
					kill = true;
				
				if( RequireReceiverInsidePolygon && ! contains( rx, ry ) )
					kill = true;
				
				if( RequireCdpInsidePolygon && ! contains( cx, cy ) )
					kill = true;
				
				if( kill )
					e.removeTrace( n );
			}
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}
	
	
	/**
	 * Unit square from 0 to 100. The centre (50,50) should report inside.
	 */
	public static void test()
	{
		try
		{
			Java2D_Polygon p = new Java2D_Polygon( 4 );
			p.X[ 0 ] = 0;
			p.Y[ 0 ] = 0;
			p.X[ 1 ] = 100;
			p.Y[ 1 ] = 0;
			p.X[ 2 ] = 100;
			p.Y[ 2 ] = 100;
			p.X[ 3 ] = 0;
			p.Y[ 3 ] = 100;
			
			if( p.contains( 50, 50 ) )
				System.out.println( "contains" );
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
		
	}
	
	
	public Java2D_Polygon()
	{
	}
	
	
	
	public void clear()
	{
		X = null;
		Y = null;
	}
	
	/**
	 * A polygon is usable only when both arrays exist and each has at least 3 entries.
	 */
	public boolean valid()
	{
		if( X == null ||
			Y == null )
			return false;
		
		if( X.length < 3 ||
			Y.length < 3 )
			return false;
		
		return true;
	}
	
	
	public void read( String fileName ) throws Exception
	{
		try
		{
			// Cleared first so that a missing file, a count below 3 or an unknown version all
			// leave the polygon empty.
			X = null;
			Y = null;
			if( ! Tools_FileSystem.exists_file( fileName ) )
				return;
			
			RandomAccessFile file = new RandomAccessFile( fileName, "rw" );
			// Layout: int magic, int version, int count, then count interleaved (x, y) doubles.
			// This must match save.
			int magic = file.readInt();
			if( magic != 941854 )
				throw new Exception( "magic != 941854" );
			
			int version = file.readInt();
			if( version == 1000 )
			{
				int num = file.readInt();
				if( num < 3 )
				{
					file.close();
					return;
				}
				
				X = new double[ num ];
				Y = new double[ num ];
				
				for( int n=0; n<num; n++ )
				{
					X[ n ] = file.readDouble();
					Y[ n ] = file.readDouble();
				}
			}
			
			file.close();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			// Rethrown after logging so the caller learns that the read failed.
			throw ex;
		}
	}
	
	
	public void save( String fileName )
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile( fileName, "rw" );
			int magic = 941854;
			int version = 1000;
			file.writeInt( magic );
			file.writeInt( version );
			if( version == 1000 )
			{
				// A null polygon is written with count 0, which read treats as empty.
				if( X == null )
				{
					file.writeInt( 0 );
					file.close();
					return;
				}
				
				file.writeInt( X.length );
				for( int n=0; n<X.length; n++ )
				{
					file.writeDouble( X[ n ] );
					file.writeDouble( Y[ n ] );
				}
			}
			
			file.close();
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}
	
	
	public Java2D_Polygon duplicate() 
	{
		try
		{
			if( X != null )
				return new Java2D_Polygon( X, Y );
			else
				return new Java2D_Polygon();
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return new Java2D_Polygon(); 
		}
	}

	public boolean contains( double x, double y )
	{
		try
		{
			if( X == null )
				return false;
			
			// edgeCut reads the query point and ray direction from these fields, so they must be
			// set before any edgeCut call.
			m_x = x;
			m_y = y;
			
			// Bounding box gives the length scale for the tolerances below.
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			double minDist = Double.MAX_VALUE;
			int nearest = -9999;
			for( int n=0; n<X.length; n++ )
			{
				minX = Math.min( X[ n ], minX );
				maxX = Math.max( X[ n ], maxX );
				minY = Math.min( Y[ n ], minY );
				maxY = Math.max( Y[ n ], maxY );
				
				// Manhattan distance, used only to find the nearest vertex.
				double dist = Math.abs( m_x - X[ n ] ) + Math.abs( m_y - Y[ n ] );
				if( dist < minDist )
				{
					nearest = n;
					minDist = dist;
				}
			}
			
			// maxRange scales the tolerances. For a 100-wide square, a point within 0.001 of a
			// vertex counts as inside.
			double minRange = Math.min( maxX-minX, maxY-minY ); 
			double maxRange = Math.max( maxX-minX, maxY-minY );
			
			// Exact hit on the vertex, so we have to choose 
			// whether to count this as a hit inside, or outside.  Count as inside.
			if( minDist < 1.0e-5 * maxRange )
				return true;
			
			
			// Only reached when the point is not on a vertex. Points on or beyond the bounding box
			// are outside.
			if( y >= maxY )
				return false;
			
			if( y <= minY )
				return false;
			
			if( x >= maxX )
				return false;
			
			if( x <= minX )
				return false;
			
			// Rotate the ray direction in small steps until no vertex lies on the ray,
			// so that the ray only crosses edges and never passes through a vertex.
			double delta = 0.00031415558973857936;
			// The first pass uses angle 0 (ray along +x). Each further pass turns the ray by delta
			// radians.
			double angle = 0 - delta;
			m_cos = 1.0;
			m_sin = 0.0;
			boolean hits = true;
			while( hits )
			{
				hits = false;
				angle += delta;
				
				m_cos = Math.cos( angle );
				m_sin = Math.sin( angle );
				
				for( int n=0; n<X.length && ! hits; n++ )
				{
					// Compute the s value for this entry.  
					//     tx = x + s * m_cos
					//     ty = y + s * m_sin
					// 
					// using dot product of the 2 directions
					//     (X-x)*m_cos^2 + (Y-y)*m_sin*m_cos = s*m_cos^2
					//     (X-x)*m_cos + (Y-y)*m_sin = s
					double s = (X[n]-m_x) * m_cos + (Y[n]-m_y)*m_sin;
					
					// Only vertices ahead of the point (s > 0) matter, because the ray runs one
					// way.
					if( s > 0 )
					{
						double x1 = x + s*m_cos;
						double y1 = y + s*m_sin;
						double dist = Math.abs( x1 - X[n] ) + Math.abs( y1 - Y[n] );
						if( dist < 1.0e-7 * maxRange )
							hits = true;
					}
				}
			}
			
			
			// Count hits.  A point is inside the polygon IF the number of edges
			// crossed by the ray is odd.
			int numEdgesHit = 0;
			// Edges between consecutive vertices. The closing edge from the last vertex back to
			// the first is tested separately below.
			for( int n=0; n<X.length-1; n++ )
			{
				if( edgeCut( X[ n ], Y[ n ], X[ n+1 ], Y[ n+1 ] ) )
					numEdgesHit++;
			}
			
			
			if( edgeCut( X[ 0 ], Y[ 0 ], X[ X.length-1 ], Y[ X.length-1 ] ) )
				numEdgesHit++;
			
			// An odd crossing count means inside. For the test square at (50,50), the +x ray
			// crosses only the edge from (100,0) to (100,100).
			if( numEdgesHit % 2 != 1 )
				return false;
			
			return true;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return false;
		}
	}
	public double m_cos, m_sin, m_x, m_y;

	
	
	
	
	/**
	 * Finds the fraction r along the edge where the ray's line meets it. Returns true only for 0 <
	 * r < 1 with the meeting point ahead of the query point (s > 0).
	 */
	protected boolean edgeCut( double x1, double y1, double x2, double y2 )
	{
		try
		{
			// Edge direction can't be exactly parallel to the ray
			double denom = m_sin * (x2-x1) - m_cos*(y2-y1);
			// Edges nearly parallel to the ray count as not crossed.
			if( Math.abs( denom ) < 1.0e-7 )
				return false;
			
			double r = (m_sin * (m_x-x1) - m_cos*(m_y-y1)) / denom;
			if( r <= 0 || 
				r >= 1 )
				return false;
			
			// See if the point on the edge is in the positive m_cos direction
			//		x1 + r*(x2-x1) = this.x + s * m_cos;
			//   Using co-direction unit vector, to not scale by line length
			//		x1 + r*(x2-x1) = x + s * m_cos^2;
			//		x1 + r*(x2-x1) - x = s * m_cos^2;
			//		(x1 + r*(x2-x1) - x)/m_cos = s;
			double s = 0;
			// Solves for s with whichever direction component is safe to divide by. A
			// near-vertical ray uses sin instead of a near-zero cos.
			if( Math.abs( m_cos ) > 0.01 )
				s = (x1 + r*(x2-x1) - m_x)/ m_cos;
			else
				s = (y1 + r*(y2-y1) - m_y)/ m_sin;
			
			if( s <= 0 )
				return false;
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
			return false;
		}
		
		return true;
	}
	
	
	
	
	
	
	
	
	
	@Override
	public boolean Java2D_ImageContentsDirty( int supplementalData ) { return false; }

	@Override
	public int Java2D_MaximumPaintLevel( int supplementalData ) { return 0; }

	@Override
	public void Java2D_Paint( 
		Java2D_PaintParameter paintParameter, 
		int supplementalData )
	{
		try
		{
			if( X == null )
				return;
			
			if( X.length < 2 )
				return;
			
			// The pixel buffers are reused across paints and reallocated only when the vertex
			// count changes.
			if( m_pixelY.length != X.length )
			{
				m_pixelY = new int[ X.length ];
				m_pixelX = new int[ X.length ];
			}
			
			// Draws only on level 0, matching the maximum paint level of 0.
			if( paintParameter.PaintLevel != 0 )
				return;
			
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			g2d.setColor( FillColor );
			
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();
			
			for( int n=0; n<X.length; n++ )
			{
				// World-to-pixel mapping, truncated toward zero.
				m_pixelX[ n ] = (int)( scaleX * X[ n ] + shiftX );
				m_pixelY[ n ] = (int)( scaleY * Y[ n ] + shiftY );
			}
			
			g2d.fillPolygon( m_pixelX, m_pixelY, m_pixelX.length );
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}

	
	@Override
	public void Java2D_PaintDatum( Java2D_PaintParameter paintParameter ) {}

	@Override
	public void Java2D_RangeColor( Range_Double rangeC, int supplementalData ) {}

	@Override
	public void Java2D_RangeWorld( Range_Double rangeX, Range_Double rangeY, int supplementalData ) 
	{
		try
		{
			if( X == null )
				return;
			
			rangeX.expandRange( X );
			rangeY.expandRange( Y );
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}

	
	/**
	 * Writes the vertices as X and Y columns to polygon.txt under the project path.
	 */
	public void writeToXML()
	{
		try
		{
			Table_Memory table = new Table_Memory();
			int indexX = table.column_append( "X", DataType.Double );
			int indexY = table.column_append( "Y", DataType.Double );
			for( int n=0; n<X.length; n++ )
			{
				table.row_increment();
				table.putDouble( n, indexX, X[ n ] );
				table.putDouble( n, indexY, Y[ n ] );
			}
			String path = RefractionStaticsProject.singleton().projectPath() + "/polygon.txt";
			table.exportColumn( path );
		}
		catch( Exception ex )
		{ ExceptionMonitor.add( ex ); }
	}
}
