/*
 * Imports a list of SEG-Y files into the open refraction project and rebuilds the project's
 * geometry and trace index from them. runAction calls validateParameters, readSegyList and
 * openTables in that order, then passes each accepted file to importSegyFile. importSegyFile reads
 * traces in chunks of 2000, runs each chunk through an RMS amplitude worker and passes it to
 * writeEnsemble. writeEnsemble sets header values, feeds the shot and receiver parsers and appends
 * the chunk to the huge trace table; in append mode it also packs the traces into block-scaled
 * bytes and appends them to a file. When all files are done, the header and file tables are saved,
 * sentinel values in the shot and receiver tables are replaced, all four tables are written to the
 * database and summary parameters are stored. Sequence, counters, the inline range and the
 * compression layout live in fields shared by these steps.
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

import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsAmplitudeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.GridDefinition;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.RefractionView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Import action whose fields carry state across the whole run: table handles and their column
 * indices are set by openTables, counters and the inline range grow while traces are written, and
 * the compression layout is set by initializeCompression and read by writeCompressedTraces.
 */
public class SegyImportAction extends AbstractAction {

    /**
     * Set in runAction from the project parameters. When true, importSegyFile adds no header-table
     * row, trace numbering continues after initialTraceCount, and traces are also written in
     * compressed form.
     */
    public boolean appendMode;
    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected TableParser shotParser;
    protected TableParser receiverParser;
    protected TraceTable_Huge_Wrapper traceTableWrapper;
    protected TraceTable_Huge traceTable;
    protected String projectPath;
    protected ArrayList<String> segyFileNames;
    protected ArrayList<Segy> segyFiles;
    protected Table_Abstract headerTable;
    protected Table_Abstract fileTable;
    protected int sequenceColumn;
    protected int sourceFileColumn;
    protected int sourcePathColumn;
    protected int fileNameColumn;
    protected int filePathColumn;
    /**
     * Per-file sequence number: openTables seeds it with 999 plus the header row count, and
     * importSegyFile increments it before each file, so with 3 existing rows the first imported
     * file gets 1003.
     */
    protected int sequence;
    protected Segy_Dictionary segyDictionary;
    protected Grid3D_Conversion gridConversion;
    /**
     * Sum of traceCount() over the files accepted by readSegyList; it is the denominator of the
     * progress percentage.
     */
    protected long totalTraceCount;
    /**
     * Traces that have passed through importSegyFile in this run, across all files; used for
     * progress messages.
     */
    protected long processedTraceCount;
    /**
     * Sum of the row counts returned by traceTable.appendEnsemble; saveParameters adds it to the
     * stored project total.
     */
    protected long appendedTraceCount;
    /**
     * Running inline range, widened by updateTraceRange and written back by saveParameters.
     */
    protected int maxInline;
    protected int minInline;
    /**
     * Compression working state. initializeCompression fills it from the first trace of an
     * ensemble and from the compressed file, and writeCompressedTraces reads it.
     */
    protected float[] traceSamples;
    protected float[] interpolatedSamples;
    protected int sampleCount;
    protected float sampleInterval;
    protected int samplesPerTrace;
    protected float compressedSampleInterval;
    protected float traceDuration;
    protected int inputBufferSize;
    protected int outputSampleCount;
    protected int blockSize;
    protected int blockCount;
    protected int blockHeaderSize;
    /**
     * Bytes per compressed trace: a 4-byte lead float, then per block a 4-byte scale and blockSize
     * sample bytes.
     */
    protected int bytesPerTrace;
    protected long initialTraceCount;
    protected RmsAmplitudeWorker amplitudeWorker;
    protected CubicTraceInterpolator interpolator;

    public SegyImportAction() {
        appendMode = false;
        segyFiles = new ArrayList<>();
        sequenceColumn = -1;
        sourceFileColumn = -1;
        sourcePathColumn = -1;
        fileNameColumn = -1;
        filePathColumn = -1;
        segyDictionary = new Segy_Dictionary();
        totalTraceCount = 0L;
        processedTraceCount = 0L;
        appendedTraceCount = 0L;
        // Minimum int for the max and maximum int for the min, so the first inline compared
        // replaces both; openTables may overwrite them with stored values, which makes the range
        // cumulative across imports.
        maxInline = 0x80000000;
        minInline = 0x7fffffff;
        // Samples per scaled block in the compressed form; outputSampleCount is rounded down to a
        // multiple of it.
        blockSize = 10;
        amplitudeWorker = new RmsAmplitudeWorker();
        interpolator = new CubicTraceInterpolator();
        reportEnabled = true;
        name = strings5[68];
        dirty = false;
        limit = 512;
        enabled = true;
        closed = false;
    }

