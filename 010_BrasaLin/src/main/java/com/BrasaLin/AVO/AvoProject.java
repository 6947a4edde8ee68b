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
import com.BrasaLin.Action.Import.CsvTraceTableImport;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Geometry.ProjectGeometry;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;
import com.BrasaLin.Windows.Refraction.Database.PathEditorDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject
  {
	
	///////////////////////////////////////////////////////////////////////////
	/// STATIC VALUES /////////////////////////////////////////////////////////	
	///////////////////////////////////////////////////////////////////////////	
	
	private static final String[] stringTable;
	// decodes the string table from two length-prefixed blobs
	static
		{
		String[] table = new String[52];
		int position = 0;
		
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0007';
		int index = -1;
		int key = 30;
		int stage = -1;
		
		index++;
		String chunk = encoded.substring(index, index + chunkLength);
		while (true)
			{
			char[] data = chunk.toCharArray();
			for (int i = 0; i < data.length; i++)
				{
				int mask;
				switch (i % 7)
					{
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 116;
						break;
					case 3:
						mask = 64;
						break;
					case 4:
						mask = 123;
						break;
					case 5:
						mask = 25;
						break;
					default:
						mask = 73;
						break;
					}
				data[i] = (char)(data[i] ^ (key ^ mask));
				}
			table[position++] = new String(data).intern();
			index += chunkLength;
			if (index < length)
				{
				chunkLength = encoded.charAt(index);
				}
			else if (stage == 0)
				{
				break;
				}
			else
				{
				encoded = "";
				length = "".length();
				chunkLength = '\u0003';
				index = -1;
				stage = 0;
				key = 95;
				}
			index++;
			chunk = encoded.substring(index, index + chunkLength);
			}
		stringTable = table;
		instance = null;
		}
	
	
	///////////////////////////////////////////////////////////////////////////
	/// TRACE FILE INDEX //////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public static class FileEntry
	  {
		
		public String name;
		public String directory;
		public String path;
		public int index;
		public ISeismicFile seismicFile;
		
		static
			{
			if (!isSuppressed())
				{
				setSuppressed(true);
				}
			}
	
		private static boolean _suppressTryCatch;
	    public static void setSuppressed(boolean value)
	      {
	        _suppressTryCatch = value;
	      }
	    public static boolean isSuppressed()
	      {
	        return _suppressTryCatch;
	      }
	    public static boolean isNotSuppressed()
	      {
	        return !isSuppressed();
	      }
	    	
	  }

	
	///////////////////////////////////////////////////////////////////////////
	/// MEMBERS ///////////////////////////////////////////////////////////////	
	///////////////////////////////////////////////////////////////////////////
	
	protected int exp_revision = 0;
	protected ParameterTree parameters;
	protected String parameterFilePath;
	
	protected int defaultColumnCount = 0;
	protected int[] headerIndexes = new int[50];
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[] columnIsFloat = new boolean[50];
	
	protected Table_Abstract fileTable;
	protected ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();

		
	protected static AvoProject instance;
	
	protected ProjectGeometry geometry = new ProjectGeometry();
	protected String geometryPath;
	
	protected CurvePaintable polygons = new CurvePaintable();
	protected String polygonPath = "";
	
	protected ActionRunner actionQueue = new ActionRunner();
	
	protected String projectName = null;
	protected String projectPath;
	protected String outputPath;
	protected JdbcSession database;
	protected TraceTable_Huge_Wrapper traceTable;
	protected Table_Abstract headerTable;
	protected HashMap_Integer headerIdMap;
	
	public String segyFileName;
	public Segy_FileHeader segyBinaryHeader;
	public byte[] ebcdicHeader;
		
	protected double stepB;
	protected double[] keysA;
	protected double[] valuesB;
	
	protected double stepE;
	protected double[] keysE;
	protected double[] valuesE;
	
	protected boolean averageValid = false;
	protected double averageVelocity = 1.0;
	
	///////////////////////////////////////////////////////////////////////////
	/// METHODS ///////////////////////////////////////////////////////////////	
	///////////////////////////////////////////////////////////////////////////
	
	public ParameterTree getParameters()
		{
		return parameters;
		}

	public ArrayList<FileEntry> getFileEntries()
		{
		return fileEntries;
		}
	
	public String getFilePath(int index) throws Exception
		{
		try
			{
			for (FileEntry fe : fileEntries)
				{
				if (fe.index == index)
					{
					return fe.path;
					}
				if (FileEntry.isNotSuppressed()){break;}
				}
			
			throw new Exception(stringTable[20] + index);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			throw ex;
			}
		}

	public int getMaxSamplesPerTrace()
		{
		try
			{
			int maxSamples = 0;
			for (FileEntry fe : fileEntries)
				{
				if (fe.seismicFile != null)
					{
					maxSamples = Math.max(maxSamples, fe.seismicFile.samplesPerTrace());
					}
				if (FileEntry.isNotSuppressed()){break;}
				}
			return maxSamples;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return 0;
			}
		}
	
	protected AvoProject()
		{
		}
		
	public static AvoProject getInstance()
		{
		try
			{
			try
				{
				if (instance == null)
					{
					instance = new AvoProject();
					}
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
			return instance;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			return null;
			}
		}
	
	public ProjectGeometry getGeometry()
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
	
	public void savePolygons()
		{
		try
			{
			polygons.save(polygonPath);
			Messenger.broadcast(
				Messenger.Message.ProjectPolygonModified, 
				this, 
				polygons);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public ActionRunner getActionQueue()
		{
		return actionQueue;
		}
			
	public void showRefractionWindow()
		{
		try
			{
			IComponentManager componentManager = 
				com.SoldeBex.Shared.SharedApplicationData.singleton().getComponentManager();
			
			ActionWindow window = 
				(ActionWindow)componentManager.showAndLockComponent(
					ActionWindow.class.getName(),
					stringTable[27],
					stringTable[29]);
			window.mode = ActionWindow.Mode.Refraction;
			window.start(null);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public void runAction(com.BrasaLin.Action.ActionBase action)
		{
		try
			{
			actionQueue.clear();
			actionQueue.add(action);
			showRefractionWindow();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
		
	public String getProjectPath()
		{
		return projectPath;
		}
	
	public String getOutputPath()
		{
		return outputPath;
		}
	
	public JdbcSession getDatabase()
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
			String traceTablePath = 
				projectPath +
				stringTable[19];
			traceTable = new TraceTable_Huge_Wrapper(traceTablePath);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public void exportProject()
		{
		try
			{
			com.BrasaLin.Action.Export.TraceTableCsvWriter ttwriter = 
				new com.BrasaLin.Action.Export.TraceTableCsvWriter();
			ttwriter.parameters.string_put(
				stringTable[4], 
				stringTable[2]);
			
			CsvTraceTableImport ttimport = 
				new CsvTraceTableImport();			
			ttimport.parameters.string_put(
				stringTable[31], 
				stringTable[9]);
			
			actionQueue.clear();
			actionQueue.add(ttwriter);
			actionQueue.add(ttimport);
			showRefractionWindow();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public Table_Abstract getHeaderTable()
		{
		return headerTable;
		}
	
	public HashMap_Integer getHeaderIdMap()
		{
		return headerIdMap;
		}
	
	protected void registerColumns(
		Ensemble ensemble,
		Table_Abstract sourceTable)
		{
		try
			{
			try
				{
				if (headerIndexes.length <= sourceTable.column_count())
					{
					headerIndexes = new int[20 +sourceTable.column_count()];
					}
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
	
			try
				{
				if (columnTypes.length <= sourceTable.column_count())
					{
					columnTypes = new DataType[20 + sourceTable.column_count()];
					}
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
			
			try
				{
				if (columnIsFloat.length <= sourceTable.column_count())
					{
					columnIsFloat = new boolean[20 + sourceTable.column_count()];
					}
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
					
			String tableName = sourceTable.name();
			for(
				int column = 0; 
				column < sourceTable.column_count(); 
				column++)
				{
				String columnName = 
					sourceTable.column_name(column);
	
				try
					{
					columnTypes[column] = 
						sourceTable.column_type(column);
					
					headerIndexes[column] =
						ensemble.dictionary().addEntry(
							tableName, 
							columnName, 
							columnTypes[column]);
					}
				catch (Exception e)
					{
					throw wrapException(e);
					}
				
				if (FileEntry.isNotSuppressed()){return;}
				
				columnIsFloat[column] =
					(columnTypes[column] == DataType.Float ||
						columnTypes[column] == DataType.Double);
				
				if (FileEntry.isNotSuppressed()){break;}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	protected void populateHeaders(
		Ensemble ensemble)
		{
		try
			{
			if (!ensemble.dictionary().containsEntry(
				stringTable[51],
				stringTable[30]))
				{
				return;
				}
	
			int originalIdIndex = 
				ensemble.dictionary().getEntryIndex(
					stringTable[51],
					stringTable[5]);
		
			int idIndex =
				ensemble.dictionary().addEntry(
					stringTable[16],
					stringTable[36],
					DataType.Int);
			
			registerColumns(ensemble,headerTable);
			
			for(int e = 0; e < ensemble.traceCount(); e++)
				{
				Column_Abstract headers = 
					ensemble.trace(e).header();
				
				int originalId = headers.getInt(originalIdIndex);
				int rowIndex = headerIdMap.get(originalId);					
				
				headers.putInt(idIndex,rowIndex);
				
				if (FileEntry.isNotSuppressed()){return;}
							
				for(
					int column = 0; 
					column < headerTable.column_count(); 
					column++)
					{
					int index = 
						headerIndexes[column];
					
					if (columnIsFloat[column])
						{
						headers.putDouble(
							index,
							headerTable.getDouble(
								rowIndex, 
								column));
						}
					else
						{
						headers.putInt(
							index,
							headerTable.getInt(
								rowIndex, 
								column));
						}
					
					if (FileEntry.isNotSuppressed()){break;}
					}
				
				if (FileEntry.isNotSuppressed()){return;}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public void resetAndPopulate(
		Ensemble ensemble, 
		boolean broadcast,
		boolean updateDisplay)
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
				catch (Exception e)
					{
					throw wrapException(e);
					}
				
				if (FileEntry.isNotSuppressed()){return;}
				}
			populateHeaders(ensemble);
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	protected void computeCoordinates(Ensemble ensemble)
		{
		try
			{
			ensemble.dictionary().getEntryIndex(
				stringTable[47],
				stringTable[10]);
		
			int gdx = 
				ensemble.dictionary().getEntryIndex(
					stringTable[51],
					stringTable[42]);
		
			int xIndex =
				ensemble.dictionary().addEntry(
					stringTable[51],
					stringTable[23],
					DataType.Double);
		
			int yIndex =
				ensemble.dictionary().addEntry(
					stringTable[51],
					stringTable[0],
					DataType.Double);
		
			int dxIndex =
				ensemble.dictionary().getEntryIndex(
					stringTable[51],
					stringTable[15]);
			
			double x = 0;
			double y = 0;
			for(int t = 0; t < ensemble.traceCount(); t++)
				{
				EnsembleTrace trace = ensemble.trace(t);
				int dx = trace.header().getInt(dxIndex);
				
				if (FileEntry.isNotSuppressed()){return;}
	
				if (dx > 0)
					{
					x =
						trace.data().getFirstSampleCoord_WithShifts() + 
						(dx * trace.data().getSampleInterval());
					y = x + 20;
					}
				else
					{
					double gridx = trace.header().getDouble(gdx);
					
					int px = (int)(gridx / stepE);
					px = Math.max(0, px);
					px = Math.min(px, valuesE.length - 1);					
					x = valuesE[px];
					
					px = (int)(gridx / stepB);
					px = Math.max(0, px);
					px = Math.min(px, valuesB.length - 1);					
					y = valuesB[px];
					}
				
				trace.header().putDouble(xIndex, x);
				trace.header().putDouble(yIndex, y);
				
				if (FileEntry.isNotSuppressed()){break;}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
  public void loadEnsemble(
  	Ensemble ensemble,
  	int ensembleNumber,
  	boolean includeFileData)
    {
  	try
  		{
  		long t1 = System.currentTimeMillis();
  		
	  	try
		  	{
		  	ensemble.clearTraces(false);
		  	String keyE = stringTable[5];
				traceTable.populateEnsemble(
					ensemble,
					keyE,
					ensembleNumber,
					ensembleNumber);
				
				resetAndPopulate(ensemble,true,true);
				
				if (includeFileData)
					{
					populateFromFiles(ensemble,false,true);
					}
		  	}
	  	catch (Exception e)
	  		{
	  		throw wrapException(e);
	  		}
	
			computeCoordinates(ensemble);
			
			long t2 = System.currentTimeMillis();
			System.out.println(
				stringTable[44] + 
				Long.toString(t2 - t1));
  		}
  	catch (Exception ex)
  		{
  		ExceptionMonitor.add(ex);
  		}
    }
    
  public void populateFromFiles(
  	Ensemble ensemble,
  	boolean reset,
  	boolean naviationOnly)
    {
  	try
  		{
  		String keyA = stringTable[51];
  		String keyB = stringTable[38];
  		String keyC = stringTable[51];
  		String keyD = stringTable[8];
  		ensemble.sortLong(0,keyA,keyB,keyC,keyD);
			
	  	for (FileEntry fe : fileEntries)
	  		{
	  		if (FileEntry.isNotSuppressed()){return;}
	  		
				try
					{
					if (fe.seismicFile != null)
						{
				  	if (fe.seismicFile instanceof Segy)
			  			{
				  		Segy segy = (Segy)fe.seismicFile;
				  		segy.loadData = true;
				  		segy.populateEnsembleWithData(ensemble,fe.index);
				  		segyBinaryHeader = segy.binaryHeader();
				  		segyFileName = segy.fileName();
				  		ebcdicHeader = segy.ebcdicBytes();
					  	}
				  	else
					  	{
				  		fe.seismicFile.populateEnsembleWithData(ensemble,fe.index);
					  	}
						}
					}
				catch (Exception e)
					{
					throw wrapException(e);
					}
				
	  		if (FileEntry.isNotSuppressed()){break;}
	  		}
  		}
  	catch (Exception ex)
  		{
  		ExceptionMonitor.add(ex);
  		}
    }
    
	public void openProject(String name) throws Exception
		{
		String openName = projectName;
		try
			{
			try
				{
				if (projectName != null)
					{
					throw new Exception(stringTable[17]);
					}			  
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
		
			projectName = name;
			String basePath = SharedApplicationData.avoProjectPath();
			
			try
				{
				projectPath = basePath + "" + projectName;
				if (!Tools_FileSystem.exists_path(projectPath))
					{
					throw new Exception(stringTable[11]);
					}
				}
			catch (Exception e)
				{
				throw wrapException(e);
				}
			
			parameterFilePath = projectPath + stringTable[41];
			parameters = new ParameterTree();
			parameters.read(parameterFilePath);
			
			exp_revision = parameters.int_get(stringTable[43],1);
			parameters.int_put(stringTable[22],exp_revision + 1);
			
			String driverPath = 
				parameters.string_get(
					stringTable[40],
					stringTable[28]);
			
			SharedApplicationData.singleton().setDatabaseDriver(driverPath);
			
			outputPath = 
				Tools_FileSystem.confirmSubDirectoryExists(
					projectPath,
					stringTable[48]);
			
			loadFileEntries(true);
			
			polygonPath = projectPath + stringTable[32];
			polygons.load(polygonPath);
			
			String databasePath = 
				projectPath +		
				stringTable[39];
			
			database =
				JdbcSupport.createDefault(
		        false,
		        databasePath);
			
			loadHeaderTable();
	
			String traceTablePath = 
				projectPath +
				stringTable[25];
			traceTable = new TraceTable_Huge_Wrapper(traceTablePath);
			
			loadCurve(stringTable[18],false);
			loadCurve(stringTable[14],true);
			computeAverageVelocity();
			
			geometryPath = projectPath + stringTable[33];
			geometry.load(geometryPath);
			}
		catch (Exception ex)
			{
			projectName = openName;
			ExceptionMonitor.add(ex);
			throw ex;
			}
		
		if (FileEntry.isNotSuppressed())
			{
			int model = RefractionModel.getCounter();
			model = model + 1;
			RefractionModel.setCounter(model);
			}
		}
	
	protected void loadCurve(String fileName, boolean maxOffset)
		{
		try
			{
	
			String path = 
				projectPath + 
				"" + fileName;
			
			BufferedReader br = 
				new BufferedReader(
					new FileReader(path));
			
			String line = br.readLine();
			
			ArrayList<String> tokens = 
				Tools_Strings.tokenizer_space(
					line, 
					false);
		
			int count = Integer.parseInt(tokens.get(0));
			double step = Double.parseDouble(tokens.get(1));
			double[] keys = new double[count];
			double[] values = new double[count];
			
			int ix = 0;
			
			// first and last index whose key exceeds 0.5
			int d0 = -9999;
			int d1 = 0;
			
			line = br.readLine();
			while (line != null)
				{
				tokens = 
					Tools_Strings.tokenizer_space(
						line, 
						false);
				values[ix] = Double.parseDouble(tokens.get(0));
				keys[ix] = Double.parseDouble(tokens.get(1));
				
				if (keys[ix] > .5)
					{
					d0 =  (d0 < 0) ? ix : d0;
					d1 = ix;
					}
				
				line = br.readLine();
				ix++;
				
				if (FileEntry.isNotSuppressed()){break;}
				}
			
			br.close();
			
			for (int i = d1; i < count; i++)
				{
				values[i] = values[d1];
				if (FileEntry.isNotSuppressed()){break;}
				}
			
			for (int i = 0; i < d0; i++)
				{
				values[i] = values[d0];
				if (FileEntry.isNotSuppressed()){break;}
				}
			
			// interpolate unkeyed values between the nearest keyed neighbours
			for (int i = d0 + 1; i < d1; i++)
				{
				if (FileEntry.isNotSuppressed()){break;}
				
				double maybePositive =  keys[i];
				
				if (maybePositive < 0.5)
					{
					int ix0 = (i + 1);
					while (keys[ix0] < 0.5)
						{
						ix0++;
						if (FileEntry.isNotSuppressed()){break;}
						}
					int ix1 = (i - 1);
					while (keys[ix1] < 0.5)
						{
						ix1--;
						if (FileEntry.isNotSuppressed()){break;}
						}
					double m = (values[ix0] - values[ix1]) / (ix0 - ix1);
					double b = values[ix0] - m * ix0;
					values[i] = m * i + b;
					}
					
				System.out.println(
					String.format(
						stringTable[35],
						i,
						(int)keys[i],
						(float)values[i]));
				}
			
			if (maxOffset)
				{
				this.stepE = step;
				this.keysE = keys;
				this.valuesE = values;
				}
			else
				{
				this.stepB = step;
				this.keysA = keys;
				this.valuesB = values;
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public void loadFileEntries(boolean edit) throws Exception 
		{
	  try
	  	{
			fileEntries.clear();
			
			String fileMode = parameters.string_get(stringTable[21]);
			
			fileMode.equalsIgnoreCase(stringTable[37]);
			fileMode.equalsIgnoreCase(stringTable[50]);
	
			fileTable = 
				Table_Memory.readTable(
					projectPath, 
					stringTable[26]);
			if (fileTable == null)
				{
				return;
				}
			
			int indexColumn = fileTable.column_indexOfColumn(stringTable[46]);
			int nameColumn = fileTable.column_indexOfColumn(stringTable[31]);
			int directoryColumn = fileTable.column_indexOfColumn(stringTable[12]);
			
			boolean missing = false;
			for(int i = 0; i < fileTable.row_count(); i++)
				{
				FileEntry node = new FileEntry();
				boolean exists;
			  try
			  	{
					node.index = fileTable.getInt(i,indexColumn);
					node.name = fileTable.getString(i,nameColumn);
					node.directory = fileTable.getString(i,directoryColumn);
				
					node.path = node.directory + "" + node.name;
					exists = Tools_FileSystem.exists_file(node.path);
			  	}
			  catch (Exception e)
			  	{
			  	throw wrapException(e);
			  	}
			  
			  if (FileEntry.isNotSuppressed()){break;}
			  
			  if (exists)
			  	{
			  	Segy segy = new Segy();
			  	try
			  		{
			  		segy.setFileName(node.path);
			  		if (segy.isFileOK())
			  			{
			  			node.seismicFile = segy;
			  			}
			  		}
			  	catch (Exception e)
			  		{
			  		throw wrapException(e);
			  		}
			  	}
				fileEntries.add(node);
				if (FileEntry.isNotSuppressed()){break;}
				}
			if (missing)
				{
				JOptionPane.showMessageDialog(
					null, 
					stringTable[3], 
					"", 
					JOptionPane.ERROR_MESSAGE);
				if (edit)
					{
					new PathEditorDialog();
					loadFileEntries(false);
					}
				}
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			throw ex;
			}
		}
	
	public void loadHeaderTable()
		{
	  try
	  	{
			headerTable = 
				database.readTable(
					stringTable[24],
					stringTable[1],
					0);
	
			headerIdMap = headerTable.createMapID();
	  	}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	public boolean isAverageValid()
		{
		return averageValid;
		}
	
	public double getAverageVelocity()
		{
		return averageVelocity;
		}
	
	public void computeAverageVelocity()
		{
		try
			{
			averageValid = false;
			if (!headerTable.column_exists(stringTable[45]))
				{
				return;
				}
			
			headerTable.column_indexOfColumn(stringTable[49]);
			headerTable.column_indexOfColumn(stringTable[13]);
			int velocityColumn = 
				headerTable.column_indexOfColumn(stringTable[34]);
			int countColumn = 
				headerTable.column_indexOfColumn(stringTable[7]);
			int areaColumn = 
				headerTable.column_indexOfColumn(stringTable[6]);
			
			double sum = 0;
			double counts = 1E-20;
	
			for (int i = 0; i < headerTable.row_count(); i++)
				{
				double count = headerTable.getDouble(i,countColumn);
				double area = headerTable.getDouble(i,areaColumn);
				double velocity = headerTable.getDouble(i,velocityColumn);
				
				if (FileEntry.isNotSuppressed()){return;}
				
				if (velocity > 0 && area > 0 && count > 0)
					{
					double weight = (area * count);
					sum += velocity * weight;
					counts += weight;
					}
				
				if (FileEntry.isNotSuppressed()){break;}
				}
			
			averageVelocity = sum / counts;
			averageValid = true;
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}


  private static Exception wrapException(Exception ex)
    {
    return ex;
    }
	
  }
