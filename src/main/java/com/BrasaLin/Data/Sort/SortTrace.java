/*
 * Holds one trace's sort keys, table row, sampling values and 16-bit samples, and moves them to
 * and from a ByteBuffer as a fixed record: a 40-byte header followed by SampleCount shorts, so one
 * record takes 40 + 2*SampleCount bytes (500 samples give 1040). setValues fills the object from a
 * float wrapper. readFromBuffer and writeToBuffer use absolute indexes, so the buffer position is
 * left unchanged. Sorter orders records by Key1, then Key2. Every method logs exceptions to
 * ExceptionMonitor instead of throwing them.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.util.Comparator;

public class SortTrace
{
	public int Key1 = -9999;
	public int Key2 = -9999;
	public long TraceTableRow = -9999;
	public int SampleCount = 0;
	public float SampleInterval = 4.0f;
	public float Time0 = 0.0f;
	public float Scalar = 0.0f;
	public short[] Data = null;

	/**
	 * The header fields end at byte 32, bytes 32 to 39 are neither read nor written here, and
	 * samples start at byte 40.
	 */
	public static final int HeaderByteCount = 40;

	public static final int Offset_Key1 = 0;
	public static final int Offset_Key2 = 4;
	public static final int Offset_TraceTableRow = 8;
	public static final int Offset_SampleCount = 16;
	public static final int Offset_SampleInterval = 20;
	public static final int Offset_Time0 = 24;
	public static final int Offset_Scalar = 28;

	/**
	 * The array length is fixed here, and setValues reuses this array rather than replacing it.
	 */
	public SortTrace(int arrayLength)
	{
		try
		{
			Data = new short[arrayLength];
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void setValues(int key1, int key2, long tableRow, FloatArrayWrapper data)
	{
		try
		{
			Key1 = key1;
			Key2 = key2;
			TraceTableRow = tableRow;
			SampleInterval = data.getSampleInterval();
			Time0 = data.getFirstSampleCoord_Initial();
			SampleCount = data.length();

			// Clears values left from an earlier trace before fillShortArray writes into the
			// array; the value it returns is kept as Scalar.
			for (int s = 0; s < Data.length; s++)
				Data[s] = 0;

			Scalar = data.fillShortArray(Data);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void readFromBuffer(ByteBuffer buffer, int offset)
	{
		try
		{
			Key1 = buffer.getInt(offset + Offset_Key1);
			Key2 = buffer.getInt(offset + Offset_Key2);
			TraceTableRow = buffer.getLong(offset + Offset_TraceTableRow);
			SampleCount = buffer.getInt(offset + Offset_SampleCount);
			SampleInterval = buffer.getFloat(offset + Offset_SampleInterval);
			Time0 = buffer.getFloat(offset + Offset_Time0);
			Scalar = buffer.getFloat(offset + Offset_Scalar);

			// A count of zero or less leaves Data null, so code that reads Data afterwards must
			// check for null.
			if (SampleCount > 0)
			{
				Data = new short[SampleCount];
				int off = offset + HeaderByteCount;

				for (int n = 0; n < SampleCount; n++)
				{
					Data[n] = buffer.getShort(off);
					off += 2;
				}
			}
			else
				Data = null;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void writeToBuffer(ByteBuffer buffer, int offset)
	{
		try
		{
			buffer.putInt(offset + Offset_Key1, Key1);
			buffer.putInt(offset + Offset_Key2, Key2);
			buffer.putLong(offset + Offset_TraceTableRow, TraceTableRow);
			buffer.putInt(offset + Offset_SampleCount, SampleCount);
			buffer.putFloat(offset + Offset_SampleInterval, SampleInterval);
			buffer.putFloat(offset + Offset_Time0, Time0);
			buffer.putFloat(offset + Offset_Scalar, Scalar);

			// Data must hold at least SampleCount values, otherwise the loop throws and the rest
			// of the samples are not written.
			if (SampleCount > 0)
			{
				int off = offset + HeaderByteCount;

				for (int n = 0; n < SampleCount; n++)
				{
					buffer.putShort(off, Data[n]);
					off += 2;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public static class Sorter implements Comparator<SortTrace>
	{
		/**
		 * Sorts ascending by Key1, with ties broken by Key2. Equal pairs return 0, and so does any
		 * pair whose comparison throws, such as a null trace.
		 */
		public int compare(SortTrace t1, SortTrace t2)
		{
			try
			{
				if (t1.Key1 > t2.Key1)
					return 1;

				if (t1.Key1 < t2.Key1)
					return -1;

				if (t1.Key2 > t2.Key2)
					return 1;

				if (t1.Key2 < t2.Key2)
					return -1;

				return 0;
			}
			catch (Exception error)
			{
				ExceptionMonitor.add(error);
				return 0;
			}
		}
	}
}
