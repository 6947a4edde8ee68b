package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.LinearModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.SelectionDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/*********************************** SEGY IMPORT ACTION ************************************
	This action takes one or more SEG-Y files and appends their traces to the project's
 trace table, updating the shot and receiver tables along the way.
 ********************************************************************************************/

public class SegyImportAction extends BaseAction
{
	/***   T A B L E S   ***/
	public boolean  appendMode = false;                                    // If appending to an existing survey
	protected Table_Abstract  shotTable;                                   // The shot table
	protected Table_Abstract  receiverTable;                               // The receiver table
	protected TableParser  shotParser;                                     // The shot point parser
	protected TableParser  receiverParser;                                 // The receiver point parser
	protected TraceTable_Huge_Wrapper  traceTableWrapper;                  // Wrapper for the trace table
	protected TraceTable_Huge  traceTable;                                 // The new file based trace table
	protected String  dataPath;                                            // The data folder
	/***   F I L E   L I S T S   ***/
	protected ArrayList<String>  segyFileNames;                            // File names supplied by user
	protected ArrayList<Segy>  segyFiles = new ArrayList<Segy>();          // List of open segy files
	protected Table_Abstract  traceLogTable;                               // The trace log table
	protected Table_Abstract  fileLogTable;                                // The file log table
	protected int  traceNumberColumn = -1;                                 // The trace number column in the trace log table
	protected int  fileNameColumn = -1;                                    // The file name   column in the trace log table
	protected int  fileDirColumn = -1;                                     // The file dir    column in the trace log table
	protected int  logNameColumn = -1;                                     // The file name   column in the file log table
	protected int  logDirColumn = -1;                                      // The file dir    column in the file log table
	protected int  fileCounter;                                            // Counter used to number the imported files
	protected Segy_Dictionary  segyDictionary = new Segy_Dictionary();     // The segy dictionary
	/***   C O N V E R S I O N   ***/
	protected Grid3D_Conversion  gridConversion;                           // The coordinate to [il,xl] conversion structure
	/***   T O T A L S   ***/
	protected long  totalTraceCount = 0;                                   // Total number traces in the loaded segy files
	protected long  tracesDone = 0;                                        // Number of traces imported so far
	protected long  tracesAppended = 0;                                    // Number of traces appended to the master table
	protected int  maxHeaderValue = Integer.MIN_VALUE;                     // Maximum header value so far
	protected int  minHeaderValue = Integer.MAX_VALUE;                     // Minimum header value so far
	/***   C O M P R E S S I O N   ***/
	protected float[]  sampleBuffer;                                       // Trace buffer with input samples (dynamic length)
	protected float[]  interpolatedBuffer;                                 // Trace buffer with output samples
	protected int  sampleCount;                                            // The number of input samples
	protected float  sampleInterval;                                       // The sampling interval of the input samples
	protected int  samplesPerTrace;                                        // The max number of samples for this survey (from the CompressedSeismicFile instance)
	protected float  outputInterval;                                       // The output sample interval    (from the CompressedSeismicFile instance)
	protected float  traceLength;                                          // The recording time (from the CompressedSeismicFile instance)
	protected int  inputBufferSize;                                        // Initial length of the sampleBuffer array
	protected int  outputSamples;                                          // The number of interpolated samples to output
	protected int  samplesPerBlock = 10;                                   // Number of samples per scaler block
	protected int  blockCount;                                             // The number of scaling blocks per trace
	protected int  blockSize;                                              // The size of an output block in bytes
	protected int  blockBytes;                                             // The number of bytes required for a compressed trace ( = 4 + blockSize * blockCount)
	protected long  rowOffset;                                             // The offset from the last import (only used during appending)
	/***   W O R K E R S   ***/
	protected RmsWorker  amplitudeProcessor = new RmsWorker();             // Amplitude worker applied to each block of traces
	protected CubicTraceInterpolator  interpolator = new CubicTraceInterpolator();     // Resamples a trace
	/***   S T R I N G   L I T E R A L S   ***/
	private static final String[]  literals;

