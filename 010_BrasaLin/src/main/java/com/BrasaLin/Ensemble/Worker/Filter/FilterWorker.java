/*
 * Filters every trace of an incoming Ensemble in place with a ButterworthFilter and offers that
 * same ensemble as its single output. Each work call reads cutoff frequency, order and length from
 * C and copies them into the one FilterSettings object the constructor gives the filter. An
 * editor, built on first request, has two sliders and a size text field, and writes their values
 * into C through pushParameters. That call stays silent when the values are only being collected
 * and broadcasts after a slider moves or Enter is pressed in the size field. SS is filled once by
 * decodeStrings when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.ButterworthFilter;
import com.BrasaLin.Math.Filter.FilterSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
	
	protected ButterworthFilter filter = new ButterworthFilter();
	protected FilterSettings filterSettings = new FilterSettings();
	/**
	 * Set by work to the ensemble it was given; it stays null until work first runs, so until then
	 * outputValid returns false.
	 */
	protected Ensemble ensemble = null;
	/**
	 * Scratch array shared by all traces and all work calls; it is replaced only when a trace has
	 * a different length.
	 */
	protected float[] buffer = null;
	
	public FilterWorker() {
		try {
			l_2 = SS[14];
			m = SS[9];
			n_2 = SS[13];
			// work later changes frequency and order on this same filterSettings object and never
			// calls setSettings again.
			filter.setSettings(filterSettings);
			s = true;
		
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/*===========================================================================================
	 * EnsembleWorker_Base implemented properties
	 *==========================================================================================*/
	
	@Override
	public String uniqueID() {
		return SS[3];
	}
	
	/*===========================================================================================
	 * IParameterWidgetListener implementation
	 *==========================================================================================*/
	
	@Override
	public void handleParameterWidgetChanged(Object object) {
		try {
			pushParameters(true);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/*===========================================================================================
	 * ActionListener implementation
	 *==========================================================================================*/
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// Swing fires this when Enter is pressed in the text field; sizeField is the only
			// source registered with this listener.
			if(ae.getSource() == sizeField) {
				pushParameters(true);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void pushParameters(boolean callListeners) {
		int size;
		
		try {
			// Reads the integer typed into sizeField, passing 41, 11 and 121; 41 is also the
			// default used when size is read from C.
			size = Tools_Widget.extractInteger(sizeField, 41, 11, 121);
			C.int_put(SS[1], size);
			C.double_put(SS[10], frequencySlider.getDoubleValue());
			C.double_put(SS[15], orderSlider.getDoubleValue());
			// getParametersFromWidget passes false so that collecting values notifies no one;
			// widget events pass true.
			if(callListeners) {
				broadcast(this, SS[12]);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/*===========================================================================================
	 * EnsembleWorker_Base implementation
	 *==========================================================================================*/
	
	@Override
	public void getParametersFromWidget() {
		try {
			// Until editorWidget has run, the sliders and sizeField are null and pushParameters
			// would fail.
			if(layoutWidget == null) {
				return;	// didn't load yet
			}
			pushParameters(false);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// The editor is built once, and later calls return the same component with the sliders
			// in their current state.
			if(layoutWidget == null) {
				double d;
				int size;
				GridLayoutWidget grid;
			
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				d = C.double_get(SS[0], 60.0);
				frequencySlider = new SliderWidget(this, null, SS[4], 0, d, 1.0, 120.0);
				frequencySlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(frequencySlider, -1, null, true);
				layoutWidget.addComponent(frequencySlider, 0);
				d = C.double_get(SS[8], 2.0);
				orderSlider = new SliderWidget(this, null, SS[5], 0, d, 1.0, 20.0);	
				orderSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(orderSlider, -1, null, true);
				layoutWidget.addComponent(orderSlider, 0);
				grid = layoutWidget.createGridLayoutWidget(3, 0);
				size = C.int_get(SS[7], 41);
				sizeField = new JTextField(Integer.toString(size));
				sizeField.addActionListener(this);
				grid.addSimple(0, new JLabel(SS[11]), sizeField);
				layoutWidget.addStretch(10);
			}
			return layoutWidget;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	protected void work(Ensemble input) throws Exception {
		// Read only once, before the loop, so setting the flag while traces are being filtered
		// does not stop this call.
		boolean stopped = ExecutionFlags.isSet();
		
		try {
			// Stored first, so output returns the input ensemble itself, with its traces changed
			// in place, even if filtering stops partway.
			ensemble = input;
		
			int size = C.int_get(SS[7], 41);
			double frequency = C.double_get(SS[0], 60.0);
			double order = C.double_get(SS[8], 2.0);
		
			filterSettings.setFrequency((float)frequency);
			filterSettings.setOrder((float)order);
			filter.setLength(size);
		
			for(int index=0; index<input.traceCount(); index++) {
				EnsembleTrace trace;
				FloatArrayWrapper data;
			
				trace = input.trace(index);
				if(stopped) {
					break;
				}
				if(!trace.hasData()) {
					continue;
				}
				data = trace.data();
				// The buffer is allocated on first use and again whenever this trace's length
				// differs from the last one's, so filter.apply always gets an exact-length array.
				if(buffer == null) {
					buffer = new float[data.length()];
				}
				if(buffer.length != data.length()) {
					buffer = new float[data.length()];
				}
				// Copies the trace out, filters the buffer in place and writes it back; the sample
				// interval is taken from each trace before the filter is applied.
				data.copyToArray(buffer);
				filter.setSampleInterval(data.getSampleInterval());
				filter.apply(buffer, buffer.length);
				data.insertArray(buffer, buffer.length);
			}
		} catch(Exception ex) {
			// The error is logged and not rethrown, and traces filtered before it keep their new
			// data.
			ExceptionMonitor.add(ex);
			D = false;
			E = ex.getMessage();
		}
	}
	
	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception {
		try {
			if(index != 0) {
				return false;
			}
			return ensemble != null;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	@Override
	public String outputName(int index) throws Exception {
		try {
			if(index == 0) {
				return SS[6];
			}
		} catch(Exception ex) {
			throw ex;
		}
		return SS[2];
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if(index == 0) {
				return ensemble;
			}
			return null;
		} catch(Exception ex) {
			throw ex;
		}
	}
	
/*--------------------------*
 * Implementation Variables *
 *--------------------------*/
	
	protected LinearLayoutWidget layoutWidget;
	protected SliderWidget frequencySlider;
	protected SliderWidget orderSlider;
	protected JTextField sizeField;
	
/*--------------------------*
 * Overwritings             *
 *--------------------------*/
	
	@Override
	public void reloadEditorWidgetFromParams() {

	}
	
private static final String[] SS;

static {
	// Sixteen slots, filled by two decodeStrings calls; the second starts at the index the first
	// one returns.
	String[] strings = new String[16];
	int count;
	
	count = decodeStrings("", 9, 108, strings, 0);
	decodeStrings("", 4, 93, strings, count);
	SS = strings;
}

	// each packed segment is followed by the length of the next one
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count) {
		// Returns the next free index in target after the last decoded segment. Each char is XORed
		// with key ^ mask, and mask cycles with a period of 7 over the char's position within its
		// segment.
		int length = packed.length();
		int segmentLength = firstLength;
		int position = 0;
		
		while(true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			
			for(int index=0; index<chars.length; index++) {
				int mask;
				
				switch(index % 7) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 107;
						break;
					case 2:
						mask = 107;
						break;
					case 3:
						mask = 89;
						break;
					case 4:
						mask = 52;
						break;
					case 5:
						mask = 127;
						break;
					default:
						mask = 114;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			target[count++] = new String(chars).intern();
			position += segmentLength;
			// The last segment ends exactly at the end of packed, so no length char follows it.
			if(position >= length) {
				return count;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}

}
