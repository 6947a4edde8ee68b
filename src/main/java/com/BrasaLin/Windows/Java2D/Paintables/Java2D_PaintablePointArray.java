/*
 * Holds parallel per-point arrays of x, y, a colour value and two more values (s and an id), and
 * paints each point as a filled square or, in sparse mode, a fixed-size circle. setLength
 * allocates all arrays together, and the setters then fill them by index. worldOK and colorOK keep
 * painting and range reporting away from unallocated arrays. The range methods report the world
 * and colour extents of the points to the caller, and Java2D_Paint maps each point through the
 * transform it is given.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_PaintablePointArray implements Java2D_PaintableInterface
{
	//==================================================================

	protected  double[] m_x;
	protected  double[] m_y;
	protected  double[] m_c;
	protected  double[] m_s;
	protected  int[]    m_id;

  protected  boolean  m_bContentsChangedSinceLastPaint = true;

	protected  Java2D_PointSymbol m_symbol = Java2D_PointSymbol.FilledOval;
	public     Color   SymbolColor = Color.BLUE;
	public     int     SymbolSize  = 5;
	public     boolean UseColorScale = true;

  /**
   * Set only by the sparse constructor; it switches painting to circles and keeps points out of
   * the colour range.
   */
  protected boolean  m_isSparse = false;

  //============================================================

  public Java2D_PaintablePointArray(SparseCmpGatherManager sparse)
  {
    try {
      m_isSparse = true;

      // An empty manager leaves all arrays null, so worldOK is false and nothing paints.
      if (sparse.size() < 1) return;

      setLength(sparse.size());

      for (int n=0; n<m_x.length; n++) {
        m_x[n] = sparse.getCmpX( n );
        m_y[n] = sparse.getCmpY( n );
        m_c[n] = 0.0;
        m_s[n] = 0.0;
      }

      // Alpha 128 makes overlapping circles show through each other.
      SymbolColor = new Color(255,111,111, 128);
      m_symbol    = Java2D_PointSymbol.FilledOval;
      SymbolSize  = 11;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
	//==================================================================

	public Java2D_PaintablePointArray()
	{
	}

	//==================================================================

	static public Java2D_PaintablePointArray synthetic(int len)
	{
		try {
			// Gives a test pattern on the line y=2x, with colour and s values equal to the index;
			// returns null if anything throws.
			Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray();
			pa.setLength(len);

			for (int n=0; n<len; n++) {
				pa.setX( n, n   ); 
        pa.setY( n, 2*n );
        pa.setC( n, n   ); 
        pa.setS( n, n   ); 
      }

			return pa;
		}

		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	//======================================================================

	public void setLength(int length)
	{
		try {
			// Marks the contents dirty and drops the old arrays first, so a length below 1 leaves
			// every array null.
			m_bContentsChangedSinceLastPaint = true;

			m_x  = null;
			m_y  = null;
			m_c  = null;
			m_s  = null;
			m_id = null;

			if (length  < 1) return;

			m_x  = new double[length];
			m_y  = new double[length];
			m_c  = new double[length];
			m_s  = new double[length];
			m_id = new int[length];
		}

		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//======================================================================

	public void setDirty()
	{
		m_bContentsChangedSinceLastPaint = true;
	}

	//======================================================================

	public void setX(int n, double v) {
		// No bounds check: setLength must have allocated the arrays, or these setters throw.
		m_x[n] = v;
	}

	//======================================================================

	public void setY(int n, double v) {
		m_y[n] = v;
	}

	//======================================================================

	public void setC(int n, double v) {
		m_c[n] = v;
	}

	//======================================================================

	public void setS(int n, double v) {
		m_s[n] = v;
	}

	//======================================================================

	public void setID(int n, int v) {
		m_id[n] = v;
	}

	//======================================================================

	public boolean colorOK() {
		// True only when colour values exist to report.
		if (m_c == null) return false;
		if (m_c.length < 1) return false;
		return true;
	}

	//======================================================================

	public boolean worldOK() {
		if (m_x == null) return false;
		if (m_x.length < 1) return false;
		if (m_y == null) return false;
		if (m_y.length < 1) return false;
		return true;
	}

	//======================================================================

  @Override
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return m_bContentsChangedSinceLastPaint;
	}

	//==================================================================

  @Override
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		// Only level 0 is ever painted, matching the check in Java2D_Paint.
		return 0;
	}

	//======================================================================

  @Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}

	//==================================================================

  @Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
	  
		try {
			// Without coordinates nothing is drawn and the dirty flag stays set.
			if (worldOK() == false)        return;

			// only paint on level 0
			if (paintParameter.PaintLevel != 0) return;

			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform         transform    = paintParameter.Transform;
			Graphics2D               g2d          = paintParameter.G2D;

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();
			g2d.setColor( SymbolColor );

			// symbol size is forced ODD so the center pixel is filled
			int half = SymbolSize / 2;
			half = Math.max( half, 1 );    // minimum symbol size of 2*1+1 = 3
			// The field itself is rewritten, so the size persists: 4 becomes 5, and 1 becomes 3.
			SymbolSize = 2*half+1;

      if (m_isSparse) {        
        g2d.setColor( SymbolColor );
        
        // Sparse mode always uses 13 pixels; the odd-size rule leaves it at 13 (half 6).
        SymbolSize = 13;
        half = SymbolSize / 2;
        half = Math.max( half, 1 );    // minimum symbol size of 2*1+1 = 3
        SymbolSize = 2*half+1;
        
				for (int n=0; n<m_x.length; n++) {
					int ix = (int)(scaleX * m_x[n] + shiftX);
					int iy = (int)(scaleY * m_y[n] + shiftY);
	
				  g2d.fillOval(ix-half,iy-half, SymbolSize, SymbolSize);
				}
      }
			else if (UseColorScale == false) {
				g2d.setColor( SymbolColor );

				for (int n=0; n<m_x.length; n++) {
					int ix = (int)(scaleX * m_x[n] + shiftX);
					int iy = (int)(scaleY * m_y[n] + shiftY);

					g2d.fillRect(ix-half,iy-half, SymbolSize, SymbolSize);
				}
			}
      else {
				for (int n=0; n<m_x.length; n++) {
					// Values the colour wrapper rejects are skipped rather than drawn in a default
					// colour.
					if (colorWrapper.valueOK( m_c[n] ) == false) continue;

					int ix = (int)(scaleX * m_x[n] + shiftX);
					int iy = (int)(scaleY * m_y[n] + shiftY);

					Color color = colorWrapper.colorUsingValue( m_c[n] );

					g2d.setColor( color );
					g2d.fillRect(ix-half,iy-half, SymbolSize, SymbolSize);
				}				
			}

			// contents are now painted
			m_bContentsChangedSinceLastPaint = false;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//==================================================================

  @Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
		try {
			if (worldOK() == false) return;
			// Both axes take the full extent of the coordinate arrays.
			rangeX.expandRange(m_x );
			rangeY.expandRange(m_y );
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//==================================================================

  @Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
		try {      
      // Sparse points carry only zero colour values, so they would distort the colour range.
      if (m_isSparse             ) return;
			if (this.colorOK() == false) return;
			rangeC.expandRange( m_c );
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
