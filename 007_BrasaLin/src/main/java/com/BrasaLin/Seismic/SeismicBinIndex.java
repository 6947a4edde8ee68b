package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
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

// ************************************
//  Class: SeismicBinIndex
// ------------------------------------
/**
* The SeismicBinIndex class contains a time binning index of traces
*
* 
* 
************************************ */
public class SeismicBinIndex extends javax.swing.table.AbstractTableModel  {

	// region: bin class
	public class Bin {
		public double startTime;
		public double endTime;
		public int index = 0;
		public int traceCount = 0;
		public String filePath;
		public ArrayList<ScaledTrace> children = new ArrayList<>();
		public int bufferedCount = 0;
		public int capacity = 100;
		public ByteBuffer buffer = null;
		public void append(ByteBuffer data) {
			try {
				//-- allocate the buffer if necessary
				if (buffer == null) buffer = ByteBuffer.allocate(capacity*traceBytes);
				//-- write the buffer to disk if its size has exceeded the capacity
				if (bufferedCount >= capacity) flush();
				//-- add the trace into the buffer
				int buffStart = bufferedCount*traceBytes;
				byte[] src = data.array();
				byte[] dst = buffer.array();
				for (int i = 0; i < traceBytes; i++) {
					dst[i+buffStart] = src[i];
				}
				bufferedCount++;
				traceCount++;
			}
			catch (Exception e) { ExceptionMonitor.add(e); }
		}
		public void flush() {
			try {
				if (bufferedCount < 1) return;
				RandomAccessFile file = new RandomAccessFile(filePath,accessMode);
				file.seek(file.length());
				file.write(buffer.array(),0,bufferedCount*traceBytes);
				file.close();
				bufferedCount = 0;
			}
			catch (Exception e) { ExceptionMonitor.add(e); }
		}
		private final static String accessMode = "".intern();
	}
	// endregion: bin class
	
	// region: encoded strings
	private static final String[] strings;
	static {
		String[] decoded = new String[25];
		int count = decodeStrings("", 5, 26, decoded, 0);
		decodeStrings("", 6, 55, decoded, count);
		strings = decoded;
	}
	
