/*
 * Holds listeners through weak references, so registering a listener does not keep it alive.
 * broadcast() calls each listener still alive with the sender and the payload, and removes
 * collected entries as it goes. A caller must keep its own strong reference to a listener, such as
 * a field; otherwise the listener may be collected before the next broadcast.
 */
package com.SoldeBex.Shared;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GenericObjectListener 
{
	public interface Listener
	{
		public void handleGenericObjectListener(Object sender, Object data);
	}
	
	protected ArrayList<WeakReference<Listener>> m_listeners;

	public GenericObjectListener()
	{
		m_listeners = new ArrayList<WeakReference<Listener> >();
	}
	
	public void broadcast(Object sender, Object data)
	{
		try
		{
			// Walking backward lets remove(n) drop dead entries without skipping a neighbour, and
			// it also means the most recently added listener is called first.
			for( int n = m_listeners.size() - 1; n >= 0; n-- )
			{
				WeakReference<Listener> weak = m_listeners.get(n);
				Listener listener = weak.get();
				if(listener != null)
				{
					listener.handleGenericObjectListener(sender, data);
				}
				else
				{
					m_listeners.remove(n); // garbage collected
				}
			}
		} 
		catch(Exception error) 
		{
			ExceptionMonitor.add(error);
		}
	}
	public void addListener(Listener listener)
	{
		try
		{
			if(listener == null)
			{
				return;
			}
			for( WeakReference<Listener> weak : m_listeners )
			{
				Listener curr = weak.get();
				// A listener equal to one already registered is not added a second time.
				if(listener.equals(curr))
				{
					return; // already in list
				}
			}
			m_listeners.add(new WeakReference<Listener>(listener));
			
		} catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void removeAllListeners()
	{
		m_listeners.clear();
	}

}
