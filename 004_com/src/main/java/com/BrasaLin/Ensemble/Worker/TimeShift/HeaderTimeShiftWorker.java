/*
 * Shifts the time axis of every trace in an ensemble by a per-trace amount read from a trace
 * header entry that the user picks in a combo box. editorWidget builds the combo once and
 * registers with Messenger. refreshItems fills the combo, and choosing an entry stores it in
 * parameters and broadcasts. work resolves the stored key to a dictionary index and adds each
 * trace's header value to that trace's first sample coordinate. The ensemble is then exposed as
 * the single output, and the static state owned by SliderTimeShiftWorker can cut work short.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HeaderTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {
	/**
	 * Set by work to its input and returned unchanged as output 0, so outputValid reports false
	 * until work has run once.
	 */
	protected Ensemble ensemble = null;
	/**
	 * Null until editorWidget first runs; getParametersFromWidget, refreshItems and work check it
	 * before touching stringCombo, which is created in the same step.
	 */
	protected LinearLayoutWidget editorLayout;
	protected ComboStringListWrapper stringCombo;
	
	private static final String[] strings;
	
	// decodes the string table in two passes, each with its own seed
	static {
		String[] values = new String[18];
		int index = 0;
		
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = 8;
		int pos = -1;
		int seed = 21;
		int state = -1;
		
		while (true) {
			pos++;
			String chunk = encoded.substring(pos, pos + chunkSize);
			char[] cs = chunk.toCharArray();
			int length1 = cs.length;
			
			for (int i = 0; length1 > i; i++) {
				cs[i] = (char)(cs[i] ^ seed ^ (i % 7 == 0 ? '\u001f' : i % 7 == 1 ? 'C' : i % 7 == 2 ? 'D' : i % 7 == 3 ? '<' : i % 7 == 4 ? 'i' : i % 7 == 5 ? '\u001f' : 'q'));
			}
			
			String s2 = new String(cs).intern();
			values[index++] = s2;
			pos += chunkSize;
			
			// The character right after each chunk gives the length of the next chunk.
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
			seed = 24;
			state = 0;
		}
		
		strings = values;
	}
	
	//========== Constructor ==================================
	
	public HeaderTimeShiftWorker() {
		// Failures are logged rather than thrown, so construction still yields a worker.
		try {
			this.typeName = strings[8];
			this.name = strings[4];
			this.description = strings[16];
			this.enabled = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID() {
		return strings[6];
	}
	
	/**
	 * Only column changes and project-version changes rebuild the combo list; all other messages
	 * are ignored.
	 */
	public void handleMessenger(Messenger.Message message, Object source, Object data) {
		try {
			if (message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
				this.refreshItems();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Called by the combo's listener, which editorWidget registers; stores the new selection under
	 * the key work reads and notifies this worker's listeners.
	 */
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			String selected = this.stringCombo.getSelectedString();
			parameters.string_put(strings[15], selected);
			this.broadcast(this, strings[11]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			this.broadcast(this, strings[12]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void getParametersFromWidget() {
		try {
			if (this.editorLayout == null)
				return;
			
			String selected = this.stringCombo.getSelectedString();
			parameters.string_put(strings[7], selected);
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
				// The stored selection, or the default, is set as preferred before refreshItems
				// fills the combo, so it can be matched once items exist.
				String selected = parameters.string_get(strings[15], strings[10]);
				this.stringCombo = new ComboStringListWrapper();
				this.stringCombo.listener().addListener(this);
				this.stringCombo.setPreferredSelected(selected);
				this.editorLayout.addComponent(new JLabel(strings[1]), 0);
				this.editorLayout.addComponent(this.stringCombo, 0);
				this.refreshItems();
				this.editorLayout.addStretch(10);
				// Sits inside the null guard, so this worker registers with Messenger at most
				// once, and only after the combo exists.
				Messenger.singleton().addListener(this);
			}
			
			return this.editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	protected void refreshItems() {
		try {
			// Runs even when no editor exists, before the early return below.
			RefractionContext.refresh();
			
			if (this.editorLayout == null)
				return;
			
			ArrayList<String> items = new ArrayList<String>();
			
			// Outside the Refraction app type the list stays empty and the combo is cleared.
			if (AppType.isRefraction()) {
				items = ExecutionFlags.getStringList(strings[9]);
			}
			
			if (AppType.isVelocity()) {
			}
			
			// Items are shown in natural string order.
			Collections.sort(items);
			this.stringCombo.setStringArray(items);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void work(Ensemble input) throws Exception {
		RefractionContext[] sharedState = SliderTimeShiftWorker.getSharedState();
		
		try {
			this.ensemble = input;
			
			if (this.editorLayout != null) {
				String selected = this.stringCombo.getSelectedString();
				parameters.string_put(strings[15], selected);
			}
			
			// Because the combo was synced just above, an open editor's current choice wins over
			// the stored value.
			String key = parameters.string_get(strings[15], strings[3]);
			
			// Each of the two dictionary checks is independent, so a key found by both applies its
			// shift twice.
			if (this.ensemble.dictionary().containsEntry(strings[13], key)) {
				int dictItemIndex = this.ensemble.dictionary().getEntryIndex(strings[0], key);
				
				for (int i = 0; i < this.ensemble.traceCount(); i++) {
					EnsembleTrace trace = this.ensemble.trace(i);
					// The header double is narrowed to float before shifting; a header value of
					// 12.5 moves the first sample coordinate of that trace by +12.5.
					double shift = trace.header().getDouble(dictItemIndex);
					
					try {
						trace.data().addShiftToFirstSampleCoord((float)shift);
					} catch (Exception e) {
						throw unwrap(e);
					}
					
					// A non-null shared state makes work return right after shifting the current
					// trace.
					if (sharedState != null)
						return;
				}
			}
			
			if (this.ensemble.dictionary().containsEntry(strings[5], key)) {
				int dictItemIndex = this.ensemble.dictionary().getEntryIndex(strings[14], key);
				
				for (int i = 0; i < this.ensemble.traceCount(); i++) {
					EnsembleTrace trace = this.ensemble.trace(i);
					double shift = trace.header().getDouble(dictItemIndex);
					
					try {
						trace.data().addShiftToFirstSampleCoord((float)shift);
					} catch (Exception e) {
						throw unwrap(e);
					}
					
					if (sharedState != null)
						return;
				}
			}
		} catch (Exception e) {
			// Errors are not rethrown; they mark the run as failed and keep the message for the
			// caller.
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
			// Only index 0 exists; any other index is reported invalid.
			return index != 0 ? false : this.ensemble != null;
		} catch (Exception e) {
			throw unwrap(e);
		}
	}
	
	@Override
	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[17];
		} catch (Exception e) {
			throw unwrap(e);
		}
		
		// Indices other than 0 get a separate fallback name.
		return strings[2];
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
	 * Returns its argument unchanged, so each rethrow passes on the original exception.
	 */
	private static Exception unwrap(Exception e) {
		return e;
	}
}
