/*
 * Produces ensembles by walking a grid of inline and crossline positions found in the refraction
 * model's trace table, interpolating one trace at each position's x and y, or, outside grid mode,
 * by only advancing a slice cursor. One of the range initialisers must run first: it scans every
 * header row for the extremes and sets the cursors and ensemblesTotal. Each hasMoreEnsembles call
 * then refills the single reused currentEnsemble, which nextEnsemble hands out, and counts it in
 * ensemblesDone for percentDone. Sample spacing and count come from params, which the lazily built
 * editor panel writes back to, and work keeps the last ensemble it receives as the one output.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.InterpolatorCatalog;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GridImportWorker extends EnsembleWorker_Base implements ItemListener {

	protected Ensemble outputEnsemble = null;
	
	//STATE
	protected long ensemblesDone = 0;
	protected long ensemblesTotal = 0;
	protected long[] timingBuffer = new long[1000];
	/**
	 * Reused for every ensemble: hasMoreEnsembles clears its traces, so a returned ensemble holds
	 * its content only until the next call.
	 */
	protected Ensemble currentEnsemble = new Ensemble();
	
	/**
	 * Bounds start inverted so the first row read replaces both; with no rows they stay inverted.
	 */
	protected int minSlice = Integer.MAX_VALUE;
	protected int maxSlice = Integer.MIN_VALUE;
	protected int sliceCursor;
	
	protected int minCrossline = Integer.MAX_VALUE;
	protected int maxCrossline = Integer.MIN_VALUE;
	protected int minInline    = Integer.MAX_VALUE;
	protected int maxInline    = Integer.MIN_VALUE;
		
	protected int crosslineCursor;
	protected int inlineCursor;
	
	protected RefractionModel refractionSource;
	protected Interpolator interpolator;
	protected float sampleInterval = 4f;
	protected int sampleCount = 500;
	
		
		
	//EDITOR WIDGET
	protected LinearLayoutWidget editorPanel = null;
	protected JTextField sampleIntervalField;
	protected JTextField sampleCountField;
	
	// string table, decoded once at class load
	private static final String[] strings;
	
	static {
		// Builds the table one chunk at a time: each char of a chunk is XORed with the key
		// combined with a mask that cycles every seven positions, and the char after the chunk
		// gives the next chunk's length; when the first blob runs out, the pass repeats once over
		// a second blob with its own key and first length.
		String[] decoded = new String[23];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = 6;
		int pos = -1;
		int key = 88;
		boolean secondBlob = false;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0: mask = 29; break;
					case 1: mask = 104; break;
					case 2: mask = 127; break;
					case 3: mask = 26; break;
					case 4: mask = 66; break;
					case 5: mask = 33; break;
					default: mask = 115; break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob) break;
			secondBlob = true;
			blob = "";
			blobLength = blob.length();
			chunkLength = 15;
			pos = -1;
			key = 33;
		}
		strings = decoded;
	}
	
	
	
	/**
	 * Only sets identity and capability flags; an exception here is reported to the monitor, not
	 * rethrown.
	 */
	public GridImportWorker() { 
		try {
			type = strings[8];
			icon = strings[6];
			name = strings[11];
			hasEditor = false;
			hasResult = true;
			hasTwoResults = true;
			
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	}
	
	
	@Override
	public String uniqueID() { 
		return strings[18];
	}
	
	
	
	/**
	 * Scans every header row for the smallest and largest slice value and places the slice cursor
	 * on the smallest.
	 */
	protected boolean initSliceRange() {
		try {
			minSlice = Integer.MAX_VALUE;
			maxSlice = Integer.MIN_VALUE;
			
			ITraceTable header = refractionSource.traceData().traceTable();
			int ix = header.column_indexOfColumn(strings[12]);
			for(long r = 0; r < header.rowCount(); ++r) {
				int ens = header.getInt(r, ix);
				maxSlice = Math.max(maxSlice, ens);
				minSlice = Math.min(minSlice, ens);
			}
			sliceCursor = minSlice;
			// Inclusive count, e.g. slices 3 to 7 give 5.
			ensemblesTotal = (maxSlice - minSlice + 1);
			// False when the table holds fewer than two distinct slice values, including an empty
			// table, where min stays above max.
			return minSlice < maxSlice;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}
	
	
	
	protected boolean initCrosslineRange() {
		try {
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			minInline    = Integer.MAX_VALUE;
			maxInline    = Integer.MIN_VALUE;
			
			ITraceTable header = refractionSource.traceData().traceTable();
			int ix = header.column_indexOfColumn(strings[15]);
			int jy = header.column_indexOfColumn(strings[7]);
			for(long r = 0; r < header.rowCount(); ++r) {
				int ens = header.getInt(r, ix);
				int j = header.getInt(r, jy);
				maxCrossline = Math.max(maxCrossline, ens);
				minCrossline = Math.min(minCrossline, ens);
				maxInline = Math.max(maxInline, j);
				minInline = Math.min(minInline, j);
			}
			// One below the first crossline, so the pre-increment in hasMoreEnsembles lands on
			// minCrossline on the first call.
			crosslineCursor = minCrossline - 1;
			inlineCursor = minInline;
			// The cast makes the multiplication run in long, so a large grid cannot overflow int;
			// e.g. crosslines 10 to 12 and inlines 5 to 6 give 3 * 2 = 6.
			ensemblesTotal = (long)(maxCrossline - minCrossline + 1)*(maxInline - minInline + 1);
			
			return minCrossline < maxCrossline;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}
	
	
	@Override
	public boolean hasMoreEnsembles() {
		try {
			// The limit flag applies while this step runs and is switched off again just before a
			// successful return.
			boolean enforceLimit = params.bool_get(strings[3], false);			
			refractionSource.setEnforceLimit(enforceLimit);
			currentEnsemble.clearTraces(false);
			RefractionModel r = RefractionModel.getInstance();
			
			// Chosen and configured once, from the first catalog name, so the sample settings read
			// here are fixed after the first call.
			if (interpolator == null) {
				sampleCount = params.int_get(strings[4], 500);
				sampleInterval = (float)params.double_get(strings[10], 4);
							
				
				InterpolatorCatalog catalog = r.interpolatorCatalog();
				String k = (String) catalog.names().get(0);
				interpolator = catalog.interpolator(k);
				interpolator.configure(0, sampleInterval, sampleCount);
			}
			
			if (refractionSource.isGridMode()) {
				// Once the crossline reaches its maximum, the cursor wraps and the inline advances
				// before the end check.
				if(crosslineCursor >= maxCrossline) { //move to the next inline
					crosslineCursor = minCrossline;
					inlineCursor++;
				}
				if(inlineCursor >= maxInline) { //done
					return false;
				}
				crosslineCursor++;
				
				// The model's shared grid position turns the cursors into x and y, which feed the
				// interpolator.
				r.gridPosition().setInlineCrossline(crosslineCursor, inlineCursor);
				double x = r.gridPosition().x;
				double y = r.gridPosition().y;
				float[] result =  interpolator.interpolate(x, y);
				
				currentEnsemble.clearTraces(false);
				EnsembleHeaderDictionary gh = currentEnsemble.dictionary();
				// Entries are added again after each clear; the returned IDs are the handles used
				// below to write this trace's header.
				int inlineID = gh.addEntry(strings[14], strings[0], DataType.Int); 
				int crosslineID   = currentEnsemble.dictionary().addEntry(strings[1], strings[13], DataType.Int);   
				int xID     = currentEnsemble.dictionary().addEntry(strings[1], strings[17], DataType.Double);   //get a handle
				int yID     = currentEnsemble.dictionary().addEntry(strings[1], strings[16], DataType.Double);   
				
				EnsembleTrace trace_0= currentEnsemble.addTrace();
				
				// The trace starts at 0 with sampleInterval spacing, the same values the
				// interpolator was configured with.
				trace_0.data().insertArray(result, sampleCount);
				trace_0.data().setFirstSampleCoord(0f);
				trace_0.data().setSampleInterval(sampleInterval);
				
				trace_0.header().putInt(inlineID, crosslineCursor);
				trace_0.header().putInt(crosslineID, inlineCursor);
				trace_0.header().putDouble(xID, x);
				trace_0.header().putDouble(yID, y);
			} else //move to next slice
			{
				// Slice mode adds no traces, so the ensemble returned for it is the one emptied at
				// the top of this method.
				if(sliceCursor >= maxSlice) { //done
					return false;
				}
				sliceCursor++;
			}
		
			refractionSource.setEnforceLimit(false);
			++ensemblesDone;
			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
		return false;
	}
	
	
	public long getTotalEnsembles()	{ return ensemblesTotal; }
	
	//this increases with every ensemble produced by hasMoreEnsembles()
	public long getEnsemblesDone() { return ensemblesDone; }
	
	@Override
	public double percentDone() {
		// Guarded against an unset total; e.g. 150 done of 600 gives 25.0.
		return (ensemblesTotal > 0) ? 100.0*ensemblesDone/ensemblesTotal : 0.0;
	}
	
	
	
	@Override
	public Ensemble nextEnsemble() {
		return currentEnsemble;
	}
	
	@Override
	public void getParametersFromWidget() {
		try {
			// The fields exist only once the panel is built, so before that nothing is read.
			if(editorPanel == null) return;
			// Values typed into the fields go to params, replacing what was there before.
			double dt = Tools_Widget.extractDouble(sampleIntervalField, 4, 1, 0.0);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 500, 5, 5000);
			params.double_put(strings[5], dt);
			params.int_put(strings[22], sampleCount);
		} catch(Exception e){ ExceptionMonitor.add(e); }
	}
	
	@Override
	public boolean hasEditorWidget() { return true; }
	
	public void reloadEditorWidgetFromParams() { }
	
	
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if(editorPanel == null) {
				// Built once and cached; later calls return the same panel.
				editorPanel = LinearLayoutWidget.vert(3, null);
				sampleCountField = new JTextField(params.string_get(strings[4], strings[19]));
				sampleIntervalField = new JTextField(params.string_get(strings[10], ""));
				
				GridLayoutWidget gb = editorPanel.createGridLayoutWidget(0, 0);
				gb.addSimple(0, new JLabel(strings[21]), sampleIntervalField);
				gb.addSimple(0, new JLabel(strings[9]), sampleCountField);
				
				editorPanel.addStretch(10);
				// Writes the fields' initial values back to params; editorPanel is already set, so
				// the early return above does not skip this.
				getParametersFromWidget();
			}
			return editorPanel;
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}
			
	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		// Any item change re-reads both fields into params.
		try { getParametersFromWidget(); 
		} catch (Exception e ) { ExceptionMonitor.add(e);}
	}
	
	
	//PROCESSING		
	protected void work(Ensemble ensemble) throws Exception {		
		try {
			// Only stores the reference; the output is the last ensemble passed in.
			outputEnsemble = ensemble;
		} catch (Exception e) { 
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}		
	}
	
	
	
	
	//OUTPUTS
	public int outputCount() { return 1; }
	
	public boolean outputValid(int index) throws Exception {
		try { 
			switch(index){
				// Output 0 is valid only after work has stored an ensemble.
				case 0: return outputEnsemble != null;			
				default: return false;
			}
		} catch(Exception exception) { throw checkException(exception); } 
	}
	
	public String outputName(int index) throws Exception {
		try { 
			switch(index){
				case 0: return strings[2];			
				// Any index other than 0 gets the same fallback name.
				default: return strings[20];
			}
		} catch(Exception e) { throw checkException(e); }
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		try { 
			switch(index){
				case 0: return outputEnsemble;			
				default: return null;
			}
		} catch(Exception e) { throw checkException(e); }
	}
	
	/**
	 * Returns the exception unchanged, so the output methods rethrow what they caught.
	 */
	private static Exception checkException(Exception exception) {
		return exception;
	}	
	

}
