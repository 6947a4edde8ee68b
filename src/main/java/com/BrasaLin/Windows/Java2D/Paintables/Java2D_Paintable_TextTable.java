package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * This class is designed to show a table with columns for X, Y, and C values on the plot.
 */
public class Java2D_Paintable_TextTable implements Java2D_PaintableInterface {

	protected Table_Abstract m_table = null;    //table
	protected String m_columnX = "";            //name of coordinate X column in table
	protected String m_columnY = "";            //name of coordinate Y column in table
	protected String m_columnC = "";            //name of color column in table
	protected int m_indexX = -999999;           //index of coordinate X column in table
	protected int m_indexY = -999999;           //index of coordinate Y column in table
	protected int m_indexC = -999999;           //index of color column in table
	protected DataType m_typeX = DataType.Text; //type of coordinate X column in table
	protected DataType m_typeY = DataType.Text; //type of coordinate Y column in table
	protected DataType m_typeC = DataType.Text; //type of color column in table
	protected boolean m_valid = false;          //has essential columns present for X/Y to paint?
	protected boolean m_validColor = false;     //has essential column present for color?
	protected boolean m_bContentsChangedSinceLastPaint = true; //has data changed since last paint?
	
	/**
	 * Paintable options     
	 */
	public Java2D_PointSymbol Symbol = Java2D_PointSymbol.HollowOval;  //point symbol
	public int Size_Pixel = 15;                 //point size in pixels
	public double Size_World = 25;              //point size in world coordinates
	public boolean Size_UsePixel = true;        //should point size be interpreted in pixels?
	public boolean UseColorScale = true;        //should color scale be used to color using C column?
	public Color FixedColor = Color.black;      //points will be drawn in this if UseColorScale is false or if color value is undefined 

	//cached values
	protected class PointData {
		public double CoordinateX;               //coordinate X
		public double CoordinateY;               //coordinate Y
		public boolean CoordinatesValid=false;   //does coordinate X/Y have valid value?
		public double ColorValue;                //color value
		public boolean ColorValid=false;         //does color have valid value?
		public int PixelX;                       //position X in pixels
		public int PixelY;                       //position Y in pixels
	}
	protected ArrayList<PointData> m_points=new ArrayList<Java2D_Paintable_TextTable.PointData>();


	protected Table_Abstract m_selectedRowTable;
	protected int m_indexColName;
	protected int m_indexColValue;
	protected Table_SimpleModel m_selTableModel;
	
