/*
 * Shows a BufferedImage at its natural size over a pale yellow fill. It centers the image on any
 * axis where the panel is larger and anchors it at the top-left, cropping, where it is not. The
 * image comes from a file through ImageIO, is set directly, or is cleared; each change schedules a
 * repaint.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

// ********************************************************************************************************************

/**
 * Image wrapper (png or jpg)
 */
public class Java2D_ImagePainter extends JPanel
{
	/**
     * Constructor
     */
    public Java2D_ImagePainter()
    {
    }

    /**
     * Read the image file
     * @param fileName name of the image file
     */
    public void readFromFile(String fileName)
    {
        try
        {
            // Clearing first means a missing or unreadable file leaves the panel showing only the
            // background, not the previous image.
            m_image = null;
            File file = new File(fileName);
            if (file.exists())
            {
                m_image = ImageIO.read(file);
            }
            repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void setBufferedImage(BufferedImage image)
    {
        try
        {
            m_image = image;
            repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void clear()
    {
        try
        {
            m_image = null;
            repaint();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Paint event
     */
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            // Create the Graphics2D object.
            Graphics2D g2d = (Graphics2D)g;
            
            // Paint the background.
            int w = getSize().width;
            int h = getSize().height;
            g2d.setColor(m_color);
            g2d.fillRect(0, 0, w, h);
           
            // We may or may not have an image.
            if (m_image != null)
            {
                // Display the image.
                int x = 0;
                // For a 500-pixel panel and a 300-pixel image, x is 100; for a 600-pixel image, x
                // stays 0 and the right 100 pixels fall outside the panel.
                if (w > m_image.getWidth())
                {
                	x = (w - m_image.getWidth()) / 2;
                }
                int y = 0;
                if (h > m_image.getHeight())
                {
                	y = (h - m_image.getHeight()) / 2;
                }
                g2d.drawImage(m_image, x, y, null);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Member data.
    protected BufferedImage m_image;
    /**
     * Background fill drawn behind the image, or alone when there is none.
     */
    protected Color m_color = new Color(255, 255, 200);
}

// ********************************************************************************************************************
