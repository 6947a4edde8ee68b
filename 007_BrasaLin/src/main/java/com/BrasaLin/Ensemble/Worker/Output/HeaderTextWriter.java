/*
 * Writes the value of one chosen trace header to a text file, one number per line for each trace,
 * and passes the ensemble on as the worker's single output. The work method reads the header name
 * from the worker parameters and checks it against the ensemble dictionary and a context property.
 * It then opens a PrintWriter for the output folder, or reuses the one already open. The writer
 * and the last folder are kept across calls, so ensembles that arrive for the same folder go into
 * the same file. A class-wide pending name, when set, stops the writing.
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

@SuppressWarnings("Duplicates")
public class HeaderTextWriter extends EnsembleWorker_Base {

	/**
	 * Stays open between work calls and is closed only when the folder changes, so lines from
	 * successive ensembles build up in one file.
	 */
	protected PrintWriter writer;
	protected Ensemble ensemble;
	/**
	 * Starts empty, so the first work call with a non-empty folder opens a file.
	 */
	protected String lastFolder;
	protected String outputPath;

	/**
	 * Static, so every instance shares one value; work reads it once at the start of each call.
	 */
	private static String pendingName = null;

	public static void setPendingName(String param){
		pendingName = param;
	}

	public static String getPendingName(){
		return pendingName;
	}

	public HeaderTextWriter() {

		lastFolder = "";
		outputPath = "";
		ensemble = null;

		// Title, description and category come from the string table; a failure is logged to
		// ExceptionMonitor instead of being thrown, so the worker is still constructed.
		try {
			title = strings[8];
			description = strings[6];
			category = strings[4];
			enabled = true;
			modified = false;	
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[9];
	}

	public void setStoredPath(String storedPath) {
		// Errors from the parameter store are logged, not propagated to the caller.
		try {
			parameters.string_put(strings[10], storedPath);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() {
	}

	@Override
	public boolean hasEditorWidget() {
		return false;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		return null;
	}

	protected void work(Ensemble e) throws Exception {

		// Snapshot of the shared pending name, so a change made elsewhere during this run does not
		// affect this call.
		String pendingName = getPendingName();

		try {
			this.ensemble = e;

			String headerName = parameters.string_get(strings[0], "");

			// Returns quietly, leaving success as it was, when the dictionary lacks the entry or
			// the context lacks the property; no file is opened in either case.
			if (!this.ensemble.dictionary().containsEntry(strings[11], headerName))
				return;

			if (!context.properties.containsKey(strings[3]))
				return;

			String folder = (String) context.properties.get(strings[5]);
			// A file is reopened only when the folder differs; folders that are equal ignoring
			// case keep appending through the existing writer.
			if (!folder.equalsIgnoreCase(lastFolder)) {

				if (writer != null)
					writer.close();
				lastFolder = folder;

				// No separator is inserted, so the folder value must already end with one: folder
				// "out/" and header "cdp" give "out/cdp".
				outputPath = folder + "" + headerName;

				// An existing file is removed first, so a new folder always starts a fresh file
				// instead of appending to old content.
				if (Tools_FileSystem.exists_file(outputPath))
					Tools_FileSystem.deleteFile(outputPath);

				FileWriter fout = new FileWriter(outputPath);
				writer = new PrintWriter(new BufferedWriter(fout));
			}

			// The index and preferred type are resolved once, before the loop, and reused for
			// every trace.
			int idx = this.ensemble.dictionary().getEntryIndex(strings[7], headerName);

			DataType type = this.ensemble.dictionary().getPreferredType(strings[7], headerName);

			for (int i = 0; i < this.ensemble.traceCount(); i++) {
				EnsembleTrace trace = this.ensemble.trace(i);

				// With a pending name set, the call returns at the first trace, so nothing is
				// written for this ensemble even though the file may already be open.
				if (pendingName != null) return;

				// Int and Short headers are read as int so they print without a fraction: a value
				// of 42 prints "42", whereas the double branch would print "42.0".
				if (type == DataType.Int || type == DataType.Short) {
					int intVal = trace.header().getInt(idx);
					writer.println("" + intVal);

					if (pendingName != null) {
						RefractionProject.setPendingNames(new String[3]);
						double doubleVal = trace.header().getDouble(idx);
						writer.println("" + doubleVal);
						return;
					}
				} else {
					double doubleVal = trace.header().getDouble(idx);
					writer.println("" + doubleVal);

					if (pendingName != null) return;
				}

			}


		} catch (Exception e1) {
			// Any failure, including an I/O error while opening the file, is logged and recorded
			// in success and errorMessage instead of propagating.
			ExceptionMonitor.add(e1);
			success = false;
			errorMessage = e1.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Valid only for index 0, and only once work has stored an ensemble, which happens even when
	 * the checks then return early.
	 */
	public boolean outputValid(int i) throws Exception {
		if (i != 0) {
			return false;
		}
		return (this.ensemble != null);
	}

	/**
	 * Index 0 has its own label; every other index gets a second label.
	 */
	public String outputName(int i) throws Exception {
		if (i == 0) {
			return strings[1];
		}
		return strings[2];
	}

	@Override
	public Ensemble output(int i) throws Exception {
		// The ensemble given to work is returned as output 0.
		if (i == 0) {
			return this.ensemble;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}

	private static final String[] strings;
	static {
		// decodes the worker's string table in two passes
		String[] decryptedStrings = new String[12];
		int numStrings = 0;
		String encoded = "";
		int currLen = "".length();
		int numChars = 10;
		int currPos = -1;
		outer:
		while (true) {
			int secondMagic = 101;
			currPos++;
			String currStr = encoded.substring(currPos, currPos + numChars);
			int stage = -1;
			while (true) {
				char[] chars = currStr.toCharArray();
				int actualLen = chars.length;
				// Each character is XORed with a key built from the current base value and the
				// character's position modulo 7, so the pattern repeats every seven characters.
				for (int j = 0; j < actualLen; j++) {
					switch (j % 7) {
						case 0: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 87));
							break;
						}
						case 1: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 76));
							break;
						}
						case 2: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 11));
							break;
						}
						case 3: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 77));
							break;
						}
						case 4: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 55));
							break;
						}
						case 5: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 11));
							break;
						}
						default: {
							chars[j] = (char) (chars[j] ^ (secondMagic ^ 71));
							break;
						}
					}
				}
				currStr = new String(chars);
				currStr = currStr.intern();
				// Stage -1 marks the first pass and stage 0 the second; after each chunk, the
				// character that follows it gives the next chunk's length.
				switch (stage) {
					case 0: {
						decryptedStrings[numStrings++] = currStr;

						currPos += numChars;
						if (currPos < currLen) {
							numChars = encoded.charAt(currPos);
							break;
						}

						strings = decryptedStrings;
						break outer;
					}
					default: {
						decryptedStrings[numStrings++] = currStr;

						currPos += numChars;
						if (currPos < currLen) {
							numChars = encoded.charAt(currPos);
							continue outer;
						}

						encoded = "";
						currLen = "".length();
						numChars = 10;
						currPos = -1;
						break;
					}
				}
				// The second pass uses a different base value for the key.
				secondMagic = 75;
				currPos++;
				currStr = encoded.substring(currPos, currPos + numChars);
				stage = 0;
			}
		}
	}
}
