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
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Export.TraceTableExportAction;
import com.BrasaLin.Action.Import.TraceTableImport;
import com.BrasaLin.Geometry.GeometryBuilder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Windows.Action.RefractionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;
import com.BrasaLin.Windows.Refraction.Database.ProjectTableDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class RefractionProject {

	public static class ProjectFile {
		public String fileName;
		public String directory;
		public String fullPath;
		public int segyIndex;
		public ISeismicFile segyFile;
	}

	protected ParameterTree parameters;
	protected int openCount;
	protected String settingsPath;
	protected Table_Abstract fileTable;
	protected ArrayList<ProjectFile> files;

	public ParameterTree getParameters() {
		return parameters;
	}

	public ArrayList<ProjectFile> getFiles() {
		return files;
	}

	public String getFilePath(int segyIndex) throws Exception {
		try {
			for (ProjectFile file : files) {
				if (file.segyIndex == segyIndex) {
					return file.fullPath;
				}
			}
		throw new Exception(strings[32] + segyIndex);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public int getMaxSamplesPerTrace() {
		try {
			int max = 0;
			for (ProjectFile file : files) {
				if (file.segyFile != null) {
					max = Math.max(max, file.segyFile.samplesPerTrace());
				}
			}
			return max;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	protected static RefractionProject instance;
	protected GeometryBuilder geometry;
	protected String geometryPath;
	protected PolygonSet polygonSet;
	protected String polygonPath;
	protected ActionQueue actionQueue;
	private static final String[] strings;

	// Decodes the string table
	static {
		String[] decoded = new String[52];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0010';
		int position = -1;
		outer: while (true) {
			int key = 82;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 75;
							break;
						case 1:
							mask = 15;
							break;
						case 2:
							mask = 80;
							break;
						case 3:
							mask = 26;
							break;
						case 4:
							mask = 96;
							break;
						case 5:
							mask = 92;
							break;
						default:
							mask = 117;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (phase) {
					case 0:
						decoded[count++] = value;
						if ((position += chunkLength) < dataLength) {
							chunkLength = data.charAt(position);
							break;
						}
						strings = decoded;
						instance = null;
						break outer;
					default:
						decoded[count++] = value;
						if ((position += chunkLength) < dataLength) {
							chunkLength = data.charAt(position);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u000b';
						position = -1;
						break;
				}
				key = 82;
				position++;
				chunk = data.substring(position, position + chunkLength);
				phase = 0;
			}
		}
	}

	protected String projectName = null;
	protected String projectDirectory;
	protected String workDirectory;
	protected DatabaseConnection jdbcDatabase;
	protected TraceTable_Huge_Wrapper traceTable;
	protected Table_Abstract headerTable;
	protected HashMap_Integer traceIndexMap;

	public String segyFileName;
	public Segy_FileHeader segyBinaryHeader;
	public byte[] ebcdicHeader;

	protected RefractionProject() {
		files = new ArrayList<>();
		openCount = 0;
		polygonSet = new PolygonSet();
		polygonPath = "";
		geometry = new GeometryBuilder();
		actionQueue = new ActionQueue();
	}

	public static RefractionProject getInstance() {
		try {
			if (instance == null) {
				instance = new RefractionProject();
			}
			return instance;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	public GeometryBuilder getGeometry() {
		return geometry;
	}

	public String getGeometryPath() {
		return geometryPath;
	}

	public PolygonSet getPolygonSet() {
		return polygonSet;
	}

	public void savePolygons() {
		try {
			polygonSet.save(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygonSet);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public ActionQueue getActionQueue() {
		return actionQueue;
	}

	public void showRefractionWindow() {
		try {
			IComponentManager componentmanager = SharedApplicationData.singleton().getComponentManager();
			RefractionWindow refractionwindow = (RefractionWindow) componentmanager.showAndLockComponent(RefractionWindow.class.getName(), strings[26], strings[28]);
			refractionwindow.mode = RefractionWindow.Mode.Refraction;
			refractionwindow.initialize(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void runAction(AbstractAction action) {
		try {
			actionQueue.clear();
			actionQueue.add(action);
			showRefractionWindow();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public String getProjectDirectory() {
		return projectDirectory;
	}

	public String getWorkDirectory() {
		return workDirectory;
	}

	public DatabaseConnection getJdbcDatabase() {
		return jdbcDatabase;
	}

	public TraceTable_Huge_Wrapper getTraceTable() {
		return traceTable;
	}

	public void closeTraceTable() {
		traceTable = null;
	}

	public void openTraceTable() {
		try {
			String filename = projectDirectory + "" + strings[4];
			traceTable = new TraceTable_Huge_Wrapper(filename);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void runStartupActions() {
		try {
			TraceTableExportAction exportAction = new TraceTableExportAction();
			exportAction.parameters.string_put(strings[33], strings[11]);
			TraceTableImport importAction = new TraceTableImport();
			importAction.parameters.string_put(strings[33], strings[43]);
			actionQueue.clear();
			actionQueue.add(exportAction);
			actionQueue.add(importAction);
			showRefractionWindow();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public Table_Abstract getHeaderTable() {
		return headerTable;
	}

	public HashMap_Integer getTraceIndexMap() {
		return traceIndexMap;
	}

	protected int[] headerIndices = new int[50];
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[] columnIsReal = new boolean[50];

	protected void addColumnsToDictionary(final Ensemble ensemble, final Table_Abstract table) {
		try {
			if (headerIndices.length <= table.column_count()) {
				headerIndices = new int[20 + table.column_count()];
			}
			if (columnTypes.length <= table.column_count()) {
				columnTypes = new DataType[20 + table.column_count()];
			}
			if (columnIsReal.length <= table.column_count()) {
				columnIsReal = new boolean[20 + table.column_count()];
			}
			final String tName = table.name();
			for (int i = 0; i < table.column_count(); ++i) {
				final String cName = table.column_name(i);
				columnTypes[i] = table.column_type(i);
				headerIndices[i] = ensemble.dictionary().addEntry(tName, cName, columnTypes[i]);
				columnIsReal[i] = (columnTypes[i] == DataType.Double || columnTypes[i] == DataType.Float);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void fillTraceHeaders(final Ensemble ensemble) {
		try {
			if (!ensemble.dictionary().containsEntry(strings[2], strings[41])) {
				return;
			}
			final int sequenceIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[41]);
			final int tableIndex = ensemble.dictionary().addEntry(strings[15], strings[14], DataType.Int);
			this.addColumnsToDictionary(ensemble, headerTable);
			for (int i = 0; i < ensemble.traceCount(); ++i) {
				final EnsembleTrace trace = ensemble.trace(i);
				final Column_Abstract header = trace.header();
				final int id = header.getInt(sequenceIndex);
				final int tIndex = traceIndexMap.get(id);
				header.putInt(tableIndex, tIndex);
				for (int c = 0; c < headerTable.column_count(); ++c) {
					final int index = headerIndices[c];
					if (columnIsReal[c]) {
						header.putDouble(index, headerTable.getDouble(tIndex, c));
					} else {
						header.putInt(index, headerTable.getInt(tIndex, c));
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void resetAndFillHeaders(final Ensemble ensemble, final boolean fill, final boolean fillStreamer) {
		try {
			for (int i = 0; i < ensemble.traceCount(); ++i) {
				ensemble.trace(i).selected = false;
				ensemble.trace(i).killed = false;
			}
			this.fillTraceHeaders(ensemble);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// **************** Compute trace coordinates
	protected void computeTraceCoordinates(final Ensemble ensemble) {
		try {
			ensemble.dictionary().getEntryIndex(strings[2], strings[17]);
			final int i_Receiver_1 = ensemble.dictionary().getEntryIndex(strings[2], strings[8]);
			final int i_Receiver_x1 = ensemble.dictionary().addEntry(strings[2], strings[29], DataType.Double);
			final int i_Receiver_y1 = ensemble.dictionary().addEntry(strings[2], strings[9], DataType.Double);
			final int indexOfRecordNo = ensemble.dictionary().getEntryIndex(strings[2], strings[0]);
			double x = 0;
			double y = 0;
			for (int i = 0; i < ensemble.traceCount(); ++i) {
				final EnsembleTrace trace = ensemble.trace(i);
				final int sampleNo = trace.header().getInt(indexOfRecordNo);
				if (sampleNo > 0) {
					double t = trace.data().getFirstSampleCoord_WithShifts() + sampleNo * trace.data().getSampleInterval();
					x = t;
					y = t + 20.0;
				} else {
					final double receiverX = trace.header().getDouble(i_Receiver_1);
					double di = receiverX / distanceStep;
					final int index = (int) di;
					int index2 = Math.max(0, index);
					index2 = Math.min(index2, interpolatedValues.length - 1);
					x = interpolatedValues[index2];
					di = receiverX / xStep;
					int index3 = (int) di;
					index3 = Math.max(0, index3);
					index3 = Math.min(index3, yInterpolated.length - 1);
					y = yInterpolated[index3];
				}
				trace.header().putDouble(i_Receiver_x1, x);
				trace.header().putDouble(i_Receiver_y1, y);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadEnsemble(final Ensemble ensemble, final int ensembleID, final boolean withSEGY) {
		try {
			final long ms0 = System.currentTimeMillis();
			ensemble.clearTraces(false);
			traceTable.populateEnsemble(ensemble, strings[46], ensembleID, ensembleID);
			resetAndFillHeaders(ensemble, true, true);
			if (withSEGY) {
				this.populateSegyEnsembles(ensemble, false, true);
			}
			this.computeTraceCoordinates(ensemble);
			final long ms1 = System.currentTimeMillis();
			System.out.println(strings[22] + Long.toString(ms1 - ms0));
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void populateSegyEnsembles(final Ensemble ensemble, final boolean checkDate, final boolean fillStreamer) {
		try {
			ensemble.sortLong(0, strings[45], strings[23], strings[2], strings[42]);
			for (final ProjectFile segyFile : files) {
				if (segyFile.segyFile != null) {
					if (segyFile.segyFile instanceof Segy) {
						((Segy) segyFile.segyFile).loadTraceData = true;
						((Segy) segyFile.segyFile).populateEnsembleWithData(ensemble, segyFile.segyIndex);
						this.segyBinaryHeader = ((Segy) segyFile.segyFile).binaryHeader();
						this.segyFileName = ((Segy) segyFile.segyFile).fileName();
						this.ebcdicHeader = ((Segy) segyFile.segyFile).ebcdicBytes();
					} else {
						segyFile.segyFile.populateEnsembleWithData(ensemble, segyFile.segyIndex);
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected int pendingCount = 0;
	protected double xStep;
	protected double[] xValues;
	protected double[] yInterpolated;
	protected double distanceStep;
	protected double[] rawValues;
	protected double[] interpolatedValues;

	public void openProject(String project_name) throws Exception {
		String openName = projectName;
		try {
			if (projectName != null) {
				throw new Exception(strings[10]);
			}
			projectName = project_name;
			String dir = SharedApplicationData.avoProjectPath();
			projectDirectory = dir + "" + projectName;
			if (!Tools_FileSystem.exists_path(projectDirectory)) {
				throw new Exception(strings[39]);
			}
			settingsPath = projectDirectory + "" + strings[16];
			parameters = new ParameterTree();
			parameters.read(settingsPath);
			openCount = parameters.int_get(strings[5], 1);
			parameters.int_put(strings[19], openCount + 1);
			String database_type = parameters.string_get(strings[20], strings[13]);
			SharedApplicationData.singleton().setDatabaseDriver(database_type);
			workDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, strings[51]);
			loadFileList(true);
			// Polygons
			polygonPath = projectDirectory + "" + strings[36];
			polygonSet.load(polygonPath);
			// Database
			String jdbcPath = projectDirectory + "" + strings[1];
			jdbcDatabase = JdbcDataBridge.createConfiguredAccessor(false, jdbcPath);
			loadHeaderTable();
			// TraceTable
			String traceTablePath = projectDirectory + "" + strings[40];
			traceTable = new TraceTable_Huge_Wrapper(traceTablePath);
			// Interpolation curves used by computeTraceCoordinates
			this.loadCurve(strings[50], false);
			this.loadCurve(strings[25], true);
			this.computeAverageVelocity();
			geometryPath = projectDirectory + "" + strings[24];
			geometry.load(geometryPath);
		} catch (Exception e) {
			projectName = openName;
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	protected void loadCurve(final String fullName, final boolean inline) {
		try {
			final String filename = projectDirectory + "" + fullName;
			final BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line = reader.readLine();
			ArrayList<String> columns = Tools_Strings.tokenizer_space(line, false);
			final int count = Integer.parseInt(columns.get(0));
			final double step = Double.parseDouble(columns.get(1));
			final double[] x_coord = new double[count];
			final double[] y_coord = new double[count];
			int firstDefined = -9999;
			int lastDefined = 0;
			int row = 0;
			line = reader.readLine();
			while (line != null) {
				columns = Tools_Strings.tokenizer_space(line, false);
				x_coord[row] = Double.parseDouble(columns.get(0));
				y_coord[row] = Double.parseDouble(columns.get(1));
				if (y_coord[row] > 0.5) {
					if (firstDefined < 0) {
						firstDefined = row;
					}
					lastDefined = row;
				}
				line = reader.readLine();
				row += 1;
			}
			reader.close();
			for (int i = lastDefined; i < count; ++i) {
				x_coord[i] = x_coord[lastDefined];
			}
			for (int i = 0; i < firstDefined; ++i) {
				x_coord[i] = x_coord[firstDefined];
			}
			for (int i = firstDefined + 1; i < lastDefined; ++i) {
				if (y_coord[i] < 0.5) {
					int right = i + 1;
					while (y_coord[right] < 0.5) {
						++right;
					}
					int left = i - 1;
					while (y_coord[left] < 0.5) {
						--left;
					}
					final double slope = (x_coord[right] - x_coord[left]) / (right - left);
					final double value = x_coord[right] - slope * right;
					x_coord[i] = slope * i + value;
				}
				System.out.println(String.format(strings[7], i, (int) y_coord[i], (float) x_coord[i]));
			}
			if (inline) {
				distanceStep = step;
				rawValues = y_coord;
				interpolatedValues = x_coord;
			} else {
				xStep = step;
				xValues = y_coord;
				yInterpolated = x_coord;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadFileList(final boolean originalTry) throws Exception {
		try {
			files.clear();
			final String sourceType = parameters.string_get(strings[6]);
			final boolean isAccess = sourceType.equalsIgnoreCase(strings[44]);
			final boolean isTXT = sourceType.equalsIgnoreCase(strings[31]);
			fileTable = Table_Memory.readTable(projectDirectory, strings[18]);
			if (fileTable != null) {
				final int indexColumnIndex = fileTable.column_indexOfColumn(strings[30]);
				final int nameColumnIndex = fileTable.column_indexOfColumn(strings[12]);
				final int dirColumnIndex = fileTable.column_indexOfColumn(strings[37]);
				boolean missing = false;
				for (int row = 0; row < fileTable.row_count(); ++row) {
					final ProjectFile file = new ProjectFile();
					file.segyIndex = fileTable.getInt(row, indexColumnIndex);
					file.fileName = fileTable.getString(row, nameColumnIndex);
					file.directory = fileTable.getString(row, dirColumnIndex);
					file.fullPath = file.directory + "" + file.fileName;
					if (Tools_FileSystem.exists_file(file.fullPath)) {
						final Segy new_segy = new Segy();
						new_segy.setFileName(file.fullPath);
						if (new_segy.isFileOK()) {
							file.segyFile = new_segy;
						}
					}
					files.add(file);
				}
				if (missing) {
					JOptionPane.showMessageDialog(null, strings[21], "", JOptionPane.ERROR_MESSAGE);
					if (originalTry) {
						final ProjectTableDialog ptd = new ProjectTableDialog();
						loadFileList(false);
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void loadHeaderTable() {
		try {
			headerTable = jdbcDatabase.queryTable(strings[47], strings[34], 0);
			traceIndexMap = headerTable.createMapID();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean coefficientsValid = false;
	protected double averageVelocity = 1;

	public boolean isCoefficientsValid() {
		return coefficientsValid;
	}

	public double getAverageVelocity() {
		return averageVelocity;
	}

	public void computeAverageVelocity() {
		try {
			coefficientsValid = false;
			if (!headerTable.column_exists(strings[48])) {
				return;
			}
			int idColIndex = headerTable.column_indexOfColumn(strings[35]);
			int sourceIdIndex = headerTable.column_indexOfColumn(strings[49]);
			int thicknessIndex = headerTable.column_indexOfColumn(strings[27]);
			int velocityIndex = headerTable.column_indexOfColumn(strings[3]);
			int densityIndex = headerTable.column_indexOfColumn(strings[38]);
			double sum = 0;
			final double num1 = 1e-20;
			double den = num1;
			for (int row = 0; row < headerTable.row_count(); ++row) {
				double v = headerTable.getDouble(row, velocityIndex);
				double d = headerTable.getDouble(row, densityIndex);
				double t = headerTable.getDouble(row, thicknessIndex);
				if (t > 0 && d > 0 && v > 0) {
					double vd = v * d;
					sum += vd * t;
					den += vd;
				}
			}
			averageVelocity = sum / den;
			coefficientsValid = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
