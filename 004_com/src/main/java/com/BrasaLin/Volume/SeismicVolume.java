/*
 * Opens one seismic volume kept in its own folder under the volume manager's work directory, and
 * fills ensembles from it. The constructor reads the parameter file, trace count, data units,
 * geometry file and SEG-Y file name, then opens a database accessor and loads the main trace
 * table. Failures there are only recorded with ExceptionMonitor, so a partly built volume can
 * result. Each populate method checks the units mode, builds a table name and reads it through
 * loadTable. It then hands the table to populateEnsemble, which clears and fills the ensemble and
 * can run prepareEnsemble to sort it, add a header and read SEG-Y sample data.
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
import com.BrasaLin.Geometry.GeometryBuilder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Refraction.RefractionContext;

public class SeismicVolume
{
	protected String volumeName;
	protected String volumeDirectory;
	protected String indexDirectory;
	protected ParameterTree parameters = new ParameterTree();
	protected GeometryBuilder geometry = new GeometryBuilder();
	protected String geometryPath;
	protected String dataUnits;
	/**
	 * Read from the parameter file in the constructor, defaulting to 0 when the entry is absent.
	 */
	public int traceCount;
	
	public String getVolumeName(){return volumeName;}
	public String getVolumeDirectory(){return volumeDirectory;}
	public String getIndexDirectory(){return indexDirectory;}
	public ParameterTree getParameters(){return parameters;}
	public GeometryBuilder getGeometry(){return geometry;}
	/**
	 * Case-insensitive match against one string table entry; the result gates the populate
	 * methods: inline, crossline and range need it true, while trace index, all and nearest value
	 * need it false.
	 */
	public boolean isUnitless(){return dataUnits.equalsIgnoreCase(strings[12]);}
	public int getTraceCount(){return traceCount;}
	public Table_Abstract getTable(){return table;}
	public int getSamplesPerTrace(){return segy.samplesPerTrace();}
	public float getSampleInterval(){return segy.sampleInterval();}
	public DatabaseConnection getSegyDatabase(){return database;}
	
	/**
	 * Set only by reloadTable; it stays null if the constructor's first read fails, and then any
	 * lookup on it fails.
	 */
	protected Table_Abstract table;
	protected Segy segy = new Segy();
	
	protected DatabaseConnection database;
	protected String databaseDirectory;
	protected String databasePath;
	
	/**
	 * Static, so every volume and VolumeManager.openVolume see the same array; the static
	 * initializer sets it to a four-entry array.
	 */
	private static String[] sharedTable;
	private static final String[] strings;
	
	// Decodes the string table used by this class.
	static
	{
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 3;
		setSharedTable(new String[4]);
		int position = -1;
		int key = 73;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position,position+segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 105; break;
					case 1: mask = 89; break;
					case 2: mask = 2; break;
					case 3: mask = 88; break;
					case 4: mask = 91; break;
					case 5: mask = 51; break;
					default: mask = 109; break;
				}
				// Each character is XORed with key ^ mask, and the mask cycles with the character
				// index mod 7.
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < length)
			{
				// The character after a segment gives the next segment's length; once the data
				// runs out, a second pass repeats this with a new key and start length.
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) break;
			lastPart = true;
			data = "";
			length = data.length();
			segmentLength = 20;
			position = -1;
			key = 95;
		}
		strings = decoded;
	}
	
	public SeismicVolume(String name)
	{
		try
		{
			volumeName = name;
			// Plain concatenation, so a project must already be open or the path starts with the
			// literal text null.
			volumeDirectory = VolumeManager.getInstance().getWorkDirectory() + volumeName;
			
			parameters.read(volumeDirectory + strings[25]);
			traceCount = parameters.int_get(strings[5],0);
			dataUnits = parameters.string_get(strings[15],strings[18]);
			
			geometryPath = volumeDirectory + strings[26];
			geometry.read(geometryPath);
			
			// Must follow parameters.read, because the SEG-Y file name comes from the parameters.
			setSegyFile(true);
			
			// Creates the index subfolder when it does not exist.
			indexDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumeDirectory,strings[8]);
			
			databaseDirectory = volumeDirectory + strings[6];
			databasePath = databaseDirectory + strings[20];
			
			database = JdbcDataBridge.createConfiguredAccessor(false,databasePath);
		
			// Comes last because it reads through the database accessor opened just above.
			reloadTable();
		}
		catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	public void reloadTable()
	{
		try
		{
			String tableName = strings[11];
			// On failure the previous table is kept and the error is only recorded.
			table = database.readTable(strings[13],tableName,Pecos.B);
		} catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	public int getNearestValue(double longitude, double latitude) throws Exception
	{
		try
		{
			// Finds the closest row by coordinates, then returns that row's integer value from one
			// named column.
			if (isUnitless()) throw new Exception(strings[30]);
			
			int index = findNearestTrace(longitude,latitude);
			
			int column = table.column_indexOfColumn(strings[0]);
			return table.getInt(index,column);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	/**
	 * Linear scan over every row comparing squared distances, which skips a square root without
	 * changing the order; e.g. query (0,0) against rows (3,4) and (1,1) gives 25 then 2, so row 1
	 * wins. An empty table returns row 0.
	 */
	public int findNearestTrace(double x, double y) throws Exception
	{
		String[] shared = getSharedTable();
		try
		{
			int trace = 0;
			
			// Starts huge so the first real row is smaller for any realistic coordinates.
			double distanceSquared1 = 1e60;
			
			int xColumn = table.column_indexOfColumn(strings[7]);
			int yColumn = table.column_indexOfColumn(strings[2]);
			
			for (int i = 0; i < table.row_count(); i++)
			{
				double xDistance = x - table.getDouble(i,xColumn);
				double yDistance = y - table.getDouble(i,yColumn);
				
				double distanceSquared2 = xDistance * xDistance + yDistance * yDistance;
				
				int comparison = distanceSquared2 < distanceSquared1 ? -1 : distanceSquared2 == distanceSquared1 ? 0 : 1;
				// Without the shared table only the first comparison is returned.
				if (shared == null) return comparison;
				
				// Strict less-than keeps the earliest row when two distances tie.
				if (comparison < 0)
				{
					trace = i; distanceSquared1 = distanceSquared2;
				}
			}
			
			return trace;
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	public void setSegyFile(boolean rebuildIndex) throws Exception
	{
		try
		{
			// Falls back to a default string table entry when the parameter is missing.
			String segyName = parameters.string_get(strings[9],strings[27]);
			segy.setFileName(segyName);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	protected void populateEnsemble(Ensemble ensemble, Table_Abstract data, boolean addHeaders)
	{
		try
		{
			// Clears first so earlier traces never mix in; if loadTable returned null,
			// fillEnsemble throws, the ensemble is left empty and the error is only recorded.
			ensemble.clearTraces(false);
			data.fillEnsemble(ensemble);
			
			if (addHeaders) prepareEnsemble(ensemble);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	public Table_Abstract loadTable(String tableName)
	{
		try
		{
			// The name is appended to a fixed prefix, unlike reloadTable, which passes its name on
			// as is.
			String query = strings[29] + tableName;
			Table_Abstract data = database.readTable(strings[13],query,Pecos.B);
			return data;
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); return null;}
	}
	public void populateEnsembleFromTable(Ensemble ensemble, String tableName)
	{
		try
		{
			Table_Abstract data = loadTable(tableName);
			populateEnsemble(ensemble,data,true);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	public void populateEnsembleRange(Ensemble ensemble, int start, int stop, boolean addHeaders) throws Exception
	{
		getSharedTable();
		try
		{
			if (!isUnitless()) throw new Exception(strings[16]);
			
			// start and stop fill the format's placeholders in that order, e.g. 10 and 20.
			String tableName = String.format(strings[19],start,stop);
			Table_Abstract data = loadTable(tableName);
			
			populateEnsemble(ensemble,data,addHeaders);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
		
		try {
			if (!RefractionContext.isReady()) setSharedTable(new String[4]);
		} catch (Exception exc) {throw exc;}
	}
	public void populateInline(Ensemble ensemble, int number, boolean addHeaders) throws Exception
	{
		try
		{
			if (!isUnitless()) throw new Exception(strings[16]);
			
			// The line number is appended in decimal, e.g. 42 gives prefix plus 42.
			String tableName = strings[23] + Integer.toString(number);
			Table_Abstract data = loadTable(tableName);
			
			populateEnsemble(ensemble,data,addHeaders);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	public void populateCrossline(Ensemble ensemble, int number, boolean addHeaders) throws Exception
	{
		try
		{
			if (!isUnitless()) throw new Exception(strings[21]);
			
			// Same naming as populateInline but with the crossline prefix and error text.
			String tableName = strings[10] + Integer.toString(number);
			Table_Abstract data = loadTable(tableName);
			
			populateEnsemble(ensemble,data,addHeaders);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	public void populateTraceIndex(Ensemble ensemble, int index, boolean addHeaders) throws Exception
	{
		try
		{	
			if (isUnitless()) throw new Exception(strings[30]);
			
			// Allowed only when the volume is not unitless, the reverse of inline and crossline.
			String tableName = strings[1] + Integer.toString(index);
			Table_Abstract data = loadTable(tableName);
			
			populateEnsemble(ensemble,data,addHeaders);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	public void populateAll(Ensemble ensemble, boolean addHeaders) throws Exception
	{
		try
		{
			if (isUnitless()) throw new Exception(strings[22]);
			
			String tableName = strings[24];
			Table_Abstract data = loadTable(tableName);
			
			populateEnsemble(ensemble,data,addHeaders);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc); throw exc;}
	}
	public void prepareEnsemble(Ensemble ensemble)
	{
		try
		{
			String name = strings[13];
				
			// Sorts traces on four header names before the header and trace data are added.
			ensemble.sortLong(0,strings[17],strings[14],name,strings[4]);
				
			// Registers the integer header whose value is set two steps later.
			ensemble.dictionary().addEntry(name,strings[3],DataType.Int);
				
			String attribute = strings[28];
			Tools_Ensemble.setHeaderValue(ensemble,name,attribute,0,1000,0);
				
			// Reads sample data from the SEG-Y file into the sorted ensemble, so the sort must
			// come first.
			segy.populateEnsembleWithData(ensemble,1000);
		}
		catch (Exception exc) {ExceptionMonitor.add(exc);}
	}
	
	public static void setSharedTable(String[] table) {sharedTable = table;}
	public static String[] getSharedTable() {return sharedTable;}
}
