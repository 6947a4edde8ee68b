/*
 * Provides a pipeline worker that takes an input ensemble, runs the refraction model's delay-time
 * calculator on it with five on/off options, and hands the same ensemble on as its single output.
 * A Swing panel of five checkboxes is built once, on first request, and each click copies all
 * checkbox states into the parameter map and then broadcasts. work reads those flags, checks the
 * model's data and layer boundaries, and reports calculation failures through succeeded and
 * errorMessage. A static pending message, set to empty by editorWidget when the model has a
 * current state, makes work apply model flags afterwards. Every non-empty string the class uses
 * comes from a lookup table filled in a static initializer.
 */
package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator2;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DelayTimeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

	// --- Data Member Variable Declarations ---
	protected LinearLayoutWidget editorLayout;
	/**
	 * These five boxes stay null until editorWidget first runs, which is why
	 * getParametersFromWidget checks editorLayout before touching them.
	 */
	protected JCheckBox primaryCheckBox;
	protected JCheckBox secondaryCheckBox;
	protected JCheckBox tertiaryCheckBox;
	protected JCheckBox quaternaryCheckBox;
	protected JCheckBox quinaryCheckBox;
	/**
	 * Shared by all instances; while it is null, work skips the flag step.
	 */
	private static String pendingMessage;

	static {

		// This block runs before the lookup-table block below, so it must not read lookupStrings.
		setPendingMessage(null);
	}

	/**
	 * Class initialization, including the lookup table, has finished before this runs; an
	 * exception is logged and the fields keep whatever values they already had.
	 */
	public DelayTimeWorker() {

		try {

			displayName = lookupStrings[22];
			description = lookupStrings[8];
			category = lookupStrings[15];
			usesInput = true;
			usesOutput = true;
		} catch (Exception e) {

			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {

		return lookupStrings[9];
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {

			// All five states are copied on every click, so the map reflects the whole panel and
			// not only the box that fired.
			getParametersFromWidget();
			broadcast(this, lookupStrings[10]);
		} catch (Exception except) {

			ExceptionMonitor.add(except);
		}
	}

	/**
	 * Does nothing; checkbox changes arrive through actionPerformed instead.
	 */
	public void handleParameterWidgetChanged(Object source) {

	}

	@Override
	public void getParametersFromWidget() {

		try {

			// --- If there isn't a widget to get the parameters from ---
			if (editorLayout == null)
				return;

			// --- Gather Parameters from Widget ---
			parameters.bool_put(lookupStrings[7], primaryCheckBox.isSelected());
			parameters.bool_put(lookupStrings[2], tertiaryCheckBox.isSelected());
			parameters.bool_put(lookupStrings[11], secondaryCheckBox.isSelected());
			parameters.bool_put(lookupStrings[13], quaternaryCheckBox.isSelected());
			parameters.bool_put(lookupStrings[18], quinaryCheckBox.isSelected());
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

		getPendingMessage();

		LinearLayoutWidget widget;
		// The panel is built only once and then reused, so later calls return the same component
		// with its live checkbox states and do not re-read the parameters.
		try {

			// --- If you haven't yet created the widget ---
			if (editorLayout == null) {

				// --- Create Widget ---
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// --- Page Title ---
				JLabel pageTitle = new JLabel(lookupStrings[5]);
				editorLayout.addComponent(pageTitle, 0);
				editorLayout.createGapLabel(15);

				// --- Page Description ---
				JLabel pageText = new JLabel(lookupStrings[6]);
				editorLayout.addComponent(pageText, 0);
				editorLayout.createGapLabel(15);

				// --- Calculate UI States ---
				boolean shouldCalculateSecondary = parameters.bool_get(lookupStrings[3], true);
				boolean shouldCalculateTertiary = parameters.bool_get(lookupStrings[23], true);
				// Each option defaults to true when the map has no entry for its key.
				boolean shouldCalculatePrimary = parameters.bool_get(lookupStrings[12], true);
				boolean shouldCalculateQuaternary = parameters.bool_get(lookupStrings[1], true);
				boolean shouldCalculateQuinary = parameters.bool_get(lookupStrings[17], true);

				// --- Checkboxes ---
				this.primaryCheckBox= new JCheckBox(lookupStrings[0]);
				this.secondaryCheckBox = new JCheckBox(lookupStrings[19]);
				this.tertiaryCheckBox = new JCheckBox(lookupStrings[4]);
				this.quaternaryCheckBox = new JCheckBox(lookupStrings[21]);
				this.quinaryCheckBox = new JCheckBox(lookupStrings[20]);

				// --- Set States ---
				this.primaryCheckBox.setSelected(shouldCalculatePrimary);
				this.secondaryCheckBox.setSelected(shouldCalculateSecondary);
				this.quaternaryCheckBox.setSelected(shouldCalculateQuaternary);
				this.tertiaryCheckBox.setSelected(shouldCalculateTertiary);
				this.quinaryCheckBox.setSelected(shouldCalculateQuinary);

				// --- Add Checkboxes to UI ---
				editorLayout.addComponent(primaryCheckBox, 0);
				editorLayout.addComponent(secondaryCheckBox, 0);
				editorLayout.addComponent(tertiaryCheckBox, 0);
				editorLayout.addComponent(quaternaryCheckBox, 0);
				editorLayout.addComponent(quinaryCheckBox, 0);
				primaryCheckBox.addActionListener(this);
				// This worker listens to every box, so any click runs actionPerformed.
				secondaryCheckBox.addActionListener(this);
				quaternaryCheckBox.addActionListener(this);
				tertiaryCheckBox.addActionListener(this);
				quinaryCheckBox.addActionListener(this);

				// --- Add Stretch At End ---
				editorLayout.addStretch(10);
			}

			widget = editorLayout;
		} catch (Exception e) {

			ExceptionMonitor.add(e);
			// Logged and rethrown, so callers see panel construction failures.
			throw e;
		}

		// Checked on every call, not only at first build; once set to empty, the message stays
		// non-null until reset, so later work calls apply the flags.
		if (RefractionModel2.getCurrentState() != null) {

			setPendingMessage("");
		}

		// --- Return Widget ---
		return widget;
	}

	protected void work(Ensemble ens) throws Exception {

		// --- Hold assigned message for later ---
		String storedMessage = DelayTimeWorker.getPendingMessage();

		// The input is stored first so outputValid allows the connection even when invalid data
		// makes this run return early.
		try {

			// --- Storing Input Ensemble ---
			inputEnsemble = ens;

			// --- If the data is not valid, do not try to run ---
			if (!RefractionModel2.getData().isValid())
				return;

			// --- Get Delay Time Calculator ---
			DelayTimeCalculator2 watcher = RefractionModel2.getDelayTimeCalculator();

			// --- If there is nothing to calculate the delay times on ---
			if (watcher.getLayerModel().getBoundaryCount() < 1) {

				// --- Exit without working ---
				succeeded = false;
				// A layer model with zero boundaries fails the run with a stored message instead
				// of calling calculate.
				errorMessage = lookupStrings[14];
				return;
			}

			// --- Calculate the Delay Times ---
			boolean shouldCalculateSecondary = parameters.bool_get(lookupStrings[11], true);
			boolean shouldCalculatePrimary = parameters.bool_get(lookupStrings[7], true);
			boolean shouldCalculateQuaternary = parameters.bool_get(lookupStrings[13], true);
			boolean shouldCalculateTertiary = parameters.bool_get(lookupStrings[2], true);
			boolean shouldCalculateQuinary = parameters.bool_get(lookupStrings[18], true);
			watcher.calculate(ens, shouldCalculateSecondary, shouldCalculatePrimary, shouldCalculateQuaternary, shouldCalculateTertiary, shouldCalculateQuinary);
		} catch (Exception e) {

			// The failure is logged and reported, and the method still goes on to the flag step
			// below.
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}

		try {

			// Reached only when the try above completes or catches an exception; its early returns
			// skip this step.
			if (storedMessage != null) {

				// Passes a one-element array holding zero.
				RefractionModel2.applyFlags(new int[1]);
			}
		} catch (Exception except) {

			throw passThrough(except);
		}
	}

	public int outputCount() {

		return 1;
	}

	/**
	 * Only index 0 is valid, and only after work has stored an input ensemble.
	 */
	public boolean outputValid(int idx) throws Exception {

		try {

			// --- Invalid Index ---
			if (idx != 0)
				return false;

			// --- If there is no input to connect to, do not allow the connection ---
			if (inputEnsemble == null)
				return false;

			// --- Permit output ---
			return true;
		} catch (Exception except) {

			throw passThrough(except);
		}
	}

	public String outputName(int idx) throws Exception {

		try {

			switch (idx) {

			case 0:

				return lookupStrings[16];
			default:

				// Any other index returns a fallback name instead of throwing.
				return lookupStrings[24];
			}
		} catch (Exception except) {

			throw passThrough(except);
		}
	}

	@Override
	public Ensemble output(int idx) throws Exception {

		try {

			switch (idx) {

			case 0:

				// Output 0 is the very object that work passed to the calculator; every other
				// index gives null.
				return inputEnsemble;
			default:

				return null;
			}
		} catch (Exception except) {

			throw passThrough(except);
		}
	}

	public static void setPendingMessage(String pendingMessage) {
		DelayTimeWorker.pendingMessage = pendingMessage;
	}

	public static String getPendingMessage() {
		return pendingMessage;
	}

	public void reloadEditorWidgetFromParams() {

	}

	/**
	 * Returns its argument unchanged, so throw passThrough(e) rethrows the original exception.
	 */
	private static Exception passThrough(Exception exception) {

		return exception;
	}

	// --- Reference Data Member Variables ---
	protected Ensemble inputEnsemble = null;
	protected float[] delayValues = null;
	private static final String[] lookupStrings;

	// --- Decode the lookup strings: length-prefixed chunks, each XORed with a key and a 7-entry mask ---
	static {

		// Holds 25 entries; each decoded chunk fills the next slot in order and is interned.
		String[] decoded = new String[25];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 27;
		// Starts at -1 so the first increment lands on index 0; after that each increment steps
		// over the length character read after the previous chunk.
		int position = -1;
		int key = 43;
		boolean secondBlock = false;
		while (true) {

			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int j = 0; j < chars.length; j++) {

				int mask;
				switch (j % 7) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 110;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 126;
					break;
				case 4:
					mask = 87;
					break;
				case 5:
					mask = 111;
					break;
				default:
					mask = 127;
					break;
				}
				// Each char is XORed with key ^ mask, where mask cycles every seven positions; for
				// j = 8 in the first block, j % 7 = 1 gives mask 110, and 43 ^ 110 = 69.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			// If characters remain, the char right after this chunk gives the next chunk's length.
			if ((position += chunkLength) < encodedLength) {

				chunkLength = encoded.charAt(position);
				continue;
			}

			// The loop ends once the second block is used up; the end of the first block instead
			// switches to the second, with key 81 and a first length of 24.
			if (secondBlock)
				break;

			// --- Switch to the second encoded block ---
			encoded = "";
			encodedLength = "".length();
			chunkLength = 24;
			position = -1;
			key = 81;
			secondBlock = true;
		}
		lookupStrings = decoded;
	}
}
