/*
 * Hands each incoming ensemble to the refraction context's moveout trend and keeps that same
 * ensemble as the worker's single output. The editor is a vertical layout that holds only a
 * stretch. The checkbox state is copied into the parameter tree only when both the layout and the
 * checkbox exist. Messenger notifications of a modified moveout trend, and actions from the
 * bilinear checkbox, are both turned into broadcasts to listeners; the checkbox path stores its
 * state first. Titles, IDs and parameter keys all come from a static table decoded when the class
 * loads.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * MoveoutTrendWorker.
 *
 * Passes the ensemble on to the moveout trend of the refraction context and rebroadcasts moveout trend changes.
 */
public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Instance Variables.
	//
	protected Ensemble ensemble = null;
	protected float[] velocities = null;
	protected LinearLayoutWidget layout;
	protected JCheckBox cb_bilinearTrend;
	protected SliderWidget sw_intraCubicBlocks;

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor.
	//
	public MoveoutTrendWorker () {
		super ();
		try {
			// Any exception while filling these base-class fields is recorded with
			// ExceptionMonitor, and construction still completes.
			title = strings[7];
			category = strings[0];
			description = strings[9];
			hasEditor = true;
			listensToMessenger = true;
		} catch (Exception z) {
			ExceptionMonitor.add (z);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Get the unique string ID for this worker.
	//
	@Override
	public String uniqueID () {
		return MoveoutTrendWorker.strings[3];
	}

	/** 
	 * @see com.SoldeBex.Shared.Messenger.Listener#handleMessenger(com.SoldeBex.Shared.Messenger.Message, java.lang.Object, java.lang.Object)
	 */
	public void handleMessenger (Messenger.Message message, Object c1, Object c2) {
		try {
			// Only MoveoutTrendModified is acted on; every other message is ignored, and a failed
			// broadcast is recorded rather than thrown.
			if (message == Messenger.Message.MoveoutTrendModified) {
				broadcast (this, MoveoutTrendWorker.strings[6]);
			}
		} catch (Exception z) {
			ExceptionMonitor.add (z);
		}
	}

	/**
	 * Parameter widget changes are ignored here; only checkbox actions, through actionPerformed,
	 * store state and broadcast.
	 */
	public void handleParameterWidgetChanged (Object source) {
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed (ActionEvent evt) {
		try {
			// Events from other sources are ignored. The checkbox state goes into the tree before
			// the broadcast, so listeners reacting to it read the new value.
			if (evt.getSource () == cb_bilinearTrend) {
				getParametersFromWidget ();
				broadcast (this, MoveoutTrendWorker.strings[8]);
			}
		} catch (Exception z) {
			ExceptionMonitor.add (z);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Store the widget state in the parameter tree.
	//
	@Override
	public void getParametersFromWidget () {
		try {
			// Until editorWidget has built the layout there is nothing to read, so the tree is
			// left untouched.
			if (layout == null) {
				return;
			}
			// The checkbox is stored as a boolean under its key only when it exists; otherwise the
			// tree keeps its previous value.
			if (cb_bilinearTrend != null) {
				parameters.bool_put (MoveoutTrendWorker.strings[5], cb_bilinearTrend.isSelected ());
			}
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
			// The layout is built lazily on the first call and reused afterwards. Failures are
			// recorded and then rethrown, so the caller learns that no editor exists.
			if (layout == null) {
				layout = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 0, null);
				layout.addStretch (10);
			}
		} catch (Exception z) {
			ExceptionMonitor.add (z);
			throw z;
		}
		return layout;
	}

	protected void work (Ensemble e) throws Exception {
		try {
			// The ensemble is kept even if applying the trend fails, so outputValid and output
			// still report it afterwards.
			ensemble = e;

			parameters.bool_get (strings[1], false);

			// The object passed on as output is the same ensemble handed to apply here, through
			// the shared RefractionContext instance.
			RefractionContext.instance ().moveoutTrend ().apply (ensemble, false);
		} catch (Exception z) {
			ExceptionMonitor.add (z);
			// Failures do not propagate: they become success false, with the exception message as
			// errorMessage.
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
		// Only index 0 exists, and it counts as valid once work has stored an ensemble.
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
			return MoveoutTrendWorker.strings[4];
		}
		// Any index other than 0 gets a fallback name from the table instead of an error.
		return MoveoutTrendWorker.strings[2];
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
		// Ten slots, filled in order: entry i is the i-th chunk decoded, across both packed
		// strings.
		String[] decoded = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = "".length ();
		// Length of the first chunk. After each chunk, the next char of the packed string gives
		// the next chunk's length, and the pos++ before cutting steps past that length char.
		char chunkLength = '\u0013';
		int pos = -1;
		outer:
		while (true) {
			// First-pass key; the second pass switches to 93 at the bottom of the inner loop.
			int key = 7;
			pos++;
			String chunk = packed.substring (pos, pos + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray ();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					// The seven masks repeat by index mod 7, and each char is XORed with key ^
					// mask. In the first pass, index 0 uses 7 ^ 106 = 109 and index 8 (8 % 7 = 1)
					// uses 7 ^ 121 = 126.
					switch (index % 7) {
					case 0:
						mask = 106;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 69;
						break;
					case 3:
						mask = 22;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 112;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String (chars).intern ();
				// phase is -1 for chunks of the first packed string and 0 for chunks of the
				// second.
				switch (phase) {
				case 0:
					// In the second pass the table is published only after its last chunk, and
					// that ends both loops.
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt (pos);
						break;
					}
					strings = decoded;
					break outer;
				default:
					// If more first-pass chunks remain, the outer loop restarts with key 7. Once
					// the first string is used up, the second packed string is loaded with its own
					// first length and pos reset to -1, and control drops to the second-pass setup
					// below.
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt (pos);
						continue outer;
					}
					packed = "";
					packedLength = "".length ();
					chunkLength = '\b';
					pos = -1;
					break;
				}
				// Second-pass setup: key 93 gives 93 ^ 106 = 55 at index 0, and pos++ skips the
				// length char just read.
				key = 93;
				pos++;
				chunk = packed.substring (pos, pos + chunkLength);
				phase = 0;
			}
		}
	}

}