	/**
	 * constructor
	 */
	public Java2D_Paintable_TextTable() {
		try {
			m_selectedRowTable = new Table_Memory();
			m_indexColName = m_selectedRowTable.column_append("Name", DataType.Text);
			m_indexColValue = m_selectedRowTable.column_append("Value", DataType.Text);
			m_selTableModel = new Table_SimpleModel(m_selectedRowTable);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void selectRow(int row) {
		try {
			// Cleared first, so an out-of-range row leaves the selection table empty. Otherwise
			// one row per table column is added, holding its name and the cell text.
			m_selectedRowTable.row_clear(false);
			if(row<0 || row>=m_table.row_count()) return;
			for(int col=0;col<m_table.column_count();col++) {
				int newRow=m_selectedRowTable.row_increment();
				m_selectedRowTable.putString(newRow, m_indexColName, m_table.column_name(col));
				m_selectedRowTable.putString(newRow, m_indexColValue, m_table.getString(row, col));
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public Table_Abstract getSelectedRowTable() {
		return m_selectedRowTable;
	}
	
	/**
	 * internal function for returning index of column in table
	 * @param s  column name
	 * @return index of column
	 */
	protected int getColumnIndex(String s) {
		try {
			// -999999 means no usable column. It is returned for a missing table, a null or
			// unknown name, or a lookup error, and callers test for index >= 0.
			if(m_table==null) return -999999;
			if(s==null) return -999999;
			if(!m_table.column_exists(s)) return -999999;
			int index=m_table.column_indexOfColumn(s);
			return index;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
    		return -999999;
    	}
	}

	/**
	 * internal function for returning data type for column in table
	 * @param index  column index
	 * @return data type
	 */
	protected DataType getColumnType(int index) {
		try {
			if(m_table==null) return DataType.Text;
			// Negative (missing) indices report Text, the same as the field defaults.
			if(index<0) return DataType.Text;
			return m_table.column_type(index);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
    		return DataType.Text;
    	}
	}

	/**
	 * internal function to build internal values from table for current set of settings
	 */
	protected void checkStatus() {
		try {
			//set defaults
			m_valid=false;
			m_validColor=false;

			//get columns and there types
			m_indexX=getColumnIndex(m_columnX);
			m_indexY=getColumnIndex(m_columnY);
			m_indexC=getColumnIndex(m_columnC);
			m_typeX=getColumnType(m_indexX);
			m_typeY=getColumnType(m_indexY);
			m_typeC=getColumnType(m_indexC);
			
			//determine validity of coordinate columns
			m_valid=(m_indexX>=0 && m_indexY>=0);
			
			//determine validity of color columns
			m_validColor=(m_indexC>=0);

			//create cache (to speed up drawing)
			createPointData();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * internal function to check if cell in table has valid value
	 * will return true if column is not text or is text that can be parsed as double
	 * @param row
	 * @param column
	 * @return true if value is valid
	 */
	protected boolean valueOkay(int row,int column) {
		try {
			if(column<0) return false;
			// Numeric columns are accepted without looking at the cell. Only text cells must parse
			// as a double, e.g. "12.5" passes while "" or "n/a" fails.
			if(m_table.column_type(column)!=DataType.Text) {
				return true;
			}
			String s=m_table.getString(row, column);
			if(s.length()<1) return false;
			try {
				Double.parseDouble(s);
				return true;
			}
			catch (Exception ex) {}
			return false;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}	

	/**
	 * create internal cache of columns
	 */
	protected void createPointData() {
		try {
			// Without X and Y columns the cache is left as it was, so the paint and range methods
			// check m_valid before reading it.
			if(!m_valid) return;

			//resize array for new table size
			while(m_points.size()<m_table.row_count()) {
				m_points.add(new PointData());
			}
			
			for(int n=0;n<m_table.row_count();n++) {
				PointData pd=m_points.get(n);
				// Reset pixel positions to a far-off sentinel so a row that is not drawn in the
				// next paint is never picked by getNearestIndex. Its distance stays far above the
				// 10000000 starting minimum for any on-screen click.
				pd.PixelX=-999999999;
				pd.PixelY=-999999999;
				
				//verify coord is present and valid at this row
				pd.ColorValid=valueOkay(n,m_indexC);
				pd.CoordinatesValid=valueOkay(n,m_indexY) && valueOkay(n,m_indexX);
				if(pd.ColorValid) pd.ColorValue=m_table.getDouble(n, m_indexC);
				if(pd.CoordinatesValid) {
					pd.CoordinateX=m_table.getDouble(n, m_indexX);
					pd.CoordinateY=m_table.getDouble(n, m_indexY);
				}
			}		
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * set table
	 */
	public void setTable(Table_Abstract table) {
		try {
			m_table=table;
			//update paintable content
			checkStatus();
			m_bContentsChangedSinceLastPaint=true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * get table
	 */
	public Table_Abstract getTable() {
		return m_table;
	}

	/**
	 * set column containing X coordinates
	 */
	public void setAxisX(String columnX) {
		try {
			m_columnX=columnX;
			//update paintable content
			checkStatus();
			m_bContentsChangedSinceLastPaint=true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * set column containing Y coordinates
	 */
	public void setAxisY(String columnY) {
		try {
			m_columnY=columnY;
			//update paintable content
			checkStatus();
			m_bContentsChangedSinceLastPaint=true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * set column containing color values
	 */
	public void setAxisC(String columnC) {
		try {
			m_columnC=columnC;
			//update paintable content
			checkStatus();
			m_bContentsChangedSinceLastPaint=true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setDefaultWorldSize() {
		try {
			Size_Pixel=3;
			Size_UsePixel=false;
			Size_World=25;
			// This switches to world sizing with a 3-pixel size. World size is 25, or 75 when the
			// project uses feet, and the 25 stays when there is no valid project.
			if(!RefractionStaticsProject.singleton().valid()) return;
			if(RefractionStaticsProject.singleton().units_feet()) {
				Size_World=75;
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * return index of nearest point at pixel coordinates
	 * @param px
	 * @param py
	 * @return index of nearest point at pixel coordinates
	 */
	public int getNearestIndex(int px,int py) {
		try {
			// A cache shorter than the table means it was never built for the current rows (no X/Y
			// columns), so no point can be matched.
			if(m_points.size()<m_table.row_count()) return -9999;
			
			int min = 10000000;
			int index = -9999;
			for(int n=0;n<m_table.row_count();n++) {
				PointData pd=m_points.get(n);
				// This is Manhattan distance in pixels. Ties keep the lower row index because the
				// test is strict.
				int d=Math.abs(px-pd.PixelX)+Math.abs(py-pd.PixelY);
				if(d<min) {
					min=d;
					index=n;
				}
			}
				
			return index;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return -9999;
		}
	}
	
	
	/********************************
	 *		Paintable implementation
	 ********************************/

	@Override public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return m_bContentsChangedSinceLastPaint;
	}

	@Override public int Java2D_MaximumPaintLevel(int supplementalData) {
		return 0;
	}

	@Override public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData) {
		try {
			// Marked clean at the start so the early returns below (no X/Y columns, other paint
			// level) still count as painted.
			m_bContentsChangedSinceLastPaint=false;  //mark paintable as clean
			if(!m_valid) return;
			// Only level 0 is drawn, matching Java2D_MaximumPaintLevel.
			if(paintParameter.PaintLevel!=0) return;
			Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
			Java2D_Transform transform=paintParameter.Transform;
            Graphics2D g2d=paintParameter.G2D;
			double scaleX=transform.scaleX();
			double shiftX=transform.shiftX();
			double scaleY=transform.scaleY();
			double shiftY=transform.shiftY();
			g2d.setColor(FixedColor); //fixed color is passed to drawing stuff below
			
			//determine pixel size of point symbol
			int pixelSize=Size_Pixel;
			if(!Size_UsePixel) pixelSize=(int)Math.round(Math.abs(scaleX)*Size_World);
			// Clamp the symbol size to 3..21 pixels. h is half of it, e.g. 15 gives h=7, so
			// squares and ovals span ix-7 to ix+8 and the Plus and X strokes span ix-7 to ix+7.
			pixelSize=Math.max(pixelSize, 3);
			pixelSize=Math.min(pixelSize, 21);
			int h=pixelSize/2;
			
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
			
			//loop through all points in table
			for(int n=0;n<m_table.row_count();n++) {
				PointData pd=m_points.get(n);
				// Reset first so rows skipped below keep the sentinel and are not matched by
				// getNearestIndex at an old position.
				pd.PixelX=-999999999;
				pd.PixelY=-999999999;
				
				//skip if coordinates are not valid
				if(!pd.CoordinatesValid) continue;
				
				//compute pixel coordinates of table point               
				int ix=(int)(scaleX*pd.CoordinateX+shiftX); 
				int iy=(int)(scaleY*pd.CoordinateY+shiftY); 
				pd.PixelX=ix;
				pd.PixelY=iy;
				
				//determine draw color
				boolean ok=true;
				// Points without a usable color value use FixedColor. With the color scale off,
				// the color never changes from the FixedColor set above.
				if(!pd.ColorValid) g2d.setColor(FixedColor);
				if(m_validColor && UseColorScale && pd.ColorValid) {
					// A value the color scale rejects hides the point instead of falling back to
					// FixedColor.
					ok=false;
					if(colorWrapper.valueOK(pd.ColorValue)) {
						ok=true;
						g2d.setColor(colorWrapper.colorUsingValue(pd.ColorValue));
					}
				}
				if(ok) {
					//draw point symbol
	                if(Symbol == Java2D_PointSymbol.FilledSquare)
	                	g2d.fillRect(ix-h,iy-h,pixelSize,pixelSize);
	                else if(Symbol == Java2D_PointSymbol.HollowSquare)
	                	g2d.drawRect(ix-h,iy-h,pixelSize,pixelSize);
	                else if(Symbol == Java2D_PointSymbol.HollowOval)
	                	g2d.drawOval(ix-h,iy-h,pixelSize,pixelSize);
	                else if(Symbol == Java2D_PointSymbol.FilledOval)
	                	g2d.fillOval(ix-h,iy-h,pixelSize,pixelSize);
	                else if(Symbol == Java2D_PointSymbol.Plus) {
	                	g2d.drawLine(ix-h,iy,ix+h,iy);
	                	g2d.drawLine(ix,iy-h,ix,iy+h);
	                }
	                else if(Symbol == Java2D_PointSymbol.X) {
	                	g2d.drawLine(ix-h,iy-h,ix+h,iy+h);
	                	g2d.drawLine(ix+h,iy-h,ix-h,iy+h);
	                }
				}
			}        
			
			//update paintable state again... to make sure is clean after internal changes during paint
			m_bContentsChangedSinceLastPaint=false;  
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {}

	
	@Override public void Java2D_RangeWorld(Range_Double rangeX,Range_Double rangeY,int supplementalData) {
		try {
			// Only rows with valid coordinates widen the range, taken from the cache built by
			// checkStatus.
			if(!m_valid) return;
			//loop through all points and extend range
			for(int n=0;n<m_table.row_count();n++) {
				PointData pd=m_points.get(n);
				if(pd.CoordinatesValid) {
					rangeX.expandRange(pd.CoordinateX);
					rangeY.expandRange(pd.CoordinateY);
				}
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	@Override public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
		try {
			if(!m_valid) return;
			// Both checks are needed because the cache is built only when X/Y columns exist.
			if(!m_validColor) return;
			
			//loop through all points and extend range
			for(int n=0;n<m_table.row_count();n++) {
				PointData pd=m_points.get(n);
				if(pd.ColorValid) {
					rangeC.expandRange(pd.ColorValue);
				}
			}		
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
