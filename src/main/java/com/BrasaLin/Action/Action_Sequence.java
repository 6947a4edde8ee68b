/*
 * Keeps an ordered list of actions together with weakly held listeners that are told when the
 * sequence finishes. It can also report whether any listed action needs a refraction statics
 * project.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Action_Sequence
{
	/**
	 * Callback fired by sendSequenceFinished, receiving the finished sequence.
	 */
	public interface Listener
	{
		public abstract void handleActionSequenceFinished (Action_Sequence sequence);
	}
	//------------------------------------------------------------------------------------------


	//------------------------------------------------------------------------------------------
	protected   ArrayList<Action_Base> m_list = new ArrayList<>();


	public void clear ()
	{
		try
		{
			m_list.clear();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Null actions are dropped silently.
	 */
	public void addAction (Action_Base action)
	{
		try
		{
			if ( action != null)
				m_list.add( action );
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}


	public int size ()
	{
		return m_list.size();
	}


	/**
	 * An out-of-range index is reported and returns null.
	 */
	public Action_Base action (int index)
	{
		try
		{
			return m_list.get(index);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	//------------------------------------------------------------------------------------------
	protected   ArrayList<WeakReference<Listener>> m_listeners   = new ArrayList<>();


	public  void addListener( Listener listener )
	{
		try
		{
			if ( listener == null )
				return;

			// Held weakly, so the caller must keep its own reference or the listener may be
			// collected and then silently skipped.
			m_listeners.add( new WeakReference<Listener>(listener) );
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
	}



	public  void clearListeners()
	{
		try
		{
			m_listeners.clear();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}

	}


	public  void sendSequenceFinished( )
	{
		try
		{
			Listener listener;

			// Collected listeners are skipped but stay in the list; an exception from one listener
			// ends the loop, so later listeners are not called.
			for ( WeakReference<Listener> l : m_listeners )
			{
				listener = l.get();

				if (listener != null)
					listener.handleActionSequenceFinished( this );
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}

	}


	/**
	 * Returns true at the first action that needs a project; an empty sequence gives false.
	 */
	public boolean requiresRefractionStaticsProject()
	{
		try
		{
			for (Action_Base action : m_list)
				if ( action.RequiresRefractionStaticsProject)
					return true;
		}
		catch (Exception ex )
		{
			ExceptionMonitor.add( ex );
		}

		return false;
	}

}//class end
