/*
 * Lays out its child components side by side across the full panel width, with a fixed 5-pixel bar
 * between neighbours, and lets the user drag a bar to resize the pair on either side. Each child
 * sits in a Wrapper holding its stretch weight, minimum width and computed position.
 * manualWidgetLayout fills those positions, places the children and records where each bar starts;
 * it runs again on resize, on removal by index and on drag release. Hovering over a bar arms
 * m_dragBar, a press hides the two neighbours and fixes the drag limits, dragging repaints a guide
 * line, and release turns the drop position into a new minimum width before laying out again.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;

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

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TestSplitter 
		extends JPanel 
		implements ComponentListener, 
			KeyListener, MouseWheelListener,
			MouseMotionListener, MouseListener
			{
			
	// *************************************************************************************************
	// add/remove stuff
	// *************************************************************************************************
	protected class Wrapper
		{
		public JComponent m_component = null;
		/**
		 * Weight for sharing the spare pixels; zero means the component gets only its minimum
		 * whenever there is room for all minimums.
		 */
		public int m_stretch = 0;
		/**
		 * Guaranteed width in pixels, never below 2; a drag release can rewrite it.
		 */
		public int m_minWidth = 0;
		/**
		 * Set by manualWidgetLayout: left and right edges in panel coordinates and the allocated
		 * width, with right equal to left plus actualWidth.
		 */
		public int m_left, m_right, m_actualWidth;
		
		public Wrapper(JComponent comp, int stretch, int minWidth)
			{
			m_stretch = Math.max(stretch, 0);
			m_minWidth = Math.max(minWidth, 2);
			
			m_component = comp;
			}
		}
	
	/**
	 * List order is left-to-right screen order; bar n sits between entries n and n+1.
	 */
	protected ArrayList<Wrapper> m_list = new ArrayList<Wrapper>();
	
	public int count(){return(m_list.size());}
	
	public JComponent removeComponent(int index)
		{
		try
			{
			// An out-of-range index returns null and changes nothing.
			if(index < 0 || index >= m_list.size())
				return(null);
			
			Wrapper w = m_list.get(index);
			
			// The component leaves both the Swing panel and the wrapper list, then a relayout lets
			// the remaining components close the gap.
			remove(w.m_component);
			m_list.remove(w);
			manualWidgetLayout();
			
			return(w.m_component);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		
		return(null);
		}

	public JComponent removeComponent(JComponent c)
		{
		try
			{
			// Matches by identity. Unlike the index overload it does not lay out again, so the old
			// positions stay until manualWidgetLayout next runs, e.g. on a resize.
			for(Wrapper w : m_list)
				{
				if(w.m_component == c)
					{
					remove(c);
					m_list.remove(w);
					
					// Returning right after the removal keeps the for-each loop from advancing
					// over the modified list.
					return(c);
					}
				}
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		
		return(null);
		}
	
	protected void appendComponent(JComponent c, int stretch, int minWidth)
		{
		try
			{
			if(c == null)
				return;
			
			// Only records the component; its position is assigned by the next manualWidgetLayout.
			m_list.add(new Wrapper(c, stretch, minWidth));
			add(c);
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
	
	// *************************************************************************************************
	// Constructor
	// *************************************************************************************************

	public TestSplitter()
		{
		try
			{
			
			// With a null layout the panel places its children itself, through setBounds in
			// manualWidgetLayout.
			setLayout(null);
		
			addComponentListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			addMouseListener(this);
			addKeyListener(this);
			
			for(int n = 0; n < 2; n++)
				{
				String root = Integer.toString(n);
				JTabbedPane tabs = new JTabbedPane();
				
				tabs.addTab(root+" Test 1", new JPanel());
				tabs.addTab(root+" Test 2", new JPanel());
				// The first pane gets stretch 1 and the second stretch 2, each with a 200-pixel
				// minimum.
				appendComponent(tabs, 1+(n%2), 200);
				}
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}

	// *************************************************************************************************
	// JComponent overrides
	// *************************************************************************************************
	public void paintComponent(Graphics g)
		{
		super.paintComponent(g);
		try
			{
			Dimension size = getSize();
			Graphics2D g2d = (Graphics2D)g;
			int n;
			
			// Draw the drag selection?
			if(m_dragBar >= 0)
				{
				// The guide is clamped between the limits set in mousePressed, and the clamped
				// value is stored back, so mouseReleased sees a position inside both neighbours.
				int x = Math.max(m_dragX, m_dragMinX);
				x = Math.min(x, m_dragMaxX);
			
				m_dragX = x;
				
				g2d.setColor(Color.blue);
				g2d.drawLine(x, 0, x, size.height);
				
				g2d.setColor(Color.red);

				// Red lines mark how far the bar may be dragged.
				g2d.drawLine(m_dragMaxX, 0, m_dragMaxX, size.height);
				g2d.drawLine(m_dragMinX, 0, m_dragMinX, size.height);
				}
				
			g2d.setColor(Color.GRAY);
				
			// Each bar is painted as a light gray strip with gray edges, starting at its recorded
			// left pixel.
			for(n = 0; n < m_numBars; n++)
				{
				int left = m_barPixelLeft[n];
				
				g2d.setColor(Color.LIGHT_GRAY);
				g2d.fillRect(left, 0, m_barSize, size.height);
				g2d.setColor(Color.GRAY);
				g2d.drawLine(left, 0, left, size.height);
				g2d.drawLine(left+m_barSize-1, 0, left+m_barSize-1, size.height);
				}
			
			
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}

	// *************************************************************************************************
	// layout the components
	// *************************************************************************************************
	protected int m_barSize = 5;
	protected int m_numBars = 0;
	protected int m_totalBarPixels = 0;
	protected int m_availablePixels = 0;
	protected int m_minWidthSum = 0, m_stretchSum = 0;
	
	/**
	 * Left pixel of each bar, filled by manualWidgetLayout; it starts with room for 20 bars and
	 * grows when more are needed.
	 */
	protected int []m_barPixelLeft = new int[20];
	public void manualWidgetLayout()
		{
		try
			{
			// Make sure that we have at least one component
			m_numBars = 0;
			// m_numBars is cleared first, so after an early return no stale bars are painted or
			// hit-tested.
			Dimension size = getSize();
			if(m_list.size() < 1)
				return;
			
			// Only one component, so cheat and bound him straight to the bone
			if(m_list.size() == 1)
				{
				Wrapper w = m_list.get(0);
				w.m_component.setBounds(0, 0, size.width, size.height);
				return;
				}
			
			// More than one component
			// Figure out how many pixels we'll lose to the bars between components
			m_numBars = m_list.size()-1;
			m_totalBarPixels = m_numBars * m_barSize;
			m_availablePixels = size.width - m_totalBarPixels;
			// Stops when there are fewer than 2 pixels per component, leaving the previous bounds
			// in place.
			if(m_availablePixels < 2*m_list.size())
				return;
				
			// Make sure out bar list is okay
			if(m_numBars > m_barPixelLeft.length)
				m_barPixelLeft = new int[m_numBars + 10];

			// Figure out how many pixels we have left over if we allocate each component's guaranteed minimum pixels
			m_minWidthSum = 0;
			m_stretchSum = 0;
			for(Wrapper w : m_list)
				{
				m_minWidthSum += w.m_minWidth;
				m_stretchSum += w.m_stretch;
				}
			
			int left = 0;
			int bar = 0;
			// Falls back to sizing in proportion to the minimums when nothing stretches or the
			// minimums alone fill the space.
			if(m_stretchSum < 1 || m_minWidthSum >= m_availablePixels)
				layout_notEnoughPixels();
			else
				layout_enoughPixels();

			// Now define the boundaries
			
			for(Wrapper w : m_list)
				{
				// Each component starts one bar width after the previous right edge, and the bar
				// is recorded at that edge; widths 265 and 330 put bar 0 at 265 and the second
				// component at 270.
				w.m_left = left;
				w.m_right = left + w.m_actualWidth;
				
				if(bar < m_numBars)
					{
					m_barPixelLeft[bar] = w.m_right;
					bar++;
					}
					
				w.m_component.setBounds(left, 0, w.m_actualWidth, size.height);
				// Re-shows any components hidden by mousePressed.
				w.m_component.setVisible(true);
				
				left = w.m_right + m_barSize;
				}
			
			repaint();

			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}

	protected void layout_notEnoughPixels()
		{
		try
			{
			double width;
			int numUsed = 0;
			for(Wrapper w : m_list)
				{
				// Every minimum is scaled by the same factor, e.g. 300 available pixels and
				// minimums of 200 and 200 give 150 each; widths are truncated, then raised to at
				// least 2.
				width = (double)m_availablePixels * w.m_minWidth / m_minWidthSum;
				
				w.m_actualWidth = (int)width;
				w.m_actualWidth = Math.max(2, w.m_actualWidth);
				numUsed += w.m_actualWidth;
				}
			
			// The 2-pixel floor can push the total past the available space, so one pixel at a
			// time comes off the widest component (the first one on ties) until the total fits.
			while(numUsed > m_availablePixels)
				{
				// Trim the longest guy by one until they fit
				int max = 0;
				Wrapper largest = null;
				for(Wrapper w : m_list)
					{
					if(w.m_actualWidth > max)
						{
						max = w.m_actualWidth;
						largest = w;
						}
					}
				
				largest.m_actualWidth--;
				numUsed--;
				}
			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}
	
	protected void layout_enoughPixels()
		{
		try
			{
			int numExtra, numUsed;
			double width;

			
			// two or more components do not exceed minimum nor available space
			numExtra = m_availablePixels - m_minWidthSum;
			
			numUsed = 0;
			for(Wrapper w : m_list)
				{
				// Example: width 600, two minimums of 200, stretches 1 and 2. Bars take 5, leaving
				// 595; the 195 spare pixels split into 65 and 130, giving widths 265 and 330.
				width = (double)numExtra * w.m_stretch / m_stretchSum;
				
				w.m_actualWidth = w.m_minWidth + (int)width;
				w.m_actualWidth = Math.max(2, w.m_actualWidth);
				numUsed += w.m_actualWidth;
				}
			
			// Trim off a pixel from the longest component until we have enough pixels
			// We can get more than we need because of rounding errors
			while(numUsed > m_availablePixels)
				{
				// Trim the longest guy by one until they fit
				int max = 0;
				Wrapper largest = null;
				for(Wrapper w : m_list)
					{
					if(w.m_actualWidth > max)
						{
						max = w.m_actualWidth;
						largest = w;
						}
					}
				
				largest.m_actualWidth--;
				numUsed--;
				}

			}
		catch(Exception ex)
			{ExceptionMonitor.add(ex);}
		}

	
	// *************************************************************************************************
	// ComponentListener
	// *************************************************************************************************
	@Override
	public void componentHidden(ComponentEvent e) {}
	@Override
	public void componentMoved(ComponentEvent e) {}
	@Override
	public void componentResized(ComponentEvent e)
		{
		try
			{
			// Any size change recomputes every width from the minimums and stretches.
			manualWidgetLayout();
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
			
		}
	@Override
	public void componentShown(ComponentEvent e) {}

	// *************************************************************************************************
	// MouseListener
	// *************************************************************************************************
	@Override
	public void mouseClicked(MouseEvent event) {}
	@Override
	public void mouseEntered(MouseEvent event)
		{
		try
			{
			// Taking focus when the pointer enters lets the panel's key listener receive events.
			requestFocus();
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}
	
	@Override
	public void mouseExited(MouseEvent event)
		{
		try
			{
			Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
			// The armed bar is dropped on exit only when no button is held, so a drag that strays
			// outside the panel still completes on release.
			if((event.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == 0)
				m_dragBar = -9999;
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}
	
	@Override
	public void mousePressed(MouseEvent event)
		{
		try
			{
			// Acts only when mouseMoved has already found the pointer over a bar.
			if(m_dragBar < 0)
				return;
			
			requestFocusInWindow(true);
			
			System.out.println("mousePressed");

			// Make sure the two components straddling the bar being dragged are
			// made invisible until the drag stops
			
			Wrapper left = m_list.get(m_dragBar);
			Wrapper right = m_list.get(m_dragBar+1);
			
			// The limits keep the bar at least 10 pixels inside the left neighbour's left edge and
			// the right neighbour's right edge.
			m_dragMinX = left.m_left + 10;
			m_dragMaxX = right.m_right - 10;
			m_dragX = event.getX();
				
			left.m_component.setVisible(false);
			right.m_component.setVisible(false);
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}
	
	@Override
	public void mouseReleased(MouseEvent event)
		{
		try
			{
			System.out.println("mouseReleased");
			
			if(m_dragBar < 0)
				return;
			
			Wrapper left = m_list.get(m_dragBar);
			Wrapper right = m_list.get(m_dragBar+1);
			int leftExtra = left.m_actualWidth - left.m_minWidth;
			int rightExtra = right.m_actualWidth - right.m_minWidth;
			
			// Which minimum gets rewritten depends on which neighbours stretch; when neither does,
			// no minimum changes and the relayout restores the former widths.
			boolean leftStretch = left.m_stretch >= 1;
			boolean rightStretch = right.m_stretch >= 1;
			
			// Only the GUY TO THE RIGHT stretches just adjust the GUY TO THE LEFTS MINimum width
			if(!leftStretch && rightStretch)
				{
				// Example: a left component starting at 0 and a drop at 150 gets a minimum of 150,
				// floored at 2.
				left.m_minWidth = m_dragX - left.m_left;
				
				left.m_minWidth = Math.max(2, left.m_minWidth);
				}
			
			// Only the GUY TO THE LEFT stretches just adjust the GUY TO THE RIGHTS MINimum width
			if(leftStretch && !rightStretch)
				{
				// The right minimum becomes the distance from the drop to its right edge, e.g. a
				// right edge at 600 and a drop at 400 give 200.
				right.m_minWidth = right.m_left + right.m_actualWidth - m_dragX;

				right.m_minWidth = Math.max(2, right.m_minWidth);
				}

			// BOTH components stretch
			if(leftStretch && rightStretch)
				{
				// When both stretch, only the right minimum changes; the left side takes whatever
				// the stretch shares leave it.
				right.m_minWidth = right.m_left + right.m_actualWidth - m_dragX;

				right.m_minWidth = Math.max(2, right.m_minWidth);
				}

			// At the end, do a relayout to ensure that all the widths are proper and reset the drag bar
			manualWidgetLayout();
			
			// Clearing the bar means a new drag needs a fresh hover to arm it.
			m_dragBar = -9999;
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}

	// *************************************************************************************************
	// MouseWheelListener
	// *************************************************************************************************
	@Override
	public void mouseWheelMoved(MouseWheelEvent event) {}

	// *************************************************************************************************
	// KeyListener
	// *************************************************************************************************
	@Override
	public void keyPressed(KeyEvent event) {}
	@Override
	public void keyReleased(KeyEvent event) {}
	@Override
	public void keyTyped(KeyEvent event) {}
	
	
	// *************************************************************************************************
	// MouseMotionListener stuff
	// *************************************************************************************************
	protected int m_dragBar = -999;
	/**
	 * Pointer x during a drag, clamped by paintComponent to the range from m_dragMinX to
	 * m_dragMaxX; any negative m_dragBar means no bar is armed.
	 */
	protected int m_dragX;
	protected int m_dragMinX, m_dragMaxX;

	@Override
	public void mouseDragged(MouseEvent event)
		{
		try
			{
			// Without an armed bar, dragging does nothing.
			if(m_dragBar < 0)
				return;
		
			m_dragX = event.getX();
			repaint();
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}
	@Override
	public void mouseMoved(MouseEvent event)
		{
		try
			{
			// If you are in the middle of dragging a bar, don't change the mouse cursor
			if((event.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) != 0)
				return;
			
			int x = event.getX();
			
			m_dragBar = -9999;
			// Hit-tests each bar's strip from its left pixel up to but not including left plus
			// m_barSize. A hit arms that bar and shows the resize cursor; with no hit the bar
			// stays cleared and the default cursor returns.
			for(int n = 0; n < m_numBars; n++)
				{
				int left = m_barPixelLeft[n];
				if(x >= left && x < left+m_barSize)
					{
					m_dragBar = n;
					Tools_Widget.setCursor(Cursor.E_RESIZE_CURSOR);
					}
				}
			
			if(m_dragBar < 0)
				{
				Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
				}
			
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}
	}
