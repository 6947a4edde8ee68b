package com.SoldeBex.Windows.Parameter;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Broadcasts a change to IParameterWidgetListener objects held only through weak references, so
 * registering does not keep a listener alive.
 */
public class ParameterWidgetListenerList {

    protected ArrayList<WeakReference<IParameterWidgetListener>> m_list = new ArrayList<WeakReference<IParameterWidgetListener>>();

    public void add(IParameterWidgetListener listener) {
        
        try {
            // Null is ignored; adding one listener twice makes it receive each send twice.
            if (listener != null) {
                m_list.add(new WeakReference<IParameterWidgetListener>(listener));
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void send(Object sender) {

        try {

            // Cleared references are skipped, and an exception from one listener ends the loop, so
            // later listeners miss that send.
            for (WeakReference<IParameterWidgetListener> wr : m_list) {
                IParameterWidgetListener listener = wr.get();
                if (listener != null) {
                    listener.handleParameterWidgetChanged(sender);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void clear() {
        m_list.clear();
    }
}
