/*
 * Maps database driver names to connection adapters, converts between the DataType enum and
 * java.sql.Types codes, builds column definitions, and exports chosen tables of an ODBC source to
 * CSV files. Every driver name, SQL fragment and message is looked up by index in sqlStrings,
 * which the static initializer fills once when the class loads, before any method can run. Most
 * methods report failures to ExceptionMonitor and return null or a fallback string; the two type
 * converters rethrow instead.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

public class DriverAdapterFactory {

	/**
	 * Set to a one-element array by the static initializer; exportTablesToCsv exports nothing if
	 * this is null when it starts.
	 */
	private static String[] stringTable;
	/**
	 * Forty-three strings assigned once by the static initializer; each method depends on fixed
	 * indices into it.
	 */
	private static final String[] sqlStrings;
	/* =========================================================
	   Create driver‑specific adapter if supported
	   ========================================================= */

	public static DatabaseConnection createAdapter(String driver, boolean readOnly, String path) {
		// Driver names are compared case-insensitively in order and the first match wins; two
		// different names both give an OdbcAdapter, while an unmatched or null name, or a failing
		// constructor, ends in null.
		try {

			if (driver.equalsIgnoreCase(sqlStrings[3])) {
				return new AccessAdapter(readOnly, path);
			}

			if (driver.equalsIgnoreCase(sqlStrings[28])) {
				return new OdbcAdapter(readOnly, path);
			}

			if (driver.equalsIgnoreCase(sqlStrings[32])) {
				return new OdbcAdapter(readOnly, path);
			}

			if (driver.equalsIgnoreCase(sqlStrings[40])) {
				return new SqliteAdapter(readOnly, path);
			}

			if (driver.equalsIgnoreCase(sqlStrings[19])) {
				// For this driver the read-only flag picks which adapter class to build instead of
				// being passed on.
				if (readOnly) {
					return new ConfiguredAdapter(path);
				}
				return new GenericAdapter(path);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	public static DatabaseConnection createConfiguredAdapter(boolean readOnly, String connectionString) {
		try {
			// The driver comes from the shared application settings, so the caller supplies only
			// the connection string.
			String p = SharedApplicationData.singleton().databaseDriver();
			return createAdapter(p, readOnly, connectionString);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}


	/* =========================================================
	   Read + export all tables
	   ========================================================= */

	public static void exportTablesToCsv(
		String path,
		String outputDir,
		boolean archive) {
		// Read once; the later null checks test this local copy, so changing the field during the
		// loop does not stop the export.
		String[] st = getStringTable();

		try {
			// Opened with readOnly false, whatever driver is configured.
			DatabaseConnection db =
				new OdbcAdapter(false, path);

			String sql = sqlStrings[34];
			ArrayList<String> tables = db.getTableNames();

			for (String t : tables) {

				if (st == null) {
					return;
				}

				// only the selected tables are exported
				if (!t.equalsIgnoreCase(sqlStrings[18]) && !t.equalsIgnoreCase(sqlStrings[17])) {
					continue;
				}
				// outputDir is joined without a separator, so it must already end with one.
				String csvName = t + sqlStrings[21];
				String csvPath = outputDir + "" + csvName;
				// Unless archive is set, a table whose CSV already exists is skipped, so a rerun
				// writes only the missing files.
				if (!archive && Tools_FileSystem.exists_file(csvPath)) {
					continue;
				}
				String sqlSelected = sql;
				// Each column the table actually has adds its fragment to the select list in this
				// fixed order; absent columns are left out so the query still runs on tables that
				// lack them.
				if (db.hasColumn(t, sqlStrings[5])) {
					sqlSelected += sqlStrings[35];
				}
				if (db.hasColumn(t, sqlStrings[6])) {
					sqlSelected += sqlStrings[30];
				}
				if (db.hasColumn(t, sqlStrings[23])) {
					sqlSelected += sqlStrings[29];
				}
				if (db.hasColumn(t, sqlStrings[14])) {
					sqlSelected += sqlStrings[13];
				}
				if (db.hasColumn(t, sqlStrings[7])) {
					sqlSelected += sqlStrings[33];
				}
				if (db.hasColumn(t, sqlStrings[39])) {
					sqlSelected += sqlStrings[38];
				}
				// The table name is appended directly after the closing fragment, with no quoting.
				sqlSelected += sqlStrings[2] + t;


				try {
					// The row limit is one billion, so the whole table is loaded before the CSV is
					// written.
					Table_Abstract table =
						db.query(t, sqlSelected, 1_000_000_000);

					System.out.println(sqlStrings[25] + t + sqlStrings[12] + table.row_count());

					table.exportCSV(csvPath);
				} catch (Exception e) {
					// A failing table is printed and skipped, and the loop goes on to the next
					// one.
					e.printStackTrace();
				}

				if (st == null) {
					return;
				}
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/* =========================================================
	   Create table
	   ========================================================= */

	public static String columnDefinition(
		String type,
		DataType dt) {

		try {

			// An unsupported DataType throws here, and the catch returns the fallback string; for
			// example, DataType.Long maps to BIGINT and yields type followed by sqlStrings[4].
			int jdbc = jdbcTypeCode(dt);

			if (jdbc == Types.BIGINT) {
				return type + sqlStrings[4];
			}
			if (jdbc == Types.BOOLEAN) {
				return type + sqlStrings[0];
			}
			if (jdbc == Types.SMALLINT) {
				return type + sqlStrings[42];
			}
			if (jdbc == Types.INTEGER) {
				return type + sqlStrings[37];
			}
			if (jdbc == Types.VARCHAR) {
				return type + sqlStrings[41];
			}
			if (jdbc == Types.DOUBLE) {
				return type + sqlStrings[27];
			}
			if (jdbc == Types.FLOAT) {
				return type + sqlStrings[15];
			}
			return type + sqlStrings[8];

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return sqlStrings[20];
	}

	public static String sqlTypeName(int jdbc) {
		// Codes not listed, such as Types.REAL, fall through to the last default name.
		try {

			if (jdbc == Types.BIGINT) {
				return sqlStrings[31];
			}
			if (jdbc == Types.BOOLEAN) {
				return sqlStrings[22];
			}
			if (jdbc == Types.SMALLINT) {
				return sqlStrings[9];
			}
			if (jdbc == Types.INTEGER) {
				return sqlStrings[36];
			}
			if (jdbc == Types.VARCHAR) {
				return sqlStrings[10];
			}
			if (jdbc == Types.DOUBLE) {
				return sqlStrings[16];
			}
			if (jdbc == Types.FLOAT) {
				return sqlStrings[26];
			}
			return sqlStrings[11];

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return sqlStrings[1];
	}

	/* =========================================================
	   Types helpers
	   ========================================================= */

	public static int jdbcTypeCode(DataType dt) throws Exception {
		try {
			// Seven DataType values map one-to-one to JDBC codes; any other value, including null,
			// throws with a message from the table.
			if (dt == DataType.Bool) {
				return Types.BOOLEAN;
			}

			if (dt == DataType.Short) {
				return Types.SMALLINT;
			}

			if (dt == DataType.Int) {
				return Types.INTEGER;
			}

			if (dt == DataType.Long) {
				return Types.BIGINT;
			}

			if (dt == DataType.Float) {
				return Types.FLOAT;
			}

			if (dt == DataType.Double) {
				return Types.DOUBLE;
			}

			if (dt == DataType.Text) {
				return Types.VARCHAR;
			}

			throw new Exception(sqlStrings[24]);

		} catch (Exception e) {
			// castThrow returns the same exception, so callers see the original one.
			throw castThrow(e);
		}
	}

	public static DataType dataTypeFromJdbcCode(int code) throws Exception {

		try {
			if (code == Types.BIGINT) {
				return DataType.Long;
			}

			if (code == Types.BOOLEAN) {
				return DataType.Bool;
			}

			if (code == Types.DOUBLE) {
				return DataType.Double;
			}

			if (code == Types.FLOAT) {
				return DataType.Float;
			}

			// FLOAT and REAL both map to Float, so a REAL column comes back as FLOAT through
			// jdbcTypeCode.
			if (code == Types.REAL) {
				return DataType.Float;
			}

			if (code == Types.INTEGER) {
				return DataType.Int;
			}

			if (code == Types.SMALLINT) {
				return DataType.Short;
			}

			if (code == Types.VARCHAR) {
				return DataType.Text;
			}

			// Any code not matched above is also read as Text.
			return DataType.Text;

		} catch (Exception e) {
			throw castThrow(e);
		}
	}

	public static void setStringTable(String[] stringTable) {
		DriverAdapterFactory.stringTable = stringTable;
	}

	public static String[] getStringTable() {
		return stringTable;
	}

	private static Exception castThrow(final Exception e) {
		return e;
	}
	static {
		// decode the packed string table
		String[] decoded = new String[43];
		// A non-null placeholder, so exportTablesToCsv does not return before exporting.
		setStringTable(new String[1]);
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk length is fixed here; after that, the character following each chunk
		// gives the length of the next chunk.
		char chunkLength = 23;
		int position = -1;
		section:
		while (true) {
			int seed = 21;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] strChar = chunk.toCharArray();
				// Each character is XORed with the current seed combined with one of seven masks,
				// chosen by its position modulo 7.
				for (int n = 0; n < strChar.length; n++) {
					int mask;
					switch (n % 7) {
						case 0:
							mask = 109;
							break;
						case 1:
							mask = 75;
							break;
						case 2:
							mask = 76;
							break;
						case 3:
							mask = 102;
							break;
						case 4:
							mask = 98;
							break;
						case 5:
							mask = 49;
							break;
						default:
							mask = 80;
							break;
					}
					strChar[n] = (char) (strChar[n] ^ (seed ^ mask));
				}
				String str = (new String(strChar)).intern();
				// pass -1 works through the first source with seed 21; when that runs out, the
				// second source is loaded and read with seed 34 and pass 0, and running out of
				// that one ends the loop.
				switch (pass) {
					case 0:
						decoded[index++] = str;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							break;
						}
						break section;
					default:
						decoded[index++] = str;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							continue section;
						}
						packed = "";
						packedLength = packed.length();
						chunkLength = 25;
						position = -1;
						break;
				}
				seed = 34;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				pass = 0;
			}
		}
		sqlStrings = decoded;
	}

}
