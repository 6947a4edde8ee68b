/*
 * Writes the value of one named trace header to a text file, one line per trace of each ensemble
 * the pipeline passes through, and hands the ensemble on unchanged. The work method checks that
 * the header and a job directory are present, then opens the output file. It looks up the header's
 * index and preferred type, then prints each trace's value. The writer and directory fields
 * persist between calls, so ensembles processed with the same directory add lines to the same open
 * file. The output methods expose the last ensemble received on the single port 0.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class HeaderDumpWriter extends EnsembleWorker_Base {

	//--------------------------------------------------------------------
	// Start Section: Class properties
	//--------------------------------------------------------------------	

	protected Ensemble ensemble = null;
	
	/**
	 * Directory of the currently open file; work compares the job's directory to it, ignoring
	 * case, to decide whether to open a new file.
	 */
	protected String directory = "";
	/**
	 * Built by joining the directory and header name with no separator, so "/data/" and "ffid"
	 * give "/data/ffid"; the directory must therefore end with its own separator.
	 */
	protected String filePath = "";
	
	/**
	 * Stays open across calls to work and is closed only when a later call brings a different
	 * directory.
	 */
	protected PrintWriter writer;
	
	// Decoded string constants used by this worker
	private static final String[] lookupStrings = decodeStrings();
	
	public static void setOutputDir(String ins) { outputDir = ins; }
	public static String getOutputDir() { return outputDir; }
	/**
	 * Static, so one value is shared by every instance; class initialisation resets it to null
	 * through the decoding method.
	 */
	private static String outputDir = null;

	// Decodes the encoded string table; each character is XORed with a key and a 7-entry pattern
	private static final String[] decodeStrings() {
		// Twelve slots, matching the indexes 0 to 11 read elsewhere in this class.
		String[] startArr = new String[12];
		int startIdx = 0;

		String theString = "";
		int length = theString.length();
		char inCode = '\n';
		int position = -1;
		int startInt = 69;
		boolean secondSource = false;

		setOutputDir(null);
		
		for (;;) {
			position++;
			char[] outStr = theString.substring(position, position + inCode).toCharArray();

			for (int i = 0; i < outStr.length; i++) {
				// Positions where i % 7 is 6 fall through the switch and keep this default.
				int charAdd = 117;

				switch (i % 7) {
				case 0:
					charAdd = 46;
					break;
				case 1:
					charAdd = 11;
					break;
				case 2:
					charAdd = 37;
					break;
				case 3:
					charAdd = 83;
					break;
				case 4:
					charAdd = 83;
					break;
				case 5:
					charAdd = 95;
					break;
				}

				outStr[i] = (char) (outStr[i] ^ (startInt ^ charAdd));
			}

			startArr[startIdx] = new String(outStr).intern();
			startIdx++;

			position += inCode;
			if (position < length) {
				// The character after each chunk gives the length of the next chunk.
				inCode = theString.charAt(position);
				continue;
			}

			if (secondSource) {
				return startArr;
			}

			// The second source is read the same way, with its own first length and key.
			theString = "";
			length = theString.length();
			inCode = '\b';
			position = -1;
			startInt = 109;
			secondSource = true;
		}
	}

	/**
	 * Failures while setting metadata are recorded rather than thrown, so construction never
	 * fails.
	 */
	public HeaderDumpWriter() {
		try {
			title = lookupStrings[2];
			description = lookupStrings[8];
			category = lookupStrings[3];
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
		return lookupStrings[4];
	}
	
	/**
	 *  Stores the given value in the worker's parameters.
	 */
	public void setParameterValue(String ins) {
    	try {
    		parameters.string_put(lookupStrings[11], ins);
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
		// Read once, so a whole pass uses the same value even if another thread changes it.
		String outputOverride = getOutputDir();
		try {
			this.ensemble = ensemble;
			String headerName = parameters.string_get(lookupStrings[0], "");
			// Leaving here writes nothing, but the ensemble is already stored, so outputValid
			// still reports port 0 as valid.
			if (!this.ensemble.dictionary().containsEntry(lookupStrings[5], headerName )) return;
			if (!jobSettings.values.containsKey(lookupStrings[1])) return;
			// A missing value makes the comparison below throw a NullPointerException, which the
			// catch turns into an unsuccessful run.
			String dir = (String) jobSettings.values.get(lookupStrings[10]);
			if (!dir.equalsIgnoreCase(directory)) {
				if (writer!=null) writer.close();
				directory = dir;
				
				filePath = dir + "" + headerName;
				
				if(Tools_FileSystem.exists_file(filePath))Tools_FileSystem.deleteFile(filePath);
				FileWriter fileWriter = new FileWriter(filePath);
				// Output is buffered, so lines reach the file as the buffer fills or when the
				// writer is closed.
				writer = new PrintWriter(new BufferedWriter(fileWriter));
			}

			// Look up the proper header index via the name
			int headerIndex = this.ensemble.dictionary().getEntryIndex(lookupStrings[6], headerName);
			
			// What type of data is this?
			DataType dataType = this.ensemble.dictionary().getPreferredType(lookupStrings[6], headerName);
		
			// Write each trace's header value
			for(int traceIndex = 0; traceIndex < this.ensemble.traceCount(); traceIndex++){
				EnsembleTrace trace = this.ensemble.trace(traceIndex);
				if (outputOverride != null) return;
				
				//Write to document
				if(dataType == DataType.Int || dataType == DataType.Short){
					// Int and Short headers print as whole numbers, for example 12 rather than
					// 12.0; the loop then moves to the next trace.
					int value = trace.header().getInt(headerIndex);
					writer.println(value);
					if (outputOverride == null) continue;
					RefractionProject.refresh(new RefractionProject[4]);
				}
				// Every other type prints through getDouble.
				double value = trace.header().getDouble(headerIndex);
				writer.println(value);
			}
		}catch(final Exception Ex) {
			ExceptionMonitor.add(Ex);
			// Marks the run failed and keeps the exception's message for the caller.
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
		// True once any call to work has stored an ensemble.
		return (this.ensemble == null) ? false : true;
	}
	
	@Override
	public String outputName(int port) throws Exception {
		// Port 0 uses entry 9; any other port number gets entry 7.
		if(port==0) return lookupStrings[9];
		return lookupStrings[7];
	}

	@Override
	public Ensemble output(int port) throws Exception {
		// Passes the input ensemble through unchanged.
		if(port==0) return this.ensemble;
		return null; // No other output ports
	}

	@Override
	public void reloadEditorWidgetFromParams() {
	}
}
