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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.RotatedGrid;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.RefractionWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class RefractionSegyImport extends ActionBase
	{  // class RefractionSegyImport

	public boolean appendMode = false;

	protected Table_Abstract shotTable;
	protected Table_Abstract receiverTable;
	protected TableParser shotParser;
	protected TableParser receiverParser;
	protected TraceTable_Huge_Wrapper traceTableWrapper;
	protected TraceTable_Huge traceTable;
	protected String basePath;
	protected ArrayList<String> segyFileNames;
	protected ArrayList<Segy> segyFiles = new ArrayList<>();
	protected Table_Abstract headerTable;
	protected Table_Abstract segyFileTable;
	protected int sequenceColumn = -1;
	protected int fileNameColumn = -1;
	protected int fileDirColumn = -1;
	protected int segyFileNameColumn = -1;
	protected int segyFileDirColumn = -1;
	protected int sequenceNumber;
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	protected Grid3D_Conversion grid;

	protected long totalTraces = 0;
	protected long processedTraces = 0;
	protected long appendedTraces = 0;
	protected int maxHeaderValue = Integer.MIN_VALUE;
	protected int minHeaderValue = Integer.MAX_VALUE;

	protected float[] inputBuffer;
	protected float[] outputBuffer;
	protected int sampleCount;
	protected float sampleInterval;
	protected int samplesPerTrace;
	protected float fileSampleInterval;
	protected float traceLength;
	protected int windowLength;
	protected int paddedSamples;
	protected int windowSamples = 10;
	protected int groupCount;
	protected int groupBytes;
	protected int bytesPerTrace;
	protected long baseTraceCount;
	protected RmsWorker renormalizer = new RmsWorker();
	protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();

	private static final String[] STRINGS;

	// decode the packed string table
	static
		{
		String[] decoded = new String[91];
		int count = 0;
		String[] packed = {"", ""};
		int[] firstLength = {21, 17};
		int[] keys = {117, 6};
		int[] mask = {116, 67, 18, 59, 87, 55, 95};
		for(int block=0; block<packed.length; block++)
			{
			String source = packed[block];
			int chunkLength = firstLength[block];
			int position = -1;
			while(true)
				{
				position++;
				char[] chars = source.substring(position,position+chunkLength).toCharArray();
				for(int i=0; i<chars.length; i++)
					chars[i] = (char)(chars[i] ^ (keys[block] ^ mask[i%7]));
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if(position >= source.length()) break;
				chunkLength = source.charAt(position);
				}
			}
		STRINGS = decoded;
		}



	// process multiple files into the current session
	public RefractionSegyImport()
		{
		longRunning = true;
		actionName = STRINGS[72];
		modal = false;
		preferredWidth = 512;
		cancelable = true;
		undoable = false;
		}



	@Override
	public boolean execute(IProgressMonitor progressMonitor)
		{
		try
			{
			// if this is appending to an existing import, then it will modify existing project files

			// prepare the input parameters and the output files
			if(checkInput() == false) return false;
			if(loadSegyFiles() == false) return false;

			// find out if we need to import multiple files into a new session or append to an existing session
			appendMode = RefractionSession.instance().inputParameters().bool_get(STRINGS[57],false);
			if(appendMode == true) baseTraceCount = RefractionSession.instance().seismicData().traceTable().rowCount();

			// open the existing headers and trace files
			RefractionSession session = RefractionSession.instance();
			basePath = session.basePath;
			if(openTables() == false) return false;

			// import each file
			for(Segy segy : segyFiles)
				{
				if(canceled) break;
				importSegy(segy,progressMonitor);
				if(canceled) break;
				}

			// finalize
			traceTable.finishedAppending(null);

			// reload the session and rebuild its indexers
			RefractionSession.instance().reload();
			RefractionSession.instance().seismicData().recreateIndexers();

			// handle user canceling
			if(canceled)
				{
				errorMessage = STRINGS[64];
				hasError = true;
				return false;
				}

			// save the header and file history tables in the project directory
			headerTable.saveToPath(RefractionSession.instance().projectPath());
			segyFileTable.saveToPath(RefractionSession.instance().projectPath());

			// fill missing numerical values with constants; we do this with the in-memory tables before
			// they are saved to the database
			fillMissingValues(shotTable);
			fillMissingValues(receiverTable);

			// write the tables to the database
			saveTables();

			// write parameter file
			saveParameters();

			RefractionSession.instance().setModified(false);

			// set the session grid to match incoming data if needed
			session.updateExtents();
			if(session.gridChanged())
				{
				session.resetGrid();
				RotatedGrid rotatedGrid = new RotatedGrid();
				rotatedGrid.setAngle(session.gridAngle);
				rotatedGrid.setSpacing(session.gridSpacing);
				rotatedGrid.setOrigin(session.gridOriginX,session.gridOriginY);
				session.setGrid(rotatedGrid);
				}
			new RefractionWindow(false,true);

			// done
			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			return false;
			}
		}



	// open trace file, crossreference files, and master source/receiver tables
	protected boolean openTables()
		{
		try
			{
			String basePath = RefractionSession.instance().projectPath() + "";

			// open the main trace header table; could be huge
			headerTable = Table_Memory.readTable(basePath,STRINGS[24]);
			if(headerTable == null) throw new Exception(STRINGS[77]);

			sequenceNumber = 999 + headerTable.row_count();  // append to existing file numbers

			// if we don't have the required columns to append to traces then it is an error
			sequenceColumn = headerTable.column_indexOfColumn(STRINGS[45]);
			fileNameColumn = headerTable.column_indexOfColumn(STRINGS[10]);
			fileDirColumn = headerTable.column_indexOfColumn(STRINGS[41]);
			if(sequenceColumn < 0 || fileNameColumn < 0 || fileDirColumn < 0)
				{
				throw new Exception(STRINGS[67]);
				}

			// open the file history table
			String path = STRINGS[39];
			String fileName = RefractionSession.instance().projectPath() + "" + path;
			if(!Tools_FileSystem.exists_file(fileName)) throw new Exception(STRINGS[21]);
			segyFileTable = Table_Memory.readTable(basePath, STRINGS[18]);
			segyFileNameColumn = segyFileTable.column_indexOfColumn(STRINGS[10]);
			segyFileDirColumn = segyFileTable.column_indexOfColumn(STRINGS[62]);

			// open the source/receiver tables
			shotTable = RefractionSession.instance().shotTable();
			receiverTable = RefractionSession.instance().receiverTable();

			// handle source/receiver with a helper class
			shotParser = new TableParser(shotTable,false);
			receiverParser = new TableParser(receiverTable,false);

			// restore state
			fileName = RefractionSession.instance().projectPath() + "" + STRINGS[68];
			ParameterTree inputParams = new ParameterTree();
			inputParams.read(fileName);
			maxHeaderValue = inputParams.int_get(STRINGS[31],maxHeaderValue);
			minHeaderValue = inputParams.int_get(STRINGS[2],minHeaderValue);

			// get the seismic grid from the session
			grid = RefractionSession.instance().gridConversion();

			// open the trace file
			String dirName = RefractionSession.instance().projectPath() + "" + STRINGS[8];
			traceTable = new TraceTable_Huge(dirName,STRINGS[6]);
			traceTable.createAppender();
			traceTable.seekToEnd();

			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
			}
		}



	// load a Segy object for each input file, skipping files that were already imported
	protected boolean loadSegyFiles()
		{
		String basePath;
		String fileName;

		try
			{
			// make sure that we have at least one file name to process
			if(parameters.stringList_exists(STRINGS[34]) == false)
				{
				errorMessage = STRINGS[79];
				hasError = true;
				return false;
				}

			// get the list of file names from the input parameter list
			segyFileNames = parameters.stringList_get(STRINGS[24]);
			segyFiles.clear();

			// get the file names from the array list
			if(segyFileNames.size() < 1)
				{
				errorMessage = STRINGS[58];
				hasError = true;
				return false;
				}

			// load each SEGY file
			boolean presentInHistory;
			for(String segyFileName : segyFileNames)
				{
				presentInHistory = false;

				// take the name after the last separator; if that is empty, drop the last character first
				fileName = segyFileName.substring(segyFileName.lastIndexOf("")+1,segyFileName.length());
				if(fileName.length() < 1)
					{
					fileName = segyFileName.substring(0,segyFileName.length()-1);
					fileName = fileName.substring(segyFileName.lastIndexOf(""),fileName.length());
					}

				// see if this file name is already on the import list
				basePath = RefractionSession.instance().projectPath() + "";
				Table_Abstract importListTable = Table_Memory.readTable(basePath, STRINGS[87]);
				int nameResult = importListTable.column_indexOfColumn(STRINGS[19]);
				for(int row = 0; row < importListTable.row_count(); row++)
					{
					String baseFileName = importListTable.getString(row,nameResult);
					if(baseFileName.equalsIgnoreCase(fileName) == true)
						{
						presentInHistory = true;
						}
					}

				// load the Segy object
				Segy segy = new Segy();
				segy.setFileName(segyFileName);
				if(segy.isFileOK() == true && presentInHistory == false)
					{
					segy.setSegyDictionary(segyDictionary);
					segyFiles.add(segy);
					totalTraces += segy.traceCount();
					}
				}

			// see if anything loaded
			if(segyFiles.size() < 1)
				{
				errorMessage = STRINGS[53];
				hasError = true;
				return false;
				}

			if(totalTraces < 1)
				{
				errorMessage = STRINGS[42];
				hasError = true;
				return false;
				}

			// done
			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
			}
		}



	// check that the SEGY dictionary file is set and valid
	protected boolean checkInput()
		{
		try
			{
			// get the dictionary file name
			if(parameters.string_exists(STRINGS[65]) == false)
				{
				errorMessage = STRINGS[59];
				hasError = true;
				return false;
				}
			String dictionaryFileName = parameters.string_get(STRINGS[73]);
			segyDictionary.setOpenFileName(dictionaryFileName);
			if(segyDictionary.isFileNameValid() == false)
				{
				errorMessage = STRINGS[17];
				hasError = true;
				return false;
				}

			// check the keys to use for loading the input file
			if(segyDictionary.isValidPreStack() == false)
				{
				errorMessage = STRINGS[83];
				hasError = true;
				return false;
				}
			return true;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
			}
		}



	// import seismic traces from a SEGY file; keep a count of the total traces
	protected void importSegy(Segy segy, IProgressMonitor progressMonitor)
		{
		long indices[];

		try
			{
			if(canceled) return;

			// process the file name
			String fileName = segy.fileName();
			fileName = Tools_FileSystem.convertToUnixFileName(fileName);
			File file = new File(fileName);
			sequenceNumber++;

			// output the file information to the table; since the sequence matches exactly
			// the traces in this file, we can easily backtrack file information if needed
			if(appendMode == false)
				{
				int row = headerTable.row_increment();
				headerTable.putInt(row,sequenceColumn,sequenceNumber);
				headerTable.putString(row,fileNameColumn,file.getName());
				headerTable.putString(row,fileDirColumn,file.getParent());
				}

			// output the file name to the history file
			int row = segyFileTable.row_increment();
			segyFileTable.putString(row,segyFileNameColumn,file.getName());
			segyFileTable.putString(row,segyFileDirColumn,file.getParent());

			// process one block of traces at a time
			segy.setSegyDictionary(segyDictionary);
			Ensemble ensemble = new Ensemble();
			long importedTraces = 0;
			int windowSize = 2000;
			indices = new long[windowSize];
			for(int block=0; block<segy.traceCount(); block+=windowSize)
				{
				if(canceled) break;

				// make a set of trace indices for this window
				int localCount = 0;
				for(int i=0; i<indices.length; i++)
					{
					indices[i] = (long)(block+i);
					if(indices[i]<segy.traceCount()) localCount++;
					}

				// read the traces
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble,indices, indices.length, true, appendMode);

				// pass the ensemble through the amplitude worker
				renormalizer.performWork(ensemble);
				ensemble = renormalizer.output(0);

				// store headers and traces; empty ensembles are skipped
				if(ensemble.traceCount() > 0)
					{
					prepareEnsemble(block, ensemble);
					}

				// report status
				processedTraces += ensemble.traceCount();
				importedTraces += ensemble.traceCount();
				String message = String.format(STRINGS[61],processedTraces,shotTable.row_count(),receiverTable.row_count());
				progressMonitor.setMessage_Level1(message);
				message = String.format(STRINGS[3],shotParser.totalConflicts(),receiverParser.totalConflicts());
				progressMonitor.setMessage_Level2(message);
				double percent = 100.0 * processedTraces / totalTraces;
				progressMonitor.setPercentDone(percent);
				}

			if(appendMode == true)
				baseTraceCount += importedTraces;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	// handle one read block of traces
	protected void prepareEnsemble(long offset, Ensemble ensemble)
		{
		try
			{
			// track the header value range
			updateHeaderRange(ensemble);

			Tools_Ensemble.setHeaderValue(ensemble,STRINGS[6],STRINGS[43],0,0,0);

			if(appendMode == true)
				{
				Tools_Ensemble.setHeaderValue(ensemble,STRINGS[6],STRINGS[69],0,1000,0);
				}
			else
				{
				Tools_Ensemble.setHeaderValue(ensemble,STRINGS[6],STRINGS[69],0,sequenceNumber,0);
				}

			if(appendMode == true)
				{
				// shift the trace index by the number of traces already in the session
				Tools_Ensemble.setHeaderLong(ensemble,STRINGS[6],STRINGS[12],0,baseTraceCount+offset,1L);
				}
			else
				{
				Tools_Ensemble.setHeaderLong(ensemble,STRINGS[6],STRINGS[48],0,offset,1L);
				}

			Tools_Ensemble.setHeaderValue(ensemble,STRINGS[6],STRINGS[75],0,0,0);

			// register the ensemble with the source/receiver tables
			shotParser.handleEnsemble(ensemble);
			receiverParser.handleEnsemble(ensemble);

			if(segyDictionary.hasEntry(STRINGS[6],STRINGS[40]) == false) Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[47],-9999);

			if(ensemble.dictionary().containsEntry(STRINGS[6],STRINGS[47]) == false) Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[47],-9999);

			// set further header values to the missing-value marker
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[86],-9999);
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[50],-9999);
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[32],-9999);
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[44],-9999);
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[88],-9999);
			Tools_Ensemble.setHeaderFloat(ensemble,STRINGS[6],STRINGS[51],-9999);

			// compute inline and crossline from the session grid
			Tools_Ensemble.computeInlineCrossline(ensemble,grid);

			// append the ensemble to the trace table
			int wroteCount = traceTable.appendEnsemble(ensemble);

			if(appendMode == true)
				{
				setupCompression(ensemble);
				writeCompressedTraces(ensemble);
				}

			appendedTraces += wroteCount;
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	// track the range of a header value over the ensemble
	protected void updateHeaderRange(Ensemble ensemble)
		{
		try
			{
			if(ensemble.dictionary().containsEntry(STRINGS[29],STRINGS[25]) == false) return;
			int headerIndex = ensemble.dictionary().getEntryIndex(STRINGS[6],STRINGS[54]);
			for(int tr=0; tr<ensemble.traceCount(); tr++)
				{
				int value = ensemble.trace(tr).header().getInt(headerIndex);
				maxHeaderValue = Math.max(maxHeaderValue,value);
				minHeaderValue = Math.min(minHeaderValue,value);
				}
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	// save parameters
	protected void saveParameters()
		{
		try
			{
			// get the existing parameters as a starting point
			ParameterTree inputTree = RefractionSession.instance().inputParameters();

			// add the appended traces to the stored count
			Date dateNow = new Date();
			String dateString = dateNow.toString();
			long totalTraceCount = inputTree.long_get(STRINGS[56]) + appendedTraces;

			// update other parameters
			inputTree.string_put(STRINGS[49],dateString);
			inputTree.int_put(STRINGS[81], shotTable.row_count());
			inputTree.int_put(STRINGS[52],receiverTable.row_count());
			inputTree.long_put(STRINGS[36],totalTraceCount);
			inputTree.int_put(STRINGS[5],maxHeaderValue);
			inputTree.int_put(STRINGS[38],minHeaderValue);

			// write the input parameter file
			String fileName = RefractionSession.instance().projectPath() + "" + STRINGS[14];
			inputTree.save(fileName);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	// save the tables to the database
	protected void saveTables()
		{
		try
			{
			DatabaseAccess db = RefractionSession.instance().database();
			long startTime = System.currentTimeMillis();

			// save the shot table
			db.useTable(STRINGS[71]);
			db.createTable(shotTable);
			db.insertRows(shotTable, 0);

			// save the receiver table
			db.useTable(STRINGS[78]);
			db.createTable(receiverTable);
			db.insertRows(receiverTable, 0);

			// save the header table
			db.useTable(STRINGS[24]);
			db.createTable(headerTable);
			db.insertRows(headerTable, 0);

			// save the segy file history
			db.useTable(STRINGS[18]);
			db.createTable(segyFileTable);
			db.insertRows(segyFileTable, 0);

			long endTime = System.currentTimeMillis();
			System.out.println(STRINGS[28] + Long.toString(endTime-startTime));
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	protected void fillMissingValues(Table_Abstract table)
		{
		double value;
		double secondValue;

		try
			{
			// find out which columns we will use for more generic fill-in values
			int firstColumn = table.column_indexOfColumn(STRINGS[22]);
			int secondColumn = table.column_indexOfColumn(STRINGS[30]);
			int firstFallbackColumn = table.column_indexOfColumn(STRINGS[82]);
			int secondFallbackColumn = table.column_indexOfColumn(STRINGS[66]);
			table.column_indexOfColumn(STRINGS[84]);

			// find the optional columns
			int unitDefaultColumn = -1;
			int firstZeroDefaultColumn = -1;
			int firstIntDefaultColumn = -1;
			int secondIntDefaultColumn = -1;
			int secondZeroDefaultColumn = -1;
			int thirdZeroDefaultColumn = -1;
			int fourthZeroDefaultColumn = -1;
			int fifthZeroDefaultColumn = -1;
			int sixthZeroDefaultColumn = -1;
			int seventhZeroDefaultColumn = -1;
			if(table.column_exists(STRINGS[74])) unitDefaultColumn = table.column_indexOfColumn(STRINGS[4]);
			if(table.column_exists(STRINGS[46])) firstZeroDefaultColumn = table.column_indexOfColumn(STRINGS[33]);
			if(table.column_exists(STRINGS[89])) firstIntDefaultColumn = table.column_indexOfColumn(STRINGS[11]);
			if(table.column_exists(STRINGS[60])) secondIntDefaultColumn = table.column_indexOfColumn(STRINGS[90]);
			if(table.column_exists(STRINGS[35])) secondZeroDefaultColumn = table.column_indexOfColumn(STRINGS[0]);
			if(table.column_exists(STRINGS[1])) thirdZeroDefaultColumn = table.column_indexOfColumn(STRINGS[27]);
			if(table.column_exists(STRINGS[37])) fourthZeroDefaultColumn = table.column_indexOfColumn(STRINGS[63]);
			if(table.column_exists(STRINGS[20])) fifthZeroDefaultColumn = table.column_indexOfColumn(STRINGS[80]);
			if(table.column_exists(STRINGS[15])) sixthZeroDefaultColumn = table.column_indexOfColumn(STRINGS[9]);
			if(table.column_exists(STRINGS[23])) seventhZeroDefaultColumn = table.column_indexOfColumn(STRINGS[85]);

			// handle each row of the table
			for(int rowIndex=0; rowIndex<table.row_count(); rowIndex++)
				{
				// fill missing values in the first two columns from their fallback columns
				value = table.getDouble(rowIndex,firstColumn);
				secondValue = table.getDouble(rowIndex,secondColumn);
				if(value < -900000.0)
					{
					value = table.getDouble(rowIndex,firstFallbackColumn);
					table.putDouble(rowIndex,firstColumn,value);
					}
				if(secondValue < -900000.0)
					{
					value = table.getDouble(rowIndex,secondFallbackColumn);
					table.putDouble(rowIndex,secondColumn,value);
					}

				// fill missing values in the optional columns with defaults
				if(table.column_exists(STRINGS[4]))
					{
					value = table.getDouble(rowIndex,unitDefaultColumn);
					if(value < -900000.0)
						{
						value = 1.0;
						table.putDouble(rowIndex,unitDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[33]))
					{
					value = table.getDouble(rowIndex,firstZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,firstZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[11]))
					{
					int result = table.getInt(rowIndex,firstIntDefaultColumn);
					if(result < -900000)
						{
						result = 0;
						table.putInt(rowIndex,firstIntDefaultColumn,result);
						}
					}
				if(table.column_exists(STRINGS[90]))
					{
					int result = table.getInt(rowIndex,secondIntDefaultColumn);
					if(result < -900000)
						{
						result = 0;
						table.putInt(rowIndex,secondIntDefaultColumn,result);
						}
					}
				if(table.column_exists(STRINGS[0]))
					{
					value = table.getDouble(rowIndex,secondZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,secondZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[27]))
					{
					value = table.getDouble(rowIndex,thirdZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,thirdZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[63]))
					{
					value = table.getDouble(rowIndex,fourthZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,fourthZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[80]))
					{
					value = table.getDouble(rowIndex,fifthZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,fifthZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[9]))
					{
					value = table.getDouble(rowIndex,sixthZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,sixthZeroDefaultColumn,value);
						}
					}
				if(table.column_exists(STRINGS[85]))
					{
					value = table.getDouble(rowIndex,seventhZeroDefaultColumn);
					if(value < -900000.0)
						{
						value = 0.0;
						table.putDouble(rowIndex,seventhZeroDefaultColumn,value);
						}
					}
				}
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}



	// write a file containing the compressed samples and the decompression scalars
	protected void writeCompressedTraces(Ensemble ensemble)
		{
		ByteBuffer buffer;
		try
			{
			// do not write if something went wrong
			if(ensemble.traceCount() < 1) return;

			// establish the output buffer for the entire ensemble
			int writeBytes = ensemble.traceCount()*bytesPerTrace;
			buffer = ByteBuffer_Shared.buffer(1,writeBytes);
			byte[] writeBuffer = buffer.array();

			// process each trace
			for(int traceIndex=0; traceIndex<ensemble.traceCount(); traceIndex++)
				{
				// get the sample data from this trace
				EnsembleTrace trace = ensemble.trace(traceIndex);
				FloatArrayWrapper samples = trace.data();

				// setup to interpolate
				if(inputBuffer.length < samples.length()) inputBuffer = new float[samples.length()];
				samples.copyToArray(inputBuffer);
				interpolator.prepareInput(inputBuffer,0.0f,sampleInterval);
				interpolator.interpolate(outputBuffer,0.0f,fileSampleInterval);

				// convert the samples, keeping scalars to decompress
				float scale;
				int index = traceIndex*bytesPerTrace;
				buffer.putFloat(index,0);			// reserved leading value
				index += 4;
				for(int groupIndex=0; groupIndex<groupCount; groupIndex++)
					{
					// find the greatest magnitude
					float maxValue = 1.e-20f;
					for(int i=0; i<windowSamples; i++)
						{
						float value = outputBuffer[i+groupIndex*windowSamples];
						maxValue = Math.max(maxValue,Math.abs(value));
						}

					// find the scaling factor
					scale = (125.0f/maxValue);
					buffer.putFloat(index,scale);
					index += 4;

					// scale the samples and write resulting values
					for(int i=0; i<windowSamples; i++)
						{
						float value = outputBuffer[i+groupIndex*windowSamples];
						writeBuffer[index++] = (byte)(scale*value);
						}
					}
				}

			// append this buffer to the output file; open as a random access file
			String fileName = RefractionSession.instance().projectPath() + "" + STRINGS[26];
			fileName += "" + RefractionSession.instance().projectName();
			fileName += STRINGS[70] + STRINGS[13];
			RandomAccessFile raFile = new RandomAccessFile(fileName,STRINGS[55]);
			long length = raFile.length();
			raFile.seek(length);

			// write the data and close
			raFile.write(buffer.array(),0,writeBytes);
			raFile.close();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	public void setupCompression(Ensemble ensemble)
		{
		try
			{
			// determine the sampling of the first trace and set up buffers
			int samples = ensemble.trace(0).data().length();
			float interval = ensemble.trace(0).data().getSampleInterval();
			sampleCount = samples;
			sampleInterval = interval;
			inputBuffer = new float[windowLength];
			if(sampleInterval < 0.1f) sampleInterval = 0.1f;

			// open the compressed file so we know how we need to process our data
			CompressedSeismicFile compressedFile = new CompressedSeismicFile();
			String fileName = RefractionSession.instance().projectPath() + "";
			fileName += STRINGS[76] + "" + RefractionSession.instance().projectName();
			fileName += STRINGS[7] + STRINGS[16];

			// read the sampling of the compressed file
			compressedFile.setFileName(fileName);
			samplesPerTrace = compressedFile.samplesPerTrace();
			fileSampleInterval = compressedFile.sampleInterval();
			traceLength = fileSampleInterval*((float)samplesPerTrace);
			if(traceLength < 0.0f) traceLength = 0.0f;

			// establish compressed-file parameters; use roundoff here for safe conversion
			paddedSamples = (int)(0.50 + traceLength/fileSampleInterval);
			groupCount = paddedSamples/windowSamples;
			groupCount = Math.max(groupCount,1);
			paddedSamples = windowSamples*groupCount;
			outputBuffer = new float[paddedSamples];

			// setup to write this file one ensemble block at a time
			groupBytes = (4+windowSamples);  // scale factor and scaled samples
			bytesPerTrace = 4+groupBytes*groupCount;  // leading reserved value and the groups
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}



	}  // class RefractionSegyImport
