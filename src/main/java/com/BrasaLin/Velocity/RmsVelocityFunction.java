package com.BrasaLin.Velocity;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * This keeps in core a set of time/velocity RMS function values. 
 *
 */
public class RmsVelocityFunction extends AbstractTableModel
{
	/** Represents one time/velocity function value. */
	public class Entry
	{
		/**
		 * Times are in msec; the Dix and angle code scale them by 0.001 to seconds.
		 */
		public double		Time;				// time value in msec.
		public double		Velocity_RMS;		// RMS velocity
		public double       Velocity_Interval;  // Dix interval velocity
		public boolean      IntervalValid = false;  // When true, above function is good
	}
	
	/** Time/velocity function values. */
	protected ArrayList<Entry>	m_list = new ArrayList<Entry>(); 
	
    /** After calling dix(), was that operation successful? */
    public boolean               DixOkay = false;
    
    /** Why did the Dix conversion fail? */
    public String                FailReason = "";
   
    // Scratch computation results of computeArrays().
    public float			    SampleInterval;		// new smart sample interval
    /**
     * These arrays are reused across calls and reallocated only when count changes.
     */
    public float[]              Time;               // output times
    public float[]              RMS;        		// RMS velocities at each Time above
    public float[]              Interval;       	// interval Dix velocities 
    
    // Scratch computation results of computeSinAngle().
    public float[]              SinAngle;           // sine of the incidence angle at each Time
    
    /**
     * Using this velocity model, compute the RMS and Dix velocities at
     * the indicated times.
     * 
     * @param t0
     * @param digi
     * @param count
     */
    public void computeArrays(float t0, float digi, int count)
    {	
    	// dix() runs first so getInterval reads interval velocities that match the current list.
    	try {
        	// Compute the interval velocities.
        	dix();
    		
    		// Dix computation is complete.  Now store the results in some
    		// member arrays, using a smart sample rate for resampling. 
        	SampleInterval = Math.max(digi,0.5f);

        	// If all required arrays are the currently correct size, then do not
        	// allocate them again.
        	boolean reset = true;
        	// SinAngle is sized here too, which is why computeSinAngle needs computeArrays first.
        	if(Time != null) { reset = (Time.length != count); }
        	if(reset) {
        		Time = new float[count];
        		RMS = new float[count];
        		Interval = new float[count];
        		SinAngle = new float[count];
        	}

	        // For each (time/RMS interval) values compute the primary members.
    		for(int n=0; n<count; n++) {
    			// Samples use SampleInterval, not digi, so a digi of 0.25 is spread at 0.5 msec
    			// steps.
    			Time[n] = t0 + SampleInterval * n;     			
    			RMS[n] = (float) getRMS(Time[n]);
    			Interval[n] = (float) getInterval(Time[n]);
    		}
    	}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
    /**
     * Requires previous call to computeArrays().
     * 
     * Given the Dix & RMS arrays, compute the sinAngle to use for 
     * AVO studies.
     * 
     * @param offset, single (nozzle) to array offset.
     */
    public void computeSinAngle(double offset)
    {	
    	try {
    		// Repeat all times in all 3 arrays.
	        for(int n=0; n<Time.length; n++) {
	        	SinAngle[n] = 0;
	        	double tms = 0.001 * Time[n];  // T in seconds.  
                double vrms2 = RMS[n] * RMS[n];
	        	double inside = (tms * tms) + (offset*offset / vrms2);
	        	// At zero time and zero offset the guard skips the division and leaves SinAngle at
	        	// 0.
	        	if(inside > 1.0e-10) {
                    SinAngle[n] = (float)
                            (offset * Interval[n] / (vrms2 * Math.sqrt(inside)));
	        	}
    		}
    	}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }

    /**
     * Interval velocity is a step function: a time in (c.Time, d.Time] gets d's value, and times
     * beyond the ends clamp. An empty list returns -9999.
     */
    public double getInterval(double time)
    {
    	try {
    		// If there are no functions, return this value.
    		int num = m_list.size();
    		if(num < 1) return -9999; 

    		// If the time is below the minimum, return the min velocity.
    		Entry a = m_list.get(0);
    		if(a.Time >= time) return a.Velocity_Interval; 
    		
    		// If the time is above the max, return the max velocity.
    		Entry b = m_list.get(num-1);
    		if(b.Time <= time) return b.Velocity_Interval; 

    		// If time is between the min & max, then return the interval
    		// velocity of the function directly below.
			for(int n=1; n<num; n++) {
				Entry c = m_list.get(n-1);
				Entry d = m_list.get(n);

				if(time >= c.Time && time <= d.Time) {
					return d.Velocity_Interval;
				}
			}
    	
			// This point can never be reached, because time must be either
			// between the min & max, or below the min, or above the max.
			// I return THIS, just to make the compiler happy.
			return b.Velocity_Interval; 
		}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}

		return -9999; 
    }
    
