/*
 * Draws a vertical axis into a cached ARGB image: a background, tick marks on the right edge with
 * numeric labels, and an optional centered title near the top. The image is rebuilt only when its
 * size, its top or bottom value, or its title changes. imageNeedsPainting makes that decision and
 * also allocates the buffer, so it must run before image() reads m_image. m_scale and m_shift map
 * a value to a pixel row, with top on row 0 and bottom on row h-1.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.Tools_ColorLibrary;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Java2D_YAxisImage {
  public Java2D_YAxisImage() {
  }

  protected BufferedImage m_image	=	null;
  protected	double m_scale			=	1.0;
  protected	double m_shift			=	0.0;
  /**
   * Starts far from any real range so that the first range comparison in imageNeedsPainting
   * differs.
   */
  protected	double m_top			=	1.7976931348623158E307;
  protected	double m_bottom			=	0.0;
  protected String m_title		=	"";
  protected boolean m_titleDirty		=	true;

  public	Color	BackColor = Tools_ColorLibrary.AxisImage_Background;

  public void setTitle( String title ) {
    try {
      String temp = title;
      if(title == null)
        temp = "";
      // The comparison ignores case, so a title that differs only in case is not stored and does
      // not cause a repaint.
      if(temp.equalsIgnoreCase(m_title))
        return;
      m_title = temp;
      m_titleDirty = true;
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public	BufferedImage image( int width, int height, double top, double bottom ) {
    try {
      if(imageNeedsPainting( width, height, top, bottom ) == false)
        return m_image;
      int w = m_image.getWidth();
      int h = m_image.getHeight();
      Graphics2D g2d = m_image.createGraphics();
      g2d.setColor( BackColor );
      g2d.fillRect(0, 0, w, h);
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
      double	max = Math.max(top, bottom);
      double	min	= Math.min(top, bottom);
      double	range	= max - min;
      // A range under 0.0001 leaves only the background; m_top and m_bottom are not stored, so the
      // next call paints again.
      if(range < 0.0001)
        return m_image;

      // Example: with h=101, top=0 and bottom=100, the scale is 1 and the shift is 0, so v=50
      // falls on row 50. With top=100 and bottom=0, the scale is -1 and the shift is 100, so v=25
      // falls on row 75.
      m_scale = (h-1) / (bottom - top);
      m_shift = 0.0 - m_scale * top;

      // Start at the tick mark nearest the minimum value
      double tick	= Tools_Plot.tickMarkInterval( range, 10 );
      // The cast truncates toward zero. With tick 1, a min of 3.5 starts at 3.0, below min, while
      // a min of -3.5 starts at -3.0, above min.
      long temp = (long) ( min / tick );
      double	v = (double) temp;
      v *= tick;

      g2d.setFont( Tools_FontLibrary.AxisFont );
      g2d.getFontMetrics().getHeight();
      // Tick marks run 8 px in from the right edge, and labels are right-aligned to them but
      // clamped at x=0.
      int stickLeft = width - 8;
      g2d.setColor( Color.BLACK );
      int	strLeft;
      int priorY = -99999;
      while(		v < max			) {
        String	s = Tools_Strings.doubleToString(	v, range, true	);
        int iy = (int) (v * m_scale + m_shift);
        g2d.drawLine(	width,		iy,		stickLeft,	iy	);
        int stringWidth = g2d.getFontMetrics().stringWidth( s );
        strLeft	= stickLeft - stringWidth;
        strLeft = Math.max(	strLeft, 0		);
        // Skip labels that would overlap the previous one
        if(Math.abs(iy - priorY) > 20) {
          priorY = iy;
          g2d.drawString(		s,		strLeft,	iy + 4	);
        }
        v += tick;
      }
      m_top =  top;
      m_bottom = bottom;

      if(		m_title.length() > 0			) {
        int stringWidth = g2d.getFontMetrics().stringWidth( m_title );
        strLeft		=  w/2 - stringWidth/2;
        int strHeight = g2d.getFontMetrics().getHeight();
        int strBottom			=	strHeight + 3;
        int strTop				=	strBottom - strHeight;
        g2d.setColor( Tools_ColorLibrary.AxisImage_Background );
        // A background box goes under the title so that it covers any tick label beneath it.
        g2d.fillRect( strLeft, strTop, stringWidth, strHeight );
        g2d.setColor( Color.blue );
        g2d.drawString( m_title, strLeft, strBottom );
        m_titleDirty =  false;
      }
      return m_image;
    } catch(Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }

  /**
   * Example: top moves by 0.00005 and bottom by 0.00006, so diff is 0.00011, which is over 0.0001
   * and triggers a repaint.
   */
  protected	boolean imageNeedsPainting( int width, int height, double top, double bottom ) {
    try {
      if(		m_image == null		) {
        m_image	=	new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        return true;
      }
      if(		m_image.getWidth()	!=	width
              ||	m_image.getHeight()	!=	height) {
        m_image	=	new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        return true;
      }
      double diff =	Math.abs(top - m_top) + Math.abs(bottom - m_bottom);
      if(	diff > 0.0001 || m_titleDirty )
        return true;
      return false;
    } catch(Exception error) {
      ExceptionMonitor.add(error);
      // On an exception the cached image is reused as it is.
      return false;
    }
  }
}
