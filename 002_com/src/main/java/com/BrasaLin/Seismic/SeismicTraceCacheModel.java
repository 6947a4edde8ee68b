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
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SeismicTraceCacheModel extends javax.swing.table.AbstractTableModel
{
	protected String basePath;
	protected String cacheFile;
	protected boolean loaded = false;
	protected int sampleCount;
	
	protected int headerSize;
	protected int recordLength;
	
	protected float sampleInterval;
	
	protected double blockSpan;
	
	protected ArrayList<CacheBlock> blocks = new ArrayList<CacheBlock>();
	protected float[] sampleBuffer;
	
	protected boolean initialized = false;
	
	protected HashMap_Integers<Integer> seenTraces;
	
	protected int fileVersion = -9999;
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	public double getBlockSpan()
	{
		return blockSpan;
	}
	
	public int getBlockCount()
	{
		return blocks.size();
	}
	
	public CacheBlock getBlock(int index)
	{
		return blocks.get(index);
	}
	
	public class CacheBlock
	{
		public double start;
		public double end;
		public int index = 0;
		public int traceCount = 0;
		public String fileName;
		public ArrayList<SubBlock> subBlocks = new ArrayList<SubBlock>();
		
		public int bufferedTraces = 0;
		public int bufferCapacity = 100;		//adjust this to allow for larger cache buffers
		public java.nio.ByteBuffer buffer = null;
		
		public void append(java.nio.ByteBuffer data)
		{
			try
			{
				if(buffer == null)
				{
					buffer = java.nio.ByteBuffer.allocate(bufferCapacity * recordLength);
				}
				
				if(bufferedTraces >= bufferCapacity)
				{
					flush();
				}
				
				int index = bufferedTraces * recordLength;
				
				byte[] src = data.array();
				byte[] dest = buffer.array();
				
				for(int i=0; i<recordLength; i++)
				{
					dest[i+index] = src[i];
				}
				
				bufferedTraces++;
				traceCount++;
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
		
		public void flush()
		{
			try
			{
				if(bufferedTraces < 1)
				{
					return;
				}
				
				RandomAccessFile raf = new RandomAccessFile(fileName, accessMode);
				
				raf.seek(raf.length());
				raf.write(buffer.array(), 0, bufferedTraces * recordLength);
				
				raf.close();
				
				bufferedTraces = 0;
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
		
		private static final String accessMode;
		
		//decodes the stored file access mode
		static
		{
			char[] chars = "".toCharArray();
			int[] mask = { 67, 10, 39, 21, 93, 21, 22 };
			
			for(int i=0; i<chars.length; i++)
			{
				chars[i] = (char) (chars[i] ^ (106 ^ mask[i % 7]));
			}
			
			accessMode = new String(chars).intern();
		}
		
	}
	
	public SeismicTraceCacheModel(String basePath)
	{	
		try
		{
			loaded = false;
			this.basePath = basePath;
			
			this.cacheFile = basePath + strings[4];
			
			if(!Tools_FileSystem.exists_path(basePath))
			{
				return;
			}
			
			if(!Tools_FileSystem.exists_file(cacheFile))
			{
				return;
			}
			
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(cacheFile, strings[19]);
			
			fileVersion = FILE_VERSION_CURRENT;
			
			int check = raf.readInt();
			
			if(check != FILE_LABEL)
			{
				raf.close();
				return;
			}
			
			fileVersion = raf.readInt();
			
			if(fileVersion == FILE_VERSION_256SUB || fileVersion == FILE_VERSION_CURRENT)
			{
				//ok to read the rest
			}
			else
			{
				//skip the rest - version incompatibility
				raf.close();
				return;
			}
			
			sampleInterval = raf.readFloat();
			headerSize = raf.readInt();
			sampleCount = raf.readInt();
			
			int numBlocks = raf.readInt();
			
			blockSpan = raf.readDouble();
			
			recordLength = headerSize + 2*sampleCount;
			
			for(int i=0; i<numBlocks; i++)
			{
				CacheBlock block = new CacheBlock();
				
				block.index = raf.readInt();
				block.traceCount = raf.readInt();
				block.start = raf.readDouble();
				block.end = raf.readDouble();
				
				block.fileName = basePath + strings[18] + Integer.toString(block.index);
				
				blocks.add(block);
			}
			
			loaded = true;
			
			raf.close();
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void loadBlock(int index, Ensemble result, boolean append) throws Exception
	{
		loadBlockTraces(index, result, append, true);
	}
	
	public void loadBlockTraces(int index, Ensemble result, boolean append, boolean clear) throws Exception
	{
		try
		{
			//by default, clear existing traces:
			if(clear)
			{
				result.clearTraces(false);
			}
			
			if((index < 0) || (index >= blocks.size()))
			{
				return;
			}
			
			CacheBlock block = blocks.get(index);
			
			if(block.traceCount < 1)
			{
				return;
			}
			
			int numBytes = block.traceCount * recordLength;
			
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(block.fileName, strings[19]);
			
			long reportedLength = raf.length();
			
			if(reportedLength != numBytes)
			{
				raf.close();
				throw new Exception(strings[5]);
			}
			
			java.nio.ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
			buffer.order(ByteOrder.BIG_ENDIAN);
			
			int numRead = raf.read(buffer.array(), 0, numBytes);
			
			raf.close();
			
			if(numRead != numBytes)
			{
				throw new Exception(strings[12]);
			}
			
			EnsembleHeaderDictionary eDict = result.dictionary();
			
			int sourceIndex = eDict.addEntry(strings[24], strings[9], DataType.Int);
			int offsetIndex = result.dictionary().addEntry(strings[24], strings[20], DataType.Int);
			int fleckIndex = result.dictionary().addEntry(strings[24], strings[6], DataType.Long);
			
			//only create a buffer the first time
			if(sampleBuffer == null)
			{
				sampleBuffer = new float[sampleCount];
			}
			
			//unlikely, but just in case the # of samples has changed:
			if(sampleBuffer.length != sampleCount)
			{
				sampleBuffer = new float[sampleCount];
			}
			
			for(int i=0; i<block.traceCount; i++)
			{
				int traceStart = i*recordLength;
				
				int test = buffer.getInt(traceStart+this_is_SAC_trace);
				
				if(test == TRACE_LABEL)
				{
					//trace written in big-endian byte order
				}
				else
				{
					//trace written in little-endian byte order
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					
					test = buffer.getInt(traceStart+this_is_SAC_trace);
					
					if(test != TRACE_LABEL)
					{
						throw new Exception(strings[17]);
					}
				}
				
				int shot = buffer.getInt(traceStart+shotID);
				int trace = buffer.getInt(traceStart+traceID);
				float scale = buffer.getFloat(traceStart+scaleFactor);
				int fleck = buffer.getInt(traceStart+fleckNumber);
				
				EnsembleTrace trc = result.addTrace();
				
				trc.header().putInt(sourceIndex, shot);
				trc.header().putInt(offsetIndex, trace);
				trc.header().putLong(fleckIndex, fleck);
				
				int sampleIndex = traceStart + headerSize;
				
				for(int k=0; k<sampleCount; k++)
				{
					int bufferIndex = sampleIndex + (2*k);
					
					short temp = buffer.getShort(bufferIndex);
					
					sampleBuffer[k] = ((float)temp) / scale;
					
				}
				
				trc.data().insertArray(sampleBuffer, sampleBuffer.length);
				trc.data().setSampleInterval(sampleInterval);
			}
			
			Tools_Ensemble.killTraces(result);
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void configure(double spanY, int sacHeaderSize, int sacRecordLength, float sacSampleInterval, int sacSampleCount)
	{
		try
		{
			initialized = false;
			
			blocks.clear();
			loaded = false;
			
			blockSpan = Math.max(spanY, MIN_BLOCK_SIZE);
			
			headerSize = sacHeaderSize;
			recordLength = sacRecordLength;
			sampleInterval = sacSampleInterval;
			sampleCount = sacSampleCount;
			
			if(!Tools_FileSystem.exists_path(basePath))
			{
				return;
			}
			
			seenTraces = new HashMap_Integers<Integer>();
			
			initialized = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void indexEnsemble(Ensemble input) throws Exception
	{
		try
		{
			if(!initialized)
			{
				throw new Exception(strings[23]);
			}
			
			boolean fleckCapable = false;
			
			fleckCapable = input.dictionary().containsEntry(strings[16], strings[3]) &&
							input.dictionary().containsEntry(strings[24], strings[1]) &&
							input.dictionary().containsEntry(strings[24], strings[15]);
			
			if(!fleckCapable)
			{
				return;
			}
			
			int yEntry = input.dictionary().getEntryIndex(strings[24], strings[21]);
			int sourceIndex = input.dictionary().getEntryIndex(strings[24], strings[9]);
			int offsetIndex = input.dictionary().getEntryIndex(strings[24], strings[20]);
			
			for(int i=0; i<input.traceCount(); i++)
			{
				EnsembleTrace current = input.trace(i);
				
				//uniquely identify the shot/trace:
				
				int trace = current.header().getInt(offsetIndex);
				int shot = current.header().getInt(sourceIndex);
				
				if(seenTraces.containsKey(shot, trace))
				{
					//fleck has already been added to the block
					continue;
				}
				
				//add it to the set of traces that have been seen:
				
				seenTraces.put(0, shot, trace);
				
				//interpret the current trace's distance 'y' from line start:
				
				double yValue = current.header().getDouble(yEntry);
				
				int blockIndex = (int) (yValue / blockSpan);
				
				CacheBlock target;
				
				while(true)
				{
					if(blockIndex < blocks.size())
					{
						target = blocks.get(blockIndex);
						break;
					}
					
					//need to add another block
					
					target = new CacheBlock();
					
					target.start = ((double)blocks.size()) * blockSpan;
					target.end = target.start + blockSpan;
					target.index = blocks.size();
					target.fileName = basePath + strings[10] + Integer.toString(target.index);
					
					blocks.add(target);
				}
				
				target.append(current.z);
				
			}
			
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public void save() throws Exception
	{
		try
		{
			if(!initialized)
			{
				throw new Exception(strings[14]);
			}
			
			for(CacheBlock block: blocks)
			{
				block.flush();
			}
			
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(cacheFile, strings[7]);
			
			fileVersion = FILE_VERSION_CURRENT;
			
			raf.writeInt(FILE_LABEL);
			raf.writeInt(fileVersion);
			
			if((fileVersion == FILE_VERSION_256SUB) || (fileVersion == FILE_VERSION_CURRENT))
			{
				raf.writeFloat(sampleInterval);
				raf.writeInt(headerSize);
				raf.writeInt(sampleCount);
				
				raf.writeInt(blocks.size());
				
				raf.writeDouble(blockSpan);
				
				for(CacheBlock block: blocks)
				{
					raf.writeInt(block.index);
					raf.writeInt(block.traceCount);
					raf.writeDouble(block.start);
					raf.writeDouble(block.end);
				}
			}
			
			raf.close();
			
			loaded = true;
			
			fireTableDataChanged();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
	
	@Override
	public String getColumnName(int columnIndex)
	{
		try
		{
			if(columnIndex == 0)
			{
				return strings[22];
			}
			
			if(columnIndex == 1)
			{
				return strings[2];
			}
			
			if(columnIndex == 2)
			{
				return strings[8];
			}
			
			return strings[11];
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return strings[13];
		}
	}
	
	@Override
	public int getRowCount()
	{
		if(!loaded)
		{
			return 0;
		}
		
		return blocks.size();
	}
	
	@Override
	public int getColumnCount()
	{
		return 3;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			if(!loaded)
			{
				return "";
			}
			
			if(columnIndex == 0)
			{
				return Integer.toString((int)blocks.get(rowIndex).start);
			}
			
			if(columnIndex == 1)
			{
				return Integer.toString((int)blocks.get(rowIndex).end);
			}
			
			if(columnIndex == 2)
			{
				return Integer.toString(blocks.get(rowIndex).traceCount);
			}
			
			return strings[0];
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return strings[13];
		}
	}
	
	private static final int FILE_LABEL = 5645645;
	
	private static final int TRACE_LABEL = 8254829;
	
	private static final int shotID = 8;
	private static final int traceID = 4;
	private static final int fleckNumber = 16;
	
	private static final int scaleFactor = 12;
	
	private static final int this_is_SAC_trace = 0;
	
	private static final int FILE_VERSION_256SUB = 1000;
	private static final int FILE_VERSION_CURRENT = 1001;
	
	private static final double MIN_BLOCK_SIZE = 10.0;
	
	private static final String[] strings;
	
	//decodes the stored string table, segment by segment
	static
	{
		String[] values = new String[25];
		int count = 0;
		
		String[] segments = { "", "" };
		char[] firstLengths = { '\u0005', '\u000f' };
		int[] keys = { 47, 46 };
		int[] mask = { 17, 32, 120, 76, 98, 18, 97 };
		
		for(int s=0; s<segments.length; s++)
		{
			String encoded = segments[s];
			int length = encoded.length();
			char chunk = firstLengths[s];
			int pos = 0;
			
			while(true)
			{
				char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
				
				for(int k=0; k<chars.length; k++)
				{
					chars[k] = (char) (chars[k] ^ (keys[s] ^ mask[k % 7]));
				}
				
				values[count++] = new String(chars).intern();
				
				pos += chunk;
				
				if(pos >= length)
				{
					break;
				}
				
				chunk = encoded.charAt(pos);
				pos++;
			}
		}
		
		strings = values;
	}
	
}
