/*
 * Imports a set of SEG-Y files into a new output directory, driven by parameters read from
 * ColumnMap. execute runs the steps in a fixed order: validateDictionary, loadFileList,
 * readOutputName, validatePaths, directory creation and initTables. It then reads each file in
 * blocks of 2000 traces, stamps file and position values into the headers, maps geometry, bins
 * trace durations by offset, and appends each block to a trace table. Afterwards it saves the
 * geometry and file tables, sends them to a database, and writes a parameter tree and two bin
 * files. Each check fails by putting a message in TableProvider, setting Tracer and returning
 * false.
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
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleTableMapper;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class SegyImportAction extends ActionBase
{
/////////////////////////////////////////////////////////////////
// TRANSFORMATION INPUT PARAMETER VALUES                      
    protected String           sourcePath = "";
    protected String           outputName = "";
    
    /**
     * Set by validatePaths to sourcePath joined directly to outputName, then replaced in execute
     * by the path confirmSubDirectoryExists returns; every output file is placed under it.
     */
    protected String           outputDirectory = "";
    /**
     * Created in initTables; the trace table and its wrapper are both built on this directory.
     */
    protected String			traceTableDirectory = "";
    
    protected ArrayList<String> fileNames = null;
    /**
     * Holds only the files that passed isFileOK in loadFileList, in list order.
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    /**
     * Sum of traceCount over the accepted files; it is the denominator of the progress percentage.
     */
    protected long totalTraceCount = 0;
    /**
     * Counts traces across all files and is never reset between files, so progress keeps rising
     * over the whole import.
     */
    protected long	processedTraceCount = 0;
    
    /**
     * One dictionary is shared by validateDictionary, every Segy in segyFiles, and the parameter
     * file written at the end.
     */
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    
    /**
     * Defaults to true and is overwritten in validateDictionary; it picks the required header
     * entries and is passed to the geometry mapper.
     */
    protected boolean geometryEnabled = true;
    protected Table_Abstract geometryTable = new Table_Memory();
    /**
     * Built in initTables, so appendEnsemble needs initTables to have run first.
     */
    protected EnsembleTableMapper geometry;
    
    /**
     * Gets one row per imported file, filled in importSegyFile through the three column indices
     * below.
     */
    protected Table_Abstract	fileTable = new Table_Memory();
    protected int				fileNumberColumn;
    protected int				fileNameColumn;
    protected int				fileDirectoryColumn;
    
    /**
     * Stays null until appendEnsemble creates it from the first ensemble that is appended.
     */
    protected TraceTable_Huge traceTable;
    protected long	appendedTraceCount = 0;
    
    /**
     * Incremented before each file is recorded, so the first file gets 1000, the second 1001, and
     * so on.
     */
    protected int 		fileNumber = 999;
    
    protected long		sampleLimit = 999;
    
    /**
     * Offset bin size; an offset of 60 with width 25 falls in bin 2.
     */
    protected double	binWidth = 25;
    
    /**
     * Indexed by offset bin; grows on demand in accumulateBins and stays the same length as
     * secondaryBins.
     */
    protected ArrayList<Bin> primaryBins = new ArrayList<Bin>();
    
    protected ArrayList<Bin> secondaryBins = new ArrayList<Bin>();
    
/////////////////////////////////////////////////////////////////
//  CLASS CONSTRUCTOR
	public SegyImportAction()
	{		
		rawTraces = strings[4];
		sectionEndField = 1024;
	}
	
////////////////// END OF METHOD //////////////////////////////

/////////////////////////////////////////////////////////////////
//                   OVERRIDE THIS METHOD
// Perform initializations that are necessary
// for the controller to execute

	@Override
	protected void onInit()
	{

	}
	
////////////////// END OF METHOD //////////////////////////////
	protected boolean initTables()
	{
		// Adds the file table columns and keeps their indices, creates the trace table
		// subdirectory, and builds the geometry mapper with the current geometryEnabled value. It
		// therefore needs validateDictionary and the final outputDirectory to be set before it
		// runs.
		try
		{
			fileTable.setName(strings[23]);
			fileNumberColumn = fileTable.column_append(strings[20], DataType.Int);
			fileNameColumn = fileTable.column_append(strings[33], DataType.Text);
			fileDirectoryColumn = fileTable.column_append(strings[19], DataType.Text);
			
			traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, strings[15]);
			
			geometryTable.setName(strings[13]);
			geometry = new EnsembleTableMapper(geometryTable, geometryEnabled);
			geometry.includeAllRows = true;
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
	}
	
