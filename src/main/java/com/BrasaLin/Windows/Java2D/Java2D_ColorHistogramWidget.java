/*
 * Draws a histogram of the per-bucket counts held by a Java2D_ColorArrayWrapper, with a radio row
 * that switches the vertical axis between log and linear. The outer widget stacks the radio row
 * above an inner painting panel. Whenever a wrapper is set or the radio selection changes, it
 * copies the selection into the panel's LinearScale flag and repaints. The panel's paintComponent
 * draws linear bars itself or hands off to paintLog. Both paths draw one bar per color in that
 * bucket's color, horizontal grid lines with labels, and an x axis ticked across the wrapper's
 * rangeMin to rangeMax.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_Plot;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

// ********************************************************************************************************************

/**
 * Colormap histogram display.
 */
public class Java2D_ColorHistogramWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Inner panel that does all the drawing; it holds the wrapper and the scale flag, and reads
     * the outer class's m_colorVert for grid lines.
     */
    protected class HistPaintWidget extends JPanel
    {
        public HistPaintWidget()
        {
        }

        /**
         * Any exception from repaint goes to ExceptionMonitor rather than propagating to the
         * caller.
         */
        public void forceRepaint()
        {
            try
            {
                repaint();
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * A null wrapper is allowed; painting then leaves only the white background.
         */
        public void setColorArrayWrapper(Java2D_ColorArrayWrapper colorScale)
        {
            m_colorScale = colorScale;
            repaint();
        }

        /**
         * Log-scale drawing: the y axis runs from a count of 1 at pixelOne up to the next power of
         * ten at top. With countMax 350 the axis tops out at 1000. A count of 1000 maps to top,
         * and a count of 1 maps to pixelOne, 10 pixels above the baseline. That gives even single
         * counts a visible bar.
         */
        protected void paintLog(Graphics g)
        {
            try
            {
                Dimension size = getSize();
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, size.width, size.height);

                if (null == m_colorScale)
                {
                    return;
                }

                // Leave blank if the histogram is not available.
                int countMax = m_colorScale.maxHistogram();
                int numColors = m_colorScale.colorCount();
                // A zero or negative maximum means there is no histogram, so the panel stays
                // white.
                if (countMax <= 0)
                {
                    return;
                }

                // Data drawing area dimensions.
                int leftPix = 80;
                // 80 pixels on the left are reserved for y labels and 15 on the right; when fewer
                // than 20 pixels remain, nothing beyond the background is drawn.
                int rightPix = size.width - 15;
                int w = rightPix - leftPix;
                if (w < 20)
                {
                    return;
                }

                // Data drawing area dimensions.
                int top = 10;
                int bottom = size.height - 30;
                // pixelOne is where log10(1) = 0 lands; the 10-pixel gap below it keeps the
                // smallest nonzero count from drawing as a zero-height bar.
                int pixelOne = bottom - 10;
                int h = pixelOne - top;
                if (h < 20)
                {
                    return;
                }

                // Calculate the necessary scalars for the x axis.
                double pixPerBucket = (double)w / (double)numColors;

                // Calculate the necessary scalars for the y axis and paint the histogram.
                int maxPowerOfTen = 10;
                // Finds the smallest power of ten, starting at 10, that is at least countMax: 350
                // gives 1000, 5 gives 10 and 10 stays 10.
                while (maxPowerOfTen < countMax)
                {
                    maxPowerOfTen *= 10;
                }
                // alphaY is negative because larger counts move up the screen; since log10(1.0) is
                // 0, betaY equals pixelOne. For h = 300 and a top of 1000, alphaY = -100, so a
                // count of 100 lands at pixelOne - 200.
                double alphaY = (double)h / (Math.log10(1.0) - Math.log10(maxPowerOfTen));
                double betaY = pixelOne - alphaY * Math.log10(1.0);
                g2d.setColor(Color.BLUE);
                for (int n = 0; n < numColors; n++)
                {
                    int count = m_colorScale.histogram(n);
                    // Zero counts are skipped because log10(0) is negative infinity.
                    if (count >= 1)
                    {
                        g2d.setColor(m_colorScale.colorAtIndex(n));
                        // Bars start at each bucket's left edge and get 1 + pixPerBucket pixels of
                        // width, truncated, so neighbours overlap rather than leave gaps. With 400
                        // pixels and 256 colors each bar is 2 pixels wide at a 1.5625-pixel step.
                        int ix = leftPix + (int)(n * pixPerBucket);
                        int iy = (int)(Math.log10(count) * alphaY + betaY);
                        g2d.fillRect(ix, iy, (int)(1 + pixPerBucket), bottom - iy);
                    }
                }

                // Bail if the range is ill-posed.
                double min = m_colorScale.rangeMin();
                double max = m_colorScale.rangeMax();
                double range = max - min;
                // A range below 0.0001, including a negative one, leaves the bars drawn but skips
                // both axes.
                if (range < 0.0001)
                {
                    return;
                }

                // Display the y axis major tick marks.
                g2d.setFont(Tools_FontLibrary.AxisFont);
                int stringHeight = g2d.getFontMetrics().getHeight();
                g2d.setColor(Color.BLACK);
                // ^This could be more efficient, but don't care.
                for (double y = 1; y <= maxPowerOfTen; y *= 10)
                {
                    // Grid lines are drawn at 1, 10, 100 and so on up to maxPowerOfTen; each label
                    // is right-aligned 3 pixels left of the plot and shifted down half a line
                    // height to sit on its line.
                    int iy = (int)(Math.log10(y) * alphaY + betaY);
                    g2d.drawLine(leftPix, iy, rightPix, iy);
                    String s = Tools_Strings.doubleToString(y, range, true);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    int strLeft = leftPix - stringWidth - 3;
                    g2d.drawString(s, strLeft, iy + stringHeight / 2);
                }

                // Calculate the scalar for the x axis.
                double scale = (double)(w - 1) / range;
                // Maps rangeMin to offset 0 and rangeMax to w - 1 from leftPix. With min 0, max
                // 100 and w = 401, scale is 4, so the value 25 lands at leftPix + 100.
                double shift = 0.0 - scale * min;

                // Display the horizontal axis ticks.
                double tick = Tools_Plot.tickMarkInterval(range, 10);
                // The long cast truncates toward zero. So the first tick is min rounded toward zero
                // to a multiple of tick; for a positive min it can fall left of leftPix.
                long temp = (long)(min / tick);
                // For min -3.7 with tick 1 the first tick is -3, inside the plot; for min 3.7 it
                // is 3, one tick left of the plot.
                double v = temp * tick;
                int stickTop = bottom;
                int stickBottom = stickTop + 6;
                g2d.drawLine(leftPix, bottom, rightPix, bottom);
                // Holds the right edge of the last label drawn; a label is drawn only when its
                // left edge is more than 12 pixels past that. The -99999 start guarantees the
                // first label is drawn.
                int priorRight = -99999;
                while (v < max)
                {
                    // Black has to be restored each pass because the grid line at the end of the
                    // previous pass left the color set to m_colorVert.
                    g2d.setColor(Color.BLACK);
                    String s = Tools_Strings.doubleToString(v, range, true);
                    int ix = leftPix + (int)(v * scale + shift);
                    g2d.drawLine(ix, stickTop, ix, stickBottom);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    int strLeft = ix - (stringWidth / 2);
                    if (strLeft > priorRight + 12)
                    {
                        priorRight = ix + (stringWidth / 2);
                        g2d.drawString(s, strLeft, stickBottom + stringHeight);
                    }
                    // Draw the vertical grid line.
                    g2d.setColor(m_colorVert);
                    // The grid line runs from the baseline up to the very top of the panel,
                    // through the bars.
                    g2d.drawLine(ix, bottom, ix, 0);
                    // Increment the value.
                    v += tick;
                }
            }
            catch (Exception error)
            {
                // On a failure the panel keeps whatever was already drawn and the error is
                // reported to ExceptionMonitor.
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Linear-scale drawing: bar heights are proportional to counts, and the tallest bucket
         * fills the full plot height. The method clears the panel to white itself.
         */
        @Override
        public void paintComponent(Graphics g)
        {
            try
            {
                Dimension size = getSize();
                Graphics2D g2d = (Graphics2D)g;
                // When the radio selection is "Log scale" the whole paint goes to paintLog.
                if (!LinearScale)
                {
                    paintLog(g);
                    return;
                }
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, size.width, size.height);

                if (null == m_colorScale)
                {
                    return;
                }

                // Leave blank if the histogram is not available.
                int countMax = m_colorScale.maxHistogram();
                int numColors = m_colorScale.colorCount();
                if (countMax <= 0)
                {
                    return;
                }

                // Data drawing area dimensions.
                int leftPix = 80;
                int rightPix = size.width - 15;
                int w = rightPix - leftPix;
                if (w < 20)
                {
                    return;
                }

                // Data drawing area dimensions.
                int top = 10;
                int bottom = size.height - 30;
                // Unlike the log path there is no pixelOne offset; bars grow straight up from
                // bottom.
                int h = bottom - top;
                if (h < 20)
                {
                    return;
                }

                // Calculate the scalars for the x and y axes.
                double pixPerBucket = (double)w / (double)numColors;
                // Pixels per count: with h = 200 and countMax 400 it is 0.5, so a count of 100
                // draws a 50-pixel bar.
                double alphaY = (double)h / (double)countMax;

                // Paint the histogram.
                g2d.setColor(Color.BLUE);
                for (int n = 0; n < numColors; n++)
                {
                    int count = m_colorScale.histogram(n);
                    if (count > 0)
                    {
                        g2d.setColor(m_colorScale.colorAtIndex(n));
                        int x = leftPix + (int)(n * pixPerBucket);
                        // Truncation makes counts worth less than one pixel draw as zero-height
                        // bars.
                        int bh = (int)((double)count * alphaY);
                        g2d.fillRect(x, bottom - bh, (int)(1 + pixPerBucket), bh);
                    }
                }

                // Bail if the range is ill-posed.
                double min = m_colorScale.rangeMin();
                double max = m_colorScale.rangeMax();
                double range = max - min;
                if (range < 0.0001)
                {
                    return;
                }

                // Display the y axis major tick marks.
                double tick = Tools_Plot.tickMarkInterval(countMax, 10);
                // Count grid lines start one tick above zero and stop below countMax, so none is
                // drawn on the baseline or at the top.
                double y = tick;
                g2d.setFont(Tools_FontLibrary.AxisFont);
                int stringHeight = g2d.getFontMetrics().getHeight();
                g2d.setColor(Color.BLACK);
                while (y < countMax)
                {
                    int iy = (int)(bottom - y * alphaY);
                    g2d.drawLine(leftPix, iy, rightPix, iy);
                    String s = Tools_Strings.doubleToString(y, range, true);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    int strLeft = leftPix - stringWidth - 3;
                    g2d.drawString(s, strLeft, iy + stringHeight / 2);
                    y += tick;
                }

                // Calculate the scalar for the x axis.
                double scale = (double)(w - 1) / range;
                double shift = 0.0 - scale * min;

                // Display the horizontal axis ticks.
                tick = Tools_Plot.tickMarkInterval(range, 10);
                // The x ticks use the same truncation-toward-zero start as the log path.
                long temp = (long)(min / tick);
                double v = temp * tick;
                int stickTop = bottom;
                int stickBottom = stickTop + 6;
                g2d.drawLine(leftPix, bottom, rightPix, bottom);
                int priorRight = -99999;
                while (v < max)
                {
                    g2d.setColor(Color.BLACK);
                    String s = Tools_Strings.doubleToString(v, range, true);
                    int ix = leftPix + (int)(v * scale + shift);
                    g2d.drawLine(ix, stickTop, ix, stickBottom);
                    int stringWidth = g2d.getFontMetrics().stringWidth(s);
                    int strLeft = ix - (stringWidth / 2);
                    if (strLeft > priorRight + 12)
                    {
                        priorRight = ix + (stringWidth / 2);
                        g2d.drawString(s, strLeft, stickBottom + stringHeight);
                    }
                    // Draw the vertical grid line.
                    g2d.setColor(m_colorVert);
                    g2d.drawLine(ix, bottom, ix, 0);
                    // Increment the value.
                    v += tick;
                    v += tick;
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        protected Java2D_ColorArrayWrapper m_colorScale;
        /**
         * Set from the radio selection by the outer class; index 1, "Linear scale", means true.
         */
        public boolean LinearScale = true;
    }

    /**
     * Index 0 is "Log scale" and index 1 is "Linear scale"; every handler reads getSelectedIndex
     * against 1.
     */
    protected RadioPanel m_rad;
    protected HistPaintWidget m_widget;

    /**
     * Light gray at half alpha, used for the vertical grid lines in both paint paths.
     */
    Color m_colorVert = new Color(200, 200, 200, 128);

    protected GenericObjectListener m_listener = new GenericObjectListener();
    /**
     * Lays out vertically: a horizontal row holding the radio panel plus stretch, then the paint
     * panel added with 10 as its second argument. A non-null listener is registered in m_listener.
     * Construction errors are printed rather than thrown.
     */
    public Java2D_ColorHistogramWidget(GenericObjectListener.Listener listener)
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);
        try
        {
            if (listener != null)
            {
                m_listener.addListener(listener);
            }

            // Create the radio buttons.
            LinearLayoutWidget top = createHorizontal(0, null, 0);
            m_rad = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, null, "Log scale", "Linear scale");
            // Subscribing here is what routes radio clicks to handleGenericObjectListener.
            m_rad.listener().addListener(this);
            top.addComponent(m_rad, 0);
            top.addStretch(4);

            // Create the widget, oh!
            m_widget = new HistPaintWidget();
            addComponent(m_widget, 10);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setColorArrayWrapper(Java2D_ColorArrayWrapper colorScale)
    {
        try
        {
            // The flag is synced before the new wrapper triggers a repaint, so the first paint
            // uses the current radio choice.
            m_widget.LinearScale = (m_rad.getSelectedIndex() == 1);
            m_widget.setColorArrayWrapper(colorScale);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Radio change callback: it updates the scale flag and redraws; the sender and data are not
     * used.
     */
    @Override public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            m_widget.LinearScale = (m_rad.getSelectedIndex() == 1);
            m_widget.forceRepaint();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does the same as the radio callback, so an action event also re-reads the radio and redraws.
     */
    @Override public void actionPerformed(ActionEvent e)
    {
        try
        {
            m_widget.LinearScale = (m_rad.getSelectedIndex() == 1);
            m_widget.forceRepaint();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}

// ********************************************************************************************************************
