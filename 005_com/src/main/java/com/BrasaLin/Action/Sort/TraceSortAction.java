package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Data.Sort.SortKey;
import com.BrasaLin.Data.Sort.TraceRecord;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Sort traces into a binary file by a key, which is a pair of 
 * integers such as an inline and crossline, and then write
 * out an index file.
 */
public class TraceSortAction extends BaseAction {
    
    /**************************************************************************
    * Fields
    **************************************************************************/
    
    // Inputs:
    
    // 1 for a single key (2D), 2 for an inline and crossline key (3D).
    public int dimensions = 2;
    
    // inline
    public String inlineKey = null;
    
    // crossline
    public String crosslineKey = null;
    
    // The working directory of this sort.
    protected String workDirectory = "";
    
    // The path of the sorted binary file.
    protected String sortedFilePath = "";
    
    // The index file: a version word, max samples, record size and key count,
    // then one entry per key.
    protected String indexFilePath = "";
    
    // directory for sorted temp run files.
    protected String runDirectory = "";
    
    // Results:
    
    /**
     * The maximum number of samples in a trace.
     */ 
    protected int maxSamples = 0;

    /**
     * Size in bytes of one trace record: key header plus samples.
     */ 
    protected int recordSize = 0;

    /**
     * Size in bytes of the sort and index read buffer,
     * a whole number of records.
     */ 
    protected int readBufferSize;

    /**
     * The buffer for sorting the buffered traces.
     */ 
    protected ArrayList<TraceRecord> records = new ArrayList<>();

    /**
     * A byte buffer for writing runs and reading the sorted file.
     */ 
    protected ByteBuffer ioBuffer;
    
    /**
     * Total number of traces in the input table.
     */ 
    protected long totalTraces;

    /**
     * The number of traces to be written over all merge passes.
     * Needed for progress reporting.
     */ 
    protected long progressTotal;

    /**
     * The number of traces that have been written to output.
     * Needed for progress reporting.
     */ 
    protected long progressDone = 0L;

    /**
     * Total number of bytes in an output buffer, a whole number of records.
     */ 
    protected int outputBufferSize;

    /**
     * Number of trace records in the output buffer.
     */ 
    protected int outputBufferRecords;

    /**
     * buffered output.
     */ 
    protected OutputBuffer output = new OutputBuffer();

    /**
     * Total number of bytes in an input buffer, a whole number of records.
     */ 
    protected int inputBufferSize;

    /**
     * Number of trace records in an input buffer.
     */ 
    protected int inputBufferRecords;

    /**
     * A cursor for each sorted run being merged, with its input buffers.
     */
    protected ArrayList<RunCursor> cursors = new ArrayList<>();

    /**
     * The collected sorted runs.
     */
    protected ArrayList<SortedRun> runs = new ArrayList<>();

    
    /**************************************************************************
    * Sole Constructor
    **************************************************************************/
    
