package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortLoader
{
	protected HashMap_Integers<SortChunk> chunkMap = new HashMap_Integers<SortChunk>();
	protected ArrayList<SortChunk> chunks = new ArrayList<SortChunk>();
	protected String basePath = "";
	protected String dataPath = "";
	protected String indexPath = "";
	protected boolean loaded = false;
	protected int recordSize;
	protected int traceCount;
	protected float[] sampleBuffer = new float[1000];

	public boolean isLoaded() { return loaded; }


	public SortLoader(String _path)
	{
		try
		{
			// ..... Save path
			basePath = _path;


			// ..... Check file and path
			dataPath = basePath + "" + strings[3];
			indexPath = basePath + "" + strings[4];
			if (! Tools_FileSystem.exists_file(dataPath)) return;
			if (! Tools_FileSystem.exists_file(indexPath)) return;



			// ..... Open files
			RandomAccessFile _raf = new RandomAccessFile(indexPath, strings[6]);


			// ..... Load index file
			int magicNumber = _raf.readInt();


			if (magicNumber == 1000)
			{
				traceCount = _raf.readInt();
				recordSize = _raf.readInt();

				int numChunks = _raf.readInt();

				for (int i = 0; i < numChunks; i++) { try { chunks.add(new SortChunk(_raf)); } catch(Exception e) { throw e; } }
				for (SortChunk chunk : chunks) try { chunkMap.put(chunk, chunk.inline, chunk.crossline); } catch(Exception e) { throw e; }
				loaded = true;
			}

			_raf.close();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	public void loadEnsemble(Ensemble ens, int inline, int crossline)
	{
		try
		{
			if (! hasChunk(inline, crossline)) return ;

			// ..... Read chunk into buffer
			SortChunk chunk = chunkMap.get(inline, crossline);
			int bytesNeeded = chunk.sampleCount * recordSize;
			ByteBuffer bb = ByteBuffer_Shared.buffer(0, bytesNeeded + 10000);

			// ..... Read data from file
			RandomAccessFile _raf = new RandomAccessFile(dataPath, strings[2]);
			long offset_bytes = chunk.fileOffset * recordSize;
			_raf.seek(offset_bytes);
			_raf.read(bb.array(), 0, bytesNeeded);
			_raf.close();


			// ..... Add header entry for the trace sequence
			int tse = ens.dictionary().addEntry(strings[5], strings[0], DataType.Long);


			// ..... Process all traces in the chunk
			for (int i = 0; i < chunk.sampleCount; i++)
			{
				int recordOffset = i * recordSize;

				// ..... Read trace header
				long traceSequence = bb.getInt(recordOffset + SortTrace.OFFSET_SEQUENCE);
				int inline_chunk = bb.getInt(recordOffset + SortTrace.OFFSET_INLINE);
				int crossline_chunk = bb.getInt(recordOffset + SortTrace.OFFSET_CROSSLINE);

				// ..... Check inline, crossline
				if ((inline_chunk == inline) && (crossline_chunk == crossline))
				{
					int sampleCount = bb.getInt(recordOffset + SortTrace.OFFSET_SAMPLE_COUNT);
					float scale = bb.getFloat(recordOffset + SortTrace.OFFSET_SCALE);
					scale = 1/scale;
					float sample_interval = bb.getFloat(recordOffset + SortTrace.OFFSET_SAMPLE_INTERVAL);
					float first_sample_coord = bb.getFloat(recordOffset + SortTrace.OFFSET_FIRST_COORD);
					int trace_offset = recordOffset + SortTrace.HEADER_SIZE;
					if (sampleBuffer.length < sampleCount) sampleBuffer = new float[sampleCount + 100];

					// ..... Read in data
					for (int j = 0; j < sampleCount; j++)
					{
						sampleBuffer[j] = scale * bb.getShort(trace_offset + j*2);
					}

					// ..... Populate Ensemble Trace
					EnsembleTrace et = ens.addTrace();
					et.data().insertArray(sampleBuffer, sampleCount);
					et.data().setSampleInterval(sample_interval);
					et.data().setFirstSampleCoord(first_sample_coord);

					// ..... Populate dictionary
					et.header().putLong(tse, traceSequence);
				}
				else throw new Exception(strings[1]);
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	public boolean hasChunk(int inline, int crossline) { try { return chunkMap.containsKey(inline, crossline); } catch(Exception e) { ExceptionMonitor.add(e); } return false; }



	private static final String[] strings;
	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\n';
		int position = -1;
		int key = 41;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0: mask = 81; break;
					case 1: mask = 1; break;
					case 2: mask = 114; break;
					case 3: mask = 99; break;
					case 4: mask = 43; break;
					case 5: mask = 92; break;
					default: mask = 3; break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			// ..... Each following chunk length is stored in front of the chunk
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) break;

			// ..... Continue with the second encoded block and its own key
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0005';
			position = -1;
			key = 88;
		}
		strings = decoded;
	}
}
