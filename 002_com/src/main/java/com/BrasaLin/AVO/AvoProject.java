package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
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
import com.BrasaLin.Action.Import.TraceTableImport;
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Windows.Action.RefractionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.DataSeries;
import com.BrasaLin.Windows.Refraction.Database.MissingFileDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject 
{
	public static class ProjectFile
	{
		public String fileName;
		public String directory;
		public String filePath;
		public int fileId;
		public ISeismicFile seismicFile;
	}
		
	protected int  openCount  = 0;
	
	protected ParameterTree parameters;
	protected String parameterFilePath;
	
	protected int counter      = 0;
	protected int[] columnIndices   = new int[50];
	protected DataType[] columnTypes = new DataType[50];
	protected boolean[]  columnIsDouble = new boolean[50];
	
	protected Table_Abstract headerTable;
	protected ArrayList<ProjectFile> files = new ArrayList<ProjectFile>();
	
	protected static AvoProject instance;
	
	protected Geometry geometry = new Geometry();
	protected String   geometryPath;
	
	protected DataSeries polygons = new DataSeries();
	protected String     polygonPath = "";
	
	protected ActionList actions = new ActionList();
	
	protected String projectName = null;
	protected String projectPath;
	protected String subDirectory;
	
	protected DatabaseAccess      database;
	protected TraceTable_Huge_Wrapper traceTable;
	protected Table_Abstract        dataTable;
	protected HashMap_Integer     idMap;
	
	public    String segyFileName;
	public    Segy_FileHeader  segyBinaryHeader;
	public    byte[] ebcdicHeader;
	
	protected double   layerStep;
	protected double[] layerY;
	protected double[] layerX;
	protected double   refractionStep;
	protected double[] refractionY;
	protected double[] refractionX;
	
	private static final String[] STRINGS;
	
	// Decodes the string table used throughout this class
	static
	{
		String[] decoded       = new String[52];
		int      decodedCount  = 0;
		String   encoded       = "";
		int      encodedLength = "".length();
		char     chunkLength   = '\u0006';
		int      position      = -1;
		
		outer:
		while(true)
		{
			int key = 60;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int segment = -1;
			
			while(true)
			{
				int    currentSegment = segment;
				char[] chars          = chunk.toCharArray();
				int    charCount      = chars.length;
				int    currentKey     = key;
				int    index          = 0;
				
				while(true)
				{
					if(charCount <= index)
					{
						String value = new String(chars).intern();
						
						switch(currentSegment)
						{
							case 0:
								decoded[decodedCount++] = value;
								if((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS  = decoded;
								instance = null;
								break outer;
							default:
								decoded[decodedCount++] = value;
								if((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded       = "";
								encodedLength = "".length();
								chunkLength   = '\n';
								position      = -1;
								break;
						}
						
						key = 48;
						position++;
						chunk   = encoded.substring(position, position + chunkLength);
						segment = 0;
						break;
					}
					
					char current = chars[index];
					int  mask;
					switch(index % 7)
					{
						case 0:  mask = 32;  break;
						case 1:  mask = 6;   break;
						case 2:  mask = 117; break;
						case 3:  mask = 127; break;
						case 4:  mask = 69;  break;
						case 5:  mask = 91;  break;
						default: mask = 46;  break;
					}
					chars[index] = (char) (current ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}
	
	public ParameterTree getParameters() 
	{
		return parameters;
	}

	public ArrayList<ProjectFile> getFiles() 
	{
		return files;
	}
	
	public String getFilePath(int fileId) throws Exception
	{
		try {
			for(ProjectFile projectFile : files)
				if(projectFile.fileId == fileId)
					return projectFile.filePath;
			
			throw new Exception(STRINGS[40] + fileId);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	public int getMaxSamplesPerTrace()
	{
		try {
			int maximum = 0;
			
			for(ProjectFile projectFile : files)
				if(projectFile.seismicFile != null)
					maximum = Math.max(maximum, projectFile.seismicFile.samplesPerTrace());
			
			return maximum;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return 0;
		}
	}
	
	// Begin Singleton interface
	protected AvoProject()
	{
	}
	
	public static AvoProject getInstance()
	{
		try {
			if(instance == null)
				instance = new AvoProject();
			
			return instance;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	// End Singleton interface
	
	public Geometry getGeometry()
	{
		return geometry;
	}
	
	public String getGeometryPath()
	{
		return geometryPath;
	}

	public DataSeries getPolygons()
	{
		return polygons;
	}
	
	public void savePolygons()
	{
		try {
			polygons.save(polygonPath);
			Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public ActionList getActions()
	{
		return actions;
	}
	
	public void showRefractionWindow()
	//-----------------------------------------------------------------------------------
	{
		try {
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			RefractionWindow window = (RefractionWindow) manager.showAndLockComponent(RefractionWindow.class.getName(), STRINGS[32], STRINGS[36]);
			window.mode = RefractionWindow.Mode.Refraction;
			window.show(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void runAction(ActionBase action)
	//-------------------------------------------------------------------------------------------------
	{
		try {
			actions.clear();
			actions.add(action);
			showRefractionWindow();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public String getProjectPath()
	//-----------------------------------------------------------------------------------------------
	{
		return projectPath;
	}
	
	public String getSubDirectory()
	//-----------------------------------------------------------------------------------------------
	{
		return subDirectory;
	}
	
	public DatabaseAccess getDatabase()
	//------------------------------------------------------------------------------------------------
	{
		return database;
	}
	
	public TraceTable_Huge_Wrapper getTraceTable()
	//------------------------------------------------------------------------------------------
	{
		return traceTable;
	}
	
	public void closeTraceTable()
	//-------------------------------------------------------------------------------
	{
		traceTable = null;
	}
	
	public void openTraceTable()
	//-----------------------------------------------------------------------------
	{
		try {
			String traceTablePath = projectPath + "" + STRINGS[37];
			traceTable            = new TraceTable_Huge_Wrapper(traceTablePath);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void addDefaultActions()
	//-----------------------------------------------------------------------------
	{
		try {
			TraceTableTextExport export       = new TraceTableTextExport();
			export.parameters.string_put(STRINGS[43], STRINGS[31]);

			TraceTableImport     importAction = new TraceTableImport();
			importAction.parameters.string_put(STRINGS[30], STRINGS[22]);
			                     
			actions.clear();
			actions.add(export);
			actions.add(importAction);
			
			showRefractionWindow();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public Table_Abstract getDataTable()
	//-----------------------------------------------------------------------------
	{
		return dataTable;
	}
	
	public HashMap_Integer getIdMap()
	//-----------------------------------------------------------------------------
	{
		return idMap;
	}
	
	protected void addColumnsToDictionary(Ensemble ensemble, Table_Abstract table)
	//-----------------------------------------------------------------------------------------------
	{
		try {
			if(columnIndices.length <= table.column_count())
				columnIndices = new int[20 + table.column_count()];
			
			if(columnTypes.length <= table.column_count())
				columnTypes   = new DataType[20 + table.column_count()];
			
			if(columnIsDouble.length <= table.column_count())
				columnIsDouble   = new boolean[20 + table.column_count()];
			
			String tableName = table.name();
			
			for(int i=0; i<table.column_count(); i++)
			{
				String columnName = table.column_name(i);
				
				columnTypes[i]   = table.column_type(i);
				columnIndices[i] = ensemble.dictionary().addEntry(tableName, columnName, columnTypes[i]);
				columnIsDouble[i] = (columnTypes[i] == DataType.Double  ||
						             columnTypes[i] == DataType.Float);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void mapTraceHeaders(Ensemble ensemble)
	//-------------------------------------------------------------------------
	{
		try {
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			
			if(!dictionary.containsEntry(STRINGS[23], STRINGS[24]))
				return;
			
			int offsetIndex = ensemble.dictionary().getEntryIndex(STRINGS[23], STRINGS[24]);
			int idIndex     = ensemble.dictionary().addEntry(STRINGS[18], STRINGS[0], DataType.Int);
			
			addColumnsToDictionary(ensemble, dataTable);
			
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				Column_Abstract header = ensemble.trace(i).header();

				int offset = header.getInt(offsetIndex);
				int row    = idMap.get(offset);

				header.putInt(idIndex, row);

				// Copy columns from data table to trace headers
				for(int j=0; j<dataTable.column_count(); j++)
				{
					int index = columnIndices[j];

					if(columnIsDouble[j])
						header.putDouble(index, dataTable.getDouble(row, j));
					else
						header.putInt(index, dataTable.getInt(row, j));
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void resetTraceFlags(Ensemble ensemble, boolean resetSelected, boolean resetOther)
	//------------------------------------------------------------------------------
	{
		try {
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				ensemble.trace(i).selected = false; 
				ensemble.trace(i).flagged  = false;
			}
			
			mapTraceHeaders(ensemble);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void addOffsetHeaders(Ensemble ensemble)
	//-----------------------------------------------------------------------------
	{
		try {
			ensemble.dictionary().getEntryIndex(STRINGS[45],  STRINGS[35]);
			int refIndex = ensemble.dictionary().getEntryIndex(STRINGS[23],  STRINGS[8]);
			int xIndex   = ensemble.dictionary().addEntry(STRINGS[23], STRINGS[39], DataType.Double);
			int yIndex   = ensemble.dictionary().addEntry(STRINGS[23], STRINGS[15], DataType.Double);
			int sourceId = ensemble.dictionary().getEntryIndex(STRINGS[23], STRINGS[4]);
			
			double x, y;
			x = y = 0.0;
			
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace trace    = ensemble.trace(i);
				int           sourceID = trace.header().getInt(sourceId);
				
				if(sourceID > 0)
				{
					x = trace.data().getFirstSampleCoord_WithShifts() + sourceID * trace.data().getSampleInterval();
					y = x + 20.0;
				}
				else
				{
					double refractionOffset = trace.header().getDouble(refIndex);
					
					int index = (int) (refractionOffset / refractionStep);
					index = Math.max(0,                 index);
					index = Math.min(index, refractionX.length - 1);
					x     = refractionX[index];
					
					index = (int) (refractionOffset / layerStep);
					index = Math.max(0,          index);
					index = Math.min(index, layerX.length - 1);
					y     = layerX[index];
				}
				
				trace.header().putDouble(xIndex, x);
				trace.header().putDouble(yIndex, y);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void loadEnsemble(Ensemble ensemble, int sourceId, boolean copyHeadersFromDataTable)
	//------------------------------------------------------------------------------------------
	{
		try {
			long start = System.currentTimeMillis();
			ensemble.clearTraces(false);
			traceTable.populateEnsemble(ensemble, STRINGS[27], sourceId, sourceId);
			
			resetTraceFlags(ensemble, true, true);
			
			if(copyHeadersFromDataTable)
				populateEnsemble(ensemble, false, true);
			
			addOffsetHeaders(ensemble);
			
			long stop = System.currentTimeMillis();
			System.out.println(STRINGS[51] + Long.toString(stop - start));
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void populateEnsemble(Ensemble ensemble, boolean resetSelected, boolean resetOther)
	//------------------------------------------------------------------------------------------
	{
		try {
			ensemble.sortLong(0, STRINGS[23], STRINGS[16], STRINGS[23], STRINGS[44]);
			
			for(ProjectFile projectFile : files)
			{
				if(projectFile.seismicFile != null)
					if(projectFile.seismicFile instanceof Segy)
					{
						Segy segy = (Segy) projectFile.seismicFile;
						segy.selected = true;
						
						segy.populateEnsembleWithData(ensemble, projectFile.fileId);
						segyBinaryHeader = segy.binaryHeader();
						segyFileName     = segy.fileName();
						ebcdicHeader     = segy.ebcdicBytes();
					}
					else
						projectFile.seismicFile.populateEnsembleWithData(ensemble, projectFile.fileId);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void openProject(String projectName) throws Exception
	//-----------------------------------------------------------------------------
	{
		String openName = this.projectName;
		try {
			if(this.projectName != null)
				throw new Exception(STRINGS[41]);
			
			this.projectName = projectName;
			
			String avoPath   = SharedApplicationData.avoProjectPath();
			projectPath      = avoPath + "" + this.projectName;
			
			if(!Tools_FileSystem.exists_path(projectPath))
				throw new Exception(STRINGS[5]);
			
			parameterFilePath = projectPath + "" + STRINGS[25];
			parameters        = new ParameterTree();
			
			parameters.read(parameterFilePath);
			openCount = parameters.int_get(STRINGS[29], 1);
			parameters.int_put(STRINGS[28], openCount+1);
			
			String databaseDriver = parameters.string_get(STRINGS[47], STRINGS[17]);
			SharedApplicationData.singleton().setDatabaseDriver(databaseDriver);
			
			subDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, STRINGS[7]);
			
			loadFileList(true);
			
			polygonPath = projectPath + "" + STRINGS[50];
			polygons.load(polygonPath);
			
			String databasePath = projectPath + "" + STRINGS[13];
			database = TableCopier.createDefaultAccessor(false, databasePath);
			loadDataTable();
			
			String traceTablePath = projectPath + "" + STRINGS[26];
			traceTable            = new TraceTable_Huge_Wrapper(traceTablePath);
		
			
			// Load layer and refraction files
			loadRefractionFile(STRINGS[20], false);
			loadRefractionFile(STRINGS[21], true);
			
			// Compute velocity average
			computeWeightedAverage();
			
			geometryPath = projectPath + "" + STRINGS[14];
			geometry.load(geometryPath);
		}
		catch(Exception ex)
		{
			this.projectName = openName;
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	protected void loadRefractionFile(String filePath, boolean isRefractionFile) 
	//------------------------------------------------------------------------------------------
	{
		try {
			String path   = projectPath + "" + filePath;
			BufferedReader reader = new BufferedReader(new FileReader(path)); 
		
			// First line should be N C where
			//   N = number of coordinates
			//   C = step in coordinate
			String line = reader.readLine();
			ArrayList<String>   split = Tools_Strings.tokenizer_space(line, false); 
			int    count     = Integer.parseInt   (split.get(0));
			double step      = Double .parseDouble(split.get(1));
			
			double[] x       = new double [count];
			double[] y       = new double [count];
			
			int lineIndex           =  0;
			int indexStart          = -9999;
			int indexEnd            =  0;
			for(line  = reader.readLine();
				line != null;
				line  = reader.readLine(), lineIndex++)
			{
				split = Tools_Strings.tokenizer_space(line, false); 
				x[lineIndex] = Double.parseDouble(split.get(0));
				y[lineIndex] = Double.parseDouble(split.get(1));
				
				// Save the begining and end of the refraction solutions
				if(y[lineIndex] > 0.5 && 
				   indexStart < 0)
					indexStart = lineIndex;
				
				if(y[lineIndex] > 0.5)
					indexEnd = lineIndex;
			}
		
			reader.close();
			
			// Assign unused coordinates to the first and last known solutions
			for(int i=indexEnd;    i<count;      i++)
				x[i] = x[indexEnd];
			
			for(int i=0;             i<indexStart; i++)
				x[i] = x[indexStart];
			
			for(int i=1+indexStart; i<indexEnd;   i++)
			{
				if(y[i] < 0.5)
				{
					// nearest known point after the gap
					int iLeft = i + 1;
					while(y[iLeft] < 0.5)
						iLeft++;
					
					// nearest known point before the gap
					int iRight = i - 1;
					while(y[iRight] < 0.5)
						iRight--;
					
					// interpolate to fill gap
					double slope     = (x[iLeft] - x[iRight]) / (double) (iLeft - iRight);
					double yIntercept = x[iLeft] - slope * (double) iLeft;
					x[i] = yIntercept + slope * (double) i;
				}
				
				System.out.println(
						String.format(STRINGS[11], i, (int) y[i], (float) x[i]));
			}
			
			if(isRefractionFile)
			{
				refractionStep = step;
				refractionY    = y;
				refractionX    = x;
			}
			else
			{ 
				layerStep      = step;
				layerY         = y;
				layerX         = x;	
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void loadFileList(boolean retry) throws Exception
	//----------------------------------------------------------------------------------------------
	{
		try {
			files.clear();
			
			String pathType = parameters.string_get(STRINGS[33]);
			
			pathType.equalsIgnoreCase(STRINGS[48]);
			pathType.equalsIgnoreCase(STRINGS[19]);
			
			headerTable =	Table_Memory.readTable(projectPath, STRINGS[2]);
			if(headerTable == null) return;
			
			int fileIdColumn    = headerTable.column_indexOfColumn(STRINGS[9]);
			int fileNameColumn  = headerTable.column_indexOfColumn(STRINGS[30]);
			int directoryColumn = headerTable.column_indexOfColumn(STRINGS[10]);
			
			boolean missingFile = false;
			for(int i=0; i<headerTable.row_count(); i++)
			{
				ProjectFile projectFile = new ProjectFile();
				
				projectFile.fileId    = headerTable.getInt(i, fileIdColumn);
				projectFile.fileName  = headerTable.getString(i, fileNameColumn);
				projectFile.directory = headerTable.getString(i, directoryColumn);
				projectFile.filePath  = projectFile.directory + "" + projectFile.fileName;
				
				// Check if file exists
				if(Tools_FileSystem.exists_file(projectFile.filePath))
				{
					Segy segy = new Segy();
					segy.setFileName(projectFile.filePath);
					
					if(segy.isFileOK())
						projectFile.seismicFile = segy;
				}
				else
					missingFile = true;
				
				files.add(projectFile);
			}
			
			if(!missingFile)
				return;
			
			JOptionPane.showMessageDialog(null, STRINGS[1], "", JOptionPane.ERROR_MESSAGE);
			
			if(!retry)
				return;
			
			new MissingFileDialog();
			loadFileList(false);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}	
	}

	public void loadDataTable()
	//-----------------------------------------------------------------------------------------
	{
		try {
			dataTable   = database.openTable(STRINGS[46], STRINGS[3], 0);
			idMap       = dataTable.createMapID();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public boolean isAverageValid()
	//-----------------------------------------------------------------------------------------
	{
		return averageValid;
	}
	
	public double getWeightedAverage()
	//-----------------------------------------------------------------------------------------
	{
		return weightedAverage;
	}
	
	protected boolean averageValid = false;
	protected double  weightedAverage = 1.0;
	
	public void computeWeightedAverage()
	//--------------------------------------------------------------------------
	{
		try {
			averageValid = false;
			
			if(!dataTable.column_exists(STRINGS[49]))
				return;
			
			dataTable.column_indexOfColumn(STRINGS[34]); 
			dataTable.column_indexOfColumn(STRINGS[12]); 
			int indexV0      = dataTable.column_indexOfColumn(STRINGS[42]); 
			int indexArea    = dataTable.column_indexOfColumn(STRINGS[6]); 
			int indexBft     = dataTable.column_indexOfColumn(STRINGS[38]); 
			
			double numerator   = 0.0;
			double denominator = 1.e-20;
			
			for(int i=0; i<dataTable.row_count(); i++)
			{
				double v0    = dataTable.getDouble(i, indexV0);
				double area  = dataTable.getDouble(i, indexArea);
				double bft   = dataTable.getDouble(i, indexBft);
				
				if(!(v0 > 0.0 && area > 0.0 && bft > 0.0))
					continue;
				
				double weight = area * bft;
				
				numerator   += weight * v0;
				denominator += weight;
			}
			
			weightedAverage = numerator / denominator;
			averageValid    = true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
