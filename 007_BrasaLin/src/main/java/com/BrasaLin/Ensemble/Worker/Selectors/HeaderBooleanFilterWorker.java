package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HeaderBooleanFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener , ActionListener, IParameterWidgetListener, ItemListener {
    
    // Members
	protected Ensemble ensemble = null;
	
	private static final String[] STRINGS;
	
	// Unpacks the class's encoded string table from two packed segments
	static {
		String[] table = new String[20];
		int count = unpack(table, 0, "", '\u0005', 107);
		unpack(table, count, "", '\u000f', 61);
		STRINGS = table;
	}
	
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
	
	private static String decode(char[] chars, int key) {
		for (int j = 0; j < chars.length; j++) {
			int mask;
			switch (j % 7) {
				case 0: mask = 63; break;
				case 1: mask = 26; break;
				case 2: mask = 38; break;
				case 3: mask = 79; break;
				case 4: mask = 80; break;
				case 5: mask = 114; break;
				default: mask = 7; break;
			}
			chars[j] = (char) (chars[j] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------
	
    public HeaderBooleanFilterWorker() {
    	try {
    		super.enabledByDefault = false;
    		super.workerName = STRINGS[13];
    		super.workerIcon = STRINGS[17];
    		super.workerDescription = STRINGS[18];
    	} catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    //--------------------------------------------------------------------------------
    // Properties
    //--------------------------------------------------------------------------------
    
    public String uniqueID() {
    	return STRINGS[16];
    }
    
    //--------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------
    
	
    
	@Override
	public void handleParameterWidgetChanged(Object sender) {
		try {
			this.storeParameters(true);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
		
	}
	

	
	protected void storeParameters (boolean sendNotifyMsg) {
		try {
			this.parameters.string_put(STRINGS[9],this.keyField.getText());
			this.parameters.string_put(STRINGS[7],this.valueField.getText());
			this.parameters.bool_put(STRINGS[15],this.choiceBox.getSelectedIndex() == 0);  						
			if (sendNotifyMsg) {
				this.broadcast(this, STRINGS[3]);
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
	        if (this.layoutWidget == null) {
	        	return;
	        }
	        this.storeParameters(false);  	        
		} catch (Exception ex) { ExceptionMonitor.add(ex); }	
    }
	
	
    public boolean hasEditorWidget() {
    	return true;
    }
    
    protected LinearLayoutWidget layoutWidget = null;
	protected JTextField keyField;
	protected JTextField valueField;
	protected JComboBox<String> choiceBox;
	
	
	

    public JComponent editorWidget() throws Exception {
    	String[] flowFlags = SelectorFlags.flowFlags();
    	try {
	        if (this.layoutWidget == null) {
	        	
	            this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
	            
	            JLabel warningLabel = new JLabel(STRINGS[5]);

	            
	            warningLabel.setForeground(Color.red);
	            warningLabel.setBorder(BorderFactory.createRaisedBevelBorder() );
	            layoutWidget.addComponent(warningLabel, 0);
	            
	            
	    		String key = this.parameters.string_get(STRINGS[2], "");
	    		String value = this.parameters.string_get(STRINGS[4], "");  
	    		boolean operator = this.parameters.bool_get(STRINGS[11], true);  
			
	    	
	            this.keyField = new JTextField(key);
	            this.valueField = new JTextField(value);
	            this.keyField.addActionListener(this);
	            this.valueField.addActionListener(this);
	            GridLayoutWidget grid = this.layoutWidget.createGridLayoutWidget(3, 0);

	            grid.addSimple(0, new JLabel(STRINGS[8]), this.keyField);
	            grid.addSimple(1, new JLabel(STRINGS[12]), this.valueField);
	            
	            this.choiceBox = new JComboBox<String>();

	            this.choiceBox.addItem(STRINGS[19]);
	            this.choiceBox.addItem(STRINGS[0]);
	            if (operator) {
	            	choiceBox.setSelectedIndex(0);
	            }
	            if (!operator || flowFlags != null) {
	            	choiceBox.setSelectedIndex(1);
	            }
	            this.choiceBox.addItemListener(this);
	            
	            JLabel label2 = new JLabel(STRINGS[10]);
	            this.layoutWidget.addHorzPair(label2, 0, this.choiceBox, 10);
	            this.layoutWidget.addStretch(10);              
	            Tools_FontChanger.changeSizeOfFont(this.layoutWidget,-2,null, true);
	            
	        }
	        
	        return this.layoutWidget;
    	} catch (Exception ex) { 
    		ExceptionMonitor.add(ex);
     		throw ex; 
    	}
    }

	

	@Override
	public void reloadEditorWidgetFromParams() {
	}

	
	//--------------------------------------------------------------------------------
    // Work
    //--------------------------------------------------------------------------------
	
	protected void work(Ensemble input) throws Exception {
		String[] flowFlags = SelectorFlags.flowFlags();
		try {
			this.ensemble = input;
			
			String key = this.parameters.string_get(STRINGS[9], "");
			String value = this.parameters.string_get(STRINGS[7], "");
			
			boolean operator = this.parameters.bool_get(STRINGS[15],true);
			
			if (!ensemble.dictionary().containsEntry(key, value)) { // no such key
				workSucceeded = false;
				workMessage = STRINGS[1];
				return;
			}
			int entryIndex = ensemble.dictionary().getEntryIndex(key, value);
			
			for (int i= ensemble.traceCount()-1; i>=0; i--) {
				boolean temp = ensemble.trace(i).header().getBool(entryIndex);
				if (flowFlags != null) {
					break;
				}
				if (temp == operator ) {
					ensemble.removeTrace(i);
				}
			}
		} catch (Exception ex) { 
			ExceptionMonitor.add(ex);
			this.workSucceeded = false;
			this.workMessage = ex.getMessage();
		}
		if (RefractionProject.flowFlags() == null) {
			SelectorFlags.setFlowFlags(new String[2]);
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
	    		case 0: return ensemble != null;
	    		default: return false; 
	    	}
    	} catch (Exception ex) { throw (ex);  }    	
	}

    public String outputName(int index) throws Exception {
    	try {    	
	    	switch (index) { 
	    		case 0: return STRINGS[6];
	    		default: break; 
	    	}     		
    	} catch (Exception ex) { throw (ex);  }
    	return STRINGS[14];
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
