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
import com.BrasaLin.Geometry.VolumeGeometry;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.RefractionContext;

public class VolumeDataset {

	
	protected String volumeName;
	protected String volumeDirectory;
	protected String cacheDirectory;
	protected ParameterTree parameters = new ParameterTree();
	protected VolumeGeometry geometry = new VolumeGeometry();
	protected String geometryFile;
	protected String sourceType;
	public int traceCount;
	protected Table_Abstract table;
	protected Segy segy = new Segy();
	protected DatabaseConnection database;
	protected String tableDirectory;
    protected String tableFile;

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[34];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 126;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 76;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 100;
					break;
				case 5:
					mask = 63;
					break;
				default:
					mask = 63;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0013';
			position = -1;
			key = 85;
		}
		strings = decoded;
	}
	
	public String getVolumeName() {
		return volumeName;
	}

	public String getVolumeDirectory() {
		return volumeDirectory;
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	public ParameterTree getParameters() {
		return parameters;
	}

	public VolumeGeometry getGeometry() {
		return geometry;
	}

	public boolean isFileMode() {
		return sourceType.equalsIgnoreCase(strings[20]);
	}
	
	public int getTraceCount() {
		return traceCount;
	}

	public Table_Abstract getTable() {
		return table;
	}

	public float getSampleInterval() {
		return segy.sampleInterval();
	}

	public DatabaseConnection getDatabase() {
		return database;
	}


	public String getSourceName() {
		try {
			return parameters.string_get(strings[31] , strings[13]);
		}catch (Exception e) {
			ExceptionMonitor.add(e);
			return strings[0];
		}
	}
	
	
	public VolumeDataset(String volumeNameA) {
		try {
			volumeName = volumeNameA;
			volumeDirectory = VolumeManager.getInstance().getDataDirectory() + "" + volumeName;
			String parFile = volumeDirectory + strings[9];
			parameters.read(parFile);
			traceCount = parameters.int_get(strings[29], 0);
			sourceType = parameters.string_get(strings[30], strings[7]);
			geometryFile = volumeDirectory + strings[28];
			geometry.read(geometryFile);
			loadSegy(true);
			cacheDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumeDirectory, strings[21]);
			tableDirectory = volumeDirectory + strings[16];
			tableFile = tableDirectory + strings[26];
			database = JdbcUtils.createDatabase(this.getSourceName(), false, tableFile);
			openTable();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	public void openTable() {
		try {
			table = database.openTable(strings[19], strings[11], Pecos.C);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}
	
	
	public int getNearestValue(double x, double y) throws Exception {
		try {
			if (isFileMode()) {
				throw new Exception(strings[33]);
			}
			int ndx = findNearestIndex(x, y);
			int k = table.column_indexOfColumn(strings[14]);
			return table.getInt(ndx, k);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
	
	
	
	public int findNearestIndex(double x, double y) throws Exception {
		RefractionContext[] models = VolumeManager.getRefractionModels();
		try {
			int bestDex = 0;
			double bestDist = 1.0e60;
			int n;

			int kx = table.column_indexOfColumn(strings[15]);
			int ky = table.column_indexOfColumn(strings[18]);
			for (n = 0; n < table.row_count(); n++) {
				double dx = x - table.getDouble(n, kx);
				double dy = y - table.getDouble(n, ky);
				double d = dx * dx + dy * dy;
				if (models != null) {
					return d < bestDist ? -1 : d == bestDist ? 0 : 1;
				}
				if (d < bestDist) {
					bestDist = d;
					bestDex = n;
				}
			}
			return bestDex;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
	

	
	public void loadSegy(boolean fileMode) throws Exception {
		try {
		   String  sourcePath = parameters.string_get(strings[12], strings[4]);
		   segy.setFileName(sourcePath);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
		
	}
     
	
	protected void populateEnsemble(Ensemble ens, Table_Abstract tb, boolean includeTrace) {
		try {		
			ens.clearTraces(false);
			tb.fillEnsemble(ens);
			if (includeTrace)	{
				prepareEnsemble(ens);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);

		}

	}
	
	public Table_Abstract loadTable(String tableOrTableName) {
		try {
			 String fullTableName = strings[1] + tableOrTableName;
			
			 return database.openTable(strings[19], fullTableName, Pecos.C);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		return null;
	}
	
	
	public void loadEnsemble(Ensemble ens, String tableOrTableName) {
		try {
			Table_Abstract tb = loadTable(tableOrTableName);
			populateEnsemble(ens, tb, true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);

		}

	}
	
	public void loadEnsembleByCoordinates(Ensemble ens, int x, int y, boolean includeTrace) throws Exception {
		VolumeManager.getRefractionModels();
		try {
			if (isFileMode() == false) {
				throw new Exception(strings[25]);
			}
			String tableName = String.format(strings[2], x, y);
			Table_Abstract tb = loadTable(tableName);
			populateEnsemble(ens, tb, includeTrace);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
		if (RefractionContext.getContexts() != null) {
			VolumeManager.setRefractionModels(null);
		}
	}

	
	public void loadEnsembleByIndex(Ensemble ens, int index, boolean includeTrace) throws Exception {
		try {
			if (isFileMode() == false) {
				throw new Exception(strings[25]);
			}
			String indexString = Integer.toString(index);
			
			String tableName = strings[27] + indexString;
			Table_Abstract tb = loadTable(tableName);
			populateEnsemble(ens, tb, includeTrace);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
	
	public void loadEnsembleByNumber(Ensemble ens, int ensNumber, boolean includeTrace) throws Exception {
		try {
			if (isFileMode() == false) {
				throw new Exception(strings[3]);
			}
			String ensNumber_String = Integer.toString(ensNumber);
			
			String tableName = strings[32] + ensNumber_String;
			Table_Abstract tb = loadTable(tableName);
			populateEnsemble(ens, tb, includeTrace);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}
	
	
	public void loadEnsembleByKey(Ensemble ens, int key, boolean includeTrace) throws Exception {
		try {
			if (isFileMode() == true) {
				throw new Exception(strings[10]);
			}
			String key_string = Integer.toString(key);
			String tableName = strings[8] + key_string;
			Table_Abstract tb = loadTable(tableName);
			populateEnsemble(ens, tb, includeTrace);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}

	
	public void loadEnsembleAll(Ensemble ens, boolean includeTrace) throws Exception {
		try {
			if (isFileMode() == true) {
				throw new Exception(strings[10]);
			}
			String tableName = strings[5];
			Table_Abstract tb = loadTable(tableName);
			populateEnsemble(ens, tb, includeTrace);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	}

	public void prepareEnsemble(Ensemble ens) {
		
		try {
			ens.sortLong(0, strings[6], strings[24], strings[19], strings[22]);
			ens.dictionary().addEntry(strings[19], strings[23], DataType.Int);
			Tools_Ensemble.setHeaderValue(ens, strings[19], strings[17], 0, 1000, 0);
			segy.populateEnsembleWithData(ens, 1000);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			
		}
	}
	
	public int getSamplesPerTrace() {
		return segy.samplesPerTrace();
	}
	
}
