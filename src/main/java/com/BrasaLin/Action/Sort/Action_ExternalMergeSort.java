package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Data.Sort.SortEntry;
import com.BrasaLin.Data.Sort.SortTrace;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

// An external sort is one where the source files are too big to fit in system memory.
// Here, the external sort we use is a tree-structure merge sort.
//
// First we populate a chunk of memory with as many traces/keys as can fit.
// Then we sort this array via the SortTrace sort function, and write it to a preliminary file.
// We repeat the above till we have processed the entire seismic database.
// Then we run the file merge process, using a 2-pass algorithm if needed.
// Then we are ready to scan the output data (one final pass).
public class Action_ExternalMergeSort extends Action_Base
{
//*****************************************************************************************
// Properties
//*****************************************************************************************
    // Number of keys to sort on.
    public int KeyCount = 2;
    
    // Primary seismic key to sort on.
    public String KeyName1 = null;

    // Secondary seismic key to sort on.
    public String KeyName2 = null;

    // Sort folder path.
    protected String m_sortPath = "";
        
    // Sort data file name.
    protected String m_fileName_Data = "";
    
    // Sort dictionary file name.
    protected String m_fileName_Dictionary = "";
    
    // Temp folder path.
    protected String m_tempPath = "";
    
    // Number of samples per trace in the longest loaded seismic file.
    protected int m_maxSamplesPerTrace = 0;
    
    // Number of bytes in a single trace.
    protected int m_bytesPerTrace = 0;       
    
//*****************************************************************************************
// Variables
//*****************************************************************************************        
    // Buffer length for the sort trace list.
    protected int m_bigBufferLength;
    
    // The list used to do our initial internal sort.
    protected ArrayList<SortTrace> m_traceList = new ArrayList<SortTrace>();
    
    // The above list gets read/written as a chunk via this physical memory buffer.
    protected ByteBuffer m_bigBuffer;
    
    // Total number of traces to be sorted.
    protected long m_traceCount;
    
    // Trace total that we have to merge.
    protected long m_totalMergeTraces;
    
    // Running total of traces merged.
    protected long m_numTracesMerged = 0;

//*****************************************************************************************
// Intermediate merge target file.
//*****************************************************************************************
    // The merged file we are outputting...
    protected class TargetFile
    {
        // File we write to...
        public String FileName;
        
        // Open RAF handle...
        public RandomAccessFile RAF;
        
        // The number of traces we have in the target file.
        public int FileCount;
        
        // The target physical memory buffer...
        public ByteBuffer Buff;
        
        // The number of traces in the physical memory buffer.
        public int NumInBuffer;
    }
    // The structure above...
    protected TargetFile m_targetFile = new TargetFile();
        
    // Target physical memory buffer length...
    protected int m_targetBufferLength;
    
    // Number of traces that will fit in the target physical memory buffer...
    protected int m_tracesInTargetBuffer;
    
//*****************************************************************************************
// Intermediate merge source file.
//*****************************************************************************************
    // Source physical memory buffer length...
    protected int m_sourceBufferLength;
    
    // Number of traces that will fit in a source physical memory buffer...
    protected int m_tracesInSourceBuffer;
    
    // Array of source files to be merged into target...
    protected class SourceFile
    {
        // File we read from...
        public String FileName;
        
        // Open RAF handle...
        public RandomAccessFile RAF;
        
        // The number of traces we have in the source file.
        public int FileCount;
        
        // The source physical memory buffer...
        public ByteBuffer Buff;
        
        // The number of traces in the physical memory buffer.
        public int NumInChunk;

        // The chunk reading position for this file...
        public int ChunkIndex;
        
        // Here we are at in the total file, not this chunk...
        public int TraceIndex;        
        
