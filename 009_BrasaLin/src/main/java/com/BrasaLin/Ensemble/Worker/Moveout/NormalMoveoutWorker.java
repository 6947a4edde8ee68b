/*
 * Applies normal moveout correction through Tools_Ensemble.applyNormalMoveout, using a main
 * velocity and a stretch value read from topStatusPanel. The editor builds two sliders once,
 * seeded from stored values, and any slider change writes both values back and then broadcasts.
 * work skips correction and posts a status message when the main velocity is effectively zero, and
 * otherwise corrects the ensemble and posts a different message if the call returns false. The
 * ensemble object handed to work is the single output in every case.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base
		implements IParameterWidgetListener {
	protected Ensemble ensemble = null;
	protected float[] values = null;

	protected LinearLayoutWidget layout;
	/**
	 * Spans 100 to 30000 and opens at the stored value, or at 2000 if nothing is stored.
	 */
	protected SliderWidget velocitySlider;
	/**
	 * Spans 0 to 10000 and also opens at the stored value, or at 2000 if nothing is stored.
	 */
	protected SliderWidget stretchSlider;

	private static final String[] strings;

	public NormalMoveoutWorker() {
		try {
			labelText = strings[13];
			descriptionText = strings[3];
			groupText = strings[6];
			available = true;
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public String uniqueID() {
		return strings[2];
	}

	public void handleParameterWidgetChanged(Object src) {
		try {
			// Both slider values are written back on any change, whichever slider fired, and only
			// then is the broadcast sent.
			this.getParametersFromWidget();
			broadcast(this, strings[7]);
		}
		catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// The sliders exist only after editorWidget has built the layout, so checking the
			// layout first keeps null sliders from being read.
			if (layout == null)
				return;

			topStatusPanel.double_put(strings[13], velocitySlider.getDoubleValue());
			topStatusPanel.double_put(strings[5], stretchSlider.getDoubleValue());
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

				// When nothing has been stored yet, 2000.0 is used, so a fresh editor opens both
				// sliders at that value.
				double storedMainVelocity = topStatusPanel.double_get(strings[13], 2000.0);
				double storedStretchVelocity = topStatusPanel.double_get(strings[5], 2000.0);

				velocitySlider = new SliderWidget(this, null, strings[11], 0, storedMainVelocity, 100.0, 30000.0);
				stretchSlider = new SliderWidget(this, null, strings[1], 0, storedStretchVelocity, 0.0, 10000.0);

				// Only the velocity slider has its range unlocked; the stretch slider keeps its
				// default setting.
				velocitySlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				Tools_FontChanger.changeSizeOfFont(stretchSlider, -1, null, true);

				layout.addComponent(velocitySlider, 0);
				layout.addComponent(stretchSlider, 0);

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
		try {
			ensemble = e_in;

			// These defaults differ from the editor's: a missing main velocity reads as 0.0, which
			// leads to the early return below, while stretch defaults to 2000.0.
			double storedMainVelocity = topStatusPanel.double_get(strings[10], 0.0);
			double storedStretchVelocity = topStatusPanel.double_get(strings[12], 2000.0);

			// Values within 0.001 of zero, of either sign, count as unset. For example, 0.0005 or
			// -0.0005 stops here, and the uncorrected ensemble still becomes the output.
			if (Math.abs(storedMainVelocity) < .001) {
				bottomStatusPanel = false;
				sectionPlot = strings[4];

				return;
			}

			// A false result is treated as a soft failure: the status is set, but the ensemble is
			// still offered as the output.
			boolean normal = Tools_Ensemble.applyNormalMoveout(ensemble, storedMainVelocity, storedStretchVelocity);

			if (!normal) {
				bottomStatusPanel = false;
				sectionPlot = strings[9];
			}
		}
		catch (Exception exc) {
			// Exceptions are logged and reported through sectionPlot instead of propagating.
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

			// True once work has assigned a non-null ensemble, including after the early return
			// for a zero velocity.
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

		// Indexes other than 0 get this fallback name instead of an exception.
		return strings[8];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if (index != 0)
				return null;

			return ensemble;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	private static Exception passThrough(Exception e) {
		// Returns its argument unchanged, so the catch blocks can write throw passThrough(e).
		return e;
	}

	// Decodes length-prefixed chunks of data into out, starting at index; returns the next free index.
	private static int decode(String[] out, int index, String data, int chunkLength, int seed) {
		int[] keys = { 61, 111, 115, 89, 62, 87, 77 };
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
		String[] out = new String[14];
		// The index returned by the first call is where the second call starts writing, so
		// together they fill the fourteen-entry table in order.
		int index = decode(out, 0, "", 7, 64);
		decode(out, index, "", 4, 95);
		strings = out;
	}
}
