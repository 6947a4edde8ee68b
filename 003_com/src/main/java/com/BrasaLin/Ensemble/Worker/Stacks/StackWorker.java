/*
 * Swing-based ensemble worker that offers an editor for three numeric parameters and applies a
 * StackFilter to its input ensemble. The editor is built lazily. Any edit, Enter press or item
 * change funnels into applyWidgetValues, which stores the field values in the shared parameters
 * map and broadcasts. work() reads filter settings from parameters, stores the input, and runs the
 * filter. The stored input is then exposed as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
	/**
	 * One filter instance is kept for the worker's lifetime and is re-applied with fresh settings
	 * on every work call.
	 */
	protected StackFilter filter = new StackFilter();

	/**
	 * Set at the start of work and returned as output 0, so it stays null until work has run once.
	 */
	protected Ensemble ensemble = null;
	protected float[] samples = null;

	protected LinearLayoutWidget editorLayout;
	/**
	 * These stay null until editorWidget builds them, which is why getParametersFromWidget checks
	 * editorLayout first.
	 */
	protected JTextField sizeField, spacingField, countField;

	private static final String[] STRINGS;

	static {
		// Decodes the XOR-masked string table; each following chunk is prefixed by its length.
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 11;
		int position = -1;
		int key = 42;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 64;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 101;
						break;
					case 3:
						mask = 94;
						break;
					case 4:
						mask = 80;
						break;
					case 5:
						mask = 72;
						break;
					default:
						mask = 95;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 15;
			position = -1;
			key = 31;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	/**
	 * Errors are logged rather than thrown, so construction always completes even if a lookup
	 * fails.
	 */
	public StackWorker () {
		try {
			name = STRINGS[0];
			category = STRINGS[2];
			description = STRINGS[16];
			enabled = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID () {
		return STRINGS[1];
	}

	public void handleParameterWidgetChanged (Object dataProvider) {
		applyWidgetValues();
	}

	@Override
	public void getParametersFromWidget () {
		// Without this guard, applyWidgetValues would read fields that were never created.
		if (editorLayout == null) return;
		applyWidgetValues();
	}

	@Override
	public boolean hasEditorWidget () {
		return true;
	}

	@Override
	public JComponent editorWidget () throws Exception {
		try {
			// The editor is built once; later calls return the same layout. Missing keys fall back
			// to count 2, size 48 and spacing 16.
			if (editorLayout == null) {
				RefractionContext rc = RefractionContext.getInstance();
				rc.prepare();
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				int cellCount = parameters.int_get(STRINGS[15], 2);
				double cellSize = parameters.double_get(STRINGS[14], 48);
				double cellSpacing = parameters.double_get(STRINGS[5], 16);
				sizeField = new JTextField(Double.toString(cellSize));
				spacingField = new JTextField(Double.toString(cellSpacing));
				countField = new JTextField(Integer.toString(cellCount));
				sizeField.addActionListener(this);
				spacingField.addActionListener(this);
				countField.addActionListener(this);
				// Each addSimple call fills the next row because y is incremented after use.
				GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, 0);
				int y = 0;
				g.addSimple(y++, new JLabel(STRINGS[10]), sizeField);
				g.addSimple(y++, new JLabel(STRINGS[6]), spacingField);
				g.addSimple(y++, new JLabel(STRINGS[18]), countField);
				editorLayout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
			}
			return editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void applyWidgetValues () {
		try {
			// All reads and puts share one try, so a failure on an earlier field skips the later
			// puts and the broadcast.
			int cellCount = Tools_Widget.extractInteger(countField, 1, 1, 10);
			parameters.int_put(STRINGS[15], cellCount);
			double cellSize = Tools_Widget.extractDouble(sizeField, 100, 32, 500);
			parameters.double_put(STRINGS[14], cellSize);
			double cellSpacing = Tools_Widget.extractDouble(spacingField, 8, 4, 64);
			parameters.double_put(STRINGS[5], cellSpacing);
			// The broadcast runs only after all three values are stored, so listeners see a
			// complete set.
			broadcast(this, STRINGS[3]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName () {
		try {
			// An absent key yields an empty suffix, so the name is just the prefix; any exception
			// returns an empty string.
			String s = parameters.string_get(STRINGS[9], "");
			return STRINGS[13] + s;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return "";
		}
	}

	/**
	 * Intentionally empty, so the fields are not refreshed when parameters change elsewhere.
	 */
	public void reloadEditorWidgetFromParams () {
	}

	@Override
	public void itemStateChanged (ItemEvent e) {
		applyWidgetValues();
	}

	@Override
	public void actionPerformed (ActionEvent e) {
		applyWidgetValues();
	}

	protected void work (Ensemble input) throws Exception {
		try {
			ensemble = input;
			int filterCount = parameters.int_get(STRINGS[7], 2);
			double filterSize = parameters.double_get(STRINGS[8], 48);
			double stackSpacing = parameters.double_get(STRINGS[12], 16);
			double filterOffset = parameters.double_get(STRINGS[17], 0);

			// Spacing is capped at half the filter size. For example, size 48 with spacing 30
			// passes 24, while spacing 16 passes unchanged. The offset is set only after apply.
			filter.apply(input, filterCount, (float) filterSize, (float) Math.min(stackSpacing, filterSize / 2));
			filter.setOffset(filterOffset);
		} catch (Exception e) {
			// Failures are reported through succeeded and errorMessage instead of being thrown.
			// The ensemble field already holds the input because it is assigned first.
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount () {
		return 1;
	}

	public boolean outputValid (int index) throws Exception {
		// Only index 0 exists, and it is valid once work has stored a non-null ensemble.
		if (index != 0) return false;
		return ensemble != null;
	}

	public String outputName (int index) throws Exception {
		if (index == 0) return STRINGS[4];
		return STRINGS[11];
	}

	@Override
	public Ensemble output (int index) throws Exception {
		// Any other index yields null, matching outputCount of 1.
		if (index == 0) return ensemble;
		return null;
	}
}
