/*
 * Holds the single open refraction project and fills seismic ensembles from its stores.
 * loadProject reads, in a fixed order, the parameter tree, the source file list, the polygons, the
 * database header table, the trace table, two velocity curves and the geometry, and keeps them all
 * in fields. populateEnsemble then pulls one ensemble's traces from the trace table, copies
 * matching header-table rows onto each trace, can load sample data from the attached SEGY files,
 * and writes two coordinate values per trace from an offset or the velocity curves. Most methods
 * log failures to ExceptionMonitor and return instead of throwing.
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
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Export.TraceTableTextExport;
import com.BrasaLin.Action.Import.CsvTraceImport;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.RefractionWindowAction;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Refraction.Database.DatabaseWindow;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject
{
	/**
	 * Value read from the parameter tree at load time; one more than it is written back into the
	 * same tree.
	 */
	protected int revision = 0;
	protected ParameterTree parameters;
	protected String parameterPath;
	protected int loadedCount = 0;
	/**
	 * dictionaryIndices, columnTypes and columnIsFloating are parallel arrays indexed by
	 * header-table column, filled together by addHeaderColumns and read by applyRefractionValues.
	 */
	protected int[] dictionaryIndices = new int[50];
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[] columnIsFloating = new boolean[50];
	protected Table_Abstract sourceTable;
	/**
	 * One entry per row of the source list table, rebuilt by each loadFileEntries call.
	 */
	protected ArrayList<SourceFile> fileEntries = new ArrayList<SourceFile>();
	/**
	 * Created lazily by getInstance, so every caller shares one project.
	 */
	protected static AvoProject instance = null;
	protected GeometryWriter geometry = new GeometryWriter();
	protected String geometryPath;
	protected CurvePaintable polygons = new CurvePaintable();
	protected String polygonPath = "";
	protected ActionList actions = new ActionList();
	protected String projectName = null;
	protected String projectPath;
	protected String dataDirectory;
	protected DatabaseConnection database;
	protected TraceTable_Huge_Wrapper traceTable;
	protected Table_Abstract headerTable;
	protected HashMap_Integer idMap;
	public String segyFileName;
	public Segy_FileHeader binaryHeader;
	public byte[] ebcdicHeader;
	/**
	 * dataInterval, rawValues and valuesB come from the unfiltered velocity curve. spacingA,
	 * valuesA and valuesAFiltered come from the filtered curve (see loadVelocityCurve).
	 */
	protected double dataInterval;
	protected double[] rawValues;
	protected double[] valuesB;
	protected double spacingA;
	protected double[] valuesA;
	protected double[] valuesAFiltered;
	/**
	 * Stays false until computeWeightedMean finishes. weightedMean keeps 1.0 until then.
	 */
	protected boolean statsReady = false;
	protected double weightedMean = 1.0;
	
	/**
	 * One source seismic file. seismicFile is left null when the file is missing or fails its
	 * check, and callers skip such entries.
	 */
	public static class SourceFile
	{
		public String fileName;
		public String directory;
		public String path;
		public int ensembleID;
		public ISeismicFile seismicFile;
		private static String[] flags;

		static
		{
			// Makes sure the shared array exists before any caller reads it. loadProject checks it
			// for null afterwards.
			if (getStrings() == null) setStrings(new String[2]);
		}

		public static void setStrings(String[] values)
		{
			flags = values;
		}

		public static String[] getStrings()
		{
			return flags;
		}
	}
	public ParameterTree getParameters()
	{
		return parameters;
	}
	public ArrayList<SourceFile> getFileEntries()
	{
		return fileEntries;
	}
	/**
	 * Linear scan in list order, so with duplicate IDs the first entry wins. If no entry matches,
	 * the exception carries the ID, is logged and is rethrown to the caller.
	 */
	public String findFilePath(int ensembleID) throws Exception
	{
		try
		{
			for (SourceFile fileEntry : fileEntries)
			{
				if (fileEntry.ensembleID == ensembleID)
				{
					return fileEntry.path;
				}
			}
			throw new Exception(strings[26] + ensembleID);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	/**
	 * Takes the largest samplesPerTrace over entries with an attached file. It is 0 when none is
	 * attached and also 0 if any file throws.
	 */
	public int getMaxSamplesPerTrace()
	{
		try
		{
			int maxSamples = 0;
			for (SourceFile fileEntry : fileEntries)
			{
				if (fileEntry.seismicFile != null)
				{
					maxSamples = Math.max(maxSamples, fileEntry.seismicFile.samplesPerTrace());
				}
			}
			
			return maxSamples;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e); return 0;
		}	
	}
	protected AvoProject()
	{
	}
	/**
	 * Creates the project on first use and returns the same object afterwards. The constructor is
	 * protected, so this is the normal way to get one.
	 */
	public static AvoProject getInstance()
	{
		try
		{
			if (instance == null)
			{
				instance = new AvoProject();
			}
			return instance;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	public GeometryWriter getGeometry()
	{
		return geometry;
	}
	public String getGeometryPath()
	{
		return geometryPath;
	}
	public CurvePaintable getPolygons()
	{
		return polygons;
	}
	/**
	 * The broadcast only happens after the write returns, so listeners never hear of a save that
	 * threw.
	 */
	public void savePolygons()
	{
		try
		{
			polygons.write(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public ActionList getActions()
	{
		return actions;
	}
	/**
	 * The component manager returns the shown window's action. It is switched to refraction mode
	 * and run at once with no argument, so it works on the current ActionList.
	 */
	public void openRefractionWindow()
	{
		try
		{
			IComponentManager mgr = SharedApplicationData.singleton().getComponentManager();
			RefractionWindowAction action = (RefractionWindowAction)mgr.showAndLockComponent(RefractionWindowAction.class.getName(), strings[14], strings[6]);
			action.mode = RefractionWindowAction.Mode.Refraction;
			action.execute(null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Replaces any queued actions with just this one before the window runs them.
	 */
	public void runAction(ActionBase action)
	{
		try
		{
			actions.clear();
			actions.add(action);
			openRefractionWindow();
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	public String getProjectPath()
	{
		return projectPath;
	}
	public String getDataDirectory()
	{
		return dataDirectory;
	}
	public DatabaseConnection getDatabase()
	{
		return database;
	}
	public TraceTable_Huge_Wrapper getTraceTable()
	{
		return traceTable;
	}
	/**
	 * Only drops the reference, so getTraceTable returns null until openTraceTable or loadProject
	 * sets it again.
	 */
	public void closeTraceTable()
	{
		traceTable = null;
	}
	public void openTraceTable()
	{
		try
		{
			String databasePath = projectPath + strings[18];
			traceTable = new TraceTable_Huge_Wrapper(databasePath);			
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	/**
	 * The export is added before the import, and the window's action list keeps that order.
	 */
	public void runDefaultActions()
	{
		try
		{	
			// --------------------------------------------------------------------------------
			// Add the default export	
			TraceTableTextExport action = new TraceTableTextExport();
			action.parameters.string_put(strings[48], strings[16]);
			
			CsvTraceImport action2 = new CsvTraceImport();
			action2.parameters.string_put(strings[38], strings[20]);
				
			// --------------------------------------------------------------------------------
			// Clear the previous actions and show the window
			actions.clear();
			actions.add(action);
			actions.add(action2);
			
			openRefractionWindow();
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	public Table_Abstract getHeaderTable()
	{
		return headerTable;
	}
	public HashMap_Integer getIdMap()
	{
		return idMap;
	}
	/**
	 * Registers every column of the table in the ensemble dictionary and caches the index each one
	 * got. It also records whether a column is Double or Float, which decides whether its values
	 * are copied as doubles or ints.
	 */
	protected void addHeaderColumns(Ensemble ensemble, Table_Abstract sourceTable)
	{
		try
		{
			// Each array grows to column count plus 20 once it can no longer hold every column.
			// Old contents are dropped, which is harmless because the loop below rewrites every
			// used slot.
			if (dictionaryIndices.length <= sourceTable.column_count())
				dictionaryIndices = new int[20+sourceTable.column_count()];
			if (columnTypes.length <= sourceTable.column_count())
				columnTypes = new DataType[20+sourceTable.column_count()];
			if (columnIsFloating.length <= sourceTable.column_count())
				columnIsFloating = new boolean[20+sourceTable.column_count()];
				
			String tableName = sourceTable.name();
			
			for (int c = 0; c < sourceTable.column_count(); c++)
			{
				String headerName = sourceTable.column_name(c);
				columnTypes[c] = sourceTable.column_type(c);
				dictionaryIndices[c] = ensemble.dictionary().addEntry(tableName, headerName, columnTypes[c]);
				columnIsFloating[c] = ((columnTypes[c] == DataType.Double) || (columnTypes[c] == DataType.Float));
			}	
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Without the trace ID entry there is nothing to look up, so the ensemble is left as it is.
	 */
	public void applyRefractionValues(Ensemble ensemble)
	{
		try
		{
			// --------------------------------------------------------------------------------
			// Copy the header table values onto each trace, looked up by the trace ID
			if (!ensemble.dictionary().containsEntry(strings[19], strings[7]))
			return;
			
			int idIndex = ensemble.dictionary().getEntryIndex(strings[51], strings[7]);
			// The header-table row each trace matched is stored on the trace under this Int entry.
			int rowIndex = ensemble.dictionary().addEntry(strings[1], strings[45], DataType.Int);
			addHeaderColumns(ensemble, headerTable);
			
			for (int t = 0; t < ensemble.traceCount(); t++)
			{
				Column_Abstract header = ensemble.trace(t).header();
				int traceID = header.getInt(idIndex);
				// idMap was built from the header table by loadHeaderTable and maps a trace ID to
				// its row in that table.
				int tableRowIndex = idMap.get(traceID);	
				header.putInt(rowIndex, tableRowIndex);

				// The column index c points into both the table and the cached arrays, so those
				// arrays must come from the addHeaderColumns call above on the same table.
				for (int c = 0; c < headerTable.column_count(); c++)
				{
					int actualIndex = dictionaryIndices[c];
					if (columnIsFloating[c])
						header.putDouble(actualIndex, headerTable.getDouble(tableRowIndex, c));						
					else
						header.putInt(actualIndex, headerTable.getInt(tableRowIndex, c));
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Clears the selection and mark on every trace, then copies the header-table values onto them.
	 * If clearing fails on any trace, the method logs it and returns before the values are copied.
	 */
	public void resetTraceFlags(Ensemble ensemble, boolean allowAuxiliary, boolean exposeAll)
	{
		try
		{
			for (int t = 0; t < ensemble.traceCount(); t++)
			{
				try
				{
					ensemble.trace(t).selected = false;
					ensemble.trace(t).marked = false;
				}
				catch(Exception e)
				{
					ExceptionMonitor.add(e); return;
				}
			}

			applyRefractionValues(ensemble);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Writes two Double header entries per trace. A trace with a positive offset gets its first
	 * value from that offset. Any other trace gets both values looked up in the velocity curves by
	 * its position.
	 */
	protected void addCoordinateHeaders(Ensemble ensemble)
	{
		try
		{
			// The returned index is not kept.
			ensemble.dictionary().getEntryIndex(strings[51], strings[23]);
			int positionIndex = ensemble.dictionary().getEntryIndex(strings[51], strings[36]);
			int shotSxIndex = ensemble.dictionary().addEntry(strings[51], strings[27], DataType.Double);
			int shotSyIndex = ensemble.dictionary().addEntry(strings[51], strings[44], DataType.Double);
			int offsetIndex = ensemble.dictionary().getEntryIndex(strings[51], strings[33]);
			
			double sx = 0;
			double sy = 0;
			
			for (int t = 0; t < ensemble.traceCount(); t++)
			{
				EnsembleTrace trace = ensemble.trace(t);
				int javaOffset = trace.header().getInt(offsetIndex);
								
				// --------------------------------------------------------------------------------
				// If the trace has an offset, calculate the position directly from that
				if (javaOffset > 0)
				{
					// First sample coordinate plus offset times sample interval. For example, a
					// start of 100, offset 5 and interval 4 give 120.
					sx = trace.data().getFirstSampleCoord_WithShifts() + (javaOffset * trace.data().getSampleInterval());
					sy = sx + 20;
				}
				else
				{
					// --------------------------------------------------------------------------------
					// Otherwise look both values up in the velocity curves
					double position = trace.header().getDouble(positionIndex);
					// Position divided by curve spacing gives the curve index, clamped to the
					// array bounds. For example, position 250 with spacing 100 gives index 2, and
					// a negative position gives 0. A zero spacing gives an infinite or NaN
					// quotient, and the clamp turns it into the last index or 0.
					int offset = (int)(position / spacingA);
					offset = Math.max(0, offset);
					offset = Math.min(offset, valuesAFiltered.length-1);
					sx = valuesAFiltered[offset];
					
					// The second value uses the unfiltered curve's spacing and its filtered array.
					offset = (int)(position / dataInterval);
					offset = Math.max(0, offset);
					offset = Math.min(offset, valuesB.length-1);
					sy = valuesB[offset];					
				}
				
				// --------------------------------------------------------------------------------
				// Add the calculated values to the trace header
				trace.header().putDouble(shotSxIndex, sx);
				trace.header().putDouble(shotSyIndex, sy);
			}			
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Order: clear, load this one ensemble ID from the trace table, reset flags and copy
	 * header-table values, optionally read samples from the files, then write coordinates. The
	 * elapsed milliseconds are printed at the end.
	 */
	public void populateEnsemble(Ensemble ensemble, int ensembleID, boolean openTrace)
	{
		try
		{
			// --------------------------------------------------------------------------------
			// Timer to see how long it takes to load a single ensemble
			long startTime = System.currentTimeMillis();
			// --------------------------------------------------------------------------------
			// Clear the ensemble
			ensemble.clearTraces(false);
			
			// --------------------------------------------------------------------------------
			// Populate with the traces from this ensemble
			traceTable.populateEnsemble(ensemble, strings[29], ensembleID, ensembleID);
	
			resetTraceFlags(ensemble, true, true);
			if (openTrace) populateEnsembleFromFiles(ensemble, false, true);
			addCoordinateHeaders(ensemble);
			
			// --------------------------------------------------------------------------------
			// Display the timer
			long endTime = System.currentTimeMillis();
			System.out.println(strings[5] + Long.toString(endTime - startTime));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void populateEnsembleFromFiles(Ensemble ensemble, boolean addAuxiliary, boolean exposeAll)
	{
		try
		{
			// --------------------------------------------------------------------------------
			// Sort the ensemble before loading
			ensemble.sortLong(0, strings[51], strings[32], strings[51], strings[39]);
			
			// --------------------------------------------------------------------------------
			// Load the traces
			for (SourceFile fileEntry : this.fileEntries)
			{
				if (fileEntry.seismicFile != null)
				{
					
					if (fileEntry.seismicFile instanceof Segy)
					{
						// Turns on trace data loading for this reader so samples are read, not
						// just headers.
						Segy segy = (Segy)fileEntry.seismicFile; segy.loadTraceData = true;
						
						// --------------------------------------------------------------------------------
						// Populate the traces in the ensemble from this SEGY file
						segy.populateEnsembleWithData(ensemble, fileEntry.ensembleID);
						
						// --------------------------------------------------------------------------------
						// Save the file header information
						this.binaryHeader = segy.binaryHeader();
						this.segyFileName = segy.fileName();
						this.ebcdicHeader = segy.ebcdicBytes();
					}
					else
					{
						fileEntry.seismicFile.populateEnsembleWithData(ensemble, fileEntry.ensembleID);
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Loads at most one project per instance: a second call throws. The steps depend on order. The
	 * parameters must exist before loadFileEntries reads them, and the database must be open
	 * before loadHeaderTable. The header table must be loaded before computeWeightedMean runs.
	 * Both curves must be loaded before addCoordinateHeaders can use them.
	 */
	public void loadProject(String projectName) throws Exception
	{
		String openName = this.projectName;
		try
		{
			if (this.projectName != null)
				throw new Exception(strings[34]);
			
			this.projectName = projectName;
			String avoProjectPath = SharedApplicationData.avoProjectPath();
			// Plain concatenation, so the base path must already end in a separator.
			this.projectPath = avoProjectPath + "" + this.projectName;
	
			if (!Tools_FileSystem.exists_path(projectPath))
				throw new Exception(strings[22]);
			
			parameterPath = projectPath + strings[37];
			parameters = new ParameterTree();
			parameters.read(parameterPath);
	
			// --------------------------------------------------------------------------------
			// Each time a project is loaded, store the incremented revision
			revision = parameters.int_get(strings[10], 1);
			parameters.int_put(strings[25], revision + 1);
	
			String databaseDriver = parameters.string_get(strings[21], strings[30]);
			SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);
			// --------------------------------------------------------------------------------
			// Data directory
			dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[49]);
	
			// --------------------------------------------------------------------------------
			// Load the source file entries
			loadFileEntries(true);
	
			// --------------------------------------------------------------------------------
			// Get the polygon definition
			polygonPath = projectPath + strings[28];
			polygons.read(polygonPath);
	
			// --------------------------------------------------------------------------------
			// Open the project database
			String databasePath = projectPath + strings[50];
			database = DriverAdapterFactory.createConfiguredAdapter(false, databasePath);
	
			// --------------------------------------------------------------------------------
			// Load header table from the database
			loadHeaderTable();
	
			// --------------------------------------------------------------------------------
			// Open the trace table
			databasePath = projectPath + strings[43];
			traceTable = new TraceTable_Huge_Wrapper(databasePath);
	
			// --------------------------------------------------------------------------------
			// Load velocity curves
			loadVelocityCurve(strings[4], false);
			loadVelocityCurve(strings[46], true);
			computeWeightedMean();
			
			// --------------------------------------------------------------------------------
			// Geometry path
			geometryPath = this.projectPath + strings[47];
			geometry.load(geometryPath);
		}
		catch (Exception e)
		{
			// On failure the name is put back to its prior value, so a later load attempt is not
			// refused by the check above.
			this.projectName = openName;
			ExceptionMonitor.add(e); throw e;
		}
		// Only takes effect if the SourceFile array was set to null after SourceFile's static
		// block created it.
		if (SourceFile.getStrings() == null) RefractionContext.setFlags(new int[2]);
		return;
	}
	/**
	 * The first line of the file holds the item count and the spacing. Each later line holds a
	 * filtered value followed by a raw value. The raw values mark which points are valid (above
	 * 0.5). Filtered values outside the first and last valid points are held flat, and gaps
	 * between them are filled by straight lines. The boolean picks which set of fields receives
	 * the result. An exception is logged and leaves those fields as they were.
	 */
	protected void loadVelocityCurve(String velocityPath, boolean filtered)
	{
		try
		{
			String path = projectPath + "" + velocityPath;
			
			double spacing = 0;
			BufferedReader tr = new BufferedReader(new FileReader(path));
			String line = tr.readLine();
			ArrayList<String> tokens = Tools_Strings.tokenizer_space(line, false);
			int itemCount = Integer.parseInt(tokens.get(0));
			spacing = Double.parseDouble(tokens.get(1));			
			
			double[] velocities = new double[itemCount];
			double[] filteredVelocities = new double[itemCount];
			
			int vz = 0;
			int firstMinimumZero = -9999;
			int lastMaximumZero = 0;
				
			for (line = tr.readLine(); line != null; line = tr.readLine())
			{
				tokens = Tools_Strings.tokenizer_space(line, false);
	
				filteredVelocities[vz] = Double.parseDouble(tokens.get(0));
				velocities[vz] = Double.parseDouble(tokens.get(1));
	
				// Tracks the first and last points whose raw value is above 0.5. firstMinimumZero
				// keeps -9999 until one is found.
				if (velocities[vz] > 0.5)
				{
					if (firstMinimumZero < 0)
					{
						firstMinimumZero = vz;
					}
					lastMaximumZero = vz;
				}
	
				vz++;
			}
	
			tr.close();
			
			// --------------------------------------------------------------------------------
			// Hold the values outside the first and last points above 0.5
			for (vz = lastMaximumZero; vz < itemCount; vz++)
			{
				filteredVelocities[vz] = filteredVelocities[lastMaximumZero];
			}
			
			for (vz = 0; vz < firstMinimumZero; vz++)
			{
				filteredVelocities[vz] = filteredVelocities[firstMinimumZero];
			}
			
			// --------------------------------------------------------------------------------
			// Set any banana shapes to a straight line
			for (vz = firstMinimumZero+1; vz < lastMaximumZero; vz++)
			{
				if (velocities[vz] < 0.5) 
				{
					int nextZ = vz+1;
					while (velocities[nextZ] < 0.5) 
					{
						nextZ++;
					}
					
					int previousZ = (vz-1);
					while (velocities[previousZ] < 0.5) 
					{
						previousZ--;
					}
					
					double m = (filteredVelocities[nextZ] - filteredVelocities[previousZ]) / (nextZ - previousZ);
					double b = filteredVelocities[nextZ] - (m*nextZ);
					
					filteredVelocities[vz] = (m*vz)+b;
				}

				// Prints every interior index with its raw and filtered value, whether or not it
				// was changed.
				System.out.println(String.format(strings[11], vz, (int)velocities[vz], (float)filteredVelocities[vz])); 
			}
			
			if (filtered)
			{
				spacingA = spacing;
				valuesA = velocities;
				valuesAFiltered = filteredVelocities;
			}
			else
			{
				dataInterval = spacing;
				rawValues = velocities;
				valuesB = filteredVelocities;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Rebuilds fileEntries from the source list table in the project directory. If that table
	 * cannot be read, the list stays empty. The argument is passed as false on the recursive retry
	 * so that the retry does not open the window and recurse again.
	 */
	public void loadFileEntries(boolean projectPathMissing) throws Exception
	{
		try
		{
			// --------------------------------------------------------------------------------
			// Clear the current entries
			fileEntries.clear();
	
			String sourceListChoice = parameters.string_get(strings[13]);
			sourceListChoice.equalsIgnoreCase(strings[24]);
			sourceListChoice.equalsIgnoreCase(strings[8]);
	
			// --------------------------------------------------------------------------------
			// Get the source list table, this is where the files come from
			sourceTable = Table_Memory.readTable(projectPath, strings[40]);
			if (sourceTable != null)
			{
				int col_EnsembleID = sourceTable.column_indexOfColumn(strings[0]);
				int col_FileName = sourceTable.column_indexOfColumn(strings[38]);
				int col_Directory = sourceTable.column_indexOfColumn(strings[42]);
				boolean filesMissing = false;
	
				// --------------------------------------------------------------------------------
				// All entries in this table are treated as SEGY files
				for (int r = 0; r < sourceTable.row_count(); r++)
				{
					// --------------------------------------------------------------------------------
					// Create the SourceFile item, set the ensembleID, file name and directory
					SourceFile fileEntry = new SourceFile();
					fileEntry.ensembleID = sourceTable.getInt(r, col_EnsembleID);
					fileEntry.fileName = sourceTable.getString(r, col_FileName);
					fileEntry.directory = sourceTable.getString(r, col_Directory);
					// Directory and name are joined with no separator, so stored directories must
					// end in one.
					fileEntry.path = fileEntry.directory + "" + fileEntry.fileName;
	
					// --------------------------------------------------------------------------------
					// Attach the SEGY file when it exists and can be read
					if (Tools_FileSystem.exists_file(fileEntry.path))
					{
						Segy segy = new Segy();
						segy.setFileName(fileEntry.path);
						if (segy.isFileOK())
							fileEntry.seismicFile = segy;
					}
					
					fileEntries.add(fileEntry);
				}
	
				// --------------------------------------------------------------------------------
				// Ask for help when source files are missing
				if (filesMissing)
				{
					JOptionPane.showMessageDialog(null, strings[9], "", JOptionPane.ERROR_MESSAGE);
					if (projectPathMissing)
					{
						DatabaseWindow dbWindow = new DatabaseWindow();
						loadFileEntries(false);
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	/**
	 * Builds idMap from the freshly read table. If the read throws, both fields keep their
	 * previous values, which are null on a first load.
	 */
	public void loadHeaderTable()
	{
		try
		{
			// --------------------------------------------------------------------------------
			// Read the header table from the database
			headerTable = database.readTable(strings[41], strings[12], 0);
			
			idMap = headerTable.createMapID();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public boolean isStatsReady()
	{
		return statsReady;
	}
	public double getWeightedMean()
	{
		return weightedMean;
	}
	/**
	 * The result is the sum of mean×spacing×freq divided by the sum of mean×spacing, over rows
	 * where all three are positive. For example, rows (spacing 2, mean 3, freq 4) and (spacing 1,
	 * mean 5, freq 2) give (24+10)/(6+5) ≈ 3.09. If no row qualifies, the result is 0. statsReady
	 * is cleared first, so a missing column or a failure leaves it false.
	 */
	public void computeWeightedMean()
	{
		try
		{	
			statsReady = false;
			
			if (!headerTable.column_exists(strings[17]))
				return;
			
			// These two lookups are not kept.
			headerTable.column_indexOfColumn(strings[15]);
			headerTable.column_indexOfColumn(strings[2]);
			int colWeight = headerTable.column_indexOfColumn(strings[31]);
			int colSpacing = headerTable.column_indexOfColumn(strings[35]);	
			int colMean = headerTable.column_indexOfColumn(strings[3]);
			
			double totalWeight = 0;
			// Starts just above zero so the division below never divides by zero
			double totalWeightedVelocity = 1e-20;			
	
			for (int r = 0; r < headerTable.row_count(); r++)
			{
				double weight = headerTable.getDouble(r, colSpacing);
				double mean = headerTable.getDouble(r, colMean);
				double freq = headerTable.getDouble(r, colWeight);
				
				if ((freq > 0) && (mean > 0) && (weight > 0))
				{
					weight = mean * weight;
					totalWeight += weight * freq;
					totalWeightedVelocity += weight;
				}
			}
			
			weightedMean = totalWeight / totalWeightedVelocity;
			statsReady = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
    
    /**
     * Returns its argument unchanged.
     */
    private static Exception wrapException(Exception exception)
    {
	   return exception;
    }

	private static final String[] strings;
	// Decodes the string table
	static
	{
		// Each pass cuts the data string into chunks. The first chunk length is fixed. After each
		// chunk, the character at the current position gives the next length, and the pass ends
		// when the position reaches the end of the data. Every character is XORed with the key XOR
		// a mask chosen by its index modulo 7, and each chunk becomes one interned entry. A second
		// pass runs with a new key and starting length, and the loop stops after it.
		String[] decoded = new String[52];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 6;
		int position = -1;
		int key = 117;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 31;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 19;
						break;
					case 4:
						mask = 62;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 80;
						break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = 12;
			position = -1;
			key = 101;
			lastBlock = true;
		}
		strings = decoded;
		// Runs after the field initializers, so the shared instance starts unset and the first
		// getInstance call creates it.
		instance = null;
	}
}
