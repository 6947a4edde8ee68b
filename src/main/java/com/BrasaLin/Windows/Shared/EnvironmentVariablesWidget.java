/*
 * Lists the process's environment variables in a two-column table, sorted by name. The list is
 * read once from System.getenv when the widget is constructed, so later changes to the environment
 * do not appear.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class EnvironmentVariablesWidget
			extends ScrollTable
{
	protected class PropsModel
			extends AbstractTableModel
	{
		/**
		 * Parallel lists: index i in m_keys and m_vals refers to the same variable.
		 */
		protected ArrayList<String> m_keys = new ArrayList<String>();
		protected ArrayList<String> m_vals = new ArrayList<String>();
	
		public PropsModel()
		{
			try {
	            Map<String, String> env = System.getenv();
	            for (String envName : env.keySet()) {
	                m_keys.add(envName);
	            }
	            // Keys are sorted before values are collected, so both lists share one order.
	            // Natural String order is case-sensitive, so "Z" sorts before "a".
	            Collections.sort(m_keys);
	            for (String envName : m_keys) {
	            	m_vals.add(env.get(envName));
	            }
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	    
	    public int getRowCount() 
	    {
	        return m_keys.size();
	    }
	    
	    public int getColumnCount()
	    {
	    	return 2;
	    }
	    
	    public Object getValueAt(int row,int column)
	    {
	    	try {
	    		// An out-of-range row returns an empty string; an unknown column falls through to
	    		// a single space.
	    		if(row < 0 || row >= m_keys.size()) {
	    			return "";
	    		}
		    	if(column == 0) {
		    		return m_keys.get(row);
		    	}
		    	else if(column == 1) {
		    		return m_vals.get(row);
		    	}
	    	}
	    	catch(Exception error) {
	    		ExceptionMonitor.add(error);
	    	}
	    	return " ";
	    }
	    
	    public String getColumnName(int column) 
	    {
	    	try {
		    	if(column == 0) {
		    		return "Property name";
		    	}
		    	else if(column == 1) {
		    		return "Property value";
		    	}
	    	}
	    	catch(Exception error) {
	    		ExceptionMonitor.add(error);
	    	}
	    	return "Error";
	    }
	 }
	
	public EnvironmentVariablesWidget()
	{
		try {
			m_table.setModel(new PropsModel());
			// Widens the value column to twice the name column, since values such as paths tend to
			// be long.
			setMininimumColumnWidth(0,400);
			setMininimumColumnWidth(1,800);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
