/*
 * Drives a JScrollBar on a fixed 0 to 10000 integer track from a double-valued world range.
 * setValues records the full range and the visible view. If the view covers at least 99.9 percent
 * of the range, it unzooms by disabling the bar with a full-length thumb. Otherwise prepX or one
 * of the prepY methods computes a linear map from world to track units and places the thumb. When
 * the user moves the thumb, adjustmentValueChanged inverts that map and passes the new view bounds
 * to the weakly held listener. m_bIgnore suppresses those callbacks while the code moves the bar
 * itself.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.lang.ref.WeakReference;

import javax.swing.JScrollBar;

// ********************************************************************************************************************

// Scroll bar class;
public class Java2D_ScrollBar extends JScrollBar implements AdjustmentListener
{
    /**
     * The listener receives the bar's orientation and the new view bounds in world units, min
     * first.
     */
    public interface Listener
    {
        public void handleScrollBar(Java2D_ScrollBar scroller, int orientation, double valueNew1, double valueNew2);
    }
    
    protected int m_direction;

    /**
     * Starts true, so no notifications are sent until a setValues call with a zoomed view clears
     * it.
     */
    public boolean m_bIgnore = true;

    protected double m_rangeMin = 0, m_rangeMax = 110, m_viewMin = 0, m_viewMax = 110;
    /**
     * Track value = m_alpha * world + m_beta; adjustmentValueChanged applies the inverse.
     */
    protected double m_alpha = 1, m_beta = 1;

    /**
     * Inverted makes a vertical bar use the same low-to-high mapping as the horizontal one.
     */
    public Java2D_Transform.Technique Technique_2 = Java2D_Transform.Technique.Normal;
    
    // ****************************************************************************************************************
    
    protected WeakReference<Listener> m_listener;
    /**
     * The listener is held by a WeakReference, so this bar does not keep it alive. The bar starts
     * disabled.
     */
    public Java2D_ScrollBar(int dir, Listener listener)
    {
        super(dir);
        try
        {
            if (listener != null)
            {
                m_listener = new WeakReference<Listener>(listener);
            }
            addAdjustmentListener(this);
            setEnabled(false);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // ****************************************************************************************************************

    @Override public void adjustmentValueChanged(AdjustmentEvent e)
    {
        try
        {
            if (m_bIgnore)
            {
                return;
            }
            double extent = getVisibleAmount();
            // A thumb covering nearly the whole track is treated as an unzoomed view.
            if (extent > 9998)
            {
                unzoom();
                return;
            }
            // JScrollBar.HORIZONTAL is 0, so this branch is a vertical, non-inverted bar. Here the
            // track value marks the view's top, which is its max, and min is max minus the stored
            // view width.
            if ((getOrientation() != 0) && (Technique_2 != Java2D_Transform.Technique.Inverted)) // Y-axis normal.
            {
                double max = (getValue() - m_beta) / m_alpha;
                double min = max - (m_viewMax - m_viewMin);
                
                // Notify the listener, if one has been specified.
                if (m_listener != null)
                {
                    Listener l = m_listener.get();
                    if (l != null)
                    {
                        l.handleScrollBar(this, getOrientation(), min, max);
                    }
                }
            }
            else
            {
                // Horizontal or inverted: the track value marks the view's min. With alpha 100 and
                // beta 0, a value of 2000 gives 20 to 40 for a view width of 20.
                double min = (getValue() - m_beta) / m_alpha;
                double max = min + (m_viewMax - m_viewMin);
                if (m_listener != null)
                {
                    Listener l = m_listener.get();
                    if (l != null)
                    {
                        l.handleScrollBar(this, getOrientation(), min, max);
                    }
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // ****************************************************************************************************************

    // Unzoom the domain fill.
    public void unzoom()
    {
        try
        {
            m_bIgnore = true;
            // All-int arguments resolve to JScrollBar's own setValues, not the double overload
            // below: value 0, extent 10000, bounds 0 to 10000, so the thumb fills the track.
            // m_bIgnore stays true afterwards.
            setValues(0, 10000, 0, 10000);
            setEnabled(false);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    // ****************************************************************************************************************

    public void setValues(double rangeMin, double rangeMax, double viewMin, double viewMax)
    {
        try
        {
            m_bIgnore = true;
            
            // Do not allow the view range to extend beyond the set range.
            rangeMin = Math.min(viewMin, rangeMin);
            rangeMax = Math.max(viewMax, rangeMax);
            m_rangeMin = rangeMin;
            m_rangeMax = rangeMax;
            m_viewMin = viewMin;
            m_viewMax = viewMax;
            
            // Determine if viewing a full range.
            if (Math.abs(viewMax - viewMin) >= 0.999 * Math.abs(rangeMax - rangeMin))
            {
                // A view of at least 99.9 percent of the range is shown as unzoomed.
                unzoom();
                return;
            }
    
            // Calculate scalars.
            if (0 == getOrientation())
            {
                prepX();
            }
            else
            {
                if (Technique_2 == Java2D_Transform.Technique.Inverted)
                {
                    prepY_Inverted();
                }
                else
                {
                    prepY_Normal();
                }
            }
            
            // Callbacks are re-enabled only after the thumb has been positioned, so the adjustment
            // events fired by that placement are ignored.
            m_bIgnore = false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            setEnabled(false);
        }
    }

    // ****************************************************************************************************************

    protected void prepY_Inverted()
    {
        try
        {
            m_bIgnore = true;
    
            // Determine the extent of visibility.
            double extent;
            // The thumb length is the view's share of 10000; values above 9999.5 count as full and
            // unzoom.
            extent = 10000.0 * (m_viewMax - m_viewMin) / (m_rangeMax - m_rangeMin);
            if (extent > 9999.5)
            {
                unzoom();
                return;
            }
            
            // Maps rangeMin to 0 and the last possible thumb start to 10000 - extent. For range 0
            // to 100 and view 20 to 40: extent 2000, alpha 100, beta 0, value 2000.
            m_alpha = (10000 - extent) / (m_rangeMax - m_rangeMin - (m_viewMax - m_viewMin));
            m_beta = 0.0 - m_alpha * m_rangeMin;
            double value = m_alpha * m_viewMin + m_beta;
    
            // The (int) casts select JScrollBar's integer setValues, which truncates the value and
            // extent.
            setValues((int)value, (int)extent, 0, 10000);
            

            // The bar is enabled only once a zoomed view has been placed; unzoom disables it
            // again.
            if (!isEnabled())
            {
                setEnabled(true);
            }
            
            m_bIgnore = false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            setEnabled(false);
        }
    }

    // ****************************************************************************************************************

    protected void prepY_Normal()
    {
        try
        {
            m_bIgnore = true;
    
            // Determine the extent of visibility.
            double extent;
            // Uses magnitudes here, so a reversed range or view still gives a positive thumb
            // length.
            extent = 10000.0 * Math.abs(m_viewMax - m_viewMin) / Math.abs(m_rangeMax - m_rangeMin);
            if (extent > 9999.5)
            {
                unzoom();
                return;
            }
    
            // Set the alpha and beta scalars which convert a scroller value to a range value. (alpha * value + beta)
            m_alpha = -(10000 - extent) / (m_rangeMax - m_rangeMin - (m_viewMax - m_viewMin));
            m_beta = 0.0 - m_alpha * m_rangeMax;
            double value = m_alpha * m_viewMax + m_beta;
            
            // Set the scroller.
            setValues((int)value, (int)extent, 0, 10000);

            // Determine if the scroller is the right size or if it is much ado about nothing.
            if (!isEnabled())
            {
                setEnabled(true);
            }
            
            m_bIgnore = false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            setEnabled(false);
        }
    }

    // ****************************************************************************************************************

    protected void prepX()
    {
        try
        {
            m_bIgnore = true;
            
            // Determine the extent of visibility.
            double extent;
            // Same thumb length as the inverted vertical case; a horizontal bar maps rangeMin to
            // the left end of the track.
            extent = 10000.0 * (m_viewMax - m_viewMin) / (m_rangeMax - m_rangeMin);
            if (extent > 9999.5)
            {
                unzoom();
                return;
            }
    
    
            // Set the alpha and beta scalers which convert a scroller value to a range value. (alpha * value + beta)
            m_alpha = (10000 - extent) / (m_rangeMax - m_rangeMin - (m_viewMax - m_viewMin));
            // beta puts rangeMin at track value 0, so value is the view min's position along the
            // track.
            m_beta = 0.0 - m_alpha * m_rangeMin;
            double value = m_alpha * m_viewMin + m_beta;
            
            // Set the scroller.
            setValues((int)value, (int)extent, 0, 10000);
    
            // Determine if the scroller is the right size or if it is much ado about nothing.
            if (!isEnabled())
            {
                setEnabled(true);
            }
            
            m_bIgnore = false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // On failure the bar is disabled, which hides any half-set thumb from the user.
            setEnabled(false);
        }
    }
}

// ********************************************************************************************************************
