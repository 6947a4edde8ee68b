/*
 * Filters an ensemble by azimuth: the editor exposes two degree sliders, every UI callback writes
 * their values into the worker's parameters, and work() reads the stored angles back, converts
 * them to radians, configures a shared AzimuthSelector and applies it to the input ensemble in
 * place. The filtered ensemble is kept in a field and served as the single dataflow output. The
 * editor must be built before slider values can be stored, since the sliders exist only after
 * editorWidget() has run.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener , ActionListener, IParameterWidgetListener, ItemListener {
    
    // Members
	protected Ensemble ensemble = null;
	
	/**
	 * Filled once by the static initializer; every user-visible text and parameter key in the
	 * class is looked up here by index.
	 */
	private static final String[] STRINGS;
	
	// Unpacks the class's encoded string table from two packed segments
	static {
		String[] table = new String[13];
		int count = unpack(table, 0, "", '\u0017', 116);
		unpack(table, count, "", '\b', 12);
		STRINGS = table;
	}
	
	/**
	 * Walks the packed text as a sequence of chunks, each decoded and appended at the running
	 * count. After each chunk, the char at the next position gives the length of the following
	 * chunk. Returns the new count so a second segment can continue filling the same table.
	 */
	private static int unpack(String[] table, int count, String packed, char firstLength, int key) {
		int packedLength = packed.length();
		char chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			table[count++] = decode(packed.substring(pos, pos + chunkLength).toCharArray(), key);
			pos += chunkLength;
			if (pos >= packedLength) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}
	
	/**
	 * Each char is XORed with the key combined with one of seven masks, chosen by the char's
	 * position modulo 7, so the mask pattern repeats every seven chars.
	 */
	private static String decode(char[] chars, int key) {
		for (int j = 0; j < chars.length; j++) {
			int mask;
			switch (j % 7) {
				case 0: mask = 86; break;
				case 1: mask = 94; break;
				case 2: mask = 39; break;
				case 3: mask = 20; break;
				case 4: mask = 38; break;
				case 5: mask = 13; break;
				default: mask = 108; break;
			}
			chars[j] = (char) (chars[j] ^ (key ^ mask));
		}
		// Interning lets decoded keys be shared with equal string constants elsewhere.
		return new String(chars).intern();
	}
	
    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------
	
    public AzimuthFilterWorker() {
    	try {
    		// Enabled by default, unlike workers that set this flag to false.
    		super.enabledByDefault = true;
    		super.workerName = STRINGS[4];
    		super.workerIcon = STRINGS[9];
    		super.workerDescription = STRINGS[6];
    	} catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    //--------------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------------
    
    public String uniqueID() {
    	return STRINGS[3];
    }
    
    
    
    
    /**
     * Widget changes, item events and action events all funnel into storeParameters(true), so any
     * edit both saves the values and notifies listeners.
     */
    @Override
	public void handleParameterWidgetChanged(Object sender) {
		try {
			this.storeParameters(true);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
		
	}
	

	
	/**
	 * Reads the current slider positions; a missing slider raises an exception that is logged here
	 * rather than propagated.
	 */
	protected void storeParameters (boolean sendNotifyMsg) {
		try {
	        this.parameters.double_put(STRINGS[12],this.elevationSlider.getDoubleValue());
			this.parameters.double_put(STRINGS[1],this.azimuthSlider.getDoubleValue());  
			if (sendNotifyMsg) {
				this.broadcast(this, STRINGS[11]);
			}
		} catch (Exception ex) { ExceptionMonitor.add(ex); }	
	}
	
	
	@Override
	public void handleGenericObjectListener(Object sender, Object msg) {
	}

	
	
	@Override
	public void itemStateChanged(ItemEvent sender) {
		try {
			this.storeParameters(true);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			this.storeParameters(true);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }		
	}
    

	//--------------------------------------------------------------------------------.	
	// Parameter Widget Interface
	//--------------------------------------------------------------------------------.
	
	public void getParametersFromWidget() {
		try {
	        // Without the editor the sliders are still null, so nothing is stored.
	        if (this.layoutWidget == null) {
	        	return;
	        }
	        this.storeParameters(false);  	        
		} catch (Exception ex) { ExceptionMonitor.add(ex); }	
    }
	
	public void reloadEditorWidgetFromParams() {
	}

    public boolean hasEditorWidget() {
    	return true;
    }
    
    protected LinearLayoutWidget layoutWidget = null;
	protected SliderWidget elevationSlider;
	protected SliderWidget azimuthSlider;
	
    public JComponent editorWidget() throws Exception {
    	try {
	        // Built lazily on first request and reused afterwards, so later calls return the same
	        // component and do not reset the sliders.
	        if (this.layoutWidget == null) { 
	        	
	            this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);
	            
	    		double elevationAngle = parameters.double_get(STRINGS[7],0.0);
	    		double azimuthAngle = parameters.double_get(STRINGS[8],45.0);
	            
	    		elevationSlider  = new SliderWidget(this,null,STRINGS[10],0,elevationAngle,0.0,360.0);
	    		elevationSlider.setRangeLocked(false);
	    		// The azimuth range is locked to 0–180, while the elevation slider allows its
	    		// 0–360 range to change.
	    		azimuthSlider  = new SliderWidget(this,null,STRINGS[0],0,azimuthAngle,0.0,180.0);     // 180 degrees 
	    		azimuthSlider.setRangeLocked(true);
	            this.layoutWidget.addComponent(elevationSlider,0);
	            this.layoutWidget.addComponent(azimuthSlider,0);
	       
	            this.layoutWidget.addStretch(10);	
	            Tools_FontChanger.changeSizeOfFont(this.layoutWidget,-2,null, true);        
	        }
	        return this.layoutWidget;
    	} catch (Exception ex) { 
    		ExceptionMonitor.add(ex);
    		throw ex; 
    	}	
    }

	

	
	//--------------------------------------------------------------------------------
    // Work
    //--------------------------------------------------------------------------------
	
	
	protected AzimuthSelector azimuthSelector = new AzimuthSelector();
	  
	/**
	 * Failures inside the filtering step are recorded in workSucceeded and workMessage instead of
	 * being thrown.
	 */
	protected void work(Ensemble input) throws Exception {
		String[] flowFlags = SelectorFlags.flowFlags();
		try {
			// Assigned before any filtering, so the output counts as valid even if a later step
			// fails.
			this.ensemble = input;

			double elevationAngle = parameters.double_get(STRINGS[7],0.0);				
			// Example: a stored value of 45 degrees gives PI*45/180, about 0.785 radians; 180
			// gives PI.
			double elevationAngle_Radians = Math.PI * elevationAngle / 180;	
			
			
			double azimuthAngle = parameters.double_get(STRINGS[8],45.0);					
			double azimuthAngle_Radians = Math.PI * azimuthAngle / 180;			
			
			this.azimuthSelector.setLimits(elevationAngle_Radians, azimuthAngle_Radians, true);
			// Filtering changes the input ensemble itself; no copy is made here.
			ensemble.filterAzimuth ( this.azimuthSelector);
			
		} catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			this.workSucceeded = false;
			this.workMessage = ex.getMessage();
		}
		if (flowFlags != null) {
			RefractionProject.setFlowFlags(new String[3]);
		}
	}

	//--------------------------------------------------------------------------------
    // Dataflow diagram
    //--------------------------------------------------------------------------------
	
    public int outputCount() {
    	return 1;
    }
    
    public boolean outputValid(int index) throws Exception {
    	try {    	
	    	switch (index) { 
	    		// Only index 0 exists, and it becomes valid once work() has assigned an ensemble.
	    		case 0: return ensemble != null;
	    		default: return false; 
	    	}
    	} catch (Exception ex) { throw (ex);  }    	
	}

    public String outputName(int index) throws Exception {
    	try {    	
	    	switch (index) { 
	    		case 0: return STRINGS[5];
	    		default: break; 
	    	}     		
    	} catch (Exception ex) { throw (ex);  }
    	// Returned for any index other than 0.
    	return STRINGS[2];
    }    
	
    public Ensemble output(int index) throws Exception {
    	try {    	
	    	switch (index) { 
	    		case 0: return ensemble;
	    		default: return null;
			} 
    	} catch (Exception ex) { 
    		throw (ex);  
    	}   	
    }   
	
	
	
}
