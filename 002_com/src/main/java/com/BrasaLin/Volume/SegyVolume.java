/*
 * Opens one named seismic volume stored under the project output directory and lets callers fill
 * Ensemble objects from its trace table. The constructor reads a parameter file, loads geometry,
 * points the Segy reader at a file path from the parameters, ensures a data subdirectory, opens a
 * database and loads the main table. Every one of these steps depends on the directory built from
 * ProjectVolume's output directory, so the project must be initialized first. The fill methods
 * build a query suffix, run it through queryTable and pass the result to fillEnsemble, which can
 * sort the traces and load sample data through initializeEnsemble. isTypeMatch decides which fill
 * methods are allowed, and a static currentPath is shared by every instance.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;

public class SegyVolume {
	protected String volumeName;
	protected String directory;
	protected String dataDirectory;

	protected ParameterTree parameters = new ParameterTree();

	protected Geometry geometry = new Geometry();
	protected String geometryPath;

	protected String segyFileName;
	/**
	 * Read from the parameter file, with a default of 0 when the entry is missing.
	 */
	public int traceCount;

	protected Table_Abstract table;

	protected Segy segy = new Segy();

	protected DatabaseAccess database;
	protected String databaseDirectory;
	protected String databasePath;

	/**
	 * Static, so one value is shared by all SegyVolume instances; the static initializer sets it
	 * to null before any instance exists.
	 */
	private static String currentPath;

	private static final String[] STRINGS;

	static {
		setCurrentPath(null);
		String[] strings = new String[31];
		int next = decode("", 4, 109, strings, 0);
		decode("", 6, 38, strings, next);
		STRINGS = strings;
	}

	public String getName() {
		return volumeName;
	}

	public String getDirectory() {
		return directory;
	}

	public String getDataDirectory() {
		return dataDirectory;
	}

	public ParameterTree getParameters() {
		return parameters;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Compares the stored file name to STRINGS[15], ignoring case. fillEnsembleRange,
	 * fillEnsembleByNumber and fillEnsembleById require true, while getTraceValue,
	 * fillEnsembleByOrder and fillEnsembleAll require false. It throws if segyFileName is null,
	 * which happens when the constructor failed before reading it.
	 */
	public boolean isTypeMatch() {
		return segyFileName.equalsIgnoreCase(STRINGS[15]);
	}

	public int getTraceCount() {
		return traceCount;
	}

	public Table_Abstract getTable() {
		return table;
	}

	public int getSamplesPerTrace() {
		return segy.samplesPerTrace();
	}

	public float getSampleInterval() {
		return segy.sampleInterval();
	}

	public DatabaseAccess getDatabase() {
		return database;
	}

	/**
	 * The steps run in order inside one try block, so a failure is logged and leaves later fields
	 * unset; for example, a failing geometry load leaves database and table null. If ProjectVolume
	 * has not been opened, its output directory is null and string concatenation makes the
	 * directory start with "null".
	 */
	public SegyVolume(String name) {
		try {
			this.volumeName = name;
			this.directory = ProjectVolume.getInstance().getOutputDirectory() + "" + volumeName;

			parameters.read(directory + "" + STRINGS[10]);

			traceCount = parameters.int_get(STRINGS[4], 0);
			segyFileName = parameters.string_get(STRINGS[19], STRINGS[13]);

			geometryPath = directory + "" + STRINGS[1];
			geometry.load(geometryPath);

			prepareSegy(true);

			this.dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(directory, STRINGS[25]);

			this.databaseDirectory = directory + "" + STRINGS[12];
			this.databasePath = databaseDirectory + "" + STRINGS[8];

			this.database = TableCopier.createDefaultAccessor(false, databasePath);

			loadTable();
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void loadTable() {
		try {
			String tableName = STRINGS[14];

			// Replaces the table with a fresh query result; on failure the old table stays and the
			// exception is only logged.
			this.table = database.query(STRINGS[18], tableName, Pecos.B);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	/**
	 * Finds the nearest row by x and y and returns that row's integer from the STRINGS[22] column;
	 * errors are logged and rethrown.
	 */
	public int getTraceValue(double x, double y) throws Exception {
		try {
			if (isTypeMatch()) {
				throw new Exception(STRINGS[9]);
			}

			int index = findNearestTrace(x, y);

			int indexColumn = table.column_indexOfColumn(STRINGS[22]);

			return table.getInt(index, indexColumn);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	/**
	 * When currentPath is null, the loop scans every row and keeps the smallest squared distance,
	 * skipping the square root because it does not change the order. 1E60 starts the search above
	 * any realistic distance. For point (3,4) with rows at (0,0) and (3,5), the squared distances
	 * are 25 and 1, so row 1 wins. On ties the earlier row stays, because only a strictly smaller
	 * distance replaces it, and an empty table returns 0.
	 */
	public int findNearestTrace(double x, double y) throws Exception {
		String path = getCurrentPath();

		try {
			int index = 0;
			double distance = 1E60;

			int xColumn = table.column_indexOfColumn(STRINGS[28]);
			int yColumn = table.column_indexOfColumn(STRINGS[0]);

			for (int row = 0; row < table.row_count(); row++) {
				double xDiff = x - table.getDouble(row, xColumn);
				double yDiff = y - table.getDouble(row, yColumn);

				double d = xDiff * xDiff + yDiff * yDiff;

				int comparison = d < distance ? -1 : d == distance ? 0 : 1;

				if (path != null) {
					return comparison;
				}

				if (comparison < 0) {
					index = row;
					distance = d;
				}
				
				if (path != null) {
					break;
				}
			}

			return index;
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}
	
	/**
	 * Reads the file path from the STRINGS[5] parameter, falling back to STRINGS[21], and hands it
	 * to the Segy reader.
	 */
	public void prepareSegy(boolean fill) throws Exception {
		try {
			String absoluteFilePath = parameters.string_get(STRINGS[5], STRINGS[21]);

			segy.setFileName(absoluteFilePath);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	/**
	 * Clears existing traces first so the ensemble holds only the rows of t. A null t from a
	 * failed query raises an exception that is logged here and not passed on to the caller.
	 */
	protected void fillEnsemble(Ensemble ensemble, Table_Abstract t, boolean applyAdditionalProcessingSteps) {
		try {
			ensemble.clearTraces(false);

			t.fillEnsemble(ensemble);

			if (applyAdditionalProcessingSteps) {
				initializeEnsemble(ensemble);
			}
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	/**
	 * Appends the caller's text to STRINGS[17] and passes it, with STRINGS[11] and Pecos.B, to
	 * database.query. Any failure is logged and null is returned, so callers must handle a null
	 * table.
	 */
	public Table_Abstract queryTable(String query) {
		try {
			String tableName = STRINGS[17] + query;

			return database.query(STRINGS[11], tableName, Pecos.B);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}

		return null;
	}

	public void fillEnsembleByQuery(Ensemble ensemble, String query) {
		try {
			Table_Abstract t = queryTable(query);

			// Always applies the additional processing steps, unlike the other fill methods, which
			// take a flag.
			fillEnsemble(ensemble, t, true);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void fillEnsembleRange(Ensemble ensemble, int begin, int end, boolean applyAdditionalProcessingSteps)
			throws Exception {
		getCurrentPath();

		try {
			if (!isTypeMatch()) {
				throw new Exception(STRINGS[24]);
			}

			String query = "";
			// String.format puts begin and end into the STRINGS[6] template in that order, e.g. 10
			// and 20.
			query = query + String.format(STRINGS[6], begin, end);

			Table_Abstract t = queryTable(query);

			fillEnsemble(ensemble, t, applyAdditionalProcessingSteps);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}

		// Reached only when no exception was thrown, since the catch rethrows. When
		// RefractionSession status is 0, this clears the shared currentPath for all instances.
		if (RefractionSession.getStatus() == 0) {
			setCurrentPath(null);
		}
	}

	public void fillEnsembleByNumber(Ensemble ensemble, int number, boolean applyAdditionalProcessingSteps)
			throws Exception {
		try {
			if (!isTypeMatch()) {
				throw new Exception(STRINGS[24]);
			}

			String query = "";
			// The number is appended as decimal text, e.g. 42 gives STRINGS[30] followed by "42".
			query = query + STRINGS[30] + Integer.toString(number);

			Table_Abstract t = queryTable(query);

			fillEnsemble(ensemble, t, applyAdditionalProcessingSteps);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	public void fillEnsembleById(Ensemble ensemble, int id, boolean applyAdditionalProcessingSteps)
			throws Exception {
		try {
			if (!isTypeMatch()) {
				throw new Exception(STRINGS[16]);
			}

			String query = "";
			query = query + STRINGS[23] + Integer.toString(id);

			Table_Abstract t = queryTable(query);

			fillEnsemble(ensemble, t, applyAdditionalProcessingSteps);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	public void fillEnsembleByOrder(Ensemble ensemble, int order, boolean applyAdditionalProcessingSteps)
			throws Exception {
		try {
			if (isTypeMatch()) {
				throw new Exception(STRINGS[26]);
			}

			String query = "";
			query = query + STRINGS[2] + Integer.toString(order);

			Table_Abstract t = queryTable(query);

			fillEnsemble(ensemble, t, applyAdditionalProcessingSteps);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	public void fillEnsembleAll(Ensemble ensemble, boolean applyAdditionalProcessingSteps) throws Exception {
		try {
			if (isTypeMatch()) {
				throw new Exception(STRINGS[26]);
			}

			// Uses a fixed query suffix, so every call requests the same rows.
			String query = STRINGS[27];

			Table_Abstract t = queryTable(query);

			fillEnsemble(ensemble, t, applyAdditionalProcessingSteps);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}

	/**
	 * Sorts by two keys, adds an integer header entry, then sets a header value and loads sample
	 * data. Both of the last two steps get the same nt of 1000. A failure at any step is logged
	 * and the remaining steps are skipped.
	 */
	public void initializeEnsemble(Ensemble ensemble) {
		try {
			ensemble.sortLong(0, STRINGS[11], STRINGS[7], STRINGS[11], STRINGS[3]);

			ensemble.dictionary().addEntry(STRINGS[11], STRINGS[20], DataType.Int);

			int nt = 1000;

			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[11], STRINGS[29], 0, nt, 0);

			segy.populateEnsembleWithData(ensemble, nt);
		}
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	/**
	 * The value is shared by every instance; findNearestTrace reads it on each call.
	 */
	public static void setCurrentPath(String path) {
		currentPath = path;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	// Decodes length-prefixed, XOR-masked strings from a packed literal into target; returns the next free slot
	private static int decode(String packed, int firstLength, int key, String[] target, int offset) {
		int length = packed.length();
		int chunkLength = firstLength;
		int position = 0;

		while (true) {
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();

			for (int index = 0; index < chars.length; index++) {
				int mask;

				switch (index % 7) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 108;
					break;
				case 4:
					mask = 84;
					break;
				case 5:
					mask = 26;
					break;
				default:
					mask = 92;
					break;
				}

				// The same seven-step mask cycle as in ProjectVolume, with different mask values,
				// is combined with this call's key.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

			target[offset++] = new String(chars).intern();

			position += chunkLength;

			if (position >= length) {
				return offset;
			}

			// The char after each string gives the length of the next one; the loop ends once
			// position reaches the end of packed.
			chunkLength = packed.charAt(position);
			position++;
		}
	}
}
