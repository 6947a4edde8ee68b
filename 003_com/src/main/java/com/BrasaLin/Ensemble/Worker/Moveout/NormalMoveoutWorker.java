/*
 * Passes each incoming ensemble, with two values from the parameter tree, to
 * Tools_Ensemble.applyNormalMoveout, and exposes the same ensemble as the single output. The
 * editor builds two sliders once, seeded from the tree. Any slider change copies both slider
 * values back into the tree and broadcasts to listeners. work reads its two values from the tree
 * under its own keys and refuses to run when the first is near zero. It reports failure through
 * success and errorMessage instead of throwing. All labels and keys come from a static table
 * decoded when the class loads.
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

/**
 * NormalMoveoutWorker.
 *
 * Applies normal moveout to the ensemble using the values stored in the parameter tree.
 */
public class NormalMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Instance Variables.
	//
	protected Ensemble ensemble = null;
	protected float[] velocities = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget velocitySlider;
	protected SliderWidget muteSlider;

	/**
	 * Constructor.
	 */
	public NormalMoveoutWorker() {
		super();
		try {
			// Exceptions while filling these base-class fields are recorded, and construction
			// still completes.
			title = strings[13];
			category = strings[6];
			description = strings[3];
			hasEditor = true;
		} catch (Exception z) {
			ExceptionMonitor.add(z);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Get the unique string ID for this worker.
	//
	@Override
	public String uniqueID () {
		return NormalMoveoutWorker.strings[12];
	}

	/**
	 * @see com.SoldeBex.Windows.Parameter.IParameterWidgetListener#handleParameterWidgetChanged(java.lang.Object)
	 */
	public void handleParameterWidgetChanged (Object source) {
		try {
			// A change on either slider rewrites both values into the tree before broadcasting, so
			// listeners read the current pair.
			getParametersFromWidget ();
			broadcast (this, NormalMoveoutWorker.strings[7]);
		} catch (Exception z) {
			ExceptionMonitor.add (z);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Store the slider values in the parameter tree.
	//
	@Override
	public void getParametersFromWidget () {
		try {
			// Without a layout the sliders have not been created, so this guard keeps
			// velocitySlider and muteSlider from being dereferenced before editorWidget runs.
			if (layout == null) {
				return;
			}
			parameters.double_put (NormalMoveoutWorker.strings[13], velocitySlider.getDoubleValue());
			parameters.double_put (NormalMoveoutWorker.strings[5], muteSlider.getDoubleValue ());
		} catch (Exception z) {
			ExceptionMonitor.add (z);
		}
	}

	@Override
	public boolean hasEditorWidget () {
		return true;
	}

	@Override
	public JComponent editorWidget () throws Exception {
		try {
			if (layout == null) {
				layout = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 0, null);

				// Get preferences from tree.
				double velocity = parameters.double_get(NormalMoveoutWorker.strings[13], 2000.0);
				// Both values default to 2000.0 when the tree has no entry for them.
				double mute = parameters.double_get(NormalMoveoutWorker.strings[5], 2000.0);

				// The velocity slider spans 100.0 to 30000.0 and the mute slider 0.0 to 10000.0.
				// Each gets this worker as its first argument, and the worker implements
				// IParameterWidgetListener.
				velocitySlider = new SliderWidget (this, null, NormalMoveoutWorker.strings[2], 0, velocity, 100.0, 30000.0);
				muteSlider = new SliderWidget (this, null, NormalMoveoutWorker.strings[8], 0, mute, 0.0, 10000.0);

				// Only the velocity slider has its range unlocked; the mute slider is left as the
				// widget creates it.
				velocitySlider.setRangeLocked(false);

				Tools_FontChanger.changeSizeOfFont (velocitySlider, -1, null, true);
				Tools_FontChanger.changeSizeOfFont(muteSlider, -1, null, true);

				// The sliders are stacked vertically in creation order, followed by a stretch.
				layout.addComponent (velocitySlider, 0);
				layout.addComponent (muteSlider, 0);
				layout.addStretch (10);
			}
		} catch (Exception z) {
			ExceptionMonitor.add (z);
			throw z;
		}
		return layout;
	}

	protected void work(Ensemble ens) throws Exception {
		try {
			// The ensemble is stored first, so it is reported as output even when the moveout
			// below is rejected or fails.
			ensemble = ens;

			// Apply specified moveout.
			double m = parameters.double_get(NormalMoveoutWorker.strings[11], 0.0);
			double v = parameters.double_get(NormalMoveoutWorker.strings[4], 2000.0);
			// A first value within 0.001 of zero stops the worker with success false, and
			// applyNormalMoveout is not called. For example, 0.0, the default when the key is
			// missing, is rejected. The second value defaults to 2000.0.
			if (Math.abs (m) < 0.001) {
				success = false;
				errorMessage = NormalMoveoutWorker.strings[0];
				return;
			}
			// A false return is reported with its own table message. Exceptions take the catch
			// path and use the exception message instead.
			boolean ok = Tools_Ensemble.applyNormalMoveout (ensemble, m, v);
			if (!ok) {
				success = false;
				errorMessage = NormalMoveoutWorker.strings[1];
			}
		} catch (Exception z) {
			ExceptionMonitor.add (z);
			success = false;
			errorMessage = z.getMessage ();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Return the number of outputs for this worker.
	//
	public int outputCount () {
		return 1;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Return whether the specified output index is valid or not.
	//
	public boolean outputValid (int i) throws Exception {
		// Only index 0 exists, and it is valid once work has stored an ensemble.
		if (i != 0) {
			return false;
		}
		return (ensemble != null);
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Return the name of a specified output.
	//
	public String outputName (int i) throws Exception {
		if (i == 0) {
			return NormalMoveoutWorker.strings[9];
		}
		// Any index other than 0 gets a fallback name instead of an error.
		return NormalMoveoutWorker.strings[10];
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Return the specified output.
	//
	@Override
	public Ensemble output (int i) throws Exception {
		if (i == 0) {
			return ensemble;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams () {
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Encrypted Strings.
	//
	private static final String[] strings;

	// Decodes the string table.
	static {
		// Fourteen slots, one per decoded chunk, filled in order across both packed strings.
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// First chunk length; each later length is the char just after the previous chunk.
		char chunkLength = '\u0012';
		int pos = -1;
		outer:
		while (true) {
			// The first pass uses key 110 and the second key 52, each XORed with the seven-step
			// mask. Index 0 gives 110 ^ 66 = 44 in the first pass and 52 ^ 66 = 118 in the second.
			int key = 110;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					// The mask choice repeats every seven chars; for example, index 9 uses the
					// index 2 mask, 58.
					switch (index % 7) {
					case 0:
						mask = 66;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 58;
						break;
					case 3:
						mask = 120;
						break;
					case 4:
						mask = 87;
						break;
					case 5:
						mask = 109;
						break;
					default:
						mask = 7;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				// Decoded entries are interned, so equal keys share one String instance.
				String value = new String(chars).intern();
				// phase -1 means the first packed string and 0 the second. The table is assigned
				// only when the second string is used up.
				switch (phase) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					// First string exhausted: load the second string and its first chunk length,
					// reset pos to -1, and drop to the second-pass setup.
					packed = "";
					packedLength = "".length();
					chunkLength = '\u001d';
					pos = -1;
					break;
				}
				// The pos++ steps past the length char before the next chunk is cut.
				key = 52;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				phase = 0;
			}
		}
	}
}
