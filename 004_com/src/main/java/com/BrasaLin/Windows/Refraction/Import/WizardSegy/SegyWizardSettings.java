/*
 * Holds the editable parameters of the SEG-Y import wizard, including the Segy_Dictionary that the
 * file page edits, and copies them to and from a ParameterTree. The constructor fills defaults,
 * load overwrites them from the tree with its own fallback values, and save writes them back. A
 * static base path is shared by all instances; the file page reads it through getBasePath, and
 * while it is non-null each new instance flips the RefractionContext active flag. The parameter
 * keys come from a string table built in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

/**
 * settings of the SEG-Y import wizard
 */
public class SegyWizardSettings {

	/**
	 * data set dimensions
	 */
	public static class Dimensions {

		public int width;

		public int height;

		public int depth;

		public int step;

		/**
		 * label
		 */
		public String label;

		/**
		 * measurement unit
		 */
		public String unit;

		/**
		 * comment
		 */
		public String note;

		/**
		 * constructor
		 */
		public Dimensions() {
			// Every count starts at 1 and every text field at an empty string, so a fresh entry
			// has no null members.
			width = 1;
			height = 1;
			depth = 1;
			step = 1;
			label = "";
			unit = "";
			note = "";
		}
	}

	// *******************************************************
	// public variables
	// *******************************************************

	/**
	 * data set dimensions
	 */
	public ArrayList<Dimensions> items;

	/**
	 * The constructor leaves this null; only load assigns it.
	 */
	public String directory;

	/**
	 * file name prefix
	 */
	public String prefix;

	/**
	 * file name extension
	 */
	public String extension;

	/**
	 * file name list
	 */
	public ArrayList<String> fileNames;

	/**
	 * <code>Segy_Dictionary</code> matching a <code>SEG-Y</code> file format
	 */
	public Segy_Dictionary dictionary;

	/**
	 * The constructor sets this to false; neither load nor save touches it.
	 */
	public boolean hasDefault;

	/**
	 * velocity
	 */
	public float velocity;

	/**
	 * grid size
	 */
	public int gridSize;

	public float maxOffset;

	public float interval;

	public float recordLength;

	public float timeLimit;

	public float offsetStep;

	public boolean applyFilter;

	public boolean verbose;

	public float startTime;

	public boolean reversed;

	/**
	 * window size
	 */
	public float windowSize;

	/**
	 * step size
	 */
	public float stepSize;

	public boolean skipHeaders;

	/**
	 * start index
	 */
	public int startIndex;

	/**
	 * end index
	 */
	public int endIndex;

	public boolean invertOrder;

	public boolean enabled;

	/**
	 * base path, null unless set
	 */
	private static String basePath;

	/**
	 * default constructor
	 */
	public SegyWizardSettings() {

		// The static base path is read once, before any field is set, and only decides the context
		// toggle at the end.
		boolean hasBasePath = (basePath != null);

		// zero out the item list
		items = new ArrayList<>();
		prefix = STRINGS[38];
		extension = STRINGS[11];
		fileNames = null;
		dictionary = new Segy_Dictionary();
		hasDefault = false;

		gridSize = 2;
		applyFilter = false;
		verbose = false;
		velocity = 25;
		maxOffset = 2000;
		interval = 4;
		recordLength = 5000;
		offsetStep = 200;
		invertOrder = false;
		windowSize = 100;
		stepSize = 10;
		skipHeaders = false;
		startTime = 0;
		timeLimit = 50000;
		reversed = false;
		enabled = false;
		startIndex = 0;
		endIndex = 0;

		// toggle the refraction context flag when a base path is set
		if (hasBasePath) {
			// Each construction inverts the current flag rather than setting it, so two instances
			// built while a base path is set leave the flag where it started.
			RefractionContext.setActive(!RefractionContext.isActive());
		}

	}

