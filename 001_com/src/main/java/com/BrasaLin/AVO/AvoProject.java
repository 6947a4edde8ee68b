/*
 * Holds the state of one open AVO project in a singleton created on first use. openProject loads,
 * in order, the parameter tree, the seismic file entries, the polygons, the database header table,
 * the trace table, two bin tables and the geometry, all from paths under the project directory,
 * and then derives a weighted average from the header table. loadEnsemble fills an ensemble from
 * the trace table and copies header-table columns into each trace through the file-number map. It
 * can also read trace data from the listed seismic files, and it stores per-trace basement limits
 * taken from the smoothed bin tables. Actions are queued and then run by showing the refraction
 * window, and most methods report exceptions to ExceptionMonitor and return normally.
 */
package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Geometry.GeometryCollector;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Windows.Action.RefractionWindowAction;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Refraction.Database.DatabaseEditorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject 
{	
	/**
	 * Set by openProject from the parameter tree, with 1 when the key is absent.
	 */
	protected int openCount = 0;
	
	protected ParameterTree parameters;
	public ParameterTree getParameters() {  return parameters;  }
	protected String parameterPath;
	
	protected int currentIndex_Param = 0;
	
	// Dictionary entry index for each column of the header table.
	protected int[] entryIndexes = new int[50];
	/**
	 * Indexed by header-table column, in step with entryIndexes; addHeaderEntries regrows all
	 * three arrays to column_count()+20 when they are too short, so 50 is only a starting size.
	 */
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[] columnIsFloat = new boolean[50];
	
	/**
	 * Read by loadEntries from the project directory; it stays null when no table could be read.
	 */
	protected Table_Abstract entryTable;
	
	// Populated from the entry table by loadEntries.
	protected ArrayList<SeismicFileEntry> entries = new ArrayList<SeismicFileEntry>();
	public ArrayList<SeismicFileEntry> getEntries() {  return entries;  }
    /**
     * Scans the entries in order, so with duplicate file numbers the first entry wins; an unknown
     * number throws an exception whose message ends with that number, which is reported and then
     * rethrown.
     */
    public String getFilePath(int fileNumber) throws Exception
    {
    	try
    	{
			for (SeismicFileEntry entry : entries)
				if (entry.fileNumber == fileNumber)
				    return entry.filePath;
			throw new Exception(decodedStrings[1] + fileNumber);
    	}
    	catch (Exception ex) {  ExceptionMonitor.add(ex);  throw ex;  }
    }
    
    /**
     * Skips entries whose file could not be opened, so it returns 0 when there are no usable files
     * or when an exception is reported.
     */
    public int getMaxSamplesPerTrace()
    {
    	try
    	{
    		int max = 0;
    		for (SeismicFileEntry entry : entries)
    			if (entry.seismicFile != null)
    			    max = Math.max(max, entry.seismicFile.samplesPerTrace());
    		return max;
    	}
    	catch(Exception ex) {  ExceptionMonitor.add(ex);  }
    	return 0;
    }
	
	/**
	 * Created by getInstance on its first call and returned unchanged afterwards; the protected
	 * constructor keeps other callers from making a second project.
	 */
	protected static AvoProject instance;

	protected AvoProject()
	{
	}

	// A public singleton that should be accessed through a method
	// so as to process every exception.
	public static AvoProject getInstance()
	{
		try
		{
			if (instance == null)
				instance = new AvoProject();
			return instance;
		}
		catch (Exception ex) {  ExceptionMonitor.add(ex);  }
		return null;
	}
	
	protected GeometryCollector geometry = new GeometryCollector();
	public GeometryCollector getGeometry()  {  return geometry;  }
	protected String geometryPath;
	public String getGeometryPath()  {  return geometryPath;  }
	
	protected CurvePaintable polygons = new CurvePaintable();
	public CurvePaintable getPolygons()  {  return polygons;  }
	protected String polygonPath = "";
	/**
	 * polygonPath is empty until openProject sets it, and the broadcast is reached only when save
	 * returns without throwing.
	 */
	public void savePolygons()
	{
		try
		{
			polygons.save(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
		}
		catch (Exception ex) {  ExceptionMonitor.add(ex);  }
	}
		
	protected ActionQueue actions = new ActionQueue();
	public ActionQueue getActions()  {  return actions;  }
	
	/**
	 * The window is looked up by its class name through the component manager and cast, so the
	 * registered component must be a RefractionWindowAction; callers fill the action queue before
	 * calling this.
	 */
	public void showRefractionWindow()
	{
		try
		{
		    IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
		    final RefractionWindowAction window = (RefractionWindowAction)componentManager.showAndLockComponent(
		    		RefractionWindowAction.class.getName(), decodedStrings[42], decodedStrings[10]);
		    
		    window.mode = RefractionWindowAction.Mode.Refraction;
			window.start(null);
		}
		catch (Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	/**
	 * Clearing first leaves the given action as the only queued action.
	 */
	public void runAction(ActionBase action)
	{
		try
		{
        	actions.clear();
            actions.add(action);
            
        	showRefractionWindow();
		}
		catch (Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	protected String projectName = null;
	protected String projectDir;
	public String getProjectDir()  {  return projectDir;  }
	
	protected String subDirectory;
	public String getSubDirectory()  {  return subDirectory;  }
	
	protected DatabaseConnection database;
	public DatabaseConnection getDatabase()  {  return database;  }
	
	protected TraceTable_Huge_Wrapper traceTable;
	public TraceTable_Huge_Wrapper getTraceTable()  {  return traceTable;  }
	/**
	 * Drops only the reference; openTraceTable builds a new wrapper from a name under the project
	 * directory, and that name is a different table entry from the one openProject uses.
	 */
	public void closeTraceTable() {  traceTable = null;  }
	public void openTraceTable()
	{
		try
		{
			String traceTableName = projectDir + decodedStrings[44];
		    traceTable = new TraceTable_Huge_Wrapper(traceTableName);
		}
		catch (Exception ex) {  ExceptionMonitor.add(ex);  }
	}
    
    /**
     * The export is queued ahead of the import, so the queue holds exactly these two actions in
     * that order.
     */
    public void runExport()
    {
    	try
    	{
    		TraceTableTextExport exportAction = new TraceTableTextExport();
    		exportAction.parameters.string_put(
    				decodedStrings[7], 
    				decodedStrings[20]);
    		
    		ImportAction importAction = new ImportAction();
    		importAction.parameters.string_put(decodedStrings[38], decodedStrings[29]);
    		
        	actions.clear();
        	actions.add(exportAction);
        	actions.add(importAction);
        	
        	showRefractionWindow();
    	}
    	catch (Exception ex) {  ExceptionMonitor.add(ex);  }
    }

    /**
     * Filled by loadHeaderTable; assignTraceHeaders reads one row of it per trace.
     */
    protected Table_Abstract headerData;
    public Table_Abstract getHeaderData() {  return headerData;  }
    /**
     * Built from headerData; assignTraceHeaders looks up a trace's file-number header value here
     * to get that trace's row in headerData.
     */
    protected HashMap_Integer traceIndexMap;
    public HashMap_Integer getTraceIndexMap()  {  return traceIndexMap;  }

    /**
     * Registers every column of the table as a dictionary entry named by table and column, and
     * records for each column its entry index and whether it holds floating values. Because the
     * size test uses <=, a 50-column table regrows the arrays to 70, a 60-column table to 80, and
     * a 49-column table keeps 50. The old contents can be discarded because the loop refills every
     * used slot.
     */
    protected void addHeaderEntries(
    		Ensemble ensemble,
    		Table_Abstract table)
    {
    	try
    	{
    		if (entryIndexes.length <= table.column_count())
    			entryIndexes = new int[20 + table.column_count()];
    		if (columnTypes.length <= table.column_count())
    			columnTypes = new DataType[20 + table.column_count()];
    		if (columnIsFloat.length <= table.column_count())
    			columnIsFloat = new boolean[20 + table.column_count()];
    		String tableName = table.name();
    		for (int column = 0; column < table.column_count(); column++)
    		{
    			String columnName = table.column_name(column);
    			columnTypes[column] = table.column_type(column);
    			entryIndexes[column] = ensemble.dictionary().addEntry(tableName,  columnName,  columnTypes[column]);
    			columnIsFloat[column] = (
    					columnTypes[column] == DataType.Double ||
    					columnTypes[column] == DataType.Float);
    		}
    	}
    	catch(Exception ex) {  ExceptionMonitor.add(ex);  }
    }
    
    // Copies the columns of 'headerData' into the header of each trace, using the
    // row that 'traceIndexMap' gives for the trace.
	public void assignTraceHeaders(Ensemble ensemble)
	{
		try
		{
			// Returns before any trace is touched when the ensemble's dictionary lacks this entry.
			if (!ensemble.dictionary().containsEntry(
					decodedStrings[4], 
					decodedStrings[33]))
				return;
			int fileNumberEntryIndex = ensemble.dictionary().getEntryIndex(
					decodedStrings[30], 
					decodedStrings[47]);
			// Adds an integer entry that records, in each trace header, the headerData row that
			// was used for that trace.
			int entryTableEntryIndex = ensemble.dictionary().addEntry(
					decodedStrings[34],
					decodedStrings[5], 
					DataType.Int);
			// This must run before the loop, because the loop reads entryIndexes and
			// columnIsFloat, which this call fills.
			addHeaderEntries(ensemble, headerData);
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				Column_Abstract headerBase = ensemble.trace(traceIndex).header();
				int fileNumber = headerBase.getInt(fileNumberEntryIndex);
				// For example, when the trace header holds file number 7 and the map sends 7 to
				// row 3, every column of row 3 is copied into this trace.
				int entryTableIndex = traceIndexMap.get(fileNumber);
				
				headerBase.putInt(entryTableEntryIndex, entryTableIndex);
				for (int headerColumn = 0; headerColumn < headerData.column_count(); headerColumn++)
				{
					int entryIndex = entryIndexes[headerColumn];
					// Double and Float columns are written as doubles, and every other column type
					// goes through getInt and putInt.
					if (columnIsFloat[headerColumn])
						headerBase.putDouble(entryIndex, headerData.getDouble(entryTableIndex, headerColumn));
					else headerBase.putInt(entryIndex, headerData.getInt(entryTableIndex, headerColumn));
				}
			}
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	// Resets all the traces for this ensemble so that they can be reloaded.
	public void resetTraces(
			Ensemble ensemble, 
			boolean understandSorts,
			boolean understandAttributes)
	{
		try
		{
			// Clearing both flags makes each trace's data and header be loaded again; headers are
			// then copied again from the header table.
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				ensemble.trace(traceIndex).dataLoaded = false;
				ensemble.trace(traceIndex).headerLoaded = false;
			}
			assignTraceHeaders(ensemble);
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	/**
	 * Filled by loadBinTable: the first three fields come from the call with ifSeismic false, and
	 * the second three from the call with ifSeismic true. computeBinRanges divides a trace's depth
	 * header by each size to pick a bin.
	 */
	protected double binSize;
	protected double binValues[];
	protected double binSmoothed[];
	protected double secondBinSize;
	protected double secondBinValues[];
	protected double secondBinSmoothed[];
	protected void computeBinRanges(
			Ensemble ensemble)
	{
		try
		{
			ensemble.dictionary().getEntryIndex(decodedStrings[30], decodedStrings[6]);
			int depthIndex = ensemble.dictionary().getEntryIndex(decodedStrings[30], decodedStrings[19]);
			
			// Both limits are stored as double entries in every trace header; addEntry returns the
			// index used for the writes below.
			int minIndex = ensemble.dictionary().addEntry(decodedStrings[30], decodedStrings[48], DataType.Double);
			int maxIndex = ensemble.dictionary().addEntry(decodedStrings[30], decodedStrings[17], DataType.Double);
			int bFormatindex =  ensemble.dictionary().getEntryIndex(decodedStrings[30], decodedStrings[24]);	
			double basement1 = 0.0;
			double basement2 = 0.0;
			for (int j = 0; j < ensemble.traceCount(); j++)
			{
				EnsembleTrace trace = ensemble.trace(j);

				// A positive format value places the limits at a sample position. For example,
				// with a first sample coordinate of 0, an interval of 4 and a format value of 100,
				// basement1 is 400 and basement2 is 420.
				int bFormat = trace.header().getInt(bFormatindex);
				if (bFormat > 0)
				{
					basement1 = trace.data().getFirstSampleCoord_WithShifts()+trace.data().getSampleInterval()*bFormat;
					basement2 = basement1+20;
				}
				else
				{
					// Otherwise the depth picks one bin in each smoothed table, clamped to the
					// table range. For example, with a depth of 1250 and a bin size of 100 the
					// index is 12; a negative depth gives 0, and an index past the end gives the
					// last bin. Note that basement1 comes from the second table and basement2 from
					// the first.
					double x = trace.header().getDouble(depthIndex);
					int ii = (int)(x/secondBinSize);
					ii = Math.max(0, ii);
					ii = Math.min(ii, secondBinSmoothed.length-1);
					
					basement1 = secondBinSmoothed[ii];
					
					ii = (int)(x/binSize);
					ii = Math.max(0, ii);
					ii = Math.min(ii, binSmoothed.length-1);
					
					basement2 = binSmoothed[ii];
				}
				
				trace.header().putDouble(minIndex,basement1);
				trace.header().putDouble(maxIndex,basement2);
			}
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}

	public void loadEnsemble(
			Ensemble ensemble, 
			int ensembleOrdinal, 
			boolean understandAttributes)
	{
		try
		{
			long time1 = System.currentTimeMillis();
			
			// The steps run in this order because computeBinRanges reads header entries that the
			// trace-table fill and resetTraces (through assignTraceHeaders) place in each trace.
			// traceTable must have been opened; the elapsed milliseconds are printed at the end.
			ensemble.clearTraces(false);
			// The same ordinal is passed as both bounds, so only that one ensemble is requested
			// from the trace table.
			traceTable.populateEnsemble(ensemble, decodedStrings[47], ensembleOrdinal, ensembleOrdinal);
			resetTraces(ensemble, true, true);		
			if (understandAttributes)
				populateEnsembleFromFiles(ensemble,false,true);
			computeBinRanges(ensemble);
			
			long time2 = System.currentTimeMillis();
			System.out.println(decodedStrings[21] + Long.toString(time2 - time1));
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	public void populateEnsembleFromFiles(
			Ensemble ensemble, 
			boolean understandEnsembleOrdinal,
			boolean understandAttributes)
	{
		try
		{
			// The traces are sorted on two header keys before any file adds its data to them.
			ensemble.sortLong(
				0, 
				decodedStrings[30], 
                decodedStrings[22], 
                decodedStrings[30], 
                decodedStrings[9]);
				
			// Entries without an opened file are skipped. For SEGY files the trace-data flag is
			// set before populating, and because the three header fields are overwritten for each
			// SEGY entry, after the loop they describe the last SEGY entry in list order.
			for (SeismicFileEntry entry : entries)
				if (entry.seismicFile != null)
    				if (entry.seismicFile instanceof Segy)
    				{
    					((Segy)entry.seismicFile).readTraceData = true;
                	    ((Segy)entry.seismicFile).populateEnsembleWithData(ensemble, entry.fileNumber);
                	    
                	    // Save off the binary header.
                	    segyBinaryHeader = ((Segy)entry.seismicFile).binaryHeader();
                	    segyFileName = ((Segy)entry.seismicFile).fileName();
                	    ebcdicHeader = ((Segy)entry.seismicFile).ebcdicBytes();
    				}
    				else entry.seismicFile.populateEnsembleWithData(ensemble, entry.fileNumber);
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}// End method populateEnsembleFromFiles
	
	// Headers of the last SEGY file read.
	public String segyFileName;
	public Segy_FileHeader segyBinaryHeader;
	public byte ebcdicHeader[];
	
	/**
	 * One row of the entry table; seismicFile stays null when the path does not exist or the file
	 * fails isFileOK.
	 */
	public static class SeismicFileEntry
	{
		public String fileName;
		public String directory;
		public String filePath;
		public int fileNumber;
		public ISeismicFile seismicFile;
		/**
		 * Shared by all entries; setStrings stores the given array reference itself, and the
		 * static block installs a two-element array only when nothing has been set.
		 */
		private static String[] strings;
		
		// Start with an empty array if none was set.
		static
		{
			if (getStrings() == null)
				setStrings(new String[2]);
		}
		
		public static void setStrings(String[] values)
		{
			strings = values;
		}
		
		public static String[] getStrings()
		{
			return strings;
		}
	}
	
	// The entry table stores the files in this project.
	public void openProject(
			String fileName)    
			throws Exception
	{
		// The previous name is kept so that a failure restores it, which leaves a later call free
		// to try again.
		String openName = projectName;
		try
		{
			// Only one project can be opened per instance; a second call throws while a name is
			// set.
			if (projectName != null)
				throw new Exception(decodedStrings[45]);
			projectName = fileName;
			
			projectDir = SharedApplicationData.avoProjectPath() + "" + projectName;
			if (!Tools_FileSystem.exists_path(projectDir))
				throw new Exception(decodedStrings[12]);
			
			parameterPath = projectDir + decodedStrings[40];
			parameters = new ParameterTree();
			parameters.read(parameterPath);
			// The count is read with a default of 1, and the value plus one is put back into the
			// in-memory tree.
			openCount = parameters.int_get(decodedStrings[39], 1);
			parameters.int_put(decodedStrings[31], openCount + 1);
			
			String databaseType = parameters.string_get(decodedStrings[50], decodedStrings[28]);
			
			// Make sure the project's subdirectory exists.
			subDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDir, decodedStrings[43]);
			
			// This needs the parameter tree, so it must come after the read above.
			loadEntries(true);
			
			polygonPath = projectDir + decodedStrings[46];
			polygons.load(polygonPath);
			
			String databaseName = projectDir + decodedStrings[11];
			// The database must exist before loadHeaderTable, which reads through it, and the
			// header table must exist before computeWeightedAverage.
			database = JdbcExportHelper.createSource(databaseType, false, databaseName);
			
			loadHeaderTable();
			
			String traceTableName = projectDir + decodedStrings[25];
			traceTable = new TraceTable_Huge_Wrapper(traceTableName);

			 // The false call fills binSize, binValues and binSmoothed, and the true call fills
			 // the second set used by computeBinRanges.
			 loadBinTable(decodedStrings[27],false);
			 loadBinTable(decodedStrings[51],true);
			 
			 computeWeightedAverage();
			
			geometryPath = projectDir + decodedStrings[32];
			geometry.load(geometryPath);   	
		}
		catch (Exception ex) {  projectName = openName;  ExceptionMonitor.add(ex);  throw ex;  }
	}// end method 'openProject'
	
	/**
	 * Reads a bin file from the project directory: a line with the sample count and bin size,
	 * then one pair of values per line.
	 * @param file1 File name relative to the project directory.
	 * @param ifSeismic Selects which of the two bin tables is filled.
	 */
	protected void loadBinTable(String file1,boolean ifSeismic)
	{
		try
		{
			String inFile = projectDir + "" + file1;
			BufferedReader inputStream = new BufferedReader(new FileReader(inFile));
			String line;
			ArrayList tokens;
			
			int isum;

			// The first line holds the sample count and the bin size separated by spaces, and each
			// following line holds a smoothed value and a weight; the file must have no more data
			// lines than the sample count.
			line = inputStream.readLine();
			tokens = Tools_Strings.tokenizer_space(line, false);
			int samples = Integer.parseInt((String)(tokens.get(0)));
			double binSize = Double.parseDouble((String)(tokens.get(1)));
			double[] binVal = new double[samples];
			double[] binPre = new double[samples];
			// isum becomes the first index whose weight is above one half, with -9999 meaning none
			// has been seen yet, and isum1 becomes the last such index.
			isum=-9999;
			int isum1=0;
			for (int j = 0; (line = inputStream.readLine()) != null; j++)
			{
				tokens = Tools_Strings.tokenizer_space(line, false);
				binPre[j] = Double.parseDouble((String)(tokens.get(0)));
				binVal[j] = Double.parseDouble((String)(tokens.get(1)));
				int isign = binVal[j]>.5 ? 1 : (binVal[j] == .5 ? 0 : -1);
				if(isign > 0)
				{
					if(isum < 0)isum = j;
					isum1=j;
				}
				
			}
			inputStream.close();
			// Extend the first and last valid values to the ends of the table.
			for(int j = isum1; j < samples; j++) binPre[j]=binPre[isum1];
			for(int j = 0; j < isum; j++) binPre[j]=binPre[isum];

			
			// Interpolate the entries whose values are below one half.
			for(int i = isum+1; i<isum1;)
			{
				int isign = binVal[i] < .5 ? -1 : (binVal[i] == .5 ? 0 : 1);
				if(isign< 0)
				{
					int l=i+1,k=i-1;
					while(binVal[l] < .5 )l++; 
					while(binVal[k]< .5)k--;
					
					double slope = (binPre[l]-binPre[k])/(l-k),intercept = binPre[l]-slope*l; //y = ax+b;
					binPre[i] = slope*i+intercept;
				}
				// Prints each inner row with its index, its weight truncated to an integer, and
				// its value.
				System.out.println(String.format(decodedStrings[37], i, (int)binVal[i], (float)binPre[i]));
				i++;
			}
			if(ifSeismic)
			{
    			secondBinSize = binSize;
    			secondBinValues = binVal;
    			secondBinSmoothed = binPre;
			}
			else
			{
				this.binSize = binSize;
    			this.binValues = binVal;
    			this.binSmoothed = binPre;
			}
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}// End method 'loadBinTable'
	
	public void loadEntries(boolean repeat)
			throws Exception
    {
    	try
    	{
    		// Rebuilt from scratch on each call; when no entry table can be read, the list stays
    		// empty.
    		entries.clear();
    		String fileType = parameters.string_get(decodedStrings[3]);
    		// The input file modes are compared, but the entry table is always read.
    		fileType.equalsIgnoreCase(decodedStrings[26]);
    		fileType.equalsIgnoreCase(decodedStrings[23]);
			entryTable = Table_Memory.readTable(projectDir, decodedStrings[14]);
			if (entryTable != null)
			{
				int columnIndex_fileNumber = entryTable.column_indexOfColumn(decodedStrings[41]);
				int columnIndex_fileName = entryTable.column_indexOfColumn(decodedStrings[38]);
				int columnIndex_directory = entryTable.column_indexOfColumn(decodedStrings[8]);
				boolean badFileFound = false;
				
				for (int row = 0; row < entryTable.row_count(); row++)
               	{
					SeismicFileEntry entry = new SeismicFileEntry();
					entry.fileNumber = entryTable.getInt(row, columnIndex_fileNumber);
					entry.fileName = entryTable.getString(row, columnIndex_fileName);
					entry.directory = entryTable.getString(row, columnIndex_directory);
					entry.filePath = entry.directory + "" + entry.fileName;
					
					// Entries whose file is missing are still added, with a null file, so that
					// lookups by file number still find their paths.
					if (Tools_FileSystem.exists_file(entry.filePath))
					{
						// For now, handle only one file type.
						Segy seismicFile = new Segy();
						seismicFile.setFileName(entry.filePath);
						if (seismicFile.isFileOK())
							entry.seismicFile = seismicFile;
					}
					entries.add(entry);
               	}
				// When the flag is set, an error dialog is shown; with repeat true the database
				// editor dialog is opened and the entries are reloaded once with repeat false, so
				// the reload cannot recurse again.
				if (badFileFound)
				{
					JOptionPane.showMessageDialog(null, decodedStrings[0], "", JOptionPane.ERROR_MESSAGE);
					if (repeat)
					{
						new DatabaseEditorDialog();
						loadEntries(false);
					}
				}
			}
    	}
    	catch(Exception ex) {  ExceptionMonitor.add(ex);  throw ex;  }
    }
	
	public void loadHeaderTable()
	{
		try
		{
   			// On failure, headerData and traceIndexMap keep their earlier values.
   			headerData = database.readTable(
			   decodedStrings[18],
			   decodedStrings[36], 
			   0); 
			traceIndexMap = headerData.createMapID();
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	/**
	 * Stays false until computeWeightedAverage has finished, and is reset at the start of each
	 * run.
	 */
	protected boolean weightedAverageValid = false;
	public boolean isWeightedAverageValid()
	{
		return weightedAverageValid;
	}
	protected double weightedAverage = 1.0;
	public double getWeightedAverage()
	{
		return weightedAverage;
	}
	public void computeWeightedAverage()
	{
		try
		{
			weightedAverageValid = false;
			// When the column is missing, the method returns with the flag false and the average
			// unchanged.
			if (!headerData.column_exists(decodedStrings[13]))
				return;
			headerData.column_indexOfColumn(decodedStrings[35]);
			headerData.column_indexOfColumn(decodedStrings[2]);
			int pickIndex = headerData.column_indexOfColumn(decodedStrings[16]);
			int logLikelihoodIndex = headerData.column_indexOfColumn(decodedStrings[15]);
			int bayesianIndex = headerData.column_indexOfColumn(decodedStrings[49]);
			
			double numerator = 0;
			// Starting the denominator at 1e-20 makes a table with no qualifying rows give 0
			// instead of NaN.
			double denominator = 1e-20;
			for (int row = 0; row < headerData.row_count(); row++)
			{
				double logLikelihood = headerData.getDouble(row, logLikelihoodIndex);
				double bayesian = headerData.getDouble(row, bayesianIndex);
				double pick = headerData.getDouble(row, pickIndex);
				// Rows count only when pick, bayesian and log-likelihood are all positive, and NaN
				// values are skipped as well. For example, rows (pick 10, weight 2*1) and (pick
				// 20, weight 1*2) give 60/4 = 15.
				if (!(pick > 0.0 && bayesian > 0.0 && logLikelihood > 0.0))
					continue;
				double weight = bayesian * logLikelihood;
				numerator += weight * pick;
				denominator += weight;
			}
			weightedAverage = numerator / denominator;
			weightedAverageValid = true;
		}
		catch(Exception ex) {  ExceptionMonitor.add(ex);  }
	}
	
	/**
	 * Text used throughout the class is looked up by index in this table, which the static block
	 * below fills once with 52 slots.
	 */
	private static final String[] decodedStrings;
    static
    {
        String[] strs = new String[52];
        int idx = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0017';
        int position = -1;
        int key = 51;
        boolean lastPart = false;
        // Each chunk is followed by a character giving the length of the next chunk. When the
        // first block runs out, a second block is read with its own starting length and key, and
        // the loop ends after that block.
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0: mask = 100; break;
                    case 1: mask = 2; break;
                    case 2: mask = 75; break;
                    case 3: mask = 15; break;
                    case 4: mask = 92; break;
                    case 5: mask = 75; break;
                    default: mask = 14; break;
                }
                // Each character is XORed with the key combined with one of seven masks, chosen by
                // its position within the chunk modulo 7.
                chars[i] = (char)(chars[i] ^ (key ^ mask));
            }
            strs[idx++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart)
                break;
            // The second block is decoded with another key.
            lastPart = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\n';
            position = -1;
            key = 39;
        }
        decodedStrings = strs;
    }
}

// End class 'AvoProject'.
