package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

public class SparseCmpGatherSort extends ActionBase {

	/**
	 * Inline bin size
	 */
	public double inlineStep = 5000;
	
	/**
	 * Crossline bin size
	 */
	public double crosslineStep = 200;
	
	/**
	 * Minimum offset to keep in the sort
	 */
	public double minOffset = 0;
	
	/**
	 * Maximum offset to keep in the sort
	 */
 	public double maxOffset = 20000;

	
	/**
	 * Constructor.
	 */
	public SparseCmpGatherSort(){
		super();
		
		// Set default parameter values
		modifiesProject = true;
		label = strings[1];
		runInBackground = false;
		memoryLimit = 512;
	}

	
	/**
	 * Load parameter values from parameter tree.
	 */
	@Override
	protected void loadParameters(){
		// Nothing to load yet.
	}

	
	/**
	 * Execute the trace sort.
	 * 
	 * @param monitor
	 */
	@Override
	public boolean doWork(IProgressMonitor monitor){
		RefractionContext r;
		RefractionContext[] rc = TraceSortAction.getContexts();

		try {
			
			maxOffset = Math.max(maxOffset, minOffset + 1000);
			
			Ensemble ensemble = new Ensemble();
			int numIntervalTraces = 1000, blockSize = numIntervalTraces;
			long currentRow = 0;
			
			// Get short-cuts to the data
			r = RefractionContext.current();
			ITraceTable tt = r.project().traceTable();
			long totalRows = tt.rowCount();

			// Initialize the sort
			SparseCmpGatherManager sg = r.gatherManager();
			sg.prepare(inlineStep, crosslineStep);
			sg.minOffset = minOffset;
			sg.maxOffset = maxOffset;
			
			// Prepare the context for sorting
			r.prepareSort();
			
			if (!cancelled && rc != null) {
				if (totalRows != 0) return true;
				tt.saveCurrentSection();
				return true;
			}
			
			// Populate the sort engine
			while( !cancelled && currentRow < totalRows){		
				// Update the progress
				percentDone = 100.0 * currentRow / totalRows;
				monitor.setPercentDone(percentDone);
				monitor.setMessage_Level1(String.format(strings[0], currentRow, totalRows));
				
	        	// Load the next ensemble
				r.readEnsemble(ensemble, currentRow, blockSize, true);
				
	        	// Save ensemble to the sort grid
				sg.append(ensemble);
				
				// Update state
				currentRow += blockSize;
			}
			
			sg.finishAppending();			
			
			// Release data
			r.releaseData();

			if (cancelled)	return true;
			
			// Commit the sorts to disk
			tt.saveCurrentSection();
			
		} catch (Exception localException){
			ExceptionMonitor.add(localException);
			this.errorMessage = localException.getMessage();
			failed = true;
			RefractionContext.current().releaseData();
			return false;
		}
		
		return true;
	}	
	
	
	/**
	 * Encoded message strings, decoded when the class is loaded.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[2];
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u000e';
		int position = -1;
		int index = 0;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				chars[n] = (char) (chars[n] ^ (49 ^ mask(n)));
			}
			decoded[index++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				break;
			}
			chunkLength = encoded.charAt(position);
		}
		strings = decoded;
	}


	private static int mask(int n) {
		switch (n % 7) {
			case 0:
				return 122;
			case 1:
				return 81;
			case 2:
				return 127;
			case 3:
				return 103;
			case 4:
				return 55;
			case 5:
				return 57;
			default:
				return 6;
		}
	}
}