        // Read the next chunk for this file...
        public void readNextChunk()
        {
            // The file is reopened for each chunk so that no handle stays open per source between
            // reads; the long cast keeps the seek offset from overflowing int on large files.
            try
            {
                // Start from buffer beginning...
                ChunkIndex = 0;
                
                // Compute the number till end of file...
                NumInChunk = FileCount - TraceIndex;
                
                // NumInChunk is the min of this value or the global limit.
                NumInChunk = Math.min(NumInChunk, m_tracesInSourceBuffer);
                
                // No more data?
                if (NumInChunk < 1)
                    return;
                
                // Open the RAF...
                RAF = new RandomAccessFile(FileName, "rw");
        
                // Set its position at the start for this chunk...
                RAF.seek((long)TraceIndex * m_bytesPerTrace);
                
                // Read our chunk...
                RAF.read(Buff.array(), 0, (NumInChunk * m_bytesPerTrace));

                // Close the RAF...
                RAF.close();
                
                // Advance global file index...
                TraceIndex += NumInChunk;
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
                // A failed read leaves the chunk empty, so the merge loop drops this source
                // instead of re-reading stale buffer data.
                NumInChunk = 0;
            }
        }
    }
    // List of source files being merged into target...
    protected ArrayList<SourceFile> m_sourceFileList = new ArrayList<SourceFile>();

//*****************************************************************************************
// Preliminary merge looks better if we first do an internal sort on our initial chunks.
//*****************************************************************************************    
    protected class InternalSortFile
    {
        public String FileName;
        
        public int Count;
        
        public InternalSortFile(String prefix, int id, int numInList)
        {
            try
            {
                // Record count...
                Count = numInList;
                
                // Sort the list...
                ArrayList<SortTrace> tempList = new ArrayList<SortTrace>();
                // Only the first Count entries of the reused m_traceList are valid; for the last
                // partial file the rest still hold traces from the previous file.
                for(int n=0; n<Count; n++)
                    tempList.add(m_traceList.get(n));
                Collections.sort(tempList, new SortTrace.Sorter());
                
                // Save the sorted list...
                for(int n=0; n<Count; n++)
                    tempList.get(n).writeToBuffer(m_bigBuffer, (n * m_bytesPerTrace));
                
                FileName = m_tempPath + "/" + prefix + Integer.toString(id);
                RandomAccessFile file = new RandomAccessFile(FileName, "rw");
                // Only Count traces are written, so the last file can be shorter than the others;
                // merge reads each file's length to recover its trace count.
                file.write(m_bigBuffer.array(), 0, (m_bytesPerTrace * Count));
                file.close();
            }
            catch(Exception error)
            {
                ExceptionMonitor.add(error);
                throw new RuntimeException(error);
            }
        }
    }
    // List of initial sorted files...
    protected ArrayList<InternalSortFile> m_prelimList = new ArrayList<InternalSortFile>();    

    public Action_ExternalMergeSort(String keyName1, String keyName2)
    {
        try
        {
            // Set sort keys...
            KeyName1 = keyName1;
            if (keyName2 == null)
            {
                // A null second key name switches the sort to a single key.
                KeyCount = 1;
                KeyName2 = null;
            }
            else
            {
                KeyCount = 2;
                KeyName2 = keyName2;
            }
            
            // Common actions...
            this.RequiresRefractionStaticsProject = true;
            Description = "Sort";
            RequiresDelayTimeData = false;
            MemoryRequired = 1024;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }        
    }
    
//*****************************************************************************************
// Methods
//*****************************************************************************************    
    // Compute our maximum samples count per trace...
    public void maxSamplesPerTrace(IProgressMonitor messageServer) throws Exception
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            ArrayList<RefractionStaticsProject.FileInfo> files = project.getFileInfoList();
            
