package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Java2D_YAxisWidget provides a panel that can display a color scale label made from a Java2D_YAxisImage
 */
public class Java2D_YAxisWidget extends JPanel {
  protected Java2D_YAxisImage m_image = new Java2D_YAxisImage();
  /**
   * By default the top of the scale is 0 and values grow downward to 100.
   */
  protected double m_top = 0.0;
  protected double m_bottom = 100.0;

  /**
   * Construct a Java2D_YAxisWidget.
   */
  public Java2D_YAxisWidget() {
  }

  /**
   * Set the background color for this widget
   *
   * @param c the color
   */
  public void setBackColor(Color c) {
    try {
      // Null is ignored. A new color is not a redraw trigger: the cached image keeps its old
      // background until size, range or title changes.
      if(c != null)
        m_image.BackColor = c;
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Set the title of this label
   *
   * @param title the text to serve as the title
   */
  public void setTitle( String title ) {
    try {
      m_image.setTitle(title);
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Set the range of values to be represented by this label
   *
   * @param top    the value to represent the top
   * @param bottom the value to represent the bottom
   */
  public void setRange( double top, double bottom ) {
    try {
      m_top = top;
      m_bottom = bottom;
      repaint();
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Do not use this method for anything other than Java2D painting functions.  Use the API to create the image.
   */
  public void paintComponent( Graphics g ) {
    try {
      Dimension size = getSize();
      Graphics2D g2d = (Graphics2D) g;
      // image() can return null, e.g. when the panel has zero width or height.
      BufferedImage image = m_image.image(size.width, size.height, m_top, m_bottom);
      g2d.drawImage( image, 0, 0, null );
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  
}
