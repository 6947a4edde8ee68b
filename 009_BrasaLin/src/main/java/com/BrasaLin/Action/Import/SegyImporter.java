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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.LayeredVelocityModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.RefractionWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Action for importing one or more SEGY files, and generating and populating tables and
 * display databases.
 */
public class SegyImporter extends ActionBase {

	{
		pickX = true;
		this.TYPE = strings[84];
		showProgress = false;
		sectionEndField = 512;
		ModePanel = true;
		basemapPaintable = false;
	}

	public boolean appendMode = false;

	public SegyImporter() {
		super();
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			if ( !checkOpenFile() ) {
				return false;
			}
			//  Load the SEGY files selected in the specified project...    
			if ( !loadSegyFiles() ) {
				//  The load method sets status and error strings...
				return false;
			}
			//  Read the append option and, when appending, the current trace-table row count...
			try {
				appendMode = RefractionProject.getInstance().projectParameters().bool_get(strings[85], false);
				if ( appendMode ) {
					appendedRowOffset = RefractionProject.getInstance().traceManager().traceTable().rowCount();
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			RefractionProject project = RefractionProject.getInstance();
			projectName = project.projectTitle;
			if ( !loadTables() ) {
				//  The load method set status and error strings...
				return false;
			}
			//  Process each SEGY file...    
			for ( Segy segy : segyFiles) {
				try {
					if ( statusLabel ) {
						break;
					}
					processSegy(segy, monitor);
				}
				catch ( Exception e ) {
					throw wrapException(e);
				}
			}
			//  Finish all multi-file operations on the trace table...
			traceTable.finishedAppending(null);
			RefractionProject.getInstance().releaseTraceTable();
			RefractionProject.getInstance().traceManager().recreateIndexers();
			if ( statusLabel ) {
				TableProvider = strings[40];
				Tracer = true;
				return false;
			}
			//  Write the header and files tables to the
			//       selected RefractionProject directory...
			headerTable.saveToPath(RefractionProject.getInstance().projectPath());
			fileTable.saveToPath(RefractionProject.getInstance().projectPath());
			replaceNullValues(shotTable);
			replaceNullValues(receiverTable);
			writeTablesToDatabase();
			saveProjectParameters();
			RefractionProject.getInstance().setModified(false);
			project.createDisplayFiles();
			if ( project.usesLayeredModel() ) {
				project.prepareLayeredModel();
				LayeredVelocityModel layers = new LayeredVelocityModel();
				layers.setVelocities(project.layerVelocities);
				layers.setDepths(project.layerDepths);
				layers.setExtent(project.modelStart, project.modelEnd);
				project.setLayeredModel(layers);
			}
			new RefractionWindow(false, true);
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
			return false;
		}
		return true;
	}

	//==============================================================================================
    //  loadTables returns false, with relevant error text, if anything goes wrong.
	//==============================================================================================

	protected boolean loadTables() {
		try {
		//  Fully qualified path to the project directory...
			String projectPath = RefractionProject.getInstance().projectPath() + "";
			//  Load the header table from the project directory...
			try {
				headerTable = Table_Memory.readTable(projectPath, strings[50]);
				if ( headerTable == null ) {
					throw new Exception(strings[67]);
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			//  Get file number for this file...
			try {
				fileNumber = headerTable.row_count() + 999;
				//  Get column indexes...
				headerFileNumberColumn = headerTable.column_indexOfColumn(strings[74]);
				headerFileNameColumn = headerTable.column_indexOfColumn(strings[15]);
				headerFilePathColumn = headerTable.column_indexOfColumn(strings[28]);
				if ( headerFileNumberColumn < 0 || headerFileNameColumn < 0 || headerFilePathColumn < 0 ) {
					throw new Exception(strings[69]);
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			//  The files table must already exist...
			try {
				String fileName = RefractionProject.getInstance().projectPath() + "" + strings[64];
				if ( !Tools_FileSystem.exists_file(fileName) ) {
					throw new Exception(strings[44]);
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			fileTable = Table_Memory.readTable(projectPath, strings[35]);
			fileNameColumn = fileTable.column_indexOfColumn(strings[25]);
			filePathColumn = fileTable.column_indexOfColumn(strings[20]);
			//  Read shot and receiver tables which have already been
			//       created in this project...
			shotTable = RefractionProject.getInstance().shotTable();
			receiverTable = RefractionProject.getInstance().receiverTable();
			shotParser = new TableParser(shotTable, false);
			receiverParser = new TableParser(receiverTable, false);
			//  Load current maximum and minimum header values from the
			//       project parameters file...
			String parFile = RefractionProject.getInstance().projectPath() + "" + strings[75];
			ParameterTree projPars = new ParameterTree();
			projPars.read(parFile);
			maxHeaderValue = projPars.int_get(strings[76], maxHeaderValue);
			minHeaderValue = projPars.int_get(strings[16], minHeaderValue);
			//  Shared grid conversion object from the project..
			gridConversion = RefractionProject.getInstance().gridConversion();
			//  Build a TraceTable_Huge object to receive all multi-part SEGY data...
			String traceTablePath = RefractionProject.getInstance().projectPath() + "" + strings[77];
			traceTable = new TraceTable_Huge(traceTablePath, strings[11]);
			traceTable.createAppender();
			traceTable.seekToEnd();
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
		return true;
	}

	//==============================================================================================
    //  loadSegyFiles returns false, with relevant error text, if anything goes wrong.
	//==============================================================================================

	protected boolean loadSegyFiles() {
		try {
			//  See if the necessary file name list exists...
			if ( !ColumnMap.stringList_exists(strings[1]) ) {
				TableProvider = strings[80];
				Tracer = true;
				return false;
			}
			//  Read the list of SEGY file names...
			segyFileNames = ColumnMap.stringList_get(strings[1]);
			//  Clear previous Segy objects...
			segyFiles.clear();
			if ( segyFileNames.size() < 1 ) {
				TableProvider = strings[65];
				Tracer = true;
				return false;
			}
			for ( String fileName : segyFileNames) {
				//  Get just the file name with no path...
				String shortName = fileName.substring(fileName.lastIndexOf("") + 1, fileName.length());
				if ( shortName.length() < 1 ) {
					String trimmedName = fileName.substring(0, fileName.length() - 1);
					shortName = trimmedName.substring(fileName.lastIndexOf(""), trimmedName.length());
				}
				//  See if the file name is already in the current project files...
				boolean duplicate = false;
				String projectPath = RefractionProject.getInstance().projectPath() + "";
				Table_Abstract table = Table_Memory.readTable(projectPath, strings[4]);
				int fnCol = table.column_indexOfColumn(strings[25]);
				for ( int row = 0; row < table.row_count(); row++ ) {
					String fName = table.getString(row, fnCol);
					if ( fName.equalsIgnoreCase(shortName) ) {
						duplicate = true;
					}
				}
				//  Construct this Segy object...
				Segy segy = new Segy();
				segy.setFileName(fileName);
				if ( segy.isFileOK() ) {
					if ( !duplicate ) {
						segy.setSegyDictionary(segyDictionary);
						segyFiles.add(segy);
						totalTraceCount += segy.traceCount();
					}
				}
			}
			if ( segyFiles.size() < 1 ) {
				TableProvider = strings[42];
				Tracer = true;
				return false;
			}
			if ( totalTraceCount < 1 ) {
				TableProvider = strings[7];
				Tracer = true;
				return false;
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
		return true;
	}

	protected boolean checkOpenFile() {
		try {
			//  Set up the SEGY dictionary used to create the new file...
			if ( !ColumnMap.string_exists(strings[17]) ) {
				TableProvider = strings[55];
				Tracer = true;
				return false;
			}
			String openFileName = ColumnMap.string_get(strings[66]);
			segyDictionary.setOpenFileName(openFileName);
			if ( !segyDictionary.isFileNameValid() ) {
				TableProvider = strings[45];
				Tracer = true;
				return false;
			}
			if ( !segyDictionary.isValidPreStack() ) {
				TableProvider = strings[56];
				Tracer = true;
				return false;
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
		return true;
	}

	//==============================================================================================
    //  processSegy handles a single SEGY file...
	//==============================================================================================

	protected void processSegy(Segy segy, IProgressMonitor monitor) {
		try {
			if ( statusLabel ) {
				return;
			}
			String chkName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			File segyFile = new File(chkName);
			//  Increment the file number and put this file's data into the
			//       project's header table...
			fileNumber++;
			if ( !appendMode ) {
				int row = headerTable.row_increment();
				headerTable.putInt(row, headerFileNumberColumn, fileNumber);
				headerTable.putString(row, headerFileNameColumn, segyFile.getName());
				headerTable.putString(row, headerFilePathColumn, segyFile.getParent());
			}
			int row = fileTable.row_increment();
			fileTable.putString(row, fileNameColumn, segyFile.getName());
			fileTable.putString(row, filePathColumn, segyFile.getParent());
			//  Write this file's data to the trace-table...
			segy.setSegyDictionary(segyDictionary);
			Ensemble ensemble = new Ensemble();
			long traceCount = 0;
			int chunkSize = 2000;
			long[] traceList = new long[chunkSize];
			for ( int localTraceOffset = 0; localTraceOffset < segy.traceCount(); localTraceOffset += chunkSize ) {
				if ( statusLabel ) {
					break;
				}
				int validCount = 0;
				for ( int i = 0; i < traceList.length; i++ ) {
					traceList[i] = localTraceOffset + i;
					if ( traceList[i] < segy.traceCount() ) {
						validCount++;
					}
				}
				//  Clear current trace data arrays in ensemble...
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, traceList, traceList.length, true, appendMode);
				amplitudeWorker.performWork(ensemble);
				ensemble = amplitudeWorker.output(0);
				//  Append the processed traces to the trace table...
				if ( ensemble.traceCount() > 1 ) {
					appendEnsemble(localTraceOffset, ensemble);
				}
				//  Done with this ensemble...
				tracesProcessed += ensemble.traceCount();
				traceCount += ensemble.traceCount();
				//  Show message...
				String mNum = String.format(strings[41], tracesProcessed, shotTable.row_count(), receiverTable.row_count());
				monitor.setMessage_Level1(mNum);
				mNum = String.format(strings[14], shotParser.totalConflicts(), receiverParser.totalConflicts());
				monitor.setMessage_Level2(mNum);
				monitor.setPercentDone(100.0 * tracesProcessed / totalTraceCount);
			}
			if ( appendMode ) {
				appendedRowOffset += traceCount;
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	//  Appending a single ensemble of traces to the huge trace table...	//
	protected void appendEnsemble(long localTraceOffset, Ensemble ensemble) {
		int rc = 0;
		try {
			updateHeaderRange(ensemble);
			Tools_Ensemble.setHeaderValue(ensemble, strings[47], strings[6], 0, 0, 0);
			//  File number value depends on whether we're adding to an
			//       existing data file...
			if ( appendMode ) {
				Tools_Ensemble.setHeaderValue(ensemble, strings[11], strings[54], 0, 1000, 0);
			}
			else {
				Tools_Ensemble.setHeaderValue(ensemble, strings[11], strings[74], 0, fileNumber, 0);
			}
			//  Put the trace offset header into all traces in this ensemble...
			if ( appendMode ) {
				//  Offset from first appended row of the table with an existing file...
				long correctedOffset = appendedRowOffset + localTraceOffset;
				Tools_Ensemble.setHeaderLong(ensemble, strings[11], strings[24], 0, correctedOffset, 1);
			}
			else {
				Tools_Ensemble.setHeaderLong(ensemble, strings[11], strings[0], 0, localTraceOffset, 1);
			}
			Tools_Ensemble.setHeaderValue(ensemble, strings[11], strings[33], 0, 0, 0);
			shotParser.handleEnsemble(ensemble);
			receiverParser.handleEnsemble(ensemble);
			//  Put -9999 placeholder values into headers that may be missing...
			if ( !segyDictionary.hasEntry(strings[11], strings[23]) ) {
				Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[51], -9999);
			}
			if ( !ensemble.dictionary().containsEntry(strings[11], strings[51]) ) {
				Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[51], -9999);
			}
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[70], -9999);
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[89], -9999);
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[61], -9999);
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[43], -9999);
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[78], -9999);
			Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[29], -9999);
			//  Determine inline and crossline values for each trace...
			Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);
			//  Finally (everything is set up) append the ensemble to the trace-
			//       table object...
			rc = traceTable.appendEnsemble(ensemble);
			if ( appendMode ) {
				initCompression(ensemble);
				writeCompressedTraces(ensemble);
			}
			tracesAppended += rc;
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//==============================================================================================
    //  Updates the max-min range of a trace header value...
	//==============================================================================================

	protected void updateHeaderRange(Ensemble ensemble) {
		try {
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			if ( dictionary.containsEntry(strings[11], strings[2]) ) {
				EnsembleHeaderDictionary dictionary1 = ensemble.dictionary();
				int index = dictionary1.getEntryIndex(strings[11], strings[5]);
				for ( int trcIndex = 0; trcIndex < ensemble.traceCount(); trcIndex++ ) {
					int sqNum = ensemble.trace(trcIndex).header().getInt(index);
					maxHeaderValue = Math.max(maxHeaderValue, sqNum);
					minHeaderValue = Math.min(minHeaderValue, sqNum);
				}
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//==============================================================================================
    //  Save a few parameter values to the (existing) refraction project parameter file...
	//==============================================================================================

	protected void saveProjectParameters() {
		try {
			ParameterTree projPars = RefractionProject.getInstance().projectParameters();
			Date now = new Date();
			String dateText = now.toString();
			long totalTraceCount = projPars.long_get(strings[27]);
			totalTraceCount += tracesAppended;
			projPars.string_put(strings[31], dateText);
			projPars.int_put(strings[3], shotTable.row_count());
			projPars.int_put(strings[13], receiverTable.row_count());
			projPars.long_put(strings[39], totalTraceCount);
			projPars.int_put(strings[71], maxHeaderValue);
			projPars.int_put(strings[18], minHeaderValue);
			String parFile = RefractionProject.getInstance().projectPath() + "" + strings[86];
			projPars.save(parFile);
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//==============================================================================================
    //  Write shot, receiver, header, and files tables to the database...
	//==============================================================================================

	protected void writeTablesToDatabase() {
		try {
			DatabaseConnection db = RefractionProject.getInstance().database();
			long startTime = System.currentTimeMillis();
			db.setTableName(strings[62]);
			db.createTable(shotTable);
			db.insertRows(shotTable, 0);
			db.setTableName(strings[37]);
			db.createTable(receiverTable);
			db.insertRows(receiverTable, 0);
			db.setTableName(strings[1]);
			db.createTable(headerTable);
			db.insertRows(headerTable, 0);
			db.setTableName(strings[4]);
			db.createTable(fileTable);
			db.insertRows(fileTable, 0);
			long endTime = System.currentTimeMillis();
			System.out.println(strings[12] + Long.toString(endTime - startTime));
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//==============================================================================================
    //  Read and replace null values in key columns of the controlling table...
	//==============================================================================================

	protected void replaceNullValues(Table_Abstract table) {
		try {
			String sX = strings[87];
			int shotXCol = table.column_indexOfColumn(sX);
			String sY = strings[59];
			int shotYCol = table.column_indexOfColumn(sY);
			String sAlt = strings[19];
			int shotAltCol = table.column_indexOfColumn(sAlt);
			String rY = strings[83];
			int receiverYCol = table.column_indexOfColumn(rY);
			String shotLocation = strings[72];
			table.column_indexOfColumn(shotLocation);
			int shotSpreadCountColumn = -1;
			int shotTraceCountColumn = -1;
			int shotFirstColumn = -1;
			int shotLastColumn = -1;
			int shotMinOffsetColumn = -1;
			int shotMaxOffsetColumn = -1;
			int shotSpreadAverageOffsetColumn = -1;
			int shotSpreadLengthColumn = -1;
			int shotSpreadForwardLengthColumn = -1;
			int shotSpreadReverseLengthColumn = -1;
			if ( table.column_exists(strings[21]) ) {
				shotSpreadCountColumn = table.column_indexOfColumn(strings[52]);
			}
			if ( table.column_exists(strings[38]) ) {
				shotTraceCountColumn = table.column_indexOfColumn(strings[48]);
			}
			if ( table.column_exists(strings[8]) ) {
				shotFirstColumn = table.column_indexOfColumn(strings[60]);
			}
			if ( table.column_exists(strings[49]) ) {
				shotLastColumn = table.column_indexOfColumn(strings[82]);
			}
			if ( table.column_exists(strings[34]) ) {
				shotMinOffsetColumn = table.column_indexOfColumn(strings[22]);
			}
			if ( table.column_exists(strings[63]) ) {
				shotMaxOffsetColumn = table.column_indexOfColumn(strings[30]);
			}
			if ( table.column_exists(strings[36]) ) {
				shotSpreadAverageOffsetColumn = table.column_indexOfColumn(strings[58]);
			}
			if ( table.column_exists(strings[10]) ) {
				shotSpreadLengthColumn = table.column_indexOfColumn(strings[26]);
			}
			if ( table.column_exists(strings[9]) ) {
				shotSpreadForwardLengthColumn = table.column_indexOfColumn(strings[81]);
			}
			if ( table.column_exists(strings[73]) ) {
				shotSpreadReverseLengthColumn = table.column_indexOfColumn(strings[57]);
			}
			//  Values below -900000 are treated as null and replaced...
			for ( int row = 0; row < table.row_count(); row++ ) {
				double sx = table.getDouble(row, shotXCol);
				double sy = table.getDouble(row, shotYCol);
				if ( sx < -900000.0 ) {
					double altitude = table.getDouble(row, shotAltCol);
					table.putDouble(row, shotXCol, altitude);
				}
				if ( sy < -900000.0 ) {
					double altitude = table.getDouble(row, receiverYCol);
					table.putDouble(row, shotYCol, altitude);
				}
				if ( table.column_exists(strings[52]) ) {
					double spreadCount = table.getDouble(row, shotSpreadCountColumn);
					if ( spreadCount < -900000.0 ) {
						table.putDouble(row, shotSpreadCountColumn, 1.0);
					}
				}
				if ( table.column_exists(strings[48]) ) {
					double traceCount = table.getDouble(row, shotTraceCountColumn);
					if ( traceCount < -900000.0 ) {
						table.putDouble(row, shotTraceCountColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[60]) ) {
					int first = table.getInt(row, shotFirstColumn);
					if ( first < -900000 ) {
						table.putInt(row, shotFirstColumn, 0);
					}
				}
				if ( table.column_exists(strings[82]) ) {
					int last = table.getInt(row, shotLastColumn);
					if ( last < -900000 ) {
						table.putInt(row, shotLastColumn, 0);
					}
				}
				if ( table.column_exists(strings[22]) ) {
					double offset = table.getDouble(row, shotMinOffsetColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotMinOffsetColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[30]) ) {
					double offset = table.getDouble(row, shotMaxOffsetColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotMaxOffsetColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[58]) ) {
					double offset = table.getDouble(row, shotSpreadAverageOffsetColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotSpreadAverageOffsetColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[26]) ) {
					double offset = table.getDouble(row, shotSpreadLengthColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotSpreadLengthColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[81]) ) {
					double offset = table.getDouble(row, shotSpreadForwardLengthColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotSpreadForwardLengthColumn, 0.0);
					}
				}
				if ( table.column_exists(strings[57]) ) {
					double offset = table.getDouble(row, shotSpreadReverseLengthColumn);
					if ( offset < -900000.0 ) {
						table.putDouble(row, shotSpreadReverseLengthColumn, 0.0);
					}
				}
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//  Compress the traces of an ensemble block by block and append them to the compressed data file...
	protected void writeCompressedTraces(Ensemble ensemble) {
		try {
			if ( ensemble.traceCount() < 1 ) {
				return;
			}
			//  Calculate buffer size...
			int bufferSamples = ensemble.traceCount() * bytesPerTrace;
			ByteBuffer bb = ByteBuffer_Shared.buffer(1, bufferSamples);
			byte[] aBytes = bb.array();
			for ( int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++ ) {
				EnsembleTrace trace = ensemble.trace(traceIndex);
				FloatArrayWrapper data = trace.data();
				try {
					if ( traceSamples.length < data.length() ) {
						traceSamples = new float[data.length()];
					}
				}
				catch ( Exception e ) {
					throw wrapException(e);
				}
				data.copyToArray(traceSamples);
				cubicInterpolator.prepareInput(traceSamples, 0.0f, inputSampleInterval);
				//  Execute interpolator...
				cubicInterpolator.interpolate(interpolatedSamples, 0.0f, sampleInterval);
				int indexOffset = traceIndex * bytesPerTrace;
				//  The first word of each trace wrapper will be reserved...
				float fBytes = 0.0f;
				bb.putFloat(indexOffset, fBytes);
				indexOffset += 4;
				for ( int block = 0; block < blockCount; block++ ) {
					//  Determine maximum amplitude in this block...
					float fMAx = 1e-20f;
					for ( int blockSample = 0; blockSample < blockSize; blockSample++ ) {
						float fIn = interpolatedSamples[blockSample + block * blockSize];
						fMAx = Math.max(fMAx, Math.abs(fIn));
					}
					//  Set scaling factor for this block...
					float scaler = 125.0f / fMAx;
					//  and put the block header word
					bb.putFloat(indexOffset, scaler);
					//  Copy scaled byte samples for this block...
					indexOffset += 4;
					for ( int blockSample = 0; blockSample < blockSize; blockSample++ ) {
						float fIn = interpolatedSamples[blockSample + block * blockSize];
						aBytes[indexOffset++] = (byte)(scaler * fIn);
					}
				}
			}
			//  Append the compressed data of this ensemble to the end of the file...
			String dFileName = RefractionProject.getInstance().projectPath() + "" + strings[79] + "" + RefractionProject.getInstance().projectName() + strings[90] + strings[88];
			RandomAccessFile raFile = new RandomAccessFile(dFileName, strings[46]);
			long offsetInt = raFile.length();
			raFile.seek(offsetInt);
			raFile.write(bb.array(), 0, bufferSamples);
			raFile.close();
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	public void initCompression(Ensemble ensemble) {
		try {
			int sampleCount = ensemble.trace(0).data().length();
			float interval = ensemble.trace(0).data().getSampleInterval();
			try {
				traceSampleCount = sampleCount;
				inputSampleInterval = interval;
				traceSamples = new float[maxSampleBufferSize];
				if ( inputSampleInterval < 0.1f ) {
					inputSampleInterval = 0.1f;
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			CompressedSeismicFile seismicFile = new CompressedSeismicFile();
			String fName = RefractionProject.getInstance().projectPath() + "" + strings[32] + "" + RefractionProject.getInstance().projectName() + strings[53] + strings[68];
			try {
				seismicFile.setFileName(fName);
				samplesPerTrace = seismicFile.samplesPerTrace();
				sampleInterval = seismicFile.sampleInterval();
				traceDuration = samplesPerTrace * sampleInterval;
				if ( traceDuration < 0.0f ) {
					traceDuration = 0.0f;
				}
			}
			catch ( Exception e ) {
				throw wrapException(e);
			}
			//  Calculate block-related values...
			paddedSampleCount = (int)(0.5 + (traceDuration / sampleInterval));
			//  Integer number of blocks...
			blockCount = paddedSampleCount / blockSize;
			blockCount = Math.max(blockCount, 1);
			//  Final sample total with full blocks...
			paddedSampleCount = blockSize * blockCount;
			interpolatedSamples = new float[paddedSampleCount];
			//  Add one output word for scaling factor for each block...
			blockSampleCount = 4 + blockSize;
			bytesPerTrace = 4 + blockSampleCount * blockCount;
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e);
		}
	}

	//  List of SEGY file names and valid Segy objects to be processed...
	protected ArrayList<String> segyFileNames;
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	//  Output data for each SEGY file...
	protected Table_Abstract headerTable;
	protected Table_Abstract fileTable;
	//  File and header values...
	protected int headerFileNumberColumn = -1;
	protected int headerFileNameColumn = -1;
	protected int headerFilePathColumn = -1;
	protected int fileNameColumn = -1;
	protected int filePathColumn = -1;
	protected int fileNumber;
	//  Tools for processing each SEGY file...
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	//  Parsing tools for writing shot and receiver tables.
	protected Table_Abstract shotTable;
	protected Table_Abstract receiverTable;
	protected TableParser shotParser;
	protected TableParser receiverParser;
	protected TraceTable_Huge_Wrapper traceTableWrapper;
	protected TraceTable_Huge traceTable;
	protected String projectName;
	//  Converters...
	protected Grid3D_Conversion gridConversion;
	protected long totalTraceCount = 0;
	protected long tracesProcessed = 0,  tracesAppended = 0;
	//  Statistics
	protected int maxHeaderValue = Integer.MIN_VALUE;
	protected int minHeaderValue = Integer.MAX_VALUE;
	//  Trace Compression.............................................................
	protected float[] traceSamples;
	protected float[] interpolatedSamples;
	protected int traceSampleCount;
	protected float inputSampleInterval;
	protected int samplesPerTrace;
	protected float sampleInterval;
	protected float traceDuration;
	protected int maxSampleBufferSize;
	protected int paddedSampleCount;
	//  Compression block data.
	protected int blockSize = 10;
	protected int blockCount, blockSampleCount, bytesPerTrace;
	//  Trace-table row offset used when appending to an existing file...
	protected long appendedRowOffset;
	protected RmsWorker amplitudeWorker = new RmsWorker();
	protected CubicTraceInterpolator cubicInterpolator = new CubicTraceInterpolator();

	private static Exception wrapException(Exception original) {
		return original;
	}

    //=============================================================================
    //  XOR Cipher string cloaking facility...
    private static final String[] strings;

    static {
        String[] decoded = new String[91];
        int count = 0;
        String source = "";
        int length = "".length();
        char partLength = '\u000b';
        int position = -1;
        decode: while (true) {
            int key = 32;
            position++;
            String part = source.substring(position, position + partLength);
            int mode = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 110;
                            break;
                        case 3:
                            mask = 88;
                            break;
                        case 4:
                            mask = 84;
                            break;
                        case 5:
                            mask = 12;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String text = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = text;
                        if ((position += partLength) < length) {
                            partLength = source.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break decode;
                    default:
                        decoded[count++] = text;
                        if ((position += partLength) < length) {
                            partLength = source.charAt(position);
                            continue decode;
                        }
                        source = "";
                        length = "".length();
                        partLength = '\t';
                        position = -1;
                        break;
                }
                key = 102;
                position++;
                part = source.substring(position, position + partLength);
                mode = 0;
            }
        }
    }
}
