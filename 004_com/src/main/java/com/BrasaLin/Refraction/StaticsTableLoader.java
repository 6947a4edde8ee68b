package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Loads values from fixed-width text files into the receiver and shot
 * tables of the RefractionContext.
 *
 * Responsibilities:
 * - Build an ID -> row index map for the table
 * - Append a value column and initialize all its entries to -9999
 * - Map IDs read from the file to table rows and write the values as doubles
 * - Write the table through the context's table writer
 */
public class StaticsTableLoader {

	private static final String[] STRINGS;

	static {
		String[] strings = new String[6];
		int count = decodeStrings(strings, 0, "", 59, 30);
		decodeStrings(strings, count, "", 61, 93);
		STRINGS = strings;
	}

	/**
	 * Decodes a packed string block into out, starting at count.
	 * Each chunk after the first is preceded by a char holding its length.
	 * Returns the new count.
	 */
	private static int decodeStrings(String[] out, int count, String data, int firstLength, int key) {
		int length = data.length();
		int chunkLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			out[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
			pos += chunkLength;
			if (pos >= length) {
				return count;
			}
			chunkLength = data.charAt(pos);
		}
	}

	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 87;
					break;
				case 3:
					mask = 11;
					break;
				case 4:
					mask = 86;
					break;
				case 5:
					mask = 41;
					break;
				default:
					mask = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Loads all tables: receiver table -> shot table
	 */
	public static void loadAllTables() {
		try {
			RefractionContext context = RefractionContext.instance();
			String fileName = STRINGS[4];
			loadStaticsFile(fileName, context.receiverTable());
			fileName = STRINGS[0];
			loadStaticsFile(fileName, context.shotTable());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Load a fixed-width text file into a PECOS table.
	 *
	 * - Builds ID -> row index map
	 * - Appends a double value column set to -9999
	 * - Writes the values read from the file into that column
	 *
	 * The table is then written through the context's table writer.
	 */
	public static void loadStaticsFile(String fileName, Table_Abstract table) {
		try {
			RefractionContext context = RefractionContext.instance();

			HashMap_Integer idIndexMap = new HashMap_Integer();
			int idColIndex = table.column_indexOfColumn(STRINGS[3]);
			for (int i = 0; i < table.row_count(); i++) {
				int id = table.getInt(i, idColIndex);
				// Duplicate IDs are reported; the later row wins
				if (idIndexMap.containsKey(id)) {
					System.out.println(STRINGS[2] + id);
				}
				idIndexMap.put(id, i);
			}

			int valueIndex = table.column_append(STRINGS[1], DataType.Double);
			for (int i = 0; i < table.row_count(); i++) {
				table.putDouble(i, valueIndex, -9999);
			}

			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = reader.readLine();
			while (line != null) {
				if (line.startsWith(Spread.Start)) {
					String id = line.substring(StaticsID.IDStart, StaticsID.IDEnd);
					String number = line.substring(StaticsID.ValueStart, StaticsID.ValueEnd);
					int key = Integer.parseInt(id);
					double value = Double.parseDouble(number);
					if (idIndexMap.containsKey(key)) {
						int rowIndex = idIndexMap.get(key);
						table.putDouble(rowIndex, valueIndex, value);
					}
				}
				line = reader.readLine();
			}

			context.tableWriter().write(table, STRINGS[5]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Prefix that marks a value line.
	 */
	private static class Spread {
		public final static String Start = "";
	}

	/**
	 * Defines the fixed-width column locations of the ID and value entries
	 * in input lines.
	 */
	private static class StaticsID {
		public final static int IDStart = 12;
		public final static int IDEnd = 20;
		public final static int ValueStart = 25;
		public final static int ValueEnd = 35;
	}
}