    /**
     * RMS velocity is linear between entries and clamped at both ends. With (1000,2000) and
     * (2000,3000), time 1500 gives 2500. An empty list returns -9999.
     */
    public double getRMS(double time)
    {
    	try {
    		// If there are no functions, return this value.
    		int num = m_list.size();
    		if(num < 1) return -9999; 

    		// If the time is below the minimum, return the min velocity.
    		Entry a = m_list.get(0);
    		if(a.Time >= time) return a.Velocity_RMS; 
    		
    		// If the time is above the max, return the max velocity.
    		Entry b = m_list.get(num-1);
    		if(b.Time <= time) return b.Velocity_RMS; 

    		// If time is between the min & max, then linearly interpolate
    		// between the two functions directly above & below.
			for(int n=1; n<num; n++) {
				Entry c = m_list.get(n-1);
				Entry d = m_list.get(n);

				if(time >= c.Time && time <= d.Time) {
					// goofy is the slope and scream the intercept. read() keeps times strictly
					// increasing, so d.Time - c.Time is never zero for lists it builds.
					double goofy = (d.Velocity_RMS - c.Velocity_RMS) / (d.Time - c.Time);
					double scream = c.Velocity_RMS - (goofy * c.Time);
					return (goofy*time + scream); 
				}
			}
    	
			// This point can never be reached, because time must be either
			// between the min & max, or below the min, or above the max.
			// I return THIS, just to make the compiler happy.
			return b.Velocity_RMS; 
		}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}