	// unpacks the length-prefixed segments of an encoded block into the target array
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count) {
		int[] mask = {54, 121, 23, 56, 75, 38, 20};
		int segmentLength = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
			}
			target[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= packed.length()) return count;
			segmentLength = packed.charAt(pos);
			pos++;
		}
	}
	// endregion: encoded strings
	
	// region: properties
	protected String filePath;
	protected String dataPath; 
	public boolean isLoaded() { return loaded;   }
	protected boolean loaded;
	public double getDuration() { return duration; }
	protected int sampleCount;
	protected int headerBytes;
	protected int traceBytes;
	protected float sampleInterval;
	protected double duration;
	public int getBinCount() { return bins.size(); }
	public Bin getBin(int n) { return bins.get(n); }
	protected ArrayList<Bin> bins;
	protected float[] sampleBuffer;
	protected boolean opened;
	protected HashMap_Integers<Integer> traceIndex;
	protected int version;
	// endregion: properties
	
	// region: methods
	
	// ------------------------------------
    //  SeismicBinIndex Method: constructor
    // ------------------------------------
	public SeismicBinIndex(String newBasePath) {
		loaded = false;
		bins = new ArrayList<Bin>();
		opened = false;
		version = -9999;
		try {
			loaded = false;
			
			// -- save the base path --
			this.filePath = newBasePath;
			this.dataPath = this.filePath + "" + strings[15];
			if (!Tools_FileSystem.exists_path(this.filePath)) return;
			if (!Tools_FileSystem.exists_file(this.dataPath)) return;
			
			//-- read the index header --
			RandomAccessFile file = new RandomAccessFile(this.dataPath,strings[9]);
			version = 1001;
			if (file.readInt() != 5645645) {
				file.close();
				return;
			}
			
			version = file.readInt();
			
			if (version == 1000 || version == 1001) {
				sampleInterval = file.readFloat();
				headerBytes = file.readInt();
				sampleCount = file.readInt();
				
				int binCount = file.readInt();
				duration = file.readDouble();
			
				//-- specify the size of traces in the file --
				traceBytes = headerBytes + 2*sampleCount;
				
				// -- read the index data for each bin --
				for (int i = 0; i < binCount; i++) {
					Bin bin = new Bin();
					bin.index = file.readInt();
					bin.traceCount = file.readInt();
					bin.startTime = file.readDouble();
					bin.endTime = file.readDouble();
					bin.filePath = filePath + "" + strings[16] + Integer.toString(bin.index);
					bins.add(bin);
				}
				
				loaded = true;
			}
			
			//-- close the file --
			file.close();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// --------------------------------
    //  SeismicBinIndex Method: loadBin
    // --------------------------------
	public void loadBin(int binNumber, Ensemble destination, boolean indexXY) throws Exception {
		loadBin(binNumber,destination,indexXY,true); 
    }
	public void loadBin(int binNumber, Ensemble destination, boolean indexXY, boolean clearFirst) throws Exception {
		try {
			//-- clear the destination if clearFirst is true --
			if (clearFirst) destination.clearTraces(false);
			
			//-- return if the specified bin isn't in the index --
			if (binNumber<0 || binNumber>= bins.size()) return;
			
			//-- get the metadata for the specified bin --
			Bin bin = bins.get(binNumber);
			if (bin.traceCount<1) return;
			
			//-- read the traces stored in the bin into a byte array --
			int binLength = bin.traceCount*traceBytes;
			RandomAccessFile file = new RandomAccessFile(bin.filePath,strings[18]);
			if (file.length()!=binLength) {
				file.close();
				throw new Exception(strings[1]);
			}
			ByteBuffer data = ByteBuffer_Shared.buffer(0,binLength);
			data.order(ByteOrder.BIG_ENDIAN);
			int nRead = file.read(data.array(),0,binLength);
			file.close();
			if (nRead!=binLength) throw new Exception(strings[21]);
			
			//-- configure the source headers --
			EnsembleHeaderDictionary dictionary = destination.dictionary();
			int brhIdx = dictionary.addEntry(strings[7],strings[14],DataType.Int);
			int rlIdx = destination.dictionary().addEntry(strings[7],strings[2],DataType.Int);
			int fileIDIdx = destination.dictionary().addEntry(strings[7],strings[3],DataType.Long);
			
			//-- construct each trace and add it into the destination --
			if (sampleBuffer == null) sampleBuffer = new float[sampleCount];
			if (sampleBuffer.length != sampleCount) sampleBuffer = new float[sampleCount];
			for (int i = 0; i < bin.traceCount; i++) {
				int offset = i*traceBytes;
				// trace marker, checked in both byte orders
				int magic = data.getInt(offset+0);
				if (magic != 8254829) {
					data.order(ByteOrder.LITTLE_ENDIAN);
					magic = data.getInt(offset+0);
					if (magic != 8254829) throw new Exception(strings[24]);
				}
				//-- read the trace header fields --
				int tenThousands = data.getInt(offset+8);
				int index = data.getInt(offset+4);
				float scaleFactor = data.getFloat(offset+12);
				long fileID = data.getInt(offset+16);
				
				//-- add the trace to the destination and set its header values --
				EnsembleTrace trace = destination.addTrace();
				trace.header().putInt(brhIdx,tenThousands);
				trace.header().putInt(rlIdx,index);
				trace.header().putLong(fileIDIdx,fileID);
				
				//-- assign the samples values --
				int bufferStart = offset+headerBytes;
				for (int n = 0; n < sampleCount; n++) {
					short sample = data.getShort(bufferStart + n*2);
					sampleBuffer[n] = sample / scaleFactor;
				}
				trace.data().insertArray(sampleBuffer, sampleBuffer.length);
				trace.data().setSampleInterval(sampleInterval);
				
			}
			
			//-- remove the killed traces --
			Tools_Ensemble.killTraces(destination);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
    }
	
	// -------------------------------------
    //  SeismicBinIndex Method: configure
    // -------------------------------------
	public void configure(double binSize, int headerBytes, int traceBytes, float sampleInterval, int sampleCount) {
		try {
			opened = false;
			bins.clear();
			loaded = false;

			//-- enforce a minimum bin size --
			binSize = Math.max(binSize,10.0);
			this.duration = binSize;
			
			//-- assign the header properties --
			this.headerBytes = headerBytes;
			this.traceBytes = traceBytes;
			
			//-- define the sample properties --
			this.sampleInterval = sampleInterval;
			this.sampleCount = sampleCount;
		
			//-- the base path must exist --
			if (!Tools_FileSystem.exists_path(this.filePath)) return;
			
			//-- allocate the trace index --
			traceIndex = new HashMap_Integers<Integer>();
			
			opened = true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// ------------------------------------
    //  SeismicBinIndex Method: indexTraces
    // ------------------------------------
	public void indexTraces(Ensemble srcEns) throws Exception {
		try {
			//-- validate the internal state --
			if (!opened) throw new Exception(strings[4]);
			
			//-- ensure that the specified ensemble has the required headers --
			boolean canIndex = srcEns.dictionary().containsEntry(strings[20],strings[11]) && srcEns.dictionary().containsEntry(strings[7],strings[5]) && srcEns.dictionary().containsEntry(strings[7],strings[12]);
			if (!canIndex) return;
			
			//-- get the time header index --
			int timeIdx = srcEns.dictionary().getEntryIndex(strings[7],strings[22]);
			
			//-- get the header indices --
			int brhIdx = srcEns.dictionary().getEntryIndex(strings[7],strings[14]);
			int rlIdx = srcEns.dictionary().getEntryIndex(strings[7],strings[2]);
			
			//-- write each trace to the bin index file --
			for (int i = 0; i < srcEns.traceCount(); i++) {
				EnsembleTrace trace = srcEns.trace(i);
				
				//-- skip this trace if it has already been indexed --
				int rlIndex = trace.header().getInt(rlIdx);
				int brhIndex = trace.header().getInt(brhIdx);
				if (traceIndex.containsKey(brhIndex,rlIndex)) continue;
				traceIndex.put(0,brhIndex,rlIndex);
	
				//-- locate the trace's bin --
				double startTime = trace.header().getDouble(timeIdx);
				int binNumber = (int)(startTime / duration);
	
				//-- expand the index until the specified bin number exists --
				while (binNumber >= bins.size()) {
					Bin bin = new Bin();
					bin.startTime = bins.size() * duration;
					bin.endTime = bin.startTime + duration;
					bin.index = bins.size();
					bin.filePath = this.filePath + "" + strings[23] + Integer.toString(bin.index);
					bins.add(bin);
				}
				
				//-- add the trace into the specified bin --
				Bin bin = bins.get(binNumber);
				bin.append(trace.rawBytes);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	// ------------------------------------
    //  SeismicBinIndex Method: save
    // ------------------------------------
	public void save() throws Exception {
		try {
			//-- validate the internal state --
			if (!opened) throw new Exception(strings[10]);
			
			//-- write the traces remaining in the buffers --
			for (Bin bin : bins) bin.flush();
			
			//-- open the data file --
			RandomAccessFile file = new RandomAccessFile(this.dataPath,strings[18]);
			
			
			//-- write the data header --
			version = 1001;
			file.writeInt(5645645);
			file.writeInt(version);
			
			if (version == 1000 || version == 1001) {
				file.writeFloat(sampleInterval);
				file.writeInt(headerBytes);
				file.writeInt(sampleCount);
				file.writeInt(bins.size());
				file.writeDouble(duration);
			
				// -- write the index data for each bin --
				for (Bin bin : bins) {
					file.writeInt(bin.index);
					file.writeInt(bin.traceCount);
					file.writeDouble(bin.startTime);
					file.writeDouble(bin.endTime);
				}
			}
			
			//-- close the file --
			file.close();
			
			//-- raise flags --
			loaded = true;
			this.fireTableDataChanged();
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}	
	
	// -------------------------------------
    //  SeismicBinIndex Method: isValid
    // -------------------------------------
	public boolean isValid() {
		return true;
	}
	
	// --------------------------------------------
    //  SeismicBinIndex Method: isCellEditable
    // --------------------------------------------
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	// --------------------------------------------
    //  SeismicBinIndex Method: getColumnName
    // --------------------------------------------
	public String getColumnName(int column) {
		try {
			if (column==0) return strings[6];
			if (column==1) return strings[8];
			if (column==2) return strings[17];
			return strings[13];
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return strings[19];
		}
	}
	
	// --------------------------------------------
    //  SeismicBinIndex Method: getRowCount
    // --------------------------------------------
	public int getRowCount() {
		if (!loaded) return 0;
		return bins.size();
	}
	
	// --------------------------------------------
    //  SeismicBinIndex Method: getColumnCount
    // --------------------------------------------
	public int getColumnCount() {
		return 3;
	}
	
	// --------------------------------------------
    //  SeismicBinIndex Method: getValueAt
    // --------------------------------------------
	public Object getValueAt(int row, int column) {
		try {
			if (!loaded) return "";
			if (column==0) return Integer.toString((int)bins.get(row).startTime);
			if (column==1) return Integer.toString((int)bins.get(row).endTime);
			if (column==2) return Integer.toString((int)bins.get(row).traceCount);
			return strings[0];
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return strings[0];
		}
	}
	// endregion: methods
}
