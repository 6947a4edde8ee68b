/*
 * Shares progress and status between a thread doing work and whoever displays it. The writer sets
 * percentages and eight text slots through setters that raise per-item modified flags, and a
 * reader polls those flags and collects the values, which clears them. It also keeps a run start
 * time fixed at construction and a resettable task start time, and uses them to format elapsed
 * time with free memory and a linear estimate of the time left. Every public method is
 * synchronized on the instance, so one lock guards all shared state.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////
// class to handle and pass messages and state across threads                    //
// actions can send messages and "percent done" messages and                     //
// that sort of thing.                                                           //
////////////////////////////////////////////////////////////////////////////////////

public class Action_Messenger 	implements IProgressMonitor
{
	/**
	 * Slot numbers into the message list; slots 5 to 7 exist but have no name here.
	 */
	public static final int Index_Description = 0;
	public static final int Index_ActionRunTime = 1;
	public static final int Index_Status1 = 2;
	public static final int Index_Status2 = 3;
	public static final int Index_Status3 = 4;
	
	

  
	public Action_Messenger ()
	{
		try
		{
		
			// Eight slots are created up front so that setMessage and message can index them
			// directly; any other index throws inside those methods and is only reported.
			for (int n=0; n<8; ++n)
				m_statusMessages.add( new MessageEntry() );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}//end constructor


	
	protected long m_runStartTime = System.currentTimeMillis();
	
	
	
	public synchronized long runStartTime ()
	{	return m_runStartTime;	}	
	
	
	

	public synchronized String getTimeMem ()
	{
		try
		{
			// Elapsed milliseconds are cut to whole seconds, and free memory is divided by
			// 1,000,000, so MB here are decimal.
			long totalTime = System.currentTimeMillis() - runStartTime();
			String timeMessage = Tools_Strings.runTimeMessage ( (int)totalTime / 1000 );
	
			return String.format("Run time: %s     Free memory (MB) = %d", timeMessage, 
					(int)(Runtime.getRuntime().freeMemory() / 1000000) );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}
		
	}//end getTimeMem


	
	
	
	protected long m_taskStartTime=System.currentTimeMillis();

	public synchronized long taskStartTime( )
	{	return m_taskStartTime;	}	
	
	public synchronized void resetTaskStartTime( )
	{ 	m_taskStartTime=System.currentTimeMillis();
	}
	
	
	
	public synchronized String getTimeLeft( )
	{
		try
		{
			// Reads the field directly instead of calling percentDone, so the modified flag is not
			// cleared.
			double v = m_percent;
			// Below 0.1 percent no estimate is given, which also keeps the division below away
			// from zero.
			if (v < 0.1)
				return " ";
			
	
			double taskTime = System.currentTimeMillis() - taskStartTime();
	
			// Linear extrapolation from progress so far; for example, 25 percent done after 60 s
			// gives 60000 * 75/25 = 180000 ms left.
			double timeLeft = taskTime * (( 100. - v)/v);
			
			// No estimate is given during the first five seconds of a task.
			if (taskTime < 5000 )
				return " ";
			else
			{		
				String timeMessage = Tools_Strings.runTimeMessage ( (int)timeLeft/ 1000 );
				return timeMessage + " for this task";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage();
		}
			
	}//end getTimeLeft

	
	
	/**
	 * This flag is not reset on read; whoever reads it clears it with setTableModified(false).
	 */
	protected boolean m_tableModified = false;
	
	public synchronized boolean tableModified() {	return m_tableModified; }
	public synchronized void setTableModified(boolean bMod) {	m_tableModified = bMod; }

	
	
	
	protected class MessageEntry
	{
		/**
		 * New entries start as modified, so the first poll reports every slot.
		 */
		public boolean Modified = true;
		public String Message   = "";
	}
	
	protected ArrayList<MessageEntry> m_statusMessages = new ArrayList<>();
	
	public     synchronized void         setMessage		 (int index, String message) 
	{
		try
		{
			if ( message == null)
				message = "";
			
			// The slot is marked modified even when the text is unchanged, and null is stored as
			// an empty string.
			m_statusMessages.get(index).Modified = true;
			m_statusMessages.get(index).Message = message;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	
	/**
	 * Checks the flag without clearing it; only message(index) acknowledges the slot.
	 */
	public                synchronized boolean      messageModified(int index)	
	{
		try
		{
			return m_statusMessages.get(index).Modified;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
		
		return false;
	}	
	

	
	public                synchronized String       message		 (int index)
	{
		try
		{
			// Reading acknowledges the slot, so messageModified returns false until the next
			// setMessage.
			m_statusMessages.get( index ).Modified = false;
			return m_statusMessages.get(index).Message; 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
		
		return "";
	}	
	
	

	
	
	
	protected double m_percent = 0;
	protected boolean m_percentModified = false;
	
	
	protected double m_subtaskpercent;
	protected boolean m_subtaskpercentModified = false;
	
	
	
	public    synchronized boolean percentModified()	{	return m_percentModified; }
	/**
	 * As with message, fetching the value clears its modified flag.
	 */
	public    synchronized double  percentDone()
	{
		m_percentModified = false;
		return m_percent;	
	}
	
	
	public    synchronized boolean subtaskpercentModified()	{	return m_subtaskpercentModified; }
	public    synchronized double  subtaskpercentDone()
	{
		m_subtaskpercentModified = false;
		return m_subtaskpercent;	
	}
	

	
	@Override
	public    synchronized void    setPercentDone( double percent)
	{	
		// Clamped to 0..100; for example, 130 becomes 100 and -5 becomes 0.
		m_percent = Math.max( percent, 0. );
		m_percent = Math.min( m_percent, 100. );
		m_percentModified = true;
	}
	
	
	public    synchronized void    setSubTaskPercentDone( double percent)
	{	
		m_subtaskpercent = Math.max( percent, 0. );
		m_subtaskpercent = Math.min( m_subtaskpercent, 100. );
		m_subtaskpercentModified = true;
	}
	
	
	
	

	
	@Override
	public    synchronized void    setDescription( String description)	
	{
		try
		{
			setMessage( Action_Messenger.Index_Status1, description ); 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	
	
	
	@Override
	public    synchronized void    setMessage_Level1( String message)	
	{
		try
		{
		setMessage( Action_Messenger.Index_Status1, message ); 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
	

	
	
	@Override
	public    synchronized void    setMessage_Level2( String message)	
	{
		try
		{
			setMessage( Action_Messenger.Index_Status2, message ); 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}
	
	
	public    synchronized void    setMessage_Level3( String message)	
	{
		try
		{
		setMessage( Action_Messenger.Index_Status3, message ); 
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}
	
	
	/**
	 * Has no effect.
	 */
	public  synchronized void updateTimeAndMemory ()
	{
	}
	

}//end class