            m_maxSamplesPerTrace = 0;
            for(RefractionStaticsProject.FileInfo file : files)
            {
                int samplesPerTrace = file.SeismicFile.samplesPerTrace();
                m_maxSamplesPerTrace = Math.max(samplesPerTrace, m_maxSamplesPerTrace);
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }        
    }   
    
    // Create our initial file chunks...
    public void createInitialFiles(IProgressMonitor messageServer) throws Exception
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            // Get the trace table...
            ITraceTable traceTable = project.traceTableWrapper().traceTable();

            // Record the trace count...
            m_traceCount = traceTable.rowCount();
            
            Ensemble ensemble = new Ensemble();
            
            messageServer.setMessage_Level1("Create initial sorts....");
             
            // Number of traces loaded per ensemble read...
            int chunkSize = 1000;
            
            // Trace table range to load...
            long currentIndex = 0;
            
            // Tracks the number of traces gathered for the sort...
            int numAddedToTraceList = 0;
            
            // First file ID...
            int nextFileID = 1;
            long totalSaved = 0;
            
            while ((Halt == false) && (currentIndex < traceTable.rowCount()))
            {
                messageServer.setPercentDone(100.0 * currentIndex / traceTable.rowCount());
                
                // Release old mem & GC...
                ensemble.clearTraces(false);
                // The previous chunk's traces are released before loading the next, to keep memory
                // free for the large sort buffers.
                System.gc();
                System.gc();
                
                // Load chunk of traces with no screening and memory tables...
                project.ensemble_Sequence(
                        ensemble,                   // Ensemble.
                        currentIndex,               // Starting trace table row.
                        chunkSize,                  // Number to gather.
                        true);                      // This is a trace table loop we are driving.
                
                // Get keys we are sorting on...                
                int indexKey1 = ensemble.dictionary().getEntryIndex("Trace", KeyName1);
                // The negative sentinel makes every key2 zero when sorting on one key, so ties on
                // key1 fall back to a constant.
                int indexKey2 = -9999;
                if (KeyCount == 2)
                    indexKey2 = ensemble.dictionary().getEntryIndex("Trace", KeyName2);
                
                // Load trace list for the sort...
                for(int n=0; n<ensemble.traceCount(); n++)
                {
                    // Trace in ensemble...
                    EnsembleTrace trace = ensemble.trace(n);
                    
                    // Read this trace's id in the actual DB...
                    long traceTableRow = n + currentIndex;;

                    // Read its key values from the ensemble...
                    int key1 = trace.header().getInt(indexKey1);
                    // With a single key, key2 is always 0, which the merge and the dictionary then
                    // use as the second key.
                    int key2 = 0;
                    if (indexKey2 >= 0)
                        key2 = trace.header().getInt(indexKey2);
                    
                    // Build on the internal sort list...
                    SortTrace sortTrace = m_traceList.get(numAddedToTraceList);
                    // SortTrace objects are preallocated in work() and reused through setValues,
                    // so this method needs m_traceList filled first; an empty list makes get(0)
                    // throw.
                    sortTrace.setValues(key1, key2, traceTableRow, trace.data());
                    numAddedToTraceList++;
                    
                    // If we are full, create a prelim file...
                    if (numAddedToTraceList >= m_traceList.size())
                    {
                        totalSaved += numAddedToTraceList;
                        InternalSortFile sortFile = new InternalSortFile("Initial", nextFileID, numAddedToTraceList);
                        m_prelimList.add(sortFile);
                        numAddedToTraceList = 0;
                        nextFileID++;
                    }
                }                                
                
                // The table row of each trace is computed as n + currentIndex, which assumes each
                // ensemble read returns the rows starting at currentIndex in order.
                currentIndex += chunkSize;
            }
            
            // Any final traces to write?
            if (numAddedToTraceList > 0)
            {
                totalSaved += numAddedToTraceList;
                InternalSortFile sortFile = new InternalSortFile("Initial", nextFileID, numAddedToTraceList);
                m_prelimList.add(sortFile);
                numAddedToTraceList = 0;
                nextFileID++;
            }
            
            System.out.println("totalSaved = " + totalSaved);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }        
    }
    
    // Actually build a single target output file...
    public void createTarget(ArrayList<SourceFile> sourceList, IProgressMonitor messageServer) throws Exception
    {
        try
        {
            int totalInSource = 0;
            int totalInTarget = 0;
            
            // Initiate reading all source files...
            for(SourceFile sourceFile : sourceList)
            {
                // Read what we can fit from this source file...
                sourceFile.RAF = new RandomAccessFile(sourceFile.FileName, "rw");
                // The trace count comes from the file length; any trailing bytes short of a whole
                // trace are ignored.
                sourceFile.FileCount = (int)(sourceFile.RAF.length() / m_bytesPerTrace);
                sourceFile.RAF.close();                
                // Pooled SourceFile objects are reused across merges, so the read position must be
                // reset before the first chunk.
                sourceFile.TraceIndex = 0;
                sourceFile.readNextChunk();
                totalInSource += sourceFile.FileCount;
            }
            m_targetFile.NumInBuffer = 0;
            m_targetFile.RAF = new RandomAccessFile(m_targetFile.FileName, "rw");
                
            // Clear out files with nothing in their first chunk...
            for(int n=sourceList.size()-1; n>=0; n--)
            {
                SourceFile sourceFile = sourceList.get(n);
                // The loop runs backwards so that removing an entry does not shift the entries
                // still to be checked.
                if (sourceFile.NumInChunk < 1)
                    sourceList.remove(n);
            }
            
            // Main loop to read source files, merge, and write to target file...
            while(sourceList.size() > 0)
            {
                // Which source in the list is least?
                int minIndex = -9999;
                int minKey1 = Integer.MAX_VALUE;
                int minKey2 = Integer.MAX_VALUE;
                for(int n=sourceList.size()-1; n>=0; n--)
                {
                    SourceFile sourceFile = sourceList.get(n);
                    if ((sourceFile.NumInChunk > 0) && (sourceFile.ChunkIndex < sourceFile.NumInChunk))
                    {
                        // byte offset...
                        int off = (sourceFile.ChunkIndex * m_bytesPerTrace);
                        
                        // Trace's key values...
                        int key1 = sourceFile.Buff.getInt(off + 0);
                        // Key1 is read from byte 0 and key2 from byte 4 of each trace record in
                        // the buffer.
                        int key2 = sourceFile.Buff.getInt(off + 4);
                        
                        // Ties on both keys keep the first source found; since the scan runs from
                        // the end of the list, equal keys come from the source with the highest
                        // list index.
                        if (key1 < minKey1)
                        {
                            minKey1 = key1;
                            minKey2 = key2;
                            minIndex = n;
                        }
                        else if (key1 == minKey1)
                        {
                            if (key2 < minKey2)
                            {
                                minKey2 = key2;
                                minIndex = n;
                            }                                
                        }
                    }
                }
                
                // No source is picked when every front record holds Integer.MAX_VALUE in both
                // keys, because neither strict comparison then succeeds.
                if (minIndex < 0)
                    throw new Exception("minIndex < 0");
                
                // Copy that least source's trace data to the target data...
                SourceFile sourceFile = sourceList.get(minIndex);
                
                int sourceOff = (sourceFile.ChunkIndex * m_bytesPerTrace);
                int targetOff = (m_targetFile.NumInBuffer * m_bytesPerTrace);
                
                // Byte-wise copy of one source trace into the target...
                byte[] src = sourceFile.Buff.array();
                byte[] trg = m_targetFile.Buff.array();
                for(int b=0; b<m_bytesPerTrace; b++)
                    trg[b + targetOff] = src[b + sourceOff];
                
                // Advance and record the trace placed in the target...
                m_targetFile.NumInBuffer++;
                // A full target buffer is exactly m_targetBufferLength bytes, because that length
                // was rounded down to a whole number of traces.
                if (m_targetFile.NumInBuffer >= m_tracesInTargetBuffer)
                {
                    // Halt is only checked when the target buffer fills, so a halt takes effect at
                    // the next full buffer.
                    if (Halt)
                        return;
                    
                    // Write target buffer...
                    totalInTarget += m_targetFile.NumInBuffer;
                    m_targetFile.RAF.write(m_targetFile.Buff.array(), 0, m_targetBufferLength);
                    
                    m_numTracesMerged += m_targetFile.NumInBuffer;
                    double percent = 100.0 * m_numTracesMerged / m_totalMergeTraces;
                    messageServer.setPercentDone(percent);

                    m_targetFile.NumInBuffer = 0;
                }
                
                // Advance the current source chunk...
                sourceFile.ChunkIndex++;
                
                // Advance or eliminate any source that has hit its chunk end...
                for(int n=sourceList.size()-1; n>=0; n--)
                {
                    sourceFile = sourceList.get(n);
                    if (sourceFile.ChunkIndex >= sourceFile.NumInChunk)
                    {
                        sourceFile.readNextChunk();
                    }
                    
                    // Only a source whose chunk is used up can be refilled; it is removed once
                    // readNextChunk finds no traces left.
                    if (sourceFile.NumInChunk < 1)
                    {
                        sourceList.remove(n);
                    }
                }
            }
            
            // Any final data to write?
            if (m_targetFile.NumInBuffer > 0)
            {
                totalInTarget += m_targetFile.NumInBuffer;
                m_targetFile.RAF.write(m_targetFile.Buff.array(), 0, (m_targetFile.NumInBuffer * m_bytesPerTrace));
                
                m_numTracesMerged += m_targetFile.NumInBuffer;
                double percent = 100.0 * m_numTracesMerged / m_totalMergeTraces;
                messageServer.setPercentDone(percent);

                m_targetFile.NumInBuffer = 0;
            }
            
            m_targetFile.RAF.close();
            
            // Every source trace must appear exactly once in the target; any mismatch aborts the
            // sort.
            if (totalInTarget != totalInSource)
                throw new Exception("totalInTarget != totalInSource");
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }                
    }
    
    // Returns the pooled source file at this index, growing the pool as needed...
    protected SourceFile getSourceFile(int index) throws Exception
    {
        try
        {
            while(index >= m_sourceFileList.size())
            {
                SourceFile sourceFile = new SourceFile();
                // Buffers are allocated only when the pool grows, so m_sourceBufferLength must
                // already be set and must not change between merges.
                sourceFile.Buff = ByteBuffer.allocate(m_sourceBufferLength);
                m_sourceFileList.add(sourceFile);
            }
            
            return m_sourceFileList.get(index);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
    // The easy case, there are only a few initial files to merge...
    public void merge_OnePass(IProgressMonitor messageServer) throws Exception
    {
        try
        {
            m_totalMergeTraces = m_traceCount;
            ArrayList<SourceFile> sourceList = new ArrayList<SourceFile>();
            for(int n=0; n<m_prelimList.size(); n++)
            {
                SourceFile sourceFile = getSourceFile(n);
                
                sourceFile.FileName = m_prelimList.get(n).FileName;
                sourceList.add(sourceFile);
            }
            
            m_targetFile.FileName = m_fileName_Data;            
            
            createTarget(sourceList, messageServer);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }                
    }

    // In case we have too many initial files to allow only a 1-pass algorithm.
    // This can be thought of as a 2 pass... The first pass merges "filesPerPass"
    // number of initial files. The 2nd pass merges the resulting output files.
    public void merge_TwoPass(IProgressMonitor messageServer) throws Exception
    {
        try
        {
            // Every trace is written twice, once to an intermediate and once to the final file, so
            // progress is measured against double the trace count.
            m_totalMergeTraces = 2 * m_traceCount;
            
            // Files are merged in groups of floor(sqrt(N)). For example, 13 prelim files give
            // groups of 3, so the first pass makes 5 intermediates (3, 3, 3, 3, 1) and the final
            // pass merges those 5.
            int filesPerPass = (int)Math.sqrt(m_prelimList.size());
            ArrayList<SourceFile> sourceList = new ArrayList<SourceFile>();
            ArrayList<String> intermediateFileNames = new ArrayList<String>();
            
            // Initial pass...
            int fileIndex = 0;
            while(fileIndex < m_prelimList.size())
            {
                sourceList.clear();
                
                // Add our initial files to be merged into a single intermediate...
                for(int n=0; n<filesPerPass; n++)
                {
                    int index = fileIndex + n;
                    if (index < m_prelimList.size())
                    {
                        // The pooled SourceFile objects are reused for each group; this is valid
                        // because createTarget finishes with one group before the next is filled.
                        SourceFile sourceFile = getSourceFile(n);

                        sourceFile.FileName = m_prelimList.get(index).FileName;
                        sourceList.add(sourceFile);
                    }
                }
                
                // This intermediate output file...
                m_targetFile.FileName = m_tempPath + "/Intermediate" + Integer.toString(fileIndex);
                // Intermediate names use the index of the group's first prelim file, e.g.
                // "Intermediate0", "Intermediate3".
                intermediateFileNames.add(m_targetFile.FileName);
                
                // Advance...
                fileIndex += sourceList.size();
                
                // Merge to this intermediate...
                createTarget(sourceList, messageServer);
            }
            
            // Final pass (these are all the intermediates)
            
            for(int n=0; n<intermediateFileNames.size(); n++)
            {                
                // After a completed createTarget the list is empty, since each source is removed
                // as it runs out, so the intermediates start a fresh list here.
                SourceFile sourceFile = getSourceFile(n);
                
                sourceFile.FileName = intermediateFileNames.get(n);
                sourceList.add(sourceFile);
            }
            
            m_targetFile.FileName = m_fileName_Data;            
            
            createTarget(sourceList, messageServer);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }                
    }    
    
    // The fully sorted output data has been generated.
    // Here we scan it and build the dictionary.
    // This dictionary will contain a list of unique trace keys in the file.
    // Realize only 1 dictionary is required since the data is sorted.
    // Each unique loc stores the file index of its first trace.
    public void scanOutputFile(IProgressMonitor messageServer) throws Exception
    {
        try
        {
            RefractionStaticsProject.singleton();

            RandomAccessFile file = new RandomAccessFile(m_fileName_Data, "rw");
            long len = file.length();
            long numTraces = (len / m_bytesPerTrace);
            // A count mismatch is only printed; the scan still uses the length of the file.
            if (m_traceCount != numTraces)
                System.out.println("m_traceCount != (long)numTraces");

            // Read chunk size...            
            int numPerChunk = m_bigBufferLength / m_bytesPerTrace;
            int chunkLength = numPerChunk * m_bytesPerTrace;
            
            // Current read position...
            boolean first = true;
            SortEntry entry = null;
            int currentIndex = 0;
            HashMap_Integers<SortEntry> hash = new HashMap_Integers<SortEntry>();
            
            while ((Halt == false) && (currentIndex < numTraces))
            {
                // Chunk size...
                long numInChunkLong = numTraces - currentIndex;
                numInChunkLong = Math.min(numInChunkLong, numPerChunk);
                if (numInChunkLong >= Integer.MAX_VALUE)
                    throw new Exception("scanOutputFile(): chunk size too large!");
                
                // One chunk...
                int numInChunk = (int)numInChunkLong;
                // There is no seek between reads, so each read continues where the previous chunk
                // ended.
                file.read(m_bigBuffer.array(), 0, (numInChunk * m_bytesPerTrace));
                
                for(int n=0; n<numInChunk; n++)
                {
                    // byte offset...
                    int off = (n * m_bytesPerTrace);
                    
                    // Trace's key values...
                    int key1 = m_bigBuffer.getInt(off + 0);
                    int key2 = m_bigBuffer.getInt(off + 4);
                    
                    if (first)
                    {                        
                        first = false;
                        
                        entry = new SortEntry(key1, key2);
                        entry.Count = 1;
                        // FilePosition is the trace index within the sorted data file, not a byte
                        // offset.
                        entry.FilePosition = n + currentIndex;
                        
                        hash.put(entry, key1, key2);                            
                    }
                    else // do not test (n > 0), have to compare with previous chunk on the border
                    {
                        // The entry carries across chunk borders, so a run of equal keys split
                        // between two chunks is still counted once, with the position of its first
                        // trace.
                        if ((key1 == entry.Key1) && (key2 == entry.Key2))
                        {
                            entry.Count++;
                        }
                        else
                        {
                            // The output should be sorted, so a key pair reappearing after a
                            // different pair means equal keys were not contiguous; this throws
                            // rather than overwrite the earlier dictionary entry.
                            if (hash.containsKey(key1, key2))
                                throw new Exception("hash.containsKey(key1, key2)");
                            
                            entry = new SortEntry(key1, key2);
                            entry.Count = 1;
                            entry.FilePosition = n + currentIndex;
                            
                            hash.put(entry, key1, key2);                            
                        }
                    }
                }
                
                currentIndex += numInChunk;
                
                double percent = 100.0 * currentIndex / numTraces;
                messageServer.setPercentDone(percent);
            }
            
            file.close();
            
            // Dictionary...
            ArrayList<SortEntry> list = hash.getValues();

            RandomAccessFile dictFile = new RandomAccessFile(m_fileName_Dictionary, "rw");

            // Version
            int version = 1000;
            dictFile.writeInt(version);
            
            // Count...
            if (version == 1000)
            {
                // Dictionary layout: version, max samples per trace, bytes per trace, entry count,
                // then the entries.
                dictFile.writeInt(m_maxSamplesPerTrace);
                dictFile.writeInt(m_bytesPerTrace);
                dictFile.writeInt(list.size());

                for(SortEntry e : list)
                    e.save(dictFile);
            }

            dictFile.close();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
//*****************************************************************************************
// Action_Base
//*****************************************************************************************    
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            
            // Sort subfolder...
            String temp = "";
            if (KeyCount == 1)
                temp = "Sort_" + KeyName1;
            else
                temp = "Sort_" + KeyName1 + "_" + KeyName2;
            // The folder is named from the keys, e.g. "Sort_A" for one key or "Sort_A_B" for two.
            m_sortPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), temp);
            
            // Temp path...
            m_tempPath = Tools_FileSystem.confirmSubDirectoryExists(m_sortPath, "Temp");
            
            // Main sort files...
            m_fileName_Data = m_sortPath + "/sort.data";
            m_fileName_Dictionary = m_sortPath + "/sort.map";
            
            // Longest seismic...
            maxSamplesPerTrace(messageServer);
            // No files, or files with no samples, give zero here, which would make the trace size
            // and buffer sizes meaningless.
            if (m_maxSamplesPerTrace < 1)
            {
                FailureReason = "No seismic data";
                Failed = true;
                return false;
            }
            
            // Allocate a big buffer for storing traces during the sort...
            messageServer.setMessage_Level1("Allocate internal data");
            // Each trace record is 40 bytes plus 2 bytes per sample. For example, 1500 samples
            // give 3040 bytes.
            m_bytesPerTrace = 40 + (2 * m_maxSamplesPerTrace);
            m_bigBufferLength = 300000000;
            int numTracesInMemory = m_bigBufferLength / m_bytesPerTrace;
            // The buffer is rounded down to whole traces. At 3040 bytes per trace, 300,000,000 /
            // 3040 = 98,684 traces, so the buffer is 299,999,360 bytes.
            m_bigBufferLength = (numTracesInMemory * m_bytesPerTrace);
            m_bigBuffer = ByteBuffer.allocate(m_bigBufferLength);
            
            // Build the trace list for the sort...
            for(int n=0; n<numTracesInMemory; n++)
                m_traceList.add(new SortTrace(m_maxSamplesPerTrace));
            
            // Create our initial sort files...
            if (Halt == false)
                createInitialFiles(messageServer);
            
            // A source file buffer...
            m_sourceBufferLength = 100000000;
            // At 3040 bytes per trace, each source buffer holds 32,894 traces (99,997,760 bytes);
            // one is allocated per pooled SourceFile.
            m_tracesInSourceBuffer = m_sourceBufferLength / m_bytesPerTrace;
            m_sourceBufferLength = m_bytesPerTrace * m_tracesInSourceBuffer;
            
            // A target file buffer...
            m_targetBufferLength = 400000000;
            // At 3040 bytes per trace, the target buffer holds 131,578 traces (399,997,120 bytes).
            m_tracesInTargetBuffer = m_targetBufferLength / m_bytesPerTrace;
            m_targetBufferLength = m_bytesPerTrace * m_tracesInTargetBuffer;
            m_targetFile.Buff = ByteBuffer.allocate(m_targetBufferLength);
            
            // Merge our preliminary sorted files...
            messageServer.setMessage_Level1("Merge preliminary files");
            // With zero prelim files, get(0) throws and work returns false through the catch; with
            // a single file, the sorted data is simply copied to the output.
            if (m_prelimList.size() <= 1)
            {
                // 0 files? Should never happen...
                // 1 file, no sorting needed...
                String sourceFileName = m_prelimList.get(0).FileName;
                Tools_FileSystem.copyFile(sourceFileName, m_fileName_Data);
            }
            else if (m_prelimList.size() <= 12)
            {
                if (Halt == false)
                    merge_OnePass(messageServer);
            }
            else
            {
                if (Halt == false)
                    merge_TwoPass(messageServer);
            }
            
            // Scan the output file & build the dictionary...            
            messageServer.setMessage_Level1("Scan file, create dictionary");
            
            if (Halt == false)
                scanOutputFile(messageServer);
            
            // Delete sort path if halting...
            if (Halt == true)
                Tools_FileSystem.deletePathIfExists(m_sortPath);
            
            // Delete temp...
            Tools_FileSystem.deletePathIfExists(m_tempPath);
            
            // A halted run still returns true.
            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
}
