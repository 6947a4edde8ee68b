/*
 * Holds the options gathered by the SEG-Y import wizard as public fields that the wizard pages
 * read and write directly. The constructor fills in defaults. load copies a subset of those fields
 * from a ParameterTree, and save writes that subset back under keys taken from the class's static
 * STRINGS table. traceHeaders, fold, autoScan, checkHeaders, useGain, gainType, maxTraces,
 * sortOrder and pickMode are neither loaded nor saved, so they keep their constructor values. Any
 * exception in load or save is passed to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionState;

import java.util.ArrayList;

public class ImportSettings {
	
	/// This class collects the import options during the wizard ///
	
	// This inner class holds display information for a TraceHeader object
	public static class TraceHeader {
		/**
		 * Every numeric field starts at 1 and every text field starts at an empty string, so a new
		 * header never has null text.
		 */
		public TraceHeader () {
			position = 1;
			size = 1;
			kind = 1;
			precision = 1;
			label = "";
			unit = "";
			description = "";
		}
		public int position;
		public int size;
		public int kind;
		public int precision;
		public String label;
		public String unit;
		public String description;
	}
	
	public ImportSettings () {
		// The header list starts empty; nothing in this class fills it.
		traceHeaders = new ArrayList<TraceHeader> ();
		description = STRINGS[40];
		notes = STRINGS[38];
		// Tags stay null until load sets them, and save skips null tags, so a fresh object writes
		// no tag list.
		tags = null;
	
		// Each settings object owns its own dictionary, and the wizard pages act on it through
		// this field.
		dictionary = new Segy_Dictionary ();
		autoScan = false;
		checkHeaders = false;
	
		fold = 2;
		useFirstBreaks = false;
		useElevation = false;
		minOffset = 2000;
		offsetStep = 4;
		int flag = defaultFlag ();
	
		useDatum = false;
		maxOffset = 5000F;
		minVelocity = 200;
	
		useMute = false;
		muteStart = 100F;
		muteEnd = 10F;
	
		useGain = false;
		gainType = 0;
		maxTraces = 50000;
	
		useStack = false;
		startTime = 00;
		endTime = 50000;
	
		useFilter = false;
		filterLow = 25;
	
		sortOrder = 0;
		pickMode = 0;
		if (flag == 0)
			RefractionState.setState (new int[1]);
	}
	
	// This function loads import settings from the parameter tree navigator
	public void load (ParameterTree tree) {
		// Fields are assigned one at a time, so an exception partway through leaves the earlier
		// fields updated and the later ones at their previous values.
		try {
			title = tree.string_get (STRINGS[37], STRINGS[10]);
			description = tree.string_get (STRINGS[0], STRINGS[24]);
			notes = tree.string_get (STRINGS[30], STRINGS[24]);
			tags = tree.stringList_get (STRINGS[41]);
			String dictionaryFileName = tree.string_get (STRINGS[18], STRINGS[24]);
			// The dictionary is pointed at the stored file name here, so loading the settings also
			// reopens the dictionary file.
			dictionary.setOpenFileName (dictionaryFileName);
			
			// These float fields are read as doubles and narrowed with a cast; the second argument
			// of each call is the value passed along with the key.
			filterLow = (float) tree.double_get (STRINGS[35], 25.0);
			minOffset = (float) tree.double_get (STRINGS[31], 1000.0);
			offsetStep = (float) tree.double_get (STRINGS[13], 4.0);
			maxOffset = (float) tree.double_get (STRINGS[26], 5000.0);
			minVelocity = (float) tree.double_get (STRINGS[34], 300.0);
			muteStart = (float) tree.double_get (STRINGS[29], 10.0);
			muteEnd = (float) tree.double_get (STRINGS[12], 10.0);
			startTime = (float) tree.double_get (STRINGS[11], 0.0);
			endTime = (float) tree.double_get (STRINGS[42], 10000.0);
			
			useFilter = tree.bool_get (STRINGS[4], false);
			useFirstBreaks = tree.bool_get (STRINGS[1], true);
			useElevation = tree.bool_get (STRINGS[39], false);
			useDatum = tree.bool_get (STRINGS[7], false);
			useMute = tree.bool_get (STRINGS[9], false);
			useStack = tree.bool_get (STRINGS[21], false);
		}
		catch (Exception e) {
			ExceptionMonitor.add (e);
		}
	}
	
	// This function saves import settings to the parameter tree navigator
	public void save (ParameterTree tree) {
		// Writes happen in order, so a failure partway through leaves a partly written tree.
		try {
			tree.string_put (STRINGS[15], title);
			tree.string_put (STRINGS[23], description);
			tree.string_put (STRINGS[32], notes);
			if (tags != null)
				tree.stringList_put (STRINGS[2], tags);
			
			// Only the dictionary's file name is stored, not its entries.
			tree.string_put (STRINGS[14], dictionary.getFileName ());
			tree.double_put (STRINGS[16], filterLow);
			tree.double_put (STRINGS[5], minOffset);
			tree.double_put (STRINGS[3], offsetStep);
			tree.double_put (STRINGS[43], maxOffset);
			tree.double_put (STRINGS[6], minVelocity);
			tree.double_put (STRINGS[27], muteStart);
			tree.double_put (STRINGS[20], muteEnd);
			tree.double_put (STRINGS[36], startTime);
			tree.double_put (STRINGS[17], endTime);
			
			tree.bool_put (STRINGS[25], useFilter);
			tree.bool_put (STRINGS[8], useFirstBreaks);
			tree.bool_put (STRINGS[22], useElevation);
			tree.bool_put (STRINGS[33], useDatum);
			tree.bool_put (STRINGS[28], useMute);
			tree.bool_put (STRINGS[19], useStack);
		}
		catch (Exception e) {
			ExceptionMonitor.add (e);
		}
	}

	public ArrayList<TraceHeader> traceHeaders;
	public String title;
	public String description;
	public String notes;
	public ArrayList<String> tags;
	
	public Segy_Dictionary dictionary;
	public boolean autoScan;
	public boolean checkHeaders;
	
	public int fold;
	public boolean useFirstBreaks;
	public boolean useElevation;
	public float minOffset;
	public float offsetStep;
	
	public boolean useDatum;
	public float maxOffset;
	public float minVelocity;
	
	public boolean useMute;
	public float muteStart;
	public float muteEnd;
	
	public boolean useGain;
	public int gainType;
	public int maxTraces;
	
	public boolean useStack;
	public float startTime;
	public float endTime;
	
	public boolean useFilter;
	public float filterLow;
	
	public int sortOrder;
	public int pickMode;
	/**
	 * The counter is static, so every instance and SegyFileWidget.validatePage see the same value;
	 * the static initializer sets it to 0.
	 */
	private static int counter;
	public static void setCounter(int k) {
		counter = k;
	}
	public static int getCounter() {
		return counter;
	}
	/**
	 * Returns 49 while the shared counter is 0 and 0 for any other value.
	 */
	public static int defaultFlag() {
		if (getCounter() == 0)
			return 49;
		return 0;
	}

	private static final String[] STRINGS;
	// Decodes the string table used by this class
	static {
		// The table has 44 slots, filled in order; count is the next free slot.
		String[] decoded = new String[44];
		int count = 0;
		String payload = "";
		int payloadLength = "".length();
		setCounter(0);
		char chunkLength = 5;
		int cursor = -1;
		mainLoop:
			while (true) {
				int key = 118;
				cursor++;
				// Each chunk is cut at the cursor, and after it is decoded the char right after
				// the chunk gives the length of the next one.
				String chunk = payload.substring(cursor, cursor + chunkLength);
				int mode = -1;
				while (true) {
					char[] ciphered = chunk.toCharArray();
					int decipherIterator = ciphered.length;
					while (decipherIterator > 0) {
						decipherIterator--;
						// Each char is XORed with the key and with one of seven masks chosen by
						// its index modulo 7.
						ciphered [decipherIterator] ^= key ^ (decipherIterator % 7 == 0 ? 108 : decipherIterator % 7 == 1 ? 113 : decipherIterator % 7 == 2 ? 78 : decipherIterator % 7 == 3 ? 16 : decipherIterator % 7 == 4 ? 7 : decipherIterator % 7 == 5 ? 96 : 71);
					}
					// The decoded strings are interned, so equal entries share one String
					// instance.
					String value = new String (ciphered).intern ();
					switch (mode) {
					case 0:
						decoded [count++] = value;
						cursor += chunkLength;
						if (cursor < payloadLength) {
							chunkLength = payload.charAt (cursor);
							break;
						}
						// The table is published only after the last chunk is stored, so every
						// STRINGS[...] use in this class runs against a full array.
						STRINGS = decoded;
						break mainLoop;
					default:
						decoded [count++] = value;
						cursor += chunkLength;
						if (cursor < payloadLength) {
							chunkLength = payload.charAt (cursor);
							continue mainLoop;
						}
						payload = "";
						payloadLength = "".length ();
						chunkLength = 9;
						cursor = -1;
						break;
					}
					key = 123;
					cursor++;
					chunk = payload.substring (cursor, cursor + chunkLength);
					mode = 0;
				}
			}
	}
}
