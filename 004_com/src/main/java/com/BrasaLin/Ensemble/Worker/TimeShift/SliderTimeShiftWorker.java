/*
 * Adds one constant time shift, set on a slider, to the first sample coordinate of traces in an
 * ensemble. In advanced mode, three settings tabs each edit a parameter subtree; any subtree that
 * is active flags traces, and only flagged traces are then shifted. Widget changes go through
 * getParametersFromWidget into parameters before a broadcast, and work reads only from parameters.
 * A static shared state, also read by HeaderTimeShiftWorker, stops work early whenever it is
 * non-null.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.EnsembleSettingsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class SliderTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget editorLayout;
	protected SliderWidget shiftSlider;
	protected EnsembleSettingsWidget tabOne;
	protected EnsembleSettingsWidget tabTwo;
	protected EnsembleSettingsWidget tabThree;
	/**
	 * Static and shared across all instances and with HeaderTimeShiftWorker; any non-null value
	 * makes work in either class return early.
	 */
	private static RefractionContext[] sharedState = null;
	
	private static final String[] strings;
	
	// decodes the string table in two passes, each with its own seed
	static {
		String[] values = new String[28];
		int index = 0;
		
		// Cleared at class load, so work runs in full until someone calls setSharedState with a
		// non-null value.
		setSharedState(null);
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = 5;
		int pos = -1;
		int seed = 33;
		int state = -1;
		
		while (true) {
			pos++;
			String chunk = encoded.substring(pos, pos + chunkSize);
			char[] cs = chunk.toCharArray();
			int length1 = cs.length;
			
			for (int i = 0; length1 > i; i++) {
				cs[i] = (char)(cs[i] ^ seed ^ (i % 7 == 0 ? 'z' : i % 7 == 1 ? '#' : i % 7 == 2 ? '\'' : i % 7 == 3 ? 'y' : i % 7 == 4 ? '\u0019' : i % 7 == 5 ? '/' : '\u001e'));
			}
			
			String s2 = new String(cs).intern();
			values[index++] = s2;
			pos += chunkSize;
			
			if (pos < encodedLength) {
				chunkSize = encoded.charAt(pos);
				continue;
			}
			
			if (state == 0)
				break;
			
			encoded = "";
			encodedLength = encoded.length();
			chunkSize = 8;
			pos = -1;
			seed = 28;
			state = 0;
		}
		
		strings = values;
	}
	
	//========== Constructor ==================================
	
	public SliderTimeShiftWorker() {
		try {
			this.typeName = strings[27];
			this.name = strings[11];
			this.description = strings[12];
			this.enabled = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID() {
		return strings[3];
	}
	
	/**
	 * Slider changes and generic listener events take the same path: copy widget state into
	 * parameters, then broadcast the same message.
	 */
	public void handleParameterWidgetChanged(Object source) {
		try {
			this.getParametersFromWidget();
			this.broadcast(this, strings[26]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Messages are ignored; this editor has no list that needs rebuilding.
	 */
	public void handleMessenger(Messenger.Message message, Object source, Object data) {
	}
	
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			this.getParametersFromWidget();
			this.broadcast(this, strings[26]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			this.broadcast(this, strings[2]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * The tabs are null outside advanced mode and are skipped. The first failing step skips the
	 * remaining saves and is only logged.
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (this.editorLayout == null)
				return;
			
			try {
				parameters.double_put(strings[15], this.shiftSlider.getDoubleValue());
				
				if (this.tabOne != null) {
					this.tabOne.saveSettings();
				}
			} catch (Exception e) {
				throw unwrap(e);
			}
			
			try {
				if (this.tabTwo != null) {
					this.tabTwo.saveSettings();
				}
			} catch (Exception e) {
				throw unwrap(e);
			}
			
			try {
				if (this.tabThree != null) {
					this.tabThree.saveSettings();
				}
			} catch (Exception e) {
				throw unwrap(e);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (this.editorLayout == null) {
				this.editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double shift = parameters.double_get(strings[0], 0.0);
				// The slider spans -2000 to 2000 with its range locked and starts from the stored
				// value, or 0.0 when none is stored.
				this.shiftSlider = new SliderWidget(this, null, strings[6], 0, shift, -2000.0, 2000.0);
				this.shiftSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(this.shiftSlider, -1, null, true);
				this.editorLayout.addComponent(this.shiftSlider, 0);
				
				// Each tab edits its own ParameterTree subtree, which saveSettings writes back and
				// flagTraces reads in work.
				if (advancedMode) {
					this.editorLayout.createGapLabel(20);
					this.editorLayout.addComponent(new JLabel(strings[22]), 0);
					JTabbedPane tabs = new JTabbedPane();
					
					this.tabOne = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(strings[16]));
					tabs.addTab(strings[20], this.tabOne);
					
					this.tabTwo = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(strings[21]));
					tabs.addTab(strings[25], this.tabTwo);
					
					this.tabThree = new EnsembleSettingsWidget(0, null, parameters.ParameterTree_get(strings[5]));
					tabs.addTab(strings[8], this.tabThree);
					
					this.editorLayout.addComponent(tabs, 0);
				}
				
				this.editorLayout.addStretch(10);
			}
			
			return this.editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public boolean requiresTraceTableColumns() {
		return false;
	}
	
	/**
	 * Returns true only when the subtree is marked active and the flagging call completes; an
	 * inactive subtree or any exception yields false and leaves flags unchanged.
	 */
	protected boolean flagTraces(Ensemble ensemble, ParameterTree params) {
		try {
			boolean isActive = params.bool_get(strings[9], false);
			
			if (!isActive)
				return false;
			
			String destParmKey = params.string_get(strings[18], strings[7]);
			String dictItemKey = params.string_get(strings[4], strings[10]);
			// Both bounds default to -1e20 when the subtree does not set them.
			double minValue = params.double_get(strings[13], -1e20);
			double maxValue = params.double_get(strings[17], -1e20);
			Tools_Ensemble.flagTracesForInputEnsemble(ensemble, destParmKey, dictItemKey, minValue, maxValue);
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		return false;
	}
	
	protected void work(Ensemble input) throws Exception {
		RefractionContext[] sharedState = getSharedState();
		
		try {
			this.ensemble = input;
			boolean flagTraces = false;
			boolean flagged1 = false;
			boolean flagged2 = false;
			boolean flagged3 = false;
			// Clears flags first, so flags left by an earlier run cannot limit this run.
			Tools_Ensemble.clearFlagTracesForInputEnsemble(input);
			
			if (advancedMode) {
				ParameterTree origParams = parameters.ParameterTree_get(strings[23]);
				flagged1 = this.flagTraces(input, origParams);
				origParams = parameters.ParameterTree_get(strings[1]);
				flagged2 = this.flagTraces(input, origParams);
				origParams = parameters.ParameterTree_get(strings[19]);
				flagged3 = this.flagTraces(input, origParams);
			}
			
			// If any subtree flagged traces, only flagged traces are shifted; if none did, every
			// trace with data is shifted. For example, with only the first tab active, unflagged
			// traces keep their coordinates.
			flagTraces = flagged1 || flagged2 || flagged3;
			double shift = parameters.double_get(strings[15], 0.0);
			
			for (int i = 0; i < input.traceCount(); i++) {
				EnsembleTrace trace = input.trace(i);
				boolean valid = true;
				
				try {
					// The shared state is checked before and after each trace, so a non-null value
					// at the start means no trace is shifted.
					if (sharedState != null)
						return;
					
					if (flagTraces)
						valid = trace.flagged;
				} catch (Exception e) {
					throw unwrap(e);
				}
				
				// Traces without data are skipped; with a stored shift of 150.0, each valid
				// trace's first sample coordinate grows by 150.
				if (valid && trace.hasData()) {
					FloatArrayWrapper data = trace.data();
					data.addShiftToFirstSampleCoord((float)shift);
				}
				
				if (sharedState != null)
					return;
			}
		} catch (Exception e) {
			// Errors are logged and recorded on the worker instead of being rethrown.
			ExceptionMonitor.add(e);
			this.succeeded = false;
			this.errorMessage = e.getMessage();
		}
	}
	
	@Override
	public int outputCount() {
		return 1;
	}
	
	@Override
	public boolean outputValid(int index) throws Exception {
		try {
			// Only index 0 exists, and it is valid once work has stored an ensemble.
			return index != 0 ? false : this.ensemble != null;
		} catch (Exception e) {
			throw unwrap(e);
		}
	}
	
	@Override
	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[14];
		} catch (Exception e) {
			throw unwrap(e);
		}
		
		// Indices other than 0 get a separate fallback name.
		return strings[24];
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			return index != 0 ? null : this.ensemble;
		} catch (Exception e) {
			throw unwrap(e);
		}
	}
	
	public void reloadEditorWidgetFromParams() {
	}
	
	/**
	 * Writes the static field that work in both time-shift workers reads at the start of each run.
	 */
	public static void setSharedState(RefractionContext[] value) {
		sharedState = value;
	}
	
	public static RefractionContext[] getSharedState() {
		return sharedState;
	}
	
	private static Exception unwrap(Exception e) {
		return e;
	}
}
