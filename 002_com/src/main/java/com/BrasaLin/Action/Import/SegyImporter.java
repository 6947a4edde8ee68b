/*
 * Imports a set of SEG-Y seismic files into a new output directory as a large on-disk trace table,
 * plus an in-memory header table, a file table, a parameter file and two bin statistics files. The
 * execute method runs the checks in a fixed order: dictionary, file list, output suffix and output
 * path. It then creates the directory and the tables and streams each file through
 * processSegyFile. Each 2000-trace ensemble passes through appendEnsemble, which stamps headers,
 * applies geometry, accumulates bins and appends to the trace table. Every step reports failure
 * through the shared errorMessage and failed fields and returns false.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleHeaderTransformer;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Text such as the description and every parameter key comes from the static strings table, which
 * is filled before any constructor runs.
 */
public class SegyImporter extends ActionBase {
	@Override
	protected void init() {	}

	public SegyImporter(){
		super();

		// chunkSize becomes 1 << 10, that is 1024.
		description = strings[8];

		chunkSize = 1 << 10;

	}

	// Segy file information
	protected String basePath = "";
	protected String outputSuffix = "";
	protected String outputDir = "";
	protected String traceTablePath = "";

	/**
	 * Only files that pass isFileOK reach segyFiles, and totalTraces sums their trace counts to
	 * serve as the denominator of the progress percentage.
	 */
	protected ArrayList<String> fileNames = null;
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	protected long totalTraces = 0;
	protected long tracesDone = 0;

	// Segy dictionary
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	// Ensemble geometry
	protected boolean useGeometry = true;
	protected Table_Abstract headerTable = new Table_Memory();
	protected EnsembleHeaderTransformer geometry;

	// Ensemble file table
	protected Table_Abstract fileTable = new Table_Memory();
	protected int fileIdColumn;
	protected int fileNameColumn;
	protected int fileDirColumn;

	// Trace table
	protected TraceTable_Huge traceTable;
	/**
	 * Sums the row counts the trace table reports per appended ensemble, and is later written to
	 * the parameter file.
	 */
	protected long appendedTraces = 0;


	// Sequence numbers
	protected int sequenceNumber = 999; // This will increment across all files
	protected long defaultLimit = 999;

	// Spatial geometry
	protected double binSize = 25;

	/**
	 * count starts at 1e-40 so the mean sum / count in writeBins never divides by zero; an
	 * untouched bin yields 0 / 1e-40 = 0, and one hit gives 1 + 1e-40, which still prints as 1.0.
	 */
	protected class Bin{
		public double count = 1e-40;
		public double lowValue = 0;
		public double sum = 0;
		public double highValue = 0;
	}
	/**
	 * Both lists are indexed by (int)(x / binSize) and grow on demand in binTraces.
	 */
	protected ArrayList<Bin> coarseBins = new ArrayList<Bin>();
	protected ArrayList<Bin> fineBins = new ArrayList<Bin>();

