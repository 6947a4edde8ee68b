/*
 * Holds the options of the SEGY import wizard as public fields with constructor defaults, plus the
 * Segy_Dictionary that tracks the chosen SEGY file. readSettings fills the fields from a
 * ParameterTree and writeSettings stores them back, each under a key from the class's static
 * string table. A failure in either is logged to ExceptionMonitor. A static state value, set to 0
 * when the class loads, drives computeState, which the constructor and SegyFileWidget consult.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

/**
 * Settings of the SEGY import wizard
 */
public class SegyImportSettings {

	/**
	 * Entry of the import settings
	 */
	public static class SourceItem {

		/**
		 * The counters default to 1 and the texts to empty strings; no code here reads or writes
		 * them.
		 */
		public int minIndex = 1;
		public int maxIndex = 1;
		public int stride = 1;
		public int repeat = 1;
		public String name = "";
		public String value = "";
		public String comment = "";
	}

	public String title;
	public String category;
	public String description;
	public ArrayList<String> keywords;

	/**
	 * Created in the constructor and never replaced; readSettings and writeSettings move only its
	 * file name.
	 */
	public Segy_Dictionary dictionary;
	
	/**
	 * autoSelect, verbose, passes, useStatics, firstTrace, lastTrace, startIndex, endIndex and
	 * entries are set only by the constructor; readSettings and writeSettings leave them out.
	 */
	public boolean autoSelect;
	public boolean verbose;

	public int passes;
	
	public boolean useOffsets;
	public boolean reverse;
	public float maxOffset;
	public float offsetStep;
	
	public boolean useFilter;
	public float maxVelocity;
	public float minVelocity;

	public boolean useMute;
	public float muteStart;
	public float muteEnd;

	public boolean useStatics;
	public int firstTrace;
	public int lastTrace;
	
	public boolean useGain;
	public float staticShift;
	public float maxShift;

	public boolean useTaper;
	public float taperLength;
	
	public int startIndex;
	public int endIndex;

	public ArrayList<SourceItem> entries;
	
	public SegyImportSettings() {

		// Read before any field is set; with the static state still 0 this yields 49, so the
		// RefractionContext update at the end is skipped.
		int state = computeState();

		entries = new ArrayList<SourceItem>();

		category = strings[6];
		description = strings[14];
		// keywords stays null until readSettings runs, and writeSettings skips it while it is
		// null.
		keywords = null;
		
		dictionary = new Segy_Dictionary();
		autoSelect = false;
		verbose = false;
		
		passes = 2;
		useOffsets = false;
		reverse = false;
		maxOffset = 2000.0f;
		offsetStep = 4.0f;
		
		useFilter = false;
		maxVelocity = 5000.0f;
		minVelocity = 200.0f;
		
		useMute = false;
		muteStart = 100.0f;
		muteEnd = 10.0f;
		
		useStatics = false;
		firstTrace = 0;
		lastTrace = 50000;
		
		useGain = false;
		staticShift = 0.0f;
		maxShift = 50000.0f;

		useTaper = false;
		taperLength = 25.0f;

		startIndex = 0;
		endIndex = 0;

		// Runs only after setState was given a nonzero value, which makes computeState return 0.
		if (state == 0) {
			RefractionContext.update(new int[2]);
		}
	}

