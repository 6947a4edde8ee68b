/*
 * Imports a list of SEG-Y files into a new workspace folder. It checks the parameters and header
 * dictionary, opens the readable files and creates the output folder, then reads each file in
 * batches of 2000 traces. Each batch is stamped with file and trace identifiers, given geometry,
 * folded into offset-binned time averages and appended to a large trace table. Afterwards the
 * header and file-index tables are saved as files and into a database, a parameter tree describing
 * the workspace is written, and two bin text files are exported. The steps share state through
 * instance fields, so run calls them in a fixed order.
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
import com.BrasaLin.Geometry.GeometryBuilder;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds optimized trace table segy workspace.
 */
public class SegyImportAction3 extends ActionBase
{
	protected String baseDirectory = "";
	protected String outputName = "";
	protected String outputPath = "";
	/**
	 * outputPath is the workspace folder itself; outputDir is the subfolder made by prepareTables
	 * that receives the trace table.
	 */
	protected String outputDir = "";
	
	protected ArrayList<String> fileNames = null;
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	
	/**
	 * totalTraces sums the trace counts of accepted files and is the denominator for progress;
	 * processedTraces grows by each batch's trace count.
	 */
	protected long totalTraces = 0;
	protected long processedTraces = 0;
	
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	
	protected boolean useHeaderCheck = true;
	
	protected Table_Abstract headerTable = new Table_Memory();
	protected GeometryBuilder geometry;
	protected Table_Abstract traceIndexTable = new Table_Memory();
	
	protected int fileIndexColumn;
	protected int fileNameColumn;
	protected int fileDirColumn;
	
	/**
	 * Created lazily from the first appended ensemble, so it stays null until some batch is
	 * appended.
	 */
	protected TraceTable_Huge traceTableWriter;
	
	/**
	 * Sum of the counts returned by the trace table for each appended batch; saved into the
	 * workspace parameter tree.
	 */
	protected long appendedCount = 0;
	/**
	 * Incremented before each file is registered, so the first file gets 1000, the second 1001.
	 */
	protected int fileSequence = 999;
	protected long defaultLimit = 999;
	
	/**
	 * Offset width of one bin: an offset of 60 falls in bin 2 because (int)(60 / 25) is 2.
	 */
	protected double binWidth = 25.0;
	
	/**
	 * Both lists are indexed by bin number and grown together; primaryBins sums each time plus 20,
	 * secondaryBins sums raw times.
	 */
	protected ArrayList<Bin> primaryBins = new ArrayList<Bin>();
	protected ArrayList<Bin> secondaryBins = new ArrayList<Bin>();
	
	private static final String[] STRINGS;
	
