/*
 * Shifts each trace of an ensemble in time by a value read from each trace's header, with the
 * header entry picked by the user from a combo box. editorWidget builds the combo once, and
 * reloadOptions fills it with sorted names; selection changes and app messages keep the combo and
 * params in step. work() reads the chosen key from params, shifts the traces in place and keeps
 * the ensemble as the single output. It reads the static holder of SliderTimeShiftWorker, which
 * decides how many traces are shifted.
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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GraphicsUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A worker which time shifts the input traces based on an ensemble header value.
 */
public class HeaderTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {

	/**
	 * Set by work() and returned by output(0); stays null until work has run, which makes
	 * outputValid false.
	 */
	protected Ensemble ensemble = null;
	/**
	 * Built lazily by editorWidget together with combo, so a non-null layout means combo exists
	 * too.
	 */
	protected LinearLayoutWidget layout;
	protected ComboStringListWrapper combo;


	/**
	 * Constructor.
	 */
	public HeaderTimeShiftWorker() {
		// Exceptions are recorded rather than thrown, so the worker is still constructed if a
		// field cannot be set.
		try {
			title=strings[4];
			category=strings[15];

			description=strings[13];
			shouldAutoUpdate=true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see EnsembleWorker_Base#uniqueID().
	 */
	@Override
	public String uniqueID() {
		return strings[8];
	}


	/**
	 * @see Messenger.Listener#handleMessenger(Messenger.Message, Object, Object).
	 */
	public void handleMessenger(Messenger.Message message, Object arg1, Object arg2) {
		try {
			// Column changes and project version changes can alter the available names, so the
			// combo list is rebuilt.
			if (message==Messenger.Message.ColumnsModified || message==Messenger.Message.ProjectVersionChanged) {
				reloadOptions();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see GenericObjectListener.Listener#handleGenericObjectListener(Object, Object).
	 */
	public void handleGenericObjectListener(Object object, Object userData) {
		try {
			// Called when the combo selection changes; the choice is saved to params before the
			// broadcast so listeners see the new value.
			String selected=combo.getSelectedString();
			params.string_put(strings[14], selected);
			broadcast(this, strings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see ActionListener#actionPerformed(ActionEvent).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			broadcast(this, strings[5]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * @see EnsembleWorker_Base#getParametersFromWidget()
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			// Before the editor exists there is no combo to read, and params are left as they are.
			if (layout==null) { return; }
			String selected=combo.getSelectedString();
			params.string_put(strings[3], selected);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see EnsembleWorker_Base#hasEditorWidget()
	 */
	@Override
	public boolean hasEditorWidget() {
		return true;
	}


	/**
	 * @see EnsembleWorker_Base#editorWidget()
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// Runs once per worker, so the Messenger registration further down is also made only
			// once.
			if (layout==null) {
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				String initial=params.string_get(strings[14], strings[10]);

				combo=new ComboStringListWrapper();
				combo.listener().addListener(this);
				// The saved choice is set as preferred before reloadOptions fills the list.
				combo.setPreferredSelected(initial);

				layout.addComponent(new JLabel(strings[0]), 0);
				layout.addComponent(combo, 0);

				reloadOptions();

				layout.addStretch(10);

				Messenger.singleton().addListener(this);
			}
			return layout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	/**
	 * @see EnsembleWorker_Base#reloadEditorWidgetFromParams()
	 */
	public void reloadEditorWidgetFromParams() {}


	// Refills the combo with the sorted list of names.
	protected void reloadOptions() {
		try {
			// The refresh runs even when no editor has been built; only the combo update is
			// skipped.
			RefractionContext.refresh();
			if (layout==null) { return; }

			ArrayList<String> names=new ArrayList<String>();

			if (AppType.isRefraction()) {
				names=GraphicsUtils.listNames(strings[9]);
			}
			if (AppType.isVelocity()) {
			}

			// If neither app type applies, the list stays empty and the combo is cleared.
			Collections.sort(names);
			combo.setStringArray(names);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * @see EnsembleWorker_Base#work(Ensemble)
	 */
	protected void work(Ensemble in) throws Exception {
		RefractionContext[] holder=SliderTimeShiftWorker.getHolder();
		try {

			// Traces are shifted in place, so the output ensemble is the same object as the input.
			ensemble=in;

			// A live combo takes precedence over the stored parameter.
			if (layout!=null) {
				String selected=combo.getSelectedString();
				params.string_put(strings[14], selected);
			}

			String key=params.string_get(strings[14], strings[1]);

			// Shift by the header value if the first entry type exists.
			if (ensemble.dictionary().containsEntry(strings[6], key)) {
				int ix=ensemble.dictionary().getEntryIndex(strings[16], key);
				for (int i=0 ; i<ensemble.traceCount() ; i++) {
					EnsembleTrace trace=ensemble.trace(i);

					// Each trace uses its own header value; for example, a value of 12.5 moves
					// that trace's first sample coordinate by 12.5.
					double shift=trace.header().getDouble(ix);

					trace.data().addShiftToFirstSampleCoord((float)shift);

					// Without the shared holder only the first trace is shifted.
					if (holder==null) { return; }
				}
			}

			// Then the same for the second entry type.
			if (ensemble.dictionary().containsEntry(strings[7], key)) {
				// A key found under both entry types gets both shifts added to each trace.
				int ix=ensemble.dictionary().getEntryIndex(strings[17], key);
				for (int i=0 ; i<ensemble.traceCount() ; i++) {
					EnsembleTrace trace=ensemble.trace(i);

					double shift=trace.header().getDouble(ix);

					trace.data().addShiftToFirstSampleCoord((float)shift);

					if (holder==null) { return; }
				}
			}

		} catch (Exception e) {
			// Failures are not rethrown; the worker reports them through success and errorMessage.
			ExceptionMonitor.add(e);
			success=false;
			errorMessage=e.getMessage();
		}
	}


	/**
	 * @see EnsembleWorker_Base#outputCount()
	 */
	@Override
	public int outputCount() {
		return 1;
	}


	/**
	 * @see EnsembleWorker_Base#outputValid(int)
	 */
	@Override
	public boolean outputValid(int ix) throws Exception {
		try {
			// Only output 0 exists, and it is valid only after work has stored an ensemble.
			if (ix!=0) { return false; }
			return ensemble!=null;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * @see EnsembleWorker_Base#outputName(int)
	 */
	@Override
	public String outputName(int ix) throws Exception {
		try {
			if (ix==0) { return strings[12]; }
		} catch (Exception e) {
			throw e;
		}
		return strings[11];
	}


	/**
	 * @see EnsembleWorker_Base#output(int)
	 */
	@Override
	public Ensemble output(int ix) throws Exception {
		try {
			if (ix==0) { return ensemble; }
		} catch (Exception e) {
			throw e;
		}
		return null;
	}


	// Encoded strings for the class.
	private static final String[] strings;

	static {
		// The two calls fill one array; the second starts at the count returned by the first.
		String[] decoded=new String[18];
		int count=decodeStrings("", '\u0016', 82, decoded, 0);
		decodeStrings("", '\b', 9, decoded, count);
		strings=decoded;
	}


	// Decodes a block of length-prefixed segments; the first segment's length is passed in.
	private static int decodeStrings(String data, int length, int key, String[] out, int count) {
		// Each character is XORed with key combined with mask[j % 7], so the mask pattern repeats
		// every seven characters within a segment.
		int[] mask={13, 30, 2, 75, 71, 75, 4};
		int pos=0;
		while (true) {
			char[] chars=data.substring(pos, pos+length).toCharArray();
			for (int j=0 ; j<chars.length ; j++) {
				chars[j]=(char)(chars[j] ^ (key ^ mask[j % 7]));
			}
			out[count++]=new String(chars).intern();
			pos+=length;
			if (pos>=data.length()) { return count; }
			// After the first segment, each segment's length is read from the character just
			// before it.
			length=data.charAt(pos);
			pos++;
		}
	}
}
