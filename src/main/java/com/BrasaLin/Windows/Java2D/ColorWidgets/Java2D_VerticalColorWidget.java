/*
 * A Swing panel for viewing and editing a color array, drawn as vertical bands in its left third,
 * with tick-marked values and shaded dead zones in the right two-thirds. Each paint recomputes the
 * divider, the pixels per color and the value-to-pixel scale. The mouse handlers read those values
 * to turn cursor positions into color indices or height fractions. A left drag on the colors
 * interpolates a range, or a single click opens a color chooser. A left drag on the right side
 * adds a dead zone, and a right click opens a preset menu. Each edit calls back through a weakly
 * held listener.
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

/**
 * Vertical widget to allow the editing of a color array.
 * 
 * Set m_listener to the object that will be notified when the colors are modified.
 * 
 * mouseDragged, mouseMoved, mousePressed, mouseReleased, mouseClicked, mouseEntered, mouseExited
 */

public class Java2D_VerticalColorWidget extends JPanel implements MouseMotionListener, MouseListener, ActionListener {
	
	/**
	 * Recomputed on every paint as one third of the width, so mouse handling uses the value from
	 * the most recent paint. It is 0 until the first paint.
	 */
	protected int m_dividingPixel;						// The x position in pixels of the line that divides the color portion from the "kill zone" portion.
	/**
	 * The constructor registers this panel as the wrapper's owning component.
	 */
	protected Java2D_ColorArrayWrapper m_colorArrayWrapper = new Java2D_ColorArrayWrapper(80);	// Wrapper for an array of colors.
	
	/**
	 * Value-to-pixel mapping used for tick marks: pixel = value * m_scale + m_shift.
	 */
	protected double m_scale;							// Pixels per value.
	protected double m_shift;							// Shift for value vs. pixel.
	/**
	 * Recomputed on each paint as height / colorCount. Mouse handlers divide a y position by it to
	 * get a color index, e.g. height 400 with 80 colors gives 5.0, so y = 23 maps to index 4.
	 */
	protected double m_pixelsPerColor = (double)1;		// Multiply by color index value to get pixel value.
	
	protected boolean m_bDraggingColors = false;		// Are the colors being dragged?
	protected int m_colorDragStartIndex = 0;			// First index of dragging sequence.
	protected int m_colorDragEndIndex = 0;				// Last index of dragging sequence.
	
	protected boolean m_bDraggingKillRegion = false;
	/**
	 * Placeholder values only; mousePressed overwrites both before any kill-region drag begins.
	 */
	protected int m_killRegionDragStartPixel = -999999;
	protected int m_killRegionDragEndPixel = -999999;
	
	protected JPopupMenu m_popupMenu;
	protected JMenuItem m_miWGRY;
	protected JMenuItem m_miDefault;
	protected JMenuItem m_miHeat;
	protected JMenuItem m_miBFC;
	protected JMenuItem m_miGrey;
	protected JMenuItem m_miRWB;
	protected JMenuItem m_miGCY;
	protected JMenuItem m_miAnis;
	protected JMenuItem m_miBrewer;
	protected JMenuItem m_miRainbowRev;
	
	/**
	 * A weak reference, so the widget does not keep its listener alive. Every use checks both the
	 * reference and the result of get() for null.
	 */
	protected WeakReference<Listener> m_listener;
	public	interface Listener
	{
		public void verticalColorWidgetJustPainted(Object ref);		// Called after painting when no drag is in progress.
		public void verticalColorWidgetModified(Object ref);		// Called after the colors or kill zones have been changed.
	}
	
	/**
	 * Constructor.
	 * @param listener Set m_listener to the object that will be notified when the colors are modified.
	 */
	
