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
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.InterpolatorRegistry;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Worker that yields all nodes in a grid
 */
public class GridImportWorker
extends EnsembleWorker_Base
implements ItemListener {

	/** ensemble output for the current iteration */
	protected Ensemble outputEnsemble = null;

	/** Number of ensembles generated */
	protected long ensemblesDone = 0;

	/** total Number of ensembles to generate */
	protected long totalEnsembles = 0;

	protected long[] lineBuffer = new long[1000];

	/** ensemble data for the current output */
	protected Ensemble currentEnsemble = new Ensemble();

	private static final String[] strings;

	// Decodes the string table: two blobs of length-prefixed parts, each XORed with a per-blob key
	static {
		String[] decoded = new String[23];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char partLength = '\u0007';
		int pos = -1;
		int key = 76;
		boolean secondBlob = false;
		while(true) {
			pos++;
			char[] chars = blob.substring(pos, pos + partLength).toCharArray();
			for(int k = 0; k < chars.length; k++) {
				int mask;
				switch(k % 7) {
					case 0: mask = 62; break;
					case 1: mask = 107; break;
					case 2: mask = 95; break;
					case 3: mask = 109; break;
					case 4: mask = 127; break;
					case 5: mask = 14; break;
					default: mask = 58; break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if((pos += partLength) < blobLength) {
				partLength = blob.charAt(pos);
				continue;
			}
			if(secondBlob)
				break;
			secondBlob = true;
			blob = "";
			blobLength = blob.length();
			partLength = '\t';
			pos = -1;
			key = 114;
		}
		strings = decoded;
	}

	public GridImportWorker() {
		try {
			name = strings[13];
			category = strings[11];
			description = strings[10];
			acceptsInput = false;
			isGenerator = true;
			isSource = true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	@Override public String uniqueID() { return strings[1]; }

	/** smallest index scanned in the inline header */
	protected int minValue = Integer.MAX_VALUE;
	/** largest value found in the inline headers */
	protected int maxValue = Integer.MIN_VALUE;
	/** current inline or trace index */
	protected int currentIndex;

	/** smallest index scanned in the inline header */
	protected int minInline = Integer.MAX_VALUE;
	/** inline iterator */
	protected int inlineIndex;
	/** largest value found in the inline headers */
	protected int maxInline = Integer.MIN_VALUE;
	/** smallest index scanned in the crossline header */
	protected int minCrossline = Integer.MAX_VALUE;
	/** crossline iterator */
	protected int crosslineIndex;
	/** largest value found in the crossline headers */
	protected int maxCrossline = Integer.MIN_VALUE;
	/** refraction session for ensemble updates */
	protected RefractionSession session;
	/** interpolator for grid calculations */
	protected Interpolator interpolator;
	/** sample interval in ensemble output */
	protected float sampleInterval = 4f;
	/** number of samples in output ensemble */
	protected int sampleCount = 500;

	protected LinearLayoutWidget editorLayout = null;
	protected JTextField sampleIntervalField;
	protected JTextField sampleCountField;

	/** Scan the input trace table for inline identifiers */
	protected boolean scanInlineRange() {
		try {
			minValue = Integer.MAX_VALUE;
			maxValue = Integer.MIN_VALUE;
			ITraceTable traceTable = session.traceSource().traceTable();
			int inlineIdx = traceTable.column_indexOfColumn(strings[19]);
			int v;
			for(long i=0;i<traceTable.rowCount();i++) {
				v = traceTable.getInt(i, inlineIdx);
				maxValue = Math.max(maxValue, v);
				minValue = Math.min(minValue, v);
			}
			currentIndex = minValue;
			totalEnsembles = maxValue - minValue + 1;
			return minValue < maxValue;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	/** Scan the input trace table for inline and crossline identifiers */
	protected boolean scanGridRange() {
		try {
			minInline = Integer.MAX_VALUE;
			maxInline = Integer.MIN_VALUE;
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			ITraceTable traceTable = session.traceSource().traceTable();
			int inlineIdx = traceTable.column_indexOfColumn(strings[4]);
			int crosslineIdx = traceTable.column_indexOfColumn(strings[21]);
			int v, w;
			for(long i=0;i<traceTable.rowCount();i++) {
				v = traceTable.getInt(i, inlineIdx);
				w = traceTable.getInt(i, crosslineIdx);
				maxInline = Math.max(maxInline, v);
				minInline = Math.min(minInline, v);
				maxCrossline = Math.max(maxCrossline, w);
				minCrossline = Math.min(minCrossline, w);
			}
			inlineIndex = minInline - 1;
			crosslineIndex = minCrossline;
			totalEnsembles = (long)(maxInline - minInline + 1) * (maxCrossline - minCrossline + 1);
			return minInline < maxInline;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	@Override
	public boolean hasMoreEnsembles() {
		try {
			if(session == null) session = RefractionSession.getInstance();
			boolean has2D = parameters.bool_get(strings[12], false);
			session.set2D(has2D);
			currentEnsemble.clearTraces(false);
			RefractionSession current = RefractionSession.getInstance();
			if(interpolator == null) {
				if(session.isGrid()) scanGridRange();
				else scanInlineRange();
				sampleCount = parameters.int_get(strings[5], 500);
				sampleInterval = (float)parameters.double_get(strings[20], 4.0);
				InterpolatorRegistry registry = current.interpolatorRegistry();
				String interpType = (String)registry.names().get(0);
				interpolator = registry.create(interpType);
				interpolator.setSampling(0f, sampleInterval, sampleCount);
			}

			if(session.isGrid()) {
				if(inlineIndex >= maxInline) {
					inlineIndex = minInline - 1;
					crosslineIndex++;
				}
				if(crosslineIndex > maxCrossline)
					return false;
				inlineIndex++;
				current.gridPosition().setInlineCrossline(inlineIndex, crosslineIndex);
				double x = current.gridPosition().x;
				double y = current.gridPosition().y;
				float[] arr = interpolator.interpolate(x, y);

				currentEnsemble.clearTraces(false);
				int inlineColIndex = currentEnsemble.dictionary().addEntry(strings[18], strings[9], DataType.Int);
				int crosslineColIndex = currentEnsemble.dictionary().addEntry(strings[15], strings[22], DataType.Int);
				int eastingIdx = currentEnsemble.dictionary().addEntry(strings[15], strings[3], DataType.Double);
				int northingIdx = currentEnsemble.dictionary().addEntry(strings[15], strings[14], DataType.Double);

				EnsembleTrace tr = currentEnsemble.addTrace();
				tr.data().insertArray(arr, sampleCount);
				tr.data().setFirstSampleCoord(0);
				tr.data().setSampleInterval(sampleInterval);
				// set header values
				tr.header().putInt(inlineColIndex, inlineIndex);
				tr.header().putInt(crosslineColIndex, crosslineIndex);
				tr.header().putDouble(eastingIdx, x);
				tr.header().putDouble(northingIdx, y);
			}
			else {
				if(currentIndex >= maxValue)
					return false;
				currentIndex++;
			}
			session.set2D(false);
			ensemblesDone++;
			return true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/** Returns the total Number of ensemble to generate */
	public long getTotalEnsembles() {
		return totalEnsembles;
	}
	/** Returns the Number of ensembles generated */
	public long getEnsemblesDone() {
		return ensemblesDone;
	}
	@Override public double percentDone() {
		if(totalEnsembles > 0)
			return (100.0 * ensemblesDone / totalEnsembles);
		return 0.0;
	}

	/**
	 * Returns the ensemble built by the last call to hasMoreEnsembles().
	 */
	@Override
	public Ensemble nextEnsemble() { return currentEnsemble; }

	/** Store the sample count and interval values from the widget in the parameters.
	 */
	@Override public void getParametersFromWidget() {
		try {
			if(editorLayout == null)
				return;
			double sampleInterval = Tools_Widget.extractDouble(sampleIntervalField, 4.0, 1, 0);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 500, 5, 5000);
			parameters.double_put(strings[2], sampleInterval);
			parameters.int_put(strings[16], sampleCount);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if(editorLayout == null) {
				editorLayout = LinearLayoutWidget.vert(3, null);
				String valStr = parameters.string_get(strings[16], strings[8]);
				sampleCountField = new JTextField(valStr);
				valStr = parameters.string_get(strings[2], "");
				sampleIntervalField = new JTextField(valStr);
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(0,0);
				grid.addSimple(0, new JLabel(strings[7]), sampleIntervalField);
				grid.addSimple(0, new JLabel(strings[6]), sampleCountField);
				editorLayout.addStretch(10);
				getParametersFromWidget();
			}
			return editorLayout;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	public void reloadEditorWidgetFromParams() { }
	@Override public void itemStateChanged(ItemEvent e) {
		try {
			getParametersFromWidget();
		}
		catch(Exception err) {
			ExceptionMonitor.add(err);
		}
	}

	protected void work(Ensemble ensemble) throws Exception {
		try {
			outputEnsemble = ensemble;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}
	public int outputCount() { return 1; }

	public boolean outputValid(int i) throws Exception {
		try { if(i != 0) { return false; } else { return outputEnsemble != null; } }
		catch(Exception e) { try { throw rethrow(e); } catch(Exception e2) { throw rethrow(e2); } }
	}
	public String outputName(int i) throws Exception {
		try { if(i == 0) return strings[0]; } catch(Exception e) { throw rethrow(e); }
		return strings[17];
	}
	@Override public Ensemble output(int i) throws Exception { try { if(i == 0) return outputEnsemble; return null; } catch(Exception e) { throw rethrow(e); } }

	private static Exception rethrow(Exception e) {
		return e;
	}

}