	/**
	 * Reads the settings from a parameter tree
	 * @param tree deserialized parameter tree root
	 */
	public void readSettings(ParameterTree tree) {

		try {
			title = tree.string_get(strings[35], strings[30]);
			category = tree.string_get(strings[22], strings[9]);
			description = tree.string_get(strings[36], strings[9]);
			keywords = tree.stringList_get(strings[23]);
	
			String s = tree.string_get(strings[12], strings[9]);
			// The stored path goes through setOpenFileName, the same call the Open button uses.
			dictionary.setOpenFileName(s);

			taperLength = (float)tree.double_get(strings[40], 25.0);

			// Values are read as double and narrowed to float; several second arguments differ
			// from the constructor defaults, for example maxOffset 1000 against 2000, minVelocity
			// 300 against 200, muteStart 10 against 100 and maxShift 10000 against 50000.
			maxOffset  = (float)tree.double_get(strings[5], 1000.0);
			offsetStep = (float)tree.double_get(strings[37], 4.0);
			
			maxVelocity = (float)tree.double_get(strings[1], 5000.0);
			minVelocity = (float)tree.double_get(strings[34], 300.0);
			
			muteStart = (float)tree.double_get(strings[38], 10.0);
			muteEnd = (float)tree.double_get(strings[17], 10.0);

			staticShift = (float)tree.double_get(strings[18], 0.0);
			maxShift = (float)tree.double_get(strings[21], 10000.0);
	
			useTaper = tree.bool_get(strings[0], false);
			// The second argument here is true, while the constructor starts useOffsets as false.
			useOffsets = tree.bool_get(strings[29], true);
			reverse = tree.bool_get(strings[27], false);
			useFilter = tree.bool_get(strings[16], false);
			useMute = tree.bool_get(strings[10], false);
			useGain = tree.bool_get(strings[24], false);
		}

		catch (Exception e) {
			// If a get throws, fields not yet reached keep their previous values.
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Writes the settings to a parameter tree
	 * @param tree root parameter tree to write to
	 */
	public void writeSettings(ParameterTree tree) {
		try {
			tree.string_put(strings[15], title);
			tree.string_put(strings[41], category);
			tree.string_put(strings[26], description);

			if (keywords != null) {
				tree.stringList_put(strings[7], keywords);
			}

			// Stores the dictionary's current file name, which SegyFileWidget sets through Open or
			// Save.
			String s = dictionary.getFileName();
			tree.string_put(strings[42], s);

			// The float fields are widened to double for storage.
			tree.double_put(strings[43], taperLength);
			
			tree.double_put(strings[13], maxOffset);
			tree.double_put(strings[31], offsetStep);
			
			tree.double_put(strings[39], maxVelocity);
			tree.double_put(strings[8], minVelocity);
			
			tree.double_put(strings[33], muteStart);
			tree.double_put(strings[32], muteEnd);

			tree.double_put(strings[19], staticShift);
			tree.double_put(strings[25], maxShift);
			
			tree.bool_put(strings[2], useTaper);
			tree.bool_put(strings[20], useOffsets);
			tree.bool_put(strings[4], reverse);
			tree.bool_put(strings[3], useFilter);
			tree.bool_put(strings[28], useMute);
			tree.bool_put(strings[11], useGain);
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Set to 0 by the static block before the string table is built.
	 */
	private static int state;
	private static final String[] strings;

	private static Exception rethrow(Exception exception) {
		return exception;
	}

	public static void setState(int stateValue) {
		state = stateValue;
	}

	public static int getState() {
		return state;
	}

	public static int computeState() {
		// Maps the state to a code: 0 becomes 49 and any other value becomes 0; the constructor
		// and validatePage treat a nonzero result as the normal case.
		if (getState() == 0) return 49;
		return 0;
	}

	static {
		// One slot for each index used by the settings keys above.
		String[] results = new String[44];
		int index = 0;
		setState(0);
		// Decodes the string table from its two encoded chunks
		String chunk = "";
		int chunkLength = chunk.length();
		int length = 8;
		int key = 68;
		int start = -1;
		boolean lastChunk = false;
		while (true) {
			start++;
			String current = chunk.substring(start, start + length);
			char[] arr = current.toCharArray();
			for (int i = 0; i < arr.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 61;
					break;
				case 4:
					mask = 101;
					break;
				case 5:
					mask = 119;
					break;
				default:
					mask = 32;
					break;
				}
				// Same scheme as the widget's table, but with its own masks, first lengths and
				// keys; intern() makes equal texts share one String instance.
				arr[i] = (char) (arr[i] ^ (key ^ mask));
			}

			String result = new String(arr).intern();
			results[index++] = result;
			if ((start += length) < chunkLength) {
				// The character after a segment gives the next segment's length.
				length = chunk.charAt(start);
				continue;
			}

			if (lastChunk) break;

			chunk = "";
			chunkLength = chunk.length();
			length = 10;
			key = 38;
			start = -1;
			lastChunk = true;
		}

		strings = results;
	}
}
