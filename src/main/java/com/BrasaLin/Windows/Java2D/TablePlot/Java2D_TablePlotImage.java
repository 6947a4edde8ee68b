/*
 * Renders a table as a stack of horizontal strips. Each strip plots one or more named columns
 * against row index, and the result is cached in a BufferedImage. Callers configure the strips
 * with setTable, setNumVisible and the column-name methods, which only mark the image dirty. The
 * drawing happens lazily in image(): it lays out the strips, then plotEntry resolves columns and
 * vertical scaling, and plotAxis draws ticks and lock icons. A strip's Valid flag and pixel bounds
 * come from the last render, and checkIfLockClick reads them to toggle a strip's Locked state.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Tools.Tools_ColorLibrary;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class Java2D_TablePlotImage 
{
	protected BufferedImage m_image = null;
	/**
	 * Set by every setter and cleared only at the end of a complete render, so an early return in
	 * image() repaints again on the next call.
	 */
	protected boolean m_dirty = true;
	
	protected Table_Abstract m_table;
	protected class NameIndexPair
	{
		public Color PlotColor = Color.BLACK;
		public String ColumnName;
		public boolean Valid;
		public int Index;
	}
	
	protected class Entry
	{
		public ArrayList< NameIndexPair > ColumnList = new ArrayList< NameIndexPair >();
		public boolean Locked = false;
		public boolean Valid = false;
		/**
		 * Scale and Shift map a value to a pixel row so that Max lands on TopPixel and Min on
		 * BottomPixel.
		 */
		public double Min, Max, Scale, Shift;
		public int TopPixel, BottomPixel;
	}
	protected ArrayList< Entry > m_list = new ArrayList< Entry >();
	
	
	/**
	 * Number of strips drawn, taken from the front of m_list and clamped to 1..m_list.size() by
	 * setNumVisible.
	 */
	protected int m_numVisible = 4;
	protected double m_scaleX = 1.0;
	protected double m_shiftX = 0.0;
	
	
	protected int m_horizontalAxisHeight = 0;
	protected int m_verticalAxisWidth = 80;
	protected int m_plotWidth = 100;
	
	protected Color m_evenColor = new Color( 255, 255, 233 );
	protected Color m_oddColor = new Color( 233, 255, 255 );
	protected Color[] m_colorList = new Color[ 4 ];
	protected ImageIcon m_iconLock;
	protected ImageIcon m_iconUnlock;
	protected Image m_imageLock;
	protected Image m_imageUnlock;
		
	public Java2D_TablePlotImage()
	{
		try
		{
			m_colorList[ 0 ] = Color.BLUE;
			m_colorList[ 1 ] = Color.RED;
			m_colorList[ 2 ] = Color.GREEN;
			m_colorList[ 3 ] = Color.CYAN;
			
			// Twenty preallocated strips set the upper bound for setNumVisible.
			for( int n=0; n<20; n++ )
				m_list.add( new Entry() );
			
			m_iconLock = Tools_Bitmap.makeIcon( BitmapEnum.Lock.Bitmap );
			m_iconUnlock = Tools_Bitmap.makeIcon( BitmapEnum.Unlock.Bitmap );
			m_imageLock = m_iconLock.getImage();
			m_imageUnlock = m_iconUnlock.getImage();
		}
		catch( Exception error )
		{ ExceptionMonitor.add( error ); }
	}
	

	
	public void setTable( Table_Abstract table ) 
	{
		m_table = table;
		m_dirty = true;
	}
	
	public void setNumVisible( int numVis )
	{
		// The lower bound of 1 keeps the division in image() that computes pixPerPlot from
		// dividing by zero.
		m_numVisible = Math.max( 1, numVis );
		m_numVisible = Math.min( m_list.size(), m_numVisible );
		m_dirty = true;
	}
	
	
	public void clearColumnNames( int index )
	{
		try
		{
			m_dirty = true;
			m_list.get( index ).ColumnList.clear();
		}
		catch( Exception error )
		{ ExceptionMonitor.add( error ); }
	}
	
	
	public void addColumnName( int index, String colName )
	{
		try
		{
			m_dirty = true;
			NameIndexPair nip = new NameIndexPair();
			nip.Valid = false;
			nip.ColumnName = colName;
			m_list.get( index ).ColumnList.add( nip );
			m_list.get( index ).Valid = false;  // Recomputed each time the image is generated.
		}
		catch( Exception error )
		{ ExceptionMonitor.add( error ); }
	}
	
	
	/**
	 * 	@return true if the lock boolean was toggled.
	 */
	public boolean checkIfLockClick( int x, int y )
	{
		try
		{
			// The hit box is the lock icon's size, placed at x=0 and each strip's TopPixel, where
			// plotAxis draws it. Bounds are strict, and only strips marked valid by the last
			// render respond.
			int w = m_imageLock.getWidth( null );
			int h = m_imageLock.getHeight( null );
			for( Entry entry : m_list )
			{
				if( ! entry.Valid )
					continue;
				
				int top = entry.TopPixel;
				int bottom = top+h;
				if( x < w && 
					y > top && y < bottom )
				{
					entry.Locked = ! entry.Locked;
					m_dirty = true;
					return true;
				}
			}
			return false;
		}
		catch( Exception error )
		{ 
			ExceptionMonitor.add( error );
			return false;
		}
	}
	
	
	public BufferedImage image( int width, int height )
	{
		try
		{
			// Must run first, because it allocates m_image on the first call and the width and
			// height below are read from it.
			boolean resized = resizeImage( width, height );
			if( ! m_dirty && ! resized )
				return m_image;
						
			int w = m_image.getWidth();
			int h = m_image.getHeight();
			
			// Clears Valid on all 20 strips, so strips that are no longer visible stop answering
			// lock clicks. Visible strips regain it in plotEntry.
			for( Entry entry : m_list )
				entry.Valid = false;
			
			Graphics2D g2d = m_image.createGraphics();
			g2d.setColor( Tools_ColorLibrary.AxisImage_Background );
			g2d.fillRect( 0, 0, w, h );
			g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_3 );
			
			
			if( m_table == null )
				return m_image;
			
			if( m_table.row_count() < 1 )
				return m_image;
			
			m_verticalAxisWidth = 80;
			m_horizontalAxisHeight = 0;
			m_plotWidth = w - m_verticalAxisWidth;
			if( m_plotWidth < 10 )
				return m_image;

			
			double minRow = -1.0;
			double maxRow = m_table.row_count();
			// Maps rows -1..row_count across the plot area. For example, w=480 with 9 rows gives
			// scale 399/10=39.9 and shift 119.9, so row 0 lands at x=119 and row 8 at x=439,
			// leaving a one-row margin on each side.
			m_scaleX = ( w-1-m_verticalAxisWidth )/(maxRow-minRow);
			m_shiftX = m_verticalAxisWidth - m_scaleX * minRow;
			
			int buffer = 0;
			// Integer division means leftover pixel rows stay background-colored at the bottom.
			// With h=400 and 4 strips, each strip is 100 pixels tall, spanning 0-100, 100-200 and
			// so on.
			int pixPerPlot = (h-m_horizontalAxisHeight)/m_numVisible;
			if( pixPerPlot < 10 )
				return m_image;
			
			int top = m_horizontalAxisHeight;
			for( int n=0; n<m_numVisible; n++ )
			{
				if( n%2 == 0 )
					g2d.setColor( m_evenColor );
				else
					g2d.setColor( m_oddColor );
				
				Entry entry = m_list.get( n );
				entry.TopPixel = top;
				entry.BottomPixel = top + pixPerPlot;
				top = entry.BottomPixel;

				g2d.fillRect( 0, entry.TopPixel, w, pixPerPlot );
			}

			
			// Curves are drawn with the thick stroke set above, before axes and separators, so the
			// axis tick lines, labels and strip borders paint over them.
			for( int n=0; n<m_numVisible; n++ )
			{
				Entry entry = m_list.get( n );
				plotEntry( g2d, entry );
			}
			
			g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_1 );
			for( int n=0; n<m_numVisible; n++ )
			{
				Entry entry = m_list.get( n );
				plotAxis( g2d, entry );
			}
			
			g2d.setClip( 0, 0, w, h );
			g2d.setColor( Color.black );
			g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_2 );
			g2d.drawLine( m_verticalAxisWidth, 0, m_verticalAxisWidth, h );

			for( int n=0; n<m_numVisible; n++ )
			{
				Entry entry = m_list.get( n );
				// With no horizontal axis, the first strip's top is the image edge, so only strips
				// after it get a border line.
				if( m_horizontalAxisHeight > 0 ||
					n >= 1 )
					g2d.drawLine( 0, entry.TopPixel, w, entry.TopPixel );
			}
			
			m_dirty = false;
			return m_image;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			return null;
		}
	}
	
	
	protected void plotAxis( Graphics2D g2d, Entry entry )
	{
		try
		{
			if( ! entry.Valid )
				return;
			
			int w = m_image.getWidth();
			double range = entry.Max - entry.Min;
			double tick = Tools_Plot.tickMarkInterval( range, 10 );
			// Truncating toward zero starts ticks at a multiple of tick near Min. Ticks falling
			// outside the strip are dropped by the pixel test below.
			long temp = (long)(entry.Min/tick); 
			double v = temp * tick;
			g2d.setFont( Tools_FontLibrary.AxisFont );
			int stringHeight = g2d.getFontMetrics().getHeight();
			int stickLeft = m_verticalAxisWidth-0;
			g2d.setColor( Color.BLACK );
			
			String s;
			int priorY = -99999;
			int iy;
			int minPixel = entry.TopPixel + stringHeight/2;
			int maxPixel = entry.BottomPixel - stringHeight/2;
			while( v< entry.Max )
			{
				s = Tools_Strings.doubleToString( v, range, true );
				iy = (int)( v * entry.Scale + entry.Shift );
				// Keeps half a font height clear of each strip edge. A label is drawn only if it
				// is more than 20 pixels from the previous label, while every in-range tick still
				// gets its gray line.
				if( iy > minPixel && iy < maxPixel )
				{
					g2d.setColor( Color.LIGHT_GRAY );
					g2d.drawLine( stickLeft, iy, 2000, iy );

					int stringWidth = g2d.getFontMetrics().stringWidth( s );
					int strLeft = stickLeft-stringWidth;
					strLeft = Math.max( strLeft, 0 );
					if( Math.abs( iy-priorY ) > 20 )
					{
						priorY = iy;
						g2d.setColor( Color.BLACK );
						g2d.drawString( s, strLeft, iy+4 );
					}

				}
				v += tick;
			}


			if( entry.Locked )
				g2d.drawImage( m_imageLock, 0, entry.TopPixel, null );
			else
				g2d.drawImage( m_imageUnlock, 0, entry.TopPixel, null );
		}
		catch( Exception error )
		{ ExceptionMonitor.add( error ); }
	}
	
	
	protected void plotEntry( Graphics2D g2d, Entry entry )
	{
		try
		{
			int x1;
			int x2;
			int y1;
			int y2;
			double v1;
			double v2;
			
			entry.Valid = false;
			int num = 0;
			for( NameIndexPair nip : entry.ColumnList )
			{
				nip.Index = -9999;
				// Columns missing from the table keep Index -9999 and are skipped later. Colors
				// cycle through the four in m_colorList, counting only the columns found.
				nip.Valid = m_table.column_exists( nip.ColumnName );
				entry.Valid = entry.Valid || nip.Valid;
				
				if( nip.Valid )
				{
					nip.PlotColor = m_colorList[ num % 4 ];
					num++;
					
					nip.Index = m_table.column_indexOfColumn( nip.ColumnName );
				}				
			}
			
			if( ! entry.Valid )
				return;
			
			// A locked strip keeps its previous Min and Max, so its vertical scale holds while the
			// data changes. Scale and Shift are still recomputed for the current pixel bounds.
			if( ! entry.Locked )
			{
				entry.Min = Double.MAX_VALUE;
				entry.Max = -Double.MAX_VALUE;
				for( int row=0; row<m_table.row_count(); row++ )
				{
					for( NameIndexPair nip : entry.ColumnList )
					{
						if( nip.Index >=0 )
						{
							double v = m_table.getDouble( row, nip.Index );
							entry.Min = Math.min( entry.Min, v );
							entry.Max = Math.max( entry.Max, v );
						}
					}
				}
				
				// Pads the range by 5% on each side, with a floor of 0.1 so constant data still
				// spans a range. For example, data from 0 to 2 becomes -0.1 to 2.1, and all-5 data
				// becomes 4.995 to 5.005.
				double range = Math.max( 0.1, entry.Max-entry.Min );
				double buff = range * 0.05;
				entry.Max += buff;
				entry.Min -= buff;
			}
			
			// TopPixel is smaller than BottomPixel, so Scale is negative. For example, top 100,
			// bottom 200, Min 0 and Max 10 give Scale -10 and Shift 200.
			entry.Scale = (entry.TopPixel-entry.BottomPixel)/( entry.Max-entry.Min );
			entry.Shift = entry.TopPixel - entry.Scale*entry.Max;
			
			g2d.setColor( Color.blue );
			
			for( NameIndexPair nip : entry.ColumnList )
			{
				if( nip.Index >=0 )
				{
					g2d.setColor( nip.PlotColor );
					
					for( int n=1; n<m_table.row_count(); n++ )
					{
						x1 = (int)( m_scaleX * (n-1) + m_shiftX );
						x2 = (int)( m_scaleX * n + m_shiftX );
						
						v1 = m_table.getDouble( n-1, nip.Index );
						v2 = m_table.getDouble( n, nip.Index );
						
						// A segment is drawn only when both endpoints are within Min..Max, which
						// matters mainly for locked strips whose range can exclude new data.
						if( v1 >= entry.Min && v1 <= entry.Max && 
							v2 >= entry.Min && v2 <= entry.Max )
						{
							y1 = (int)( entry.Scale * v1 + entry.Shift );
							y2 = (int)( entry.Scale * v2 + entry.Shift );
							
							g2d.drawLine( x1, y1, x2, y2 );
						}
					}
				}
			}
		}
		catch( Exception error )
		{ ExceptionMonitor.add( error ); }
	}
	
	
	/**
	 * Returns true whenever a new image was allocated, so the caller repaints. Resizing discards
	 * the old contents, and a failure also reports true to force a redraw.
	 */
	protected boolean resizeImage( int width, int height )
	{
		try
		{
			if( m_image == null )
			{
				m_image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
				return true;
			}
			
			if( m_image.getWidth() == width && 
				m_image.getHeight() == height )
				return false;
			
			m_image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
			return true;
		}
		catch( Exception error )
		{ 
			ExceptionMonitor.add( error );
			return true;
		}
	}
}
