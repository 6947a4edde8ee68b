/*
 * Stacks an incoming ensemble against the first stack in the project's stack catalog, using a
 * fixed layer depth of 0 and a radius of 35, and offers that same ensemble object as its single
 * output. work stores the ensemble, and outputValid and output then report on it, so the outputs
 * mean something only after work has run. The editor widget is an empty vertical layout built on
 * first request, and the message, parameter and action handlers do nothing. Label texts come from
 * a static table filled once when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.RefractionStack;
import com.BrasaLin.Stack.StackCatalog;
import com.BrasaLin.Stack.StackProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class MoveoutStackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {
	protected Ensemble ensemble = null;
	protected float[] values = null;

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;

	/**
	 * A single processor is kept for the worker's lifetime and reused by every call to work.
	 */
	protected StackProcessor stack = new StackProcessor();

	/**
	 * Static, so every instance shares it. The static initializer sets it to a one-element array,
	 * and MoveoutTrendWorker2 reads it through getKeys.
	 */
	private static int[] keys;
	private static final String[] strings;

	public MoveoutStackWorker() {
		try {
			labelText = strings[1];
			descriptionText = strings[4];
			groupText = strings[2];
			available = true;
			receivesMessages = true;
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public String uniqueID() {
		return strings[3];
	}

	public void handleMessenger(Messenger.Message m, Object caller, Object details) {
	}

	public void handleParameterWidgetChanged(Object src) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void getParametersFromWidget() {
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// The layout is built lazily once, and later calls return the same instance.
			if (layout == null) {
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				layout.addStretch(10);
			}

			return layout;
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
			// The exception is logged first and then rethrown, so the caller still sees the
			// failure.
			throw exc;
		}
	}

	protected void work(Ensemble e_in) throws Exception {
		try {
			ensemble = e_in;

			// An empty ensemble is still kept as the output, but it is not processed, because
			// trace(0) below needs at least one trace.
			if (ensemble.traceCount() < 1)
				return;

			float layerDepth = 0;
			ensemble.trace(0).data().length();
			double radius = 35;

			StackCatalog catalog = RefractionProject.getInstance().getStackCatalog();
			// Only the first catalog name is used, so which stack gets applied depends on the
			// catalog's order.
			String stackName = (String) catalog.getNames().get(0);
			RefractionStack stack2 = catalog.getStack(stackName);

			stack.process(ensemble, stack2, layerDepth, radius);
		}
		catch (Exception exc) {
			// Failures are logged and turned into status rather than thrown: bottomStatusPanel is
			// cleared and sectionPlot takes the exception message.
			ExceptionMonitor.add(exc);
			bottomStatusPanel = false;
			sectionPlot = exc.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;

			// True once work has run with a non-null ensemble, even if processing then failed,
			// because the assignment happens before any step that can throw.
			return ensemble != null;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[0];
		}
		catch (Exception e) {
			throw passThrough(e);
		}

		// Any index other than 0 gets this fallback name instead of an exception.
		return strings[5];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index != 0)
				return null;

			// Returns the very object that was handed to work; no copy is made here.
			return ensemble;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	public static void setKeys(int[] keys) {
		MoveoutStackWorker.keys = keys;
	}

	public static int[] getKeys() {
		return keys;
	}

	/**
	 * Returns its argument unchanged, so the catch blocks can write throw passThrough(e).
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

	// Decodes length-prefixed chunks of data into out, starting at index; returns the next free index.
	private static int decode(String[] out, int index, String data, int chunkLength, int seed) {
		int[] xorKeys = { 107, 99, 108, 12, 71, 24, 83 };
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ (seed ^ xorKeys[j % 7]));

			out[index++] = new String(chars).intern();

			pos += chunkLength;
			if (pos >= data.length())
				return index;

			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	static {
		String[] out = new String[6];
		// Class initialization runs before any getKeys call can return, so callers see this array
		// unless setKeys is later given something else.
		setKeys(new int[1]);
		// The returned index is the next free slot, so the second call appends its entries after
		// those of the first.
		int index = decode(out, 0, "", 7, 74);
		decode(out, index, "", 9, 118);
		strings = out;
	}
}
