package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DifferenceStatsWriter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener,  
                                                                            GenericObjectListener.Listener {

	static final String pathKey;
	static final String firstHeaderKey; 
	static final String secondHeaderKey; 
	private static final String[] STRINGS;

	// decodes the encoded string table
	static {
		String[] strings = new String[30];
		int count = decodeStrings(strings, 0, "", '\u0007', 83);
		decodeStrings(strings, count, "", '\u0018', 53);
		STRINGS = strings;
		firstHeaderKey = STRINGS[4];
		pathKey = STRINGS[11];
		secondHeaderKey = STRINGS[3];
	}

	private static int decodeStrings(String[] target, int count, String data, int length, int key) {
		int[] masks = { 79, 4, 33, 101, 39, 47, 93 };
		int position = 0;
		while (true) {
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= data.length()) return count;
			length = data.charAt(position);
			position++;
		}
	}
	
	GridLayoutWidget layout;
	Ensemble ensemble;
	
	JLabel pathLabel;
	JTextField pathField;
	JButton browseButton, extraButton;
	
	JLabel firstHeaderLabel;
	JLabel secondHeaderLabel;
	JTextField firstHeaderField;
	JTextField secondHeaderField;
	
	public DifferenceStatsWriter() {
		super();
		layout =     null;
		this.hasValue = false;
		this.changed = false;
		this.key = STRINGS[15];
		this.group = STRINGS[28];
		this.description = STRINGS[22];
		this.enabled = true;

		String editor_key = PickerWorker3.getEditorKey();
		if (editor_key != null) {
			int extra_widget_count = RefractionSession.getCounter();
			extra_widget_count += 1;
			RefractionSession.setCounter(extra_widget_count);
		}
	}
	
	@Override
	public String uniqueID() {
		return STRINGS[1];
	}


	@Override
	public void getParametersFromWidget() {
		if (this.layout == null) return;
		storeParameters(false);
	}


	@Override
	public boolean hasEditorWidget() {
		return true;
	}


	@Override
	public JComponent editorWidget() throws Exception {
		if (this.layout == null) {
			this.layout = new GridLayoutWidget(3);

			pathLabel =    this.layout.createLabel(STRINGS[10], 0, 0);
			pathField =    this.layout.createTextField("", 0, 1, 1, 1, 1, 1); 
			browseButton = this.layout.createButton(STRINGS[19], this, 0, 2);

			firstHeaderLabel  = layout.createLabel(STRINGS[17],                  1, 0); 
			firstHeaderField  = layout.createTextField(STRINGS[7], 1, 1, 1, 1, 1, 1); 

			secondHeaderLabel = layout.createLabel(STRINGS[16],                  2, 0); 
			secondHeaderField = layout.createTextField(STRINGS[9], 2, 1, 1, 1, 1, 1); 
			
			extraButton = this.layout.createButton(STRINGS[21], this, 3, 0);

			String user_home = System.getProperty(STRINGS[13]); 
			String path = user_home + STRINGS[14]; 
			pathField.setText(path);

			// put the default values
			storeParameters(false);
		}
		return this.layout; 
	}


	protected void storeParameters(boolean allow_broadcast) {
		try {
			this.parameters.string_put(STRINGS[11], this.pathField.getText()); 
			this.parameters.string_put(STRINGS[4], this.firstHeaderField.getText()); 
			this.parameters.string_put(STRINGS[3], this.secondHeaderField.getText()); 

			if (allow_broadcast) broadcast(this, STRINGS[23]); 
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}


	
	protected void work(Ensemble input_ensemble) throws Exception {
		String editor_key = PickerWorker3.getEditorKey();
		try {
			// find some columns
			int difference_flag_column_index = input_ensemble.dictionary().getEntryIndex(STRINGS[2], STRINGS[27]);
			int exclude_flag_column_index  =  input_ensemble.dictionary().getEntryIndex(STRINGS[25], STRINGS[20]);
			int mute_flag_column_index  = input_ensemble.dictionary().getEntryIndex(STRINGS[6], STRINGS[20]);
			String measurement_1_name = this.parameters.string_get(STRINGS[12]);
			String measurement_2_name = this.parameters.string_get(STRINGS[5]);
			String output_path = this.parameters.string_get(STRINGS[8]);
			int measurement_1_column_index = input_ensemble.dictionary().getEntryIndex(STRINGS[26], measurement_1_name);
			int measurement_2_column_index = input_ensemble.dictionary().getEntryIndex(STRINGS[26], measurement_2_name);
			boolean exclude;
			boolean mute;
			double total = 0;
			double count = 0;
			float minimum = Float.MAX_VALUE;
			float maximum = Float.MIN_VALUE;
			boolean has_values = false;
			boolean interrupted = false;
			
			int trace_count = input_ensemble.traceCount();

			for (int trace_index = 0; trace_index < trace_count; trace_index += 1) {
				EnsembleTrace trace = input_ensemble.trace(trace_index);
				Column_Abstract column = trace.header();
			    boolean flagged = column.getBool(difference_flag_column_index);
			    exclude = column.getBool(exclude_flag_column_index);
			    mute = column.getBool(mute_flag_column_index);
			    if (editor_key != null) {
			    	has_values = flagged;
			    	interrupted = true;
			    	break;
			    }
				
				// only traces with none of the three flags set are measured
				if (!flagged && !exclude && !mute) {
					float measurement_1 = column.getFloat(measurement_1_column_index);
					float measurement_2 = column.getFloat(measurement_2_column_index);
					float difference = measurement_1 - measurement_2;
					float absolute_difference = Math.abs(difference);
					
					if (absolute_difference < minimum) minimum = absolute_difference;
					if (absolute_difference > maximum) maximum = absolute_difference;
					total += absolute_difference;
					count += 1;
				}
			}
			if (!interrupted) has_values = count > 0;
			
			if (has_values) {
				double mean =         (total / count);
				FileWriter file_writer = new FileWriter(output_path, false);
				PrintWriter print_writer = new PrintWriter(file_writer);
				print_writer.printf(STRINGS[29], minimum, maximum, mean); 
				print_writer.close();	
				file_writer.close();
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			this.succeeded = false;
			this.errorMessage = e.getMessage();								
		} 

		if (RefractionSession.getState() == 0) PickerWorker3.setEditorKey("");
	}	

	public int outputCount() {
		return 1;
	}


	public boolean outputValid(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return this.ensemble != null; 
			default: break;
		}
		return false;
	}


	public String outputName(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return STRINGS[0]; 
			default: break;
		}		
		return STRINGS[24]; 
	}


	@Override
	public Ensemble output(int outputIndex) throws Exception {
		switch (outputIndex) {
			case 0: return ensemble;
			default: break;
		}		
		return null;
		
	}


	public void handleParameterWidgetChanged(Object source) {
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.browseButton) {
				String path = Tools_Chooser.getSaveFileName(STRINGS[18]); 		
				this.pathField.setText(path);
				storeParameters(true);
			}
			
			if (e.getSource() == this.extraButton) {
				
			}	
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}


	@Override
	public void itemStateChanged(ItemEvent e) {
		
	}


	public void handleGenericObjectListener(Object key, Object value) {
		
	}

	public void reloadEditorWidgetFromParams() {
		
	}
}
