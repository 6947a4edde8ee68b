/*
 * Lays out components side by side, each as wide as its share of the summed pane weights, with
 * fixed-width dividers between them that the user drags to move width between two neighbours.
 * Every change to the pane list or to weights ends in relayout, which computes the space left
 * after dividers, calls distributeWeights to turn weights into pixel sizes, then sets bounds and
 * records each divider's x in dividerPositions. The mouse handlers share hoveredDivider and the
 * drag fields: mouseMoved picks the divider under the pointer, mousePressed fixes the drag limits,
 * mouseDragged and paintComponent show the drag line, and mouseReleased turns the drop position
 * into new weights.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.BrasaLin.Refraction.RefractionProject;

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

/**********************************************************
<p>
		This class provides a panel containing multiple panes in a horizontal 
		sequence.  The panes have proportional widths.  Dividers 
		between the panes can be dragged to resize the panes and to change the
		proportion of width as well.
		
*/

public class ResizableSplitPanel extends JPanel implements ComponentListener,
		KeyListener, MouseWheelListener, MouseMotionListener, MouseListener
{
	/**
	 * Order in this list is the left-to-right display order, and pane index i sits left of divider
	 * i.
	 */
	protected ArrayList<Pane>	panes			= new ArrayList<Pane>();
	protected ParameterManager	parameterManager;
	/**
	 * Pixel width of the gap between two panes; it is taken from the width before any weight is
	 * applied.
	 */
	protected int				dividerWidth	= 5;
	/**
	 * Number of valid entries in dividerPositions, set by relayout; it stays zero with fewer than
	 * two panes.
	 */
	protected int				dividerCount	= 0;
	protected int				dividerSpan		= 0;
	protected int				availableSpace	= 0;
	protected double			totalWeight		= 0;
	/**
	 * Left x of each divider, written by relayout and read for painting and hit testing; relayout
	 * replaces it with a larger array when more dividers are needed.
	 */
	protected int[]				dividerPositions= new int[20];
	/**
	 * Any negative value means no divider is hovered, since every check uses < 0; it stays set
	 * from hover through the press and drag until release.
	 */
	protected int				hoveredDivider	= -999;
	/**
	 * Current drag x, clamped in paintComponent to lie between dragMin and dragMax.
	 */
	protected int				dragX;
	protected int				dragMin;
	protected int				dragMax;
	/**
	 * Index 1 is printed on mouse press and index 0 on mouse release.
	 */
	private static final String[] decodedStrings;
	
	// Decodes the encoded string table at class load.
	static
	{
		String[] strings = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\r';
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int key;
				switch (j % 7)
				{
					case 0:
						key = 10;
						break;
					case 1:
						key = 19;
						break;
					case 2:
						key = 66;
						break;
					case 3:
						key = 26;
						break;
					case 4:
						key = 67;
						break;
					case 5:
						key = 88;
						break;
					default:
						key = 37;
						break;
				}
				chars[j] = (char) (chars[j] ^ (27 ^ key));
			}
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		decodedStrings = strings;
	}
	
	//###########################
	//#		PANE
	//###########################
	protected class Pane
	{
		public Pane(JComponent component, double weight)
		{
			// Weights below 2 are raised to 2, so addComponent(c, 0.5) stores 2 and the total
			// weight cannot be zero from new panes.
			this.weight = Math.max(weight,2);
			this.component = component;
		}
		
		public JComponent component = null;
		public double weight = 100;
		/**
		 * start and end are pixel x values set by relayout; size is the pixel width set by
		 * distributeWeights.
		 */
		public int start;
		public int end;
		public int size;
	}
	
	//###############################
	//# GET PANE COUNT
	//###############################
	public int getPaneCount()
	{
		return panes.size();
	}
	
	//###############################
	//# SHRINK PANE
	//###############################
	public void shrinkPane(int paneIndex, double percent)
	{
		try
		{
			// Percent is raised to at least 50, so shrinkPane(i, 10) still halves the weight,
			// while 80 leaves 20 percent of it.
			percent = Math.max(percent,50);
			Pane pane = panes.get(paneIndex);
			pane.weight = pane.weight * (1 - .01 * percent);
			
			relayout();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# GROW PANE
	//###############################
	public void growPane(int paneIndex, double percent)
	{
		try
		{
			Pane pane = panes.get(paneIndex);
			// A percent of 50 multiplies the weight by 1.5; the other panes keep their weights, so
			// this pane's share of the width grows.
			pane.weight = pane.weight * (1 + .01 * percent);
			
			relayout();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# MOVE PANE AFTER
	//###############################
	public void movePaneAfter(int index)
	{
		try
		{
			if(panes.size() <= 1) return;
			// The last pane has no successor to swap with, so it is ignored like an out-of-range
			// index.
			if(index < 0 || index >= panes.size() - 1) return;
			
			Pane pane = panes.remove(index);
			panes.add(index + 1, pane);
			relayout();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# MOVE PANE BEFORE
	//###############################
	public void movePaneBefore(int index)
	{
		try
		{
			if(panes.size() <= 1) return;
			// The first pane has no predecessor, so index 0 is ignored.
			if(index < 1 || index >= panes.size()) return;
			
			Pane pane = panes.remove(index);
			panes.add(index - 1, pane);
			relayout();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# GET VISIBLE COMPONENTS
	//###############################
	/** Returns a list of the visible components. */
	public ArrayList<JComponent> getVisibleComponents()
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		try
		{
			ArrayList<JComponent> returnComponents = new ArrayList<JComponent>();
			
			for(Pane pane : panes)
			{
				if(pane.component.isVisible())
					returnComponents.add(pane.component);
				
				// When the registry returns null, only the first pane is examined.
				if(refractionProjects == null) return returnComponents;
			}
			return returnComponents;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return null;
	}
	
	//###############################
	//# REMOVE PANE AT
	//###############################
	/** Removes the pane at the specified index and returns its component. */
	public JComponent removePaneAt(int index)
	{
		try
		{
			// Unlike removeComponent this does not call relayout, so the remaining panes keep
			// their old bounds until relayout runs.
			if(index < 0 || index >= panes.size()) return null;
			Pane pane = panes.get(index);
			remove(pane.component);
			panes.remove(pane);
			return pane.component;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return null;
	}
	
	//###############################
	//# REMOVE COMPONENT
	//###############################
	/** Removes the specified component and relayout the contents. */
	public JComponent removeComponent(JComponent component)
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		try
		{
			for(Pane pane : panes)
			{
				// Matches by identity, not equals.
				if(pane.component == component)
				{
					remove(component);
					panes.remove(pane);
					relayout();
					// Returning right after removing from panes stops the for-each loop before it
					// touches the changed list.
					return component;
				}
				
				if(refractionProjects == null) break;
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		return null;
	}
	
	//###############################
	//# ADD COMPONENT
	//###############################
	/** Adds a component to the panel. The sum of of all component weights 
	 * defines how the space is divided into proporations. 
	 * @param component
	 * @param weight 
	 */
	public void addComponent(JComponent component, double weight)
	{
		try 
		{
			// A null component is ignored without adding a pane.
			if(component == null) return;
			panes.add(new Pane(component, weight));
			add(component);
			relayout();
		} 
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# CONSTRUCTOR
	//###############################
	public ResizableSplitPanel()
	{
		try
		{
			// With no layout manager, the bounds set in relayout are what Swing shows.
			this.setLayout(null);
			this.addComponentListener(this);
			this.addMouseMotionListener(this);
			this.addMouseWheelListener(this);
			this.addMouseListener(this);
			this.addKeyListener(this);
			
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# PAINT COMPONENT
	//###############################
	public void paintComponent(Graphics graphics)
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		super.paintComponent(graphics);
		try
		{
			Dimension size = this.getSize();
			Graphics2D graphics2D = (Graphics2D) graphics;
			
			//------------------------------
			//-- DRAW DRAGLINES
			//------------------------------
			if (hoveredDivider >= 0)
			{
				// The clamp keeps the drawn drag line between the limits set in mousePressed even
				// when the pointer goes past them.
				dragX = Math.max(dragX, dragMin);
				dragX = Math.min(dragX, dragMax);
				
				graphics2D.setColor(Color.blue);
				// Blue marks the drop position, red marks the two limits.
				graphics2D.drawLine(dragX, 0, dragX, size.height);
				
				graphics2D.setColor(Color.red);
				graphics2D.drawLine(dragMax, 0, dragMax, size.height);
				graphics2D.drawLine(dragMin, 0, dragMin, size.height);
			}
			
			//------------------------------
			//-- DRAW DIVIDERS
			//------------------------------
			graphics2D.setColor(Color.GRAY);
			
			for(int i = 0; i < dividerCount; i++)
			{
				int x = dividerPositions[i];
				
				graphics2D.setColor(Color.LIGHT_GRAY);
				// Each divider is a light gray strip with gray lines on both edges.
				graphics2D.fillRect(x, 0, dividerWidth, size.height);
				graphics2D.setColor(Color.GRAY);
				graphics2D.drawLine(x, 0, x, size.height);
				graphics2D.drawLine(x+dividerWidth-1, 0, x+dividerWidth-1, size.height);
				
				// When the registry returns null, only the first divider is drawn.
				if(refractionProjects == null) break;
			}
			
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//###############################
	//# RELAYOUT
	//###############################
	/** Call to perform relayout the components. */
	public void relayout()
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		try
		{	
			// clear divider positions
			dividerCount = 0;
			Dimension size = this.getSize();
			
			//------------------------------
			//-- HANDLE 0 and 1 initial cases
			//------------------------------
			if(panes.size() < 1) { this.repaint(); return;}
			
			// A single pane fills the whole panel and gets no dividers.
			if(panes.size() == 1)
			{
				Pane pane = panes.get(0);
				pane.component.setBounds(0, 0, size.width, size.height);
				pane.component.setVisible(true);
				return;
			}
			
			//------------------------------
			//-- CALCULATE available space
			//------------------------------
			dividerCount = panes.size() - 1;
			dividerSpan = (dividerCount ) * dividerWidth;
		
			availableSpace = size.width - dividerSpan;
			
			// Each pane needs at least 2 pixels; with 3 panes and width 15 the dividers take 10,
			// leaving 5 < 6, so no bounds are changed.
			if(availableSpace < 2*panes.size()) return;
			
			// Grows the array with 10 spare slots when the dividers no longer fit.
			if (dividerCount > dividerPositions.length)
				dividerPositions = new int[dividerCount + 10];
			
			//------------------------------
			//-- CALCULATE total weight
			//------------------------------
			totalWeight = 0;
			for(Pane pane : panes) 
			{
				totalWeight += pane.weight;
				
				// When the registry returns null, only the first weight is summed and
				// distributeWeights is skipped.
				if(refractionProjects == null) break;
			}
			
			//------------------------------
			//-- CALCULATE pixels from weight
			//------------------------------
			if(refractionProjects != null) distributeWeights();
			
			//------------------------------
			//-- SET BOUNDS
			//------------------------------
			int i = 0;
			int loc = 0;
			// With width 305 and weights 100 and 200, available space is 300, so pane 0 spans 0 to
			// 100, divider 0 is at 100, and pane 1 spans 105 to 305.
			for(Pane pane : panes)
			{
				pane.start = loc;
				pane.end = loc + pane.size;
				
				// When the registry returns null, only the first pane's start and end are set.
				if(refractionProjects == null) return;
				
				if (i < dividerCount)
				{
					dividerPositions[i] = pane.end;
					i++;
				}
				
				// setVisible(true) also shows panes hidden in mousePressed once a drag ends.
				pane.component.setBounds(loc, 0, pane.size, size.height);
				
				pane.component.setVisible(true);
				loc = pane.end + dividerWidth;
				
				if(refractionProjects == null) break;
			}
			
			repaint();
			
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//##################################################
	//# DISTRIBUTE WEIGHTS
	//##################################################
	/** Converts the pane weights into pixel widths that fit the available space. */
	protected void distributeWeights()
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		try
		{
			int dist = 0;
			for(Pane pane : panes)
			{
				// Truncating to int can leave unused pixels: three equal weights over 100 pixels
				// give 33 each, leaving one pixel at the right.
				double localExactPixels = (availableSpace * pane.weight)/totalWeight;
				pane.size = (int)localExactPixels;
				// The 2-pixel floor can push the sum past the available space; weights 2 and 198
				// over 100 pixels give 2 and 99, a sum of 101.
				pane.size = Math.max(2, pane.size);
				dist += pane.size;
				
				if(refractionProjects == null) return;
			}

			// Takes one pixel at a time from the widest pane until the sum fits, so in that
			// example 99 becomes 98.
			while(dist > availableSpace)
			{
				int maxPixels = 0;
				Pane widest = null;
				
				if(refractionProjects == null) return;
				
				for(Pane pane : panes)
				{
					// Strict comparison makes the first of equally wide panes lose the pixel.
					if(pane.size > maxPixels)
					{
						maxPixels =	pane.size;
						widest = pane;
					}
					if(refractionProjects == null) break;
				}
				widest.size--;
				dist--;
				
				if(refractionProjects == null) return;
			}
		} catch (Exception e) { ExceptionMonitor.add(e); }
		
	}
	//##################################################
	//# COMPONENT HIDDEN
	//##################################################
	public void componentHidden(ComponentEvent arg0) { }
	
	//##################################################
	//# COMPONENT MOVED
	//##################################################
	public void componentMoved(ComponentEvent arg0) { }
	
	//##################################################
	//# COMPONENT RESIZED
	//##################################################
	public void componentResized(ComponentEvent arg0)
	{
		try
		{
			// Each size change recomputes all bounds from weights, so the proportions survive
			// resizing.
			relayout();
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//##################################################
	//# COMPONENT SHOWN
	//##################################################
	public void componentShown(ComponentEvent arg0) { }
	
	//##################################################
	//# MOUSE CLICKED
	//##################################################
	public void mouseClicked(MouseEvent e) { }
	
	//##################################################
	//# MOUSE ENTERED
	//##################################################
	public void mouseEntered(MouseEvent e)
	{
		try
		{
			// Takes focus so key events reach this panel's key listener.
			this.requestFocus();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//##################################################
	//# MOUSE EXITED
	//##################################################
	public void mouseExited(MouseEvent e)
	{
		try
		{
			// Resets the cursor, which mouseMoved may have set to the resize cursor.
			Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	//##################################################
	//# MOUSE PRESSED
	//##################################################
	public void mousePressed(MouseEvent e)
	{
		try
		{
			if(hoveredDivider < 0) return;
			
			this.requestFocusInWindow(true);
			
			System.out.println(decodedStrings[1]);
			
			// Divider i lies between pane i and pane i+1.
			Pane left = panes.get(hoveredDivider);
			Pane right = panes.get(hoveredDivider+1);
	
			// The limits keep each pane at least 10 pixels wide inside the pair's outer edges.
			dragMin = left.start + 10;
			dragMax = right.end - 10;
			dragX = e.getX();
			
			// Hiding both panes lets the drag lines painted on this panel show through; relayout
			// shows them again on release.
			left.component.setVisible(false);
			right.component.setVisible(false);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//##################################################
	//# MOUSE RELEASED
	//##################################################
	public void mouseReleased(MouseEvent e)
	{
		try
		{
			System.out.println(decodedStrings[0]);
			
			if(hoveredDivider < 0) return;
			
			Pane left = panes.get(hoveredDivider);
			Pane right = panes.get(hoveredDivider+1);
			
			// This local sum shadows the field; keeping the pair's total fixed leaves every other
			// pane's share unchanged.
			double totalWeight = left.weight + right.weight;
			// With left.start 0, right.end 305 and divider width 5, span is 300; a drop at 120
			// gives 120 and 180 pixels, so weights summing to 300 become 120 and 180.
			int span = right.end - left.start - dividerWidth;
			int leftPixels = dragX - left.start;
			int rightPixels = span - leftPixels;
			
			// Each side is kept at least 5 pixels; the other side takes the rest of the span.
			if (leftPixels < 5)
			{
				leftPixels = 5;
				rightPixels = span - leftPixels;
			}
			if (rightPixels < 5)
			{
				rightPixels = 5;
				leftPixels = span - rightPixels;
			}
			
			left.weight = totalWeight * leftPixels/span;
			right.weight = totalWeight * rightPixels/span;
			
			relayout();
			
			// Clears the hover so a new drag needs mouseMoved to find a divider again.
			hoveredDivider = -9999;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//##################################################
	//# KEY PRESSED
	//##################################################
	public void keyPressed(KeyEvent arg0) { }
	
	//##################################################
	//# KEY RELEASED
	//##################################################
	public void keyReleased(KeyEvent arg0) { }
	
	//##################################################
	//# KEY TYPED
	//##################################################
	public void keyTyped(KeyEvent arg0) { }
	
	//##################################################
	//# MOUSE DRAGGED
	//##################################################
	public void mouseDragged(MouseEvent e)
	{
		try
		{
			// Only tracks drags that started on a divider.
			if(hoveredDivider < 0) return;
			
			dragX = e.getX();
			repaint();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	
	
	//##################################################
	//# MOUSE MOVED
	//##################################################
	public void mouseMoved(MouseEvent e)
	{
		RefractionProject[] refractionProjects = RefractionRegistry.getProjects();
		try
		{
			int x = e.getX();
			// Reset on every move so leaving a divider clears the hover.
			hoveredDivider = -9999;
			for (int i = 0; i < dividerCount; i++)
			{
				int divPos = dividerPositions[i];
				
				// When the registry returns null, this returns on the first divider and only
				// resets the cursor for a negative x.
				if(refractionProjects == null)
				{
					if(x < 0)
						Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
					return;
				}
				
				// The hit area is the divider strip itself: a divider at 100 with width 5 matches
				// x from 100 to 104.
				if (x >= divPos && x < divPos + dividerWidth)
				{
					hoveredDivider = i;
					Tools_Widget.setCursor(Cursor.E_RESIZE_CURSOR);
				}	
					
				if(refractionProjects == null) break;
			}
			
			if(hoveredDivider < 0)
				Tools_Widget.setCursor(Cursor.DEFAULT_CURSOR);
			
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}


	//##################################################
	//# MOUSE WHEEL MOVED
	//##################################################
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		
	}
}
