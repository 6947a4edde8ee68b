/*
 * Draws an editable horizontal color scale: a color band across the lower third, value tick labels
 * above it, and dead zones shaded over the upper area. paintComponent recomputes the dividing
 * line, pixels per color and value-to-pixel mapping each time, and the mouse handlers reuse those
 * values, so mouse input relies on an earlier paint. A left press below the dividing line starts a
 * color drag, and release either opens a color chooser for one cell or interpolates across the
 * selected cells. A left drag above the line marks a dead zone, and a right press opens a menu of
 * preset palettes. Every edit, and every paint made while no drag is active, is reported to the
 * listener.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.Tools_ColorLibrary;
import com.BrasaLin.Tools.Tools_Plot;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Java2D_HorizontalColorWidget extends JPanel implements MouseMotionListener,MouseListener,ActionListener
  {
  /**
   * Callbacks fire on the Swing thread; sender is always this widget.
   */
  public interface Listener
    {
    void horizontalColorWidgetJustPainted(Object sender);
    void horizontalColorWidgetModified(Object sender);
    }

  /**
   * Holds the colors, value range and dead zones; every edit here changes this object in place,
   * and getColorArrayWrapper hands out this same object.
   */
  protected Java2D_ColorArrayWrapper m_colorArrayWrapper = new Java2D_ColorArrayWrapper(80);
  /**
   * Y pixel separating the tick and dead-zone area from the color band; it stays 0 until the first
   * paint, so a press at any y above 0 before then counts as a band press.
   */
  protected int        m_dividingPixel;
  /**
   * Value-to-pixel map, pixel = value * m_scale + m_shift; for a range of 0..100 on a panel 201
   * wide, scale is 2 and shift 0, so value 50 lands on pixel 100.
   */
  protected double     m_scale, m_shift;
  /**
   * Panel width divided by color count, possibly fractional; dividing an x coordinate by it gives
   * a color index.
   */
  protected double     m_pixelsPerColor = 1.0;
  protected boolean    m_bDraggingColors = false;
  protected int        m_colorDragStartIndex = 0;
  protected int        m_colorDragEndIndex = 0;
  protected boolean    m_bDraggingKillRegion = false;
  /**
   * Only meaningful while m_bDraggingKillRegion is set; mousePressed overwrites both before any
   * drag.
   */
  protected int        m_killRegionDragStartPixel = -999999;
  protected int        m_killRegionDragEndPixel   = -999999;
  /**
   * Weak so the widget does not keep its listener alive; get() can return null, which every caller
   * checks.
   */
  protected WeakReference<Listener>  m_listener;

  protected JPopupMenu m_popupMenu;
  /**
   * Created together on the first right press; actionPerformed matches the event source against
   * these references.
   */
  protected JMenuItem  m_miWGRY, m_miDefault, m_miHeat, m_miBFC, m_miGrey, m_miRWB, m_miGCY, m_miAnis, m_miBrewer, m_miRainbowRev;

  /**
   * A null listener is accepted and just means no notifications are sent.
   */
  public Java2D_HorizontalColorWidget(Listener theListener)
    {
    try
      {
      m_colorArrayWrapper.setOwningComponent(this);
      this.addMouseMotionListener(this);
      this.addMouseListener(this);
      if (theListener != null) m_listener = new WeakReference<Listener>(theListener);
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public Java2D_ColorArrayWrapper getColorArrayWrapper()
    {
    return m_colorArrayWrapper;
    }

  protected String m_title = "";
  /**
   * Null is stored as an empty string so paintComponent's length check never meets null.
   */
  public void setTitle(String theStr)
    {
    try
      {
      m_title = theStr; if (theStr == null) m_title = "";
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void paintComponent(Graphics theGraphics)
    {
    try
      {
      Graphics2D g2d = (Graphics2D) theGraphics;
      int w = getSize().width, h = getSize().height;

      g2d.setColor(Tools_ColorLibrary.ColorPlot_Background);
      g2d.fillRect(0, 0, w, h);

      // First paint the color band
      m_dividingPixel = 2 * h / 3;
      // With a width of 400 and 100 colors this gives 4.0, and cell n starts at x = 4n.
      m_pixelsPerColor = (double)w / (double)m_colorArrayWrapper.colorCount();
      // Each cell is filled one pixel wider than the truncated step so rounding never leaves gaps;
      // at 3.5 pixels per color, cells start at 0, 3 and 7 and are 4 wide.
      int pixelsPerColor = 1 + (int)m_pixelsPerColor;
      int colorHeight = h - m_dividingPixel + 1;
      for(int n=0;n<m_colorArrayWrapper.colorCount();n++)
        {
        g2d.setColor(m_colorArrayWrapper.colorAtIndex(n));
        int x = (int)(m_pixelsPerColor * (double)n);
        g2d.fillRect(x, m_dividingPixel, pixelsPerColor, colorHeight);
        }

      if (m_bDraggingColors)
        { 
        g2d.setColor(Tools_ColorLibrary.ColorPlot_DragColor);
        int minimumIndex = Math.min(m_colorDragStartIndex, m_colorDragEndIndex);
        int maximumIndex = Math.max(m_colorDragStartIndex, m_colorDragEndIndex);
        int pix1 = (int)(m_pixelsPerColor * (double)minimumIndex);
        // Uses maximumIndex + 1 so the highlight reaches the right edge of the last selected cell.
        int pix2 = (int)(m_pixelsPerColor * (double)(maximumIndex + 1));
        g2d.fillRect(pix1, m_dividingPixel, pix2 - pix1, colorHeight);
        }

      double left  = m_colorArrayWrapper.rangeMin();
      double right = m_colorArrayWrapper.rangeMax();
      // Uses w - 1 so rangeMin maps to pixel 0 and rangeMax maps to the last pixel.
      m_scale = (double)(w - 1) / (right - left);
      m_shift = 0 - (m_scale * left);

      // Overpaint any deadzones
      ArrayList<Java2D_ColorArrayWrapper.DeadZone> deadList = m_colorArrayWrapper.deadZone();
      g2d.setColor(Tools_ColorLibrary.ColorPlot_KillZone);
      for(Java2D_ColorArrayWrapper.DeadZone z : deadList)
        {
        // Dead zones are stored as fractions of the width, so they stretch with the panel;
        // mouseReleased creates them from pixel positions.
        int pix1 = (int)(z.Fraction1 * (double)w);
        int pix2 = (int)(z.Fraction2 * (double)w);
        g2d.fillRect(pix1, 0, pix2 - pix1, m_dividingPixel);
        }

      double range = Math.abs(right - left);
      double rangeMax = Math.max(left, right), rangeMin = Math.min(left, right);
      g2d.setColor(Color.BLACK);
      double tickMarkInterval = Tools_Plot.tickMarkInterval(range, 10);
      int halfStringHeight = g2d.getFontMetrics().getHeight() / 2;
      // Starts two intervals below the rounded minimum so labels near the left edge are not
      // skipped; with min 3.2 and interval 1 the first value is 1.0, and labels falling outside
      // the panel are simply clipped.
      double tickMarkValue = tickMarkInterval * (double)(Math.round(rangeMin / tickMarkInterval) - 2);
      int lastStringRight = -100;
      while(tickMarkValue < rangeMax)
        {
        int tickPixel = (int)((tickMarkValue * m_scale) + m_shift);

        String s = Tools_Strings.doubleToString(tickMarkValue, range);
        int stringWidth = g2d.getFontMetrics().stringWidth(s);
        int stringLeft = tickPixel - (stringWidth / 2);
        // A label is drawn only if it starts more than 20 pixels past the previous label's right
        // edge; the initial -100 lets the first label through whenever it starts right of -80.
        if ((stringLeft - lastStringRight) > 20)
          {
          lastStringRight = stringLeft + stringWidth;
          g2d.setColor(Color.BLACK);
          // Baseline sits one pixel above the band, so labels rest on the color strip.
          g2d.drawString(s, stringLeft, m_dividingPixel - 1);
          }

        tickMarkValue += tickMarkInterval;
        }

      // Paint the current drag if any
      if (m_bDraggingKillRegion)
        {
        g2d.setColor(Tools_ColorLibrary.ColorPlot_DragKill);
        int pix1 = Math.min(m_killRegionDragStartPixel, m_killRegionDragEndPixel);
        int pix2 = Math.max(m_killRegionDragStartPixel, m_killRegionDragEndPixel);
        g2d.fillRect(pix1, 0, pix2 - pix1, m_dividingPixel);
        }

      // The title is hidden during either drag so it does not cover the drag feedback; its
      // baseline is one font height below the top.
      if ((m_bDraggingKillRegion == false) && (m_bDraggingColors == false) && (m_title.length() > 0))
        {
        int stringWidth = g2d.getFontMetrics().stringWidth(m_title);
        int strLeft = (w / 2) - (stringWidth / 2);
        int strHeight = g2d.getFontMetrics().getHeight();
        int strBottom = 0 + strHeight;
        int strTop = strBottom - strHeight;
        g2d.setColor(Color.blue);
        g2d.drawString(m_title, strLeft, strBottom);
        }

      // Skipped during drags, so the frequent repaints while dragging do not trigger listener
      // work.
      if ((m_bDraggingColors == false) && (m_bDraggingKillRegion == false) && (m_listener != null))
        {
        Listener l = m_listener.get();
        if (l != null) l.horizontalColorWidgetJustPainted(this);
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void mouseClicked(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited (MouseEvent e) { }

  /**
   * Needs m_popupMenu to exist already; returns null only when an exception is caught and
   * recorded.
   */
  protected JMenuItem addMI(String theLabel)
    {
    try
      {
      JMenuItem menuItem = new JMenuItem(theLabel);
      m_popupMenu.add(menuItem);
      menuItem.addActionListener(this);
      return menuItem;
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    return null;
    }

  /**
   * Each menu item rebuilds the palette from one preset; repaint and the listener call happen only
   * when the source matched one of the items.
   */
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      boolean modified = false;
      if (e.getSource() == m_miBrewer) { modified = true; m_colorArrayWrapper.makeBrewer(); }
      if (e.getSource() == m_miRainbowRev) { modified = true; m_colorArrayWrapper.makeRainbowRev(); }
      if (e.getSource() == m_miGCY) { modified = true; m_colorArrayWrapper.makeGrayCyanYellow(); }
      if (e.getSource() == m_miAnis) { modified = true; m_colorArrayWrapper.makeAnis(); }
      if (e.getSource() == m_miRWB) { modified = true; m_colorArrayWrapper.makeRWB(); }
      if (e.getSource() == m_miWGRY) { modified = true; m_colorArrayWrapper.makeWGRY(); }
      if (e.getSource() == m_miBFC) { modified = true; m_colorArrayWrapper.makeBFC(); }
      if (e.getSource() == m_miGrey) { modified = true; m_colorArrayWrapper.makeGrey(); }
      if (e.getSource() == m_miHeat) { modified = true; m_colorArrayWrapper.makeHeat(); }
      if (e.getSource() == m_miDefault) { modified = true; m_colorArrayWrapper.makeDefault(); }

      if (modified)
        {
        repaint();
        if (m_listener != null)
          {
          Listener l = m_listener.get();
          if (l != null) l.horizontalColorWidgetModified(this);
          }
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  /**
   * Both drag flags are cleared first, so any press, including a right press, cancels a
   * half-finished drag.
   */
  public void mousePressed(MouseEvent e)
    {
    try
      {
      m_bDraggingColors = false;
      m_bDraggingKillRegion = false;

      if (e.getButton() == MouseEvent.BUTTON3)
        {
        if (m_popupMenu == null)
          {
          m_popupMenu = new JPopupMenu();
          // Insertion order here sets the order the presets appear in the menu.
          m_miDefault = addMI("Default colors (Blue-Green-Yellow-Red");
          m_miHeat = addMI("Heat (Black-Blue-Red-Yellow)");
          m_miBFC = addMI("WGC (Magenta-Blue-Cyan-Green-Yellow-Red)");
          m_miGrey = addMI("Grey (Light grey - dark grey)");
          m_miWGRY = addMI("White - Gray - Red - Yellow");
          m_miRWB = addMI("Red - White - Blue");
          m_miGCY = addMI("Gray - Cyan - Yellow");
          m_miAnis = addMI("Anisotropic color scale");
          m_miBrewer = addMI("Monotonic lightness profile");
          m_miRainbowRev = addMI("Rainbow - reversed");
          }

        m_popupMenu.show(e.getComponent(), e.getX(), e.getY());
        m_popupMenu.setVisible(true);
        }

      // Only the left button starts drags; a press exactly on the dividing line starts neither.
      if (e.getButton() != MouseEvent.BUTTON1) return;

      if (e.getY() > m_dividingPixel)
        {
        // Truncating x / pixels-per-color gives the cell under the cursor; x = 10 at 4.0 pixels
        // per color selects cell 2.
        m_colorDragStartIndex = (int)((double)e.getX() / m_pixelsPerColor);
        m_colorDragEndIndex = m_colorDragStartIndex;
        m_bDraggingColors = true;
        this.repaint();
        return;
        }
      else if (e.getY() < m_dividingPixel)
        {
        m_killRegionDragStartPixel = e.getX();
        m_killRegionDragEndPixel   = e.getX();
        // No repaint here; the dead-zone highlight first appears on the next mouseDragged.
        m_bDraggingKillRegion = true;
        return;
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void mouseReleased(MouseEvent e)
    {
    try
      {
      if (m_bDraggingKillRegion)
        {
        m_bDraggingKillRegion = false;
        // A movement of under 4 pixels counts as a click and adds no zone; the repaint only clears
        // the drag highlight.
        if (Math.abs(m_killRegionDragEndPixel - m_killRegionDragStartPixel) < 4)
          {
          this.repaint();
          return;
          }

        int w = getSize().width;
        int minPixel = Math.min(m_killRegionDragEndPixel, m_killRegionDragStartPixel);
        int maxPixel = Math.max(m_killRegionDragEndPixel, m_killRegionDragStartPixel);

        // If very near either end, assume the user wants to hit the end and include the end pixels
        if (minPixel < 2) minPixel = -1;
        // Pushing the ends to -1 and w + 1 makes the fractions pass 0 and 1; with w = 200 and a
        // release at x = 199, maxPixel becomes 201 and f2 is 1.005.
        if (maxPixel >= (w - 2)) maxPixel = w + 1;

        double f1 = (double)minPixel / (double)w, f2 = (double)maxPixel / (double)w;
        m_colorArrayWrapper.addDeadZone(f1, f2);
        this.repaint();
        if (m_listener != null)
          {
          Listener l = m_listener.get();
          if (l != null) l.horizontalColorWidgetModified(this);
          }
        }

      if (m_bDraggingColors)
        {
        m_bDraggingColors = false;
        // An unmoved press edits a single cell through the color chooser; a cancelled dialog
        // returns null and leaves the color, yet the repaint and listener call below still run.
        if (m_colorDragEndIndex == m_colorDragStartIndex)
          {
          Color currentColor = m_colorArrayWrapper.colorAtIndex(m_colorDragStartIndex);

          Color newColor = JColorChooser.showDialog(this, "Color", currentColor);
          if (newColor != null) m_colorArrayWrapper.setColor(m_colorDragEndIndex, newColor);
          }
        else
          {
          int startIndex = Math.min(m_colorDragStartIndex, m_colorDragEndIndex);
          int endIndex   = Math.max(m_colorDragStartIndex, m_colorDragEndIndex);
          // Passed low then high, whichever direction the user dragged.
          m_colorArrayWrapper.interpolateColors(startIndex, endIndex);
          }
        this.repaint();
        if (m_listener != null)
          {
          Listener l = m_listener.get();
          if (l != null) l.horizontalColorWidgetModified(this);
          }
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void mouseDragged(MouseEvent e)
    {
    try
      {
      if (m_bDraggingKillRegion)
        {
        m_killRegionDragEndPixel = e.getX();
        this.repaint();
        }

      if (m_bDraggingColors == false) return;

      // The end index is recomputed on every motion event, but the widget repaints only when the
      // cursor enters a different cell.
      int testEndIndex = (int)((double)e.getX() / m_pixelsPerColor);
      if (testEndIndex != m_colorDragEndIndex)
        {
        m_colorDragEndIndex = testEndIndex;
        this.repaint();
        }
      }
    catch(Exception theErr) { ExceptionMonitor.add(theErr); }
    }

  public void mouseMoved(MouseEvent e) { }
  }
