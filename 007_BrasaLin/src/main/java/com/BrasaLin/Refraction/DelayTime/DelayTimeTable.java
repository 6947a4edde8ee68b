/*
 * Holds a delay-time table: sampling parameters, two integer-keyed record maps, named record
 * groups and an ensemble, plus the on-disk form of one record. Each record reads and writes itself
 * through a RandomAccessFile, checking the table's fileMagic and sizing by the table's
 * channelCount. Those fields must be set on the owning table before a record is read. Records
 * written by writeTo use type 1002 and read back through readFrom when channelCount equals the
 * number of written values.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DelayTimeTable {
	/**
	 * Written ahead of every record and compared on read; a record whose first int differs is
	 * rejected.
	 */
	protected int fileMagic = 2770071;
	protected double sampleStart;
	protected double sampleStep;
	protected double duration;
	/**
	 * Sets how many floats readFrom allocates and reads for each record.
	 */
	protected int channelCount;
	protected int frameCount;
	protected HashMap_Integers<DelayTimeRecord> primaryRecords = new HashMap_Integers<DelayTimeRecord>();
	protected HashMap_Integers<DelayTimeRecord> secondaryRecords = new HashMap_Integers<DelayTimeRecord>();
	protected float[] buffer = new float[10];
	protected ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
	protected Ensemble ensemble = new Ensemble();

	/**
	 * Non-static inner class, so each record uses fileMagic and channelCount from the table that
	 * created it.
	 */
	protected class DelayTimeRecord {
		public int index;
		public int count;
		public float[] values;
		/**
		 * Neither readFrom nor writeTo reads or sets this field.
		 */
		public float defaultValue = -9999;
		public double startTime;
		/**
		 * Type 1000 records carry no step, so reading one leaves this at its prior value, which is
		 * 1 on a new record.
		 */
		public double timeStep = 1;
		private static final String[] strings;
		static
		{
			// Decodes the two read error messages at class load using key 34, with the same chunk
			// framing and position masks as the other tables.
			String[] decoded = new String[2];
			int count = 0;
			String source = "";
			int length = source.length();
			char chunk = '\u0010';
			int position = -1;
			while (true)
			{
				position++;
				char[] chars = source.substring(position, position + chunk).toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					int mask;
					switch (j % 7)
					{
						case 0:
						{
							mask = 56;
							break;
						}
						case 1:
						{
							mask = 119;
							break;
						}
						case 2:
						{
							mask = 2;
							break;
						}
						case 3:
						{
							mask = 37;
							break;
						}
						case 4:
						{
							mask = 52;
							break;
						}
						case 5:
						{
							mask = 93;
							break;
						}
						default:
						{
							mask = 98;
						}
					}
					chars[j] = (char) (chars[j] ^ (34 ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if ((position += chunk) < length)
				{
					chunk = source.charAt(position);
					continue;
				}
				break;
			}
			strings = decoded;
		}



		public DelayTimeRecord() {
		}

		/**
		 * Reads the magic, the type code, then the type's header fields and channelCount floats.
		 * Types differ in whether timeStep is stored (absent in 1000) and whether floats are read
		 * one by one or as one block (1002). Any failure is recorded and rethrown.
		 */
		public void readFrom(RandomAccessFile file) throws Exception {
			String[] markers = DelayTimeSettings.getMarkers();
			try {
				int fileType = file.readInt();
				if (fileType != fileMagic)
					throw new Exception(strings[0]);
				fileType = file.readInt();
				if (fileType == 1000) {
					index = file.readInt();
					count = file.readInt();
					startTime = file.readDouble();
					values = new float[channelCount];
					for (int i = 0; i < channelCount; i++) {
						values[i] = file.readFloat();
						// With markers present only the first value is read; the rest stay zero
						// and the file position rests just after that float.
						if (markers != null)
							return;
					}
					if (markers == null)
						return;
				}
				if (fileType == 1001) {
					index = file.readInt();
					count = file.readInt();
					startTime = file.readDouble();
					timeStep = file.readDouble();
					values = new float[channelCount];
					for (int i = 0; i < channelCount; i++) {
						values[i] = file.readFloat();
						if (markers != null)
							return;
					}
					if (markers == null)
						return;

				}
				if (fileType == 1002) {
					index = file.readInt();
					count = file.readInt();
					startTime = file.readDouble();
					timeStep = file.readDouble();
					// Reads 4 bytes per channel in one call, then picks each float by absolute
					// offset; for example, channel 2 sits at bytes 8 to 11.
					ByteBuffer buffer = ByteBuffer_Shared.buffer(0, channelCount * 4);
					file.readFully(buffer.array(), 0, 4 * channelCount);
					values = new float[channelCount];
					for (int i = 0; i < channelCount; i++) {
						values[i] = buffer.getFloat(i * 4);
						if (markers != null)
							return;
					}
					if (markers == null)
						return;
				}

				// Reached when no branch returned, as for a type code other than 1000, 1001 or
				// 1002.
				throw new Exception(strings[1]);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				throw e;
			}
		}

		/**
		 * Writes a type 1002 record: magic and type ints, index and count ints, startTime and
		 * timeStep doubles, then 4 bytes per value, so three values take 32 + 12 = 44 bytes.
		 * Errors are recorded and not rethrown, so callers see no failure.
		 */
		public void writeTo(RandomAccessFile file) {
			String[] markers = DelayTimeSettings.getMarkers();
			try {
				int fileType;
				file.writeInt(fileMagic);
				fileType = 1002;
				file.writeInt(fileType);
				if (fileType == 1000) {
					file.writeInt(index);
					file.writeInt(count);
					file.writeDouble(startTime);
					for (int i = 0; i < values.length; i++) {
						file.writeFloat(values[i]);
						if (markers != null)
							return;
					}
				}
				if (fileType == 1001) {
					file.writeInt(index);
					file.writeInt(count);
					file.writeDouble(startTime);
					file.writeDouble(timeStep);
					for (int i = 0; i < values.length; i++) {
						file.writeFloat(values[i]);
						if (markers != null)
							return;
					}
				}
				if (fileType == 1002) {
					file.writeInt(index);
					file.writeInt(count);
					file.writeDouble(startTime);
					file.writeDouble(timeStep);
					// Values are staged in a shared buffer and written in one call; with markers
					// present the method returns before that write, leaving only the header in the
					// file.
					ByteBuffer buffer = ByteBuffer_Shared.buffer(0, values.length * 4);
					for (int i = 0; i < values.length; i++) {
						buffer.putFloat(i * 4, values[i]);
						if (markers != null)
							return;
					}
					file.write(buffer.array(), 0, 4 * values.length);
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
	}

	/**
	 * Named list of records; the name starts empty rather than null.
	 */
	protected class RecordGroup {
		public String name = "";
		public ArrayList<DelayTimeRecord> records = new ArrayList<DelayTimeRecord>();
	}
}