    public TraceSortAction(String inline, String crossline) {
        try {
            this.inlineKey = inline;
            if (crossline == null) {
                // 2D case.
                this.dimensions = 1;
                this.crosslineKey = null;
            } else {
                // 3D case.
                this.dimensions = 2;
                this.crosslineKey = crossline;
            }
            
            this.threaded = true;
            this.title = STRINGS[22];
            this.modal = false;
            this.blockSize = 1024;
                    
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }  // end of constructor
    
    
    
    /**************************************************************************
    * Misc Support Methods
    **************************************************************************/
    
    /**
     * Find the largest number of samples in a trace.
     * 
     * @param monitor
     * @throws Exception
     **/
    public void findMaxSamples(IProgressMonitor monitor) throws Exception {
        try {
            RefractionContext refCon = RefractionContext.getInstance();
            
            ArrayList<RefractionContext.Dataset> datasets = refCon.getDatasets();
            
            // Scan for samples per trace.
            this.maxSamples = 0;
            
            for (RefractionContext.Dataset dataset : datasets) {
                int samplesInTrace = dataset.traceFormat.samplesPerTrace();
                this.maxSamples = Math.max(samplesInTrace, this.maxSamples);
            }
            
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }  // end findMaxSamples()

    
    /**
     * Read the traces in batches and write them out as sorted runs.
     * Each time the record buffer is full, it is sorted by key and
     * written to a run file.
     * 
     * @param monitor
     * @throws Exception
     **/
    public void readTraces(IProgressMonitor monitor) throws Exception {
        try {
            RefractionContext refCon = RefractionContext.getInstance();
            
            ITraceTable traceTable = refCon.getDataTable().traceTable();
 
            // Total number of traces in the table.
            this.totalTraces = traceTable.rowCount();
            
            Ensemble trace_data = new Ensemble();

            monitor.setMessage_Level1(STRINGS[3]);

            long z = 0;
            
            int currentBatchSize = 1000;
            
            int h = 0;  // next free record in the record buffer.

            int sortRunCount = 1;
            
            long totalReadTraces = 0;

            // Run Sorted Runs loop
            while (!this.cancelled && z < traceTable.rowCount()) {

                monitor.setPercentDone(100.0 * z / traceTable.rowCount());

                trace_data.clearTraces(false);
                System.gc();
                System.gc();

                refCon.readEnsemble(trace_data, z, currentBatchSize, true);

                // The crossline key is only used for 3D.
                int keyline = trace_data.dictionary().getEntryIndex(STRINGS[17], inlineKey);  // inline
                int keysample = -9999;
                if (dimensions == 2) {
                    keysample =
                        trace_data.dictionary().getEntryIndex(STRINGS[16], crosslineKey);  // crossline
                }

                int traceNumber = 0;
                while (traceNumber < trace_data.traceCount()) {

                    EnsembleTrace ktrace = trace_data.trace(traceNumber);

                    long currentIndex = traceNumber + z;

                    // keysample is -9999 for 2D. 
                    int inlineNumber = ktrace.header().getInt(keyline);
                    int crosslineNumber = 0;
                    if (keysample >= 0) {
                        crosslineNumber = ktrace.header().getInt(keysample);
                    }

                    TraceRecord n = this.records.get(h);

                    n.setTrace(inlineNumber, crosslineNumber, currentIndex, ktrace.data());

                    h++;

                    // if sorted run is full
                    if (h >= this.records.size()) {
                        totalReadTraces += h;

                        // Sorts and writes the run to disk.
                        SortedRun sortedRun = new SortedRun(STRINGS[7], sortRunCount, h);
                        this.runs.add(sortedRun);

                        h = 0;
                        sortRunCount++;

                    }  // end if sorted run is full
                    traceNumber++;
                }  // for traces in buffer

                z += currentBatchSize;

            }  // end Run Sorted Runs while loop

            // The last sorted run may contain some traces.
            if (h > 0) {
                
                totalReadTraces += h;
                
                SortedRun sortedRun = new SortedRun(STRINGS[1], sortRunCount, h);
                this.runs.add(sortedRun);
                h = 0;
                sortRunCount++;

            }  // end if the last sorted run is not empty
            
            System.out.println(STRINGS[9] + totalReadTraces);
            
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }  // end readTraces()
    
    
    /**
     * Merge sorted runs into the output file whose path is in the
     * output buffer. Used by intermediate merge passes and the final merge pass.
     * 
     * @param filesToMerge
     * @param monitor
     * @throws Exception
     **/
    public void mergeRuns(ArrayList<RunCursor> filesToMerge,
            IProgressMonitor monitor) throws Exception {
        try {
            
            int totalToMerge = 0;      // Sum of all records to merge
            int myOutPopulated = 0;   // audit

            for (RunCursor rcu : filesToMerge) {

                rcu.file = new RandomAccessFile(rcu.path, STRINGS[5]);
                rcu.recordCount = (int)(rcu.file.length() / this.recordSize);
                rcu.file.close();
                rcu.fileOffset = 0;  // The record to start reading the next chunk.

                // Open the file, read the first chunk, then close it.
                rcu.loadNextChunk();

                totalToMerge += rcu.recordCount;
            }  // for files to merge


            // Clear the output buffer and open the output file.
            this.output.filledRecords = 0;
            this.output.file = new RandomAccessFile(this.output.path, STRINGS[10]);

            // Remove runs that have nothing loaded.
            for (int f = filesToMerge.size() - 1; f >= 0; --f) {
                RunCursor fe = filesToMerge.get(f);
                if (fe.loadedRecords < 1) {
                    filesToMerge.remove(f);
                }
            }

            // Begin the merge
            while (filesToMerge.size() > 0) {

                int lowestFileIndex = -9999;
                int lowestKey1 = Integer.MAX_VALUE;
                int lowestKey2 = Integer.MAX_VALUE;

                for (int f = filesToMerge.size() - 1; f >= 0; --f) {
                    RunCursor fe = filesToMerge.get(f);

                    if (fe.loadedRecords > 0
                             && fe.position < fe.loadedRecords) {
                        int foff = fe.position * this.recordSize;
                        int c1 = fe.buffer.getInt(foff + 0);
                        int c2 = fe.buffer.getInt(foff + 4);

                        if (c1 < lowestKey1) {
                            lowestKey1 = c1;
                            lowestKey2 = c2;
                            lowestFileIndex = f;
                        } else if (c1 == lowestKey1 && c2 < lowestKey2) {
                            lowestKey2 = c2;
                            lowestFileIndex = f;
                        }
                    }  // end this file not empty
                }  // for lead record in buffers to merge loop

                if (lowestFileIndex < 0) {
                    throw new Exception(STRINGS[23]); 
                }

                // Copy the lowest record to the output buffer.
                RunCursor fe = filesToMerge.get(lowestFileIndex);
                int inboff = fe.position * this.recordSize;
                int outoff = this.output.filledRecords * this.recordSize;
                byte[] fa = fe.buffer.array();
                byte[] ta = this.output.buffer.array();                    

                for (int i = 0; i < this.recordSize; ++i) {
                    ta[i + outoff] = fa[i + inboff];
                }  // end copy bytes loop

                this.output.filledRecords += 1;

                // Write the output buffer when it is full.
                if (this.output.filledRecords >= this.outputBufferRecords) {

                    if (this.cancelled) return;

                    myOutPopulated += this.output.filledRecords;

                    this.output.file.write(this.output.buffer.array(), 0, this.outputBufferSize);

                    this.progressDone += this.output.filledRecords;

                    monitor.setPercentDone(100.0 * this.progressDone / this.progressTotal);
                    this.output.filledRecords = 0;
                }

                fe.position += 1;

                // If a buffer is used up, reload it. If it is still empty,
                // remove it.
                for (int f = filesToMerge.size() - 1; f >= 0; --f) {
                    fe = filesToMerge.get(f);

                    if (fe.position >= fe.loadedRecords) {
                        fe.loadNextChunk();
                    }
                    if (fe.loadedRecords < 1) {
                        filesToMerge.remove(f);
                    }
                }

            }  // end merge loop


            // Write the remaining merged traces.
            if (this.output.filledRecords > 0) {

                myOutPopulated += this.output.filledRecords;

                this.output.file.write(this.output.buffer.array(), 0, this.output.filledRecords * this.recordSize);

                this.progressDone += this.output.filledRecords;

                monitor.setPercentDone(100.0 * this.progressDone / this.progressTotal);
                this.output.filledRecords = 0;
            }

            this.output.file.close();

            if (myOutPopulated != totalToMerge) {
                throw new Exception(STRINGS[15]);
            }

            }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        if (RefractionContext.getActive() == null) setContexts(new RefractionContext[1]);
    }  // end mergeRuns()
    
    
    /**
     * Get the cursor at the index, creating cursors with their input
     * buffers as needed.
     * 
     * @param index
     * @return
     * @throws Exception
     **/
    protected RunCursor getRun(int index) throws Exception {
        try {
            while (index >= this.cursors.size()) {
                RunCursor newcurs = new RunCursor();

                newcurs.buffer = ByteBuffer.allocate(this.inputBufferSize);

                this.cursors.add(newcurs);
            }

            return this.cursors.get(index);
            }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }  // end getRun()
    
    
    /**
     * Merge all the sorted runs into the output file in one pass.
     * 
     * @param monitor
     * @throws Exception
     **/
    public void mergeSortedRuns(IProgressMonitor monitor) throws Exception {
        try {
            this.progressTotal = this.totalTraces;
            
            ArrayList<RunCursor> filesToMerge = new ArrayList<RunCursor>();
            
            for (int r = 0; r < this.runs.size(); ++r) {
                
                RunCursor ro = getRun(r);
                ro.path =
                    this.runs.get(r).path;
                
                filesToMerge.add(ro);
                
            }  // for r in runs loop
            
            this.output.path = this.sortedFilePath;
            
            mergeRuns(filesToMerge, monitor);

            }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    
    /**
     * Merge sorted runs in 2 passes.
     * 
     * @param monitor
     * @throws Exception
     **/
    public void mergeInPasses(IProgressMonitor monitor) throws Exception {
        try {
            this.progressTotal = 2L * this.totalTraces;  // There are 2 passes through data.
            
            // Merge this many runs in each group of the first pass.
            int m = (int) Math.sqrt(this.runs.size());

            ArrayList<RunCursor> group = new ArrayList<>();
            ArrayList<String> oldpathlist = new ArrayList<>();

            int c = 0;
            while (c < this.runs.size()) {
                group.clear();
                for (int b = 0; b < m; ++b) {
                    int d = c + b;
                    if (d >= this.runs.size()) break;

                    RunCursor ro = getRun(b);
                    ro.path = this.runs.get(d).path;

                    group.add(ro);
                }  // for b group add loop

                this.output.path = this.runDirectory + STRINGS[19] + Integer.toString(c);
                oldpathlist.add(this.output.path);

                c += group.size();  // partial groups are possible

                mergeRuns(group, monitor);
            }  // for file merge passes

            // Final merge of the group results.
            for (int r = 0; r < oldpathlist.size(); ++r) {
                RunCursor ro = getRun(r);
                ro.path = oldpathlist.get(r);
                group.add(ro);
            }  // for r in group results

            this.output.path = this.sortedFilePath;
            
            mergeRuns(group, monitor);

            }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }  // end mergeInPasses()
    
    
    /**
     * Read through the sorted output file, collect each distinct
     * inline and crossline key with its first record and its trace count,
     * and write the keys into the index file.
     * 
     * @param monitor
     * @throws Exception
     **/
    public void writeIndex(IProgressMonitor monitor) throws Exception {
        try {
            RefractionContext.getInstance();
            
            RandomAccessFile sortedFile = new RandomAccessFile(this.sortedFilePath, STRINGS[10]);
            
            long fz = sortedFile.length();
            
            long fileRecordCount = fz / this.recordSize;

            if (this.totalTraces != fileRecordCount) {
                System.out.println(STRINGS[12]);
            }
            
            // records per read
            int countBlock = this.readBufferSize / this.recordSize;

            int countBytes = countBlock * this.recordSize;

            boolean k = true;
            SortKey g = null;
            int c = 0;  // records read so far.

            HashMap_Integers<SortKey> keyBox = new HashMap_Integers<SortKey>();

            while (!this.cancelled && c < fileRecordCount) {
                long p = fileRecordCount - c;
                p = Math.min(p, countBlock);
                if (p >= 2147483647L) throw new Exception(STRINGS[6]); 

                int n = (int) p;

                sortedFile.read(this.ioBuffer.array(), 0, n * this.recordSize);

                for (int r = 0; r < n; ++r) {

                    int foff = r * this.recordSize;
                    
                    int inline_i = this.ioBuffer.getInt(foff + 0);
                    int crossline_i = this.ioBuffer.getInt(foff + 4);

                    if (k) {
                        k = false;
                        g = new SortKey(inline_i, crossline_i);
                        g.count = 1;
                        g.firstRecord = r + c;
                        keyBox.put(g, inline_i, crossline_i);
                    }
                    else if (inline_i == g.inline
                            && crossline_i == g.crossline) {
                        g.count++;
                    }
                    else {
                        // A key seen before means the file is not sorted.
                        if (keyBox.containsKey(inline_i, crossline_i)) 
                            throw new Exception(STRINGS[2]); 
                        
                        g = new SortKey(inline_i, crossline_i);
                        g.count = 1;
                        g.firstRecord = r + c;

                        keyBox.put(g, inline_i, crossline_i);
                    }

                }  // for records in this block

                c += n;
                monitor.setPercentDone(100.0 * c / fileRecordCount);

            }  // read all records from the sorted file.

            sortedFile.close();

            // Write the index file

            ArrayList<SortKey> keys = keyBox.getValues();
            
            RandomAccessFile layrFile = new RandomAccessFile(this.indexFilePath, STRINGS[10]);
            
            // format version
            int g1 = 1000;
            layrFile.writeInt(g1);
            
            if (g1 == 1000) {
                // max_samps
                layrFile.writeInt(this.maxSamples);
                // rec_size
                layrFile.writeInt(this.recordSize);
                // key count
                layrFile.writeInt(keys.size());
                for (SortKey p : keys) {
                    p.write(layrFile);
                }
            }

            layrFile.close();

            }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }  // end writeIndex()
    
    
    
    /**************************************************************************
    * Implementation Methods
    **************************************************************************/
    
    /**************************************************************************
    * @param monitor - bar to update progress on long tasks.
    *
    * @return false if any error occurred that precludes continuing,
    *         true if the task completed.
    **************************************************************************/
    @Override
    public boolean run(IProgressMonitor monitor) {
        try {
            RefractionContext refCon = RefractionContext.getInstance();
            
            String keyString2 = "";
            if (this.dimensions == 1) {
                keyString2 = STRINGS[14] + this.inlineKey;
            } else {
                keyString2 = STRINGS[11] + this.inlineKey + this.crosslineKey;
            }
            
            // Create the working sub directory.
            this.workDirectory = Tools_FileSystem.confirmSubDirectoryExists(refCon.projectPath(), keyString2);
            
            // Create the sub directory for the sorted temp run files.
            this.runDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.workDirectory, STRINGS[4]);
            
            // The output binary file of sorted traces.
            this.sortedFilePath = this.workDirectory + STRINGS[0];

            // one index file.
            this.indexFilePath = this.workDirectory + STRINGS[8];

            findMaxSamples(monitor);

            if (this.maxSamples < 1) {
                this.errorMessage = STRINGS[13];
                this.failed = true;
                return false;
            }

            monitor.setMessage_Level1(STRINGS[21]);

            // The record holds the key header and the samples.
            this.recordSize = 40 + 2 * this.maxSamples;

            this.readBufferSize = 60000000;
            
            // Use the largest number of whole records for the buffer.
            int n_records = this.readBufferSize / this.recordSize;
            this.readBufferSize = n_records * this.recordSize;

            this.ioBuffer = ByteBuffer.allocate(this.readBufferSize);

            // Buffers for Sorted runs
            for (int h = 0; h < n_records; ++h) {
                this.records.add(new TraceRecord(this.maxSamples));
            }

            if (!this.cancelled) {
                // Scans the traces and writes the sorted run files.
                readTraces(monitor);
            }

            // Input buffer of each run cursor, whole records.
            this.inputBufferSize = 10000000;
            this.inputBufferRecords = this.inputBufferSize / this.recordSize;
            this.inputBufferSize = this.recordSize * this.inputBufferRecords;

            // Output buffer, whole records.
            this.outputBufferSize = 40000000;
            this.outputBufferRecords = this.outputBufferSize / this.recordSize;
            this.outputBufferSize = this.recordSize * this.outputBufferRecords;

            this.output.buffer = ByteBuffer.allocate(this.outputBufferSize);

            monitor.setMessage_Level1(STRINGS[20]);

            if (this.runs.size() > 1) {
                if (this.runs.size() <= 12) {
                    if (!this.cancelled) {
                        mergeSortedRuns(monitor);
                    }
                } else if (this.runs.size() <= 300) {
                    if (!this.cancelled) {
                        mergeInPasses(monitor);
                    }
                }
            } else {
                // There is one sorted run. Copy it to the output.
                String copyrun =
                    this.runs.get(0).path;
                Tools_FileSystem.copyFile(copyrun, this.sortedFilePath);
            }

            monitor.setMessage_Level1(STRINGS[18]);

            if (!this.cancelled) {
                writeIndex(monitor);
            }

            if (this.cancelled) Tools_FileSystem.deletePathIfExists(this.workDirectory);

            // The temp run folder is deleted upon completion.
            Tools_FileSystem.deletePathIfExists(this.runDirectory);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    
    
    /**************************************************************************
    * Inner Classes
    **************************************************************************/
    
    /**
     * A sorted run: the first records of the record buffer, sorted by
     * key and written to a run file at creation.
     */
    protected class SortedRun {
        
        /**
         * The run file, written at creation.
         */
        public String path;
        
        public int count;
        
        private static final String fileMode;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 12;
                        break;
                    case 4:
                        key = 65;
                        break;
                    case 5:
                        key = 125;
                        break;
                    default:
                        key = 37;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (43 ^ key));
            }
            fileMode = new String(chars).intern();
        }
        
        public SortedRun(String prefix, int runNumber, int recordCount) {
            try {
                count = recordCount;

                ArrayList<TraceRecord> arraySorted = new ArrayList<>();

                for (int i = 0; i < count; ++i) {
                    arraySorted.add(TraceSortAction.this.records.get(i));
                }

                // Sort by key values
                Collections.sort(arraySorted, new TraceRecord.KeyComparator());

                for (int reccount = 0; reccount < count; ++reccount) {
                    TraceRecord e = arraySorted.get(reccount);
                    // Copy key and trace into the ByteBuffer
                    e.writeTo(TraceSortAction.this.ioBuffer, reccount * TraceSortAction.this.recordSize);
                }

                this.path = TraceSortAction.this.runDirectory + prefix + Integer.toString(runNumber);

                RandomAccessFile fr5 = new RandomAccessFile(path, fileMode);

                fr5.write(TraceSortAction.this.ioBuffer.array(), 0, 
                        TraceSortAction.this.recordSize * count);
                
                fr5.close();

            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }

        }  // end SortedRun constructor
        
    }  // end inner class SortedRun
    
    
    /**
     * A run file being merged, with its read buffer.
     */
    protected class RunCursor {

        /**
         * Read buffer for a chunk of the run file.
         */
        public ByteBuffer buffer;

        /**
         * File object for the run file.
         */
        public RandomAccessFile file;

        /**
         * Record in the run file at which the next chunk starts.
         * 0 for the first read.
         */
        public int fileOffset;

        /**
         * Count of records in the input buffer.
         */
        public int loadedRecords;

        /**
         * Count of records in the run file.
         */
        public int recordCount;

        /**
         * Next record to take from the input buffer.
         */
        public int position;

        public String path;
        
        private static final String fileMode;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 99;
                        break;
                    case 4:
                        key = 52;
                        break;
                    case 5:
                        key = 120;
                        break;
                    default:
                        key = 71;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (48 ^ key));
            }
            fileMode = new String(chars).intern();
        }
        
