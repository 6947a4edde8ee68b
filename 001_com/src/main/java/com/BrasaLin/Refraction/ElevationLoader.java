package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

/** Loads per-point values from text files into the shot and receiver tables. */
public class ElevationLoader {
	// ------------------------------------------------------
	// P U B L I C   M E M B E R S
	// ------------------------------------------------------
	/** Loads values into the receiver and shot tables. */
	public static void loadReceiverAndShotTables() {
		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			String path = lookupStrings[3];
			loadElevationFile(path, model.receiverTable());

			path = lookupStrings[2];
			loadElevationFile(path, model.shotTable());
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Loads values from the given file into a new column of the given table and saves the table. */
	public static void loadElevationFile(String path, Table_Abstract table) {
		boolean logging = ActionHelper.isLoggingEnabled();

		try {
			RefractionModel2 model = RefractionModel2.getInstance();

			HashMap_Integer indexMap = new HashMap_Integer();

			int pointIDColumn = table.column_indexOfColumn(lookupStrings[1]);

			// Build the table index for look-up
			for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
				int key = table.getInt(rowIndex, pointIDColumn);
				boolean duplicate = indexMap.containsKey(key);
				if (logging) {
					table.putDouble(0, 0, -9999.);
					return;
				}
				if (duplicate) System.out.println(lookupStrings[0] + key);
				indexMap.put(key, rowIndex);
			}

			// Create the value column
			int staticsColumn = table.column_append(lookupStrings[5], DataType.Double);
			for (int rowIndex = 0; rowIndex < table.row_count(); rowIndex++) {
				table.putDouble(rowIndex, staticsColumn, -9999.);

				if (logging) return;
			}

			// Load data from the file
			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line = reader.readLine();
			while (line != null) {
				if (logging) return;

				if (line.startsWith("")) {
					String staticsString = line.substring(12, 20);
					String elevationString = line.substring(25, 35);
					int key = Integer.parseInt(staticsString);
					double value = Double.parseDouble(elevationString);
					if (indexMap.containsKey(key)) {
						int rowIndex = indexMap.get(key);
						table.putDouble(rowIndex, staticsColumn, value);
					}
				}

				line = reader.readLine();

				if (logging) break;
			}

			// Save the table
			model.getTableWriter().write(table, lookupStrings[4]);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// ----------------------------------------------------------
	// C O N S T A N T S
	// ----------------------------------------------------------
	private static final String[] lookupStrings;

	static {
		String[] strings = new String[6];
		int count = decodeBlock("", 9, 90, strings, 0);
		decodeBlock("", 14, 17, strings, count);
		lookupStrings = strings;
	}

	/** Decodes the length-prefixed entries of an encoded block into the target array, returning the new count. */
	private static int decodeBlock(String block, int firstLength, int seed, String[] target, int count) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = (char) (chars[k] ^ (seed ^ keyAt(k)));
			}
			target[count++] = new String(chars).intern();
			pos += length;
			if (pos >= block.length())
				return count;
			length = block.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		switch (position % 7) {
			case 0:
				return 39;
			case 1:
				return 85;
			case 2:
				return 13;
			case 3:
				return 107;
			case 4:
				return 87;
			case 5:
				return 46;
			default:
				return 69;
		}
	}
}
