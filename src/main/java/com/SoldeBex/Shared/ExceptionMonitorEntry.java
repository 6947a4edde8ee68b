/*
 * Captures one exception together with the time it was recorded and its stack frames, and serves
 * the frames as a four-column table of class, file, line number and method, so a single entry can
 * be shown one frame per row.
 */
package com.SoldeBex.Shared;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class ExceptionMonitorEntry extends AbstractTableModel
{
	public Exception Error;
	public String TimeAdded;
	protected StackTraceElement[] m_stackTraceElements;

	public ExceptionMonitorEntry(Exception err)
	{
		try
		{
			Error = err;
			Date date = new Date();
			// This is the local time when the entry was created, not when the exception was
			// thrown.
			TimeAdded = date.toString();
			// If err is null this call throws and the exception is caught, leaving the frames
			// null; the table methods then report zero rows and zero columns.
			m_stackTraceElements = err.getStackTrace();
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public StackTraceElement[] getStackTraceArray()
	{
		return m_stackTraceElements;
	}
	

	@Override
	public int getRowCount() 
	{
		if( m_stackTraceElements == null)
		{
			return 0;
		}
		return m_stackTraceElements.length;
	}
	
	@Override
	public int getColumnCount() 
	{
		if( m_stackTraceElements == null)
		{
			return 0;
		}
		return 4;
	}

	@Override
	public Object getValueAt(int row, int column) 
	{
		try
		{
			if( m_stackTraceElements == null)
			{
				return "";
			}

			if( (row < 0) || (row >= this.getRowCount()) )
			{
				return "";
			}
			if( (column < 0) || (column >= this.getColumnCount()) )
			{
				return "";
			}

			if(column == 0)
			{
				return m_stackTraceElements[row].getClassName();
			}
			if(column == 1)
			{
				return m_stackTraceElements[row].getFileName();
			}
			if(column == 2)
			{
				// Frames without line information give a negative number, which is shown as it is.
				return Integer.toString(m_stackTraceElements[row].getLineNumber());
			}
			if(column == 3)
			{
				return m_stackTraceElements[row].getMethodName();
			}
		} 
		catch (Exception error)
		{
			error.printStackTrace();
		}				
		return "";
	}

	@Override
	public String getColumnName(int column) 
	{
		try
		{
			if(column == 0)
			{
				return "Class name";
			}
			else if(column == 1)
			{
				return "File name";
			}
			else if(column == 2)
			{
				return "Line number";
			}
			else if(column == 3)
			{
				return "Method name";
			}
			else
			{
				return "bad column";
			}
		} 
		catch (Exception error)
		{			
			error.printStackTrace();
		}				
		return "getColumnName exception";
	}

	
	
	
}
