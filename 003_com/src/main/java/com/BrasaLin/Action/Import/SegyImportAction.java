/*
 * Imports a list of SEG-Y files into the open project, adding their traces to the project's trace
 * table and their shot and receiver data to its tables. execute runs the steps in order:
 * validateParameters checks the header dictionary, loadSegyFiles builds the accepted file list,
 * and openTables loads the project tables and positions the trace appender at the end.
 * importSegyFile then reads each file in blocks of 2000 traces, RMS-normalizes each block and
 * hands it to writeEnsemble. writeEnsemble stamps headers, feeds the shot and receiver parsers and
 * appends the block, and with compressed output also writes byte-scaled interpolated samples to a
 * separate file. Counters and header ranges are kept in fields across blocks and files, then saved
 * to the database and statistics at the end.
 */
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
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.CoordinateFit;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.RefractionResultsWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class SegyImportAction extends ActionBase {
	/**
	 * Replaced in execute by a project parameter, so the initial false only matters before execute
	 * runs; it selects the compressed path in importSegyFile and writeEnsemble.
	 */
	public boolean compressedOutput = false;

    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected TableParser shotParser;
    protected TableParser receiverParser;
    protected TraceTable_Huge_Wrapper traceTableWrapper;
    protected TraceTable_Huge traceTable;
    protected String projectFolder;

    protected ArrayList<String> segyFileNames;
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    protected Table_Abstract segyFileTable;
    protected Table_Abstract importedFileTable;

    /**
     * Column positions in segyFileTable stay -1 until openTables resolves them, and openTables
     * fails if any of the three is still negative.
     */
    protected int indexColumn = -1;
    protected int nameColumn = -1;
    protected int folderColumn = -1;

    protected int importNameColumn = -1;
    protected int importFolderColumn = -1;

    /**
     * Set in openTables to 999 plus the existing row count and incremented before each file is
     * recorded, so with 3 rows already present the first new file gets number 1003.
     */
    protected int fileCount;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected Grid3D_Conversion gridConversion;
    
	/**
	 * Sum of traceCount over the files loadSegyFiles accepts; used as the denominator of the
	 * progress percentage.
	 */
	protected long totalTraces = 0;
	protected long tracesWritten = 0;   // traces written so far in this import sessions
	/**
	 * Accumulates the values returned by appendEnsemble; saveStatistics adds it to the stored
	 * trace count.
	 */
	protected long appendedCount = 0;
	
	/**
	 * Starting at the opposite extremes lets the first header value seen set both bounds;
	 * openTables then seeds them from the stored statistics so the range spans earlier imports
	 * too.
	 */
	protected int maxHeaderValue = Integer.MIN_VALUE;
	protected int minHeaderValue = Integer.MAX_VALUE;
	
	protected float[] buffer;			// input trace is copied into here for interpolation
	protected float[] interpolated;	   // output trace written to the compressed file
	
	protected int inputSampleCount;	    // how many samples in trace array prior to interpolation
	protected float sampleInterval;		// sample interval of the input trace, prior to interpolation
	
	protected int compressedSamples;		// how many samples in each trace in the compressed file
	protected float compressedSampleInterval; // interval between interpolated samples
	protected float traceDuration;
	
	protected int inputCapacity;	// buffer must be allocated this large to accomodate the input trace, prior to interpolation
	protected int outputSampleCount;	
	
	/**
	 * With 10 samples per block each record is 4 scale bytes plus 10 sample bytes, 14 bytes in
	 * all.
	 */
	protected int samplesPerBlock = 10;	// each record in the compressed file contains this many samples
	/**
	 * blockCount, blockRecordSize and bytesPerTrace are all recomputed by initCompression before
	 * each compressed write.
	 */
	protected int blockCount;			// how many records are needed for each compressed trace
	protected int blockRecordSize;		// number of bytes needed for each record, which includes scale and samples
	protected int bytesPerTrace;		// how many bytes should be written to the compressed file for each trace
	/**
	 * Taken from the trace table row count when compressed output is on, and advanced after each
	 * file by the traces written, so row numbers stamped in writeEnsemble continue after rows
	 * already stored.
	 */
	protected long existingRowCount; // used to track rows if trace file already exists		
	
	
	protected RmsNormalizeWorker amplitudeWorker = new RmsNormalizeWorker();
	protected CubicTraceInterpolator interpolator  = new CubicTraceInterpolator();

	/**
	 * Lookup table filled once by the static initializer; every message, header name, column name
	 * and file suffix below is taken from it by index.
	 */
	private static final String[] strings;

	// decodes the text table: chunks prefixed by their length, each character xor-ed with a rotating key
	static {
		// Results go into a fixed array of 89 slots, filled in the order the chunks appear.
		String[] decoded = new String[89];
		int count = 0;
		String[] encoded = { "", "" };
		char[] firstLengths = { '\u0019', '\u0014' };
		for (int part = 0; part < encoded.length; part++) {
			String data = encoded[part];
			int length = data.length();
			// Each part's first chunk length comes from firstLengths, and later chunk lengths are
			// read from the character that follows each chunk.
			char chunkLength = firstLengths[part];
			int position = -1;
			while (true) {
				// position starts at -1 and is incremented here, which steps past the length
				// character read at the end of the previous pass.
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					// The key cycles through seven values by the character's index within its
					// chunk, so the cycle restarts at every chunk.
					switch (i % 7) {
						case 0:
							key = 118;
							break;
						case 1:
							key = 33;
							break;
						case 2:
							key = 49;
							break;
						case 3:
							key = 17;
							break;
						case 4:
							key = 8;
							break;
						case 5:
							key = 46;
							break;
						default:
							key = 7;
							break;
					}
					chars[i] = (char) (chars[i] ^ (43 ^ key));
				}
				// intern() makes equal entries share one String instance.
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				// Stops when the position after the chunk reaches the end of the part's data, so
				// no length character is read past it.
				if (position >= length) {
					break;
				}
				chunkLength = data.charAt(position);
			}
		}
		strings = decoded;
	}
	
	/**
	 * Configures the base action to run in the background without needing a selection, not to be
	 * undoable, and to log its use.
	 */
	public SegyImportAction() {
        isUsageLogged = true;
        helpID = strings[13];
        isUndoable = false;
        actionFlags = 512;

        runsInBackground = true;
        requiresSelection = false;
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
		Tools.helpNullAvoidAntLicense();
        try {
            // validate input and setup

            if (!validateParameters()) {
                return false;
            }

            if (!loadSegyFiles()) {
                return false;
            }

            // The mode and the starting row count are read before openTables, so existingRowCount
            // comes from the context's trace data, not from the traceTable field opened later.
            this.compressedOutput = RefractionContext.instance().projectParameters().bool_get(strings[27], false);
            if (this.compressedOutput) {
                this.existingRowCount = RefractionContext.instance().traceData().traceTable().rowCount();
            }

            RefractionContext context = RefractionContext.instance();
            projectFolder = context.projectFolder;

            if (!openTables()) {
					return false;
            }

            
            // import the SEGY

            for (Segy segy : segyFiles) {
                // Cancellation is checked before each file and inside each file's block loop, so a
                // cancel stops after the current block.
                if (!cancelled) {
                    importSegyFile(segy, monitor);
                }
            }

            // Appending is finished and indexers rebuilt even after a cancel, so traces already
            // appended stay visible although the tables and statistics below are not saved.
            traceTable.finishedAppending(null);
            RefractionContext.instance().refreshTraces();
            RefractionContext.instance().traceData().recreateIndexers();
           
            
            // save tables
            
            if (cancelled) {
                errorMessage = strings[25];
                errorOccurred = true;
                return false;
            }

            segyFileTable.saveToPath(RefractionContext.instance().projectPath());
            importedFileTable.saveToPath(RefractionContext.instance().projectPath());
            
            // Missing values are filled before saveTables so the database receives the completed
            // shot and receiver rows.
            fillMissingValues(shotTable);
            fillMissingValues(receiverTable);
            saveTables();
            saveStatistics();

            RefractionContext.instance().setModified(false);

            context.openNavigation();
            // The coordinate fit is built from the context's fit points, values and limits only
            // when the project has geometry.
            if (context.hasGeometry()) {
                context.buildGeometry();

                CoordinateFit coordinateFit = new CoordinateFit();
                coordinateFit.setPoints(context.fitPoints);
                coordinateFit.setValues(context.fitValues);
                coordinateFit.setLimits(context.fitMinimum, context.fitMaximum);
                context.setCoordinateFit(coordinateFit);
            }

            new RefractionResultsWindow(false, true);
			

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Loads every table and value the import loop writes to; on any exception it stores the
     * exception's message as the error message and returns false, leaving later fields unset.
     */
    protected boolean openTables() {
        try {
            String tablesFolder = RefractionContext.instance().projectPath() + "";

            try {
				segyFileTable = Table_Memory.readTable(tablesFolder, strings[44]);
				if (segyFileTable == null)
					throw new Exception(strings[66]);
            } catch (Exception e) {
				// wrapException returns its argument unchanged, so this rethrows the original
				// exception to the outer catch.
				throw wrapException(e);
            }
                   
            // The file table's row count fixes the numbering base before any rows are added this
            // session.
            fileCount = 999 + segyFileTable.row_count();
          
            indexColumn = segyFileTable.column_indexOfColumn(strings[23]);
            nameColumn = segyFileTable.column_indexOfColumn(strings[84]);
            folderColumn = segyFileTable.column_indexOfColumn(strings[40]);

            if ((indexColumn < 0) || (nameColumn < 0) || (folderColumn < 0))
				throw new Exception(strings[6]);

            String importFileName = strings[17];
            String importFilePath = RefractionContext.instance().projectPath() + "" + importFileName;
            
            try {

                // Import stops here unless the imported-file list already exists on disk.
                if (!Tools_FileSystem.exists_file(importFilePath))
					throw new Exception(strings[65]);
            }
            catch (Exception e1) {
				throw wrapException(e1);
            }

            importedFileTable = Table_Memory.readTable(tablesFolder, strings[33]);

            importNameColumn = importedFileTable.column_indexOfColumn(strings[1]);
            importFolderColumn = importedFileTable.column_indexOfColumn(strings[7]);

            shotTable = RefractionContext.instance().shotTable();
            receiverTable = RefractionContext.instance().receiverTable();

            shotParser = new TableParser(shotTable, false);
            receiverParser = new TableParser(receiverTable, false);

            String statisticsFilePath = RefractionContext.instance().projectPath() + strings[59];
            ParameterTree statistics = new ParameterTree();
            statistics.read(statisticsFilePath);
			// Stored bounds override the field defaults; the defaults are kept when the statistics
			// lack them.
			maxHeaderValue = statistics.int_get(strings[41], maxHeaderValue); 
            minHeaderValue = statistics.int_get(strings[69], minHeaderValue); 
           
            gridConversion = RefractionContext.instance().gridConversion();
            String traceTablePath = RefractionContext.instance().projectPath() + strings[79];
            traceTable = new TraceTable_Huge(traceTablePath, strings[11]);
            traceTable.createAppender();
            // Moving the appender to the end makes new traces follow rows from earlier imports.
            traceTable.seekToEnd(); // if appending
           
            
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }
    }

    /**
     * Accepts each listed file whose header reads correctly and whose base name is not already in
     * the imported-file table, comparing names without regard to case.
     */
    protected boolean loadSegyFiles() {
		Tools.helpNullAvoidAntLicense();
        try {
            if (!parameters.stringList_exists(strings[44])) {
                errorMessage = strings[77];
                errorOccurred = true;
                return false;
            }

            segyFileNames = parameters.stringList_get(strings[44]);
            segyFiles.clear();

            if (segyFileNames.size() < 1) {
                errorMessage = strings[61];
                errorOccurred = true;
                return false;
            }

            for (String fileName : segyFileNames) {
				boolean exists = false;
		
				// When the name ends in a separator the base name is empty, so the last character
				// is dropped and the name taken again.
				String baseName = fileName.substring(fileName.lastIndexOf("")+1,fileName.length());
				if (baseName.length() < 1) {
					String s = fileName.substring(0,fileName.length()-1);
					baseName = s.substring(fileName.lastIndexOf(""), s.length());
				}
		
				String importFilesPath = RefractionContext.instance().projectPath() + "";
				// The imported-file table is read again for every listed file, and rows are not
				// added until importSegyFile, so names repeated within the same list are all
				// accepted.
				Table_Abstract t = Table_Memory.readTable(importFilesPath, strings[33]);
				int columnName = t.column_indexOfColumn(strings[1]);
				for (int r = 0; r < t.row_count(); r++) {
					String importedName = t.getString(r, columnName);
					if (importedName.equalsIgnoreCase(baseName))
						exists = true;
				}
		
				Segy segy = new Segy();
		
				segy.setFileName(fileName);
		
				// Rejected files do not add to totalTraces, so the progress percentage counts
				// accepted files only.
				if (segy.isFileOK() && !exists) { // prevent duplicates in the filelist
					segy.setSegyDictionary(segyDictionary);
					segyFiles.add(segy);
					totalTraces += segy.traceCount();
				}
			}
			// An empty accepted list and a list whose files hold no traces both end the action
			// before any table is opened.
			if (segyFiles.size() < 1) {
				errorMessage = strings[21];
				errorOccurred = true;
				return false;
			}
			
			if (totalTraces < 1) {
				errorMessage = strings[56];
				errorOccurred = true;
				return false;
			}
			
			   
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			errorOccurred = true;
			return false;
		}
	}

    /**
     * Checks that the required string parameter is present, then loads the header dictionary named
     * by the parameters and requires it to be valid for pre-stack data.
     */
    protected boolean validateParameters() {
        try {
            if (!parameters.string_exists(strings[74])) {
                this.errorMessage = strings[28];
                this.errorOccurred = true;
                return false;
            }
            
            String dictionary = parameters.string_get(strings[45]);
            segyDictionary.setOpenFileName(dictionary);

            if (!segyDictionary.isFileNameValid()) {
                errorMessage = strings[60];
                errorOccurred = true;
                return false;
            }

            if (!segyDictionary.isValidPreStack()) {
                this.errorMessage = strings[30];
                this.errorOccurred = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.errorOccurred = true;
            return false;
        }
    }

    /**
     * Any exception is reported to ExceptionMonitor and the method returns, so execute goes on to
     * the next file.
     */
    protected void importSegyFile(Segy segy, IProgressMonitor monitor) {
		Tools.helpNullAvoidAntLicense();
        try {
            if (cancelled) {
            	return;
    		}
            
            String unixFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File segyFile = new File(unixFileName);

            // fileCount advances for every file, but only the uncompressed path records the number
            // in segyFileTable; the imported-file table gets a row in both modes.
            fileCount++;
            if (!compressedOutput) {
                int row = segyFileTable.row_increment();
                segyFileTable.putInt(row, indexColumn, fileCount);
                segyFileTable.putString(row, nameColumn, segyFile.getName());
                segyFileTable.putString(row, folderColumn, segyFile.getParent());
            }
            
            int row = importedFileTable.row_increment();
            importedFileTable.putString(row, importNameColumn, segyFile.getName());
            importedFileTable.putString(row, importFolderColumn, segyFile.getParent());

	        // loop to read traces one ensemble at-a-time
	        segy.setSegyDictionary(segyDictionary);

            Ensemble ensemble = new Ensemble();
            long writtenInThisFile = 0;
            
            int traceBlockSize = 2000; 

            // Blocks start at 0, 2000, 4000 and so on; with 4500 traces the last block asks for
            // indexes 4000 to 5999, of which 500 exist.
            for (int i = 0; i < segy.traceCount(); i += traceBlockSize) {
            	if (cancelled) {
            		break;
            	}

            	long[] indexes = new long[traceBlockSize];
            	int validCount = 0;

            	for (int offset = 0; offset < indexes.length; offset++) {
            		indexes[offset] = i + offset;
            		
            		if (indexes[offset] < segy.traceCount()) {
            			validCount++;
            		}
            	}
                
                // Passing false keeps the dictionary, so header entry positions stay the same for
                // every block.
                ensemble.clearTraces(false);  // do not clear the dictionary
                segy.populateEnsemble(ensemble, indexes, indexes.length, true, this.compressedOutput);
			
                amplitudeWorker.performWork(ensemble);
                // The worker's output replaces the ensemble, and that output is what gets written
                // and counted.
                ensemble = amplitudeWorker.output(0);
                
                int traceCount = ensemble.traceCount();

				// A block with one trace is not passed to writeEnsemble, yet its trace still adds
				// to the totals below.
				if (traceCount > 1)
	                writeEnsemble(i, ensemble);
                
                tracesWritten += ensemble.traceCount();
                writtenInThisFile += ensemble.traceCount();
				
				String message1 = String.format(strings[46], 
                        tracesWritten, shotTable.row_count(), receiverTable.row_count());
                monitor.setMessage_Level1(message1);

                String message2 = String.format(strings[82],
						shotParser.totalConflicts(), receiverParser.totalConflicts());
                monitor.setMessage_Level2(message2);
                // For example, 3000 traces written out of 12000 gives 25.0 percent.
                monitor.setPercentDone(100.0 * tracesWritten / totalTraces);
            }

            if (this.compressedOutput) {
                // Adding this file's count only after its last block keeps the row base in
                // writeEnsemble fixed within one file.
                this.existingRowCount += writtenInThisFile;
            }
            
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
    }

    /**
     * traceIndex is the position in the file of the block's first trace; the header row numbers
     * are derived from it.
     */
    protected void writeEnsemble(long traceIndex, Ensemble ensemble) {
   		Tools.helpNullAvoidAntLicense();
		try {
           	updateHeaderRange(ensemble);

            Tools_Ensemble.setHeaderValue(ensemble, strings[11], strings[48], 0, 0, 0);
			
            // Compressed imports stamp a fixed file number of 1000 and uncompressed imports stamp
            // fileCount.
            if (this.compressedOutput) {
                Tools_Ensemble.setHeaderValue(ensemble, strings[11],
                                strings[42], 0, 1000, 0);
            }
            else {
                Tools_Ensemble.setHeaderValue(ensemble, strings[11],
                                strings[42], 0, fileCount, 0);
            }

            if (this.compressedOutput) {
                // In compressed mode the row base continues from stored rows: with 5000 existing
                // rows and a block starting at 2000, the base passed is 7000.
                Tools_Ensemble.setHeaderLong(ensemble, strings[11],
                                strings[88], 0, this.existingRowCount + traceIndex, 1L);
            }
            else {
                Tools_Ensemble.setHeaderLong(ensemble, strings[11],
                                strings[76], 0, traceIndex, 1L);
            }

            Tools_Ensemble.setHeaderValue(ensemble, strings[11], strings[55], 0, 0, 0);

            // Both parsers run after the header stamping above, so they see the stamped values.
            shotParser.handleEnsemble(ensemble);
            receiverParser.handleEnsemble(ensemble);

            // The float header is given -9999 when either the import dictionary or the ensemble's
            // own dictionary lacks the checked entry.
            if (!segyDictionary.hasEntry(strings[11], strings[67])) {
                Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[20], -9999.0f);
            }
            if (!ensemble.dictionary().containsEntry(strings[11], strings[20])) {
                Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[20], -9999.0f); 
            }
            
            
            // These six float headers are set to -9999 on every block.
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[8], -9999.0f);
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[52], -9999.0f);
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[12], -9999.0f);
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[39], -9999.0f);
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[31], -9999.0f);
            Tools_Ensemble.setHeaderFloat(ensemble, strings[11], strings[62], -9999.0f);

            // Inline and crossline come from the project's grid conversion once all other headers
            // are set.
            Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

            // The trace table gets the block before the compressed file does, so both receive
            // traces in the same order.
            int returnValue = traceTable.appendEnsemble(ensemble);
            
			if (this.compressedOutput) {
            	// Sizes are recomputed for each block from its first trace and the compressed
            	// file's settings.
            	initCompression(ensemble);
				writeCompressedTraces(ensemble);
			}

            appendedCount += returnValue;
            
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

    /**
     * Does nothing when the ensemble dictionary lacks the checked entry; otherwise it widens the
     * stored bounds over every trace's integer header value, across all blocks and files.
     */
    protected void updateHeaderRange(Ensemble ensemble) {
        Tools.helpNullAvoidAntLicense();
       try {
           if (!ensemble.dictionary().containsEntry(strings[81], strings[68])) {
               return;
           }
			
			int headerValue;
			int headerIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[47]);

			for (int i = 0; i < ensemble.traceCount(); i++) {
				headerValue = ensemble.trace(i).header().getInt(headerIndex);

				maxHeaderValue = Math.max(maxHeaderValue, headerValue);
				minHeaderValue = Math.min(minHeaderValue, headerValue);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
    /**
     * Adds this session's appended traces to the stored count, so 10000 stored plus 2500 appended
     * saves 12500, and records the import date, table row counts and header bounds.
     */
    protected void saveStatistics() {
        try {
            ParameterTree statistics = RefractionContext.instance().projectParameters();

        	Date now = new Date();
            String importDate = now.toString();
             
            long existingTraceCount = statistics.long_get(strings[86]);
            long totalTraceCount = existingTraceCount + appendedCount;
			
			statistics.string_put(strings[26], importDate);
			statistics.int_put(strings[4], shotTable.row_count());
			statistics.int_put(strings[9], receiverTable.row_count());
			statistics.long_put(strings[73], totalTraceCount);
			statistics.int_put(strings[53], maxHeaderValue);
			statistics.int_put(strings[57], minHeaderValue);


			String statisticsPath = RefractionContext.instance().projectPath() + strings[24];
            statistics.save(statisticsPath);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Creates and fills one database table from each of the four tables, inserting from row 0; an
     * exception stops the remaining tables, and the elapsed milliseconds are printed.
     */
    protected void saveTables() {
		try {
            DatabaseConnection connection = RefractionContext.instance().database();

            long time_start = System.currentTimeMillis();
            connection.useTable(strings[19]);
            connection.createTable(shotTable);
            connection.insertRows(shotTable, 0);

            connection.useTable(strings[49]);
            connection.createTable(receiverTable);
            connection.insertRows(receiverTable, 0);
          
            connection.useTable(strings[34]);
            connection.createTable(segyFileTable);
            connection.insertRows(segyFileTable, 0);

			connection.useTable(strings[3]);
            connection.createTable(importedFileTable);
            connection.insertRows(importedFileTable, 0);
            
			long time_end = System.currentTimeMillis();
			System.out.println(strings[0] + Long.toString(time_end - time_start));
            
        } catch (Exception e) {
           ExceptionMonitor.add(e);
        }
    }

	/**
	 * Values below -900000 are treated as missing in every column this method checks.
	 */
	protected void fillMissingValues(Table_Abstract table) {
		Tools.helpNullAvoidAntLicense();
		try {
            // look up the primary columns and the columns used to fill them when missing
            int firstColumn = table.column_indexOfColumn(strings[32]);
            int secondColumn = table.column_indexOfColumn(strings[50]);
            int firstFallbackColumn = table.column_indexOfColumn(strings[85]);
            int secondFallbackColumn = table.column_indexOfColumn(strings[71]);
            
            table.column_indexOfColumn(strings[5]);
			int unitDefaultColumn = -1;
            int firstZeroColumn = -1;
			int firstIntColumn = -1;
			int secondIntColumn = -1;
            int secondZeroColumn = -1;
            int thirdZeroColumn = -1;
            int fourthZeroColumn = -1;
            int fifthZeroColumn = -1;
            int sixthZeroColumn = -1;
            int seventhZeroColumn = -1;
 
            if (table.column_exists(strings[43])) {
				unitDefaultColumn = table.column_indexOfColumn(strings[58]);
			}
			if (table.column_exists(strings[35])) {
				firstZeroColumn = table.column_indexOfColumn(strings[2]);
			}
			if (table.column_exists(strings[63])) {
				firstIntColumn = table.column_indexOfColumn(strings[10]);
			}
			if (table.column_exists(strings[22])) {
				secondIntColumn = table.column_indexOfColumn(strings[83]);
			}
			if (table.column_exists(strings[51])) {
				secondZeroColumn = table.column_indexOfColumn(strings[54]);
			}
			if (table.column_exists(strings[36])) {
				thirdZeroColumn = table.column_indexOfColumn(strings[78]);
			}
			if (table.column_exists(strings[80])) {
				fourthZeroColumn = table.column_indexOfColumn(strings[70]);
			}
			if (table.column_exists(strings[14])) {
				fifthZeroColumn = table.column_indexOfColumn(strings[87]);
			}
			if (table.column_exists(strings[72])) {
				sixthZeroColumn = table.column_indexOfColumn(strings[16]);
			}
			if (table.column_exists(strings[18])) {
				seventhZeroColumn = table.column_indexOfColumn(strings[15]);
			}
                                                                 
			// For example, a first value of -999999 with a fallback of 123.4 becomes 123.4; the
			// fallback is copied even when it is missing too.
			for (int row = 0; row < table.row_count(); row++) {
				double firstValue = table.getDouble(row, firstColumn);
				double secondValue = table.getDouble(row, secondColumn);

				// copy the fallback value where a primary value is missing
				
				if (firstValue < -900000.0) {
					double fallback = table.getDouble(row, firstFallbackColumn);
					table.putDouble(row, firstColumn, fallback);
				}

				if (secondValue < -900000.0) {
					double fallback = table.getDouble(row, secondFallbackColumn);
					table.putDouble(row, secondColumn, fallback);
				}

				// Each optional column is checked again per row, and a missing value becomes 1.0
				// in the first and 0 in the others.
				if (table.column_exists(strings[58])) {
					double value = table.getDouble(row, unitDefaultColumn);
					if (value < -900000.0) {
						table.putDouble(row, unitDefaultColumn, 1.0);
					}
				}

				if (table.column_exists(strings[2])) {
					double value = table.getDouble(row, firstZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, firstZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[10])) {
					int value = table.getInt(row, firstIntColumn);
					if (value < -900000) {
						table.putInt(row, firstIntColumn, 0);
					}
				}

				if (table.column_exists(strings[83])) {
					int value = table.getInt(row, secondIntColumn);
					if (value < -900000) {
						table.putInt(row, secondIntColumn, 0);
					}
				}

				if (table.column_exists(strings[54])) {
					double value = table.getDouble(row, secondZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, secondZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[78])) {
					double value = table.getDouble(row, thirdZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, thirdZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[70])) {
					double value = table.getDouble(row, fourthZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, fourthZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[87])) {
					double value = table.getDouble(row, fifthZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, fifthZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[16])) {
					double value = table.getDouble(row, sixthZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, sixthZeroColumn, 0.0);
					}
				}

				if (table.column_exists(strings[15])) {
					double value = table.getDouble(row, seventhZeroColumn);
					if (value < -900000.0) {
						table.putDouble(row, seventhZeroColumn, 0.0);
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Each trace is laid out as a 4-byte start time followed by blockCount records, each a 4-byte
	 * float scale and samplesPerBlock signed bytes; the whole block is built in memory and written
	 * to the file in one call.
	 */
	protected void writeCompressedTraces(Ensemble ensemble) {
		Tools.helpNullAvoidAntLicense();
		try {
            // do nothing if the ensemble has no traces

            if (ensemble.traceCount() < 1) {
				return;
			}

            EnsembleTrace ensembleTrace;
			
			// allocate byte buffer large enough to hold all traces in the ensemble

            int allocatedSize = bytesPerTrace * ensemble.traceCount();
            ByteBuffer bb = ByteBuffer_Shared.buffer(1, allocatedSize);
            byte[] array = bb.array();
            
            FloatArrayWrapper samples;
            for (int index = 0; index < ensemble.traceCount(); index++) {
                ensembleTrace = ensemble.trace(index);
                samples = ensembleTrace.data();
             
                // The input array is only ever grown, so it may hold more samples than the current
                // trace.
                if (buffer.length < samples.length()) {
					buffer = new float[samples.length()];
				}
			
				samples.copyToArray(buffer);
				// interpolate using Cubic spline interpolator
             
				interpolator.prepareInput(buffer, 0, sampleInterval);
				interpolator.interpolate(interpolated, 0, compressedSampleInterval);

				// write start time, block scales and samples into the buffer
				int baseOffset = index * bytesPerTrace;

				
				float startTime = 0;
			
				bb.putFloat(baseOffset, startTime);
				baseOffset = baseOffset + 4;
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
					// scale each block so that its largest sample maps to 125
					float maxAmplitude = 0.00000000000000000001f;
					for (int sampleIndex = 0; sampleIndex < samplesPerBlock; sampleIndex++) {
						float t = interpolated[sampleIndex + blockIndex * samplesPerBlock];
						maxAmplitude = Math.max(maxAmplitude, Math.abs(t));
					}
					// For example, a block peak of 2.5 gives a scale of 50, and a sample of -1.0
					// is stored as -50.
					float scale = 125.0f / maxAmplitude;

					bb.putFloat(baseOffset, scale);
					baseOffset = baseOffset + 4;
				
					for (int sampleIndex = 0; sampleIndex < samplesPerBlock; sampleIndex++) {
						float t = interpolated[sampleIndex + blockIndex * samplesPerBlock];
				
						// Scaled values lie within -125 to 125, so they fit in a byte; the cast
						// drops fractions toward zero.
						array[baseOffset++] = (byte) (scale * t);
					}
				}
			}
				
			String filename = RefractionContext.instance().projectPath() + strings[75]
                    + RefractionContext.instance().projectName() + strings[64];
					
			RandomAccessFile file = new RandomAccessFile(filename, strings[37]);
			// Seeking to the current length appends after the traces already written.
			long pos = file.length();
			file.seek(pos);
				
			file.write(bb.array(), 0, allocatedSize);
			file.close();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Derives the compressed trace layout from the compressed file's samples per trace and sample
	 * interval, and reads the input trace length and interval from the ensemble's first trace.
	 */
	public void initCompression(Ensemble ensemble) {
		try{
			inputSampleCount = ensemble.trace(0).data().length();
			sampleInterval = ensemble.trace(0).data().getSampleInterval();
			buffer = new float[inputCapacity];

			// Intervals below 0.1 are raised to 0.1 before interpolation.
			if (sampleInterval < 0.1f) {
				sampleInterval = 0.1f;
			}

			// Use the compressed trace file specification to figure out how big to make the output traces
			CompressedSeismicFile compressedTrace = new CompressedSeismicFile();

			String compressedFilename = RefractionContext.instance().projectPath() + strings[38]
                    + RefractionContext.instance().projectName() + strings[29];

			compressedTrace.setFileName(compressedFilename);
			compressedSamples = compressedTrace.samplesPerTrace();
			compressedSampleInterval = compressedTrace.sampleInterval();
			traceDuration = compressedSamples * compressedSampleInterval;

			if (traceDuration < 0) {
				traceDuration = 0;
			}

			// make the output array big enough to hold all the interpolated samples in the trace
			outputSampleCount = (int) (0.5+traceDuration / compressedSampleInterval);
            
			// adjust up so that array contains an integer number of blocks
			blockCount = outputSampleCount / samplesPerBlock;
			blockCount = Math.max(blockCount, 1); // never write zero blocks
			outputSampleCount = blockCount * samplesPerBlock;
			interpolated = new float[outputSampleCount];

			blockRecordSize = 4 + samplesPerBlock; // room for scale and samples
			bytesPerTrace = 4 + blockCount * blockRecordSize; // records plus 4 bytes for trace start
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	

/**
 * Returns the same exception, so callers that throw its result rethrow the original exception.
 */
private static Exception wrapException(Exception e) {
	return e;
}
}
