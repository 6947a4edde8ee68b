/*
 * Lays out a row of Swing components side by side with thin draggable bars between them, sizing
 * each by a relative stretch weight. Every change to the list or the stretches ends in
 * manualWidgetLayout, which splits the width left after bars in proportion to the weights and
 * records where each bar sits. Mouse handling is a three-step cycle: mouseMoved picks the bar
 * under the pointer, mousePressed fixes drag limits and hides the two neighbours, and
 * mouseReleased turns the final drag position into new weights for just that pair.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TestSplitterV2 extends JPanel implements ComponentListener, KeyListener, MouseWheelListener, 
													  MouseMotionListener, MouseListener
{
	/**
	 * Holds one managed component, its weight, and the pixel span (m_left up to m_right, width
	 * m_actualWidth) set by the last full layout.
	 */
	protected class Wrapper
	{
		public JComponent m_component=null;
		public double m_stretch = 100.0;
		/**
		 * Weights below 2.0 are raised to 2.0, so an append with stretch 0 still gets a share.
		 */
		public Wrapper(JComponent comp, double stretch) { m_stretch = Math.max(stretch, 2.0); m_component=comp; }
		public int m_left;
		public int m_right;
		public int m_actualWidth;
	}
	protected ArrayList<Wrapper> m_list = new ArrayList<Wrapper>();	
	protected ParameterManager m_pm;
	
	
	public int count() { return m_list.size(); }
	public void contract(int index, double percent)
	{
		try
		{
			// Percent below 50 is raised to 50, so contract(i, 20) turns a stretch of 100 into 50.
			percent = Math.max(percent, 50.0);
			Wrapper w = m_list.get(index);
			w.m_stretch = w.m_stretch * (1.0 - 0.01*percent);
			manualWidgetLayout();
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	public void expand(int index, double percent)
	{
		try
		{
			Wrapper w = m_list.get(index);
			w.m_stretch = w.m_stretch * (1.0 + 0.01*percent);
			manualWidgetLayout();
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	public void moveRight(int index)
	{
		try
		{
			if (m_list.size() <= 1) return;
			// The last index has no right neighbour, so it and any out-of-range index are ignored.
			if (index < 0 || index >= m_list.size()-1) return;
			Wrapper w = m_list.remove(index);
			m_list.add(index+1, w);
			manualWidgetLayout();			
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	public void moveLeft(int index)
	{
		try
		{
			if (m_list.size() <= 1) return;
			// Index 0 has no left neighbour, so it is ignored along with out-of-range indexes.
			if (index < 1 || index >= m_list.size()) return;
			Wrapper w = m_list.remove(index);
			m_list.add(index-1, w);
			manualWidgetLayout();			
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	
	}
	public ArrayList<JComponent> getVisibleComponentList()
	{
		try
		{
			// Order follows the layout order; components hidden while a bar is held down are left
			// out.
			ArrayList<JComponent> list = new ArrayList<JComponent>();
			for (Wrapper w : m_list) {
				if (w.m_component.isVisible()) list.add(w.m_component);
			}
			return list;
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); return null; }
	}
	
	public JComponent removeComponent(int index)
	{
		try
		{
			if (index < 0 || index >= m_list.size()) return null;
			Wrapper w = m_list.get(index);
			// Removes the component from the panel as well as from the list, so it is no longer
			// painted.
			remove(w.m_component);
			m_list.remove(w);
			manualWidgetLayout();
			return w.m_component;
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); return null; }
	}
	public JComponent removeComponent(JComponent c)
	{
		try {
			Iterator<Wrapper> iterator = m_list.iterator();
			while (iterator.hasNext()) {
				Wrapper w = iterator.next();
				// Matches by identity, not equals; the loop returns straight after the list
				// removal, so the iterator is never advanced past it.
				if (w.m_component == c) {
					remove(c);
					m_list.remove(w);
					manualWidgetLayout();
					return c;
				}
			}
			return null;
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex);	return null; }
	}
	public void appendComponent(JComponent c, double stretch)
	{
		try {
			if (c == null) return;
			m_list.add(new Wrapper(c, stretch));
			add(c);
			manualWidgetLayout();	
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}
	
	public TestSplitterV2()
	{
		try {
			
			// With no layout manager, component bounds come only from manualWidgetLayout.
			setLayout(null);
			addComponentListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			addMouseListener(this);
			addKeyListener(this);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		try {
			Dimension size = getSize();
			Graphics2D g2d = (Graphics2D) g;
						
			// While a bar is held, the drag position is clamped to the limits set in mousePressed
			// and stored back, so mouseReleased reads the clamped value; the blue line marks it
			// and the red lines mark the limits.
			if (m_dragBar >= 0) {

				int x = Math.max(m_dragX, m_dragMinX);
				x = Math.min(x, m_dragMaxX);
				this.m_dragX = x;
				g2d.setColor(Color.blue);
				g2d.drawLine(x,  0, x,  size.height);
				g2d.setColor(Color.red);
				g2d.drawLine(m_dragMaxX,  0, m_dragMaxX, size.height);
				g2d.drawLine(m_dragMinX,  0, m_dragMinX, size.height);
			}
			g2d.setColor(Color.GRAY);
			// Each bar is a light-gray fill with a gray line on its first and last pixel column.
			for (int n = 0; n < m_numBars; n++) {
				int left = m_barPixelLeft[n];

				g2d.setColor(Color.LIGHT_GRAY);
				g2d.fillRect(left, 0, m_barSize, size.height);
				g2d.setColor(Color.GRAY);
				g2d.drawLine(left, 0, 
						left,  size.height);
				g2d.drawLine(left + m_barSize - 1, 0, 
						left + m_barSize - 1,  size.height);
			}
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); } 
	}
	
	protected int m_barSize = 5;
	/**
	 * Bar n sits between component n and component n+1.
	 */
	protected int m_numBars = 0;   // m_list.size() - 1
	protected int m_totalBarPixels = 0;      // m_numBars * m_barSize
	protected int m_availablePixels = 0;     // width - m_totalBarPixels
	protected double m_stretchSum = 0.0;
	/**
	 * Left pixel of each bar, filled by manualWidgetLayout and read by painting and mouseMoved.
	 */
	protected int[] m_barPixelLeft = new int[20];
	
	
	public void manualWidgetLayout()
	{
		try {
			// Reset first so the empty and single-component cases paint and hit-test no bars.
			m_numBars = 0;
			Dimension size = getSize();
			if (m_list.size() < 1) { repaint(); return; }

			if (m_list.size() == 1) {
				Wrapper w = m_list.get(0);
				w.m_component.setBounds(0, 0, size.width, size.height);
				w.m_component.setVisible(true);
				return;				
			}
			
			m_numBars = m_list.size() - 1;
			m_totalBarPixels = m_numBars * m_barSize;
			m_availablePixels = size.width - m_totalBarPixels;
			// When fewer than 2 pixels per component would remain, the method returns and
			// components keep their old bounds.
			if (m_availablePixels < 2*m_list.size()) { return; }

			// Grows the bar array with spare room once there are more bars than slots.
			if (m_numBars > m_barPixelLeft.length) 
			{
				m_barPixelLeft = new int[m_numBars + 10];
			}
						
			m_stretchSum = 0;
			for (Wrapper w : m_list) {
				m_stretchSum += w.m_stretch;
			}
			layout_enoughPixels();
			
			// Place components left to right, with a bar after every component but the last
			int left = 0;
			// Example: width 305, three weights of 100, bar size 5 gives 295 available pixels and
			// widths of 98 each; components start at 0, 103 and 206, bars at 98 and 201, and the
			// last pixel column stays empty.
			int bar = 0;
			for (Wrapper w : m_list) {
				w.m_left = left;
				w.m_right = left + w.m_actualWidth;
				
				if (bar < m_numBars) {
					m_barPixelLeft[bar] = w.m_right;
					bar++;
				}
				w.m_component.setBounds(left, 0, w.m_actualWidth, size.height);
				// Also re-shows the two components hidden by mousePressed.
				w.m_component.setVisible(true);
				left = w.m_right + m_barSize;
			}
			repaint();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Gives each component the floor of its share of m_availablePixels, at least 2 pixels, then
	 * takes pixels back one at a time from the widest component until the total fits.
	 */
	protected void layout_enoughPixels()
	{
		try {
			int numUsed = 0;
			for (Wrapper w : m_list) {
				
				double width = ((double) m_availablePixels) * w.m_stretch / m_stretchSum;
				w.m_actualWidth = (int) width;
				w.m_actualWidth = Math.max(2, w.m_actualWidth);
				numUsed += w.m_actualWidth;
			}
			// Each enforced to be > 0, so guaranteed to terminate.
			while (numUsed > m_availablePixels) {
				Wrapper largest = null;
				int max = 0;
				for (Wrapper w : m_list) {
					// Strict comparison means ties go to the earliest component in the list.
					if (w.m_actualWidth > max) {
						max = w.m_actualWidth;
						largest = w;
					}
				}
				largest.m_actualWidth--;
				numUsed--;
			}
		} catch (Exception ex)
		{ ExceptionMonitor.add(ex); }
	}

	@Override
	public void componentHidden(ComponentEvent e) 
	{		
	}

	@Override
	public void componentMoved(ComponentEvent e) 
	{
	}
	
	@Override
	public void componentResized(ComponentEvent e) 
	{
		try {
			manualWidgetLayout();					
		} catch (Exception error) { ExceptionMonitor.add(error); } 
	}

	@Override
	public void componentShown(ComponentEvent e) 
	{ }
	@Override
	public void mouseClicked(MouseEvent event) { } 	

	@Override
	public void mouseEntered(MouseEvent event) 
	{
		try {
			// Focus is requested on entry, though the key handlers do nothing.
			requestFocus();
		} catch (Exception error) { ExceptionMonitor.add(error); } 	
	}


	@Override
	public void mouseExited(MouseEvent event) 
	{
		try {
			Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
		} catch (Exception error) { ExceptionMonitor.add(error); } 	
	}

	@Override
	public void mousePressed(MouseEvent event) 
	{ 
		try {
			// Only starts a drag when mouseMoved last left the pointer over a bar.
			if (m_dragBar < 0) return;
			requestFocusInWindow(true);
			
			System.out.println("mousePressed");
			Wrapper left = m_list.get(m_dragBar);
			Wrapper right = m_list.get(m_dragBar + 1); 
			// The moving bar must stay 10 pixels inside the outer edges of its two neighbours.
			m_dragMinX = left.m_left + 10;
			m_dragMaxX = right.m_right - 10;
			m_dragX = event.getX(); 
			// Hiding the neighbours lets the panel's own drag lines show through where they lie.
			left.m_component.setVisible(false);
			right.m_component.setVisible(false);
			
		} catch (Exception error) { ExceptionMonitor.add(error); } 	

	}
	@Override
	public void mouseReleased(MouseEvent event) 
	{
		try {
			System.out.println("mouseReleased");
			if (m_dragBar < 0) return;

			Wrapper left = m_list.get(m_dragBar);
			Wrapper right = m_list.get(m_dragBar + 1); 
			// Only the two neighbours change; their combined weight is split in proportion to the
			// new pixel split. Example: left.m_left 0, right.m_right 201, bar 5 gives 196 pixels;
			// m_dragX 48 makes 48 and 148, so weights of 100 and 100 become about 48.98 and
			// 151.02.
			double stretchSum = left.m_stretch + right.m_stretch; 
			int totalPixels = right.m_right - left.m_left - this.m_barSize;
			
			int numPixelsLeft = m_dragX - left.m_left;
			int numPixelsRight = totalPixels - numPixelsLeft;
			
			// Each side keeps at least 5 pixels, with the other side taking the rest.
			if (numPixelsLeft < 5) {
				numPixelsLeft = 5;
				numPixelsRight = totalPixels - numPixelsLeft;
			}
			if (numPixelsRight < 5) {
				numPixelsRight = 5;
				numPixelsLeft = totalPixels - numPixelsRight;
			}
			left.m_stretch = stretchSum*(numPixelsLeft)/totalPixels;
			right.m_stretch = stretchSum*(numPixelsRight)/totalPixels;
			
			manualWidgetLayout();
			// Clearing the bar index means a new drag needs another mouseMoved over a bar.
			m_dragBar = -9999;
		} catch (Exception error) { ExceptionMonitor.add(error); } 	
	}

	@Override public void mouseWheelMoved(MouseWheelEvent event) 
	{	
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
	}
	@Override
	public void keyReleased(KeyEvent event)
	{
	}
	@Override
	public void keyTyped(KeyEvent event)
	{
		
	}
	
	
	// mousemotionlistener interface
	protected int m_dragBar = -999;
	protected int m_dragX;
	protected int m_dragMinX;
	protected int m_dragMaxX;
	
	@Override
	public void mouseDragged(MouseEvent event)
	{
		try {
			if (m_dragBar < 0) return;
		
			m_dragX = event.getX();
			repaint();
		} catch (Exception error) { ExceptionMonitor.add(error); } 	
	}

	@Override
	public void mouseMoved(MouseEvent event) 
	{
		try {
			int x = event.getX();
			// Bars do not overlap, so at most one can match; with no match the cursor returns to
			// the default arrow.
			m_dragBar = -9999;
			for (int n = 0; n < m_numBars; n++) {
				int left = m_barPixelLeft[n];
				if (x >= left && x < left + m_barSize) {
					m_dragBar = n;
					Tools_Widget.setCursor(Cursor.E_RESIZE_CURSOR);
				}
			}
			if (m_dragBar < 0) {
				Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
			}
		} catch (Exception error) { ExceptionMonitor.add(error); } 	
	}	
}