	public Java2D_VerticalColorWidget(Listener listener)
	{
		try
		{
			m_colorArrayWrapper.setOwningComponent(this);
			this.addMouseMotionListener(this);
			this.addMouseListener(this);
			
			// With a null listener, m_listener stays null and every notification is skipped.
			if (listener != null)
				m_listener = new WeakReference<Listener>(listener);
		}

		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// -----------------------------------------
	// M: getColorArrayWrapper
	// -----------------------------------------

	public Java2D_ColorArrayWrapper getColorArrayWrapper()
	{
		// Returns the widget's own wrapper object, so callers can change the colors this panel
		// draws.
		return m_colorArrayWrapper;
	}
	
	// -----------------------------------------
	// M: paintComponent
	// -----------------------------------------

	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			Graphics2D g2d = (Graphics2D)g;

			int w = this.getSize().width;
			int h = this.getSize().height;
			
			// Coloring
			
			g2d.setColor(Tools_ColorLibrary.ColorPlot_Background);
			g2d.fillRect(0, 0, w, h);

			// Stored so the mouse handlers can tell which side of the divider a press falls on.
			m_dividingPixel = w / 3;
			
			m_pixelsPerColor = (double)h / (double)m_colorArrayWrapper.colorCount();
			// One pixel is added to each band's height so truncation leaves no gaps. With 5.5
			// pixels per color, bands start at 0, 5 and 11 with height 6, so neighbours overlap
			// instead of leaving blank rows.
			int pixelsPerColor = 1 + (int)m_pixelsPerColor;

			for (int n = 0; n < m_colorArrayWrapper.colorCount(); n++)
			{
				g2d.setColor(m_colorArrayWrapper.colorAtIndex(n));
				
				int y = (int)(m_pixelsPerColor * (double)n);
				
				g2d.fillRect(0, y, m_dividingPixel, pixelsPerColor);
			}
			
			if (m_bDraggingColors)
			{
				g2d.setColor(Tools_ColorLibrary.ColorPlot_DragColor);
				int minimumIndex = Math.min(m_colorDragStartIndex, m_colorDragEndIndex);
				int maximumIndex = Math.max(m_colorDragStartIndex, m_colorDragEndIndex);
				
				int pix1 = (int)(m_pixelsPerColor * (double)minimumIndex);
				// Uses maximumIndex + 1 so the highlight covers the last selected band as well,
				// making the selection inclusive at both ends.
				int pix2 = (int)(m_pixelsPerColor * (double)(maximumIndex + 1));
				
				g2d.fillRect(0, pix1, m_dividingPixel, pix2 - pix1);
			}
			
			double top = m_colorArrayWrapper.rangeMin();
			double bottom = m_colorArrayWrapper.rangeMax();

			// Tick marks.

			m_scale = (double)(h - 1) / (bottom - top);
			// rangeMin maps to pixel 0 and rangeMax to pixel h - 1. For example, a range of 0..10
			// with h = 101 gives scale 10 and shift 0, so the value 5 lands on pixel 50.
			m_shift = 0.0 - m_scale * top;
			
			ArrayList<Java2D_ColorArrayWrapper.DeadZone> deadList = m_colorArrayWrapper.deadZone();
			g2d.setColor(Tools_ColorLibrary.ColorPlot_KillZone);
			for (Java2D_ColorArrayWrapper.DeadZone z : deadList)
			{
				// Dead zones are stored as fractions of the height. Snapped zones can lie slightly
				// outside 0..1, and the parts outside the panel are not visible.
				int pix1 = (int)(z.Fraction1 * (double)h);
				int pix2 = (int)(z.Fraction2 * (double)h);
				
				g2d.fillRect(m_dividingPixel, pix1, w - m_dividingPixel, pix2 - pix1);
			}
			
			double range = Math.abs(bottom - top);

			double rangeMax = Math.max(top, bottom);
			double rangeMin = Math.min(top, bottom);

			g2d.setColor(Color.BLACK);

			double tickMarkInterval = Tools_Plot.tickMarkInterval(range, 10);
			int halfStringHeight = g2d.getFontMetrics().getHeight() / 2;
			
			final int minimumPixelSeparation = 20;
			int tickPixel;
			int lastDrawnPixel = -100;
			// Starts two intervals below the rounded minimum so the first tick inside the range is
			// not skipped. For rangeMin 3.4 and interval 1, round gives 3, and the loop starts at
			// 1.0.
			double tickMarkValue = tickMarkInterval * (double)(Math.round(rangeMin / tickMarkInterval) - 2);
			
			for (; tickMarkValue < rangeMax; tickMarkValue += tickMarkInterval)
			{
				tickPixel = (int)(tickMarkValue * m_scale + m_shift);
				String s = Tools_Strings.doubleToString(tickMarkValue, range);

				g2d.setColor(Color.LIGHT_GRAY);
				g2d.drawLine(m_dividingPixel, tickPixel, w, tickPixel);
				
				// Grid lines are drawn for every tick, but a label only appears when it is more
				// than 20 pixels from the last label drawn. lastDrawnPixel starts at -100 so a
				// tick at the top of the panel still gets a label.
				if (Math.abs(lastDrawnPixel - tickPixel) > minimumPixelSeparation)
				{
					lastDrawnPixel = tickPixel;
					g2d.setColor(Color.BLACK);
					g2d.drawString(s, m_dividingPixel + 3, tickPixel + halfStringHeight);
				}
			}
			
			if (m_bDraggingKillRegion)
			{
				g2d.setColor(Tools_ColorLibrary.ColorPlot_DragKill);
				
				int pix1 = Math.min(m_killRegionDragStartPixel, m_killRegionDragEndPixel);
				int pix2 = Math.max(m_killRegionDragStartPixel, m_killRegionDragEndPixel);
				
				g2d.fillRect(m_dividingPixel, pix1, w - m_dividingPixel, pix2 - pix1);
			}
			
			// The callback is held back while any drag is in progress, so the many repaints during
			// a drag do not notify the listener.
			if (!m_bDraggingColors && !m_bDraggingKillRegion && m_listener != null)
			{
				Listener l = m_listener.get();
				if (l != null)
					l.verticalColorWidgetJustPainted(this);
			}
		}

		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}		
	
	// -----------------------------------------
	// M: actionPerformed
	// -----------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The event source is matched by identity against each preset item. Only the matching
			// preset is applied.
			boolean modified = false;
			
			if (e.getSource() == m_miBrewer)
			{
				modified = true;
				m_colorArrayWrapper.makeBrewer();
			}
			
			if (e.getSource() == m_miGCY)
			{
				modified = true;
				m_colorArrayWrapper.makeGrayCyanYellow();
			}
			
			if (e.getSource() == m_miAnis)
			{
				modified = true;
				m_colorArrayWrapper.makeAnis();
			}
			
			if (e.getSource() == m_miRWB)
			{
				modified = true;
				m_colorArrayWrapper.makeRWB();
			}
			
			if (e.getSource() == m_miWGRY)
			{
				modified = true;
				m_colorArrayWrapper.makeWGRY();
			}
			
			if (e.getSource() == m_miBFC)
			{
				modified = true;
				m_colorArrayWrapper.makeBFC();
			}
			
			if (e.getSource() == m_miGrey)
			{
				modified = true;
				m_colorArrayWrapper.makeGrey();
			}
			
			if (e.getSource() == m_miRainbowRev)
			{
				modified = true;
				m_colorArrayWrapper.makeRainbowRev();
			}
			
			if (e.getSource() == m_miHeat)
			{
				modified = true;
				m_colorArrayWrapper.makeHeat();
			}
			
			if (e.getSource() == m_miDefault)
			{
				modified = true;
				m_colorArrayWrapper.makeDefault();
			}
			
			// A repaint is requested and the listener is notified only when one of the preset
			// items fired the event.
			if (modified)
			{
				this.repaint();
				if (m_listener != null)
				{
					Listener l = m_listener.get();
					if (l != null)
						l.verticalColorWidgetModified(this);
				}
			}
		}

		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// -----------------------------------------
	// M: mouseClicked
	// -----------------------------------------

	public void mouseClicked(MouseEvent event)
	{
		// Do nothing
	}
	
	// -----------------------------------------
	// M: mouseEntered
	// -----------------------------------------

	public void mouseEntered(MouseEvent event)
	{
		// Do nothing
	}
	
	// -----------------------------------------
	// M: mouseExited
	// -----------------------------------------

	public void mouseExited(MouseEvent event)
	{
		// Do nothing
	}
	
	// -----------------------------------------
	// M: addMI
	// -----------------------------------------

	protected JMenuItem addMI(String txt)
	{
		try
		{
			// Requires m_popupMenu to exist already. If anything fails, the error is logged and
			// null is returned.
			JMenuItem mi = new JMenuItem(txt);				
			m_popupMenu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		
		return null;
	}
	
	// -----------------------------------------
	// M: mousePressed
	// -----------------------------------------

	public void mousePressed(MouseEvent event)
	{
		try
		{
			// Both drag flags are reset on every press, so a press with any button cancels a drag
			// that did not finish.
			m_bDraggingColors = false;
			m_bDraggingKillRegion = false;
			
			if (event.getButton() == MouseEvent.BUTTON3)
			{
				// The popup menu is built lazily on the first right click and then reused.
				if (m_popupMenu == null)
				{
					m_popupMenu = new JPopupMenu();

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
				
				m_popupMenu.show(event.getComponent(), event.getX(), event.getY());
				m_popupMenu.setVisible(true);
			}
			
			// Only the left button starts a drag. A right click stops here after showing the menu.
			if (event.getButton() != MouseEvent.BUTTON1)
				return;
			
			// A press exactly on the divider pixel starts neither kind of drag.
			if (event.getX() < m_dividingPixel)		// In color zone?
			{	
				m_colorDragStartIndex = (int)((double)event.getY() / m_pixelsPerColor);
				m_colorDragEndIndex = m_colorDragStartIndex;
				m_bDraggingColors = true;
				this.repaint();
			}
			
			else if (event.getX() > m_dividingPixel)
			{
				m_killRegionDragStartPixel = event.getY();
				m_killRegionDragEndPixel = event.getY();
				// No repaint happens here. The kill-region overlay first appears on the next
				// mouseDragged.
				m_bDraggingKillRegion = true;
			}
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// -----------------------------------------
	// M: mouseReleased
	// -----------------------------------------

	public void mouseReleased(MouseEvent event)
	{
		try
		{
			if (m_bDraggingKillRegion)
			{
				m_bDraggingKillRegion = false;
				
				// A drag shorter than 4 pixels counts as a stray click: the overlay is cleared and
				// no dead zone is added.
				if (Math.abs(m_killRegionDragEndPixel - m_killRegionDragStartPixel) < 4)
				{
					this.repaint();
					return;
				}
				
				int h = this.getSize().height;

				int minPixel = Math.min(m_killRegionDragEndPixel, m_killRegionDragStartPixel);
				int maxPixel = Math.max(m_killRegionDragEndPixel, m_killRegionDragStartPixel);
				
				// If the drag starts or ends within a few pixels of the top or
				// bottom, "snap" the kill range past that edge so the first or
				// last color is included.
				
				if (minPixel < 2)
					minPixel = -1;
				
				// Snapping example: with h = 400, a maxPixel of 398 is at least 397, so it becomes
				// 401 and the fraction becomes 1.0025. This keeps the last color fully covered.
				if (maxPixel >= h - 3)
					maxPixel = h + 1;
				
				// Pixels are converted to fractions of the height, which paintComponent scales
				// back to pixels at any panel size.
				double f1 = (double)minPixel / (double)h;
				double f2 = (double)maxPixel / (double)h;

				m_colorArrayWrapper.addDeadZone(Math.min(f2, f1), Math.max(f2, f1));

				this.repaint();
				if (m_listener != null)
				{
					Listener l = m_listener.get();
					if (l != null)
						l.verticalColorWidgetModified(this);
				}
			}
			
			if (m_bDraggingColors)
			{
				m_bDraggingColors = false;
				
				// If the user just clicked a single color, and didn't drag,
				// let the user pick a new color.
				
				if (m_colorDragEndIndex == m_colorDragStartIndex)
				{
					Color test = m_colorArrayWrapper.colorAtIndex(m_colorDragStartIndex);
					Color newColor = JColorChooser.showDialog(this, "Color", test);
					if (newColor != null)
						m_colorArrayWrapper.setColor(m_colorDragEndIndex, newColor);
				}
				
				// Otherwise, the user selected a range of color indices.
				// Interpolate between the start and end color.
				
				else
				{
					// The bounds are ordered first, so an upward drag interpolates the same way as
					// a downward one.
					int startIndex = Math.min(m_colorDragStartIndex, m_colorDragEndIndex);
					int endIndex = Math.max(m_colorDragStartIndex, m_colorDragEndIndex);
					
					m_colorArrayWrapper.interpolateColors(startIndex, endIndex);
				}
				
				this.repaint();
				if (m_listener != null)
				{
					Listener l = m_listener.get();
					if (l != null)
						l.verticalColorWidgetModified(this);
				}
			}
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// -----------------------------------------
	// M: mouseDragged
	// -----------------------------------------

	public void mouseDragged(MouseEvent event)
	{
		try
		{
			if (m_bDraggingKillRegion)
			{
				// The end pixel is updated on every move, and paintComponent draws the overlay
				// between the start and end pixels.
				m_killRegionDragEndPixel = event.getY();
				this.repaint();
			}
			
			if (!m_bDraggingColors)
				return;
			
			// The index is recomputed from y. A repaint is requested only when the cursor crosses
			// into a different band.
			int testEndIndex = (int)((double)event.getY() / m_pixelsPerColor);
			if (testEndIndex != m_colorDragEndIndex)
			{
				m_colorDragEndIndex = testEndIndex;
				this.repaint();
			}
		}
		
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	// -----------------------------------------
	// M: mouseMoved
	// -----------------------------------------
	
	public void mouseMoved(MouseEvent event)
	{
		// Do nothing
	}

}
