package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Java2D_XAxisWidget provides a panel that can diplay a text label made from a Java2D_XAxisImage
 */
public class Java2D_XAxisWidget extends JPanel implements MouseListener {
  /**
   * Default range 0 to 100 applies until setRange is called.
   */
  protected Java2D_XAxisImage m_image = new Java2D_XAxisImage();
  protected double m_left = 0.0;
  protected double m_right = 100.0;
  protected GenericObjectListener m_listener = new GenericObjectListener();
  public GenericObjectListener listener() { return m_listener; }

  /**
   * Construct a Java2D_XAxisWidget
   */
  public Java2D_XAxisWidget() {
    try {
      addMouseListener( this );
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Set the text to display
   *
   * @param title the label
   */
  public void setTitle( String title ) {
    try {
      m_image.setTitle(title);
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Set the range of values that appear in the image
   *
   * @param left   the x-value corresponding to the left-most edge
   * @param right  the x-value corresponding to the right-most edge
   */
  public void setRange( double left, double right ) {
    try {
      m_left = left;
      m_right = right;
      repaint();
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /*
   * Members for displaing a parameter indicator and capturing mouse clicks over the parameter indicator.
   * Do not treat this as API; Add methods and a listener if needed.
   */
  public boolean DrawParameter = false;
  public int m_textRight;
  public int m_textBottom;

  /**
   * Do not treat this as API
   */
  public void paintComponent( Graphics g ) {
    try {
      Dimension size = getSize();
      Graphics2D g2d = (Graphics2D) g;
      // Rendered at the panel's current size on every paint, so a resize is picked up here.
      BufferedImage image = m_image.image(size.width, size.height, m_left, m_right);
      g2d.drawImage( image, 0, 0, null );

      if(DrawParameter) {
        // height of the font.
        int h = g2d.getFontMetrics().getHeight();
        String s = "PARAM";
        int w = g2d.getFontMetrics().stringWidth(s);
        g2d.setColor(Color.CYAN);
        g2d.fillRect(       0, 0,     w + 2,     h + 2 );
        g2d.setColor(Color.black);
        g2d.drawString(s,   2,        h - 2 );
        g2d.setColor(Color.BLACK);
        g2d.drawRect(       0, 0,     w + 2,     h + 2 );
        // The hit box is 2 pixels larger than the drawn box (w + 2, h + 2), so clicks just outside
        // the border still count. With w = 30 and h = 12 the box is 32 by 14 and clicks up to x =
        // 34, y = 16 register.
        m_textBottom = h + 4;
        m_textRight = w + 4;
      }
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /**
   * Do not treat this as API
   */
  public void mouseClicked(MouseEvent e) {
    try {
      // Bounds come from the last paint. Before the first paint with DrawParameter both are 0, so
      // only a click at the very corner matches.
      if(DrawParameter)
          if(e.getX() <= m_textRight && e.getY() <= m_textBottom) {
            System.out.println("axis param click");
            // Listeners get this widget as sender and no payload.
            m_listener.broadcast(this, null);
          }
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Do not treat this as API
   */
  public void mouseEntered(MouseEvent e) {
    try {
      // Focus moves here on hover alone, without a click.
      requestFocus();
    } catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Do not treat this as API
   */
  public void mouseExited(MouseEvent e) {}

  /**
   * Do not treat this as API
   */
  public void mousePressed(MouseEvent e) {}

  /**
   * Do not treat this as API
   */
  public void mouseReleased(MouseEvent e) {}

}
