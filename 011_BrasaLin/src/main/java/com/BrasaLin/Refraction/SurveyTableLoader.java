/*
 * Loads one numeric value per id from fixed-width text files into the receiver and shot tables
 * held by the shared RefractionContext, then writes each table out. A row-index map keyed by each
 * table's integer id column connects file lines to rows, and the values go into a newly appended
 * double column.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class SurveyTableLoader {
	/**
	 * The receiver table is loaded before the shot table. Each file path comes from the decoded
	 * string table, and any exception is passed to ExceptionMonitor instead of being thrown.
	 */
	public static void loadTables() {
		try {
			RefractionContext dataStore = RefractionContext.getInstance();
			loadValuesFromFile(strings[3], dataStore.receiverTable());
			loadValuesFromFile(strings[0], dataStore.shotTable());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void loadValuesFromFile(String path, Table_Abstract results) {
		// The cancel state is read only once, here, so a cancel requested during the load is not
		// seen by the later checks.
		boolean cancel = GraphicsUtils.isCancelled();
		try {
			RefractionContext dataStore = RefractionContext.getInstance();

			HashMap_Integer map = new HashMap_Integer();

			int column = results.column_indexOfColumn(strings[5]);

			for (int i = 0; i < results.row_count(); i++) {
				int id = results.getInt(i, column);
				if (cancel)
					break;
				// A duplicate id is printed, and put keeps the later row: ids 5, 7, 5 in rows 0,
				// 1, 2 map 5 to row 2.
				if (map.containsKey(id))
					System.out.println(strings[4] + id);
				map.put(id, i);
			}
			column = results.column_append(strings[1], DataType.Double);

			for (int i = 0; i < results.row_count(); i++) {
				// The -9999 marker stays in any row whose id has no matching line in the file.
				results.putDouble(i, column, -9999);
				if (cancel)
					return;
			}

			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line = reader.readLine();
			while (line != null) {
				if (cancel)
					return;
				if (line.startsWith("")) {
					// The id is taken from characters 12–19 and the value from 25–34. A shorter
					// line or a value that does not parse throws, and that ends the whole load
					// through the catch.
					String n = line.substring(12, 20);
					String w = line.substring(25, 35);
					int id = Integer.parseInt(n);
					double scalar = Double.parseDouble(w);

					if (map.containsKey(id)) {
						int i = map.get(id);
						results.putDouble(i, column, scalar);
					}
				}
				line = reader.readLine();
			}
			// The table is written only after the whole file is read. A cancel returns before this
			// point, so nothing is written.
			dataStore.getTableWriter().write(results, strings[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	private final static String[] strings;

	// Decodes the class's string table.
	static {
		String[] decodedStrings = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = ';';
		int position = -1;
		outer: while (true) {
			int key = 69;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 33;
							break;
						case 1:
							mask = 87;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 98;
							break;
						case 4:
							mask = 116;
							break;
						case 5:
							mask = 119;
							break;
						default:
							mask = 101;
							break;
					}
					// Each character is XORed with the current key combined with a mask chosen by
					// its position modulo 7.
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (mode) {
					case 0:
						decodedStrings[count++] = decoded;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							break;
						}
						strings = decodedStrings;
						break outer;
					default:
						decodedStrings[count++] = decoded;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\t';
						position = -1;
						break;
				}
				key = 64;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}
}