	static
	{
		String[] decoded = new String[91];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 17;
		int position = -1;
		int key = 92;
		boolean lastBlock = false;
		// Each chunk is preceded by its length; the second block uses another key
		while (true)
		{
			position++;
			decoded[count++] = decode(data.substring(position, position+chunkLength), key);
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) break;
			data = "";
			dataLength = "".length();
			chunkLength = 4;
			position = -1;
			key = 43;
			lastBlock = true;
		}
		literals = decoded;
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 7)
			{
				case 0:  mask = 121; break;
				case 1:  mask = 47;  break;
				case 2:  mask = 46;  break;
				case 3:  mask = 15;  break;
				case 4:  mask = 5;   break;
				case 5:  mask = 114; break;
				default: mask = 91;  break;
			}
			chars[i] = (char)(chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	public SegyImportAction()
	{
		runInBackground = true;
		actionName = literals[8];
		needsSelection = false;
		preferredWidth = 512;
		showProgress = true;
		canUndo = false;
	}

	/***   M A I N   P R O C E S S   ***/

	@Override
	public boolean execute(IProgressMonitor progressMonitor)
	{
		try
		{
			RefractionProject project;
			Iterator<Segy>  it;
			Segy          segyFile;
      
			// Validate the segy dictionary
			if (! validateInput()) return false;
			// Collect the segy files to import, make sure the number of files is not zero.
			if (!readSegyFiles()) return false;

			// Make sure we are in proper mode: Appending or normal creation new data
			appendMode = RefractionProject.instance().parameters().bool_get(literals[24],false);   // If importing more traces
			if (appendMode) rowOffset = RefractionProject.instance().traceTableWrapper().traceTable().rowCount();

			// Get a reference to the loaded project
			project = RefractionProject.instance();
			dataPath = project.dataPath;

			// Load the tables required for the import
			if (! loadTables()) return false;

			// For each file ...
			it = segyFiles.iterator(); 
      
			while (it.hasNext())
			{
				segyFile = it.next();

				// Skip the remaining files if we have been cancelled
				if  (! cancelled) importFile(segyFile,progressMonitor); 
			}

			// Finish appending to the trace table
			traceTable.finishedAppending(null);
			RefractionProject.instance().refreshTraceReaders();
			// Recreate the indexers of the project trace table
			RefractionProject.instance().traceTableWrapper().recreateIndexers();
      
			if (cancelled)
			{
				errorMessage = literals[45];
				hasError = true;
				return false;
			}

			// Save the trace and file log tables back to the project path
			traceLogTable.saveToPath(RefractionProject.instance().projectPath());
			fileLogTable.saveToPath(RefractionProject.instance().projectPath());
			// Correct the null value entries in the shot and receiver tables
			fixNullValues(shotTable);
			fixNullValues(receiverTable);

			// Store the tables in the project database
			saveTablesToDatabase();     				

			// Save the finished import time and the import totals
			saveParameters();
			RefractionProject.instance().setDirty(false);
			project.reinitialize();
			// If we have an elevation grid ...
			if (project.hasElevationGrid())
			{
				project.prepareElevationGrid();
				LinearModel model = new LinearModel();
				model.setScale(project.gridScale);
				model.setOffset(project.gridOffset); 
				model.setOrigin(project.gridOriginX,project.gridOriginY);
				project.setGridModel(model);
			}
			// Update the main window
			new SelectionDialog(false,true); 
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	/***   L O A D   T A B L E S   ***/

	protected boolean loadTables()
	{
		try
		{
			String path;
			String filePath;

			// Get the log table path
			path = RefractionProject.instance().projectPath()+"";

			// Read in the trace log table from disk
			traceLogTable = Table_Memory.readTable(path,literals[29]);
			if (traceLogTable == null) throw new Exception(literals[72]);

			// Assign the file counter
			fileCounter = 999+traceLogTable.row_count();
			// Assign the trace table columns
			traceNumberColumn = traceLogTable.column_indexOfColumn(literals[44]);
			fileNameColumn    = traceLogTable.column_indexOfColumn(literals[55]);
			fileDirColumn     = traceLogTable.column_indexOfColumn(literals[15]);
			if ( (traceNumberColumn < 0) || (fileNameColumn < 0) || (fileDirColumn < 0) ) throw new Exception(literals[9]);

			// Make sure the file log table exists on disk
			filePath = RefractionProject.instance().projectPath()+""+literals[50];
			if (! Tools_FileSystem.exists_file(filePath)) throw new Exception(literals[30]);
			// Read it 
			fileLogTable   = Table_Memory.readTable(path,literals[20]);
			// Find the file log table columns required to make entries
			logNameColumn  = fileLogTable.column_indexOfColumn(literals[55]);             // Name of file without Dir
			logDirColumn   = fileLogTable.column_indexOfColumn(literals[38]);             // Directory of file without Name

			// Set up the shot and receiver tables
			shotTable     = RefractionProject.instance().shotTable();
			receiverTable = RefractionProject.instance().receiverTable();
			// Create the shot and receiver parsers 
			shotParser = new TableParser(shotTable,false);
			receiverParser = new TableParser(receiverTable,false);

			// Get the maximum and minimum header variables from the project file
			filePath = RefractionProject.instance().projectPath()+""+literals[14];
			ParameterTree tree = new ParameterTree();
			tree.read(filePath); 
			maxHeaderValue = tree.int_get(literals[17],maxHeaderValue); 
			minHeaderValue = tree.int_get(literals[41],minHeaderValue);

			// Get the conversion instance
			gridConversion = RefractionProject.instance().gridConversion();

			// Get the path to the TraceTable_Huge header
			filePath = RefractionProject.instance().projectPath()+""+literals[27];
			// Open the trace table
			traceTable = new TraceTable_Huge(filePath,literals[18]);
			// Create the appender and seek to end of file
			traceTable.createAppender();
			traceTable.seekToEnd();

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
		}
	}

	/***   F I L E   I N P U T   ***/

	protected boolean readSegyFiles()
	{
		try
		{
			ParameterTree     tree = parameters;
			String            nextName;
			Segy              segyFile;
			String            fileName;
			int               column;
			String 		  testName;

			// Make sure there is a dictionary entry for importing files
			if (! tree.stringList_exists(literals[16])) 
			{
				errorMessage = literals[75];
				hasError = true;
				return false;
			}

			// Get the list of file names
			segyFileNames = tree.stringList_get(literals[29]);
			segyFiles.clear();

			// Make sure a list of file names is available
			if (segyFileNames.size() < 1)
			{
				errorMessage = literals[69];
				hasError = true;
				return false;
			}    

			// For each file ...
			for (Iterator<String> it = segyFileNames.iterator(); it.hasNext(); )
			{
				// Get the next segyFile name
				nextName = it.next();
				// Strip the path from the file name
				fileName = nextName.substring(nextName.lastIndexOf("")+1,nextName.length());
				// If there is no file name, drop the trailing character and try again
				if (fileName.length() < 1) 
				{ 
					String trimmedName = nextName.substring(0,nextName.length()-1);
					fileName  = trimmedName.substring(nextName.lastIndexOf(""),trimmedName.length());
				}
				// Read the table in which we will look up the file
				String name = RefractionProject.instance().projectPath()+"";
				Table_Abstract importLog = Table_Memory.readTable(name,literals[54]);
				// Get the column for the file lookup
				column = importLog.column_indexOfColumn(literals[86]);

				// Look up the file name in the table.  If it's already there, the file has already been imported
				boolean loadFile = false;
				for (int i = 0; i < importLog.row_count(); i++)
				{
					testName = importLog.getString(i,column);
					if (testName.equalsIgnoreCase(fileName)) loadFile = true;
				}

				// Open the file and add it if it is valid and has not been imported yet
				segyFile = new Segy();
				segyFile.setFileName(nextName);
				if (segyFile.isFileOK() && ! loadFile)
				{
					segyFile.setSegyDictionary(segyDictionary);
					segyFiles.add(segyFile);
					totalTraceCount += segyFile.traceCount();
				}
			}

			// If there are no available files, then add an error message
			if (segyFiles.size() < 1)
			{
				errorMessage = literals[71]; 
				hasError = true;
				return false;
			}

			// If there are no traces then set an error message and return false
			if (totalTraceCount < 1)
			{
				errorMessage = literals[83];
				hasError = true;
				return false;
			}

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
		}
	}

	protected boolean validateInput()
	{
		try
		{
			String newFile;
			ParameterTree tree = parameters;

			// If there is no entry for the dictionary file name, then return false
			if (! tree.string_exists(literals[26]))
			{
				errorMessage = literals[25];
				hasError = true;
				return false;
			}
			// Otherwise, open the file and find out if it is valid pre stack
			newFile = tree.string_get(literals[37]);
			segyDictionary.setOpenFileName(newFile);
			if (!segyDictionary.isFileNameValid())
			{
				errorMessage = literals[78];
				hasError = true;
				return false;
			}
			if ( ! segyDictionary.isValidPreStack() )
			{
				errorMessage = literals[60]; 
				hasError = true;
				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
		}
	}

	/***   F I L E   I M P O R T   ***/

	protected void importFile(Segy segyFile, IProgressMonitor pm)
	{
		try
		{
			int traceBlock = 2000;
			long[] traceNumbers;
			Ensemble traceBuffer;
			String path;
			File file;
			String message;
			long tracesFromFile = 0;

			if (cancelled) return;

			// Convert the path to unix format
			path = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
			file = new File(path);

			// Keep track of the number of files loaded 
			fileCounter++;

			// Create the trace log entries if not appending
			if (! appendMode)
			{
				// Increment the trace log table row
				int row = traceLogTable.row_increment();
				// Append entries into the trace table
				traceLogTable.putInt(row,traceNumberColumn,fileCounter);
				traceLogTable.putString(row,fileNameColumn,file.getName());
				traceLogTable.putString(row,fileDirColumn,file.getParent());
			}

			// Increment the file log table row and assign the file entries
			int row = fileLogTable.row_increment();
			fileLogTable.putString(row,logNameColumn,file.getName());
			fileLogTable.putString(row,logDirColumn,file.getParent());

			segyFile.setSegyDictionary(segyDictionary);

			traceBuffer = new Ensemble();
			int start = 0;
			traceNumbers = new long[traceBlock];

			// While we're still reading traces ...
			while (start < segyFile.traceCount())
			{
				// If we've been cancelled then stop reading
				if (cancelled) break;

				// Store the trace numbers ...
				int validCount = 0;
				for (int i = 0; i < traceNumbers.length; i++) { traceNumbers[i] = i+start; if (traceNumbers[i] < segyFile.traceCount()) validCount++; }

				// Read a block of traces
				traceBuffer.clearTraces(false);
				segyFile.populateEnsemble(traceBuffer,traceNumbers,traceNumbers.length,true,appendMode);

				// Apply the amplitude worker to the block
				amplitudeProcessor.performWork(traceBuffer);
				traceBuffer = amplitudeProcessor.output(0);
				if (traceBuffer.traceCount() > 1)
				{ 
					// Set the header values and append the ensemble to the trace table
					appendEnsemble(start,traceBuffer); 
				}

				// Update the progress message and percent done
				tracesDone     += traceBuffer.traceCount();
				tracesFromFile += traceBuffer.traceCount();
				message         = String.format(literals[34],tracesDone,shotTable.row_count(),receiverTable.row_count());
				pm.setMessage_Level1(message);
				message         = String.format(literals[58],shotParser.totalConflicts(),receiverParser.totalConflicts());
				pm.setMessage_Level2(message);
				pm.setPercentDone(100.0*tracesDone/totalTraceCount);

				// Move to the next block
				start += traceBlock;
			}
			// If appending, increment the trace offset by the traces read from this file
			if (appendMode) rowOffset += tracesFromFile;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void appendEnsemble(long startingTrace, Ensemble ensemble)
	{
		try
		{
			long traceAddress;

			// Update the header value range
			updateHeaderRange(ensemble); 
			// Set the default header values
			Tools_Ensemble.setHeaderValue(ensemble,literals[1],literals[79],0,0,0); 
			if (appendMode) { Tools_Ensemble.setHeaderValue(ensemble,literals[1],literals[57],0,1000,0); }
			else            { Tools_Ensemble.setHeaderValue(ensemble,literals[1],literals[57],0,fileCounter,0); } 

			// Set contiguous trace values starting at the block's first trace
			if (appendMode)
			{
				traceAddress = rowOffset + startingTrace;
				Tools_Ensemble.setHeaderLong(ensemble, literals[1], literals[51], 0, traceAddress, 1L);
			}
			else Tools_Ensemble.setHeaderLong(ensemble,literals[1],literals[80],0,startingTrace,1L);
			Tools_Ensemble.setHeaderValue(ensemble, literals[1], literals[5], 0, 0, 0);   
			// Handle shot and receiver points
			shotParser.handleEnsemble(ensemble);
			receiverParser.handleEnsemble(ensemble);

			// Flag a missing entry with -9999
			if (!segyDictionary.hasEntry(literals[1],literals[2]) )   Tools_Ensemble.setHeaderFloat(ensemble, literals[1],literals[48], -9999.0f);
			if (!ensemble.dictionary().containsEntry(literals[1],literals[48]) ) Tools_Ensemble.setHeaderFloat(ensemble, literals[1], literals[48], -9999.0f);

			// Initialize the remaining header values to -9999
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[19],-9999.0f);
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[84],-9999.0f);
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[74],-9999.0f);
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[59],-9999.0f);
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[23],-9999.0f);
			Tools_Ensemble.setHeaderFloat(ensemble,literals[1],literals[28],-9999.0f);        

			// Compute the inline and crossline values
			Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

			// Append the traces to the trace table
			int appended = traceTable.appendEnsemble(ensemble);

			// If appending, write out the compressed traces
			if (appendMode) 
			{
				// Initialize the compression parameters
				initCompression(ensemble);
				// Build an output trace buffer encoded into bytes and write it to disk
				writeCompressedBlocks(ensemble);
			}
      
			// Update row totals
			tracesAppended += appended;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void updateHeaderRange(Ensemble block)
	{
		try
		{
			int index;

			// Get the ensemble dictionary and make sure the header entry is present
			EnsembleHeaderDictionary dictionary = block.dictionary();
			if ( ! dictionary.containsEntry(literals[1],literals[49])) return;
			index = block.dictionary().getEntryIndex(literals[1],literals[39]);

			// Update the minimum and maximum header values
			for (int n = 0; n < block.traceCount(); n++)
			{
				int value = block.trace(n).header().getInt(index);
				maxHeaderValue = Math.max(maxHeaderValue,value);
				minHeaderValue = Math.min(minHeaderValue,value);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void saveParameters()
	{
		try
		{
			ParameterTree tree = RefractionProject.instance().parameters();
			Date finishedTime = new Date();
			String time = finishedTime.toString();
			long totalTracesUsed = tree.long_get(literals[85]);
			totalTracesUsed += tracesAppended;

			// Enter the log information
			tree.string_put(literals[56],time);
			tree.int_put(literals[36],shotTable.row_count());
			tree.int_put(literals[12],receiverTable.row_count());
			tree.long_put(literals[7],totalTracesUsed); 
			tree.int_put(literals[13],maxHeaderValue); 
			tree.int_put(literals[63],minHeaderValue); 

			// Save the tree
			String path = RefractionProject.instance().projectPath()+""+literals[3];  
			tree.save(path);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/***   D A T A B A S E   H A N D L I N G   ***/

	protected void saveTablesToDatabase()
	{
		try
		{
			DatabaseConnection  db = RefractionProject.instance().database(); 
			long start,stop;

			// Save the tables to the database
			start = System.currentTimeMillis();
			db.selectTable(literals[90]);
			db.createTable(shotTable);
			db.insertRows(shotTable,0);
			db.selectTable(literals[67]);
			db.createTable(receiverTable);
			db.insertRows(receiverTable,0);
			db.selectTable(literals[29]);
			db.createTable(traceLogTable);
			db.insertRows(traceLogTable,0);
			db.selectTable(literals[20]);
			db.createTable(fileLogTable);
			db.insertRows(fileLogTable,0);

			stop = System.currentTimeMillis();
			System.out.println(literals[65]+Long.toString(stop-start));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void fixNullValues(Table_Abstract table)
	{
		try
		{
			// Find the columns we need to evaluate
			int column_sou_x  = table.column_indexOfColumn(literals[6]);
			int column_rec_x  = table.column_indexOfColumn(literals[4]);
			int column_x_sou  = table.column_indexOfColumn(literals[32]);
			int column_x_rec  = table.column_indexOfColumn(literals[52]);
			table.column_indexOfColumn(literals[87]);

			int column_flat_one  = -1;
			int column_flat_zero = -1;
			int column_shot_num  = -1;
			int column_rcv_num   = -1; 
			int column_uph_sou   = -1;
			int column_uph_rec   = -1;
			int column_dpth_sou  = -1;
			int column_dpth_rcv  = -1;
			int column_slope_x   = -1; 
			int column_slope_y   = -1;

			if (table.column_exists(literals[62])) column_flat_one  = table.column_indexOfColumn(literals[76]);
			if (table.column_exists(literals[10])) column_flat_zero = table.column_indexOfColumn(literals[73]);
			if (table.column_exists(literals[81])) column_shot_num  = table.column_indexOfColumn(literals[40]);
			if (table.column_exists(literals[42])) column_rcv_num   = table.column_indexOfColumn(literals[89]);
			if (table.column_exists(literals[35])) column_uph_sou   = table.column_indexOfColumn(literals[33]);
			if (table.column_exists(literals[47])) column_uph_rec   = table.column_indexOfColumn(literals[21]);
			if (table.column_exists(literals[22])) column_dpth_sou  = table.column_indexOfColumn(literals[66]);
			if (table.column_exists(literals[88])) column_dpth_rcv  = table.column_indexOfColumn(literals[43]);
			if (table.column_exists(literals[64])) column_slope_x   = table.column_indexOfColumn(literals[53]);
			if (table.column_exists(literals[0]))  column_slope_y   = table.column_indexOfColumn(literals[82]);

			// For each row in succession of the table ...
			for (int i = 0; i < table.row_count(); i++)
			{
				// Handle x values first
				double xShot       = table.getDouble(i,column_sou_x);
				double xReceiver   = table.getDouble(i,column_rec_x);

				if (xShot < -900000.0)  
				{
					xShot = table.getDouble(i,column_x_sou);
					table.putDouble(i,column_sou_x,xShot);
				}
				if (xReceiver < -900000.0) 
				{
					xReceiver = table.getDouble(i,column_x_rec); 
					table.putDouble(i,column_rec_x,xReceiver);
				}

				// Replace null values in the optional columns
				if (table.column_exists(literals[76]))
				{
					double flatOne = table.getDouble(i,column_flat_one);
					if (flatOne < -900000.0) { table.putDouble(i,column_flat_one,1.0); }
				}

				if (table.column_exists(literals[73])) 
				{
					double flatZero = table.getDouble(i,column_flat_zero);
					if (flatZero < -900000.0) { table.putDouble(i,column_flat_zero,0.0); }
				}

				if (table.column_exists(literals[40]))  
				{
					int shotNumber = table.getInt(i,column_shot_num);
					if (shotNumber < -900000)  { table.putInt(i,column_shot_num,0); }
				}

				if (table.column_exists(literals[89]))  
				{ 
					int receiverNumber = table.getInt(i,column_rcv_num); 
					if (receiverNumber < -900000)  { table.putInt(i,column_rcv_num,0); }
				}

				if (table.column_exists(literals[33])) 
				{ 
					double upholeShot = table.getDouble(i,column_uph_sou); 
					if (upholeShot < -900000.0) { table.putDouble(i,column_uph_sou,0.0); }
				}

				if (table.column_exists(literals[21]))
				{
					double upholeReceiver = table.getDouble(i,column_uph_rec);
					if (upholeReceiver < -900000.0) { table.putDouble(i,column_uph_rec,0.0); }
				}

				if (table.column_exists(literals[66])) 
				{
					double depthShot = table.getDouble(i,column_dpth_sou);
					if (depthShot < -900000.0) { table.putDouble(i,column_dpth_sou,0.0); } 
				}

				if (table.column_exists(literals[43])) 
				{
					double depthReceiver = table.getDouble(i,column_dpth_rcv); 
					if (depthReceiver < -900000.0) { table.putDouble(i,column_dpth_rcv,0.0); }
				}

				if (table.column_exists(literals[53]))  
				{ 
					double eastSlope = table.getDouble(i,column_slope_x); 
					if (eastSlope < -900000.0) { table.putDouble(i,column_slope_x,0.0); }
				}

				if (table.column_exists(literals[82])) 
				{ 
					double northSlope = table.getDouble(i,column_slope_y);
					if (northSlope < -900000.0) { table.putDouble(i,column_slope_y,0.0); }
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/***   C O M P R E S S I O N   B E G I N   ***/

	protected void writeCompressedBlocks (Ensemble ensemble){	

	   try
	   {
	     // Make sure we have at least 1 trace in the buffer
	     if (ensemble.traceCount() < 1) return;
	     // Compute the size of the write and allocate the buffers for the write
	     int writeBytes   = ensemble.traceCount()*blockBytes;
	     ByteBuffer bb = ByteBuffer_Shared.buffer(1,writeBytes);
	     byte[]  buffer = bb.array();
	     int position     = 0;
	     // For each trace in the buffer ...
	     for (int t = 0; t < ensemble.traceCount(); t++)
	     {
	       // Get a reference to the next trace
	       EnsembleTrace trace = ensemble.trace(position);
	       FloatArrayWrapper data = trace.data();
	       // If the trace buffer isn't long enough to accept the input trace, then reallocate the buffer
	       if (sampleBuffer.length < data.length()) sampleBuffer  = new float[data.length()];

	       // Copy the next trace into the buffers, set up the interpolator, and interpolate the trace
	       data.copyToArray(sampleBuffer);
	       interpolator.prepareInput(sampleBuffer, 0.0f, sampleInterval);
	       interpolator.interpolate(interpolatedBuffer, 0.0f, outputInterval);
	       
	       // For each output block ...
	       int bufferPosition = position*blockBytes;
	       bb.putFloat(bufferPosition, 0.0f);
	       bufferPosition += 4;
	       for (int b = 0; b < blockCount; b++)
	       {
	         // Find the maximum amplitude for the block
	         float maximum = 1.0e-20f;
	         for (int s = 0; s < samplesPerBlock; s++)
	         {
	           int index = b*samplesPerBlock+s;
	           float amplitude = interpolatedBuffer[index];
	           maximum = Math.max(maximum,Math.abs(amplitude));
	         }
	         // Scale the block so its maximum amplitude maps to 125
	         float blockScalar = 125.0f/maximum;
	         bb.putFloat(bufferPosition,blockScalar);
	         bufferPosition        += 4;
	         for (int s = 0; s < samplesPerBlock; s++)
	         {
	           // Write out the samples for the block
	           int index = b*samplesPerBlock+s;
	           float amplitude = interpolatedBuffer[index];
	           buffer[bufferPosition++] = (byte)(int)(blockScalar*amplitude);
	         }
	       }
	       // Move to the next trace
	       position++;
	     }
	     // Open the compact file and append the buffer to it
	     String fileName = RefractionProject.instance().projectPath()+""+literals[77]+""+RefractionProject.instance().projectName()+literals[11]+literals[46];
	     RandomAccessFile file = new RandomAccessFile(fileName,literals[31]);
	     long fileLength = file.length();
	     file.seek(fileLength);
	     file.write(bb.array(),0,writeBytes);
	     file.close();
	   }
	   catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
        
        public void initCompression(Ensemble ensemble)
        {
          try
          {
            // Get the number of samples and sampling interval of the input trace
            int localSampleCount      = ensemble.trace(0).data().length();
            float localSampleInterval = ensemble.trace(0).data().getSampleInterval();
            
            // Store the input parameters and allocate the input buffer
            sampleCount            = localSampleCount;
            sampleInterval        = localSampleInterval;
            sampleBuffer           = new float[inputBufferSize];
            // Make sure that the interpolator sampling interval is at least 0.1
            if (sampleInterval < 0.1f) sampleInterval = 0.1f;
            
            // Set up a CompressedSeismicFile instance with the compressed file path
            CompressedSeismicFile file = new CompressedSeismicFile();
            String fileName = RefractionProject.instance().projectPath()+""+literals[61]+""+RefractionProject.instance().projectName()+literals[68]+literals[70];
            file.setFileName(fileName);
            // Obtain the following parameters: samplesPerTrace, outputInterval, traceLength
            samplesPerTrace = file.samplesPerTrace();
            outputInterval  = file.sampleInterval();
            traceLength     = samplesPerTrace * outputInterval;
            if (traceLength < 0.0f) traceLength = 0.0f;
            
            // Compute the number of output blocks per trace and the size of an output block
            // The rounding makes sure the block count is the proper integer value
            outputSamples       = (int)(0.5+traceLength / outputInterval);
            blockCount        = outputSamples / samplesPerBlock;
            blockCount        = Math.max(blockCount,1);
            outputSamples       = samplesPerBlock * blockCount; 
            interpolatedBuffer        =  new float[outputSamples];  
            blockSize         = 4+samplesPerBlock;                            // Block size is 4 bytes for the scaler and 1 byte for each of the samples in the block
            blockBytes        = 4 + blockSize*blockCount;
          } catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
	/***   C O M P R E S S I O N   E N D   ***/
}
