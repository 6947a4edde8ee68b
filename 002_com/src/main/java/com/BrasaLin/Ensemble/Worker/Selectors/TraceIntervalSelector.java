/*
 * Thins an ensemble by trace index, keeping only traces whose index is a multiple of an integer
 * interval read from the worker's parameter tree. The interval is edited in a single text field.
 * Pressing Enter there, or a parameter or item change, writes the field value back to the tree and
 * broadcasts the change. work then reads the stored interval, removes the other traces in place,
 * and exposes the same ensemble as the single output at index 0.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceIntervalSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener{

	/**
	 * Set by work and returned as output 0, so outputValid stays false until work has run once.
	 */
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget widget;
	/**
	 * Created only inside editorWidget, which is why getParametersFromWidget checks widget before
	 * reading it.
	 */
	protected JTextField intervalField;
	
	private static final String[] STRINGS;

	//decodes the string table: two blocks of length-prefixed chunks, each chunk xor-masked
	static
	{
		// Each decoded chunk is interned and stored in decoding order. The fixed indices used
		// below depend on that order and on the array size of 10.
		String[] strings = new String[10];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		int key = 4;
		boolean lastBlock = false;
		while (true) {
			position++;
			// The chunk starts one position after its length character, which is why position is
			// advanced before the substring.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 60;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 24;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 123;
						break;
					default:
						mask = 111;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			// Past the end of the current block, the loop either stops after the second block or
			// resets data, length, key and position to begin it.
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u001a';
			position = -1;
			key = 38;
			lastBlock = true;
		}
		STRINGS = strings;
	}

	public TraceIntervalSelector() {
		try {
			workerName = STRINGS[1];
			workerCategory = STRINGS[8];
			workerDescription = STRINGS[7];
			
			FLAG_hasAPrioriMenuOption = false;
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//UniqueID
	//-----------------------------------------------------------
	//* returns the unique id
	@Override
	public String uniqueID() {
		return STRINGS[3];
	}

	//Listeners
	//-----------------------------------------------------------
	@Override
	public void handleParameterWidgetChanged(Object object) {
		try {
			storeParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	//-----------------------------------------------------------
	//store the editor widget's parameters
	//-----------------------------------------------------------
	protected void storeParameters(boolean broadcast) {
		try {
			// Tools_Widget.extractInteger gets the field plus the arguments 1, 1 and 100. Its
			// result replaces the stored integer.
			parameterTree.int_put(STRINGS[6], Tools_Widget.extractInteger(intervalField, 1, 1, 100));
			
			// Callers pass false when only syncing values, as getParametersFromWidget does, so no
			// change notice is sent.
			if (broadcast == true) {
				broadcast(this, STRINGS[5]);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object argument) {
	}
	
	//Item Listener
	//-----------------------------------------------------------
	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			storeParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	//Action Listener: interval text field
	//-----------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			storeParameters(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (widget == null) {
				return;
			}
			
			storeParameters(false);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	//-----------------------------------------------------------
	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	//editorWidget
	//-----------------------------------------------------------
	//* create the widget for the parameter editor
	//-----------------------------------------------------------
	@Override
	public JComponent editorWidget() throws Exception {
		try {	
			// Built once and then reused, so later calls return the same components and their
			// listener registrations.
			if (widget == null) {
				widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
					String startValue = parameterTree.string_get(STRINGS[0], STRINGS[4]);
					intervalField = new JTextField(startValue);
					intervalField.addActionListener(this);
				
				GridLayoutWidget grid = widget.createGridLayoutWidget(3, 0);
					grid.addSimple(0, new JLabel(STRINGS[6]), intervalField);

				
				widget.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);
			}
			
			return widget;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			// The exception is recorded and also rethrown, so the caller still sees the failure.
			throw e;
		}
	}
	
	
	protected void work(Ensemble ensemble) throws Exception {
		
		// The flag is read once here, before any trace is touched. If it is nonzero the loop body
		// never runs and the ensemble is returned unchanged.
		int flag = AbortFlags.stopFlag();
		
		try {
			this.ensemble = ensemble;
			
			// Falls back to 10 when the tree holds no value for this key.
			int interval = parameterTree.int_get(STRINGS[6], 10);
			
			
			
			// Walking from the last index down means removing trace i never shifts the indices
			// still to be visited.
			for (int i = ensemble.traceCount() - 1; (i >= 0) && (flag == 0); i--) {

				// With 7 traces and interval 3, indices 6, 3 and 0 are kept and 5, 4, 2 and 1 are
				// removed. An interval of 1 keeps every trace. An interval of 0 throws
				// ArithmeticException, which the catch below turns into a failed run.
				boolean delete = (i % interval != 0 ? true:false);

				if (delete) {
					ensemble.removeTrace(i);
				}

			}

		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// Marks the run as failed and passes the exception text on as the output message.
			// Traces already removed stay removed.
			this.FLAG_passedFunction = false;
			this.outputMessage = ex.getMessage();
		}
	}
	
	//------------------------------------------------------
	//* return the number of outputs this Worker produces
	@Override
	public int outputCount() {
		return 1;
	}

	//* true if the output is valid
	@Override
	public boolean outputValid(int index) throws Exception {
		if (index == 0) {
			return ((ensemble != null) ? true : false);		
		}
		return false;
	}

	//* returns the name of the output
	@Override
	public String outputName(int index) throws Exception {
		switch (index) {
			case(0): {
				return STRINGS[2];
			}
		}
		// Any index other than 0 gets this fallback name, matching outputValid and output, which
		// only serve index 0.
		return STRINGS[9];
	}

	//* return a reference to the output value
	@Override
	public Ensemble output(int index) throws Exception {
		if (index == 0) {
			return ensemble;
		}
		return null;
	}
	
	//-----------------------------------------------------------
	@Override
	public void reloadEditorWidgetFromParams() {
	}
	
	
}