	/**
	 * load the settings from a parameter tree
	 *
	 * @param tree the parameter tree
	 */
	public void load(ParameterTree tree) {

		// An exception stops the remaining reads, so fields assigned before the failing key keep
		// their loaded values and later ones keep their previous values.
		try {

			directory = tree.string_get(STRINGS[21], STRINGS[17]);
			prefix = tree.string_get(STRINGS[14], STRINGS[29]);
			extension = tree.string_get(STRINGS[4], STRINGS[29]);
			fileNames = tree.stringList_get(STRINGS[5]);
			String dictionaryFileName = tree.string_get(STRINGS[3], STRINGS[29]);
			// The dictionary is given the stored file name to open; save stores
			// dictionary.getFileName(), so a saved tree restores the same dictionary file.
			dictionary.setOpenFileName(dictionaryFileName);
			velocity = (float) tree.double_get(STRINGS[22], 25);
			// The fallbacks here do not match the constructor defaults: max offset falls back to
			// 1000 against 2000, offset step to 300 against 200, window size to 10 against 100,
			// time limit to 10000 against 50000, and apply-filter to true against false.
			maxOffset = (float) tree.double_get(STRINGS[30], 1000);
			interval = (float) tree.double_get(STRINGS[31], 4);
			recordLength = (float) tree.double_get(STRINGS[2], 5000);
			offsetStep = (float) tree.double_get(STRINGS[26], 300);
			windowSize = (float) tree.double_get(STRINGS[20], 10);
			stepSize = (float) tree.double_get(STRINGS[15], 10);
			startTime = (float) tree.double_get(STRINGS[16], 0);
			timeLimit = (float) tree.double_get(STRINGS[27], 10000);
			reversed = tree.bool_get(STRINGS[36], false);
			applyFilter = tree.bool_get(STRINGS[32], true);
			verbose = tree.bool_get(STRINGS[43], false);
			enabled = tree.bool_get(STRINGS[41], false);
			invertOrder = tree.bool_get(STRINGS[28], false);
			skipHeaders = tree.bool_get(STRINGS[24], false);

		} catch (Exception ex) {

			ExceptionMonitor.add(ex);

		}

	}

	/**
	 * save the settings to a parameter tree
	 *
	 * @param tree the parameter tree
	 */
	public void save(ParameterTree tree) {

		try {

			tree.string_put(STRINGS[35], directory);
			tree.string_put(STRINGS[13], prefix);
			tree.string_put(STRINGS[40], extension);
			// A null list is not written, so the tree keeps whatever list it already held under
			// that key.
			if (this.fileNames != null)
			{
				tree.stringList_put(STRINGS[10], this.fileNames);
			}
			tree.string_put(STRINGS[8], dictionary.getFileName());
			tree.double_put(STRINGS[34], velocity);
			tree.double_put(STRINGS[18], maxOffset);
			tree.double_put(STRINGS[1], interval);
			tree.double_put(STRINGS[42], recordLength);
			tree.double_put(STRINGS[7], offsetStep);
			tree.double_put(STRINGS[37], windowSize);
			tree.double_put(STRINGS[19], stepSize);
			tree.double_put(STRINGS[39], startTime);
			tree.double_put(STRINGS[0], timeLimit);
			tree.bool_put(STRINGS[6], reversed);
			tree.bool_put(STRINGS[12], applyFilter);
			tree.bool_put(STRINGS[9], verbose);
			tree.bool_put(STRINGS[25], enabled);
			tree.bool_put(STRINGS[33], invertOrder);
			tree.bool_put(STRINGS[23], skipHeaders);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * set the base path
	 *
	 * @param path the new base path
	 */
	public static void setBasePath(String path) {
		basePath = path;

	}

	/**
	 * get the base path
	 *
	 * @return the base path
	 */
	public static String getBasePath() {
		return basePath;
	}

	// *******************************************************************************
	// ENCODED STRINGS
	// *******************************************************************************

	// string table, decoded in the static initializer below

	private static final String[] STRINGS;

	static {

		// Decoded strings are stored in order of decoding, and the table has room for 44 of them.
		String[] decoded = new String[44];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// This runs before STRINGS is assigned, so the base path starts null whenever the class is
		// loaded.
		setBasePath(null);
		int partLength = 9;
		int position = -1;
		outer: while (true) {
			int key = 86;
			position++;
			String part = data.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 114;
							break;
						case 1:
							mask = 102;
							break;
						case 2:
							mask = 69;
							break;
						case 3:
							mask = 63;
							break;
						case 4:
							mask = 32;
							break;
						case 5:
							mask = 88;
							break;
						default:
							mask = 114;
							break;
					}
					// Each character is XORed with key ^ mask, and the mask cycles through seven
					// values by character index; in the first block, index 0 uses 86 ^ 114 = 36,
					// and in the second block 49 ^ 114 = 67.
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						// The character just past a part gives the length of the next part, and
						// position++ at the start of the next pass skips that length character.
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							continue outer;
						}
						// switch to the second encoded block
						data = "";
						// Once the first block is used up, decoding restarts at position -1 on the
						// second block with a first part length of 13 and key 49.
						dataLength = data.length();
						partLength = 13;
						position = -1;
						break;
				}
				key = 49;
				position++;
				part = data.substring(position, position + partLength);
				stage = 0;
			}
		}
		STRINGS = decoded;

	}
}
