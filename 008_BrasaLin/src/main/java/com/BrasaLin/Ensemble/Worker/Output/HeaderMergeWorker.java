package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class HeaderMergeWorker extends EnsembleWorker_Base {

	//--------------------------------------------------------------------
	// Start Section: Class properties
	//--------------------------------------------------------------------	

	protected Ensemble ensemble = null;
	
	// Decoded string constants used by this worker
	private static final String[] lookupStrings = decodeStrings();

	// Decodes the encoded string table; each character is XORed with a key and a 7-entry pattern
	private static final String[] decodeStrings() {
		String[] startArr = new String[8];
		int startIdx = 0;

		String theString = "";
		int length = theString.length();
		char inCode = '\u001f';
		int position = -1;
		int startInt = 97;
		boolean secondSource = false;

		for (;;) {
			position++;
			char[] outStr = theString.substring(position, position + inCode).toCharArray();

			for (int i = 0; i < outStr.length; i++) {
				int charAdd = 68;

				switch (i % 7) {
				case 0:
					charAdd = 1;
					break;
				case 1:
					charAdd = 37;
					break;
				case 2:
					charAdd = 5;
					break;
				case 3:
					charAdd = 95;
					break;
				case 4:
					charAdd = 127;
					break;
				case 5:
					charAdd = 3;
					break;
				}

				outStr[i] = (char) (outStr[i] ^ (startInt ^ charAdd));
			}

			startArr[startIdx] = new String(outStr).intern();
			startIdx++;

			position += inCode;
			if (position < length) {
				inCode = theString.charAt(position);
				continue;
			}

			if (secondSource) {
				return startArr;
			}

			theString = "";
			length = theString.length();
			inCode = '\n';
			position = -1;
			startInt = 80;
			secondSource = true;
		}
	}

	public HeaderMergeWorker() {
		try {
			title = lookupStrings[1];
			description = lookupStrings[4];
			category = lookupStrings[7];
			enabled = true;
			configurable = false;
		}catch(final Exception Ex) {
			ExceptionMonitor.add(Ex);
		}
	}

	/**
	 * return a unique string for this worker
	 */
	public String uniqueID() {
		return lookupStrings[0];
	}
	
	/**
	 *  Stores the given value in the worker's parameters.
	 */
	public void setParameterValue(String ins) {
    	try {
    		parameters.string_put(lookupStrings[6], ins);
    	}catch(final Exception Ex) {
    		ExceptionMonitor.add(Ex);
    	}
	}

	/**
	 *  Nothing is read; this worker has no editor widget.
	 */
	public void getParametersFromWidget() {
    	try {
    	}catch(final Exception Ex) {
    		ExceptionMonitor.add(Ex);
    	}
	}
	
	/**
	 *  Does this job worker have a UI Component to edit parameters?
	 */
	public boolean hasEditorWidget() {
		try {
			return false;
		}catch(final Exception Ex) {
			ExceptionMonitor.add(Ex);
		}
		return false;
	}

	/**
	 * Edit this worker and all of its parameters.
	 * 
	 * @return always null, as this worker has no UI.
	 * @throws Exception
	 */
	public JComponent editorWidget()
			throws Exception {
			return null;
		}
	
	@Override
	protected void work(com.SoldeBex.Ensemble.Ensemble ensemble)
			throws Exception {
		try {
			if (ensemble==null) return;
			this.ensemble = ensemble;

			//Header name to merge on
			String masterHeaderName = "";
			masterHeaderName = parameters.string_get(lookupStrings[3], masterHeaderName);

			RefractionProject refractionProject = RefractionProject.instance();
			
			if (!refractionProject.isOpen()) return;

			//Get the trace table
			ITraceTable traceTable = refractionProject.dataStore().traceTable();
			
			//Merge header values into this ensemble
			traceTable.mergeHeaderValue(this.ensemble, masterHeaderName);
		}catch(final Exception Ex) {
			ExceptionMonitor.add(Ex);
			successful = false;
			errorMessage = Ex.getMessage();
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int port) throws Exception {		
		if(port!=0) return false;
		return (this.ensemble == null) ? false : true;
	}
	
	@Override
	public String outputName(int port) throws Exception {
		if(port==0) return lookupStrings[5];
		return lookupStrings[2];
	}

	@Override
	public Ensemble output(int port) throws Exception {
		if(port==0) return this.ensemble;
		return null; // No other output ports
	}

	@Override
	public void reloadEditorWidgetFromParams() {
	}
}