    /**
     * Runs the whole import and returns true only when every stage completes without pause or
     * interruption. Any exception thrown inside ends in ExceptionMonitor and a false result.
     */
    @Override
    public boolean runAction(IProgressMonitor iprogressmonitor)
    {
        // The token is read once. A non-null value stops the file loop before the next file and
        // skips finishing the trace table.
        String stopToken1 = control.AccessFlags.token();
        try {
            if(!validateParameters())
                return false;
            if(!readSegyList())
                return false;
            try {
				// The flag defaults to false when missing. In append mode, initialTraceCount takes
				// the current trace-table row count, so new traces are numbered after the existing
				// rows.
				appendMode = RefractionContext.instance().projectParameters().bool_get(strings5[31], false);
				if(appendMode)
				    initialTraceCount = RefractionContext.instance().traceData().traceTable().rowCount();
			} catch (Exception e) {
				throw wrapException(e);
			}
            RefractionContext refractioncontext = RefractionContext.instance();
            projectPath = refractioncontext.projectFolder;
            if(!openTables())
                return false;
            boolean stop = false;
            boolean interrupted = false;
            Segy segy;
            // Files are imported in the order readSegyList accepted them; paused is sampled before
            // each file, and a paused file is skipped but the loop keeps going.
            for(Iterator<Segy> iterator = segyFiles.iterator(); iterator.hasNext();){
            	segy = iterator.next();
	            try {
				    stop = paused;
				    if (stopToken1 != null) {
				    	interrupted = true;
				    	break;
				    }
				    if (!stop) {
				        importSegyFile(segy, iprogressmonitor);
				    }
				} catch (Exception e) {
					throw wrapException(e);
				}
	        }
            // The appender is finished before the trace table is refreshed and its indexers
            // rebuilt, so the rebuilt indexes include the appended rows.
            if (!interrupted) {
            	traceTable.finishedAppending(null);
                RefractionContext.instance().refreshTraceTable();
                RefractionContext.instance().traceData().recreateIndexers();
                stop = paused;
			}
            // A pause noticed at this point reports failure and returns before the tables are
            // saved or written to the database, though the trace table has already been finished
            // above.
            if(stop) {
            	failureReason = strings5[55];
            	failed = true;
            	return false;
            }
            headerTable.saveToPath(RefractionContext.instance().projectPath());
            fileTable.saveToPath(RefractionContext.instance().projectPath());
            // Sentinels are replaced before flushTables, so the database receives the substituted
            // values rather than the raw sentinels.
            replaceNullValues(shotTable);
            replaceNullValues(receiverTable);
            flushTables();
            saveParameters();
            RefractionContext.instance().setModified(false);
            refractioncontext.refreshGeometry();
            // After the geometry refresh, an existing grid is reset and then rebuilt from the
            // context's stored rotation, bin size and origin.
            if(refractioncontext.hasGrid()) {
            	refractioncontext.resetGrid();
                GridDefinition li = new GridDefinition();
                li.setRotation(refractioncontext.gridRotation);
                li.setBinSize(refractioncontext.gridBinSize);
                li.setOrigin(refractioncontext.gridOriginX, refractioncontext.gridOriginY);
                refractioncontext.setGrid(li);
            }
            new RefractionView(false, true);
            return true;
        }
        catch(Exception e) {
        	ExceptionMonitor.add(e);
        }
        return false;
    }

