/*
 * Maps a double-valued data range and a visible window onto a fixed integer scroll model from 0 to
 * 10000. setValues turns a window into a thumb value and extent; when the user drags,
 * adjustmentValueChanged turns the thumb back into view bounds and passes them to a weakly held
 * listener. m_bIgnore is raised while the program itself sets values, so only user changes are
 * reported. When the window covers the whole range, the bar is reset to full extent and disabled.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.lang.ref.WeakReference;

import javax.swing.JScrollBar;

public class Java2D_EnsembleScrollBar extends JScrollBar implements AdjustmentListener
{
    public static interface Listener
    {
        /**
         * Receives the bar, its orientation and the new view bounds in data units.
         */
        public abstract void handleEnsembleScrollBar(Java2D_EnsembleScrollBar bar,int direction,double min,double max);
    }
    //======================================================================
    protected int m_direction;
    //===============================
    public boolean m_bIgnore=true;
    /**
     * Full data range and current view in data units, stored by setValues and used to invert the
     * thumb position.
     */
    protected double m_rangeMin=0.0;
    protected double m_rangeMax=110.0;
    protected double m_viewMin=0.0;
    protected double m_viewMax=110.0;
    //===============================
    protected WeakReference<Listener> m_listener;
    //======================================================================
    public Java2D_EnsembleScrollBar(int dir,Java2D_EnsembleScrollBar.Listener listener)
    {
        super(dir);

        try
        {
            //-------------------------------
            if(listener!=null)
            {
                // A weak reference, so the bar does not keep its listener alive; a null listener
                // means no notifications are sent.
                m_listener=new WeakReference<Java2D_EnsembleScrollBar.Listener>(listener);
            }
            //-------------------------------
            this.addAdjustmentListener(this);

            // Initially, the scroll bar is disabled.
            this.setEnabled(false);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //======================================================================
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        try
        {
            // Set during unzoom and setValues, so changes made by the program are not echoed back
            // to the listener.
            if(m_bIgnore) return;
            double extent=this.getVisibleAmount();

            if(extent>99998)
            {
                unzoom();
                return;
            }
            // Inverts the mapping in setValues: for range 0 to 100 and view 20 to 30, extent is
            // 1000 and value is 2000; viewRange becomes 10, alpha becomes 0.01, and the listener
            // receives 20 to 30.
            double viewRange=extent*(m_rangeMax-m_rangeMin)/10000;
            double alpha=(m_rangeMax-m_rangeMin-(m_viewMax-m_viewMin))/(10000-extent);
            double aMin=(getValue()*alpha)+m_rangeMin;
            double aMax=aMin+viewRange;

            // Notify listener that the slider range and/or value have changed.
            // Only do notify if the user has manually performed the change.
            // Do not notify if the setValues() method was called..
            if(m_listener!=null)
            {
                Java2D_EnsembleScrollBar.Listener listener=m_listener.get();
                if(listener!=null)
                    listener.handleEnsembleScrollBar(this,getOrientation(),aMin,aMax);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================
    public void unzoom()
    {
        try
        {
            // The ignore flag is raised before the model changes so that the reset is not
            // reported, and it stays raised until a narrower view arrives through setValues.
            m_bIgnore=true;
            setValues(0,10000,0,10000);
            this.setEnabled(false);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    //===============================
    public void setValues(double rangeMin,double rangeMax,double viewMin,double viewMax)
    {
        try
        {
            m_bIgnore=true;
            // Clamps the view inside the range, for example a view of -5 to 30 over 0 to 100
            // becomes 0 to 30.
            viewMin=Math.max(viewMin,rangeMin);
            viewMax=Math.min(viewMax,rangeMax);

            m_rangeMin=rangeMin;
            m_rangeMax=rangeMax;
            m_viewMin=viewMin;
            m_viewMax=viewMax;

            // A view as wide as the range needs no scrolling, so the bar is reset and disabled
            // instead.
            if((viewMax-viewMin)>=(rangeMax-rangeMin))
            {
                unzoom();
                return;
            }
            double extent=10000.0*(viewMax-viewMin)/(rangeMax-rangeMin);
            double alpha=(10000.0-extent)/((rangeMax-rangeMin)-(viewMax-viewMin));
            double beta=0.0-(alpha*rangeMin);
            double value=(alpha*viewMin)+beta;

            // Integer arguments, so this calls the inherited four-int setValues, which sets value,
            // extent, minimum and maximum; the fractions are truncated.
            this.setValues((int)value,(int)extent,0,10000);
            if(!this.isEnabled()) this.setEnabled(true);
            // Notifications are switched back on only after the model holds the new position, so
            // this update does not reach the listener.
            m_bIgnore=false;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            // If the update fails, the bar is disabled.
            this.setEnabled(false);
        }
    }
    //===============================
}
