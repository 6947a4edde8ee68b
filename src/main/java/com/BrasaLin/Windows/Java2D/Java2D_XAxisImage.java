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

/**
 * This class represents a Java Image that represents the 'X' axis
 * presentation associated with a bitmap contained in a Java2D_Bitmap class.
 */
public class Java2D_XAxisImage
{
    /** Image that holds the x axis data */
    protected BufferedImage m_image = null;

    /** Scale applied transform for pixel position to position in image. */
    protected double m_scale = 1.0;

    /**  Shift applied to scaled pixel position to yield position in image. */
    protected double m_shift = 0.0;

    /**  Actual start of the plot. */
    protected double m_left = 1.7976931348623158E307;

    /**  Actual end of a plot. */
    protected double m_right = 0;

    /**  Title to display with the axis objects. */
    protected String m_title = "";

    /** Flag for when the title for this x-axis image is changed.  */
    protected boolean m_titleDirty = true;

    /**
     * Constructor for an image.
     */
    public Java2D_XAxisImage()
    {
    }

    /**
     * This method provides an accessor for the title field.  The title is
     * painted at the top of the axis image.
     * @param title The title text; null is treated as an empty title.
     */
    public void setTitle(String title)
    {
        try
        {
            String temp = title;
            // A null title is stored as an empty string, so m_title is never null.
            if (title == null)
            {
                temp = "";
            }

            // The comparison ignores case, so a title that differs only in letter case does not
            // replace the stored one or trigger a repaint.
            if (temp.equalsIgnoreCase(m_title))
            {
                return;
            }

            m_title = temp;
            m_titleDirty = true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * This method computes/repaints the x axis image if required.  The
     * arguments 'left' and 'right' represent the actual world x range
     * and are used to compute the x axis pixel painting transform.
     *
     * @param width      Width of the area onto which the image is taken.
     *                   This width is not computed by the transform.
     * @param height     Height of the area used for this x axis image.
     * @param left       Left x position for the x axis image.
     * @param right      Right x position for the x axis image.
     */
    public BufferedImage image(int width, int height,
                               double left, double right)
    {
        try
        {
            // Return the current image if it does not need painting
            if (imageNeedsPainting(width, height, left, right) == false)
            {
                return m_image;
            }

            // At this point, the image actually needs painting based on the
            // image size and range values that were passed in.

            // Get the size of the image
            int w = m_image.getWidth();
            int h = m_image.getHeight();

            // Get the graphical object suitable for painting on the image
            Graphics2D g2d = m_image.createGraphics();

            // Clear the image's contents to the axis background color
            g2d.setColor(Tools_ColorLibrary.AxisImage_Background);
            g2d.fillRect(0, 0, w, h);
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_1);

            // Compute the width of the displayed range
            double range = right - left;
            // A range this small, or a reversed one, leaves the image cleared to background with
            // no ticks. m_left and m_right are not updated, so the next call paints again.
            if (range < 0.0001)
            {
                return m_image; // Nothing sensible can be done
            }

            // Get the scale and shift for the computation for the ticks
            m_scale = (w-1) / (right - left);
                    
            m_shift = (0 - m_scale*left);

            double tick = Tools_Plot.tickMarkInterval(range, 10);
            
            // Get the first tick mark position
            long temp = (long)(left/tick);
            double v = temp * tick;
            
            // Set the font and find the height of the font
            g2d.setFont(Tools_FontLibrary.AxisFont);
            int fh = g2d.getFontMetrics().getHeight();
            
            // Get the top and bottom of the tick marks
            int stickTop = height - 6;
            
            // Set the color for the tick marks and text strings
            g2d.setColor(Color.BLACK);
            
            int priorRight = -99999;
            
            // Now draw the strings...
            while(v < right)
            {
                String s = Tools_Strings.doubleToString(v, range, true);
                
                // Tick pixel from world value, e.g. w = 501, left = 10, right = 60 gives m_scale =
                // 10 and m_shift = -100, so v = 20 lands at ix = 100.
                int ix = (int)(v * m_scale + m_shift);
                
                // Draw the tick mark
                g2d.drawLine(ix, (height - 0), ix, stickTop);
                
                int stringWidth = g2d.getFontMetrics().stringWidth(s);
                int strLeft = ix - stringWidth/2;
                // A label is drawn only if it starts more than 12 pixels past the right end of the
                // last drawn label, so crowded labels are skipped while every tick line is still
                // drawn. The -99999 start lets the first label through.
                if (strLeft > priorRight+12)
                {
                    priorRight = ix + stringWidth/2;
                    g2d.drawString(s, strLeft, stickTop);
                }
                
                v += tick;
            }
            
            // Record the left and right edges of the plot
            m_left = left;
            m_right = right;
            
            if (m_title.length() > 0)
            {
                // Get the area occupied by the title string, and place a box behind
                // the string in the axis background color.  
                int stringWidth = g2d.getFontMetrics().stringWidth(m_title);
                int strLeft = (w/2) - stringWidth/2;
                
                // Get the top and bottom positions for the string
                int strHeight = g2d.getFontMetrics().getHeight();
                // The baseline is one font height plus one pixel down, so the title's box spans
                // from y = 1 to the baseline.
                int strBottom = strHeight + 1;
                int strTop = strBottom - strHeight;
                
                // Clear the area on which we will paint the title
                g2d.setColor(Tools_ColorLibrary.AxisImage_Background);
                // The background box is filled first so the title stays readable where it overlaps
                // tick labels.
                g2d.fillRect(strLeft, strTop, stringWidth, strHeight);
                g2d.setColor(Color.blue);
                g2d.drawString(m_title, strLeft, strBottom);
                
                // The title is now painted
                m_titleDirty = false;
            }
            
            return m_image;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }

        // Reached only after an exception; callers receive null in that case.
        return null;
    }

    /**
     * This method returns true if the image needs painting because of
     * some changes in the image size or left/right.  The actual image
     * is created if required.
     * @param width      Width of the area onto which the image is taken.
     *                   This width is not computed by the transform.
     * @param height     Height of the area used for this x axis image.
     * @param left       Left x position for the x axis image.
     * @param right      Right x position for the x axis image.
     */
    protected boolean imageNeedsPainting(int width, int height,
                                         double left, double right)
    {
        try
        {
            // Is there no image?
            if (m_image == null)
            {
                // The image is created here as a side effect, so image() can read its size right
                // after. A zero or negative size makes the BufferedImage constructor throw. The
                // catch then returns false, and image() returns the previous image, or null.
                m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                return true;
            }

            // Is the image size different from that requested?
            if (m_image.getWidth() != width || m_image.getHeight() != height)
            {
                m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                return true;
            }

            // The image size does not have to change, but see if the
            // left/right values have changed...
            double dummy = Math.abs(left - m_left) + Math.abs(right - m_right);
            // Both edges' changes are summed, so together they must move more than 1e-4 before the
            // ticks are redrawn. The very large starting m_left makes the first comparison always
            // exceed this.
            if (dummy > 1e-4)
            {
                return true;
            }
            else
            {
                // If the title is dirty, images need painting.
                return m_titleDirty;
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }

        return false;
    }
}
