/*
 * Collects reported exceptions in a shared list, newest first and capped at 200 entries, and shows
 * them as a two-column Swing table of message and time. Other code reports through the static
 * add(), which reaches the lazily created instance. When a redirect is set, each report goes there
 * instead and the list stays unchanged. saveCurrentState() writes the list, with each stack trace,
 * to a text file and then broadcasts Saved to listeners.
 */
package com.SoldeBex.Shared;

import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class ExceptionMonitor extends AbstractTableModel
{
	public enum Message
	{
		ExceptionAdded,
		Saved
	}
	
	protected GenericObjectListener m_listenerController = new GenericObjectListener();
	public GenericObjectListener  getListenerController() { return m_listenerController; }
	
	
	/**
	 * Counts every exception recorded, including ones later trimmed from the list; clear() does
	 * not reset it.
	 */
	protected int m_errorCount;
	public int getErrorCount() { return m_errorCount; }
	
	protected ArrayList<ExceptionMonitorEntry> m_list;
	protected int m_maxListSize;
	/**
	 * When true, each recorded exception also prints its stack trace to standard error.
	 */
	protected boolean Verbose = true;

	protected IExceptionMonitorRedirect m_redirect = null;
	/**
	 * Once set, addError passes every exception to the redirect, null included, and the count,
	 * list and table are left unchanged.
	 */
	public void setIExceptionMonitorRedirect(IExceptionMonitorRedirect redirect)
	{
		m_redirect = redirect;
	}
	
	protected ExceptionMonitor()
	{
		m_errorCount = 0;
		m_list = new ArrayList<ExceptionMonitorEntry>();
		m_maxListSize = 200;
	}

	public void clear()	{
		try
		{
			m_list.clear();
			this.fireTableDataChanged();
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public int size()
	{
		return m_list.size();
	}

	public ExceptionMonitorEntry getEntry(int index)	
	{
		try
		{
			// An out-of-range index returns null instead of throwing.
			if( (index < 0) || (index >= m_list.size()) )
			{
				return null;
			}
			return m_list.get(index);
		} 
		catch(Exception ex)		
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	protected void addError(Exception err)
	{
		try
		{
			if(m_redirect != null)
			{
				m_redirect.addException(err);
				return;
			}

			if(err == null)
			{
				return;
			}
			
			m_errorCount++;
			// Inserting at index 0 keeps the newest exception in table row 0.
			m_list.add(0, new ExceptionMonitorEntry(err));
			if(Verbose)
			{
				err.printStackTrace();
			}

			// Trims from the tail, so when the 201st entry is added the oldest one is dropped.
			while(m_list.size() > m_maxListSize)
			{
				m_list.remove(m_list.size() - 1);
			}
			
			this.fireTableDataChanged();

		} 
		catch(Exception ex)		
		{
			ex.printStackTrace();
		}
	}

	public static void add(Exception error)
	{
		try
		{
			ExceptionMonitor aem = ExceptionMonitor.instance();
			aem.addError(error);
		} 
		catch(Exception ex)		
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reached only through instance(), because the constructor is protected.
	 */
	protected static ExceptionMonitor m_singleton = null;
	public static ExceptionMonitor instance()
	{
		try
		{
			if(m_singleton == null)
			{
				m_singleton = new ExceptionMonitor();
			}
			return m_singleton;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	String _sPathOverride = "";
	public void setPath(String sPath) {
		_sPathOverride = sPath;
	}

	public String saveCurrentState() 
	{
		try
		{
			// With an empty list, shows a dialog and returns the message without writing any file.
			if(m_list.size() < 1)
			{
        		JOptionPane.showMessageDialog(null, "No exceptions", 
        				"No exceptions to be saved", JOptionPane.INFORMATION_MESSAGE); 
				return "No exceptions to be saved";
			}

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR); 
			// Calendar months start at 0, so 1 is added to get the usual month number.
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH); 

			String root = String.format("%d_%d_%d_Version", year, month, day);
			String dir = SharedApplicationData.singleton().homeSubDirectory("ExceptionFiles");
			
			// Tries the names ending Version1.txt, then Version2.txt and so on, and keeps the
			// first name not already in the directory.
			int version = 1;
			String fileName = dir + "/" + root + Integer.toString(version) + ".txt";
			while(Tools_FileSystem.exists_file(fileName))
			{
				version++;
				fileName = dir + "/" + root + Integer.toString(version) + ".txt";
			}
			
			// an explicitly set path replaces the generated file name
			if (_sPathOverride.length() > 1) fileName = _sPathOverride; 
			// An override shorter than two characters is ignored. FileWriter creates or truncates
			// the target, so a fixed override path is overwritten on each save.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));

			String sep = "################################################################################";

			bufferedWriter.write("Flatirons\u2122 " + ChangeLog_Qualavo.singleton().currentVersion());
			bufferedWriter.newLine();
			bufferedWriter.newLine();
			bufferedWriter.write("Most recent exception shown first");
			bufferedWriter.newLine();
			for( ExceptionMonitorEntry entry : m_list)
			{
				bufferedWriter.newLine();
				bufferedWriter.write(sep);
				bufferedWriter.newLine();
				bufferedWriter.write("Exception    " + entry.Error.getMessage());
				bufferedWriter.newLine();
				bufferedWriter.write("Time         " + entry.TimeAdded);
				bufferedWriter.newLine();
				bufferedWriter.write("Stack information:");
				bufferedWriter.newLine();
				StackTraceElement[] array = entry.getStackTraceArray();
				for(int n = 0; n < array.length; n++)
				{
					// Pads each frame into right-aligned columns 30, 80, 8 and 30 characters wide;
					// longer values extend past their column.
					String s = String.format("  %30s%80s%8d%30s", 
							array[n].getFileName(), 
							array[n].getClassName(), 
							array[n].getLineNumber(),
							array[n].getMethodName());

					bufferedWriter.write(s);
					bufferedWriter.newLine();
				}
			}
			
		    bufferedWriter.flush();
		    bufferedWriter.close();
		    // Listeners hear Saved only after the file has been written and closed.
		    m_listenerController.broadcast(this, Message.Saved);
		    
		    return "Saved in file: " + fileName;
		}
		catch (Exception ex)		
		{
			ex.printStackTrace();
		}
		// Reached only after an exception during the save, so an empty result means that nothing
		// was saved.
		return "";
	}

	@Override
	public int getRowCount() 
	{
		return m_list.size();
	}
	
	@Override
	public int getColumnCount() 
	{
		return 2;
	}

	@Override
	public Object getValueAt(int row, int column) 
	{
		try
		{
			// Row or column indexes out of range return an empty string, so the table shows a
			// blank cell.
			if( (row < 0) || (row >= m_list.size()) )
			{
				return "";
			}
			if( (column < 0) || (column >= 2) )
			{
				return "";
			}
			ExceptionMonitorEntry entry = m_list.get(row);
			if(column == 0)
			{
				return entry.Error.getLocalizedMessage();
			}
			if(column == 1)
			{
				return entry.TimeAdded;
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
				return "Error description";
			}
			else if(column == 1)
			{
				return "Time";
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
