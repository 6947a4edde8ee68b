/*
 * Builds ensembles of single synthetic traces by sampling a stack-model interpolator at
 * inline/crossline positions and tagging each trace with its position headers. It also passes
 * through, as its one output, whatever ensemble was last given to work. scanInlines or scanGrid
 * reads the source trace table to set the ranges, the starting counters and totalEnsembles. Each
 * call to hasMoreEnsembles then advances one step, fills outputEnsemble and increments
 * ensemblesWritten, which percentDone compares with that total. Sample count and interval come
 * from the parameter store, which a lazily built Swing form can update.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackInterpolator;
import com.BrasaLin.Stack.StackModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GridImportWorker extends EnsembleWorker_Base implements 
	ItemListener {
	
	public GridImportWorker() {
		try {
			// A failure is recorded with ExceptionMonitor and not thrown, so the worker is still
			// constructed with whatever fields were set before it.
			displayName = strings[9];
			description = strings[16];
			category = strings[1];
			needsInput = false;
			isInput = true;
			isOutput = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} /* End of GridImportWorker constructor method. */

	@Override
	public String uniqueID() {
		return strings[10];
	} /* End of uniqueID method. */
	
	/**
	 * Parses the trace table to decide the range of inline values to be imported.
	 * @return <B>true</B> if more than one inline value is found. <B>false</B> 
	 * otherwise or on error.
	 */
	protected boolean scanInlines() {
		// The flag is read once; when it is nonzero the scan stops after the first row, so the
		// ranges then come from that row alone.
		final int flag = ImportState.getFlag();
		try {
			int inline;
			long row;
			ITraceTable table;
			int idx;
			// Sentinels let the first row set both bounds; on an empty table min stays above max
			// and the method returns false.
			minInline = Integer.MAX_VALUE;
			maxInline = Integer.MIN_VALUE;
			table = processor.getSource().traceTable();
			idx = table.column_indexOfColumn(strings[21]);
			row = 0L;
			while (true) {
				if (row < table.rowCount()) {
					inline = table.getInt(row, idx);
					maxInline = Math.max(maxInline, inline);
					minInline = Math.min(minInline, inline);
					row++;
					if (flag != 0) break;
					continue;
				}
				nextTrace = minInline;
				// Example: inline values 100 to 104 give nextTrace = 100 and totalEnsembles = 5.
				totalEnsembles = maxInline - minInline + 1;
				break;
			}
			// True only when at least two distinct inline values were seen.
			return minInline < maxInline;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	} /* End of scanInlines method. */
	
	/**
	 * Parses the trace table to decide the ranges of inline and crossline 
	 * values to be imported.
	 * @return <B>true</B> if more than one inline value is found. <B>false</B> 
	 * otherwise or on error.
	 */
	protected boolean scanGrid() {
		final int flag = ImportState.getFlag();
		try {
			int crossline;
			int inline;
			long row;
			ITraceTable table;
			int idxCrossline;
			int idxInline;
			minInlineGrid = Integer.MAX_VALUE;
			maxInlineGrid = Integer.MIN_VALUE;
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			table = processor.getSource().traceTable();
			idxInline = table.column_indexOfColumn(strings[17]);
			idxCrossline = table.column_indexOfColumn(strings[22]);
			row = 0L;
			while (true) {
				if (row < table.rowCount()) {
					inline = table.getInt(row, idxInline);
					crossline = table.getInt(row, idxCrossline);
					maxInlineGrid = Math.max(maxInlineGrid, inline);
					minInlineGrid = Math.min(minInlineGrid, inline);
					maxCrossline = Math.max(maxCrossline, crossline);
					minCrossline = Math.min(minCrossline, crossline);
					row++;
					if (flag != 0) break;
					continue;
				}
				// Starts one below the minimum because hasMoreEnsembles increments before use, so
				// the first ensemble lands on minInlineGrid.
				currentInline = minInlineGrid - 1;
				currentCrossline = minCrossline;
				// The cast to long comes before the multiply so large ranges do not overflow int;
				// inlines 10 to 12 and crosslines 1 to 4 give 3 * 4 = 12.
				totalEnsembles = (long) (maxInlineGrid - minInlineGrid + 1) *
					(maxCrossline - minCrossline + 1);
				break;
			}
			return minInlineGrid < maxInlineGrid;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	} /* End of scanGrid method. */
	
	@Override
	public boolean hasMoreEnsembles() {
		final int flag = ImportState.getFlag();
		try {
			boolean reverse;
			RefractionContext context;
			StackModel model;
			String modelName;
			EnsembleTrace trace;
			int inlineEntry;
			int crosslineEntry;
			int worldXEntry;
			int worldYEntry;
			float[] samples;
			double worldX;
			double worldY;
			// The reverse setting is pushed to processor on every call, before any trace is
			// checked.
			reverse = parameters.bool_get(strings[4], false);
			processor.setFlag(reverse);
			outputEnsemble.clearTraces(false);
			context = RefractionContext.getInstance();
			// Built only on the first call: sample count, interval and the first model name are
			// read once and kept for the rest of the run.
			if (interpolator == null) {
				sampleCount = parameters.int_get(strings[13], 500);
				sampleInterval = (float) parameters.double_get(strings[11], 4.0);
				model = context.getModel();
				modelName = (String) model.getNames().get(0);
				interpolator = model.createInterpolator(modelName);
				interpolator.configure(0.0F, sampleInterval, sampleCount);
			}
			try {
				if (processor.hasNextTrace()) {
					/* Grid mode: step along the inline, wrapping to the next crossline. */
					if (currentInline >= maxInlineGrid) {
						currentInline = minInlineGrid;
						currentCrossline++;
					}
					// Iteration ends once the crossline counter reaches maxCrossline, checked
					// before the inline is advanced.
					if (currentCrossline >= maxCrossline) return false;
					currentInline++;
					// The geometry converts the grid position to world coordinates, which are then
					// read back from its worldX and worldY fields.
					context.getGeometry().setInlineCrossline(currentInline, currentCrossline);
					worldX = context.getGeometry().worldX;
					worldY = context.getGeometry().worldY;
					samples = interpolator.interpolate(worldX, worldY);
					// Cleared again so the ensemble holds exactly the one trace added below.
					outputEnsemble.clearTraces(false);
					// Header entries are added on each call, and the returned indexes are what the
					// putInt and putDouble calls below use.
					inlineEntry = outputEnsemble.dictionary().addEntry(strings[2], strings[14], DataType.Int);
					crosslineEntry = outputEnsemble.dictionary().addEntry(strings[3], strings[20], DataType.Int);
					worldXEntry = outputEnsemble.dictionary().addEntry(strings[3], strings[6], DataType.Double);
					worldYEntry = outputEnsemble.dictionary().addEntry(strings[3], strings[8], DataType.Double);
					trace = outputEnsemble.addTrace();
					try {
						// The first sampleCount interpolated samples go in with origin 0 and the
						// configured interval, matching the interpolator's configure call.
						trace.data().insertArray(samples, sampleCount);
						trace.data().setFirstSampleCoord(0.0F);
						trace.data().setSampleInterval(sampleInterval);
						trace.header().putInt(inlineEntry, currentInline);
						trace.header().putInt(crosslineEntry, currentCrossline);
						trace.header().putDouble(worldXEntry, worldX);
						trace.header().putDouble(worldYEntry, worldY);
						// Only with a zero flag does grid mode return here; otherwise control
						// falls through to the inline-only step below.
						if (flag == 0) {
							processor.setFlag(false);
							ensemblesWritten++;
							return true;
						}
					} catch (Exception e) {
						throw wrapException(e);
					}
				}
				/* Inline-only mode. */
				if (nextTrace >= maxInline) return false;
				// In inline-only mode nextTrace advances by one per call until it reaches
				// maxInline.
				nextTrace++;
			} catch (Exception e) {
				throw wrapException(e);
			}
			// Each successful step clears the processor flag and counts one written ensemble.
			processor.setFlag(false);
			ensemblesWritten++;
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	} /* End of hasMoreEnsembles method. */
	
	public long getTotalEnsembles() {
		return totalEnsembles;
	} /* End of getTotalEnsembles method. */
	
	public long getEnsemblesWritten() {
		return ensemblesWritten;
	} /* End of getEnsemblesWritten method. */
	
	@Override
	public double percentDone() {
		double result = 0;
		// The guard avoids dividing by zero before a scan; 3 written of 12 gives 25.0.
		if (totalEnsembles > 0)
			result = 100.0 * ensemblesWritten / totalEnsembles;
		return result;
	} /* End of percentDone method.*/
	
	@Override
	public Ensemble nextEnsemble() {
		return outputEnsemble;
	} /* End of nextEnsemble method. */
	
	@Override
	public void getParametersFromWidget() {
		try {
			// The text fields exist only after editorWidget has run, so nothing is read before
			// then.
			if (editorLayout == null) return;
			double interval;
			final int max;
			final int min;
			int value;
			interval = Tools_Widget.extractDouble(sampleIntervalField, 4.0, 1.0, 0.0);
			max = 5000;
			min = 5;
			// Sample count falls back to 500 and is passed the bounds 5 and 5000.
			value = Tools_Widget.extractInteger(sampleCountField, 500, min, max);
			parameters.double_put(strings[15], interval);
			parameters.int_put(strings[18], value);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	} /* End of hasEditorWidget method. */
	
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			GridLayoutWidget grid;
			if (editorLayout == null) {
				// Built once; later calls return the same component with the same fields.
				editorLayout = LinearLayoutWidget.vert(3, null);
				sampleCountField = new JTextField(parameters.string_get(strings[13], strings[0]));
				sampleIntervalField = new JTextField(parameters.string_get(strings[11], ""));
				grid = editorLayout.createGridLayoutWidget(0, 0);
				grid.addSimple(0, new JLabel(strings[5]), sampleIntervalField);
				grid.addSimple(0, new JLabel(strings[19]), sampleCountField);
				editorLayout.addStretch(10);
				// Copies the initial field contents into the parameters so they match the form.
				getParametersFromWidget();
			}
			return editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// Logged and then rethrown so the caller still sees the failure.
			throw e;
		}
	} /* End of editorWidget method. */
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			// Any item change re-reads both text fields into the parameters.
			getParametersFromWidget();
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	} /* End of itemStateChanged method. */
	
	public void reloadEditorWidgetFromParams() {
	} /* End of reloadEditorWidgetFromParams method. */
	
	protected LinearLayoutWidget editorLayout = null;
	protected JTextField sampleIntervalField;
	protected Ensemble inputEnsemble = null;
	protected StackInterpolator interpolator;
	/**
	 * One instance is reused: nextEnsemble returns this same object, so its contents must be used
	 * before the next hasMoreEnsembles call replaces them.
	 */
	protected Ensemble outputEnsemble = new Ensemble();
	protected RefractionContext processor;
	/**
	 * These defaults match the parameter defaults read in hasMoreEnsembles.
	 */
	protected float sampleInterval = 4.0F;
	protected int sampleCount = 500;
	/** Minimum inline value found by <B>scanGrid</B>. */
	protected int minInlineGrid = Integer.MAX_VALUE;
	/** Maximum inline value found by <B>scanGrid</B>. */
	protected int maxInlineGrid = Integer.MIN_VALUE;
	/** Minimum crossline value found by <B>scanGrid</B>. */
	protected int minCrossline = Integer.MAX_VALUE;
	/** Maximum crossline value found by <B>scanGrid</B>. */
	protected int maxCrossline = Integer.MIN_VALUE;
	/** Minimum inline value found by <B>scanInlines</B>. */
	protected int minInline = Integer.MAX_VALUE;
	/** Maximum inline value found by <B>scanInlines</B>. */
	protected int maxInline = Integer.MIN_VALUE;
	protected int currentInline;
	protected int currentCrossline;
	/**
	 * Current inline for the inline-only path, set by scanInlines.
	 */
	protected int nextTrace;
	protected JTextField sampleCountField;
	/**
	 * Set by either scan method; zero until one runs, which makes percentDone report 0.
	 */
	protected long totalEnsembles = 0L;
	protected long ensemblesWritten = 0L;
	protected long[] sampleBuffer = new long[1000];
	/**
	 * Filled once by the static initializer and shared by all instances for labels and keys.
	 */
	private static final String[] strings;
	
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Only stores the reference; output 0 hands back the same object.
			inputEnsemble = ensemble;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	} /* End of work method. */
	
	public int outputCount() {
		return 1;
	} /* End of outputCount method. */
	
	public boolean outputValid(int idx) throws Exception {
		// Output 0 is valid only after work has supplied an ensemble.
		if (idx != 0) return false;
		return inputEnsemble != null;
	} /* End of outputValid method. */
	
	public String outputName(int iname) throws Exception {
		// Index 0 has its own name; every other index shares a second one.
		if (iname == 0) return strings[7];
		return strings[12];
	} /* End of outputName method. */
	
	@Override
	public Ensemble output(int idx) throws Exception {
		if (idx == 0) return inputEnsemble;
		return null;
	} /* End of output method. */

	/* Decodes the class's string table. */
	static {
		// Fills the 23-entry table in two passes over different sources: each chunk's length is
		// taken from the character before it, and each character is XORed with the pass key (30,
		// then 2) combined with a position mask.
		String[] decoded = new String[23];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\003';
		int position = -1;
		int key;
		int mode;
		String chunk;
		outer: for (;;) {
			key = 30;
			position++;
			chunk = encoded.substring(position, position + chunkLength);
			mode = -1;
			for (;;) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					// The mask cycles through seven values by character index within the chunk.
					switch (k % 7) {
					case 0:
						mask = 33;
						break;
					case 1:
						mask = 56;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 39;
						break;
					case 4:
						mask = 107;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 19;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				decoded[count++] = value;
				position += chunkLength;
				// mode is -1 in the first pass and 0 in the second; only the second pass ends the
				// outer loop when its source runs out.
				if (mode == 0) {
					if (position >= length) break outer;
					chunkLength = encoded.charAt(position);
				} else {
					if (position < length) {
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					length = "".length();
					chunkLength = '\005';
					position = -1;
				}
				key = 2;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
		strings = decoded;
	}

	private static Exception wrapException(final Exception exc) {
		// Returns the same exception unchanged, so callers rethrow the original type and message.
		return exc;
	} /* End of wrapException method. */

} /* End of GridImportWorker class. */
