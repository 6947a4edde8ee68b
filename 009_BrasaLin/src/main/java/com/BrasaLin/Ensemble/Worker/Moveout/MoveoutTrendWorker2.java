/*
 * Applies the project's moveout trend to each incoming ensemble and passes that same ensemble on
 * as its one output. It rebroadcasts when the messenger reports MoveoutTrendModified, and when its
 * checkbox fires, after saving the checkbox state into topStatusPanel, so that listeners can
 * react. work also reads the key array shared through MoveoutStackWorker.getKeys and hands
 * RefractionProject a new three-element array if that array is null. The editor widget is an empty
 * vertical layout created on first request.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker2 extends EnsembleWorker_Base
		implements
		IParameterWidgetListener,
		Messenger.Listener,
		ActionListener
{
	protected Ensemble ensemble = null;
	protected float[] values = null;

	protected LinearLayoutWidget layout;
	/**
	 * actionPerformed matches events to this box by reference, so while it is null no action event
	 * matches.
	 */
	protected JCheckBox checkBox;
	protected SliderWidget slider;

	private static final String[] strings;

	public MoveoutTrendWorker2() {
		try {
			labelText = strings[8];
			descriptionText = strings[9];
			groupText = strings[7];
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
		try {
			// Only this message triggers a rebroadcast; every other message is ignored.
			if (m == Messenger.Message.MoveoutTrendModified) {
				broadcast(this, strings[4]);
			}
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	public void handleParameterWidgetChanged(Object src) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == checkBox) {
				// The state is stored before broadcasting, so listeners reacting to the broadcast
				// read the new checkbox value.
				this.getParametersFromWidget();
				broadcast(this, strings[1]);
			}
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// Until the editor widget exists there is nothing to read, and the stored value is
			// left as it was.
			if (layout == null)
				return;

			if (checkBox != null)
				topStatusPanel.bool_put(strings[5], checkBox.isSelected());
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (layout == null) {
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				layout.addStretch(10);
			}

			return layout;
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
			throw exc;
		}
	}

	protected void work(Ensemble e_in) throws Exception {
		// The array is read before the try, so the later null check sees its value on entry
		// regardless of whether applying the trend fails.
		int[] counts = MoveoutStackWorker.getKeys();

		try {
			ensemble = e_in;

			topStatusPanel.bool_get(strings[6], false);
			// The trend is applied to the incoming ensemble itself, with false as the second
			// argument, and output later returns this same object.
			RefractionProject.getInstance().getMoveoutTrend().apply(ensemble, false);
		}
		catch (Exception exc) {
			// A failure in the trend step becomes status, through bottomStatusPanel and
			// sectionPlot, and does not stop the key check below.
			ExceptionMonitor.add(exc);
			bottomStatusPanel = false;
			sectionPlot = exc.getMessage();
		}

		try {
			// This check runs even when the trend step failed, because it sits in its own try
			// after the first one.
			if (counts == null) {
				RefractionProject.setKeys(new int[3]);
			}
		}
		catch (Exception e) {
			// Unlike the trend step, an exception raised here propagates to the caller.
			throw passThrough(e);
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index) throws Exception {
		try {
			if (index != 0)
				return false;

			// True once work has assigned a non-null ensemble, whether or not the trend applied
			// successfully.
			return ensemble != null;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	public String outputName(int index) throws Exception {
		try {
			if (index == 0)
				return strings[2];
		}
		catch (Exception e) {
			throw passThrough(e);
		}

		// Indexes other than 0 get this fallback name.
		return strings[0];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index != 0)
				return null;

			return ensemble;
		}
		catch (Exception e) {
			// passThrough returns the same exception, so it is rethrown unchanged.
			throw passThrough(e);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	/**
	 * Returns its argument as is, so the catch blocks can use it in a throw statement.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

	// Decodes length-prefixed chunks of data into out, starting at index; returns the next free index.
	private static int decode(String[] out, int index, String data, int chunkLength, int seed) {
		int[] keys = { 26, 2, 59, 63, 47, 18, 68 };
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ (seed ^ keys[j % 7]));

			out[index++] = new String(chars).intern();

			pos += chunkLength;
			if (pos >= data.length())
				return index;

			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	static {
		String[] out = new String[10];
		// The second call starts at the index returned by the first, so the two calls fill
		// consecutive slots of the ten-entry table.
		int index = decode(out, 0, "", 5, 108);
		decode(out, index, "", 3, 29);
		strings = out;
	}
}