/////////////////////////////////////////////////////////////////
// RETURNS: True if able to perform; False otherwise 

	protected boolean loadFileList()
	{

		// Builds a Segy for each listed file name and skips files that fail isFileOK without
		// reporting them. The step fails only if no accepted file holds any trace. Example: three
		// files, one rejected and the others holding 500 and 0 traces, give a total of 500 and the
		// step succeeds.
		try
		{
		    if (!ColumnMap.stringList_exists(strings[47]))
			{
				TableProvider = strings[27];
				Tracer = true;
				return false;
			}
			
			fileNames = ColumnMap.stringList_get(strings[23]);
			
			for(String fileName : fileNames)
			{
				Segy segy = new Segy();
				segy.setFileName(fileName);
				
				if (!segy.isFileOK())
				{
					continue;
				}
				
				// Each file reads its headers through the same shared dictionary.
				segy.setSegyDictionary(segyDictionary);
				segyFiles.add(segy);	
				
				totalTraceCount += segy.traceCount();			
			}
			
			if (totalTraceCount < 1)
			{
				TableProvider = strings[28];
				Tracer = true;
				return false;
			}
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
			
	}
	
////////////////// END OF METHOD //////////////////////////////
// RETURNS: True if able to perform; False otherwise 

	protected boolean validatePaths()
	{

		// Checks that the source path exists and that the target output directory does not yet
		// exist. outputName must already be read, because the target path is built from it.
		try
		{
		    
			if (!ColumnMap.string_exists(strings[5]))
			{
				TableProvider = strings[50];
				Tracer = true;
				return false;
			}
			
			sourcePath = ColumnMap.string_get(strings[42]);
			
			if (!Tools_FileSystem.exists_path(sourcePath))
			{
				TableProvider = strings[61];
				Tracer = true;
				return false;
			}
			
			// No separator is inserted, so the result depends on whether sourcePath ends with one.
			outputDirectory = sourcePath + ""  + outputName;
			
			if (Tools_FileSystem.exists_path(outputDirectory))
			{
				TableProvider = strings[2];
				Tracer = true;
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
			
	}
	
////////////////// END OF METHOD //////////////////////////////
// RETURNS: True if able to perform; False otherwise 

	protected boolean validateDictionary()
	{

		// Reads the geometry flag, which defaults to true when absent, and loads the dictionary
		// file named by a parameter. It then checks header entries in order, and the first missing
		// entry decides the message. With geometry on, one entry is required; with it off, two
		// other entries are required instead. Two further entries are checked in both cases.
		try
		{
		    geometryEnabled = ColumnMap.bool_get(strings[59], true);
		    
			if (!ColumnMap.string_exists(strings[37]))
			{
				TableProvider = strings[7];
				Tracer = true;
				return false;
			}
			
			String fileName = ColumnMap.string_get(strings[37]);
			
			segyDictionary.setOpenFileName(fileName);
			
			if (!segyDictionary.isFileNameValid())
			{
				TableProvider = strings[12];
				Tracer = true;
				return false;
			}
			
			
			if (!segyDictionary.hasEntry(strings[16], strings[53]))
			{
				TableProvider = strings[18];
				Tracer = true;
				return false;				
			}
			
			if (geometryEnabled)
			{
				if (!segyDictionary.hasEntry(strings[29], strings[13]))
				{
					TableProvider = strings[3];
					Tracer = true;
					return false;				
				}
			}
			else
			{
				if (!segyDictionary.hasEntry(strings[13], strings[8]))
				{
					TableProvider = strings[1];
					Tracer = true;
					return false;				
				}
				
				if (!segyDictionary.hasEntry(strings[13], strings[0]))
				{
					TableProvider = strings[41];
					Tracer = true;
					return false;				
				}
			}
			
			if (!segyDictionary.hasEntry(strings[13], strings[57]))
			{
				TableProvider = strings[40];
				Tracer = true;
				return false;				
			}
			
			if (!segyDictionary.hasEntry(strings[13], strings[35]))
			{
				TableProvider = strings[60];
				Tracer = true;
				return false;				
			}
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
			
	}
	
////////////////// END OF METHOD //////////////////////////////
// RETURNS: True if able to perform; False otherwise 

	protected boolean readOutputName()
	{

		// Rejects names of length 0 or 1; for example "A" fails and "AB" passes.
		try
		{
			if (!ColumnMap.string_exists(strings[11]))
			{
				TableProvider = strings[51];
				Tracer = true;
				return false;
			}
			
			outputName = ColumnMap.string_get(strings[49]);
			
			if (outputName.length() <= 1)
			{
				TableProvider = strings[55];
				Tracer = true;
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
			
	}
	
/////////////////////////////////////////////////////////////////
/**
 * RETURNS: True if able to perform the import; False otherwise 
 */
	@Override
	public boolean execute(IProgressMonitor  monitor)
	{
	    
		// The steps share state through fields, so their order matters: the dictionary and flag
		// come before the file list and tables, and the output name comes before path validation.
		try
		{	
			if (!validateDictionary()) return false;
			
			if (!loadFileList()) return false;
			
			if (!readOutputName()) return false;
			
			if (!validatePaths()) return false;
			
			// validatePaths has just confirmed the directory is absent, so it is created fresh
			// here.
			outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(sourcePath, outputName);	
			
			if (!initTables()) return false;
			
			for(Segy segy : segyFiles)
			{
				// statusLabel is tested before each file and again inside importSegyFile's block
				// loop, so setting it stops further reading.
				if (!statusLabel) importSegyFile(segy, monitor);
			}
	
			traceTable.finishedAppending(null);
			
			// When stopped, the whole output directory is deleted, so no partial import is left
			// behind, and the step reports failure.
			if (statusLabel)
			{
				Tools_FileSystem.deletePathIfExists(outputDirectory);
				TableProvider = strings[34];
				Tracer = true;
				return false;
			}
			
			// The appending table is released before a wrapper is opened over the same directory.
			traceTable = null;
			
			monitor.setMessage_Level1(strings[36]);
			
			new TraceTable_Huge_Wrapper(traceTableDirectory);
		
			monitor.setMessage_Level1(strings[26]);		
			// Both tables are written as files in the output directory before the database export.
			geometryTable.saveToPath(outputDirectory);
			fileTable.saveToPath(outputDirectory);

			String toPath = outputDirectory + "" + strings[54];
			// The database sits at a fixed name inside the output directory; each table is
			// exported as a definition and then its rows from row 0.
			DatabaseConnection dbConnect = DatabaseTransfer.defaultConnector(false, toPath);
			
			long t1 = System.currentTimeMillis();

			dbConnect.exportTable(geometryTable);
			dbConnect.exportRows(geometryTable, 0);
			dbConnect.exportTable(fileTable);
			dbConnect.exportRows(fileTable, 0);
			
			// The elapsed export time in milliseconds is printed to standard output.
			long t2 = System.currentTimeMillis();
			System.out.println(strings[30] + Long.toString(t2 - t1));
			
			// Points the dictionary's file name at the output directory; that path is also
			// recorded in the parameter tree.
			String dictionaryPath = outputDirectory + "" + strings[31] + Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(dictionaryPath);

			ParameterTree parameters = new ParameterTree();
			
			
			Date date = new Date();
            String dateString = date.toString();
            
            
			// The parameter tree records the geometry flag, geometry row count, appended trace
			// count, a fixed value, the dictionary path and the creation time from Date.toString.
			parameters.bool_put(strings[48], this.geometryEnabled);
			parameters.int_put(strings[24], geometryTable.row_count());
			parameters.long_put(strings[46], appendedTraceCount);
			parameters.string_put(strings[17], strings[56]);
			parameters.string_put(strings[39], dictionaryPath);
			parameters.string_put(strings[38],  dateString);
			
			String parametersPath = outputDirectory + "" + strings[9];		
			parameters.save(parametersPath);
			
			String reportPath = outputDirectory + "" + strings[58];
			
			// Writes one bin file per list, each named by the output directory plus a suffix.
			writeBins(primaryBins, strings[21]);
			writeBins(secondaryBins, strings[10]);
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			TableProvider = e.getMessage();
			Tracer = true;
			return false;
		}
			
	}
////////////////// END OF METHOD //////////////////////////////
	protected void writeBins(ArrayList<Bin> bins, String suffix)
	{
		// Writes a header line with the bin count, a separator and the bin width. It then writes
		// one line per bin with the average (sum divided by count), a separator and the count. A
		// bin with count 2 and sum 3.0 writes 1.5. Errors are logged and not rethrown.
		try
		{
			String abr = outputDirectory + "" + suffix;
			
	        BufferedWriter wtr = new BufferedWriter(new FileWriter(abr));
			
			wtr .write(Integer.toString(bins.size()));
			wtr.write(strings[52]);
			wtr .write(Double.toString(this.binWidth));
			
			wtr.newLine();
			
			for(Bin bin : bins)
			{
				double avg = bin.sum / bin.count;
								
				wtr.write(Double.toString(avg));
				wtr.write(strings[6]);
				wtr.write(Double.toString(bin.count));
				wtr.newLine();				
			}
			
			wtr.close();			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
////////////////// END OF METHOD //////////////////////////////
	protected void accumulateBins(Ensemble ensemble)
	{
		// For each valid trace, computes its duration as the shifted first-sample coordinate plus
		// sample interval times sample count. With values 0.1, 0.004 and 500 this gives 2.1. The
		// duration is added to the bin chosen by the trace offset.
		try
		{
			Tools_Ensemble.findFirstValidSample(ensemble);
			
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int numSamplesColumn = dictionary.getEntryIndex(strings[22], strings[32]);		
			int offsetColumn = ensemble.dictionary().getEntryIndex(strings[16], strings[25]);
			int validColumn = ensemble.dictionary().getEntryIndex(strings[16], strings[14]);
	
			for(int traceNumber = 0; traceNumber < ensemble.traceCount(); traceNumber ++)
			{
				EnsembleTrace trace = ensemble.trace(traceNumber);
				FloatArrayWrapper data = trace.data();
				int samples = trace.header().getInt(numSamplesColumn);
				double duration = data.getFirstSampleCoord_WithShifts();
				duration = duration + data.getSampleInterval() * samples;
				
				double offset = trace.header().getDouble(offsetColumn);
				
				int validTrace = trace.header().getInt(validColumn);
							
				// Traces are skipped unless the valid flag is exactly 1 and the sample count is
				// positive.
				if (validTrace != 1) continue;
				
				if (samples <= 0) continue;
				
				// Written as negations so that a NaN offset or duration is skipped as well as a
				// negative one.
				if (!(offset >= 0)) continue;
				
				if (!(duration >= 0)) continue;
			
				// The cast truncates, so offsets 0 to just under 25 fall in bin 0 when the width
				// is 25.
				int binNumber = (int)(offset / binWidth);
			
				while(binNumber >= primaryBins.size()) primaryBins.add(new Bin());
		
				while(binNumber >= secondaryBins.size()) secondaryBins.add(new Bin());
				
				// Both lists were just grown past binNumber, so these gets cannot go out of range;
				// bins that are skipped over stay empty.
				Bin binSec = (Bin) secondaryBins.get(binNumber);
				
				Bin binPrime = (Bin) primaryBins.get(binNumber);	

				binSec.count+= 1.0;
				binSec.sum += duration;
				
				binPrime.count+= 1.0;
				// A primary bin gets duration plus 20 for each trace, while a secondary bin gets
				// duration alone; their averages differ by 20.
				binPrime.sum = binPrime.sum + duration + 20.0;
				
			}
			

		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
	}
////////////////// END OF METHOD //////////////////////////////
	protected void appendEnsemble(long byteLocation, Ensemble ensemble)
	{
		// Stamps the file number and the block's starting trace into headers, feeds the geometry
		// mapper and the offset bins, and then appends the ensemble. The trace table is created
		// from the first ensemble seen, so later ensembles must match its layout. On an exception
		// the error is logged and the import carries on.
		try 
		{
									
			Tools_Ensemble.setHeaderValue(ensemble, strings[16], strings[43], 0, fileNumber, 0);
			
			Tools_Ensemble.setHeaderLong(ensemble, strings[16], strings[45], 0, byteLocation, 1);
			
			geometry.loadEnsemble(ensemble);
			
			accumulateBins(ensemble);
			
			if (traceTable == null)
			{
				traceTable = new TraceTable_Huge(traceTableDirectory, strings[16], ensemble, 8);
			}
			
			int appended = traceTable.appendEnsemble(ensemble);
			
			appendedTraceCount += appended;
			
		} 
		catch(Exception e) 
		{
			ExceptionMonitor.add(e);
		}		
	}
////////////////// END OF METHOD //////////////////////////////

	protected void importSegyFile(Segy segy, IProgressMonitor monitor)
	{
		// Records the file in fileTable and then reads it in blocks of 2000 trace numbers. A file
		// of 4500 traces is read from starts 0, 2000 and 4000. Errors are logged and the next file
		// is still imported.
		try
		{
			if (statusLabel) return;
			
			String filePath = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			
			File file = new File(filePath);
			
			fileNumber ++;
			
			int row = fileTable.row_increment();
			
			fileTable.putInt(row, fileNumberColumn, fileNumber);
			fileTable.putString(row, fileNameColumn, file.getName());
			fileTable.putString(row, fileDirectoryColumn, file.getParent());
			
			Ensemble ensemble = new Ensemble();
			
			int gatherSize = 2000;
			long[] traceNumbers = new long[gatherSize];
			
			segy.setSegyDictionary(segyDictionary);
			
			for(long startingTrace = 0; startingTrace < segy.traceCount(); startingTrace += gatherSize)
			{
				if (statusLabel) break;
				
				// The array is refilled for every block with consecutive numbers from
				// startingTrace.
				for(int index = 0; index < gatherSize; index ++)
				{
					traceNumbers[index] = startingTrace + index;
				}
				
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, traceNumbers, gatherSize, true, true);
				
				// Blocks holding one trace or none are not appended, but their traces still count
				// toward progress.
				if (ensemble.traceCount() > 1)
				{
					appendEnsemble(startingTrace, ensemble);
				}
				
				processedTraceCount += ensemble.traceCount();
				String message = String.format(strings[44], processedTraceCount, geometryTable.row_count());
				monitor.setMessage_Level1(message);
				// For example, 3000 processed traces out of 6000 give 50 percent.
				double pct = 100.0 * (double)processedTraceCount / (double)totalTraceCount;
				monitor.setPercentDone(pct);
			}
			
			System.gc();

		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
////////////////// END OF METHOD //////////////////////////////
	protected class Bin
	{
		/**
		 * The tiny starting count keeps the division in writeBins finite, so an empty bin writes
		 * an average of 0 instead of NaN.
		 */
		public double count = 1e-40;
		public double minimum = 0;
		public double sum = 0;
		public double maximum = 0;
	}
	
    /**
     * Filled once by the static initializer below; messages and parameter and header names used
     * throughout the class come from it by index.
     */
    private static final String[] strings;
    
    // Decodes the string table: two encoded blobs, each a run of
    // length-prefixed parts XORed with a per-blob key and a 7-entry mask.
    static {
    	// Holds up to 62 entries; the number of parts in both blobs together must not exceed this.
    	String[] decoded = new String[62];
    	int count = 0;
    	String blob = "";
    	int blobLength = "".length();
    	char partLength = '\t';
    	int position = -1;
    	int key = 119;
    	boolean secondBlob = false;
    	// Each pass skips the length character at position, takes partLength characters, and
    	// transforms each character by XOR with key XOR mask, where the mask depends on the
    	// character's index mod 7.
    	while (true) {
    		position++;
    		char[] chars = blob.substring(position, position + partLength).toCharArray();
    		for (int index = 0; index < chars.length; index++) {
    			int mask;
    			switch (index % 7) {
    				case 0:
    					mask = 16;
    					break;
    				case 1:
    					mask = 99;
    					break;
    				case 2:
    					mask = 102;
    					break;
    				case 3:
    					mask = 44;
    					break;
    				case 4:
    					mask = 11;
    					break;
    				case 5:
    					mask = 57;
    					break;
    				default:
    					mask = 20;
    					break;
    			}
    			chars[index] = (char) (chars[index] ^ (key ^ mask));
    		}
    		decoded[count++] = new String(chars).intern();
    		position += partLength;
    		// The character right after a part gives the length of the next part; once the first
    		// blob is used up, the loop restarts on the second blob with its own key and first
    		// length, and it ends after the second blob.
    		if (position < blobLength) {
    			partLength = blob.charAt(position);
    			continue;
    		}
    		if (secondBlob) {
    			break;
    		}
    		blob = "";
    		blobLength = "".length();
    		partLength = ',';
    		position = -1;
    		key = 34;
    		secondBlob = true;
    	}
    	strings = decoded;
    }

}