    /**
     * Loads every table the import writes to and sets up the trace appender. Each failure is
     * recorded in failureReason and failed, and the method returns false.
     */
    protected boolean openTables()
    {
        try {
			String projectPath1 = RefractionContext.instance().projectPath() + "";
			try {
				headerTable = Table_Memory.readTable(projectPath1, strings5[51]);
				if (headerTable == null) {
					throw new Exception(strings5[15]);
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
			try {
				// With N header rows already present, sequence starts at 999 + N and
				// importSegyFile raises it before use.
				sequence = 999 + headerTable.row_count();
			    sequenceColumn = headerTable.column_indexOfColumn(strings5[42]);
			    sourceFileColumn = headerTable.column_indexOfColumn(strings5[72]);
			    sourcePathColumn = headerTable.column_indexOfColumn(strings5[46]);
			    if (sequenceColumn < 0 || sourceFileColumn < 0 || sourcePathColumn < 0) {
			    	throw new Exception(strings5[3]);
			    }
				String s4 = strings5[22];
				String segyImportTablePath = RefractionContext.instance().projectPath() + "" + s4;
				try {
					if (!Tools_FileSystem.exists_file(segyImportTablePath)) {
						throw new Exception(strings5[28]);
					}
				} catch (Exception e) {
					throw wrapException(e);
				}
			    fileTable = Table_Memory.readTable(projectPath1, strings5[83]);
			    fileNameColumn = fileTable.column_indexOfColumn(strings5[63]);
			    filePathColumn = fileTable.column_indexOfColumn(strings5[76]);
			    shotTable = RefractionContext.instance().shotTable();
			    receiverTable = RefractionContext.instance().receiverTable();
			    shotParser = new TableParser(shotTable, false);
			    receiverParser = new TableParser(receiverTable, false);
			    String filename2 = RefractionContext.instance().projectPath() + "" + strings5[39];
			    ParameterTree parametertree = new ParameterTree();
			    parametertree.read(filename2);
			    // The current field values serve as defaults, so a missing entry leaves the
			    // min/max sentinels in place.
			    maxInline = parametertree.int_get(strings5[59], maxInline);
			    minInline = parametertree.int_get(strings5[80], minInline);
			    gridConversion = RefractionContext.instance().gridConversion();
			    String traceFileName = RefractionContext.instance().projectPath() + "" + strings5[41];
			    traceTable = new TraceTable_Huge(traceFileName, strings5[49]);
			    // writeEnsemble appends through this appender; seeking to the end makes the new
			    // traces follow the rows already in the file.
			    traceTable.createAppender();
			    traceTable.seekToEnd();
			    return true;
			} catch (Exception e) {
				throw wrapException(e);
			}
        }
        catch(Exception e) {
        	ExceptionMonitor.add(e);
        	failureReason = e.getMessage();
        }
        failed = true;
        return false;
    }

    /**
     * Builds segyFiles from the parameter string list. It skips any file whose derived name
     * matches, ignoring case, a name already in the project's file table, and any file that fails
     * isFileOK. It fails when the list is missing or empty, when no file is accepted, or when the
     * accepted files hold no traces.
     */
    protected boolean readSegyList()
    {
    	String stopToken1 = control.AccessFlags.token();
       try {
    	ParameterTree parametertree = parameters;
        String s1 = strings5[57];
        boolean stop = false;
       if(!parametertree.stringList_exists(s1)) {
            failureReason = strings5[90];
            failed = true;
            return false;
        }
        // The list is cleared before it is filled, so calling the method again does not duplicate
        // entries; totalTraceCount is not reset here.
        segyFileNames = parameters.stringList_get(strings5[57]);
        segyFiles.clear();
        if(segyFileNames.size() < 1) {
            failureReason = strings5[54];
            failed = true;
            return false;
        }
        for (Iterator iterator = segyFileNames.iterator(); iterator.hasNext();) {
            String filename = (String)iterator.next();
            stop = false;
            String parentPath = filename.substring(filename.lastIndexOf("") + 1, filename.length());
            try {
	            if(parentPath.length() < 1) {
	               parentPath = filename.substring(0, filename.length() - 1);
	                parentPath = parentPath.substring(filename.lastIndexOf(""), parentPath.length());
	            }
		        String projectPath1 = RefractionContext.instance().projectPath() + "";
		        Table_Abstract table = Table_Memory.readTable(projectPath1, strings5[58]);
		        int columnIndex = table.column_indexOfColumn(strings5[63]);
		        boolean alreadyImported = false;
	            // Once a row matches, alreadyImported stays true for the rest of the scan, and
	            // stop copies it so the file is skipped below.
	            for (int i = 0; i < table.row_count(); i++) {
			        String parent = table.getString(i, columnIndex);
	                if (stopToken1 != null) {
	                	stop = alreadyImported;
						break;
					}
			        boolean matches = parent.equalsIgnoreCase(parentPath);
			        if (matches) {
						alreadyImported = true;
					}
	                stop = alreadyImported;
	    	        if (stopToken1 != null) {
						break;
					}
			    }
	            Segy segyfile = new Segy();
				try {
					segyfile.setFileName(filename);
				    // Rejected files continue to the next name without adding to segyFiles or
				    // totalTraceCount.
				    if(!segyfile.isFileOK() || stop)
				        continue;
				    segyfile.setSegyDictionary(segyDictionary);
				    segyFiles.add(segyfile);
				    totalTraceCount += segyfile.traceCount();
				} 
				catch (Exception e2) {
					throw wrapException(e2);
				}
				if (stopToken1 != null) {
					break;
				}
	        } catch (Exception e1) {
				throw wrapException(e1);
			}
	        stop = false;
	 	    if (stopToken1 != null) {
				break;
			}
        }
        
        // An empty accepted list or a zero trace total each fail with their own message, so an
        // import with nothing to read stops before any table is opened.
        if(segyFiles.size() < 1){
            failureReason = strings5[1];
            failed = true;
            return false;
        }
        if(totalTraceCount < 1L){
            failureReason = strings5[36];
            failed = true;
            return false; 
        }
       } catch (Exception e) {
    	   ExceptionMonitor.add(e);
		   failureReason = e.getMessage();
		   failed = true;
		   return false;
       }
        return true;
    }

    /**
     * Checks that a dictionary file name is present in the parameters and that the SEG-Y
     * dictionary accepts it as a valid file and as a valid pre-stack layout. Each check sets its
     * own failureReason.
     */
    protected boolean validateParameters()
    {
        try {
			if(!parameters.string_exists(strings5[4]))
			{
			    failureReason = strings5[71];
			    failed = true;
			    return false;
			}
			String filename = parameters.string_get(strings5[87]);
			segyDictionary.setOpenFileName(filename);
			if(!segyDictionary.isFileNameValid())
			{
			    failureReason = strings5[37];
			    failed = true;
			    return false;
			}
			if(!segyDictionary.isValidPreStack())
			{
			    failureReason = strings5[14];
			    failed = true;
			    return false;
			}
			return true;
		}
        catch (Exception e1) {
        	ExceptionMonitor.add(e1);
			failureReason = e1.getMessage();
			failed = true;
			return false;
		}
    }

    /**
     * Imports one file: it records the file in the header and file tables, then reads traces in
     * chunks of 2000 indices and writes each chunk. Exceptions are logged, not propagated, so
     * runAction moves on to the next file.
     */
    protected void importSegyFile(Segy segyfile, IProgressMonitor iprogressmonitor)
    {
        String stopToken1 = control.AccessFlags.token();
        try {
            if(paused) {
                return;
            }
            String linuxFileName = Tools_FileSystem.convertToUnixFileName(segyfile.fileName());
            File file = new File(linuxFileName);
            // Incremented even in append mode, where no header row is added, so the sequence still
            // advances once per file.
            sequence++;
            if (!appendMode) {
            	int i = headerTable.row_increment();
                headerTable.putInt(i, sequenceColumn, sequence);
                headerTable.putString(i, sourceFileColumn, file.getName());
                headerTable.putString(i, sourcePathColumn, file.getParent());
			}
            // Every imported file gets a file-table row with its name and parent directory;
            // readSegyList checks this table to skip repeats on later runs.
            int j = fileTable.row_increment();
            fileTable.putString(j, fileNameColumn, file.getName());
            fileTable.putString(j, filePathColumn, file.getParent());
            
		    segyfile.setSegyDictionary(segyDictionary);
		    Ensemble ensemble = new Ensemble();
		    long appendedTraceCount1 = 0L;
		    int indexOfTrace = 0;
		    int ensembleSize = 2000;
		    long trace[] = new long[ensembleSize];

            // Chunks start at 0, 2000, 4000 and so on; for a file of 4500 traces the last chunk
            // holds indices 4000 to 5999, of which 500 are below traceCount and counted in
            // indexOfTrace.
            for (int k = 0; (k < segyfile.traceCount()); k += ensembleSize){

                try {
	                if(paused) {
	                    break;
	                }
	    
	                indexOfTrace = 0;
	                for(int l = 0; l < trace.length; l++){
	                    trace[l] = k + l;
	                    if(trace[l] < segyfile.traceCount()) {
	                        indexOfTrace++;
	                    }
	                }
                } catch (Exception e) {
					throw wrapException(e);
				}
	    
                // The ensemble is emptied before each chunk, so traces from the previous chunk are
                // not written twice.
                ensemble.clearTraces(false);
                segyfile.populateEnsemble(ensemble, trace, trace.length, true, appendMode);
        
                // The worker's first output replaces the ensemble, so every later step sees the
                // amplitude-processed traces.
                amplitudeWorker.performWork(ensemble);
                ensemble = amplitudeWorker.output(0);
                
				try {
					// Only ensembles with more than one trace are written; the counters below add
					// traceCount either way.
					if (ensemble.traceCount() > 1) {
						writeEnsemble(k, ensemble);
					}
				} catch (Exception e) {
					throw wrapException(e);
				}
                processedTraceCount += ensemble.traceCount();
                appendedTraceCount1 += ensemble.traceCount();
                String s1 = String.format(strings5[60], new Object[] {
                    Long.valueOf(processedTraceCount), Integer.valueOf(shotTable.row_count()), Integer.valueOf(receiverTable.row_count())
                });
                iprogressmonitor.setMessage_Level1(s1);
                s1 = String.format(strings5[6], new Object[] {
                    Integer.valueOf(shotParser.totalConflicts()), Integer.valueOf(receiverParser.totalConflicts())
                });
                iprogressmonitor.setMessage_Level2(s1);
    
                // Progress is processedTraceCount / totalTraceCount * 100, so 2000 of 4500 traces
                // shows 44.4 percent.
                iprogressmonitor.setPercentDone(100D * (double)processedTraceCount / (double)totalTraceCount);
			    if (stopToken1 != null) {
					break;
				}
            }
            // Advancing initialTraceCount by this file's traces makes the next file's numbering
            // start where this one ended.
            if(appendMode)
                initialTraceCount += appendedTraceCount1;
        } catch (Exception e) {
			ExceptionMonitor.add(e);
		}
    }

    /**
     * Prepares one chunk and stores it. l1 is the chunk's first trace index in its file. Headers
     * are set first, then the parsers and the inline/crossline computation run, then the chunk is
     * appended; in append mode compressed output follows.
     */
    protected void writeEnsemble(long l1, Ensemble ensemble)
    {
        String stopToken1 = control.AccessFlags.token();
        try {
			try {
				updateTraceRange(ensemble);
				Tools_Ensemble.setHeaderValue(ensemble, strings5[32], strings5[79], 0, 0, 0);
			    // In append mode the long header is seeded from initialTraceCount + l1, so with
			    // 10000 existing rows the chunk at 2000 gets 12000; otherwise it gets the file's
			    // sequence and l1 alone.
			    if(appendMode) {
			        Tools_Ensemble.setHeaderValue(ensemble, strings5[49], strings5[33], 0, 1000, 0);
			        Tools_Ensemble.setHeaderLong(ensemble, strings5[49], strings5[0], 0, initialTraceCount + l1, 1L);
			    } else {
			        Tools_Ensemble.setHeaderValue(ensemble, strings5[49], strings5[42], 0, sequence, 0);
			        Tools_Ensemble.setHeaderLong(ensemble, strings5[49], strings5[81], 0, l1, 1L);
			    }
			    Tools_Ensemble.setHeaderValue(ensemble, strings5[49], strings5[77], 0, 0, 0);
		    } catch (Exception e) {
				throw wrapException(e);
			}
		    // The parsers receive the ensemble after its headers are set; the conflict totals they
		    // build appear in the level-2 progress message.
		    shotParser.handleEnsemble(ensemble);
		    receiverParser.handleEnsemble(ensemble);
		    
			try {
     		    // The -9999 fill is applied when the SEG-Y dictionary lacks the checked entry or
     		    // the ensemble's own dictionary lacks the target entry.
     		    if(!segyDictionary.hasEntry(strings5[49], strings5[82])) {
     		        Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[45], -9999F);
     		    }
		    if(!ensemble.dictionary().containsEntry(strings5[49], strings5[45])) {
		        Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[45], -9999F);
		    }
			} catch (Exception e) {
				throw wrapException(e);
			}
		    // These six header fields are reset to -9999 on every trace, whatever the input held.
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[30], -9999F);
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[19], -9999F);
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[8], -9999F);
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[53], -9999F);
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[43], -9999F);
		    Tools_Ensemble.setHeaderFloat(ensemble, strings5[49], strings5[34], -9999F);
		    
		    // Inline and crossline are computed before the append, so the stored rows carry them.
		    Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);
		    int j = traceTable.appendEnsemble(ensemble);
			try {
				if (appendMode) {
					// In append mode the compression layout is recomputed from this ensemble's
					// first trace before each compressed write, because writeCompressedTraces
					// depends on bytesPerTrace, blockCount and interpolatedSamples.
					initializeCompression(ensemble);
					writeCompressedTraces(ensemble);
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
		    appendedTraceCount += j;
		} catch (Exception e1) {
			ExceptionMonitor.add(e1);
		}
    }

    /**
     * Widens minInline and maxInline with an int header read from each trace. Exceptions are
     * logged and the range keeps what it had reached.
     */
    protected void updateTraceRange(Ensemble ensemble)
    {
        String stopToken1 = control.AccessFlags.token();
        try {
			// An ensemble whose dictionary lacks the checked entry leaves the range unchanged.
			if(!ensemble.dictionary().containsEntry(strings5[49], strings5[23])) {
			    return;
			}
	
			int indexOfHeader = ensemble.dictionary().getEntryIndex(strings5[49], strings5[50]);
			for(int i = 0; i < ensemble.traceCount(); i++)
			{
			    int inline = ensemble.trace(i).header().getInt(indexOfHeader);
			    try {
					maxInline = Math.max(maxInline, inline);
					minInline = Math.min(minInline, inline);
			    } catch (Exception e) {
					throw wrapException(e);
				}
			    if (stopToken1 != null) {
					break;
				}
			}
		}
        catch (Exception e1) {
        	ExceptionMonitor.add(e1);
		}
    }

    /**
     * Writes run statistics into the project parameters and saves them to a file under the project
     * path. The stored trace total grows by appendedTraceCount, so 5000 stored plus 3000 appended
     * gives 8000.
     */
    protected void saveParameters()
    {
        try {
			ParameterTree parametertree = RefractionContext.instance().projectParameters();
			Date currentDate = new Date();
			String dateStr = currentDate.toString();
			long totalTraceCount1 = parametertree.long_get(strings5[25]);
			totalTraceCount1 += appendedTraceCount;
			parametertree.string_put(strings5[56], dateStr);
			parametertree.int_put(strings5[12], shotTable.row_count());
			parametertree.int_put(strings5[26], receiverTable.row_count());
			parametertree.long_put(strings5[61], totalTraceCount1);
			parametertree.int_put(strings5[11], maxInline);
			parametertree.int_put(strings5[47], minInline);
			String filename = RefractionContext.instance().projectPath() + "" + strings5[85];
			parametertree.save(filename);
		}
        catch (Exception e) {
        	ExceptionMonitor.add(e);
		}
    }

    /**
     * Writes the shot, receiver, header and file tables to the project database, each through
     * select, create and insert of all rows from index 0, then prints the elapsed milliseconds.
     */
    protected void flushTables()
    {
        try {
			DatabaseConnection databaseconnection = RefractionContext.instance().database();
			long l1 = System.currentTimeMillis();
			databaseconnection.selectTable(strings5[24]);
			databaseconnection.createTable(shotTable);
			databaseconnection.insertRows(shotTable, 0);
			databaseconnection.selectTable(strings5[40]);
			databaseconnection.createTable(receiverTable);
			databaseconnection.insertRows(receiverTable, 0);
			databaseconnection.selectTable(strings5[57]);
			databaseconnection.createTable(headerTable);
			databaseconnection.insertRows(headerTable, 0);
			databaseconnection.selectTable(strings5[58]);
			databaseconnection.createTable(fileTable);
			databaseconnection.insertRows(fileTable, 0);
			long l2 = System.currentTimeMillis();
			System.out.println(strings5[74] + Long.toString(l2 - l1));
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
		}
    }

    /**
     * Replaces sentinel values below -900000 in one geometry table. x and y take the row's value
     * from their fallback columns; the optional columns default to 1.0 for stationColumn and 0 for
     * the rest.
     */
    protected void replaceNullValues(Table_Abstract table_abstract)
    {
        String stopToken1 = control.AccessFlags.token();
        try {
    	int xColumn = table_abstract.column_indexOfColumn(strings5[16]);
        int yColumn = table_abstract.column_indexOfColumn(strings5[52]);
        
        String safeXHeader = strings5[29];int safeElevationColumn = 
        table_abstract.column_indexOfColumn(safeXHeader); String safeYHeader = 
        strings5[84]; int safeExtraValueColumn =  
        table_abstract.column_indexOfColumn(safeYHeader);
        String safeExtraHeader = strings5[27];
        table_abstract.column_indexOfColumn(safeExtraHeader);
        
    	// These indices stay -1 when their guard column is absent; in the row loop each is used
    	// only after its column is confirmed to exist by name.
    	int stationColumn = -1;
    	int componentColumn = -1;
    	int islandStationColumn = -1;
    	int islandReferenceColumn = -1;
    	int someMarkerColumn = -1;
    	int fillColumnA = -1;
    	int fillColumnB = -1;
    	int fillColumnC = -1;
    	int fillColumnD = -1;
    	int fillColumnE = -1;

        
        if(table_abstract.column_exists(strings5[75])) {
            String stationtext = strings5[10];
            stationColumn = table_abstract.column_indexOfColumn(stationtext); 
        }
        if(table_abstract.column_exists(strings5[44])) {
            String pusedInlineText = strings5[62];
            componentColumn = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[66])) {
            String pusedInlineText = strings5[18];
            islandStationColumn = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[73])) {
            String pusedInlineText = strings5[13];
            islandReferenceColumn = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[9])) {
            String pusedInlineText = strings5[65];
            someMarkerColumn = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[70])) {
            String pusedInlineText = strings5[38];
            fillColumnA = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[7])) {
            String pusedInlineText = strings5[20];
            fillColumnB = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[21])) {
            String pusedInlineText = strings5[2];
            fillColumnC = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[5])) {
            String pusedInlineText = strings5[88];
            fillColumnD = table_abstract.column_indexOfColumn(pusedInlineText); 
        }
        if(table_abstract.column_exists(strings5[78])) {
            String pusedInlineText = strings5[67];
            fillColumnE = table_abstract.column_indexOfColumn(pusedInlineText); 
        }

        for (int i = 0; i < table_abstract.row_count(); i++) {

			double xValue = table_abstract.getDouble(i, xColumn);
			double yValue = table_abstract.getDouble(i, yColumn);
			if (stopToken1 != null) {
				return;
			}
			// Example: x = -999999 is below the threshold, so it is overwritten by the same row's
			// value at safeElevationColumn; x = -500 is kept.
			if (xValue < -900000D) {
				double d9 = table_abstract.getDouble(i, safeElevationColumn);
				table_abstract.putDouble(i, xColumn, d9);
			}
			if (yValue < -900000D) {
				double d10 = table_abstract.getDouble(i, safeExtraValueColumn);
				table_abstract.putDouble(i, yColumn, d10);
			}
			if (table_abstract.column_exists(strings5[10])) {
				double d11 = table_abstract.getDouble(i, stationColumn);
				if (d11 < -900000D) {
					table_abstract.putDouble(i, stationColumn, 1.0D);
				}
			}
			if (table_abstract.column_exists(strings5[62])) {
				double d12 = table_abstract.getDouble(i, componentColumn);
				if (d12 < -900000D) {
					table_abstract.putDouble(i, componentColumn, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[18])) {
				int i2 = table_abstract.getInt(i, islandStationColumn);
				if (i2 < -900000) {
					table_abstract.putInt(i, islandStationColumn, 0);
				}
			}
			if (table_abstract.column_exists(strings5[13])) {
				int j2 = table_abstract.getInt(i, islandReferenceColumn);
				if (j2 < -900000) {
					table_abstract.putInt(i, islandReferenceColumn, 0);
				}
			}
			if (table_abstract.column_exists(strings5[65])) {
				double d13 = table_abstract.getDouble(i, someMarkerColumn);
				if (d13 < -900000D) {
					table_abstract.putDouble(i, someMarkerColumn, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[38])) {
				double d14 = table_abstract.getDouble(i, fillColumnA);
				if (d14 < -900000D) {
					table_abstract.putDouble(i, fillColumnA, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[20])) {
				double d15 = table_abstract.getDouble(i, fillColumnB);
				if (d15 < -900000D) {
					table_abstract.putDouble(i, fillColumnB, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[2])) {
				double d16 = table_abstract.getDouble(i, fillColumnC);
				if (d16 < -900000D) {
					table_abstract.putDouble(i, fillColumnC, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[88])) {
				double d17 = table_abstract.getDouble(i, fillColumnD);
				if (d17 < -900000D) {
					table_abstract.putDouble(i, fillColumnD, 0.0D);
				}
			}
			if (table_abstract.column_exists(strings5[67])) {
				double d18 = table_abstract.getDouble(i, fillColumnE);
				if (d18 < -900000D) {
					table_abstract.putDouble(i, fillColumnE, 0.0D);
				}
			}
	        if (stopToken1 != null) {
				break;
			}
        }
        }
        catch (Exception e) {
	        ExceptionMonitor.add(e);
		}
    }

    /**
     * Packs each trace of the ensemble into the byte layout set by initializeCompression and
     * appends all of them in one write to a file under the project path. Each trace holds a zero
     * lead float, then per block a float scale and blockSize signed bytes.
     */
    protected void writeCompressedTraces(Ensemble ensemble)
    {
	    String stopToken1 = control.AccessFlags.token();
        try {

        if(ensemble.traceCount() < 1) {
            return;
        }
        // A single shared buffer holds every trace, trace i starting at i * bytesPerTrace; with
        // 704 bytes per trace, 2000 traces need 1,408,000 bytes.
        int byteCount = ensemble.traceCount() * bytesPerTrace;
        ByteBuffer bufferReference = ByteBuffer_Shared.buffer(1, byteCount);
        byte bytes[] = bufferReference.array();
        for (int i = 0; i < ensemble.traceCount(); i++) {
            EnsembleTrace ensembletrace = ensemble.trace(i);
            FloatArrayWrapper floatarraywrapper = ensembletrace.data();

				try {
					if (stopToken1 != null) {
						return;
					}
					// traceSamples only grows, so a longer trace reallocates it and shorter ones
					// reuse the existing array.
					if (traceSamples.length < floatarraywrapper.length()) {
						traceSamples = new float[floatarraywrapper.length()];
					}
				} catch (Exception e) {
					throw wrapException(e);
				}

            floatarraywrapper.copyToArray(traceSamples);
            // Resamples the trace from its own sampleInterval to compressedSampleInterval, filling
            // interpolatedSamples to its outputSampleCount length.
            interpolator.prepareInput(traceSamples, 0.0F, sampleInterval);
            interpolator.interpolate(interpolatedSamples, 0.0F, compressedSampleInterval);

            // per trace: a zero float, then for each block a scale float followed by the scaled samples as bytes
            int writeOffset = i * bytesPerTrace;
            bufferReference.putFloat(writeOffset, 0.0F);
            writeOffset += 4;
			for (int k = 0; k < blockCount; k++) {
				// The 1e-20 floor keeps a silent block from dividing by zero when the scale is
				// computed.
				float gainMax = 1e-20F;
				for (int l = 0; l < blockSize; l++) {
					float sample = interpolatedSamples[l + k * blockSize];
					gainMax = Math.max(gainMax, Math.abs(sample));
					if (stopToken1 != null) {
						break;
					}
				}
				// The scale maps the block's largest magnitude to 125, inside the signed byte
				// range; a block peaking at 0.5 gets scale 250, and its sample -0.3 is stored as
				// -75.
				float scale = 125.0F / gainMax;
				bufferReference.putFloat(writeOffset, scale);
				writeOffset += 4;
				for (int l = 0; l < blockSize; l++) {
					float sample = interpolatedSamples[l + k * blockSize];
					try {
						bytes[writeOffset++] = (byte) (int) (scale * sample);
					} catch (Exception e) {
						throw wrapException(e);
					}
					if (stopToken1 != null) {
						break;
					}
				}
                if (stopToken1 != null) {
					break;
				}
            }
        }

		StringBuilder stringbuilder = new StringBuilder();
		String s9 = RefractionContext.instance().projectPath();
		stringbuilder.append(s9 + "");
		String s10 = strings5[17];
		stringbuilder.append(s10 + "");
		String s11 = RefractionContext.instance().projectName();
		stringbuilder.append(s11 + strings5[64]);
		String s12 = strings5[89];
		stringbuilder.append(s12);
		String s13 = stringbuilder.toString();
		// Seeking to the current length makes every call append after the data already in the
		// file.
		RandomAccessFile randomaccessfile = new RandomAccessFile(s13, strings5[48]);
		long l1 = randomaccessfile.length();
		randomaccessfile.seek(l1);
		randomaccessfile.write(bufferReference.array(), 0, byteCount);
		randomaccessfile.close();
		}
        catch (Exception e) {
	        ExceptionMonitor.add(e);
		}
    }

    /**
     * Sets the compression layout used by writeCompressedTraces. Input sampling comes from the
     * ensemble's first trace, so the ensemble needs at least one trace; output sampling comes from
     * the compressed file under the project path.
     */
    public void initializeCompression(Ensemble ensemble)
    {
		try {
			int sampleCount1 = ensemble.trace(0).data().length();
			float sampleInterval1 = ensemble.trace(0).data().getSampleInterval();
			try {
				sampleCount = sampleCount1;
				sampleInterval = sampleInterval1;
				traceSamples = new float[inputBufferSize];
				// Sample intervals below 0.1 are raised to 0.1 before they are used as the
				// interpolator's input spacing.
				if (sampleInterval < 0.1F) {
					sampleInterval = 0.1F;
				}
			} catch (Exception e) {
				throw wrapException(e);
			}

			CompressedSeismicFile compressedfile = new CompressedSeismicFile();
			StringBuilder stringbuilder = new StringBuilder();
			String s9 = RefractionContext.instance().projectPath();
			stringbuilder.append(s9 + "");
			String s10 = strings5[86];
			stringbuilder.append(s10 + "");
			String s11 = RefractionContext.instance().projectName();
			stringbuilder.append(s11 + strings5[35]);
			String tempfileExt = strings5[69];
			stringbuilder.append(tempfileExt);
			String s13 = stringbuilder.toString();
			try {
				// The trace length is samplesPerTrace times compressedSampleInterval, with
				// negative results clamped to 0.
				compressedfile.setFileName(s13);
				samplesPerTrace = compressedfile.samplesPerTrace();
				compressedSampleInterval = compressedfile.sampleInterval();
				traceDuration = samplesPerTrace * compressedSampleInterval;
				if (traceDuration < 0.0F) {
					traceDuration = 0.0F;
				}
			} catch (Exception e) {
				throw wrapException(e);
			}
			// Rounds to the nearest whole sample count, then down to a multiple of blockSize with
			// at least one block: 503 samples at 2 ms gives 503, so 50 blocks and 500 samples.
			outputSampleCount = (int) (0.5 + traceDuration / compressedSampleInterval);
			blockCount = outputSampleCount / blockSize;
			blockCount = Math.max(blockCount, 1);
			outputSampleCount = blockSize * blockCount;
			interpolatedSamples = new float[outputSampleCount];
			// Each block takes a 4-byte scale plus blockSize bytes, and each trace adds a 4-byte
			// lead, so 50 blocks of 10 give 4 + 14 * 50 = 704 bytes.
			blockHeaderSize = 4 + blockSize;
			bytesPerTrace = 4 + blockHeaderSize * blockCount;
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
    }

	/**
	 * Returns its argument unchanged, so each throw wrapException(e) rethrows the original
	 * exception to the nearest enclosing catch.
	 */
	private static Exception wrapException(Exception exception){
    	return exception;
    }

	/**
	 * Holds every message, parameter key, header name and file-name part this class looks up by
	 * index; the static initializer fills it once.
	 */
	private static final String[] strings5;

	// decodes the string table: two encoded blocks, each a run of length-prefixed entries
	static{
		String as[] = new String[91];
		int i = 0;
		String s1 = "";
		int j = "".length();
		int k = -1;
		int count = 11;
		int key = 109;
		boolean lastBlock = false;
		do{
			k++;
			char ac[] = s1.substring(k, k + count).toCharArray();
			for(int i1 = 0; i1 < ac.length; i1++){
				int mask;
				// Each character is XORed with the block key combined with a mask chosen by the
				// character's position modulo 7.
				switch(i1 % 7){
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 15;
					break;
				case 5:
					mask = 71;
					break;
				default:
					mask = 90;
					break;
				}
				ac[i1] = (char) (ac[i1] ^ (key ^ mask));
			}
			as[i++] = new String(ac).intern();
			k += count;
			// After each entry, the next character gives the next entry's length. When the first
			// block runs out, the loop switches to the second block with its own key and initial
			// length, and it stops after the second block ends.
			if(k < j){
				count = s1.charAt(k);
			} else if(lastBlock){
				break;
			} else {
				s1 = "";
				j = "".length();
				k = -1;
				count = 4;
				key = 11;
				lastBlock = true;
			}
		} while(true);
		strings5 = as;
	}
}
