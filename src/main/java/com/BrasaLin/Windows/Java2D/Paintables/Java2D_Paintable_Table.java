package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_TextRects;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Plots one point symbol per table row at the X and Y columns, optionally colored by the C column,
 * and caches each row's pixel position for later mouse lookups.
 */
public class Java2D_Paintable_Table implements Java2D_PaintableInterface
{
	// *********************************************************************************
	// Internal definitions.
	// *********************************************************************************
	// Table to contain the data to be plotted.
	protected Table_Abstract m_table = null;
	// The column names that identify the values that will be plotted.
	protected String m_columnX = "";
	protected String m_columnY = "";
	protected String m_columnC = "";
	// The column name of type integer that contains a unique ID for each row of data.
	protected String m_columnID = "";
	// Accessor for the color parameter used.
	public String columnC()
	{
		return m_columnC;
	}
	// Columns that we've found in the table that correspond to the given column names.
	protected int m_indexX = -999999;
	protected int m_indexY = -999999;
	protected int m_indexC = -999999;
	protected int m_indexID = -999999;
	protected int m_indexKilled = -999999;
	protected int m_indexInitialX = -999999;
	protected int m_indexInitialY = -999999;
	// We save the pixel locations and IDs in arrays that are indexed by row index.  This keeps us from needing
	// to go back to the table for this info later.
	protected int[] m_pixelX = null;
	protected int[] m_pixelY = null;
	protected int[] m_id = null;
	protected boolean[] m_visible = null;
	// Whether this object found the required columns in its table.
	protected boolean m_valid = false;
	protected boolean m_validColor = false;
	// Paint or do we need to wait to paint?
	protected boolean m_bContentsChangedSinceLastPaint = true;
	// *********************************************************************************
	// Public-interface methods
	// *********************************************************************************
	// General.
	// The defining symbol for the point data.
	public Java2D_PointSymbol Symbol = Java2D_PointSymbol.Plus;		
	// The size for the data symbols as determined by number of pixels on the screen.
	public int Size_Pixel = 5;
	// The size for the data symbols regardless of number of pixels.  Zooming in will make the data
	// symbols appear larger.  In world units.
	public double Size_World = 25;
	// Whether to use the pixel or world size for the symbol.
	public boolean Size_UsePixel = true;
	// The color to use for the data symbol.
	public boolean UseColorScale = true;
	public Color FixedColor = Color.black;
	public boolean AttemptToPlotText = false;
	public boolean DrawMoveVectors = false;
	public boolean DrawTextLabels = false;
	public String TextLabelColumn = "None";
	public boolean DrawErrorVectors = false;
	// Set the paintable table.
	public void setTable(Table_Abstract table)
	{
		try
		{
			m_table = table;
			// All tables must have a column called name()+"ID".
			m_columnID = table.name()+"ID";
			checkStatus();
			m_bContentsChangedSinceLastPaint = true;
			// The arrays get 10 spare slots beyond row_count(). If rows are added beyond that,
			// setTable must be called again, or painting throws and is reported to
			// ExceptionMonitor.
			m_id = new int[10+table.row_count()];
			m_pixelX = new int[10+table.row_count()];
			m_pixelY = new int[10+table.row_count()];
			m_visible = new boolean[10+table.row_count()];
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public Table_Abstract getTable()
	{
		return m_table;
	}
	// The X axis column specifies what column will be plotted in the X-axis direction.
	public void setAxisX(String columnX)
	{
		try
		{
			m_columnX = columnX;
			checkStatus();
			m_bContentsChangedSinceLastPaint = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// The Y axis column specifies what column will be plotted in the Y-axis direction.
	public void setAxisY(String columnY)
	{
		try
		{
			m_columnY = columnY;
			checkStatus();
			m_bContentsChangedSinceLastPaint = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// The color column specifies what column will be plotted in the color direction.
	public void setAxisC(String columnC)
	{
		try
		{
			m_columnC = columnC;
			checkStatus();
			m_bContentsChangedSinceLastPaint = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// Switch to world-sized symbols with the default size for the project's units.
	public void setDefaultWorldSize()
	{
		try
		{
			Size_Pixel = 3;
			Size_UsePixel = false;
			Size_World = 25;
			// Get default feet/meter values.
			if ( ! RefractionStaticsProject.singleton().valid() )
				return;
			if ( RefractionStaticsProject.singleton().units_feet() )
				Size_World = 75;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// *********************************************************************************
	// Nearest-point lookup.
	// *********************************************************************************
	public static class NearestEntry
	{
		public int ID = 0;
		public double ColorValue = -9999;
	}
	public int NearestID = -9999;
	public ArrayList<NearestEntry> NearestList = new ArrayList<NearestEntry>();
	public boolean NearestColorValid = false;
	/**
	 * Fills NearestID and NearestList from the last paint. It returns false if there is no ID
	 * column, nothing visible has been painted yet, or the nearest ID is negative.
	 */
	public boolean prepMouseLocation(int mousePixelX,int mousePixelY)
	{
		try
		{
			// At this point we need to decide whether something is being hit or not.
			// We first find the length of the closest to the mouse pixel and then walk over all 
			// the data to be sure we report those that are nearly as close.
			NearestID = -9999;
			NearestList.clear();
			NearestColorValid = m_indexC >= 0 ? true : false;
			if ( m_indexID < 0 )
				return false;
			// We loop over the same list twice.
			// First we find the closest ID.
			int closest = 100000000;
			int closestPixelX = 0;
			int closestPixelY = 0;
			for (int r=0; r<m_table.row_count(); r++)
			{
				if ( ! m_visible[r] )
					continue;
				int deltaL = Math.abs(mousePixelX-m_pixelX[r])+Math.abs(mousePixelY-m_pixelY[r]);
				if ( deltaL < closest )
				{
					closest = deltaL;
					closestPixelX =  m_pixelX[r];
					closestPixelY = m_pixelY[r];
					NearestID = m_table.getInt(r,m_indexID);
				}
			}
			if ( NearestID < 0 )
				return false;
			// And then collect all ID's that are nearly as close (within a plus/minus few pixels).
			final int K = 5;
			for (int r=0; r<m_table.row_count(); r++)
			{
				if ( ! m_visible[r] )
					continue;
				int deltaX = Math.abs(closestPixelX-m_pixelX[r]);
				int deltaY = Math.abs(closestPixelY-m_pixelY[r]);
				if ( deltaX <= K && deltaY <= K )
				{
					NearestEntry entry = new NearestEntry();
					entry.ID = m_table.getInt(r,m_indexID);
					if ( NearestColorValid )
						entry.ColorValue = m_table.getDouble(r,m_indexC);
					NearestList.add(entry);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;			
		}
	}

	/**
	 * Uses the IDs cached during paint, whereas prepMouseLocation reads them from the table.
	 * Returns -9999 if nothing visible was painted.
	 */
	public int getNearestID(int mousePixelX,int mousePixelY)
	{
		try
		{
			if ( m_indexID < 0 )
				return -9999;
			// We have to scan through all the locations and find the nearest event that is displayed.
			int closest = 100000000;
			int ID = -9999;
			for (int r=0; r<m_table.row_count(); r++)
			{
				if ( ! m_visible[r] )
					continue;
				int deltaL = Math.abs(mousePixelX-m_pixelX[r])+Math.abs(mousePixelY-m_pixelY[r]);
				if ( deltaL < closest )
				{
					closest = deltaL;
					ID = m_id[r];
				}
			}
			return ID;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return -9999;
		}
	}
	// *********************************************************************************
	// Extensions to the Java2D services provided.
	// *********************************************************************************
	// Check to see if we've changed since being drawn the last time.
	@Override
	public boolean Java2D_ImageContentsDirty(int supplementalData)
	{
		return m_bContentsChangedSinceLastPaint;
	}
	// We do not need render more than the default image.
	@Override
	public int Java2D_MaximumPaintLevel(int supplementalData)
	{
		return 0;
	}
	// *********************************************************************************
	// The main event.  Render this object.
	// *********************************************************************************
	@Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData)
	{
		try
		{
			// Since we're drawing the data right here guess we've satisfied this item.
			m_bContentsChangedSinceLastPaint = false;

			// This class is not guaranteed to contain everything we need to draw it -- in that case it can simply not draw.
			if ( ! m_valid )
				return;
			// This is the only level of painting we support now.
			if ( paintParameter.PaintLevel != 0 )
				return;
			
			// Find the column used for the text labels.
			int indexColorText = -9999;
			if ( DrawTextLabels && TextLabelColumn != null && m_table.column_exists(TextLabelColumn) )
				indexColorText = m_table.column_indexOfColumn(TextLabelColumn);
				
			// Let's plot the data.
			Java2D_ColorArrayWrapper wrapperC = paintParameter.ColorArrayWrapper;
			Java2D_Transform transformer = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;

			double scaleX = transformer.scaleX();
			double shiftX = transformer.shiftX();
			double scaleY = transformer.scaleY();
			double shiftY = transformer.shiftY();
			double minX = transformer.actualLeft();
			double maxX = transformer.actualRight();
			double minY = transformer.actualMinY();
			double maxY = transformer.actualMaxY();

			g2d.setColor(FixedColor);
			// Move vectors, error vectors and world-sized symbols all mix X and Y distances. They
			// are only allowed when the axes are Easting and Northing (case-insensitive).
			boolean doEqualXYUnits = m_columnX.equalsIgnoreCase("Easting")&&m_columnY.equalsIgnoreCase("Northing");
			boolean actuallyDrawMoveVectors = DrawMoveVectors;
			if ( ! doEqualXYUnits )
				actuallyDrawMoveVectors = false;
			if ( m_indexInitialX < 0 || m_indexInitialY < 0 )
				actuallyDrawMoveVectors = false;
			boolean actuallyDrawErrorVectors = DrawErrorVectors;
			if ( ! doEqualXYUnits )
				actuallyDrawErrorVectors = false;
			if ( ! m_table.column_exists("GeomErr_Az") || ! m_table.column_exists("GeomErr_Dist") )
				actuallyDrawErrorVectors = false;

			g2d.setFont(Tools_FontLibrary.AxisFont);
			int deltaHeight = g2d.getFontMetrics().getHeight();
			
			Java2D_TextRects textRects = paintParameter.TextRects;
			
			// Symbol size in pixels, limited to 3..31.
			int h = Size_Pixel;
			if ( doEqualXYUnits && ! Size_UsePixel )
				h = (int)(scaleX*Size_World);
			h = Math.max(h,3);
			h = Math.min(h,31);
			int hOver2 = h/2;
			
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			
			// Draw the error vectors first, in red with thickness=2.
			if ( actuallyDrawErrorVectors )
			{
				// Find the column indices.
				int indexErrAz = m_table.column_indexOfColumn("GeomErr_Az");
				int indexErrDist = m_table.column_indexOfColumn("GeomErr_Dist");
				// Draw the lines.
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
				g2d.setColor(Color.RED);
				for (int r=0; r<m_table.row_count(); r++)
				{
					double x = m_table.getDouble(r,m_indexX);
					double y = m_table.getDouble(r,m_indexY);
					double r0 = m_table.getDouble(r,indexErrDist);
					double az = m_table.getDouble(r,indexErrAz);
					// Math.cos and Math.sin take radians, so az is an angle in radians from the X
					// axis. For example, r0=10 and az=0 ends 10 units east of the point.
					double x1 = x + r0 * Math.cos(az);
					double y1 = y + r0 * Math.sin(az);
					// Is this point visible?
					if ( x < minX || x > maxX )
						continue;
					if ( y < minY || y > maxY )
						continue;
					// Draw the error vector.
					int ix = (int)(scaleX*x+shiftX);
					int iy = (int)(scaleY*y+shiftY);
					int ix1 = (int)(scaleX*x1+shiftX);
					int iy1 = (int)(scaleY*y1+shiftY);
					// Vectors shorter than one pixel are skipped.
					if ( ix != ix1 || iy != iy1 )
						g2d.drawLine(ix,iy,ix1,iy1);
				}
			}
			
			// Then the 'move' vectors, in black with thickness=2.
			if ( actuallyDrawMoveVectors )
			{

				// Use a thicker stroke.
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
				g2d.setColor(Color.BLACK);
				for (int r=0; r<m_table.row_count(); r++)
				{
					double x = m_table.getDouble(r,m_indexX);
					double y = m_table.getDouble(r,m_indexY);
					double x1 = m_table.getDouble(r,m_indexInitialX);
					double y1 = m_table.getDouble(r,m_indexInitialY);
					// Is this point visible?
					if ( x < minX || x > maxX )
						continue;
					if ( y < minY || y > maxY )
						continue;
					// Draw the move vector.
					int ix = (int)(scaleX*x+shiftX);
					int iy = (int)(scaleY*y+shiftY);
					int ix1 = (int)(scaleX*x1+shiftX);
					int iy1 = (int)(scaleY*y1+shiftY);
					if ( ix != ix1 || iy != iy1 )
						g2d.drawLine(ix,iy,ix1,iy1);
				}
			}
			
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			for (int r=0; r<m_table.row_count(); r++)
			{
				// Every row is reset first, so rows that are off-screen, killed or outside the
				// color scale are never found by the mouse lookups.
				m_pixelX[r] = -99999;
				m_pixelY[r] = -99999;
				m_visible[r] = false;
				m_id[r] = -9999;
				if ( m_indexID >= 0 )
					m_id[r] = m_table.getInt(r,m_indexID);
				double x = m_table.getDouble(r,m_indexX);
				double y = m_table.getDouble(r,m_indexY);
				// Is this point visible?
				if ( x < minX || x > maxX )
					continue;
				if ( y < minY || y > maxY )
					continue;
				// Interpolate drawing position.
				int ix = (int)(scaleX*x+shiftX);
				int iy = (int)(scaleY*y+shiftY);
				m_pixelX[r] = ix;
				m_pixelY[r] = iy;
				m_visible[r] = false;
				// Get the color to use.
				boolean showThisPoint = true;
				if ( m_indexKilled >= 0 )
					showThisPoint = !m_table.getBool(r,m_indexKilled);
				// A point whose value fails the color scale's valueOK is hidden, not drawn in a
				// default color. Without a usable color column, points use whatever color the
				// Graphics2D currently holds.
				if ( showThisPoint && m_validColor && UseColorScale )
				{
					showThisPoint = false;
					double valueC = m_table.getDouble(r,m_indexC);
					if ( wrapperC.valueOK(valueC) )
					{
						showThisPoint = true;
						g2d.setColor(wrapperC.colorUsingValue(valueC));
					}
				}
				// Draw the symbol.
				if ( showThisPoint )
				{
					m_visible[r] = true;
					if ( Symbol == Java2D_PointSymbol.FilledSquare )
						g2d.fillRect(ix-hOver2,iy-hOver2,h,h);
					else if ( Symbol == Java2D_PointSymbol.HollowSquare )
						g2d.drawRect(ix-hOver2,iy-hOver2,h,h);
					else if ( Symbol == Java2D_PointSymbol.HollowOval )
						g2d.drawOval(ix-hOver2,iy-hOver2,h,h);
					else if ( Symbol == Java2D_PointSymbol.FilledOval )
						g2d.fillOval(ix-hOver2,iy-hOver2,h,h);
					else if ( Symbol == Java2D_PointSymbol.Plus )
					{
						g2d.drawLine(ix-hOver2,iy,ix+hOver2,iy);
						g2d.drawLine(ix,iy-hOver2,ix,iy+hOver2);
					}
					else if ( Symbol == Java2D_PointSymbol.X )
					{
						g2d.drawLine(ix-hOver2,iy-hOver2,ix+hOver2,iy+hOver2);
						g2d.drawLine(ix+hOver2,iy-hOver2,ix-hOver2,iy+hOver2);
					}
				}
			}
			
			// Attempt to draw the text values to the screen.
			if ( indexColorText >= 0 )
			{
				g2d.setColor(Color.BLACK);
				for (int r=0; r<m_table.row_count(); r++)
				{
					// Only those symbols that are visible.
					if ( ! m_visible[r] )
						continue;
					// We use the saved pixel position rather than recalculating it.
					double x = m_table.getDouble(r,m_indexX);
					double y = m_table.getDouble(r,m_indexY);
					int ix = m_pixelX[r];
					int iy = m_pixelY[r];
					// Be sure we're in the current screen view.  Not really necessary, because the
					// Java 2D drawing mechanism will only draw within the clip rect but still.
					if ( x < minX || x > maxX )
						continue;
					if ( y < minY || y > maxY )
						continue;
					String str = m_table.getString(r,indexColorText,2);
					int stringWidthPixels = g2d.getFontMetrics().stringWidth(str);
					// The label is placed to the right of and above the symbol centre. It is only
					// drawn if textRects accepts its rectangle.
					ix += hOver2;
					iy -= hOver2;
					iy += 0;
					ix += 0;
					if ( textRects.tryToAdd(ix,iy,stringWidthPixels,deltaHeight) )
						g2d.drawString(str,ix,iy);
				}
			}

			m_bContentsChangedSinceLastPaint = false;			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) { }
	@Override
	public void Java2D_RangeWorld(Range_Double rangeOutX, Range_Double rangeOutY,int supplementalData)
	{
		try
		{
			// Does this object have the requisite columns to be used by this layout?
			if ( ! m_valid )
				return;
			// The world range covers every row, including killed rows, but not the ends of move or
			// error vectors.
			for (int r=0; r<m_table.row_count(); r++)
			{
				double x = m_table.getDouble(r,m_indexX);
				double y = m_table.getDouble(r,m_indexY);
				rangeOutX.expandRange(x);
				rangeOutY.expandRange(y);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// Do we want to force the color range to be symmetrical around zero.
	public boolean ForceSymmetricalRange = false;
	@Override
	public void Java2D_RangeColor(Range_Double rangeOutC,int supplementalData)
	{
		try
		{
			if ( ! m_validColor )
				return;
			// Killed rows do not widen the color range, matching the rows painted in color.
			for (int r=0; r<m_table.row_count(); r++)
			{
				// First see if this element is included.
				boolean accepted = true;
				if ( m_indexKilled >= 0 )
					accepted = !m_table.getBool(r,m_indexKilled);
				if ( ! accepted )
					continue;
				if ( accepted )
				{
					double valueC = m_table.getDouble(r,m_indexC);
					// Each value is mirrored. For example, values 3 and -7 give a range of -7..7.
					if ( ForceSymmetricalRange )
					{
						rangeOutC.expandRange(valueC);
						rangeOutC.expandRange(-valueC);
					}
					else
						rangeOutC.expandRange(valueC);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	// *********************************************************************************
	// Paint utilities.
	// *********************************************************************************
	// Find the index for the given column name in the table.  If we can't find it or we need to ignore it we 
	// return -999999.
	protected int getColumnIndex(String columnName)
	{
		try
		{
			// Make sure we have valid parameters here.
			if ( m_table == null )
				return -999999;
			if ( columnName == null )
				return -999999;
			boolean bExists = m_table.column_exists(columnName);
			if ( ! bExists )
				return -999999;
			int index = m_table.column_indexOfColumn(columnName);
			if ( AttemptToPlotText )
				return index;
			// Never allow text columns in the X,Y,C slots.
			DataType type = m_table.column_type(index);
			if ( type == DataType.Text )
				return -999999;
			return index;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return -999999;
		}
	}
	// Convenient to check the status of this object which could be due to a new column identifier or new table.
	protected void checkStatus()
	{
		try
		{
			m_valid = false;
			m_validColor = false;
			m_indexInitialX = getColumnIndex("InitialEasting");
			m_indexInitialY = getColumnIndex("InitialNorthing");
			m_indexX = getColumnIndex(m_columnX);
			m_indexY = getColumnIndex(m_columnY);
			m_indexC = getColumnIndex(m_columnC);
			m_indexID = getColumnIndex(m_columnID);
			m_indexKilled = getColumnIndex("Killed");
			// It is sufficient to be valid that we have an X and Y value.
			m_valid = m_indexX >= 0 && m_indexY >= 0 ? true : false;
			m_validColor = m_indexC >= 0 ? true : false;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
