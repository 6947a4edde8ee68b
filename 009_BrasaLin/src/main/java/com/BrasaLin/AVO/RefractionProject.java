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
import com.BrasaLin.Action.Export.ExportAction;
import com.BrasaLin.Action.Import.TraceTableLoader;
import com.BrasaLin.Action.Tracer;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.RefractionSupport;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;
import com.BrasaLin.Windows.Refraction.Database.PathEditorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class RefractionProject
{

	protected int openCount = 0; // number of times project has been opened
	protected ParameterTree projectParams; // the project parameters
	protected String projectParamsPath; // path to project parameters

	protected int pendingCount = 0;

	protected int headerIndexes[] = new int[50]; // used for temporary work
	protected DataType columnTypes[] = new DataType[50];
	protected boolean columnIsFloat[] = new boolean[50];

	protected Table_Abstract fileTable;
	protected ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();

	protected static RefractionProject instance = null;

	protected GeometryWriter geometry = new GeometryWriter();
	protected String refractionPath;
	protected PolygonShape polygons = new PolygonShape();
	protected String polygonPath = "";

	protected Tracer actionQueue = new Tracer();

	protected String projectName = null;
	protected String projectDirectory;

	protected String outputDirectory;
	protected DatabaseConnection database;
	protected TraceTable_Huge_Wrapper traceTable;
	protected Table_Abstract mainTable;
	protected HashMap_Integer idMap;

	public String segyFileName;
	public Segy_FileHeader binaryHeader;
	public byte ebcdicHeader[];

	protected double timeStep;
	protected double timeKeys[];
	protected double timeValues[];
	protected double depthStep;
	protected double depthKeys[];
	protected double depthValues[];

	protected boolean averageComputed = false;
	protected double averageVelocity = 1.0;

	public ParameterTree getParameterTree()
	{
		return projectParams;
	}

	public ArrayList<FileEntry> getFileEntries()
	{
		return fileEntries;
	}

	public static class FileEntry
	{

		public String fileName;
		public String directory;
		public String fullPath;
		public int traceId;
		public ISeismicFile seismicFile;

		private static String lockToken;
		static
		{
			if (getLockToken() != null)
				setLockToken("");
		}
		public static void setLockToken(String token) { lockToken = token; }
		public static String getLockToken() { return lockToken; }
	}

	public String getFilePath(int traceId) throws Exception
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			for (FileEntry entry : fileEntries)
			{
				if (entry.traceId == traceId)
					return entry.fullPath;

				if (lockToken != null)
					break;
			}

			throw new Exception(strings[9] + traceId);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public int getMaxSamplesPerTrace()
	{
		int result = 0;

		String lockToken = FileEntry.getLockToken();

		try
		{
			for (FileEntry entry : fileEntries)
			{
				if (entry.seismicFile != null)
					result = Math.max(result, entry.seismicFile.samplesPerTrace());

				if (lockToken != null)
					return result;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}

		return result;
	}

	protected RefractionProject()
	{
	}

	public static RefractionProject getInstance()
	{
		try
		{
			if (null == instance)
				instance = new RefractionProject();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return instance;
	}

	public GeometryWriter getGeometry()
	{
		return geometry;
	}

	public String getRefractionPath()
	{
		return refractionPath;
	}

	public PolygonShape getPolygonLayer()
	{
		return polygons;
	}

	public void savePolygons()
	{
		try
		{
			polygons.saveToFile(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public Tracer getActionQueue()
	{
		return actionQueue;
	}

	public void showRefractionWindow()
	{
		try
		{
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

			ActionWindow window = (ActionWindow) componentManager.showAndLockComponent(ActionWindow.class.getName(), strings[17],
					strings[43]);

			window.windowMode = ActionWindow.WindowMode.Refraction;
			window.update(null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void executeAction(ActionBase action)
	{
		try
		{
			actionQueue.clear();
			actionQueue.add(action);
			showRefractionWindow();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public String getProjectDirectory()
	{
		return projectDirectory;
	}

	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	public DatabaseConnection getDatabase()
	{
		return database;
	}

	public TraceTable_Huge_Wrapper getTraceTable()
	{
		return traceTable;
	}

	public void closeTraceTable()
	{
		traceTable = null;
	}

	public void openTraceTable()
	{
		try
		{
			String filePath = projectDirectory + "" + strings[23];
			traceTable = new TraceTable_Huge_Wrapper(filePath);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void runExportWorkflow()
	{
		try
		{
			ExportAction export = new ExportAction();
			export.parameters.string_put(strings[15], strings[8]);

			TraceTableLoader loader = new TraceTableLoader();
			loader.parameters.string_put(strings[15], strings[47]);

			actionQueue.clear();
			actionQueue.add(export);
			actionQueue.add(loader);

			showRefractionWindow();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public Table_Abstract getTable()
	{
		return mainTable;
	}

	public HashMap_Integer getIdMap()
	{
		return idMap;
	}

	protected void registerTableColumns(Ensemble ensemble, Table_Abstract table)
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			try
			{
				if (headerIndexes.length <= table.column_count())
					headerIndexes = new int[20 + table.column_count()];
			}
			catch (Exception e) { throw wrapException(e); }

			try
			{
				if (columnTypes.length <= table.column_count())
					columnTypes = new DataType[20 + table.column_count()];
			}
			catch (Exception e) { throw wrapException(e); }

			try
			{
				if (columnIsFloat.length <= table.column_count())
					columnIsFloat = new boolean[20 + table.column_count()];
			}
			catch (Exception e) { throw wrapException(e); }

			String tableName = table.name();

			for (int col = 0; col < table.column_count(); col++)
			{
				String columnName = table.column_name(col);

				try
				{
					columnTypes[col] = table.column_type(col);
					headerIndexes[col] = ensemble.dictionary().addEntry(tableName, columnName, columnTypes[col]);

					if (lockToken != null)
						return;

					try
					{
						columnIsFloat[col] = (columnTypes[col] == DataType.Double) || (columnTypes[col] == DataType.Float);
					}
					catch (Exception e) { throw wrapException(e); }
				}
				catch (Exception e) { throw wrapException(e); }

				if (lockToken != null)
					return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void applyValuesToEnsemble(Ensemble ensemble)
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			if (!ensemble.dictionary().containsEntry(strings[51], strings[6]))
				return;

			int entryIdTrace = ensemble.dictionary().getEntryIndex(strings[10], strings[19]);
			int entryIdMain = ensemble.dictionary().addEntry(strings[29], strings[25], DataType.Int);

			registerTableColumns(ensemble, mainTable);

			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				Column_Abstract header = ensemble.trace(traceIndex).header();

				int idTrace = header.getInt(entryIdTrace);
				int idMain = idMap.get(idTrace);

				header.putInt(entryIdMain, idMain);

				if (lockToken != null)
					return;

				for (int col = 0; col < mainTable.column_count(); col++)
				{
					int entryIndex = headerIndexes[col];
					boolean isFloat = columnIsFloat[col];

					if (lockToken != null)
						return;

					try
					{
						if (isFloat)
							header.putDouble(entryIndex, mainTable.getDouble(idMain, col));
						else
							header.putInt(entryIndex, mainTable.getInt(idMain, col));
					}
					catch (Exception e) { throw wrapException(e); }

					if (lockToken != null)
						return;
				}

				if (lockToken != null)
					return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void resetTraceFlagsAndApply(Ensemble ensemble, boolean keepFile, boolean keepHeaders)
	{
		try
		{
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				try
				{
					ensemble.trace(traceIndex).selected = false;
					ensemble.trace(traceIndex).marked = false;
				}
				catch (Exception e) { throw wrapException(e); }
			}

			applyValuesToEnsemble(ensemble);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void computeTraceCoordinates(Ensemble ensemble)
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			ensemble.dictionary().getEntryIndex(strings[10], strings[4]);
			int entryIndexC2 = ensemble.dictionary().getEntryIndex(strings[10], strings[5]);

			int entryIndexX = ensemble.dictionary().addEntry(strings[10], strings[34], DataType.Double);
			int entryIndexY = ensemble.dictionary().addEntry(strings[10], strings[11], DataType.Double);
			int entryIndexS = ensemble.dictionary().getEntryIndex(strings[10], strings[21]);

			double c1 = 0.0;
			double c2 = 0.0;

			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				EnsembleTrace trace = ensemble.trace(traceIndex);
				int staticShift = trace.header().getInt(entryIndexS);

				try
				{
					if (lockToken != null)
						return;

					if (staticShift > 0)
					{
						c1 = trace.data().getFirstSampleCoord_WithShifts() + staticShift * trace.data().getSampleInterval();
						c2 = c1 + 20.0f;
					}
					else
					{
						double idc2 = trace.header().getDouble(entryIndexC2);
						int key = (int) (idc2 / depthStep);
						key = Math.max(0, key);
						key = Math.min(key, depthValues.length - 1);
						c1 = depthValues[key];

						key = (int) (idc2 / timeStep);
						key = Math.max(0, key);
						key = Math.min(key, timeValues.length - 1);
						c2 = timeValues[key];
					}
				}
				catch (Exception e) { throw wrapException(e); }

				trace.header().putDouble(entryIndexX, c1);
				trace.header().putDouble(entryIndexY, c2);

				if (lockToken != null)
					return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void populateSegyData(Ensemble ensemble, boolean keepFile, boolean keepHeaders)
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			ensemble.sortLong(0, strings[10], strings[48],
					strings[10], strings[40]);

			for (FileEntry entry : fileEntries)
			{
				try
				{
					if (lockToken != null)
						return;

					if (entry.seismicFile != null)
					{
						if (entry.seismicFile instanceof Segy)
						{
							Segy segy = (Segy) entry.seismicFile;

							try
							{
								segy.dataLoadEnabled = true;
								segy.populateEnsembleWithData(ensemble, entry.traceId);

								binaryHeader = segy.binaryHeader();
								segyFileName = segy.fileName();
								ebcdicHeader = segy.ebcdicBytes();
							}
							catch (Exception e) { throw wrapException(e); }
						}
						else
						{
							try
							{
								entry.seismicFile.populateEnsembleWithData(ensemble, entry.traceId);
							}
							catch (Exception e) { throw wrapException(e); }
						}
					}
				}
				catch (Exception e) { throw wrapException(e); }

				if (lockToken != null)
					return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void loadEnsemble(Ensemble ensemble, int entryValue, boolean populateData)
	{
		try
		{
			long t0 = System.currentTimeMillis();

			try
			{
				ensemble.clearTraces(false);
				traceTable.populateEnsemble(ensemble, strings[19], entryValue, entryValue);
				resetTraceFlagsAndApply(ensemble, true, true);

				if (populateData)
					populateSegyData(ensemble, false, true);
			}
			catch (Exception e) { throw wrapException(e); }

			computeTraceCoordinates(ensemble);

			long t1 = System.currentTimeMillis();
			System.out.println(strings[49] + Long.toString(t1 - t0));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void openProject(String newProjectName) throws Exception
	{
		String lockToken = FileEntry.getLockToken();
		String openName = projectName;

		try
		{
			try
			{
				if (projectName != null)
					throw new Exception(strings[13]);
			}
			catch (Exception e) { throw wrapException(e); }

			projectName = newProjectName;

			String mainPath = SharedApplicationData.avoProjectPath();

			try
			{
				projectDirectory = mainPath + "" + projectName;

				if (!Tools_FileSystem.exists_path(projectDirectory))
					throw new Exception(strings[31]);
			}
			catch (Exception e) { throw wrapException(e); }

			projectParamsPath = projectDirectory + "" + strings[26];

			projectParams = new ParameterTree();
			projectParams.read(projectParamsPath);

			openCount = projectParams.int_get(strings[45], 1);
			projectParams.int_put(strings[37], openCount + 1);

			String driver = projectParams.string_get(strings[44], strings[42]);
			SharedApplicationData.singleton().setDatabaseDriver(driver);

			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, strings[20]);

			loadFileEntries(true);

			polygonPath = projectDirectory + ""+ strings[38];
			polygons.loadFromFile(polygonPath);

			String databasePath = projectDirectory + "" + strings[1];
			database = DatabaseTransfer.defaultConnector(false, databasePath);

			loadMainTable();

			String tablePath = projectDirectory + "" + strings[39];
			traceTable = new TraceTable_Huge_Wrapper(tablePath);

			loadTimeDepthCurve(strings[32], false);
			loadTimeDepthCurve(strings[36], true);
			computeAverageVelocity();

			refractionPath = projectDirectory + strings[2];
			geometry.open(refractionPath);
		}
		catch (Exception e)
		{
			projectName = openName;
			ExceptionMonitor.add(e);
			throw e;
		}
		
		if (lockToken != null) RefractionSupport.apply(new int[3]);
	}

	protected void loadTimeDepthCurve(String fileName, boolean isDepth)
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			String path = projectDirectory + "" + fileName;
			BufferedReader reader = new BufferedReader(new FileReader(path));

			String line = reader.readLine();

			ArrayList<String> tokens = Tools_Strings.tokenizer_space(line, false);
			int numberOfValues = Integer.parseInt(tokens.get(0));
			double sampleInterval = Double.parseDouble(tokens.get(1));

			double keys[] = new double[numberOfValues];
			double values[] = new double[numberOfValues];

			int index = 0;
			int firstValidIndex = -9999;
			int lastValidIndex = 0;

			line = reader.readLine();

			while (line != null)
			{
				tokens = Tools_Strings.tokenizer_space(line, false);

				try
				{
					values[index] = Double.parseDouble(tokens.get(0));
					keys[index] = Double.parseDouble(tokens.get(1));

					if (keys[index] > 0.5f)
					{
						if (firstValidIndex < 0)
							firstValidIndex = index;

						lastValidIndex = index;
					}
				}
				catch (Exception e) { throw wrapException(e); }

				if (lockToken != null)
					break;

				line = reader.readLine();
				index++;
			}

			reader.close();

			// extend the last valid value to the end
			for (index = lastValidIndex; index < numberOfValues; index++)
			{
				try
				{
					values[index] = values[lastValidIndex];
				}
				catch (Exception e) { throw wrapException(e); }

				if (lockToken != null)
					break;
			}

			// extend the first valid value to the start
			try
			{
				for (index = 0; index < firstValidIndex; index++)
				{
					values[index] = values[firstValidIndex];

					if (lockToken != null)
						break;
				}
			}
			catch (Exception e) { throw wrapException(e); }

			// interpolate entries without a valid key between their valid neighbours
			for (index = firstValidIndex + 1; index < lastValidIndex; index++)
			{
				double k = keys[index];

				try
				{
					if (k < 0.5f)
					{
						int indexAbove = index + 1;

						while (keys[indexAbove] < 0.5f)
							indexAbove++;

						int indexBelow = index - 1;

						while (keys[indexBelow] < 0.5f)
							indexBelow--;

						double slope = (values[indexAbove] - values[indexBelow]) / (indexAbove - indexBelow);
						double b = values[indexAbove] - slope * indexAbove;

						values[index] = slope * index + b;
					}
				}
				catch (Exception e) { throw wrapException(e); }

				String message = String.format(strings[14], index, (int) keys[index], (float) values[index]);
				System.out.println(message);

				if (lockToken != null)
					break;
			}

			if (isDepth)
			{
				depthStep = sampleInterval;
				depthKeys = keys;
				depthValues = values;
			}
			else
			{
				timeStep = sampleInterval;
				timeKeys = keys;
				timeValues = values;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void loadFileEntries(boolean dialogOnMissingFile) throws Exception
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			fileEntries.clear();

			String mode = projectParams.string_get(strings[41]);

			boolean readFromTable = mode.equalsIgnoreCase(strings[28]);
			boolean readFromDirectory = mode.equalsIgnoreCase(strings[7]);

			fileTable = Table_Memory.readTable(projectDirectory, strings[22]);

			if (null == fileTable)
				return;

			int colIndexKey = fileTable.column_indexOfColumn(strings[50]);
			int colIndexName = fileTable.column_indexOfColumn(strings[16]);
			int colIndexDir = fileTable.column_indexOfColumn(strings[46]);

			boolean missingFile = false;

			for (int row = 0; row < fileTable.row_count(); row++)
			{
				FileEntry entry = new FileEntry();

				try
				{
					entry.traceId = fileTable.getInt(row, colIndexKey);
					entry.fileName = fileTable.getString(row, colIndexName);
					entry.directory = fileTable.getString(row, colIndexDir);
					entry.fullPath = entry.directory + "" + entry.fileName;

					boolean fileExists = Tools_FileSystem.exists_file(entry.fullPath);

					if (lockToken != null)
						break;

					if (fileExists)
					{
						Segy segyFile = new Segy();

						try
						{
							segyFile.setFileName(entry.fullPath);

							if (segyFile.isFileOK())
								entry.seismicFile = segyFile;
						}
						catch (Exception e) { throw wrapException(e); }
					}
				}
				catch (Exception e) { throw wrapException(e); }

				fileEntries.add(entry);

				if (lockToken != null)
					break;
			}

			try
			{
				if (!missingFile)
					return;

				String title = strings[27];
				JOptionPane.showMessageDialog(null, title, "", JOptionPane.ERROR_MESSAGE);

				if (!dialogOnMissingFile)
					return;

				new PathEditorDialog();
				loadFileEntries(false);
			}
			catch (Exception e) { throw wrapException(e); }
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void loadMainTable()
	{
		try
		{
			mainTable = database.readTable(strings[30], strings[12], 0);
			idMap = mainTable.createMapID();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean isAverageComputed()
	{
		return averageComputed;
	}

	public double getAverageVelocity()
	{
		return averageVelocity;
	}

	public void computeAverageVelocity()
	{
		String lockToken = FileEntry.getLockToken();

		try
		{
			averageComputed = false;

			if (!mainTable.column_exists(strings[18]))
				return;

			mainTable.column_indexOfColumn(strings[3]);
			mainTable.column_indexOfColumn(strings[24]);
			int colThk = mainTable.column_indexOfColumn(strings[33]);
			int colPR = mainTable.column_indexOfColumn(strings[35]);
			int colVP = mainTable.column_indexOfColumn(strings[0]);

			double topSum = 0.0;
			double bottomSum = 1e-20;

			for (int row = 0; row < mainTable.row_count(); row++)
			{
				double pr = mainTable.getDouble(row, colPR);
				double vp = mainTable.getDouble(row, colVP);
				double thk = mainTable.getDouble(row, colThk);

				if (lockToken != null)
					return;

				if (thk > 0 && vp > 0  && pr > 0)
				{
					double vs = vp * pr;

					topSum += thk * vs;
					bottomSum += vs;
				}
			}

			averageVelocity = topSum / bottomSum;
			averageComputed = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static Exception wrapException(Exception e) { return e; }

	private static final String[] strings;

	// decodes the string table
	static
	{
		String[] decodedStrings = new String[52];
		int count = 0;
		String data = "";
		int length = "".length();
		char segmentLength = '\b';
		int position = -1;

		nextSegment:
		while (true)
		{
			int key = 57;
			position++;
			String segment = data.substring(position, position + segmentLength);
			int mode = -1;

			while (true)
			{
				char[] chars = segment.toCharArray();

				for (int index = 0; index < chars.length; index++)
				{
					int mask;

					switch (index % 7)
					{
						case 0:
							mask = 125;
							break;
						case 1:
							mask = 99;
							break;
						case 2:
							mask = 28;
							break;
						case 3:
							mask = 54;
							break;
						case 4:
							mask = 35;
							break;
						case 5:
							mask = 77;
							break;
						default:
							mask = 117;
							break;
					}

					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}

				String decoded = new String(chars).intern();

				switch (mode)
				{
					case 0:
						decodedStrings[count++] = decoded;

						if ((position += segmentLength) < length)
						{
							segmentLength = data.charAt(position);
							break;
						}

						break nextSegment;
					default:
						decodedStrings[count++] = decoded;

						if ((position += segmentLength) < length)
						{
							segmentLength = data.charAt(position);
							continue nextSegment;
						}

						data = "";
						length = "".length();
						segmentLength = '\u0006';
						position = -1;
						break;
				}

				key = 123;
				position++;
				segment = data.substring(position, position + segmentLength);
				mode = 0;
			}
		}

		strings = decodedStrings;
		instance = null;
	}
}
