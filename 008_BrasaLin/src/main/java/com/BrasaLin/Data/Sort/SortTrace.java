/*
 * Packs one seismic trace into a fixed-layout ByteBuffer record, a 40-byte header followed by one
 * 16-bit sample per value. load takes a trace from a FloatArrayWrapper and stores it as shorts
 * plus the scale that fillShortArray returns. writeTo and readFrom put the record into a buffer
 * and take it back out, each at a given start index. SortLoader reads the same offsets and
 * rebuilds each float as short * (1/scale). The nested comparator orders traces by inline, then by
 * crossline.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.util.Comparator;

public class SortTrace
{
	/**
	 * A record takes HEADER_SIZE + 2 * sampleCount bytes, so 500 samples need 40 + 1000 = 1040
	 * bytes. The named fields end at byte 32, and writeTo does not touch bytes 32 to 39.
	 */
	public static final int HEADER_SIZE = 40;
	public static final int OFFSET_INLINE = 0;
	public static final int OFFSET_CROSSLINE = 4;
	public static final int OFFSET_SEQUENCE = 8;
	public static final int OFFSET_SAMPLE_COUNT = 16;
	public static final int OFFSET_SAMPLE_INTERVAL = 20;
	public static final int OFFSET_FIRST_COORD = 24;
	public static final int OFFSET_SCALE = 28;

	public int inline = -9999;
	public int crossline = -9999;
	public long traceSequence = -9999;
	public int sampleCount = 0;
	public float sampleInterval = 4;
	public float firstSampleCoord = 0;
	public float scale = 0;
	public short[] samples = null;
	private static String[] strings; public static void setStrings(String[] strs) { strings = strs; } public static String[] getStrings() { return strings; }
	static { if(getStrings()==null){setStrings(new String[5]);} }



	/**
	 * load reuses this array, so its length sets how many shorts are filled. A negative length is
	 * reported to ExceptionMonitor and leaves samples null.
	 */
	public SortTrace(int samples_length)
	{
		try { samples = new short[samples_length]; }
		catch(Exception e) { ExceptionMonitor.add(e); }
	}



	public void load(int inline, int crossline, long traceSequence, FloatArrayWrapper data)
	{
		try
		{
			this.inline = inline;
			this.crossline = crossline;
			this.traceSequence = traceSequence;

			sampleInterval = data.getSampleInterval();
			firstSampleCoord = data.getFirstSampleCoord_Initial();

			sampleCount = data.length();

			// Clears values left by an earlier load before fillShortArray writes into the same
			// array.
			for (int i = 0; i < samples.length; i++) try { samples[i] = 0; } catch(Exception e) { throw e; }
			// The returned factor turns floats into shorts; readers divide by it again through
			// 1/scale.
			scale = data.fillShortArray(samples);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	/**
	 * Uses absolute gets, so the buffer's position does not move. A new samples array of exactly
	 * sampleCount is allocated. A count of zero or below sets samples to null.
	 */
	public void readFrom(ByteBuffer bb, int startPosition)
	{
		try
		{
			inline = bb.getInt(startPosition + OFFSET_INLINE);
			crossline = bb.getInt(startPosition + OFFSET_CROSSLINE);
			traceSequence = bb.getInt(startPosition + OFFSET_SEQUENCE);
			sampleCount = bb.getInt(startPosition + OFFSET_SAMPLE_COUNT);
			sampleInterval = bb.getFloat(startPosition + OFFSET_SAMPLE_INTERVAL);
			firstSampleCoord = bb.getFloat(startPosition + OFFSET_FIRST_COORD);
			scale = bb.getFloat(startPosition + OFFSET_SCALE);

			if (sampleCount > 0)
			{
				samples = new short[sampleCount];

				int p = startPosition + HEADER_SIZE;

				for (int i = 0; i < sampleCount; i++)
				{
					try
					{
						samples[i] = bb.getShort(p);
						p += 2;
					}
					catch(Exception e) { throw e; }
				}
			}
			else
			{
				try { samples = null; } catch(Exception e) { throw e; }
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	/**
	 * Uses absolute puts, so the buffer needs HEADER_SIZE + 2 * sampleCount bytes from
	 * startPosition. Values go in the buffer's own byte order.
	 */
	public void writeTo(ByteBuffer bb, int startPosition)
	{
		try
		{
			bb.putInt(startPosition + OFFSET_INLINE, inline);
			bb.putInt(startPosition + OFFSET_CROSSLINE, crossline);
			bb.putLong(startPosition + OFFSET_SEQUENCE, traceSequence);
			bb.putInt(startPosition + OFFSET_SAMPLE_COUNT, sampleCount);
			bb.putFloat(startPosition + OFFSET_SAMPLE_INTERVAL, sampleInterval);
			bb.putFloat(startPosition + OFFSET_FIRST_COORD, firstSampleCoord);
			bb.putFloat(startPosition + OFFSET_SCALE, scale);

			if (sampleCount > 0)
			{
				int p = startPosition + HEADER_SIZE;

				for (int i = 0; i < sampleCount; i++)
				{
					try
					{
						bb.putShort(p, samples[i]);
						p += 2;
					}
					catch(Exception e) { throw e; }
				}
			}

		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}



	/**
	 * Compares inline first, then crossline, and ignores traceSequence, so (10,5) sorts before
	 * (10,7), which sorts before (11,1).
	 */
	public static class SortTraceComparator implements Comparator<SortTrace>
	{
		@Override
		public int compare(SortTrace a, SortTrace b)
		{
			try
			{
				if (a.inline > b.inline) return 1;
				if (a.inline < b.inline) return -1;

				if (a.crossline > b.crossline) return 1;
				if (a.crossline < b.crossline) return -1;

				return 0;
			}
			catch(Exception e) { ExceptionMonitor.add(e); }
			// Reached only when a comparison throws, for example on a null trace. The pair is then
			// reported and treated as equal.
			return 0;
		}
	}
}