        /**
        * Get the next chunk.
        */
        public void loadNextChunk() {
            try {
            this.position = 0;
            this.loadedRecords = this.recordCount - this.fileOffset;
            this.loadedRecords = Math.min(this.loadedRecords, TraceSortAction.this.inputBufferRecords);
            if (this.loadedRecords < 1) return;

            file = new RandomAccessFile(this.path, fileMode);

            this.file.seek(this.fileOffset * TraceSortAction.this.recordSize);

            this.file.read(this.buffer.array(), 0, this.loadedRecords * TraceSortAction.this.recordSize);

            this.file.close();

            this.fileOffset += this.loadedRecords;
            
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                loadedRecords = 0;
            }
        }
    }  // end inner class RunCursor


    /**
     * The output buffer, count of records in it, and the output path.
     */
    protected class OutputBuffer {
        public String path;
        public RandomAccessFile file;
        public int count;
        public ByteBuffer buffer;
        public int filledRecords;
    }  // end inner class OutputBuffer
    

    private static RefractionContext[] contexts;

    public static void setContexts(RefractionContext[] contexts) {
       TraceSortAction.contexts = contexts;
    }

    public static RefractionContext[] getContexts() {
       return contexts;
    }

    private static final String[] STRINGS;

    static {
        String[] arrStr = new String[24];
        int arrayPosition = 0;
        setContexts(null);
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        outer: while (true) {
            int seed = 93;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 123;
                            break;
                        case 1:
                            key = 100;
                            break;
                        case 2:
                            key = 33;
                            break;
                        case 3:
                            key = 7;
                            break;
                        case 4:
                            key = 52;
                            break;
                        case 5:
                            key = 41;
                            break;
                        default:
                            key = 8;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seed ^ key));
                }
                String decoded = new String(chars).intern();
                if (stage == 0) {
                    arrStr[arrayPosition++] = decoded;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        STRINGS = arrStr;
                        break outer;
                    }
                } else {
                    arrStr[arrayPosition++] = decoded;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0004';
                    position = -1;
                }
                seed = 23;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

}  // end class TraceSortAction
