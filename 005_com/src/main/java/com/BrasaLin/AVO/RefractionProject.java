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
import com.BrasaLin.Action.Export.TraceTableTextExporter;
import com.BrasaLin.Action.Import.TraceTableImport;
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;
import com.BrasaLin.Windows.Refraction.Database.ProjectPathDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class RefractionProject
{
	protected int openCount = 0;
	
	protected ParameterTree parameters;
	protected String configPath;
	protected int index = 0;
	protected int[] headerIndices = new int[50];
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[] columnIsDouble = new boolean[50];
	protected Table_Abstract fileTable;
	protected ArrayList<ProjectFile> files = new ArrayList<ProjectFile>();

	protected static RefractionProject instance;

	public ParameterTree getParameters()
	{
		return this.parameters;
	}

	public ArrayList<ProjectFile> getFiles()
	{
		return this.files;
	}

	public String findFilePath(int file_id) throws Exception
	{
		try
		{
			Iterator<ProjectFile> itr = this.files.iterator();
			while (itr.hasNext())
			{
				ProjectFile file = itr.next();
				if (file.id == file_id)
					return file.path;
			}
			throw new Exception(strings[43] + file_id);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public int getMaxSamplesPerTrace()
	{
		try
		{
			int value = 0;
			Iterator<ProjectFile> itr = this.files.iterator();
			while (itr.hasNext())
			{
				ProjectFile file = itr.next();
				if (file.seismicFile != null)
				{
					value = Math.max(value, file.seismicFile.samplesPerTrace());
				}
			}
			return value;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return 0x0;
	}

	protected RefractionProject()
	{
	}

	public static RefractionProject getInstance()
	{
		try
		{
			try
			{
				if (instance == null)
				{
					RefractionProject.instance = new RefractionProject();
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
			return instance;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/********************************************************************************/
	/* Geometry */

	protected Geometry geometry = new Geometry();
	protected String geometryPath;

	/********************************************************************************/
	/* Basemap Polygons */

	protected BasemapData polygons = new BasemapData();
	protected String polygonPath = "";

	/********************************************************************************/
	/* Action Queue */

	protected ActionQueue actions = new ActionQueue();

	/********************************************************************************/
	/* Project Information */

	/** Name of the refraction project directory */
	protected String projectName = null;

	/** Directory of the refraction project */
	protected String projectPath;

	/** Project Sub-Directory */
	protected String subDirectory;

	/** Database connection */
	protected Database database;

	/** HugeTraceTable of traces */
	protected TraceTable_Huge_Wrapper traceTable;

	/** Table info for populating Ensembles */
	protected Table_Abstract dataTable;

	/** HashMap to relate the ID column to row index of the data table */
	protected HashMap_Integer idMap;

	public String fileName;

	/** Binary header of the file */
	public Segy_FileHeader binaryHeader;

	/** EBCDIC header of the file */
	public byte[] ebcdicHeader;

	protected double depthStep;

	protected double[] depthRaw;

	protected double[] depthSmoothed;

	protected double offsetStep;

	protected double[] offsetRaw;

	protected double[] offsetSmoothed;

	/********************************************************************************/
	/* Velocity Information */

	protected boolean velocityComputed = false;
	protected double averageVelocity = 1.0;

	/********************************************************************************/
	/* Member Accessors */

	/**
	 * Gets the geometry of the project
	 * 
	 * @return Geometry of the project
	 */
	public Geometry getGeometry()
	{
		return geometry;
	}

	/**
	 * Gets the path to the serialized Geometry file
	 * 
	 * @return Path to the serialized Geometry
	 */
	public String getGeometryPath()
	{
		return geometryPath;
	}

	/**
	 * Gets a reference to the Basemap polygons
	 * 
	 * @return Reference to the Basemap polygons
	 */
	public BasemapData getPolygons()
	{
		return polygons;
	}

	/**
	 * Serializes the Basemap polygons
	 */
	public void savePolygons()
	{
		try
		{
			polygons.save(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Gets a reference to the ActionQueue
	 * 
	 * @return Reference to the ActionQueue
	 */
	public ActionQueue getActions()
	{
		return actions;
	}

	/**
	 * Shows the action window in refraction mode
	 */
	public void showRefractionWindow()
	{
		try
		{
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			ActionWindow window = (ActionWindow)manager.showAndLockComponent(ActionWindow.class.getName(), strings[29], strings[35]);
			window.mode = ActionWindow.Mode.Refraction;
			window.refresh(null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Runs an action
	 * 
	 * @param action - Action to run
	 */
	public void runAction(ActionBase action)
	{
		try
		{
			actions.clear();
			actions.add(action);
			showRefractionWindow();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Gets the path of the project directory
	 * 
	 * @return Path of the project directory
	 */
	public String getProjectPath()
	{
		return projectPath;
	}

	/**
	 * Gets the path of the Refraction project AVO 
	 * Refraction sub-directory
	 * 
	 * @return Path of the AVO Refraction sub-directory
	 */
	public String getSubDirectoryPath()
	{
		return subDirectory;
	}

	/**
	 * Gets a reference to the project's database
	 * 
	 * @return Reference to the project's database
	 */
	public Database getDatabase()
	{
		return database;
	}

	/**
	 * Gets a reference to the project's trace table
	 * 
	 * @return Reference to the project's trace table
	 */
	public TraceTable_Huge_Wrapper getTraceTable()
	{
		return traceTable;
	}

	/**
	 * Closes the trace table
	 */
	public void closeTraceTable()
	{
		this.traceTable = null;
	}

	/**
	 * Opens the trace table
	 */
	public void openTraceTable()
	{
		try
		{
			String filePath = this.projectPath + "" + strings[45];
			traceTable = new TraceTable_Huge_Wrapper(filePath);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/********************************************************************************/
	/* Initial Actions */

	/**
	 * Initializes and displays the initial export and import action list
	 */
	public void initActions()
	{
		try
		{
			TraceTableTextExporter export = new TraceTableTextExporter();
			export.parameters.string_put(strings[1], strings[36]);

			TraceTableImport imoprt = new TraceTableImport();
			imoprt.parameters.string_put(strings[19], strings[47]);
			actions.clear();
			actions.add(export);
			actions.add(imoprt);
			showRefractionWindow();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/********************************************************************************/
	/* Table Information */

	/**
	 * Gets a reference to the data table
	 * 
	 * @return Reference to the data table
	 */
	public Table_Abstract getDataTable()
	{
		return dataTable;
	}

	/**
	 * Gets a reference to the HashMap of ID's
	 * 
	 * @return Reference to the HashMap of ID's
	 */
	public HashMap_Integer getIdMap()
	{
		return idMap;
	}

	/**
	 * Registers columns with the Ensemble dictionary
	 */
	protected void registerTableColumns(Ensemble ensemble, Table_Abstract table)
	{
		try
		{
			try
			{
				if (headerIndices.length <= table.column_count())
					headerIndices = new int[20 + table.column_count()];
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
			try
			{
				if (columnTypes.length <= table.column_count())
					columnTypes = new DataType[20 + table.column_count()];
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
			try
			{
				if (columnIsDouble.length <= table.column_count())
					columnIsDouble = new boolean[20 + table.column_count()];
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			String groupName = table.name();
			try
			{
				for (int colIdx = 0; colIdx < table.column_count(); colIdx++)
				{
					String columnName = table.column_name(colIdx);
					columnTypes[colIdx] = table.column_type(colIdx);
					headerIndices[colIdx] = ensemble.dictionary().addEntry(groupName, columnName, columnTypes[colIdx]);
					try
					{
						columnIsDouble[colIdx] = columnTypes[colIdx] == DataType.Double || columnTypes[colIdx] == DataType.Float;
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Applies the table entry to the ensemble
	 * 
	 * @param ensemble Ensemble to which to apply table info
	 */
	public void applyTableToEnsemble(Ensemble ensemble)
	{
		try
		{
			if (!ensemble.dictionary().containsEntry(strings[38], strings[7]))
				return;

			int idIndex = ensemble.dictionary().getEntryIndex(strings[38], strings[7]);
			int rowIndex = ensemble.dictionary().addEntry(strings[30], strings[8], DataType.Int);
			registerTableColumns(ensemble, dataTable);
			for (int traceIdx = 0; traceIdx < ensemble.traceCount(); traceIdx++)
			{
				Column_Abstract header = ensemble.trace(traceIdx).header();
				int id = header.getInt(idIndex);
				int rowInTable = idMap.get(id);
				header.putInt(rowIndex, rowInTable);
				for (int colIdx = 0; colIdx < dataTable.column_count(); colIdx++)
				{
					int headerIdx = headerIndices[colIdx];
					boolean isDouble = columnIsDouble[colIdx];
					try
					{
						if (isDouble)
						{
							header.putDouble(headerIdx, dataTable.getDouble(rowInTable, colIdx));
						}
						else
						{
							header.putInt(headerIdx, dataTable.getInt(rowInTable, colIdx));
						}
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Resets the trace flags and applies the table info to the ensemble
	 * 
	 * @param ensemble Ensemble to prepare
	 */
	public void prepareEnsemble(Ensemble ensemble, boolean prev_ens_live, boolean next_ens_live)
	{
		try
		{
			for (int traceIdx = 0; traceIdx < ensemble.traceCount(); traceIdx++)
			{
				try
				{
					ensemble.trace(traceIdx).selected = false;
					ensemble.trace(traceIdx).flagged = false;
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}
			}
			applyTableToEnsemble(ensemble);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/********************************************************************************/
	/* Ensemble Processing */

	/**
	 * Computes the coordinates of the traces of an ensemble
	 * 
	 * @param ensemble Ensemble whose traces get coordinates
	 */
	protected void computeTraceCoordinates(Ensemble ensemble)
	{
		try
		{
			int colOffsetIndex = ensemble.dictionary().getEntryIndex(strings[38], strings[51]);
			int colDepIndex = ensemble.dictionary().getEntryIndex(strings[38], strings[18]);
			int colXIndex = ensemble.dictionary().addEntry(strings[38], strings[25], DataType.Double);
			int colYIndex = ensemble.dictionary().addEntry(strings[38], strings[26], DataType.Double);
			int colSampleIndex = ensemble.dictionary().getEntryIndex(strings[38], strings[40]);

			for (int traceIdx = 0; traceIdx < ensemble.traceCount(); traceIdx++)
			{
				double xValue = 0;
				double yValue = 0;
				EnsembleTrace trace = ensemble.trace(traceIdx);
				int sampleIdx = trace.header().getInt(colSampleIndex);
				if (sampleIdx > 0)
				{
					xValue = trace.data().getFirstSampleCoord_WithShifts() + sampleIdx * trace.data().getSampleInterval();
					yValue = xValue + 20;
				}
				else
				{
					double dep = trace.header().getDouble(colDepIndex);
					int velIdx = (int)(dep / offsetStep);
					velIdx = Math.max(0, velIdx);
					velIdx = Math.min(velIdx, offsetSmoothed.length - 1);
					xValue = offsetSmoothed[velIdx];
					velIdx = (int)(dep / depthStep);
					velIdx = Math.max(0, velIdx);
					velIdx = Math.min(velIdx, depthSmoothed.length - 1);
					yValue = depthSmoothed[velIdx];
				}
				trace.header().putDouble(colXIndex, xValue);
				trace.header().putDouble(colYIndex, yValue);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads a single ensemble from the trace table into an Ensemble object
	 * 
	 * @param ensemble Reference to the ensemble
	 * @param id ID of the ensemble to load
	 * @param repeat True to also populate the traces with data from the files
	 */
	public void loadEnsemble(Ensemble ensemble, int id, boolean repeat)
	{
		try
		{
			long t1 = System.currentTimeMillis();
			String columnName = strings[24];
			{
				ensemble.clearTraces(false);
				traceTable.populateEnsemble(ensemble, columnName, id, id);
				prepareEnsemble(ensemble, true, true);
				if (repeat)
					populateFromFiles(ensemble, false, true);
			}
			computeTraceCoordinates(ensemble);
			long t2 = System.currentTimeMillis();
			System.out.println(strings[46] + Long.toString(t2 - t1));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Populates traces of ensembles with data loaded from files
	 */
	public void populateFromFiles(Ensemble ensemble, boolean prev_ens_live, boolean next_ens_live)
	{
		try
		{
			ensemble.sortLong(0, strings[16], strings[33], strings[38], strings[39]);

			// Populate the ensemble ...
			Iterator<ProjectFile> itr = files.iterator();
			while (itr.hasNext())
			{
				ProjectFile file = itr.next();

				try
				{
					if (file.seismicFile == null)
					{
						continue;
					}

					if (!(file.seismicFile instanceof Segy))
					{
						file.seismicFile.populateEnsembleWithData(ensemble, file.id);
						continue;
					}

					Segy segy = (Segy)file.seismicFile;
					segy.readTraceData = true;
					segy.populateEnsembleWithData(ensemble, file.id);
					binaryHeader = segy.binaryHeader();
					fileName = segy.fileName();
					ebcdicHeader = segy.ebcdicBytes();
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/********************************************************************************/
	/* File Information */

	public static class ProjectFile
	{
		private static String currentName;

		static
		{
			if (ProjectFile.getCurrentName() == null)
			{
				ProjectFile.setCurrentName("");
			}
		}

		public String fileName;
		public String directory;
		public String path;
		public int id;
		public ISeismicFile seismicFile;

		public static void setCurrentName(String currentName)
		{
			ProjectFile.currentName = currentName;
		}

		public static String getCurrentName()
		{
			return currentName;
		}
	}

	/********************************************************************************/
	/* Project Initialization */

	/**
	 * Opens a refraction project
	 * 
	 * @param project_name Name of the project
	 */
	public void openProject(String project_name) throws Exception
	{
		String openName = projectName;
		try
		{
			try
			{
				if (projectName != null)
					throw new Exception(strings[34]);
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
			projectName = project_name;

			String parentPath = SharedApplicationData.avoProjectPath();
			{
				projectPath = parentPath + "" + projectName;
				if (!Tools_FileSystem.exists_path(projectPath))
					throw new Exception(strings[9]);
			}

			configPath = projectPath + "" + strings[5];

			parameters = new ParameterTree();
			parameters.read(configPath);

			openCount = parameters.int_get(strings[22], 1);
			parameters.int_put(strings[20], openCount + 1);

			String databaseDriver = parameters.string_get(strings[48], strings[50]);
			SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);

			subDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[12]);

			loadFileTable(true);

			polygonPath = projectPath + "" + strings[14];
			polygons.load(polygonPath);

			String databaseName = projectPath + "" + strings[15];
			database = JdbcTableTools.createDefaultSession(false, databaseName);

			loadDataTable();

			String traceTablePath = projectPath + "" + strings[37];
			traceTable = new TraceTable_Huge_Wrapper(traceTablePath);

			loadVelocityFunction(strings[28], false);
			loadVelocityFunction(strings[2], true);

			computeAverageVelocity();

			geometryPath = projectPath + "" + strings[17];
			geometry.load(geometryPath);
		}
		catch (Exception ex)
		{
			projectName = openName;
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	
	/********************************************************************************/
	/* Functions */

	/**
	 * Loads a velocity function from the given file name. Accepts either a Depth
	 * or Offset function depending on the given flag.
	 * 
	 * @param velocityFileName Name of the velocity file
	 * @param loadingOffsetTable True if the file is an offset file; False for a depth file
	 */
	protected void loadVelocityFunction(String velocityFileName, boolean loadingOffsetTable)
	{
		try
		{
			// Open the velocity file ...
			String velocityFilePath = projectPath + "" + velocityFileName;
			BufferedReader vIn = new BufferedReader(new FileReader(velocityFilePath));

			// Read the header values ...
			String fileRecord = vIn.readLine();
			ArrayList<String> fileTokens = Tools_Strings.tokenizer_space(fileRecord, false);
			int velocityCount = Integer.parseInt(fileTokens.get(0));
			double velocityInterval = Double.parseDouble(fileTokens.get(1));
			double[] velocityRaw = new double[velocityCount];
			double[] velocitySmoothedCheck = new double[velocityCount];

			// Loop through the velocity file ...
			{
				int drawCount = -9999;
				int drawLast = 0;
				fileRecord = vIn.readLine();
				for (int velIdx = 0; fileRecord != null; velIdx++)
				{
					fileTokens = Tools_Strings.tokenizer_space(fileRecord, false);
					try
					{
						velocitySmoothedCheck[velIdx] = Double.parseDouble(fileTokens.get(0));
						velocityRaw[velIdx] = Double.parseDouble(fileTokens.get(1));
						if (velocityRaw[velIdx] > 0.5)
						{
							if (drawCount < 0)
							{
								drawCount = velIdx;
							}
							drawLast = velIdx;
						}
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
					fileRecord = vIn.readLine();
				}
				vIn.close();
				for (int velIdx = drawLast; velIdx < velocityCount; velIdx++)
				{
					velocitySmoothedCheck[velIdx] = velocitySmoothedCheck[drawLast];
				}
				try
				{
					for (int velIdx = 0; velIdx < drawCount; velIdx++)
					{
						velocitySmoothedCheck[velIdx] = velocitySmoothedCheck[drawCount];
					}
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}

				// Interpolate empty values ...
				for (int velIdx = drawCount + 1; velIdx < drawLast; velIdx++)
				{
					try
					{
						if (velocityRaw[velIdx] < 0.5)
						{
							// Interpolate between two nearest values ...
							int vIn2 = velIdx + 1;
							while (velocityRaw[vIn2] < 0.5)
							{
								vIn2++;
							}
							int vOut2 = velIdx - 1;
							while (velocityRaw[vOut2] < 0.5)
							{
								vOut2--;
							}
							double slope = (velocitySmoothedCheck[vIn2] - velocitySmoothedCheck[vOut2]) / (vIn2 - vOut2);
							double inter = velocitySmoothedCheck[vIn2] - slope * (vIn2);
							velocitySmoothedCheck[velIdx] = slope * velIdx + inter;
						}
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
					System.out.println(String.format(strings[0], velIdx, (int)velocityRaw[velIdx], (float)velocitySmoothedCheck[velIdx]));
				}
			}

			// Store the function values ...
			try
			{
				if (loadingOffsetTable)
				{
					offsetStep = velocityInterval;
					offsetRaw = velocityRaw;
					offsetSmoothed = velocitySmoothedCheck;
				}
				else
				{
					depthStep = velocityInterval;
					depthRaw = velocityRaw;
					depthSmoothed = velocitySmoothedCheck;
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Tries to find the file table and populates the table.
	 * 
	 * @param retry True to retry a second time if the first iteration fails
	 */
	public void loadFileTable(boolean retry) throws Exception
	{
		try
		{
			files.clear();

			String financeDesktop = parameters.string_get(strings[3]);
			financeDesktop.equalsIgnoreCase(strings[27]);
			financeDesktop.equalsIgnoreCase(strings[32]);

			fileTable = Table_Memory.readTable(projectPath, strings[31]);

			if (fileTable != null)
			{
				boolean doRepeat = false;
				int col_id = fileTable.column_indexOfColumn(strings[4]);
				int col_fileName = fileTable.column_indexOfColumn(strings[19]);
				int col_filePath = fileTable.column_indexOfColumn(strings[44]);
				for (int rowIdx = 0; rowIdx < fileTable.row_count(); rowIdx++)
				{
					try
					{
						ProjectFile file = new ProjectFile();
						file.id = fileTable.getInt(rowIdx, col_id);
						file.fileName = fileTable.getString(rowIdx, col_fileName);
						file.directory = fileTable.getString(rowIdx, col_filePath);
						file.path = file.directory + "" + file.fileName;
						if (Tools_FileSystem.exists_file(file.path))
						{
							Segy segy = new Segy();
							segy.setFileName(file.path);
							if (segy.isFileOK())
								file.seismicFile = segy;
						}
						files.add(file);
					}
					catch (Exception e)
					{
						throw wrapException(e);
					}
				}
				if (doRepeat)
				{
					JOptionPane.showMessageDialog(null, strings[10], "", JOptionPane.ERROR_MESSAGE);
					if (!retry)
						return;
					new ProjectPathDialog();
					loadFileTable(false);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Loads the data table
	 */
	public void loadDataTable()
	{
		try
		{
			dataTable = database.readTable(strings[23], strings[49], 0);
			idMap = dataTable.createMapID();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/********************************************************************************/
	/* Velocity Information */

	/**
	 * True if average velocity is computed
	 * @return True if average velocity is computed
	 */
	public boolean isVelocityComputed()
	{
		return velocityComputed;
	}

	/**
	 * Gets the average velocity
	 * @return Average velocity
	 */
	public double getAverageVelocity()
	{
		return averageVelocity;
	}

	/**
	 * Computes the average velocity for the project
	 */
	public void computeAverageVelocity()
	{
		try
		{
			velocityComputed = false;

			// Check the required column exists ...
			if (!dataTable.column_exists(strings[6]))
				return;
			int colDataX = dataTable.column_indexOfColumn(strings[21]);
			int colDataY = dataTable.column_indexOfColumn(strings[42]);
			int colZ = dataTable.column_indexOfColumn(strings[13]);
			int colThick = dataTable.column_indexOfColumn(strings[41]);
			int colVel = dataTable.column_indexOfColumn(strings[11]);

			double numerator = 0;
			double denominator = 0.00000000000000000001;
			for (int rowIdx = 0; rowIdx < dataTable.row_count(); rowIdx++)
			{
				double t = dataTable.getDouble(rowIdx, colThick);
				double v = dataTable.getDouble(rowIdx, colVel);
				double z = dataTable.getDouble(rowIdx, colZ);
				try
				{
					if (!(z > 0 && v > 0 && t > 0))
						continue;
				}
				catch (Exception e)
				{
					throw wrapException(e);
				}
				double m = t * v;
				numerator += m * z;
				denominator += m;
			}
			averageVelocity = numerator / denominator;
			velocityComputed = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}

	private static final String[] strings;

	// Decodes the encoded string table
	static
	{
		String[] decoded = new String[52];
		int count = 0;
		String[] sources = { "", "" };
		char[] firstChunkLengths = { '\n', '\u0006' };
		for (int part = 0; part < sources.length; part++)
		{
			String source = sources[part];
			int length = source.length();
			char chunkLength = firstChunkLengths[part];
			int pos = -1;
			while (true)
			{
				pos++;
				decoded[count++] = decodeString(source.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos >= length)
					break;
				chunkLength = source.charAt(pos);
			}
		}
		strings = decoded;
		instance = null;
	}

	private static String decodeString(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 7)
			{
				case 0:
					key = 2;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 10;
					break;
				case 4:
					key = 38;
					break;
				case 5:
					key = 14;
					break;
				default:
					key = 52;
					break;
			}
			chars[i] = (char)(chars[i] ^ (90 ^ key));
		}
		return new String(chars).intern();
	}
}