	// Decodes the encoded string table, read as length-prefixed chunks from two sources.
	static
	{
		String[] decoded = new String[62];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		int chunkLength = 8;
		int position = -1;
		int key = 14;
		boolean secondSource = false;
		while (true)
		{
			position++;
			// Each chunk is XORed character by character with the key combined with a mask chosen
			// by the character's position modulo 7.
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 45;
						break;
					case 2:
						mask = 40;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 56;
						break;
					case 5:
						mask = 20;
						break;
					default:
						mask = 48;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < sourceLength)
			{
				// The character after a chunk gives the next chunk's length; when the first source
				// runs out, decoding switches once to the second source with its own key and chunk
				// length.
				chunkLength = source.charAt(position);
				continue;
			}
			if (secondSource) break;
			secondSource = true;
			source = "";
			sourceLength = source.length();
			chunkLength = 18;
			position = -1;
			key = 98;
		}
		STRINGS = decoded;
	}
	
	protected class Bin
	{
		public double count = 1e-40; // tiny start value avoids division by zero for empty bins.
		public double unusedValue = 0.0;
		public double sum = 0.0;
		public double unusedTotal = 0.0;
	}
	
	/**
	 * Sets the action name and a memory requirement of 1024; all parameter reading happens later
	 * in run.
	 */
	public SegyImportAction3()
	{
		actionName = STRINGS[36];
		memoryRequirement = 1024;
	}
	
	@Override
	protected void initialize() 
	{
	}
	
	/**
	 * Adds three columns to the file-index table (integer sequence, file name, parent directory),
	 * creates the trace-table subfolder and builds the geometry over the header table. Must run
	 * after the output folder exists.
	 */
	protected boolean prepareTables()
	{
		try
		{
			traceIndexTable.setName(STRINGS[41]);
			fileIndexColumn = traceIndexTable.column_append(STRINGS[19], DataType.Int);
			fileNameColumn = traceIndexTable.column_append(STRINGS[1], DataType.Text);
			fileDirColumn = traceIndexTable.column_append(STRINGS[42],  DataType.Text);
			
			String path = Tools_FileSystem.confirmSubDirectoryExists(outputPath, STRINGS[28]);
			outputDir = path;
		
			headerTable.setName(STRINGS[44]);
			// Relies on validateDictionary having already set useHeaderCheck from the parameters.
			geometry = new GeometryBuilder(headerTable, useHeaderCheck);
			geometry.enabled = true;
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);	
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
	}
	
	/**
	 * Builds a Segy reader per listed file name, keeps only those passing the file check, attaches
	 * the shared dictionary and totals their traces.
	 */
	protected boolean openSegyFiles()
	{
		try
		{
			if(parameters.stringList_exists(STRINGS[0])==false)
			{
				errorMessage = STRINGS[40];
				errorOccurred = true;
				return false;
			}
			
			fileNames = parameters.stringList_get(STRINGS[0]);
			
			for (String fileName : fileNames)
			{
				Segy segy = new Segy();
				segy.setFileName(fileName);
				// Files failing the check are skipped without an error and add nothing to
				// totalTraces.
				if(segy.isFileOK()==false)  continue;
				segy.setSegyDictionary(segyDictionary);
				segyFiles.add(segy);
				totalTraces = totalTraces + segy.traceCount();
			}
			
			// Fails only when every file was skipped or the accepted files hold no traces at all.
			if(totalTraces<1L)
			{
				errorMessage = STRINGS[22];
				errorOccurred = true;
				return false;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Needs outputName from readSuffix. Refuses an output folder that already exists, so an import
	 * never writes into earlier results; the folder itself is created later in run.
	 */
	protected boolean resolveOutputPath()
	{
		try
		{
			if(parameters.string_exists(STRINGS[29])==false)
			{
				errorMessage = STRINGS[13];
				errorOccurred = true;
				return false;
			}
		
			baseDirectory = parameters.string_get(STRINGS[51]);
			if(Tools_FileSystem.exists_path(baseDirectory)==false)
			{
				errorMessage = STRINGS[61];
				errorOccurred = true;
				return false;
			}
			
			outputPath = baseDirectory+""+outputName;
			if(Tools_FileSystem.exists_path(outputPath)==true)
			{
				errorMessage = STRINGS[16];
				errorOccurred = true;
				return false;
			}
		
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
		
		return true;
	}
	
	protected boolean validateDictionary()
	{
		try
		{
			// Defaults to true when the parameter is absent.
			useHeaderCheck = parameters.bool_get(STRINGS[26], true);
		
			if(parameters.string_exists(STRINGS[50])==false)
			{
				errorMessage = STRINGS[3];
				errorOccurred = true;
				return false;
			}
			
			String scriptName = parameters.string_get(STRINGS[7]);
			segyDictionary.setOpenFileName(scriptName);
			if(segyDictionary.isFileNameValid()==false)
			{
				errorMessage = STRINGS[48];
				errorOccurred = true;
				return false;
			}
			
			if(segyDictionary.hasEntry(STRINGS[9], STRINGS[30])==false)
			{
				errorMessage = STRINGS[20];
				errorOccurred = true;
				return false;
			}
			
			// The required entries depend on whether the header check is enabled.
			if(useHeaderCheck==true)
			{
				if(segyDictionary.hasEntry(STRINGS[39], STRINGS[39])==false)
				{
					errorMessage = STRINGS[17];
					errorOccurred = true;
					return false;
				}
			} 
			else
			{
				if(segyDictionary.hasEntry(STRINGS[39], STRINGS[45])==false)
				{
					errorMessage = STRINGS[37];
					errorOccurred = true;
					return false;
				}
				if(segyDictionary.hasEntry(STRINGS[39], STRINGS[32])==false)
				{
					errorMessage = STRINGS[34];
					errorOccurred = true;
					return false;
				}
			}

			if(segyDictionary.hasEntry(STRINGS[39], STRINGS[11])==false)
			{
				errorMessage = STRINGS[15];
				errorOccurred = true;
				return false;
			}
			
			if(segyDictionary.hasEntry(STRINGS[39], STRINGS[10])==false)
			{
				errorMessage = STRINGS[54];
				errorOccurred = true;
				return false;
			}
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
		
		return true;
	}

	
	/**
	 * Reads the output folder name; names of zero or one character are rejected.
	 */
	protected boolean readSuffix()
	{
		
		try
		{
			// read name of output folder
			if(parameters.string_exists(STRINGS[55])==false)
			{
				errorMessage = STRINGS[57];
				errorOccurred = true;
				return false;
			}
		
			outputName = parameters.string_get(STRINGS[21]);
			if(outputName.length()<=1)
			{
				errorMessage = STRINGS[4];
				errorOccurred = true;
				return false;
			}
		
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Order matters: dictionary checks set useHeaderCheck, readSuffix supplies outputName for
	 * resolveOutputPath, and prepareTables needs the created folder. Any failing step leaves
	 * errorMessage set and returns false.
	 */
	@Override
	public boolean run(IProgressMonitor monitor)
	{
		try
		{
			if(validateDictionary()==false) return false;
			if(openSegyFiles()==false) return false;
			if(readSuffix()==false) return false;
			if(resolveOutputPath()==false) return false;
		
			// Creates the workspace folder and replaces outputPath with the path returned by the
			// file-system helper.
			outputPath = Tools_FileSystem.confirmSubDirectoryExists(baseDirectory, outputName);
			
			if(prepareTables()==false) return false;
			
			for (Segy segy : segyFiles)
			{
				if(cancelled==true)  break; // break out on cancel
				importSegy(segy, monitor);
			}
			
			// The trace table is finished even after a cancel, before the partly written folder is
			// deleted below.
			traceTableWriter.finishedAppending(null);
			
			if(cancelled)
			{
				// Cancelling discards the whole workspace folder and reports failure.
				Tools_FileSystem.deletePathIfExists(outputPath);
				errorMessage = STRINGS[5];
				errorOccurred = true;
				return false;
			}
						
			traceTableWriter = null;
			
			monitor.setMessage_Level1(STRINGS[43]);
			
			TraceTable_Huge_Wrapper wrapper = new TraceTable_Huge_Wrapper(outputDir);
			
			monitor.setMessage_Level1(STRINGS[56]);
			// Both tables are saved as files and then copied into a database inside the workspace;
			// the elapsed insert time in milliseconds is printed.
			headerTable.saveToPath(outputPath);
			traceIndexTable.saveToPath(outputPath);
    		
    		String path = outputPath+""+STRINGS[38];
    		Database db = JdbcTools.createDefault(false, path);
    		long t1 = System.currentTimeMillis();
    		
    		db.createTable(headerTable);
    		db.insertRows(headerTable, 0);
    		db.createTable(traceIndexTable);
    		db.insertRows(traceIndexTable, 0);
			
    		long t2 = System.currentTimeMillis();
			System.out.println(STRINGS[12]+Long.toString(t2-t1));
			
			// Create and save the script dictionary.
			path = outputPath+""+STRINGS[14]+Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(path);
			
			// Records the header-check flag, header row count, total appended traces, dictionary
			// path and a timestamp.
			ParameterTree dictionary = new ParameterTree();
			Date d = new Date();
			String rightNow = d.toString();
			dictionary.bool_put(STRINGS[8], useHeaderCheck);
			dictionary.int_put(STRINGS[59], headerTable.row_count());
			dictionary.long_put(STRINGS[58], appendedCount);
			dictionary.string_put(STRINGS[53], STRINGS[46]);
			dictionary.string_put(STRINGS[7], path);
			dictionary.string_put(STRINGS[27], rightNow);
			
			// Save Workspace
			path = outputPath+""+STRINGS[33];
			dictionary.save(path);
			
			// Export Bin Files
			path = outputPath+""+STRINGS[47];
			writeBinFile(primaryBins, STRINGS[49]);
			writeBinFile(secondaryBins, STRINGS[24]);
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes a header line with the bin count and bin width, then one line per bin with its mean
	 * time and count. Example: a primary bin holding times 100 and 140 has sum 280 and count 2
	 * plus 1e-40, giving a mean of about 140; a filler bin prints mean 0, since 0 divided by 1e-40
	 * is 0.
	 */
	protected void writeBinFile(ArrayList<Bin> bins, String name)
	{
		try
		{
			String path = outputPath+""+name;
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));
			
			// Write primary header with number of elements and value of bin width.
			writer.write(Integer.toString(bins.size()));
			writer.write(STRINGS[31]);
			writer.write(Double.toString(binWidth));
			writer.newLine();
			
			for (Bin bin : bins)
			{
				double num = bin.sum / bin.count;
				writer.write(Double.toString(num));
				writer.write(STRINGS[35]);
				writer.write(Double.toString(bin.count));
				writer.newLine();
			}
			
			writer.close();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Reads shift, offset and flag header positions from the ensemble's dictionary, then adds each
	 * qualifying trace's time to the bin for its offset. Errors are logged and the batch's bin
	 * updates stop.
	 */
	protected void accumulateBins(Ensemble ensemble)
	{
		try
		{
			Tools_Ensemble.findFirstValidSample(ensemble);
			
			int shiftIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[52]);
			int offsetIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[6]);
			int flagIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[23]);
			
			// Accumulate the sum and count for each bin.
			for (int ndx = 0; ndx < ensemble.traceCount(); ndx++)
			{
				EnsembleTrace trace = ensemble.trace(ndx);
				FloatArrayWrapper data = trace.data();
				
				int shift = trace.header().getInt(shiftIndex);
				// Time of the shifted sample: first sample coordinate plus shift sample intervals,
				// e.g. first coordinate 0, interval 4 and shift 25 give 100.
				double time = data.getFirstSampleCoord_WithShifts()+data.getSampleInterval()*shift;
								
				double offset = trace.header().getDouble(offsetIndex);
				int flag = trace.header().getInt(flagIndex);
				
				// Only traces with flag 1, positive shift, and non-negative offset and time are
				// binned.
				if(!(flag==1 && shift>0 && offset>=0.0 && time>=0.0)) continue;
				
				Bin bin;
				int binNum = (int)(offset / binWidth);
				// Lists grow with fresh bins up to binNum, so bins that are skipped over remain
				// empty fillers.
				while (binNum >= primaryBins.size())
				{
					primaryBins.add(new Bin());
				}
				while (binNum >= secondaryBins.size())
				{
					secondaryBins.add(new Bin());
				}
				Bin bin2 = secondaryBins.get(binNum);
				bin = primaryBins.get(binNum);
				bin2.count += 1.0;
				bin2.sum += time;
				
				bin.count += 1.0;
				// Primary bins add 20 to each time, so their means run 20 above the matching
				// secondary means.
				bin.sum = bin.sum + time + 20.0;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Stamps the traces with the current file sequence and the batch's starting trace index with a
	 * step of 1L, applies geometry, updates the bins, then appends to the trace table. A failure
	 * is logged and the import carries on with the next batch.
	 */
	protected void appendEnsemble(long segyId, Ensemble ensemble)
	{
		try
		{
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[18], STRINGS[25], 0, fileSequence, 0);
			Tools_Ensemble.setHeaderLong(ensemble, STRINGS[18], STRINGS[2], 0, segyId, 1L);
			
			geometry.applyGeometry(ensemble);
			
			accumulateBins(ensemble);
			
			if(traceTableWriter==null)
				traceTableWriter = new TraceTable_Huge(outputDir, STRINGS[18], ensemble, 8);
			
			int count = traceTableWriter.appendEnsemble(ensemble);
			appendedCount += count;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Registers the file in the file-index table, then reads it batch by batch into one reused
	 * ensemble, updating progress after each batch. Returns at once if already cancelled.
	 */
	protected void importSegy(Segy segy, IProgressMonitor monitor)
	{
		try
		{
			if(cancelled) return;
			String path = Tools_FileSystem.convertToUnixFileName(segy.fileName());
		
			File f = new File(path);
			
			int row = traceIndexTable.row_increment();
			
			// Incremented before use, so the sequence stored here matches the one stamped on this
			// file's traces.
			fileSequence++;
			traceIndexTable.putInt(row, fileIndexColumn, fileSequence);
			traceIndexTable.putString(row, fileNameColumn, f.getName());
			traceIndexTable.putString(row, fileDirColumn,  f.getParent());
			
			Ensemble ensemble = new Ensemble();
			
			int ticketSize = 2000;
			long ticket = 0;
			long[] ticketArray = new long[ticketSize];
			
			segy.setSegyDictionary(segyDictionary);
			
			// Using segy module.
			while(ticket<segy.traceCount())
			{
				if(cancelled) break;
				// Fills 2000 consecutive trace indices starting at ticket: 0 to 1999, then 2000 to
				// 3999, until ticket reaches the file's trace count.
				for (int i = 0; i < ticketSize; i++)
				{
					ticketArray[i] = ticket + i;
				}

				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, ticketArray, ticketSize, true, true);
				
				// A batch is appended only when it holds more than one trace, but its traces still
				// count toward progress.
				if(ensemble.traceCount()>1) appendEnsemble(ticket, ensemble);
				
				processedTraces += ensemble.traceCount();
				String message = String.format(STRINGS[60], processedTraces, headerTable.row_count());
				monitor.setMessage_Level1(message);
				// Example: 3000 processed of 12000 total shows 25 percent.
				monitor.setPercentDone(100.0*processedTraces / (double)totalTraces);
				
				ticket = ticket + ticketSize;
			}
			
			System.gc();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


}