	/**
	 * Must run after outputDir is final, because the trace table directory is created beneath it;
	 * the stored column indexes are used by processSegyFile for each file row.
	 */
	protected boolean setupTables(){
		try{
			fileTable.setName(strings[41]);
			fileIdColumn = fileTable.column_append(strings[4], DataType.Int);
			fileNameColumn = fileTable.column_append(strings[38], DataType.Text);
			fileDirColumn = fileTable.column_append(strings[2], DataType.Text);

			traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[21]);

			headerTable.setName(strings[25]);

			geometry = new EnsembleHeaderTransformer(headerTable, useGeometry);
			geometry.processAll = true;

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			// Every step method uses this pattern: log the exception, keep its message, set failed
			// and return false so execute stops at that step.
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	/**
	 * A file that fails isFileOK is dropped without an error, but an exception from any file
	 * aborts the whole load; a total of zero traces is rejected.
	 */
	protected boolean loadSegyFiles(){
		try{
			if(!parameters.stringList_exists(strings[47])){
				errorMessage = strings[28];
				failed = true;
				return false;
			}

			fileNames = parameters.stringList_get(strings[41]);

			for(String fn : fileNames){
				Segy s = new Segy();
				try{
					s.setFileName(fn);

					if(s.isFileOK()){
						s.setSegyDictionary(segyDictionary);

						segyFiles.add(s);
						totalTraces += s.traceCount();
					}

				}catch(Exception ex){
					// wrapError returns the same exception, so this rethrows it into the outer
					// catch.
					throw wrapError(ex);
				}
			}

			if(totalTraces < 1){
				errorMessage = strings[12];
				failed = true;
				return false;
			}

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	/**
	 * Depends on readOutputSuffix having set outputSuffix; the base path must exist and base +
	 * suffix must not, so the import always writes into a freshly created directory.
	 */
	protected boolean validateOutputPath(){
		try{
			if(!parameters.string_exists(strings[11])){
				errorMessage = strings[59];
				failed = true;
				return false;
			}

			basePath = parameters.string_get(strings[14]);

			if(! Tools_FileSystem.exists_path(basePath)){
				errorMessage = strings[7];
				failed = true;
				return false;
			}

			outputDir = basePath + "" + outputSuffix;

			if(Tools_FileSystem.exists_path(outputDir)){
				errorMessage = strings[34];
				failed = true;
				return false;
			}

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	/**
	 * Runs first in execute, so useGeometry (default true) is known before setupTables builds the
	 * geometry transformer. With geometry on, one entry is required; with it off, two other
	 * entries are required instead; two more entries are required either way.
	 */
	protected boolean checkDictionary(){
		try{
			useGeometry = parameters.bool_get(strings[51], true);

			if(! parameters.string_exists(strings[3])){
				errorMessage = strings[22];
				failed = true;
				return false;
			}

			String fileName = parameters.string_get(strings[0]);

			segyDictionary.setOpenFileName(fileName);

			if(! segyDictionary.isFileNameValid()){
				errorMessage = strings[31];
				failed = true;
				return false;
			}

			if(!segyDictionary.hasEntry(strings[17], strings[42])){
				errorMessage = strings[35];
				failed = true;
				return false;
			}

			try{
				if(useGeometry){
					if(!segyDictionary.hasEntry(strings[50], strings[50])){
						errorMessage = strings[49];
						failed = true;
						return false;
					}
				}else{
					if(!segyDictionary.hasEntry(strings[50], strings[40])){
						errorMessage = strings[32];
						failed = true;
						return false;
					}

					if(!segyDictionary.hasEntry(strings[50], strings[19])){
						errorMessage = strings[18];
						failed = true;
						return false;
					}
				}

				if(!segyDictionary.hasEntry(strings[50], strings[13])){
					errorMessage = strings[1];
					failed = true;
					return false;
				}

				if(!segyDictionary.hasEntry(strings[50], strings[36])){
					errorMessage = strings[55];
					failed = true;
					return false;
				}

			}catch(Exception ex){
				throw wrapError(ex);
			}

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	protected boolean readOutputSuffix(){
		try{
			if(!parameters.string_exists(strings[44])){
				errorMessage = strings[53];
				failed = true;
				return false;
			}

			outputSuffix = parameters.string_get(strings[37]);

			// Suffixes of length 0 or 1 are rejected.
			if(outputSuffix.length() <= 1){
				errorMessage = strings[23];
				failed = true;
				return false;
			}

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	@Override
	public boolean execute(IProgressMonitor monitor){
		try{
			if(!checkDictionary()) return false;

			if(!loadSegyFiles()) return false;

			if(!readOutputSuffix()) return false;

			if(!validateOutputPath()) return false;

			// The directory was confirmed absent by validateOutputPath; the returned path replaces
			// outputDir.
			outputDir = Tools_FileSystem.confirmSubDirectoryExists(basePath, outputSuffix);

			if(!setupTables()) return false;

			for(Segy s : segyFiles){
				// Cancellation is checked here per file and again inside processSegyFile per
				// chunk.
				if(!cancelled) processSegyFile(s, monitor);
			}

			// Appending is closed before the table is reopened through the wrapper; on
			// cancellation the entire output directory is removed.
			traceTable.finishedAppending(null);

			if(cancelled){
				Tools_FileSystem.deletePathIfExists(outputDir);
				errorMessage = strings[24];
				failed = true;
				return false;
			}

			traceTable = null;

			monitor.setMessage_Level1(strings[58]);
			TraceTable_Huge_Wrapper trcTable = new TraceTable_Huge_Wrapper(traceTablePath);

			monitor.setMessage_Level1(strings[56]);
			headerTable.saveToPath(outputDir);

			fileTable.saveToPath(outputDir);

			String dbBasePath = outputDir + "" + strings[45];
			DatabaseAccess csv = TableCopier.createDefaultAccessor(false, dbBasePath);

			// Elapsed milliseconds for the four copies are printed to standard output.
			long tm1 = System.currentTimeMillis();
			csv.copyTable(headerTable);
			csv.copyTable(headerTable, 0);
			csv.copyTable(fileTable);
			csv.copyTable(fileTable, 0);

			long tm2 = System.currentTimeMillis();
			System.out.println(strings[52] + Long.toString(tm2 - tm1));

			String dictPath = outputDir + "" + strings[33] + Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(dictPath);

			// Records the geometry flag, header row count, appended trace count, dictionary path
			// and the current date string beside the saved tables.
			ParameterTree pars = new ParameterTree();
			Date now = new Date();
			String nowString = now.toString();

			pars.bool_put(strings[6], useGeometry);
			pars.int_put(strings[46], headerTable.row_count());
			pars.long_put(strings[29], appendedTraces);
			pars.string_put(strings[27], strings[61]);
			pars.string_put(strings[0], dictPath);
			pars.string_put(strings[9], nowString);

			String parsFile = outputDir + "" + strings[15];
			pars.save(parsFile);

			String seisBaseName = outputDir + "" + strings[54];

			writeBins(coarseBins, strings[20]);

			writeBins(fineBins, strings[43]);

			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();failed = true;return false;
		}
	}

	/**
	 * The first line holds the bin count and binSize, followed by one line per bin with its mean
	 * and count. Example: two traces with end times 1000 and 1200 give a fine mean of 2200 / 2 =
	 * 1100, and a coarse mean of 2240 / 2 = 1120 because each coarse sum adds 20. Errors are
	 * logged only, so execute still returns true.
	 */
	protected void writeBins(ArrayList<Bin> bins, String fileSuffix){
		try{
			String fileName = outputDir + "" + fileSuffix;
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			int binCount = bins.size();
			writer.write(Integer.toString(binCount));
			writer.write(strings[26]);
			writer.write(Double.toString(binSize));
			writer.newLine();
			for(Bin bin : bins){
				double meanValue = bin.sum / bin.count;
				try{
					writer.write(Double.toString(meanValue));
					writer.write(strings[39]);
					writer.write(Double.toString(bin.count));
					writer.newLine();
				}catch(Exception ex){
					throw wrapError(ex);
				}
			}
			writer.close();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * The end time is the first sample coordinate with shifts plus sample interval times sample
	 * count; for example, 0 + 4 * 1500 = 6000. Only traces with flag 1, at least one sample,
	 * non-negative x and non-negative end time are counted.
	 */
	protected void binTraces(Ensemble ensemble){
		try{
			Tools_Ensemble.findFirstValidSample(ensemble);
			int numSamplesColumn = ensemble.dictionary().getEntryIndex(strings[57], strings[5]);
			int xColumn = ensemble.dictionary().getEntryIndex(strings[17], strings[10]);
			int inCrossFlagColumn = ensemble.dictionary().getEntryIndex(strings[17], strings[60]);
			for(int iTrc = 0; iTrc < ensemble.traceCount(); iTrc++){
				EnsembleTrace trace = ensemble.trace(iTrc);
				FloatArrayWrapper trcData = trace.data();
				int numSamples = trace.header().getInt(numSamplesColumn);
				double maxTime = trcData.getFirstSampleCoord_WithShifts() + trcData.getSampleInterval() * numSamples;
				double x = trace.header().getDouble(xColumn);
				int inlineFlag = trace.header().getInt(inCrossFlagColumn);
				if(inlineFlag == 1 && numSamples > 0 && x >= 0 && maxTime >= 0){
					// x = 130 with binSize 25 gives index 5, so both lists grow to at least six
					// bins.
					int iCoarse = (int)(x / binSize);
					while(iCoarse >= coarseBins.size()){
						try{
							coarseBins.add(new Bin());
						}catch(Exception ex){
							throw wrapError(ex);
						}
					}
					while(iCoarse >= fineBins.size()){
						try{
							fineBins.add(new Bin());
						}catch(Exception ex){
							throw wrapError(ex);
						}
					}

					Bin tBin = fineBins.get(iCoarse);
					Bin sBin = coarseBins.get(iCoarse);

					tBin.count++;
					tBin.sum += maxTime;

					sBin.count++;
					sBin.sum = sBin.sum + maxTime + 20.0;
				}
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Stamps each ensemble with the current file's sequence number and its starting trace number
	 * before geometry and binning. The trace table is created from the first ensemble that
	 * arrives. A failure is logged and that ensemble is skipped.
	 */
	protected void appendEnsemble(long traceNumber, Ensemble ensemble){
		try{
			Tools_Ensemble.setHeaderValue(ensemble, strings[17], strings[16], 0, sequenceNumber, 0);
			Tools_Ensemble.setHeaderLong(ensemble, strings[17], strings[30], 0, traceNumber, 1l);

			geometry.processEnsemble(ensemble);

			binTraces(ensemble);

			if(traceTable == null){
				traceTable = new TraceTable_Huge(traceTablePath, strings[17], ensemble, 8);
			}

			int numRowsAdded = traceTable.appendEnsemble(ensemble);
			appendedTraces += numRowsAdded;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Increments sequenceNumber before use, so with its start at 999 the first file gets id 1000.
	 * The method adds one file-table row, then reads the file in blocks of 2000 consecutive trace
	 * numbers into a reused ensemble.
	 */
	protected void processSegyFile(Segy segyFile, IProgressMonitor monitor){
		try{
			if(cancelled) return;

			String fileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
			File fle = new File(fileName);
			sequenceNumber++;

			// append to file table
			int row = fileTable.row_increment();
			fileTable.putInt(row, fileIdColumn, sequenceNumber);
			fileTable.putString(row, fileNameColumn, fle.getName());
			fileTable.putString(row, fileDirColumn, fle.getParent());

			// append traces
			Ensemble ensemble = new Ensemble();
			int nEnsTrc = 2000;
			long traceNumber = 0;

			long[] traceNumberBuffer = new long[nEnsTrc];
			segyFile.setSegyDictionary(segyDictionary);
			while(traceNumber < segyFile.traceCount()){
				if(cancelled) break;
				for(int i = 0; i < nEnsTrc; i++){
					try{
						traceNumberBuffer[i] = traceNumber + i;
					}catch(Exception ex){
						throw wrapError(ex);
					}
				}
				// Clears the traces left from the previous block so each ensemble holds only the
				// current one.
				ensemble.clearTraces(false);
				segyFile.populateEnsemble(ensemble, traceNumberBuffer, nEnsTrc, true, true);
				try{
					if(ensemble.traceCount() > 0){
						appendEnsemble(traceNumber, ensemble);
					}
				}catch(Exception ex){throw wrapError(ex);}

				// update the progress bar
				tracesDone += ensemble.traceCount();
				String msg = String.format(strings[48], tracesDone, headerTable.row_count());
				monitor.setMessage_Level1(msg);
				// For example, 2000 of 5000 traces done gives 40.0.
				monitor.setPercentDone(100.0 * tracesDone / totalTraces);
				// Advances by the full block size, whatever number of traces was actually read.
				traceNumber += nEnsTrc;
			}

			System.gc();

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception wrapError(Exception e){
		return e;
	}

	/**
	 * Holds 62 entries, filled once by the static initializer and indexed throughout the class.
	 */
	private static final String[] strings;
	// Decodes the string table: each encoded block is a chain of length-prefixed chunks,
	// every chunk XOR-ed with the block key and a repeating 7-value mask.
	static
	{
		String[] strs = new String[62];
		// si counts slots filled across both blocks, so the second block's strings follow the
		// first block's.
		int si = 0;
		String[] inputStrings = { "", "" };
		int[] blockKeys = { 25, 70 };
		int[] firstLengths = { 14, 9 };
		for(int block = 0; block < inputStrings.length; block++){
			String inputString = inputStrings[block];
			int strLen = inputString.length();
			// The first chunk's length comes from firstLengths; after that, each chunk's length is
			// read from the block itself.
			int workLen = firstLengths[block];
			int counter = 0;
			while(true){
				char outputChars[] = inputString.substring(counter, counter + workLen).toCharArray();
				for(int i=0;i<outputChars.length;i++){
					outputChars[i] ^= blockKeys[block] ^ (i % 7 == 0 ? 0x65 : (i % 7 == 1 ? 0x3f : (i % 7 == 2 ? 0x43 : (i % 7 == 3 ? 0x12 : (i % 7 == 4 ? 0x6b : (i % 7 == 5 ? 0xa : 0x4a))))));
				}
				// Interned, so equal decoded strings share one instance.
				strs[si++] = new String(outputChars).intern();
				counter += workLen;
				if(counter >= strLen) break;
				// The character right after a chunk gives the next chunk's length, and counter
				// then skips over it.
				workLen = inputString.charAt(counter);
				counter++;
			}
		}

		strings=strs;
	}
}
