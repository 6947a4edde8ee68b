/*
 * Stores seismic traces in a disk cache split into fixed time blocks and shows those blocks as a
 * three-column Swing table. To write, call configure first, then addEnsemble one or more times,
 * then save. addEnsemble skips any trace whose key pair was already seen and files each new trace
 * under block floor(time / blockDuration), where it is buffered and appended to that block's file.
 * save flushes every block and writes an index file holding the record layout and the per-block
 * metadata. The constructor reads that index back, and readBlockInto turns one block file's
 * fixed-size records back into ensemble traces.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class TraceCacheModel extends AbstractTableModel {

    /**
     * Directory prefix that the index path and every block file name are built on.
     */
    protected String basePath;
    protected String indexPath;
    protected boolean loaded = false;
    protected int sampleCount;
    protected int headerSize;
    /**
     * Bytes per trace record on disk. When loaded from the index it is headerSize + 2 *
     * sampleCount, so a value passed to configure must match that for a saved cache to reload and
     * pass the size check.
     */
    protected int recordSize;
    protected float sampleInterval;
    protected double blockDuration; 
    /**
     * Blocks in time order; list position equals block.index for blocks created by addEnsemble.
     */
    protected ArrayList<CacheBlock> blocks = new ArrayList<>();
    
    /**
     * Scratch array reused for every trace decoded by readBlockInto; it is reallocated only when
     * sampleCount changes.
     */
    protected float[] samples;
    
    protected boolean initialized;
    /**
     * Key pairs already cached, so a trace offered twice is stored once; it is reset only by
     * configure.
     */
    protected HashMap_Integers <Integer> seenKeys;
    
    /**
     * Left at -9999 when there is no index to read.
     */
    protected int fileVersion;

    /**
     * Lookup table of 25 entries used for path suffixes, dictionary keys, file modes, messages and
     * column names.
     */
    private static final String[] STRINGS;

    static {
        String[] table = new String[25];
        int count = unpackStrings("", 1, table, 0);
        // The second call starts filling at the slot where the first call stopped.
        unpackStrings("", 9, table, count);
        STRINGS = table;
    }

    // Splits a packed string into length-prefixed chunks (the first chunk is 5 chars long) and decodes each chunk.
    private static int unpackStrings(String packed, int salt, String[] table, int count) {
        int[] key = {52, 114, 19, 81, 114, 83, 79};
        int length = 5;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each character is XORed with salt ^ key[k % 7], so the key cycles every 7
                // characters within a chunk.
                chars[k] = (char) (chars[k] ^ (salt ^ key[k % 7]));
            }
            table[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            // After each chunk, the next character gives the length of the following chunk and is
            // skipped.
            length = packed.charAt(pos);
            pos++;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
    
    public double getBlockDuration() {
        return blockDuration;
    }
    
    public int getBlockCount() {
        return blocks.size();
    }
    
    /**
     * One time block: a file of back-to-back records plus an in-memory buffer of up to capacity
     * records not yet written.
     */
    public class CacheBlock {
        
        public int index = 0;
        public double startTime;
        public double endTime;
        /**
         * Counts every appended record, flushed or not, so it is the record count the file will
         * hold after the last flush.
         */
        public int traceCount = 0;
        public String fileName;
        public ArrayList<SampleRecord> subBlocks = new ArrayList<>();       
        public int pendingCount = 0;
        public int capacity = 100;
        public ByteBuffer buffer = null;
        /**
         * Open mode passed to RandomAccessFile in flush, built in the static block with the same
         * XOR scheme but a salt of 69.
         */
        private static final String FILE_MODE;

        static {
            int[] key = {121, 119, 56, 105, 119, 70, 68};
            char[] chars = "".toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (69 ^ key[k % 7]));
            }
            FILE_MODE = new String(chars).intern();
        }

        public void append(ByteBuffer traceData) {
            try {
                if (buffer == null) {
                    // The buffer is allocated lazily so that blocks read from an index never hold
                    // one; with recordSize 2020 it takes 202000 bytes.
                    buffer = ByteBuffer.allocate(capacity * recordSize);
                }
                // A full buffer is written out first, so the new record always lands at slot 0 to
                // 99.
                if (pendingCount >= capacity) {
                    flush();
                }
                int offset = pendingCount * recordSize;
                // Copies recordSize bytes from the start of the caller's backing array, so that
                // array must hold at least one whole record.
                byte[] data = traceData.array();
                byte[] bytes = buffer.array();
                for (int i = 0; i < recordSize; ++i) {
                    bytes[i+offset] = data[i];
                }
                pendingCount++;
                traceCount++;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }
        public void flush() {
            try {
                if (pendingCount < 1) return;
                RandomAccessFile file = new RandomAccessFile(fileName, FILE_MODE);
                // Seeking to the current length makes each flush append after earlier flushes
                // instead of overwriting them.
                file.seek(file.length());
                file.write(buffer.array(),0,pendingCount * recordSize);
                file.close();
                // Reset only after a successful write; if the write throws, the pending records
                // stay buffered and are tried again on the next flush.
                pendingCount = 0;
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        } 
    }

    public TraceCacheModel(String basePath){
        initialized = false;
        fileVersion = -9999;
        try {
            loaded = false;
            this.basePath = basePath;
            indexPath = basePath+STRINGS[22];
            if(!Tools_FileSystem.exists_path(this.basePath))return;
            if(!Tools_FileSystem.exists_file(indexPath))return;
            RandomAccessFile file = new RandomAccessFile(indexPath, STRINGS[20]);
            // Set before the magic check, so an index with the wrong magic leaves fileVersion at
            // 1001 while loaded stays false.
            fileVersion = 1001;
            int key = file.readInt();
            if(key != 5645645){
                file.close();
                return;
            }
            fileVersion = file.readInt();
            // Versions 1000 and 1001 share the layout read below: a 32-byte header followed by 24
            // bytes per block.
            if(fileVersion != 1000 && fileVersion != 1001){
                file.close();
                return;
            }
            this.sampleInterval = file.readFloat();
            this.headerSize = file.readInt();
            this.sampleCount = file.readInt();
            int count = file.readInt();
            this.blockDuration = file.readDouble();
            // With headerSize 20 and 1000 samples, each record is 20 + 2000 = 2020 bytes.
            this.recordSize = this.headerSize + 2 * this.sampleCount;

            for(int i=0; i<count; ++i){
                CacheBlock block = new CacheBlock();
                block.index = file.readInt();
                block.traceCount = file.readInt();
                block.startTime = file.readDouble();
                block.endTime = file.readDouble();
                block.fileName = basePath+STRINGS[3]+Integer.toString(block.index);
                blocks.add(block);
            }
            loaded = true;
            file.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        
    }
    
    public CacheBlock getBlock(int i) {
        return blocks.get(i);
    } 
    
    public void readBlock(int blockIndex, Ensemble ensemble, boolean append) throws Exception {
        readBlockInto(blockIndex,ensemble,append,true);
    }   
    
    public void readBlockInto(int blockIndex, Ensemble ensemble, boolean append, boolean clearFirst) throws Exception {
        try {
            // Clearing happens before the bounds check, so an out-of-range index or an empty block
            // still leaves the ensemble cleared.
            if(clearFirst) {
                ensemble.clearTraces(false);
             }
            
            if(blockIndex < 0 || blockIndex >= blocks.size()) return;
            CacheBlock block = blocks.get(blockIndex);
            if(block.traceCount < 1)return;

            int blockSize = block.traceCount * recordSize;
            String fileName = block.fileName;
            RandomAccessFile file = new RandomAccessFile(fileName, STRINGS[12]);
            long fileSize = file.length();
            // The file must hold exactly traceCount whole records; 3 traces of 2020 bytes need
            // 6060 bytes.
            if(fileSize != blockSize){
                file.close();
                throw new Exception(STRINGS[2]);
            }
            
            ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0, blockSize);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            int iread = file.read(byteBuffer.array(), 0, blockSize);
            file.close();
            if(iread != blockSize)throw new Exception(STRINGS[9]);
            
            int skeyId = ensemble.dictionary().addEntry(STRINGS[19], STRINGS[16], DataType.Int);
            int chanKeyID = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[11], DataType.Int);
            int indexKeyID = ensemble.dictionary().addEntry(STRINGS[10], STRINGS[21], DataType.Long);

            if(samples == null)samples = new float[sampleCount];
            if(samples.length != sampleCount) samples = new float[sampleCount];
            
            for(int i=0; i<block.traceCount; ++i){
                int start = i * recordSize;
                int check = byteBuffer.getInt(start+0);
                // The marker is first read big-endian. If it fails, the buffer is switched to
                // little-endian, and that order then holds for all later records of this block.
                if(check != 8254829){
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    check = byteBuffer.getInt(start+0);
                    if(check != 8254829)throw new Exception(STRINGS[14]);
                }
                // The int at offset 8 goes to the first dictionary entry added above and the int
                // at offset 4 to the second. The float at 12 is the scale, and the int at 16 is
                // widened into the long entry.
                int index = byteBuffer.getInt(start+8);
                int skey = byteBuffer.getInt(start+4);
                float scale = byteBuffer.getFloat(start+12);
                int actualIndex = byteBuffer.getInt(start+16);
                EnsembleTrace trace = ensemble.addTrace();
                trace.header().putInt(skeyId, index);
                trace.header().putInt(chanKeyID, skey);
                trace.header().putLong(indexKeyID, actualIndex);
                int samStart = start + headerSize;
                for(int j=0; j<sampleCount; ++j){
                    short sample = byteBuffer.getShort(samStart+j*2);
                    // Samples are stored as 16-bit integers divided by the scale, so a stored 500
                    // with scale 100 gives 5.0.
                    samples[j] = (float) sample / scale;
                }
                trace.data().insertArray(samples, samples.length);
                trace.data().setSampleInterval(sampleInterval);
            }
            
            Tools_Ensemble.killTraces(ensemble);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    public void configure(double blockDuration, int headerSize, int recordSize, float interval, int sampleCount){
        try {
            initialized = false;
            blocks.clear();
            this.loaded = false;
            this.blockDuration = blockDuration;
            // Durations below 10 are clamped to 10.
            if(this.blockDuration < 10.0)this.blockDuration = 10.0;
            this.headerSize = headerSize;
            this.recordSize = recordSize;
            this.sampleInterval = interval;
            this.sampleCount = sampleCount;
            // Without an existing base directory, initialized stays false, so addEnsemble and save
            // throw.
            if(!Tools_FileSystem.exists_path(basePath))return;
            this.seenKeys = new HashMap_Integers<Integer>();
            initialized = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } 
    
    public void addEnsemble(Ensemble ensemble) throws Exception {     
        try {
            if(!initialized) throw new Exception(STRINGS[7]);
            
            // Ensembles lacking any of the three required dictionary entries are skipped without
            // error.
            boolean needed = (ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[15]) && ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[17]) && ensemble.dictionary().containsEntry(STRINGS[10], STRINGS[24]));
            if(!needed)return;
            
            int indexKeyTime = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[8]);
            int chanKey = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[17]);
            int indexKey = ensemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[24]);

            for(int i=0; i<ensemble.traceCount(); ++i){
                
                EnsembleTrace trace = ensemble.trace(i);
                
                int index = trace.header().getInt(indexKey);
                int skey = trace.header().getInt(chanKey);

                // Duplicates are judged by the (skey, index) pair across all calls since the last
                // configure.
                if(seenKeys.containsKey(skey,index))continue;
                seenKeys.put(new Integer(0), skey,index);
                
                double time = trace.header().getDouble(indexKeyTime);
                
                // The cast truncates, so with blockDuration 10 a time of 25.3 maps to block 2.
                int id = (int) (time / this.blockDuration);
                CacheBlock block;
                // Any missing blocks up to id are created, even empty ones; for id 2 this creates
                // blocks at 0, 10 and 20 seconds.
                while(id >= blocks.size()){
                    block = new CacheBlock();
                    block.startTime = blockDuration * blocks.size();
                    block.endTime = block.startTime+blockDuration;
                    block.index = blocks.size();
                    block.fileName = basePath+STRINGS[5]+Integer.toString(block.index);
                    blocks.add(block);
                }
                block = blocks.get(id);
                block.append(trace.z);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }
    
    public void save() throws Exception {
        try {
            if(!initialized) throw new Exception(STRINGS[6]);
            
            // Flushing first puts every buffered record on disk, so each traceCount written below
            // matches its block file's size.
            for(CacheBlock block : blocks) block.flush();
            
            // The fields below are written in exactly the order the constructor reads them back.
            RandomAccessFile file = new RandomAccessFile(indexPath, STRINGS[12]);

            fileVersion = 1001;
            int key = 5645645;
            file.writeInt(key);
            file.writeInt(fileVersion);
            if(fileVersion != 1000 && fileVersion != 1001)return;
            
            
            file.writeFloat(sampleInterval);
            file.writeInt(headerSize);
            file.writeInt(sampleCount);
            file.writeInt(blocks.size());
            file.writeDouble(blockDuration);
            for(CacheBlock block : blocks){
                file.writeInt(block.index);
                file.writeInt(block.traceCount);
                file.writeDouble(block.startTime);
                file.writeDouble(block.endTime);
            }
            file.close();
            // The freshly written blocks become visible as table rows only from here.
            loaded = true;
            this.fireTableDataChanged();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        
    }

    public boolean isEnabled() {
        return true;
    }

/**
 *
 * TableModel Interface
 *
 */

    @Override
    public int getRowCount() {
        // Before a load or save the table shows no rows, even while blocks are being filled.
        if(!loaded) return 0;
        return blocks.size();
    }

    @Override
    public int getColumnCount() { return 3; }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

    @Override
    public String getColumnName(int column) {
        try {
            if (column == 0) return STRINGS[13];
            if (column == 1) return STRINGS[4];
            if (column == 2) return STRINGS[23];
            return STRINGS[0];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return STRINGS[1];
    } 

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            if(!loaded) return "";
            // Times are truncated to whole seconds for display, so 20.0 shows as "20".
            if (columnIndex == 0) return Integer.toString((int) blocks.get(rowIndex).startTime);
            if (columnIndex == 1) return Integer.toString((int) blocks.get(rowIndex).endTime);
            if (columnIndex == 2) return Integer.toString(blocks.get(rowIndex).traceCount);
            return STRINGS[18];
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return STRINGS[18];
    }
    
 }
