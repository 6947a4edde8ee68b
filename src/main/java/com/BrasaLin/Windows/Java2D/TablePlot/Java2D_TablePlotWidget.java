/*
 * Swing panel that shows a Java2D_TablePlotImage filling its whole area, with a light grey
 * vertical cursor line drawn over it at the mouse's x position. Resizing and mouse movement
 * trigger a repaint, which asks the image object for a picture of the current panel size. Mouse
 * presses are passed to its lock check, and the panel repaints only when that check reports a hit.
 */
package com.BrasaLin.Windows.Java2D.TablePlot;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;

import java.awt.Color;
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
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Java2D_TablePlotWidget extends JPanel implements ComponentListener, KeyListener, MouseWheelListener, MouseMotionListener, MouseListener
{
    protected Java2D_TablePlotImage m_image = new Java2D_TablePlotImage();
    /**
     * X position of the cursor line; the starting value of -9 lies left of the panel, so no line
     * shows until the mouse first moves.
     */
    public int m_vertLineCoord = -9;

    /** Class constructor */
    public Java2D_TablePlotWidget()
    {
        try
        {
            // The panel listens to its own events; without these registrations the cursor line and
            // lock toggling would not respond.
            this.addComponentListener(this);
            this.addMouseMotionListener(this);
            this.addMouseWheelListener(this);
            this.addMouseListener(this);;
            this.addKeyListener(this);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    

    /** Get the image for the table
     * @return The image */
    public Java2D_TablePlotImage image() { return m_image; }
    
    
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            Dimension size = getSize();
            Graphics2D g2d = (Graphics2D)g;
            // The size is read on every paint, so a resize takes effect on the next paint.
            BufferedImage image = m_image.image(size.width, size.height);
            g2d.drawImage(image, 0, 0, null);

            g2d.setColor(Color.lightGray);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);
            // Drawn after the image so the cursor stays on top.
            g2d.drawLine(m_vertLineCoord, 0, m_vertLineCoord, size.height);
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
    
    /** Draw a vertical line at specified horizontal position
     * @param x The horizontal position of the line */
    protected void drawVerticalLine(int x) 
    {
        // Only stores the position; paintComponent draws the line when the repaint runs.
        try { m_vertLineCoord = x; repaint(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
    
    @Override public void componentHidden(ComponentEvent e){ }
    @Override public void componentMoved(ComponentEvent e) {}
    @Override public void componentResized(ComponentEvent e) 
    {
        try { repaint(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }    
    @Override public void componentShown(ComponentEvent e) { }
    @Override public void mouseClicked(MouseEvent event) { }
    @Override public void mouseEntered(MouseEvent event) 
    {
        // Takes keyboard focus when the pointer enters so key events reach this panel's listener.
        try { requestFocus(); }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }

    @Override public void mouseExited(MouseEvent event) { }
    @Override
    public void mousePressed(MouseEvent event)
    {
        try
        {
            // Repaints only when the press toggled the lock; other presses are ignored.
            if (!m_image.checkIfLockClick(event.getX(), event.getY())) return;
            repaint();
        }
        catch (Exception error) { ExceptionMonitor.add(error); }
    }
    @Override public void mouseReleased(MouseEvent event) { }
    @Override public void keyPressed(KeyEvent event) { }
    @Override public void keyReleased(KeyEvent event) { }
    @Override public void keyTyped(KeyEvent event) { }
    @Override public void mouseDragged(MouseEvent event) { }
    @Override 
    public void mouseMoved(MouseEvent event)
    {
        try { drawVerticalLine(event.getX()); }
        catch (Exception error) { ExceptionMonitor.add(error); }

    }
    @Override public void mouseWheelMoved(MouseWheelEvent event) {}
}
