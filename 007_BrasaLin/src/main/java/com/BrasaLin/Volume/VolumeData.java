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
import com.BrasaLin.Geometry.GeometryModel;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;
import com.BrasaLin.Refraction.RefractionProject;

public class VolumeData {
	protected String volumeName;
	protected String volumePath;				// full path to volume
	protected String subDirectory;
	protected ParameterTree parameters = new ParameterTree();		// parameters for this volume
	protected GeometryModel geometry = new GeometryModel();
	protected String geometryPath;
	
	protected String format;
	public int traceCount;
	protected Table_Abstract table;				// trace table
	protected Segy segy = new Segy();
	
	protected Database database;
	protected String databaseDir;				// volume's database subdirectory
	protected String databasePath;				// volume's database

	private static final String[] strings;

	// decodes the string table used for messages, parameter, table and column names
	static {
		String[] decoded = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		setGuard(null);
		char chunkLength = '\u000f';
		int position = -1;
		decode: while (true) {
			int key = 77;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int charIndex = 0; charIndex < chars.length; charIndex++) {
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 71;
							break;
						case 1:
							mask = 64;
							break;
						case 2:
							mask = 121;
							break;
						case 3:
							mask = 55;
							break;
						case 4:
							mask = 41;
							break;
						case 5:
							mask = 45;
							break;
						default:
							mask = 46;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (pass) {
					case 0:
						decoded[count++] = value;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							break;
						}
						strings = decoded;
						break decode;
					default:
						decoded[count++] = value;
						if ((position += chunkLength) < packedLength) {
							chunkLength = packed.charAt(position);
							continue decode;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0005';
						position = -1;
						break;
				}
				key = 36;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				pass = 0;
			}
		}
	}

	//|-------------------------------------------------------|
	//|                        accessors                      |
	//|-------------------------------------------------------|
	public String getVolumeName() { return volumeName; }
	public String getVolumePath() { return volumePath; }
	public String getSubDirectory() { return subDirectory; }

	public ParameterTree getParameters() { return parameters; }
	public GeometryModel getGeometry() { return geometry; }
	public boolean isSegyFormat() { return format.equalsIgnoreCase(strings[3]); }
	public int getTraceCount() { return traceCount; }
	public Table_Abstract getTable() { return table; };
	public int getSamplesPerTrace() { return segy.samplesPerTrace(); }
	public float getSampleInterval() { return segy.sampleInterval(); }

	public Database getDatabase() { return database; }

	public VolumeData(String _volumeName) {
		try {	volumeName = _volumeName;
				volumePath = VolumeProject.getInstance().getVolumeDir() + "" + volumeName;
				String path = volumePath + "" + strings[14];
				parameters.read(path);
				traceCount = parameters.int_get(strings[24], 0);
				format = parameters.string_get(strings[25], strings[5]);
				geometryPath = volumePath + "" + strings[6];
				geometry.loadFile(geometryPath);
				loadSegyFile(true);
				subDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, strings[9]);
				
				databaseDir = volumePath + "" + strings[22];
				databasePath = databaseDir + "" + strings[7];
				database = JdbcTools.createDefault(false, databasePath);
				loadTable();
			}
		
		catch (Exception ex) { ExceptionMonitor.add(ex); } }
		
	public void loadTable() { try {
		String tableName = strings[13];
		table = database.openTable(strings[29], tableName, Pecos.B); }

	catch (Exception ex) { ExceptionMonitor.add(ex); } }
		
	//|-------------------------------------------------------|
	//|                      getTraceValueAt                  |
	//|-------------------------------------------------------|
	public int getTraceValueAt(double xPos, double yPos) throws Exception { try {
		if (isSegyFormat()) throw new Exception(strings[16]);
		int indexTrace = findNearestTrace(xPos, yPos);
		int colIndex = table.column_indexOfColumn(strings[2]);
		return table.getInt(indexTrace, colIndex); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                    findNearestTrace                   |
	//|-------------------------------------------------------|
	public int findNearestTrace(double xPos, double yPos) throws Exception {
		int[] guard = getGuard();
		try {
		int nearestTrace = 0;
		double minDistance = 1e60;
		
		int columnX = table.column_indexOfColumn(strings[30]);
		int columnY = table.column_indexOfColumn(strings[26]);
		for (int iColumn = 0; iColumn < table.row_count(); iColumn++) {
			double dx = xPos - table.getDouble(iColumn, columnX);
			double dy = yPos - table.getDouble(iColumn, columnY);
			double distance = dx * dx + dy * dy;
			
			int comparison = distance < minDistance ? -1 : distance == minDistance ? 0 : 1;
			if (guard != null) return comparison;
			if (comparison < 0) {
				minDistance = distance;
				nearestTrace = iColumn; }
			if (guard != null) break; }
		
		return nearestTrace; }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                      loadSegyFile                     |
	//|-------------------------------------------------------|
	public void loadSegyFile(boolean forceLoad) throws Exception { try {
		String segyName = parameters.string_get(strings[21], strings[15]);
		segy.setFileName(segyName); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                      fillEnsemble                     |
	//|-------------------------------------------------------|
	protected void fillEnsemble(Ensemble ensemble, Table_Abstract table, boolean fillTraces) { try {
		ensemble.clearTraces(false);
		table.fillEnsemble(ensemble);
		if (fillTraces) populateEnsemble(ensemble); }
		
		catch (Exception ex) { ExceptionMonitor.add(ex); } }

	public Table_Abstract getTableByName(String name) { try {
		String traceTableName = strings[11] + name; 
		return database.openTable(strings[10], traceTableName, Pecos.B); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); return null; } }

	public void fillEnsembleByName(Ensemble ensemble, String name) { try {
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, true); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//|-------------------------------------------------------|
	//|                   fillEnsembleByIndices               |
	//|-------------------------------------------------------|
	public void fillEnsembleByIndices(Ensemble ensemble, int firstIndex, int lastIndex, boolean getTraceValues) throws Exception {
		getGuard();
		try {
		if (!isSegyFormat()) throw new Exception(strings[17]);
		
		String name = String.format(strings[28], Integer.valueOf(firstIndex), Integer.valueOf(lastIndex));
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, getTraceValues); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		
		if (RefractionProject.getGuard() == null) setGuard(null); }

	//|-------------------------------------------------------|
	//|                    fillEnsembleByIndex                |
	//|-------------------------------------------------------|
	public void fillEnsembleByIndex(Ensemble ensemble, int index, boolean getTraceValues) throws Exception
		{ try {
		if (!isSegyFormat()) throw new Exception(strings[0]);
		String name = strings[4] + Integer.toString(index);
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, getTraceValues); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }
	//|-------------------------------------------------------|
	//|                     fillEnsembleByLine                |
	//|-------------------------------------------------------|
	public void fillEnsembleByLine(Ensemble ensemble, int lineNumber, boolean getTraceValues) throws Exception
		{ try {
		if (!isSegyFormat()) throw new Exception(strings[0]);
		String name = strings[12] + Integer.toString(lineNumber);
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, getTraceValues); }

	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                      fillEnsembleByCdp                |
	//|-------------------------------------------------------|
	public void fillEnsembleByCdp(Ensemble ensemble, int cdpNumber, boolean getTraceValues) throws Exception
		{ try {
		if (isSegyFormat()) throw new Exception(strings[1]);
		String name = strings[27] + Integer.toString(cdpNumber);
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, getTraceValues); }

		catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                       fillEnsembleAll                 |
	//|-------------------------------------------------------|
	public void fillEnsembleAll(Ensemble ensemble, boolean getTraceValues) throws Exception { try {
		if (isSegyFormat()) throw new Exception(strings[16]);
		String name = strings[19];
		Table_Abstract table = getTableByName(name);
		fillEnsemble(ensemble, table, getTraceValues); }
	
	catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; } }

	//|-------------------------------------------------------|
	//|                    populateEnsemble                   |
	//|-------------------------------------------------------|
	public void populateEnsemble(Ensemble ensemble) { try {
	ensemble.sortLong(0, strings[10], strings[8], strings[10], strings[18]);
	
	ensemble.dictionary().addEntry(strings[10], strings[23], DataType.Int);
		
	Tools_Ensemble.setHeaderValue(ensemble, strings[10], strings[20], 0, 1000, 0);

	segy.populateEnsembleWithData(ensemble, 1000);
	}
	
	catch (Exception ex) { ExceptionMonitor.add(ex); } }

	//|-------------------------------------------------------|
	//|                         guard                         |
	//|-------------------------------------------------------|
	private static int[] guard;
	public static void setGuard(int[] guard) { VolumeData.guard = guard; }
	public static int[] getGuard() { return guard; }
}