		return -9999; 
    }
    
    
    /**
     * Convert the current list of velocity functions from RMS to Dix.  
     * Sets DixOkay, and FailReason when the conversion fails.
     */
    public void dix()
    {
    	try {
    		
    		// Assume the Dix conversion is going to fail until
    		// we compute something correct.
    		for(Entry e : m_list) {
    			// -9999 marks an interval as not computed, and getValueAt shows it as "Not valid".
    			// On failure, entries before the failing pair keep their computed values.
    			e.Velocity_Interval = -9999;
    		}
    		DixOkay = false;
    		
    		int num = m_list.size();
    		if(num < 1) {
    			FailReason = "No time/velocity pairs";
    			return; 
    		}

    		// The first interval velocity equals the first RMS velocity.
    		Entry a = m_list.get(0);
			// The first layer runs from time zero, so its interval velocity is its RMS velocity.
			a.Velocity_Interval = a.Velocity_RMS;

    		// Each following interval velocity is computed from its pair of
    		// neighboring RMS values.
			for(int n=1; n<m_list.size(); n++) {
				Entry elya = m_list.get(n-1);
				Entry elyb = m_list.get(n);
				
				// Time must always increase.  Test happens before dividing by zero.
				if(elyb.Time <= elya.Time){
                    FailReason = "Times do not increase";
                    return;
				}

				double t1 = .001 * elya.Time;
				double t2 = .001 * elyb.Time;
				double v1 = elya.Velocity_RMS;
				double v2 = elyb.Velocity_RMS;
				
				// Dix equation numerator.
				double top = (v2*v2*t2) - (v1*v1*t1);
				if(top <= 0) {
                    FailReason = "Dix numerator is negative...";
					return;
				}

				elyb.Velocity_Interval = Math.sqrt(top / (t2 - t1));
			}

			DixOkay = true;
    	}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    		// getMessage() can return null for some exceptions.
    		FailReason = error.getMessage();
    	}
    }
    
    /**
     * Save the time/function to an ASCII file.
     * Save time / velocity only, one entry per line.
     * 
     * @param filename in which to save
     */
    public void save(String filename)
    {
    	try {
    		// Only time and RMS velocity are written; interval velocities are recomputed by dix()
    		// after read().
    		BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
    		
    		for(Entry e : m_list) {
    			writer.write(Double.toString(e.Time));
    			writer.write("  ");
    			writer.write(Double.toString(e.Velocity_RMS));
    			writer.newLine();
    		}
    		writer.close();
    	}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
    /**
     * Read a time/velocity function from the indicated ASCII file, replacing
     * the current list of time/velocity function values.
     * 
     * @param filename from which to read functions.
     */
    public void read(String filename)
    {
    	try {
    		// Velocity changes are all forgotten up to this point, whether or not
    		// the read operation was a success.
    		DixOkay = false;
    		// The list is cleared before the file check, so a missing file leaves an empty list
    		// with DixOkay false.
    		m_list.clear();
    		
    		// If this file isn't there, then there is nothing more to do. 
    		if(!Tools_FileSystem.exists_file(filename)) {
                FailReason = "File not present";
    			return;
    		}
    		
    		// Open the file.
    		BufferedReader br = new BufferedReader(new FileReader(filename));
    		String line = br.readLine();
    		
    		// Time must always be increasing; other records are skipped.
    		double priorT = -99999;
    		
    		// Read the entire file.
    		while (line != null) {
    			
    			// BCI records hold "MSEC=" and "VEL=" fields.
    			if(line.contains("MSEC=")) {

    				// "MSEC=" must come before "VEL=" on the line. If "VEL=" is absent, substring
    				// throws and ends the whole read, keeping the entries read so far, and dix()
    				// is not run.
    				int a = line.indexOf("MSEC=");
    				int b = line.indexOf("VEL=");
    				String time = line.substring(a+5, b);
    				String velo = line.substring(b+4);
    				double t = Double.parseDouble(time);
    				double v = Double.parseDouble(velo);	
    				
    				// A record whose time does not exceed the last kept time is dropped. This
    				// keeps the list strictly increasing, which getRMS, getInterval and dix rely
    				// on.
    				if(t > priorT) {
    					priorT = t;
					    Entry e = new Entry();
				        e.Time = t;
				        e.Velocity_RMS = v;
        				m_list.add(e);
    				}
    			}
    			
    			// Not BCI, so read time / velocity right from the first two tokens.
    			else {
	    			ArrayList<String> tokens = Tools_Strings.tokenizer_space(line,false);
	    			// Lines with fewer than two tokens, such as blank lines, are skipped. A
	    			// non-numeric token throws and ends the read.
	    			if(tokens.size() >= 2) {
	    				double t = Double.parseDouble(tokens.get(0));
	    				double v = Double.parseDouble(tokens.get(1));
	
	    				if(t > priorT) {
	    					priorT = t;
						    Entry e = new Entry();
					        e.Time = t;
					        e.Velocity_RMS = v;
	        				m_list.add(e);
	    				}
	    			}
    			}

				// Ready for another line.
    			line = br.readLine();
    		}
    		br.close();
    		// Recompute interval velocities so they match the list just read.
    		dix();
    	}
    	catch (Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
	/** Column names and editing are required capabilities of any column model. */
	public boolean columnLocked(String name) { return false; };
	
	/** Editing is not supported. */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) { };
	
	/** This entire table is read only. */
	public boolean isCellEditable(int rowIndex, int columnIndex){ return false; };
	
	/**
	 * This generates text for the velocity table column header.
	 * @param column, 0, 1 or 2.
	 * @return A string describing the specified column.
	 */
	public String getColumnName(int column)
	{
		try {
			if(column == 0) return "Time";
			if(column == 1) return "RMS velocity";
			if(column == 2) return "Interval velocity";

			// Columns outside 0..2 get the header "Error".
			return "Error";
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		
		return "Error";
	}
	
	/** 
	 * Report the number of rows in the current velocity list.
	 * @return int, 0 or more rows.
	 */
	public int getRowCount() { return m_list.size(); }
	
	/** 
	 * Report the number of columns in the velocity table.
	 * @return 3.
	 */
	public int getColumnCount() {return 3; }
	
	/**
	 * Get the value at the specified table coordinate.
	 * @param rowIndex, 0 or more.
	 * @param columnIndex, 0, 1 or 2.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try {
			Entry s = m_list.get(rowIndex);
			
			if(columnIndex == 0) return Double.toString( s.Time );
			// Adding 0.5 before the cast rounds positive velocities to the nearest integer, e.g.
			// 2499.6 becomes "2500".
			if(columnIndex == 1) return Integer.toString((int)(.5+s.Velocity_RMS));
			if(columnIndex == 2) {
			    // The 1.0 threshold catches the -9999 marker left by a failed dix().
			    if(s.Velocity_Interval > 1.0)
				    return Integer.toString((int)(.5+s.Velocity_Interval));
			    else
			        return "Not valid";
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		
		return "Error";
	}

}
