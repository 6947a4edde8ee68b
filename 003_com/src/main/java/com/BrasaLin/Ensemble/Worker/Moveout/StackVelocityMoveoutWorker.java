package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackWindow;
import com.BrasaLin.Stack.RuntimeFlags;
import com.BrasaLin.Stack.RuntimeFlagsStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * StackVelocityMoveoutWorker.
 *
 * Shows the ensemble in the stack window, using the first runtime flags entry of the refraction context.
 */
public class StackVelocityMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

	// ------------------------------------------------------------------------------
	// Stack window instance.
	//
	protected StackWindow picker;

	// ------------------------------------------------------------------------------
	// Instance Variables.
	//
	protected Ensemble ensemble;
	protected float[] velocities;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;

	// ------------------------------------------------------------------------------
	// Integer table, handed in while the strings are decoded.
	//
	private static int[] table;

	// ------------------------------------------------------------------------------------------------------------------------------
	// Encrypted Strings.
	//
	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = "".length ();
		int[] values = new int[5];
		char chunkLength = '\u0007';
		setTable (values);
		int pos = -1;
		outer:
		while (true) {
			int key = 105;
			pos++;
			String chunk = packed.substring (pos, pos + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray ();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 105;
						break;
					case 1:
						mask = 96;
						break;
					case 2:
						mask = 112;
						break;
					case 3:
						mask = 29;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 117;
						break;
					default:
						mask = 92;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String (chars).intern ();
				switch (phase) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt (pos);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength) {
						chunkLength = packed.charAt (pos);
						continue outer;
					}
					packed = "";
					packedLength = "".length ();
					chunkLength = '\t';
					pos = -1;
					break;
				}
				key = 1;
				pos++;
				chunk = packed.substring (pos, pos + chunkLength);
				phase = 0;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor.
	//
	public StackVelocityMoveoutWorker () {
		super ();
		picker = new StackWindow ();
		try {
			title = strings[1];
			category = strings[4];
			description = strings[0];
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
		return StackVelocityMoveoutWorker.strings[5];
	}

	/**
	 * @see com.SoldeBex.Shared.Messenger.Listener#handleMessenger(com.SoldeBex.Shared.Messenger.Message, java.lang.Object, java.lang.Object)
	 */
	public void handleMessenger (Messenger.Message m, Object c1, Object c2) {
	}

	public void handleParameterWidgetChanged (Object source) {
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed (ActionEvent evt) {
	}

	@Override
	public void getParametersFromWidget () {
		try {
			if (layout == null) {
				return;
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
			ensemble = e;

			if (ensemble.traceCount() < 1) {
				return;
			}

			ensemble.trace (0).data ().length ();

			RuntimeFlagsStore mg = RefractionContext.instance ().runtimeFlagsStore ();
			String key = (String) mg.keys ().get (0);
			RuntimeFlags flags = mg.flags (key);

			picker.show (ensemble, flags, 0.0F, 35.0);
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
			return StackVelocityMoveoutWorker.strings[3];
		}
		return StackVelocityMoveoutWorker.strings[2];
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

	public static void setTable(int[] table) {
		StackVelocityMoveoutWorker.table = table;
	}

	public static int[] getTable() {
		return table;
	}

}
